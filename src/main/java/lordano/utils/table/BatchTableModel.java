package lordano.utils.table;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.utils.Handler;

/**
 * Simple table model with object as a cell values.
 */
public class BatchTableModel extends AbstractTableModel {
		
		/** The m_col names. */
		private Vector	m_colNames;
		
		/** The m_present. */
		private Vector	m_present;
		
		/**  The m_row vector. */
		private Vector	m_rowVect;

		/** The boolean Class. */
		static Class	booleanClass	= null;

		/** The string Class. */
		static Class	stringClass	= null;
		
	
		 /**
 	 * Sole constructor.
 	 * @param aColumnHeaders table column headers
 	 * @param aNumberOfRows initial number of rows
 	 */
	    public BatchTableModel(Object[] aColumnHeaders, int aNumberOfRows) {

	        int len = aColumnHeaders.length;
	        m_colNames = new Vector(len);
	        for(int i = 0; i < len; i++)
	        	m_colNames.add(aColumnHeaders[i]);
	        m_rowVect = new Vector(aNumberOfRows);
	        for(int i = 0; i < aNumberOfRows; i++)
	        {
	        	Vector vect_ = new Vector(len);
	        	// Constructor rows hold nulls, while rows from addNewRows or insertNewRows hold
	        	// "". The emptiness checks below accept both.
	        	vect_.setSize(len);
	        	m_rowVect.addElement(vect_);
	        }
        fireTableStructureChanged();
    }

		/**
		 * Gets the column class.
		 *
		 * @param aCol the column
		 * @return the column class
		 */
	    public Class getColumnClass(int aCol) {
      // Column 1 is the check flag, reported as Boolean so the table shows a checkbox. The Class
      // objects are looked up once and cached.
      if (aCol == 1)
      {
        return (booleanClass == null ?
        booleanClass = classForName("java.lang.Boolean") : booleanClass);
      }
      else
      {
        return (stringClass == null ?
              stringClass = classForName("java.lang.String") : stringClass);
      }
    }

    /**
     * Checks if is cell editable.
     *
     * @param aRow the row
     * @param aCol the column
     * @return true, if is cell editable
     */
    public boolean isCellEditable(int aRow, int aCol) {
    	if (aCol == 1)
    	{
    		return true;
    	}
    	else
    	{
        return(false);
    	}
    }
    
    /**
     * Sets the value at position (aRow, aCol).
     *
     * @param aValue the value to set
     * @param aRow the row position
     * @param aCol the column position
     */
    public void setValueAt(Object aValue, int aRow, int aCol) {

	    	// Only one batch of 10 rows is added, so a row more than ten past the end still
	    	// throws.
	    	if(aRow >= m_rowVect.size())
	    	{
	    		addNewRows(10);
	    	}
	      Vector vec = (Vector) m_rowVect.elementAt(aRow);
	      vec.setElementAt(aValue, aCol);
	      // A write to any other column sets the flag: true for non-null, false for null. This
	      // includes column 0; renumberRows then restores any Boolean flag the row already had.
	      if (aCol != 1)
	      {
	        if (aValue != null)
	        {
	          vec.setElementAt(new Boolean(true), 1);
	        }
	        else
	        {
	          vec.setElementAt(new Boolean(false), 1);
	        }
	      }
      
      this.fireTableChanged(new TableModelEvent(this, aRow, aRow, aCol));
    }
    
    /**
     * Adds the value to column.
     *
     * @param aValue the value to add
     * @param aCol the column position
     */
    public void addValueToColumn(Object aValue, int aCol) 
    {
    	int size = m_rowVect.size();
    	for (int i = 0; i < size; i++)
    	{
    		// Null and "" both count as empty here.
    		if ((getValueAt(i, aCol) == null) || "".equals(getValueAt(i, aCol)))
    		{
    			setValueAt(aValue, i, aCol);
    			setValueAt(new Boolean(true), i, 1);
    			break;
    		}
    	}
    }
    
    /**
     * Finds the first empty row.
     *
     * @param aCol the column where empty row is looking for
     * @return row id 
     */
    private int findFirstEmptyRow(int aCol)
    {
    	int size = m_rowVect.size();
    	Object val = null;
    	for (int i = 0; i < size; i++)
    	{
    		val = getValueAt(i, aCol);
    		// Null and "" both count as empty, covering constructor rows and added rows alike.
    		if ((val == null) || ((val instanceof String) && ((String)val).equals("")))
    				return i;
    	}
    	return -1;
    }
    
    /**
     * Adds the value to first empty row of column.
     * If there will no empty places in the given column, it will add a new  rows
     * in the bottom and the value also.
     * @param aValue the value to add.
     * @param aCol the given column index.
     * @return Row.
     */
    public int addNextValue(Object aValue, int aCol) 
    {
    	int row = findFirstEmptyRow(aCol);
    	if (row == -1)
    	{
    		addNewRows(1);
    		row = getRowCount() - 1;
    	}
    	setValueAt(aValue, row, aCol);
    	return row;
    }
    
    /**
     * Adds array of elements (start this the first empty row) into given column and selects
     * an appropriate rows in to frst one row field.
     * If there will no empty places in the given column, it will add a new rows in the bottom 
     * to fit the given array.
     *
     * @param aValue the a value
     * @param aCol the a col
     */
    public void addArrayToColumn(Object[] aValue, int aCol) 
    {
      int len = aValue.length;
      int size = m_rowVect.size();
	    int startRow = findFirstEmptyRow(aCol);
	    if (startRow == -1)
	    {
	  	  addNewRows(len);
	    }
	    else
	    {
	  	  // Rows are inserted at startRow, just enough for len values to fit in them and the empty
	  	  // rows that follow. For size 10, startRow 8 and len 5, three rows are inserted. A zero or
	  	  // negative count inserts nothing.
	  	  int free = 0;
	  	  while ((startRow + free < size) && ((getValueAt(startRow + free, aCol) == null)
	  	      || "".equals(getValueAt(startRow + free, aCol))))
	  	  {
	  	    free++;
	  	  }
	  	  insertNewRows(startRow, len - free);
	    }
 	    
      // With no empty row, the new rows were appended, so writing starts at the old size.
      startRow = (startRow == -1) ? size : startRow; 
      
      for (int i=0; i < len; ++i) {
        setValueAt(aValue[i], i+startRow, aCol);
	      setValueAt(new Boolean(true), i+startRow, 1);
      }
    }
    
    /**
     * Renumber all table rows.
     */
    private void renumberRows()
    {
    	int len = m_rowVect.size();
          for (int i = 0; i < len; ++i) {
        	  // Row numbers are 1-based strings in column 0.
        	  Object flag = ((Vector) m_rowVect.elementAt(i)).elementAt(1);
        	  setValueAt(String.valueOf(i + 1), i, 0);  
        	  if (flag instanceof Boolean)
        	  {
        	    ((Vector) m_rowVect.elementAt(i)).setElementAt(flag, 1);
        	  }
          }
    }
    
    /**
     * Sets an array of elements (start this the position row) into given column.
     * If there will no empty places in the given column, it will be written by the new vallues.
     * 
     *
     * @param aValue the a value
     * @param aCol the a col
     * @param aRow the a row
     */
    public void setArrayToColumn(Object[] aValue, int aCol, int aRow) 
    {
      if (aValue == null)
        return;
      
      int len = aValue.length;

      for (int i=0; i < len; ++i) {
        setValueAt(aValue[i], i+aRow, aCol);
	      setValueAt(new Boolean(true), i+aRow, 1);
      }
    }
    
    /**
     * Remove all peaks and deposits from Table.
     */
    public void resetAll()
    {
    	int len = this.getRowCount();
      for (int i = 0; i < len; ++i) {
      	// This clears columns 2 and 3 and unchecks the row; the null writes already set the flag
      	// to false.
      	setValueAt(null, i, 2);
      	setValueAt(null, i, 3);
	      setValueAt(new Boolean(false), i, 1);
	    }
    }

    /**
     * Removes the selected rows from given column
     *
     * @param aRows the rows
     * @param aCol the column
     */
    public void removeValuesFromColumn(int[] aRows, int aCol) {

    	int len = aRows.length;
            for (int i = 0; i < len; ++i) {
            	setValueAt(null, aRows[i], aCol);
      	      	setValueAt(new Boolean(false), aRows[i], 1);
            }
      // The event range is taken from the first and last entries, so aRows must be non-empty.
      fireTableRowsUpdated(aRows[0], aRows[len-1]);
    }

    

    /**
     * Adds number of new rows into table (at the end of it)
     *
     * @param aNumOfRows the new rows number
     */
    public void addNewRows(int aNumOfRows) 
    {
	    int start = m_rowVect.size();
	    int nCols = m_colNames.size();
    	for(int i = 0; i < aNumOfRows; i++)
    	{
    		Vector vec_ = new Vector(nCols);
    		for(int j = 0; j < nCols; j++)
    		{
    			vec_.add("");
    		}
    		m_rowVect.addElement(vec_);
    	}
    	this.fireTableRowsInserted(start, m_rowVect.size()-1);
    	renumberRows();
    }
    
    /**
     * Inserts new rows into current position of table.
     *
     * @param aStartRow the current position
     * @param aNumberOfRows the new rows number
     */
    public void insertNewRows(int aStartRow, int aNumberOfRows)
    {
    	int nCols = m_colNames.size();
    	for(int i = 0; i < aNumberOfRows; i++)
    	{
    		Vector vec_ = new Vector(nCols);
    		for(int j = 0; j < nCols; j++)
    		{
    			vec_.add("");
    		}
    		m_rowVect.insertElementAt(vec_, aStartRow + i);
    	}
    	// Every insertion renumbers all rows, which checks rows that have no Boolean flag yet.
    	if (aNumberOfRows > 0)
    	{
    		this.fireTableRowsInserted(aStartRow, aStartRow + aNumberOfRows - 1);
    	}
    	renumberRows();
    }

    /**
     * Remove rows from the current position.
     *
     * @param aSelectedRow the current position
     * @param aNumberOfRows rows number to remove
     */
    public void removeRows(int aSelectedRow, int aNumberOfRows)
    {
    	for(int i = 0; i < aNumberOfRows; i++)
    	{
    		// The same index is removed each time because later rows shift up after each removal.
    		m_rowVect.removeElementAt(aSelectedRow);
    	} 
    	this.fireTableRowsDeleted(aSelectedRow, aSelectedRow + aNumberOfRows - 1);
    	renumberRows();
    }
    
    /**
     * Find number of empty (without measurement) rows at the end of table an delete them 
     */
    public void trimRows()
    {
    	int rowsNumOfTable = m_rowVect.size();
    	int startRow = -1;
    	for (int i = rowsNumOfTable - 1; i >= 0; i--)
    	{
    		// Null or "" in column 2 marks a trailing row as empty.
    		if ((((Vector)m_rowVect.get(i)).get(2) == null) || "".equals(((Vector)m_rowVect.get(i)).get(2)))
    		{
    			startRow = i;
    		}
    		else
    		{
    			break;
    		}
    	}
    	// startRow must be above 0, so row 0 is never removed and the table keeps at least one
    	// row.
    	if (startRow > 0)
    	{
    		removeRows(startRow, rowsNumOfTable - startRow);
    	}
    }
    
    /**
     * Find those rows in which simulated spec has the same name as the given one.
     * If succecced than replace them with a copy of the given filmstack.
     * @param fstack - given filmstack
     * @param specName - the filmstack's name (this will be changed)
     * @return true, if the rows were updated
     */
    public boolean updateSameFilmstacks(FilmStack fstack, String specName)
    {
    	boolean updated = true;
    	
    	// At least two rows, a stack and a non-blank name are needed; otherwise false is returned
    	// and nothing changes.
    	if ((m_rowVect.size() <= 1) || fstack == null || StringUtils.isBlank(specName))
    	{
    		updated = false;
    	}
    	if (updated)
    	{
    		try
	    	{
		    	int rows_len = m_rowVect.size();
		    	Vector row = null;
		    	Object tmp = null;
		    	for (int i = 0; i < rows_len; i++)
		    	{
		        row = (Vector) m_rowVect.elementAt(i);
		        tmp = row.get(3);
		        if ((tmp instanceof FilmStack) && ((FilmStack)tmp).getName().equals(specName))
		        {
		          row.set(3,(FilmStack)fstack.clone()); // store a copy of the Filmstack , the name could be changed later
		        }
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		updated = false;
	    	}
    	}
    	return  updated;
    }
    
    /**
     * Gets the element at position (aRow, aCol).
     * Elements are compared at memory level, 
     * so SpecWrapper object will return if this was inserted at the start.
     *
     * @param aRow the row position
     * @param aCol the column position
     * @return the element at position (aRow, aCol)
     */
    public Object getElementAt(int aRow, int aCol)
    {
      if(aRow >= m_rowVect.size())
      {
          return new String();
      }
  
      Vector r = (Vector) m_rowVect.elementAt(aRow);
      if(aCol >= r.size())
      {
          return new String();
      }
      return r.elementAt(aCol);
    }

		/**
		 * Gets the value at position (aRow, aCol).
		 *
		 * @param aRow the row position
		 * @param aCol the column position
		 * @return the value at position (aRow, aCol)
		 */
    public Object getValueAt(int aRow, int aCol)
    {
        if(aRow >= m_rowVect.size())
        {
            return new String();
        }

        Vector r = (Vector) m_rowVect.elementAt(aRow);
        if(aCol >= r.size())
        {
            return new String();
        }
        Object obj = r.elementAt(aCol);
        // A SpectrumWrapper is shown by its name. A FilmStack with calculation parameters or order
        // search is shown as a name-and-icon Vector, and any other FilmStack by its name.
        if (obj instanceof SpectrumWrapper)
        {
          return ((SpectrumWrapper)obj).getName();
        }
        else if (obj instanceof FilmStack)
        {
        	boolean isIterate = ((FilmStack)obj).hasCalcParameters() || ((FilmStack)obj).getOrderSearch();
        	if (isIterate)
        	{
	        	// One Vector is reused for every call, so a Vector returned earlier is overwritten
	        	// by the next call.
	        	if (m_present == null)
	        	{
	        		m_present = new Vector(2);
	        	}
	        	else
	        	{
	        		m_present.removeAllElements();
	        	}
	        	
	        	m_present.addElement(((FilmStack)obj).getName());
	        	// Order search gets the os_iterate icon; otherwise the iterate icon is used.
	        	if (isIterate && ((FilmStack)obj).getOrderSearch())
	        	{
	        		m_present.addElement(Handler.instance().getImage("os_iterate.gif"));
	        	}
	        	else if (isIterate && !((FilmStack)obj).getOrderSearch())
	        	{
	        		m_present.addElement(Handler.instance().getImage("iterate.gif"));
	        	}
	        	else 
	        	{
	        		m_present.addElement(Handler.instance().getImage("order_mini.gif"));
	        	}	
          return m_present;
        	}
          return ((FilmStack)obj).getName();
        }
        return obj;
    }
    
    /**
     * Gets the selected rows number.
     *
     * @return the selected rows number
     */
    public int[] getSelectedRows()
    {
    	int[] rows = null;
    	int size = this.getRowCount();
    	if(size > 0)
    	{
    		for(int i = 0; i < size; i++)
    		{
    			// A row counts as checked only if column 1 holds Boolean true. Null is
    			// returned when no row is checked.
    			boolean isChecked = Boolean.TRUE.equals(this.getValueAt(i, 1));
    			if(isChecked)
    			{
    				rows = ArrayUtils.add(rows, i);
    			}
    		}
    	}
    	return rows;
    }

   	/**
   	 * Gets the row count.
   	 *
   	 * @return the row count
   	 */
   	public int getRowCount()
    {
      return m_rowVect.size();
    }

    /**
     * Gets the column count.
     *
     * @return the column count
     */
    public int getColumnCount()
    {
      return m_colNames.size();
    }

    /**
     * Gets the column name.
     *
     * @param aCol the column
     * @return the column name
     */
    public String getColumnName(int aCol)
    {
      return (String)m_colNames.elementAt(aCol);
    }
    
    static Class classForName(String name)
    {
      try
      {
        return Class.forName(name);
      }
      catch(ClassNotFoundException ex)
      {
        // A missing core class is turned into an Error, since the caller has no checked exception
        // to report.
        throw new NoClassDefFoundError(ex.getMessage());
      }
    }


}
