/*
 * Checks three shared Swing helpers without showing a window: DragAndDropFile passing dropped
 * files to a DataFileDrop, ComponentTableCellRenderer drawing a focus border, and
 * MiniProgressPanel taking updates from a worker thread. DropWindow records the files it receives.
 * FileDrop stands in for the platform's drop event: it hands over a fixed file list and records
 * whether the drop completed. The progress test reads the bar only inside invokeAndWait, after any
 * work queued before that has run.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.junit.Test;

import lordano.utils.table.ComponentTableCellRenderer;

public class WidgetsTest {

	/** A window taking dropped files, as TFCompanion and BatchPrepareDialog do. */
	static class DropWindow implements DataFileDrop {
		/**
		 * Files in the order processFile received them.
		 */
		List files = new ArrayList();

		public void processFile(File file) {
			files.add(file);
		}
	}

	/** A drop of a file list, as the platform delivers it. */
	static class FileDrop extends DropTargetDropEvent {
		final List files;
		/**
		 * Set by dropComplete; stays false until the listener reports the drop.
		 */
		boolean completed;

		FileDrop(DropTarget dt, List files) {
			// Built on the target's context at point (1, 1), with copy as both the drop action and
			// the source actions.
			super(dt.getDropTargetContext(), new Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
			this.files = files;
		}

		public boolean isDataFlavorSupported(DataFlavor f) {
			return DataFlavor.javaFileListFlavor.equals(f);
		}

		/**
		 * Acceptance and rejection have nothing to record, so both do nothing here.
		 */
		public void acceptDrop(int action) {
		}

		public void rejectDrop() {
		}

		public void dropComplete(boolean success) {
			completed = success;
		}

		public Transferable getTransferable() {
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor f) {
					return DataFlavor.javaFileListFlavor.equals(f);
				}

				public Object getTransferData(DataFlavor f) {
					// Hands out the same list whatever flavor is asked for.
					return files;
				}
			};
		}
	}

	@Test
	public void droppedFilesReachProcessFile() throws Exception {
		DropWindow window = new DropWindow();
		JPanel measPanel = new JPanel();
		JTable table = new JTable();
		// as TFCompanion.buildMainPanel does
		DragAndDropFile dadf = new DragAndDropFile(window);
		// Each added component gets a DropTarget; the drop below goes to the table's.
		dadf.addDropTarget(measPanel);
		dadf.addDropTarget(table);

		List dropped = Arrays.asList(new File[] { new File("a.dat"), new File("b.spe") });
		FileDrop drop = new FileDrop(table.getDropTarget(), dropped);
		// Delivers the event straight to the table's drop listener, without a real drag.
		table.getDropTarget().drop(drop);

		// Both files arrive in the order they were dropped, and the drop reports success.
		assertEquals(dropped, window.files);
		assertTrue(drop.completed);
		assertTrue(measPanel.getDropTarget() != null);
	}

	@Test
	public void onlyTheFocusedCellGetsTheFocusBorder() {
		// the renderer of the batch tables' String cells
		JTable table = new JTable(2, 1);
		// The border follows the hasFocus argument, the fourth: the focused cell gets the look and
		// feel's focus border, and the other cell gets a different one.
		ComponentTableCellRenderer renderer = new ComponentTableCellRenderer(false);
		Border focus = UIManager.getBorder("Table.focusCellHighlightBorder");
		assertEquals(focus, ((JComponent) renderer.getTableCellRendererComponent(table, "a", false, true, 0, 0)).getBorder());
		assertTrue(focus != ((JComponent) renderer.getTableCellRendererComponent(table, "b", false, false, 1, 0)).getBorder());
	}

	@Test
	public void progressFromWorkerThreadShowsOnEventThread() throws Exception {
		final MiniProgressPanel panel = new MiniProgressPanel();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				// the steps MeasurementLoadRunner reports
				panel.setMax(2);
				panel.updateQuick("Reading data", 1);
				panel.updateInfo("Reading data...");
			}
		});
		worker.start();
		// join waits for the worker's calls to return; their effect on the bar is then read on the
		// event thread.
		worker.join();
		final JProgressBar[] bar = new JProgressBar[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				bar[0] = (JProgressBar) panel.getComponent(0);
			}
		});
		assertEquals(1, bar[0].getValue());
		assertEquals(2, bar[0].getMaximum());
		assertEquals("Reading data...", bar[0].getString());

		// reset is called off the event thread, and the empty task that follows waits until
		// anything it queued has run.
		panel.reset();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals(0, bar[0].getValue());
		// After reset, the bar shows 0 and an empty string.
		assertEquals("", bar[0].getString());
	}
}
