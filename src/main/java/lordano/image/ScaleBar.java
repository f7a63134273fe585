/*
 * Asks for a bar length in the image's calibrated unit and converts it to pixels. It then paints a
 * filled bar and its label straight into the image pixels near the lower right corner. niceLength
 * supplies the length used when the user leaves the entry blank.
 */
package lordano.image;

import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.awt.Font;

import org.apache.commons.lang.StringUtils;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: draws a scale bar with its length label into the lower right corner of an
 * image, in the spatial calibration of the image</p>
 */
public class ScaleBar {
  private ImagePlusEigen m_image;

  public ScaleBar(ImagePlusEigen image) {
    m_image = image;
  }

  public void processScale() {
    Calibration cal = m_image.getCalibration();
    double imageWidth = m_image.getWidth() * cal.pixelWidth;
    String unit = cal.getUnits();
    // The default is about a fifth of the image width, rounded down by niceLength: a width of 730
    // units gives 146, so 100.
    double suggested = niceLength(imageWidth / 5);
    String[] msg = {"Length of the scale bar in " + unit,
                    "Image width: " + (Math.round(imageWidth * 1000) / 1000.0) + " " + unit};
    String val = Handler.instance().popInputDialog(msg, "Scale Bar");
    double length = suggested;
    // A cancelled dialog ends here, while a blank entry falls through and keeps the suggested
    // length.
    if (val == null) return;
    if (!StringUtils.isBlank(val)) {
      try {
        length = UtilsLeo.stringToDouble(val);
      } catch (NumberFormatException e) {
        length = -1;
      }
    }
    // The bar must cover at least one pixel and fit within the image width. For example, 100 units
    // at 0.5 units per pixel gives 200 pixels.
    int pixels = (int)Math.round(length / cal.pixelWidth);
    if (length <= 0 || pixels < 1 || pixels > m_image.getWidth()) {
      String[] err = {"Invalid scale bar length: " + val};
      Handler.instance().popMessage(err, "Scale Bar", "warning");
      return;
    }
    ImageProcessor ip = m_image.getProcessor();
    int thickness = Math.max(2, m_image.getHeight() / 100);
    int margin = Math.max(5, m_image.getWidth() / 40);
    // Bar and margin scale with the image. An 800x600 image gets a thickness of max(2, 6) = 6 and
    // a margin of max(5, 20) = 20, so a 100-pixel bar starts at x = 680, y = 574.
    int x = m_image.getWidth() - margin - pixels;
    int y = m_image.getHeight() - margin - thickness;
    // The bar is filled with the processor's current maximum value.
    ip.setColor(ip.getMax());
    ip.setRoi(x, y, pixels, thickness);
    ip.fill();
    ip.resetRoi();
    ip.setFont(new Font("SansSerif", Font.BOLD, Math.max(10, m_image.getHeight() / 30)));
    ip.setAntialiasedText(false);
    // Whole lengths print without a decimal part, so 100.0 becomes "100".
    String label = (length == Math.rint(length) ? String.valueOf((long)length) : String.valueOf(length)) + " " + unit;
    // The label is centred over the bar when it is narrower; otherwise it starts at the bar's left
    // end. Its baseline sits 2 pixels above the bar.
    ip.drawString(label, x + Math.max(0, (pixels - ip.getStringWidth(label)) / 2), y - 2);
    m_image.updateAndDraw();
  }

  /**
   * 1, 2 or 5 times a power of ten, not above the value.
   */
  private static double niceLength(double v) {
    if (v <= 0) return 1;
    // p is the largest power of ten not above v, so m lies in [1, 10): v = 146 gives p = 100 and m
    // = 1.46, which yields 100.
    double p = Math.pow(10, Math.floor(Math.log(v) / Math.log(10)));
    double m = v / p;
    return (m >= 5 ? 5 : (m >= 2 ? 2 : 1)) * p;
  }
}
