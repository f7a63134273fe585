/*
 * Draws a batch series on a chart as confidence-interval candles or as a line with point markers.
 * The constructor passes the model and both axis mappers to watch. draw maps each point through
 * the X and Y mappers and then the chart projector. A NaN or infinite Y skips the point and breaks
 * the line.
 */
package lordano.utils.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.HotSpotMap;
import lt.monarch.chart.Projector;
import lt.monarch.chart.Series;
import lt.monarch.chart.mapper.MathAxisMapper;

/**
 * Series of the production batch charts, drawn in one of two modes: CANDLE draws each value with
 * its confidence interval (a bar from value - limit to value + limit with end ticks and a box at
 * the value), LINE joins the values with a line and marks each point.
 */
public class ScienceSeries extends Series {
	public static final int CANDLE = 1;
	public static final int LINE = 2;

	private final BatchChartDataModel m_model;
	private final MathAxisMapper m_mapperX, m_mapperY;
	private Color m_candleColor = Color.red;
	private int m_drawMode = LINE;

	public ScienceSeries(BatchChartDataModel model, MathAxisMapper mapperX, MathAxisMapper mapperY) {
		m_model = model;
		m_mapperX = mapperX;
		m_mapperY = mapperY;
		watch((ChartDataModel) model);
		watch(mapperX);
		watch(mapperY);
	}

	public void setCandleColor(Color color) {
		m_candleColor = color;
	}

	/**
	 * @param mode CANDLE (1) or LINE (2)
	 */
	public void setDrawMode(int mode) {
		m_drawMode = mode;
	}

	/**
	 * Nothing is drawn while the chart has no projector. The hot-spot map is optional, so tooltips
	 * are registered only when the chart sits in a container.
	 */
	public void draw(Graphics2D g) {
		Projector p = chart.projector();
		if (p == null)
			return;
		HotSpotMap spots = chart.container() != null ? chart.container().getHotSpotMap() : null;
		GeneralPath path = new GeneralPath();
		// Tracks whether the path has a current point. It is cleared on a non-finite Y, so the
		// next point starts a new stretch with moveTo instead of joining across the gap.
		boolean pen = false;
		g.setStroke(new BasicStroke(1.2f));
		for (int ii = 0; ii < m_model.getPointCount(); ii++) {
			double x = m_model.getValue(ChartDataModel.X, ii), y = m_model.getValue(ChartDataModel.Y, ii);
			if (Double.isNaN(y) || Double.isInfinite(y)) {
				pen = false;
				continue;
			}
			Point2D pt = p.project(m_mapperX.map(x), m_mapperY.map(y), 0);
			if (m_drawMode == CANDLE) {
				double limit = m_model.getLimit(ii);
				// The bar spans value ± limit in data units. For example, y = 5 and limit = 0.5
				// map 4.5 and 5.5. Each end gets an 8-pixel tick, and the value gets a 7×7 box
				// centred on it.
				Point2D low = p.project(m_mapperX.map(x), m_mapperY.map(y - limit), 0);
				Point2D high = p.project(m_mapperX.map(x), m_mapperY.map(y + limit), 0);
				g.setColor(m_candleColor);
				g.draw(new Line2D.Double(low, high));
				g.draw(new Line2D.Double(low.getX() - 4, low.getY(), low.getX() + 4, low.getY()));
				g.draw(new Line2D.Double(high.getX() - 4, high.getY(), high.getX() + 4, high.getY()));
				g.fillRect((int) pt.getX() - 3, (int) pt.getY() - 3, 7, 7);
				// The hot spot is 9 pixels wide and reaches from 2 pixels above the high end to 3
				// below the low end, so it covers the ticks. Its label reads "value ± limit".
				if (spots != null)
					spots.add(new Rectangle((int) pt.getX() - 4, (int) high.getY() - 2, 9,
						(int) (low.getY() - high.getY()) + 5), m_mapperY.getLabel(y) + " \u00b1 " + m_mapperY.getLabel(limit));
			} else {
				if (pen)
					path.lineTo((float) pt.getX(), (float) pt.getY());
				else
					path.moveTo((float) pt.getX(), (float) pt.getY());
				pen = true;
				g.setColor(lineColor);
				g.fillOval((int) pt.getX() - 2, (int) pt.getY() - 2, 5, 5);
			}
		}
		// The path is stroked once after the loop, on top of the markers.
		if (m_drawMode != CANDLE) {
			g.setColor(lineColor);
			g.draw(path);
		}
		g.setStroke(new BasicStroke());
	}
}
