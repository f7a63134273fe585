package lordano.pse;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import lordano.utils.UtilsLeo;

/**
 * "% within spec" of a PSE run: a row for all calculated parameters together, then one row per
 * parameter; columns: the estimate of the chosen type, the conservative (maximum error) and the
 * optimistic (average error) estimate.
 */
public class MetricResultsTableModel extends AbstractTableModel
{
    private static final String[] COLUMNS = {
        "Parameter", "Within Spec [%]", "Conservative [%]", "Optimistic [%]" };

    /** rows of {name, estimate, conservative, optimistic} */
    private ArrayList m_rows = new ArrayList();

    public MetricResultsTableModel()
    {
    }

    /**
     * Fills the table from the metrics of a finished calculation. Each array holds the rate of
     * all parameters together first, then one per parameter.
     */
    public void setMetrics(String[] names, double[] estimate, double[] conservative,
                           double[] optimistic)
    {
        m_rows.clear();
        for (int i = 0; i <= names.length; i++)
        {
            m_rows.add(new Object[] {
                i == 0 ? "All Parameters" : names[i - 1],
                format(estimate, i), format(conservative, i), format(optimistic, i) });
        }
        fireTableDataChanged();
    }

    /**
     * Fills the table from a finished calculation of the wizard.
     */
    public void setMetrics(PseWizardCntl.ErrorCalculation calc)
    {
        setMetrics(calc.getResults().getParamNames(), calc.getSplitMetrics(),
            calc.getConservative(), calc.getOptimistic());
    }

    private static String format(double[] values, int i)
    {
        if (values == null || i >= values.length)
            return "";
        return UtilsLeo.trimDoubleToString(values[i], 1);
    }

    public void reset()
    {
        m_rows.clear();
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        return m_rows.size();
    }

    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    public String getColumnName(int column)
    {
        return COLUMNS[column];
    }

    public Object getValueAt(int row, int column)
    {
        return ((Object[]) m_rows.get(row))[column];
    }
}
