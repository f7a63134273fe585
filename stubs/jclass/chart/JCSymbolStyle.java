/*
 * Stand-in for the JClass chart library's symbol style jclass.chart.JCSymbolStyle (commercial, not
 * served by any registry).
 */
package jclass.chart;

public class JCSymbolStyle {

	private final MultiChart chart;
	private int size;

	JCSymbolStyle(MultiChart chart, int size) {
		this.chart = chart;
		this.size = size;
	}

	/** Symbol size in pixels; the chart is redrawn. */
	public void setSize(int size) {
		this.size = size;
		chart.repaint();
	}

	int getSize() {
		return size;
	}
}
