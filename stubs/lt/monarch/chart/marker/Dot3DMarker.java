// Stand-in for the chart library: a dot drawn at a normalised 3D point through a projector.
package lt.monarch.chart.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;

import lt.monarch.chart.Projector;
import lt.monarch.chart.chart3D.engine.Point3D;

public class Dot3DMarker {
    private Point2D at;

    public void setLocation(Projector p, Point3D pt) {
        at = p.project(pt.a, pt.b, pt.c);
    }

    public void prepare(Graphics g) {
        g.setColor(Color.red);
    }

    public void draw(Graphics g) {
        if (at == null || g == null) return;
        g.fillOval((int) Math.round(at.getX()) - 4, (int) Math.round(at.getY()) - 4, 9, 9);
        g.setColor(Color.black);
        g.drawOval((int) Math.round(at.getX()) - 4, (int) Math.round(at.getY()) - 4, 9, 9);
    }

    public void reset() {
        at = null;
    }
}
