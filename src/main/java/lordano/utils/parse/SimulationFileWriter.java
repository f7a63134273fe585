package lordano.utils.parse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.utils.table.EvalSpectraTableModel;

/**
 * Writes a simulation (or sensitivity) table as tab-separated text: the column names, then one
 * line per spectrum point, with the values as the evaluation table shows them.
 */
public class SimulationFileWriter extends FileWriterBase
{
    private static Category logger = Category.getInstance(SimulationFileWriter.class.getName());

    private static final int SIGN_DIGITS = 6;

    private HashMap spectra;
    private boolean isSensitivity;

    public SimulationFileWriter(HashMap spectra, boolean isSensitivity)
    {
        this.spectra = spectra;
        this.isSensitivity = isSensitivity;
        defaultName = isSensitivity ? "sensitivity.txt" : "simulation.txt";
    }

    /**
     * Asks for the file; false when none is chosen or writing fails.
     */
    public boolean writeData(Vector outParamNames, int unitIndex)
    {
        File file = getFile(WORKING_DIRECTORY);
        if (file == null)
            return false;
        Writer out = null;
        try
        {
            EvalSpectraTableModel model = new EvalSpectraTableModel(spectra, outParamNames,
                unitIndex, SIGN_DIGITS);
            model.setSensitivity(isSensitivity);
            StringBuffer v = new StringBuffer();
            int columns = model.getColumnCount();
            for (int c = 0; c < columns; c++)
            {
                if (c > 0)
                    v.append(TOKEN);
                v.append(model.getColumnName(c));
            }
            v.append(SEPARATOR);
            // row 0 of the table holds the column check boxes
            for (int r = 1; r < model.getRowCount(); r++)
            {
                for (int c = 0; c < columns; c++)
                {
                    if (c > 0)
                        v.append(TOKEN);
                    Object cell = model.getValueAt(r, c);
                    v.append(cell == null ? "" : cell.toString());
                }
                v.append(SEPARATOR);
            }
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write(v.toString());
            out.close();
        }
        catch (Exception e)
        {
            logger.error("Problem saving simulation table to " + file.getPath(), e);
            return false;
        }
        finally
        {
            closeWriter(out);
        }
        return true;
    }
}
