package lordano.utils.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * This class provides data presented to calculate the error in n,k for a parameter
 * For a bunch of wavelengths
 * 
 *  
 */
public class ErrorParameterModel extends AbstractTableModel implements Cloneable {

    //
    // Instance Variables
    //

    private ErrorSpectrum m_errSpec;

    private ParamMaterialBase m_mat;

    /**
     * m_row is the error-spectrum row. m_column holds 1-based spectrum columns, one per entry of
     * m_varParam at the same index.
     */
    private int m_row, m_column[];

    private List m_wl;

    private List m_varParam;

    private OptCnst oc_nom;
    // nominal n,k per wavelength (rows as m_maxError)
    private double m_nom[][];

    // Error per wavelength: index 0 holds the error in n, index 1 the error in k
    private double m_maxError[][];

    private double m_avgError[][];

    /**
     * Only affects display; computeErrors always works with absolute errors.
     */
    private int abs_values = ErrorSpectrum.Absolute;

    private Category m_cat;

    // Constructors
    public ErrorParameterModel(ErrorSpectrum errSpec, ParamMaterialBase mat, List wl, List varParam, int row,
            int column[]) {
        super();
        m_cat = Category.getInstance("lordano.utils.table.ErrorParameterModel");
        m_errSpec = errSpec;
        m_mat = mat;
        m_varParam = varParam;
        m_row = row;
        m_column = column;
        m_wl = wl;
        computeErrors();
    }

    // Methods

    public List getWavelengthsList() {
        return m_wl;
    }

    public double[][] getMaxErrorArray() {
        return m_maxError;
    }

    public double[][] getAvgErrorArray() {
        return m_avgError;
    }

    /**
     * For each wavelength, each parameter is moved alone by its max error and then by its average
     * error, and the resulting change in n and k is summed over parameters. Example: nominal n
     * 1.50, parameter A at max gives 1.52, B gives 1.49, so the max error in n is 0.02 - 0.01 =
     * 0.01; opposite signs can cancel.
     */
    private void computeErrors() {
        int errCount = m_column.length;
        int wlCount = m_wl.size();
        // New arrays start at zero, which the += sums below rely on.
        m_maxError = new double[wlCount][2];
        m_avgError = new double[wlCount][2];
        m_nom = new double[wlCount][2];
        // m_varParam must have at least errCount entries, or get(i) throws.
        double maxErr[] = new double[errCount], avgErr[] = new double[errCount], nomVal[] = new double[errCount];

        // Get Max and Avg Error value and nominal value for each variable parameter
        for (int i = 0; i < errCount; i++) {
            maxErr[i] = m_errSpec.getError(m_column[i] - 1, m_row, ErrorSpectrum.Absolute);
            avgErr[i] = m_errSpec.getAvgError(m_column[i] - 1, m_row, ErrorSpectrum.Absolute);
            nomVal[i] = ((Parameter) m_varParam.get(i)).getValue();
            m_cat.info("Max Error= " + maxErr[i] + " Avg. error= " + avgErr[i] + " Nom error= " + nomVal[i]);
        }

        // Get the n,k values using a function of the nominal value, max and avg value
        OptCnst ocMax[] = new OptCnst[errCount], ocAvg[] = new OptCnst[errCount];
        // Update the n and k values, by changing each variable parameter for all wavelength
        for (int i = 0; i < wlCount; i++) {
            Wavelength wl = (Wavelength) m_wl.get(i);
            for (int j = 0; j < errCount; j++) {
                ((Parameter) m_varParam.get(j)).setValue(nomVal[j]);
            }
            // Get the n,k value for given wavelength and recompute for all parameter
            oc_nom = m_mat.getOC(wl);
            m_nom[i][0] = oc_nom.getValue1(OptCnst.RI_O);
            m_nom[i][1] = oc_nom.getValue2(OptCnst.RI_O);

            for (int j = 0; j < errCount; j++) {
                Parameter pr = (Parameter) m_varParam.get(j);
                pr.setValue(nomVal[j] + maxErr[j]);
                ocMax[j] = m_mat.getOC(wl);
                pr.setValue(nomVal[j] + avgErr[j]);
                ocAvg[j] = m_mat.getOC(wl);
                // Restored right away, so only one parameter differs from nominal when each
                // perturbed value is taken.
                pr.setValue(nomVal[j]);
            }

            // Add error in each parameter for each wavelength and store
            for (int j = 0; j < errCount; j++) {
                // getValue1 feeds the n columns and getValue2 the k columns.
                m_maxError[i][0] += ocMax[j].getValue1(OptCnst.RI_O) - oc_nom.getValue1(OptCnst.RI_O);
                m_maxError[i][1] += ocMax[j].getValue2(OptCnst.RI_O) - oc_nom.getValue2(OptCnst.RI_O);
                m_avgError[i][0] += ocAvg[j].getValue1(OptCnst.RI_O) - oc_nom.getValue1(OptCnst.RI_O);
                m_avgError[i][1] += ocAvg[j].getValue2(OptCnst.RI_O) - oc_nom.getValue2(OptCnst.RI_O);
            }
        }
    }

    /**
     * Switches between absolute and relative error values; other values are ignored
     */
    public void setValueType(int val) {
        // Repeating the current mode fires no event.
        if (val == abs_values) {
            return;
        } else if ((val == ErrorSpectrum.Absolute) || (val == ErrorSpectrum.Relative)) {
            abs_values = val;
            fireTableDataChanged();
        }
    }

    /**
     * Always 3 for this table model
     */
    public int getColumnCount() {
        return 3;
    }

    public int getRowCount() {
        return m_wl.size();
    }

    public String getColumnName(int col) {
        if (col > 2)
            return null;
        if (col == 0)
            return "Wavelength, NM";
        else if (col == 1)
            return "\u03b4N \nMax(Avg)";
        else
            return "\u03b4K \nMax(Avg)";
    }

    /**
     * No cell of this table is editable.
     */
    public boolean isCellEditable(int x, int y) {
        return false;
    }

    /**
     * Returns the current value at the given location in the configuration
     */
    public Object getValueAt(int row, int column) {
        // Column 0 shows the wavelength
        String s;
        if (column == 0) {
            s = UtilsLeo.trimDoubleToString(((Wavelength) m_wl.get(row)).getValue(Wavelength.NM), 1);
        } else {
            // Get error value for n and k in both absolute and relative mode
            double errright = 0, errleft = 0;
            if (column == 1) {
                errright = m_maxError[row][0];
                errleft = m_avgError[row][0];
                // Relative mode divides by the nominal constants of the row's wavelength and
                // scales to percent. A zero nominal value leaves the absolute
                // error.
                if ((abs_values == ErrorSpectrum.Relative) && (m_nom[row][0] != 0)) {
                    errright = 100 * errright / m_nom[row][0];
                    errleft = 100 * errleft / m_nom[row][0];
                }
            } else if (column == 2) {
                errright = m_maxError[row][1];
                errleft = m_avgError[row][1];
                if ((abs_values == ErrorSpectrum.Relative) && (m_nom[row][1] != 0)) {
                    errright = 100 * errright / m_nom[row][1];
                    errleft = 100 * errleft / m_nom[row][1];
                }
            }
            // Signs are dropped; the text reads "max( avg)" with 3 digits each.
            s = UtilsLeo.trimSmallDoubleToString(Math.abs(errright), 3) + "( "
                    + UtilsLeo.trimSmallDoubleToString(Math.abs(errleft), 3) + ")";
        }
        return s;
    }

    public Object clone() throws CloneNotSupportedException {
        ErrorParameterModel efm = (ErrorParameterModel) super.clone();
        efm.listenerList = new EventListenerList();
        efm.m_errSpec = (ErrorSpectrum) m_errSpec.clone();
        // The column array is shared with the clone, not copied.
        efm.m_column = m_column;
        int nval = m_wl.size();
        efm.m_wl = new ArrayList(nval);
        for (int i = 0; i < nval; i++)
            efm.m_wl.add(((Wavelength) m_wl.get(i)).clone());
        int mval = m_varParam.size();
        efm.m_varParam = new ArrayList(mval);
        for (int i = 0; i < mval; i++)
            efm.m_varParam.add(((Parameter) m_varParam.get(i)).clone());
        efm.oc_nom = (OptCnst) oc_nom.clone();
        // clone of a double[][] copies only the outer array; the per-wavelength rows stay shared
        // with this model.
        efm.m_maxError = m_maxError.clone();
        efm.m_avgError = m_avgError.clone();
        efm.m_nom = m_nom;
        return (Object) efm;
    }

}
