/*
 * Exercises measurement handling in the main window by firing its menu commands the way a user
 * would and checking what reaches the measurement table, the store and the compare center. start
 * passes the licence check, opens the stores in a temporary directory and shows the window, which
 * every test then shares. fire posts a menu click with invokeLater, so the modal dialogs it raises
 * do not block the test thread, and an Answerer daemon thread finds each expected dialog by title
 * and replies to it. After an import, waitForNew waits for the table's spectra array to change
 * identity. Tests run in name order because d stores the measurement W-17, which e loads again.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;
import static lordano.ui.dialog.BehindTheCheck.findAll;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import VisualNumerics.math.Complex;
import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.chart.SpectraChartDataModel2D;
import lordano.utils.registry.Registration;
import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.MeasSpectraTableModel;

/**
 * Measurement data from the main window: import, export, save to the store and load
 * back, and the compare center, fired through the window's commands behind the licence check.
 * Modal dialogs are answered from another thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeasurementJobsTest {
  /**
   * Temporary directory returned by openStores; the test files are written here and stop deletes
   * it.
   */
  private static File dir;
  /**
   * One window for all tests, so each import replaces what the earlier tests left in its table.
   */
  private static TFCompanion window;

  @BeforeClass
  public static void start() throws Exception {
    // The registry set here stays in place for every test and is cleared again in stop.
    BehindTheCheck.passCheck("Administrator", new Registration());
    dir = BehindTheCheck.openStores("j19meas", false, BehindTheCheck.ALL_STORES, null);
    window = BehindTheCheck.showWindow(null);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Stores are closed before delete(dir) removes the directory that holds them.
    BehindTheCheck.closeStores();
    Handler.instance().setRegistry(null);
    BehindTheCheck.disposeAll();
    delete(dir);
  }

  /**
   * Writes four points: wavelengths 400 and 500 nm at 70° and 75°, with the third number on each
   * line being Psi. d shifts only the 70° Psi values, so d = 5 gives 35.5 and 37.5 instead of 30.5
   * and 32.5, and the points no longer match a d = 0 file.
   */
  private static File woollam(String name, double d) throws Exception {
    File file = new File(dir, name);
    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    w.write("test sample\nnm\nE 400.0 70.0 " + (30.5 + d) + " 120.25 0.01 0.02\n"
        + "E 500.0 70.0 " + (32.5 + d) + " 130.25 0.01 0.02\nE 400.0 75.0 35.5 110.25 0.01 0.02\n"
        + "E 500.0 75.0 36.5 111.25 0.01 0.02\n");
    // Closing flushes the writer before the window reads the file.
    w.close();
    return file;
  }

  @Test
  public void c_exportThenImportGivesTheSamePoints() throws Exception {
    importFile(woollam("sample.dat", 0.0));
    List original = points(window.getMeasTableModel().getSpectra());
    assertEquals(4, original.size());
    // Each of the 4 points shows as two table rows, 8 in all.
    assertEquals(8, window.getMeasTableModel().getRowCount());

    // text (comma) and XML, each written and read back through the window's commands
    String[][] formats = {{" Text(CVS format)", "Select File to Save", "Data Exported"},
        {"XML format", "Select Location to Save", "Measurement Exported"}};
    // Each formats row holds the format button text, the save chooser title and the confirmation
    // dialog title.
    for (int f = 0; f < formats.length; f++) {
      File out = new File(dir, "export" + f + (f == 0 ? ".txt" : ".xml"));
      // Picks the format, gives the chooser the output file, then presses OK on the confirmation.
      Answerer a = answer(new Object[] {"Export format", formats[f][0],
          formats[f][1], out, formats[f][2], "OK"});
      fire("exportdata");
      // finish blocks until every dialog has been answered, so the file is complete before its
      // length is checked.
      a.finish();
      assertTrue(out.length() > 0);
      // waitForNew detects the reload by a change in the array's identity, so the current array is
      // kept first.
      ElliSpectrum[] before = window.getMeasTableModel().getSpectra();
      // New Data makes the loaded file replace the table's spectra instead of adding to them.
      a = answer(new Object[] {"Load Measurement File", out, "Data loading option", "New Data"});
      fire("importdata");
      a.finish();
      waitForNew(before);
      // points rounds to thousandths, so the round trip through text or XML passes as long as
      // formatting keeps three decimals.
      assertEquals(original, points(window.getMeasTableModel().getSpectra()));
    }
  }

  @Test
  public void a_editedSdAndWeightOfARowBothReachTheSpectrum() throws Exception {
    importFile(woollam("edited.dat", 0.0));
    final MeasSpectraTableModel model = window.getMeasTableModel();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Table edits run on the event thread, and invokeAndWait returns only once both are
        // applied.
        model.setValueAt("0.05", 0, MeasSpectraTableModel.SD);
        model.setValueAt("3.0", 0, MeasSpectraTableModel.WEIGHT);
      }
    });
    // Both edits of row 0 must land on point 0 of the first spectrum, and neither may overwrite
    // the other.
    ElliSpectrum spectrum = model.getSpectra()[0];
    assertEquals(0.05, spectrum.getSD(0)[0], 1e-9);
    assertEquals(3.0, spectrum.getWeight(0)[0], 1e-9);
  }

  @Test
  public void d_savedDataIsLoadedBackFromTheStore() throws Exception {
    importFile(woollam("stored.dat", 0.0));
    List stored = points(window.getMeasTableModel().getSpectra());
    // The waferid element becomes the key under which savedata stores the measurement, checked
    // below as W-17.
    window.getWaferIdPanel().setXMLProperties("<attribute><waferid>W-17</waferid>"
        + "<lot>L1</lot><location><X>1.5</X><Y>2.0</Y></location></attribute>");
    Answerer a = answer(new Object[] {"Saved successfully", "OK"});
    fire("savedata");
    a.finish();
    assertNotNull(DbManager.instance().getItem(DbManager.MEASUREMENT, "W-17"));

    // another measurement replaces it in the window, then the side bar loads the stored one
    importFile(woollam("other.dat", 5.0));
    assertTrue(!stored.equals(points(window.getMeasTableModel().getSpectra())));
    final SidePanelMain bar = window.m_spm;
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Switches the side bar to its Measurements section, whose records are in list 3.
        findButton(bar, "Measurements", null).doClick();
        JList list = bar.getSpecifiedList(3);
        LordanoListModel model = (LordanoListModel) list.getModel();
        for (int i = 0; i < model.getSize(); i++) {
          if ("W-17".equals(model.getRecord(i)))
            list.setSelectedIndex(i);
        }
        // mes_load loads the selected W-17 record into the window.
        findButton(bar, null, "mes_load").doClick();
      }
    });
    assertEquals(stored, points(window.getMeasTableModel().getSpectra()));
    // The wafer id is restored together with the spectra.
    assertEquals("W-17", window.getWaferIdPanel().getID());
  }

  @Test
  public void b_fileOfNoKnownFormatIsReportedUnsupported() throws Exception {
    File junk = new File(dir, "notes.txt");
    Writer w = new OutputStreamWriter(new FileOutputStream(junk), "UTF-8");
    w.write("shopping list\nbread and milk\n");
    w.close();
    ElliSpectrum[] before = window.getMeasTableModel().getSpectra();
    Answerer a = answer(new Object[] {"Load Measurement File", junk,
        "Measurement File Error", "OK"});
    fire("importdata");
    a.finish();
    // a.text holds the label texts of the answered dialogs, including the error message.
    assertTrue(a.text.toString(), a.text.toString().indexOf("Unsupported Format") >= 0);
    // An unchanged array identity shows that the failed import left the table alone.
    assertTrue(before == window.getMeasTableModel().getSpectra());
  }

  /**
   * The compare center opened by reviewsimulations: the measurement stored by the test before added from the
   * Measurements tab, the difference of its two Psi series taken through the window's menu; the
   * chart worked on stays the selected tab. A right press on the stored record shows its summary.
   */
  @Test
  public void e_compareCenterDifferenceStaysOnTheSelectedChart() throws Exception {
    // reviewsimulations opens a separate frame, which waitWindow polls for.
    fire("reviewsimulations");
    final JFrame frame = (JFrame) waitWindow("Compare Data Center");
    final CompareDataPanel panel = (CompareDataPanel) findAll(frame, CompareDataPanel.class).get(0);
    final JTabbedPane[] charts = new JTabbedPane[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        LordanoListModel m = (LordanoListModel) panel.lst_Measurements.getModel();
        for (int i = 0; i < m.getSize(); i++) {
          if ("W-17".equals(m.getRecord(i)))
            panel.lst_Measurements.setSelectedIndex(i);
        }
        // Tab 2 of the source pane is where the measurement list is added from.
        panel.tbp_Source.setSelectedIndex(2);
        panel.btn_Add.doClick();
        // Removing the source pane from all the frame's tabbed panes leaves the chart pane first.
        List tabs = findAll(frame, JTabbedPane.class);
        tabs.remove(panel.tbp_Source);
        charts[0] = (JTabbedPane) tabs.get(0);
        charts[0].setSelectedIndex(charts[0].indexOfTab(ElliDerivConstants.PSI_LBL));
      }
    });
    // Selection dialog: both series are ticked, then OK.
    Answerer a = answer(new Object[] {"Selection", new boolean[] {true, true}});
    // invokeLater rather than invokeAndWait, because Difference opens a modal dialog that only the
    // Answerer thread can close.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        findButton(frame.getJMenuBar().getMenu(2).getPopupMenu(), "Difference", null).doClick();
      }
    });
    a.finish();
    // An empty task on the event queue lets pending events finish before the chart state is read.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    assertEquals(ElliDerivConstants.PSI_LBL, charts[0].getTitleAt(charts[0].getSelectedIndex()));
    Spectra2DChart psi = CompareDataCntl.instance().getChart(ElliDerivConstants.PSI_LBL);
    String[] series = psi.getSeriesNames(20);
    // Two Psi series (70° and 75°) plus their difference.
    assertEquals(3, series.length);
    AbstractSpecDataModel dif = ((SpectraChartDataModel2D) psi.getSeries(series[2])).getModel();
    // At 400 nm the difference is 30.5 − 35.5 = −5, and at 500 nm it is 32.5 − 36.5 = −4.
    assertEquals(30.5 - 35.5, dif.getYValueAt(0).doubleValue(), 1e-6);
    assertEquals(32.5 - 36.5, dif.getYValueAt(1).doubleValue(), 1e-6);

    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        JList list = panel.lst_Measurements;
        // A right-button press and release at (5,5), both flagged as popup triggers, show the
        // record summary.
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true,
            MouseEvent.BUTTON3));
        // Closes the dialog the right press opened, so no window remains for later tests.
        CompareDataCntl.instance().closePlotDialog();
      }
    });
  }

  /** A 2-point transmittance spectrum with Tp, Ts and T selected shows one row per parameter. */
  @Test
  public void f_transmittanceWithThreeParametersShowsEachOnItsRow() throws Exception {
    // Two wavelengths times three selected parameters give 6 rows, and row r shows params[r % 3],
    // so row 4 shows Ts.
    final ElliSpectrum t = new ElliSpectrum();
    t.setValueType(ElliDerivConstants.T_LBL);
    t.m_type = "Wavelength";
    t.setFixedVarType("Angle");
    t.setFixedVarValue(new Angle(Angle.DEGREE, 0.0));
    Vector params = new Vector();
    params.add(ElliDerivConstants.TP_LBL);
    params.add(ElliDerivConstants.TS_LBL);
    params.add(ElliDerivConstants.T_LBL);
    t.setSelectParam(params);
    for (int i = 0; i < 2; i++)
      t.addPoint(new Wavelength(Wavelength.NM, 400.0 + 100 * i), new ElliVariable(
          new Transmittance(Transmittance.Tp, new Complex(0.8)),
          new Transmittance(Transmittance.Ts, new Complex(0.7))));
    final MeasSpectraTableModel model = window.getMeasTableModel();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        model.setSpectra(new ElliSpectrum[] {t});
      }
    });
    assertEquals(6, model.getRowCount());
    for (int r = 0; r < 6; r++)
      assertEquals(params.get(r % 3), model.getValueAt(r, MeasSpectraTableModel.PARAMETER));
  }

  /** A hand-entered row, once turned into a spectrum, takes a later wavelength edit. */
  @Test
  public void g_wavelengthEditOfAConvertedHandRowReachesItsPoint() throws Exception {
    importFile(woollam("hand.dat", 0.0));
    final MeasSpectraTableModel model = window.getMeasTableModel();
    // The hand row is appended after the 8 file rows, so its index is the old row count.
    final int row = model.getRowCount();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        model.addRow();
        model.setValueAt("600", row, MeasSpectraTableModel.WAVELENGTH);
        model.setValueAt("65", row, MeasSpectraTableModel.AOI);
        model.setValueAt(ElliDerivConstants.PSI_LBL, row, MeasSpectraTableModel.PARAMETER);
        model.setValueAt("40", row, MeasSpectraTableModel.VALUE);
        model.setValueAt(Boolean.TRUE, row, MeasSpectraTableModel.USE);
        // getSpectra converts the completed hand row into its own spectrum before the wavelength
        // is edited.
        model.getSpectra();
        model.setValueAt("610", row, MeasSpectraTableModel.WAVELENGTH);
        model.getSpectra();
      }
    });
    ElliSpectrum[] spectra = model.getSpectra();
    // The file's 70° and 75° points form two spectra, and the 65° hand row forms the third.
    assertEquals(3, spectra.length);
    assertEquals(610.0, spectra[2].getVarObject(0).getValue1(Wavelength.NM), 1e-9);
  }

  /**
   * Polls every 50 ms for up to 10 s for a showing JFrame with exactly this title, and fails with
   * an AssertionError otherwise.
   */
  private static Window waitWindow(String title) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      Window[] ws = Window.getWindows();
      for (int i = 0; i < ws.length; i++) {
        if (ws[i].isShowing() && ws[i] instanceof JFrame && title.equals(((JFrame) ws[i]).getTitle()))
          return ws[i];
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no window " + title);
  }

  /** importdata with the given file; replaces what the table holds. */
  private static void importFile(File file) throws Exception {
    ElliSpectrum[] before = window.getMeasTableModel().getSpectra();
    // With an empty table no loading-option dialog appears, so only the file chooser is answered.
    Answerer a = before == null ? answer(new Object[] {"Load Measurement File", file})
        : answer(new Object[] {"Load Measurement File", file, "Data loading option", "New Data"});
    fire("importdata");
    a.finish();
    waitForNew(before);
  }

  /**
   * Waits up to 20 s for the array to change but does not fail on timeout; the caller's later
   * assertions catch that.
   */
  private static void waitForNew(ElliSpectrum[] before) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (window.getMeasTableModel().getSpectra() == before && System.currentTimeMillis() < end)
      Thread.sleep(50);
    // the loader finishes the charts on the event thread
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  /** "wavelength angle Psi Delta" of every point of the spectra, in table order. */
  private static List points(ElliSpectrum[] spectra) {
    // Each point becomes a string of four values rounded to thousandths (30.5 becomes 30500), so
    // List.equals compares values and order.
    List all = new ArrayList();
    for (int s = 0; s < spectra.length; s++) {
      for (int i = 0; i < spectra[s].getSize(); i++) {
        ElliVariable v = (ElliVariable) spectra[s].getValueObject(i);
        all.add(Math.round(spectra[s].getVarObject(i).getValue1(1) * 1000) + " "
            + Math.round(spectra[s].getFixedVarValue().getValue1(1) * 1000) + " "
            + Math.round(v.getValue(7).getValue2() * 1000) + " "
            + Math.round(v.getValue(6).getValue2() * 1000));
      }
    }
    return all;
  }

  /** Clicks the menu item of the command on the event thread, as the user does. */
  private static void fire(final String command) {
    // Posted with invokeLater so the test thread stays free; the search runs through every menu's
    // popup by action command, and the exception is thrown on the event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JMenuBar bar = window.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
          AbstractButton b = findButton(bar.getMenu(m).getPopupMenu(), null, command);
          if (b != null) {
            b.doClick();
            return;
          }
        }
        throw new IllegalStateException("no menu item " + command);
      }
    });
  }

  /**
   * Answers dialogs in turn: pairs of dialog title and answer, a File for a file chooser or the
   * text of the button to press. The texts of the answered dialogs are kept.
   */
  private static Answerer answer(Object[] steps) {
    // A daemon thread, so an Answerer still waiting does not keep the JVM alive.
    Answerer a = new Answerer(steps);
    a.setDaemon(true);
    a.start();
    return a;
  }

  static class Answerer extends Thread {
    final Object[] steps;
    final StringBuffer text = new StringBuffer();
    /**
     * Number of title/answer pairs handled; finish reads it from the test thread.
     */
    volatile int done;

    Answerer(Object[] steps) {
      super("Java answerer");
      this.steps = steps;
    }

    void finish() throws InterruptedException {
      join(30000);
      // Waits up to 30 s, then requires every pair answered and reports the collected dialog texts
      // if not.
      assertEquals("dialogs answered: " + text, steps.length / 2, done);
    }

    public void run() {
      long end = System.currentTimeMillis() + 30000;
      // Only the next expected title is searched for, and the loop breaks after a matching dialog
      // whether or not the reply worked, so a failed reply is retried on the next poll.
      while (done < steps.length / 2 && System.currentTimeMillis() < end) {
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
          if (ws[i] instanceof JDialog && ws[i].isShowing()
              && steps[2 * done].equals(((JDialog) ws[i]).getTitle())) {
            if (reply((JDialog) ws[i], steps[2 * done + 1]))
              done++;
            break;
          }
        }
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException e) {
          return;
        }
      }
    }

    private boolean reply(JDialog d, final Object answer) {
      // Labels are recorded before the reply is attempted, so a dialog that is retried adds its
      // text again.
      List labels = findAll(d, JLabel.class);
      for (int i = 0; i < labels.size(); i++)
        text.append(((JLabel) labels.get(i)).getText()).append('\n');
      if (answer instanceof boolean[]) {
        // a check box selection: tick as given, then OK
        List boxes = findAll(d, JCheckBox.class);
        for (int i = 0; i < boxes.size(); i++)
          ((JCheckBox) boxes.get(i)).setSelected(i < ((boolean[]) answer).length
              && ((boolean[]) answer)[i]);
        // After ticking the boxes, the dialog is answered with its OK button.
        return reply(d, "OK");
      }
      // A String answer names a button by its text; any other answer is a File for the first file
      // chooser. When neither is there yet, false makes the caller poll again.
      final AbstractButton b = answer instanceof String ? findButton(d, (String) answer, null) : null;
      final List choosers = findAll(d, JFileChooser.class);
      if (b == null && choosers.isEmpty())
        return false;
      // reply runs off the event thread, so the click or approval is posted to it.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (b != null) {
            b.doClick();
          }
          else {
            JFileChooser fc = (JFileChooser) choosers.get(0);
            fc.setSelectedFile((File) answer);
            fc.approveSelection();
          }
        }
      });
      // wait until the dialog has gone
      long end = System.currentTimeMillis() + 5000;
      // Waits up to 5 s for the dialog to hide, but returns true either way, so a dialog that
      // stays open still counts as answered.
      while (d.isShowing() && System.currentTimeMillis() < end) {
        try {
          Thread.sleep(20);
        }
        catch (InterruptedException e) {
          return true;
        }
      }
      return true;
    }
  }

  /**
   * A null text or command matches any button, and the first match in findAll order wins.
   */
  private static AbstractButton findButton(Container c, String text, String command) {
    List all = findAll(c, AbstractButton.class);
    for (int i = 0; i < all.size(); i++) {
      AbstractButton b = (AbstractButton) all.get(i);
      if ((text == null || text.equals(b.getText()))
          && (command == null || command.equals(b.getActionCommand())))
        return b;
    }
    return null;
  }
}
