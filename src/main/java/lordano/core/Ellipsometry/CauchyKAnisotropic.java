/*
 * Extends the anisotropic Cauchy model with an absorption part: for each direction, three
 * coefficients K0, K2 and K4 give K = K0 + K2/λ² + K4/λ⁴, and this K is paired with the inherited
 * N to make one optical constant per direction. m_type picks the layout: 1 gives two directions
 * named o and e, 2 gives x, y and z, and any other value gives one. Parameter ids below K0 go to
 * the parent class, while K0, K2 and K4 are served from the three arrays here. The flat index used
 * by changeParameter follows getAllParameters: the parent's parameters first, then K0, K2 and K4
 * for each direction in turn.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;

public class CauchyKAnisotropic extends lordano.core.Ellipsometry.CauchyAnisotropic implements Cloneable {

    /**
     * These ids continue the parent's numbering, because getParameter sends any id below K0 to the
     * parent.
     */
    public static final int K0 = 4;
    public static final int K2 = 5;
    public static final int K4 = 6;
//constants for parameters

    private static final long serialVersionUID = 4992406687640457088L;

    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.CauchyKAnisotropic");
// the coefficients in Cauchy formula K0+K2/lambda^2+K4/lambda^4

    protected Parameter [] m_K0_A;
    /**
     * Each array has one entry per direction, indexed 0 to m_type, and is built by
     * allocateParameters. m_K0_A above uses the same layout.
     */
    protected Parameter [] m_K2_A;
    protected Parameter [] m_K4_A;

    /**
     * allocateParameters sizes the arrays from m_type as the parent constructor left it, so it
     * must run after super(type).
     */
    public CauchyKAnisotropic(int type) {
        super(type);
        allocateParameters();
    }

    /**
     * This calls setUnit, not setUnitK, and setUnitK is the method that sets the K digit counts.
     */
    public CauchyKAnisotropic(int type, int unit, double[] n0_A, double[] n2_A, double[] n4_A, double[] k0_A, double[] k2_A, double [] k4_A) {
        this(type);
        int i;

        setUnit(unit);

        // Only n0_A's length bounds the loop, so each other array must be at least that long.
        for(i = 0; i < n0_A.length; i++) {
            // For the N ids, setParameter goes through getParameter to the parent's Parameter for
            // direction i.
            setParameter(N0, i, n0_A[i]);
            setParameter(N2, i, n2_A[i]);
            setParameter(N4, i, n4_A[i]);
            setCauchyKCoeff(K0, i, k0_A[i]);
            setCauchyKCoeff(K2, i, k2_A[i]);
            setCauchyKCoeff(K4, i, k4_A[i]);
        }

    }

    public CauchyKAnisotropic(Cauchy c) {

        super(c);
        // Only a CauchyKAnisotropic source keeps its type. Any other source gets type 0.
        if(c instanceof CauchyKAnisotropic) {
            this.m_type = ((CauchyKAnisotropic)c).getType();
        } else {
            this.m_type = 0;
        }
        // This must follow the type assignment above, so that the arrays match the type taken from
        // c.
        allocateParameters();

        // A CauchyK source has only one set of K values. Only the values are copied, into the
        // fresh Parameter objects of direction 0.
        if(c instanceof CauchyK) {
            this.m_K0_A[0].setValue(((CauchyK)c).getParameter(K0).getValue());
            this.m_K2_A[0].setValue(((CauchyK)c).getParameter(K2).getValue());
            this.m_K4_A[0].setValue(((CauchyK)c).getParameter(K4).getValue());
        }

        // A CauchyKAnisotropic source shares its Parameter objects for directions 0 to m_type
        // rather than copying them, so an edit to one model shows in the other.
        if(c instanceof CauchyKAnisotropic) {
            for(int i = 0; i <= this.m_type; i++) {
                this.m_K0_A[i] = ((CauchyKAnisotropic)c).m_K0_A[i];
                this.m_K2_A[i] = ((CauchyKAnisotropic)c).m_K2_A[i];
                this.m_K4_A[i] = ((CauchyKAnisotropic)c).m_K4_A[i];
            }
        }

    }

//build the parameter to match the type

    private void allocateParameters() {
        switch(this.m_type) {
            case 1:
                this.m_K0_A = new Parameter[2];
                this.m_K2_A = new Parameter[2];
                this.m_K4_A = new Parameter[2];
                this.m_K0_A[0] = new Parameter("K0_o");
                this.m_K2_A[0] = new Parameter("K2_o");
                this.m_K4_A[0] = new Parameter("K4_o");
                this.m_K0_A[1] = new Parameter("K0_e");
                this.m_K2_A[1] = new Parameter("K2_e");
                this.m_K4_A[1] = new Parameter("K4_e");
                break;
            case 2:
                this.m_K0_A = new Parameter[3];
                this.m_K2_A = new Parameter[3];
                this.m_K4_A = new Parameter[3];
                this.m_K0_A[0] = new Parameter("K0_x");
                this.m_K2_A[0] = new Parameter("K2_x");
                this.m_K4_A[0] = new Parameter("K4_x");
                this.m_K0_A[1] = new Parameter("K0_y");
                this.m_K2_A[1] = new Parameter("K2_y");
                this.m_K4_A[1] = new Parameter("K4_y");
                this.m_K0_A[2] = new Parameter("K0_z");
                this.m_K2_A[2] = new Parameter("K2_z");
                this.m_K4_A[2] = new Parameter("K4_z");
                break;
            default:
                this.m_K0_A = new Parameter[1];
                this.m_K2_A = new Parameter[1];
                this.m_K4_A = new Parameter[1];
                this.m_K0_A[0] = new Parameter("K0");
                this.m_K2_A[0] = new Parameter("K2");
                this.m_K4_A[0] = new Parameter("K4");
        }
    }

    /**
     * The first min(old, new) + 1 directions keep their K parameters. For example, going from type
     * 1 to 2 gives maxType = 2, so the o/e entries are kept and the third entry is whatever
     * allocateParameters gives.
     */
    public void setType(int type) {
        if(type != this.m_type) {
            Parameter [] k0_param = new Parameter[type+1];
            Parameter [] k2_param = new Parameter[type+1];
            Parameter [] k4_param = new Parameter[type+1];
            // maxType counts entries, not a type. Going from type 2 down to 0 it is 1, so only the
            // x entries survive, as the single entries.
            int maxType = type+1;
            if(type > this.m_type)
                maxType = this.m_type+1;
            // This is saved before allocateParameters runs, because the saved entries are written
            // back into the arrays it makes. The N axes are resized by super.setType.
            System.arraycopy(this.m_K0_A, 0, k0_param, 0, maxType);
            System.arraycopy(this.m_K2_A, 0, k2_param, 0, maxType);
            System.arraycopy(this.m_K4_A, 0, k4_param, 0, maxType);
            super.setType(type);
            // Fresh arrays are built for the current m_type, and then the saved entries overwrite
            // their first maxType slots.
            allocateParameters();
            System.arraycopy(k0_param, 0, this.m_K0_A, 0, maxType);
            System.arraycopy(k2_param, 0, this.m_K2_A, 0, maxType);
            System.arraycopy(k4_param, 0, this.m_K4_A, 0, maxType);
        }
    }



    /**
     * The level argument is ignored. index chooses the direction, and the lookup always uses level
     * 0.
     */
    public String getDisplayValue(int nParameter, int level, int index) {
        Parameter p = getParameter(nParameter, 0, index);
        return p.getDisplayValue();
    }

//return the parameter if is for this level and direction else will return null

    public Parameter getParameter(int nParameter, int nLevel, int index) {
        // For K ids, nLevel is unused and index picks the direction. An id at or above K0 other
        // than K0, K2 and K4 gives null, and an index outside the array throws.
        Parameter result = null;
        if(nParameter < K0) {
            result = super.getParameter(nParameter, nLevel, index);
            return result;
        }
        switch(nParameter) {
            case K0:
                result = this.m_K0_A[index];
                break;
            case K2:
                result = this.m_K2_A[index];
                break;
            case K4:
                result = this.m_K4_A[index];
                break;
        }
        return result;
    }

    public void setParameter(int nParameter, int nLevel, double value) {
        // nLevel is passed on as the direction index. Ids that getParameter maps to null leave p
        // null, so nParameter must be one it resolves.
        Parameter p = getParameter(nParameter, 0, nLevel);
        p.setValue(value);
    }


    /**
     * The label is a K with a subscript digit plus a direction suffix. With m_type 1, levels 0 and
     * 1 give _o and _e; with any other type they give _x and _y. Level 2 gives _z, and other
     * levels get no suffix. For example, K2 at level 1 of a type-2 model reads K₂_y. Any id above
     * K2 gets the subscript 4.
     */
    public String getParameterName(int nParameter, int nLevel, int nFormula) {
        if(nParameter < K0) {
            return super.getParameterName(nParameter, nLevel, nFormula);
        }
        StringBuffer sK = new StringBuffer();

        if(nParameter == K0)
            sK.append("K\u2080");
        else if(nParameter == K2)
            sK.append("K\u2082");
        else
            sK.append("K\u2084");
        switch(nLevel) {
            case 0:
                if(this.m_type == 1)
                    sK.append("_o");
                else
                    sK.append("_x");
                break;
            case 1:
                if(this.m_type == 1)
                    sK.append("_e");
                else
                    sK.append("_y");
                break;
            case 2:
                sK.append("_z");
                break;
        }
        return sK.toString();
    }

    public String getMaterialType() {
        return "CauchyK Anisotropic";
    }

    /**
     * Display digits come from the wavelength unit: K0 gets the unit's count and K2 and K4 one
     * more. For example, NM gives 3 and 4, and an unknown unit keeps 2 and 3. The loop is bounded
     * by m_N0_A.length, so the N and K arrays must be the same length. The parent's setUnit runs
     * last.
     */
    public void setUnitK(int unit) {
        int decimals = 2;
        switch(unit) {
            case Wavelength.ANGSTROM:
                decimals = 2;
                break;
            case Wavelength.NM:
                decimals = 3;
                break;
            case Wavelength.MICRON:
                decimals = 4;
                break;
            case Wavelength.EV:
                decimals = 3;
                break;
            case Wavelength.INV_CM:
                decimals = 1;
                break;
        }
        for(int i = 0; i < m_N0_A.length; i++) {
            m_K0_A[i].setSignDigit(decimals);
            m_K2_A[i].setSignDigit(decimals + 1);
            m_K4_A[i].setSignDigit(decimals + 1);
        }
        super.setUnit(unit);
    }

    public void setCauchyKCoeff(int coeff, int level, double value) {
        // Coefficient ids other than K0, K2 and K4 are ignored, and level must lie within the
        // array.
        switch(coeff) {
            case K0:
                m_K0_A[level].setValue(value);
                break;
            case K2:
                m_K2_A[level].setValue(value);
                break;
            case K4:
                m_K4_A[level].setValue(value);
                break;
        }
    }

    //calculate the K for cauchy formulae on a level
    protected double calK(Wavelength wl, int level) {
        // The wavelength is read in the model's own unit, so the coefficients only make sense in
        // that unit. Example: K0 = 0.01, K2 = 100, K4 = 0 at 500 nm gives 0.01 + 100/250000 =
        // 0.0104.
        double wlValue = wl.getValue(getUnit());
        return m_K0_A[level].getValue()
                + m_K2_A[level].getValue() / Math.pow(wlValue, 2.0)
                + m_K4_A[level].getValue() / Math.pow(wlValue, 4.0);
    }

    public boolean hasCalcParameters () {
        // The parent is checked first. The loop then returns true as soon as any K in directions 0
        // to m_type is flagged.
        boolean status = super.hasCalcParameters();
        if(!status) {
            for(int i = 0; i <= this.m_type; i++) {
                if(this.m_K0_A[i].isCalculate())
                    return true;
                if(this.m_K2_A[i].isCalculate())
                    return true;
                if(this.m_K4_A[i].isCalculate())
                    return true;
            }
        }
        return status;
    }

    public OptCnst[] calcAnisOC(Wavelength wl) {
        // Each direction 0 to m_type gets an RI_O pair of calN and calK. calK is resolved at run
        // time, so a subclass changes the K formula here without touching this loop.
        OptCnst[] r = new OptCnst[this.m_type+1];
        for(int i = 0; i <= this.m_type; i++) {
            r[i] = new OptCnst(OptCnst.RI_O, calN(wl, i), calK(wl, i));
        }
        return r;
    }

    //return a list with the fittable parameters
    public ArrayList getCalcParameters () {
        // The parent's flagged parameters come first, then the flagged K0, K2 and K4 of each
        // direction in turn.
        ArrayList al = super.getCalcParameters();
        for(int i = 0; i <= this.m_type; i++) {
            if(this.m_K0_A[i].isCalculate())
                al.add(this.m_K0_A[i]);
            if(this.m_K2_A[i].isCalculate())
                al.add(this.m_K2_A[i]);
            if(this.m_K4_A[i].isCalculate())
                al.add(this.m_K4_A[i]);
        }
        return al;
    }

    //the method return a collection of the parameters used by this model
    protected Collection getAllParameters() {

        // This order, parent first and then K0, K2, K4 per direction, is the order the index in
        // changeParameter counts in.
        Collection al = super.getAllParameters();
        for(int i = 0; i <= this.m_type; i++) {
            al.add(this.m_K0_A[i]);
            al.add(this.m_K2_A[i]);
            al.add(this.m_K4_A[i]);
        }
        return al;
    }

    //return the number of parameter for this material
    public int getNumParameters() {
        // There are three K coefficients per direction, so type 2 adds 9 to the parent's count.
        return super.getNumParameters() + 3 * (this.m_type + 1);
    }

    //change a parameter from this model
    public boolean changeParameter(Parameter new_p, int index) {
        // size is the parent's count, so the parent's slots come first. An index at or beyond
        // getNumParameters changes nothing and still returns true.
        int size = super.getNumParameters();

        boolean status = true;
        try {
            if(index < size) {
                status = super.changeParameter(new_p, index);
            } else if(index < getNumParameters()) {
                // startIndex is 1-based within the K block: 1 to 3 are K0, K2 and K4 of direction
                // 0, 4 to 6 those of direction 1, and 7 to 9 those of direction 2. With size 6,
                // index 10 gives startIndex 5, which is the K2 of direction 1. The Parameter
                // object itself is replaced, not just its value.
                int startIndex = index - size + 1;
                switch(startIndex) {
                    case 1:
                        this.m_K0_A[0] = new_p;
                        break;
                    case 2:
                        this.m_K2_A[0] = new_p;
                        break;
                    case 3:
                        this.m_K4_A[0] = new_p;
                        break;
                    case 4:
                        this.m_K0_A[1] = new_p;
                        break;
                    case 5:
                        this.m_K2_A[1] = new_p;
                        break;
                    case 6:
                        this.m_K4_A[1] = new_p;
                        break;
                    default:
                        if(startIndex == 7) {
                            this.m_K0_A[2] = new_p;
                            break;
                        }
                        if(startIndex == 8) {
                            this.m_K2_A[2] = new_p;
                            break;
                        }
                        if(startIndex == 9) {
                            this.m_K4_A[2] = new_p;
                        }
                        break;
                }
            }
        } catch(Exception e) {
            // Any exception, including one from the parent's changeParameter, is logged and
            // reported as false.
            logger.error("Problem changing parameter", e);
            status = false;
        }
        return status;
    }

    //return an enumeration of all parameters
    public Enumeration parameters() {
        // The enumeration follows the same order as getAllParameters.
        return Collections.enumeration(getAllParameters());
    }



    public Object clone() throws CloneNotSupportedException {

        CauchyKAnisotropic e = (CauchyKAnisotropic) super.clone();
        // super.clone leaves these arrays shared with this model. Each array is therefore copied,
        // and each entry 0 to m_type is replaced by its own Parameter.clone, so that editing the
        // copy leaves this model alone.
        e.m_K0_A = this.m_K0_A.clone();
        e.m_K2_A = this.m_K2_A.clone();
        e.m_K4_A = this.m_K4_A.clone();
        for(int i = 0; i <= this.m_type; i++) {
            e.m_K0_A[i] = (Parameter) this.m_K0_A[i].clone();
            e.m_K2_A[i] = (Parameter) this.m_K2_A[i].clone();
            e.m_K4_A[i] = (Parameter) this.m_K4_A[i].clone();
        }
        return e;
    }

}
