package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * a wavelength of light, internally keeps it in angstroms (Angstroms) unit
 */
public final class Wavelength implements ParameterInter, Cloneable, Serializable {

	/** serialization version of the wave length class */
    static final long serialVersionUID = 1840311298507934981L;

    /** wave length unit in Angstrom **/
    public static final int ANGSTROM = 0;
    /** wave length unit in nano-meter **/
	public static final int NM = 1;
    /** wave length unit in micro meter **/
	public static final int MICRON = 2;
	/** wave length unit in electron volt **/
	public static final int EV = 3;
	/** wave length unit in inverse centimeter **/
	public static final int INV_CM = 4;

	/** a tolerance when comparing two wave lengths */
	private static double tolerance = -1.0;
	  /** labels for each wave length unit **/
	public static final String Label[] = { "Å", "nm", "\u03bcm", "eV", "cm\u00af\u00b9" };
	/**
	 * The order matches Label and the unit constants, so getLabelDescriptorMatch returns the unit
	 * index for a descriptor.
	 */
	public static final String Label_Descriptor[] = { "A", "nm", "um", "eV",
			"inv_cm" };

	/** wave length value in Angstrom **/
	protected double m_valInAngstrom;

	/**
	 * default constructor, 6333 Angstrom
	 */
	public Wavelength() {
	    // 6333 Å is 633.3 nm.
	    setValue(ANGSTROM, 6333.);
	}

	/**
	 * constructor
	 * @param unit wave length unit to use
	 * @param value wave length value
	 */
	public Wavelength(int unit, double value) {
		setValue(unit, value);
	}

	/**
	 * simple copy constructor
	 * copy values only - do not clone nor copy parameters name etc
	 * @param WL wave length to be copied
	 */
	public Wavelength(Wavelength WL) {

		this.m_valInAngstrom = WL.m_valInAngstrom;
	}

	/**
	 * return array of labels for easier retrieval from external classes
	 * @return array of labels for each wave length unit defined
	 */
	public String[] getLabels() {
		return Label;
	}

	/**
	 * return system-wide default wavelength unit
	 * @return default wave length unit
	 */
	public int getDefaultUnit() {
		int ans;

		TFProperties props = TFPropMgr.instance().getConfig( null );
		try	{
		    ans = Integer.parseInt(props.getProperty(40, false).getValue());
		} catch (NumberFormatException nfe) {
		    // A stored value that is not an integer falls back to 0, which is ANGSTROM.
		    ans = 0;
		}
		return ans;
	}

	/**
	 * set wavelength based on specified unit
	 * @param unitParam wave length unit
	 * @param arg_value wave length value
	 */
	public void setValue(int unitParam, double arg_value) {

		switch (unitParam) {
		case ANGSTROM:
			m_valInAngstrom = arg_value;
			break;
		case NM:
			m_valInAngstrom = arg_value * 10.0;
			break;
		case MICRON:
			m_valInAngstrom = arg_value * 10000.0;
			break;
		case EV:
			// Photon energy and wavelength are inversely related: 2 eV gives 12399.8 / 2 = 6199.9
			// Å. A zero value gives Infinity, not an exception.
			m_valInAngstrom = 12399.8 / arg_value;
            break;
		case INV_CM:
            // Example: 15800 cm⁻¹ gives 1e8 / 15800 ≈ 6329 Å.
            m_valInAngstrom = 1.e08 / arg_value;
            break;
		default:
			throw (new IllegalArgumentException("Unknown Wavelength unit: "
					+ unitParam));
		}
	}

	/**
	 * wave length with respect to specified unit
	 * @param unitParam wave length unit
	 * @return conveted wave length
	 */
	public double getValue(int unitParam) {
		double ans = 0.0;

		switch (unitParam) {
		case ANGSTROM:
			ans = m_valInAngstrom;
			break;
		case NM:
			ans = m_valInAngstrom / 10.0;
			break;
		case MICRON:
			ans = m_valInAngstrom / 10000.0;
			break;
		case EV:
			ans = 12399.8 / m_valInAngstrom;
            break;
		case INV_CM:
            ans = 1.e08 / m_valInAngstrom;
            break;
		default:
			throw (new IllegalArgumentException("Unknown Wavelength unit: "
					+ unitParam));
		}
		return ans;
	}

	/**
	 * get wave length with respect to specified unit
	 * @param aUnit unit specifier
	 * return wave length with respect to aUnit
	 */
	public double getValue1(int aUnit) {
		return getValue(aUnit);
	}

	/**
	 * getValue2
	 * not used for class Wavelength but needed for ParameterInter
	 * @param aUnit unit specifier
	 * return 0
	 */
	public double getValue2(int aUnit) {
		return 0.0;
	}

	/**
	 * get String representation of the specified wave length unit
	 * @param unit wave length unit
	 * @return String representation of the unit specified
	 */
	public String getLabelDescriptor(int unit) {
		// unit must be 0 to 4; any other value indexes past the array.
		return Label_Descriptor[unit];
	}

	/**
	 * convert descriptor string to unit
	 * @param unit wave length unit in string representation
	 * unit = unit type descriptor
	 * @return unit specifier in integer
	 */
	public int getLabelDescriptorMatch(String unit) {
		return UtilsLeo.containString(Label_Descriptor, unit);
	}

	/**
	 * get String representation of the specified wave length unit
	 * @param unit wave length unit
	 * @return String representation of the unit specified
	 */
	public String getLabel(int unit) {
		return Label[unit];
	}

	/**
	 * get hashcode
	 */
	public int hashCode() {
		// Keeps hundredths of an angstrom: 6333.456 Å hashes to 633345.
		return (int) (100.0 * m_valInAngstrom);
	}

	/**
	 * get parameter -
	 * Wavelength now implements ParameterInter interface therefore some
	 * members are replicated like getParameterName, getValue etc
	 * @return a Parameter referencing the Wavelength
	 */
	public Parameter createParameter() {
		// The name uses the angstrom significant-digit setting from getSignDigit, which is zero
		// digits.
		String name = "Wavelength-"
				+ UtilsLeo.trimDoubleToString(getValue(ANGSTROM),
						getSignDigit(ANGSTROM));

		Parameter param = new Parameter(name, getValue(ANGSTROM));
		param.setVariableType("Wavelength");
		param.setSignDigit(getSignDigit(ANGSTROM));
		param.setUnit(ANGSTROM);
		// The fit range is ±10 Å around the current value: 6333 Å gives 6323 to 6343.
		param.setConstraintMin(m_valInAngstrom - 10.0);
		param.setConstraintMax(m_valInAngstrom + 10.0);
		return param;
	}

	/**
	 * compare two wavelenths within tolerance
	 * @param wv wave length parameter to be compared
	 * @return true if two wave lengths are equals
	 */
	public boolean equals(Wavelength wv) {

		if (tolerance < 0.0) {
			tolerance = UtilsLeo.stringToDouble(TFPropMgr.instance().getConfig(null)
					.getProperty(42, false).getValue());
		}
		boolean ans;
		// The tolerance is read from configuration on first use and then cached for every
		// instance; -1 marks it as not yet read. It is scaled by 10 before the comparison in
		// angstroms, so a tolerance of 0.5 accepts wavelengths up to 5 Å apart.
		if (Math.abs(m_valInAngstrom - wv.m_valInAngstrom) <= tolerance * 10.) {
			ans = true;
		} else {
			ans = false;
		}
		return ans;
	}

	/**
	 * check less-than-equal for two wavelength parameters
	 * @param pi ParameterInter object to be compared
	 * @return true if this is less than equal to pi
	 */
	public boolean lessThanEqual(ParameterInter pi) {
		// pi must be a Wavelength; any other ParameterInter fails the cast. Values within
		// tolerance count as equal even when slightly larger.
		return equals((Wavelength) pi) || lessThan((Wavelength) pi);
	}

	/**
	 * compare current value with another ParameterInter
	 * @param compare ParameterInter object to be compared
	 * @return true if this value is less than compare value
	 */
	public boolean lessThan(ParameterInter compare) {
		return m_valInAngstrom < ((Wavelength) compare).m_valInAngstrom ? true
				: false;
	}

	/**
	 * convert to String representation
	 * @param unit wavelength unit for display (Wavelength.NM, MICRON, etc)
	 * @return value printed out
	 */
	public String toString(int unit) {

		return new String(getValue(unit) + " " + Label[unit]);
	}

	/**
	 * convert to String
	 * @return value printed out
	 */
	public String toString() {

		return toString(NM);
	}

	/**
	 * getUnits - retrieves an array of unit labels
	 * @return array of unit labels
	 */
	public static String[] getUnits() {

		return Label;
	}

	/**
	 * @see ParameterInter
	 */
	public int getSDigit(int unit) {
		return getSignDigit(unit);
	}

	/**
	 * @see ParameterInter
	 */
	public String getDisplayValue(int unit) {

		int sDig = getSDigit(unit);
		return UtilsLeo.trimDoubleToString(getValue(unit), sDig);
	}

	/**
	 * get the significant digits during display
	 * @param unit unit type
	 * @return significant digit for the specified unit
	 */
	public static int getSignDigit(int unit) {
		int aSDigit;

		switch (unit) {
		case Wavelength.ANGSTROM:
			aSDigit = 0;
			break;
		case Wavelength.NM:
			aSDigit = 1;
			break;
		case Wavelength.MICRON:
			aSDigit = 4;
			break;
		case Wavelength.INV_CM:
			aSDigit = 1;
			break;
		case Wavelength.EV:
			aSDigit = 4;
			break;
		default: // Shouldn't be here though
			throw (new IllegalArgumentException("Unknown Wavelength unit: "
					+ unit));
		}
		return aSDigit;
	}

    /**
     *  Create a clone of itself
     */
    public Object clone() throws CloneNotSupportedException {

        // A shallow copy is enough because the only state is one double.
        return (Wavelength) super.clone();
    }

    /**
     *  Utility method; returns copy of self
     */
    public ParameterInter copy() {
        ParameterInter cobj = null;
        try {
            cobj = (ParameterInter) clone();
        } catch  (Exception e) { }
        return cobj;
    }


	/**
	 *  Export this object to XML form
     * @see lordano.core.Ellipsometry.ParameterInter
	 */
	public Element exportXML() {
	    Element e;
	    e = new Element("Wavelength").
	            setText(String.valueOf(m_valInAngstrom));
	    return (e);
	}


    /**
     *  Import this object from XML form
     * @see lordano.core.Ellipsometry.ParameterInter
     */
    public boolean importXML(Element element) {
        boolean ans = true;

        try {
            // If parsing throws, the stored value is left as it was and false is returned.
            // Reads the exported <Wavelength> element itself or a parent holding it.
            m_valInAngstrom = UtilsLeo.stringToDouble("Wavelength".equals(element.getName())
                    ? element.getTextTrim() : element.getChildTextTrim("Wavelength"));
        } catch (Exception e) {
            ans = false;
        }
        return ans;
    }

}
