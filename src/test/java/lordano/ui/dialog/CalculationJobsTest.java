/*
 * Drives the main window end to end through its own commands. The class setup passes the licence
 * check, opens temporary stores holding three materials, shows the window with a 600 nm stack and
 * starts an Answerer thread that clicks through modal dialogs. The tests run in name order and
 * share the window, stores, cache and answerer, so later tests rely on earlier ones: b loads the
 * simulated measurement that c and e reuse. Each command is queued as a doClick on the EDT, and
 * the test thread then polls for the outcome: a recorded message, a window, a store entry or a
 * changed thickness.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;
import static lordano.ui.dialog.BehindTheCheck.findAll;
import static lordano.ui.dialog.BehindTheCheck.findButton;
import static lordano.ui.dialog.BehindTheCheck.findButtonByCommand;
import static lordano.ui.dialog.BehindTheCheck.inMenu;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.registry.Registration;

/**
 * Calculation, simulation, results export/import and projects, fired through the main
 * window's commands behind the licence check. Modal dialogs are answered from another thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalculationJobsTest {
  /**
   * The thickness the measurement file is simulated from and the one the fits must find. The
   * window's stacks start at 600 so that a fit or a load shows up as a change.
   */
  private static final double TRUE_THICKNESS = 500.0;
  /**
   * The temporary working directory, deleted with everything in it by stop.
   */
  private static File dir;
  private static TFCompanion window;
  /**
   * Runs for the whole class; each test clears its recorded messages before firing a command whose
   * message it waits for.
   */
  private static Answerer answerer;

  /**
   * The materials must be in the store before stack() is called, because material() reads them
   * back by name.
   */
  @BeforeClass
  public static void start() throws Exception {
    // a profile of operation type 0, whose Measure menu has "Load Recipe"
    BehindTheCheck.passCheck("Admin_hw", new Registration());

    // the recipe dialog reads the hardware configuration
    dir = BehindTheCheck.openStores("j20calc", false, BehindTheCheck.ALL_STORES,
        new String[] {"Hardware.xml"});
    // the library holds the materials of the stack
    BehindTheCheck.saveMaterials(new Material[] {new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02),
        new Cauchy(2, 1.46, 0.004, 0.0)}, new String[] {"Air", "Sub", "Oxide"});

    // The initial 600 nm layer differs from TRUE_THICKNESS, so a successful fit is visible in the
    // parameter table.
    window = BehindTheCheck.showWindow(stack(600.0));
    answerer = new Answerer();
    answerer.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    // The answerer is interrupted first; it exits at its next loop check or sleep.
    answerer.interrupt();
    BehindTheCheck.closeStores();
    // Drops the registration that passCheck set.
    Handler.instance().setRegistry(null);
    BehindTheCheck.disposeAll();
    delete(dir);
  }

  /** One layer of a Cauchy material on a fixed substrate, its thickness flagged for the fit. */
  static FilmStack stack(double thickness) {
    // Every call builds new layers from the stored materials, so stacks from separate calls can be
    // changed independently.
    FilmStack flm = new FilmStack(material("Air"), material("Sub"));
    flm.addLayer(new Homogen(material("Oxide"), thickness));
    // Layer 0 is the only layer. Flagging its thickness makes it the fitted parameter, shown as
    // "1_Thickness *" in the parameter table.
    flm.getLayer(0).getThicknessParam().setCalculate(true);
    return flm;
  }

  /**
   * Works only after start has saved the materials under these names.
   */
  static Material material(String name) {
    return (Material) DbManager.instance().getItem(DbManager.MATERIAL, name);
  }

  /** Psi and Delta of the true stack at 70 degrees, 400-800 nm, in the Woollam text format. */
  static File measurementFile() throws Exception {
    // There are 41 wavelengths (i from 0 to 40, 400 to 800 nm in 10 nm steps), each giving one Psi
    // and one Delta line entry: 82 measured values in all, the count test c checks.
    FilmStack flm = stack(TRUE_THICKNESS);
    FilmStack.Results res = new FilmStack.Results();
    Angle aoi = new Angle(1, 70.0);
    StringBuffer text = new StringBuffer("simulated sample\nnm\n");
    for (int i = 0; i <= 40; i++) {
      Wavelength w = new Wavelength(1, 400.0 + 10.0 * i);
      flm.evaluate(res, w, aoi);
      double psi = new ElliPt(res.getrp(), res.getrs(), ElliPt.PSI, aoi, w).getValue();
      double del = new ElliPt(res.getrp(), res.getrs(), ElliPt.DEL, aoi, w).getValue();
      // Each line reads "E", wavelength, angle, Psi, Delta, then 0.02 and 0.02, after the two
      // header lines.
      text.append("E " + (400.0 + 10.0 * i) + " 70.0 " + psi + " " + del + " 0.02 0.02\n");
    }
    // Written inside dir, so stop deletes it.
    File f = new File(dir, "sample.dat");
    Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
    w.write(text.toString());
    w.close();
    return f;
  }

  @Test
  public void a_calculateWithoutMeasurementGivesItsMessage() throws Exception {
    // Clearing first means waitFor can only match a message raised by this command.
    answerer.clear();
    fire("calculate");
    waitFor("No Data -- Cannot Start Optimization");
    // No file has been loaded yet, because test a runs before b by name order.
    assertEquals(null, window.getMeasTableModel().getSpectra());
  }

  @Test
  public void b_calculateFitsTheThicknessOfTheMeasurement() throws Exception {
    // Loading may finish later, so the spectra are polled for up to 100 × 100 ms.
    window.processFile(measurementFile());
    for (int t = 0; t < 100 && window.getMeasTableModel().getSpectra() == null; t++)
      Thread.sleep(100);
    assertNotNull(window.getMeasTableModel().getSpectra());

    answerer.clear();
    fire("calculate");
    // The fit runs only once the dialog's own Calculate button is clicked. The completion message
    // box is then answered by the answerer.
    final CalculationDialog calc = (CalculationDialog) waitForWindow(CalculationDialog.class);
    click(calc, "Calculate");
    waitFor("Calculation completed");
    // the details of the run, once the dialog has taken the results
    AbstractButton details = findButton(calc, "Details");
    // Details can still be disabled right after the message, so it is polled for up to 5 s before
    // clicking.
    for (int t = 0; t < 50 && !details.isEnabled(); t++)
      Thread.sleep(100);
    click(calc, "Details");
    waitForWindow(CalcDetailsDialog.class).dispose();
    click(calc, "Return");
    // The window's parameter table is read only after Return has closed the dialog (polled up to 5
    // s).
    for (int t = 0; t < 50 && calc.isDisplayable(); t++)
      Thread.sleep(100);
    // Column 0 holds the parameter name with " *" marking it as calculated. Column 1 holds the
    // value as text, parsed here and expected within 0.01 of 500.
    JTable params = (JTable) findAll(window.m_paramPanel, JTable.class).get(0);
    assertEquals("1_Thickness *", params.getValueAt(0, 0));
    assertEquals(TRUE_THICKNESS, Double.parseDouble((String) params.getValueAt(0, 1)), 0.01);
    assertTrue(window.getMseLabel().getText().startsWith("MSE= "));
  }

  @Test
  public void c_directCalculationResultsExportedThenImported() throws Exception {
    // Resetting to 600 gives the direct calculation something to move.
    window.setFilmstack(stack(600.0));
    answerer.clear();
    // The direct calculation is fired from the buttons of m_spm, not from a menu.
    fireSide("calculate_direct");
    ElliSpectrum[] spectra = window.getMeasTableModel().getSpectra();
    // Attribute 6 of the first spectrum names the cache's kind-1 record that holds the fit for
    // this measurement.
    String name = (String) spectra[0].getAttributes().getValue(6);
    Cache cache = CacheMgr.instance().getCurrentCache();
    // The record is polled for up to 300 × 100 ms.
    for (int t = 0; t < 300 && cache.getRecord(1, name) == null; t++)
      Thread.sleep(100);
    Cache.ResultsSet fit = (Cache.ResultsSet) cache.getRecord(1, name);
    assertNotNull(fit);
    assertEquals(TRUE_THICKNESS, fit.getFilmstack().getLayer(0).getThickness(), 0.01);

    File out = new File(dir, "fit.csv");
    // The answerer hands this file to the next file chooser and then clears it, so each export or
    // import must set it again.
    answerer.file = out;
    fire("exportresults");
    waitFor("All Calculation data is saved successfully");
    assertTrue(out.exists());

    answerer.file = out;
    window.setFilmstack(stack(600.0));
    // The import is detected by the thickness leaving 600, with a poll of up to 10 s.
    fire("importresults");
    for (int t = 0; t < 100 && window.getFilmstack().getLayer(0).getThickness() == 600.0; t++)
      Thread.sleep(100);
    // The imported results are cached under the file's name.
    Cache.ResultsSet back = (Cache.ResultsSet) cache.getRecord(1, "fit.csv");
    assertNotNull(cache.getList(1) + " " + answerer.seen, back);
    // the file keeps the MSE to two digits
    assertEquals(Math.sqrt(fit.getChi()), Math.sqrt(back.getChi()), 0.05 * Math.sqrt(fit.getChi()));
    assertEquals(TRUE_THICKNESS, window.getFilmstack().getLayer(0).getThickness(), 0.01);
    // the same measured points come back (as one spectrum per value type)
    double[] m1 = values(fit.getMeasdata());
    double[] m2 = values(back.getMeasdata());
    // 82 is 41 wavelengths times Psi and Delta. values() sorts, so the comparison does not depend
    // on how the points are split into spectra.
    assertEquals(82, m1.length);
    assertEquals(m1.length, m2.length);
    for (int i = 0; i < m1.length; i++)
      assertEquals(m1[i], m2[i], 1e-3);

    // the same results through a space separated file
    File dat = new File(dir, "fit.dat");
    answerer.file = dat;
    // The next option pane is answered with this button instead of its first one. The answerer
    // resets it once it is used.
    answerer.button = "SPACE_SEPARATED";
    fire("exportresults");
    // No message is waited for here; the file appearing (polled up to 10 s) marks the export as
    // done.
    for (int t = 0; t < 100 && !dat.exists(); t++)
      Thread.sleep(100);
    answerer.file = dat;
    fire("importresults");
    for (int t = 0; t < 100 && cache.getRecord(1, "fit.dat") == null; t++)
      Thread.sleep(100);
    back = (Cache.ResultsSet) cache.getRecord(1, "fit.dat");
    assertNotNull(cache.getList(1) + " " + answerer.seen, back);
    assertEquals(TRUE_THICKNESS, back.getFilmstack().getLayer(0).getThickness(), 0.01);
    assertEquals(m1.length, values(back.getMeasdata()).length);
  }

  /**
   * Flattens the points of all spectra into one sorted array. Two sets of measured data then
   * compare point by point whatever their spectrum order; no spectra gives an empty array.
   */
  private static double[] values(ElliSpectrum[] spectra) {
    List all = new ArrayList();
    for (int i = 0; i < spectra.length; i++)
      all.addAll(spectra[i].getData());
    double[] v = new double[all.size()];
    for (int i = 0; i < v.length; i++)
      v[i] = ((ElliPt) all.get(i)).getValue();
    java.util.Arrays.sort(v);
    return v;
  }

  @Test
  public void d_simulationAgainstWavelengthFillsTheEvaluationTable() throws Exception {
    // The same stack object is used both by the window and for the expected values below.
    final FilmStack flm = stack(TRUE_THICKNESS);
    window.setFilmstack(flm);
    fire("simulate");
    final SimulationDialog sim = (SimulationDialog) waitForWindow(SimulationDialog.class);
    // The selections are made on the EDT. press adds the mouse press that the panels may react to,
    // beyond the selection itself.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // the wavelength as the variable, Psi as the value, picked as a click in the lists does
        JList vars = sim.m_spVarPanel.varList;
        press(vars, ((lordano.utils.LordanoListModel) vars.getModel()).getRecordIndex("Wavelength"));
        sim.m_spVarPanel.btn_Add.doClick();
        JList params = sim.m_paramPanel.paramList;
        press(params, ((lordano.utils.LordanoListModel) params.getModel()).getRecordIndex("Psi"));
      }
    });
    final AbstractButton run = findButtonByCommand(sim, "simulate");
    // invokeLater leaves this thread free to wait for the table even if the click blocks the EDT
    // in a modal dialog.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        run.doClick();
      }
    });
    EvalTableDialog table = (EvalTableDialog) waitForWindow(EvalTableDialog.class);
    final JTable data = (JTable) findAll(table, JTable.class).get(0);
    javax.swing.table.TableModel m = data.getModel();
    assertTrue(m.getRowCount() > 2);
    FilmStack.Results res = new FilmStack.Results();
    // row 0 holds the unit and plot choices; the wavelengths are even steps shown to 0.1 nm
    int n = m.getRowCount() - 1;
    // The first and last wavelengths fix the expected steps in between.
    double first = Double.parseDouble(String.valueOf(m.getValueAt(1, 1)));
    double last = Double.parseDouble(String.valueOf(m.getValueAt(n, 1)));
    for (int r = 1; r <= n; r++) {
      // Row r is expected at first + (last − first)(r − 1)/(n − 1). With 400, 800 and n = 41, row
      // 2 is 410. n ≥ 2 holds because the row count is above 2, and the 0.05 tolerance covers the
      // 0.1 nm display.
      double nm = first + (last - first) * (r - 1) / (n - 1);
      assertEquals(nm, Double.parseDouble(String.valueOf(m.getValueAt(r, 1))), 0.05);
      Wavelength w = new Wavelength(1, nm);
      Angle aoi = new Angle(1, 70.0);
      flm.evaluate(res, w, aoi);
      double psi = new ElliPt(res.getrp(), res.getrs(), ElliPt.PSI, aoi, w).getValue();
      // Psi is recomputed from the same stack at 70 degrees and must match the table to 1e-3.
      assertEquals("Psi at " + nm, psi, Double.parseDouble(String.valueOf(m.getValueAt(r, 2))), 1e-3);
    }
    table.dispose();
    sim.dispose();
  }

  @Test
  public void e_savedProjectReloadsFilmstackAndMeasurement() throws Exception {
    window.setFilmstack(stack(TRUE_THICKNESS));
    // This is the measurement test b loaded, still in the window and the cache.
    String name = (String) window.getMeasTableModel().getSpectra()[0].getAttributes().getValue(6);
    double[] measured = values(((Cache.ResultsSet) CacheMgr.instance().getCurrentCache().getRecord(1,
        name)).getMeasdata());
    answerer.clear();
    // The save dialog is answered by the answerer with "Save As". The project is then polled for
    // in the store for up to 10 s.
    fire("saveproject");
    for (int t = 0; t < 100 && !DbManager.instance().containsItem(DbManager.PROJECT, "myProject"); t++)
      Thread.sleep(100);
    assertTrue(DbManager.instance().containsItem(DbManager.PROJECT, "myProject"));

    // another stack and no results, then the project back from the store
    window.setFilmstack(stack(600.0));
    // Removing the cached results means only the project load can bring them back.
    CacheMgr.instance().getCurrentCache().removeRecord(1, name);
    // The load dialog is answered by selecting this name; the answerer uses it once.
    answerer.choice = "myProject";
    fire("loadproject");
    // loadProject sets the title last, after the filmstack
    for (int t = 0; t < 100 && !"TFCompanion::myProject".equals(window.getTitle()); t++)
      Thread.sleep(100);
    assertEquals(TRUE_THICKNESS, window.getFilmstack().getLayer(0).getThickness(), 1e-9);
    assertEquals("TFCompanion::myProject", window.getTitle());
    Cache.ResultsSet back = (Cache.ResultsSet) CacheMgr.instance().getCurrentCache().getRecord(1, name);
    assertNotNull(back);
    double[] reloaded = values(back.getMeasdata());
    assertEquals(measured.length, reloaded.length);
    for (int i = 0; i < measured.length; i++)
      assertEquals(measured[i], reloaded[i], 0.0);
  }

  @Test
  public void f_recipeLoadedFromTheMenuSetsItsFilmstack() throws Exception {
    // a stored filmstack and a measurement recipe naming it, with its thickness to calculate
    FilmStack stored = stack(TRUE_THICKNESS);
    // The stored flag is cleared so that the flag seen after loading can only come from the
    // recipe's calc_parameter.
    stored.getLayer(0).getThicknessParam().setCalculate(false);
    DbManager.instance().saveItem(DbManager.FILMSTACK, "Oxide500", stored, "");
    DbManager.instance().commit(DbManager.FILMSTACK);
    DbManager.instance().saveItem(DbManager.MEAS_RECIPE, "OxideRecipe",
        "<recipe_set><attributes><no_filmstack>false</no_filmstack></attributes>"
        + "<filmstack><name>Oxide500</name><calc_parameter><name>1_Thickness</name>"
        + "</calc_parameter></filmstack></recipe_set>", "");
    DbManager.instance().commit(DbManager.MEAS_RECIPE);
    window.setFilmstack(stack(600.0));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // List 4 of m_spm is refreshed so it shows the new recipe, and its first entry is selected
        // before loadrecipe fires.
        window.m_spm.refresh(4);
        window.m_spm.getSpecifiedList(4).setSelectedIndex(0);
      }
    });
    fire("loadrecipe");
    for (int t = 0; t < 50 && window.getFilmstack().getLayer(0).getThickness() == 600.0; t++)
      Thread.sleep(100);
    // The thickness comes exactly from the stored Oxide500 stack, so no tolerance is allowed.
    assertEquals(TRUE_THICKNESS, window.getFilmstack().getLayer(0).getThickness(), 0.0);
    assertTrue(window.getFilmstack().getLayer(0).getThicknessParam().isCalculate());
    JTable params = (JTable) findAll(window.m_paramPanel, JTable.class).get(0);
    assertEquals("1_Thickness *", params.getValueAt(0, 0));
  }

  // ---------------------------------------------------------------- helpers

  private static void fire(final String command) throws Exception {
    // Searches the menu bar first, then the content pane. It fails the test when no item carries
    // the command, and queues the click so a modal dialog it opens cannot block this thread.
    final AbstractButton b = findCommand(command);
    assertNotNull(command, b);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  /**
   * Selects the row, then dispatches a left-button MOUSE_PRESSED 2 px inside the row's cell, for
   * listeners that act on a press rather than on the selection.
   */
  private static void press(JList list, int index) {
    list.setSelectedIndex(index);
    java.awt.Rectangle cell = list.getCellBounds(index, index);
    list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_PRESSED,
        0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false));
  }

  /**
   * Looks only among the buttons of m_spm.
   */
  private static void fireSide(final String command) throws Exception {
    final AbstractButton b = findButtonByCommand(window.m_spm, command);
    assertNotNull(command, b);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  /**
   * Menus are searched in menu-bar order and depth first through submenus; the first match wins.
   */
  private static AbstractButton findCommand(String command) {
    JMenuBar bar = window.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      AbstractButton b = inMenu(bar.getMenu(i), command);
      if (b != null)
        return b;
    }
    return findButtonByCommand(window.getContentPane(), command);
  }

  /**
   * Matches the button's text exactly and clicks it later on the EDT.
   */
  private static void click(Container c, final String text) {
    final AbstractButton b = findButton(c, text);
    assertNotNull(text, b);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  private static void waitFor(String message) throws Exception {
    BehindTheCheck.waitFor(answerer, message);
  }

  /**
   * Gives up after 100 tries of 100 ms. The failure then lists the answerer's messages and the
   * classes of every showing window.
   */
  private static Window waitForWindow(Class type) throws Exception {
    Window found = BehindTheCheck.waitForWindow(type, 100);
    if (found != null)
      return found;
    String shown = "";
    Window[] ws = Window.getWindows();
    for (int i = 0; i < ws.length; i++)
      if (ws[i].isShowing())
        shown += ws[i].getClass().getName() + " ";
    throw new AssertionError(type.getName() + " not shown; messages " + answerer.seen + " showing " + shown);
  }

  /**
   * Answers modal dialogs: a message or option pane with its first button (recording its text), a
   * file chooser with {@link #file}, the save dialog with "Save As", the load dialog with
   * {@link #choice}.
   */
  static class Answerer extends BehindTheCheck.DialogAnswerer {
    /**
     * file and choice are set by the test thread and read by the answerer's thread. Each is used
     * once and reset to null.
     */
    volatile File file;
    volatile String choice;
    /** The option to pick, once, in place of the first button. */
    volatile String button;

    /**
     * Checks run in a fixed order: option pane, then file chooser (only while file is set), then
     * the save dialog, then the load dialog (only while choice is set). Any other dialog is left
     * alone and seen again on the next pass.
     */
    protected void answer(final JDialog d) {
      List panes = findAll(d, JOptionPane.class);
      List choosers = findAll(d, JFileChooser.class);
      if (!panes.isEmpty()) {
        JOptionPane pane = (JOptionPane) panes.get(0);
        String text = BehindTheCheck.messageText(d, pane);
        synchronized (this) {
          seen.add(text);
        }
        // By default the first button found depth first is used.
        AbstractButton b = (AbstractButton) findAll(d, AbstractButton.class).get(0);
        // The override applies only when this dialog has that button. Otherwise it waits for a
        // later pane.
        if (button != null && findButton(d, button) != null) {
          b = findButton(d, button);
          button = null;
        }
        invoke(b);
      }
      else if (!choosers.isEmpty() && file != null) {
        final JFileChooser fc = (JFileChooser) choosers.get(0);
        final File f = file;
        // file is cleared before the approval runs, so the next pass 100 ms later cannot answer
        // the same chooser again.
        file = null;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            fc.setSelectedFile(f);
            fc.approveSelection();
          }
        });
      }
      else if (d instanceof SaveOptionsDialog) {
        // the new name, typed when the dialog offers none
        javax.swing.JTextField name = (javax.swing.JTextField) findAll(d, javax.swing.JTextField.class).get(1);
        if (name.getText().trim().length() == 0)
          name.setText("Saved");
        invoke(findButton(d, "Save As"));
      }
      else if (d instanceof LoadDialog && choice != null) {
        final JList list = (JList) findAll(d, JList.class).get(0);
        final String c = choice;
        choice = null;
        final AbstractButton ok = findButton(d, "O.K.");
        // Selection and O.K. run in the same EDT task, so the entry is selected before the dialog
        // is confirmed.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            for (int i = 0; i < list.getModel().getSize(); i++)
              if (c.equals(list.getModel().getElementAt(i)))
                press(list, i);
            ok.doClick();
          }
        });
      }
    }

    private void invoke(final AbstractButton b) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          b.doClick();
        }
      });
      // The 200 ms pause gives the pane time to close before the next scan, which would otherwise
      // record the same message again.
      try {
        Thread.sleep(200);
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag so the run loop stops at its next check.
        interrupt();
      }
    }
  }
}
