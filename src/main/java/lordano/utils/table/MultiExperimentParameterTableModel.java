/*
 * Flattens the parameters of a list of filmstacks into one table row per filmstack and parameter
 * pair. The row list is a snapshot that only update() rebuilds, and adding, replacing and clearing
 * filmstacks all call it. The name, value and calculate flag are read from the stored Parameter
 * each time a cell is drawn. Only the calculate column writes back to the parameter.
 */
package lordano.utils.table;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;

/**
 * Parameters of every filmstack of a multi-sample fit: filmstack, parameter, value and the
 * calculate flag, which can be edited.
 */
public class MultiExperimentParameterTableModel extends AbstractTableModel {
    private static final String[] COLUMNS = {"Filmstack", "Parameter", "Value", "Calc."};
    private List m_filmstacks = new ArrayList();
    /**
     * Each entry is a two-element array: index 0 holds the filmstack and index 1 one parameter
     * from its parameters() enumeration. getValueAt and setValueAt both rely on this layout.
     */
    private List m_rows = new ArrayList(); // {FilmStack, Parameter}

    public void addFilmstack(FilmStack fs) {
        if (fs != null) {
            m_filmstacks.add(fs);
            update();
        }
    }

    /** Replaces the filmstack of the same name by the edited one. */
    public void updateFilmstack(FilmStack fs) {
        // Every filmstack whose name matches is replaced, not only the first. A name not yet in
        // the list adds nothing. fs must not be null, because its name is read.
        for (int i = 0; i < m_filmstacks.size(); i++) {
            if (((FilmStack) m_filmstacks.get(i)).getName().equals(fs.getName())) {
                m_filmstacks.set(i, fs);
            }
        }
        update();
    }

    public void resetAll() {
        m_filmstacks.clear();
        update();
    }

    /** Rebuilds the rows from the filmstacks' current parameters. */
    public void update() {
        // The rows are rebuilt from scratch, so parameters added to or removed from a filmstack
        // appear only after this runs.
        m_rows.clear();
        for (int i = 0; i < m_filmstacks.size(); i++) {
            FilmStack fs = (FilmStack) m_filmstacks.get(i);
            for (Enumeration en = fs.parameters(); en.hasMoreElements();) {
                m_rows.add(new Object[]{fs, en.nextElement()});
            }
        }
        fireTableDataChanged();
    }

    public int getRowCount() {
        return m_rows.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    public Class getColumnClass(int col) {
        // Reporting Boolean for column 3 lets JTable draw and edit that column with its check box
        // renderer and editor.
        return col == 3 ? Boolean.class : String.class;
    }

    public boolean isCellEditable(int row, int col) {
        return col == 3;
    }

    public Object getValueAt(int row, int col) {
        Object[] r = (Object[]) m_rows.get(row);
        Parameter p = (Parameter) r[1];
        switch (col) {
            case 0: return ((FilmStack) r[0]).getName();
            case 1: return p.getName();
            case 2: return p.getDisplayValue();
            default: return Boolean.valueOf(p.isCalculate());
        }
    }

    public void setValueAt(Object value, int row, int col) {
        if (col == 3) {
            ((Parameter) ((Object[]) m_rows.get(row))[1]).setCalculate(((Boolean) value).booleanValue());
            fireTableDataChanged();
        }
    }
}
