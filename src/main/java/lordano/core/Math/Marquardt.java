package lordano.core.Math;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.utils.Constants;

/**
 * Box-constrained Levenberg-Marquardt least squares over a MarqFitFunc. The Jacobian is taken
 * by forward differences. A fit runs in the caller's thread; another thread may poll chiSq,
 * funcCalls, numIterations and isDone while it runs, and stop it with stopIteration.
 * The normal matrix and the Jacobian are kept in flat arrays (DoubleArray2).
 */
public class Marquardt {

	private static Category logger = Category.getInstance(Marquardt.class.getName());

	/** relative step of the numerical derivative */
	private static final double DERIV_STEP = 1.0e-6;
	private static final double LAMBDA_MAX = 1.0e10;
	/** relative residual change below which a derivative step counts as no change */
	private static final double ZERO_INFLUENCE = 1.0e-10;

	// convergence codes
	public static final int NOT_CONVERGED = 0;
	public static final int CONV_NSIG = 1;
	public static final int CONV_GRAD = 2;
	public static final int CONV_SUMSQ = 3;
	public static final int CONV_NO_DECREASE = 4;
	public static final int CONV_MAX_CALLS = 5;
	public static final int CONV_STOPPED = 6;

	// error codes
	public static final int OK = 0;
	public static final int ERR_MAX_CALLS = 1;
	public static final int ERR_STOPPED = 2;
	public static final int ERR_FUNCTION = 3;
	public static final int ERR_NO_PARAM = 4;

	private static final String[] CONV_LABEL = { "Not converged",
			"Parameters converged to the requested significant digits",
			"Gradient is below the requested limit",
			"Relative change of the sum of squares is below the requested limit",
			"Sum of squares cannot be reduced further",
			"Maximum number of function calls reached",
			"Calculation stopped" };

	private MarqControl ctrl;
	private MarqFitFunc func;

	private int n, m;
	private double[] p;
	private double[] confLimits;
	private double[][] correlation;
	private double[][] bounds;
	private double[] influence;

	private volatile double chiSq;
	private volatile int funcCalls;
	private volatile int numIterations;
	private volatile boolean done;
	private volatile boolean stopped;

	private double sumResidSq;
	private double avWeight = 1.0;
	private double lambda;
	private double normGrad;
	private double sigDig;
	private int convergence;
	private int error;
	private ArrayList errorMessage = new ArrayList();

	public Marquardt() {
		ctrl = new MarqControl();
	}

	public void setMarqCtrl(MarqControl c) {
		ctrl = c;
	}

	/**
	 * Hook called after each accepted iteration, in the fitting thread.
	 */
	protected void iterationDone() {
	}

	/**
	 * Fits the function and leaves the best parameters in it; the confidence limits go to
	 * updateParameters. Returns error(): 0 on normal convergence.
	 */
	public int fitTo(MarqFitFunc f) {
		func = f;
		done = false;
		stopped = false;
		funcCalls = 0;
		numIterations = 0;
		chiSq = 0;
		error = OK;
		convergence = NOT_CONVERGED;
		errorMessage = new ArrayList();
		try {
			run();
		} finally {
			done = true;
		}
		return error;
	}

	private void run() {
		n = func.getNumberParam();
		m = func.getNumberObserved();
		p = new double[n];
		confLimits = new double[n];
		correlation = new double[n][n];
		lambda = ctrl.getLambdaStart();
		if (n == 0 || m == 0) {
			error = ERR_NO_PARAM;
			errorMessage.add("There are no parameters to calculate or no data points");
			return;
		}
		avWeight = func.getAverageWeight();
		if (!(avWeight > 0))
			avWeight = 1.0;
		func.getParams(p);
		influence = new double[n];
		bounds = new double[n][2];
		func.copyConstraints(bounds);
		clamp(p);

		double[] r = new double[m];
		double[] rTry = new double[m];
		double[] jac = new double[m * n];
		double[] a = new double[n * n];
		double[] g = new double[n];
		double[] pTry = new double[n];

		if (!evaluate(p, r)) {
			failFunction();
			return;
		}
		sumResidSq = sumSq(r);
		chiSq = reducedChi(sumResidSq);
		double nsigLimit = Math.pow(10.0, -ctrl.GetConvNSig());
		double gradLimit = Math.pow(10.0, ctrl.GetConvGrad());
		double sumSqLimit = Math.pow(10.0, ctrl.GetConvSumSq());

		while (true) {
			if (!jacobian(p, r, jac)) {
				failFunction();
				return;
			}
			normalEquations(jac, r, a, g);
			if (stopped || func.toDoAfterIteration(this) || func.isStopIteration()) {
				stopped = true;
				convergence = CONV_STOPPED;
				break;
			}
			if (sumResidSq == 0 || scaledGradient(a, g) < gradLimit) {
				convergence = CONV_GRAD;
				break;
			}
			if (funcCalls >= ctrl.getMaxFuncCalls()) {
				convergence = CONV_MAX_CALLS;
				break;
			}
			checkZeroRows(a);

			// try steps with growing lambda until the sum of squares decreases
			boolean accepted = false;
			double newSum = sumResidSq;
			while (!accepted) {
				double[] step = solveDamped(a, g, lambda);
				if (step != null) {
					for (int j = 0; j < n; j++)
						pTry[j] = p[j] + step[j];
					clamp(pTry);
					if (!evaluate(pTry, rTry)) {
						failFunction();
						return;
					}
					newSum = sumSq(rTry);
					if (newSum < sumResidSq) {
						accepted = true;
						break;
					}
				}
				lambda *= 10.0;
				if (lambda > LAMBDA_MAX || funcCalls >= ctrl.getMaxFuncCalls() || stopped)
					break;
			}
			if (!accepted) {
				if (stopped)
					convergence = CONV_STOPPED;
				else if (lambda > LAMBDA_MAX)
					convergence = CONV_NO_DECREASE;
				else
					convergence = CONV_MAX_CALLS;
				lambda = Math.min(lambda, LAMBDA_MAX);
				break;
			}
			double relChange = 0;
			double minDig = Double.MAX_VALUE;
			for (int j = 0; j < n; j++) {
				double d = Math.abs(pTry[j] - p[j]) / Math.max(Math.abs(p[j]), 1.0e-10);
				relChange = Math.max(relChange, d);
				minDig = Math.min(minDig, d > 0 ? -log10(d) : 15.0);
			}
			sigDig = minDig;
			double sumDecrease = (sumResidSq - newSum) / Math.max(sumResidSq, Double.MIN_VALUE);
			System.arraycopy(pTry, 0, p, 0, n);
			System.arraycopy(rTry, 0, r, 0, m);
			sumResidSq = newSum;
			chiSq = reducedChi(sumResidSq);
			numIterations++;
			// a heavily damped step is short whatever the distance to the minimum, so the step
			// criteria count only for steps close to Gauss-Newton
			boolean nearGaussNewton = lambda <= 1.0;
			lambda = Math.max(lambda / 10.0, 1.0e-12);
			iterationDone();
			if (nearGaussNewton && relChange < nsigLimit) {
				convergence = CONV_NSIG;
				break;
			}
			if (nearGaussNewton && sumDecrease < sumSqLimit) {
				convergence = CONV_SUMSQ;
				break;
			}
		}

		// leave the function at the best point, with its best-fit data
		if (!evaluate(p, r)) {
			failFunction();
			return;
		}
		sumResidSq = sumSq(r);
		chiSq = reducedChi(sumResidSq);
		if (!jacobian(p, r, jac)) {
			failFunction();
			return;
		}
		normalEquations(jac, r, a, g);
		normGrad = norm(g);
		statistics(a);
		func.updateParameters(confLimits);

		if (convergence == CONV_STOPPED) {
			error = ERR_STOPPED;
			errorMessage.add("Calculation was stopped before convergence");
		} else if (convergence == CONV_MAX_CALLS) {
			error = ERR_MAX_CALLS;
			errorMessage.add("Maximum number of function calls (" + ctrl.getMaxFuncCalls()
					+ ") was reached");
		}
		logger.debug("Marquardt: " + getConvergenceType() + ", chi sq " + chiSq);
	}

	private void failFunction() {
		error = ERR_FUNCTION;
		errorMessage.add("The model could not be evaluated");
	}

	private static double log10(double x) {
		return Math.log(x) / Math.log(10.0);
	}

	private void clamp(double[] x) {
		for (int j = 0; j < n; j++) {
			double min = bounds[j][0];
			double max = bounds[j][1];
			if (min < max) {
				if (x[j] < min)
					x[j] = min;
				else if (x[j] > max)
					x[j] = max;
			}
		}
	}

	/** Sets the parameters and fills the residuals; false on an error of the function. */
	private boolean evaluate(double[] x, double[] r) {
		for (int j = 0; j < n; j++)
			func.setParam(j, x[j]);
		funcCalls++;
		if (func.calcResiduals(r, null))
			return false;
		for (int i = 0; i < m; i++)
			if (Double.isNaN(r[i]) || Double.isInfinite(r[i]))
				return false;
		return true;
	}

	/** Forward differences, stepping inward at an upper bound. */
	private boolean jacobian(double[] x, double[] r, double[] jac) {
		DoubleArray2 J = new DoubleArray2(jac, n);
		double[] rr = new double[m];
		double[] xx = x.clone();
		for (int j = 0; j < n; j++) {
			double h = DERIV_STEP * Math.abs(x[j]);
			if (h == 0)
				h = DERIV_STEP;
			if (bounds[j][0] < bounds[j][1] && x[j] + h > bounds[j][1])
				h = -h;
			xx[j] = x[j] + h;
			if (!evaluate(xx, rr))
				return false;
			double change = 0;
			for (int i = 0; i < m; i++) {
				J.set(i, j, (rr[i] - r[i]) / h);
				change += (rr[i] - r[i]) * (rr[i] - r[i]);
			}
			influence[j] = Math.sqrt(change);
			xx[j] = x[j];
		}
		for (int j = 0; j < n; j++)
			func.setParam(j, x[j]);
		return true;
	}

	/** a = J'J, g = J'r */
	private void normalEquations(double[] jac, double[] r, double[] a, double[] g) {
		DoubleArray2 J = new DoubleArray2(jac, n);
		DoubleArray2 A = new DoubleArray2(a, n);
		for (int j = 0; j < n; j++) {
			double s = 0;
			for (int i = 0; i < m; i++)
				s += J.get(i, j) * r[i];
			g[j] = s;
			for (int k = 0; k <= j; k++) {
				double t = 0;
				for (int i = 0; i < m; i++)
					t += J.get(i, j) * J.get(i, k);
				A.set(j, k, t);
				A.set(k, j, t);
			}
		}
	}

	/** Largest cosine between the residual vector and a Jacobian column. */
	private double scaledGradient(double[] a, double[] g) {
		double max = 0;
		double rn = Math.sqrt(sumResidSq);
		for (int j = 0; j < n; j++) {
			double d = Math.sqrt(a[j * n + j]) * rn;
			if (d > 0)
				max = Math.max(max, Math.abs(g[j]) / d);
		}
		return max;
	}

	/**
	 * A parameter whose derivative step changes the residuals only at rounding level has no
	 * influence.
	 */
	private void checkZeroRows(double[] a) {
		double scale = ZERO_INFLUENCE * Math.max(Math.sqrt(sumResidSq), Math.sqrt(m));
		for (int j = 0; j < n; j++) {
			if (a[j * n + j] == 0 || influence[j] < scale) {
				int[] rows = { j, -1 };
				throw new MarquardtZeroMatrixException(rows, "Parameter " + (j + 1)
						+ " has no influence on the calculated data");
			}
		}
	}

	/** Solves (A + lambda diag(A)) step = -g; null if singular. */
	private double[] solveDamped(double[] a, double[] g, double lam) {
		double[][] b = new double[n][n];
		double[] rhs = new double[n];
		for (int j = 0; j < n; j++) {
			for (int k = 0; k < n; k++)
				b[j][k] = a[j * n + k];
			b[j][j] *= (1.0 + lam);
			rhs[j] = -g[j];
		}
		return gaussSolve(b, rhs);
	}

	private static double[] gaussSolve(double[][] b, double[] rhs) {
		int n = rhs.length;
		for (int c = 0; c < n; c++) {
			int piv = c;
			for (int r = c + 1; r < n; r++)
				if (Math.abs(b[r][c]) > Math.abs(b[piv][c]))
					piv = r;
			if (b[piv][c] == 0)
				return null;
			double[] tr = b[c];
			b[c] = b[piv];
			b[piv] = tr;
			double t = rhs[c];
			rhs[c] = rhs[piv];
			rhs[piv] = t;
			for (int r = c + 1; r < n; r++) {
				double f = b[r][c] / b[c][c];
				for (int k = c; k < n; k++)
					b[r][k] -= f * b[c][k];
				rhs[r] -= f * rhs[c];
			}
		}
		double[] x = new double[n];
		for (int r = n - 1; r >= 0; r--) {
			double s = rhs[r];
			for (int k = r + 1; k < n; k++)
				s -= b[r][k] * x[k];
			x[r] = s / b[r][r];
		}
		return x;
	}

	/**
	 * Covariance from the inverse of the normal matrix, scaled by the residual variance;
	 * confidence limits at the chosen level for the number of parameters; correlation.
	 */
	private void statistics(double[] a) {
		checkZeroRows(a);
		// invert the diagonally scaled matrix for stability
		double[] s = new double[n];
		for (int j = 0; j < n; j++)
			s[j] = Math.sqrt(a[j * n + j]);
		double[][] inv = new double[n][];
		for (int c = 0; c < n; c++) {
			double[][] b = new double[n][n];
			for (int j = 0; j < n; j++)
				for (int k = 0; k < n; k++)
					b[j][k] = a[j * n + k] / (s[j] * s[k]);
			double[] e = new double[n];
			e[c] = 1.0;
			double[] col = gaussSolve(b, e);
			if (col == null || Math.abs(col[c]) > 1.0e14) {
				throw new MarquardtZeroMatrixException(mostCorrelated(a, s),
						"Parameters are fully correlated");
			}
			inv[c] = col;
		}
		int dof = Math.max(m - n, 1);
		double var = sumResidSq / dof;
		int level = ctrl.getConfLevel();
		if (level < 0 || level >= Constants.Chi_CL.length)
			level = 0;
		double factor = Constants.Chi_CL[level][Math.min(n, Constants.Chi_CL[level].length) - 1];
		for (int j = 0; j < n; j++) {
			double cjj = inv[j][j] / (s[j] * s[j]);
			confLimits[j] = factor * Math.sqrt(Math.abs(cjj * var));
			for (int k = 0; k < n; k++)
				correlation[j][k] = inv[j][k] / Math.sqrt(Math.abs(inv[j][j] * inv[k][k]));
		}
	}

	private int[] mostCorrelated(double[] a, double[] s) {
		int[] rows = { -1, -1 };
		double max = -1;
		for (int j = 0; j < n; j++)
			for (int k = j + 1; k < n; k++) {
				double c = Math.abs(a[j * n + k] / (s[j] * s[k]));
				if (c > max) {
					max = c;
					rows[0] = j;
					rows[1] = k;
				}
			}
		return rows;
	}

	private double reducedChi(double sum) {
		return sum / Math.max(m - n, 1) / avWeight;
	}

	private static double sumSq(double[] r) {
		double s = 0;
		for (int i = 0; i < r.length; i++)
			s += r[i] * r[i];
		return s;
	}

	private static double norm(double[] g) {
		return Math.sqrt(sumSq(g));
	}

	public void stopIteration() {
		stopped = true;
	}

	public boolean isDone() {
		return done;
	}

	public double[] param() {
		return p;
	}

	public double[] confLimits() {
		return confLimits;
	}

	public double[][] correlation() {
		return correlation;
	}

	public double chiSq() {
		return chiSq;
	}

	public double chi() {
		return Math.sqrt(chiSq);
	}

	public double sumResidSq() {
		return sumResidSq;
	}

	/**
	 * For an ellipsometric fit, the sum of squares of the residuals in the displayed quantities
	 * (ElliFitFunc.calcStandardResiduals); otherwise the plain sum of squares.
	 */
	public double getStandardSumResSq() {
		if (func instanceof ElliFitFunc) {
			double[] r = new double[m];
			((ElliFitFunc) func).calcStandardResiduals(r);
			return sumSq(r);
		}
		return sumResidSq;
	}

	public double getStandardChiSq() {
		return reducedChi(getStandardSumResSq());
	}

	public int numParam() {
		return n;
	}

	public int numObserved() {
		return m;
	}

	public int numIterations() {
		return numIterations;
	}

	public int funcCalls() {
		return funcCalls;
	}

	public double normGrad() {
		return normGrad;
	}

	public double lambda() {
		return lambda;
	}

	public double sigDig() {
		return sigDig;
	}

	/** Significant digits to show: those reached by the last step, 1 to 8. */
	public int getDisplaySignDigit() {
		return (int) Math.max(1, Math.min(8, Math.floor(sigDig)));
	}

	public int convergence() {
		return convergence;
	}

	public String getConvergenceType() {
		return CONV_LABEL[convergence];
	}

	public int error() {
		return error;
	}

	public ArrayList getErrorMessage() {
		return errorMessage;
	}

	public List getParameters() {
		return func == null ? null : func.getParameters();
	}
}
