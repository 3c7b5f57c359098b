/*
 * Wraps a Runnable as a Swing action. It runs the Runnable on each action event and ignores the
 * event itself.
 */
package lmu.utils.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that runs a lambda.
 */
@SuppressWarnings("serial")
public class LambdaListener extends AbstractAction {
	Runnable r;

	public LambdaListener(Runnable r) {
		this.r = r;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		r.run();
	}
}
