// Stand-in for the chart library: hot spots kept in a list; the last added region that holds the
// point wins.
package lt.monarch.chart;

import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;

public class SimpleHotSpotMap implements HotSpotMap {
    private final ArrayList regions = new ArrayList();
    private final ArrayList texts = new ArrayList();

    public synchronized void clear() {
        regions.clear();
        texts.clear();
    }

    public synchronized void add(Shape region, String text) {
        regions.add(region);
        texts.add(text);
    }

    public synchronized String getText(Point p) {
        for (int i = regions.size() - 1; i >= 0; i--)
            if (((Shape) regions.get(i)).contains(p)) return (String) texts.get(i);
        return null;
    }
}
