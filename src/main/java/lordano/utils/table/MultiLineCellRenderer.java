/*
 * Draws a cell as a non-wrapping text area, so each "\n" in the value starts a new line. A single
 * instance serves every cell, so each call resets the colours, font, border and text.
 */
package lordano.utils.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer showing text with line breaks ("\n") on several lines.
 */
public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer {

	public MultiLineCellRenderer() {
		super();
		setLineWrap(false);
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		setFont(table.getFont());
		// A focused cell gets the look-and-feel focus border when one is defined, otherwise the
		// same padding set in the constructor.
		setBorder(hasFocus && UIManager.getBorder("Table.focusCellHighlightBorder") != null
				? UIManager.getBorder("Table.focusCellHighlightBorder")
				: BorderFactory.createEmptyBorder(1, 2, 1, 2));
		setText(value == null ? "" : value.toString());
		return this;
	}
}
