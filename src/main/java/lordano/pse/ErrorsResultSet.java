/*
 * Holds per-point error statistics for a grid of calculation points and turns them into absolute
 * or relative figures and into pass rates against the constraints in a ResultsConditions. Point
 * index i links the stats in m_points with the counter array in m_counterStatus, which the
 * conditions use to look up nominal parameter values. Relative max and SD results are cached per
 * point and cleared by setParamNames. The names must be set before any relative or rate method,
 * because all of those iterate over them. The estimate type decides whether max, average or
 * standard deviation is used.
 */
package lordano.pse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import lordano.core.Math.Variable;

public class ErrorsResultSet implements Serializable {
    /**
     * One slot per point, pre-filled with null; each filled slot is read back as an
     * ErrorPointStats.
     */
    private Vector m_points;

	/**
	 * Per-point caches of relative max and relative SD results, parallel to m_points; a null entry
	 * means not yet computed.
	 */
	private ArrayList m_cacheM;
	private ArrayList m_cacheSD;
	private Variable[] m_var;
	/**
	 * Counter arrays appended in point order by addCounter; entry i must belong to point i for the
	 * relative methods.
	 */
	private ArrayList m_counterStatus;
	private String[] m_names;
	private int m_numVar;
	/**
	 * Estimate type: -1 until it is first read from the wizard's calculation conditions, then
	 * kept.
	 */
	private int m_estType;

	private ResultsConditions m_cond;
	private static final long serialVersionUID = -5269960336806453777L;
		
	public ErrorsResultSet(ResultsConditions cond, int totalSize){
	    m_var = cond.getVariables();
		m_counterStatus = new ArrayList(totalSize);
		m_points = new Vector(totalSize);
		m_cacheM = new ArrayList(totalSize);
		m_cacheSD = new ArrayList(totalSize);
		m_numVar = m_var.length;
		// The placeholders make set(index, ...) valid for every index below totalSize.
		// m_counterStatus gets none and only grows through addCounter.
		fillPlaceholders(totalSize);
		m_cond = cond;
		m_estType = -1;
	}
	
	private void fillPlaceholders(int totalSize){
		for (int j = 0; j < totalSize; j++){
			m_points.add(null);
			m_cacheM.add(null);
			m_cacheSD.add(null);
		}
	}
	
	/**
	 * Empties the lists and drops the point list itself; the names, conditions and estimate type
	 * are kept.
	 */
	public void reset(){
		if(m_points!=null&&m_points.size()>0){
			m_points.clear();
		}
		m_points = null;
		if(m_counterStatus!=null&&m_counterStatus.size()>0) {
			m_counterStatus.clear();
		}
		if(m_cacheM!=null&&m_cacheM.size()>0) {
			m_cacheM.clear();
		}
		if(m_cacheSD!=null) m_cacheSD.clear();
	}
	
	public void addCounter(int[] counter){
			m_counterStatus.add(counter);
	}

	public ArrayList getCounterArray(){
		return m_counterStatus;
	}

	public ResultsConditions getResultConditions(){
		return m_cond;
	}
	
	public Vector getPoints(){
		return m_points;
	}
	
	public String[] getParamNames(){
		return m_names;
	}

	/**
	 * Cached relative results are laid out by the selected names, so every cache slot is cleared
	 * when the names change.
	 */
	public void setParamNames(String[] paramsNames){
			m_names = paramsNames;
			for (int j = 0; j < m_cacheM.size(); j++) m_cacheM.set(j, null);
			for (int j = 0; j < m_cacheSD.size(); j++) m_cacheSD.set(j, null);
	}

	public double[] getMaxValue(int pointInd){
		ErrorPointStats stats = (ErrorPointStats)m_points.get(pointInd);
		return stats.getMax();
	}
	
	public double[] getSDValue(int pointInd){
	    ErrorPointStats stats = (ErrorPointStats)m_points.get(pointInd);
	    return stats.getSD();
	}
	
	public double[] getAvgValue(int pointInd){
	    ErrorPointStats stats = (ErrorPointStats)m_points.get(pointInd);
	    return stats.getAvg();
	}
		
	/**
	 * Divides each selected parameter's max by its nominal value at this point. Plain names give a
	 * percentage, names containing "fv[" give a plain ratio, and a zero nominal value gives -1.
	 * For example, a max of 0.5 with a nominal value of 10 yields 5, or 0.05 for an fv[ name.
	 * Stats column i must belong to m_names[i].
	 */
	public double[] getRelMaxValue(int pointInd){
		double[] ret = (double[]) m_cacheM.get(pointInd);
		if(ret!=null) {
			return ret;
		}
		double[] max = getMaxValue(pointInd);
		int selParNum = m_names.length;
		ret = new double[selParNum];
		int counter[] = (int[]) m_counterStatus.get(pointInd);
		double val;

		for (int i = 0; i < selParNum; i++){
			val = m_cond.getParamValue(m_names[i], counter);
			if (val == 0) {
				ret[i] = -1;
			} else {
				if(m_names[i].indexOf("fv[")==-1) {
					ret[i] = 100*max[i]/val;
				} else {
					ret[i] = max[i]/val;
				}
			}
		}
		m_cacheM.set(pointInd,ret);
		return ret;
	}	

	/**
	 * Same as the relative maximum, but using the standard deviation. Results are kept in their own
	 * cache, m_cacheSD.
	 */
	public double[] getRelSDValue(int pointInd){
		double[] ret = (double[]) m_cacheSD.get(pointInd);
		if(ret!=null) {
			return ret;
		}
		double[] sd = getSDValue(pointInd);
		int selParNum = m_names.length;
		ret = new double[selParNum];
		int counter[] = (int[]) m_counterStatus.get(pointInd);
		double val;

		for (int i = 0; i < selParNum; i++){
			val = m_cond.getParamValue(m_names[i], counter);
			if (val == 0) {
				ret[i] = -1;
			} else {
				if(m_names[i].indexOf("fv[")==-1) {
					ret[i] = 100*sd[i]/val;
				} else {
					ret[i] = sd[i]/val;
				}
			}
		}
		m_cacheSD.set(pointInd,ret);
	    return ret;
	}
	
	/**
	 * Same scheme as getRelMaxValue, applied to the average, but recomputed on every call without
	 * a cache.
	 */
	public double[] getRelAvgValue(int pointInd){
		double[] avg = getAvgValue(pointInd);
		int selParNum = m_names.length;
		double[] ret = new double[selParNum];
		int counter[] = (int[]) m_counterStatus.get(pointInd);
		double val;
		
		for (int i = 0; i < selParNum; i++){
			val = m_cond.getParamValue(m_names[i], counter);
			if (val == 0) {
				ret[i] = -1;
			} else {
				if(m_names[i].indexOf("fv[")==-1) {
					ret[i] = 100*avg[i]/val;
				} else {
					ret[i] = avg[i]/val;
				}
	 	} 
	    }
		return ret;
	}
	
	/**
	 * Percentage of points whose relative max passes every selected constraint, regardless of the
	 * absolute flag; a value equal to its limit passes. With 4 points of which 3 pass everything,
	 * it returns 75.0. With no points the result is 0/0.0, which is NaN.
	 */
	public double getWorseWithinSpec(){
		int pointsNum = m_points.size();
	    int ok = 0;
		int selParNum = m_names.length;
	    int norm_ok = 0;
		
	    for (int i = 0; i < pointsNum; i++){
	    	double[] max = getRelMaxValue(i);
	    	norm_ok = 0;
			for (int j = 0; j < selParNum; j++){
				if (max[j] <= m_cond.getConstraintValue(m_names[j]))
		  			norm_ok++;
			}
			if (norm_ok == selParNum)
		   	    ok++;	
	    }	
	    return 100*ok/(double)pointsNum;
	}
	
	/**
	 * Same count as getWorseWithinSpec, using the relative average.
	 */
	public double getBestWithinSpec(){
		int pointsNum = m_points.size();
	    int ok = 0;
		int selParNum = m_names.length;
	    int norm_ok = 0;
		
	    for (int i = 0; i < pointsNum; i++){
	    	double[] avg = getRelAvgValue(i);
	    	norm_ok = 0;
			for (int j = 0; j < selParNum; j++){
				if (avg[j] <= m_cond.getConstraintValue(m_names[j]))
		  			norm_ok++;
			}
			if (norm_ok == selParNum)
		   	    ok++;
	    }	
	    return 100*ok/(double)pointsNum;
	}

	
	
	/**
	 * Pass rates split by parameter, using absolute or relative max as the conditions say. Entry 0
	 * is the share of points passing all constraints, and entry j+1 the share passing constraint
	 * j. For 2 points and 2 names, where point 0 passes both and point 1 only the second, the
	 * result is {50, 50, 100}.
	 */
	public double[] getWorseSplited(){
		int pointsNum = m_points.size();
		int ok = 0;
		int selParNum = m_names.length;
		int[] norm_ok = new int[selParNum];
		Arrays.fill(norm_ok, 0);
		
		for (int i = 0; i < pointsNum; i++){
			double[] max = m_cond.isAbsolute() ? getMaxValue(i) : getRelMaxValue(i);
			int localCounter = 0;
			for (int j = 0; j < selParNum; j++){
				if (max[j] <= m_cond.getConstraintValue(m_names[j])){
					localCounter++;
					norm_ok[j]++;
				}
			}
			if (localCounter == selParNum)
			    ok++;
		}   	
		double[] ret = new double[selParNum+1];
		ret[0] = (double)(100 * ok) / (double)pointsNum;
		for (int i = 0; i < selParNum; i++){
			ret[i + 1] = 100.0 * norm_ok[i] / pointsNum;
		}
		return ret;
	}
	
	/**
	 * Same split as getWorseSplited, using the average instead of the max.
	 */
	public double[] getBestSplited(){
		int pointsNum = m_points.size();
		int ok = 0;
		int selParNum = m_names.length;
		int[] norm_ok = new int[selParNum];
		Arrays.fill(norm_ok, 0);
		
		for (int i = 0; i < pointsNum; i++){
			double[] avg = m_cond.isAbsolute() ? getAvgValue(i) : getRelAvgValue(i);
			int localCounter = 0;
			for (int j = 0; j < selParNum; j++){
				if (avg[j] <= m_cond.getConstraintValue(m_names[j])){
					localCounter++;
					norm_ok[j]++;
				}
			}
			if (localCounter == selParNum)
			    ok++;
		}   	
		double[] ret = new double[selParNum+1];
		ret[0] = (double)(100 * ok) / (double)pointsNum;
		for (int i = 0; i < selParNum; i++){
			ret[i + 1] = 100.0 * norm_ok[i] / pointsNum;
		}
		return ret;
	}
	

	/**
	 * Like getWorseWithinSpec, but the compared value follows the estimate type and the absolute
	 * flag through getErrorValue.
	 */
	public double getMetrics(){
		int pointsNum = m_points.size();
		int ok = 0;
		int selParNum = m_names.length;
		int norm_ok = 0;

		for (int i = 0; i < pointsNum; i++){
			double[] point = getErrorValue(i);
			norm_ok = 0;
			for (int j = 0; j < selParNum; j++){
				if (point[j] <= m_cond.getConstraintValue(m_names[j]))
				    norm_ok++;
			}
			if (norm_ok == selParNum)
				ok++;
		}
		return 100*ok/(double)pointsNum;
	}
	
	/**
	 * Split form of getMetrics, with the same layout as getWorseSplited.
	 */
	public double[] getSplitMetrics(){
		int pointsNum = m_points.size();
		int ok = 0;
		int selParNum = m_names.length;
		int[] norm_ok = new int[selParNum];
		Arrays.fill(norm_ok, 0);
		
		for (int i = 0; i < pointsNum; i++){
			double[] point = getErrorValue(i);
			int localCounter = 0;
			for (int j = 0; j < selParNum; j++){
				if (point[j] <= m_cond.getConstraintValue(m_names[j])){
					localCounter++;
					norm_ok[j]++;
				}
			}
			if (localCounter == selParNum)
			    ok++;
		}   	
		double[] ret = new double[selParNum+1];
		ret[0] = (double)(100 * ok) / (double)pointsNum;
		for (int i = 0; i < selParNum; i++){
			ret[i+1] = 100.0 * norm_ok[i] / pointsNum;
		}
		return ret;				
	}

	/**
	 * Picks the relative max, average or SD by estimate type, ignoring the absolute flag; a type
	 * other than the three handled returns null.
	 */
	public double[] getRelativeValue(int pointInd){
	    double[] ret = null;
		if (m_estType < 0)
		    m_estType = PseWizardCntl.instance().getCalcConditions().getEstimateType();
	    switch(m_estType){
	        case(CalcConditions.CONSERVATIVE):
	            ret= getRelMaxValue(pointInd);
	            break;
	        case(CalcConditions.OPTIMISTIC):
	            ret = getRelAvgValue(pointInd);
	            break;  	        
	        case(CalcConditions.MONTE_CARLO):
	            ret = getRelSDValue(pointInd);
	            break;	            
	    }
	    return ret;
	}

	/**
	 * Like getRelativeValue, but returns the absolute stats when the conditions are absolute.
	 */
	public double[] getErrorValue(int pointInd){
	    double[] ret = null;
		// The first call reads the estimate type from the wizard controller singleton, and this
		// object keeps that value afterwards.
		if (m_estType < 0)
		    m_estType = PseWizardCntl.instance().getCalcConditions().getEstimateType();
	    switch(m_estType){
	        case(CalcConditions.CONSERVATIVE):
	        	if (m_cond.isAbsolute())
					ret= getMaxValue(pointInd);
				else
					ret= getRelMaxValue(pointInd);
	            break;
	        case(CalcConditions.OPTIMISTIC):
				if (m_cond.isAbsolute())
					ret = getAvgValue(pointInd);
				else
					ret = getRelAvgValue(pointInd);
	            break;  	        
	        case(CalcConditions.MONTE_CARLO):
	            if (m_cond.isAbsolute())
					ret = getSDValue(pointInd);
				else
					ret = getRelSDValue(pointInd);
	            break;	            
	    }
	    return ret;
	}
}
