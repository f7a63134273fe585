package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import lordano.core.Math.MarqFitFunc;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.core.Math.VariableUtil;

public class MultiFitFunc
    implements MarqFitFunc
{
    private FilmStack[] filmStacks;  // We want to fit to this stack
    /**
     * One list of ElliPt per stack, indexed like filmStacks.
     */
    private List[] observedData;
    /**
     * Parallel to observedData: entry j of list i holds the modelled value for observed point j of
     * stack i.
     */
    private List[] bestFitData;
    private List parameters; // The parameters we fit
    /**
     * Counts the parameters each stack added to the fit; a parameter shared with an earlier stack
     * is counted only for that earlier stack.
     */
    private int[] paramCountPerStack;
    private boolean stopped;
    private boolean isotropic;
    private double[] savedValues;
    private double[] savedValues2;


    /**
     * observedData must be assigned before copyPoints, which reads it to size the buffer.
     */
    public MultiFitFunc(FilmStack[] stacks, List[] points)
    {
        filmStacks = stacks;
        observedData = points;
        copyPoints();
        setParameters(stacks);
        isotropic = false;
    }

    /**
     * Makes a deep copy of the observed data passed into the function
     */
    private void copyPoints()
    {
        bestFitData = new List[observedData.length];
        for(int i = 0; i < bestFitData.length; i++)
        {
            bestFitData[i] = new ArrayList();
            for(Iterator it = observedData[i].iterator(); it.hasNext(); )
            {
                bestFitData[i].add(new ElliPt((ElliPt)it.next()));
            }
        }
    }

    /**
     * Total residual count; the deltas array given to calcResiduals needs at least this many
     * slots.
     */
    public int getNumberObserved()
    {
        int count = 0;
        for(int i = 0; i < observedData.length; i++)
        {
            count += observedData[i].size();
        }
        return count;
    }

    public int getNumberParam()
    {
        return parameters.size();
    }


    /**
     * Each residual is sqrt(weight)*(model-observed)/SD; for weight 4, model 10.5, observed 10 and
     * SD 0.5 it is 2*0.5/0.5 = 2. jacobianElements is left untouched and the method always returns
     * false.
     */
    public boolean calcResiduals(double[] deltas, double[][] jacobianElements)
    {
        // Calculate values with the current parameters and compare to observed.
        // Residuals are laid out stack after stack:
        //   [stack0: point0, point1, ...  stack1: point0, point1, ...]
        FilmStack.Results result = new FilmStack.Results();
        // Offset of the current stack's first residual; with stacks of 3 and 5 points, the second
        // stack writes slots 3 to 7.
        int resultsIndex = 0;
        ElliPt elliPt = null;
        for(int stackIndex = 0; stackIndex < filmStacks.length; stackIndex++)
        {
            int pointsPerStack = observedData[stackIndex].size();
            for(int pointIndex = 0; pointIndex < pointsPerStack; pointIndex++)
            {
                elliPt = (ElliPt)observedData[stackIndex].get(pointIndex);
                filmStacks[stackIndex].evaluate(result, elliPt.getWavelength(),
                                                elliPt.getAngle());
                ElliPt eBestPt = (ElliPt)bestFitData[stackIndex].get(pointIndex);
                // units below 11 use reflection coefficients, the others transmission
                if(elliPt.getUnit()<11){
                     eBestPt.setValue(elliPt.getUnit(),result.getrp(),result.getrs(),elliPt.getBidrant());
                }
                else{
                    eBestPt.setValue(elliPt.getUnit(), result.gettp(), result.getts(),elliPt.getBidrant());
                }
                deltas[resultsIndex+pointIndex] = Math.sqrt(elliPt.getWeight())*(eBestPt.getValue()-elliPt.getValue())/elliPt.getSD();
            }
            resultsIndex += pointsPerStack; // update count for next stack
        }

        return false;
    }


  /**
   * Values follow the order of the parameters list: stack order, then each stack's enumeration
   * order.
   */
  public void getParams(double[] params)
  {
    for(int i = 0; i < parameters.size(); i++)
    {
      params[i] = ((Parameter)parameters.get(i)).getValue();
    }
  }

  /**
   * Confidence limits are matched to parameters by index, then dependent calculated parameters are
   * refreshed from the fitted ones.
   */
  public void updateParameters(double[] confLimits)
  {
    for(int i = 0; i < confLimits.length; i++)
      ((Parameter)parameters.get(i)).setConfLimit(confLimits[i]);
    VariableUtil.updateCalcParameters(parameters);
  }

  public List getParameters()
  {
    return parameters;
  }

  public String[] getParameterNames(){
    String ret[] = new String[parameters.size()];
    for(int i = 0; i < ret.length; i++)
      ret[i] = ((Parameter)parameters.get(i)).getName();
    return ret;
  }

  public void setParam(int i, double d)
  {
    ((Parameter)parameters.get(i)).setValue(d);
  }

  /**
   * Each row of consts needs at least two entries: column 0 receives the minimum and column 1 the
   * maximum.
   */
  public void copyConstraints(double[][] consts)
  {
    Parameter param;
    for(int i = 0, num = parameters.size() ; i < num; i++)
    {
      param = (Parameter)parameters.get(i);
      consts[i][0] = param.getConstraintMin();
      consts[i][1] = param.getConstraintMax();
    }
  }

  public boolean toDoAfterIteration(Marquardt m)
  {
    return stopped;
  }

  public double getAverageWeight(){
    return 1.0;
  }

  /**
   * Compares by identity, so only the very same Parameter instance counts as already present.
   */
  private boolean containsParameter(Parameter[] params, Parameter param)
  {
    boolean result = false;
    if(params != null)
    {
      for(int i = 0 ; i < params.length; i++)
      {
        if(param == params[i])
        {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Converting constraints and saving initial values here means every later resetParameters
   * returns to the values held when this method ran.
   */
  public void setParameters(FilmStack[] stacks){
    if(this.filmStacks != stacks)
      this.filmStacks = stacks;
    stopped = false;
    Parameter[] allParams = null;
    paramCountPerStack = new int[stacks.length];
    Arrays.fill(paramCountPerStack, 0);
    Parameter param;
    for(int i = 0; i < stacks.length; i++)
    {
      Enumeration enumeration = stacks[i].parameters();
      while(enumeration.hasMoreElements())
      {
        param = (Parameter)enumeration.nextElement();
        // parameters shared between stacks are only fitted once
        if(param.isCalculate() && (i == 0 || (i > 0 && !containsParameter(allParams, param))))
        {
          param.convertConstraints();
          allParams = (Parameter[])ArrayUtils.add(allParams, param);
          paramCountPerStack[i]++;
        }
      }
    }
    // If no parameter is marked for calculation, parameters keeps its previous value, or is
    // empty if it had none.
    if(allParams != null)
      parameters = Arrays.asList(allParams);
    else if(parameters == null)
      parameters = new ArrayList();
          updateAnisoFlag();
    saveInitialValues();
  }

      private void updateAnisoFlag()
    {
        // Needs at least one stack; an empty stacks array fails here.
        if(filmStacks[0] instanceof AnisoFilmStack)
            isotropic = false;
        else
            isotropic = true;
    }

  /**
   * With no fitted parameters the previously saved arrays are kept unchanged.
   */
  private void saveInitialValues()
  {
    if(!(parameters == null || parameters.isEmpty()))
    {
      Parameter param;
      savedValues = new double[parameters.size()];
      savedValues2 = new double[parameters.size()];
      for(int i = 0; i < savedValues.length; i++)
      {
        param = (Parameter)parameters.get(i);
        savedValues[i] = param.getValue();
        savedValues2[i] = param.getValue2();
      }
    }
  }

  /**
   * Uses savedValues.length as the count, so it relies on the parameters list having at least that
   * many entries.
   */
  public void resetParameters()
  {
    Parameter param;
    if(savedValues != null && savedValues.length != 0)
    {
      for(int i = 0; i < savedValues.length; i++)
      {
        param = (Parameter)parameters.get(i);
        param.setValue(savedValues[i]);
        param.setValue2(savedValues2[i]);
      }
    }
  }

  /**
   * The returned list holds the live best-fit points, in the same order as the residuals, so later
   * fits change them.
   */
  public List getBestFit()
  {
    List bestFit = new ArrayList();
    for(int i = 0; i < bestFitData.length; i++)
    {
      bestFit.addAll(bestFitData[i]);
    }
    return bestFit;
  }

  public void stopIteration()
  {
      stopped = true;
  }

  public boolean isStopIteration()
  {
      return stopped;
  }

}
