/*
 * Stand-in for the JClass table listener jclass.table.JCScrollListener (commercial, not served by
 * any registry).
 */
package jclass.table;

import java.util.EventListener;

public interface JCScrollListener extends EventListener {

	/** The user started dragging a scroll bar of the table. */
	public void scrollBegin(JCScrollEvent event);

	/** A scroll bar of the table stopped moving. */
	public void scrollEnd(JCScrollEvent event);
}
