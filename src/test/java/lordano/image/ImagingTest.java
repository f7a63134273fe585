/*
 * Drives the imaging dialog through its menus and buttons. start brings the application up in a
 * temporary directory the way main does after the licence check, opens the dialog from the
 * image_calc menu item, and keeps it for every test; stop disposes the dialog and the window and
 * closes the stores. The tests write TIFF and text maps into that directory and hand them to
 * processFile. They then poll the ImageReviewCntl singleton, with timeouts, until a map, the
 * current image, a saved file or a result appears. The last test builds Psi and Delta maps from a
 * filmstack model and checks that the calculation recovers each region's thickness.
 */
package lordano.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.findButton;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.ui.dialog.BehindTheCheck;
import lordano.ui.dialog.TFCMain;
import lordano.ui.dialog.TFCompanion;

/**
 * The imaging dialog opened by image_calc of the main window started behind the licence check:
 * import of image files, saving in another format, contrast enhancement and the calculation of a
 * thickness map over two regions.
 */
public class ImagingTest {
  /**
   * Wavelength in nm and angle of incidence in degrees. Both are written into the headers of the
   * generated maps and used to compute their values.
   */
  private static final double WAVELENGTH = 632.8;
  private static final double ANGLE = 70.0;
  private static File dir;
  /**
   * Set by start to the showing ImageReviewDialog found among all windows. Every test uses this
   * one dialog, so a test that closes it breaks the rest.
   */
  private static ImageReviewDialog dialog;
  private static TFCompanion window;

  @BeforeClass
  public static void start() throws Exception {
    dir = Files.createTempDirectory("h25img").toFile();
    // Order matters: the seed goes into dir before the stores are moved there and created.
    BehindTheCheck.copySeed(dir);
    // what main does once the licence check has passed
    BehindTheCheck.passCheck("Administrator", null);
    BehindTheCheck.moveStoresTo(dir);
    BehindTheCheck.createStores(new String[] {DbManager.MATERIAL, DbManager.FILMSTACK});
    final TFCMain app = new TFCMain();
    app.doStart();
    window = BehindTheCheck.showWindow(app.getFilmstack());
    // messages are not shown, so a failing step cannot block the test
    Handler.instance().setHeadlessMode(true);
    // Records dir under image_dir in the current cache before the dialog is opened.
    CacheMgr.instance().getCurrentCache().addCacheRecord(7, "image_dir", dir.getPath());

    // Actions > Image Calculation Dialog
    final AbstractButton item = findItem(window.getJMenuBar(), "image_calc");
    assertNotNull(item);
    // doClick runs on the event thread. invokeAndWait returns only after the action has run, so
    // the dialog can be looked up right after.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        item.doClick();
      }
    });
    // The dialog is found by type among all windows. Only a showing one counts, so a disposed
    // window is skipped.
    Window[] ws = Window.getWindows();
    for (int i = 0; i < ws.length; i++)
      if (ws[i] instanceof ImageReviewDialog && ws[i].isShowing()) dialog = (ImageReviewDialog) ws[i];
    assertNotNull(dialog);
  }

  @AfterClass
  public static void stop() throws Exception {
    Handler.instance().setHeadlessMode(false);
    // Disposal happens on the event thread. dialog is null if start failed before finding it.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        if (dialog != null) dialog.dispose();
        window.dispose();
      }
    });
    ImageReviewCntl.kill();
    BehindTheCheck.closeStores();
  }

  /** Void / n=1.46 layer / n=3.88-0.02i substrate, the layer thickness (Angstrom) calculated. */
  private static FilmStack stack(double thickness) {
    FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
    fs.setName("oxide");
    fs.addLayer(new Homogen(new NoDispRI(1.46, 0.0), thickness));
    // Flags the thickness parameter for calculation, both in the model that makes the maps and in
    // the stack the calculation uses.
    thickness(fs).setCalculate(true);
    return fs;
  }

  private static Parameter thickness(FilmStack fs) {
    for (Enumeration e = fs.parameters(); e.hasMoreElements();) {
      Parameter p = (Parameter) e.nextElement();
      // Returns the first parameter whose name ends in Thickness, or null if the stack has none.
      if (p.getName().endsWith("Thickness")) return p;
    }
    return null;
  }

  @Test
  public void importedImageShowsItsPixelsAndSurvivesSavingAsPng() throws Exception {
    ByteProcessor bp = new ByteProcessor(20, 10);
    for (int y = 0; y < 10; y++)
      for (int x = 0; x < 20; x++) bp.set(x, y, (x * 7 + y * 13) % 256);
    File tif = new File(dir, "pattern.tif");
    assertTrue(new FileSaver(new ImagePlus("pattern", bp)).saveAsTiff(tif.getPath()));

    dialog.processFile(tif);
    ImagePlusEigen image = waitForMap("pattern");
    // Waiting until the image is current, and then for the event queue to drain, lets its panel be
    // shown before isShowing is checked.
    waitForCurrent(image);
    assertSamePixels(bp, image.getProcessor());
    assertTrue(image.getImagePanel().isShowing());

    // File > SaveAs > PNG with the file chooser answered, then the saved file opened again
    File png = new File(dir, "pattern2.png");
    // Started before the click so it is already watching when the chooser opens. clickMenu posts
    // the click with invokeLater, so this thread is not held while the chooser is open.
    Thread answer = answerFileChooser(png);
    clickMenu("png");
    // join waits at most 20 s; waitFor then checks the file itself.
    answer.join(20000);
    waitFor(png);
    dialog.processFile(png);
    assertSamePixels(bp, waitForMap("pattern2").getProcessor());
  }

  @Test
  public void enhanceContrastStretchesToTheFullRange() throws Exception {
    ByteProcessor bp = new ByteProcessor(40, 20);
    for (int y = 0; y < 20; y++)
      for (int x = 0; x < 40; x++) bp.set(x, y, 100 + (x + y) % 51);
    File tif = new File(dir, "dull.tif");
    assertTrue(new FileSaver(new ImagePlus("dull", bp)).saveAsTiff(tif.getPath()));
    dialog.processFile(tif);
    ImagePlusEigen image = waitForMap("dull");
    waitForCurrent(image);

    clickMenu("contrast");
    long end = System.currentTimeMillis() + 20000;
    ImageStatistics stats;
    // Polls every 100 ms for up to 20 s until the maximum reaches 255, since the enhancement shows
    // up only after clickMenu returns.
    do {
      Thread.sleep(100);
      stats = ImageStatistics.getStatistics(image.getProcessor(), ImageStatistics.MIN_MAX, null);
    } while (stats.max < 255 && System.currentTimeMillis() < end);
    // The 100 to 150 band must be stretched to exactly 0 and 255.
    assertEquals(0.0, stats.min, 0.0);
    assertEquals(255.0, stats.max, 0.0);
  }

  @Test
  public void calculationGivesTheThicknessOfEachRegion() throws Exception {
    // Psi and Delta maps of a film 950 A thick on the left half and 1100 A on the right half
    int w = 6, h = 4;
    FilmStack model = stack(1000.0);
    Angle a = new Angle(Angle.DEGREE, ANGLE);
    Wavelength wl = new Wavelength(Wavelength.NM, WAVELENGTH);
    // Each block opens with header lines for the map name, the quantity and the conditions. Pixel
    // rows follow, one line per image row, with values separated by spaces.
    StringBuffer psi = new StringBuffer("# name=wafer_psi\n# quantity=Psi\n# wavelength=" + WAVELENGTH +
                                        "\n# angle=" + ANGLE + "\n");
    StringBuffer delta = new StringBuffer("# name=wafer_delta\n# quantity=Delta\n# wavelength=" + WAVELENGTH +
                                          "\n# angle=" + ANGLE + "\n");
    FilmStack.Results res = new FilmStack.Results();
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // The left three columns (x < w / 2 = 3) get 950 and the right three get 1100. The model
        // is re-evaluated for each pixel with that thickness.
        thickness(model).setValue(x < w / 2 ? 950.0 : 1100.0);
        model.evaluate(res, wl, a);
        psi.append(new ElliPt(res.getrp(), res.getrs(), ElliPt.PSI, a, wl).getValue()).append(' ');
        delta.append(new ElliPt(res.getrp(), res.getrs(), ElliPt.DEL, a, wl).getValue()).append(' ');
      }
      psi.append('\n');
      delta.append('\n');
    }
    File maps = new File(dir, "wafer.txt");
    PrintWriter out = new PrintWriter(maps);
    out.print(psi);
    // Both maps go into one file, the Psi block first. The test then waits for two maps named
    // after the two headers.
    out.print(delta);
    out.close();
    dialog.processFile(maps);
    ImagePlusEigen psiMap = waitForMap("wafer_psi");
    waitForMap("wafer_delta");

    // the calculation setup: one set of both maps, two ROIs mapped to the filmstack, both active
    ImageReviewCntl cntl = ImageReviewCntl.instance();
    // The set is created from the Psi map, and the Delta map is added to it; each call returns
    // true on success.
    assertTrue(cntl.createCalculationSet("set", "wafer_psi"));
    assertTrue(cntl.addMesMap("set", "wafer_delta"));
    // Roi(x, y, width, height): the two ROIs cover the left and right halves of the Psi map.
    psiMap.addROI("left", new Roi(0, 0, w / 2, h));
    psiMap.addROI("right", new Roi(w / 2, 0, w / 2, h));
    FilmStack flm = stack(1000.0);
    psiMap.mapFilmstack("left", flm);
    psiMap.mapFilmstack("right", flm);
    // Active ROIs are named as ROI-->filmstack, with oxide being the name that stack gives the
    // filmstack.
    cntl.setActiveROI("set", new String[] {"left-->oxide", "right-->oxide"});
    cntl.selectCalculation("set");

    final AbstractButton start = findButton(dialog.getContentPane(), "Start Calculation");
    assertNotNull(start);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        start.doClick();
      }
    });
    // The result map is named after the set and the calculated parameter, joined by an underscore.
    String name = "set_" + thickness(flm).getName();
    ImagePlusEigen result = waitForMap(name);
    // A clone of the thickness parameter turns each expected thickness into the number the map
    // shows, through getDisplayValueNumber. The tolerance is 0.1 % of that number.
    Parameter expected = (Parameter) thickness(flm).clone();
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        expected.setValue(x < w / 2 ? 950.0 : 1100.0);
        assertEquals(expected.getDisplayValueNumber(), result.getProcessor().getPixelValue(x, y),
                     1e-3 * expected.getDisplayValueNumber());
      }
    // the filmstack of the setup is not changed by the calculation
    assertEquals(1000.0, thickness(flm).getValue(), 0.0);
  }

  /**
   * Tolerance 0: the 8-bit pixels must survive import and the PNG round trip exactly.
   */
  private static void assertSamePixels(ImageProcessor expected, ImageProcessor actual) {
    assertEquals(expected.getWidth(), actual.getWidth());
    assertEquals(expected.getHeight(), actual.getHeight());
    for (int y = 0; y < expected.getHeight(); y++)
      for (int x = 0; x < expected.getWidth(); x++)
        assertEquals(expected.getPixelValue(x, y), actual.getPixelValue(x, y), 0.0);
  }

  /** The map of that name once it is registered for its tab. */
  private static ImagePlusEigen waitForMap(String name) throws Exception {
    // Polls every 100 ms for up to 60 s, the longest wait here, since calculation results also
    // arrive through this method. The assertion names the map that never appeared.
    long end = System.currentTimeMillis() + 60000;
    while (ImageReviewCntl.instance().getMap(name) == null && System.currentTimeMillis() < end)
      Thread.sleep(100);
    ImagePlusEigen map = ImageReviewCntl.instance().getMap(name);
    assertNotNull("no map " + name, map);
    return map;
  }

  private static void waitForCurrent(ImagePlusEigen map) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (ImageReviewCntl.instance().getCurrentImage() != map && System.currentTimeMillis() < end)
      Thread.sleep(100);
    // An empty task on the event thread. It returns once the events queued before it, such as
    // showing the image, have been processed.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  private static void waitFor(File f) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    long size = -1;
    // Waits until the file exists, is non-empty and has the same length on two polls 200 ms apart,
    // so a file still being written is not read. After 20 s the method only requires that the file
    // exists.
    while (System.currentTimeMillis() < end && !(f.exists() && f.length() > 0 && f.length() == size)) {
      size = f.exists() ? f.length() : -1;
      Thread.sleep(200);
    }
    assertTrue(f.exists());
  }

  /** Fires the menu item with that action command on the event thread. */
  private static void clickMenu(String command) throws Exception {
    AbstractButton item = findItem(dialog.getJMenuBar(), command);
    assertNotNull(command, item);
    final AbstractButton b = item;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  private static AbstractButton findItem(JMenuBar mb, String command) {
    for (int i = 0; i < mb.getMenuCount(); i++) {
      // Searches the menus of the bar in order and returns the first match.
      AbstractButton b = mb.getMenu(i) == null ? null : findItem(mb.getMenu(i), command);
      if (b != null) return b;
    }
    return null;
  }

  private static AbstractButton findItem(JMenu menu, String command) {
    for (int i = 0; i < menu.getItemCount(); i++) {
      if (menu.getItem(i) == null) continue;
      // Only a leaf item is returned. A submenu whose command matches is searched instead, so the
      // item wins when a menu and an item share a command.
      if (command.equals(menu.getItem(i).getActionCommand()) && !(menu.getItem(i) instanceof JMenu))
        return menu.getItem(i);
      if (menu.getItem(i) instanceof JMenu) {
        AbstractButton b = findItem((JMenu) menu.getItem(i), command);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** Selects the file in the next file chooser shown and approves it. */
  private static Thread answerFileChooser(final File file) {
    Thread t = new Thread() {
      public void run() {
        long end = System.currentTimeMillis() + 20000;
        // Scans the showing windows every 100 ms for up to 20 s. An interrupt ends the search
        // without selecting anything.
        while (System.currentTimeMillis() < end) {
          Window[] ws = Window.getWindows();
          for (int i = 0; i < ws.length; i++) {
            if (!ws[i].isShowing()) continue;
            final JFileChooser fc = findChooser(ws[i]);
            if (fc != null) {
              // Selection and approval are posted to the event thread. The thread then ends, so
              // the caller's join returns.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  fc.setSelectedFile(file);
                  fc.approveSelection();
                }
              });
              return;
            }
          }
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    t.start();
    return t;
  }

  private static JFileChooser findChooser(Container c) {
    // Searches the component tree depth first, checking the container itself before its children.
    if (c instanceof JFileChooser) return (JFileChooser) c;
    Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++)
      if (cs[i] instanceof Container) {
        JFileChooser fc = findChooser((Container) cs[i]);
        if (fc != null) return fc;
      }
    return null;
  }
}
