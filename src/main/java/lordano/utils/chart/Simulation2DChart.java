/*
 * Builds a line chart from the simulation table. Each output-parameter column is plotted against
 * the variable in column 1, and row 0 is skipped. build recreates the grid, axes and series and
 * refits both mappers on every call. updateChart calls build again and replaces the legend of the
 * chart made by createLabeledChart.
 */
package lordano.utils.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Vector;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import lordano.utils.UtilsLeo;
import lordano.utils.table.EvalSpectraTableModel;

/**
 * Line chart of the simulation table: each checked parameter column against the variable column
 * (column 1), one point per table row after the check-box row.
 */
public class Simulation2DChart {
	private static Category log = Category.getInstance(Simulation2DChart.class.getName());

	/**
	 * Series take colours by position modulo the array length. Spectra2DChart uses the same
	 * palette.
	 */
	static final Color[] COLORS = {Color.blue, Color.red, new Color(0, 140, 0), Color.magenta,
		new Color(230, 120, 0), Color.cyan.darker(), Color.darkGray, new Color(120, 80, 0)};

	/** One column of the table against the variable column. */
	static class ColumnModel extends AbstractChartDataModel {
		private final double[] m_x, m_y;

		ColumnModel(double[] x, double[] y) {
			m_x = x;
			m_y = y;
		}

		public int getPointCount() {
			return m_x.length;
		}

		public double getValue(int dimension, int index) {
			return dimension == X ? m_x[index] : m_y[index];
		}
	}

	private final EvalSpectraTableModel m_table;
	private final Chart2D m_chart = new Chart2D();
	private final MathAxisMapper m_mapperX = new MathAxisMapper();
	private final MathAxisMapper m_mapperY = new MathAxisMapper();
	private final Axis2DX m_axisX = new Axis2DX(m_mapperX);
	private final Axis2DY m_axisY = new Axis2DY(m_mapperY);
	private LabeledChart m_labeled;

	public Simulation2DChart(EvalSpectraTableModel table) {
		m_table = table;
		m_axisX.setTitlePosition(1);
		m_axisY.setTitlePosition(1);
		m_chart.setXAxis(m_axisX);
		m_chart.setYAxis(m_axisY);
		// The chart is built at construction, so it has objects before any labeled view exists.
		build();
	}

	public LabeledChart createLabeledChart(String title) {
		m_labeled = new LabeledChart(m_chart);
		m_labeled.setTitle(title);
		m_labeled.setBottomView(legend());
		return m_labeled;
	}

	/**
	 * Redraws from the table.
	 * @param selectionChanged true when the checked parameters or the data changed (the series and
	 * the legend are rebuilt), false when only the unit of the variable changed
	 */
	public void updateChart(boolean selectionChanged) {
		build();
		// The legend is replaced only when a labeled chart has been created.
		if (selectionChanged && m_labeled != null)
			m_labeled.setBottomView(legend());
	}

	private Legend legend() {
		Legend legend = new Legend(m_chart);
		legend.setMaxColumns(6);
		return legend;
	}

	private void build() {
		ArrayList objects = new ArrayList();
		objects.add(new Grid(new PlaneMapper2D(), m_mapperX, m_mapperY));
		objects.add(m_axisX);
		objects.add(m_axisY);
		// The ranges start inverted (MAX, -MAX), so the first point with both values finite sets
		// both bounds.
		double[] rx = {Double.MAX_VALUE, -Double.MAX_VALUE}, ry = {Double.MAX_VALUE, -Double.MAX_VALUE};
		Vector names = new Vector();
		try {
			String var = m_table.getVariableName();
			m_axisX.setTitle(var.replaceFirst(",", ", "));
			names = m_table.getOutParamNames();
		} catch (Exception e) {
			log.error("Cannot read the simulation table", e);
		}
		int rows = m_table.getRowCount();
		for (int ii = 0; ii < names.size(); ii++) {
			String name = (String) names.get(ii);
			int col = m_table.matchNameToColumn(name);
			// Unmatched names are skipped, and a table holding only the check-box row gives no
			// points.
			if (col < 0 || rows < 2)
				continue;
			// Row r goes to index r - 1. For example, 5 rows give 4 points, taken from rows 1 to
			// 4.
			double[] x = new double[rows - 1], y = new double[rows - 1];
			for (int row = 1; row < rows; row++) {
				x[row - 1] = number(m_table.getValueAt(row, 1));
				y[row - 1] = number(m_table.getValueAt(row, col));
				// NaN cells stay in the series arrays but do not widen the fitted ranges.
				if (!Double.isNaN(x[row - 1]) && !Double.isNaN(y[row - 1])) {
					rx[0] = Math.min(rx[0], x[row - 1]);
					rx[1] = Math.max(rx[1], x[row - 1]);
					ry[0] = Math.min(ry[0], y[row - 1]);
					ry[1] = Math.max(ry[1], y[row - 1]);
				}
			}
			ConnectedSeries series = new ConnectedSeries(new ColumnModel(x, y), m_axisX, m_axisY);
			series.setName(name);
			// The colour follows the name's position, so a skipped column still uses up a colour.
			series.setLineColor(COLORS[ii % COLORS.length]);
			objects.add(series);
		}
		m_axisY.setTitle(names.size() == 1 ? (String) names.get(0) : "Value");
		Material2DChart.fit(m_mapperX, rx, false);
		Material2DChart.fit(m_mapperY, ry, true);
		ChartObject[] objs = new ChartObject[objects.size()];
		objects.toArray(objs);
		m_chart.setObjects(objs);
	}

	/** The number shown in a cell, NaN for an empty or non-numeric cell. */
	private static double number(Object cell) {
		// Returns NaN for an empty cell, for text that isDoubleString rejects, and for a failed
		// parse.
		if (cell == null)
			return Double.NaN;
		String s = cell.toString().trim();
		if (!UtilsLeo.isDoubleString(s))
			return Double.NaN;
		try {
			return UtilsLeo.stringToDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
