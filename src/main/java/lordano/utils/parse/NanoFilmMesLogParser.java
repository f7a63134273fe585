package lordano.utils.parse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Wavelength;

/**
 * Reads the measurement log of the Nanofilm imaging ellipsometer: tab separated text with
 * optional "Date:" and "Comment:" lines, then a column header naming at least Lambda, AOI, Delta
 * and Psi (an ROI column is optional; a unit may follow a name in parentheses, e.g. "Lambda(nm)"),
 * then one row per measured point. Subclasses build the spectra from the rows.
 */
public abstract class NanoFilmMesLogParser implements ParseMesFile
{
    private static Category logger = Category.getInstance(NanoFilmMesLogParser.class.getName());

    protected String fileContent;
    /** One double[] {lambda, aoi, roi, delta, psi} per data row, in file order. */
    protected List rows = new ArrayList();
    /** Wavelength unit of the Lambda column: 0 A, 1 nm, 3 eV. */
    protected int wavelengthUnit = Wavelength.NM;
    protected String date = null;
    protected String comment = null;

    public NanoFilmMesLogParser(String content)
    {
        fileContent = content;
    }

    /**
     * True when a record before the first data row is a column header holding Lambda, AOI, Delta
     * and Psi.
     */
    public static boolean isValidFormat(String content)
    {
        String[] records = StringUtils.split(content, '&');
        for (int i = 0; i < records.length; i++)
        {
            String[] names = headerNames(records[i]);
            if (isHeader(names))
                return true;
            // a data row before any header: not a log file
            if (names.length > 0 && isNumber(names[0]))
                return false;
        }
        return false;
    }

    /**
     * Fills rows, date, comment and the wavelength unit from the content.
     */
    protected void readLog() throws FileParsingException
    {
        String[] records = StringUtils.split(fileContent, '&');
        int[] col = null;
        for (int i = 0; i < records.length; i++)
        {
            String rec = records[i].trim();
            if (col == null)
            {
                String lower = rec.toLowerCase();
                if (lower.startsWith("date:"))
                    date = rec.substring(5).trim();
                else if (lower.startsWith("comment:"))
                    comment = rec.substring(8).trim();
                else
                {
                    String[] names = headerNames(rec);
                    if (isHeader(names))
                    {
                        col = new int[] {indexOf(names, "lambda"), indexOf(names, "aoi"),
                            indexOf(names, "roi"), indexOf(names, "delta"), indexOf(names, "psi")};
                        String unit = StringUtils.substringBetween(
                            StringUtils.split(rec, " \t;")[col[0]].toLowerCase(), "(", ")");
                        if ("ev".equals(unit))
                            wavelengthUnit = Wavelength.EV;
                        else if ("a".equals(unit))
                            wavelengthUnit = Wavelength.ANGSTROM;
                    }
                }
                continue;
            }
            String[] tk = StringUtils.split(rec, " \t;");
            try
            {
                double[] row = new double[5];
                for (int c = 0; c < 5; c++)
                    row[c] = (col[c] == -1) ? 0.0 : Double.parseDouble(tk[col[c]]);
                rows.add(row);
            }
            catch (Exception ex)
            {
                logger.error("Nanofilm log: bad row " + rec);
                throw new FileParsingException("Nanofilm log file:: Parsing error:: bad data row " + rec, "NanoFilmMesLogParser::readLog");
            }
        }
        if (col == null || rows.isEmpty())
            throw new FileParsingException("Nanofilm log file:: Parsing error:: no data", "NanoFilmMesLogParser::readLog");
    }

    /**
     * Column names of a record, lower case, without a leading '#' and without units.
     */
    private static String[] headerNames(String record)
    {
        String[] tk = StringUtils.split(record, " \t;");
        for (int i = 0; i < tk.length; i++)
        {
            String s = tk[i].toLowerCase();
            if (s.startsWith("#"))
                s = s.substring(1);
            int p = s.indexOf('(');
            tk[i] = (p == -1) ? s : s.substring(0, p);
        }
        return tk;
    }

    private static boolean isHeader(String[] names)
    {
        return indexOf(names, "lambda") != -1 && indexOf(names, "aoi") != -1
            && indexOf(names, "delta") != -1 && indexOf(names, "psi") != -1;
    }

    private static int indexOf(String[] names, String name)
    {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return i;
        return -1;
    }

    private static boolean isNumber(String s)
    {
        try
        {
            Double.parseDouble(s);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
