package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import lordano.core.Math.Parameter;

/**
 * Anisotropic Sellmeier material: one row of oscillator parameters A, L per axis, rows 0 to
 * m_type (0 isotropic, 1 ordinary/extraordinary, 2 x/y/z). Row 0 holds the same Parameter
 * objects as the inherited m_A and m_L, so the isotropic view is the first axis. Parameters
 * are addressed by (kind A or L, oscillator, axis).
 */
public class SellmeierAnisotropic extends Sellmeier
		implements Cloneable, AnisotropicMaterial, Serializable {

	private static final long serialVersionUID = -6127744012563609958L;

	private static final String[] AXIS_SUFFIX = {"", "_e", "_z"};

	private Parameter[][] m_AA;
	private Parameter[][] m_LA;
	private int m_type;

	/**
	 * Takes over the parameters of the material (shared, as the Sellmeier copy constructor
	 * does); an anisotropic source also hands over its other axes.
	 */
	public SellmeierAnisotropic(Sellmeier mat) {
		super(mat);
		m_type = 0;
		m_AA = new Parameter[][] {m_A};
		m_LA = new Parameter[][] {m_L};
		if (mat instanceof SellmeierAnisotropic) {
			SellmeierAnisotropic other = (SellmeierAnisotropic) mat;
			m_type = other.m_type;
			m_AA = other.m_AA.clone();
			m_LA = other.m_LA.clone();
			m_AA[0] = m_A;
			m_LA[0] = m_L;
		}
	}

	public String getMaterialType() {
		return "Sellmeier Anisotropic";
	}

	public int getType() {
		return m_type;
	}

	/**
	 * Kept axes keep their parameters; a new axis starts with the values of axis 0.
	 */
	public void setType(int type) {
		if (type == m_type || type < 0 || type >= TYPE_LABEL.length)
			return;
		resize(type);
	}

	/**
	 * The inherited resize of axis 0 is followed on every other axis; new oscillators start at
	 * A = L = 1 as in Sellmeier.
	 */
	public void setNumOsc(int newNum) {
		super.setNumOsc(newNum);
		resize(m_type);
	}

	private void resize(int type) {
		Parameter[][] aa = new Parameter[type + 1][];
		Parameter[][] la = new Parameter[type + 1][];
		aa[0] = m_A;
		la[0] = m_L;
		for (int t = 1; t <= type; t++) {
			aa[t] = new Parameter[m_A.length];
			la[t] = new Parameter[m_L.length];
			for (int i = 0; i < m_A.length; i++) {
				boolean kept = t < m_AA.length && i < m_AA[t].length;
				aa[t][i] = kept ? m_AA[t][i] : newParameter("A" + i + AXIS_SUFFIX[t], m_A[i]);
				la[t][i] = kept ? m_LA[t][i] : newParameter("L" + i + AXIS_SUFFIX[t], m_L[i]);
			}
		}
		m_AA = aa;
		m_LA = la;
		m_type = type;
	}

	private static Parameter newParameter(String name, Parameter like) {
		Parameter p = new Parameter(name, like == null ? 1.0 : like.getValue());
		p.setSignDigit(4);
		return p;
	}

	/** n per axis, k = 0. */
	public OptCnst[] calcAnisOC(Wavelength wl) {
		OptCnst[] oc = new OptCnst[m_type + 1];
		for (int t = 0; t <= m_type; t++)
			oc[t] = new OptCnst(OptCnst.RI_O, Math.sqrt(calN(wl, m_AA[t], m_LA[t])), 0.0);
		return oc;
	}

	public Parameter getParameter(int kind, int osc, int axis) {
		return (kind == A) ? m_AA[axis][osc] : m_LA[axis][osc];
	}

	public String getDisplayValue(int kind, int osc, int axis) {
		return getParameter(kind, osc, axis).getDisplayValue();
	}

	public String getParameterName(int kind, int osc, int axis) {
		String name = getParameterName(kind, osc);
		if (m_type == 1)
			return name + (axis == 0 ? "_o" : "_e");
		if (m_type == 2)
			return name + (axis == 0 ? "_x" : axis == 1 ? "_y" : "_z");
		return name;
	}

	/** Axis 0 as Sellmeier lists it, then A, L of each oscillator of the other axes. */
	protected Collection getAllParameters() {
		Collection list = super.getAllParameters();
		for (int t = 1; t <= m_type; t++)
			for (int i = 0; i < m_NumOsc; i++) {
				list.add(m_AA[t][i]);
				list.add(m_LA[t][i]);
			}
		return list;
	}

	public int getNumParameters() {
		return (m_type + 1) * 2 * m_NumOsc;
	}

	/**
	 * Indices below 2 * oscillators go to Sellmeier (axis 0); then A, L per oscillator, per axis.
	 */
	public boolean changeParameter(Parameter p, int index) {
		int n = 2 * m_NumOsc;
		if (index < n) {
			boolean ok = super.changeParameter(p, index);
			m_AA[0] = m_A;
			m_LA[0] = m_L;
			return ok;
		}
		if (index < getNumParameters()) {
			int t = index / n;
			int r = index % n;
			if (r % 2 == 0)
				m_AA[t][r / 2] = p;
			else
				m_LA[t][r / 2] = p;
		}
		return true;
	}

	public ArrayList getCalcParameters() {
		ArrayList list = super.getCalcParameters();
		for (int t = 1; t <= m_type; t++)
			for (int i = 0; i < m_NumOsc; i++) {
				if (m_AA[t][i].isCalculate())
					list.add(m_AA[t][i]);
				if (m_LA[t][i].isCalculate())
					list.add(m_LA[t][i]);
			}
		return list;
	}

	public boolean hasCalcParameters() {
		return !getCalcParameters().isEmpty();
	}

	public Object clone() {
		// Sellmeier.clone writes the cloned parameters into the array it shares with this
		// material; this material keeps its own parameters in a fresh array.
		Parameter[] a = m_A.clone();
		Parameter[] l = m_L.clone();
		SellmeierAnisotropic mat = (SellmeierAnisotropic) super.clone();
		m_A = a;
		m_L = l;
		m_AA[0] = a;
		m_LA[0] = l;
		mat.m_AA = new Parameter[m_type + 1][];
		mat.m_LA = new Parameter[m_type + 1][];
		mat.m_AA[0] = mat.m_A;
		mat.m_LA[0] = mat.m_L;
		try {
			for (int t = 1; t <= m_type; t++) {
				mat.m_AA[t] = new Parameter[m_AA[t].length];
				mat.m_LA[t] = new Parameter[m_LA[t].length];
				for (int i = 0; i < m_AA[t].length; i++) {
					mat.m_AA[t][i] = (Parameter) m_AA[t][i].clone();
					mat.m_LA[t][i] = (Parameter) m_LA[t][i].clone();
				}
			}
		}
		catch (CloneNotSupportedException c) {
			// Parameter is Cloneable; this does not happen
		}
		return mat;
	}
}
