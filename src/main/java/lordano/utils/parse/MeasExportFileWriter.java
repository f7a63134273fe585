/*
 * Turns an array of ElliSpectrum into one text document and writes it as UTF-8 to a file obtained
 * from the base class. writeSpectra gets the file and writes what buildOutput returns. buildOutput
 * emits one block per spectrum, with one data column for each of the spectrum's selected parameter
 * labels, each label resolved to its position in ElliDerivConstants.Label. Data rows are joined by
 * the instance token, which setToken can change before writing; header names are always joined by
 * ':'.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/**
 * Writes measured spectra as text, one block per spectrum: the TFC_TAG line, "#<id>",
 * "#Location: x,y", the column header "Wavelength:Angle:<param>...", the unit line "nm-deg", then
 * one row per point with the columns joined by the token.
 */
public class MeasExportFileWriter extends FileWriterBase
{
    private static Category logger = Category.getInstance(MeasExportFileWriter.class.getName());

    /**
     * Delimiter used only between the columns of data rows; the header line joins names with ':'
     * whatever this holds.
     */
    private String token = TOKEN;

    public MeasExportFileWriter()
    {
        defaultName = "measurement.txt";
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    /**
     * Asks for the file; false when none is chosen or writing fails.
     */
    public boolean writeSpectra(ElliSpectrum[] spectra)
    {
        File file = getFile(MEASUREMENT);
        if (file == null)
            return false;
        Writer out = null;
        try
        {
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // The whole text is built in memory first; any exception while building, including a
            // failed cast of a point, reaches the catch below and makes the call return false.
            out.write(buildOutput(spectra));
            out.close();
        }
        catch (Exception e)
        {
            logger.error("Problem exporting measured data to " + file.getPath(), e);
            return false;
        }
        finally
        {
            closeWriter(out);
        }
        return true;
    }

    String buildOutput(ElliSpectrum[] spectra)
    {
        StringBuffer v = new StringBuffer();
        for (int s = 0; s < spectra.length; s++)
        {
            ElliSpectrum spec = spectra[s];
            Vector params = spec.getSelectParam();
            // Holds the position of each selected parameter within ElliDerivConstants.Label, found
            // once per spectrum while the header is written and then reused for every row.
            int[] index = new int[params.size()];
            v.append(TFC_TAG);
            v.append(SEPARATOR);
            v.append('#');
            v.append(spec.getID());
            v.append(SEPARATOR);
            Object loc = spec.getAttributes().getValue(ElliSpectrum.SpecAttribution.LOCATION);
            // A location is written only when it is a double[], using its first two elements; any
            // other or missing value leaves the line out.
            if (loc instanceof double[])
            {
                v.append("#Location: ");
                v.append(((double[]) loc)[0]);
                v.append(',');
                v.append(((double[]) loc)[1]);
                v.append(SEPARATOR);
            }
            v.append("Wavelength:Angle");
            for (int p = 0; p < index.length; p++)
            {
                v.append(':');
                v.append(params.get(p));
                index[p] = UtilsLeo.containString(ElliDerivConstants.Label, (String) params.get(p));
            }
            v.append(SEPARATOR);
            v.append("nm-deg");
            v.append(SEPARATOR);
            // A spectrum typed "Angle" (any case) varies the angle at a fixed wavelength, so the
            // two roles swap: a fixed 633 nm with points at 60 and 65 deg gives rows whose first
            // columns are 633 and 60, then 633 and 65. Any other type, null included, takes the
            // point as the wavelength and the fixed value as the angle.
            boolean byAngle = "Angle".equalsIgnoreCase(spec.m_type);
            ParameterInter fixed = spec.getFixedVarValue();
            for (int i = 0; i < spec.getSize(); i++)
            {
                ParameterInter var = spec.getVarObject(i);
                Wavelength wl = (Wavelength) (byAngle ? fixed : var);
                Angle angle = (Angle) (byAngle ? var : fixed);
                v.append(UtilsLeo.trimDoubleToString(wl.getValue(Wavelength.NM), Wavelength.getSignDigit(Wavelength.NM)));
                v.append(token);
                v.append(UtilsLeo.trimDoubleToString(angle.getValue(Angle.DEGREE), Angle.getSignDigit(Angle.DEGREE)));
                ElliVariable value = (ElliVariable) spec.getValueObject(i);
                for (int p = 0; p < index.length; p++)
                {
                    v.append(token);
                    v.append(UtilsLeo.trimDoubleToString(value.getValue(index[p]).getValue2(), 6));
                }
                v.append(SEPARATOR);
            }
        }
        return v.toString();
    }
}
