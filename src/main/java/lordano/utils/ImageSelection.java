/*
 * Wraps one image as clipboard content offered in a single image flavor; the stored image itself
 * is handed back when that flavor is asked for.
 */
package lordano.utils;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transferable carrying an image, for copying a chart to the clipboard.
 */
public class ImageSelection implements Transferable {

	private Image m_image;

	public ImageSelection(Image image) {
		m_image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	/**
	 * Any flavor other than the image flavor is refused with UnsupportedFlavorException, matching
	 * the one flavor listed by getTransferDataFlavors.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return m_image;
	}
}
