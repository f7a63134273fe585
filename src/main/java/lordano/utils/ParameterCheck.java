package lordano.utils;

import java.util.List;
import java.util.Vector;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;

/**
 * Checks the calculated parameters against the measured data: an optical constant
 * taken at one wavelength ("N@6328", wavelength in Angstrom) can only be fitted when
 * a measured point exists at that wavelength (within the wavelength tolerance).
 */
public class ParameterCheck {

	private List m_params;
	private ElliPt[] m_points;

	public ParameterCheck(List calcParameters, ElliPt[] dataPoints, FilmStack flm) {
		m_params = calcParameters;
		// the filmstack is not needed: the wavelength is part of the parameter name
		m_points = dataPoints;
	}

	/**
	 * @return the parameters with no measured point at their wavelength, or null when all are consistent
	 */
	public Vector checkParamConsistency() {
		if (m_params == null) {
			return null;
		}
		Vector invalid = new Vector();
		for (int i = 0; i < m_params.size(); i++) {
			Parameter p = (Parameter) m_params.get(i);
			Wavelength wl = wavelengthOf(p.getName());
			if (wl != null && !hasPointAt(wl)) {
				invalid.addElement(p);
			}
		}
		return invalid.isEmpty() ? null : invalid;
	}

	private boolean hasPointAt(Wavelength wl) {
		if (m_points == null) {
			return false;
		}
		for (int i = 0; i < m_points.length; i++) {
			if (m_points[i] != null && wl.equals(m_points[i].getWavelength())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wavelength written after '@' in the name, null for a name without one.
	 * Trailing unit letters are ignored.
	 */
	static Wavelength wavelengthOf(String name) {
		int at = (name == null) ? -1 : name.indexOf('@');
		if (at == -1) {
			return null;
		}
		String num = name.substring(at + 1).trim().replace(',', '.');
		int end = num.length();
		while (end > 0 && !Character.isDigit(num.charAt(end - 1))) {
			end--;
		}
		try {
			return new Wavelength(Wavelength.ANGSTROM, Double.parseDouble(num.substring(0, end)));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
