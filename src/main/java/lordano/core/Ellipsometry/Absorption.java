package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * Absorptance A = 1 - R - T of a film stack for one polarization. The value is an intensity;
 * the scale codes follow Transmittance: 10 = the value is a fraction of one hundred
 * (INTENSITY_PERCENT), 20 = a fraction of one (INTENSITY_FRACTION). It is held in percent.
 */
public class Absorption extends BaseReflTrans implements ElliParameter, Cloneable, Serializable {

  static final long serialVersionUID = 2071539824366140511L;

  /** p-polarized absorptance */
  public static final int Ap = 0;
  /** s-polarized absorptance */
  public static final int As = 1;
  /** unpolarized absorptance */
  public static final int A = 2;

  public static final String[] Label = {"Ap", "As", "A"};

  /** absorptance in percent */
  private double m_value;
  private int m_unit;
  private boolean m_absolute;

  /** Unpolarized, zero; the form ElliSpectrum's XML import instantiates. */
  public Absorption() {
    this(A, 0.0, Transmittance.INTENSITY_PERCENT);
  }

  /**
   * @param unit Ap, As or A
   * @param value the absorptance
   * @param scale Transmittance.INTENSITY_PERCENT (value in percent) or INTENSITY_FRACTION
   *              (value as a fraction of one)
   */
  public Absorption(int unit, double value, int scale) {
    m_unit = unit;
    m_value = (scale == Transmittance.INTENSITY_FRACTION) ? value * 100.0 : value;
  }

  public void setValue(int unit, double value) {
    m_unit = unit;
    m_value = value;
  }

  public int getUnit() {
    return m_unit;
  }

  public boolean isAbsolute() {
    return m_absolute;
  }

  public void setAbsolute() {
    m_absolute = true;
  }

  /** In percent. */
  public double getValue2() {
    return m_value;
  }

  /** 20 gives percent, any other scale the fraction of one. */
  public double getValue2(int scale) {
    return (scale == Transmittance.INTENSITY_FRACTION) ? m_value : m_value / 100.0;
  }

  public int getSignDigit(int scale) {
    return getSignDigit(scale, getValue2(scale));
  }

  public boolean lessThanEqual(ElliParameter other) {
    return m_value <= other.getValue2();
  }

  public boolean lessThanEqualAbsolute(ElliParameter other) {
    return Math.abs(m_value) <= Math.abs(other.getValue2());
  }

  public String toString() {
    return Label[m_unit] + m_value + "%";
  }

  public Element exportXML() {
    Element root = new Element("ElliParameter");
    root.addContent(new Element("parameter_type").setText("Absorption"));
    root.addContent(new Element("value").setText(String.valueOf(m_value)));
    root.addContent(new Element("absolute").setText(Boolean.toString(m_absolute)));
    root.addContent(new Element("unit").setText(String.valueOf(m_unit)));
    return root;
  }

  public boolean importXML(Element node) {
    try {
      m_value = UtilsLeo.stringToDouble(node.getChildTextTrim("value"));
      m_absolute = Boolean.valueOf(node.getChildTextTrim("absolute")).booleanValue();
      m_unit = Integer.parseInt(node.getChildTextTrim("unit"));
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }
}
