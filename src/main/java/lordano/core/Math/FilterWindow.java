package lordano.core.Math;

/**
 * Window functions applied to a spectrum before its FFT or used as smoothing kernels.
 */
public class FilterWindow {

	public static final String[] FILTER_TYPES = { "Rectangular", "Triangular", "Hanning",
			"Hamming", "Blackman" };

	/**
	 * The weights of a window of the given type (one of FILTER_TYPES) over numPoints points.
	 */
	public static double[] getWindow(String type, int numPoints) {
		double[] w = new double[numPoints];
		int n = numPoints - 1;
		for (int i = 0; i < numPoints; i++) {
			double x = n == 0 ? 0.5 : (double) i / n;
			if (type.equals(FILTER_TYPES[1]))
				w[i] = 1.0 - Math.abs(2.0 * x - 1.0);
			else if (type.equals(FILTER_TYPES[2]))
				w[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * x);
			else if (type.equals(FILTER_TYPES[3]))
				w[i] = 0.54 - 0.46 * Math.cos(2 * Math.PI * x);
			else if (type.equals(FILTER_TYPES[4]))
				w[i] = 0.42 - 0.5 * Math.cos(2 * Math.PI * x) + 0.08 * Math.cos(4 * Math.PI * x);
			else
				w[i] = 1.0;
		}
		return w;
	}
}
