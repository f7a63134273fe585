/*
 * Fits the film stack's calculated parameters to measured spectra without a user interface. The
 * constructor and reInitManager store the stack, turn the spectra into data points and clear any
 * earlier best fit. optimize first calls getParameters, which rebuilds the calculated-parameter
 * list from the stack's current flags. It then builds an ElliFitFunc, runs Marquardt under the
 * shared MarqControl and keeps the fit's best-fit list for getBestFit.
 */
package lordano.core.Math;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.utils.LordaNoException;

/**
 * Fit driver without a user interface, for batch runs: fits the calculated parameters of a film
 * stack to measured spectra in the calling thread. The stack is fitted in place.
 */
public class OptimizationManager {

	private static Category logger = Category.getInstance(OptimizationManager.class.getName());

	private FilmStack filmStack;
	private ElliSpectrum[] spectra;
	private MarqControl marqControl;
	private Vector dataPoints;
	private Vector calcParameters;
	private List bestFit;

	public OptimizationManager(FilmStack flm, ElliSpectrum[] spec, MarqControl control) {
		marqControl = control == null ? new MarqControl() : control;
		reInitManager(flm, spec);
	}

	public void reInitManager(FilmStack flm, ElliSpectrum[] spec) {
		filmStack = flm;
		spectra = spec;
		dataPoints = ElliSpectrum.convertSpecToData(spectra);
		bestFit = null;
	}

	public Marquardt optimize() throws LordaNoException {
		// Must run before the emptiness check, because it rebuilds calcParameters; the returned
		// list of displayed parameters is not used here.
		Vector displayed = getParameters();
		if (calcParameters.isEmpty())
			throw new LordaNoException("No parameters are selected for calculation",
					"Batch calculation", "Select calculated parameters in the filmstack");
		// Each measured point is copied, so the fit function gets point objects separate from
		// dataPoints.
		Vector fitPoints = new Vector(dataPoints.size());
		for (int i = 0; i < dataPoints.size(); i++)
			fitPoints.add(new ElliPt((ElliPt) dataPoints.get(i)));
		ElliFitFunc fitFunc = new ElliFitFunc(filmStack, dataPoints, fitPoints,
				new Vector(calcParameters));
		// Integer division sets a floor of five calls per parameter. For example, with 3
		// parameters and a limit of 12, 12/3 = 4 < 5, so the limit becomes 15. This changes the
		// MarqControl passed in, so later fits keep the raised limit.
		if (marqControl.getMaxFuncCalls() / fitFunc.getNumberParam() < 5)
			marqControl.setMaxFuncCalls(5 * fitFunc.getNumberParam());
		Marquardt marquardt = new Marquardt();
		marquardt.setMarqCtrl(marqControl);
		try {
			int status = marquardt.fitTo(fitFunc);
			logger.debug("Batch fit status " + status + ", chi sq " + marquardt.chiSq());
		} catch (MarquardtZeroMatrixException e) {
			throw new LordaNoException(e.getInfo(), "Problem during calculation",
					"Try to reduce the number of calculated parameters");
		}
		if (marquardt.error() == Marquardt.ERR_FUNCTION)
			throw new LordaNoException("The model could not be evaluated",
					"Problem during calculation", "");
		// Stays null until a fit completes; reInitManager resets it.
		bestFit = fitFunc.getBestFit();
		return marquardt;
	}

	public FilmStack getFilmstack() {
		return filmStack;
	}

	public List getBestFit() {
		return bestFit;
	}

	/**
	 * Displayed or calculated parameters of the stack; the calculated ones are kept for the fit.
	 */
	public Vector getParameters() {
		Vector parameters = new Vector();
		calcParameters = new Vector();
		for (Enumeration en = filmStack.parameters(); en.hasMoreElements();) {
			Parameter p = (Parameter) en.nextElement();
			// A parameter flagged for calculation goes into both lists.
			if (p.isDisplayed() || p.isCalculate())
				parameters.add(p);
			if (p.isCalculate())
				calcParameters.add(p);
		}
		return parameters;
	}
}
