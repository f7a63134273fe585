// Stand-in for the chart library: a 2D chart. Leaves room around the plot area for its X axis and
// left/right Y axes, then draws its objects in order; everything but the axes is clipped to the plot
// area.
package lt.monarch.chart.chart2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import lt.monarch.chart.Axis;
import lt.monarch.chart.Projector;

public class Chart2D extends lt.monarch.chart.Chart {
    private Axis2DX xAxis;
    private Axis2DY leftAxis, rightAxis;
    private Projector2D projector;

    public void setXAxis(Axis2DX axis) {
        xAxis = axis;
    }

    public void setYAxis(Axis2DY axis) {
        setLeftYAxis(axis);
    }

    public void setLeftYAxis(Axis2DY axis) {
        leftAxis = axis;
        axis.setRightSide(false);
    }

    public void setRightYAxis(Axis2DY axis) {
        rightAxis = axis;
        if (axis != null) axis.setRightSide(true);
    }

    public Projector projector() {
        return projector;
    }

    public Rectangle getPlotArea() {
        return projector == null ? null : projector.getArea();
    }

    public void draw(Graphics2D g, Rectangle r) {
        int left = leftAxis != null ? leftAxis.space(g) : 15;
        int right = rightAxis != null ? rightAxis.space(g) : 20;
        int bottom = xAxis != null ? xAxis.space(g) : 15;
        int top = 12;
        Rectangle plot = new Rectangle(r.x + left, r.y + top,
            Math.max(10, r.width - left - right), Math.max(10, r.height - top - bottom));
        projector = new Projector2D(plot);
        Shape clip = g.getClip();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) continue;
            if (!(objects[i] instanceof Axis)) g.clip(plot);
            objects[i].draw(g);
            g.setClip(clip);
        }
    }
}
