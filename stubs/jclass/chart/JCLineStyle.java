/*
 * Stand-in for the JClass chart library's line style jclass.chart.JCLineStyle (commercial, not
 * served by any registry).
 */
package jclass.chart;

public class JCLineStyle {

	private final int width;

	JCLineStyle(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}
}
