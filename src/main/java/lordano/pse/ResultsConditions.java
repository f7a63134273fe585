package lordano.pse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import lordano.core.Math.Variable;

/**
 * The conditions of a PSE run: the varied film-stack parameters (Variables swept over their
 * ranges) and the specifications of the calculated parameters (nominal value and the allowed
 * error). A counter array holds one point index per variable, in the order of getVariables.
 */
public class ResultsConditions implements Serializable
{
    private static final long serialVersionUID = 4618093346124787631L;

    private ArrayList m_variables = new ArrayList();
    /** name -> {nominal, constraint} */
    private LinkedHashMap m_calcParams = new LinkedHashMap();
    private boolean m_aggregate = true;
    private boolean m_absolute = false;

    public ResultsConditions()
    {
    }

    public void clear()
    {
        m_variables.clear();
        m_calcParams.clear();
    }

    public boolean isVariablesEmpty()
    {
        return m_variables.isEmpty();
    }

    public boolean isParametersEmpty()
    {
        return m_calcParams.isEmpty();
    }

    public Variable[] getVariables()
    {
        Variable[] v = new Variable[m_variables.size()];
        m_variables.toArray(v);
        return v;
    }

    public ArrayList getVariableNames()
    {
        ArrayList names = new ArrayList(m_variables.size());
        for (Iterator it = m_variables.iterator(); it.hasNext();)
            names.add(((Variable) it.next()).getName());
        return names;
    }

    public Variable getVariable(String name)
    {
        int i = indexOfVariable(name);
        return i < 0 ? null : (Variable) m_variables.get(i);
    }

    /** A variable of the same name is replaced. */
    public void addVariable(Variable var)
    {
        int i = indexOfVariable(var.getName());
        if (i < 0)
            m_variables.add(var);
        else
            m_variables.set(i, var);
    }

    public void removeVariable(String name)
    {
        int i = indexOfVariable(name);
        if (i >= 0)
            m_variables.remove(i);
    }

    private int indexOfVariable(String name)
    {
        for (int i = 0; i < m_variables.size(); i++)
            if (((Variable) m_variables.get(i)).getName().equals(name))
                return i;
        return -1;
    }

    public void addCalcParameter(String name, double nominal, double constraint)
    {
        m_calcParams.put(name, new double[] {nominal, constraint});
    }

    public Set getCalcParamNames()
    {
        return new LinkedHashSet(m_calcParams.keySet());
    }

    public boolean isAggregate()
    {
        return m_aggregate;
    }

    public void setAggregate(boolean aggregate)
    {
        m_aggregate = aggregate;
    }

    /** True when the constraints are absolute errors, false when they are percentages. */
    public boolean isAbsolute()
    {
        return m_absolute;
    }

    public void setAbsolute(boolean absolute)
    {
        m_absolute = absolute;
    }

    /**
     * The value of a parameter at a point: a varied parameter takes its value at the counter,
     * any other its nominal value (0 if unknown).
     */
    public double getParamValue(String name, int[] counter)
    {
        int i = indexOfVariable(name);
        if (i >= 0)
            return ((Variable) m_variables.get(i)).getValue(counter[i]);
        double[] spec = (double[]) m_calcParams.get(name);
        return spec == null ? 0 : spec[0];
    }

    /** As getParamValue, formatted with the significant digits of the variable. */
    public String getParamSignValue(String name, int[] counter)
    {
        int i = indexOfVariable(name);
        if (i >= 0)
        {
            Variable v = (Variable) m_variables.get(i);
            return v.getValue(counter[i], v.getUnit());
        }
        return String.valueOf(getParamValue(name, counter));
    }

    /** The allowed error of a calculated parameter; infinite if it has no specification. */
    public double getConstraintValue(String name)
    {
        double[] spec = (double[]) m_calcParams.get(name);
        return spec == null ? Double.POSITIVE_INFINITY : spec[1];
    }
}
