/*
 * Holds a grid of Z values, the X and Y ranges, the units and the axis and chart titles, either
 * given to the public constructor or set by a subclass through the protected one. getZRange scans
 * every grid value through shown(), so absolute mode changes both the Z range and the normalized
 * matrix. getMatrix calls getZRange first and so fails on the same bad values. clone gives the
 * copy its own arrays.
 */
package lordano.utils.chart;

import lt.monarch.chart.NormalizedMatrix;

import org.apache.log4j.Category;

/**
 * 3D plot source over a value grid: values[i][j] is Z at the i-th X and the j-th Y, both evenly
 * spread over their ranges. Absolute mode shows |Z|.
 */
public class MapPlotSource implements ElliChartable3D, Cloneable {
	private static Category log = Category.getInstance(MapPlotSource.class.getName());

	protected double[][] m_values;
	protected double[] m_xRange, m_yRange;
	protected int[] m_units;
	protected String m_xType, m_yType;
	protected String m_xTitle, m_yTitle, m_zTitle;
	protected String m_chartTitle, m_tabTitle;
	protected boolean m_absolute = false;

	/**
	 * Leaves every field null, so a subclass must set m_values, the ranges and m_units before any
	 * getter or clone is called.
	 */
	protected MapPlotSource() {
	}

	public MapPlotSource(double[][] values, double[] xRange, double[] yRange, int[] units,
			String xType, String yType, String xTitle, String yTitle, String zTitle,
			String chartTitle, String tabTitle) {
		m_values = values;
		m_xRange = xRange;
		m_yRange = yRange;
		m_units = units;
		m_xType = xType;
		m_yType = yType;
		m_xTitle = xTitle;
		m_yTitle = yTitle;
		m_zTitle = zTitle;
		m_chartTitle = chartTitle;
		m_tabTitle = tabTitle;
	}

	public String getChartTitle() {
		return m_chartTitle;
	}

	public String getTabTitle() {
		return m_tabTitle;
	}

	public boolean isAbsolute() {
		return m_absolute;
	}

	public void setAbsoluteValues(boolean absolute) {
		m_absolute = absolute;
	}

	public double[] getXRange() {
		return m_xRange.clone();
	}

	public double[] getYRange() {
		return m_yRange.clone();
	}

	private double shown(double v) {
		return m_absolute ? Math.abs(v) : v;
	}

	public double[] getZRange() throws NumberFormatException {
		// Starting inverted lets the first value set both bounds; if min is still above max
		// afterwards, no value was seen.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < m_values.length; i++) {
			for (int j = 0; j < m_values[i].length; j++) {
				double v = shown(m_values[i][j]);
				// A single NaN or infinite value aborts the whole range, and therefore getMatrix
				// too.
				if (Double.isNaN(v) || Double.isInfinite(v)) {
					log.warn("Z value at (" + i + "," + j + ") is not a number: " + v);
					throw new NumberFormatException("Z value is not a number");
				}
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		// Reached when the grid has no rows or only empty rows.
		if (min > max)
			throw new NumberFormatException("No Z values");
		return new double[] {min, max};
	}

	public int[] getUnits() {
		return m_units.clone();
	}

	public String getXType() {
		return m_xType;
	}

	public String getYType() {
		return m_yType;
	}

	public String getXAxisTitle() {
		return m_xTitle;
	}

	public String getYAxisTitle() {
		return m_yTitle;
	}

	public String getZAxisTitle() {
		return m_zTitle;
	}

	/**
	 * Z over its range mapped to 0..1; a flat Z (no range) gives 0 everywhere.
	 */
	public NormalizedMatrix getMatrix() {
		double[] zr = getZRange();
		double span = zr[1] - zr[0];
		int nx = m_values.length;
		// Every row is taken to be as long as the first.
		int ny = nx > 0 ? m_values[0].length : 0;
		NormalizedMatrix m = new NormalizedMatrix(nx, ny);
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				m.z[i][j] = span > 0 ? (shown(m_values[i][j]) - zr[0]) / span : 0;
		return m;
	}

	/**
	 * The copy has its own values, so the original and the copy can be shown absolute or natural
	 * independently and changed apart.
	 */
	public Object clone() throws CloneNotSupportedException {
		// The shallow copy already shares the titles and m_absolute; the arrays are copied below.
		MapPlotSource s = (MapPlotSource) super.clone();
		s.m_values = new double[m_values.length][];
		for (int i = 0; i < m_values.length; i++)
			s.m_values[i] = m_values[i].clone();
		s.m_xRange = m_xRange.clone();
		s.m_yRange = m_yRange.clone();
		s.m_units = m_units.clone();
		return s;
	}
}
