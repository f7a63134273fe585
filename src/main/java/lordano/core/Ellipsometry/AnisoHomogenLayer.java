/*
 * Builds the 4x4 transfer matrix of a homogeneous layer whose material may differ by direction.
 * getTpMatrix takes one optical constant per principal axis and wraps them in a DielectricTensor.
 * If the type is forced to isotropic or the tensor is isotropic, it falls back to the isotropic
 * matrix. Otherwise it orients the tensor, by a special orientation index or by the three stored
 * Euler angles, and lets the CLMatrix4x4 use the diagonal or the general form. The matrix type,
 * special orientation and Euler angles are written to and read from XML next to the base layer's
 * fields.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.CLMatrix4x4;
import lordano.core.Math.DielectricTensor;

/**
 * A homogeneous layer of an anisotropic (uniaxial or biaxial) material, evaluated with the
 * 4x4 matrix method in an AnisoFilmStack.
 */
public class AnisoHomogenLayer extends Homogen implements AnisotropicLayer
{
    static final long serialVersionUID = -1744716412716255313L;

    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.AnisoHomogenLayer");

    /** CLMatrix4x4 type; -1 chooses from the tensor */
    private int m_type = -1;
    /**
     * A value of -1 means no special orientation, so getTpMatrix rotates by m_euler.
     * setOrientation resets it to -1; setSpecialOrientation leaves m_euler unchanged.
     */
    private int m_specialOrientation = -1;
    private double[] m_euler = new double[3];

    public AnisoHomogenLayer()
    {
        super();
    }

    public AnisoHomogenLayer(Layer layer)
    {
        super(layer);
    }

    public AnisoHomogenLayer(Material mat, double d)
    {
        super(mat, d);
    }

    /**
     * @param type CLMatrix4x4.ISOTROPIC, GENERAL_ANISOTROPIC or DIAGONAL_ANISOTROPIC
     */
    public void setType(int type)
    {
        m_type = type;
    }

    public void setOrientation(double phi, double theta, double psi)
    {
        m_euler = new double[] { phi, theta, psi };
        m_specialOrientation = -1;
    }

    public void setSpecialOrientation(int orientation)
    {
        m_specialOrientation = orientation;
    }

    public int getSpecialOrientation()
    {
        return m_specialOrientation;
    }

    public Complex[][] getTpMatrix(CLMatrix4x4 m, Wavelength w, Angle a, OptCnst ambient)
    {
        Material mat = getMaterial();
        OptCnst[] oc;
        // Only a material with getType() above 0 (uniaxial or biaxial) gives one constant per
        // axis. Any other material gives a one-element array, so oc[0] holds its single constant.
        if (mat instanceof AnisotropicMaterial && ((AnisotropicMaterial) mat).getType() > 0)
            oc = ((AnisotropicMaterial) mat).calcAnisOC(w);
        else
            oc = new OptCnst[] { mat.getOC(w) };
        DielectricTensor dt = new DielectricTensor(oc);

        // Point values are set before the branch, so both the isotropic and the tensor path see
        // the same angle and ambient.
        m.setPointValues(a, ambient);
        // the diagonal formula divides by the difference of the two eigenvalues
        if (m_type == CLMatrix4x4.ISOTROPIC || dt.isIsotropic()) {
            m.setType(CLMatrix4x4.ISOTROPIC);
            return m.getTpMatrix(w, getThickness(), oc[0]);
        }
        // A special orientation of 0 or more picks the tensor by index and ignores the Euler
        // angles.
        Complex[][] tensor = (m_specialOrientation >= 0) ? dt.getTensor(m_specialOrientation)
                : dt.getTensor(m_euler[0], m_euler[1], m_euler[2]);
        int type = m_type;
        // With no forced type, the diagonal form is chosen only if every off-diagonal element is
        // exactly zero. Any nonzero coupling, even a tiny residue from a rotation, selects the
        // general form.
        if (type == -1)
            type = isDiagonal(tensor) ? CLMatrix4x4.DIAGONAL_ANISOTROPIC : CLMatrix4x4.GENERAL_ANISOTROPIC;
        m.setType(type);
        m.setTensor(tensor);
        return m.getTpMatrix(w, getThickness(), null);
    }

    private static boolean isDiagonal(Complex[][] t)
    {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (i != j && (t[i][j].re != 0.0 || t[i][j].im != 0.0))
                    return false;
        return true;
    }

    public Object clone() throws CloneNotSupportedException
    {
        AnisoHomogenLayer c = (AnisoHomogenLayer) super.clone();
        // importXML writes into m_euler element by element, so a shared array would change the
        // original and the clone together.
        c.m_euler = m_euler.clone();
        return c;
    }

    public Element exportXML()
    {
        Element ret = super.exportXML();
        // The layer_type that super wrote is replaced so that the stored type names this subclass.
        ret.getChild("layer_type").setText(AnisoHomogenLayer.class.getName());
        ret.addContent(new Element("matrix_type").setText(String.valueOf(m_type)));
        ret.addContent(new Element("special_orientation").setText(String.valueOf(m_specialOrientation)));
        // Space-separated, matching the split(" ") in importXML.
        ret.addContent(new Element("euler").setText(m_euler[0] + " " + m_euler[1] + " " + m_euler[2]));
        return ret;
    }

    public boolean importXML(Element elem)
    {
        boolean ret = super.importXML(elem);
        try {
            // An element without matrix_type keeps the current type, orientation and angles. If
            // parsing fails partway, fields already read stay changed, the error is logged and
            // false is returned.
            if (elem.getChild("matrix_type") != null) {
                m_type = Integer.parseInt(elem.getChildTextTrim("matrix_type"));
                m_specialOrientation = Integer.parseInt(elem.getChildTextTrim("special_orientation"));
                String[] e = elem.getChildTextTrim("euler").split(" ");
                for (int i = 0; i < 3; i++)
                    m_euler[i] = Double.parseDouble(e[i]);
            }
        } catch (Exception e) {
            logger.error("Problem importing orientation", e);
            ret = false;
        }
        return ret;
    }
}
