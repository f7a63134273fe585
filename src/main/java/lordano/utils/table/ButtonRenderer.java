/*
 * Draws a table cell as an opaque button labelled with the cell's value, using the table's
 * selection colours for selected rows and alternating two backgrounds on the other rows.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ButtonRenderer extends JButton
	implements TableCellRenderer
{

	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private String icons_dir = Constants.icons_directory;
	private Color unselectedBackground =  Color.lightGray;


    public ButtonRenderer() {
        super();
		this.setOpaque(true);
    }

    /**
     * Shares the given button's model, so its pressed, armed and selected state shows up on every
     * cell this renderer draws.
     */
    public ButtonRenderer(JButton button) {
        super();
		this.setModel(button.getModel());
		this.setOpaque(true);
    }

    public Component getTableCellRendererComponent(
        JTable table, Object value,
        boolean isSelected, boolean hasFocus,
        int row, int column)
   	{

		setFont(button_fnt);

        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
		else {
            setForeground(Constants.label_color);

			// Rows for which UtilsLeo.even is false get the Handler button background; the others
			// get the table background, or light gray when the table has none.
			if (!UtilsLeo.even(row))
				super.setBackground(Handler.instance().getButtonBackground());
			else
				super.setBackground(table.getBackground() == null? unselectedBackground :
					table.getBackground());
        }

        // A null value shows as an empty label rather than the text "null".
        setText((value ==null) ? "" : value.toString());

		// One instance draws every cell, so each call must set the font, colours and text again.
		return this;
    }
}
