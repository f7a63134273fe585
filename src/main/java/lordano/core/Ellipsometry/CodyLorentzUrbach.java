/*
 * Models a material's optical constants with the Cody-Lorentz oscillator plus an exponential
 * Urbach absorption tail, adding the parameters Et and Eu to those of CodyLorentz. calOC takes the
 * absolute value of every parameter and passes them to calcCLU, which starts from the superclass
 * result, replaces k below Et by the tail and adds the tail's dispersion term to n. Each list,
 * index, copy, error and import/export method first defers to the superclass and then handles Et
 * followed by Eu. changeParameter and getAllParameters rely on that order, so the two must stay
 * consistent.
 */
package lordano.core.Ellipsometry;

import cern.jet.stat.Gamma;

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

/**
 * <p>Description: This class represents material defined by Cody-Lorentz-Urbach Model</p>
 *
 */

public class CodyLorentzUrbach extends CodyLorentz implements Serializable, Cloneable {
	private static final long serialVersionUID = -3917463233165619502L;

    /**
     * Default Et, in eV like the photon energy used in calcCLU; the no-argument constructor passes
     * it together with the superclass defaults.
     */
    protected static double Et_d=1.85;
    
    protected static double Eu_d=0.049;
    
    public static ImageIcon formulaImage=Handler.instance().getImage("cody_lorentz_urbach_full.gif");

	/**
	 * Index of Eu, matching its position in ParameterNames; the Et index comes from the
	 * superclass.
	 */
	public static final int Eu = 7;

	public static final String[] ParameterNames = new String[] { "Eg", "Einf", "Eo", "A", "C", "Ep", "Et", "Eu" };

	private static Category logger = Category.getInstance(CodyLorentzUrbach.class.getName());

	/**
	 * Urbach width; it divides the energy distances in the tail exponent, so a smaller value gives
	 * a steeper tail.
	 */
	Parameter m_Eu;

    public CodyLorentzUrbach() {
		this(Eg_d, Einf_d, Eo_d, A_d, C_d, Ep_d, Et_d, Eu_d);
	}

	public CodyLorentzUrbach(double Eg, double Einf, double Eo, double A, double C, double Ep, double Et, double Eu) {
		super(Eg, Einf, Eo, A, C, Ep);
		// The superclass constructor takes no Et, so m_et is built here; setEt and setEu later
		// restore the same sign digits (3 and 4).
		m_et = new Parameter("Et", Et);
        m_et.setSignDigit(3);
        m_Eu = new Parameter("Eu", Eu);
        m_Eu.setSignDigit(4);
	}

	/**
	 * calOC
	 *
	 * @param w Wavelength
	 * @return OptCnst
	 */
	public OptCnst calOC(Wavelength w) {
		// Absolute values let a fit drive a parameter negative without changing the model's sign
		// conventions.
		double Eg = Math.abs(m_eg.getValue());
		double Einf = Math.abs(m_einf.getValue());
		double Eo = Math.abs(m_eo.getValue());
		double C = Math.abs(m_c.getValue());
		double A = Math.abs(m_a.getValue());
		double E = w.getValue(Wavelength.EV);
		double Ep = Math.abs(m_ep.getValue());
        double Et = Math.abs(m_et.getValue());
		double Eu = Math.abs(m_Eu.getValue());
		return calcCLU(Eg, Einf, Eo, C, A, Ep, Et, Eu, E);
	}

	/**
	 * Cody-Lorentz result with an exponential Urbach tail below Et added to k
	 * and its Kramers-Kronig contribution added to n.
	 */
	protected OptCnst calcCLU(double Eg, double Einf, double Eo, double C, double A, double Ep, double Et,
			double Eu, double E) {
		// Result slot 1 holds n (getValue1) and k (getValue2).
		OptCnst oc = super.calcCL(Eg, Einf, Eo, C, A, Ep, Et, E);
          double E2 = E*E;
          double kU = 0;
          // Below Et, k is the Cody-Lorentz product at Et, L(Et)=A·Eo·C·Et/((Et²−Eo²)²+C²Et²)
          // times G(Et)=(Et−Eg)²/((Et−Eg)²+Ep²), scaled by Et·exp((E−Et)/Eu)/E. At E=Et this
          // reduces to G·L, so k stays continuous; at E=Et−Eu it drops to about 0.368·Et·G·L/E.
          if (E <= Et) {
                kU =  A * Eo * C * Et / ((Et * Et - Eo * Eo) * (Et * Et - Eo *
                    Eo) + C * C * Et * Et);
                kU =  Et * kU * (Et - Eg) * (Et - Eg) / ( (Et - Eg) * (Et - Eg) + Ep * Ep);
                  kU = (kU * Math.exp( (E - Et) / Eu)) / E;
          }
          else {
              // Above Et the Cody-Lorentz k is kept unchanged.
              kU=oc.getValue2(1);
          }
          double IU = 0;
          try {
            // Away from E=Et, exponential-integral terms are used. Close to E=Et the argument
            // (E−Et)/Eu tends to zero, so a separate expression with the Euler–Mascheroni constant
            // 0.57721566 is used instead.
            if (Math.abs(E-Et)>Constants.DIFF)
                IU = (Gamma.incompleteGamma(0.0,(E - Et) / Eu) - Gamma.incompleteGamma(0.0,-(E / Eu))) * Math.exp( -((E - Et) / Eu));
            else IU=(Et - Eg)*(Et - Eg) / ( (Et - Eg) * (Et - Eg) + Ep * Ep)*A*Eo * C * Et / ((Et * Et - Eo * Eo) * (Et * Et - Eo *
                  Eo) + C * C * Et * Et)/Math.PI*(0.57721566-Math.log(Eu)-Gamma.incompleteGamma(0.0,-Et/Eu));
            // Subtracts the mirrored term at −E, built from (E+Et)/Eu, so the tail contribution to
            // n is odd in energy.
            IU = IU - (Gamma.incompleteGamma(0.0,(E + Et) / Eu) - Gamma.incompleteGamma(0.0,(E / Eu))) * Math.exp( -( (E + Et) / Eu));
            // Same prefactor Et·L(Et)·G(Et) as the k tail, divided by π·E.
            IU = IU *  ( (Et * A * Eo * C * Et / ( (Et * Et - Eo * Eo) * (Et * Et -
                    Eo * Eo) + C * C * Et * Et)) *
                  ( (Et - Eg) * (Et - Eg) / ( (Et - Eg) * (Et - Eg) + Ep * Ep)) /
                  (Math.PI * E));
          } catch (ArithmeticException e) {
              // On an exception, IU keeps whatever value it had before the failing step, which is
              // 0 if the first step failed.
              logger.error("Problem with the Urbach tail", e);
          }
          catch(Exception e) {
            logger.error("Problem with the Urbach tail",e);
          }
        // A non-finite IU is only logged; it is still added to n below.
        if (Double.isNaN(IU)||IU==Double.NEGATIVE_INFINITY||IU==Double.POSITIVE_INFINITY)
            logger.error("Problem with Urbach tail calculation IU= "+IU);
        // n gains the tail term, while k is replaced outright by kU.
        oc.setValue(1,oc.getValue1(1)+IU,kU);
		return oc;
	}

	/**
	 * getFormulaImage
	 *
	 * @return ImageIcon
	 */
	public ImageIcon getFormulaImage() {
		return formulaImage;
	}

	/**
	 * getMaterialType
	 *
	 * @return String
	 */
	public String getMaterialType() {
		return "Cody-Lorentz-Urbach Oscilator";
	}

    public void setEu(double Eu){
        if (m_Eu.getSignDigit()!=4)
            m_Eu.setSignDigit(4);
        m_Eu.setValue(Eu);
    }
    public void setEt(double Et){
        if (m_et.getSignDigit()!=3)
            m_et.setSignDigit(3);
        m_et.setValue(Et);
  }

	/**
	 * getParameter
	 *
	 * @param t int
	 * @return Parameter
	 */
	public Parameter getParameter(int t) {
		// Eu and Et are resolved here; every other index is delegated to the superclass.
		Parameter p=null;
		if (t == Eu)
			p = m_Eu;
        else if (t==Et)
            p=m_et;
        else p=super.getParameter(t);
		return p;
	}
    public String getParameterName(int i,int sign){
        // The sign argument is not used; an index above 7 falls outside the names array.
        return ParameterNames[i];
      }

	/**
	 * clone
	 *
	 * @throws CloneNotSupportedException
	 * @return Object
	 */
	public Object clone() throws CloneNotSupportedException {
		CodyLorentzUrbach clu = (CodyLorentzUrbach) super.clone();
		// The clone gets its own Eu parameter, so fitting the copy's Eu does not alter this
		// instance's.
		clu.m_Eu = (Parameter) m_Eu.clone();
		return clu;
	}

	/**
	 * getAllParameters
	 *
	 * @return Collection
	 */
	protected Collection getAllParameters() {
		Collection parlist = super.getAllParameters();
        // Appended after the superclass list, Et then Eu, which matches the indices
        // changeParameter uses.
        parlist.add(m_et);
		parlist.add(m_Eu);
		return parlist;
	}

    public int getNumParameters(){
        // Two extra parameters, Et and Eu.
        return super.getNumParameters()+2;
    }
    /**
     * changeParameter
     *
     * @param p Parameter
     * @param i int
     * @return boolean
     */
    public boolean changeParameter(Parameter p, int i) {
      boolean rez = true;
      // With n superclass parameters, index n replaces Et and n+1 replaces Eu; larger indices
      // change nothing yet still return true.
      if (i < super.getNumParameters()) {
          rez=super.changeParameter(p,i);
      }

      else if (i < getNumParameters()) {
          if (i == super.getNumParameters()) {
            m_et = p;
          }
          if (i == super.getNumParameters() + 1) {
              m_Eu = p;
          }
      }
      return rez;
    }

	/**
	 * getCalcParameters
	 *
	 * @return ArrayList
	 */
	public ArrayList getCalcParameters(){
		ArrayList al=super.getCalcParameters();
        // Only parameters flagged for calculation are returned, Et before Eu.
        if (m_et.isCalculate())
            al.add(m_et);
		if (m_Eu.isCalculate())
			al.add(m_Eu);
		return al;
	}

    public boolean hasCalcParameters(){
        boolean b=super.hasCalcParameters();
    	if (!b&&(m_Eu.isCalculate()||m_et.isCalculate()))
    	    b=true;
        return b;
    }
	/**
	 * getAggregateError
	 *
	 * @param pars String[]
	 * @param prerr double[]
	 * @param w Wavelength
	 * @param type_error int
	 * @return double[]
	 */
	public double[] getAggregateError(String[] pars, double[] prerr, Wavelength w, int type_error) {
		double err[]=super.getAggregateError(pars,prerr,w,type_error);
        int idx=-1;
        // A parameter contributes only when its name appears in pars; its prior error is read from
        // prerr at the same index, and calOC is re-evaluated for each such parameter.
        if ((idx=UtilsLeo.containString(pars, m_et.getName()))>=0) {
            getPropagatedError(err, m_et, prerr[idx], type_error, w, calOC(w));
          }
		if ((idx = UtilsLeo.containString(pars, m_Eu.getName())) >= 0) {
			getPropagatedError(err, m_Eu, prerr[idx], type_error, w, calOC(w));
		}
		return err;
	}

    /**
     * exportText
     *
     * @param buf StringBuffer
     */
    public void exportText(StringBuffer buf) {
        super.exportText(buf);
        // Written as name=value pairs ended by the separator; importText looks them up again by
        // the same names.
        buf.append(m_et.getName() + "=");
        buf.append(m_et.getDisplayValue());
        buf.append(Constants.SEPARATOR);
        buf.append(m_Eu.getName() + "=");
        buf.append(m_Eu.getDisplayValue());
        buf.append(Constants.SEPARATOR);
    }
	/**
	 * importText
	 *
	 * @param props Properties
	 * @return boolean
	 */
	public boolean importText(Properties props) {
		boolean rez=true;
		try {
            rez = super.importText(props);
            // Any exception marks the import as failed; if Et fails, Eu is not read.
            m_et.setValue(UtilsLeo.stringToDouble(props.getProperty(m_et.getName())));
            m_Eu.setValue(UtilsLeo.stringToDouble(props.getProperty(m_Eu.getName())));
        } catch (Exception e) {
			rez = false;
			logger.error("Problem import text data for Cody Lorentz Urbach material", e);
		}
		return rez;
	}

    /**
     * exportXML
     *
     * @return Element
     */
    public Element exportXML() {
        Element el=super.exportXML();
        el.addContent(m_et.exportXML());
        el.addContent(m_Eu.exportXML());
        return el;
    }

    public boolean importXML(Element e) {
        boolean rez=super.importXML(e);
        try {
         // Only children named "parameter" whose trimmed "name" text matches Et or Eu are applied;
         // a missing or empty list returns false.
         List list = e.getChildren("parameter");
          if (list!=null&&!list.isEmpty()) {
              for (Iterator it=list.iterator(); it.hasNext(); ) {
                  Element e1 = (Element)it.next();
                  if (m_et.getName().equals(e1.getChildTextTrim("name")))
                    m_et.importXML(e1);
                  if (m_Eu.getName().equals(e1.getChildTextTrim("name")))
                    m_Eu.importXML(e1);
              }



          }
          else rez=false;
        }
        catch (Exception ex) {
        	rez=false;
        	logger.error("Problem importing...",ex);
          }
        return rez;
    }

    public static void main(String[] args) {
        Handler.instance().configureLog();
        // The wavelength in nm comes from the first argument; the n and k from the default
        // Cody-Lorentz-Urbach and Cody-Lorentz models are logged at result index 3 so the two can
        // be compared.
        double lambda=UtilsLeo.stringToDouble(args[0]);
        Wavelength w=new Wavelength(Wavelength.NM,lambda);
        logger.info("Start calculation n,k for wl= "+lambda+" nm");
        OptCnst oc=new CodyLorentzUrbach().calOC(w);
        logger.info("Calculated results for Cody Lorentz Urbach: n= "+oc.getValue1(3)+" k= "+oc.getValue2(3));
        oc=new CodyLorentz().calOC(w);
        logger.info("Calculated results for Cody Lorentz: n= "+oc.getValue1(3)+" k= "+oc.getValue2(3));
      }

}
