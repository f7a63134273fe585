package lordano.core.Math;

import java.util.HashMap;

import VisualNumerics.math.Complex;

import lordano.core.Ellipsometry.ElliSystemConfig;
import lordano.core.Ellipsometry.FilmStack;

/**
 * The results of one point evaluated over a spread of wavelengths or angles (the instrument
 * resolution), averaged incoherently: mean intensities |r|^2 and the mean cross product
 * r_p conj(r_s) from which Psi and Delta of a partly depolarized beam follow.
 */
public class ResolutionUtility {

	private FilmStack.Results[] results;
	private HashMap resolutionMap;
	private ElliSystemConfig systemConfig;

	public ResolutionUtility(FilmStack.Results[] results, HashMap resolutionMap) {
		this.results = results;
		this.resolutionMap = resolutionMap;
	}

	public void setData(FilmStack.Results[] results) {
		this.results = results;
	}

	public void setSystemConfig(ElliSystemConfig config) {
		systemConfig = config;
	}

	public ElliSystemConfig getSystemConfig() {
		return systemConfig;
	}

	public FilmStack.Results[] getResults() {
		return results;
	}

	/** Mean |c|^2 over the results; which = 0 rp, 1 rs, 2 tp, 3 ts. */
	public double getMeanSquare(int which) {
		double s = 0;
		for (int i = 0; i < results.length; i++) {
			Complex c = value(results[i], which);
			s += c.re * c.re + c.im * c.im;
		}
		return s / results.length;
	}

	/** Mean of p conj(s): reflection (transmission = false) or transmission. */
	public Complex getMeanCross(boolean transmission) {
		Complex sum = new Complex(0, 0);
		for (int i = 0; i < results.length; i++) {
			Complex p = value(results[i], transmission ? 2 : 0);
			Complex s = value(results[i], transmission ? 3 : 1);
			sum.add(Complex.multiply(p, Complex.conjugate(s)));
		}
		return sum.divide(results.length);
	}

	private static Complex value(FilmStack.Results r, int which) {
		switch (which) {
		case 0:
			return r.getrp();
		case 1:
			return r.getrs();
		case 2:
			return r.gettp();
		default:
			return r.getts();
		}
	}
}
