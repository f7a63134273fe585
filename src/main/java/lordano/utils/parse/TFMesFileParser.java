/*
 * Reads the program's exported measured data in one of two layouts, chosen by whether the content
 * starts with the text export tag. The text path walks the '&'-joined records block by block. It
 * adds each row's point to the block's spectrum and keeps the row's angle in the parallel angles
 * list; finish() then decides from these values whether the block varies in wavelength or in
 * angle. The XML path restores line breaks, parses with JDOM and lets ElliSpectrum import each
 * spec element. Both paths return a Vector of ElliSpectrum arrays, one per measurement, and the
 * text path always returns exactly one.
 */
package lordano.utils.parse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Ellipsometry.XY_Parameter;

/**
 * Reads the program's own measured data exports.
 * Text (MeasExportFileWriter): blocks of a TFC_TAG line, "#id", "#Location: x,y", the header
 * "Wavelength:Angle:param...", the unit line "nm-deg", then rows with the columns joined by a tab
 * or a comma; every block is one spectrum and all blocks make one measurement. Delta/Psi are in
 * degrees, Reflectance and Transmittance in percent.
 * XML: root "Data_Spectrum" holding "spec" elements (one measurement) or "measurement" elements
 * each holding "spec" elements (one measurement each).
 */
public class TFMesFileParser implements ParseMesFile
{
    private static Category logger = Category.getInstance(TFMesFileParser.class.getName());

    /**
     * The root element name is used both by the format test and by the root check in parseXML.
     */
    private static final String XML_ROOT = "Data_Spectrum";

    private String fileContent;

    /** Angles of the rows of the block being read. */
    private List angles = new ArrayList();

    public TFMesFileParser(String content)
    {
        fileContent = content;
    }

    /**
     * The first record is the text export tag, or the content holds the XML export root.
     */
    public static boolean isValidFormat(String content)
    {
        // The XML test only searches for the root's opening text, so leading declarations or
        // whitespace are accepted.
        return content.startsWith(FileWriterBase.TFC_TAG)
            || content.indexOf("<" + XML_ROOT) != -1;
    }

    public Vector parseMesFile() throws FileParsingException
    {
        // This is the same test as in isValidFormat, so content that passed only the XML test goes
        // to parseXML.
        if (fileContent.startsWith(FileWriterBase.TFC_TAG))
            return parseText();
        return parseXML();
    }

    private Vector parseText() throws FileParsingException
    {
        String[] records = StringUtils.split(fileContent, '&');
        List spectra = new ArrayList();
        ElliSpectrum spec = null;
        String[] params = null;
        int unit = Wavelength.NM;
        boolean expectUnit = false;
        // Starts at record 0 because the tag record opens the first block.
        for (int i = 0; i < records.length; i++)
        {
            String rec = records[i].trim();
            if (rec.startsWith(FileWriterBase.TFC_TAG))
            {
                // A new tag closes the previous block through finish(), which needs that block's
                // header and rows.
                if (spec != null)
                    spectra.add(finish(spec, params));
                spec = new ElliSpectrum();
                params = null;
            }
            else if (spec == null)
                continue;
            else if (rec.startsWith("#Location:"))
            {
                // "#Location: 1.5, -2" splits on commas and spaces into "1.5" and "-2". A bad
                // location is only logged and left unset, and the block still loads.
                String[] xy = StringUtils.split(rec.substring(10), ", ");
                try
                {
                    spec.getAttributes().setValue(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])}, ElliSpectrum.SpecAttribution.LOCATION);
                }
                catch (Exception ex)
                {
                    logger.warn("Location is not read: " + rec);
                }
            }
            else if (rec.startsWith("#"))
                spec.setID(rec.substring(1));
            else if (rec.startsWith("Wavelength:Angle"))
            {
                // "Wavelength:Angle:Delta:Psi" gives params {Delta, Psi}; the first two columns of
                // every row are always wavelength and angle.
                String[] head = StringUtils.split(rec, ':');
                params = new String[head.length - 2];
                System.arraycopy(head, 2, params, 0, params.length);
                // The next record that no earlier branch handles is read as the unit line.
                expectUnit = true;
            }
            else if (expectUnit)
            {
                // the unit line after the header, e.g. "nm-deg"
                expectUnit = false;
                // Only the part before '-' names the wavelength unit, because angles are always
                // taken in degrees. That unit stays in force for later blocks until another unit
                // line is read.
                unit = new Wavelength().getLabelDescriptorMatch(StringUtils.substringBefore(rec, "-"));
                if (unit == -1)
                    throw new FileParsingException("TFCompanion data:: Parsing error:: unknown unit " + rec, "TFMesFileParser::parseText");
            }
            else
            {
                if (params == null)
                    throw new FileParsingException("TFCompanion data:: Parsing error:: no column header", "TFMesFileParser::parseText");
                // Columns are split on tabs, commas or spaces. A missing column or a non-numeric
                // value is reported as a bad row.
                String[] tk = StringUtils.split(rec, "\t, ");
                try
                {
                    Wavelength wl = new Wavelength(unit, Double.parseDouble(tk[0]));
                    Angle angle = new Angle(Angle.DEGREE, Double.parseDouble(tk[1]));
                    double[] val = new double[params.length];
                    for (int p = 0; p < params.length; p++)
                        val[p] = Double.parseDouble(tk[p + 2]);
                    // The angles list grows in step with the spectrum's points, so entry i belongs
                    // to point i, and finish() relies on that pairing.
                    spec.addPoint(wl, createValue(params, val), null, null, 0, true);
                    // the fixed value is resolved in finish(); keep the angle with the row
                    angles.add(angle);
                }
                catch (FileParsingException fpe)
                {
                    // Rethrown unchanged so that createValue's message is not replaced by the
                    // bad-row message.
                    throw fpe;
                }
                catch (Exception ex)
                {
                    throw new FileParsingException("TFCompanion data:: Parsing error:: bad row " + rec, "TFMesFileParser::parseText");
                }
            }
        }
        // Closes the last block. Since the content starts with the tag, at least one block always
        // exists.
        if (spec != null)
            spectra.add(finish(spec, params));
        Vector v = new Vector(1);
        v.add(spectra.toArray(new ElliSpectrum[spectra.size()]));
        return v;
    }

    /**
     * Decides whether the block is a spectrum versus wavelength (one angle) or versus angle (one
     * wavelength, several angles) and sets the types.
     */
    private ElliSpectrum finish(ElliSpectrum spec, String[] params) throws FileParsingException
    {
        if (params == null || spec.getSize() == 0)
            throw new FileParsingException("TFCompanion data:: Parsing error:: empty block", "TFMesFileParser::parseText");
        // The angles list holds exactly this block's row angles in point order, because it is
        // cleared at the end of every finish().
        Angle firstAngle = (Angle) angles.get(0);
        Wavelength firstWl = (Wavelength) spec.getVarObject(0);
        boolean sameAngle = true;
        boolean sameWl = true;
        for (int i = 1; i < spec.getSize(); i++)
        {
            // Values within 1e-6 count as equal, in degrees for angles and in nanometres for
            // wavelengths.
            if (Math.abs(((Angle) angles.get(i)).getValue(Angle.DEGREE) - firstAngle.getValue(Angle.DEGREE)) > 1e-6)
                sameAngle = false;
            if (Math.abs(((Wavelength) spec.getVarObject(i)).getValue(Wavelength.NM) - firstWl.getValue(Wavelength.NM)) > 1e-6)
                sameWl = false;
        }
        ElliSpectrum result = spec;
        // Rows (500 nm, 60°), (500 nm, 65°) and (500 nm, 70°) make an angle spectrum at a fixed
        // 500 nm. A single row, or rows where both values vary, stay a wavelength spectrum at the
        // first row's angle.
        if (sameWl && !sameAngle)
        {
            // rebuild with the angles as the variable
            result = new ElliSpectrum(spec.getSize());
            result.setID(spec.getID());
            // Only the ID and the location are carried into the rebuilt spectrum.
            result.getAttributes().setValue(spec.getAttributes().getValue(ElliSpectrum.SpecAttribution.LOCATION), ElliSpectrum.SpecAttribution.LOCATION);
            for (int i = 0; i < spec.getSize(); i++)
                result.addPoint((Angle) angles.get(i), spec.getValueObject(i));
            result.m_type = "Angle";
            result.setFixedVarType("Wavelength");
            result.setFixedVarValue(firstWl);
        }
        else
        {
            result.m_type = "Wavelength";
            result.setFixedVarType("Angle");
            result.setFixedVarValue(firstAngle);
        }
        // Cleared here so that the next block starts with an empty list.
        angles = new ArrayList();
        // Every header column is selected, in header order, including columns that createValue did
        // not read.
        Vector selected = new Vector(params.length);
        String valueType = ElliSpectrum.ELLIPSOMETRY;
        for (int p = 0; p < params.length; p++)
        {
            selected.add(params[p]);
            // If both R and T columns appear, the later one sets the value type.
            if (params[p].equals(ElliDerivConstants.R_LBL))
                valueType = ElliSpectrum.REFLECTANCE;
            else if (params[p].equals(ElliDerivConstants.T_LBL))
                valueType = ElliSpectrum.TRANSMITTANCE;
        }
        result.setSelectParam(selected);
        result.setValueType(valueType);
        return result;
    }

    /**
     * One row's value from the exported columns: Delta and Psi, X and Y, Reflectance or
     * Transmittance.
     */
    private ElliVariable createValue(String[] params, double[] val) throws FileParsingException
    {
        ElliParameter[] p = new ElliParameter[2];
        int n = 0;
        // Keeps the first two columns whose label is known, in header order; columns with other
        // labels are skipped.
        for (int i = 0; i < params.length && n < 2; i++)
        {
            ElliParameter ep = null;
            // Delta and Psi are in degrees. R arrives as a percentage and is stored as
            // sqrt(|R|/100), so 25 gives 0.5, while T is passed on as a percentage with its unit
            // flag.
            if (params[i].equals(ElliDerivConstants.DELTA_LBL))
                ep = new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, val[i]));
            else if (params[i].equals(ElliDerivConstants.PSI_LBL))
                ep = new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, val[i]));
            else if (params[i].equals(ElliDerivConstants.X_LBL))
                ep = new XY_Parameter(val[i], XY_Parameter.X);
            else if (params[i].equals(ElliDerivConstants.Y_LBL))
                ep = new XY_Parameter(val[i], XY_Parameter.Y);
            else if (params[i].equals(ElliDerivConstants.R_LBL))
                ep = new Reflectance(Reflectance.R, Math.sqrt(Math.abs(val[i]) / 100.0));
            else if (params[i].equals(ElliDerivConstants.T_LBL))
                ep = new Transmittance(Transmittance.T, val[i], Transmittance.INTENSITY_PERCENT);
            if (ep != null)
                p[n++] = ep;
        }
        // Fails when no column has a known label. One known column makes a single-parameter value,
        // and two make a pair.
        if (n == 0)
            throw new FileParsingException("TFCompanion data:: Parsing error:: no readable column", "TFMesFileParser::createValue");
        return (n == 1) ? new ElliVariable(p[0]) : new ElliVariable(p[0], p[1]);
    }

    private Vector parseXML() throws FileParsingException
    {
        // records were joined with '&'; entity references keep theirs
        String xml = fileContent.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "\n");
        Vector v = new Vector();
        try
        {
            // The false argument turns off DTD validation.
            Document doc = new SAXBuilder(false).build(new StringReader(xml));
            Element root = doc.getRootElement();
            if (!XML_ROOT.equals(root.getName()))
                throw new FileParsingException("TFCompanion XML:: Parsing error:: root is not " + XML_ROOT, "TFMesFileParser::parseXML");
            // Spec elements directly under the root form the first measurement. Each measurement
            // element then adds one more, in document order, and one that holds no spec gives an
            // empty array.
            List direct = root.getChildren(ElliSpectrum.XML_ELEMENT_NAME);
            if (!direct.isEmpty())
                v.add(importSpectra(direct));
            for (Iterator i = root.getChildren("measurement").iterator(); i.hasNext(); )
                v.add(importSpectra(((Element) i.next()).getChildren(ElliSpectrum.XML_ELEMENT_NAME)));
        }
        catch (FileParsingException fpe)
        {
            // The parser's own messages pass through unchanged; any other failure, such as
            // malformed XML, is logged and wrapped with its message.
            throw fpe;
        }
        catch (Exception ex)
        {
            logger.error("Problem reading measured data XML", ex);
            throw new FileParsingException("TFCompanion XML:: Parsing error:: " + ex.getMessage(), "TFMesFileParser::parseXML");
        }
        // The result is empty only when the root has neither a direct spec child nor a measurement
        // child.
        if (v.isEmpty())
            throw new FileParsingException("TFCompanion XML:: Parsing error:: no spectrum", "TFMesFileParser::parseXML");
        return v;
    }

    private ElliSpectrum[] importSpectra(List elements) throws FileParsingException
    {
        ElliSpectrum[] spectra = new ElliSpectrum[elements.size()];
        for (int i = 0; i < spectra.length; i++)
        {
            spectra[i] = new ElliSpectrum();
            // importXML reports failure by returning false, which is turned into a parsing error
            // here.
            if (!spectra[i].importXML((Element) elements.get(i)))
                throw new FileParsingException("TFCompanion XML:: Parsing error:: bad spectrum", "TFMesFileParser::importSpectra");
        }
        return spectra;
    }
}
