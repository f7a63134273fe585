package lordano.pse;

import cern.jet.random.AbstractDistribution;

/**
 * Abstract class for constant errors
 */
public abstract class DeterministicError extends AbstractDistribution
{

    /**
     * Subclasses expose their fixed error value here alongside the distribution interface.
     */
    public abstract double getCurrentValue();
}
