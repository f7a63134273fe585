/*
 * Evaluates and fits a private copy of the film stack to estimate how well its calculated
 * parameters can be determined. Spectra are prepared one at a time: initVar, setFixedVariable and
 * setParamList fill the pending fields, and addSpec stores a snapshot of them. setErrors supplies
 * one error table per spectrum, in the same order as the spectra. estimateMaxErrors changes values
 * in m_flm while it runs: it sets the varied parameter and lets the fits move the calculated ones.
 * Its finally block puts those values back.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import cern.jet.random.AbstractDistribution;

import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.MarquardtZeroMatrixException;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.pse.RandomGenCreator;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

/**
 * Model of the error estimation: a copy of the film stack, a list of synthetic spectra (measured
 * quantities, spectral and fixed variable, the errors of the quantities) and the noise model.
 * estimateMaxErrors simulates each spectrum, adds noise, fits the calculated parameters of the
 * stack from their nominal values and records the largest and the average deviation over the
 * trials, for every value of one varied stack parameter.
 */
public class SpecGeneratorMgr
{
    private static Category logger = Category.getInstance(SpecGeneratorMgr.class.getName());

    /** Variable names by index, as the dialog's variable combos list them. */
    private static final String[] VAR_NAMES = {"Wavelength", "Angle"};

    /**
     * The stack whose parameters estimateMaxErrors sets, fits and resets.
     */
    private FilmStack m_flm;
    private RandomGenCreator m_creator = new RandomGenCreator();
    /**
     * Passed to MarqControl.setConfLevel for every fit of an estimation.
     */
    private int m_confIndex = 1;

    // the spectrum being prepared
    private Variable m_var;
    private Variable m_fixVar;
    /**
     * Quantity names of the pending spectrum; addSpec hands this Vector to the new Spec and starts
     * a fresh one.
     */
    private Vector m_paramList = new Vector();

    // prepared spectra: Spec entries; errors by spectrum index (Hashtable name -> String)
    private Vector m_specs = new Vector();
    /**
     * Indexed in parallel with m_specs and may be shorter; missing entries mean zero error for
     * every quantity of that spectrum.
     */
    private myVector m_errors;

    private ErrorSpectrum m_errSpectrum;
    /**
     * Replaced by each simulate call, so it holds the points of the last column simulated, one
     * entry per point of every spectrum.
     */
    private List m_wavelengths = new ArrayList();

    private class Spec
    {
        Vector params;
        Variable var;
        Variable fixVar;
    }

    public SpecGeneratorMgr(FilmStack flm)
    {
        try
        {
            // Working on a clone keeps the fits and value changes of an estimation away from the
            // caller's stack.
            m_flm = (FilmStack) flm.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // If cloning fails, the caller's stack is shared and changed during estimations,
            // though its values are restored when each ends.
            m_flm = flm;
        }
        // Default setup: a wavelength sweep at a fixed angle of 70 in unit 1.
        initVar(0);
        setFixedVariable(1, 70.0, 1);
    }

    public FilmStack getFilmstack()
    {
        return m_flm;
    }

    /** A fresh spectral variable: 0 wavelength (300-800 nm), 1 angle (45-75 degrees). */
    public Variable initVar(int index)
    {
        // index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException from
        // VAR_NAMES.
        m_var = new Variable(VAR_NAMES[index]);
        m_var.setID(VAR_NAMES[index]);
        if (index == 0)
        {
            m_var.setMinValue(300.0, 1);
            m_var.setMaxValue(800.0, 1);
        }
        else
        {
            m_var.setMinValue(45.0, 1);
            m_var.setMaxValue(75.0, 1);
        }
        return m_var;
    }

    public Variable getVariable()
    {
        return m_var;
    }

    public Variable getFixedVar()
    {
        return m_fixVar;
    }

    public void setFixedVariable(int index, double value, int unit)
    {
        m_fixVar = new Variable(VAR_NAMES[index]);
        m_fixVar.setID(VAR_NAMES[index]);
        // Min and max are equal and numPoints is 1, so the variable holds a single value; simulate
        // reads it through getMinValue.
        m_fixVar.setMinValue(value, unit);
        m_fixVar.setMaxValue(value, unit);
        m_fixVar.numPoints = 1;
    }

    /** The errors of the spectra, one Hashtable (quantity name -> error text) per spectrum. */
    public void setErrors(myVector errors)
    {
        m_errors = errors;
    }

    public void setParamList(String[] params)
    {
        // A new Vector is needed because the previous one may already belong to an added Spec.
        m_paramList = new Vector();
        for (int i = 0; i < params.length; i++)
            m_paramList.add(params[i]);
    }

    public void setParamList(Vector params)
    {
        m_paramList = new Vector(params);
    }

    public Vector getParametersList()
    {
        return m_paramList;
    }

    /** Adds the spectrum being prepared and returns its name. */
    public String addSpec()
    {
        Spec s = new Spec();
        s.params = m_paramList;
        // The Variables are copied so later edits of m_var or m_fixVar leave this spectrum
        // unchanged.
        s.var = new Variable(m_var);
        s.fixVar = new Variable(m_fixVar);
        m_specs.add(s);
        m_paramList = new Vector();
        // The number is the list size after adding, so numbers follow position and can repeat
        // after removeSpec.
        return "Spec" + m_specs.size() + ": " + s.var.getName() + " "
                + UtilsLeo.trimDoubleToString(s.var.getMinValue(), 1) + "-"
                + UtilsLeo.trimDoubleToString(s.var.getMaxValue(), 1) + " at "
                + s.fixVar.getName() + " " + UtilsLeo.trimDoubleToString(s.fixVar.getMinValue(), 1);
    }

    public void removeSpec(int index)
    {
        m_specs.remove(index);
        // The error list can be shorter than the spectrum list, so it is trimmed only when it has
        // an entry at index.
        if (m_errors != null && index < m_errors.size())
            m_errors.remove(index);
    }

    public Vector getParamList(int index)
    {
        return ((Spec) m_specs.get(index)).params;
    }

    public Variable getIndexedVariable(int index)
    {
        return ((Spec) m_specs.get(index)).var;
    }

    public Variable getIndexedFixedVariable(int index)
    {
        return ((Spec) m_specs.get(index)).fixVar;
    }

    public int getConfIndex()
    {
        return m_confIndex;
    }

    public void setConfIndex(int index)
    {
        m_confIndex = index;
    }

    public RandomGenCreator getGeneratorCreator()
    {
        return m_creator;
    }

    public int getRandomType()
    {
        return m_creator.getRandomType();
    }

    public void setRandomType(int type)
    {
        m_creator.setRandomType(type);
    }

    public int getMixType()
    {
        return m_creator.getMixType();
    }

    public void setMixType(int type)
    {
        m_creator.setMixType(type);
    }

    public void setCauchyCutOf(double cut)
    {
        m_creator.setCauchyCutOf(cut);
    }

    /** The parameters of the stack marked for calculation. */
    public Vector createParameters()
    {
        Vector v = new Vector();
        // The returned Parameters are the stack's own objects, so a fit that moves them moves the
        // stack's values.
        for (Enumeration en = m_flm.parameters(); en.hasMoreElements();)
        {
            Parameter p = (Parameter) en.nextElement();
            if (p.isCalculate())
                v.add(p);
        }
        return v;
    }

    public ErrorSpectrum getErrSpectrum()
    {
        return m_errSpectrum;
    }

    /** The wavelengths of the synthetic points of the last estimation. */
    public List getWavelengthsList()
    {
        return m_wavelengths;
    }

    /**
     * For each value of varParam (a stack parameter, by its ID), runs the trials and stores per
     * calculated parameter the largest and the average absolute deviation of the fit.
     */
    public void estimateMaxErrors(Variable varParam, int trials) throws LordaNoException
    {
        Vector calc = createParameters();
        if (calc.isEmpty())
            throw new LordaNoException("Error estimation", "Select calculated parameters",
                    "No parameters are calculated");
        if (m_specs.isEmpty())
            throw new LordaNoException("Error estimation", "Add spectra before the estimation",
                    "No spectra are prepared");
        // The lookup uses the ID of varParam, not its name.
        Parameter varied = m_flm.getParameterByName(varParam.getID(), true);
        if (varied == null)
            throw new LordaNoException("Error estimation",
                    "The varied parameter is not in the filmstack", "Unknown parameter " + varParam.getID());
        int nCalc = calc.size();
        double[] nominal = new double[nCalc];
        for (int j = 0; j < nCalc; j++)
            nominal[j] = ((Parameter) calc.get(j)).getValue();
        double variedStart = varied.getValue();
        m_errSpectrum = new ErrorSpectrum(varParam);
        m_creator.setTrials(trials);
        MarqControl control = new MarqControl();
        control.setConfLevel(m_confIndex);
        try
        {
            // Each point of varParam is one column of the error spectrum.
            for (int col = 0; col < varParam.numPoints; col++)
            {
                varied.setValue(varParam.getValue(col));
                // Nominals are read again after setting the varied value, so a varied parameter
                // that is also calculated takes the column value as its nominal.
                for (int j = 0; j < nCalc; j++)
                    nominal[j] = ((Parameter) calc.get(j)).getValue();
                // Names and nominal values are recorded once; the j index of addError and
                // addAvgError follows this order.
                if (col == 0)
                    for (int j = 0; j < nCalc; j++)
                        m_errSpectrum.addNominalValue(((Parameter) calc.get(j)).getName(), nominal[j]);
                // Noise-free points are simulated once per column and shared by all trials, with
                // fresh noise each trial.
                Vector clean = simulate();
                double[] max = new double[nCalc];
                double[] sum = new double[nCalc];
                for (int t = 0; t < trials; t++)
                {
                    AbstractDistribution gen = m_creator.getRandGenerator();
                    Vector noisy = new Vector(clean.size());
                    for (int i = 0; i < clean.size(); i++)
                        noisy.add(addNoise((Object[]) clean.get(i), gen));
                    // The fit starts from the nominal values because each trial resets them at its
                    // end.
                    ElliFitFunc func = new ElliFitFunc(m_flm, noisy);
                    Marquardt marq = new Marquardt();
                    marq.setMarqCtrl(control);
                    marq.fitTo(func);
                    for (int j = 0; j < nCalc; j++)
                    {
                        Parameter p = (Parameter) calc.get(j);
                        // Example: nominal 100 and fitted values 101.5 and 99 over two trials give
                        // d 1.5 and 1, so max is 1.5 and the average is 1.25.
                        double d = Math.abs(p.getValue() - nominal[j]);
                        max[j] = Math.max(max[j], d);
                        sum[j] += d;
                        // Without this reset, the next trial would start from the last fit, and
                        // the next column's nominal read would pick up fitted values.
                        p.setValue(nominal[j]);
                    }
                }
                for (int j = 0; j < nCalc; j++)
                {
                    m_errSpectrum.addError(max[j], j);
                    m_errSpectrum.addAvgError(sum[j] / trials, j);
                }
            }
        }
        catch (MarquardtZeroMatrixException e)
        {
            // A singular matrix in any trial stops the whole estimation; the finally block still
            // restores the values.
            throw new LordaNoException("Error estimation",
                    "Calculated parameters cannot be determined", e.getInfo());
        }
        finally
        {
            // Restores the nominals of the last column reached, then the varied parameter's start
            // value.
            for (int j = 0; j < nCalc; j++)
                ((Parameter) calc.get(j)).setValue(nominal[j]);
            varied.setValue(variedStart);
        }
    }

    /** ElliPt format of a measured quantity; -1 if it cannot be simulated. */
    private static int format(String name)
    {
        // names and formats are parallel arrays; the two literal "Normal" names map to the same
        // total formats as the labelled ones.
        String[] names = {ElliDerivConstants.PSI_LBL, ElliDerivConstants.DELTA_LBL,
                ElliDerivConstants.COS_LBL, ElliDerivConstants.TAN_LBL, ElliDerivConstants.X_LBL,
                ElliDerivConstants.Y_LBL, ElliDerivConstants.R_LBL, ElliDerivConstants.RP_LBL,
                ElliDerivConstants.RS_LBL, ElliDerivConstants.T_LBL, ElliDerivConstants.TP_LBL,
                ElliDerivConstants.TS_LBL, ElliDerivConstants.NR_LBL, "Normal Reflectance",
                ElliDerivConstants.NT_LBL, "Normal Transmittance"};
        int[] formats = {ElliPt.PSI, ElliPt.DEL, ElliPt.COS_DEL, ElliPt.TAN_PSI, ElliPt.X, ElliPt.Y,
                ElliPt.R_TOT, ElliPt.R_P, ElliPt.R_S, ElliPt.T_TOT, ElliPt.T_P, ElliPt.T_S,
                ElliPt.R_TOT, ElliPt.R_TOT, ElliPt.T_TOT, ElliPt.T_TOT};
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return formats[i];
        // simulate skips quantities with -1 and logs a warning.
        return -1;
    }

    private static boolean isNormal(String name)
    {
        // Quantities caught here are evaluated at normal incidence, angle 0.
        return name.equals(ElliDerivConstants.NR_LBL) || name.equals(ElliDerivConstants.NT_LBL)
                || name.startsWith("Normal");
    }

    /** Intensity formats hold amplitudes; their errors are given in percent of intensity. */
    private static boolean isIntensity(int format)
    {
        return format == ElliPt.R_TOT || format == ElliPt.R_P || format == ElliPt.R_S
                || format == ElliPt.T_TOT || format == ElliPt.T_P || format == ElliPt.T_S;
    }

    /** Noise-free points of all spectra, each as {ElliPt, error}. */
    private Vector simulate()
    {
        Vector points = new Vector();
        m_wavelengths = new ArrayList();
        FilmStack.Results res = new FilmStack.Results();
        for (int s = 0; s < m_specs.size(); s++)
        {
            Spec spec = (Spec) m_specs.get(s);
            // A spectrum without an error table gets an empty one, so all its errors become 0.
            Hashtable errors = (m_errors != null && s < m_errors.size())
                    ? (Hashtable) m_errors.get(s) : new Hashtable();
            // A spectral variable named Wavelength sweeps wavelength at the fixed angle; any other
            // name sweeps the angle at the fixed wavelength.
            boolean wlSweep = spec.var.getName().equals(VAR_NAMES[0]);
            for (int i = 0; i < spec.var.numPoints; i++)
            {
                Wavelength w = wlSweep ? new Wavelength(spec.var.getUnit(), spec.var.getValue(i))
                        : new Wavelength(spec.fixVar.getUnit(), spec.fixVar.getMinValue());
                Angle a = wlSweep ? new Angle(spec.fixVar.getUnit(), spec.fixVar.getMinValue())
                        : new Angle(spec.var.getUnit(), spec.var.getValue(i));
                // Added once per point, however many quantities are simulated or skipped there.
                m_wavelengths.add(w);
                for (int k = 0; k < spec.params.size(); k++)
                {
                    String name = (String) spec.params.get(k);
                    int f = format(name);
                    if (f < 0)
                    {
                        logger.warn("Quantity " + name + " is not simulated");
                        continue;
                    }
                    Angle aoi = isNormal(name) ? new Angle(Angle.DEGREE, 0.0) : a;
                    // res is reused, so it must be read right after each evaluate.
                    m_flm.evaluate(res, w, aoi);
                    // Formats numerically below ElliPt.T_TOT are built from rp and rs, the others
                    // from tp and ts.
                    ElliPt pt = f < ElliPt.T_TOT ? new ElliPt(res.getrp(), res.getrs(), f, aoi, w)
                            : new ElliPt(res.gettp(), res.getts(), f, aoi, w);
                    String err = (String) errors.get(name);
                    // A missing error gives e = 0, so addNoise leaves the value unchanged and sets
                    // no SD.
                    double e = err == null ? 0 : UtilsLeo.stringToDouble(err);
                    points.add(new Object[] {pt, new Double(e)});
                }
            }
        }
        return points;
    }

    private static ElliPt addNoise(Object[] clean, AbstractDistribution gen)
    {
        ElliPt pt = (ElliPt) clean[0];
        double e = ((Double) clean[1]).doubleValue();
        int f = pt.getUnit();
        double v = pt.getValue();
        double noisy, sd;
        if (isIntensity(f))
        {
            // Noise is added to the intensity v² and then turned back into an amplitude. Example:
            // v = 0.5, e = 1 and a draw of 0.2 give i = 0.25 + 0.002 = 0.252, so the noisy value
            // is about 0.502; negative intensities are clipped to 0.
            double i = Math.max(v * v + e / 100.0 * gen.nextDouble(), 0);
            noisy = Math.sqrt(i);
            // Converts the intensity error to an amplitude error, since dI = 2v·dv. With v = 0.5
            // and e = 1, sd = 0.01 / 1 = 0.01. The 1e-3 floor keeps the division finite when v is
            // zero.
            sd = e / 100.0 / (2.0 * Math.max(v, 1.0e-3));
        }
        else
        {
            // Angle-type and other non-intensity formats take additive noise scaled by e.
            noisy = v + e * gen.nextDouble();
            sd = e;
        }
        ElliPt p = new ElliPt(noisy, f, pt.getAngle(), pt.getWavelength());
        // A zero SD is not set, so the point keeps whatever SD ElliPt gives it by default.
        if (sd > 0)
            p.setSD(sd);
        return p;
    }
}
