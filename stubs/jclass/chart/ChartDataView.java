/*
 * Stand-in for the JClass chart library's data view jclass.chart.ChartDataView (commercial, not
 * served by any registry): holds the data source of a chart and one style per series.
 */
package jclass.chart;

import java.util.Vector;

public class ChartDataView {

	private final MultiChart chart;
	private Chartable source;
	private final Vector styles = new Vector();

	ChartDataView(MultiChart chart) {
		this.chart = chart;
	}

	/** Sets (or re-sets after the source changed) the data and redraws the chart. */
	public void setDataSource(Chartable source) {
		this.source = source;
		chart.repaint();
	}

	public Chartable getDataSource() {
		return source;
	}

	/** One style per series of the current source; styles of existing series are kept. */
	public JCChartStyle[] getChartStyle() {
		int n = getNumSeries();
		while (styles.size() < n) styles.addElement(new JCChartStyle(chart, styles.size()));
		JCChartStyle[] out = new JCChartStyle[n];
		for (int i = 0; i < n; i++) out[i] = (JCChartStyle) styles.elementAt(i);
		return out;
	}

	int getNumSeries() {
		if (source == null) return 0;
		int rows = source.getNumRows();
		if (source.getDataInterpretation() == Chartable.ARRAY) return Math.max(0, rows - 1);
		return rows / 2;
	}

	/** X values of a series, NaN where an item is missing. */
	double[] getX(int series) {
		int row = source.getDataInterpretation() == Chartable.ARRAY ? 0 : 2 * series;
		return values(source.getRow(row));
	}

	/** Y values of a series, NaN where an item is missing. */
	double[] getY(int series) {
		int row = source.getDataInterpretation() == Chartable.ARRAY ? series + 1 : 2 * series + 1;
		return values(source.getRow(row));
	}

	private static double[] values(Vector row) {
		if (row == null) return new double[0];
		double[] v = new double[row.size()];
		for (int i = 0; i < v.length; i++) {
			Object o = row.elementAt(i);
			v[i] = (o instanceof Number) ? ((Number) o).doubleValue() : Double.NaN;
		}
		return v;
	}
}
