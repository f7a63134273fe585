package lordano.core.Ellipsometry;

import org.jdom.Element;

import lordano.core.Math.Parameter;

/*
 * This Class is a representatin of drivetive of a Measured Interface
 * Object to a property in this case a parameter.
 * 
 */
public class ParameterSensitivity implements VariableInter {
	/**
	 * Read by Derivative.calcDeriv, so it must be set before the Derivative is built.
	 */
	int unit; // the unit of paramter we want the
	// derivative for
	int signDigit =1;
	/**
	 * @param original The original Calculated parameter
	 * @param perturbed The paramter that was perturbed to calculate
	 * derivative.
	 * @param pi The Measurement interface that created the original
	 * @param perturbedPI The Mesurement interface that created the derivative
	 */
	public ParameterSensitivity(
		Parameter original,
		Parameter perturbed,
		ParameterInter pi,
		ParameterInter perturbedPI) {
			unit = original.getUnit();
			// Builds the derivative at once, using the unit just stored.
			derivative = new Derivative(original,perturbed,pi,perturbedPI);
	}
	
	
	
	
	/**
	* This method recalculates the derivative and sets the unit and the
	* significant digits.
	* 
	* @param unit
	* @param signDigit
	*/
	public void setValue(int unit,int signDigit) {
		this.unit = unit;
		this.signDigit = signDigit;
		((Derivative)derivative).calcDeriv();
	}
	
	
	
	
	/**
	* This method will test if an ElliParameter is less than or equal to
	* another ElliParameter.
	* @return boolean true if then curent Ellipsparameter is less than or equal
	* to the Value passed in.
	* @param value
	*/
	public boolean lessThanEqual(VariableInter value,int unit) {
		
		// The unit argument is not used. This compares the signed derivative with the other's
		// first value.
		return derivative.getValue2() <= value.getValue(0).getValue2();
	}
	
	/**
	* This method will test if an ElliParameter is less than or equal to
	* another ElliParameter with the magnitude of this Parameter to the
	* magitude of the orther parameter.  
	* @return boolean true if the |this| <= |value|
	* @param value
	*/
	public boolean lessThanEqualAbsolute(VariableInter value,int unit) {
		return Math.abs(derivative.getValue2()) <= Math.abs(value.getValue(0).getValue2());
	}
	

	private ElliParameter derivative;

	public ElliParameter getValue(int unit) {
		return derivative;
	}
	
	/**
	 * Finite-difference slope: (perturbed - original) / (end - start), both taken in the outer
	 * unit. For example, 1.50 to 1.52 over 100 to 102 gives 0.01.
	 */
	class Derivative implements ElliParameter {
		Parameter original,  perturbed;
		private double value=0;
		ParameterInter start, end;
		boolean absolute=false;
		public Derivative(
			Parameter original,
			Parameter perturbed,
			ParameterInter start,
			ParameterInter end) {
				this.start=start;
				this.end=end;
				this.original = original;

				try {
					// Copies the perturbed parameter so later changes by the caller don't alter
					// the slope. original is kept by reference, so a recalculation sees its
					// current value.
					this.perturbed = (Parameter) perturbed.clone();
				} catch (CloneNotSupportedException e) {
					// we cloning this so don't care.
				}
				calcDeriv(); 
		}
		
		public void calcDeriv(){
			double x2x1 = end.getValue1(unit)-start.getValue1(unit);
			double y2y1=0;
			if (perturbed.getUnit() == unit) {
				y2y1 = perturbed.getValue() - original.getValue();
			} else {
				y2y1 =
					perturbed.getValueForUnit(unit) - original.getValueForUnit(unit);
			}
			// When start and end coincide, value keeps its previous result, which is 0 before the
			// first successful calculation.
			if (x2x1 != 0) {
				value = y2y1 / x2x1;
			}
			
		}
		
		/**
		 * No op.   This data type simply holds a single value, so there is no need
		 * to set a value.
		 */
		public void setValue(int unit, double value) {
		}
		
		public int getUnit() {
			return 1;
		}
		
		public boolean isAbsolute(){
			return absolute;
		}
		public void setAbsolute(){
			absolute=true;
		}
		public int getSignDigit(int unit) {
			return 4;
		}

		public double getValue2(int unit) {
			return 0;
		}
		public double getValue2() {
			// The absolute flag affects only this getter. The lessThan methods below use the raw
			// value.
			if(absolute){return Math.abs(value);}else{
				return value;
			}
		}
		
		
		
		/**
		 * @see lordano.core.Ellipsometry.ElliParameter#lessThanEqual(ElliParameter)
		 */
		public boolean lessThanEqual(ElliParameter epc) {
					return this.value <= epc.getValue2();
		}
		public boolean lessThanEqualAbsolute(ElliParameter epc) {
			return Math.abs(this.value) <= Math.abs(epc.getValue2());
		}
		
		/**
			 * @see lordano.core.Ellipsometry.ElliParameter#exportXML()
			 */
		public  Element exportXML(){
			return null;
		}	
		public  boolean importXML( Element element){
			return false;
		}
	}



}
