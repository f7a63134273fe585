/*
 * Fires Help-menu items of a main window opened over temporary stores, and answers the chain of
 * dialogs each one opens. start passes the licence check with an empty Registration, opens all
 * stores in a new directory and shows the window. stop undoes this in turn: it closes the stores
 * before the directory is deleted. fire clicks the menu item later on the event thread and waits,
 * for each expected title and button, for a showing dialog other than the one just answered. It
 * records that dialog's label texts and answers it later, so the next modal dialog can open. The
 * static choice field is shared with fire's answering code: themeChangeApplies sets it and clears
 * it in finally.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;
import static lordano.ui.dialog.BehindTheCheck.findAll;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalTheme;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jgoodies.plaf.LookUtils;
import com.jgoodies.plaf.plastic.PlasticLookAndFeel;

import lordano.utils.Handler;
import lordano.utils.Version;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

/** Help-menu jobs fired from the main window: licence administration, about, theme. */
public class AdminJobsTest {
  /**
   * This directory holds the stores. Its sorted listing before and after a test shows whether a
   * job created files.
   */
  private static File dir;
  private static TFCompanion window;

  @BeforeClass
  public static void start() throws Exception {
    // what main does once the licence check has passed
    BehindTheCheck.passCheck("Administrator", new Registration());
    // Every store is opened in a new temporary directory, which stop deletes.
    dir = BehindTheCheck.openStores("j29admin", false, BehindTheCheck.ALL_STORES, null);
    window = BehindTheCheck.showWindow(null);
  }

  @AfterClass
  public static void stop() throws Exception {
    // The stores are closed before delete(dir), so their files are no longer held open when the
    // directory is removed.
    BehindTheCheck.closeStores();
    if (window != null)
      window.dispose();
    Handler.instance().setRegistry(null);
    // Handler is a shared singleton. Both the registry and the registered flag are reset, so
    // neither outlives this class in the same JVM.
    Handler.instance().setRegisted(false);
    delete(dir);
  }

  /** Without a key or licence file every licence-administration item refuses and makes nothing. */
  @Test
  public void licenceAdministrationRefusesWithoutKey() throws Exception {
    // This snapshot holds every path under the store directory, sorted. It is compared at the end
    // to show that the refused items wrote nothing.
    List before = listing(dir);
    // Each answer list gives the dialogs in the order they appear, and the returned text joins all
    // their labels.
    assertTrue(fire("activate_hdw_key", new String[][] {{"Activate key", "OK"}})
        .contains("No hardware key found"));
    assertTrue(fire("upgrade_license", new String[][] {{"License Upgrade", "Upgrade License"},
        {"Upgrade license", "OK"}, {"Upgrade failed", "OK"}}).contains("There was problem during upgrade"));
    assertTrue(fire("register", new String[][] {{"Registration", "Register"}, {"NO library", "OK"},
        {"Registration", "OK"}, {"Registration", "Close"}}).contains("No hardware key with a licence was found"));
    // This item is checked directly, because fire asserts that the item is enabled and would fail
    // on it.
    assertFalse(item("update_subscription").isEnabled());
    assertNull(RegistryManager.instance().getRegistry());
    assertFalse(RegistryManager.instance().isHdwDongle());
    assertEquals(before, listing(dir));
  }

  @Test
  public void aboutShowsTheVersion() throws Exception {
    // A null button makes fire dispose the About dialog instead of clicking a button in it.
    String text = fire("about", new String[][] {{"About", null}});
    assertTrue(text, text.contains("release " + Version.getVersion()));
    // The version and the build string are joined with no space before "(build".
    assertTrue(text, text.contains(Version.getVersion() + "(build " + Version.getBuildString() + ")"));
  }

  @Test
  public void themeChangeApplies() throws Exception {
    // The current theme is kept so that finally can restore it.
    final MetalTheme old = PlasticLookAndFeel.getMyCurrentTheme();
    List themes = LookUtils.getInstalledThemes(UIManager.getLookAndFeel());
    MetalTheme other = null;
    // The loop takes the first installed theme whose control colour differs from the current one,
    // so the background check below can tell the two themes apart.
    for (int i = 0; other == null && i < themes.size(); i++) {
      if (!((MetalTheme) themes.get(i)).getControl().equals(old.getControl()))
        other = (MetalTheme) themes.get(i);
    }
    assertNotNull(other);
    try {
      // fire's answering runnable reads this value and selects it in the dialog's single combo
      // box.
      choice = other.getName();
      String text = fire("lf_theme", new String[][] {{"Theme selection", "OK"}, {"Theme changed", "OK"}});
      assertTrue(text.contains("The new theme was installed successfully"));
      assertEquals(other.getName(), PlasticLookAndFeel.getMyCurrentTheme().getName());
      // The content pane's background must now equal the new theme's control colour.
      assertEquals(other.getControl(), window.getContentPane().getBackground());
    }
    finally {
      // choice is cleared before the theme is restored, so no later fire call preselects a theme.
      choice = null;
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            // The old look and theme are restored on the event thread, and the checked exception
            // is wrapped because Runnable.run cannot throw it. Handler.updateTheme then runs, as
            // after a theme change.
            LookUtils.setLookAndTheme(UIManager.getLookAndFeel(), old);
          }
          catch (Exception e) {
            throw new RuntimeException(e);
          }
          Handler.instance().updateTheme();
        }
      });
    }
  }

  /**
   * choice is volatile because the test thread writes it and the event thread reads it.
   */
  private static volatile String choice;

  /**
   * Fires the menu item of the command and answers the dialogs it opens in turn: each answer is
   * {dialog title, button text}, a null button closes the dialog. Returns the texts of the dialogs.
   */
  private static String fire(String command, String[][] answers) throws Exception {
    final JMenuItem mi = item(command);
    assertTrue(command, mi.isEnabled());
    // invokeLater is used so that a modal dialog opened by the item does not block the test
    // thread, which must answer it.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        mi.doClick();
      }
    });
    StringBuffer seen = new StringBuffer();
    Dialog previous = null;
    for (int a = 0; a < answers.length; a++) {
      // The dialog answered last is excluded. Otherwise a chain that repeats a title, such as
      // Registration, could match the closing dialog a second time.
      final Dialog d = waitFor(answers[a][0], answers[a][1], previous);
      previous = d;
      assertNotNull(command + ": no dialog " + answers[a][0], d);
      // The labels are recorded before the answer is queued, while the dialog still shows its
      // message.
      seen.append(texts(d)).append('\n');
      final String button = answers[a][1];
      // later, not and-wait: a button may open the next modal dialog
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // A selection is made only when the dialog has exactly one combo box, so dialogs with
          // none or several are left as they are.
          List combos = findAll(d, JComboBox.class);
          if (choice != null && combos.size() == 1)
            ((JComboBox) combos.get(0)).setSelectedItem(choice);
          if (button != null)
            button(d, button).doClick();
          else
            d.dispose();
        }
      });
    }
    // This empty invokeAndWait returns only after the event queue has run the last queued answer.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    return seen.toString();
  }

  /** The showing dialog of the title and button, other than the one answered last. */
  private static Dialog waitFor(String title, String button, Dialog previous) throws InterruptedException {
    // This polls up to 200 times at 50 ms (about 10 s). It returns null on timeout, so fire's
    // assertNotNull names the dialog that never appeared.
    for (int t = 0; t < 200; t++) {
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length; i++) {
        // A dialog with the right title is skipped until it holds the expected button. When button
        // is null, the title alone is enough.
        if (windows[i] instanceof Dialog && windows[i].isShowing() && windows[i] != previous
            && title.equals(((Dialog) windows[i]).getTitle())
            && (button == null || button((Dialog) windows[i], button) != null))
          return (Dialog) windows[i];
      }
      Thread.sleep(50);
    }
    return null;
  }

  /**
   * Returns the first button in the container whose text matches exactly, or null if there is
   * none.
   */
  private static AbstractButton button(Container c, String text) {
    List buttons = findAll(c, AbstractButton.class);
    for (int i = 0; i < buttons.size(); i++) {
      if (text.equals(((AbstractButton) buttons.get(i)).getText()))
        return (AbstractButton) buttons.get(i);
    }
    return null;
  }

  private static JMenuItem item(String command) {
    return item(window.getJMenuBar(), command);
  }

  /**
   * The search is depth-first. A JMenu is never returned as a match, but its sub-elements are
   * still searched.
   */
  private static JMenuItem item(MenuElement m, String command) {
    MenuElement[] sub = m.getSubElements();
    for (int i = 0; i < sub.length; i++) {
      if (sub[i] instanceof JMenuItem && !(sub[i] instanceof JMenu)
          && command.equals(((JMenuItem) sub[i]).getActionCommand()))
        return (JMenuItem) sub[i];
      JMenuItem found = item(sub[i], command);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * Each label's text goes on its own line, in the order findAll returns them.
   */
  private static String texts(Container c) {
    StringBuffer sb = new StringBuffer();
    List labels = findAll(c, JLabel.class);
    for (int i = 0; i < labels.size(); i++)
      sb.append(((JLabel) labels.get(i)).getText()).append('\n');
    return sb.toString();
  }



  /**
   * The listing recurses into subdirectories. listFiles returns null for plain files, which ends
   * the recursion. The full paths are sorted, so the comparison does not depend on the order of
   * listFiles.
   */
  private static List listing(File f) {
    List names = new ArrayList();
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      names.add(children[i].getPath());
      names.addAll(listing(children[i]));
    }
    java.util.Collections.sort(names);
    return names;
  }
}
