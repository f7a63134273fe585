package lordano.core.Math;

import VisualNumerics.math.Complex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/** 
 * class MaterialSpecAnalyser
 * Description: The class is used to analyse the optical constant of a
 * materials and perform some interpretations of the spectra like derive
 * the critial points and robustly calculate the derivatives
 */
public class MaterialSpecAnalyzer {
	
    private static Category logger = Category.getInstance(
			            MaterialSpecAnalyzer.class.getName());
		
	private Material material;

    /* What parameters to analyse */
    int valueIndex = 0;
    /**
     * valueIndex picks which wavelength representation is stepped when differentiating. ocType
     * picks which optical-constant form is differentiated.
     */
    int ocType = 1;
    
    /**
     * constructor MaterialSpecAnalyser 
     */
    public MaterialSpecAnalyzer(Material mat) {
		super();
		this.material = mat;
    }
    
    public MaterialSpecAnalyzer(Material mat, int valInd,int ocType ) {
		super();
		this.material = mat;
		this.ocType = ocType;
		this.valueIndex = valInd;
    }
    /**
     * method numericalFirstDerivative 
     *
     * @param w 
     */
    private double[] numericalFirstDerivative(Wavelength w) {
		
		// This is a central difference, (f(x+DIFF) - f(x-DIFF)) / (2*DIFF), taken for both
		// components. The caller's Wavelength is restored afterwards.
		double[] der = new double[2];
		
		//det original wavelength for restoration;
		double realVal = w.getValue(valueIndex);
		double wNewVal = realVal - Constants.DIFF;
		
		w.setValue(valueIndex,wNewVal);
		OptCnst oc1 = material.calOC(w);
		w.setValue(valueIndex,wNewVal = realVal + Constants.DIFF);
		OptCnst oc2 = material.calOC(w);
		der[0] = (oc2.getValue1(ocType) - oc1.getValue1(ocType))/(2*Constants.DIFF);
		der[1] = ( oc2.getValue2(ocType) - oc1.getValue2(ocType))/(2*Constants.DIFF);
		w.setValue(valueIndex,realVal);
		return der;
    }
    
    /**
     * method numericalSecondDerivative 
     *
     * @param w 
     */
    private double[] numericalSecondDerivative(Wavelength w) {
	
		// This uses the second difference (f(x+2h) + f(x-2h) - 2f(x)) / (2h)^2 with h = DIFF, on
		// the first component only. der[1] stays 0.
		double[] der = new double[2];
       
		//det original wavelength for restoration;
		double oldVal = w.getValue(valueIndex);
       
		OptCnst tempOC = material.calOC(w);
		double oc1 = tempOC.getValue1(ocType);
		w.setValue(valueIndex,oldVal + 2*Constants.DIFF);
		double oc2 = material.calOC(w).getValue1(ocType);
       
		w.setValue(valueIndex,oldVal -2* Constants.DIFF);
		double oc3 = material.calOC(w).getValue1(ocType);
		
		der[0] = ((oc2 + oc3) - 2*oc1)
			/Math.pow(2*Constants.DIFF,2D);
		w.setValue(valueIndex,oldVal);
		
		return der;
    }
    
    /**
     * Entry i of the list belongs to wavelength i. An order other than 1 or 2 returns an empty
     * list.
     */
    public List getSpecDerivatives(int order) {
		
		List dervs= null;
		int max = material.size();
		
		dervs = new ArrayList(material.size());
		Wavelength[] ws = material.getWavelengths();
		
		if(order == 1) {
			for(int i = 0; i < max; i++) {
				dervs.add(numericalFirstDerivative( ws[i]));
			}
		}
		else if (order == 2) {
			for(int i = 0; i < max; i++) {
				dervs.add(numericalSecondDerivative( ws[i]));
			}
		}
		return dervs;
    }
    
  
    /**
     * method getMaximaN 
     * Find the maxima of the energeticaly lowest power of the spectra 
     */
    public Wavelength[] getMaximaN(){
		//seraches for the maximas of the spectra
		int curDer = -1;//current derivative
		List maxs = new ArrayList(2);
		Wavelength[] tmpMaxs;
		
		Wavelength[] ws;
		tmpMaxs = new Wavelength[material.size()];
		ws = material.getWavelengths();
		
		List dervs = getSpecDerivatives( 1);
		
		int max = dervs.size();
		
		double[] dervOC = new double[2];
		
		for(int i = 0; i < max ;i++ ) {
			dervOC = (double[])dervs.get(i);
			
			// A maximum is recorded only after the derivative has been positive and then turns
			// negative. The sample where it turns negative is stored. Example: derivatives +, +, -
			// record ws[2].
			if(curDer < 0 && dervOC[0] > 0) {
				curDer = 1;
			}
			else if(curDer > 0 && dervOC[0] < 0) {
				curDer = -1;
				maxs.add(ws[i]);
				System.out.println("Maximum found: " + ws[i].getValue(Wavelength.NM) +
						   " value equals= " +dervOC[0] );
			}
		}
		
		return (Wavelength[])maxs.toArray(new Wavelength[maxs.size()]);
    }
	
    /**
     * method getCPs 
     * Find all the critical points of the spectra
     */
    protected CPLocations getCPs(){
		// seraches for the critical points of the spectra
		// DOES NOT FIND CPs that are in the two end points of the spectra!!!!!!
		int curDerFlag = -1;//current derivative
		int prevDerFlag = -1;// for checking purposes 
		CPLocations cps = new CPLocations();
		
		Wavelength[] tmpMaxs;
		
		Wavelength[] ws;
		tmpMaxs = new Wavelength[material.size()];
		ws = material.getWavelengths();
		cps.setWavelengths( ws);
		
		List dervs = getSpecDerivatives( 1);
		cps.setDerivatives( dervs);
		int max = dervs.size();
		
		double[] dervOC = new double[2];
		
		// A rise counts only on the second positive sample, and a fall only on the second negative
		// one. The stored point is the first negative sample, i-1. Example: +, +, -, - records
		// index 2. The last sample is never tested for a fall.
		for(int i = 0; i < max ;i++ ) {
			dervOC = (double[])dervs.get(i);
			
			if(curDerFlag < 0 && dervOC[0] > 0) {
				if(prevDerFlag > 0)
					curDerFlag = 1;
				prevDerFlag = 1;
			}
			else if(curDerFlag > 0 && dervOC[0] < 0 && i < max-1) {
				if(prevDerFlag < 0) {
					curDerFlag = -1;
					cps.addPoint( ws[i-1], i-1);
					System.out.println("Maximum found: " + 
							   ws[i-1].getValue(Wavelength.EV) + " "+
							   ws[i-1].getValue(Wavelength.NM) + " nm"+
							   "eV; value equals= " +
							   dervOC[0] + "index= "+i+"total size="+max);
				}
				prevDerFlag = -1;
			}
	    
        
		}
		return cps;
    }
    
    /**
     * method fitToMax 
     *	Suppose we deal with maximum that represents the smallest energy
     * curve, because the smallest energy term does not cancelation by negative
	 * ones hence it is easy to build a line shape around this maxima with maximum 
     * second derivative at the local maxima 
     */
    public Wavelength fitToMax(int ocType){
		// This relies on getCPs finding at least one point; with none, reading the last location
		// throws. Only ocType 2 builds a profile; other types give an empty Tabular.
		CPLocations cps = getCPs();
		return fitToMax( buildPeakTabular( cps, ocType),cps, ocType);
	}
    
    public Wavelength fitToMax(Tabular prof,CPLocations cps, int ocType){
	double[] fitParams = null;
	LineShapeMaterial distr = null;
	double[] start = new double[4];
	//Assume start from the lowest energy term
	
	start[0] = 5.7385;// Arbitrary
	//Take latest wave length
	Wavelength start_energy = (Wavelength)cps.m_lams.get(cps.m_lams.size()-1);
	start[1] = start_energy.getValue(Wavelength.EV);// Arbitrary taking last energy
	start[2] = 0.163800;// Arbitrary small enough
	start[3] = 0.38966;//Arbitrary
	System.out.println("Set Oscillator energy= "+ start[1]);
	distr = new LineShapeMaterial(start);
	distr.limitRange(prof.getMinWavelength(),prof.getMaxWavelength());
	// Keeping only the real part matches buildTabular for type 2, which stores the profile in the
	// first component.
	distr.setValidOC(2);
	//Set all for fitting
	Parameter tempP;
	for(Enumeration e = distr.parameters(); e.hasMoreElements(); ) {
	    tempP = (Parameter)e.nextElement(); 
	    tempP.setCalculate(true);
	}
	
	//Create fit function 
	MaterialFitFunc mfitF = new MaterialFitFunc( prof,distr);
	
	//Create Marquardt 
	Marquardt lsr = new Marquardt();
	
	// Put some parameters of the LSR control
	MarqControl control = new MarqControl();
	control.setMaxFuncCalls(400);
	control.setLambdaStart(0.01);
	lsr.setMarqCtrl(control);
	
	//start Calculation
	int status = lsr.fitTo(mfitF);
	fitParams = lsr.param();
	for(int i = 0; i < fitParams.length; i++)
	    System.out.println("Param "+ " "+ i + " Value= " + fitParams[i]);
	System.out.println("err status = " + status);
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
	// fitParams[1] is the energy only while all four parameters are calculated, since the fit list
	// follows the order A, E, G, T.
	return new Wavelength(Wavelength.EV,fitParams[1]);
    }
    
    //Help classes 
    
    /**
     * Hold the values of the locations of the critical points
     * the points themselves and the derivatives   
     */
    protected class CPLocations {
		
		protected List m_lams;
		protected List m_locs;
		protected Wavelength[] wavelengths;
		protected List derivatives;
		
		protected CPLocations() {
			m_lams = new ArrayList();
			m_locs = new ArrayList();
		}
		
		protected void addPoint( Wavelength w, int i) {
			m_lams.add(w);
			m_locs.add(new Integer(i));
		}
		protected void setWavelengths(Wavelength[] w) {
			wavelengths = w;
		}
		protected void setDerivatives(List dr) {
			derivatives = dr;
		}
    }
    
    /**
     * class LineShapeMaterial
     * Line shape model with amplitude, energy, linewidth and phase parameters
     */
    protected class LineShapeMaterial extends ParamMaterialBase {
		
		protected static final int AMPLITUDE = 0;
		protected static final int ENERGY    = 1;
		protected static final int LINEWIDTH = 2;
		protected static final int PHASE     = 3;
		
		private Parameter m_E;
		private Parameter m_A;
		private Parameter m_G;
		private Parameter m_T;
		private int m_ocType = 2;
			
		protected LineShapeMaterial() {
			this( 1D,1D,1D,1D);
		}
		
		protected LineShapeMaterial( double[] start) {
			this( start[0],start[1],start[2],start[3]);
		}
		
		protected LineShapeMaterial( double A, double E, double G, double T) {
			m_A = new Parameter("Amplitude",A);
			m_E = new Parameter("Energy",E);
			m_G = new Parameter("Iinewidth",G);
			m_T = new Parameter("Phase",T);
		}
		
		protected void setValidOC(int type){
			m_ocType = type;
		}
		
		protected void setValue(int idx,double val){
			switch(idx) {
				case AMPLITUDE:
				m_A.setValue(val);
				break;
				case ENERGY:
				m_E.setValue(val);
				break;
				case LINEWIDTH:
				m_G.setValue(val);
				break;
				case PHASE:
				m_T.setValue(val);
				break;
			}
		}
		public OptCnst calOC(Wavelength wave) {
			// A*exp(i*T) / (En - (E - i*G))^2
		double en = wave.getValue(Wavelength.EV);
	    Complex phase = new Complex(0D,m_T.getValue());//imPart == m_T.getValue()
	    
	    // Example: with A=1, T=0, E=2, G=1 and en=2, the denominator is (i)^2 = -1, so z = -1.
	    Complex z = ((Complex.multiply( m_A.getValue(), Complex.exp(phase)))).
	    divide(Complex.pow(Complex.subtract( en, 
	    		       new Complex(m_E.getValue(),-m_G.getValue())
						 ),2D));
		// Type 2 zeroes the imaginary part. Any other type zeroes the real part.
		if(m_ocType == 2) {
			z.im = 0;
		}
		else {
			z.re = 0;
		}
	    return new OptCnst( OptCnst.DC_O, z.re, z.im );
	}
	
	public Enumeration parameters(){
	    // This order is the order MaterialFitFunc collects and indexes the parameters in.
	    Vector v = new Vector(4);
	    
	    v.add(m_A);
	    v.add(m_E);
	    v.add(m_G);
	    v.add(m_T);
	    return v.elements();
	}
	
	public boolean changeParameter(Parameter newParam, int type) {
	    return true;
	}
	
	public int getNumParameters() {
	    return 4;
	}
	
	public ArrayList getCalcParameters() {
	    	ArrayList aCalcParams = new ArrayList();
	    	if (m_A.isCalculate()) {
	    		aCalcParams.add(m_A);
	    	}
	    	if (m_E.isCalculate()) {
	    		aCalcParams.add(m_E);
	    	}
	    	if (m_G.isCalculate()) {
	    		aCalcParams.add(m_G);
	    	}
	    	if (m_T.isCalculate()) {
	    		aCalcParams.add(m_T);
	    	}
	    return aCalcParams;
	}
	
	
	public boolean hasCalcParameters() {
	
	    	if (m_A.isCalculate()) {
	    		return true;
	    	}
	    	else if (m_E.isCalculate()) {
	    		return true;
	    	}
	    	else if (m_G.isCalculate()) {
	    		return true;
	    	}
	    	else if (m_T.isCalculate()) {
	    		return true;
	    	}
	    	else 
	    		    return false;
	}
	
	public boolean isDielectric() {
	    return false;
	}
	
	public String getMaterialType() {
	    return "Line Shape";
	}
	
	public double[] getAggregateError(String[] pol,
			  double[] starter,Wavelength lambda, int numZone){
	    return null;
	}
	
	public ImageIcon getFormulaImage() {
	    return null;
	}
    
}//class LineShapeMaterial
    
/**
	 * method buildTabular 
	 * Build a tabular material from the given wavelengths and values
	 */
	private Tabular buildTabular(Wavelength[] lambds, double[] ep2, int ocType) {
	
	Tabular prof = new Tabular();
	// Type 2 stores values as the first component and other types as the second. lambds must be at
	// least as long as ep2.
	if( ocType == 2) {
	    for(int i = 0; i < ep2.length; i++) {
		prof.add( lambds[i], new OptCnst( OptCnst.DC_O, ep2[i], 0));
	    }
	}
	else {
		for(int i = 0; i < ep2.length; i++) {
		prof.add( lambds[i], new OptCnst( OptCnst.DC_O, 0,ep2[i]));
	    }   
	}
	return prof;
	}
	/**
	 * method buildPeakTabular 
	 * Build a scaled second derivative profile around the last critical point
	 */
	private Tabular buildPeakTabular(CPLocations cps, int ocType) {
	
	Tabular prof = new Tabular();
	if( ocType == 2) {
	    int lastMaxIndex = ((Integer)cps.m_locs.get(cps.m_locs.size()-1)).
		intValue();
	    // lastMaxIndex is the index getCPs stored. maxLambda is read one sample before it.
	    double maxLambda = cps.wavelengths[lastMaxIndex-1].getValue(Wavelength.NM);
	   
	    int lowIndex = lastMaxIndex-1;
	    List derivs = cps.derivatives;
	    int derSize = cps.wavelengths.length;
	    
	    // The window grows downward while the derivative stays positive and within 50 of maxLambda
	    // in representation 1. It grows upward while the derivative stays negative, within 50 of
	    // the start, and short of the last sample. Both stopping samples are kept.
	    while(lowIndex > 0 && ((double[])derivs.get(lowIndex))[0]>0 && 
				Math.abs(maxLambda-cps.wavelengths[lowIndex].getValue(Wavelength.NM)) < 50){
		lowIndex--;
	    }
	    
	    System.out.println("lowIndex= "+lowIndex+ 
				   " Wavelength= "+cps.wavelengths[lowIndex].getValue(Wavelength.NM));
	    int highIndex = lastMaxIndex;
	    double tmpLam = cps.wavelengths[highIndex].getValue(Wavelength.NM);
	    while(((double[])derivs.get(highIndex))[0]<0 && 
				Math.abs(cps.wavelengths[highIndex].getValue(Wavelength.NM)-tmpLam)< 50 &&
				highIndex < derSize-1){
		highIndex++;
	    }
	    System.out.println("highIndex= "+highIndex +
				   " Wavelength= "+cps.wavelengths[highIndex].getValue(Wavelength.NM));
	    double[] valsOC = new double[highIndex-lowIndex+1];
	    Wavelength[] lams = new Wavelength[highIndex-lowIndex+1];
	    
	    int counter = 0;
	    for(int i = lowIndex; i <= highIndex; i++) {
		valsOC[counter] = numericalSecondDerivative(cps.wavelengths[i])[0];
		lams[counter] = cps.wavelengths[i];
		counter++;
	    }
	    // The profile is the local second derivative, scaled so the reference element has
	    // magnitude 10.
	    prof = buildTabular( lams,scaleToMax(valsOC,10),2);
	}
	return prof;
	}
    
    /**
	 * method scaleToMax  Scale the profile by factor over the magnitude of its maximum
	 */
    private double[] scaleToMax(double[] ep2, int factor) {
	int size = ep2.length;
	double[] scaled = new double[size];
	
	// Division is by the magnitude of the element at UtilsLeo.maxIndex. If that element is 2, then
	// {2, -4, 1} with factor 10 becomes {10, -20, 5}. A zero reference gives Infinity or NaN
	// rather than an exception.
	double val = Math.abs(ep2[UtilsLeo.maxIndex(ep2)]);
	for(int i = 0; i < size; i++) {
	    scaled[i] = factor*ep2[i]/val; 
	}
	return scaled;
    }
	
    public static void main(String[] args) {
	Handler.instance().configureLog();
	Category log = Category.getInstance(MaterialSpecAnalyzer.class.getName());
	
	log.info("Getting material from the store");
	// args[0] is the store key of a Tabular material.
	Tabular _material = (Tabular)DbManager.instance().getItem(
								"Material", args[0]);
	log.info("Material "+ _material.getName()+" is retrieved from the store");
	
	//Create analyzer 
	MaterialSpecAnalyzer mp = 
	    new MaterialSpecAnalyzer(_material);
	Wavelength wpmax = mp.fitToMax(2);
	System.out.println("Found Wavelength= " +wpmax.getValue(Wavelength.EV)+ " ev");
    }

}// MaterialSpecAnalyser
