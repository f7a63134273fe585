/*
 * Stand-in for the JClass chart library's chart component jclass.chart.MultiChart (commercial, not
 * served by any registry). Draws the series of data view 0 with Java2D as lines with symbols,
 * with axes, ticks, rotated axis titles and a legend; picks the nearest point on a mouse trigger,
 * maps a point back to pixels (unpick) and takes a snapshot image. The vendor's styling beans are
 * accepted and recorded but not applied.
 */
package jclass.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Renders data view 0 itself with Java2D and recomputes the axis ranges and plot rectangle from
 * the current data and size before every draw, pick and unpick. The fourteen styling wrapper
 * setters only append their argument to an internal list and change nothing that is drawn, unlike
 * the JClass MultiChart, whose wrapper properties set the chart's appearance, titles, triggers and
 * chart types.
 */
public class MultiChart extends JComponent {

	private static final int KEY_MASK = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.META_MASK
			| InputEvent.ALT_MASK;

	private final ChartDataView view = new ChartDataView(this);
	private final JCLegend legend = new JCLegend(this);
	private final JCChartArea area = new JCChartArea(this);
	private final Vector triggers = new Vector();
	private final Vector pickListeners = new Vector();
	private final Vector beans = new Vector();

	// mapping of the last drawing: plot rectangle and {lo, hi, step} of X and Y
	private Rectangle plot = new Rectangle();
	private double[] xr = { 0, 1, 1 };
	private double[] yr = { 0, 1, 1 };

	public MultiChart() {
		setOpaque(true);
		setBackground(Color.lightGray);
		setPreferredSize(new Dimension(400, 300));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				trigger(e);
			}
		});
	}

	// ---------------------------------------------------------------- vendor styling beans
	public void setChartAreaAppearance(AppearanceWrapper w) {
		beans.addElement(w);
	}

	public void setAxisGrid(AxisGridWrapper w) {
		beans.addElement(w);
	}

	public void setAxisTitle(AxisTitleWrapper w) {
		beans.addElement(w);
	}

	public void setFooterAppearance(AppearanceWrapper w) {
		beans.addElement(w);
	}

	public void setPlotAreaAppearance(AppearanceWrapper w) {
		beans.addElement(w);
	}

	public void setFooterText(TitleWrapper w) {
		beans.addElement(w);
	}

	public void setChartAppearance(AppearanceWrapper w) {
		beans.addElement(w);
	}

	public void setAxisTimeLabels(AxisTimeLabelWrapper w) {
		beans.addElement(w);
	}

	public void setDataChart(MultiDataChartWrapper w) {
		beans.addElement(w);
	}

	public void setLegendAppearance(AppearanceWrapper w) {
		beans.addElement(w);
	}

	public void setHeaderAppearance(AppearanceWrapper w) {
		beans.addElement(w);
	}

	public void setAxisAnnotations(AxisAnnoWrapper w) {
		beans.addElement(w);
	}

	public void setHeaderText(TitleWrapper w) {
		beans.addElement(w);
	}

	public void setTriggerList(TriggerWrapper w) {
		beans.addElement(w);
	}

	/** Data given inline becomes the source of data view 0. */
	public void setDataSource(MultiDataSourceWrapper w) {
		view.setDataSource(w);
	}

	// ---------------------------------------------------------------- parts
	/** Only data view 0 exists. */
	public ChartDataView getDataView(int index) {
		return view;
	}

	public JCLegend getLegend() {
		return legend;
	}

	public JCChartArea getChartArea() {
		return area;
	}

	// ---------------------------------------------------------------- picking
	public void setTrigger(int index, EventTrigger trigger) {
		while (triggers.size() <= index) triggers.addElement(null);
		triggers.setElementAt(trigger, index);
	}

	public void addPickListener(JCPickListener l) {
		pickListeners.addElement(l);
	}

	private void trigger(MouseEvent e) {
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) return;
		for (int i = 0; i < triggers.size(); i++) {
			EventTrigger t = (EventTrigger) triggers.elementAt(i);
			if (t != null && t.getAction() == EventTrigger.PICK && (e.getModifiers() & KEY_MASK) == t.getModifiers()) {
				JCPickEvent ev = new JCPickEvent(this, pick(e.getPoint()));
				for (int k = 0; k < pickListeners.size(); k++) ((JCPickListener) pickListeners.elementAt(k)).pick(ev);
				return;
			}
		}
	}

	/** The data point drawn nearest to p, or null when nothing is drawn. */
	JCDataIndex pick(Point p) {
		layoutPlot();
		int n = view.getNumSeries();
		double best = Double.MAX_VALUE;
		JCDataIndex result = null;
		for (int s = 0; s < n; s++) {
			double[] x = view.getX(s);
			double[] y = view.getY(s);
			int m = Math.min(x.length, y.length);
			for (int j = 0; j < m; j++) {
				if (Double.isNaN(x[j]) || Double.isNaN(y[j])) continue;
				double dx = px(x[j]) - p.x;
				double dy = py(y[j]) - p.y;
				double d = dx * dx + dy * dy;
				if (d < best) {
					best = d;
					result = new JCDataIndex(area, s, j);
				}
			}
		}
		return result;
	}

	/** Pixel location, in this component, of point (column) index of a series. */
	public Point unpick(ChartDataView dataView, int point, int series) {
		layoutPlot();
		double x = dataView.getX(series)[point];
		double y = dataView.getY(series)[point];
		return new Point((int) Math.round(px(x)), (int) Math.round(py(y)));
	}

	/** An image of the chart as currently drawn. */
	public Image snapshot() {
		int w = getWidth() > 0 ? getWidth() : getPreferredSize().width;
		int h = getHeight() > 0 ? getHeight() : getPreferredSize().height;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		draw(g, w, h);
		g.dispose();
		return img;
	}

	// ---------------------------------------------------------------- drawing
	private double px(double x) {
		return plot.x + (x - xr[0]) / (xr[1] - xr[0]) * plot.width;
	}

	private double py(double y) {
		return plot.y + plot.height - (y - yr[0]) / (yr[1] - yr[0]) * plot.height;
	}

	protected void paintComponent(Graphics g) {
		draw((Graphics2D) g.create(), getWidth(), getHeight());
	}

	private void layoutPlot() {
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		computeLayout(g, getWidth(), getHeight());
		g.dispose();
	}

	/** Sets the axis ranges from the data and the plot rectangle from the component size. */
	private void computeLayout(Graphics2D g, int w, int h) {
		double xmin = Double.POSITIVE_INFINITY, xmax = Double.NEGATIVE_INFINITY;
		double ymin = Double.POSITIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
		int n = view.getNumSeries();
		for (int s = 0; s < n; s++) {
			double[] x = view.getX(s);
			double[] y = view.getY(s);
			int m = Math.min(x.length, y.length);
			for (int j = 0; j < m; j++) {
				if (Double.isNaN(x[j]) || Double.isNaN(y[j])) continue;
				xmin = Math.min(xmin, x[j]);
				xmax = Math.max(xmax, x[j]);
				ymin = Math.min(ymin, y[j]);
				ymax = Math.max(ymax, y[j]);
			}
		}
		xr = JCAxis.niceRange(xmin, xmax);
		yr = JCAxis.niceRange(ymin, ymax);

		JCAxis xa = area.getXAxis(0);
		JCAxis ya = area.getYAxis(0);
		FontMetrics fx = g.getFontMetrics(xa.getFont());
		FontMetrics fy = g.getFontMetrics(ya.getFont());
		int yLabelW = 0;
		for (double v = yr[0]; v <= yr[1] + yr[2] * 1e-6; v += yr[2])
			yLabelW = Math.max(yLabelW, fy.stringWidth(JCAxis.label(v, yr[2])));
		int yTitleW = titleSize(g, ya.getTitle(), true);
		int xTitleH = titleSize(g, xa.getTitle(), false);
		int legendW = legend.isShowing() ? legendSize(g).width + 15 : 0;
		int left = 10 + yTitleW + yLabelW + 8;
		int bottom = 8 + fx.getHeight() + xTitleH + 8;
		int right = 20 + legendW;
		plot = new Rectangle(left, 15, Math.max(10, w - left - right), Math.max(10, h - 15 - bottom));
	}

	private int titleSize(Graphics2D g, JCAxisTitle t, boolean across) {
		if (t == null || t.getText().length() == 0) return 0;
		FontMetrics fm = g.getFontMetrics(t.getFont());
		if (across) return (t.getRotation() != 0 ? fm.getHeight() : fm.stringWidth(t.getText())) + 6;
		return fm.getHeight() + 4;
	}

	private Dimension legendSize(Graphics2D g) {
		FontMetrics fm = g.getFontMetrics(legend.getFont());
		int n = view.getNumSeries();
		int w = 0;
		for (int s = 0; s < n; s++) w = Math.max(w, fm.stringWidth(seriesLabel(s)));
		return new Dimension(w + 36, n * (fm.getHeight() + 2) + 10);
	}

	private String seriesLabel(int s) {
		String l = view.getDataSource().getSeriesLabel(s);
		return l == null ? "" : l;
	}

	private void draw(Graphics2D g, int w, int h) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);
		computeLayout(g, w, h);

		g.setColor(Color.white);
		g.fill(plot);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(Math.max(1, area.getBorderWidth())));
		g.draw(plot);
		g.setStroke(new BasicStroke(1));

		// X ticks and labels
		JCAxis xa = area.getXAxis(0);
		g.setFont(xa.getFont());
		FontMetrics fm = g.getFontMetrics();
		for (double v = xr[0]; v <= xr[1] + xr[2] * 1e-6; v += xr[2]) {
			int x = (int) Math.round(px(v));
			g.drawLine(x, plot.y + plot.height, x, plot.y + plot.height + 4);
			String s = JCAxis.label(v, xr[2]);
			g.drawString(s, x - fm.stringWidth(s) / 2, plot.y + plot.height + 6 + fm.getAscent());
		}
		int xTitleY = plot.y + plot.height + 8 + fm.getHeight();
		// Y ticks and labels
		JCAxis ya = area.getYAxis(0);
		g.setFont(ya.getFont());
		fm = g.getFontMetrics();
		int yLabelW = 0;
		for (double v = yr[0]; v <= yr[1] + yr[2] * 1e-6; v += yr[2]) {
			int y = (int) Math.round(py(v));
			g.drawLine(plot.x - 4, y, plot.x, y);
			String s = JCAxis.label(v, yr[2]);
			yLabelW = Math.max(yLabelW, fm.stringWidth(s));
			g.drawString(s, plot.x - 6 - fm.stringWidth(s), y + fm.getAscent() / 2);
		}
		drawTitle(g, xa.getTitle(), plot.x + plot.width / 2, xTitleY, false);
		drawTitle(g, ya.getTitle(), plot.x - 8 - yLabelW, plot.y + plot.height / 2, true);

		// series
		int n = view.getNumSeries();
		JCChartStyle[] styles = view.getChartStyle();
		Graphics2D gp = (Graphics2D) g.create();
		gp.clip(plot);
		for (int s = 0; s < n; s++) {
			double[] x = view.getX(s);
			double[] y = view.getY(s);
			int m = Math.min(x.length, y.length);
			gp.setColor(styles[s].getColor());
			gp.setStroke(new BasicStroke(styles[s].getLineStyle().getWidth()));
			GeneralPath path = new GeneralPath();
			boolean pen = false;
			for (int j = 0; j < m; j++) {
				if (Double.isNaN(x[j]) || Double.isNaN(y[j])) {
					pen = false;
					continue;
				}
				float fx = (float) px(x[j]);
				float fy = (float) py(y[j]);
				if (pen) path.lineTo(fx, fy);
				else path.moveTo(fx, fy);
				pen = true;
			}
			gp.draw(path);
			for (int j = 0; j < m; j++) {
				if (Double.isNaN(x[j]) || Double.isNaN(y[j])) continue;
				drawSymbol(gp, styles[s], (int) Math.round(px(x[j])), (int) Math.round(py(y[j])));
			}
		}
		gp.dispose();

		if (legend.isShowing() && n > 0) drawLegend(g, styles, w);
	}

	private void drawTitle(Graphics2D g, JCAxisTitle t, int cx, int cy, boolean yAxis) {
		if (t == null || t.getText().length() == 0) return;
		g.setFont(t.getFont());
		FontMetrics fm = g.getFontMetrics();
		int tw = fm.stringWidth(t.getText());
		if (yAxis && t.getRotation() != 0) {
			AffineTransform old = g.getTransform();
			g.translate(cx - fm.getDescent(), cy + tw / 2);
			g.rotate(-Math.PI / 2);
			paintText(g, t, 0, 0, tw, fm);
			g.setTransform(old);
		}
		else if (yAxis) {
			paintText(g, t, cx - tw, cy + fm.getAscent() / 2, tw, fm);
		}
		else {
			paintText(g, t, cx - tw / 2, cy + fm.getAscent(), tw, fm);
		}
	}

	private void paintText(Graphics2D g, JCAxisTitle t, int x, int baseline, int tw, FontMetrics fm) {
		if (t.getBackground() != null) {
			g.setColor(t.getBackground());
			g.fillRect(x, baseline - fm.getAscent(), tw, fm.getHeight());
		}
		g.setColor(Color.black);
		g.drawString(t.getText(), x, baseline);
	}

	private void drawSymbol(Graphics2D g, JCChartStyle st, int x, int y) {
		int sz = st.getSymbolStyle().getSize();
		if (sz <= 0) return;
		int r = sz / 2;
		switch (st.getShape()) {
		case 1:
			g.fillOval(x - r, y - r, sz, sz);
			break;
		case 2:
			g.fillPolygon(new int[] { x - r, x + r, x }, new int[] { y + r, y + r, y - r }, 3);
			break;
		case 3:
			g.fillPolygon(new int[] { x - r, x, x + r, x }, new int[] { y, y - r, y, y + r }, 4);
			break;
		default:
			g.fillRect(x - r, y - r, sz, sz);
		}
	}

	private void drawLegend(Graphics2D g, JCChartStyle[] styles, int w) {
		Dimension d = legendSize(g);
		int x0 = w - d.width - 10;
		int y0 = plot.y;
		g.setColor(legend.getBackground());
		g.fillRect(x0, y0, d.width, d.height);
		g.setColor(Color.black);
		for (int b = 0; b < legend.getBorderWidth(); b++) g.drawRect(x0 + b, y0 + b, d.width - 1 - 2 * b, d.height - 1 - 2 * b);
		g.setFont(legend.getFont());
		FontMetrics fm = g.getFontMetrics();
		int y = y0 + 5;
		for (int s = 0; s < styles.length; s++) {
			int cy = y + fm.getHeight() / 2;
			g.setColor(styles[s].getColor());
			g.drawLine(x0 + 6, cy, x0 + 26, cy);
			drawSymbol(g, styles[s], x0 + 16, cy);
			g.setColor(Color.black);
			g.drawString(seriesLabel(s), x0 + 30, y + fm.getAscent());
			y += fm.getHeight() + 2;
		}
	}
}
