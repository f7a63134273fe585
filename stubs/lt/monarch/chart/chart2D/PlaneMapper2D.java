// Stand-in for the chart library: the plane of a 2D chart, u along X and v along Y.
package lt.monarch.chart.chart2D;

import java.awt.geom.Point2D;

import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.Projector;

public class PlaneMapper2D implements PlaneMapper {
    public Point2D map(Projector p, double u, double v) {
        return p.project(u, v, 0);
    }

    public double[] toSpace(double u, double v) {
        return new double[] {u, v, 0};
    }
}
