package lordano.utils.chart;

import lt.monarch.chart.AbstractChartDataModel;

/**
 * Chart model of one series of a spectra chart: its name, the names of its two axes, and the
 * range of its points.
 */
public abstract class SimulationChartableModel2D extends AbstractChartDataModel {

	/** The series name, unique in its chart. */
	public abstract String getName();

	/** Title of the X axis for this series. */
	public abstract String getLabelX();

	/** Title of the Y axis for this series; series with another title go on the right axis. */
	public abstract String getLabelY();

	/**
	 * The smallest and largest X of the finite points, {0, 1} when there is none.
	 */
	public double[] getMinMaxX() {
		return minMax(X);
	}

	/**
	 * The smallest and largest Y of the finite points, {0, 1} when there is none.
	 */
	public double[] getMinMaxY() {
		return minMax(Y);
	}

	private double[] minMax(int dimension) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int ii = 0; ii < getPointCount(); ii++) {
			double x = getValue(X, ii), y = getValue(Y, ii);
			if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) || Double.isInfinite(y))
				continue;
			double v = dimension == X ? x : y;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return min > max ? new double[] {0, 1} : new double[] {min, max};
	}
}
