package lordano.pse;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Variable;
import lordano.utils.Handler;
import lordano.utils.parse.ParseXMLUtility;

/**
 * Writes the wizard's data into the recipe XML (see PseProperties for the layout): page 1 the
 * spectra definition, page 2 the parameter conditions, page 3 the calculation conditions, page 4
 * the full recipe (the three parts and the filmstack name). An element of the same kind and name
 * is replaced.
 */
public class PseXMLBuilder
{
    static Category logger = Category.getInstance(PseXMLBuilder.class.getName());

    /**
     * Null after the no-argument constructor until setParser is called.
     */
    private ParseXMLUtility m_parser;
    /**
     * When null, saveXML asks the user for a name on every call.
     */
    private String m_recipeName;
    private boolean m_freshFile = false;
    private Element m_specElement;

    public PseXMLBuilder()
    {
    }

    /**
     * A builder for the file init/&lt;file&gt;.xml and the recipe name.
     */
    public PseXMLBuilder(String file, String recipe)
    {
        // "run1" and "run1.xml" both give the file run1.xml.
        String name = file.endsWith(".xml") ? file : file + ".xml";
        m_parser = new ParseXMLUtility(name);
        m_parser.setPropFileLocation(System.getProperty("user.dir") + File.separator + "init"
            + File.separator + name);
        m_recipeName = recipe;
    }

    public void setParser(ParseXMLUtility parser)
    {
        m_parser = parser;
    }

    public void setRecipeName(String name)
    {
        m_recipeName = name;
    }

    /** A fresh file starts from an empty document. */
    public void setFreshFile(boolean fresh)
    {
        m_freshFile = fresh;
    }

    /**
     * @return false if nothing was written (no name or the file could not be written)
     */
    public boolean saveXML(int page, SpecDefinition definition, ResultsConditions conditions,
                           String flmName, CalcConditions calcConditions)
    {
        String name = m_recipeName;
        if (name == null)
        {
            name = Handler.instance().popInputDialog(new String[] {
                "<html>Please Input a <b>Name</b></html>",
                "<html>Name cannot contain <b>_</b> character</html>" }, "Name", "info");
            // Cancel, an empty name or an underscore returns false before the document is touched.
            // An underscore is refused because the batch dialog cuts recipe names at the first one
            // to drop the filmstack suffix.
            if (name == null || name.equals("") || name.indexOf("_") != -1)
                return false;
        }
        Element root = m_parser.getDocument().getRootElement();
        // With the flag set, every element is removed before the new one is added, so a page 1
        // save leaves only that spectra definition. The flag stays set for later calls.
        if (m_freshFile)
            root.removeChildren();
        switch (page)
        {
            case 1:
                replace(root, specElement(definition, name));
                break;
            case 2:
                replace(root, paramElement(conditions, name));
                break;
            case 3:
                replace(root, calcElement(calcConditions, name));
                break;
            case 4:
                // Each nested part carries the recipe's name. A null filmstack is stored as an
                // empty string, which getNames treats as no suffix.
                Element recipe = new Element(PseProperties.RECIPE);
                recipe.setAttribute("name", name);
                recipe.setAttribute("filmstack", flmName == null ? "" : flmName);
                recipe.addContent(specElement(definition, name));
                recipe.addContent(paramElement(conditions, name));
                recipe.addContent(calcElement(calcConditions, name));
                replace(root, recipe);
                break;
            default:
                return false;
        }
        return m_parser.saveDocument();
    }

    private static void replace(Element root, Element e)
    {
        List list = root.getChildren(e.getName());
        // The list is walked from the end, so removing an element does not shift the ones still to
        // be checked. Every builder here sets a name attribute, which the equals call needs.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            Element old = (Element) list.get(i);
            if (e.getAttributeValue("name").equals(old.getAttributeValue("name")))
                root.removeContent(old);
        }
        // The new element is always appended, so a replaced element moves to the end of the root.
        root.addContent(e);
    }

    /** Test only: keeps the spectra definition for saveSpecDefinitionTest. */
    public void createSpecDefinition(SpecDefinition definition)
    {
        // With no recipe name set, specElement writes an empty name.
        m_specElement = specElement(definition, m_recipeName);
    }

    /** Test only: writes the kept spectra definition as the only content of the file. */
    public void saveSpecDefinitionTest()
    {
        Element root = m_parser.getDocument().getRootElement();
        root.removeChildren();
        if (m_specElement != null)
            root.addContent(m_specElement);
        m_parser.saveDocument();
    }

    static Element specElement(SpecDefinition definition, String name)
    {
        Element e = new Element(PseProperties.SPEC_DEFINITION);
        e.setAttribute("name", name == null ? "" : name);
        RandomGenCreator gen = PseWizardCntl.instance().getGenerator();
        // The generator attributes are read from the PseWizardCntl singleton, not from the
        // definition.
        e.setAttribute("random", String.valueOf(gen.getRandomType()));
        e.setAttribute("mix", String.valueOf(gen.getMixType()));
        e.setAttribute("cutoff", String.valueOf(gen.getCauchyCutOf()));
        e.setAttribute("correlation", String.valueOf(gen.getCorrelation()));
        e.setAttribute("systematic", String.valueOf(gen.getSysPercent()));
        for (Iterator it = definition.getNamesSet().iterator(); it.hasNext();)
        {
            String specName = (String) it.next();
            SpecDefinition.SpecSet set = definition.getSpecSet(specName);
            Element s = new Element("spectrum");
            s.setAttribute("name", specName);
            s.addContent(variableElement("variable", set.getVariable()));
            s.addContent(variableElement("fixed", set.getFixedVariable()));
            int[] formats = set.getFormats();
            Repeatability[] rep = set.getRepeatability();
            for (int k = 0; k < formats.length; k++)
            {
                Element q = new Element("quantity");
                q.setAttribute("format", String.valueOf(formats[k]));
                // A quantity without a repeatability gets only its format attribute.
                Repeatability r = (rep != null && k < rep.length) ? rep[k] : null;
                if (r != null)
                {
                    double[] err = r.getSpectralDependence();
                    if (err != null)
                    {
                        q.addContent(new Element("errors").addContent(join(err)));
                        // For a PolynomRepeatability, getWeight gives 1.0 past the stored weights
                        // or when there are none. So three errors with weights [2] are written as
                        // "2.0 1.0 1.0".
                        double[] w = new double[err.length];
                        for (int i = 0; i < w.length; i++)
                            w[i] = r.getWeight(i);
                        q.addContent(new Element("weights").addContent(join(w)));
                    }
                    if (r instanceof PolynomRepeatability)
                        q.addContent(new Element("coefficients").addContent(
                            join(((PolynomRepeatability) r).getCoefficients())));
                }
                s.addContent(q);
            }
            e.addContent(s);
        }
        return e;
    }

    static Element paramElement(ResultsConditions cond, String name)
    {
        Element e = new Element(PseProperties.PARAM_CONDITIONS);
        e.setAttribute("name", name);
        e.setAttribute("absolute", String.valueOf(cond.isAbsolute()));
        e.setAttribute("aggregate", String.valueOf(cond.isAggregate()));
        Variable[] vars = cond.getVariables();
        for (int i = 0; i < vars.length; i++)
            e.addContent(variableElement("variable", vars[i]));
        // The parameter value is read with an index array holding one zero per variable.
        int[] zero = new int[vars.length];
        for (Iterator it = cond.getCalcParamNames().iterator(); it.hasNext();)
        {
            String p = (String) it.next();
            Element c = new Element("calc_parameter");
            c.setAttribute("name", p);
            c.setAttribute("value", String.valueOf(cond.getParamValue(p, zero)));
            // An infinite constraint is written as "Infinity", which Double.parseDouble reads back
            // when loading.
            c.setAttribute("constraint", String.valueOf(cond.getConstraintValue(p)));
            e.addContent(c);
        }
        return e;
    }

    static Element calcElement(CalcConditions calc, String name)
    {
        Element e = new Element(PseProperties.CALC_CONDITIONS);
        e.setAttribute("name", name);
        e.setAttribute("confidence", String.valueOf(calc.getConfidenceIndex()));
        e.setAttribute("random", String.valueOf(calc.getRandomType()));
        e.setAttribute("trials", String.valueOf(calc.getTrials()));
        e.setAttribute("estimate", String.valueOf(calc.getEstimateType()));
        return e;
    }

    static Element variableElement(String tag, Variable v)
    {
        Element e = new Element(tag);
        e.setAttribute("name", v.getName());
        if (v.getID() != null)
            e.setAttribute("id", v.getID());
        e.setAttribute("unit", String.valueOf(v.getUnit()));
        e.setAttribute("min", String.valueOf(v.getMinValue()));
        e.setAttribute("max", String.valueOf(v.getMaxValue()));
        // min2 and max2 are the attributes toVariable reads back as the second min and max values.
        e.setAttribute("min2", String.valueOf(v.getMinOC2()));
        e.setAttribute("max2", String.valueOf(v.getMaxOC2()));
        e.setAttribute("points", String.valueOf(v.numPoints));
        return e;
    }

    private static String join(double[] values)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < values.length; i++)
            b.append(i == 0 ? "" : " ").append(values[i]);
        return b.toString();
    }
}
