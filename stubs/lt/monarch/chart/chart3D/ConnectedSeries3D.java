// Stand-in for the chart library: a 3D line through the (x, y, z) points of a data model, mapped to
// the cube by three axis mappers.
package lt.monarch.chart.chart3D;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.Series;
import lt.monarch.chart.mapper.MathAxisMapper;

public class ConnectedSeries3D extends Series {
    private final ChartDataModel model;
    private final MathAxisMapper mx, my, mz;

    public ConnectedSeries3D(ChartDataModel model, MathAxisMapper mx, MathAxisMapper my, MathAxisMapper mz) {
        this.model = model;
        this.mx = mx;
        this.my = my;
        this.mz = mz;
        watch(model);
        watch(mx);
        watch(my);
        watch(mz);
    }

    public void draw(Graphics2D g) {
        Projector3D p = (Projector3D) chart.projector();
        GeneralPath path = new GeneralPath();
        boolean pen = false;
        for (int i = 0; i < model.getPointCount(); i++) {
            double x = model.getValue(ChartDataModel.X, i), y = model.getValue(ChartDataModel.Y, i),
                z = model.getValue(ChartDataModel.Z, i);
            if (Double.isNaN(x + y + z) || Double.isInfinite(x + y + z)) {
                pen = false;
                continue;
            }
            Point2D pt = p.project(mx.map(x), my.map(y), mz.map(z));
            if (pen) path.lineTo((float) pt.getX(), (float) pt.getY());
            else path.moveTo((float) pt.getX(), (float) pt.getY());
            pen = true;
        }
        g.setColor(lineColor);
        g.setStroke(new BasicStroke(1.5f));
        g.draw(path);
        g.setStroke(new BasicStroke());
    }
}
