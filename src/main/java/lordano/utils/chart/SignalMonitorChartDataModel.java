package lordano.utils.chart;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.mapper.MathAxisMapper;

import org.apache.log4j.Category;

/**
 * Chart model of the live spectrometer signal: one point per detector pixel, the pixel's
 * wavelength against the last counts received. Each new signal rescales the Y mapper to the
 * signal and repaints the chart.
 */
public class SignalMonitorChartDataModel extends AbstractChartDataModel {
	private static Category log = Category.getInstance(SignalMonitorChartDataModel.class.getName());

	private double[] m_wavelengths;
	private float[] m_signal;
	private MathAxisMapper m_mapperY;

	public SignalMonitorChartDataModel(double[] wavelengths) {
		m_wavelengths = wavelengths;
		m_signal = new float[0];
	}

	/**
	 * The first and last wavelength as {min, max}; an empty axis gives {0, 1}.
	 */
	public double[] getMinMaxX() {
		if (m_wavelengths == null || m_wavelengths.length == 0)
			return new double[] {0, 1};
		double min = m_wavelengths[0], max = m_wavelengths[0];
		for (int ii = 1; ii < m_wavelengths.length; ii++) {
			min = Math.min(min, m_wavelengths[ii]);
			max = Math.max(max, m_wavelengths[ii]);
		}
		return new double[] {min, max};
	}

	public void setYAxisMapper(MathAxisMapper mapper) {
		m_mapperY = mapper;
	}

	public String getLabelX() {
		return "Wavelength [nm]";
	}

	public String getLabelYL() {
		return "Intensity [counts]";
	}

	/**
	 * Takes a new signal (counts per pixel). The Y axis then runs from the smaller of 0 and the
	 * lowest count to 10% above the highest count. A null signal (no reading) is ignored.
	 */
	public void updateSignal(float[] signal) {
		if (signal == null) {
			log.debug("No signal received");
			return;
		}
		m_signal = signal;
		if (m_mapperY != null && signal.length > 0) {
			double min = 0, max = signal[0];
			for (int ii = 0; ii < signal.length; ii++) {
				min = Math.min(min, signal[ii]);
				max = Math.max(max, signal[ii]);
			}
			if (max <= min)
				max = min + 1;
			m_mapperY.setRange(min, max + (max - min) * 0.1);
		}
		fireChange();
	}

	public int getPointCount() {
		return m_wavelengths == null ? 0 : Math.min(m_wavelengths.length, m_signal.length);
	}

	public double getValue(int dimension, int index) {
		return dimension == X ? m_wavelengths[index] : m_signal[index];
	}
}
