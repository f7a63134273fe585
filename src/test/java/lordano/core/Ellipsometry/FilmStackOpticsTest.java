package lordano.core.Ellipsometry;

import static org.junit.Assert.assertEquals;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

import lordano.core.Math.FilmstackMatrix4x4;

/**
 * Filmstack optics against Fresnel/Airy values worked out here with commons-math3 complex
 * numbers (N = n - ik, the program's convention; rp in the convention where Delta = 180 deg at
 * normal incidence).
 */
public class FilmStackOpticsTest {

    private static final double LAMBDA = 6328.0; // Angstrom
    private static final double AOI = 70.0;      // degrees

    /**
     * Airy recursion from the substrate up.
     * @param n indices: ambient, layers from the top down, substrate
     * @param d thicknesses of the layers from the top down
     * @return {rp, rs}
     */
    private static Complex[] airy(Complex[] n, double[] d) {
        double sin = Math.sin(Math.toRadians(AOI));
        Complex kx2 = n[0].multiply(n[0]).multiply(sin * sin);
        int m = n.length;
        Complex[] e = new Complex[m];
        Complex[] q = new Complex[m];
        for (int j = 0; j < m; j++) {
            e[j] = n[j].multiply(n[j]);
            q[j] = e[j].subtract(kx2).sqrt();
        }
        Complex[] r = new Complex[2];
        for (int pol = 0; pol < 2; pol++) {
            Complex below = null;
            for (int j = m - 2; j >= 0; j--) {
                int k = j + 1;
                Complex rjk = (pol == 0)
                        ? e[k].multiply(q[j]).subtract(e[j].multiply(q[k]))
                              .divide(e[k].multiply(q[j]).add(e[j].multiply(q[k])))
                        : q[j].subtract(q[k]).divide(q[j].add(q[k]));
                if (below == null) {
                    below = rjk;
                } else {
                    Complex ph = new Complex(0, -2).multiply(q[k])
                            .multiply(2 * Math.PI * d[k - 1] / LAMBDA).exp();
                    below = rjk.add(below.multiply(ph)).divide(rjk.multiply(below).multiply(ph).add(1.0));
                }
            }
            r[pol] = below;
        }
        return r;
    }

    @Test
    public void twoLayersOnSiliconMatchAiryAndAnisoStack() {
        // layer 0 (oxide) sits on the substrate, layer 1 (nitride) under the ambient
        FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
        fs.addLayer(new Homogen(new NoDispRI(1.46, 0.0), 1000.0));
        fs.addLayer(new Homogen(new NoDispRI(2.0, 0.0), 500.0));
        FilmStack.Results res = new FilmStack.Results();
        Wavelength w = new Wavelength(0, LAMBDA);
        Angle a = new Angle(1, AOI);
        fs.evaluate(res, w, a);

        Complex[] r = airy(new Complex[] { new Complex(1, 0), new Complex(2.0, 0),
                new Complex(1.46, 0), new Complex(3.88, -0.02) }, new double[] { 500.0, 1000.0 });
        Complex rho = r[0].divide(r[1]);
        VisualNumerics.math.Complex got = VisualNumerics.math.Complex.divide(res.getrp(), res.getrs());
        assertEquals(Math.toDegrees(Math.atan(rho.abs())),
                Math.toDegrees(Math.atan(VisualNumerics.math.Complex.abs(got))), 1e-9);
        assertEquals(Math.toDegrees(rho.getArgument()), Math.toDegrees(Math.atan2(got.im, got.re)), 1e-9);
        // transparent films absorb nothing: R + T = 1 with T the power entering the substrate
        assertEquals(0.0, res.getAbsorption_p(), 1e-12);
        assertEquals(0.0, res.getAbsorption_s(), 1e-12);

        AnisoFilmStack afs = new AnisoFilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
        afs.addLayer(new AnisoHomogenLayer(new NoDispRI(1.46, 0.0), 1000.0));
        afs.addLayer(new Homogen(new NoDispRI(2.0, 0.0), 500.0));
        FilmstackMatrix4x4 m = new FilmstackMatrix4x4();
        afs.evaluate(m, w, a);
        assertComplex(res.getrp(), m.getValue(0));
        assertComplex(res.getrs(), m.getValue(1));
        FilmStack.Results ares = new FilmStack.Results();
        afs.evaluate(ares, w, a);
        assertComplex(res.gettp(), ares.gettp());
        assertComplex(res.getts(), ares.getts());
    }

    private static void assertComplex(VisualNumerics.math.Complex want, VisualNumerics.math.Complex got) {
        assertEquals(want.re, got.re, 1e-9);
        assertEquals(want.im, got.im, 1e-9);
    }
}
