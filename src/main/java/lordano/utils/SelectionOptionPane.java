package lordano.utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.lang.reflect.Array;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Option panes that let the user pick items of a list.
 * Every method returns null when the dialog is cancelled or nothing is picked.
 */
public class SelectionOptionPane {

	private SelectionOptionPane() {
	}

	/**
	 * One item of the list.
	 * @return the chosen item or null
	 */
	public static Object showSingleDialog(String title, String[] message, String[] items) {
		JList list = createList(items, ListSelectionModel.SINGLE_SELECTION);
		if (!show(title, message, list, JOptionPane.OK_CANCEL_OPTION)) {
			return null;
		}
		return list.getSelectedValue();
	}

	/**
	 * One item of the list, preselected at initial.
	 * @return Integer index of the chosen item or null
	 */
	public static Object showSingleIndexSelectionDialog(String title, String[] message, String[] items, int initial) {
		JList list = createList(items, ListSelectionModel.SINGLE_SELECTION);
		if (initial >= 0 && initial < items.length) {
			list.setSelectedIndex(initial);
			list.ensureIndexIsVisible(initial);
		}
		if (!show(title, message, list, JOptionPane.OK_CANCEL_OPTION)) {
			return null;
		}
		int idx = list.getSelectedIndex();
		return idx == -1 ? null : new Integer(idx);
	}

	/**
	 * Several items of the list.
	 * @return indices of the chosen items or null
	 */
	public static int[] showMultipleDialog(String title, String[] message, String[] items) {
		JList list = createList(items, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (!show(title, message, list, JOptionPane.OK_CANCEL_OPTION)) {
			return null;
		}
		int[] idx = list.getSelectedIndices();
		return idx.length == 0 ? null : idx;
	}

	/**
	 * Several items of the list.
	 * @return the chosen items in an array of the same type as items, or null
	 */
	public static Object[] showDialog(String title, String[] message, Object[] items) {
		JList list = createList(items, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (!show(title, message, list, JOptionPane.OK_CANCEL_OPTION)) {
			return null;
		}
		int[] idx = list.getSelectedIndices();
		if (idx.length == 0) {
			return null;
		}
		Object[] res = (Object[]) Array.newInstance(items.getClass().getComponentType(), idx.length);
		for (int i = 0; i < idx.length; i++) {
			res[i] = items[idx[i]];
		}
		return res;
	}

	/**
	 * Shows the items for review and asks YES or NO.
	 * @return JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION
	 */
	public static int showResultsDialog(String title, String[] message, Object[] items) {
		JList list = createList(items, ListSelectionModel.SINGLE_SELECTION);
		return JOptionPane.showConfirmDialog(null, buildPanel(message, list), title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	private static JList createList(Object[] items, int selectionMode) {
		JList list = new JList(items == null ? new Object[0] : items);
		list.setSelectionMode(selectionMode);
		list.setVisibleRowCount(Math.min(10, Math.max(4, list.getModel().getSize())));
		return list;
	}

	private static boolean show(String title, String[] message, JList list, int options) {
		int answer = JOptionPane.showConfirmDialog(null, buildPanel(message, list), title,
				options, JOptionPane.QUESTION_MESSAGE);
		return answer == JOptionPane.OK_OPTION;
	}

	/**
	 * Message lines (null lines are skipped) above the scrolled list.
	 */
	private static JPanel buildPanel(String[] message, JList list) {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		if (message != null) {
			JPanel lines = new JPanel(new GridLayout(0, 1));
			for (int i = 0; i < message.length; i++) {
				if (message[i] != null) {
					lines.add(new JLabel(message[i]));
				}
			}
			panel.add(lines, BorderLayout.NORTH);
		}
		JScrollPane scroll = new JScrollPane(list);
		Dimension pref = scroll.getPreferredSize();
		scroll.setPreferredSize(new Dimension(Math.max(250, pref.width), pref.height));
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}
}
