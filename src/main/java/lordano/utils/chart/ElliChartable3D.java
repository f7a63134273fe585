package lordano.utils.chart;

import lt.monarch.chart.NormalizedMatrix;

/**
 * Data source of a 3D plot (ElliPlotDialog3D): a quantity Z over a regular grid of two variables
 * X and Y, with titles, units and ranges. getMatrix holds Z normalised to 0..1 over getZRange.
 */
public interface ElliChartable3D {

	/** Title of the plot's tab. */
	public String getChartTitle();

	/** Title drawn above the chart. */
	public String getTabTitle();

	/** True when Z is shown as absolute values, false for the signed ("natural") values. */
	public boolean isAbsolute();

	public void setAbsoluteValues(boolean absolute);

	/** {min, max} of X. */
	public double[] getXRange();

	/** {min, max} of Y. */
	public double[] getYRange();

	/**
	 * {min, max} of Z as shown (absolute or natural).
	 * @throws NumberFormatException when a Z value is not a number
	 */
	public double[] getZRange() throws NumberFormatException;

	/** {unit of X, unit of Y, ElliVariable index of the Z quantity}. */
	public int[] getUnits();

	/** Class name (in lordano.core.Ellipsometry) of the X variable, e.g. "Wavelength". */
	public String getXType();

	public String getYType();

	public String getXAxisTitle();

	public String getYAxisTitle();

	public String getZAxisTitle();

	/** Z normalised to 0..1, z[x index][y index], X and Y ascending. */
	public NormalizedMatrix getMatrix();
}
