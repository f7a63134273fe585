package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

/**
 * <h3>Class CLMatrix</h3>
 * <b>Class purpose</b>:<br>
 * The 2x2 characteristic matrix of one layer for one polarization
 * <pre>
 *   |  cos(phi)        i sin(phi)/y |
 *   |  i y sin(phi)    cos(phi)     |
 * </pre>
 * with phi the phase thickness and y the normalized admittance (OptCnst.Normalized).
 * The matrix is mutable and pooled (ObjectsPool): multiply works in place.
 */
public class CLMatrix
{
    private Complex m11 = new Complex(1.0, 0.0);
    private Complex m12 = new Complex(0.0, 0.0);
    private Complex m21 = new Complex(0.0, 0.0);
    private Complex m22 = new Complex(1.0, 0.0);

    public CLMatrix()
    {
    }

    /**
     * Resets the matrix to the identity, the neutral start of a product.
     */
    public void setIdentity()
    {
        m11.re = 1.0; m11.im = 0.0;
        m12.re = 0.0; m12.im = 0.0;
        m21.re = 0.0; m21.im = 0.0;
        m22.re = 1.0; m22.im = 0.0;
    }

    /**
     * Sets the characteristic matrix of a homogeneous layer.
     * @param cos cos of the phase thickness
     * @param sin sin of the phase thickness
     * @param admittance normalized admittance of the layer
     */
    public void set(Complex cos, Complex sin, Complex admittance)
    {
        // i*sin = (-sin.im, sin.re)
        Complex isin = new Complex(-sin.im, sin.re);
        m11 = new Complex(cos);
        m22 = new Complex(cos);
        m12 = Complex.divide(isin, admittance);
        m21 = Complex.multiply(isin, admittance);
    }

    /**
     * this = this * other
     * @param other the right factor
     */
    public void multiply(CLMatrix other)
    {
        Complex a = Complex.add(Complex.multiply(m11, other.m11), Complex.multiply(m12, other.m21));
        Complex b = Complex.add(Complex.multiply(m11, other.m12), Complex.multiply(m12, other.m22));
        Complex c = Complex.add(Complex.multiply(m21, other.m11), Complex.multiply(m22, other.m21));
        Complex d = Complex.add(Complex.multiply(m21, other.m12), Complex.multiply(m22, other.m22));
        m11 = a;
        m12 = b;
        m21 = c;
        m22 = d;
    }

    /**
     * @param row 0 or 1
     * @param col 0 or 1
     * @return the element (the matrix's own object)
     */
    public Complex get(int row, int col)
    {
        if (row == 0)
            return (col == 0) ? m11 : m12;
        return (col == 0) ? m21 : m22;
    }
}
