/*
 * Shows a modal password dialog built from the RegistryManager it is given. It displays the
 * registered user and company, a password field, and Enter, Cancel and Recover Password buttons
 * laid out on a GridBagLayout panel and sized by pack(). Buttons are dispatched by their action
 * command string. Enter, or a released Enter key, compares the typed text with the stored
 * password; on a match it sets the authenticated flag and hides the dialog. Recover Password shows
 * the hint. In hardware mode it also offers to patch the key through the manager, reporting
 * success or a warning while the dialog stays open.
 */
package lordano.utils.registry;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class PasswordEnterDialog
extends JDialog
{
  /**
   * Set to true only by a matching password; the caller reads it through isAuthenticated() after
   * the modal dialog returns.
   */
  private boolean m_authenticate = false;
  private JPasswordField tf_password;
  private Registration m_reg;
  private RegistryManager m_manager;
  /**
   * Chooses between the plain hint message and the hint-plus-patch option dialog in
   * showPasswordHint.
   */
  private boolean isHardware;

  public PasswordEnterDialog( Frame aFrame,
                              boolean hardware,
                              RegistryManager manager ){
    // Always modal, so showing the dialog blocks the caller until it is hidden.
    super(aFrame, true);
    isHardware = hardware;
    m_manager = manager;
    // This must come before initLayout(), which reads the user and company names from m_reg while
    // building labels.
    m_reg = m_manager.getRegistry();
    initLayout();
  }

  private void initLayout(){
    setTitle("Password Dialog");
    addWindowListener( new WindowAdapter(){
                       public void windowClosing(WindowEvent w){
                       hideDialog(w);
                       }
                       });

    // pack() at the end sizes the dialog around this panel's preferred 420x150.
    JPanel topPn = new JPanel();
      topPn.setBorder(Constants.getBorder(2, ""));
      topPn.setPreferredSize(new Dimension(420,150));
      GridBagLayout gbLayout = new GridBagLayout();
      topPn.setLayout( gbLayout );

    getContentPane().add(topPn);

    // A single constraints object, starting at column 1, row 0 with 5-pixel insets, is mutated for
    // each component. GridBagLayout.setConstraints stores a copy, so later changes do not affect
    // components already added.
    GridBagConstraints gbConstr = new GridBagConstraints(1,0,1,1, 0.0,0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0);

    // add User label
    JLabel label = new JLabel("Registered User: ");
    label.setPreferredSize( new Dimension(150, 20) );
    label.setHorizontalAlignment( SwingConstants.CENTER );
    gbLayout.setConstraints(label, gbConstr);
    topPn.add(label);
    gbConstr.gridx=2; gbConstr.gridwidth=1;
    label = new JLabel(m_reg.getUserName());
    label.setPreferredSize( new Dimension(200, 20) );
    gbLayout.setConstraints(label, gbConstr);
    topPn.add(label);

    // add Company label
    gbConstr.gridx=1; gbConstr.gridy=1; gbConstr.gridwidth=1;
    label = new JLabel("Company: ");
    label.setPreferredSize( new Dimension(150, 20) );
    label.setHorizontalAlignment( SwingConstants.CENTER );
    gbLayout.setConstraints(label, gbConstr);
    topPn.add(label);
    gbConstr.gridx=2; gbConstr.gridy=1; gbConstr.gridwidth=1;
    label = new JLabel(m_reg.getCompanyName());
    label.setPreferredSize( new Dimension(200, 20) );
    gbLayout.setConstraints(label, gbConstr);
    topPn.add(label);

    // add password field
    gbConstr.gridx=0; gbConstr.gridy=2; gbConstr.gridwidth=1;
    label = new JLabel("Enter password: ");
    label.setHorizontalAlignment( SwingConstants.CENTER );
    label.setPreferredSize( new Dimension(150, 20) );
    gbLayout.setConstraints(label, gbConstr);
    topPn.add(label);
    gbConstr.gridx=1; gbConstr.gridy=2; gbConstr.gridwidth=2;
    tf_password = new JPasswordField();
    tf_password.setPreferredSize( new Dimension(200, 20) );
    tf_password.setMinimumSize( new Dimension(200, 20) );
    tf_password.addKeyListener(new clickAction());
    gbLayout.setConstraints( tf_password, gbConstr );
    topPn.add( tf_password );

    ButtonAction action = new ButtonAction();
    JButton button;
    // The one-slot tooltip array is reused; its slot is overwritten before each createButton call.
    String[] tip_str = new String[1];

    // add enter button
    gbConstr.anchor = GridBagConstraints.SOUTH;
    tip_str[0] = "Verify password action";
    button = Handler.instance().createButton("Enter", "ArrowOn.gif", 100, 25, tip_str);
    button.addActionListener(action);
    // ButtonAction dispatches on this command string, not on the button instance.
    button.setActionCommand("enter");
    gbConstr.gridx = 0; gbConstr.gridy=3; gbConstr.gridwidth=1;
    gbConstr.insets = new Insets(10,5,5,5);
    gbLayout.setConstraints(button, gbConstr);
    topPn.add(button);

    // add cancel button
     tip_str[0] = "Close Dialog without action";
     button = Handler.instance().createButton("Cancel", "Cancel_.gif", 100, 25, tip_str);
    button.addActionListener(action);
    button.setActionCommand("cancel");
    gbConstr.gridx = 1; gbConstr.gridy=3; gbConstr.gridwidth=1;
    gbConstr.insets = new Insets(10,5,5,5);
    gbLayout.setConstraints(button, gbConstr);
    topPn.add(button);

    // add hint button
    tip_str[0] = "Select recover options for lost password";
    // This button is wider, at 180 pixels, to fit its longer label; the other two are 100.
    button = Handler.instance().createButton("Recover Password", "QuestionDialog.gif", 180, 25, tip_str);
    button.addActionListener(action);
    button.setActionCommand("forgot");
    gbConstr.gridx = 2; gbConstr.gridy=3; gbConstr.gridwidth=1;
    gbConstr.insets = new Insets(10,5,5,5);
    gbLayout.setConstraints(button, gbConstr);
    topPn.add(button);

    pack();
  }

  /**
   * Rejects empty input first, then compares the text with the stored password. String.equals is
   * case-sensitive and returns false when the stored value is null. For example, a stored "Secret"
   * and a typed "secret" give the wrong-password message and leave the dialog open.
   */
  private void checkPassword(){
    String password = new String(tf_password.getPassword());
    if(password.equals("") == true){
      String [] msg = { "Please Enter Password",
                        "If You Forgotten Password",
                        "Try 'Recover Password' button"};
      Handler.instance().popMessage(msg, "No Password", "error");
    }

    else{
      String pwd = m_reg.getPassword();
      password.trim();
      if(password.equals(pwd) == true){
        System.out.println("Authentication successful");
        m_authenticate = true;
        setVisible(false);
      }
      else {
        String [] msg = {"The Password you entered is incorrect",
                         "Please notice that Password is case sensitive ",
                         "If You Forgotten Password",
                         "Try 'Recover Password' button "};
        Handler.instance().popMessage(msg, "Wrong Password", "error");
      }
    }
  }

  /**
   * Without hardware mode this shows an information message with the hint. With hardware mode it
   * shows an option dialog instead. Choosing index 0 ("OK") returns, and any other returned value
   * goes on to patch the key.
   */
  private void showPasswordHint(){
    Object [] options = null;
    String hint = m_reg.getHint();

    if(isHardware == false){
      String [] hint_str = {"Your Password Hint Is:",
                            hint,
                            "Hope This Help!",
                            "If You Cannot Recover the Password",
                            "Please Contact Acme Labs at:",
                            "support@acmelabs.example"};

      Handler.instance().popMessage(hint_str, "Display Hint", "info");
    }

    else{
      String [] hint_str = {"Your Password Hint Is:",
                            hint,
                            "If You Cannot Recover the Password",
                            "And received a patch to disable it",
                            "Please select 'Patch'",
                            "Otherwise please contact Acme Labs"};

      String [] options_str = {"OK", "Patch key"};

      int action = Handler.instance().popOptionDialog(hint_str,
                                                      "Password Recover Options",
                                                      "info",
                                                      options_str, options_str[0]);
      if(action == 0)
       return;

      // Patch the key
      if(m_manager.patchHdwLicenseKey()){
        String[] patch_msg = {"Your hardware key was patched successfully",
                              "Please exit the application (select Cancel button)",
                              "The changes will take effect the next time you start the application"
                              };
        Handler.instance().popMessage(patch_msg, "Patch completed", "info");
      }
      else{
        String[] patch_msg = {"The program encountered a problem",
                              "The key may not be fully updated",
                              "Please check the log details",
                              "Try to restart the application"
                              };
        Handler.instance().popMessage(patch_msg, "Problem patching the key", "warning");
      }

    }
  }

  public boolean isAuthenticated(){
    return m_authenticate;
  }

  private void hideDialog(java.awt.event.WindowEvent evt){
    this.setVisible(false);
  }

  /**
   * Centers the dialog before showing it. No size is set here because pack() already sized it in
   * initLayout().
   */
  public void setVisible(boolean state){
    if(state)
      UtilsLeo.centerDialog(this);

    super.setVisible(state);
  }

  /**
   * The look and feel is set before any component exists. The dialog is built only when
   * checkRegistration() succeeds, since the constructor needs a registry.
   */
  public static void main(String[] args) {
    Handler.instance().setLookFeel();
    RegistryManager manager = RegistryManager.instance();
    if(manager.checkRegistration())
      new PasswordEnterDialog(UtilsLeo.getFrame(),true, manager).setVisible(true);
  }

  class ButtonAction implements ActionListener{
    public void actionPerformed(ActionEvent evt){
      Object source = evt.getSource();
      // The cast relies on this listener being attached only to JButtons. Unknown commands fall
      // through with no action.
      String command = ((JButton)source).getActionCommand();

      if(command.equals("cancel")){
        setVisible(false);
      }
      else if(command.equals("enter")){
        checkPassword();
      }
      else if(command.equals("forgot")){
        showPasswordHint();
      }

    }
  }

  /**
   * A released Enter key runs the same check as the Enter button.
   */
  class clickAction extends KeyAdapter{
    public void keyReleased(KeyEvent evt){
      int key_code = evt.getKeyCode();
      if(key_code == KeyEvent.VK_ENTER) checkPassword();
    }
  }

}
