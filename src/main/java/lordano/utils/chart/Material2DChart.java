package lordano.utils.chart;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.table.MaterialTableModel;

/**
 * Dispersion chart of the material and layer editors: the two optical constants of one or more
 * materials against wavelength. Type NK shows the first constant (n, or e1) on the left axis and
 * the second (k, e2 or alpha) on the right axis; type N shows the first only and type K the second
 * only, each on the left axis. The same chart shows the dn/dk errors of the error table, built
 * from two ErrorChartDataModel2D (first the dn model, then the dk model).
 * <p>
 * The chart follows its models: an edit of a material table recomputes the curves and rescales
 * the axes.
 */
public class Material2DChart {
	private static Category log = Category.getInstance(Material2DChart.class.getName());

	/** both constants */
	public static final int NK = 0;
	/** the first constant (n) */
	public static final int N = 1;
	/** the second constant (k) */
	public static final int K = 2;

	private static final Color[][] COLORS = {
		{Color.blue, Color.red},
		{new Color(0, 140, 0), new Color(230, 120, 0)},
		{Color.magenta, new Color(120, 80, 0)},
		{Color.cyan.darker(), Color.pink.darker()},
		{Color.darkGray, Color.orange.darker()}};

	/**
	 * The curve of one optical constant of one material, X = wavelength, Y = constant.
	 */
	public abstract static class SeriesModel extends AbstractChartDataModel {
		protected double[] m_x = new double[0];
		protected double[] m_y = new double[0];

		/** Name of the material the curve belongs to. */
		public abstract String getMaterialName();

		/** true for the first constant (n), false for the second (k). */
		abstract boolean isFirst();

		/** Label of the constant shown, for the axis title and the legend. */
		abstract String getLabelY();

		/** Label of the wavelength axis. */
		abstract String getLabelX();

		public int getPointCount() {
			return Math.min(m_x.length, m_y.length);
		}

		public double getValue(int dimension, int index) {
			return dimension == X ? m_x[index] : m_y[index];
		}
	}

	/**
	 * One constant of the material of a material table, recomputed whenever the table changes.
	 * The wavelengths are given in the unit of the chart's unit table.
	 */
	static class MaterialSeriesModel extends SeriesModel implements TableModelListener {
		private final MaterialTableModel m_table;
		private final MaterialTableModel m_unitTable;
		private final boolean m_first;

		MaterialSeriesModel(MaterialTableModel table, MaterialTableModel unitTable, boolean first) {
			m_table = table;
			m_unitTable = unitTable;
			m_first = first;
			compute();
			table.addTableModelListener(this);
			if (unitTable != table)
				unitTable.addTableModelListener(this);
		}

		public String getMaterialName() {
			return m_table.getMaterialName();
		}

		boolean isFirst() {
			return m_first;
		}

		String getLabelY() {
			int unit = m_table.getUnit("0");
			if (unit == OptCnst.DC_P || unit == OptCnst.DC_O)
				return OptCnst.Label[m_first ? OptCnst.DC_1 : OptCnst.DC_2];
			if (unit == OptCnst.RI_A)
				return OptCnst.Label[m_first ? OptCnst.N : OptCnst.ALPHA];
			return OptCnst.Label[m_first ? OptCnst.N : OptCnst.K];
		}

		String getLabelX() {
			return "Wavelength, " + Wavelength.Label[m_unitTable.getUnit("1")];
		}

		public void tableChanged(TableModelEvent e) {
			compute();
			fireChange();
		}

		/** The constant at each wavelength of the material, in the table's units. */
		private void compute() {
			Material mat = m_table.getMaterial();
			double[] x = new double[0], y = new double[0];
			try {
				Wavelength[] wls = mat == null ? null : mat.getWavelengths();
				if (wls != null) {
					int wlUnit = m_unitTable.getUnit("1");
					int ocUnit = m_table.getUnit("0");
					x = new double[wls.length];
					y = new double[wls.length];
					for (int ii = 0; ii < wls.length; ii++) {
						if (wls[ii] == null) {
							x[ii] = y[ii] = Double.NaN;
							continue;
						}
						OptCnst oc = mat.getOC(wls[ii]);
						x[ii] = wls[ii].getValue(wlUnit);
						if (oc == null)
							y[ii] = Double.NaN;
						else if (ocUnit == OptCnst.RI_A)
							y[ii] = m_first ? oc.getValue1(OptCnst.RI_O) : oc.getAbsorption(wls[ii]);
						else
							y[ii] = m_first ? oc.getValue1(ocUnit) : oc.getValue2(ocUnit);
					}
				}
			} catch (Exception e) {
				log.error("Cannot compute the dispersion of " + m_table.getMaterialName(), e);
			}
			m_x = x;
			m_y = y;
		}
	}

	private final ArrayList m_models = new ArrayList();
	/** The table of the first material: every curve is drawn in its wavelength unit. */
	private MaterialTableModel m_unitTable;
	private int m_type;
	private final Chart2D m_chart = new Chart2D();
	private final MathAxisMapper m_mapperX = new MathAxisMapper();
	private final MathAxisMapper m_mapperLeft = new MathAxisMapper();
	private final MathAxisMapper m_mapperRight = new MathAxisMapper();
	private final Axis2DX m_axisX = new Axis2DX(m_mapperX);
	private final Axis2DY m_axisLeft = new Axis2DY(m_mapperLeft);
	private final Axis2DY m_axisRight = new Axis2DY(m_mapperRight);
	private final ChangeListener m_rescaler = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			rescale();
		}
	};

	/**
	 * The dispersion of the material of a material table.
	 * @param type NK, N or K
	 */
	public Material2DChart(MaterialTableModel table, int type) {
		m_type = type;
		addModels(table);
		m_axisLeft.setTitlePosition(1);
		m_axisRight.setTitlePosition(1);
		m_axisX.setTitlePosition(1);
		build();
	}

	/**
	 * The error curves of the error table: models[0] is drawn as the first constant, models[1] as
	 * the second.
	 * @param type NK, N or K
	 */
	public Material2DChart(ErrorChartDataModel2D[] models, int type) {
		m_type = type;
		for (int ii = 0; ii < models.length; ii++)
			addModel(models[ii]);
		m_axisLeft.setTitlePosition(1);
		m_axisRight.setTitlePosition(1);
		m_axisX.setTitlePosition(1);
		build();
	}

	private void addModels(MaterialTableModel table) {
		if (m_unitTable == null)
			m_unitTable = table;
		addModel(new MaterialSeriesModel(table, m_unitTable, true));
		addModel(new MaterialSeriesModel(table, m_unitTable, false));
	}

	private void addModel(SeriesModel model) {
		m_models.add(model);
		model.addChangeListener(m_rescaler);
	}

	/**
	 * A titled chart to put in a PrintableChartPanel.
	 */
	public LabeledChart createLabeledChart(String title) {
		LabeledChart chart = new LabeledChart(m_chart);
		chart.setTitle(title);
		return chart;
	}

	/**
	 * The curve models, in the order they were added: for materials the n and k curves of each
	 * material in turn.
	 */
	public SeriesModel[] getChartModel() {
		SeriesModel[] models = new SeriesModel[m_models.size()];
		m_models.toArray(models);
		return models;
	}

	/**
	 * Shows the dispersion of another material over the ones shown.
	 */
	public void addSeries(MaterialTableModel table) {
		addModels(table);
		build();
	}

	/** The chart drawn, for the legend of its series. */
	public Chart getChart() {
		return m_chart;
	}

	public int getType() {
		return m_type;
	}

	/**
	 * @param type NK, N or K
	 */
	public void setType(int type) {
		if (type < NK || type > K) {
			log.warn("Unknown chart type " + type);
			return;
		}
		m_type = type;
		build();
	}

	private boolean isShown(SeriesModel model) {
		return m_type == NK || (m_type == N) == model.isFirst();
	}

	/** On the right axis only the second constant of an NK chart. */
	private boolean isRight(SeriesModel model) {
		return m_type == NK && !model.isFirst();
	}

	/** Lays out the axes and the shown series for the current type. */
	private void build() {
		ArrayList objects = new ArrayList();
		objects.add(new Grid(new PlaneMapper2D(), m_mapperX, m_mapperLeft));
		objects.add(m_axisX);
		objects.add(m_axisLeft);
		if (m_type == NK)
			objects.add(m_axisRight);
		String titleLeft = null, titleRight = null;
		for (int ii = 0; ii < m_models.size(); ii++) {
			SeriesModel model = (SeriesModel) m_models.get(ii);
			if (ii == 0)
				m_axisX.setTitle(model.getLabelX());
			if (!isShown(model))
				continue;
			boolean right = isRight(model);
			if (right && titleRight == null)
				titleRight = model.getLabelY();
			if (!right && titleLeft == null)
				titleLeft = model.getLabelY();
			ConnectedSeries series = new ConnectedSeries(model, m_axisX, right ? m_axisRight : m_axisLeft);
			series.setName(model.getMaterialName() + " " + model.getLabelY());
			Color[] pair = COLORS[(ii / 2) % COLORS.length];
			series.setLineColor(model.isFirst() ? pair[0] : pair[1]);
			objects.add(series);
		}
		m_axisLeft.setTitle(titleLeft);
		m_axisRight.setTitle(titleRight);
		m_chart.setXAxis(m_axisX);
		m_chart.setLeftYAxis(m_axisLeft);
		m_chart.setRightYAxis(m_type == NK ? m_axisRight : null);
		rescale();
		ChartObject[] objs = new ChartObject[objects.size()];
		objects.toArray(objs);
		m_chart.setObjects(objs);
	}

	/** Fits each axis to the finite values of the shown curves it carries. */
	private void rescale() {
		double[] x = {Double.MAX_VALUE, -Double.MAX_VALUE};
		double[] left = {Double.MAX_VALUE, -Double.MAX_VALUE};
		double[] right = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int ii = 0; ii < m_models.size(); ii++) {
			SeriesModel model = (SeriesModel) m_models.get(ii);
			if (!isShown(model))
				continue;
			double[] y = isRight(model) ? right : left;
			for (int jj = 0; jj < model.getPointCount(); jj++) {
				double vx = model.getValue(ChartDataModel.X, jj), vy = model.getValue(ChartDataModel.Y, jj);
				if (Double.isNaN(vx) || Double.isInfinite(vx) || Double.isNaN(vy) || Double.isInfinite(vy))
					continue;
				x[0] = Math.min(x[0], vx);
				x[1] = Math.max(x[1], vx);
				y[0] = Math.min(y[0], vy);
				y[1] = Math.max(y[1], vy);
			}
		}
		fit(m_mapperX, x, false);
		fit(m_mapperLeft, left, true);
		fit(m_mapperRight, right, true);
	}

	/**
	 * Sets a mapper to the range found, widened to whole tick steps; a value axis gets a 5%
	 * margin. No value found leaves the mapper as it is.
	 */
	static void fit(MathAxisMapper mapper, double[] minMax, boolean margin) {
		if (minMax[0] > minMax[1])
			return;
		double pad = margin ? (minMax[1] - minMax[0]) * 0.05 : 0;
		mapper.setRange(minMax[0] - pad, minMax[1] + pad);
		if (margin)
			mapper.getRange().adjustRange();
		mapper.updateMapping();
	}
}
