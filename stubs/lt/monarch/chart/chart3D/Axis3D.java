// Stand-in for the chart library: an axis of a 3D chart, drawn along one cube edge with ticks,
// labels and a title pushed away from the cube centre.
package lt.monarch.chart.chart3D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import lt.monarch.chart.Axis;
import lt.monarch.chart.mapper.MathAxisMapper;

public abstract class Axis3D extends Axis {
    protected Axis3D(MathAxisMapper mapper) {
        super(mapper);
    }

    /** Normalised cube point of the axis at position t (0..1). */
    protected abstract double[] at(double t);

    public void draw(Graphics2D g) {
        Projector3D p = (Projector3D) chart.projector();
        double[] s = at(0), e = at(1);
        Point2D ps = p.project(s[0], s[1], s[2]), pe = p.project(e[0], e[1], e[2]);
        g.setColor(Color.black);
        g.draw(new Line2D.Double(ps, pe));
        Point2D c = side(p.center(), ps, pe);
        g.setFont(labelFont());
        FontMetrics fm = g.getFontMetrics();
        double[] t = mapper.getTicks();
        for (int i = 0; i < t.length; i++) {
            double n = mapper.map(t[i]);
            if (n < -1e-9 || n > 1 + 1e-9) continue;
            double[] q = at(n);
            Point2D pt = p.project(q[0], q[1], q[2]);
            Point2D o = out(pt, c, 6);
            g.draw(new Line2D.Double(pt, o));
            String lbl = mapper.getLabel(t[i]);
            Point2D l = out(pt, c, 10 + fm.stringWidth(lbl) / 2);
            g.drawString(lbl, (float) (l.getX() - fm.stringWidth(lbl) / 2.0), (float) (l.getY() + fm.getAscent() / 2.0));
        }
        if (title != null) {
            double[] q = at(0.5);
            Point2D pt = p.project(q[0], q[1], q[2]);
            g.setFont(titleFont());
            FontMetrics tm = g.getFontMetrics();
            Point2D l = out(pt, c, 30 + tm.stringWidth(title) / 2);
            g.drawString(title, (float) (l.getX() - tm.stringWidth(title) / 2.0), (float) (l.getY() + tm.getAscent() / 2.0));
        }
    }

    /**
     * A point standing for the centre seen from the axis: labels go away from it, at right angles
     * to the axis on screen.
     */
    private static Point2D side(Point2D c, Point2D s, Point2D e) {
        double dx = e.getX() - s.getX(), dy = e.getY() - s.getY();
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-6) return c;
        double nx = -dy / len, ny = dx / len;
        double d = (c.getX() - s.getX()) * nx + (c.getY() - s.getY()) * ny;
        if (Math.abs(d) < 1e-6) d = 1;
        return new Point2D.Double(nx * 1e6 * Math.signum(d), ny * 1e6 * Math.signum(d));
    }

    /** The point moved d pixels away from c. */
    private static Point2D out(Point2D pt, Point2D c, double d) {
        double dx = pt.getX() - c.getX(), dy = pt.getY() - c.getY();
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-6) return pt;
        return new Point2D.Double(pt.getX() + dx / len * d, pt.getY() + dy / len * d);
    }
}
