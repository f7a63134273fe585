// Stand-in for the chart library: a short line legend symbol, the symbol of a line series.
package lt.monarch.chart.legend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class LegendLineSymbol implements LegendSymbol {
    private final Color color;

    public LegendLineSymbol(Color color) {
        this.color = color;
    }

    public void draw(Graphics2D g, Rectangle r) {
        g.setColor(color);
        g.setStroke(new BasicStroke(2f));
        g.drawLine(r.x, r.y + r.height / 2, r.x + r.width, r.y + r.height / 2);
        g.setStroke(new BasicStroke());
    }
}
