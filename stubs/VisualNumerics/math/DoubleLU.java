/*
 * Stand-in for VisualNumerics.math.DoubleLU (Visual Numerics JNL numeric library, not served by
 * any registry): LU factorization of a square matrix, done by commons-math3.
 */
package VisualNumerics.math;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.SingularMatrixException;

public class DoubleLU
{
    private DecompositionSolver solver;

    public DoubleLU(double[][] a) throws MathException
    {
        try {
            solver = new LUDecomposition(MatrixUtils.createRealMatrix(a)).getSolver();
        } catch (RuntimeException e) {
            throw new MathException(e.getMessage());
        }
    }

    public double[] solve(double[] b) throws MathException
    {
        try {
            return solver.solve(new ArrayRealVector(b, false)).toArray();
        } catch (SingularMatrixException e) {
            throw new MathException("Matrix is singular");
        }
    }
}
