/*
 * Reads a material from a file or a reader. Both entry points share readMaterial: readMaterialFile
 * lets its FileReadException through, while readData(reader, name) logs it and returns null.
 * readMaterial collects the raw text and the trimmed non-blank lines. It then picks the layout by
 * testing the first line or the text in a fixed order: XML, TFC tabular, parameterised properties,
 * Mikropak, Sopra. Exceptions other than FileReadException become UNSUPPORTED. A material left
 * without a name takes the record name.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.input.SAXBuilder;

import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.ExportImportObject;
import lordano.utils.UtilsLeo;

/**
 * Reads a material in any layout MaterialFileWriter writes: TFC tabular text (isotropic or
 * anisotropic), parameterised-material text, XML, Sopra n,k and Mikropak text. Tabular layouts
 * carry no name, so the material is named after the file (or record) name.
 */
public class MaterialFileReader implements DataFileParser
{
    private static Category logger = Category.getInstance(MaterialFileReader.class.getName());

    public static final String UNSUPPORTED = "Unsupported Format or Corrupted File ";

    public MaterialFileReader()
    {
    }

    public Material readMaterialFile(File file) throws FileReadException
    {
        LineNumberReader reader = null;
        try
        {
            reader = new LineNumberReader(new FileReader(file));
            // readMaterial throws for unknown content, so this entry point reports it to the
            // caller rather than returning null.
            return readMaterial(reader, file.getName());
        }
        catch (IOException e)
        {
            throw new FileReadException("Cannot read material file " + file.getPath(),
                                        "MaterialFileReader::readMaterialFile");
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public Object readData(File file) throws FileReadException
    {
        return readMaterialFile(file);
    }

    /**
     * Null when the content is none of the known layouts or does not parse: the library import
     * lists such a record among the bad ones and goes on.
     */
    public Object readData(LineNumberReader reader, String name) throws FileReadException
    {
        try
        {
            return readMaterial(reader, name);
        }
        catch (FileReadException e)
        {
            logger.warn("Not a material: " + name + " " + e.getMsg());
            return null;
        }
    }

    /**
     * Throws FileReadException with UNSUPPORTED when the content is none of the known layouts or
     * does not parse.
     */
    private Material readMaterial(LineNumberReader reader, String name) throws FileReadException
    {
        // The trimmed non-blank lines feed the line-based layouts; the raw text feeds XML and
        // Properties parsing, which need the original layout.
        List lines = new ArrayList();
        String text;
        try
        {
            StringBuffer all = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null)
            {
                all.append(line).append('\n');
                if (line.trim().length() > 0)
                    lines.add(line.trim());
            }
            text = all.toString();
        }
        catch (IOException e)
        {
            throw new FileReadException("Cannot read material " + name,
                                        "MaterialFileReader::readData");
        }
        if (lines.isEmpty())
            throw new FileReadException(UNSUPPORTED, "MaterialFileReader::readData");

        // recordName is null when name is null; it names tabular and Sopra materials and is the
        // fallback name for the other layouts.
        String recordName = (name == null) ? null : FileReaderHelper.getName(name);
        String first = (String) lines.get(0);
        Material mat = null;
        try
        {
            // The tests run in this order, so a file starting with the TFC tag reads as tabular
            // even if it also contains the type tag. Mikropak needs more than three lines and a
            // second line starting "633,", and its lines are rejoined with '&' into the record
            // text MPackMaterialReader takes. Sopra is tried last.
            if (first.startsWith("<"))
                mat = readXml(text);
            else if (first.startsWith(MaterialFileWriter.TFC_Material_Tag))
                mat = readTabular(lines, recordName);
            else if (text.indexOf(Material.MATERIAL_TYPE_TAG + "=") != -1)
                mat = readParameterized(text);
            else if (lines.size() > 3 && ((String) lines.get(1)).startsWith("633,"))
                mat = new MPackMaterialReader(StringUtils.join(lines.iterator(), '&') + "&",
                                              name).parseMaterialFile();
            else if (isSopraHeader(first))
                mat = readSopra(lines, recordName);
        }
        catch (FileReadException e)
        {
            // A FileReadException from a reader keeps its own message; any other exception is
            // logged and replaced by UNSUPPORTED.
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Problem reading material " + name, e);
            throw new FileReadException(UNSUPPORTED, "MaterialFileReader::readData");
        }
        if (mat == null)
            throw new FileReadException(UNSUPPORTED, "MaterialFileReader::readData");
        // XML and parameterised materials can arrive without a name; the record name fills the
        // gap.
        if (StringUtils.isBlank(mat.getName()))
            mat.setName(recordName);
        return mat;
    }

    private Material readXml(String text) throws Exception
    {
        Object obj = new ExportImportObject().importXMLObject(
            new SAXBuilder(false).build(new StringReader(text)).getRootElement());
        // XML importing as another object type gives null, which readMaterial reports as
        // UNSUPPORTED.
        return (obj instanceof Material) ? (Material) obj : null;
    }

    private Material readParameterized(String text) throws Exception
    {
        // Properties reads key=value text; the class named under MATERIAL_TYPE_TAG is created
        // through its no-argument constructor, and a false importText gives null.
        Properties props = new Properties();
        props.load(new StringReader(text));
        Material mat = (Material) Class.forName(
            props.getProperty(Material.MATERIAL_TYPE_TAG).trim()).newInstance();
        return mat.importText(props) ? mat : null;
    }

    /**
     * Header: "TFC_Material:<wl>-<oc>[-Anisotropic]", "<wlUnit>-<ocUnit>[,<type>]",
     * "Comment: ...", then rows "wl, n, k" (anisotropic rows carry type+1 pairs).
     */
    private Material readTabular(List lines, String name) throws Exception
    {
        String units = (String) lines.get(1);
        int type = -1;
        if (units.indexOf(',') != -1)
        {
            type = Integer.parseInt(units.substring(units.indexOf(',') + 1).trim());
            units = units.substring(0, units.indexOf(','));
        }
        int wlUnit = Integer.parseInt(units.substring(0, units.indexOf('-')).trim());
        int ocUnit = Integer.parseInt(units.substring(units.indexOf('-') + 1).trim());
        int start = 2;
        String comment = "";
        if (lines.size() > 2 && ((String) lines.get(2)).startsWith("Comment:"))
        {
            comment = ((String) lines.get(2)).substring("Comment:".length()).trim();
            start = 3;
        }
        Material mat = (type >= 0) ? (Material) new TabularAnisotropic(type) : new Tabular();
        for (int i = start; i < lines.size(); i++)
        {
            // Fields are split on comma, space and tab, so "400, 1.5, 0.01" gives {400, 1.5,
            // 0.01}.
            String[] fields = StringUtils.split((String) lines.get(i), ", \t");
            Wavelength wl = new Wavelength(wlUnit, UtilsLeo.stringToDouble(fields[0]));
            if (type >= 0)
            {
                // Pair j is at fields 1+2j and 2+2j; with type 1, a row needs five fields, with
                // pairs at 1-2 and 3-4.
                OptCnst[] ocs = new OptCnst[type + 1];
                for (int j = 0; j <= type; j++)
                    ocs[j] = toOptCnst(ocUnit, wl, fields[1 + 2 * j], fields[2 + 2 * j]);
                ((TabularAnisotropic) mat).add(wl, ocs);
            }
            else
            {
                ((Tabular) mat).add(wl, toOptCnst(ocUnit, wl, fields[1], fields[2]));
            }
        }
        // A header with no rows gives null, which readMaterial turns into UNSUPPORTED.
        if (mat.size() == 0)
            return null;
        mat.setName(name);
        mat.setComment(comment);
        return mat;
    }

    /**
     * Unit 4 holds n and the absorption coefficient instead of k.
     */
    private OptCnst toOptCnst(int ocUnit, Wavelength wl, String v1, String v2)
    {
        double a = UtilsLeo.stringToDouble(v1);
        double b = UtilsLeo.stringToDouble(v2);
        // k = b / (4π · wavelength in INV_CM): at 500 nm (20000 per cm) with b = 10000, k = 10000
        // / (4π · 20000) ≈ 0.0398.
        if (ocUnit == OptCnst.RI_A)
            return new OptCnst(OptCnst.RI_O, a, b / (4.0 * Math.PI * wl.getValue1(Wavelength.INV_CM)));
        return new OptCnst(ocUnit, a, b);
    }

    private boolean isSopraHeader(String line)
    {
        // Only a first line of exactly four whitespace-separated numbers counts as a Sopra header.
        String[] fields = StringUtils.split(line);
        if (fields.length != 4)
            return false;
        for (int i = 0; i < 4; i++)
        {
            try
            {
                UtilsLeo.stringToDouble(fields[i]);
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Header "unit min max count", then count rows "n k" evenly spaced from min to max.
     */
    private Material readSopra(List lines, String name) throws Exception
    {
        String[] head = StringUtils.split((String) lines.get(0));
        // Unit and count are truncated to int.
        int unit = (int) UtilsLeo.stringToDouble(head[0]);
        double min = UtilsLeo.stringToDouble(head[1]);
        double max = UtilsLeo.stringToDouble(head[2]);
        int count = (int) UtilsLeo.stringToDouble(head[3]);
        // Fewer rows than count gives null; rows beyond count are ignored.
        if (count < 1 || lines.size() - 1 < count)
            return null;
        Tabular mat = new Tabular();
        for (int i = 0; i < count; i++)
        {
            String[] fields = StringUtils.split((String) lines.get(i + 1));
            // Wavelengths are spaced evenly: min 300, max 800 and count 6 give 300, 400, …, 800; a
            // count of 1 uses min alone, which avoids dividing by zero.
            double w = (count == 1) ? min : min + i * (max - min) / (count - 1);
            // Each row gives n and k as RI_O constants.
            mat.add(new Wavelength(unit, w), new OptCnst(OptCnst.RI_O,
                UtilsLeo.stringToDouble(fields[0]), UtilsLeo.stringToDouble(fields[1])));
        }
        mat.setName(name);
        mat.setComment("");
        return mat;
    }
}
