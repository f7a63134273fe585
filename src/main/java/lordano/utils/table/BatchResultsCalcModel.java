package lordano.utils.table;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;
import lordano.utils.UtilsLeo;

/**
 * One point per record: X is the record's position (0, 1, 2, ...) and Y is the value of the
 * parameter at paramIndex.
 */
public class BatchResultsCalcModel extends AbstractSpecDataModel
{
  
  private static final Category logger = Category.getInstance(BatchResultsCalcModel.class.getName());
	
	int paramIndex;
	String paramName;
	
	Vector records;
	int signDigits = -1;
	Parameter parameter;
	/**
	 * Initialize local class members
	 */
	private void initData()
	{
		int len = records.size();
		m_dataY = new Double[len];
		m_dataX = new Double[len];
	  Parameter curParam = null;
		for(int i = 0; i < len; i++)
		{
			curParam = (Parameter)((Statistics.Record) records.get(i)).m_param.get(paramIndex);
			// -1 means not yet set. Only the first record's parameter supplies the digit count and
			// the parameter used for the unit label.
			if (signDigits == -1)
			{
			  signDigits = curParam.getSignDigit();
			  parameter = curParam;
			}
				
			m_dataY[i] = new Double(curParam.getValue());
			m_dataX[i] = new Double(i);
		}
	}
	
/**
	 * Constructor with data initialization
	 * @param aRecords records from sequence table
	 * @param aParamIndex index of parameter within record
   * @param aSpecName  - name of spectrum
	 */
	public BatchResultsCalcModel(Vector aRecords, int aParamIndex, String aSpecName)
	{
		paramIndex = aParamIndex;
		records = aRecords;
		m_specName = aSpecName;
		// The name comes from the first record, so an empty records Vector throws here.
		paramName = ((Statistics.Record) records.get(0)).getParameterNames()[paramIndex];
		initData();
	}
	
	 /**
   * Gets the display x value at position specified by Index.
   *
   * @param Index the index
   * @return x value (as a string) at Index position
   */
  public String getDisplayXValue(int Index)
  {
    return  String.valueOf(Index);
  }
  
  /**
   * Gets the display y value at position specified by Index.
   *
   * @param Index the index
   * @return y value (as a string) at Index position
   */
  public String getDisplayYValue(int Index)
  {
    return  UtilsLeo.trimDoubleToString(m_dataY[Index], signDigits);
  }
  
  /**
   * Checks if is data measured in sensitivity coordinates
   *
   * @return true, if is sensitivity
   */
  public boolean isSensitivity()
  {
    return false;
  }
  
  /**
   * Overriding method always returns true for this class
   */
  public boolean isConsistent(AbstractSpecDataModel aModel)
  {
    // Always true, so canMatchConsistent always succeeds; the unit copy it makes is ignored by
    // this class's setUnit.
    return true;
  }
  
	/**
	 * Gets the short signature of this object (uses for save as option).
	 *
	 * @return the short signature
	 */
	public String getShortSignature()
	{
		return "Batch calculation sequence-" + m_specName + ":" + "Parameter - " + paramName;
	}

	/**
	 * Gets the parameters name
	 *
	 * @return the parameters name
	 */
	public String getParamName()
	{
		return paramName;
	}
	
	/**
	 * Gets the x display name.
	 *
	 * @return the  x axis name for the drawing
	 */
	public String getDisplayXName()
	{
		return "Measurement Sequence #";
	}
	
	/**
	 * Gets the y display name.
	 *
	 * @return the y axis name for the drawing
	 */
	public String getDisplayYName()
	{
		String name = paramName;
		if (!StringUtils.isEmpty(parameter.getUnitLabel()))
		{
			name += " [ "+  parameter.getUnitLabel() + " ]";
		}
		return (name);
	}
	
	/**
	 * Gets the x name.
	 *
	 * @return the x axis name for the drawing
	 */
	public String getXName()
	{
		return "Sequence";
	}
	/**
	 * Sets the unit; the unit is not used by this model.
	 *
	 * @param aUnit the unit
	 */
	 public void setUnit(int aUnit)
	 {
	 };

	 /**
	  * Gets the spec type.
	  *
	  * @return type of spec (<code>BATCH_CALCULATION</code>)
	  */
	 public int getSpecType()
	 {
		 return BATCH_CALCULATION;
	 }

	 /**
	  * Get X axis data range.
	  *
	  * @return the doublearray with X axis data minimum and maximum values
	  */
	 public double[] getXRange()
	 {
		 double[] range_ = new double[2];
		 range_[0] = getXValueAt(0);
		 // X runs 0..n-1 in order, so the first and last points are the minimum and maximum and no
		 // scan is needed.
		 range_[1] = getXValueAt(getSize()-1);
		 return range_;
	 }

	 /**
	  * Gets the series id.
    * 
    * @return the series id
    */
   public String getSeriesId()
   {
     return m_specName;
   }
   
   /**
    * Returns number of display sign digits of given coordinate.
    * @param aCoord - requested coordinate ("x" or "y")
    * @return int
    */
   public int getSignDigits(String aCoord)
   {
     int sings = signDigits;
     if (aCoord.equals("x"))
       sings = 0;
     return sings;
   }

   /**
    * Creates and returns a copy of this object.
    */
   public Object clone()
   {
     BatchResultsCalcModel new_copy = null;
     try {
        new_copy = (BatchResultsCalcModel)super.clone();
        new_copy.parameter = (Parameter) this.parameter.clone();
        new_copy.paramName = new String(this.paramName );
        // Vector.clone is shallow, so the copy shares the record objects. The data arrays were
        // already copied by the superclass clone.
        new_copy.records = (Vector)this.records.clone();
      } catch(Exception ex)
      {
        // The copy is returned even if a step failed, so it may be null or may still share fields
        // with this object.
        logger.error("Problem with clonning", ex);   
      }
      return new_copy;
   }

}
