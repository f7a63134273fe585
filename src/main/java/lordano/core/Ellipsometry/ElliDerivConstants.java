package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * Registry of the measurement quantities a spectrum row (ElliVariable) or a derivative row
 * (Deriv) holds. The index of a label in Label is the index ElliVariable.getValue(int) answers
 * to; ELLIPS_LBL (0) and ELLIPS_T_LBL (26) name the reflection and transmission ellipsometric
 * spectra as a whole.
 */
public class ElliDerivConstants implements Serializable {

  public static final String ELLIPS_LBL = "Ellipsometry";
  public static final String R_LBL = "Reflectance";
  public static final String T_LBL = "Transmittance";
  public static final String A_LBL = "Absorption";
  public static final String RP_LBL = "Rp";
  public static final String RS_LBL = "Rs";
  public static final String DELTA_LBL = "Delta";
  public static final String PSI_LBL = "Psi";
  public static final String TP_LBL = "Tp";
  public static final String TS_LBL = "Ts";
  public static final String AS_LBL = "As";
  public static final String AP_LBL = "Ap";
  public static final String COS_LBL = "CosDelta";
  public static final String TAN_LBL = "TanPsi";
  public static final String X_LBL = "X";
  public static final String Y_LBL = "Y";
  public static final String NR_LBL = "NR";
  public static final String NT_LBL = "NT";
  public static final String NA_LBL = "NAbs";
  public static final String POLARIZATION_LBL = "Polarization";
  public static final String PHASE_RP_LBL = "Phase_Rp";
  public static final String PHASE_RS_LBL = "Phase_Rs";
  public static final String PHASE_TP_LBL = "Phase_Tp";
  public static final String PHASE_TS_LBL = "Phase_Ts";
  public static final String DELTA_T_LBL = "Delta_T";
  public static final String PSI_T_LBL = "Psi_T";
  public static final String ELLIPS_T_LBL = "Ellipsometry_T";
  public static final String COS_T_LBL = "CosDelta_T";
  public static final String TAN_T_LBL = "TanPsi_T";
  public static final String X_T_LBL = "X_T";
  public static final String Y_T_LBL = "Y_T";
  public static final String ALPHA_LBL = "Alpha";
  public static final String BETA_LBL = "Beta";
  public static final String ALPHA_T_LBL = "Alpha_T";
  public static final String BETA_T_LBL = "Beta_T";
  public static final String A2_LBL = "A2";
  public static final String B2_LBL = "B2";
  public static final String A4_LBL = "A4";
  public static final String B4_LBL = "B4";
  public static final String A2_T_LBL = "A2_T";
  public static final String B2_T_LBL = "B2_T";
  public static final String A4_T_LBL = "A4_T";
  public static final String B4_T_LBL = "B4_T";

  /** Labels by ElliVariable index. */
  public static final String[] Label = {
    ELLIPS_LBL, R_LBL, T_LBL, A_LBL, RP_LBL, RS_LBL, DELTA_LBL, PSI_LBL, TP_LBL, TS_LBL,
    AS_LBL, AP_LBL, COS_LBL, TAN_LBL, X_LBL, Y_LBL, NR_LBL, NT_LBL, NA_LBL, POLARIZATION_LBL,
    PHASE_RP_LBL, PHASE_RS_LBL, PHASE_TP_LBL, PHASE_TS_LBL, DELTA_T_LBL, PSI_T_LBL, ELLIPS_T_LBL,
    COS_T_LBL, TAN_T_LBL, X_T_LBL, Y_T_LBL, ALPHA_LBL, BETA_LBL, ALPHA_T_LBL, BETA_T_LBL,
    A2_LBL, B2_LBL, A4_LBL, B4_LBL, A2_T_LBL, B2_T_LBL, A4_T_LBL, B4_T_LBL };

  /** Short names (used in derivative names such as d(Psi)/dThickness), by the same index. */
  public static final String[] Short_Label = {
    "Ell", "R", "T", "A", "Rp", "Rs", "\u0394", "\u03a8", "Tp", "Ts",
    "As", "Ap", "cos\u0394", "tan\u03a8", "X", "Y", "NR", "NT", "NA", "P",
    "\u03c6Rp", "\u03c6Rs", "\u03c6Tp", "\u03c6Ts", "\u0394T", "\u03a8T", "Ell_T",
    "cos\u0394T", "tan\u03a8T", "XT", "YT", "\u03b1", "\u03b2", "\u03b1T", "\u03b2T",
    "a2", "b2", "a4", "b4", "a2T", "b2T", "a4T", "b4T" };

  /** Every selectable quantity, in display order (the order sortSelected leaves). */
  public static final String[] ALL_PARAMETERS = {
    NR_LBL, R_LBL, DELTA_LBL, PSI_LBL, COS_LBL, TAN_LBL, X_LBL, Y_LBL, RP_LBL, RS_LBL,
    NT_LBL, TP_LBL, TS_LBL, T_LBL, NA_LBL, AP_LBL, A_LBL, AS_LBL,
    PHASE_RP_LBL, PHASE_RS_LBL, PHASE_TP_LBL, PHASE_TS_LBL,
    DELTA_T_LBL, PSI_T_LBL, COS_T_LBL, TAN_T_LBL, X_T_LBL, Y_T_LBL,
    ALPHA_LBL, ALPHA_T_LBL, BETA_LBL, BETA_T_LBL, A2_LBL, A2_T_LBL, B2_LBL, B2_T_LBL,
    A4_LBL, A4_T_LBL, B4_LBL, B4_T_LBL, POLARIZATION_LBL };

  /** Quantities an ellipsometer measures. */
  public static final String[] ELLIPSOMETRY_PARAMETERS = {
    DELTA_LBL, PSI_LBL, COS_LBL, TAN_LBL, X_LBL, Y_LBL,
    DELTA_T_LBL, PSI_T_LBL, COS_T_LBL, TAN_T_LBL, X_T_LBL, Y_T_LBL,
    ALPHA_LBL, ALPHA_T_LBL, BETA_LBL, BETA_T_LBL, A2_LBL, A2_T_LBL, B2_LBL, B2_T_LBL,
    A4_LBL, A4_T_LBL, B4_LBL, B4_T_LBL, POLARIZATION_LBL };

  /** Raw signals of rotating analyzer (alpha, beta) and rotating compensator (a2..b4) systems. */
  public static final String[] ELLIPSOMETRY_SYSTEM_PARAMETERS = {
    ALPHA_LBL, ALPHA_T_LBL, BETA_LBL, BETA_T_LBL, A2_LBL, A2_T_LBL, B2_LBL, B2_T_LBL,
    A4_LBL, A4_T_LBL, B4_LBL, B4_T_LBL };

  /** Quantities a reflectometer / spectrophotometer measures. */
  public static final String[] REFLTRANS_PARAMETERS = {
    NR_LBL, R_LBL, RP_LBL, RS_LBL, NT_LBL, TP_LBL, TS_LBL, T_LBL, NA_LBL, AP_LBL, A_LBL, AS_LBL };

  /** Spectrum value types of ellipsometric measurements. */
  public static final String[] ELLIPSOMETRY_SPECTRA_TYPE = {
    ELLIPS_LBL, DELTA_LBL, PSI_LBL, COS_LBL, TAN_LBL, X_LBL, Y_LBL, "XY",
    "Complete Ellipsometry", ELLIPS_T_LBL, DELTA_T_LBL, PSI_T_LBL,
    PHASE_RP_LBL, PHASE_RS_LBL, PHASE_TP_LBL, PHASE_TS_LBL };

  /** Spectrum value types of intensity measurements. */
  public static final String[] REFLTRANS_SPECTRA_TYPE = {
    R_LBL, RP_LBL, RS_LBL, NR_LBL, T_LBL, TP_LBL, TS_LBL, NT_LBL };

  /**
   * Index of a label in Label (ignoring case), -1 if it is none.
   */
  public static int convertType(String label) {
    if (label == null)
      return -1;
    for (int i = 0; i < Label.length; i++)
      if (Label[i].equalsIgnoreCase(label))
        return i;
    return -1;
  }

  /**
   * Whether the label belongs to a group: -1 (or 0) the reflection spectrum with everything
   * measured at oblique incidence in reflection, 1 R/Rp/Rs, 2 (T_LBL's index) the oblique
   * transmission spectrum, 3 absorptance, 26 the transmission-ellipsometric quantities,
   * -2 intensities in percent, -3 Delta/Psi, -4 cos/tan, -5 Delta_T/Psi_T, -6 the other
   * dimensionless quantities, -7 system parameters, -8 rotating-analyzer parameters.
   */
  public static boolean parameterOfType(String label, int group) {
    return parameterOfType(convertType(label), group);
  }

  public static boolean parameterOfType(int t, int group) {
    switch (group) {
      case -1:
      case 0:
        return t == 1 || (t >= 4 && t <= 7) || (t >= 12 && t <= 15) || t == 19 || t == 20
          || t == 21 || t == 31 || t == 32 || (t >= 35 && t <= 38);
      case 1:
        return t == 1 || t == 4 || t == 5;
      case 2:
        return t == 2 || t == 8 || t == 9 || t == 22 || t == 23 || t == 24 || t == 25
          || (t >= 27 && t <= 30) || t == 33 || t == 34 || (t >= 39 && t <= 42);
      case 3:
        return t == 3 || t == 10 || t == 11;
      case 26:
        return t == 22 || t == 23 || t == 24 || t == 25 || (t >= 27 && t <= 30)
          || t == 33 || t == 34 || (t >= 39 && t <= 42);
      case -2:
        return (t >= 1 && t <= 5) || (t >= 8 && t <= 11) || (t >= 16 && t <= 18);
      case -3:
        return t == 6 || t == 7;
      case -4:
        return t == 12 || t == 13 || t == 27 || t == 28;
      case -5:
        return t == 24 || t == 25;
      case -6:
        return t == 14 || t == 15 || t == 29 || t == 30 || t == 19 || (t >= 20 && t <= 23);
      case -7:
        return t >= 31 && t <= 42;
      case -8:
        return t >= 31 && t <= 34;
      default:
        return false;
    }
  }

  /** Whether any label of the vector belongs to the group. */
  public static boolean specHasMatchedParameters(Vector labels, int group) {
    for (Iterator it = labels.iterator(); it.hasNext(); )
      if (parameterOfType((String) it.next(), group))
        return true;
    return false;
  }

  /** Whether any label of the vector is one of names. */
  public static boolean hasParameters(Vector labels, String[] names) {
    for (int i = 0; i < names.length; i++)
      if (labels.contains(names[i]))
        return true;
    return false;
  }

  /** Sorts the labels into the order of ALL_PARAMETERS; unknown labels go last. */
  public static void sortSelected(Vector labels) {
    Collections.sort(labels, new Comparator() {
      public int compare(Object a, Object b) {
        return rank((String) a) - rank((String) b);
      }
    });
  }

  private static int rank(String label) {
    for (int i = 0; i < ALL_PARAMETERS.length; i++)
      if (ALL_PARAMETERS[i].equalsIgnoreCase(label))
        return i;
    return ALL_PARAMETERS.length;
  }

  /**
   * Unit the value of the label is stored in: 20 (percent) for intensities, 1 (degree) for
   * angles and phases, 0 otherwise.
   */
  public static int getMatchingUnitIndex(String label) {
    int t = convertType(label);
    if (parameterOfType(t, -2))
      return 20;
    if (parameterOfType(t, -3) || parameterOfType(t, -5) || (t >= 20 && t <= 23))
      return 1;
    return 0;
  }

  /** Unit label of the label's value: "%", the degree sign, or "". */
  public static String getMatchingUnit(String label) {
    int unit = getMatchingUnitIndex(label);
    if (unit == 20)
      return "%";
    if (unit == 1)
      return "\u00b0";
    return "";
  }

  /** Axis label: the short name with its unit, e.g. "R (%)". */
  public static String getMatchingDisplayLabel(String label) {
    int t = convertType(label);
    String name = (t == -1) ? label : Short_Label[t];
    String unit = getMatchingUnit(label);
    return unit.length() == 0 ? name : name + " (" + unit + ")";
  }
}
