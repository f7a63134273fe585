/*
 * Models a mixture of constituent materials under one of several effective-medium approximation
 * names, with one volume-fraction Parameter per constituent, in percent. setFv keeps the fractions
 * summing to 100, and one constituent, the host, has its fraction left out of the fitted parameter
 * list. Listing, counting and replacing parameters by index all walk the constituents in the same
 * order, so getAllParameters, getNumParameters and changeParameter must stay in step. The usable
 * wavelength range is the overlap of the constituents' ranges, and the mixture can be written to
 * and read back from properties text or XML.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

public abstract class EMABase extends CompoundMaterialBase
	implements Cloneable
{
	static final long serialVersionUID = -7729917464680859191L;
	
	/**
	 * The position in this array is the ema_type taken by the constructor and returned by
	 * getEMAType; setEMAType accepts only these exact strings.
	 */
	public static final String[] ema_material_type = {
			"Bruggeman", "Maxwell-Garnett", "Lorentz-Lorenz", "Form-Birefrigent"
		}; 
	private String m_ema_type;
	/**
	 * There are only three labels, so getParameterName works for fraction indices 0 to 2 only.
	 */
	private static final String[] fvLabels = {"fv[0]","fv[1]","fv[2]"};

	private static Category logger = Category.getInstance("lordano.core.Ellipsometry.EMABase");
	private Material[] m_constituents;
	private Parameter[] m_fv;	// volume fractions of the constituents

	/**
	 * Index of the host constituent. Its fraction is skipped by getAllParameters, changeParameter,
	 * getCalcParameters and getAggregateError, and getNumParameters counts one fraction fewer for
	 * it.
	 */
	private int m_hostIndex;
	
	/**
	 * Splits 100 evenly over length constituents; for example, length 4 gives 25.0 each. The
	 * Material slots start null and must be filled before the parameter methods run, because those
	 * methods dereference every slot.
	 */
	public EMABase(int length, int ema_type) {
		m_constituents = new Material[length];
		m_fv = new Parameter[length];
		double temp = 100.0/new Integer(length).doubleValue();
		for (int i = 0; i < length; i++) {
			m_fv[i] = new Parameter("fv["+ i + "]", temp);
			m_fv[i].setSignDigit(2);
		}
		m_hostIndex = 0;
		// Only the upper bound is checked; a negative ema_type fails on the array access instead.
		if (ema_type < EMABase.ema_material_type.length) {
			m_ema_type = EMABase.ema_material_type[ema_type];
		} else {
			throw new IllegalArgumentException("EMABase Constructor::Unknown Ematype");
		}
	}
	
	public EMABase(EMABase material) {
		super(material);
		m_fv = new Parameter[material.m_fv.length];
		// The copy shares the source's Material objects; the arrays and fraction Parameters are new.
		for (int i = 0; i < material.m_fv.length; i++) {
			try {
				m_fv[i] = (Parameter) material.m_fv[i].clone();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		m_constituents = new Material[material.m_constituents.length];
		System.arraycopy(material.m_constituents, 0, m_constituents, 0, material.m_constituents.length);
		m_ema_type = material.m_ema_type;
		m_hostIndex = material.m_hostIndex;
	}
	
	public void setEMAType(String type) {
		if (UtilsLeo.matchString(ema_material_type, type))
			this.m_ema_type = type;
		else
			throw new IllegalArgumentException("EMABase::setEMAType::Unknowntype::type");
	}

	public int getEMAType() {
		return UtilsLeo.containString(EMABase.ema_material_type, m_ema_type);
	}

	public int getNumConstituents() {
		return m_constituents.length;
	}

	public Material getConstituent(int i) {
		return m_constituents[i];
	}

	public List getMaterials() {
		return Arrays.asList(m_constituents);
	}

	public Material getConstituentByName(String name)
	{
		Material obj = null;
		if (m_constituents == null) {
			return null;
		}
		if (m_constituents != null) {
			for (int i = 0; i < m_constituents.length; i++) {
				// Every slot must be non-null here; the first constituent whose name matches is
				// returned.
				if (m_constituents[i].getName().equals(name))
				return m_constituents[i];
			}
		}
		return obj;
	}

	public int getHostIndex() {
		return m_hostIndex;
	}

	public Parameter getFv(int i) {
		return m_fv[i];
	}

	/**
	 * Only y selects the fraction; x is ignored.
	 */
	public String getDisplayValue(int x, int y) {
		return m_fv[y].getDisplayValue();
	}

	public String getParameterName(int i, int j) {
		return EMABase.fvLabels[j];
	}

	/**
	 * value is in percent, and the other fractions are rebalanced so the total stays 100; with two
	 * constituents, setting fraction 0 to 30 makes fraction 1 equal 70.
	 */
	public void setFv(int i, double value)
	{
		if (i < m_constituents.length) {
			// An unchanged value returns early and leaves the other fractions untouched.
			if (m_fv[i].getValue() == value) return;
			if (m_constituents.length == 2) {
				m_fv[i].setValue(value);
				m_fv[1-i].setValue(100.0-value);
			} else {
				adjustFractions(i, value);
			}
		} else {
			throw new IllegalArgumentException("EMABase::setFv::illegal "+
											"constituent number:: "+value);
		}
	}

	/**
	 * For three or more constituents, scales every other fraction by (100 - value) / (100 - old).
	 */
	private void adjustFractions(int index, double value) {
		// A fraction at 100 means the others are zero, and scaling cannot restore zeros. With
		// three constituents, index 0 gives 100 - value to index 2 and zeroes index 1, while index
		// 1 or 2 gives it to index 0 and zeroes the remaining one.
		if (m_fv[index].getValue() == 100.0) {
			m_fv[index].setValue(value);
			m_fv[index == 1 ? 0 : 2-index].setValue(100.0-value);
			if ((index+1) < m_constituents.length) {
				m_fv[index+1].setValue(0.0);
			} else {
				m_fv[index-1].setValue(0.0);
			}
			return;
		}
		// Example: fractions 50, 30 and 20 with index 0 set to 20 give fv_sum = 50 / 80 = 0.625,
		// so the others become 48 and 32 and the total stays 100.
		double fv_sum = (100.0-m_fv[index].getValue())/(100.0-value);
		m_fv[index].setValue(value);
		for (int i =0; i < m_constituents.length; i++) {
			if (i != index) {
				m_fv[i].setValue(m_fv[i].getValue()/fv_sum);
			}
		}
	}

	public void setConstituent(int i, Material material) {
		storeConstituent(i, material);
		// The limits are the overlap of all constituents' ranges, so they are computed only after
		// the new constituent is stored.
		limitRange(getScaleMinWavelength(),getScaleMaxWavelength());
	}

	private void storeConstituent(int i, Material material)
	{
		m_constituents[i] =  material;
	}

	public void setHostIndex(int index) {
		if ((index < 0) || (index >= m_constituents.length))
			throw new ArrayIndexOutOfBoundsException(index);
		m_hostIndex = index;
	}

	/**
	 * Returns the largest minimum wavelength among the non-null constituents. The 300 nm default
	 * stays in the comparison only when constituent 0 is null.
	 */
	public Wavelength getScaleMinWavelength() {
		Wavelength minWL = new Wavelength(Wavelength.NM,300.0);
		Wavelength wavelength;
		if (m_constituents[0] != null) {
			minWL = m_constituents[0].getMinWavelength();
		}
		for (int i = 1; i < m_constituents.length; i++) {
			if (m_constituents[i] != null) {
				wavelength = m_constituents[i].getMinWavelength();
				if (!wavelength.lessThan(minWL)) {
					minWL = wavelength;
				}
			}
		}
		return minWL;
	}

	/**
	 * Mirrors getScaleMinWavelength by returning the smallest maximum, with 800 nm kept only when
	 * constituent 0 is null.
	 */
	public Wavelength getScaleMaxWavelength()
	{
		Wavelength maxWL = new Wavelength(Wavelength.NM,800.0);
		Wavelength wavelength;
		if (m_constituents[0] != null) {
			maxWL = m_constituents[0].getMaxWavelength();
		}
		for (int i = 1; i < m_constituents.length; i++) {
			if (m_constituents[i] != null) {
				wavelength = m_constituents[i].getMaxWavelength();
				if (wavelength.lessThan(maxWL)) {
					maxWL = wavelength;
				}
			}
		}
		return maxWL;
	}

	/**
	 * For each constituent, adds its fraction (skipped for the host) and then, if the constituent
	 * is unlinked or the master, its own parameters; changeParameter addresses parameters in this
	 * same order.
	 */
	protected Collection getAllParameters()
	{
		ArrayList list = new ArrayList(m_fv.length -1);
		for (int i = 0; i < m_fv.length; i++) {
			if (i != m_hostIndex) {
				list.add(m_fv[i]);
			}
			if (!m_constituents[i].isLinked() || m_constituents[i].isMaster())
				list.addAll(Collections.list(m_constituents[i].parameters()));
		}
		super.appendDisplayedOC(list);
		return list;
	}
	
	public  boolean removeDisplayedOC(String displayValue) {
		boolean removedOC = super.removeDisplayedOC(displayValue);
		if (!removedOC) {
			for (int i = 0; i < m_fv.length; i++) {
				if ((!m_constituents[i].isLinked() || m_constituents[i].isMaster()) &&
				    (m_constituents[i] instanceof ParamMaterialBase)) {
			    	removedOC = ((ParamMaterialBase)m_constituents[i]).removeDisplayedOC(displayValue);
			    	if (removedOC) break;
			    }
			}
		}
		return removedOC;
	}

	public Enumeration parameters() {
		return Collections.enumeration(getAllParameters());
	}

	public int getNumParameters() {
		// Counts the fractions as length - 1, on the basis that exactly one of them, the host's,
		// is excluded.
		int num = m_fv.length-1;
		for (int i = 0; i < m_fv.length; i++) {
			if (!m_constituents[i].isLinked() || m_constituents[i].isMaster()) {
				num += m_constituents[i].getNumParameters();
			}
		}
		return num;
	}

	public boolean changeParameter(Parameter parameter, int index) {
		boolean result = true;
		if (index < getNumParameters()) {
			// Indices follow the parameters() order: per constituent its fraction (the host's is
			// skipped), then its own parameters if it is unlinked or master. This always returns
			// true.
			int offset = 0;
			for (int i = 0; i < m_constituents.length; i++) {
				// Example: with host 0 and two unlinked constituents of two parameters each, the
				// order is c0 (0, 1), fv[1] (2), c1 (3, 4). For index 3, constituent 0 moves
				// offset to 2, fv[1] moves it to 3, and constituent 1 then raises it to 5 and
				// receives local index 3 - (5 - 2) = 0. The host never advances offset, because &&
				// stops before offset++.
				if (i != m_hostIndex && index == offset++) {
					m_fv[i] = parameter;
					break;
				}
				if (!m_constituents[i].isLinked() || m_constituents[i].isMaster()) {
					offset += m_constituents[i].getNumParameters();
					if (index < offset) {
						m_constituents[i].changeParameter(parameter,
							index - (offset - m_constituents[i].getNumParameters()));
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike getAllParameters, this includes a constituent's parameters marked for calculation
	 * whether or not the constituent is linked.
	 */
	public ArrayList getCalcParameters() {
		ArrayList fList = new ArrayList();
		for (int i = 0; i < m_fv.length; i++) {
			if (i != m_hostIndex && m_fv[i].isCalculate())
				fList.add(m_fv[i]);
			ArrayList mList = m_constituents[i].getCalcParameters();
			if (!mList.isEmpty()) {
				fList.addAll(mList);
			}
		}
		return fList;
	}
	
	public boolean hasCalcParameters() {
		boolean has = false;
		for (int i = 0; i < m_fv.length; i++) {
			if (i != m_hostIndex && m_fv[i].isCalculate()) {
				has = true;
				break;
			}
			if (m_constituents[i].hasCalcParameters()) {
				has = true;
				break;
			}
		}
		return has;
	}

	/**
	 * True only when every constituent is dielectric; with no constituents it returns true.
	 */
	public boolean isDielectric() {
		boolean diele = true;
		for (int i = 0, len = m_constituents.length; i < len; i++) {
			if (!m_constituents[i].isDielectric()) {
				diele = false;
				break;
			}
		}
		return diele;
	}
	
	/**
	 * Unlike the copy constructor, the clone gets its own copy of each non-null constituent and of
	 * that constituent's fraction. A fraction whose constituent is null stays shared through the
	 * copied array.
	 */
	public Object clone() throws CloneNotSupportedException {
		EMABase clone = (EMABase)super.clone();
		if (m_fv != null) clone.m_fv = m_fv.clone();
		if (m_constituents != null) {
			clone.m_constituents = m_constituents.clone();
			for (int i = 0; i < m_constituents.length; i++) {
				if (m_constituents[i] != null) {
					clone.m_constituents[i] = (Material)m_constituents[i].clone();
					clone.m_fv[i] = (Parameter) m_fv[i].clone();
				}
			}
		}
		clone.m_hostIndex = m_hostIndex;
		clone.m_ema_type = m_ema_type;
		return clone;
	}
	
	/**
	 * This overloads equals(Object) rather than overriding it, so it is used only when the
	 * argument's static type is EMABase. Constituents are compared pairwise, and the EMA type is
	 * compared by looking up obj's index in ema_material_type.
	 */
	public boolean equals(EMABase obj) {
		boolean equal = super.equals(obj);
		for (int i = 0; i < m_fv.length; i++) {
			Material obj1 = m_constituents[i];
			Material obj2 = obj.getConstituent(i);
			if (!obj1.equals(obj2)) {
				equal = false;
				break;
			}
		}
		if (!m_ema_type.equals(EMABase.ema_material_type[obj.getEMAType()]))
			equal = false;
		return equal;
	}
	
	public Parameter matchParameter(String name) {
		for (Enumeration enu = parameters(); enu.hasMoreElements(); ) {
			Parameter param = (Parameter) enu.nextElement();
			if (param.getName().equals(name))
				return param;
		}
		return null;
	}

	/**
	 * Only non-host fractions whose names appear in paramNames contribute. Each match passes the
	 * error at the same position in errors to getPropagatedError, along with the optical constant
	 * at wave, and the results build up in the two-element array. The result is zeros when nothing
	 * is marked for calculation.
	 */
	public double[] getAggregateError(String[] paramNames, double[] errors,
	Wavelength wave, int unit) {
		double[] propagation = {0.0, 0.0};
		OptCnst oc = calOC(wave);
		if (!hasCalcParameters()) return propagation;
		int paramsLen = paramNames.length;
		for (int i = 0; i < m_fv.length; i++) {
			if (i == m_hostIndex) continue;
			for (int j = 0; j < paramsLen; j++) {
				if (paramNames[j].equals(m_fv[i].getName())) {
					getPropagatedError(propagation, m_fv[i], errors[j], unit, wave, oc);
				}
			}
		}
		return propagation;
	}
	
	/**
	 * Writes key=value entries, each followed by Constants.SEPARATOR: ema_type, host_index and
	 * num_constituents, then for each constituent an entry from its index to its converted name
	 * and one from that name to its fraction's display value.
	 */
	public void exportText(StringBuffer sb) {
		super.exportText(sb);
		String strType = "ema_type";
		sb.append(strType);
		sb.append('=');
		sb.append(m_ema_type);
		sb.append(Constants.SEPARATOR);
		String hostIndex = "host_index";
		sb.append(hostIndex);
		sb.append('=');
		sb.append(String.valueOf(m_hostIndex));
		sb.append(Constants.SEPARATOR);
		if (m_constituents != null) {
			String numConstituents = "num_constituents";
			sb.append(numConstituents);
			sb.append('=');
			sb.append(String.valueOf(m_constituents.length));
			sb.append(Constants.SEPARATOR);
			for (int i = 0; i < m_constituents.length; i++) {
				String strName = m_constituents[i].getName();
				strName = UtilsLeo.convertStringToProp(strName);
				sb.append(String.valueOf(i));
				sb.append('=');
				sb.append(strName);
				sb.append(Constants.SEPARATOR);
				sb.append(strName);
				sb.append('=');
				sb.append(m_fv[i].getDisplayValue());
				sb.append(Constants.SEPARATOR);
			}
		}
	}
	
	/**
	 * The arrays are not resized, so num_constituents must not exceed the current number of
	 * constituents. Any exception, such as a missing numeric key, is logged and gives false, and
	 * fields already set before it keep their new values.
	 */
	public boolean importText(Properties props) {
		boolean result = true;
		try {
			super.importText(props);
			m_ema_type = props.getProperty("ema_type");
			m_hostIndex = Integer.parseInt(props.getProperty("host_index"));
			int len = Integer.parseInt(props.getProperty("num_constituents"));
			for (int i = 0; i < len; i++) {
				String strName = props.getProperty(String.valueOf(i));
				// The fraction is looked up under the name in its converted form, which is the key
				// exportText wrote; the name is restored only afterwards, for the database lookup.
				m_fv[i].setValue(UtilsLeo.stringToDouble(props.getProperty(strName)));
				strName = UtilsLeo.restoreStringFromProp(strName);
				// A name not found among the stored Material items leaves that constituent slot
				// unchanged.
				if (DbManager.instance().containsItem("Material", strName))
					m_constituents[i] = (Material)DbManager.instance().getItem("Material", strName);
			}
		} catch (Exception ex) {
			result = false;
			logger.error("Problem import text data for EMA material", ex);
		}
		return result;
	}
	
	/**
	 * Each constituent becomes a constituent element holding the material's XML followed by its
	 * fraction's XML, in array order; importXML looks for children named material and parameter
	 * inside it.
	 */
	public Element exportXML() {
		Element el = super.exportXML();
		el.addContent(new Element("ema_type").setText(m_ema_type));
		el.addContent(new Element("host_index").setText(String.valueOf(m_hostIndex)));
		if (m_constituents != null) {
			el.addContent(new Element("num_constituents").
				setText(String.valueOf(m_constituents.length)));
			for (int i = 0; i < m_constituents.length; i++) {
				Element materialEl = new Element("constituent");
				materialEl.addContent(m_constituents[i].exportXML());
				materialEl.addContent(m_fv[i].exportXML());
				el.addContent(materialEl);
			}
		}
		return el;
	}
	
	/**
	 * num_constituents is not read here; the constituent elements fill the existing arrays by
	 * position. Each material is built by UtilsLeo.getInstanceFull from its material_type text,
	 * then imports its own element. Any exception is logged and gives false; otherwise the result
	 * from super is returned.
	 */
	public boolean importXML(Element el) {
		boolean result = super.importXML(el);
		try {
			m_ema_type = el.getChildTextTrim("ema_type");
			m_hostIndex = Integer.parseInt(el.getChildTextTrim("host_index"));
			List lst = el.getChildren("constituent");
			if ((lst != null) && (!lst.isEmpty())) {
				for (int i = 0; i < lst.size(); i++) {
					Element constitutEl = (Element)lst.get(i);
					Element materialEl = constitutEl.getChild("material");
					m_constituents[i] =
						(Material)UtilsLeo.getInstanceFull(
						materialEl.getChildTextTrim("material_type"));
					m_constituents[i].importXML(materialEl);
					
					Element fsEl = constitutEl.getChild("parameter");
					m_fv[i] = new Parameter(fsEl.getChildTextTrim("name"));
					m_fv[i].importXML(fsEl);
				}
			}
		} catch (Exception ex) {
			logger.error("Problem importing...", ex);
			result = false;
		}
		return result;
	}
}
