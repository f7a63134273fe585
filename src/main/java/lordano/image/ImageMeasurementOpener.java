/*
 * Reads measurement maps from a text file the user picks. The constructor asks for the file and
 * remembers its folder. getFileData parses the file through ImageReaderRouter, then asks for
 * quantity, wavelength and angle for each map that names no measured quantity, and drops maps for
 * which that fails. checkConvention warns about maps whose values fall outside the expected range
 * for their quantity. It examines the maps kept by getFileData in the shared field, so it reports
 * nothing until getFileData has run.
 */
package lordano.image;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.FileReadException;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: imports measurement maps from a text file (see ImageReaderRouter for the
 * format). Maps of the file that do not name their measured quantity and conditions are asked
 * for them</p>
 */
public class ImageMeasurementOpener {
  private static Category logger = Category.getInstance(ImageMeasurementOpener.class.getName());
  private File m_file;
  private MiniProgressPanel m_meter;
  private ImagePlusEigen[] m_maps;

  /**
   * @param source 0: the user chooses the file
   */
  public ImageMeasurementOpener(int source) {
    String dir = (String)CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_dir");
    m_file = Handler.instance().getFile(dir, "Please select measurement map file", null);
    // The folder is stored only when a file was chosen, so a cancelled dialog keeps the last
    // folder for next time.
    if (m_file != null)
      CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "image_dir", m_file.getParent());
  }

  public boolean isValid() {
    return m_file != null && m_file.isFile();
  }

  public void setProgress(MiniProgressPanel meter) {
    m_meter = meter;
  }

  /**
   * @return ImagePlusEigen[] of the maps read
   */
  public Object getFileData() throws FileReadException {
    if (!isValid()) throw new FileReadException("No measurement file selected", "Please select a file");
    try {
      // The inner finally closes the reader even when parsing fails; an IOException from reading
      // or closing is logged and turned into a FileReadException.
      Reader in = new FileReader(m_file);
      try {
        m_maps = new ImageReaderRouter(m_meter).readText(in, m_file.getName(), m_file.getPath());
      } finally {
        in.close();
      }
    } catch (IOException e) {
      logger.error("Problem reading " + m_file, e);
      throw new FileReadException("Problem reading file " + m_file.getName(), e.getMessage());
    }
    if (m_maps == null) throw new FileReadException("No data found in " + m_file.getName(),
                                                    "Please check the data format");
    ArrayList out = new ArrayList();
    for (int i = 0; i < m_maps.length; i++) {
      ImageDataAttributes attr = m_maps[i].getAttributes();
      // A map is kept only if it already names its quantity or the user supplies the quantity and
      // conditions now; otherwise it is left out of the result.
      if (!attr.isMeasurement() && !askConditions(m_maps[i])) continue;
      out.add(m_maps[i]);
    }
    m_maps = (ImagePlusEigen[])out.toArray(new ImagePlusEigen[out.size()]);
    // An empty result, for example when every map was dropped, is returned as null rather than as
    // an empty array.
    return m_maps.length == 0 ? null : m_maps;
  }

  private boolean askConditions(ImagePlusEigen map) {
    String[] msg = {"Map " + map.getTitle() + " does not name its measured quantity",
                    "Please select the quantity"};
    String q = Handler.instance().popInputSelectDialog(msg, "Measured quantity", ElliPt.Label, ElliPt.Label[ElliPt.PSI]);
    if (q == null) return false;
    String[] msg2 = {"Wavelength [nm] and angle of incidence [deg] of map " + map.getTitle(),
                     "for example: 632.8 70"};
    String cond = Handler.instance().popInputDialog(msg2, "Measurement conditions");
    if (StringUtils.isEmpty(cond)) return false;
    // Spaces, tabs, commas and semicolons all separate the numbers, so "632.8, 70" and "632.8 70"
    // both give wavelength 632.8 and angle 70. A single number leaves parts[1] out of range; the
    // catch below turns that into the warning and the map is dropped.
    String[] parts = StringUtils.split(cond, " \t,;");
    try {
      map.getAttributes().setMeasurement(UtilsLeo.containString(ElliPt.Label, q),
                                         UtilsLeo.stringToDouble(parts[0]),
                                         UtilsLeo.stringToDouble(parts[1]));
      map.setAttributes(map.getAttributes());
      return true;
    } catch (Exception e) {
      String[] err = {"Invalid measurement conditions: " + cond};
      Handler.instance().popMessage(err, "Measurement conditions", "warning");
      return false;
    }
  }

  /**
   * Checks the values of the imported maps against the conventions of the program: Psi in
   * 0..90 deg, Delta in 0..360 deg, intensities in percent (0..100). Tells the user of maps
   * that break them.
   */
  public void checkConvention() {
    if (m_maps == null) return;
    ArrayList msg = new ArrayList();
    for (int i = 0; i < m_maps.length; i++) {
      ImageDataAttributes attr = m_maps[i].getAttributes();
      // Min and max are recomputed from the pixels, so the check uses the data range and not a
      // display range set earlier.
      m_maps[i].getProcessor().resetMinAndMax();
      double min = m_maps[i].getProcessor().getMin();
      double max = m_maps[i].getProcessor().getMax();
      int f = attr.getFormat();
      // The lower bound is 0 for every checked quantity, and quantities other than Psi, Delta and
      // the six intensities are skipped. A Psi map spanning -1 .. 85 is reported because its
      // minimum is below 0.
      double lo = 0, hi;
      if (f == ElliPt.PSI || f == ElliPt.PSI_T) hi = 90;
      else if (f == ElliPt.DEL || f == ElliPt.DEL_T) hi = 360;
      else if (f == ElliPt.R_TOT || f == ElliPt.R_P || f == ElliPt.R_S ||
               f == ElliPt.T_TOT || f == ElliPt.T_P || f == ElliPt.T_S) hi = 100;
      else continue;
      if (min < lo || max > hi)
        msg.add(m_maps[i].getTitle() + ": " + ElliPt.Label[f] + " values " + min + " .. " + max +
                " outside " + lo + " .. " + hi);
    }
    if (!msg.isEmpty()) {
      // The heading goes to the front and the hint to the end, so the per-map lines appear between
      // them in a single warning.
      msg.add(0, "Some imported values do not follow the program's conventions");
      msg.add("Psi and Delta are expected in degrees, intensities in percent");
      Handler.instance().popMessage((String[])msg.toArray(new String[msg.size()]), "Data convention", "warning");
    }
  }
}
