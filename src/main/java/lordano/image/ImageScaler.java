/*
 * Asks the user for a scale factor, resizes the image with bilinear interpolation and opens the
 * result as a derived image. The calibration is changed so that physical sizes stay the same.
 * run() is the only entry point and works on the image given to the constructor.
 */
package lordano.image;

import ij.process.ImageProcessor;

import org.apache.commons.lang.StringUtils;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: scales an image by a factor the user gives (bilinear interpolation); the
 * scaled image opens in a new tab</p>
 */
public class ImageScaler implements Runnable {
  private ImagePlusEigen m_image;

  public ImageScaler(ImagePlusEigen image) {
    m_image = image;
  }

  public void run() {
    String[] msg = {"Scale factor of image " + m_image.getTitle(),
                    "(e.g. 0.5 halves, 2 doubles the size)"};
    String val = Handler.instance().popInputDialog(msg, "Scale Image");
    if (StringUtils.isEmpty(val)) return;
    double factor;
    try {
      factor = UtilsLeo.stringToDouble(val);
    } catch (NumberFormatException e) {
      // An entry that cannot be parsed becomes -1, so the single check below rejects it together
      // with zero and negative factors.
      factor = -1;
    }
    int w = (int)Math.round(m_image.getWidth() * factor);
    int h = (int)Math.round(m_image.getHeight() * factor);
    // Factors that round either side below one pixel are also rejected: 0.0005 on a 500-pixel
    // width gives round(0.25) = 0.
    if (factor <= 0 || w < 1 || h < 1) {
      String[] err = {"Invalid scale factor: " + val};
      Handler.instance().popMessage(err, "Scale Image", "warning");
      return;
    }
    ImageProcessor ip = m_image.getProcessor();
    ip.setInterpolationMethod(ImageProcessor.BILINEAR);
    ImageProcessor scaled = ip.resize(w, h);
    ImagePlusEigen out = ImageReviewCntl.instance().addDerivedImage(m_image, scaled, m_image.getTitle() + "_scaled");
    // The calibration is copied so that the source image keeps its own pixel size.
    ij.measure.Calibration cal = m_image.getCalibration().copy();
    // Each new pixel spans 1/factor old pixels, so its physical size is divided by the factor:
    // factor 2 on 0.5-unit pixels gives 0.25.
    cal.pixelWidth /= factor;
    cal.pixelHeight /= factor;
    out.setCalibration(cal);
  }
}
