/*
 * Swing dialog for managing an existing password: it asks for the current password and offers
 * Change, Disable (or Enable) and Cancel. setRegistration must run before any button is pressed,
 * because the listener reads the registry through m_regMan; it also relabels and enables buttons
 * according to whether a password is stored and enabled. Change checks the current password when
 * one exists, then opens a modal ChangePasswordDialog and treats it as successful if it is still
 * displayable afterwards. Disable or Enable checks the password, flips the enabled flag, persists
 * it and reports the result. Every path except a wrong-password error closes and disposes this
 * dialog.
 */
package lordano.utils.registry;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ModifyPasswordDialog extends JDialog {
	private RegistryManager m_regMan;

	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private String icons_dir = Constants.icons_directory;
	private Font title_fnt = Constants.title_font;
	private Font list_fnt = Constants.list_font;

	private JLabel lbl_password;
	private JPasswordField tf_Password;
	private JButton btn_Change;
	private JButton btn_Disable;
	private JButton btn_Cancel;

	public ModifyPasswordDialog(Frame frame, boolean modal) {
		super(frame, modal);
		initComponents();
	}

	private void initComponents() {
		lbl_password = new JLabel();
		tf_Password = new JPasswordField();
		btn_Change = new JButton();
		btn_Disable = new JButton();
		btn_Cancel = new JButton();

		ButtonAction handleBtn = new ButtonAction();
		btn_Cancel.addActionListener(handleBtn);
		btn_Disable.addActionListener(handleBtn);
		btn_Change.addActionListener(handleBtn);

		// Null layout with fixed bounds; the visible size of 360x200 is applied in setVisible.
		getContentPane().setLayout(null);

		setTitle("ModifyPasswordDialog");

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				hideAndDispose(evt);
			}
		});

		lbl_password.setText("Current Password");
		lbl_password.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_password.setFont(title_fnt);
		getContentPane().add(lbl_password);
		lbl_password.setBounds(100, 30, 140, 17);

		tf_Password.setToolTipText("Enter Current Password");
		getContentPane().add(tf_Password);
		tf_Password.setBounds(100, 60, 130, 21);

		btn_Change.setText("Change");
		btn_Change.setBackground(button_clr);
		btn_Change.setFont(button_fnt);
		btn_Change.setIcon(Handler.instance().getImage("Rename.gif"));
		getContentPane().add(btn_Change);
		btn_Change.setBounds(10, 100, 100, 27);

		btn_Disable.setText("Disable");
		btn_Disable.setBackground(button_clr);
		btn_Disable.setFont(button_fnt);
		btn_Disable.setIcon(Handler.instance().getImage("smiley_unhappy.gif"));
		btn_Disable.setBounds(120, 100, 100, 27);
		getContentPane().add(btn_Disable);

		btn_Cancel.setText("Cancel");
		btn_Cancel.setBackground(button_clr);
		btn_Cancel.setFont(button_fnt);
		btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
		btn_Cancel.setBounds(230, 100, 100, 27);
		getContentPane().add(btn_Cancel);
	}

	/** Closes the dialog */
	private void hideAndDispose(WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	/**
	 * When the password is enabled, the default Change and Disable labels stay. Disabled with
	 * nothing stored turns Change into "Set Psw" and turns Disable off. Disabled with a stored
	 * password leaves only Enable.
	 */
	public void setRegistration(RegistryManager regMan) {
		m_regMan = regMan;
		if (! m_regMan.getRegistry().isPasswordEnabled()) {
			// Password is not active. Have to Either Enable or Set it
			if (m_regMan.getRegistry().getPassword() == null) {
				// no password yet: offer to set one
				btn_Change.setText("Set Psw");
				btn_Disable.setEnabled(false);
			} else {
				// Only Need to Enable Password; the old one is kept
				btn_Change.setEnabled(false);
				btn_Disable.setEnabled(true);
				btn_Disable.setText("Enable");
				btn_Disable.setIcon(Handler.instance().getImage("smiley.gif"));
			}
		}

	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Resized and centred each time the dialog is shown, before the superclass displays
			// it.
			setSize(360,200);   
		    UtilsLeo.centerDialog(this);		
		}
		super.setVisible(visible);
	}
	
	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// No RegistryManager is attached, so the buttons keep their default labels.
		new ModifyPasswordDialog(new JFrame(), true).setVisible(true);
	}

	class ButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			// Assigned on both toggle paths before the failure check reads it; no other path reads
			// it.
			boolean updateRegistry;
			String msg;
			// Three message lines shared by the branches; slots a branch does not fill stay null.
			String[] m = new String[3];
			Object src = evt.getSource();

			if (src == btn_Cancel) {
				setVisible(false);
				dispose();
			} else if (src == btn_Change) {
				// First Need to Double Check Password if Previous Password
				// Exists
				if ((m_regMan.getRegistry().getPassword() != null)
						&& (! isPasswordCorrect())) {
					// Returning here skips the final hide and dispose, so the user can retype the
					// current password.
					msg = "WrongPassword";
					showError(msg);
					return;
				}

				// create ChangePasswordDialog with its own frame
				Frame changeOwner = new Frame();
				ChangePasswordDialog changeDlg = new ChangePasswordDialog(changeOwner, true);
				changeDlg.setRegistration(m_regMan);
				// Blocks until the child is hidden, because it is modal. Its Save path hides
				// without disposing, while Cancel and window closing dispose it, which is what the
				// check below relies on.
				changeDlg.setVisible(true);
				if (changeDlg.isDisplayable()) { // Update was Successful
					m[0] = "Password Was Updated Successfully";
					m[1] = "Use It Next Time you Start TFCompanion";
					Handler.instance().popMessage(m, "Update Successfully", "info");

					// The child is disposed only here, after the success message; on cancel it has
					// already disposed itself.
					changeDlg.dispose();
				}
				// The temporary owner frame is released whether or not the password was changed.
				changeOwner.dispose();
			} else if (src == btn_Disable) {
				// When no password is stored the comparison is with null and fails, but
				// setRegistration turns this button off in that state.
				if (isPasswordCorrect()) {
					// The flag is flipped: enabled becomes disabled, and disabled becomes enabled;
					// each case is persisted at once.
					if (m_regMan.getRegistry().isPasswordEnabled()) {
						m_regMan.getRegistry().setPasswordEnabled(false);
						updateRegistry = m_regMan.updateRegistry();
						if (updateRegistry) {
							// Update was Successful
							m[0] = "Password Was Disabled";
							m[1] = "Now This Copy of TFCompanion";
							m[2] = "Is NOT Password Protected";
						}
					} else {
						m_regMan.getRegistry().setPasswordEnabled(true);
						updateRegistry = m_regMan.updateRegistry();
						if (updateRegistry) {
							m[0] = "Password Was Enabled";
							m[1] = "Now This Copy of TFCompanion";
							m[2] = "Is Password Protected";
						}
					}
				} else {
					msg = "WrongPassword";
					showError(msg);
					return;
				}

				// A failed updateRegistry overwrites all three lines with the problem message,
				// whichever way the flag was flipped.
				if (! updateRegistry) {
					m[0] = "There is a Problem Updating";
					m[1] = "Registry Information.Please Contact";
					m[2] = " Support Team at: support@vendor.example";
				}
				Handler.instance().popMessage(m, "Registry Update", "info");
			}
			// Reached after Cancel, after the Change flow whatever its outcome, and after the
			// Disable or Enable result popup.
			setVisible(false);
			dispose();
		}

		boolean isPasswordCorrect() {
			// check to see if password is correct
			String passGiven = new String(tf_Password.getPassword());
			// The comparison is case sensitive and exact; an empty field matches only a stored
			// empty string.
			return passGiven.equals(m_regMan.getRegistry().getPassword());
		}

		void showError(String msgType) {
			// Only the "WrongPassword" key fills the lines; any other key shows three null
			// entries.
			String[] m = new String[3];

			if (msgType.equals("WrongPassword")) {
				m[0] = "Password you Entered is Incorrect";
				m[1] = "Password is Case Sensitive";
				m[2] = "Correct and Try Again";
			}

			Handler.instance().popMessage(m, "Wrong Password", "error");
		}
	}
	
}
