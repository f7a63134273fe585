/*
 * Keeps a material's optical constants as a table of rows sorted by wavelength in angstroms, each
 * row holding one n and one k Parameter per optical axis, with m_type+1 axes per row. Rows enter
 * through add, which locates the slot with search and replaces a row at an equal wavelength
 * instead of duplicating it. calcAnisOC reads the table at any wavelength, clamping outside the
 * table and interpolating linearly inside it. The row Parameters are exposed for fitting in the
 * per-row order N0, K0, N1, K1, and so on. lastIndex is a cursor shared between calcAnisOC and
 * search, and search needs a non-empty table.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

public class TabularAnisotropic extends Material implements AnisotropicMaterial, Cloneable {

  /**
   * Selectors for the n_or_k arguments; also the first index into the array returned by
   * addWavelength.
   */
  public static final int N = 0;
  public static final int K = 1;
  /**
   * Rows of type Row, kept in ascending wavelength order by add; search and the min/max getters
   * depend on that order.
   */
  private Vector m_table = new Vector();
  /**
   * Anisotropy type; every row is expected to hold m_type+1 columns.
   */
  private int m_type;
  /**
   * Start point for the galloping in search; not serialized.
   */
  private transient int lastIndex = 0;
  private transient int cacheIndex = -1;

  private static Category LOG = Category.getInstance("lordano.core.Ellipsometry.TabularAnisotropic");
  private static final long serialVersionUID = -4294249895898171468L;

  /**
   * Type 0 with an empty table.
   */
  public TabularAnisotropic() {
    super();
    m_type = 0;
  }

  /**
   * On an empty table setType only validates and stores the type.
   */
  public TabularAnisotropic(int type) {
    this();
    setType(type);
  }

  /**
   * Copies each row of the isotropic table; for type 1 or 2 the extra columns are clones of column
   * 0, so all axes start equal. Because m_type is already set to type, the length check in add
   * passes for type+1 constants.
   */
  public TabularAnisotropic(int type, Tabular tabular) {
    super(tabular);
    m_type = type;

    int size = tabular.size();
    OptCnst[] ocs = null;
    for (int row = 0; row < size; ++row) {
      ocs = new OptCnst[type + 1];
      ocs[0] = tabular.getOC(row);
      if (type > 0) {
        ocs[1] = (OptCnst) ocs[0].clone();
        if (type > 1) {
          ocs[2] = (OptCnst) ocs[0].clone();
        }
      }
      add(tabular.getWavelength(row), ocs);
    }


  }

  /**
   * Samples mat at each of its wavelengths; a non-anisotropic source gives one column through
   * calOC, an anisotropic one gives all its columns through calcAnisOC.
   */
  public TabularAnisotropic(Material mat) {
    super(mat);
    m_type = (mat instanceof AnisotropicMaterial) ?
        ((AnisotropicMaterial) mat).getType() : 0;

    Wavelength[] wave = mat.getWavelengths();
    for (int i = 0; i < wave.length; ++i) {
      if (m_type == 0) {
        OptCnst[] ocs = new OptCnst[1];
        ocs[0] = mat.calOC(wave[i]);
        add(wave[i], ocs);
      }
      else this.add(wave[i],
                                           ( (AnisotropicMaterial) mat).
                                           calcAnisOC(wave[i]));
    }

  }

  /**
   * Growing the type copies column 0 into the new columns of every row; shrinking drops trailing
   * columns (see Row.updateType). Throws when type is not below TYPE_LABEL.length.
   */
  public void setType(int type) throws LordaNoException {
    if (m_type == type) return;
    if (type < TYPE_LABEL.length) {
      m_type = type;
      if (!m_table.isEmpty()) {
        for (int i = 0, size = m_table.size(); i < size; ++i) {
          getRow(i).updateType(m_type);
        }
      }
    }
    else {
      throw new LordaNoException("TabularAnisotropic material",
                                "Type = " + type + " is invalid", "");
    }
  }

  public int getType() {
    return m_type;
  }

  public String getMaterialType() {
    return "Tabular Anisotropic";
  }

  /**
   * Uses the wavelengths from Material, not this table, and gives every column n=1.5, k=0; m_type
   * is set before add so the length check in add matches type+1.
   */
  public void initDefaultMaterial(int type) {
    Wavelength[] wave = super.getWavelengths();
    int size = wave.length;
    OptCnst[] ocs = null;
    int typem = type + 1;

    m_type = type;
    for (int i = 0; i < size; ++i) {
      ocs = new OptCnst[typem];
      for (int el = 0; el < typem; ++el) {
        ocs[el] = new OptCnst(OptCnst.RI_O, 1.5, 0);
      }
      add(wave[i], ocs);
    }
  }

  /**
   * Linear interpolation in wavelength, done separately for n and k of each column. Example:
   * l1=4000, l2=5000, n1=1.5, n2=1.7, lam=4500 gives n=1.6.
   */
  private void interpolate(Row r_before, Row r_after, OptCnst[] ocs, double lam,
                           int type) {

    double ll = lam;
    double l1 = r_before.m_lam;
    double l2 = r_after.m_lam;

    for (int i = 0; i < type; ++i) {
      double n1, n2, n, k, k1, k2;
      n1 = r_before.m_paramN[i].getValue();
      n2 = r_after.m_paramN[i].getValue();
      n = n1 + (n2 - n1) * (ll - l1) / (l2 - l1);
      k1 = r_before.m_paramK[i].getValue();
      k2 = r_after.m_paramK[i].getValue();
      k = k1 + (k2 - k1) * (ll - l1) / (l2 - l1);
      ocs[i].setValue(1, n, k);
    }
  }

  /**
   * Copies n and k of the first type columns of the row into ocs.
   */
  private void assignFromRow(Row r, OptCnst[] ocs, int type) {
    for (int i = 0; i < type; ++i) {
      ocs[i].setValue(1, r.m_paramN[i].getValue(),
                      r.m_paramK[i].getValue());
    }
  }

  /**
   * The column count comes from the first row when there is one, so the result matches the stored
   * rows. search gives the last row at or below lam, or -1 below the first row. Example with rows
   * at 4000 and 5000: 3000 gives the first row, 4500 is interpolated, 6000 gives the last row.
   */
  public OptCnst[] calcAnisOC(Wavelength wave) {
    int type = m_table.isEmpty() ? m_type + 1 :
        ( (Row) m_table.firstElement()).m_paramN.length;
    int i = 0;
    OptCnst[] ocs = new OptCnst[type];
    for (; i < type; ++i) {
      ocs[i] = new OptCnst();
    }
    double lam = wave.getValue(Wavelength.ANGSTROM);
    if (!m_table.isEmpty()) {

      lastIndex = search(lam);
      if (lastIndex < 0) {
        // Reset so the next search starts from a valid index instead of -1.
        lastIndex = 0;
        assignFromRow( (Row) m_table.firstElement(), ocs, type);
      }
      else {
        Row r = (Row) m_table.elementAt(lastIndex);
        // An exact match is copied rather than interpolated.
        if (r.m_lam == lam) { //if exactly equals
          assignFromRow(r, ocs, type);
        }
        else if (lastIndex + 1 == m_table.size()) {
          assignFromRow(r, ocs, type);
        }
        else {
          interpolate(r, (Row) m_table.elementAt(lastIndex + 1), ocs, lam, type);
        }
      }
    }
    return ocs;
  }

  /**
   * The first column stands in for the whole material.
   */
  public OptCnst calOC(Wavelength wave) {
    return calcAnisOC(wave)[0];
  }

  /**
   * Only Parameters flagged isCalculate, row by row, N before K for each column.
   */
  public ArrayList getCalcParameters() {
    ArrayList list = new ArrayList();
    Row r = null;
    for (int i = 0, size = m_table.size(); i < size; ++i) {
      r = (Row) m_table.elementAt(i);
      for (int j = 0; j < r.m_paramN.length; ++j) {
        if (r.m_paramN[j].isCalculate())
          list.add(r.m_paramN[j]);
        if (r.m_paramK[j].isCalculate())
          list.add(r.m_paramK[j]);
      }
    }
    return list;
  }

  /**
   * Sized by m_type+1, so it relies on every row having been resized by setType.
   */
  public OptCnst[] getOC(int row) {
    Row r = (Row) m_table.get(row);
    int type = m_type + 1;

    OptCnst[] ocs = new OptCnst[type];
    for (int i = 0; i < type; ++i) {
      ocs[i] = new OptCnst();
    }
    assignFromRow(r, ocs, type);
    return ocs;
  }

  public boolean hasCalcParameters() { //looks if there exists at least one calc parameter
    for (int i = 0, size = m_table.size(); i < size; ++i) {
      Row r = (Row) m_table.elementAt(i);
      for (int j = 0; j < r.m_paramN.length; ++j) {
        if (r.m_paramN[j].isCalculate() || r.m_paramK[j].isCalculate())
          return true;
      }
    }
    return false;
  }

  /**
   * Every Parameter in the same order that changeParameter indexes.
   */
  public Enumeration parameters() {
    Vector p = new Vector(100);
    for (int i = 0, size = m_table.size(); i < size; ++i) {
      Row r = (Row) m_table.get(i);
      for (int j = 0; j < r.m_paramN.length; ++j) {
        p.add(r.m_paramN[j]);
        p.add(r.m_paramK[j]);
      }
    }
    return p.elements();
  }

  /**
   * Two Parameters per column per row. Example: 10 rows of type 1 give 40.
   */
  public int getNumParameters() {
    return m_table.size() * 2 * (m_type + 1);
  }

  /**
   * Splits paramNumber into a row and an offset, each row holding 2*(m_type+1) slots; an even
   * offset is N of column offset/2, an odd offset is K. Example, type 1 with paramNumber 7: 4
   * slots per row, so row 1 and offset 3, which is m_paramK[1]. The Parameter object itself is
   * replaced. A number past the count returns true with nothing changed; a lookup failure is
   * logged and returns false.
   */
  public boolean changeParameter(Parameter param, int paramNumber) {
    boolean res = true;
    Row m;
    if (paramNumber < getNumParameters()) {
      try {
        int mNumber = (int) Math.floor( ( ( (double) paramNumber) /
                                         ( (double) (2 * (m_type + 1)))));
        m = (Row) m_table.get(mNumber);
        switch (paramNumber - mNumber * 2 * (m_type + 1)) {
          case 0:
            m.m_paramN[0] = param;
            break;

          case 1:
            m.m_paramK[0] = param;
            break;

          case 2:
            m.m_paramN[1] = param;
            break;

          case 3:
            m.m_paramK[1] = param;
            break;

          case 4:
            m.m_paramN[2] = param;
            break;

          case 5:
            m.m_paramK[2] = param;
            break;
        }
      }
      catch (Exception ex) {
        res = false;
        LOG.error("Problem changing parameter", ex);
      }
    }
    return res;
  }

  /**
   * The first row is the minimum because the table is sorted; an empty table yields a default
   * Wavelength.
   */
  public Wavelength getMinWavelength() {
    Wavelength m = new Wavelength();
    if (!m_table.isEmpty()) {
      m.setValue(Wavelength.ANGSTROM,
                 ( (Row) m_table.firstElement()).m_lam);
    }
    return m;
  }

  public Wavelength getMaxWavelength() {
    Wavelength m = new Wavelength();
    if (!m_table.isEmpty()) {
      m.setValue(Wavelength.ANGSTROM,
                 ( (Row) m_table.lastElement()).m_lam);
    }
    return m;
  }

  public final int size() {
    return m_table.size();
  }

  /**
   * Inclusive at both ends; the second test holds whenever the wavelength is not below the
   * minimum.
   */
  public boolean inRange(Wavelength wavelength) {
    if (wavelength == null) return false;
    Wavelength minW = getMinWavelength();
    if (wavelength.lessThanEqual(getMaxWavelength()) &&
        (!wavelength.lessThan(minW) || wavelength.equals(minW))) {
      return true;
    }
    return false;
  }

  public Wavelength getWavelength(int i) {
    return new Wavelength(Wavelength.ANGSTROM, getRow(i).m_lam);
  }

  protected Row getRow(int row) {
    return (Row) m_table.elementAt(row);
  }

  /**
   * Writes into the existing Parameter. As in the Row constructor, an N Parameter keeps k as its
   * second value and a K Parameter keeps n. Only the upper bound of row is checked here.
   */
  public void setOCAt(int row, OptCnst ocs, int n_or_k, int column) throws
      IndexOutOfBoundsException {
    if (row >= m_table.size())
      throw new IndexOutOfBoundsException("Index = " + row +
          " is invalid: valid value is from 0 to " +
          m_table.size());
    Row r = getRow(row);
    if (n_or_k == N) {
      r.m_paramN[column].setValue(ocs.getValue1(1));
      r.m_paramN[column].setValue2(ocs.getValue2(1));
    }
    else {
      r.m_paramK[column].setValue(ocs.getValue2(1));
      r.m_paramK[column].setValue2(ocs.getValue1(1));
    }
  }

  public final void limitRange(Wavelength min, Wavelength max) {
    limitRange(min, max, false);
  }

  /**
   * Drops rows outside [min, max]; a null bound leaves that side alone. With inter set, a row
   * interpolated at the bound is added before the trim, while both neighbours still exist.
   * Example: rows 4000, 5000, 6000 with min 4500 give 4500, 5000, 6000.
   */
  public final void limitRange(Wavelength min, Wavelength max, boolean inter) {
    double v_min = 0, v_max = 0;
    if (min != null) {
      v_min = min.getValue(Wavelength.ANGSTROM);
    }
    if (max != null) {
      v_max = max.getValue(Wavelength.ANGSTROM);
    }

    if (min != null && v_min > getMinWavelength().getValue(Wavelength.ANGSTROM)) {
      if (inter) {
        add(min, calcAnisOC(min));
      }
      while (!m_table.isEmpty() && v_min > getMinWavelength().getValue(Wavelength.ANGSTROM)) {
        m_table.removeElementAt(0);
      }
    }
    if (max != null && v_max < getMaxWavelength().getValue(Wavelength.ANGSTROM)) {
      if (inter) {
        add(max, calcAnisOC(max));
      }
      while (!m_table.isEmpty() && v_max < getMaxWavelength().getValue(Wavelength.ANGSTROM)) {
        int s = m_table.size();
        m_table.removeElementAt(s - 1);
      }
    }
  }

  /**
   * Deep copy: each Row and its Parameters are cloned, so fitting the copy does not touch this
   * table.
   */
  public Object clone() throws CloneNotSupportedException {
    TabularAnisotropic t = (TabularAnisotropic) super.clone();
    t.m_table = new Vector(m_table.size());
    Row r = null;
    for (int i = 0; i < m_table.size(); ++i) {
      r = (Row) m_table.elementAt(i);
      t.m_table.add(r.clone());
    }
    return t;
  }

  public Wavelength[] getWavelengths() {
    int size = m_table.size();
    Wavelength[] res = new Wavelength[size];
    Row r = null;
    try {
      for (int i = 0; i < size; ++i) {
        r = (Row) m_table.elementAt(i);
        res[i] = new Wavelength(Wavelength.ANGSTROM, r.m_lam);
      }
    }
    catch (Exception ex) {
      LOG.error("getWavelengths() exception", ex);
    }
    return res;
  }

  /**
   * Returns the live Parameter, so changes made to it change the table.
   */
  public Parameter getParameter(int n_or_k, int row, int col) throws
      IndexOutOfBoundsException {
    if (m_table.isEmpty() || m_table.size() < row + 1)
      throw new IndexOutOfBoundsException(
          "method::getParameter::table is empty or row number is wrong");
    Row r = (Row) m_table.get(row);
    if (n_or_k == N) {
      return r.m_paramN[col];
    }
    else if (n_or_k == K) {
      return r.m_paramK[col];
    }
    else {
      throw new IndexOutOfBoundsException(
          "method::getParameter::Illegal Parameter Number");
    }
  }

  /**
   * Returns the live N and K arrays for wave. Inside the range a row interpolated at wave is
   * inserted (or an equal one replaced); at or below the minimum the first row is returned, and
   * above the maximum the last row, with nothing inserted. Returns null on an empty table.
   */
  public final Parameter[][] addWavelength(Wavelength wave) {

    if (m_table.isEmpty())
      return null;

    Parameter[][] param = new Parameter[2][ ( (Row) m_table.firstElement()).
        m_paramN.length];

    int index;

    if (wave.lessThanEqual(getMinWavelength())) {
      index = 0;
    }
    else if (wave.lessThanEqual(getMaxWavelength())) {
      index = add(wave, calcAnisOC(wave));
    }
    else {
      index = m_table.size() - 1;
    }

    param[N] = getRow(index).m_paramN;
    param[K] = getRow(index).m_paramK;

    return param;
  }

  /**
   * True only when every k of every column is exactly zero; an empty table counts as dielectric.
   */
  public boolean isDielectric() {
    Row r = null;
    for (int i = 0, size = m_table.size(); i < size; ++i) {
      r = (Row) m_table.get(i);
      Parameter p[] = r.m_paramK;
      for (int l = 0; l < p.length; ++l) {
        if (p[l].getValue() != 0.0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Wavelengths outside the table are ignored. Both the row found by search and the one after it
   * are compared with Wavelength.equals; with index -1 only row 0 is compared.
   */
  public final void delete(Wavelength wave) {

    if (!((wave.getValue(Wavelength.ANGSTROM) <= getMaxWavelength().getValue(Wavelength.ANGSTROM)) &&
        (wave.getValue(Wavelength.ANGSTROM) >= getMinWavelength().getValue(Wavelength.ANGSTROM)))) {
      return;
    }

    int index = search(wave.getValue(Wavelength.ANGSTROM));

    if (index >= 0) {
      double lam = ( (Row) m_table.elementAt(index)).m_lam;
      if (wave.equals(new Wavelength(Wavelength.ANGSTROM, lam))) {
        m_table.removeElementAt(index);
        return;
      }
    }

    if ( (index + 1) < m_table.size()) {
      double lam = ( (Row) m_table.elementAt(index + 1)).m_lam;
      if (wave.equals(new Wavelength(Wavelength.ANGSTROM, lam))) {
        m_table.removeElementAt(index + 1);
      }
    }

  } //end delete

  /**
   * An empty table adopts the incoming column count as its type; otherwise the count must equal
   * m_type+1.
   */
  private boolean checkType(int typeToCheck) {
    if (m_table.isEmpty()) {
      m_type = typeToCheck - 1;
    }
    else if (typeToCheck == m_type + 1) {
      return true;
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Returns the index of the inserted or replaced row. Example with rows 4000 and 5000: adding
   * 4500 makes search return 0, which does not match, so the new row goes in at 1 ahead of 5000
   * and 1 is returned.
   */
  public int add(Wavelength wave, OptCnst[] ocs) throws LordaNoException {
    if (!checkType(ocs.length)) {
      throw new LordaNoException("AnisotropicTabular material",
                                "Number of OC is inconsistent with the anisotropy type",
                                "Type= "+AnisotropicMaterial.TYPE_LABEL[m_type]+
                                "--> needs " +
                                String.valueOf(m_type + 1) + " OC");
    }

    cacheIndex = -1;
    int index = 0;
    LOG.debug("wavelength added:: " + wave.getValue(Wavelength.NM));
    Row m = new Row(wave, ocs);
    if (m_table.isEmpty()) {
      m_table.add(m);
    }
    else {

      index = search(wave.getValue(Wavelength.ANGSTROM));

      if (index >= 0) {
        double lam = ( (Row) m_table.get(index)).m_lam;
        if (wave.equals(new Wavelength(Wavelength.ANGSTROM, lam))) {
          m_table.set(index, m);
          return index;
        }
      }

      // A wavelength below the first row gives -1 here, which becomes 0, so it is inserted at the
      // front; one past the last row is appended.
      index += 1;
      if (index < m_table.size()) {
        double lam = ( (Row) m_table.get(index)).m_lam;
        if (wave.equals(new Wavelength(Wavelength.ANGSTROM, lam))) {
          m_table.set(index, m);
        }
        else {
          m_table.insertElementAt(m, index);
        }
      }
      else {
        m_table.add(m);
      }
    }
    return index;
  }

  /**
   * Returns the largest index whose wavelength is at or below lam, or -1 below the first row. It
   * gallops from lastIndex with doubling steps, then bisects while keeping row[lo] <= lam <
   * row[hi], where hi may equal size and lo may be -1 as virtual ends. Example with rows 1000 to
   * 9000 in steps of 1000, lastIndex 0 and lam 7500: hi moves 1, 3, 7, bisection gives lo 5 then
   * 6, and 6 (7000) is returned.
   */
  protected final int search(double lam) {
    int lo, hi, m;
    int step = 1;
    // The table may have shrunk since the cursor was set.
    if (lastIndex >= m_table.size())
      lastIndex = m_table.size() - 1;
    if (lam >= ( (Row) m_table.get(lastIndex)).m_lam) {
      lo = lastIndex;
      hi = lo + 1;
      if (hi >= m_table.size())
        return lo;
      while (lam >= ( (Row) m_table.get(hi)).m_lam) {
        lo = hi;
        step *= 2;
        hi = lo + step;
        if (hi >= m_table.size()) {
          hi = m_table.size();
          break;
        }
      }
    }
    else {
      if (lastIndex == 0)
        return -1;
      hi = lastIndex;
      lo = hi - 1;
      while (lam < ( (Row) m_table.get(lo)).m_lam) {
        hi = lo;
        step *= 2;
        lo = hi - step;
        if (lo < 0) {
          lo = -1;
          break;
        }
      }
    }
    while (hi - lo != 1) {
      m = (hi + lo) >> 1;
      if (lam >= ( (Row) m_table.get(m)).m_lam) {
        lo = m;
      }
      else {
        hi = m;
      }
    }
    return lo;
  }

  /**
   * One table entry: the wavelength in angstroms and parallel N and K arrays with one entry per
   * column.
   */
  public static final class Row implements Cloneable, Serializable {

    protected Parameter[] m_paramN;
    protected Parameter[] m_paramK;

    protected double m_lam;
    private static final long serialVersionUID = 921442327390426544L;
    /**
     * Both Parameters are named from the wavelength rounded to two decimals, and each keeps its
     * partner value (k on N, n on K) as its second value.
     */
    public Row(Wavelength wave, OptCnst[] ocs) {
      m_lam = wave.getValue(Wavelength.ANGSTROM);

      int l = ocs.length;
      m_paramN = new Parameter[l];
      m_paramK = new Parameter[l];
      for (int i = 0; i < l; i++) {
        double n = ocs[i].getValue1(1);
        double k = ocs[i].getValue2(1);
        m_paramN[i] = new Parameter("N@" +
                                    UtilsLeo.trimDoubleToString(m_lam, 2), n);
        m_paramN[i].setSignDigit(OptCnst.getSignDigit(1,
            "n"));
        m_paramN[i].setValue2(k);

        m_paramK[i] = new Parameter(
            "N@" + UtilsLeo.trimDoubleToString(m_lam, 2),
            k);
        m_paramK[i].setSignDigit(OptCnst.getSignDigit(1,
            "k"));
        m_paramK[i].setValue2(n);
      }
    }

    /**
     * New columns are clones of column 0 and surplus columns are dropped; existing Parameters keep
     * their identity.
     */
    protected void updateType(int type) {
      Parameter[] pN = new Parameter[type + 1];
      Parameter[] pK = new Parameter[type + 1];
      int currSize = m_paramN.length;
      for (int i = 0; i <= type; ++i) {
        if (i < currSize) {
          pN[i] = m_paramN[i];
          pK[i] = m_paramK[i];
        }
        else {
          try {
            pN[i] = (Parameter) m_paramN[0].clone();
            pK[i] = (Parameter) m_paramK[0].clone();
          }
          catch (CloneNotSupportedException ex) {}
        }
      }
      m_paramN = new Parameter[type + 1];
      m_paramK = new Parameter[type + 1];
      System.arraycopy(pN, 0, m_paramN, 0, type + 1);
      System.arraycopy(pK, 0, m_paramK, 0, type + 1);
    }

    public Object clone() throws CloneNotSupportedException {
      Row t = (Row) super.clone();
      int l = m_paramN.length;
      t.m_paramN = new Parameter[l];
      t.m_paramK = new Parameter[l];
      for (int i = 0; i < l; ++i) {
        t.m_paramN[i] = (Parameter) m_paramN[i].clone();
        t.m_paramK[i] = (Parameter) m_paramK[i].clone();
      }
      return t;
    } //end clone


    /**
     * Compares only the Parameters, column by column over this row's length, not the wavelength.
     */
    public boolean equals(Row obj) {
      int l = m_paramN.length;
      for (int i = 0; i < l; ++i) {
        if (!m_paramN[i].equals(obj.m_paramN[i]) ||
            !m_paramK[i].equals(obj.m_paramK[i])) {
          return false;
        }
      }
      return true;
    }
  }

  public String getDisplayValue(int n_k, int row, int column) {
    return getParameter(n_k, row, column).getDisplayValue();
  }

  /**
   * Builds N or K plus an axis letter: o/e when m_type is 1, otherwise x/y, and z for column 2.
   * Example: m_type 1, type 1, K gives "Ke".
   */
  public String getParameterName(int type, int n_k) {
    String name = n_k == N ? "N" : "K";

    switch (type) {
      case 0:
        name += (m_type == 1) ? "o" : "x";
        break;
      case 1:
        name += (m_type == 1) ? "e" : "y";
        break;
      case 2:
        name += "z";
    }

    return name;
  }

  /**
   * The type argument is ignored; column selects the axis.
   */
  public String getParameterName(int type, int n_k, int column) {
    return getParameterName(column, n_k);
  }
}
