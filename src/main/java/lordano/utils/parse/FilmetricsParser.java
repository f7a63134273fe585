package lordano.utils.parse;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Reads a Filmetrics reflectometer spectrum (normal incidence): title lines, the first of which
 * names Filmetrics or is the column header, a header "Wavelength (nm), Reflectance" ("%" in the
 * header means percent, otherwise fraction), then rows "wavelength, reflectance" separated by a
 * comma, tab or spaces.
 */
public class FilmetricsParser implements ParseMesFile
{
    private String fileContent;

    public FilmetricsParser(String content)
    {
        fileContent = content;
    }

    /**
     * The first record names Filmetrics or both Wavelength and Reflectance, and a later record is
     * a two number row.
     */
    public static boolean isValidFormat(String content)
    {
        String[] records = StringUtils.split(content, '&');
        if (records.length < 2)
            return false;
        String first = records[0].toLowerCase();
        if (first.indexOf("filmetrics") == -1
            && (first.indexOf("wavelength") == -1 || first.indexOf("reflectance") == -1))
            return false;
        for (int i = 1; i < records.length; i++)
            if (row(records[i]) != null)
                return true;
        return false;
    }

    public Vector parseMesFile() throws FileParsingException
    {
        String[] records = StringUtils.split(fileContent, '&');
        boolean percent = false;
        String comment = null;
        ElliSpectrum spec = new ElliSpectrum(records.length);
        for (int i = 0; i < records.length; i++)
        {
            double[] r = row(records[i]);
            if (r == null)
            {
                if (spec.getSize() > 0)
                    throw new FileParsingException("Filmetrics:: Parsing error:: bad row " + records[i], "FilmetricsParser::parseMesFile");
                String lower = records[i].toLowerCase();
                if (lower.indexOf("reflectance") != -1)
                    percent = lower.indexOf('%') != -1;
                else if (comment == null)
                    comment = records[i].trim();
                continue;
            }
            double refl = percent ? r[1] / 100.0 : r[1];
            spec.addPoint(new Wavelength(Wavelength.NM, r[0]),
                          new ElliVariable(new Reflectance(Reflectance.R, Math.sqrt(Math.abs(refl)))));
        }
        if (spec.getSize() == 0)
            throw new FileParsingException("Filmetrics:: Parsing error:: no data", "FilmetricsParser::parseMesFile");
        Vector selectedParams = new Vector(1);
        selectedParams.add(ElliDerivConstants.R_LBL);
        spec.setSelectParam(selectedParams);
        spec.setValueType(ElliSpectrum.REFLECTANCE);
        spec.m_type = "Wavelength";
        spec.setFixedVarType("Angle");
        spec.setFixedVarValue(new Angle(Angle.DEGREE, 0.0));
        spec.setID("Filmetrics");
        if (comment != null)
            spec.getAttributes().setValue(comment, ElliSpectrum.SpecAttribution.COMMENT);
        Vector v = new Vector(1);
        v.add(new ElliSpectrum[] {spec});
        return v;
    }

    /**
     * {wavelength, reflectance} of a two number record, or null.
     */
    private static double[] row(String record)
    {
        String[] tk = StringUtils.split(record, " \t,;");
        if (tk.length != 2)
            return null;
        try
        {
            return new double[] {Double.parseDouble(tk[0]), Double.parseDouble(tk[1])};
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
