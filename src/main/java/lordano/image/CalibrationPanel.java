/*
 * Shows the spatial calibration of an ImagePlusEigen in an editable form and writes it back. The
 * constructor fills four text fields from the image's current Calibration, and showDialog puts the
 * panel in an OK/Cancel dialog. On OK it applies the pixel width, pixel height, length unit and
 * value unit together, or shows a warning and changes nothing when the pixel size is invalid.
 */
package lordano.image;

import ij.measure.Calibration;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: spatial calibration of an image: size of a pixel and its unit, and the unit
 * of the values</p>
 */
public class CalibrationPanel extends JPanel {
  private ImagePlusEigen m_image;
  private JTextField m_width;
  private JTextField m_height;
  private JTextField m_unit;
  private JTextField m_valueUnit;

  public CalibrationPanel(ImagePlusEigen image) {
    super(new GridLayout(4, 2, 5, 5));
    m_image = image;
    Calibration cal = image.getCalibration();
    m_width = new JTextField(String.valueOf(cal.pixelWidth), 10);
    m_height = new JTextField(String.valueOf(cal.pixelHeight), 10);
    m_unit = new JTextField(cal.getUnit(), 10);
    m_valueUnit = new JTextField(cal.getValueUnit(), 10);
    add(new JLabel("Pixel width"));
    add(m_width);
    add(new JLabel("Pixel height"));
    add(m_height);
    add(new JLabel("Length unit"));
    add(m_unit);
    add(new JLabel("Value unit"));
    add(m_valueUnit);
  }

  /**
   * Shows the calibration and applies the values on OK.
   */
  public void showDialog() {
    int res = JOptionPane.showConfirmDialog(UtilsLeo.getFrame(), this, "Calibration of " + m_image.getTitle(),
                                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    // Cancel or closing the dialog leaves the calibration as it was, even if fields were edited.
    if (res != JOptionPane.OK_OPTION) return;
    try {
      double w = UtilsLeo.stringToDouble(m_width.getText().trim());
      double h = UtilsLeo.stringToDouble(m_height.getText().trim());
      // Zero or negative sizes go to the same warning branch as unparsable text, so a 0 width
      // never reaches the calibration.
      if (w <= 0 || h <= 0) throw new NumberFormatException();
      // A copy is edited and set as a whole, so the image's calibration changes only after both
      // sizes have passed the check.
      Calibration cal = m_image.getCalibration().copy();
      cal.pixelWidth = w;
      cal.pixelHeight = h;
      cal.setUnit(m_unit.getText().trim());
      cal.setValueUnit(m_valueUnit.getText().trim());
      m_image.setCalibration(cal);
    } catch (NumberFormatException e) {
      String[] msg = {"Invalid pixel size - the calibration is unchanged"};
      Handler.instance().popMessage(msg, "Calibration", "warning");
    }
  }
}
