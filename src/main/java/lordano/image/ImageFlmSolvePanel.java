package lordano.image;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: solve panel of the filmstack table in the image calculation set-up. The image
 * calculation is not started from the filmstack: the panel tells where the parameters marked
 * calculate are fitted</p>
 */
public class ImageFlmSolvePanel extends JPanel {

  public ImageFlmSolvePanel() {
    super(new BorderLayout());
    setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Image calculation"));
    String[] text = {"Parameters marked 'calculate' are fitted",
                     "for every pixel of the active ROIs mapped to this filmstack.",
                     "Start the calculation in the 'Calculation Run' tab."};
    add(new JLabel(Handler.instance().assembleHtml(text)), BorderLayout.CENTER);
  }
}
