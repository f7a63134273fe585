package lordano.ui.dialog;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Makes components drop targets for files: every file dropped on them is handed to the
 * processFile method of the window.
 */
public class DragAndDropFile extends DropTargetAdapter {

	private static Category log = Category.getInstance("lordano.ui.dialog.DragAndDropFile");

	private DataFileDrop m_target;

	public DragAndDropFile(DataFileDrop target) {
		m_target = target;
	}

	public void addDropTarget(Component comp) {
		new DropTarget(comp, DnDConstants.ACTION_COPY, this, true);
	}

	public void dragEnter(DropTargetDragEvent dtde) {
		if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			dtde.rejectDrag();
		}
	}

	public void drop(DropTargetDropEvent dtde) {
		if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		boolean done = processTransfer(dtde.getTransferable());
		dtde.dropComplete(done);
	}

	/**
	 * Hands every file of the transfer to the window.
	 * @return false when the transfer held no file list
	 */
	boolean processTransfer(Transferable tr) {
		List files;
		try {
			files = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
		} catch (Exception e) {
			log.error("Problem reading dropped files", e);
			return false;
		}
		for (int i = 0; i < files.size(); i++) {
			File file = (File) files.get(i);
			log.info("File dropped: " + file);
			m_target.processFile(file);
		}
		return true;
	}
}
