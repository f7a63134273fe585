package lordano.utils.table;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.utils.UtilsLeo;

/**
 * Defines the data model for the table displaying the error from an <CODE>ErrorSpectrum</CODE>
 *  
 */
public class ErrorTableModel extends AbstractTableModel {

    //
    // Instance Variables
    //

    private ErrorSpectrum m_errSpec;

    private int abs_values = ErrorSpectrum.Absolute;

    private Category m_cat;

    // Constructors
    public ErrorTableModel(ErrorSpectrum errSpec) {
        super();
        m_cat = Category.getInstance("lordano.utils.table.ErrorTableModel");
        m_errSpec = errSpec;
    }

    /**
     * The spectrum stays null until setSpectrum is called, so the count and name methods throw
     * before that.
     */
    public ErrorTableModel() {
        super();
        m_cat = Category.getInstance("lordano.utils.table.ErrorTableModel");
    }

    // Methods
    public void setSpectrum(ErrorSpectrum errSpec) {
        m_errSpec = errSpec;
        // Structure change, since the column count depends on the spectrum.
        fireTableStructureChanged();
    }

    /**
     * Switches between absolute and relative error values; other values are ignored
     */
    public void setValueType(int val) {
        if (val == abs_values)
            return;
        else if ((val == ErrorSpectrum.Absolute) || (val == ErrorSpectrum.Relative)) {
            abs_values = val;
            fireTableDataChanged();
        }
    }

    /**
     * Depends on the number of variable parameters in the list
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        // Spectrum rows become table columns, after the variable column, and spectrum columns
        // become table rows. getValueAt therefore calls getError(col - 1, row, ...).
        return m_errSpec.getNumRows() + 1;
    }

    /**
     * Depends on the number of variable values in the spectrum
     *  
     */
    public int getRowCount() {
        return m_errSpec.getNumColumns();
    }

    /**
     * Text without '@' is returned unchanged. Otherwise the number between '@' and the last
     * character is reformatted to 2 decimals, and that last character is not put back. If parsing
     * fails the error is logged and an empty string is returned.
     */
    public String clearParameterName(String s) {
        String s1 = "";
        if (s.indexOf("@") == -1)
            return s;
        int i1 = s.indexOf("@") + 1;
        String s2 = s.substring(i1, s.length() - 1);
        try {
            double d1 = UtilsLeo.stringToDouble(s2);
            s1 = s.substring(0, i1) + UtilsLeo.trimDoubleToString(d1, 2);
        } catch (NumberFormatException nfe) {
            m_cat.error("Cleaning Parameter Name", nfe);
        }
        return s1;
    }

    /**
     * Column 0 shows the variable(wavelengths) and units, other columns show the respective parameter values
     */
    public String getColumnName(int col) {
        // Indexes past the last parameter column get no name.
        if (col > m_errSpec.getNumRows())
            return null;
        if (col == 0)
            return "Variable\n(" + clearParameterName(m_errSpec.getVarName()) + ") ["
                    + m_errSpec.getVarUnit() + "]";
        else
            return clearParameterName(m_errSpec.getNominal(col - 1).getName()) + "_err\n"
                    + UtilsLeo.trimSmallDoubleToString(m_errSpec.getNominal(col - 1).getValue(), 3)
                    + "\n  Max (Avg)";
    }

    /**
     * No cell of this table is editable.
     */
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /**
     * Returns the variable value in column 0, otherwise the max and average error of the parameter
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
        // Column 0 shows the variable value
        String s = "";
        if (col == 0) {
            s = UtilsLeo.trimDoubleToString(m_errSpec.getVarValue(row), 2);
        } else {
            // Max error followed by the average error, absolute or relative
            s = UtilsLeo.trimSmallDoubleToString(m_errSpec.getError(col - 1, row, abs_values), 4)
                    + "\n  ("
                    + UtilsLeo.trimSmallDoubleToString(m_errSpec.getAvgError(col - 1, row, abs_values), 4) + ")";
        }
        return s;
    }

}
