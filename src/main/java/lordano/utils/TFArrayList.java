package lordano.utils;

import java.util.ArrayList;

/**
 * An ArrayList that lets its users remove a range of elements.
 */
public class TFArrayList extends ArrayList {

    static final long serialVersionUID = -5817405325453398254L;

    public TFArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Removes the elements from fromIndex (inclusive) to toIndex (exclusive).
     */
    public void deleteRange(int fromIndex, int toIndex) {
        removeRange(fromIndex, toIndex);
    }
}
