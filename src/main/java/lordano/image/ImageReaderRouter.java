package lordano.image;

import ij.ImagePlus;
import ij.io.Opener;
import ij.process.FloatProcessor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.UtilsLeo;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: routes a file or stream to its reader. Text files are text images: rows of
 * numbers separated by blanks, tabs, commas or semicolons. A text image whose header lines
 * ('#' key=value) name the measured quantity is a measurement map:</p>
 * <pre>
 * # name=wafer_psi
 * # quantity=Psi          (an ElliPt label: Psi, Delta, Reflectance, Rp, Rs ...)
 * # wavelength=632.8      (nm)
 * # angle=70              (degrees of incidence)
 * 12.1 12.3 ...
 * </pre>
 * A new "# name=" line after data starts the next map of the file. Every other format
 * (tiff, zipped tiff, jpeg, gif, png, bmp, pgm, fits, dicom, raw ImageJ formats) is read by ImageJ.
 */
public class ImageReaderRouter {
  private static Category logger = Category.getInstance(ImageReaderRouter.class.getName());
  private static final String[] TEXT_TYPES = {".txt", ".csv", ".dat", ".text", ".map"};
  private MiniProgressPanel m_meter;

  public ImageReaderRouter(MiniProgressPanel meter) {
    m_meter = meter;
  }

  /**
   * Reads the file; null when it cannot be read.
   * @param dir directory with a trailing separator
   * @param name file name
   */
  public ImagePlusEigen[] openImage(String dir, String name) {
    String path = dir + name;
    info("Reading " + name);
    try {
      if (isTextFile(name)) {
        Reader r = new FileReader(path);
        try {
          return readText(r, name, path);
        } finally {
          r.close();
        }
      }
      ImagePlus imp = new Opener().openImage(dir, name);
      if (imp == null) {
        logger.warn("ImageJ cannot open " + path);
        return null;
      }
      ImagePlusEigen out = new ImagePlusEigen(stripExtension(name), imp.getProcessor());
      out.setCalibration(imp.getCalibration());
      out.setAttributes(new ImageDataAttributes(out.getTitle(), path));
      return new ImagePlusEigen[]{out};
    } catch (Exception e) {
      logger.error("Problem reading image file " + path, e);
      return null;
    }
  }

  /**
   * Reads an image sent as a stream (data server). The name decides the reader as for files.
   * @param source origin shown in the attributes, e.g. "DataServer:"
   * @param zipped the stream is a zip archive holding the image file
   */
  public ImagePlusEigen[] getImageFromStream(InputStream in, String source, String name, boolean zipped) {
    if (in == null) return null;
    try {
      if (zipped) {
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry = zin.getNextEntry();
        if (entry == null) return null;
        if (StringUtils.isEmpty(name)) name = entry.getName();
        in = zin;
      }
      byte[] data = readAll(in);
      if (StringUtils.isEmpty(name)) name = "data" + guessExtension(data);
      info("Reading " + name);
      if (isTextFile(name) || name.indexOf('.') == -1)
        return readText(new StringReader(new String(data, "UTF-8")), name, source + name);
      File tmp = File.createTempFile("img", "_" + new File(name).getName());
      tmp.deleteOnExit();
      FileOutputStream out = new FileOutputStream(tmp);
      try {
        out.write(data);
      } finally {
        out.close();
      }
      ImagePlusEigen[] images = openImage(tmp.getParent() + File.separator, tmp.getName());
      if (images != null) {
        for (int i = 0; i < images.length; i++) {
          String title = stripExtension(new File(name).getName());
          images[i].setTitle(title);
          images[i].setProperty("image_name", title);
          images[i].setAttributes(new ImageDataAttributes(title, source + name));
        }
      }
      tmp.delete();
      return images;
    } catch (IOException e) {
      logger.error("Problem reading image stream " + name, e);
      return null;
    }
  }

  /**
   * File extension of the image format the data starts with, ".txt" for anything else.
   */
  static String guessExtension(byte[] d) {
    if (startsWith(d, new int[]{'I', 'I', 42, 0}) || startsWith(d, new int[]{'M', 'M', 0, 42})) return ".tif";
    if (startsWith(d, new int[]{0x89, 'P', 'N', 'G'})) return ".png";
    if (startsWith(d, new int[]{0xFF, 0xD8})) return ".jpg";
    if (startsWith(d, new int[]{'G', 'I', 'F'})) return ".gif";
    if (startsWith(d, new int[]{'B', 'M'})) return ".bmp";
    if (startsWith(d, new int[]{'P', 'K', 3, 4})) return ".zip";
    return ".txt";
  }

  private static boolean startsWith(byte[] d, int[] magic) {
    if (d.length < magic.length) return false;
    for (int i = 0; i < magic.length; i++)
      if ((d[i] & 0xFF) != magic[i]) return false;
    return true;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    return out.toByteArray();
  }

  static boolean isTextFile(String name) {
    String low = name.toLowerCase();
    for (int i = 0; i < TEXT_TYPES.length; i++)
      if (low.endsWith(TEXT_TYPES[i])) return true;
    return false;
  }

  static String stripExtension(String name) {
    int i = name.lastIndexOf('.');
    return i > 0 ? name.substring(0, i) : name;
  }

  /**
   * Parses text images and measurement maps.
   */
  ImagePlusEigen[] readText(Reader reader, String fileName, String source) throws IOException {
    BufferedReader in = new BufferedReader(reader);
    ArrayList maps = new ArrayList();
    Block block = new Block(stripExtension(fileName));
    String line;
    int lineNo = 0;
    while ((line = in.readLine()) != null) {
      lineNo++;
      line = line.trim();
      if (line.length() == 0) continue;
      if (line.startsWith("#")) {
        int eq = line.indexOf('=');
        if (eq == -1) continue;
        String key = line.substring(1, eq).trim().toLowerCase();
        String value = line.substring(eq + 1).trim();
        if (key.equals("name") && !block.rows.isEmpty()) {
          maps.add(block.toImage(source));
          block = new Block(value);
        } else block.setHeader(key, value);
        continue;
      }
      String[] tokens = StringUtils.split(line, " \t,;");
      double[] row = new double[tokens.length];
      for (int i = 0; i < tokens.length; i++) {
        try {
          row[i] = Double.parseDouble(tokens[i]);
        } catch (NumberFormatException e) {
          // a text heading row (column names) is skipped, otherwise the value is missing
          if (i == 0 && block.rows.isEmpty()) { row = null; break;}
          row[i] = Double.NaN;
        }
      }
      if (row != null) block.rows.add(row);
      if (m_meter != null && lineNo % 200 == 0) m_meter.updateInfo("Reading line " + lineNo);
    }
    if (!block.rows.isEmpty()) maps.add(block.toImage(source));
    if (maps.isEmpty()) {
      logger.warn("No data found in " + fileName);
      return null;
    }
    return (ImagePlusEigen[])maps.toArray(new ImagePlusEigen[maps.size()]);
  }

  private void info(String text) {
    if (m_meter != null) m_meter.updateInfo(text);
  }

  /**
   * One map of a text file: header and rows.
   */
  static class Block {
    String name;
    int format = ImageDataAttributes.NO_FORMAT;
    double wavelength;
    double angle;
    ArrayList rows = new ArrayList();

    Block(String name) { this.name = name;}

    void setHeader(String key, String value) {
      if (key.equals("name")) name = value;
      else if (key.equals("quantity")) {
        for (int i = 0; i < ElliPt.Label.length; i++)
          if (ElliPt.Label[i].equalsIgnoreCase(value)) format = i;
        if (format == ImageDataAttributes.NO_FORMAT) logger.warn("Unknown measured quantity: " + value);
      } else if (key.equals("wavelength")) wavelength = UtilsLeo.stringToDouble(value);
      else if (key.equals("angle")) angle = UtilsLeo.stringToDouble(value);
    }

    ImagePlusEigen toImage(String source) {
      int height = rows.size();
      int width = 0;
      for (int i = 0; i < height; i++) width = Math.max(width, ((double[])rows.get(i)).length);
      float[] pixels = new float[width * height];
      for (int y = 0; y < height; y++) {
        double[] row = (double[])rows.get(y);
        for (int x = 0; x < width; x++)
          pixels[y * width + x] = x < row.length ? (float)row[x] : Float.NaN;
      }
      FloatProcessor fp = new FloatProcessor(width, height, pixels, null);
      fp.resetMinAndMax();
      ImagePlusEigen image = new ImagePlusEigen(name, fp);
      ImageDataAttributes attr = new ImageDataAttributes(name, source);
      if (format != ImageDataAttributes.NO_FORMAT) attr.setMeasurement(format, wavelength, angle);
      image.setAttributes(attr);
      return image;
    }
  }
}
