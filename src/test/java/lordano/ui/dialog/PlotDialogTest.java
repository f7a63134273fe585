/*
 * Drives a PlotDialog built from an ErrorPlotSource on the event thread and checks the chart data
 * it holds: two series from a small error spectrum, the switch between absolute and relative
 * errors, and the Limit Range dialog. Each test must call openPlot first, because it sets the
 * shared dlg field that close disposes after every test. The Limit Range dialog is modal, so it is
 * opened with invokeLater and found by polling the open windows. waitClosed then blocks until that
 * dialog is gone and the event queue has run past it, and find walks the component tree to reach
 * its buttons and text fields.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import jclass.chart.ChartDataView;
import jclass.chart.Chartable;
import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.core.Math.Variable;
import lordano.utils.chart.ErrorPlotSource;

public class PlotDialogTest {

	/**
	 * Set on the event thread by openPlot; stays null if openPlot fails, which close checks for.
	 */
	private PlotDialog dlg;

	/** Errors of a thickness (nominal 50) and of N (nominal 2) at 400, 600 and 800 nm. */
	private static ErrorSpectrum errorSpectrum() {
		// Wavelength axis from 400 to 800 with 3 points, so the points sit at 400, 600 and 800.
		Variable v = new Variable("Wavelength");
		v.setID("Wavelength");
		v.setMinValue(400, 1);
		v.setMaxValue(800, 1);
		v.setNumPoints(3);
		ErrorSpectrum spec = new ErrorSpectrum(v);
		spec.addNominalValue("1_Thickness", 50.0);
		spec.addNominalValue("N@633", 2.0);
		// Row 0 holds the thickness errors and row 1 the N errors, one value per wavelength; each
		// is also added as an average error at half its value.
		double[][] err = { { 1, 2, 3 }, { 0.01, 0.02, 0.04 } };
		for (int r = 0; r < 2; r++)
			for (int c = 0; c < 3; c++) {
				// addError and addAvgError take the quantity index r and are called in wavelength
				// order for each quantity.
				spec.addError(err[r][c], r);
				spec.addAvgError(err[r][c] / 2, r);
			}
		return spec;
	}

	/** Opens the plot as ErrorTableDialog.plotErrors does, without showing the modal dialog. */
	private void openPlot(final ErrorSpectrum spec) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				dlg = new PlotDialog(new Frame());
				dlg.setPlot(new ErrorPlotSource(spec), null);
				// Gives the chart a pixel area without showing the dialog; the unpick comparisons
				// map data points into that area.
				dlg.multiChart1.setSize(500, 300);
			}
		});
	}

	private static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	@After
	public void close() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				if (dlg != null) dlg.dispose();
			}
		});
	}

	/**
	 * One series per estimated quantity, drawn from the spectrum's errors; the Relative item
	 * switches to percent of the nominal value and back.
	 */
	@Test
	public void errorPlotShowsOneSeriesPerQuantityAndSwitchesToRelative() throws Exception {
		openPlot(errorSpectrum());
		// Going by the assertions below, the rows of the data source come in pairs: even rows hold
		// wavelengths and odd rows the errors. So getDataItem(2, 1) is the second wavelength of
		// the second series, 600, and getDataItem(3, 2) is the N error at 800 nm, 0.04.
		final ChartDataView view = dlg.multiChart1.getDataView(0);
		Chartable src = view.getDataSource();
		assertEquals(2, view.getChartStyle().length);
		assertEquals("1_Thickness", src.getSeriesLabel(0));
		assertEquals(600.0, ((Double) src.getDataItem(2, 1)).doubleValue(), 1e-9);
		assertEquals(3.0, ((Double) src.getDataItem(1, 2)).doubleValue(), 1e-9);
		assertEquals(0.04, ((Double) src.getDataItem(3, 2)).doubleValue(), 1e-9);
		// absolute: 1 (series 0, first point) is drawn above 0.04 (series 1, last point)
		Point a = dlg.multiChart1.unpick(view, 0, 0);
		Point b = dlg.multiChart1.unpick(view, 2, 1);
		assertNotEquals(a.y, b.y);

		onEdt(new Runnable() {
			public void run() {
				// The menu item toggles the mode, and its label then names the mode that a further
				// click returns to.
				dlg.mi_abs.doClick();
			}
		});
		assertEquals("Absolute", dlg.mi_abs.getText());
		// Relative errors are percent of the nominal value: 3 / 50 × 100 = 6 for the thickness at
		// 800 nm, and 0.04 / 2 × 100 = 2 for N.
		assertEquals(6.0, ((Double) src.getDataItem(1, 2)).doubleValue(), 1e-9);
		assertEquals(2.0, ((Double) src.getDataItem(3, 2)).doubleValue(), 1e-9);
		// relative: both are 2 %, drawn at the same height
		a = dlg.multiChart1.unpick(view, 0, 0);
		b = dlg.multiChart1.unpick(view, 2, 1);
		assertEquals(a.y, b.y);

		onEdt(new Runnable() {
			public void run() {
				dlg.mi_abs.doClick();
			}
		});
		// A second click restores the absolute value 1 of the thickness at 400 nm.
		assertEquals(1.0, ((Double) src.getDataItem(1, 0)).doubleValue(), 1e-9);
	}

	/** Cancelling "Limit Range" keeps every point; OK keeps only the points in the typed range. */
	@Test
	public void limitRangeAppliesOnlyOnOk() throws Exception {
		openPlot(errorSpectrum());
		Chartable src = dlg.multiChart1.getDataView(0).getDataSource();

		// Cancel must leave all three points in place.
		final LimitDialog ld = openLimitDialog();
		onEdt(new Runnable() {
			public void run() {
				((JButton) find(ld, JButton.class, "Cancel").get(0)).doClick();
			}
		});
		waitClosed(ld);
		assertEquals(3, src.getRow(0).size());

		final LimitDialog ld2 = openLimitDialog();
		onEdt(new Runnable() {
			public void run() {
				// The first two text fields found in component order are taken as the lower and
				// upper limit.
				List fields = find(ld2, JTextField.class, null);
				((JTextField) fields.get(0)).setText("500");
				((JTextField) fields.get(1)).setText("800");
				((JButton) find(ld2, JButton.class, "OK").get(0)).doClick();
			}
		});
		waitClosed(ld2);
		// Of 400, 600 and 800, only 600 and 800 lie within 500..800, so two points remain; the
		// first is 600, with an N error of 0.02.
		assertEquals(2, src.getRow(0).size());
		assertEquals(600.0, ((Double) src.getDataItem(0, 0)).doubleValue(), 1e-9);
		assertEquals(0.02, ((Double) src.getDataItem(3, 0)).doubleValue(), 1e-9);
	}

	private LimitDialog openLimitDialog() throws Exception {
		// invokeLater, not invokeAndWait: the click opens a modal dialog, which would block the
		// call until the dialog closes.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dlg.limitItem.doClick();
			}
		});
		// Polls the open windows up to 200 times, 50 ms apart, about 10 seconds in all.
		for (int i = 0; i < 200; i++) {
			Window[] ws = Window.getWindows();
			for (int k = 0; k < ws.length; k++)
				if (ws[k] instanceof LimitDialog && ws[k].isShowing()) return (LimitDialog) ws[k];
			Thread.sleep(50);
		}
		fail("the limit dialog did not open");
		// Never reached, because fail throws; the compiler still needs a return.
		return null;
	}

	/** Waits until the modal dialog has closed and the menu action after it has run. */
	private static void waitClosed(Window w) throws Exception {
		// Same 10 second limit as openLimitDialog; if the window is still showing after that, the
		// method goes on anyway.
		for (int i = 0; i < 200 && w.isShowing(); i++) Thread.sleep(50);
		// The empty task runs only after the event thread has finished the work queued before it,
		// including the rest of the menu action.
		onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	private static List find(Container c, Class type, String text) {
		List out = new ArrayList();
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			// The text filter reads the JButton label, so it applies only to searches for buttons;
			// with text null, any component of the type matches. Matches come in depth-first
			// component order.
			if (type.isInstance(cs[i]) && (text == null || text.equals(((JButton) cs[i]).getText()))) out.add(cs[i]);
			if (cs[i] instanceof Container) out.addAll(find((Container) cs[i], type, text));
		}
		return out;
	}
}
