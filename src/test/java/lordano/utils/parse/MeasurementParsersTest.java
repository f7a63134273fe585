/*
 * The helpers write each sample as a UTF-8 file in a per-test temporary folder. load reads it
 * through readMeasurement, which must return an ElliSpectrum array. loadBatch reads it through
 * readMesFileGeneral, whose list holds one ElliSpectrum array per measurement. value and var fetch
 * one point's value at a fixed index and its wavelength or angle. Each test pins, for its format,
 * the chosen id, the variable and the values at those indices. Several tests also check how the
 * rows are split into spectra.
 */
package lordano.utils.parse;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;

/**
 * One small file per measurement format, loaded through FileReaderUtil as File > Import Measured
 * Data does (files with several measurements as the production batch list does, without the
 * selection dialog). The spectrum id tells which parser the detection chose.
 */
public class MeasurementParsersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Static and run once, before any test of the class.
   */
  @BeforeClass
  public static void profile() {
    // what main does after the licence check: the user profile sets the permitted data types
    ConfigurationManager.instance().loadUserProfile("Administrator");
  }

  private File write(String text) throws Exception {
    File f = tmp.newFile();
    // Written as UTF-8 explicitly, so the bytes do not depend on the platform's default charset.
    Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
    w.write(text);
    w.close();
    return f;
  }

  private ElliSpectrum[] load(String text) throws Exception {
    return (ElliSpectrum[]) new FileReaderUtil().readMeasurement(write(text));
  }

  private List loadBatch(String text) throws Exception {
    return new FileReaderUtil().readMesFileGeneral(write(text));
  }

  private static double value(ElliSpectrum s, int point, int index) {
    // Reads the second component of the value stored at the index, for example the Delta angle at
    // index 6.
    return ((ElliVariable) s.getValueObject(point)).getValue(index).getValue2();
  }

  private static double var(ElliSpectrum s, int point) {
    ParameterInter v = s.getVarObject(point);
    // Any other variable type than Wavelength or Angle gives a ClassCastException.
    return (v instanceof Wavelength) ? ((Wavelength) v).getValue(1) : ((Angle) v).getValue(1);
  }

  /** Checks the id and point 1's variable, Delta (6) and Psi (7). */
  private static void checkPsiDelta(ElliSpectrum s, String id, double var, double delta, double psi) {
    assertEquals(id, s.getID());
    assertEquals(var, var(s, 1), 1e-6);
    assertEquals(delta, value(s, 1, 6), 1e-6);
    assertEquals(psi, value(s, 1, 7), 1e-6);
  }

  @Test
  public void nanofilmLog() throws Exception {
    ElliSpectrum[] s = load("Nanofilm EP3 measurement log\nDate: 2007-03-01\n"
        + "Lambda(nm)\tAOI\tROI\tDelta\tPsi\n400.0\t60.0\t1\t100.5\t20.25\n500.0\t60.0\t1\t110.5\t22.25\n");
    assertEquals(1, s.length);
    checkPsiDelta(s[0], "Nanofilm_ROI1", 500.0, 110.5, 22.25);
    assertEquals(400.0, var(s[0], 0), 1e-6);
  }

  @Test
  public void sopraGESP() throws Exception {
    ElliSpectrum[] s = load("SOPRA GESP5 data\nAngle: 75.0\nUnit: eV\nE(eV) TanPsi CosDelta\n"
        + "2.0 1.0 0.0\n3.0 0.5 0.5\n");
    // The GESP columns give tan Psi and cos Delta: at 2.0 eV, tan Psi 1.0 gives Psi 45 and cos
    // Delta 0.0 gives Delta 90; at 3.0 eV, cos Delta 0.5 gives Delta 60.
    assertEquals(90.0, value(s[0], 0, 6), 1e-9);
    assertEquals(45.0, value(s[0], 0, 7), 1e-9);
    assertEquals(3.0, ((Wavelength) s[0].getVarObject(1)).getValue(Wavelength.EV), 1e-9);
    assertEquals(60.0, value(s[0], 1, 6), 1e-9);
    assertEquals("SopraGESP", s[0].getID());
  }

  @Test
  public void woollamOneSpectrumPerAngle() throws Exception {
    ElliSpectrum[] s = load("test sample\nnm\nE 400.0 70.0 30.5 120.25 0.01 0.02\n"
        + "E 500.0 70.0 32.5 130.25 0.01 0.02\nE 400.0 75.0 35.5 110.25 0.01 0.02\n"
        + "E 500.0 75.0 36.5 111.25 0.01 0.02\n");
    // Rows are grouped by their angle column, so the 70 and 75 degree rows make two spectra of two
    // points each.
    assertEquals(2, s.length);
    assertEquals(75.0, ((Angle) s[1].getFixedVarValue()).getValue(1), 1e-9);
    // Reading the row E 500.0 70.0 32.5 130.25, the third number is taken as Psi and the fourth as
    // Delta.
    checkPsiDelta(s[0], "Woollam", 500.0, 130.25, 32.5);
    checkPsiDelta(s[1], "Woollam", 500.0, 111.25, 36.5);
  }

  private static ElliSpectrum spectrum(String id, boolean reflectance) {
    ElliSpectrum s = new ElliSpectrum(2);
    Vector params = new Vector();
    for (int i = 0; i < 2; i++) {
      Wavelength wl = new Wavelength(1, 400.0 + 100.0 * i);
      if (reflectance)
        s.addPoint(wl, new ElliVariable(new Reflectance(2, Math.sqrt(0.30 + 0.05 * i))));
      else
        s.addPoint(wl, new ElliVariable(new ElliAngle(0, new Angle(1, 120.5 + i)),
                                        new ElliAngle(1, new Angle(1, 30.25 + i))));
    }
    if (reflectance) {
      params.add(ElliDerivConstants.R_LBL);
      s.setValueType(ElliSpectrum.REFLECTANCE);
    }
    else {
      params.add(ElliDerivConstants.DELTA_LBL);
      params.add(ElliDerivConstants.PSI_LBL);
      s.setValueType(ElliSpectrum.ELLIPSOMETRY);
    }
    s.setSelectParam(params);
    // The spectrum's m_type field is set directly; no setter for it is called here.
    s.m_type = "Wavelength";
    s.setFixedVarType("Angle");
    s.setFixedVarValue(new Angle(1, 70.0));
    s.setID(id);
    // Attribute 1 holds the pair {1.5, -2.0}; checkRoundTrip expects its second element back.
    s.getAttributes().setValue(new double[] {1.5, -2.0}, 1);
    return s;
  }

  private static void checkRoundTrip(ElliSpectrum[] s) {
    assertEquals(2, s.length);
    // Point 1 was built from 120.5 + 1 for Delta and 30.25 + 1 for Psi, so 121.5 and 31.25 must
    // come back.
    checkPsiDelta(s[0], "measA", 500.0, 121.5, 31.25);
    assertEquals(70.0, ((Angle) s[0].getFixedVarValue()).getValue(1), 1e-9);
    assertEquals(-2.0, ((double[]) s[0].getAttributes().getValue(1))[1], 1e-9);
    assertEquals("measR", s[1].getID());
    assertEquals(ElliSpectrum.REFLECTANCE, s[1].getValueType());
    // Point 0 was built from sqrt(0.30) and point 1 from sqrt(0.35), and the reads at index 1 are
    // expected as 30.0 and 35.0.
    assertEquals(30.0, value(s[1], 0, 1), 1e-6);
    assertEquals(35.0, value(s[1], 1, 1), 1e-6);
  }

  @Test
  public void tfcompanionExportThenImport() throws Exception {
    ElliSpectrum[] out = {spectrum("measA", false), spectrum("measR", true)};
    // the text export, tabbed and comma separated
    checkRoundTrip(load(new MeasExportFileWriter().buildOutput(out)));
    MeasExportFileWriter csv = new MeasExportFileWriter();
    csv.setToken(",  ");
    checkRoundTrip(load(csv.buildOutput(out)));
    // the XML export, as File > Export Measured Data writes it
    Element root = new Element("Data_Spectrum");
    Document doc = new Document(root);
    for (int i = 0; i < out.length; i++)
      root.addContent(out[i].exportXML());
    XMLOutputter outputter = new XMLOutputter();
    outputter.setNewlines(true);
    outputter.setIndent(true);
    checkRoundTrip(load(outputter.outputString(doc)));
  }

  @Test
  public void rudolphBatch() throws Exception {
    List batch = loadBatch("RUDOLPH S300 batch\nDate: 2004-12-04\nOperator: leo\nAngle: 70.0\n"
        + "Site: 1 X: 0.0 Y: 0.0\nWavelength(nm) Psi Delta\n400.0 30.5 120.25\n500.0 31.5 121.25\n"
        + "Site: 2 X: 10.0 Y: -5.0\n400.0 40.5 100.25\n500.0 41.5 101.25\n");
    assertEquals(2, batch.size());
    ElliSpectrum s = ((ElliSpectrum[]) batch.get(1))[0];
    checkPsiDelta(s, "Rudolph_2", 500.0, 101.25, 41.5);
    // The site's X coordinate is expected as the first element of attribute 1.
    assertEquals(10.0, ((double[]) s.getAttributes().getValue(1))[0], 1e-9);
  }

  @Test
  public void sopraEG() throws Exception {
    // The two data rows read as tan Psi and cos Delta, as in GESP: 1.0 gives Psi 45 and 0.5 gives
    // Delta 60; the second point is expected at 500.
    ElliSpectrum[] s = load("1 400 500 2 70\n1.0 0.0\n0.5 0.5\n");
    assertEquals("SopraEG", s[0].getID());
    assertEquals(45.0, value(s[0], 0, 7), 1e-9);
    assertEquals(500.0, var(s[0], 1), 1e-9);
    assertEquals(60.0, value(s[0], 1, 6), 1e-9);
  }

  @Test
  public void sdataPicoScan() throws Exception {
    ElliSpectrum[] s = load("Beaglehole PicoScan Sdata\nWavelength: 632.8\nUser: leo\nAngle X Y\n"
        + "60.0 0.1 -0.2\n65.0 0.3 -0.4\n");
    assertEquals("sdata", s[0].getID());
    assertEquals("Angle", s[0].m_type);
    assertEquals(65.0, var(s[0], 1), 1e-9);
    // The X column is expected at value index 14 and the Y column at index 15.
    assertEquals(0.3, value(s[0], 1, 14), 1e-9);
    assertEquals(-0.2, value(s[0], 0, 15), 1e-9);
  }

  @Test
  public void bilLastPointBreaksTheRun() throws Exception {
    // three points at 70 deg, then a last one at 65 deg that becomes a one-point spectrum
    ElliSpectrum[] s = load("# BIL test\n0.1 0.2 0 0 400 70 1\n0.3 0.4 0 0 500 70 2\n"
        + "0.5 0.6 0 0 600 70 3\n0.7 0.8 0 0 632.8 65 4\n");
    assertEquals(2, s.length);
    assertEquals("bil", s[0].getID());
    assertEquals(3, s[0].getSize());
    assertEquals(1, s[1].getSize());
    assertEquals(65.0, ((Angle) s[1].getFixedVarValue()).getValue(1), 1e-9);
    assertEquals(632.8, var(s[1], 0), 1e-9);
    // The second column of the last row is expected at index 15.
    assertEquals(0.8, value(s[1], 0, 15), 1e-9);
  }

  @Test
  public void bilPointDecimalsUnderACommaDecimalLocale() throws Exception {
    Locale before = Locale.getDefault();
    // The German default locale writes decimals with a comma, yet the point's 632.8 must still
    // parse as 632.8.
    Locale.setDefault(Locale.GERMANY);
    // a failed read reports in a dialog
    Handler.instance().setHeadlessMode(true);
    try {
      ElliSpectrum[] s = load("# BIL test\n0.1 0.2 0 0 632.8 70 1\n");
      assertEquals(632.8, var(s[0], 0), 1e-9);
    }
    finally {
      // The locale and headless mode are restored in finally, so later tests run with the default
      // settings.
      Locale.setDefault(before);
      Handler.instance().setHeadlessMode(false);
    }
  }

  @Test
  public void amatMapOneMeasurementPerSite() throws Exception {
    List map = loadBatch("AMAT Map Data\nWafer: W01\nLot: L7\nAngle: 70.0\n"
        + "Site X Y Wavelength(nm) Psi Delta\n1 0.0 0.0 400 30.5 120.25\n1 0.0 0.0 500 31.5 121.25\n"
        + "2 50.0 0.0 400 40.5 100.25\n2 50.0 0.0 500 41.5 101.25\n");
    assertEquals(2, map.size());
    ElliSpectrum s = ((ElliSpectrum[]) map.get(1))[0];
    checkPsiDelta(s, "Amat_site2", 500.0, 101.25, 41.5);
    assertEquals(50.0, ((double[]) s.getAttributes().getValue(1))[0], 1e-9);
    // The Wafer header value is expected as attribute 4.
    assertEquals("W01", s.getAttributes().getValue(4));
  }

  @Test
  public void filmetricsReflectance() throws Exception {
    // Comma-separated with a header line; the value is taken as reflectance and read back at index
    // 1 as written.
    ElliSpectrum[] s = load("Filmetrics F20 spectrum\nWavelength (nm),Reflectance (%)\n400,35.5\n500,30.25\n");
    assertEquals("Filmetrics", s[0].getID());
    assertEquals(ElliSpectrum.REFLECTANCE, s[0].getValueType());
    assertEquals(35.5, value(s[0], 0, 1), 1e-9);
    assertEquals(500.0, var(s[0], 1), 1e-9);
    assertEquals(30.25, value(s[0], 1, 1), 1e-9);
  }
}
