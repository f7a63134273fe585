package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;

/**LordaNoTableCellRenderer lets you add different cell renderers for single cells (mirror of
LordaNoTableCellEditor). Cells with no renderer of their own show Boolean values as check boxes
and other values as text. The kind of table decides which cells are drawn as headings:
"Tabular" tables (wavelength/value rows) have their row 0 as a unit row, "Parameter" and
"Parametric" tables have the parameter names in column 0.*/
public class LordaNoTableCellRenderer implements TableCellRenderer {

	/**
	 * Two-level map: String.valueOf(row), then String.valueOf(column), to a renderer.
	 */
	private HashMap renderers = new HashMap();
	private String kind;
	private DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();
	private JCheckBox checkRenderer = new JCheckBox();
	private Color headingBackground = new Color(225, 225, 225);

	/**
	 * @param kind "Tabular", "Parameter" or "Parametric"
	 */
	public LordaNoTableCellRenderer(String kind) {
		this.kind = kind;
		checkRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		checkRenderer.setBorderPainted(false);
		checkRenderer.setOpaque(true);
	}

	/**Add a cell renderer for a specific row/column pair; adding the same cell again replaces it.
	@param row the row index, the first row is zero
	@param column the column index, the first column is zero
	@param renderer the renderer to assign to the row/col combo*/
	public void add(int row, int column, TableCellRenderer renderer) {
		HashMap cols = (HashMap) renderers.get(String.valueOf(row));
		if (cols == null) {
			cols = new HashMap();
			renderers.put(String.valueOf(row), cols);
		}
		cols.put(String.valueOf(column), renderer);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		HashMap cols = (HashMap) renderers.get(String.valueOf(row));
		if (cols != null && cols.containsKey(String.valueOf(column))) {
			return ((TableCellRenderer) cols.get(String.valueOf(column)))
					.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		boolean heading = "Tabular".equals(kind) ? row == 0 : column == 0;
		if (value instanceof Boolean) {
			checkRenderer.setSelected(((Boolean) value).booleanValue());
			checkRenderer.setBackground(isSelected ? table.getSelectionBackground()
					: heading ? headingBackground : table.getBackground());
			return checkRenderer;
		}
		JLabel label = (JLabel) textRenderer.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
		if (heading) {
			label.setFont(Constants.title_font);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			if (!isSelected) {
				label.setBackground(headingBackground);
			}
		} else {
			label.setFont(table.getFont());
			label.setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.CENTER);
			if (!isSelected) {
				label.setBackground(table.getBackground());
			}
		}
		return label;
	}
}
