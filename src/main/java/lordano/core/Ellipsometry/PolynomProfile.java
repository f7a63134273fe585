package lordano.core.Ellipsometry;

import java.io.Serializable;

import javax.swing.ImageIcon;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

/**
 * <b>Polynom</b> Profile
 *
 * <p>The composition at depth x of a layer of thickness D is</p>
 *
 * <p>C(x)= Co + A0*x+...+Am*x^(m+1) + [Cd-Co-(A0*D+...+Am*D^(m+1))]*(x/D)^N,
 * with N the number of coefficients.</p>
 */
public class PolynomProfile implements Profile, Serializable {
  /** The serial Version uid */
  private static final long serialVersionUID = 2601186924333359561L;


  /** The thickness of the layer as a Parameter */
  private Parameter m_thickness;
  /** The composition array as Parameter with 0-start, 1-end */
  private Parameter[] m_composition;
  /** There are 'n' coefficients in an n-degree polynomial */
  private Parameter[] coeff;

  /**
   * Create a Polynom Profile.
   * @param t Parameter The thickness of the layer
   * @param comp Parameter[] The compositions. First is for starting composition, second is for the ending.
   */
  public PolynomProfile(Parameter t, Parameter[] comp) {
    // Thickness and compositions must both be set before use, because getComposition reads both.
    setThickness(t);
    setComposition(comp);
    // Default coefficients
    double[] coe = new double[]{1.0,0.0,0.0,0.0};
    // Defaults to four coefficients, A0=1 and the rest 0, which gives N=4.
    setCoefficients(coe);
  }

  /**
   * Set the polynomial coefficients 'a's
   * @param coeff double[]
   */
  public void setCoefficients(double[] coeff) {
    // Builds new Parameters named A0..A(n-1), replacing the earlier ones. Arrays obtained from
    // getParameters before this call keep the old objects. An empty array gives N=0, and the
    // profile becomes constant at Cd.
    int degree = coeff.length;
    this.coeff = new Parameter[degree];
    for(int i=0; i<degree; i++) { this.coeff[i] = new Parameter("A"+i,coeff[i]); }
  }

  /**
   * Returns the coefficients
   * @return Parameter[]
   */
  public Parameter[] getCoefficients() {
    return coeff;
  }

  /**
   * Returns the composition at the thickness passed
   * @param thickness double
   * @return double
   */
  public double getComposition(double thickness) {
    // Zero thickness would make x/D divide by zero, so the starting composition is returned
    // instead.
    if(m_thickness.getValue()==0) return m_composition[0].getValue(); //No thickness but starting composition
    double ais = 0;
    double a0 = 0;
    int degree = coeff.length;
    // ais sums the polynomial at x and a0 sums it at D. The correction term then pins C(D)=Cd,
    // since (D/D)^N=1, and C(0)=Co for N>0.
    for(int i=0; i<degree; i++ ) {
      ais += (coeff[i].getValue()*Math.pow(thickness,(i+1)));
      a0 += (coeff[i].getValue()*Math.pow(m_thickness.getValue(),(i+1)));
    }
    // Example from main: D=10, Co=0, Cd=50, A={2,.2,.02,.002} gives a0=80. At x=5, ais=18.75 and
    // the correction is -30*0.5^4=-1.875, so C(5)=16.875.
    return m_composition[0].getValue()
                 + ais
                 +(m_composition[1].getValue()-m_composition[0].getValue()-a0)
                 *Math.pow((thickness/m_thickness.getValue()),degree);
  }

  /**
   * Set the thickness to the value of the passed Parameter
   * @param t Parameter
   */
  public void setThickness(Parameter t) {
    m_thickness = t;
  }

  /**
   * Set the composition values to this.
   * @param comp Parameter[]
   */
  public void setComposition(Parameter[] comp) {
    // Needs at least two entries. The passed Parameters are renamed in place to Co and Cd, and the
    // array itself is kept, not copied.
    comp[0].setName(Profile.CompositionNames[0]);
    comp[1].setName(Profile.CompositionNames[1]);
    this.m_composition = comp;
  }

  /**
   * Return the compositions followed by the coefficients
   * @return Parameter[]
   */
  public Parameter[] getParameters() {
    // Compositions come first, then coefficients, and the same Parameter objects are shared.
    Parameter[] p = new Parameter[m_composition.length+coeff.length];
    System.arraycopy(m_composition,0,p,0,m_composition.length);
    System.arraycopy(coeff,0,p,m_composition.length,coeff.length);
    return p;
  }

  /**
   * Returns the profile type as a String
   * @return String
   */
  public String getProfileType() {
    return Profile.ProfileTypes[3];
  }

  /**
   * Returns the size of this, the two compositions plus the coefficients
   * @return int
   */
  public int getSize() {
    if(coeff==null) return 2;
    return 2+coeff.length;
  }

  /**
   * Get the Polynom formulae
   * @return ImageIcon
   */
  public ImageIcon getFormulae() {
    return Handler.instance().getImage("poly_profile.gif");
  }

  /**
   * Clone me.
   * @return Object A clone
   * @throws CloneNotSupportedException
   */
  public Object clone() throws CloneNotSupportedException {
    PolynomProfile p = (PolynomProfile)super.clone();
    p.m_thickness = (Parameter)this.m_thickness.clone();
    // The composition and coefficient arrays are copied, and each of their Parameters goes through
    // Parameter.clone, so the clone shares no Parameter objects with the original.
    p.m_composition = this.m_composition.clone();
    for(int i=0; i<p.m_composition.length; i++) { p.m_composition[i] = (Parameter)this.m_composition[i].clone(); }
    p.coeff = this.coeff.clone();
    for(int i=0; i<p.coeff.length; i++) { p.coeff[i] = (Parameter)this.coeff[i].clone(); }
    return p;
  }

  /**
   * Exports the profile as an XML element to persist
   * @return Element
   * @todo implement exportXML()
   */
  public Element exportXML(){
    return null;
  };

  /**
   * Imports the profile from an XML element
   * @param elem Element
   * @return boolean
   * @todo implement importXML(final Element elem)
   */
  public boolean importXML(final Element elem) {
    return false;
  }

  /**
   * Exercises the profile
   * @param arg String[] Not used
   */
  public static void main(String[] arg) {
    Parameter[] comp = new Parameter[2];
    comp[0] = new Parameter("comp0",0.0);
    comp[1] = new Parameter("comp",50.0);
    Parameter t = new Parameter("thickness",10.0);
    PolynomProfile g = new PolynomProfile(t,comp);
    double[] coeff = new double[]{2.0,.2, .02, .002};
    g.setCoefficients(coeff);
    System.out.println("Composition at 5, 10 = " + g.getComposition(5.0) + "  " + g.getComposition(10.0));
    System.out.println("Composition at 0,1,2,3,4= " + g.getComposition(0.0)+" "+g.getComposition(1.0)
    +" "+g.getComposition(2.0)+" "+g.getComposition(3.0)+" "+g.getComposition(4.0));
    Parameter[] p = g.getParameters();
  }
}
