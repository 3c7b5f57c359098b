package lmu.utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lmu.utils.ReflectedObject;

/**
 * Calls a named method of the target on each action.
 */
public class ReflectedObjectListener implements ActionListener {
	ReflectedObject<Object> ro;
	Object target;

	@SuppressWarnings("unchecked")
	public ReflectedObjectListener(ReflectedObject ro, Object target) {
		this.ro = ro;
		this.target = target;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ro.get(target);
	}
}
