/*
 * Turns one JY measurement text, whose lines are joined by '&', into a single ElliSpectrum of
 * either ellipsometric or reflectance data. parseMesFile calls parseText, which walks the tokens
 * forward through the DATE, COMMENTS, UNIT, INCIDENCE, POINTS and DATA tags in that order and
 * stores what it finds in instance fields. The word row after DATA decides whether
 * parseEllipsometry or parseReflectance reads the numPoints data rows, and both of them read those
 * fields. So they depend on parseText having filled them first. The result is returned in a
 * one-element Vector.
 */
package lordano.utils.parse;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

public class JYMesFileParser implements ParseMesFile
{
    private String    fileContent;
    /**
     * Read from the INCIDENCE tag in degrees and attached to the spectrum as its fixed Angle
     * variable.
     */
    private Angle     incidenceAngle    = null;
    /**
     * Number of data rows read after the DATA word row, taken from the POINTS tag.
     */
    private int       numPoints         = 0;
    /**
     * One of the Wavelength unit constants, picked from the UNIT tag and applied to column 0 of
     * every data row.
     */
    private int       wavelengthUnit    = 0;

    private ElliSpectrum[] spectra      = null;
    /**
     * Column positions taken from the DATA word row, with -1 for a missing column. In the sample
     * text, Psi and Delta are the sixth and seventh words, counting from 1, of both the word row
     * and each data row.
     */
    private int       psiIndex          = -1;
    private int       deltaIndex        = -1;
    private int       reflectanceIndex  = -1;
    private String    date;
    private String    comments          = "";

    public JYMesFileParser(String dataString)
    {
        fileContent = dataString;
    }

    /**
     * Makes only the same "##" prefix check that parseText makes on the first token, so passing it
     * does not mean the later tags are present. str must not be null.
     */
    public static boolean isValidFormat(String str)
    {
        if(str.startsWith("##")) return true;
        return false;

    }

    /**
     * A NoSuchElementException can only come from parseText's tag scans, when the text ends before
     * a tag is found. Errors inside the row readers are already turned into FileParsingException
     * there.
     */
    public Vector parseMesFile()throws FileParsingException
    {
        Vector v = new Vector(1);
        try
        {
            v.addElement(parseText( fileContent));
        }
        catch(NoSuchElementException nse)
        {
            throw new FileParsingException("JY Measurement:: Wrong Format-Missing Tag", "JYMesFileParser::parseJYMes");
        }
        return v;
    }

    /**
     * Reads numPoints tokens, one data row each, and splits each on whitespace. Column 0 is the
     * wavelength, and the reflectance column becomes sqrt(|value|), so 0.36 gives 0.6 and -0.36
     * also gives 0.6. Any failure, such as too few rows, a short row or a bad number, is reported
     * as a FileParsingException. The result replaces the spectra field.
     */
    private ElliSpectrum[] parseReflectance(StringTokenizer st)
    {
        try
        {
            String line = null;
            spectra = new ElliSpectrum[1];
            spectra[0] = new ElliSpectrum(numPoints);
            String[] args = null;
            Wavelength lambda;
            Reflectance r;
            ElliVariable elp;
            int j = 0;
            for (int i = 0; i < numPoints; i++)
            {
                line = st.nextToken();
                args = StringUtils.split(line);
                lambda = new Wavelength(wavelengthUnit, UtilsLeo.stringToDouble(args[0]));
                r = new Reflectance( Reflectance.R, Math.sqrt( Math.abs( UtilsLeo.stringToDouble( args[reflectanceIndex]))));

                elp = new ElliVariable( r);
                spectra[0].addPoint(lambda, elp);
                j++;
            }
            // Only the reflectance label is selected for this spectrum.
            Vector selectedParams = new Vector(2);
            selectedParams.add(ElliDerivConstants.R_LBL);
            spectra[0].setSelectParam(selectedParams);
            spectra[0].setID("JY");
            spectra[0].setValueType(ElliSpectrum.REFLECTANCE);
            spectra[0].m_type = "Wavelength";
            spectra[0].setFixedVarType("Angle");
            spectra[0].setFixedVarValue(incidenceAngle);
            spectra[0].setID("measJY");
        }
        catch(Exception ex)
        {
            throw new FileParsingException("JY Mes File:: Parsing error:: Wrong Format", "JYMesFileParser::parseJYMes");
        }

        return spectra;

    }

    /**
     * Same row walk as parseReflectance, but two columns per row, both read in degrees. For the
     * first sample row the point is wavelength 1.7117 eV with psi 32.573 and delta 81.295.
     */
    private ElliSpectrum[] parseEllipsometry(StringTokenizer st)
    {
        try
        {
            String line = null;
            spectra = new ElliSpectrum[1];
            spectra[0] = new ElliSpectrum(numPoints);
            String[] args = null;
            Wavelength lambda;
            Angle angle;
            int j = 0;
            for (int i = 0; i < numPoints; i++)
            {
                line = st.nextToken();
                args = StringUtils.split(line);
                lambda = new Wavelength(wavelengthUnit, UtilsLeo.stringToDouble(args[0]));
                ElliAngle psi = new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, UtilsLeo.stringToDouble(args[psiIndex])));
                ElliAngle delta = new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, UtilsLeo.stringToDouble(args[deltaIndex])));

                // The constructor receives delta first and psi second.
                ElliVariable elp = new ElliVariable(delta, psi);
                spectra[0].addPoint(lambda, elp);
                j++;
            }
            Vector selectedParams = new Vector(2);
            selectedParams.add(ElliDerivConstants.DELTA_LBL);
            selectedParams.add(ElliDerivConstants.PSI_LBL);
            spectra[0].setSelectParam(selectedParams);
            spectra[0].setID("JY");
            spectra[0].setValueType(ElliSpectrum.ELLIPSOMETRY);
            spectra[0].m_type = "Wavelength";
            spectra[0].setFixedVarType("Angle");
            spectra[0].setFixedVarValue(incidenceAngle);
            spectra[0].setID("measJY");
        }
        catch(Exception ex)
        {
            throw new FileParsingException("JY Mes File:: Parsing error:: Wrong Format", "JYMesFileParser::parseJYMes");
        }
        return spectra;

    }

    private ElliSpectrum[] parseText(String str) throws FileParsingException
    {
        String line = null;
        // Each '&' separates tokens. Runs of '&' give no empty tokens, so an empty field makes the
        // next tag become the next token.
        StringTokenizer st = new StringTokenizer(str, "&");

        //	File format check & drop the first line after "##"
        if( !st.nextToken().startsWith("##"))
            throw new FileParsingException("JY Measurement:: Wrong Format-First line", "JYMesFileParser::parseJYMes");
        //skip the tags
        while( (line = st.nextToken()).indexOf("DATE:") == -1);
        // The value is the token just after the DATE tag.
        date = st.nextToken();

        while( (line = st.nextToken()).indexOf("COMMENTS:") == -1);
        // An empty COMMENTS field makes this token the following "##" tag, as in the sample text.
        // The '#' test below catches that and clears the comments.
        comments = st.nextToken();
		if(comments.indexOf('#') != -1)
            comments = "";
            
        //check wavelength unit (3 = eV, 1 = nm, 0 = A)
        while( !(line = st.nextToken().trim()).endsWith("UNIT:"));
        // The token is compared whole and without trimming, ignoring case.
        String unit = st.nextToken();
        if(unit.equalsIgnoreCase("eV"))
            wavelengthUnit = Wavelength.EV;
        else if(unit.equalsIgnoreCase("nm"))
            wavelengthUnit =  Wavelength.NM;
        else if(unit.equalsIgnoreCase("A"))
            wavelengthUnit =  Wavelength.ANGSTROM;
        else
        {
            throw new FileParsingException("JY Measurement:: Wrong Format-Unknown Wavelength Unit", "JYMesFileParser::parseJYMes");
        }

        while( (line = st.nextToken()).indexOf("INCIDENCE") == -1);
//      get incident angle

        String val = st.nextToken();
        // Keeps at most two digits after the first '.'. For example, "69.67 °" has its dot at 2,
        // giving min(7, 5) and so "69.67". With no dot the bound is -1+3, so "70 °" gives "70".
        line = val.substring(0, Math.min(val.length(), val.indexOf(".")+3));
        incidenceAngle = new Angle( Angle.DEGREE, UtilsLeo.stringToDouble(line));

        while( !(line = st.nextToken()).endsWith("POINTS:"));
        line = st.nextToken();
        try
        {
            // The count is trimmed first, so " 15 " gives 15. A non-numeric count is reported as a
            // wrong Points line.
            numPoints = Integer.parseInt(line.trim());
		}
        catch(NumberFormatException nfe)
        {
           throw new FileParsingException("JY Mes FileWrong Format-check Points line", "JYMesFileParser::parseJYMes");
        }
// get data format
        while( !(line = st.nextToken().trim()).endsWith("DATA:"));

        // This token is the row of column words, not data. The tokenizer then stands on the first
        // data row.
        line = st.nextToken();
        //found out which format, ellipsometry or reflectance ?
        String[] args = StringUtils.split(line);

        psiIndex = UtilsLeo.containString(args, "Psi");             // psi index
        deltaIndex = UtilsLeo.containString(args, "Delta");         // delta index
        reflectanceIndex = UtilsLeo.containString(args, "Reflectance"); // Reflectance index

        // for parsing data

        if(psiIndex != -1 && deltaIndex != -1)
            spectra = parseEllipsometry(st);
        else if(reflectanceIndex != -1)
            spectra = parseReflectance(st);
        else
            throw new FileParsingException("JY Measurement:: Wrong Format-Unknown Data Columns", "JYMesFileParser::parseJYMes");

        // The date and comment strings are copied into the attributes of the one spectrum.
        ElliSpectrum.SpecAttribution atrb = spectra[0].getAttributes();
        if(date!=null)atrb.setValue( date, ElliSpectrum.SpecAttribution.DATE);
        if(comments!=null)atrb.setValue( comments, ElliSpectrum.SpecAttribution.COMMENT);

        return spectra;
    }

    /**
     * Runs the parser on a sample text with 15 data rows, matching its NUMBER OF POINTS, and
     * prints either success or the exception details. The trailing MINIMA tag is never read
     * because only 15 rows are taken.
     */
    public static void main(String[] args)
    {
        String s =
      "## SPECTRUM TYPE:&Spectroscopic measurement&## DATE:&10/17/00&## COMMENTS:&" +
      "## NUMBER OF SPECTRUM:&1&## ELLIPSOMETRIC CONFIGURATION:& +0 \u00f8 : Modulator&+45 \u00f8 : Analyser&## UNIT:&eV&" +
      "# SPECTRUM:&1&# START TIME:&15:18&# END TIME:&15:18&# INCIDENCE ANGLE:&69.67 \u00b0&# ACCUMULATION NUMBER:&1&" +
      "# INTEGRATION TIME:&250 ms&# FIRST POINT:&1.7117 eV&# LAST POINT:&6.4245 eV&# INCREMENT:&0.0 eV&# NUMBER OF POINTS:&15&# DATA:&eV Hv S0 S1 S2 Psi Delta Is Ic &" +
      "1.7117 332.0 71.818 24.466 0.480 32.573 81.295 0.89693 0.13733&" +
      "1.8936 288.0 70.124 27.655 0.553 36.165 82.206 0.94402 0.12922&" +
      "2.0832 308.0 68.057 30.472 0.454 34.512 85.186 0.93044 0.07836&" +
      "2.2987 289.0 69.799 30.368 -0.411 22.832 96.311 0.71093 -0.07863&" +
      "2.4938 247.0 71.092 8.927 -2.412 8.588 149.391 0.15037 -0.25417&" +
      "2.5940 255.0 71.669 -12.645 -3.145 10.299 216.927 -0.21136 -0.28123&" +
      "2.7652 237.0 71.443 -44.896 -3.040 24.605 252.150 -0.72067 -0.23208&" +
      "2.9964 228.0 79.873 -64.917 -2.062 37.807 263.278 -0.96199 -0.11339&" +
      "3.2612 213.0 68.775 -58.968 -1.501 38.730 265.846 -0.97358 -0.07071&" +
      "3.5145 218.0 67.684 -64.634 -3.931 35.646 258.976 -0.92968 -0.18112&" +
      "3.8199 230.0 71.475 -75.106 -10.961 32.007 245.691 -0.81921 -0.37004&" +
      "4.1608 259.0 72.902 -71.342 -32.059 31.062 218.819 -0.55412 -0.68873&" +
      "4.7145 258.0 73.019 83.358 -30.199 35.036 135.218 0.66224 -0.66729&" +
      "5.3863 255.0 73.923 77.167 6.674 38.304 84.361 0.96810 0.09558&" +
      "6.4245 401.0 69.966 -2.081 -49.227 28.320 187.084 -0.10300 -0.82886&" +
      "# MINIMA:&";
        JYMesFileParser parser = new JYMesFileParser(s);

        System.out.println("Create JYMesFileParser");
        try{
        parser.parseMesFile();
        System.out.println("Parsed JY file successfully");
        }
        catch(FileParsingException ex){
        System.out.println("Exception is thrown during parsing:: " +  ex.getInfo() + "  " + ex.getMsg());
        }

    }
}
