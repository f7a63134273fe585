package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

/**
 * Polarization or depolarization parameter, stored as a proportion.
 */

public class Polarization extends lordano.core.Ellipsometry.BaseReflTrans implements ElliParameter, Cloneable, Serializable {

  /** The serial Version uid */
  private static final long serialVersionUID = -2969893772277632239L;

  /** Indicates the parameter is a polarization ([0,1] range) */
  public final static int POLARIZATION = 0;
  /** Indicates the parameter is a depolarization (1-Polarization) */
  public final static int DEPOLARIZATION = 1;
  /** Labels for the Qualified units as P and D */
  public final static String[] Label = { "P*","D*"};
  /**  Labels for the Qualified units as a percentage. */
  public final static String[] unitLabel = { "%","%"};

  /** The polarization or depolarization measured. Proportional [0,1]*/
  double m_value;
  /** The type of parameter P or D */
  int m_unit;

  /**
   * Creates a polarization of value 1.0
   */
  public Polarization() {
    // The default is fully polarized: a proportion of 1.0, or 100 percent.
    setValue(POLARIZATION,1.0);
  }

  /**
   * Create a Polarization parameter
   *
   * @param unit final int The type of Polarization, POLARIZATION or DEPOLARIZATION
   * @param value final double The value, on [0,1] range, to set the value to.
   */
  public Polarization(final int unit, final double value) {
    setValue(unit, value);
  }

  /**
   * Exports the parameter as an XML element to persist
   * @return Element
   * @todo implement exportXML()
   */
  public Element exportXML() {
    return null;
  }

  /**
   * Returns the type of this parameter
   * @return int The parameter type, POLARIZATION or DEPOLARIZATION
   */
  public int getUnit() {
    return m_unit;
  }

  /**
   * Returns the value as a percentage (i.e. *100)
   * (non-Javadoc)
   * @see lordano.core.Ellipsometry.ElliParameter#getValue2()
   * @return double The value as a percentage.
   */
  public double getValue2() {
    // Stored as a proportion, so 0.25 is reported as 25.0.
    return 100.0*m_value;
  }

  /**
   * Returns the value according to the scale
   * @param scale The scale form. 20 indicates return a percentage
   * @return double The value depending on the scale
   */
  public double getValue2(int scale) {
    double d = m_value;
    // Only scale 20 gives a percentage; any other scale returns the raw proportion.
    if(scale == 20) d=100.0*m_value;
    return d;
  }

  /**
   * Imports the parameter from an XML element
   * @param elem Element
   * @return boolean False
   * @todo implement importXML(final Element elem)
   */
  public boolean importXML(final Element elem) {
    return false;
  }

  /**
   * True
   * @return boolean
   */
  public boolean isAbsolute() {
    return true;
  }

  /**
   * Used to see if this ElliParameter is less than the parameter passed.
   *
   * @param other ElliParameter An ElliParameter instance.
   * @return boolean True if the object value is less than the passed parameter else false.
   */
  public boolean lessThanEqual(ElliParameter other) {
    // Despite the name, equal values give false, and so does any other parameter that is not a
    // Polarization. Both sides are compared as percentages.
    boolean flag = true;
    if(!(other instanceof Polarization))
      flag = false;
    else if(getValue2() >= other.getValue2())
      flag = false;
    return flag;
  }

  /**
   * Used to see if the absolute value (modulus for complex parameters) of this ElliParameter is less than the passed ElliParameter.
   *
   * @param other ElliParameter An ElliParameter instance.
   * @return boolean  True if the object value modulus (absolute value) is less than the passed parameter value else false.
   */
  public boolean lessThanEqualAbsolute(ElliParameter other) {
    // Same rules as lessThanEqual, with the values compared by magnitude.
    boolean flag = true;
    if(!(other instanceof Polarization))
      flag = false;
    else if(Math.abs(getValue2()) >= Math.abs(other.getValue2()))
      flag = false;
    return flag;
  }

  /**
   * There is nothing about it. It's always absolute
   */
  public void setAbsolute() {
  };

  /**
   * Sets the value
   * @param unit int
   * @param value double
   */
  public void setValue(final int unit, final double value) {
    // Neither the unit nor the [0,1] range is checked; the value is stored as given.
    m_unit = unit;
    m_value = value;
  }

  /**
   * Clone me
   * @return Object
   */
  public Object clone() {
    return super.clone();
  }
  
  /** getSignDigit(int scale)
    @return Integer answering the preferred significant digits for display. This implementation does not 
    scale relative to the value. 
    @see lordano.core.Ellipsometry.ElliParameter#getSignDigit(int)
    */
  public int getSignDigit(int scale) {
    // Fixed, whatever the scale or value.
    return 4;
  }
}
