/*
 * Extends the Cauchy dispersion model to one, two or three optical axes, each with its own N0, N2
 * and N4 coefficients held in three parallel arrays indexed by axis. Entry 0 of each array is the
 * inherited isotropic parameter, so the base class and the arrays share that object. initCauchy
 * creates the higher entries as separate Parameter objects according to m_type: 1 for uniaxial, 2
 * for biaxial, and any other value for a single axis. calcAnisOC evaluates the refractive index
 * for each axis. The listing, cloning and replacement methods append the extra axes after the base
 * class's own parameters, and changeParameter reattaches entry 0 whenever the base replaces its
 * fields.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;

public class CauchyAnisotropic extends Cauchy implements AnisotropicMaterial, Cloneable {
    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.CauchyAnisotropic");
	private static final long serialVersionUID = -3315822186876509713L;

	/**
	 * Coefficient arrays indexed by axis: uniaxial uses 0 for ordinary and 1 for extraordinary,
	 * and biaxial uses 0 for x, 1 for y and 2 for z; for types 0 to 2 the length is m_type+1.
	 */
	protected Parameter m_N0_A[];    
    protected Parameter m_N2_A[];
    protected Parameter m_N4_A[];
    
    protected int m_type;

    public CauchyAnisotropic(int type) {
        super();
        m_type = type;
        initCauchy();
    }
    
    /**
     * The unit is set before the values so the extra-axis parameters get their display digits.
     * Every axis is then filled from the three arrays, which must each be at least as long as
     * n0_A; entries beyond the axis count throw ArrayIndexOutOfBoundsException.
     */
    public CauchyAnisotropic(int type, int cnstType, double[] n0_A, double[] n2_A, double[] n4_A) {
        this(type);
        setUnit(cnstType);
        for (int i=0;i<n0_A.length;i++) {        
            setParameter(1, i, n0_A[i]);
            setParameter(2, i, n2_A[i]);
            setParameter(3, i, n4_A[i]);
        }
    }    
    
    /**
     * A source that is not anisotropic becomes type 0, so only the inherited entry is used. For an
     * anisotropic source, the extra-axis entries are the same Parameter objects as the source's,
     * not copies.
     */
    public CauchyAnisotropic(Cauchy other) {
        super(other);
        if (other instanceof CauchyAnisotropic) {
            CauchyAnisotropic other2 = (CauchyAnisotropic)other;
            m_type = other2.getType();
        } else {
            m_type = 0;
        }
        initCauchy();
        if (m_type > 0) {
            for (int i=1;i<=m_type;i++) {
                m_N0_A[i] = ((CauchyAnisotropic)other).m_N0_A[i];
                m_N2_A[i] = ((CauchyAnisotropic)other).m_N2_A[i];
                m_N4_A[i] = ((CauchyAnisotropic)other).m_N4_A[i];
            }
        }
    }

    /**
     * Rebuilds all three arrays for the current m_type, renaming the inherited parameters and
     * placing them at entry 0. Every higher entry is a fresh Parameter, so callers that need
     * earlier values, such as setType and the copy constructor, put them back afterwards.
     */
    protected void initCauchy() {
        switch(m_type) {
        case 1: /* UNI */
            m_N0_A = new Parameter[2];
            m_N2_A = new Parameter[2];
            m_N4_A = new Parameter[2];
            
            m_N0.setName("N0_o");
            m_N0_A[0] = m_N0;
            m_N2.setName("N2_o");
            m_N2_A[0] = m_N2;
            m_N4.setName("N4_o");
            m_N4_A[0] = m_N4;
            
            m_N0_A[1] = new Parameter("N0_e");    
            m_N2_A[1] = new Parameter("N2_e");
            m_N4_A[1] = new Parameter("N4_e");
            break;
        case 2: /* BI */
            m_N0_A = new Parameter[3];
            m_N2_A = new Parameter[3];
            m_N4_A = new Parameter[3];
            
            m_N0.setName("N0_x");
            m_N0_A[0] = m_N0;
            m_N2.setName("N2_x");
            m_N2_A[0] = m_N2;
            m_N4.setName("N4_x");
            m_N4_A[0] = m_N4;
            
            m_N0_A[1] = new Parameter("N0_y");    
            m_N2_A[1] = new Parameter("N2_y");
            m_N4_A[1] = new Parameter("N4_y");
    
            m_N0_A[2] = new Parameter("N0_z");    
            m_N2_A[2] = new Parameter("N2_z");
            m_N4_A[2] = new Parameter("N4_z");
            break;
            
        default: // Isotropic
            m_N0_A = new Parameter[1];
            m_N2_A = new Parameter[1];
            m_N4_A = new Parameter[1];
    
            m_N0.setName("N0_o");
            m_N0_A[0] = m_N0;
            m_N2.setName("N2_o");
            m_N2_A[0] = m_N2;
            m_N4.setName("N4_o");
            m_N4_A[0] = m_N4;
        } 
    }    

    public void setType(int type) {
        if (type != m_type) {
            // The old entries are saved because initCauchy replaces the arrays, and only the first
            // min(old, new)+1 axes survive. Example: going from type 0 to 2 gives max 1, so entry
            // 0 is kept and the y and z entries are new; going from 2 to 1 gives max 2 and keeps
            // the x and y parameter objects as entries 0 and 1.
            Parameter n0_Aold[] = new Parameter[type+1];
            Parameter n2_Aold[] = new Parameter[type+1];
            Parameter n4_Aold[] = new Parameter[type+1];
            
            int max = type + 1;
            if (type > m_type) {
                max = m_type + 1;
            }
            System.arraycopy(m_N0_A, 0, n0_Aold, 0, max);
            System.arraycopy(m_N2_A, 0, n2_Aold, 0, max);
            System.arraycopy(m_N4_A, 0, n4_Aold, 0, max);
            m_type = type;
            initCauchy();
            System.arraycopy(n0_Aold, 0, m_N0_A, 0, max);
            System.arraycopy(n2_Aold, 0, m_N2_A, 0, max);
            System.arraycopy(n4_Aold, 0, m_N4_A, 0, max);
        }        
    }
	    
    /**
     * Builds the label from a prefix chosen by group (1, 2 or any other) plus an axis suffix:
     * index 0 adds _o for uniaxial and _x otherwise, index 1 adds _e or _y, index 2 adds _z, and
     * any other index adds nothing. id is not used.
     */
    public String getParameterName(int group,int index,int id) {
        String prefix = "";
        if (group == 1) {
            prefix = "N\u2080";            
        } else if (group == 2) {
            prefix = "N\u2082";
        } else {
            prefix = "N\u2084";
        }
        
        switch(index) {
        case 0:
            if (m_type == 1) {
                prefix += "_o";
            } else {
                prefix += "_x";
            }
            break;
        case 1:
            if (m_type == 1) {
                prefix += "_e";
            } else {
                prefix += "_y";
            }        	
            break;
        case 2:
            prefix += "_z";        	
            break;
        }
        return prefix;        
    }
	    
    public void setUnit(int unit) {
    	// Display digits depend on the unit. For NM, the extra N0 entries get 2 digits and the N2
    	// and N4 entries get 3; a unit not listed keeps the value 1.
    	int unitPow = 1;
        switch(unit) {
        case Wavelength.ANGSTROM:
        	unitPow = 1;
        	break;
        case Wavelength.NM:
        	unitPow = 2;
        	break;
        case Wavelength.MICRON:
        	unitPow = 4;
        	break;
        case Wavelength.EV:
        	unitPow = 3;
        	break;
        case Wavelength.INV_CM:
        	unitPow = 1;
        	break;
        }
        // Starts at 1 because entry 0 is the inherited parameter, which super.setUnit handles.
        // While Cauchy's constructor runs the arrays don't exist yet; initCauchy builds them.
        for (int i=1;m_N0_A != null && i<m_N0_A.length;i++) {        
            m_N0_A[i].setSignDigit(unitPow);
            m_N2_A[i].setSignDigit(unitPow+1);
            m_N4_A[i].setSignDigit(unitPow+1);
        }	        
        super.setUnit(unit);
    }
	    
    /**
     * Cauchy formula for axis wPid, with v the wavelength converted to the model's unit: N0 +
     * N2/v² + N4/v⁴. Example: N0 of 1.5, N2 of 10000 and N4 of 0 at 500 nm give 1.5 + 10000/250000
     * = 1.54.
     */
    protected double calN(Wavelength w, int wPid ) {
        double v = w.getValue(getUnit());
        return m_N0_A[wPid].getValue()+(m_N2_A[wPid].getValue()/Math.pow(v,2)+m_N4_A[wPid].getValue()/Math.pow(v,4));
    }
	    
    /**
     * Always passes 0 as pid, which getParameter ignores. groupId 1, 2 or 3 selects the
     * coefficient and wPid the axis; any other group yields null and the value is dropped.
     */
    public void setParameter(int groupId, int wPid, double value) {
        Parameter p = getParameter(groupId, 0, wPid);
        if (p != null) {
            p.setValue(value);
        }
    }
    
    /**
     * pid is unused. A wPid at or past the array length throws ArrayIndexOutOfBoundsException
     * instead of returning null.
     */
    public Parameter getParameter(int groupId,int pid,int wPid) {
        Parameter ret = null;
        switch(groupId) {
        case 1: /* n0 */
            ret = m_N0_A[wPid];
            break;
        case 2: /* n2 */
            ret = m_N2_A[wPid];
            break;
        case 3: /* n4 */
            ret = m_N4_A[wPid];
            break;
        }
        return ret;
    } 
        
    public OptCnst[] calcAnisOC( Wavelength w) {    	
    	// One optical constant per axis, matching the arrays index for index, with the extinction
    	// part fixed at 0.
    	OptCnst[] oc = new OptCnst[m_type+1];
    	for (int i=0;i<oc.length; i++) {
            oc[i] = new OptCnst(OptCnst.RI_O, calN(w,i), 0.0);    		
    	}
    	return oc;
    }
    
    public int getType() {
        return m_type;
    }
    
    public String getMaterialType() {
        return "Cauchy Anisotropic";
    }
	    
	@Override
    public Object clone() throws CloneNotSupportedException     {
	    CauchyAnisotropic clone = (CauchyAnisotropic)super.clone();
	    // Fresh arrays keep the clone from sharing slots with this object. Entry 0 points at the
	    // clone's own inherited fields, and the extra axes get cloned Parameters.
	    clone.m_N0_A = new Parameter[m_N0_A.length];
	    clone.m_N2_A = new Parameter[m_N2_A.length];
	    clone.m_N4_A = new Parameter[m_N4_A.length];
	    clone.m_N0_A[0] = clone.m_N0;
	    clone.m_N2_A[0] = clone.m_N2;
	    clone.m_N4_A[0] = clone.m_N4;
	    if (m_type > 0) {
	        for (int i=1;i<=m_type;i++) {	            
	            clone.m_N0_A[i] = (Parameter)m_N0_A[i].clone();
	            clone.m_N2_A[i] = (Parameter)m_N2_A[i].clone();
	            clone.m_N4_A[i] = (Parameter)m_N4_A[i].clone();
	        }
	    }
	    return clone;
	}
    
    @Override
    protected Collection getAllParameters() {        
        // Extra axes are appended after the base parameters, axis by axis in N0, N2, N4 order;
        // type 0 adds nothing.
        Collection all = super.getAllParameters();
        if (m_type > 0) {
            for (int i=1;i<=m_type;i++) {            
                all.add(m_N0_A[i]);
                all.add(m_N2_A[i]);
                all.add(m_N4_A[i]);
            }            
        }
        return all;
    }
    
    @Override
    public int getNumParameters() {
        // Counts the base parameters once per axis; for example, a base count of 3 with the
        // biaxial type gives 9. changeParameter uses this as its upper id bound.
        return super.getNumParameters() * (m_type+1);
    }
       
    // Changes a parameter from the giving parameter
    @Override
    public boolean changeParameter(Parameter toChange,int id) {
        boolean success = true;
        try {            
            if (id < super.getNumParameters()) {
                super.changeParameter(toChange, id);
                // The base may swap in new Parameter objects, so entry 0 is reset to stay shared
                // with the inherited fields.
                m_N0_A[0] = m_N0;
                m_N2_A[0] = m_N2;
                m_N4_A[0] = m_N4;
            } else {
                if (id < getNumParameters()) {
                    int superParams = super.getNumParameters();
                    // local turns the id into a 1-based offset past the base parameters. With a
                    // base count of 3, ids 3 to 5 give local 1 to 3 and set axis 1, and ids 6 to 8
                    // give local 4 to 6, which equal base+1 to base+3 and set axis 2.
                    int local = id-superParams+1;
                    switch(local) {
                    case 1: // N0_e/y
                        m_N0_A[1] = toChange;
                        break;
                    case 2: //N2_e/y
                        m_N2_A[1] = toChange;
                        break;
                    case 3: //N4_e/y
                        m_N4_A[1] = toChange;
                        break;
                    default:
                        if (local == 1+superParams) { //N0_z
                            m_N0_A[2] = toChange;
                        } else if (local == 2+superParams) { //N2_z
                            m_N2_A[2] = toChange;                    
                        } else if (local == 3+superParams) { //N4_z
                            m_N4_A[2] = toChange;
                        }
                    }
                }                
            }
        } catch (Exception e) {
            // Any exception in the replacement is logged and reported as false instead of being
            // thrown.
            logger.error("Problem changing parameter", e);
            success = false;
        }
        return success;
    }
	    
	@Override
    public Enumeration parameters() {
        return java.util.Collections.enumeration(getAllParameters());
    }
	  
    @Override
    public ArrayList getCalcParameters() {
        // Flagged extra-axis coefficients are added after the base list in axis order, so the fit
        // order follows getAllParameters.
        ArrayList retVal = super.getCalcParameters();
        if (m_type > 0) {
            for (int i=1;i<=m_type;i++) {
                if (m_N0_A[i].isCalculate()) {
                    retVal.add(m_N0_A[i]);
                }
                if (m_N2_A[i].isCalculate()) {
                    retVal.add(m_N2_A[i]);        
                }
                if (m_N4_A[i].isCalculate()) {
                    retVal.add(m_N4_A[i]);
                }
            }
        }
        return retVal;
    }

    @Override
    public boolean hasCalcParameters() {
        // Returns true at the first flagged extra-axis coefficient; otherwise the base result
        // stands.
        boolean ret = super.hasCalcParameters();
        if (m_type > 0) {
            for (int i=1;i<=m_type;i++) {
                if (m_N0_A[i].isCalculate()) {
                    return true;
                }
                if (m_N2_A[i].isCalculate()) {
                    return true;
                }
                if (m_N4_A[i].isCalculate()) {
                    return true;
                }                
            }            
        }
        return ret;
    }

  @Override
  public String getDisplayValue(int attribute, int id, int wPid) {
    // attribute selects the coefficient group and wPid the axis, as in getParameter; id is passed
    // through unused.
    return getParameter(attribute, id, wPid).getDisplayValue();
  }
  
}
