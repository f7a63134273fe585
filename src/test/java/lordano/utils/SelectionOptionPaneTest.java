package lordano.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SelectionOptionPaneTest {

	/** Picks the rows in the option pane that appears next, then presses the button. */
	private static void answerNextDialog(final int[] rows, final String button) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					for (int n = 0; n < 100; n++) {
						Thread.sleep(50);
						final JDialog[] dlg = new JDialog[1];
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								Window[] ws = Window.getWindows();
								for (int i = 0; i < ws.length; i++) {
									if (ws[i] instanceof JDialog && ws[i].isShowing()) {
										dlg[0] = (JDialog) ws[i];
									}
								}
								if (dlg[0] != null) {
									JList list = (JList) find(dlg[0], JList.class, null);
									list.setSelectedIndices(rows);
									((JButton) find(dlg[0], JButton.class, button)).doClick();
								}
							}
						});
						if (dlg[0] != null) {
							return;
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		t.start();
	}

	private static Component find(Container c, Class type, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]) && (text == null || text.equals(((JButton) cs[i]).getText()))) {
				return cs[i];
			}
			if (cs[i] instanceof Container) {
				Component f = find((Container) cs[i], type, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** PseAnalyzerCntl casts the choice of two recipe data sets to String[]. */
	@Test
	public void multipleChoiceKeepsTheItemType() {
		String[] records = { "recipe_A", "recipe_B", "recipe_C" };
		answerNextDialog(new int[] { 0, 2 }, "OK");
		String[] chosen = (String[]) SelectionOptionPane.showDialog("Selection of data to compare",
				new String[] { "Please select TWO records to compare" }, records);
		assertArrayEquals(new String[] { "recipe_A", "recipe_C" }, chosen);
	}

	/** ErrorEstDialog: an index choice, and Cancel keeps the old setting (null). */
	@Test
	public void indexChoiceAndCancel() {
		String[] levels = { "68.3%", "95.4%", "99.7%" };
		answerNextDialog(new int[] { 1 }, "OK");
		assertEquals(new Integer(1), SelectionOptionPane.showSingleIndexSelectionDialog(
				"Confidence Level Selection", new String[] { "Please select", null }, levels, 0));
		answerNextDialog(new int[] { 2 }, "Cancel");
		assertNull(SelectionOptionPane.showSingleIndexSelectionDialog(
				"Confidence Level Selection", new String[] { "Please select" }, levels, 0));
	}
}
