package lordano.utils.parse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;

/**
 * <p>Description: The class is responsible for parsing the BIL file.
 * Consecutive data points measured at the same angle (or at the same wavelength)
 * are grouped into one spectrum.</p>
 **/
public class BilMesFileParser implements ParseMesFile {
  // logging tool
  private static Category log = Category.getInstance (BilMesFileParser.class.
      getName());

  /**
   * Pairs a copy of a spectrum template with the number of consecutive data points that belong to
   * it. If cloning fails, spectrum stays null.
   */
  class Spec {
    ElliSpectrum spectrum;
    int count;

    Spec (ElliSpectrum sp) {
      try {
        spectrum = (ElliSpectrum) sp.clone();
      }
      catch (CloneNotSupportedException ex) {
        log.error ("This should never happen", ex);
      }
    }

    void setCount (int count) {
      this.count = count;
    }

    int getCount () {
      return count;
    }

    ElliSpectrum getSpectrum () {
      return spectrum;
    }
  }

  /**
   * the instance of File with data
   */
  File file;

  /**
   * path string or file name
   */
  String path;

    /**
     * Holds contents of the file
     */
    private String fileString;

    /**
     * Holds the header (prefix) part of the file
     */
    private String header;

    /**
     * Number of fields in data portion of the file.
     */
    private int numberFields;

    /**
     * Both constructors select the X and Y parameters.
     */
    private Vector selectParams;

  /**
   * Constructor takes the file in File format
   * @param mesFile - the file to be parsed (File object)
   */
  public BilMesFileParser (File mesFile) {
     file = mesFile;

     selectParams = new Vector (3);
     selectParams.add ("X");
     selectParams.add ("Y");
  }

  /**
   * Constructor taking a string with the contents of file.
   * Additionally takes the path to the file
   * @param fileString - String
   * @param fname - String
   */
  public BilMesFileParser (String fileString, String fname) {
    this.fileString = fileString;
    path = fname;
    selectParams = new Vector (3);
    selectParams.add ("X");
    selectParams.add ("Y");
  }

  /**
   * This takes effect only when file is null, because parseMesFile reads the File in preference to
   * the string.
   */
  protected void setFileString(String fileString){
    this.fileString = fileString;
  }

  /**
   * Parses the string content of the file and returns set of elliso data
   * @return - vector with an array of spectra, or null if there is no data
   *
   * @throws FileParsingException - in case an I/O problem occurred
   */

  public Vector parseMesFile () throws FileParsingException {
    BilDataReader bdr = null;
    List bd =null;
    try {

      bdr = new BilDataReader();
      if (file != null) bd = bdr.read (file);
      else bd = bdr.read (fileString, path);
      // Header and field count are kept for applyHeader.
      header = bdr.getHeader();
      numberFields = bdr.getNumberFields();

    }
    catch (IOException ex) {
      throw new FileParsingException("Exception reading BIL file", ex.getMessage());
    }
    // An empty file gives null rather than an empty Vector.
    if (bd.isEmpty ()) return null;

    return createSpectrum (bd);
  }

  /**
   * Parses the header and sets the spectrum attributes
   * @param spec - ElliSpectrum where the header info to be placed to
   * @param bd - data point holding the additional values
   */
  private void applyHeader (ElliSpectrum spec, BilData bd) {
    // The header is split on the characters of new_line. Lines without ':' are skipped. A matching
    // line stores its text from the colon onward, so "Notes: test" stores ": test". Matching is a
    // case-sensitive substring test, so one line can set several slots.
    StringTokenizer st = new StringTokenizer (header, BilDataReader.new_line);
    ElliSpectrum.SpecAttribution spat = spec.getAttributes();
    String tk = null;
    while (st.hasMoreTokens()) {
      tk = st.nextToken ();
      if (tk == null || tk.equals ("")) continue;
      if (tk.indexOf (":") == -1) continue;
      if (tk.indexOf ("time") != -1) {
        spat.setValue (tk.substring (tk.indexOf (":")), ElliSpectrum.SpecAttribution.DATE);
      }

      if (tk.indexOf ("User")!= -1) {
        spat.setValue (tk.substring (tk.indexOf (":")), ElliSpectrum.SpecAttribution.USER_NAME);
      }
      if (tk.indexOf ("Notes") != -1) {
        spat.setValue (tk.substring (tk.indexOf (":")), ElliSpectrum.SpecAttribution.COMMENT);
      }
    }
    // add the additional fields as attributes when present
    if (numberFields == 10) {
      double[] arr = new double [2];
      arr[0] = bd.getParameter (BilData.X_COORDINATE);
      arr[1] = bd.getParameter (BilData.Y_COORDINATE);
      spat.setValue (arr, ElliSpectrum.SpecAttribution.LOCATION);
    }
  }

  /**
   * The main method doing the job
   *
   * @param data - List<BilData>
   * @return Vector holding an array of ElliSpectrum
   */
  protected Vector createSpectrum (List data) {

    // createSpecs reads data.get(0), so data must not be empty.
    ArrayList specs = createSpecs (data);
    if (specs.isEmpty()) {
      log.info ("no data available");
      return null;
    }
    Spec spec = null;
    BilData bd = null;
    ArrayList aspecs = new ArrayList();

    ElliSpectrum lspec = null;
    ElliVariable ev = null;

    int index = 0;
    for (Iterator i = specs.iterator(); i.hasNext(); ) {
      spec = (Spec) i.next();
      lspec = spec.getSpectrum();
      // index points at the first data point of the current spectrum.
      applyHeader (lspec, (BilData) data.get (index));
      int cnt = spec.getCount();
      // This spectrum takes points index to index+cnt-1, because the counts from createSpecs
      // describe consecutive runs in list order.
      for (int j = index; j < index+cnt; j++) {
        bd = (BilData) data.get (j);
        ev = new ElliVariable (new XY_Parameter (bd.getx(), XY_Parameter.X),
                               new XY_Parameter (bd.gety(), XY_Parameter.Y));
      // "Wavelength" means the angle is fixed, so the points are keyed by wavelength.
      if (lspec.m_type.equals ("Wavelength")){
        lspec.addPoint (new Wavelength (Wavelength.NM, bd.getWavelength()),
                        ev, null, null, bd.getTime(),
                        true);

      } else { // angle
        lspec.addPoint (new Angle (Angle.DEGREE, bd.getAngle()),
                        ev, null, null, bd.getTime(),
                        true);
      }
      }// for
      index += cnt;
      aspecs.add (lspec);
    }
    if (aspecs.isEmpty()) return null;

    // The Vector always holds one element, the whole array; BilFileParser relies on this by
    // calling firstElement.
    Vector list = new Vector (1);
    ElliSpectrum[] las = new ElliSpectrum[aspecs.size()];
    aspecs.toArray (las);
    list.add (las);
    if (path == null) path = file.getPath();
    // BilFileExport reads this record back to find the file it rewrites.
    CacheMgr.instance().getCurrentCache().addCacheRecord (Cache.DIRECTORY,
        "bil_path", path);

    return list;
  }

  /**
   * Splits the data into groups of points belonging to one spectrum
   * @param data - List of all data points
   * @return ArrayList of Spec entries
   */
  private ArrayList createSpecs (List data) {
    ArrayList list = new ArrayList();
    BilData bd = (BilData) data.get (0);
    int count = data.size(); // number of data points
    // the data contains only one point then
    if (count == 1) {
        ElliSpectrum bilSpec = new ElliSpectrum();
        bilSpec.setFixedVarType ("Angle");
        bilSpec.setFixedVarValue (new Angle (Angle.DEGREE, bd.getAngle()));
        bilSpec.setValueType (ElliSpectrum.ELLIPSOMETRY);
        bilSpec.setID ("bil");
        bilSpec.setSelectParam (selectParams);
        bilSpec.m_type = "Wavelength";
        addSpec (list, bilSpec, 1);
      return list;
    }

    boolean fixedWave = false;
    boolean fixedAngle = false;
    int pCount = 1;
    ElliSpectrum bilSpec = new ElliSpectrum();
    bilSpec.setID ("bil");
    bilSpec.setValueType (ElliSpectrum.ELLIPSOMETRY);
    bilSpec.setSelectParam (selectParams);

    BilData bdp = null;
    // first point of the current spectrum
    BilData rbd = (BilData) data.get (0);

    for (int i = 1; i < count; i++) {
      bdp = (BilData) data.get (i);
      // The first two points of a spectrum decide its type. Angles within 0.01 mean a fixed angle,
      // otherwise a fixed wavelength, so 70.000 and 70.005 count as a fixed angle. The second
      // point always joins the spectrum.
      if (!fixedWave & !fixedAngle) {
        log.info ("First angle= "+rbd.getAngle() + " Second Angle="+
                  bdp.getAngle());
       if (Math.abs (bdp.getAngle() - rbd.getAngle()) < 0.01) {
          fixedAngle = true;
          bilSpec.setFixedVarType ("Angle");
          bilSpec.setFixedVarValue (new Angle (Angle.DEGREE, rbd.getAngle()));
          bilSpec.m_type = "Wavelength";
          log.info ("Is fixed angle");
        }
        else {
          fixedWave = true;
          bilSpec.setFixedVarType ("Wavelength");
          bilSpec.setFixedVarValue (new Wavelength (Wavelength.NM, rbd.getWavelength()));
          bilSpec.m_type = "Angle";
          log.info ("Is fixed Wavelength");
        }
        pCount++;
        if (i == count - 1) addSpec (list, bilSpec, pCount);

        continue;
      }
      boolean cont=false;
      // Later points are compared with the spectrum's first point, not the previous one. So angles
      // 70.000, 70.006, 70.012 split at the third point, which differs from the first by 0.012.
      if (fixedAngle) {
        if (Math.abs (bdp.getAngle() - rbd.getAngle()) < 0.01) cont = true;
      }
      else {
        if (Math.abs (bdp.getWavelength() - rbd.getWavelength()) < 0.01) {
          cont = true;
        }
      }
      if (cont) {
        // The last data point closes the current spectrum.
        if (i == count-1) {
          ++pCount;
          addSpec (list, bilSpec, pCount);
        }
        else ++pCount;
      }  else {
        // The point that breaks the run becomes the first point of the next spectrum, and that
        // spectrum's type is decided again on the next pass, or set as for a single point when it
        // is the last data point.
        addSpec (list, bilSpec, pCount);
        pCount = 1;
        bilSpec = new ElliSpectrum();
        bilSpec.setID ("bil");
        bilSpec.setValueType (ElliSpectrum.ELLIPSOMETRY);
        bilSpec.setSelectParam (selectParams);
        fixedWave = fixedAngle = false;
        rbd = new BilData (bdp);
        if (i == count - 1) {
          bilSpec.setFixedVarType ("Angle");
          bilSpec.setFixedVarValue (new Angle (Angle.DEGREE, bdp.getAngle()));
          bilSpec.m_type = "Wavelength";
          addSpec (list, bilSpec, 1);
        }
      }
    }
    log.info ("Complete analyzing the data");
    return list;
  }

  private void addSpec (ArrayList list, ElliSpectrum bilSpec, int pCount) {
    Spec spec;
    spec = new Spec (bilSpec);
    spec.setCount (pCount);
    list.add (spec);
  }

  /**
   * TEST
   * @param args String[]
   */
  public static void main (String[] args) {
    // configure logging
    Handler.instance().configureLog();

    String mes = System.getProperty ("user.dir") +File.separator+ "measurement" +
          File.separator+ "test.bil";
    File mesFile = new File (mes);
    if (!mesFile.exists()) {
      log.warn ("Mes File does not exist");
      return;
    }
    BilMesFileParser mfp = new BilMesFileParser (mesFile);
    try {
      log.info ("start parsing the file");
      mfp.parseMesFile();

    } catch (FileParsingException ex) {
      log.error ("Error parsing", ex);
      return;
    }

    log.info ("Parsing is done");


  }

}
