package lordano.ui.dialog;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lordano.utils.Constants;

/**
 * "Calculation Options" of the direct calculation: optimization only, FFT thickness estimate
 * only, or the FFT estimate as the start of the optimization.
 */
public class CalcOptionsPanel extends JPanel {
  private JRadioButton rb_opt;
  private JRadioButton rb_fft;
  private JRadioButton rb_fftMl;

  public CalcOptionsPanel() {
    super(true);
    setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
    setLayout(new GridLayout(3, 1, 2, 2));
    rb_opt = new JRadioButton("Optimization", true);
    rb_opt.setToolTipText("Fits the filmstack parameters to the measured data");
    rb_fft = new JRadioButton("FFT thickness estimate only");
    rb_fft.setToolTipText("Estimates the layer thicknesses by FFT, no fit");
    rb_fftMl = new JRadioButton("FFT estimate and optimization");
    rb_fftMl.setToolTipText("Starts the fit from the thicknesses estimated by FFT");
    ButtonGroup group = new ButtonGroup();
    group.add(rb_opt);
    group.add(rb_fft);
    group.add(rb_fftMl);
    add(rb_opt);
    add(rb_fft);
    add(rb_fftMl);
  }

  /** FFT thickness estimate without optimization. */
  public boolean isFFT() {
    return rb_fft.isSelected();
  }

  /** FFT thickness estimate followed by optimization. */
  public boolean isFFT_ML() {
    return rb_fftMl.isSelected();
  }
}
