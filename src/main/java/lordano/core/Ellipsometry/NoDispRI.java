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
public class NoDispRI
    extends Material
    implements NoDispInter
{
    /** Tells the program what version of NoDispersion this is **/
    static final long serialVersionUID = -8554285594212167587L;


    /** Index of Refraction values **/
    private Parameter m_n;
    private Parameter m_k;


    /**
     * Basic constructor.
     * The default is a real part of 1 and an imaginary part of 0.
     */
    public NoDispRI()
    {
        this(1,0);
    }

    /**
     * More specific constructor.
     * @param n the real part of the index of refraction.
     * @param k the imaginary part of the index of refraction.
     */
    public NoDispRI(double n, double k)
    {
        // Each parameter keeps the other's value as value2, both in unit 2. NoDispRI(1.5, 0.2)
        // gives n = 1.5 with value2 -0.2, and k = -0.2 with value2 1.5.
        m_n = new Parameter("n", n);
        m_n.setValue2(-Math.abs(k));
        m_n.setVariableType("OptCnst");
        m_k = new Parameter("k",-Math.abs(k));
        m_k.setValue2(n);
        m_k.setVariableType("OptCnst");
        m_k.setUnit(2);
        m_n.setUnit(2);

    }

    /**
     * Constructor using OptCnst.<p>
     * @param val the OptCnst to use for the Index of Reflectance.
     */
    public NoDispRI(OptCnst val)
    {
      // Both parts are read in unit 2, the unit the constructor assigns.
      this(val.getValue1(2), val.getValue2(2));
    }

    /**
     * A Non-Dispersion Material sort of represents Real Index-of-reflection
     *
     * @return  static string for the type of DispersionType for this class.
     */
    public String getMaterialType()
    {
        return "No Dispersion RI";
    }

    /**
     * The real part of the complex index of refraction.
     */
    public Parameter getN()
    {
      return(m_n);
    }

    /**
     * The imaginary part of the complex index of refraction.
     */
    public Parameter getK()
    {
      return(m_k);
    }

      public void setUnit(int unit){
      this.m_n.setUnit(unit);
      this.m_k.setUnit(unit);
    }
    public int getUnit()
    {
      // setUnit keeps both parameters in one unit, and only n's unit is read.
      return this.m_n.getUnit() ;
    }

    public Object clone() throws CloneNotSupportedException
    {
        NoDispRI aRI = (NoDispRI)super.clone();
      aRI.m_n=(Parameter)this.m_n.clone();
        aRI.m_k =(Parameter)this.m_k.clone();
        return aRI;

    }


    /**
     * @param point the paramter is ignored
     * @return the complex index of refraction.
     */
    public OptCnst calOC(Wavelength point)
    {
        // The unit comes from n; the wavelength is ignored.
        return new OptCnst(m_n.getUnit(),m_n.getValue(),m_k.getValue());
    }

    /**
     * Set the real part of the complex index of refraction
     *
     * @param m the real part.
     */
    public void setN(double m)
    {
        m_n.setValue(m);

    }

    /**
     * Set the imaginary part of the complex index of refraction
     * @param m the imaginary part.
     */
    public void setK(double m)
    {
        m_k.setValue(-Math.abs(m));
    }

    public Wavelength getMinWavelength()
    {
        return new Wavelength(Wavelength.ANGSTROM,Double.MIN_VALUE);
    }

    public Wavelength getMaxWavelength()
    {
        return new Wavelength(Wavelength.ANGSTROM,Double.MAX_VALUE);
    }

    public Enumeration parameters()
    {
        Vector vec = new Vector(2);
        vec.addElement(m_n);
        vec.addElement(m_k);
        return vec.elements();
    }

    public int getNumParameters()
    {
        return 2;
    }


    public boolean changeParameter(Parameter valNew, int id)
    {
        boolean ret = true;
        if(id < getNumParameters())
        {
            // The given object replaces the parameter instead of having its value copied. Ids
            // other than 0 and 1 are ignored but still report true.
            if(id == 0)
                m_n = valNew;
            else if(id == 1)
                m_k = valNew;
        }
        return ret;
    }


    public  boolean hasCalcParameters()
    {
        return m_n.isCalculate() || m_k.isCalculate();
    }

    public ArrayList getCalcParameters()
    {
        ArrayList params = new ArrayList();
        if(m_n.isCalculate())
            params.add(m_n);
        if(m_k.isCalculate())
            params.add(m_k);
      return params;
    }
   public boolean equals(Material obj)
    {
       boolean eq = super.equals(obj);
        if(eq)
        {
          // The cast relies on super.equals having matched the material type string. Parameters
          // compare by identity, so a clone, or a separately built material with equal values, is
          // not equal.
          eq = (this.m_k == ((NoDispRI)obj).m_k && this.m_n == ((NoDispRI)obj).m_n);
        }

        return eq;


   }
}
