/*
 * A composition profile that varies linearly across a layer, from m_composition[0] at depth 0 to
 * m_composition[1] at depth m_thickness. Setters keep the given Parameter references, while clone
 * deep-copies them. exportXML writes the thickness as a direct parameter child and the two end
 * compositions under a composition element, and importXML reads them back from the same places.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.List;

import javax.swing.ImageIcon;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

public class LinearProfile implements Profile, Serializable {
	private Parameter m_thickness;
	private Parameter[] m_composition;

	private static final long serialVersionUID = 2977159839283890059L;

	public LinearProfile() {
	}

	public LinearProfile(Parameter d, Parameter[] comp) {
		setThickness(d);
		setComposition(comp);
	}

	/**
	 * @param x
	 *            double
	 * @return double
	 */
	public double getComposition(double x) {
		// at x=0 the composition is m_composition[0]
		if (m_thickness.getValue() == 0.)
			return m_composition[0].getValue();
		else
			return m_composition[0].getValue()
					+ (((m_composition[1].getValue() - m_composition[0].getValue()) * x) / m_thickness
							.getValue());
	}

	/**
	 * @param d
	 *            Parameter
	 */
	public void setThickness(Parameter d) {
		m_thickness = d;
	}

	/**
	 * @param comp
	 *            Parameter[]
	 */
	public void setComposition(Parameter[] comp) {
		// Needs at least two elements. The first two are renamed to the fixed profile names,
		// overwriting their old names, and the array is stored without copying.
		comp[0].setName(Profile.CompositionNames[0]);
		comp[1].setName(Profile.CompositionNames[1]);
		m_composition = comp;
	}

	public Parameter[] getParameters() {
		// Only the two composition parameters are returned, not the thickness.
		return m_composition;
	}

	/**
	 * @return Object
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
		LinearProfile lp = (LinearProfile) super.clone();
		// The thickness parameter is cloned too, so edits to the copy do not reach this profile.
		lp.m_thickness = (Parameter) this.m_thickness.clone();
		// The array and each of its Parameter elements are cloned, so none is shared with this
		// profile.
		lp.m_composition = this.m_composition.clone();
		for (int i = 0; i < lp.m_composition.length; i++)
			if (this.m_composition[i] != null)
				lp.m_composition[i] = (Parameter) this.m_composition[i].clone();
		return lp;
	}

	/**
	 * @return String
	 */
	public String getProfileType() {
		return ProfileTypes[1];
	}

	public int getSize() {
		// This matches the two composition parameters.
		return 2;
	}

	public ImageIcon getFormulae() {
		return Handler.instance().getImage("linear_profile.gif");
	}

	public Element exportXML() {
		Element profileEl = new Element("profile");
		profileEl.addContent(new Element("profile_type")
				.setText("LinearProfile"));
		/* thickness */
		profileEl.addContent(m_thickness.exportXML());
		/* composition */
		Element compositionEl = new Element("composition");
		// Only the first two composition parameters are written, matching what importXML reads
		// back.
		compositionEl.addContent(m_composition[0].exportXML());
		compositionEl.addContent(m_composition[1].exportXML());
		profileEl.addContent(compositionEl);

		return profileEl;
	}

	public boolean importXML(Element profileEl) {
		boolean ok = true;
		try {
			/* thickness */
			Element pEl = profileEl.getChild("parameter");
			m_thickness = new Parameter(pEl
					.getChildTextTrim("name"));
			m_thickness.importXML(pEl);
			/* composition */
			m_composition = new Parameter[2];
			Element compEl = profileEl.getChild("composition");
			List params = compEl.getChildren("parameter");
			// An empty composition returns false and leaves m_composition as two nulls.
			if ((params == null) || (params.isEmpty())) {
				ok = false;
			} else {
				// Exactly two parameters are read; a single one makes get(1) throw, which is
				// caught as a failure, and extras are ignored.
				for (int i = 0; i < 2; i++) {
					Element pe = (Element) params.get(i);
					m_composition[i] = new Parameter(pe
							.getChildTextTrim("name"));
					m_composition[i].importXML(pe);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing element, returns false without logging.
			ok = false;
		}

		return ok;
	}

	public static void main(String argv[]) {
		Parameter P[] = new Parameter[2];
		P[0] = new Parameter("comp0", 0.);
		P[1] = new Parameter("comp", 100.);
		// With end values 0 and 100 over thickness 10, depth 5 gives 0 + 100·5/10 = 50 and depth 1
		// gives 10.
		LinearProfile lp = new LinearProfile(new Parameter("thickness", 10.), P);
		System.out.println("Composition in the middle=50% = "
				+ lp.getComposition(5.));
		System.out.println("Composition at 1=10% = " + lp.getComposition(1.));
	}

} // LinearProfile
