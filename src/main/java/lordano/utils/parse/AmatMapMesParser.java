/*
 * Turns '&'-separated wafer-map text into one ellipsometry spectrum per site. parseMesFile skips
 * the title record and reads metadata records until it finds the column header. From then on it
 * groups every record by its site token. Once all records are read, each site's rows become an
 * ElliSpectrum of Psi/Delta points, with the file's angle as the fixed variable and the site's
 * first X, Y as its location. isValidFormat and parseMesFile both use columns to recognise the
 * header.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Reads an Applied Materials wafer map: a first line naming AMAT (or Applied Materials);
 * "Wafer:", "Lot:", "Date:" and "Angle:" (degrees) lines; a column header "Site X Y
 * Wavelength(nm) Psi Delta" (any order; wavelength unit nm, eV or A in parentheses); then one row
 * per site and wavelength. Every site is one measurement, with its X, Y as location.
 */
public class AmatMapMesParser implements ParseMesFile
{
    private String fileContent;

    public AmatMapMesParser(String content)
    {
        fileContent = content;
    }

    /**
     * The first record names AMAT or Applied Materials and a later record is the Site/X/Y column
     * header.
     */
    public static boolean isValidFormat(String content)
    {
        // StringUtils.split treats adjacent '&' as one separator, so blank records never reach the
        // checks below.
        String[] records = StringUtils.split(content, '&');
        if (records.length < 2)
            return false;
        String first = records[0].toUpperCase();
        if (first.indexOf("AMAT") == -1 && first.indexOf("APPLIED MATERIALS") == -1)
            return false;
        // Record 0 is the title, so the header search starts at 1; only site, X and Y must be
        // present here, while parseMesFile also demands wavelength, psi and delta.
        for (int i = 1; i < records.length; i++)
        {
            int[] col = columns(records[i]);
            if (col[0] != -1 && col[1] != -1 && col[2] != -1)
                return true;
        }
        return false;
    }

    public Vector parseMesFile() throws FileParsingException
    {
        String[] records = StringUtils.split(fileContent, '&');
        String wafer = null, lot = null, date = null;
        double angle = Double.NaN;
        int[] col = null;
        int unit = Wavelength.NM;
        // LinkedHashMap keeps sites in order of first appearance, so the result follows file order
        // even when a site's rows are not adjacent.
        Map sites = new LinkedHashMap();    // site name -> List of {x, y, wl, psi, delta}
        for (int i = 1; i < records.length; i++)
        {
            String rec = records[i].trim();
            String lower = rec.toLowerCase();
            try
            {
                // Until col is set, records are metadata or the header; after it, every record is
                // read as a data row, so a "Lot:" line placed after the header fails as a bad
                // record.
                if (col == null)
                {
                    // No colon is required after "wafer": with none, indexOf gives -1 and the
                    // whole record becomes the wafer name.
                    if (lower.startsWith("wafer"))
                        wafer = rec.substring(rec.indexOf(':') + 1).trim();
                    else if (lower.startsWith("lot:"))
                        lot = rec.substring(4).trim();
                    else if (lower.startsWith("date:"))
                        date = rec.substring(5).trim();
                    else if (lower.startsWith("angle:"))
                        angle = Double.parseDouble(StringUtils.split(rec.substring(6))[0]);
                    else
                    {
                        // A record matching no metadata prefix is tried as the header; one lacking
                        // site, X or Y is skipped without error.
                        int[] c = columns(rec);
                        if (c[0] != -1 && c[1] != -1 && c[2] != -1)
                        {
                            // This FileParsingException passes through the rethrow below unchanged
                            // instead of becoming a bad-record error.
                            if (c[3] == -1 || c[4] == -1 || c[5] == -1)
                                throw new FileParsingException("Amat map:: Parsing error:: column header needs Wavelength, Psi and Delta", "AmatMapMesParser::parseMesFile");
                            col = c;
                            // The unit comes from the header token at the wavelength column, split
                            // the same way columns splits it: "wavelength(ev)" gives EV,
                            // "wavelength(a)" ANGSTROM, anything else keeps NM.
                            String wlName = StringUtils.split(lower, " \t,;")[c[3]];
                            if (wlName.indexOf("(ev)") != -1)
                                unit = Wavelength.EV;
                            else if (wlName.indexOf("(a)") != -1)
                                unit = Wavelength.ANGSTROM;
                        }
                    }
                    continue;
                }
                // Tokens are indexed by the header's positions, so every row must keep the
                // header's column order; a row that is too short fails as a bad record.
                String[] tk = StringUtils.split(rec, " \t,;");
                List rows = (List) sites.get(tk[col[0]]);
                if (rows == null)
                {
                    rows = new ArrayList();
                    sites.put(tk[col[0]], rows);
                }
                // row is {x, y, wavelength, psi, delta} from col[1..5]: header "Site X Y
                // Wavelength(nm) Psi Delta" gives col {0,1,2,3,4,5}, so "3 10 -5 633 42.1 110.4"
                // stores {10, -5, 633, 42.1, 110.4} under site "3".
                double[] row = new double[5];
                for (int c = 0; c < 5; c++)
                    row[c] = Double.parseDouble(tk[col[c + 1]]);
                rows.add(row);
            }
            catch (FileParsingException fpe)
            {
                throw fpe;
            }
            catch (Exception ex)
            {
                // Any other failure, such as a non-numeric field or a missing column, becomes a
                // bad-record error naming the record.
                throw new FileParsingException("Amat map:: Parsing error:: bad record " + rec, "AmatMapMesParser::parseMesFile");
            }
        }
        // Both checks run after the loop, so the angle line may come anywhere before the header.
        if (sites.isEmpty())
            throw new FileParsingException("Amat map:: Parsing error:: no site data", "AmatMapMesParser::parseMesFile");
        if (Double.isNaN(angle))
            throw new FileParsingException("Amat map:: Parsing error:: no angle of incidence", "AmatMapMesParser::parseMesFile");

        Vector result = new Vector(sites.size());
        for (Iterator i = sites.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry e = (Map.Entry) i.next();
            List rows = (List) e.getValue();
            ElliSpectrum spec = new ElliSpectrum(rows.size());
            for (Iterator r = rows.iterator(); r.hasNext(); )
            {
                double[] row = (double[]) r.next();
                // Wavelength is row[2]; Delta is row[4] and Psi is row[3], both in degrees.
                spec.addPoint(new Wavelength(unit, row[2]),
                              new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, row[4])),
                                               new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, row[3]))));
            }
            // Location comes from the site's first row only; X, Y of later rows are not compared
            // with it.
            double[] first = (double[]) rows.get(0);
            spec.m_type = "Wavelength";
            spec.setFixedVarType("Angle");
            spec.setFixedVarValue(new Angle(Angle.DEGREE, angle));
            Vector selectedParams = new Vector(2);
            selectedParams.add(ElliDerivConstants.DELTA_LBL);
            selectedParams.add(ElliDerivConstants.PSI_LBL);
            spec.setSelectParam(selectedParams);
            spec.setValueType(ElliSpectrum.ELLIPSOMETRY);
            // The ID is the site token prefixed, e.g. "Amat_site3".
            spec.setID("Amat_site" + e.getKey());
            ElliSpectrum.SpecAttribution atrb = spec.getAttributes();
            atrb.setValue(new double[] {first[0], first[1]}, ElliSpectrum.SpecAttribution.LOCATION);
            if (date != null)
                atrb.setValue(date, ElliSpectrum.SpecAttribution.DATE);
            if (wafer != null)
                atrb.setValue(wafer, ElliSpectrum.SpecAttribution.Wafer_ID);
            if (lot != null)
                atrb.setValue(lot, ElliSpectrum.SpecAttribution.Wafer_LOT);
            // Each site is wrapped in a one-element array, giving one Vector entry per site.
            result.add(new ElliSpectrum[] {spec});
        }
        return result;
    }

    /**
     * Column indices {site, x, y, wavelength, psi, delta} named by a header record, -1 where
     * absent.
     */
    private static int[] columns(String record)
    {
        // col follows the order of names; a unit suffix in parentheses is cut off, so
        // "wavelength(nm)" matches, and when a name repeats, the later column wins.
        int[] col = {-1, -1, -1, -1, -1, -1};
        String[] names = {"site", "x", "y", "wavelength", "psi", "delta"};
        String[] tk = StringUtils.split(record.toLowerCase(), " \t,;");
        for (int c = 0; c < tk.length; c++)
        {
            String name = tk[c].indexOf('(') == -1 ? tk[c] : tk[c].substring(0, tk[c].indexOf('('));
            for (int n = 0; n < names.length; n++)
                if (name.equals(names[n]))
                    col[n] = c;
        }
        return col;
    }
}
