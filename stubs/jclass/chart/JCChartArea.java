/*
 * Stand-in for the JClass chart library's plot area jclass.chart.JCChartArea (commercial, not
 * served by any registry): holds the axes; a pick result names it as the picked object.
 */
package jclass.chart;

public class JCChartArea {

	private final MultiChart chart;
	private final JCAxis xAxis;
	private final JCAxis yAxis;
	private int borderWidth = 0;

	JCChartArea(MultiChart chart) {
		this.chart = chart;
		xAxis = new JCAxis(chart);
		yAxis = new JCAxis(chart);
	}

	/** The vendor's border kinds are not drawn differently; any border is a plain line. */
	public void setBorderType(int type) {
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		chart.repaint();
	}

	/** Only axis 0 exists. */
	public JCAxis getXAxis(int index) {
		return xAxis;
	}

	/** Only axis 0 exists. */
	public JCAxis getYAxis(int index) {
		return yAxis;
	}

	int getBorderWidth() {
		return borderWidth;
	}
}
