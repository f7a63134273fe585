package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

/**
 * A class which handles a reflectance. Thin film computing reports modulus-square of
 * an r as the Reflectance.
 *
 * By definition the Reflectance of a polarization is the absolute value of r^2.
 * i.e.
 * <tt><pre>
 * Rp = rp * rp_dagger;
 * Rs = rs * rs_dagger;
 * </pre></tt>
 * Where rp_dagger, rs_dagger indicate the complex conjugate of the r matrix elements.
 *
 * (Non-Javadoc)
 * @see lordano.core.Ellipsometry.ElliParameter
 */
public class Reflectance extends BaseReflTrans implements ElliParameter, Cloneable, Serializable{

    /** SerialUID */
    static final long serialVersionUID = -5780101277286425155L;

  /** Indicate this Reflectance is R(p) */
  public final static int Rp    = 0;
  /** Indicate this Reflectance is R(s) */
  public final static int Rs    = 1;
  /** Indicate this Reflectance is R(i.e. avg) */
  public final static int R     = 2;
  /** The label for Rp  */
  public final static String[] Label = {"Rp", "Rs", "R"};
  /** The units for the Relfectance, in this case a percentage */
  public final static String[] unitLabel = {"%", "%", "%"};
  /** The reflectance value as a complex number. */
  private Complex m_refl;
  /** Is the value absolute? */
  private boolean m_absolute;
  /** The type of parameter: Rp, Rs or R */
  private int m_unit;
  /** The significant Digits {Set from properties if not already set.}  */
  static int significantDigits = 0;

  /**
   * True constructor. Sets to 0; type is R.
   */
  public Reflectance() {
    // setValue already sets the unit to R; only absoluteness remains to be set.
    setValue(R, new Complex(0.0));
    m_unit = R;
    m_absolute = false;
  }

  /**
   * create a Reflectance type with value passed.
   *
   * @param unit int The type of Reflectance, one of either Rp, Rs or R total.
   * @param refl Complex The Reflectance value
   */
  public Reflectance(final int unit, final Complex refl) {
    setValue(unit, refl);
    m_absolute = false;
  }

  /**
   * create a Reflectance type with value passed
   *
   * @param unit   An integer, either Rp or Rs
   * @param refl  double The reflectance to set
   */
  public Reflectance(final int unit, final double refl) {
        // Only this double constructor marks Rp and Rs as absolute. R, and every value built from
        // a Complex, start non-absolute.
        if ((unit == Rp)||(unit == Rs)) {
          m_absolute = true;
        } else m_absolute = false;

        setValue(unit, refl);
  }

  /**
   * Copy constructor.
   * @param r Reflectance to copy
   */
  public Reflectance( final Reflectance r ) {
      // Shares the Complex instance with r, so equals(r) is true; importXML on either object
      // replaces only its own instance.
      m_refl = r.m_refl;
      m_unit = r.m_unit;
      m_absolute = r.m_absolute;
  } // end Reflectance(Reflectance)

  /**
   *  Sets the value of the Reflectance object. Usually through an r of an Interface
   *
   * @param unit int The type of Reflectance, one of either Rp, Rs or R total.
   * @param refl Complex The complex reflectance to be set.
   */
  public void setValue(final int unit, final Complex refl) {
    // The unit is checked before any field changes, so a bad unit leaves the object untouched.
    if (unit >= 3 || unit < 0)
      throw new IllegalArgumentException("Reflectance::Unknown  unit "
                                         + "(qualified units =0,1,2): " +
                                         unit);
    // A new Complex is stored, so the caller's instance is not shared.
    m_refl = new Complex(refl);
    m_unit = unit;
  }

  /**
   *  Sets the value of the Reflectance object. Usually through an r of an Interface
   *
   * @param unit int The type of Reflectance, one of either Rp, Rs or R total.
   * @param refl double The reflectance to be set.
   */
  public void setValue(final int unit, final double refl) {
    if (unit >= 3 || unit < 0)
      throw new IllegalArgumentException("Reflectance::Unknown  unit "
                                         + "(qualified units =0,1,2): " +
                                         unit);
    this.m_refl = new Complex(refl);
    this.m_unit = unit;
  }

  /**
   * return the Reflectance as a complex number
   *
   * @return Complex the complex number of Reflectance.
   */
  public Complex getValue() {
    return m_refl;
  }

  /**
   * return the Reflectance as a percentage
   * @return double
   */
  public double getValue2() {
    return getValue2(20);
  }


  /**
   * <p>Return the reflectance according to scale (20 gives a percentage)</p>
   * @param scale int
   * @return double
   */
  public double getValue2(int scale) {
    // getValue2 reports the squared modulus |r|^2, while getValue(int) reports |r|. For r=0.3+0.4i
    // this gives 0.25, or 25.0 at scale 20, but getValue(10) gives 0.5.
    double d = m_refl.re*m_refl.re+m_refl.im*m_refl.im;
    if (scale==20) d *= 100.0D;
    return d;
  }

  /**
   * Converts the value to use a scale compatible with the use
   * of measurements (regardless of measurement units they are quantified  all the same)
   * 10  [0;1]
   * 20  [0;100]
   *
   * @param scale int The scale to return with, either 10 or 20
   * @return double  double  the reflectance modulus value. Scale 10 gives modulus ranging
   *                 from 0 to 1.0. Scale 20 gives the same on a percentage scale in [0,100]
   */
  public double getValue(final int scale) {
    // Unlike getValue2, any scale other than 10 or 20 throws.
    final double value = Complex.abs(m_refl);
    if (scale==10) return value;  // Unity scale by definition
    if (scale==20) return value*100.0D; // Convert to a percentage
    throw new IllegalArgumentException("Reflectance::Unknown  scale "
                                       + "(qualified scale =10,20): " +
                                       scale);
  }

  /**
     *Returns the type of parameter for this Reflectance
     * @return int The parameter type eg R for reflectance or Rp/Rs.
     */
    public int getUnit() {
      return m_unit;
    }

  /**
   *    Returns whether an absolute.
   *  @return boolean returns true if parameter measured as thickness absolute value.
   *                 returns false if co-quantified by another parameter.
   */
  public boolean isAbsolute() {
    return m_absolute;
  }

  /**
   * Sets the flag to indicate this is absolute.
   */
  public void setAbsolute() {
          m_absolute=true;
  }

  /**
 * getDigit(scale) The preferred significant digits for displays.
 * In some parameters this is values related.
 * @param scale int An int determining the scale of the return value.
 * @return int  The significant digit; derived from the value when not configured.
 */
  public int getSignDigit(int scale) {
      // A configured count wins. Only when none is configured is the count derived from the value
      // at this scale.
      int digits = getSDigit(scale);
      if (digits==0)
        digits = getSignDigit(scale,getValue2(scale));
      return digits;
  }

  /**
    * getDigit(scale) The preferred significant digits for displays.
    * In some parameters this is values related.
    * FIXME do I need scale after all????
    * @param scale int
    * @return int  the configured digits if scale=10, two fewer else; 0 if not configured
    * @see lordano.core.Ellipsometry.ElliParameter#getSignDigit(int)
    */
   public static int getSDigit(int scale) {
      // The configured count is cached in a static field shared by all instances. It is re-read on
      // every call while the configuration yields 0.
      if (significantDigits==0) {
        significantDigits = TFPropMgr.instance().getConfig(null).getSignificantDigits(500);
      }
      int digit = 0;
      if (significantDigits != 0) {
       // Scale 10 gives the configured count and any other scale two fewer, so 6 becomes 4. The
       // result is not clamped, so a configured 1 yields -1.
       digit = (scale==10) ? significantDigits : significantDigits-2 ;
      }
      return digit;
   }

  /**
   * equal operator. True if the objects share the same Complex instance. WHY NOT USE EQUALS?
   *
   * @param i Reflectance the Reflectance to test for identity.
   * @return boolean      True if the objects hold the same Complex instance.
   */
  public boolean equals(final Reflectance i) {
    // This overloads rather than overrides Object.equals and compares the complex values.
    return this.m_refl == i.m_refl || (this.m_refl != null && i.m_refl != null
           && this.m_refl.re == i.m_refl.re && this.m_refl.im == i.m_refl.im);
  }

  /**
     *    Used  to see if this ElliParameter is less than the parameter passed.
     *
     *  @param  el  ElliParameter  An ElliParameter instance.
     *  @return boolean  True if the object value is less than the passed parameter value.
     */
    public boolean lessThanEqual(final ElliParameter el) {
        // Compares this percentage with whatever the other's getValue2() reports, in its own
        // scale.
        return this.getValue2() <= el.getValue2();
    }

    /**
     *   Used  to see if the absolute value (modulus for complex parameters)
     *   of this ElliParameter is less than the absolute value (modulus of absolute
     *  (modulus for complex parameters) value of the passed ElliParameter.
     *
     *  @param  el  ElliParameter  An ElliParameter instance.
     *  @return boolean  True if the object value modulus is less than the absolute
     *  value(modulus for complex parameters) of passed parameter value.
     */
    public boolean lessThanEqualAbsolute(final ElliParameter el) {
        return Math.abs(this.getValue2()) <= Math.abs(el.getValue2());
    }


    /**
        view this Reflectance object as a string
    */
    public String toString() {
      // Uses the modulus percentage rather than getValue2, with no separator: r=0.3+0.4i as Rp
      // prints "Rp50.0%".
      return new String(Label[m_unit]+this.getValue(20)+"%");
    }

   /**
    * Clone me.
    * <p>
    */
   public Object clone() {
      Reflectance o = (Reflectance) super.clone();
      // The Complex is shared with the original; importXML on either replaces only its own instance.
      o.m_refl = m_refl;
      o.m_unit = m_unit;
      o.m_absolute = m_absolute ;
      return o;

   }

   /**
    * Exports the reflectance as an XML element to persist
    * @return Element
    */
   public Element exportXML(){
     Element eparam = new Element("ElliParameter");
     eparam.addContent(new Element("parameter_type").setText("Reflectance"));
     Element eval = new Element("value");
     // String.valueOf keeps full double precision, unlike the four-digit phase export.
     eval.addContent(new Element("re").setText(String.valueOf(this.m_refl.re)));
     eval.addContent(new Element("im").setText(String.valueOf(this.m_refl.im)));
     eparam.addContent(eval);
     eparam.addContent(new Element("absolute").setText(Boolean.toString(m_absolute)));
     eparam.addContent(new Element("unit").setText(String.valueOf(this.m_unit)));
     return eparam;
   };

   /**
    * Imports the reflectance from an XML element
    * @param eparam Element
    * @return boolean True if import went ok, false otherwise.
    */
   public boolean importXML(Element eparam) {
     boolean ok = true;

     try {
       Element eval = eparam.getChild("value");
       // Stores a new Complex rather than writing into a possibly shared one. Fields set before a
       // failure stay changed even though false is returned.
       this.m_refl = new Complex(UtilsLeo.stringToDouble(eval.getChildTextTrim("re")),
                                 UtilsLeo.stringToDouble(eval.getChildTextTrim("im")));
       m_absolute = Boolean.valueOf(eparam.getChildTextTrim("absolute")).booleanValue() ;
       // Unlike setValue, the unit is not range-checked here, and parameter_type is never read.
       m_unit  = Integer.parseInt(eparam.getChildTextTrim("unit"));
     } catch(Exception e) {
       ok = false;
     }
     return ok;
   };
}
