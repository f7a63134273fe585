/*
 * Checks two computations against values worked out here with commons-math3 complex numbers. The
 * first is a two-phase Bruggeman mixture, solved by hand as a quadratic. The second is a spectrum
 * whose Delta and Psi rows come back as separate points, plus one row's Psi and Delta derived from
 * complex reflection coefficients.
 */
package lordano.core.Ellipsometry;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

import lordano.utils.Handler;

/**
 * Spectrum rows (ElliVariable) and the Bruggeman effective medium (Brugg2).
 */
public class SpectrumValuesTest {

    @Test
    public void bruggemanMixtureSolvesTheBruggemanEquation() {
        Handler.instance().setHeadlessMode(true);   // no material store here: no pop-ups
        Brugg2 ema = new Brugg2();
        ema.setConstituent(0, new NoDispRI(1.46, 0.0));
        ema.setConstituent(1, new NoDispRI(3.88, 0.02));
        // Volume fraction of constituent 0 in percent. The hand calculation below uses it as f1 =
        // 0.3, and the remaining 0.7 for constituent 1.
        ema.setFv(0, 30.0);
        OptCnst oc = ema.calOC(new Wavelength(0, 6328.0));

        // 0.3 (e1 - e)/(e1 + 2e) + 0.7 (e2 - e)/(e2 + 2e) = 0  <=>  2e^2 - b e - e1 e2 = 0,
        // b = (3 f1 - 1) e1 + (3 f2 - 1) e2; e = n^2 with N = n - ik (Im e < 0 when absorbing)
        Complex e1 = new Complex(1.46, 0.0).pow(2.0);
        Complex e2 = new Complex(3.88, -0.02).pow(2.0);
        Complex b = e1.multiply(3 * 0.3 - 1).add(e2.multiply(3 * 0.7 - 1));
        // b^2 + 8 e1 e2 is the discriminant of 2e^2 - b e - e1 e2 = 0, so the roots are e = (b ±
        // root)/4.
        Complex root = b.multiply(b).add(e1.multiply(e2).multiply(8.0)).sqrt();
        Complex e = b.add(root).divide(4.0);
        // The plus root is taken unless it has a positive imaginary part or a negative real part;
        // in either case the minus root is used instead.
        if (e.getImaginary() > 0 || e.getReal() < 0)
            e = b.subtract(root).divide(4.0);

        // oc.re and oc.im are compared with e itself, so the mixture's calOC must return the
        // permittivity here, not n and k.
        assertEquals(e.getReal(), oc.re, 1e-9);
        assertEquals(e.getImaginary(), oc.im, 1e-9);
    }

    @Test
    public void spectrumOfRowsReturnsTheirPsiAndDelta() {
        ElliSpectrum spec = new ElliSpectrum();
        spec.m_type = "Wavelength";
        spec.setValueType(ElliDerivConstants.ELLIPS_LBL);
        spec.setFixedVarType("Angle");
        spec.setFixedVarValue(new Angle(1, 70.0));
        Vector sel = new Vector();
        sel.add(ElliDerivConstants.DELTA_LBL);
        sel.add(ElliDerivConstants.PSI_LBL);
        spec.setSelectParam(sel);
        double[][] given = {{120.0, 25.0}, {35.5, 41.0}};   // Delta, Psi in degrees
        for (int i = 0; i < given.length; i++) {
            spec.addPoint(new Wavelength(1, 500.0 + 100 * i),
                    new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(1, given[i][0])),
                                     new ElliAngle(ElliAngle.Psi, new Angle(1, given[i][1]))));
        }
        Vector pts = spec.getData();
        // Two rows with two selected quantities each give four points. They are ordered row by
        // row, and within a row Delta comes before Psi.
        assertEquals(4, pts.size());
        for (int i = 0; i < given.length; i++) {
            assertEquals(given[i][0], ((ElliPt) pts.get(2 * i)).getValue(), 1e-9);
            assertEquals(given[i][1], ((ElliPt) pts.get(2 * i + 1)).getValue(), 1e-9);
        }

        // a row derived from complex rp, rs: Delta = arg(rp/rs), Psi = atan|rp/rs|
        VisualNumerics.math.Complex rp = new VisualNumerics.math.Complex(0.3, 0.2);
        VisualNumerics.math.Complex rs = new VisualNumerics.math.Complex(-0.5, -0.4);
        // Value indices 6 and 7 of this row hold Delta and Psi, both compared in degrees.
        ElliVariable row = new ElliVariable(new Reflectance(0, rp), new Reflectance(1, rs), "XY");
        Complex ratio = new Complex(0.3, 0.2).divide(new Complex(-0.5, -0.4));
        assertEquals(Math.toDegrees(ratio.getArgument()), row.getValue(6).getValue2(), 1e-9);
        assertEquals(Math.toDegrees(Math.atan(ratio.abs())), row.getValue(7).getValue2(), 1e-9);
    }
}
