package lordano.pse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import cern.jet.random.AbstractDistribution;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Variable;

/**
 * The synthetic "measured" spectra of a PSE run, by name. Each spectrum sweeps its spectral
 * variable (Wavelength or Angle) at a fixed value of the other one and measures the ElliPt
 * quantities of its formats, each with its repeatability, noise drawn from its distribution.
 */
public class SpecDefinition implements Serializable
{
    private static final long serialVersionUID = -3416671270931153214L;

    private LinkedHashMap m_specs = new LinkedHashMap();

    /**
     * One spectrum of the definition.
     */
    public static class SpecSet implements Serializable
    {
        private static final long serialVersionUID = 7726112044853405961L;

        private Variable m_var;
        private Variable m_fixVar;
        private int[] m_formats;
        private Repeatability[] m_repeatability;
        private transient AbstractDistribution m_distribution;

        SpecSet(Variable var, Variable fixVar, int[] formats, Repeatability[] rep)
        {
            m_var = var;
            m_fixVar = fixVar;
            m_formats = formats;
            m_repeatability = rep;
        }

        public Variable getVariable()
        {
            return m_var;
        }

        public Variable getFixedVariable()
        {
            return m_fixVar;
        }

        public int[] getFormats()
        {
            return m_formats;
        }

        public Repeatability[] getRepeatability()
        {
            return m_repeatability;
        }

        public AbstractDistribution getDistribution()
        {
            return m_distribution;
        }

        /** True when the spectrum sweeps the wavelength (the angle is fixed). */
        public boolean isWavelengthSweep()
        {
            return m_var.getName().equalsIgnoreCase("Wavelength");
        }

        /** The wavelength of point i. */
        public Wavelength getWavelength(int i)
        {
            if (isWavelengthSweep())
                return new Wavelength(m_var.getUnit(), m_var.getValue(i));
            return new Wavelength(m_fixVar.getUnit(), m_fixVar.getMinValue());
        }

        /** The angle of incidence of point i. */
        public Angle getAngle(int i)
        {
            if (isWavelengthSweep())
                return new Angle(m_fixVar.getUnit(), m_fixVar.getMinValue());
            return new Angle(m_var.getUnit(), m_var.getValue(i));
        }
    }

    public SpecDefinition()
    {
    }

    /**
     * @return the spectrum of the name, or null
     */
    public SpecSet getSpecSet(String name)
    {
        return (SpecSet) m_specs.get(name);
    }

    public void addSpec(String name, Variable var, Variable fixVar, int[] formats,
                        Repeatability[] rep)
    {
        m_specs.put(name, new SpecSet(var, fixVar, formats, rep));
    }

    public void addDistributionToSpec(String name, AbstractDistribution dist)
    {
        SpecSet set = getSpecSet(name);
        if (set != null)
            set.m_distribution = dist;
    }

    public void removeSpec(String name)
    {
        m_specs.remove(name);
    }

    /**
     * @return the names in the order the spectra were added
     */
    public Collection getNamesSet()
    {
        return new ArrayList(m_specs.keySet());
    }

    public void clear()
    {
        m_specs.clear();
    }

    public boolean isEmpty()
    {
        return m_specs.isEmpty();
    }

    /**
     * @return the wavelengths of all points of all spectra
     */
    public ArrayList getAllWavelengths()
    {
        ArrayList list = new ArrayList();
        for (Iterator it = m_specs.values().iterator(); it.hasNext();)
        {
            SpecSet set = (SpecSet) it.next();
            int n = set.isWavelengthSweep() ? set.getVariable().numPoints : 1;
            for (int i = 0; i < n; i++)
                list.add(set.getWavelength(i));
        }
        return list;
    }
}
