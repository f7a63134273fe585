/*
 * Stand-in for the JClass table component jclass.table.JCTableComponent (commercial, not served by
 * any registry): a plain Swing JTable with column labels, row labels and whole-table cell data.
 * A negative row or column index (the vendor's "all"/"label" codes) means every row or column.
 * The vendor's property-string styling series are accepted but not applied.
 */
package jclass.table;

import java.awt.Color;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class JCTableComponent extends JPanel {

	private final Model model = new Model();
	private final JTable table = new JTable(model);
	private final Vector rowLabels = new Vector();
	private final AbstractTableModel rowLabelModel = new AbstractTableModel() {
		public int getRowCount() {
			return model.getRowCount();
		}

		public int getColumnCount() {
			return 1;
		}

		public Object getValueAt(int row, int col) {
			return row < rowLabels.size() ? rowLabels.elementAt(row) : null;
		}
	};
	private final JTable rowHeader = new JTable(rowLabelModel);
	private final JScrollPane scroll = new JScrollPane(table);
	private final Vector scrollListeners = new Vector();
	private boolean scrolling = false;

	public JCTableComponent() {
		rowHeader.setEnabled(false);
		rowHeader.setBackground(new Color(0xad, 0xd8, 0xe6));
		rowHeader.setPreferredScrollableViewportSize(new java.awt.Dimension(30, 0));
		scroll.setRowHeaderView(rowHeader);
		add(scroll);
		AdjustmentListener al = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				scrolled(e.getValueIsAdjusting());
			}
		};
		scroll.getVerticalScrollBar().addAdjustmentListener(al);
		scroll.getHorizontalScrollBar().addAdjustmentListener(al);
	}

	/** The table fills the component whatever layout manager is set. */
	public void doLayout() {
		scroll.setBounds(0, 0, getWidth(), getHeight());
		scroll.validate();
	}

	private void scrolled(boolean adjusting) {
		if (adjusting && !scrolling) {
			scrolling = true;
			JCScrollEvent ev = new JCScrollEvent(this);
			for (int i = 0; i < scrollListeners.size(); i++) ((JCScrollListener) scrollListeners.elementAt(i)).scrollBegin(ev);
		}
		else if (!adjusting) {
			scrolling = false;
			JCScrollEvent ev = new JCScrollEvent(this);
			for (int i = 0; i < scrollListeners.size(); i++) ((JCScrollListener) scrollListeners.elementAt(i)).scrollEnd(ev);
		}
	}

	public void addScrollListener(JCScrollListener l) {
		scrollListeners.addElement(l);
	}

	public void setColumnLabelsList(String[] labels) {
		model.labels = labels;
		model.fireTableStructureChanged();
	}

	public void setNumColumns(int n) {
		model.columns = n;
		model.fireTableStructureChanged();
	}

	public void setNumRows(int n) {
		model.rows = n;
		model.fireTableDataChanged();
		rowLabelModel.fireTableDataChanged();
	}

	public void setRowLabel(int row, String label) {
		if (row >= rowLabels.size()) rowLabels.setSize(row + 1);
		rowLabels.setElementAt(label, row);
		rowLabelModel.fireTableDataChanged();
	}

	/** Cells of a row (or column, or all when negative) become editable or read-only. */
	public void setEditable(int row, int column, boolean editable) {
		model.editable = editable;
	}

	/** The cells: a Vector of rows, each a Vector of cell values; the row count follows it. */
	public void setCells(Vector cells) {
		model.cells = cells;
		model.rows = cells.size();
		model.fireTableDataChanged();
		rowLabelModel.fireTableDataChanged();
	}

	/** Height of a row, or of every row when row is negative. */
	public void setPixelHeight(int row, int height) {
		if (row < 0) {
			table.setRowHeight(height);
			rowHeader.setRowHeight(height);
		}
		else if (row < table.getRowCount()) {
			table.setRowHeight(row, height);
			rowHeader.setRowHeight(row, height);
		}
	}

	public void setSelectedForeground(Color c) {
		table.setSelectionForeground(c);
	}

	/** Clicking a column label sorts the rows by that column. */
	public void setColumnLabelSort(boolean sort) {
		table.setAutoCreateRowSorter(sort);
	}

	public void setForegroundSeries(String series) {
	}

	public void setBackgroundSeries(String series) {
	}

	public void setBorderTypeSeries(String series) {
	}

	public void setFrameBorderType(int type) {
	}

	public void setFrameShadowThickness(int thickness) {
	}

	public void setCharWidthSeries(String series) {
	}

	public void setColumnLabelOffset(int offset) {
	}

	public void setAlignmentSeries(String series) {
	}

	public void setFontSeries(String series) {
	}

	public void setVertSBOffset(int offset) {
	}

	private static class Model extends AbstractTableModel {
		String[] labels = new String[0];
		int columns = 0;
		int rows = 0;
		Vector cells = new Vector();
		boolean editable = false;

		public int getRowCount() {
			return rows;
		}

		public int getColumnCount() {
			return columns;
		}

		public String getColumnName(int col) {
			return col < labels.length ? labels[col] : super.getColumnName(col);
		}

		public Object getValueAt(int row, int col) {
			if (row >= cells.size()) return null;
			Vector r = (Vector) cells.elementAt(row);
			return (r != null && col < r.size()) ? r.elementAt(col) : null;
		}

		public boolean isCellEditable(int row, int col) {
			return editable;
		}

		public void setValueAt(Object value, int row, int col) {
			while (cells.size() <= row) cells.addElement(new Vector());
			Vector r = (Vector) cells.elementAt(row);
			if (r.size() <= col) r.setSize(col + 1);
			r.setElementAt(value, col);
			fireTableCellUpdated(row, col);
		}
	}
}
