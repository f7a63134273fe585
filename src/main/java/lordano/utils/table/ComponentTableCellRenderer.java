package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Table cell renderer that draws <code>Boolean</code> values as check boxes and
 * other values as centered labels, with alternating row background colors.
 * 
 */
@SuppressWarnings("unchecked")
public class ComponentTableCellRenderer extends JLabel implements TableCellRenderer, Serializable {

    // Border used for cells without focus, shared by all instances
    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    /**
     * Remembered by the overridden setForeground; when null, unselected cells take the table's
     * foreground.
     */
    private Color unselectedForeground; // Foreground unselected cells

    /**
     * Remembered by the overridden setBackground; when null, unselected cells fall back to the
     * table's background.
     */
    private Color unselectedBackground; // Background unselected cells

    /**
     * False shades every odd row; true shades rows in pairs, leaving rows 0 and 1 unshaded.
     */
    private boolean m_twoCellColor = false;

    /**
     * Creates a default table cell renderer and the option to alternate the background color every two rows
     */
    public ComponentTableCellRenderer(boolean twoCellColor) {
        super();

        setOpaque(true);
        setBorder(noFocusBorder);
        m_twoCellColor = twoCellColor;
    }

    /**
     * Overrides <code>JComponent.setForeground</code> to assign
     * the unselected-foreground color to the specified color.
     * 
     * @param c
     *            set the foreground color to this value
     */
    public void setForeground(Color c) {
        // Every outside call is also remembered as the unselected color; the rendering code calls
        // super directly so per-cell colors do not overwrite it.
        super.setForeground(c);
        unselectedForeground = c;
    }

    /**
     * Overrides <code>JComponent.setBackground</code> to assign
     * the unselected-background color to the specified color.
     * 
     * @param c
     *            set the background color to this value
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        unselectedBackground = c;
    }

    /**
     * Replaces the shared border used for unfocused cells.
     * 
     * @param border
     *            the border to be rendered around the cell
     */
    public void setBorder(Border border) {
        // Assigns the static field, so the new border applies to every instance and to every cell
        // drawn afterwards; super.setBorder is not called.
        noFocusBorder = border;
    }

    /**
     * Overrides <code>JComponent.updateUI</code> to reset the UI property
     * with a value from the current look and feel.
     * 
     * @see JComponent#updateUI
     */
    public void updateUI() {
        super.updateUI();
        // Clearing the remembered colors after a look-and-feel change makes unselected cells use
        // the table's colors again.
        setForeground(null);
        setBackground(null);
    }

    /**
     * Returns the default table cell renderer.
     * 
     * @param table
     *            the <code>JTable</code>
     * @param value
     *            the value to assign to the cell at [row, column]
     * @param isSelected
     *            true if cell is selected
     * @param hasFocus
     *            true if cell has focus
     * @param row
     *            the row of the cell to render
     * @param column
     *            the column of the cell to render
     * @return the default table cell renderer
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        if (value instanceof Boolean) {
            // We need to make a checkbox out of this cell
            JCheckBox renderer = new JCheckBox("", ((Boolean) value).booleanValue());
            renderer.setOpaque(false);
            renderer.setBorder(noFocusBorder);

            // Set the colors and background
            // Foreground
            if (isSelected) {

                renderer.setForeground(table.getSelectionForeground());
                renderer.setBackground(table.getSelectionBackground());
            } else {

                // Shaded rows use Handler's button background; plain rows use the remembered
                // background, or the fallback shown when it is null.
                renderer.setForeground((unselectedForeground != null) ? unselectedForeground : table
                        .getForeground());
                if (!m_twoCellColor) {

                    if (!UtilsLeo.even(row)) {
                        renderer.setBackground(Handler.instance().getButtonBackground());
                    } else {
                        renderer.setBackground((unselectedBackground != null) ? unselectedBackground : renderer
                                .getBackground());
                    }
                } else {
                    // alternate the background every two rows
                    if (row < 2) {
                        renderer.setBackground((unselectedBackground != null) ? unselectedBackground : table
                                .getBackground());
                    } else {
                        if (UtilsLeo.even(row)) {
                            // For an even row, (row + 2) / 2 gives it the same number as the
                            // following odd row's (row + 1) / 2. Rows 2 and 3 both give 2 and rows
                            // 4 and 5 both give 3, so shading switches every two rows.
                            if (UtilsLeo.even((row + 2) / 2)) {
                                renderer.setBackground(Handler.instance().getButtonBackground());
                            } else {
                                renderer.setBackground((unselectedBackground != null) ? unselectedBackground
                                        : table.getBackground());
                            }
                        } else {
                            if (UtilsLeo.even((row + 1) / 2)) {
                                renderer.setBackground(Handler.instance().getButtonBackground());
                            } else {
                                renderer.setBackground((unselectedBackground != null) ? unselectedBackground
                                        : table.getBackground());
                            }
                        }
                    }
                }

            }
            renderer.setFont(table.getFont());

            // handle selected cell
            if (hasFocus) {
                // The focus colors are applied after the selection and row colors, so they win on
                // an editable focused cell.
                renderer.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
                if (table.isCellEditable(row, column)) {
                    renderer.setForeground(UIManager.getColor("Table.focusCellForeground"));
                    renderer.setBackground(UIManager.getColor("Table.focusCellBackground"));
                }
            } else {
                renderer.setBorder(noFocusBorder);
            }

            return renderer;
        } else {

            // Set the colors
            // Foreground
            if (isSelected) {
                // Goes to super so the remembered unselected colors stay untouched by per-cell
                // coloring.
                super.setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {

                super.setForeground((unselectedForeground != null) ? unselectedForeground : table
                        .getForeground());
                if (!m_twoCellColor) {

                    if (!UtilsLeo.even(row)) {
                        super.setBackground(Handler.instance().getButtonBackground());
                    } else {
                        super.setBackground((unselectedBackground != null) ? unselectedBackground : table
                                .getBackground());
                    }
                } else {
                    // alternate the background every two rows
                    if (row < 2) {
                        super.setBackground((unselectedBackground != null) ? unselectedBackground : table
                                .getBackground());
                    } else {
                        if (UtilsLeo.even(row)) {
                            if (UtilsLeo.even((row + 2) / 2)) {
                                super.setBackground(Handler.instance().getButtonBackground());
                            } else {
                                super.setBackground((unselectedBackground != null) ? unselectedBackground
                                        : table.getBackground());
                            }
                        } else {
                            if (UtilsLeo.even((row + 1) / 2)) {
                                super.setBackground(Handler.instance().getButtonBackground());
                            } else {
                                super.setBackground((unselectedBackground != null) ? unselectedBackground
                                        : table.getBackground());
                            }
                        }
                    }
                }

            }
            setFont(table.getFont());

            // handle selected cell
            if (hasFocus) {
                super.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
                if (table.isCellEditable(row, column)) {
                    super.setForeground(UIManager.getColor("Table.focusCellForeground"));
                    super.setBackground(UIManager.getColor("Table.focusCellBackground"));
                }
            } else {
                super.setBorder(noFocusBorder);
            }
            // A Vector holds the text and the icon of the cell,
            // any other value is shown through setValue
            if (value instanceof Vector) {
                // A Vector value must hold a String at index 0 and an Icon at index 1. A shorter
                // Vector or other element types throw.
                setText((String) ((Vector) value).elementAt(0));
                setIcon((Icon) ((Vector) value).elementAt(1));
            } else
                setValue(value);

            setHorizontalAlignment(CENTER);

            // The label is only opaque when its background differs from
            // an opaque table's background
            Color back = getBackground();
            // A null background never matches, so the label stays opaque.
            boolean colorMatch = (back != null) && back.equals(table.getBackground()) && table.isOpaque();
            setOpaque(!colorMatch);
            return this;
        }
    }

    /**
     * Overridden for performance reasons.
     */
    public void validate() {
    }

    /**
     * Overridden for performance reasons.
     */
    public void revalidate() {
    }

    /**
     * Overridden for performance reasons.
     */
    public void repaint(long tm, int x, int y, int width, int height) {
    }

    /**
     * Overridden for performance reasons.
     */
    public void repaint(Rectangle r) {
    }

    /**
     * Overridden for performance reasons; only "text" changes are fired.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Strings get interned...
        if (propertyName == "text") {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    }

    /**
     * Marks the renderer as installed by the look and feel; it always uses single-row shading.
     */
    static public class UIResource extends ComponentTableCellRenderer implements javax.swing.plaf.UIResource {
        public UIResource() {
            super(false);
        }
    }

    /**
     * Sets the <code>String</code> object for the cell being rendered to
     * <code>value</code>.
     * 
     * @param value
     *            the string value for this cell; if value is
     *            <code>null</code> it sets the text value to an empty string
     * @see JLabel#setText
     *  
     */
    protected void setValue(Object value) {
        // A null value shows as empty text. The icon is cleared so one left by an earlier Vector
        // cell does not carry over to this cell.
        setText((value == null) ? "" : value.toString());
        setIcon(null);
    }

}
