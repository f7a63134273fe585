// Stand-in for the chart library: turns normalised chart coordinates (0..1) into pixels. The 2D
// projector uses two of them, the 3D projector three.
package lt.monarch.chart;

import java.awt.geom.Point2D;

public interface Projector {
    /** Pixel position of normalised coordinates; c is ignored in 2D. */
    Point2D project(double a, double b, double c);
}
