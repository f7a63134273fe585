// Stand-in for the chart library: regions of a drawn chart with a text each (the panel's tooltips).
package lt.monarch.chart;

import java.awt.Point;
import java.awt.Shape;

public interface HotSpotMap {
    void clear();

    void add(Shape region, String text);

    String getText(Point p);
}
