package lordano.core.Math;

import VisualNumerics.math.Complex;

import lordano.core.Ellipsometry.OptCnst;

/**
 * <h3>Class DielectricTensor</h3>
 * <b>Class purpose</b>:<br>
 * The 3x3 dielectric tensor of a layer in the laboratory frame (z along the sample normal,
 * x in the plane of incidence) from its principal optical constants:
 * one (isotropic), two (uniaxial: ordinary, extraordinary) or three (biaxial: x, y, z).
 * Values are taken as CLMatrix4x4 takes them (OptCnst.DC_O).
 */
public class DielectricTensor
{
    /** special orientations of a uniaxial layer; index 3 is an arbitrary (Euler) orientation */
    public static final String[] Label = { "Optic axis along X (in plane of incidence)",
        "Optic axis along Y (in plane of sample)", "Optic axis along Z (normal to sample)",
        "Arbitrary orientation" };
    public static final String[] Label_short = { "X", "Y", "Z", "Arbitrary" };

    /** principal values along x, y, z of the material frame */
    private Complex[] principal = new Complex[3];

    public DielectricTensor(OptCnst[] oc)
    {
        Complex first = oc[0].getValue(OptCnst.DC_O);
        switch (oc.length) {
            case 1:
                principal[0] = first;
                principal[1] = first;
                principal[2] = first;
                break;
            case 2: // ordinary in x and y, extraordinary along the optic axis z
                principal[0] = first;
                principal[1] = first;
                principal[2] = oc[1].getValue(OptCnst.DC_O);
                break;
            default:
                principal[0] = first;
                principal[1] = oc[1].getValue(OptCnst.DC_O);
                principal[2] = oc[2].getValue(OptCnst.DC_O);
        }
    }

    /**
     * @param orientation 0, 1, 2: optic axis (material z) along laboratory x, y, z
     * @return diagonal tensor
     */
    public Complex[][] getTensor(int orientation)
    {
        Complex[][] t = zero();
        int axis = (orientation == 0) ? 0 : (orientation == 1) ? 1 : 2;
        for (int i = 0; i < 3; i++) {
            t[i][i] = new Complex(principal[0]);
        }
        t[axis][axis] = new Complex(principal[2]);
        // a biaxial y value goes to the remaining in-plane axis
        int other = (axis == 1) ? 0 : 1;
        t[other][other] = new Complex(principal[1]);
        return t;
    }

    /**
     * Tensor R diag R^T of the material rotated by the Euler angles (z-x-z convention).
     * @param phi first rotation about z, degrees
     * @param theta rotation about the new x, degrees
     * @param psi last rotation about z, degrees
     * @return tensor in the laboratory frame
     */
    public Complex[][] getTensor(double phi, double theta, double psi)
    {
        double c1 = Math.cos(Math.toRadians(phi)), s1 = Math.sin(Math.toRadians(phi));
        double c2 = Math.cos(Math.toRadians(theta)), s2 = Math.sin(Math.toRadians(theta));
        double c3 = Math.cos(Math.toRadians(psi)), s3 = Math.sin(Math.toRadians(psi));
        double[][] r = {
            { c1 * c3 - s1 * c2 * s3, -c1 * s3 - s1 * c2 * c3, s1 * s2 },
            { s1 * c3 + c1 * c2 * s3, -s1 * s3 + c1 * c2 * c3, -c1 * s2 },
            { s2 * s3, s2 * c3, c2 } };
        Complex[][] t = zero();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    t[i][j].add(Complex.multiply(principal[k], r[i][k] * r[j][k]));
                }
                // rounding leaves tiny off-diagonal terms for axis-aligned rotations
                if (Math.abs(t[i][j].re) < 1e-14) t[i][j].re = 0.0;
                if (Math.abs(t[i][j].im) < 1e-14) t[i][j].im = 0.0;
            }
        }
        return t;
    }

    /**
     * @return true if the three principal values are equal
     */
    public boolean isIsotropic()
    {
        return principal[0].equals(principal[1]) && principal[1].equals(principal[2]);
    }

    private static Complex[][] zero()
    {
        Complex[][] t = new Complex[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                t[i][j] = new Complex(0.0, 0.0);
        return t;
    }
}
