package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * <p>Description: The abstract class that all materials must extend.
 * Each material needs to know how to calculate its complex index of refraction.
 * In addition it needs to know how to load itself from a data file,
 * how to be saved into a data file,
 * what its current parameter settings are,
 * what its valid range is.
 * </p>
 */
public abstract class Material
    implements Cloneable, Serializable
{

    /** The UID used to recognize different vesions of the class **/
    static final long serialVersionUID = -3810375732946502582L;

    /**
     * 45: These tags double as keys in the text format and as element names in the XML format, so
     * changing one stops existing files from being read.
     */
    private static Category LOG = Category.getInstance("lordano.core.Ellipsometry.Material");

    /**
     * Tags used as keys when writing the material to and reading it
     * from a data file.
     */
    public static final String MATERIAL_TAG = "material";
    public static final String MATERIAL_TYPE_TAG = "material_type";
    public static final String NAME_TAG = "name";
    public static final String COMMENT_TAG = "comment";


    /** Name of the material **/
    private String m_name;
    /** Comment on the material **/
    private String comment;

    /**
     * The master/slaves flags are necessary to tell one material to update the others if linked
     */
    protected boolean m_linked;
    protected boolean m_master;

    /**
     * Basic constructor.
     */
    public Material()
    {
        // A new material is named and commented with the tag strings themselves until setName,
        // setComment or an import replaces them.
        comment = COMMENT_TAG;
        m_name = MATERIAL_TAG;
    }

    /**
     * Copy constructor
     * @param obj the source materials
     */
    public Material(Material obj)
    {
        // Only the name and comment are copied; the link flags stay false, so a copy always starts
        // unlinked.
        this.comment = obj.comment;
        this.m_name = obj.m_name;
    }

    /**
     * Make a copy of the given material
     * @param m the input material
     * @return the new material created (null if copy did not succeed)
     */
    public static Material copyMaterial(Material m)
    {
        Material newM = null;
        try
        {
            // Reflection looks for a public constructor whose single parameter is exactly the
            // runtime class of m, so each subclass must declare one to be copied. Without it the
            // exception is caught and null is returned.
            String name = m.getClass().getName();
            Class [] constructTypes = {Class.forName(name)};
            Object [] constructArgs = {m};
            Class matClass = Class.forName(name);
            Constructor constructor = matClass.getConstructor(constructTypes);
            newM = (Material)constructor.newInstance(constructArgs);
        }
        catch (Exception e) {
            LOG.error("Problem copying material", e);
        }
        return newM;
    }

    /**
     * Set name of Material
     * @param name as given by the user
     */
    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * Get name of Material
     * @return the name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Set comment of Material
     * @param comment as given by the user
     */
    public void setComment(String comment)
    {
        this.comment = comment;
    }
    /**
     * Get comment of Material
     * @return the comment.
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Get the complex index of refraction at the given point.
     *
     * @param pt the point at which to calculate the OptCnst
     * @return the complex index of refraction
     */
    public final OptCnst getOC(Wavelength pt)
    {
        return calOC(pt);
    }

    /**
     * The type of dispersion the class handles.
     *
     * @return String indicating the material type.
     */
    public abstract String getMaterialType();

    /**
     * Implemented in classes for each dispersion formula
     *
     * Calculate the index of refraction given a particular point
     *
     * @param pt the point to compute the index of refraction
     * @return the resulting index of refraction
     */
    public abstract OptCnst calOC(Wavelength pt);

    /**
     * Get the minimum wavelength value
     *
     * @return the value-level
     */
    public Wavelength getMinWavelength()
    {
        TFProperties prop = TFPropMgr.instance().getConfig(null);
        Wavelength lambda = null;
        try
        {
            double lambdaD = UtilsLeo.stringToDouble(prop.getProperty(43, false).getValue());
            lambda = new Wavelength(Wavelength.NM, lambdaD);
        }
        catch (Exception e)
        {
            LOG.error("Problem with TFProperties.MIN_WAVELENGTH",e);
            // Reached when the configured value is missing or cannot be parsed. This fallback is
            // built with unit 0, while configured values use unit 1.
            lambda = new Wavelength(Wavelength.ANGSTROM, 3000);
        }
        return lambda;
    }

    /**
     * Get the maximum Wavelength value
     *
     * @return the Wavelength-level
     */
    public Wavelength getMaxWavelength()
    {
        TFProperties prop = TFPropMgr.instance().getConfig(null);
        Wavelength lambda = null;
        try
        {
            double lambdaD = UtilsLeo.stringToDouble(prop.getProperty(44, false).getValue());
            lambda = new Wavelength(Wavelength.NM, lambdaD);
        }
        catch (Exception e)
        {
            LOG.error("Problem with TFProperties.MAX_WAVELENGTH",e);
            lambda = new Wavelength(Wavelength.ANGSTROM, 8000);
        }
        return lambda;
    }

    /**
     * @param min the minimum point to limit the dispersion range.
     *   if null then just use the current minimum.
     * @param max the maximum point to limit the dispersion range.
     *   if null then just use the current maximum.
     */
    public void limitRange(Wavelength min, Wavelength max)
    {
    }

    /**
     * @return an array of possible points for this material
     * based on the value assigned to TFProperties.MIN_WAVELENGTH,
     * TFProperties.MAX_WAVELENGTH
     * and TFProperties.NUM_POINTS
     */
    public Wavelength[] getWavelengths()
    {
        // These defaults cover only the settings not read before a failure; values parsed earlier
        // in the try block are kept.
        double start = 300, stop = 900;
        int count = 30;
        TFProperties prop = TFPropMgr.instance().getConfig(null);
        try
        {
            count = Integer.parseInt(prop.getProperty(45, false).getValue());
            start = UtilsLeo.stringToDouble(prop.getProperty(43, false).getValue());
            stop = UtilsLeo.stringToDouble(prop.getProperty(44, false).getValue());
        }
        catch (Exception e)
        {
            LOG.error("Problem RETRIEVING TFProperties.MIN_WAVELENGTH, TFProperties.MAX_WAVELENGTH or  TFProperties.NUM_POINTS",e);
        }
        // Points are evenly spaced with both ends included. With the defaults, delta = (900 - 300)
        // / 29 ≈ 20.69, giving 300, 320.69, ..., 900. Repeated addition can leave the last point
        // slightly off stop. With count 1 the loop never runs, so delta is not used.
        Wavelength wvl[] = new Wavelength[count];
        double delta = (stop - start)/((double)(count-1));
        double current = start;
        wvl[0] = new Wavelength(Wavelength.NM, current);
        for (int i = 1 ; i < count ; i++)
        {
            current += delta;
            wvl[i] = new Wavelength(Wavelength.NM, current);
        }
        return wvl;
    }

    /**
     * Returns the wavelength point at the given position.
     * @return wavelength point, null by default
     */
    public Wavelength getWavelength(int currentPos)
    {
        return null;
    }

    /**
     * Returns a list of parameters that are displayed,
     * i.e. accessible via the user interface.
     * @return the parameters.
     */
    public List getDisplayParameters()
    {
        // Only parameters flagged as displayed are kept, in the order parameters() yields them.
        ArrayList displayed = new ArrayList();
        Enumeration enumeration = parameters();
        Parameter param = null;
        while (enumeration.hasMoreElements())
            if ((param = (Parameter)enumeration.nextElement()).isDisplayed())
                displayed.add(param);
        return displayed;
    }

    /**
     * Returns an Enumeration of all defined  parameters.
     * @return the parameters.
     */
    public abstract Enumeration parameters();

    /**
     * Return the number of parameters
     */
    public abstract int getNumParameters();

    /**
     * Update an existing paramter with the given value.
     * If the given parameter was not previously defined, it is ignored.
     * @param val the value to update with, has ID for the parameter to update.
     */
    public abstract boolean changeParameter(Parameter val, int id);

    /**
     * Return true if this material is a simulated dielectric
     */
    public boolean isDielectric()
    {
        return false;
    }


    public abstract boolean hasCalcParameters();
    public abstract ArrayList getCalcParameters();

    /**
     * A material can always add and subtract points that are
     * in its dispersion curve.
     *
     * @return the number of points in the dispersion curve.
     *  zero if there is no defined dispersion curve.
     */
    public int size()
    {
        return 0;
    }



    /**
     * Basic clone defined for Material-base.<br>
     * Clones should implement a specific clone implementation.
     * @throws CloneNotSupportedException If a field does not suport cloning.
     */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so subclasses holding Parameter objects must
        // replace them or the clone shares them. The clone always starts unlinked and not master.
        Material mat = (Material)super.clone();
        mat.setLinked(false);
        mat.setMaster(false);

        return mat;
    }

    /**
     * Make an equals method for the material
     * @param obj
     * @return boolean true if equal, false if not
     */
    public boolean equals(Material obj)
    {
        // This overloads rather than overrides Object.equals, so callers and collections working
        // with Object never reach it. The link flags are compared too, so a linked material and an
        // unlinked copy are unequal.
        boolean eq = (m_name.equals(obj.getName()) &&
                      getMaterialType().equals(obj.getMaterialType()) &&
                      getNumParameters() == obj.getNumParameters() &&
                      isLinked() == obj.isLinked() &&
                      isMaster() == obj.isMaster() &&
                      getMinWavelength().equals(obj.getMinWavelength()) &&
                      getMaxWavelength().equals(obj.getMaxWavelength()) &&
                      size() == obj.size());
        if(eq)
        {
            // Parameters are compared pairwise in enumeration order; equal counts were already
            // checked above.
            Enumeration enumThis = parameters();
            Enumeration enumOther = obj.parameters();
            while(enumThis.hasMoreElements())
            {
                if(!((Parameter)enumThis.nextElement()).equals((Parameter)enumOther.nextElement()))
                {
                    eq = false;
                    break;
                }
            }
        }
        return eq;
    }

    /**
     * A convenience function to get a parameter out given its name
     * @param name the parameter name
     * @return Parameter with this name, null if none
     */
    public Parameter getParameterByName(String name)
    {
        // The first parameter whose name matches exactly is returned.
        Enumeration enumThis = parameters();
        Parameter param = null;
        while(enumThis.hasMoreElements())
        {
            param = (Parameter)enumThis.nextElement();
            if(param.getName().equals(name))
                break;
            else
                param = null;
        }
        return param;
    }

    /**
     * Convert the given material to an anisotropic version
     * @param newType the new material type
     * @return the anisotropic version of the material, null if problem
     */
    public AnisotropicMaterial toAnisotropic(int newType)
    {
        return null;
    }

    /**
     * Convenience function to scale the range of 2 materials to match
     * @param mat1 material 1
     * @param mat2 material 2
     */
    public static void scaleMaterials(Material mat1, Material mat2)
    {
        // Narrows both materials to their overlap: the larger minimum and the smaller maximum. For
        // mat1 at 300-900 and mat2 at 400-800, mat1 gets min 400 and then max 800. The base
        // limitRange does nothing, so any effect comes from subclasses.
        if(mat1.getMinWavelength().lessThan(mat2.getMinWavelength()))
            mat1.limitRange(mat2.getMinWavelength(), null);
        else
            mat2.limitRange(mat1.getMinWavelength(), null);
        if(mat1.getMaxWavelength().lessThan(mat2.getMaxWavelength()))
            mat2.limitRange(null, mat1.getMaxWavelength());
        else
            mat1.limitRange(null, mat2.getMaxWavelength());
    }

    // ------------------ DATAFILE METHODS --------------------

    /**
     * Given the properties object, read out and set the appropriate attributes.
     * For the general material, this loads the name and comment.
     * All overriding methods will need to call this procedure to do the same.
     *
     * @param prop the properties object with the data
     * @return true if successfuly assigned the attributes
     */
    public boolean importText(Properties prop)
    {
        try
        {
            // Strings pass through restoreStringFromProp, the counterpart of convertStringToProp
            // in exportText.
            m_name = UtilsLeo.restoreStringFromProp(prop.getProperty(NAME_TAG));
            comment = UtilsLeo.restoreStringFromProp(prop.getProperty(COMMENT_TAG));
        }
        catch (Exception e)
        {
            LOG.error("Problem importing material data", e);
            return false;
        }
        return true;
    }

    /**
     * Information will be written in the following format:
     * <#MATERIAL_TYPE_TAG:getMaterialType()><BR>
     * material_type=CLASS_NAME<BR>
     * NAME_TAG=getName()<BR>
     * COMMENT_TAG=getComment()<BR>
     *
     * @param buffer output stream for data
     */
    public void exportText(StringBuffer buffer)
    {
        // The leading '#' makes the header line a comment to java.util.Properties, so only the
        // key=value lines below are loaded. The material_type key holds the class name, not
        // getMaterialType().
        buffer.append('#');
        buffer.append(MATERIAL_TYPE_TAG);
        buffer.append(':');
        buffer.append(getMaterialType());
        buffer.append(Constants.SEPARATOR);
        buffer.append(MATERIAL_TYPE_TAG);
        buffer.append('=');
        buffer.append(this.getClass().getName());
        buffer.append(Constants.SEPARATOR);
        buffer.append(NAME_TAG);
        buffer.append('=');
        buffer.append(UtilsLeo.convertStringToProp(m_name));
        buffer.append(Constants.SEPARATOR);
        buffer.append(COMMENT_TAG);
        buffer.append('=');
        buffer.append(UtilsLeo.convertStringToProp(comment));
        buffer.append(Constants.SEPARATOR);
    }

    /**
     * Export as an XML element
     * @return this material in XML format
     */
    public Element exportXML()
    {
        // The type element holds the fully qualified class name; importXML does not read it.
        Element matEle = new Element(MATERIAL_TAG);
        Element child = new Element(MATERIAL_TYPE_TAG);
        child.setText(this.getClass().getName());
        matEle.addContent(child);
        child = new Element(NAME_TAG);
        child.setText(m_name);
        matEle.addContent(child);
        child = new Element(COMMENT_TAG);
        child.setText(comment);
        matEle.addContent(child);
        return matEle;
    }

    /**
     * Imports XML-formatted data for the material
     * @param matEle element holding the material data
     * @return true if successful, false if not
     */
    public boolean importXML(Element matEle)
    {
        try
        {
            // getChildTextTrim returns null for a missing child and trims whitespace, so names
            // with surrounding spaces do not come back unchanged.
            m_name = matEle.getChildTextTrim(NAME_TAG);
            comment = matEle.getChildTextTrim(COMMENT_TAG);
        }
        catch(Exception e)
        {
            LOG.error("Problem importing..", e);
            return false;
        }
        return true;
    }

    /*****************************
       Some finishing touches
     *****************************/
    public boolean isLinked()
    {
        return m_linked;
    }

    public void setLinked(boolean l)
    {
        // Unlinking also drops the master role, so a material is only master while linked.
        m_linked=l;
        if(!l)
        {
            setMaster(false);
        }
    }

    public boolean isMaster()
    {
        return m_master;
    }

    public void setMaster(boolean m)
    {
        m_master = m;
    }

    /**
     * Returns is two materials can be linked together
     * FOR INTERNAL USE ONLY
     * @param obj
     * @return the equality
     */
    public boolean isConsistent(Material obj)
    {
        return (m_name.equals(obj.getName()) &&
                getMaterialType().equals(obj.getMaterialType()) &&
                getNumParameters() == obj.getNumParameters() &&
                size() == obj.size() &&
                getMinWavelength().equals(obj.getMinWavelength()) &&
                getMaxWavelength().equals(obj.getMaxWavelength()));
    }

    public boolean linkMaterials(Material obj) throws LordaNoException
    {
        // isLinkedTo is false whenever obj is not linked, so a linked material cannot be linked to
        // an unlinked one.
        if(isLinked() && !isLinkedTo(obj)) // already linked to a different master
        {
            // Tell user that this material is already linked elsewhere
            throw new LordaNoException("Material: " + getName(), "This material is already linked to another Master","Please unlink it and try again");
        }
        else
            return reLinkMaterials(obj);
    }

    public boolean reLinkMaterials(Material obj) throws LordaNoException
    {
        boolean done = true;
        try
        {
            // An inconsistent material keeps its parameters and ends unlinked.
            if(isConsistent(obj))
            {
                // take over the parameters of the other material
                Enumeration enumOther = obj.parameters();
                // The other material's Parameter objects are installed directly rather than
                // copied, so both materials share them afterwards; isLinkedTo relies on that
                // identity. The index must follow the order changeParameter expects.
                int i = 0;
                while(enumOther.hasMoreElements())
                {
                    changeParameter((Parameter)enumOther.nextElement(), i++);
                }
            }
            else
            {
                done = false;
            }

        }
        catch (Exception e)
        {
            LOG.error("Problem linking materials", e);
            // On an exception the link flags stay as they were, because setLinked below is not
            // reached.
            throw new LordaNoException("Problem linking materials", e.getMessage(),"Please check log vor details");
        }
        setLinked(done);
        return done;
    }

    public boolean unlinkMaterial()
    {
        boolean done = true;
        if(isLinked())
        {
            Enumeration enumeration = parameters();
            Parameter param;
            Parameter newParam;
            int i = 0;
            while(enumeration.hasMoreElements())
            {
                param = (Parameter)enumeration.nextElement();
                try
                {
                    // give each parameter its own copy, dropping the link prefix up to '_'
                    newParam = (Parameter)param.clone();
                    // Only the text up to the first underscore is dropped: "film_n" becomes "n",
                    // and "a_b_c" becomes "b_c".
                    String pName = newParam.getName();
                    int u_Score = pName.indexOf('_');
                    if(u_Score != -1)
                        newParam.setName(pName.substring(u_Score+1));
                    // Installing a clone ends the sharing set up by reLinkMaterials.
                    changeParameter(newParam, i);
                    i++;
                }
                catch (CloneNotSupportedException mex)
                {
                    LOG.error("This should not have happened", mex);
                    done = false;
                }
                catch (Exception ex)
                {
                    LOG.error("Problem unlinking material", ex);
                    done = false;
                }
            }
            // Any failure keeps the material marked linked, but parameters already replaced stay
            // replaced.
            setLinked(!done);
        }
        return done;
    }

    /**
     * Tests to see if this material is linked to the other
     * @param obj the other material
     * @return true if they link to the same material
     */
    public boolean isLinkedTo(Material obj)
    {
        boolean linked = true;
        // Linked means each position holds the very same Parameter object in both materials;
        // isConsistent guarantees equal counts.
        if(isLinked() && obj.isLinked() && isConsistent(obj))
        {
            Enumeration enum1 = obj.parameters();
            Enumeration enum2 = parameters();
            while(enum1.hasMoreElements())
            {
                if(enum1.nextElement() != enum2.nextElement())
                {
                    linked = false;
                    break;
                }
            }
        }
        else
        {
            linked = false;
        }
        return linked;
    }
    /**
     * Both ends of the range are inclusive.
     */
    public boolean isInRange(Wavelength pt){
       return (getMinWavelength().lessThanEqual(pt) && pt.lessThanEqual(getMaxWavelength()));
    }

    //test:
    public static void main(String args[])
    {
        Handler.instance().configureLog();

        Material cau = new Cauchy();
        cau.setName("TestCauchy");
        Material cau2 = copyMaterial(cau);
        if(cau2 != null && cau2.equals(cau))
            LOG.info("Copied");
        else
            LOG.info("Problem");

    }
}
