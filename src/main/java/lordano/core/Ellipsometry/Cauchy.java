/*
 * Models a transparent material whose refractive index follows the Cauchy series in N0, N2 and N4,
 * with the extinction coefficient fixed at zero. Each coefficient is a Parameter that can be
 * fitted: it is exposed by index through the get, set and change methods and listed for fitting
 * when flagged for calculation. The chosen wavelength unit sets both how the wavelength enters the
 * series and how many digits N2 and N4 display. Values round-trip through text by stripped name
 * and through XML by full name, after the base class's own data.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class Cauchy extends ParamMaterialBase implements Cloneable
{
    static final long serialVersionUID = 878007104582961058L;
    public static ImageIcon formulaImage=
	    Handler.instance().getImage("cauchy.gif");
    public static String[] ParameterNames={"N\u2080","N\u2082","N\u2084"};
    private static Category log= Category.getInstance(Cauchy.class);
    /**
     * getParameter, setParameter and getParameterName use indices starting at 1; changeParameter
     * numbers the same parameters from 0.
     */
    public static final int N0 = 1;
    public static final int N2 = 2;
    public static final int N4 = 3;
    protected Parameter m_N0;
    protected Parameter m_N2;
    protected Parameter m_N4;

    public Cauchy()
    {
        this(Wavelength.NM, 1.0, 0.0, 0.0);
    }

    /**
     * setUnit runs last because it adjusts the digits of m_N2 and m_N4, which must already exist;
     * for the five listed units it replaces the digits set just above.
     */
    public Cauchy(int unit, double n0, double n2, double n4)
    {
        m_N0 = new Parameter("N0", n0);
        m_N0.setSignDigit(3);
        m_N2 = new Parameter("N2", n2);
        m_N2.setSignDigit(4);
        m_N4 = new Parameter("N4", n4);
        m_N4.setSignDigit(4);
        setUnit(unit);
    }
    /**
     * The copy holds the same Parameter objects as m, so a value change in either shows in both;
     * clone copies them instead.
     */
    public Cauchy(Cauchy m)
    {
	super(m);
	m_N0=m.m_N0;
	m_N2=m.m_N2;
	m_N4=m.m_N4;
    }
    public String getMaterialType()
    {
	return "Cauchy";
    }
    public int getNumParameters()
    {
        return 3;
    }
    public ImageIcon getFormulaImage()
    {
        return formulaImage;
    }
    /**
     * Only the display digits of N2 and N4 change with the unit; for example NM gives 2 and 3
     * digits and MICRON gives 4 and 5. Other units keep the current digits.
     */
    public void setUnit(int unit)
    {
	switch(unit)
	{
	  case Wavelength.ANGSTROM:
	    m_N2.setSignDigit(1);
	    m_N4.setSignDigit(1);
	    break;


	  case Wavelength.NM:
	    m_N2.setSignDigit(2);
	    m_N4.setSignDigit(3);
	    break;


	  case Wavelength.MICRON:
	    m_N2.setSignDigit(4);
	    m_N4.setSignDigit(5);
	    break;


	  case Wavelength.EV:
	    m_N2.setSignDigit(3);
	    m_N4.setSignDigit(2);
	    break;


	  case Wavelength.INV_CM:
	    m_N2.setSignDigit(1);
	    m_N4.setSignDigit(1);
	    break;
          default:
            break;
	}
	super.setUnit(unit);
    }
    public Parameter getParameter(int i)
    {
        // Index 0 or anything above 3 yields null.
        Parameter p=null;
        switch(i)
	{
            case N0:
               p=m_N0;
               break;
            case N2:
                p=m_N2;
                break;
            case N4:
              p=m_N4;
              break;
            default:
                break;
        }
	return p;
    }
    public void setParameter(int i, double value)
    {
	switch(i)
	{
            case N0:
                m_N0.setValue(value);
               break;
            case N2:
               m_N2.setValue(value);
               break;
            case N4:
              m_N4.setValue(value);
              break;
            default:
                break;
        }
    }
    public String getDisplayValue(int i, int uniti)
    {
        return getParameter(i).getDisplayValue();
    }
    public String getParameterName(int i, int uniti)
    {
	String s="";
	switch(i)
	{
            case N0:
               s=ParameterNames[0];
                break;
            case N2:
                s=ParameterNames[1];
                break;
            case N4:
                s=ParameterNames[2];
                break;
            default:
               break;
        }
      return s;
    }
 public Object clone() throws CloneNotSupportedException
    {
	Cauchy m=(Cauchy)super.clone();
	m.m_N0=(Parameter)m_N0.clone();
	m.m_N2=(Parameter)m_N2.clone();
	m.m_N4=(Parameter)m_N4.clone();
	return m;
    }
    /**
     * Evaluates n = N0 + N2/x² + N4/x⁴, with x the wavelength in the material's unit. Example in
     * nm: N0=1.45, N2=3540, N4=0 at x=500 gives 1.45 + 3540/250000 ≈ 1.464. The defaults 1, 0, 0
     * give n=1 at any wavelength.
     */
    protected double calN(Wavelength wl)
    {
        double x;
        double n;
	x=wl.getValue(getUnit());
        n=m_N0.getValue()+m_N2.getValue()/Math.pow(x,2.0)+
                m_N4.getValue()/Math.pow(x,4);
	return n;
    }
    /**
     * The material is treated as non-absorbing: the second value is always 0.
     */
    public OptCnst calOC(Wavelength wl)
    {
        double n=calN(wl);

	return new OptCnst(OptCnst.RI_O,n,0.0);
    }
    /**
     * The three Cauchy parameters come first, followed by whatever the base class appends for the
     * displayed optical constants.
     */
    protected Collection getAllParameters()
    {
        ArrayList al=new ArrayList(3);
        al.add(m_N0);
        al.add(m_N2);
        al.add(m_N4);
        super.appendDisplayedOC(al);
        return al;
    }
    public Enumeration parameters()
    {
	Collection c=getAllParameters();
	return Collections.enumeration(c);
    }
    /**
     * Positions 0 to 2 replace N0, N2 and N4; the result is true for any index.
     */
    public boolean changeParameter(Parameter p,int i)
    {
	boolean ok=true;
	if(i<getNumParameters())
	{
	    switch(i)
	    {
	    case 0:
                m_N0=p;
                break;
	    case 1:
                m_N2=p;
                break;
	    case 2:
		m_N4=p;
                break;
           default:
                break;
	    }
	}
	return ok;
    }
   public ArrayList getCalcParameters()
       {
	 ArrayList al=new ArrayList();
	 if(m_N0.isCalculate())
	   {
	     al.add(m_N0);
	   }
	 if(m_N2.isCalculate())
	   {
	     al.add(m_N2);
	   }
	 if(m_N4.isCalculate())
	   {
	     al.add(m_N4);
	   }
	 return al;
       }
   /**
    * Returns at the first parameter flagged for calculation.
    */
   public boolean hasCalcParameters()
     {
       boolean ok=false;
       if(m_N0.isCalculate())
	{
	  ok=true;
	  return ok;
	}
       if(m_N2.isCalculate())
	{
	  ok=true;
	  return ok;
	}
       if(m_N4.isCalculate())
	{
	  ok=true;
	  return ok;
	}
       return ok;
     }
   public boolean isDielectric(){return true;}
   /**
    * The anisotropic form is built from this material and given the orientation as its type.
    */
   public AnisotropicMaterial toAnisotropic(int orientation)
     {
       CauchyAnisotropic anm=new CauchyAnisotropic(this);
       anm.setType(orientation);
       return anm;
     }
   /**
    * calOC is evaluated once and shared by every propagation call. Names are matched against the
    * full parameter names, and each match adds its error into the two-element result; unmatched
    * names add nothing, so with no match the result stays {0, 0}.
    */
   public double[] getAggregateError(String[] param_names,double[] errors,
				     Wavelength wl,int error_direction)
   {
     int na=param_names.length;
     OptCnst k=calOC(wl);
     double[] retval={0.0,0.0};
     for(int i=0;i<na;i++)
       {
	 if(param_names[i].equals(m_N0.getName()))
	   {
	     super.getPropagatedError(retval,m_N0,errors[i],error_direction,wl,k);
	   }
	 else
	   if(param_names[i].equals(m_N2.getName()))
	     {
	       super.getPropagatedError(retval,m_N2,errors[i],error_direction,wl,k);
	     }
	   else
	     if(param_names[i].equals(m_N4.getName()))
	       {
		 super.getPropagatedError(retval,m_N4,errors[i],error_direction,wl,k);
	       }    
       }
     return retval;
   }
   
   /**
    * Keys are the stripped names, the same keys importText reads back.
    */
   public void exportText(StringBuffer sb)
     {
       super.exportText(sb);
       
       sb.append(m_N0.getStrippedName());sb.append('=');sb.append(m_N0.getDisplayValue());
       sb.append(Constants.SEPARATOR);

       sb.append(m_N2.getStrippedName());sb.append('=');sb.append(m_N2.getDisplayValue());
       sb.append(Constants.SEPARATOR);

       sb.append(m_N4.getStrippedName());sb.append('=');sb.append(m_N4.getDisplayValue());
       sb.append(Constants.SEPARATOR);
     }
   //import text data
    public boolean importText(Properties p)
      { 
	boolean ok=true;
	// The base import's return value is not used; only an exception makes this false, and values
	// set before it stay in place.
	try
	  {
	    super.importText(p);
	    
	    m_N0.setValue(UtilsLeo.stringToDouble(p.getProperty(m_N0.getStrippedName())));
	    m_N2.setValue(UtilsLeo.stringToDouble(p.getProperty(m_N2.getStrippedName())));
	    m_N4.setValue(UtilsLeo.stringToDouble(p.getProperty(m_N4.getStrippedName())));
	  }
	catch(Exception e)
	  {
	    ok=false;
	    log.error("Problem import text data for Cauchy material",e);
	  }
	return ok;
      }
    public Element exportXML()
      {
	Element root=super.exportXML();
	
	root.addContent(m_N0.exportXML());
	root.addContent(m_N2.exportXML());
	root.addContent(m_N4.exportXML());
	
	return root;
      }
    /**
     * Without parameter children, the base result is returned unchanged. A child whose name
     * matches none of the three is skipped. An exception, such as a null name from a parameter
     * with no name child, is logged and makes the result false.
     */
    public boolean importXML(Element root)
      {
	boolean ok=super.importXML(root);
	List l=root.getChildren("parameter");
	if((l==null)||(l.isEmpty())) return ok;
	String name;
	try
	  {
	    Element param=null;
	    Iterator it=l.iterator();
	    while(it.hasNext())
	      {
		param=(Element)it.next();
		name=param.getChildTextTrim("name");
		  
		// Compares the name child with the full name, not the stripped one.
		if(name.equals(m_N0.getName()))
		  {
		    m_N0.importXML(param);
		  }
		else
		  if(name.equals(m_N2.getName()))
		    {
		      m_N2.importXML(param);
		    }
		  else
		    if(name.equals(m_N4.getName()))
		      {
			m_N4.importXML(param);
		      }
	      }
	    
	  }
	catch(Exception e)
	  {
	    log.error("Problem importing...",e);
	    ok=false;
	  }
	return ok;
      }
}
