/*
 * writeData checks that the ResultsDataProcessor holds data, asks for the target file, then walks
 * the processor's data map, where each entry pairs a name with a list of Series. Each name is
 * matched to a record in the records map, with any text from " vs " onward cut off so a comparison
 * entry finds its base record. That record supplies the X-axis label and the variable count, and
 * the CompareRecord supplies the comparison type. The X column is taken from the first series, and
 * every series' Y is read at the same index, so each series needs at least as many points as the
 * first.
 */
package lordano.pse;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

import lordano.utils.Handler;

/**
 * Exports the PSE analyzer's plot data: per record (and comparison) a block with its name, the
 * X-axis variable and one tab-separated column per series.
 */
public class PseDataFileWriter
{
    private static Category logger = Category.getInstance(PseDataFileWriter.class.getName());

    private ResultsDataProcessor m_processor;
    /**
     * Maps record names to PseAnalyzerCntl.Record objects.
     */
    private HashMap m_records;
    private PseAnalyzerCntl.CompareRecord m_compare;

    public PseDataFileWriter(ResultsDataProcessor processor, HashMap records,
                             PseAnalyzerCntl.CompareRecord compare)
    {
        m_processor = processor;
        m_records = records;
        m_compare = compare;
    }

    /**
     * Asks for the file and writes it.
     * @return false if there is nothing to write, the user cancelled or writing failed
     */
    public boolean writeData()
    {
        if (m_processor == null || m_processor.getData().isEmpty())
        {
            Handler.instance().popMessage(new String[] { "There are NO results to export",
                "Please calculate them first" }, "No Data", "error");
            return false;
        }
        File file = Handler.instance().saveFile(null, "Export PSE Analyzer Data", "PSE_Analysis.txt");
        if (file == null)
            return false;
        PrintWriter out = null;
        try
        {
            out = new PrintWriter(new FileWriter(file));
            for (Iterator it = m_processor.getData().entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                String name = (String) e.getKey();
                List series = (List) e.getValue();
                out.println("Record: " + name);
                // "Film vs Ref" looks up "Film". If no record is found, the X-axis header line is
                // left out and the X column is labelled "X".
                PseAnalyzerCntl.Record rec = (PseAnalyzerCntl.Record) m_records.get(
                    name.indexOf(" vs ") != -1 ? name.substring(0, name.indexOf(" vs ")) : name);
                if (rec != null && rec.getContainer() != null)
                    out.println("X-axis: " + rec.getXAxis() + " of "
                        + rec.getContainer().getVarNames().length + " variables");
                // The comparison line is written only for names containing " vs ", and only when a
                // CompareRecord was given.
                if (m_compare != null && name.indexOf(" vs ") != -1)
                    out.println("Comparison: " + PseAnalyzerCntl.types[m_compare.getType()]);
                // An entry with no series keeps its header lines but gets no table and no blank
                // separator line.
                if (series.isEmpty())
                    continue;
                StringBuffer line = new StringBuffer(rec == null ? "X" : rec.getXAxis());
                for (int s = 0; s < series.size(); s++)
                    line.append('\t').append(((ResultsDataProcessor.Series) series.get(s)).getLabel());
                out.println(line);
                double[] x = ((ResultsDataProcessor.Series) series.get(0)).getX();
                for (int i = 0; i < x.length; i++)
                {
                    line = new StringBuffer().append(x[i]);
                    for (int s = 0; s < series.size(); s++)
                        line.append('\t').append(((ResultsDataProcessor.Series) series.get(s)).getY()[i]);
                    out.println(line);
                }
                out.println();
            }
            // PrintWriter does not throw on write failures, so checkError after close tells
            // whether writing failed. The catch block handles failures such as opening the file or
            // a Y array shorter than X.
            out.close();
            return !out.checkError();
        }
        catch (Exception e)
        {
            if (out != null)
                out.close();
            logger.error("Problem exporting PSE analyzer data", e);
            Handler.instance().popMessage(new String[] { "Data are NOT exported",
                String.valueOf(e.getMessage()) }, "Problem writing data", "error");
            return false;
        }
    }
}
