package lordano.pse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import org.apache.log4j.Category;

import lordano.pse.model.LabelListModel;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.PseDataParser;

/**********************************************************
* PseAnalyzerCntl class services the PSE analyzer GUI.
* It is responsible for 
*     1)parsing the data files and putting in PseDataContainers
*     2)coordinating the generation of graphs -connects to the
*        ResultsDataProcessor
*
***********************************************************/

public class PseAnalyzerCntl {

	private static Category logger = Category.getInstance("lordano.pse.PseAnalyzerCntl");

	/**
	 * Keyed by the file name up to its first dot, so "run1.dat" and "run1.old.dat" both map to
	 * "run1". A later load under the same key replaces the stored Record.
	 */
	private HashMap records = new HashMap();//HashMap<String(name), Record record>
        private CompareRecord compareRecord;
        private ResultsDataProcessor resultsProcessor;

	private LabelListModel recipesList = new LabelListModel();//JList of record names
	private LabelListModel parameterList= new LabelListModel();// JList of possible Params to plot
	// for list of metrics
	private LabelListModel plotList= new LabelListModel();
	private DefaultComboBoxModel plotTypeComboModel = new DefaultComboBoxModel();
	private DefaultComboBoxModel varComboModel = new DefaultComboBoxModel();
	private DefaultComboBoxModel xAxisComboModel = new DefaultComboBoxModel();


	/**
	 * The index into this array is the plotType stored on a Record: 0 means Individual and 1 means
	 * Comparison. getCompareList and getIndividualList filter on these two numbers.
	 */
	private static String[] plotTypeNames={"Individual","Comparison"};
	/**
	 * The first four entries sit at the same positions as PseDataContainer.AVERAGE, MIN, MAX and
	 * MIN_MAX_AVG (0..3).
	 */
	public static String[] m_valueTypes = {"Average","Min","Max","Average,Min,Max","Avg(+-range)","% in Spec"};
	/**
	 * The index chosen from this array is the comparison type. It is stored in CompareRecord and
	 * matches the cases of PseDataContainer.getCompareData.
	 */
	public static String[] types = {"A/B", "B/A", "100*(A-B)/A", "100*(B-A)/B"};

	public PseAnalyzerCntl() {
		initModels();
		return;
	}




	private void initModels() {
		plotList.addElementArray(m_valueTypes);

		for(int i=0;i<plotTypeNames.length;i++)plotTypeComboModel.addElement(plotTypeNames[i]);

	}
    
    public ResultsDataProcessor getResults(){
        return resultsProcessor;
    }
   
        
	public HashMap getRecords() {return records;}
	
	//models
	public LabelListModel getRecipesListModel(){ return recipesList;}
	public LabelListModel getParameterListModel(){ return parameterList;}
	public LabelListModel getPlotListModel(){ return plotList;}
	public DefaultComboBoxModel getPlotTypeComboModel(){return plotTypeComboModel;}
	public DefaultComboBoxModel getVarComboModel(){return varComboModel;}
	public DefaultComboBoxModel getXAxisComboModel(){return xAxisComboModel;}

	
	/*****************************************************************************
	* When a record is selected, all of the parameter names are updated.
	* Also, the previous user selected parameters are set and displayed.
	*******************************************************************************/	
	public void updateParametersList(String name) {
		parameterList.clear();
		// The record must already be loaded. An unknown name gives null and fails on the next
		// line.
		Record temp = (Record)records.get(name);
		String[] allP = temp.getContainer().getParamNames();
		String[] defaultP = temp.getParameters();
		parameterList.clear();
		// A null parameter list means the user has not chosen any parameters for this record yet,
		// so every name is listed unselected.
		if(defaultP==null)parameterList.addElementArray(allP);
		else
			//first add items, with maybe a few selected
			for(int i=0;i<allP.length;i++){
				parameterList.addElement(allP[i]);
				// Items are added in the same order as allP, so position i in the list is allP[i].
				// This lets the selection be set by index.
				if(UtilsLeo.matchString(defaultP,allP[i]))parameterList.setSelected(true,i);
			}
	}
	
	
	/**
	 * Returns {min, max} as strings. If no variable has that name, both entries stay null.
	 */
	public String[] getVarRange(String rName, String var) {
		Record temp = (Record)records.get(rName);
		PseDataContainer.VarParameter[] varP = temp.getContainer().getVariables();
		String[] res = new String[2];
		for(int i=0;i<varP.length;i++){
			if(varP[i].getName().equals(var)){
				res[0]=String.valueOf(varP[i].getMin());
				res[1]=String.valueOf(varP[i].getMax());
				break;
			}
		}
		return res;
	}
	
	/*****************************************************************************
	* When a record is selected, all of the available choices for X-axis plot
	* values, are updated. Then, the previous user selected values are set and 
	* displayed.
	*****************************************************************************/	
	public void updateVariables(String name) {
		Record rec = (Record)records.get(name);
		xAxisComboModel.removeAllElements();
		varComboModel.removeAllElements();
		// add all variabales to X-axis and Vars lists
		String[] temp = rec.getContainer().getVarNames();
		String xAxName = rec.getXAxis();
		for(int i=0;i<temp.length;i++){
			xAxisComboModel.addElement(temp[i]);
			varComboModel.addElement(temp[i]);
		}
		// set previous selected X-Axis value
		//  ==if any else the first one will become selected
		if(xAxName!=null)xAxisComboModel.setSelectedItem(xAxName);
	}
	
	/*****************************************************************************************
	* A new "raw data" file is selected for processing,
	*  and new data container is created and added to the record HashMap
	*  The corresponding info is added to GUI lists
	******************************************************************************************/
	
	public boolean loadDataFile(File file){
		// A null file is refused before any list or map is touched.
		if(file==null)return false;
		PseDataParser parser = new PseDataParser(file);
		PseDataContainer temp = parser.parseData();
		String label = file.getName();
		// Strips the extension at the first dot: "a.b.csv" gives "a". A name with no dot is kept
		// whole.
		if(label.indexOf(".")!=-1)label = label.substring(0,label.indexOf("."));
		boolean known = records.containsKey(label);
		records.put(label,new Record(temp));
		if(!known)recipesList.addElement(label);
		return true;
	}
	
	public void setConstraint(String currentRecord, String[] newConstraint) {
		Record temp = (Record)records.get(currentRecord);
		temp.setConstraints(newConstraint);

}

	/*********************************************************************************
	* Dropping record from the recipesList.
	* Select actions taken on such record are discarded
	***********************************************************************************/
	public void deselectRecord(int indx) {
		// The list holds JLabels, and their text is the key into records.
		String name = ((JLabel)recipesList.getElementAt(indx)).getText();
                ((Record)records.get(name)).setSelected(false);
                // Earlier results for this record are dropped so it no longer shows in the plots.
                if(resultsProcessor!=null)resultsProcessor.removeDataRecord(name);
                if(compareRecord!=null){
                    String[] recs = compareRecord.getNames();
                    // A comparison that uses this record on either side (A or B) is discarded as a
                    // whole.
                    if(recs[0].equals(name)||recs[1].equals(name))compareRecord=null;
                }
	}
        
	/**********************************************************************************
	* Sets all of the user input choices for plot type, calculated parameters
	* and X-axis variable on the record
	***********************************************************************************/
	
	// if mark recordsList item as interested in plotting
	public boolean setRecord(int index) {
		
		// if "meaningful" data set 
		if(parameterList.getSelected()==null){
			String[] mess=new String[2];
			mess[0]="Please select Parameters to Plot";
			mess[1]="And try again";
			Handler.instance().popMessage(mess,"No Parameters Selected","error");
			return false;
		}
		if(plotList.getSelected()==null){
			String[] mess=new String[2];
			mess[0]="Please select Plot Type values";
			mess[1]="And try again";
			Handler.instance().popMessage(mess,"No Plot Type Selected","error");
			return false;
		}
		String name = ((JLabel)recipesList.getElementAt(index)).getText();
                // Results computed under the old settings are dropped before the new ones are
                // stored.
                if(resultsProcessor!=null)resultsProcessor.removeDataRecord(name);
		Record temp = (Record)records.get(name);
		// Stores the index of the combo text within plotTypeNames, giving 0 for Individual and 1
		// for Comparison.
		temp.setPlotType(UtilsLeo.searchString(plotTypeNames,(String)plotTypeComboModel.getSelectedItem()));
		temp.setValueTypes(plotList.getSelected());
		temp.setParameters(parameterList.getSelected());
		// The full list is stored with the chosen subset so that getParamIndices can find each
		// chosen name's position.
		temp.setAllParameters(parameterList.getAllItems());
		temp.setXAxis((String)xAxisComboModel.getSelectedItem());
		temp.setSelected(true);
		recipesList.setSelected(true,index);
		return true;
	}
	
        //  INNER CLASS RECORD
	//class encapsulates all the needed info for handling user choice
	//for plot displaing features
	public class Record {

		PseDataContainer container;
		String[] valueTypes;
		String[] parameters;
		String[] allParameters;
		String xAxis;
		String[][] constraints;
		
		int plotType;// Y axis Selection type
		boolean selected;
		
		// graph legend and axis info
		String legendName;
		String xTitle;
		String yTitle;
		String plotTitle;

		
		public Record(PseDataContainer container) {
			this.container=container;
			selected=false;
			// 0 is the index of "Individual" in plotTypeNames.
			plotType=0;//init to Individual Choice
		}

		public PseDataContainer getContainer() {return container;}

                public void setPlotType(int type) {plotType=type;}
                

		public int getPlotType() {return plotType;}
		
		public void setLegendName(String newL) {legendName=newL;}

		public void setXtitle(String newXt) {xTitle=newXt;}

		public void setPlotTitle(String newPt) {plotTitle=newPt;}

		public void setYtitle(String newYt) {yTitle=newYt;}

		public void setValueTypes(String[] newSTyp) {valueTypes=newSTyp;}
		
		public void setParameters(String[] params) {parameters = params;}
		
		public void setAllParameters(String[] allParams) {allParameters = allParams;}
		
		public void setXAxis(String xAxis) {this.xAxis = xAxis;
		}		
		
		/**
		 * Each constraint is keyed by its element 0, the variable name. If that variable is
		 * already constrained, the new constraint is ignored, not merged. Rows are stored by
		 * reference, so their length is whatever the caller passed.
		 */
		public void setConstraints(String[] newConstraint) {
			// if constraints already exist
			if(constraints!=null){
				// search if same var already constrained
				boolean found=false;
				for(int i=0;i<constraints.length;i++){
					if(constraints[i][0].equals(newConstraint[0])){
						found=true;
						break;
					}
				}
				// if not found, add to existing
				if(!found){
					String[][] temp = new String[constraints.length+1][3];
					for(int i=0;i<constraints.length;i++)temp[i]=constraints[i];
					temp[constraints.length]=newConstraint;
					constraints=temp;
				}
			} else {
				constraints = new String[1][3];
				constraints[0]=newConstraint;
			}
		}
		
		

		
		public void setSelected(boolean val) {selected = val;}
		
		
		public boolean isSelected() {return selected;}
		
		public String[][] getConstraints()  {return constraints;}
		
		public String getXAxis() {return xAxis;}

		
		public String[] getParameters() {return parameters;}

		public String[] getAllParameters() {return allParameters;}
		
		public String[] getValueTypes(){return valueTypes;}
		
		/**
		 * parameters and allParameters must both be set, as setRecord does. Entry i is
		 * UtilsLeo.containString of parameters[i] within allParameters.
		 */
		public int[] getParamIndices(){
			int[] temp = new int[parameters.length];
			for(int i=0;i<parameters.length;i++) temp[i]= UtilsLeo.containString(allParameters,parameters[i]);
					
			return temp;
		}
	}//Record


	public CompareRecord getCompareRecord(){return compareRecord;}

	/**
	 * Returns the names of selected records with plot type Comparison. If there are none, it
	 * returns null rather than an empty array. The order follows the HashMap key set, not the
	 * order the files were loaded.
	 */
	public String[] getCompareList() {
		Set keys = records.keySet();
		String[] res=null;
		String key;
		Record temp;
		ArrayList list = new ArrayList();
		Iterator iter = null;
		for(iter=keys.iterator();iter.hasNext();){
			key = (String)iter.next();
			temp=(Record)records.get(key);
			
			// if record for plotting
			if(temp.isSelected()&&temp.getPlotType()==1)list.add(key);
		}	
		
		// maintain the order from the keyset
		if(!list.isEmpty()){
			res = new String[list.size()];
			list.toArray(res);
		}
		
		return res;
	}
	
	
	/**
	 * Same as getCompareList, but for plot type Individual. Callers test the result for null.
	 */
	public String[] getIndividualList() {
		Set keys = records.keySet();
		String[] res=null;
		String key;
		Record temp;
		ArrayList list = new ArrayList();
		Iterator iter = null;
		for(iter=keys.iterator();iter.hasNext();){
			key = (String)iter.next();
			temp=(Record)records.get(key);
			
			// if record for plotting
			if(temp.isSelected()&&temp.getPlotType()==0)list.add(key);
		}	
		
		if(!list.isEmpty()){
			res = new String[list.size()];
			list.toArray(res);
		}
		return res;
	}
	

	
	
	/**
	 * True if any record is selected, whatever its plot type.
	 */
	public boolean hasSelectedRecord() {
		if(records.isEmpty())return false;
		Collection arr = records.values();
		for(Iterator iter=arr.iterator();iter.hasNext();){
			if(((Record)iter.next()).isSelected())return true;
		}
		return false;
	}
        
        //exports data into assigned file
        public boolean exportData(){
            PseDataFileWriter writer = new PseDataFileWriter(resultsProcessor,records,compareRecord);
            return writer.writeData();
        }
		
	/**************************************************************************************
	* Check that all the input parameters are set meaningfully according
	* to user specification and start data processing by the 
	* ResultsDataProcessor class.
	* Display results on GUI plane
	* Return true if calculation was successful, else false
	***************************************************************************************/
	public boolean CalculateResults() {
		// Comparison records come first because any repair of that selection can move records
		// between these two lists.
		String[] leftSelection = getCompareList();
		String[] rightSelection = getIndividualList();
		// When nothing is selected, the previous resultsProcessor is left in place.
		if(leftSelection==null&&rightSelection==null)return false;
		
		// if no comparison records are selected
		if(leftSelection==null){
			logger.info("Creating ResultsDataProcessor object");
                        resultsProcessor = new ResultsDataProcessor(records,compareRecord);
                        calculateIndividuals(rightSelection);
			return true;
		}
		
		
		// if two record are selected
		if(leftSelection.length==2){
			int desType = selectComparisonType(leftSelection);
			if(desType<0)return false;//canceled
			if(!setCompareRecord(leftSelection,desType))return false;
                        resultsProcessor = new ResultsDataProcessor(records,compareRecord);
                        calculateCompare();
                        calculateIndividuals(rightSelection);
			return true;
		}
		
		
		// if one record selected
		if(leftSelection.length==1){
			// Exactly one comparison record. A second one can only come from the records set to
			// Individual.
			String[] availRecords=null;
			if(rightSelection==null){// if default onlyone selection for plot and display, --error
				String[] mess =new String[4];
				mess[0] = "Only one recipe is set/selected:";
				mess[1] = leftSelection[0];
				mess[2] = "A second recipe is required for comparison";
				mess[3] = "Please make correction and try again";
				Handler.instance().popMessage(mess,"Insufficient input","error");
				return false;
			}//	end	if(rightSelection==null)		
			// else We already have one data recipe for Comparison, we are looking for second
			String[] mess =new String[5];   
			mess[0] = "Only ONE recipe data is selected";
			mess[1] = leftSelection[0];
			mess[2] = "Please select the second recipe data";
			mess[3] = "From the following list";
			mess[4] = "NOTE. Data should be consistent for comparison";
			// open Dialog to obtain second selection
			Object sel = SelectionOptionPane.showSingleIndexSelectionDialog("Results Comparison",mess,rightSelection,0);
			if(sel==null)return false;//canceled
			
			((Record)records.get(rightSelection[((Integer)sel).intValue()])).setPlotType(1);
			//  reinitialize left Selected
			leftSelection = getCompareList();
			rightSelection = getIndividualList();
			// Now select comparison type
			int desType = selectComparisonType(leftSelection);
			if(desType<0)return false;
			if(!setCompareRecord(leftSelection,desType))return false;
                        resultsProcessor = new ResultsDataProcessor(records,compareRecord);
                        calculateCompare();
                        calculateIndividuals(rightSelection);
			return true;
			
		}//if(leftSelection.length==1)	


		
		// if more than two records selected
		if(leftSelection.length>2){
			String[] message=new String[3];
			message[0]="Only TWO recipe data sets can be compared";
			message[1]= "Currently: "+String.valueOf(leftSelection.length)+" data sets are selected";
			message[2]="Please select TWO records to compare";
			String[] selectionRes = (String[]) SelectionOptionPane.showDialog("Selection of data to compare",message,leftSelection);
			if(selectionRes==null){
				
				return false;
			}
			
			if(selectionRes.length==1){
				String[] mess = new String[2];
				mess[0]="Only ONE record is selected";
				mess[1]="Please make corrections and try again";
				Handler.instance().popMessage(mess,"Incorrect selection","error");
				return false;
			}
			
			
			// remove other records from "selection" for charting
			for(int i=0;i<leftSelection.length;i++){
				// Every record other than the first two picks goes back to Individual, so it is
				// plotted on its own.
				if(!leftSelection[i].equals(selectionRes[0])&&!leftSelection[i].equals(selectionRes[1])){
					((Record)records.get(leftSelection[i])).setPlotType(0);
				}
			}	

			// keep only the first two selected records
                        if(selectionRes.length>2){
                            String[] select = new String[2];
                            System.arraycopy(selectionRes,0,select,0,2);
                            selectionRes=select;
                        }
			// Rebuilt because the loop above changed plot types. The comparison record itself is
			// built from selectionRes, in the order the user picked.
			leftSelection = getCompareList();
			rightSelection = getIndividualList();
			// select comparison type
                        int desType = selectComparisonType(selectionRes);
                        if(desType<0)return false;
                        if(!setCompareRecord(selectionRes,desType))return false;
                        resultsProcessor = new ResultsDataProcessor(records,compareRecord);
                        calculateCompare();
                        calculateIndividuals(rightSelection);

		}// if(leftSelection.length>2)
               
		return true;
	}// CalculateResults
	
	
        /**
         * Returns the chosen index into types, or -1 on cancel. The array needs at least two
         * entries.
         */
        private int selectComparisonType(String[] leftSelection){
            String[] mess = new String[4];
            mess[0]="Please select the type of comparison";
            mess[1]="For the following records:";
            mess[2]="A="+leftSelection[0] + " B= "+leftSelection[1];
            mess[3]="Only ONE type can be selected";
            Object choice = SelectionOptionPane.showSingleIndexSelectionDialog("Results Comparison",mess,types,0);
            if(choice==null)return -1;
            return ((Integer)choice).intValue();
        }
	
	/**
	 * A null array means there are no Individual records to calculate.
	 */
	private void calculateIndividuals(String[] selected){
		if(selected==null)return;
		for(int i=0;i<selected.length;i++)resultsProcessor.calculateIndividual(selected[i]);
	}
	
	private void calculateCompare(){
            resultsProcessor.calculateCompare(compareRecord);
	}
	
	
	/**
	 * The two records must agree on X-axis variable, chosen parameters and metric types. Otherwise
	 * no comparison record is made and false is returned.
	 */
	public boolean setCompareRecord(String[] selected,int type) {
		Record temp1 = (Record)records.get(selected[0]);
		Record temp2 = (Record)records.get(selected[1]);
                PseDataContainer cont1 = temp1.getContainer();
                PseDataContainer cont2 = temp2.getContainer();
		// if X-Axis Data is consistent
              	if(!cont1.getVariable(temp1.getXAxis()).equals(cont2.getVariable(temp2.getXAxis()))){
                    String[] mess = new String[6];
                    mess[0]="X-Axis variables are inconsistent";
                    mess[1]="in the records you have selected";
                    mess[2]="Records are: "+selected[0]+" and "+selected[1];
                    mess[3]="Names,ranges,number of points";
                    mess[4]="Of X-axis varibles should match";
                    mess[5]="Please update the record and try again";
                    Handler.instance().popMessage(mess,"X-Axis variables problem","error");
                    return false;
		}
		
		//  if parameters are consistent for those two data sets
		if(!Arrays.equals(temp1.getParameters(),temp2.getParameters())){
			String[] mess = new String[5];
			mess[0]="Calculated parameters are inconsistent ";
			mess[1]="in the records you have selected";
			mess[2]="Records are: "+selected[0]+" and "+selected[1];
			mess[3]="Names and number of parameters should match";
			mess[4]="Please update the record and try again";
			Handler.instance().popMessage(mess,"Calculated Parameter problem","error");
			return false;
		}
		
		// if valueType is consistent
		if(!Arrays.equals(temp1.getValueTypes(),temp2.getValueTypes())){
			String[] mess = new String[5];
			mess[0]="Calculated metrics types are inconsistent ";
			mess[1]="in the records you have selected";
			mess[2]="Records are: "+selected[0]+" and "+selected[1];
			mess[3]="Types (e.g. Average,Min,etc.) of metrics should match";
			mess[4]="Please update the record and try again";
			Handler.instance().popMessage(mess,"Metrics Types match problem","error");
			return false;
		}
		
		// records are consistent for compare plot type
		compareRecord = new CompareRecord(selected);
                compareRecord.setType(type);
		return true;
	}

        /**
         * names[0] is A and names[1] is B in the formulas of PseAnalyzerCntl.types. type is the
         * index into that array.
         */
        public static class CompareRecord{
            String[] names;
            int type;
            public CompareRecord(String[] names){
                this.names = names;
                this.type=0;
            }
            public void setType(int type){this.type=type;}
            public String[] getNames(){return names;}
            public int getType(){return type;}
        }
}
