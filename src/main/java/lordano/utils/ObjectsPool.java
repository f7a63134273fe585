package lordano.utils;

import java.util.Stack;

import lordano.core.Ellipsometry.CLMatrix;

/**
 * A simple pool of reusable pairs of 2x2 layer matrices (one per polarization).
 */
public class ObjectsPool {

    private static ObjectsPool sharedInstance;
    private Stack matrixArrays = new Stack();

    private ObjectsPool() {
    }

    public static synchronized ObjectsPool instance() {
        if (sharedInstance == null)
            sharedInstance = new ObjectsPool();
        return sharedInstance;
    }

    /**
     * @return a pair of matrices; their content is whatever the last user left
     */
    public synchronized CLMatrix[] getMatrixArray() {
        if (matrixArrays.empty())
            return new CLMatrix[] { new CLMatrix(), new CLMatrix() };
        return (CLMatrix[]) matrixArrays.pop();
    }

    public synchronized void returnMatrixArray(CLMatrix[] matrices) {
        matrixArrays.push(matrices);
    }
}
