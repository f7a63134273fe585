package lordano.image;

import ij.plugin.LutLoader;
import ij.process.ImageProcessor;

import java.awt.image.IndexColorModel;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: applies a colour scheme (LUT) of ImageJ to an image: invert, fire, grays, ice,
 * spectrum, rgb322, red, green, blue, cyan, magenta, yellow, redgreen</p>
 */
public class LutLoaderEigen {
  private ImagePlusEigen m_image;

  public LutLoaderEigen(ImagePlusEigen image) {
    m_image = image;
  }

  /**
   * @return true when the colours of the image changed
   */
  public boolean processLUT(String command) {
    if (m_image == null || m_image.getBitDepth() == 24) return false;
    ImageProcessor ip = m_image.getProcessor();
    if (command.equals("invert")) {
      ip.invertLut();
    } else {
      String name = command.equals("rgb322") ? "3-3-2 RGB" : command;
      IndexColorModel cm = LutLoader.getLut(name);
      if (cm == null) return false;
      ip.setColorModel(cm);
    }
    m_image.updateAndDraw();
    return true;
  }
}
