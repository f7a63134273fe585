// Stand-in for the chart library: a 3D chart in the unit cube, drawn through a Projector3D that keeps
// its rotation between repaints. Axes are drawn last so the surface does not hide their labels.
package lt.monarch.chart.chart3D;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.Projector;

public class Chart3D extends lt.monarch.chart.Chart {
    private final Projector3D projector = new Projector3D();
    private Axis3D ax, ay, az;

    public void setAxis(Axis3D x, Axis3D y, Axis3D z) {
        ax = x;
        ay = y;
        az = z;
        repaint();
    }

    public Projector projector() {
        return projector;
    }

    public void draw(Graphics2D g, Rectangle r) {
        projector.setBounds(new Rectangle(r.x + 40, r.y + 30, Math.max(10, r.width - 80), Math.max(10, r.height - 60)));
        for (int i = 0; i < objects.length; i++)
            if (objects[i] != null && !(objects[i] instanceof Axis3D)) objects[i].draw(g);
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Axis3D) objects[i].draw(g);
    }
}
