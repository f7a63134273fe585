/*
 * Stand-in for the JClass chart library's listener jclass.chart.JCPickListener (commercial, not
 * served by any registry).
 */
package jclass.chart;

import java.util.EventListener;

public interface JCPickListener extends EventListener {

	public void pick(JCPickEvent event);
}
