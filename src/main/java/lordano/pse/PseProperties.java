/*
 * The parser starts on init/pse.xml under the working directory, and loadProperties swaps it for
 * another file. The name-list codes (10–40) and object codes (110–140) share their last two
 * digits, so tag maps both kinds of code to the same element name. getNames and find read only the
 * root's direct children with that tag. getRecipeObject finds the named element and writes its
 * content into the PseWizardCntl singleton's generator, SpecDefinition, ResultsConditions and
 * CalcConditions. Missing or malformed numeric attributes fall back to defaults, while number
 * lists are whitespace-separated text, matching what PseXMLBuilder writes.
 */
package lordano.pse;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Variable;
import lordano.utils.parse.ParseXMLUtility;

/**
 * The PSE recipe file (init/pse.xml by default). Its root holds named elements:
 * &lt;recipe name filmstack&gt; (a full recipe holding one of each of the next three),
 * &lt;spec_definition&gt; (spectra, their quantities and errors, the noise model),
 * &lt;param_conditions&gt; (variables and calculated parameter specs) and
 * &lt;calc_conditions&gt;. getRecipeObject loads an element into the PseWizardCntl.
 */
public class PseProperties
{
    static Category logger = Category.getInstance(PseProperties.class.getName());

    static final String RECIPE = "recipe";
    static final String SPEC_DEFINITION = "spec_definition";
    static final String PARAM_CONDITIONS = "param_conditions";
    static final String CALC_CONDITIONS = "calc_conditions";

    /** name list codes */
    public static final int RECIPE_NAMES = 10;
    public static final int SPEC_NAMES = 20;
    public static final int PARAM_NAMES = 30;
    public static final int CALC_NAMES = 40;
    /** object codes */
    public static final int FULL_RECIPE = 110;
    public static final int SPEC_OBJECT = 120;
    public static final int PARAM_OBJECT = 130;
    public static final int CALC_OBJECT = 140;

    /**
     * Replaced as a whole by loadProperties.
     */
    private ParseXMLUtility m_parser;

    public PseProperties()
    {
        m_parser = new ParseXMLUtility("pse.xml");
        m_parser.setPropFileLocation(System.getProperty("user.dir") + File.separator + "init"
            + File.separator + "pse.xml");
    }

    public ParseXMLUtility getXMLParser()
    {
        return m_parser;
    }

    /**
     * Reads another recipe file.
     * @return false if the file does not exist
     */
    public boolean loadProperties(String path)
    {
        File file = new File(path);
        if (!file.isFile())
        {
            logger.error("PSE recipe file not found: " + path);
            return false;
        }
        // The parser is replaced before the root check, so later getNames and find calls read the
        // new file whatever this method returns.
        m_parser = new ParseXMLUtility(file.getName());
        m_parser.setPropFileLocation(path);
        return m_parser.getDocument().hasRootElement();
    }

    private static String tag(int code)
    {
        // Only the last two digits count: 10 and 110 both give "recipe", 30 and 130 give
        // "param_conditions", and 25 throws.
        switch (code % 100)
        {
            case 10:
                return RECIPE;
            case 20:
                return SPEC_DEFINITION;
            case 30:
                return PARAM_CONDITIONS;
            case 40:
                return CALC_CONDITIONS;
            default:
                throw new IllegalArgumentException("Unknown PSE code " + code);
        }
    }

    /**
     * The names of the elements of a kind; recipes are listed as "name_filmstack".
     */
    public String[] getNames(int code)
    {
        List list = m_parser.getDocument().getRootElement().getChildren(tag(code));
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++)
        {
            Element e = (Element) list.get(i);
            names[i] = e.getAttributeValue("name");
            String flm = e.getAttributeValue("filmstack");
            // The suffix is added only for RECIPE_NAMES with a non-empty filmstack, e.g. name
            // "Oxide" with filmstack "W1" gives "Oxide_W1".
            if (code == RECIPE_NAMES && flm != null && flm.length() > 0)
                names[i] += "_" + flm;
        }
        return names;
    }

    private Element find(String name, int code)
    {
        List list = m_parser.getDocument().getRootElement().getChildren(tag(code));
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Element e = (Element) it.next();
            // The first element with a matching name is returned. name must not be null, since
            // equals is called on it.
            if (name.equals(e.getAttributeValue("name")))
                return e;
        }
        return null;
    }

    /**
     * Loads the named element into the controller's spectra definition (120), result conditions
     * (130), calculation conditions (140) or all three from a full recipe (110).
     * @return the element loaded, null if there is none of the name
     */
    public Object getRecipeObject(String name, int code)
    {
        Element e = find(name, code);
        if (e == null)
        {
            logger.error("No " + tag(code) + " named " + name);
            return null;
        }
        PseWizardCntl cntl = PseWizardCntl.instance();
        // A list code such as 30 also passes find because tag uses code % 100, but it matches no
        // case, so the element is returned with nothing loaded.
        switch (code)
        {
            case FULL_RECIPE:
                // A missing part of a full recipe gives a null child, which each loader skips.
                loadSpec(e.getChild(SPEC_DEFINITION), cntl);
                loadParam(e.getChild(PARAM_CONDITIONS), cntl.getResultConditions());
                loadCalc(e.getChild(CALC_CONDITIONS), cntl.getCalcConditions());
                break;
            case SPEC_OBJECT:
                loadSpec(e, cntl);
                break;
            case PARAM_OBJECT:
                loadParam(e, cntl.getResultConditions());
                break;
            case CALC_OBJECT:
                loadCalc(e, cntl.getCalcConditions());
                break;
        }
        return e;
    }

    private static void loadSpec(Element e, PseWizardCntl cntl)
    {
        if (e == null)
            return;
        RandomGenCreator gen = cntl.getGenerator();
        // Each generator setting keeps its current value when its attribute is missing or cannot
        // be parsed.
        gen.setRandomType(intAttr(e, "random", gen.getRandomType()));
        gen.setMixType(intAttr(e, "mix", gen.getMixType()));
        gen.setCauchyCutOf(doubleAttr(e, "cutoff", gen.getCauchyCutOf()));
        gen.setCorrelation(doubleAttr(e, "correlation", gen.getCorrelation()));
        gen.setSysPercent(intAttr(e, "systematic", gen.getSysPercent()));
        SpecDefinition def = cntl.getDefinition();
        // Each quantity gets its own PolynomRepeatability. Without errors, getError uses 1;
        // without coefficients, the default polynomial { 1.0 } stays.
        for (Iterator it = e.getChildren("spectrum").iterator(); it.hasNext();)
        {
            Element s = (Element) it.next();
            String name = s.getAttributeValue("name");
            Variable var = toVariable(s.getChild("variable"));
            List q = s.getChildren("quantity");
            int[] formats = new int[q.size()];
            Repeatability[] rep = new Repeatability[q.size()];
            for (int k = 0; k < formats.length; k++)
            {
                Element qe = (Element) q.get(k);
                formats[k] = intAttr(qe, "format", 0);
                PolynomRepeatability r = new PolynomRepeatability();
                if (qe.getChild("errors") != null)
                    r.addSpectralDependence(toArray(qe.getChild("errors").getText()));
                if (qe.getChild("weights") != null)
                    r.addWeights(toArray(qe.getChild("weights").getText()));
                if (qe.getChild("coefficients") != null)
                    r.setCoefficients(toArray(qe.getChild("coefficients").getText()));
                rep[k] = r;
            }
            // The point count is set just before getRandGenerator, so the generator added for this
            // spectrum is made with that spectrum's number of points.
            gen.setPoints(var.numPoints);
            def.addSpec(name, var, toVariable(s.getChild("fixed")), formats, rep);
            def.addDistributionToSpec(name, gen.getRandGenerator());
        }
        // The measurement list, when there is one, is refilled with every spec name in the
        // definition, not only the ones just loaded.
        if (cntl.getMeasListModel() != null)
            cntl.getMeasListModel().addFreshList(def.getNamesSet());
    }

    private static void loadParam(Element e, ResultsConditions cond)
    {
        if (e == null)
            return;
        // The two flags have opposite defaults. Boolean.valueOf is true only for "true" in any
        // case, so a missing absolute gives false, while aggregate is true unless it is exactly
        // "false".
        cond.setAbsolute(Boolean.valueOf(e.getAttributeValue("absolute")).booleanValue());
        cond.setAggregate(!"false".equals(e.getAttributeValue("aggregate")));
        for (Iterator it = e.getChildren("variable").iterator(); it.hasNext();)
            cond.addVariable(toVariable((Element) it.next()));
        for (Iterator it = e.getChildren("calc_parameter").iterator(); it.hasNext();)
        {
            Element c = (Element) it.next();
            // A missing value gives 0, and a missing constraint gives positive infinity.
            cond.addCalcParameter(c.getAttributeValue("name"), doubleAttr(c, "value", 0),
                doubleAttr(c, "constraint", Double.POSITIVE_INFINITY));
        }
    }

    private static void loadCalc(Element e, CalcConditions calc)
    {
        if (e == null)
            return;
        // Defaults for missing attributes are confidence 0, random 0, trials 1 and estimate
        // CONSERVATIVE.
        calc.setConfidenceIndex(intAttr(e, "confidence", 0));
        calc.setRandom(intAttr(e, "random", 0));
        calc.setTrials(intAttr(e, "trials", 1));
        calc.setEstimateType(intAttr(e, "estimate", CalcConditions.CONSERVATIVE));
    }

    static Variable toVariable(Element e)
    {
        // The id attribute is optional. min and max each pair with min2 and max2 in the same unit,
        // and points defaults to 1.
        Variable v = new Variable(e.getAttributeValue("name"));
        if (e.getAttributeValue("id") != null)
            v.setID(e.getAttributeValue("id"));
        int unit = intAttr(e, "unit", 0);
        v.setMinValue(doubleAttr(e, "min", 0), doubleAttr(e, "min2", 0), unit);
        v.setMaxValue(doubleAttr(e, "max", 0), doubleAttr(e, "max2", 0), unit);
        v.setNumPoints(intAttr(e, "points", 1));
        return v;
    }

    private static int intAttr(Element e, String name, int def)
    {
        String s = e.getAttributeValue(name);
        try
        {
            // The text is trimmed before parsing, so " 12 " gives 12. A value such as "1.5" is not
            // an int and gives the default.
            return s == null ? def : Integer.parseInt(s.trim());
        }
        catch (NumberFormatException ex)
        {
            return def;
        }
    }

    private static double doubleAttr(Element e, String name, double def)
    {
        String s = e.getAttributeValue(name);
        try
        {
            return s == null ? def : Double.parseDouble(s.trim());
        }
        catch (NumberFormatException ex)
        {
            return def;
        }
    }

    private static double[] toArray(String text)
    {
        // Tokens are split on whitespace, and empty text gives an empty array. Unlike the
        // attribute readers, a bad token throws NumberFormatException out of getRecipeObject.
        StringTokenizer st = new StringTokenizer(text);
        double[] d = new double[st.countTokens()];
        for (int i = 0; i < d.length; i++)
            d[i] = Double.parseDouble(st.nextToken());
        return d;
    }
}
