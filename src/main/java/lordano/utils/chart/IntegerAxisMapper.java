package lordano.utils.chart;

import lt.monarch.chart.mapper.MathAxisMapper;

/**
 * Axis mapper over the positions 0, 1, 2... of a list of names (the measurement files of a
 * production batch): the tick at a whole position is labelled with the name there, other ticks
 * are not labelled. Half a position is left on both sides so that the first and last points are
 * not drawn on the border.
 */
public class IntegerAxisMapper extends MathAxisMapper {
	private final String[] m_names;
	private final double m_start;

	/**
	 * @param names the label of each position
	 * @param start the value of the first position
	 * @param size the number of positions
	 */
	public IntegerAxisMapper(String[] names, double start, int size) {
		super(start - 0.5, start + Math.max(size, 1) - 0.5);
		m_names = names == null ? new String[0] : names;
		m_start = start;
	}

	/**
	 * Shows the positions from first to last (scrolling moves this window).
	 */
	public void setVisibleRange(int first, int last) {
		double min = getRange().getMin(), span = getRange().getMax() - min;
		getViewRange().setView((m_start + first - 0.5 - min) / span, (m_start + last + 0.5 - min) / span);
	}

	public String getLabel(double v) {
		double pos = v - m_start;
		long index = Math.round(pos);
		if (Math.abs(pos - index) > 1e-6 || index < 0 || index >= m_names.length)
			return "";
		return m_names[(int) index];
	}
}
