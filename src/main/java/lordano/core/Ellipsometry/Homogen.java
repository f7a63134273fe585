/*
 * Models a single layer of one Material with one thickness Parameter. For p and s polarisation it
 * fills characteristic matrices from the material's optical constants, normalised against the
 * ambient index, and from a phase computed from thickness over wavelength. Thickness is the only
 * Parameter exposed for fitting, at id 0. The XML form stores the thickness and the material, and
 * import rebuilds the material from its stored class name.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

public class Homogen extends Layer implements Serializable, Cloneable
{
	static final long serialVersionUID = 4355315242107792776L;

	private Material m_material = null;

	private Parameter m_thickness = new Parameter("Thickness", 0.0);

	public Homogen()
	{
		// Thickness uses unit 0 and the significant digits defined for Ångström, and the layer
		// starts with NO_SEARCH.
		super();
		m_thickness.setVariableType("Thickness");
		m_thickness.setSignDigit(Thickness.getSignDigit(Thickness.ANGSTROM));
		m_thickness.setUnit(0);
		setSearchType(NO_SEARCH);
	}

	public Homogen(Material mat, double d)
	{
		this();
		m_material = mat;
		m_thickness.setValue(d);
	}

	/**
	 * Only the material reference and the thickness value are taken, so this layer gets its own
	 * thickness Parameter.
	 */
	public Homogen(Layer layer)
	{
		this();
		m_material = layer.getMaterial();
		m_thickness.setValue(layer.getThickness());
		setSearchType(layer.getSearchType());
	}

	/**
	 * The phase depends on the ratio of thickness to wave.getValue(Wavelength.ANGSTROM), so both must be in the same
	 * length unit.
	 */
	public void calCLMat(CLMatrix p, CLMatrix s, Wavelength wave,
			Complex nCamb)
	{
		OptCnst oc = m_material.getOC(wave);
		OptCnst.Normalized m = oc.normalize(nCamb);
		Complex phi = FilmPhaseThickness(m, m_thickness.getValue()
				/ wave.getValue(Wavelength.ANGSTROM));
		Complex sinPhi = Complex.sin(phi);
		Complex cosPhi = Complex.cos(phi);

		// For an incoherent layer, sin is set to the real value √0.5 ≈ 0.7071 and the real part of
		// cos to the same value, so those parts no longer depend on thickness.
		if (isInCoherent())
		{
			double sqrtHalf = Math.sqrt(0.5);
			sinPhi.re = sqrtHalf;
			sinPhi.im = 0.0;
			cosPhi.re = sqrtHalf;
		}

		p.set(cosPhi, sinPhi, m.m_p);
		s.set(cosPhi, sinPhi, m.m_s);
	}

	public Parameter getThicknessParam()
	{
		return m_thickness;
	}

	/**
	 * setThicknessParam and changeParameter replace the Parameter object itself, so later value
	 * changes go to the new object.
	 */
	public void setThicknessParam(Parameter param)
	{
		m_thickness = param;
	}

	public Material getMaterial()
	{
		return m_material;
	}

	public double getThickness()
	{
		return m_thickness.getValue();
	}

	public void setMaterial(Material mat)
	{
		m_material = mat;
	}

	public void setThickness(double th)
	{
		m_thickness.setValue(th);
	}

	public Enumeration parameters()
	{
		Vector v = new Vector(1);
		v.addElement(m_thickness);
		return v.elements();
	}

	public boolean changeParameter(Parameter p, int id)
	{
		boolean result = true;
		if (id == 0)
		{
			m_thickness = p;
		}
		else
		{
			result = false;
		}
		return result;
	}

	public Object clone() throws CloneNotSupportedException
	{
		//Material obtained by super.clone ()
		return (Homogen) super.clone();
	}

	public Profile getProfile()
	{
		// The profile shares the live thickness Parameter and uses a fixed composition of 100.
		return new UniformProfile(m_thickness, new Parameter("comp", 100.0));
	}

	public Element exportXML()
	{
		Element ret = super.exportXML();

		ret.addContent(new Element("layer_type").setText(Homogen.class
				.getName()));
		ret.addContent(m_thickness.exportXML());
		ret.addContent(m_material.exportXML());

		return ret;
	}

	public boolean importXML(Element elem)
	{
		boolean ret = super.importXML(elem);
		try
		{
			Element matel = elem.getChild("material");
			m_material = (Material) UtilsLeo.getInstanceFull(matel
					.getChildTextTrim("material_type"));
			m_material.importXML(matel);

			Element parel = elem.getChild("parameter");
			// A fresh Parameter is created before importing, so any object that held the previous
			// one is left unchanged.
			m_thickness = new Parameter("Thickness", 0.0);
			m_thickness.importXML(parel);
		}
		catch (Exception e)
		{
			// If the material or parameter child is missing, the exception is caught and false is
			// returned; a material already replaced stays replaced.
			ret = false;
		}
		return ret;
	}

	public String getLayerType()
	{
		return "homogen";
	}
}
