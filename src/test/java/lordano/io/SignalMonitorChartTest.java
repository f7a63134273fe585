package lordano.io;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.view.LabeledChart;
import lordano.utils.chart.PrintableChartPanel;

public class SignalMonitorChartTest {

	private SignalMonitorDialog dialog;
	private BufferedImage image;

	/**
	 * The live signal chart as runSignalMonitor opens it: after the runner hands a reading to the
	 * chart model, the drawn line passes through each (wavelength, count) of the reading.
	 */
	@Test
	public void chartDrawsTheCountsFed() throws Exception {
		final double[] wl = new double[60];
		final float[] counts = new float[60];
		for (int i = 0; i < wl.length; i++) {
			wl[i] = 400 + 5 * i;
			counts[i] = (float) (200 + 3000 * Math.exp(-Math.pow((i - 25) / 8.0, 2)));
		}
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				dialog = new SignalMonitorDialog(null, false, wl);
				dialog.getChartModel().updateSignal(counts);
			}
		});
		final PrintableChartPanel panel = find(dialog.getContentPane());
		final Chart2D chart = (Chart2D) ((LabeledChart) panel.getView()).getChart();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel.setSize(600, 400);
				image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				panel.paint(g);
				g.dispose();
			}
		});
		Axis2DX ax = null;
		Axis2DY ay = null;
		ChartObject[] objs = chart.getObjects();
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof Axis2DX) ax = (Axis2DX) objs[i];
			if (objs[i] instanceof Axis2DY) ay = (Axis2DY) objs[i];
		}
		for (int i = 0; i < wl.length; i++) {
			Point2D p = chart.projector().project(ax.getMapper().map(wl[i]), ay.getMapper().map(counts[i]), 0);
			assertTrue("point " + i + " at " + p, lineNear((int) Math.round(p.getX()), (int) Math.round(p.getY())));
		}
		// the top count lies inside the Y axis range
		assertTrue(ay.getMapper().map(3200) <= 1.0);
		dialog.dispose();
	}

	/** A pixel of the blue series line within 2 pixels. */
	private boolean lineNear(int x, int y) {
		for (int dx = -2; dx <= 2; dx++)
			for (int dy = -2; dy <= 2; dy++) {
				int px = x + dx, py = y + dy;
				if (px < 0 || py < 0 || px >= image.getWidth() || py >= image.getHeight()) continue;
				int rgb = image.getRGB(px, py);
				int r = (rgb >> 16) & 255, b = rgb & 255;
				if (b - r > 60) return true;
			}
		return false;
	}

	private static PrintableChartPanel find(Container c) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof PrintableChartPanel) return (PrintableChartPanel) cs[i];
			if (cs[i] instanceof Container) {
				PrintableChartPanel p = find((Container) cs[i]);
				if (p != null) return p;
			}
		}
		return null;
	}
}
