package lordano.utils.chart;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;

/**
 * 3D plot source of one simulated quantity over two swept variables. The spectra vector holds one
 * spectrum per step of the second variable (each tagged with its fixed variable value); the
 * points of a spectrum run over the first variable. X is the first variable, Y the second, Z the
 * quantity (ElliVariable index type) in its display unit.
 */
public class ElliPlotSource3D extends MapPlotSource {
	private static Category log = Category.getInstance(ElliPlotSource3D.class.getName());

	protected String m_item;
	protected String m_displayLabel;

	/**
	 * @param spectra one ElliSpectrum per second-variable step
	 * @param unit1 unit of the first (spectrum) variable
	 * @param unit2 unit of the second (fixed) variable
	 * @param type ElliVariable index of the quantity
	 * @param displayLabel quantity with its unit, e.g. "R (%)"
	 * @param item label of the quantity, e.g. "Reflectance"
	 * @param chartTitle title of the plot
	 */
	public ElliPlotSource3D(Vector spectra, int unit1, int unit2, int type, String displayLabel,
			String item, String chartTitle) {
		m_item = item;
		m_displayLabel = displayLabel;
		m_units = new int[] {unit1, unit2, type};
		m_chartTitle = chartTitle;

		int ny = spectra.size();
		final double[] yv = new double[ny];
		for (int j = 0; j < ny; j++)
			yv[j] = ((ElliSpectrum) spectra.elementAt(j)).getFixedVarValue().getValue1(unit2);
		ElliSpectrum first = (ElliSpectrum) spectra.firstElement();
		int nx = first.getSize();
		for (int j = 1; j < ny; j++)
			nx = Math.min(nx, ((ElliSpectrum) spectra.elementAt(j)).getSize());
		final double[] xv = new double[nx];
		for (int i = 0; i < nx; i++)
			xv[i] = first.getVarObject(i).getValue1(unit1);

		// Both axes ascending, whatever order the sweep ran in.
		Integer[] xi = order(xv);
		Integer[] yi = order(yv);
		m_values = new double[nx][ny];
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				ElliSpectrum s = (ElliSpectrum) spectra.elementAt(yi[j].intValue());
				ElliParameter p = s.getValueObject(xi[i].intValue()).getValue(type);
				if (p == null) {
					log.warn("No " + item + " value at point " + xi[i] + " of step " + yi[j]);
					m_values[i][j] = Double.NaN;
				} else
					m_values[i][j] = p.getValue2();
			}
		}
		m_xRange = new double[] {nx > 0 ? xv[xi[0].intValue()] : 0, nx > 0 ? xv[xi[nx - 1].intValue()] : 0};
		m_yRange = new double[] {ny > 0 ? yv[yi[0].intValue()] : 0, ny > 0 ? yv[yi[ny - 1].intValue()] : 0};

		ParameterInter xVar = first.getVarObject(0);
		ParameterInter yVar = first.getFixedVarValue();
		m_xType = simpleName(xVar);
		m_yType = simpleName(yVar);
		m_xTitle = first.m_type + " (" + xVar.getLabel(unit1) + ")";
		String yName = first.getFixedVarType() != null ? first.getFixedVarType() : m_yType;
		m_yTitle = yName + " (" + yVar.getLabel(unit2) + ")";
		m_zTitle = displayLabel;
		m_tabTitle = item + " vs " + first.m_type + " and " + yName;
	}

	private static String simpleName(Object o) {
		String n = o.getClass().getName();
		return n.substring(n.lastIndexOf('.') + 1);
	}

	/** Indices of the values in ascending value order. */
	private static Integer[] order(final double[] v) {
		Integer[] idx = new Integer[v.length];
		for (int i = 0; i < v.length; i++)
			idx[i] = new Integer(i);
		Arrays.sort(idx, new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(v[((Integer) a).intValue()], v[((Integer) b).intValue()]);
			}
		});
		return idx;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
