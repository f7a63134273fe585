/*
 * Stand-in for the JClass chart library's property bean jclass.chart.AxisTitleWrapper (commercial, not
 * served by any registry): axis title properties, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class AxisTitleWrapper {

	private final String[] values;

	public AxisTitleWrapper(String text, String rotation, String placement, String font) {
		values = new String[] { text, rotation, placement, font };
	}
}
