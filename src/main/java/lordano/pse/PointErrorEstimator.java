package lordano.pse;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Category;

import cern.jet.random.AbstractDistribution;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.MarquardtZeroMatrixException;
import lordano.core.Math.Parameter;

/**
 * Error estimate of one generated data set: as many times as the conditions' trials, adds noise
 * to the synthetic points (the point's error times a draw of its distribution), fits the
 * calculated parameters of the film stack from their nominal values and records the absolute
 * deviation of each from its nominal value. The statistics over the trials are stored into the
 * points vector at the data set's index. Pooled (GenericObjectsPool key "2"), so it keeps nothing
 * between setData calls.
 */
public class PointErrorEstimator implements Runnable
{
    private static Category log = Category.getInstance(PointErrorEstimator.class);

    private SpecData m_data;
    private FilmStack m_filmStack;
    private CalcConditions m_conditions;
    private int m_index;
    private Vector m_points;

    public PointErrorEstimator()
    {
    }

    public void setData(SpecData data, FilmStack filmStack, CalcConditions conditions, int index,
                        Vector points)
    {
        m_data = data;
        m_filmStack = filmStack;
        m_conditions = conditions;
        m_index = index;
        m_points = points;
    }

    public void run()
    {
        ArrayList calc = m_filmStack.getCalcParameters();
        int nParam = calc.size();
        double[] nominal = m_data.getNominal();
        int trials = Math.max(m_conditions.getTrials(), 1);
        double[][] values = new double[trials][nParam];
        Vector points = m_data.getPoints();
        int size = points.size();
        MarqControl control = new MarqControl();
        control.setConfLevel(m_conditions.getConfidenceIndex());

        try
        {
            for (int t = 0; t < trials; t++)
            {
                for (int i = 0; i < size; i++)
                {
                    AbstractDistribution dist = m_data.getDistribution(i);
                    if (dist == null)
                        dist = m_conditions.getRandom();
                    ((SyntheticPoint) points.get(i)).addSpecialError(dist, m_data.getError(i));
                }
                Marquardt marq = new Marquardt();
                marq.setMarqCtrl(control);
                try
                {
                    marq.fitTo(new ElliFitFunc(m_filmStack, points));
                    for (int j = 0; j < nParam; j++)
                        values[t][j] =
                            Math.abs(((Parameter) calc.get(j)).getValue() - nominal[j]);
                }
                catch (MarquardtZeroMatrixException e)
                {
                    log.warn("Point " + m_index + ", trial " + t + ": " + e.getMessage());
                }
                finally
                {
                    for (int j = 0; j < nParam; j++)
                        ((Parameter) calc.get(j)).setValue(nominal[j]);
                }
            }
        }
        finally
        {
            // the data set may be used again: take the noise off
            for (int i = 0; i < size; i++)
                ((SyntheticPoint) points.get(i)).addSpecialError(ZERO, 0);
        }
        m_points.set(m_index, new ErrorPointStats(values, trials, nParam));
    }

    /** A distribution that draws 0, to clear the noise of a point. */
    private static final AbstractDistribution ZERO = new AbstractDistribution()
    {
        public double nextDouble()
        {
            return 0;
        }
    };
}
