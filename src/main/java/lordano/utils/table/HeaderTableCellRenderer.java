/*
 * Renders every column header with one shared opaque label, centred in the title font, refreshing
 * its colours from the table's header and its text from the value on each call.
 */
package lordano.utils.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;

/**
 * Column header renderer: centred bold title on the header's colours. The border may be
 * replaced by the caller.
 */
public class HeaderTableCellRenderer extends JLabel implements TableCellRenderer {

	public HeaderTableCellRenderer() {
		super();
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(Constants.title_font);
		// Uses the look and feel's header cell border when it defines one, otherwise an etched
		// border.
		setBorder(UIManager.getBorder("TableHeader.cellBorder") != null
				? UIManager.getBorder("TableHeader.cellBorder")
				: BorderFactory.createEtchedBorder());
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Without a table or header, the colours from the previous call stay in place.
		if (table != null) {
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setBackground(header.getBackground());
			}
		}
		// A null header value shows as an empty title.
		setText(value == null ? "" : value.toString());
		return this;
	}
}
