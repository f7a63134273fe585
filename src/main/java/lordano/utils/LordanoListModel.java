package lordano.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Thickness;

/**
 * List model of the application lists. Rows are plain Strings or "check-box" JLabels whose
 * icon shows a selected or unselected state (drawn by LabelListCellRenderer).
 * The record of a row is the text of its label, or its toString() for other elements.
 * The add... methods replace the whole contents of the model.
 */
public class LordanoListModel extends DefaultListModel {

	/** Icon of a selected (checked) label row. */
	protected static final Icon SELECTED_ICON = new CheckIcon(true);
	/** Icon of an unselected label row. */
	protected static final Icon UNSELECTED_ICON = new CheckIcon(false);

	public LordanoListModel() {
		super();
	}

	/**
	 * Replaces the contents with the given strings.
	 * A null array only clears the list.
	 */
	public void addFreshArray(String[] items) {
		clear();
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			addElement(items[i]);
		}
	}

	/**
	 * Replaces the contents with the elements of the collection.
	 */
	public void addFreshList(Collection items) {
		clear();
		if (items == null) {
			return;
		}
		for (Iterator it = items.iterator(); it.hasNext();) {
			addElement(it.next());
		}
	}

	/**
	 * Replaces the contents with unselected labels, one per string.
	 */
	public void addLabelArray(String[] items) {
		clear();
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			addElement(createLabel(items[i], false));
		}
	}

	/**
	 * Replaces the contents with unselected labels, one per element (its toString()).
	 */
	public void addLabelList(Collection items) {
		clear();
		if (items == null) {
			return;
		}
		for (Iterator it = items.iterator(); it.hasNext();) {
			addElement(createLabel(String.valueOf(it.next()), false));
		}
	}

	/**
	 * Flips the selected state of the row. An index outside the list is ignored.
	 */
	public void toggleLabelState(int index) {
		if (index < 0 || index >= getSize()) {
			return;
		}
		updateLabelState(index, !isRecordSelected(index));
	}

	/**
	 * Sets the selected state of the row. A String row becomes a label.
	 * An index outside the list (e.g. -1 from getRecordIndex) is ignored.
	 */
	public void updateLabelState(int index, boolean selected) {
		if (index < 0 || index >= getSize()) {
			return;
		}
		Object el = get(index);
		if (el instanceof JLabel) {
			((JLabel) el).setIcon(selected ? SELECTED_ICON : UNSELECTED_ICON);
		} else {
			el = createLabel(String.valueOf(el), selected);
		}
		// set() fires the change, so the list repaints the row
		set(index, el);
	}

	/**
	 * True when the row is a label in the selected state.
	 */
	public boolean isRecordSelected(int index) {
		if (index < 0 || index >= getSize()) {
			return false;
		}
		Object el = get(index);
		return (el instanceof JLabel) && ((JLabel) el).getIcon() == SELECTED_ICON;
	}

	/**
	 * Record name of the row: the label text or the element's text; null outside the list.
	 */
	public String getRecord(int index) {
		if (index < 0 || index >= getSize()) {
			return null;
		}
		return recordOf(get(index));
	}

	/**
	 * Index of the first row with this record name, -1 if none.
	 */
	public int getRecordIndex(String record) {
		if (record == null) {
			return -1;
		}
		int size = getSize();
		for (int i = 0; i < size; i++) {
			if (record.equals(recordOf(get(i)))) {
				return i;
			}
		}
		return -1;
	}

	public boolean containsRecord(String record) {
		return getRecordIndex(record) != -1;
	}

	/**
	 * Indices of the selected label rows, null when none is selected.
	 */
	public int[] getSelectedIndices() {
		ArrayList sel = new ArrayList();
		int size = getSize();
		for (int i = 0; i < size; i++) {
			if (isRecordSelected(i)) {
				sel.add(new Integer(i));
			}
		}
		if (sel.isEmpty()) {
			return null;
		}
		int[] res = new int[sel.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ((Integer) sel.get(i)).intValue();
		}
		return res;
	}

	/**
	 * Record names of the selected label rows, null when none is selected.
	 */
	public String[] getSelectedRecords() {
		int[] idx = getSelectedIndices();
		if (idx == null) {
			return null;
		}
		String[] res = new String[idx.length];
		for (int i = 0; i < idx.length; i++) {
			res[i] = getRecord(idx[i]);
		}
		return res;
	}

	/**
	 * Lists the filmstack from the top layer down to layer 0, each as
	 * "material(thickness unit)", followed by the substrate.
	 */
	public void initFilmstackSettings(FilmStack flm) {
		clear();
		if (flm == null) {
			return;
		}
		for (int i = flm.getNumLayers() - 1; i >= 0; i--) {
			Layer layer = flm.getLayer(i);
			addElement(layer.getMaterial().getName() + "("
					+ UtilsLeo.trimDoubleToString(layer.getThickness(), 0)
					+ Thickness.Label[0] + ")");
		}
		addElement(flm.getSubstrate().getName() + ": Substrate");
	}

	protected static JLabel createLabel(String text, boolean selected) {
		return new JLabel(text, selected ? SELECTED_ICON : UNSELECTED_ICON, JLabel.LEADING);
	}

	protected static String recordOf(Object el) {
		if (el == null) {
			return null;
		}
		if (el instanceof JLabel) {
			return ((JLabel) el).getText();
		}
		return el.toString();
	}

	/**
	 * Small check box drawn in the list row.
	 */
	static final class CheckIcon implements Icon {
		private final boolean checked;

		CheckIcon(boolean checked) {
			this.checked = checked;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.white);
			g.fillRect(x + 1, y + 1, 10, 10);
			g.setColor(Color.darkGray);
			g.drawRect(x + 1, y + 1, 10, 10);
			if (checked) {
				g.setColor(new Color(0, 120, 0));
				g.drawLine(x + 3, y + 6, x + 5, y + 8);
				g.drawLine(x + 3, y + 7, x + 5, y + 9);
				g.drawLine(x + 5, y + 8, x + 9, y + 3);
				g.drawLine(x + 5, y + 9, x + 9, y + 4);
			}
		}

		public int getIconWidth() {
			return 13;
		}

		public int getIconHeight() {
			return 13;
		}
	}
}
