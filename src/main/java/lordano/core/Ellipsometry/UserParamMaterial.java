package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;

/**
 * manages material defined with user parameters, not a real optical
 * material<br>
 * Parameters that describe the material are stored in a Parameter array
 * (m_param)<br>
 */
public abstract class UserParamMaterial extends ParamMaterialBase implements
		Cloneable {
	/**
	 * logging category
	 */
	private static Category logger = Category.getInstance(
			"lordano.core.Ellipsometry.UserParamMaterial");

	/**
	 * a constructor
	 * @param numberAlpha number of parameters, must be positive
	 */
	public UserParamMaterial(int numberAlpha) throws LordaNoException {

		// Zero is rejected here, so this constructor never builds an empty parameter set.
		if (numberAlpha <= 0)
			throw (new LordaNoException(
					"Invalid argument in UserParamMaterial class constructor",
					"Number of parameters should positive", "fatal error"));

		String[] names = new String[numberAlpha];
		double[] values = new double[numberAlpha];

		// init to some arbitary values
		for (int i = 0; i < numberAlpha; i++) {
			// Example: numberAlpha 3 gives P0, P1 and P2, each with value 1.0.
			names[i] = "P" + String.valueOf(i);
			values[i] = 1.;
		}
		initParameters(names, values);
	}

	/**
	 * a constructor
	 * @param names array of names
	 * @param values array of values
	 */
	public UserParamMaterial(String[] names, double[] values)
		throws LordaNoException {

		initParameters(names, values);
	}

	/**
	 * initialize parameters
	 * @param names array of names
	 * @param values array of values
	 */
	protected void initParameters(String[] names, double[] values) {

		// Null or mismatched arrays are shown to the user, logged and then thrown, and m_param
		// keeps its previous contents. Two empty arrays pass this check and leave zero parameters.
		if (names == null || values == null || names.length != values.length) {
		    String[] processingError = new String[3];
		    processingError[0] = "Problem in Custom Material constructor";
		    processingError[1] = "Names and values array lengths should match";
		    processingError[2] = "Please correct your code and try again";

			Handler.instance().popMessage(processingError,
					"Custom Material problem", "error");
			logger.error( "Names and values array lengths should match");

			throw new LordaNoException(
					"Problem in Custom Material constructor",
					"Names and values array lengths should match",
					"Fatal error");
		} else {

			m_param = new Parameter[values.length];
			for (int i = 0; i < values.length; i++) {
				m_param[i] = new Parameter(names[i]);
				m_param[i].setValue(values[i]);
				// Every parameter starts with 4 significant digits, whatever its value.
				m_param[i].setSignDigit(4);
			}
		}
	}

	/**
	 * In User Defined Material we don't have a generic formula icon
	 * - so just return null
	 */
	public ImageIcon getFormulaImage() {
		return null;
	}

	/**
	 * propagate error from alpha to n and k
	 * @param aNameAlpha names of parameters
	 * @param aError errors to apply
	 * @param wl wavelength
	 * @return array of resulting errors (n_err, k_err)
	 */
	public double[] getAggregateError(String[] aNameAlpha, double[] aError,
			Wavelength wl, int anUnit) {

		// The optical constants are computed once at this wavelength and shared by every
		// propagation call below.
		OptCnst t = calOC(wl);
		double[] aggregate = { 0., 0. };

		// If more names are given than there are parameters, nothing is propagated and {0, 0} is
		// returned. aError[i] must belong to aNameAlpha[i]. Names that match no parameter are
		// ignored, and every parameter with a matching name receives the error.
		if (aNameAlpha != null && aNameAlpha.length <= m_param.length) {
			for (int i = 0; i < aNameAlpha.length; i++) {

				for (int j = 0; j < m_param.length; j++)
					if (aNameAlpha[i].equals(m_param[j].getName()))
						super.getPropagatedError(aggregate, m_param[j], aError[i], anUnit,
								wl, t);
			}
		}

		return aggregate;
	}

	/**
	 * get both Parameters and displayed Optical Constants
	 * @return a collection of ParameterInter
	 */
	@SuppressWarnings("unchecked")
	protected Collection getAllParameters() {

		List list = Arrays.asList(m_param);
		super.appendDisplayedOC(list);
		return list;
	}

	/**
	 * List User Defined Material parameters and calculated optical constants
	 * @return an enumeration of parameters
	 */
	@SuppressWarnings("unchecked")
	public Enumeration parameters() {
		return Collections.enumeration(getAllParameters());
	}

	/**
	 * number of user parameters
	 * @return number of parameters
	 */
	public int getNumParameters() {
		return m_param.length;
	}

	/**
	 * replace the parameter at the given position
	 * @param p parameter
	 * @param index position to be changed
	 * @return true on sucess
	 */
	public boolean changeParameter(Parameter p, int index) {
		boolean flag = false;

		// An out-of-range index leaves the array untouched and returns false.
		if (index >= 0 && index < m_param.length) {
			m_param[index] = p;
			flag = true;
		}
		return flag;
	}

	/**
	 * hasCalcParameters
	 * @return true it we have at least one calculated parameter
	 */
	public boolean hasCalcParameters() {
		boolean flag = false;

		for (int i = 0; i < m_param.length; i++)
			if (m_param[i].isCalculate()) {
				flag = true;
				break;
			}
		return flag;
	}

	/**
	 * Get calculatable parameters of this parameterized optical constants
	 * @return new Array of calculatable ParametersInters
	 */
	public ArrayList getCalcParameters() {
		// The list is new on each call but holds the material's own Parameter objects, so edits
		// through it reach this material.
		ArrayList ans = new ArrayList();

		for (int i = 0; i < m_param.length; i++) {
			if (m_param[i].isCalculate()) {
				ans.add(m_param[i]);
			}
		}

		return ans;
	}

	/**
	 * get material name
	 * @return "Custom Material"
	 */
	public String getMaterialType() {
		return "Custom Material";
	}

	/**
	 * getDisplayValue
	 * @param row row index
	 * @param col column index
	 * @return parameter's value in String form
	 */
	public String getDisplayValue(int row, int col) {
		Parameter p = getParameterAt(row);
		return p != null ? p.getDisplayValue() : "null";
	}

	/**
	 * getParameterAt by linear index
	 * @param index index position to be retrieved
	 * @return parameter if found one
	 */
	private Parameter getParameterAt(int index) {
		// col is not used; a row at or past the parameter count gives null, which callers display
		// as "null".
		return index < m_param.length ? m_param[index] : null;
	}

	/**
	 * get parameterAt index
	 * @param row row index
	 * @param col column index
	 * @return parameter's name in String form
	 */
	public String getParameterName(int row, int col) {
		Parameter p = getParameterAt(row);
		return p != null ? p.getName() : "null";
	}

	/**
	 * @see ParamMaterialBase
	 */
	@SuppressWarnings("unused")
	protected static int m_defaultWavelengthUnit = Wavelength.NM;

	/**
	 * @see ParamMaterialBase
	 */
	public Object clone () throws CloneNotSupportedException	{

	    UserParamMaterial cobj = (UserParamMaterial) super.clone();
		if (m_param != null) {
		    // give the copy its own array so the original keeps its parameters
		    cobj.m_param = new Parameter[m_param.length];
		    for (int i=0; i < m_param.length; i++) {
                // Each Parameter is cloned too, so changing a value in the copy leaves the
                // original material unchanged.
                cobj.m_param[i] = (Parameter) m_param[i].clone();
		    }
		}
	    return cobj;
	}

	/**
	 * array of user parameters associated with this material
	 */
	protected Parameter m_param[];
}
