/*
 * Stand-in for the JClass chart library's property bean jclass.chart.AxisAnnoWrapper (commercial, not
 * served by any registry): axis annotation properties, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class AxisAnnoWrapper {

	private final String[] values;

	public AxisAnnoWrapper(String method, String placement, String font, String precision) {
		values = new String[] { method, placement, font, precision };
	}
}
