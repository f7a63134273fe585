package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Thickness Class to store a double and convert units:
 * angstroms
 * nm
 * micrometers
 */
public final class Thickness implements ParameterInter,Serializable,Cloneable
{
	static final long serialVersionUID = -7440217246023015527L;
        // Constants:
        /** The units of this object (A) */
  public static final int ANGSTROM = 0;
        /** The units of this object (nm) */
  public static final int NM = 1;
        /** The units of this object (&#181;m) */
  public static final int MICRON = 2;
        /** The units of this object (human readable) */
  public static final String[] Label = {"\u00C5", "nm", "\u03BCm"};
  
  /** The short format */
  public static final String[] Label_Descriptor = {"A", "nm", "um"};

       

     /** The value of this object (angstroms) */
  protected double m_valInAngstrom;

        /** The default constructor sets the value to 0 angstroms */
  public Thickness()
  {
    setValue(ANGSTROM, 0.0);
  }

        /**
        * Given a double and the units of this object, create a new object
	* @param unit The unit of the value
	* @param value The value in units
	*
	*/
  public Thickness(int unit, double value)
  {
    setValue( unit, value);
  }

        /** Copy constructor */
  public Thickness(Thickness th)
  {
    m_valInAngstrom = th.m_valInAngstrom;
  }

        /** Get the label for the units */
  public String[] getLabels()
  {
    return Label;
  }

        /** Get the default units (the lowest) */
  public int getDefaultUnit()
  {
    return ANGSTROM;
  }



        /**
        * Set the value given a double and the units
	* @param unit The unit in which value was provided
	* @param value The value to be set
	*/
  public void	setValue(int unit, double value)
  {
    // Values are stored in angstroms: NM is multiplied by 10 and MICRON by 1e4, so setValue(NM,
    // 2.5) stores 25. Any other unit throws and leaves the stored value unchanged.
    switch(unit)
    {
    case ANGSTROM:
      m_valInAngstrom = value;
      break;
    case NM:
      m_valInAngstrom = value*10;
      break;
    case MICRON:
      m_valInAngstrom = value*1e4;
      break;
    default:
        throw new IllegalArgumentException("Unknown Thickness unit: "+unit);
    }
  }

        /**
	 * Get the value of this object in a given units
	 * @param unit The desired units of the return value
	 */
  public double	getValue( int unit)
  {

    	// This is the reverse of setValue. For example, 25 Å reads back as 2.5 nm or 0.0025 µm.
    	double thickness;
        switch(unit)
    {
    case ANGSTROM:
      thickness =  m_valInAngstrom;
      break;
    case NM:
      thickness =  m_valInAngstrom/10.0;
      break;
    case MICRON:
      thickness =  m_valInAngstrom/1.0e4;
      break;
    default:
        throw new IllegalArgumentException("Unknown Thickness unit: "+unit);
    }

        return thickness;
  }
        /**
	 * Static method to convert the units for utility purposes
	 * @param value The value to be converted
	 * @param from The start units
         * @param to The desired destination units
         */
  public static double convertUnits( double value, int from, int to )
  {
      // This is a pure conversion with no stored state. For example, 500 nm to MICRON gives 0.5.
      // An unknown 'from' or 'to' returns the value unchanged instead of throwing.
      double ret = value;
      if(from!=to)
      {
          switch(from)
          {
          case ANGSTROM:
              if(to==NM)
                  ret /= 10.0;
              else if(to==MICRON)
                  ret /= 10000.0;
              break;
          case NM:
              if(to==ANGSTROM)
                  ret *= 10.0;
              else if(to==MICRON)
                  ret /= 1000.0;
              break;
          case MICRON:
              if(to==ANGSTROM)
                  ret *= 10000.0;
              else if(to==NM)
                  ret *= 1000.0;
              break;
          }
      }
      return ret;
  }
    public double getValue1(int unit)
    {
        return getValue(unit);
    }
    public double getValue2(int unit)
    {
        return 0.0;
    }
    
    public int getLabelDescriptorMatch(String token)
    {
       return UtilsLeo.containString(Label_Descriptor,token);
    }
    public String  getLabelDescriptor(int unit)
    {
        // The unit indexes the label arrays directly, so an unknown unit throws
        // ArrayIndexOutOfBoundsException, not IllegalArgumentException.
        return Label_Descriptor[unit];
    }
    public String getLabel(int unit)
    {
        return Label[unit];
    }
    
    public Parameter createParameter()
    {
       // The parameter is always built in angstroms with getSignDigit(ANGSTROM), which is 1,
       // regardless of the unit the caller displays.
       Parameter param = new Parameter("Thickness",getValue(ANGSTROM));
       param.setVariableType("Thickness");
       param.setSignDigit(getSignDigit(ANGSTROM));
       param.setUnit(ANGSTROM);
       return param;
    }
        /**
        * Equality test for thickness, does not account for float imprecision
	* @param th Thickness to compare
        */
  public boolean	equals(Thickness th)
  {
    	// The stored angstrom values are compared directly, so 10 nm equals 100 Å because both
    	// store 100.
    	return m_valInAngstrom == th.m_valInAngstrom;
  }


  public boolean lessThanEqual(ParameterInter param)
  {
      // A param that is not a Thickness throws ClassCastException.
      return m_valInAngstrom <= ((Thickness)param).m_valInAngstrom;
  }
  public boolean lessThan(ParameterInter param)
  {
      return m_valInAngstrom < ((Thickness)param).m_valInAngstrom;
  }
        /**
        * Get a formatted string for a particular unit
        * @param unit The desired units of string
        */
  public String toString(int unit)
  {
      return new String(getValue(unit)+" "+Label[unit]);
  }

        /**
	 * Get a formatted double in nm
	 */
  public String toString()
  {
    	// The default text is in nm, so 25 Å prints as "2.5 nm".
    	return toString(NM);
  }

  /**
   * Return the human friendly string labels for all the units of Thickness
   */
  public static String[] getUnits()
  {
      return Label;
  }

  public int getSDigit(int unit)
  {
      return getSignDigit(unit);
  }
  public static int getSignDigit(int unit)
  {
      switch(unit)
    {
    case ANGSTROM:
      return 1;

    case NM:
      return 2;

    case MICRON:
      return 4;

    default:
      throw new IllegalArgumentException("Unknown Thickness unit: " +
                                          unit);
    }
  }

    // Object methods:

    /**
     * Clone of this object - Object class method, all derived classes of Object should override.
     * @return The cloned object and each member cloned.
     * @see Object clone
     */

    public Object clone() throws CloneNotSupportedException
    {
      // The only instance field is a double, so the field copy from super.clone() is a full copy.
      return  (Thickness)super.clone();
    }

    public ParameterInter  copy()
    {
        ParameterInter newTh = null;
        try
        {
            // Thickness implements Cloneable, so super.clone() does not throw here.
            newTh = (ParameterInter)clone();
        }
        catch (Exception e) {}
        return newTh;
    }
	 public Element exportXML()
     {
            Element root = new Element("thickness");
            // The value is always written in angstroms, which is the unit importXML reads back.
            root.addContent(new Element("value").setText(String.valueOf(m_valInAngstrom)));
            return root;
     }

     public boolean importXML(Element root)
     {
         boolean ok=true;
         try
         {
             // The field is assigned only after the conversion returns, so if the conversion
             // throws, the old value is kept and false is returned.
             m_valInAngstrom = UtilsLeo.stringToDouble(root.getChildTextTrim("value"));
         }
         catch(Exception ex) { ok = false; }
         return ok;
     }

}
