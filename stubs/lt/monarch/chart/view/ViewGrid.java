// Stand-in for the chart library: views laid out in equal cells of a grid, filled row by row.
package lt.monarch.chart.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

import lt.monarch.chart.ChartContainer;
import lt.monarch.chart.View;

public class ViewGrid extends View {
    private final int rows, cols;
    private final ArrayList views = new ArrayList();

    public ViewGrid(int rows, int cols) {
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
    }

    public void addView(View v) {
        views.add(v);
        v.setContainer(container);
        repaint();
    }

    public void setContainer(ChartContainer c) {
        super.setContainer(c);
        for (int i = 0; i < views.size(); i++) ((View) views.get(i)).setContainer(c);
    }

    public void draw(Graphics2D g, Rectangle r) {
        int w = r.width / cols, h = r.height / rows;
        for (int i = 0; i < views.size() && i < rows * cols; i++)
            ((View) views.get(i)).draw(g, new Rectangle(r.x + (i % cols) * w, r.y + (i / cols) * h, w, h));
    }
}
