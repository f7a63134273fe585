package lordano.pse;

import cern.jet.random.AbstractDistribution;

/**
 * Mixed noise: a systematic, periodic component (one sine period over the points of a spectrum,
 * unit RMS) taking sysPercent of the error, plus a random component taking the rest.
 */
public class MixedError extends DeterministicError
{
    private AbstractDistribution m_randError;
    private double m_sysFraction;
    private int m_points;
    private int m_counter;
    private double m_current;

    public MixedError(AbstractDistribution randError, int sysPercent, int points)
    {
        m_randError = randError;
        m_sysFraction = sysPercent / 100.0;
        m_points = Math.max(points, 1);
        m_counter = 0;
    }

    public void setPoints(int points)
    {
        m_points = Math.max(points, 1);
    }

    public double nextDouble()
    {
        m_current = Math.sqrt(2.0) * Math.sin(2.0 * Math.PI * m_counter / m_points);
        m_counter = (m_counter + 1) % m_points;
        return m_sysFraction * m_current + (1.0 - m_sysFraction) * m_randError.nextDouble();
    }

    public double getCurrentValue()
    {
        return m_current;
    }

    public String toString()
    {
        return "Mixed " + Math.round(m_sysFraction * 100) + "% systematic, " + m_randError.toString();
    }
}
