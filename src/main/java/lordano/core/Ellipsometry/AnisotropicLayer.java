package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import lordano.core.Math.CLMatrix4x4;

/**
 * A layer of an anisotropic material: it has an orientation and gives a 4x4 transfer matrix.
 */
public interface AnisotropicLayer
{
    /**
     * Arbitrary orientation by Euler angles (degrees, z-x-z); clears the special orientation.
     */
    public void setOrientation(double phi, double theta, double psi);

    /**
     * @param orientation index of DielectricTensor.Label (optic axis along x, y or z)
     */
    public void setSpecialOrientation(int orientation);

    /**
     * @return the special orientation, -1 if none
     */
    public int getSpecialOrientation();

    /**
     * @param m the matrix to fill
     * @param w wavelength
     * @param a angle of incidence in the ambient
     * @param ambient optical constant of the ambient
     * @return the 4x4 transfer matrix of the layer (owned by m)
     */
    public Complex[][] getTpMatrix(CLMatrix4x4 m, Wavelength w, Angle a, OptCnst ambient);
}
