/*
 * Shows an array of Parameter objects as string rows (name, layer, two flags, constraints, value,
 * confidence interval) and writes edits back into those parameters. setData copies a collection
 * into m_param, and refreshTableData rebuilds m_tableData from it, with row i always matching
 * m_param[i]. setValueAt updates both the string cell and the Parameter. When both Calculate and
 * Display are cleared on a row, that parameter is dropped and the whole table is rebuilt, so later
 * rows move up by one. Flag columns are kept as the strings "true"/"false" and are turned into
 * Boolean on read.
 */
package lordano.utils.table;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CalcParamTableModel extends AbstractTableModel {


	/**
	 * The column order here must match the index constants below, which are used both as column
	 * numbers and as offsets into each row of m_tableData.
	 */
	private static String [] columnNames = {"Parameter", "Layer", "Calculate", 
		"Display", "Min", "Max", "Value", "ConfInt"};  
	

	public static final int NAME = 0;
	public static final int LAYER = 1;
	public static final int CALCULATE = 2;
	public static final int DISPLAY = 3;
	public static final int MIN = 4;
	public static final int MAX = 5;
	public static final int VALUE = 6;
	public static final int CONFINT = 7;

	/**
	 * Holds the row count that m_tableData was allocated for; refreshTableData compares it with
	 * m_param.length to decide whether to reallocate.
	 */
	private int	m_numRows = 0;
	private String[][]	m_tableData;

	private Parameter [] m_param;


	/**
	 * Allocates blank rows in which both flag columns start as "false", so getValueAt reports them
	 * as unchecked boxes.
	 */
	private void resetTableData() {

		int numCols = columnNames.length;

		m_tableData = new String[m_numRows][numCols];
		for(int i =0; i < m_numRows; i++)
		{
			Arrays.fill(m_tableData[i], "");
			m_tableData[i][CALCULATE] = "false";
			m_tableData[i][DISPLAY] = "false";
		}

		return;
	}	

    public Object getValueAt(int row, int column) {

		// new Boolean(String) is true only for "true", ignoring case, which is how the stored
		// strings become check states.
		if(column == CALCULATE || column == DISPLAY)
			return new Boolean(m_tableData[row][column]);
		else
			return m_tableData[row][column];
    }

     public String getColumnName(int column) {
    	return columnNames[column];
	}

    /**
     * Parameter, Layer and ConfInt come from the Parameter itself and are read-only.
     */
    public boolean isCellEditable(int row, int column) {

		boolean ret_val = false;
		if(column == CALCULATE || column == DISPLAY || column == MIN ||
			column == MAX || column == VALUE)
			ret_val = true;
		return ret_val;

	}

    public int getRowCount() { 

		return (m_tableData == null) ? 0 : m_tableData.length;

	}

    public int getColumnCount() { 

		return columnNames.length; 

	}

    /**
     * Caches the Class objects on first use in the static fields at the end of the class.
     */
    public Class getColumnClass(int column) {

		if (column != CALCULATE && column != DISPLAY)
			return (stringClass == null) 
				? (stringClass = classForName("java.lang.String"))
				: stringClass;
		else
			return (booleanClass == null) 
				? (booleanClass = classForName("java.lang.Boolean"))
				: booleanClass;
	}	

    /**
     * Flag columns expect a Boolean and all other columns expect a String, because of the casts
     * below.
     */
    public void setValueAt(Object aValue, int row, int column) {

		if(column == CALCULATE || column == DISPLAY) {

			boolean res = ((Boolean)aValue).booleanValue();
			m_tableData[row][column] = String.valueOf(res);

			if(column == CALCULATE) {
				m_param[row].setCalculate(res);
			}
			else {
				m_param[row].setDisplayed(res);
			}

			// The early return skips the MIN/MAX/VALUE handling, since after the rebuild this row
			// index may point at a different parameter.
			if (!m_param[row].isCalculate() && !m_param[row].isDisplayed()) {

				removeInactiveParams();

// Keeps m_param and the table in sync.
				refreshTableData();
				return;
			}
		}
		else {
			m_tableData[row][column] = (String) aValue;
		}

		if(column == MIN)
			m_param[row].setConstraintMin(UtilsLeo.stringToDouble(
				m_tableData[row][column]));

		else if(column == MAX)
			m_param[row].setConstraintMax(UtilsLeo.stringToDouble(
				m_tableData[row][column]));
		else if(column == VALUE)
			setParamValue(UtilsLeo.stringToDouble((String)aValue), row);

	}

	/**
	 * Names containing "@" are set through setDisplayValueNumber, and all other names through
	 * setValue.
	 */
	private void setParamValue(double val, int row) {

		if(m_param[row].getName().indexOf("@") == -1)
			m_param[row].setValue(val);
		else
			m_param[row].setDisplayValueNumber(val);

	}

	/**
	 * A null or empty collection leaves m_param as it was, so a first call with an empty list
	 * leaves it null and setData does nothing.
	 */
	private Parameter [] setParams(Collection param_col) {

		if(param_col == null || param_col.isEmpty()) 
			return m_param;

		m_param  = new Parameter[param_col.size()];
		param_col.toArray(m_param);

		return m_param;
	}

	/**
	 * Keeps, in their original order, only the parameters that have Calculate or Display set; if
	 * none are left, m_param becomes an empty array rather than null.
	 */
	private void removeInactiveParams() {

		if (m_param == null)
			return;

		ArrayList tmp_list = new ArrayList();
		Parameter []  tmp_param;
		int tmp_size;

		for(int i = 0; i < m_param.length; i++) {

			if(m_param[i].isCalculate() || m_param[i].isDisplayed()) {
				tmp_list.add(m_param[i]);
			}
		}

		if(tmp_list.isEmpty()) {
			m_param = new Parameter[0];
		}
		else {

			tmp_size = tmp_list.size();
			tmp_param  = new Parameter[tmp_size];
			tmp_list.toArray(tmp_param);

			m_param = new Parameter [tmp_size];
			System.arraycopy(tmp_param, 0, m_param, 0, tmp_size);
		}

	}

	private void refreshTableData() {

		String res;


		if(m_param.length == 0) {

			m_numRows = 0;
			resetTableData();
			fireTableDataChanged();
			return;
		} 

		// The array is reallocated only when the count changes; otherwise every cell is
		// overwritten in place below.
		if(m_numRows != m_param.length) {

			m_numRows = m_param.length;
			resetTableData();
		}


		for(int i = 0; i < m_param.length; i++) {

			res = m_param[i].getName();
			// Splits at the first "_": "1_Thickness" gives Layer "1" and Parameter "Thickness".
			m_tableData[i][NAME] = res.substring(res.indexOf("_")+1, res.length());
			m_tableData[i][LAYER] = res.substring(0, res.indexOf("_"));
			m_tableData[i][CALCULATE] = String.valueOf(m_param[i].isCalculate());
			m_tableData[i][DISPLAY] = String.valueOf(m_param[i].isDisplayed());
			m_tableData[i][MIN] = UtilsLeo.trimSmallDoubleToString(m_param[i].getDisplayConstraintMin(), 3);
			m_tableData[i][MAX] = UtilsLeo.trimSmallDoubleToString(m_param[i].getDisplayConstraintMax(), 3);
			m_tableData[i][VALUE] = m_param[i].getDisplayValue();
			m_tableData[i][CONFINT] = "+-"+m_param[i].getDisplayCI();

		}

		fireTableDataChanged();
	}

	public void setData(Collection aCollection) { 

		Parameter[] params = setParams(aCollection);

		if(params == null)
			return;


		refreshTableData();

	}

	/**
	 * Demo: shows a dialog with one parameter whose Calculate flag is on, which keeps it in the
	 * table.
	 */
	public static void main(String args[]) {

		Handler.instance().configureLog();

		JDialog dialog = new JDialog(new Frame());
		UtilsLeo.sizeDialog(dialog);
		UtilsLeo.centerDialog(dialog);
		dialog.getContentPane().setLayout(new java.awt.BorderLayout());

		CalcParamTableModel tableModel = new CalcParamTableModel();
		JTable table = new JTable();
		table.setModel(tableModel);


		Parameter param = new Parameter("1_Thickness", 100.0);
		param.setConstraintMin(0.0);
		param.setCalculate(true);

		ArrayList param_list = new ArrayList(1);
		param_list.add(param);

		tableModel.setData(param_list);

   		dialog.getContentPane().add(table);
		dialog.setVisible(true);
	}



// private data members for classForName

	static Class booleanClass;
	static Class stringClass;

    /**
     * Turns the checked ClassNotFoundException into an Error, so getColumnClass need not declare
     * it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } 



}
