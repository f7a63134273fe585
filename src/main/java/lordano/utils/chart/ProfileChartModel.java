package lordano.utils.chart;

import java.awt.Component;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Profile;
import lordano.utils.table.LayerTableModel;

/**
 * Chart model of the composition profile of a graded layer: the composition against the depth in
 * the layer, from 0 to the layer thickness. fireChange recomputes the profile (after an edit of
 * the profile table) and redraws; resetLayer follows a layer that was replaced.
 */
public class ProfileChartModel extends AbstractChartDataModel {
	private static Category log = Category.getInstance(ProfileChartModel.class.getName());

	private static final int POINTS = 101;

	private Layer m_layer;
	private double[] m_depth = new double[0];
	private double[] m_comp = new double[0];
	private final MathAxisMapper m_mapperX = new MathAxisMapper();
	private final MathAxisMapper m_mapperY = new MathAxisMapper();

	/**
	 * @param table the profile table the chart sits beside; its edits reach the layer, and the
	 * caller calls fireChange after them
	 */
	public ProfileChartModel(LayerTableModel table, Layer layer) {
		m_layer = layer;
		compute();
	}

	public void resetLayer(Layer layer) {
		m_layer = layer;
		fireChange();
	}

	public void fireChange() {
		compute();
		super.fireChange();
	}

	/**
	 * The chart panel of the profile, a PrintableChartPanel like the dispersion tabs.
	 */
	public Component createProfileChart() {
		Axis2DX axisX = new Axis2DX(m_mapperX);
		Axis2DY axisY = new Axis2DY(m_mapperY);
		axisX.setTitle("Depth" + unitLabel());
		axisY.setTitle("Composition, %");
		axisX.setTitlePosition(1);
		axisY.setTitlePosition(1);
		ConnectedSeries series = new ConnectedSeries(this, axisX, axisY);
		series.setName("Composition");
		Chart2D chart = new Chart2D();
		chart.setObjects(new ChartObject[] {new Grid(new PlaneMapper2D(), m_mapperX, m_mapperY),
			axisX, axisY, series});
		chart.setXAxis(axisX);
		chart.setYAxis(axisY);
		LabeledChart labeled = new LabeledChart(chart);
		labeled.setTitle(m_layer.getProfile() == null ? "Profile"
			: m_layer.getProfile().getProfileType() + " Profile");
		PrintableChartPanel panel = new PrintableChartPanel(labeled);
		panel.setHotSpotMap(new SimpleHotSpotMap());
		return panel;
	}

	private String unitLabel() {
		String unit = m_layer.getThicknessParam() == null ? null : m_layer.getThicknessParam().getUnitLabel();
		return unit == null || unit.length() == 0 ? "" : ", " + unit;
	}

	/** The profile at POINTS depths, and the axes fitted to it. */
	private void compute() {
		Profile profile = m_layer == null ? null : m_layer.getProfile();
		double[] depth = new double[0], comp = new double[0];
		if (profile != null) {
			try {
				double d = m_layer.getThickness();
				// the display value of the thickness scales the depth axis to the unit shown
				double shown = m_layer.getThicknessParam() == null ? d
					: m_layer.getThicknessParam().getDisplayValueNumber();
				double scale = d != 0 ? shown / d : 1;
				depth = new double[POINTS];
				comp = new double[POINTS];
				for (int ii = 0; ii < POINTS; ii++) {
					double x = d * ii / (POINTS - 1);
					depth[ii] = x * scale;
					comp[ii] = profile.getComposition(x);
				}
			} catch (Exception e) {
				log.error("Cannot compute the profile of the layer", e);
				depth = new double[0];
				comp = new double[0];
			}
		}
		m_depth = depth;
		m_comp = comp;
		double[] x = {Double.MAX_VALUE, -Double.MAX_VALUE}, y = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int ii = 0; ii < depth.length; ii++) {
			if (Double.isNaN(comp[ii]) || Double.isInfinite(comp[ii]))
				continue;
			x[0] = Math.min(x[0], depth[ii]);
			x[1] = Math.max(x[1], depth[ii]);
			y[0] = Math.min(y[0], comp[ii]);
			y[1] = Math.max(y[1], comp[ii]);
		}
		Material2DChart.fit(m_mapperX, x, false);
		Material2DChart.fit(m_mapperY, y, true);
	}

	public int getPointCount() {
		return Math.min(m_depth.length, m_comp.length);
	}

	public double getValue(int dimension, int index) {
		return dimension == X ? m_depth[index] : m_comp[index];
	}
}
