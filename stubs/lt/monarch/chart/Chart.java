// Stand-in for the chart library: common base of the 2D and 3D charts. Holds the chart objects
// (axes, grids, series) drawn in order, the plugins, and the projector of the last layout.
package lt.monarch.chart;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

public abstract class Chart extends View {
    protected ChartObject[] objects = new ChartObject[0];
    private final ArrayList plugins = new ArrayList();

    public void setObjects(ChartObject[] objs) {
        for (int i = 0; i < objs.length; i++)
            if (objs[i] != null) objs[i].setChart(this);
        objects = objs;
        repaint();
    }

    public ChartObject[] getObjects() {
        return objects;
    }

    public void reset() {
        objects = new ChartObject[0];
        repaint();
    }

    public void addPlugin(ChartPlugin p) {
        plugins.add(p);
        p.setChart(this);
        if (container != null) p.activate();
    }

    public void removePlugin(ChartPlugin p) {
        plugins.remove(p);
    }

    /** Moving the chart to another container moves its plugins with it. */
    public void setContainer(ChartContainer c) {
        if (c == container) return;
        if (container != null)
            for (int i = 0; i < plugins.size(); i++) ((ChartPlugin) plugins.get(i)).deactivate();
        super.setContainer(c);
        if (c != null)
            for (int i = 0; i < plugins.size(); i++) ((ChartPlugin) plugins.get(i)).activate();
    }

    public abstract Projector projector();

    public abstract void draw(Graphics2D g, Rectangle r);
}
