/*
 * Builds a borderless start window, centred on screen, with the configured image (or only the
 * configured name when no image is set), a status line and a progress bar.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import lordano.utils.Handler;

/**
 * Start window: the product image, a line of text and the start progress.
 */
public class SplashScreen extends JWindow {
  /**
   * Starts as a single space so the label keeps its height before the first text arrives.
   */
  private JLabel lbl_text = new JLabel(" ");
  private JProgressBar progress = new JProgressBar();

  public SplashScreen(Frame owner) {
    super(owner);
    JPanel panel = new JPanel(new BorderLayout(4, 4));
    panel.setBorder(BorderFactory.createEtchedBorder());
    String image = Handler.instance().getApplicationConfig().getProperty("Splash");
    String name = Handler.instance().getApplicationConfig().getProperty("Name");
    JLabel lbl_image = new JLabel(name);
    if (image != null)
      lbl_image.setIcon(Handler.instance().getImage(image));
    lbl_image.setHorizontalAlignment(JLabel.CENTER);
    panel.add(lbl_image, BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout());
    south.add(lbl_text, BorderLayout.NORTH);
    south.add(progress, BorderLayout.SOUTH);
    panel.add(south, BorderLayout.SOUTH);
    getContentPane().add(panel);
    setSize(360, 200);
    setLocationRelativeTo(null);
  }

  public void setText(final String text) {
    // The change is queued to the event thread, so startup code on any thread may call this; the
    // text appears once queued events have run.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        lbl_text.setText(text);
      }
    });
  }

  public void setMaximum(int max) {
    progress.setMaximum(max);
  }

  public void setValue(int value) {
    progress.setValue(value);
  }
}
