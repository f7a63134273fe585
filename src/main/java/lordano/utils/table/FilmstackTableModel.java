package lordano.utils.table;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Layers of the filmstack shown in the main filmstack panel, top layer first: layer number,
 * material, thickness (display unit) and the Solve flag of the thickness. A thickness edit fires
 * FILMSTACK_CHANGE_PROPERTY, a Solve change PARAMETER_CHANGE_PROPERTY, so the parameter table
 * can follow.
 */
public class FilmstackTableModel extends AbstractTableModel {

    /** Fired when a parameter flag (calculate/display) of the filmstack changes. */
    public static final String PARAMETER_CHANGE_PROPERTY = "parameter_change";
    /** Fired when a value or the structure of the filmstack changes. */
    public static final String FILMSTACK_CHANGE_PROPERTY = "filmstack_change";

    public static final int LAYER = 0;
    public static final int MATERIAL = 1;
    public static final int THICKNESS = 2;
    public static final int CALCULATE = 3;

    private String[] columnNames = {"Layer", "Material", "Thickness", "Solve"};

    private PropertyChangeSupport changeSupport;
    private FilmStack m_flm;

    public FilmstackTableModel(FilmStack flm) {
        m_flm = flm;
    }

    public void setFilmstack(FilmStack flm) {
        m_flm = flm;
        fireTableDataChanged();
    }

    public FilmStack getFilmstack() {
        return m_flm;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getRowCount() {
        return m_flm == null ? 0 : m_flm.getNumLayers();
    }

    /** Row 0 is the top layer. */
    private Layer getLayerForRow(int row) {
        return m_flm.getLayer(m_flm.getNumLayers() - 1 - row);
    }

    public Object getValueAt(int row, int col) {
        Layer layer = getLayerForRow(row);
        Parameter thick = layer.getThicknessParam();
        switch (col) {
            case LAYER:
                return String.valueOf(m_flm.getNumLayers() - row);
            case MATERIAL:
                return layer.getMaterial() == null ? "" : layer.getMaterial().getName();
            case THICKNESS:
                return thick.getDisplayValue() + " " + thick.getUnitLabel();
            case CALCULATE:
                return Boolean.valueOf(thick.isCalculate());
            default:
                return null;
        }
    }

    public boolean isCellEditable(int row, int col) {
        return col == THICKNESS || col == CALCULATE;
    }

    public void setValueAt(Object value, int row, int col) {
        Parameter thick = getLayerForRow(row).getThicknessParam();
        if (col == THICKNESS) {
            String text = String.valueOf(value).trim();
            // the unit label may be typed back with the number
            int blank = text.indexOf(' ');
            if (blank > 0)
                text = text.substring(0, blank);
            double v;
            try {
                v = UtilsLeo.stringToDouble(text);
            } catch (NumberFormatException nfe) {
                return;
            }
            if (v < 0)
                return;
            thick.setDisplayValueNumber(v);
            fireTableCellUpdated(row, col);
            firePropertyChange(FILMSTACK_CHANGE_PROPERTY, "0", "1");
        }
        else if (col == CALCULATE) {
            boolean calc = ((Boolean) value).booleanValue();
            thick.setCalculate(calc);
            // a thickness solved for is shown in the parameter table, and hidden again with it
            thick.setDisplayed(calc);
            fireTableCellUpdated(row, col);
            firePropertyChange(PARAMETER_CHANGE_PROPERTY, "0", "1");
        }
    }

    public Class getColumnClass(int col) {
        return col == CALCULATE ? Boolean.class : Object.class;
    }

    public synchronized void addPropertyChangeListener(String propertyName,
                                                       PropertyChangeListener listener) {
        if (listener == null)
            return;
        if (changeSupport == null)
            changeSupport = new PropertyChangeSupport(this);
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public synchronized void removePropertyChangeListener(String propertyName,
                                                          PropertyChangeListener listener) {
        if (listener == null || changeSupport == null)
            return;
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Public so that the solve panel can report the parameters it changed.
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null)
            return;
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
