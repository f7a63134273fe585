package lordano.pse;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;

/**
 * A synthetic measurement point: a simulated value to which an error drawn by addError or
 * addSpecialError is added when the value is read.
 */
public class SyntheticPoint extends ElliPt {

  private static final long serialVersionUID = 5139527064133590123L;

  public SyntheticPoint(double value, int format, Angle aoi, Wavelength lambda) {
    super(value, format, aoi, lambda);
  }

  /** The simulated value with the drawn error. */
  public double getValue() {
    return m_val + m_error;
  }

  /** As ElliPt.getValue2 (intensities squared), from the value with its error. */
  public double getValue2() {
    double v = getValue();
    if ((m_format == ElliPt.R_TOT) || (m_format == ElliPt.R_P)
        || (m_format == ElliPt.R_S) || (m_format == ElliPt.T_TOT)
        || (m_format == ElliPt.T_P) || (m_format == ElliPt.T_S))
      return v * v;
    return v;
  }
}
