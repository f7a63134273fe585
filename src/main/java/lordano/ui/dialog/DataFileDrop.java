package lordano.ui.dialog;

import java.io.File;

/**
 * A window that takes data files dropped on it (see DragAndDropFile).
 */
public interface DataFileDrop {

	/**
	 * Called once for every dropped file, on the event thread.
	 */
	public void processFile(File file);
}
