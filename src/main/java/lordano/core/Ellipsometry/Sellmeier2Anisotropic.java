/*
 * Extends Sellmeier2 so that each of m_type + 1 rows holds its own A0, C, A and L parameters, and
 * calcAnisOC calls the inherited calN once per row to give one refractive index per row. In
 * initParameters, changeParameter and clone, row 0 is made of the same Parameter objects as the
 * inherited m_A, m_L, m_A0 and m_C arrays, so a change through either view reaches one value.
 * setNumOsc and setType resize the row-by-oscillator grid in the same way. They save the old
 * Parameter references, rebuild every parameter with value 1, then put the saved ones back into
 * the part that overlaps. The list methods add rows 1 and up to what the parent reports, while
 * changeParameter addresses all rows through one flat index.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;

public class Sellmeier2Anisotropic
		extends Sellmeier2 implements Cloneable, AnisotropicMaterial, Serializable {

	// Parameters

	static final double[][] initAA0 = {{1.4923}, {1.4923}};
	/**
	 * Defaults for the int constructor: one row per type index and one column per oscillator, so
	 * they supply values for type 0 or 1 with a single oscillator.
	 */
	static final double[][] initAA = {{0.61497}, {0.61497}};
	static final double[][] initLA = {{0.115}, {0.115}};
	static final double[][] initCA = {{0.01059}, {0.01059}};
	/**
	 * Indexed [type row][oscillator]; m_AA0 and m_CA have a single column per row.
	 */
	Parameter[][] m_AA;
	Parameter[][] m_LA;
	Parameter[][] m_AA0;
	Parameter[][] m_CA;
	/**
	 * Highest row index; every grid has m_type + 1 rows.
	 */
	private int m_type;
	private static Category log =
			Category.getInstance("lordano.core.Ellipsometry.Sellmeier2Anisotropic");
	private static final long serialVersionUID = 5142839029895293938L;

	/**
	 *
	 * @param type int
	 */
	public Sellmeier2Anisotropic(int type) {

		// Must be set before initParameters, which sizes the grids from it.
		m_type = type;
		initParameters(initAA0, initAA, initLA, initCA);
	}

	/**
	 *
	 * @param mat Sellmeier2
	 */
	public Sellmeier2Anisotropic(Sellmeier2 mat) {

		super(mat);
		if(mat instanceof AnisotropicMaterial) {
			m_type = ((AnisotropicMaterial) mat).getType();
		} else {
			m_type = 0;
		}
		// Sized from m_NumOsc as it stands after super(mat).
		m_AA = new Parameter[m_type + 1][m_NumOsc];
		m_LA = new Parameter[m_type + 1][m_NumOsc];
		m_AA0 = new Parameter[m_type + 1][1];
		m_CA = new Parameter[m_type + 1][1];
		for(int i = 0; i < m_NumOsc; i++) {
			// Row 0 refers to mat's own inherited Parameter objects; they are not copied.
			m_AA[0][i] = mat.m_A[i];
			m_LA[0][i] = mat.m_L[i];
		}
		m_AA0[0][0] = mat.m_A0[0];
		m_CA[0][0] = mat.m_C[0];
		// For an anisotropic source, all rows, including row 0, are overwritten with references to
		// mat's rows; the cast requires such a source to be this class.
		if(m_type > 0) {
			for(int t = 0; t <= m_type; t++) {
				m_AA0[t][0] = ((Sellmeier2Anisotropic) mat).m_AA0[t][0];
				m_CA[t][0] = ((Sellmeier2Anisotropic) mat).m_CA[t][0];
				System.arraycopy(((Sellmeier2Anisotropic) mat).m_AA[t], 0, m_AA[t], 0, m_NumOsc);
				System.arraycopy(((Sellmeier2Anisotropic) mat).m_LA[t], 0, m_LA[t], 0, m_NumOsc);
			}
		}
	}

	/**
	 *
	 * @param AA0 double[][]
	 * @param AA double[][]
	 * @param LA double[][]
	 * @param CA double[][]
	 */
	private void initParameters(double[][] AA0, double[][] AA, double[][] LA, double[][] CA) {

		// Needs m_NumOsc and the inherited arrays already sized, and input arrays with at least
		// m_type + 1 rows and m_NumOsc columns.
		m_AA = new Parameter[m_type + 1][m_NumOsc];
		m_LA = new Parameter[m_type + 1][m_NumOsc];
		m_AA0 = new Parameter[m_type + 1][1];
		m_CA = new Parameter[m_type + 1][1];
		for(int t = 0; t <= m_type; t++) {
			for(int i = 0; i < m_NumOsc; i++) {
				// Names join kind, row and oscillator, e.g. t = 1, i = 0 gives "AA10".
				m_AA[t][i] = new Parameter("AA" + String.valueOf(t) + String.valueOf(i), AA[t][i]);
				m_LA[t][i] = new Parameter("LA" + String.valueOf(t) + String.valueOf(i), LA[t][i]);
				if(i == 0) {
					m_AA0[t][i] = new Parameter("AA0" + t, AA0[t][0]);
					m_CA[t][i] = new Parameter("CA" + t, CA[t][0]);
				}
				// For row 0, the Parameters just built are replaced by the inherited ones, which
				// keeps row 0 and m_A, m_L, m_A0 and m_C as the same objects.
				if(t == 0) {
					m_AA[0][i] = m_A[i];
					m_LA[0][i] = m_L[i];
					m_AA0[0][0] = m_A0[0];
					m_CA[0][0] = m_C[0];
				}
			}
		}
	}

	/**
	 *
	 * @param kind int
	 * @param osc int
	 * @param value double
	 * @param type int
	 */
	public void setParameter(int kind, int osc, double value, int type) {

		// An unknown kind yields null and the call does nothing.
		Parameter p = getParameter(kind, osc, type);
		if(p != null) {
			p.setValue(value);
		}
	}

	/**
	 *
	 * @param kind int
	 * @param osc int
	 * @param type int
	 * @return Parameter
	 */
	public Parameter getParameter(int kind, int osc, int type) {

		Parameter param = null;

		// osc is ignored for A0 and C; an unknown kind returns null, and an out-of-range type or
		// osc throws ArrayIndexOutOfBoundsException.
		switch(kind) {
			case A:
				param = m_AA[type][osc];
				break;
			case L:
				param = m_LA[type][osc];
				break;
			case A0:
				param = m_AA0[type][0];
				break;
			case C:
				param = m_CA[type][0];
				break;
		}
		return param;
	}

	/**
	 *
	 * @return String
	 */
	public String getMaterialType() {

		return "Sellmeier2 Anisotropic";
	}

	/**
	 *
	 * @param numOsc int
	 */
	public void setNumOsc(int numOsc) {

		if(m_NumOsc == numOsc) {
			return;
		}

		// erst mal Werte speichern

		Parameter[][] AA = new Parameter[m_type + 1][numOsc];
		Parameter[][] LA = new Parameter[m_type + 1][numOsc];
		// Number of oscillator columns both sizes share, e.g. 3 to 2 or 2 to 3 both give 2.
		int copy = numOsc;
		if(numOsc > m_NumOsc) {
			copy = m_NumOsc;
		}
		for(int t = 0; t <= m_type; t++) {
			System.arraycopy(m_AA[t], 0, AA[t], 0, copy);
			System.arraycopy(m_LA[t], 0, LA[t], 0, copy);
		}
		// Must be updated before initParameters, which sizes the new arrays from it. The inherited
		// m_A and m_L grow with it, because initParameters links row 0 to them.
		super.setNumOsc(numOsc);
		// A0 and C do not depend on oscillator count, so each row's objects are saved whole and
		// restored after the rebuild.
		Parameter[][] AA0 = new Parameter[m_type + 1][1];
		Parameter[][] CA = new Parameter[m_type + 1][1];
		double[][] aa0 = new double[m_type + 1][1];
		double[][] ca = new double[m_type + 1][1];
		double[][] aa = new double[m_type + 1][numOsc];
		double[][] la = new double[m_type + 1][numOsc];
		int i;
		for(int t = 0; t <= m_type; t++) {
			i = 1;
			// The int 1 widens to 1.0, so every rebuilt parameter starts at 1 until the saved ones
			// are copied back.
			Arrays.fill(aa0[t], i);
			Arrays.fill(ca[t], i);
			Arrays.fill(aa[t], i);
			Arrays.fill(la[t], i);
			AA0[t][0] = m_AA0[t][0];
			CA[t][0] = m_CA[t][0];
		}
		initParameters(aa0, aa, la, ca);
		for(int t = 0; t <= m_type; t++) {
			m_AA0[t][0] = AA0[t][0];
			m_CA[t][0] = CA[t][0];
		}
		// jetzt Werte wieder rueberupdaten

		for(int t = 0; t <= m_type; t++) {
			// Columns from copy upward keep the freshly built parameters, e.g. going from 2 to 3
			// oscillators leaves column 2 at 1.0 in rows above 0.
			System.arraycopy(AA[t], 0, m_AA[t], 0, copy);
			System.arraycopy(LA[t], 0, m_LA[t], 0, copy);
		}
	}

	/**
	 *
	 * @param wl Wavelength
	 * @return OptCnst
	 */
	public OptCnst[] calcAnisOC(Wavelength wl) {

		// One entry per row; a negative n2 makes Math.sqrt return NaN.
		OptCnst[] oc = new OptCnst[m_type + 1];
		double n2;

		for(int t = 0; t <= m_type; t++) {
			n2 = super.calN(wl, m_AA0[t], m_AA[t], m_LA[t], m_CA[t]);
			oc[t] = new OptCnst(OptCnst.RI_O, Math.sqrt(n2), 0.0);
		}
		return oc;
	}

	/**
	 *
	 * @return int
	 */
	public int getType() {

		return m_type;
	}

	/**
	 *
	 * @param type int
	 */
	public void setType(int type) {

		if(type == m_type) {
			return;
		}

		// erst mal Werte speichern

		Parameter[][] AA = new Parameter[type + 1][m_NumOsc];
		Parameter[][] LA = new Parameter[type + 1][m_NumOsc];
		// copy is the last shared row index, inclusive: going from type 1 to 2 keeps rows 0 and 1
		// and builds row 2, and going from 2 to 1 keeps rows 0 and 1 and drops row 2.
		int copy = type;
		if(type > m_type) {
			copy = m_type;
		}
		for(int t = 0; t <= copy; t++) {
			System.arraycopy(m_AA[t], 0, AA[t], 0, m_NumOsc);
			System.arraycopy(m_LA[t], 0, LA[t], 0, m_NumOsc);
		}
		Parameter[][] AA0 = new Parameter[type + 1][1];
		Parameter[][] CA = new Parameter[type + 1][1];
		double[][] aa0 = new double[type + 1][1];
		double[][] ca = new double[type + 1][1];
		double[][] aa = new double[type + 1][m_NumOsc];
		double[][] la = new double[type + 1][m_NumOsc];
		int i;
		for(int t = 0; t <= type; t++) {
			i = 1;
			Arrays.fill(aa0[t], i);
			Arrays.fill(ca[t], i);
			Arrays.fill(aa[t], i);
			Arrays.fill(la[t], i);
			if(t <= copy) {
				AA0[t][0] = m_AA0[t][0];
				CA[t][0] = m_CA[t][0];
			}
		}
		// Updated before initParameters so that the rebuilt grids have type + 1 rows.
		m_type = type;
		initParameters(aa0, aa, la, ca);
		for(int t = 0; t <= copy; t++) {
			m_AA0[t][0] = AA0[t][0];
			m_CA[t][0] = CA[t][0];
		}
		// jetzt Werte wieder rueberupdaten

		for(int t = 0; t <= copy; t++) {
			System.arraycopy(AA[t], 0, m_AA[t], 0, m_NumOsc);
			System.arraycopy(LA[t], 0, m_LA[t], 0, m_NumOsc);
		}
	}

	/**
	 *
	 * @return Collection
	 */
	protected Collection getAllParameters() {

		// Rows 1 and up are appended, each as AA and LA per oscillator, with AA0 and CA after
		// oscillator 0's pair.
		Collection list = super.getAllParameters();
		if(m_type > 0) {
			for(int t = 1; t <= m_type; t++) {
				for(int i = 0; i < m_NumOsc; i++) {
					list.add(m_AA[t][i]);
					list.add(m_LA[t][i]);
					if(i == 0) {
						list.add(m_AA0[t][0]);
						list.add(m_CA[t][0]);
					}
				}
			}
		}
		return list;
	}

	/**
	 *
	 * @return int
	 */
	public int getNumParameters() {

		// Equals (m_type + 1) * (2 * m_NumOsc + 2), e.g. type 1 with 2 oscillators gives 12.
		return ( (m_type + 1) * 2 * m_NumOsc) + ( (m_type + 1) * 2);
	}

	/**
	 *
	 * @param parameter Parameter
	 * @param i int
	 * @return boolean
	 */
	public boolean changeParameter(Parameter parameter, int i) {

		// Returns false only when an exception is caught; an index that matches no slot changes
		// nothing and still returns true.
		boolean changed = true;
		int ii;
		try {
			boolean found = false;
			if(i < getNumParameters()) {
				for(int t = 0; t <= m_type; t++) {

					for(int m = 0; m < m_NumOsc; m++) {
						// Each row spans 2 * m_NumOsc + 2 indices: A0, C, then A and L per
						// oscillator. With 2 oscillators, row 1 starts at 6, so 6 is AA0, 7 is CA,
						// 8 and 9 are AA and LA of oscillator 0, and 10 and 11 are those of
						// oscillator 1.
						ii = t * m_NumOsc * 2 + t * 2 + 2 * m;
						if(m == 0) {
							if(i == ii) {
								m_AA0[t][0] = parameter;
								// Row 0 is also written to the inherited array so that both views
								// keep pointing at one object.
								if(t == 0) {
									m_A0[0] = parameter;
								}
								found = true;
								break;
							} else if(i == ii + 1) {
								m_CA[t][0] = parameter;
								if(t == 0) {
									m_C[0] = parameter;
								}
								found = true;
								break;
							}
						}
						if(i == ii + 2) {
							m_AA[t][m] = parameter;
							if(t == 0) {
								m_A[m] = parameter;
							}
							found = true;
							break;
						} else if(i == ii + 3) {
							m_LA[t][m] = parameter;
							if(t == 0) {
								m_L[m] = parameter;
							}
							found = true;
							break;
						}
					}
					if(found) {
						break;
					}
				}
			}
		} catch(Exception e) {
			log.error("Problem changing parameter", e);
			changed = false;
		}
		return changed;
	}

	/**
	 *
	 * @return Enumeration
	 */
	public Enumeration parameters() {

		return Collections.enumeration(getAllParameters());
	}

	/**
	 *
	 * @return ArrayList
	 */
	public ArrayList getCalcParameters() {

		// Adds calculated parameters of rows 1 and up in the order AA0, CA, then AA and LA per
		// oscillator.
		ArrayList arrayList = super.getCalcParameters();
		if(m_type > 0) {
			for(int t = 1; t <= m_type; t++) {
				for(int m = 0; m < m_NumOsc; m++) {
					if(m == 0) {
						if(m_AA0[t][0].isCalculate()) {
							arrayList.add(m_AA0[t][0]);
						}
						if(m_CA[t][0].isCalculate()) {
							arrayList.add(m_CA[t][0]);
						}
					}
					if(m_AA[t][m].isCalculate()) {
						arrayList.add(m_AA[t][m]);
					}
					if(m_LA[t][m].isCalculate()) {
						arrayList.add(m_LA[t][m]);
					}
				}
			}
		}
		return arrayList;
	}

	/**
	 *
	 * @return boolean
	 */
	public boolean hasCalcParameters() {

		boolean calc = super.hasCalcParameters();
		// Rows above 0 are scanned only if the parent found none; the breaks stop at the first
		// match.
		if(!calc && m_type > 0) {
			for(int t = 1; t <= m_type; t++) {
				for(int m = 0; m < m_NumOsc; m++) {
					if(m == 0) {
						if(m_AA0[t][0].isCalculate()) {
							calc = true;
							break;
						}
						if(m_CA[t][0].isCalculate()) {
							calc = true;
							break;
						}
					}
					if(m_AA[t][m].isCalculate()) {
						calc = true;
						break;
					}
					if(m_LA[t][m].isCalculate()) {
						calc = true;
						break;
					}
				}
				if(calc) {
					break;
				}
			}
		}
		return calc;
	}

	/**
	 *
	 * @return Object
	 */
	public Object clone() {

		Sellmeier2Anisotropic mat = null;
		try {
			mat = (Sellmeier2Anisotropic) super.clone();
			// Fresh grids, filled below with Parameter.clone results, so the copy does not share
			// parameter objects with this instance.
			mat.m_AA = new Parameter[m_type + 1][m_NumOsc];
			mat.m_LA = new Parameter[m_type + 1][m_NumOsc];
			mat.m_AA0 = new Parameter[m_type + 1][1];
			mat.m_CA = new Parameter[m_type + 1][1];
			for(int t = 0; t <= m_type; t++) {
				for(int m = 0; m < m_NumOsc; m++) {
					mat.m_AA[t][m] = (Parameter) m_AA[t][m].clone();
					mat.m_LA[t][m] = (Parameter) m_LA[t][m].clone();
					if(m == 0) {
						mat.m_AA0[t][0] = (Parameter) m_AA0[t][0].clone();
						mat.m_CA[t][0] = (Parameter) m_CA[t][0].clone();
					}
				}
			}
			// Relinks the clone's inherited arrays to its own row 0, restoring the shared-object
			// link in the copy.
			for(int i = 0; i < m_NumOsc; i++) {
				mat.m_A[i] = mat.m_AA[0][i];
				mat.m_L[i] = mat.m_LA[0][i];
				if(i == 0) {
					mat.m_A0[0] = mat.m_AA0[0][0];
					mat.m_C[0] = mat.m_CA[0][0];
				}
			}
		} catch(CloneNotSupportedException e) {}
		// A CloneNotSupportedException is swallowed, in which case null is returned.
		return mat;
	}

	/**
	 *
	 * @param kind int
	 * @param osc int
	 * @param type int
	 * @return String
	 */
	public String getDisplayValue(int kind, int osc, int type) {

		// An unknown kind makes getParameter return null, so this call throws
		// NullPointerException.
		return getParameter(kind, osc, type).getDisplayValue();
	}

	/**
	 *
	 * @param kind int
	 * @param osc int
	 * @param type int
	 * @return String
	 */
	public String getParameterName(int kind, int osc, int type) {

		String param = "", name = "";
		// Any kind other than A, L or A0 is named "C".
		if(kind == A) {
			param = "A";
		} else if(kind == L) {
			param = "L";
		} else if(kind == A0) {
			param = "A0";
		} else {
			param = "C";
		}
		// Only A and C get the OscIndex entry, and only for type below 5.
		if(type < 5 && (kind == A || kind == C)) {
			param = param + OscIndex[type];
		}
		// The suffix comes from osc: 0 and 1 give "_o"/"_e" when m_type is 1 and "_x"/"_y"
		// otherwise, 2 gives "_z", and any other value adds nothing.
		switch(osc) {
			case 0:
				name = m_type == 1 ? "_o" : "_x";
				break;
			case 1:
				name = m_type == 1 ? "_e" : "_y";
				break;
			case 2:
				name = "_z";
				break;
		}
		return param + name;
	}
}
