/*
 * Builds a CauchyK material over 300 to 800 nm with 26 wavelengths and wraps it in a
 * MaterialTableModel. It then renders a Material2DChart through a PrintableChartPanel into an
 * off-screen image and judges the result by pixel colour. The n values, projected through the
 * chart's own axis mappers, must land on blue pixels, and switching the type from NK to N to K
 * must change which series exist and remove the blue curve. The image field is shared: paint
 * replaces it, and isBlue and blueNear read it, so each pixel check must follow a paint.
 */
package lordano.utils.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Series;
import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.CauchyK;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialFactory;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.table.MaterialTableModel;

public class Material2DChartTest {

	/**
	 * Last frame drawn by paint; it stays null until the first paint.
	 */
	private BufferedImage image;

	/**
	 * The dispersion chart of the material editor over a material table as MaterialCreatorCntl
	 * makes it: the drawn n curve passes where the axis mappers put the material's n, and the
	 * N / K / NK switch changes which curves are drawn.
	 */
	@Test
	public void showsNOfTheMaterialAndSwitchesCurvesByType() {
		CauchyK mat = (CauchyK) ParamMaterialFactory.instance().getMaterial(ParamMaterialFactory.CAUCHYK, 0);
		mat.setParameter(Cauchy.N0, 1.5);
		mat.setParameter(Cauchy.N2, 1e4);
		mat.setParameter(Cauchy.N4, 1e8);
		mat.setParameter(CauchyK.K0, 0.01);
		mat.setParameter(CauchyK.K2, 1e3);
		mat.limitRange(new Wavelength(Wavelength.NM, 300), new Wavelength(Wavelength.NM, 800));
		mat.setNumWl(26);
		MaterialTableModel table = new MaterialTableModel(mat);
		Material2DChart chart = new Material2DChart(table, Material2DChart.NK);
		PrintableChartPanel panel = new PrintableChartPanel(chart.createLabeledChart("Dispersion Spectrum"));
		panel.setHotSpotMap(new SimpleHotSpotMap());
		// The panel sits in no window, so it gets no layout size of its own, and paint sizes the
		// image from getWidth and getHeight; BufferedImage throws on a zero width or height.
		panel.setSize(600, 400);
		assertEquals(mat.getName(), chart.getChartModel()[0].getMaterialName());
		// The NK type yields two Series, one for n and one for k.
		assertEquals(2, seriesNames(chart).size());

		paint(panel);
		Chart2D c2 = (Chart2D) chart.getChart();
		Axis2DX ax = null;
		Axis2DY ay = null;
		ChartObject[] objs = c2.getObjects();
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof Axis2DX) ax = (Axis2DX) objs[i];
			// Only the first Y axis found is kept for mapping n; ax ends as the last X axis found.
			if (objs[i] instanceof Axis2DY && ay == null) ay = (Axis2DY) objs[i];
		}
		Wavelength[] wls = mat.getWavelengths();
		// The x value is taken in the unit the table reports, so it matches what the X axis was
		// built from.
		int unit = table.getUnit("1");
		// The step of 5 over 26 wavelengths samples indices 0, 5, 10, 15, 20 and 25, six points in
		// all.
		for (int i = 0; i < wls.length; i += 5) {
			double n = mat.getOC(wls[i]).getValue1(OptCnst.RI_O);
			// Data value to axis coordinate through each mapper, then to a pixel through the chart
			// projector with depth 0.
			Point2D p = c2.projector().project(ax.getMapper().map(wls[i].getValue(unit)), ay.getMapper().map(n), 0);
			assertTrue("n at " + wls[i].getValue(Wavelength.NM) + " nm, " + p, blueNear(p));
		}

		// N: only the n curve; K: only the k curve, so no n line any more
		chart.setType(Material2DChart.N);
		assertEquals(1, seriesNames(chart).size());
		assertTrue(((String) seriesNames(chart).get(0)).endsWith(OptCnst.Label[OptCnst.N]));
		chart.setType(Material2DChart.K);
		assertEquals(1, seriesNames(chart).size());
		assertTrue(((String) seriesNames(chart).get(0)).endsWith(OptCnst.Label[OptCnst.K]));
		paint(panel);
		int blue = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (isBlue(image.getRGB(x, y))) blue++;
		// Up to 20 blue pixels are tolerated, for example from a legend swatch, before the n curve
		// counts as still drawn.
		assertFalse("n curve still drawn", blue > 20);
		assertEquals(Material2DChart.K, chart.getType());
	}

	/**
	 * Names of every Series among the chart's objects, in object order; axes and other objects are
	 * skipped.
	 */
	private static ArrayList seriesNames(Material2DChart chart) {
		ArrayList names = new ArrayList();
		ChartObject[] objs = chart.getChart().getObjects();
		for (int i = 0; i < objs.length; i++)
			if (objs[i] instanceof Series) names.add(((Series) objs[i]).getName());
		return names;
	}

	private void paint(PrintableChartPanel panel) {
		// A fresh RGB image without alpha on each call, so no pixels of an earlier frame remain.
		image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();
	}

	/**
	 * Blue must exceed both red and green by more than 60: 0x0000FF passes, while grey 0x808080
	 * and cyan 0x00FFFF fail.
	 */
	private static boolean isBlue(int rgb) {
		int r = (rgb >> 16) & 255, gr = (rgb >> 8) & 255, b = rgb & 255;
		return b - r > 60 && b - gr > 60;
	}

	/**
	 * Searches a 5 by 5 pixel window around the rounded point, skipping pixels outside the image,
	 * so an anti-aliased or slightly offset curve still counts.
	 */
	private boolean blueNear(Point2D p) {
		for (int dx = -2; dx <= 2; dx++)
			for (int dy = -2; dy <= 2; dy++) {
				int x = (int) Math.round(p.getX()) + dx, y = (int) Math.round(p.getY()) + dy;
				if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() && isBlue(image.getRGB(x, y)))
					return true;
			}
		return false;
	}
}
