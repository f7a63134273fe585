/*
 * Models a non-absorbing material whose refractive index follows a Sellmeier sum of up to five
 * oscillators, each an amplitude A paired with a wavelength L in microns. The shared state is the
 * pair of parallel Parameter arrays plus m_NumOsc. setNumOsc, createOscillators and the import
 * methods resize or rebuild these arrays, and calN and calOC read them to turn a Wavelength into
 * an OptCnst. Callers reach single values through a type code (A or L) plus an oscillator index,
 * while fitting code works with the same objects through parameters, changeParameter and
 * getCalcParameters. Text and XML export write numOsc before the values so that the matching
 * import can size the arrays first.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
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

public class Sellmeier extends ParamMaterialBase implements Cloneable, Serializable
{
	/**
	 * Loaded once when the class is initialised and shared by every instance; Sellmeier2 returns
	 * this same image.
	 */
	public static ImageIcon formulaImage =
								Handler.instance().getImage("sellmeier.gif");

	private static Category log =
			Category.getInstance("lordano.core.Ellipsometry.Sellmeier");

	/**
	 * Parameter-type codes accepted by getParameter, setParameter, getDisplayValue and
	 * getParameterName; any other code yields null or an empty name here.
	 */
	public static final int A  = 0 ;
	public static final int L  = 1 ;

	/**
	 * Three-oscillator defaults for the no-argument constructor; entry i of each array together
	 * forms oscillator i.
	 */
	private static final double[] defaultA = {0.6962,0.4079,0.8975};
	private static final double[] defaultL = {0.0684,0.1162,9.8962};

	/**
	 * Unicode subscript digits zero to four; the five entries of each name table below limit
	 * getParameterName to oscillators 0 to 4, matching the cap in setNumOsc.
	 */
	protected static String[] OscIndex =
						{"\u2080","\u2081","\u2082","\u2083","\u2084"};

	public static String[] ParameterANames =
	{"A"+OscIndex[0],"A"+OscIndex[1],"A"+OscIndex[2],"A"+OscIndex[3],
											"A"+OscIndex[4]};
	public static String[] ParameterLNames =
	{"L"+OscIndex[0],"L"+OscIndex[1],"L"+OscIndex[2],"L"+OscIndex[3],
		"L"+OscIndex[4]};

	/**
	 * Version for serialization
	 */
	private static final long serialVersionUID = 1903901318225561916L;


	/**
	 * Parallel arrays where m_A[i] and m_L[i] belong to oscillator i; calculations use only the
	 * first m_NumOsc entries, which may be fewer than the array length after setNumOsc shrinks the
	 * count.
	 */
	protected Parameter[] m_A ;
	protected Parameter[] m_L ;
	protected int m_NumOsc ;

	public Sellmeier(double[] A, double[] L)
	{
		// The unit is set first so calN reads wavelengths in microns; the oscillator count comes
		// from A, so L must be at least as long.
		setUnit(Wavelength.MICRON);
		this.m_NumOsc = A.length ;
		createOscillators(A, L);
	}

	public Sellmeier()
	{
		this(defaultA, defaultL);
	}

	public Sellmeier(Sellmeier m)
	{
		// The arrays are new, but System.arraycopy copies references, so this object and m share
		// the same Parameter instances; clone gives independent ones.
		super(m);
		m_NumOsc = m.m_NumOsc;
		m_A = new Parameter[m_NumOsc];
		m_L = new Parameter[m_NumOsc];
		System.arraycopy(m.m_A,0,m_A,0,m_NumOsc);
		System.arraycopy(m.m_L,0,m_L,0,m_NumOsc);
	}

	private void createOscillators(double[] A, double[] L)
	{
		m_A = new Parameter[m_NumOsc];
		m_L = new Parameter[m_NumOsc];
		for ( int i =0; i < m_NumOsc; i++)
		{
			// Parameters are named A0, A1... and L0, L1..., the keys importText reads back; the
			// subscripted display names come from getParameterName instead.
			m_A[i] = new Parameter("A"+i,A[i]);
			m_A[i].setSignDigit(4);
			m_L[i] = new Parameter("L"+i,L[i]);
			m_L[i].setSignDigit(4);
		}
	}

	public String getMaterialType()
	{
		return "Sellmeier";
	}

	public ImageIcon getFormulaImage()
	{
		return formulaImage;
	}

	public Parameter[] getParameter(int paramType)
	{
		Parameter[] p = null ;
		switch (paramType)
		{
			case A :
				p= m_A;
				break;
			case L :
				p = m_L;
				break;
			default:
		}
		return p;
	}

	public void setParameter(int paramType, int oscillator, double value)
	{
		// An oscillator index at or beyond the current count is ignored without error.
		if ( oscillator < m_NumOsc)
		{
			getParameter(paramType)[oscillator].setValue(value);
		}
	}

	public String getDisplayValue(int paramType, int index)
	{
		Parameter[] p = getParameter(paramType);
		// An index past the end is clamped to the last oscillator, so asking for oscillator 4 of a
		// three-oscillator model shows oscillator 2.
		if ( index >= p.length)	index = p.length-1;
		return p[index].getDisplayValue();
	}

	public String getParameterName(int paramType, int oscillator)
	{
		String s ="";
		switch ( paramType )
		{
			case A:
				s = ParameterANames[oscillator];
				break;
			case L:
				s = ParameterLNames[oscillator];
				break;
			default:
		}
		return s;
	}

	public int getNumOsc()
	{
		return m_NumOsc;
	}

	public void setNumOsc(int newNum)
	{
		// do nothing if they request a change to what we already have
		// or if they request more than five oscillators
		if ( m_NumOsc == newNum || newNum > 5)
		{
			return ;
		}
		Parameter[] temp1 = new Parameter[newNum] ;
		Parameter[] temp2 = new Parameter[newNum] ;
		// j is the number of oscillators that survive the change: the smaller of the old and new
		// counts.
		int j = m_NumOsc ;
		if ( newNum < m_NumOsc )
		{
			j = newNum ;
		}
		System.arraycopy(m_A,0,temp1,0,j);
		System.arraycopy(m_L,0,temp2,0,j);
		// check to see if the new num is less than or greater than.
		if ( newNum > m_NumOsc)
		{
			// if it is greater, then we have to create new oscillators
			// initialised with values of 1.
			double[] A = new double[newNum];
			double[] L = new double[newNum];
			Arrays.fill(A,1.0);
			Arrays.fill(L,1.0);
			m_NumOsc = newNum ;
			// createOscillators replaces m_A and m_L with new arrays whose entries are all 1.0, so
			// the old entries saved in temp1 and temp2 are copied back below. Going from 3 to 5
			// keeps A0..A2 and L0..L2 and adds A3, A4, L3 and L4 at 1.0; shrinking only lowers
			// m_NumOsc and leaves the arrays at their old length.
			createOscillators(A, L);
		}
		else // this must mean that we got a new num less than our current
		{
			// if it is less, then we don't have to do anything
			m_NumOsc = newNum ;
		}
		// copy the old parameter values to the oscillators
		System.arraycopy(temp1,0,m_A,0,j);
		System.arraycopy(temp2,0,m_L,0,j);
	}

	/**
	 * Squares the wavelength in the material's unit and sums A_i·λ²/(λ² − L_i²) over the active
	 * oscillators, returning 1 plus the sum, which calOC treats as n². With the defaults at 0.6328
	 * µm, λ² = 0.40043 and the terms are about 0.7044, 0.4222 and −0.0037, giving 2.1229 and n ≈
	 * 1.4570.
	 */
	protected double calN(Wavelength lambda, Parameter[] A, Parameter[] L)
	{
		double val = 0.0 ;
		double l = lambda.getValue(getUnit());
		l*=l;
		for ( int i =0; i<m_NumOsc; i++)
		{
			val = val +(A[i].getValue()*l) /
						(l-(L[i].getValue()*L[i].getValue()));
		}
		// A sum below −1 would make n² negative and the square root in calOC undefined, so the
		// small positive value 0.01 is returned instead, which gives n = 0.1.
		if ( val < -1 ) return 0.01;
		return 1 + val;
	}

	public OptCnst calOC(Wavelength lambda)
	{
		double n = Math.sqrt(calN(lambda, m_A, m_L));
		// The material is treated as non-absorbing, so k is always zero.
		return new OptCnst(OptCnst.RI_O, n, 0.0000);
	}

	protected Collection getAllParameters()
	{
		// Parameters are added interleaved as A0, L0, A1, L1..., which differs from the index
		// order used by changeParameter; appendDisplayedOC adds its entries after them.
		ArrayList c = new ArrayList(2*m_NumOsc);
		for (int i =0; i < m_NumOsc; i++)
		{
			c.add(m_A[i]);
			c.add(m_L[i]);
		}
		appendDisplayedOC(c);
		return c ;
	}

	public Enumeration parameters()
	{
		return Collections.enumeration(getAllParameters());
	}

	public int getNumParameters()
	{
		// we have two sets of parameters
		// A and L arrays
		return 2*m_NumOsc ;
	}
	
	public boolean changeParameter(Parameter p, int index)
	{
		boolean bOk = true ;
		try
		{
			// An index at or beyond 2·m_NumOsc changes nothing and still returns true; an index
			// that throws is caught below and reported as false.
			if ( index < getNumParameters())
			{
				// the first m_NumOsc indices address the A parameters,
				// the following ones the L parameters
				if ( index < m_NumOsc) m_A[index] = p ;
				else if ( index < 2*m_NumOsc) m_L[index-m_NumOsc] = p ;
			}
		} 
		catch ( Exception e)
		{
			bOk = false ;
			log.error("Problem changing parameter",e);
		}
		return bOk;
	}

	public ArrayList getCalcParameters()
	{
		ArrayList l = new ArrayList();
		// Only parameters flagged for calculation are collected, with the A then the L parameter
		// for each oscillator; the list is empty when none are flagged.
		for ( int i =0; i < m_NumOsc; i++)
		{
			if ( m_A[i].isCalculate())
			{
				l.add(m_A[i]);
			}
			if ( m_L[i].isCalculate())
			{
				l.add(m_L[i]);
			}
		}
		return l ;
	}

	public boolean hasCalcParameters()
	{
		boolean bCalc = false ;
		// Stops at the first flagged A or L parameter.
		for ( int i =0; i < m_NumOsc; i++)
		{
			if ( m_A[i].isCalculate())
			{
				bCalc = true ;
				break;
			}
			if ( m_L[i].isCalculate())
			{
				bCalc = true ;
				break;
			}
		}
		return bCalc ;
	}

	public boolean isDielectric()
	{
		return true ;
	}

	public AnisotropicMaterial toAnisotropic(int direction)
	{
		// The anisotropic copy is built from this instance and then given the requested direction.
		SellmeierAnisotropic a = new SellmeierAnisotropic(this);
		a.setType(direction);
		return a ;
	}

	public double[] getAggregateError(String[] names, double[] errors, 
		Wavelength wave, int calcType)
	{
		// Two-element accumulator filled by getPropagatedError; the optical constants are computed
		// once at the given wavelength and reused for every parameter.
		double[] temp = new double[] {0.0,0.0} ;
		int num = names.length;
		OptCnst oc = calOC(wave);
		for ( int i =0; i < num; i++)
		{
			for ( int j =0; j < m_NumOsc; j++)
			{
				// Each name is checked against every oscillator, so a name listed twice
				// contributes its error twice, and a name that matches no parameter is skipped.
				if ( names[i].equals(m_A[j].getName()))
				{
					getPropagatedError(temp, m_A[j], errors[i], 
							calcType,wave,oc);
				}
				else if ( names[i].equals(m_L[j].getName()))
				{
					getPropagatedError(temp, m_L[j], errors[i], 
							calcType,wave,oc);
				}
			}
		}
		return temp ;
	}

	public Object clone()
	{
		Sellmeier clone = null ;
		try
		{
			// super.clone copies the array references, so the arrays and each Parameter are
			// replaced with copies to keep the clone independent; if cloning is unsupported the
			// method returns null.
			clone = (Sellmeier)super.clone();
			clone.m_A = m_A.clone();
			clone.m_L = m_L.clone();
			for ( int i =0; i < m_NumOsc; i++)
			{
				clone.m_A[i] = (Parameter)m_A[i].clone();
				clone.m_L[i] = (Parameter)m_L[i].clone();
			}
		}
		catch (CloneNotSupportedException c)
		{
			// we will just allow it to be null
		}
		return clone ;
	}

	public void exportText(StringBuffer b)
	{
		super.exportText(b);
		// numOsc comes first, then name=value pairs joined by Constants.SEPARATOR, ending with a
		// trailing separator; importText reads the same A<i> and L<i> keys.
		b.append("numOsc").append('=')
									.append(String.valueOf(m_NumOsc));
		for ( int i =0; i < m_NumOsc; i++)
		{
			b.append(Constants.SEPARATOR)
			 .append(m_A[i].getName()).append('=')
			 	.append(m_A[i].getDisplayValue())
			 .append(Constants.SEPARATOR)
			 .append(m_L[i].getName()).append('=')
			 	.append(m_L[i].getDisplayValue());
		}
		b.append(Constants.SEPARATOR);		
	}

	public boolean importText(Properties p)
	{
		boolean bOk = true ;
		try
		{
			super.importText(p);
			// A missing or malformed numOsc makes parseInt throw, which is caught below and
			// reported as false.
			m_NumOsc = Integer.parseInt(
					p.getProperty("numOsc"));
			double[] a = new double[m_NumOsc];
			double[] l = new double[m_NumOsc];
			for ( int i =0; i < m_NumOsc; i++ )
			{
				a[i] = UtilsLeo.stringToDouble(p.getProperty("A"+i));
				l[i] = UtilsLeo.stringToDouble(p.getProperty("L"+i));
			}
			// Rebuilds the oscillators from scratch, so the previous Parameter objects are
			// replaced by fresh ones that carry only a name, a value and four significant digits.
			createOscillators(a,l);
		}
		catch (Exception e)
		{
			bOk = false ;
			log.error("Problem import text data for Sellmeier material",e);
		}		
		return bOk ;
	}

	public Element exportXML()
	{
		Element e = super.exportXML();
		// The count precedes the oscillator elements so importXML can size the arrays before
		// reading them.
		e.addContent(new Element("numOsc").setText(
			(String.valueOf(m_NumOsc))));
		for ( int i =0; i < m_NumOsc; i++ )
		{
			Element sub = new Element("oscillator");
			sub.addContent(m_A[i].exportXML());
			sub.addContent(m_L[i].exportXML());
			e.addContent(sub);
		}
		return e ;
	}

	public boolean importXML(Element e)
	{
		boolean bOk = super.importXML(e);
		try
		{
			int numOsc = Integer.parseInt(e.getChildTextTrim("numOsc"));
			// Resizes the arrays first; setNumOsc ignores a count above five and leaves the arrays
			// unchanged.
			setNumOsc(numOsc);

			// now get the list for each of the oscillators
			List params;
			List oscillators = e.getChildren("oscillator");
			if ( oscillators != null && !oscillators.isEmpty())
			{
				// then we have oscillators
				// we want to extract each of their parameters
				Element temp;
				for ( int i = 0 ; i < numOsc; i++ )
				{
					params = ((Element)oscillators.get(i)).getChildren("parameter");
					// Only the first two parameter elements of each oscillator are read, and each
					// is matched by name, so the order of A and L inside the element does not
					// matter.
					for ( int j = 0; j < 2; j++ )
					{
						temp = (Element)params.get(j);
						String name = temp.getChildTextTrim("name");
						if ( name.equals(m_A[i].getName())) m_A[i].importXML(temp);
						else if ( name.equals(m_L[i].getName())) m_L[i].importXML(temp);
					}
				}
			}
		}
		catch ( Exception ex )
		{
			bOk = false ;
			log.error("Problem importing...",ex);
		}
		return bOk ;
	}
	
	/**
	 * Quick method for testing.
	 */
	public static void main(String[] args)
	{
		Handler.instance().configureLog();
		// check n at specific wavelengths

		Sellmeier s =new Sellmeier();
		// Logs n and k at each wavelength that getWavelengths supplies, using the default
		// three-oscillator model.
		Wavelength[] lambda = s.getWavelengths();
		for ( int i =0; i < lambda.length; i++)
		{
			OptCnst oc = s.calOC(lambda[i]);
			log.info("n= "+oc.getValue1(3)+" k= "+oc.getValue2(3));
		}
	}
}
