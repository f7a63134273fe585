/*
 * Every change to the dialog is posted to the Swing event thread with invokeLater, while m_stopped
 * is volatile so a stop from a worker thread is seen there. Because opening is queued, a
 * stopMonitor that comes before the queued open has run sets m_stopped, and the open then returns
 * without creating a dialog. Once stopped, the monitor cannot be shown again, since m_stopped is
 * never reset. Cancel first notifies the listeners and then closes the window.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Non-modal window showing a running fit (function calls, iterations, chi-square) with a Cancel
 * button. run() opens it, updateState() refreshes it and stopMonitor() closes it; all three may be
 * called from any thread. Cancel (or closing the window) notifies the listeners.
 */
public class CalculationMonitor implements Runnable {

	private EventListenerList m_listeners = new EventListenerList();
	/**
	 * Set only by stopMonitor and never cleared, so run after a stop does nothing.
	 */
	private volatile boolean m_stopped;
	private JDialog m_dialog;
	/**
	 * The labels are created with the monitor and reused by the dialog, so text set by updateState
	 * before the dialog exists shows once it opens.
	 */
	private JLabel lbl_calls = new JLabel("0");
	private JLabel lbl_iterations = new JLabel("0");
	private JLabel lbl_chisq = new JLabel("N/A");

	public CalculationMonitor() {
	}

	public void addListener(ActionListener l) {
		m_listeners.add(ActionListener.class, l);
	}

	public void run() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Also guards against opening a second dialog when run is called twice.
				if (m_stopped || m_dialog != null)
					return;
				m_dialog = createDialog();
				m_dialog.setVisible(true);
			}
		});
	}

	private JDialog createDialog() {
		// Non-modal, so the event thread stays free for the fit's updates and for the Cancel
		// button.
		JDialog dlg = new JDialog(UtilsLeo.getFrame(), "Calculation in Progress", false);
		// The window box is routed to cancel so closing notifies the listeners the same way the
		// button does.
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlg.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		JPanel info = new JPanel(new GridLayout(3, 2, 10, 5));
		info.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		info.add(new JLabel("Function Calls:"));
		info.add(lbl_calls);
		info.add(new JLabel("Iterations:"));
		info.add(lbl_iterations);
		info.add(new JLabel("Chi Square:"));
		info.add(lbl_chisq);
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
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		return dlg;
	}

	private void cancel() {
		ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel");
		ActionListener[] ls = m_listeners.getListeners(ActionListener.class);
		for (int i = 0; i < ls.length; i++)
			ls[i].actionPerformed(ev);
		stopMonitor();
	}

	/**
	 * chisq is shown as given, so the caller does the formatting.
	 */
	public void updateState(final int funcCalls, final int iterations, final String chisq) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lbl_calls.setText(String.valueOf(funcCalls));
				lbl_iterations.setText(String.valueOf(iterations));
				lbl_chisq.setText(chisq);
			}
		});
	}

	public void stopMonitor() {
		m_stopped = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (m_dialog != null) {
					m_dialog.setVisible(false);
					m_dialog.dispose();
					// Clearing the reference lets a later stopMonitor skip the already disposed
					// dialog.
					m_dialog = null;
				}
			}
		});
	}
}
