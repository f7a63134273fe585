/*
 * Stand-in for the JClass chart library's property bean jclass.chart.MultiDataChartWrapper (commercial, not
 * served by any registry): chart type and axis binding of each data view, in the vendor's property-string form.
 * The stand-in chart records the strings but does not apply these styling properties.
 */
package jclass.chart;

public class MultiDataChartWrapper {

	private final String[] values;

	public MultiDataChartWrapper(String chartType, String xAxis, String yAxis) {
		values = new String[] { chartType, xAxis, yAxis };
	}
}
