/*
 * Models a material whose optical constant comes from one Tauc-Lorentz oscillator with five
 * parameters, each held in its own Parameter object. The index constants EG to C map indices 0–4
 * to those objects in getParameter, getParameterName and changeParameter, and getAllParameters
 * lists them in the same order. calOC takes the absolute value of each parameter, forms the
 * amplitude A·C·Eo and passes them with the photon energy to calcTL, which builds an OptCnst of
 * type DC_O from a real term and an imaginary term. Fitting flags, error propagation and text/XML
 * persistence all reach the same objects, and persistence matches parameters by name.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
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

/**
 * Material described by one Tauc-Lorentz oscillator.
 */
public class TaucLorentz extends ParamMaterialBase implements Cloneable, Serializable {
  static final long serialVersionUID = -8778077233547516565L;
  /**
   * formula image
   */
  public static ImageIcon formulaImage = Handler.instance().getImage("tauc_lorentz_small.gif");
  private static Category logger = Category.getInstance("lordano.core.Ellipsometry.TaucLorentz");
  /**
   * Indices 0–4 follow the order of ParameterNames and of getAllParameters, so the constant, the
   * name and the list position stay aligned.
   */
  public static final int EG = 0;
  public static final int EINF = 1;
  public static final int E0 = 2;
  public static final int A = 3;
  public static final int C = 4;
  public static final String[] ParameterNames = { "Eg", "Einf", "Eo", "A", "C" };

  protected Parameter m_a;
  protected Parameter m_c;
  protected Parameter m_eg;
  protected Parameter m_einf;
  protected Parameter m_eo;

  /**
   * Defaults are Eg=1.2, Einf=1.0, Eo=3.45, A=122 and C=2.54.
   */
  public TaucLorentz() {
    this(1.2, 1.0, 3.45, 122, 2.54);
  }

  public TaucLorentz(double egv, double einfv, double eov, double av, double cv) {
    // Each Parameter gets the same name as its ParameterNames entry, and that name is the key used
    // by exportText/importText, importXML and getAggregateError. Eo gets a sign-digit setting of 4
    // and the others get 3.
    m_eg = new Parameter("Eg", egv);
    m_eg.setSignDigit(3);
    m_einf = new Parameter("Einf", einfv);
    m_einf.setSignDigit(3);
    m_eo = new Parameter("Eo", eov);
    m_eo.setSignDigit(4);
    m_a = new Parameter("A", av);
    m_a.setSignDigit(3);
    m_c = new Parameter("C", cv);
    m_c.setSignDigit(3);
  }

  /**
   * Copy constructor; the parameter objects are shared with the source
   * 
   * @param a
   */
  public TaucLorentz(TaucLorentz a) {
    // The copy keeps the source's Parameter references, so setValue on either object changes both.
    // clone() instead gives the copy its own Parameter objects.
    super(a);
    m_eg = a.m_eg;
    m_einf = a.m_einf;
    m_eo = a.m_eo;
    m_a = a.m_a;
    m_c = a.m_c;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#getMaterialType()
   */
  public String getMaterialType() {
    return "Tauc-Lorentz Oscilator";
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#getFormulaImage()
   */
  public ImageIcon getFormulaImage() {
    return TaucLorentz.formulaImage;
  }

  public void setEg(double v) {
    m_eg.setValue(v);
  }

  public void setEinf(double v) {
    m_einf.setValue(v);
  }

  public void setEo(double v) {
    m_eo.setValue(v);
  }

  public void setA(double v) {
    // Restores the sign-digit setting of 3 in case another caller changed it on the shared A
    // object.
    if (m_a.getSignDigit() != 3) m_a.setSignDigit(3);
    m_a.setValue(v);
  }

  public void setC(double v) {
    m_c.setValue(v);
  }

  /**
   * Get a parameter.
   * 
   * @param i
   *          index of parameter
   * @return parameter with given index
   */
  public Parameter getParameter(int i) {
    // Any index outside 0–4 returns null, so getDisplayValue then fails with a
    // NullPointerException.
    Parameter param = null;
    switch (i) {
    case EG:
      param = m_eg;
      break;
    case EINF:
      param = m_einf;
      break;
    case E0:
      param = m_eo;
      break;
    case A:
      param = m_a;
      break;
    case C:
      param = m_c;
      break;
    }
    return param;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterial#getDisplayValue(int, int)
   */
  public String getDisplayValue(int i, int axis) {
    return getParameter(i).getDisplayValue();
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterial#getParameterName(int, int)
   */
  public String getParameterName(int i, int axis) {
    // The axis argument is ignored. An index outside 0–4 throws ArrayIndexOutOfBoundsException.
    return ParameterNames[i];
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies only the field references, so each Parameter is cloned afterwards to keep
    // the copy independent of this instance.
    TaucLorentz tlcopy = (TaucLorentz) super.clone();
    tlcopy.m_eg = (Parameter) m_eg.clone();
    tlcopy.m_einf = (Parameter) m_einf.clone();
    tlcopy.m_eo = (Parameter) m_eo.clone();
    tlcopy.m_a = (Parameter) m_a.clone();
    tlcopy.m_c = (Parameter) m_c.clone();
    return tlcopy;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterial#calOC(lordano.core.Ellipsometry.Wavelength)
   */
  public OptCnst calOC(Wavelength wlv) {
    // Any Throwable from the calculation is logged and null is returned, so callers must handle a
    // null result.
    OptCnst oc = null;
    try {
      // Convert search parameter to engineer parameter and call common calc
      // method
      // for isotropic and anisotropic materials
      double eg = Math.abs(m_eg.getValue());
      // Negative parameter values enter the formula as their magnitudes.
      double einf = Math.abs(m_einf.getValue());
      double eo = Math.abs(m_eo.getValue());
      double c = Math.abs(m_c.getValue());
      // The amplitude passed on is |A|*C*Eo; with the defaults, 122 * 2.54 * 3.45 = 1069.086.
      // wlv.getValue(Wavelength.EV) is passed as the energy argument.
      oc = calcTL(eg, einf, eo, c, Math.abs(m_a.getValue()) * c * eo, wlv.getValue(Wavelength.EV));
    } catch (Throwable th) {
      logger.error("Problem calculating Opt. constant of TL oscillator", th);
    }
    return oc;
  }

  /**
   * Common code to calculate the Tauc-Lorentz dielectric function
   * 
   * @param egv
   *          Band gap energy
   * @param einfv
   * 
   * @param eov
   *          Peak transition energy
   * @param cv
   *          Broadening parameter
   * @param as
   *          Amplitude of oscillator (Amplitude = A*C*Eo)
   * @param e
   *          Energy
   * @return Optical constant for the input data
   */
  protected OptCnst calcTL(double egv, double einfv, double eov, double cv, double as, double e) {
    double c2 = cv * cv;
    double eo2 = eov * eov;
    double eg2 = egv * egv;
    // The absolute value keeps x real when C exceeds 2·Eo.
    double x = Math.sqrt(Math.abs(4 * eo2 - c2));
    double f = eo2 - c2 / 2;
    double g = eg2 + eo2;
    double g2 = eg2 - eo2;
    double ed2 = eg2 * c2;
    double ggt = c2 * x * x / 4.0; // Gamma^2
    // The three arctangent terms and the coefficients an, dn and kn below depend only on the
    // parameters, not on the energy e.
    double f0 = Math.atan2(2 * egv + x, cv);
    double f1 = Math.atan2(-2 * egv + x, cv);
    double t0 = Math.atan2(2 * (f - eg2), cv * x);
    double an = (Math.PI - f0 + f1) / (2 * eo2 * cv);
    double dn = Math.log(Math.abs((eo2 + eg2 + x * egv) / (eo2 + eg2 - x * egv))) / (4 * eo2 * x);
    double kn = egv / (cv * x) * (Math.PI + 2 * t0);
    double gt = Math.sqrt(g2 * g2 + c2 * eg2);
    // This is the 2/π factor applied to the amplitude for the real part.
    double amptl = 2 * as / Math.PI; // Amplitude
    double ei2 = e * e;
    double eie = ei2 - f;
    // When 4·Eo² ≥ C², (e²−f)² + C²x²/4 expands to (e²−Eo²)² + C²e². With the defaults at e = Eo =
    // 3.45, this gives alph = 2.54²·3.45² ≈ 76.79.
    double alph = eie * eie + ggt;
    double ata = Math.abs(e - egv);
    double k1 = 0.0;
    // At e == Eg, log(|e−Eg|) would be negative infinity, so k1 is left at 0 for that point.
    if (e != egv) {
      double egpe = e + egv;
      k1 = -((eg2 + ei2) / (2 * e)) * Math.log(ata / egpe) + egv * Math.log(ata * egpe / gt);
    }
    double k2 = -an * (g * (e * e - eo2) + ed2);
    double k3 = dn * (ed2 - eo2 * (eo2 + 3 * eg2) + e * e * g2);
    double k4 = kn * eie;
    double kk = 0.0;
    // The imaginary term is zero at or below the gap. With the defaults at e = 3.45, kk =
    // 1069.086·2.25²/(3.45·76.79) ≈ 20.43.
    if (e > egv) {
      kk = as * ata * ata / (e * alph);
    }
    // The real term is Einf plus the scaled sum of k1 to k4, and it is also defined below the gap.
    return new OptCnst(OptCnst.DC_O, einfv + amptl / alph * (k2 + k3 + k4 + k1), kk);
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#getAllParameters()
   */
  protected Collection getAllParameters() {
    // A new list is built on each call, holding the five parameters in index order followed by
    // whatever appendDisplayedOC adds.
    ArrayList c = new ArrayList(5);
    c.add(m_eg);
    c.add(m_einf);
    c.add(m_eo);
    c.add(m_a);
    c.add(m_c);
    super.appendDisplayedOC(c);
    return c;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterial#parameters()
   */
  public Enumeration parameters() {
    return Collections.enumeration(getAllParameters());
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterial#getNumParameters()
   */
  public int getNumParameters() {
    // The count is fixed at 5. The subclass does not override it, so changeParameter only ever
    // replaces the five base parameters.
    return 5;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterial#changeParameter(lordano.core.Math.Parameter,
   *      int)
   */
  public boolean changeParameter(Parameter param, int i) {
    // The method returns true even when i is 5 or more and nothing is replaced. A negative i
    // matches no case and changes nothing.
    boolean changed = true;
    if (i < getNumParameters()) {
      switch (i) {
      case EG:
        m_eg = param;
        break;
      case EINF:
        m_einf = param;
        break;
      case E0:
        m_eo = param;
        break;
      case A:
        m_a = param;
        break;
      case C:
        m_c = param;
        break;
      default:
        break;
      }
    }
    return changed;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#getCalcParameters()
   */
  public ArrayList getCalcParameters() {
    // Only parameters flagged for calculation are returned, in the order Eg, Einf, Eo, A, C.
    ArrayList calcParams = new ArrayList();
    if (m_eg.isCalculate()) calcParams.add(m_eg);
    if (m_einf.isCalculate()) calcParams.add(m_einf);
    if (m_eo.isCalculate()) calcParams.add(m_eo);
    if (m_a.isCalculate()) calcParams.add(m_a);
    if (m_c.isCalculate()) calcParams.add(m_c);
    return calcParams;
  }

  /**
   * Has at least one parameter marked for calculation
   * 
   * @return has calculation parameters
   */
  public boolean hasCalcParameters() {
    // The checks stop at the first flagged parameter.
    boolean has = false;
    if (m_eg.isCalculate()) {
      has = true;
    } else if (m_einf.isCalculate()) {
      has = true;
    } else if (m_eo.isCalculate()) {
      has = true;
    } else if (m_a.isCalculate()) {
      has = true;
    } else if (m_c.isCalculate()) {
      has = true;
    }
    return has;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#isDielectric()
   */
  public boolean isDielectric() {
    return false;
  }

  public AnisotropicMaterial toAnisotropic(int type) {
    // The new object holds this material's Parameter objects. setType then resizes the oscillator
    // arrays, and any oscillator it adds starts with the value 1.0.
    TaucLorentzAnisotropic tla = new TaucLorentzAnisotropic(this);
    tla.setType(type);
    return tla;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#getAggregateError(java.lang.String[],
   *      double[], lordano.core.Ellipsometry.Wavelength, int)
   */
  public double[] getAggregateError(String[] names, double[] paramError, Wavelength wl, int unit) {
    double[] aggregate = { 0.0, 0.0 };
    // With nothing flagged for fitting, {0, 0} is returned without evaluating the model.
    if (!hasCalcParameters()) return aggregate;
    int l = names.length;
    // The optical constant is computed once at wl and reused for every name. names[i] pairs with
    // paramError[i], and names that match no parameter are skipped.
    OptCnst oc = calOC(wl);
    for (int i = 0; i < l; i++) {
      if (names[i].equals(m_eg.getName())) {
        // aggregate is handed to getPropagatedError for each matched name and is returned once all
        // names are processed.
        getPropagatedError(aggregate, m_eg, paramError[i], unit, wl, oc);
      } else if (names[i].equals(m_einf.getName())) {
        getPropagatedError(aggregate, m_einf, paramError[i], unit, wl, oc);
      } else if (names[i].equals(m_eo.getName())) {
        getPropagatedError(aggregate, m_eo, paramError[i], unit, wl, oc);
      } else if (names[i].equals(m_a.getName())) {
        getPropagatedError(aggregate, m_a, paramError[i], unit, wl, oc);
      } else if (names[i].equals(m_c.getName())) {
        getPropagatedError(aggregate, m_c, paramError[i], unit, wl, oc);
      }
    }
    return aggregate;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#exportText(java.lang.StringBuffer)
   */
  public void exportText(StringBuffer sbv) {
    // After the base output, writes material_type and then name=display-value pairs, each followed
    // by Constants.SEPARATOR. importText reads the values back by the same names.
    super.exportText(sbv);
    sbv.append("material_type");
    sbv.append('=');
    sbv.append(getMaterialType());
    sbv.append(Constants.SEPARATOR);
    // Export parameters
    sbv.append(m_eg.getName());
    sbv.append('=');
    sbv.append(m_eg.getDisplayValue());
    sbv.append(Constants.SEPARATOR);
    sbv.append(m_einf.getName());
    sbv.append('=');
    sbv.append(m_einf.getDisplayValue());
    sbv.append(Constants.SEPARATOR);
    sbv.append(m_eo.getName());
    sbv.append('=');
    sbv.append(m_eo.getDisplayValue());
    sbv.append(Constants.SEPARATOR);
    sbv.append(m_a.getName());
    sbv.append('=');
    sbv.append(m_a.getDisplayValue());
    sbv.append(Constants.SEPARATOR);
    sbv.append(m_c.getName());
    sbv.append('=');
    sbv.append(m_c.getDisplayValue());
    sbv.append(Constants.SEPARATOR);
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.ParamMaterialBase#importText(java.util.Properties)
   */
  public boolean importText(Properties pp) {
    boolean res = true;
    try {
      res = super.importText(pp);
      // Each value is looked up by parameter name. If one conversion throws, the parameters set
      // before it keep their new values and the method returns false.
      m_eg.setValue(UtilsLeo.stringToDouble(pp.getProperty(m_eg.getName())));
      m_einf.setValue(UtilsLeo.stringToDouble(pp.getProperty(m_einf.getName())));
      m_eo.setValue(UtilsLeo.stringToDouble(pp.getProperty(m_eo.getName())));
      m_a.setValue(UtilsLeo.stringToDouble(pp.getProperty(m_a.getName())));
      m_c.setValue(UtilsLeo.stringToDouble(pp.getProperty(m_c.getName())));
    } catch (Exception e) {
      res = false;
      logger.error("Problem import text data for Cauchy material", e);
    }
    return res;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.interfaces.XMLPersistent#exportXML()
   */
  public Element exportXML() {
    // Each parameter's own XML element is appended under the root element built by the base class.
    Element root = super.exportXML();
    // Export parameters to the tag
    root.addContent(m_eg.exportXML());
    root.addContent(m_einf.exportXML());
    root.addContent(m_eo.exportXML());
    root.addContent(m_a.exportXML());
    root.addContent(m_c.exportXML());
    return root;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.interfaces.XMLPersistent#importXML(org.jdom.Element)
   */
  public boolean importXML(Element element) {
    // The base result is kept unless no parameter children exist or an exception occurs. In either
    // of those cases the result becomes false.
    boolean res = super.importXML(element);
    try {
      // Import all parameters
      List parameters = element.getChildren("parameter");
      if (parameters != null && !parameters.isEmpty()) {
        Iterator i = parameters.iterator();
        while (i.hasNext()) {
          Element e = (Element) i.next();
          // Children are matched on the trimmed text of their name element, and children whose
          // name matches no parameter are ignored.
          if (m_eg.getName().equals(e.getChildTextTrim("name"))) {
            m_eg.importXML(e);
          } else if (m_einf.getName().equals(e.getChildTextTrim("name"))) {
            m_einf.importXML(e);
          } else if (m_eo.getName().equals(e.getChildTextTrim("name"))) {
            m_eo.importXML(e);
          } else if (m_a.getName().equals(e.getChildTextTrim("name"))) {
            m_a.importXML(e);
          } else if (m_c.getName().equals(e.getChildTextTrim("name"))) {
            m_c.importXML(e);
          }
        }
      } else {
        res = false;
      }
    } catch (Exception e) {
      res = false;
      logger.error("Problem importing...", e);
    }
    return res;
  }

  /**
   * For unit testing
   * 
   * @param args
   */
  public static void main(String[] args) {
    // Setup logging
    Handler.instance().configureLog();
    // Test error propagation
    // Initial values
    TaucLorentz tl = new TaucLorentz();
    // Demo that flags only C for fitting and logs the propagated n and k errors for C at 193 nm
    // and 248 nm with unit 3.
    tl.setMinWavelength(new Wavelength(Wavelength.NM, 190.0));
    tl.setEg(4.182);
    tl.setEinf(2.322);
    tl.setA(59.104);
    tl.setC(2.209);
    tl.m_c.setCalculate(true); // Parameter to change
    // Calc
    double[] err = { 0.008918 }; // Expected error for C
    Wavelength cwv = new Wavelength(Wavelength.NM, 193.0);
    String[] paramNames = { "C" };
    double[] vv = tl.getAggregateError(paramNames, err, cwv, 3);
    // Results show
    logger.info("Wavelength 193: n_error= " + String.valueOf(vv[0]) + "k_error= "
      + String.valueOf(vv[1]));
    cwv = new Wavelength(Wavelength.NM, 248.0);
    vv = tl.getAggregateError(paramNames, err, cwv, 3);
    // Results show
    logger.info("Wavelength 248: n_error= " + String.valueOf(vv[0]) + "k_error= "
      + String.valueOf(vv[1]));
  }
}
