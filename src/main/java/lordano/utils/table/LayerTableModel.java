package lordano.utils.table;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.GradedLayer;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Profile;
import lordano.core.Ellipsometry.UniformProfile;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Profile table of the layer dialog. Rows: 0 material, 1 thickness (in the layer's own unit,
 * as in the dialog's thickness field), 2 number of grades, 3 profile type (a combo in column 1)
 * and from row 4 the profile parameters. In calculation mode column 2 holds the "Calc." flags
 * of the profile parameters.
 */
public class LayerTableModel extends AbstractTableModel {

	static Category logger = Category.getInstance(LayerTableModel.class.getName());

	private static final int FIRST_PARAM_ROW = 4;

	private Layer m_layer;
	private boolean m_calculate;

	public LayerTableModel(Layer layer) {
		super();
		m_layer = layer;
	}

	public void setLayer(Layer layer) {
		m_layer = layer;
		fireTableStructureChanged();
	}

	public boolean isUniformProfile() {
		Profile p = m_layer.getProfile();
		return p == null || p instanceof UniformProfile;
	}

	public void setCalculate(boolean calc) {
		m_calculate = calc;
	}

	public void fireChange() {
		fireTableStructureChanged();
	}

	private Parameter[] profileParams() {
		Profile p = m_layer.getProfile();
		if (p == null || p.getParameters() == null)
			return new Parameter[0];
		return p.getParameters();
	}

	public int getRowCount() {
		if (m_layer == null)
			return 0;
		return FIRST_PARAM_ROW + profileParams().length;
	}

	public int getColumnCount() {
		return m_calculate ? 3 : 2;
	}

	public String getColumnName(int col) {
		switch (col) {
			case 0: return "Property";
			case 1: return "Value";
			default: return "Calc.";
		}
	}

	public boolean isCellEditable(int row, int col) {
		if (col == 0 || row == 0)
			return false;
		if (row == 1 || row == 3)
			return col == 1;
		// grades and composition belong to graded layers; a homogeneous layer has a fixed one
		if (!(m_layer instanceof GradedLayer))
			return false;
		if (row == 2)
			return col == 1;
		return true;
	}

	public Object getValueAt(int row, int col) {
		if (m_layer == null)
			return null;
		switch (row) {
			case 0:
				if (col == 0)
					return "Material";
				return col == 1 ? m_layer.getMaterial().getName() : null;
			case 1:
				if (col == 0)
					return "Thickness, " + Wavelength.Label[0];
				return col == 1 ? String.valueOf(m_layer.getThicknessParam().getSigValue()) : null;
			case 2:
				if (col == 0)
					return "Grades";
				if (col != 1)
					return null;
				return String.valueOf(m_layer instanceof GradedLayer ?
						((GradedLayer) m_layer).getNumGrades() : 1);
			case 3:
				if (col == 0)
					return "Profile";
				return col == 1 && m_layer.getProfile() != null ? m_layer.getProfile().getProfileType() : null;
			default:
				Parameter p = profileParams()[row - FIRST_PARAM_ROW];
				if (col == 0)
					return p.getName();
				if (col == 1)
					return p.getDisplayValue();
				return Boolean.valueOf(p.isCalculate());
		}
	}

	public void setValueAt(Object value, int row, int col) {
		if (m_layer == null || value == null)
			return;
		String s = value.toString().trim();
		// the profile type is switched by the dialog's combo listener
		if (row == 3)
			return;
		if (row >= FIRST_PARAM_ROW && col == 2) {
			Boolean b = value instanceof Boolean ? (Boolean) value : Boolean.valueOf(s);
			profileParams()[row - FIRST_PARAM_ROW].setCalculate(b.booleanValue());
			fireTableCellUpdated(row, col);
			return;
		}
		if (col != 1 || !UtilsLeo.isDoubleString(s))
			return;
		double v = UtilsLeo.stringToDouble(s);
		if (row == 1) {
			if (v < 0)
				return;
			m_layer.setThickness(v);
		} else if (row == 2) {
			if (v < 1)
				return;
			((GradedLayer) m_layer).setNumGrades((int) v);
			fireTableCellUpdated(row, col);
			return;
		} else if (row >= FIRST_PARAM_ROW) {
			profileParams()[row - FIRST_PARAM_ROW].setDisplayValueNumber(v);
		}
		// the grades follow the new thickness or composition
		if (m_layer instanceof GradedLayer)
			((GradedLayer) m_layer).setProfile(((GradedLayer) m_layer).getProfile());
		fireTableCellUpdated(row, col);
	}
}
