/*
 * Turns the records of the PSE analyzer into plot series, stored in m_data under the record name
 * or under "A vs B". Both calculate methods sample the X-axis variable with xValues. At each x
 * they ask the container for statistics: calculateIndividual asks for min, max and average per
 * parameter, and calculateCompare asks for the comparison against the second record. Each then
 * adds one Series per parameter and stat row. All series of one call share the same x array, and x
 * values without data become NaN. A new calculation replaces the entry under its key, and
 * removeDataRecord drops a record together with every comparison it is part of.
 */
package lordano.pse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Plot data of the PSE analyzer: for a record, per chosen parameter and value type (average,
 * min, max), the statistics of the results over the other variables at each value of the X-axis
 * variable; for a comparison of two records, the statistics of their ratio or difference.
 */
public class ResultsDataProcessor
{
    private static Category logger = Category.getInstance(ResultsDataProcessor.class.getName());

    /** record name (or "A vs B") -> List of Series */
    private LinkedHashMap m_data = new LinkedHashMap();
    /**
     * The map held by the caller is kept, not copied, so each calculation looks records up in its
     * current content.
     */
    private HashMap m_records;
    /**
     * Replaced by each calculateCompare.
     */
    private PseAnalyzerCntl.CompareRecord m_compare;

    /** One curve: a label and y over x. */
    public static class Series
    {
        private String m_label;
        private double[] m_x;
        private double[] m_y;

        Series(String label, double[] x, double[] y)
        {
            // The arrays are stored as given, so every Series built in one calculation refers to
            // the same x array.
            m_label = label;
            m_x = x;
            m_y = y;
        }

        public String getLabel()
        {
            return m_label;
        }

        public double[] getX()
        {
            return m_x;
        }

        public double[] getY()
        {
            return m_y;
        }
    }

    public ResultsDataProcessor(HashMap records, PseAnalyzerCntl.CompareRecord compare)
    {
        m_records = records;
        m_compare = compare;
    }

    /** The series by record name. */
    public LinkedHashMap getData()
    {
        return m_data;
    }

    public void removeDataRecord(String name)
    {
        m_data.remove(name);
        // Iterator.remove lets entries be dropped while iterating; entries are dropped whether the
        // record is the first or the second side of a comparison.
        for (Iterator it = m_data.keySet().iterator(); it.hasNext();)
            if (((String) it.next()).endsWith(" vs " + name))
                it.remove();
        for (Iterator it = m_data.keySet().iterator(); it.hasNext();)
            if (((String) it.next()).startsWith(name + " vs "))
                it.remove();
    }

    private static double[] xValues(PseDataContainer.VarParameter var)
    {
        // A variable with 0 points still gets one x value, at its minimum.
        int n = Math.max(var.getPts(), 1);
        double[] x = new double[n];
        for (int i = 0; i < n; i++)
            x[i] = n == 1 ? var.getMin() : var.getMin() + (var.getMax() - var.getMin()) * i / (n - 1);
        return x;
    }

    /** Index of a value type among average (0), min (1), max (2); -1 for others. */
    private static int statIndex(String type)
    {
        // The results are row positions in the stat arrays and match the order of STAT: min 0, max
        // 1, average 2.
        if (type.equals(PseAnalyzerCntl.m_valueTypes[PseDataContainer.AVERAGE]))
            return 2;
        if (type.equals(PseAnalyzerCntl.m_valueTypes[PseDataContainer.MIN]))
            return 0;
        if (type.equals(PseAnalyzerCntl.m_valueTypes[PseDataContainer.MAX]))
            return 1;
        return -1;
    }

    /** The stat rows (min 0, max 1, avg 2) a list of value types asks for. */
    private static int[] statRows(String[] types)
    {
        ArrayList rows = new ArrayList();
        for (int i = 0; i < types.length; i++)
        {
            int s = statIndex(types[i]);
            // Each row is added once, in the order it was first asked for.
            if (s >= 0 && !rows.contains(new Integer(s)))
                rows.add(new Integer(s));
            else if (s < 0 && types[i].indexOf(',') != -1 || types[i].startsWith("Avg("))
            {
                // A combined value type asks for all three rows.
                for (int k = 0; k < 3; k++)
                    if (!rows.contains(new Integer(k)))
                        rows.add(new Integer(k));
            }
            else if (s < 0)
                logger.warn("Value type " + types[i] + " is not plotted");
        }
        int[] r = new int[rows.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = ((Integer) rows.get(i)).intValue();
        return r;
    }

    /**
     * Indexed by row number, so a label always matches its row.
     */
    private static final String[] STAT = { "Min", "Max", "Average" };

    public void calculateIndividual(String name)
    {
        PseAnalyzerCntl.Record rec = (PseAnalyzerCntl.Record) m_records.get(name);
        PseDataContainer c = rec.getContainer();
        double[] x = xValues(c.getVariable(rec.getXAxis()));
        int[] indices = rec.getParamIndices();
        int[] rows = statRows(rec.getValueTypes());
        double[][][] y = new double[rows.length][indices.length][x.length];
        for (int i = 0; i < x.length; i++)
        {
            // The result is indexed by stat row, then by parameter position; null gives a NaN for
            // every parameter, leaving a gap at this x.
            double[][] mma = c.getMinMaxAvg(rec.getXAxis(), x[i], indices);
            for (int r = 0; r < rows.length; r++)
                for (int p = 0; p < indices.length; p++)
                    y[r][p][i] = mma == null ? Double.NaN : mma[rows[r]][p];
        }
        List series = new ArrayList();
        // Series are ordered by parameter first, then by stat row.
        for (int p = 0; p < indices.length; p++)
            for (int r = 0; r < rows.length; r++)
                series.add(new Series(rec.getParameters()[p] + " " + STAT[rows[r]], x, y[r][p]));
        m_data.put(name, series);
    }

    public void calculateCompare(PseAnalyzerCntl.CompareRecord compare)
    {
        m_compare = compare;
        String[] names = compare.getNames();
        PseAnalyzerCntl.Record a = (PseAnalyzerCntl.Record) m_records.get(names[0]);
        PseAnalyzerCntl.Record b = (PseAnalyzerCntl.Record) m_records.get(names[1]);
        // The x grid and the variable index come from the first record's container; the second
        // record is passed whole.
        PseDataContainer c = a.getContainer();
        int varIndex = c.getVarIndex(a.getXAxis());
        double[] x = xValues(c.getVariable(a.getXAxis()));
        int[] rows = statRows(a.getValueTypes());
        int nParam = a.getParamIndices().length;
        double[][][] y = new double[rows.length][nParam][x.length];
        for (int i = 0; i < x.length; i++)
        {
            double[][] stats = null;
            try
            {
                // A failure at one x is logged and gives NaN for that x, and the loop goes on with
                // the next x.
                stats = c.getCompareData(varIndex, x[i], b, compare.getType());
            }
            catch (RuntimeException e)
            {
                logger.warn("No comparable points at " + x[i]);
            }
            for (int r = 0; r < rows.length; r++)
                for (int p = 0; p < nParam; p++)
                    y[r][p][i] = stats == null ? Double.NaN : stats[p][rows[r]];
        }
        List series = new ArrayList();
        String label = PseAnalyzerCntl.types[compare.getType()];
        for (int p = 0; p < nParam; p++)
            for (int r = 0; r < rows.length; r++)
                series.add(new Series(a.getParameters()[p] + " " + label + " " + STAT[rows[r]],
                    x, y[r][p]));
        // removeDataRecord relies on this key format.
        m_data.put(names[0] + " vs " + names[1], series);
    }
}
