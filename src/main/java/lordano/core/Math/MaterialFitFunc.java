package lordano.core.Math;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.CompoundBinaryMaterial;
import lordano.core.Ellipsometry.HOscillator;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;

/** 
 * class MaterialFitFunc
 * Fit function that fits a parametric model to a material's optical constants.
 */
public class MaterialFitFunc implements MarqFitFunc {
    
    private static Category logger = 
		Category.getInstance(MaterialFitFunc.class.getName());
	private Material material;
	private ParamMaterialBase model;
	private Vector calcParameters;
	private boolean stopped;
	private int ocUnit;
    
    /**
     * constructor MaterialFitFunc 
     *
     * @param mat The material function which is to be fitted. THis is
     * numeric material tabulated for a number of wavelengths.
     * @param model  The model used for fitting.
     */
    public MaterialFitFunc(Material mat, ParamMaterialBase model) {
		super();
		
		this.material = mat;
		this.model = model;
		stopped = false;
		// The volume fraction is nudged off an exact end composition before the parameter list is
		// collected, so the fit does not start on the boundary. Example: with a maximum of 1.0 the
		// start value becomes 0.95. A value of exactly 0 stays 0, because it moves by 5% of
		// itself.
		clampEndComposition();
		collectCalcParameters();
		// RI_O is the default. Call setOCunit after construction to change it. RI_A makes the
		// second residual of each wavelength an absorption difference.
		ocUnit = OptCnst.RI_O;
    }
    
    public void setOCunit(int oc) {
	this.ocUnit = oc;
    }
    
    // TODO: we need to have here the more general case
    // i.e. numerical material which should always be optically correct.
    // It can be incorrect in case of extension in which case it should 
    // be represented by block material (which is not correct in synca strict 
    // sense
    //TODO: to use material here!!!!!!!!!!!!!
    private void clampEndComposition() {
		if(model instanceof CompoundBinaryMaterial) {
			Parameter vf = ((CompoundBinaryMaterial)model).getVf();
			
			double val = vf.getValue();
			if(val == ((CompoundBinaryMaterial)model).getMaxComposition()){
				vf.setValue(val -0.05*val);
			}
			else if(val == ((CompoundBinaryMaterial)model).getMinComposition()){
				vf.setValue(val +0.05*val);
			}
		}	
    }
    
    /**
     * method collectCalcParameters 
     * Walk the model parameters and collect those marked for calculation
     */
    private void collectCalcParameters() {
		
		calcParameters = new Vector(5);
		
		for(Enumeration e = model.parameters(); e.hasMoreElements(); ) {
			Parameter tempP = (Parameter)e.nextElement();
			if( tempP.isCalculate()) {
				calcParameters.add(tempP);
			}
		}
    }
    
    /**
     * method getBestFit 
     */
    public List getBestFit() {
		return null;
    }
    
    /**
     * method stopIteration 
     */
    public void stopIteration() {
		stopped = true;
    }
    
    /**
     * method isStopIteration 
     */
    public boolean isStopIteration() {
		return stopped;
    }
    
    /**
     * method getNumberObserved 
     */
    public int getNumberObserved() {
		
		// There are two residuals per tabulated wavelength, so 50 wavelengths give 100
		// observations.
		return 2*material.size();
    }
    
    /**
     * method getNumberParam 
     */
    public int getNumberParam() {
		
		return calcParameters.size() ;
    }
    
    public void getParams(double[] params) {
		
		// params must hold at least getNumberParam() entries. Index i maps to the i-th collected
		// parameter.
		for(int i=0;i<calcParameters.size(); i++) {
			params[i] = ((Parameter)calcParameters.get(i)).getValue();
		}
    }
    public void setParam(int i, double value) {
		
		((Parameter)calcParameters.elementAt(i)).setValue(value);
    }
    
    public boolean toDoAfterIteration(Marquardt mq) {
	
		return stopped;
    }
    
    public void updateParameters(double[] cl) {
		// cl must not be longer than the collected parameter list. Each entry is stored as that
		// parameter's confidence limit.
		for( int  i=0; i < cl.length;i++) {
			((Parameter)calcParameters.elementAt(i)).setConfLimit(cl[i]);
		}
    }
    
    /** 
     * method copyConstraints 
     */
    public void copyConstraints(double[][] c) {
	
		int max = calcParameters.size();
		
		Parameter parm = null;
		
		// c needs one row per collected parameter, each with at least two columns: minimum, then
		// maximum.
		for(int i = 0; i < max; i++) {
			parm = (Parameter)(calcParameters.elementAt(i));
			c[i][0] = parm.getConstraintMin();
			c[i][1] = parm.getConstraintMax();
		}
    }
	
    public List getParameters() {
		return calcParameters;
    }
    
    /**
     * method calcResiduals 
     */
    public boolean calcResiduals(double[] r, double[][] j) {
	
		OptCnst oc = null; // Value of the material
		OptCnst px = null; // Value of the model
		
		Wavelength[] w = material.getWavelengths();
		int jj = 0;
		int max =  w.length;
		for(int i = 0; i < max; i++) {
			oc  = material.calOC(w[i]);
			px  = model.calOC(w[i]);
			
			// Residuals are interleaved as material minus model. r[2i] holds the first component
			// at wavelength i, and r[2i+1] holds the second component or the absorption. r must
			// hold 2 * wavelength count entries.
			r[jj] = oc.getValue1(ocUnit) - px.getValue1(ocUnit);
			jj++;
			if(ocUnit != OptCnst.RI_A)
			{
				r[jj] = oc.getValue2(ocUnit) - px.getValue2(ocUnit);
			}
			else
			{
				r[jj] = oc.getAbsorption(w[i]) - px.getAbsorption(w[i]);
			}
			jj++;
		}
		
		// This always returns false, and j is never written here.
		return false;
    }
    
    
    /**
     * method getAverageWeight 
     */
    public double getAverageWeight() {
	
		// Every observation carries the same weight of 1.
		return 1D;
    }
    
    public static void main(String[] args) {
	Handler.instance().configureLog();
	
	Category log = Category.getInstance(MaterialFitFunc.class.getName());
	
	log.info("Getting material from the store");
	// args[0] is the store key of a Tabular material. Any other material type fails this cast.
	Tabular _material = (Tabular)DbManager.instance().getItem(
								"Material", args[0]);
	log.info("Material "+ _material.getName()+" is retrieved from the store");
	
	//Build default  HOscillator 
	HOscillator _ho = new HOscillator();
	// The oscillator is limited to the material's wavelength span.
	_ho.limitRange(_material.getMinWavelength(),_material.getMaxWavelength());
	log.info("Default HO  is created");
	
	//Set up the calculated parameters 
	//TODO This should go to HOscillator class
	Parameter tempP;
	for(Enumeration e = _ho.parameters(); e.hasMoreElements(); ) {
	    tempP = (Parameter)e.nextElement(); 
	    // Flags must be set before the MaterialFitFunc is built, because its constructor collects
	    // the calculated parameters once.
	    tempP.setCalculate(true);
	}
	log.info("Calculated parameters are set");
	
	//Create fit function 
	MaterialFitFunc expMatMod = new MaterialFitFunc(_material,_ho);
	
	//Create Marquardt 
	Marquardt lsr = new Marquardt();
	
	// Put some parameters of the LSR control
	MarqControl control = new MarqControl();
	control.setMaxFuncCalls(400);
	lsr.setMarqCtrl(control);
	
	log.info("Starting Calculation");
	//start Calculation
	int status = lsr.fitTo(expMatMod);
	int num = lsr.numParam();
	
	System.out.println("err status = " + status);
	System.out.println("num param = " + num);
	System.out.println("num obs = " + lsr.numObserved());
	System.out.println("function calls = " + lsr.funcCalls());
	System.out.println("itterations = " + lsr.numIterations());
	System.out.println("|grad| = " + lsr.normGrad());
	System.out.println("lambda = " + lsr.lambda());
	System.out.println("sum resid sq = " + lsr.sumResidSq());
	System.out.println("ChiSq = " + lsr.chiSq());
	System.out.println("Chi = " + lsr.chi());
	System.out.println("SigDig = " + lsr.sigDig());
	System.out.println("convergence = " + lsr.convergence());
	double[] par = lsr.param();
	double[] cl = lsr.confLimits();
	
	System.out.println("Parameters: ");
	for( int i = 0; i < num; i++) {
	    System.out.println("P" + (i+1)+" " + par[i] + " +/- " + cl[i]);
	}
    }
}// MaterialFitFunc
