package lordano.pse;

import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;

/**
 * Walks the grid of all variables (every combination of their points, the last variable
 * changing fastest). next() writes the values of the next combination into the bound film stack
 * parameters; the counter holds the point index of each variable.
 */
public class ParameterSetCreator
{
    private Variable[] m_variables;
    private Parameter[] m_parameters;
    private int m_total;
    private int m_index;
    private int[] m_counter;
    /** the parameter values before the walk, put back by reset() */
    private double[] m_nominal;

    public ParameterSetCreator(Variable[] variables, Parameter[] parameters)
    {
        m_variables = variables;
        m_parameters = parameters;
        m_nominal = new double[parameters.length];
        for (int i = 0; i < parameters.length; i++)
            m_nominal[i] = parameters[i].getValue();
        m_total = variables.length == 0 ? 0 : 1;
        for (int i = 0; i < variables.length; i++)
            m_total *= Math.max(variables[i].numPoints, 1);
        reset();
    }

    public int getTotalNumber()
    {
        return m_total;
    }

    public boolean hasMore()
    {
        return m_index < m_total;
    }

    public void next()
    {
        int rest = m_index;
        m_counter = new int[m_variables.length];
        for (int i = m_variables.length - 1; i >= 0; i--)
        {
            int n = Math.max(m_variables[i].numPoints, 1);
            m_counter[i] = rest % n;
            rest /= n;
            m_parameters[i].setValue(m_variables[i].getValue(m_counter[i]));
        }
        m_index++;
    }

    /**
     * @return the point index of each variable for the last next(); a new array each time
     */
    public int[] getCounterStatus()
    {
        return m_counter;
    }

    public void reset()
    {
        for (int i = 0; i < m_parameters.length; i++)
            m_parameters[i].setValue(m_nominal[i]);
        m_index = 0;
        m_counter = new int[m_variables.length];
    }
}
