package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Undecorated window showing an HTML summary, like a large tool tip.
 */
public class ToolTipWindow extends JWindow {

	private JLabel m_label;

	public ToolTipWindow(String text) {
		super();
		m_label = new JLabel();
		m_label.setOpaque(true);
		m_label.setBackground(new Color(255, 255, 225));
		m_label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(4, 6, 4, 6)));
		getContentPane().add(m_label);
		setText(text);
	}

	public void setText(String text) {
		m_label.setText(text);
		pack();
	}

	/**
	 * Shows (or hides) the window in the middle of the screen.
	 */
	public void setCenterVisible(boolean visible) {
		if (visible) {
			pack();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
		}
		setVisible(visible);
	}
}
