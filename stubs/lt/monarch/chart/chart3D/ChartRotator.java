// Stand-in for the chart library: a plugin that turns a 3D chart while the mouse is dragged on its
// container.
package lt.monarch.chart.chart3D;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import lt.monarch.chart.AbstractChartPlugin;
import lt.monarch.chart.ChartContainer;

public class ChartRotator extends AbstractChartPlugin {
    private ChartContainer active;
    private Point last;
    private final MouseAdapter mouse = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            last = e.getPoint();
        }

        public void mouseDragged(MouseEvent e) {
            if (last == null || !(chart().projector() instanceof Projector3D)) return;
            ((Projector3D) chart().projector()).rotate((e.getX() - last.x) * 0.01, (e.getY() - last.y) * 0.01);
            last = e.getPoint();
            chart().repaint();
        }
    };

    public void activate() {
        deactivate();
        active = chart().container();
        active.addMouseListener(mouse);
        active.addMouseMotionListener(mouse);
    }

    public void deactivate() {
        if (active == null) return;
        active.removeMouseListener(mouse);
        active.removeMouseMotionListener(mouse);
        active = null;
    }
}
