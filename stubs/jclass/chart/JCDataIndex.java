/*
 * Stand-in for the JClass chart library's pick result jclass.chart.JCDataIndex (commercial, not
 * served by any registry).
 */
package jclass.chart;

public class JCDataIndex {

	private final Object object;
	private final int series;
	private final int point;

	JCDataIndex(Object object, int series, int point) {
		this.object = object;
		this.series = series;
		this.point = point;
	}

	/** The picked chart part, the chart area for a data point. */
	public Object getObject() {
		return object;
	}

	public int getSeriesIndex() {
		return series;
	}

	/** Column index of the point in the source's rows. */
	public int getPoint() {
		return point;
	}
}
