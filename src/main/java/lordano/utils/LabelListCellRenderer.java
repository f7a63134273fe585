package lordano.utils;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Render different type of icons the way JLabel can
 * depending on the type of the list and its data
 */
public class LabelListCellRenderer extends JLabel implements ListCellRenderer {
    /**
     * Static and reassigned by every constructor, so all instances share one empty border.
     */
    protected static Border noFocusBorder;

    //
    //  Constructor
    //

    /**
     * Construct a default renderer object for an item in a list.
     */
    public LabelListCellRenderer() {
        super();
        noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        setOpaque(true);
        setBorder(noFocusBorder);
    }

    /**
     * Return a component that has been configured to display the specified value.
     *
     * @param list         The JList we're painting.
     * @param value        The value returned by list.getModel().getElementAt(index).
     * @param index        The cells index.
     * @param isSelected   True if the specified cell was selected.
     * @param cellHasFocus True if the specified cell has the focus.
     * @return this renderer
     */
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        setComponentOrientation(list.getComponentOrientation());

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // A JLabel value has its icon and text copied, so list models can hold labels directly.
        // Other values show toString() and null shows an empty string.
        if (value instanceof JLabel) {
            Icon icon = ((JLabel) value).getIcon();
            setIcon(icon);
            String text = ((JLabel) value).getText();
            setText(text);

        } else {
            setIcon(null);
            setText((value == null) ? "" : value.toString());
        }

        setEnabled(list.isEnabled());
        setFont(list.getFont());

        // The look and feel focus border is shown only on the focused cell. Other cells get an
        // empty 1-pixel border of the same size, so text does not shift.
        setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

        return this;
    }

    /**
     * The following methods are overridden to do nothing.
     */
    public void validate() {
    }

    /**
     * The renderer is only painted as a stamp, so layout and repaint requests are dropped to avoid
     * work on every cell.
     */
    public void revalidate() {
    }

    public void repaint(long tm, int x, int y, int width, int height) {
    }

    public void repaint(Rectangle r) {
    }

    /**
     * Fires property changes for the "text" property only.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Compared by identity, so only the interned literal "text" matches. An equal string built
        // at runtime is ignored.
        if (propertyName == "text") {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
    }

    public void firePropertyChange(String propertyName, char oldValue, char newValue) {
    }

    public void firePropertyChange(String propertyName, short oldValue, short newValue) {
    }

    public void firePropertyChange(String propertyName, int oldValue, int newValue) {
    }

    public void firePropertyChange(String propertyName, long oldValue, long newValue) {
    }

    public void firePropertyChange(String propertyName, float oldValue, float newValue) {
    }

    public void firePropertyChange(String propertyName, double oldValue, double newValue) {
    }

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    }
    /**
     * A subclass of LabelListCellRenderer that implements UIResource.
     */
    public static class UIResource extends LabelListCellRenderer implements javax.swing.plaf.UIResource {
    }
}
