package lordano.utils.table;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * Abstract implement of a spectrum.
 *
 */
public abstract class AbstractSpecDataModel implements Cloneable
{
	
	/** The Constant logger. */
	private static final Category logger = Category.getInstance(AbstractSpecDataModel.class.getName());
	
	/** Spectrum type ID SIMULATION. */
	public static final int SIMULATION = 0;
	
	/** Spectrum type ID CALCULATION. */
	public static final int CALCULATION = 1;
	
	/** Spectrum type ID MESASUREMENT. */
	public static final int MEASUREMENT = 2;
	
	/** Spectrum type ID BATCH CALCULATION. */
	public static final int BATCH_CALCULATION = 3;
	
	/** The label. */
	public static final String[] Label = 
	{"Simulation", "Calculation", "Measurement", "Batch results", "Difference", "Average", "Derivative", "2nd Derivative", "3d Derivative", "Calibration", "Smooth Window", "Limit Y-Range", "FFT", "PSD", "T-PSD"};
	
	/** The postfix. */
	public static final String[] PostFix =
	{"_sim", "_calc", "_mes", "_bcalc", "_dif", "_avg", "_der", "_2der", "_3der", "_calib", "_swin", "_lyr", "_fft", "_psd", "_Tfft"};
	
	/** The Average. */
	public static final int AVERAGE = 5;
	
	/** The Derivative. */
	public static final int DERIVATIVE = 6;
	
	/** The Difference. */
	public static final int DIFFERENCE = 4;
	
	/** The Second derivative. */
	public static final int SECOND_DERIVATIVE = 7;
	
	/**  The Third derivative. */
	public static final int THIRD_DERIVATIVE = 8;
	
	/** The Calibration. */
	public static final int CALIBRATION = 9;
	
	/** The Smooth window. */
	public static final int SMOOTH_WINDOW = 10;
	
	/** The Limit y range. */
	public static final int LIMIT_Y_RANGE = 11;
	
	/** The FFT. */
	public static final int FFT = 12;
	
	/** The PSD. */
	public static final int PSD = 13;
	
	/** The Transposed PSD. */
	public static final int T_PSD = 14;
	
	/** The Specter name. */
	protected String m_specName;
	
	/** The Data (x) for specter. */
	protected Double[] m_dataX;
	
	/** The Data (y) for specter. */
	protected Double[] m_dataY;
	
	/** The m_unit. */
	protected int m_unit;

	/**
	 * Reverses the order of data in the arrays.
	 */
  protected void reverseXOrder(){
    // Both arrays are reversed together so each X stays paired with its Y; reversing only one
    // would break every point.
    ArrayUtils.reverse(m_dataX);
    ArrayUtils.reverse(m_dataY);
  }
  
  /**
   * Gets the x value at position specified by Index.
   *
   * @param Index the index
   * @return x value at Index position, or null if Index value is greater then m_dataX size
   */
  public Double getXValueAt(int Index)
  {
  	Double val = null;
  	// Only the upper bound is checked, so a negative Index throws. A null is returned when Y at
  	// Index is null, even if X there is set.
  	if (m_dataX.length > Index && m_dataY[Index] != null)
    	val = m_dataX[Index];
    return val;
  }
  
  /**
   * Gets the y value at position specified by Index.
   *
   * @param Index the index
   * @return y value at Index position, or null if Index value is greater then m_dataY size
   */
  public Double getYValueAt(int Index)
  {
  	Double val = null;
  	if (m_dataY.length > Index && m_dataY[Index] != null)
  		val = m_dataY[Index];
  	return val;
  }
  
  /**
   * Gets the display x value at position specified by Index.
   *
   * @param Index the index
   * @return x value (as a string) at Index position, or null if Index value is greate then m_dataX size
   */
  public abstract String getDisplayXValue(int Index);
  
  /**
   * Gets the display y value at position specified by Index.
   *
   * @param Index the index
   * @return y value (as a string) at Index position, or null if Index value is greate then m_dataY size
   */
  public abstract String getDisplayYValue(int Index);
  
  /**
   * Checks if is x-coordinate on sensitivity coordinates
   *
   * @return true, if is sensitivity
   */
  public abstract boolean isSensitivity();
  
  /**
   * Checks if is data selected.
   * @return true, if is data was selected.
   */
  public boolean isDataSelected()
  {
  	return true;
  }
	
	/**
	 * Checks if is consistent (both models have the same x name).
	 *
	 * @param aModel the model to check
	 * @return true, if is consistent
	 */
	public boolean isConsistent(AbstractSpecDataModel aModel)
	{
		return getXName().equals(aModel.getXName());
	}
	
	/**
	 * Checks and if needed matches consistent of two models.
	 *
	 * @param aModel the model to check and match
	 * @return true, if models data was consistent
	 */
	public boolean canMatchConsistent(AbstractSpecDataModel aModel)
	{
		// The unit is copied only when the X names match. The other model is switched to this
		// model's unit, and this model is never changed.
		boolean unit_matched = isConsistent(aModel);
		if (unit_matched && (m_unit != aModel.getUnit()))
		{
			aModel.setUnit(m_unit);
		}
		return unit_matched;
	}
	
	/**
	 * Gets the short signature of AbstractSpecDataModel object (uses for save as option).
	 *
	 * @return the short signature
	 */
	public abstract String getShortSignature();
	
	/**
	 * Gets the sizeof datamodel.
	 *
	 * @return the size
	 */
	public int getSize()
	{
		// The size is taken from X only and is 0 while X is null. The Y array is assumed to have
		// the same length.
		int size_ = 0;
		if (m_dataX != null)
			size_ = m_dataX.length;
		return size_;
	}
	
	/**
	 * Gets the parameter name.
	 *
	 * @return the param name
	 */
	public abstract String getParamName();
	
	/**
	 * Gets the x display name.
	 *
	 * @return the  x axis name for the drawing
	 */
	public abstract String getDisplayXName();
	
	/**
	 * Gets the y display name.
	 *
	 * @return the y axis name for the drawing
	 */
	public abstract String getDisplayYName();
	
	/**
	 * Gets the x name.
	 *
	 * @return the x axis name for the drawing
	 */
	public abstract String getXName();
	
	/**
	 * Gets the unit of the specter's x argument (wavelength | energy | ...)
	 *
	 * @return the unit
	 */
	public int getUnit()
	{
		return m_unit;
	}
	
	/**
	 * Sets the m_unit.
	 *
	 * @param aUnit the m_unit to set
	 */
	public abstract void setUnit(int aUnit);

	/**
	 * Gets the spec type.
	 *
	 * @return type of spec (<code>SIMULATION</code> or <code>CALCULATION</code> or <code>MEASUREMENT</code>)
	 */
	public abstract int getSpecType();
	
	/**
	 * Get X axis data range.
	 *
	 * @return the doublearray with X axis data minimum and maximum values
	 */
	public double[] getXRange()
	{
		double[] range_ = new double[2];
		// Min and max both start at the first point, so an empty model throws here when the null
		// is unboxed. With x = {3, 1, 5} the result is [1, 5].
		range_[0] = getXValueAt(0);
		range_[1] = getXValueAt(0);
		int size = getSize();
		double value = 0;
		for (int i = 1; i < size; i++)
		{
			// The else-if is enough, because once min <= max a value below min cannot also be
			// above max.
			if ((value = getXValueAt(i)) < range_[0])
			{
				range_[0] = value;
			}
			else if (value > range_[1])
			{
				range_[1] = value;
			}
		}
		return range_;
	}
	
	/**
	 * Get Y axis data range.
	 *
	 * @return the doublearray with Y axis data minimum and maximum values
	 */
	public double[] getYRange()
	{
		double[] range_ = new double[2];
		range_[0] = getYValueAt(0);
		range_[1] = getYValueAt(0);
		int size = getSize();
		double value = 0;
		for (int i = 1; i < size; i++)
		{
			if ((value = getYValueAt(i)) < range_[0])
			{
				range_[0] = value;
			}
			else if (value > range_[1])
			{
				range_[1] = value;
			}
		}
		return range_;
	}
	
	/**
	 * Intert new point into given position.
	 *
	 * @param pos the position
	 * @param newX the new x value
	 * @param newY the new y value
	 */
	public void insertPointAt(int pos, double newX, double newY)
	{
		// create new
		int size = getSize();
		Double[] newdatX = new Double[size + 1];
		Double[] newdatY = new Double[size + 1];
		// Positions are clamped: pos <= 0 prepends and pos >= size appends. For size 3 and pos 1,
		// old point 0 stays, the new point goes to 1, and old points 1..2 move to 2..3.
		if (pos <= 0)
		{
			newdatX[0] = new Double(newX);
			newdatY[0] = new Double(newY);
			System.arraycopy(m_dataX, 0, newdatX, 1, size);
			System.arraycopy(m_dataY, 0, newdatY, 1, size);
		}
		else if (pos >= size)
		{
			newdatX[size] = new Double(newX);
			newdatY[size] = new Double(newY);
			System.arraycopy(m_dataX, 0, newdatX, 0, size);
			System.arraycopy(m_dataY, 0, newdatY, 0, size);		
		}
		else
		{
			System.arraycopy(m_dataX, 0, newdatX, 0, pos);
			System.arraycopy(m_dataY, 0, newdatY, 0, pos);
			
			newdatX[pos] = new Double(newX);
			newdatY[pos] = new Double(newY);
			
			int len = size - pos;
			System.arraycopy(m_dataX, pos, newdatX, pos + 1, len);
			System.arraycopy(m_dataY, pos, newdatY, pos + 1, len);
		}
		size++;
		// Fresh arrays replace the fields, so arrays obtained earlier from getXarray or getYarray
		// no longer reflect the model.
		m_dataX = new Double[size];
		m_dataY = new Double[size];
		System.arraycopy(newdatX, 0, m_dataX, 0, size);
		System.arraycopy(newdatY, 0, m_dataY, 0, size);
	}

	/**
	 * Checks if is x position in x axis of this model data ascending.
	 *
	 * @return true, if is x order is ascending
	 */
	private boolean isXAscending()
	{
		double[] x_range = getXRange();
		// Only the first point is compared with the minimum, so this is meaningful only for data
		// that is monotonic in X.
		return (x_range[0] < getXValueAt(0)) ? false : true; 
	}
	
	/**
	 * Gets the y-value at specific x-value.
	 *
	 * @param xVal the x value
	 * @return the y-value at specific x-value.
	 */
	public int getYIndex(double xVal)
	{
		// The binary search needs X sorted ascending. On a miss, a point is inserted, so the model
		// grows by one and the returned index is that new point.
		int yIndex = Arrays.binarySearch(m_dataX, new Double(xVal));
		int len = getSize();
		if (yIndex < 0)
		{
			// This decodes the binarySearch result -(insertion point) - 1 back to the insertion
			// point.
			yIndex = -(yIndex + 1);
			// A value beyond the last X is appended with the last Y, and the returned index equals
			// the old size. A value before the first X is prepended with the first Y.
			if (yIndex > len - 1)
				insertPointAt(len, xVal, getYValueAt(len - 1));
			else if (yIndex == 0)
				insertPointAt(0, xVal, getYValueAt(0));
			else
			{
				// perform linear interpolation
				double left_y  = m_dataY[yIndex - 1];
				double right_y = m_dataY[yIndex];
				double left_x  = m_dataX[yIndex - 1];
				double right_x = m_dataX[yIndex];
				// Straight-line interpolation between the neighbours: with x 1, 3 and y 10, 20,
				// xVal 2 gets y 15, inserted at index 1.
				insertPointAt(yIndex, xVal, left_y + (right_y - left_y) * (xVal - left_x) / (right_x - left_x));
			}
		}
		return yIndex;
	};

	/**
	 * Sets the end point at given x-location.
	 * <code>Right</code> defines side
	 *
	 * @param xLoc the x location
	 * @param Right the side
	 */
	public void setEndPoint(double xLoc, boolean Right)
	{
		// The order is made ascending first, because getYIndex relies on a binary search over X.
		if (!isXAscending()) this.reverseXOrder();
		int index = getYIndex(xLoc);
		// Right keeps the points from index to the end. Otherwise points 0..index are kept. Both
		// ends are inclusive, so the point at xLoc survives.
		if (Right)
			this.trimToRange(index, getSize() - 1);
		else
			this.trimToRange(0, index);
	}
	
	/**
	 * Trim current model to specific range of indexes.
	 *
	 * @param begin the begin
	 * @param end the end
	 */
	private void trimToRange(int begin, int end)
	{
		// Both ends are inclusive: begin 2 and end 5 keep 4 points.
		int len = end - begin + 1;
		Double[] tmpX = new Double[len];
		Double[] tmpY = new Double[len];
		System.arraycopy(this.m_dataX, begin, tmpX, 0, len);
		System.arraycopy(this.m_dataY, begin, tmpY, 0, len);
		this.m_dataX = new Double[len];
		this.m_dataY = new Double[len];
		System.arraycopy(tmpX, 0, this.m_dataX, 0, len);
		System.arraycopy(tmpY, 0, this.m_dataY, 0, len);
	}

	/**
	 * Overriding method for cutting off y-axis with using xml interface of Limit Range dialog
	 * @param aElem the element with main info for cutting off the model
	 * @return always true
	 * @see #limitYRange(double, double)
	 */
	public boolean limitYRange(Element aElem)
	{
		// True is returned even when parsing fails; the failure is only logged. The bounds are
		// read from the "min" and "max" children.
		boolean ok = true;
		try
		{
			String min_str = aElem.getChildTextTrim("min");
			String max_str = aElem.getChildTextTrim("max");
			limitYRange(UtilsLeo.stringToDouble(min_str), UtilsLeo.stringToDouble(max_str));
		}
		catch(Exception e)
		{
			logger.error("Problem parsing XML", e);
		}
	
		return ok;
	}
	
	/**
	 * Limit y range of the model to specific range. All values greater or lower than 
	 * <p>
	 * given values will be shutten off.
	 *
	 * @param min the minimal value of regulation
	 * @param max the maximum value of regulation
	 * @return true, if model was successfully cut off
	 */
	public boolean limitYRange(double min, double max)
	{
		boolean ok = true;
		double[] y_range = getYRange();
		// The bounds are first clamped into the data's own Y range. False is returned when min >=
		// max or when nothing lies outside the limits.
		if(min < y_range[0])
			min = y_range[0];
		if(max > y_range[1])
			max = y_range[1];
		if (min >= max || (min == y_range[0] && max == y_range[1]))
			ok = false;
 
		if (ok)
		{
			try
			{
				int[] idx = null;
				int len = getSize();
				for(int i = 0; i < len; i++)
				{
					if(m_dataY[i] < min || m_dataY[i] > max)
						idx = ArrayUtils.add(idx, i);
				}
				if (idx != null)
				{
					// Indexes are removed from highest to lowest, so each removal leaves the
					// positions still to be removed unchanged.
					for(int i = idx.length - 1; i >= 0; i--)
					{
						// Each remove builds a new array. Y and X are removed at the same index to
						// keep the pairs aligned.
						m_dataY = (Double[]) 	ArrayUtils.remove(m_dataY, idx[i]);
						m_dataX = (Double[]) 	ArrayUtils.remove(m_dataX, idx[i]);
					}
				}
			}
			catch(Exception e)
			{
				ok = false;
				logger.error("Problem limiting Y range", e);
			}
		}
		return ok;
	}

	/**
	 * Gets the series id.
	 * 
	 * @return the series id
	 */
	public abstract String getSeriesId();
	
	/**
	 * Sets the spec name.
	 *
	 * @param aSpecName the new spec name
	 */
	public void setSpecName(String aSpecName)
	{
		m_specName = aSpecName;
	}
	
	/**
	 * Gets the spec name.
	 *
	 * @return the spec name
	 */
	public String getSpecName()
	{
		return m_specName;
	}
	
		/**
		 * Returns number of display sign digits of given coordinate.
		 * @param aCoord - requested coordinate ("x" or "y")
		 * @return int
		 */
	  public abstract int getSignDigits(String aCoord);
	  
	  /**
	   * Gets the index (by x or ther cordinate).
	   *
	   * @param coordVal the coord val
	   * @return the index
	   */
	  public int getIndex(double coordVal){
      // Same as getYIndex: X must be ascending, and a missing value is inserted (clamped at the
      // ends, interpolated inside).
      int index = Arrays.binarySearch(m_dataX, new Double(coordVal));
      int len = this.getSize();
      if (index < 0){
        index = -(index + 1);
        if (index > len - 1){
          this.insertPointAt(len, coordVal, this.getYValueAt(len-1));
        } else if (index == 0){
          this.insertPointAt(0, coordVal, this.getYValueAt(0));
        } else {
          // perform linear interpolation
          double left_y  = this.m_dataY[index - 1];
          double right_y = this.m_dataY[index];
          double left_x  = this.m_dataX[index - 1];
          double right_x = this.m_dataX[index];
          this.insertPointAt(index, coordVal, 
                             left_y + (right_y - left_y) * (coordVal - left_x)/(right_x - left_x));
        }
      }
      return index;            
    }
	  
	  /**
     * Gets the y array.
     *
     * @return the yarray
     */
    public Double[] getYarray()
    {
      // The field itself is returned, so writes into it change the model.
      return m_dataY;
    }
    
    /**
     * Gets the x array.
     *
     * @return the xarray
     */
    public Double[] getXarray()
    {
      return m_dataX;
    }
    
    /**
     * Update data; does nothing by default.
     */
    public void updateData()
    {
    }

    public boolean isInverseUnit()
    {
      return false;
    }
    /**
     * Creates and returns a copy of this object.
     */
    public Object clone()
    {

    	AbstractSpecDataModel new_copy = null;
      try {
        // super.clone shares the arrays, so X and Y are rebuilt with new Double values. A null
        // element throws here. A model whose X is null gets empty arrays.
        new_copy = (AbstractSpecDataModel) super.clone();
        int len = this.getSize();
        new_copy.m_dataX = new Double[len];
        new_copy.m_dataY = new Double[len];
        for (int i=0; i<len; ++i) {
          new_copy.m_dataX[i] = new Double(this.m_dataX[i].doubleValue());
          new_copy.m_dataY[i] = new Double(this.m_dataY[i].doubleValue());
        }
      } catch(CloneNotSupportedException ex){
        // Only CloneNotSupportedException is caught; in that case null is returned.
        logger.error("Problem with cloning", ex);
      }
      return new_copy;
    }
}
