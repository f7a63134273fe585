/*
 * Stand-in for the JClass table event jclass.table.JCScrollEvent (commercial, not served by any
 * registry).
 */
package jclass.table;

import java.util.EventObject;

public class JCScrollEvent extends EventObject {

	JCScrollEvent(Object source) {
		super(source);
	}
}
