package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import lordano.core.Math.Parameter;

/**
 * This will provide a simple material with no dispersion,
 * that is the user can give a complex index of refraction.
 *
 * Note the imaginary part is always stored as a non-positive value.
 */
public class NoDispDC
    extends Material
    implements NoDispInter
{
    /** Tells the program what version of NoDispersion this is **/
    static final long serialVersionUID = 9058105963052512371L;

    /** Index of Refraction values **/
    private Parameter m_e1;

    private Parameter m_e2;

    /**
     * Basic constructor.
     * The default is a real part of 1 and an imaginary part of 0.
     */
    public NoDispDC()
    {
        this(1,0);
    }

    /**
     * More specific constructor.
     * @param e1 the real part of the index of refraction.
     * @param e2 the imaginary part of the index of refraction.
     */
    public NoDispDC(double e1, double e2)
    {
        m_e1 = new Parameter("e1", e1);
        m_e1.setUnit(0);

        // The imaginary part is forced non-positive here: NoDispDC(2, 3) stores e2 = -3.
        m_e2 = new Parameter("e2",-Math.abs(e2));
        m_e2.setUnit(0);
        
    }

    /**
     * A Non-Dispersion Material sort of represents Real Index-of-reflection
     *
     * @return  static string for the type of DispersionType for this class.
     */
    public String getMaterialType()
    {
        return "No Dispersion DC";
    }

    /**
     * The real part of the complex index of refraction.
     */
    public Parameter getE1()
    {
        return m_e1;
    }

    /**
     * The imaginary part of the complex index of refraction.
     */
    public Parameter getE2()
    {
        return m_e2;
    }

    public Parameter getN()
    {
        return(m_e1);
    }

    public Parameter getK()
    {
        return(m_e2);
    }

    public Object clone() throws CloneNotSupportedException
    {
        NoDispDC aDC = (NoDispDC)super.clone();
        // The parameters are cloned so the copy does not share them and isLinkedTo does not treat
        // it as linked.
        aDC.m_e1 = (Parameter)this.m_e1.clone();
        aDC.m_e2 = (Parameter)this.m_e2.clone();
        return aDC;
    }

    /**
     * @param point the paramter is ignored
     * @return the complex index of refraction.
     */
    public OptCnst calOC(Wavelength point)
    {
        // The wavelength is ignored and unit 0 is used, so the result is the same at every point.
        return new OptCnst(OptCnst.DC_P,m_e1.getValue(),m_e2.getValue());
    }

    /**
     * Set the real part of the complex index of refraction
     * @param m the real part.
     */
    public void setN(double m)
    {
        m_e1.setValue(m);
    }

    /**
     * Set the imaginary part of the complex index of refraction
     * @param m the imaginary part.
     */
    public void setK(double m)
    {
        m_e2.setValue(m);
    }

    public Wavelength getMinWavelength()
    {
        // Double.MIN_VALUE is the smallest positive double, so a wavelength of zero or below is
        // out of range.
        return new Wavelength(Wavelength.ANGSTROM,Double.MIN_VALUE);
    }

    public Wavelength getMaxWavelength()
    {
        return new Wavelength(Wavelength.ANGSTROM,Double.MAX_VALUE);
    }

    public Enumeration parameters()
    {
        Vector vec = new Vector(2);
        vec.addElement(m_e1);
        vec.addElement(m_e2);
        return vec.elements();
    }

    public int getNumParameters()
    {
        return 2;
    }


    public boolean changeParameter(Parameter valNew, int id)
    {
        boolean ret = true;
        // The given object replaces the parameter instead of having its value copied. Other ids
        // are ignored but still report true.
        if(id < getNumParameters())
        {
            if(id == 0)
                m_e1 = valNew;
            else if(id == 1)
                m_e2 = valNew;
        }
        return ret;
    }


    public  boolean hasCalcParameters()
    {
        return m_e1.isCalculate() || m_e2.isCalculate();
    }

    public ArrayList getCalcParameters()
    {
        ArrayList params = new ArrayList();
        if(m_e1.isCalculate())
            params.add(m_e1);
        if(m_e2.isCalculate())
            params.add(m_e2);
        return params;
    }
}
