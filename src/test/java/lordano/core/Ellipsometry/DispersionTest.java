package lordano.core.Ellipsometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lordano.core.Math.Parameter;

import org.junit.Test;

/**
 * Dispersion models computed as the material editor builds them (ParamMaterialFactory), checked
 * against the models' formulas worked out by hand; then the unit rules of Parameter and Angle.
 */
public class DispersionTest {

    private static final double EPS = 1e-9;

    @Test
    public void dispersionModelsGiveNKAtAWavelengthInTwoUnits() {
        // Cauchy in nm: n = N0 + N2/l^2 + N4/l^4 = 1.5 + 1e4/500^2 + 1e8/500^4 = 1.5416
        Cauchy cauchy = (Cauchy) ParamMaterialFactory.instance().getMaterial(ParamMaterialFactory.CAUCHY, 0);
        cauchy.setParameter(Cauchy.N0, 1.5);
        cauchy.setParameter(Cauchy.N2, 1e4);
        cauchy.setParameter(Cauchy.N4, 1e8);
        OptCnst oc = cauchy.calOC(new Wavelength(Wavelength.NM, 500.0));
        assertEquals(1.5416, oc.getValue1(OptCnst.RI_O), EPS);
        assertEquals(0.0, oc.getValue2(OptCnst.RI_O), EPS);
        assertEquals(1.5416 * 1.5416, oc.getValue1(OptCnst.DC_P), EPS);
        // the same wavelength given as a photon energy
        oc = cauchy.calOC(new Wavelength(Wavelength.EV, 12399.8 / 5000.0));
        assertEquals(1.5416, oc.getValue1(OptCnst.RI_O), EPS);

        // Sellmeier (default fused-silica terms, um): n^2 = 1 + sum A l^2/(l^2 - L^2) at 0.5 um
        ParamMaterialBase sellmeier = ParamMaterialFactory.instance().getMaterial(ParamMaterialFactory.SELLMEIER, 0);
        assertEquals(1.462316238, sellmeier.calOC(new Wavelength(Wavelength.MICRON, 0.5)).getValue1(OptCnst.RI_O), 1e-8);
        assertEquals(1.462316238, sellmeier.calOC(new Wavelength(Wavelength.NM, 500.0)).getValue1(OptCnst.RI_O), 1e-8);

        // Tauc-Lorentz defaults (Eg 1.2, Einf 1, Eo 3.45, A 122, C 2.54): no absorption below the gap,
        // above it e2 = A C Eo (E-Eg)^2 / (E ((E^2-Eo^2)^2 + C^2 E^2)) = 17.36549667 at 3 eV
        ParamMaterialBase tl = ParamMaterialFactory.instance().getMaterial(ParamMaterialFactory.TL, 0);
        assertEquals(0.0, tl.calOC(new Wavelength(Wavelength.EV, 1.0)).getValue2(OptCnst.RI_O), EPS);
        oc = tl.calOC(new Wavelength(Wavelength.ANGSTROM, 12399.8 / 3.0));
        assertEquals(17.36549667, oc.getValue2(OptCnst.DC_O), 1e-7);
        assertEquals(17.36549667, 2 * oc.getValue1(OptCnst.RI_O) * oc.getValue2(OptCnst.RI_O), 1e-7);

        // Cody-Lorentz defaults as the material editor makes them (Eg = Et 1.727, Einf 1, Eo 3.832,
        // A 74.94, C 2.12, Ep 1.13): e1 at 1 eV = Einf + 2/pi Int_Et^inf x e2(x)/(x^2-1) dx with the
        // model's e2 = (x-Eg)^2/((x-Eg)^2+Ep^2) A Eo C x/((x^2-Eo^2)^2+C^2 x^2), integrated
        // numerically (mpmath quad): 12.06732281
        oc = new CodyLorentz().calOC(new Wavelength(Wavelength.EV, 1.0));
        assertEquals(12.06732281, oc.getValue1(OptCnst.DC_O), 1e-7);
    }

    @Test
    public void opticalConstantParameterIsShownAndConstrainedInNK() {
        // a tabulated K point as Tabular keeps it: value e2, value2 e1 (n = 2, k = 0.5)
        OptCnst nk = new OptCnst(OptCnst.RI_O, 2.0, 0.5);
        Parameter k = new Parameter("K@5000", nk.getValue2(OptCnst.DC_P));
        k.setValue2(nk.getValue1(OptCnst.DC_P));
        k.setUnit(OptCnst.DC_P);
        assertEquals(0.5, k.getValueForUnit(OptCnst.RI_O), EPS);
        assertEquals(0.5, k.getDisplayValueNumber(), EPS);

        // bounds typed as k, converted to e2 = -2nk for the fit
        k.setConstraintMin(0.4);
        k.setConstraintMax(0.6);
        k.convertConstraints();
        assertEquals(-2.4, k.getConstraintMin(), EPS);
        assertEquals(-1.6, k.getConstraintMax(), EPS);
        assertEquals(0.4, k.getDisplayConstraintMin(), EPS);
        assertEquals(0.6, k.getDisplayConstraintMax(), EPS);
    }

    @Test
    public void angleConvertsAndStaysAnAngleOfIncidence() {
        Angle a = new Angle(Angle.DEGREE, 70.0);
        assertEquals(Math.toRadians(70.0), a.getValue(Angle.RADIAN), EPS);
        Angle b = new Angle();
        b.importXML(a.exportXML());
        assertEquals(70.0, b.getValue(Angle.DEGREE), EPS);

        Angle c = new Angle(Angle.DEGREE, 95.0);
        assertFalse(Angle.inRange(c));
        assertEquals(90.0, c.getValue(Angle.DEGREE), EPS);
    }

    @Test
    public void modelsKeepWhatTheyAreGiven() {
        // an anisotropic Cauchy K built from its coefficient arrays keeps its N coefficients
        CauchyKAnisotropic ck = new CauchyKAnisotropic(1, Wavelength.NM, new double[] {1.5, 1.6},
            new double[] {1e4, 2e4}, new double[] {0, 0}, new double[] {0, 0}, new double[] {0, 0},
            new double[] {0, 0});
        assertEquals(1.6, ck.getParameter(Cauchy.N0, 0, 1).getValue(), EPS);
        assertEquals(2e4, ck.getParameter(Cauchy.N2, 0, 1).getValue(), EPS);

        // a CPExciton reads back its own export, UV term and dimensions included
        CPExciton exciton = new CPExciton();
        exciton.setParameter(CPExciton.UVterm, 0, 3.3);
        exciton.setParameter(CPExciton.Dim, 0, CPExciton.DimOrder[2]);
        CPExciton back = new CPExciton();
        assertTrue(back.importXML(exciton.exportXML()));
        assertTrue(back.equals(exciton));
    }

    @Test
    public void retarderInterpolatesTheShortWayRoundTheWrap() {
        Retarder r = new Retarder();
        r.setRetardation(new double[] {500, 510}, new double[] {350, 10});
        assertEquals(355.0, r.getRetardation(502.5), EPS);
    }

    @Test
    public void sensitivityIsRecalculatedInTheUnitItIsGiven() {
        // unit 1 is nm for the thickness and degrees for the angle: 1 nm more over 1 degree more,
        // while the original thickness is held in angstroms (unit 0)
        ParameterSensitivity s = new ParameterSensitivity(new Thickness(Thickness.NM, 100.0).createParameter(),
            new Thickness(Thickness.NM, 101.0).createParameter(), new Angle(Angle.DEGREE, 70.0),
            new Angle(Angle.DEGREE, 71.0));
        s.setValue(Thickness.NM, 4);
        assertEquals(1.0, s.getValue(0).getValue2(), EPS);
    }
}
