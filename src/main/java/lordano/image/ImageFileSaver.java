package lordano.image;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;

import org.apache.log4j.Category;

import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: saves an image, or a composite panel (image with calibration bar) as a
 * picture, in jpeg, gif, png, tiff, zipped tiff, bmp or raw format</p>
 */
public class ImageFileSaver {
  private static Category logger = Category.getInstance(ImageFileSaver.class.getName());
  private static final String[] STANDARD = {"jpeg", "gif", "png", "tiff", "tiff_zip", "bmp"};
  private static final String[] EXTENSIONS = {".jpg", ".gif", ".png", ".tif", ".zip", ".bmp"};
  private ImagePlus m_target;
  private String m_format;
  private File m_file;

  public ImageFileSaver() {
  }

  /**
   * Picture formats, which a composite panel can be saved in too.
   */
  public boolean isStandardImage(String format) {
    for (int i = 0; i < STANDARD.length; i++)
      if (STANDARD[i].equals(format)) return true;
    return false;
  }

  public void setTarget(ImagePlusEigen image) {
    m_target = image;
  }

  /**
   * The panel is saved as an RGB picture of what it shows.
   */
  public void setTarget(JComponent panel) {
    if (panel == null) return;
    BufferedImage bi = new BufferedImage(Math.max(panel.getWidth(), 1), Math.max(panel.getHeight(), 1),
                                         BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    panel.paint(g);
    g.dispose();
    m_target = new ImagePlus("composite", bi);
  }

  public boolean hasTarget() {
    return m_target != null;
  }

  /**
   * Checks that the target can be written in the format; tells the user if not.
   */
  public boolean isValid(String format) {
    if (m_target == null) return false;
    if (!isStandardImage(format) && !format.equals("raw")) return false;
    if (format.equals("raw") && m_target.getBitDepth() == 24) {
      String[] msg = {"Raw data can be saved for grey value images only"};
      Handler.instance().popMessage(msg, "Invalid format", "warning");
      return false;
    }
    return true;
  }

  /**
   * Asks the file to write.
   */
  public boolean prepareFile(String format) {
    m_format = format;
    String dir = (String)CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_dir");
    String ext = format.equals("raw") ? ".raw" : EXTENSIONS[indexOf(format)];
    String name = m_target.getTitle();
    m_file = Handler.instance().saveFile(dir, "Save image as " + format, name + ext);
    if (m_file == null) return false;
    if (m_file.getName().indexOf('.') == -1) m_file = new File(m_file.getPath() + ext);
    CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "image_dir", m_file.getParent());
    return true;
  }

  private int indexOf(String format) {
    for (int i = 0; i < STANDARD.length; i++)
      if (STANDARD[i].equals(format)) return i;
    return -1;
  }

  public boolean saveImage() {
    if (m_file == null || m_target == null) return false;
    FileSaver fs = new FileSaver(m_target);
    String path = m_file.getPath();
    boolean ok;
    if (m_format.equals("jpeg")) ok = fs.saveAsJpeg(path);
    else if (m_format.equals("gif")) ok = fs.saveAsGif(path);
    else if (m_format.equals("png")) ok = fs.saveAsPng(path);
    else if (m_format.equals("tiff")) ok = fs.saveAsTiff(path);
    else if (m_format.equals("tiff_zip")) ok = fs.saveAsZip(path);
    else if (m_format.equals("bmp")) ok = fs.saveAsBmp(path);
    else ok = fs.saveAsRaw(path);
    if (!ok) logger.error("Problem saving " + path + " as " + m_format);
    return ok;
  }
}
