/*
 * Stand-in for VisualNumerics.math.Statistics (Visual Numerics JNL numeric library, not served by
 * any registry). Only the members the program calls, done by commons-math3.
 */
package VisualNumerics.math;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

public class Statistics
{
    public static double average(double[] x)
    {
        return StatUtils.mean(x);
    }

    public static double minimum(double[] x)
    {
        return StatUtils.min(x);
    }

    public static double maximum(double[] x)
    {
        return StatUtils.max(x);
    }

    /** Sample standard deviation (n-1). */
    public static double standardDeviation(double[] x)
    {
        return new StandardDeviation().evaluate(x);
    }
}
