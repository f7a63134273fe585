/*
 * Builds a two-parameter map from a BIL map file. The rows are read with BilDataReader and split
 * into scan lines where the X coordinate first repeats. Each row's measured X and Y go into two
 * ParameterMaps, tagged with row and line indices. Angle and wavelength are set to fixed values,
 * not read from the file. main runs the parse interactively and exports one chosen line with
 * ExportLineScan.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class BilMapParser {

  // logging tool
  private static Category log = Category.getInstance (BilMapParser.class.getName());

  /**
   * Starting directory for the file chooser, under the working directory.
   */
  static String measurementPath = "";
  static {
    measurementPath = System.getProperty ("user.dir") + File.separator + "measurement" +
        File.separator;
  }

  List bilData;
  /**
   * Stays null until a parse completes, so early returns from parseData give null on a fresh
   * instance.
   */
  ElliDataMap dataMap;
  File file;

  public BilMapParser () {
  }

  public BilMapParser (File file){
    this.file = file;
  }
  private File promptForFile(){
    Handler hdl = Handler.instance();
    hdl.popMessage (new String[]{"You will be prompted to select Ellipsometry map files",
        "For parameters X, Y in Beaglehole text file format (map)",
        "All measurement information contains in one file"}, "Info prompt", "info");
    return hdl.getFile (measurementPath, "Please select BIL map file", "txt");
  }

  /**
   * Returns the index of the first later row whose X coordinate exactly equals the first row's,
   * which is the number of points per line. It returns 0 when none repeats. For X coordinates
   * 0,1,2,0,1,2 it returns 3. bilData must hold at least one row.
   */
  private int findFirstRepeatIndex () {
    int index = 0;
    int dataSize = bilData.size();
    BilData bd0 = (BilData) bilData.get (0);
    double firstX = bd0.getParameter (BilData.X_COORDINATE);
    BilData bd = null;
    for (int i = 1; i < dataSize; i++) {
      bd = (BilData) bilData.get (i);
      if (bd.getParameter (BilData.X_COORDINATE) == firstX) {
        index = i;
        break;
      }
    }
    return index;
  }

  public ElliDataMap parseData() {

    if (file == null)
      file = promptForFile();
    // A cancelled chooser returns null here, or the previous map if an earlier call succeeded.
    if (file == null) return dataMap;
    BilDataReader bdr = new BilDataReader();
    try {
      bilData = bdr.read (file);

    } catch (IOException ex) {
      log.error ("Problem parsing BIL file", ex);
      return null;
    }
    // A failed read is logged and gives null above; null data ends the parse here.
    if (bilData == null) return dataMap;
    int firstIndex = findFirstRepeatIndex ();
    // With no repeating X, all points are treated as one line.
    if (firstIndex == 0) firstIndex = bilData.size();
    // create two parameter maps: X and Y

    ParameterMap pmax = new ParameterMap (firstIndex);
    pmax.setParamName (ElliDerivConstants.X_LBL);
    pmax.setParamUnit ("au");

    ParameterMap pmay = new ParameterMap (firstIndex);
    pmay.setParamName (ElliDerivConstants.Y_LBL);
    pmay.setParamUnit ("au");

    int dataSize = bilData.size();
    BilData bbd = null;
    int lineIndex = 0;
    int rowIndex = 0;

    for (int j = 0; j < dataSize; j++) {

      if (rowIndex == firstIndex) {
        rowIndex = 0;
        lineIndex++;
      }
      bbd = (BilData) bilData.get (j);
      pmax.addPoint (bbd.getParameter (BilData.X_MEAS),
                     bbd.getParameter (BilData.X_COORDINATE),
                     bbd.getParameter (BilData.Y_COORDINATE),
                     rowIndex, lineIndex);
      pmay.addPoint (bbd.getParameter (BilData.Y_MEAS),
                     bbd.getParameter (BilData.X_COORDINATE),
                     bbd.getParameter (BilData.Y_COORDINATE),
                     rowIndex, lineIndex);

      rowIndex++;
    }

    dataMap = new ElliDataMap();
    dataMap.addParameter (pmax);
    dataMap.addParameter (pmay);
    // Fixed at 62.5 degrees and 530 nm regardless of file content.
    dataMap.setAngle (new Angle (Angle.DEGREE, 62.5));
    dataMap.setWavelength (new Wavelength (Wavelength.NM, 530.0));
    return dataMap;
  }

  /**
   * test methods go here
   * @param args String[]
   */
  public static void main (String[] args) {
    // configure logging
    Handler.instance().configureLog();
    // set look/feel
    Handler.instance().setLookFeel();


    ElliDataMap map = (new BilMapParser ()).parseData();
    if (map == null) return;
    String[] msgs = new String[] {"Please select line to export",
        "Total number of lines: "+map.getNumRows()};
    String slin = Handler.instance().popInputDialog (msgs, "0");
    // The typed text is parsed as a double and truncated to an int line index.
    ExportLineScan ds = new ExportLineScan (map, (int)UtilsLeo.stringToDouble (slin),
                                            "Bil data");
    if (ds.writeLineScan()) {
      log.info ("Saved successfully");
    }

  }
}
