package lordano.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;
import lordano.ui.dialog.BehindTheCheck;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Handler;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.chart.SpectraChartDataModel2D;
import lordano.utils.registry.Registration;
import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.SpectraDataProcessModel;

/**
 * Measurement data in the main window and compare data: a file dropped on the window
 * fills the measurement table and charts; spectra added to the compare window become chart
 * series, and the window's Difference of two of them is their point-wise difference.
 */
public class CompareDataTest {

  @BeforeClass
  public static void profile() {
    // what main does after the licence check
    BehindTheCheck.passCheck("Administrator", null);
  }

  @After
  public void close() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        CompareDataCntl.instance().closePlotDialog();
      }
    });
  }

  /** Psi/Delta at 70 degrees over 400, 450, ... nm; Psi = psi0 + slope * i. */
  private static ElliSpectrum[] spectrum(int points, double psi0, double slope) {
    ElliSpectrum s = new ElliSpectrum(points);
    for (int i = 0; i < points; i++)
      s.addPoint(new Wavelength(1, 400.0 + 50.0 * i), new ElliVariable(
          new ElliAngle(0, new Angle(1, 100.0 + i)), new ElliAngle(1, new Angle(1, psi0 + slope * i))));
    Vector params = new Vector();
    params.add(ElliDerivConstants.PSI_LBL);
    params.add(ElliDerivConstants.DELTA_LBL);
    s.setSelectParam(params);
    s.setValueType(ElliSpectrum.ELLIPSOMETRY);
    s.m_type = "Wavelength";
    s.setFixedVarType("Angle");
    s.setFixedVarValue(new Angle(1, 70.0));
    return new ElliSpectrum[] {s};
  }

  @Test
  public void differenceOfTwoSpectraIsPointwise() throws Exception {
    final SpectraDataProcessModel[] result = new SpectraDataProcessModel[2];
    final String[][] series = new String[1][];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        CompareDataCntl cntl = CompareDataCntl.instance();
        cntl.setMainWindowVersion(false);
        cntl.addCompareSpectra(spectrum(5, 20.0, 1.5), "first", 2);
        cntl.addCompareSpectra(spectrum(5, 10.0, 0.25), "second", 2);
        Spectra2DChart psi = cntl.getChart(ElliDerivConstants.PSI_LBL);
        series[0] = psi.getSeriesNames(20);
        result[0] = cntl.processPlotData(series[0], psi, AbstractSpecDataModel.DIFFERENCE, null);
        // one series only: no difference
        result[1] = cntl.processPlotData(new String[] {series[0][0]}, psi,
            AbstractSpecDataModel.DIFFERENCE, null);
      }
    });
    assertTrue(Arrays.asList(CompareDataCntl.instance().getChartNames()).contains(
        ElliDerivConstants.DELTA_LBL));
    assertEquals(2, series[0].length);
    assertTrue(series[0][0].startsWith("first: Psi"));
    SpectraDataProcessModel diff = result[0];
    assertNotNull(diff);
    assertEquals(5, diff.getSize());
    for (int i = 0; i < 5; i++) {
      assertEquals(400.0 + 50.0 * i, diff.getXValueAt(i).doubleValue(), 1e-9);
      assertEquals((20.0 + 1.5 * i) - (10.0 + 0.25 * i), diff.getYValueAt(i).doubleValue(), 1e-9);
    }
    // the difference is drawn in the Psi chart beside the two spectra
    Spectra2DChart psi = CompareDataCntl.instance().getChart(ElliDerivConstants.PSI_LBL);
    assertTrue(psi.getSeries(diff.getSpecName()) instanceof SpectraChartDataModel2D);
    assertEquals(3, psi.getSeriesNames(20).length);
    assertNull(result[1]);
  }

  @Test
  public void droppedFileIsInTableAndChart() throws Exception {
    // stores in a temporary directory, as the main window needs them
    File dir = Files.createTempDirectory("h19compare").toFile();
    BehindTheCheck.moveTo(dir);
    final TFCompanion[] window = new TFCompanion[1];
    // the registration the licence check found: reflectance and ellipsometry data
    Registration reg = new Registration();
    reg.setVersion(Registration.ADVANCED);
    reg.setLevel(Registration.REFLECTANCE_ELLIPSOMETRY);
    Handler.instance().setRegistry(reg);
    try {
      BehindTheCheck.createStores(BehindTheCheck.ALL_STORES);
      // init is protected: what main calls next
      window[0] = BehindTheCheck.initWindow();
      // a Woollam file: Psi, Delta at two wavelengths for 70 and 75 degrees
      File file = new File(dir, "sample.dat");
      Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      w.write("test sample\nnm\nE 400.0 70.0 30.5 120.25 0.01 0.02\n"
          + "E 500.0 70.0 32.5 130.25 0.01 0.02\nE 400.0 75.0 35.5 110.25 0.01 0.02\n"
          + "E 500.0 75.0 36.5 111.25 0.01 0.02\n");
      w.close();
      window[0].processFile(file);
      JTabbedPane charts = (JTabbedPane) find(window[0].getMeasurementPanel(), JTabbedPane.class);
      long end = System.currentTimeMillis() + 20000;
      while (charts.indexOfTab(ElliDerivConstants.DELTA_LBL) < 0 && System.currentTimeMillis() < end)
        Thread.sleep(50);
      // table: two spectra of two points, a Psi and a Delta row each
      assertEquals(2, window[0].getMeasTableModel().getSpectra().length);
      assertEquals(8, window[0].getMeasTableModel().getRowCount());
      // charts: Psi and Delta, one series per angle with the file's points
      assertTrue(charts.indexOfTab(ElliDerivConstants.PSI_LBL) >= 0);
      Spectra2DChart psi = CompareDataCntl.instance().getChart(ElliDerivConstants.PSI_LBL);
      String[] names = psi.getSeriesNames(20);
      assertEquals(2, names.length);
      AbstractSpecDataModel at70 = ((SpectraChartDataModel2D) psi.getSeries(names[0])).getModel();
      assertEquals(2, at70.getSize());
      assertEquals(400.0, at70.getXValueAt(0).doubleValue(), 1e-6);
      assertEquals(30.5, at70.getYValueAt(0).doubleValue(), 1e-6);
      assertEquals(32.5, at70.getYValueAt(1).doubleValue(), 1e-6);
      AbstractSpecDataModel at75 = ((SpectraChartDataModel2D) psi.getSeries(names[1])).getModel();
      assertEquals(36.5, at75.getYValueAt(1).doubleValue(), 1e-6);
    }
    finally {
      if (window[0] != null)
        window[0].dispose();
      BehindTheCheck.closeStores();
      Handler.instance().setRegistry(null);
      delete(dir);
    }
  }

  private static Component find(Container c, Class type) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i]))
        return children[i];
      if (children[i] instanceof Container) {
        Component found = find((Container) children[i], type);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
