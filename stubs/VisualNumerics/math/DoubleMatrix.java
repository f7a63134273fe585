/*
 * Stand-in for VisualNumerics.math.DoubleMatrix (Visual Numerics JNL numeric library, not served
 * by any registry). Only the members the program calls.
 */
package VisualNumerics.math;

public class DoubleMatrix
{
    public static double[][] transpose(double[][] a)
    {
        if (a.length == 0)
            return new double[0][0];
        double[][] t = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[i].length; j++)
                t[j][i] = a[i][j];
        return t;
    }
}
