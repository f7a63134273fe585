package lordano.image;

import ij.plugin.SurfacePlotter;
import ij.process.ImageProcessor;

import org.apache.log4j.Category;

import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: simple 3D plot of an image (ImageJ surface plot) rendered as a picture</p>
 */
public class SurfaceImagePlotter {
  private static Category logger = Category.getInstance(SurfaceImagePlotter.class.getName());
  private ImagePlusEigen m_image;
  private ImagePlusEigen m_plot;

  public SurfaceImagePlotter(ImagePlusEigen image) {
    m_image = image;
  }

  /**
   * Checks the image and makes the plot.
   */
  public boolean ValidateAndPrepare() {
    if (!m_image.canProcessData() || m_image.getBitDepth() == 24) {
      String[] msg = {"A 3D plot can be made of grey value data images only"};
      Handler.instance().popMessage(msg, "Simple 3D plot", "warning");
      return false;
    }
    try {
      ImageProcessor ip = m_image.getProcessor().duplicate();
      ip.resetMinAndMax();
      ImageProcessor plot = new SurfacePlotter().makeSurfacePlot(ip.convertToByte(true));
      if (plot == null) return false;
      m_plot = new ImagePlusEigen(m_image.getTitle() + "_3DPlot", plot);
      m_plot.setDataType(ImagePlusEigen.TYPE_PLOT);
      return true;
    } catch (Exception e) {
      logger.error("Problem making the surface plot", e);
      return false;
    }
  }

  public ImagePlusEigen getPlot() { return m_plot;}
}
