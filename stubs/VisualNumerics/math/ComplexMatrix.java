/*
 * Stand-in for VisualNumerics.math.ComplexMatrix (Visual Numerics JNL numeric library, not served
 * by any registry). Only the members the program calls, on plain Complex[][] arrays.
 */
package VisualNumerics.math;

public class ComplexMatrix
{
    /** Matrix product a*b; the int argument is the JNL transpose flag, used as 1 (none) here. */
    public static Complex[][] multiply(int flag, Complex[][] a, Complex[][] b)
    {
        int n = a.length, m = b[0].length, k = b.length;
        Complex[][] c = new Complex[n][m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                double re = 0.0, im = 0.0;
                for (int l = 0; l < k; l++) {
                    re += a[i][l].re * b[l][j].re - a[i][l].im * b[l][j].im;
                    im += a[i][l].re * b[l][j].im + a[i][l].im * b[l][j].re;
                }
                c[i][j] = new Complex(re, im);
            }
        }
        return c;
    }

    /** Each element of a times the scalar s, as a new matrix. */
    public static Complex[][] multiply(Complex[][] a, Complex s)
    {
        Complex[][] c = new Complex[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = new Complex[a[i].length];
            for (int j = 0; j < a[i].length; j++)
                c[i][j] = Complex.multiply(a[i][j], s);
        }
        return c;
    }

    /** Adds b to a in place (the int argument is the JNL flag, used as 1 here). */
    public static void addTo(int flag, Complex[][] a, Complex[][] b)
    {
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[i].length; j++) {
                a[i][j].re += b[i][j].re;
                a[i][j].im += b[i][j].im;
            }
    }
}
