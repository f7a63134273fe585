package lordano.pse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.utils.UtilsLeo;

/**
 * Table model representing results of calculation in
 * PSE
 */
public class CalcResultTableModel extends AbstractTableModel
{
    /**
     * Columns are "#", then the variables, then the calculated parameters. Cells are cached as
     * strings per column, keyed by row index.
     */
    private static Category log = Category.getInstance( CalcResultTableModel.class );
    ErrorsResultSet m_errorSet;
    ResultsConditions m_conditions;
    String[] m_varNames;
    String[] m_paramNames;
    ArrayList m_counterArray;
    HashMap[] m_cache;
    int last_update_row = 0;
    boolean reset;

    public CalcResultTableModel( ErrorsResultSet errorSet)
    {
        m_errorSet = errorSet;
        initialize();
        reset = false;
    }

    private void initialize()
    {
        m_conditions = m_errorSet.getResultConditions();
        ArrayList names = m_conditions.getVariableNames();
        m_varNames = new String[names.size()];
        names.toArray(m_varNames);
        Collection paramNames = null;
        int size = 0;
        // Aggregate results take parameter names from the result conditions, otherwise from the
        // film stack. Column order follows the collection's iteration order.
        if (m_conditions.isAggregate())
        {
            Set paramNamesSet = m_conditions.getCalcParamNames();
            paramNames = paramNamesSet;
            size = paramNamesSet.size();
        }
        else
        {
            paramNames = PseWizardCntl.instance().getFilmstack().getCalcNames();
            size = paramNames.size();
        }
        m_paramNames = new String[size];
        int j=0;
        for( Iterator iterator = paramNames.iterator(); iterator.hasNext(); j++)
        {
            String name = (String) iterator.next();
            m_paramNames[j] = name;
        }

        m_counterArray = m_errorSet.getCounterArray();
        // Init Cache for Rows
        int count = getColumnCount();
        // There is one cache per column except "#", so column c uses m_cache[c-1]. Example: 2
        // variables and 3 params give 6 columns and 5 caches.
        m_cache = new HashMap[count-1];
        for ( int i=0; i < count-1; i++ )
            m_cache[i] = new HashMap();
    }

    /**
     * Reset Table 
     */
    public void reset()
    {
        // Once set, reset keeps getRowCount at 0 for the rest of this model's life.
        reset = true;
        m_errorSet.reset();
        this.fireTableDataChanged();
    }

    /**
     * Notify listeners that cells changed
     * @param from
     * @param to
     */
    public void fireRowsChanged( int from, int to )
    {
        this.fireTableRowsUpdated( from, to );
    }

    /**
     * Return last updated row
     * @return
     */
    public int getLastUpdatedRow()
    {
        return last_update_row;
    }

    /**
     * Notify listeners about rows completed since the last update
     */
    public void currentUpdate()
    {
        // If all updated, don't do anything
        if (last_update_row == this.getRowCount() - 1)
        {
            return;   // do nothing, all rows are already calculated
        }
        Vector points = m_errorSet.getPoints();
        int i = last_update_row;
        int size = points.size();
        while (i < size)
        {
            if (points.get( i ) != null)
            {
                i++;   // increment row, this row is completed
            }
            else
            {
                break; // don't go any further, next row is not completed
            }
        }

        // Call update method
        fireTableRowsUpdated( last_update_row, i );
        last_update_row = i;
    }

    /**
     * Check if calculation is completed, last value is calculated
     * @return
     */
    public boolean isCalcCompleted()
    {
        // Only the final point is checked. On an empty points Vector, lastElement throws
        // NoSuchElementException.
        if (m_errorSet.getPoints().lastElement() != null)
            return true;
        else
            return false;
    }

    ////////////////////////////////////////////////////////////////////
    /**
     * Method getColumnCount
     *
     * @return The ColumnCount value
     */
    public int getColumnCount()
    {
        return m_varNames.length + m_paramNames.length + 1;   // # + variables + params
    } // getColumnCount()

    /**
     * Return number of calculated points
     *
     * @return
     *
     */
    public int getRowCount()
    {
        if (reset)
            return 0;
        else
        return m_errorSet.getCounterArray().size();
    } // getRowCount()

    /**
     * Method getValueAt
     *
     * @param rowIndex
     * @param columnIndex
     *
     * @return The ValueAt value
     */
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        String value = "";
        // # column
        if(columnIndex == 0)
            return String.valueOf(rowIndex+1);    // Points starting with 1.
        else if (columnIndex <= m_varNames.length)
        {
            // retrieve variable values
            value = (String) m_cache[columnIndex-1].get(String.valueOf(rowIndex));
            if (value == null)
            {
                // Variable cells come from the counter array, so they show before the point is
                // calculated.
                value = String.valueOf(m_conditions.getParamSignValue( m_varNames[columnIndex-1],
                    (int[])m_counterArray.get( rowIndex ) )  );
                m_cache[columnIndex -1].put( String.valueOf(rowIndex), value );
            }
        }
        else
        {
            // get output values
        if (m_errorSet.getPoints().get( rowIndex ) == null)
            return "";
        value = (String) m_cache[columnIndex-1].get(String.valueOf(rowIndex));
            if (value == null)
            {
            // The error value index skips "#" and the variable columns. Example: with 2 variables,
            // column 3 reads index 0.
            value = UtilsLeo.trimDoubleToString( m_errorSet.getErrorValue( rowIndex) [columnIndex-m_varNames.length-1],
                4);
            m_cache[columnIndex-1].put(String.valueOf(rowIndex), value);
            }
        }
        return value;
    } // getValueAt

    private static Class columnClass;

    /**
     * Method getColumnClass
     *
     * @param columnIndex
     *
     * @return The ColumnClass value
     */
    public Class getColumnClass( int columnIndex )
    {
        // Every column reports Object, resolved once and kept in a static field.
        return (columnClass == null )
            ? (columnClass = classForName( "java.lang.Object" ))
            : columnClass;
    } // getColumnClass()

    /**
     * Method isCellEditable
     *
     * @param rowIndex
     * @param columnIndex
     *
     * @return The CellEditable value
     */
    public boolean isCellEditable( int rowIndex, int columnIndex )
    {
        return false;
    } // isCellEditable()

    /**
     * Method getColumnName
     *
     * @param column
     *
     * @return The ColumnName value
     */
    public String getColumnName( int column )
    {
        if (column == 0)
            return "#";
        else if (column <= m_varNames.length)
            return m_varNames[column-1];
        else
        {
            String name = m_paramNames[column - m_varNames.length-1];
            // With relative (not absolute) conditions, parameter headers get a "[%]" suffix.
            if (!m_conditions.isAbsolute())
                name = new StringBuffer().append(name).append("[%]").toString();
            return name;
        }
    }

    /**
     * Method classForName
     *
     * @param name
     *
     * @return The ClassForName value
     */
    static Class classForName( String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch ( ClassNotFoundException e )
        {
            // A missing class is rethrown as an Error, so callers never see a checked exception.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    } // classForName()
}
