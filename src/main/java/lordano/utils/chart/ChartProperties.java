package lordano.utils.chart;

/**
 * Settings of a spectra chart that the user edits in ChartConfigDialog: the titles (null means the
 * title the data gives), the legend and the grid, and fixed axis ranges instead of ranges fitted
 * to the data. The update flag tells that the chart must be rebuilt (title or legend changed);
 * other changes are applied by Spectra2DChart.updateChart.
 */
public class ChartProperties {
	private String m_title;
	private String m_titleX;
	private String m_titleY;
	private boolean m_legend = true;
	private boolean m_grid = true;
	private boolean m_autoScaleX = true;
	private boolean m_autoScaleY = true;
	private double m_minX, m_maxX = 1, m_minY, m_maxY = 1;
	private boolean m_update;

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public String getTitleX() {
		return m_titleX;
	}

	public void setTitleX(String title) {
		m_titleX = title;
	}

	/** Title of the left Y axis. */
	public String getTitleY() {
		return m_titleY;
	}

	public void setTitleY(String title) {
		m_titleY = title;
	}

	public boolean isLegend() {
		return m_legend;
	}

	public void setLegend(boolean legend) {
		m_legend = legend;
	}

	public boolean isGrid() {
		return m_grid;
	}

	public void setGrid(boolean grid) {
		m_grid = grid;
	}

	public boolean isAutoScaleX() {
		return m_autoScaleX;
	}

	public boolean isAutoScaleY() {
		return m_autoScaleY;
	}

	/** A fixed X range; auto false keeps min..max, true fits the axis to the data again. */
	public void setRangeX(boolean auto, double min, double max) {
		m_autoScaleX = auto;
		m_minX = Math.min(min, max);
		m_maxX = Math.max(min, max);
	}

	/** A fixed range of the left Y axis; auto true fits it to the data again. */
	public void setRangeY(boolean auto, double min, double max) {
		m_autoScaleY = auto;
		m_minY = Math.min(min, max);
		m_maxY = Math.max(min, max);
	}

	public double[] getRangeX() {
		return new double[] {m_minX, m_maxX};
	}

	public double[] getRangeY() {
		return new double[] {m_minY, m_maxY};
	}

	public boolean isUpdate() {
		return m_update;
	}

	public void setUpdate(boolean update) {
		m_update = update;
	}
}
