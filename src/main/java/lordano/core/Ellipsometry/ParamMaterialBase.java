package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.parse.FileWriterBase;

/**
 * Base for materials whose optical constants come from a fitted formula over a wavelength range
 * sampled at m_numWl evenly spaced points.
 */
abstract public class ParamMaterialBase extends Material implements Cloneable {

	static final long serialVersionUID = 4252308072121030320L;

	private static Category logger = Category.getInstance(
		ParamMaterialBase.class.getName());

	public static final String MIN_WL = "min_Wl";
	public static final String MAX_WL = "max_Wl";
	public static final String UNIT_WL = "wl_unit";
	public static final String NUM_WL = "wl_number";
	public static final String DISPLAYED_OC = "displayed_oc";
	public static final String DISPLAYED = "displayed";

	protected ArrayList m_displayedOC = null;
	private int m_numWl;

	private int m_wlUnit;

	private Wavelength m_minWl, m_maxWl;

	public ParamMaterialBase() {
		super();
		m_maxWl = super.getMaxWavelength();
		m_minWl = super.getMinWavelength();
		// Try to obtain the number of points from the default config
		try {
			// If the configured point count is absent or unparsable, the error is only logged and
			// m_numWl keeps its default of 0.
			m_numWl =
				Integer
					.parseInt(
						TFPropMgr
							.instance()
							.getConfig(null)
							.getProperty(45, false)
							.getValue());
		} catch (NumberFormatException nfe) {
			logger.error("Cannot parse property :NumWl", nfe);
		} catch (Exception e) {
			logger.error("Cannot read property", e);
		}
		m_wlUnit = 0;
	}

	/**
	 * The Wavelength bounds are shared with pmb, not copied. The displayed list is a new list
	 * holding the same strings.
	 */
	public ParamMaterialBase(ParamMaterialBase pmb) {
		super(pmb);
		m_minWl = pmb.m_minWl;
		m_maxWl = pmb.m_maxWl;
		m_numWl = pmb.m_numWl;
		m_wlUnit = pmb.m_wlUnit;
		if (pmb.m_displayedOC != null) {
			int size = pmb.m_displayedOC.size();
			m_displayedOC = new ArrayList(size);
			m_displayedOC.addAll(pmb.m_displayedOC);
		} else {
			m_displayedOC = null;
		}

	}

	/**
	 * Method setMinWavelength. sets the min wavelength for the spectroscopic
	 * model
	 * @param wl The min wavelength.
	 */
	public void setMinWavelength(Wavelength wl) {
		limitRange(wl, null);
	}

	/**
	 * Method setMaxWavelength. sets the max wavelength(top end) for the
	 * spectroscopic model
	 * @param wl The max wavelength(top end)
	 */
	public void setMaxWavelength(Wavelength wl) {
		limitRange(null, wl);
	}

	/**
	 * Keeps m_minWl <= m_maxWl. When both bounds are given in reverse order they are swapped. A
	 * single bound that would cross the other is silently ignored. Two nulls change nothing.
	 */
	public void limitRange(Wavelength newMinWl, Wavelength newMaxWl) {
		if (newMinWl != null && newMaxWl != null) {
			if (newMaxWl.lessThanEqual(newMinWl)) {
				m_minWl = newMaxWl;
				m_maxWl = newMinWl;
			} else {
				m_minWl = newMinWl;
				m_maxWl = newMaxWl;
			}
		} else if (newMinWl == null && newMaxWl != null) {
			if (m_minWl.lessThanEqual(newMaxWl)) {
				m_maxWl = newMaxWl;
			}
		} else if (newMinWl != null && newMaxWl == null) {
			if (newMinWl.lessThanEqual(m_maxWl)) {
				m_minWl = newMinWl;
			}
		}
	}

	/**
	 * @see Wavelength.setUnit
	 */
	public void setUnit(int unit) {
		// Make sure one of the wavelength types is chosen
		if (unit >= 0 && unit <= 4) {
			m_wlUnit = unit;
		} else {
			throw new IllegalArgumentException(
				"ParamMaterialBase::setUnit::'"
					+ "Unknown Wavelength unit: "
					+ unit
					+ "'");
		}
	}

	/**
	 * 
	 * @return units for the wavelength
	 */
	public int getUnit() {
		return m_wlUnit;
	}

	/**
	 * Method setNumWl. Set the number of wavelengths to fit.
	 * @param num - The number of wavelengths to fit.
	 */
	public void setNumWl(int num) {
		m_numWl = num;
	}

	/**
	 * Method getNumWl. Gets the number of wavelengths to fit.
	 * @return int. The number of wavelengths to fit.
	 */
	public int getNumWl() {
		return m_numWl;
	}

	/**
	 * Method getMaxWavelength. Returns the top end wavelength configured for
	 * this spectroscopic model.
	 * @return Wavelength. The top end wavelength configured for this spectroscopic
	 * model.
	 */
	public Wavelength getMaxWavelength() {
		return m_maxWl;
	}

	/**
	 * Method getMinWavelength. Returns the front end wavelength configured for
	 * this spectroscopic model.
	 * @return Wavelength. The front end wavelength configured for this spectroscopic
	 * model.
	 */
	public Wavelength getMinWavelength() {
		return m_minWl;
	}

	/**
	 *
	 * @return number of data points
	 */
	public int size() {
		return getNumWl();
	}

	/**
	 * @param testWl
	 * @return boolean
	 */
	protected boolean rangeCheck(Wavelength testWl) {
		boolean rc = false;
		if (testWl.getValue(Wavelength.NM) <= m_maxWl.getValue(Wavelength.NM)
			&& testWl.getValue(Wavelength.NM) >= m_minWl.getValue(
				Wavelength.NM)) {
			rc = true;
		}
		return rc;
	}

	/**
	 * Clamps to [min, max]. A value equal to max falls through to the last branch and returns the
	 * stored max object.
	 */
	protected Wavelength rangeConstraint(Wavelength testWl) {
		if (testWl.lessThan(m_minWl)) {
			return m_minWl;
		} else if (testWl.lessThan(m_maxWl)) {
			return testWl;
		} else {
			return m_maxWl;
		}
	}

	/**
	 * The endpoints are the stored bound objects themselves. Interior points are evenly spaced and
	 * built in unit 0. For example, min 300, max 800 and 6 points give a step of 100: 300, 400,
	 * 500, 600, 700, 800.
	 */
	public Wavelength[] getWavelengths() {
		Wavelength w[] = new Wavelength[m_numWl];
		w[0] = m_minWl;
		w[m_numWl - 1] = m_maxWl;
		double step =
			(m_maxWl.getValue1(Wavelength.ANGSTROM) - m_minWl.getValue1(Wavelength.ANGSTROM))
				/ (m_numWl - 1);
		double initWl = m_minWl.getValue1(Wavelength.ANGSTROM);
		for (int i = 1; i < m_numWl - 1; ++i) {
			w[i] = new Wavelength(Wavelength.ANGSTROM, initWl + step * i);
		}
		return w;
	}

	/**
	 * Any index past the last point returns max. Otherwise the value is min + step * i, so with
	 * 300..800 and 6 points, i = 2 gives 500.
	 */
	public Wavelength getWavelength(int i) {
		if (i > m_numWl - 1) {
			return m_maxWl;
		}
		double step =
			(m_maxWl.getValue1(Wavelength.ANGSTROM) - m_minWl.getValue1(Wavelength.ANGSTROM))
				/ (m_numWl - 1);
		double initWl = m_minWl.getValue1(Wavelength.ANGSTROM);
		return new Wavelength(Wavelength.ANGSTROM, initWl + step * i);
	}

	 /**
	  * Unlike the copy constructor, this copies the bounds and the displayed strings, so later
	  * changes to one object don't reach the other.
	  */
	 public Object clone() throws CloneNotSupportedException {
	 ParamMaterialBase pmb = null;
	 
	 pmb = (ParamMaterialBase) super.clone();
	
	 pmb.m_minWl = (Wavelength) m_minWl.clone();
	 pmb.m_maxWl = (Wavelength) m_maxWl.clone();
	 pmb.m_numWl = m_numWl;
	 pmb.m_wlUnit = m_wlUnit;
	 if (m_displayedOC != null) {
	 int size = m_displayedOC.size();
	 ArrayList a = new ArrayList();
	 
	 for (int i = 0; i < size; ++i) {
	 a.add(new String((String) m_displayedOC.get(i)));
	 
	 }
	 pmb.m_displayedOC = a;
	 }
	 
	 return pmb;
	 }

	/** 
	 * @param names: array of parameters
	 * @param convergent_error: convergent error for each parameter
	 * @param wl: wave value
	 * @param unit: unit of the optical constant 
	 * @return
	 */
	public abstract double[] getAggregateError(
		String names[],
		double convergent_error[],
		Wavelength wl,
		int unit);

	/**
	 * every parameterized material has an Icon representing formula
	 */
	public abstract ImageIcon getFormulaImage();

	/**
	 * @param aggre   -- indicates the propagated errors from input parameters
	 * @param p       -- the parameter with convergent error
	 * @param error   -- perturb the parameter
	 * @param unit    -- index of complex optical constant
	 * @param wl      -- wavelength
	 * @param oc      -- complex optical constants
	 */
	protected void getPropagatedError(
		double aggre[],
		Parameter p,
		double error,
		int unit,
		Wavelength wl,
		OptCnst oc) {
		// perturb n.p[i]
		OptCnst oc_err;
		// The parameter is perturbed only long enough for one calOC call and then restored.
		// aggre[1] is accumulated only when the array has a second slot and the material is not
		// dielectric.
		double original = p.getValue();
		p.setValue(original + error);
		oc_err = calOC(wl);

		aggre[0] += Math.abs(oc_err.getValue1(unit) - oc.getValue1(unit));
		if (aggre.length > 1 && !isDielectric())
			aggre[1] +=
				Math.abs(oc_err.getValue2(unit) - oc.getValue2(unit));

		p.setValue(original);
	}
	/**
	 * @param str The displayed optical constant to add.
	 */
	public void addDisplayedOC(String str) {
		// The list is created lazily, so it stays null until the first entry is added.
		if (m_displayedOC == null)
			m_displayedOC = new ArrayList();
		m_displayedOC.add(str);
	}

	/**
	 * Removes only the first stored entry that occurs as a substring of str, not only an exact
	 * match.
	 */
	public boolean removeDisplayedOC(String str) {
		boolean br = false;
		if (m_displayedOC != null && !m_displayedOC.isEmpty()) {
			Iterator it = m_displayedOC.iterator();
			while (it.hasNext()) {
				String s = (String) it.next();
				if (str.indexOf(s) != -1) {
					it.remove();
					br = true;
					break;
				}
			}

		}
		return br;
	}

	/**
	 * Uses the same substring test as removeDisplayedOC.
	 */
	public boolean hasDisplayedOC(String str) {
		boolean br = false;
		if (m_displayedOC != null && !m_displayedOC.isEmpty()) {
			Iterator it = m_displayedOC.iterator();
			while (it.hasNext()) {
				String s = (String) it.next();
				if (str.indexOf(s) != -1) {
					br = true;
					break;
				}
			}

		}
		return br;
	}
	/**
	 * @return Returns the m_displayedOC.
	 */
	public ArrayList getDisplayedOC() {
		return m_displayedOC;
	}
	/**
	 * Create the Parameter from a string defining the complex parameter.
	 * Also compute the errors.
	 * @param str Should have the form a@wl where the part before '@' names the
	 * optical constant (containing "N@" for n, otherwise k), and wl is the
	 * wavelength we would like plotted.
	 * @return A Parameter with the complex value and the error computed from the
	 * new value.
	 */
	protected Parameter displayedOC(String str) {
		// str has the form "name@wl", and wl is read in unit 0. A name containing "N@" takes
		// value1 as the main value. Any other name gets the two components swapped. Optical
		// constants are taken in unit 3.
		Parameter np = new Parameter(str);
		double wl = UtilsLeo.stringToDouble(str.substring(str.indexOf("@") + 1));
		OptCnst oc = calOC(new Wavelength(Wavelength.ANGSTROM, wl));
		if (str.indexOf("N@") != -1) {
			np.setValue(oc.getValue1(3));
			np.setValue2(oc.getValue2(3));
		} else {
			np.setValue(oc.getValue2(3));
			np.setValue2(oc.getValue1(3));
		}
		np.setUnit(3);
		np.setDisplayed(true);
		if(hasCalcParameters()){
			ArrayList a = getCalcParameters();
			int size = a.size();
			String names[] = new String[size];
			double err[] = new double[size]; 
			for(int i=0;i<size;++i){
				Parameter p = (Parameter)a.get(i); 
				names[i] = p.getName();
				err[i] = p.getConfLimit();
			}
			// The non-"N@" branch reads aggre[1], so getAggregateError must return at least two
			// entries.
			double [] aggre = getAggregateError(names, err, new Wavelength(Wavelength.ANGSTROM,wl), 3);
			if (str.indexOf("N@") != -1) {
				np.setConfLimit(aggre[0]);
			} else {
				np.setConfLimit(aggre[1]);
			}
		}
		return np;
	}

	protected void appendDisplayedOC(Collection c) {
		ArrayList a = getDisplayedOC();
		if (a != null && !a.isEmpty()) {
			int size = a.size();
			for (int i = 0; i < size; ++i) {
				String s = (String) a.get(i);
				Parameter np = displayedOC(s);
				c.add(np);
			}
		}
	}

	/** the optical constants with the new parameter(s) 
	 *  @param par: a collection of parameters
	 *  @param val: a collection of new values 
	 *  @param wl: wavelength
	 *  @return: new optical constant
	 */
	public OptCnst getOC(String par[], double val[], Wavelength wl) {
		// Matching parameters are overwritten and not restored afterwards. Parameters not named in
		// par keep their values, and val is indexed in parallel with par.
		Enumeration list = parameters();
		while (list.hasMoreElements()) {
			Parameter p = (Parameter) list.nextElement();
			int index = -1;
			if ((index = UtilsLeo.containString(par, p.getName())) != -1) {
				p.setValue(val[index]);
			}
		}
		return calOC(wl);
	}

	/**
	 * Override in subclass. 
	 * @param i
	 * @param unit
	 * @return
	 */
	public String getDisplayValue(int i, int unit) {
		return "";
	}

	/**
	 * Override in subclass. 
	 * @param i
	 * @param unit
	 * @return
	 */
	public String getParameterName(int i, int unit) {
		return "";
	}

	public Parameter getParameterByName(String name) {
		Parameter np = null;
		// Any name containing '@' is treated as a displayed optical constant and computed on
		// demand rather than looked up.
		if (name.indexOf('@') != -1) {
			np = displayedOC(name);
		} else {
			np = super.getParameterByName(name);
		}
		return np;
	}

	// IO routines
	public boolean importText(Properties p) {
		boolean rc = true;
		try {
			// Superclass data is read first. setUnit then rejects units outside 0..4 before any
			// bound is built. On any exception the method returns false, and fields assigned
			// before the failure keep their new values.
			super.importText(p);
			setUnit(Integer.parseInt(p.getProperty(UNIT_WL)));
			m_minWl =
				new Wavelength(
					m_wlUnit,
					UtilsLeo.stringToDouble(p.getProperty(MIN_WL)));
			m_maxWl =
				new Wavelength(
					m_wlUnit,
					UtilsLeo.stringToDouble(p.getProperty(MAX_WL)));
			m_numWl = Integer.parseInt(p.getProperty(NUM_WL));
		} catch (Exception e) {
			rc = false;
			logger.error("Problem import text data for parameterized material", e);
		}
		return rc;
	}

	public void exportText(StringBuffer sb) {

		sb.append('#');
		sb.append("*** Parameterized material export data ***");
		sb.append(Constants.SEPARATOR);
		// Identify the Fitting data for reader
		sb.append('#');
		sb.append(FileWriterBase.TFC_PARAM_MAT_TAG);
		sb.append(Constants.SEPARATOR);
		super.exportText(sb);
		sb.append(MIN_WL);
		sb.append('=');
		// Bounds are written in m_wlUnit, the same unit importText uses to read them back.
		sb.append(m_minWl.getDisplayValue(m_wlUnit));
		sb.append(Constants.SEPARATOR);
		sb.append(MAX_WL);
		sb.append('=');
		sb.append(m_maxWl.getDisplayValue(m_wlUnit));
		sb.append(Constants.SEPARATOR);

		sb.append('#');
		sb.append(
			"*** Wavelength units: "
				+ Wavelength.Label_Descriptor[m_wlUnit]
				+ " ***");
		sb.append(Constants.SEPARATOR);
		sb.append(UNIT_WL);
		sb.append('=');
		sb.append(String.valueOf(m_wlUnit));
		sb.append(Constants.SEPARATOR);
		sb.append(NUM_WL);
		sb.append('=');
		sb.append(String.valueOf(m_numWl));
		sb.append(Constants.SEPARATOR);

	}

	public Element exportXML() {
		Element material = super.exportXML();
		material.addContent(
			new Element("Xml_data_type").setText(FileWriterBase.TFC_PARAM_MAT_TAG));

		if (m_minWl != null) {
			material.addContent(
				new Element(MIN_WL).setText(m_minWl.getDisplayValue(m_wlUnit)));
		}
		if (m_maxWl != null) {
			material.addContent(
				new Element(MAX_WL).setText(m_maxWl.getDisplayValue(m_wlUnit)));
		}
		material.addContent(new Element(UNIT_WL).setText(String.valueOf(m_wlUnit)));

		material.addContent(new Element(NUM_WL).setText(String.valueOf(m_numWl)));

		// A null list writes no element. An empty list writes an empty DISPLAYED_OC element.
		if (m_displayedOC != null) {
			Element doc = new Element(DISPLAYED_OC);
			Iterator a = m_displayedOC.iterator();
			while (a.hasNext()) {
				doc.addContent(new Element(DISPLAYED).setText((String) a.next()));
			}
			material.addContent(doc);
		}
		return material;
	}

	public boolean importXML(Element material) {
		// The superclass result is kept, so rc can be false even when this part parses.
		boolean rc = super.importXML(material);
		String unit = material.getChildTextTrim(UNIT_WL);
		try {
			m_wlUnit = Integer.parseInt(unit);
			m_minWl =
				new Wavelength(
					m_wlUnit,
					UtilsLeo.stringToDouble(material.getChildTextTrim(MIN_WL)));
			m_maxWl =
				new Wavelength(
					m_wlUnit,
					UtilsLeo.stringToDouble(material.getChildTextTrim(MAX_WL)));
			m_numWl = Integer.parseInt(material.getChildTextTrim(NUM_WL));
			Element doc = material.getChild(DISPLAYED_OC);
			// The current displayed list is replaced only when the element has at least one
			// DISPLAYED child. Otherwise it is kept.
			if (doc != null) {
				List lst = doc.getChildren(DISPLAYED);
				if (lst != null && !lst.isEmpty()) {
					m_displayedOC = new ArrayList(lst.size());
					Iterator it = lst.iterator();
					while (it.hasNext()) {
						Element el = (Element) it.next();
						m_displayedOC.add(el.getTextTrim());
					}
				}
			}
		} catch (Exception e) {
			logger.error("Problem parsing XML in import", e);
			rc = false;
		}
		return rc;
	}

}
