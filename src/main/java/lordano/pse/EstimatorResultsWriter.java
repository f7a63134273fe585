/*
 * Saves a finished PSE calculation as comma-separated text. writeToFile asks for a file and shows
 * failures in a message; writeToBatchFile writes into a fixed batch directory and raises
 * FileReadException; both hand the file to write. write takes the header data from the results'
 * conditions and the wizard's film stack, the metric lines from the metrics table, and the column
 * names and rows from the results table.
 */
package lordano.pse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Variable;
import lordano.utils.Handler;
import lordano.utils.parse.FileReadException;

/**
 * Writes the results of a PSE run as comma-separated text: '#' header lines (filmstack,
 * absolute, one "variable: name,min,max,points" per variable, "decimals", "spec" per parameter,
 * one "metric" line per row of the metrics table), the column line and one row per grid point.
 * This is the file PseDataParser reads.
 */
public class EstimatorResultsWriter
{
    private static Category log = Category.getInstance(EstimatorResultsWriter.class);
    private static final String SEP = ",";

    private MetricResultsTableModel m_metrics;
    private CalcResultTableModel m_results;

    public EstimatorResultsWriter(MetricResultsTableModel metrics, CalcResultTableModel results)
    {
        m_metrics = metrics;
        m_results = results;
    }

    /**
     * Asks for a file (under user.dir/simulation) and writes to it; a problem is shown to the user.
     */
    public void writeToFile()
    {
        // Checked before the dialog, so no file is asked for when there is nothing to write.
        if (m_results == null)
        {
            Handler.instance().popMessage(new String[] { "There are no results to save",
                "Please run the calculation first" }, "No Results", "error");
            return;
        }
        File dir = new File(System.getProperty("user.dir"), "simulation");
        dir.mkdirs();
        File file = Handler.instance().saveFile(dir.getPath(), "Save PSE Results",
            "PSE_Results.csv");
        // A null file ends the save without writing and without a message.
        if (file == null)
            return;
        try
        {
            write(file);
        }
        catch (IOException e)
        {
            log.error("Problem writing PSE results", e);
            Handler.instance().popMessage(new String[] { "Results are NOT saved",
                e.getMessage() }, "Problem writing results", "error");
        }
    }

    /**
     * Writes to user.dir/simulation/batch/fileName (".csv" added when the name has no extension).
     */
    public void writeToBatchFile(String fileName) throws FileReadException
    {
        File dir = new File(System.getProperty("user.dir"),
            "simulation" + File.separator + "batch");
        // A directory that cannot be created shows up when write opens the file, as an IOException
        // that becomes FileReadException.
        dir.mkdirs();
        // Only a name with no dot at all gets the extension: "run" becomes run.csv, "run.v2" stays
        // as it is.
        if (fileName.indexOf('.') == -1)
            fileName += ".csv";
        File file = new File(dir, fileName);
        try
        {
            // Turned into an IOException so the one catch below converts it, like a write failure,
            // into FileReadException.
            if (m_results == null)
                throw new IOException("No results");
            write(file);
        }
        catch (IOException e)
        {
            log.error("Problem writing PSE batch results", e);
            throw new FileReadException("Problem writing results to " + file.getPath(),
                String.valueOf(e.getMessage()));
        }
    }

    private void write(File file) throws IOException
    {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        ResultsConditions cond = m_results.m_conditions;
        FilmStack flm = PseWizardCntl.instance().getFilmstack();
        // A missing film stack gives an empty name after the label.
        out.println("# filmstack: " + (flm == null ? "" : flm.getName()));
        out.println("# absolute: " + cond.isAbsolute());
        StringBuffer decimals = new StringBuffer();
        for (int i = 0; i < m_results.m_varNames.length; i++)
        {
            Variable v = cond.getVariable(m_results.m_varNames[i]);
            out.println("# variable: " + v.getName() + SEP + v.getMinValue() + SEP
                + v.getMaxValue() + SEP + v.numPoints);
            // A separator goes before every entry but the first, so two variables with 3 and 2
            // digits give "3,2"; the spec line below is built the same way.
            decimals.append(i == 0 ? "" : SEP).append(v.getSignDigit());
        }
        out.println("# decimals: " + decimals);
        StringBuffer spec = new StringBuffer();
        for (int p = 0; p < m_results.m_paramNames.length; p++)
            spec.append(p == 0 ? "" : SEP).append(cond.getConstraintValue(m_results.m_paramNames[p]));
        out.println("# spec: " + spec);
        // Without a metrics table, no metric lines are written.
        if (m_metrics != null)
        {
            for (int r = 0; r < m_metrics.getRowCount(); r++)
            {
                StringBuffer line = new StringBuffer("# metric: ");
                for (int c = 0; c < m_metrics.getColumnCount(); c++)
                    line.append(c == 0 ? "" : SEP).append(m_metrics.getValueAt(r, c));
                out.println(line);
            }
        }
        // column line: variables and parameters, without "#"
        StringBuffer line = new StringBuffer();
        int columns = m_results.getColumnCount();
        // Column 0 of the results model is skipped. Columns 1 to n take the n variable names and
        // later ones the parameter names, e.g. with 2 variables, column 3 is parameter 0. The
        // names line up when the model has 1 + variables + parameters columns.
        for (int c = 1; c < columns; c++)
            line.append(c == 1 ? "" : SEP).append(m_results.m_varNames.length >= c
                ? m_results.m_varNames[c - 1]
                : m_results.m_paramNames[c - m_results.m_varNames.length - 1]);
        out.println(line);
        for (int r = 0; r < m_results.getRowCount(); r++)
        {
            line = new StringBuffer();
            // Data rows use the same columns from 1 on, so each row lines up with the name line.
            for (int c = 1; c < columns; c++)
                line.append(c == 1 ? "" : SEP).append(m_results.getValueAt(r, c));
            out.println(line);
        }
        out.close();
        // PrintWriter reports no I/O errors by itself; checking after close turns any recorded
        // error into an IOException for both callers.
        if (out.checkError())
            throw new IOException("Problem writing " + file.getPath());
    }
}
