package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.ObjectsPool;

/**
 * A filmstack: an ambient, an ordered list of layers and a substrate.
 * Layer 0 sits on the substrate and layer n-1 touches the ambient.
 * Its parameters are named with the position they belong to: "&lt;layer+1&gt;_name" for a
 * layer, "substrate_name" and "ambient_name" for the substrate and the ambient.
 * evaluate() gives the complex reflection and transmission coefficients of the stack from the
 * 2x2 characteristic matrices of its layers.
 */
public class FilmStack implements Cloneable, Serializable
{
	static final long serialVersionUID = -5215361934404522180L;

	private static Category logger = Category.getInstance("lordano.core.Ellipsometry.FilmStack");

	public static final String SUBSTRATE_PREFIX = "substrate";
	public static final String AMBIENT_PREFIX = "ambient";

	private String m_name = "";
	private String m_comment = "";
	private Material m_ambient;
	private Material m_substrate;
	/** layer 0 on the substrate, the last one under the ambient */
	private ArrayList m_layers = new ArrayList();
	/** surface roughness (rms, Angstrom); it damps the reflection coefficients only */
	private Parameter m_roughness = new Parameter(AMBIENT_PREFIX + "_Roughness", 0.0);
	private boolean m_orderSearch = false;
	/** common wavelength range of all materials, rebuilt by scaleWavelengthRange */
	private Wavelength m_minWl;
	private Wavelength m_maxWl;

	public FilmStack()
	{
		m_roughness.setVariableType("Thickness");
		m_roughness.setSignDigit(Thickness.getSignDigit(Thickness.ANGSTROM));
		m_roughness.setUnit(0);
	}

	public FilmStack(Material ambient, Material substrate)
	{
		this();
		m_ambient = ambient;
		m_substrate = substrate;
	}

	// ------------------------------------------------------------ structure

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getComment()
	{
		return m_comment;
	}

	public void setComment(String comment)
	{
		m_comment = comment;
	}

	public Material getAmbient()
	{
		return m_ambient;
	}

	public void setAmbient(Material ambient)
	{
		m_ambient = ambient;
		m_minWl = null;
	}

	public Material getSubstrate()
	{
		return m_substrate;
	}

	public void setSubstrate(Material substrate)
	{
		m_substrate = substrate;
		m_minWl = null;
	}

	public int getNumLayers()
	{
		return m_layers.size();
	}

	public Layer getLayer(int index)
	{
		return (Layer) m_layers.get(index);
	}

	/** Adds a layer on top of the stack, under the ambient. */
	public void addLayer(Layer layer)
	{
		m_layers.add(layer);
		m_minWl = null;
	}

	/** Inserts a layer at index; index 0 puts it directly on the substrate. */
	public void insertLayer(int index, Layer layer)
	{
		m_layers.add(index, layer);
		m_minWl = null;
	}

	public void changeLayer(int index, Layer layer)
	{
		m_layers.set(index, layer);
		m_minWl = null;
	}

	public void removeLayer(int index)
	{
		m_layers.remove(index);
		m_minWl = null;
	}

	public void removeAllLayers()
	{
		m_layers.clear();
		m_minWl = null;
	}

	public Parameter getRoughness()
	{
		return m_roughness;
	}

	public boolean getOrderSearch()
	{
		return m_orderSearch;
	}

	public void setOrderSearch(boolean orderSearch)
	{
		m_orderSearch = orderSearch;
	}

	// ------------------------------------------------------------ parameters

	/**
	 * All parameters of the stack, each instance once (linked layers share instances): for
	 * every layer from the substrate up its own parameters then its material's, then the
	 * substrate's, the ambient's and the roughness. Names get the prefix of their position.
	 */
	public Enumeration parameters()
	{
		ArrayList list = new ArrayList();
		IdentityHashMap seen = new IdentityHashMap();
		int n = getNumLayers();
		for (int i = 0; i < n; i++) {
			Layer layer = getLayer(i);
			String prefix = String.valueOf(i + 1);
			collect(layer.parameters(), prefix, list, seen);
			collect(layer.getMaterial().parameters(), prefix, list, seen);
		}
		if (m_substrate != null)
			collect(m_substrate.parameters(), SUBSTRATE_PREFIX, list, seen);
		if (m_ambient != null)
			collect(m_ambient.parameters(), AMBIENT_PREFIX, list, seen);
		list.add(m_roughness);
		return Collections.enumeration(list);
	}

	private static void collect(Enumeration e, String prefix, List list, IdentityHashMap seen)
	{
		while (e.hasMoreElements()) {
			Parameter p = (Parameter) e.nextElement();
			if (seen.put(p, p) != null)
				continue;
			p.setName(prefix + "_" + baseName(p.getName()));
			list.add(p);
		}
	}

	/** The name without a position prefix ("2_Thickness" gives "Thickness", "A_0" stays). */
	private static String baseName(String name)
	{
		int k = name.indexOf('_');
		if (k > 0) {
			String head = name.substring(0, k);
			if (head.equalsIgnoreCase(SUBSTRATE_PREFIX) || head.equalsIgnoreCase(AMBIENT_PREFIX))
				return name.substring(k + 1);
			try {
				Integer.parseInt(head);
				return name.substring(k + 1);
			} catch (NumberFormatException nfe) {
				// not a position prefix
			}
		}
		return name;
	}

	/**
	 * @param name parameter name
	 * @param fullName true: name with its position prefix ("1_Thickness"), false: without it
	 * @return the first matching parameter, null if none
	 */
	public Parameter getParameterByName(String name, boolean fullName)
	{
		Enumeration e = parameters();
		while (e.hasMoreElements()) {
			Parameter p = (Parameter) e.nextElement();
			String pn = fullName ? p.getName() : p.getStrippedName();
			if (pn.equals(name))
				return p;
		}
		return null;
	}

	public ArrayList getCalcParameters()
	{
		ArrayList list = new ArrayList();
		for (Enumeration e = parameters(); e.hasMoreElements();) {
			Parameter p = (Parameter) e.nextElement();
			if (p.isCalculate())
				list.add(p);
		}
		return list;
	}

	public boolean hasCalcParameters()
	{
		return !getCalcParameters().isEmpty();
	}

	public ArrayList getDisplayedParameters()
	{
		ArrayList list = new ArrayList();
		for (Enumeration e = parameters(); e.hasMoreElements();) {
			Parameter p = (Parameter) e.nextElement();
			if (p.isDisplayed())
				list.add(p);
		}
		return list;
	}

	public ArrayList getCalcNames()
	{
		ArrayList names = new ArrayList();
		Iterator it = getCalcParameters().iterator();
		while (it.hasNext())
			names.add(((Parameter) it.next()).getName());
		return names;
	}

	/** Nothing is calculated or displayed afterwards. */
	public void resetDisplayCalcParameters()
	{
		for (Enumeration e = parameters(); e.hasMoreElements();) {
			Parameter p = (Parameter) e.nextElement();
			p.setCalculate(false);
			p.setDisplayed(false);
		}
	}

	// ------------------------------------------------------------ wavelength range

	private List materials()
	{
		ArrayList list = new ArrayList();
		if (m_ambient != null)
			list.add(m_ambient);
		if (m_substrate != null)
			list.add(m_substrate);
		for (int i = 0; i < getNumLayers(); i++)
			list.add(getLayer(i).getMaterial());
		return list;
	}

	/** Rebuilds the wavelength range common to all materials of the stack. */
	public void scaleWavelengthRange()
	{
		Wavelength min = null;
		Wavelength max = null;
		Iterator it = materials().iterator();
		while (it.hasNext()) {
			Material m = (Material) it.next();
			Wavelength mmin = m.getMinWavelength();
			Wavelength mmax = m.getMaxWavelength();
			if (min == null || min.getValue(Wavelength.ANGSTROM) < mmin.getValue(Wavelength.ANGSTROM))
				min = mmin;
			if (max == null || max.getValue(Wavelength.ANGSTROM) > mmax.getValue(Wavelength.ANGSTROM))
				max = mmax;
		}
		m_minWl = (min == null) ? null : new Wavelength(min);
		m_maxWl = (max == null) ? null : new Wavelength(max);
	}

	public Wavelength getMinWavelength()
	{
		if (m_minWl == null)
			scaleWavelengthRange();
		return new Wavelength(m_minWl);
	}

	public Wavelength getMaxWavelength()
	{
		if (m_minWl == null)
			scaleWavelengthRange();
		return new Wavelength(m_maxWl);
	}

	/**
	 * @param wl wavelength, moved to the nearest end of the stack's range when outside it
	 * @return true if wl was inside the range
	 */
	public boolean rangeCheck(Wavelength wl)
	{
		Wavelength min = getMinWavelength();
		Wavelength max = getMaxWavelength();
		if (wl.getValue(Wavelength.ANGSTROM) < min.getValue(Wavelength.ANGSTROM)) {
			wl.setValue(Wavelength.ANGSTROM, min.getValue(Wavelength.ANGSTROM));
			return false;
		}
		if (wl.getValue(Wavelength.ANGSTROM) > max.getValue(Wavelength.ANGSTROM)) {
			wl.setValue(Wavelength.ANGSTROM, max.getValue(Wavelength.ANGSTROM));
			return false;
		}
		return true;
	}

	/**
	 * Thickness of one interference order of the layer at this wavelength and angle.
	 */
	public Thickness getCycleThickness(Layer layer, Wavelength w, Angle a)
	{
		Complex ez = OptCnst.snell(m_ambient.getOC(w), a);
		return layer.FilmCycleThickness(layer.getMaterial().getOC(w).normalize(ez), w);
	}

	// ------------------------------------------------------------ optics

	/**
	 * Evaluates the stack: rp, rs, tp, ts (|t|^2 is the power transmitted into the substrate)
	 * and the absorptance of the layers per polarization.
	 * @param res receives the results
	 * @param w wavelength
	 * @param a angle of incidence in the ambient
	 */
	public void evaluate(Results res, Wavelength w, Angle a)
	{
		OptCnst amb = m_ambient.getOC(w);
		Complex ez = OptCnst.snell(amb, a);
		OptCnst.Normalized n0 = amb.normalize(ez);
		OptCnst sub = m_substrate.getOC(w);
		OptCnst.Normalized ns = sub.normalize(ez);

		ObjectsPool pool = ObjectsPool.instance();
		CLMatrix[] total = pool.getMatrixArray();
		CLMatrix[] layerMat = pool.getMatrixArray();
		total[0].setIdentity();
		total[1].setIdentity();
		// from the ambient down to the substrate
		for (int i = getNumLayers() - 1; i >= 0; i--) {
			layerMat[0].setIdentity();
			layerMat[1].setIdentity();
			getLayer(i).calCLMat(layerMat[0], layerMat[1], w, ez);
			total[0].multiply(layerMat[0]);
			total[1].multiply(layerMat[1]);
		}
		Complex[] p = coefficients(total[0], n0.m_p, ns.m_p);
		Complex[] s = coefficients(total[1], n0.m_s, ns.m_s);
		// the p matrices carry the tangential magnetic field: tp gets the phase of the electric
		// field amplitude ratio, that is times N0/Nsub
		Complex nRatio = Complex.divide(Complex.sqrt(amb), Complex.sqrt(sub));
		p[1].multiply(nRatio.divide(Complex.abs(nRatio)));
		pool.returnMatrixArray(layerMat);
		pool.returnMatrixArray(total);

		res.m_wavelength = new Wavelength(w);
		res.m_tp = p[1];
		res.m_ts = s[1];
		res.m_absP = 1.0 - abs2(p[0]) - abs2(p[1]);
		res.m_absS = 1.0 - abs2(s[0]) - abs2(s[1]);
		// roughness scatters light out of the specular beam: Debye-Waller factor on r
		if ((m_roughness.isCalculate() || m_roughness.isDisplayed()) && m_roughness.getValue() > 0) {
			double k = 2.0 * Math.PI * m_roughness.getValue() * n0.m_s.re / w.getValue(Wavelength.ANGSTROM);
			double f = Math.exp(-2.0 * k * k);
			p[0].multiply(f);
			s[0].multiply(f);
		}
		res.m_rp = p[0];
		res.m_rs = s[0];
	}

	/**
	 * r and t (scaled so that |t|^2 is the transmitted power) of the characteristic matrix m
	 * between ambient admittance y0 and substrate admittance ys.
	 */
	private static Complex[] coefficients(CLMatrix m, Complex y0, Complex ys)
	{
		Complex b = Complex.add(m.get(0, 0), Complex.multiply(m.get(0, 1), ys));
		Complex c = Complex.add(m.get(1, 0), Complex.multiply(m.get(1, 1), ys));
		Complex y0b = Complex.multiply(y0, b);
		Complex den = Complex.add(y0b, c);
		Complex r = Complex.divide(Complex.subtract(y0b, c), den);
		Complex t = Complex.divide(Complex.multiply(y0, 2.0), den);
		double ratio = ys.re / y0.re;
		t.multiply(Math.sqrt(Math.max(ratio, 0.0)));
		return new Complex[] { r, t };
	}

	private static double abs2(Complex z)
	{
		return z.re * z.re + z.im * z.im;
	}

	/**
	 * Output of one evaluation. The getters return copies.
	 */
	public static class Results
	{
		Complex m_rp = new Complex();
		Complex m_rs = new Complex();
		Complex m_tp = new Complex();
		Complex m_ts = new Complex();
		double m_absP;
		double m_absS;
		Wavelength m_wavelength;

		public Results()
		{
		}

		public Complex getrp()
		{
			return new Complex(m_rp);
		}

		public Complex getrs()
		{
			return new Complex(m_rs);
		}

		public Complex gettp()
		{
			return new Complex(m_tp);
		}

		public Complex getts()
		{
			return new Complex(m_ts);
		}

		public Wavelength getWavelength()
		{
			return m_wavelength;
		}

		public double getAbsorption_p()
		{
			return m_absP;
		}

		public double getAbsorption_s()
		{
			return m_absS;
		}
	}

	// ------------------------------------------------------------ copies

	/**
	 * Deep copy; links between the layers are rebuilt in the copy.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		FilmStack f = (FilmStack) super.clone();
		if (m_ambient != null)
			f.m_ambient = (Material) m_ambient.clone();
		if (m_substrate != null)
			f.m_substrate = (Material) m_substrate.clone();
		f.m_roughness = (Parameter) m_roughness.clone();
		f.m_layers = new ArrayList(m_layers.size());
		for (int i = 0; i < getNumLayers(); i++)
			f.m_layers.add(getLayer(i).clone());
		f.restoreLayerLinks(this);
		return f;
	}

	/**
	 * Links the layers of this stack as those of original (same structure) are linked;
	 * Layer.clone leaves every copy unlinked.
	 */
	private void restoreLayerLinks(FilmStack original)
	{
		int n = getNumLayers();
		for (int i = 0; i < n; i++) {
			Layer orig = original.getLayer(i);
			if (!orig.isLinked())
				continue;
			if (orig.isMaster()) {
				getLayer(i).setLinked(true);
				getLayer(i).setMaster(true);
				continue;
			}
			for (int j = 0; j < n; j++) {
				Layer m = original.getLayer(j);
				if (j != i && m.isMaster() && orig.isLinkedTo(m)) {
					Layer master = getLayer(j);
					master.setLinked(true);
					master.setMaster(true);
					try {
						getLayer(i).restoreLinkLayer(master);
					} catch (Exception e) {
						logger.error("Problem restoring layer link", e);
					}
					break;
				}
			}
		}
	}

	/**
	 * Makes this stack a copy of source (source stays independent).
	 */
	public void copyFilmstack(FilmStack source)
	{
		try {
			FilmStack c = (FilmStack) source.clone();
			m_name = c.m_name;
			m_comment = c.m_comment;
			m_ambient = c.m_ambient;
			m_substrate = c.m_substrate;
			m_layers = c.m_layers;
			m_roughness = c.m_roughness;
			m_orderSearch = c.m_orderSearch;
			m_minWl = null;
		} catch (CloneNotSupportedException e) {
			logger.error("Problem copying filmstack", e);
		}
	}

	/**
	 * Equal names, ambient, substrate, layers and roughness.
	 */
	public boolean equals(FilmStack f)
	{
		if (f == null || getNumLayers() != f.getNumLayers()
				|| !String.valueOf(m_name).equals(String.valueOf(f.m_name))
				|| !m_ambient.equals(f.m_ambient) || !m_substrate.equals(f.m_substrate)
				|| !m_roughness.equals(f.m_roughness))
			return false;
		for (int i = 0; i < getNumLayers(); i++)
			if (!getLayer(i).equals(f.getLayer(i)))
				return false;
		return true;
	}
}
