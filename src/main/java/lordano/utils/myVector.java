package lordano.utils;

import java.util.Vector;

/**
 * A Vector with array helpers. elementAt past the end gives null instead of throwing
 * (UtilsLeo.sortStrings relies on it).
 */
public class myVector extends Vector {

    static final long serialVersionUID = 4383862465722380544L;

    public myVector(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * @return the element at index, or null when index is at or past the end
     */
    public synchronized Object elementAt(int index) {
        if (index >= elementCount)
            return null;
        return super.elementAt(index);
    }

    /**
     * Appends the elements of array, skipping nulls.
     */
    public synchronized void importArray(Object[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null)
                addElement(array[i]);
        }
    }

    /**
     * @return the elements as an array
     */
    public synchronized Object[] getArray() {
        return toArray();
    }

    /**
     * @return a plain Vector with the same elements
     */
    public synchronized Vector convertToVector() {
        return new Vector(this);
    }
}
