/*
 * Modal dialog that manages user profiles through UserProperties: a list of names, a form and
 * three buttons routed through actionPerformed by action command. Save builds a profile document
 * from the form and the four combo box positions and saves it, while delete removes the profile
 * selected in the list. After either one succeeds, the list is reloaded from UserProperties.
 * Showing the dialog is refused with a warning, and the dialog disposed, unless the current access
 * level is administrator.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.UserProperties;

import org.apache.log4j.Category;
import org.jdom.Document;

/**
 * User administration, for administrators only: lists the profiles, saves a new or changed one
 * and deletes one.
 */
public class UserAdminDialog extends JDialog implements ActionListener {
  private static Category logger = Category.getInstance("lordano.ui.dialog.UserAdminDialog");
  /**
   * Supplies the names in the list and receives every save and delete.
   */
  private UserProperties m_users = new UserProperties();
  private JList l_users = new JList();
  private JTextField tf_name = new JTextField(12);
  private JPasswordField pf_password = new JPasswordField(12);
  private JTextField tf_hint = new JTextField(12);
  private JTextField tf_answer = new JTextField(12);
  /**
   * Each combo box lists a ConfigurationManager array; the selected index, not the text, is stored
   * in the profile.
   */
  private JComboBox cb_access = new JComboBox(ConfigurationManager.Access_Level);
  private JComboBox cb_operation = new JComboBox(ConfigurationManager.Operation_Type);
  private JComboBox cb_feature = new JComboBox(ConfigurationManager.Feature_Level);
  private JComboBox cb_capability = new JComboBox(ConfigurationManager.Capability_Type);

  public UserAdminDialog(Frame owner) {
    super(owner, "User Administration", true);
    JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
    fields.add(new JLabel("Name"));
    fields.add(tf_name);
    fields.add(new JLabel("Password"));
    fields.add(pf_password);
    fields.add(new JLabel("Hint"));
    fields.add(tf_hint);
    fields.add(new JLabel("Answer"));
    fields.add(tf_answer);
    fields.add(new JLabel("Access level"));
    fields.add(cb_access);
    fields.add(new JLabel("Operation"));
    fields.add(cb_operation);
    fields.add(new JLabel("Feature level"));
    fields.add(cb_feature);
    fields.add(new JLabel("Capability"));
    fields.add(cb_capability);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton btn_save = new JButton("Save User");
    btn_save.setActionCommand("save");
    btn_save.addActionListener(this);
    JButton btn_close = new JButton("Close");
    btn_close.setActionCommand("close");
    btn_close.addActionListener(this);
    JButton btn_delete = new JButton("Delete User");
    btn_delete.setActionCommand("delete");
    btn_delete.addActionListener(this);
    buttons.add(btn_save);
    buttons.add(btn_delete);
    buttons.add(btn_close);
    getContentPane().add(new JScrollPane(l_users), BorderLayout.WEST);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // The list is filled here and again after each successful save or delete.
    l_users.setListData(m_users.getUserNames());
    pack();
    UtilsLeo.centerDialog(this);
  }

  public void setVisible(boolean state) {
    // Only showing is checked, and the check runs at each show; hiding always goes straight to the
    // superclass.
    if (state && ConfigurationManager.instance().getAccessLevel() != ConfigurationManager.ADMINISTRATOR) {
      String[] msg = {"User administration needs the administrator access level"};
      Handler.instance().popMessage(msg, "User Administration", "warning");
      dispose();
      return;
    }
    super.setVisible(state);
  }

  /**
   * Any other command, which here is only Close, disposes the dialog.
   */
  public void actionPerformed(ActionEvent e) {
    if ("save".equals(e.getActionCommand()))
      saveUser();
    else if ("delete".equals(e.getActionCommand()))
      deleteUser();
    else
      dispose();
  }

  /** @return true when the profile was saved */
  boolean saveUser() {
    // The name is trimmed, so a name of only spaces counts as empty and nothing is saved.
    String name = tf_name.getText().trim();
    if (name.length() == 0) {
      String[] msg = {"Please enter a user name"};
      Handler.instance().popMessage(msg, "User Administration", "warning");
      return false;
    }
    // Password, hint and answer are passed exactly as typed, without trimming.
    Document user = m_users.createUser(name, new String(pf_password.getPassword()),
        tf_hint.getText(), tf_answer.getText());
    // Each property stores a combo box index; for example, the second access level is stored as 1.
    m_users.setProperty(user, ConfigurationManager.Access_Name, cb_access.getSelectedIndex());
    m_users.setProperty(user, ConfigurationManager.Operation_Name, cb_operation.getSelectedIndex());
    m_users.setProperty(user, ConfigurationManager.Feature_Name, cb_feature.getSelectedIndex());
    m_users.setProperty(user, ConfigurationManager.Capability_Name, cb_capability.getSelectedIndex());
    // Any failure of the save is logged and shown with its message; the list is left unchanged and
    // false is returned.
    try {
      m_users.saveUserProfile(user);
    }
    catch (Exception ex) {
      logger.error("Problem saving user " + name, ex);
      String[] msg = {"Problem saving user " + name, ex.getMessage()};
      Handler.instance().popMessage(msg, "User Administration", "error");
      return false;
    }
    l_users.setListData(m_users.getUserNames());
    return true;
  }

  /** Deletes the profile selected in the list, except the one logged in. @return true when deleted */
  boolean deleteUser() {
    String name = (String) l_users.getSelectedValue();
    // No selection, or the name of the logged-in user, stops the delete, so the current user
    // cannot remove their own profile here.
    if (name == null || name.equals(ConfigurationManager.instance().getProperty(ConfigurationManager.User_Name))) {
      String[] msg = {"Please select a user other than the one logged in"};
      Handler.instance().popMessage(msg, "User Administration", "warning");
      return false;
    }
    try {
      m_users.deleteUser(name);
    }
    catch (Exception ex) {
      logger.error("Problem deleting user " + name, ex);
      String[] msg = {"Problem deleting user " + name, ex.getMessage()};
      Handler.instance().popMessage(msg, "User Administration", "error");
      return false;
    }
    l_users.setListData(m_users.getUserNames());
    return true;
  }
}
