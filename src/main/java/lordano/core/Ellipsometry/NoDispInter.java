package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;

/**
 * This is a temporay interface to make code inbetween
 * NoDispRI and NoDispDC compatible.
 *
 */
public interface NoDispInter
{
    /**
     * Set the real part of the complex index of refraction
     *
     * @param m the real part.
     */
    void setN(double m);

    /**
     * Set the imaginary part of the complex index of refraction
     * @param m the imaginary part.
     */
    void setK(double m);

    /**
     * Get the real part of the complex index of refraction
     * @return the real part
     */
    Parameter getN();

    /**
     * Get the imaginary part of the complex index of refraction
     * @return the imaginary part
     */
    Parameter getK();

}
