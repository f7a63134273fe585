package lordano.utils.chart;

import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.utils.UtilsLeo;

/**
 * Chart source of an estimated error spectrum: one series per estimated quantity, the (maximum)
 * error against the swept variable, either absolute or relative in percent of the nominal value.
 * Each series keeps its own X row, so the rows are X/Y pairs (GENERAL interpretation).
 */
public class ErrorPlotSource implements ElliChartable {

	private static Category logger = Category.getInstance("lordano.utils.chart.ErrorPlotSource");

	private ErrorSpectrum m_spec;
	private int m_unitType = ErrorSpectrum.Absolute;

	public ErrorPlotSource(ErrorSpectrum spec) {
		m_spec = spec;
	}

	/**
	 * @param type ErrorSpectrum.Absolute or ErrorSpectrum.Relative
	 */
	public void setUnitType(int type) {
		m_unitType = type;
		logger.debug("unit type= " + type);
	}

	public int getDataInterpretation() {
		return GENERAL;
	}

	public int getNumRows() {
		return 2 * m_spec.getNumRows();
	}

	/** Even rows hold the selected variable values, odd rows the errors of series row/2. */
	public Vector getRow(int row) {
		if (row % 2 == 0) return m_spec.getVarVector();
		return m_spec.getErrorRow(row / 2, m_unitType);
	}

	public Object getDataItem(int row, int column) {
		return getRow(row).elementAt(column);
	}

	public String getSeriesName(int series) {
		return m_spec.getNominal(series).getName();
	}

	public String getSeriesLabel(int series) {
		return m_spec.getNominal(series).getName();
	}

	public String getName() {
		return (m_unitType == ErrorSpectrum.Absolute) ? "Estimated Absolute Errors" : "Estimated Relative Errors";
	}

	public String getXAxisTitle() {
		String name = m_spec.getVarName();
		int index = name.indexOf("_");
		if (index != -1) name = name.substring(index + 1);
		return name + ", " + m_spec.getVarUnit();
	}

	public String getYAxisTitle() {
		return (m_unitType == ErrorSpectrum.Absolute) ? "Absolute Error" : "Relative Error, %";
	}

	public String getVariable() {
		return m_spec.getVarName();
	}

	/**
	 * The spectrum keeps the unit as its label, so the index is found in the Label array of the
	 * variable's class (N and K use OptCnst); 0 when the label is not found.
	 */
	public int getVarUnit() {
		String name = m_spec.getVarName();
		int index = name.indexOf("_");
		if (index != -1) name = name.substring(index + 1);
		if (name.equals("N") || name.equals("K")) name = "OptCnst";
		int unit = UtilsLeo.containString(UtilsLeo.getArrayField(name, "Label"), m_spec.getVarUnit());
		return (unit < 0) ? 0 : unit;
	}

	public void removeSeries(int series) {
		m_spec.removeSeries(series);
	}

	public void limitVarRange(double min, double max) {
		m_spec.limitRange(min, max);
	}
}
