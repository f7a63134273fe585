/*
 * Draws Boolean cells as a centred, opaque check box. Selected rows use the table's selection
 * colours. Unselected rows in an optional highlighted range use the highlight colour, and the
 * other rows alternate between two backgrounds.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CheckBoxRenderer extends JCheckBox 
	implements TableCellRenderer
{

	private Font button_fnt = Constants.buttons_font;
	private String icons_dir = Constants.icons_directory;
	private Color HilightBackground = Constants.HilightBackground;
	Color unselectedBackground =  Color.lightGray;
	/**
	 * startRow -1 turns highlighting off; the range from startRow to endRow includes both ends.
	 */
	private int startRow;
	private int endRow;

    public CheckBoxRenderer() {
        super();

		this.setBorderPaintedFlat( true );
       	setHorizontalAlignment(JLabel.CENTER);
		this.setOpaque(true);
		startRow = -1;
		endRow = -1;

    }

	/**
	 * For example, setHilightRows(2, 4) highlights rows 2, 3 and 4 whenever they are not selected.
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

 		// A null value leaves the check state from the last cell drawn, because one instance draws
 		// every cell.
 		if(value != null) {
			boolean res = ((Boolean)value).booleanValue();
			setSelected(res);
		}

		return this;
    }
}
