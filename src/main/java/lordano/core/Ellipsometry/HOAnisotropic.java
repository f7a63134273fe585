/*
 * Models a harmonic-oscillator material whose oscillator set can differ along each optical axis.
 * Four parallel Parameter tables (amplitude, energy, broadening, Theta) have m_type+1 rows of
 * m_NumOsc entries. Row 0 holds the same Parameter objects as the base class's per-oscillator
 * arrays, and rows 1 to m_type hold extra sets. Each resize saves the existing references,
 * rebuilds the tables through initArrays and copies them back, so values survive. parameters,
 * getNumParameters and changeParameter share one flat order, and calcAnisOC evaluates every row
 * into one OptCnst.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;

public class HOAnisotropic extends HOscillator 
							implements AnisotropicMaterial, Cloneable, Serializable{

	static private Category logger = Category.getInstance("lordano.core.Ellipsometry.HOAnisotropic");
	private static final long serialVersionUID = 2202855784384570336L;
	/**
	 * Number of extra axis rows; 0 means only the base row exists, and every table has m_type+1
	 * rows.
	 */
	protected int m_type;
	protected Parameter[][] m_AA;
	protected Parameter[][] m_EA;
	protected Parameter[][] m_GA;
	protected Parameter[][] m_ThetaA;

	public HOAnisotropic(int type)
	{
		super();
		m_type = type;
		initArrays();
	}
	
	
	/**
	 * Row 0 of each input goes to the base constructor, and rows 1 to type overwrite the defaults
	 * from initArrays. Each input needs at least type+1 rows of at least m_NumOsc values, with
	 * m_NumOsc as the base constructor leaves it.
	 */
	public HOAnisotropic(int type, double[][] amp,double[][] e0,double[][] g,double[][] theta)
	{
		super(Wavelength.EV,amp[0],e0[0],g[0],theta[0]);
		m_type = type;
		initArrays();
		if (m_type > 0)
		{
			for (int k=1; k<=m_type; k++)
			{
				for (int i=0; i<m_NumOsc; i++)
				{
					m_AA[k][i].setValue(amp[k][i]);
					m_EA[k][i].setValue(e0[k][i]);
					m_GA[k][i].setValue(g[k][i]);
					m_ThetaA[k][i].setValue(theta[k][i]);
				}
			}
		}
	}
	
	/**
	 * Rows 1 and up copy references, so this object and hosc share those Parameter objects. Any
	 * AnisotropicMaterial passed in must be an HOAnisotropic for the cast to work.
	 */
	public HOAnisotropic(HOscillator hosc)
	{
		super(hosc);
		if (hosc instanceof AnisotropicMaterial)
			m_type = ((AnisotropicMaterial) hosc).getType();
		else
			m_type = 0;

		initArrays();
		if (m_type > 0)
		{
			for (int i=1; i<=m_type; i++)
			{
				System.arraycopy(((HOAnisotropic) hosc).m_AA[i],0,m_AA[i],0,m_NumOsc);
				System.arraycopy(((HOAnisotropic) hosc).m_EA[i],0,m_EA[i],0,m_NumOsc);
				System.arraycopy(((HOAnisotropic) hosc).m_GA[i],0,m_GA[i],0,m_NumOsc);
				System.arraycopy(((HOAnisotropic) hosc).m_ThetaA[i],0,m_ThetaA[i],0,m_NumOsc);
			}
		} 
	}
	
	/**
	 * Replaces all four tables, so callers that want to keep old entries save them first. Row 0
	 * takes the base array objects, so a change through either one shows in both. Other rows get
	 * new Parameters of value 1.0, named letter, row, then oscillator, for example "A12" for row
	 * 1, oscillator 2.
	 */
	private void initArrays()
	{
		m_AA = new Parameter[m_type+1][m_NumOsc];
		m_EA = new Parameter[m_type+1][m_NumOsc];
		m_GA = new Parameter[m_type+1][m_NumOsc];
		m_ThetaA = new Parameter[m_type+1][m_NumOsc];

		for (int j=0; j<=m_type; j++)
		{
		for (int i=0; i<m_NumOsc; i++)
			if (m_type == 0 || j==0)
			{
				m_AA[0][i] = m_A[i];
				m_EA[0][i] = m_E0[i];
				m_GA[0][i] = m_G[i];
				m_ThetaA[0][i] = m_Theta[i];
			} else
			{
				m_AA[j][i] = new Parameter("A"+j+i,1.0);
				m_AA[j][i].setSignDigit(3);
				m_EA[j][i] = new Parameter("E0"+j+i,1.0);
				m_EA[j][i].setSignDigit(3);
				m_GA[j][i] = new Parameter("G"+j+i,1.0);
				m_GA[j][i].setSignDigit(3);
				m_ThetaA[j][i] = new Parameter("Theta"+j+i,1.0);
				m_ThetaA[j][i].setSignDigit(3);
			}
		}
	}
	
	/**
	 * Rows 0 to min keep their Parameters. For example, going from 1 to 3 keeps rows 0 and 1 and
	 * gives rows 2 and 3 defaults, while going from 3 to 1 drops rows 2 and 3.
	 */
	public void setType(int type)
	{
		if (type != m_type)
		{
			/* save old arrays */
			Parameter[][] AA = new Parameter[type+1][m_NumOsc];
			Parameter[][] EA = new Parameter[type+1][m_NumOsc];
			Parameter[][] GA = new Parameter[type+1][m_NumOsc];
			Parameter[][] ThetaA = new Parameter[type+1][m_NumOsc];
			int min = type;

			if (type > m_type)
			{
				min = m_type;
			}

			for (int i=0; i<=min; i++)
			{
				System.arraycopy(m_AA[i],0,AA[i],0,m_NumOsc);
				System.arraycopy(m_EA[i],0,EA[i],0,m_NumOsc);
				System.arraycopy(m_GA[i],0,GA[i],0,m_NumOsc);
				System.arraycopy(m_ThetaA[i],0,ThetaA[i],0,m_NumOsc);
			}

			// m_type must change before initArrays so that the new tables get type+1 rows.
			m_type = type;
			initArrays();
			/* now restore the old values */
			for (int i=0; i<=min; i++)
			{
				System.arraycopy(AA[i],0,m_AA[i],0,m_NumOsc);
				System.arraycopy(EA[i],0,m_EA[i],0,m_NumOsc);
				System.arraycopy(GA[i],0,m_GA[i],0,m_NumOsc);
				System.arraycopy(ThetaA[i],0,m_ThetaA[i],0,m_NumOsc);
			}
		}
	}
	
	public String getMaterialType()
	{
		return "Harmonic Oscillator Anisotropic";
	}
	
	/**
	 * The indices must be ones getParameter accepts, because its null result is dereferenced here.
	 */
	public String getDisplayValue(int para, int p, int type)
	{
		return getParameter(para,p,type).getDisplayValue();
	}
	
	public void setParameter(int para,int p, double value, int type)
	{
		Parameter parameter=getParameter(para,p,type);
		
		if (parameter != null)
			parameter.setValue(value);
	}

	/**
	 * Returns null when p or type is past the current size or para matches no constant. Negative
	 * indices are not checked.
	 */
	public Parameter getParameter(int para,int p, int type)
	{
		Parameter parameter=null;
		
		if (p < m_NumOsc && type <= m_type)
		{
			switch (para)
			{
				case A:
					parameter = m_AA[type][p];
					break;
				case E:
					parameter = m_EA[type][p];
					break;
				case G:
					parameter = m_GA[type][p];
					break;
				case Theta:
					parameter = m_ThetaA[type][p];
					break;
				default:
					break;
			}
		}
		
		return parameter;
	}

	public void setNumOsc(int num)
	{
		if (num != m_NumOsc)
		{
			// min is taken before the base call, because that call may change m_NumOsc. Going from
			// 3 to 2 oscillators keeps the first 2 entries of each row.
			int min = m_NumOsc;

			if (num < m_NumOsc)
				min = num;

			super.setNumOsc(num);
			/* save old arrays */
			Parameter[][] AA = new Parameter[m_type+1][num];
			Parameter[][] EA = new Parameter[m_type+1][num];
			Parameter[][] GA = new Parameter[m_type+1][num];
			Parameter[][] ThetaA = new Parameter[m_type+1][num];

			for (int i=0; i<=m_type; i++)
			{
				System.arraycopy(m_AA[i],0,AA[i],0,min);
				System.arraycopy(m_EA[i],0,EA[i],0,min);
				System.arraycopy(m_GA[i],0,GA[i],0,min);
				System.arraycopy(m_ThetaA[i],0,ThetaA[i],0,min);
			}
			
			initArrays();
			
			/* now restore the old values */
			for (int i=0; i<=m_type; i++)
			{
				System.arraycopy(AA[i],0,m_AA[i],0,min);
				System.arraycopy(EA[i],0,m_EA[i],0,min);
				System.arraycopy(GA[i],0,m_GA[i],0,min);
				System.arraycopy(ThetaA[i],0,m_ThetaA[i],0,min);
			}

			// The restored row 0 still holds the old base objects, so it is linked again to the
			// resized base arrays.
			for (int i=0; i<m_NumOsc; i++)
			{
				m_AA[0][i] = m_A[i];
				m_EA[0][i] = m_E0[i];
				m_GA[0][i] = m_G[i];
				m_ThetaA[0][i] = m_Theta[i];
			}
		}
	}
	
	/**
	 * Adds rows 1 and up after the base collection, with A, E0, G and Theta for each oscillator in
	 * turn. changeParameter decodes indices in this order.
	 */
	public Enumeration parameters()
	{
		Collection c = super.getAllParameters();

		if (m_type > 0)
		{
			
			for (int k=1; k<=m_type; k++)
			{
				for (int i=0; i<m_NumOsc; i++)
				{
					c.add(m_AA[k][i]);
					c.add(m_EA[k][i]);
					c.add(m_GA[k][i]);
					c.add(m_ThetaA[k][i]);
				}
			}
		}

		return Collections.enumeration(c);
	}
	
	public int getNumParameters()
	{
		return 4*m_NumOsc*(m_type+1);
	}
	
	/**
	 * Returns true for any index past getNumParameters, which changes nothing.
	 */
	public boolean changeParameter(Parameter parameter,int no)
	{
		boolean found = true;
		int num = super.getNumParameters();
		
		if (no < num)
		{
			// The base class may put a new object into its arrays, so row 0 is linked again
			// afterward.
			found = super.changeParameter(parameter,no);
			/* keep row 0 linked to the base arrays */
			for (int i=0; i<m_NumOsc; i++)
			{
				m_AA[0][i] = m_A[i];
				m_EA[0][i] = m_E0[i];
				m_GA[0][i] = m_G[i];
				m_ThetaA[0][i] = m_Theta[i];
			}
		}
		else if (no < getNumParameters())
		{
			// Example: with 2 oscillators, an offset of 5 gives k=1 and i=1, matching 1*4+1, so it
			// replaces m_EA[1][1].
			no -= num;		
			boolean assigned = false;
			
			/* same order as in parameters(): A, E0, G, Theta per oscillator */
			for (int k=1; k<=m_type; k++)
			{
				for (int i=0; i<m_NumOsc; i++)
				{
					if (no == (k-1)*m_NumOsc*4+i*4)
					{
						m_AA[k][i]	= parameter;
						assigned = true;
						break;
					}
					else if (no == (k-1)*m_NumOsc*4+i*4+1)
					{
						m_EA[k][i]	= parameter;
						assigned = true;
						break;
					}
					else if (no == (k-1)*m_NumOsc*4+i*4+2)
					{
						m_GA[k][i] 	= parameter;
						assigned = true;
						break;
					}
					else if (no == (k-1)*m_NumOsc*4+i*4+3)
					{
						m_ThetaA[k][i] 	= parameter;
						assigned = true;
						break;
					}
				}
				
				if (assigned)
					break;
			}
		}
		
		return found;
	}
	
	/**
	 * Unlike parameters, this walks row 0 directly and keeps only flagged entries, in row, then
	 * oscillator, then A, E0, G, Theta order.
	 */
	public ArrayList getCalcParameters()
	{
		ArrayList paras = new ArrayList();

		for (int k=0; k<=m_type; k++)
		{
			for (int i=0; i<m_NumOsc; i++)
			{
				if (m_AA[k][i].isCalculate())
					paras.add(m_AA[k][i]);
				if (m_EA[k][i].isCalculate())
					paras.add(m_EA[k][i]);
				if (m_GA[k][i].isCalculate())
					paras.add(m_GA[k][i]);
				if (m_ThetaA[k][i].isCalculate())
					paras.add(m_ThetaA[k][i]);
			}
		}
		return paras;
	}
	
	public String getParameterName(int ptype, int no, int osc)
	{
		String pName = "";
		
		switch (ptype)
		{
			case A:
				pName = ParameterANames[osc];
				break;
			case E:
				pName = ParameterENames[osc];
				break;
			case G:
				pName = ParameterGNames[osc];
				break;
			case Theta:
				pName = ParameterTNames[osc];
				break;
			default:
				break;
		}
		
		// no picks the axis suffix. With m_type 1, 0 and 1 give _o and _e; otherwise they give _x
		// and _y. 2 always gives _z, and any other value adds nothing.
		switch (no)
		{
			case 0:
				if (m_type == 1)
					pName += "_o";
				else
					pName += "_x";
				break;
			case 1:
				if (m_type == 1)
					pName += "_e";
				else
					pName += "_y";
				break;
			case 2:
				pName += "_z";
				break;
			default:
				break;
		}
		
		return pName;
	}
	
	public OptCnst[] calcAnisOC(Wavelength wl)
	{
		// Element k is the inherited oscillator sum evaluated with row k's parameters.
		OptCnst[] result = new OptCnst[m_type+1];

		for (int k=0; k<=m_type; k++)
			result[k] = new OptCnst(OptCnst.DC_O,getOscOC(wl,m_AA[k],m_EA[k],m_GA[k],m_ThetaA[k]));

		return result;
	}
	
	public boolean hasCalcParameters()
	{
		boolean has = false;

		// Stops scanning at the first flagged parameter.
		for (int k=0; k<=m_type; k++)
		{
			for (int i=0; i<m_NumOsc; i++)
			{
				if (m_AA[k][i].isCalculate())
				{
					has = true;
					break;
				}
				if (m_EA[k][i].isCalculate())
				{
					has = true;
					break;
				}
				if (m_GA[k][i].isCalculate())
				{
					has = true;
					break;
				}
				if (m_ThetaA[k][i].isCalculate())
				{
					has = true;
					break;
				}
			}
			if (has)
				break;
		}

		return has;
	}
	
	public int getType()
	{
		return m_type;
	}

	public Object clone()
	{
		HOAnisotropic mater = null;
		
		try
		{
			// super.clone leaves the copy sharing these tables. Row 0 is pointed at the clone's
			// own base arrays, and the other rows get cloned Parameters. If cloning is refused,
			// null is returned.
			mater = (HOAnisotropic) super.clone();
			/* the clone needs its own arrays, not the ones shared by the shallow copy */
			mater.m_AA = new Parameter[m_type+1][m_NumOsc];
			mater.m_EA = new Parameter[m_type+1][m_NumOsc];
			mater.m_GA = new Parameter[m_type+1][m_NumOsc];
			mater.m_ThetaA = new Parameter[m_type+1][m_NumOsc];
			for (int i=0; i<m_NumOsc; i++)
			{
				mater.m_AA[0][i] = mater.m_A[i];
				mater.m_EA[0][i] = mater.m_E0[i];
				mater.m_GA[0][i] = mater.m_G[i];
				mater.m_ThetaA[0][i] = mater.m_Theta[i];
			}
				
			if (m_type > 0)
			{
				for (int k=1; k<=m_type; k++)
				{
					for (int i=0; i<m_NumOsc; i++)
					{
							mater.m_AA[k][i] = (Parameter) m_AA[k][i].clone();
							mater.m_EA[k][i] = (Parameter) m_EA[k][i].clone();
							mater.m_GA[k][i] = (Parameter) m_GA[k][i].clone();
							mater.m_ThetaA[k][i] = (Parameter) m_ThetaA[k][i].clone();
					}
				}
			}
		} catch (CloneNotSupportedException e)
		{}
		
		return mater;
	}
}
