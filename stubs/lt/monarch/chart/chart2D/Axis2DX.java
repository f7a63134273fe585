// Stand-in for the chart library: the horizontal axis of a 2D chart, drawn under the plot area with
// ticks, tick labels and title.
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.Axis;
import lt.monarch.chart.mapper.MathAxisMapper;

public class Axis2DX extends Axis {
    public Axis2DX(MathAxisMapper mapper) {
        super(mapper);
    }

    int space(Graphics2D g) {
        int h = g.getFontMetrics(labelFont()).getHeight() + 10;
        if (title != null) h += g.getFontMetrics(titleFont()).getHeight() + 4;
        return h;
    }

    public void draw(Graphics2D g) {
        Rectangle a = ((Chart2D) chart).getPlotArea();
        if (a == null) return;
        int y = a.y + a.height;
        g.setColor(Color.black);
        g.drawLine(a.x, y, a.x + a.width, y);
        g.setFont(labelFont());
        FontMetrics fm = g.getFontMetrics();
        double[] t = mapper.getTicks();
        for (int i = 0; i < t.length; i++) {
            double n = mapper.map(t[i]);
            if (n < -1e-9 || n > 1 + 1e-9) continue;
            int x = a.x + (int) Math.round(n * a.width);
            g.drawLine(x, y, x, y + 4);
            String s = mapper.getLabel(t[i]);
            g.drawString(s, x - fm.stringWidth(s) / 2, y + 6 + fm.getAscent());
        }
        if (title != null) {
            g.setFont(titleFont());
            FontMetrics tm = g.getFontMetrics();
            int tx = titlePosition == 1 ? a.x + (a.width - tm.stringWidth(title)) / 2
                : a.x + a.width - tm.stringWidth(title);
            g.drawString(title, tx, y + 10 + fm.getHeight() + tm.getAscent());
        }
    }
}
