// Stand-in for the chart library: the Swing component a chart is shown in.
package lt.monarch.chart;

import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface ChartContainer {
    void addMouseListener(MouseListener l);

    void removeMouseListener(MouseListener l);

    void addMouseMotionListener(MouseMotionListener l);

    void removeMouseMotionListener(MouseMotionListener l);

    /** Graphics to draw on the shown chart at once, outside a repaint. */
    Graphics getUpdateGraphics();

    void repaint();

    HotSpotMap getHotSpotMap();
}
