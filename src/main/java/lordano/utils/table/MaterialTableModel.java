package lordano.utils.table;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.CPExciton;
import lordano.core.Ellipsometry.CompoundBinaryMaterial;
import lordano.core.Ellipsometry.EMABase;
import lordano.core.Ellipsometry.FormBirMaterial;
import lordano.core.Ellipsometry.HOscillator;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Sellmeier;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Table of one Material, shown in the material and layer dialogs and used as the series source
 * of the material chart.
 * <p>
 * Tabular materials: row 0 is the unit row (wavelength unit combo in column 1, optical constant
 * unit combo in column 2), row i (i &gt; 0) is wavelength i-1 with its two optical constants in
 * columns 2 and 3. In layer mode columns 4 and 5 hold the "Calc." flags of the two constants.
 * TabularAnisotropic shows two columns per axis and has no layer columns.
 * <p>
 * Parametric materials: column 0 names the row, column 1 holds the value and, in layer mode,
 * column 2 the "Calc." flag of a parameter. Rows 0-4 are min/max wavelength, number of points,
 * wavelength unit and optical constant unit (MaterialLayerCtrl puts combos at rows 3 and 4).
 * Then, by type: oscillator materials have the oscillator count at row 5 and their parameters
 * from row 6 (a CPExciton its UV term at row 6, then five rows per oscillator, the fifth being the
 * oscillator's dimension); EMA materials have the EMA type at row 5, the constituent count at row 6 (not for
 * FormBir, whose constituents start at row 6), one row per constituent and then one volume
 * fraction row per constituent; a compound binary has its composition at row 5, the component
 * count at row 6, one row per component from row 7 and an "Add Component" row; any other
 * parametric material lists its parameters from row 5.
 */
public class MaterialTableModel extends AbstractTableModel {

	static Category logger = Category.getInstance(MaterialTableModel.class.getName());

	private static final String[] HEADER_ROWS = {"Min. Wavelength", "Max. Wavelength",
		"Number of Points", "Wavelength Unit", "Optical Constants"};

	private Material m_material;
	private boolean m_layerType;
	private int m_wlUnit = Wavelength.NM;
	private int m_ocUnit = OptCnst.RI_O;

	public MaterialTableModel(Material material) {
		super();
		setMaterialInternal(material);
	}

	private void setMaterialInternal(Material material) {
		m_material = material;
		if (material instanceof ParamMaterialBase)
			m_wlUnit = ((ParamMaterialBase) material).getUnit();
	}

	public Material getMaterial() {
		return m_material;
	}

	public String getMaterialName() {
		return m_material == null ? "" : m_material.getName();
	}

	/**
	 * Replaces the material shown; units are kept.
	 */
	public void setData(Material material) {
		setMaterialInternal(material);
		fireDataAndStructure();
	}

	/**
	 * In layer mode the calculation flags of the parameters are shown and editable.
	 */
	public void setLayerType(boolean isLayer) {
		if (m_layerType == isLayer)
			return;
		m_layerType = isLayer;
		fireTableStructureChanged();
	}

	/**
	 * @param axis "1" the wavelength unit, "0" the optical constant unit
	 * @param unit index into Wavelength.Label or OptCnst.Label_Combo_Unit
	 */
	public void setUnit(String axis, int unit) {
		if (unit < 0)
			return;
		if ("1".equals(axis)) {
			if (unit == m_wlUnit)
				return;
			m_wlUnit = unit;
			if (m_material instanceof ParamMaterialBase)
				((ParamMaterialBase) m_material).setUnit(unit);
		} else {
			if (unit == m_ocUnit)
				return;
			m_ocUnit = unit;
		}
		fireTableDataChanged();
	}

	public int getUnit(String axis) {
		return "1".equals(axis) ? m_wlUnit : m_ocUnit;
	}

	public void fireChange() {
		fireTableDataChanged();
	}

	public void fireDataAndStructure() {
		fireTableStructureChanged();
	}

	public void fireRowsChanged(int first, int last) {
		fireTableRowsUpdated(first, last);
	}

	//------------------------------------------------------------------------------------------
	// Layout helpers

	private boolean isTabular() {
		return m_material instanceof Tabular || m_material instanceof TabularAnisotropic;
	}

	private int anisoAxes() {
		return ((TabularAnisotropic) m_material).getType() + 1;
	}

	/** first row of the parameter list of a parametric material */
	private int firstParamRow() {
		if (m_material instanceof HOscillator || m_material instanceof Sellmeier)
			return 6;
		if (m_material instanceof FormBirMaterial)
			return 6 + ((EMABase) m_material).getNumConstituents();
		if (m_material instanceof EMABase)
			return 7 + ((EMABase) m_material).getNumConstituents();
		if (m_material instanceof CompoundBinaryMaterial)
			return 8 + ((CompoundBinaryMaterial) m_material).getNumComp();
		return 5;
	}

	/**
	 * The rows listed from firstParamRow() on: Parameters, and for a CPExciton an Integer (the
	 * oscillator) for each dimension row. The displayed optical constants ("N@...") are listed
	 * in their own panel, not here.
	 */
	private ArrayList paramList() {
		ArrayList list = new ArrayList();
		if (m_material instanceof EMABase) {
			EMABase ema = (EMABase) m_material;
			for (int i = 0; i < ema.getNumConstituents(); i++)
				list.add(ema.getFv(i));
		} else if (m_material instanceof CompoundBinaryMaterial) {
			// the composition sits at row 5
		} else if (m_material instanceof CPExciton) {
			// UV term, then per oscillator its four parameters and its dimension
			CPExciton cp = (CPExciton) m_material;
			list.add(cp.getParameter(CPExciton.UVterm)[0]);
			for (int i = 0; i < cp.getNumOsc(); i++) {
				for (int j = 0; j < 4; j++)
					list.add(cp.getParameter(j)[i]);
				list.add(new Integer(i));
			}
		} else if (m_material != null) {
			Enumeration en = m_material.parameters();
			while (en.hasMoreElements()) {
				Parameter p = (Parameter) en.nextElement();
				if (p.getName() == null || p.getName().indexOf('@') < 0)
					list.add(p);
			}
		}
		return list;
	}

	/** the Parameter shown in a parametric row, or null */
	private Parameter paramAt(int row) {
		if (m_material instanceof CompoundBinaryMaterial && row == 5)
			return ((CompoundBinaryMaterial) m_material).getVf();
		Object o = rowObject(row);
		return o instanceof Parameter ? (Parameter) o : null;
	}

	private Object rowObject(int row) {
		int idx = row - firstParamRow();
		ArrayList list = paramList();
		if (idx < 0 || idx >= list.size())
			return null;
		return list.get(idx);
	}

	/** DimOrderNames entry of a CPExciton oscillator's dimension */
	private String dimensionName(int osc) {
		double d = UtilsLeo.stringToDouble(((CPExciton) m_material).getDisplayValue(CPExciton.Dim, osc));
		for (int i = 0; i < CPExciton.DimOrder.length; i++)
			if (CPExciton.DimOrder[i] == d)
				return CPExciton.DimOrderNames[i];
		return String.valueOf(d);
	}

	//------------------------------------------------------------------------------------------
	// TableModel

	public int getRowCount() {
		if (isTabular())
			return m_material.size() + 1;
		// other materials have no table; they can still feed the chart
		if (!(m_material instanceof ParamMaterialBase))
			return 0;
		return firstParamRow() + paramList().size();
	}

	public int getColumnCount() {
		if (m_material instanceof TabularAnisotropic)
			return 2 + 2 * anisoAxes();
		if (m_material instanceof Tabular)
			return m_layerType ? 6 : 4;
		return m_layerType ? 3 : 2;
	}

	public String getColumnName(int col) {
		if (m_material instanceof TabularAnisotropic) {
			if (col == 0)
				return "#";
			if (col == 1)
				return "Wavelength";
			TabularAnisotropic ta = (TabularAnisotropic) m_material;
			int axis = (col - 2) / 2;
			return ta.getParameterName(axis, (col - 2) % 2);
		}
		if (m_material instanceof Tabular) {
			switch (col) {
				case 0: return "#";
				case 1: return "Wavelength";
				case 2: return ocLabel(true);
				case 3: return ocLabel(false);
				case 4: return "Calc. " + ocLabel(true);
				default: return "Calc. " + ocLabel(false);
			}
		}
		switch (col) {
			case 0: return "Parameter";
			case 1: return "Value";
			default: return "Calc.";
		}
	}

	private String ocLabel(boolean first) {
		switch (m_ocUnit) {
			case OptCnst.DC_P:
			case OptCnst.DC_O:
				return first ? OptCnst.Label[OptCnst.DC_1] : OptCnst.Label[OptCnst.DC_2];
			case OptCnst.RI_A:
				return first ? OptCnst.Label[OptCnst.N] : OptCnst.Label[OptCnst.ALPHA];
			default:
				return first ? OptCnst.Label[OptCnst.N] : OptCnst.Label[OptCnst.K];
		}
	}

	public boolean isCellEditable(int row, int col) {
		if (m_material == null || col == 0)
			return false;
		if (isTabular()) {
			if (row == 0)
				return col == 1 || col == 2;
			return col >= 2;
		}
		if (row < 5)
			return col == 1;
		if (row == 5 && (m_material instanceof HOscillator || m_material instanceof Sellmeier))
			return col == 1;
		if (m_material instanceof EMABase) {
			int n = ((EMABase) m_material).getNumConstituents();
			int first = (m_material instanceof FormBirMaterial) ? 6 : 7;
			if (row == 6 && !(m_material instanceof FormBirMaterial))
				return col == 1;
			if (row >= first && row < first + n)
				return col == 1;   // constituent buttons
		}
		if (m_material instanceof CompoundBinaryMaterial) {
			int n = ((CompoundBinaryMaterial) m_material).getNumComp();
			if (row >= 7 && row <= 7 + n)
				return col == 1;   // component buttons and "Add Component"
		}
		if (rowObject(row) instanceof Integer)
			return col == 1;   // CPExciton dimension combo
		Parameter p = paramAt(row);
		if (p == null)
			return false;
		return col == 1 || (col == 2 && m_layerType);
	}

	public Object getValueAt(int row, int col) {
		if (m_material == null)
			return null;
		if (m_material instanceof TabularAnisotropic)
			return getAnisoValue(row, col);
		if (m_material instanceof Tabular)
			return getTabularValue(row, col);
		return getParamValue(row, col);
	}

	public void setValueAt(Object value, int row, int col) {
		if (m_material == null || value == null)
			return;
		try {
			if (m_material instanceof TabularAnisotropic)
				setAnisoValue(value, row, col);
			else if (m_material instanceof Tabular)
				setTabularValue(value, row, col);
			else
				setParamValue(value, row, col);
		} catch (Exception e) {
			logger.error("Cannot set material table value " + value + " at " + row + "," + col, e);
		}
		fireTableDataChanged();
	}

	//------------------------------------------------------------------------------------------
	// Tabular

	private Object unitRowValue(int col) {
		if (col == 1)
			return Wavelength.Label[m_wlUnit];
		if (col == 2)
			return OptCnst.Label_Combo_Unit[m_ocUnit];
		return "";
	}

	private void setUnitRowValue(Object value, int col) {
		String s = value.toString();
		if (col == 1) {
			int u = UtilsLeo.containString(Wavelength.Label, s);
			if (u >= 0)
				setUnit("1", u);
		} else if (col == 2) {
			int u = UtilsLeo.containString(OptCnst.Label_Combo_Unit, s);
			if (u >= 0)
				setUnit("0", u);
		}
	}

	private String displayFirst(OptCnst oc) {
		return oc.getDisplayValue1(m_ocUnit);
	}

	private String displaySecond(OptCnst oc, Wavelength wl) {
		if (m_ocUnit == OptCnst.RI_A)
			return oc.getDisplayAbsorption(wl);
		return oc.getDisplayValue2(m_ocUnit);
	}

	/**
	 * A copy of oc with one of its two displayed values replaced.
	 */
	private OptCnst replaceValue(OptCnst oc, Wavelength wl, boolean first, double v) {
		int unit = m_ocUnit == OptCnst.RI_A ? OptCnst.RI_O : m_ocUnit;
		double v1 = oc.getValue1(unit);
		double v2 = oc.getValue2(unit);
		if (first)
			v1 = v;
		else if (m_ocUnit == OptCnst.RI_A)
			v2 = v / (4.0 * Math.PI * wl.getValue1(Wavelength.INV_CM));
		else
			v2 = v;
		return new OptCnst(unit, v1, v2);
	}

	private Object getTabularValue(int row, int col) {
		if (row == 0)
			return unitRowValue(col);
		Tabular tab = (Tabular) m_material;
		int i = row - 1;
		Wavelength wl = tab.getWavelength(i);
		switch (col) {
			case 0:
				return String.valueOf(row);
			case 1:
				return wl.getDisplayValue(m_wlUnit);
			case 2:
				return displayFirst(tab.getOC(i));
			case 3:
				return displaySecond(tab.getOC(i), wl);
			case 4:
				return Boolean.valueOf(tab.getParameter(i, Tabular.N).isCalculate());
			default:
				return Boolean.valueOf(tab.getParameter(i, Tabular.K).isCalculate());
		}
	}

	private void setTabularValue(Object value, int row, int col) {
		if (row == 0) {
			setUnitRowValue(value, col);
			return;
		}
		Tabular tab = (Tabular) m_material;
		int i = row - 1;
		if (col == 4 || col == 5) {
			tab.getParameter(i, col == 4 ? Tabular.N : Tabular.K).setCalculate(toBoolean(value));
			return;
		}
		if (col != 2 && col != 3)
			return;
		String s = value.toString().trim();
		if (!UtilsLeo.isDoubleString(s))
			return;
		Wavelength wl = tab.getWavelength(i);
		OptCnst oc = replaceValue(tab.getOC(i), wl, col == 2, UtilsLeo.stringToDouble(s));
		// the rows keep the constants in unit 0
		tab.getParameter(i, Tabular.N).setValue(oc.getValue1(OptCnst.DC_P));
		tab.getParameter(i, Tabular.K).setValue(oc.getValue2(OptCnst.DC_P));
	}

	private Object getAnisoValue(int row, int col) {
		if (row == 0)
			return unitRowValue(col);
		TabularAnisotropic ta = (TabularAnisotropic) m_material;
		int i = row - 1;
		Wavelength wl = ta.getWavelength(i);
		if (col == 0)
			return String.valueOf(row);
		if (col == 1)
			return wl.getDisplayValue(m_wlUnit);
		OptCnst oc = ta.getOC(i)[(col - 2) / 2];
		return (col - 2) % 2 == 0 ? displayFirst(oc) : displaySecond(oc, wl);
	}

	private void setAnisoValue(Object value, int row, int col) throws Exception {
		if (row == 0) {
			setUnitRowValue(value, col);
			return;
		}
		if (col < 2)
			return;
		String s = value.toString().trim();
		if (!UtilsLeo.isDoubleString(s))
			return;
		TabularAnisotropic ta = (TabularAnisotropic) m_material;
		int i = row - 1;
		int axis = (col - 2) / 2;
		boolean first = (col - 2) % 2 == 0;
		Wavelength wl = ta.getWavelength(i);
		OptCnst oc = replaceValue(ta.getOC(i)[axis], wl, first, UtilsLeo.stringToDouble(s));
		ta.setOCAt(i, oc, first ? TabularAnisotropic.N : TabularAnisotropic.K, axis);
	}

	//------------------------------------------------------------------------------------------
	// Parametric

	private Object getParamValue(int row, int col) {
		ParamMaterialBase pmb = (ParamMaterialBase) m_material;
		if (row < 5) {
			if (col == 0)
				return HEADER_ROWS[row];
			if (col == 2)
				return null;
			switch (row) {
				case 0: return pmb.getMinWavelength().getDisplayValue(m_wlUnit);
				case 1: return pmb.getMaxWavelength().getDisplayValue(m_wlUnit);
				case 2: return String.valueOf(pmb.getNumWl());
				case 3: return Wavelength.Label[m_wlUnit];
				default: return OptCnst.Label_Combo_Unit[m_ocUnit];
			}
		}
		if (m_material instanceof HOscillator || m_material instanceof Sellmeier) {
			if (row == 5) {
				if (col == 0)
					return "Oscillators";
				if (col == 1)
					return String.valueOf(m_material instanceof HOscillator ?
						((HOscillator) m_material).getNumOsc() : ((Sellmeier) m_material).getNumOsc());
				return null;
			}
		} else if (m_material instanceof EMABase) {
			EMABase ema = (EMABase) m_material;
			int n = ema.getNumConstituents();
			boolean formBir = m_material instanceof FormBirMaterial;
			int first = formBir ? 6 : 7;
			if (row == 5) {
				if (col == 0)
					return "EMA Type";
				return col == 1 ? m_material.getMaterialType() : null;
			}
			if (row == 6 && !formBir) {
				if (col == 0)
					return "Constituents";
				return col == 1 ? String.valueOf(n) : null;
			}
			if (row >= first && row < first + n) {
				if (col == 0)
					return "Material " + (row - first + 1);
				return col == 1 ? ema.getConstituent(row - first).getName() : null;
			}
		} else if (m_material instanceof CompoundBinaryMaterial) {
			CompoundBinaryMaterial cb = (CompoundBinaryMaterial) m_material;
			int n = cb.getNumComp();
			if (row == 6) {
				if (col == 0)
					return "Components";
				return col == 1 ? String.valueOf(n) : null;
			}
			if (row >= 7 && row < 7 + n) {
				CompoundBinaryMaterial.Row[] rows = cb.createArray();
				if (col == 0)
					return "Comp. " + UtilsLeo.trimDoubleToString(rows[row - 7].getComposition(), 3);
				return col == 1 ? rows[row - 7].getMaterial().getName() : null;
			}
			if (row == 7 + n) {
				if (col == 0)
					return "";
				return col == 1 ? "Add Component" : null;
			}
		}
		Object o = rowObject(row);
		if (o instanceof Integer) {
			int osc = ((Integer) o).intValue();
			if (col == 0)
				return CPExciton.ParameterDNames[osc];
			return col == 1 ? dimensionName(osc) : null;
		}
		Parameter p = paramAt(row);
		if (p == null)
			return null;
		switch (col) {
			case 0:
				String unit = p.getUnitLabel();
				return (unit == null || unit.length() == 0) ? p.getName() : p.getName() + ", " + unit;
			case 1:
				return p.getDisplayValue();
			default:
				return Boolean.valueOf(p.isCalculate());
		}
	}

	private void setParamValue(Object value, int row, int col) {
		ParamMaterialBase pmb = (ParamMaterialBase) m_material;
		String s = value.toString().trim();
		if (row < 5) {
			if (row == 3 || row == 4) {
				setUnitRowValue(value, row == 3 ? 1 : 2);
				return;
			}
			if (!UtilsLeo.isDoubleString(s))
				return;
			double v = UtilsLeo.stringToDouble(s);
			if (row == 0)
				pmb.setMinWavelength(new Wavelength(m_wlUnit, v));
			else if (row == 1)
				pmb.setMaxWavelength(new Wavelength(m_wlUnit, v));
			else if (v >= 2)
				pmb.setNumWl((int) v);
			return;
		}
		Parameter p = paramAt(row);
		// counts, constituents and buttons are changed by their own controls
		if (p == null)
			return;
		if (col == 2) {
			p.setCalculate(toBoolean(value));
			return;
		}
		if (col != 1 || !UtilsLeo.isDoubleString(s))
			return;
		double v = UtilsLeo.stringToDouble(s);
		if (m_material instanceof CompoundBinaryMaterial && row == 5) {
			((CompoundBinaryMaterial) m_material).setVf(v);
			return;
		}
		if (m_material instanceof EMABase) {
			// the other fractions follow so that they still add up
			((EMABase) m_material).setFv(row - firstParamRow(), v);
			return;
		}
		p.setDisplayValueNumber(v);
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return Boolean.valueOf(value.toString().trim()).booleanValue();
	}
}
