package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.List;

import javax.swing.ImageIcon;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

/**
 * Gaussian profile
 *
 */
public class GaussianProfile implements Profile, Serializable {
    /** layer thickness */
    private Parameter m_thickness;

    /**
     * Array with the bottom composition as the first value, and top compositions as the second
     */
    private Parameter[] m_composition;

    /**
     * Serial version unique identifier
     */
    private static final long serialVersionUID = -5639594525755789146L;

    /**
     * Constructor.
     *
     * @param thickness The layer thickness
     * @param composition The composition for the top and bottom
     */
    public GaussianProfile(Parameter thickness, Parameter[] composition) {
        // Both objects are stored without copying, so later changes to the caller's Parameters
        // change this profile.
        setThickness(thickness);
        setComposition(composition);
    }

    /**
     * Leaves thickness and compositions null; every other method throws NullPointerException until
     * the setters or importXML fill them.
     */
    public GaussianProfile() {
        super();
    }

    /**
     * Get the composition at the given length
     *
     * @param length The distance from the layers edge
     * @return The composition at the given length.
     */
    public double getComposition(double length) {
        double result = 0.0;
        // The profile is c1 * exp(4 ln(c0/c1) (x - t/2)^2 / t^2): the second composition at
        // mid-thickness and the first at both edges. Both values must be non-zero and share a
        // sign, or the logarithm turns infinite or NaN.
        double log_c = Math.log(m_composition[0].getValue()  / m_composition[1].getValue());
        if (m_thickness.getValue()== 0d){ // protect against division by 0
            result =  m_composition[0].getValue();
        }else{
            // With c0 = 1, c1 = 100, t = 10 and x = 1: 4 * ln(0.01) * 16 / 100 is about -2.95,
            // giving about 5.25; x = 0 gives 1 and x = 5 gives 100.
            result = 4.0 * log_c * Math.pow(length - m_thickness.getValue() / 2.0, 2.0);
            result = m_composition[1].getValue() * Math.exp(result / Math.pow(m_thickness.getValue(), 2.0));
        }
        return result;
    }

    /**
     * Set the layer thickness
     *
     * @param thickness The thickness as a <code>Parameter</code>
     */
    public void setThickness(Parameter thickness) {
        m_thickness = thickness;
    }

    /**
     * Set the composition values for the two sides
     *
     * @param comp A two element array with the composition as the first element for the bottom layer, and top layer
     * (second element)
     */
    public void setComposition(Parameter[] comp) {
        // Requires at least two elements. The caller's Parameters are renamed in place.
        comp[0].setName(Profile.CompositionNames[0]);
        comp[1].setName(Profile.CompositionNames[1]);
        m_composition = comp;
    }

    /**
     * Get the shape parameters
     *
     */
    public Parameter[] getParameters() {
        // Returns the internal array, so writing an element replaces this profile's parameter.
        return m_composition;
    }

    /**
     * Return a String containing a description of this profile
     *
     */
    public String getProfileType() {
        return Profile.ProfileTypes[2];
    }

    /**
     * Get the number of shape parameters
     *
     * @return 2 since the gaussian profile is described by 2 parameters - the bottom composition and the top
     * composition
     *
     */
    public int getSize() {
        return 2;
    }

    /**
     * Get an image with the formulae describing this shape
     *
     */
    public ImageIcon getFormulae() {
        return Handler.instance().getImage("gauss_profile.gif");
    }

    /**
     * Creates and returns a copy of this profile
     *
     * @return A deep copy of this profile
     * @exception CloneNotSupportedException If problems occur whilst clonning
     */
    public Object clone() throws CloneNotSupportedException {
        GaussianProfile g = (GaussianProfile) super.clone();
        g.m_thickness = (Parameter) m_thickness.clone();
        g.m_composition = m_composition.clone();
        for (int i = 0; i < m_composition.length; i++) {
            g.m_composition[i] = (Parameter) m_composition[i].clone();
        }
        return (Object) g;
    }

    /**
     * Get an <code>Element</code> with the XML representation
     *
     */
    public Element exportXML(){
        Element e = new Element("profile");
        e.addContent(new Element("profile_type").setText("GaussianProfile"));

        // importXML reads the thickness as the first direct "parameter" child and the compositions
        // from the "composition" wrapper, so these names must stay in step.
        e.addContent(m_thickness.exportXML());
        Element comp = new Element("composition");
        comp.addContent(m_composition[0].exportXML());
        comp.addContent(m_composition[1].exportXML());
        e.addContent(comp);
        return e;
    }

    /**
     * Set the profile object from the given xml representation
     *
     * @param e The JDOM element
     * @return True if able to import XML and form a new object, false otherwise
     */
    public boolean importXML(Element e) {
        Element p;
        boolean result = true;
        try {
            p = e.getChild("parameter");
            // A missing element throws NullPointerException, which is caught and reported as
            // false. Fields already replaced stay replaced.
            m_thickness = new Parameter(p.getChildTextTrim("name"));
            m_thickness.importXML(p);

            m_composition = new Parameter[2];
            Element comp = e.getChild("composition");
            List list = comp.getChildren("parameter");
            // Only the first two entries are read; a list with a single entry throws
            // IndexOutOfBoundsException, which is caught and reported as false.
            if (list != null && list.isEmpty() == false) {
                for (int i=0; i<2; i++) {
                    p = (Element) list.get(i);
                   m_composition[i] = new Parameter(p.getChildTextTrim("name"));
                    m_composition[i].importXML(p);
                }
            } else
                result = false;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    public static void main(String args[]) {
        Parameter[] comp = new Parameter[2];
        comp[0] = new Parameter("comp0", 1D);
        comp[1] = new Parameter("comp", 100D);
        Parameter thickness = new Parameter("thickness", 10D);
        GaussianProfile lp = new GaussianProfile(thickness, comp);
        System.out.println("Composition at 1 = " + lp.getComposition(1D));
        System.out.println("Composition at 0= " + lp.getComposition(0D));
        System.out.println("Composition at 5 = " + lp.getComposition(5D));
    }
}
