package lordano.image;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.gui.RoiListener;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: live profile of an image: the plot of the values along the line selection (or
 * the column average of a rectangle) follows every change of the selection</p>
 */
public class DynamicProfiler implements RoiListener, Runnable {
  private ImagePlusEigen m_image;
  private JFrame m_frame;
  private JLabel m_plot;

  public DynamicProfiler() {
  }

  /**
   * Needs a data image with a line or rectangle selection; without one a line across the middle
   * of the image is selected.
   */
  public boolean setup(ImagePlusEigen image) {
    if (!image.canProcessData()) {
      String[] msg = {"A profile can be shown for data images only"};
      Handler.instance().popMessage(msg, "Profile", "warning");
      return false;
    }
    m_image = image;
    Roi roi = image.getRoi();
    if (roi == null || !(roi.isLine() || roi.getType() == Roi.RECTANGLE)) {
      image.setRoi(new Line(0, image.getHeight() / 2, image.getWidth() - 1, image.getHeight() / 2));
      image.getImagePanel().repaint();
    }
    return true;
  }

  public void run() {
    m_frame = new JFrame("Profile of " + m_image.getTitle());
    m_plot = new JLabel();
    m_frame.getContentPane().add(m_plot, BorderLayout.CENTER);
    Roi.addRoiListener(this);
    m_frame.addWindowListener(new WindowAdapter(){
      public void windowClosed(WindowEvent e) {
        Roi.removeRoiListener(DynamicProfiler.this);
      }
    });
    m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    updatePlot();
    m_frame.pack();
    m_frame.setVisible(true);
  }

  public void roiModified(ImagePlus imp, int id) {
    if (imp != m_image || id == RoiListener.DELETED) return;
    SwingUtilities.invokeLater(new Runnable(){
      public void run() { updatePlot();}
    });
  }

  private void updatePlot() {
    Roi roi = m_image.getRoi();
    if (roi == null || !(roi.isLine() || roi.getType() == Roi.RECTANGLE)) return;
    ImagePlus plot = new ProfilePlot(m_image).getPlot().getImagePlus();
    Image img = plot.getImage();
    m_plot.setIcon(new ImageIcon(img));
    m_frame.pack();
  }
}
