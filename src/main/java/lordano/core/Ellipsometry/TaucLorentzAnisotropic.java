/*
 * Extends the single oscillator to m_type+1 Tauc-Lorentz oscillators, kept in five parallel
 * Parameter arrays indexed by oscillator. Slot 0 of each array is the same object as the inherited
 * field (m_eg and so on), so the isotropic API and slot 0 always read the same value.
 * allocateParameters, clone and changeParameter each restore that link. setType resizes the arrays
 * while keeping the overlapping oscillators, and calcAnisOC runs the inherited calcTL once per
 * oscillator. Parameter lists give the five base parameters first, then oscillators 1 to m_type in
 * order.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

public class TaucLorentzAnisotropic extends TaucLorentz implements AnisotropicMaterial, Cloneable, Serializable {
  private static Category logger = Category.getInstance("lordano.core.Ellipsometry.TaucLorentzAnisotropic");
  private static final long serialVersionUID = 7524630487078692885L;

  /**
   * Each array has length m_type+1, and index k holds oscillator k.
   */
  protected Parameter[] m_aA;
  protected Parameter[] m_cA;
  protected Parameter[] m_egA;
  protected Parameter[] m_einfA;
  protected Parameter[] m_eoA;
  /**
   * Counts the oscillators beyond slot 0. getParameterName uses suffixes o/e when this is 1 and
   * x/y/z otherwise.
   */
  int m_type;

  /**
   * Create empty anisotropic material of TL type
   * 
   * @param type
   *          type of anisotropia
   */
  public TaucLorentzAnisotropic(int type) {
    // The type is stored first, because the array sizes come from it.
    m_type = type;
    // The implicit super() call runs TaucLorentz() first, so slot 0 starts with the defaults 1.2,
    // 1.0, 3.45, 122 and 2.54.
    allocateParameters();
  }

  /**
   * Constructor to copy isotropic instance of material to anisotropic
   * 
   * @param a
   */
  public TaucLorentzAnisotropic(TaucLorentz a) {
    super(a);
    // A plain TaucLorentz source starts at type 0, which gives only slot 0.
    if (a instanceof AnisotropicMaterial) {
      m_type = ((AnisotropicMaterial) a).getType();
    } else {
      m_type = 0;
    }
    allocateParameters();
    // Copy oscillators parameters from a
    if (m_type > 0) {
      for (int i = 1; i <= m_type; ++i) {
        m_egA[i] = ((TaucLorentzAnisotropic) a).m_egA[i];
        m_einfA[i] = ((TaucLorentzAnisotropic) a).m_einfA[i];
        m_eoA[i] = ((TaucLorentzAnisotropic) a).m_eoA[i];
        m_aA[i] = ((TaucLorentzAnisotropic) a).m_aA[i];
        m_cA[i] = ((TaucLorentzAnisotropic) a).m_cA[i];
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.AnisotropicMaterial#setType(int)
   */
  public void setType(int type) {
    // sz is the smaller of the old and new lengths. For example, going from 2 to 1 gives sz = 2,
    // so slots 0–1 are kept and slot 2 is dropped. Going from 0 to 2 gives sz = 1, so slot 0 is
    // kept and slots 1–2 come from allocateParameters with value 1.0.
    if (type != m_type) {
      Parameter[] eg = new Parameter[type + 1];
      Parameter[] eino = new Parameter[type + 1];
      Parameter[] eo = new Parameter[type + 1];
      Parameter[] a = new Parameter[type + 1];
      Parameter[] c = new Parameter[type + 1];
      int sz = type + 1;
      if (type > m_type) sz = m_type + 1;
      // Save parameters
      System.arraycopy(m_egA, 0, eg, 0, sz);
      System.arraycopy(m_einfA, 0, eino, 0, sz);
      System.arraycopy(m_eoA, 0, eo, 0, sz);
      System.arraycopy(m_aA, 0, a, 0, sz);
      System.arraycopy(m_cA, 0, c, 0, sz);
      m_type = type;
      allocateParameters();
      // Recover parameters
      System.arraycopy(eg, 0, m_egA, 0, sz);
      System.arraycopy(eino, 0, m_einfA, 0, sz);
      System.arraycopy(eo, 0, m_eoA, 0, sz);
      System.arraycopy(a, 0, m_aA, 0, sz);
      System.arraycopy(c, 0, m_cA, 0, sz);
    }
  }

  /**
   * Constructs arrays
   */
  private void allocateParameters() {
    // The array sizes are read from m_type, so it must be set before this is called.
    m_egA = new Parameter[m_type + 1];
    m_einfA = new Parameter[m_type + 1];
    m_eoA = new Parameter[m_type + 1];
    m_aA = new Parameter[m_type + 1];
    m_cA = new Parameter[m_type + 1];
    for (int i = 0; i <= m_type; ++i) {
      if (i == 0) {
        m_egA[0] = m_eg;
        m_einfA[0] = m_einf;
        m_eoA[0] = m_eo;
        m_aA[0] = m_a;
        m_cA[0] = m_c;
      } else {
        // New oscillators are named with the suffix _k, start at 1.0 and use the same sign-digit
        // settings as the base parameters.
        m_egA[i] = new Parameter(new StringBuffer().append("Eg_").append(i).toString(), 1.0);
        m_egA[i].setSignDigit(3);
        m_einfA[i] = new Parameter(new StringBuffer().append("Einf_").append(i).toString(), 1.0);
        m_einfA[i].setSignDigit(3);
        m_eoA[i] = new Parameter(new StringBuffer().append("Eo_").append(i).toString(), 1.0);
        m_eoA[i].setSignDigit(4);
        m_aA[i] = new Parameter(new StringBuffer().append("A_").append(i).toString(), 1.0);
        m_aA[i].setSignDigit(3);
        m_cA[i] = new Parameter(new StringBuffer().append("C_").append(i).toString(), 1.0);
        m_cA[i].setSignDigit(3);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.TaucLorentz#getMaterialType()
   */
  public String getMaterialType() {
    return "Tauc-Lorentz Anisotropic Oscillator";
  }

  /**
   * The axis is ignored. An unknown i returns null, and an oscillator above m_type throws
   * ArrayIndexOutOfBoundsException.
   */
  public Parameter getParameter(int i, int axis, int oscillator) {
    Parameter paramvalue = null;
    switch (i) {
    case TaucLorentz.EG:
      paramvalue = m_egA[oscillator];
      break;
    case TaucLorentz.EINF:
      paramvalue = m_einfA[oscillator];
      break;
    case TaucLorentz.E0:
      paramvalue = m_eoA[oscillator];
      break;
    case TaucLorentz.A:
      paramvalue = m_aA[oscillator];
      break;
    case TaucLorentz.C:
      paramvalue = m_cA[oscillator];
      break;
    }
    return paramvalue;
  }

  public void setParameter(int i, int oscillator, double value) {
    // Axis 0 is passed only to fill the argument, since getParameter ignores it.
    getParameter(i, 0, oscillator).setValue(value);
  }

  /**
   * Calculates optical constants of every oscillator
   */
  public OptCnst[] calcAnisOC(Wavelength wl) {
    // Convert search parameter to engineer parameter and call common calc
    // method
    // for isotropic and anisotropic materials
    OptCnst[] ret = new OptCnst[m_type + 1];
    // The energy is converted once and reused for every oscillator. Unlike calOC, nothing here
    // catches exceptions.
    double e = wl.getValue(Wavelength.EV);
    for (int i = 0; i <= m_type; ++i) {
      double eg = Math.abs(m_egA[i].getValue());
      double einf = Math.abs(m_einfA[i].getValue());
      double eo = Math.abs(m_eoA[i].getValue());
      double c = Math.abs(m_cA[i].getValue());
      // ret[k] is oscillator k's result, computed from absolute parameter values in the same way
      // as calOC.
      ret[i] = super.calcTL(eg, einf, eo, c, Math.abs(m_aA[i].getValue()) * c * eo, e);
    }
    return ret;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.AnisotropicMaterial#getType()
   */
  public int getType() {
    return m_type;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.TaucLorentz#getAllParameters()
   */
  protected Collection getAllParameters() {
    Collection c = super.getAllParameters();
    // Save parameters to the collection
    if (m_type > 0) {
      // The list order is the base five first, then Eg_k, Einf_k, Eo_k, A_k and C_k for each
      // oscillator in turn.
      for (int i = 1; i <= m_type; ++i) { // Oscillator order starting from 1
        c.add(m_egA[i]);
        c.add(m_einfA[i]);
        c.add(m_eoA[i]);
        c.add(m_aA[i]);
        c.add(m_cA[i]);
      }
    }
    return c;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.TaucLorentz#parameters()
   */
  public Enumeration parameters() {
    return Collections.enumeration(getAllParameters());
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.TaucLorentz#getCalcParameters()
   */
  public ArrayList getCalcParameters() {
    ArrayList v = super.getCalcParameters();
    if (m_type > 0) {
      for (int i = 1; i <= m_type; ++i) { // Oscillator order starting from 1
        if (m_egA[i].isCalculate()) {
          v.add(m_egA[i]);
        }
        if (m_einfA[i].isCalculate()) {
          v.add(m_einfA[i]);
        }
        if (m_eoA[i].isCalculate()) {
          v.add(m_eoA[i]);
        }
        if (m_aA[i].isCalculate()) {
          v.add(m_aA[i]);
        }
        if (m_cA[i].isCalculate()) {
          v.add(m_cA[i]);
        }
      }
    }
    return v;
  }

  /*
   * (non-Javadoc)
   * 
   * @see lordano.core.Ellipsometry.TaucLorentz#hasCalcParameters()
   */
  public boolean hasCalcParameters() {
    boolean c = super.hasCalcParameters();
    // The loop is skipped when a base parameter is already flagged, and it returns at the first
    // flagged oscillator parameter.
    if (!c && m_type > 0) {
      for (int i = 1; i <= m_type; ++i) { // Oscillator order starting from 1
        if (m_egA[i].isCalculate()) {
          return true;
        }
        if (m_einfA[i].isCalculate()) {
          return true;
        }
        if (m_eoA[i].isCalculate()) {
          return true;
        }
        if (m_aA[i].isCalculate()) {
          return true;
        }
        if (m_cA[i].isCalculate()) {
          return true;
        }
      }
    }
    return c;
  }

  public String getParameterName(int i, int axis, int oscillator) {
    // The oscillator argument is not used. For example, i = A with axis 1 gives "A_e" when m_type
    // is 1 and "A_y" otherwise. An axis outside 0–2 returns the bare name.
    String v = ParameterNames[i];
    switch (axis) {
    case 0:
      if (m_type == 1) {
        v += "_o";
      } else {
        v += "_x";
      }
      break;
    case 1:
      if (m_type == 1) {
        v += "_e";
      } else {
        v += "_y";
      }
      break;
    case 2:
      v += "_z";
      break;
    }
    return v;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone has already cloned the five base parameters. Array clone copies only references,
    // so slot 0 is relinked to those clones and the other slots are replaced with clones of their
    // own.
    TaucLorentzAnisotropic cpm = (TaucLorentzAnisotropic) super.clone();
    cpm.m_egA = m_egA.clone();
    cpm.m_einfA = m_einfA.clone();
    cpm.m_eoA = m_eoA.clone();
    cpm.m_aA = m_aA.clone();
    cpm.m_cA = m_cA.clone();
    cpm.m_egA[0] = cpm.m_eg;
    cpm.m_einfA[0] = cpm.m_einf;
    cpm.m_eoA[0] = cpm.m_eo;
    cpm.m_aA[0] = cpm.m_a;
    cpm.m_cA[0] = cpm.m_c;
    if (m_type > 0) {
      for (int i = 1; i <= m_type; ++i) { // Oscillator order starting from 1
        cpm.m_egA[i] = (Parameter) m_egA[i].clone();
        cpm.m_einfA[i] = (Parameter) m_einfA[i].clone();
        cpm.m_eoA[i] = (Parameter) m_eoA[i].clone();
        cpm.m_aA[i] = (Parameter) m_aA[i].clone();
        cpm.m_cA[i] = (Parameter) m_cA[i].clone();
      }
    }
    return cpm;
  }

  public boolean changeParameter(Parameter param, int i) {
    // Only the base fields change, so slot 0 is relinked afterwards to keep the arrays and the
    // isotropic fields on the same objects.
    boolean changed = super.changeParameter(param, i);
    // keep slot 0 linked to the base parameters
    m_egA[0] = m_eg;
    m_einfA[0] = m_einf;
    m_eoA[0] = m_eo;
    m_aA[0] = m_a;
    m_cA[0] = m_c;
    return changed;
  }

  public String getDisplayValue(int i, int axis, int oscillator) {
    // The value comes from getParameter, so the axis is ignored here as well.
    return getParameter(i, axis, oscillator).getDisplayValue();
  }

  /**
   * Test function
   * 
   * @param args
   */
  public static void main(String[] args) {
    // Setup logging
    Handler.instance().configureLog();
    // Demo that evaluates a default material at 633 nm as isotropic, then slot 0 of its
    // anisotropic copy, then slot 0 again after setType(1).
    logger.info("Create default TL");
    TaucLorentz isoTL = new TaucLorentz();
    OptCnst oc = isoTL.getOC(new Wavelength(Wavelength.NM, 633.0));
    logger.info("TL optical constants @633: n= " + oc.getValue1(3) + " k= "
      + oc.getValue2(3));
    logger.info("Convert to  anisotropicTL");
    // The copy's slot 0 holds isoTL's own Parameter objects, so o[0] uses the same values as
    // isoTL.
    TaucLorentzAnisotropic tl = new TaucLorentzAnisotropic(isoTL);
    OptCnst[] o = tl.calcAnisOC(new Wavelength(Wavelength.NM, 633.0));
    logger.info("TLA isotropic optical constants @633: n= " + o[0].getValue1(3)
      + " k= " + o[0].getValue2(3));
    // setType(1) adds oscillator 1 with all values at 1.0 and leaves the slot 0 objects unchanged.
    tl.setType(1);
    o = tl.calcAnisOC(new Wavelength(Wavelength.NM, 633.0));
    logger.info("TLA uniaxial optical constants @633: n= " + o[0].getValue1(3)
      + " k= " + o[0].getValue2(3));
  }
}
