package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

import org.apache.log4j.Category;

/**
 * Application login: the user picks a profile and gives its password; on success the profile
 * is the current one of ConfigurationManager.
 */
public class LoginDialog extends JDialog implements ActionListener {
  private static Category logger = Category.getInstance("lordano.ui.dialog.LoginDialog");
  private static final int MAX_ATTEMPTS = 3;
  private JComboBox cb_user;
  private JPasswordField pf_password = new JPasswordField(15);
  private boolean m_ok;

  public LoginDialog() {
    super(UtilsLeo.getFrame(), "Login", true);
    cb_user = new JComboBox(ConfigurationManager.instance().getUserNames());
    JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
    fields.add(new JLabel("User"));
    fields.add(cb_user);
    fields.add(new JLabel("Password"));
    fields.add(pf_password);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton btn_ok = new JButton("OK");
    btn_ok.setActionCommand("ok");
    btn_ok.addActionListener(this);
    JButton btn_cancel = new JButton("Cancel");
    btn_cancel.setActionCommand("cancel");
    btn_cancel.addActionListener(this);
    buttons.add(btn_ok);
    buttons.add(btn_cancel);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(btn_ok);
    pack();
    UtilsLeo.centerDialog(this);
  }

  public void actionPerformed(ActionEvent e) {
    m_ok = "ok".equals(e.getActionCommand());
    setVisible(false);
  }

  /**
   * Shows the dialog until a login succeeds, the user cancels, or the attempts run out.
   * @return true when a profile was loaded
   */
  public boolean login() {
    for (int i = 0; i < MAX_ATTEMPTS; i++) {
      m_ok = false;
      pf_password.setText("");
      setVisible(true);
      if (!m_ok)
        break;
      if (authenticate((String) cb_user.getSelectedItem(), new String(pf_password.getPassword()))) {
        dispose();
        return true;
      }
      String[] msg = {"User name or password is not valid"};
      Handler.instance().popMessage(msg, "Login", "warning");
    }
    dispose();
    return false;
  }

  /**
   * Loads the named profile when the password matches it.
   * @return true when the profile is now the current one
   */
  public boolean authenticate(String user, String password) {
    ConfigurationManager mgr = ConfigurationManager.instance();
    if (user == null || !mgr.loadUserProfile(user)) {
      logger.info("Unknown user: " + user);
      return false;
    }
    if (!password.equals(mgr.getProperty(ConfigurationManager.User_Password_Name))) {
      mgr.loadUserProfile(null);
      logger.info("Wrong password for user: " + user);
      return false;
    }
    return true;
  }
}
