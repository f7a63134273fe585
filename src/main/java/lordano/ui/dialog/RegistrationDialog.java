/*
 * Shows whether the application is registered and, if so, the registration's user, company and
 * feature level, next to the user.name system property. The constructor fills the info grid from
 * the Handler's registration state. The Register button asks RegistryManager to check again and,
 * on success, stores the result in the Handler and rebuilds the grid; any other command closes the
 * dialog.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

/**
 * Registration: shows the registration read from the hardware key, or that there is none, with
 * the computer name a licence is issued for; "Register" reads the key again.
 */
public class RegistrationDialog extends JDialog implements ActionListener {
  /**
   * Two-column grid of label and value pairs, emptied and refilled on every showRegistration call.
   */
  private JPanel p_info = new JPanel(new GridLayout(0, 2, 4, 4));

  public RegistrationDialog(Frame owner, boolean modal) {
    super(owner, "Registration", modal);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton btn_register = new JButton("Register");
    btn_register.setActionCommand("register");
    btn_register.addActionListener(this);
    JButton btn_close = new JButton("Close");
    btn_close.setActionCommand("close");
    btn_close.addActionListener(this);
    buttons.add(btn_register);
    buttons.add(btn_close);
    getContentPane().add(p_info, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Passing null when the Handler reports no registration makes the grid show the unregistered
    // state.
    showRegistration(Handler.instance().isRegisted() ? Handler.instance().getRegistry() : null);
  }

  private void showRegistration(Registration reg) {
    p_info.removeAll();
    p_info.add(new JLabel("Computer name"));
    p_info.add(new JLabel(System.getProperty("user.name")));
    p_info.add(new JLabel("Status"));
    p_info.add(new JLabel(reg == null ? "Not registered" : "Registered"));
    if (reg != null) {
      p_info.add(new JLabel("User"));
      p_info.add(new JLabel(reg.getUserName()));
      p_info.add(new JLabel("Company"));
      p_info.add(new JLabel(reg.getCompanyName()));
      p_info.add(new JLabel("Level"));
      // getVersion() is used as an index into Registration.Feature_Level, so it must lie within
      // that array.
      p_info.add(new JLabel(Registration.Feature_Level[reg.getVersion()]));
    }
    // Packing and centring after each refill resize the dialog for the two or five rows now shown.
    pack();
    UtilsLeo.centerDialog(this);
  }

  public void actionPerformed(ActionEvent e) {
    if ("register".equals(e.getActionCommand())) {
      RegistryManager manager = RegistryManager.instance();
      if (manager.checkRegistration()) {
        // The Handler is updated before the grid is redrawn, and the message then tells the user
        // that a restart is needed for the registration to take effect.
        Handler.instance().setRegistry(manager.getRegistry());
        Handler.instance().setRegisted(true);
        showRegistration(manager.getRegistry());
        String[] msg = {"Registration was read from the hardware key",
                        "Restart the application for it to take effect"};
        Handler.instance().popMessage(msg, "Registration", "info");
      }
      else {
        String[] msg = {"No hardware key with a licence was found",
                        "Please contact us for a licence key for computer "
                        + System.getProperty("user.name")};
        Handler.instance().popMessage(msg, "Registration", "warning");
      }
    }
    else
      dispose();
  }
}
