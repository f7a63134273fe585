/*
 * Models an optical constant as a sum of complex oscillator terms on top of the base oscillator
 * model, adding a per-oscillator dimension exponent that picks each term's energy dependence and
 * one constant UV parameter. Parameter index j below 4 is passed to the base class, 4 selects UV
 * and 5 selects the dimensions. The constructors, clone, setNumOsc and importXML all keep
 * m_Dimension at m_NumOsc entries. Text and XML export add UV and the dimensions after the base
 * class's output, and XML import reads them back from the same places.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CPExciton extends HOscillator implements Cloneable
{
  private static Category log = Category.getInstance(CPExciton.class);
  /**
   * Index j that selects the UV term in getParameter, getParameterName, getDisplayValue and
   * setParameter; indices below 4 belong to the base class.
   */
  public static final int UVterm = 4;
  /**
   * Index j that selects the per-oscillator dimension; getParameter returns null for it, because
   * dimensions are plain doubles, not Parameter objects.
   */
  public static final int Dim = 5;

  /**
   * getOscOC compares these exponents by exact equality to pick each term's form; a value outside
   * this table takes the same branch as 0.5.
   */
  public static final double[] DimOrder = { -1.0, -0.5, 0.0, 0.5 };
  public static final String[] DimOrderNames={"0D(-1)", "1D(-1/2)",
          "2D (0)", "3D(1/2)"};
  private static double[] defaultDimensions={DimOrder[0], DimOrder[0], DimOrder[0]};
  /**
   * Nine labels, so getParameterName with Dim covers oscillator indices 0 to 8 only.
   */
  public static final String[] ParameterDNames =
	{"D\u2080","D\u2081","D\u2082","D\u2083","D\u2084","D\u2085","D\u2086","D\u2087","D\u2088"};
  public static ImageIcon formulaImage =
	  Handler.instance().getImage("exciton.gif");
  private static final double[] defaultAmplitudes = { 0.228, 0.313, 0.321 };
  private static final double[] defaultE0s = {3.084, 3.39, 5.264};
  private static final double[] defaultBroadenings = {0.094,0.186,0.067};
  private static final double[] defaultThetas={-0.92,0.76,0.93};
  private static double defaultUVTerm=2.28;
  private static final long serialVersionUID = 6731380725329002474L;
  protected Parameter UV;
  protected double[] m_Dimension;

  /**
   * Three oscillators in eV, all with dimension -1, and a UV term of 2.28.
   */
  public CPExciton()
  {
    this(Wavelength.EV,defaultAmplitudes, defaultE0s, defaultBroadenings, defaultThetas,
         defaultDimensions,defaultUVTerm);
  }

  public CPExciton(int unit,
        double[] amplitudes,
        double[] energies,
        double[] broadenings,
        double[] phases,
        double[] dimensions,
        double uv)
  {
    super(unit,amplitudes,energies,broadenings,phases);
    UV=new Parameter("UVTerm",uv);
    UV.setSignDigit(2);
    // The array is sized from m_NumOsc as set by the base constructor. Every oscillator starts at
    // DimOrder[0] and then takes the given dimension, where one is supplied.
    m_Dimension=new double[m_NumOsc];
    Arrays.fill(m_Dimension,DimOrder[0]);
    if(dimensions!=null)
      System.arraycopy(dimensions,0,m_Dimension,0,Math.min(dimensions.length,m_NumOsc));
  }
  //deep copy constuctor
  public CPExciton(CPExciton m)
  {
    super(m);
    try
    {
      UV=(Parameter)m.UV.clone();
    }
    catch(CloneNotSupportedException e)
    {
      ;
    }
    m_Dimension = new double[m_NumOsc];

    System.arraycopy(m.m_Dimension, 0, m_Dimension, 0, m_NumOsc);

  }
  public String getMaterialType()
  {
    return "CPExciton";
  }
  public Parameter[] getParameter(int i)
  {
    Parameter[] pk=null;
    // Dim and any index above it return null.
    if(i<4)
    {
      pk=super.getParameter(i);
    }
    else
    if(i==UVterm)
    {
      pk=new Parameter[1];
      pk[0]=UV;
    }
    return pk;
  }
  public String getDisplayValue(int j, int index)
  {
    String value="";
    if(j<4)
    {
      value=super.getDisplayValue(j,index);
    }
    else
    if(j==Dim)
    {
      // For Dim, index is the oscillator index. Every other j of 4 or more shows UV.
      value=String.valueOf(m_Dimension[index]);
    }
    else
    {
      value=UV.getDisplayValue();
    }
    return value;
  }
  public ImageIcon getFormulaImage()
  {
    return formulaImage;
  }
  public String getParameterName(int j,int index)
  {
    String name="";

    if(j<4)
    {
      name=super.getParameterName(j,index);
    }
    else
    if(j==Dim)
    {
      name=ParameterDNames[index];
    }
    else
    if(j==UVterm)
    {
      name="UVterm";
    }
    return name;
  }
  /**
   * The k<m_NumOsc check guards every branch, so updating UV also needs a valid oscillator index
   * such as 0.
   */
  public void setParameter(int j, int k,double v)
  {
    if(k<m_NumOsc)
    {
      if(j<4)
	super.setParameter(j,k,v);
      else if(j==UVterm)
	UV.setValue(v);
      else if(j==Dim)
	m_Dimension[k] = v;
    }
  }
  /**
   * super.clone copies field references, so the dimension array and UV are replaced here to keep
   * the clone from sharing them with this object.
   */
  public Object clone() throws CloneNotSupportedException
  {
    CPExciton m=(CPExciton)super.clone();
    m.m_Dimension=new double[m_NumOsc];
    System.arraycopy(m_Dimension,0,m.m_Dimension,0,m_NumOsc);
    m.UV=(Parameter)UV.clone();
    return m;
  }
  /**
   * Checks the base fields, then UV, then each dimension, stopping at the first mismatch.
   */
  public boolean equals(CPExciton m)
  {
    boolean ok=true;
    if(!super.equals(m))
    {
      ok=false;
    }

    if(ok)
    {
      ok=UV.equals(m.UV);
    }
    for(int i=0;i<m_NumOsc;i++)
    {
      if(ok)
      {
        if(m_Dimension[i]!=m.m_Dimension[i])
        {
          ok=false;
          break;
        }
      }
    }
    return ok;
  }
  /**
   * Keeps m_Dimension the same length as m_NumOsc: existing values are kept up to the smaller
   * count and new slots get -1.0, the 0D order. Example: growing from 3 to 5 gives {d0, d1, d2,
   * -1, -1}; shrinking to 2 gives {d0, d1}.
   */
  public void setNumOsc(int num)
  {
    if(num!=m_NumOsc)
    {
      int old_num=m_NumOsc;
      super.setNumOsc(num);
      double[] d=new double[m_NumOsc];
      Arrays.fill(d,-1.0);
      if(old_num>m_NumOsc) old_num=m_NumOsc;
      System.arraycopy(m_Dimension,0,d,0,old_num);
      m_Dimension=new double[m_NumOsc];
      System.arraycopy(d,0,m_Dimension,0,m_NumOsc);
    }
  }
  /**
   * Sums one complex term per oscillator, A·exp(iθ)·(E−E0+iΓ)^D with E in eV: D of -1 divides by
   * the base, -0.5 divides by its square root, 0 drops the energy factor and any other value
   * multiplies by the square root. Example for the first default oscillator at E=3.084 eV: the
   * base is 0.094i, so the term is 0.228·exp(−0.92i)/(0.094i), of magnitude about 2.43.
   */
  protected Complex getOscOC(Wavelength wl,Parameter[] A, Parameter[] E0,
                             Parameter[] G, Parameter[] theta,
                             double[] D, Parameter UV)
  {
    double e;
    e=wl.getValue(Wavelength.EV);
    Complex oc=new Complex(0.0,0.0);
    Complex oc1;
    Complex oc2;
    Complex ocr;
    Complex oci;
    Complex el;
    for(int i=0;i<m_NumOsc;i++)
    {
      ocr=new Complex(0.0,theta[i].getValue());
      oci=Complex.exp(ocr);
      ocr=Complex.multiply(A[i].getValue(),oci);
      oc2=new Complex(e-E0[i].getValue(),G[i].getValue());
      if(D[i]==DimOrder[0])
      {
	el=Complex.divide(ocr,oc2);
      }
      else
	if(D[i]==DimOrder[1])
	{
	  oc1=Complex.SQRT(oc2);
	  el=Complex.divide(ocr,oc1);
	}
	else
	  if(D[i]==DimOrder[2])
	  {
	    el=ocr;
	  }
	  else
	  {
	    oc1=Complex.SQRT(oc2);
	    el=Complex.multiply(ocr,oc1);
	  }
      oc.add(el);
    }
    // oc is updated through its own add, subtract and multiply calls; with those working in place,
    // the value returned is UV minus the summed terms.
    oc.subtract(UV.getValue());
    oc.multiply(-1.0);
    return oc;
  }
  protected Complex getOscOC(Wavelength wl)
  {
    return getOscOC(wl,m_A,m_E0,m_G,m_Theta,m_Dimension,UV);
  }
  protected Collection getAllParameters()
  {
    Collection c=super.getAllParameters();
    c.add(UV);
    return c;
  }
  public int getNumParameters()
  {
    return super.getNumParameters()+1;
  }
  /**
   * Indices past the base count, up to getNumParameters, replace UV; higher ones change nothing
   * and still return true.
   */
  public boolean changeParameter(Parameter p,int i)
  {
    boolean ok=true;
    if(i<super.getNumParameters())
    {
      ok=super.changeParameter(p,i);
    }
    else
      if(i<getNumParameters())
      {
	UV=p;
      }
    return ok;
  }
  public ArrayList getCalcParameters()
  {
    ArrayList al=super.getCalcParameters();
    if(UV.isCalculate())
    {
      al.add(UV);
    }
    return al;
  }
  public boolean hasCalcParameters()
  {
    boolean ok=super.hasCalcParameters();
    if(!ok)
    {
      if(UV.isCalculate())
      {
	ok=true;
      }
    }
    return ok;
  }

  /**
   * UV's error is propagated only when "UVTerm", the name UV gets in the constructor, is among
   * param_names. It is added into the array the base class returned, and calOC runs only in that
   * case.
   */
  public double[] getAggregateError(String[] param_names,double[] errors,
      Wavelength wl,int error_direction)
  {
    double[] retval=super.getAggregateError(param_names,errors,wl,error_direction);
    int indi=UtilsLeo.containString(param_names,"UVTerm");
    if(indi!=-1)
    {
      OptCnst k=calOC(wl);
      super.getPropagatedError(retval,UV,errors[indi],error_direction,wl,k);
    }
    return retval;
  }
  /**
   * Writes UV and then one dimension[i]=value entry per oscillator after the base fields.
   */
  public void exportText(StringBuffer sb)
  {
    super.exportText(sb);
    sb.append(UV.getName());sb.append('=');sb.append(UV.getDisplayValue());
    sb.append(Constants.SEPARATOR);
    for(int i=0;i<m_NumOsc;i++)
    {
	sb.append("dimension[");sb.append(String.valueOf(i));
	sb.append("]");sb.append('=');sb.append(String.valueOf(m_Dimension[i]));
        sb.append(Constants.SEPARATOR);
    }
  }
  /**
   * Expects the base XML to hold at least m_NumOsc oscillator children in oscillator order; each
   * gets a dimension child.
   */
  public Element exportXML()
  {
    Element e=super.exportXML();
    e.addContent(UV.exportXML());
    List l=e.getChildren("oscillator");
    Element oi;
    for(int i=0;i<m_NumOsc;i++)
    {
	oi=(Element)l.get(i);
	oi.addContent(new Element("dimension").setText(String.valueOf(m_Dimension[i])));
    }
    return e;
  }
  /**
   * UV is read from the first direct child named parameter. The dimension array is rebuilt at the
   * size the base import set. Any failure while reading, such as too few oscillator elements, is
   * logged and makes the result false, after the base values have already been applied.
   */
  public boolean importXML(Element e)
  {
    boolean ok=super.importXML(e);
    try
    {
      Element param;
      param=e.getChild("parameter");
      UV.importXML(param);
      List l=e.getChildren("oscillator");
      Element oi;
      m_Dimension=new double[m_NumOsc];
      for(int i=0;i<m_NumOsc;i++)
      {
	oi=(Element)l.get(i);
	m_Dimension[i]=UtilsLeo.stringToDouble(oi.getChildTextTrim("dimension"));
      }
    }catch(Exception ex)
    {
      ok=false;
      log.error("Problem importing XML",ex);
    }
    return ok;
  }

  /**
   * Logs n and k for the default model at 40 wavelengths, 300 nm to 690 nm in 10 nm steps.
   */
  public static void main(String args[])
  {
    Handler.instance().configureLog();
    CPExciton c=new CPExciton();
    Wavelength wl;
    double s=300.0;
    OptCnst oc;
    for(int i=0;i<40;i++)
    {
      wl=new Wavelength(Wavelength.NM,s+10.0*i);
      oc=c.calOC(wl);
      log.info("Wavelength,nm = "+wl.getDisplayValue(Wavelength.NM)+
        " n= "+oc.getDisplayValue1(3)+
        " k= "+oc.getDisplayValue2(3));
    }
  }
}
