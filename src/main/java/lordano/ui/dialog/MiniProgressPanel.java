package lordano.ui.dialog;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Small progress bar with a text, shown in the menu bar of a window.
 * Its methods may be called from any thread: the changes are made on the event thread.
 */
public class MiniProgressPanel extends JPanel {

	private JProgressBar m_bar;

	public MiniProgressPanel() {
		super(new BorderLayout());
		m_bar = new JProgressBar(0, 1);
		m_bar.setStringPainted(true);
		m_bar.setString("");
		m_bar.setBorderPainted(false);
		add(m_bar, BorderLayout.CENTER);
	}

	/**
	 * Number of steps of the next job.
	 */
	public void setMax(final int max) {
		onEventThread(new Runnable() {
			public void run() {
				m_bar.setMaximum(max);
			}
		});
	}

	/**
	 * Shows the text and moves the bar to step value.
	 */
	public void updateQuick(final String text, final int value) {
		onEventThread(new Runnable() {
			public void run() {
				m_bar.setValue(value);
				m_bar.setString(text);
				setToolTipText(text);
			}
		});
	}

	/**
	 * Shows the text, the bar stays.
	 */
	public void updateInfo(final String text) {
		onEventThread(new Runnable() {
			public void run() {
				m_bar.setString(text);
				setToolTipText(text);
			}
		});
	}

	/**
	 * Empty bar, no text.
	 */
	public void reset() {
		onEventThread(new Runnable() {
			public void run() {
				m_bar.setValue(0);
				m_bar.setString("");
				setToolTipText(null);
			}
		});
	}

	private void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
