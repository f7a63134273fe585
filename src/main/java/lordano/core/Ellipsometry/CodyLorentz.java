/*
 * Computes an optical constant pair from photon energy with the Cody-Lorentz oscillator, adding an
 * Ep parameter to the five taken from TaucLorentz. Both main constructors set Et to the very same
 * Parameter object as Eg, so the transition energy follows Eg and is not listed, counted or
 * changed as a separate parameter. calOC turns the parameters into magnitudes and hands them to
 * calcCL. The list, count, change, fit-flag, error, text and XML methods each handle Ep after
 * calling the parent.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CodyLorentz extends TaucLorentz implements Serializable, Cloneable {
    private static final long serialVersionUID = 8715088773876197492L;

    // the values for cody_lorentz parameters
    protected static double Eg_d = 1.727;
    /**
     * These defaults feed the no-argument constructor. They are not final, so changing one affects
     * every default model built afterwards.
     */
    protected static double Einf_d = 1.0;
    protected static double Eo_d = 3.832;
    protected static double A_d = 74.94;
    protected static double C_d = 2.12;
    protected static double Ep_d = 1.13;
    public static final int Ep = 5;
    public static final int Et = 6;

    // name for parameters
    final public static String[] ParameterNames = { "Eg", "Einf", "Eo", "A", "C",
                                                    "Ep", "Et" };


    public static ImageIcon formulaImage = Handler.instance().getImage("cody_lorentz_full.gif");
    private static Category logger = Category.getInstance("lordano.core.Ellipsometry.CodyLorentz");

    protected Parameter m_ep;
    protected Parameter m_et;

    public CodyLorentz() {
        this(Eg_d, Einf_d, Eo_d, A_d, C_d, Ep_d);
    }

    public CodyLorentz(double Eg, double Einf, double Eo, double A, double C, double Ep) {
        super(Eg, Einf, Eo, A, C);
        m_ep = new Parameter("Ep", Ep);
        m_ep.setSignDigit(3);


        m_et = new Parameter("Et", Eg);
        m_et.setSignDigit(3);
        // Et ends up pointing at m_eg, so from here on Et and Eg are one object.
        m_et = m_eg;
    }

    public CodyLorentz(CodyLorentz source) {
        super(source);
        // The parameter objects are shared with source, and Et is then tied to this model's
        // Eg.
        this.m_ep = source.m_ep;
        this.m_et = source.m_et;
        m_et = m_eg;
    }

    public OptCnst calOC(Wavelength wl) {
        //take the absolute value of the parameters
        double eg = Math.abs(m_eg.getValue());
        double einf = Math.abs(m_einf.getValue());
        double eo = Math.abs(m_eo.getValue());
        double c = Math.abs(m_c.getValue());
        double a = Math.abs(m_a.getValue());
        double e = wl.getValue(Wavelength.EV);

        double ep = Math.abs(m_ep.getValue());
        double et = Math.abs(m_et.getValue());
        return calcCL(eg, einf, eo, c, a, ep, et, e);
    }

    protected OptCnst calcCL(double Eg, double Einf, double Eo, double C, double A, double Ep, double Et, double E) {
        double Eo2 = Eo * Eo;
        double Eg2 = Eg * Eg;
        double E2 = E * E;
        double Ep2 = Ep * Ep;
        double C2 = C * C;
        double Et2 = Et * Et;
        //calculate alpha and gamma
        double eox2 = (E2 - Eo2);
        // alpha, (E²-Eo²)² + C²E², is the denominator of k below. With the defaults at E = Eo =
        // 3.832, it is C²E² ≈ 4.494 × 14.684 ≈ 66.0.
        double alpha = eox2 * eox2 + C2 * E2;
        double gamma = Eo2 - C2 / 2;

        //calculate the constants a1 ... a6 and b1 ... b6
        double a4 = 2 * (Ep2 + Eg2) + 2 * gamma - 4 * Eg2;
        double a5 = Eo2 * Eo2 + (Ep2 + Eg2) * (a4 - (Ep2 + Eg2)) - 4 * Eg2 * a4;

        // g0 lies between 0 and 1. For Ep ≠ 0 it is 0 at E = Eg and nears 1 well above Eg, with Ep
        // setting how fast it rises. With the defaults at E = 3.832, g0 = 4.431/5.708 ≈ 0.776.
        double g0 = (E - Eg) * (E - Eg) / ((E - Eg) * (E - Eg) + Ep2);
        double g1 = E * g0 / (2 * alpha);

        // term from the integration above Et with the Urbach width Ep
        double atanEp = (Math.PI / 2 - Math.atan2(Et - Eg, Ep)) / Ep;

        double g2 = -1.0 * E * ((E + Eg) * (E + Eg)) / (2.0 * alpha * ((E + Eg) * (E + Eg) + Ep2));

        double a1 = a5 * (Ep2 + Eg2) * (alpha * ((g1 - g2) / E + 2 * Eg * a4 * (g1 + g2) / a5) - 1) / ((a4 - (Ep2 + Eg2)) * (Ep2 + Eg2) * a5 + a5 * Eo2 * Eo2 + 4 * (Ep2 + Eg2) * a4 * a4 * Eg2);
        double a2 = (2 * Eg * a4 * a1 - alpha * (g1 + g2)) / a5;
        double a3 = -1 * (a2 + g1 + g2);
        double a6 = -1 * (a1 + (2 * Eg) * a2 + E * (g1 - g2));

        double b3 = -1 * (2 * Eg * a1 - a2 * (a4 - (Ep2 + Eg2)) + (E2 - 2 * gamma) * (g1 + g2));
        double b1 = 1 + a1 * (a4 - (Ep2 + Eg2)) + 2 * Eg * a4 * a2 - E * (E2 - 2 * gamma) * (g1 - g2);
        // The absolute value keeps the square root real when C exceeds 2·Eo.
        double Ee = Math.sqrt(Math.abs(4 * Eo2 - C2));

        double b2 = (Math.PI - 2 * Math.atan2(2 * (Et2 - gamma), Ee * C)) / (2 * Ee * C);

        double b4 = (Math.PI - Math.atan2(2 * Et + Ee, C) + Math.atan2(-2 * Et + Ee, C)) / (2 * C);

        double b5 = Math.log((Et2 + Eo2 + Ee * Et) / (Et2 + Eo2 - Ee * Et)) / (4 * Ee);

        double b6 = a3 * (gamma * b2 - 0.25 * Math.log((Et2 - Eo2) * (Et2 - Eo2) + C2 * Et2)) + a6 * (b4 + b5) + b3 * b2 + b1 * ((b4 - b5) / Eo2) - g2 * Math.log(E + Et);

        // When E equals Et, the log of zero would be minus infinity, so this term is skipped.
        if(E != Et)
            b6 -= g1 * Math.log(Math.abs(E - Et));
        //calculate n
        double n = Einf + (b6 + (a2 * (Eg * atanEp - 0.5 * Math.log((Et - Eg) * (Et - Eg) + Ep2)) + a1 * atanEp)) * (2 * A * Eo * C / Math.PI);

        //calculate k
        double k = 0;
        // k is zero at and below Et. With the defaults, Et is Eg = 1.727 eV, and at E = 3.832 k =
        // 0.776 × 74.94 × 3.832 × 2.12 × 3.832 / 66.0 ≈ 27.4.
        if(E > Et) {
            k = g0 * A * Eo * C * E / alpha;
        }

        // Both values are tagged DC_O, not the RI_O used by the Cauchy models.
        return new OptCnst(OptCnst.DC_O, n, k);

    }


    public String getMaterialType() {
        return "Cody-Lorentz Oscilator";
    }

    public void setEp(double value) {
        // Three significant digits are forced before the value is set, matching the constructor.
        if(m_ep.getSignDigit() != 3)
            m_ep.setSignDigit(3);
        m_ep.setValue(value);
    }

    public ImageIcon getFormulaImage() {

        return formulaImage;
    }

    /* return the parameter if is for this level and direction else will return null */
    public Parameter getParameter(int nParameter) {
        // Only Ep is handled here. Et's id and every other id go to the parent's lookup.
        Parameter result = null;
        switch(nParameter) {
            case Ep:
                result = m_ep;
                break;
            default:
                result = super.getParameter(nParameter);
        }

        return result;
    }

    /**
     * The name comes straight from ParameterNames by id. nFormula is ignored, and an id outside 0
     * to 6 throws.
     */
    public String getParameterName(int nParameter, int nFormula) {
        StringBuffer sK = new StringBuffer();
        sK.append(ParameterNames[nParameter]);

        return sK.toString();
    }

    public Object clone() throws CloneNotSupportedException {
        CodyLorentz e = (CodyLorentz) super.clone();
        e.m_ep = (Parameter) this.m_ep.clone();
        e.m_et = (Parameter) this.m_et.clone();
        // This keeps the tie: when Et is Eg, the copy's Et is pointed at the copy's own Eg instead
        // of the separate clone made just above.
        if(m_et == m_eg)
            e.m_et = e.m_eg;
        return e;
    }

    protected Collection getAllParameters() {

        Collection al = super.getAllParameters();
        // Only Ep is added. Et is not listed, since it is the same object as Eg.
        al.add(this.m_ep);

        return al;
    }

    public int getNumParameters() {
        return super.getNumParameters() + 1;
    }

    public boolean changeParameter(Parameter new_p, int index) {
        // num is the parent's count, so Ep takes the slot right after the parent's. An index above
        // that changes nothing and returns true.
        int num = super.getNumParameters();

        boolean status = true;

        if(index < num) {
            status = super.changeParameter(new_p, index);
        } else if(index == num) {
            this.m_ep = new_p;
        }

        return status;
    }

    public ArrayList getCalcParameters() {
        ArrayList al = super.getCalcParameters();
        if(m_ep.isCalculate()) {
            al.add(this.m_ep);
        }
        return al;

    }

    public boolean hasCalcParameters() {
        boolean status = super.hasCalcParameters();
        if(!status) {
            if(this.m_ep.isCalculate())
                status = true;
        }
        return status;
    }

    /**
     * calc aggregate error for the table contained
     * @param names the name of the parameters
     * @param errors the error of each named parameter
     * @param lambda the wavelengths
     * @param unit unit of the optical constant
     * @return the aggregate error values
     */
    public double[] getAggregateError(String[] names, double[] errors, Wavelength lambda, int unit) {

        double[] err_data = super.getAggregateError(names, errors, lambda, unit);

        //calculate the error for the ep parameter
        int index = -1;
        // Ep's error is added only when its name appears in names.
        if((index = UtilsLeo.containString(names, m_ep.getName())) >= 0) {
            // The constants at lambda are computed first and passed on with Ep and the error found
            // at the same position in errors.
            OptCnst optCnst = calOC(lambda);
            getPropagatedError(err_data, m_ep, errors[index], unit, lambda, optCnst);
        }
        return err_data;
    }

    public void exportText(StringBuffer buffer) {
        // Ep is appended after the parent's text as name=display value followed by
        // Constants.SEPARATOR. importText reads this back by the same name.
        super.exportText(buffer);
        // now export the parameter
        buffer
                .append(m_ep.getName())
                .append('=')
                .append(m_ep.getDisplayValue())
                .append(Constants.SEPARATOR);

    }

    public boolean importText(Properties props) {
        boolean status = true;
        try {
            status = super.importText(props);
            // The parent's status is kept unless something throws here. An exception from the
            // parent or from reading Ep sets false.
            m_ep.setValue(UtilsLeo.stringToDouble(props.getProperty(m_ep.getName())));
        } catch(Exception e) {
            status = false;
            logger.error("Problem import text data for Cody Lorentz material", e);
        }

        return status;
    }


    public Element exportXML() {
        Element element = super.exportXML();
        element.addContent(m_ep.exportXML());
        return element;
    }

    public boolean importXML(Element element) {
        boolean status = super.importXML(element);
        try {

            // Only a parameter child whose name matches Ep's is read. No parameter children at all
            // gives false, and a false from the parent is kept either way.
            List properties = element.getChildren("parameter");
            if(properties != null && !properties.isEmpty()) {
                for(Iterator propIter = properties.iterator(); propIter.hasNext();) {
                    Element propElement = (Element) propIter.next();
                    String name = propElement.getChildTextTrim("name");
                    if(m_ep.getName().equals(name)) {
                        m_ep.importXML(propElement);
                    }
                }
            }
            else {
                status = false;
            }

        } catch(Exception e) {
            status = false;
            logger.error("Problem importing...", e);
        }

        return status;
    }

    public static void main(String[] argv) {

        Handler.instance().configureLog();

        // get wavelength from arg[0]
        double value = UtilsLeo.stringToDouble(argv[0]);
        // The first argument is the wavelength in nm, and the model uses the default parameters.
        Wavelength length = new Wavelength(Wavelength.NM, value);
        logger.info("Start calculation n,k for wl= " + value + " nm");
        CodyLorentz cl = new CodyLorentz();
        OptCnst oc = cl.calOC(length);
        logger.info("Calculated results for Cody Lorentz: n= " + oc.getValue1(3) + " k= " + oc.getValue2(3));
    }

}
