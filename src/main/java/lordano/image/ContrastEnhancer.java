package lordano.image;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: enhances the contrast of the current image: the grey values are stretched to
 * the full range of the image type, 0.35% of the pixels saturated (ImageJ histogram
 * stretching with normalization)</p>
 */
public class ContrastEnhancer implements Runnable {
  private static final double SATURATED = 0.35;
  private ImagePlusEigen m_image;

  public ContrastEnhancer() {
    m_image = ImageReviewCntl.instance().getCurrentImage();
  }

  public void run() {
    if (m_image == null || !m_image.canProcessData()) return;
    ImageActionsHistory.instance().addAction(m_image, m_image.getTitle(), ImageActionsHistory.PIXELS);
    ij.plugin.ContrastEnhancer ce = new ij.plugin.ContrastEnhancer();
    ce.setNormalize(m_image.getBitDepth() != 24);
    ce.stretchHistogram(m_image, SATURATED);
    m_image.getProcessor().resetMinAndMax();
    m_image.updateAndDraw();
  }
}
