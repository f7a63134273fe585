/*
 * Stand-in for the JClass chart library's property bean jclass.chart.AppearanceWrapper (commercial, not
 * served by any registry): appearance (colours, border) of a chart part, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class AppearanceWrapper {

	private final String[] values;

	public AppearanceWrapper(String background, String foreground, boolean showing, String border, int borderWidth, boolean opaque) {
		values = new String[] { background, foreground, String.valueOf(showing), border, String.valueOf(borderWidth), String.valueOf(opaque) };
	}
}
