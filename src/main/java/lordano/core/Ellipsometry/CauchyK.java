/*
 * Cauchy model with absorption: alongside the inherited N0, N2 and N4 refractive coefficients, it
 * keeps K0, K2 and K4. calOC combines calN with calK, which applies the same K0 + K2/v² + K4/v⁴
 * form to the extinction coefficient. Parameter ids below 4 go to the base class and ids 4 to 6
 * select the K parameters, a convention shared by getParameter, setParameter and getParameterName.
 * The listing, counting, fitting, error and import/export methods run the base class's version
 * first and then handle the three K parameters.
 */
package lordano.core.Ellipsometry;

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

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Cauchy type refraction&extinction model
 * and cauchy specific data & formulas
 */
public class CauchyK extends Cauchy implements Cloneable
{
    static final long serialVersionUID = -912623108105764926L;

	// Parameter types
    /** k0 */
    static public final int K0 = 4;
    /**
     * Ids for K2 and K4, continuing after K0 so that ids below 4 stay with the base class.
     */
    static public final int K2 = 5;
    static public final int K4 = 6;
    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    static public ImageIcon formulaImage = Handler.instance().getImage("cauchyK.gif");

    /**
     * Display labels indexed 0 to 2 for K0, K2 and K4, used by getParameterName.
     */
    static public String [] ParameterNamesK  = new String [] {"K\u2080","K\u2082","K\u2084"};
    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.CauchyK");

    protected Parameter m_K0;
    protected Parameter m_K2;
    protected Parameter m_K4;

    public CauchyK() {
        // Default material: nanometre unit, N0 of 1 and every other coefficient 0, so it does not
        // absorb until values are set.
        this(Wavelength.NM, 1.0, 0.0, 0.0, 0.0,0.0,0.0 );
    }
    /**
     * Creates a new instance of CauchyK.
     */
    public CauchyK(int cnstType, double n0, double n2, double n4, double k0,double k2,double k4) {
        // The K parameters exist only after the base constructor returns, so their display digits
        // are set here by setUnitK, which also reapplies the base unit. K0's digit count is fixed
        // at 4 and does not depend on the unit.
        super(cnstType, n0, n2, n4);
        m_K0 = new Parameter("K0",k0);
        m_K0.setSignDigit(4);
        m_K2 = new Parameter("K2",k2);
        m_K4 = new Parameter("K4",k4);             
        setUnitK(cnstType);  
    }

    public CauchyK(CauchyK other) {
        super(other);
        // The K parameters are the same objects as in the source, so a value changed through one
        // material shows in the other; clone makes separate copies instead.
        m_K0 = other.m_K0;
        m_K2 = other.m_K2;
        m_K4 = other.m_K4;
    }

    public String getMaterialType() {
        return "CauchyK";
    }

    public ImageIcon getFormulaImage() {
        return formulaImage;
    }
   
	public void setUnitK( int cnstType )
	{
		// For the first four units, K2 gets one digit more than K4; for example, NM gives 3 and 2.
		// INV_CM gives 1 to both, and any other unit leaves them unchanged.
		switch(cnstType) {
		case Wavelength.ANGSTROM:
			m_K2.setSignDigit( 2 );
			m_K4.setSignDigit( 1 );
			break;
		case Wavelength.NM:
			m_K2.setSignDigit( 3 );
			m_K4.setSignDigit( 2 );
			break;
		case Wavelength.MICRON:
			m_K2.setSignDigit( 5 );
			m_K4.setSignDigit( 4 );
			break;
		case Wavelength.EV:
			m_K2.setSignDigit( 4 );
			m_K4.setSignDigit( 3 );
			break;
		case Wavelength.INV_CM:
			m_K2.setSignDigit( 1 );
			m_K4.setSignDigit( 1 );
			break;
		}
		super.setUnit( cnstType );
	}
    public Parameter getParameter( int id ) {
        Parameter p = null;
        // Ids below 4 are resolved by the base class; 4, 5 and 6 map to K0, K2 and K4, and any
        // other id yields null.
        if( id < 4 )
        {
        	p = super.getParameter( id );
        }
        else
        {
        	switch( id )
        	{
			case K0:
				p = m_K0;
				break;
			case K2:
				p = m_K2;
				break;
			case K4:
				p = m_K4;
				break;
			default:
				break;
        	}
        }
        return p;
    }
    
    public void setParameter(int pId, double value) {
        // Same id split as getParameter; an id of 7 or more changes nothing.
        if (pId < 4) {
            super.setParameter(pId, value);
        } else {
            switch(pId) {
            case K0:
                m_K0.setValue(value);
                break;
            case K2:
                m_K2.setValue(value);
                break;
            case K4:
                m_K4.setValue(value);
                break;
            }
        }
    }
    
    public String getDisplayValue(int pid,int wPid) {
    	// wPid is not used here; the id alone selects the parameter.
    	return getParameter(pid).getDisplayValue();
    }

    public String getParameterName( int id,int wPid ) {    	
    	String ret = "";
        // Same id split as getParameter; ids of 7 or more give an empty string.
        if( id < 4 )
        {
        	ret = super.getParameterName( id,wPid );
        }
        else
        {
        	switch( id )
        	{
			case K0:
				ret = ParameterNamesK[ 0 ];
				break;
			case K2:
				ret = ParameterNamesK[ 1 ];
				break;
			case K4:
				ret = ParameterNamesK[ 2 ];
				break;
			default:
				break;
        	}
        }
        return ret;
    }

    @Override
    public Object clone() throws CloneNotSupportedException     {
    	// Unlike the copy constructor, each K parameter is cloned here, so the clone holds its own
    	// Parameter objects for K0, K2 and K4.
    	CauchyK clone = (CauchyK)super.clone();    	
    	clone.m_K0 = (Parameter)m_K0.clone();
    	clone.m_K2 = (Parameter)m_K2.clone();
    	clone.m_K4 = (Parameter)m_K4.clone();
        return clone;
    }
    
    protected double calK( Wavelength w )
    {
        // v is the wavelength in the model's unit. Example: K0 of 0.01, K2 of 1000 and K4 of 0 at
        // 100 nm give 0.01 + 1000/10000 = 0.11.
        double v = w.getValue( getUnit() );       
		return ( m_K0.getValue()+(m_K2.getValue()/Math.pow(v,2)+m_K4.getValue()/Math.pow(v,4)));
    }
    
    public OptCnst calOC( Wavelength w ) {
        // Pairs the inherited calN with calK at the same wavelength and unit.
        return new OptCnst( OptCnst.RI_O, calN( w ), calK( w ) );
    }
       
    @Override
    protected Collection getAllParameters() {
        Collection all = super.getAllParameters();
        // The K parameters follow the base parameters in K0, K2, K4 order.
        all.add( m_K0 );
        all.add( m_K2 );
        all.add( m_K4 );
        return all;
    }
    
    @Override
    public int getNumParameters() {       
        // Three more than the base count; changeParameter uses both counts to route ids.
        return super.getNumParameters() + 3;
    }

    @Override
    public Enumeration parameters() {
    	// A zero digit count on N0 is taken to mean the unit's display digits were never applied,
    	// so setUnit is rerun with the current unit before listing.
    	if (m_N0.getSignDigit() == 0) {
    		setUnit(getUnit());
    	}
        return java.util.Collections.enumeration(getAllParameters());        
    }
    
    // Changes a parameter from the giving parameter
    @Override
    public boolean changeParameter(Parameter toChange,int id) {
        // Ids below the base count go to the base class. Among the rest, ids 3, 4 and 5 replace
        // K0, K2 and K4, other ids change nothing, and the result is true in every case.
        if (id < super.getNumParameters()) {
            super.changeParameter(toChange, id);
        } else {
            if (id < getNumParameters()) {            	
            	switch( id )
            	{
        		case 3:
        			m_K0 = toChange;
        			break;
        		case 4:
        			m_K2 = toChange;
        			break;
        		case 5:
        			m_K4 = toChange;
        			break;
            	}
            }
        }    
        return true;
    }
    
    @Override
    public ArrayList getCalcParameters() {
        ArrayList retVal = super.getCalcParameters();
        // Flagged K parameters are added after the base list in K0, K2, K4 order.
        if (m_K0.isCalculate()) {
            retVal.add(m_K0);
        }
        if (m_K2.isCalculate()) {
            retVal.add(m_K2);        
        }
        if (m_K4.isCalculate()) {
            retVal.add(m_K4);
        }
        return retVal;
    }

    @Override
    public boolean hasCalcParameters() {
        boolean ret = super.hasCalcParameters();
        // The K flags are checked only when the base reports no flagged parameter.
        if (!ret) {
            if (m_K0.isCalculate()) {
                return true;
            } else if (m_K2.isCalculate()) {
                return true;
            } else if (m_K4.isCalculate()) {
                return true;
            }
        }
        return ret;
    }
    
    @Override
    public boolean isDielectric() {
        return false;
    }

    @Override
    public AnisotropicMaterial toAnisotropic(final int anisoType) {
        // Builds a CauchyKAnisotropic from this material, then applies the requested axis type to
        // it.
        CauchyKAnisotropic aniso = new CauchyKAnisotropic(this);
        aniso.setType(anisoType);
        return aniso;
    }

    @Override
    public double[] getAggregateError(String [] names, double [] errors, Wavelength wavelength,int cnstType ) {
        double [] otherErrors = super.getAggregateError(names, errors, wavelength,cnstType);
        // With no flagged K parameter, the base errors are returned unchanged. Otherwise the
        // optical constant is computed once, and for each fitted name matching a K parameter its
        // error is propagated into the same array by getPropagatedError.
        if (!m_K0.isCalculate() && !m_K2.isCalculate() && !m_K4.isCalculate()) {
            return otherErrors;
        }
        int length = names.length;
        OptCnst oc = calOC(wavelength);
        for (int i=0;i<length;i++) {
            if (names[i].equals(m_K0.getName())) {
                super.getPropagatedError(otherErrors, m_K0, errors[i], cnstType, wavelength,oc);                 
            }
            if (names[i].equals(m_K2.getName())) {
                super.getPropagatedError(otherErrors, m_K2, errors[i], cnstType, wavelength,oc);                      
            }
            if (names[i].equals(m_K4.getName())) {                
                super.getPropagatedError(otherErrors, m_K4, errors[i], cnstType, wavelength,oc);
            }            
        }                
        return otherErrors;
    }
    
    //---------------------------------------------------------------------
    //
    // Import/Export
    //
    //---------------------------------------------------------------------
	 public void exportText( StringBuffer buf )
	 {
	 	 // Attributes are: m_N0,m_N2,m_N4,m_K0,m_K2,m_K4
		 super.exportText( buf );

		 // Each K entry is written as name=value followed by the separator, after the base
		 // entries, using the names importText looks up.
		 buf.append( m_K0.getName() );
		 buf.append( '=' );
		 buf.append( m_K0.getDisplayValue() );
		 buf.append( Constants.SEPARATOR );

		 buf.append( m_K2.getName() );
		 buf.append( '=' );
		 buf.append( m_K2.getDisplayValue() );
		 buf.append( Constants.SEPARATOR );

		 buf.append( m_K4.getName() );
		 buf.append( '=' );
		 buf.append( m_K4.getDisplayValue() );
		 buf.append( Constants.SEPARATOR );
	 }

	 public boolean importText( Properties props )
	 {
		 boolean ret = true;
		 try {
			 super.importText( props );
			 
			 // Values are looked up by parameter name. Any exception in this block, including one
			 // from the base import, makes the method return false.
			 m_K0.setValue( UtilsLeo.stringToDouble( props.getProperty( m_K0.getName() ) ) );
			 m_K2.setValue( UtilsLeo.stringToDouble( props.getProperty( m_K2.getName() ) ) );
			 m_K4.setValue( UtilsLeo.stringToDouble( props.getProperty( m_K4.getName() ) ) );
		 } catch (Exception e) {
			 ret = false;
	    	logger.error("Problem import text data for Cauchy material", e);	    	
	    }
		 return ret;
	 }

	    
	 public Element exportXML() {
		 // The K parameter elements are appended to the element built by the base class.
		 Element element = super.exportXML();
		 element.addContent( m_K0.exportXML() );
		 element.addContent( m_K2.exportXML() );
		 element.addContent( m_K4.exportXML() );
		 return element;
	 }
	    
	 public boolean importXML(Element xmlElement) {
		 boolean bSuperOk = super.importXML(xmlElement);
		 Element parameterElement = null;
		 // The base result is returned unless matching fails. A parameter element without a name
		 // child yields null from getChildTextTrim, and the resulting exception makes the method
		 // return false.
		 List paramList = xmlElement.getChildren("parameter");
		 String name;
		 if (paramList != null && !paramList.isEmpty()) {
			 try {
				 Iterator itr = paramList.iterator();
				 while (itr.hasNext()) {
					 parameterElement = (Element)itr.next();
					 // A parameter element is matched by its name child against the K names.
					 // Unmatched elements are ignored.
					 name = parameterElement.getChildTextTrim("name");
					 //Determine wich parameter to set
					 if (name.equals(m_K0.getName())) {
						 m_K0.importXML(parameterElement);
					 } else if (name.equals(m_K2.getName())) {
						 m_K2.importXML(parameterElement);
					 } else if (name.equals(m_K4.getName())) {
						 m_K4.importXML(parameterElement);
					 }
				 }
			 } catch ( Exception e ) {
				 logger.error("Problem importing cauchyK material...", e);	    	
				 return false;
			 } 
		 }
		 return bSuperOk;
	 }
}
