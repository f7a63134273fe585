/*
 * Backs a Swing table that lists an evaluated ellipsometry spectrum point by point, either as
 * simulated values or, in sensitivity mode, as absolute derivative values. The caller passes a map
 * of spectra keyed "0" to "3" and the parameter names to show. setData copies and sorts the names
 * and marks every one selected. initData then builds the headers, normalises the unit and digit
 * settings, and fills a string grid from whichever spectra the selected parameters need. Table row
 * 0 is a check-box row backed by the selected array, and rows 1 onward hold one spectrum point
 * each. Nothing is built until initData or setSensitivity runs.
 */
package lordano.utils.table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Absorption;
import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.GenericElliParameter;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.PhaseRT;
import lordano.core.Ellipsometry.Polarization;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.core.Math.Variable;
import lordano.core.Math.VariableUtil;
import lordano.utils.UtilsLeo;

public class EvalSpectraTableModel extends AbstractTableModel {
  
  public static final String[] label = {"Simulation Spectra","Sensitivity Spectra"};
  private static Category logger = Category.getInstance("lordano.utils.table.EvalSpectraTableModel");
  /**
   * Private sorted copy of the parameter names. Its order gives the order of the parameter headers
   * and of the selected flags, so flag i belongs to column m_offset_column + i.
   */
  private Vector param_names;
  /**
   * Kept by reference as handed in. Key "0" holds the main ElliSpectrum, whose type picks the
   * column layout and whose size sets the row count. Key "1" holds a single ElliSpectrum and keys
   * "2" and "3" hold ElliSpectrum arrays; these three are read only when a parameter that needs
   * them is selected.
   */
  private HashMap m_spectra;
  /**
   * Index of the first parameter column. It is 2 after "#" and the variable column, or 3 when the
   * main spectrum's type starts with "OptCnst", because N and K then take columns 1 and 2.
   */
  private int m_offset_column;
  /**
   * Digit count and unit code used to format the variable column. adjustUnitAndSignDigit treats
   * values above 4 as out of range.
   */
  private int m_sign_digit;
  private int m_unit;
  private String[] m_colNames;
  private String[][] m_tableData;
  /**
   * One check-box flag per entry of param_names. setData sets every flag true, and only setValueAt
   * on row 0 or restoreLastCheck changes them afterwards.
   */
  private boolean[] selected;
  private boolean m_isSensitivity;
  /**
   * Index into selected of the parameter most recently unchecked, reset to 0 by setData and read
   * by restoreLastCheck.
   */
  private int m_lastUncheck;
  /**
   * Parameter name and unit suffix taken from the first derivative read in sensitivity mode. They
   * are assigned only while m_sensParam is null, and nothing in this class sets them back to null.
   */
  private String m_sensParam, m_sensUnit;
   
  /**
   * Only stores the inputs through setData. initData or setSensitivity still has to build the
   * headers and grid, because getColumnCount reads m_colNames and would fail on an unbuilt model.
   */
  public EvalSpectraTableModel(HashMap eval_spectra, Vector p_names, int unit, int sign_digit)
  {
     setData(eval_spectra,p_names, unit,sign_digit);
  }
  
  /**
   * The map is kept by reference, but the names vector is cloned, so sortSelected reorders only
   * the copy and not the caller's vector. When p_names is empty, only the map is replaced: the
   * names, flags, unit, digit count and mode from the previous call stay as they were. Otherwise
   * every parameter starts selected and the model returns to plain spectra mode.
   */
  private void setData(HashMap eval_spectra, Vector p_names, int unit, int sign_digit) { 
     m_spectra = eval_spectra;
     if (!p_names.isEmpty()) {
        param_names = (Vector) p_names.clone();
        ElliDerivConstants.sortSelected(param_names);
        selected = new boolean[param_names.size()];
        Arrays.fill(selected,true);
        m_unit = unit;
        m_sign_digit = sign_digit;
        m_isSensitivity = false;
        m_lastUncheck = 0;
     }  
  }
  
  /**
   * Neither rebuilds the grid nor fires a table event. A following initData call is needed before
   * the view shows the new spectra or names.
   */
  public void resetData(HashMap eval_spectra, Vector p_names, int unit, int sign_digit) { 
    setData(eval_spectra, p_names, unit, sign_digit);
  }
  
  public int getSignDigit() {
    return m_sign_digit;
  }
  
  public Vector getParamNames() { return param_names; }
  
  public int getColumnOffset() { return m_offset_column; }
  
  /**
   * Builds a "name,unit" caption for the main spectrum's variable. The type string goes through
   * VariableUtil.checkVariableName, element 1 of the result is used as the name, and
   * UtilsLeo.getUnitLabel turns that name and the current unit code into the unit text after the
   * comma.
   */
  public String getVariableName() {
           
    String var_type = ((ElliSpectrum)m_spectra.get("0")).m_type;
    
    String[] name = VariableUtil.checkVariableName(var_type);
    logger.debug("Variable name="+name[1]);
    String unitLabel = UtilsLeo.getUnitLabel(name[1], m_unit);
              
    return name[1]+","+unitLabel;
  }
  
  /**
   * Rebuilds headers and grid through initData, since the two modes read different component
   * objects and format them differently.
   */
  public void setSensitivity(boolean s) {
    m_isSensitivity = s;
    initData();
  }
  
  /**
   * Returns the same map the model was given, so changes made through it are seen by the next
   * build.
   */
  public HashMap getSpectra() {
    return m_spectra;
  }
  
  public boolean isSensitivity() {
    return m_isSensitivity;
  }
  
  public String getSensitivityParameter() { return m_sensParam; }
  
  public String getSensitivityUnit() {return m_sensUnit; }
  
  /** Returns a Vector of the parameter names which are currently selected
   */  
  public Vector getOutParamNames() {
    // Names come out in the sorted param_names order, which is also the column order. The result
    // is empty when every box is unchecked.
    Vector p_out = new Vector();
    for (int i=0;i<selected.length;i++) 
      if (selected[i]) p_out.add(param_names.get(i));
    return p_out;
  }
  
  /** Returns the first parameter column whose name starts with the given name,
   *  or -1 if there is none
   */
  public int matchNameToColumn(String name) {
    
     // Needs m_colNames from a prior initData. Matching is by prefix, so a short name can hit a
     // longer header that comes first. With headers "#", v, "Ab", "A" and the name "A", column 2
     // is returned, not 3.
     int cols = m_colNames.length;
     // With exactly m_offset_column headers the loop below runs zero times and -1 is returned as
     // well.
     if (cols < m_offset_column) return -1;
    
     for (int i=m_offset_column;i<cols;i++) {
        if (m_colNames[i].startsWith(name)) return i;
     }
      
     return -1;
  }
  
  /**
   * Order matters here. The headers must exist first because both build methods size the grid from
   * m_colNames.length, and units are normalised before the variable column is formatted. The
   * structure event follows because the column count and headers may differ from the previous
   * build.
   */
  public void initData() {
            
    setColumnNames();
    adjustUnitAndSignDigit();
    if (m_isSensitivity) buildSensitivityTableData();
    else buildSpectraTableData();
    
    fireTableStructureChanged();
  }
  
  private void setColumnNames() {

    logger.debug("Setting Column Names");   
    // Only the main spectrum's type decides the layout. Any type starting with "OptCnst" gets
    // separate N and K columns and shifts the parameters one place right.
    String var_name = ((ElliSpectrum)m_spectra.get("0")).m_type;
    m_offset_column = 2;
    if(var_name.startsWith("OptCnst")){
      m_offset_column = 3;
    }   
    if (param_names.isEmpty()) {
      m_colNames = new String[m_offset_column];
    } else {
      m_colNames = new String[m_offset_column+param_names.size()];
    }
    Arrays.fill(m_colNames," ");
    m_colNames[0] = "#";

    if(m_offset_column == 3){
      m_colNames[1] = "N";
      m_colNames[2] = "K";
    }
    else{
      m_colNames[1] = var_name;
    }    
    
    // For an OptCnst spectrum with two parameters p and q, the headers end up as "#", "N", "K", p,
    // q. That makes five columns, with p at index m_offset_column = 3.
    if (param_names.isEmpty()) return;
    int size = param_names.size();
    for (int i=0;i<size;i++) {
      m_colNames[i+m_offset_column] = (String)param_names.get(i);
    }
    logger.debug("Number columns= "+m_colNames.length);
  }
  
  private void adjustUnitAndSignDigit() {
    
    // A unit code or digit count above 4 resets both to the default unit for the variable type and
    // that unit's digit count. For example, a Wavelength spectrum arriving with unit 7 ends up
    // with Wavelength.NM and Wavelength.getSignDigit(NM). A type matching none of the four
    // branches keeps the out-of-range values. The first three types are compared
    // case-insensitively, while OptCnst is matched by a case-sensitive prefix test.
    if ((m_unit > 4)||(m_sign_digit>4)) {
      
      String var_name = ((ElliSpectrum)m_spectra.get("0")).m_type;
      
      if (var_name.equalsIgnoreCase("Wavelength")) {
        m_unit = Wavelength.NM;
        m_sign_digit = Wavelength.getSignDigit(m_unit);
      } else if (var_name.equalsIgnoreCase("Thickness")) {
        m_unit = Thickness.ANGSTROM;
        m_sign_digit = Thickness.getSignDigit(m_unit);
      } else if (var_name.equalsIgnoreCase("Angle")) {
        m_unit = Angle.DEGREE;
        m_sign_digit = Angle.getSignDigit(m_unit);
      } else if (var_name.startsWith("OptCnst")) {
        m_unit = OptCnst.RI_O;
        m_sign_digit = OptCnst.getSignDigit(m_unit);
      }
    }
  }

  /**
   * Reformats only the variable column or columns in place; parameter columns keep their text. A
   * data-changed event is enough because the column layout does not change. The grid must already
   * exist. The digit count comes straight from Variable.getSignDigit, without the range check that
   * initData applies.
   */
  public void updateVarUnit(int unit) {
    m_unit = unit;
    ElliSpectrum spectrum = (ElliSpectrum)m_spectra.get("0");
    m_sign_digit = Variable.getSignDigit(spectrum.m_type, m_unit);
    fillValueColumns(spectrum,1);
    fireTableDataChanged();    
  }
  
  /**
   * Table row r shows spectrum point r - rowOffset. With rowOffset 1 and 50 points, rows 1 to 50
   * are rewritten and row 0 is untouched. OptCnst points put n from getValue1 in column 1 and k
   * from getValue2 in column 2, each with its own digit count, so m_sign_digit is used only for
   * other types. Both build methods repeat this formatting inline, so a change here does not reach
   * them.
   */
  private void fillValueColumns(ElliSpectrum spectrum, int rowOffset) {

    int nRows = spectrum.getSize();
    for (int row=rowOffset;row<nRows+rowOffset;row++) {
      if(spectrum.m_type.startsWith("OptCnst")){
        m_tableData[row][1] = UtilsLeo.trimDoubleToString(((OptCnst)spectrum.getVarObject(row-rowOffset)).getValue1(m_unit),
                                                          OptCnst.getSignDigit(m_unit,"n"));
        m_tableData[row][2] = UtilsLeo.trimDoubleToString(((OptCnst)spectrum.getVarObject(row-rowOffset)).getValue2(m_unit),
                                                          OptCnst.getSignDigit(m_unit,"k"));
      }
      else{
        m_tableData[row][1] = UtilsLeo.trimDoubleToString(spectrum.getVarObject(row-rowOffset).getValue1(m_unit),m_sign_digit);
      }
    } 

  }

  private void buildSpectraTableData() {
    
    ElliSpectrum nrs = null;
    ElliSpectrum[] ts = null;
    ElliSpectrum[] abs = null;
    
    // Fills the grid in simulated-value mode. Each auxiliary spectrum is fetched only when a
    // parameter that reads it is selected, and any reference not fetched stays null for the whole
    // loop.
    ElliSpectrum spectrum = (ElliSpectrum)m_spectra.get("0");
    // Key "1" is read only for NR, whose cell later takes component 4 of this spectrum's value
    // object.
    if (param_names.contains(ElliDerivConstants.NR_LBL)) nrs = (ElliSpectrum)m_spectra.get("1");
    // NT reads ts[1]; every other transmission-side column below reads ts[0]. Those columns rely
    // on specHasMatchedParameters(param_names, 2) being true whenever one of them is selected,
    // since only then is ts fetched.
    if ((param_names.contains(ElliDerivConstants.NT_LBL))||(ElliDerivConstants.specHasMatchedParameters(param_names,2)))
                                                                   ts = (ElliSpectrum[])m_spectra.get("2");
    // Of the array at key "3", abs[0] feeds NA, abs[1] feeds both AP and A, and abs[2] feeds AS.
    if ((param_names.contains(ElliDerivConstants.A_LBL))||(param_names.contains(ElliDerivConstants.NA_LBL))
                  ||(param_names.contains(ElliDerivConstants.AP_LBL))||(param_names.contains(ElliDerivConstants.AS_LBL))) 
                                                                   abs = (ElliSpectrum[])m_spectra.get("3");
    int nRows = spectrum.getSize();
    int rowOffset = 1;
    // One extra row sits on top for the check boxes. For example, 100 points give a 101-row grid
    // whose row 0 is never written and stays null, while getValueAt answers that row's parameter
    // cells from selected instead.
    m_tableData =  new String[nRows+rowOffset][m_colNames.length];
    int col_idx = 0;
    for(int row=rowOffset;row<nRows+rowOffset;row++) {
      // col_idx counts the parameter columns already written in this row. It restarts at 0 so each
      // row begins at m_offset_column.
      col_idx = 0;
      // The index column shows the table row, so spectrum point 0 is numbered 1.
      m_tableData[row][0] = String.valueOf(row);
      if(spectrum.m_type.startsWith("OptCnst")){
        m_tableData[row][1] = UtilsLeo.trimDoubleToString(((OptCnst)spectrum.getVarObject(row-rowOffset)).getValue1(m_unit),
                                                          OptCnst.getSignDigit(m_unit,"n"));
        m_tableData[row][2] = UtilsLeo.trimDoubleToString(((OptCnst)spectrum.getVarObject(row-rowOffset)).getValue2(m_unit),
                                                          OptCnst.getSignDigit(m_unit,"k"));
      }
      else{
        m_tableData[row][1] = UtilsLeo.trimDoubleToString(spectrum.getVarObject(row-rowOffset).getValue1(m_unit),m_sign_digit);
      }
      // Each selected parameter fills the next free parameter column in the fixed order of these
      // checks; it does not look up its own header. Headers follow the sorted param_names, so
      // values sit under the right header only while sortSelected orders names the same way as
      // this sequence. A new parameter needs a block placed accordingly here and in
      // buildSensitivityTableData.
      if (param_names.contains(ElliDerivConstants.NR_LBL)) {
        // Each block reads one numbered component of the point's value object via getValue and
        // formats it with a digit count taken from that component or its class. The byte arguments
        // are passed through unchanged.
        Reflectance nr = (Reflectance)nrs.getValueObject(row-rowOffset).getValue(4);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(nr.getValue2((byte)20),nr.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.R_LBL)) {
        // R reads component 1 with the no-argument getValue2, while Rp and Rs below read
        // components 4 and 5 with getValue2((byte)20).
        Reflectance rsp = (Reflectance)spectrum.getValueObject(row-rowOffset).getValue(1);
        double rs = rsp.getValue2();
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(rs,Reflectance.getSDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.DELTA_LBL)) {
        // Delta and Psi read components 6 and 7 through getValue2((byte)1). The Cos and Tan
        // columns below read the same two components through getValue() and use different digit
        // counts.
        m_tableData[row][m_offset_column+col_idx]
          = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(6).getValue2((byte)1),ElliAngle.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PSI_LBL)) {
        m_tableData[row][m_offset_column+col_idx]
          = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(7).getValue2((byte)1),ElliAngle.getSDigit((byte)1));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.COS_LBL)) {
        ElliAngle ellia = (ElliAngle)spectrum.getValueObject(row-rowOffset).getValue(6);
        m_tableData[row][m_offset_column+col_idx]
          = UtilsLeo.trimDoubleToString(ellia.getValue(),ElliAngle.getSDigit((byte)2));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TAN_LBL)) {
        ElliAngle ellia = (ElliAngle)spectrum.getValueObject(row-rowOffset).getValue(7);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(ellia.getValue(),ElliAngle.getSDigit((byte)3));
        ++col_idx;
      }
	  if (param_names.contains(ElliDerivConstants.X_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(14).getValue2(),XY_Parameter.getSDigit((byte)0));
        ++col_idx;
	  } 
      if (param_names.contains(ElliDerivConstants.Y_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(15).getValue2(),XY_Parameter.getSDigit((byte)1));
        ++col_idx;
      }
	  if (param_names.contains(ElliDerivConstants.RP_LBL)) {
        Reflectance rpt = (Reflectance)spectrum.getValueObject(row-rowOffset).getValue(4);
        double rp = rpt.getValue2((byte)20);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(rp,rpt.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.RS_LBL)) {
        Reflectance rst = (Reflectance)spectrum.getValueObject(row-rowOffset).getValue(5);
        double rs = rst.getValue2((byte)20);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(rs,rst.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.NT_LBL)) {
        // NT is the only column read from ts[1]. It uses component 8, the same index TP uses on
        // ts[0].
        Transmittance nt = (Transmittance)ts[1].getValueObject(row-rowOffset).getValue(8);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(nt.getValue2((byte)20),nt.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TP_LBL)) {
        ElliVariable mp = (ElliVariable)ts[0].getValueObject(row-rowOffset);
        Transmittance tp = (Transmittance)mp.getValue(8);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(tp.getValue2((byte)20),tp.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TS_LBL)) {
        Transmittance tt = (Transmittance)ts[0].getValueObject(row-rowOffset).getValue(9);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(tt.getValue2((byte)20),tt.getSignDigit((byte)20));
        ++col_idx;
      } 
      if (param_names.contains(ElliDerivConstants.T_LBL)) {
        // The T column averages the two values of components 8 and 9 of ts[0]. For instance, 0.8
        // and 0.6 give (0.8 + 0.6) / 2.0 = 0.7, formatted with the digit count of component 9.
        Transmittance tts = (Transmittance)ts[0].getValueObject(row-rowOffset).getValue(9);
        Transmittance ttp = (Transmittance)ts[0].getValueObject(row-rowOffset).getValue(8);
        double t_mean = ((ttp.getValue2((byte)20)+tts.getValue2((byte)20))/2.0);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(t_mean,tts.getSignDigit((byte)20));
        ++col_idx;
      } 
      if (param_names.contains(ElliDerivConstants.NA_LBL)) {
        // NA uses component 11 of abs[0], AP the same index on abs[1], A component 3 of abs[1],
        // and AS component 10 of abs[2].
        Absorption na = (Absorption)abs[0].getValueObject(row-rowOffset).getValue(11);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(na.getValue2((byte)20),na.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.AP_LBL)) {
        Absorption ap = (Absorption)abs[1].getValueObject(row-rowOffset).getValue(11);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(ap.getValue2((byte)20),ap.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A_LBL)) {
        Absorption a = (Absorption)abs[1].getValueObject(row-rowOffset).getValue(3);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(a.getValue2((byte)20),a.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.AS_LBL)) {
        Absorption as = (Absorption)abs[2].getValueObject(row-rowOffset).getValue(10);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(as.getValue2((byte)20),as.getSignDigit((byte)20));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_RP_LBL)) {
        // All four phase columns format with PhaseRT.getSDigit((byte)1). Rp and Rs phases read
        // components 20 and 21 of the main spectrum; Tp and Ts phases read 22 and 23 of ts[0].
        PhaseRT phase_pps = (PhaseRT)spectrum.getValueObject(row-rowOffset).getValue(20);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(phase_pps.getValue2(),PhaseRT.getSDigit((byte)1));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_RS_LBL)) {
        PhaseRT phse_pps = (PhaseRT)spectrum.getValueObject(row-rowOffset).getValue(21);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(phse_pps.getValue2(),PhaseRT.getSDigit((byte)1));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_TP_LBL)) {
        PhaseRT phase_pps = (PhaseRT)ts[0].getValueObject(row-rowOffset).getValue(22);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(phase_pps.getValue2(),PhaseRT.getSDigit((byte)1));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_TS_LBL)) {
        PhaseRT phase_pps = (PhaseRT)ts[0].getValueObject(row-rowOffset).getValue(23);
        m_tableData[row][m_offset_column+col_idx] 
          = UtilsLeo.trimDoubleToString(phase_pps.getValue2(),PhaseRT.getSDigit((byte)1));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.DELTA_T_LBL)) {
        // The transmission-side Delta and Psi use components 24 and 25 of ts[0]. The Cos and Tan
        // variants below read those same components with getValue2((byte)100).
        m_tableData[row][m_offset_column+col_idx]
          = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(24).getValue2((byte)1),ElliAngle.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PSI_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx]
          = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(25).getValue2((byte)1),ElliAngle.getSDigit((byte)1));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.COS_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx]
          = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(24).getValue2((byte)100),ElliAngle.getSDigit((byte)2));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TAN_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx]
          = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(25).getValue2((byte)100),ElliAngle.getSDigit((byte)3));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.X_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(29).getValue2(),XY_Parameter.getSDigit((byte)0));
        ++col_idx;
	  }
      if (param_names.contains(ElliDerivConstants.Y_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(30).getValue2(),XY_Parameter.getSDigit((byte)1));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.ALPHA_LBL)) {
        // Each generic parameter appears twice: the plain label reads a component of the main
        // spectrum (31, 32, 35 to 38), and the _T label reads ts[0] (33, 34, 39 to 42). All use
        // GenericElliParameter.getSDigit((byte)0).
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(31).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.ALPHA_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(33).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.BETA_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(32).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.BETA_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(34).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A2_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(35).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A2_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(39).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B2_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(36).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B2_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(40).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A4_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(37).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A4_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(41).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B4_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(spectrum.getValueObject(row-rowOffset).getValue(38).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B4_T_LBL)) {
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(ts[0].getValueObject(row-rowOffset).getValue(42).getValue2(),GenericElliParameter.getSDigit((byte)0));
        ++col_idx;
      }
	  if (param_names.contains(ElliDerivConstants.POLARIZATION_LBL)) {
        // Polarization, read from component 19, is formatted with a fixed count of 3 digits rather
        // than one supplied by the component.
        Polarization degp = (Polarization)spectrum.getValueObject(row-rowOffset).getValue(19);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(degp.getValue2((byte) 20),3);
        ++col_idx;
	  }
    }
  }

  private void buildSensitivityTableData() {
    
    ElliSpectrum nrs = null;
    ElliSpectrum[] ts = null;
    ElliSpectrum[] abs = null;
    
    // Same column layout and auxiliary lookups as buildSpectraTableData, but every value object is
    // cast to Deriv. A spectrum whose points are not Deriv instances throws ClassCastException, so
    // the map must hold derivative spectra whenever this mode is on.
    ElliSpectrum spectrum = (ElliSpectrum)m_spectra.get("0");
    if (param_names.contains(ElliDerivConstants.NR_LBL)) nrs = (ElliSpectrum)m_spectra.get("1");
    if ((param_names.contains(ElliDerivConstants.NT_LBL))||(ElliDerivConstants.specHasMatchedParameters(param_names,2)))
                                                                   ts = (ElliSpectrum[])m_spectra.get("2");
    if ((param_names.contains(ElliDerivConstants.A_LBL))||(param_names.contains(ElliDerivConstants.AP_LBL)) 
                  ||(param_names.contains(ElliDerivConstants.AS_LBL))||(param_names.contains(ElliDerivConstants.NA_LBL)))
                                                                   abs = (ElliSpectrum[])m_spectra.get("3");
    int nRows = spectrum.getSize();
    int rowOffset = 1;
    m_tableData =  new String[nRows+rowOffset][m_colNames.length];
    int col_idx = 0;
    // Rows, the index column and the variable column are written exactly as in the plain build.
    // Only the parameter cells differ.
    for(int row=rowOffset;row<nRows+rowOffset;row++) {
      col_idx = 0;
      m_tableData[row][0] = String.valueOf(row);
      if(spectrum.m_type.startsWith("OptCnst")){
        m_tableData[row][1] = UtilsLeo.trimDoubleToString(((OptCnst)spectrum.getVarObject(row-rowOffset)).getValue1(m_unit),
                                                          OptCnst.getSignDigit(m_unit,"n"));
        m_tableData[row][2] = UtilsLeo.trimDoubleToString(((OptCnst)spectrum.getVarObject(row-rowOffset)).getValue2(m_unit),
                                                          OptCnst.getSignDigit(m_unit,"k"));
      }
      else{
        m_tableData[row][1] = UtilsLeo.trimDoubleToString(spectrum.getVarObject(row-rowOffset).getValue1(m_unit),m_sign_digit);
      }
      if (param_names.contains(ElliDerivConstants.NR_LBL)) {
        // Several component indexes differ from the plain build. NR reads 16 here against 4 there,
        // COS and TAN read 12 and 13 against 6 and 7, NT 17 against 8, NA 18 against 11, and COS_T
        // and TAN_T 27 and 28 against 24 and 25.
        Deriv nr = (Deriv)nrs.getValueObject(row-rowOffset);
        DerivElliVariable nr_deriv = (DerivElliVariable)nr.getValue(16);
        // Math.abs drops the sign, so derivatives of -0.004 and 0.004 show the same text. Each
        // cell uses the digit count of its own DerivElliVariable.
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(nr_deriv.getValue(-1,-1)),nr_deriv.getSignDigit());
        // Only the first derivative read sets these fields, namely the first selected parameter of
        // row 1; the null test makes every later cell skip it. The unit is the label from its
        // colon onward, colon included, so a label "d:nm" gives ":nm". A label without a colon
        // makes indexOf return -1, and substring then throws.
        if (m_sensParam == null) {
          m_sensParam = nr_deriv.getNameParam();
          m_sensUnit = nr_deriv.getLabel().substring(nr_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.R_LBL)) {
        Deriv r = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable r_deriv = (DerivElliVariable)r.getValue(1);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(r_deriv.getValue(-1,-1)),r_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = r_deriv.getNameParam();
          m_sensUnit = r_deriv.getLabel().substring(r_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.DELTA_LBL)) {
        Deriv delta = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable delta_deriv = (DerivElliVariable)delta.getValue(6);
        m_tableData[row][m_offset_column+col_idx]
            = UtilsLeo.trimDoubleToString(Math.abs(delta_deriv.getValue(-1,-1)),delta_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = delta_deriv.getNameParam();
          m_sensUnit = delta_deriv.getLabel().substring(delta_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PSI_LBL)) {
        Deriv psi = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable psi_deriv = (DerivElliVariable)psi.getValue(7);
        m_tableData[row][m_offset_column+col_idx]
            = UtilsLeo.trimDoubleToString(Math.abs(psi_deriv.getValue(-1,-1)),psi_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = psi_deriv.getNameParam();
          m_sensUnit = psi_deriv.getLabel().substring(psi_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.COS_LBL)) {
        Deriv cos = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable cos_deriv = (DerivElliVariable)cos.getValue(12);
        m_tableData[row][m_offset_column+col_idx]
            = UtilsLeo.trimDoubleToString(Math.abs(cos_deriv.getValue(-1,-1)),cos_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = cos_deriv.getNameParam();
          m_sensUnit = cos_deriv.getLabel().substring(cos_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TAN_LBL)) {
        Deriv tan = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable tan_deriv = (DerivElliVariable)tan.getValue(13);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(tan_deriv.getValue(-1,-1)),tan_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = tan_deriv.getNameParam();
          m_sensUnit = tan_deriv.getLabel().substring(tan_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.X_LBL)) {
        Deriv x = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable x_deriv = (DerivElliVariable)x.getValue(14);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(x_deriv.getValue(-1,-1)),x_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = x_deriv.getNameParam();
          m_sensUnit = x_deriv.getLabel().substring(x_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
	  } 
      if (param_names.contains(ElliDerivConstants.Y_LBL)) {
        Deriv y = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable y_deriv = (DerivElliVariable)y.getValue(15);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(y_deriv.getValue(-1,-1)),y_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = y_deriv.getNameParam();
          m_sensUnit = y_deriv.getLabel().substring(y_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
	  if (param_names.contains(ElliDerivConstants.RP_LBL)) {
        Deriv rp = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable rp_deriv = (DerivElliVariable)rp.getValue(4);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(rp_deriv.getValue(-1,-1)),rp_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = rp_deriv.getNameParam();
          m_sensUnit = rp_deriv.getLabel().substring(rp_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.RS_LBL)) {
        Deriv rs = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable rs_deriv = (DerivElliVariable)rs.getValue(5);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(rs_deriv.getValue(-1,-1)),rs_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = rs_deriv.getNameParam();
          m_sensUnit = rs_deriv.getLabel().substring(rs_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.NT_LBL)) {
        // NT is again the only column taken from ts[1]. All other transmission-side derivatives
        // below come from ts[0].
        Deriv nt = (Deriv)ts[1].getValueObject(row-rowOffset);
        DerivElliVariable nt_deriv = (DerivElliVariable)nt.getValue(17);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(nt_deriv.getValue(-1,-1)),nt_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = nt_deriv.getNameParam();
          m_sensUnit = nt_deriv.getLabel().substring(nt_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TP_LBL)) {
        Deriv tp = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable tp_deriv = (DerivElliVariable)tp.getValue(8);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(tp_deriv.getValue(-1,-1)),tp_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = tp_deriv.getNameParam();
          m_sensUnit = tp_deriv.getLabel().substring(tp_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TS_LBL)) {
        Deriv ts_deriv = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable ts_p = (DerivElliVariable)ts_deriv.getValue(9);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(ts_p.getValue(-1,-1)),ts_p.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = ts_p.getNameParam();
          m_sensUnit = ts_p.getLabel().substring(ts_p.getLabel().indexOf(":"));
        }
        ++col_idx;
      } 
      // T reads component 2 of ts[0] directly, rather than averaging two components as the plain
      // build does.
      if (param_names.contains(ElliDerivConstants.T_LBL)) {
        Deriv t_deriv = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable t_p = (DerivElliVariable)t_deriv.getValue(2);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(t_p.getValue(-1,-1)),t_p.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = t_p.getNameParam();
          m_sensUnit = t_p.getLabel().substring(t_p.getLabel().indexOf(":"));
        }
        ++col_idx;
      } 
      if (param_names.contains(ElliDerivConstants.NA_LBL)) {
        // The derivative absorption columns use the same array slots as the plain build: abs[0]
        // for NA, abs[1] for AP and A, and abs[2] for AS.
        Deriv na = (Deriv)abs[0].getValueObject(row-rowOffset);
        DerivElliVariable na_deriv = (DerivElliVariable)na.getValue(18);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(na_deriv.getValue(-1,-1)),na_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = na_deriv.getNameParam();
          m_sensUnit = na_deriv.getLabel().substring(na_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.AP_LBL)) {
        Deriv ap = (Deriv)abs[1].getValueObject(row-rowOffset);
        DerivElliVariable ap_deriv = (DerivElliVariable)ap.getValue(11);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(ap_deriv.getValue(-1,-1)),ap_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = ap_deriv.getNameParam();
          m_sensUnit = ap_deriv.getLabel().substring(ap_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A_LBL)) {
        Deriv a = (Deriv)abs[1].getValueObject(row-rowOffset);
        DerivElliVariable a_deriv = (DerivElliVariable)a.getValue(3);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(a_deriv.getValue(-1,-1)),a_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = a_deriv.getNameParam();
          m_sensUnit = a_deriv.getLabel().substring(a_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.AS_LBL)) {
        Deriv as = (Deriv)abs[2].getValueObject(row-rowOffset);
        DerivElliVariable as_deriv = (DerivElliVariable)as.getValue(10);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(as_deriv.getValue(-1,-1)),as_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = as_deriv.getNameParam();
          m_sensUnit = as_deriv.getLabel().substring(as_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_RP_LBL)) {
        Deriv prp = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable prp_deriv = (DerivElliVariable)prp.getValue(20);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(prp_deriv.getValue(-1,-1)),prp_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = prp_deriv.getNameParam();
          m_sensUnit = prp_deriv.getLabel().substring(prp_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_RS_LBL)) {
        Deriv prs = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable prs_deriv = (DerivElliVariable)prs.getValue(21);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(prs_deriv.getValue(-1,-1)),prs_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = prs_deriv.getNameParam();
          m_sensUnit = prs_deriv.getLabel().substring(prs_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_TP_LBL)) {
        Deriv prp = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable ptp_deriv = (DerivElliVariable)prp.getValue(22);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(ptp_deriv.getValue(-1,-1)),ptp_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = ptp_deriv.getNameParam();
          m_sensUnit = ptp_deriv.getLabel().substring(ptp_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PHASE_TS_LBL)) {
        Deriv pts = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable pts_deriv = (DerivElliVariable)pts.getValue(23);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(pts_deriv.getValue(-1,-1)),pts_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = pts_deriv.getNameParam();
          m_sensUnit = pts_deriv.getLabel().substring(pts_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.DELTA_T_LBL)) {
        Deriv delta = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable delta_deriv = (DerivElliVariable)delta.getValue(24);
        m_tableData[row][m_offset_column+col_idx]
            = UtilsLeo.trimDoubleToString(Math.abs(delta_deriv.getValue(-1,-1)),delta_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = delta_deriv.getNameParam();
          m_sensUnit = delta_deriv.getLabel().substring(delta_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.PSI_T_LBL)) {
        Deriv psi = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable psi_deriv = (DerivElliVariable)psi.getValue(25);
        m_tableData[row][m_offset_column+col_idx]
            = UtilsLeo.trimDoubleToString(Math.abs(psi_deriv.getValue(-1,-1)),psi_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = psi_deriv.getNameParam();
          m_sensUnit = psi_deriv.getLabel().substring(psi_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.COS_T_LBL)) {
        Deriv psi = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable cos_deriv = (DerivElliVariable)psi.getValue(27);
        m_tableData[row][m_offset_column+col_idx]
            = UtilsLeo.trimDoubleToString(Math.abs(cos_deriv.getValue(-1,-1)),cos_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = cos_deriv.getNameParam();
          m_sensUnit = cos_deriv.getLabel().substring(cos_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.TAN_T_LBL)) {
        Deriv psi = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable tan_deriv = (DerivElliVariable)psi.getValue(28);
        m_tableData[row][m_offset_column+col_idx]
            = UtilsLeo.trimDoubleToString(Math.abs(tan_deriv.getValue(-1,-1)),tan_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = tan_deriv.getNameParam();
          m_sensUnit = tan_deriv.getLabel().substring(tan_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.X_T_LBL)) {
        Deriv x_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable x_t_deriv = (DerivElliVariable)x_t.getValue(29);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(x_t_deriv.getValue(-1,-1)),x_t_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = x_t_deriv.getNameParam();
          m_sensUnit = x_t_deriv.getLabel().substring(x_t_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
	  }
      if (param_names.contains(ElliDerivConstants.Y_T_LBL)) {
        Deriv y_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable y_t_deriv = (DerivElliVariable)y_t.getValue(30);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(y_t_deriv.getValue(-1,-1)),y_t_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = y_t_deriv.getNameParam();
          m_sensUnit = y_t_deriv.getLabel().substring(y_t_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      // The generic parameter derivatives use the same component indexes as the plain build, main
      // spectrum for the plain labels and ts[0] for the _T labels.
      if (param_names.contains(ElliDerivConstants.ALPHA_LBL)) {
        Deriv alpha = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable al_deriv = (DerivElliVariable)alpha.getValue(31);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(al_deriv.getValue(-1,-1)),al_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = al_deriv.getNameParam();
          m_sensUnit = al_deriv.getLabel().substring(al_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.ALPHA_T_LBL)) {
        Deriv alpha_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable alt_deriv = (DerivElliVariable)alpha_t.getValue(33);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(alt_deriv.getValue(-1,-1)),alt_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = alt_deriv.getNameParam();
          m_sensUnit = alt_deriv.getLabel().substring(alt_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.BETA_LBL)) {
        Deriv beta = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable be_deriv = (DerivElliVariable)beta.getValue(32);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(be_deriv.getValue(-1,-1)),be_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = be_deriv.getNameParam();
          m_sensUnit = be_deriv.getLabel().substring(be_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.BETA_T_LBL)) {
        Deriv beta_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable btd_deriv = (DerivElliVariable)beta_t.getValue(34);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(btd_deriv.getValue(-1,-1)),btd_deriv.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = btd_deriv.getNameParam();
          m_sensUnit = btd_deriv.getLabel().substring(btd_deriv.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A2_LBL)) {
        Deriv a2 = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable a2d = (DerivElliVariable)a2.getValue(35);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(a2d.getValue(-1,-1)),a2d.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = a2d.getNameParam();
          m_sensUnit = a2d.getLabel().substring(a2d.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A2_T_LBL)) {
        Deriv a2_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable a2t = (DerivElliVariable)a2_t.getValue(39);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(a2t.getValue(-1,-1)),a2t.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = a2t.getNameParam();
          m_sensUnit = a2t.getLabel().substring(a2t.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B2_LBL)) {
        Deriv b2 = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable b2d = (DerivElliVariable)b2.getValue(36);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(b2d.getValue(-1,-1)),b2d.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = b2d.getNameParam();
          m_sensUnit = b2d.getLabel().substring(b2d.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B2_T_LBL)) {
        Deriv b2_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable b2t = (DerivElliVariable)b2_t.getValue(40);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(b2t.getValue(-1,-1)),b2t.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = b2t.getNameParam();
          m_sensUnit = b2t.getLabel().substring(b2t.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A4_LBL)) {
        Deriv a4 = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable a4d = (DerivElliVariable)a4.getValue(37);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(a4d.getValue(-1,-1)),a4d.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = a4d.getNameParam();
          m_sensUnit = a4d.getLabel().substring(a4d.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.A4_T_LBL)) {
        Deriv a4_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable a4t = (DerivElliVariable)a4_t.getValue(41);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(a4t.getValue(-1,-1)),a4t.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = a4t.getNameParam();
          m_sensUnit = a4t.getLabel().substring(a4t.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B4_LBL)) {
        Deriv b4 = (Deriv)spectrum.getValueObject(row-rowOffset);
        DerivElliVariable b4d = (DerivElliVariable)b4.getValue(38);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(b4d.getValue(-1,-1)),b4d.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = b4d.getNameParam();
          m_sensUnit = b4d.getLabel().substring(b4d.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
      if (param_names.contains(ElliDerivConstants.B4_T_LBL)) {
        Deriv b4_t = (Deriv)ts[0].getValueObject(row-rowOffset);
        DerivElliVariable b4t = (DerivElliVariable)b4_t.getValue(42);
        m_tableData[row][m_offset_column+col_idx] 
            = UtilsLeo.trimDoubleToString(Math.abs(b4t.getValue(-1,-1)),b4t.getSignDigit());
        if (m_sensParam == null) {
          m_sensParam = b4t.getNameParam();
          m_sensUnit = b4t.getLabel().substring(b4t.getLabel().indexOf(":"));
        }
        ++col_idx;
      }
    }
  }
  
  public int getColumnCount() {
    // Valid only after initData, since m_colNames is created there.
    return m_colNames.length;
  }
  
  public String getColumnName(int column) {
    return m_colNames[column];
  }
  
  public int getRowCount() {
      
	  // Counts the check-box row too: a spectrum of n points yields n + 1 rows once built, and 0
	  // before any build.
	  int rows = 0;
	  if (m_tableData != null) rows = m_tableData.length;
	  return rows;
  }
  
  public Object getValueAt(int row, int column) {
    // Row 0 parameter cells report their flag as a Boolean taken from selected[column -
    // m_offset_column]; for example, column 4 with offset 3 reads flag 1. Other cells return the
    // grid string. For row 0 below the offset that string is null, since the build never writes
    // that row.
    if ((row==0)&&(column>=m_offset_column)) return new Boolean(selected[column-m_offset_column]);
    String ret_s;
    if (m_tableData == null) ret_s = "";
    else ret_s = m_tableData[row][column];
    return ret_s;
  }
  
  public void setValueAt(Object val, int row, int column) {
    // Only row 0 parameter cells are stored, and val must be a Boolean. Unchecking records the
    // flag index in m_lastUncheck, while checking leaves it alone. Values for any other cell are
    // dropped.
    if ((row==0)&&(column>=m_offset_column)) {
      selected[column-m_offset_column] = ((Boolean)val).booleanValue();
      if (!selected[column-m_offset_column]) m_lastUncheck = column-m_offset_column;
    }
  }
  
  public void restoreLastCheck() {
    // Sets the most recently unchecked flag back to true. If no box has been unchecked since
    // setData, flag 0 is set. No table event is fired here.
    selected[m_lastUncheck] = true;
  }
  
  public boolean isCellEditable(int row, int column) {
    boolean ret_val = false;
    // Every row 0 cell except the index column reports editable. This includes the variable
    // columns below m_offset_column, whose values setValueAt does not store.
    if ((row==0)&&(column>0)) ret_val = true;
    return ret_val;
  }

}
