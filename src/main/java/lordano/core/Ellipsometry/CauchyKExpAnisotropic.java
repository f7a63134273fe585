/*
 * Keeps the anisotropic Cauchy N and the K parameters, but reads K0, K2 and K4 as height, centre
 * and width in K = K0·exp(-((λ-K2)/K4)³).
 */
package lordano.core.Ellipsometry;

import org.apache.log4j.Category;

import lordano.utils.Constants;

public class CauchyKExpAnisotropic extends CauchyKAnisotropic implements Cloneable {
    private static final long serialVersionUID = 5077946642788428594L;

    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.CauchyKExpAnisotropic");

    public CauchyKExpAnisotropic(int type) {
        super(type);
    }

    public CauchyKExpAnisotropic(int type, int unit, double[] n0_A, double[] n2_A, double[] n4_A, double[] k0_A, double[] k2_A, double [] k4_A) {
        super(type, unit, n0_A, n2_A, n4_A, k0_A, k2_A, k4_A);
    }

    public CauchyKExpAnisotropic(Cauchy c) {
        super(c);
    }

    public String getMaterialType() {
        return "CauchyKExp Anisotropic";
    }

    //calculate the K for cauchy formulae on a level
    protected double calK(Wavelength wl, int level) {
        double wlValue = wl.getValue(getUnit());
        // K(l) = La*exp[-((l-lp)/b)^3]
        // La = K0
        // lp = K2
        // b = K4
        double La = m_K0_A[level].getValue();
        // A zero K4 is replaced by Constants.DIFF and written back into the parameter. This keeps
        // the division defined, and the new value stays in the model.
        if(m_K4_A[level].getValue() == 0.0) {
            m_K4_A[level].setValue(Constants.DIFF);
        }
        // Example: K0 = 0.1, K2 = 400, K4 = 100 at λ = 500 gives b = -1 and K ≈ 0.0368. At λ = K2,
        // K equals K0.
        double b = Math.pow(-((wlValue - m_K2_A[level].getValue()) / m_K4_A[level].getValue()), 3.0);

        return La * Math.exp(b);

    }
    public OptCnst[] calcAnisOC(Wavelength wl) {
        OptCnst[] r = new OptCnst[this.m_type+1];
        for(int i = 0; i <= this.m_type; i++) {
            r[i] = new OptCnst(OptCnst.RI_O, calN(wl, i), calK(wl, i));
        }
        return r;
    }

}
