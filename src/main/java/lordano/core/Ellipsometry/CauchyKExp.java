package lordano.core.Ellipsometry;

import lordano.utils.Constants;

/**
 * CauchyK whose extinction follows an exponential (Urbach-like) band edge instead of the
 * K0 + K2/l^2 + K4/l^4 series: K(l) = K0 exp(-((l - K2)/K4)^3), with the amplitude K0, the edge
 * position K2 and the width K4 in the wavelength unit of the material.
 */
public class CauchyKExp extends CauchyK implements Cloneable {

    static final long serialVersionUID = 8823464011397266731L;

    public CauchyKExp() {
        super();
    }

    public CauchyKExp(CauchyKExp other) {
        super(other);
    }

    public String getMaterialType() {
        return "CauchyKExp";
    }

    protected double calK(Wavelength w) {
        double v = w.getValue(getUnit());
        // A zero width would divide by zero; it is replaced by Constants.DIFF, as the
        // anisotropic variant does.
        if (m_K4.getValue() == 0.0) {
            m_K4.setValue(Constants.DIFF);
        }
        double b = Math.pow(-((v - m_K2.getValue()) / m_K4.getValue()), 3.0);
        return m_K0.getValue() * Math.exp(b);
    }

    public AnisotropicMaterial toAnisotropic(final int anisoType) {
        CauchyKExpAnisotropic aniso = new CauchyKExpAnisotropic(this);
        aniso.setType(anisoType);
        return aniso;
    }
}
