/*
 * Holds the data of a four-page recipe wizard behind one shared controller: the spectrum
 * definition, the result and calculation conditions, the film stack, and the Swing models and
 * panels that each page registers through setters. Panels read and change this shared state
 * through the getters. selectXMLEvent loads the part of a recipe that belongs to the current page
 * and refreshes that page's widgets. saveXML checks for missing data and then writes through a
 * PseXMLBuilder. prepareCalculations must run before calculateErrors, because it builds the
 * ErrorCalculation that later calls and clearResults work on.
 */
package lordano.pse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.FilmstackListModel;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.ParseXMLUtility;

/**
 * Controls  PseWizard panels
 * Holds all required data
 *
 */

public class PseWizardCntl {
    /**
     * Logs the page at debug level when a recipe is selected, and logs at info level on reset and
     * when a calculation starts.
     */
    static Category logger = Category.getInstance("lordano.pse.PseWizardCntl");
    /**
     * Created lazily by instance(); every caller of instance() gets this same object.
     */
    private static PseWizardCntl sharedInstance;
     /************** Instance Fields *****************************/
    
    
    private FilmStack filmstack;
    /**
     * Maps the page number, as a string, to the panel saved for it; created on the first savePage
     * call.
     */
    private HashMap pages; 
    private LordanoListModel measListModel; 
    private LordanoListModel filmstackListModel;
    FilmstackListModel calcListModel;
    FilmstackListModel displayListModel;
    MetricResultsTableModel metricsTableModel;
    CalcResultTableModel resultsTableModel;
    JButton saveButton;
 	
 	/**
 	 * Decides which part of a recipe selectXMLEvent loads and whether it clears results first;
 	 * starts at 1.
 	 */
 	private int currentPage; //Wizard Page 1 2 3 4 
 	private SpecDefinition definition; //Spectrum 
	private ResultsConditions resultConditions; //parameters
	private CalcConditions calcConditions; //calculation
	private Wizard_MeasDataPanel.MeasListAction actionClass;
	private JPopupMenu measPopup;		
	
	 /**
	  * Set only by prepareCalculations; calculateErrors uses it without a null check, so
	  * prepareCalculations has to be called first.
	  */
	 private ErrorCalculation currentResults;
	/**
	 * Its random generator is attached to each spectrum that addSpecToDefinition adds.
	 */
	private RandomGenCreator generator;
	private PseProperties properties; //recipe properties access

    /********* Combo box models ***********************/
    private DefaultComboBoxModel[] comboModels;

	
/**
 * The condition objects start empty and the page starts at 1; the film stack and all models stay
 * null until their setters run.
 */
private  PseWizardCntl () { 
	currentPage = 1;
	definition = new SpecDefinition ();	
	resultConditions = new ResultsConditions ();
	calcConditions  = new CalcConditions ();
	properties = new PseProperties ();
	generator = new RandomGenCreator ();
	}

 /** 
  * Used to access Controller
  */ 
 public static PseWizardCntl instance () {
	// The first check runs without a lock for speed, and the second runs while holding the lock on
	// the class object, so two threads arriving together still create only one controller; the
	// Class is resolved once through loadClass and cached.
	if ( sharedInstance == null ) {
		Class cls;		
		if ( cachedClass == null ) {
			cls = loadClass ( "lordano.pse.PseWizardCntl");
			cachedClass = cls;
	    }
	  else
		 cls =  cachedClass;
	   synchronized  (cls)  {			   
	   if ( sharedInstance == null ) {
	   		   sharedInstance = new PseWizardCntl ();
	   }
	  }
	}
	return sharedInstance;
}
/** 
 * Sets the current step of the wizard 
 */ 
public void setCurrentPage (int currentPage1) {
	// Not range checked; a value outside 1 to 4 makes selectXMLEvent match no case, though it
	// still clears results.
	currentPage = currentPage1;
	
}

public RandomGenCreator getGenerator ()  {
	return generator;
}

public PseProperties getProperties () {
	return  properties;
}

public void setFilmstack (  FilmStack filmstack) {
	this.filmstack = filmstack;
}
public FilmStack getFilmstack () {
	return filmstack;
}

public void setComboModels (DefaultComboBoxModel[] comboModels1 ) {
	comboModels = comboModels1;
}

/**
 * Needs the film stack to be set. Lists layers from the highest index down to 0, then the
 * substrate last; for example, with layer 0 of 100 and layer 1 of 50 the rows are layer 1's entry,
 * then layer 0's, then "name: Substrate".
 */
public void initFilmstackSettings (DefaultListModel filmstackListModel) {
	Layer layer = null;
	// Cleared first so that repeated calls replace the rows instead of appending to them.
	filmstackListModel.clear();
	int layers = filmstack.getNumLayers();
	for (int i = layers -1; i >= 0; i--) {
			layer = filmstack.getLayer(i);
			filmstackListModel.addElement( layer.getMaterial().getName()
									+ "(" +
									UtilsLeo.  trimDoubleToString(
													layer.getThickness(), 0)  + Thickness.Label [ 0]+ ")" );	
	 }
	 filmstackListModel.addElement( filmstack.getSubstrate().getName() + ": Substrate" );
}//
public void initCalcParamSettings (LordanoListModel calcListModel) {
	//getCalcParam
	List parameters = filmstack.getCalcParameters();
	// With no parameters the list model is cleared.
	if ( parameters.isEmpty() ) {
		calcListModel.clear();
		return ;
	}

	// Names keep the film stack's parameter order and replace the whole list in one addFreshList
	// call.
	List names = new ArrayList(parameters.size());
	
	for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
		Parameter p = (Parameter) iterator.next();
		names.add(p.getName());
	}
	calcListModel.addFreshList(names);
}//
/**
 * Same steps as initCalcParamSettings, but uses the displayed parameters; an empty list clears the
 * model.
 */
public void initDisplayedParamSettings (LordanoListModel displayListModel) {
	//getDisplParam
	List parameters = filmstack.getDisplayedParameters();
	if ( parameters.isEmpty() ) {
		displayListModel.clear();
		return ;
	}
	List names = new ArrayList(parameters.size());
	
	for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
		Parameter p = (Parameter) iterator.next();
		names.add(p.getName());
	}

	displayListModel.addFreshList(names);
}//
////////////////////////////////////////////////////////////////////////////////////
public void savePage (int pag, JPanel panel) {
	// Saving the same page number again replaces the panel stored before.
	if (pages == null)
		pages = new HashMap (4);
	pages.put(String.valueOf(pag), panel);
}
public JPanel getPage (int pag) {
	// Returns null until some page has been saved, and also for a page number that was never
	// saved.
	if (pages == null)
			return null;
	return  (JPanel) pages.get (String.valueOf(pag));
}

public SpecDefinition getDefinition () {
	return definition ;
}
public ResultsConditions getResultConditions () {
	return resultConditions;
}
public CalcConditions getCalcConditions () {
	return calcConditions;
}
public void setMeasListModel (LordanoListModel measListModel  ) {
	this.measListModel = measListModel ;
}
public LordanoListModel  getMeasListModel () {
	return measListModel;
}

/**
 * Looks up a repeatability for each selected element name (null where the map has none), turns the
 * names into ElliPt indices in the same order, and builds the name from "Spec" plus the angle
 * minimum trimmed to one decimal. Returns the name used, or null if the duplicate dialog is
 * cancelled.
 */
public String addSpecToDefinition (Variable elliVar, Variable angVar, String[] measEl,
										 HashMap repMap) {
	int size = measEl.length;
	Repeatability[] rptData = new Repeatability[size];
	for (int i = 0; i < size ; i++) {
		rptData[i] = (Repeatability) repMap.get(measEl[i]);
	}
	int[] elliPtData   = toElliPtIndices (measEl );  
	String specName =  "Spec" + UtilsLeo.trimDoubleToString(angVar.getMinValue(), 1) ;	
	// On a clash the user picks an action. Overwrite removes the old spectrum. Add appends the
	// point count and then _2, _3 until the name is free; for example, if Spec65 exists and has
	// 101 points, the name becomes Spec65_101, or Spec65_101_2 if that name is taken too.
	if (definition.getSpecSet(specName ) != null) {
		String[] names = new String[2];
		
		names[0] =  "Duplicate Spectrum name";
		names[1]  = "Select one of the following options:";
		String[]  btns = new String [2];
		btns[0] = "Overwrite existing Spectrum";
		btns[1] = "Add new Spectrum";
		String res = Handler.instance().popInputSelectDialog(names, "Saving Recipe data", btns, btns[1]);
		if (res == null )
				 return null;
		else if (res.equals(btns[0])) {
		   	//remove then add new data
			definition.removeSpec(specName );
		}
		else { // "Add new Spectrum" option
		    String baseName = specName + "_" + String.valueOf(elliVar.numPoints);
		    specName = baseName;
		    for (int k = 2; definition.getSpecSet(specName) != null; k++)
		        specName = baseName + "_" + k;
		}
	} 
	// Stores clones of the two variables instead of the caller's objects, then attaches a
	// distribution from the shared generator to the new spectrum.
	try {
	definition.addSpec(specName, (Variable) elliVar.clone(),
						(Variable) angVar.clone(), elliPtData ,  rptData  );
	definition.addDistributionToSpec(specName, generator.getRandGenerator());
	} catch (CloneNotSupportedException e) {}
	
	
	// Refreshes the measurement list with every spectrum name in the definition, not just the new
	// one.
	if (measListModel != null)
		measListModel.addFreshList(definition.getNamesSet());
	return specName;
} //
/***************************************************************************/
private int[] toElliPtIndices (String[] names) {
	int size = names.length;
	int[] result = new int[size];
	for (int i = 0; i < size ; i++) 
	  	result[i] = UtilsLeo.getUnitMatch("ElliPt", names[i]);
	return result;
} //

/*
From ElliPt index to String name
 */
 
public String[] reverseMeasParam (int[] list) {
	// The inverse of toElliPtIndices: each index selects an ElliPt label, and an index outside the
	// label array throws.
	int size = list.length;
	String[] result = new String[size];
	for (int i = 0; i < size ; i++)
		result [i] = ElliPt.Label[list[i]];
	return result;
}//


////////////////////////////////////////////////////
public void setActionClass (Wizard_MeasDataPanel.MeasListAction actionClass1) {
	actionClass = actionClass1;
}
public Wizard_MeasDataPanel.MeasListAction getActionClass () {
	return actionClass;
}
public void setMeasPopup  (JPopupMenu measPopup1) {
	measPopup = measPopup1;
}
public JPopupMenu  getMeasPopup () {
	return measPopup;
}
/////////////////////////////////////////////
public void setFilmstackListModel (LordanoListModel filmstackListModel) {
	this.filmstackListModel = filmstackListModel;
}
public LordanoListModel getFilmstackListModel () {
	return filmstackListModel;
}
public  void setCalcListModel (FilmstackListModel calcListModel) {
	this.calcListModel = calcListModel;
}
public FilmstackListModel getCalcListModel () {
	return calcListModel;
}
public void setDisplayListModel (FilmstackListModel displayListModel) {
	this.displayListModel = displayListModel;
}
//
public void updateFilmstackParameters () {
	// Both models may be null, because they are only set once their panels have been built.
	if (calcListModel != null)
		calcListModel.updateData();
	if (displayListModel != null)
		displayListModel.updateData();
}
/***** DATA LOADING SECTION ***********************/
public void selectXMLEvent (ActionEvent e) {
	// Everything before the first underscore is taken as the recipe name; for example, "Thin_2"
	// loads "Thin". The whole string is used when there is no underscore.
	String recipeName  = (String) ((JComboBox ) e.getSource ()).getSelectedItem ();
	if (recipeName == null)
		return;
	String nm = null;
	if ( recipeName.indexOf("_")  != -1 )
		nm =  recipeName.substring(0, recipeName.indexOf("_") );
	else
		nm = recipeName;

	logger.debug ( "current_page= " + currentPage);
	//CLEAR RESULTS 
	if (currentPage != 4) 	
		clearResults ();
			
	switch ( currentPage) {
	    case 1:	
			// The definition and its list are emptied before loading, so earlier spectra do not
			// stay next to the loaded recipe.
			definition.clear();
			if (measListModel != null) 
					measListModel.clear();
	 		// Each page loads the recipe with its own code. Page 4 uses FULL_RECIPE after clearAll and
	 		// then refreshes the widgets of every page.
	 		properties.getRecipeObject(nm, PseProperties.SPEC_OBJECT );
			break;
	    case 2:
			resultConditions.clear();
	    	properties.getRecipeObject (nm, PseProperties.PARAM_OBJECT);
	  		initFilmstackSettings (filmstackListModel);
			updateFilmstackParameters ();
			break;
	    case 3:
			logger.debug("Getting calculation condition");
			calcConditions.clear();
			properties.getRecipeObject(nm, PseProperties.CALC_OBJECT);
			// Needs four combo models from setComboModels. Trials are selected by their string
			// value. The estimate type is mapped to a position by dividing by 10 and subtracting
			// 1, so 10 gives position 0 and 20 gives position 1.
			comboModels[0].setSelectedItem (comboModels[0].getElementAt(calcConditions.getConfidenceIndex()));
			comboModels[1].setSelectedItem (comboModels[1].getElementAt(calcConditions.getRandomType()));
			comboModels[2].setSelectedItem (String.valueOf(calcConditions.getTrials()));
			comboModels[3].setSelectedItem (comboModels[3].getElementAt(calcConditions.getEstimateType()/10 -1)); 
			break;
	    case 4:
	    		clearAll ();
				properties.getRecipeObject (nm, PseProperties.FULL_RECIPE);
		 
	    		// After the full load, the page 2 lists and page 3 combos are refreshed, and then
	    		// page 4's panel, which must already be saved as page 4.
	    		initFilmstackSettings (filmstackListModel);
				updateFilmstackParameters ();
				comboModels[0].setSelectedItem (comboModels[0].getElementAt(calcConditions.getConfidenceIndex()));
				comboModels[1].setSelectedItem (comboModels[1].getElementAt(calcConditions.getRandomType()));
				comboModels[2].setSelectedItem (String.valueOf(calcConditions.getTrials()));
				comboModels[3].setSelectedItem (comboModels[3].getElementAt(calcConditions.getEstimateType()/10 -1)); 
				((Wizard_CalculationsPanel) getPage(4)).initSynopsys();
	    	}//
 }
 /** 
  * Write an XML file for different pages required data.
  */

	public void saveXML (int currentPage)  {		
			// Stops with a single error dialog when anything is missing: two header lines followed
			// by one line per missing item.
			ArrayList missing = new ArrayList ();
			//fill with missing outputData
			collectMissingData (currentPage, missing );
			
			if (!missing.isEmpty ()) {
				String[] msg = new String [missing.size()];
				
				for (int i = 0; i < msg.length;i++)
						msg[i] = (String ) missing.get(i);
				String message [] = new String[msg.length + 2];
				message[0] = "Please input all the data before saving" ;
				message [1]  = "Following data is missing: ";
				System.arraycopy ( msg, 0, message, 2, msg.length);			
				Handler.instance().popMessage(message, "Incomplete Data","error");
				return ;
			}
			// Any answer other than YES, including closing the dialog, cancels a page 2 save.
			if ( currentPage == 2 ) {
				String[] msgstr = new String[6];
				msgstr[0] = "Please notice that some of the results" ;
				msgstr[1] = "<html>You are about to save - <em>Parameters Specs</em></html>";
				msgstr[2] = "Are defined on the next screen" ;	
				msgstr[3] = "If you would like to review/modify them "  ;
				msgstr[4] = "<html>Please select <b>NO</b> to abort saving,<html>" ;				
				msgstr[5] = "<html>Otherwise select <b> YES </b>to proceed</html>";
				int res = Handler.instance().popConfirmDialog(msgstr,  "Data Warning",
						"YES_NO", JOptionPane.WARNING_MESSAGE );
				if (res != JOptionPane.YES_OPTION)
					return;
			}			
						
			String res = null;
			String[]  msg = new String [2];
			String[]  btns = new String [3];
			// Only page 4 offers a third choice, creating a new file.
			if (currentPage == 4) {
				msg[0] = "Where would you like to save recipe?"  ;
				msg[1]  = "Select one of the following options:";				
				btns[0] = "Save to current Recipes file";
				btns[1] = "Select another Recipes file";
				btns[2] = "Create new file";
			}
			else {
				msg[0] = "Where would you like to save the data?";
				msg[1] = "Select one of the following options:";
				btns[0] = "Save to current Recipes file";
				btns[1] = "Select another Recipes file";
			}			
			res = Handler.instance().popInputSelectDialog (msg, "Saving Recipe data",btns, btns[1]);
			// A null choice means the dialog was dismissed, so nothing is saved.
			if (res == null)
					return;
			PseXMLBuilder xmlBuilder = null;
			// Writes through the parser already held by the properties object.
			if (res.equals(btns[0])) {
				xmlBuilder = new PseXMLBuilder();
				xmlBuilder.setParser (properties.getXMLParser());
			}
			else if ( res.equals(btns[1]) ) {
				//choose file!
				File file = Handler.instance().getFile (null,
									"Selecting Recipes file", "xml");
				if (file == null)
						return;
				xmlBuilder = new PseXMLBuilder();
				// The parser is built from the chosen file's name and path. On page 4 a recipe
				// name is also asked for, and it is refused when empty or when it contains an
				// underscore, since selectXMLEvent cuts names at the first underscore.
				ParseXMLUtility p = new ParseXMLUtility ( file.getName());
				p.setPropFileLocation( file.getPath());
				xmlBuilder.setParser(p);
				if  ( currentPage == 4 ) {						
					msg[0] = "<html>Please Input a new <b> Recipe Name</b></html>";
					msg[1] = "<html>Name cannot contain <b>_</b> character</html> ";
					String nm = Handler.instance ().popInputDialog(msg, "Recipe Name", "info");
					if (nm  == null)
							return;
					if (nm.equals("") || nm.indexOf("_") !=  -1)  {
							msg[0] = "Recipe name cannot be empty" ;
							msg[1] = "<html>Or contain <b> _</b> character </html>" ;
							Handler.instance().popMessage(msg, "Invalid name", "error" );
							return;	
					}
					xmlBuilder.setRecipeName(nm);							
				}
			}
			else if (res.equals(btns[2])) {//create new file
				 msg[0] = "<html>Please Input a <b>Name</b></html>";
				 msg[1] = "<html>For a new <b>Recipe file</b></html>";
				 String  filename = Handler.instance().popInputDialog(msg, "File Name", "info");
				 // An empty or cancelled file name stops the save before a recipe name is asked
				 // for.
				 if (filename == null || filename.equals("")) 
				 		return;
				/////////////////////////////////////
				 msg[0] = "<html>Please Input a <b>Name</b></html>";
				 msg[1] = "<html>For a new <b> Recipe </b></html> ";
				 String nm = Handler.instance ().popInputDialog(msg,"Recipe Name", "info");
				  if (nm  == null)
							return;
				  if (nm.equals("") || nm.indexOf("_") !=  -1)  {
						msg[0] = "Recipe name cannot be empty" ;
						msg[1] = "<html>Or contain <b> _</b> character </html>" ;
						Handler.instance().popMessage(msg, "Invalid name", "error" );
						return;	
					}
					// The new builder is marked as a fresh file and gets the recipe name, which is
					// checked by the same underscore rule.
					xmlBuilder = new PseXMLBuilder(filename, nm);
					xmlBuilder.setFreshFile(true);
			} 
			// The builder stays null when the answer matches none of the buttons.
			if ( xmlBuilder != null )				
					xmlBuilder.saveXML(currentPage, definition, resultConditions, 
						filmstack.getName(), 
						calcConditions );
	}	
	//collects descriptions of the data missing for the given page
    private  void collectMissingData (int page, ArrayList messages  )  {
    	// Page 3 never reports anything. Page 4 gathers pages 1, 2 and 3 in that order, so its
    	// messages list spectrum problems first.
    	switch (page) {
    		case 1:
    			if ( definition.isEmpty() )
    				messages.add("<html><b>NO Spectra are defined</b></html>");
    			break;
    		case 2:
    		    if ( resultConditions.isVariablesEmpty() )
    				  messages.add("<html><b>NO Variable Parameters are defined</b></html>");
    			if ( resultConditions.isParametersEmpty() )
    				messages.add("<html><b>NO Calculated Parameters  Specs are defined</b></html>");
    			break;
    		case 3:
    			break;
    		case 4:
    			collectMissingData ( 1, messages);
    			collectMissingData ( 2, messages);
    			collectMissingData ( 3, messages);
    			break;
    		default:
    	      }
    }//
    
    /** Test Only*/
   public void outputTest (){
		// Writes only the spectrum definition, through a builder named "testOutput" with recipe
		// "test".
		PseXMLBuilder p = new PseXMLBuilder("testOutput", "test");
		p.createSpecDefinition(definition);
		p.saveSpecDefinitionTest();
	}
	
	///////////////SAVING RESULTS 
	public void setMetricsTableModel (MetricResultsTableModel model) {
		metricsTableModel = model;		
	}
	public MetricResultsTableModel getMetricsTableModel () {
		return metricsTableModel;
	}
	
	public void setResultsTableModel (CalcResultTableModel model) {
		resultsTableModel = model;
	}
	
	public void armSaveButton (JButton btn) {
		saveButton = btn;
		// The listener reads the two table model fields at click time, so models set after arming
		// are the ones written.
		saveButton.addActionListener (
							new ActionListener (){
								public void actionPerformed(ActionEvent e){									
										EstimatorResultsWriter out = new EstimatorResultsWriter (
														metricsTableModel, resultsTableModel);
										out.writeToFile();									
								}
			} );
	}

public void enableSave ( boolean yes)  {
		// Does nothing until armSaveButton has stored a button.
		if  (saveButton != null)
			saveButton.setEnabled(yes);
	}
public boolean saveBatchResult ( String fileName)
	{
		EstimatorResultsWriter w = new EstimatorResultsWriter (metricsTableModel, resultsTableModel);
		boolean success = true;
		// A FileReadException is shown to the user with its message and info lines, and the method
		// returns false; otherwise it returns true.
		try {
			w.writeToBatchFile( fileName );
		}
		catch (FileReadException fre) {
			String[] msg = new String[3];
			msg[0] = "Results are NOT saved" ;
			msg[1] = fre.getMsg () ;
			msg[2] = fre.getInfo ();
			Handler.instance().popMessage(msg, "Problem writing results","error" );
			success = false;
		}
		return success;
	}
	///////////////////////////////////////////////////////////////////
	public ErrorCalculation prepareCalculations ()
	{	
		// The new calculation's constructor builds its CalculationCntl from the current
		// definition, conditions and film stack and prepares its data; the previous results object
		// is replaced.
		currentResults = new ErrorCalculation ();	
		return currentResults;
	}//
	
	/** On Reset action **/
	public void clearAll () {
		// Empties every condition container and the measurement list, clears results, then
		// requests garbage collection and logs free memory divided by 1000 as KB.
		definition.clear();
		resultConditions.clear();
		calcConditions.clear();
		if (measListModel != null)
			measListModel.clear();
		clearResults ();
		Runtime.getRuntime().gc();
		logger.info("Free memory after reset: " + Runtime.getRuntime().freeMemory()/1000+ " KB");
	}
	/** Clears  current results */
	public void clearResults () {
		//Clear Tables
		if (metricsTableModel != null)
			metricsTableModel.reset();
		if (resultsTableModel != null)
			resultsTableModel.reset();
		
		// Null before the first prepareCalculations; otherwise the calculation controller inside
		// it is cleared as well.
		if (currentResults != null) {
			CalculationCntl s = currentResults.getCalculationCntl();
			if (s != null)
					s.clear();
			}
		}//
	
	public boolean validateBeforeCalculation (StringBuffer errorMsg ) {
		
		// Appends one numbered message per missing item with no separator. The result is true only
		// when the buffer stays empty, so the caller has to pass an empty buffer.
		if ( definition.isEmpty() )
				errorMsg.append("1: Measured spectra are NOT defined.");
		if (  resultConditions.isParametersEmpty())
				errorMsg.append("2: Calculated Parameters & Specs  are NOT set.");
		if (  resultConditions.isVariablesEmpty())
				errorMsg.append("3: Variables are NOT set.");
		if ( errorMsg.length() != 0 ) 
				return false;		
		else  return true;
	}
	
	public ErrorCalculation calculateErrors()
	{
		// Runs on the calling thread and returns only after calculate and calcResults are done.
		currentResults.run();
		return currentResults;
	}//
	
	public ErrorCalculation getCurrentResults()
	{
		return currentResults;
	}//

/** Nested Class Runs calculations and calculates results **/	
	
public class ErrorCalculation implements Runnable {
	 ErrorsResultSet resultsSet;
    CalculationCntl calculation;
    	
	/**
	 * The three arrays are computed from resultsSet on first request and then cached, so
	 * resultsSet has to be set first by run or getResults.
	 */
	double[] conservative = null;
	double[] optimistic = null;
	double[] splitMetrics;	
	
	public ErrorCalculation ()
	{
		calculation = new CalculationCntl( definition, calcConditions, filmstack, resultConditions );
		calculation.prepareData();
	}//
	public ErrorsResultSet getResults() 
	{
		// Fetches the result set again on each call and replaces the stored reference.
		resultsSet = calculation.getResultsSet();		
		return resultsSet;
	}//
	
	public void stopCalculation() 
	{
		calculation.stopCalculation() ;
	}//
		
	public double[] getSplitMetrics()	{
		if ( splitMetrics == null )
					splitMetrics = resultsSet.getSplitMetrics();
		return splitMetrics;
	}//
	
	public double[] getConservative() {
		if ( conservative == null )
				conservative = resultsSet.getWorseSplited();
		return conservative;
	}//
	public double[] getOptimistic() {
		if ( optimistic == null )
				optimistic = resultsSet.getBestSplited();
		return optimistic;
	} //
	public int getTotalNumPoints() 	{
		return resultsSet.getPoints().size();
	}//
	public int getGeneratedPoints() {
		return calculation.getNumberGeneratedPoints();
	}//
	
	public CalculationCntl getCalculationCntl() {
		return calculation;
	}
	
	/**
	 * The order matters: the calculation runs, its result set is stored for the getters, and only
	 * then are the results computed.
	 */
	public void run() {
			 logger.info ( "ErrorCalculation::calculation started");
			calculation.calculate();
			resultsSet = calculation.getResultsSet();
			calculation.calcResults() ;
	}///
}//
	/**
	 * Caches the class object that instance() locks on.
	 */
	static Class  cachedClass;
	/**
	 * A missing class is turned into NoClassDefFoundError, which is an Error and so needs no
	 * throws clause.
	 */
	static Class  loadClass ( java.lang.String s )  {
			Class tClass = null;
			try {
				tClass = Class.forName(s);
			}
			catch(ClassNotFoundException error) {
				throw new  NoClassDefFoundError( error.getMessage() );
			}
			return tClass;
		}//loadClass

}//PSEWizardCntr
