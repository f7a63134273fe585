package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 *	class Tabular
 *	dependencies: Math
 */
public final class Tabular extends Material implements Cloneable {
	static final long serialVersionUID = 1820492437986065728L;

	private static Category logger = Category.getInstance("lordano.core.Ellipsometry.Tabular");

	/**
	 *	Indicates that we're dealing with the real part of the refractive
	 *	index in this class.
	 */
	public static final int N = 0;

	/**
	 *	Indicates that we're dealing with the imaginary part of the refractive
	 *	index in this class.
	 */
	public static final int K = 1;

	/**
	 * This variable is used to improve search speed.
	 * It stores the index of table element that was needed
	 * last time we needed to find a row.
	 * The reasoning behind this is that when exact values are not found,
	 * the value needed is most probably between the one that was found last time.
	 *
	 * That way, the cycle that was previously required to find a Row NLog(size) time
	 * (using binary search), will be found in fewer steps if you're lucky and in the same number of steps
	 * if you're not
	 * It starts at 0 and is then changed with each successful row search.
	 */
	private transient int hintIndex = 0;


	private transient int cursor; //used by getFirst() and getNext()

	/**
	 *	This constructor makes an empty tabular.
	 */
	public Tabular() { super(); cursor = -1;}
	/**
	 *	Copy constructor
	 *	@param Material a Material to copy the data from. Note that parameters will be copied, not cloned!
	 */
	public Tabular(Material m) {
		// Rows of a Tabular source are shared, not cloned, so a parameter changed through either
		// table shows in both.
		super(m);
		cursor = -1;
		if (m instanceof Tabular) {
			for (int i = 0, c = m.size(); i < c; i++) {
				this.m_table.add(((Tabular)m).getRow(i));
			}
		}
		else { //use the following techniques to get the data from there
			// A non-tabular source is sampled at its own wavelengths through calOC.
			Wavelength[] wl = m.getWavelengths();
			for (int j = 0; j < wl.length; j++) {
				this.add(wl[j], m.calOC(wl[j]));
			}
		}
	}

	public void initDefaultMaterial() {
		// Uses Material's wavelengths, not this table's rows, and gives each row its own OptCnst.
		Wavelength[] wl = super.getWavelengths();
		OptCnst oc;
		for (int i = 0; i < wl.length; i++) {
			//kn will always be 0 the beginning
			oc = new OptCnst(OptCnst.RI_O, 1.5, 0);
			add(wl[i], oc);
		}
	}

	public void initDefaultMaterial(OptCnst oc) {
		Wavelength[] wl = super.getWavelengths();
		for (int i = 0; i < wl.length; i++) {
			// Each row gets its own copy so the rows do not share one OptCnst.
			add(wl[i], new OptCnst(oc));
		}
	}


	/**
	 *	Returns Tabular, self-explanatory
	 */
	public String getMaterialType() {
		return "Tabular";
	}


	/**
	 *	For this given material, finds the optical constants
	 *	for the wavelength, interpolating between rows if needed
	 *
	 *	@return OptCnst the optical constants for the wavelength passed
	 */
	public final OptCnst calOC(Wavelength w) {
		Row r1, r2;
		OptCnst oc = new OptCnst();
		double lam = w.getValue(Wavelength.ANGSTROM);
		if (!m_table.isEmpty()) {
			// The hint is stored so the next lookup starts at this row.
			hintIndex = findRowIndex(lam);
			// Below the table the first row's values are returned and above it the last row's, so
			// values are held constant outside the range. An empty table gives a default OptCnst.
			if (hintIndex < 0) { //return 1st row's values
				hintIndex = 0;
				r1 = (Row)m_table.firstElement();
				oc.setValue(0, r1.m_param1.getValue(), r1.m_param2.getValue());
			}
			else {
				r1 = (Row)m_table.elementAt(hintIndex);
				if (r1.m_lam == lam) {
					//found at index
					oc.setValue(0, r1.m_param1.getValue(), r1.m_param2.getValue());
				}
				else if  (hintIndex + 1 == m_table.size()) {
					//we're at the end, return last row
					oc.setValue(0, r1.m_param1.getValue(), r1.m_param2.getValue());
				}
				else { //interpolate
					r2 = (Row)m_table.elementAt(hintIndex + 1);
					double x = lam;
					double x0 = r1.m_lam;
					double x1 = r2.m_lam;
					double y0 = r1.m_param1.getValue(), y1 = r2.m_param1.getValue();
					double s0 = r1.m_param2.getValue(), s1 = r2.m_param2.getValue();
					// Linear interpolation of n and k between the bracketing rows. Example: 500 nm
					// (1.5, 0.1) and 600 nm (1.7, 0.3) at 550 nm give (1.6, 0.2).
					oc.setValue(0, y0 + (y1 - y0) / (x1 - x0) * (x - x0), s0 + (s1 - s0) / (x1 - x0) * (x - x0));
				}
			}
		}
		return oc;
	}

	public final Wavelength getMinWavelength() {
		Wavelength w = new Wavelength();
		if (!m_table.isEmpty()) {
			w.setValue(Wavelength.ANGSTROM, ((Row)m_table.firstElement()).m_lam);
		}
		return w;
	}

	public final Wavelength getMaxWavelength() {
		Wavelength w = new Wavelength();
		if (!m_table.isEmpty()) {
			w.setValue(Wavelength.ANGSTROM, ((Row)m_table.lastElement()).m_lam);
		}
		return w;
	}

	/**
	 * Both ends are inclusive. A null wavelength is out of range.
	 */
	public boolean inRange(Wavelength w) {
		boolean result = false;
		if (w != null) {
			Wavelength minLam = this.getMinWavelength();
			if ( w.lessThanEqual(this.getMaxWavelength()) && minLam.lessThanEqual(w)) {
				result = true;
			}
		}//if(w != null)
		return result;
	}

	/**
	 *	Table parameters
		@return Enumeration enumeration of parameters
		@see Material#parameters
	 */
	public Enumeration parameters() {
		int nRows = m_table.size();
		//two entries for each point
		Vector v = new Vector(2 * nRows);
		Row r;
		for (int i = 0; i < nRows; i++) {
			//each row has a real and an imaginary part
			r = (Row)m_table.elementAt(i);
			v.addElement(r.m_param1);
			v.addElement(r.m_param2);
		}
		return v.elements();
	}

	public int getNumParameters() {
		return m_table.size() * 2;
	}

	/**
	 *	@see Material#changeParameter
	 *	@param p the parameter to set
	 */
	public boolean changeParameter(Parameter p, int number) {
		Parameter r = null;
		boolean isOk = true;
		try {
			if (UtilsLeo.even(number)) {
				((Row)m_table.elementAt(number / 2)).m_param1 = p;
			}
			else {
				((Row)m_table.elementAt((number - 1) / 2)).m_param2 = p;
			}
		}
		catch (Exception e) {
			logger.error("Problem changing parameter", e);
			isOk =  false;
		}
		return isOk;
	}


	/**
	 *	@see Material#hasCalcParameters()
	 */
	public boolean hasCalcParameters() {
		int i, c = m_table.size();
		boolean result = false;
		Row r;
		for (i = 0; i < c ; i++) {
			r = (Row)m_table.elementAt(i);
			if (r.m_param1.isCalculate() ||  r.m_param2.isCalculate()) {
				result = true;
				break;
			}
		}
		return result;
	}

	public ArrayList getCalcParameters() {
		ArrayList result = new ArrayList();
		int i, c = m_table.size();
		Row r;
		for (i = 0; i < c ; i++) {
			r = (Row)m_table.elementAt(i);
			if (r.m_param1.isCalculate()) {
				result.add(r.m_param1);
			}
			if (r.m_param2.isCalculate()) {
				result.add(r.m_param2);
			}
		}
		return result;

	}

	/**
	 *	Makes a clone of this material with cloned rows
	 *	@return Object the clone of this table
	 */
	public Object clone() throws CloneNotSupportedException {
		// Rows are cloned so the copy's parameters can change independently of this table.
		Tabular tab = (Tabular)super.clone();
		tab.m_table = new Vector(m_table.size());
		for (int i = 0; i < m_table.size(); i++) {
			tab.m_table.add(((Tabular.Row)m_table.elementAt(i)).clone());
		}
		return tab;
	}

	public Wavelength getWavelength(int num) {
		return new Wavelength(
			Wavelength.ANGSTROM,
			getRow(num).m_lam
		);
	}

	public OptCnst getOC(int num) {
		Tabular.Row r = getRow(num);
		return new OptCnst(
			OptCnst.DC_P,
			r.m_param1.getValue(),
			r.m_param2.getValue()
		);
	}

	protected Row getRow(int num) {
		return (Row)m_table.elementAt(num);
	}

	/**
	 *	Cuts a row's range to select wavelengths
	 */
	public final void limitRange(Wavelength wMin, Wavelength wMax) {
		limitRange(wMin, wMax, false);
	}

	/**
		Cuts a row's range to select wavelengths from wMin to wMax
		Will remove anything outside the range.
		If allowed to generate a new OptCnst and add it to the edge
		of the range, it will.
		@param clean whether to add interpolated points at the edges of the range
	*/
	public final void limitRange(Wavelength wMin, Wavelength wMax, boolean clean) {
		int nt = 0;
		double min = 0, max = 0;
		if (wMin != null) min = wMin.getValue(Wavelength.ANGSTROM);
		if (wMax != null) max = wMax.getValue(Wavelength.ANGSTROM);
		// With clean set, the interpolated edge row is added before deleting, while its neighbours
		// still exist. It is also what stops the deletion loop at wMin. A null bound leaves that
		// side untouched.
		if (wMin != null && min > getMinWavelength().getValue(Wavelength.ANGSTROM)) {
			if (clean) {
				this.add(
					wMin,
					calOC(wMin)
				);
			}
			//delete everything below
			while (!m_table.isEmpty() && min > getMinWavelength().getValue(Wavelength.ANGSTROM)) {
				m_table.removeElementAt(0);
			}
		}//if wmin...
		// Same as the lower bound: the edge row at wMax is computed before the rows above it are
		// removed.
		if (wMax != null && max < getMaxWavelength().getValue(Wavelength.ANGSTROM)) {
			if (clean) {
				this.add(
					wMax,
					calOC(wMax)
				);
			}
			//now delete everything above
			while (!m_table.isEmpty() && max < getMaxWavelength().getValue(Wavelength.ANGSTROM)) {
				nt = m_table.size();
				//get rid of the last one
				m_table.removeElementAt(nt - 1);
			}
		}
	}


	/**
	 *	Deletes record for this wavelength from the tabular
	 *	@param Wavelength the wavelength to delete
	 */
	public final void delete(Wavelength w) {


		// Wavelengths outside the table cannot match a row, so nothing is searched.
		if ((w.getValue(Wavelength.ANGSTROM) > getMaxWavelength().getValue(Wavelength.ANGSTROM))
			|| (w.getValue(Wavelength.ANGSTROM) < getMinWavelength().getValue(Wavelength.ANGSTROM))) {
			//may be an optimization if needed
			return;
		}
		int index = -1;

		index = findRowIndex(w.getValue(Wavelength.ANGSTROM));
		if (index >=0 && w.equals(new Wavelength(Wavelength.ANGSTROM, ((Row)m_table.elementAt(index)).m_lam))) {
			//delete it
			m_table.removeElementAt(index);
		}
		else { //haven't found it, check the next one
			index += 1;
			if (index < m_table.size() && w.equals(new Wavelength(Wavelength.ANGSTROM, ((Row)m_table.elementAt(index)).m_lam))) {
			m_table.removeElementAt(index);
			}//if (index...)
		}//if(index...)
	}


	/**
	 *	Adds a row for the wavelength, replacing an existing one with the same wavelength.
	 	The exact index where the new row was added will be returned.
	 	@param Wavelength gets copied
	 	@param OptCnst gets copied
	 *	@return int the index where the record was added
	 *
	 */
	public final int add(Wavelength wvl, OptCnst oc) {
		// Any add invalidates a getFirst/getNext walk in progress, so the walk must be restarted.
		cursor = -1;
		logger.debug("wavelength added:: " + wvl.getValue(Wavelength.NM));
		Row row = new Row(wvl, oc);
		if (m_table.isEmpty()) {
			m_table.addElement(row);
			return (m_table.size() - 1);
		}

		int index = -1;

		// -1 (below all rows) becomes index 0 after the increment, so the new row is inserted at
		// the front and wavelength order is kept.
		index = findRowIndex(wvl.getValue(Wavelength.ANGSTROM));
		// Equality goes through Wavelength.equals rather than the raw double, so the row after the
		// found index is checked as well before inserting.
		if (index >=0 && wvl.equals(new Wavelength(Wavelength.ANGSTROM, ((Row)m_table.elementAt(index)).m_lam))) {
			//found wavelength, replace it with new row
			m_table.setElementAt(row, index);
			return (index);
		}
		else { //haven't found it, check the next one
			index +=1;
			if (index < m_table.size() && wvl.equals(new Wavelength(Wavelength.ANGSTROM, ((Row)m_table.elementAt(index)).m_lam))) {
				m_table.setElementAt(row, index);
			}//if (index...)
			else { //the standard case
				m_table.insertElementAt(row, index);
			}
			return (index);
		}//if(index...)
	}

	/**
	 * getWavelengthIndex returns the nearest row at or below w, so the wavelengths must still be
	 * compared. Calling this on an empty table throws from findRowIndex.
	 */
	public boolean hasWavelength(Wavelength w) {
		boolean result = true;
		int index = getWavelengthIndex(w);
		if (index == -1 || !getWavelength(index).equals(w)) {
			result = false;
		}
		return result;
	}

	public int getWavelengthIndex(Wavelength w) {
		return findRowIndex(w.getValue(Wavelength.ANGSTROM));
	}

	//finds index of the greatest row with value not greater than the one passed
	private final int findRowIndex(double lam) {
		int high, low, mid;
		low  = -1;
		if (hintIndex < m_table.size()) { //check that the hint is correct
			low = hintIndex;
		}
		else { //set correct hint
			hintIndex = m_table.size() - 1;
			low = hintIndex;
		}
		//offset == step is the step size
		int offset = 1;
		// From here on, row[low] <= lam < row[high] holds, where high == size stands for past the
		// end and low == -1 for before the start. Example: rows 400..1000 by 100, hint 2, lam 950.
		// Galloping gives low 5, high 7, and bisection returns 5.
		if (lam >= ((Row)m_table.elementAt(low)).m_lam) { //find the upper bound for this record
			if (low + 1 >= m_table.size()) {
				return low;
			}
			high = low + 1;
			if (lam >= ((Row)m_table.elementAt(high)).m_lam) { //look higher
				low = high;
				offset *= 2; high = low + offset;
				while (high < m_table.size() && lam >= ((Row)m_table.elementAt(high)).m_lam) {
					low = high;
					offset *= 2; high = low + offset;
				}
				// Galloping can overshoot the table, so high is clamped to size to keep the upper
				// bound meaningful.
				if (high > m_table.size()) {
					high = m_table.size();
				} //set the top to the last record possible
			}
		}
		else { //the searched value is below this record
			if (low == 0) {
				return -1;
			} //save time, small >  stored
			high = low;
			low--;
			if (lam < ((Row)m_table.elementAt(low)).m_lam) {
				high = low;
				offset *= 2; low = high - offset;
				while (low >=0 && lam <  ((Row)m_table.elementAt(low)).m_lam) {
					high = low;
					offset *= 2; low = high - offset;
				}
				if (low < 0) {
					low = -1;
				} //set the bottom to the first record possible
			}
		}
		//find the record number in [low, high]
		while ((high - low) != 1) {
			mid = (high + low) >> 1; //using a shift instead of dividing
			if (lam >= ((Row)m_table.elementAt(mid)).m_lam) {
				low = mid;
			}
			else {
				high = mid;
			}
		}
		return low;
	};

	public final int size() {
		return m_table.size();
	}


	/**
	 * Returns false if the table is empty
	 */
	public boolean getFirst(Wavelength w, OptCnst oc) {
		if (m_table.isEmpty()) {
			cursor = -1;
			return false;
		}
		cursor = 0;
		Row row = (Row)m_table.elementAt(cursor++);
		w.setValue(Wavelength.ANGSTROM, row.m_lam);
		oc.setValue(0, row.m_param1.getValue(), row.m_param2.getValue());
		return true;
	}

	public final boolean getNext(Wavelength w, OptCnst oc) {
		// A cursor of -1 means no walk is in progress. After the last row the cursor is reset, so
		// getNext keeps returning false until getFirst is called.
		if (cursor >=0 && cursor < m_table.size()) {
			Row row = (Row)m_table.elementAt(cursor++);
			w.setValue(Wavelength.ANGSTROM, row.m_lam);
			oc.setValue(0, row.m_param1.getValue(), row.m_param2.getValue());
			return true;
		}
		//reset and worry no more!
		cursor = -1;
		return false;
	}

	public Wavelength[] getWavelengths() {
		int size = m_table.size();
		Wavelength[] result = new Wavelength[size];
		try {
			for (int i = 0; i < size; i++) {
				result[i] = new Wavelength(
					Wavelength.ANGSTROM,
					((Row)m_table.elementAt(i)).m_lam
				);
 			}
		}
		catch (Exception e) {
			logger.error("getWavelengths() exception", e);
		}
		return result;
	}

	public Parameter getParameter(int row, int col) throws IndexOutOfBoundsException {
		Row r;
		Parameter p = null;
		// A row number of size or more is rejected here. col must be N or K.
		if(!m_table.isEmpty() && m_table.size() >=  (row + 1)) {
			r = (Row)m_table.elementAt(row);
		}
		else {
			throw new IndexOutOfBoundsException("method::getParameter::table is empty or row number is wrong");
		}

		switch (col) {
			case N:
				p = r.m_param1;
				break;
			case K:
				p = r.m_param2;
				break;
			default:
				throw new IndexOutOfBoundsException("method::getParameter::Illegal Parameter Number");
		}
		return p;
	}


	/**
	 *	Adds a row with the wavelength specified and interpolated
	 *	values unless the wavelength is outside the table range,
	 *	then returns the two parameters of the matching row.
	 *
	 *	@param Wavelength the wavelength to add
	 *	@return Parameter[2]. The parameters of the matching row.
	 	@see #add(Wavelength, OptCnst)
	 */
	public final Parameter[] addWavelength(Wavelength lambda) {
		int index = 0;
		Parameter[] param = new Parameter[2];

		// At or below the first wavelength, or above the last, no row is added and the edge row's
		// parameters are returned. Inside the range, an equal existing row is replaced by a new
		// Row, so its old Parameter objects are no longer in the table.
		if (lambda.lessThanEqual(this.getMinWavelength())) {
			index = 0;
		} //first entry
		else if (! lambda.lessThanEqual(this.getMaxWavelength())) {
			index = m_table.size() - 1;
		} //last entry
		else { //normal case
			index = this.add(lambda, calOC(lambda));
		}

		param[0] = getParameter(index, N);
		param[1] = getParameter(index, K);

		return param;
	}

	/**
	  	@return true if Kappa is 0
	*/
	public boolean isDielectric() {
		// An empty table counts as dielectric.
		boolean result = true;
		Row r;
		for (int i = 0, c = m_table.size(); i < c; i++) {
			r = (Row)m_table.get(i);
			if (r.m_param2.getValue() != 0) {
				result = false;
				break;
			}
		}
		return result;
	}

	public AnisotropicMaterial toAnisotropic(int type) {
		return new TabularAnisotropic(type, this);
	}

	public static void main(String args[]) {
		Handler.instance().configureLog();
		Tabular tab = new Tabular();
		tab.initDefaultMaterial();
		int cnt = tab.size();
		logger.info("size= " + cnt);
		for (int i = 0; i < cnt; i++) {
			logger.info("Wavelength = " + tab.getWavelength(i).getValue(Wavelength.NM)
				+ "N= " + tab.getOC(i).getValue1(3)
			);
		}

	}


	/**
	  Removes any points that are not used.
	*/
	public void removeNoCalcPoints() {
		// The iterator's remove is used because removing through the Vector during iteration would
		// break the iterator.
		ListIterator li = m_table.listIterator();
		Tabular.Row r;
		while (li.hasNext()) {
			r = (Tabular.Row)li.next();
			if (!r.m_param1.isCalculate() && !r.m_param2.isCalculate()) {
				li.remove();
			}
		}
	}


	public Element exportXML() {
		Element result = super.exportXML();
		result.addContent(
			new Element("material_type").setText("Tabular")
		);
		Wavelength w = new Wavelength();
		OptCnst oc = new OptCnst();
		Element el;
		if (getFirst(w, oc)) {
			el = new Element("point");
			el.addContent(w.exportXML());
			el.addContent(oc.exportXML());
			result.addContent(el);
			while (getNext(w, oc)) {
				el = new Element("point");
				el.addContent(w.exportXML());
				el.addContent(oc.exportXML());
				result.addContent(el);
			}
		}
		return result;
	}

	/**
	 * Points are added through add, so they end up sorted whatever their order in the XML.
	 * Existing rows are kept and merged with them. A failure stops the import with the rows added
	 * so far kept.
	 */
	public boolean importXML(Element p) {
		boolean result = super.importXML(p);

		//import rows
		List children = p.getChildren("point");
		// No point elements makes the import fail, even if the base part succeeded.
		if (children == null || children.isEmpty()) {
			return false;
		}
		Iterator it;
		Wavelength w = null;
		OptCnst oc = null;
		Element el;
		try {
			for (it = children.iterator(); it.hasNext(); ) {
				el = (Element)it.next();
				w = new Wavelength();
				w.importXML(el);
				oc = new OptCnst();
				oc.importXML(el);
				add(w, oc);
			}
		}
		catch (Exception e) {
			result = false;
		}

		return result;
	}



    /**
    *	class Tabular.Row
    */
    public static final class Row implements Serializable, Cloneable {

		static final long serialVersionUID = -441550744181255691L;

        /**
    	 *	Constructor for Row.
    	 */
    	public Row(Wavelength w, OptCnst oc) {
    		super();
			m_lam = w.getValue(Wavelength.ANGSTROM);
			Complex kn = oc.getValue(0);
			m_e1 = kn.re;
			m_e2 = kn.im;
			// The parameters are named from the wavelength, and each keeps the other part of the
			// optical constant as its second value.
			m_param1 = new Parameter("N@" + UtilsLeo.trimDoubleToString(m_lam, Wavelength.getSignDigit(Wavelength.ANGSTROM)), m_e1);
			m_param1.setSignDigit(OptCnst.getSignDigit(0, "n"));
			m_param1.setValue2(m_e2);
			m_param1.setUnit(0);
			m_param2 = new Parameter("K@" + UtilsLeo.trimDoubleToString(m_lam, Wavelength.getSignDigit(Wavelength.ANGSTROM)), m_e2);
			m_param2.setSignDigit(OptCnst.getSignDigit(0, "k"));
			m_param2.setValue2(m_e1);
			m_param2.setUnit(0);
    	}

    	private void refreshParameters() {
    		m_param1.setValue2(m_e2);
    		m_param2.setValue2(m_e1);
    		m_param1.setName("N@" + UtilsLeo.trimDoubleToString(m_lam, Wavelength.getSignDigit(Wavelength.ANGSTROM)));
    		m_param2.setName("K@" + UtilsLeo.trimDoubleToString(m_lam, Wavelength.getSignDigit(Wavelength.ANGSTROM)));
    		//adjust sign digits
    		m_param1.setSignDigit(OptCnst.getSignDigit(0, "n"));
    		m_param2.setSignDigit(OptCnst.getSignDigit(0, "k"));
    		//adjust units
    		m_param2.setUnit(0);
    		m_param1.setUnit(0);
    	}

        /**
         * After deserialization, names, second values, significant digits and units are rebuilt
         * from m_lam, m_e1, m_e2 and the current OptCnst and Wavelength settings.
         */
        private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {

        	is.defaultReadObject();
			//after reading object, make sure we are not bringing in
			//a mess with parameters

        	refreshParameters();
        }

        /**
        *	Makes an independent copy of this row with cloned parameters
        *	allowing independent updates for each copy
        *	@return Object the clone of this row
        */
        public Object clone() throws CloneNotSupportedException {
        	Row r = (Row)super.clone();
        	r.m_param1 = (Parameter)m_param1.clone();
        	r.m_param2 = (Parameter)m_param2.clone();
        	return r;
        }

        /**
         * Takes a Row, so it overloads rather than overrides Object.equals. Only the two
         * parameters are compared, not m_lam.
         */
        public boolean equals(Tabular.Row r) {
        	return (m_param1.equals(r.m_param1) && m_param2.equals(r.m_param2));
        }

    	/**
    	 *	The real part of the optical constant.
    	 */
        public double m_e1;

    	/**
    	 *	The imaginary part of the optical constant.
    	 */
        public double m_e2;

    	/**
    	 *	The corresponding wavelength
    	 */
        public double m_lam;

    	protected Parameter m_param1;

    	protected Parameter m_param2;
    }

	/**
	 *	The rows of the table, sorted by wavelength
	 */
    private Vector m_table = new Vector();

}//class Tabular
