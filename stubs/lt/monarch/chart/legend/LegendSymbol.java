// Stand-in for the chart library: the small picture before a legend entry.
package lt.monarch.chart.legend;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface LegendSymbol {
    void draw(Graphics2D g, Rectangle r);
}
