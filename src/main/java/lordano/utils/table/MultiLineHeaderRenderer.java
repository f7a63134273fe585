/*
 * Builds a column header as a panel of centred labels stacked top to bottom, one label per
 * "\n"-separated piece of the title. The same panel is reused for every column: each call drops
 * the old labels and adds new ones. The background and label colours come from the table header
 * when there is one.
 */
package lordano.utils.table;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;

/**
 * Column header renderer showing a title with line breaks ("\n") as centred lines.
 */
public class MultiLineHeaderRenderer extends JPanel implements TableCellRenderer {

	private JPanel lines = new JPanel();

	public MultiLineHeaderRenderer() {
		super(new BorderLayout());
		lines.setLayout(new BoxLayout(lines, BoxLayout.Y_AXIS));
		lines.setOpaque(false);
		add(lines, BorderLayout.CENTER);
		setOpaque(true);
		setBorder(UIManager.getBorder("TableHeader.cellBorder") != null
				? UIManager.getBorder("TableHeader.cellBorder")
				: BorderFactory.createEtchedBorder());
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Without this, labels left from the previously drawn column would pile up under the new
		// ones.
		lines.removeAll();
		JTableHeader header = (table == null) ? null : table.getTableHeader();
		if (header != null) {
			setBackground(header.getBackground());
		}
		String text = (value == null) ? "" : value.toString();
		// StringTokenizer skips empty tokens, so "Value\n\nnm" gives two labels and no blank line.
		StringTokenizer st = new StringTokenizer(text, "\n");
		while (st.hasMoreTokens()) {
			JLabel line = new JLabel(st.nextToken().trim());
			line.setFont(Constants.title_font);
			if (header != null) {
				line.setForeground(header.getForeground());
			}
			line.setAlignmentX(Component.CENTER_ALIGNMENT);
			lines.add(line);
		}
		// The glue takes up any extra height, keeping the lines at the top when the header is
		// taller than the text.
		lines.add(Box.createVerticalGlue());
		return this;
	}
}
