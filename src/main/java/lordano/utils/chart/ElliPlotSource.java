package lordano.utils.chart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.utils.UtilsLeo;

/**
 * Chart source of one kind of spectrum (a label of ElliPt.Label, e.g. "Psi") measured and fitted
 * against wavelength or angle. There is one series per kind of data (measured, fitted) and per
 * fixed condition (the angle of a wavelength spectrum, the wavelength of an angle spectrum). All
 * series share row 0 of X values (ARRAY interpretation); a series has no item (null) at an X value
 * it was not taken at.
 */
public class ElliPlotSource implements ElliChartable {

	private static Category logger = Category.getInstance("lordano.utils.chart.ElliPlotSource");

	private String m_label;
	private String m_variable;
	private int m_unit;
	private Vector m_rows = new Vector();
	private Vector m_names = new Vector();
	private Vector m_labels = new Vector();

	/**
	 * @param label the ElliPt label of the points to show, e.g. "Psi"
	 * @param variable "Wavelength" or "Angle", the swept variable of the spectra
	 * @param measured ElliPt points of the measurement
	 * @param fitted ElliPt points of the best fit
	 */
	public ElliPlotSource(String label, String variable, List measured, List fitted) {
		this(label, variable, new List[] { measured, fitted }, new String[] { "Measured", "Fitted" });
	}

	/**
	 * @param kinds the name of the data in each list, which prefixes its series names
	 */
	protected ElliPlotSource(String label, String variable, List[] points, String[] kinds) {
		m_label = label;
		// the class name of the variable, whose Label array holds its units
		m_variable = variable.equalsIgnoreCase(ParameterInter.ANGLE) ? ParameterInter.ANGLE : ParameterInter.WAVELENGTH;
		// series key -> (x -> y), in order of appearance
		Map series = new LinkedHashMap();
		TreeSet xs = new TreeSet();
		// display units, taken once from the first point
		int cu = -1;
		for (int k = 0; k < points.length; k++) {
			Iterator iter = points[k].iterator();
			while (iter.hasNext()) {
				ElliPt pt = (ElliPt) iter.next();
				if (!ElliPt.Label[pt.getUnit()].equals(label)) continue;
				ParameterInter var;
				ParameterInter cond;
				if (m_variable.equals(ParameterInter.ANGLE)) {
					var = pt.getAngle();
					cond = pt.getWavelength();
				}
				else {
					var = pt.getWavelength();
					cond = pt.getAngle();
				}
				if (cu < 0) {
					m_unit = var.getDefaultUnit();
					cu = cond.getDefaultUnit();
				}
				String condText = UtilsLeo.trimDoubleToString(cond.getValue1(cu), cond.getSDigit(cu));
				String name = kinds[k] + "_" + label + "@" + condText;
				TreeMap values = (TreeMap) series.get(name);
				if (values == null) {
					values = new TreeMap();
					series.put(name, values);
					m_names.addElement(name);
					m_labels.addElement(kinds[k] + " " + label + " @ " + condText + " " + cond.getLabel(cu));
				}
				Double x = new Double(var.getValue1(m_unit));
				values.put(x, new Double(pt.getValue2()));
				xs.add(x);
			}
		}
		m_rows.addElement(new Vector(xs));
		Iterator iter = series.values().iterator();
		while (iter.hasNext()) {
			TreeMap values = (TreeMap) iter.next();
			Vector row = new Vector(xs.size());
			Iterator xi = xs.iterator();
			while (xi.hasNext()) row.addElement(values.get(xi.next()));
			m_rows.addElement(row);
		}
		logger.debug(label + ": " + m_names.size() + " series, " + xs.size() + " points");
	}

	public int getDataInterpretation() {
		return ARRAY;
	}

	public int getNumRows() {
		return m_rows.size();
	}

	public Vector getRow(int row) {
		return (Vector) m_rows.elementAt(row);
	}

	public Object getDataItem(int row, int column) {
		return getRow(row).elementAt(column);
	}

	public String getSeriesName(int series) {
		return (String) m_names.elementAt(series);
	}

	public String getSeriesLabel(int series) {
		return (String) m_labels.elementAt(series);
	}

	public String getName() {
		return m_label;
	}

	public String getXAxisTitle() {
		return m_variable + ", " + UtilsLeo.getArrayField(m_variable, "Label")[m_unit];
	}

	public String getYAxisTitle() {
		return m_label;
	}

	public String getVariable() {
		return m_variable;
	}

	public int getVarUnit() {
		return m_unit;
	}

	/** The last series is kept, so the chart never goes empty. */
	public void removeSeries(int series) {
		if (m_rows.size() > 2) {
			m_rows.removeElementAt(series + 1);
			m_names.removeElementAt(series);
			m_labels.removeElementAt(series);
		}
	}

	/** Drops the points (columns of every row) outside [min, max]. */
	public void limitVarRange(double min, double max) {
		Vector x = getRow(0);
		List keep = new ArrayList();
		for (int i = 0; i < x.size(); i++) {
			double v = ((Double) x.elementAt(i)).doubleValue();
			if (v >= min && v <= max) keep.add(new Integer(i));
		}
		for (int r = 0; r < m_rows.size(); r++) {
			Vector old = getRow(r);
			Vector row = new Vector(keep.size());
			for (int i = 0; i < keep.size(); i++) row.addElement(old.elementAt(((Integer) keep.get(i)).intValue()));
			m_rows.setElementAt(row, r);
		}
	}
}
