/*
 * Asks for a new name and a comment when saving, as a modal dialog that the caller seeds with
 * setOldName, setNewName and setComment and reads after it returns. Save As and Rename go through
 * accept, which keeps the dialog open on an empty name and otherwise stores the trimmed name and a
 * flag before hiding. Cancel, the close box and any other button source go through cancel, which
 * clears the flag and disposes the dialog.
 */
package lordano.ui.dialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * Modal save prompt for filmstacks, projects and calculation recipes: current name, new name and
 * comment, with "Save As", "Rename" and "Cancel". Save As and Rename hide the dialog; Cancel and
 * the window's close box dispose it, so callers test isDisplayable() afterwards.
 * getFlag() returns the literal "SaveAs" or "Rename": callers compare it with equals.
 */
public class SaveOptionsDialog extends JDialog {

	/**
	 * Indexed by setDialogType; index 0 is the title set at construction.
	 */
	private static final String[] TITLES = {"Save Options", "Save Material", "Save Filmstack",
		"Save Options"};

	/**
	 * Set only by a successful accept, so a later cancel leaves the last accepted name in place.
	 */
	private String m_name = "";
	private String m_flag = "";

	private JTextField tf_current = new JTextField(20);
	private JTextField tf_new = new JTextField(20);
	private JTextField tf_comment = new JTextField(20);
	private JButton btn_SaveAs;
	private JButton btn_Rename;
	private JButton btn_Cancel;

	public SaveOptionsDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		setTitle(TITLES[0]);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE the close box reaches cancel, so closing the window clears the
		// flag exactly like the Cancel button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		tf_current.setEditable(false);
		addRow(panel, gbc, 0, "Current Name:", tf_current);
		addRow(panel, gbc, 1, "New Name:", tf_new);
		addRow(panel, gbc, 2, "Comment:", tf_comment);

		// The listener compares the event source with the button fields at click time, after they
		// are assigned below. Anything that is neither Save As nor Rename cancels.
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == btn_SaveAs)
					accept("SaveAs");
				else if (src == btn_Rename)
					accept("Rename");
				else
					cancel();
			}
		};
		JPanel buttons = new JPanel();
		btn_SaveAs = createButton("Save As", "SaveProject_.gif", action);
		btn_Rename = createButton("Rename", "Rename.gif", action);
		btn_Cancel = createButton("Cancel", "Cancel_.gif", action);
		buttons.add(btn_SaveAs);
		buttons.add(btn_Rename);
		buttons.add(btn_Cancel);

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(buttons, gbc);

		getContentPane().add(panel);
		// Enter triggers Save As, with the same empty-name check as a click.
		getRootPane().setDefaultButton(btn_SaveAs);
		pack();
		setLocationRelativeTo(getParent());
	}

	private void addRow(JPanel panel, GridBagConstraints gbc, int row, String label, JTextField tf) {
		JLabel lbl = new JLabel(label);
		lbl.setFont(Constants.title_font);
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.weightx = 0;
		panel.add(lbl, gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		panel.add(tf, gbc);
	}

	private JButton createButton(String text, String icon, ActionListener action) {
		JButton b = new JButton(text);
		b.setBackground(Handler.instance().getButtonBackground());
		b.setFont(Constants.buttons_font);
		b.setIcon(Handler.instance().getImage(icon));
		b.addActionListener(action);
		return b;
	}

	/**
	 * @param type 2 filmstack, 3 project or calculation recipe; it only changes the title
	 */
	public void setDialogType(int type) {
		// Out-of-range types are ignored and leave the current title.
		if (type >= 0 && type < TITLES.length)
			setTitle(TITLES[type]);
	}

	public void setOldName(String name) {
		tf_current.setText(name);
	}

	public void setNewName(String name) {
		tf_new.setText(name);
	}

	public void setComment(String comment) {
		tf_comment.setText(comment == null ? "" : comment);
	}

	public String getNewName() {
		return m_name;
	}

	public String getComment() {
		// Read straight from the field, unlike getNewName, so this returns the typed text even
		// after Cancel.
		return tf_comment.getText();
	}

	/**
	 * @return "SaveAs" or "Rename" (these very literals), "" after Cancel
	 */
	public String getFlag() {
		return m_flag;
	}

	private void accept(String flag) {
		String name = tf_new.getText().trim();
		// An empty name keeps the dialog open.
		if (name.equals("")) {
			Handler.instance().popMessage(new String[] {"Cannot Complete Save",
				"Please Enter The Name"}, "Save Problem", "warning");
			return;
		}
		// The name is stored trimmed: "  Stack A " becomes "Stack A".
		m_name = name;
		// Any flag other than "Rename" is stored as "SaveAs", so m_flag only ever holds one of the
		// two literals or the empty string.
		m_flag = "Rename".equals(flag) ? "Rename" : "SaveAs";
		setVisible(false);
	}

	private void cancel() {
		m_flag = "";
		setVisible(false);
		// Disposing, unlike accept, makes the dialog non-displayable, which is how callers tell
		// Cancel apart from an accepted save.
		dispose();
	}
}
