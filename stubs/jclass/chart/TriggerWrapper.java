/*
 * Stand-in for the JClass chart library's property bean jclass.chart.TriggerWrapper (commercial, not
 * served by any registry): the list of mouse triggers, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class TriggerWrapper {

	private final String[] values;

	public TriggerWrapper(String trigger1, String trigger2, String trigger3, String trigger4, String trigger5, boolean allowUserChanges) {
		values = new String[] { trigger1, trigger2, trigger3, trigger4, trigger5, String.valueOf(allowUserChanges) };
	}
}
