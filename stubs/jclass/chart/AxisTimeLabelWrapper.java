/*
 * Stand-in for the JClass chart library's property bean jclass.chart.AxisTimeLabelWrapper (commercial, not
 * served by any registry): time-axis label properties, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class AxisTimeLabelWrapper {

	private final String[] values;

	public AxisTimeLabelWrapper(String base, String format, String unit) {
		values = new String[] { base, format, unit };
	}
}
