/*
 * Writes one scan line of an ElliDataMap to a text file as one block per position: a header with
 * the measurement name, the point's location and column names, then a row of wavelength, angle and
 * the position's values. exportLine targets a file next to a template and writeLineScan targets
 * the base class's batch-measurement file. Both build the text through buildOutput, which groups
 * the line's point arrays by position and passes each group to writePoints.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.ParameterMap.Point;

public class ExportLineScan extends FileWriterBase {
  private static Category logger = Category.getInstance(ExportLineScan.class.getName());
  ElliDataMap dataMap;
  String measurementName;
  int lineNumber;
  File currentFile;

  public ExportLineScan(ElliDataMap inDataMap, int inLineNumber,
                        String inMeasurementName) {
    dataMap = inDataMap;
    lineNumber = inLineNumber;
    measurementName = inMeasurementName;
  }

  /**
   * Sets lineNumber before building, so each call can export a different line. Returns false with
   * nothing written when the template is null, and false after logging when writing fails; the
   * target is overwritten, not appended.
   */
  public boolean exportLine(File inTemplate, int lineNum) {
    lineNumber = lineNum;
    boolean bRet = false;
    if(inTemplate != null) {
      currentFile = inTemplate;
      String oldName = super.getFileName(currentFile.getName());
      if(oldName.indexOf(String.valueOf(lineNumber)) == -1){
        int i = oldName.indexOf('.');
        String newName = oldName.substring(0, i) + "_"
                + String.valueOf(lineNumber) + oldName.substring(i);
        String parent = currentFile.getParent();
        currentFile = new File(parent, newName);
      }
      FileWriter out = null;
      try {
        out = new FileWriter(currentFile.getPath(), false);
        out.write(buildOutput().toString());
        out.flush();
        out.close();
        bRet = true;
      }
      catch(Exception e) {
        logger.error("Problem writing out spectrum", e);
        bRet = false;
      }
      finally {
        closeWriter(out);
      }
    }
    return bRet;
  }

  public File getCurrentFile() {
    return currentFile;
  }

  /**
   * Uses a local variable, so the currentFile field and getCurrentFile are not updated here.
   * Returns false when the base class gives no file.
   */
  public boolean writeLineScan() {
    boolean bRet = false;
    File currentFile = getFile(BATCH_MEASUREMENT);
    if(currentFile != null) {
      FileWriter out = null;
      try {
        out = new FileWriter(currentFile.getPath(), false);
        out.write(buildOutput().toString());
        out.flush();
        out.close();
        bRet = true;
      }
      catch(Exception e) {
        logger.error("Problem writing out spectrum", e);
        bRet = false;
      }
      finally {
        closeWriter(out);
      }
    }
    return bRet;
  }

  private void writeHeader(StringBuffer v, String locString) {
    v.append(TFC_TAG);
    v.append(SEPARATOR);
    v.append("#");
    v.append(measurementName);
    v.append(SEPARATOR);
    v.append("#Location: ");
    v.append(locString);
    v.append(SEPARATOR);
    v.append("Wavelength");
    v.append(":");
    v.append("Angle");
    List l = dataMap.getParameters();
    for (int j = 0, size = l.size(); j < size; j++) {
      v.append(":");
      v.append(((ParameterMap) l.get(j)).getParamName());
    }
    v.append(SEPARATOR);
    v.append("nm-deg");
    v.append(SEPARATOR);

  }

  /**
   * Needs at least one row and no row shorter than the first. Element [i][j] moves to [j][i], so 2
   * rows of 3 give 3 rows of 2.
   */
  private Point[][] transpose(Point inData[][]) {
    int len0 = inData.length;
    int len1 = inData[0].length;
    Point out[][] = new Point[len1][len0];
    for (int i = 0; i < len0; ++i)
      for (int j = 0; j < len1; ++j)
        out[j][i] = inData[i][j];
    return out;
  }

  /**
   * With one array, each non-null point becomes its own block. With several, the arrays are
   * transposed so each row holds one position's point from every array, and a row is written only
   * if none is null. For example, two arrays of three points give three blocks with two value
   * columns.
   */
  private StringBuffer buildOutput() {
    StringBuffer v = new StringBuffer();
    List line = dataMap.getLine(lineNumber);
    int len1;
    int lineSize = line.size();
    Point[] points = (Point[]) line.get(0);
    if (lineSize == 1) {
      len1 = points.length;
      for (int i = 0; i < len1; i++) {
        if (points[i] != null) {
          Point[] point = new Point[1];
          point[0] = points[i];
          writePoints(v, point);
        }
      }
    }
    else {
      Point[][] pointMatrix = new Point[lineSize][points.length];
      // toArray fills the matrix with the list's own arrays, replacing the rows allocated above.
      line.toArray(pointMatrix);
      Point[][] transPoints = transpose(pointMatrix);
      len1 = transPoints[0].length;
      int len0 = transPoints.length;
      for (int i = 0; i < len0; i++) {
        boolean good = true;
        for (int j = 0; j < len1; j++) {
          if (transPoints[i][j] == null) {
            good = false;
            break;
          }
        }
        if (good) {
          writePoints(v, transPoints[i]);
        }
      }
    }
    return v;
  }

  /**
   * The header location comes from the first point only. The value columns take value 0 of each
   * point, rounded to 4 digits, after the map's wavelength in nm and angle in degrees.
   */
  private void writePoints(StringBuffer v, Point[] inPoints) {
    for (int n = 0; n < inPoints.length; n++) {
      if (inPoints[n] == null)
        return;
    }
    // indices 1 and 2 hold the x and y location of the point
    String locString = String.valueOf(inPoints[0].getValue(1)) + "," +
        String.valueOf(inPoints[0].getValue(2));
    v.append(SEPARATOR);
    writeHeader(v, locString);
    v.append(UtilsLeo.trimDoubleToString(dataMap.getWavelength().getValue(Wavelength.NM),
                                         Wavelength.getSignDigit(Wavelength.NM)));
    v.append(TOKEN);
    v.append(UtilsLeo.trimDoubleToString(dataMap.getAngle().getValue(Angle.DEGREE),
                                         Angle.getSignDigit(Angle.DEGREE)));
    for (int n = 0; n < inPoints.length; n++) {
      v.append(TOKEN);
      v.append(UtilsLeo.trimDoubleToString(inPoints[n].getValue(0), 4));
    }
    v.append(SEPARATOR);
  }
}
