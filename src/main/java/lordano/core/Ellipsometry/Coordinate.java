package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Used to store one coordinate (x or y) of a point on an ellipsometry substrate.
 */
public class Coordinate implements ParameterInter, Serializable, Cloneable {

  // Units available by this class
  public static final int     ANGSTROM = 0;
  public static final int     NM       = 1;
  public static final int     MICRON   = 2;
  public static final int     MM       = 3;
  public static final int     PIXEL    = 4;
  
  // Coordinate type of this class
  public static final int     X_COORD = 0;
  public static final int     Y_COORD = 1;

  //labels which are used for GUI display
  public static final String [] Label  = {"\u00c5", "nm", "\u03bcm", "mm", "pixel"};
  
  //labels optimised for use in xml schema elements
  public static final String [] Label_Descriptor  = {"A", "nm", "um", "mm", "pixel"};

  /**
   * Microns per pixel: convertValue multiplies a pixel value by this to reach microns.
   */
  private double m_resolution;

  private double m_value;

  // which coordinate is this: x or y
  private int m_type;

  // which unit this value was set to
  private int m_unit;

  /**
   * Not serialized. createParameter rebuilds it lazily and then reuses the same object.
   */
  private transient Parameter parameter;


  public Coordinate() {
    // The defaults are an X coordinate, resolution 1.0, and value 0.0 in pixels.
    this(0);
  }

  public Coordinate(int type) {
    this(1.0, type);
  }

  public Coordinate(double res, int type) {
    m_resolution = res;
    m_unit = PIXEL;
    m_value = 0.0;
    m_type = type;
  }

  public void setResolution(double res) {
    m_resolution = res;
  }

  public void setValue(int unit, double val) {
    m_value = val;
    m_unit = unit;
  }

  /**
   * Always returns the same Parameter, refreshed with the current value and unit, so earlier
   * holders see the update.
   */
  public Parameter createParameter() {
    if (parameter == null) {
      parameter = new Parameter("Coordinate", m_value);
      parameter.setUnit(m_unit);
    } else {
      parameter.setValue(m_value);
      parameter.setUnit(m_unit);
    }
    return parameter;
  }

  /**
   * @return true if <code>cr2</code>, in the unit of this coordinate, is greater
   * than or equal to this coordinate.
   */
  public boolean lessThanEqual(ParameterInter cr2) {
    if (cr2.getValue1(m_unit) >= m_value) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return true if <code>cr2</code>, in the unit of this coordinate, is greater
   * than this coordinate.
   */
  public boolean lessThan(ParameterInter cr2) {
    if (cr2.getValue1(m_unit) > m_value) {
      return true;
    } else {
      return false;
    }
  }

   public String getLabel(int set) {
     return Label[set];
   }
   
   public String getLabelDescriptor(int set) {
     return Label_Descriptor[set];
   }
   
   public int getLabelDescriptorMatch(String lab) {
     return UtilsLeo.containString(Label_Descriptor, lab);
   }

  /**
   * Converts the stored value to the given unit, passing through microns.
   */
  private double convertValue(int set) {
     // Converts through microns. For example, 2500 nm becomes 2.5 µm and then 0.0025 mm. At
     // resolution 0.5, 10 pixels is 5 µm.
     double val = m_value;
     double result = val;
     if (m_unit != set) {
       if (m_unit == MICRON) {
       } else if (m_unit == PIXEL) {
         val = val * m_resolution;
       } else if (m_unit == ANGSTROM) {
         val = val/1.0e4;
       } else if (m_unit == NM) {
         val = val/1.0e3;
       } else if (m_unit == MM) {
         val = val * 1.0e3;
       }
       switch (set) {
         case MM:
           result = val/1.0e3;
           break;
         case MICRON:
           result = val;
           break;
         case NM:
           result = val*1.0e3;
           break;
         case ANGSTROM:
           result = val*1e4;
           break;
         case PIXEL:
           // A resolution of 0 gives an infinite or NaN pixel value.
           result = val/m_resolution;
           break;
         // For an unrecognised target unit the stored value is returned unconverted.
         default:
           break;
       }
     }
     return result;
  }

  public double getValue1(int set) {
     double val = m_value;
     if (set == m_unit) return val;
     return convertValue(set);
   }

  /**
   * A coordinate has a single value, so both accessors agree.
   */
  public double getValue2(int set) {
    return getValue1(set);
  }

  public int getDefaultUnit() {
    return PIXEL;
  }

  public String []getLabels() {
    return Label;
  }

  /**
   * @return The number of significant digits to display for each label.
   */
  public int getSDigit(int set) {
    int sdigit = 1;
    switch (set) {
      case MM:
        sdigit = 4;
        break;
      case MICRON:
        sdigit = 1;
        break;
      case NM:
        sdigit = 1;
        break;
      case ANGSTROM:
        sdigit = 0;
        break;
      case PIXEL:
        sdigit = 0;
        break;
      default:
        break;
    }
    return sdigit;
  }

  public Object clone() {
    Coordinate inst = null;
    try {
      inst = (Coordinate)super.clone();
    } catch (CloneNotSupportedException cnse) { }
    // The copy gets its own cached Parameter, built lazily by its createParameter.
    inst.parameter = null;
    return inst;
  }

  public ParameterInter copy() {
    return (Coordinate)this.clone();
  }

  public Element exportXML() {
    Element rootElement = new Element("Coordinate");
    rootElement.addContent(
        new Element("Type").setText(String.valueOf(m_type)));

    rootElement.addContent(
        new Element("Value").setText(String.valueOf(m_value)));

    rootElement.addContent(
        new Element("Unit").setText(String.valueOf(m_unit)));

    rootElement.addContent(
        new Element("Resolution").setText(String.valueOf(m_resolution)));
    return rootElement;
  }

  public boolean importXML(Element el) {
    boolean state = true;
    try {
      // Fields are assigned in order. A parse failure leaves the earlier ones already updated and
      // returns false.
      m_type = Integer.parseInt(el.getChildTextTrim("Type"));
      m_value = UtilsLeo.stringToDouble( el.getChildTextTrim("Value") );
      m_unit = Integer.parseInt(el.getChildTextTrim("Unit"));
      m_resolution = UtilsLeo.stringToDouble( el.getChildTextTrim("Resolution") );
    } catch (Exception exc) {
      state = false;
    }
    return state;
  }

}
