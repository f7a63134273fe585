/*
 * Adapts an Approximation and a pair of x/y arrays to the MarqFitFunc interface so the model can
 * be driven by the Marquardt fitter. The parameter list is fetched once from the approximation at
 * construction, and getParams, setParam, getParameters and copyConstraints all index into it in
 * the same order. The x and y arrays are stored without copying, and calcResiduals evaluates the
 * model at each stored x against the y at the same index.
 */
package lordano.core.Math;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ApproximationFitFunc implements MarqFitFunc
{
    private static org.apache.log4j.Category log = 
        org.apache.log4j.Category.getInstance(ApproximationFitFunc.class);

    
    private ArrayList parameters;
    private boolean afterIteration;
    private double xValues[], yValues[];
    Approximation approximation;
    
    public ApproximationFitFunc(Approximation approximation, 
    		                    double xArray[], double yArray[])
    {
    	this.approximation = approximation;
    	this.afterIteration = false;
        this.parameters = approximation.listParameters();
        this.xValues = xArray;
        this.yValues = yArray;
    }
    
    public List getBestFit() 
    {
        return null;
    }

    public void stopIteration() {

    }

    
    public boolean isStopIteration() {
        return false;
    }
    
    public int getNumberObserved() {
        return xValues.length;
    }
    
    public int getNumberParam() {
        return parameters.size();
    }
    
    public void updateParameters(double[] params) {

    }

    /**
     * Copies current parameter values into params in list order, so params needs at least
     * getNumberParam() slots.
     */
    public void getParams(double[] params)
    {
        for (int ii=0; ii<parameters.size(); ii++){
            params[ii] = ((Parameter)(parameters.get(ii))).getValue();
        }
    }

    public void setParam(int index, double param) 
    {
        ((Parameter) parameters.get(index)).setValue(param);
    }
    
    public boolean toDoAfterIteration(Marquardt fit)
    {
        return  afterIteration;
    }

    public java.util.List getParameters() {
        // Returns a new Vector holding the same Parameter objects, so adding or removing entries
        // in it leaves this list unchanged.
        return new Vector(parameters);
    }

    /**
     * For each observation i stores |model(x[i]) - y[i]|, so residuals needs getNumberObserved()
     * slots and y at least as many entries as x; a model value of 2.5 against y = 3.0 gives 0.5.
     * The derivatives array is not written and the result is false.
     */
    public boolean calcResiduals(double [] residuals, double [][] derivatives) 
    {
    	int len = xValues.length;
        for (int i = 0; i < len; i++) 
        {
            double modelValue = this.approximation.getValue(xValues[i]);
            residuals[i] = Math.abs(modelValue - yValues[i]);
        }
        return false;
    }
    
    public double getAverageWeight(){
        return 1.0;
    }
    
    /**
     * Fills one row per parameter, with the lower bound in column 0 and the upper bound in column
     * 1, so constraints must be at least numParam by 2.
     */
    public void copyConstraints(double[][] constraints){
        int numParam = parameters.size();
        Parameter param = null;
        for(int i=0; i<numParam; i++){
            param = (Parameter) parameters.get(i);
            constraints[i][0] = param.getConstraintMin();
            constraints[i][1] = param.getConstraintMax();
        }
    }

}
