/*
 * Presents an ElliSpectrum as a seven-column table: selection, wavelength, angle of incidence,
 * variable name, value, weight and standard deviation. When the spectrum's value type is
 * "ellipsometry", each spectrum point fills two table rows. The even row holds the first value
 * (Delta, or X for a "bil" spectrum) and the odd row holds the second (Psi or Y). getValueAt,
 * setValueAt and setWeightToAllPoints all map a table row to a point index the same way: table row
 * 5 is odd, so it maps to point (5-1)/2 = 2, second value. Selection, weight and S.D. are the only
 * editable columns, and edits are written straight into the spectrum.
 */
package lordano.utils.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.utils.UtilsLeo;

public class SpectrumTableModel extends AbstractTableModel {
	private ElliSpectrum m_spec;
	private String[] m_colNames;
	/**
	 * Set from the spectrum ID. It switches the variable labels to X/Y and the value slots read
	 * from 6/7 to 14/15.
	 */
	private boolean m_bil;	// this spectrum is an xy bil file
    
	//Constructor(s)
	public SpectrumTableModel(ElliSpectrum s){
		super();
		// Runs before m_colNames is filled. This is harmless because a new model has no listeners
		// to react to the structure change.
		setSpectrum(s);
		m_colNames = new String[7];
		m_colNames[0] = "Selected";
		m_colNames[1] = "Wavelength";
		m_colNames[2] = "AOI";
		m_colNames[3] = "Variable";
		m_colNames[4] = "Value";
		m_colNames[5] = "Weight";
		m_colNames[6] = "S.D.";
    }
    
	public SpectrumTableModel(){ this(null); }
    
	public void setSpectrum(ElliSpectrum s){
		 m_spec = s;
		 if(m_spec != null && (m_spec.getID()).equals("bil"))
		 	m_bil = true;
		 else
		 	m_bil = false;
		 fireTableStructureChanged();
	 }
    
	public Class getColumnClass(int col){
		// Column 0 reports Boolean so JTable draws and edits it as a check box. Both classes are
		// looked up once and cached in the static fields.
		if(col == 0)
			return (booleanClass == null ? booleanClass = classForName("java.lang.Boolean") : booleanClass);
		else
			return (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
	 }

	public boolean isCellEditable(int row, int col){
		boolean editable;
	    switch(col){
			case 0:
			case 5:
			case 6:
				editable = true;
				break;
	    	default:
	    		editable = false;
	    }
		return editable;
    }
	
	public int getRowCount(){
	    // With no spectrum, two rows are reported, but getValueAt returns null for them.
	    if (m_spec == null) return 2;
		int rows = m_spec.getSize();
		
		// Ellipsometry spectra have two value types Delta & Psi
		// while most others only have one.
		if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry"))
		    rows = 2 * rows;
			
		return rows;
	    }
		
	public int getColumnCount(){ return m_colNames.length; }
    
	public String getColumnName(int col) { return m_colNames[col]; }
    
	public Object getValueAt(int rowIn, int col){
	    int row;
		if (m_spec == null) return null;
	    Object value=null;
	
		// If the spectrum is an ellipsometry data set we may have two 
		// values - Psi and Delta - multiplexed over one x value or wavelength 
		// -- needs special treatment.
		boolean outputRow0;	// T/F depicting if this row is 0 within the pair of multiplexed parameters.      
		row = rowIn;
		outputRow0 = true;
		if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
		    outputRow0 = UtilsLeo.even(row);
		    if(outputRow0)
				row = row/2;
		    else
		        row = (row - 1)/2;
		}
	  				
		switch(col){
	  		case 0:				
				// The selection flag belongs to the point, so both rows of an ellipsometry pair
				// show the same check state.
				value = new Boolean(m_spec.isSelected(row));
				break;
		case 1:		// wavelength
				value = UtilsLeo.trimDoubleToString(m_spec.getVarObject(row).getValue1(1),2);
				break;
		case 2:
				// The angle comes from the spectrum's fixed variable, so every row shows the same
				// value.
				value = UtilsLeo.trimDoubleToString(m_spec.getFixedVarValue().getValue1(1),2);
				break;
		case 3:
				if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
				    if(outputRow0){
				        if(!m_bil)
							value = "Delta";
						else
							value = "X";
					}
					else{
						if(!m_bil)
							value = "Psi";
						else
							value = "Y";
					}
				}
				else
				    value = m_spec.m_valueType;
				break;
		case 4:
		    	if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
				    if(outputRow0){
				        if(!m_bil)
							value = UtilsLeo.trimDoubleToString(m_spec.getValueObject(row).getValue(6).getValue2(),3);	
						else
							value = UtilsLeo.trimDoubleToString(m_spec.getValueObject(row).getValue(14).getValue2(),3);	
					}
					else{
						if(!m_bil)
							value = UtilsLeo.trimDoubleToString(m_spec.getValueObject(row).getValue(7).getValue2(),3);	
						else
							value = UtilsLeo.trimDoubleToString(m_spec.getValueObject(row).getValue(15).getValue2(),3);	
					}		    	
				}
				else{
					// convertType maps the value-type name to a value slot. A result of -1 leaves
					// the cell null.
					int valueHolder = ElliDerivConstants.convertType(m_spec.m_valueType);
					if(valueHolder != -1)
						value = UtilsLeo.trimDoubleToString(m_spec.getValueObject(row).getValue(valueHolder).getValue2(),4);
				}
				break;
		case 5:
				double[] w = m_spec.getWeight(row);
				// For non-ellipsometry spectra outputRow0 stays true, so only the first weight is
				// ever shown.
				if(outputRow0){
					value = String.valueOf(w[0]);
				}
				else{
					value = String.valueOf(w[1]);
				}
				break;
		case 6:
				double[] sd = m_spec.getSD(row);
				if(outputRow0){
					value = String.valueOf(sd[0]);
				}
				else{
					value = String.valueOf(sd[1]);
				}
				break;
		default:
				break;
		}
		return value;
    }
    
	public void setValueAt(Object value, int ir, int col) {
	 	int row = ir;
		boolean outputRow0;
	
		// Checking isCellEditable first means writes to read-only columns, or with no spectrum,
		// are ignored without an event.
		if(isCellEditable(ir,col) && m_spec != null){

			// If the spectrum is an ellipsometry data set we may have two 
			// values - Psi and Delta - multiplexed over one x value or wavelength 
			// -- needs special treatment.
			row = ir;
			outputRow0 = true;
			if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
		    	outputRow0 = UtilsLeo.even(row);
		    	if(outputRow0)
					row = row/2;
		    	else
		        	row = (row - 1)/2;
			}

			if(col==0){
		   		m_spec.setSelect((Boolean)value,row);
			}

			else if(col==5){
				double weight = UtilsLeo.stringToDouble((String)value);    		
				double[] w = m_spec.getWeight(row);
			
			if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
					if(outputRow0) w[0] = weight;
					else w[1] = weight;
				}
			else
					w[0] = weight; 
				// Both weights are written back together, so the other value of the pair keeps its
				// old weight.
				m_spec.setWeight(w[0], w[1], row);
		
			} 
			else if(col ==6){
				double sd = UtilsLeo.stringToDouble((String)value);    		
				double[] w = m_spec.getSD(row);
				if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
					if(outputRow0) w[0] = sd;
					else w[1] = sd;
				}
				else
					w[0] = sd;
				m_spec.setSD(w[0], w[1], row);
			}
			// The event covers both rows of the pair. For example, an edit on row 5 refreshes rows
			// 4 to 5, since the selection cell is shared by both.
			if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
	    		if(outputRow0)
					fireTableChanged(new TableModelEvent(this, ir, ir+1, col));
	    		else
	        		fireTableChanged(new TableModelEvent(this, ir-1, ir, col));
			}
			else
				fireTableChanged(new TableModelEvent(this, ir, ir, col));
		}
  	}

    
 	/**
 	 * Needs a spectrum to be set. With ellipsometry data each point is visited twice, once for
 	 * each row, so the first pass sets w[0] and the second sets w[1].
 	 */
 	public void setWeightToAllPoints(double weight){
    
    		int numRows = getRowCount();
    		int row = 0;
    		int irow, increment, numIterations;
		boolean outputRow0 = true;
   
		numIterations = numRows;
	
		// If we're looking at an ellipsometry file we need to fill the weight array
		// correctly.  That means iterating through the rows and using the even odd properties
		// to discern which of a pair of variables we are in presently.
		if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
		    outputRow0 = true;
			irow = 0;
		    increment = 1;
	    }
		else
		    increment = 1;
    
    		// The increment is 1 in both branches, so every table row is visited.
    		for(row = 0; row < numIterations; row += increment){
			if(m_spec.m_valueType.equalsIgnoreCase("ellipsometry")){
		    	if(UtilsLeo.even(row)){
					outputRow0 = true;
					irow = row/2;
		        		}
				else{
		            			outputRow0 = false;
					irow = (row-1)/2;
				}
		    	}
			else
				irow = row;
	
			double[] w = m_spec.getWeight(irow);
			if(outputRow0)
				w[0] = weight;
			else
				w[1] = weight;
	
	    		m_spec.setWeight(w[0],w[1],irow);
		}
    
    		// Refreshes only the weight column, across all rows.
    		fireTableChanged(new TableModelEvent(this,0,numIterations-1,5));
    }

 	/** Limits the min/max wavelength of the spectrum and refreshes the table.*/
 	public void limitSpectrum(ParameterInter x_min, ParameterInter x_max) {
		m_spec.limitVarMinMax(x_min, x_max);
		// A full data change makes the table re-read the row count as well as every cell after the
		// wavelength limits are applied.
		fireTableDataChanged();
	
	}
 	
 	public ElliSpectrum getSpectrum() {
 		return m_spec;
 	}
 	
 	//Local Class Variables
 	static Class booleanClass;
    	static Class stringClass;

   
 	/**
 	 * A lookup failure is rethrown as NoClassDefFoundError, so callers need not catch a checked
 	 * exception.
 	 */
 	static Class classForName(String className) {
		try {
	    		return Class.forName(className);
		} catch (ClassNotFoundException ex) {         throw new NoClassDefFoundError(ex.getMessage());
		}
    }
}
