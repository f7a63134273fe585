/*
 * Holds one parsed data set and answers statistics queries on it. Row i of varValues gives one
 * value per variable, in the order of variables, and row i of data holds the calculated parameters
 * measured at that point, so the two tables must have the same number of rows. Each query turns a
 * variable name into a column index, collects the data rows whose variable value matches,
 * transposes them into one array per parameter, and reduces each array with Statistics.
 * setDecimalPts must be called before any query, because the matching tolerance for each variable
 * comes from it.
 */
package lordano.pse;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.Statistics;

import org.apache.log4j.Category;

import lordano.utils.Handler;

public class PseDataContainer {

	private static Category logger = Category.getInstance("lordano.pse.PseDataContainer");

        public final static int AVERAGE=0;
        public final static int MIN=1;
        public final static int MAX=2;
        public final static int MIN_MAX_AVG=3;
	
	private String name;
	
	private String[] paramNames;
	// calculated metrics can be set absolute or % inSpec
	private boolean absolute;
	/**
	 * Indexed by parameter, like paramNames; no method shown here reads it.
	 */
	private double[] paramSpec;
	/**
	 * Indexed by variable: the tolerance used by getDataSubset to decide whether a stored value
	 * equals a requested one.
	 */
	private double[] decimalPts;
	
	
	private VarParameter[] variables;
	
	/**
	 * Row i here and row i of data describe the same measurement point, so getDataSubset can take
	 * data[i] once varValues[i] matches.
	 */
	private double[][]  varValues;
	private double[][] data;
	
	private String filmstackName;
	
	public PseDataContainer(String name){
            this.name=name;
            absolute=false;
	}
	
	public void setDecimalPts(int[] vals){
            decimalPts = new double[vals.length];
            // The tolerance is one unit in the last wanted decimal place: vals[i]=2 gives 0.01, so
            // 1.004 matches a request for 1.0 but 1.01 does not.
            for(int i=0;i<vals.length;i++)decimalPts[i]=1/Math.pow(10,vals[i]);
	}
	
	public void setVariables(VarParameter[] vars){variables=vars;}
	public void setVarValues(double[][] varVals){varValues=varVals;}
	public void setData(double[][] values){data=values;}
	public void setParamNames(String[] names){paramNames=names;}
	public void setParamSpec(double[] pSpec) {paramSpec = pSpec;}
	public void setAbsolute(boolean abs) {absolute = abs;}
	public void setFilmstackName(String newName){filmstackName = newName;}

	
	public VarParameter[] getVariables(){return variables;}
	/**
	 * Returns null when no variable has that name. It loops over variables without checking them
	 * first, so setVariables must have been called.
	 */
	public VarParameter getVariable(String name){
            VarParameter res = null;
            for(int i=0;i<variables.length;i++){
                if(variables[i].getName().equals(name)){
                    res= variables[i];
                    break;
		}
            }
            return res;
	}
	
	
	/**
	 * Returns null rather than an empty array when variables were never set; the names keep the
	 * order of variables.
	 */
	public String[] getVarNames(){
            String[] res = null;
            VarParameter[] temp = getVariables();
            if(temp!=null){
                    res = new String[temp.length];
                   
                    for(int i=0;i<temp.length;i++)res[i] = temp[i].getName();
            }
            return res;
	}
	
	public String[] getParamNames(){return paramNames;}

        public boolean isAbsolute(){return absolute;}

	/**
	 * returns Average data for calculated parameters 
	 *  @param varName variable name
	 * @param val variable value
	 *  @param paramIndices integer array with indices for requested calc parameters
	 *  @return averages of the requested parameters, or null if the variable is unknown
	 */
	public double[] getAvg(String varName, double val,int[] paramIndices) {
		int varIndex=getVarIndex(varName);
		if(varIndex==-1)return null;
		double[][] subset = getDataSubset(varIndex,val);
		if(subset==null)return null;
		// After the transpose, pArr[k] holds every value of parameter k in the matched rows, so
		// paramIndices picks whole columns.
		double[][] pArr = DoubleMatrix.transpose(subset);
		double[] res = new double[paramIndices.length];
		for(int i=0;i<paramIndices.length;i++) res[i]=Statistics.average(pArr[paramIndices[i]]);
	
		return res;
	}
	
	public double[] getMin(String varName, double val,int[] paramIndices) {
		int varIndex=getVarIndex(varName);
		if(varIndex==-1)return null;
		double[][] subset = getDataSubset(varIndex,val);
		if(subset==null)return null;
		double[][] pArr = DoubleMatrix.transpose(subset);
		double[] res = new double[paramIndices.length];
		for(int i=0;i<paramIndices.length;i++) res[i]=Statistics.minimum(pArr[paramIndices[i]]);

		return res;
	}
	
	public double[] getMax(String varName, double val,int[] paramIndices) {
		int varIndex=getVarIndex(varName);
		if(varIndex==-1)return null;
		double[][] subset = getDataSubset(varIndex,val);
		if(subset==null)return null;
		double[][] pArr = DoubleMatrix.transpose(subset);
		double[] res = new double[paramIndices.length];
		for(int i=0;i<paramIndices.length;i++) res[i]=Statistics.maximum(pArr[paramIndices[i]]);

		return res;
	}
	
	/*****************************************************************************************
	* Returns MIN, MAX AVERAGE for all calculated parameters 
	* return[0][i] -min of ith parameter
	* return[1][i] -max of ith parameter
	* return[2][i] -avarage of ith parameter
	**********************************************************************************************/
	public double[][] getMinMaxAvg(String varName,double val,int[] paramIndices){
        int varIndex=getVarIndex(varName);
		if(varIndex==-1)return null;
		double[][] subset = getDataSubset(varIndex,val);
		if(subset==null)return null;
		double[][] pArr = DoubleMatrix.transpose(subset);
		// The row width is paramNames.length, but only the first paramIndices.length entries of
		// each row are filled; the rest stay 0.
		double[][] res = new double[3][paramNames.length];
		for(int i=0;i<paramIndices.length;i++) {
			res[0][i]=Statistics.minimum(pArr[paramIndices[i]]);
			res[1][i]=Statistics.maximum(pArr[paramIndices[i]]);
			res[2][i]=Statistics.average(pArr[paramIndices[i]]);
		}
		return res;
   	}


	public double[][] getDataSubset(int varIndex,double val){

		double[][] res = null;
		int vSize = varValues.length;
		
		for(int i=0;i<vSize;i++) {
			// With decimalPts[varIndex]=0.01 and val=2, a row holding 2.005 is kept and a row
			// holding 2.02 is skipped.
			if(Math.abs(varValues[i][varIndex]-val)<decimalPts[varIndex]){
				res = appendRow(res,data[i]);
			}
		}
		// Returns null when no row matches, and every caller checks for that before transposing.
		return res;
	}
	
	/**
	 * Compares this container (A) with the record's container (B). Rows are paired only by
	 * position, so both subsets must list the same points in the same order. The record's
	 * paramIndices are applied to both containers. compType follows the order of
	 * PseAnalyzerCntl.types. The result is stats[param][0..2] = min, max and average, which is
	 * transposed relative to getMinMaxAvg.
	 */
	public double[][] getCompareData(int cVarIndex, double stackY, PseAnalyzerCntl.Record record, int compType) {
		double[][] ptsA = getDataSubset(cVarIndex,stackY);
		if(ptsA==null)return null;
		double[][] ptsB=record.getContainer().getDataSubset(cVarIndex,stackY);
		int paramIndices[]=record.getParamIndices();
		int pSize=paramIndices.length;
		int ptSize=ptsA.length;
		double[][] rP = new double[ptSize][paramIndices.length];
		
		for(int i=0;i<ptSize;i++){
			switch (compType){
				case 0://A/B
					for(int j=0;j<pSize;j++) {
								rP[i][j]=ptsA[i][paramIndices[j]]/ptsB[i][paramIndices[j]];
							}
					break;

				case 1://B/A
					for(int j=0;j<pSize;j++) {
								rP[i][j]=ptsB[i][paramIndices[j]]/ptsA[i][paramIndices[j]];
							}
					break;

					
				case 2://100*(A-B)/A
					for(int j=0;j<pSize;j++) {
								rP[i][j]=100*(ptsA[i][paramIndices[j]]-ptsB[i][paramIndices[j]])/ptsA[i][paramIndices[j]];
							}
					break;

					
				case 3://100*(B-A)/B
					for(int j=0;j<pSize;j++) {
								rP[i][j]=100*(ptsB[i][paramIndices[j]]-ptsA[i][paramIndices[j]])/ptsB[i][paramIndices[j]];
							}
					break;

					
				// Any other compType leaves that row as zeros, so its statistics come out as 0.
				default:
			}
		}// for each row(varIndex)
		
		// calculating Statistic for each parameter
				
		double[][] ratios = DoubleMatrix.transpose(rP);
		double[][] stats = new double[paramIndices.length][3];

		for(int i=0;i<paramIndices.length;i++){
			stats[i][0]=Statistics.minimum(ratios[i]);
			stats[i][1]=Statistics.maximum(ratios[i]);
			stats[i][2]=Statistics.average(ratios[i]);

		}
		return stats;
	}

	
	/**
	 * Builds a new outer array on each call and copies the row's values into it, so the caller's
	 * data rows are not shared with the result. The width of the result is fixed by the first row
	 * that is appended.
	 */
	private double[][] appendRow(double[][] arr,double[] row){
		
		
		if(arr==null){
			arr=new double[1][row.length];
			System.arraycopy(row,0,arr[0],0,row.length);
			return arr;
		}
		
		double[][] temp = new double[arr.length+1][arr[0].length];
		System.arraycopy(arr,0,temp,0,arr.length);
		System.arraycopy(row,0,temp[arr.length],0,row.length);
		
		return temp;
	}
	
	

	/**
	 * Linear search that returns the index of the first name that matches. It returns -1 when
	 * there is no match or when variables is unset, and the query methods return null on -1.
	 */
	public int  getVarIndex(String varName) {
            if(variables==null) return -1;
	    // searching for the equal varib
            int res=-1;
            for(int i=0;i<variables.length;i++){
                if(variables[i].getName().equals(varName)){
                    res=i;
                    break;
                }
            }
            return res;
	}// getVarI..
	
	


	/**
	 * Describes one variable axis: its name, its range and its number of points.
	 * PseAnalyzerCntl.getVarRange reports min and max from it, and setCompareRecord requires the
	 * X-axis variables of two records to be equal.
	 */
	public static class VarParameter {
		String name;
		double min;
		double max;
		int pts;
	
		public VarParameter(String name, double min, double max, int pts){
	
			this.name=name;
			this.min=min;
			this.max=max;
			this.pts=pts;
		}
	
		public String getName(){return name;}
		public double getMin(){return min;}
		public double getMax(){return max;}
		public int getPts(){return pts;}

		// should compare names, ranges, pts(number of points)
		public boolean equals(VarParameter var){
			if(!name.equals(var.getName())) return false;
			if(min != var.getMin()) return false;
			if(max != var.getMax()) return false;
			if(pts != var.getPts()) return false;
			return true;
		}
	}//  end of VarParams

        /**
         * Builds a small 3×3 container and sets its variables, values, data and names, then only
         * logs; no query is run.
         */
        public static void main(String[] args){

            Handler.instance().configureLog();

            double[][] data = {{0.1,10,100},{0.2,20,200},{0.3,30,300}};
            String[] names = {"1_t","2_t","3_t"};
            // Each row gives values for the variables "1_t", "2_t" and "3_t", and is paired with
            // the data row at the same position.
            double[][] varVals = {{1,2,3},{2,3,1},{2,2,1}};

            PseDataContainer cont = new PseDataContainer("test");

            // VarParameters
            logger.info("creating VarParameters");
            VarParameter[] var = new VarParameter[3];

            var[0] = new VarParameter(names[0],1,3,3);
            var[1] = new VarParameter(names[1],1,3,3);
            var[2] = new VarParameter(names[2],1,3,3);

            // data
            cont.setVariables(var);
            cont.setVarValues(varVals);
            cont.setData(data);
            cont.setParamNames(names);

            logger.info("data is set, calc min");
        }
}
