/*
 * Shows a non-modal progress dialog and, on its own thread, keeps its labels in step with the
 * state and detail texts until alive is cleared, then marks the state done and disposes the
 * dialog. Other threads steer it through the volatile animating, holding and alive flags, which
 * run polls between short sleeps.
 */
package lordano.io;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.utils.UtilsLeo;

public class StatusMonitor implements Runnable {
    private static Category log = Category.getInstance(StatusMonitor.class.getName());

	JDialog dialog;
	JLabel detailLabel;
	JLabel stateLabel;
	JProgressBar progressBar;
	String detail = "N/A";
	public String state;
	/**
	 * Animating appends dots to state on each pass, while holding only repeats both labels
	 * unchanged.
	 */
	volatile boolean animating = false;
    volatile boolean holding = false;
    public volatile boolean alive;
	/**
	 * Pause per animation or hold pass in ms; run caps it at 50, so 20 sleeps 20 ms while 80
	 * sleeps 50 ms.
	 */
	int delay = 20;

	public StatusMonitor() {
		buildDialog();
		alive = true;
	}

	private void buildDialog() {
		dialog = new JDialog(UtilsLeo.getFrame(), false);
		JPanel content = (JPanel) dialog.getContentPane();
		GridLayout layout = new GridLayout(3, 1);
		layout.setVgap(10);
		content.setLayout(layout);
		stateLabel = new JLabel();
		stateLabel.setPreferredSize(new Dimension(250, 20));
		detailLabel = new JLabel();
		detailLabel.setPreferredSize(new Dimension(200, 20));
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		progressBar.setPreferredSize(new Dimension(200, 20));
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setString("");
		// The bar only shows activity: it is indeterminate with an empty string, and run never
		// sets its value.
		progressBar.setIndeterminate(true);
		content.add(stateLabel);
		content.add(detailLabel);
		content.add(progressBar);
		

		dialog.pack();
		UtilsLeo.centerDialog(dialog);
	}

	/**
	 * Label changes are posted to the Swing event thread because run works on its own thread; the
	 * text is captured at the moment it is posted.
	 */
	private static void setLabel(final JLabel label, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(text);
			}
		});
	}

	public void run() {
		dialog.setVisible(true);
		dialog.toFront();
		while (alive) {
			setLabel(stateLabel, state);
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignore) {
			}
			while (animating) {
				setLabel(stateLabel, state);
				// Each pass grows state by " .", so after three passes "Loading" reads "Loading .
				// . .", and it keeps growing until animating is cleared; the label is set before
				// appending, so it shows one step behind.
				state += " .";
				setLabel(detailLabel, detail);
				try {
					if (delay > 50) {
						Thread.sleep(50);
					} else {
						Thread.sleep(delay);
					}
				} catch (InterruptedException ignore) {
				}
			}
            while (holding) {
                setLabel(detailLabel, detail);
                setLabel(stateLabel, state);
                try {
                    if (delay > 50) {
                        Thread.sleep(50);
                    } else {
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException ignore) {
                }
            }
		}
		// Reached only after alive is false and neither the animating nor the holding loop is
		// still running.
		setLabel(stateLabel, state + " ... done");
		dialog.setVisible(false);
		dialog.dispose();		
	}
}
