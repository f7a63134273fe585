/*
 * Stand-in for the JClass chart library's legend jclass.chart.JCLegend (commercial, not served by
 * any registry). The chart draws the legend from these settings.
 */
package jclass.chart;

import java.awt.Color;
import java.awt.Font;

public class JCLegend {

	private final MultiChart chart;
	private boolean showing = false;
	private Color background = Color.lightGray;
	private int borderWidth = 0;
	private Font font = new Font("SansSerif", Font.PLAIN, 11);

	JCLegend(MultiChart chart) {
		this.chart = chart;
	}

	public void setIsShowing(boolean showing) {
		this.showing = showing;
		chart.repaint();
	}

	public void setBackground(Color background) {
		this.background = background;
		chart.repaint();
	}

	/** The vendor's border kinds are not drawn differently; any border is a plain line. */
	public void setBorderType(int type) {
	}

	public void setBorderWidth(int width) {
		this.borderWidth = width;
		chart.repaint();
	}

	public void setFont(Font font) {
		this.font = font;
		chart.repaint();
	}

	boolean isShowing() {
		return showing;
	}

	Color getBackground() {
		return background;
	}

	int getBorderWidth() {
		return borderWidth;
	}

	Font getFont() {
		return font;
	}
}
