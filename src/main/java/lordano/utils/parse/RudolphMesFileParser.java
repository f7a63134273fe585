/*
 * Parses Rudolph measurement text, whose lines arrive joined by '&', into one array of
 * ellipsometry spectra per measurement site. A first pass over the records after the tool line
 * does several things: it collects the file-wide header values, opens a site on each "Site" line,
 * learns the column positions from the header that names Psi, and stores each data row as
 * {wavelength, angle, psi, delta} in the current site. A second pass splits each site's rows into
 * one spectrum per angle of incidence and attaches the site location and the header values.
 * Parsing fails on a non-numeric field, on rows before a Psi/Delta header, on a row with no angle,
 * on a site with no rows, or on a file with no sites.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Reads Rudolph .mes files, single or batch. The first line names the Rudolph tool; "Date:",
 * "Operator:" and "Comment:" lines may follow; each "Site: n X: x Y: y" line opens one
 * measurement (a file without one holds a single measurement); "Angle:" gives the angle of
 * incidence in degrees; a column header names the wavelength column (unit in parentheses: nm, eV
 * or A), Psi and Delta, and optionally an Angle column; the rows follow. Each angle of a
 * measurement makes one spectrum.
 */
public class RudolphMesFileParser implements ParseMesFile
{
    /**
     * Finds "Key: value" pairs anywhere in a site line, so "Site: 3 X: 1.5 Y: -2" yields (Site,
     * 3), (X, 1.5) and (Y, -2); each value runs up to the next whitespace.
     */
    private static final Pattern PAIR = Pattern.compile("([A-Za-z]+)\\s*:\\s*(\\S+)");

    private String fileContent;

    public RudolphMesFileParser(String content)
    {
        fileContent = content;
    }

    /**
     * The first record names a Rudolph tool.
     */
    public static boolean isValidFormat(String content)
    {
        int idx = content.indexOf('&');
        // Only the text before the first '&' is tested, which is the first line of the file, and
        // the match ignores case.
        String first = idx == -1 ? content : content.substring(0, idx);
        return first.toUpperCase().indexOf("RUDOLPH") != -1;
    }

    public Vector parseMesFile() throws FileParsingException
    {
        // Adjacent '&' separators yield no empty tokens. Record 0, the tool line, is skipped by
        // the loop below.
        String[] records = StringUtils.split(fileContent, '&');
        String date = null;
        String operator = null;
        String comment = null;
        // NaN means that no "Angle:" line has been read yet; a row then needs its own angle
        // column, or parsing fails.
        double angle = Double.NaN;
        // Nanometres unless a header's first column carries "(ev)" or "(a)". A later header
        // without a unit keeps the unit already set.
        int unit = Wavelength.NM;
        int angleCol = -1, psiCol = -1, deltaCol = -1;
        // Sites keep file order, and that order becomes the order of the returned arrays.
        List sites = new ArrayList();      // Object[] {name, double[] location, List rows}
        Object[] site = null;
        for (int i = 1; i < records.length; i++)
        {
            String rec = records[i].trim();
            if (rec.length() == 0)
                continue;
            String lower = rec.toLowerCase();
            // A site line opens a new current site and later rows go to it. A missing X or Y
            // leaves that coordinate at 0.
            if (lower.startsWith("site"))
            {
                site = new Object[] {"", new double[2], new ArrayList()};
                Matcher m = PAIR.matcher(rec);
                while (m.find())
                {
                    String key = m.group(1);
                    if (key.equalsIgnoreCase("Site"))
                        site[0] = m.group(2);
                    else if (key.equalsIgnoreCase("X"))
                        ((double[]) site[1])[0] = number(m.group(2), rec);
                    else if (key.equalsIgnoreCase("Y"))
                        ((double[]) site[1])[1] = number(m.group(2), rec);
                }
                sites.add(site);
            }
            else if (lower.startsWith("date:"))
                date = rec.substring(5).trim();
            else if (lower.startsWith("operator:"))
                operator = rec.substring(9).trim();
            else if (lower.startsWith("comment:"))
                comment = rec.substring(8).trim();
            else if (lower.startsWith("angle:"))
                angle = number(StringUtils.split(rec.substring(6))[0], rec);
            else if (psiCol == -1 || !Character.isLetter(rec.charAt(0)))
            {
                // Reaching here means no Psi column is known yet or the record does not start with
                // a letter. Before a Psi header is found, every letter-led record is tried as a
                // header; after that, letter-led records such as notes are ignored and only
                // numeric rows are read.
                String[] tk = StringUtils.split(lower, " \t,;");
                if (tk.length > 0 && Character.isLetter(tk[0].charAt(0)))
                {
                    // column header
                    for (int c = 0; c < tk.length; c++)
                    {
                        // "psi(deg)" reduces to "psi"; names are already lower case because the
                        // record was lowercased.
                        String name = tk[c].indexOf('(') == -1 ? tk[c] : tk[c].substring(0, tk[c].indexOf('('));
                        if (name.equals("psi"))
                            psiCol = c;
                        else if (name.equals("delta"))
                            deltaCol = c;
                        else if (name.equals("angle") || name.equals("aoi"))
                            angleCol = c;
                    }
                    // The unit is read from the first column only, which is also the wavelength
                    // column of every row: "wavelength(ev)" selects electron-volts and "lambda(a)"
                    // selects angstroms.
                    if (tk[0].indexOf("(ev)") != -1)
                        unit = Wavelength.EV;
                    else if (tk[0].indexOf("(a)") != -1)
                        unit = Wavelength.ANGSTROM;
                    // A header line adds no row.
                    continue;
                }
                if (psiCol == -1 || deltaCol == -1)
                    throw new FileParsingException("Rudolph:: Parsing error:: data before the Psi/Delta column header", "RudolphMesFileParser::parseMesFile");
                // Rows that come before any Site line go to an implicit site "1" at location (0,
                // 0).
                if (site == null)
                {
                    site = new Object[] {"1", new double[2], new ArrayList()};
                    sites.add(site);
                }
                // A per-row angle column takes precedence over the file-wide "Angle:" value.
                double a = angleCol == -1 ? angle : number(tk[angleCol], rec);
                if (Double.isNaN(a))
                    throw new FileParsingException("Rudolph:: Parsing error:: no angle of incidence", "RudolphMesFileParser::parseMesFile");
                ((List) site[2]).add(new double[] {number(tk[0], rec), a,
                    number(tk[psiCol], rec), number(tk[deltaCol], rec)});
            }
        }
        Vector result = new Vector(sites.size());
        for (Iterator i = sites.iterator(); i.hasNext(); )
        {
            site = (Object[]) i.next();
            List rows = (List) site[2];
            if (rows.isEmpty())
                throw new FileParsingException("Rudolph:: Parsing error:: site without data " + site[0], "RudolphMesFileParser::parseMesFile");
            // one spectrum per angle
            Map groups = new LinkedHashMap();
            for (Iterator r = rows.iterator(); r.hasNext(); )
            {
                double[] row = (double[]) r.next();
                // Angles are keyed in hundredths of a degree, so 65.004 and 65.0 both give 6500
                // and share a spectrum, while 65.006 gives 6501 and starts another. The
                // LinkedHashMap keeps the angles in order of first appearance.
                Long key = new Long(Math.round(row[1] * 100.0));
                List l = (List) groups.get(key);
                if (l == null)
                {
                    l = new ArrayList();
                    groups.put(key, l);
                }
                l.add(row);
            }
            ElliSpectrum[] spectra = new ElliSpectrum[groups.size()];
            int n = 0;
            for (Iterator g = groups.values().iterator(); g.hasNext(); )
            {
                List points = (List) g.next();
                ElliSpectrum spec = new ElliSpectrum(points.size());
                for (Iterator r = points.iterator(); r.hasNext(); )
                {
                    double[] row = (double[]) r.next();
                    // Each row becomes one point, with Delta first and then Psi, both in degrees.
                    spec.addPoint(new Wavelength(unit, row[0]),
                                  new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, row[3])),
                                                   new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, row[2]))));
                }
                spec.m_type = "Wavelength";
                spec.setFixedVarType("Angle");
                // The fixed angle is the exact value of the group's first row, not the rounded
                // key.
                spec.setFixedVarValue(new Angle(Angle.DEGREE, ((double[]) points.get(0))[1]));
                // A new list is built per spectrum, so spectra never share one.
                Vector selectedParams = new Vector(2);
                selectedParams.add(ElliDerivConstants.DELTA_LBL);
                selectedParams.add(ElliDerivConstants.PSI_LBL);
                spec.setSelectParam(selectedParams);
                spec.setValueType(ElliSpectrum.ELLIPSOMETRY);
                // Every spectrum of a site carries the same ID, e.g. "Rudolph_3".
                spec.setID("Rudolph_" + site[0]);
                ElliSpectrum.SpecAttribution atrb = spec.getAttributes();
                // The site location is cloned so that each spectrum holds its own array.
                atrb.setValue(((double[]) site[1]).clone(), ElliSpectrum.SpecAttribution.LOCATION);
                // Date, operator and comment are file-wide: when such a line repeats, the last one
                // read applies to every spectrum of every site.
                if (date != null)
                    atrb.setValue(date, ElliSpectrum.SpecAttribution.DATE);
                if (operator != null)
                    atrb.setValue(operator, ElliSpectrum.SpecAttribution.USER_NAME);
                if (comment != null)
                    atrb.setValue(comment, ElliSpectrum.SpecAttribution.COMMENT);
                spectra[n++] = spec;
            }
            result.add(spectra);
        }
        // The result is empty only when no site was opened and no data row was read.
        if (result.isEmpty())
            throw new FileParsingException("Rudolph:: Parsing error:: no measurement", "RudolphMesFileParser::parseMesFile");
        return result;
    }

    /**
     * Wraps NumberFormatException so that the message names the whole record holding the bad
     * token.
     */
    private static double number(String token, String record) throws FileParsingException
    {
        try
        {
            return Double.parseDouble(token);
        }
        catch (NumberFormatException e)
        {
            throw new FileParsingException("Rudolph:: Parsing error:: not a number in " + record, "RudolphMesFileParser::parseMesFile");
        }
    }
}
