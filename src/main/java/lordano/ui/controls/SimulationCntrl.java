/*
 * Runs thin-film optical simulations on a private copy of a film stack. The setup holds one or two
 * swept axes (m_var1, m_var2), a map of fixed wavelength and angle values, and an optional
 * sensitivity variable. From these it builds ElliSpectrum objects for reflectance, transmittance
 * and absorption, plus their normal-incidence forms. evaluate() is the entry point:
 * generateSpectrum sweeps the first axis on a cloned stack, computeSweepSpectra repeats that sweep
 * for each value of the second axis, and generateSensSpectrum runs an unperturbed and a perturbed
 * pass and hands both to Sensitivity. When a wavelength or angle resolution is active, each point
 * yields an array of results that is reduced to averaged data plus a depolarization value.
 * setResolutionMap must be called before initTemplate or any evaluation, and setVariable or
 * initTemplate must run first so that m_fixedVar is filled.
 */
package lordano.ui.controls;

import VisualNumerics.math.Complex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.Absorption;
import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliSystemConfig;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Polarization;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Sensitivity;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.ResolutionUtility;
import lordano.core.Math.Variable;
import lordano.core.Math.VariableUtil;
import lordano.ui.dialog.ElliPlotDialog3D;
import lordano.ui.dialog.EvalTableDialog;
import lordano.utils.Handler;
import lordano.utils.ResolutionMes;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ElliChartable3D;
import lordano.utils.chart.ElliPlotSource3D;
import lordano.utils.chart.SensPlotSource3D;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.myVector;

/**
 * Class: SimulationCntrl
 * Purpose: Reflectance/transmission/absorption evaluation and sensitivity analysis
 */
public class SimulationCntrl {
    /**
     * Private working stack, set only as a clone through setFilmstack. generateSpectrum clones it
     * again for every run, so it stays the unperturbed reference that restoreSensVariable copies
     * thickness and materials back from.
     */
    protected FilmStack m_flm;
    /**
     * First (x) axis. evaluate shows a warning and stops while it is null, and its name picks the
     * main spectrum type in prepareSpectra.
     */
    protected Variable m_var1;
    /**
     * Optional second axis. When it is non-null, evaluate runs one full first-axis sweep for each
     * of its numPoints values and plots the set in 3D instead of showing a table.
     */
    protected Variable m_var2;
    /**
     * Maps WAVELENGTH and ANGLE to ParameterInter values for the quantities not being swept;
     * during computeSweepSpectra it also holds the second-axis name. setVariable and
     * getFixedWavelength create it lazily, and initTemplate replaces it with a fresh map.
     */
    protected HashMap m_fixedVar;
    /**
     * When non-null, evaluate produces sensitivity spectra with respect to this variable, shifting
     * it by its step in a second pass.
     */
    protected Variable m_sensVar;
    protected TFProperties m_prop;      // maintained configuration properties
    /**
     * Labels from ElliDerivConstants naming the parameters to compute. getSelectedParameters hands
     * out this same vector, so callers edit it directly. evaluate sorts it, and prepareSpectra
     * appends POLARIZATION_LBL while a resolution is active.
     */
    protected Vector m_selectedParam;

    /**
     * These names serve as Variable names and as keys in m_fixedVar and resolutionMap. Thickness
     * variables are named THICKNESS plus the 1-based layer number; optical-constant ones are
     * OPTICAL_CONSTANT plus one layer digit (0 for the substrate) plus N or K.
     */
    public static final String WAVELENGTH = "Wavelength";
    public static final String ANGLE = "Angle";
    public static final String THICKNESS = "Thickness";
    public static final String OPTICAL_CONSTANT = "OptCnst";

    /**
     * Reduces the array of results produced for one point under an active resolution to a single
     * depolarization value. setResults must be called before computeDepolarization.
     */
    static class AverageAndDepolarization {
        FilmStack.Results[] results;
        void setResults(FilmStack.Results[] results) {
            this.results = results;
        }

        double computeDepolarization() {
            double depolarization = 0;
            double A = 0;
            double B = 0;
            Complex E = new Complex(0, 0);
            // The averages divide by this count, so the array must hold at least one result;
            // buildElliVariable only calls this on its multi-result branch.
            int nbPt = results.length;
            for (int i=0;i<nbPt;i++) {
                B += results[i].getrs().re*results[i].getrs().re + results[i].getrs().im*results[i].getrs().im;
                A += results[i].getrp().re*results[i].getrp().re + results[i].getrp().im*results[i].getrp().im;
                E.add(results[i].getrs().multiply(Complex.conjugate(results[i].getrp())));
            }
            A /= nbPt;
            B /= nbPt;
            E.divide(nbPt);
            // With A = mean|rp|², B = mean|rs|² and E = mean(rs·conj(rp)), this gives sqrt(1 −
            // 4(AB − |E|²)/(A+B)²). For example, if all results are equal then |E|² = AB, and the
            // value is sqrt(1) = 1.
            depolarization = 1-(4*(A*B-(E.re*E.re+E.im*E.im))/((A+B)*(A+B)));
            depolarization = Math.sqrt(depolarization);
            return depolarization;
        }
    }

    /**
     * Holds a parameter name, its resolution and unit, and a step count that starts at 10 and can
     * be changed through setNumSteps.
     */
    class ResolutionSolver{
        String paramName;
        double resolution;
        int numSteps;
        int unit; 

        ResolutionSolver(String n, double r, int u) {
            paramName = n;
            resolution = r;
            unit = u;
            numSteps = 10;
        } 

        void setNumSteps(int n) {
            numSteps = n;
        }
    } 

    private Category log = Category.getInstance("lordano.ui.controls.SimulationCtl");

    /**
     * Normal-incidence reflectance spectrum, non-null only when NR_LBL is selected. Like the other
     * spectrum fields, prepareSpectra creates a new object for every run, so spectra collected by
     * an earlier sweep step are not overwritten by later steps.
     */
    private ElliSpectrum nrSpectrum;
    private ElliSpectrum mainSpectrum;

    /**
     * ResolutionMes entries keyed by WAVELENGTH or ANGLE. An entry that is present and active
     * switches generateSpectrum from one result per point to arrays of results.
     */
    private HashMap resolutionMap;
    /**
     * Created on first use in prepareSpectra once a resolution is active, then reused for later
     * runs.
     */
    private AverageAndDepolarization depolarizationAverager;
    /**
     * Three slots: 0 normal-incidence absorption (NA), 1 p absorption (AP), 2 s absorption (AS).
     * Slots that were not requested stay null.
     */
    private ElliSpectrum[] absorptionSpectra;
    /**
     * Two slots: 0 oblique transmittance (T_LBL), 1 normal-incidence transmittance (NT_LBL). A
     * slot that was not requested stays null.
     */
    private ElliSpectrum[] transmittanceSpectra;

    /**
     * True only while generateSensSpectrum runs its second, perturbed generateSpectrum pass.
     */
    private boolean perturbingSensitivity;
    /**
     * Optional. When set, single-result ElliVariables and the ResolutionUtility receive
     * system-specific parameters for display.
     */
    private ElliSystemConfig systemConfig;

    /**
     * setFilmstack stores a clone of the stack, and the configuration comes from the shared
     * TFPropMgr instance.
     */
    public SimulationCntrl(FilmStack newflm) {
        setFilmstack(newflm);
        m_prop = TFPropMgr.instance().getConfig(null);
        m_selectedParam = new Vector();
        perturbingSensitivity = false;
    }

    public void setMesSystemConfig(ElliSystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    /**
     * Keeps the caller's map itself, so entries added by setParameterResolution and the clearing
     * done by initTemplate are visible to the caller.
     */
    public HashMap setResolutionMap(HashMap resolutionMap) {
        this.resolutionMap = resolutionMap;
        return resolutionMap;
    }

    /**
     * Stores the clone, so later changes to the caller's stack object do not reach this
     * controller. If cloning fails, m_flm keeps its previous value, which is null on the first
     * call from the constructor.
     */
    public void setFilmstack(FilmStack filmstack) {
        try {
            m_flm = (FilmStack) filmstack.clone();
        }
        catch (CloneNotSupportedException e) {
            log.error("This should never happen- clonning problem", e);
        }
    }

    public FilmStack getFilmstack() {
        return m_flm;
    }
    
    /**
     * Returns the live vector; adding or removing labels here changes what the next evaluate
     * computes.
     */
    public Vector getSelectedParameters() {
    	return m_selectedParam;
    }

    /**
     * method getFixedVariableLabel
     */
    public String getFixedVariableLabel(String name) {
        // Only WAVELENGTH and ANGLE get a unit suffix. The configured unit index selects an entry
        // of the matching Label array, giving the name, a comma, and that label. Other names, or a
        // unit that fails to parse, come back unchanged.
        String result = name;
        int index;
        if (name.equals(WAVELENGTH)) {
            try {
                index = Integer.parseInt((m_prop.getProperty(TFProperties.WAVELENGTH_UNIT, false)).getValue());
                StringBuffer sb = new StringBuffer(result);    // append depending on unit
                sb.append(", ");
                sb.append(Wavelength.Label[index]);
                result = sb.toString();
            }
            catch (NumberFormatException ne) {
                log.error("Problem parsing property file data - this should never happen", ne);
            }
        }
        else if (name.equals(ANGLE)) {
            try {
                index = Integer.parseInt((m_prop.getProperty(TFProperties.ANGLE_UNIT, false)).getValue());
                StringBuffer sb = new StringBuffer(result);    // append depending on unit
                sb.append(", ");
                sb.append(Angle.Label[index]);
                result = sb.toString();
            }
            catch (NumberFormatException ne) {
                log.error("Problem parsing property file data - this should never happen", ne);
            }
        }
        return result;
    }

    /**
     * method getVariableUnit
     */
    public int getVariableUnit(String name) {
        // Reads the configured unit index for wavelength, angle, or any name starting with
        // OptCnst. Any other name, a thickness for instance, leaves the string empty. parseInt
        // then throws, the error is logged, and the default 1 is returned.
        int result = 1;
        try {
            String finalString = "";
            if (name.equals(WAVELENGTH)) {
                finalString = (m_prop.getProperty(TFProperties.WAVELENGTH_UNIT, false)).getValue();
            }
            else if (name.equals(ANGLE)) {
                finalString = (m_prop.getProperty(TFProperties.ANGLE_UNIT, false)).getValue();
            }
            else if (name.startsWith(OPTICAL_CONSTANT)) {
                finalString = (m_prop.getProperty(TFProperties.OPTICAL_CONSTANTS_UNIT, false)).getValue();
            }
            result = Integer.parseInt(finalString);
        }
        catch (NumberFormatException ne) {
            log.error("Problem parsing property file data - this should never happen", ne);
        }
        return result;
    }

    /**
     * method setSensVariable
     * Builds sensitivity analysis variable member
     */
    public Variable setSensVariable(int index, int unit) {
        // Uses the same index scheme as setVariable. A negative unit keeps the unit that
        // buildVariable took from the configuration.
        m_sensVar = buildVariable(index);
        if (unit >= 0) {
            m_sensVar.setUnit(unit);
        }
        return m_sensVar;
    }

    /**
     * method getSensVariable
     */
    public Variable getSensVariable() {
        return m_sensVar;
    }

    /**
     * method removeSensVariable
     */
    public void removeSensVariable() {
        m_sensVar = null;
    }

    /**
     * method buildVariable
     * Creates Variable appropriate instance, fill its value fields with floor and ceil limit.
     *
     * @param index 0 wavelength, 1 angle, 2 substrate n, 3 substrate k, from 4 on layer thickness, n and k
     * @return Variable
     */
    private Variable buildVariable(int index) {
        // Each branch sets a unit and a [min, max] range. Wavelength and angle take their limits
        // and point counts from the configuration. Optical constants and thicknesses get max set
        // to the stack's current value (at the fixed wavelength for constants) and min set to 0.
        // For layer n, index 3n+1 is its thickness, 3n+2 its n and 3n+3 its k; with two layers,
        // indices 4..6 address layer 1 and 7..9 layer 2. An index past the last layer, or any
        // layer index when there are no layers, returns null.
        Variable tmpVar = null;
        int desiredWavelengthUnit = 1;
        int finalUnit = desiredWavelengthUnit;
        double minV, maxV;

        if (index < 4) {
            switch (index) {
                case 0:    // wavelength
                    tmpVar = new Variable(SimulationCntrl.WAVELENGTH);
                    finalUnit = getVariableUnit(WAVELENGTH);
                    tmpVar.setUnit(finalUnit);
                    double minVal = m_flm.getMinWavelength().getValue(finalUnit);
                    double maxVal = m_flm.getMaxWavelength().getValue(finalUnit);
                    minV = minVal;
                    maxV = maxVal;

                    log.info("Full spectrum= "+ (m_prop.getProperty(TFProperties.DEFAULT_FULL_SPECTRUM, false)).getValue());
                    // Unless full spectrum is configured, the configured default limits are
                    // clamped into the stack's own range. For example, a stack covering 300..900
                    // with defaults 250..1000 gives 300..900.
                    if (!(Boolean.valueOf(m_prop.getProperty(TFProperties.DEFAULT_FULL_SPECTRUM, false).getValue()).booleanValue())) {
                        minV = UtilsLeo.stringToDouble(m_prop.getProperty(TFProperties.DEFAULT_MIN_WAVELENGTH, false).getValue());
                        if(minV<minVal) minV=minVal;

                        maxV = UtilsLeo.stringToDouble(m_prop.getProperty(TFProperties.DEFAULT_MAX_WAVELENGTH, false).getValue());
                        log.info("Default max wl= "+ String.valueOf(maxV)+
                        		 " Filmstack Max. wl= "+String.valueOf(maxVal));
                        if(maxV>maxVal) maxV=maxVal;
                    }
                    tmpVar.setMinValue(minV, tmpVar.getUnit());
                    tmpVar.setMaxValue(maxV, tmpVar.getUnit());
                    // The point count is parsed as a double and truncated, so a configured 50.9
                    // yields 50 points.
                    tmpVar.numPoints = (int) UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.DEFAULT_NUM_POINTS_WL, false)).getValue());
                    break;
                case 1:    // angle
                    tmpVar = new Variable(SimulationCntrl.ANGLE);
                    finalUnit = getVariableUnit(ANGLE);
                    tmpVar.setUnit(finalUnit);
                    tmpVar.setMinValue(UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.DEFAULT_MIN_ANGLE, false)).getValue()), finalUnit);
                    tmpVar.setMaxValue(UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.DEFAULT_MAX_ANGLE, false)).getValue()), finalUnit);
                    tmpVar.numPoints = (int) UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.DEFAULT_NUM_POINTS_ANGLE, false)).getValue());
                    break;
                case 2:
                    tmpVar = new Variable("OptCnst0N");
                    Wavelength wl = getFixedWavelength();
                    if (wl != null) {
                        finalUnit = getVariableUnit(OPTICAL_CONSTANT);
                        tmpVar.setUnit(finalUnit);
                        // The second value passed to setMaxValue and setMinValue is the other
                        // component of the complex constant. The N variable carries k here, and
                        // the K variable below carries n; bindParameter reads it back through
                        // getMinOC2 when it builds the non-dispersive material.
                        tmpVar.setMaxValue(m_flm.getSubstrate().getOC(wl).getValue(finalUnit).re, m_flm.getSubstrate().getOC(wl).getValue(finalUnit).im, finalUnit);
                        tmpVar.setMinValue(0, 0, finalUnit);
                    }
                    break;
                case 3:
                    tmpVar = new Variable("OptCnst0K");
                    wl = getFixedWavelength();
                    if (wl != null) {
                        finalUnit = getVariableUnit(OPTICAL_CONSTANT);
                        tmpVar.setUnit(finalUnit);
                        tmpVar.setMaxValue(m_flm.getSubstrate().getOC(wl).getValue(finalUnit).im, m_flm.getSubstrate().getOC(wl).getValue(finalUnit).re, finalUnit);

                        // min is one unit in the last significant digit, e.g. 0.001 for 3 digits.
                        // A k below that is given a range up to 0.1 instead, so the sweep does not
                        // collapse to 0..0.
                        double min = 1 / (Math.pow(10, tmpVar.getSignDigit()));
                        if (tmpVar.getMaxValue() < min) { // in case binary conversion put input to 0
                            tmpVar.setMaxValue(0.1, m_flm.getSubstrate().getOC(wl).getValue(finalUnit).re, finalUnit);
                        }
                        tmpVar.setMinValue(0, 0, finalUnit);

                    }
                    break;
            }
        }
        else { // layer thickness or optical constants
            Wavelength wl = getFixedWavelength();
            int notch = 1;
            int base = 4;
            // The loop bound 3 + 3*numLayers is the last valid index. Each pass covers three
            // consecutive indices, and notch tracks the 1-based layer they belong to.
            while (base < (3 + (3 * m_flm.getNumLayers()))) {
                if (index == base) {
                    tmpVar = new Variable(SimulationCntrl.THICKNESS + Integer.toString(notch));
                    finalUnit = 0;
                    tmpVar.setUnit(finalUnit);
                    // The thickness range runs from 0 up to the layer's current thickness, in unit
                    // 0.
                    tmpVar.setMaxValue(m_flm.getLayer(notch - 1).getThickness(), finalUnit);
                    tmpVar.setMinValue(0, finalUnit);
                }
                else if (index == base + 1) {
                    tmpVar = new Variable(OPTICAL_CONSTANT + Integer.toString(notch) + "N");
                    if (wl != null) {
                        finalUnit = getVariableUnit(OPTICAL_CONSTANT);
                        tmpVar.setUnit(finalUnit);
                        tmpVar.setMaxValue((((Homogen) m_flm.getLayer(notch - 1)).getMaterial().getOC(wl).getValue(finalUnit)).re, (((Homogen) m_flm.getLayer(notch - 1)).getMaterial().getOC(wl).getValue(finalUnit)).im, finalUnit);
                        tmpVar.setMinValue(0, 0, finalUnit);
                    }
                }
                else if (index == base + 2) {
                    tmpVar = new Variable(OPTICAL_CONSTANT + Integer.toString(notch) + "K");
                    if (wl != null) {
                        finalUnit = getVariableUnit(OPTICAL_CONSTANT);
                        tmpVar.setUnit(finalUnit);
                        tmpVar.setMaxValue((((Homogen) m_flm.getLayer(notch - 1)).getMaterial().getOC(wl).getValue(finalUnit)).im, (m_flm.getLayer(notch - 1).getMaterial().getOC(wl).getValue(finalUnit)).re, finalUnit);

                        double min = 1 / (Math.pow(10, tmpVar.getSignDigit()));
                        if (tmpVar.getMaxValue() < min) { // in case binary conversion put input to 0
                            tmpVar.setMaxValue(0.1, (m_flm.getLayer(notch - 1).getMaterial().getOC(wl).getValue(finalUnit)).re, finalUnit);
                        }
                        tmpVar.setMinValue(0, 0, finalUnit);
                    }
                }
                base += 3;
                notch++;
            }
        }
        return tmpVar;
    }
    
    /**
     * Builds the configured default fixed wavelength, interpreted in the configured wavelength
     * unit.
     */
    private Wavelength defaultWavelength() {
    	int wlUnit = 1;
    	Wavelength wl = null;
        String defSt = (m_prop.getProperty(TFProperties.DEFAULT_WL, false)).getValue();
        double defWl = UtilsLeo.stringToDouble(defSt);
        wlUnit = getVariableUnit(WAVELENGTH);
        wl = new Wavelength(wlUnit, defWl);  
        
        return wl;
    }

    /**
     * method getFixedWavelength
     */
    private Wavelength getFixedWavelength() {
        // Returns the first wavelength the stack's rangeCheck accepts, trying in turn: the value
        // already in m_fixedVar, then the configured default, then the midpoint of the stack's
        // range in nm (300 and 900 nm give 600 nm). It creates m_fixedVar if needed but does not
        // store the chosen value.
        Wavelength wl = null;
        boolean legit = false;

        if (m_fixedVar == null) m_fixedVar = new HashMap();

        if (m_fixedVar.containsKey(SimulationCntrl.WAVELENGTH)) { // if fixed variable already set
            wl = (Wavelength) (m_fixedVar.get(SimulationCntrl.WAVELENGTH));
            legit = m_flm.rangeCheck(wl);
        }
        if (legit == false) {
            wl = defaultWavelength();
            legit = m_flm.rangeCheck(wl);
        }
        if (legit == false) {
            wl = new Wavelength(Wavelength.NM, (m_flm.getMaxWavelength().getValue(Wavelength.NM)
                + m_flm.getMinWavelength().getValue(Wavelength.NM)) / 2);
            legit = true;
        }

        return wl;
    }

    /**
     * method setVariable
     */
    public Variable setVariable(int var, int slot) {
        // Sets the axis for a slot and prepares the fixed values the remaining quantities need.
        // var 0 (wavelength) needs a fixed angle and drops the fixed wavelength; var 1 (angle)
        // needs a fixed wavelength and drops the fixed angle; any film parameter needs both.
        Variable tmpVar = null;
        boolean applyFixedWavelength = true;
        boolean applyFixedAngle = true;
        // If either slot already holds an angle axis (or a wavelength axis, below), no fixed value
        // is added for that quantity, since the sweep supplies it.
        if (((m_var1 != null) && m_var1.getName().equals(ANGLE)) ||
                ((m_var2 != null) && m_var2.getName().equals(ANGLE))) {
            applyFixedAngle = false;
        }

        if (((m_var1 != null) && m_var1.getName().equals(WAVELENGTH)) ||
                ((m_var2 != null) && m_var2.getName().equals(WAVELENGTH))) {
            applyFixedWavelength = false;
        }

        if (var == 0) {     // if wavelength then set angle as fixed
            if (m_fixedVar == null) {
                m_fixedVar = new HashMap();
            }
            // A missing fixed angle gets the configured default, read in degrees; an existing
            // fixed angle is kept as it is.
            if (!m_fixedVar.containsKey(ANGLE) && applyFixedAngle == true) {
                m_fixedVar.put(ANGLE, new Angle(Angle.DEGREE, UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.DEFAULT_ANGLE, false)).getValue())));
            }
            m_fixedVar.remove(WAVELENGTH);
        }
        else if (var == 1) {
            if (m_fixedVar == null) {
                m_fixedVar = new HashMap();
            }
            if (!(m_fixedVar.containsKey(WAVELENGTH)) && applyFixedWavelength == true) {
                    m_fixedVar.put(WAVELENGTH, getFixedWavelength());
            }
            m_fixedVar.remove(ANGLE);
        }
        else {
            if (m_fixedVar == null) {
                m_fixedVar = new HashMap();
            }
            if (!m_fixedVar.containsKey(ANGLE)) {
                m_fixedVar.put(ANGLE, new Angle(Angle.DEGREE, UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.DEFAULT_ANGLE, false)).getValue())));
            }

            if (!m_fixedVar.containsKey(WAVELENGTH)) {
                Wavelength fixedWl = getFixedWavelength();
                m_fixedVar.put(WAVELENGTH, fixedWl);
            }
        }

        // Built only after m_fixedVar is settled, because optical-constant ranges are read at the
        // wavelength chosen by getFixedWavelength.
        tmpVar = buildVariable(var);

        if (slot == 1) {
            m_var1 = tmpVar;
        }
        else {
            m_var2 = tmpVar;
        }
        return tmpVar;
    }

    /**
     * method getVariable
     */
    public Variable getVariable(int slot) {
        Variable tmpVar = null;
        if (slot == 1) {
            tmpVar = m_var1;
        }
        else {
            tmpVar = m_var2;
        }
        return tmpVar;
    }

    /**
     * method removeVariable
     */
    public void removeVariable(int slot) {
        // Clearing a wavelength or angle axis puts a fixed value back for that quantity, so the
        // remaining axis can still be evaluated. An empty slot is left as it is. m_fixedVar must
        // already exist, which holds once setVariable or initTemplate has run.
        Variable tmpVar = null;
        if (slot == 1) {
            tmpVar = m_var1;
        }
        else {
            tmpVar = m_var2;
        }

        if (tmpVar != null) {
            if (tmpVar.getName().equals(WAVELENGTH)) {
                Wavelength fixedWl = getFixedWavelength();    // update fixed variable stack
                m_fixedVar.put(WAVELENGTH, fixedWl);
            }
            else if (tmpVar.getName().equals(ANGLE)) {
                m_fixedVar.put(ANGLE, new Angle(Angle.DEGREE, UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.DEFAULT_ANGLE, false)).getValue())));
            }

            tmpVar = null;
            if (slot == 1) {
                m_var1 = tmpVar;
            }
            else {
                m_var2 = tmpVar;
            }
        }
    }

    /**
     * method setFixedVariableValue
     *
     * @param varName variable name
     * @param newValue new value
     */
    public void setFixedVariableValue(String varName, double newValue) {
        // The value is taken in the configured unit for this name. m_fixedVar must already exist;
        // a name with no entry gets a new instance from UtilsLeo.getInstance, stored under that
        // name.
        ParameterInter fixedVar = null;
        int unit = getVariableUnit(varName);

        if ((fixedVar = (ParameterInter) m_fixedVar.get(varName)) == null) { // new variable requested
            fixedVar = (ParameterInter) UtilsLeo.getInstance(varName);
            m_fixedVar.put(varName, fixedVar);
        }

        fixedVar.setValue(unit, newValue);    // assign new value
        return;
    }

    /**
     * method getFixedVariable
     * Looks up for fixed variable value
     *
     * @param label of fixed Variable
     * @return String description of value
     */
    public String getFixedVariable(String label) {
        // Returns an empty string when there is no map or no entry. Otherwise it returns the first
        // value in the configured unit (unit 1 for names other than wavelength and angle), trimmed
        // to the parameter's significant digits.
        String result = "";
        if (m_fixedVar != null) {
            ParameterInter o = (ParameterInter) m_fixedVar.get(label);
            if (o != null) {
                int unit = 1;
                if (label.equals(WAVELENGTH)) {
                    unit = getVariableUnit(WAVELENGTH);
                }
                else if (label.equals(ANGLE)) {
                    unit = getVariableUnit(ANGLE);
                }
                result = UtilsLeo.trimDoubleToString(o.getValue1(unit), o.getSDigit(unit));
            }
        }
        return result;
    }

    /**
     * method getFixedVariableParameter
     * Looks up for fixed variable value
     * @param label of fixed Variable
     * @return ParameterInter
     */
    public ParameterInter getFixedVariableParameter(String label) {
        ParameterInter result = null;
        if (m_fixedVar != null) {
            result = (ParameterInter) m_fixedVar.get(label);
        }
        return result;
    }

    /**
     * @return String[] templates list for chooser
     */
    public String[] getTemplates() {
        return ((m_prop.getProperty(TFProperties.SIMULATION_TEMPLATE_NAMES, false)).getValues());
    }

    /**
     * method buildTemplateVariable
     * Creates Variable instance from template values and assigns it to the given slot
     *
     * @param var     0 spectral angle, 1 wavelength
     * @param e       root element for selected template
     * @param slot    1 for first variable, otherwise second
     * @return Variable or null on invalid template data
     */
    private Variable buildTemplateVariable(int var, Element e, int slot) {
        // The new variable goes into its slot before its range is parsed. On a parse failure an
        // error message pops up and null is returned.
        Variable tmpVar = null;

        switch (var) {
            case 0:    // spectral angle
                String minV = (m_prop.getNestedProperty(TFProperties.SIMULATION_MIN_ANGLE, e, false)).getValue();
                String maxV = (m_prop.getNestedProperty(TFProperties.SIMULATION_MAX_ANGLE, e, false)).getValue();
                String deltaV = (m_prop.getNestedProperty(TFProperties.SIMULATION_ANGLE_STEP, e, false)).getValue();
                if (slot == 1) {
                    tmpVar = new Variable(ANGLE);
                    m_var1 = tmpVar;
                }
                else {
                    tmpVar = new Variable(ANGLE);
                    m_var2 = tmpVar;
                }

                try {
                    tmpVar.setUnit(1);
                    tmpVar.setMinValue(UtilsLeo.stringToDouble(minV), tmpVar.getUnit());
                    tmpVar.setMaxValue(UtilsLeo.stringToDouble(maxV), tmpVar.getUnit());
                    double delta = UtilsLeo.stringToDouble(deltaV);
                    // The point count is the range divided by the step, truncated. For example,
                    // 40..70 with step 5 gives 6 points; a zero step gives 1 point.
                    int numSteps = 1;
                    if (delta != 0) {
                        numSteps = (int) ((tmpVar.getMaxValue() - tmpVar.getMinValue()) / delta);
                    }
                    tmpVar.setNumPoints(numSteps);
                }
                catch (NumberFormatException ne) {
                    String[] labels = {"There is a problem in Configuration file Data:",
                        "AOI range values in selected Simulation template-",
                        "are not recognized as valid numbers",
                        " Please review and fix this Template using Configuration dialog"};
                    Handler.instance().popMessage(labels, "Simulation template problem", "error");
                    tmpVar = null;
                }
                break;
            case 1:    // wavelength
                minV = (m_prop.getNestedProperty(TFProperties.SIMULATION_MIN_WAVELENGTH, e, false)).getValue();
                maxV = (m_prop.getNestedProperty(TFProperties.SIMULATION_MAX_WAVELENGTH, e, false)).getValue();
                deltaV = (m_prop.getNestedProperty(TFProperties.SIMULATION_WAVELENGTH_STEP, e, false)).getValue();

                if (slot == 1) {
                    tmpVar = new Variable(WAVELENGTH);
                    m_var1 = tmpVar;
                }
                else {
                    tmpVar = new Variable(WAVELENGTH);
                    m_var2 = tmpVar;
                }

                tmpVar.setUnit(1);
                try {
                    // When full spectrum is off, each template limit outside the stack's range is
                    // replaced by the stack's own limit in nm. For example, a template minimum of
                    // 100 nm on a stack starting at 300 nm becomes 300.
                    boolean fullSpectraB = (m_prop.getNestedProperty(TFProperties.SIMULATION_WAVELENGTH_RANGE, e, false)).getValue().equals("true");
                    if (!fullSpectraB) { // not full spectra
                        if (!m_flm.rangeCheck(new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(minV)))) {
                            tmpVar.setMinValue(m_flm.getMinWavelength().getValue(Wavelength.NM), 1);
                        }
                        else {
                            tmpVar.setMinValue(UtilsLeo.stringToDouble(minV), tmpVar.getUnit());
                        }
                        if (!m_flm.rangeCheck(new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(maxV)))) {
                            tmpVar.setMaxValue(m_flm.getMaxWavelength().getValue(Wavelength.NM), 1);
                        }
                        else {
                            tmpVar.setMaxValue(UtilsLeo.stringToDouble(maxV), tmpVar.getUnit());
                        }
                    }
                    else { // full spectrum
                        tmpVar.setMaxValue(m_flm.getMaxWavelength().getValue(Wavelength.NM), 1);
                        tmpVar.setMinValue(m_flm.getMinWavelength().getValue(Wavelength.NM), 1);
                    }
                    // Same truncation as for the angle: 400..800 nm with a 10 nm step gives 40
                    // points.
                    double delta = UtilsLeo.stringToDouble(deltaV);
                    int numSteps = 1;
                    if (delta != 0) {
                        numSteps = (int) ((tmpVar.getMaxValue() - tmpVar.getMinValue()) / delta);
                    }
                    tmpVar.setNumPoints(numSteps);
                }
                catch (Exception ne) {
                    String[] labels = {"There is a problem in Configuration file Data:",
                        "Wavelength range values in selected Simulation template",
                        "are not recognized as valid numbers",
                        "Please review and fix this Template using Configuration dialog"};
                    Handler.instance().popMessage(labels, "Simulation template problem", "error");
                    tmpVar = null;
                }
                break;
        }
        return tmpVar;
    }

    /**
     * method loadTemplateFixedVariable
     * Passes on fixed variable data collected from template
     *
     * @param e root element for current template
     */
    private boolean loadTemplateFixedVariable(Element e) {
        // Template code "0" means a fixed wavelength in nm and "1" a fixed angle in degrees. Any
        // other code loads nothing and returns false. m_fixedVar must already be a fresh map,
        // which initTemplate provides.
        String item = (m_prop.getNestedProperty(TFProperties.SIMULATION_FIXED_PARAMETER, e, false)).getValue();
        String val = (m_prop.getNestedProperty(TFProperties.SIMULATION_FIXED_PARAMETER_VALUE, e, false)).getValue();
        boolean loaded = false;

        if (item.equals("0")) { // wavelength
            m_fixedVar.put(WAVELENGTH, new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(val)));
            loaded = true;
        }
        else if (item.equals("1")) {
            m_fixedVar.put(ANGLE, new Angle(Angle.DEGREE, UtilsLeo.stringToDouble(val)));
            loaded = true;
        }
        return loaded;
    }

    /**
     * method initTemplate
     * Cleaning setup and Variable values from past session, compose new ones from template.
     * @param template root element for current template
     */
    public void initTemplate(Element template) {
        // Resets both axes, the fixed values and the sensitivity variable, and empties
        // resolutionMap, which must already have been set through setResolutionMap.
        m_var1 = null;
        m_var2 = null;
        m_fixedVar = new HashMap();
        m_sensVar = null;
        resolutionMap.clear();

        // A fixed wavelength leaves angle as the only axis, and a fixed angle leaves wavelength.
        // With no fixed value, wavelength goes to slot 1 and angle to slot 2.
        if (loadTemplateFixedVariable(template) == true) {
            if (m_fixedVar.containsKey(WAVELENGTH)) {
                buildTemplateVariable(0, template, 1);
            }
            else {
                buildTemplateVariable(1, template, 1);
            }
        }
        else {
            buildTemplateVariable(1, template, 1);
            buildTemplateVariable(0, template, 2);
        }
    }
    
    /**
     * method setParameterResolution
     * Set resolution parameter for selected variable
     * @param itemLabel    variable name
     * @param value        desired resolution 
     * @param unit         measure unit for resolution value
     */
    public void setParameterResolution(String itemLabel, double value, int unit) {

        // The wavelength resolution is converted to the configured wavelength unit and compared
        // with the configured default resolution to pick a step count between 5 and 10.
        if (itemLabel.equals(WAVELENGTH)) {
            try {
                int defUnit = 0;
                double defResolution = UtilsLeo.stringToDouble((m_prop.getProperty(TFProperties.WAVELENGTH_RESOLUTION, false)).getValue());
                defUnit = Integer.parseInt((m_prop.getProperty(TFProperties.WAVELENGTH_UNIT, false)).getValue());
                double tmpValue = value;
                if (defUnit != unit) {
                    tmpValue = (new Wavelength(unit, value)).getValue(defUnit);
                }
                // Example with a 0.5 nm default: a 2 nm resolution gives 4 steps and triggers the
                // dialog; 20 nm gives 40, capped at 10; 3 nm gives 6, which is kept.
                int numSteps = (int) (tmpValue / defResolution);

                if(numSteps<5){ 
                                    //dialog to raise or change default value 
                    String[] labels = {"You have selected resolution: "+String.valueOf(tmpValue)+ 
                                        "[ "+Wavelength.Label[defUnit]+" ]",
                                        "Default resolution defined in your configuration is "+
                                         String.valueOf(defResolution) + 
                                         "[ "+Wavelength.Label[defUnit]+" ]",
                                    "Selected resolution should be at least 5 time bigger than" 
                                    + " default resolution for accurate calculation",
                                    "You have several options to fix this problem: Cancel and either change input" 
                                    +" or manually change configuration," ,
                                     "Continue - default resolution will"
                                    +"be changed temporary"};
                    String[] options = {"Cancel","Continue"};
                    int result = Handler.instance().popOptionDialog(labels, 
                                    "Resolution correction needed", "warning",options,options[0]);
                    // A result of 0 returns without storing any resolution. Otherwise the
                    // configured default is overwritten with a fifth of the chosen value (0.4 for
                    // 2 nm) and 5 steps are used.
                    if (result == 0) return;
                        // else - change it temporary and continue
                        m_prop.setContent("unit:wavelength_resolution",  String.valueOf(tmpValue/5));          
                        numSteps=5; 
                }
                else if (numSteps > 10) {   // make's sense, modest amount of steps 
                        numSteps = 10;
                }
                
                if (resolutionMap == null) {
                    resolutionMap = new HashMap(2);
                }
                // The stored resolution is expressed in the configured unit, not in the unit the
                // caller passed.
                ResolutionMes solver = new ResolutionMes(itemLabel, tmpValue, defUnit);
                solver.setNumSteps(numSteps);
                resolutionMap.put(itemLabel, solver);
            }
            catch (Exception e) {
                log.error("Problem setting Wavelength resolution parameter", e);
            }
        }
        else if (itemLabel.equals(ANGLE)) {
            try {
                if (resolutionMap == null) {
                    resolutionMap = new HashMap(2);
                }
                // Angle resolution is stored exactly as given, without the step-count check
                // applied to wavelength.
                resolutionMap.put(itemLabel, new ResolutionMes(itemLabel, value, unit));
            }
            catch (Exception e) {
                log.error("Problem setting Angle resolution parameter", e);
            }
        }
    }

    /**
     * method removeResolutionParameter
     * Remove resolution parameter for selected variable
     * @param itemLabel    variable name
     */
    public void removeResolutionParameter(String itemLabel) {
         // Once no resolution is left, the polarization label that prepareSpectra appended is
         // withdrawn from the selection.
         if (resolutionMap != null) {
            resolutionMap.remove(itemLabel);
            if (resolutionMap.isEmpty()) {
                m_selectedParam.remove(ElliDerivConstants.POLARIZATION_LBL);
            }
        }
    }

    /**
     * method buildElliVariable
     * @param evaluationResults   all results of the evaluators chain
     * @param type       specifies which component of the results the variable represents (0 reflectance, 2 transmittance, 3 absorptance)
     * @param resolutionUtility  utility for filmstack configurations with set resolution
     * @return composed ElliVariable 
     */
    private ElliVariable buildElliVariable
        (FilmStack.Results[] evaluationResults, int type, ResolutionUtility resolutionUtility) {

        // Converts the results for one point into an ElliVariable: type 0 for reflectance, 2 for
        // transmittance, 3 for absorptance. With one result, the complex rp/rs or tp/ts values are
        // wrapped directly. Otherwise the ResolutionUtility supplies the combined data. Any other
        // type returns null.
        ElliVariable tmpVar = null;
        double polarValue;
        
        if (type == 0) {
           if(evaluationResults.length==1){
                Complex resultRP = evaluationResults[0].getrp();
                Complex resultRS = evaluationResults[0].getrs();
                tmpVar = new ElliVariable(new Reflectance(0, resultRP),
                    new Reflectance(1, resultRS), "XY");
                if(systemConfig!=null){
                    tmpVar.setSystemSpecificParam(type, 
                	    resultRP, resultRS, evaluationResults[0].getWavelength(), systemConfig);
                }
           } else { // multiple results, system measurement with set resolution
               // Several results only come from an active resolution, in which case prepareSpectra
               // has already created depolarizationAverager and generateSpectrum has built
               // resolutionUtility.
               tmpVar = new ElliVariable(resolutionUtility, 0);
               // depolarization found from result array of complex numbers with coherent summation
               depolarizationAverager.setResults(evaluationResults);
               polarValue = depolarizationAverager.computeDepolarization();
               tmpVar.setPolarization(new Polarization(0, polarValue));
           }
        }
        else if (type == 2) {
            if(evaluationResults.length==1){
                Complex resultTP = evaluationResults[0].gettp();
                Complex resultTS = evaluationResults[0].getts();
                tmpVar = new ElliVariable(new Transmittance(0, resultTP),
                        new Transmittance(1, resultTS));
            
                if(systemConfig!=null){
                    tmpVar.setSystemSpecificParam(type, 
                	    resultTP, resultTS, evaluationResults[0].getWavelength(), systemConfig);
                }
            } else { // system measurement with set resolution
                tmpVar = new ElliVariable(resolutionUtility, 26);
            }
        }

        else if (type == 3) {
           // Absorptance reads only the first result, even when a resolution produced several.
           double absorptionResult = evaluationResults[0].getAbsorption_p();
           double absorptionResultS = evaluationResults[0].getAbsorption_s();
           tmpVar = new ElliVariable(new Absorption(0, absorptionResult, 20),
               new Absorption(1, absorptionResultS, 20));
        }
        
        return tmpVar;
    }

    /**
     * method prepareSpectra
     */
    private void prepareSpectra() {
        // Builds the empty spectra for the current selection, which generateSpectrum then fills
        // point by point. It needs m_var1 to be set and a wavelength or angle to be present in
        // m_fixedVar.
        String mainSpectrumType = null;
        nrSpectrum = null;
        transmittanceSpectra = null;
        absorptionSpectra = null;

        // The main spectrum type is the axis name for wavelength or angle, THICKNESS for any layer
        // thickness, or OptCnst_N / OptCnst_K for optical constants. Any other name leaves it
        // null.
        if (m_var1.getName().equals(WAVELENGTH) || 
                m_var1.getName().equals(ANGLE)) {
            mainSpectrumType = m_var1.getName();
        }
        else if(m_var1.getName().startsWith(THICKNESS)){
            mainSpectrumType = THICKNESS;         
        } else if(m_var1.getName().startsWith(OPTICAL_CONSTANT)){
                String tmp= m_var1.getName();
                if(tmp.endsWith("N")){
                   mainSpectrumType = OPTICAL_CONSTANT + "_N";
                } else {
                   mainSpectrumType = OPTICAL_CONSTANT + "_K";
                }
        } 
        
        ParameterInter w1;
        String mainFixedVarType;
        ParameterInter mainFixedVar;
        // The fixed wavelength wins when both are present. A new instance built from the stored
        // value is kept, so later changes to the map entry do not relabel the spectrum.
        if ((w1 = (ParameterInter) m_fixedVar.get(WAVELENGTH)) != null) {
            mainFixedVarType = WAVELENGTH;
            mainFixedVar = new Wavelength((Wavelength) w1);
        }
        else {
            ParameterInter wp = (ParameterInter) m_fixedVar.get(ANGLE);
            mainFixedVarType = ANGLE;
            mainFixedVar = new Angle((Angle) wp);
        }

        // dedicated spectrum to fill table
        // reflectance(transmittance)  
        mainSpectrum = new ElliSpectrum();
        // The main spectrum is created on every run. Its select list holds the selected parameters
        // that match the unified ellipsometric type.
        mainSpectrum.m_type = mainSpectrumType;
        mainSpectrum.setFixedVarType(mainFixedVarType);
        mainSpectrum.setFixedVarValue(mainFixedVar);  
        mainSpectrum.setValueType(ElliDerivConstants.ELLIPS_LBL);
        mainSpectrum.setSelectParam(selectedParamsOfType(ElliDerivConstants.ELLIPS_LBL));
        mainSpectrum.setID("simul");

        // nr 
        if (m_selectedParam.contains(ElliDerivConstants.NR_LBL)) {
            nrSpectrum = new ElliSpectrum();
            nrSpectrum.m_type = mainSpectrumType;
            nrSpectrum.setFixedVarType(mainFixedVarType);
            nrSpectrum.setFixedVarValue(new Angle(Angle.DEGREE, 0));
            nrSpectrum.setValueType(ElliDerivConstants.NR_LBL);
            nrSpectrum.setID("simul");
            Vector y = new Vector(1);
            y.add(ElliDerivConstants.NR_LBL);
            nrSpectrum.setSelectParam(y);
        }
        // transmittance
        if (m_selectedParam.contains(ElliDerivConstants.NT_LBL) ||
                (ElliDerivConstants.specHasMatchedParameters(m_selectedParam, 2))) {
            
            // Only the requested slots are filled; the three branches cover T and NT together, T
            // alone, or NT alone.
            transmittanceSpectra = new ElliSpectrum[2];

            if (ElliDerivConstants.specHasMatchedParameters(m_selectedParam, 2) &&
                    m_selectedParam.contains(ElliDerivConstants.NT_LBL)) {
                transmittanceSpectra[0] = new ElliSpectrum();
                transmittanceSpectra[0].setValueType(ElliDerivConstants.T_LBL);
                transmittanceSpectra[0].m_type = mainSpectrumType;
                transmittanceSpectra[0].setFixedVarType(mainFixedVarType);
                transmittanceSpectra[0].setFixedVarValue(mainFixedVar);
                transmittanceSpectra[0].setID("simul");
                transmittanceSpectra[0].setSelectParam(selectedParamsOfType(ElliDerivConstants.T_LBL));

                transmittanceSpectra[1] = new ElliSpectrum();
                transmittanceSpectra[1].setValueType(ElliDerivConstants.NT_LBL);
                transmittanceSpectra[1].m_type = mainSpectrumType;
                transmittanceSpectra[1].setFixedVarType(mainFixedVarType);
                transmittanceSpectra[1].setFixedVarValue(new Angle(Angle.DEGREE, 0));
                transmittanceSpectra[1].setID("simul");
                Vector y = new Vector(1);
                y.add(ElliDerivConstants.NT_LBL);
                transmittanceSpectra[1].setSelectParam(y);
            }
            else if (ElliDerivConstants.specHasMatchedParameters(m_selectedParam, 2)) {
                transmittanceSpectra[0] = new ElliSpectrum();
                transmittanceSpectra[0].setValueType(ElliDerivConstants.T_LBL);
                transmittanceSpectra[0].m_type = mainSpectrumType;
                transmittanceSpectra[0].setFixedVarType(mainFixedVarType);
                transmittanceSpectra[0].setFixedVarValue(mainFixedVar);
                transmittanceSpectra[0].setID("simul");
                transmittanceSpectra[0].setSelectParam(selectedParamsOfType(ElliDerivConstants.T_LBL));
                transmittanceSpectra[1] = null;
            }
            else if (m_selectedParam.contains(ElliDerivConstants.NT_LBL)) {
                transmittanceSpectra[0] = null;
                transmittanceSpectra[1] = new ElliSpectrum();
                transmittanceSpectra[1].setValueType(ElliDerivConstants.NT_LBL);
                transmittanceSpectra[1].m_type = mainSpectrumType;
                transmittanceSpectra[1].setFixedVarType(mainFixedVarType);
                transmittanceSpectra[1].setFixedVarValue(new Angle(Angle.DEGREE, 0));
                transmittanceSpectra[1].setID("simul");
                Vector y = new Vector(1);
                y.add(ElliDerivConstants.NT_LBL);
                transmittanceSpectra[1].setSelectParam(y);
            }
        }
        
        // Selecting A requests both the p and s absorption spectra, and each one lists A along
        // with its own label if that label was selected.
        if((m_selectedParam.contains(ElliDerivConstants.NA_LBL))
            || (m_selectedParam.contains(ElliDerivConstants.A_LBL)) ||
	    (m_selectedParam.contains(ElliDerivConstants.AP_LBL)) ||
	    (m_selectedParam.contains(ElliDerivConstants.AS_LBL))){
            
            absorptionSpectra = new ElliSpectrum[3];

            if (m_selectedParam.contains(ElliDerivConstants.NA_LBL)){
                //undertake normal absorption
                absorptionSpectra[0] = new ElliSpectrum();
                absorptionSpectra[0].setValueType(ElliDerivConstants.NA_LBL);
                absorptionSpectra[0].m_type = mainSpectrumType;
                absorptionSpectra[0].setFixedVarType(mainFixedVarType);
                absorptionSpectra[0].setFixedVarValue(new Angle(Angle.DEGREE, 0)); 
                absorptionSpectra[0].setID("simul");
                Vector y = new Vector(1);
                y.add(ElliDerivConstants.NA_LBL);
                absorptionSpectra[0].setSelectParam(y);
            }
            
            if((m_selectedParam.contains(ElliDerivConstants.AP_LBL))
                || m_selectedParam.contains(ElliDerivConstants.A_LBL)){
                
                absorptionSpectra[1] = new ElliSpectrum();
                absorptionSpectra[1].setValueType(ElliDerivConstants.AP_LBL);
                absorptionSpectra[1].m_type = mainSpectrumType;
                absorptionSpectra[1].setFixedVarType(mainFixedVarType);
                absorptionSpectra[1].setFixedVarValue(mainFixedVar); 
                absorptionSpectra[1].setID("simul");
                Vector y = new Vector();
                if(m_selectedParam.contains(ElliDerivConstants.AP_LBL))
                        y.add(ElliDerivConstants.AP_LBL);
                if(m_selectedParam.contains(ElliDerivConstants.A_LBL))
                        y.add(ElliDerivConstants.A_LBL);
                absorptionSpectra[1].setSelectParam(y);
            }
            
            if((m_selectedParam.contains(ElliDerivConstants.AS_LBL))
                || m_selectedParam.contains(ElliDerivConstants.A_LBL)){
                
                absorptionSpectra[2] = new ElliSpectrum();
                absorptionSpectra[2].setValueType(ElliDerivConstants.AS_LBL);
                absorptionSpectra[2].m_type = mainSpectrumType;
                absorptionSpectra[2].setFixedVarType(mainFixedVarType);
                absorptionSpectra[2].setFixedVarValue(mainFixedVar); 
                absorptionSpectra[2].setID("simul");
                Vector y = new Vector();
                if(m_selectedParam.contains(ElliDerivConstants.AS_LBL))
                    y.add(ElliDerivConstants.AS_LBL);
                if(m_selectedParam.contains(ElliDerivConstants.A_LBL))
                    y.add(ElliDerivConstants.A_LBL);
                absorptionSpectra[2].setSelectParam(y);
            }
        }
        // add polarization parameter to selected if resolution mechanism is turned on
        if(isResolutionActive() && depolarizationAverager == null){
            depolarizationAverager = new AverageAndDepolarization();
        }
        if(isResolutionActive() && !m_selectedParam.contains(ElliDerivConstants.POLARIZATION_LBL)){
            m_selectedParam.add(ElliDerivConstants.POLARIZATION_LBL);
        }
     }

    /**
     * method cloneSpectraInto  
     * @param result ElliSpectrum result  
     */
    private void cloneSpectraInto(ElliSpectrum[] result) {
        // Copies spectra in a fixed order (main, normal reflectance, transmittance slots,
        // absorption slots), skipping nulls. generateSensSpectrum sizes the array and maps results
        // back in this same order, so the two must stay in step.
        int index = 0;
        try {
            if (mainSpectrum != null) {
                result[index] = (ElliSpectrum) mainSpectrum.clone();
                ++index;
            }
            if (nrSpectrum != null) {
                result[index] = (ElliSpectrum) nrSpectrum.clone();
                ++index;
            }
            if (transmittanceSpectra != null) {
                for (int i = 0; i < transmittanceSpectra.length; i++) {
                    if (transmittanceSpectra[i] != null) {
                        result[index] = (ElliSpectrum) transmittanceSpectra[i].clone();
                        ++index;
                    }
                }
            }
            if (absorptionSpectra != null) {
                for (int i = 0; i < absorptionSpectra.length; i++) {
                    if (absorptionSpectra[i] != null) {
                        result[index] = (ElliSpectrum) absorptionSpectra[i].clone();
                        ++index;
                    }
                }
            }

        } catch (CloneNotSupportedException cse) {
            // can't be
        }
    } 

    /**
     * Both checks run, so with no axis and no parameters two messages appear in turn.
     */
    private boolean hasValidSelection() {
        boolean result = true;
        if(m_var1 == null){
            result = false;
            String[] labels = {"Can NOT find spectral variable", "Please select a variable and try again"};
            Handler.instance().popMessage(labels, "No variable selected", "warning");
        }
        if (m_selectedParam.isEmpty()) {
            result = false;
            String[] labels = {"Can NOT find parameters to calculate", "Please select parameter(s) and try again"};
            Handler.instance().popMessage(labels, "No parameters selected", "warning");
        }
        return result;
    }

    /**
     * method evaluate
     * Evaluate TF for defined optical structure and display the results
     * as table (one variable) or 3D plot (two variables)
     */
    public void evaluate() {
        if (!hasValidSelection()) return;

        Vector cloneV;
        
        // Sorted before the spectra are built, so select lists and plot order follow the order
        // defined in ElliDerivConstants.
        ElliDerivConstants.sortSelected(m_selectedParam);
        
        // Four paths: one axis gives a table and two axes give a 3D plot, each either as plain
        // data or as sensitivity to m_sensVar.
        if (m_sensVar == null) { // data spectra
            if (m_var2 == null) { // one spectral axis tab
                generateSpectrum(true);
            }
            else {
                // plotSpectra empties the returned vector once the dialog closes.
                cloneV = computeSweepSpectra(false);
                plotSpectra(false, cloneV);
            }
        }
        else { // sensitivity 
            if (m_var2 == null) {
                generateSensSpectrum(true);
            }
            else {
                cloneV = computeSweepSpectra(true);
                plotSpectra(true, cloneV);
            }
        }
    }

    /**
     * method computeSweepSpectra
     * Drives consecutive iterations to generate one of more sets(indexed by second axis value) of X-coordinated spectra 
     * @param sensitivity if true - consider values as sensitivity spectrum
     * @return Vector of Vectors of spectra
     */
    Vector computeSweepSpectra(boolean sensitivity) {
        // Runs the whole first-axis sweep once for each second-axis value and returns one vector
        // of spectra per value, in axis order.
        double min = m_var2.getMinValue();
        double max = m_var2.getMaxValue();

        // One outer step per second-axis point: 5 points on both axes means five calls to
        // generateSpectrum, each making 5 evaluations.
        int step = m_var2.numPoints;
        int var2Unit = m_var2.getUnit();
        Vector setOfSpectra = new Vector(step);

        // check second axis variable type and set it to the appropriate fields
        ParameterInter var2 = null;
        // Film parameters are driven through a Parameter bound into m_flm; wavelength and angle
        // are driven through a ParameterInter placed in m_fixedVar.
        Parameter paramVar2 = null;
        String varName2 = m_var2.getName();
        FilmStack backupFlm = null;

        try {
            backupFlm = (FilmStack) m_flm.clone();
        } catch (CloneNotSupportedException cnse) {

        }
        boolean fixedVar = false;
        // The second element names the ParameterInter class used to record a film parameter's
        // current value in m_fixedVar.
        String interfaceName = VariableUtil.checkVariableName(varName2)[1];

        // This instance is updated in place at each step and remains in m_fixedVar after the loop.
        if (m_var2.getName().equals(SimulationCntrl.WAVELENGTH) ||
            m_var2.getName().equals(SimulationCntrl.ANGLE)) {
            fixedVar = true;
            var2 = (ParameterInter) UtilsLeo.getInstance(varName2);
            var2.setValue(m_var2.getUnit(), m_var2.getMinValue());
            // insert into m_fixedVar
            m_fixedVar.put(varName2, var2);
        }
        else {
            // The second-axis parameter is bound into m_flm itself, not into a copy, so each step
            // changes the shared stack. Because of this, m_flm is restored from backupFlm after the
            // loop.
            paramVar2 = bindParameter(m_flm, m_var2); // take appropriate variable from Filmstack all set active, modifyable
        }

        // start iterations
        for (int i = 0; i < step; i++) {
            if (fixedVar) {
                var2.setValue(m_var2.getUnit(), m_var2.getValue(i));
            }
            else {
                // advance
                paramVar2.setValue(m_var2.getValue(i));
                // plug to appropriate parameter handle - handle type 
                ParameterInter final_var2 = (ParameterInter) UtilsLeo.getInstance(interfaceName);
                final_var2.setValue(m_var2.getUnit(), paramVar2.getValue());
                m_fixedVar.put(varName2, final_var2);
            }
            if (sensitivity) {
                generateSensSpectrum(false);
            }
            else {
                generateSpectrum(false);
            }
            // Each generate call recreated the spectrum fields through prepareSpectra, so the
            // objects collected here belong to this step only.
            myVector spectraSle = collectSpectra();
            // save var2
            for (int ii = 0; ii < spectraSle.size(); ii++) {
                ElliSpectrum es = (ElliSpectrum) spectraSle.elementAt(ii);
                // Each spectrum gets its own copy of the second-axis value, so changes made in
                // later steps do not alter it.
                es.setFixedVarValue(((ParameterInter) m_fixedVar.get(m_var2.getName())).copy());
                es.setFixedVarType(m_var2.getName());
            }
            setOfSpectra.add(spectraSle);
        }

        // Copies the backup taken before the loop into m_flm, undoing what the bound parameter
        // wrote during the steps.
        m_flm.copyFilmstack(backupFlm); 
        return setOfSpectra;
    }

    /**
     * method collectSpectra packs all created ElliSpectra items into Vector
     * @return Vector of spectra
     */
    private myVector collectSpectra() {
        // Order is main, normal reflectance, transmittance array, absorption array. plotSpectra
        // pairs spectra across steps by their position in this vector.
        myVector spectraV = new myVector(10);
        spectraV.addElement(mainSpectrum);
        if (nrSpectrum != null) {
            spectraV.addElement(nrSpectrum);
        }
        if (transmittanceSpectra != null) {
            spectraV.importArray(transmittanceSpectra);
        }
	if (absorptionSpectra != null) {
            spectraV.importArray(absorptionSpectra);
        }
        return spectraV;
    }

    /**
     * method shouldPlot checks whether an ellipsometry spectrum has any requested parameters to display
     * @param spectrum 
     * @return true if spectra should be displayed
     */
    private boolean shouldPlot(ElliSpectrum spectrum) {
        // The ellipsometric main spectrum is worth showing only when some selected parameter has
        // the unified ellipsometric type (-1). Every other spectrum exists only because a
        // parameter was selected for it.
        boolean result = false;
        if (spectrum.getValueType().equals(ElliDerivConstants.ELLIPS_LBL)) {            
            if (ElliDerivConstants.specHasMatchedParameters(m_selectedParam, -1)) {
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * method selectedParamsOfType compose relevant selected parameters local Vector and return it
     * @param itemLabel value type label specifying what parameters to collect
     * @return Vector containing matching parameters
     */
    private Vector selectedParamsOfType(String itemLabel) {
        // For ELLIPS_LBL the type is widened to -1, the unified ellipsometric type. Every other
        // label, ELLIPS_T_LBL included, keeps the type that convertType returned.
        String y;
        Vector result = new Vector();
        Iterator it = m_selectedParam.iterator();
        int type = ElliDerivConstants.convertType(itemLabel);
        while (it.hasNext()) {
            y = (String) it.next();
            if (itemLabel.equals(ElliDerivConstants.ELLIPS_LBL) || itemLabel.equals(ElliDerivConstants.ELLIPS_T_LBL)) {                
               if(itemLabel.equals(ElliDerivConstants.ELLIPS_LBL)){
                   type = -1;   // unified
               }
            }
            if (ElliDerivConstants.parameterOfType(y, type)) {
                result.add(y);
            }
        }
        return result;
    }

    /**
     * method plotSpectra
     * Composes a set of datasources that has any requested data and sends them (one at time) to plot dialog.
     *
     * @param sensitivity if true concerns sensitivity spectra
     * @param setOfSpectra vector of ElliSpectra with data to plot
     */
    private void plotSpectra(boolean sensitivity, Vector setOfSpectra) {
        ElliChartable3D chartSrc;

        ElliPlotDialog3D plotDialog = new ElliPlotDialog3D(UtilsLeo.getFrame()); // frame reference needed
        // setOfSpectra is indexed [step][spectrum]. The loop below transposes it to
        // [spectrum][step], so each plot source gets one kind of spectrum across all second-axis
        // values. The width comes from the first step, so every step must yield the same spectra
        // in the same order.
        int size1 = setOfSpectra.size();
        int size2 = ((myVector) setOfSpectra.firstElement()).size();
        Vector[] cloneV = new Vector[size2];
        for (int i = 0; i < size2; i++) {
            cloneV[i] = new Vector(size1);
            for (int j = 0; j < size1; j++) {
                cloneV[i].add(((myVector) setOfSpectra.elementAt(j)).elementAt(i));
            }
        }
        for (int i = 0; i < size2; i++) {
            ElliSpectrum checkElli = (ElliSpectrum) (cloneV[i].firstElement());
            // One plot source is added per selected parameter that this spectrum lists, in
            // selection order. Sensitivity sources also receive m_sensVar.
            if (shouldPlot(checkElli)) {
                Iterator iter = m_selectedParam.iterator();
                while (iter.hasNext()) {          // scan selected parameters, take each selected
                    String item = (String) iter.next();
                    if (((checkElli.getSelectParam()).contains(item))) {
                        if (sensitivity) {
                            chartSrc = new SensPlotSource3D(cloneV[i], m_var1.getUnit(), m_var2.getUnit(),
                                     ElliDerivConstants.convertType(item),
                                    ElliDerivConstants.getMatchingDisplayLabel(item), item,
                                    item + " to "+m_sensVar.getName()+" Sensitivity ", m_sensVar);
                        }
                        else {
                            chartSrc = new ElliPlotSource3D(cloneV[i], m_var1.getUnit(), m_var2.getUnit(),
                                ElliDerivConstants.convertType(item),
                                ElliDerivConstants.getMatchingDisplayLabel(item), item,
                                item + " Plot");
                        }
                        plotDialog.setPlotSource(chartSrc);
                    }
                }
            }
        }
        // The dialog is disposed once setVisible returns, and the caller's vector is emptied.
        plotDialog.pack();
        plotDialog.setVisible(true);
        plotDialog.dispose();
        
        Runtime.getRuntime().gc();
        setOfSpectra.clear();
    }

    /**
     * method generateSensSpectrum
     * Generates the sensitivity spectra from a normal and a perturbed spectrum run
     * @param single true to display the result table,
     *               false when called from the sweep loop over the second variable
     */
    public void generateSensSpectrum(boolean single) {
        // The first pass fills the spectrum fields with unperturbed data. The count below mirrors
        // cloneSpectraInto's order; for example, main, NR, T and both A spectra give 5.
        generateSpectrum(false); // "main" data spectrum
        // build appropriate set of spectra to check
        ElliSpectrum[] t1, t2, sens;
        int cloneLen = 0;
        int sensIndex = 0;

        if (mainSpectrum != null) cloneLen++;
        if (nrSpectrum != null) cloneLen++;
        if (transmittanceSpectra != null) {
            if (transmittanceSpectra[0] != null) cloneLen++;
            if (transmittanceSpectra[1] != null) cloneLen++;
        }
        if (absorptionSpectra != null) {
            if (absorptionSpectra[0] != null) cloneLen++;
            if (absorptionSpectra[1] != null) cloneLen++;
            if (absorptionSpectra[2] != null) cloneLen++;
        }

        t1 = new ElliSpectrum[cloneLen];
        t2 = new ElliSpectrum[cloneLen];
        // t1 and t2 hold clones, because the next generateSpectrum call replaces the spectrum
        // fields with new objects.
        cloneSpectraInto(t1); // save results from normal run

        // The flag makes generateSpectrum shift m_sensVar by its step. It is cleared right after,
        // so later runs are unperturbed.
        perturbingSensitivity = true;
        generateSpectrum(false); // generate perturbed set spectra
        perturbingSensitivity = false;

        cloneSpectraInto(t2);

        sens = new ElliSpectrum[cloneLen];
        Sensitivity sensCalculator = new Sensitivity();
        // Sensitivity is computed only where shouldPlot holds, pairing the i-th unperturbed and
        // perturbed spectra. The result keeps the unperturbed spectrum's select list.
        for (int i = 0; i < cloneLen; i++) {
            if (shouldPlot(t1[i])) {
                sens[i] = sensCalculator.calcSens(t1[i], t2[i], m_sensVar, m_selectedParam);
                sens[i].setSelectParam(t1[i].getSelectParam()); // same as spectra before computation 
            }
            else {
                      sens[i] = null;   
            }
        }

        // Results return to the fields in the order they were cloned. The main spectrum is
        // replaced only when its sensitivity was computed, but the index still advances past it,
        // since prepareSpectra always creates one.
        sensIndex = 0;
        if (sens[sensIndex] != null) {
            mainSpectrum = sens[sensIndex];
        }
        sensIndex++;
        if (nrSpectrum != null) {
            nrSpectrum = sens[sensIndex];
            sensIndex++;
        }
        if (transmittanceSpectra != null) {
            for (int d = 0; d < transmittanceSpectra.length; d++) {
                if (transmittanceSpectra[d] != null) {
                    transmittanceSpectra[d] = sens[sensIndex];
                    sensIndex++;
                }
            }
        }
        if (absorptionSpectra != null) {
            for (int d = 0; d < absorptionSpectra.length; d++) {
                if (absorptionSpectra[d] != null) {
                    absorptionSpectra[d] = sens[sensIndex];
                    sensIndex++;
                }
            }
        }
        if (single) {
            displayTable(true);
        }
    }

    /**
     * method bindParameter fetches the filmstack Parameter described by the variable
     * @param flm filmstack
     * @param var variable that describes the selected parameter
     * @return Parameter instance bound to the filmstack
     */
    private Parameter bindParameter(FilmStack flm, Variable var) {
        // Returns a live Parameter inside flm, so calling setValue on it changes flm directly. For
        // a thickness it returns the layer's own thickness parameter, set to the variable's
        // minimum. For an optical constant it replaces the layer's or substrate's material with a
        // new non-dispersive one built from the variable's minimum and its other component, then
        // returns that material's n or k. Errors are logged and give null.
        Parameter ref = null;
        Parameter flmParam = null;
        String varName;
        NoDispRI material;
        int layerNum;

        try {
            varName = var.getName();
            if (varName.startsWith(THICKNESS)) { // thickness variable
                // "Thickness" is nine characters long, so "Thickness2" leaves "2", which means
                // layer index 1.
                varName = varName.substring(9); // tip off "Thickness" part
                layerNum = Integer.parseInt(varName);
                ref = (flm.getLayer(layerNum - 1)).getThicknessParam();
                ref.setUnit(var.getUnit());
                ref.setValue(var.getMinValue());
                ref.setVariableType(THICKNESS);
            }
            else { // optical constant variable
                // "OptCnst" is seven characters long, so the single character after it is the
                // layer: "OptCnst0K" means the substrate and "OptCnst3N" means layer 3.
                layerNum = Integer.parseInt(var.getName().substring(7, 8));
                flmParam = null;

                // get correct optical constants members
                if (varName.endsWith("N")) {
                    material = new NoDispRI(new OptCnst(var.getUnit(), var.getMinValue(), var.getMinOC2()));
                    material.setUnit(var.getUnit());
                    flmParam = material.getN();
                } else {
                    material = new NoDispRI(new OptCnst(var.getUnit(), var.getMinOC2(), var.getMinValue()));
                    material.setUnit(var.getUnit());
                    flmParam = material.getK();
                }
                // The new material replaces whatever material was there, dispersive or not, so the
                // bound n or k holds at every wavelength.
                if (layerNum == 0) { // substrate
                    flm.setSubstrate(material); // if layerNum 0  its substrate
                } else { // layer
                    flm.getLayer(layerNum - 1).setMaterial(material);
                }
                ref = flmParam; // give back variable pointer to requested parameter
            }
        }
        catch (Exception e) {
            log.error("Problem getting reference to filmstack parameter", e);
        }
        return ref;
    }

    /**
     * method perturbSensVariable adds the sensitivity step to the sensitivity variable
     * @param flm FilmStack that should propagate through evaluator
     * @param w   current wavelength
     * @param a   current angle
     **/
    private void perturbSensVariable(FilmStack flm, Wavelength w, Angle a) {
        // Shifts the sensitivity variable by its step. A thickness is shifted in place on flm. An
        // optical constant is shifted by swapping in a non-dispersive material whose n or k is
        // moved at wavelength w. A wavelength or angle is shifted by changing the w or a object
        // itself. Exceptions are swallowed, leaving the value unshifted.
        String varName;

        try {
            varName = m_sensVar.getName();
            int unit = m_sensVar.getUnit();

            if (varName.startsWith(THICKNESS)) {
                int layernum = Integer.parseInt((m_sensVar.getName()).substring(9));
                Parameter param = (flm.getLayer(layernum - 1)).getThicknessParam();
                double actualValue = param.getValue();

                // The step is in m_sensVar's unit. When the parameter stores a different unit, the
                // step is converted through a Thickness first, e.g. a step in one unit becomes its
                // equivalent in the parameter's unit before being added.
                if (unit != param.getUnit()) {
                    Thickness tmpthick = new Thickness(unit, m_sensVar.step);
                    param.setValue(actualValue + tmpthick.getValue(param.getUnit()));
                }
                else {
                    param.setValue(actualValue + m_sensVar.step);
                }
            }
            else if (varName.startsWith(OPTICAL_CONSTANT)) {
                int layernum = Integer.parseInt(varName.substring(7, 8));

                // get correct optical constants members
                OptCnst oc = null;
                if (layernum == 0) { // substrate
                    oc = (flm.getSubstrate()).calOC(w);
                }
                else { // layer
                    oc = (flm.getLayer(layernum - 1)).getMaterial().calOC(w);
                }

                // n is the first component and k the second; only the chosen one moves, and the
                // other is passed through unchanged.
                if (varName.endsWith("N")) { // n
                    oc.setValue(unit, oc.getValue1(unit) + m_sensVar.step, oc.getValue2(unit));
                }
                else {
                    oc.setValue(unit, oc.getValue1(unit), oc.getValue2(unit) + m_sensVar.step);
                }

                // The shifted constant is frozen at its value for w, so restoreSensVariable must
                // put the original material back before the next point.
                NoDispRI ndisp = new NoDispRI(oc);
                if (layernum == 0) { // substrate            
                    flm.setSubstrate(ndisp);
                }
                else { // layer

                    flm.getLayer(layernum - 1).setMaterial(ndisp);

                }
            }
            else if (varName.equals(WAVELENGTH)) {
                // The caller's object is changed, so the caller must pass a copy rather than an
                // entry of m_fixedVar.
                w.setValue(unit, w.getValue(unit) + m_sensVar.step);
            }
            else if (varName.equals(ANGLE)) {
                a.setValue(unit, a.getValue(unit) + m_sensVar.step);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * method restoreSensVariable restore master variables to initial function call state 
     * @param flm evaluation FilmStack
     **/
    private void restoreSensVariable(FilmStack flm) {
        // Restores the thickness or material of the sensitivity variable from m_flm, which the
        // perturbation does not touch. Wavelength and angle need no restore, because every point
        // starts from a fresh copy of them.
        String varName = m_sensVar.getName();

        try {
            if (varName.startsWith(THICKNESS)) {
                int layernum = Integer.parseInt((m_sensVar.getName()).substring(9));
                double value = (this.m_flm.getLayer(layernum - 1)).getThickness();
                (flm.getLayer(layernum - 1)).setThickness(value);
            }
            else if (varName.startsWith(OPTICAL_CONSTANT)) {
                // The material is cloned from m_flm, so the working stack does not share an object
                // with the master stack.
                int layernum = Integer.parseInt(varName.substring(7, 8));
                if (layernum == 0) { // substrate
                    Material rindex = (Material) (m_flm.getSubstrate()).clone();
                    flm.setSubstrate(rindex);
                }
                else { // layer
                    Material rindex = (Material) (m_flm.getLayer(layernum - 1)).getMaterial().clone();
                    (flm.getLayer(layernum - 1)).setMaterial(rindex);
                }
            }
        }
        catch (Exception e) {
            log.error("Problem restoring filmstack", e);
        }
    }

    /**
     * method perturbFixedSensitivity 
     * Applies the sensitivity step when the sensitivity variable is not the swept variable
     * @param flm   FilmStack pointer
     */
    private void perturbFixedSensitivity(FilmStack flm) {
        if (m_sensVar.getName().equals(WAVELENGTH) || 
                m_sensVar.getName().equals(ANGLE)) {
            // A shifted copy of the fixed wavelength or angle replaces it in m_fixedVar. Every
            // point of the run then reads the shifted value.
            ParameterInter pi = ((ParameterInter) (m_fixedVar.get(m_sensVar.getName()))).copy();
            int unit = m_sensVar.getUnit();
            pi.setValue(unit, pi.getValue1(unit) + m_sensVar.step);
            m_fixedVar.put(m_sensVar.getName(), pi);
        }
        else {
            // A film parameter is shifted once on the working stack, at the fixed wavelength. The
            // angle is not needed to compute an optical constant, so null is passed.
            perturbSensVariable(flm, (Wavelength) (m_fixedVar.get(WAVELENGTH)), null);
        }
    }

    /**
     * method isResolutionActive
     * Check if any resolution is used
     */
    private boolean isResolutionActive() {
        // Both checks call methods on resolutionMap directly, so setResolutionMap must have been
        // called beforehand.
        boolean result = isWavelengthResolutionActive();
        if (!result) result = isAngleResolutionActive();
        return result;
    }
    
    /**
     * method isWavelengthResolutionActive
     * Check if wavelength resolution is used
     */
    private boolean isWavelengthResolutionActive() {
        boolean result = false;
        if (!resolutionMap.isEmpty()) {
            ResolutionMes rm = (ResolutionMes) (resolutionMap.get(WAVELENGTH));
            if ((rm != null) && (rm.isActive()  == true) ){
                result = true;
            }
        }
        return result;
    }
    
    /**
     * method isAngleResolutionActive
     * Check if angle resolution is used
     */
    private boolean isAngleResolutionActive() {
        boolean result = false;
        if (!resolutionMap.isEmpty()) {
            ResolutionMes rm = (ResolutionMes)(resolutionMap.get(ANGLE));
            if ( (rm != null) && (rm.isActive()  == true) ){
                result = true;
            }
        }
        return result;
    }
    
    /**
     * method generateSpectrum
     * Command for generation of spectrum data. Constructs valid ElliSpectrum item
     *
     * @param single  if true, displays the result table
     */
    public void generateSpectrum(boolean single) {
        // Sweeps m_var1 over its numPoints values on a clone of m_flm, evaluating the stack at
        // each point and appending to the spectra that prepareSpectra just created. The current
        // wavelength and angle come from the axis itself or from m_fixedVar. With an active
        // resolution, each evaluation returns several results that ResolutionUtility and
        // depolarizationAverager reduce. Normal-incidence spectra are evaluated separately at 0
        // degrees. An exception inside the sweep is logged and ends it, keeping the points added
        // so far.
        prepareSpectra();
        FilmStack workingFlm = null;
        Angle angle = null;
        ElliVariable tmpVar = null;
        FilmStack.Results[] evaluationResults = null;
        boolean isSpecialCase=false;
        String var1Name;
        String varSglName;


        angle = new Angle(Angle.DEGREE, 0); // default
        boolean singleAngle = false; // assume depolarization unimportant

        var1Name = m_var1.getName();
        
        // The special case covers a sensitivity variable that is the swept one, or wavelength
        // paired with an optical constant (constants are read at the current wavelength). There
        // the shift must be applied and undone at every point; otherwise a single shift before the
        // loop is enough.
        if(perturbingSensitivity){
            // decide if the perturbing variable is not the one that varies
            varSglName = m_sensVar.getName();
            if(varSglName.equals(ANGLE)) {
                angle.setValue(m_sensVar.getUnit(), m_sensVar.step);
            }
            
            if((var1Name.equals(varSglName)) || 
                (var1Name.equals(WAVELENGTH) && varSglName.startsWith(OPTICAL_CONSTANT)
                ||(varSglName.equals(WAVELENGTH) && var1Name.startsWith(OPTICAL_CONSTANT))
            )) {
            	isSpecialCase=true;
            }
        }
        
        // if no resolution mechanism is employed - first result only, other(s) rejected, no depolarization
        if (isResolutionActive()) {
            singleAngle = false;
        } 
        else {
            // Without a resolution, a single Results object is allocated once and refilled by
            // every evaluation.
            evaluationResults = new FilmStack.Results[1];
            evaluationResults[0] = new FilmStack.Results();
            singleAngle = true;
        }

        Parameter var1 = null;
        ParameterInter var1_ = null;
        workingFlm = null;
        try {
            // Working on a clone means binding and perturbing never touch m_flm.
            workingFlm = (FilmStack) m_flm.clone(); // work on a copy
        } catch (Exception e) {

        }
        String varName = m_var1.getName();
        
        // Wavelength and angle axes use a free ParameterInter; a film parameter is bound into the
        // working clone.
        if (varName.equals(SimulationCntrl.WAVELENGTH) ||
               varName.equals(SimulationCntrl.ANGLE)) {
            var1_ = (ParameterInter) (UtilsLeo.getInstance(varName));
            var1_.setValue(m_var1.getUnit(), m_var1.getMinValue());
        }
        else {
            var1 = bindParameter(workingFlm, m_var1); 
        }

        ParameterInter appendedVar;
        Angle a = null;
        Wavelength w = null;
        
        ParameterInter fixedSens = null;
        // The original fixed value is kept so it can be put back into m_fixedVar after the loop,
        // undoing perturbFixedSensitivity.
        if (perturbingSensitivity && !isSpecialCase) { // "simple" sensitivity
            fixedSens = (ParameterInter) (m_fixedVar.get(m_sensVar.getName()));
            perturbFixedSensitivity(workingFlm);
        }
        
        ResolutionUtility tmpUtil=null;
        // process sweep of first variable
        try {
            for (int m = 0; m < m_var1.numPoints; m++) {
                if (var1_ != null) {
                    var1_.setValue(m_var1.getUnit(), m_var1.getValue(m));
                    // The swept quantity is copied at every step, so a perturbation does not
                    // change var1_. The other quantity is read from m_fixedVar only on the first
                    // step, while it is still null.
                    if (var1_ instanceof Wavelength) {
                        w = (Wavelength) var1_.copy();
                    }
                    else if (var1_ instanceof Angle) {
                        a = (Angle) var1_.copy();
                    }
                    if (w == null) {
                        w = (Wavelength) (m_fixedVar.get(WAVELENGTH));
                    }
                    if (a == null) {
                        a = (Angle) (m_fixedVar.get(ANGLE));
                    }
                }
                else {
                    var1.setValue(m_var1.getValue(m));
                    w = (Wavelength) (m_fixedVar.get(WAVELENGTH));
                    // A copy of the fixed wavelength is used, so a wavelength shift in
                    // perturbSensVariable does not alter m_fixedVar.
                    if (w != null) w = new Wavelength(w);
                    a = (Angle) (m_fixedVar.get(ANGLE));
                }
                if (perturbingSensitivity && isSpecialCase){ // "special" sensitivity
                    perturbSensVariable(workingFlm, w, a);
                }
                // evaluate structure
                if (singleAngle) {
                    // Fills the single Results object in place for this wavelength and angle.
                    workingFlm.evaluate(evaluationResults[0], w, a);  
                }
                else { 
                    // run resolution mechanism on angle section or wavelength
                    if(isWavelengthResolutionActive()){ // run resolution mech for wavelength
                        // With both resolutions active, the wavelength results come first and the
                        // angle results follow; for example, 5 and 3 results give an array of 8.
                        evaluationResults = 
                            ((ResolutionMes) (resolutionMap.get(WAVELENGTH))).
                               evaluate(workingFlm, w, a);
                    }
                    if(isAngleResolutionActive()){ // run resolution mech for angle
                        if(!isWavelengthResolutionActive()){
                            evaluationResults = 
                                       ((ResolutionMes) (resolutionMap.get(ANGLE))).
                                             evaluate(workingFlm, w, a);
                        }
                        else{
                            FilmStack.Results[] resEvalAngle = 
                                ((ResolutionMes) (resolutionMap.get(ANGLE))).
                                    evaluate(workingFlm, w, a);
                            int resLen = resEvalAngle.length + evaluationResults.length;
                            FilmStack.Results[] tmpRes = new FilmStack.Results[resLen];
                            System.arraycopy(evaluationResults,0, tmpRes, 0, evaluationResults.length);
                            System.arraycopy(resEvalAngle,0, tmpRes, evaluationResults.length, 
                                               resEvalAngle.length);
                            evaluationResults= new FilmStack.Results[resLen];
                            System.arraycopy(tmpRes,0, evaluationResults, 0, tmpRes.length);
                        }
                    }
                }
                // create or update ResolutionUtility for multiple results
                if ( evaluationResults.length > 1) {
                    // The utility is created on the first multi-result point and then refreshed
                    // with each later point's results.
                    if (tmpUtil == null) { 
                        tmpUtil = new ResolutionUtility(evaluationResults, resolutionMap);
                    }
                    else{ 
                        tmpUtil.setData(evaluationResults); // results need to be updated every time
                    }
                }
                else if(tmpUtil != null) {
                        tmpUtil.setData(evaluationResults); // results need to be updated every time
                }
                
                 // append system-specific info for further display
                if (tmpUtil != null && systemConfig != null) {
                   tmpUtil.setSystemConfig(systemConfig);
                }
                // pack up results into ElliVariable 
                tmpVar = buildElliVariable(evaluationResults, 0, tmpUtil);
                appendedVar = null;
                if (var1_ != null) { // wavelength or angle
                    appendedVar = var1_.copy(); // copy current value into new instance
                    mainSpectrum.addPoint(appendedVar, tmpVar);
                } 
                else {
                    // Records the bound parameter's current value as the x value for this point.
                    appendedVar = var1.getVariableInstance();
                    mainSpectrum.addPoint(appendedVar, tmpVar);
                }

                // transmittance
                if ((transmittanceSpectra != null) && (transmittanceSpectra[0] != null)) {
                    tmpVar = buildElliVariable(evaluationResults, 2, tmpUtil);
                    transmittanceSpectra[0].addPoint(appendedVar, tmpVar);
                }
                
                // absorption parameters - only Ap + As for absorption case
                if ((absorptionSpectra != null) && ((absorptionSpectra[1] != null) || 
                    (absorptionSpectra[2] != null))) {
                    tmpVar = buildElliVariable(evaluationResults, 3, tmpUtil);
                    if (absorptionSpectra[1] != null){
                        absorptionSpectra[1].addPoint(appendedVar, tmpVar);
                    }
                    if (absorptionSpectra[2] != null){
                        absorptionSpectra[2].addPoint(appendedVar, tmpVar);
                    }
                }
                
                // normal incidence spectra (nr, nt, na) evaluated at angle 0
                if ((nrSpectrum != null) || (transmittanceSpectra != null &&
                    transmittanceSpectra[1] != null) ||
                    ((absorptionSpectra != null && absorptionSpectra[0] != null))) {
                    // Normal incidence reuses the same wavelength at 0 degrees, and runs through
                    // the resolution path when one is active.
                    if (singleAngle) {
                        workingFlm.evaluate(evaluationResults[0], w, 
                                            new Angle(Angle.DEGREE, 0));
                    }
                    else {  // run resolution mechanism
                        if(isWavelengthResolutionActive()){ // run resolution mech for wavelength
                            evaluationResults = 
                                ((ResolutionMes) (resolutionMap.get(WAVELENGTH))).
                                   evaluate(workingFlm, w, new Angle(Angle.DEGREE, 0));
                        }
                        if(isAngleResolutionActive()){ // run resolution mech for angle
                            if(!isWavelengthResolutionActive()){
                                evaluationResults = 
                                           ((ResolutionMes) (resolutionMap.get(ANGLE))).
                                                 evaluate(workingFlm, w, new Angle(Angle.DEGREE, 0));
                            }
                            else{
                                FilmStack.Results[] resEvalAngle = 
                                    ((ResolutionMes) (resolutionMap.get(ANGLE))).
                                        evaluate(workingFlm, w, new Angle(Angle.DEGREE, 0));
                                int resLen = resEvalAngle.length + evaluationResults.length;
                                FilmStack.Results[] tmpRes = new FilmStack.Results[resLen];
                                System.arraycopy(evaluationResults,0, tmpRes, 0, evaluationResults.length);
                                System.arraycopy(resEvalAngle,0, tmpRes, evaluationResults.length,
                                                   resEvalAngle.length);
                                evaluationResults= new FilmStack.Results[resLen];
                                System.arraycopy(tmpRes,0, evaluationResults, 0, tmpRes.length);
                            }
                        }
                    } 
                
                    // For an angle axis, every normal-incidence point is keyed at 0 degrees; for
                    // any other axis the current axis value is kept.
                    if (appendedVar instanceof Angle) { // normal incidence point
                        appendedVar = new Angle(Angle.DEGREE, 0);
                    }
                    if (nrSpectrum != null) {
                        tmpVar = buildElliVariable(evaluationResults, 0, tmpUtil);
                        nrSpectrum.addPoint(appendedVar, tmpVar);
                    }
                    
                    if (transmittanceSpectra != null &&
                        transmittanceSpectra[1] != null) {
                        tmpVar = buildElliVariable(evaluationResults, 2, tmpUtil);
                        transmittanceSpectra[1].addPoint(appendedVar, tmpVar);
                    }
                    
                    if (absorptionSpectra != null &&
                        absorptionSpectra[0] != null){
                        tmpVar = buildElliVariable(evaluationResults, 3, tmpUtil);
                        absorptionSpectra[0].addPoint(appendedVar, tmpVar);
                    }
                }

                // Undoes the per-point shift, so the next point starts from the original thickness
                // or material.
                if (perturbingSensitivity && isSpecialCase) {
                    restoreSensVariable(workingFlm);
                }
            }
        } 
        catch (Exception e) {
            log.error("Problem generating spectral data", e);
        }
        // Puts back the unshifted fixed wavelength or angle that perturbFixedSensitivity replaced.
        if (fixedSens != null) {
            m_fixedVar.put(m_sensVar.getName(), fixedSens);
        }
        
        if (single) {
           displayTable(false);
        }
    }

    /**
     * method displayTable
     * Passes the spectra, filmstack, selected parameters and units to a modal EvalTableDialog
     * @param sensitivity if true the spectra hold sensitivity data
     */
    public void displayTable(boolean sensitivity) {
        // Keys "0" to "3" hold the main spectrum, normal reflectance, the transmittance array and
        // the absorption array; absent entries are left out.
        HashMap desiredSpectra = new HashMap();

        desiredSpectra.put("0", mainSpectrum);
        if (nrSpectrum != null) desiredSpectra.put("1", nrSpectrum);
        if (transmittanceSpectra != null) desiredSpectra.put("2", transmittanceSpectra);
        if (absorptionSpectra != null) desiredSpectra.put("3", absorptionSpectra);
        
        // The dialog receives m_flm, the master stack, rather than the working clone used for
        // evaluation.
        EvalTableDialog etDialog = new EvalTableDialog(UtilsLeo.getFrame(), true); // modal dialog
        etDialog.setFilmstack(m_flm);

        // Significant digits come from the first axis for plain data and from the sensitivity
        // variable for sensitivity results.
        if (!sensitivity) {
            etDialog.setEvalData(desiredSpectra, m_selectedParam, m_var1.getUnit(), m_var1.getSignDigit(), sensitivity);
        }
        else { // if sensitivity 
            etDialog.setEvalData(desiredSpectra, m_selectedParam, m_var1.getUnit(), m_sensVar.getSignDigit(), sensitivity);
        }
        UtilsLeo.centerDialog(etDialog); 
        etDialog.setVisible(true);
    }
}
