package lordano.core.Math;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jdom.Element;

import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.utils.UtilsLeo;

/**
 * A named value that can be displayed and fitted (a thickness, a dispersion coefficient, an
 * optical constant at a wavelength...).<p>
 * The value is kept in the parameter's own unit (<code>getUnit()</code>, -1 when none is set).
 * Optical-constant parameters ("N@..." and "K@..." or variable type "OptCnst") keep the partner
 * constant in value2 (k for an N parameter, n for a K parameter) and are displayed as n and k
 * (OptCnst.RI_O); every other parameter is displayed in its own unit.<p>
 * Constraints are given in the display unit (tables, SolvePanel) and kept in it;
 * getConstraintMin/Max give them in the parameter's own unit, which is what the fit uses.
 * Filmstack parameter names carry a "&lt;layer&gt;_" prefix, e.g. "1_Thickness".
 */
public class Parameter implements Cloneable, Serializable
{
    static final long serialVersionUID = 3620569871285312718L;

    private static org.apache.log4j.Category log = org.apache.log4j.Category.
        getInstance(Parameter.class);

    private String m_name;
    private double m_value;
    private double m_value2;
    private boolean m_calculate = false;
    private boolean m_displayed = false;
    private int m_signDigit = 4;
    private int m_unit = -1;
    private String m_variableType = null;
    private double m_constraintMin = -Double.MAX_VALUE;
    private double m_constraintMax = Double.MAX_VALUE;
    /** unit the constraints are currently given in */
    private int m_constraintUnit = -1;
    private double m_confLimit = 0.0;

    public Parameter(String name)
    {
        this(name, 0.0);
    }

    public Parameter(String name, double value)
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * @return the name without its "&lt;layer&gt;_" prefix ("1_Thickness" gives "Thickness")
     */
    public String getStrippedName()
    {
        return m_name.substring(m_name.indexOf('_') + 1);
    }

    public double getValue()
    {
        return m_value;
    }

    public void setValue(double value)
    {
        m_value = value;
    }

    public double getValue2()
    {
        return m_value2;
    }

    public void setValue2(double value2)
    {
        m_value2 = value2;
    }

    public boolean isCalculate()
    {
        return m_calculate;
    }

    public void setCalculate(boolean calculate)
    {
        m_calculate = calculate;
    }

    public boolean isDisplayed()
    {
        return m_displayed;
    }

    public void setDisplayed(boolean displayed)
    {
        m_displayed = displayed;
    }

    public int getSignDigit()
    {
        return m_signDigit;
    }

    public void setSignDigit(int digits)
    {
        m_signDigit = digits;
    }

    public int getUnit()
    {
        return m_unit;
    }

    /**
     * Sets the unit the value is kept in (the value is not converted). Constraints kept in the
     * own unit follow it in the same way.
     */
    public void setUnit(int unit)
    {
        if (m_constraintUnit == m_unit)
            m_constraintUnit = unit;
        m_unit = unit;
    }

    public void setVariableType(String type)
    {
        m_variableType = type;
    }

    /**
     * @return the variable type ("Thickness", "Wavelength", "OptCnst"...); optical-constant
     * names ("N@...", "K@...") without a set type are of type "OptCnst"
     */
    public String getVariableType()
    {
        if (m_variableType == null && isOpticalConstantName())
            return ParameterInter.OPTICAL_CONSTANT;
        return m_variableType;
    }

    /**
     * @return a new ParameterInter of the variable type holding this value, or null without a type
     */
    public ParameterInter getVariableInstance()
    {
        String type = getVariableType();
        if (type == null)
            return null;
        ParameterInter pi = VariableUtil.getParameterInstance(type);
        if (pi == null)
            return null;
        int unit = m_unit < 0 ? pi.getDefaultUnit() : m_unit;
        if (pi instanceof OptCnst)
            setOC((OptCnst) pi, unit, m_value);
        else
            pi.setValue(unit, m_value);
        return pi;
    }

    /**
     * @return the value converted to unit (0 when the parameter has no variable type)
     */
    public double getValueForUnit(int unit)
    {
        return VariableUtil.getParameterValueForUnit(this, unit);
    }

    /**
     * @return the lower bound in the parameter's own unit, the unit the fit works in
     */
    public double getConstraintMin()
    {
        return Math.min(convert(m_constraintMin, m_constraintUnit, m_unit),
                convert(m_constraintMax, m_constraintUnit, m_unit));
    }

    /**
     * @return the upper bound in the parameter's own unit
     */
    public double getConstraintMax()
    {
        return Math.max(convert(m_constraintMin, m_constraintUnit, m_unit),
                convert(m_constraintMax, m_constraintUnit, m_unit));
    }

    /**
     * @param min lower bound, in the display unit
     */
    public void setConstraintMin(double min)
    {
        toDisplayConstraints();
        m_constraintMin = min;
    }

    /**
     * @param max upper bound, in the display unit
     */
    public void setConstraintMax(double max)
    {
        toDisplayConstraints();
        m_constraintMax = max;
    }

    /**
     * Puts the bounds in order after they were typed. They are kept in the unit they were given
     * in (the display unit) and converted to the parameter's own unit when read through
     * getConstraintMin/Max, with the partner optical constant held fixed.
     */
    public void convertConstraints()
    {
        if (m_constraintMin > m_constraintMax) {
            double t = m_constraintMin;
            m_constraintMin = m_constraintMax;
            m_constraintMax = t;
        }
    }

    /**
     * @return the lower bound in the display unit
     */
    public double getDisplayConstraintMin()
    {
        return Math.min(convert(m_constraintMin, m_constraintUnit, getDisplayUnit()),
                convert(m_constraintMax, m_constraintUnit, getDisplayUnit()));
    }

    /**
     * @return the upper bound in the display unit
     */
    public double getDisplayConstraintMax()
    {
        return Math.max(convert(m_constraintMin, m_constraintUnit, getDisplayUnit()),
                convert(m_constraintMax, m_constraintUnit, getDisplayUnit()));
    }

    /** brings the stored bounds into the display unit */
    private void toDisplayConstraints()
    {
        int display = getDisplayUnit();
        if (m_constraintUnit != display) {
            m_constraintMin = convert(m_constraintMin, m_constraintUnit, display);
            m_constraintMax = convert(m_constraintMax, m_constraintUnit, display);
            m_constraintUnit = display;
        }
    }

    public double getConfLimit()
    {
        return m_confLimit;
    }

    public void setConfLimit(double confLimit)
    {
        m_confLimit = confLimit;
    }

    /**
     * @return the confidence limit in the display unit
     */
    public String getDisplayCI()
    {
        double ci = Math.abs(convert(m_value + m_confLimit, m_unit, getDisplayUnit())
                - getDisplayValueNumber());
        return UtilsLeo.trimSmallDoubleToString(ci, m_signDigit);
    }

    public String getDisplayValue()
    {
        return getDisplayValue(m_signDigit);
    }

    public String getDisplayValue(int digits)
    {
        return UtilsLeo.trimDoubleToString(getDisplayValueNumber(), digits);
    }

    /**
     * @return the value in the display unit
     */
    public double getDisplayValueNumber()
    {
        return convert(m_value, m_unit, getDisplayUnit());
    }

    /**
     * @param value new value, given in the display unit
     */
    public void setDisplayValueNumber(double value)
    {
        m_value = convert(value, getDisplayUnit(), m_unit);
    }

    /**
     * @return the value rounded to the significant digits
     */
    public double getSigValue()
    {
        return round(m_value, m_signDigit);
    }

    /**
     * @return the displayed value, rounded to the significant digits
     */
    public double getSignValueWithUnit()
    {
        return round(getDisplayValueNumber(), m_signDigit);
    }

    /**
     * @return the label of the display unit, "" when the parameter has no unit
     */
    public String getUnitLabel()
    {
        String type = getVariableType();
        int unit = getDisplayUnit();
        if (type == null || unit < 0)
            return "";
        ParameterInter pi = VariableUtil.getParameterInstance(type);
        if (pi == null)
            return "";
        if (pi instanceof OptCnst)
            return OptCnst.getLabel(unit, isKName() ? 1 : 2);
        return pi.getLabels()[unit];
    }

    /**
     * Equal by name, values and unit.
     */
    public boolean equals(Parameter p)
    {
        return p != null && m_name.equals(p.m_name) && m_value == p.m_value
                && m_value2 == p.m_value2 && m_unit == p.m_unit;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String toString()
    {
        return m_name + "=" + getDisplayValue();
    }

    /**
     * @return &lt;parameter&gt; element with a &lt;name&gt; child and the other fields
     */
    public Element exportXML()
    {
        Element e = new Element("parameter");
        e.addContent(new Element("name").setText(m_name));
        e.addContent(new Element("value").setText(String.valueOf(m_value)));
        e.addContent(new Element("value2").setText(String.valueOf(m_value2)));
        e.addContent(new Element("calculate").setText(String.valueOf(m_calculate)));
        e.addContent(new Element("displayed").setText(String.valueOf(m_displayed)));
        e.addContent(new Element("sign_digit").setText(String.valueOf(m_signDigit)));
        e.addContent(new Element("unit").setText(String.valueOf(m_unit)));
        if (m_variableType != null)
            e.addContent(new Element("variable_type").setText(m_variableType));
        e.addContent(new Element("min").setText(String.valueOf(m_constraintMin)));
        e.addContent(new Element("max").setText(String.valueOf(m_constraintMax)));
        e.addContent(new Element("constraint_unit").setText(String.valueOf(m_constraintUnit)));
        e.addContent(new Element("conf_limit").setText(String.valueOf(m_confLimit)));
        return e;
    }

    /**
     * Reads the &lt;parameter&gt; element written by exportXML; missing children keep their values.
     */
    public boolean importXML(Element e)
    {
        boolean ans = true;
        try {
            String s;
            if ((s = e.getChildTextTrim("name")) != null)
                m_name = s;
            if ((s = e.getChildTextTrim("value")) != null)
                m_value = UtilsLeo.stringToDouble(s);
            if ((s = e.getChildTextTrim("value2")) != null)
                m_value2 = UtilsLeo.stringToDouble(s);
            if ((s = e.getChildTextTrim("calculate")) != null)
                m_calculate = Boolean.valueOf(s).booleanValue();
            if ((s = e.getChildTextTrim("displayed")) != null)
                m_displayed = Boolean.valueOf(s).booleanValue();
            if ((s = e.getChildTextTrim("sign_digit")) != null)
                m_signDigit = Integer.parseInt(s);
            if ((s = e.getChildTextTrim("unit")) != null)
                m_unit = Integer.parseInt(s);
            if ((s = e.getChildTextTrim("variable_type")) != null)
                m_variableType = s;
            m_constraintUnit = m_unit;
            if ((s = e.getChildTextTrim("constraint_unit")) != null)
                m_constraintUnit = Integer.parseInt(s);
            if ((s = e.getChildTextTrim("min")) != null)
                m_constraintMin = UtilsLeo.stringToDouble(s);
            if ((s = e.getChildTextTrim("max")) != null)
                m_constraintMax = UtilsLeo.stringToDouble(s);
            if ((s = e.getChildTextTrim("conf_limit")) != null)
                m_confLimit = UtilsLeo.stringToDouble(s);
        } catch (Exception ex) {
            log.error("Problem importing parameter", ex);
            ans = false;
        }
        return ans;
    }

    // ---- private helpers ----

    private boolean isOpticalConstantName()
    {
        return m_name != null && (m_name.indexOf("N@") != -1 || m_name.indexOf("K@") != -1);
    }

    /** a K parameter holds k as value and n as value2 */
    private boolean isKName()
    {
        if (m_name == null)
            return false;
        if (m_name.indexOf("K@") != -1)
            return true;
        return m_name.indexOf("N@") == -1 && getStrippedName().equalsIgnoreCase("k");
    }

    private boolean isOpticalConstant()
    {
        return ParameterInter.OPTICAL_CONSTANT.equals(getVariableType());
    }

    /**
     * Optical constants are shown as n, k; everything else in its own unit.
     */
    private int getDisplayUnit()
    {
        if (isOpticalConstant() && m_unit >= 0)
            return OptCnst.RI_O;
        return m_unit;
    }

    /** sets oc from (v, value2) given in unit */
    private void setOC(OptCnst oc, int unit, double v)
    {
        if (isKName())
            oc.setValue(unit, m_value2, v);
        else
            oc.setValue(unit, v, m_value2);
    }

    /**
     * Converts v of this parameter's kind from unit "from" to unit "to"; the partner value of an
     * optical constant is taken from value2 (which is in the parameter's own unit).
     */
    private double convert(double v, int from, int to)
    {
        if (from == to || from < 0 || to < 0 || Math.abs(v) == Double.MAX_VALUE)
            return v;
        String type = getVariableType();
        if (type == null)
            return v;
        ParameterInter pi = VariableUtil.getParameterInstance(type);
        if (pi == null)
            return v;
        if (pi instanceof OptCnst) {
            OptCnst oc = (OptCnst) pi;
            boolean k = isKName();
            // the partner in unit "from"
            setOC(oc, m_unit, m_value);
            double partner = k ? oc.getValue1(from) : oc.getValue2(from);
            if (k)
                oc.setValue(from, partner, v);
            else
                oc.setValue(from, v, partner);
            return k ? oc.getValue2(to) : oc.getValue1(to);
        }
        pi.setValue(from, v);
        return pi.getValue1(to);
    }

    private static double round(double v, int digits)
    {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return v;
        return new BigDecimal(v).setScale(Math.max(digits, 0), BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }
}
