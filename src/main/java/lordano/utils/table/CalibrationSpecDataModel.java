/*
 * Turns a list of CalibrationPt points into X/Y arrays for a spectrum: X is each point's value 2,
 * and Y depends on the series id. For the "Counts" series, Y is count 1 minus count 0; for any
 * other series it is value 3. The display methods format these arrays with a digit count set by
 * the wavelength unit or the series.
 */
package lordano.utils.table;

import java.util.List;

import lordano.core.Ellipsometry.Wavelength;
import lordano.io.CalibrationPt;
import lordano.utils.UtilsLeo;

public class CalibrationSpecDataModel extends AbstractSpecDataModel {

	public static final String COUNTS = "Counts";

	/**
	 * Chooses the Y source, the Y label, the decimal places and the short signature.
	 */
	String seriesId;

	public CalibrationSpecDataModel(List data, String id) {

		super();

		this.seriesId = id;

		m_unit = Wavelength.NM;

		loadData(data);

	}

	/**
	 * Every element of the list must be a CalibrationPt, because of the cast; the arrays are sized
	 * to the list.
	 */
	private void loadData(List data) {

		int size = data.size();

		m_dataX = new Double[size];
		m_dataY = new Double[size];

		CalibrationPt pt = null;

		for (int i = 0; i < size; i++) {

			pt = (CalibrationPt)data.get(i);

			m_dataX[i] = new Double(pt.getValue(2));

			// For example, count 1 = 1500 and count 0 = 200 give Y = 1300.
			if (seriesId.equals(COUNTS))
				m_dataY[i] = new Double(pt.getCount(1) -
					pt.getCount(0));
			else
				m_dataY[i] = new Double(pt.getValue(3));

		}

	}

	public String getDisplayXName() {

		return "Wavelength, " + Wavelength.Label[m_unit];

	}

	public String getDisplayXValue(int idx) {

		return UtilsLeo.trimDoubleToString(m_dataX[idx], Wavelength.getSignDigit(m_unit));

	}

	public String getDisplayYName() {

		String name = seriesId;

		if (seriesId.equals(COUNTS))
			name = "Measurement counts";

		return name;
	}

	public String getDisplayYValue(int idx) {

		String val = "";

		// Counts show no decimals and other series show 2, matching getSignDigits.
		if (seriesId.equals(COUNTS))
			val = UtilsLeo.trimDoubleToString(m_dataY[idx], 0);
		else
			val = UtilsLeo.trimDoubleToString(m_dataY[idx], 2);

		return val;
	}

	public String getParamName() {

		return Label[CALIBRATION];
	}

	public String getSeriesId() {
		return seriesId;
	}

	public String getShortSignature() {

		return seriesId + PostFix[CALIBRATION];
	}

	public int getSignDigits(String dim) {
	// The X axis always corrsponds to the wavelength
		int res = 0;
		if (dim.equals("x"))
			res = Wavelength.getSignDigit(m_unit);
		else {
			if (!seriesId.equals(COUNTS))
				res = 2;
		}
			
		return res;
	}

	public int getSpecType() {

		// CALIBRATION is the same index used with Label and PostFix above.
		return CALIBRATION;
	}

	public String getXName() {
		return "Wavelength";
	}

	public boolean isSensitivity() {

		return false;
	}

	/**
	 * Only m_unit changes, so m_dataX keeps its values and only the labels and digit counts follow
	 * the new unit.
	 */
	public void setUnit(int unit) {

		m_unit = unit;
	}

}
