// Stand-in for the chart library: places a plane (a 2D grid or contour map) inside a chart; u and v
// are normalised coordinates on the plane.
package lt.monarch.chart;

import java.awt.geom.Point2D;

public interface PlaneMapper {
    Point2D map(Projector p, double u, double v);

    /** Normalised 3D position of (u, v) on the plane, as {a, b, c}. */
    double[] toSpace(double u, double v);
}
