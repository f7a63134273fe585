/*
 * An end-to-end test of the spectrometer and data-server features that drives the main window the
 * way a user would: it fires menu commands, fills dialog fields and clicks buttons on the Swing
 * event thread. An Answerer thread dismisses each option pane and records its text, which the
 * tests then wait for. The tests share the static window, answerer and temporary directory, and
 * they run in name order a to d: hardware configuration, signal monitor, calibration then
 * measurement, and data server. The calibration test switches the simspec.light and simspec.sample
 * system properties to block the light and remove the sample.
 */
package lordano.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;
import static lordano.ui.dialog.BehindTheCheck.findAll;
import static lordano.ui.dialog.BehindTheCheck.inMenu;
import static lordano.ui.dialog.BehindTheCheck.findButton;
import static lordano.ui.dialog.BehindTheCheck.findButtonByCommand;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.ui.dialog.BehindTheCheck;
import lordano.ui.dialog.SidePanelMain;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Handler;
import lordano.utils.chart.SignalMonitorChartDataModel;
import lordano.utils.config.ConfigurationManager;

/**
 * The spectrometer jobs and the data server fired through the main window's
 * commands behind the licence check, with the profile of operation type 0 and the simulated
 * spectrometer of init/Hardware.xml. Stores and init/ live in a temporary directory (init holds a
 * copy of Hardware.xml); modal dialogs are answered from another thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HardwareJobsTest {
  /**
   * Temporary directory from openStores holding the stores and init/; the tests read
   * init/Hardware.xml and results/wafer9.csv from it, and stop() deletes it last.
   */
  private static File dir;
  /**
   * Main window that every command is fired through; fire() searches its menu bar, and the tests
   * read its measurement panel, table model and film stack.
   */
  private static TFCompanion window;
  /**
   * One dialog-answering thread for the whole class; its seen list is printed in failure messages,
   * and c_ adds lamp hooks to it.
   */
  private static Answerer answerer;

  /**
   * The order matters: registration comes before the stores and window, and the materials are
   * saved before oxideStack and material() look them up by name.
   */
  @BeforeClass
  public static void start() throws Exception {
    // a registered copy of the advanced level, which has the data server
    BehindTheCheck.passCheck("Admin_hw",
        BehindTheCheck.registration(ConfigurationManager.ADVANCED_LEVEL));

    // Opens the material, film-stack and recipe stores under a new temporary directory and copies
    // Hardware.xml into its init/.
    dir = BehindTheCheck.openStores("j27hw", false,
        new String[] {DbManager.MATERIAL, DbManager.FILMSTACK, DbManager.MEAS_RECIPE},
        new String[] {"Hardware.xml"});
    // the check sample of the calibration is bare silicon: Si.mat under Void.mat
    BehindTheCheck.saveMaterials(new Material[] {new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02),
        new NoDispRI(1.46, 0.0)}, new String[] {"Void.mat", "Si.mat", "Oxide"});
    // The stored stack has a 600 nm oxide, while the data server test sends a spectrum computed
    // for 500 nm, so its fit must move the thickness from 600 to about 500.
    FilmStack flm = oxideStack(600.0);
    flm.setName("Oxide_on_Si");
    DbManager.instance().saveItem(DbManager.FILMSTACK, "Oxide_on_Si", flm, "");
    DbManager.instance().commit(DbManager.FILMSTACK);
    // The lamp starts on with the reference sample in place; c_ changes both for a while and puts
    // the sample back.
    System.setProperty("simspec.light", "on");
    System.setProperty("simspec.sample", "reference");

    // The window opens on a bare silicon stack, Void.mat over Si.mat, which matches the
    // calibration check sample.
    window = BehindTheCheck.showWindow(new FilmStack(material("Void.mat"), material("Si.mat")));
    answerer = new Answerer();
    answerer.start();
  }

  /**
   * Teardown runs in reverse: stop the answerer, the server and the spectrometers, clear the
   * properties, undo the headless mode that d_ switched on, then close the stores, dispose the
   * windows and delete the directory.
   */
  @AfterClass
  public static void stop() throws Exception {
    answerer.interrupt();
    DataSourceServer.instance().kill();
    AdaptersFactory.getFactory().closeSpectrometers();
    System.clearProperty("simspec.light");
    System.clearProperty("simspec.sample");
    Handler.instance().setHeadlessMode(false);
    BehindTheCheck.closeStores();
    Handler.instance().setRegistry(null);
    BehindTheCheck.disposeAll();
    delete(dir);
  }

  /**
   * Void.mat is the ambient, Si.mat the substrate, and a single Homogen oxide layer is added, so
   * getLayer(0) in d_ is this oxide.
   */
  private static FilmStack oxideStack(double thickness) {
    FilmStack flm = new FilmStack(material("Void.mat"), material("Si.mat"));
    flm.addLayer(new Homogen(material("Oxide"), thickness));
    return flm;
  }

  /**
   * Looks the name up exactly as it was saved in start(); note that the oxide is stored as
   * "Oxide", without .mat.
   */
  private static Material material(String name) {
    return (Material) DbManager.instance().getItem(DbManager.MATERIAL, name);
  }

  /** An edited maximum integration time goes to Hardware.xml on Close and comes back. */
  @Test
  public void a_configureHardwareSavesAnEditedSettingToHardwareXml() throws Exception {
    // Opened asynchronously; waitForWindow polls until the dialog is showing.
    fire("configurehardware");
    JDialog dlg = (JDialog) waitForWindow("Hardware Configuration Dialog");
    // Private Swing fields are reached by reflection through field(); the simulated instrument's
    // configured maximum is 65000.
    final JTextField maxTime = (JTextField) field(field(dlg, "m_timePanel"), "tf_maxTime");
    assertEquals(65000.0, Double.parseDouble(maxTime.getText()), 0.0);

    // the Hardware button lists the connected simulated spectrometer; picking its channel shows
    // the device's properties
    click(dlg, "Hardware");
    JDialog spec = (JDialog) waitForWindow("Spectrometer Configuration Dialog");
    final JTree tree = (JTree) field(field(spec, "m_sidePanel"), "m_hdwTree");
    final DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    assertTrue(root.getChildCount() > 0);
    // Selecting the first leaf must happen on the event thread; the property table of the chosen
    // channel is filled by that selection.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        tree.setSelectionPath(new TreePath(root.getFirstLeaf().getPath()));
      }
    });
    JTable table = (JTable) findAll(spec, JTable.class).get(0);
    assertTrue(answerer.seen.toString(), table.getRowCount() > 0);
    click(spec, "Return");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        maxTime.setText("42000");
      }
    });
    // Save updates the device and Close writes the file; each step waits for its confirmation
    // message before the file is read.
    click(dlg, "Save");
    waitFor("Properties of Simulated spectrometer were updated");
    click(dlg, "Close");
    waitFor("Data was saved successfully");
    // Reads the first instrument under reflectometers from the copied Hardware.xml to check the
    // saved max_time and the adapter class.
    Element instrument = new SAXBuilder().build(new File(dir, "init/Hardware.xml"))
        .getRootElement().getChild("reflectometers").getChild("instrument");
    assertEquals(42000.0, Double.parseDouble(instrument.getChildTextTrim("max_time")), 0.0);
    assertEquals("lordano.io.OmniOOAdapter", instrument.getChildTextTrim("adapter"));

    // opened again, the dialog shows the saved value
    fire("configurehardware");
    dlg = (JDialog) waitForWindow("Hardware Configuration Dialog");
    JTextField again = (JTextField) field(field(dlg, "m_timePanel"), "tf_maxTime");
    assertEquals(42000.0, Double.parseDouble(again.getText()), 0.0);
    click(dlg, "Close");
  }

  /** The intensity monitor shows counts; twice the integration time gives twice the counts. */
  @Test
  public void b_scopeShowsCountsThatFollowTheIntegrationTime() throws Exception {
    // The monitor frame is cast to SignalMonitorDialog to reach its chart model.
    fire("scope");
    JFrame monitor = (JFrame) waitForWindow("Signal Monitor");
    SignalMonitorChartDataModel model = ((SignalMonitorDialog) monitor).getChartModel();
    // Polls for up to 5 s (50 × 100 ms) until the first frame has arrived; the simulated detector
    // gives 2048 points.
    for (int t = 0; t < 50 && model.getPointCount() == 0; t++)
      Thread.sleep(100);
    assertEquals(2048, model.getPointCount());

    JDialog conditions = openConditions(monitor);
    // Reads counts at 10 ms, then at 20 ms, in the same conditions dialog; countsAt waits 800 ms
    // after each change.
    float[] at10 = countsAt(conditions, model, "10");
    float[] at20 = countsAt(conditions, model, "20");
    int compared = 0;
    // Skips the first 20 pixels and any pixel at 4000 counts or more; the others must double, e.g.
    // 1500 at 10 ms must read 3000 ± 2 at 20 ms.
    for (int i = 20; i < at20.length; i++) {
      if (at20[i] < 4000) {
        assertEquals("pixel " + i, 2 * at10[i], at20[i], 2.0);
        compared++;
      }
    }
    // More than 1000 of the 2028 candidate pixels must be compared, so the check can't pass on a
    // few points alone.
    assertTrue(compared > 1000);
    conditions.dispose();
    monitor.dispose();
  }

  /**
   * Calibration recipes measured from the menu take light, then dark (the light is
   * blocked when asked), and are saved: reflectance on the check sample (bare Si.mat), then
   * transmittance on the empty beam. Review Calibration shows each; a measurement recipe on the
   * check sample then reads the sample's own reflectance into the main window.
   */
  @Test
  public void c_calibrationThenMeasureWithARecipe() throws Exception {
    // Two calibration recipes and one measurement recipe, each with 5 points from 400 to 800 nm at
    // 20 ms.
    saveRecipe("calibR", true, "Reflectance");
    saveRecipe("calibT", true, "Transmittance");
    saveRecipe("meas", false, "Reflectance");
    // Hooks run before the answer: the dark-current prompt turns the lamp off, and the save prompt
    // turns it back on for the next run.
    answerer.hooks.put("Dark Current measurement", "off");
    answerer.hooks.put("Saving Calibration", "on");
    calibrate("calibR");
    // Transmittance is calibrated on the empty beam; the finally block brings the reference sample
    // back even if calibrate fails, so later steps and d_ still see it.
    System.setProperty("simspec.sample", "none");
    try {
      calibrate("calibT");
    }
    finally {
      System.setProperty("simspec.sample", "reference");
    }
    // Reads back the saved calibrations; both must hold one point per recipe wavelength.
    List points = new CalibrationReflectance(true).getCalibrationData();
    List pointsT = new CalibrationTransmittance(true).getCalibrationData();
    assertEquals(5, points.size());
    assertEquals(5, pointsT.size());
    for (int i = 0; i < 5; i++) {
      CalibrationPt pt = (CalibrationPt) points.get(i);
      CalibrationPt ptT = (CalibrationPt) pointsT.get(i);
      // Value 2 is the wavelength: 5 points over 400–800 nm give 400, 500, 600, 700 and 800.
      assertEquals(400 + 100 * i, pt.getValue(2), 1e-9);
      assertEquals(1.0, ptT.getValue(3), 0.0);
      // light first, then dark with the light blocked: dark above 0 and below light
      assertTrue(0 < pt.getCount(0) && pt.getCount(0) < pt.getCount(1));
      assertTrue(0 < ptT.getCount(0) && ptT.getCount(0) < ptT.getCount(1));
      // Value 4 must be the reciprocal of the net count, e.g. light 3000 and dark 200 give 1/2800.
      assertEquals(1.0, ptT.getValue(4) * (ptT.getCount(1) - ptT.getCount(0)), 1e-6);
    }

    // The first tabbed pane of the measurement panel is where review charts show up.
    JTabbedPane charts = (JTabbedPane) findAll(window.getMeasurementPanel(), JTabbedPane.class).get(0);
    String[] review = {"calibration_reflectance", "calibration_transmittance"};
    for (int r = 0; r < review.length; r++) {
      // Charts are cleared first, so a tab appearing afterwards must come from this review
      // command.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          window.getMeasurementPanel().removeAllCharts();
        }
      });
      fire(review[r]);
      for (int t = 0; t < 50 && charts.getTabCount() == 0; t++)
        Thread.sleep(100);
      assertTrue(review[r], charts.getTabCount() > 0);
    }

    // The measurement recipe runs on the reference sample, so the measured reflectance must equal
    // the calibration's own reference.
    loadRecipe("meas");
    fire("measure");
    // Waits up to 10 s for the measurement to fill the table model.
    for (int t = 0; t < 100 && window.getMeasTableModel().getSpectra() == null; t++)
      Thread.sleep(100);
    ElliSpectrum[] spectra = window.getMeasTableModel().getSpectra();
    assertNotNull(answerer.seen.toString(), spectra);
    assertEquals(5, spectra[0].getSize());
    for (int i = 0; i < 5; i++) {
      // Value 3 of a reflectance point is a fraction, while percent() gives percent; for example
      // 0.35 must read 35 ± 0.01.
      double reference = ((CalibrationPt) points.get(i)).getValue(3);
      assertEquals(100 * reference, percent(spectra[0], i), 0.01);
    }
  }

  /** Loads the calibration recipe, measures it from the menu and waits for the saved message. */
  private static void calibrate(String recipe) throws Exception {
    // Clearing the recorded messages makes saw() check only the prompts of this calibration run.
    answerer.clear();
    loadRecipe(recipe);
    fire("measure");
    waitFor("Calibration is saved successfully");
    assertTrue(answerer.saw("Calibration info"));
    assertTrue(answerer.saw("Dark Current measurement"));
  }

  /**
   * The server started from the dialog on a free port; a client sends a reflectance file with
   * a command that sets the layer thickness and calculates; a subscriber gets the fitted result.
   */
  @Test(timeout = 120000)
  public void d_dataServerRunsTheCalculateCommand() throws Exception {
    // The server needs the port for measurements and port + 1 for results subscribers.
    int port = freePortPair();
    fire("data_server");
    JDialog dlg = (JDialog) waitForWindow("Data Server Configuration");
    final JTextField tfPort = (JTextField) field(field(dlg, "m_locPanel"), "tf_port");
    final JComboBox actions = (JComboBox) field(field(dlg, "m_actionConfig"), "cb_actions");
    final String portText = String.valueOf(port);
    // The port field is set on the event thread before Start; clickAndWait makes isAlive be
    // checked only after the Start handler has returned.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        tfPort.setText(portText);
      }
    });
    clickAndWait(dlg, "Start");
    assertTrue(DataSourceServer.instance().isAlive());
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Selects the load action, then applies it with Set, then ticks headless operation; each
        // click completes before the next one.
        actions.setSelectedItem(DataSourceServer.ACTION_OPTION_LOAD);
      }
    });
    clickAndWait(dlg, "Set");
    clickAndWait(dlg, "Headless operation");
    assertTrue(((JCheckBox) findButton(dlg, "Headless operation")).isSelected());
    // O.K. is clicked asynchronously, so registration of the main window with the server is polled
    // for up to 5 s.
    click(dlg, "O.K.");
    for (int t = 0; t < 50 && !DataSourceServer.instance().isTFCRegistered(); t++)
      Thread.sleep(100);
    assertTrue(DataSourceServer.instance().isTFCRegistered());
    assertEquals(port, DataSourceServer.instance().getPort());

    // The subscriber announces itself with "$read" before the measurement is sent, so it receives
    // that measurement's results.
    Socket subscriber = new Socket("127.0.0.1", port + 1);
    subscriber.setSoTimeout(100000);
    subscriber.getOutputStream().write("$read".getBytes("UTF-8"));
    subscriber.getOutputStream().flush();
    Socket client = new Socket("127.0.0.1", port);
    // Names the stored stack, marks the oxide thickness (starting at 600) for fitting, asks for a
    // calculation and asks for a log.
    String command = "$Filmstack$Name=Oxide_on_Si;"
        + "$Parameter$Name=1_Thickness:Value=600:isCalculated=true;$Calculation$isCalculated=true;"
        + "$Log$isLogged=true;";
    byte[] payload = ("$Name$wafer9;\n$Command$" + command + "\n" + reflectanceFile(500.0))
        .getBytes("UTF-8");
    OutputStream out = client.getOutputStream();
    // Frame header "@TFC@", then the byte length of the UTF-8 payload, then a newline, followed by
    // the payload bytes.
    out.write(("@TFC@" + payload.length + "\n").getBytes("UTF-8"));
    out.write(payload);
    out.flush();

    String results = readResults(subscriber.getInputStream());
    client.close();
    subscriber.close();
    assertTrue(results, results.indexOf("$Results$$Name$wafer9;") >= 0);
    assertTrue(results, results.indexOf("$GOF$") >= 0);
    // 23 is the length of "Name=1_Thickness:Value="; the value then ends at ';' or ':', e.g.
    // "500.2:isCalculated=true;" gives "500.2".
    String value = results.substring(results.indexOf("Name=1_Thickness:Value=") + 23);
    value = value.substring(0, value.indexOf(';') < 0 ? value.length() : value.indexOf(';'));
    if (value.indexOf(':') >= 0)
      value = value.substring(0, value.indexOf(':'));
    assertEquals(results, 500.0, Double.parseDouble(value), 0.5);
    // The fit is applied to the window's film stack as well, and the log is written as
    // results/<measurement name>.csv.
    assertEquals(500.0, window.getFilmstack().getLayer(0).getThickness(), 0.5);
    assertTrue(new File(dir, "results/wafer9.csv").exists());
  }

  // ---------------------------------------------------------------- helpers

  /** Normal-incidence reflectance (%) of the oxide stack, 400-800 nm, in the Filmetrics text. */
  private static String reflectanceFile(double thickness) {
    // 21 rows from 400 to 800 nm in 20 nm steps at 0°; r is the mean of |rp|² and |rs|², written
    // as 100·r.
    FilmStack flm = oxideStack(thickness);
    FilmStack.Results res = new FilmStack.Results();
    StringBuffer text = new StringBuffer("Wavelength (nm), Reflectance (%)\n");
    for (int wl = 400; wl <= 800; wl += 20) {
      flm.evaluate(res, new Wavelength(Wavelength.NM, wl), new Angle(Angle.DEGREE, 0));
      double r = 0.5 * (res.getrp().re * res.getrp().re + res.getrp().im * res.getrp().im
          + res.getrs().re * res.getrs().re + res.getrs().im * res.getrs().im);
      text.append(wl).append(", ").append(100 * r).append('\n');
    }
    return text.toString();
  }

  /**
   * Builds the measurement_recipe XML by hand and stores it under the given name; saveItem must
   * return 0, and commit makes it visible to the side bar.
   */
  private static void saveRecipe(String name, boolean calibration, String param) throws Exception {
    Element variable = new Element("variable");
    variable.addContent(new Element("type").setText("Wavelength"));
    variable.addContent(new Element("min").setText("400"));
    variable.addContent(new Element("max").setText("800"));
    variable.addContent(new Element("points").setText("5"));
    Element fixed = new Element("fixed_variable");
    fixed.addContent(new Element("type").setText("Angle"));
    fixed.addContent(new Element("value").setText("0"));
    Element spec = new Element("spec");
    spec.addContent(variable);
    spec.addContent(fixed);
    spec.addContent(new Element("measurement_param").setText(param));
    Element mes = new Element("mes_conditions");
    String[][] conditions = {{"integration_time", "20"}, {"variable_integration", "false"},
        {"number_averages", "1"}, {"repeat_measurement", "1"}, {"pixel_group", "1"},
        {"boxcar_pixel_average", "0"}};
    for (int i = 0; i < conditions.length; i++)
      mes.addContent(new Element(conditions[i][0]).setText(conditions[i][1]));
    Element measurement = new Element("measurement");
    measurement.addContent(spec);
    measurement.addContent(mes);
    Element attributes = new Element("attributes");
    attributes.addContent(new Element("calibration").setText(String.valueOf(calibration)));
    // The recipe is marked to run without a film stack.
    attributes.addContent(new Element("no_filmstack").setText("true"));
    Element root = new Element("measurement_recipe");
    root.addContent(measurement);
    root.addContent(attributes);
    root.addContent(new Element("name").setText(name));
    String xml = new XMLOutputter().outputString(new Document(root));
    assertEquals(0, DbManager.instance().saveItem(DbManager.MEAS_RECIPE, name, xml, ""));
    DbManager.instance().commit(DbManager.MEAS_RECIPE);
  }

  /** Selects the recipe in the side bar and presses its Load button. */
  private static void loadRecipe(final String name) throws Exception {
    // The side bar is a private field of the window, read by reflection.
    Field f = TFCompanion.class.getDeclaredField("m_spm");
    f.setAccessible(true);
    final SidePanelMain bar = (SidePanelMain) f.get(window);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // All of this runs in one event-thread task: it selects the recipe's row by its index in
        // the list model, then clicks the button whose action command is recipe_load.
        bar.selectPanel(4);
        JList list = bar.getSpecifiedList(4);
        list.setSelectedIndex(((lordano.utils.LordanoListModel) list.getModel()).getRecordIndex(name));
        findButtonByCommand(bar, "recipe_load").doClick();
      }
    });
  }

  /** Opens the monitor's Measurement conditions dialog through the chart's pop-up menu. */
  private static JDialog openConditions(final JFrame monitor) throws Exception {
    // A press at (20, 20) with the pop-up flag set opens the chart's menu; every window is then
    // searched for a pop-up whose first entry is a submenu, and that submenu's first item is
    // taken.
    final Component chart = (Component) findAll(monitor, lordano.utils.chart.PrintableChartPanel.class).get(0);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 20, 1, true));
      }
    });
    JMenuItem item = null;
    Window[] ws = Window.getWindows();
    for (int i = 0; i < ws.length && item == null; i++) {
      List popups = findAll(ws[i], JPopupMenu.class);
      for (int j = 0; j < popups.size() && item == null; j++) {
        Component c = ((JPopupMenu) popups.get(j)).getComponent(0);
        if (c instanceof JMenu)
          item = ((JMenu) c).getItem(0);
      }
    }
    assertNotNull(item);
    final JMenuItem conditions = item;
    assertEquals("Measurement conditions", conditions.getText());
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        conditions.doClick();
      }
    });
    return (JDialog) waitForWindow("Data collection conditions");
  }

  /** Sets the integration time in the conditions dialog and returns the counts then shown. */
  private static float[] countsAt(final JDialog conditions, SignalMonitorChartDataModel model,
                                  final String ms) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        ((JTextField) findAll(conditions, JTextField.class).get(0)).setText(ms);
        findButton(conditions, "Set Conditions").doClick();
      }
    });
    // Gives the monitor time to show frames taken with the new integration time before the counts
    // are read.
    Thread.sleep(800);
    final float[] counts = new float[model.getPointCount()];
    final SignalMonitorChartDataModel m = model;
    // Series 1 of the chart model is copied on the event thread, so it isn't read while a frame is
    // being written.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        for (int i = 0; i < counts.length; i++)
          counts[i] = (float) m.getValue(1, i);
      }
    });
    return counts;
  }

  /**
   * Searches up to 64 slots of the point's variable for a Reflectance value; NaN when none is
   * found, which then fails the caller's tolerance check.
   */
  private static double percent(ElliSpectrum spectrum, int index) {
    ElliVariable value = (ElliVariable) spectrum.getValueObject(index);
    for (int k = 0; k < 64; k++) {
      if (value.getValue(k) instanceof Reflectance)
        return ((Reflectance) value.getValue(k)).getValue2(20);
    }
    return Double.NaN;
  }

  /**
   * Each byte is read as a char until "$Results$" has appeared and the text ends with "eof", or
   * until the stream closes.
   */
  private static String readResults(InputStream in) throws IOException {
    StringBuffer text = new StringBuffer();
    int c;
    while ((c = in.read()) != -1) {
      text.append((char) c);
      if (text.indexOf("$Results$") >= 0 && text.toString().endsWith("eof"))
        break;
    }
    return text.toString();
  }

  /** a port p with p + 1 also free */
  private static int freePortPair() throws IOException {
    // Binding port 0 gets a free port p from the system; p is released, and p + 1 is test-bound;
    // up to 20 tries are made before giving up.
    for (int i = 0; i < 20; i++) {
      ServerSocket first = new ServerSocket(0);
      int p = first.getLocalPort();
      first.close();
      try {
        new ServerSocket(p + 1).close();
        return p;
      }
      catch (IOException e) {
        // taken, try another
      }
    }
    throw new IOException("no free pair of ports");
  }

  /**
   * Walks up the class chain, so fields declared in a superclass of the dialog or panel are found
   * too.
   */
  private static Object field(Object target, String name) throws Exception {
    Class c = target.getClass();
    while (c != null) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      }
      catch (NoSuchFieldException e) {
        c = c.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * Looks for the action command in each top menu in turn; the click is queued, so fire() returns
   * before any dialog it opens.
   */
  private static void fire(String command) {
    JMenuBar bar = window.getJMenuBar();
    AbstractButton b = null;
    for (int i = 0; i < bar.getMenuCount() && b == null; i++)
      b = inMenu(bar.getMenu(i), command);
    assertNotNull(command, b);
    invoke(b);
  }

  /**
   * invokeLater keeps the test thread free while a modal dialog opened by the click blocks the
   * event thread.
   */
  private static void invoke(final AbstractButton b) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  private static void click(Container c, String text) {
    AbstractButton b = findButton(c, text);
    assertNotNull(text, b);
    invoke(b);
  }

  /**
   * Blocks until the click handler has returned; used where the next step depends on the click's
   * effect.
   */
  private static void clickAndWait(Container c, String text) throws Exception {
    final AbstractButton b = findButton(c, text);
    assertNotNull(text, b);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  /**
   * Waits until the answerer has recorded the given message.
   */
  private static void waitFor(String message) throws Exception {
    BehindTheCheck.waitFor(answerer, message);
  }

  /**
   * Polls for up to 10 s for a showing JDialog or JFrame whose title is exactly equal; on failure
   * the messages seen so far are listed.
   */
  private static Window waitForWindow(String title) throws Exception {
    for (int t = 0; t < 100; t++) {
      Window[] ws = Window.getWindows();
      for (int i = 0; i < ws.length; i++) {
        String s = ws[i] instanceof JDialog ? ((JDialog) ws[i]).getTitle()
            : ws[i] instanceof JFrame ? ((JFrame) ws[i]).getTitle() : null;
        if (title.equals(s) && ws[i].isShowing())
          return ws[i];
      }
      Thread.sleep(100);
    }
    throw new AssertionError(title + " not shown; messages " + answerer.seen);
  }

  /**
   * Answers message and option panes with their first button, recording title and text; a hook
   * named by the title switches the simulated lamp ("on"/"off") before the answer.
   */
  static class Answerer extends BehindTheCheck.DialogAnswerer {
    /**
     * Maps a dialog title to the simspec.light value set before that dialog is answered.
     */
    final Map hooks = new HashMap();

    /**
     * Windows without a JOptionPane are ignored; seen is written under the lock because test
     * threads read it; the hook runs before the click, so the lamp state is already changed when
     * the next step begins.
     */
    protected void answer(JDialog d) {
      List panes = findAll(d, JOptionPane.class);
      if (panes.isEmpty())
        return;
      String text = BehindTheCheck.messageText(d, (JOptionPane) panes.get(0));
      synchronized (this) {
        seen.add(text);
      }
      String light = (String) hooks.get(d.getTitle());
      if (light != null)
        System.setProperty("simspec.light", light);
      // Clicks the first button found in the dialog through the event queue; the 200 ms pause lets
      // the dialog close before the next one is looked at.
      invoke((AbstractButton) findAll(d, AbstractButton.class).get(0));
      try {
        Thread.sleep(200);
      }
      catch (InterruptedException e) {
        // Sleep clears the interrupt flag, so it is set again here and the stop request from
        // stop() is kept.
        interrupt();
      }
    }
  }
}
