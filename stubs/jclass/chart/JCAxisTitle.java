/*
 * Stand-in for the JClass chart library's axis title jclass.chart.JCAxisTitle (commercial, not
 * served by any registry).
 */
package jclass.chart;

import java.awt.Color;
import java.awt.Font;

public class JCAxisTitle {

	private final String text;
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private Color background = null;
	private int rotation = 0;

	public JCAxisTitle(String text) {
		this.text = (text == null) ? "" : text;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	/** 0 draws the title horizontally, any other value rotated a quarter turn counter-clockwise. */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/** The title is always placed beside its axis, centred. */
	public void setPlacement(int placement) {
	}

	String getText() {
		return text;
	}

	Font getFont() {
		return font;
	}

	Color getBackground() {
		return background;
	}

	int getRotation() {
		return rotation;
	}
}
