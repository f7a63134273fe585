package lordano.utils.table;

import java.util.Arrays;
import java.util.Comparator;

import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/**
 * Spectrum made by processing other spectra: difference, average, derivatives, window smoothing,
 * Y-range limit, FFT, PSD and the thickness PSD (T-PSD). The operation codes are the indices of
 * AbstractSpecDataModel.Label.
 * <p>
 * params by operation: SMOOTH_WINDOW {Integer window} or {Integer window, double[] weights,
 * Double start, Double end} (a weighted window, FilterWindow; only points from start to end are
 * smoothed, a null bound is open); LIMIT_Y_RANGE {Double min, Double max};
 * T_PSD {Material, Wavelength[]} or null. T-PSD takes the oscillation of a spectrum over
 * u = 2n(lambda)/lambda, lambda in Angstrom (n from the material, 1 without one): a layer of
 * thickness d gives a peak at d, so x is a thickness in Angstrom and y the power there.
 */
public class SpectraDataProcessModel extends AbstractSpecDataModel {

	private int m_operation;
	private String m_seriesId;
	private String m_xName;
	private String m_sourceXDisplay;
	private String m_sourceYDisplay;
	private int m_signDigits = 4;

	/**
	 * @param sources the spectra processed; the first one gives the x points and name
	 * @param operation an AbstractSpecDataModel.Label index from DIFFERENCE to T_PSD
	 * @param params see the class comment, may be null
	 */
	public SpectraDataProcessModel(AbstractSpecDataModel[] sources, int operation, Object[] params) {
		super();
		m_operation = operation;
		AbstractSpecDataModel src = sources[0];
		m_unit = src.getUnit();
		m_xName = src.getXName();
		m_sourceXDisplay = src.getDisplayXName();
		m_sourceYDisplay = src.getDisplayYName();
		m_seriesId = src.getSeriesId() + PostFix[operation];
		m_specName = (src.getSpecName() == null ? src.getSeriesId() : src.getSpecName()) + PostFix[operation];
		double[][] xy = sorted(src);
		switch (operation) {
			case DIFFERENCE:
				xy = difference(xy, sorted(sources[1]));
				break;
			case AVERAGE:
				xy = average(xy, sources);
				break;
			case DERIVATIVE:
			case SECOND_DERIVATIVE:
			case THIRD_DERIVATIVE:
				for (int i = DERIVATIVE; i <= operation; i++)
					xy = derivative(xy);
				break;
			case SMOOTH_WINDOW:
				xy = smooth(xy, params != null && params.length > 0 ? ((Number) params[0]).intValue() : 5,
						params != null && params.length > 1 ? (double[]) params[1] : null,
						params != null && params.length > 2 ? (Number) params[2] : null,
						params != null && params.length > 3 ? (Number) params[3] : null);
				break;
			case LIMIT_Y_RANGE:
				break;
			case FFT:
			case PSD:
				xy = spectrum(xy, operation == PSD);
				m_xName = "Frequency";
				m_unit = 0;
				break;
			case T_PSD:
				xy = thicknessPsd(xy, src, params);
				m_xName = "Thickness";
				m_unit = Thickness.ANGSTROM;
				break;
			default:
				throw new IllegalArgumentException("Unknown processing operation: " + operation);
		}
		setData(xy);
		if (operation == LIMIT_Y_RANGE && params != null && params.length > 1)
			limitYRange(((Number) params[0]).doubleValue(), ((Number) params[1]).doubleValue());
	}

	//------------------------------------------------------------------------------------------
	// processing; every array pair is sorted by x

	private static double[][] sorted(AbstractSpecDataModel m) {
		int n = m.getSize();
		double[][] pts = new double[n][];
		int k = 0;
		for (int i = 0; i < n; i++) {
			Double x = m.getXValueAt(i), y = m.getYValueAt(i);
			if (x != null && y != null)
				pts[k++] = new double[] {x.doubleValue(), y.doubleValue()};
		}
		pts = Arrays.copyOf(pts, k);
		Arrays.sort(pts, new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(((double[]) a)[0], ((double[]) b)[0]);
			}
		});
		double[][] xy = new double[2][k];
		for (int i = 0; i < k; i++) {
			xy[0][i] = pts[i][0];
			xy[1][i] = pts[i][1];
		}
		return xy;
	}

	/** y of xy at x, linear between points and constant outside */
	private static double interpolate(double[][] xy, double x) {
		double[] xs = xy[0], ys = xy[1];
		int n = xs.length;
		if (n == 0)
			return Double.NaN;
		if (x <= xs[0])
			return ys[0];
		if (x >= xs[n - 1])
			return ys[n - 1];
		int i = Arrays.binarySearch(xs, x);
		if (i >= 0)
			return ys[i];
		i = -i - 1;
		return ys[i - 1] + (ys[i] - ys[i - 1]) * (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
	}

	private static double[][] difference(double[][] a, double[][] b) {
		double[][] r = new double[2][a[0].length];
		for (int i = 0; i < a[0].length; i++) {
			r[0][i] = a[0][i];
			r[1][i] = a[1][i] - interpolate(b, a[0][i]);
		}
		return r;
	}

	private static double[][] average(double[][] a, AbstractSpecDataModel[] sources) {
		double[][] r = new double[2][a[0].length];
		double[][][] all = new double[sources.length][][];
		for (int s = 0; s < sources.length; s++)
			all[s] = s == 0 ? a : sorted(sources[s]);
		for (int i = 0; i < a[0].length; i++) {
			double sum = 0;
			for (int s = 0; s < sources.length; s++)
				sum += interpolate(all[s], a[0][i]);
			r[0][i] = a[0][i];
			r[1][i] = sum / sources.length;
		}
		return r;
	}

	/** central differences, one-sided at the ends */
	private static double[][] derivative(double[][] a) {
		int n = a[0].length;
		double[][] r = new double[2][n];
		for (int i = 0; i < n; i++) {
			int lo = Math.max(0, i - 1), hi = Math.min(n - 1, i + 1);
			r[0][i] = a[0][i];
			r[1][i] = hi == lo ? 0 : (a[1][hi] - a[1][lo]) / (a[0][hi] - a[0][lo]);
		}
		return r;
	}

	/**
	 * Centred window average over window points (narrower at the ends), weighted by the window
	 * weights when given (their centre on the point); points outside start..end stay as they are.
	 */
	private static double[][] smooth(double[][] a, int window, double[] weights, Number start,
			Number end) {
		int n = a[0].length;
		int half = Math.max(0, window / 2);
		double[][] r = new double[2][n];
		for (int i = 0; i < n; i++) {
			r[0][i] = a[0][i];
			if ((start != null && a[0][i] < start.doubleValue())
					|| (end != null && a[0][i] > end.doubleValue())) {
				r[1][i] = a[1][i];
				continue;
			}
			int lo = Math.max(0, i - half), hi = Math.min(n - 1, i + half);
			double sum = 0, wsum = 0;
			for (int j = lo; j <= hi; j++) {
				int k = j - i + half;
				double w = weights != null && k >= 0 && k < weights.length ? weights[k] : 1.0;
				sum += w * a[1][j];
				wsum += w;
			}
			r[1][i] = wsum > 0 ? sum / wsum : a[1][i];
		}
		return r;
	}

	/**
	 * Amplitude (or power) spectrum of y resampled on an even x grid, mean removed, Hann window,
	 * zero padded four times; x of the result is the frequency in cycles per unit of x.
	 */
	private static double[][] spectrum(double[][] a, boolean power) {
		int n = a[0].length;
		if (n < 4)
			return new double[2][0];
		int size = 1;
		while (size < n)
			size <<= 1;
		double x0 = a[0][0], dx = (a[0][n - 1] - x0) / (size - 1);
		if (dx <= 0)
			return new double[2][0];
		int padded = 4 * size;
		double[] re = new double[padded], im = new double[padded];
		double mean = 0;
		for (int i = 0; i < size; i++) {
			re[i] = interpolate(a, x0 + i * dx);
			mean += re[i];
		}
		mean /= size;
		for (int i = 0; i < size; i++)
			re[i] = (re[i] - mean) * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (size - 1)));
		fft(re, im);
		int m = padded / 2;
		double[][] r = new double[2][m - 1];
		for (int k = 1; k < m; k++) {
			double mag2 = re[k] * re[k] + im[k] * im[k];
			r[0][k - 1] = k / (padded * dx);
			r[1][k - 1] = power ? mag2 / size : 2 * Math.sqrt(mag2) / size;
		}
		return r;
	}

	private double[][] thicknessPsd(double[][] a, AbstractSpecDataModel src, Object[] params) {
		Material mat = params != null && params.length > 0 && params[0] instanceof Material ?
				(Material) params[0] : null;
		Wavelength[] wls = params != null && params.length > 1 && params[1] instanceof Wavelength[] ?
				(Wavelength[]) params[1] : null;
		int n = a[0].length;
		boolean xIsWavelength = "Wavelength".equals(src.getXName());
		double[][] u = new double[2][n];
		for (int i = 0; i < n; i++) {
			Wavelength wl = (!xIsWavelength && wls != null && wls.length == n) ? wls[i]
					: new Wavelength(src.getUnit(), a[0][i]);
			double lam = wl.getValue(Wavelength.ANGSTROM);
			double index = mat == null ? 1.0 : mat.calOC(wl).getValue1(OptCnst.RI_O);
			u[0][i] = 2 * index / lam;
			u[1][i] = a[1][i];
		}
		// u falls with the wavelength: sort again
		double[][] pts = new double[n][];
		for (int i = 0; i < n; i++)
			pts[i] = new double[] {u[0][i], u[1][i]};
		Arrays.sort(pts, new Comparator() {
			public int compare(Object p, Object q) {
				return Double.compare(((double[]) p)[0], ((double[]) q)[0]);
			}
		});
		for (int i = 0; i < n; i++) {
			u[0][i] = pts[i][0];
			u[1][i] = pts[i][1];
		}
		return spectrum(u, true);
	}

	/** in-place radix-2 FFT; the length must be a power of two */
	private static void fft(double[] re, double[] im) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			double ang = -2 * Math.PI / len;
			double wr = Math.cos(ang), wi = Math.sin(ang);
			for (int i = 0; i < n; i += len) {
				double cr = 1, ci = 0;
				for (int k = 0; k < len / 2; k++) {
					int p = i + k, q = i + k + len / 2;
					double tr = re[q] * cr - im[q] * ci;
					double ti = re[q] * ci + im[q] * cr;
					re[q] = re[p] - tr;
					im[q] = im[p] - ti;
					re[p] += tr;
					im[p] += ti;
					double ncr = cr * wr - ci * wi;
					ci = cr * wi + ci * wr;
					cr = ncr;
				}
			}
		}
	}

	private void setData(double[][] xy) {
		int n = xy[0].length;
		m_dataX = new Double[n];
		m_dataY = new Double[n];
		for (int i = 0; i < n; i++) {
			m_dataX[i] = new Double(xy[0][i]);
			m_dataY[i] = new Double(xy[1][i]);
		}
	}

	//------------------------------------------------------------------------------------------
	// AbstractSpecDataModel

	public String getDisplayXValue(int index) {
		return UtilsLeo.trimDoubleToString(m_dataX[index].doubleValue(), getSignDigits("x"));
	}

	public String getDisplayYValue(int index) {
		return UtilsLeo.trimDoubleToString(m_dataY[index].doubleValue(), getSignDigits("y"));
	}

	public boolean isSensitivity() {
		return false;
	}

	public String getShortSignature() {
		return m_seriesId;
	}

	public String getParamName() {
		return Label[m_operation];
	}

	public String getDisplayXName() {
		if ("Thickness".equals(m_xName))
			return "Thickness, " + Thickness.Label[m_unit];
		if ("Frequency".equals(m_xName))
			return "Frequency";
		if ("Wavelength".equals(m_xName))
			return "Wavelength, " + Wavelength.Label[m_unit];
		return m_sourceXDisplay;
	}

	/** The source's Y name where the result keeps its quantity (average, smoothing, Y limit). */
	public String getDisplayYName() {
		if (m_operation == AVERAGE || m_operation == SMOOTH_WINDOW || m_operation == LIMIT_Y_RANGE)
			return m_sourceYDisplay;
		return Label[m_operation];
	}

	public String getXName() {
		return m_xName;
	}

	/**
	 * Converts the x values of wavelength and thickness results to the new unit.
	 */
	public void setUnit(int unit) {
		if (unit == m_unit)
			return;
		int n = getSize();
		if ("Wavelength".equals(m_xName)) {
			for (int i = 0; i < n; i++)
				m_dataX[i] = new Double(new Wavelength(m_unit, m_dataX[i].doubleValue()).getValue(unit));
			// energy and wavenumber run opposite to the wavelength
			if (n > 1 && m_dataX[0].doubleValue() > m_dataX[n - 1].doubleValue())
				reverseXOrder();
		} else if ("Thickness".equals(m_xName)) {
			for (int i = 0; i < n; i++)
				m_dataX[i] = new Double(Thickness.convertUnits(m_dataX[i].doubleValue(), m_unit, unit));
		}
		m_unit = unit;
	}

	public int getSpecType() {
		return m_operation;
	}

	public String getSeriesId() {
		return m_seriesId;
	}

	public int getSignDigits(String coord) {
		if ("x".equals(coord)) {
			if ("Wavelength".equals(m_xName))
				return Wavelength.getSignDigit(m_unit);
			if ("Thickness".equals(m_xName))
				return Thickness.getSignDigit(m_unit);
		}
		return m_signDigits;
	}
}
