// Stand-in for the chart library: grid lines on a plane at the ticks of two axis mappers, with the
// plane's border.
package lt.monarch.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import lt.monarch.chart.mapper.MathAxisMapper;

public class Grid extends ChartObject {
    private final PlaneMapper plane;
    private final MathAxisMapper mu, mv;

    public Grid(PlaneMapper plane, MathAxisMapper mu, MathAxisMapper mv) {
        this.plane = plane;
        this.mu = mu;
        this.mv = mv;
        watch(mu);
        watch(mv);
    }

    public void draw(Graphics2D g) {
        Projector p = chart.projector();
        if (p == null) return;
        g.setColor(new Color(215, 215, 215));
        double[] tu = mu.getTicks();
        for (int i = 0; i < tu.length; i++) line(g, p, mu.map(tu[i]), 0, mu.map(tu[i]), 1);
        double[] tv = mv.getTicks();
        for (int i = 0; i < tv.length; i++) line(g, p, 0, mv.map(tv[i]), 1, mv.map(tv[i]));
        g.setColor(Color.gray);
        line(g, p, 0, 0, 1, 0);
        line(g, p, 1, 0, 1, 1);
        line(g, p, 1, 1, 0, 1);
        line(g, p, 0, 1, 0, 0);
    }

    private void line(Graphics2D g, Projector p, double u1, double v1, double u2, double v2) {
        if (u1 < -1e-9 || u1 > 1 + 1e-9 || v1 < -1e-9 || v1 > 1 + 1e-9) return;
        Point2D a = plane.map(p, u1, v1);
        Point2D b = plane.map(p, u2, v2);
        g.draw(new Line2D.Double(a, b));
    }
}
