/*
 * Applies one arithmetic operation or value function to a copy of a user-chosen image and opens
 * the result as a new derived image. The steps run in order: choose the image, with the current
 * one preselected; choose the operation; and, for the first five operations, enter a constant.
 * Cancelling, or giving an empty or unparsable constant, ends the run. The pixels are converted to
 * float and duplicated, so the source image keeps its values.
 */
package lordano.image;

import ij.process.ImageProcessor;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: advanced math on one image: operations with a constant and functions of the
 * values, computed in 32-bit; the result opens in a new tab</p>
 */
public class ImageCalculatorPlus implements Runnable {
  /**
   * The order matters: run picks the operation by its index, and indices 0 to 4 are the ones that
   * ask for a constant.
   */
  static final String[] OPERATIONS = {"Add constant", "Subtract constant", "Multiply by constant",
                                      "Divide by constant", "Power", "Log", "Exp", "Square",
                                      "Square root", "Absolute value", "Reciprocal"};

  public ImageCalculatorPlus() {
  }

  public void run() {
    ImagePlusEigen[] images = ImageReviewCntl.instance().getAllImages();
    ImagePlusEigen current = ImageReviewCntl.instance().getCurrentImage();
    String[] names = new String[images.length];
    for (int i = 0; i < images.length; i++) names[i] = images[i].getTitle();
    String[] msg = {"Image"};
    String name = Handler.instance().popInputSelectDialog(msg, "Advanced Math", names,
                                                          current == null ? names[0] : current.getTitle());
    if (name == null) return;
    String[] msg2 = {"Operation"};
    String op = Handler.instance().popInputSelectDialog(msg2, "Advanced Math", OPERATIONS, OPERATIONS[0]);
    if (op == null) return;
    // The index also decides whether a constant is asked for, so "Power" (index 4) needs one while
    // "Log" (index 5) does not.
    int index = ArrayUtils.indexOf(OPERATIONS, op);
    double value = 0;
    if (index <= 4) {
      String[] msg3 = {"Value of the constant"};
      String val = Handler.instance().popInputDialog(msg3, "Advanced Math");
      if (StringUtils.isEmpty(val)) return;
      try {
        value = UtilsLeo.stringToDouble(val);
      } catch (NumberFormatException e) {
        String[] err = {"Invalid value: " + val};
        Handler.instance().popMessage(err, "Advanced Math", "warning");
        return;
      }
    }
    ImagePlusEigen image = images[ArrayUtils.indexOf(names, name)];
    ImageProcessor ip = image.getProcessor().convertToFloat().duplicate();
    switch (index) {
      case 0: ip.add(value); break;
      case 1: ip.subtract(value); break;
      case 2: ip.multiply(value); break;
      // Division is done as multiplication by the reciprocal, so a constant of 4 multiplies each
      // value by 0.25.
      case 3: ip.multiply(1.0 / value); break;
      case 4: ip.gamma(value); break;
      case 5: ip.ln(); break;
      case 6: ip.exp(); break;
      case 7: ip.sqr(); break;
      case 8: ip.sqrt(); break;
      case 9: ip.abs(); break;
      // Index 10, Reciprocal, has no processor method here, so each float pixel is replaced by
      // 1/value directly; a pixel of 2 becomes 0.5.
      default:
        float[] px = (float[])ip.getPixels();
        for (int i = 0; i < px.length; i++) px[i] = 1f / px[i];
    }
    ip.resetMinAndMax();
    ImageReviewCntl.instance().addDerivedImage(image, ip, name + "_" + StringUtils.deleteWhitespace(op));
  }
}
