package lordano.pse;

/**
 * Repeatability whose error grows with the measured value as a polynomial: the error of point i
 * is its spectral error (coefficient) times c0 + c1*v + c2*v^2 + ... of the measured value v.
 * With the default polynomial (c0 = 1) the error is the spectral error itself.
 */
public class PolynomRepeatability implements Repeatability
{
    private static final long serialVersionUID = 2207741259386417719L;

    private double[] m_errors;
    private double[] m_weights;
    private double[] m_coefficients = { 1.0 };

    public PolynomRepeatability()
    {
    }

    public double[] getSpectralDependence()
    {
        return m_errors;
    }

    public double getWeight(int i)
    {
        if (m_weights == null || i >= m_weights.length)
            return 1.0;
        return m_weights[i];
    }

    public void addSpectralDependence(double[] errors)
    {
        m_errors = errors;
    }

    public void addWeights(double[] weights)
    {
        m_weights = weights;
    }

    public double[] getCoefficients()
    {
        return m_coefficients;
    }

    public void setCoefficients(double[] coefficients)
    {
        m_coefficients = coefficients;
    }

    /**
     * @return the polynomial factor at the value
     */
    public double getFactor(double value)
    {
        double f = 0;
        for (int k = m_coefficients.length - 1; k >= 0; k--)
            f = f * value + m_coefficients[k];
        return f;
    }

    /**
     * A point without a spectral error has the error 1 (times the factor).
     */
    public double getError(int i, double value)
    {
        double e = (m_errors == null || i >= m_errors.length) ? 1.0 : m_errors[i];
        return e * getFactor(value);
    }
}
