/*
 * Writes fitted values back into the measurement file whose path is stored in the current cache
 * under "bil_path". The file is read with BilDataReader, and its header and field count are kept.
 * A ".bak" copy is written with BilDataWriter.writeFull. The x-fitted and y-fitted columns are
 * then filled from the fitted points and the original file is rewritten. Each failure is logged,
 * shown as a Handler popup and returns false; success shows an info popup and returns true.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;

public class BilFileExport {

    // logging tool
  private static Category log = Category.getInstance (BilFileExport.class.getName());

  public static boolean ExportBilFile (List fittedPoints) {
    CacheMgr mgr = CacheMgr.instance ();
    Object comment = mgr.getCurrentCache().getRecord (Cache.DIRECTORY, "bil_path");
    String apath = null;
    if (comment != null) apath = (String) comment;
    // With no stored path there is nothing to rewrite, so the export stops before any file is
    // touched.
    if (apath == null || apath.equals ("")) {
      log.info ("Original file path is not available");
      return false;
    }
    File bil = new File (apath);
    // first check if file exists
    if (!bil.exists()) {
      String[] msgs = new String[5];
      msgs[0] = "File with original measured data";
      msgs[1] = "Is NOT found in the following location:";
      msgs[2] = bil.getPath();
      msgs[3] = "Please place the file back in this location";
      msgs[4] = "And try again";
      log.error ("Original measurement file not found: " + bil.getPath());
      Handler.instance().popMessage (msgs,
        "Cannot find BIL measurement file", "error");

      return false;
    }

    BilDataReader bd = new BilDataReader();
    List list = null;
    try {
      list = bd.read (bil);
    } catch (IOException ex1) {

      log.error ("Problem Reading Original measurement file", ex1);
      String[] msgs = new String[4];
      msgs[0] = "Problem reading or accessing";
      msgs[1] = "Original measurement file";
      msgs[2] = "Please check that file is not used by another application";
      msgs[3] = ex1.getMessage();
      Handler.instance().popMessage (msgs,
        "Cannot read BIL measurement file", "error");
      return false;
    }
    // get header
    String header = bd.getHeader();
    // backup the file
    comment = new File (bil.getPath() + ".bak");
    // The backup is written before the original is overwritten, so a failed backup leaves the
    // original file unchanged.
    try {
      BilDataWriter bw = new BilDataWriter();
      // Carrying over the field count keeps the optional columns that were read: above 7 the
      // sequence column is written, and above 8 the two extra values are too.
      bw.setNumberFields (bd.getNumberFields());
      bw.writeFull ( (File) comment, header, list);
    } catch (IOException ex) {
      log.error ("Problem backing up the data", ex);
      String[] msgs = new String[4];
      msgs[0] = "Problem writing to the file:";
      msgs[1] = ( (File) comment).getPath();
      msgs[2] = ex.getMessage();
      msgs[3] = "Please the problem and try again";
      Handler.instance().popMessage (msgs,
                                     "Problem Wrinting the Data", "error");
      return false;
    }
    if (writeFittedData (list, fittedPoints, header, bil, bd.getNumberFields())) {
      String[] ms = new String[4];
      ms[0] = "Data was saved sucessfully to:";
      ms[1] = bil.getPath();
      ms[2] = "Original file backup is";
      ms[3] = bil.getName () + ".bak";
      Handler.instance().popMessage (ms, "Saved Successfully", "info");
      return true;
    }
    return false;
  }

  /**
   * Fitted points are used in pairs, two per data row, and each one is routed by its unit: X goes
   * to xFitted, anything else to yFitted. For example, row 0 takes fPoints 0 and 1, and row 1
   * takes fPoints 2 and 3. fPoints must hold at least twice as many entries as list. If both
   * points of a pair share a unit, the second overwrites the first and the other column keeps its
   * value as read.
   */
  private static boolean writeFittedData (List list, List fPoints,
                                      String header, File file, int numbField) {
    ElliPt apt = null;
    ElliPt bpt = null;
    int index = 0;
    BilData data;
    for (Iterator i = list.iterator(); i.hasNext();) {
      data = (BilData) i.next();
      apt = (ElliPt) fPoints.get (index);
      if (apt.getUnit() == ElliPt.X) {
        data.setxFitted (apt.getValue());
      } else
        data.setyFitted (apt.getValue());
      index++;
      bpt = (ElliPt) fPoints.get (index);
      if (bpt.getUnit() == ElliPt.X) {
        data.setxFitted (bpt.getValue());
      } else
        data.setyFitted (bpt.getValue());
      index++;
    }
    try {
      BilDataWriter bw = new BilDataWriter();
      bw.setNumberFields (numbField);
      // The header and data read earlier are written back with the fitted columns replaced.
      bw.writeFull (file, header, list);
      return true;
    } catch (IOException ex) {
      log.error ("Problem writing the data", ex);
      String[] msgs = new String[4];
      msgs[0] = "Problem writing to the file:";
      msgs[1] = file.getPath();
      msgs[2] = ex.getMessage();
      msgs[3] = "Please the problem and try again";
      Handler.instance().popMessage (msgs,
                                     "Problem Wrinting the Data", "error");
      return false;
    }
  }
}
