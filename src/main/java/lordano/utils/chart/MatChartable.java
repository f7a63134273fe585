package lordano.utils.chart;

/**
 * A chart source of material optical constants, which PlotDialog can draw on a log scale.
 */
public interface MatChartable extends ElliChartable {

	/** Unit of the optical constants; a log scale is offered only for unit 4. */
	public int getOCUnit();

	public boolean isLogScale();

	public void setLogScale(boolean logScale);
}
