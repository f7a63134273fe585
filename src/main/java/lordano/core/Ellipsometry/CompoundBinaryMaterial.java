package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.MaterialFitFunc;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * A compound material made of constituent materials, each tied to a
 * composition value. The optical constants at the current composition
 * are linearly interpolated between the two neighbouring constituents.
 *
 * If there are no constituents in the container, the OptCnst returned
 * by the calOC(wv) method holds the fixed values 1.0 and 0.0.
 */

public class CompoundBinaryMaterial extends CompoundMaterialBase implements Cloneable {
  /**
   * Rows are kept in ascending composition order by m_table. m_rowArray is a lazily built snapshot
   * of that order, and m_lastRow caches the most recent lookup.
   */
  static  private Category logger = Category.getInstance(CompoundBinaryMaterial.class.getName());
  private static final long serialVersionUID = 8274100701087203574L;
  
  /**
   * Holds either a stored constituent or the Tabular interpolated at the current composition.
   * interpolateMaterial returns it on an exact composition match, and findRow does so only when
   * the table holds that composition.
   */
  protected transient Row m_lastRow;      // used for fast retrieval of the last row requested
  /**
   * Same Row objects as m_table, sorted by composition. addPoint and setPoint reset it to null so
   * createArray rebuilds it.
   */
  protected transient Row[] m_rowArray;   // used for fast retrieval of materials
  private Parameter m_vf;
  /**
   * TreeSet ordering and duplicate detection use Row.compareTo. A row whose composition exactly
   * equals an existing one is not added, and the earlier material stays.
   */
  private TreeSet m_table;

  /**
   * Create the Compound Binary material with default name "Composition"
   */
  public CompoundBinaryMaterial() {
    this("Composition");
  }

  /**
   * Creates a new object with the given name.
   *
   * @param name The name given to this component.
   */

  public CompoundBinaryMaterial(String name) {
    m_vf = new Parameter(name, 0.0);
    m_vf.setSignDigit(2);
    m_table = new TreeSet();
    m_rowArray = null;
    m_lastRow = null;

    initialize();
  }

  private void initialize() {
    // Start with the Void material as constituent at composition zero
    Material mat = (Material)DbManager.instance().getItem("Material", "Void.mat");
    this.addPoint(mat, 0.0);
    // Accepted because the range is exactly [0.0, 0.0] at this point.
    setVf(0.0);
  }

  /**
   * Get the materials type for this object. This is the short name
   * that the GUI can display to the user.
   */
  public String getMaterialType() {
     return "Compound Binary";
  }

  /**
   * @return Returns null for this subclass
   */
  public ImageIcon getFormulaImage() {
    return null;
  }

  public boolean setVf(double vf) {
    // Values outside [min, max] composition are rejected and the current value is kept. NaN fails
    // both comparisons and is also rejected.
    if (!(vf <= this.getMaxComposition() &&
        vf >= this.getMinComposition())) return false;
    else {
      m_vf.setValue(vf);
      return true;
    }
  }

  public Parameter getVf() {
    return m_vf;
  }

  /**
   * There is only one parameter, so the index is ignored.
   */
  public Parameter getFv(int i) {
    return getVf();
  }
  
  public void setFv(int i, double d) {
    this.setVf(d);
  }
  
  public String getDisplayValue(int x, int y) {
    return getVf().getDisplayValue();
  }

  public double getMinComposition() {
    // With an empty table both limits are 0.0, so setVf accepts only 0.0.
    if (m_table.isEmpty()) return 0.0;
    return ((Row)m_table.first()).getComposition();
  }

  public double getMaxComposition() {
    if (m_table.isEmpty()) return 0.0;
    return ((Row)m_table.last()).getComposition();
  }

  public int getNumComp() {
    if ( m_table==null )
      return 0;
    else
      return m_table.size();
  }

  /**
   * Narrows the range to the overlap of all constituents. For example, a current range of 300–900
   * and a new material covering 400–1000 gives 400–900.
   */
  private void adjustWavelengthRange(Material mat) {
    // Driving the wavelength range to the intersection of all constituent
    // materials ranges.
    if (m_table.isEmpty()) {
      limitRange(mat.getMinWavelength(), mat.getMaxWavelength());
    } else {
      Wavelength min = mat.getMinWavelength();
      Wavelength max = mat.getMaxWavelength();

      if (getMinWavelength().lessThan(min)) {
        super.setMinWavelength(min);
      }
      if (max.lessThan(getMaxWavelength())) {
        super.setMaxWavelength(max);
      }
    }
  }

  /**
   * Set minimim wavelength for this compound material.  If the desired
   * min is out of range of the constituent materials, set the min to
   * the highest minimum wavelength of any constituent material.
   */

  public void setMinWavelength(Wavelength min) {
    // Raising the minimum is always accepted. Lowering it stops at the largest constituent
    // minimum: with constituent minima 300 and 400, a request for 350 gives 400.
    if (getMinWavelength().lessThan(min)) {
      super.setMinWavelength(min);
    } else {
      Wavelength realMin = getRealMinWavelength();
      if (realMin.lessThan(min)) {
        super.setMinWavelength(min);
      } else {
        super.setMinWavelength(realMin);
      }
    }
  }

  /**
   * Lowering the maximum is always accepted. Raising it stops at the smallest constituent maximum.
   */
  public void setMaxWavelength(Wavelength max) {
    if (max.lessThan(getMaxWavelength())) {
      super.setMaxWavelength(max);
    } else {
      Wavelength actMax = getRealMaxWavelength();
      if (max.lessThan(actMax)) {
        super.setMaxWavelength(max);
      } else {
        super.setMaxWavelength(actMax);
      }
    }
  }

  public void setNumWl(int num) {
    // Invalidate the last row
    if (num > getNumWl()) m_lastRow = null;
    super.setNumWl(num);
  }

  /**
   * Largest minimum wavelength over all constituents. Needs at least one row, because createArray
   * returns null for an empty table.
   */
  protected Wavelength getRealMinWavelength() {
    int len = m_table.size();
    Wavelength[] waveArray = new Wavelength[len];
    Row[] ta = this.createArray();

    Wavelength real = ta[0].getMaterial().getMinWavelength();
    waveArray[0] = real;

    if (len == 1) return real;

    for (int i=1; i < len; i++) {
      waveArray[i] = ta[i].getMaterial().getMinWavelength();
      if (real.lessThan(waveArray[i])) {
        real = waveArray[i];
      }
    }
    return real;

  }

  /**
   * Smallest maximum wavelength over all constituents. It has the same non-empty requirement.
   */
  protected Wavelength getRealMaxWavelength() {
    int len = m_table.size();
    Wavelength[] waveArray = new Wavelength[len];
    Row[] ta = this.createArray();

    Wavelength real = ta[0].getMaterial().getMaxWavelength();
    waveArray[0] = real;

    if (len == 1) return real;

    for (int i=1; i < len; i++) {
      waveArray[i] = ta[i].getMaterial().getMaxWavelength();
      if (waveArray[i].lessThan(real)) {
        real = waveArray[i];
      }
    }
    return real;

  }

  /** Add a material/composition pair
   * @param mat - the material to be used for calculations
   * @param comp - the composition value at which this material applies.
   */
  public void addPoint(Material mat, double comp) {
    // The range is adjusted before insertion. For the first constituent the table is still empty,
    // so that material's full range is taken.
    adjustWavelengthRange(mat);
    m_table.add(new Row(mat, comp));
    this.m_rowArray = null;
    this.m_lastRow = null;
  }

  /** Remove a constituent material with the specified 'x' composition
    */
  public boolean removePoint(double composit) {
     // Only an exact composition match is removed. Values outside the table range are rejected
     // without a search.
     if ((composit > getMaxComposition()) || (composit < getMinComposition())) {
       return false;
     } else {
       Row row = findRow(composit);
       if (row == null) return false;
       m_rowArray = null;
       m_lastRow = null;
       return m_table.remove(row);
     }
  }

  /**
   * Modifies the row that has the specified composition.
   *
   * @param composit the existing 'x' composition value of the row to be
   *        modified.
   * @param mat the new material to be used at the specified composition,
   *        ignored if null.
   * @param newComposit the value greater than 0.0 which will be used
   *	to replace the existing composition value for that row.
   * @return false if a row with the specified composition cannot be found.
   *
   */
  public boolean setPoint(double composit, Material mat, double newComposit) {
    if ((composit > getMaxComposition()) || (composit < getMinComposition())) {
      return false;
    }
    Row row = this.findRow(composit);
    if (row == null) return false;
    // A composition of 0.0 or below means "keep the existing composition".
    if (newComposit>0.0) {
      if (newComposit != row.getComposition() && m_table.contains(new Row(newComposit))) return false;
      m_table.remove(row);
      row.setComposition(newComposit);
      m_table.add(row);
      m_rowArray = null;
    }
    if (mat != null) {
      adjustWavelengthRange(mat);
      row.setMaterial(mat);
    }
    m_lastRow = null;
    return true;
  }

  /**
   *
   * @param index the row to be modified
   * @param mat the new material to be used at the specified composition.
   * @param newComp the value of at least 0.0 which will be used
   *	to replace the existing composition value for that row.
   * @return false if the row cannot be modified.
   *
   */
  public boolean setPoint(int index, Material mat, double newComp) {
    // The index refers to ascending composition order. When mat is non-null it wins and newComp is
    // ignored.
    Row[] array = this.createArray();
    if (index >= array.length) return false;
    if (mat != null) {
      adjustWavelengthRange(mat);
      array[index].setMaterial(mat);
    } else if (newComp >=0) {
      // The row is cloned before removal, so the re-added row carries a copy of the material.
      // addPoint also narrows the wavelength range again.
      if (newComp != array[index].getComposition() && m_table.contains(new Row(newComp))) return false;
      Row row = (Row)array[index].clone();
      m_table.remove(array[index]);
      addPoint(row.getMaterial(), newComp);
      m_rowArray = null;
    } else {
      return false;
    }
    m_lastRow = null;
    return true;
  }

  /**
   * Calculate n and k for material at <code>wv</code> wavelength.
   * If there are no constituents in the container, the OptCnst returned
   * holds the fixed values 1.0 and 0.0.
   */
  public OptCnst calOC(Wavelength wv) {
    // The wavelength is clamped first, so constituents are never asked for values outside the
    // shared range.
    Wavelength wv2 = rangeConstraint(wv);   // Keep wavelength within range

    if (m_table.isEmpty()) return new OptCnst(OptCnst.RI_O, 1.0, 0.0);

    Material m = interpolateMaterial(m_vf.getValue());
    return m.calOC(wv2);
  }

  /**
   * Lookup uses compareTo, which is exact double equality. The two-decimal Row.equals is not used,
   * so 0.5 does not find a row at 0.501.
   */
  private Row findRow(double comp) {
    if (m_lastRow != null) {
      if (comp == m_lastRow.getComposition() && m_table.contains(m_lastRow)) return m_lastRow;
    }
    Row[] array = this.createArray();
    int index = java.util.Arrays.binarySearch(array, new Row(comp));
    if (index >= 0) {
      // createArray above has filled m_rowArray, so it is the same array as the local one.
      m_lastRow = m_rowArray[index];
      return m_lastRow;
    } else {
      return null;
    }
  }

  /**
   * The composition is clamped to the table range. An exact match returns the constituent itself;
   * anything else builds a new Tabular.
   */
  private Material interpolateMaterial(double dval) {
    if (dval > getMaxComposition()) {
      dval = getMaxComposition();
    } else if (dval < getMinComposition()) {
      dval = getMinComposition();
    }

    if (m_lastRow != null) if (dval == m_lastRow.getComposition()) return m_lastRow.getMaterial();

    Row[] array = this.createArray();   /* Build the table array */
    int index = java.util.Arrays.binarySearch(array, new Row(dval));
    if (index >= 0) {
      m_lastRow = m_rowArray[index];
      return m_lastRow.getMaterial();
    }

    // A negative binarySearch result encodes the insertion point as -(insertion + 1), which
    // buildInterpolated decodes.
    return buildInterpolated(index);
  }

  /**
   * Linear interpolation of both values between two optical constants.
   */
  private OptCnst mixOptCnst(OptCnst first, OptCnst second, double mixCnst) {

    // mixCnst 0 yields first and 1 yields second. For example, n values 3.5 and 4.0 with mixCnst
    // 0.25 give 3.625.
    double lowA = first.getValue1(3);
    double hiA = second.getValue1(3);
    double valA = lowA + mixCnst*(hiA - lowA);

    double lowB = first.getValue2(3);
    double hiB = second.getValue2(3);
    double valB = lowB + mixCnst*(hiB - lowB);

    return new OptCnst(OptCnst.RI_O, valA, valB);
  }

  /**
   * Takes the negative binarySearch result. With compositions 0, 20, 28, 48 and vf 30, the
   * position is -4 and the index is 3, so the constituents at 28 and 48 are mixed with mixCnst
   * (30-28)/20 = 0.1.
   */
  private Material buildInterpolated(int position) {
    Tabular interpMat = new Tabular();
    try {
      int index = -(position + 1);
      logger.debug("Interpolate::index= " + index + "position= " + position);

      // Below the first or above the last composition, the end constituent is returned unmixed.
      if (index == 0) {
          return m_rowArray[index].getMaterial();
      } else if (index >= m_rowArray.length) {
          return m_rowArray[m_rowArray.length - 1].getMaterial();
      }

      Material m1 = m_rowArray[index - 1].getMaterial();
      Material m2 = m_rowArray[index].getMaterial();

      Wavelength[] wa = this.getWavelengths();
      int wavelengthTableLength = wa.length;
      OptCnst oc1, oc2;

      // Reference to the linear mixing constant used to compute on a scale between
      // the materials represented by m1 and m2

      double mixCnst;

      // If these constituents have the same composition, the second material is used.
      double range = m_rowArray[index].getComposition() - m_rowArray[index - 1].getComposition();
      if (range == 0) {
        mixCnst = 1;
      } else {
        mixCnst = (m_vf.getValue() - m_rowArray[index - 1].getComposition()) / range;
      }

      // Interpolate the optical constants at each wavelength
      for (int i = 0; i < wavelengthTableLength; i++) {
        // Get the optical constant at wavelength i for each constituent material
        oc1 = m1.calOC(wa[i]);
        oc2 = m2.calOC(wa[i]);
        interpMat.add(wa[i], mixOptCnst(oc1, oc2, mixCnst));
      }
      // Cached under the current composition so repeated calOC calls at the same vf reuse it
      // instead of rebuilding.
      m_lastRow = new Row(interpMat, m_vf.getValue());
    } catch (Exception e) {
      logger.error("Interpolate Exception", e);
      // Any failure while building is passed on to the caller.
      throw new RuntimeException("Interpolate Exception", e);
    }

    return interpMat;
  }

  /**
   * For reasons of speed, a sorted array of the materials is kept to be used
   * for interpolation between materials.
   */
   public Row[] createArray() {
    // Returns null for an empty table. The array holds the table's own Row objects, so setting a
    // material through it changes the table.
    if (this.m_rowArray != null) return this.m_rowArray;

    // Have not created the array yet.

    if (m_table.isEmpty()) return null;
    m_rowArray = new Row[m_table.size()];
    Iterator iterator = m_table.iterator();
    int index = 0;
    while (iterator.hasNext()) {
      Row row = (Row)iterator.next();
      m_rowArray[index++] = row;
    }
    return m_rowArray;
  }

  /**
   * Returns an enumeration of the parameters used to calculate
   * optical constants. For this class returns Vf.
   */
  public Enumeration parameters() {
    Vector vect = new Vector(1);
    vect.add(m_vf);
    return vect.elements();
  }

  public int getNumParameters() {
    return 1;
  }

  /**
   * Changes the parameter at the specified position in the enumeration returned
   * by the <code>parameters()</code> method. Hence, the 0'th element can be changed
   * by passing zero as the second parameter.
   *
   * @param param The new Parameter
   * @param index The index of the parameter to change.
   * @return always true.
   */
  public boolean changeParameter(Parameter param, int index) {
    // Only index 0 replaces m_vf. Other indices change nothing but still return true.
    if ( index < getNumParameters() ) {
      m_vf = param;
    }
    return true;
  }

  /**
   * Method used in building the list of Parameters to be used in a regression.
   * If the internal Vf parameter is calculated, adds it to an ArrayList and
   * returns this object.
   *
   * @return ArrayList of Parameter objects.
   */
  public ArrayList getCalcParameters() {
    ArrayList list = new ArrayList();
    if ( m_vf.isCalculate() ) list.add(m_vf);
    return list;
  }

  /**
   * @return true if m_vf is a calculated parameter
   */
  public boolean hasCalcParameters() {
      return (m_vf.isCalculate());
  }

  /**
   * Returns a deep clone of this CompoundMaterial.
   */
  public Object clone() throws CloneNotSupportedException {

    // shallow clone
    CompoundBinaryMaterial cloned = (CompoundBinaryMaterial)super.clone();

    // deep clone
    cloned.m_vf = (Parameter)this.m_vf.clone();
    cloned.m_rowArray = null;
    cloned.m_lastRow = null;

    // The clone gets its own rows, each with a cloned material.
    cloned.m_table = new TreeSet();
    Iterator iterator = this.m_table.iterator();
    while (iterator.hasNext()) {
        Row row = (Row)iterator.next();
        cloned.m_table.add(row.clone());
    }

    return cloned;
  }

  /**
   * If any of the constituent materials have dielectric properties, return
   * true.
   */
  public boolean isDielectric() {
    // Requires at least one constituent, since createArray returns null for an empty table.
    if (m_rowArray == null) createArray();
    int len = m_rowArray.length;
    for (int i=0; i < len; i++) {
      Material mat = m_rowArray[i].getMaterial();
      if (mat.isDielectric()) return true;
    }

    return false;
  }

  public double[] getAggregateError(java.lang.String[] paramNames,
                                              double[] errors,
                                              Wavelength wave,
                                              int unit) {
    // Returns {0, 0} when vf is not fitted or its name is absent from paramNames. Only the first
    // matching name is used.
    double [] uVf = {0.0,0.0};
    OptCnst oc = calOC(wave);
    if (!m_vf.isCalculate()) return uVf;
    int loop = paramNames.length;
    for (int i=0; i< loop; i++) {
      if (paramNames[i].equals(m_vf.getName())) {
        getPropagatedError(uVf, m_vf, errors[i], unit, wave, oc);
        break;
      }
    }
    return uVf;
  }

  //////////////////////
  //
  //          TEXT Handlers
  //
  /////////////////////


  public void exportText(StringBuffer str) {
    super.exportText(str);
    // Write number of constituent materials and each material spec
    str.append("Current_vf").append('=').append(m_vf.getDisplayValue()).append(Constants.SEPARATOR);
    // Writes each constituent as two entries, "<index>=<name>" and "<name>=<composition to 3
    // places>". importText reads them back in the same way.
    str.append("NumConstituents").append('=').append(String.valueOf(m_table.size())).append(Constants.SEPARATOR);
    int i = 0;
    for (Iterator it = m_table.iterator(); it.hasNext(); ) {
      Row row = (Row)it.next();
      String fileName = row.getMaterial().getName();
      if (fileName.startsWith("C_")) {
        fileName = fileName.substring("C_".length());
      }
      fileName = UtilsLeo.convertStringToProp(fileName);
      str.append(String.valueOf(i))
         .append('=')
         .append(fileName)
         .append(Constants.SEPARATOR)
         .append(fileName)
         .append('=')
         .append(UtilsLeo.trimDoubleToString(row.getComposition(), 3))
         .append(Constants.SEPARATOR);
      i++;
    }
  }

  /**
   * Constituents are added to the rows already present, including the one from the constructor.
   * Names missing from DbManager are skipped. On an exception the result is false, and rows added
   * before it remain.
   */
  public boolean importText(Properties prop) {
    boolean state = true;
    try {
      super.importText(prop);

      m_vf.setValue(UtilsLeo.stringToDouble(prop.getProperty("Current_vf")));

      int numCon = Integer.parseInt(prop.getProperty("NumConstituents"));

      for (int i=0; i < numCon; i++) {
        String fileName = prop.getProperty(String.valueOf(i));

        double vf = UtilsLeo.stringToDouble( prop.getProperty(fileName) );
        String materialName = UtilsLeo.restoreStringFromProp(fileName);
        if (DbManager.instance().containsItem("Material", materialName)) {
          Material mat = (Material) DbManager.instance().getItem("Material", materialName);
          addPoint(mat, vf);
        }
      }
    } catch (Exception exc) {
      state = false;
      logger.error("Problem import text data for EMA material", exc);
    }
    return state;
   }

   ////////////////////////  XML Methods ////////////////////////////////

   public Element exportXML() {
     Element rootEl = super.exportXML();
     rootEl.addContent(new Element("Current_vf").addContent(m_vf.exportXML()));

     for (Iterator it = m_table.iterator(); it.hasNext(); ) {
       Element subMatEl = new Element("constituent");    // Add sub-material

       Row row = (Row)it.next();
       subMatEl.addContent(row.getMaterial().exportXML());
       Element compEl = new Element("Composition");
       compEl.setText(String.valueOf(row.getComposition()));
       subMatEl.addContent(compEl);
       rootEl.addContent(subMatEl);
     }
     return rootEl;
   }


  /**
   * No constituent elements makes the result false. As with text import, rows are added to the
   * existing table.
   */
  public boolean importXML(Element rootEl) {
    boolean state = super.importXML(rootEl);
    try {
      Element vfEl = rootEl.getChild("Current_vf");
      m_vf.importXML(vfEl.getChild("parameter"));

      double comp;
      List subMatList = rootEl.getChildren("constituent");

      if (subMatList == null || subMatList.isEmpty()) {
        state = false;
      } else {
        for (Iterator it = subMatList.iterator(); it.hasNext(); ) {
          Element subMatEl = (Element)it.next();
          Material mat = (Material)UtilsLeo.getInstanceFull(
                          subMatEl.getChild("material").
                            getChildTextTrim("material_type")
                        );
          if (!mat.importXML(subMatEl.getChild("material"))) state = false;
          comp = UtilsLeo.stringToDouble( subMatEl.getChildTextTrim("Composition") );
          addPoint(mat, comp);
        }
      }
    } catch (Exception exc) {
      state = false;
      logger.error("Problem importing material... ", exc);
    }
    return state;
  }

  public static void main(String[] args) {
      Handler.instance().configureLog();
    // The constructor's row at 0.0 is also in the table, so the three printed compositions are
    // 0.0, 20.0 and 28.0. A vf of 30 mixes the rows at 28 and 48.
    CompoundBinaryMaterial CM = new CompoundBinaryMaterial("Si");
     CM.setName("SiGe_binary");
     Material mat;
    mat = (Tabular) DbManager.instance().getItem("Material", "Si20Ge_j.mat");
     CM.addPoint(  mat, 20.0);
     mat = (Tabular) DbManager.instance().getItem("Material", "Si48Ge_j.mat");
     CM.addPoint(  mat, 48.0);
     mat = (Tabular) DbManager.instance().getItem("Material", "Si28Ge_j.mat");
     CM.addPoint(  mat, 28.0);
     CM.createArray();
     System.out.println("Composition= " + CM.m_rowArray[0].getComposition() );
     System.out.println("Composition= " + CM.m_rowArray[1].getComposition() );
     System.out.println("Composition= " + CM.m_rowArray[2].getComposition() );
     CM.setVf( 30.0);

     Tabular reference = (Tabular) DbManager.instance().getItem("Material", "Si20Ge_j.mat");
     lordano.core.Ellipsometry.Material.scaleMaterials(CM, reference);

     // test calc parameter calculations
     CM.getVf().setCalculate(true);
     logger.debug("Calculated parameters are set");


     // do the math stuff
     MaterialFitFunc MatFitFunc = new MaterialFitFunc(reference, CM);

     Marquardt marq = new Marquardt();
     MarqControl mc = new MarqControl();
     mc.setMaxFuncCalls( 400 );
     mc.setLambdaStart( 0.1 );
     marq.setMarqCtrl(mc);
      logger.debug("Starting Calculation");
     int errStat = marq.fitTo(MatFitFunc);
     int numParam = marq.numParam();

     logger.debug( "err status = " + errStat );
     logger.debug( "num param = " + numParam );
     logger.debug( "num obs = " + marq.numObserved() );
     logger.debug( "function calls = " + marq.funcCalls() );
     logger.debug( "itterations = " + marq.numIterations() );
     logger.debug( "|grad| = " + marq.normGrad() );
     logger.debug( "lambda = " + marq.lambda() );
     logger.debug( "sum resid sq = " + marq.sumResidSq() );
     logger.debug( "ChiSq = " + marq.chiSq() );
     logger.debug( "Chi = " + marq.chi() );

  }

  /**
   * The input <code>TreeSet</code> must be set to have the Row classes sorted
   * according to the composition parameter.
   */
  public final static class Row implements Serializable, Cloneable, Comparable {
    /**
     * Ordering and lookup use compareTo only. The two-decimal equals is not consulted by TreeSet
     * or binarySearch.
     */
    private static final long serialVersionUID = 1119105746309807985L;
    private Material m_material;
    private double m_comp;

    public Row(Material mat, double comp) {
      m_material = mat;
      m_comp = comp;
    }

    /**
     * Only used to create key for sorted look-up.
     */
    protected Row(double comp) {
      // Leaves the material null, so such rows serve as search keys and are never stored.
      m_comp = comp;
    }

    public Material getMaterial() {
      return m_material;
    }

    public double getComposition() {
      return m_comp;
    }

    public void setComposition(double comp) {
      m_comp = comp;
    }

    public void setMaterial(Material material) {
      m_material = material;
    }

    public int compareTo(Object obj) {
      // A NaN composition compares equal to every row.
      if ( ((Row)obj).getComposition() < m_comp ) return 1;
      if ( ((Row)obj).getComposition() > m_comp ) return -1;
      return 0;
    }

    /**
     * Only checks composition value, compared with two decimal place precision.
     */
    public boolean equals(Object o) {
      return (UtilsLeo.trimDouble(((Row)o).getComposition(), 2) ==
              UtilsLeo.trimDouble(m_comp, 2));
    }

    public Object clone() {
      Row row = null;
      try {
        row = (Row)super.clone();
        // Use the inherited Material clone method
        row.m_material = (Material)m_material.clone();
      } catch (CloneNotSupportedException cnse) { }  // This will not happen
      return row;
    }

  }

}
