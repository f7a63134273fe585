/*
 * Stand-in for the JClass utility vector jclass.util.JCVector (commercial, not served by any
 * registry): a Vector that is created with a size (not a capacity) and whose setElementAt takes
 * the index first.
 */
package jclass.util;

import java.util.Vector;

public class JCVector extends Vector {

	/** A vector of size elements, all null. */
	public JCVector(int size) {
		super(size);
		setSize(size);
	}

	public JCVector(Object[] items) {
		super(items.length);
		for (int i = 0; i < items.length; i++) addElement(items[i]);
	}

	/** Sets the element at index, growing the vector when index is past its end. */
	public void setElementAt(int index, Object item) {
		if (index >= size()) setSize(index + 1);
		super.setElementAt(item, index);
	}
}
