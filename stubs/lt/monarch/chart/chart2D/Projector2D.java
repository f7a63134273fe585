// Stand-in for the chart library: maps normalised (a, b) onto the plot rectangle of a 2D chart,
// b growing upwards.
package lt.monarch.chart.chart2D;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

import lt.monarch.chart.Projector;

public class Projector2D implements Projector {
    private final Rectangle area;

    public Projector2D(Rectangle area) {
        this.area = new Rectangle(area);
    }

    public Rectangle getArea() {
        return new Rectangle(area);
    }

    public Point2D project(double a, double b, double c) {
        return new Point2D.Double(area.x + a * area.width, area.y + area.height - b * area.height);
    }
}
