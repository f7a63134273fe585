package lordano.image;

import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.util.LinkedList;

import org.apache.log4j.Category;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: undo history of the image actions. Before an action changes an image its
 * pixels are kept; undo puts the last kept state back into its image</p>
 */
public class ImageActionsHistory {
  private static Category logger = Category.getInstance(ImageActionsHistory.class.getName());
  /** pixels of the image change */
  public static final int PIXELS = 1;
  /** size or orientation of the image change */
  public static final int GEOMETRY = 6;
  private static final int MAX_STEPS = 10;
  private static ImageActionsHistory instance;
  private LinkedList m_steps = new LinkedList();

  private ImageActionsHistory() {
  }

  public static synchronized ImageActionsHistory instance() {
    if (instance == null) instance = new ImageActionsHistory();
    return instance;
  }

  /**
   * Keeps the current state of the image before an action.
   * @param type PIXELS or GEOMETRY
   */
  public synchronized void addAction(ImagePlusEigen image, String title, int type) {
    Step s = new Step();
    s.image = image;
    s.title = title;
    s.type = type;
    s.processor = image.getProcessor().duplicate();
    s.calibration = image.getCalibration().copy();
    m_steps.addLast(s);
    if (m_steps.size() > MAX_STEPS) m_steps.removeFirst();
  }

  /**
   * Restores the state kept last.
   */
  public synchronized void undoStep() {
    if (m_steps.isEmpty()) return;
    Step s = (Step)m_steps.removeLast();
    logger.info("Undo of action on " + s.title);
    s.image.setProcessor(s.processor);
    s.image.setCalibration(s.calibration);
    s.image.updateAndDraw();
    ImagePanel panel = s.image.getImagePanel();
    if (s.type == GEOMETRY) panel.revalidate();
    panel.repaint();
  }

  static class Step {
    ImagePlusEigen image;
    String title;
    int type;
    ImageProcessor processor;
    Calibration calibration;
  }
}
