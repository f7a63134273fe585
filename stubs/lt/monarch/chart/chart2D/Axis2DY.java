// Stand-in for the chart library: a vertical axis of a 2D chart, left or right of the plot area,
// with ticks, tick labels and a vertical title.
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import lt.monarch.chart.Axis;
import lt.monarch.chart.mapper.MathAxisMapper;

public class Axis2DY extends Axis {
    private boolean rightSide;

    public Axis2DY(MathAxisMapper mapper) {
        super(mapper);
    }

    void setRightSide(boolean right) {
        rightSide = right;
    }

    private int labelWidth(FontMetrics fm) {
        int w = 0;
        double[] t = mapper.getTicks();
        for (int i = 0; i < t.length; i++) w = Math.max(w, fm.stringWidth(mapper.getLabel(t[i])));
        return w;
    }

    int space(Graphics2D g) {
        int w = labelWidth(g.getFontMetrics(labelFont())) + 12;
        if (title != null) w += g.getFontMetrics(titleFont()).getHeight() + 4;
        return w;
    }

    public void draw(Graphics2D g) {
        Rectangle a = ((Chart2D) chart).getPlotArea();
        if (a == null) return;
        int x = rightSide ? a.x + a.width : a.x;
        int dir = rightSide ? 1 : -1;
        g.setColor(Color.black);
        g.drawLine(x, a.y, x, a.y + a.height);
        g.setFont(labelFont());
        FontMetrics fm = g.getFontMetrics();
        double[] t = mapper.getTicks();
        for (int i = 0; i < t.length; i++) {
            double n = mapper.map(t[i]);
            if (n < -1e-9 || n > 1 + 1e-9) continue;
            int y = a.y + a.height - (int) Math.round(n * a.height);
            g.drawLine(x, y, x + 4 * dir, y);
            String s = mapper.getLabel(t[i]);
            int sx = rightSide ? x + 6 : x - 6 - fm.stringWidth(s);
            g.drawString(s, sx, y + fm.getAscent() / 2 - 1);
        }
        if (title != null) {
            g.setFont(titleFont());
            FontMetrics tm = g.getFontMetrics();
            int off = labelWidth(fm) + 10;
            int tx = rightSide ? x + off + tm.getAscent() : x - off - tm.getDescent();
            int len = tm.stringWidth(title);
            int ty = titlePosition == 1 ? a.y + (a.height + len) / 2 : a.y + len;
            AffineTransform old = g.getTransform();
            g.translate(tx, ty);
            g.rotate(-Math.PI / 2);
            g.drawString(title, 0, 0);
            g.setTransform(old);
        }
    }
}
