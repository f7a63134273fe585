/*
 * Shows a dialog with the registered user and company above a password field, plus Enter, Cancel
 * and Hint buttons. The Enter button and a released Enter key both run checkPassword, which
 * compares the typed text with the Registration password. On a match it sets the authenticated
 * flag and hides the dialog. The Registration comes from setRegistration or, if none was set, from
 * the RegistryManager singleton when its checkRegistration() succeeds. Components are placed with
 * absolute bounds, and setVisible gives the window its fixed size before showing it.
 */
package lordano.utils.registry;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * With modal set, a caller's setVisible(true) blocks until the dialog hides, so isAuthenticated()
 * can be read right after it returns.
 */
public class PasswordDialog extends JDialog{

  /**
   * Field initializers run after super() and before initLayout(), so these styling values are
   * ready when the components are built.
   */
  private Color button_clr = Handler.instance().getButtonBackground();
  private Font  button_fnt = Constants.buttons_font;
  private String icons_dir = Constants.icons_directory;
  private Font title_fnt = Constants.title_font;

  private Font list_fnt  = Constants.list_font;

  /**
   * Only checkPassword sets this, and only to true; nothing in this class clears it, so a reused
   * instance keeps an earlier success.
   */
  private boolean m_authenticate = false;

  /**
   * Stays null until setRegistration is called or a check or hint loads it from the
   * RegistryManager.
   */
  private Registration m_reg = null;

  // Variables declaration
  private javax.swing.JLabel lbl_RegInfo;
  private javax.swing.JPasswordField tf_password;
  private javax.swing.JLabel lbl_password;
  private javax.swing.JButton btn_Enter;
  private javax.swing.JButton btn_Cancel;
  private javax.swing.JButton btn_Hint;
  private javax.swing.JLabel lbl_user;
  private javax.swing.JLabel lbl_company;
  // End of variables declaration

  /** Creates new form PasswordDialog */
  public PasswordDialog(Frame parent, boolean modal){
    super(parent, modal);
    initLayout();
  }


  /**
   * Builds every component, wires the listeners, then adds each one with fixed pixel bounds on a
   * 360x200 window.
   */
  private void initLayout(){
      lbl_RegInfo = new javax.swing.JLabel();
      tf_password = new javax.swing.JPasswordField();
      lbl_password = new javax.swing.JLabel();
      btn_Enter = new javax.swing.JButton();
      btn_Cancel = new javax.swing.JButton();
      btn_Hint = new javax.swing.JButton();
      lbl_user = new javax.swing.JLabel();
      lbl_company = new javax.swing.JLabel();

      // A single listener serves all three buttons and tells them apart by comparing the event
      // source with the button fields.
      ButtonAction btn_action = new ButtonAction();

      btn_Enter.addActionListener(btn_action);
      btn_Cancel.addActionListener(btn_action);
      btn_Hint.addActionListener(btn_action);
      // Lets the Enter key submit the password without clicking the button.
      tf_password.addKeyListener(new clickAction());

      // With no layout manager, each component needs its own setBounds call, and the window gets
      // no preferred size from pack().
      getContentPane().setLayout(null);

      setTitle("Password Dialog");
      // Closing the window only hides it and leaves m_authenticate unchanged, so the caller sees a
      // failed login.
      addWindowListener(new java.awt.event.WindowAdapter(){
          public void windowClosing(java.awt.event.WindowEvent evt){
              hideDialog(evt);
          }
      });

      lbl_RegInfo.setText("This Copy is Registered To: ");
      lbl_RegInfo.setHorizontalAlignment(SwingConstants.CENTER);
      getContentPane().add(lbl_RegInfo);
      lbl_RegInfo.setBounds(20, 10, 280, 20);

      // Placeholder text; setRegistration replaces it with the real user name.
      lbl_user.setText("User");
    lbl_user.setHorizontalAlignment(SwingConstants.CENTER);
      getContentPane().add(lbl_user);
      lbl_user.setBounds(80, 30, 160, 17);

      lbl_company.setText("Company");
    lbl_company.setHorizontalAlignment(SwingConstants.CENTER);
      getContentPane().add(lbl_company);
    lbl_company.setBounds(80, 50, 160, 17);

    tf_password.setToolTipText("Enter Password");
      getContentPane().add(tf_password);
      tf_password.setBounds(110, 70, 130, 25);

      lbl_password.setText("Enter Password:");
       lbl_password.setHorizontalAlignment(SwingConstants.CENTER);
      getContentPane().add(lbl_password);
      lbl_password.setFont(title_fnt);
      lbl_password.setBounds(10, 70, 100, 25);

      btn_Enter.setText("Enter");
      btn_Enter.setBackground(button_clr);
      btn_Enter.setFont(button_fnt);
      getContentPane().add(btn_Enter);
      btn_Enter.setBounds(10, 130, 100, 27);

      btn_Cancel.setToolTipText("Cancel and Exit");
      btn_Cancel.setLabel("Cancel");
      btn_Cancel.setBackground(button_clr);
      btn_Cancel.setFont(button_fnt);
      btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
      getContentPane().add(btn_Cancel);
      btn_Cancel.setBounds(125, 130, 100, 27);

      btn_Hint.setToolTipText("Show Password Hint");
      btn_Hint.setText("Hint");
      btn_Hint.setFont(button_fnt);
      btn_Hint.setBackground(button_clr);
      btn_Hint.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
      getContentPane().add(btn_Hint);
      btn_Hint.setBounds(240, 130, 100, 27);
  }

  /**
   * The window event is not used; hiding is all that happens.
   */
  private void hideDialog(java.awt.event.WindowEvent evt){
    this.setVisible(false);
  }

  public boolean isAuthenticated(){
    return m_authenticate;
  }

  /**
   * Demo entry point with a throwaway frame and no registration set, so Enter and Hint load the
   * registry on first use.
   */
  public static void main(String args[]){

    new PasswordDialog(new JFrame(), true).setVisible(true);
  }

  /**
   * The size is set on every show because the null layout gives pack() nothing to work from.
   * Centering comes after sizing so it uses the final dimensions, and super.setVisible goes last
   * because for a modal dialog it blocks.
   */
  public void setVisible(boolean state){
    if(state){
      this.setSize(360,200);
      UtilsLeo.centerDialog(this);
    }

    super.setVisible(state);
  }

  private void setUserLabel(String user){
    lbl_user.setText(user);
  }

  private void setCompanyLabel(String company){
    lbl_company.setText(company);
  }

  /**
   * reg is dereferenced at once, so it must be non-null. Both labels are updated immediately.
   */
  public void setRegistration(Registration reg){
    m_reg = reg;

    setUserLabel(m_reg.getUserName());
    setCompanyLabel(m_reg.getCompanyName());
  }


  class ButtonAction implements ActionListener{
    public void actionPerformed(ActionEvent evt){
      Object source = evt.getSource();

      // Cancel hides the dialog without touching the authenticated flag.
      if(source == btn_Cancel){
        setVisible(false);
        return;
      }

      if(source == btn_Hint){showHint(); return;}

      if(source==btn_Enter){checkPassword();}
    }

    /**
     * Uses the same lazy registry load as checkPassword. m_reg is assigned only when
     * checkRegistration() returns true.
     */
    void showHint(){
      if(m_reg==null){
        RegistryManager registry = RegistryManager.instance();
        if(registry.checkRegistration())
          m_reg = registry.getRegistry();
      }

      String hint = m_reg.getHint();

      String [] msg = {"Your Password Hint Is:",
                      hint,
                      "Hope This Help!",
                      "If You Cannot Recover the Password",
                      "Please Contact Acme Labs at:",
                      "support@acmelabs.example"};

      Handler.instance().popMessage(msg, "Display Hint", "info");
    }
  }

  /**
   * Rejects empty input before touching the registry, then does an exact, case-sensitive
   * comparison. For example, if the stored password is "Abc", typing "abc" makes equals return
   * false, so the wrong-password message appears and the dialog stays open for another try.
   */
  void checkPassword(){
    String password = new String(tf_password.getPassword());
    if(password.equals("") == true){
      String [] msg = {"Please Enter Password",
                         "If You Forgotten Password",
                         "Try Hint to Recover It"};
      Handler.instance().popMessage(msg, "No Password", "error");
    }

    else{
      if(m_reg==null){
        RegistryManager registry = RegistryManager.instance();
        if(registry.checkRegistration())
          m_reg = registry.getRegistry();
      }

      // String.equals returns false for a null argument, so a Registration with no password never
      // authenticates.
      if(password.equals(m_reg.getPassword()) == true){
        System.out.println("Authentication successful");
        m_authenticate = true;
        // Hiding releases the caller that is blocked in the modal setVisible(true).
        setVisible(false);
      }
      else {

        String [] msg = {"This Password Is Incorrect",
                         "Please Notice That Password ",
                         "Is Case Sensitive. Try Again",
                         "If You Forgotten Password",
                         "Try Hint To Recovere It"};
        Handler.instance().popMessage(msg, "Wrong Password", "error");

      }
    }

  }

  /**
   * Reacts on key release; any key other than Enter is ignored.
   */
  class clickAction extends KeyAdapter{
    public void keyReleased(KeyEvent evt){
      int key_code = evt.getKeyCode();
      if(key_code == KeyEvent.VK_ENTER) checkPassword();
    }
  }


}
