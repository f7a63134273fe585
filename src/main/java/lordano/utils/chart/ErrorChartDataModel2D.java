package lordano.utils.chart;

import java.util.List;

import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.table.ErrorParameterModel;

/**
 * Chart curve of the error in n (type OptCnst.N) or in k (type OptCnst.K) of an error table,
 * against wavelength in nm. Level 20 shows the maximum errors, level 10 the average errors; the
 * errors are shown unsigned, as the table shows them. After setLevel, fireChange redraws.
 */
public class ErrorChartDataModel2D extends Material2DChart.SeriesModel {
	public static final int MAX = 20;
	public static final int AVERAGE = 10;

	private final ErrorParameterModel m_model;
	private final int m_type;
	private int m_level = MAX;

	/**
	 * @param type OptCnst.N (2) for the n errors, OptCnst.K (3) for the k errors
	 */
	public ErrorChartDataModel2D(ErrorParameterModel model, int type) {
		m_model = model;
		m_type = type;
		compute();
	}

	/**
	 * @param level MAX (20) or AVERAGE (10)
	 */
	public void setLevel(int level) {
		m_level = level;
		compute();
	}

	public String getMaterialName() {
		return "Error";
	}

	boolean isFirst() {
		return m_type != OptCnst.K;
	}

	String getLabelY() {
		return m_type == OptCnst.K ? "\u03b4K" : "\u03b4N";
	}

	String getLabelX() {
		return "Wavelength, " + Wavelength.Label[Wavelength.NM];
	}

	private void compute() {
		List wls = m_model.getWavelengthsList();
		double[][] err = m_level == AVERAGE ? m_model.getAvgErrorArray() : m_model.getMaxErrorArray();
		int col = m_type == OptCnst.K ? 1 : 0;
		int n = Math.min(wls.size(), err.length);
		double[] x = new double[n], y = new double[n];
		for (int ii = 0; ii < n; ii++) {
			x[ii] = ((Wavelength) wls.get(ii)).getValue(Wavelength.NM);
			y[ii] = Math.abs(err[ii][col]);
		}
		m_x = x;
		m_y = y;
	}
}
