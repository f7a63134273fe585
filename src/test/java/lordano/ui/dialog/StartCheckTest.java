/*
 * Checks the gates that main goes through before its window: the licence and evaluation checks
 * with no licence present, login and user administration against the user store, and the help set.
 * Headless mode is on for the whole class and is switched off afterwards. The login test changes
 * the user store, so it copies the store's bytes first. Whatever the outcome, it then writes them
 * back and closes the database.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.awt.event.ActionEvent;

import javax.help.HelpBroker;

import lordano.utils.Evaluation;
import lordano.utils.EvaluationManager;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.UserProperties;
import lordano.utils.registry.RegistryManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The checks main makes before the window, login, user administration, register and help. */
public class StartCheckTest {

  @BeforeClass
  public static void quiet() {
    Handler.instance().setHeadlessMode(true);
  }

  @AfterClass
  public static void loud() {
    Handler.instance().setHeadlessMode(false);
  }

  @Test
  public void withoutLicenceSourceEveryCheckRefuses() throws Exception {
    RegistryManager manager = RegistryManager.instance();
    assertFalse(manager.checkRegistration());
    assertFalse(manager.isVersionMatchSubscription());
    assertFalse(new EvaluationManager().checkIfValid());

    // Even with a serialized Evaluation written to EVALUATION_PATH, the check refuses; the file is
    // removed even if the assertion fails.
    File key = new File(EvaluationManager.EVALUATION_PATH);
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(key));
    Evaluation expired = new Evaluation();
    expired.setLastDate();
    out.writeObject(expired);
    out.close();
    try {
      assertFalse(new EvaluationManager().checkIfValid());
    }
    finally {
      key.delete();
    }

    // Running the register command of the registration dialog with no licence present leaves the
    // software unregistered.
    new RegistrationDialog(null, false).actionPerformed(new ActionEvent(this, 0, "register"));
    assertFalse(Handler.instance().isRegisted());
  }

  @Test
  public void loginLoadsTheProfileAndRefusesAWrongPassword() throws Exception {
    LoginDialog login = new LoginDialog();
    assertFalse(login.authenticate("Administrator", "wrong"));
    assertTrue(login.authenticate("Administrator", "admin"));
    // An Administrator login sets the enterprise feature level and standalone operation.
    assertEquals(ConfigurationManager.ENTERPRISE_LEVEL, ConfigurationManager.instance().getFeatureLevel());
    assertEquals(ConfigurationManager.STANDALONE, ConfigurationManager.instance().getOperationType());

    byte[] store = Files.readAllBytes(Paths.get(UserProperties.USER_STORE));
    try {
      UserAdminDialog admin = new UserAdminDialog(null);
      setText(admin, "tf_name", "Operator1");
      setText(admin, "pf_password", "op");
      assertTrue(admin.saveUser());
      // The user database is closed after each change, before the next login check reads it.
      UserProperties.closeDatabase();
      assertTrue(login.authenticate("Operator1", "op"));
      // delete: never the user logged in
      java.lang.reflect.Field list = UserAdminDialog.class.getDeclaredField("l_users");
      list.setAccessible(true);
      ((javax.swing.JList) list.get(admin)).setSelectedValue("Operator1", false);
      // Operator1 is the user last logged in, so deleting Operator1 is refused until Administrator
      // logs in again.
      assertFalse(admin.deleteUser());
      assertTrue(login.authenticate("Administrator", "admin"));
      assertTrue(admin.deleteUser());
      assertFalse(Arrays.asList(new UserProperties().getUserNames()).contains("Operator1"));
      UserProperties.closeDatabase();
      assertFalse(login.authenticate("Operator1", "op"));
      // the seeding main takes the passwords from its arguments
      ConfigurationManager.main(new String[] {"s1", "s2", "s3", "s4"});
      // With four arguments, the seeded Operator gets the fourth, s4, as its password, while
      // Administrator keeps admin.
      assertTrue(login.authenticate("Operator", "s4"));
      assertTrue(login.authenticate("Administrator", "admin"));
    }
    finally {
      // Puts the store back byte for byte.
      Files.write(Paths.get(UserProperties.USER_STORE), store);
      UserProperties.closeDatabase();
    }
  }

  @Test
  public void helpBrokerKnowsTheIntroduction() {
    HelpBroker broker = TFPropMgr.instance().getHelpBroker();
    // Introduction_help must be a valid ID in the help set's combined map.
    assertTrue(broker.getHelpSet().getCombinedMap().isValidID("Introduction_help", broker.getHelpSet()));
  }

  private static void setText(Object dialog, String field, String text) throws Exception {
    java.lang.reflect.Field f = dialog.getClass().getDeclaredField(field);
    // Works for the name field and the password field alike, since both are JTextComponents.
    f.setAccessible(true);
    ((javax.swing.text.JTextComponent) f.get(dialog)).setText(text);
  }
}
