/*
 * Shows measured spectra as an eight-column Swing table and turns the user's edits and typed rows
 * back into spectra. setSpectra flattens each spectrum into text rows through buildTableData,
 * fillSpectrumRows and fillRowInfo. mapSpecToRows records the first and last row of each spectrum,
 * so mapRowToPoint can find the spectrum and point behind any row. setValueAt writes text cells
 * and flags each changed cell in m_editMap. getSpectra or setDataToSpec then hand those flags to
 * DataAnalyzer, which validates them, writes edits of loaded rows into their spectra, and sends
 * rows at or past m_loadedRows to ManualDataConverter, whose new spectra appendSpectra joins to
 * m_spectra before the table is rebuilt.
 */
package lordano.utils.table;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;
import lordano.utils.Sorter;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

/**
 * Every cell is backed by m_tableData, a grid of strings; the Use column is kept as the text of a
 * boolean and becomes a Boolean only in getValueAt.
 */
public class MeasSpectraTableModel extends AbstractTableModel {
	
	private static Category logger = Category
			.getInstance("lordano.utils.table.MeasSpectraTableModel");

	/**
	 * Labels are matched by position, not by name: validateCell picks a value range, and
	 * convertToSpectra picks a point kind, from the index at which a row's Parameter text is found
	 * here, so reordering entries changes both.
	 */
	public static final String[] ParametersList =
	{
         ElliDerivConstants.R_LBL,
		 ElliDerivConstants.RP_LBL,
		 ElliDerivConstants.RS_LBL,
		 ElliDerivConstants.DELTA_LBL,
		 ElliDerivConstants.PSI_LBL,
		 ElliDerivConstants.COS_LBL,
		 ElliDerivConstants.TAN_LBL,
		 ElliDerivConstants.X_LBL,
		 ElliDerivConstants.Y_LBL,
		 ElliDerivConstants.RP_LBL,
		 ElliDerivConstants.T_LBL, 
		 ElliDerivConstants.TP_LBL, 
		 ElliDerivConstants.TS_LBL,
		 ElliDerivConstants.PHASE_RP_LBL,
		 ElliDerivConstants.PHASE_RS_LBL,
		 ElliDerivConstants.PHASE_TP_LBL,
		 ElliDerivConstants.PHASE_TS_LBL,
		 ElliDerivConstants.DELTA_T_LBL,
	     ElliDerivConstants.PSI_T_LBL,
	     ElliDerivConstants.COS_T_LBL,
	     ElliDerivConstants.TAN_T_LBL,
	     ElliDerivConstants.X_T_LBL,
	     ElliDerivConstants.Y_T_LBL,
    };
	/**
	 * Row count of the blank grid made by resetTableData; getRowCount also reports it when
	 * m_tableData is null.
	 */
	static int DEFAULT_ROW_COUNT = 15;

	/**
	 * Column indexes into each m_tableData row, in the same order as COLUMN_NAMES; the flag arrays
	 * in m_editMap use the same indexes.
	 */
	public static final int NUMBER = 0;

	public static final int USE = 1;

	public static final int WAVELENGTH = 2;

	public static final int AOI = 3;

	public static final int PARAMETER = 4;

	public static final int VALUE = 5;

	public static final int SD = 6;

	public static final int WEIGHT = 7;

	/**
	 * Header text; its length sets the column count and the length of each row's edit-flag array.
	 */
	private static String[] COLUMN_NAMES =
	{
         "#",
            "Use",
            "Wavelength, nm",
            "AOI, deg",
            "Parameter",
            "Value",
            "S.D.",
            "Weight"
    };
    
    /**
     * Spectra behind the loaded rows, or null until setSpectra or a successful append;
     * appendSpectra replaces the array rather than growing it.
     */
    private ElliSpectrum[] m_spectra;
    /**
     * One String[8] per row, indexed by the column constants; rebuilt from m_spectra on each
     * refresh, so typed text lasts only until the next rebuild.
     */
    private String[][] m_tableData;
    /**
     * Rows below this index came from m_spectra; rows at or past it count as typed-in new data for
     * isCellEditable, setValueAt and updateSpectra.
     */
    private int m_loadedRows;
    /**
     * Keys are row numbers as decimal strings; values are boolean arrays with one flag per column,
     * set for each cell changed since the row was last converted.
     */
    private HashMap m_editMap;
    private int m_sign_digit = 2;
    /**
     * Set by each accepted edit; getSpectra runs the conversion only while it is true.
     */
    private boolean m_isChanged;
    /**
     * While false, isCellEditable allows no cell, and setValueAt takes only Use, SD and weight.
     */
    private boolean m_editable;
    private int[][] m_rowSpecMap; //mapping between rows and spectra for user convinience
    /**
     * Validator and edit applier working on this model's fields; a fresh one is made on each
     * rebuild, which also resets its change flags.
     */
    private DataAnalyzer m_analyzer; 


	/**
	 * Builds the blank state first and then fills it from the given spectra, so edit flags start
	 * empty.
	 */
	public MeasSpectraTableModel(ElliSpectrum[] spectrums)
	{
		this();
		setSpectra(spectrums);
	}

	/**
	 * Leaves a blank grid of DEFAULT_ROW_COUNT rows with no spectra; m_loadedRows is 0, so every
	 * row counts as new input.
	 */
	public MeasSpectraTableModel()
	{
		init();
    }
    
    /**
     * Shared by the constructor and clear; it drops all edit flags and the spectra reference but
     * leaves m_rowSpecMap and m_analyzer as they are.
     */
    private void init() {
        m_isChanged = false;
        m_editable = false;
        m_spectra = null;
        m_editMap = new HashMap();
        resetTableData();
        m_loadedRows = 0;
    }
    public boolean isTableEditable() {
        return m_editable;
    }
    public void setEditable(boolean flag) {
        m_editable=flag;
    }
    /**
     * Sums the row counts of spectra 0 through specIndex with the same per-type rule as
     * buildTableData, so the result matches the rows that method wrote. Example: an ellipsometry
     * spectrum of 3 points followed by a 4-point spectrum of another single-row type gives {0, 5}
     * for index 0 and {6, 9} for index 1. Returns null with no spectra; specIndex must be below
     * the number of spectra.
     */
    public int[] getRowRange(int specIndex) {
        int[] rowRange = null;
        int start = 0;
        if (m_spectra != null) {
            rowRange = new int[2];
            for (int i = 0; i <= specIndex; i++) {
                rowRange[0] = start;
                // Ellipsometry (case-insensitive) and ELLIPS_T_LBL take two rows per point, T one
                // per selected parameter.
                if (m_spectra[i].m_valueType
                        .equalsIgnoreCase("ellipsometry")
						|| m_spectra[i].m_valueType
								.equals(ElliDerivConstants.ELLIPS_T_LBL)) {
                    start += 2 * m_spectra[i].getSize(); 
                } else if (m_spectra[i].m_valueType.equals(ElliDerivConstants.T_LBL)) {
                    start += m_spectra[i].getSelectParam().size() * m_spectra[i].getSize();
                } else {
                    start += m_spectra[i].getSize();
                }
                rowRange[1] = start - 1;
            }
        }
        return rowRange;
    }
    /**
     * Grows the grid by one row at the end, copying every existing row, and switches editing on.
     * The new row's index is at least m_loadedRows, so updateSpectra treats it as new data.
     */
    public void addRow() {
        int rows = getRowCount();
        int cols = COLUMN_NAMES.length;
        String[][] temp = new String[rows + 1][cols];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(m_tableData[i], 0, temp[i], 0, cols);
        }
        // Blank text keeps setValueAt's comparisons of SD and weight with the empty string from
        // meeting null.
        Arrays.fill(temp[rows], "");
        temp[rows][USE] = "false";
        m_tableData = temp;
        m_editable = true;
        fireTableRowsInserted(rows, rows);
    }

    /**
     * Returns to the blank grid. The superclass event is fired because the overriding
     * fireTableDataChanged would rebuild from null spectra and set m_loadedRows to the blank
     * grid's length, making the blank rows count as loaded.
     */
    public void clear() {
        init();        
        super.fireTableDataChanged();
    }

	/**
	 * Replaces the shown spectra, rebuilds all rows and turns editing off. The superclass event is
	 * used because buildTableData has already run here, and the override would build the rows a
	 * second time.
	 */
	public void setSpectra(ElliSpectrum[] spectrums)
	{
		m_spectra = spectrums;
		buildTableData();
		m_editable = false;
        super.fireTableDataChanged();
        m_loadedRows = m_tableData.length;
        mapSpecToRows(); 
		m_analyzer = new DataAnalyzer();
	}

    /**
     * Rebuilds the rows, loaded-row count, row map and analyzer from m_spectra without touching
     * editability or edit flags.
     */
    private void refreshFromSpectra() {
        //assumes m_spectra has been set already
        buildTableData();
        m_loadedRows = m_tableData.length;
        mapSpecToRows(); 
      	m_analyzer = new DataAnalyzer();
    }

	/**
	 * Any caller firing a full data change, appendSpectra included, first gets the table rebuilt
	 * from m_spectra, so text typed into rows is replaced by what the spectra hold.
	 */
	public void fireTableDataChanged()
	{
		refreshFromSpectra();
		super.fireTableDataChanged();
	}

	/**
	 * With no spectra the current table text is kept. Otherwise the table is rebuilt with one or
	 * more rows per point (see getRowRange).
	 */
	private void buildTableData()
	{
		if (m_spectra == null)
			return;
		// calculate total number of rows
		int rowno = 0;
		// The first pass only counts rows so the array can be sized exactly; the same per-type
		// rule appears in getRowRange and mapSpecToRows and must stay in step with
		// fillSpectrumRows.
		for (int i = 0; i < m_spectra.length; i++)
		{
			// Ellipsometry and ELLIPS_T_LBL spectra take two rows per point, T_LBL one per selected
			// parameter.
			if (m_spectra[i].m_valueType
					.equalsIgnoreCase("ellipsometry")
 					|| m_spectra[i].m_valueType
							.equals(ElliDerivConstants.ELLIPS_T_LBL))
				rowno += 2* m_spectra[i].getSize();
			else if (m_spectra[i].m_valueType.equals(ElliDerivConstants.T_LBL))
				rowno += m_spectra[i].getSelectParam().size() * m_spectra[i].getSize();
			else 
				rowno += m_spectra[i].getSize();
			logger.info("Num Rows= "+ rowno);
		}
		// init the array
		m_tableData = new String[rowno][8];
		// fill the array with data
		int last = 0;
		for (int i = 0; i < m_spectra.length; i++)
		{
			// Each spectrum starts on the row after the previous one's last, which is what lines
			// its rows up with the ranges in m_rowSpecMap.
			last = fillSpectrumRows(m_spectra[i], last);
		}
	}

	/**
	 * Writes one or more rows per point and returns the next free row. Example: a 2-point
	 * ellipsometry spectrum starting at row 4 fills rows 4 to 7 and returns 8.
	 */
	private int fillSpectrumRows(ElliSpectrum spec, int lastRow)
	{
		// Each point fills its first row, adds a row for each further parameter its type shows,
		// and the increment at the end of the loop moves past its last row.
		int tail = spec.getSize();
		int rowC = lastRow;
		for (int i = 0; i < tail; i++)
		{
            fillRowInfo(i, rowC, spec);
            // Selected parameters, weights and SDs are read per point; two-row layouts use slots 0
            // and 1 of the weight and SD arrays.
            Vector paramList = spec.getSelectParam();
            double[] weights = spec.getWeight(i);
			double[] sd = spec.getSD(i);		    
			// Two rows per point: the first shows selected parameter 0 with weight and SD slot 0,
			// the second parameter 1 with slot 1, so the spectrum needs at least two selected
			// parameters here.
			if (spec.m_valueType.equalsIgnoreCase("ellipsometry")
					|| spec.m_valueType.equals(ElliDerivConstants.ELLIPS_T_LBL))
			{
				String paramName = (String) paramList.get(0);
				m_tableData[rowC][PARAMETER] = paramName;
				int type = ElliDerivConstants.convertType(paramName);
				// Types that parameterOfType places in group -4 are shown through getValue2(100)
				// with ElliAngle.getSDigit(2) digits; every other type uses its own getSignDigit
				// count.
				if (ElliDerivConstants.parameterOfType(type,-4))
				{
					m_tableData[rowC][VALUE] = UtilsLeo
							.trimDoubleToString(spec.getValueObject(i).getValue(
									type).getValue2(100), ElliAngle
									.getSDigit(2));
                } else {
	                 ElliParameter value = spec.getValueObject(i).getValue(type);
		             m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
		                    value.getValue2(),value.getSignDigit(type));
                }
                m_tableData[rowC][WEIGHT] = String.valueOf(weights[0]);
                m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[0],4);
                rowC++;
                // The second row repeats the point's number, Use flag, wavelength and AOI before
                // its own parameter is written.
                fillRowInfo(i, rowC, spec);
                paramName = (String) paramList.get(1);
                m_tableData[rowC][PARAMETER] = paramName;
                type = ElliDerivConstants.convertType(paramName);
                if (ElliDerivConstants.parameterOfType(type,-4))
                {
                    m_tableData[rowC][VALUE] = UtilsLeo
                            .trimDoubleToString(spec.getValueObject(i).getValue(
                                    type).getValue2(100), ElliAngle
                                    .getSDigit(2));
                }
                else
                {
                    ElliParameter value = spec.getValueObject(i).getValue(type);
                    m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                        value.getValue2(),value.getSignDigit(type));                    
                }
                m_tableData[rowC][WEIGHT] = String.valueOf(weights[1]);
                m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[1],4);
            } else  {
                // Single-row types: the spectrum's own value type is the parameter, and slot 0 of
                // weight and SD is shown.
                if (ElliDerivConstants.parameterOfType(spec.m_valueType,-3)
                        || ElliDerivConstants.parameterOfType(spec.m_valueType,-6))
                {
                    m_tableData[rowC][PARAMETER] = spec.m_valueType;
                    int type = ElliDerivConstants.convertType(spec.m_valueType);
                    ElliParameter value = spec.getValueObject(i).getValue(type);
                    m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                            value.getValue2(),value.getSignDigit(type));
                    m_tableData[rowC][WEIGHT] = String.valueOf(weights[0]);
                    m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[0],4);
                } else if (ElliDerivConstants.parameterOfType(spec.m_valueType,-4)) {
                    m_tableData[rowC][PARAMETER] = spec.m_valueType;
                    int type = ElliDerivConstants.convertType(spec.m_valueType);
                    spec.getValueObject(i).getValue(type);
                    m_tableData[rowC][VALUE] = UtilsLeo
                            .trimDoubleToString(spec.getValueObject(i).getValue(
                                    type).getValue2(100), ElliAngle
                                    .getSDigit(2));
                    m_tableData[rowC][WEIGHT] = String.valueOf(weights[0]);
                    m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[0],4);
                } else if (ElliDerivConstants.parameterOfType(spec.m_valueType,1)
                        || spec.m_valueType.equals(ElliDerivConstants.NR_LBL)) {
                  // An NR_LBL spectrum is listed under the R_LBL label, though its value is read
                  // with the NR_LBL type.
                  int type = ElliDerivConstants.convertType(spec.m_valueType);
                  if (spec.m_valueType.equals(ElliDerivConstants.NR_LBL))
                      m_tableData[rowC][PARAMETER] = ElliDerivConstants.R_LBL;
                  else
                      m_tableData[rowC][PARAMETER] = spec.m_valueType;
                  ElliParameter value = spec.getValueObject(i).getValue(type);
                  m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                          value.getValue2(),value.getSignDigit(20));
                  m_tableData[rowC][WEIGHT] = String.valueOf(weights[0]);
                  m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[0],4);
                } else if (ElliDerivConstants.parameterOfType(spec.m_valueType,-5)) {
                    int type = ElliDerivConstants.convertType(spec.m_valueType);
                    m_tableData[rowC][PARAMETER] = spec.m_valueType;
                    ElliParameter value = spec.getValueObject(i).getValue(type);
                    m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                            value.getValue2(),value.getSignDigit(1));
                    m_tableData[rowC][WEIGHT] = String.valueOf(weights[0]);
                    m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[0],4);
                } else if (ElliDerivConstants.parameterOfType(spec.m_valueType,2)) {
                    // A T_LBL spectrum shows one row per selected parameter, and this code writes
                    // rows for the first three; each extra row repeats the point columns through
                    // fillRowInfo.
                    if (spec.m_valueType.equals(ElliDerivConstants.T_LBL)) { 
                        String paramName = (String) paramList.get(0);
                        int type = ElliDerivConstants.convertType(paramName);
                        m_tableData[rowC][PARAMETER] = paramName;
                        ElliParameter value = spec.getValueObject(i).getValue(type);
                        m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                                value.getValue2(),value.getSignDigit(20));
                        m_tableData[rowC][WEIGHT] = String.valueOf(weights[0]);
                        m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[0],4);                         
                        if (paramList.size() > 1) {
                            rowC++;
                            fillRowInfo(i, rowC, spec);
                            paramName = (String) paramList.get(1);
                            type = ElliDerivConstants.convertType(paramName);
                            m_tableData[rowC][PARAMETER] = paramName;
                            value = spec.getValueObject(i).getValue(type);
                            m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                                    value.getValue2(),value.getSignDigit(20));
                            m_tableData[rowC][WEIGHT] = String.valueOf(weights[1]); 
                            m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[1],4);
                        }
                        if (paramList.size() > 2) {
                            rowC++;
                            fillRowInfo(i, rowC, spec);
                            paramName = (String) paramList.get(2);
                            type = ElliDerivConstants.convertType(paramName);
                            m_tableData[rowC][PARAMETER] = paramName;
                            value = spec.getValueObject(i).getValue(type);
                            m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                                    value.getValue2(),value.getSignDigit(20));
                            // A point keeps weights and SDs for two parameters only, so the third
                            // has none to show.
                            m_tableData[rowC][WEIGHT] = "";
                            m_tableData[rowC][SD] = "";
                        }
                    } else if (spec.m_valueType.equals(ElliDerivConstants.NT_LBL)) {
                                // An NT_LBL spectrum is listed under the T_LBL label, with its
                                // value read using the NT_LBL type.
                                m_tableData[rowC][PARAMETER] = ElliDerivConstants.T_LBL;
                                int type = ElliDerivConstants.convertType(spec.m_valueType);
                                ElliParameter value = spec.getValueObject(i).getValue(type);
                                m_tableData[rowC][VALUE] = UtilsLeo.trimDoubleToString(
                                        value.getValue2(),value.getSignDigit(20));
                                m_tableData[rowC][WEIGHT] = String.valueOf(weights[0]); 
                                m_tableData[rowC][SD] = UtilsLeo.trimDoubleToString(sd[0],4);                                
                    }
                }
            }       
            // Moves past the point's last row, so the next point or spectrum starts on a fresh
            // row.
            rowC++;
        }
		return rowC;
	}

    /**
     * Writes the columns shared by every row of a point. NUMBER is stored as rowC + 1, though
     * getValueAt computes that number itself.
     */
    private void fillRowInfo(int pointA, int rowC, ElliSpectrum spec) {
        m_tableData[rowC][NUMBER] = String.valueOf(rowC + 1);
        m_tableData[rowC][USE] = String.valueOf(spec.isSelected(pointA));
        // With wavelength as the fixed variable, every row of the spectrum shows the same
        // wavelength and the point's own angle; any other fixed type is read as an angle, so the
        // roles swap. Both are shown with two decimals.
        if (spec.getFixedVarType().equalsIgnoreCase("Wavelength")) {               
            m_tableData[rowC][WAVELENGTH] = UtilsLeo.trimDoubleToString(spec.getFixedVarValue().getValue1(Wavelength.NM),2);
            m_tableData[rowC][AOI] = UtilsLeo.trimDoubleToString(spec.getVarObject(pointA).getValue1(Angle.DEGREE),2);
        } else {
            m_tableData[rowC][WAVELENGTH] = UtilsLeo.trimDoubleToString(spec.getVarObject(pointA).getValue1(Wavelength.NM),2);
            m_tableData[rowC][AOI] = UtilsLeo.trimDoubleToString(spec.getFixedVarValue().getValue1(Angle.DEGREE),2);
            }
    }
	/**
	 * Use changes are always taken; other cells are taken only when the text differs from what is
	 * stored and the edit rules allow it. Each taken edit is flagged in m_editMap and sets
	 * m_isChanged.
	 */
	public void setValueAt(Object value, int row, int col)
	{
        if (m_tableData == null)
            resetTableData();
        {
            // Use arrives as a Boolean and is stored as its text.
            if (col == USE)
            {
                m_tableData[row][col] = String
                        .valueOf(((Boolean) value).booleanValue());
	            // Ticking Use on a row with blank SD or weight fills in 1.0 and flags it, so the
	            // row passes validateCell (SD above 0, weight at least 0) and carries those
	            // numbers into convertToSpectra.
	            if (m_tableData[row][SD].equals("")) {
	              m_tableData[row][SD] = "1.0";	                
	              markEdited(row,SD);                
	            }
	            if (m_tableData[row][WEIGHT].equals("")) {
	              m_tableData[row][WEIGHT] = "1.0";	                
	              markEdited(row,WEIGHT);                
	            }
	        }
                else
            {
			    // Retyping the same text changes nothing and leaves no edit flag.
			    if (((String)value).equals(m_tableData[row][col]))
			        return;
                // On loaded rows, wavelength and AOI go through applyFixedVarValue, which reads
                // the new text from the cell, so it is written first and put back if rejected. SD
                // and weight are written even while editing is off; any other cell not allowed by
                // these rules returns before it is flagged.
                if (m_editable && (col == WAVELENGTH || col == AOI) && row < m_loadedRows) {
                    String oldValue = m_tableData[row][col];
                    m_tableData[row][col] = (String) value; 
                    if (!applyFixedVarValue(row,col,(String) value))
                        m_tableData[row][col] = oldValue;
                } else if (m_editable || col == SD || col == WEIGHT || (m_editable && (row >= m_loadedRows)))
                    m_tableData[row][col] = (String) value;
                else 
                    return;
            }
            markEdited(row,col);   
          	m_isChanged = true;
       	}
	}

    // a fixed variable value is copied to all rows of its spectrum
    private boolean applyFixedVarValue(int row, int col, String value) {
        // When the edited column is not the spectrum's fixed variable, nothing more happens and
        // true is returned, so only the edited cell holds the new text. Example: editing AOI on a
        // spectrum fixed at an angle with rows 6 to 9 validates the cell, writes the text into
        // rows 6 through 9 and fires one event for that range and column.
        boolean success = true;
        int specIndex = mapRowToPoint(row)[0];
        logger.info("Spec index= "+ specIndex);
        if ((col == MeasSpectraTableModel.WAVELENGTH && 
                 m_spectra[specIndex].getFixedVarType().equalsIgnoreCase("wavelength")) 
            || (col == MeasSpectraTableModel.AOI && 
                    m_spectra[specIndex].getFixedVarType().equalsIgnoreCase("angle"))) {
            // The assignment keeps validateCell's result as the return value; a rejected value has
            // already been reported by validateCell's warning.
            if (success = m_analyzer.validateCell(row,col)) {
                logger.info("start row= "+ m_rowSpecMap[specIndex][0] + " end row= "+ m_rowSpecMap[specIndex][1]);
                for (int i = m_rowSpecMap[specIndex][0]; i <= m_rowSpecMap[specIndex][1]; i++) { 
                    m_tableData[i][col] = value;                    
                }
                // One ranged event tells listeners about the other rows that changed along with
                // the edited one.
                fireTableChanged(new TableModelEvent(
                        this,
                        m_rowSpecMap[specIndex][0],
                        m_rowSpecMap[specIndex][1],
                        col));
            }
        } 
        return success;
    }

    /**
     * Creates the row's flag array on first use; flags are set only here and cleared by init or,
     * for converted rows, by convertToSpectra.
     */
    private void markEdited(int row, int col) {
        boolean[] editedRow = (boolean[]) m_editMap.get(String.valueOf(row));
        if (editedRow == null) {
            editedRow = new boolean[COLUMN_NAMES.length];
            m_editMap.put(String.valueOf(row),editedRow);
            logger.debug("Edited and put in Hash");
        }
        editedRow[col] = true;
    }
	/**
	 * Returns false for rows that have no flags, so any row number gets an answer.
	 */
	public boolean isEditedCell(int row, int col) {
		boolean flag = false;
        if (!m_editMap.isEmpty())
        {
            boolean[] editedRow = (boolean[]) m_editMap.get(String.valueOf(row));
            if (editedRow!=null)
                flag = editedRow[col];
        }
        return flag;	    
	}
	/**
	 * Each row gets blank text and Use "false", so every cell holds a string before anything is
	 * typed.
	 */
	private void resetTableData()
	{
//      initialized with blank cells
		m_tableData = new String[DEFAULT_ROW_COUNT][COLUMN_NAMES.length];
		for (int i = 0; i < DEFAULT_ROW_COUNT; i++)
		{
			Arrays.fill(m_tableData[i], "");
            m_tableData[i][USE] = "false";
		}      
	}
	/**
	 * Pending edits are pushed into the spectra first; if validation stops that update, m_spectra
	 * is returned as it stood.
	 */
	public ElliSpectrum[] getSpectra()
	{
        if (!m_isChanged)
            return m_spectra;
        else
            setDataToSpec();
		return m_spectra;
	}
    /**
     * Runs DataAnalyzer.updateSpectra on the current edits, making an analyzer first when none
     * exists, as on a model never given spectra.
     */
    public void setDataToSpec() {
        Object retObj = null;
        if (m_tableData == null)
        {
            String[] message =
                {
                    "Please Add Data to the Table first",
                    "The Table Needs to Have at Least One",
                    "Full Row of Data"
            };
            Handler.instance().popMessage(message, "No or Insufficient Data",
                    "warning");
            return;
        }
        if (m_analyzer == null)
        	m_analyzer = this.new DataAnalyzer();
        logger.info("m_analyzer.updateSpectra(); is called");
        m_analyzer.updateSpectra();
        
    }

	/**
	 * NUMBER is computed from the row index rather than read from storage, so blank and typed rows
	 * are numbered too. Use text becomes a Boolean, where any text other than "true" in any case
	 * reads as false.
	 */
	public Object getValueAt(int row, int col) 
	{
        if (col == NUMBER)
            return String.valueOf(row + 1);
		else if (m_tableData != null)
		{
			if (col == USE)
				return new Boolean(m_tableData[row][col]);
			return m_tableData[row][col];
		} else if (col == USE)
			return new Boolean(false);
		else return "";
	}

	public String getColumnName(int col)
	{
		return COLUMN_NAMES[col];
	}

	/**
	 * While editing is on, typed rows accept every column but NUMBER, and loaded rows every column
	 * but NUMBER and PARAMETER; with editing off no cell is editable.
	 */
	public boolean isCellEditable(int row, int col)
	{
		if (col == NUMBER)
			return false;
        else if ((m_editable && (row >= m_loadedRows) || (m_editable && (row < m_loadedRows) && (col != PARAMETER)))) 
            return true;
        else
            return false;      
	}

	/**
	 * m_tableData is set in init, so the count is the grid's length, 15 for a blank model.
	 */
	public int getRowCount()
	{
		if (m_tableData == null)
			return DEFAULT_ROW_COUNT;
		return m_tableData.length;
	}

	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}
	private static Class cachedObjectClass;

	/**
	 * Every column reports Object, loaded once through loadClass and kept in a static field shared
	 * by all models.
	 */
	public Class getColumnClass(int col)
	{
		return (cachedObjectClass == null)
				? (cachedObjectClass = loadClass("java.lang.Object"))
				: cachedObjectClass;
	}

    /**
     * Stores each spectrum's first and last row in m_rowSpecMap and returns that array, or null
     * with no spectra. A new array is made only when the old one is too short, so entries past the
     * last spectrum can keep older ranges; mapRowToPoint reads only the first m_spectra.length
     * entries.
     */
    public int[][] mapSpecToRows() {
        if (m_spectra != null) {
            int specNum = m_spectra.length;
            if ((m_rowSpecMap == null) || (m_rowSpecMap.length < specNum))   
                m_rowSpecMap = new int[specNum][2];
            int start = 0;
            for (int i = 0; i < specNum; i++) {
                m_rowSpecMap[i][0] = start;
                // Ellipsometry (case-insensitive) and ELLIPS_T_LBL count two rows per point, T_LBL
                // one per selected parameter.
                if (m_spectra[i].m_valueType
                        .equalsIgnoreCase("ellipsometry")
                        || m_spectra[i].m_valueType
                                .equals(ElliDerivConstants.ELLIPS_T_LBL)) {
                    start += 2 * m_spectra[i].getSize(); //  adding ellipsometry 
                } else if (m_spectra[i].m_valueType.equals(ElliDerivConstants.T_LBL)) {
                    start += m_spectra[i].getSelectParam().size() * m_spectra[i].getSize();
                } else {
                    start += m_spectra[i].getSize();
                }
                m_rowSpecMap[i][1] = start - 1;
            }
            return m_rowSpecMap;
        }
        return null;
    }

    /**
     * Returns {spectrum index, point index} for a table row, or null with no spectra. If no stored
     * range holds the row, index 0 is kept and the point is computed against spectrum 0. The row
     * map must be current, so mapSpecToRows has to run after each change to m_spectra.
     */
    public int[] mapRowToPoint(int row) {
        if (m_spectra == null)
            return null;
        int[] result = new int[2];
        int specNum = m_spectra.length;
        int pointNum = 0;
        int specRow = 0;
        
        for (int i = 0; i < specNum; i++) {
            if (m_rowSpecMap[i][0] <= row && m_rowSpecMap[i][1] >= row) { 
                result[0] = i;
                break;
            }
        }
        // Example: a spectrum that starts at row 10 and is laid out as two rows per point; row 15
        // gives specRow 5, which is odd, so the point is (5 - 1) / 2 = 2. A T_LBL spectrum has one
        // row per selected parameter.
        specRow = row - m_rowSpecMap[result[0]][0];
        if ((m_spectra[result[0]].m_valueType
                .equalsIgnoreCase("ellipsometry"))
			|| m_spectra[result[0]].m_valueType.equals(ElliDerivConstants.ELLIPS_T_LBL))		
        {   
			// Both branches give the whole part of specRow / 2, so both rows of a point map to the
			// same point.
			if (UtilsLeo.even(specRow))	pointNum = specRow / 2;
			else pointNum = (specRow - 1) / 2;
		}
		else if (m_spectra[result[0]].m_valueType.equals(ElliDerivConstants.T_LBL))
			pointNum = specRow / m_spectra[result[0]].getSelectParam().size();
		else
			pointNum = specRow;
        result[1] = pointNum;
        return result;
    }

	/**
	 * A missing class surfaces as NoClassDefFoundError, an unchecked error, so getColumnClass
	 * needs no throws clause.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Inner helper working directly on the model's fields: validateRows and validateCell check
	 * flagged cells, updateSpectra applies them, and appendSpectra adds spectra built from typed
	 * rows. Each invalid value raises its own warning through Handler before false is returned.
	 */
	class DataAnalyzer {
        /**
         * Set by validateRows: hasNewRows for a flagged row above m_loadedRows, changedExisting
         * for any other flagged row; updateSpectra reports no change when both stay false.
         */
        boolean changedExisting;
        boolean hasNewRows;
        /**
         * Text of the most recent warning, replaced on each failure.
         */
        String[] errorMessages;
        DataAnalyzer() {
            changedExisting = false;
            hasNewRows = false;
        }
		/**
		 * Returns false when nothing is flagged, which makes updateSpectra stop quietly, and also
		 * at the first flagged row with an invalid cell. Rows whose flags are all false, such as
		 * rows already converted, are skipped.
		 */
		boolean validateRows()
		{
			if (m_editMap.isEmpty())
				return false;
			Iterator iter = null;
			Object obj = null;
			Object[] values = null;
			int row = 0;
			boolean[] editedRow = null;
			for (iter = m_editMap.keySet().iterator(); iter.hasNext();)
			{
				String key = (String) iter.next();
				try
				{
					row = Integer.parseInt(key);
				} catch (NumberFormatException e)
				{
					logger.error("This should have never happened", e);
				}
				editedRow = (boolean[]) m_editMap.get(key);
                if (hasEdits(editedRow)) {
                    if (!validateRow(editedRow,row))
                        return false;
                    if (row > m_loadedRows)
                        hasNewRows = true;
                    else
                        changedExisting = true;
                    
                }
            }
			return true;
		}
		/**
		 * Only flagged numeric columns are checked, in the order wavelength, AOI, value, SD,
		 * weight, and the first failure ends the check; editedRow must not be null.
		 */
		boolean validateRow(boolean[] editedRow, int row)	{
			if (editedRow[WAVELENGTH] && !validateCell(row,WAVELENGTH))	return false;
			if (editedRow[AOI] && !validateCell(row,AOI))	return false;
            if (editedRow[VALUE] && !validateCell(row,VALUE)) return false;
            if (editedRow[SD] && !validateCell(row,SD)) return false;
            if (editedRow[WEIGHT] && !validateCell(row,WEIGHT)) return false;
            return true;    
        }
		/**
		 * Parses column i of the row and then applies that column's range; text that does not
		 * parse fails at once with its own warning. Ranges: wavelength above 0, AOI from 0 to 90,
		 * SD above 0, weight at least 0; other columns pass once they parse.
		 */
		boolean validateCell(int row, int i) {
			String[] values = m_tableData[row];
			boolean isValid = true;
			double value = 0.0;
			try
			{
				value = UtilsLeo.stringToDouble(values[i]);
			} catch (NumberFormatException e)
			{
				errorMessages = new String[3];
				errorMessages[0] = COLUMN_NAMES[i] + " = " + values[i];
				errorMessages[1] = "At the row= " + row
						+ "is not a valid number";
				errorMessages[2] = "Please correct the error and try again";
				logger.error(errorMessages[0] + errorMessages[1], e);
				Handler.instance().popMessage(errorMessages,
						"Not a valid number",
						"warning");
				return false;
			}
            switch (i)
			{
			case WAVELENGTH :
				if (value <= 0)
					isValid = false;
				break;
			case AOI :
				if (value < 0 || value > 90)
					isValid = false;
				break;
			// The range depends on the row's Parameter text, matched by position in
			// ParametersList: entries 0, 1, 2, 9, 10 and 11 take 0 to 100, entry 3 takes 0 to 360,
			// entry 4 takes 0 to 90, entries 5, 7 and 8 take -1 to 1, entry 6 takes 0 and up, and
			// any other text takes any number. Example: entry 3 with Value 400 fails.
			case VALUE :
			    if (values[PARAMETER].equals(ParametersList[0]) || values[PARAMETER].equals(ParametersList[1]) || 
			            values[PARAMETER].equals(ParametersList[2]) ||
			            values[PARAMETER].equals(ParametersList[9]) || values[PARAMETER].equals(ParametersList[10]) || 
			            values[PARAMETER].equals(ParametersList[11])) {
					if (value < 0 || value > 100)
						isValid = false;
                } else if (values[PARAMETER].equals(ParametersList[3])){
					if (value < 0 || value > 360)
						isValid = false;
                } else if (values[PARAMETER].equals(ParametersList[4])){
                    if (value < 0 || value > 90)
						isValid = false;
                } else if (values[PARAMETER].equals(ParametersList[5])){
                    if (value < -1 || value > 1)
						isValid = false;
                } else if (values[PARAMETER].equals(ParametersList[6])){
                    if (value < 0)
						isValid = false;
                } else if (values[PARAMETER].equals(ParametersList[7]) || values[PARAMETER].equals(ParametersList[8])){
                    if (value < -1 || value > 1)
						isValid = false;
				}
                break;
            case SD: 
                if (value <= 0)
                    isValid = false;
                break;
            case WEIGHT:
                if (value < 0)
                    isValid = false;
                break;
            default :
                break;
            }        
            // A value that parsed but fell outside its range gets a warning separate from the
            // unparsable case.
            if (!isValid)
            {
                errorMessages = new String[3];
                errorMessages[0] = MeasSpectraTableModel.COLUMN_NAMES[i] + " = "
                        + values[i];
                errorMessages[1] = "At the row= " + row
                        + "is not a valid value";
                errorMessages[2] = "Please correct the error and try again";
                Handler.instance().popMessage(errorMessages,"Not Valid Input","warning");
            }
            return isValid;
	    }	
        /**
         * True when any column of the row is flagged; rows cleared by convertToSpectra give false.
         */
        boolean hasEdits(boolean[] editedRow) {
            for (int i = 0, n = editedRow.length; i < n; i++) {
                if (editedRow[i])
                    return true;
            }
            return false;
        }
        /**
         * Validates every flagged row before changing anything, so one bad cell leaves all spectra
         * as they were. Flagged loaded rows are then written into their spectra one at a time, and
         * typed rows are handed as a batch to appendSpectra after the loop.
         */
        protected void updateSpectra() {
            logger.info("Analyze is called");
            if (!validateRows())
                return;
            logger.info("Analyze passed");
            // Reached when every flag array is all false, for example after each flagged row has
            // already been converted.
            if (!changedExisting && !hasNewRows) {
                String[] messages ={	"No changes in the data were detected",
                        "All the data is current, no update is required"};
                Handler.instance().popMessage(messages,"Data Setting","info");                        
                        return;
                    }
            Object[] values = null;
            int row = 0;
            int[] pointIndex = null;
            Set kset = m_editMap.keySet();
            boolean appendNew = false;
            for (Iterator iter = kset.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
				try {
					row = Integer.parseInt(key);
				} catch (NumberFormatException e) {
					logger.error("This should have never happened", e);
				}
                boolean[] editedRow = (boolean[]) m_editMap.get(key);
                if (!hasEdits(editedRow)) continue;
                if (row >= m_loadedRows) {   //  if row not among loaded rows -> append data
                    appendNew = true;
                    // all the new rows are processed by appendSpectra() after the cycle
                    continue;
                } 
                    // The row map gives the spectrum and point, so it must match the current table
                    // layout.
                    pointIndex = mapRowToPoint(row);
                    applyRowEdits(pointIndex[0],pointIndex[1],row,editedRow);
                    m_isChanged = false;
                }
                if (appendNew)
                    appendSpectra();
            }            

        /**
         * Writes a loaded row's flagged cells into point pointIndex of spectrum specIndex. A
         * wavelength or AOI that is the spectrum's fixed variable changes the fixed value for the
         * whole spectrum; otherwise the point is set again with the new variable and its current
         * value.
         */
        void applyRowEdits(int specIndex, int pointIndex, int row, boolean[] editedRow) {
            double value = 0.;
            // Every edited column of wavelength, AOI, value, SD and weight is applied, in this order.
            if (editedRow[WAVELENGTH]) {
                value =  UtilsLeo.stringToDouble(m_tableData[row][WAVELENGTH]);
                if (m_spectra[specIndex].getFixedVarType().equalsIgnoreCase("wavelength"))                    
                    m_spectra[specIndex].setFixedVarValue(new Wavelength(Wavelength.NM,value));
                else {
                    m_spectra[specIndex].setPoint(new Wavelength(Wavelength.NM,value),
                            m_spectra[specIndex].getValueObject(pointIndex),pointIndex);                        
                }
            }
            if (editedRow[AOI]) {
                value =  UtilsLeo.stringToDouble(m_tableData[row][AOI]);  
                if (m_spectra[specIndex].getFixedVarType().equalsIgnoreCase("angle"))                    
                    m_spectra[specIndex].setFixedVarValue(new Angle(Angle.DEGREE,value));
                else {
                    m_spectra[specIndex].setPoint(new Angle(Angle.DEGREE,value),
                            m_spectra[specIndex].getValueObject(pointIndex),pointIndex);                        
                }
            }
            if (editedRow[VALUE]) {
				// edited values are not written back to the spectrum
			}
			// SD and weight are two-slot arrays per point; the row's position inside its spectrum
			// picks the slot, and both slots are written back together so the untouched one keeps
			// its number.
			if (editedRow[SD]) {
			  value =  UtilsLeo.stringToDouble(m_tableData[row][SD]);
			  double[] sd = m_spectra[specIndex].getSD(pointIndex);
			  if (m_spectra[specIndex].m_valueType.equalsIgnoreCase("ellipsometry") || 
			         m_spectra[specIndex].m_valueType.equals(ElliDerivConstants.ELLIPS_T_LBL)) { 
			      // In the two-row layout the test is made on offset + 1, where offset is the
			      // row's distance from the spectrum's first row; when UtilsLeo.even is true slot
			      // 1 is set, otherwise slot 0. Example: a spectrum starting at row 10 and row 13
			      // give offset 3, so 4 is tested.
			      if (UtilsLeo.even(row - m_rowSpecMap[specIndex][0] + 1))
			          sd[1] = value;
			      else 
			          sd[0] = value;
			  } else if (m_spectra[specIndex].m_valueType.equals(ElliDerivConstants.T_LBL)) {
			      // A T_LBL row's place in its point picks the slot; a third row has no slot.
			      int slot = (row - m_rowSpecMap[specIndex][0]) % m_spectra[specIndex].getSelectParam().size();
			      // Example with three selected parameters: offset 5 gives slot 5 % 3 = 2, which
			      // is skipped, matching the blank SD and weight shown for a third parameter.
			      if (slot < 2)
			          sd[slot] = value;
			  } else {
			      sd[0] = value;
			  }
			  m_spectra[specIndex].setSD(sd[0],sd[1],pointIndex);	  
			}
			// Weight uses the same slot choice as SD above.
			if (editedRow[WEIGHT]) {
				value =  UtilsLeo.stringToDouble(m_tableData[row][WEIGHT]);
				double[] weights = m_spectra[specIndex].getWeight(pointIndex);
				if (m_spectra[specIndex].m_valueType.equalsIgnoreCase("ellipsometry") || 
				        m_spectra[specIndex].m_valueType.equals(ElliDerivConstants.ELLIPS_T_LBL)) { 
                    if (UtilsLeo.even(row - m_rowSpecMap[specIndex][0] + 1))
   				          weights[1] = value;
   				      else 
   				          weights[0] = value;
   				  } else if (m_spectra[specIndex].m_valueType.equals(ElliDerivConstants.T_LBL)) {
   				      int slot = (row - m_rowSpecMap[specIndex][0]) % m_spectra[specIndex].getSelectParam().size();
   				      if (slot < 2)
   				          weights[slot] = value;
   				  } else {
   				      weights[0] = value;
   				  }
   				  m_spectra[specIndex].setWeight(weights[0],weights[1],pointIndex);
			}
		}

		/**
		 * New rows start at m_loadedRows, or at row 0 when no spectra were loaded. A null result
		 * from the converter leaves m_spectra as it was; the converter has already shown the
		 * reason. Otherwise the table and its row map are rebuilt from the new m_spectra.
		 */
		void appendSpectra() {
             int startRow = 0;
            if (m_spectra != null)
                startRow = m_loadedRows;
			ManualDataConverter converter = new ManualDataConverter(startRow);
			ElliSpectrum[] newSpectra = converter.convertToSpectra();
			if (newSpectra == null) return;
			// Without earlier spectra the new array is taken over directly; otherwise old spectra
			// come first and new ones follow.
			if (m_spectra == null) {
				m_spectra = new ElliSpectrum[newSpectra.length];
				System.arraycopy(newSpectra, 0, m_spectra, 0, newSpectra.length);
			} else {
				int dim = m_spectra.length + newSpectra.length;
				ElliSpectrum[] temp = new ElliSpectrum[dim];
				System.arraycopy(m_spectra,0,temp,0,m_spectra.length);
				System.arraycopy(newSpectra,0,temp,m_spectra.length,newSpectra.length);
				m_spectra = new ElliSpectrum[dim];
				System.arraycopy(temp,0,m_spectra,0,dim);
			}
			ElliSpectrum aSpec = null;
		    // Each later spectrum whose conditions equal an earlier one's is merged into the
		    // earlier one and removed. Example: for spectra A, B, C where A matches C, C is merged
		    // into A and removed, leaving A, B.
		    for (int i = 0; i < m_spectra.length; i++) {
		       for (int j = i+1; j < m_spectra.length; j++) {
		           if (m_spectra[i].equalConditions(m_spectra[j])) {
						m_spectra[i].mergeSpectrum(m_spectra[j]);
						ElliSpectrum[] temp = new ElliSpectrum[m_spectra.length - 1];
						System.arraycopy(m_spectra,0,temp,0,j);
						if ((j + 1) < m_spectra.length)
							System.arraycopy(m_spectra,j + 1,temp,j,m_spectra.length - j - 1);
						m_spectra = new ElliSpectrum[temp.length];
						System.arraycopy(temp,0,m_spectra,0,temp.length);
						// the next spectrum has moved to index j
						j--;
					}
				}
			}				
			// Runs the overriding fireTableDataChanged, which rebuilds the rows, m_loadedRows, the
			// row map and the analyzer from the merged spectra; typed rows are replaced by rows
			// generated from those spectra, so unused typed rows disappear.
			fireTableDataChanged();
		}
	}

	/**
	 * Turns typed rows from startRow to the end of the grid into new spectra. Each used row
	 * becomes one point of a kind chosen by its Parameter text; points of one kind are grouped by
	 * shared angle or shared wavelength, and each group becomes one spectrum.
	 */
	class ManualDataConverter {
		int startRow = 0;
		ManualDataConverter(int start) {
			startRow = start;
		}
		/**
		 * Returns null, with a warning already shown, when any used row fails validation, and then
		 * changes nothing. Labels here are ParametersList entries by index: rows whose Use is not
		 * true are skipped, and used rows with text outside entries 0 to 8 pass validation but add
		 * no point.
		 */
		ElliSpectrum[] convertToSpectra()
		{
			ElliSpectrum rSpectrum = null;
			ElliSpectrum[] deltaSpectra = null;
			ElliSpectrum[] psiSpectra = null;
			ElliSpectrum[] rpSpectra = null;
			ElliSpectrum[] rsSpectra = null;
			ElliSpectrum[] xSpectra = null;
			ElliSpectrum[] ySpectra = null;
			String[] messages = null;
			String key = null;
			boolean[] editedRow = null;
			Iterator iter = null;
			Vector selectedParams = null;
			Vector rawData = null;
			Object obj = null;
			myVector deltaVector = null;
			myVector psiVector = null;
			myVector rpVector = null;
			myVector rsVector = null;
			myVector xVector = null;
			myVector yVector = null;
			ElliPt pt = null;
		  	int lastRow = 0;
		  	String valueAt = null;
			int tableLen = m_tableData.length;
            // An analyzer is needed for validation even on a model that never had spectra.
            if (m_analyzer == null)
            	m_analyzer = new DataAnalyzer();
			// init structures as null
			rSpectrum = null;
			int num = 0;
			lastRow = startRow;
			for (int i = startRow; i < tableLen; i++)
			{
			    valueAt = m_tableData[i][USE];
			    if (Boolean.valueOf(valueAt).equals(Boolean.FALSE))
			        continue;
	            // Ticking Use goes through setValueAt, which flags the row, so rows reached that
	            // way have a flag array for validateRow. Wavelength and AOI are checked even when
	            // unedited, since every row parses both.
	            editedRow = (boolean[]) m_editMap.get(String.valueOf(i));			    
				//check if this is "good" data
                if (!m_analyzer.validateRow(editedRow,i) || !m_analyzer.validateCell(i,WAVELENGTH)
                        || !m_analyzer.validateCell(i,AOI))
                {
                    messages = new String[3];
                    messages[0] = "Problem Setting the Data:";
                    messages[1] = "Please Correct The Data in Row "
                            + String.valueOf(i);
                    messages[2] = "And Try Again";
                    Handler.instance().popMessage(messages,"Problem Setting Data","warning");
					return null;
				}
				// fill structures with good data
				Wavelength wavelength = new Wavelength(Wavelength.NM,
						UtilsLeo.stringToDouble(m_tableData[i][WAVELENGTH]));
				Angle angle = new Angle(Angle.DEGREE,
						UtilsLeo.stringToDouble(m_tableData[i][AOI]));
				double value = UtilsLeo.stringToDouble(m_tableData[i][VALUE]);
				if (m_tableData[i][PARAMETER].equals(ParametersList[0]))
				{
					// Entry-0 rows all go into one spectrum over wavelength with a fixed angle of
					// 0 degrees; their SD and weight are not carried over.
					if (rSpectrum == null)
					{
						rSpectrum = new ElliSpectrum();
						rSpectrum.m_type = "Wavelength";
						rSpectrum.m_valueType = ParametersList[0];
						rSpectrum.setFixedVarType("Angle");
						rSpectrum.setFixedVarValue(new Angle(Angle.DEGREE,0.0));
						rSpectrum.setSelected(true);
					}
					// The table value is a percentage turned into an amplitude: 25 becomes sqrt(25
					// / 100) = 0.5. Entries 1 and 2 use the same conversion.
					rSpectrum.addPoint(wavelength, new ElliVariable(new Reflectance(
                        Reflectance.R, 
                        Math.sqrt(value/100.0))));
                } else if (m_tableData[i][PARAMETER].equals(ParametersList[1]))
                {
					// rp point
					if (rpVector == null)
						rpVector = new myVector(5);
                	pt = new ElliPt(Math.sqrt(value/100.0),ElliPt.R_P,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					rpVector.addElement(pt);
				} else if (m_tableData[i][PARAMETER].equals(ParametersList[2]))
				{
					// rs point
					if (rsVector == null)
						rsVector = new myVector(5);
                	pt = new ElliPt(Math.sqrt(value/100.0),ElliPt.R_S,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					rsVector.addElement(pt);
				} else if (m_tableData[i][PARAMETER].equals(ParametersList[3]))
				{
					// delta point
					if (deltaVector == null)
						deltaVector = new myVector(5);
                	pt = new ElliPt(value,ElliPt.DEL,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					deltaVector.addElement(pt);
				} else if (m_tableData[i][PARAMETER].equals(ParametersList[4]))
				{
					// psi point
					if (psiVector == null)
						psiVector = new myVector(5);
                	pt = new ElliPt(value,ElliPt.PSI,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					psiVector.addElement(pt);
				} else if (m_tableData[i][PARAMETER].equals(ParametersList[5]))
				{
					// cos delta point as delta
					if (deltaVector == null)
						deltaVector = new myVector(5);
                	// Entries 3 and 5 share deltaVector, as entries 4 and 6 share psiVector, so
                	// both kinds of each pair are grouped and built together.
                	pt = new ElliPt(value,ElliPt.COS_DEL,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					deltaVector.addElement(pt);
				} else if (m_tableData[i][PARAMETER].equals(ParametersList[6]))
				{
					// tan psi point as psi
					if (psiVector == null)
						psiVector = new myVector(5);
                	pt = new ElliPt(value,ElliPt.TAN_PSI,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					psiVector.addElement(pt);
				} else if (m_tableData[i][PARAMETER].equals(ParametersList[7]))
				{
					// x point
					if (xVector == null)
						xVector = new myVector(5);
                	pt = new ElliPt(value,ElliPt.X,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					xVector.addElement(pt);
				} else if (m_tableData[i][PARAMETER].equals(ParametersList[8]))
				{
					// y point
					if (yVector == null)
						yVector = new myVector(5);
                	pt = new ElliPt(value,ElliPt.Y,angle,wavelength);
                	pt.setWeight(UtilsLeo.stringToDouble(m_tableData[i][WEIGHT]));
                	pt.setSD(UtilsLeo.stringToDouble(m_tableData[i][SD]));
					yVector.addElement(pt);
				}
                // Marks only the last used row, so trailing unused rows are neither cleared nor
                // counted as loaded after success.
                lastRow = i;
			}
			// group data
			selectedParams = new Vector();
			if (deltaVector != null)
			{
				// Only the first point's unit decides which label the whole delta list gets; the
				// psi list below works the same way.
				selectedParams.add(((ElliPt) deltaVector.elementAt(0)).getUnit() == 5
						? ParametersList[5] : ParametersList[3]);
				// Each kind is grouped and built separately, so spectra of different kinds never
				// share points.
				HashMap angleMap = new HashMap();
				HashMap wavelengthMap = new HashMap();
				groupPoints(angleMap,wavelengthMap,deltaVector);
				deltaSpectra = buildSpectra(angleMap, wavelengthMap);
			}
			if (psiVector != null)
			{
				selectedParams.add(((ElliPt) psiVector.elementAt(0)).getUnit() == 6
						? ParametersList[6] : ParametersList[4]);
				HashMap angleMap = new HashMap();
				HashMap wavelengthMap = new HashMap();
				groupPoints(angleMap,wavelengthMap,psiVector);
				psiSpectra = buildSpectra(angleMap, wavelengthMap);
			}
            if (xVector != null)
            {
                selectedParams.add(ParametersList[7]);
                HashMap angleMap = new HashMap();
                HashMap wavelengthMap = new HashMap();
                groupPoints(angleMap,wavelengthMap,xVector);
                xSpectra = buildSpectra(angleMap, wavelengthMap);
            }
            if (yVector != null)
            {
                selectedParams.add(ParametersList[8]);
                HashMap angleMap = new HashMap();
                HashMap wavelengthMap = new HashMap();
                groupPoints(angleMap,wavelengthMap,yVector);
                ySpectra = buildSpectra(angleMap, wavelengthMap);
            }
			if (rpVector != null)
			{
				selectedParams.add(ParametersList[1]);
				HashMap angleMap = new HashMap();
				HashMap wavelengthMap = new HashMap();
				groupPoints(angleMap,wavelengthMap,rpVector);
				rpSpectra = buildSpectra(angleMap, wavelengthMap);
			}
			if (rsVector != null)
			{
				selectedParams.add(ParametersList[2]);
				HashMap angleMap = new HashMap();
				HashMap wavelengthMap = new HashMap();
				groupPoints(angleMap,wavelengthMap,rsVector);
				rsSpectra = buildSpectra(angleMap, wavelengthMap);
			}
			// Kinds are laid out in the order delta, psi, x, y, rp, rs and then the single entry-0
			// spectrum.
			ElliSpectrum[] result =  mergeSpectra(deltaSpectra,
					psiSpectra,
					rpSpectra,
					rsSpectra,
					rSpectrum,
                    xSpectra,
                    ySpectra,
					selectedParams);
            // On success the edit flags for the converted rows are cleared, and rows up to the
            // last used one count as loaded until appendSpectra rebuilds the table.
            if (result != null) {
                for (int j = startRow; j <= lastRow; j++ ) {
                  boolean[] flags = (boolean[]) m_editMap.get(String.valueOf(j));
                  // rows that were never edited have no flags
                  if (flags != null)
                      Arrays.fill(flags, false);    
                }

                // Example: startRow 15 and last used row 18 give m_loadedRows 19.
                m_loadedRows = lastRow + 1;
                m_isChanged = false;
            }			
			return result;
		}
		/**
		 * A group of points is identified by a var. parameter and a fixed parameter's values.
		 * Grouping is made by generating a HasMap with keys represented by the values of fixed parameter
		 * If PV parameter is angle then fixed parameter is wavelength.
		 * Elsewhere, PV parameter is wavelength then fixed parameter is angle.
		 * When asking for spectrum parameters, one can be sure to find the identical values
		 * in the fixed parameter's values array      
		 * @param vector
		 */
		private void groupPoints(HashMap angleHash, HashMap waveHash, myVector vector) {
			// Each point lands in both maps, keyed by the text of its angle and of its wavelength;
			// the wavelength map receives clones of every point after the first. After the loop
			// the map with more groups is emptied, and a tie empties the wavelength map. Example:
			// ten points at one angle over ten wavelengths give one angle group and ten wavelength
			// groups, so the angle grouping stays and yields one spectrum over wavelength. The
			// vector must hold at least one point.
			Iterator iter = null;
			ElliPt aPt = null;
			ElliPt copy = null;
			Object obj = null;
			myVector newVector = null;
			
			int lim = vector.size();
			// create the first entries in the groups
			aPt = (ElliPt) vector.elementAt(0);
			newVector = new myVector(5);
			newVector.addElement(aPt);
			String angleVal = aPt.getAngle().toString();
			String wavelengthVal = aPt.getWavelength().toString();
			angleHash.put(angleVal, newVector);
			newVector = new myVector(5);
			newVector.addElement(aPt);
			waveHash.put(wavelengthVal, newVector);
			boolean containsAngle = false;
			boolean containsWavelength = false;
			obj = null;
			copy = null;
			for (int i = 1; i < lim; i++)
			{
				aPt = (ElliPt) vector.elementAt(i);
				try
				{
					copy = (ElliPt) aPt.clone();
				} catch (CloneNotSupportedException e)
				{
					logger.error("This should have never happened", e);
				}
				angleVal = aPt.getAngle().toString();
				// Keys compare by toString text, so two values share a group only when their texts
				// match exactly.
				wavelengthVal = copy.getWavelength().toString();
				containsAngle = angleHash.containsKey(angleVal);
				containsWavelength = waveHash.containsKey(wavelengthVal);
				if (containsAngle)
				{
					newVector = (myVector) angleHash.get(angleVal);
					newVector.addElement(aPt);
				} else
				{
					newVector = new myVector(5);
					newVector.addElement(aPt);
					angleHash.put(angleVal, newVector);
				}
				if (containsWavelength)
				{
					newVector = (myVector) waveHash.get(wavelengthVal);
					newVector.addElement(copy);
				} else
				{
					newVector = new myVector(5);
					newVector.addElement(copy);
					waveHash.put(wavelengthVal, newVector);
				}
			}
			
			// check if selected the PV parameters
			if (angleHash.size() > waveHash.size())
				angleHash.clear();
			else
				waveHash.clear();
		}
		/**
		 * Builds one spectrum per group from whichever map groupPoints left filled; groups come
		 * from HashMap.values, so the order of the returned spectra follows no fixed rule. Returns
		 * null when both maps are empty or null.
		 */
		private ElliSpectrum[] buildSpectra(HashMap angleHash, HashMap waveHash)
		{
			myVector rawData = null;
			Vector myV = null;
			ElliPt[] tempPts = null;
			Object[] rawPts = null;
	        int dim = 0;
			ElliSpectrum[] result = null;
			ElliPt pt = null;
	        int n = 0;
			if (angleHash != null && !angleHash.isEmpty())
			{
				result = new ElliSpectrum[angleHash.size()];
				Collection c = angleHash.values();
				for (Iterator iter = c.iterator(); iter.hasNext(); n++)
				{
					rawData = (myVector) iter.next();
					rawPts = rawData.getArray();
					dim = rawPts.length;
					tempPts = new ElliPt[dim];
					System.arraycopy(rawPts,0,tempPts,0,dim);
					// Angle groups are sorted with Sorter.sort and become spectra over wavelength
					// fixed at the first sorted point's angle; the value type comes from
					// ElliPt.Type at the first point's unit.
					Sorter.sort(tempPts,0,dim);
					myV = new Vector(dim);
					for (int m = 0; m < dim; m++)
					{
						myV.add(tempPts[m]);
					}
					pt = (ElliPt) myV.firstElement();
					result[n] = new ElliSpectrum(myV,ElliPt.Type[pt.getUnit()],
							"Wavelength","Angle",pt.getAngle());
					result[n].setSelected(true); 
				}
			} else if (waveHash != null && !waveHash.isEmpty())
			{
				result = new ElliSpectrum[waveHash.size()];
				Collection c = waveHash.values();
				for (Iterator iter = c.iterator(); iter.hasNext(); n++)
				{
					rawData = (myVector) iter.next();
					rawPts = rawData.getArray();
					dim = rawPts.length;
					tempPts = new ElliPt[dim];
					System.arraycopy(rawPts,0,tempPts,0,dim);
					// Wavelength groups are sorted by angle and become spectra over angle fixed at
					// the first sorted point's wavelength.
					Sorter.sortByAngle(tempPts,0,dim);
					myV = new Vector(dim);
					for (int m = 0; m < dim; m++)
					{
						myV.add(tempPts[m]);
					}
					pt = (ElliPt) myV.firstElement();
					result[n] = new ElliSpectrum(myV,ElliPt.Type[pt.getUnit()],
							"Angle","Wavelength",pt.getWavelength());
					result[n].setSelected(true); 
				}
			}
			return result;
		}

		/**
		 * Packs all built spectra into one array sized from the non-null inputs and gives each a
		 * one-label selection and the ID "edit". The spectra of one kind share a single selection
		 * Vector. With nothing to pack the result is an empty array, not null.
		 */
		private ElliSpectrum[] mergeSpectra(ElliSpectrum[] deltaSpectra,
		        ElliSpectrum[] psiSpectra,
				ElliSpectrum[] rpSpectra,
				ElliSpectrum[] rsSpectra,
				ElliSpectrum intensSpectrum,
				ElliSpectrum[] xSpectra,
				ElliSpectrum[] ySpectra,
				Vector selParams)
		{
			int dim = 0;
			int psiNum = 0;
			int deltaNum = 0;
			int rpNum = 0;
			int rsNum = 0;
			int xNum = 0;
			int yNum = 0;
			int offset = 0;
			if (deltaSpectra != null)
				dim += deltaSpectra.length;
			if (psiSpectra != null)
				dim += psiSpectra.length;
			if (rpSpectra != null)
				dim += rpSpectra.length;
			if (rsSpectra != null)
				dim += rsSpectra.length;
			if (intensSpectrum != null)
				dim++;
			if (xSpectra != null)
				dim += xSpectra.length;
			if (ySpectra != null)
				dim += ySpectra.length;
			ElliSpectrum[] merged = new ElliSpectrum[dim];
			offset = 0;
			if (deltaSpectra != null)
			{
				deltaNum = deltaSpectra.length;
				// Delta spectra are labeled with entry 5 when selectedParams holds it, else entry
				// 3; psi below picks entry 6 or 4 the same way.
				Vector selectedPars = new Vector(1);
				if (UtilsLeo.containsString(selParams,ParametersList[5]))
					selectedPars.addElement(ParametersList[5]);
				else
					selectedPars.addElement(ParametersList[3]);
				for (int i = 0; i < deltaNum; i++)
				{
					merged[i] = deltaSpectra[i];
					merged[i].setSelectParam(selectedPars);
					merged[i].setID("edit");
				}
				offset += deltaNum;
			}
			if (psiSpectra != null)
			{
				psiNum = psiSpectra.length;
				Vector selectedPars = new Vector(1);
				if (UtilsLeo.containsString(selParams,ParametersList[6]))
					selectedPars.addElement(ParametersList[6]);
				else
					selectedPars.addElement(ParametersList[4]);
				for (int i = 0; i < psiNum; i++)
				{
					merged[i + offset] = psiSpectra[i];
					merged[i + offset].setSelectParam(selectedPars);
					merged[i + offset].setID("edit");
				}
				offset += psiNum;
			}
            if (xSpectra != null)
            {
                xNum = xSpectra.length;
                Vector selectedPars = new Vector(1);
                selectedPars.addElement(ParametersList[7]);
                for (int i = 0; i < xNum; i++)
                {
                    merged[i + offset] = xSpectra[i];
                    merged[i + offset].setSelectParam(selectedPars);
                    merged[i + offset].setID("edit");
                }
                offset += xNum;
            }
            if (ySpectra != null)
            {
                yNum = ySpectra.length;
                Vector selectedPars = new Vector(1);
                selectedPars.addElement(ParametersList[8]);
                for (int i = 0; i < yNum; i++)
                {
                    merged[i + offset] = ySpectra[i];
                    merged[i + offset].setSelectParam(selectedPars);
                    merged[i + offset].setID("edit");
                }
                offset += yNum;
            }
			if (rpSpectra != null)
			{
				rpNum = rpSpectra.length;
				Vector selectedPars = new Vector(1);
				selectedPars.addElement(ParametersList[1]);
				for (int i = 0; i < rpNum; i++)
				{
					merged[i + offset] = rpSpectra[i];
					merged[i + offset].setSelectParam(selectedPars);
					merged[i + offset].setID("edit");
				}
				offset += rpNum;
			}
			if (rsSpectra != null)
			{
				rsNum = rsSpectra.length;
				Vector selectedPars = new Vector(1);
				selectedPars.addElement(ParametersList[2]);
				for (int i = 0; i < rsNum; i++)
				{
					merged[i + offset] = rsSpectra[i];
					merged[i + offset].setSelectParam(selectedPars);
					merged[i + offset].setID("edit");
				}
				offset += rsNum;
			}
			// The entry-0 spectrum, if any, takes the last slot.
			if (intensSpectrum != null)
			{
				Vector selectedPars = new Vector(1);
				selectedPars.addElement(ParametersList[0]);
				merged[offset] = intensSpectrum;
				merged[offset].setSelectParam(selectedPars);
				merged[offset].setID("edit");
			}
			return merged;
		}

	}
}
