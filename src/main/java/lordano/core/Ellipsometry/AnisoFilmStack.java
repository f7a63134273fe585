package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import lordano.core.Math.CLMatrix4x4;
import lordano.core.Math.FilmstackMatrix4x4;
import lordano.core.Math.InterfaceMatrix;
import lordano.utils.Matrix4x4Pool;

/**
 * A filmstack with anisotropic layers, evaluated with 4x4 transfer matrices. Layers that are
 * not AnisotropicLayers enter as isotropic 4x4 matrices of their material.
 */
public class AnisoFilmStack extends FilmStack
{
    static final long serialVersionUID = 2203170969584425862L;

    public AnisoFilmStack(Material ambient, Material substrate)
    {
        super(ambient, substrate);
    }

    public void addLayer(AnisoHomogenLayer layer)
    {
        super.addLayer(layer);
    }

    /**
     * Fills matrix with the stack's 4x4 transfer matrix; matrix.getValue(0), getValue(1) then
     * give rp and rs.
     */
    public void evaluate(FilmstackMatrix4x4 matrix, Wavelength w, Angle a)
    {
        Matrix4x4Pool pool = Matrix4x4Pool.instance();
        OptCnst amb = getAmbient().getOC(w);
        InterfaceMatrix im = pool.getInterfaceMatrix(0);
        im.setPoint(a, amb, getSubstrate().getOC(w));
        matrix.reset(im.getAmbientMatrix());
        int n = getNumLayers();
        if (n > 0) {
            CLMatrix4x4[] tps = pool.getTpMatrixArray(n);
            // from the ambient down to the substrate
            for (int i = n - 1; i >= 0; i--) {
                Layer layer = getLayer(i);
                if (layer instanceof AnisotropicLayer) {
                    matrix.multiply(((AnisotropicLayer) layer).getTpMatrix(tps[i], w, a, amb));
                } else {
                    tps[i].setType(CLMatrix4x4.ISOTROPIC);
                    tps[i].setPointValues(a, amb);
                    matrix.multiply(tps[i].getTpMatrix(w, layer.getThickness(),
                                                       layer.getMaterial().getOC(w)));
                }
            }
            pool.returnTpMatrix(tps);
        }
        matrix.multiply(im.getSubstrateMatrix());
        pool.returnInterfacematrix(im);
    }

    /**
     * The 4x4 evaluation in the form of FilmStack.evaluate: rp, rs, tp, ts (|t|^2 is the power
     * transmitted into the substrate) and the absorptance per polarization.
     */
    public void evaluate(Results res, Wavelength w, Angle a)
    {
        Matrix4x4Pool pool = Matrix4x4Pool.instance();
        FilmstackMatrix4x4 matrix = pool.getFilmMatrix();
        evaluate(matrix, w, a);
        res.m_rp = matrix.getValue(0);
        res.m_rs = matrix.getValue(1);
        res.m_tp = matrix.getValue(2);
        res.m_ts = matrix.getValue(3);
        pool.returnFilmMatrix(matrix);

        // power flow along the normal: Re(q) for s, Re(q conj(N) / N) for p (DC_O values)
        Complex sinSq = Complex.conjugate(OptCnst.snell(getAmbient().getOC(w), a));
        Complex epsA = getAmbient().getOC(w).getValue(OptCnst.DC_O);
        Complex epsF = getSubstrate().getOC(w).getValue(OptCnst.DC_O);
        Complex qA = Complex.SQRT(Complex.subtract(epsA, sinSq));
        Complex qF = Complex.SQRT(Complex.subtract(epsF, sinSq));
        Complex nA = Complex.SQRT(epsA);
        Complex nF = Complex.SQRT(epsF);
        double flowP = Complex.multiply(qF, Complex.conjugate(nF)).divide(nF).re
                / Complex.multiply(qA, Complex.conjugate(nA)).divide(nA).re;
        res.m_tp.multiply(Math.sqrt(Math.max(flowP, 0.0)));
        res.m_ts.multiply(Math.sqrt(Math.max(qF.re / qA.re, 0.0)));
        res.m_absP = 1.0 - abs2(res.m_rp) - abs2(res.m_tp);
        res.m_absS = 1.0 - abs2(res.m_rs) - abs2(res.m_ts);
        res.m_wavelength = new Wavelength(w);
    }

    private static double abs2(Complex z)
    {
        return z.re * z.re + z.im * z.im;
    }
}
