/*
 * Parses Sopra GES-P text, whose lines arrive joined by '&', into a single measurement: a
 * one-element Vector holding all spectra in the order of their Angle lines. Each record after the
 * instrument line is classified in a fixed order. An all-numeric record is a data row for the
 * latest spectrum; the Date, Comment, Unit and Angle keys are checked next; anything else is
 * scanned as a column header. Column positions, the TanPsi/CosDelta mode and the unit carry over
 * from one spectrum to the next.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Reads Sopra GES-P spectroscopic ellipsometer data. After the instrument line come "Date:",
 * "Comment:" and "Unit:" (nm, eV or A) lines; each "Angle:" line (degrees) opens a spectrum; a
 * column header gives the wavelength column first and then either Psi and Delta (degrees) or
 * TanPsi and CosDelta; the data rows follow. All spectra of the file make one measurement.
 */
public class SopraGESPMesFileParser extends SopraGESPBase
{
    public SopraGESPMesFileParser(String content)
    {
        super(content);
    }

    public Vector parseMesFile() throws FileParsingException
    {
        String[] records = StringUtils.split(fileContent, '&');
        String date = null;
        String comment = null;
        int unit = Wavelength.NM;
        int psiCol = -1;
        int deltaCol = -1;
        boolean tanCos = false;
        List spectra = new ArrayList();
        ElliSpectrum spec = null;
        for (int i = 1; i < records.length; i++)
        {
            String rec = records[i];
            String val;
            // A record counts as data only when every token parses as a number, which is why this
            // test runs before the key checks.
            double[] row = numbers(rec);
            if (row != null)
            {
                // A row needs a preceding Angle line, a header naming both a Psi and a Delta
                // column, and enough values to reach both columns. The wavelength is always the
                // first value.
                if (spec == null || psiCol == -1 || deltaCol == -1
                    || row.length <= Math.max(psiCol, deltaCol))
                    throw new FileParsingException("Sopra GESP:: Parsing error:: data without angle or column header", "SopraGESPMesFileParser::parseMesFile");
                double psi = row[psiCol];
                double delta = row[deltaCol];
                if (tanCos)
                {
                    // TanPsi and CosDelta are turned into degrees: tanPsi 1 gives Psi 45 and
                    // cosDelta -1 gives Delta 180. cosDelta is clamped to [-1, 1] first, so
                    // 1.0000001 gives 0 rather than NaN.
                    psi = Math.toDegrees(Math.atan(psi));
                    delta = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, delta))));
                }
                spec.addPoint(new Wavelength(unit, row[0]),
                              new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, delta)),
                                               new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, psi))));
            }
            else if ((val = keyValue(rec, "Date")) != null)
                date = val;
            else if ((val = keyValue(rec, "Comment")) != null)
                comment = val;
            else if ((val = keyValue(rec, "Unit")) != null)
            {
                // An unrecognised unit text leaves the current unit unchanged.
                if (unitOf(val) != -1)
                    unit = unitOf(val);
            }
            else if ((val = keyValue(rec, "Angle")) != null)
            {
                // Each Angle line starts a new spectrum, and later rows go to it until the next
                // Angle line. Only the first token is read, so "65 deg" gives 65.
                spec = new ElliSpectrum();
                spec.setFixedVarType("Angle");
                try
                {
                    spec.setFixedVarValue(new Angle(Angle.DEGREE, Double.parseDouble(StringUtils.split(val)[0])));
                }
                catch (Exception ex)
                {
                    throw new FileParsingException("Sopra GESP:: Parsing error:: bad angle " + val, "SopraGESPMesFileParser::parseMesFile");
                }
                spectra.add(spec);
            }
            else
            {
                // column header
                String[] tk = StringUtils.split(rec.toLowerCase(), " \t;");
                for (int c = 0; c < tk.length; c++)
                {
                    // Strips a parenthesised unit, so "psi(deg)" matches "psi".
                    String name = tk[c].indexOf('(') == -1 ? tk[c] : tk[c].substring(0, tk[c].indexOf('('));
                    if (name.equals("psi") || name.equals("tanpsi"))
                        psiCol = c;
                    else if (name.equals("delta") || name.equals("cosdelta"))
                        deltaCol = c;
                    // Once any header token names TanPsi or CosDelta, conversion stays on for the
                    // rest of the file.
                    tanCos = name.equals("tanpsi") || name.equals("cosdelta") || tanCos;
                }
                // The first header token may name the wavelength unit, e.g. "lambda(a)" gives
                // angstroms, and it overrides an earlier Unit line.
                if (tk.length > 0 && unitOf(tk[0]) != -1)
                    unit = unitOf(tk[0]);
            }
        }
        if (spectra.isEmpty())
            throw new FileParsingException("Sopra GESP:: Parsing error:: no measured spectrum", "SopraGESPMesFileParser::parseMesFile");
        Vector selectedParams = new Vector(2);
        selectedParams.add(ElliDerivConstants.DELTA_LBL);
        selectedParams.add(ElliDerivConstants.PSI_LBL);
        ElliSpectrum[] result = new ElliSpectrum[spectra.size()];
        for (int i = 0; i < result.length; i++)
        {
            spec = (ElliSpectrum) spectra.get(i);
            // Every Angle line must be followed by at least one row, or the whole file fails.
            if (spec.getSize() == 0)
                throw new FileParsingException("Sopra GESP:: Parsing error:: empty spectrum", "SopraGESPMesFileParser::parseMesFile");
            spec.m_type = "Wavelength";
            spec.setValueType(ElliSpectrum.ELLIPSOMETRY);
            // Each spectrum gets its own copy of the selection list.
            spec.setSelectParam((Vector) selectedParams.clone());
            spec.setID("SopraGESP");
            // Date and comment are the last values read and are put on every spectrum.
            if (date != null)
                spec.getAttributes().setValue(date, ElliSpectrum.SpecAttribution.DATE);
            if (comment != null)
                spec.getAttributes().setValue(comment, ElliSpectrum.SpecAttribution.COMMENT);
            result[i] = spec;
        }
        Vector v = new Vector(1);
        v.add(result);
        return v;
    }
}
