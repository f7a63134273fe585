package lordano.utils.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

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

/**
 * Chart of spectra compared with each other (measured, simulated, fitted and processed data), one
 * tab of the measurement panel or of the compare dialog. Each series is active (drawn) or hidden.
 * Series with the Y name of the first active series are drawn on the left axis, the others on a
 * right axis. The axes fit the active series unless ChartProperties fixes their ranges.
 * <p>
 * CompareDataCntl builds it: new Spectra2DChart(title), addSeries(series) per spectrum, then shows
 * fullChartUpdate() in a PrintableChartPanel.
 */
public class Spectra2DChart {
	private static Category log = Category.getInstance(Spectra2DChart.class.getName());

	/** getSeriesNames: the drawn series */
	public static final int ACTIVE = 20;
	/** getSeriesNames: the hidden series */
	public static final int HIDDEN = 10;

	private final String m_title;
	/** all series in the order added */
	private final ArrayList m_series = new ArrayList();
	/** name - Boolean active */
	private final HashMap m_active = new HashMap();
	/** name - Color */
	private final HashMap m_colors = new HashMap();
	private int m_colorCount;
	private final ChartProperties m_properties = new ChartProperties();

	private final Chart2D m_chart = new Chart2D();
	private final MathAxisMapper m_mapperX = new MathAxisMapper();
	private final MathAxisMapper m_mapperLeft = new MathAxisMapper();
	private final MathAxisMapper m_mapperRight = new MathAxisMapper();
	private final Axis2DX m_axisX = new Axis2DX(m_mapperX);
	private final Axis2DY m_axisLeft = new Axis2DY(m_mapperLeft);
	private final Axis2DY m_axisRight = new Axis2DY(m_mapperRight);
	private LabeledChart m_labeled;
	private Legend m_legend;

	public Spectra2DChart(String title) {
		m_title = title;
		m_axisX.setTitlePosition(1);
		m_axisLeft.setTitlePosition(1);
		m_axisRight.setTitlePosition(1);
		m_chart.setXAxis(m_axisX);
		m_chart.setLeftYAxis(m_axisLeft);
	}

	/**
	 * Adds a series as an active one; a series of the same name is replaced.
	 */
	public void addSeries(SimulationChartableModel2D series) {
		String name = series.getName();
		SimulationChartableModel2D old = getSeries(name);
		if (old != null)
			m_series.set(m_series.indexOf(old), series);
		else
			m_series.add(series);
		m_active.put(name, Boolean.TRUE);
		if (!m_colors.containsKey(name))
			m_colors.put(name, Simulation2DChart.COLORS[m_colorCount++ % Simulation2DChart.COLORS.length]);
		updateChart();
	}

	/**
	 * @param state ACTIVE (20) or HIDDEN (10)
	 * @return the names of the series in that state, in the order added (empty when none)
	 */
	public String[] getSeriesNames(int state) {
		ArrayList names = new ArrayList();
		for (int ii = 0; ii < m_series.size(); ii++) {
			String name = ((SimulationChartableModel2D) m_series.get(ii)).getName();
			if (isActive(name) == (state == ACTIVE))
				names.add(name);
		}
		String[] ret = new String[names.size()];
		names.toArray(ret);
		return ret;
	}

	/** Draws the named series. */
	public void activateSeries(String[] names) {
		setActive(names, true);
	}

	/** Stops drawing the named series; they stay in the chart. */
	public void hideSeries(String[] names) {
		setActive(names, false);
	}

	private void setActive(String[] names, boolean active) {
		for (int ii = 0; ii < names.length; ii++)
			if (getSeries(names[ii]) != null)
				m_active.put(names[ii], Boolean.valueOf(active));
		updateChart();
	}

	private boolean isActive(String name) {
		return Boolean.TRUE.equals(m_active.get(name));
	}

	/** The series of that name, null when there is none. */
	public SimulationChartableModel2D getSeries(String name) {
		for (int ii = 0; ii < m_series.size(); ii++) {
			SimulationChartableModel2D series = (SimulationChartableModel2D) m_series.get(ii);
			if (series.getName().equals(name))
				return series;
		}
		return null;
	}

	public ChartProperties getChartProperties() {
		return m_properties;
	}

	/**
	 * Builds a new titled chart (title and legend as the properties say) over the same plot and
	 * returns it, to replace the one shown.
	 */
	public LabeledChart fullChartUpdate() {
		m_labeled = new LabeledChart(m_chart);
		m_legend = null;
		updateChart();
		return m_labeled;
	}

	/**
	 * Redraws from the series models (their data may have changed) and the properties: series,
	 * axis titles and ranges, grid, title and legend.
	 */
	public void updateChart() {
		ArrayList objects = new ArrayList();
		if (m_properties.isGrid())
			objects.add(new Grid(new PlaneMapper2D(), m_mapperX, m_mapperLeft));
		objects.add(m_axisX);
		objects.add(m_axisLeft);
		String labelX = null, labelLeft = null, labelRight = null;
		double[] x = {Double.MAX_VALUE, -Double.MAX_VALUE};
		double[] left = {Double.MAX_VALUE, -Double.MAX_VALUE};
		double[] right = {Double.MAX_VALUE, -Double.MAX_VALUE};
		ArrayList shown = new ArrayList();
		for (int ii = 0; ii < m_series.size(); ii++) {
			SimulationChartableModel2D model = (SimulationChartableModel2D) m_series.get(ii);
			if (!isActive(model.getName()))
				continue;
			String labelY = model.getLabelY();
			if (labelLeft == null) {
				labelLeft = labelY;
				labelX = model.getLabelX();
			}
			boolean onRight = labelLeft != null && !labelLeft.equals(labelY);
			if (onRight && labelRight == null)
				labelRight = labelY;
			if (model.getPointCount() > 0) {
				double[] mx = model.getMinMaxX(), my = model.getMinMaxY();
				x[0] = Math.min(x[0], mx[0]);
				x[1] = Math.max(x[1], mx[1]);
				double[] y = onRight ? right : left;
				y[0] = Math.min(y[0], my[0]);
				y[1] = Math.max(y[1], my[1]);
			}
			ConnectedSeries series = new ConnectedSeries(model, m_axisX, onRight ? m_axisRight : m_axisLeft);
			series.setName(model.getName());
			series.setLineColor((Color) m_colors.get(model.getName()));
			shown.add(series);
		}
		if (labelRight != null)
			objects.add(m_axisRight);
		objects.addAll(shown);
		m_chart.setRightYAxis(labelRight != null ? m_axisRight : null);

		m_axisX.setTitle(m_properties.getTitleX() != null ? m_properties.getTitleX() : labelX);
		m_axisLeft.setTitle(m_properties.getTitleY() != null ? m_properties.getTitleY() : labelLeft);
		m_axisRight.setTitle(labelRight);
		if (m_properties.isAutoScaleX())
			Material2DChart.fit(m_mapperX, x, false);
		else
			setRange(m_mapperX, m_properties.getRangeX());
		if (m_properties.isAutoScaleY())
			Material2DChart.fit(m_mapperLeft, left, true);
		else
			setRange(m_mapperLeft, m_properties.getRangeY());
		Material2DChart.fit(m_mapperRight, right, true);
		// fitted ranges are kept in the properties, so that the config dialog shows them
		if (m_properties.isAutoScaleX())
			m_properties.setRangeX(true, m_mapperX.getRange().getMin(), m_mapperX.getRange().getMax());
		if (m_properties.isAutoScaleY())
			m_properties.setRangeY(true, m_mapperLeft.getRange().getMin(), m_mapperLeft.getRange().getMax());

		ChartObject[] objs = new ChartObject[objects.size()];
		objects.toArray(objs);
		m_chart.setObjects(objs);

		if (m_labeled != null) {
			m_labeled.setTitle(m_properties.getTitle() != null ? m_properties.getTitle() : m_title);
			if (m_legend != null)
				m_labeled.removeView(m_legend);
			m_legend = null;
			if (m_properties.isLegend()) {
				m_legend = new Legend(m_chart);
				m_legend.setMaxColumns(4);
				m_labeled.setBottomView(m_legend);
			}
		}
		log.debug("Chart " + m_title + " shows " + shown.size() + " of " + m_series.size() + " series");
	}

	private static void setRange(MathAxisMapper mapper, double[] range) {
		mapper.setRange(range[0], range[1]);
		mapper.updateMapping();
	}

	/**
	 * @param side "left" or "right"
	 * @return the range shown on that Y axis as {min, max}
	 */
	public double[] getYAxisRange(String side) {
		MathAxisMapper mapper = "right".equals(side) ? m_mapperRight : m_mapperLeft;
		return new double[] {mapper.getRange().getMin(), mapper.getRange().getMax()};
	}

	/** The range shown on the X axis as {min, max}. */
	public double[] getXAxisRange() {
		return new double[] {m_mapperX.getRange().getMin(), m_mapperX.getRange().getMax()};
	}
}
