/*
 * Stand-in for VisualNumerics.math.MathException (Visual Numerics JNL numeric library, not served
 * by any registry): the checked exception of its numeric routines.
 */
package VisualNumerics.math;

public class MathException extends Exception
{
    public MathException(String msg)
    {
        super(msg);
    }
}
