package lordano.utils.chart;

import jclass.chart.Chartable;

/**
 * A data source of the PlotDialog charts. Besides the rows the chart draws, it names the swept
 * variable and the axes, and lets the dialog hide series and narrow the variable range.
 */
public interface ElliChartable extends Chartable {

	/** Title of the X axis, the variable with its unit. */
	public String getXAxisTitle();

	public String getYAxisTitle();

	/** Name of the swept variable, e.g. "Wavelength" or "1_Thickness". */
	public String getVariable();

	/** Unit index of the variable, an index into the Label array of its class. */
	public int getVarUnit();

	/** Removes series number series (not row) from the source. */
	public void removeSeries(int series);

	/** Keeps only the points whose variable value lies in [min, max]. */
	public void limitVarRange(double min, double max);
}
