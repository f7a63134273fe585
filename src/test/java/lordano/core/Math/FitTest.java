/*
 * Fits a one-layer filmstack to synthetic Psi and Delta data generated from the same stack at
 * TRUE_THICKNESS with seeded noise. The tests check the fitted value, its confidence limit and
 * chi-square, and a Cauchy coefficient fitted to tabulated data. They also cover stopping,
 * constraints, detection of a parameter without influence, and batch statistics. measure produces
 * the data, calcParameters collects the parameters flagged for calculation, and fitFunc combines
 * the data, copies of it and those parameters into an ElliFitFunc.
 */
package lordano.core.Math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;

public class FitTest {

	/**
	 * Thickness the data is generated with. The fits start away from it, at 600 or 1000.
	 */
	private static final double TRUE_THICKNESS = 500.0;
	/**
	 * Noise standard deviation in degrees. It is also set as each point's SD, so the fit's chiSq
	 * is expected near 1, which the first test checks to within 0.5.
	 */
	private static final double SD = 0.02;

	private FilmStack stack(double thickness) {
		FilmStack flm = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
		// The second and third arguments are N0 and N2, as materialFitRecoversCauchyCoefficient
		// reads them back after fitting the same coefficients.
		flm.addLayer(new Homogen(new Cauchy(2, 1.46, 0.004, 0.0), thickness));
		return flm;
	}

	/** Psi and Delta at 70 degrees, 400-800 nm, with Gaussian noise of SD degrees. */
	private Vector measure() {
		FilmStack flm = stack(TRUE_THICKNESS);
		FilmStack.Results res = new FilmStack.Results();
		// The fixed seed makes the noise, and so every fit result below, the same on each run.
		Random rnd = new Random(7);
		Vector points = new Vector();
		Angle aoi = new Angle(1, 70.0);
		// 41 wavelengths from 400 to 800 in steps of 10. Each gives one Psi point and one Delta
		// point, 82 points in all.
		for (int i = 0; i <= 40; i++) {
			Wavelength w = new Wavelength(1, 400.0 + 10.0 * i);
			flm.evaluate(res, w, aoi);
			int[] formats = { ElliPt.PSI, ElliPt.DEL };
			for (int f = 0; f < formats.length; f++) {
				// The exact value from the model's rp and rs; it is then stored as a new point
				// with noise added.
				double v = new ElliPt(res.getrp(), res.getrs(), formats[f], aoi, w).getValue();
				ElliPt pt = new ElliPt(v + SD * rnd.nextGaussian(), formats[f], aoi, w);
				pt.setSD(SD);
				points.add(pt);
			}
		}
		return points;
	}

	/** The calculated parameters, as OptimizationCntl collects them. */
	private Vector calcParameters(FilmStack flm) {
		Vector calc = new Vector();
		for (Enumeration en = flm.parameters(); en.hasMoreElements();) {
			Parameter p = (Parameter) en.nextElement();
			// Only flagged parameters become fit parameters, in the order the filmstack enumerates
			// them. That is why param()[0] and the zero-row index 1 below refer to positions in
			// this list.
			if (p.isCalculate())
				calc.add(p);
		}
		return calc;
	}

	private ElliFitFunc fitFunc(FilmStack flm, Vector points) {
		Vector copies = new Vector();
		for (int i = 0; i < points.size(); i++)
			copies.add(new ElliPt((ElliPt) points.get(i)));
		return new ElliFitFunc(flm, points, copies, calcParameters(flm));
	}

	@Test
	public void fitRecoversThicknessWithinConfidenceLimit() {
		Vector points = measure();
		FilmStack flm = stack(600.0);
		Parameter t = flm.getLayer(0).getThicknessParam();
		t.setCalculate(true);
		MarqControl ctrl = new MarqControl();
		ctrl.setConfLevel(2);
		ElliSolver solver = new ElliSolver(ctrl, fitFunc(flm, points));
		solver.run();
		assertTrue(solver.getErrorMessage(), solver.isSuccessful());
		Marquardt m = solver.getMarquardt();
		assertEquals(0, m.error());
		double cl = t.getConfLimit();
		// The limit must be positive and below 5, and the true thickness must lie within that
		// limit of the fitted value.
		assertTrue("confidence limit " + cl, cl > 0 && cl < 5.0);
		assertEquals(TRUE_THICKNESS, t.getValue(), cl);
		// Marquardt's own parameter array holds the same value that was written back to the layer.
		assertEquals(t.getValue(), m.param()[0], 1e-9);
		assertEquals(1.0, m.chiSq(), 0.5);
	}

	@Test
	public void materialFitRecoversCauchyCoefficient() {
		Cauchy source = new Cauchy(2, 1.46, 0.004, 0.0);
		source.limitRange(new Wavelength(1, 400.0), new Wavelength(1, 800.0));
		source.setNumWl(41);
		Tabular measured = new Tabular(source);
		Cauchy model = new Cauchy(2, 1.46, 0.010, 0.0);
		model.getParameter(Cauchy.N2).setCalculate(true);
		Marquardt m = new Marquardt();
		m.fitTo(new MaterialFitFunc(measured, model));
		assertEquals(0.004, model.getParameter(Cauchy.N2).getValue(), 1e-7);
		// N0 is not flagged for calculation, so it must come back exactly unchanged, with
		// tolerance 0.
		assertEquals(1.46, model.getParameter(Cauchy.N0).getValue(), 0.0);
	}

	@Test
	public void stoppedFitKeepsStartAndReportsCorrelation() {
		FilmStack flm = stack(600.0);
		flm.getLayer(0).getThicknessParam().setCalculate(true);
		ElliFitFunc func = fitFunc(flm, measure());
		// Stopping before the fit begins makes fitTo return ERR_STOPPED and leaves the thickness
		// at its start value of 600. The 1x1 correlation matrix still has 1 on its diagonal.
		func.stopIteration();
		Marquardt m = new Marquardt();
		assertEquals(Marquardt.ERR_STOPPED, m.fitTo(func));
		assertEquals(600.0, flm.getLayer(0).getThickness(), 0.0);
		assertEquals(1.0, m.correlation()[0][0], 1e-12);
		assertTrue(m.isDone());
	}

	@Test
	public void fitStaysInsideConstraints() {
		FilmStack flm = stack(600.0);
		Parameter t = flm.getLayer(0).getThicknessParam();
		t.setCalculate(true);
		t.setConstraintMin(550.0);
		t.setConstraintMax(700.0);
		new Marquardt().fitTo(fitFunc(flm, measure()));
		// The data's true thickness of 500 lies below the lower bound, so the fit ends exactly on
		// 550.
		assertEquals(550.0, t.getValue(), 1e-9);
	}

	@Test
	public void parameterWithoutInfluenceIsReported() {
		// a top layer with the optical constants of the ambient cannot change the data
		FilmStack flm = stack(1000.0);
		// This layer has n = 1.0 and k = 0 like the ambient. Its thickness therefore has no effect
		// on rp or rs, and its derivative column is all zero.
		flm.addLayer(new Homogen(new NoDispRI(1.0, 0.0), 50.0));
		flm.getLayer(0).getThicknessParam().setCalculate(true);
		flm.getLayer(1).getThicknessParam().setCalculate(true);
		try {
			new Marquardt().fitTo(fitFunc(flm, measure()));
			fail("no exception for a parameter without influence");
		} catch (MarquardtZeroMatrixException e) {
			// Index 1 is the second calculated parameter, the thickness of layer 1.
			assertEquals(1, e.getZeroRows()[0]);
		}
	}

	@Test
	public void batchStatisticsCountARecordAddedAfterACalculation() {
		// saveResults calls calculate with statistics on, addRecord with them off
		Statistics stats = new Statistics();
		Vector first = new Vector();
		first.add(new Parameter("d", 100.0));
		stats.calculate(first, "oxide", "m1", new double[] {1}, 1);
		Vector second = new Vector();
		second.add(new Parameter("d", 110.0));
		stats.addRecord(second, "oxide", "m2", new double[] {1}, 1);
		Statistics.ParameterStatistics d = (Statistics.ParameterStatistics) stats.getFlatStatRecords().get(0);
		// Both records count: the mean of 100 and 110 is 105, and the maximum is 110.
		assertEquals(105.0, d.mean, 1e-9);
		assertEquals(110.0, d.maxValue, 1e-9);
	}
}
