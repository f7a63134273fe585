package lordano.utils.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lordano.core.Math.Parameter;

/**
 * Parameter table of the batch dialog: row number, parameter name, nominal value, "Calc." and
 * "Plot" flags. The table keeps at least the number of rows it was made with. The flags are
 * toggled by updateParameters (a click on the cell), which also sets them on the parameter:
 * "Calc." is the parameter's calculate flag, "Plot" its displayed flag.
 */
public class ParamTableModel extends AbstractTableModel {

	private static final int NAME = 1;
	private static final int VALUE = 2;
	private static final int CALC = 3;
	private static final int PLOT = 4;

	private String[] m_columnNames;
	private int m_minRows;
	/** one Object[] per row */
	private ArrayList m_rows = new ArrayList();
	private ArrayList m_params = new ArrayList();

	public ParamTableModel(String[] columnNames, int rows) {
		super();
		m_columnNames = columnNames;
		m_minRows = rows;
		for (int i = 0; i < rows; i++)
			m_rows.add(emptyRow());
	}

	/** an empty row draws its flags unchecked */
	private Object[] emptyRow() {
		Object[] r = new Object[m_columnNames.length];
		r[CALC] = Boolean.FALSE;
		r[PLOT] = Boolean.FALSE;
		return r;
	}

	public int getRowCount() {
		return m_rows.size();
	}

	public int getColumnCount() {
		return m_columnNames.length;
	}

	public String getColumnName(int col) {
		return m_columnNames[col];
	}

	public Class getColumnClass(int col) {
		if (col == CALC || col == PLOT)
			return Boolean.class;
		return String.class;
	}

	/**
	 * The flags change only through updateParameters, so a click does not toggle them twice.
	 */
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	public Object getValueAt(int row, int col) {
		return ((Object[]) m_rows.get(row))[col];
	}

	public void setValueAt(Object value, int row, int col) {
		((Object[]) m_rows.get(row))[col] = value;
		fireTableCellUpdated(row, col);
	}

	/**
	 * Empties every row and shrinks the table back to its initial size; the row numbers stay.
	 */
	public void clear() {
		m_params.clear();
		m_rows.clear();
		for (int i = 0; i < m_minRows; i++) {
			Object[] r = emptyRow();
			r[0] = String.valueOf(i + 1);
			m_rows.add(r);
		}
		fireTableDataChanged();
	}

	/**
	 * @param params list of Parameter, one row each
	 */
	public void setParameters(List params) {
		m_params.clear();
		if (params != null)
			m_params.addAll(params);
		int n = Math.max(m_minRows, m_params.size());
		m_rows.clear();
		for (int i = 0; i < n; i++) {
			Object[] r = emptyRow();
			r[0] = String.valueOf(i + 1);
			if (i < m_params.size()) {
				Parameter p = (Parameter) m_params.get(i);
				r[NAME] = p.getName();
				r[VALUE] = p.getDisplayValue();
				r[CALC] = Boolean.valueOf(p.isCalculate());
				r[PLOT] = Boolean.valueOf(p.isDisplayed());
			}
			m_rows.add(r);
		}
		fireTableDataChanged();
	}

	/**
	 * Toggles the "Calc." or "Plot" flag of a parameter row; empty rows and other columns are
	 * ignored.
	 */
	public void updateParameters(int row, int col) {
		if (row < 0 || row >= m_params.size() || (col != CALC && col != PLOT))
			return;
		Parameter p = (Parameter) m_params.get(row);
		if (col == CALC)
			p.setCalculate(!p.isCalculate());
		else
			p.setDisplayed(!p.isDisplayed());
		Object[] r = (Object[]) m_rows.get(row);
		r[CALC] = Boolean.valueOf(p.isCalculate());
		r[PLOT] = Boolean.valueOf(p.isDisplayed());
		fireTableRowsUpdated(row, row);
	}
}
