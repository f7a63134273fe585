package lordano.pse;

import java.io.Serializable;

/**
 * Measurement error of one measured quantity along a spectrum: per point an error (or error
 * coefficient) and a weight, and a dependence of the error on the measured value.
 */
public interface Repeatability extends Serializable
{
    /**
     * @return the error (coefficient) of every point, or null if none was set
     */
    public double[] getSpectralDependence();

    /**
     * @return the weight of point i, 1.0 if none was set
     */
    public double getWeight(int i);

    public void addSpectralDependence(double[] errors);

    public void addWeights(double[] weights);

    /**
     * @return the error of point i at the measured value
     */
    public double getError(int i, double value);
}
