package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import org.apache.log4j.Category;

import lordano.utils.Handler;

/**
 * Scalar Admittance Calculator for Uniaxial reflection
 */
public class UniaxialLayerCalculator
{
  //logging
  private static Category logger = Category.getInstance(UniaxialLayerCalculator.class.getName());

    private OptCnst[]permittivities;//not reused each calculation
    private OptCnst currentCnst;//reused
    private OptCnst[]layerCnsts;
    private double incidenceAngle;
    private double azimuthAngle;

    //pre-computed sqrts
    Complex sqrtPermittivity0;
    Complex sqrtCurrentCnst;

    double sinSqIncidence;
    double cosIncidence;

    /**
       Constructor
       @param perm the array of uniaxial permitivities
       @param cnsts the layer optical constants
       @param incidence the angle of incidence
       @param azimuth the azimuth angle
    */
    public UniaxialLayerCalculator(OptCnst[]perm, OptCnst[] cnsts, double incidence, double azimuth)
    {
        permittivities = perm;

         //resuse the optical constant object
        currentCnst = cnsts[0];
        layerCnsts = cnsts;

        incidenceAngle = incidence;
        azimuthAngle = azimuth;
        //build the sqrt array to avoid multiple calculation
        sqrtPermittivity0 = Complex.SQRT(permittivities[0]);

        sqrtCurrentCnst = Complex.SQRT(currentCnst);

        // Angles are in degrees. After the next line this holds sin²; at 70° sin² is about 0.883
        // and cos is about 0.342.
        sinSqIncidence = Math.sin(Math.toRadians(incidenceAngle));
        sinSqIncidence *= sinSqIncidence;

        cosIncidence = Math.cos(Math.toRadians(incidenceAngle));
       
    }

    /**
       Compute uniaxial reflection
       @param wavelength
       @param thickness
       @return specular reflection (rp[0],rs[1])
    */
    public Complex[] calculateRefl(double wavelength, double thickness)
    {
        Complex[] refl = new Complex[2];
        // a previous call left layerCnsts[1]
        currentCnst = layerCnsts[0];
        sqrtCurrentCnst = Complex.SQRT(currentCnst);

        //do the intermediate calculation
        Complex[] intermediates = computeIntermediates();
        Complex[] fValues = computeFCoefficients(intermediates);
        Complex[] gValues = computeGCoefficients(intermediates);

        //calculate phase
        Complex[] phase = computePhase(thickness/wavelength);

        //fresnel coefficients for interface with twolayers
        Complex[] fresTwoLayer_01 = computeReflectance(fValues, gValues);
        
        //change the optical constants and rerun computation 
        currentCnst = layerCnsts[1];
        sqrtCurrentCnst = Complex.SQRT(currentCnst);
        intermediates = computeIntermediates();
        fValues = computeFCoefficients(intermediates);
        gValues = computeGCoefficients(intermediates);

        Complex[]fresTwoLayer_12 =computeReflectance(fValues, gValues);

        Complex i = new Complex(0.0,1.0);

        // This builds exp(-2iβ) and combines the two interfaces as (r01 + r12·e) / (1 +
        // r01·r12·e), once for p and once for s.
        Complex expValue = Complex.multiply(phase[0],2.0);
        expValue.multiply(i).multiply(-1.0);
        expValue = Complex.exp(expValue);
       
        Complex numerator = Complex.multiply(fresTwoLayer_12[0], expValue);
        numerator.add(fresTwoLayer_01[0]);

        Complex denominator = Complex.multiply(fresTwoLayer_01[0], fresTwoLayer_12[0]);
        denominator.multiply(expValue).add(1.0);

        refl[0] = Complex.divide(numerator, denominator);
        
        expValue = Complex.multiply(phase[1],2.0);
        expValue.multiply(i).multiply(-1.0);
        expValue = Complex.exp(expValue);
        numerator = Complex.multiply(fresTwoLayer_12[1], expValue);
        numerator.add(fresTwoLayer_01[1]);

        denominator = Complex.multiply(fresTwoLayer_01[1], fresTwoLayer_12[1]);
        denominator.multiply(expValue).add(1.0);
        refl[1] = Complex.divide(numerator, denominator);

        return refl;
    }

    /**
     * Computes the reflection coefficients rpp and rss
     * @param f F1 at [0] and F2 at [1]
     * @param g G1 at [0] G2 at [1] G3 at [2] G4 at [3]
     */
    private Complex[] computeReflectance(Complex[]f, Complex[]g)
    {
        Complex ref[] = new Complex[2];

        // rpp and rss share the divisor f1+f2; rpp weights G4 and G3, and rss weights G1 and G2.
        Complex temp = Complex.add(f[0], f[1]);
        Complex numerator  = Complex.multiply(f[0], g[3]);
        numerator.add(Complex.multiply(f[1], g[2]));
        ref[0]=numerator.divide(temp);

        numerator  = Complex.multiply(f[0], g[0]);
        numerator.add(Complex.multiply(f[1], g[1]));
        ref[1] = numerator.divide(temp);
        
        logger.info("rpp= "+ref[0].re+" i"+ ref[0].im);
        logger.info("rss= "+ref[1].re+" i"+ ref[1].im);

        return ref;
    }
    private Complex[] computePhase(double layerThicknessRatio)
    {
        Complex[]phase = new Complex[2];

        // This is 2π·d/λ. Both phases use layerCnsts[0], so they do not depend on currentCnst.
        double temp = 2*layerThicknessRatio*Math.PI;

        int selectIndex = 1;
        //Calculate P phase 
        Complex value = Complex.subtract(permittivities[selectIndex],
                                         Complex.multiply(layerCnsts[0], sinSqIncidence));

        value = Complex.SQRT(value);
        Complex value2 = Complex.divide(permittivities[0], permittivities[1]);
        value2 = Complex.SQRT(value2);
        value.multiply(value2);
        value.multiply(temp);

        phase[0]= value;
        
        //Calculate S phase 
        value = Complex.subtract(permittivities[0],
                                 Complex.multiply(layerCnsts[0], sinSqIncidence));
        value = Complex.SQRT(value);
        value.multiply(temp);

        phase[1] = value;

        logger.info("phase_p= "+phase[0].re+" i"+phase[0].im+
                    " phase_s= "+phase[1].re+" i"+phase[1].im);
        
        return phase;
    }

    /**
     * Computes the g values for reuse in polarization calculations.
    * @params all the intermediate values, I and J
    * @return the g values
    */
    private Complex[] computeGCoefficients(Complex[] intermediates)
    {
        Complex[] gValues = new Complex[4];
        Complex cValue;
        Complex dValue;

        //I and J sqrts
        Complex sqrtI = Complex.SQRT(intermediates[0]);
        Complex sqrtJ = Complex.SQRT(intermediates[1]);

        //Amplitude Admittances
        Complex admittance0AP = Complex.multiply(sqrtCurrentCnst, cosIncidence);
        Complex admittanceAA = sqrtJ;
        Complex admittanceAP = Complex.multiply(admittance0AP, sqrtPermittivity0);
        Complex admittance0AA = sqrtI;

        //g1
        cValue = Complex.subtract(admittance0AP, admittanceAA);
        dValue = Complex.add(admittance0AP, admittanceAA);
        gValues[0] = Complex.divide(cValue, dValue);

        //g2
        cValue = Complex.subtract(admittanceAP, admittance0AA);
        dValue = Complex.add(admittanceAP, admittance0AA);
        gValues[1] = Complex.divide(cValue, dValue);

        //temp values for g3, g4
        Complex value0aa = Complex.multiply(permittivities[0], cosIncidence);
        Complex valueaa = Complex.multiply(sqrtCurrentCnst, sqrtJ);

        //g3
        cValue = Complex.subtract(value0aa, valueaa);
        dValue = Complex.add(value0aa, valueaa);
        gValues[2] = Complex.divide(cValue, dValue);

        //g4
        valueaa = Complex.multiply(sqrtCurrentCnst, intermediates[1]);
        cValue = Complex.multiply(sqrtPermittivity0, cosIncidence);
        cValue.multiply(sqrtI);
        dValue = Complex.add(cValue, valueaa);
        cValue = Complex.subtract(cValue, valueaa);
        gValues[3] = Complex.divide(cValue, dValue);

        logger.info("G1= "+gValues[0].re+" i"+gValues[0].im);
        logger.info("G2= "+gValues[1].re+" i"+gValues[1].im);
        logger.info("G3= "+gValues[2].re+" i"+gValues[2].im);
        logger.info("G4= "+gValues[3].re+" i"+gValues[3].im);

        return gValues;
    }

     /**
    * Computes the f values for reuse in polarization calculations.
    * @params all the intermediate values, I and J
    * @return the f values
    */
    private Complex[] computeFCoefficients(Complex[]intermediates)
    {
        Complex[] fValues = new Complex[2];
        Complex cValue;

        //I and J sqrts
        Complex sqrtI = Complex.SQRT(intermediates[0]);
        Complex sqrtJ = Complex.SQRT(intermediates[1]);

        //temp values for f1
        Complex aa = Complex.multiply(sqrtCurrentCnst, sinSqIncidence);
        Complex term1val = Complex.add(aa, Complex.multiply(sqrtJ, cosIncidence));
        // Both F values carry a common factor of tan(azimuth), and only their ratio is used,
        // so at azimuth 0 f1 stays finite while f2 becomes zero.

        //f1
        fValues[0] = Complex.divide(sqrtJ, term1val);

        //now do f2
        cValue = Complex.multiply(sqrtCurrentCnst, intermediates[1]);
        cValue.add(Complex.multiply(Complex.multiply(sqrtPermittivity0, sqrtI), cosIncidence));

        Complex dValueAA = Complex.multiply(sqrtCurrentCnst, sqrtPermittivity0);
        dValueAA.multiply(cosIncidence);
        dValueAA.add(sqrtI);
        dValueAA.multiply(sqrtPermittivity0);
        dValueAA.multiply(Math.pow(Math.tan(Math.toRadians(azimuthAngle)), 2));

        //f2
        fValues[1] =Complex.divide(dValueAA, cValue);

        logger.info("F1= "+fValues[0].re+" i"+fValues[0].im);
        logger.info("F2= "+fValues[1].re+" i"+fValues[1].im);
        
        return fValues;
    }

    /**
       calculate the intermediate terms I and J
       @return the I and J sum of terms array
    */
    private Complex[] computeIntermediates()
    {
        Complex []ans = new Complex[2];

        // J = ε0 − N²·sin²θ, where N is currentCnst.
        ans[1] =  Complex.subtract(permittivities[0], Complex.multiply(currentCnst, sinSqIncidence));
    
        double cosAz = Math.cos(Math.toRadians(azimuthAngle));
        cosAz *=cosAz;

        double sinAz = Math.sin(Math.toRadians(azimuthAngle));
        sinAz *=sinAz;

        // I = ε0·ε1 − (ε0·sin²φ + ε1·cos²φ)·N²·sin²θ. At φ = 45° the bracket is the mean of ε0 and
        // ε1.
        Complex term1 = Complex.multiply(permittivities[0], sinAz);
        term1.add(Complex.multiply(permittivities[1], cosAz));
        term1.multiply(Complex.multiply(currentCnst, sinSqIncidence));

        ans[0] = Complex.subtract(Complex.multiply(permittivities[0], permittivities[1]), term1);
            
        logger.info("I= "+ans[0].re+" i"+ans[0].im);
        logger.info("J= "+ans[1].re+" i"+ans[1].im);
            
        return ans;
    }
    
    public static void main(String[] args)
    {
         Handler.instance().configureLog();

        OptCnst [] n = new OptCnst[2];
        n[0] = new OptCnst();
        n[0].setValue(3, 1.0, 0.0);

        n[1] = new OptCnst();
        n[1].setValue(3, 3.850, 0.030);

        OptCnst [] N = new OptCnst[2];
        N[0] = new OptCnst();
        N[0].setValue(3, 1.460, 0.0);

        N[1] = new OptCnst();
        N[1].setValue(3,1.460, 0.0);
        
        double azimuth = 45.0;
        double incidence = 70.0;
        double wavelength = 633.0;
        double thickness = 1.0;

                
        UniaxialLayerCalculator c = new UniaxialLayerCalculator(N, n, incidence, azimuth);

        Complex[] ans = c.calculateRefl(wavelength, thickness);

        // Rp and Rs are |r|² × 100.
        double rp = 100.0 * (ans[0].re* ans[0].re + ans[0].im*ans[0].im);
        double rs = 100.0 * (ans[1].re* ans[1].re + ans[1].im*ans[1].im);
        
        System.out.println("Rp= " + rp +"  Rs= " + rs);

        Complex complexReflectance = Complex.divide(ans[0], ans[1]);
        // psi and delta are in radians. Using |im| keeps delta in [0, π].
        double psi = Math.atan(Complex.abs(complexReflectance));
        double delta = Math.atan2(Math.abs(complexReflectance.im),complexReflectance.re);
        
        System.out.println("Psi= " + psi +"  Delta= " + delta);
    }

}
