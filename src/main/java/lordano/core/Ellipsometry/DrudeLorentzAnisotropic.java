package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

/**
 * Drude-Lorentz oscillator material with anisotropic (per axis) parameters.
 */
public class DrudeLorentzAnisotropic extends HOAnisotropic 
	implements Cloneable, AnisotropicMaterial, Serializable
{

	public static ImageIcon formulaImage = Handler.instance().getImage("drude_lorentz.gif");

    /** version ID for serialization */
	private static final long serialVersionUID = -3144445431373222573L;

	private static Category logger = 
		Category.getInstance("lordano.core.Ellipsometry.DrudeLorentz");
		
	public static String ParameterPName = "Ep\u00b2";
	public static String ParameterTauName = "\u03c4";

	/**
	 * Type codes 4 and 5 extend the codes below 4 that the superclass handles. getParameter,
	 * setParameter and getParameterName send any type below 4 to super.
	 */
	public static final int P	   = 4;
	public static final int Tau	   = 5;
	
	/**
	 * Each oscillator table has one row per axis. All rows are identical, so every axis starts
	 * from the same oscillator values.
	 */
	private final static double[][] amplitudes = {
		{13.51, 26705.0},
		{13.51, 26705.0},
		{13.51, 26705.0}
	};
	private final static double[][] centers = {
		{1.463, 332.2},
		{1.463, 332.2},
		{1.463, 332.2}
	};
	private final static double[][] dampings = {
		{0.292, 4.9},
		{0.292, 4.9},
		{0.292, 4.9}
	};
	private final static double[][] widths = {
		{2.668, 1.74},
		{2.668, 1.74},
		{2.668, 1.74}
	};

	
	/**
	 * These hold one default per axis. initParameters reads entries 0..m_type, so each array needs
	 * at least m_type+1 entries.
	 */
	private final static double[] defaultPlasmaValues = {171.4,171.4,171.4};
	private final static double[] defaultTauValues    = {45,45,45};

	Parameter[] m_PA;
	Parameter[] m_TauA;

	/** Creates a new instance of DrudeLorentzAnisotropic */
	public DrudeLorentzAnisotropic(int type) {
		super(type, DrudeLorentzAnisotropic.amplitudes,
			DrudeLorentzAnisotropic.centers, 
			DrudeLorentzAnisotropic.dampings, 
			DrudeLorentzAnisotropic.widths);
		initParameters(DrudeLorentzAnisotropic.defaultPlasmaValues, DrudeLorentzAnisotropic.defaultTauValues);
	}
	
	/**
	 * Creates an instance with the given oscillator and plasma/tau values.
	 * @param type
	 * @param a
	 * @param b
	 * @param g
	 * @param w
	 * @param plasmaValue
	 * @param tauValue
	 */
	public DrudeLorentzAnisotropic(int type, double[][] a, double[][] b, double[][] g, double[][] w, double[] plasmaValue, double[] tauValue) {
		super(type, a, b, g, w);
		initParameters(plasmaValue, tauValue);
	}

	/**
	 * Enables conversion from other oscillator types to DrudeLorentzAnisotropic.
	 * Copies the plasma and tau parameters where available, otherwise uses the defaults of this class.
	 * @param oldOscillator
	 */
	public DrudeLorentzAnisotropic(HOscillator oldOscillator) {
		super(oldOscillator);
		// A non-anisotropic source becomes a single-axis material (m_type 0).
		if (oldOscillator instanceof AnisotropicMaterial)
			m_type = ((AnisotropicMaterial) oldOscillator).getType();
		else
			m_type = 0;
		// The source's Parameter objects are placed here by reference, so editing a value through
		// either material changes both.
		if (oldOscillator instanceof DrudeLorentzAnisotropic) {
			m_PA = new Parameter[m_type+1];
			m_TauA = new Parameter[m_type+1];
			for (int i = 0; i <= m_type; i++) {
				m_PA[i] = ((DrudeLorentzAnisotropic) oldOscillator).m_PA[i];
				m_TauA[i] = ((DrudeLorentzAnisotropic) oldOscillator).m_TauA[i];
			}
		} else if (oldOscillator instanceof lordano.core.Ellipsometry.DrudeLorentz) {
			// Every axis gets defaults first so the arrays exist. Axis 0 then takes over the
			// isotropic P and Tau, renamed to the per-axis scheme "P0" and "Tau0".
			initParameters(DrudeLorentzAnisotropic.defaultPlasmaValues, DrudeLorentzAnisotropic.defaultTauValues);
			m_PA[0] = ((DrudeLorentz) oldOscillator).getParameter(P)[0];
			m_PA[0].setName("P0");
			m_TauA[0] = ((DrudeLorentz) oldOscillator).getParameter(Tau)[0];
			m_TauA[0].setName("Tau0");
		} else {
			initParameters(DrudeLorentzAnisotropic.defaultPlasmaValues, DrudeLorentzAnisotropic.defaultTauValues);
		}
	}

	/**
	 * This replaces both arrays with m_type+1 new parameters named P0.., Tau0... Both value arrays
	 * need at least m_type+1 entries.
	 */
	private void initParameters(double[] plasmaValue, double[] tauValue) {
		m_PA = new Parameter[m_type+1];
		m_TauA = new Parameter[m_type+1];
		for (int i = 0; i <= m_type;i++) {
			m_PA[i] = new Parameter("P"+ i, plasmaValue[i]);
			m_PA[i].setSignDigit(3);
			m_TauA[i] = new Parameter("Tau"+ i, tauValue[i]);
			m_TauA[i].setSignDigit(3);
		}
	}
	
	public void setType(int type) {
		if (type != m_type) {
			// length is one more than the smaller of the old and new type. Going from type 2 to type 1
			// copies entries 0 and 1 back, and axes new to the material start at 1.0.
			int length = type + 1;
			if (m_type < type) length = m_type + 1;
			
			super.setType(type);
			// The current parameters are saved before initParameters replaces m_PA and m_TauA,
			// then copied back over the fresh ones.
			Parameter[] tempPSA = new Parameter[type+1];
			Parameter[] tempTauSA = new Parameter[type+1];
			System.arraycopy(m_PA, 0, tempPSA, 0, length);
			System.arraycopy(m_TauA, 0, tempTauSA, 0, length);
			double[] tempPVal = new double[type+1];
			double[] tempTauVal = new double[type+1];
			Arrays.fill(tempPVal, 1.0);
			Arrays.fill(tempTauVal, 1.0);
			initParameters(tempPVal, tempTauVal);
			System.arraycopy(tempPSA, 0, m_PA, 0, length);
			System.arraycopy(tempTauSA, 0, m_TauA, 0, length);
		}
	}

	public String getMaterialType() {
		return "Drude-Lorentz  Oscillator Anisotropic";
	}

	/** get Parameter from m_PA or m_TauA (based on type) */
	public Parameter getParameter(int type, int x, int axis) {
	    Parameter parameter = null;
		// Types above 5 fall through and return null.
		if (type < 4) {
			parameter = super.getParameter(type, x, axis);
		} else if (type == P) {
			parameter = m_PA[axis];
		} else if (type == Tau) {
			parameter = m_TauA[axis];
		}
		return parameter;
	}

	/** return string of parameter value */
	public String getDisplayValue(int type, int x, int axis) {
		// For a type that getParameter does not know, this throws NullPointerException.
		return getParameter(type, x, axis).getDisplayValue();
	}

	/**
	 * set value of parameter in m_PA or m_TauA (based on type) to value (axis index)
	 */
	public void setParameter(int type, int x, double value, int axis) {
		if (type < 4) {
			super.setParameter(type, x, value, axis);
		} else if (type == P) {
			m_PA[axis].setValue(value);
		} else if (type ==Tau) {
			m_TauA[axis].setValue(value);
		}
	}

	public String getParameterName(int type, int x, int axis) {
	    String _name = "";
		if (type < 4) {
			_name = super.getParameterName(type, x, axis);
		} else {
			if (type == P)
				_name = DrudeLorentzAnisotropic.ParameterPName;
			else if (type ==Tau)
				_name = DrudeLorentzAnisotropic.ParameterTauName;
			// The suffix follows axis. With m_type 1 the two axes are named ordinary/extraordinary
			// ("_o", "_e"); otherwise "_x", "_y", "_z".
			switch (axis) {
				case 0:
					if (m_type == 1) {
						_name += "_o";
					} else {
						_name += "_x";
					}
					break;
				case 1:
					if (m_type == 1) {
						_name += "_e";
					} else {
						_name += "_y";
					}
					break;
				case 2:
					_name += "_z";
					break;
			}
		}
		return _name;
	}
	

	private OptCnst computeOpticalConstant(double value,
		Complex cmplx, int axis) {
		// The result is eps = base - Tau*P / (Tau*E² - iE). With the defaults (Tau 45, P 171.4) at
		// E = 2: 7713 / (180 - 2i) ≈ 42.85 + 0.48i is subtracted.
		Complex c0 = Complex.subtract(m_TauA[axis].getValue() * Math.pow(value, 2.0), new Complex(0, value));
		Complex b = Complex.subtract(cmplx, 
			Complex.divide(Complex.multiply(m_TauA[axis].getValue(), new Complex(m_PA[axis].getValue())), c0));
		return new OptCnst(OptCnst.DC_O, b);
	}

	public OptCnst[] calcAnisOC(Wavelength wl) {
		OptCnst[] anisoOC = new OptCnst[m_type+1];
		OptCnst[] tmpOC = super.calcAnisOC(wl);
		// The Drude term uses the wavelength as returned by getValue(Wavelength.EV), and the same value
		// applies to every axis.
		double value = wl.getValue(Wavelength.EV);
		for (int i = 0; i <= m_type; i++) {
			anisoOC[i] = computeOpticalConstant(value, tmpOC[i], i);
		}
		return anisoOC;
	}

	protected Collection getAllParameters() {
		Collection c = super.getAllParameters();
		// P and Tau are appended per axis, after the superclass parameters.
		for (int i = 0; i <= m_type; i++) {
			c.add(m_PA[i]);
			c.add(m_TauA[i]);
		}
		return c;
	}
	
	public Enumeration parameters() {
		return Collections.enumeration(getAllParameters());
	}

    public ArrayList getCalcParameters() {
		ArrayList list = super.getCalcParameters();
		for (int i = 0; i <= m_type; i++) {
		    if (m_PA[i].isCalculate()) list.add(m_PA[i]);
		    if (m_TauA[i].isCalculate()) list.add(m_TauA[i]);
		}
		return list;
    }
    
    public boolean hasCalcParameters() {
		boolean has = super.hasCalcParameters();
		if (!has) {
			// This class implements AnisotropicMaterial, so the loop always starts at axis 0.
			for (int i = (DrudeLorentzAnisotropic.this instanceof AnisotropicMaterial)?0:1; i <= m_type; i++) {
			    if (m_PA[i].isCalculate()) return true;
			    if (m_TauA[i].isCalculate()) return true;
			}
		}
		return has;
	}
		
	public Object clone() {
		DrudeLorentzAnisotropic material = (DrudeLorentzAnisotropic)super.clone();
		try {
			// Each axis gets its own Parameter copy. If cloning fails, the exception is swallowed
			// and the remaining axes are not copied.
			material.m_PA = new Parameter[m_type+1];
			material.m_TauA = new Parameter[m_type+1];
			for (int i = 0; i <= m_type; i++) {
				material.m_PA[i] = (Parameter)m_PA[i].clone();
				material.m_TauA[i] = (Parameter)m_TauA[i].clone();
			}
		} catch (CloneNotSupportedException e) {
		}
		return material;
	}
}
