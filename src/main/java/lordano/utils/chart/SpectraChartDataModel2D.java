package lordano.utils.chart;

import lordano.utils.table.AbstractSpecDataModel;

/**
 * Chart series over a spectrum model (measured, simulated, calculated or processed data): the
 * points of the model as they are at drawing time.
 */
public class SpectraChartDataModel2D extends SimulationChartableModel2D {
	private final AbstractSpecDataModel m_model;

	public SpectraChartDataModel2D(AbstractSpecDataModel model) {
		m_model = model;
	}

	public AbstractSpecDataModel getModel() {
		return m_model;
	}

	/** The spectrum name, or its series id when it has no name. */
	public String getName() {
		String name = m_model.getSpecName();
		return name != null ? name : m_model.getSeriesId();
	}

	public String getLabelX() {
		return m_model.getDisplayXName();
	}

	public String getLabelY() {
		return m_model.getDisplayYName();
	}

	public int getPointCount() {
		return m_model.getSize();
	}

	public double getValue(int dimension, int index) {
		Double v = dimension == X ? m_model.getXValueAt(index) : m_model.getYValueAt(index);
		return v == null ? Double.NaN : v.doubleValue();
	}
}
