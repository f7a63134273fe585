package lordano.utils.table;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * Button editor.
 * Needed for editing of cell via click on button inside of this one (cell).
 *
 */
public class ButtonEditor extends DefaultCellEditor
{
	/** The label_. */
	private String label_;

/**
 * Constructor for ButtonEditor.
 *
 * @param aButton the a button
 */
public ButtonEditor(final JButton aButton)
{
	// DefaultCellEditor needs a component for its constructor; the combo box is replaced by the
	// button on the next line.
	super(new JComboBox());
	editorComponent = aButton;
	label_ = aButton.getText();
	// A single click starts editing, so one click presses the button.
	clickCountToStart = 1;
	delegate = new EditorDelegate()
	{
		final JButton actionButton = aButton;

		public void setValue(Object value)
		{
		}

		public Object getCellEditorValue()
		{
			// The cell value is ignored and the button's text is reported as the edited value.
			return actionButton.getText();
		}

		public boolean shouldSelectCell(EventObject evt)
		{
			if (evt instanceof MouseEvent)
            {
                MouseEvent e = (MouseEvent)evt;
                // Dragging over the cell does not select it.
                return e.getID() != MouseEvent.MOUSE_DRAGGED;
            }
            return true;
		}
	};
	// The delegate listens to the button, so pressing it ends editing.
	aButton.addActionListener(delegate);
}

	/**
	 * Sets the Label.
	 *
	 * @param label the new Label
	 */
	public void setLabel (String label)
	{
		this.label_ = label;
	}
}
