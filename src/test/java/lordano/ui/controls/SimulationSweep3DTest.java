/*
 * Drives SimulationCntrl over a one-layer stack and checks what its evaluation windows show. Each
 * test builds a 4-point wavelength sweep from 400 to 700 nm with wavelengthSweep and selects
 * parameters. It then starts the evaluation with invokeLater, so the test thread is not blocked by
 * the window it opens, and polls Window.getWindows through showing until that window appears. The
 * 3D test recomputes Psi from the stack at every grid point, compares it with the denormalised
 * surface matrix, and paints the chart to count coloured pixels. The sensitivity test compares
 * table cells with values read by reflection from the controller.
 */
package lordano.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

import VisualNumerics.math.Complex;
import lt.monarch.chart.NormalizedMatrix;
import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Variable;
import lordano.ui.dialog.BehindTheCheck;
import lordano.ui.dialog.ElliPlotDialog3D;
import lordano.ui.dialog.EvalTableDialog;
import lordano.utils.chart.ElliChartable3D;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.PrintableChartPanel;

public class SimulationSweep3DTest {

	/**
	 * These three fields are written on the event thread inside invokeAndWait and read by the test
	 * thread only after that call returns.
	 */
	private ElliPlotDialog3D dlg;
	private ElliChartable3D src;
	private BufferedImage image;

	/**
	 * The stack has ambient index 1.0, substrate 3.88 with extinction 0.02, and one 1000-thick
	 * Cauchy layer. A new object is built on each call, so the test's own evaluation does not
	 * reuse the controller's stack.
	 */
	private FilmStack stack() {
		FilmStack flm = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
		flm.addLayer(new Homogen(new Cauchy(1, 1.46, 0.004, 0.0), 1000.0));
		return flm;
	}

	/**
	 * This is the modulus of the complex number, used for the ratio |rp|/|rs| in Psi.
	 */
	private static double abs(Complex c) {
		return Math.sqrt(c.re * c.re + c.im * c.im);
	}

	/**
	 * Psi over wavelength (400-700 nm, 4 points) and angle (60-70 degrees, 3 points), evaluated as
	 * the simulation dialog does: the 3D dialog opens on a source whose normalised matrix gives
	 * back Psi of the stack at every grid point, and draws its surface.
	 */
	@Test
	public void twoVariableSweepFillsThePlotSource() throws Exception {
		final SimulationCntrl ctl = wavelengthSweep();
		Variable v2 = ctl.setVariable(1, 2);
		// the point count before the range: the step follows the range set after it
		v2.setNumPoints(3);
		v2.setMinValue(60, 1);
		v2.setMaxValue(70, 1);
		// Only Psi is selected, so the evaluation yields a single Psi surface over both variables.
		ctl.getSelectedParameters().add("Psi");

		// invokeLater is used rather than invokeAndWait because evaluate opens the 3D dialog from
		// the event thread, and the test must keep running to find that dialog.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				ctl.evaluate();
			}
		});
		dlg = (ElliPlotDialog3D) showing(ElliPlotDialog3D.class);
		assertNotNull("3D plot dialog shown", dlg);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				src = dlg.getSource();
				// The first content component is taken to be the tab pane. The panel is painted at
				// its laid-out size, which must be non-zero, because BufferedImage rejects a zero
				// width or height.
				JTabbedPane tabs = (JTabbedPane) dlg.getContentPane().getComponent(0);
				PrintableChartPanel p = (PrintableChartPanel) tabs.getSelectedComponent();
				image = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				p.paint(g);
				g.dispose();
			}
		});
		// The matrix is indexed by wavelength first: resolutionX holds the 4 wavelengths and
		// resolutionY the 3 angles.
		NormalizedMatrix m = src.getMatrix();
		assertEquals(4, m.resolutionX);
		assertEquals(3, m.resolutionY);
		// z[0] and z[1] bound the surface, and the matrix holds values scaled into that range. A
		// stored value is restored as m * (z[1] - z[0]) + z[0], so 0.5 over the range 30..40 gives
		// 35.
		double[] z = src.getZRange();
		FilmStack flm = stack();
		FilmStack.Results res = new FilmStack.Results();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 3; j++) {
				// The grid runs i over 400, 500, 600 and 700 nm, and j over 60, 65 and 70 degrees,
				// since (70 - 60) / (3 - 1) = 5.
				flm.evaluate(res, new Wavelength(1, 400 + 100 * i), new Angle(1, 60 + 5 * j));
				// Psi is atan(|rp|/|rs|) converted to degrees, which is the ellipsometric
				// definition.
				double psi = Math.toDegrees(Math.atan(abs(res.getrp()) / abs(res.getrs())));
				assertEquals("Psi at " + i + "," + j, psi, m.z[i][j] * (z[1] - z[0]) + z[0], 1e-6);
			}
		// A pixel counts when its largest channel exceeds its smallest by more than 120. White,
		// black and greys have almost no spread, so axes and background are left out and only
		// saturated surface colours are counted.
		int coloured = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				// This unpacks the red, green and blue bytes of a TYPE_INT_RGB pixel.
				int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
				if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 120) coloured++;
			}
		assertTrue("surface drawn: " + coloured, coloured > 1000);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				dlg.setVisible(false);
			}
		});
	}

	/**
	 * Sensitivity to the layer thickness of A and Ap over wavelength, shown as the simulation dialog
	 * shows it: each value sits under its own header.
	 */
	@Test
	public void sensitivityValuesSitUnderTheirHeaders() throws Exception {
		final SimulationCntrl ctl = wavelengthSweep();
		ctl.getSelectedParameters().add(ElliDerivConstants.A_LBL);
		ctl.getSelectedParameters().add(ElliDerivConstants.AP_LBL);
		ctl.setSensVariable(4, -1);
		// As with evaluate, the run goes on the event thread later, because it opens the table
		// dialog that the test thread then waits for.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				ctl.generateSensSpectrum(true);
			}
		});
		Window shown = showing(EvalTableDialog.class);
		assertNotNull("table shown", shown);
		// The values are read from the first JTable found inside the dialog.
		TableModel table = ((JTable) BehindTheCheck.findAll(shown, JTable.class).get(0)).getModel();
		// The controller's private spectra are read by reflection. The expected values therefore
		// come from the same data the table was built from, so the test checks placement and
		// formatting rather than numerics.
		ElliSpectrum[] abs = (ElliSpectrum[]) field(ctl, "absorptionSpectra");
		// Columns 0 and 1 are skipped, and every later column must be headed A or Ap.
		for (int c = 2; c < table.getColumnCount(); c++) {
			// A is slot 3 and Ap slot 11 of the same spectrum
			int slot = ElliDerivConstants.A_LBL.equals(table.getColumnName(c)) ? 3 : 11;
			// Table row 1 is checked against point 0 of spectrum 1.
			DerivElliVariable d = (DerivElliVariable) ((Deriv) abs[1].getValueObject(0)).getValue(slot);
			// The expected text is the absolute value, trimmed to the derivative's own significant
			// digits. The column name is the assertion message, so a failure names the misplaced
			// column.
			assertEquals(table.getColumnName(c), UtilsLeo.trimDoubleToString(Math.abs(d.getValue(-1, -1)), d.getSignDigit()),
					table.getValueAt(1, c));
		}
		shown.dispose();
	}

	/** wavelength 400-700 nm in 4 points */
	private SimulationCntrl wavelengthSweep() {
		// The resolution map starts empty, and the first sweep variable is set here.
		SimulationCntrl ctl = new SimulationCntrl(stack());
		ctl.setResolutionMap(new HashMap(3));
		Variable v1 = ctl.setVariable(0, 1);
		v1.setMinValue(400, 1);
		v1.setMaxValue(700, 1);
		// Here the point count is set after the range, unlike the second variable in the 3D test.
		v1.setNumPoints(4);
		return ctl;
	}

	/**
	 * This polls every 100 ms, up to 200 times (about 20 s). It returns null on timeout, so the
	 * caller's assertNotNull reports which window never showed.
	 */
	private static Window showing(Class type) throws InterruptedException {
		for (int t = 0; t < 200; t++) {
			Thread.sleep(100);
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++)
				if (type.isInstance(ws[i]) && ws[i].isShowing()) return ws[i];
		}
		return null;
	}

	/**
	 * getDeclaredField looks only at the runtime class itself and not its superclasses, and throws
	 * NoSuchFieldException when the name is absent there.
	 */
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
