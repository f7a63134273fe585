/*
 * Computes a material's complex optical response as 1 plus a sum of oscillator terms, each built
 * from four Parameters: an amplitude A, a phase θ and a complex pole E0 + iG. Four parallel
 * Parameter arrays, all of length m_NumOsc, are the shared state. calOC evaluates them at a
 * wavelength converted to eV, and setNumOsc resizes them. Fitting and error propagation reach them
 * by type constant and index, by flat id or by name. Text and XML export write numOsc ahead of the
 * oscillators, so that import can resize first and then fill in values by matching parameter
 * names.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class HOscillator extends ParamMaterialBase implements Cloneable,
		Serializable
{
	static final long serialVersionUID = -130647177982619502L;

	private static Category log = Category.getInstance(HOscillator.class
			.getName());

	public static ImageIcon formulaImage = Handler.instance().getImage(
			"hOsc.gif");

	/**
	 * The four default arrays give the four-oscillator eV preset used by the no-argument
	 * constructor, in the same order as the array constructor's arguments.
	 */
	private static final double[] defaultA = { 4.7385, 16.6617, 14.4171,
			87.7836 };

	private static final double[] defaultE0 = { 3.3772, 2.7622, 4.2891, 9.3707 };

	private static final double[] defaultG = { 0.1638, 2.5154, 0.3997, 20.6982 };

	private static final double[] defaultTheta = { 2.3896, 0.4892, 3.5172,
			2.3508 };

	/**
	 * The _tin arrays form a three-oscillator set and the _si48ge arrays a four-oscillator set;
	 * each set is ordered for the array constructor.
	 */
	public static final double[] A_tin = { 34.7064, 26.7423, 0.4878 };

	public static final double[] E_tin = { 0.4599, 8.2728, 3.4878 };

	public static final double[] G_tin = { 0.3924, 2.9166, 0.3921 };

	public static final double[] Phase_tin = { 0.1311, 0.2359, -0.0317 };

	public static final double[] A_si48ge = { 10.7984, 11.8662, 8.1464, 59.9897 };

	public static final double[] E_si48ge = { 2.9678, 3.1893, 4.2949, 0.3229 };

	public static final double[] G_si48ge = { 0.6343, 1.3488, 0.3376, 42.1402 };

	public static final double[] Phase_si48ge = { 2.5938, 1.5291, 3.4847,
			1.4986 };

	/**
	 * These selectors choose which array getParameter, getDisplayValue, getParameterName and
	 * setParameter work on.
	 */
	public static final int A = 0;

	public static final int E = 1;

	public static final int G = 2;

	public static final int Theta = 3;

	/**
	 * The display labels carry subscripts 0 to 8, so getParameterName only accepts indices 0
	 * through 8.
	 */
	public static final String[] ParameterANames = { "A\u2080", "A\u2081",
			"A\u2082", "A\u2083", "A\u2084", "A\u2085", "A\u2086", "A\u2087",
			"A\u2088" };

	public static final String[] ParameterENames = { "E\u2080", "E\u2081",
			"E\u2082", "E\u2083", "E\u2084", "E\u2085", "E\u2086", "E\u2087",
			"E\u2088" };

	public static final String[] ParameterGNames = { "\u0393\u2080",
			"\u0393\u2081", "\u0393\u2082", "\u0393\u2083", "\u0393\u2084",
			"\u0393\u2085", "\u0393\u2086", "\u0393\u2087", "\u0393\u2088" };

	public static final String[] ParameterTNames = { "\u03b8\u2080",
			"\u03b8\u2081", "\u03b8\u2082", "\u03b8\u2083", "\u03b8\u2084",
			"\u03b8\u2085", "\u03b8\u2086", "\u03b8\u2087", "\u03b8\u2088" };

	protected Parameter[] m_A;

	protected Parameter[] m_E0;

	protected Parameter[] m_G;

	protected Parameter[] m_Theta;

	/**
	 * This count must equal the length of all four arrays, because every loop uses it as the bound
	 * rather than each array's own length.
	 */
	protected int m_NumOsc;

	/**
	 * The oscillator count comes from a.length, so e, g and theta must have at least that many
	 * entries. Parameter names are built from the index, for example "A2", "E02", "G2" and
	 * "Theta2" for oscillator 2. getAggregateError and importXML later match on these names.
	 */
	public HOscillator(int unit, double[] a, double[] e, double[] g,
			double[] theta)
	{
		int i;
		setUnit(unit);
		m_NumOsc = a.length;
		m_A = new Parameter[m_NumOsc];
		m_E0 = new Parameter[m_NumOsc];
		m_G = new Parameter[m_NumOsc];
		m_Theta = new Parameter[m_NumOsc];

		for (i = 0; i < m_NumOsc; i++)
		{
			m_A[i] = new Parameter("A" + i, a[i]);
			m_A[i].setSignDigit(3);

			m_E0[i] = new Parameter("E0" + i, e[i]);
			m_E0[i].setSignDigit(3);

			m_G[i] = new Parameter("G" + i, g[i]);
			m_G[i].setSignDigit(3);

			m_Theta[i] = new Parameter("Theta" + i, theta[i]);
			m_Theta[i].setSignDigit(3);
		}
	}

	public HOscillator()
	{
		this(Wavelength.EV, defaultA, defaultE0, defaultG, defaultTheta);
	}

	/**
	 * System.arraycopy copies references, so the new object shares its Parameter objects with
	 * param; a value change through one shows in the other. clone instead makes independent
	 * copies.
	 */
	public HOscillator(HOscillator param)
	{
		super(param);
		m_NumOsc = param.m_NumOsc;
		m_A = new Parameter[m_NumOsc];
		m_E0 = new Parameter[m_NumOsc];
		m_G = new Parameter[m_NumOsc];
		m_Theta = new Parameter[m_NumOsc];

		System.arraycopy(param.m_A, 0, m_A, 0, m_NumOsc);
		System.arraycopy(param.m_E0, 0, m_E0, 0, m_NumOsc);
		System.arraycopy(param.m_G, 0, m_G, 0, m_NumOsc);
		System.arraycopy(param.m_Theta, 0, m_Theta, 0, m_NumOsc);
	}

	public String getMaterialType()
	{
		return "Harmonic oscillator";
	}

	public ImageIcon getFormulaImage()
	{
		return formulaImage;
	}

	public int getNumOsc()
	{
		return m_NumOsc;
	}

	/**
	 * Kept oscillators are replaced by clones even when the count shrinks, so Parameters obtained
	 * earlier through getParameter or parameters() are no longer the live ones. For example, going
	 * from 4 to 6 clones indices 0 to 3 and adds "A4", "E04", "G4", "Theta4" and the index-5 set
	 * at 0.0. A negative count throws NegativeArraySizeException when the arrays are created.
	 */
	public void setNumOsc(int num_osc)
	{

		if (num_osc == m_NumOsc)
		{
			return;
		}

		if (num_osc != m_NumOsc)
		{
			int i;
			Parameter[] n_a = new Parameter[num_osc];
			Parameter[] n_e0 = new Parameter[num_osc];
			Parameter[] n_g = new Parameter[num_osc];
			Parameter[] n_t = new Parameter[num_osc];

			if (m_NumOsc < num_osc)
			{
				for (i = 0; i < num_osc; i++)
				{
					if (i < m_NumOsc)
					{
						try
						{
							n_a[i] = (Parameter) m_A[i].clone();
							n_e0[i] = (Parameter) m_E0[i].clone();
							n_g[i] = (Parameter) m_G[i].clone();
							n_t[i] = (Parameter) m_Theta[i].clone();
						}
						catch (CloneNotSupportedException ex)
						{//we can't get here
						}
					}
					else
					{
						n_a[i] = new Parameter("A" + i, 0.0);
						n_e0[i] = new Parameter("E0" + i, 0.0);
						n_g[i] = new Parameter("G" + i, 0.0);
						n_t[i] = new Parameter("Theta" + i, 0.0);
					}
				}
			}
			else
			{
				for (i = 0; i < num_osc; i++)
				{
					try
					{
						n_a[i] = (Parameter) m_A[i].clone();
						n_e0[i] = (Parameter) m_E0[i].clone();
						n_g[i] = (Parameter) m_G[i].clone();
						n_t[i] = (Parameter) m_Theta[i].clone();
					}
					catch (CloneNotSupportedException ex)
					{//we can't get here
					}
				}

			}

			m_A = new Parameter[num_osc];
			m_E0 = new Parameter[num_osc];
			m_G = new Parameter[num_osc];
			m_Theta = new Parameter[num_osc];

			for (i = 0; i < num_osc; i++)
			{
				m_A[i] = n_a[i];
				m_E0[i] = n_e0[i];
				m_G[i] = n_g[i];
				m_Theta[i] = n_t[i];
			}

			m_NumOsc = num_osc;
		}

	}

	// return Parameter[] of A, E0 | G or Theta
	public Parameter[] getParameter(int Type)
	{
		Parameter[] ret = null;
		switch (Type)
		{
			case A:
				ret = m_A;
				break;
			case E:
				ret = m_E0;
				break;
			case G:
				ret = m_G;
				break;
			case Theta:
				ret = m_Theta;
				break;
			default:
				break;
		}
		return ret;
	}

	public String getDisplayValue(int Type, int index)
	{
		Parameter[] parameter = getParameter(Type);
		// An index past the end is clamped to the last oscillator, so index 7 with 4 oscillators
		// reads index 3. Negative indices are not clamped.
		if (index >= parameter.length)
		{
			index = parameter.length - 1;
		}
		return (parameter[index].getDisplayValue());
	}

	public String getParameterName(int Type, int index)
	{
		String ret = "";
		switch (Type)
		{
			case A:
				ret = ParameterANames[index];
				break;
			case E:
				ret = ParameterENames[index];
				break;
			case G:
				ret = ParameterGNames[index];
				break;
			case Theta:
				ret = ParameterTNames[index];
				break;
			default:
				break;
		}
		return (ret);
	}

	public void setParameter(int Type, int index, double value)
	{
		// An index at or beyond the oscillator count is ignored without any signal to the caller.
		if (index < m_NumOsc)
		{
			Parameter[] parameter = getParameter(Type);
			parameter[index].setValue(value);
		}
	}

	/**
	 * Unlike the copy constructor, each Parameter is cloned, so the copy can be fitted
	 * independently of this object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		int i;
		HOscillator ret = (HOscillator) super.clone();
		ret.m_A = new Parameter[m_A.length];
		ret.m_E0 = new Parameter[m_E0.length];
		ret.m_G = new Parameter[m_G.length];
		ret.m_Theta = new Parameter[m_Theta.length];
		for (i = 0; i < m_NumOsc; i++)
		{
			ret.m_A[i] = (Parameter) m_A[i].clone();
			ret.m_E0[i] = (Parameter) m_E0[i].clone();
			ret.m_G[i] = (Parameter) m_G[i].clone();
			ret.m_Theta[i] = (Parameter) m_Theta[i].clone();
		}
		ret.m_NumOsc = m_NumOsc;
		return ret;
	}

	/**
	 * E is the photon energy in eV. Each oscillator adds A·e^{iθ}/(E + E0 + iG) + A·e^{iθ}/(E − E0
	 * + iG), and 1 is added at the end. Example with one oscillator, A=1, θ=0, E0=3, G=0 at E=1:
	 * 1/4 + 1/(−2) = −0.25, and adding 1 gives 0.75. The loop runs m_NumOsc times, so the arrays
	 * passed in need at least that many entries.
	 */
	protected Complex getOscOC(Wavelength wl, Parameter[] a, Parameter[] e0,
			Parameter[] g, Parameter[] theta)
	{
		int i;
		Complex ret = new Complex();
		double E = wl.getValue(Wavelength.EV);

		for (i = 0; i < m_NumOsc; i++)
		{
			Complex phi0 = new Complex(0.0, theta[i].getValue());
			Complex amp = Complex.multiply(a[i].getValue(), Complex.exp(phi0));
			Complex gamma0 = new Complex(e0[i].getValue(), g[i].getValue());
			Complex part1 = Complex.add(E, gamma0);
			Complex part2 = Complex.subtract(E, Complex.conjugate(gamma0));
			// The first term replaces ret outright, so the default-constructed value only survives
			// when there are no oscillators.
			if (i == 0)
			{
				ret = Complex.add(Complex.divide(amp, part1), Complex.divide(
						amp, part2));
			}
			else
			{
				ret = Complex.add(ret, Complex.add(Complex.divide(amp, part1),
						Complex.divide(amp, part2)));
			}
		}

		ret = Complex.add(ret, 1.0);
		return ret;
	}

	protected Complex getOscOC(Wavelength wl)
	{
		return getOscOC(wl, m_A, m_E0, m_G, m_Theta);
	}

	public OptCnst calOC(Wavelength wl)
	{
		return new OptCnst(OptCnst.DC_O, getOscOC(wl));
	}

	/**
	 * The order here interleaves oscillators (A0, E00, G0, Theta0, A1, ...), and the base class
	 * appends its displayed optical-constant entries after them.
	 */
	protected Collection getAllParameters()
	{
		int i;
		Collection ret = new ArrayList(4 * m_NumOsc);

		for (i = 0; i < m_NumOsc; i++)
		{
			ret.add(m_A[i]);
			ret.add(m_E0[i]);
			ret.add(m_G[i]);
			ret.add(m_Theta[i]);
		}
		super.appendDisplayedOC(ret);
		return ret;
	}

	public int getNumParameters()
	{
		return 4 * m_NumOsc;
	}

	/**
	 * Ids are grouped by type, unlike the interleaved order of parameters(): 0..n−1 are A, n..2n−1
	 * are E0, 2n..3n−1 are G and 3n..4n−1 are Theta. With n=4, id 9 replaces m_G[1]. An id of 4n
	 * or more changes nothing but still returns true.
	 */
	public boolean changeParameter(Parameter parameter, int id)
	{
		boolean result = true;
		if (id < getNumParameters())
		{
			try
			{
				if (id < m_NumOsc)
				{
					m_A[id] = parameter;
				}
				else if (id < 2 * m_NumOsc)
				{
					m_E0[id - m_NumOsc] = parameter;
				}
				else if (id < 3 * m_NumOsc)
				{
					m_G[id - 2 * m_NumOsc] = parameter;
				}
				else if (id < 4 * m_NumOsc)
				{
					m_Theta[id - 3 * m_NumOsc] = parameter;
				}
			}
			catch (Exception ex)
			{
				log.error("Problem changing parameter", ex);
				result = false;
			}
		}
		return (result);
	}

	public Enumeration parameters()
	{
		return Collections.enumeration(getAllParameters());
	}

	/**
	 * Only Parameters flagged isCalculate are collected, in the same interleaved per-oscillator
	 * order as getAllParameters.
	 */
	public ArrayList getCalcParameters()
	{
		ArrayList ret = new ArrayList();
		for (int i = 0; i < m_NumOsc; i++)
		{
			if (m_A[i].isCalculate())
				ret.add(m_A[i]);
			if (m_E0[i].isCalculate())
				ret.add(m_E0[i]);
			if (m_G[i].isCalculate())
				ret.add(m_G[i]);
			if (m_Theta[i].isCalculate())
				ret.add(m_Theta[i]);
		}
		return ret;
	}

	public boolean hasCalcParameters()
	{
		boolean ret = false;
		for (int i = 0; i < m_NumOsc; i++)
		{
			if (m_A[i].isCalculate())
			{
				ret = true;
				break;
			}
			if (m_E0[i].isCalculate())
			{
				ret = true;
				break;
			}
			if (m_G[i].isCalculate())
			{
				ret = true;
				break;
			}
			if (m_Theta[i].isCalculate())
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	public boolean isDielectric()
	{
		return false;
	}

	public AnisotropicMaterial toAnisotropic(int aniso_type)
	{
		HOAnisotropic ret = new HOAnisotropic(this);
		ret.setType(aniso_type);
		return ret;
	}

	/**
	 * paramNames and dErrors are parallel arrays. Each name is compared with every oscillator's
	 * four Parameter names, and each match adds its error into ret through getPropagatedError. A
	 * name with no match contributes nothing. The optical constant is computed once and reused for
	 * every match. When nothing is flagged for calculation, both results stay 0.
	 */
	public double[] getAggregateError(String[] paramNames, double[] dErrors,
			Wavelength wl, int subtype)
	{
		int i, j;
		double[] ret = new double[2];
		ret[0] = 0;
		ret[1] = 0;
		if (!hasCalcParameters())
		{
			return ret;
		}

		int numCalc = paramNames.length;
		OptCnst o = calOC(wl);

		for (i = 0; i < numCalc; i++)
		{
			for (j = 0; j < m_NumOsc; j++)
			{
				if (paramNames[i].equals(m_A[j].getName()))
				{
					super.getPropagatedError(ret, m_A[j], dErrors[i], subtype,
							wl, o);
				}
				else if (paramNames[i].equals(m_E0[j].getName()))
				{
					super.getPropagatedError(ret, m_E0[j], dErrors[i], subtype,
							wl, o);
				}
				else if (paramNames[i].equals(m_G[j].getName()))
				{
					super.getPropagatedError(ret, m_G[j], dErrors[i], subtype,
							wl, o);
				}
				else if (paramNames[i].equals(m_Theta[j].getName()))
				{
					super.getPropagatedError(ret, m_Theta[j], dErrors[i],
							subtype, wl, o);
				}
			}
		}

		return ret;
	}

	/**
	 * numOsc is written before the values so that importText can resize the arrays before reading
	 * them. Each value is keyed by the Parameter's stripped name.
	 */
	public void exportText(StringBuffer sb)
	{
		super.exportText(sb);

		sb.append("numOsc");
		sb.append('=');
		sb.append(String.valueOf(m_NumOsc));
		sb.append(Constants.SEPARATOR);

		for (int i = 0; i < m_NumOsc; i++)
		{
			sb.append(m_A[i].getStrippedName());
			sb.append('=');
			sb.append(m_A[i].getDisplayValue());
			sb.append(Constants.SEPARATOR);
			sb.append(m_E0[i].getStrippedName());
			sb.append('=');
			sb.append(m_E0[i].getDisplayValue());
			sb.append(Constants.SEPARATOR);
			sb.append(m_G[i].getStrippedName());
			sb.append('=');
			sb.append(m_G[i].getDisplayValue());
			sb.append(Constants.SEPARATOR);
			sb.append(m_Theta[i].getStrippedName());
			sb.append('=');
			sb.append(m_Theta[i].getDisplayValue());
			sb.append(Constants.SEPARATOR);
		}
	}

	public boolean importText(Properties p)
	{
		boolean ret = true;
		try
		{
			super.importText(p);
			// A missing or non-numeric numOsc makes parseInt throw; the exception is caught and
			// the method returns false.
			int numOsc = Integer.parseInt(p.getProperty("numOsc"));
			// The arrays are resized first, so each stripped name looked up below exists for every
			// index up to the new count.
			setNumOsc(numOsc);
			double[] tmpA = new double[m_NumOsc];
			double[] tmpE = new double[m_NumOsc];
			for (int i = 0; i < m_NumOsc; i++)
			{
				// If a later value fails, the values already set stay in place, so a false return
				// can leave a partly imported material.
				m_A[i].setValue(UtilsLeo.stringToDouble(p.getProperty(m_A[i]
						.getStrippedName())));
				m_E0[i].setValue(UtilsLeo.stringToDouble(p.getProperty(m_E0[i]
						.getStrippedName())));
				m_G[i].setValue(UtilsLeo.stringToDouble(p.getProperty(m_G[i]
						.getStrippedName())));
				m_Theta[i].setValue(UtilsLeo.stringToDouble(p.getProperty(m_Theta[i]
						.getStrippedName())));
			}
		}
		catch (Exception ex)
		{
			ret = false;
			log.error("Problem import text data for HOscillator material", ex);
		}
		return ret;
	}

	public Element exportXML()
	{
		Element ret = super.exportXML();

		ret.addContent(new Element("numOsc").setText(String
				.valueOf(m_NumOsc)));

		// Each oscillator element holds its four parameter elements in A, E0, G, Theta order,
		// although importXML matches them by name.
		for (int i = 0; i < m_NumOsc; i++)
		{
			Element floater = new Element("oscillator");
			floater.addContent(m_A[i].exportXML());
			floater.addContent(m_E0[i].exportXML());
			floater.addContent(m_G[i].exportXML());
			floater.addContent(m_Theta[i].exportXML());

			ret.addContent(floater);
		}
		return ret;
	}

	public boolean importXML(Element elem)
	{
		boolean ret = super.importXML(elem);
		try
		{
			// Fewer oscillator elements than numOsc, or fewer than four parameter children, throws
			// IndexOutOfBoundsException. That is caught and the method returns false. Elements
			// read before the failure remain applied.
			int numosc = Integer.parseInt(elem
					.getChildTextTrim("numOsc"));
			setNumOsc(numosc);

			List parlist = elem.getChildren("oscillator");
			// With no oscillator elements, the resized arrays keep their cloned or zero-valued
			// Parameters.
			if (parlist != null && !parlist.isEmpty())
			{
				for (int i = 0; i < numosc; i++)
				{
					Element el = (Element) parlist.get(i);

					List param = el.getChildren("parameter");
					//There should be four Parameters
					for (int j = 0; j < 4; j++)
					{
						el = (Element) param.get(j);
						String name = el.getChildTextTrim("name");
						// Each child is matched against the current getName() of this slot's
						// Parameters, so the names must follow the same per-index pattern. A child
						// with an unrecognised name is skipped.
						if (name.equals(m_A[i].getName()))
						{
							m_A[i].importXML(el);
						}
						else if (name.equals(m_E0[i].getName()))
						{
							m_E0[i].importXML(el);
						}
						else if (name.equals(m_G[i].getName()))
						{
							m_G[i].importXML(el);
						}
						else if (name.equals(m_Theta[i].getName()))
						{
							m_Theta[i].importXML(el);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ret = false;
			log.error("Problem importing...", ex);
		}
		return ret;
	}
}
