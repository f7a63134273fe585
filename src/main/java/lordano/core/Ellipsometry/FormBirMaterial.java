package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;
import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.MathException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class FormBirMaterial extends EMABase implements AnisotropicMaterial {
    private static Category logger = Category.getInstance(FormBirMaterial.class.getName());
    /**
     * TOLERANCE bounds both components of the Newton correction in refineRoot, and MAX_ITERATIONS
     * its number of steps. DERIVATIVE_STEP is the relative finite-difference step in calcFuncDeriv.
     */
    final static double TOLERANCE       = Math.pow(10, -8);
    final static int    MAX_ITERATIONS  = 100;
    final static double DERIVATIVE_STEP = Math.pow(10, -5);

    private static final long serialVersionUID = 7345474445684952203L;

    public static final int PITCH   = 0;
    public static final int VF      = 1;

    protected Parameter m_pitch;

    /**
     * Derived state; transient fields are not written on serialization.
     */
    private transient HashMap cache;

    private transient OCCalculator calculator = new OCCalculator();

    private transient double  cachedPitch;
    private transient double  cachedVf;
    private transient double  cachedVf1;
    private transient Object  cachedConst0;
    private transient Object  cachedConst1;

    public FormBirMaterial() {
        super(2, 3);
        cache = new HashMap();
        initDefaults();
    }

    public FormBirMaterial(double pitch) {
        this();
        setPitch(pitch);
        cachedPitch = pitch;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        cache = new HashMap();
        calculator = new OCCalculator();
    }

    private void initDefaults(){
        // 0. Pitch
        m_pitch = new Parameter("Pitch", 50.0);
        m_pitch.setSignDigit(2);

        cachedPitch = m_pitch.getValue();
        // Read before the fractions are set below, so the first calculation may only clear a
        // still-empty cache.
        cachedVf    = super.getFv(0).getValue();

        // Create default constituents
        Material dfrm = (Material)DbManager.instance().getItem("Material", "Si.mat");
        setConstituent(0, dfrm);
        // Volume fractions are in percent; OCCalculator divides them by 100.
        setFv(0, 50.0);
        dfrm = (Material)DbManager.instance().getItem("Material", "Void.mat");
        setConstituent(1, dfrm);
        setFv(1, 50.0);
    }

    public int getType(){
        return 1;
    }

    public void setType(int type){
    }

    public String getMaterialType(){
        return "Form Birefrigent";
    }

    public ImageIcon getFormulaImage(){
    return null;
    }

    public void setPitch(double pitch){
        m_pitch.setValue(pitch);
    }

    public Parameter getPitch(){
        return m_pitch;
    }

    public OptCnst calOC(Wavelength lambda){
        // Element 0 is the ordinary constant and element 1 the extraordinary.
        return calcAnisOC(lambda)[0];
    }

    public OptCnst[] calcAnisOC(Wavelength lambda){
        return calculator.calcOptConstants(lambda);
    }

    /**
     *Returns Enumeration over the parameters of the
     *OC generating model
     */
    public Enumeration parameters(){
        Enumeration parentParams = super.parameters();

        Vector v = new Vector();

        for(;parentParams.hasMoreElements();){
            v.add(parentParams.nextElement());
        }

        // Pitch is appended last, at index super.getNumParameters(), matching changeParameter.
        v.add(m_pitch);
        return v.elements();
    }

    public int getNumParameters(){
        return super.getNumParameters() + 1;
    }

    /**
     *Change parameter at index pos
     *
     *@param   param  update parameter
     *@param   pos    number of the parameter
     *@return	 If the param updated 'true': otherwise 'false'
     */
    public boolean changeParameter(Parameter param, int pos){
        boolean bValueRet = true;
        // Indices below the parent's count go to the parent, and the next index replaces the
        // pitch. A pos beyond that changes nothing, and true is returned in every case.
        if (pos < super.getNumParameters()){
            super.changeParameter(param, pos);
        }else if (pos < getNumParameters()){
            this.m_pitch = param;
        }
        return bValueRet;
    }

    /**
     * Returns an Arraylist of all calculable parameters.
     *
     * @return Arraylist of all calculable parameters
     */

    public ArrayList getCalcParameters(){
        ArrayList parentParams = super.getCalcParameters();
        if (m_pitch.isCalculate()){
            parentParams.add(m_pitch);
        }
        return parentParams;
    }

    /**
     * Returns if any of the parameters has to be calculated.
     *
     * @return true if any of the parameters has to be calculated, else false
     */

    public boolean hasCalcParameters()
    {
        if (!super.hasCalcParameters() && !m_pitch.isCalculate()){
            return false;
        }else{
            return true;
        }
    }

    public void exportText(StringBuffer buf){

        super.exportText(buf);
        buf.append(m_pitch.getName());
        buf.append('=');
        buf.append(m_pitch.getDisplayValue());
        buf.append(Constants.SEPARATOR);
    }

    public boolean importText(Properties prop) {
        boolean result = true;
        try {
            super.importText(prop);
            // The property key is the pitch name written by exportText, so the two must stay in
            // step. Any failure is logged and reported as false.
            m_pitch.setValue(UtilsLeo.stringToDouble(prop.getProperty(m_pitch.getName())));
        }catch(Exception e){
            result = false;
            logger.error("Problem import text data for FormBirefrigent  material", e);
        }
        return result;
    }

    /**
     * Write this into a element of a XML-document according to the JDOME package
     *
     * @return element JDOME element
     * @heading Export XML-file methode
     */
    public Element exportXML(){
        Element _matEl = super.exportXML();
        _matEl.addContent(m_pitch.exportXML());
        return _matEl;
    }

    /**
     * Method import XML-file
     *
     * @param element the XML-file element
     * @heading Import XML-file methode
     */
    public boolean importXML(Element element){

        boolean result = super.importXML(element);
        try {
            Iterator iterator = null;
            List children = element.getChildren("parameter");
            // With no parameter children the result is false, even if the parent import succeeded.
            // A child without a name element throws, which is caught and also gives false.
            if (children == null || children.isEmpty()){
                return false;
            }
            iterator = children.iterator();

            for (;iterator.hasNext();){
                Element child = (Element)iterator.next();
                if (child.getChildTextTrim("name").equals(m_pitch.getName())){
                    m_pitch.importXML(child);
                    break;
                }
            }
        }catch(Exception e){
            result = false;
        }

        return result;
    }

    /**
     * Helper method returns frequently calculater of apt. optical constants
     */
    OCCalculator getCalculator(){
        return calculator;
    }

    public static void main(String[] args){

        Handler.instance().configureLog();
        logger.info("Started test");
        // Manual check with two non-dispersive constituents of 1.0 and 3.5 at 50 % each.
        FormBirMaterial anisMat = new FormBirMaterial(50.0);
        FormBirMaterial.OCCalculator calcOC = anisMat.getCalculator();
        // create dummy materials
        NoDispRI matO = new NoDispRI(1.0, 0.0);
        NoDispRI matE = new NoDispRI(3.5, 0.0);
        anisMat.setConstituent(0,matO);
        anisMat.setConstituent(1,matE);
        anisMat.setFv(0, 50.0);
        anisMat.setFv(1, 50.0);

        OptCnst[] result = null;
        result = calcOC.calcOptConstants(new Wavelength(Wavelength.NM,1500.0));
        logger.info("Opt. constants: NO= " + result[0].getValue1(3) + " i " + result[0].getValue2(3));
        logger.info("Opt. constants: NE= " + result[1].getValue1(3) + " i " +result[1].getValue2(3));
    }


   public String getDisplayValue(int param, int column, int precision) {
        String rc = null;

        switch (param) {
        case PITCH:
            rc = m_pitch.getDisplayValue();
            break;
        default:
            rc = super.getDisplayValue(param, column);
        }

        return rc;
    }

    public String getParameterName(int param, int df, int precision) {
        String rc = null;

        switch (param) {
        case PITCH:
            rc = "Pitch";
            break;
        default:
            rc = super.getParameterName(param, precision);
        }
        return rc;
    }

    public Parameter getParameter(int param, int df, int precision) {
        Parameter rc = null;

        switch (param) {
            case PITCH:
                rc = m_pitch;
                break;
            default:
                // Every param other than PITCH, VF included, returns the volume fraction selected
                // by df.
                rc = super.getFv(df);
        }
        return rc;
    }

    /**
     * Inner class for Optical constants calculations
     */
    public class OCCalculator implements Serializable{


        private static final long serialVersionUID = -6381192462331520289L;
        Complex one = new Complex(1,0);
        Complex one_i = new Complex(0,1);
        double vf;

        public OCCalculator(){
            vf = (getFv(1).getValue())/100.0;
        }

        /*
         * Returns second order approximation for Optical constants
         */
        public OptCnst[] getSecondOrder(OptCnst[] aOCArray,
                                        double Lambda,
                                        OptCnst[] pOCACached){

            // d = (pi*pitch/Lambda)^2 * (vf(1-vf))^2 / 3. With pitch 50, Lambda 1500 and vf 0.5, d
            // ≈ 2.29e-4. Pitch and Lambda enter only as their ratio, so they must share a unit.
            OptCnst[] bOCA_Ret = new OptCnst[2];

            logger.debug("First Order approx.: NO= " + pOCACached[0].getValue1(3) + " i" + pOCACached[0].getValue2(3));
            logger.debug("First Order approx.: NE= " + pOCACached[1].getValue1(3) + " i"+ pOCACached[1].getValue2(3));
            // no^2 = no02 + ((PI*D)^2*vf(1-vf))*(ne0-no0)^2/(3*lambda^2)
            double a = Math.PI*m_pitch.getValue();
            double b = a/Lambda;
            double c = b * (vf*(1 - vf));
            double d = c*c/3;
            Complex dif = Complex.subtract(aOCArray[1],aOCArray[0]);
            dif.multiply(dif);

            // no^2 = no0^2 + ((PI*D)^2*vf(1-vf))*((ne0-no0)^2/(3*lambda^2))*no1                                      re
            Complex np = Complex.multiply(d,dif);
            np.add(pOCACached[0]);

            bOCA_Ret[0] = new OptCnst();
            bOCA_Ret[0].setValue(0, np.re, np.im );

            // n1  = np^4*((no0*ne0)^2/(no0^2*ne0^2))*((PI*D)^2*vf(1-vf)/3)*no1 + n1
            np = Complex.subtract(aOCArray[0],aOCArray[1]);
            np.divide(aOCArray[0]);
            np.divide(aOCArray[1]);
            np.multiply(np);
            np.multiply(d);
            np.multiply(pOCACached[0]);
            Complex np1 = Complex.pow(pOCACached[1],3);
            np.multiply(np1);
            np.add(pOCACached[1]);

            bOCA_Ret[1] = new OptCnst();
            bOCA_Ret[1].setValue(0, np.re, np.im );

            return bOCA_Ret;
        }

        /*
         * Returns first order approximation for Optical constants
         */
        public OptCnst[] getFirstOrder(OptCnst[] aOCArray){
            // vf is re-read here because the calculator is built during field initialisation,
            // after super(2, 3) but before initDefaults sets the fractions. It is the fraction of
            // constituent 1 in percent, so 50.0 gives 0.5. getSecondOrder and calcFuncValue read
            // it, so this call must come first.
            vf = (getFv(1).getValue())/100.0;
            OptCnst[] aOCArray_Ret = new OptCnst[2];
            aOCArray_Ret[0] = new OptCnst();
            aOCArray_Ret[1] = new OptCnst();

            OptCnst NO = aOCArray[0];
            OptCnst NE = aOCArray[1];
            //no^2 =[(1-fv)no^2+fv*ne^2]
            Complex sub = Complex.multiply(NO,(1.0-vf));
            sub.add(Complex.multiply(NE,vf));
            aOCArray_Ret[0].setValue(0, sub.re, sub.im);

            //n1 = no^2*ne^2/[no^2*fv+ne^2*(1-vf)]
            Complex fourth_order = Complex.multiply(NO, NE);
            sub = Complex.multiply(NE,(1.0-vf)); // (1-fv)ne^2
            sub.add(Complex.multiply(NO,vf)); // no^2*fv + (1-fv)ne^2
            fourth_order.divide(sub);

            aOCArray_Ret[1].setValue(0, fourth_order.re, fourth_order.im);

            return aOCArray_Ret;
        }

        /**
         * The function whose root is searched. L = sqrt(a0-x)*tan((1-vf)*k0*sqrt(a0-x)), and R has
         * the same form for a1 with vf. For nType 0 the sum is returned; otherwise each term is
         * first divided by its constituent value.
         */
        public Complex calcFuncValue(int nType, OptCnst[] aOCArray, OptCnst aOC, double Lambda){
            double k0 = Math.PI*m_pitch.getValue()/Lambda; // pi*Pitch - the Thickness of layer
            Complex dif = Complex.subtract(aOCArray[0],aOC);
            dif = Complex.sqrt(dif);
            logger.debug("dif_1= " + dif.toString());
            Complex dif2 = Complex.subtract(aOCArray[1],aOC);
            dif2 = Complex.sqrt(dif2);
            Complex temp = Complex.multiply((1-vf), dif);
            temp.multiply(k0);
            logger.debug("temp= " + temp.toString());
            Complex L = Complex.tan(temp);
            L.multiply(dif);
            // Left side of function equation
            logger.debug("Left side= " + L.re + " i" + L.im);
            // Right side of equation
            temp = Complex.multiply(vf, dif2);
            temp.multiply(k0);
            logger.debug("temp1= " + temp.toString());
            Complex R = Complex.tan(temp);
            R.multiply(dif2);
            if ( nType == 0){
                return L.add(R);
            }else{
                L.divide(aOCArray[0]);
                logger.debug("Left side(extraordinary)= " + L.re + " i" + L.im);
                R.divide(aOCArray[1]);
                L.add(R);
                logger.debug("Func Diff Value (E)= " + L.re + " i" + L.im);
                return L; // no^2=[(1-fv)no^2tan(pi*Pitch*sqrt()*(no^2-nopp^2))+fv*(ne^2)*tan(pi*Pitch*sqrt((no^2)*fv+(ne^2)*(1-vf)-nepp^2))]
            }
        }

        /**
         * Scans from aMaxOC down toward aMinOC in equal steps. It stops at the first sign change
         * of the scanned part, and for the real part also where the value drops below the previous
         * sample. Returns {lower, upper} of the last step taken; callers use the upper end as a
         * new start point.
         */
        private double[] bracketRoot(int nType, boolean bReal, OptCnst[] pOCAConcValues , double aLambda, OptCnst aMinOC, OptCnst aMaxOC){


            double prX = aMaxOC.re;
            int pointNumber = 15;
            double minVal = 0.0;
            double[] result = new double[2];
            OptCnst[] firstOrder = null;

            if (bReal){
                // Find root by using only real part
                minVal = (aMaxOC.re - aMinOC.re)/0.1;
                // At least 15 samples, otherwise one per 0.1 of range. A range of 2.5 gives 25
                // samples of 0.1, and a range of 0.3 gives 15 samples of 0.02.
                minVal = (minVal > pointNumber)?minVal:pointNumber;
                Complex[] results = new Complex[(int)minVal];
                double step = (aMaxOC.re - aMinOC.re)/ results.length;
                results[0] = calcFuncValue(nType,pOCAConcValues, aMaxOC, aLambda);
                OptCnst curPoint = new OptCnst(aMaxOC);

                for(int i = 1; i < results.length; i++){
                    prX = curPoint.re;
                    curPoint.re = curPoint.re - step;
                    results[i] = calcFuncValue(nType,pOCAConcValues, curPoint, aLambda);
                    if ((results[i].re * results[i-1].re < 0)||
                        (results[i].re < results[i - 1].re )){
                        break; // found sign changing - function has break point
                         }
                }
                // Check distance between points
                if ((prX - curPoint.re) < 0.1){
                    // Found interval for root search
                    result[0] = curPoint.re;
                    result[1] = prX ;
                }else{
                    // Range too wide - shift it
                    aMaxOC.re = prX ;
                    // aMaxOC is modified in place. From calcOptConstants it is pOCACached[1], so
                    // the upper bound that refineRoot later uses shrinks as well. The scan then
                    // repeats on the narrower interval [curPoint, prX].
                    return bracketRoot(nType, bReal, pOCAConcValues, aLambda, curPoint, aMaxOC);
                }
            }else{
                // Find root by using only imaginary part
                prX = aMaxOC.im;
                minVal = (aMaxOC.im - aMinOC.im)/0.1;
                minVal = (minVal > pointNumber)?minVal:pointNumber;
                Complex[] results = new Complex[(int)minVal];
                double step = (aMaxOC.im - aMinOC.im)/ results.length;
                results[0] = calcFuncValue(nType,pOCAConcValues, aMaxOC, aLambda);
                OptCnst curPoint = new OptCnst(aMaxOC);

                for(int i = 1; i < results.length; i++){
                    prX = curPoint.im;
                    curPoint.im = curPoint.im - step;
                    results[i] = calcFuncValue(nType,pOCAConcValues, curPoint, aLambda);
                    if (results[i].im * results[i-1].im < 0){
                        break; //found sign changing - function has break point
                    }
                }
                // Found interval for root search
                    result[0] = curPoint.im;
                    result[1] = prX ;
            }
            return result;

        }

        /*
         * Returns double array with Jacoby Matrix calculated in the
         * point (n,k)
         */
        public double[][] calcFuncDeriv(int nType, OptCnst[] pOCAConcValues, OptCnst aPoint, double aLambda, Complex aOCFv){
            // Rows are the real and imaginary parts of the function value; columns are the
            // partials by n and by k. aOCFv is an out-parameter that receives f at aPoint, which
            // is the right-hand side of the LU solve.
            double[][] dP_Ret = new double[2][2];

            Complex curOCValue = calcFuncValue(nType, pOCAConcValues, aPoint, aLambda);
            aOCFv.re = curOCValue.re;
            aOCFv.im = curOCValue.im;
            Complex pv = new Complex(curOCValue);
            OptCnst cPoint = new OptCnst();
            double step = 0.0;
            // by re
            step = DERIVATIVE_STEP * Math.max(Math.abs(aPoint.re), 0.01);
            logger.debug("HH= "+step);

            cPoint.re = aPoint.re + step;
            cPoint.im = aPoint.im;
            // The difference is taken as f(x) minus f(x+h), so each column holds the negated
            // partial derivative. Solving this matrix against f(x) in findLUCorrection therefore
            // gives the Newton step with its sign already applied, and refineRoot adds it straight
            // to the point.
            Complex diff = Complex.subtract(curOCValue, calcFuncValue(nType, pOCAConcValues, cPoint, aLambda));
            logger.debug("difference RE= " + diff.re + " i" + diff.im);
            diff.divide(step);

            dP_Ret[0][0] = diff.re;
            dP_Ret[1][0] = diff.im;
            // by im
            step = DERIVATIVE_STEP * Math.max(Math.abs(aPoint.im), 0.01);
            logger.debug("HH= "+step);
            cPoint.re = aPoint.re;
            cPoint.im = aPoint.im + step;
            diff = Complex.subtract(pv, calcFuncValue(nType, pOCAConcValues, cPoint, aLambda));
            logger.debug("difference im= " + diff.re + " i" + diff.im);
            diff.divide(step);

            dP_Ret[0][1] = diff.re;
            dP_Ret[1][1] = diff.im;

            return dP_Ret;
        }

        /*
         * Returns result after applying LU method
         */
        public double[] findLUCorrection(int nType, OptCnst[] pOCAConcValues, OptCnst aPoint, double aLambda) throws MathException{
            // Any MathException from the decomposition or solve reaches refineRoot, which then
            // returns false.
            Complex results = new Complex();
            double[][] matrix = calcFuncDeriv(nType, pOCAConcValues, aPoint, aLambda,results);
            DoubleLU luDecomp = new DoubleLU(matrix);
            double[] b = new double[2];
            b[0] = results.re;
            b[1] = results.im;

            return luDecomp.solve(b);
        }

        /*
         * Refines PointToFind in place by iterating LU corrections:
         *   nType          - 0 ordinary, otherwise extraordinary
         *   pOCACached     - lower and upper bounds of the search area
         *   pOCAConcValues - optical constants of the constituents
         * Returns false if the point leaves the bounds or does not converge.
         */
        private boolean refineRoot(int nType, double[] correction, OptCnst[] pOCACached, OptCnst PointToFind, OptCnst[] pOCAConcValues, double Lambda){

            // The loop ends when both components converge below TOLERANCE, when the point leaves
            // the bounds or MAX_ITERATIONS steps pass without convergence, or on a MathException.
            // On a false return PointToFind keeps the last value.
            boolean bRet = true;

            boolean firstTime = true;
            int iterations = 0;
            
            // A start point outside the bounds is moved to their midpoint. The imaginary bounds
            // are compared by magnitude, so either sign of k is accepted.
            if (PointToFind.re < pOCACached[0].re || PointToFind.re > pOCACached[1].re){
                // value is out of limits
                PointToFind.re = (pOCACached[0].re + pOCACached[1].re)/2;
            }
            if (Math.abs(PointToFind.im) < Math.abs(pOCACached[0].im) || Math.abs(PointToFind.im) > Math.abs(pOCACached[1].im)){
                // value is out of limits
                PointToFind.im = (pOCACached[0].im + pOCACached[1].im)/2;
            }
            
            try{
                while ((Math.abs(correction[0]) > TOLERANCE)||(Math.abs(correction[1]) > TOLERANCE)){
                    // The incoming correction is not applied on the first pass; it only has to
                    // exceed TOLERANCE so that the loop runs at least once. A correction already
                    // below TOLERANCE returns the start point unrefined. The correction that ends
                    // the loop is never added.
                    if(!firstTime){
                        PointToFind.re = PointToFind.re + correction[0];
                        PointToFind.im = PointToFind.im + correction[1];
                    }else{
                        firstTime = false;
                    }
                    correction = findLUCorrection(nType, pOCAConcValues, PointToFind, Lambda);
                    if (PointToFind.re < pOCACached[0].re || PointToFind.re > pOCACached[1].re ||
                        Math.abs(PointToFind.im) < Math.abs(pOCACached[0].im) || Math.abs(PointToFind.im) > Math.abs(pOCACached[1].im)){
                        // value is out of limits
                        bRet = false;
                        break;
                    }
                    if (++iterations > MAX_ITERATIONS){
                        // no convergence
                        bRet = false;
                        break;
                    }
                    logger.debug("Correction_O= " + correction[0] + " i" + correction[1]);
                }
                logger.debug("Ordinary No= " + PointToFind.toString() + "correction "+ correction[0]+ "i " + correction[1]);
            }catch(MathException e){
                logger.error("Exception in LU Decomposition", e);
                return false;
            }            
            return bRet;
        }
   
        OptCnst[] calcOptConstants(Wavelength lambda) {
            Object buf;

            double aLambda = lambda.getValue(Wavelength.NM);
            // Debug hook
            if (lambda.getValue(Wavelength.NM) == 600){
                System.out.println("breakpoint");
            }

            // The pitch, both volume fractions and the constituent objects are compared; a change
            // to any of them clears earlier entries. Entries
            // are keyed by the wavelength value as a string, e.g. "1500.0", the same form used by
            // put below.
            if ((cachedPitch != m_pitch.getValue()) ||
                (cachedVf != (getFv(0)).getValue()) ||
                (cachedVf1 != (getFv(1)).getValue()) ||
                (cachedConst0 != getConstituent(0)) ||
                (cachedConst1 != getConstituent(1))){
                // Clear cache
                cache.clear();
                cachedPitch = m_pitch.getValue();
                cachedVf    = (getFv(0)).getValue();
                cachedVf1   = (getFv(1)).getValue();
                cachedConst0 = getConstituent(0);
                cachedConst1 = getConstituent(1);
            }else{
                if ((buf = cache.get(String.valueOf(lambda.getValue(Wavelength.NM)))) != null){
                    return (OptCnst[])buf;
                }
            }

            OptCnst[] listOC     =  new OptCnst[2];
            listOC[0]            = getConstituent(0).calOC(lambda);
            listOC[1]            = getConstituent(1).calOC(lambda);

            // First order approximation for no2 & 1/no2
            OptCnst[] pDaCache   =  getFirstOrder(listOC);
            OptCnst[] pDaOptConsts = getSecondOrder( listOC, aLambda, pDaCache);

            logger.debug("Second Order approx.: NO= " + pDaOptConsts[0].getValue1(3) + " i" + pDaOptConsts[0].getValue2(3));
            logger.debug("Second Order approx.: NE= " + pDaOptConsts[1].getValue1(3) + " i" + pDaOptConsts[1].getValue2(3));

            // A second-order ordinary estimate above the larger constituent real part is averaged
            // with that maximum.
            if ( pDaOptConsts[0].re > (Math.max(listOC[0].re,listOC[1].re))){
                //Ordinary result  may be in the range of extraordinary
                pDaOptConsts[0].add(Math.max(listOC[0].re,listOC[1].re)).divide(2);
            }

            // Process ordinary no^2 - First start point in range (first order approximation)

            OptCnst[] pOCACached =  new OptCnst[2];
            // The ordinary root is searched between the first-order estimate and the constituent
            // with the larger real part.
            pOCACached[0] = new OptCnst(pDaCache[0]);
            if (Math.max(listOC[0].re,listOC[1].re) == listOC[0].re){
                // Ordinary constituent is greater
                //calculate difference between constituent
                 pOCACached[1] = new OptCnst(listOC[0]);
            }else{
                 pOCACached[1] = new OptCnst(listOC[1]);
            }
            double[] correction = new double[2];
            Arrays.fill(correction, 0.01);

            if (!refineRoot(0, correction, pOCACached, pDaOptConsts[0], listOC, aLambda)){
                //Obtain correction result and try to find point in more sharper area
                double rootResult[] = bracketRoot(0, true, listOC, aLambda, pOCACached[0], pOCACached[1]);
                // The upper end of the bracket becomes the new start. If the following refineRoot
                // fails, the bracketed start point is kept.
                pDaOptConsts[0].re = rootResult[1];
                if (pDaOptConsts[0].im != 0){
                // Use im too
                rootResult = bracketRoot(0, false, listOC, aLambda, pOCACached[0], pOCACached[1]);
                pDaOptConsts[0].im = rootResult[1];
                }
                // Refine again from the bracketed start point
                OptCnst bracketStart = new OptCnst(pDaOptConsts[0]);
                if (!refineRoot(0, correction, pOCACached, pDaOptConsts[0], listOC, aLambda)){
                    pDaOptConsts[0].re = bracketStart.re;
                    pDaOptConsts[0].im = bracketStart.im;
                }
            }

            // refineRoot reassigns only its own reference, so this array still holds 0.01.
            // Refilling keeps the loop entry condition explicit for the extraordinary pass.
            Arrays.fill(correction, 0.01);

            // For the extraordinary root the lower bound is the second-order estimate itself,
            // which is also the start point.
            pOCACached[0] = new OptCnst(pDaOptConsts[1]);
            if (Math.max(listOC[0].re,listOC[1].re) == listOC[0].re){
                // Ordinary constituent is greater
                //calculate difference between constituent
                 pOCACached[1] = new OptCnst(listOC[0]);
            }else{
                 pOCACached[1] = new OptCnst(listOC[1]);
            }

            if (!refineRoot(1, correction, pOCACached, pDaOptConsts[1], listOC, aLambda)){
                //Obtain correction result and try to find point in more sharper area
                double rootResult[] = bracketRoot(1, true, listOC, aLambda, pOCACached[0], pOCACached[1]);
                pDaOptConsts[1].re = rootResult[1];
                if (pDaOptConsts[1].im != 0){
                // Zoom by im too
                rootResult = bracketRoot(1, false, listOC, aLambda, pOCACached[0], pOCACached[1]);
                pDaOptConsts[1].im = rootResult[1];
                }
                // Refine again from the bracketed start point
                OptCnst bracketStart = new OptCnst(pDaOptConsts[1]);
                if (!refineRoot(1, correction, pOCACached, pDaOptConsts[1], listOC, aLambda)){
                    pDaOptConsts[1].re = bracketStart.re;
                    pDaOptConsts[1].im = bracketStart.im;
                }
            }
            // The stored array is the same one returned here and on every later hit for this
            // wavelength, so callers share it.
            cache.put(String.valueOf(aLambda), pDaOptConsts);

            return pDaOptConsts;
        }
    }
}
