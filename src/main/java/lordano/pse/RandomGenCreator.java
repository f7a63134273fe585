package lordano.pse;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.BreitWigner;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;

/**
 * Holds the noise model of synthetic measurements and builds its generator. All draws have unit
 * scale (standard deviation 1 for Normal and Uniform, half width 1 for Cauchy), so a draw times
 * the measurement error gives the noise of a point.
 */
public class RandomGenCreator
{
    /** Noise types; the index is the random type. */
    public static final String[] Label = {"Normal", "Uniform", "Cauchy", "Mixed", "Correlated"};

    /** Random components of mixed and correlated noise; the index is the mix type. */
    public static final String[] RandomLabel = {"Normal", "Uniform", "Cauchy"};

    private static final double DEFAULT_CUTOFF = 5.0;
    private static final double DEFAULT_CORRELATION = 0.5;
    private static final int DEFAULT_SYS_PERCENT = 50;

    private int m_randomType = 0;
    private int m_mixType = 0;
    private double m_cauchyCutOf = DEFAULT_CUTOFF;
    private double m_correlation = DEFAULT_CORRELATION;
    private int m_sysPercent = DEFAULT_SYS_PERCENT;
    private int m_points = 1;
    private int m_trials = 1;

    public RandomGenCreator()
    {
    }

    /**
     * A generator of the given type with default settings.
     * @param type index into Label
     * @param mixType index into RandomLabel, the random component of types 3 and 4
     */
    public static AbstractDistribution getGenerator(int type, int mixType)
    {
        return build(type, mixType, DEFAULT_CUTOFF, DEFAULT_CORRELATION, DEFAULT_SYS_PERCENT, 1,
                     new MersenneTwister(new java.util.Date()));
    }

    /** The generator of the current settings. */
    public AbstractDistribution getRandGenerator()
    {
        return build(m_randomType, m_mixType, m_cauchyCutOf, m_correlation, m_sysPercent, m_points,
                     new MersenneTwister(new java.util.Date()));
    }

    private static AbstractDistribution build(int type, int mixType, double cut, double corr,
                                              int sysPercent, int points, RandomEngine engine)
    {
        switch (type)
        {
            case 1:
            case 2:
                return random(type, cut, engine);
            case 3:
                return new MixedError(random(mixType, cut, engine), sysPercent, points);
            case 4:
                return new CorrelatedError(random(mixType, cut, engine), corr, points);
            default:
                return random(0, cut, engine);
        }
    }

    private static AbstractDistribution random(int kind, double cut, RandomEngine engine)
    {
        if (kind == 1)
            return new Uniform(-Math.sqrt(3.0), Math.sqrt(3.0), engine);
        if (kind == 2)
            return new BreitWigner(0.0, 2.0, cut, engine); // gamma is the full width
        return new Normal(0.0, 1.0, engine);
    }

    public int getRandomType()
    {
        return m_randomType;
    }

    public void setRandomType(int type)
    {
        m_randomType = type;
    }

    public int getMixType()
    {
        return m_mixType;
    }

    public void setMixType(int type)
    {
        m_mixType = type;
    }

    public double getCauchyCutOf()
    {
        return m_cauchyCutOf;
    }

    public void setCauchyCutOf(double cut)
    {
        m_cauchyCutOf = cut;
    }

    public double getCorrelation()
    {
        return m_correlation;
    }

    public void setCorrelation(double corr)
    {
        m_correlation = corr;
    }

    public int getSysPercent()
    {
        return m_sysPercent;
    }

    public void setSysPercent(int percent)
    {
        m_sysPercent = percent;
    }

    public void setPoints(int points)
    {
        m_points = points;
    }

    public void setTrials(int trials)
    {
        m_trials = trials;
    }

    public int getTrials()
    {
        return m_trials;
    }
}
