/*
 * Draws result-table cells as centred labels and hands Boolean values to a new CheckBoxRenderer.
 * When the renderer is built, loadConstraints reads one threshold per calculated parameter from
 * PseWizardCntl. Cells in the columns after the variable columns are then coloured green when
 * their number is at or below the matching threshold, and red when it is above. Selection,
 * striping and focus colours are applied before that check, and focus can override it. The
 * validate, repaint and boolean property-change overrides are empty, which keeps the label cheap
 * to reuse for every cell.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import lordano.pse.PseWizardCntl;
import lordano.pse.ResultsConditions;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CalcResultTableCellRenderer extends JLabel
    implements TableCellRenderer, Serializable
{

    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    private Color unselectedForeground;
    private Color unselectedBackground;
	private Font title_fnt = Constants.title_font;
	private Font symbol_font = Constants.true_font;
	private Font list_font = Constants.list_font; 
	private int m_numVariables;
	/**
	 * Index k holds the threshold for result column m_numVariables + 1 + k.
	 */
	private double [] m_constraint;


    public CalcResultTableCellRenderer() {
        super();
		setOpaque(true);
		setBorder(noFocusBorder);

		loadConstraints();
    }

	/**
	 * Thresholds are stored in the iteration order of the calc parameter name set (aggregate case)
	 * or of the film stack's calc name list. That order must match the order of the table's result
	 * columns, because cells are matched to thresholds by position only.
	 */
	private void loadConstraints() {

		ResultsConditions cond = PseWizardCntl.instance().getResultConditions();

		m_numVariables = cond.getVariables().length;

		Iterator i;
		int col;

		if (cond.isAggregate()) {
			Set set   = cond.getCalcParamNames();
			i       = set.iterator();
			col     = set.size();
		}
		else {
			ArrayList alist  = PseWizardCntl.instance().getFilmstack().getCalcNames();
			i       = alist.iterator();
			col     = alist.size();
		}

		m_constraint = new double[col];

		int counter = 0;
		String s;

		while(i.hasNext()) {
			s   = (String)i.next();

			m_constraint[counter] = cond.getConstraintValue(s);
			counter++;
		}

		cond = null;

	}

    /**
     * Remembers the colour as the default for unselected cells; updateUI clears both defaults to
     * null so the table's own colours are used.
     */
    public void setForeground(Color c) {
        super.setForeground(c);
        unselectedForeground = c;
    }

    public void setBackground(Color c) {
        super.setBackground(c);
        unselectedBackground = c;
    }

    public void setBorder(Border b) {
        super.setBorder(b);
    }

    public void updateUI() {
        super.updateUI();
        setForeground(null);
        setBackground(null);
    }

    public Component getTableCellRendererComponent(
        JTable table, Object value,
        boolean isSelected, boolean hasFocus,
        int row, int column)
    {

		// A new CheckBoxRenderer is built on each call for Boolean cells.
		if (value instanceof Boolean) {
			CheckBoxRenderer checkBoxRnd = new CheckBoxRenderer();
			return checkBoxRnd.getTableCellRendererComponent(table,
				value, isSelected, hasFocus, row, column);
		}

        if (isSelected) {
            super.setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
		else {
            super.setForeground((unselectedForeground != null) ?
				unselectedForeground :
				table.getForeground());

			if (!UtilsLeo.even(row))
				super.setBackground(Handler.instance().getButtonBackground());
			else
				super.setBackground((unselectedBackground != null) ?
					unselectedBackground  
					: table.getBackground());
        }

		if (column == 0)
			setFont(title_fnt);
		else
			setFont(list_font);

		if (value != null && !((String)value).equals("") && row >= 0
			&& column > m_numVariables) {

			// With 2 variables, column 3 reads m_constraint[0] and column 4 reads m_constraint[1].
			int offset = column - m_numVariables - 1;
			try {
				double val = UtilsLeo.stringToDouble((String)value);

				// A value equal to the constraint is within spec (green), as ErrorsResultSet counts it.
				if (val <= m_constraint[offset])
					super.setForeground(Color.green);
				else
					super.setForeground(Color.red);
			}
			catch (NumberFormatException e) {
				// On a parse failure, the foreground stays as set above.
				System.out.println("Exception::row= " + row + "column= " + column +
					"value=" + value);

			}

		}

        if (hasFocus) {
            setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );
            // An editable focused cell takes the focus colours, which replace the green/red set
            // above.
            if (table.isCellEditable(row, column)) {
                super.setForeground( UIManager.getColor("Table.focusCellForeground") );
                super.setBackground( UIManager.getColor("Table.focusCellBackground") );
            }
        } else {
            setBorder(noFocusBorder);
        }

        setValue(value);
		setHorizontalAlignment(SwingConstants.CENTER);

		Color back = getBackground();
		// The label is painted opaque only when its background differs from an opaque table's
		// background.
		setOpaque(!(back != null && back.equals(table.getBackground()) &&
			table.isOpaque()));

        return this;
    }

    public static class UIResource extends ComponentTableCellRenderer
        implements javax.swing.plaf.UIResource
    {
        public UIResource() {
            super(false);
        }
    }

    public void validate() {}

    public void revalidate() {}

    public void repaint(long tm, int x, int y, int width, int height) {}

    public void repaint(Rectangle r) { }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Only "text" change events are passed on; all others are dropped.
        if (propertyName == "text") {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

    /**
     * A null value shows as empty text, and any icon is cleared.
     */
    protected void setValue(Object value) {
        setText((value == null) ? "" : value.toString());
        setIcon(null);
    }


}
