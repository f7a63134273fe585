/*
 * Stand-in for the JClass chart library's series style jclass.chart.JCChartStyle (commercial, not
 * served by any registry).
 */
package jclass.chart;

import java.awt.Color;

public class JCChartStyle {

	private static final Color[] PALETTE = { Color.blue, Color.red, new Color(0, 140, 0), Color.magenta,
			Color.orange.darker(), new Color(0, 150, 150), Color.black, Color.pink.darker(), Color.gray };

	private final JCLineStyle line;
	private final JCSymbolStyle symbol;
	private final Color color;
	private final int shape;

	JCChartStyle(MultiChart chart, int index) {
		color = PALETTE[index % PALETTE.length];
		shape = index % 4;
		line = new JCLineStyle(1);
		symbol = new JCSymbolStyle(chart, 6);
	}

	public JCLineStyle getLineStyle() {
		return line;
	}

	public JCSymbolStyle getSymbolStyle() {
		return symbol;
	}

	Color getColor() {
		return color;
	}

	/** 0 square, 1 circle, 2 triangle, 3 diamond. */
	int getShape() {
		return shape;
	}
}
