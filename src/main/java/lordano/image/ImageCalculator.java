/*
 * Lets the user pick a first image, an ImageJ calculator operation and a second image from the
 * review controller's images, through three dialogs in that order. It then runs ImageJ's
 * ImageCalculator with a 32-bit result and hands that result to the controller as a new image
 * derived from the first one. Cancelling any dialog ends the run with nothing changed.
 */
package lordano.image;

import ij.ImagePlus;

import org.apache.commons.lang.ArrayUtils;

import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: arithmetic between two images of the dialog (ImageJ image calculator); the
 * result, in 32-bit values, opens in a new tab</p>
 */
public class ImageCalculator implements Runnable {
  /**
   * Each entry is put verbatim in front of " create 32-bit" to build the ImageJ calculator
   * command, for example "Divide create 32-bit".
   */
  static final String[] OPERATIONS = {"Add", "Subtract", "Multiply", "Divide", "AND", "OR", "XOR",
                                      "Min", "Max", "Average", "Difference"};

  public ImageCalculator() {
  }

  public void run() {
    ImagePlusEigen[] images = ImageReviewCntl.instance().getAllImages();
    String[] names = new String[images.length];
    for (int i = 0; i < images.length; i++) names[i] = images[i].getTitle();
    String[] msg = {"First image"};
    String first = Handler.instance().popInputSelectDialog(msg, "Images Math", names, names[0]);
    if (first == null) return;
    String[] msg2 = {"Operation: first image <operation> second image"};
    String op = Handler.instance().popInputSelectDialog(msg2, "Images Math", OPERATIONS, OPERATIONS[0]);
    if (op == null) return;
    String[] msg3 = {"Second image"};
    String second = Handler.instance().popInputSelectDialog(msg3, "Images Math", names, names[names.length - 1]);
    if (second == null) return;
    // Images are found again by their titles, so when two images share a title the first of them
    // is used.
    ImagePlusEigen a = images[ArrayUtils.indexOf(names, first)];
    ImagePlusEigen b = images[ArrayUtils.indexOf(names, second)];
    ImagePlus result = new ij.plugin.ImageCalculator().run(op + " create 32-bit", a, b);
    if (result == null) {
      String[] err = {"The operation " + op + " cannot be applied to " + first + " and " + second};
      Handler.instance().popMessage(err, "Images Math", "warning");
      return;
    }
    result.getProcessor().resetMinAndMax();
    ImageReviewCntl.instance().addDerivedImage(a, result.getProcessor(), first + "_" + op + "_" + second);
  }
}
