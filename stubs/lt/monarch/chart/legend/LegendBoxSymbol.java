// Stand-in for the chart library: a filled box legend symbol.
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class LegendBoxSymbol implements LegendSymbol {
    private final Color color;

    public LegendBoxSymbol(Color color) {
        this.color = color;
    }

    public void draw(Graphics2D g, Rectangle r) {
        g.setColor(color);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(Color.darkGray);
        g.drawRect(r.x, r.y, r.width, r.height);
    }
}
