/*
 * Runs the production batch and the multi-sample fit end to end from the main window. start passes
 * the licence check at enterprise level and opens all stores in a temporary directory. It saves
 * three starting stacks, writes two simulated measurement files for thicknesses 500 and 650 into a
 * mes subdirectory, records that directory in the current cache and shows the window. Each test
 * opens its frame through the menu and drives controls on the event thread. Before each click that
 * opens a modal dialog, it starts an Answer thread that polls for the dialog's title, clicks its
 * button or approves its file, and adds the title to the shared seen list. Timeout errors print
 * that list. The tests then check that the fits recover the simulated thicknesses, that the oxide
 * index is shared, and that the CSV export has the expected rows.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;
import static lordano.ui.dialog.BehindTheCheck.findAll;
import static lordano.ui.dialog.BehindTheCheck.findButton;

import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.BatchTableModel;

/**
 * Production batch (batch) and multi-sample fit (multi_calc) run from the main window behind the
 * licence check, on measurements simulated from oxide-on-silicon stacks.
 */
public class BatchJobsTest {
  /**
   * This temporary directory holds the stores, the measurements and the exported file. stop
   * deletes it.
   */
  private static File dir;
  /**
   * The two simulated measurement files are written to this directory.
   */
  private static File mesDir;
  private static TFCompanion window;
  /**
   * Holds the title of every dialog an Answer thread has handled. It is shared across those
   * threads, guarded by synchronizing on the list itself, and included in timeout messages.
   */
  private static final List seen = new ArrayList();

  @BeforeClass
  public static void start() throws Exception {
    BehindTheCheck.passCheck("Administrator",
        BehindTheCheck.registration(ConfigurationManager.ENTERPRISE_LEVEL));
    dir = BehindTheCheck.openStores("j24batch", false, BehindTheCheck.ALL_STORES, null);
    // starting guesses: the batch stack, and two samples whose oxide index is also fitted
    save(stack("oxide", 575.0, false));
    save(stack("sampleA", 550.0, true));
    save(stack("sampleB", 600.0, true));
    // measurements, in the directory the batch lists first
    mesDir = new File(dir, "mes");
    mesDir.mkdirs();
    measure("m500.dat", 500.0);
    measure("m650.dat", 650.0);
    CacheMgr.instance().getCurrentCache().addCacheRecord(7, "batch_mes_dir", mesDir.getPath());

    // The main window opens over a start stack of thickness 500.
    window = BehindTheCheck.showWindow(stack("start", 500.0, false));
  }

  @AfterClass
  public static void stop() throws Exception {
    // All windows are disposed before the stores are closed and the directory is deleted.
    BehindTheCheck.disposeAll();
    BehindTheCheck.closeStores();
    Handler.instance().setRegistry(null);
    delete(dir);
  }

  /** Oxide (Cauchy) on silicon; the thickness is fitted, the index N0 too if fitIndex. */
  private static FilmStack stack(String name, double thickness, boolean fitIndex) {
    // With fitIndex, N0 starts at 1.48 and is fitted. Without it, N0 stays fixed at 1.46, the
    // value the simulated measurements use, so the multi-sample fit should move N0 from 1.48 back
    // to about 1.46.
    Cauchy oxide = new Cauchy(2, fitIndex ? 1.48 : 1.46, 0.004, 0.0);
    oxide.setName("oxide");
    oxide.getParameter(Cauchy.N0).setCalculate(fitIndex);
    FilmStack flm = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
    flm.addLayer(new Homogen(oxide, thickness));
    // In every stack, the layer thickness is both fitted and displayed.
    flm.getLayer(0).getThicknessParam().setCalculate(true);
    flm.getLayer(0).getThicknessParam().setDisplayed(true);
    flm.setName(name);
    return flm;
  }

  private static void save(FilmStack flm) {
    // saveItem and commit are both expected to return 0, so a failed setup stops here rather than
    // later in a test.
    assertEquals(0, DbManager.instance().saveItem(DbManager.FILMSTACK, flm.getName(), flm, ""));
    assertEquals(0, DbManager.instance().commit(DbManager.FILMSTACK));
  }

  /** Psi and Delta at 70 degrees, 400-800 nm, with a little noise, as a Woollam file. */
  private static void measure(String file, double thickness) throws Exception {
    FilmStack flm = stack("sim", thickness, false);
    FilmStack.Results res = new FilmStack.Results();
    // The fixed seed 11 gives the same noise on every run, and both files get the same noise
    // sequence.
    Random rnd = new Random(11);
    Angle aoi = new Angle(1, 70.0);
    StringBuffer text = new StringBuffer("simulated\nnm\n");
    // This covers 41 wavelengths, from 400 to 800 nm in steps of 10.
    for (int i = 0; i <= 40; i++) {
      Wavelength w = new Wavelength(1, 400.0 + 10.0 * i);
      flm.evaluate(res, w, aoi);
      double psi = new ElliPt(res.getrp(), res.getrs(), ElliPt.PSI, aoi, w).getValue();
      double del = new ElliPt(res.getrp(), res.getrs(), ElliPt.DEL, aoi, w).getValue();
      // Each data line holds the wavelength, the angle 70.0, Psi and Delta with Gaussian noise of
      // 0.01 and 0.02, and then the constants 0.01 and 0.02.
      text.append("E " + w.getValue(1) + " 70.0 " + (psi + 0.01 * rnd.nextGaussian()) + " "
          + (del + 0.02 * rnd.nextGaussian()) + " 0.01 0.02\n");
    }
    FileWriter fw = new FileWriter(new File(mesDir, file));
    fw.write(text.toString());
    fw.close();
  }

  @Test
  public void batchFitsEachMeasurementAndExportsThem() throws Exception {
    final JFrame prep = (JFrame) openFromMenu("batch", "BatchPrepareDialog");
    // The match table is reached through its private field, because the frame exposes it no other
    // way.
    final JTable match = (JTable) field(prep, "tbl_match");
    final BatchTableModel model = (BatchTableModel) match.getModel();
    // Each list is found by an entry it holds rather than by its position in the frame.
    final JList meas = listHolding(prep, "m500.dat");
    final JList films = listHolding(prep, "oxide");

    // the harmless mistake: Run while no row is checked, and a row added leaves them so
    onEdt(new Runnable() {
      // Column 1 is cleared on every row, and then the add-row item is fired.
      public void run() {
        for (int i = 0; i < model.getRowCount(); i++)
          model.setValueAt(Boolean.FALSE, i, 1);
        ((AbstractButton) field(prep, "mi_tblAddRow")).doClick();
      }
    });
    // The added row still leaves row 0 unchecked, so Start meets a table with nothing checked.
    assertEquals(Boolean.FALSE, model.getValueAt(0, 1));
    // The Answer thread is started before the click, so it is already polling when the modal
    // message opens.
    Answer notSet = answer("Data is NOT set", "OK", null);
    click(findButton(prep, "Start"));
    notSet.join(10000);
    assertTrue(notSet.seen);

    // two measurements, the filmstack copied to both rows
    press(meas, "m500.dat");
    onEdt(new Runnable() {
      public void run() {
        // After the real press on m500.dat, both measurements are selected directly and added.
        meas.setSelectedIndices(new int[] {indexOf(meas, "m500.dat"), indexOf(meas, "m650.dat")});
        ((AbstractButton) field(prep, "btn_addMat")).doClick();
        films.setSelectedIndex(indexOf(films, "oxide"));
        findButton(prep, "AddForAll").doClick();
      }
    });
    // Column 3 holds the stack, and each row must now hold a FilmStack.
    assertTrue(model.getElementAt(0, 3) instanceof FilmStack);
    assertTrue(model.getElementAt(1, 3) instanceof FilmStack);
    // the empty rows below them, the added one too, are trimmed
    assertEquals(2, model.getRowCount());

    click(findButton(prep, "Start"));
    final JDialog run = (JDialog) waitForWindow(JDialog.class, "BatchRunDialog- Run calculations and review results");
    // This waits up to 60 s for the completion label in the run dialog.
    findLabel(run, "Calculation Completed");
    // This empty invokeAndWait lets events queued before it run before the statistics table is
    // read.
    onEdt(new Runnable() {
      public void run() {
      }
    });
    JTable stats = (JTable) findAll(run, JTable.class).get(0);
    assertEquals("1_Thickness_oxide", stats.getValueAt(0, 0));
    // Column 4 holds "min/max". The two fitted thicknesses must give 500 and 650, each within 1.
    String[] minMax = String.valueOf(stats.getValueAt(0, 4)).split("/");
    assertEquals(500.0, Double.parseDouble(minMax[0]), 1.0);
    assertEquals(650.0, Double.parseDouble(minMax[1]), 1.0);

    // Export: file name, file type, then the confirmation
    File out = new File(dir, "batch.csv");
    // All three Answer threads start together and each waits only for its own title, so they
    // answer the dialogs in whatever order they appear.
    Answer file = answer("Saving Batch Calculation Results", null, out);
    Answer type = answer("Export file type selection", "CSV", null);
    Answer done = answer("Exported Successfully", "OK", null);
    click(findButton(run, "Export"));
    // Only the last dialog is joined. The seen flags then show that the file and type dialogs were
    // answered too.
    done.join(20000);
    assertTrue(file.seen && type.seen && done.seen);
    String text = new String(Files.readAllBytes(out.toPath()));
    // one row per measurement with its thickness
    assertTrue(text, text.matches("(?s).*\\nm500\\.dat *, *500\\.0 .*"));
    assertTrue(text, text.matches("(?s).*\\nm650\\.dat *, *650\\.0 .*"));
    // the summary: S.D.% is 100 * S.D. / mean (106.07 / 575.03), in as many columns as a data row
    assertTrue(text, text.matches("(?s).*\\nS\\.D\\.% : *, *18\\.4\\d* .*"));
    // replaceAll leaves only the captured Average line. If the pattern does not match, the whole
    // text is returned unchanged and the column count below fails.
    String average = text.replaceAll("(?s).*\\n(Average:[^\\n]*)\\n.*", "$1");
    String row = text.replaceAll("(?s).*\\n(m500\\.dat[^\\n]*)\\n.*", "$1");
    // The limit -1 keeps trailing empty fields, so empty trailing columns count in both lines.
    assertEquals(text, row.split(",", -1).length, average.split(",", -1).length);
    // Only the run dialog may still be showing; any other open message fails the test.
    noOtherDialog();
    onEdt(new Runnable() {
      public void run() {
        run.dispose();
        prep.dispose();
      }
    });
  }

  @Test
  public void multiSampleFitSharesTheLinkedMaterial() throws Exception {
    final JFrame multi = (JFrame) openFromMenu("multi_calc", "Multi-Experiment dialog");
    final JTabbedPane tabs = (JTabbedPane) findAll(multi, JTabbedPane.class).get(0);
    final JFileChooser chooser = (JFileChooser) findAll(multi, JFileChooser.class).get(0);
    onEdt(new Runnable() {
      public void run() {
        // Tab 2 is shown so that the chooser's directory can be set to the measurements, and then
        // tab 0 is shown again.
        tabs.setSelectedIndex(2);
        chooser.setCurrentDirectory(mesDir);
        tabs.setSelectedIndex(0);
      }
    });
    final JList meas = listHolding(multi, "m500.dat");
    final JList films = listHolding(multi, "sampleA");
    final JTable match = (JTable) findAll(multi, JTable.class).get(0);
    final BatchTableModel model = (BatchTableModel) match.getModel();
    // sample A: measurement then filmstack; sample B: filmstack then measurement
    press(meas, "m500.dat");
    click(findButton(multi, "Add Data"));
    press(films, "sampleA");
    click(findButton(multi, "Add"));
    press(films, "sampleB");
    click(findButton(multi, "Add"));
    press(meas, "m650.dat");
    click(findButton(multi, "Add Data"));
    // Both rows must be checked in column 1.
    assertEquals(Boolean.TRUE, model.getElementAt(0, 1));
    assertEquals(Boolean.TRUE, model.getElementAt(1, 1));
    // These stack objects are kept, because the assertions after the run read the fitted values
    // from them.
    final FilmStack a = (FilmStack) model.getElementAt(0, 3);
    final FilmStack b = (FilmStack) model.getElementAt(1, 3);

    // link the oxide of both samples
    final JList links = (JList) findAll((Container) tabs.getComponentAt(1), JList.class).get(0);
    onEdt(new Runnable() {
      public void run() {
        tabs.setSelectedIndex(1);
        links.setSelectedIndices(new int[] {0, 1});
        findButton(multi, "Link Materials").doClick();
        tabs.setSelectedIndex(0);
      }
    });
    // assertSame means both materials now hold one Parameter object, so a single fitted N0 serves
    // both samples.
    assertSame(((Cauchy) a.getLayer(0).getMaterial()).getParameter(Cauchy.N0),
        ((Cauchy) b.getLayer(0).getMaterial()).getParameter(Cauchy.N0));

    Answer done = answer("Calculation completed", "OK", null);
    click(findButton(multi, "Start Calculation"));
    // The fit may take up to 60 s before its completion dialog shows.
    done.join(60000);
    assertTrue(done.seen);
    assertEquals(500.0, a.getLayer(0).getThickness(), 1.0);
    assertEquals(650.0, b.getLayer(0).getThickness(), 1.0);
    Parameter n0 = ((Cauchy) a.getLayer(0).getMaterial()).getParameter(Cauchy.N0);
    // Both samples started N0 at 1.48, and the shared fit must bring it within 0.002 of the
    // simulated 1.46.
    assertEquals(1.46, n0.getValue(), 0.002);
    // one cache record per measurement
    assertNotNull(CacheMgr.instance().getCurrentCache().getRecord(1, "m500.dat"));
    assertNotNull(CacheMgr.instance().getCurrentCache().getRecord(1, "m650.dat"));
    noOtherDialog();
    onEdt(new Runnable() {
      public void run() {
        multi.dispose();
      }
    });
  }

  // ------------------------------------------------------------------ helpers

  /** Fires the menu command through the window's dispatcher and waits for the frame. */
  private static Window openFromMenu(final String command, String title) throws Exception {
    // The item must be enabled. It is then clicked through click, so a window it opens does not
    // block.
    final JMenuItem item = findMenuItem(command);
    assertTrue(item.isEnabled());
    click(item);
    return waitForWindow(JFrame.class, title);
  }

  /**
   * Only the direct items of each top-level menu are searched. getItem can return null for entries
   * that are not menu items, such as separators.
   */
  private static JMenuItem findMenuItem(String command) {
    for (int m = 0; m < window.getJMenuBar().getMenuCount(); m++) {
      javax.swing.JMenu menu = window.getJMenuBar().getMenu(m);
      for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
        if (menu.getItem(i) != null && command.equals(menu.getItem(i).getActionCommand()))
          return menu.getItem(i);
      }
    }
    throw new AssertionError("no menu item " + command);
  }

  /**
   * This polls every 50 ms for up to 30 s and matches the exact title. The error lists the dialogs
   * answered so far.
   */
  private static Window waitForWindow(Class type, String title) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      Window[] all = Window.getWindows();
      for (int i = 0; i < all.length; i++) {
        if (type.isInstance(all[i]) && all[i].isShowing() && title.equals(titleOf(all[i])))
          return all[i];
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no window " + title + ", seen " + seen);
  }

  /** No message is left open (modal dialogs of the job excepted). */
  private static void noOtherDialog() {
    // Any showing JDialog whose title does not start with BatchRunDialog fails the test.
    // String.valueOf covers a null title.
    Window[] all = Window.getWindows();
    for (int i = 0; i < all.length; i++) {
      if (all[i] instanceof JDialog && all[i].isShowing()
          && !String.valueOf(titleOf(all[i])).startsWith("BatchRunDialog"))
        throw new AssertionError("dialog left open: " + titleOf(all[i]));
    }
  }

  /**
   * Only JDialog and JFrame titles are read; any other window gives null.
   */
  private static String titleOf(Window w) {
    return w instanceof JDialog ? ((JDialog) w).getTitle()
        : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
  }

  /**
   * This polls every 100 ms for up to 60 s for a label with exactly this text.
   */
  private static JLabel findLabel(Container c, String text) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      List all = findAll(c, JLabel.class);
      for (int i = 0; i < all.size(); i++) {
        if (text.equals(((JLabel) all.get(i)).getText()))
          return (JLabel) all.get(i);
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no label " + text + ", seen " + seen);
  }

  /** Clicks later on the event thread, so that a modal dialog it opens does not block the test. */
  private static void click(final AbstractButton b) throws Exception {
    assertNotNull(b);
    // The empty invokeAndWait below returns only after the click has been dispatched. When that
    // click opens a modal dialog, the dialog's own event loop still runs the empty task, so the
    // test is not held.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
    onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  /** A mouse press on the row, as the user selects a list entry. */
  private static void press(final JList list, final String name) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        // The press lands 2 pixels inside the row's top-left corner, so the list's mouse handling
        // selects that row.
        Point p = list.indexToLocation(indexOf(list, name));
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
            MouseEvent.BUTTON1_MASK, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1));
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
            MouseEvent.BUTTON1_MASK, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1));
      }
    });
  }

  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  private static JList listHolding(Container c, String entry) {
    List all = findAll(c, JList.class);
    for (int i = 0; i < all.size(); i++) {
      if (indexOf((JList) all.get(i), entry) != -1)
        return (JList) all.get(i);
    }
    throw new AssertionError("no list with " + entry);
  }

  /**
   * Entries may be JLabels, whose text is compared, or other objects, compared through
   * String.valueOf. The method returns -1 when nothing matches.
   */
  private static int indexOf(JList list, String entry) {
    for (int i = 0; i < list.getModel().getSize(); i++) {
      Object o = list.getModel().getElementAt(i);
      String s = o instanceof JLabel ? ((JLabel) o).getText() : String.valueOf(o);
      if (entry.equals(s))
        return i;
    }
    return -1;
  }

  /** Answers the dialog of the given title: clicks the button, or approves the file. */
  private static Answer answer(String title, String button, File file) {
    Answer a = new Answer(title, button, file);
    // The thread is a daemon, so an Answer still waiting after a failed test does not keep the JVM
    // alive.
    a.setDaemon(true);
    a.start();
    return a;
  }

  static class Answer extends Thread {
    final String title;
    final String button;
    final File file;
    /**
     * The flag is volatile because the answer thread sets it and the test thread reads it.
     */
    volatile boolean seen;

    Answer(String title, String button, File file) {
      super("answer " + title);
      this.title = title;
      this.button = button;
      this.file = file;
    }

    /**
     * This polls for up to 60 s. On the first showing JDialog with the title, it records the
     * title, queues the answer on the event thread, waits until the dialog hides, and then ends so
     * that join returns.
     */
    public void run() {
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end) {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
          if (windows[i] instanceof JDialog && windows[i].isShowing()
              && title.equals(((JDialog) windows[i]).getTitle())) {
            synchronized (BatchJobsTest.seen) {
              BatchJobsTest.seen.add(title);
            }
            final Container dlg = (Container) windows[i];
            // The flag is set before the answer is queued, so it holds even if the dialog's button
            // opens another modal dialog.
            seen = true;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (file != null) {
                  // Approving the chooser with the given file replaces typing a name in the save
                  // dialog.
                  JFileChooser fc = (JFileChooser) findAll(dlg, JFileChooser.class).get(0);
                  fc.setSelectedFile(file);
                  fc.approveSelection();
                }
                else
                  findButton(dlg, button).doClick();
              }
            });
            // Because the thread waits here until the dialog is gone, a returned join means the
            // dialog has closed, unless the 60 s ran out.
            while (dlg.isShowing() && System.currentTimeMillis() < end)
              pause();
            return;
          }
        }
        pause();
      }
    }
  }

  /**
   * An interrupt during the 50 ms sleep is rethrown unchecked, which ends the polling thread.
   */
  private static void pause() {
    try {
      Thread.sleep(50);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The field is looked up on the runtime class itself only, and any reflection failure is
   * rethrown unchecked.
   */
  private static Object field(Object target, String name) {
    try {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
