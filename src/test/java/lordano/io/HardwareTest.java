/*
 * Exercises reflectance calibration and calibrated measurement on the spectrometer reached through
 * MeasManager, with system properties switching the light and the sample between readings. Both
 * tests build the same five-point recipe. Each measures a light spectrum, then a dark one with
 * simspec.light off, and gives both to a CalibrationReflectance whose reference stack is a bare
 * substrate of index 3.88. The first test checks the calibration points, and that the light
 * spectrum reads back as the reference's own reflectance. The second saves the calibration to the
 * file a measurement reads, then checks a sample spectrum against a thin-film formula.
 */
package lordano.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.utils.Handler;

/**
 * Reflectance calibration and measure on the simulated spectrometer named in
 * init/Hardware.xml (the OmniDriver stand-in behind lordano.io.OmniOOAdapter).
 */
public class HardwareTest {

    /**
     * Runs once before both tests: headless mode plus both properties in their default state. Each
     * test that changes a property restores it in a finally block, so the tests can run in either
     * order.
     */
    @BeforeClass
    public static void setUp() {
        Handler.instance().setHeadlessMode(true);
        System.setProperty("simspec.light", "on");
        System.setProperty("simspec.sample", "reference");
    }

    /**
     * Clears both properties so later test classes in the same JVM do not see them, then closes
     * the spectrometers opened through the adapter factory.
     */
    @AfterClass
    public static void tearDown() {
        System.clearProperty("simspec.light");
        System.clearProperty("simspec.sample");
        AdaptersFactory.getFactory().closeSpectrometers();
    }

    /**
     * Builds the mes_conditions element: integration time as text, no boxcar averaging and one
     * average. calibrationRecipe appends more children to it.
     */
    private static Element conditions(int intTimeMs) {
        Element c = new Element("mes_conditions");
        c.addContent(new Element("integration_time").setText(String.valueOf(intTimeMs)));
        c.addContent(new Element("boxcar_pixel_average").setText("0"));
        c.addContent(new Element("number_averages").setText("1"));
        return c;
    }

    @Test
    public void reflectanceCalibrationFromLightAndDark() {
        Document recipe = calibrationRecipe();
        MeasManager manager = MeasManager.instance();
        final double n = 3.88;
        // check sample: a bare substrate of index n under vacuum
        CalibrationReflectance calibrator = new CalibrationReflectance(false) {
            protected FilmStack getReferenceFilmstack(Document r) {
                return new FilmStack(new NoDispRI(1, 0), new NoDispRI(n, 0));
            }
        };
        // The adapter takes the recipe's conditions before any reading, so the light spectrum and
        // the wavelength axis below come from the same 20 ms setup.
        Element mes = recipe.getRootElement().getChild("measurement").getChild("mes_conditions");
        manager.getAdapter().setMesConditions(mes);
        float[] light = manager.measure();
        double[] wavelengths = manager.getWavelengths();
        // The light spectrum goes in first. The dark reading below is added to the same
        // calibrator.
        assertTrue(calibrator.setCalibration(recipe, light, wavelengths));
        // With the property off, the next reading serves as the dark spectrum. The finally block
        // turns the light back on even if the assertion fails, so the other test starts lit.
        System.setProperty("simspec.light", "off");
        try {
            float[] dark = manager.measure();
            assertTrue(calibrator.setDarkCurrent(recipe, dark));
        } finally {
            System.setProperty("simspec.light", "on");
        }
        List points = calibrator.getCalibrationData();
        // The recipe asks for 5 points from 400 to 800, so points fall at 400, 500, 600, 700 and
        // 800. Value 2 is checked as the wavelength, value 3 as the reference reflectance and
        // value 4 as the correction factor.
        assertEquals(5, points.size());
        // Normal-incidence reflectance of the bare n = 3.88 substrate: (2.88 / 4.88)^2 ≈ 0.3483.
        double reference = Math.pow((n - 1) / (n + 1), 2);
        for (int i = 0; i < points.size(); i++) {
            CalibrationPt pt = (CalibrationPt) points.get(i);
            assertEquals(400 + 100 * i, pt.getValue(2), 1e-9);
            assertEquals(reference, pt.getValue(3), 1e-9);
            // light minus dark = t * gain * lamp * R(simulated silicon) at the pixel's wavelength
            int pixel = Arrays.binarySearch(wavelengths, pt.getValue(2));
            // Arrays.binarySearch returns -(insertion point) - 1 when the target is not a pixel
            // wavelength, so this gives the first pixel above the target; e.g. -6 becomes pixel 5.
            if (pixel < 0) pixel = -(pixel + 1);
            double wl = wavelengths[pixel];
            // Silicon's index is taken as 3.45 + 2.0e5 / wl^2, e.g. 4.70 at 400 nm and about 3.76
            // at 800 nm; rSi is its normal-incidence reflectance.
            double rSi = Math.pow((3.45 + 2.0e5 / (wl * wl) - 1) / (3.45 + 2.0e5 / (wl * wl) + 1), 2);
            // The correction turns counts into the reference reflectance, so it is the reference
            // divided by the expected light-minus-dark counts at 20 ms. The tolerance is 2 % of
            // the expected value.
            double expected = reference / (20 * 150.0 * lamp(wl) * rSi);
            assertEquals("correction at " + wl, expected, pt.getValue(4), expected * 0.02);
        }
        // the reference measured with the calibration reads as its own reflectance
        double[] targets = {400, 500, 600, 700, 800};
        // Picks the light counts at the five calibration wavelengths, using the same
        // insertion-point rule as above.
        float[] counts = new float[5];
        for (int i = 0; i < 5; i++) {
            int pixel = Arrays.binarySearch(wavelengths, targets[i]);
            if (pixel < 0) pixel = -(pixel + 1);
            counts[i] = light[pixel];
        }
        // Read with the same 20 ms integration, the reference must come out at its own reflectance
        // in percent, about 34.83, within 0.01.
        double[] percent = calibrator.getCorrectedData(targets, counts, 20);
        for (int i = 0; i < 5; i++) {
            assertEquals(reference * 100, percent[i], 0.01);
        }
    }

    @Test
    public void measureWithRecipeGivesCalibratedSpectrum() throws Exception {
        Document recipe = calibrationRecipe();
        MeasManager manager = MeasManager.instance();
        manager.setStatusMonitor(new StatusMonitor());
        final double n = 3.88;
        CalibrationReflectance calibrator = new CalibrationReflectance(false) {
            protected FilmStack getReferenceFilmstack(Document r) {
                return new FilmStack(new NoDispRI(1, 0), new NoDispRI(n, 0));
            }
        };
        Element measurement = recipe.getRootElement().getChild("measurement");
        manager.getAdapter().setMesConditions(measurement.getChild("mes_conditions"));
        double[] wavelengths = manager.getWavelengths();
        // Same calibration as the first test: a light reading, then a dark reading taken with the
        // light property off.
        assertTrue(calibrator.setCalibration(recipe, manager.measure(), wavelengths));
        System.setProperty("simspec.light", "off");
        try {
            calibrator.setDarkCurrent(recipe, manager.measure());
        } finally {
            System.setProperty("simspec.light", "on");
        }
        // the stored calibration is what a measurement uses; keep a user's one aside
        File stored = new File(System.getProperty("user.dir"), "init/calibration_R.ser");
        // A user's calibration file is renamed to this name first. In the finally block the test's
        // file is deleted and the kept one renamed back, so the stored calibration is left as it
        // was found.
        File kept = new File(stored.getPath() + ".test-kept");
        if (stored.exists()) assertTrue(stored.renameTo(kept));
        // The sample property changes only for the measured spectrum, after calibration. The
        // finally block resets it to reference.
        System.setProperty("simspec.sample", "sample");
        ElliSpectrum spectrum;
        try {
            assertTrue(calibrator.saveCalibration());
            // measureSpectrum works from the recipe's measurement element, including its five
            // wavelength points.
            spectrum = manager.measureSpectrum(measurement);
        } finally {
            System.setProperty("simspec.sample", "reference");
            stored.delete();
            if (kept.exists()) kept.renameTo(stored);
        }
        assertEquals(5, spectrum.getSize());
        double reference = Math.pow((n - 1) / (n + 1), 2);
        for (int i = 0; i < 5; i++) {
            int pixel = Arrays.binarySearch(wavelengths, 400 + 100 * i);
            if (pixel < 0) pixel = -(pixel + 1);
            double wl = wavelengths[pixel];
            // The sample is expected to be a 100 nm layer of index 1.46 on silicon. rFilm is its
            // normal-incidence thin-film reflectance, built from Fresnel coefficients r01
            // (vacuum/film) and r12 (film/silicon) and the phase 4π·1.46·100/wl, e.g. about 3.67
            // rad at 500 nm.
            double nSi = 3.45 + 2.0e5 / (wl * wl);
            double rSi = Math.pow((1 - nSi) / (1 + nSi), 2);
            double r01 = (1 - 1.46) / 2.46;
            double r12 = (1.46 - nSi) / (1.46 + nSi);
            double cos = Math.cos(4 * Math.PI * 1.46 * 100 / wl);
            double rFilm = (r01 * r01 + r12 * r12 + 2 * r01 * r12 * cos)
                / (1 + r01 * r01 * r12 * r12 + 2 * r01 * r12 * cos);
            // The calibration was taken on silicon but assigned the reference reflectance, so
            // every reading is scaled by reference / rSi. The calibrated percent is therefore 100
            // · reference · rFilm / rSi, checked to 3 %.
            double expected = 100 * reference * rFilm / rSi;
            assertEquals("R at " + wl, expected, percent(spectrum, i), expected * 0.03);
        }
    }

    /**
     * Returns the first Reflectance among the first 64 slots of the point's ElliVariable, read
     * with getValue2(20). Returns NaN if none of those slots holds one.
     */
    private static double percent(ElliSpectrum spectrum, int index) {
        ElliVariable value = (ElliVariable) spectrum.getValueObject(index);
        for (int k = 0; k < 64; k++) {
            if (value.getValue(k) instanceof Reflectance) {
                return ((Reflectance) value.getValue(k)).getValue2(20);
            }
        }
        return Double.NaN;
    }

    /** 3000 K Planck curve, 1 at its peak */
    private static double lamp(double wl) {
        // peak is the curve's maximum for 3000 K. Dividing the shape at wl by its value at peak
        // gives the (peak/wl)^5 times exponential ratio below, which is exactly 1 at wl = peak.
        double peak = 2.897771955e6 / 3000;
        return Math.pow(peak / wl, 5) * (Math.exp(1.4388e7 / (peak * 3000)) - 1)
            / (Math.exp(1.4388e7 / (wl * 3000)) - 1);
    }

    /**
     * Builds the recipe both tests use: a Wavelength variable from 400 to 800 in 5 points, a fixed
     * Angle of 0 and Reflectance as the measured quantity. It adds the 20 ms conditions with one
     * repeat and pixel group 1, and attributes marking a calibration with no filmstack.
     */
    private static Document calibrationRecipe() {
        Element spec = new Element("spec");
        Element variable = new Element("variable");
        variable.addContent(new Element("type").setText("Wavelength"));
        variable.addContent(new Element("min").setText("400"));
        variable.addContent(new Element("max").setText("800"));
        variable.addContent(new Element("points").setText("5"));
        spec.addContent(variable);
        Element fixed = new Element("fixed_variable");
        fixed.addContent(new Element("type").setText("Angle"));
        fixed.addContent(new Element("value").setText("0"));
        spec.addContent(fixed);
        spec.addContent(new Element("measurement_param").setText("Reflectance"));
        Element mes = conditions(20);
        mes.addContent(new Element("variable_integration").setText("false"));
        mes.addContent(new Element("repeat_measurement").setText("1"));
        mes.addContent(new Element("pixel_group").setText("1"));
        Element measurement = new Element("measurement");
        measurement.addContent(spec);
        measurement.addContent(mes);
        Element attributes = new Element("attributes");
        attributes.addContent(new Element("calibration").setText("true"));
        attributes.addContent(new Element("no_filmstack").setText("true"));
        Element root = new Element("measurement_recipe");
        root.addContent(measurement);
        root.addContent(attributes);
        return new Document(root);
    }
}
