/*
 * Stand-in for VisualNumerics.math.Complex (Visual Numerics JNL numeric library, not served by
 * any registry). Only the members the program calls. The static operations return new values;
 * the instance operations update this value in place and return this, as the program expects
 * (see CLMatrix4x4). Transcendental functions are done by commons-math3.
 */
package VisualNumerics.math;

import java.io.Serializable;

public class Complex implements Cloneable, Serializable
{
    static final long serialVersionUID = 1L;

    public double re;
    public double im;

    public Complex()
    {
        this(0.0, 0.0);
    }

    public Complex(double re)
    {
        this(re, 0.0);
    }

    public Complex(double re, double im)
    {
        this.re = re;
        this.im = im;
    }

    public Complex(Complex z)
    {
        this(z.re, z.im);
    }

    private static org.apache.commons.math3.complex.Complex cm(Complex z)
    {
        return new org.apache.commons.math3.complex.Complex(z.re, z.im);
    }

    private static Complex of(org.apache.commons.math3.complex.Complex z)
    {
        return new Complex(z.getReal(), z.getImaginary());
    }

    // ---- static operations (new result) ----

    public static Complex add(Complex a, Complex b)
    {
        return new Complex(a.re + b.re, a.im + b.im);
    }

    public static Complex add(Complex a, double b)
    {
        return new Complex(a.re + b, a.im);
    }

    public static Complex add(double a, Complex b)
    {
        return new Complex(a + b.re, b.im);
    }

    public static Complex subtract(Complex a, Complex b)
    {
        return new Complex(a.re - b.re, a.im - b.im);
    }

    public static Complex subtract(Complex a, double b)
    {
        return new Complex(a.re - b, a.im);
    }

    public static Complex subtract(double a, Complex b)
    {
        return new Complex(a - b.re, -b.im);
    }

    public static Complex multiply(Complex a, Complex b)
    {
        return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    public static Complex multiply(Complex a, double b)
    {
        return new Complex(a.re * b, a.im * b);
    }

    public static Complex multiply(double a, Complex b)
    {
        return new Complex(a * b.re, a * b.im);
    }

    public static Complex divide(Complex a, Complex b)
    {
        Complex r = new Complex(a);
        return r.divide(b);
    }

    public static Complex divide(Complex a, double b)
    {
        return new Complex(a.re / b, a.im / b);
    }

    public static Complex divide(double a, Complex b)
    {
        return divide(new Complex(a), b);
    }

    public static double abs(Complex z)
    {
        return Math.hypot(z.re, z.im);
    }

    public static Complex conjugate(Complex z)
    {
        return new Complex(z.re, -z.im);
    }

    /** Principal square root. */
    public static Complex sqrt(Complex z)
    {
        return of(cm(z).sqrt());
    }

    /** Principal square root (same as sqrt). */
    public static Complex SQRT(Complex z)
    {
        return sqrt(z);
    }

    public static Complex exp(Complex z)
    {
        return of(cm(z).exp());
    }

    public static Complex sin(Complex z)
    {
        return of(cm(z).sin());
    }

    public static Complex cos(Complex z)
    {
        return of(cm(z).cos());
    }

    public static Complex tan(Complex z)
    {
        return of(cm(z).tan());
    }

    public static Complex pow(Complex z, double p)
    {
        if (p == Math.rint(p) && Math.abs(p) <= 64) {
            int n = (int) Math.abs(p);
            Complex r = new Complex(1.0, 0.0);
            for (int i = 0; i < n; i++)
                r.multiply(z);
            return p < 0 ? divide(1.0, r) : r;
        }
        return of(cm(z).pow(p));
    }

    // ---- in-place operations (change this, return this) ----

    public Complex add(Complex b)
    {
        re += b.re;
        im += b.im;
        return this;
    }

    public Complex add(double b)
    {
        re += b;
        return this;
    }

    public Complex subtract(Complex b)
    {
        re -= b.re;
        im -= b.im;
        return this;
    }

    public Complex subtract(double b)
    {
        re -= b;
        return this;
    }

    public Complex multiply(Complex b)
    {
        double r = re * b.re - im * b.im;
        im = re * b.im + im * b.re;
        re = r;
        return this;
    }

    public Complex multiply(double b)
    {
        re *= b;
        im *= b;
        return this;
    }

    public Complex divide(Complex b)
    {
        // Smith's algorithm
        double r, d, nr, ni;
        if (Math.abs(b.re) >= Math.abs(b.im)) {
            r = b.im / b.re;
            d = b.re + r * b.im;
            nr = (re + im * r) / d;
            ni = (im - re * r) / d;
        } else {
            r = b.re / b.im;
            d = b.im + r * b.re;
            nr = (re * r + im) / d;
            ni = (im * r - re) / d;
        }
        re = nr;
        im = ni;
        return this;
    }

    public Complex divide(double b)
    {
        re /= b;
        im /= b;
        return this;
    }

    public boolean equals(Complex z)
    {
        return z != null && re == z.re && im == z.im;
    }

    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString()
    {
        if (im < 0)
            return re + "-" + (-im) + "i";
        return re + "+" + im + "i";
    }
}
