/*
 * Runs the fit on a Marquardt subclass whose iterationDone hook calls plotIteration, so plots come
 * from the fitting thread. The after-iteration flag, spectra and queue are only read inside that
 * hook, so they must be set before run starts if plots are wanted. After run returns, isSuccessful
 * and getErrorMessage report the outcome.
 */
package lordano.core.Math;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.EventQueue;
import lordano.utils.Plot;

/**
 * Runs one Marquardt fit of an ElliFitFunc, normally in its own thread. The Marquardt exists from
 * construction on, so a monitor can poll it as soon as the thread is started. With the
 * after-iteration option, a plot of the current best fit is queued after every iteration.
 */
public class ElliSolver implements Runnable {

	private static Category logger = Category.getInstance(ElliSolver.class.getName());

	private Marquardt marquardt;
	private ElliFitFunc fitFunc;
	private int errStatus;
	private boolean successful;
	private String errorMessage;
	private boolean afterIteration;
	private ElliSpectrum[] spectra;
	private EventQueue queue;

	public ElliSolver(MarqControl control, ElliFitFunc func) {
		fitFunc = func;
		// Marquardt calls this after each accepted step, from inside fitTo.
		marquardt = new Marquardt() {
			protected void iterationDone() {
				plotIteration();
			}
		};
		marquardt.setMarqCtrl(control);
		errorMessage = "";
	}

	public void run() {
		successful = false;
		try {
			errStatus = marquardt.fitTo(fitFunc);
			// A stop caused by the fit function's own stop flag, and ERR_MAX_CALLS, both fall
			// through to the success branch.
			if (errStatus == Marquardt.ERR_STOPPED && !fitFunc.isStopIteration()) {
				errorMessage = "Calculation stopped by user";
			} else if (errStatus == Marquardt.ERR_FUNCTION || errStatus == Marquardt.ERR_NO_PARAM) {
				// Takes the first of the messages Marquardt collected.
				errorMessage = (String) marquardt.getErrorMessage().get(0);
			} else {
				successful = true;
			}
		} catch (MarquardtZeroMatrixException e) {
			logger.error("Singular matrix in calculation", e);
			StringBuffer sb = new StringBuffer(e.getInfo());
			int[] rows = e.getZeroRows();
			List params = fitFunc.getParameters();
			// Entries outside the parameter list, such as the -1 padding in {j, -1}, are skipped.
			// For example, rows {2, -1} give the info text, then ": ", then the name of parameter
			// 2.
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] >= 0 && rows[i] < params.size())
					sb.append(i == 0 ? ": " : ", ").append(((Parameter) params.get(rows[i])).getName());
			}
			errorMessage = sb.toString();
		} catch (RuntimeException e) {
			logger.error("Problem in calculation", e);
			// String.valueOf turns a null message into "null" rather than leaving the field null.
			errorMessage = String.valueOf(e.getMessage());
		}
	}

	private void plotIteration() {
		// Without all three settings no plot is made, and the iteration goes on.
		if (!afterIteration || queue == null || spectra == null)
			return;
		List fit = fitFunc.getBestFit();
		// The queue gets its own Vector of new ElliPt objects built from the current best-fit
		// points.
		Vector copy = new Vector(fit.size());
		for (int i = 0; i < fit.size(); i++)
			copy.add(new ElliPt((ElliPt) fit.get(i)));
		queue.enqueue(new Plot(copy, spectra));
	}

	public Marquardt getMarquardt() {
		return marquardt;
	}

	public int getErrStatus() {
		return errStatus;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setAfterIteration(boolean b) {
		afterIteration = b;
	}

	public void setSpectra(ElliSpectrum[] spectra) {
		this.spectra = spectra;
	}

	public void setQueue(EventQueue queue) {
		this.queue = queue;
	}
}
