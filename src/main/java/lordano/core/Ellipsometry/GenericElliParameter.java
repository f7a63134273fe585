package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * Class to create abrtract ellipsometer parameters
 */
public class GenericElliParameter
    implements ElliParameter, Serializable, Cloneable
{
    /** Logger for this class */
    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.GenericElliParameter");
    /* The value of this ellipsometer parameter */
    double m_value;
    /* The type of this parameter */
    int m_type;

    /**
     * Serial version unique identifier
     */
    static final long serialVersionUID = 6436925017855957453L;

    public GenericElliParameter() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param param The generic ellipsometer parameter to copy
     */
    public GenericElliParameter(GenericElliParameter param) {
        // Copies type and value. The type is what getUnit returns.
        this(param.getUnit(), param.getValue2());
    }

    /**
     * Constuctor.
     * Creates an <code>GenericElliParameter</code> object.
     *
     * @param type An int denoting the type of the Parameter
     * @param value Value for this parameter object.
     * @see #setValue(int, double)
     */
    public GenericElliParameter(int type, double value) {
        this.setValue(type, value);
    }

    /**
     * The element names must match the "type" and "value" children read by importXML.
     */
    public Element exportXML() {
        Element e = new Element("GenericElliParameter");
        e.addContent(new Element("type").setText(String.valueOf(this.m_type)));
        e.addContent(new Element("value").setText(String.valueOf(this.m_value)));
        return e;
    }

    /**
     * Get the sign digit Up until the sign digit, the value of this parameter is
     * displayed without losing precision.
     * @return sign digit.
     */
    public int getSignDigit(int id) {
        // Ignores id: every parameter reports four significant digits.
        return this.getSDigit(id);
    }

    public static int getSDigit(int id)
    {
        return 4;
    }

    /**
     * Get the type of this parameter
     *
     * @return The parameter type
     * @see #setValue(int, double)
     */
    public int getUnit() {
        return m_type;
    }

    /**
     * Returns the value of this parameter.
     * @return The value of this parameter.
     * @see #setValue(int, double)
     */
    public double getValue2() {
        return m_value;
    }

    /**
     * The id is ignored; the single value is returned.
     */
    public double getValue2(int id) {
        return m_value;
    };

    /**
     * Import the generic elli parameter object from the xml branch.
     *
     * @param e The JDOM element
     * @return True if able to import XML and form a new object, false otherwise
     */
    public boolean importXML(Element e) {
        boolean result = true;
        try {
            // A missing child gives null, which makes parseInt throw; the exception is caught and
            // reported as false. If only the value fails, m_type has already been overwritten.
            String strType = e.getChildTextTrim("type");
            String strValue = e.getChildTextTrim("value");
            this.m_type = Integer.parseInt(strType);
            this.m_value = UtilsLeo.stringToDouble(strValue);
        } catch (Exception ex) {
            result = false;
            logger.error("Problem parsing XML element", ex);
        }
        return result;
    }

    /**
     * This parameter is always absolute
     *
     * @return True
     */
    public boolean isAbsolute() {
        return true;
    }

    /**
     * @param param Comparison parameter
     * @return True if this parameters value is less than or equal to the other, false otherwise
     */
    public boolean lessThanEqual(ElliParameter param) {
        // Compares signed values. For this value -3 against 2, this returns true while
        // lessThanEqualAbsolute returns false.
        return (m_value <= param.getValue2());
    }

    public boolean lessThanEqualAbsolute(ElliParameter param) {
        return (Math.abs(m_value) <= Math.abs(param.getValue2()));
    }

    /**
     * Nothing to do: isAbsolute always returns true.
     */
    public void setAbsolute() {};

    /**
     * Sets new Parameter object.
     * @param type The parameter type of this new parameter object
     * @param value Value for this parameter object.
     * @see #getValue2()
     */
    public void setValue(int type, double value) {
        this.m_type = type;
        this.m_value = value;
    }

    /**
     * Returns a clone of this parameter.
     *
     * @return A clone
     */
    public Object clone() {
        GenericElliParameter result = null;

        try {
            // Both fields are primitives, so the shallow copy is complete. The class implements
            // Cloneable, so the catch is not reached and the result is not null.
            result = (GenericElliParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            // should never get here
            logger.error("Problem with clonning", e);
        }

        return (Object)result;
    }
}
