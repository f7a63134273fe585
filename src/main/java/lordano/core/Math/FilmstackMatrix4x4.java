package lordano.core.Math;

import VisualNumerics.math.Complex;
import VisualNumerics.math.ComplexMatrix;

/**
 * <h3>Class FilmstackMatrix4x4</h3>
 * <b>Class purpose</b>:<br>
 * The 4x4 transfer matrix of a whole filmstack, T = ambient x layers (from the ambient down)
 * x substrate, and the reflection and transmission coefficients it gives. Pooled by
 * Matrix4x4Pool.
 * The 4x4 matrices work with the conjugate optical constants (OptCnst.DC_O); getValue returns
 * the coefficients in the convention of FilmStack.evaluate.
 */
public class FilmstackMatrix4x4
{
    private Complex[][] total;

    public FilmstackMatrix4x4()
    {
    }

    /**
     * Starts a product.
     * @param ambient the ambient matrix (InterfaceMatrix.getAmbientMatrix)
     */
    public void reset(Complex[][] ambient)
    {
        total = new Complex[4][4];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                total[i][j] = new Complex(ambient[i][j]);
    }

    /**
     * total = total x m
     * @param m next factor: a layer transfer matrix, last the substrate matrix
     */
    public void multiply(Complex[][] m)
    {
        total = ComplexMatrix.multiply(1, total, m);
    }

    /**
     * @param index 0 rp, 1 rs, 2 tp, 3 ts (amplitude ratios; tp of the tangential magnetic field
     *        over the refractive index, ts of Ey)
     * @return the coefficient
     */
    public Complex getValue(int index)
    {
        Complex[][] t = total;
        Complex den = Complex.subtract(Complex.multiply(t[0][0], t[2][2]),
                                       Complex.multiply(t[0][2], t[2][0]));
        Complex v;
        switch (index) {
            case 0:
                v = Complex.subtract(Complex.multiply(t[0][0], t[3][2]),
                                     Complex.multiply(t[3][0], t[0][2])).divide(den);
                break;
            case 1:
                v = Complex.subtract(Complex.multiply(t[1][0], t[2][2]),
                                     Complex.multiply(t[1][2], t[2][0])).divide(den);
                break;
            case 2:
                v = Complex.divide(t[0][0], den);
                break;
            case 3:
                v = Complex.divide(t[2][2], den);
                break;
            default:
                throw new IllegalArgumentException("FilmstackMatrix4x4: index " + index);
        }
        return Complex.conjugate(v);
    }
}
