package lordano.utils.parse;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliSpectrum;

/**
 * Reads Beaglehole PicoScan "Sdata" files (BIL convention, X and Y data): a first line naming
 * Sdata, "Wavelength:" (nm) and "Angle:" (degrees) lines giving the fixed values, free
 * "time:", "User:" and "Notes:" lines, a column header naming the scanned variable (Angle or
 * Wavelength), X and Y and optionally Time, then the rows. The rows are handed to the BIL reader
 * as BIL lines, so spectra are grouped as for BIL files.
 */
public class SDataPicoScanParser extends BilMesFileParser
{
    private String fileContent;

    public SDataPicoScanParser(String content)
    {
        // no file to write fitted values back to
        super(content, "");
        fileContent = content;
    }

    /**
     * The first record names Sdata.
     */
    public static boolean isValidFormat(String content)
    {
        int idx = content.indexOf('&');
        String first = idx == -1 ? content : content.substring(0, idx);
        return first.toLowerCase().indexOf("sdata") != -1;
    }

    public Vector parseMesFile() throws FileParsingException
    {
        setFileString(toBil());
        Vector v = super.parseMesFile();
        if (v == null)
            throw new FileParsingException("Sdata:: Parsing error:: no data", "SDataPicoScanParser::parseMesFile");
        ElliSpectrum[] spectra = (ElliSpectrum[]) v.firstElement();
        for (int i = 0; i < spectra.length; i++)
            spectra[i].setID("sdata");
        return v;
    }

    /**
     * The content as BIL text: header lines as '#' comments, rows as
     * "x y xcalc ycalc wavelength angle time".
     */
    private String toBil() throws FileParsingException
    {
        String[] records = StringUtils.split(fileContent, '&');
        double wavelength = Double.NaN;
        double angle = Double.NaN;
        int varCol = -1, xCol = -1, yCol = -1, timeCol = -1;
        boolean scanAngle = true;
        StringBuffer bil = new StringBuffer();
        for (int i = 1; i < records.length; i++)
        {
            String rec = records[i].trim();
            String lower = rec.toLowerCase();
            try
            {
                if (lower.startsWith("wavelength:"))
                    wavelength = Double.parseDouble(StringUtils.split(rec.substring(11))[0]);
                else if (lower.startsWith("angle:"))
                    angle = Double.parseDouble(StringUtils.split(rec.substring(6))[0]);
                else if (xCol == -1 && lower.length() > 0 && Character.isLetter(lower.charAt(0))
                         && lower.indexOf(':') == -1)
                {
                    String[] tk = StringUtils.split(lower, " \t,;");
                    for (int c = 0; c < tk.length; c++)
                    {
                        String name = tk[c].indexOf('(') == -1 ? tk[c] : tk[c].substring(0, tk[c].indexOf('('));
                        if (name.equals("x"))
                            xCol = c;
                        else if (name.equals("y"))
                            yCol = c;
                        else if (name.equals("time"))
                            timeCol = c;
                        else if (name.equals("angle"))
                            varCol = c;
                        else if (name.equals("wavelength"))
                        {
                            varCol = c;
                            scanAngle = false;
                        }
                    }
                    if (xCol == -1 || yCol == -1 || varCol == -1)
                        throw new FileParsingException("Sdata:: Parsing error:: column header needs X, Y and Angle or Wavelength", "SDataPicoScanParser::parseMesFile");
                }
                else if (xCol == -1)
                {
                    bil.append("# ").append(rec).append('&');
                }
                else if (rec.length() > 0)
                {
                    String[] tk = StringUtils.split(rec, " \t,;");
                    double var = Double.parseDouble(tk[varCol]);
                    double wl = scanAngle ? wavelength : var;
                    double an = scanAngle ? var : angle;
                    if (Double.isNaN(wl) || Double.isNaN(an))
                        throw new FileParsingException("Sdata:: Parsing error:: fixed Wavelength or Angle missing", "SDataPicoScanParser::parseMesFile");
                    bil.append(Double.parseDouble(tk[xCol])).append(' ')
                       .append(Double.parseDouble(tk[yCol])).append(" 0 0 ")
                       .append(wl).append(' ').append(an).append(' ')
                       .append(timeCol == -1 ? 0.0 : Double.parseDouble(tk[timeCol])).append('&');
                }
            }
            catch (FileParsingException fpe)
            {
                throw fpe;
            }
            catch (Exception ex)
            {
                throw new FileParsingException("Sdata:: Parsing error:: bad record " + rec, "SDataPicoScanParser::parseMesFile");
            }
        }
        if (xCol == -1)
            throw new FileParsingException("Sdata:: Parsing error:: no column header", "SDataPicoScanParser::parseMesFile");
        return bil.toString();
    }
}
