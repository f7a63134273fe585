package lordano.utils.parse;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Wavelength;

/**
 * Common part of the Sopra GES-P readers: the format test and the small helpers for the header
 * lines ("Key: value") and the data rows.
 * The file begins with a line naming the instrument (GESP, GES-P or GES5, any case).
 */
public abstract class SopraGESPBase implements ParseMesFile
{
    protected String fileContent;

    public SopraGESPBase(String content)
    {
        fileContent = content;
    }

    /**
     * Only the first record is checked: it must name a GES-P instrument.
     */
    public static boolean isValidFormat(String content)
    {
        int idx = content.indexOf('&');
        String first = (idx == -1 ? content : content.substring(0, idx)).toUpperCase();
        return first.indexOf("GESP") != -1 || first.indexOf("GES-P") != -1
            || first.indexOf("GES5") != -1;
    }

    /**
     * The value of a "Key: value" record, or null when the record has another key.
     */
    protected static String keyValue(String record, String key)
    {
        String rec = record.trim();
        if (rec.regionMatches(true, 0, key + ":", 0, key.length() + 1))
            return rec.substring(key.length() + 1).trim();
        return null;
    }

    /**
     * Wavelength unit index (0 A, 1 nm, 2 um, 3 eV) named by a text such as "eV", "E(eV)",
     * "nm" or "Lambda(A)"; -1 when none is named.
     */
    protected static int unitOf(String text)
    {
        String t = text.toLowerCase();
        if (t.indexOf("ev") != -1)
            return Wavelength.EV;
        if (t.indexOf("nm") != -1)
            return Wavelength.NM;
        if (t.indexOf("um") != -1 || t.indexOf("micron") != -1)
            return Wavelength.MICRON;
        if (t.equals("a") || t.indexOf("(a)") != -1 || t.indexOf("angstrom") != -1)
            return Wavelength.ANGSTROM;
        return -1;
    }

    /**
     * The numbers of a data row, or null when a token is not a number.
     */
    protected static double[] numbers(String record)
    {
        String[] tk = StringUtils.split(record, " \t;");
        if (tk.length == 0)
            return null;
        double[] val = new double[tk.length];
        try
        {
            for (int i = 0; i < tk.length; i++)
                val[i] = Double.parseDouble(tk[i]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return val;
    }
}
