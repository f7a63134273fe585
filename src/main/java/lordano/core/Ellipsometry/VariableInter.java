package lordano.core.Ellipsometry;

/**
* inquire a value from variable
*/
public interface VariableInter {
    
	// set values of variable
	public void setValue(int unit, int idx);
	
	// check whether it is less equal
	public boolean lessThanEqual(VariableInter object, int unit);
	
	/**
	 * Counterpart of lessThanEqual; both take the unit for the comparison.
	 */
	public boolean lessThanEqualAbsolute(VariableInter object, int unit);
	
    // get value of variable
    public ElliParameter getValue(int unit);


}
