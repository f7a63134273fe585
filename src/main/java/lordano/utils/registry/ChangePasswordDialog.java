/*
 * Swing dialog that collects a new password, a retyped copy and a hint, then writes all three into
 * the Registration held by a RegistryManager. The inner ButtonAction listener serves both buttons.
 * Save checks the input in a fixed order and shows an error popup for the first failure, leaving
 * the dialog open. On success it stores the password and hint, enables password protection and
 * calls updateRegistry. Save only hides the dialog, while Cancel and window closing also dispose
 * it, so a caller can tell the outcomes apart with isDisplayable.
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ChangePasswordDialog
    extends JDialog
{
  /**
   * Source and sink for savePassword; stays null until setRegistration is called, so it must be
   * set before Save is pressed.
   */
  private RegistryManager m_regMan;

  /**
   * Styling values are read once per dialog instance from the Handler singleton and from
   * Constants.
   */
  private Color button_clr = Handler.instance().getButtonBackground();
  private Font button_fnt = Constants.buttons_font;
  private String icons_dir = Constants.icons_directory;
  private Font title_fnt = Constants.title_font;
  private Font list_fnt = Constants.list_font;

  private JLabel				lbl_password;
  private JPasswordField 		tf_password;
  private JLabel				lbl_RePassword;
  private JPasswordField 		tf_RePassword;
  private JLabel				lbl_hint;
  private JTextField 			tf_hint;
  private JButton 				btn_Enter;
  private JButton 				btn_Cancel;

  public ChangePasswordDialog(Frame frame, boolean modal)
  {
    super(frame, modal);
    // The icon is set on the owner frame, not on the dialog, so frame must be non-null and the
    // caller's frame is changed.
    frame.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());

    initComponents();
  }

  private void initComponents()
  {
    lbl_password = new JLabel();
    tf_password = new JPasswordField();
    lbl_RePassword = new JLabel();
    tf_RePassword = new JPasswordField();
    lbl_hint = new JLabel();
    tf_hint = new JTextField();
    btn_Enter = new JButton();
    btn_Cancel = new JButton();

    ButtonAction handleBtn = new ButtonAction();
    btn_Cancel.addActionListener(handleBtn);
    btn_Enter.addActionListener(handleBtn);

    // Null layout: each component below is placed at fixed pixel bounds with setBounds.
    getContentPane().setLayout(null);

    setTitle("ChangePasswordDialog");
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        hideAndDispose(evt);
      }
    });

    lbl_password.setText("New Password");
    lbl_password.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_password.setFont(title_fnt);
    getContentPane().add(lbl_password);
    lbl_password.setBounds(40, 30, 130, 17);

    getContentPane().add(tf_password);
    tf_password.setBounds(50, 50, 120, 21);

    lbl_RePassword.setText("Retype Password");
    lbl_RePassword.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_RePassword.setFont(title_fnt);
    getContentPane().add(lbl_RePassword);
    lbl_RePassword.setBounds(50, 80, 120, 17);

    getContentPane().add(tf_RePassword);
    tf_RePassword.setBounds(50, 100, 120, 21);

    lbl_hint.setText("Hint");
    lbl_hint.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_hint.setFont(title_fnt);
    getContentPane().add(lbl_hint);
    lbl_hint.setBounds(50, 130, 120, 17);

    getContentPane().add(tf_hint);
    tf_hint.setBounds(50, 150, 120, 21);

    btn_Enter.setText("Save");
    btn_Enter.setBackground(button_clr);
    btn_Enter.setFont(button_fnt);
    btn_Enter.setIcon(Handler.instance().getImage("SaveProject_.gif"));
    getContentPane().add(btn_Enter);
    btn_Enter.setBounds(10, 190, 100, 27);

    btn_Cancel.setText("Cancel");
    btn_Cancel.setBackground(button_clr);
    btn_Cancel.setFont(button_fnt);
    btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
    getContentPane().add(btn_Cancel);
    btn_Cancel.setBounds(120, 190, 100, 27);

    // The size that is finally shown comes from setVisible, which sets 250x350 every time the
    // dialog is displayed.
    pack();
  }

  /** Closes the dialog */
  private void hideAndDispose(WindowEvent evt)
  {
    // After dispose the dialog is no longer displayable, which is how callers recognise a
    // cancelled dialog.
    setVisible(false);
    dispose();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[])
  {
    // Shows the form on its own, with a fresh frame and no RegistryManager attached.
    new ChangePasswordDialog(new JFrame(), true).setVisible(true);
  }

  public void setVisible(boolean visible){
	  // Each show resizes and centres the dialog before the superclass displays it; for a modal
	  // dialog super.setVisible(true) blocks until it is hidden.
	  if (visible) {		  
		    setSize(250,350);   
		    UtilsLeo.centerDialog(this);
	  }
	  super.setVisible(visible);
  }
  
  
  public void setRegistration(RegistryManager regMan)
  {
    m_regMan = regMan;
  }

  class ButtonAction
      implements ActionListener
  {
    public void actionPerformed(ActionEvent evt)
    {
      // The source is compared by identity against the two button fields to choose the action.
      Object src = evt.getSource();

      if (src == btn_Cancel)
      {
        setVisible(false);
        dispose();
      }
      else if (src == btn_Enter)
        savePassword();
    }

    void savePassword()
    {
      // getPassword returns a char array, so it is copied into a String for the equals checks
      // below.
      String password = new String(tf_password.getPassword());
      String msg;

      if (password.equals(""))
      {
        msg = "NoPassword";
        showError(msg);
        return;
      }

      // A password of "abc" with a retyped "abd" stops here, because the first check only rejects
      // an empty password.
      if (! password.equals(new String(tf_RePassword.getPassword())))
      {
        msg = "NoMatch";
        showError(msg);
        return;
      }

      // A hint is required; an empty hint blocks saving even when both passwords match.
      if (tf_hint.getText().equals(""))
      {
        msg = "Hint";
        showError(msg);
        return;
      }

      // Reached only when all three checks pass; the Registration object is changed in memory
      // first and then persisted by updateRegistry.
      Registration reg = m_regMan.getRegistry();
      reg.setPassword(password);
      reg.setHint(tf_hint.getText());
      reg.setPasswordEnabled(true);
      m_regMan.updateRegistry();
      // The dialog is hidden but not disposed, so it stays displayable and the caller's
      // isDisplayable check reads this as success.
      setVisible(false);
    }

    void showError(String msgType)
    {
      // Each message key fills two lines; a key that is not recognised leaves both entries null.
      String[] m = new String[2];

      if (msgType.equals("NoPassword"))
      {
        m[0] = "Password is Missing";
        m[1] = "Please Correct and Try Again";
      }
      else if (msgType.equals("NoMatch"))
      {
        m[0] = "Password and ReTyped Password";
        m[1] = "Do Not Match. Please Correct";
      }
      else if (msgType.equals("Hint"))
      {
        m[0] = "No Hint Was Entered";
        m[1] = "Please Correct and Try Again";
      }

      Handler.instance().popMessage(m, "Input Problem", "error");
    }
  }
}
