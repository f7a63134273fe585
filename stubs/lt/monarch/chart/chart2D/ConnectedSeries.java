// Stand-in for the chart library: a 2D line through the points of a data model (X and Y values),
// mapped by the mappers of its two axes; NaN breaks the line. Each point becomes a hot spot when
// the panel has a hot spot map.
package lt.monarch.chart.chart2D;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.HotSpotMap;
import lt.monarch.chart.Projector;
import lt.monarch.chart.Series;
import lt.monarch.chart.mapper.MathAxisMapper;

public class ConnectedSeries extends Series {
    private final ChartDataModel model;
    private final MathAxisMapper mx, my;

    public ConnectedSeries(ChartDataModel model, Axis2DX axisX, Axis2DY axisY) {
        this.model = model;
        mx = axisX.getMapper();
        my = axisY.getMapper();
        watch(model);
    }

    public ChartDataModel getModel() {
        return model;
    }

    public void draw(Graphics2D g) {
        Projector p = chart.projector();
        if (p == null) return;
        HotSpotMap spots = chart.container() != null ? chart.container().getHotSpotMap() : null;
        GeneralPath path = new GeneralPath();
        boolean pen = false;
        int n = model.getPointCount();
        for (int i = 0; i < n; i++) {
            double x = model.getValue(ChartDataModel.X, i), y = model.getValue(ChartDataModel.Y, i);
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) {
                pen = false;
                continue;
            }
            Point2D pt = p.project(mx.map(x), my.map(y), 0);
            if (pen) path.lineTo((float) pt.getX(), (float) pt.getY());
            else path.moveTo((float) pt.getX(), (float) pt.getY());
            pen = true;
            if (spots != null)
                spots.add(new Rectangle((int) pt.getX() - 3, (int) pt.getY() - 3, 7, 7),
                    (name != null ? name + ": " : "") + mx.getLabel(x) + ", " + my.getLabel(y));
        }
        g.setColor(lineColor);
        g.setStroke(new BasicStroke(1.2f));
        g.draw(path);
        g.setStroke(new BasicStroke());
    }
}
