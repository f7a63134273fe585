package lordano.utils.parse;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Reads the older Sopra EG measured data, laid out like the Sopra n,k files: a first line
 * "unit first last count angle" (unit index 0 A, 1 nm, 2 um, 3 eV; angle of incidence in
 * degrees), then count rows "tanPsi cosDelta" on an even grid from first to last.
 */
public class SopraMesFileParser implements ParseMesFile
{
    private String fileContent;

    public SopraMesFileParser(String content)
    {
        fileContent = content;
    }

    /**
     * The first record is the five number header (whole unit index 0-3, whole count of at least
     * 2) and the next records hold two numbers each.
     */
    public static boolean isValidFormat(String content)
    {
        String[] records = StringUtils.split(content, '&');
        if (records.length < 3)
            return false;
        double[] head = numbers(records[0]);
        if (head == null || head.length != 5)
            return false;
        if (head[0] != Math.rint(head[0]) || head[0] < 0 || head[0] > 3
            || head[3] != Math.rint(head[3]) || head[3] < 2 || records.length < 1 + (int) head[3])
            return false;
        for (int i = 1; i <= (int) head[3]; i++)
        {
            double[] row = numbers(records[i]);
            if (row == null || row.length != 2)
                return false;
        }
        return true;
    }

    public Vector parseMesFile() throws FileParsingException
    {
        if (!isValidFormat(fileContent))
            throw new FileParsingException("SOPRA EG:: Parsing error:: Wrong Format", "SopraMesFileParser::parseMesFile");
        String[] records = StringUtils.split(fileContent, '&');
        double[] head = numbers(records[0]);
        int unit = (int) head[0];
        int count = (int) head[3];
        double step = (head[2] - head[1]) / (count - 1);
        ElliSpectrum spec = new ElliSpectrum(count);
        for (int i = 0; i < count; i++)
        {
            double[] row = numbers(records[i + 1]);
            double psi = Math.toDegrees(Math.atan(row[0]));
            double delta = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, row[1]))));
            spec.addPoint(new Wavelength(unit, head[1] + i * step),
                          new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, delta)),
                                           new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, psi))));
        }
        spec.m_type = "Wavelength";
        spec.setFixedVarType("Angle");
        spec.setFixedVarValue(new Angle(Angle.DEGREE, head[4]));
        Vector selectedParams = new Vector(2);
        selectedParams.add(ElliDerivConstants.DELTA_LBL);
        selectedParams.add(ElliDerivConstants.PSI_LBL);
        spec.setSelectParam(selectedParams);
        spec.setValueType(ElliSpectrum.ELLIPSOMETRY);
        spec.setID("SopraEG");
        Vector v = new Vector(1);
        v.add(new ElliSpectrum[] {spec});
        return v;
    }

    private static double[] numbers(String record)
    {
        String[] tk = StringUtils.split(record);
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
