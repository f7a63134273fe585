/*
 * Models a dielectric function as the HOscillator oscillator sum plus a Drude term with two extra
 * fit parameters, P and Tau. calOC takes the oscillator result from getOscOC and subtracts
 * Tau·P/(Tau·E² − iE) at photon energy E in eV. Parameter types 0–3 belong to the superclass and
 * types 4 and 5 to P and Tau. Counting, enumeration, flat-index changes, calc lists, error
 * propagation, and text and XML import and export each handle the superclass part first, then P,
 * then Tau. main runs a demonstration fit against a tabulated material.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.MaterialFitFunc;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class DrudeLorentz extends HOscillator implements Cloneable,Serializable {
    
    
    /**
     * Type numbers for getParameter and getParameterName, following the superclass types 0–3.
     */
    public static final int P = 4;
    public static final int Tau = 5;
        
    public static ImageIcon formulaImage = Handler.instance().getImage("drude_lorentz.gif"); //$NON-NLS-1$
    
    private static Category logger = Category.getInstance(DrudeLorentz.class.getName());

    /**
     * Display names returned by getParameterName; the Parameter objects themselves are named "P"
     * and "Tau".
     */
    public static  String ParameterPName = "Ep\u00b2"; //$NON-NLS-1$
    public static  String ParameterTauName = "\u03c4"; //$NON-NLS-1$
    
    /**
     * Two entries each, passed in the argument order of the main constructor as amplitudes,
     * centers, widths and damping.
     */
    private static final double []defaultAmplitudes = new double[]{13.51,26705.}; 
    private static final double []defaultCenters = new double[]{1.463,332.2}; 
    private static final double []defaultWidths = new double[]{0.292,4.9};
    private static final double []defaultDamping = new double[]{2.668,1.74}; 

    private Parameter m_P;
    private Parameter m_Tau;
    
    private static final long serialVersionUID = -1603110772829527406L;

    /**
     * Oscillator values are given in electron volts (Wavelength.EV).
     */
    public DrudeLorentz(double[] a, double[] wp, double[] wd, double[] tau, double p, double aTau) {
        super(Wavelength.EV,a,wp,wd,tau);
        initParameters(p,aTau);
    }

    public DrudeLorentz() {
        this(defaultAmplitudes, defaultCenters, defaultWidths,defaultDamping, 171.4, 45.);
    }

    /**
     * Shares the P and Tau Parameter objects with that, so a value set on one shows in the other;
     * clone copies them instead.
     */
    public DrudeLorentz(DrudeLorentz that) {
        super(that);
        m_P = that.m_P;
        m_Tau = that.m_Tau;
    }

    private void initParameters(double p,double aTau)  {
        // The names "P" and "Tau" are the keys that importText, importXML and getAggregateError
        // look up.
        m_P = new Parameter("P",p); //$NON-NLS-1$
        m_P.setSignDigit(4);
        m_Tau = new Parameter("Tau",aTau);  //$NON-NLS-1$
        m_Tau.setSignDigit(4);
    }


    public String getMaterialType()
    {
        return "Drude-Lorentz Oscillator"; //$NON-NLS-1$
    }

    public ImageIcon getFormulaImage()
    {
        return formulaImage;
    }

    public Parameter getP()
    {
        return m_P;
    }
    
    public Parameter getTau()
    {
        return m_Tau;
    }
    
    public void setP(double aP)
    {
        m_P.setValue(aP);
    }
    
    public void setTau(double aTau)
    {
        m_Tau.setValue(aTau);
    }
    
    /**
     * Types 4 and 5 return one-element arrays wrapping the live Parameter; types above 5 return
     * null.
     */
    public Parameter [] getParameter(int i)
    {
        Parameter [] result = null;

        // special treatment for P and Tau parameters
        if (i < 4)
        {
            result = super.getParameter(i);
        }
        else if (i == DrudeLorentz.P)
        {
            result = new Parameter[1];
            result[0] = m_P;
        }
        else if (i == DrudeLorentz.Tau)
        {
            result = new Parameter[1];
            result[0] = m_Tau;
        }
        return result;
    }

    public String getDisplayValue(int type, int index)
    {
        Parameter p[] = getParameter(type);
        // index is clamped to the last entry, so any index picks the single P or Tau
        // parameter. A type above Tau throws NullPointerException.
        index = (index < p.length) ? index : p.length - 1;
        return p[index].getDisplayValue();
    }

    public String getParameterName(int type, int index)
    {
        // Types above Tau yield an empty name.
        String result = ""; //$NON-NLS-1$
        if (type < 4)
        {
            result = super.getParameterName(type,index);
        }
        else
        {
            if (type == P)
            {
                result = ParameterPName;
            }
            else if (type == Tau)
            {
                result = ParameterTauName;
            }
        }
        return result;
    }

    /**
     * With E the energy in eV, the subtracted term τ·P/(τE² − iE) equals P/(E² − iE/τ). Example
     * with the defaults τ = 45 and P = 171.4 at E = 1: the numerator is 7713 and the denominator
     * is 45 − i. That gives z ≈ 171.32 + 3.81i, which is taken from the oscillator value.
     */
    public OptCnst calOC(Wavelength wlen)
    {
        double energy = wlen.getValue(Wavelength.EV);
        Complex denom = Complex.subtract(m_Tau.getValue()*energy*energy,new Complex(0.0,energy));
        Complex z = Complex.multiply(m_Tau.getValue(),new Complex(m_P.getValue())); 
        z = Complex.divide(z, denom);  
        z = Complex.subtract(getOscOC(wlen),z);
        return new OptCnst(OptCnst.DC_O, z.re, z.im);
    }


    //inherited parameters + new specific parameters
    public Enumeration parameters()
    {
        // Order is superclass parameters, then P, then Tau.
        Collection parameters = super.getAllParameters();
        parameters.add(m_P);
        parameters.add(m_Tau);
        return Collections.enumeration(parameters);
    }

    public int getNumParameters()
    {
        return super.getNumParameters() + 2;
    }

    /**
     * For a flat index below the superclass count, the superclass handles the change. The next
     * index replaces the P object and the one after replaces Tau. Example with 8 superclass
     * parameters: 8 sets P, 9 sets Tau, and 10 changes nothing yet still returns true.
     */
    public boolean changeParameter(Parameter aPar,int i)
    {
        boolean result = true;
        if (i < super.getNumParameters())
        {
            result = super.changeParameter(aPar,i);
        }
        else if (i < getNumParameters())
        {
            if (i == super.getNumParameters())
            {
                m_P  = aPar;
            }
            else
            {
                m_Tau  = aPar;
            }
        }
        return result;
    }

    //Calculation functions are emplemented by the superclasses
    //see HOscillator.java
    public ArrayList getCalcParameters()
    {
        // Only flagged parameters are added, P before Tau, after the superclass list.
        ArrayList result = super.getCalcParameters();
        if (m_P.isCalculate())
        {
            result.add(m_P);
        }
        if (m_Tau.isCalculate())
        {
            result.add(m_Tau);
        }
        return result;
    }

    public boolean hasCalcParameters()
    {
        boolean result = false;
        if (super.hasCalcParameters())
        {
            result = true;
        }
        else if (m_P.isCalculate())
        {
            result = true;
        }
        else if (m_Tau.isCalculate())
        {
            result = true;
        }
        return result;
    }

    public boolean isDielectric()
    {
        return false;
    }
    
    /**
     * The anisotropic copy is built from this object and takes dimension as its type.
     */
    public AnisotropicMaterial toAnisotropic(int dimension)
    {
        DrudeLorentzAnisotropic result = new DrudeLorentzAnisotropic(this);
        result.setType(dimension);
        return result;
    }

    /**
     * Error entries line up with parameterNames by position. Errors for P and Tau are added by
     * name into the array returned by the superclass, which is then returned.
     */
    public double[] getAggregateError(String[] parameterNames,
                                      double[] errors,
                                      Wavelength aLambda, int unit)
    {
        double result[] = {0.0,0.0};
        // Computed once and handed to every propagation call below.
        OptCnst optcnst = calOC(aLambda);
        double ee[] = super.getAggregateError(parameterNames, errors, aLambda, unit);
        if (m_P.isCalculate() || m_Tau.isCalculate())
        {
            // calculate error of dielectric function  
            int jl = parameterNames.length;
            // Names are matched with equals and the two checks are independent, so a name listed
            // twice is propagated twice.
            for (int j = 0; j<jl; j++){
                if (parameterNames[j].equals(m_P.getName())) 
                {
                    getPropagatedError(ee,m_P,errors[j],unit,aLambda,optcnst);
                }
                if (parameterNames[j].equals(m_Tau.getName())) 
                {
                    getPropagatedError(ee,m_Tau,errors[j],unit,aLambda,optcnst);
                }
            }
        }
        return ee;
    }
    
    /**
     * Unlike the copy constructor, gives the clone its own P and Tau objects.
     */
    public Object clone() throws CloneNotSupportedException
    {
        DrudeLorentz aClone = (DrudeLorentz) super.clone();
        aClone.m_P =   (Parameter) m_P.clone();
        aClone.m_Tau =   (Parameter) m_Tau.clone();
        return aClone;
    }

    /**
     * Appends P=value and Tau=value, each ended by Constants.SEPARATOR, after the superclass text.
     * importText reads them back by the same names.
     */
    public void exportText(StringBuffer aBuffer) {
        super.exportText(aBuffer);
        aBuffer.append(m_P.getName());
        aBuffer.append('=');
        aBuffer.append(m_P.getDisplayValue());
        aBuffer.append(Constants.SEPARATOR);
        
        aBuffer.append(m_Tau.getName());
        aBuffer.append('=');
        aBuffer.append(m_Tau.getDisplayValue());
        aBuffer.append(Constants.SEPARATOR);
    }

    /**
     * The superclass's boolean result is not used; only an exception makes this return false. P
     * may already be set when reading Tau fails.
     */
    public boolean importText(Properties props)
    {
        boolean result=true;
        try
        {
            super.importText(props);
            m_P.setValue(UtilsLeo.stringToDouble(props.getProperty(m_P.getName())));
            m_Tau.setValue(UtilsLeo.stringToDouble(props.getProperty(m_Tau.getName()))); 
        }
        catch (Exception e) 
        {
            result=false;
            logger.error("Problem import text data for HOscillator material", e); //$NON-NLS-1$
        }

        return result;
    }

    public org.jdom.Element exportXML(){
        // P and Tau go in as extra child elements of the superclass's element.
        Element myEl =  super.exportXML();
        org.jdom.Element p_param = m_P.exportXML();
        myEl.addContent(p_param);
        org.jdom.Element t_param = m_Tau.exportXML();
        myEl.addContent(t_param);
        return myEl;
    }

    public boolean importXML(org.jdom.Element elem){
        // Each parameter child is matched to P or Tau by its trimmed name text; other children are
        // ignored here. No parameter children, or an exception, gives false; otherwise the
        // superclass's result stands.
        boolean retval = super.importXML(elem);
        try{
            List params = elem.getChildren("parameter"); //$NON-NLS-1$
            if ((params != null) && (!params.isEmpty())){
                for (Iterator it = params.iterator(); it.hasNext();){
                    org.jdom.Element param = (org.jdom.Element)it.next();
                    if (m_P.getName().equals(param.getChildTextTrim("name"))) //$NON-NLS-1$
                        m_P.importXML(param);
                    else if (m_Tau.getName().equals(param.getChildTextTrim("name"))) //$NON-NLS-1$
                        m_Tau.importXML(param);
                }
            }
            else retval = false;
        } catch (Exception ex){
            retval = false;
            logger.error("Importing problem...", ex); //$NON-NLS-1$
        }
        return retval;
    }
    
    /**
     * Demonstration run: logs n and k at each of the model's wavelengths, then scales the model to
     * the "Al.mat" tabular material from DbManager. It flags parameters for fitting and fits with
     * Marquardt, capped at 400 function calls. Finally it logs the fit statistics, the new n and
     * k, and the flagged values.
     */
    public static void main(String[] args) {


        Handler.instance().configureLog();
        
        DrudeLorentz drudeLorentz = new DrudeLorentz(defaultAmplitudes, defaultCenters, defaultWidths,defaultDamping, 171.4, 45.);
        
        Wavelength[] wlen = drudeLorentz.getWavelengths();
        
        // test
        for (int i = 0; i < wlen.length; i++)
        {
            OptCnst cnst = drudeLorentz.calOC(wlen[i]);
            logger.info("Wavelength(eV)= "+wlen[i].getValue(Wavelength.EV)); //$NON-NLS-1$
            logger.info("OptCnst:n= "+cnst.getValue1(3)+" "+"k= "+cnst.getValue2(3)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        Tabular tab = (Tabular)DbManager.instance().getItem("Material","Al.mat");
        //Scale
        Material.scaleMaterials(drudeLorentz,tab);
        
        //Set Calculated parameters
        int num = drudeLorentz.getNumOsc();
        // For each oscillator i, flags entry i of types 0–3. P is flagged on every pass and Tau is
        // not flagged here.
        for (int i=0;i<num;i++){
            drudeLorentz.getParameter(0)[i].setCalculate(true);
            drudeLorentz.getParameter(1)[i].setCalculate(true);
            drudeLorentz.getParameter(2)[i].setCalculate(true);
            drudeLorentz.getParameter(3)[i].setCalculate(true);
            drudeLorentz.getP().setCalculate(true);
        }

        logger.info("Calculated parameters are set"); //$NON-NLS-1$
        
        MaterialFitFunc  func = new MaterialFitFunc(tab, drudeLorentz);
        Marquardt marq = new Marquardt();
        MarqControl ctrl = new MarqControl();
        ctrl.setMaxFuncCalls(400);
        marq.setMarqCtrl(ctrl);

        logger.info("Starting Calculation");//$NON-NLS-1$

        // The returned status is only logged.
        int stat = marq.fitTo(func);

        int np = marq.numParam();
        
        logger.info("err status = "+stat);//$NON-NLS-1$
        logger.info("num param = "+np);//$NON-NLS-1$
        
        logger.info("num obs = "+marq.numObserved());//$NON-NLS-1$
        logger.info("function calls = "+marq.funcCalls());//$NON-NLS-1$
        logger.info("itterations = "+marq.numIterations());//$NON-NLS-1$
        logger.info("|grad| = "+marq.normGrad());//$NON-NLS-1$
        logger.info("lambda = "+marq.lambda());//$NON-NLS-1$
        logger.info("sum resid sq = "+marq.sumResidSq());//$NON-NLS-1$
        logger.info("ChiSq = "+marq.chiSq());//$NON-NLS-1$
        logger.info("Chi = "+marq.chi());//$NON-NLS-1$
        
        wlen = drudeLorentz.getWavelengths();
        // test
        for (int i = 0; i < wlen.length; i++)
        {
            OptCnst cnst = drudeLorentz.calOC(wlen[i]);
            logger.info("Wavelength(eV)= "+wlen[i].getValue(Wavelength.EV)); //$NON-NLS-1$
            logger.info("OptCnst:n= "+cnst.getValue1(3)+" "+"k= "+cnst.getValue2(3)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Lists only the flagged parameters, read after the fit has run.
        ArrayList params = drudeLorentz.getCalcParameters();
        for (int i=0;i<params.size();i++){
            Parameter param = (Parameter)params.get(i);
            logger.info("Parameter: "+param.getName()+" = "+param.getValue());
        }
    }
}
