package lordano.utils.chart;

import java.util.Vector;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Math.Variable;

/**
 * 3D plot source of a sensitivity, d(quantity)/d(sensVar), over two swept variables. The spectra
 * are sensitivity spectra, whose values are the derivatives of the quantity.
 */
public class SensPlotSource3D extends ElliPlotSource3D {
	public SensPlotSource3D(Vector spectra, int unit1, int unit2, int type, String displayLabel,
			String item, String chartTitle, final Variable sensVar) {
		super(spectra, unit1, unit2, type, displayLabel, item, chartTitle);
		int t = ElliDerivConstants.convertType(item);
		String name = t == -1 ? item : ElliDerivConstants.Short_Label[t];
		m_zTitle = "d(" + name + ")/d(" + sensVar.getName() + ")";
		m_tabTitle = item + " sensitivity to " + sensVar.getName();
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
