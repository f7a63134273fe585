package lordano.image;

import java.io.File;

import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: imports one image (text image or any ImageJ format) chosen by the user</p>
 */
public class ImageDataImporter {
  private File m_file;
  private ImagePlusEigen m_image;

  /**
   * @param source 0: the user chooses the file
   */
  public ImageDataImporter(int source) {
    String dir = (String)CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_dir");
    m_file = Handler.instance().getFile(dir, "Please select image data file", null);
    if (m_file == null || !m_file.isFile()) return;
    CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "image_dir", m_file.getParent());
    ImagePlusEigen[] images = new ImageReaderRouter(ImageReviewDialog.getProgressMeter()).
        openImage(m_file.getParent() + File.separator, m_file.getName());
    if (images == null || images.length == 0) {
      String[] msg = {"Problem importing image file " + m_file.getName(),
                      "Please check log file for details"};
      Handler.instance().popMessage(msg, "Problem importing image file", "warning");
      return;
    }
    m_image = images[0];
  }

  public ImagePlusEigen getImage() { return m_image;}

  public boolean isCanceled() { return m_file == null;}

  public String getFilePath() { return m_file == null ? null : m_file.getPath();}
}
