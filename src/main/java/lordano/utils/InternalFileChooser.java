package lordano.utils;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * File chooser embedded in a panel (no Open/Cancel buttons) used as a file-system source.
 */
public class InternalFileChooser {

	private JFileChooser m_chooser;

	public InternalFileChooser() {
		m_chooser = Handler.instance().createFileChooser(null, null);
		m_chooser.setMultiSelectionEnabled(true);
	}

	/**
	 * Panel holding the chooser, with a titled border of the given title.
	 */
	public JPanel getFilePanel(String title) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(Constants.getTitledBorder(title, Constants.title_font));
		panel.add(m_chooser, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * The files selected in the chooser; with no selection, the files of the directory shown.
	 */
	public File[] getSelectedFiles() {
		File[] files = m_chooser.getSelectedFiles();
		if (files == null || files.length == 0) {
			File one = m_chooser.getSelectedFile();
			if (one != null && one.isFile()) {
				return new File[] { one };
			}
			File dir = m_chooser.getCurrentDirectory();
			File[] all = (dir == null) ? null : dir.listFiles();
			ArrayList list = new ArrayList();
			if (all != null) {
				for (int i = 0; i < all.length; i++) {
					if (all[i].isFile() && m_chooser.accept(all[i])) {
						list.add(all[i]);
					}
				}
			}
			files = (File[]) list.toArray(new File[list.size()]);
		}
		return files;
	}
}
