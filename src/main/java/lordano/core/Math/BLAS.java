package lordano.core.Math;

/**
 * Basic vector operations in the style of the Fortran BLAS: a vector is n elements of an array
 * taken from an offset with an increment. A negative increment walks the vector backwards from
 * offset + (n-1)*|inc|, as in Fortran.
 */
public class BLAS
{
    /** array index of element i (0-based) of a vector */
    private static int index(int n, int off, int inc, int i)
    {
        return inc >= 0 ? off + i * inc : off + (n - 1 - i) * (-inc);
    }

    /**
     * @return the sum of the n elements of x
     */
    public static double sum(int n, double[] x, int xoff, int xinc)
    {
        double s = 0.0;
        for (int i = 0; i < n; i++)
            s += x[index(n, xoff, xinc, i)];
        return s;
    }

    /**
     * @return the 1-based position of the smallest element of x (the first one on ties), 0 if n < 1
     */
    public static int ismin(int n, double[] x, int xoff, int xinc)
    {
        if (n < 1)
            return 0;
        int best = 0;
        for (int i = 1; i < n; i++)
            if (x[index(n, xoff, xinc, i)] < x[index(n, xoff, xinc, best)])
                best = i;
        return best + 1;
    }

    /**
     * @return the 1-based position of the largest element of x (the first one on ties), 0 if n < 1
     */
    public static int ismax(int n, double[] x, int xoff, int xinc)
    {
        if (n < 1)
            return 0;
        int best = 0;
        for (int i = 1; i < n; i++)
            if (x[index(n, xoff, xinc, i)] > x[index(n, xoff, xinc, best)])
                best = i;
        return best + 1;
    }

    /**
     * Sets n consecutive elements of x, from xoff, to val.
     */
    public static void set(int n, double val, double[] x, int xoff)
    {
        for (int i = 0; i < n; i++)
            x[xoff + i] = val;
    }

    /**
     * y = a * x
     */
    public static void dvcal(int n, double a, double[] x, int xoff, int xinc,
                             double[] y, int yoff, int yinc)
    {
        for (int i = 0; i < n; i++)
            y[index(n, yoff, yinc, i)] = a * x[index(n, xoff, xinc, i)];
    }

    /**
     * @return the dot product of x and y
     */
    public static double dot(int n, double[] x, int xoff, int xinc,
                             double[] y, int yoff, int yinc)
    {
        double s = 0.0;
        for (int i = 0; i < n; i++)
            s += x[index(n, xoff, xinc, i)] * y[index(n, yoff, yinc, i)];
        return s;
    }
}
