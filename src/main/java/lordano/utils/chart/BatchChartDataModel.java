package lordano.utils.chart;

import java.util.ArrayList;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.mapper.MathAxisMapper;

import lordano.core.Math.Parameter;

/**
 * Chart model of one fitted parameter over a production batch: point i is the value found for the
 * i-th measurement (X = i), with its confidence limit. Each added point widens the value mapper
 * when the point with its confidence interval falls outside it, and redraws.
 */
public class BatchChartDataModel extends AbstractChartDataModel {
	private final ArrayList m_values = new ArrayList();
	private final ArrayList m_limits = new ArrayList();
	private final ArrayList m_names = new ArrayList();
	private MathAxisMapper m_mapper;

	/**
	 * Adds the value and confidence limit of a parameter as the next point.
	 */
	public void addElement(Parameter par, String name) {
		double value = par.getValue();
		double limit = Math.abs(par.getConfLimit());
		m_values.add(new Double(value));
		m_limits.add(new Double(Double.isNaN(limit) ? 0 : limit));
		m_names.add(name);
		if (m_mapper != null && !Double.isNaN(value) && !Double.isInfinite(value) && m_values.size() > 1) {
			double low = value - getLimit(m_values.size() - 1), high = value + getLimit(m_values.size() - 1);
			if (!m_mapper.getRange().inRange(low) || !m_mapper.getRange().inRange(high)) {
				m_mapper.getRange().updateRange(low);
				m_mapper.getRange().updateRange(high);
				m_mapper.getRange().adjustSteps();
				m_mapper.updateMapping();
			}
		}
		fireChange();
	}

	/** The mapper of the value axis. */
	public void setMapper(MathAxisMapper mapper) {
		m_mapper = mapper;
	}

	/** The confidence limit of point i (0 when none is known). */
	public double getLimit(int index) {
		return ((Double) m_limits.get(index)).doubleValue();
	}

	public int getPointCount() {
		return m_values.size();
	}

	public double getValue(int dimension, int index) {
		return dimension == X ? index : ((Double) m_values.get(index)).doubleValue();
	}
}
