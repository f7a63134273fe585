/*
 * Shows live heap figures in a small Swing window fed by a polling thread. run() is meant for its
 * own thread: it first builds the frame on the event thread and waits for that, then samples the
 * runtime memory every second and posts a show() call back to the event thread. The close listener
 * clears the m_open flag that ends the loop.
 */
package lordano.utils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * Window showing the heap use of the program, refreshed every second while it is open.
 * run() builds the window and keeps refreshing it; it returns when the window is closed.
 */
public class MemoryMonitorWindow implements Runnable {

	private static Category log = Category.getInstance("lordano.utils.MemoryMonitorWindow");

	private static final int INTERVAL = 1000;
	private static final long MB = 1024L * 1024L;

	private JFrame m_frame;
	private JProgressBar m_bar;
	private JLabel m_used;
	private JLabel m_total;
	private JLabel m_max;
	/**
	 * Written by the event thread when the window closes and read by the polling loop, hence
	 * volatile so the loop sees the change.
	 */
	private volatile boolean m_open = true;

	public MemoryMonitorWindow() {
	}

	public void run() {
		try {
			// Waiting here ensures the bar and labels exist before the first posted refresh uses
			// them.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					buildWindow();
				}
			});
			while (m_open) {
				// The sample is captured in finals so each posted refresh shows one consistent
				// snapshot, even if a later sample is taken before it runs.
				final long total = Runtime.getRuntime().totalMemory();
				final long used = total - Runtime.getRuntime().freeMemory();
				final long max = Runtime.getRuntime().maxMemory();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						show(used, total, max);
					}
				});
				Thread.sleep(INTERVAL);
			}
		} catch (InterruptedException e) {
			m_open = false;
		} catch (Exception e) {
			log.error("Problem running memory monitor", e);
		}
	}

	private void buildWindow() {
		m_frame = new JFrame("Memory Monitor");
		m_bar = new JProgressBar(0, 100);
		m_bar.setStringPainted(true);
		m_used = new JLabel();
		m_total = new JLabel();
		m_max = new JLabel();
		JPanel values = new JPanel(new GridLayout(0, 2, 5, 2));
		values.add(new JLabel("Used:"));
		values.add(m_used);
		values.add(new JLabel("Allocated:"));
		values.add(m_total);
		values.add(new JLabel("Maximum:"));
		values.add(m_max);
		JButton gc = new JButton("Collect Garbage");
		gc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Runtime.getRuntime().gc();
			}
		});
		JPanel main = new JPanel(new BorderLayout(5, 5));
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		main.add(m_bar, BorderLayout.NORTH);
		main.add(values, BorderLayout.CENTER);
		main.add(gc, BorderLayout.SOUTH);
		m_frame.getContentPane().add(main);
		// Disposing on close fires windowClosed, which is what stops the polling loop.
		m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				m_open = false;
			}
		});
		m_frame.pack();
		m_frame.setVisible(true);
	}

	private void show(long used, long total, long max) {
		// maxMemory returns Long.MAX_VALUE when the heap has no limit; the allocated total is then
		// the scale. Example: 50 MB used of a 200 MB limit gives a bar value of 25 and the text
		// "50 MB of 200 MB".
		long limit = (max == Long.MAX_VALUE) ? total : max;
		m_bar.setValue((int) (100L * used / limit));
		m_bar.setString((used / MB) + " MB of " + (limit / MB) + " MB");
		m_used.setText((used / MB) + " MB");
		m_total.setText((total / MB) + " MB");
		m_max.setText((limit / MB) + " MB");
	}
}
