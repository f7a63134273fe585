// Stand-in for the chart library: parallel projection of the unit cube (a = X, b = Y, c = Z up)
// turned by an azimuth about the vertical and seen from an elevation, into a screen rectangle.
package lt.monarch.chart.chart3D;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

import lt.monarch.chart.Projector;

public class Projector3D implements Projector {
    private double azimuth = Math.toRadians(35), elevation = Math.toRadians(25);
    private double cx, cy, scale = 100;

    public void setBounds(Rectangle r) {
        cx = r.x + r.width / 2.0;
        cy = r.y + r.height / 2.0;
        scale = Math.min(r.width, r.height) * 0.5;
    }

    public void rotate(double dAzimuth, double dElevation) {
        azimuth += dAzimuth;
        elevation = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, elevation + dElevation));
    }

    public Point2D project(double a, double b, double c) {
        double x = a - 0.5, y = b - 0.5, z = c - 0.5;
        double x1 = x * Math.cos(azimuth) - y * Math.sin(azimuth);
        double y1 = x * Math.sin(azimuth) + y * Math.cos(azimuth);
        double up = z * Math.cos(elevation) + y1 * Math.sin(elevation);
        return new Point2D.Double(cx + scale * x1, cy - scale * up);
    }

    /** Distance from the viewer along the view direction; larger is farther. */
    public double depth(double a, double b, double c) {
        double x = a - 0.5, y = b - 0.5, z = c - 0.5;
        double y1 = x * Math.sin(azimuth) + y * Math.cos(azimuth);
        return y1 * Math.cos(elevation) - z * Math.sin(elevation);
    }

    /** Screen position of the cube centre. */
    public Point2D center() {
        return new Point2D.Double(cx, cy);
    }
}
