package lordano.ui.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Math.FilterWindow;
import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;
import lordano.ui.dialog.CompareDataPanel;
import lordano.ui.dialog.CompareDataPlotDialog;
import lordano.ui.dialog.MeasTablePanel;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.SimulationChartableModel2D;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.chart.SpectraChartDataModel2D;
import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.CalibrationSpecDataModel;
import lordano.utils.table.SpectraDataModel;
import lordano.utils.table.SpectraDataProcessModel;
import lt.monarch.chart.SimpleHotSpotMap;

/**
 * Owns the spectra comparison charts: one chart per displayed parameter (Psi, Delta, R...), one
 * series per spectrum. There are two chart sets: the main window's (shown in the MeasTablePanel,
 * one data set at a time) and the compare set (shown in CompareDataPlotDialog, records
 * accumulate). setMainWindowVersion(true) sends the next addCompareSpectra (and a
 * clearChartsData before it) to the main window; after that add, data goes to the compare set
 * again.
 */
public class CompareDataCntl {

	private static Category logger = Category.getInstance(CompareDataCntl.class.getName());

	/** Titles of the data sources, by type code 0 simulation, 1 calculation, 2 measurement, 3 batch. */
	public static final String[] TYPE_LABEL = {"Simulations", "Calculations", "Measurements",
			"Batch Results"};

	private static CompareDataCntl sharedInstance;

	/** The charts of one display and the data behind them. */
	private static class ChartSet {
		/** chart name -> Spectra2DChart, in the order of creation */
		LinkedHashMap charts = new LinkedHashMap();
		/** chart name -> ArrayList of AbstractSpecDataModel drawn in it */
		HashMap chartModels = new HashMap();
		/** record name -> ArrayList of the models made from it */
		LinkedHashMap records = new LinkedHashMap();
		/** combined chart name -> String[] {first, second} chart names */
		HashMap combined = new HashMap();
		/** record name -> models of a record taken out by removeCompareSpectra, still plotted */
		HashMap removed = new HashMap();
	}

	private ChartSet m_main = new ChartSet();
	private ChartSet m_compare = new ChartSet();
	private boolean m_mainWindow = false;
	private MeasTablePanel m_mesPanel;

	private CompareDataPlotDialog m_plotDialog;
	private CompareDataPanel m_comparePanel;
	private JPanel m_centerPanel;
	private JTabbedPane m_tabs;
	private JPanel m_calcPanel;

	private CompareDataCntl() {
	}

	public static synchronized CompareDataCntl instance() {
		if (sharedInstance == null)
			sharedInstance = new CompareDataCntl();
		return sharedInstance;
	}

	/** true: the next data goes to the main window's measurement panel. */
	public void setMainWindowVersion(boolean main) {
		m_mainWindow = main;
	}

	public void setMesPanel(MeasTablePanel panel) {
		m_mesPanel = panel;
	}

	private ChartSet current() {
		return m_mainWindow ? m_main : m_compare;
	}

	/** Removes every chart and record of the current set, from the display too. */
	public void clearChartsData() {
		clear(current());
	}

	private void clear(ChartSet set) {
		String[] names = namesOf(set);
		for (int i = 0; i < names.length; i++)
			show(set, names[i], null);
		set.charts.clear();
		set.chartModels.clear();
		set.records.clear();
		set.combined.clear();
		set.removed.clear();
	}

	//-------------------------------------------------------------------------------------------
	// adding data

	/**
	 * Adds data as chart series.
	 * @param data Cache.SpectraSet (type 0), Cache.ResultsSet (1, measured and calculated),
	 * ElliSpectrum[] (2), Statistics (3, batch results) or a List of CalibrationPt (9)
	 * @param name record name (the key for removeCompareSpectra); the calibration label for type 9
	 */
	public void addCompareSpectra(final Object data, final String name, final int type) {
		final boolean main = m_mainWindow;
		// the main window shows one data set at a time; the flag is for this call only
		m_mainWindow = false;
		if (SwingUtilities.isEventDispatchThread())
			addCompareSpectra(data, name, type, main);
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addCompareSpectra(data, name, type, main);
				}
			});
	}

	private void addCompareSpectra(Object data, String name, int type, boolean main) {
		if (data == null) {
			logger.warn("No data to display for " + name);
			return;
		}
		if (name == null)
			name = "";
		ChartSet set = main ? m_main : m_compare;
		if (main)
			clear(set);
		else if (set.records.containsKey(name))
			removeSeriesOf(set, (ArrayList) set.records.remove(name));
		ArrayList models;
		try {
			models = createModels(data, name, type);
		}
		catch (Exception e) {
			logger.error("Problem creating chart data of " + name + " (type " + type + ")", e);
			return;
		}
		set.records.put(name, models);
		ArrayList touched = new ArrayList();
		for (int i = 0; i < models.size(); i++) {
			AbstractSpecDataModel model = (AbstractSpecDataModel) models.get(i);
			String chartName = chartNameOf(model, name, type);
			ArrayList list = (ArrayList) set.chartModels.get(chartName);
			if (list == null) {
				list = new ArrayList();
				set.chartModels.put(chartName, list);
			}
			list.add(model);
			if (!touched.contains(chartName))
				touched.add(chartName);
		}
		if (!main && m_plotDialog == null)
			createPlotDialog(false);
		for (int i = 0; i < touched.size(); i++)
			rebuildChart(set, (String) touched.get(i));
		if (!main && !m_plotDialog.isVisible())
			m_plotDialog.setVisible(true);
	}

	private ArrayList createModels(Object data, String name, int type) {
		ArrayList models = new ArrayList();
		String prefix = name.length() == 0 ? "" : name + ": ";
		if (type == 9) {
			List list = (List) data;
			models.add(new CalibrationSpecDataModel(list, name));
			models.add(new CalibrationSpecDataModel(list, CalibrationSpecDataModel.COUNTS));
		}
		else if (type == 3) {
			addBatchModels(models, (Statistics) data, prefix);
		}
		else if (type == 1) {
			ElliSpectrum[] all = ((Cache.ResultsSet) data).getAllSpectra();
			for (int i = 0; i < all.length; i++) {
				boolean calc = "calc".equals(all[i].getID());
				// a calculated spectrum takes the parameters of the measured one after it
				ElliSpectrum paramSource = calc && i + 1 < all.length ? all[i + 1] : all[i];
				addSpectrumModels(models, all[i], paramsOf(paramSource),
						calc ? AbstractSpecDataModel.CALCULATION : AbstractSpecDataModel.MEASUREMENT, prefix);
			}
		}
		else if (type == 0) {
			Cache.SpectraSet simSet = (Cache.SpectraSet) data;
			ElliSpectrum spec = (ElliSpectrum) simSet.getSpectra().get("0");
			Vector params = simSet.getSelected();
			if (params == null || params.isEmpty())
				params = paramsOf(spec);
			int before = models.size();
			addSpectrumModels(models, spec, params, AbstractSpecDataModel.SIMULATION, prefix);
			for (int i = before; i < models.size(); i++)
				((AbstractSpecDataModel) models.get(i)).setUnit(simSet.getUnit());
		}
		else {
			ElliSpectrum[] spectra = (ElliSpectrum[]) data;
			for (int i = 0; i < spectra.length; i++)
				addSpectrumModels(models, spectra[i], paramsOf(spectra[i]),
						type == 2 ? AbstractSpecDataModel.MEASUREMENT : type, prefix);
		}
		return models;
	}

	/** The parameters shown for a spectrum: its selected parameters, else its value type. */
	private static Vector paramsOf(ElliSpectrum spec) {
		Vector params = new Vector();
		if (spec.getSelectParam() != null && !spec.getSelectParam().isEmpty())
			params.addAll(spec.getSelectParam());
		else if (ElliDerivConstants.ELLIPS_LBL.equalsIgnoreCase(spec.m_valueType)) {
			params.add(ElliDerivConstants.PSI_LBL);
			params.add(ElliDerivConstants.DELTA_LBL);
		}
		else if (spec.m_valueType != null)
			params.add(spec.m_valueType);
		return params;
	}

	private void addSpectrumModels(ArrayList models, ElliSpectrum spec, Vector params, int specType,
			String prefix) {
		String fixed = fixedLabel(spec);
		for (int p = 0; p < params.size(); p++) {
			String param = (String) params.get(p);
			if (ElliDerivConstants.convertType(param) < 0)
				continue;
			String id = prefix + param + fixed + AbstractSpecDataModel.PostFix[specType];
			id = uniqueId(models, id);
			SpectraDataModel model = new SpectraDataModel(spec, param, specType, id);
			if (model.getSize() > 0)
				models.add(model);
		}
	}

	/** " 70°" for a spectrum at a fixed angle of 70 degrees, "" when there is no fixed value. */
	private static String fixedLabel(ElliSpectrum spec) {
		try {
			ParameterInter fv = spec.getFixedVarValue();
			if (fv == null)
				return "";
			int unit = fv.getDefaultUnit();
			return " " + UtilsLeo.trimDoubleToString(fv.getValue1(unit), fv.getSDigit(unit))
					+ fv.getLabel(unit);
		}
		catch (Exception e) {
			return "";
		}
	}

	private static String uniqueId(ArrayList models, String id) {
		String res = id;
		int n = 2;
		boolean found = true;
		while (found) {
			found = false;
			for (int i = 0; i < models.size(); i++)
				if (res.equals(((AbstractSpecDataModel) models.get(i)).getSeriesId()))
					found = true;
			if (found)
				res = id + "#" + n++;
		}
		return res;
	}

	/**
	 * Series of spectra share a chart when they show the same parameter over the same variable;
	 * batch results get one chart per record and parameter.
	 */
	private static String chartNameOf(AbstractSpecDataModel model, String record, int type) {
		if (type == 3)
			return record + " " + model.getParamName();
		String name = model.getParamName();
		if (type == 9)
			name = model.getDisplayYName();
		String x = model.getXName();
		if (x != null && !x.equalsIgnoreCase("Wavelength"))
			name += " vs " + x;
		return name;
	}

	/** One series per fitted parameter of each filmstack: value against the fit number. */
	private void addBatchModels(ArrayList models, Statistics stats, String prefix) {
		Vector groups = stats.getRecords();
		for (int g = 0; g < groups.size(); g++) {
			Vector records = (Vector) groups.get(g);
			if (records.isEmpty())
				continue;
			Statistics.Record first = (Statistics.Record) records.get(0);
			String[] names = first.getParameterNames();
			if (names == null)
				continue;
			for (int p = 0; p < names.length; p++) {
				double[] y = new double[records.size()];
				for (int r = 0; r < records.size(); r++) {
					Vector params = ((Statistics.Record) records.get(r)).m_param;
					y[r] = p < params.size() ? ((Parameter) params.get(p)).getDisplayValueNumber()
							: Double.NaN;
				}
				String id = uniqueId(models, prefix + first.m_flmName + " " + names[p]
						+ AbstractSpecDataModel.PostFix[AbstractSpecDataModel.BATCH_CALCULATION]);
				models.add(new BatchSpecDataModel(id, names[p], y));
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	// removing data

	/** Drops the record's data from the compare set; removeSpecPlots takes its series off. */
	public void removeCompareSpectra(String name) {
		ArrayList models = (ArrayList) m_compare.records.remove(name);
		if (models != null)
			m_compare.removed.put(name, models);
	}

	/** Removes the series of the record from the compare charts; empty charts are removed. */
	public void removeSpecPlots(String name) {
		ArrayList models = (ArrayList) m_compare.removed.remove(name);
		if (models == null)
			models = (ArrayList) m_compare.records.remove(name);
		if (models != null)
			removeSeriesOf(m_compare, models);
	}

	private void removeSeriesOf(ChartSet set, ArrayList models) {
		String[] names = namesOf(set);
		for (int i = 0; i < names.length; i++) {
			ArrayList list = (ArrayList) set.chartModels.get(names[i]);
			if (list == null || !list.removeAll(models))
				continue;
			if (list.isEmpty())
				dropChart(set, names[i]);
			else
				rebuildChart(set, names[i]);
		}
	}

	//-------------------------------------------------------------------------------------------
	// charts

	/**
	 * Names of the charts that the user works with: the main window's while its data is being
	 * set or when no compare window is open, the compare window's otherwise.
	 */
	public String[] getChartNames() {
		if (m_mainWindow || m_plotDialog == null || m_compare.charts.isEmpty())
			return namesOf(m_main);
		return namesOf(m_compare);
	}

	private static String[] namesOf(ChartSet set) {
		String[] names = new String[set.charts.size()];
		set.charts.keySet().toArray(names);
		return names;
	}

	/** The chart of this name, from the compare set first when it is shown; null if none. */
	public Spectra2DChart getChart(String name) {
		ChartSet first = m_mainWindow || m_plotDialog == null ? m_main : m_compare;
		ChartSet second = first == m_main ? m_compare : m_main;
		Spectra2DChart chart = (Spectra2DChart) first.charts.get(name);
		if (chart == null)
			chart = (Spectra2DChart) second.charts.get(name);
		return chart;
	}

	private ChartSet setOf(String chartName) {
		if (m_compare.charts.containsKey(chartName) && (m_plotDialog != null || !m_main.charts
				.containsKey(chartName)))
			return m_compare;
		if (m_main.charts.containsKey(chartName))
			return m_main;
		return null;
	}

	private ChartSet setOf(Spectra2DChart chart) {
		if (m_compare.charts.containsValue(chart))
			return m_compare;
		if (m_main.charts.containsValue(chart))
			return m_main;
		return null;
	}

	/** Removes the chart with its series. */
	public void removeChart(String name) {
		ChartSet set = setOf(name);
		if (set != null)
			dropChart(set, name);
	}

	private void dropChart(ChartSet set, String name) {
		set.charts.remove(name);
		set.chartModels.remove(name);
		set.combined.remove(name);
		show(set, name, null);
	}

	/**
	 * Shows the models of the name: new series are added to the chart of that name, which keeps
	 * its properties and hidden series; when series went away a new chart is made (the series
	 * hidden in the old one stay hidden).
	 */
	private void rebuildChart(ChartSet set, String name) {
		ArrayList list = (ArrayList) set.chartModels.get(name);
		Spectra2DChart old = (Spectra2DChart) set.charts.get(name);
		Spectra2DChart chart = old;
		ArrayList names = new ArrayList();
		for (int i = 0; i < list.size(); i++)
			names.add(new SpectraChartDataModel2D((AbstractSpecDataModel) list.get(i)).getName());
		String[] hidden = old == null ? new String[0] : old.getSeriesNames(Spectra2DChart.HIDDEN);
		if (old == null || !names.containsAll(Arrays.asList(old.getSeriesNames(Spectra2DChart.ACTIVE)))
				|| !names.containsAll(Arrays.asList(hidden)))
			chart = new Spectra2DChart(name);
		for (int i = 0; i < list.size(); i++) {
			SpectraChartDataModel2D series = new SpectraChartDataModel2D((AbstractSpecDataModel) list.get(i));
			SimulationChartableModel2D present = chart.getSeries(series.getName());
			if (present == null || !(present instanceof SpectraChartDataModel2D)
					|| ((SpectraChartDataModel2D) present).getModel() != list.get(i))
				chart.addSeries(series);
		}
		if (chart != old && hidden.length > 0)
			chart.hideSeries(hidden);
		set.charts.put(name, chart);
		show(set, name, chart);
	}

	/**
	 * Puts the chart (or nothing, for null) in place of the one of that name, in the main
	 * window's panel or the compare window; on the event thread.
	 */
	private void show(final ChartSet set, final String name, final Spectra2DChart chart) {
		Runnable r = new Runnable() {
			public void run() {
				// a compare chart shown again keeps its tab, so the selected tab stays selected
				int at = set == m_compare && chart != null && m_tabs != null ? m_tabs.indexOfTab(name) : -1;
				if (at >= 0 && m_plotDialog != null) {
					m_plotDialog.replaceChart(chart.fullChartUpdate(), at);
					return;
				}
				undisplay(set, name);
				if (chart != null)
					display(set, name, chart);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	private void display(ChartSet set, String name, Spectra2DChart chart) {
		if (set == m_main) {
			if (m_mesPanel != null) {
				PrintableChartPanel panel = new PrintableChartPanel(chart.fullChartUpdate());
				panel.setHotSpotMap(new SimpleHotSpotMap());
				m_mesPanel.addChart(name, panel);
			}
		}
		else if (m_plotDialog != null) {
			m_plotDialog.addChart(name, chart.fullChartUpdate());
		}
	}

	private void undisplay(ChartSet set, String name) {
		if (set == m_main) {
			if (m_mesPanel != null)
				m_mesPanel.removeChart(name);
		}
		else if (m_plotDialog != null && m_tabs != null && m_tabs.indexOfTab(name) >= 0) {
			m_plotDialog.removeChart(name);
		}
	}

	/**
	 * Splits a chart made by combineCharts back into its two charts.
	 * @return false when the chart is not a combined one
	 */
	public boolean splitCharts(String name) {
		ChartSet set = setOf(name);
		if (set == null || !set.combined.containsKey(name)) {
			logger.warn("Chart " + name + " is not a combined chart");
			return false;
		}
		String[] parts = (String[]) set.combined.get(name);
		ArrayList models = (ArrayList) set.chartModels.get(name);
		ArrayList first = new ArrayList(), second = new ArrayList();
		String firstY = ((AbstractSpecDataModel) models.get(0)).getDisplayYName();
		for (int i = 0; i < models.size(); i++) {
			AbstractSpecDataModel m = (AbstractSpecDataModel) models.get(i);
			if (m.getDisplayYName().equals(firstY))
				first.add(m);
			else
				second.add(m);
		}
		dropChart(set, name);
		set.chartModels.put(parts[0], first);
		rebuildChart(set, parts[0]);
		if (!second.isEmpty()) {
			set.chartModels.put(parts[1], second);
			rebuildChart(set, parts[1]);
		}
		return true;
	}

	/**
	 * Shows the series of two one-parameter charts in one chart, the second on the right axis.
	 * @return false when the charts are unknown, the same, show more than one parameter, or have
	 * different X
	 */
	public boolean combineCharts(String first, String second) {
		ChartSet set = setOf(first);
		if (set == null || set != setOf(second) || first.equals(second)) {
			logger.warn("Charts " + first + " and " + second + " cannot be combined");
			return false;
		}
		ArrayList a = (ArrayList) set.chartModels.get(first);
		ArrayList b = (ArrayList) set.chartModels.get(second);
		if (a.isEmpty() || b.isEmpty() || !singleParameter(a) || !singleParameter(b)) {
			logger.warn("Only charts of one parameter can be combined");
			return false;
		}
		AbstractSpecDataModel ma = (AbstractSpecDataModel) a.get(0);
		AbstractSpecDataModel mb = (AbstractSpecDataModel) b.get(0);
		if (!ma.isConsistent(mb) || ma.getDisplayYName().equals(mb.getDisplayYName())) {
			logger.warn("Charts " + first + " and " + second + " have different X or the same Y");
			return false;
		}
		for (int i = 0; i < b.size(); i++)
			ma.canMatchConsistent((AbstractSpecDataModel) b.get(i));
		ArrayList all = new ArrayList(a);
		all.addAll(b);
		String name = first + " & " + second;
		dropChart(set, first);
		dropChart(set, second);
		set.chartModels.put(name, all);
		set.combined.put(name, new String[] {first, second});
		rebuildChart(set, name);
		return true;
	}

	private static boolean singleParameter(ArrayList models) {
		String y = ((AbstractSpecDataModel) models.get(0)).getDisplayYName();
		for (int i = 1; i < models.size(); i++)
			if (!y.equals(((AbstractSpecDataModel) models.get(i)).getDisplayYName()))
				return false;
		return true;
	}

	//-------------------------------------------------------------------------------------------
	// processing

	/**
	 * Processes series of a chart and shows the result: difference, average, derivatives,
	 * smoothing and Y limit go into the same chart, FFT, PSD and T-PSD into a new one.
	 * @param series names of the series (the first is the base of the result)
	 * @param chart the chart that holds them
	 * @param operation AbstractSpecDataModel.DIFFERENCE ... T_PSD
	 * @param extra null; an Element "FilterWindow" (FilterType, NumberPts, start, end) for
	 * smoothing or "YRange" (min, max) for the Y limit; or the Object[] parameters of
	 * SpectraDataProcessModel
	 * @return the result, null if it could not be made
	 */
	public SpectraDataProcessModel processPlotData(String[] series, Spectra2DChart chart,
			int operation, Object extra) {
		if (series == null || series.length == 0 || chart == null)
			return null;
		ChartSet set = setOf(chart);
		String chartName = null;
		if (set != null)
			for (Iterator it = set.charts.keySet().iterator(); it.hasNext();) {
				String n = (String) it.next();
				if (set.charts.get(n) == chart)
					chartName = n;
			}
		AbstractSpecDataModel[] sources = new AbstractSpecDataModel[series.length];
		for (int i = 0; i < series.length; i++) {
			SimulationChartableModel2D s = chart.getSeries(series[i]);
			if (!(s instanceof SpectraChartDataModel2D)) {
				logger.warn("No spectrum data for series " + series[i]);
				return null;
			}
			sources[i] = ((SpectraChartDataModel2D) s).getModel();
		}
		if ((operation == AbstractSpecDataModel.DIFFERENCE || operation == AbstractSpecDataModel.AVERAGE)
				&& sources.length < 2) {
			logger.warn(AbstractSpecDataModel.Label[operation] + " needs two series");
			return null;
		}
		for (int i = 1; i < sources.length; i++)
			if (!sources[0].canMatchConsistent(sources[i])) {
				Handler.instance().popMessage(new String[] {"The selected series have different X",
						"The operation is not possible"}, "Different data", "warning");
				return null;
			}
		SpectraDataProcessModel result;
		try {
			result = new SpectraDataProcessModel(sources, operation, toParams(operation, extra));
		}
		catch (Exception e) {
			logger.error("Problem processing plot data", e);
			return null;
		}
		if (result.getSize() == 0) {
			logger.warn("Processing gave no points");
			return result;
		}
		if (set != null && chartName != null) {
			ArrayList list;
			String target = chartName;
			if (operation >= AbstractSpecDataModel.FFT) {
				target = result.getSpecName();
				list = new ArrayList();
			}
			else
				list = (ArrayList) set.chartModels.get(chartName);
			for (int i = list.size() - 1; i >= 0; i--)
				if (((AbstractSpecDataModel) list.get(i)).getSeriesId().equals(result.getSeriesId()))
					list.remove(i);
			list.add(result);
			set.chartModels.put(target, list);
			rebuildChart(set, target);
		}
		return result;
	}

	private static Object[] toParams(int operation, Object extra) {
		if (extra == null || extra instanceof Object[])
			return (Object[]) extra;
		if (!(extra instanceof Element))
			return null;
		Element el = (Element) extra;
		if (operation == AbstractSpecDataModel.SMOOTH_WINDOW) {
			int n = (int) Math.round(UtilsLeo.stringToDouble(el.getChildTextTrim("NumberPts")));
			String type = el.getChildTextTrim("FilterType");
			Double start = number(el.getChildTextTrim("start"));
			Double end = number(el.getChildTextTrim("end"));
			return new Object[] {new Integer(n), FilterWindow.getWindow(type == null
					? FilterWindow.FILTER_TYPES[0] : type, Math.max(1, n)), start, end};
		}
		if (operation == AbstractSpecDataModel.LIMIT_Y_RANGE)
		{
			Double min = number(el.getChildTextTrim("min"));
			Double max = number(el.getChildTextTrim("max"));
			return new Object[] {min == null ? new Double(-Double.MAX_VALUE) : min,
					max == null ? new Double(Double.MAX_VALUE) : max};
		}
		return null;
	}

	private static Double number(String s) {
		if (s == null || !UtilsLeo.isDoubleString(s))
			return null;
		return new Double(UtilsLeo.stringToDouble(s));
	}

	//-------------------------------------------------------------------------------------------
	// windows

	private void createPlotDialog(boolean center) {
		m_tabs = new JTabbedPane();
		if (center) {
			m_comparePanel = new CompareDataPanel();
			m_centerPanel = new JPanel(new BorderLayout());
			m_centerPanel.add(m_comparePanel, BorderLayout.NORTH);
			m_centerPanel.add(m_tabs, BorderLayout.CENTER);
			m_plotDialog = new CompareDataPlotDialog(m_centerPanel, m_tabs, false);
			m_plotDialog.setTitle("Compare Data Center");
		}
		else {
			m_comparePanel = null;
			m_centerPanel = new JPanel(new BorderLayout());
			m_centerPanel.add(m_tabs, BorderLayout.CENTER);
			m_plotDialog = new CompareDataPlotDialog(m_centerPanel, m_tabs, true);
		}
		m_plotDialog.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
		for (Iterator it = m_compare.charts.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			display(m_compare, name, (Spectra2DChart) m_compare.charts.get(name));
		}
	}

	/** Opens the compare window with the data selection panel above the charts. */
	public void startCompareDataCenter() {
		m_mainWindow = false;
		if (m_plotDialog != null && m_comparePanel != null) {
			m_comparePanel.setVisible(true);
			m_plotDialog.toFront();
			return;
		}
		if (m_plotDialog != null) {
			m_plotDialog.dispose();
			m_plotDialog = null;
		}
		createPlotDialog(true);
		m_plotDialog.setVisible(true);
	}

	/** Shows the compare charts in front, opening their window if needed. */
	public void plotToFront() {
		m_mainWindow = false;
		if (m_plotDialog == null)
			createPlotDialog(false);
		if (!m_plotDialog.isVisible())
			m_plotDialog.setVisible(true);
		m_plotDialog.toFront();
	}

	/**
	 * Closing the data selection: the user keeps the charts open or closes them too.
	 */
	public void closeCompareDataCenter() {
		int answer = Handler.instance().popConfirmDialog(new String[] {
				"Close the charts of compared data as well?",
				"Yes - close all, No - keep the charts open"}, "Close Compare Data", "YES_NO", JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.NO_OPTION && m_plotDialog != null) {
			removeCalculationPanel();
			if (m_comparePanel != null)
				m_comparePanel.setVisible(false);
			m_centerPanel.revalidate();
		}
		else
			closePlotDialog();
	}

	/** Closes the compare window; its charts and records are dropped. */
	public void closePlotDialog() {
		CompareDataPlotDialog dialog = m_plotDialog;
		m_plotDialog = null;
		m_comparePanel = null;
		m_calcPanel = null;
		m_centerPanel = null;
		m_tabs = null;
		m_compare = new ChartSet();
		if (dialog != null)
			dialog.dispose();
	}

	/**
	 * Shows the fit results of a cached calculation (MSE, parameters with confidence limits) at
	 * the side of the compare charts.
	 */
	public void showCalculationData(String record) {
		if (m_centerPanel == null)
			return;
		Cache.ResultsSet set = (Cache.ResultsSet) CacheMgr.instance().getCurrentCache().getRecord(Cache.CALCULATION,
				record);
		if (set == null)
			return;
		removeCalculationPanel();
		DefaultTableModel model = new DefaultTableModel(new String[] {"Parameter", "Value", "Unit",
				"Conf. limit"}, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		List params = set.getParameters();
		if (params != null)
			for (int i = 0; i < params.size(); i++) {
				Parameter p = (Parameter) params.get(i);
				model.addRow(new Object[] {p.getName(), p.getDisplayValue(), p.getUnitLabel(),
						p.getDisplayCI()});
			}
		m_calcPanel = new JPanel(new BorderLayout());
		m_calcPanel.setBorder(Constants.getBorder(Constants.TITLE_BORDER, record));
		double chi = set.getChi();
		m_calcPanel.add(new JLabel("MSE= " + (chi >= 0 ? UtilsLeo.trimDoubleToString(Math.sqrt(chi), 3)
				: "-")), BorderLayout.NORTH);
		JScrollPane sp = new JScrollPane(new JTable(model));
		sp.setPreferredSize(new Dimension(280, 200));
		m_calcPanel.add(sp, BorderLayout.CENTER);
		m_centerPanel.add(m_calcPanel, BorderLayout.EAST);
		m_centerPanel.revalidate();
		m_centerPanel.repaint();
	}

	public void removeCalculationPanel() {
		if (m_calcPanel == null || m_centerPanel == null)
			return;
		m_centerPanel.remove(m_calcPanel);
		m_calcPanel = null;
		m_centerPanel.revalidate();
		m_centerPanel.repaint();
	}

	//-------------------------------------------------------------------------------------------

	/** A batch result series: the value of one parameter against the fit number (1, 2, ...). */
	private static class BatchSpecDataModel extends AbstractSpecDataModel {
		private String m_id;
		private String m_param;

		BatchSpecDataModel(String id, String param, double[] y) {
			m_id = id;
			m_param = param;
			m_specName = id;
			m_dataX = new Double[y.length];
			m_dataY = new Double[y.length];
			for (int i = 0; i < y.length; i++) {
				m_dataX[i] = new Double(i + 1);
				m_dataY[i] = new Double(y[i]);
			}
		}

		public String getDisplayXValue(int index) {
			return String.valueOf(m_dataX[index].intValue());
		}

		public String getDisplayYValue(int index) {
			return UtilsLeo.trimDoubleToString(m_dataY[index].doubleValue(), 4);
		}

		public boolean isSensitivity() {
			return false;
		}

		public String getShortSignature() {
			return m_id;
		}

		public String getParamName() {
			return m_param;
		}

		public String getDisplayXName() {
			return "Measurement #";
		}

		public String getDisplayYName() {
			return m_param;
		}

		public String getXName() {
			return "Measurement";
		}

		public void setUnit(int unit) {
		}

		public int getSpecType() {
			return BATCH_CALCULATION;
		}

		public String getSeriesId() {
			return m_id;
		}

		public int getSignDigits(String coord) {
			return "x".equals(coord) ? 0 : 4;
		}
	}
}
