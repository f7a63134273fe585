package lordano.image;

import ij.WindowManager;
import ij.gui.HistogramWindow;
import ij.plugin.frame.ContrastAdjuster;
import ij.plugin.frame.ThresholdAdjuster;

import java.awt.Window;
import java.util.HashMap;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: opens the ImageJ tool frames on an image of the dialog and keeps one frame
 * per task: "histogram_frame", "Threshold_frame", "Contrast Adjuster", "Window Level",
 * "Color Balance"</p>
 */
public class TaskFramesRegistry {
  private static HashMap frames = new HashMap();

  /**
   * Opens the frame of the task on the image, or brings the open one to front.
   */
  public static void activateFrame(String key, ImagePlusEigen image) {
    // the ImageJ frames work on the current image of the WindowManager
    WindowManager.setTempCurrentImage(image);
    Window f = (Window)frames.get(key);
    if (key.equals("histogram_frame")) {
      if (f != null) f.dispose();
      f = new HistogramWindow("Histogram of " + image.getTitle(), image, 256);
    } else if (f == null || !f.isDisplayable()) {
      if (key.equals("Threshold_frame")) {
        f = new ThresholdAdjuster();
      } else {
        ContrastAdjuster ca = new ContrastAdjuster();
        if (key.equals("Window Level")) ca.run("wl");
        else if (key.equals("Color Balance")) ca.run("balance");
        else ca.run("");
        f = ca;
      }
    } else {
      f.toFront();
    }
    frames.put(key, f);
    f.setVisible(true);
  }
}
