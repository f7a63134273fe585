/*
 * Draws a cell as an opaque combo box built on another combo box's model, with the cell's value as
 * the selected item. Colours follow the same order as CheckBoxRenderer: selection colours first,
 * then the highlighted row range, then alternating row backgrounds.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ComboBoxRenderer extends JComboBox
	implements TableCellRenderer
{

	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private String icons_dir = Constants.icons_directory;
	private Color HilightBackground = Constants.HilightBackground;
	private int startRow;
	private int endRow;
	Color unselectedBackground =  Color.lightGray;

    /**
     * The model is shared, so setSelectedItem during drawing also changes the selection that the
     * passed combo box shows.
     */
    public ComboBoxRenderer(JComboBox combo) {
        super(combo.getModel());
		this.setOpaque(true);
		startRow = -1;
		endRow = -1;
    }

	/**
	 * The range includes both ends, and startRow -1 turns it off; for example, (0, 1) highlights
	 * the first two unselected rows.
	 */
	public void setHilightRows(int first, int last) {

		startRow = first;
		endRow = last;
	}

    public Component getTableCellRendererComponent(
        JTable table, Object value,
        boolean isSelected, boolean hasFocus,
        int row, int column)
   	{

        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
		else {
			setForeground(table.getForeground());
			// The highlight range takes precedence over the alternating row colours.
			if (startRow != -1 && row >= startRow && row <= endRow) {
				super.setBackground(HilightBackground);
			}
			else if (!UtilsLeo.even(row))
				super.setBackground(Handler.instance().getButtonBackground());
			else
				super.setBackground(table.getBackground() == null? unselectedBackground :
					table.getBackground());
			
        }

 		// A null value leaves the shared model's current selection unchanged.
 		if(value != null) {
			setSelectedItem(value);
		}

		return this;
    }
}
