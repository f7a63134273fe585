package lordano.utils.parse;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.utils.Handler;

/**
 * <p>Description: The class is responsible for parsing the BIL file,
 * including files with several series separated by "BEGINSERIES".</p>
 *
 */
public class BilFileParser extends BilMesFileParser {

  // logging tool
  private static Category log = Category.getInstance (BilFileParser.class.getName());


  /**
   * Holds contents of the file
   */
  private String fileContent;

  /**
   * Constructor
   * @param formContent - String content or file
   * @param fname - path to the file
   */
  public BilFileParser (String formContent, String fname) {
    super (formContent, fname);
    // Kept here because the superclass field is private, and parseMesFile needs the full text to
    // split the series.
    fileContent = formContent;

  }

  /**
   * Verifies if the file content is right format
   * @param cont - String values
   * @return boolean
   */
  public static boolean isValidFormat (String cont) {
    // Only text before the first '&' is searched. Content with no '&' gives idx = -1, so every
    // lastIndexOf returns -1 and the content is rejected.
    int idx = cont.indexOf ('&');
    return (cont.lastIndexOf ('#', idx) != -1 ||
            cont.lastIndexOf ("Beaglehole", idx) != -1 ||
            cont.lastIndexOf ("BEGINSERIES", idx) != -1);
  }

  /**
   * Parses the string content of the file and returns set of elliso data.
   *
   * @return - vector with elliso Data
   * @throws FileParsingException in case an I/O problem occurred
   */
  public Vector parseMesFile () throws FileParsingException {
    // Without a series marker the whole content is a single series.
    if (fileContent.indexOf ("BEGINSERIES") == -1)
      return super.parseMesFile();

    // do some separation
    ArrayList als = new ArrayList();

    StringBuffer sb = null;
    // Consecutive '&' produce no empty tokens. The content must begin with a BEGINSERIES part,
    // since sb is created only there.
    StringTokenizer st = new StringTokenizer (fileContent.trim(), "&");
    String apart = null;
    while (st.hasMoreElements()) {
      apart = st.nextToken();
      if (apart.indexOf ("BEGINSERIES") != -1) {
        if (sb != null)
          als.add (sb.toString());
        // start a new file content
        sb = new StringBuffer();
        continue;
      }
      // Each part is rewrapped in its own pair, so "BEGINSERIES&a&b" becomes "&a&&b&".
      sb.append ("&");
      sb.append (apart);
      sb.append ("&");
    }
    if (sb != null) als.add (sb.toString());

    // now iterate

    Vector out = null;
    int size = als.size ();
    out = new Vector (size);
    Vector vl = null;
    for (int i = 0; i < size; i++) {
      // Each series is parsed by the base parser in turn. Every result holds one ElliSpectrum[],
      // so out gets one array per series.
      setFileString ( (String) als.get (i));
      vl = super.parseMesFile();
      out.add (vl.firstElement());
    }

    return out;
  }

  public static void main (String[] args) {
    // configure logging
    Handler.instance().configureLog();

    String mes = System.getProperty ("user.dir") +File.separator +
          "measurement" +File.separator+ "test_batch.bil";
    File mesFile = new File (mes);
    if (!mesFile.exists()) {
      log.warn ("Mes File does not exist");
      return;
    }
    BilFileParser mfp = new BilFileParser (FileReaderHelper.readFileToString (
        mesFile), mesFile.getPath());
    Vector vl = null;
    try {
      log.info ("start parsing the file");
      vl = mfp.parseMesFile();

    } catch (FileParsingException ex) {
      log.error ("Error parsing", ex);
      return;
    }
    log.info ("Parsing is done");
    log.info ("Number of Spectra = " +vl.size ());

  }
}
