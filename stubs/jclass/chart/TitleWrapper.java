/*
 * Stand-in for the JClass chart library's property bean jclass.chart.TitleWrapper (commercial, not
 * served by any registry): header/footer title properties, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class TitleWrapper {

	private final String[] values;

	public TitleWrapper(String font, String text, String adjust) {
		values = new String[] { font, text, adjust };
	}
}
