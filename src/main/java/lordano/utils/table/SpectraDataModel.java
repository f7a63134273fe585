package lordano.utils.table;

import java.util.ArrayList;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.VariableInter;
import lordano.utils.UtilsLeo;

/**
 * One parameter (Psi, Delta, R, ...) of one ElliSpectrum as a chart series: x is the spectrum's
 * variable (wavelength or angle) in the current unit, y the parameter value as the measurement
 * table shows it (degrees for Psi/Delta, the raw value for cos/tan, the stored value otherwise).
 */
public class SpectraDataModel extends AbstractSpecDataModel {

	private static Category logger = Category.getInstance(SpectraDataModel.class.getName());

	private ElliSpectrum m_spectrum;
	private String m_param;
	private int m_paramType;
	private int m_specType;
	private String m_seriesId;

	/**
	 * @param spectrum the spectrum the points come from
	 * @param param the parameter label (ElliDerivConstants)
	 * @param specType SIMULATION, CALCULATION, MEASUREMENT, BATCH_CALCULATION
	 * @param seriesId unique name of the series in its chart
	 */
	public SpectraDataModel(ElliSpectrum spectrum, String param, int specType, String seriesId) {
		super();
		m_spectrum = spectrum;
		m_param = param;
		m_paramType = ElliDerivConstants.convertType(param);
		m_specType = specType;
		m_seriesId = seriesId;
		m_specName = seriesId;
		m_unit = 1;
		if (spectrum.getSize() > 0) {
			try {
				m_unit = spectrum.getVarObject(0).getDefaultUnit();
			}
			catch (Exception e) {
				logger.warn("No default unit for the variable, the second unit is used");
			}
		}
		loadData();
	}

	private void loadData() {
		int size = m_spectrum.getSize();
		ArrayList xs = new ArrayList(size);
		ArrayList ys = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			Double y = valueAt(i);
			if (y == null)
				continue;
			xs.add(new Double(m_spectrum.getVarObject(i).getValue1(m_unit)));
			ys.add(y);
		}
		m_dataX = (Double[]) xs.toArray(new Double[xs.size()]);
		m_dataY = (Double[]) ys.toArray(new Double[ys.size()]);
		// energy and wave number run opposite to the wavelength
		if (m_dataX.length > 1 && m_dataX[0].doubleValue() > m_dataX[m_dataX.length - 1].doubleValue())
			reverseXOrder();
	}

	private Double valueAt(int index) {
		VariableInter var = m_spectrum.getValueObject(index);
		ElliParameter value = var == null ? null : var.getValue(m_paramType);
		if (value == null)
			return null;
		double v = ElliDerivConstants.parameterOfType(m_paramType, -4) ? value.getValue2(100) : value
				.getValue2();
		if (Double.isNaN(v) || Double.isInfinite(v))
			return null;
		return new Double(v);
	}

	/**
	 * The wavelengths of the spectrum: every point's wavelength for a wavelength spectrum, the one
	 * fixed wavelength for an angle spectrum.
	 */
	public ArrayList getAllWavelengths() {
		return m_spectrum.getAllWavelengths();
	}

	public String getDisplayXValue(int index) {
		return UtilsLeo.trimDoubleToString(m_dataX[index].doubleValue(), getSignDigits("x"));
	}

	public String getDisplayYValue(int index) {
		return UtilsLeo.trimDoubleToString(m_dataY[index].doubleValue(), getSignDigits("y"));
	}

	public boolean isSensitivity() {
		return m_spectrum.isSensitivity;
	}

	public String getShortSignature() {
		return m_seriesId + PostFix[m_specType];
	}

	public String getParamName() {
		return m_param;
	}

	public String getDisplayXName() {
		String name = getXName();
		if (m_spectrum.getSize() > 0)
			name += ", " + m_spectrum.getVarObject(0).getLabel(m_unit);
		return name;
	}

	public String getDisplayYName() {
		return ElliDerivConstants.getMatchingDisplayLabel(m_param);
	}

	public String getXName() {
		return m_spectrum.m_type;
	}

	public void setUnit(int unit) {
		if (unit == m_unit)
			return;
		m_unit = unit;
		loadData();
	}

	public int getSpecType() {
		return m_specType;
	}

	public String getSeriesId() {
		return m_seriesId;
	}

	public int getSignDigits(String coord) {
		if ("x".equals(coord)) {
			if (m_spectrum.getSize() == 0)
				return 2;
			ParameterInter var = m_spectrum.getVarObject(0);
			return var.getSDigit(m_unit);
		}
		if (ElliDerivConstants.parameterOfType(m_paramType, -2))
			return 2;
		if (ElliDerivConstants.parameterOfType(m_paramType, -3))
			return 3;
		return 4;
	}
}
