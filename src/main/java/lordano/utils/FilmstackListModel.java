package lordano.utils;

import java.util.ArrayList;
import java.util.List;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.pse.ResultsConditions;

/**
 * List of the parameters of a filmstack, shown as labels with the parameter names.
 * Type 1 lists the calculated parameters, type 2 the displayed parameters.
 * A label is checked when the result conditions hold a variable of that parameter.
 */
public class FilmstackListModel extends LordanoListModel {

	public static final int CALCULATED = 1;
	public static final int DISPLAYED = 2;

	private FilmStack m_flm;
	private int m_type;
	private ResultsConditions m_conditions;
	/** Parameters in the order of the rows */
	private List m_params = new ArrayList();

	public FilmstackListModel(int type) {
		this(null, type);
	}

	public FilmstackListModel(FilmStack flm, int type) {
		super();
		m_type = type;
		m_flm = flm;
		updateData();
	}

	public void setFilmstack(FilmStack flm) {
		m_flm = flm;
		updateData();
	}

	public void setResultConditions(ResultsConditions cond) {
		m_conditions = cond;
		updateData();
	}

	/**
	 * Parameter shown in the row, null outside the list.
	 */
	public Parameter getParameter(int index) {
		if (index < 0 || index >= m_params.size()) {
			return null;
		}
		return (Parameter) m_params.get(index);
	}

	/**
	 * Rebuilds the rows from the current flags of the filmstack parameters.
	 */
	public void updateData() {
		clear();
		m_params = new ArrayList();
		if (m_flm == null) {
			return;
		}
		List params = (m_type == DISPLAYED) ? m_flm.getDisplayedParameters() : m_flm.getCalcParameters();
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.size(); i++) {
			Parameter p = (Parameter) params.get(i);
			m_params.add(p);
			boolean isVariable = m_conditions != null && m_conditions.getVariable(p.getName()) != null;
			addElement(createLabel(p.getName(), isVariable));
		}
	}
}
