package lordano.image;

import javax.swing.SwingUtilities;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: executes a zoom command of the imaging dialog on an image panel</p>
 */
public class ZoomExecuter implements Runnable {
  private ImagePanel m_panel;
  private String m_command;

  public ZoomExecuter(ImagePanel panel, String command) {
    m_panel = panel;
    m_command = command;
  }

  public void run() {
    SwingUtilities.invokeLater(new Runnable(){
      public void run() {
        if (m_command.equals(ImageReviewDialog.ZOOM_IN)) m_panel.zoomIn();
        else if (m_command.equals(ImageReviewDialog.ZOOM_OUT)) m_panel.zoomOut();
        else if (m_command.equals(ImageReviewDialog.ZOOM_ORIGINAL)) m_panel.zoomOriginal();
        else if (m_command.equals(ImageReviewDialog.ZOOM_FIT)) m_panel.zoomFit();
        else if (m_command.equals(ImageReviewDialog.ZOOM_TO_SELECTION)) m_panel.zoomToSelection();
      }
    });
  }
}
