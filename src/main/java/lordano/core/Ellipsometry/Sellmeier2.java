/*
 * Extends the Sellmeier model with two single-valued terms: a constant A_0 that takes the place of
 * the leading 1, and C, whose C·λ² is subtracted from n². The two terms are stored in one-element
 * Parameter arrays so that getParameter can return them like the oscillator arrays, under type
 * codes 2 and 3. Each method first lets Sellmeier handle the oscillators and then adds A_0 and C.
 * That puts them after the 2·numOsc oscillator entries in index-based access and after the
 * parent's output in text and XML.
 */
package lordano.core.Ellipsometry;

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

/** <pre>
 * The Sellmeier2 class is a dispersion class for the optical constants
 * n and k that uses the Sellmeier equation extended by a constant term A_0
 * and a correction term C that is subtracted as C*lambda^2.
 * </pre>
 */
public class Sellmeier2 extends Sellmeier implements Cloneable, Serializable
{
	// static variables
	private static Category log = Category.getInstance("lordano.core.Ellipsometry.Sellmeier2");
	
	/**
	 * Version for Serialization
	 */
	private static final long serialVersionUID = -1595558258897354574L;

	/**
	 * One-oscillator defaults; these are separate from the parent's private arrays and are passed
	 * to the parent constructor explicitly.
	 */
	static final double[] defaultA = {0.61497};

	static final double[] defaultL = {0.115};

	/**
	 * Type codes continue after Sellmeier's A (0) and L (1); getParameter and getParameterName
	 * send codes below A0 to the parent.
	 */
	public static final int A0 = 2 ;

	public static final int C = 3 ;

	/**
	 * Used as the Parameter names, and therefore as the keys that importText and importXML match.
	 */
	public static final String A0Name = "A_0";

	public static final String CName = "C";

	// member data 
	protected Parameter[] m_A0;

	/**
	 * One-element arrays, so index 0 is the only valid oscillator for A0 and C.
	 */
	protected Parameter[] m_C;

	// constructors
	public Sellmeier2()
	{
		super(defaultA, defaultL);
		// Default extra terms paired with the single default oscillator.
		createExtraParameters(1.49230, 0.01059);
	}

	public Sellmeier2(double A[], double L[], double A0, double C)
	{
		super(A, L);
		createExtraParameters(A0, C);
	}

	public Sellmeier2(Sellmeier2 s)
	{
		super(s);
		m_A0 = new Parameter[1];
		m_C  = new Parameter[1];
		// The single A_0 and C objects are shared with s, as are the oscillator parameters copied
		// by the parent constructor.
		m_A0[0] = s.m_A0[0];
		m_C[0] = s.m_C[0];
	}

	private void createExtraParameters(double val1, double val2)
	{
		m_A0 = new Parameter[1];
		m_C  = new Parameter[1];
		m_A0[0] = new Parameter(A0Name, val1);
		m_A0[0].setSignDigit(4);
		m_C[0]  = new Parameter(CName, val2);
		m_C[0].setSignDigit(4);
	}

	public Parameter[] getParameter(int paramType)
	{
		Parameter[] p = null ;
		if ( paramType < A0)
		{
			p = super.getParameter(paramType);
		}
		else
		{
			switch (paramType)
			{
				case A0 :
					p= m_A0;
					break;
				case C :
					p = m_C;
					break;
				default:
			}
		}
		return p;
	}

	public void setParameter(int paramType, int oscillator, double value)
	{
		Parameter[] p = getParameter(paramType);
		// A null array or an out-of-range oscillator is ignored, so A0 and C accept only
		// oscillator 0.
		if ( p != null && oscillator >= 0 && oscillator < p.length)
		{
			p[oscillator].setValue(value);
		}
	}

	public String getDisplayValue(int paramType, int index)
	{
		Parameter[] p = getParameter(paramType);
		// Clamping makes any index pick the single value for A0 and C.
		if ( index >= p.length)	index = p.length-1;
		return p[index].getDisplayValue();
	}

	public String getParameterName(int paramType, int oscillator)
	{
		String s ="";
		if ( paramType < A0 )
		{
			s = super.getParameterName(paramType, oscillator);
		}
		else
		{
			switch ( paramType )
			{
				case A0:
					s = A0Name;
					break;
				case C:
					s = CName;
					break;
				default:
			}
		}
		return s;
	}

	public String getMaterialType()
	{
		return "Sellmeier2";
	}

	public ImageIcon getFormulaImage()
	{
		// Returns the image loaded by Sellmeier.
		return formulaImage;
	}

	/**
	 * Computes n² = A_0 + Σ A_i·λ²/(λ² − L_i²) − C·λ² by taking the parent's 1 + Σ and swapping
	 * the 1 for A_0. With the defaults at 0.6328 µm, the sum is about 0.6360; adding 1.4923 gives
	 * 2.1283, and subtracting 0.01059·0.40043 leaves 2.1240. If the parent clamps to 0.01, the
	 * result becomes A_0 − 0.99 − C·λ².
	 */
	protected double calN(Wavelength lambda, Parameter[] A0,
													Parameter[] A, Parameter[] L, Parameter[] C)
	{
		double n = super.calN(lambda, A, L);
		n = n - 1 + A0[0].getValue();
		// Read in the material's unit, microns unless it was changed, so C·λ² uses the same unit
		// as L.
		double lval = lambda.getValue(getUnit());
		n -= C[0].getValue()*lval*lval;
		return n ;
	}

	public OptCnst calOC( Wavelength lambda)
	{
		double n = Math.sqrt(calN(lambda, m_A0, m_A, m_L, m_C));
		return new OptCnst(OptCnst.RI_O, n, 0.0000);
	}

	protected Collection getAllParameters()
	{
		// A_0 and C are appended after everything the parent adds, including the displayed optical
		// constants.
		Collection c = super.getAllParameters();
		c.add(m_A0[0]);
		c.add(m_C[0]);
		return c ;
	}

	public Enumeration parameters()
	{
		return Collections.enumeration(getAllParameters());
	}

	public int getNumParameters()
	{
		// the A and L arrays plus A0 and C
		return super.getNumParameters() + 2 ;
	}
	
	public boolean changeParameter(Parameter p, int index)
	{
		boolean bOk = true ;
		try
		{
			// Indices below 2·numOsc go to the parent; 2·numOsc replaces A_0 and 2·numOsc+1
			// replaces C, so with two oscillators index 4 is A_0 and index 5 is C.
			if ( index < super.getNumParameters())
				super.changeParameter(p, index);
			else if ( index < getNumParameters())
			{
				if ( index == super.getNumParameters())
					m_A0[0] = p ;
				else if ( index == super.getNumParameters()+1)
					m_C[0] = p ;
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
		ArrayList l = super.getCalcParameters();
		// The extra terms follow the parent's A and L entries in the returned list.
		if ( m_A0[0].isCalculate()) l.add(m_A0[0]);
		if ( m_C[0].isCalculate())	l.add(m_C[0]);
		return l ;
	}

	public boolean hasCalcParameters()
	{
		boolean bCalc = super.hasCalcParameters();
		// The extra terms are checked only when no oscillator parameter is flagged.
		if ( !bCalc )
		{
			if ( m_A0[0].isCalculate()) bCalc = true ;
			else if ( m_C[0].isCalculate()) bCalc = true ;
		}
		return bCalc ;
	}

	public Object clone()
	{
		// Sellmeier.clone copies only A and L; A_0 and C get their own copies here.
		Sellmeier2 clone = (Sellmeier2)super.clone();
		try
		{
			// Each copied Parameter gets its own one-element array; if Parameter cloning fails,
			// the clone keeps the original's arrays from the shallow copy.
			clone.m_A0 = new Parameter[] {(Parameter)m_A0[0].clone()};
			clone.m_C = new Parameter[] {(Parameter)m_C[0].clone()};
		}
		catch (CloneNotSupportedException c)
		{
			// we will just allow it to be shared
		}
		return clone ;
	}

	public AnisotropicMaterial toAnisotropic(int direction)
	{
		Sellmeier2Anisotropic a = new Sellmeier2Anisotropic(this);
		a.setType(direction);
		return a ;
	}

	public double[] getAggregateError(String[] names, double[] errors,
		Wavelength wave, int calcType)
	{
		// The parent accumulates the oscillator errors first; this loop then adds A_0 and C into
		// the same two-element result, once for each occurrence of their names.
		double[] temp = super.getAggregateError(names, errors, wave, calcType);
		int num = names.length;
		OptCnst oc = calOC(wave);
		for ( int i =0; i < num; i++)
		{
			if ( names[i].equals(m_A0[0].getName()))
				getPropagatedError(temp, m_A0[0], errors[i], calcType, wave, oc);
			if ( names[i].equals(m_C[0].getName()))
				getPropagatedError(temp, m_C[0], errors[i], calcType, wave, oc);
		}
		return temp ;
	}

	public void exportText(StringBuffer b)
	{
		super.exportText(b);
		// Appended after the parent's trailing separator, with the parameter names as keys for
		// importText.
		b.append(m_A0[0].getName()).append('=').append(m_A0[0].getDisplayValue())
		 .append(Constants.SEPARATOR)
		 .append(m_C[0].getName()).append('=').append(m_C[0].getDisplayValue())
		 .append(Constants.SEPARATOR);
	}

	public Element exportXML()
	{
		Element e = super.exportXML();
		// A_0 and C become direct children of the material element, outside the oscillator
		// elements, which is where importXML looks for them.
		e.addContent(m_A0[0].exportXML());
		e.addContent(m_C[0].exportXML());
		return e ;
	}

	public boolean importText(Properties p)
	{
		boolean bOk = true ;
		try
		{
			super.importText(p);
			// Values are set on the existing A_0 and C objects rather than replacing them.
			m_A0[0].setValue(UtilsLeo.stringToDouble(p.getProperty(m_A0[0].getName())));
			m_C[0].setValue(UtilsLeo.stringToDouble(p.getProperty(m_C[0].getName())));
		}
		catch (Exception e)
		{
			bOk = false ;
			log.error("Problem import text data for Sellmeier material",e);
		}		
		return bOk ;
	}

	public boolean importXML(Element p)
	{
		boolean bOk = super.importXML(p);
		try
		{
			// Only direct parameter children are scanned, so the A and L elements nested in
			// oscillator elements are not visited here; names other than A_0 and C are skipped.
			List l = p.getChildren("parameter");
			for ( int i =0; i < l.size(); i++)
			{
				Element temp = (Element)l.get(i);
				String s = temp.getChildTextTrim("name");
				if ( s.equals(m_A0[0].getName())) m_A0[0].importXML(temp);
				else if ( s.equals(m_C[0].getName())) m_C[0].importXML(temp);
			}
		}
		catch (Exception e)
		{
			bOk = false ;
			log.error("Problem importing...",e);
		}
		return bOk ;
	}

	public static void main(String[] args)
	{
		Handler.instance().configureLog();

		Sellmeier2 s = new Sellmeier2();
		// With the defaults, n² here works out to about 2.1240, so the logged index is about
		// 1.4574.
		OptCnst oc = s.calOC(new Wavelength(Wavelength.NM, 632.800));
		log.info("N632= "+oc.getValue(3));
	}


}
