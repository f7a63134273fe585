package lordano.pse;

import java.util.Vector;

import cern.jet.random.AbstractDistribution;

/**
 * One generated data set: the noise-free synthetic points of all spectra for one set of film
 * stack parameters, with the error and the noise distribution of each point, and the nominal
 * values of the calculated parameters the points were simulated with.
 */
public class SpecData
{
    private Vector m_points = new Vector();
    private Vector m_errors = new Vector();
    private Vector m_distributions = new Vector();
    private double[] m_nominal;

    public SpecData(double[] nominal)
    {
        m_nominal = nominal;
    }

    public void addPoint(SyntheticPoint pt, double error, AbstractDistribution dist)
    {
        m_points.add(pt);
        m_errors.add(new Double(error));
        m_distributions.add(dist);
    }

    /** The points (SyntheticPoint). */
    public Vector getPoints()
    {
        return m_points;
    }

    public int size()
    {
        return m_points.size();
    }

    public double getError(int i)
    {
        return ((Double) m_errors.get(i)).doubleValue();
    }

    /** The distribution of point i; null means the calculation's own. */
    public AbstractDistribution getDistribution(int i)
    {
        return (AbstractDistribution) m_distributions.get(i);
    }

    public double[] getNominal()
    {
        return m_nominal;
    }
}
