// Stand-in for the chart library: something drawn in a rectangle of a chart panel (a chart, a
// labelled chart, a legend, a grid of views).
package lt.monarch.chart;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public abstract class View {
    public Style style = new Style();
    protected ChartContainer container;

    public void setContainer(ChartContainer c) {
        container = c;
    }

    public ChartContainer container() {
        return container;
    }

    public abstract void draw(Graphics2D g, Rectangle r);

    /** Height the view wants when laid out at the given width (bottom views). */
    public int getPreferredHeight(Graphics2D g, int width) {
        return 0;
    }

    public void repaint() {
        if (container != null) container.repaint();
    }
}
