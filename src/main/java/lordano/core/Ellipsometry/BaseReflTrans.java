package lordano.core.Ellipsometry;

import java.io.Serializable;

/**
 * Common base of the intensity-like ellipsometric values: Reflectance, Transmittance,
 * Polarization and Absorption.
 */
public abstract class BaseReflTrans implements Cloneable, Serializable {

  /**
   * Shallow copy; the subclasses copy their own fields.
   */
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      // Cannot happen: the class is Cloneable.
      throw new InternalError(e.toString());
    }
  }

  /**
   * Display digits derived from the magnitude of the value: small values need more digits,
   * 0.004 gives 5, 0.5 gives 3, 50 gives 3, 500 and more give 2, at most 6.
   * @param scale the scale the value is given in (kept for the subclasses' signature)
   * @param value the value in that scale
   */
  public int getSignDigit(int scale, double value) {
    if (value == 0. || Double.isNaN(value) || Double.isInfinite(value))
      return 3;
    double lg = Math.log(Math.abs(value)) / Math.log(10.);
    int digit;
    if (lg < 0.)
      digit = (int) Math.abs(lg) + 3;
    else if (lg > 2.)
      digit = 2;
    else
      digit = 3;
    return Math.min(digit, 6);
  }
}
