/*
 * Holds the settings for one simulation run: the random error type and its lazily built generator,
 * the number of trials, the confidence index and the estimate type, with clear() restoring the
 * defaults of type 0, one trial, index 0 and CONSERVATIVE.
 */
package lordano.pse;

import cern.jet.random.AbstractDistribution;

/**
 * This class keeps track of the major conditions of a simulation
 */
public class CalcConditions
{
    static final public int SLOW_CALC = 0;
    static final public int FAST_CALC = 1;
    static final public String[] Label = RandomGenCreator.Label;
    /**
     * Estimate type codes; EstTypeLabel lists their labels in the same order.
     */
    static final public int CONSERVATIVE = 10;
    static final public int OPTIMISTIC = 20;
    static final public int MONTE_CARLO = 30;
    static final public String[] EstTypeLabel = {
        "Conservative", "Optimistic", "Monte-Carlo" };

    private int randomType;
    private AbstractDistribution random;
    private int trials;
    private int confidenceIndex;
    private int estimateType;

    public CalcConditions()
    {
        initDefaults();
    }

    private void initDefaults()
    {
        this.random = null;
        this.randomType = 0;
        this.confidenceIndex = 0;
        this.trials = 1;
        this.estimateType = CONSERVATIVE;
    }

    public void setRandom(int type)
    {
        randomType = type;
    }

    public int getRandomType()
    {
        return randomType;
    }

    public AbstractDistribution getRandom()
    {
        // The generator is built once from randomType and cached; a later setRandom does not
        // replace it until clear() resets it to null.
        if (random != null)
        {
            return random;
        }
        else
        {
            random = RandomGenCreator.getGenerator(randomType, 0);
            return random;
        }
    }

    public void setTrials(int trials)
    {
        this.trials = trials;
    }

    public int getTrials()
    {
        return trials;
    }
    
    public void setConfidenceIndex( int index )
    {
        // Negative indexes are clamped to 0, e.g. -3 stores 0; no upper bound is applied here.
        if (index < 0)
        {
            index = 0;
        }
        confidenceIndex = index;
    }

    public int getConfidenceIndex()
    {
        return confidenceIndex;
    }

    public void setEstimateType( int type )
    {
        this.estimateType = type;
    }

    public int getEstimateType() { return this.estimateType; }

    /**
     * Clear Conditions: return it to Default state.
     */
    public void clear()
    {
        initDefaults();
    }
}
