/*
 * Stand-in for the JClass chart library's pick event jclass.chart.JCPickEvent (commercial, not
 * served by any registry).
 */
package jclass.chart;

import java.util.EventObject;

public class JCPickEvent extends EventObject {

	private final JCDataIndex result;

	JCPickEvent(Object source, JCDataIndex result) {
		super(source);
		this.result = result;
	}

	/** The nearest data point, or null when the chart has no point. */
	public JCDataIndex getPickResult() {
		return result;
	}
}
