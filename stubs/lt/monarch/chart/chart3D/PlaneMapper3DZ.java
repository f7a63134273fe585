// Stand-in for the chart library: the plane c = pos (the floor at 0), u along X and v along Y, in the unit cube of a 3D chart.
package lt.monarch.chart.chart3D;

import java.awt.geom.Point2D;

import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.Projector;

public class PlaneMapper3DZ implements PlaneMapper {
    private final double pos;

    public PlaneMapper3DZ(double pos) {
        this.pos = pos;
    }

    public Point2D map(Projector p, double u, double v) {
        double[] s = toSpace(u, v);
        return p.project(s[0], s[1], s[2]);
    }

    public double[] toSpace(double u, double v) {
        return new double[] {u, v, pos};
    }
}
