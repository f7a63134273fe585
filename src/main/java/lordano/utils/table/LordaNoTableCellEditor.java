package lordano.utils.table;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**LordaNoTableCellEditor lets you add different cell editors for single cells.
Any cell for which no specialized cell editor is found will use a check box editor for Boolean values
and otherwise the default cell editor, a generic JTextField connected to a DefaultCellEditor.*/
public class LordaNoTableCellEditor implements TableCellEditor {
	
	/**
	 * Two-level map: String.valueOf(row), then String.valueOf(column), to an editor.
	 */
	private HashMap editors = new HashMap();
	/**
	 * All delegating methods go to this editor. It is re-chosen on every
	 * getTableCellEditorComponent call, so listeners added earlier stay on whichever editor was
	 * active then.
	 */
	private TableCellEditor activeEditor;
	private TableCellEditor defaultEditor = new DefaultCellEditor(new JTextField());
	
	/**Construct a table cell editor with the default cell editor being a DefaultCellEditor based on a
	JTextField. This also sets the default editor to be active.*/
	public LordaNoTableCellEditor() {
		activeEditor = defaultEditor;
	}

	/**Add a cell editor for a specific row/column pair
	@param row the row index, the first row is zero
	@param column the column index, the first column is zero
	@param editor the editor to assign to the row/col combo*/
	public void add(int row, int column, TableCellEditor editor) {
		// Adding the same cell again replaces the previous editor.
		HashMap cols = (HashMap) editors.get(String.valueOf(row));
		if (cols == null) {
			cols = new HashMap();
			editors.put(String.valueOf(row), cols);
		}
		cols.put(String.valueOf(column), editor);
	}

	/**Returns the cell editor added for row, column. If that's not defined, a check box editor
	is used for Boolean values and the default cell editor for everything else.
	@param table the table for which the editor is called
	@param value the object value of the cell
	@param isSelected ignored; the editor is always started as selected
	@param row the row index, the first row is zero
	@param column the column index, the first column is zero
	@return the editor component of the chosen cell editor*/
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		HashMap cols = (HashMap) editors.get(String.valueOf(row));
		if (cols == null) {
			// A row with no registered editors still gets a check box for Boolean values. A new
			// editor is built on each call.
			if (value instanceof Boolean) {
				JCheckBox temp = new JCheckBox();
				temp.setBorderPaintedFlat(true);
				temp.setHorizontalAlignment(SwingConstants.CENTER);
				activeEditor = new DefaultCellEditor(temp);
			} else {
				activeEditor = defaultEditor;
			}
		} else if (cols.containsKey(String.valueOf(column))) {	
			activeEditor = (TableCellEditor) cols.get(String.valueOf(column));
		} else if (value instanceof Boolean) {
			JCheckBox temp = new JCheckBox();
			temp.setBorderPaintedFlat(true);
			temp.setHorizontalAlignment(SwingConstants.CENTER);
			activeEditor = new DefaultCellEditor(temp);
		} else {
			activeEditor = defaultEditor;
		}
		// isSelected is ignored, and the delegate is always started as selected.
		return activeEditor.getTableCellEditorComponent(table, value, true, row, column);
	}

	/**Delegate the method to the appropriate editor*/
	public Object getCellEditorValue() {
		return activeEditor.getCellEditorValue();
	}

	/**Delegate the method to the appropriate editor*/
	public boolean stopCellEditing() {
		return activeEditor.stopCellEditing();
	}

	/**Delegate the method to the appropriate editor*/
	public void cancelCellEditing() {
		activeEditor.cancelCellEditing();
	}

	/**Delegate the method to the appropriate editor*/
	public boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent && anEvent.getSource() instanceof JTable) {
			MouseEvent me = (MouseEvent) anEvent;
			JTable table = (JTable) me.getSource();
			int row = table.rowAtPoint(me.getPoint());
			int column = table.columnAtPoint(me.getPoint());
			if (row >= 0 && column >= 0) {
				HashMap cols = (HashMap) editors.get(String.valueOf(row));
				if (cols != null && cols.containsKey(String.valueOf(column))) {
					return ((TableCellEditor) cols.get(String.valueOf(column))).isCellEditable(anEvent);
				}
				if (table.getValueAt(row, column) instanceof Boolean) {
					return new DefaultCellEditor(new JCheckBox()).isCellEditable(anEvent);
				}
				return defaultEditor.isCellEditable(anEvent);
			}
		}
		return activeEditor.isCellEditable(anEvent);
	}

	/**Delegate the method to the appropriate editor*/
	public void addCellEditorListener(CellEditorListener l) {
		activeEditor.addCellEditorListener(l);
	}

	/**Delegate the method to the appropriate editor*/
	public void removeCellEditorListener(CellEditorListener l) {
		activeEditor.removeCellEditorListener(l);
	}

	/**Delegate the method to the appropriate editor*/
	public boolean shouldSelectCell(EventObject anEvent) {
		return activeEditor.shouldSelectCell(anEvent);
	}
}
