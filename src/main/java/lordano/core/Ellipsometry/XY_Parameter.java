/*
 * Holds one ellipsometric value, X or Y, either derived from the complex coefficients rp and rs or
 * set directly. computeValue divides rp by rs and maps the ratio to 2·Re/(1+|ratio|²) for X or
 * 2·Im/(1+|ratio|²) for Y. Constraint comparisons read the other parameter through getValue2,
 * which returns the magnitude once the absolute flag is set. Value, unit and flag round-trip
 * through exportXML and importXML, and significant digits come from configuration cached in static
 * fields.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

public class XY_Parameter implements ElliParameter, Cloneable, Serializable {
	
	public XY_Parameter(Complex rp, Complex rs, int XY_Unit) {
        
        m_unit = XY_Unit;
        // m_unit must be assigned first because computeValue switches on it.
        computeValue(rp, rs);
    }
    
    public XY_Parameter(double XY_Value, int XY_Unit) {
        
        m_value = XY_Value;
        m_unit = XY_Unit;
    }
    
    // get value of X and Y
    private void computeValue(Complex rp, Complex rs) {
        
        Complex temp = Complex.divide(rp, rs);

        // Any unit other than X or Y leaves m_value at its default of 0.
        switch (m_unit){
        
            case X:{
                double t1 = Complex.abs(temp);
                // Example: rp/rs = 1+1i gives |ratio|² = 2, so X = 2·1/3 ≈ 0.667, and Y is also
                // 0.667.
                m_value = (2. * temp.re) / (1. + (t1 * t1));
                break;
            }
                
            case Y:{
                double t1 = Complex.abs(temp);
                m_value = (2. * temp.im) / (1. + (t1 * t1));
                break;
            }
            default:
            	break;
            
        }
    }
    
    public void setValue(int XYUnit, double value) {
        
        m_unit = XYUnit;
        m_value = value;
    }
    
    public int getUnit() {return m_unit;}
    
    // absolute value when the absolute flag is set
    public double getValue2() {
    	double result = m_value;
        
        if (m_absolute == true) result = Math.abs(m_value);
        return result;
    }
    
    // used to apply constraint 
    public double getValue2(int unit) {return getValue2();}
    
    // check less than for apply constraints
    public boolean lessThanEqual(ElliParameter XYParameter) {
        
        // Only the other side honours its absolute flag; this side compares its raw signed value.
        return (m_value <= XYParameter.getValue2());
    }
    
    public boolean lessThanEqualAbsolute(ElliParameter XYParameter){
    	return (Math.abs(m_value) <= Math.abs(XYParameter.getValue2()));
    }
    
    public boolean isAbsolute() { return m_absolute; }
    /**
     * Only importXML can set the flag back to false.
     */
    public void setAbsolute() { m_absolute = true; }
    
    public void setType(int type) {m_type = type;}
    
    public int getType() {return m_type;}
    
    // get sign digit
    public int getSignDigit(int displayType) {
    	return getSDigit(displayType);
    }

    static int cachedSignDigit506 = 0;
    static int cachedSignDigit507 = 0;
    public static int getSDigit(int displayType) {
        int aSDigit = 5;

        // Display types 14 and 29 read configuration key 506, 15 and 30 read key 507, and all
        // others use 5 digits; a configured 0 is fetched again on every call.
        if (displayType == 14 || displayType == 29) {
        	if (cachedSignDigit506 == 0) {
	        	cachedSignDigit506 = TFPropMgr.instance().getConfig( null)
                	.getSignificantDigits(506);
        	}
        	aSDigit = cachedSignDigit506;
        }
        else if (displayType == 15 || displayType == 30) {
        	if (cachedSignDigit507 == 0) {
	        	cachedSignDigit507 = TFPropMgr.instance().getConfig( null)
	            	.getSignificantDigits(507);
        	}
        	aSDigit = cachedSignDigit507;
        }
        return aSDigit;
    }

    private int m_unit;
    private double m_value;
    private boolean m_absolute;
    /**
     * The type is not written by exportXML, so an imported parameter keeps its current type.
     */
    private int m_type = REFLECTANCE;
    
    public static final int X           = 0;
    public static final int Y           = 1;
    public static final int REFLECTANCE = 0;
    public static final int TRANSMITTANCE = 1;
    private static final long serialVersionUID = -7154095157491042799L;
    
    /**
     *  Create a copy of itself
     */
    public Object clone () {

        XY_Parameter cobj = null;

        try {
            // make a shallow copy
            cobj = (XY_Parameter) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return cobj;
    }

    public Element exportXML() {
        Element cc = new Element("ElliParameter");
        cc.addContent(new Element("parameter_type").setText("XY_Parameter"));
        cc.addContent(new Element("value").setText(String.valueOf(m_value)));
        cc.addContent(new Element("unit").setText(String.valueOf(m_unit)));
        cc.addContent(new Element("absolute").setText(Boolean.toString(m_absolute)));
        return (cc);
    }

    public boolean importXML(Element element) {
        boolean ans = true;

        try {
            // A parse failure leaves the fields already read overwritten and returns false; an
            // absolute text other than "true" reads as false.
            m_value = UtilsLeo.stringToDouble(element.getChildTextTrim("value"));
            m_unit = Integer.parseInt(element.getChildTextTrim("unit"));
            m_absolute = Boolean.valueOf(element.getChildTextTrim("absolute"));
        } catch (Exception e) {
            ans = false;
        }
        return ans;
    }

}
