/*
 * Stores error values for a set of named parameters, sampled over an evenly spaced grid of one
 * variable, and returns them filtered by a boolean selector. The constructor builds the grid from
 * a Variable through the inner Var class, which fills m_var and a parallel selector whose flags
 * all start true; limitRange later rebuilds that selector. Each row has a Nominal name and value,
 * plus an error row and an average-error row, and addError and addAvgError append to these one
 * column at a time. The row getters keep only selected columns, and relative mode turns each error
 * into a percentage of the nominal value, or of the grid value when the row names the variable
 * itself.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.Vector;

import lordano.core.Math.Variable;
import lordano.utils.myVector;

public class ErrorSpectrum implements Cloneable,Serializable{

	final static long serialVersionUID = -5778719920200527683L;
	
	/**
	 * Mode flags compared with == by the getters; any mode other than Absolute is treated as
	 * relative.
	 */
	public static int Absolute = 0;
	public static int Relative = 1;

	/**
	 * Keeps the Variable's id and label, and on construction fills the enclosing spectrum's grid
	 * and selector as a side effect.
	 */
	protected class Var implements Cloneable,Serializable {
		
		private String name_;
		private int unit_;
		private String label_;
		
		private Var(Variable v) {
			name_ = v.getID();
			unit_ = v.getUnit();
			label_ = v.getLabel();
			fillValues(v);
		}
		
		private void fillValues(final Variable v) {
			
			// Fills the enclosing spectrum's variable values and selects all of them.
			
			int nvals = v.numPoints;
			double start = v.getMinValue();
			double step;
			
			// Replacing the selector here keeps it index-aligned with the grid values appended
			// below.
			setSelector(ErrorSpectrum.this,new myVector(nvals));
			
			
			// A single point is handled apart because the step formula would divide by nvals-1,
			// which is zero.
			if (nvals==1) {
				getVarFrom(ErrorSpectrum.this).addElement(new Double(start));
				getSelectorFrom(ErrorSpectrum.this).addElement(new Boolean(true));
				System.out.println("Only one var. pt.");
				return;
			}
			
			// Example: min 300, max 700, 5 points gives a step of 100 and the grid 300, 400, 500,
			// 600, 700.
			step = (v.getMaxValue()-start)/(nvals-1);
			
			for (int i=0; i<nvals; i++) {
				getVarFrom(ErrorSpectrum.this).addElement(new Double(start+(step*i)));
				getSelectorFrom(ErrorSpectrum.this).addElement(new Boolean(true));
			}
		}
		
		protected String getName() {
			return name_;
		}

		protected String getLabel() {
			return label_;
		} 
		
		protected Object clone() throws CloneNotSupportedException {
			return (Var)super.clone();
		}
		
	}
	
	public class Nominal implements Cloneable,Serializable{
		private String name;
		private double value;
		
		public Nominal(String name,double value){
			this.name = name;
			this.value = value;
		}
		
		public String getName(){
			return name;
		}
		
		public double getValue(){
			return value;
		}
		
		protected Object clone() throws CloneNotSupportedException {
			return (Nominal)super.clone();
		}
	}
	
	/**
	 * m_var holds Double grid values; m_varSelector holds one Boolean per grid index, and the
	 * filtering getters rely on the two having the same length.
	 */
	private myVector m_var, m_varSelector;
	
	/**
	 * One inner myVector per row, each holding a Double per grid column.
	 */
	private myVector m_errorValue,m_errorValueAvg;
	private myVector m_Nominal;
	private myVector m_value;
	private Var var_class;

	public ErrorSpectrum(Variable v){
		
		m_var = new myVector(10);
		m_errorValue = new myVector(10);
		m_errorValueAvg = new myVector(10);	
		m_Nominal = new myVector(10);
		m_value = new myVector(10);
		
		// Var must be built last, because its fillValues writes into m_var, which has to exist
		// already.
		var_class = new Var(v);
	}
	
	public myVector getSelector(){
		return m_varSelector;
	}
	
	/**
	 * Returns, in order, the grid values whose selector flag is true.
	 */
	public Vector getVarVector(){
		
		Vector v = m_var.convertToVector();
		int max = v.size();
		
		Vector T = new Vector(max);
		
		for (int i=0;i<max;++i){
			if (((Boolean)m_varSelector.elementAt(i)).booleanValue()){
				T.addElement(v.elementAt(i));
			}
		}
		
		return T;
	}
	
	public double getVarValue(int p){
		return ((Double)m_var.elementAt(p)).doubleValue();
	}
	
	/**
	 * Rebuilds every flag, so any earlier selection is discarded; both bounds are inclusive.
	 * Example: for the grid 300..700 in steps of 100, limitRange(350,600) gives false, true, true,
	 * true, false.
	 */
	public void limitRange(double min,double max){
		double val;
		int len = m_var.size();
		m_varSelector.removeAllElements();
		for (int i=0;i<len;++i){
			val = ((Double)m_var.elementAt(i)).doubleValue();
			if (val>=min && val<=max){
				m_varSelector.addElement(new Boolean(true));
			}
			else{
				m_varSelector.addElement(new Boolean(false));
			}
		}
	}
	
	/**
	 * Nothing is removed while only one nominal row remains. The average row is removed only if it
	 * exists, since average rows can be fewer than error rows.
	 */
	public void removeSeries(int n){
		int max = m_Nominal.size();
		if (max>1){
			m_errorValue.removeElementAt(n);
			if (n<m_errorValueAvg.size()){
				m_errorValueAvg.removeElementAt(n);
			}
			m_Nominal.removeElementAt(n);
		}
	}
	
	public String getVarName(){
		return var_class.getName();
	}
	
	/**
	 * Returns the Variable's label, not its numeric unit.
	 */
	public String getVarUnit(){
		return var_class.getLabel();
	}
	
	public int getNumRows(){
		return m_Nominal.size();
	}
	
	public int getNumColumns(){
		return m_var.size();
	}
	
	public String[] getParamNames(){
		int s = m_Nominal.size();
		String[] names = new String[s];
		
		for (int i=0;i<s;++i){
			names[i] = getNominal(i).getName();
		}
		return names;
	}
	
	/**
	 * The inner loop does not stop at the first match, so with duplicate names the last matching
	 * row wins. Example: if "d" is row 2, names {"d","x"} gives {3,0}.
	 */
	public int[] getRowsMatchNames(String[] names){
		int p = names.length;
		int max = getNumRows();
		
		int[] matches = new int[p];
		
		String name="";
		
		for (int i=0;i<p;++i){
			name = names[i];
			for (int j=0;j<max;++j){
				if (name.equals(getNominal(j).getName())){
					matches[i] = j+1;						// one-based row index; 0 means no match
				}
			}
		}
		return matches;
	}
	
	public void addNominalValue(String name,double value) {
		m_Nominal.addElement(new Nominal(name,value));
	}
	
	public Nominal getNominal(int p) {
		return (Nominal)m_Nominal.elementAt(p);
	}
	
	/**
	 * Passing the current row count starts a new row; any smaller index appends a column to that
	 * existing row. Rows are therefore created in order.
	 */
	public void addAvgError(double e,int row){
		if (row==m_errorValueAvg.size()){
			myVector newVector = new myVector(10);
			newVector.addElement(new Double(e));
			m_errorValueAvg.addElement(newVector);
		}
		else{
			((myVector)m_errorValueAvg.elementAt(row)).addElement(new Double(e));
		}
	}
	
	public Vector getAvgErrorRow(int row,int mode){
		
		if (mode==Absolute){
			return getAvgErrorRow(row);
		}
		
		// Relative mode: each selected error becomes a percentage, for example an error of 0.5
		// with a nominal of 25 gives 2.0, and a zero denominator yields 0.
		int max = m_var.size();
		Vector errorRow = new Vector(max);
		double value = 0;
		double avgV = 0;
		double v = getNominal(row).getValue();
		
		boolean check = false;
		// check if it is nominal of the variable
		if (getNominal(row).getName().equals(var_class.getName())){
			check = true;
		}
		
		for (int i=0;i<max;++i){
			if (((Boolean)m_varSelector.elementAt(i)).booleanValue()){
				value = ((Double)((myVector)m_errorValueAvg.elementAt(row)).elementAt(i)).doubleValue();
				// When the row is the variable itself, the denominator is that column's grid value
				// instead of the nominal value.
				if (check){
					v = getVarValue(i);
				}
				if (v!=0){
					avgV = 100*value/v;
				}
				else{
					avgV=0.0;
				}
				errorRow.addElement(new Double(avgV));
			}
		}
		return errorRow;
	}
	
	public Vector getAvgErrorRow(int row){
		int max = m_var.size();
		Vector errorRow = new Vector(max);
		
		for (int i=0;i<max;++i){
			if (((Boolean)m_varSelector.elementAt(i)).booleanValue()){
				errorRow.addElement(((myVector)m_errorValueAvg.elementAt(row)).elementAt(i));
			}
		}
		
		return errorRow;
	}
	
	/**
	 * Gives one value per requested row at a single column; these row indices are zero-based,
	 * unlike the one-based result of getRowsMatchNames.
	 */
	public double[] getAvgErrorArray(int col,int[] rows,int mode){
		double[] d = new double[rows.length];
		
		for (int i=0;i<rows.length;++i){
			d[i] = getAvgError(rows[i],col,mode);
		}
		
		return d;
	}
	
	/**
	 * Reads the cell directly, ignoring the selector, so col indexes the full grid.
	 */
	public double getAvgError(int row,int col,int mode){
		
		double v = ((Double)((myVector)m_errorValueAvg.elementAt(row)).elementAt(col)).doubleValue();
		
		double e;
		
		if (mode==Absolute){
			e = v;
		}
		else{
			double value=0.0;
			if (getNominal(row).getName().equals(var_class.getName())){
				value = getVarValue(col);
			}
			else{
				value = getNominal(row).getValue();
			}
			
			if (value!=0){
				e = 100*v/value;
			}
			else{
				e = 0.0;
			}
		}
		return e;
	}
	
	/**
	 * Same row-building rule as addAvgError, applied to the plain error rows.
	 */
	public void addError(double e,int row){
		if (row==m_errorValue.size()){
			myVector newVector = new myVector(10);
			newVector.addElement(new Double(e));
			m_errorValue.addElement(newVector);
		}
		else{
			((myVector)m_errorValue.elementAt(row)).addElement(new Double(e));
		}
	}

	public Vector getErrorRow(int row){
		int max = m_var.size();
		Vector errorRow = new Vector(max);
		
		for (int i=0;i<max;++i){
			if (((Boolean)m_varSelector.elementAt(i)).booleanValue()){
				errorRow.addElement(((myVector)m_errorValue.elementAt(row)).elementAt(i));
			}
		}
		
		return errorRow;
	}
	
	public Vector getErrorRow(int row,int mode){
		if (mode==Absolute){
			return getErrorRow(row);
		}
		
		int max = m_var.size();
		Vector errorRow = new Vector(max);
		double value = 0;
		double avgV = 0;
		double v = getNominal(row).getValue();
		
		boolean check = false;
		// check if it is nominal of the variable
		if (getNominal(row).getName().equals(var_class.getName())){
			check = true;
		}
		
		
		for (int i=0;i<max;++i){
			if (((Boolean)m_varSelector.elementAt(i)).booleanValue()){
				value = ((Double)((myVector)m_errorValue.elementAt(row)).elementAt(i)).doubleValue();
				if (check){
					v = getVarValue(i);
				}
				if (v!=0){
					avgV = 100*value/v;
				}
				else{
					avgV=0.0;
				}
				errorRow.addElement(new Double(avgV));
			}
		}
		return errorRow;
	}
	
	/**
	 * Zero-based row indices, one column, with each value computed by getError.
	 */
	public double[] getErrorArray(int col,int[] rows,int mode){
		double[] d = new double[rows.length];
		
		for (int i=0;i<rows.length;++i){
			d[i] = getError(rows[i],col,mode);
		}
		
		return d;
	}
	
	/**
	 * Same calculation as getAvgError, applied to the plain error values.
	 */
	public double getError(int row,int col,int mode){
		
		double v = ((Double)((myVector)m_errorValue.elementAt(row)).elementAt(col)).doubleValue();
		
		double e;
		
		if (mode==Absolute){
			e = v;
		}
		else{
			double value=0.0;
			if (getNominal(row).getName().equals(var_class.getName())){
				value = getVarValue(col);
			}
			else{
				value = getNominal(row).getValue();
			}
			
			if (value!=0){
				e = 100*v/value;
			}
			else{
				e = 0.0;
			}
		}
		return e;
	}

	
	
	/**
	 * super.clone copies only field references, so each container is replaced with its own clone,
	 * and the Nominal entries are cloned one by one.
	 */
	public Object clone() throws CloneNotSupportedException{
		ErrorSpectrum c = (ErrorSpectrum) super.clone();
		c.m_var = (myVector) m_var.clone();
		c.m_errorValue = (myVector) m_errorValue.clone();
		c.m_errorValueAvg = (myVector) m_errorValueAvg.clone();
		c.m_varSelector = (myVector) m_varSelector.clone();
		c.m_Nominal = new myVector(m_Nominal.size());
		for (int i=0;i<m_Nominal.size();++i){
			c.m_Nominal.addElement(((Nominal)m_Nominal.elementAt(i)).clone());
		}
		c.m_value = (myVector) m_value.clone();
		c.var_class = (Var) var_class.clone();
		return c;
	} 
	
	// Accessors used by Var to reach the vectors of its enclosing spectrum.
    static myVector setSelector (final ErrorSpectrum e, myVector s) { return e.m_varSelector=s; }
    static myVector getVarFrom (final ErrorSpectrum e) { return e.m_var; }
    static myVector getSelectorFrom (final ErrorSpectrum e) { return e.m_varSelector; }
	
}
