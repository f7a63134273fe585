/*
 * Swing table model that lists the points of a varied variable beside a fixed variable and lets
 * the user edit a per-point error and weight. The row count comes from the varied variable's point
 * count. Only the error and weight columns are editable, and the first edit creates both arrays
 * with 1.0 defaults. Errors and weights can be loaded from a Repeatability, and getRepeatability
 * pushes the current table data back into one on every call.
 */
package lordano.pse;

import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Math.Variable;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

public class ErrorInputTableModel extends AbstractTableModel
{ 
	/**
	 * Column indices used by getValueAt, getColumnName and isCellEditable; I_ORD and I_RAD also
	 * index the two-element m_unit array.
	 */
	final static int I_ORD = 0;
	final static int I_RAD = 1;
	final static int I_FIX_VAR = 2;
	final static int I_ERROR = 3;
	final static int I_WEIGHT = 4;
	
	private Variable m_var;
	private Variable m_fixVar;
	/**
	 * Index into ElliPt.Label and argument to ElliPt.errorUnit, used only to build the error
	 * column header.
	 */
	private int m_measValue;
	/**
	 * Per-row error and weight values. Both stay null until they are set, edited, or filled by
	 * initArrays or getError, and until then the display shows "0" for rows they don't cover.
	 */
	private double[] m_error;
	private double[] m_weight;
	/**
	 * Holds the configured wavelength and angle units, placed in one slot or the other depending
	 * on whether the varied variable is the wavelength.
	 */
	private int[] m_unit = null;
	private boolean m_coeff;
	/**
	 * Last repeatability set or created; getRepeatability refreshes it with the current errors and
	 * weights.
	 */
	private Repeatability m_repeatability;

 	public ErrorInputTableModel(Variable var, Variable fixVar, int measValue) { 
 		int wavelengthUnit=0;
 		int angleUnit=0;
 		TFProperties config = TFPropMgr.instance().getConfig(null);
 		m_measValue = measValue;
 		// A non-numeric unit property is reported and leaves that unit at 0.
 		try {
 			wavelengthUnit = Integer.parseInt(config.getProperty( TFProperties.WAVELENGTH_UNIT, false ).getValue());
 			angleUnit = Integer.parseInt(config.getProperty( TFProperties.ANGLE_UNIT, false ).getValue());
 		} catch (NumberFormatException nfe) {nfe.printStackTrace();}
 		m_var = var;
 		m_fixVar = fixVar;
 		
 		m_unit = new int[2];
 		// The name check ignores case. For a wavelength scan the ordinate slot gets the wavelength
 		// unit and the other slot gets the angle unit; otherwise the two slots swap.
 		if (m_var.getName().equalsIgnoreCase("Wavelength")){
 			m_unit[I_ORD] = wavelengthUnit;
 			m_unit[I_RAD] = angleUnit;
 		} else {
 			m_unit[I_RAD] = wavelengthUnit;
 			m_unit[I_ORD] = angleUnit;
 		}
 		m_coeff = false;
 } 

	/**
	 * Notifies listeners that rows f through l, inclusive, changed.
	 */
	public void fireRowsChanged(int f, int l) {
		fireTableChanged(new TableModelEvent(this, f, l));
	}

	/**
	 * Stores the caller's array itself rather than a copy, then redraws the whole table.
	 */
	public void setError(double[] error) { 
		m_error = error;
		fireTableDataChanged();
	}

	public void setWeight(double[] weight) { 
		m_weight = weight; 
		fireTableDataChanged();
	}
  
	/**
	 * Ensures both arrays exist and replaces the errors with the repeatability's spectral
	 * dependence when it has one. It then reads a weight for every index of the error array. For
	 * example, with 3 points and no spectral dependence, weights 0 to 2 come from
	 * repeat.getWeight(0..2), while the errors keep their earlier or 1.0 values.
	 */
	public void setError(Repeatability repeat) {
		if (m_weight == null || m_error == null) {
			initArrays();
		}
		double[] error = repeat.getSpectralDependence();
		if(error != null) {
			m_error = error;			
		}
		for (int i = 0, l = m_error.length; i < l; i++) {
			m_weight[i] = repeat.getWeight(i);
		}
		m_repeatability = repeat; 
		fireTableDataChanged();
	}
	
	public void setCoefficient(boolean isCoef) { m_coeff = isCoef; }

	public boolean isCoefficient() { return m_coeff; }

	/**
	 * On the first call this creates numPoints errors of 1.0. It then returns a copy, so callers
	 * cannot change the table's data through the result.
	 */
	public double[] getError() { 
		if (m_error == null) {
			m_error = new double[m_var.numPoints];
			Arrays.fill(m_error, 1.0);
		}
		double[] error = new double[m_error.length];
		System.arraycopy(m_error, 0, error , 0, error.length);
		return error;
	}

	/**
	 * Defaults to a new PolynomRepeatability. Every call pushes a fresh copy of the errors and the
	 * current weight array into it before returning.
	 */
	public Repeatability getRepeatability() { 
		if (m_repeatability == null) {
			m_repeatability = new PolynomRepeatability();
		}
		m_repeatability.addSpectralDependence(getError());
		m_repeatability.addWeights(m_weight);
		return m_repeatability; 
	}

	public int getColumnCount() { return 5; }
	
	public int getRowCount() { return m_var.numPoints; }
	
	/**
	 * Column 0 shows a 1-based row number, and the two variable columns read each variable in its
	 * own current unit. Error and weight show "0" when their array is missing or too short for the
	 * row.
	 */
	public Object getValueAt(int row, int col) {  
		switch(col) {
			case I_ORD:
				return String.valueOf(row + 1);
			case I_RAD:
				return m_var.getValue(row, m_var.getUnit());
			case I_FIX_VAR:
				return m_fixVar.getValue(row, m_fixVar.getUnit());
			case I_ERROR:
				if(m_error!=null&&m_error.length>row) {
					return String.valueOf(m_error[row]);
				} else {
					return "0";
				}
			case I_WEIGHT:
				if(m_weight!=null&&m_weight.length>row) {
					return String.valueOf(m_weight[row]);
				} else {
					return "0";
				}
		}	
		
		return null;
	}

	/**
	 * Cached Object class shared by all instances, so every column reports Object.
	 */
	static Class objectClass;
	public Class getColumnClass(int col) {return  objectClass==null?(objectClass=classForName("java.lang.Object")):objectClass; }

	public boolean isCellEditable(int row, int col) { 
		if (col != I_ERROR && col != I_WEIGHT) {
			return false;
		}
		return true;
	}

	/**
	 * Before an edit, missing arrays are created with 1.0 defaults. Unparsable text leaves the
	 * cell as it was, but the row-changed event still fires.
	 */
	public void setValueAt(Object value, int row, int col) {
		if (m_weight == null || m_error == null) {
			initArrays();
		}
		try {
			if(col == I_ERROR) {
				// The value is cast to String, so the cell editor must supply text.
				m_error[row] = UtilsLeo.stringToDouble(((String)(value)));
			} else if(col == I_WEIGHT) {
				m_weight[row] = UtilsLeo.stringToDouble(((String)(value)));
			} 
		} catch (NumberFormatException nfe) { nfe.printStackTrace(); }
		fireRowsChanged(row, row);
	}
	
	/**
	 * Sizes new arrays from the row count and leaves any array that already exists untouched.
	 */
	private void initArrays() {
		int numPoints = getRowCount();
		if (m_error == null) {
			m_error = new double[numPoints];
			Arrays.fill(m_error, 1.0);	
		}
		if (m_weight == null) {
			m_weight = new double[numPoints];
			Arrays.fill(m_weight, 1.0);	
		}
	}

	public String getColumnName(int col) {	
		StringBuffer st;
		switch (col){
			case I_ORD:
				return "";
			case I_RAD:
				st = new StringBuffer(m_var.getName());
				st.append(", ");
				st.append(UtilsLeo.getUnitLabel(m_var.getName(), m_var.getUnit()));
				return st.toString();
			case I_FIX_VAR:
				st = new StringBuffer(m_fixVar.getName());
				st.append(", ");
				st.append(UtilsLeo.getUnitLabel(m_fixVar.getName(), m_fixVar.getUnit()));
				return st.toString();
			case I_ERROR:
				// Coefficient mode drops the unit from the header and names the column as a
				// coefficient instead.
				if(m_coeff!=true) {
					st = new StringBuffer(ElliPt.Label[m_measValue]);
					st.append(" Error, ");
					st.append(ElliPt.errorUnit(m_measValue));
					return st.toString();
				} else {
					st = new StringBuffer(ElliPt.Label[m_measValue]);
					st.append(" Error Coefficient");
					return st.toString();
				}
			case I_WEIGHT:
				return "Weight";
		}
		return "";
	}

	/**
	 * Wraps the checked ClassNotFoundException in a NoClassDefFoundError, so callers need no try
	 * block.
	 */
	static Class classForName(String name)  { 
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
