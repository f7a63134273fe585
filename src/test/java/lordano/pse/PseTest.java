/*
 * Checks the PSE error calculations without the user interface. The stack is a 500 nm Cauchy layer
 * on an n = 3.88 substrate, with Psi and Delta at 70 degrees from 400 to 800 nm. Each test sets a
 * fresh stack on the shared PseWizardCntl singleton, defines a spectrum with constant
 * repeatability and a thickness grid, and runs the calculation. Results are compared with a
 * first-order error from central-difference derivatives of the stack's own Psi and Delta, with
 * within-spec metrics and CSV files written under a temporary user.dir, and with a batch run of
 * saved recipes. The last test applies the same comparison to SpecGeneratorMgr's estimate.
 */
package lordano.pse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.SpecGeneratorMgr;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.LordaNoException;
import lordano.utils.myVector;

/**
 * The PSE wizard's calculation (PseWizardCntl.prepareCalculations / calculateErrors, i.e.
 * CalculationCntl with SpecDataGenerator and PointErrorEstimator), the PSE batch and the error
 * estimation's model (SpecGeneratorMgr) on SiO2 on Si, Psi and Delta at 70 degrees, 400-800 nm.
 */
public class PseTest {

	/**
	 * Name used both to look up the layer's thickness parameter and as the grid variable.
	 */
	private static final String THICKNESS = "1_Thickness";
	/**
	 * 21 points from 400 to 800 nm put one point every 20 nm.
	 */
	private static final int POINTS = 21;

	private PseWizardCntl cntl;
	private FilmStack flm;

	@Before
	public void setUp() {
		flm = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
		flm.addLayer(new Homogen(new Cauchy(2, 1.46, 0.004, 0.0), 500.0));
		// Marking the thickness calculated makes it the parameter whose error is found; the last
		// test clears the mark to reach the error case.
		flm.getParameterByName(THICKNESS, true).setCalculate(true);
		cntl = PseWizardCntl.instance();
		cntl.setFilmstack(flm);
		// The controller is a singleton, so clearAll drops the spectra and grids of the previous
		// test. Trials default to 40 here and are lowered to 5 in the batch test.
		cntl.clearAll();
		cntl.getCalcConditions().setTrials(40);
	}

	/** One spectrum of Psi and Delta, each with the error sigma (degrees) at every point. */
	private void defineSpectrum(double sigma) {
		// Wavelength varies over 21 points while the angle is held at 70 degrees by equal min and
		// max and one point.
		Variable wl = new Variable("Wavelength");
		wl.setMinValue(400.0, 1);
		wl.setMaxValue(800.0, 1);
		wl.setNumPoints(POINTS);
		Variable aoi = new Variable("Angle");
		aoi.setMinValue(70.0, 1);
		aoi.setMaxValue(70.0, 1);
		aoi.setNumPoints(1);
		Repeatability[] rep = new Repeatability[2];
		// One repeatability per quantity, in the order PSI, DEL of the array below, each holding
		// sigma at all 21 points.
		for (int k = 0; k < 2; k++) {
			double[] err = new double[POINTS];
			Arrays.fill(err, sigma);
			rep[k] = new PolynomRepeatability();
			rep[k].addSpectralDependence(err);
		}
		// The distribution is attached by the spec's name, so it is added after the spec.
		cntl.getDefinition().addSpec("Spec70", wl, aoi, new int[] { ElliPt.PSI, ElliPt.DEL }, rep);
		cntl.getDefinition().addDistributionToSpec("Spec70", cntl.getGenerator().getRandGenerator());
	}

	/** Thickness grid of the given points between 450 and 550 nm, with a spec in % of value. */
	private void defineGrid(int points, double spec) {
		Parameter t = flm.getParameterByName(THICKNESS, true);
		Variable v = new Variable(THICKNESS);
		// One point collapses the grid to the nominal 500 nm. Otherwise it is 450 and 550, which
		// the second test rebuilds from the counters.
		v.setMinValue(points == 1 ? 500.0 : 450.0, t.getUnit());
		v.setMaxValue(points == 1 ? 500.0 : 550.0, t.getUnit());
		v.setNumPoints(points);
		cntl.getResultConditions().addVariable(v);
		// Nominal value 500 nm, with the spec in % of value.
		cntl.getResultConditions().addCalcParameter(THICKNESS, 500.0, spec);
	}

	/**
	 * prepareCalculations returns the object whose results calculateErrors then fills, so the two
	 * calls keep this order.
	 */
	private PseWizardCntl.ErrorCalculation run() {
		PseWizardCntl.ErrorCalculation calc = cntl.prepareCalculations();
		cntl.calculateErrors();
		return calc;
	}

	/**
	 * First-order propagation: sigma_d = sigma / sqrt(sum over points of (dPsi/dd)^2 +
	 * (dDelta/dd)^2), derivatives by central differences.
	 */
	private double propagatedError(double sigma) {
		Parameter t = flm.getParameterByName(THICKNESS, true);
		// With h = 0.01 nm, each derivative is (f(500.01) - f(499.99)) / 0.02.
		double h = 0.01, sum = 0;
		FilmStack.Results res = new FilmStack.Results();
		Angle a = new Angle(1, 70.0);
		for (int i = 0; i < POINTS; i++) {
			Wavelength w = new Wavelength(1, 400.0 + 400.0 * i / (POINTS - 1));
			double[][] v = new double[2][2];
			for (int s = 0; s < 2; s++) {
				// s = 0 evaluates at d + h and s = 1 at d - h.
				t.setValue(500.0 + (s == 0 ? h : -h));
				flm.evaluate(res, w, a);
				v[s][0] = new ElliPt(res.getrp(), res.getrs(), ElliPt.PSI, a, w).getValue();
				v[s][1] = new ElliPt(res.getrp(), res.getrs(), ElliPt.DEL, a, w).getValue();
			}
			for (int k = 0; k < 2; k++) {
				double d = (v[0][k] - v[1][k]) / (2 * h);
				// 42 squared derivatives are summed; if all equalled 1 deg/nm, sigma_d = 0.05 /
				// sqrt(42) ≈ 0.0077 nm.
				sum += d * d;
			}
		}
		// Restores the thickness, since the tests assert it is exactly 500 afterwards.
		t.setValue(500.0);
		return sigma / Math.sqrt(sum);
	}

	@Test
	public void thicknessErrorFollowsFirstOrderPropagation() {
		double sigma = 0.05;
		defineSpectrum(sigma);
		defineGrid(1, 1.0);
		PseWizardCntl.ErrorCalculation calc = run();
		// The grid has one point, and index 0 of avg and max is the single calculated parameter.
		ErrorPointStats stats = (ErrorPointStats) calc.getResults().getPoints().get(0);
		double expected = propagatedError(sigma);
		// the standard deviation of |d - d0| over normal noise is about 0.6 sigma_d, its mean
		// about 0.8 sigma_d, so both lie well inside a factor 2 of sigma_d
		assertTrue("avg " + stats.getAvg()[0] + " vs " + expected,
				stats.getAvg()[0] > 0.4 * expected && stats.getAvg()[0] < 1.6 * expected);
		assertTrue(stats.getMax()[0] >= stats.getAvg()[0]);
		// The calculation must leave the stack's thickness at its nominal value.
		assertEquals(500.0, flm.getParameterByName(THICKNESS, true).getValue(), 0.0);
	}

	@Test
	public void withinSpecAgreesWithPointStatisticsAndResultsFile() throws Exception {
		defineSpectrum(0.05);
		defineGrid(2, 1.0);
		PseWizardCntl.ErrorCalculation calc = run();
		ErrorsResultSet set = calc.getResults();
		Vector points = set.getPoints();
		assertEquals(2, points.size());
		// the spec is the relative maximum error of the first point, which passes (equal counts)
		double[] relMax = new double[2];
		for (int i = 0; i < 2; i++) {
			// The counter gives each point's grid index, so value is 450 or 550, and relMax is
			// that point's maximum error in % of value.
			int[] counter = (int[]) set.getCounterArray().get(i);
			double value = 450.0 + 100.0 * counter[0];
			relMax[i] = 100 * ((ErrorPointStats) points.get(i)).getMax()[0] / value;
		}
		cntl.getResultConditions().addCalcParameter(THICKNESS, 500.0, relMax[0]);
		// With the spec set to point 0's own value, point 0 passes. The within-spec share is 100 %
		// if point 1 is no worse, else 50 %.
		double expected = relMax[1] <= relMax[0] ? 100.0 : 50.0;

		CalcResultTableModel results = new CalcResultTableModel(set);
		MetricResultsTableModel metrics = new MetricResultsTableModel();
		metrics.setMetrics(calc);
		assertEquals(2, results.getRowCount());
		assertEquals(expected, Double.parseDouble((String) metrics.getValueAt(0, 1)), 1e-9);
		assertEquals(expected, Double.parseDouble((String) metrics.getValueAt(1, 2)), 1e-9);

		// the results file of the batch holds the same metric and one row per grid point
		String userDir = System.getProperty("user.dir");
		// user.dir points to a new temporary directory only while the file is written and is
		// restored in finally, so the file is read from that directory.
		File dir = new File(System.getProperty("java.io.tmpdir"), "psetest" + System.nanoTime());
		System.setProperty("user.dir", dir.getPath());
		try {
			cntl.setResultsTableModel(results);
			cntl.setMetricsTableModel(metrics);
			new EstimatorResultsWriter(metrics, results).writeToBatchFile("R1");
		} finally {
			System.setProperty("user.dir", userDir);
		}
		BufferedReader in = new BufferedReader(new FileReader(
				new File(dir, "simulation" + File.separator + "batch" + File.separator + "R1.csv")));
		String metricLine = null;
		int rows = 0;
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("# metric: All Parameters"))
				metricLine = line;
			else if (!line.startsWith("#"))
				rows++;
		}
		in.close();
		// The second comma field of the metric line must hold the same percentage.
		assertEquals(expected, Double.parseDouble(metricLine.split(",")[1]), 1e-9);
		assertEquals(3, rows); // column line and two points
	}

	@Test
	public void batchOfTwoRecipesWritesResultFilesAndMetrics() throws Exception {
		defineSpectrum(0.05);
		defineGrid(2, 1.0);
		cntl.getCalcConditions().setTrials(5);
		String userDir = System.getProperty("user.dir");
		File dir = new File(System.getProperty("java.io.tmpdir"), "psebatch" + System.nanoTime());
		// The recipe builder writes into init under user.dir, so that folder is created first.
		new File(dir, "init").mkdirs();
		System.setProperty("user.dir", dir.getPath());
		try {
			// the recipes as the wizard saves them (page 4) into a new recipe file
			for (int r = 1; r <= 2; r++) {
				PseXMLBuilder builder = new PseXMLBuilder("recipes", "R" + r);
				// Recipe 1 starts a fresh recipes.xml, which is then loaded into the properties.
				// Recipe 2 reuses their XML parser, so it is added to the same file.
				builder.setFreshFile(r == 1);
				if (r == 2)
					builder.setParser(cntl.getProperties().getXMLParser());
				assertTrue(builder.saveXML(4, cntl.getDefinition(), cntl.getResultConditions(),
						"SiO2", cntl.getCalcConditions()));
				if (r == 1)
					assertTrue(cntl.getProperties().loadProperties(
							new File(dir, "init" + File.separator + "recipes.xml").getPath()));
			}
			// Saved names carry the material name passed to saveXML as a suffix.
			assertEquals(Arrays.asList(new String[] { "R1_SiO2", "R2_SiO2" }),
					Arrays.asList(cntl.getProperties().getNames(PseProperties.RECIPE_NAMES)));
			PseBatchDialog batch = new PseBatchDialog(null, false);
			// runRecipes takes the plain names and returns how many recipes ran.
			assertEquals(2, batch.runRecipes(new String[] { "R1", "R2" }));
			batch.dispose();
		} finally {
			System.setProperty("user.dir", userDir);
		}
		File out = new File(dir, "simulation" + File.separator + "batch");
		assertTrue(new File(out, "R1.csv").isFile());
		assertTrue(new File(out, "R2.csv").isFile());
		BufferedReader in = new BufferedReader(new FileReader(new File(out, "BatchMetricsResult.csv")));
		int recipes = 0;
		for (String line; (line = in.readLine()) != null;)
			if (line.startsWith("Metrics for Recipe: R"))
				recipes++;
		in.close();
		assertEquals(2, recipes);
		// the recipe brought back the spectrum, the grid and the trials
		assertEquals(5, cntl.getCalcConditions().getTrials());
		// After the batch the controller holds the conditions read back from a recipe, so they
		// match what was saved.
		assertEquals(2, cntl.getResultConditions().getVariable(THICKNESS).numPoints);
		assertEquals(POINTS, cntl.getDefinition().getSpecSet("Spec70").getVariable().numPoints);
	}

	/** The estimate job's model: the largest thickness error over the trials. */
	private double estimateMaxError(FilmStack stack, String error) {
		// Builds the model for stack: a 21-point wavelength spectrum measuring Psi and Delta.
		SpecGeneratorMgr mgr = new SpecGeneratorMgr(stack);
		Variable wl = mgr.initVar(0);
		wl.setMinValue(400.0, 1);
		wl.setMaxValue(800.0, 1);
		wl.setNumPoints(POINTS);
		mgr.setParamList(new String[] { "Psi", "Delta" });
		// Errors are given as strings per quantity, in a one-element vector holding one table. The
		// varied thickness is a single point at 500 nm, 20 trials run, and the absolute error at
		// point 0, parameter 0 is returned.
		myVector errors = new myVector(1);
		Hashtable e = new Hashtable();
		e.put("Psi", error);
		e.put("Delta", error);
		errors.add(e);
		mgr.setErrors(errors);
		mgr.addSpec();
		Variable varied = new Variable(THICKNESS);
		varied.setID(THICKNESS);
		varied.setMinValue(500.0, 0);
		varied.setMaxValue(500.0, 0);
		varied.setNumPoints(1);
		mgr.estimateMaxErrors(varied, 20);
		return mgr.getErrSpectrum().getError(0, 0, ErrorSpectrum.Absolute);
	}

	@Test
	public void estimateGivesPropagatedThicknessErrorAndNeedsCalculatedParameter() {
		// With sigma 0.05 the maximum must lie between 0.5 and 5 times the propagated error.
		double max = estimateMaxError(flm, "0.05");
		// the largest of 20 draws of |N(0, sigma_d)| is about 2 sigma_d
		double expected = propagatedError(0.05);
		assertTrue("max " + max + " vs " + expected, max > 0.5 * expected && max < 5 * expected);
		// Zero measurement error must give zero thickness error.
		assertEquals(0.0, estimateMaxError(flm, "0"), 1e-6);
		// With no calculated parameter the estimate must throw LordaNoException carrying a
		// description.
		flm.getParameterByName(THICKNESS, true).setCalculate(false);
		try {
			estimateMaxError(flm, "0.05");
			fail("no calculated parameter");
		} catch (LordaNoException ex) {
			assertTrue(ex.getMessageDescription().length > 0);
		}
	}
}
