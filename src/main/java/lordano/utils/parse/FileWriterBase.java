package lordano.utils.parse;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * Shared tags, separators and file choice of the program's own text exports.
 */
public class FileWriterBase
{
    /**
     * First line of every block of exported measured data.
     */
    public static final String TFC_TAG = "TFC_Measurement_Data";
    /**
     * Marks parameterised-material text and XML exports.
     */
    public static final String TFC_PARAM_MAT_TAG = "TFC_Parameterized_Material";
    public static final String SEPARATOR = Constants.SEPARATOR;
    /**
     * Default column separator (tabbed text).
     */
    public static final String TOKEN = "\t";

    /**
     * Directory selectors for getFile.
     */
    public static final int BATCH_MEASUREMENT = 0;
    public static final int MEASUREMENT = 1;
    public static final int WORKING_DIRECTORY = 2;

    protected String defaultName = "export.txt";

    /**
     * The bare file name, given a ".txt" extension when it has none.
     */
    public String getFileName(String name)
    {
        String fileName = new File(name).getName();
        if (fileName.indexOf('.') == -1)
            fileName = fileName + ".txt";
        return fileName;
    }

    /**
     * Save dialog starting in the directory of the kind; null when cancelled.
     */
    public File getFile(int kind)
    {
        String dir;
        if (kind == BATCH_MEASUREMENT)
            dir = Constants.getBatchMesDirectory();
        else if (kind == MEASUREMENT)
            dir = Constants.getMesDirectory();
        else
            dir = System.getProperty("user.dir");
        return Handler.instance().saveFile(dir, "Select File to Save", getFileName(defaultName));
    }

    /**
     * Closes the writer of an export, if one was opened; a failure to close is logged.
     */
    protected static void closeWriter(Writer out)
    {
        if (out == null)
            return;
        try
        {
            out.close();
        }
        catch (IOException e)
        {
            Category.getInstance(FileWriterBase.class.getName()).error("Problem closing export file", e);
        }
    }
}
