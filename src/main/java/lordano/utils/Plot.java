package lordano.utils;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.ui.dialog.PlotDialog;
import lordano.utils.chart.ElliPlotSource;

/**
 * Shows the best fit against the measurement, after an optimization and from "View Plot". Each
 * kind of measured data (Psi, Delta, Reflectance, ...) gets its own chart; the charts are shown
 * two per modal PlotDialog, one dialog after the other. run() returns when the last is closed.
 */
public class Plot implements Runnable {

	private static Category logger = Category.getInstance("lordano.utils.Plot");

	private List m_bestFit;
	private ElliSpectrum[] m_measured;

	/**
	 * @param bestFit ElliPt points of the fitted model
	 * @param measured the measured spectra that were fitted
	 */
	public Plot(List bestFit, ElliSpectrum[] measured) {
		m_bestFit = bestFit;
		m_measured = measured;
	}

	public void run() {
		List measured = new ArrayList();
		// The X variable of the charts is the one of the first spectrum.
		String variable = null;
		for (int i = 0; i < m_measured.length; i++) {
			if (m_measured[i] == null) continue;
			if (variable == null) variable = m_measured[i].m_type;
			measured.addAll(m_measured[i].getData());
		}
		if (variable == null) {
			logger.warn("no measured spectra to plot");
			return;
		}
		List fitted = (m_bestFit == null) ? new ArrayList() : m_bestFit;

		// kinds of data in order of appearance
		Set labels = new LinkedHashSet();
		Iterator iter = measured.iterator();
		while (iter.hasNext()) labels.add(ElliPt.Label[((ElliPt) iter.next()).getUnit()]);
		iter = fitted.iterator();
		while (iter.hasNext()) labels.add(ElliPt.Label[((ElliPt) iter.next()).getUnit()]);

		final List sources = new ArrayList();
		iter = labels.iterator();
		while (iter.hasNext()) sources.add(new ElliPlotSource((String) iter.next(), variable, measured, fitted));
		logger.debug(sources.size() + " charts to show");

		Runnable show = new Runnable() {
			public void run() {
				for (int i = 0; i < sources.size(); i += 2) {
					Frame frm = new Frame();
					UtilsLeo.centerFrame(frm);
					PlotDialog dlg = new PlotDialog(frm);
					dlg.setTitle("Measured and Fitted Data");
					dlg.setPlot((ElliPlotSource) sources.get(i),
							(i + 1 < sources.size()) ? (ElliPlotSource) sources.get(i + 1) : null);
					dlg.setVisible(true);
					dlg.dispose();
					frm.dispose();
				}
			}
		};
		if (EventQueue.isDispatchThread()) show.run();
		else {
			try {
				EventQueue.invokeAndWait(show);
			}
			catch (Exception e) {
				logger.error("Plot failed", e);
			}
		}
	}
}
