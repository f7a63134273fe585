package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import lordano.core.Math.ResolutionUtility;

/**
 * One spectrum row: every ellipsometric, reflectance, transmittance and absorptance quantity at
 * one point, addressed by the index of its label in ElliDerivConstants.Label (1 R, 2 T, 3 A,
 * 4 Rp, 5 Rs, 6 Delta, 7 Psi, 8 Tp, 9 Ts, 10 As, 11 Ap, 12 cos Delta, 13 tan Psi, 14 X, 15 Y,
 * 16 NR, 17 NT, 18 NA, 19 polarization, 20-23 phases of rp, rs, tp, ts, 24/25 Delta_T/Psi_T,
 * 27-30 cos/tan/X/Y of transmission, 31-42 system-specific signals). A measured row holds what
 * was measured; a row built from complex rp, rs (or tp, ts) derives all of its quantities.
 * getValue answers null for a quantity the row does not hold.
 */
public class ElliVariable extends ElliDerivConstants implements VariableInter, Cloneable, Serializable {

  static final long serialVersionUID = -3016842779147409527L;

  private static final int SIZE = 43;

  /* what the row was measured as; read by ElliSpectrum.getData and ResultsData */
  public boolean isX;
  public boolean isY;
  public boolean isEllipsometry;
  public boolean isCompleteEllipsometry;
  public boolean isDelta;
  public boolean isPsi;
  public boolean isReflectance;
  public boolean isAbsRp;
  public boolean isAbsRs;
  public boolean isTp;
  public boolean isAbsTp;
  public boolean isTs;
  public boolean isAbsTs;
  public boolean isTransmittance;

  private ElliParameter[] m_values = new ElliParameter[SIZE];

  /**
   * A row holding one measured quantity.
   */
  public ElliVariable(ElliParameter p) {
    put(p);
  }

  /**
   * A row holding a measured pair: Delta and Psi, X and Y, or (complex) rp and rs, tp and ts,
   * Ap and As. From complex rp, rs or tp, ts every quantity is derived.
   */
  public ElliVariable(ElliParameter p1, ElliParameter p2) {
    if (p1 instanceof Reflectance && p2 instanceof Reflectance) {
      setReflection(((Reflectance) p1).getValue(), ((Reflectance) p2).getValue());
      isCompleteEllipsometry = true;
    }
    else if (p1 instanceof Transmittance && p2 instanceof Transmittance
             && ((Transmittance) p1).getValue() != null && ((Transmittance) p2).getValue() != null) {
      setTransmission(((Transmittance) p1).getValue(), ((Transmittance) p2).getValue());
      isTransmittance = true;
    }
    else if (p1 instanceof Absorption && p2 instanceof Absorption) {
      double ap = ((Absorption) p1).getValue2(Transmittance.INTENSITY_FRACTION);
      double as = ((Absorption) p2).getValue2(Transmittance.INTENSITY_FRACTION);
      m_values[11] = p1;
      m_values[10] = p2;
      m_values[3] = new Absorption(Absorption.A, (ap + as) / 2.0, Transmittance.INTENSITY_PERCENT);
      m_values[18] = m_values[3];
    }
    else {
      put(p1);
      put(p2);
      if (isDelta && isPsi) {
        isEllipsometry = true;
        isDelta = false;
        isPsi = false;
      }
    }
  }

  /**
   * A row of a reflection measurement derived from the complex reflection coefficients.
   * @param rp Reflectance of p (unit Rp) holding complex rp
   * @param rs Reflectance of s (unit Rs) holding complex rs
   * @param type the measurement the row is made for (the simulation passes "XY"); every
   *             quantity is derived whatever it names
   */
  public ElliVariable(Reflectance rp, Reflectance rs, String type) {
    setReflection(rp.getValue(), rs.getValue());
    isEllipsometry = true;
  }

  /**
   * A row averaged over the results of an instrument resolution (a spread of wavelengths or
   * angles), summed incoherently: R (T) is the mean intensity, tan Psi = sqrt(mean|p|^2 /
   * mean|s|^2), Delta = arg mean(p conj(s)), and X, Y keep the depolarization
   * (X + iY = 2 mean(p conj(s)) / (mean|p|^2 + mean|s|^2)). The phases are those of the mean
   * coefficients.
   * @param type 0 reflection, 26 transmission
   */
  public ElliVariable(ResolutionUtility res, int type) {
    boolean trans = (type == 26);
    double mp = res.getMeanSquare(trans ? 2 : 0);
    double ms = res.getMeanSquare(trans ? 3 : 1);
    Complex cross = res.getMeanCross(trans);
    double arg = Math.atan2(cross.im, cross.re);
    Complex p = new Complex(Math.sqrt(mp) * Math.cos(arg), Math.sqrt(mp) * Math.sin(arg));
    Complex s = new Complex(Math.sqrt(ms));
    if (trans) {
      setTransmission(p, s);
      isTransmittance = true;
    }
    else {
      setReflection(p, s);
      isEllipsometry = true;
    }
    int off = trans ? 29 : 14;
    m_values[off] = new XY_Parameter(2 * cross.re / (mp + ms), XY_Parameter.X);
    m_values[off + 1] = new XY_Parameter(2 * cross.im / (mp + ms), XY_Parameter.Y);
    if (trans) {
      ((XY_Parameter) m_values[off]).setType(XY_Parameter.TRANSMITTANCE);
      ((XY_Parameter) m_values[off + 1]).setType(XY_Parameter.TRANSMITTANCE);
    }
    FilmStack.Results[] results = res.getResults();
    Complex meanP = new Complex(0.0);
    Complex meanS = new Complex(0.0);
    for (int i = 0; i < results.length; i++) {
      meanP.add(trans ? results[i].gettp() : results[i].getrp());
      meanS.add(trans ? results[i].getts() : results[i].getrs());
    }
    m_values[trans ? 22 : 20] = new PhaseRT(meanP, trans ? PhaseRT.Tp : PhaseRT.Rp);
    m_values[trans ? 23 : 21] = new PhaseRT(meanS, trans ? PhaseRT.Ts : PhaseRT.Rs);
    if (res.getSystemConfig() != null && results.length > 0)
      setSystemSpecificParam(trans ? 2 : 0, p, s, results[0].getWavelength(), res.getSystemConfig());
  }

  /**
   * Stores one measured quantity at its index and sets the flag that says what it is.
   */
  private void put(ElliParameter p) {
    if (p instanceof ElliAngle) {
      ElliAngle a = (ElliAngle) p;
      boolean trans = a.getType() == ElliAngle.TRANSMITTANCE;
      if (a.getUnit() == ElliAngle.CosDelta) {
        m_values[trans ? 24 : 6] = a;
        m_values[trans ? 27 : 12] = new GenericElliParameter(trans ? 27 : 12, a.getValue());
        isDelta = true;
      }
      else {
        m_values[trans ? 25 : 7] = a;
        m_values[trans ? 28 : 13] = new GenericElliParameter(trans ? 28 : 13, a.getValue());
        isPsi = true;
      }
    }
    else if (p instanceof XY_Parameter) {
      XY_Parameter xy = (XY_Parameter) p;
      int off = xy.getType() == XY_Parameter.TRANSMITTANCE ? 29 : 14;
      if (xy.getUnit() == XY_Parameter.X) {
        m_values[off] = xy;
        isX = true;
      }
      else {
        m_values[off + 1] = xy;
        isY = true;
      }
    }
    else if (p instanceof Reflectance) {
      Reflectance r = (Reflectance) p;
      if (r.getUnit() == Reflectance.Rp) {
        m_values[4] = r;
        isAbsRp = true;
      }
      else if (r.getUnit() == Reflectance.Rs) {
        m_values[5] = r;
        isAbsRs = true;
      }
      else {
        // a total reflectance is also read where the p value is asked (getData, NR tables)
        m_values[1] = r;
        m_values[4] = r;
        m_values[16] = r;
        isReflectance = true;
      }
    }
    else if (p instanceof Transmittance) {
      Transmittance t = (Transmittance) p;
      if (t.getUnit() == Transmittance.Tp) {
        m_values[8] = t;
        if (t.isAbsolute()) isAbsTp = true; else isTp = true;
      }
      else if (t.getUnit() == Transmittance.Ts) {
        m_values[9] = t;
        if (t.isAbsolute()) isAbsTs = true; else isTs = true;
      }
      else {
        m_values[2] = t;
        m_values[17] = t;
        isTransmittance = true;
      }
    }
    else if (p instanceof Absorption) {
      int u = p.getUnit();
      if (u == Absorption.Ap)
        m_values[11] = p;
      else if (u == Absorption.As)
        m_values[10] = p;
      else {
        m_values[3] = p;
        m_values[18] = p;
      }
    }
    else if (p instanceof PhaseRT) {
      m_values[20 + p.getUnit()] = p;
    }
    else if (p instanceof Polarization) {
      m_values[19] = p;
    }
    else if (p instanceof GenericElliParameter) {
      int u = p.getUnit();
      if (u >= 0 && u < SIZE)
        m_values[u] = p;
    }
  }

  /**
   * Derives every reflection quantity from complex rp, rs.
   */
  private void setReflection(Complex rp, Complex rs) {
    double r = (rp.re * rp.re + rp.im * rp.im + rs.re * rs.re + rs.im * rs.im) / 2.0;
    m_values[4] = new Reflectance(Reflectance.Rp, rp);
    m_values[5] = new Reflectance(Reflectance.Rs, rs);
    m_values[1] = new Reflectance(Reflectance.R, new Complex(Math.sqrt(r)));
    m_values[16] = m_values[1];
    ElliAngle delta = new ElliAngle(ElliAngle.Delta, rp, rs);
    ElliAngle psi = new ElliAngle(ElliAngle.Psi, rp, rs);
    m_values[6] = delta;
    m_values[7] = psi;
    m_values[12] = new GenericElliParameter(12, delta.getValue());
    m_values[13] = new GenericElliParameter(13, psi.getValue());
    m_values[14] = new XY_Parameter(rp, rs, XY_Parameter.X);
    m_values[15] = new XY_Parameter(rp, rs, XY_Parameter.Y);
    m_values[19] = new Polarization(Polarization.POLARIZATION, 1.0);
    m_values[20] = new PhaseRT(rp, PhaseRT.Rp);
    m_values[21] = new PhaseRT(rs, PhaseRT.Rs);
  }

  /**
   * Derives every transmission quantity from complex tp, ts.
   */
  private void setTransmission(Complex tp, Complex ts) {
    double t = (tp.re * tp.re + tp.im * tp.im + ts.re * ts.re + ts.im * ts.im) / 2.0;
    m_values[8] = new Transmittance(Transmittance.Tp, tp);
    m_values[9] = new Transmittance(Transmittance.Ts, ts);
    m_values[2] = new Transmittance(Transmittance.T, new Complex(Math.sqrt(t)));
    m_values[17] = m_values[2];
    ElliAngle delta = new ElliAngle(ElliAngle.Delta, tp, ts);
    ElliAngle psi = new ElliAngle(ElliAngle.Psi, tp, ts);
    delta.setType(ElliAngle.TRANSMITTANCE);
    psi.setType(ElliAngle.TRANSMITTANCE);
    m_values[24] = delta;
    m_values[25] = psi;
    m_values[27] = new GenericElliParameter(27, delta.getValue());
    m_values[28] = new GenericElliParameter(28, psi.getValue());
    XY_Parameter x = new XY_Parameter(tp, ts, XY_Parameter.X);
    XY_Parameter y = new XY_Parameter(tp, ts, XY_Parameter.Y);
    x.setType(XY_Parameter.TRANSMITTANCE);
    y.setType(XY_Parameter.TRANSMITTANCE);
    m_values[29] = x;
    m_values[30] = y;
    m_values[22] = new PhaseRT(tp, PhaseRT.Tp);
    m_values[23] = new PhaseRT(ts, PhaseRT.Ts);
  }

  public void setPolarization(Polarization p) {
    m_values[19] = p;
  }

  /**
   * Adds the normalized Fourier coefficients an ellipsometer of the configured kind would
   * measure for this sample: alpha, beta for a rotating analyzer (RAE) or rotating polarizer
   * (RPE), a2, b2, a4, b4 for a rotating compensator (RCE, polarizer - sample - rotating
   * compensator - analyzer). They are computed from the Mueller matrices of the elements.
   * @param type 0 reflection (rp, rs), 2 transmission (tp, ts)
   * @param ep complex rp or tp
   * @param es complex rs or ts
   * @param wave the wavelength (for the compensator's retardance)
   * @param config the system: type, polarizer and analyzer angles in degrees, retarder
   */
  public void setSystemSpecificParam(int type, Complex ep, Complex es, Wavelength wave,
                                     ElliSystemConfig config) {
    boolean trans = (type == 2);
    // sample Mueller matrix from Psi, Delta
    double psi = Math.atan(Complex.abs(Complex.divide(ep, es)));
    Complex ratio = Complex.divide(ep, es);
    double delta = Math.atan2(ratio.im, ratio.re);
    double n = Math.cos(2 * psi), c = Math.sin(2 * psi) * Math.cos(delta),
        s = Math.sin(2 * psi) * Math.sin(delta);
    double[][] sample = {{1, -n, 0, 0}, {-n, 1, 0, 0}, {0, 0, c, s}, {0, 0, -s, c}};
    double p = Math.toRadians(config.getPolarizer());
    double a = Math.toRadians(config.getAnalyzer());
    int steps = 72;
    double[] f = new double[5];   // sums of I, I cos2t, I sin2t, I cos4t, I sin4t
    double retard = Math.PI / 2.0;
    if (config.getType() == ElliSystemConfig.RCE && config.getRetarder() != null)
      retard = Math.toRadians(config.getRetarder().getRetardation(wave.getValue(Wavelength.NM)));
    for (int k = 0; k < steps; k++) {
      double t = Math.PI * k / steps;   // angle of the rotating element
      double i;
      if (config.getType() == ElliSystemConfig.RPE)
        i = intensity(a, multiply(sample, polarizer(t)));
      else if (config.getType() == ElliSystemConfig.RCE)
        i = intensity(a, multiply(retarder(retard, t), multiply(sample, polarizer(p))));
      else
        i = intensity(t, multiply(sample, polarizer(p)));
      f[0] += i;
      f[1] += i * Math.cos(2 * t);
      f[2] += i * Math.sin(2 * t);
      f[3] += i * Math.cos(4 * t);
      f[4] += i * Math.sin(4 * t);
    }
    double a2 = 2 * f[1] / f[0], b2 = 2 * f[2] / f[0], a4 = 2 * f[3] / f[0], b4 = 2 * f[4] / f[0];
    if (config.getType() == ElliSystemConfig.RCE) {
      int off = trans ? 39 : 35;
      m_values[off] = new GenericElliParameter(off, a2);
      m_values[off + 1] = new GenericElliParameter(off + 1, b2);
      m_values[off + 2] = new GenericElliParameter(off + 2, a4);
      m_values[off + 3] = new GenericElliParameter(off + 3, b4);
    }
    else {
      int off = trans ? 33 : 31;
      m_values[off] = new GenericElliParameter(off, a2);
      m_values[off + 1] = new GenericElliParameter(off + 1, b2);
    }
  }

  /** Stokes vector of light after a linear polarizer at angle t (unit intensity). */
  private static double[] polarizer(double t) {
    return new double[] {1, Math.cos(2 * t), Math.sin(2 * t), 0};
  }

  /** Intensity passed by a linear analyzer at angle t. */
  private static double intensity(double t, double[] st) {
    return 0.5 * (st[0] + Math.cos(2 * t) * st[1] + Math.sin(2 * t) * st[2]);
  }

  /** Mueller matrix of a linear retarder of retardance d with its fast axis at angle t. */
  private static double[][] retarder(double d, double t) {
    double c = Math.cos(2 * t), s = Math.sin(2 * t), cd = Math.cos(d), sd = Math.sin(d);
    return new double[][] {
      {1, 0, 0, 0},
      {0, c * c + s * s * cd, c * s * (1 - cd), -s * sd},
      {0, c * s * (1 - cd), s * s + c * c * cd, c * sd},
      {0, s * sd, -c * sd, cd}};
  }

  private static double[] multiply(double[][] m, double[] v) {
    double[] r = new double[4];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        r[i] += m[i][j] * v[j];
    return r;
  }

  /**
   * The kind of value held at an index: "1" reflectance, "2" transmittance, "3" absorptance
   * (intensities in percent), "ElliAngle" for Delta and Psi, "ElliAngleCos"/"ElliAngleTan" for
   * cos Delta and tan Psi, otherwise the class of the value.
   */
  public static String getVariableType(int index) {
    if (parameterOfType(index, 1) || index == 16 || index == 19)
      return "1";
    if (index == 2 || index == 8 || index == 9 || index == 17)
      return "2";
    if (parameterOfType(index, 3) || index == 18)
      return "3";
    if (parameterOfType(index, -3) || parameterOfType(index, -5))
      return "ElliAngle";
    if (index == 12 || index == 27)
      return "ElliAngleCos";
    if (index == 13 || index == 28)
      return "ElliAngleTan";
    if (index == 14 || index == 15 || index == 29 || index == 30)
      return "XY_Parameter";
    if (index >= 20 && index <= 23)
      return "PhaseRT";
    return "GenericElliParameter";
  }

  //--------------------- interface VariableInter ---------------------------

  /**
   * A row is built whole from its measured or computed values, so there is nothing to set by
   * unit and index.
   */
  public void setValue(int unit, int idx) {
  }

  public ElliParameter getValue(int unit) {
    if (unit < 0 || unit >= SIZE)
      return null;
    return m_values[unit];
  }

  public boolean lessThanEqual(VariableInter object, int unit) {
    return getValue(unit).lessThanEqual(object.getValue(unit));
  }

  public boolean lessThanEqualAbsolute(VariableInter object, int unit) {
    return getValue(unit).lessThanEqualAbsolute(object.getValue(unit));
  }

  /**
   * Copies the row and each of its values (values shared under two indices stay shared).
   */
  public Object clone() {
    ElliVariable v;
    try {
      v = (ElliVariable) super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
    v.m_values = new ElliParameter[SIZE];
    for (int i = 0; i < SIZE; i++) {
      if (m_values[i] == null || v.m_values[i] != null)
        continue;
      ElliParameter copy = copyOf(m_values[i]);
      for (int j = i; j < SIZE; j++)
        if (m_values[j] == m_values[i])
          v.m_values[j] = copy;
    }
    return v;
  }

  private static ElliParameter copyOf(ElliParameter p) {
    if (p instanceof BaseReflTrans)
      return (ElliParameter) ((BaseReflTrans) p).clone();
    if (p instanceof ElliAngle)
      return (ElliParameter) ((ElliAngle) p).clone();
    if (p instanceof XY_Parameter)
      return (ElliParameter) ((XY_Parameter) p).clone();
    if (p instanceof PhaseRT)
      return (ElliParameter) ((PhaseRT) p).clone();
    if (p instanceof GenericElliParameter)
      return (ElliParameter) ((GenericElliParameter) p).clone();
    return p;
  }
}
