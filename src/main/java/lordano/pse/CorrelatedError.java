/*
 * Wraps another distribution and inflates its samples to model correlated error. Each nextDouble
 * draws from the base distribution and, when the correlation is nonzero, divides the sample by
 * sqrt(1 - correlation). The point count is stored only as its square root.
 */
package lordano.pse;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.BreitWigner;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;

/**
 * This class represents correlated error as described in
 * PSE specifications.
 */
public class CorrelatedError extends AbstractDistribution
{
    AbstractDistribution m_randError;
    double m_correlation;
    double m_sqrt_pts;
    
    public CorrelatedError( AbstractDistribution randError, double correlation, int pts )
    {
        m_randError = randError;
        m_correlation = correlation;
        m_sqrt_pts = Math.sqrt(pts);
    }

    public double nextDouble()
    {
        double val = m_randError.nextDouble();
        if (m_correlation != 0)
        {
            // For correlation 0.75 the divisor is sqrt(0.25) = 0.5, so a base sample of 1.2
            // becomes 2.4.
            val /= Math.sqrt(1-m_correlation);
        }

        return val;
    }

    public void setPoints( int value )
    {
        m_sqrt_pts = Math.sqrt(value);
    }

    public void setCorrelation ( double value )
    {
        m_correlation = value;
    }

    public double getCorrelation()
    {
        return m_correlation;
    }

    public String getRandomType()
    {
        // Any base distribution other than Uniform or BreitWigner is reported as Normal.
        String type = "Normal";
        if (m_randError instanceof Normal)
        type = "Normal";
        else if (m_randError instanceof Uniform)
        type = "Uniform";
        else if (m_randError instanceof BreitWigner)
        type = "Cauchy";
        return type;

    }

    public String toString()
    {
        return new StringBuffer().append("Correlated ").append(m_randError.toString()).append(" Corr= ").append(
                String.valueOf(m_correlation)).toString();
    }
}
