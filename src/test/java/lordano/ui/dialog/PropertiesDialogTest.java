/*
 * Exercises the PropertiesDialog as a user would: its private fields are reached through
 * reflection, edited and clicked on the event thread, and the results are checked both in the
 * written configuration file and after reopening the dialog. The class setup loads the
 * Administrator profile, marks the software registered, keeps a copy of the configuration file and
 * resets TFPropMgr. The class teardown puts the file back, or deletes it if there was none.
 * TFPropMgr.instance().kill() is called before each reopening so that the configuration is read
 * from the file again, and the @After hook closes any dialog a test leaves open.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;

/**
 * The software configuration dialog (configuresoftware) opened as TFCompanion.openProperties
 * does, behind the licence check. The configuration file is restored afterwards.
 */
public class PropertiesDialogTest {
  /**
   * Relative to the working directory; the tests overwrite this file through Save All.
   */
  private static File config = new File("init" + File.separator + "LordaNo_config.xml");
  /**
   * Bytes of the configuration file before the tests, or null if it did not exist.
   */
  private static byte[] saved;
  private PropertiesDialog dlg;

  @BeforeClass
  public static void start() throws Exception {
    // what main does once the licence check has passed
    Handler.instance().setLookFeel();
    ConfigurationManager.instance().loadUserProfile("Administrator");
    Handler.instance().setRegisted(true);
    saved = config.exists() ? Files.readAllBytes(config.toPath()) : null;
    // Drops whatever configuration TFPropMgr already holds, as is done again before each reopening
    // below.
    TFPropMgr.instance().kill();
  }

  @AfterClass
  public static void restore() throws Exception {
    if (saved != null)
      Files.write(config.toPath(), saved);
    else
      config.delete();
    TFPropMgr.instance().kill();
    // Each test sets headless mode itself, so it is reset here once all have run.
    Handler.instance().setHeadlessMode(false);
  }

  @After
  public void close() throws Exception {
    // The refusal test, or any test that fails early, leaves the dialog open; Close All disposes
    // it, after which isDisplayable is false.
    if (dlg != null && dlg.isDisplayable())
      click("btn_CloseAll");
  }

  /** Opens the modal dialog as openProperties does and waits until it shows. */
  private void open() throws Exception {
    final JFrame frame = new JFrame();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        dlg = new PropertiesDialog(frame, true);
      }
    });
    // setVisible on a modal dialog blocks until the dialog closes, so the call is queued rather
    // than waited for.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dlg.setVisible(true);
      }
    });
    // Up to 100 polls 50 ms apart, about 5 seconds.
    for (int i = 0; i < 100 && !dlg.isShowing(); i++)
      Thread.sleep(50);
    assertTrue(dlg.isShowing());
  }

  private Object get(String name) throws Exception {
    // getDeclaredField finds only fields declared in PropertiesDialog itself, not inherited ones;
    // a wrong name throws NoSuchFieldException.
    Field f = PropertiesDialog.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(dlg);
  }

  private void click(final String button) throws Exception {
    final AbstractButton b = (AbstractButton) get(button);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // doClick runs the button's listeners, and invokeAndWait returns only after they finish; a
        // button that opens a modal dialog would therefore block here.
        b.doClick();
      }
    });
  }

  private void type(final String field, final String text) throws Exception {
    final JTextField tf = (JTextField) get(field);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        tf.setText(text);
      }
    });
  }

  private void select(final String combo, final int index) throws Exception {
    final JComboBox cb = (JComboBox) get(combo);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        cb.setSelectedIndex(index);
      }
    });
  }

  @Test
  public void unitAndCalculationSavedToFileAndShownAfterReopening() throws Exception {
    Handler.instance().setHeadlessMode(true);
    open();
    JComboBox wlUnit = (JComboBox) get("cb_wlUnit");
    // Picks the next unit index, wrapping to 0 after the last, so it always differs from the
    // current one; with 3 units and index 2 selected, it picks 0.
    int unit = (wlUnit.getSelectedIndex() + 1) % wlUnit.getItemCount();
    select("cb_wlUnit", unit);
    // Each section has its own save button, pressed before Save All writes the file.
    click("btn_defSave");
    type("tf_calcIter", "77");
    type("tf_calcFit", "0.0005");
    click("btn_calcSave");
    click("btn_SaveAll");
    String text = new String(Files.readAllBytes(config.toPath()), "UTF-8");
    // The unit is stored in the file as its combo index.
    assertTrue(text, text.contains("<wavelength_unit>" + unit + "</wavelength_unit>"));
    assertTrue(text, text.contains("<max_iterations>77</max_iterations>"));
    click("btn_CloseAll");
    assertFalse(dlg.isDisplayable());

    // the configuration is read from the file again
    TFPropMgr.instance().kill();
    // The reopened dialog must show the saved values.
    open();
    assertEquals(unit, ((JComboBox) get("cb_wlUnit")).getSelectedIndex());
    assertEquals("77", ((JTextField) get("tf_calcIter")).getText());
    assertEquals("0.0005", ((JTextField) get("tf_calcFit")).getText());
  }

  @Test
  public void measurementTemplateListedAfterReopening() throws Exception {
    Handler.instance().setHeadlessMode(true);
    open();
    type("tf_templateName", "TplH21");
    // The new template is then selected, so the spec created next is added while it is the current
    // one.
    click("btn_create");
    final JList templates = (JList) get("lst_templates");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        templates.setSelectedValue("TplH21", false);
      }
    });
    type("tf_specCreate", "SpecA");
    click("btn_specCreate");
    select("cb_fixedValue", 1);
    select("cb_specVar", 0);
    type("tf_fixedValue", "70");
    type("tf_minValue", "400");
    type("tf_maxValue", "800");
    type("tf_numPoints", "41");
    type("tf_error", "0.02");
    // The spec must appear in lst_specs before the template is saved.
    click("btn_addSpec");
    assertTrue(((LordanoListModel) ((JList) get("lst_specs")).getModel()).contains("SpecA"));
    click("btn_mesTemplateSave");
    click("btn_SaveAll");
    click("btn_CloseAll");

    TFPropMgr.instance().kill();
    open();
    LordanoListModel listed = (LordanoListModel) ((JList) get("lst_templates")).getModel();
    assertTrue(listed.toString(), listed.contains("TplH21"));
    // The saved spec is read back from the configuration, and its name child holds SpecA.
    assertEquals("SpecA", TFPropMgr.instance().getConfig(null).getMesSpec("TplH21", "SpecA").getChildText("name"));
  }

  @Test
  public void emptyTemplateNameIsRefused() throws Exception {
    // Headless mode is off here, and the test expects the refusal to appear as a message dialog.
    Handler.instance().setHeadlessMode(false);
    open();
    type("tf_templateName", "");
    // List size before the click, compared with the size at the end.
    int before = ((JList) get("lst_templates")).getModel().getSize();
    final AbstractButton create = (AbstractButton) get("btn_create");
    // Queued rather than waited for, because the message dialog is modal and would block
    // invokeAndWait.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        create.doClick();
      }
    });
    JDialog message = null;
    // Polls for a showing JDialog with the refusal title, up to 100 times, 50 ms apart.
    for (int i = 0; i < 100 && message == null; i++) {
      Thread.sleep(50);
      Window[] windows = Window.getWindows();
      for (int w = 0; w < windows.length; w++)
        if (windows[w] instanceof JDialog && windows[w].isShowing()
            && "No Name Specified".equals(((JDialog) windows[w]).getTitle()))
          message = (JDialog) windows[w];
    }
    assertNotNull(message);
    // The first component of the dialog's content pane is its JOptionPane, whose message is an
    // array of lines.
    final JOptionPane pane = (JOptionPane) message.getContentPane().getComponent(0);
    assertEquals("[Cannot Create Template Without Name, Please Input  Template Name]",
        Arrays.toString((Object[]) pane.getMessage()));
    final JDialog shown = message;
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Hiding the modal dialog lets the queued click return.
        shown.setVisible(false);
      }
    });
    // No template was added.
    assertEquals(before, ((JList) get("lst_templates")).getModel().getSize());
  }
}
