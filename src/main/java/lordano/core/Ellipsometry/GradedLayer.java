package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.ObjectsPool;
import lordano.utils.UtilsLeo;

/**
 * A representation of a class with continually graded composition layers using a shape profile, and a given material
 * type.
 *
 */
public class GradedLayer extends Layer
    implements Cloneable, Serializable
{
    /**
     * Logger for this class
     */
    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.GradedLayer");

    /**
     * Thickness of the layer
     */
    private Parameter m_thickness;

    /**
     * Material from which each homogeneous later are made.
     */
    private CompoundMaterialBase m_material;

    /** the shape of the composition grading */
    private Profile m_profile;

    /** the number of individual homogeneous layers */
    private int m_num_grades;

    /** the list of individual layers */
    private ArrayList m_layers;

    /**
     * Temporary parameter values used to track profile changes
     */
    private transient double[] savedParams;

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -3242492869281076276L;

    /**
     * Constructor
     *
     * @param mat The compound material that these homogeneous layers are made of and the actualcomposition (%)
     * @param numGrades The number of graded layers that will most accurately represent the graded profile
     * @param shape Used for defining the shape of the composition grading
     * @param totalThickness The total thickness of all layers
     */
    public GradedLayer(CompoundMaterialBase mat, int numGrades,
	Profile shape, double totalThickness)
    {
	super();

	m_material = mat;
	m_layers = new ArrayList(numGrades);
	m_num_grades = numGrades;
	m_thickness = new Parameter("Thickness",totalThickness);
	m_thickness.setSignDigit(Thickness.getSignDigit(Thickness.ANGSTROM));

	m_profile = shape;
	// The profile holds the same Parameter object, so setThickness on this layer also changes the
	// thickness the profile uses.
	m_profile.setThickness(m_thickness);
	setSearchType(NO_SEARCH);
	// Must run last, because it reads the material, the profile and the thickness.
	createGrades();
    }

    /**
     * Constructor creating a <code>GradedLayer</code> object based on a homogeneous layers thickness and material type
     *
     */
    public GradedLayer(Homogen chemicallyPureLayer, int numGrades, Profile shape)
    {
	super();

	Material mat = chemicallyPureLayer.getMaterial();
	if(mat instanceof CompoundMaterialBase){ //test if is derivation of CompoundMaterialBase
	    m_material = (CompoundMaterialBase)mat;
	}else{
	    // A material that is not a CompoundMaterialBase cannot take per-grade fractions directly,
	    // so it is wrapped.
	    wrapMaterial(mat);
	}
	m_layers = new ArrayList(numGrades);
	m_num_grades = numGrades;
	// The Parameter is shared with the homogeneous layer, not copied; a change through either
	// layer shows in both.
	m_thickness = chemicallyPureLayer.getThicknessParam();

	m_profile = shape;
	m_profile.setThickness(m_thickness);
	setSearchType(chemicallyPureLayer.getSearchType());
	createGrades();
    }

    public GradedLayer() {
        super();
    }

    /**
     * This will wrap an existing material into a Brugg2 mixture with a VOID constituent
     */
    private void wrapMaterial(Material material){
        // Constituent 0 starts at 100 with Void as the second; createGrades then overwrites
        // fraction 0 for every grade.
        m_material = new Brugg2();
       ((Brugg2)m_material).setConstituent(0, material);
       ((Brugg2)m_material).setConstituent(1, (Tabular)DbManager.instance().getItem("Material","Void.mat"));
       ((Brugg2)m_material).setFv(0,100d);
       String matName = material.getName();
       // Cuts at the first dot, so "a.b.mat" becomes "a".
       if(matName.indexOf(".")!=-1){//cut the extension
           matName = matName.substring(0,matName.indexOf("."));
       }
       m_material.setName(matName);//set new name without extension.
    }
    /**
     * Create the required number of layers using the layer material, and the defined shape to decide the composition
     * profile.
     */
    protected void createGrades() {
	/* go through creating homogeneous tabular parameters from material
	   using incremental compositions */

	double lincr = m_thickness.getValue()/(double)m_num_grades;
	double cincr = 0.0;

	if (m_layers == null)
	    m_layers = new ArrayList(m_num_grades);
	else if (!m_layers.isEmpty())
	    m_layers.clear();

	double length=0.0;
	try {
	    for (int i=0; i<m_num_grades; i++) {
		// Each grade is sampled at its midpoint. Thickness 100 with 4 grades gives lincr 25 and
		// samples at 12.5, 37.5, 62.5 and 87.5. With zero grades the loop does not run and the
		// list stays empty.
		length = i*lincr + lincr/2.0;
		CompoundMaterialBase mat =
		    (CompoundMaterialBase) m_material.clone();
		mat.setFv(0, m_profile.getComposition(length));
		m_layers.add(new Homogen(mat, lincr));
	    }
	} catch (Exception e) {
	    // A failure leaves the list holding only the grades built before it.
	    logger.error("Creating Grades",e);
	}
    }

    /**
     * Adjust the compositions assigned to each of the graded layers
     */
    private void refreshGradeCompositions() {
	// Profiles of type Profile.ProfileTypes[0] are skipped.
	if (!m_profile.getProfileType().equals(Profile.ProfileTypes[0]) &&
	    m_layers!=null && m_layers.isEmpty()==false)
	{
	    double length;
	    // Grade i is sampled at its midpoint, as in createGrades.
	    double lincr = m_thickness.getValue()/(double)m_layers.size();
	    int i = 0;
	    Iterator iter = m_layers.iterator();
	    while (iter.hasNext()) {
		Layer l = (Layer) iter.next();
		length = (i++ + 0.5)*lincr;
		((CompoundMaterialBase)l.getMaterial()).
		    setFv(0, m_profile.getComposition(length));
	    }
	}
    }

    /**
     * Check for changes in the profile to adjust the array of layers that are approximating the continuous grading
     *
     * @return True if the profile has changed, otherwise false
     */
    private boolean profileChanged() {
	// The first call only records the parameter values and returns false. Later calls return true
	// when any value differs and store the new values. savedParams is transient, so a deserialized
	// layer records a fresh baseline.
	boolean result = false;
	if (m_profile!=null &&
	    !m_profile.getProfileType().equals
	    (Profile.ProfileTypes[0]))
	{
	    Parameter[] params = m_profile.getParameters();
	    if (savedParams==null) {
		savedParams =  new double[params.length];
		for (int i=0; i<params.length; i++) {
		    savedParams[i] = params[i].getValue();
		}
	    } else {
		for (int i=0; i<savedParams.length; i++) {
		    if (params[i].getValue()!=savedParams[i]) {
			result = true;
			savedParams[i] = params[i].getValue();
		    }
		}
	    }
	}
	return result;
    }
    /**
     * Set the number of homogeneous layers to be used to approximate the continuous graded layer
     *
     * @param numlayers
     */
    public void setNumGrades(int numlayers) {
	m_num_grades = numlayers;
	createGrades();
    }

    /**
     * Get the number of grades approximating the continously graded profile
     *
     * @return Number of grades
     */
    public int getNumGrades() {
	return m_num_grades;
    }

    /**
     * Return the current shape that is being used to construct the graded profile
     *
     * @return The current compositin profile
     */
    public Profile getProfile() {
	return m_profile;
    }

    /**
     * Set a new compositional profile
     *
     * @param pf Profile to use to create the shape of the composition graded layers
     */
    public void setProfile(Profile pf) {
	m_profile = pf;
	m_profile.setThickness(m_thickness);
	savedParams = null;
	createGrades();
    }

    /**
     * Get the overall layer thickness
     *
     * @return Current thickness
     */
    public double getThickness() {
	return m_thickness.getValue();
    }

    /**
     * Set the overall layer thickness
     *
     * @param newThickness Thickness to set this layer
     */
    public void setThickness(double newThickness) {
	m_thickness.setValue(newThickness);
    }

    /**
     * Get the thickness as a parameter object
     */
    public Parameter getThicknessParam() {
	return m_thickness;
    }

    /**
     * Set the thickness of the layer as a parameter object
     */
    public void setThicknessParam(Parameter newValue) {
	m_thickness = newValue;
    }

    /**
     * Returns the material from which every homogeneous layer is made.
     *
     * @return CompoundMaterialBase object.
     */
    public Material getMaterial() {
	return m_material;
    }

    /**
     * Sets the material from which every homogeneous layer is made.
     *
     * @param material The material from which every homogeneous layer is made.
     * @see #getMaterial()
     */
    public void setMaterial(Material material) {
	if(material instanceof CompoundMaterialBase){
	    m_material = (CompoundMaterialBase) material;
	}else{
            wrapMaterial(material);
        }
    }

    /**
     * Calculate the matrices cl and clb given the wavelength and angle of the incident light.
     *
     * @param cl global layer matrice.
     * @param clb inversed global layer matrice.
     * @param wl Wavelength, a Wavelength object.
     * @param Phi Complex number denoting the complex angle.
     * @see lordano.core.Ellipsometry.Wavelength
     * @see VisualNumerics.math.Complex
     */
    public void calCLMat(CLMatrix cl, CLMatrix clb, Wavelength wl, Complex Phi)
    {
	ObjectsPool opool = ObjectsPool.instance();
	// The borrowed pair goes back to the pool after the loop.
	CLMatrix[] temp_matArr=opool.getMatrixArray();
	CLMatrix temp_cl=temp_matArr[0]; //the cl matrice for a homogen layer
	CLMatrix temp_clb=temp_matArr[1]; //the clb matrice for a homogen layer


	//refresh the composition profile
	if (profileChanged() == true)
	    refreshGradeCompositions();

	// Every grade gets an equal share, for example 100 / 4 = 25. Matrix products do not commute,
	// so walking from the last grade to the first fixes the order of the factors. An empty list
	// leaves cl and clb unchanged.
	int i=m_layers.size();
	double layerThickness = m_thickness.getValue()/i;
	while (--i>=0){
	    Layer currentHomogen = (Layer)m_layers.get(i);
	    currentHomogen.setThickness(layerThickness);
	    currentHomogen.calCLMat(temp_cl, temp_clb, wl, Phi);
	    clb.multiply(temp_clb);
	    cl.multiply(temp_cl);
	}
	opool.returnMatrixArray(temp_matArr);
    }

    /**
     * Order matters: thickness comes first, then the profile parameters, matching the indexes used
     * by changeParameter.
     */
    public Enumeration parameters() {
	Vector v = new Vector(1);
	v.addElement(m_thickness);

	Parameter[] q = m_profile.getParameters();
	for (int i=0; i<q.length; i++)
	    v.addElement(q[i]);

	return v.elements();
    }

    /**
     * Index 0 replaces the thickness, and index k replaces profile parameter k - 1. An index past
     * the profile parameters returns false; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean changeParameter(Parameter param, int index) {
	boolean result = true;
	if (index==0)
	    m_thickness = param;
	else {
	    Parameter par[] = m_profile.getParameters();
	    if (par.length>= index) {
		par[index-1] = param;
	    } else
		result = false;
	}

	return result;
    }


    /**
     * Create and return a clone of this graded layer. All sub-layers are recreated
     *
     * @return Clone of this object
     */
    public Object clone() throws CloneNotSupportedException {
	/* we don't have to clone CompoundMaterialBase, because a new
	   one is built for each layer, but we do need clones of the
	   profile and the list of layers */

	GradedLayer gl = (GradedLayer) super.clone();
	gl.m_profile = (Profile) m_profile.clone();
	gl.m_profile.setThickness(gl.m_thickness);
	// createGrades clears and refills this copied list, so the clone gets new sub-layers and the
	// original's list is untouched.
	gl.m_layers = (ArrayList) m_layers.clone();
	gl.createGrades(); //create all grades.

	return (Object) gl;
    }

    /**
     * Get an element containing the XML representation of this object
     *
     */
    public Element exportXML(){
	Element e = super.exportXML(); // get the base layer
	e.addContent(new Element("layer_type").setText("GradedLayer"));

	e.addContent(this.m_thickness.exportXML());
	e.addContent(this.m_material.exportXML());
	e.addContent(new Element("numGrades").setText(String.valueOf(m_num_grades)));
	// Only these three profile types are written. With any other type, importXML finds no
	// "profile" element and returns false.
	if (m_profile instanceof LinearProfile)
	    e.addContent(((LinearProfile)m_profile).exportXML());
	if (m_profile instanceof GaussianProfile)
	    e.addContent(((GaussianProfile)m_profile).exportXML());
	if (m_profile instanceof UniformProfile)
	    e.addContent(((UniformProfile)m_profile).exportXML());

	return e;
    }

    public boolean importXML(Element e) {
	boolean result = super.importXML(e); //import the parent object

	try {
	    Element mat = e.getChild("material");
	    // If the named type is not a CompoundMaterialBase, the cast throws; the exception is
	    // caught and reported as false.
	    this.m_material = (CompoundMaterialBase) UtilsLeo.getInstanceFull(
		mat.getChildTextTrim("material_type"));
	    this.m_material.importXML(mat);

	    Element p = e.getChild("parameter");
	    this.m_thickness = new Parameter("Thickness", 0D);
	    this.m_thickness.importXML(p);
	    this.m_num_grades = Integer.parseInt(e.getChildTextTrim("numGrades"));

	    //import the profile
	    Element pf = e.getChild("profile");
	    m_profile =
	    (Profile) UtilsLeo.getInstance(pf.getChildTextTrim("profile_type"));
	    if (m_profile instanceof LinearProfile)
		((LinearProfile)m_profile).importXML(pf);
	    if (m_profile instanceof GaussianProfile)
		((GaussianProfile)m_profile).importXML(pf);
	    if (m_profile instanceof UniformProfile)
		((UniformProfile)m_profile).importXML(pf);
	    m_profile.setThickness(m_thickness);

	    // Rebuilt only after material, thickness, grade count and profile are all read. A failure
	    // before this point leaves the fields partly replaced.
	    createGrades();
	} catch (Exception ex) {
	    logger.error("Problem importing...", ex);
	    result = false;
	}

	return result;
    }

    /**
     * Get a <code>String</code> representation of the layer type
     *
     */
    public String getLayerType() {
		return "graded";
	}

    /**
     * Same as <code>equals(Layer)</code> but for this type of layer
     *
     */
    public boolean equals(Layer layer) {
	// The cast assumes super.equals succeeds only for GradedLayer arguments. Profiles are compared
	// by type and size, not by parameter values.
	boolean result = super.equals(layer);
	if (result) {
	    Profile prof1 = getProfile();
	    Profile prof2 = ((GradedLayer)layer).getProfile();
	    result = (prof1.getProfileType().equals(prof2.getProfileType()) &&
		prof1.getSize() == prof2.getSize());

	}
	return result;
    }

    public boolean isConsistent(Layer layer) {
	boolean result = super.isConsistent(layer);
	if (result) {
	    Profile prof1 = getProfile();
	    // Same cast assumption and comparison as equals(Layer).
	    Profile prof2 = ((GradedLayer)layer).getProfile();
	    result = (prof1.getProfileType().equals(prof2.getProfileType()) &&
		prof1.getSize() == prof2.getSize());
	}
	return result;
    }

}
