/*
 * ElliPt holds one ellipsometric, reflection or transmission value at a given angle of incidence
 * and wavelength, tagged with an integer format code from 0 to 21 that indexes Label and Type. The
 * value is either taken as a raw number or derived in setValue from two complex coefficients,
 * where a_r acts as the p component and a_t as the s component. The six intensity formats store an
 * amplitude, which getValue2 and the display strings square. Linked Parameters can overwrite or
 * shift the stored angle or wavelength through updateConditionsValue, which caches an unshifted
 * base value that starts as -1. addError and addSpecialError record a noise draw and store the
 * standard deviation used.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import cern.jet.random.AbstractDistribution;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Random;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * klasse f?r messungen
 * 
 * enthalten jede art von messpunkt f?r ellipsomentrie
 * sind dimensionsbehaftet
 */
// ein Messpunkt der ElliSpektrums
// ein solche Punkt :
//   - mit (lam,aoi)=(390nm,74?) 
//   - enth?lt,(R-140) der in der Format(=R_S,R_P,TAN_PSI, DEL,X, Y, COS_DEL) gegeben ist
//   - und hat ein Gewicht  von Weight, 
// brauchen wir eine interne Format f?r jeder Messwert zu konvertieren
// M?gliche Format sind :
// die Beziehung zwischen Reflexionkoeffizienten und Amplitudenabschw?chung 
// ist R=r*r  (==>abs(R)=abs(r*r)=abs(r)*abs(r))So  Formate f?r  abs(r), abs(R), wird gleichgestellt
//  
public class ElliPt implements Cloneable, Serializable {
    // Format R_TOT = abs(r*r)
    public static final int R_TOT = 0;
    // Format R_P = abs(r_p*r_p)
    public static final int R_P = 1;
    
    // Format R_S = abs(r_s*r_s)
    public static final int R_S = 2;
    // Format DEL = arg(r_p)-arg(r_s)
    public static final int DEL = 3;
    // Format PSI=atan(abs(r_p)/abs(r_s))
    public static final int PSI = 4;
    // Format COS_DEL=cos(DEL)=cos(arg(r_p)-arg(r_s)) 
    public static final int COS_DEL = 5;
    // Format TAN_PSI=tan(PSI)=abs(r_p)/abs(r_s)
    public static final int TAN_PSI = 6;
    // Format X=2cos(DEL)tan(PSI)/(1+tan(PSI)^2)
    public static final int X = 7;
    // Format Y=2sin(DEL)tan(PSI)/(1+tan(PSI)^2) Wie;st dies wirklich? 
    public static final int Y = 8;
    // Format P_Rp = arg(R_p)
    public static final int P_Rp = 9;
    // Format P_Rs = arg(R_s)
    public static final int P_Rs = 10;

    // analog f?r Transmission
    // Format T_TOT = abs(t*t)
    public static final int T_TOT = 11;
    // Format T_P = abs(t_p*t_p)
    public static final int T_P = 12;
    // Format T_S = abs(t_s*t_s)
    public static final int T_S = 13;
    // Format P_Tp = arg(T_p)
    public static final int P_Tp = 14;
    // Format P_Ts = arg(T_s)
    public static final int P_Ts = 15;
    // Format DEL_T = arg(r_p)-arg(r_s)
    public static final int DEL_T = 16;
    // Format PSI_T=atan(abs(r_p)/abs(r_s))
    public static final int PSI_T = 17;
    // Format COS_DEL_T=cos(DEL)=cos(arg(r_p)-arg(r_s)) 
    public static final int COS_T_DEL = 18;
    // Format TAN_T_PSI=tan(PSI)=abs(r_p)/abs(r_s)
    public static final int TAN_T_PSI = 19;
    // Format X_T=2cos(DEL)tan(PSI)/(1+tan(PSI)^2)
    public static final int X_T = 20;
    // Format Y_T=2sin(DEL)tan(PSI)/(1+tan(PSI)^2)
    public static final int Y_T = 21;
    
//  visuelle label f?r formate
    public static final String[] Label = {
            "Reflectance","Rp","Rs","Delta", "Psi",  
            "Cos(Delta)","Tan(Psi)","X","Y",
            "Phase_Rp","Phase_Rs", 
             "Transmittance","Tp","Ts","Phase_Tp","Phase_Ts",
            "Delta_T", "Psi_T","Cos(Delta)_T","Tan(Psi)_T","X_T",
            "Y_T" };
    
    /**
     * Groups the format codes by family, indexed like Label: COS_DEL shares "Delta", TAN_PSI
     * shares "Psi", X and Y both map to "XY", and the transmission formats follow the same pattern
     * with a _T suffix.
     */
    public static final String[] Type = {
    	"Reflectance","Rp","Rs","Delta", "Psi",  
        "Delta","Psi","XY","XY",
        "Phase_Rp","Phase_Rs", 
         "Transmittance","Tp","Ts","Phase_Tp","Phase_Ts",
        "Delta_T", "Psi_T","Delta_T","Psi_T","XY_T",
        "XY_T"
    };
    
    // for serialization
    private static final long serialVersionUID = -31262381321325679L;
    /**
     * Constructors and the copy constructor keep the passed Angle and Wavelength references, and
     * only clone copies them. updateConditionsValue changes them in place, so every point sharing
     * these objects sees the change.
     */
    protected Angle m_aoi;
    protected Wavelength m_lambda;

    // intern: error, std, val, format
    protected double m_error = 0;
    /**
     * Defaults to 1, and setSD turns a zero into 1 again, so the stored SD is never zero through
     * this class's own setters.
     */
    protected double m_sd = 1;
    // Messwert
    protected double m_val;
    
    /**
     * The value constructors set this to 1.0, and it is changed only through setWeight or the copy
     * constructor.
     */
    protected double m_weight;
    
    // Sonderfall - Delta +-, oder Psi + -
    // 1 if normal, 2 if negative
    protected int m_bidrant = 1;
    
    // its format  
    protected int m_format;
    
    // Parameter der mit Messhabe gekoppelt ist
    // (fixed conditions to this measurement point)
    private transient Parameter fixedMesParameter;

    // Parameter, der mit Messhabe gekoppelt ist, aber berechnet wird (z.B. Wvl-Shift)
    private transient Parameter specVariableOffset;
    /**
     * A value of -1 means no base is captured yet. On its first offset update,
     * updateConditionsValue stores the unshifted wavelength (nm) or angle (degrees) here, and
     * later updates add the offset to this base, so offsets do not pile up.
     */
    private transient double baseValue;
    
    // copy constructor
    public ElliPt(final ElliPt pt) {
        // Only these fields are copied, so m_error and m_sd take their field defaults of 0 and 1
        // in the new point.
        m_aoi = pt.m_aoi;
        m_lambda = pt.m_lambda;
        m_val = pt.m_val;
        m_format = pt.m_format;
        m_weight = pt.m_weight;
        m_bidrant = pt.m_bidrant;
        
        // The Parameter objects are shared with the source point, not duplicated.
        fixedMesParameter = pt.fixedMesParameter;
        specVariableOffset = pt.specVariableOffset;
        
        // Keep the source base, since the shared conditions may already carry the offset.
        baseValue = pt.baseValue;
    }
    
    /**
     * The value is computed by the three-argument setValue, so a_r and a_t are read as the p and s
     * components, or as the numerator and denominator of their ratio for the ellipsometric
     * formats.
     */
    public ElliPt(final Complex a_r, final Complex a_t, final int a_format,
            final Angle a_aoi, final Wavelength a_lam) {
        m_aoi = a_aoi;
        m_lambda = a_lam;
        setValue(a_format, a_r, a_t);
        m_weight = 1.0;
        
        baseValue = -1;  // uninitialized
    }
    
    /**
     * s_phaseNeg equal to 2 selects the mirrored-phase branch for DEL, DEL_T and the four phase
     * formats. m_bidrant is not set from it and stays 1.
     */
    public ElliPt(final Complex a_r, final Complex a_t, final int a_format,
            final Angle a_aoi, final Wavelength a_lam, final int s_phaseNeg) {
        m_aoi = a_aoi;
        m_lambda = a_lam;
        setValue(a_format, a_r, a_t, s_phaseNeg);
        m_weight = 1.0;
        
        baseValue = -1;  // uninitialized
    }
    
    public ElliPt(final double a_val, final int a_format, final Angle a_aoi,
            final Wavelength a_lam) {
        m_aoi = a_aoi;
        m_lambda = a_lam;
        setValue(a_format, a_val);
        m_weight = 1.0;
        
        baseValue = -1;  // uninitialized
    }
    
    /**
     * Intensity formats report errors in percent, matching the percent scaling in addError. Delta,
     * Psi and the phase formats use Angle.Label[1], and the cosine, tangent, X and Y formats fall
     * through to "a.u.".
     */
    public static final String errorUnit(final int a_unit) {
        if (a_unit == ElliPt.R_TOT || a_unit == ElliPt.R_P
                || a_unit == ElliPt.R_S || a_unit == ElliPt.T_TOT 
                || a_unit == ElliPt.T_P || a_unit == ElliPt.T_S)
            return "%";
        if (a_unit == ElliPt.DEL || a_unit == ElliPt.PSI
                 || a_unit == ElliPt.P_Rp || a_unit == ElliPt.P_Rs
                 || a_unit == ElliPt.P_Ts || a_unit == ElliPt.P_Tp
                 || a_unit == ElliPt.DEL_T || a_unit == ElliPt.PSI_T)
            return Angle.Label[1];
        return "a.u.";
    }
    
    ////////////////////////////////////////////////////
    //
    // Media Datenverwaltung

    public void setValue(final int a_format, final double a_data) {
        m_format = a_format;
        // For phase-like formats, a value above 180 marks the negative bidrant, so 270 gives 2.
        // Nothing here sets it back to 1 for a later value of 180 or less, and Psi formats are not
        // checked.
        if (m_format == DEL || m_format == P_Rp 
                || m_format == P_Rs
                || m_format == P_Ts
                || m_format == P_Tp
                || m_format == DEL_T)
            if (a_data > 180.0)
                m_bidrant = 2;

        m_val = (a_data);
    }
    
    /*
     * Ausnahme: aktuell Phasen fehlen in Modellen und muessen extra gerechnet werden
     * (?warum daber nich voll complex?)
     */
    public void setValue(final int a_format,final Complex a_r,final Complex a_t, final int a_phaseNeg) {
        m_format = a_format;

        // The phase of a_r/a_t is first folded into [0,180] degrees using the absolute imaginary
        // part, then mirrored to 360 minus it. For example, a ratio phase of 60 degrees is stored
        // as 300.
        if (   (a_format == DEL || a_format == DEL_T) && (a_phaseNeg == 2)) {
            m_format = a_format;
            Complex r=Complex.divide(a_r, a_t);
            m_val = Math.atan2(Math.abs(r.im),r.re);
            m_val = m_val*(180.0/Math.PI);
            m_val = 360.0-m_val;
        } else if (   ( (a_format == P_Rp) || (a_format ==P_Tp) ) 
                    
               && (a_phaseNeg == 2)){
            // The p phase uses a_r alone, mirrored the same way, so a folded phase of 45 degrees
            // becomes 315.
            m_val = Math.atan2(Math.abs(a_r.im),a_r.re);
            m_val = Math.toDegrees(m_val);
            m_val=360.0-m_val;            
        } else if (   ( (a_format == P_Rs) || (a_format ==P_Ts) ) 
                    
               && (a_phaseNeg == 2)){
            // The s phase uses a_t alone. Any other format, or a_phaseNeg other than 2, goes to
            // the three-argument setValue instead.
            m_val = Math.atan2(Math.abs(a_t.im),a_t.re);
            m_val = Math.toDegrees(m_val);
            m_val=360.0-m_val;           	
        }
        else
            setValue(a_format, a_r, a_t);
    }

    public void setValue(final int a_format,final Complex a_r,final Complex a_t) {
        m_format = a_format;
        double r2, t2;
        switch (a_format) {
        case R_TOT:
            // R_TOT is the root mean square of the two magnitudes. For example, with |r|=0.6 and
            // |t|=0.8, (0.36+0.64)/2=0.5 and m_val≈0.7071, which getValue2 squares back to 0.5.
            r2 = a_r.re*a_r.re+a_r.im*a_r.im;
            t2 = a_t.re*a_t.re+a_t.im*a_t.im;
            m_val = Math.sqrt((r2+t2)/2.0);
            break;
            
        case R_P:
            m_val = Complex.abs(a_r);
            break;
            
        case R_S:
            m_val = Complex.abs(a_t);
            break;
            
        case DEL:
            Complex r=Complex.divide(a_r, a_t);
            // Taking the absolute imaginary part folds Delta into [0,180] degrees, so its sign is
            // lost and is carried only by the negative-phase branch or the bidrant. For example, a
            // ratio of i gives 90 and a ratio of -1 gives 180.
            m_val = Math.atan2(Math.abs(r.im),r.re);
            m_val = m_val*(180.0/Math.PI);
            break;
            
        case PSI:
            r=Complex.divide(a_r, a_t);
            // Psi is the arctangent of the ratio magnitude in degrees, so a ratio of magnitude 1
            // gives 45.
            m_val = Math.atan(Complex.abs(r));
            m_val = m_val*(180.0/Math.PI);
            break;
            
        case COS_DEL:
            r=Complex.divide(a_r, a_t);
            // Re(ρ)/|ρ| is the cosine of the ratio phase. A zero ratio yields 0 instead of
            // dividing by zero.
            double norm = Complex.abs(r);
            if(norm!=0)
                m_val = r.re/norm;
            else
                m_val = 0.0;
            break;
            
        case TAN_PSI:
            r=Complex.divide(a_r, a_t);
            m_val = Complex.abs(r);
            break;
            
        case X:
            r=Complex.divide(a_r, a_t);
            norm = Complex.abs(r);
            // With ρ=tanψ·e^{iΔ}, the expression 2Re(ρ)/(1+|ρ|²) equals 2cosΔ·tanψ/(1+tan²ψ). For
            // example, ρ=1 gives X=1.
            m_val = (2*r.re)/(1+norm*norm);
            break;
            
        case Y:
            r=Complex.divide(a_r, a_t);
            norm = Complex.abs(r);
            // Unlike DEL, Y uses the signed imaginary part of ρ, so ρ=i gives 1 and ρ=-i gives -1.
            m_val = (2*r.im)/(1+norm*norm);
            break;
            
        case P_Rp:
            // The phase of a_r is taken with the absolute imaginary part, which puts atan2's
            // result in [0,π] before the conversion to degrees.
            m_val = (Math.atan2(Math.abs(a_r.im),a_r.re));
            if(m_val<0)
                m_val+=2*Math.PI;
            if(m_val > Math.PI){
                m_val -= 2*Math.PI;
                m_val *= -1;    // neg phase
            }
            m_val = m_val*(180.0/Math.PI);
            break;

        case P_Rs:
            m_val = (Math.atan2(Math.abs(a_t.im),a_t.re));
            if(m_val > Math.PI){
                m_val -= 2*Math.PI;
                m_val *= -1;    // neg phase
            }
            m_val = m_val*(180.0/Math.PI);
            break;
            
        // Transmission total uses the same root-mean-square rule as R_TOT.
        case T_TOT:
            r2 = a_r.re*a_r.re+a_r.im*a_r.im;
            t2 = a_t.re*a_t.re+a_t.im*a_t.im;
            m_val = Math.sqrt((r2+t2)/2.0);
            break;
            
        case T_P:
            m_val = Complex.abs(a_r);
            break;
            
        case T_S:
            m_val = Complex.abs(a_t);
            break;
            
        case DEL_T:
            r=Complex.divide(a_r, a_t);
            m_val = Math.atan2(Math.abs(r.im),r.re);
            m_val = m_val*(180.0/Math.PI);
            break;
            
        case PSI_T:
            r=Complex.divide(a_r, a_t);
            m_val = Math.atan(Complex.abs(r));
            m_val = m_val*(180.0/Math.PI);
            break;
            
        case COS_T_DEL:
            r=Complex.divide(a_r, a_t);
            norm = Complex.abs(r);
            if(norm!=0)
                m_val = r.re/norm;
            else
                m_val = 0.0;
            break;
            
        case TAN_T_PSI:
            r=Complex.divide(a_r, a_t);
            m_val = Complex.abs(r);
            break;
            
        case X_T:
            r=Complex.divide(a_r, a_t);
            norm = Complex.abs(r);
            m_val = (2*r.re)/(1+norm*norm);
            break;
            
        case Y_T:
            r=Complex.divide(a_r, a_t);
            norm = Complex.abs(r);
            m_val = (2*r.im)/(1+norm*norm);
            break;
            
        case P_Tp:
            m_val = Math.atan2(Math.abs(a_r.im),a_r.re);
            
            if(m_val<0.0)
                m_val += 2*Math.PI;
            if(m_val > Math.PI){
                m_val -= 2*Math.PI;
                m_val *= -1;    // neg phase
            }
            
            m_val = m_val*(180.0/Math.PI);
            break;
            
        case P_Ts:
            m_val = Math.atan2(Math.abs(a_t.im),a_t.re);
            if(m_val > Math.PI){
                m_val -= 2*Math.PI;
                m_val *= -1;    // neg phase
            }
            m_val = m_val*(180.0/Math.PI);
            break;
            
        // For an unknown code, m_val keeps its old value while m_format has already been
        // overwritten above.
        default:  // no change
            break;
        }
    }

    /**
     * 1 means normal and 2 means negative. It is set by setValue(int,double) or setBidrant.
     */
    public int getBidrant() {
        return m_bidrant;
    }
    
    /**
     * set negative bidrant indicator.
     * caller has to actively know if this applies
     * Delta +/-, Psi +/- etc...
     * 
     * @param x bidrant indicator
     */
    public void setBidrant(final int x) {
        m_bidrant = x;
    }
    
    /**
     * Returns the format code, which indexes Label, Type and the switch in setValue.
     */
    public int getUnit() {
        return m_format;
    }

    public double getValue() {
        return m_val;
    }
    
    /**
     * Intensity formats store amplitudes, so they are squared here, for example 0.3 becomes 0.09.
     * Every other format is returned as stored.
     */
    public double getValue2() {
        if ((m_format == ElliPt.R_TOT) || (m_format == ElliPt.R_P)
                || (m_format == ElliPt.R_S) || (m_format == ElliPt.T_TOT)
                || (m_format == ElliPt.T_P) || (m_format == ElliPt.T_S))
            return m_val * m_val;
        
        return m_val;
    }
    
    public Angle getAngle() {
        return m_aoi;
    }

    public Wavelength getWavelength() {
        return m_lambda;
    }

    public void setFixedMesParameter(final Parameter fix) {
        this.fixedMesParameter = fix;
    }
    
    public boolean hasFixedParameter() {
        // The fixed parameter counts only when it is present and its isCalculate flag is set.
        return (fixedMesParameter != null) && (fixedMesParameter.isCalculate());
    }
    
    public Parameter getFixedMesParameter() {
        return fixedMesParameter;
    }
    
    public void setSpecVariableOffset(final Parameter per) {
        this.specVariableOffset = per;
    }
    
    public Parameter getSpecVariableOffset() {
        return this.specVariableOffset;
    }
    
    public boolean hasVariableOffset() {
        return (specVariableOffset != null) && (specVariableOffset.isCalculate());
    }
    
    // update the angle or wavelength of this point from any offset and/or fixed values
    public void updateConditionsValue() {
        // The fixed value is applied before the offset, so an offset on the same quantity
        // overrides it. A name starting with "Wavelength" targets the wavelength in nm, and any
        // other name targets the angle in degrees.
        if (hasFixedParameter()) {
            if (fixedMesParameter.getName().startsWith("Wavelength"))
                m_lambda.setValue(Wavelength.NM, fixedMesParameter.getValue());
            else
                m_aoi.setValue(Angle.DEGREE, fixedMesParameter.getValue());
        }

        if (hasVariableOffset()) {
            if (specVariableOffset.getName().startsWith("Wavelength")) {
                // The base is captured once, after any fixed value has been applied. For example,
                // a base of 500 nm with an offset of 2 gives 502 on every call, not 504 on the
                // second.
                if (baseValue == -1)
                    baseValue = m_lambda.getValue(Wavelength.NM);
                m_lambda.setValue(Wavelength.NM, baseValue+specVariableOffset.getValue());
            }
            else {
                if (baseValue == -1)
                    baseValue = m_aoi.getValue(Angle.DEGREE);
                m_aoi.setValue(Angle.DEGREE, baseValue+specVariableOffset.getValue());
            }
        }
    }
    
    /**
     * Transient fields are not restored, so the Parameters come back null and baseValue would be
     * 0. Resetting it to -1 makes the next offset update capture a fresh base.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        baseValue = -1;  // uninitialized
    }
    
    public void setWeight(final double a_data) {
        m_weight = a_data;
    }

    public double getWeight() {
        return m_weight;
    }
    
    public void setSD(final double a_data) {
        m_sd = a_data;
        if(m_sd == 0)
            m_sd = 1.0;
    }
    
    public double getSD() {
        return m_sd;
    }
    
    /**
     * This overloads rather than overrides Object.equals, so it runs only when the argument's
     * static type is ElliPt. It compares just the format and an exact match of the value, ignoring
     * angle, wavelength and weight.
     */
    public boolean equals(final ElliPt a_data) {
        return (m_format == a_data.m_format) 
                && (m_val == a_data.m_val); 
    }

    /**
     * The field-by-field copy is followed by fresh Wavelength and Angle copies, so updating
     * conditions on the clone leaves the original's angle and wavelength untouched. The Parameters
     * stay shared, and baseValue is copied as is.
     */
    public Object clone() throws CloneNotSupportedException {
        final ElliPt clone = (ElliPt) super.clone();
        clone.m_lambda = (Wavelength) m_lambda.clone();
        clone.m_aoi = (Angle)m_aoi.clone();
        return clone;
    }
    
    /**
     * Intensity formats treat std as a percent of the value, while other formats use it in their
     * own unit. m_error is a Gaussian draw of that SD, which is kept as the SD; m_val is not changed.
     */
    public void addError(final Random random, final double std){
        double factor = 1.0;
        double err;
        // For intensity formats, std is a percent of the stored amplitude, so m_val 0.5 with std 2
        // gives err 0.01. Other formats use std unchanged.
        if (m_format == ElliPt.R_TOT || m_format == ElliPt.R_P
                || m_format == ElliPt.R_S || m_format == ElliPt.T_TOT
                ||  m_format == ElliPt.T_P || m_format == ElliPt.T_S)
            err = m_val * std / 100.0;
        else
            err = std;
        // Scales a standard normal draw by err and then stores err as the SD, where a zero err
        // becomes 1.
        m_error = random.nextGaussian() * err;
        setSD(err);
    }

    public void addSpecialError(final AbstractDistribution random, final double std){

        double factor = 1.0;
        double scaledStd = std;
        // For intensity formats, the SD grows with the amplitude raised to 0.41 and is read as a
        // percent, so m_val 1 with std 2 gives 0.02. Other formats keep std as given.
        if (m_format == ElliPt.R_TOT || m_format == ElliPt.R_P
                || m_format == ElliPt.R_S || m_format == ElliPt.T_TOT
                || m_format == ElliPt.T_P || m_format == ElliPt.T_S)
            scaledStd *= Math.pow(m_val, 0.41) / 100.0;
        
        // The spread of the error comes from the supplied distribution's nextDouble, scaled by the
        // computed SD.
        m_error = random.nextDouble() * scaledStd;
        setSD(scaledStd);
    }

    public String toString(){
        StringBuffer b = new StringBuffer();
        b.append("ElliPt[ ");
        b.append("Vavelength= "+m_lambda.toString());
        b.append("Angle= "+m_aoi.toString());
        b.append("Value= "+m_val);
        b.append("Format= "+m_format);
        return b.toString();
    }

    /*
     * get string for report, correctly formatted based on format
     */
    public String getDisplayString() {
        // Each format family takes its significant-digit count from the matching getSDigit. The
        // default of 3 is used only for codes outside 0 to 21, since every defined format is
        // matched below.
        int sDig = 3;
        boolean sqFlg = false;

        if ((m_format == R_TOT) || (m_format == R_P) || (m_format == R_S)) {
            sDig = Reflectance.getSDigit(10);
            sqFlg = true;
        }
        else if ((m_format == T_TOT) || (m_format == T_P) || (m_format == T_S)) {
            sDig = Transmittance.getSDigit(10);
            sqFlg = true;
        }
        else if ((m_format == DEL) || (m_format == DEL_T))
            sDig = ElliAngle.getSDigit(ElliAngle.Delta);
        else if ((m_format == PSI) || (m_format == PSI_T))
            sDig = ElliAngle.getSDigit(ElliAngle.Psi);
        else if ((m_format == TAN_PSI) || (m_format == TAN_T_PSI))
            sDig = ElliAngle.getSDigit(ElliAngle.TanPsi);
        else if ((m_format == COS_DEL) || (m_format == COS_T_DEL))
            sDig = ElliAngle.getSDigit(ElliAngle.CosDelta);
        else if ((m_format == X) || (m_format == X_T))
            sDig = XY_Parameter.getSDigit(0);
        else if ((m_format == Y) || (m_format == Y_T))
            sDig = XY_Parameter.getSDigit(1);
        else if ((m_format == P_Rp) || (m_format == P_Tp))
            sDig = PhaseRT.getSDigit(1);
        else if ((m_format == P_Rs) || (m_format == P_Ts))
            sDig = PhaseRT.getSDigit(1);

        // Intensity formats print the squared amplitude, so a stored 0.7071 is shown near 0.5.
        String s = null;
        if (sqFlg)
            s = UtilsLeo.trimDoubleToString(m_val*m_val, sDig);
        else 
            s = UtilsLeo.trimDoubleToString(m_val, sDig);

        return s;
    }
    
    /*
     * return with number of significant digits
     */
    public String getDisplayString(final int sDig) {
        String s = null;
        
        // A negative digit count falls back to the per-format defaults. Otherwise the same
        // squaring rule applies with the given count.
        if (sDig < 0)
            s = getDisplayString();
        else if ((m_format == ElliPt.R_TOT) || (m_format == ElliPt.R_P)
                || (m_format == ElliPt.R_S) || (m_format == ElliPt.T_TOT)
                || (m_format == ElliPt.T_P) || (m_format == ElliPt.T_S)) 
            s = UtilsLeo.trimDoubleToString(m_val*m_val, sDig);
        else 
            s = UtilsLeo.trimDoubleToString(m_val, sDig);

        return s;
    }
}
