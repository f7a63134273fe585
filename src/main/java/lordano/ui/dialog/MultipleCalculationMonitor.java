/*
 * Shows a progress dialog for a series of calculations driven from other threads. m_max, m_value
 * and m_stopped are volatile so any thread may write them. Every Swing change is posted to the
 * event thread, where show copies the counters into the bar and the label. run builds the dialog
 * lazily; once stopProgressMonitor has set m_stopped, a later run opens nothing. Cancel and window
 * closing both go through cancel, which tells the listeners before stopping.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Non-modal progress window over a series of calculations (e.g. the filmstacks of an order
 * search) with a Cancel button. run() opens it, updateProgress() moves the bar and
 * stopProgressMonitor() closes it; all may be called from any thread. Cancel (or closing the
 * window) notifies the listeners.
 */
public class MultipleCalculationMonitor implements Runnable {

	private String m_title;
	private volatile int m_max = 1;
	private volatile int m_value;
	private volatile boolean m_stopped;
	private EventListenerList m_listeners = new EventListenerList();
	private JDialog m_dialog;
	private JProgressBar m_bar;
	private JLabel lbl_state = new JLabel();

	public MultipleCalculationMonitor(String title) {
		m_title = title;
	}

	public void setMaximum(int max) {
		m_max = max;
		refresh();
	}

	public void addActionListener(ActionListener l) {
		m_listeners.add(ActionListener.class, l);
	}

	public void run() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A stop that comes before this posted task runs keeps the dialog from opening; a
				// second run while it is open does nothing.
				if (m_stopped || m_dialog != null)
					return;
				m_dialog = createDialog();
				// Updates made before the dialog existed were dropped by the null check in show,
				// so this call picks up the latest counters.
				show();
				m_dialog.setVisible(true);
			}
		});
	}

	private JDialog createDialog() {
		JDialog dlg = new JDialog(UtilsLeo.getFrame(), m_title, false);
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlg.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		m_bar = new JProgressBar(0, 1);
		m_bar.setStringPainted(true);
		JPanel info = new JPanel(new BorderLayout(5, 5));
		info.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		info.add(lbl_state, BorderLayout.NORTH);
		info.add(m_bar, BorderLayout.CENTER);
		JButton cancel = new JButton("Cancel");
		cancel.setFont(Constants.buttons_font);
		cancel.setBackground(Handler.instance().getButtonBackground());
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		dlg.getContentPane().setLayout(new BorderLayout());
		dlg.getContentPane().add(info, BorderLayout.CENTER);
		dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
		dlg.setSize(320, 130);
		dlg.setLocationRelativeTo(null);
		return dlg;
	}

	/** on the event thread: shows m_value of m_max */
	private void show() {
		if (m_bar == null)
			return;
		// Keeps the bar range at least 0..1; with m_max 0 the bar still works while the label
		// reads "of 0".
		m_bar.setMaximum(Math.max(1, m_max));
		m_bar.setValue(m_value);
		lbl_state.setText("Calculation " + m_value + " of " + m_max + " completed");
	}

	private void refresh() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				show();
			}
		});
	}

	private void cancel() {
		ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel");
		// Listeners are told before the dialog closes, on the event thread, since cancel is only
		// reached from the button and the window listener.
		ActionListener[] ls = m_listeners.getListeners(ActionListener.class);
		for (int i = 0; i < ls.length; i++)
			ls[i].actionPerformed(ev);
		stopProgressMonitor();
	}

	public void updateProgress(int value) {
		m_value = value;
		refresh();
	}

	public void stopProgressMonitor() {
		// Set at once so a pending run sees it, while the disposal itself is queued for the event
		// thread.
		m_stopped = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (m_dialog != null) {
					m_dialog.setVisible(false);
					m_dialog.dispose();
					m_dialog = null;
				}
			}
		});
	}
}
