package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import lordano.utils.Constants;

/**
 * Text renderer of material value tables. Column 0 holds the wavelength and is drawn as a
 * heading; in "Error" tables the error values are drawn in the error colour.
 */
public class MaterialTableCellRenderer extends DefaultTableCellRenderer {

	private String kind;
	private Color headingBackground = new Color(225, 225, 225);

	public MaterialTableCellRenderer(String kind) {
		super();
		this.kind = kind;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
		if (column == 0) {
			label.setFont(Constants.title_font);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			if (!isSelected) {
				label.setBackground(headingBackground);
				label.setForeground(table.getForeground());
			}
		} else {
			label.setFont(table.getFont());
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			if (!isSelected) {
				label.setBackground(table.getBackground());
				label.setForeground("Error".equals(kind) ? Constants.error_color : table.getForeground());
			}
		}
		return label;
	}
}
