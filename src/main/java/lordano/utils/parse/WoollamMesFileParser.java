package lordano.utils.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Reads J.A. Woollam (WVASE) ASCII data: a title line, the wavelength unit line ("nm", "eV" or
 * "A"; the "...[...]" method lines of newer files are dropped on reading), then rows
 * "[E] wavelength angle psi delta [sigma psi] [sigma delta]". Rows with another type code than E
 * are skipped. The rows of each angle make one spectrum versus wavelength (a file measured at a
 * single wavelength makes one spectrum versus angle); all spectra make one measurement.
 */
public class WoollamMesFileParser implements ParseMesFile
{
    private static Category logger = Category.getInstance(WoollamMesFileParser.class.getName());

    private String fileContent;

    public WoollamMesFileParser(String content)
    {
        fileContent = content;
    }

    /**
     * The second record is a bare wavelength unit and the third a Psi/Delta row.
     */
    public static boolean isValidFormat(String content)
    {
        String[] records = StringUtils.split(content, '&');
        if (records.length < 3 || unitOf(records[1]) == -1)
            return false;
        return row(records[2]) != null;
    }

    public Vector parseMesFile() throws FileParsingException
    {
        String[] records = StringUtils.split(fileContent, '&');
        int unit = unitOf(records[1]);
        if (unit == -1)
            throw new FileParsingException("Woollam:: Parsing error:: unknown wavelength unit " + records[1], "WoollamMesFileParser::parseMesFile");
        List rows = new ArrayList();
        for (int i = 2; i < records.length; i++)
        {
            double[] r = row(records[i]);
            if (r != null)
                rows.add(r);
            else
                logger.debug("Woollam: skipped record " + records[i]);
        }
        if (rows.isEmpty())
            throw new FileParsingException("Woollam:: Parsing error:: no Psi/Delta data", "WoollamMesFileParser::parseMesFile");

        boolean oneWavelength = rows.size() > 1;
        double wl0 = ((double[]) rows.get(0))[0];
        Map groups = new LinkedHashMap();
        for (Iterator i = rows.iterator(); i.hasNext(); )
        {
            double[] r = (double[]) i.next();
            if (Math.abs(r[0] - wl0) > 1e-6)
                oneWavelength = false;
            Long key = new Long(Math.round(r[1] * 100.0));
            List l = (List) groups.get(key);
            if (l == null)
            {
                l = new ArrayList();
                groups.put(key, l);
            }
            l.add(r);
        }
        ElliSpectrum[] spectra;
        if (oneWavelength)
            spectra = new ElliSpectrum[] {createSpectrum(rows, unit, true, records[0])};
        else
        {
            spectra = new ElliSpectrum[groups.size()];
            int n = 0;
            for (Iterator i = groups.values().iterator(); i.hasNext(); )
                spectra[n++] = createSpectrum((List) i.next(), unit, false, records[0]);
        }
        Vector v = new Vector(1);
        v.add(spectra);
        return v;
    }

    private ElliSpectrum createSpectrum(List rows, int unit, boolean byAngle, String title)
    {
        ElliSpectrum spec = new ElliSpectrum(rows.size());
        double[] first = (double[]) rows.get(0);
        for (Iterator i = rows.iterator(); i.hasNext(); )
        {
            double[] r = (double[]) i.next();
            ElliVariable ev = new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, r[3])),
                                               new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, r[2])));
            if (byAngle)
                spec.addPoint(new Angle(Angle.DEGREE, r[1]), ev);
            else
                spec.addPoint(new Wavelength(unit, r[0]), ev);
        }
        if (byAngle)
        {
            spec.m_type = "Angle";
            spec.setFixedVarType("Wavelength");
            spec.setFixedVarValue(new Wavelength(unit, first[0]));
        }
        else
        {
            spec.m_type = "Wavelength";
            spec.setFixedVarType("Angle");
            spec.setFixedVarValue(new Angle(Angle.DEGREE, first[1]));
        }
        Vector selectedParams = new Vector(2);
        selectedParams.add(ElliDerivConstants.DELTA_LBL);
        selectedParams.add(ElliDerivConstants.PSI_LBL);
        spec.setSelectParam(selectedParams);
        spec.setValueType(ElliSpectrum.ELLIPSOMETRY);
        spec.setID("Woollam");
        spec.getAttributes().setValue(title.trim(), ElliSpectrum.SpecAttribution.COMMENT);
        return spec;
    }

    /**
     * Unit index of a bare unit record: 1 nm, 3 eV, 0 A; -1 for anything else.
     */
    private static int unitOf(String record)
    {
        String u = record.trim();
        if (u.equalsIgnoreCase("nm"))
            return Wavelength.NM;
        if (u.equalsIgnoreCase("eV"))
            return Wavelength.EV;
        if (u.equalsIgnoreCase("A") || u.equalsIgnoreCase("Angstroms"))
            return Wavelength.ANGSTROM;
        return -1;
    }

    /**
     * {wavelength, angle, psi, delta} of a Psi/Delta row, or null for any other record.
     */
    private static double[] row(String record)
    {
        String[] tk = StringUtils.split(record);
        int start = (tk.length > 0 && tk[0].equals("E")) ? 1 : 0;
        if (tk.length - start < 4)
            return null;
        double[] r = new double[4];
        try
        {
            for (int i = 0; i < 4; i++)
                r[i] = Double.parseDouble(tk[start + i]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return r;
    }
}
