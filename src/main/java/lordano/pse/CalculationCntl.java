/*
 * Runs a sequential error-estimation pass over every parameter combination of the result
 * conditions. Callers must invoke prepareData, then calculate, then calcResults. prepareData binds
 * the result variables to film-stack parameters and sizes the result set; calculate steps the
 * ParameterSetCreator through its combinations, storing one SpecData per step. calcResults replays
 * the same sequence and runs a pooled PointErrorEstimator on each stored data set against the
 * shared points Vector. The volatile stopped flag, set by stopCalculation, ends either loop early.
 */
package lordano.pse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Store.DbManager;
import lordano.utils.GenericObjectsPool;
import lordano.utils.Handler;
import lordano.utils.Sorter;
import lordano.utils.UtilsLeo;

/**
 * Main poor's man calculation, single threaded, sequential.
 */
public class CalculationCntl
{
    private static Category log = Category.getInstance(CalculationCntl.class);
    private SpecDefinition spec;
    private CalcConditions conditions;
    private FilmStack filmStack;
    private Vector generatedData;
    private ErrorsResultSet resultsSet;
    /**
     * volatile so that a stop requested from another thread is seen by the running loops without
     * synchronization.
     */
    private volatile boolean stopped = false;
    ResultsConditions resultConditions;
    ParameterSetCreator parameterSetCreator;

    public CalculationCntl(
        SpecDefinition spec,
        CalcConditions conditions,
        FilmStack filmStack,
        ResultsConditions resultConditions)
    {
        this.spec = spec;
        this.conditions = conditions;
        this.filmStack = filmStack;
        this.resultConditions = resultConditions;
    }

    public void stopCalculation()
    {
        stopped = true;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * Returns the variables whose name contains "@" and whose wavelength has no match in the spec,
     * as {name, wavelength} rows; returns null, not an empty list, when nothing is missed.
     */
    public Collection checkOCMatch()
    {
        Wavelength[] oc_wavelengths = null;
        Variable[] variables = resultConditions.getVariables();
        String varName;
        ArrayList missedList = null;
        double wavelength;
        Wavelength w;
        boolean match;
        for (int i = 0; i < variables.length; i++)
        {
            varName = variables[i].getName();
            if (varName.indexOf("@") != -1)
            {
                // The spec's wavelengths are read once, and only if at least one variable name
                // carries an "@".
                if (oc_wavelengths == null)
                {
                    // load wavelengths
                    oc_wavelengths = (Wavelength[]) spec.getAllWavelengths().toArray(new Wavelength[0]);
                }
                // The wavelength is the text after the first "@" up to but excluding the name's
                // final character, parsed as a number and treated as angstroms.
                wavelength =
                    UtilsLeo.stringToDouble(
                        varName.substring(
                            varName.indexOf("@") + 1,
                            varName.length() - 1));
                
                w = new Wavelength(Wavelength.ANGSTROM, wavelength);
                match = Sorter.findWavelengthMatch(w, oc_wavelengths);
                if (!match)
                {
                    String[] row = new String[2];
                    row[0] = varName;
                    // The reported value is passed through trimDoubleToString with 2 as the digit
                    // count.
                    row[1] = UtilsLeo.trimDoubleToString(w.getValue(Wavelength.ANGSTROM), 2);
                    if (missedList == null)
                    {
                        missedList = new ArrayList();
                    }
                    missedList.add(row);
                }
            }
        }
        return missedList;
    }

    /**
     * Fills parameters in place so that parameters[i] is the film-stack parameter named like
     * variables[i]; the array must be at least as long as variables.
     */
    private void bindParameters(Variable[] variables, Parameter[] parameters)
    {
        int len = variables.length;
        for (int i = 0; i < len; i++)
        {
            parameters[i] = filmStack.getParameterByName(variables[i].getName(), true);
            log.info(
                new StringBuffer()
                    .append("Parameter# ")
                    .append(i)
                    .append(", ")
                    .append( parameters[i].getName())
                    .toString());
        }
    }

    private String[] getCalcParameterNames()
    {
        // Names come out in the order that getCalcParameters returns them.
        ArrayList params = filmStack.getCalcParameters();
        int size = params.size();
        String[] names = new String[size];
        for (int i = 0; i < size; i++)
        {
            names[i] = ((Parameter) params.get(i)).getName();
        }
        return names;
    }

    public void prepareData()
    {
        Variable[] variables = resultConditions.getVariables();
        Parameter[] parameters = new Parameter[variables.length];
        bindParameters(variables, parameters);
        parameterSetCreator = new ParameterSetCreator(variables, parameters);

        // The result set is sized to the creator's total number of combinations. Parameter names
        // come from the result conditions when aggregated, otherwise from the film stack's
        // calculated parameters.
        resultsSet =
            new ErrorsResultSet(resultConditions, parameterSetCreator.getTotalNumber());
        if (resultConditions.isAggregate())
        {
            Set paramSet = resultConditions.getCalcParamNames();
            String[] paramNames = new String[paramSet.size()];
            paramSet.toArray(paramNames);
            resultsSet.setParamNames(paramNames);
        }
        else
            resultsSet.setParamNames(getCalcParameterNames());

        // The size given here is only the initial capacity; calculate fills the Vector.
        generatedData = new Vector(parameterSetCreator.getTotalNumber());
    }

    public void calculate()
    {
        SpecDataGenerator dataGen = new SpecDataGenerator(filmStack);
        SpecData myData = null;
        
        // Order matters: generatedData entry i and counter entry i both belong to the i-th
        // combination produced by next(), and calcResults relies on this when it replays the
        // sequence.
        while (parameterSetCreator.hasMore() && !stopped)
        {
             // 1. Generate data
            parameterSetCreator.next();
            // Generated after next(), so the data belongs to the combination just stepped to.
            myData = dataGen.generateDataSet(spec);
            // 2. Save Data
            generatedData.add(myData);
            // 3. Save Counter
            resultsSet.addCounter(parameterSetCreator.getCounterStatus());
        }
    }

    public ErrorsResultSet getResultsSet()
    {
        return resultsSet;
    }

     /**
     * Calculate Results using generated data
     */
    public Vector calcResults()
    {
        // memory management
        Runtime rt = Runtime.getRuntime();
        log.info("Free memory= " + rt.freeMemory() / 1000 + " KB");
        // A garbage collection is requested before the estimation loop, and free memory is logged
        // in units of 1000 bytes before and after it.
        rt.gc();
        log.info("After cleanup, Free memory= " + rt.freeMemory() / 1000 + " KB");

        log.info("Started calculation");
        PointErrorEstimator estimator;
        // The loop bound is the number of data sets actually generated, so after an early stop in
        // calculate only those points are estimated.
        int size = generatedData.size();
        Vector points = resultsSet.getPoints();
        SpecData data;
        // Resetting, then calling next() once per data set, keeps the creator on the same
        // combination that produced generatedData entry i.
        parameterSetCreator.reset();
        Object key = null;
        for (int i = 0; i < size; i++)
        {
            parameterSetCreator.next();
            estimator = (PointErrorEstimator)GenericObjectsPool.instance().getObject("2");
            data = (SpecData) generatedData.get(i);
            // Each estimator gets index i and the shared points Vector; the Vector returned below
            // is that same object.
            estimator.setData(data, filmStack, conditions, i, points);
            estimator.run();
            // On a stop, the current estimator is not handed back to the pool under key "2".
            if (stopped)
                break;
            // return estimator to the pool
            GenericObjectsPool.instance().returnObject(estimator, "2");

        }
        // the filmstack gets its values back
        parameterSetCreator.reset();
        return points;
    }

    public int getNumberGeneratedPoints()
    {
        return generatedData.size();
    }

    public void clear()
    {
        // After clear, prepareData must run again before calculate, calcResults or
        // getNumberGeneratedPoints, because generatedData is null.
        if (generatedData != null)
            generatedData.clear();
        generatedData = null;
    }
    

    /**
     * Runs the whole pipeline on a stored film stack and times it. The setup uses a spec from 300
     * to 900 with 100 points, 20 trials, two thickness variables of 5 points each, and two
     * calculated thickness parameters.
     */
    public static void main(String args [])
    {
        Handler.instance().configureLog();
        FilmStack filmStack = (FilmStack)DbManager.instance().getItem("Filmstack", "ono_80");
        SpecDefinition spec = new SpecDefinition();
        Variable wave = new Variable("Wavelength");
        wave.setUnit(1);
        wave.setMinValue(300.0, 1);
        wave.setMaxValue(900.0, 1);
        wave.numPoints = 100;
        Variable angle = new Variable("Angle");
        angle.setMinValue(70.0, 1);
        int[] tilt = new int[2];
        tilt[0] = 3;
        tilt[1] = 4;

        CalcConditions calcConditions = new CalcConditions();
        calcConditions.setTrials(20);
        Variable var1 = new Variable("1_Thickness");
        var1.setUnit(0);
        var1.setMinValue(10.0, 0);
        var1.setMaxValue(50.0, 0);
        var1.numPoints = 5;
        Variable var2 = new Variable("2_Thickness");
        var2.setUnit(0);
        var2.setMinValue(50.0, 0);
        var2.setMaxValue(100.0, 0);
        var2.numPoints = 5;
        ResultsConditions resultsConditions = new ResultsConditions();
        resultsConditions.addVariable(var1);
        resultsConditions.addVariable(var2);
        resultsConditions.addCalcParameter(var1.getName(), var1.getMinValue(), 2.0);
        resultsConditions.addCalcParameter("3_Thickness", 50.0, 2.0);
        CalculationCntl calcCntl =
            new CalculationCntl(spec, calcConditions, filmStack, resultsConditions);
        // Both calculated parameters are also flagged on the film stack itself.
        filmStack.getParameterByName(var1.getName(), true).setCalculate(true);
        filmStack.getParameterByName("3_Thickness", true).setCalculate(true);

        long start = System.currentTimeMillis();

        // ** Prepare Data **//
        calcCntl.prepareData();
        // Generate data
        calcCntl.calculate();

        // Calculate results
        Vector points = calcCntl.calcResults();

        long stop = System.currentTimeMillis();
        log.info("Total time: " + String.valueOf(stop - start) + " ms");

        // Print results
        int size = points.size();
        ErrorPointStats pt;
        // The number of output columns is taken from the first point, so at least one point must
        // exist.
        int length = ((ErrorPointStats)points.get(0)).getMax().length;
        for (int i = 0; i < size; i++)
        {
            pt = (ErrorPointStats)points.get(i);
            for (int j = 0; j < length; j++)
                log.info(
                    "Result: "
                        + i
                        + "("
                        + j
                        + ")"
                        + "Max="
                        + pt.getMax()[j]
                        + " Avg= "
                        + pt.getAvg()[j]);
        }

        // Get Statistics
        log.info("Get Spec compliance statistics");
        // The worst and best spec-compliance figures from the result set are logged last.
        double worse = calcCntl.resultsSet.getWorseWithinSpec();
        double best = calcCntl.resultsSet.getBestWithinSpec();
        log.info("Worse Within Spec: " + worse);
        log.info("Best Within Spec: " + best);

    }
}
