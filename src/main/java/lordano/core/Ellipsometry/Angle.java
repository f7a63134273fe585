package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * angle of incidence, internally kept in radians
 */
public final class Angle implements ParameterInter, Cloneable, Serializable {

	static final long serialVersionUID = -2862452337216431092L;

	/** angle unit radian **/
	public static final int RADIAN = 0;
	/** angle unit degree **/
	public static final int DEGREE = 1;

	/** labels for each angle unit **/
	public static final String Label[] = { "rad", "\u00b0" };
	/** descriptors, in the order of Label and of the unit constants */
	public static final String Label_Descriptor[] = { "rad", "deg" };

	/** largest angle of incidence, grazing incidence */
	private static final double MAX_ANGLE = 0.5 * Math.PI;

	/** angle value in radians **/
	protected double m_valInRadian;

	/**
	 * default constructor, normal incidence
	 */
	public Angle() {
		m_valInRadian = 0.0;
	}

	/**
	 * constructor
	 * @param unit angle unit to use
	 * @param value angle value
	 */
	public Angle(int unit, double value) {
		setValue(unit, value);
	}

	/**
	 * copy constructor
	 * @param a angle to be copied
	 */
	public Angle(Angle a) {
		m_valInRadian = a.m_valInRadian;
	}

	/**
	 * set the angle in the given unit
	 * @param unit angle unit
	 * @param value angle value
	 */
	public void setValue(int unit, double value) {
		switch (unit) {
		case RADIAN:
			m_valInRadian = value;
			break;
		case DEGREE:
			m_valInRadian = Math.toRadians(value);
			break;
		default:
			throw (new IllegalArgumentException("Unknown Angle unit: " + unit));
		}
	}

	/**
	 * angle in the given unit
	 * @param unit angle unit
	 * @return converted angle
	 */
	public double getValue(int unit) {
		switch (unit) {
		case RADIAN:
			return m_valInRadian;
		case DEGREE:
			return Math.toDegrees(m_valInRadian);
		default:
			throw (new IllegalArgumentException("Unknown Angle unit: " + unit));
		}
	}

	public double getValue1(int unit) {
		return getValue(unit);
	}

	/**
	 * not used for Angle, needed for ParameterInter
	 * @return 0
	 */
	public double getValue2(int unit) {
		return 0.0;
	}

	/**
	 * Checks that a is a valid angle of incidence (0 to 90 degrees). An angle outside is moved to
	 * the nearest limit.
	 * @param a angle to check
	 * @return true if a was in range
	 */
	public static boolean inRange(Angle a) {
		if (a.m_valInRadian < 0.0) {
			a.m_valInRadian = 0.0;
			return false;
		}
		if (a.m_valInRadian > MAX_ANGLE) {
			a.m_valInRadian = MAX_ANGLE;
			return false;
		}
		return true;
	}

	/**
	 * @return degrees
	 */
	public int getDefaultUnit() {
		return DEGREE;
	}

	public String[] getLabels() {
		return Label;
	}

	public static String[] getUnits() {
		return Label;
	}

	public String getLabel(int unit) {
		return Label[unit];
	}

	public String getLabelDescriptor(int unit) {
		return Label_Descriptor[unit];
	}

	public int getLabelDescriptorMatch(String unit) {
		return UtilsLeo.containString(Label_Descriptor, unit);
	}

	/**
	 * significant digits for display
	 * @param unit angle unit
	 */
	public static int getSignDigit(int unit) {
		switch (unit) {
		case RADIAN:
			return 4;
		case DEGREE:
			return 2;
		default:
			throw (new IllegalArgumentException("Unknown Angle unit: " + unit));
		}
	}

	public int getSDigit(int unit) {
		return getSignDigit(unit);
	}

	public String getDisplayValue(int unit) {
		return UtilsLeo.trimDoubleToString(getValue(unit), getSignDigit(unit));
	}

	public boolean lessThanEqual(ParameterInter pi) {
		return m_valInRadian <= ((Angle) pi).m_valInRadian;
	}

	public boolean lessThan(ParameterInter pi) {
		return m_valInRadian < ((Angle) pi).m_valInRadian;
	}

	public boolean equals(Angle a) {
		return m_valInRadian == a.m_valInRadian;
	}

	public int hashCode() {
		return (int) (1000.0 * getValue(DEGREE));
	}

	/**
	 * a Parameter for the angle in degrees, with a range of one degree on either side
	 */
	public Parameter createParameter() {
		String name = "Angle-" + getDisplayValue(DEGREE);
		Parameter param = new Parameter(name, getValue(DEGREE));
		param.setVariableType(ANGLE);
		param.setSignDigit(getSignDigit(DEGREE));
		param.setUnit(DEGREE);
		param.setConstraintMin(getValue(DEGREE) - 1.0);
		param.setConstraintMax(getValue(DEGREE) + 1.0);
		return param;
	}

	public String toString(int unit) {
		return getValue(unit) + " " + Label[unit];
	}

	public String toString() {
		return toString(DEGREE);
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public ParameterInter copy() {
		return (ParameterInter) clone();
	}

	/**
	 * @return element &lt;Angle&gt; holding the angle in radians
	 */
	public Element exportXML() {
		return new Element(ANGLE).setText(String.valueOf(m_valInRadian));
	}

	/**
	 * Reads the element written by exportXML (or a parent holding it).
	 */
	public boolean importXML(Element element) {
		boolean ans = true;
		try {
			String text = ANGLE.equals(element.getName()) ? element.getTextTrim()
					: element.getChildTextTrim(ANGLE);
			m_valInRadian = UtilsLeo.stringToDouble(text);
		} catch (Exception e) {
			ans = false;
		}
		return ans;
	}
}
