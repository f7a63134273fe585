/*
 * Drives error estimation, the PSE wizard and the PSE batch end to end, through the main window
 * shown by BehindTheCheck, clicking menu items and dialog buttons as a user would. Class setup
 * passes the licence check, opens stores in a directory that stop() deletes, saves three materials
 * and shows a window on a one-layer stack whose 500 nm thickness is calculated. Tests run in name
 * order and share that window, the PseWizardCntl singleton and the recipe file; the batch step
 * runs the recipe the wizard saved just before. Clicks are posted to the event thread, while an
 * Answerer thread answers the modal dialogs by title.
 */
package lordano.pse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;
import static lordano.ui.dialog.BehindTheCheck.findAll;
import static lordano.ui.dialog.BehindTheCheck.inMenu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Store.DbManager;
import lordano.ui.dialog.BehindTheCheck;
import lordano.ui.dialog.ErrorEstDialog;
import lordano.ui.dialog.ErrorTableDialog;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Handler;
import lordano.utils.config.TFPropMgr;

/**
 * Error estimation, the PSE wizard and the PSE batch fired from the main window's menu
 * behind the licence check (feature level 5) and driven through their dialogs' own buttons, on
 * one oxide layer whose thickness is calculated. Modal dialogs are answered from another thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PseJobsTest {
  /**
   * Directory returned by openStores. Recipe and batch output files are looked up under it, and it
   * is deleted after the class.
   */
  private static File dir;
  private static TFCompanion window;
  /**
   * Background thread answering modal dialogs. Its seen list of recorded messages is added to
   * failure texts.
   */
  private static Answerer answerer;

  @BeforeClass
  public static void start() throws Exception {
    // fire() asserts that each menu item is enabled, which relies on this level 5 registration.
    BehindTheCheck.passCheck("Administrator", BehindTheCheck.registration(5));
    // the help set of the installation, read before the working directory moves
    assertNotNull(TFPropMgr.instance().getHelpBroker());

    // the material store is seeded with the shipped materials
    dir = BehindTheCheck.openStores("j22pse", true, BehindTheCheck.ALL_STORES, null);
    // The two arrays pair each material with the name that material() looks up below.
    BehindTheCheck.saveMaterials(new Material[] {new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02),
        new Cauchy(2, 1.46, 0.004, 0.0)}, new String[] {"Air", "Sub", "Oxide"});

    FilmStack flm = new FilmStack(material("Air"), material("Sub"));
    flm.addLayer(new Homogen(material("Oxide"), 500.0));
    // Layer 0 is the oxide. Marking its thickness calculated is what makes 1_Thickness appear in
    // the estimate and wizard lists, and the tests check that this 500 nm value is unchanged after
    // each run.
    flm.getLayer(0).getThicknessParam().setCalculate(true);
    flm.getLayer(0).getThicknessParam().setDisplayed(true);
    window = BehindTheCheck.showWindow(flm);
    answerer = new Answerer();
    // Started only once the window is shown; stop() interrupts it.
    answerer.start();
  }

  static Material material(String name) {
    // Fetches a material from the store by name, so the stack is built from what the store
    // returns.
    return (Material) DbManager.instance().getItem(DbManager.MATERIAL, name);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Teardown order: stop answering dialogs, close the stores, clear the handler's registry,
    // dispose the windows, then delete the directory.
    answerer.interrupt();
    BehindTheCheck.closeStores();
    Handler.instance().setRegistry(null);
    BehindTheCheck.disposeAll();
    delete(dir);
  }

  @Test
  public void a_estimateNeedsACalculatedParameterThenFillsTheErrorTable() throws Exception {
    fire("estimate");
    final ErrorEstDialog est = (ErrorEstDialog) waitForWindow(ErrorEstDialog.class);
    // the harmless mistake: Estimate before any calculated parameter is chosen
    click(est, "Estimate");
    // Estimate with nothing calculated only gives this message; the test blocks until the message
    // is seen.
    waitFor("Please Select Calculated Parameter");

    // Lists are matched by content, not position. The measured-data list holds Psi, the selected
    // list is the next one in component order, and the parameter list holds Substrate:Ns,Ks.
    List lists = findAll(est, JList.class);
    final JList measData = listWith(lists, "Psi");
    final JList selected = (JList) lists.get(lists.indexOf(measData) + 1);
    final JList available = listWith(lists, "Substrate:Ns,Ks");
    // measured Psi and Delta, each with a repeatability of 0.05 degree
    String[] quantities = {"Psi", "Delta"};
    for (int i = 0; i < quantities.length; i++) {
      press(measData, indexOf(measData.getModel(), quantities[i]));
      clickCommand(est, "Add_meas");
    }
    // Registered before the Error clicks below, so each repeatability input dialog gets 0.05.
    answerer.answer("Measurements Repeatability", "0.05");
    for (int i = 0; i < quantities.length; i++) {
      final int row = indexOf(selected.getModel(), quantities[i]);
      assertTrue(quantities[i], row >= 0);
      press(selected, row);
      answerer.clear();
      clickCommand(est, "Error");
      waitFor("Error (Repeatability) for " + quantities[i]);
    }
    // a Wavelength spectrum of 11 points at the fixed angle
    setText((JTextField) findAll(est, JTextField.class).get(2), "11");
    // The preceding field sets the spectrum to 11 points before it is added.
    clickCommand(est, "AddSpec");
    // the layer's calculated thickness, through the layer editor (confirmed with O.K.)
    answerer.answer("Layer View Dialog", "O.K.");
    // Row 1 of the available list is the layer's thickness; the assertion below confirms it
    // arrived as 1_Thickness. The layer editor it opens is not an option pane, so the Answerer
    // presses O.K. by its text.
    press(available, 1);
    clickCommand(est, "Add_param");
    final JList calc = (JList) lists.get(lists.indexOf(available) + 1);
    // The calculated list fills asynchronously; 100 polls of 100 ms allow 10 s.
    for (int t = 0; t < 100 && calc.getModel().getSize() == 0; t++)
      Thread.sleep(100);
    assertEquals("1_Thickness", calc.getModel().getElementAt(0));

    // The trials prompt is an option pane, so 10 is entered and its O.K. pressed.
    answerer.answer("Number of Trials Selection", "10");
    click(est, "Estimate");
    ErrorTableDialog table = (ErrorTableDialog) waitForWindow(ErrorTableDialog.class);
    JTable errors = (JTable) findAll(table, JTable.class).get(0);
    // Rows appear once the estimate finishes; up to 5 s is allowed.
    for (int t = 0; t < 50 && errors.getRowCount() == 0; t++)
      Thread.sleep(100);
    assertEquals(1, errors.getRowCount());
    // Column 1 holds the error as text. firstNumber takes its first number, which must be
    // positive.
    double max = firstNumber(String.valueOf(errors.getValueAt(0, 1)));
    assertTrue("thickness error " + max, max > 0);
    click(table, "Cancel");
    waitClosed(table);
    click(est, "Close");
    waitClosed(est);
  }

  @Test
  public void b_wizardRunsATwoPointThicknessGridAndTheBatchRunsItsRecipe() throws Exception {
    // Each wizard page's settings are applied by its own button and confirmed before Next >> moves
    // on.
    fire("psewizard");
    final PseWizardDialog wiz = (PseWizardDialog) waitForWindow(PseWizardDialog.class);
    // page 1: Psi and Delta (preselected) over 11 wavelengths
    Wizard_MeasDataPanel meas = (Wizard_MeasDataPanel) find(wiz, Wizard_MeasDataPanel.class);
    setText((JTextField) findAll(meas, JTextField.class).get(2), "11");
    click(meas, "Add Spectrum");
    // Add Spectrum acts on the controller asynchronously, so the test waits for the definition to
    // hold a spectrum.
    waitUntil(new Check() {
      public boolean ok() {
        return !PseWizardCntl.instance().getDefinition().isEmpty();
      }
    });
    click(wiz, "Next >>");

    // page 2: the thickness from 450 to 550 in two points
    final Wizard_ParametersPanel params =
        (Wizard_ParametersPanel) waitFor(wiz, Wizard_ParametersPanel.class);
    // The second list on page 2 holds the parameters as JLabels, so its single item's text is
    // compared.
    final JList variables = (JList) findAll(params, JList.class).get(1);
    assertEquals(1, variables.getModel().getSize());
    assertEquals("1_Thickness", ((JLabel) variables.getModel().getElementAt(0)).getText());
    clickList(variables, 0);
    List fields = findAll(params, JTextField.class);
    // Fields 1 to 3 take min, max and number of points: 450 and 550 nm in 2 points.
    setText((JTextField) fields.get(1), "450");
    setText((JTextField) fields.get(2), "550");
    setText((JTextField) fields.get(3), "2");
    click(params, "Set Parameter");
    // Set Parameter is confirmed by the variable appearing in the controller's result conditions.
    waitUntil(new Check() {
      public boolean ok() {
        return PseWizardCntl.instance().getResultConditions().getVariable("1_Thickness") != null;
      }
    });
    click(wiz, "Next >>");

    // page 3: a spec of 5 % and 5 trials
    Wizard_ConditionsPanel cond = (Wizard_ConditionsPanel) waitFor(wiz, Wizard_ConditionsPanel.class);
    final JTable specs = (JTable) findAll(cond, JTable.class).get(0);
    final JComboBox trials = (JComboBox) findAll(cond, JComboBox.class).get(2);
    // The table cell and the combo are changed together on the event thread: cell (0, 2) is the
    // spec in %, combo 2 the number of trials.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        specs.setValueAt("5", 0, 2);
        trials.setSelectedItem("5");
      }
    });
    click(cond, "Set Specs");
    click(wiz, "Next >>");

    // page 4: run; the results table shows the two grid points
    final Wizard_CalculationsPanel run =
        (Wizard_CalculationsPanel) waitFor(wiz, Wizard_CalculationsPanel.class);
    click(run, "Calculate");
    final JLabel status = (JLabel) findAll(run, JLabel.class).get(0);
    // The calculation runs in the background; the status label ends with points when done, polled
    // for up to 60 s.
    for (int t = 0; t < 600 && !status.getText().endsWith("points"); t++)
      Thread.sleep(100);
    assertEquals("Messages " + answerer.seen, "2 points", status.getText());
    JTable results = (JTable) findAll(run, JTable.class).get(1);
    assertEquals(2, results.getRowCount());
    JTable metrics = (JTable) findAll(run, JTable.class).get(0);
    // Metrics cell (0, 1) is a within-spec percentage, so it must parse and lie in 0 to 100.
    double within = Double.parseDouble(String.valueOf(metrics.getValueAt(0, 1)));
    assertTrue(within >= 0 && within <= 100);
    // the main window's filmstack keeps its thickness
    assertEquals(500.0, window.getFilmstack().getLayer(0).getThicknessParam().getValue(), 0.0);

    // the recipe goes into the current recipe file under the name R1
    answerer.answer("Saving Recipe data", "Save to current Recipes file");
    // Both answers are registered before Save Recipe: the choice dialog's button by its text, and
    // the name prompt's text.
    answerer.answer("Name", "R1");
    click(wiz, "Save Recipe");
    // The recipe file is under init in the stores' directory; its appearance shows the save
    // finished.
    final File recipes = new File(dir, "init" + File.separator + "pse.xml");
    waitUntil(new Check() {
      public boolean ok() {
        return recipes.isFile();
      }
    });
    click(wiz, "Cancel");
    waitClosed(wiz);

    // the batch lists the recipe, runs it and writes its results and the metrics
    fire("psebatch");
    // The dialog lists the recipe the wizard saved above, so this part depends on that save.
    PseBatchDialog batch = (PseBatchDialog) waitForWindow(PseBatchDialog.class);
    final JList names = (JList) findAll(batch, JList.class).get(0);
    assertEquals(1, names.getModel().getSize());
    assertTrue(String.valueOf(names.getModel().getElementAt(0)).startsWith("R1"));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        names.setSelectedIndex(0);
      }
    });
    click(batch, "Run");
    final JTextArea log = (JTextArea) findAll(batch, JTextArea.class).get(0);
    waitUntil(new Check() {
      public boolean ok() {
        return log.getText().indexOf("Batch finished") >= 0;
      }
    });
    // The log reports recipes run out of those selected. Output goes to simulation/batch under the
    // same directory.
    assertTrue(log.getText(), log.getText().indexOf("Batch finished: 1 of 1 recipes") >= 0);
    File out = new File(dir, "simulation" + File.separator + "batch");
    assertTrue(new File(out, "R1.csv").isFile());
    assertTrue(new String(Files.readAllBytes(new File(out, "BatchMetricsResult.csv").toPath()))
        .indexOf("Metrics for Recipe: R1") >= 0);
    // Running the recipe also leaves the window's thickness at 500 nm.
    assertEquals(500.0, window.getFilmstack().getLayer(0).getThicknessParam().getValue(), 0.0);
    click(batch, "Close");
    waitClosed(batch);
  }

  // ---------------------------------------------------------------- helpers

  interface Check {
    boolean ok();
  }

  /**
   * Polls every 100 ms for up to 30 s, then asserts the condition once more, with the Answerer's
   * messages in the failure text.
   */
  private static void waitUntil(Check c) throws Exception {
    for (int t = 0; t < 300 && !c.ok(); t++)
      Thread.sleep(100);
    assertTrue("Messages " + answerer.seen, c.ok());
  }

  /**
   * Finds the first decimal number, with optional sign, fraction and exponent, e.g. 12.5 from "max
   * 12.5 nm" or 0.0012 from "1.2e-3". Fails if none is found.
   */
  private static double firstNumber(String text) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")
        .matcher(text);
    assertTrue(text, m.find());
    return Double.parseDouble(m.group());
  }

  /**
   * Returns the first list whose model has an element equal to item by string form; otherwise the
   * test fails.
   */
  private static JList listWith(List lists, String item) {
    for (int i = 0; i < lists.size(); i++)
      if (indexOf(((JList) lists.get(i)).getModel(), item) >= 0)
        return (JList) lists.get(i);
    throw new AssertionError("no list with " + item);
  }

  /**
   * Elements are compared through String.valueOf, so non-string items match by their toString.
   * Returns -1 when absent.
   */
  private static int indexOf(ListModel m, String item) {
    for (int i = 0; i < m.getSize(); i++)
      if (item.equals(String.valueOf(m.getElementAt(i))))
        return i;
    return -1;
  }

  /**
   * Sets the text on the event thread and waits for it, so the value is in place before the next
   * button click.
   */
  private static void setText(final JTextField f, final String text) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        f.setText(text);
      }
    });
  }

  /** A press on a list row, as the mouse gives it. */
  private static void press(final JList list, final int index) throws Exception {
    mouse(list, index, MouseEvent.MOUSE_PRESSED);
  }

  /** A single click on a list row. */
  private static void clickList(final JList list, final int index) throws Exception {
    mouse(list, index, MouseEvent.MOUSE_CLICKED);
  }

  /**
   * Selects the row, then dispatches a synthetic left-button event 2 px inside the row's cell with
   * click count 1, so the list's mouse listeners run as for a real press or click. Both steps
   * finish on the event thread before the call returns.
   */
  private static void mouse(final JList list, final int index, final int id) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        list.setSelectedIndex(index);
        java.awt.Rectangle cell = list.getCellBounds(index, index);
        list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(),
            InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false));
      }
    });
  }

  /**
   * Searches each menu of the main window for the item with this action command. Asserts that it
   * exists and is enabled, then clicks it asynchronously.
   */
  private static void fire(String command) throws Exception {
    JMenuBar bar = window.getJMenuBar();
    AbstractButton b = null;
    for (int i = 0; i < bar.getMenuCount() && b == null; i++)
      b = inMenu(bar.getMenu(i), command);
    assertNotNull(command, b);
    assertTrue(command, b.isEnabled());
    later(b);
  }

  /**
   * doClick is posted with invokeLater, so a modal dialog the button opens does not block the test
   * thread.
   */
  private static void later(final AbstractButton b) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  private static void click(Container c, String text) throws Exception {
    AbstractButton b = findButton(c, text, false);
    assertNotNull(text, b);
    later(b);
    // The empty invokeAndWait returns once the event thread has handled the posted click. If the
    // click opened a modal dialog, it returns once that dialog's own event loop reaches it, so the
    // test goes on either way.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  /**
   * Like click, but finds the button by action command and also asserts it is enabled.
   */
  private static void clickCommand(Container c, String command) throws Exception {
    AbstractButton b = findButton(c, command, true);
    assertNotNull(command, b);
    assertTrue(command, b.isEnabled());
    later(b);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  private static void waitFor(String message) throws Exception {
    BehindTheCheck.waitFor(answerer, message);
  }

  /**
   * Waits through BehindTheCheck for a window of this class. On failure the message lists what the
   * Answerer recorded.
   */
  private static Window waitForWindow(Class type) throws Exception {
    Window shown = BehindTheCheck.waitForWindow(type, 300);
    if (shown != null)
      return shown;
    throw new AssertionError(type.getName() + " not shown; messages " + answerer.seen);
  }

  /**
   * Polls for up to 10 s until the first component of the type is showing, e.g. the next wizard
   * page after Next >>.
   */
  private static Component waitFor(Container c, Class type) throws Exception {
    for (int t = 0; t < 100; t++) {
      Component found = find(c, type);
      if (found != null && found.isShowing())
        return found;
      Thread.sleep(100);
    }
    throw new AssertionError(type.getName() + " not shown; messages " + answerer.seen);
  }

  /**
   * Polls for up to 10 s for the window to close, then asserts it.
   */
  private static void waitClosed(Window w) throws Exception {
    for (int t = 0; t < 100 && w.isShowing(); t++)
      Thread.sleep(100);
    assertTrue(!w.isShowing());
  }

  /**
   * Answers modal dialogs: an option pane whose title has an answer gets it typed or selected,
   * then O.K.; other panes are recorded and closed with their first button; any other dialog
   * whose title has an answer gets the button of that text pressed.
   */
  static class Answerer extends BehindTheCheck.DialogAnswerer {
    /**
     * Maps a dialog title to its answer. The test thread writes it and the Answerer thread reads
     * it, so both sides lock on this object.
     */
    final Map answers = new HashMap();
    /**
     * Dialogs already recorded, held weakly so closed dialogs can be collected. A dialog examined
     * again while still open adds its message to seen only once.
     */
    final java.util.Set answered = java.util.Collections.newSetFromMap(new java.util.WeakHashMap());

    synchronized void answer(String title, String value) {
      answers.put(title, value);
    }

    /**
     * Runs on the Answerer thread. The answer is looked up once under the lock, and any clicks are
     * posted to the event thread.
     */
    protected void answer(final JDialog d) {
      final String value;
      synchronized (this) {
        value = (String) answers.get(d.getTitle());
      }
      List panes = findAll(d, JOptionPane.class);
      if (!panes.isEmpty()) {
        JOptionPane pane = (JOptionPane) panes.get(0);
        String text = BehindTheCheck.messageText(d, pane);
        synchronized (this) {
          if (answered.add(d))
            seen.add(text);
        }
        // Components are collected before posting. On the event thread a combo takes the answer
        // before a text field, and the first button with text is clicked even when there is no
        // answer.
        final List fields = findAll(d, JTextField.class);
        final List combos = findAll(d, JComboBox.class);
        final AbstractButton ok = firstNamedButton(d);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (value != null && !combos.isEmpty())
              ((JComboBox) combos.get(0)).setSelectedItem(value);
            else if (value != null && !fields.isEmpty())
              ((JTextField) fields.get(0)).setText(value);
            ok.doClick();
          }
        });
        // The pause gives the posted click time to close the dialog before the next dialog is
        // examined.
        pause();
      }
      else if (value != null) {
        // A dialog without an option pane is touched only if its title has an answer, and then
        // only if it has a button with that text.
        AbstractButton b = findButton(d, value, false);
        if (b != null) {
          later(b);
          pause();
        }
      }
    }

    /** The first button with a text (a combo's arrow button has none). */
    private AbstractButton firstNamedButton(Container c) {
      // Returns null when no button has text.
      List all = findAll(c, AbstractButton.class);
      for (int i = 0; i < all.size(); i++)
        if (((AbstractButton) all.get(i)).getText().length() > 0)
          return (AbstractButton) all.get(i);
      return null;
    }

    private void pause() {
      try {
        Thread.sleep(300);
      }
      catch (InterruptedException e) {
        // Catching the exception clears the interrupt flag, so interrupt() sets it again and the
        // interrupt from stop() is not lost.
        interrupt();
      }
    }
  }

  /**
   * command selects lookup by action command instead of by visible text.
   */
  private static AbstractButton findButton(Container c, String key, boolean command) {
    return command ? BehindTheCheck.findButtonByCommand(c, key) : BehindTheCheck.findButton(c, key);
  }

  /**
   * First component of the type in findAll's order, or null.
   */
  private static Component find(Container c, Class type) {
    List all = findAll(c, type);
    return all.isEmpty() ? null : (Component) all.get(0);
  }
}
