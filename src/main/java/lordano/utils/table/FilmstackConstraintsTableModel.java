package lordano.utils.table;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.ListIterator;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * This class provides the calculation parameters of a filmstack other than thicknesses,
 * with their layer, material, value and min and max values. Also provides a flag
 * to solve the respective parameter.
 *
 */
public class FilmstackConstraintsTableModel extends AbstractTableModel {

    //  Property change support to fire an event when a parameter checkbox is clicked
    private PropertyChangeSupport changeSupport;
    /**
     * Same property name as FilmstackTableModel, so one listener can serve both tables.
     */
    public static String PARAMETER_CHANGE_PROPERTY = FilmstackTableModel.PARAMETER_CHANGE_PROPERTY;

    //  Defining columns for the table
    public static final int LAYER = 0;
    public static final int MATERIAL = 1;
    public static final int PARAMETER = 2;
    public static final int VALUE = 3;
    public static final int MIN = 4;
    public static final int MAX = 5;
    public static final int CALCULATE = 6;

    /**
     * The order must match the column constants above, which index this array and each row of
     * m_tableData.
     */
    private String[] columnNames = {"Layer", "Material", "Parameter", "Value", "Min", "Max", "Solve"};

    //The values in the table are stored in a two dimensional string array
    private String[][] m_tableData;

    //The number of rows in the constraint table
    private int m_numRows;

    //Local variables: filmstack of the table
    private FilmStack m_flm;

    /**
     * Class objects are looked up once on first use and then reused.
     */
    static Class objectClass;
    static Class booleanClass;

    /**
     * Create the table model with this method
     */

    public FilmstackConstraintsTableModel(FilmStack flm) {
        setFilmstack(flm);
    }

    /**
     * Add a filmstack member to this table model
     *
     */
    public void setFilmstack(FilmStack flm) {
        updateTable(flm);

    }

    /**
     * Method to remove the thickness parameters from the parameter list so that
     * they are not shown in the table. Only other parameters defining the filmstack
     * and layer are shown
     */
    private List removeThicknessParameters() {
        // Thickness entries are removed from the list returned here. A null or empty list is
        // returned as is.
        List calcParams = m_flm.getCalcParameters();

        if ((calcParams == null) || (calcParams.isEmpty()))
            return calcParams;

        ListIterator li = calcParams.listIterator();

        //Iterate through the list
        while (li.hasNext()) {
            //Get the parameter and its name
            Parameter pr = (Parameter) li.next();
            String parName = pr.getName();

            //If the parameter is a thickness, remove it from the list
            if (parName.endsWith("Thickness")) {
                li.remove();
            }
        }
        return calcParams;

    }

    /**
     * Method to check if the layer name parsed from the parameter name is a valid entry
     */
    private boolean isValidLayerName(String layer) {
        boolean status = true;

        //The layer name can be a number, Ambient or Substrate
        if (StringUtils.isBlank(layer))
            status = false;

        //If the string is ambient or substrate, no need to check for material
        else if (layer.equalsIgnoreCase("Ambient") || layer.equalsIgnoreCase("Substrate"))
            // Valid layer string , nothing to do
            ;

        //If the string is a number, check that the layer exists
        else {
            //Parse the layer number
            int layerNum = (int) UtilsLeo.stringToDouble(layer);

            //If the number is greater than the layers in the filmstack, invalid
            if (layerNum > m_flm.getNumLayers()) {
                status = false;
            }
        }
        return status;
    }

    //Default method for filling the table data
    public void updateTable(FilmStack flm) {
        m_flm = flm;

        // Called on every setFilmstack, and it rebuilds all cells.
        List constraints = removeThicknessParameters();
        if ((constraints == null) || (constraints.isEmpty())) {
            m_numRows = 0;
            m_tableData = new String[m_numRows][columnNames.length];
            // Even an empty table fires a structure change so the view drops its old rows.
            fireTableStructureChanged();
            return;
        }

        m_numRows = constraints.size();

        //The table data for two dimensional string array
        m_tableData = new String[m_numRows][columnNames.length];

        //For every parameter, get the layer and material and fill its parameters
        for (int row = 0; row < m_numRows; row++) {
            Parameter par = (Parameter) constraints.get(row);
            String name = par.getName();

            //Get the layer and material names from the parameter
            int usIndex = name.indexOf('_');
            String layer = name.substring(0, usIndex);

            // A skipped row still counts in m_numRows, but all its cells stay null; getValueAt
            // then shows Solve as false.
            if (!isValidLayerName(layer))
                continue;

            String innerParam = name.substring(usIndex + 1);

            for (int col = 0; col < columnNames.length; col++) {
                switch (col) {
                    case LAYER:
                        m_tableData[row][col] = layer;
                        break;

                    case MATERIAL:
                        if (layer.equalsIgnoreCase("Ambient"))
                            m_tableData[row][col] = m_flm.getAmbient().getName();
                        else if (layer.equalsIgnoreCase("Substrate"))
                            m_tableData[row][col] = m_flm.getSubstrate().getName();
                        else {
                            int layerNum = (int) UtilsLeo.stringToDouble(layer);
                            //If layer number is out of range or equals 0, enter N/A in the table
                            //else the material of the layer
                            if (layerNum <= 0 || layerNum > m_flm.getNumLayers())
                                m_tableData[row][col] = "N/A";
                            else
                                m_tableData[row][col] = m_flm.getLayer(layerNum - 1).getMaterial().getName();
                        }
                        break;

                    case PARAMETER:
                        m_tableData[row][col] = innerParam;
                        break;

                    case VALUE:
                        m_tableData[row][col] = par.getDisplayValue();
                        break;

                    case MIN: {
                        int significantDigits = par.getSignDigit();
                        m_tableData[row][col] = UtilsLeo.trimSmallDoubleToString(
                                par.getDisplayConstraintMin(), significantDigits);
                        break;
                    }
                    case MAX: {
                        int significantDigits = par.getSignDigit();
                        m_tableData[row][col] = UtilsLeo.trimSmallDoubleToString(
                                par.getDisplayConstraintMax(), significantDigits);
                        break;
                    }
                    case CALCULATE:
                        // Stored as "true"/"false" and turned back into a Boolean by getValueAt.
                        m_tableData[row][col] = Boolean.toString(par.isCalculate());
                        break;

                    default:
                        break;
                }
            }
        }

        fireTableStructureChanged();
    }

    /**
     * @return number of columns .
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * @return number of rows
     */
    public int getRowCount() {

        if (m_numRows == 0)
            return 0;
        return m_numRows;

    }

    /**
     * mark "cell" as editable only for the Value, Min, Max and Solve columns
     * @return true or false.
     */
    public boolean isCellEditable(int row, int col) {
        // Layer, Material and Parameter columns are not editable
        boolean flag = true;
        // Columns below VALUE, meaning Layer, Material and Parameter, are read-only; setValueAt
        // ignores them.
        if (col < VALUE) {
            flag = false;
        }
        return flag;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
        Object retval = null;
        if (col == CALCULATE)
            retval = (new Boolean(m_tableData[row][col]));
        else retval = m_tableData[row][col];
        return retval;
    }

    /**
     * This method gets the actual parameter corresponding to the row given by the user.
     * Parameter has to be found by comparing the layer assigned to the constraint and
     * parameter in it.
     */
    private Parameter getParameterForRow(int row) {
        String parName = m_tableData[row][LAYER] + "_" + m_tableData[row][PARAMETER];

        return m_flm.getParameterByName(parName, true);
    }

    public void setValueAt(Object value, int row, int col) {
        //If the cell is not editable , then do nothing
        if (!isCellEditable(row, col))
            return;

        switch (col) {
            case VALUE: {
                // The cell text is stored even when no parameter matches the row.
                m_tableData[row][col] = (String) value;

                //Get the parameter corresponding to this row and set its value
                Parameter par = getParameterForRow(row);
                if (par != null) {
                    par.setValue(UtilsLeo.stringToDouble(m_tableData[row][col]));
                }
                break;
            }
            case MIN: {
                m_tableData[row][col] = (String) value;

                //Get the parameter corresponding to this row and set its minimum constraint
                Parameter par = getParameterForRow(row);
                if (par != null) {
                    par.setConstraintMin(UtilsLeo.stringToDouble((String) value));
                    // Called after every min or max change.
                    par.convertConstraints();
                }
                break;
            }
            case MAX: {
                m_tableData[row][col] = (String) value;

                //Get the parameter corresponding to this row and set its maximum constraint
                Parameter par = getParameterForRow(row);
                if (par != null) {
                    par.setConstraintMax(UtilsLeo.stringToDouble((String) value));
                    par.convertConstraints();
                }
                break;
            }
            case CALCULATE: {
                m_tableData[row][col] = ((Boolean) value).toString();

                //Get the parameter corresponding to this row and set its calculate flag
                Parameter par = getParameterForRow(row);
                if (par != null) {
                    boolean isCalc = ((Boolean) value).booleanValue();
                    par.setCalculate(isCalc);
                    // && binds tighter than ||. A name containing '@' always follows the checkbox;
                    // any other parameter is only hidden when it is displayed and Solve is
                    // cleared, never shown again here.
                    if (par.isDisplayed() && ! isCalc || par.getName().indexOf('@')!=-1) { // hide a displayed parameter when the calculate checkbox is deselected,
                        par.setDisplayed(isCalc);               // parameters with '@' follow the checkbox
                    }
                    // Old and new values differ so PropertyChangeSupport does not drop the event
                    // as unchanged.
                    firePropertyChange(PARAMETER_CHANGE_PROPERTY, "0", "1");

                }


                break;
            }
        }

        // Fired for every editable column, including those whose parameter was not found.
        fireTableCellUpdated(row, col);
    }

    public Class getColumnClass(int columnIndex) {
        // A Boolean class makes JTable use its check box renderer and editor for the Solve column.
        if (columnIndex == CALCULATE)
            return (booleanClass == null ?
                    (booleanClass = loadClass("java.lang.Boolean")) :
                    booleanClass);
        return (objectClass == null ?
                (objectClass = loadClass("java.lang.Object")) :
                objectClass);
    }

    public FilmStack getFilmstack() {
        return m_flm;
    }

    /**
     *  Add a PropertyChangeListener to the listener list
     *
     * @param  listener  listener to add
     */
    public synchronized void addPropertyChangeListener(String propertyName,
                                                       PropertyChangeListener listener) {
        // A null listener is ignored. The support object is only created for the first real
        // listener, and firing is a no-op until then.
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     *  Removes a PropertyChangeListener from the listener list
     *
     * @param  listener  listener to remove
     */
    public synchronized void removePropertyChangeListener(String propertyName,
                                                          PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     *  This fires a property change event.
     *
     * @param  propertyName  name of the changed property
     * @param  oldValue      old value of the property
     * @param  newValue      new value of the property
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }


    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Unreachable for the two java.lang classes used here, but the checked exception must
            // still be handled.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
