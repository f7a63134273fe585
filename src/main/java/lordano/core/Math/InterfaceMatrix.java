package lordano.core.Math;

import VisualNumerics.math.Complex;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.OptCnst;

/**
 * <h3>Class InterfaceMatrix</h3>
 * <b>Class purpose</b>:<br>
 * The 4x4 matrices of the isotropic ambient (incident side, inverted: tangential fields
 * Ex, Ey, Hx, Hy to the amplitudes As, Bs, Ap, Bp of the incident and reflected s and p waves)
 * and of the isotropic substrate (transmitted amplitudes Cs, Ds, Cp, Dp to the tangential
 * fields), in the conventions of CLMatrix4x4. Pooled by Matrix4x4Pool.
 */
public class InterfaceMatrix
{
    private double aoi;
    private Complex[][] ambient = new Complex[4][4];
    private Complex[][] substrate = new Complex[4][4];

    public InterfaceMatrix()
    {
        this(0.0);
    }

    /**
     * @param aoi angle of incidence, degrees
     */
    public InterfaceMatrix(double aoi)
    {
        this.aoi = aoi;
    }

    /**
     * Builds both matrices for this angle of incidence.
     * @param angle angle of incidence in the ambient
     * @param amb optical constant of the ambient
     * @param sub optical constant of the substrate
     */
    public void setPoint(Angle angle, OptCnst amb, OptCnst sub)
    {
        aoi = angle.getValue(Angle.DEGREE);
        double sin = Math.sin(angle.getValue(Angle.RADIAN));
        Complex epsA = amb.getValue(OptCnst.DC_O);
        Complex epsF = sub.getValue(OptCnst.DC_O);
        Complex sinSquared = Complex.multiply(epsA, sin * sin);

        Complex nA = Complex.SQRT(epsA);
        Complex qA = Complex.SQRT(Complex.subtract(epsA, sinSquared));
        Complex cosA = Complex.divide(qA, nA);
        clear(ambient);
        ambient[0][1] = new Complex(0.5, 0.0);
        ambient[0][2] = Complex.divide(-0.5, qA);
        ambient[1][1] = new Complex(0.5, 0.0);
        ambient[1][2] = Complex.divide(0.5, qA);
        ambient[2][0] = Complex.divide(0.5, cosA);
        ambient[2][3] = Complex.divide(0.5, nA);
        ambient[3][0] = Complex.divide(-0.5, cosA);
        ambient[3][3] = Complex.divide(0.5, nA);

        Complex nF = Complex.SQRT(epsF);
        Complex qF = Complex.SQRT(Complex.subtract(epsF, sinSquared));
        clear(substrate);
        substrate[0][2] = Complex.divide(qF, nF);
        substrate[1][0] = new Complex(1.0, 0.0);
        substrate[2][0] = Complex.multiply(qF, -1.0);
        substrate[3][2] = nF;
    }

    public Complex[][] getAmbientMatrix()
    {
        return ambient;
    }

    public Complex[][] getSubstrateMatrix()
    {
        return substrate;
    }

    private static void clear(Complex[][] m)
    {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                m[i][j] = new Complex(0.0, 0.0);
    }
}
