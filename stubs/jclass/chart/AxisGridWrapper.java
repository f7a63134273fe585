/*
 * Stand-in for the JClass chart library's property bean jclass.chart.AxisGridWrapper (commercial, not
 * served by any registry): axis grid properties, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class AxisGridWrapper {

	private final String[] values;

	public AxisGridWrapper(String showing, String spacing, String pattern, String width, String color) {
		values = new String[] { showing, spacing, pattern, width, color };
	}
}
