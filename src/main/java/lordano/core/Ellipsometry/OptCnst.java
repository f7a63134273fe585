package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * The value is always stored as the physics dielectric constant (re = ε1, im = ε2). Each unit code
 * below is converted on the way in and out.
 */
public final class OptCnst extends Complex implements ParameterInter, Cloneable, Serializable{

    static final long serialVersionUID=-7436472974398909817L;
	// Unit:
	public static final int DC_P    =   0;  // DC Dielectric Constant (Physics)
	public static final int DC_O    =   1;  // DC Dielectric Constant (Optics)
	public static final int RI_P    =   2;  // RI Index of Refraction (Physics)
	public static final int RI_O    =   3;	// RI Optical Constant    (Optics)
	public static final int RI_A    =   4;  // Absorption

	/**
	 * Component indices share the values 0..4 with the unit codes, and they index the Label
	 * arrays. K equals RI_O numerically, so K also works as a unit.
	 */
	public static final int DC_1	=	0;	// DC: e1
	public static final int DC_2	=	1;	// DC: e2
	public static final int N		=	2;	// RI: n
	public static final int K		=	3;	// RI: k
	public static final int ALPHA	=	4;	// Absorption

	public static final String[] Convention = {
		"Dielectric Constant physics",
		"Dielectric Constant optic",
		"Index of Refraction physics",
		"Index of Refraction optic"
	};

	public static final String[] Label = {
		"ε1",					// DC: eps1
		"ε2",					// DC: eps2
		"n",					// RI: n
		"k",					// RI: k
		"α"						// Absorption
	};

	public static final String[] Label_Combo_Unit = {
		"ε1, -ε2",
		"ε1, ε2",
		"n, -k",
		"n, k",
		"n, α"
	};

	public static final String[] Label_Descriptor = {
		"eps1",					// DC: eps1
		"eps2",					// DC: eps2
		"n",					// RI: n
		"k",					// RI: k
		"alpha"					// Absorption
	};
  public static final String[] Label_Descriptor_Combo = {
		"eps1,-eps2",					// DC: eps1, -eps2
		"eps1,eps2",					// DC: eps1, eps2
		"n,-k",							// RI: n, -k
		"n,k",							// RI: n, k
		"alpha"							// Absorption
	};

  	public static Wavelength getWavelength(String s){
		// check for wavelength
		Wavelength l = null;
		// Only the text after the first '@' is parsed. Without '@' the result is null.
		if(s.indexOf('@') != -1){
			// extract wavelength
			double d = UtilsLeo.stringToDouble(s.substring(s.indexOf('@')+1));
			l = new Wavelength(Wavelength.ANGSTROM, d);
		}
		return l;
	}


	/**
	 * Default constructor, uses the physics dielectric constant representation.
	 */
	public OptCnst(){
		// The default value is ε = 1 + 0i.
		this(DC_P, 1.0, 0.0);
	}

	/**
	 * Constructor with specific values.
	 * @param format Optical Constant Format
	 * @param value1 Value 1
	 * @param value2 Value 2
	 */
	public OptCnst(int format, double value1, double value2){
		super();
		setValue(format, value1, value2);
	}

	/**
	 * Constructor with specific values.
	 * @param format Optical Constant Format
	 * @param value Value
	 */
	public OptCnst(int format, Complex value){
		super();
		setValue(format, value.re, value.im);
	}

	/**
	 * Copy Constructor.
	 * @param oc Optical Constant
	 */
	public OptCnst(OptCnst oc){
		super(oc);
	}


	/**
	 * descr 2 selects the first component's label, and any other value selects the second. The
	 * physics conventions prefix the second label with "-". An unknown unit falls back to n/k.
	 */
	public static final String getLabel(int unit, int descr){
		String s = "";

		switch(unit){
			// Dielectric Constant, Physics
			case DC_P:
				if(descr == 2){
				s = Label[0];
				}else{
					s = ("-") + (Label[1]);
				}
				break;
			// Dielectric Constant, Optics
			case DC_O:
				if(descr == 2){
					s = Label[0];
				}else{
					s = Label[1];
				}
				break;
			// Index of Refraction, Physics
			case RI_P:
				if(descr == 2){
					s = Label[2];
				}else{
					s = ("-") + (Label[3]);
				}
				break;
			// Index of Refraction, Optics
			case RI_O:
				if(descr == 2){
					s = Label[2];
				}else{
					s = Label[3];
				}
				break;
			// Absorption Coefficient
			case RI_A:
				if(descr == 2){
					s = Label[2];
				}else{
					s = Label[4];
				}
				break;
			default:
				if(descr == 2){
					s = Label[2];
				}else{
					s = Label[3];
				}
		}
		return s;
	}

	public String[] getLabels(){
		return Label;
	}



	/**
	 * Determine the default unit to use.
	 * @return Default constant
	 */
	public int getDefaultUnit(){
		int r;
		TFPropMgr mgr = TFPropMgr.instance();
		TFProperties props = mgr.getConfig(null);
		try{
			// Property 41 holds the unit code. A non-numeric value falls back to DC_P.
			r = Integer.parseInt(props.getProperty(41, false).getValue());
		}catch(NumberFormatException nfe){
			r = DC_P;
		}
		return r;
	}

	/**
	 * Sets the value.
	 * @param unit Optical Constant Format
	 * @param value1 Value 1
	 * @param value2 Value 2
	 */
	public void setValue(int unit, double value1, double value2){
		// RI_P squares n + ik: with n = 2 and k = 0.5, re = 3.75 and im = 2. The optics variants
		// negate the imaginary part. RI_A is not accepted here and throws.
		switch(unit){
			case DC_P:
				re = value1;
				im = value2;
				break;
			case DC_O:
				re = value1;
				im = -value2;
				break;
			case RI_P:
				re = value1 * value1 - value2 * value2;
				im = 2 * value1 * value2;
				break;
			case RI_O:
				re = value1 * value1 - value2 * value2;
				im = -2 * value1 * value2;
			break;
			default:
				throw new IllegalArgumentException("Unknown OptCnst format: " + unit);
		}
	}

	/**
	 * Sets the value.
	 * @param unit Optical Constant Format
	 * @param value1 Value 1
	 */
	public void setValue(int unit, double value1){
		setValue(unit, value1, 0);
	}

	/**
	 * Returns the absorption coefficient.
	 * @param wave Wavelength
	 * @return Absorption
	 */
	public double getAbsorption(Wavelength wave){
		// α = 4πk times the wavelength's value in unit 4. k is taken in the optics convention.
		return 4.0 * Math.PI * getValue2(RI_O) * wave.getValue1(Wavelength.INV_CM);
	}
	public String getDisplayAbsorption(Wavelength wave){
		return UtilsLeo.trimDoubleToString(getAbsorption(wave), getSignDigit(RI_O, "k"));
	}

	/**
	 * Sets the value.
	 * @param unit Optical Constant Format
	 * @param value Value
	 */
	public void setValue(int unit, Complex value){
		setValue(unit, value.re, value.im);
	}

	/**
	 * Gets the value of member 1 of the OC in the given format.
	 * @param unit Optical Constant Format
	 * @return Value 1
	 */
	public double getValue1(int unit){
		Complex z = getValue(unit);
		return z.re;
	}

	/**
	 * Gets the value of member 2 of the OC in the given format.
	 * @param unit Optical Constant Format
	 * @return Value 2
	 */
	public double getValue2(int unit){
		Complex z = getValue(unit);
		return z.im;
	}

  public String getDisplayValue1(int unit){
    return UtilsLeo.trimDoubleToString(getValue1(unit), getSignDigit(unit, "n"));
  }

	public String getDisplayValue2(int unit){
		return UtilsLeo.trimDoubleToString(getValue2(unit), getSignDigit(unit, "k"));
	}

	/**
	 * Gets the OC in the given format.
	 * @param unit Optical Constant Format
	 * @return Value
	 */
	public Complex getValue(int unit){
		Complex r = new Complex(this);
		switch(unit){
			case DC_P:
				break;
			case DC_O:
				r = Complex.conjugate(r);
				break;
			case RI_P:
				r = Complex.sqrt(r);
				break;
			case RI_O:
				r = Complex.sqrt(Complex.conjugate(r));
				break;
			// RI_A returns n and k, not α. Use getAbsorption for α.
			case RI_A:
				r = getValue(RI_O);
				break;
			default:
				throw new IllegalArgumentException("Unknown OptCnst format: " + unit);
		}
		return r;
	}

	public String getLabel(int property){
		return Label[property];
	}

	public int getLabelDescriptorMatch(String s){
		return UtilsLeo.containString(Label_Descriptor, s);
	}

	public String getLabelDescriptor(int type){
		return Label_Descriptor[type];
	}

	/**
	 * Normalizes this OC with respect to ez.
	 * @param ez Complex ez.
	 * @return Normalized OC.
	 */
 	public Normalized normalize(Complex ez){
		return new Normalized(this, ez);
	}

	/**
	 * Normalized Optical Constant.
	 */
 	public static final class Normalized{
		// Normalized Values m_s and m_p.
		public Complex m_p, m_s;
		/**
		 * Constructor with OC and ez.
		 * @param oc OC.
		 * @param ez ez.
		 */
		public Normalized(OptCnst oc, Complex ez){
			set(oc, ez);
		}
		/**
		 * Sets the values.
		 * @param oc OC.
		 * @param ez ez.
		 */
		public void set(OptCnst oc, Complex ez){
			// The result is sqrt(oc - ez). When its real part is below 1e-14 in magnitude, the
			// root is negated. m_p is then m_s / oc.
			m_s = Complex.sqrt(Complex.subtract(oc, ez));
			// explicit fix of sign problem - to be researched !!!
			if(Math.abs(m_s.re) < 1e-14){
				m_s.multiply(-1.0);
			}
			m_p = Complex.divide(m_s, oc);
		}
	}

	/**
	 * Create nk Parameter.
	 * @return nk Parameter.
	 */
	public Parameter createParameter(){
		double d = getValue1(RI_O);
		Parameter tmp = new Parameter("N", d);
		tmp.setSignDigit(getSignDigit(RI_O, "n"));
		tmp.setValue2(getValue2(RI_O));
		tmp.setUnit(RI_O);
		// relative constraints
		tmp.setConstraintMin(d - .1 * d);
		tmp.setConstraintMax(d + .1 * d);
		return tmp;
	}

	/**
	 * Create nk Parameter.
	 * @return nk Parameter.
	 */
	public Parameter createParameter2(){
		// K has the same value as RI_O, so this reads k in the optics convention. Value2 holds n.
		double d = getValue2(K);
		Parameter tmp = new Parameter("K", d);
		tmp.setSignDigit(getSignDigit(K, "k"));
		tmp.setValue2(getValue1(K));
		tmp.setUnit(K);
		// relative constraints
		tmp.setConstraintMin(d - .1 * d);
		tmp.setConstraintMax(d + .1 * d);
		return tmp;
	}


	/**
	 * Equality.
	 * @param oc Other OC.
	 * @return <b>true</b> iff both OC's are equal.
	 */
	public boolean equals(OptCnst oc){
		return super.equals(oc);
	}
	/**
	 * Comparator: Less than equal.
	 * @param  oc  Other OC.
	 * @return <b>true</b> iff re and im part of this are less/equal those of oc.
	 */
	public boolean lessThanEqual(ParameterInter oc){
		boolean result = false;
		// This cast throws ClassCastException for any other ParameterInter. Both parts must
		// satisfy the test, so two values can fail in both directions.
		if(re <= ((OptCnst) oc).re){
			if(im <= ((OptCnst) oc).im){
				result = true;
			}
		}
		return result;
	}
	/**
	 * Comparator: Less than.
	 * @param  oc  Other OC.
	 * @return <b>true</b> iff re and im part of this are less than those of oc.
	 */
	public boolean lessThan(ParameterInter oc){
		boolean result = false;
		if(re < ((OptCnst) oc).re){
			if(im < ((OptCnst) oc).im){
				result = true;
			}
		}
		return result;
	}

	/**
	 * String representation for given unit.
	 * @param  unit  Unit
	 * @return String.
	 */
	public String toString(int unit){
		Complex cmplx = getValue(unit);
		return cmplx.toString();
	}
	/**
	 * String representation.
	 * @return Terse.
	 */
	public String toString(){
		// The default text uses the optics dielectric convention, with the sign of ε2 flipped.
		return toString(OptCnst.DC_O);
	}


  public static Complex snell(OptCnst oc, Angle phi0){
		// Math.sin takes radians, so the angle is read in unit 0 for that reason. The result is
		// ε·sin²φ0.
		double sin = Math.sin(phi0.getValue(Angle.RADIAN));
		return Complex.multiply(oc, sin * sin);
	}


	/**
	 *
	 * @param name String
	 * @return unit[]
	 */
	public static String[] getUnits(String name){
		String[] units = new String[2];
		if(name.equalsIgnoreCase("n")){
			units[0] = Label[0]; // eps1 is equal to OptCnst.Label[0]
			units[1] = Label[2]; // n is equal to OptCnst.Label[2]
		} else if(name.equalsIgnoreCase("k")){
			units[0] = Label[1]; // eps2 is equal to OptCnst.Label[1]
			units[1] = Label[3]; // k is equal to OptCnst.Label[3]
		} else{
			throw new IllegalArgumentException("Optical Constant Name Unknown:: " + name);
		}
		return units;
	}


	public int getSDigit(int format){
		return getSignDigit(format);
	}

	public static int getSignDigit(int unit){
		return getSignDigit(unit, "k");
	}

	/**
	 * Returns the number of significant digits needed in the GUI.
	 * p = 4 for k in the RI units (physics and optics), 3 otherwise.
	 */
	public static int getSignDigit(int unit, String name){
		int p = 3;
		switch(unit){
			case OptCnst.RI_P:
			case OptCnst.RI_O:
				if(name.equalsIgnoreCase("n")){
					p = 3;
				} else if(name.equalsIgnoreCase("k")){
					p = 4;
				} else{
					throw new IllegalArgumentException("Optical Constant Name Unknown:: " + name);
				}
				break;
			case OptCnst.DC_P:
			case OptCnst.DC_O:
				p = 3;
				break;
			// For RI_A both names give 3 digits. An unknown name still throws.
			case OptCnst.RI_A:
				if(name.equalsIgnoreCase("n")){
					p = 3;
				} else if(name.equalsIgnoreCase("k")){
					p = 3;
				} else{
					throw new IllegalArgumentException("Optical Constant Name Unknown:: " + name);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown Optical Constant unit: " + unit);
		}
		return p;
	}



	public double convertCI(double delta, int unit, int type){
		double in = 0.0;
		// The field is shifted by delta, the component is reread in the given unit, and the field
		// is restored. An unknown unit throws on the first read, before anything is changed. The
		// result is the absolute change in the component's magnitude.
		if (type == 2){
			in = Math.abs(getValue1(unit));
			double tmp = re;
			re += delta;
			double out = Math.abs(getValue1(unit));
			double r = in - out;
			re = tmp;
			return Math.abs(r);
		} else {
			in = Math.abs(getValue2(unit));
			double tmp = im;
			im += delta;
			double out = Math.abs(getValue2(unit));
			double r = in - out;
			im = tmp;
			return Math.abs(r);
		}
	}
  /**
   * Returns a clone of this OC.
   */
  public Object clone(){
    return super.clone();
  }

  /**
   * Create a copy of this object. Uses cloneable to do that.
   * @return Copy
   */
  public ParameterInter copy(){
    ParameterInter r = null;
    try{
      r = (ParameterInter) this.clone();
    }catch(Exception x){
      // ignore
    }
    return r;
  }
  
	/**
	 * Import parameter from xml representtion.
	 * @param elem.
	 */
	public boolean importXML(Element elem){
		boolean ret = true;
		try{
			// elem is the "OC" element exportXML returns, or a parent holding it. A missing
			// element or bad number returns false. re may already be overwritten when reading im
			// fails.
			Element cn = "OC".equals(elem.getName()) ? elem : elem.getChild("OC");
			// cn
			this.re = UtilsLeo.stringToDouble(cn.getChildTextTrim("re"));
			this.im = UtilsLeo.stringToDouble(cn.getChildTextTrim("im"));
		}catch(Exception e){
			ret = false;
		}
		return ret;
	}

  /**
   * Export XML representation of parameter.
   * @return Element element.
   */
  public Element exportXML(){
    Element elem = new Element("OC");
    elem.addContent(new Element("re").setText(String.valueOf(this.re)));
    elem.addContent(new Element("im").setText(String.valueOf(this.im)));
    return elem;
  }
}
