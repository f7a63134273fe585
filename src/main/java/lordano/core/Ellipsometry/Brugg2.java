package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import javax.swing.ImageIcon;

import lordano.core.Store.DbManager;

/**
 * Two-component Bruggeman effective medium: the effective dielectric function e solves
 * sum_i f_i (e_i - e) / (e_i + 2 e) = 0, with the volume fractions f_i (kept in percent).
 */
public class Brugg2 extends EMABase {

	static final long serialVersionUID = 2264790841316377580L;

	public Brugg2() {
		super(2, 0);
		setConstituent(0, (Material) DbManager.instance().getItem("Material", "Si.mat"));
		setConstituent(1, (Material) DbManager.instance().getItem("Material", "Void.mat"));
		setFv(0, 50.0);
	}

	public Brugg2(Brugg2 material) {
		super(material);
	}

	/**
	 * Drops the third constituent; the first two keep the ratio of their fractions.
	 */
	public Brugg2(Brugg3 material) {
		super(2, 0);
		setName(material.getName());
		setConstituent(0, material.getConstituent(0));
		setConstituent(1, material.getConstituent(1));
		double f0 = material.getFv(0).getValue();
		double f1 = material.getFv(1).getValue();
		getFv(0).setValue((f0 + f1) > 0.0 ? 100.0 * f0 / (f0 + f1) : 50.0);
		getFv(1).setValue(100.0 - getFv(0).getValue());
		if (material.getHostIndex() < 2)
			setHostIndex(material.getHostIndex());
	}

	public String getMaterialType() {
		return "Bruggeman EMA";
	}

	public ImageIcon getFormulaImage() {
		return null;
	}

	public OptCnst calOC(Wavelength lambda) {
		return bruggeman(this, lambda);
	}

	/**
	 * Effective optical constant of the constituents of an EMA at one wavelength.
	 */
	static OptCnst bruggeman(EMABase ema, Wavelength lambda) {
		int n = ema.getNumConstituents();
		Complex[] eps = new Complex[n];
		double[] f = new double[n];
		for (int i = 0; i < n; i++) {
			eps[i] = new Complex(ema.getConstituent(i).calOC(lambda));
			f[i] = ema.getFv(i).getValue() / 100.0;
		}
		Complex e = solve(eps, f);
		return new OptCnst(OptCnst.DC_P, e.re, e.im);
	}

	/**
	 * Solves the Bruggeman equation. Multiplying out the denominators gives a polynomial of the
	 * number of (non-zero) constituents in degree, whose roots are found together (Durand-Kerner).
	 * Of the roots, the physical one has Im e <= 0 (the internal convention of OptCnst, absorbing
	 * media have Im e < 0); among those the one nearest to the linear mix sum f_i e_i is taken
	 * (for lossless media this is the positive root).
	 */
	static Complex solve(Complex[] eps, double[] f) {
		int m = 0;
		for (int i = 0; i < f.length; i++)
			if (f[i] != 0.0) m++;
		Complex[] e = new Complex[m];
		double[] w = new double[m];
		Complex mix = new Complex(0.0);
		for (int i = 0, k = 0; i < f.length; i++) {
			if (f[i] != 0.0) {
				e[k] = eps[i];
				w[k++] = f[i];
				mix = Complex.add(mix, Complex.multiply(f[i], eps[i]));
			}
		}
		if (m == 0)
			return new Complex(1.0);
		if (m == 1)
			return new Complex(e[0]);
		// p(x) = sum_i w_i (e_i - x) prod_{j != i} (e_j + 2x), coefficients in rising powers
		Complex[] p = new Complex[m + 1];
		for (int k = 0; k <= m; k++)
			p[k] = new Complex(0.0);
		for (int i = 0; i < m; i++) {
			Complex[] t = {Complex.multiply(w[i], e[i]), new Complex(-w[i])};
			for (int j = 0; j < m; j++)
				if (j != i)
					t = times(t, new Complex[] {e[j], new Complex(2.0)});
			for (int k = 0; k <= m; k++)
				p[k] = Complex.add(p[k], t[k]);
		}
		Complex[] roots = roots(p);
		Complex best = null;
		double bestDist = 0.0;
		for (int pass = 0; pass < 2 && best == null; pass++) {
			for (int i = 0; i < roots.length; i++) {
				Complex r = roots[i];
				if (pass == 0 && r.im > 1e-10 * Math.max(1.0, Complex.abs(r)))
					continue;
				double d = Complex.abs(Complex.subtract(r, mix));
				if (best == null || d < bestDist) {
					best = r;
					bestDist = d;
				}
			}
		}
		return best;
	}

	/** Product of two polynomials (coefficients in rising powers). */
	private static Complex[] times(Complex[] a, Complex[] b) {
		Complex[] r = new Complex[a.length + b.length - 1];
		for (int k = 0; k < r.length; k++)
			r[k] = new Complex(0.0);
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b.length; j++)
				r[i + j] = Complex.add(r[i + j], Complex.multiply(a[i], b[j]));
		return r;
	}

	/** All roots of a polynomial (coefficients in rising powers) by Durand-Kerner iteration. */
	private static Complex[] roots(Complex[] p) {
		int n = p.length - 1;
		Complex[] a = new Complex[n + 1];
		for (int k = 0; k <= n; k++)
			a[k] = Complex.divide(p[k], p[n]);
		double scale = 0.0;
		for (int k = 0; k < n; k++)
			scale = Math.max(scale, Complex.abs(a[k]));
		scale = 1.0 + scale;
		Complex[] z = new Complex[n];
		Complex seed = new Complex(0.4, 0.9);
		for (int k = 0; k < n; k++)
			z[k] = Complex.multiply(scale, Complex.pow(seed, k));
		for (int it = 0; it < 500; it++) {
			double change = 0.0;
			for (int k = 0; k < n; k++) {
				Complex num = new Complex(a[n]);
				for (int j = n - 1; j >= 0; j--)
					num = Complex.add(Complex.multiply(num, z[k]), a[j]);
				Complex den = new Complex(1.0);
				for (int j = 0; j < n; j++)
					if (j != k)
						den = Complex.multiply(den, Complex.subtract(z[k], z[j]));
				Complex step = Complex.divide(num, den);
				z[k] = Complex.subtract(z[k], step);
				change = Math.max(change, Complex.abs(step) / Math.max(1.0, Complex.abs(z[k])));
			}
			if (change < 1e-15)
				break;
		}
		return z;
	}
}
