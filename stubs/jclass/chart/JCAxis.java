/*
 * Stand-in for the JClass chart library's axis jclass.chart.JCAxis (commercial, not served by any
 * registry): annotation font, title, and the tick steps the chart draws.
 */
package jclass.chart;

import java.awt.Font;

public class JCAxis {

	private final MultiChart chart;
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private JCAxisTitle title = new JCAxisTitle("");

	JCAxis(MultiChart chart) {
		this.chart = chart;
	}

	public void setFont(Font font) {
		this.font = font;
		chart.repaint();
	}

	public void setTitle(JCAxisTitle title) {
		this.title = title;
		chart.repaint();
	}

	public JCAxisTitle getTitle() {
		return title;
	}

	Font getFont() {
		return font;
	}

	/**
	 * Returns {lo, hi, step}: the range widened to whole steps of 1, 2 or 5 times a power of ten,
	 * with about five steps. An empty range is widened around its value.
	 */
	static double[] niceRange(double min, double max) {
		if (Double.isNaN(min) || Double.isInfinite(min) || Double.isNaN(max) || Double.isInfinite(max)) {
			min = 0;
			max = 1;
		}
		if (max - min <= Math.abs(max) * 1e-12) {
			double d = (min == 0) ? 1 : Math.abs(min) * 0.1;
			min -= d;
			max += d;
		}
		double raw = (max - min) / 5;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / mag;
		double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * mag;
		double lo = Math.floor(min / step + 1e-9) * step;
		double hi = Math.ceil(max / step - 1e-9) * step;
		return new double[] { lo, hi, step };
	}

	/** Tick label with no more decimals than the step needs. */
	static String label(double v, double step) {
		int dec = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-9));
		if (Math.abs(v) < step * 1e-6) v = 0;
		return String.format(java.util.Locale.US, "%." + dec + "f", v);
	}
}
