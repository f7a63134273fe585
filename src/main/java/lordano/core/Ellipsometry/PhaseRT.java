package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFProperties;

/**
* 	PhaseRT.java <br>
* The phase of a reflection or transmission can be obtained as the arctangent (atan2) of the
* imaginary to real part ratio of the transmission/reflection coefficient. <br>
* The phase is stored on [0,pi] together with the bidrant (half-plane) it lies in.
* Unless the "half" delta convention is configured, the value reported
* ranges from 0 to 2pi.
*/

public class PhaseRT implements ElliParameter, Cloneable, Serializable {
	/** serial Version uid */
	private static final long serialVersionUID = -5175099259180252628L;

	/** Indicates this is the phase of Rp */
	public final static int Rp = 0;
	/** Indicates this is the phase of Rs */
	public final static int Rs = 1;
	/** Indicates this is the phase of Tp */
	public final static int Tp = 2;
	/** Indicates this is the phase of Ts */
	public final static int Ts = 3;

	/** The Thin Film Computing logger */
	private static Category log = Category.getInstance(PhaseRT.class.getName());

	/** The phase of the measurement in radians */
	private double m_phase;

	/** The type of RT measurement: Rp, Rs, Tp or Ts */
	private int m_type;

	/** The bidrant (half-plane) the phase lies in: 1 or 2 */
	private int m_bidrant;

	/**
	 * Create a PhaseRT with zero value
	 */
	public PhaseRT() {
		m_type = Rp;
		m_bidrant = 1;
		m_phase = 0.0;
	}

	/**
	 *
	 * @param rs Complex the r or t with which to determine the phase
	 * @param type int  The type of r/t: Rp, Rs, Tp or Ts
	 */
	public PhaseRT(final Complex rs, final int type) {
		m_type = type;
		m_bidrant = 1;
		setFromComplex(rs);
	}

	/**
	 * Set the local data from a (most probably) reflection or transmitance
	 * @param rs final Complex The r or t with which to set phase
	 */
	private void setFromComplex(final Complex rs) {
		// atan2 gives a result in [-pi, pi]. Negatives are shifted onto [0, 2pi) first, so -pi/2
		// becomes 3pi/2.
		m_phase = Math.atan2(rs.im,rs.re);
		if(m_phase<0) m_phase += 2*Math.PI;
		// Angles above pi are folded to 2pi minus the angle and flagged as bidrant 2, so 3pi/2 is
		// stored as pi/2. This only ever sets bidrant 2; the caller must have set it to 1
		// beforehand.
		if(m_phase > Math.PI) {
			m_bidrant = 2;	//The second bidrant
			m_phase -= 2*Math.PI;
			m_phase *= -1.0;
		}
	}

	/**
	 * Undoes the fold, so a bidrant-2 phase of pi/2 is reported as 3pi/2. Under the "half"
	 * convention the folded [0, pi] value is returned unchanged.
	 */
	private double getAdjustedPhase() {
		double phi = m_phase;
		//need to deal with  "half" convention off the bat
		if((m_bidrant == 2) && (!TFProperties.Delta_Convention.equals("half"))) {						phi = (2*Math.PI) - m_phase;}
		return phi;
	}
	
	/**
	 * Exports the phase as an XML element to persist
	 * */
	public Element exportXML() {
		Element elem = new Element("Phase");
		elem.addContent(new Element("type").setText(String.valueOf(m_type)));
		// The stored phase is the folded one, so the bidrant must be persisted with it to recover
		// the full angle.
		elem.addContent(new Element("phase").setText(UtilsLeo.trimDoubleToString(m_phase,4)));
		elem.addContent(new Element("bidrant").setText(String.valueOf(m_bidrant)));
		return elem;
	}

	/**
	 * Return the type of unit value is stored as. Proxy call to ElliParameter
	 *
	 * @return an int giving the unit type for this measurement.
	 */
	public int getUnit() {
		// The "unit" of a phase is its type: Rp, Rs, Tp or Ts.
		return m_type;
	}

	/**
	 The value of phase. always in degrees
	 */
	public double getValue2() {
		return Math.toDegrees(getAdjustedPhase());
	}

	/**
	 * Returns the value of Phase
	 * @param scale 1 for degrees, anything else for radians
	 * @return The value of phase in degrees or radians
	 */
	public double getValue2(final int scale) {
		double phiDegrees=0.0;
		if(scale==1) {
			phiDegrees = getValue2();
		} else {
			// Despite the variable name, this branch returns radians.
			phiDegrees = getAdjustedPhase();
		}
		return phiDegrees;
	}

	/**
	 * Import is not implemented; always returns true
	 */
	public boolean importXML(final Element elem) {
		return true;
	}

	/**
	 * Whether the ElliParameter stores an absolute value. Proxy call to ElliParameter
	 *
	 * @return boolean  True if ElliParameter stores and absolute quantity.(such as surface roughness) <br>
	 * return false if it contains a proportion (such as a composition or thickness-ratio) which could
	 * take a negative value.
	 * @todo A phase may never be an absolute
	 */
	public boolean isAbsolute() {
		return false;
	}

	/**
	 * Used to see if this ElliParameter is less than the parameter passed.
	 *
	 * @param other ElliParameter An ElliParameter instance.
	 * @return boolean True if the object value is less than the passed parameter value.
	 */
	public boolean lessThanEqual(final ElliParameter other) {
		// Compares the unfolded radians, taking the bidrant into account, against the other
		// parameter's getValue2(0).
		return getAdjustedPhase() <= other.getValue2(0);
	}

	/**
	 * Used to see if the absolute value (modulus for complex parameters) of this ElliParameter is less than the passed ElliParameter.
	 *
	 * @param other ElliParameter An ElliParameter instance.
	 * @return boolean  True if the object value is less than the passed parameter value.
	 * FIXME Should this be absolute value of phase or the phase-value to the fundamental branch?
	 */
	public boolean lessThanEqualAbsolute(final ElliParameter other) {
		return Math.abs(getAdjustedPhase()) <= Math.abs(other.getValue2(0));
	}

	/**
	 * Non operative.
	 */
	public void setAbsolute() {
	};

	/**
	 An adaptively determined significant-digit.
	 @return An integer answering the number of significant digits that make sense for this parameter.
	 This implementation calls getSignDigit(1);
	 */
	public int getSignDigit() {
		return getSignDigit(1);
	}

	/**
	 An adaptively determined significant-digit.
	 @param scale 1 for degrees, anything else for radians
	 @return An integer answering the number of significant digits that make sense for this parameter.
	 */
	public int getSignDigit(final int scale) {
		return getSDigit(scale);
	}

	/**
	 * The more static form of getSignDigit with the scale determined.
	 * @param scale 1 for degrees, anything else for radians
	 * @return An integer answering the number of significant digits that make sense for this parameter.
	 */
	public static int getSDigit(final int scale) {
		// Two digits for radians, three for degrees.
		int digit = 2;
		if(scale==1) digit=3;
		return digit;
	}

	/**
		 *  Sets the value in degrees.
	 * Normalizes the radians to [0,pi] and records the bidrant
		 *
		 * @param unit  An int. For phase this is 0,1,2,3: Rp, Rs, Tp, Ts.
		 * @param value double The phase to store in Degrees.
		 */
		public void setValue(final int unit, final double value) {
			m_type = unit;
			// Only one 2pi shift is applied, so inputs must lie in (-360, 360) degrees to end on
			// [0, pi]. For example, -90 degrees becomes 3pi/2, then pi/2 in bidrant 2.
			m_phase = Math.toRadians(value);
	// Normalize 0 to 2*pi
			if(m_phase<0.0) m_phase += (2.0*Math.PI);
			if(m_phase>Math.PI) {
				m_bidrant=2;
				m_phase -= (2*Math.PI);
				m_phase *= -1.0;
			} else {
				m_bidrant=1;
			}
		}

	/**
	 * Not checked. getAdjustedPhase treats any value other than 2 as the first bidrant.
	 */
	public void setBidrant(int bidrant){
		m_bidrant=bidrant;
	}

	/**
	 * clone
	 * @return Object
	 */
	public Object clone() {
		PhaseRT t = null;
		try {
			// All fields are primitives, so the shallow copy is independent. On failure the error
			// is logged and null is returned.
			t = (PhaseRT)super.clone();
		} catch(CloneNotSupportedException nsex ) {
			log.error("Clonning problem- this should never happen",nsex);
		}
		return t;
	}

	/**
	 * Exercise the parts
	 * @param arg String[] Not used
	 */
	public static void main(String[] arg) {
		lordano.utils.Handler.instance().configureLog();
		// Needs the stored film stack "oxide2000" to exist.
		FilmStack fs = (FilmStack)DbManager.instance().getItem("Filmstack", "oxide2000");
		FilmStack.Results results2 = new FilmStack.Results();
		for(int i=0; i<5; i++) {
			final double wl = 250.0+5.0*i;
			fs.evaluate(results2, new Wavelength(Wavelength.NM, wl), new Angle(Angle.DEGREE, 70.0) );
			Complex rp = results2.getrp();
			PhaseRT phase = new PhaseRT(rp,PhaseRT.Rp);
			log.info("rp.re= " +String.valueOf(rp.re)+" rp.im= "+String.valueOf(rp.im));
			log.info("phase= " + String.valueOf(phase.getValue2())+" deg");
		}
	}
}
