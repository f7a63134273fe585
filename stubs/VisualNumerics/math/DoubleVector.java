/*
 * Stand-in for VisualNumerics.math.DoubleVector (Visual Numerics JNL numeric library, not served by any
 * registry). The program only names it in OptimizationCntl.loadClasses (Class.forName preload);
 * no member is called.
 */
package VisualNumerics.math;

public class DoubleVector
{
}
