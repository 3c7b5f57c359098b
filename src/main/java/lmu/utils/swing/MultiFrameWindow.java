package lmu.utils.swing;

import java.awt.Component;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

/**
 * A window of internal frames, laid side by side.
 */
@SuppressWarnings("serial")
public class MultiFrameWindow extends JFrame {
	JDesktopPane desktop = new JDesktopPane();

	public MultiFrameWindow() {
		setContentPane(desktop);
	}

	public void addFrameComponent(Component c, String title) {
		JInternalFrame f = new JInternalFrame();
		f.add(c);
		addFrame(f, title);
	}

	public void addFrame(JInternalFrame f, String title) {
		f.setTitle(title);
		f.setResizable(true);
		f.setMaximizable(true);
		f.setIconifiable(true);
		f.pack();
		f.setVisible(true);
		desktop.add(f);
	}

	/**
	 * Shown at its preferred size, with the frames laid out.
	 */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			pack();
			update();
		}
		super.setVisible(b);
	}

	/**
	 * Lays the frames side by side over the whole window.
	 */
	public void update() {
		JInternalFrame[] frames = desktop.getAllFrames();
		int w = Math.max(desktop.getWidth(), getPreferredSize().width), h = Math.max(desktop.getHeight(), getPreferredSize().height);
		for (int i = 0; i < frames.length; i++) {
			frames[i].setBounds(i * w / frames.length, 0, w / frames.length, h);
		}
		desktop.revalidate();
		desktop.repaint();
	}
}
