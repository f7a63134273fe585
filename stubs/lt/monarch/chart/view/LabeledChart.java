// Stand-in for the chart library: a chart with a title above it, and optional views (legends)
// below it and to its right.
package lt.monarch.chart.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartContainer;
import lt.monarch.chart.View;

public class LabeledChart extends View {
    private static final Font TITLE = new Font("dialog", Font.BOLD, 14);
    private final Chart chart;
    private String title;
    private View bottom, right;
    private int rightWidth;

    public LabeledChart(Chart chart) {
        this.chart = chart;
    }

    public Chart getChart() {
        return chart;
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public void setBottomView(View v) {
        bottom = v;
        v.setContainer(container);
        repaint();
    }

    public void setRightView(View v, int width) {
        right = v;
        rightWidth = width;
        v.setContainer(container);
        repaint();
    }

    public Enumeration getViews() {
        Vector v = new Vector();
        v.add(chart);
        if (bottom != null) v.add(bottom);
        if (right != null) v.add(right);
        return v.elements();
    }

    public void removeView(View v) {
        if (v == bottom) bottom = null;
        if (v == right) right = null;
        repaint();
    }

    public void setContainer(ChartContainer c) {
        super.setContainer(c);
        chart.setContainer(c);
        if (bottom != null) bottom.setContainer(c);
        if (right != null) right.setContainer(c);
    }

    public void draw(Graphics2D g, Rectangle r) {
        Rectangle rest = new Rectangle(r);
        if (title != null) {
            g.setFont(style.getFont("chart.title", TITLE));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.black);
            g.drawString(title, r.x + (r.width - fm.stringWidth(title)) / 2, r.y + 4 + fm.getAscent());
            rest.y += fm.getHeight() + 6;
            rest.height -= fm.getHeight() + 6;
        }
        if (bottom != null) {
            int h = Math.min(bottom.getPreferredHeight(g, rest.width), rest.height / 2);
            bottom.draw(g, new Rectangle(rest.x, rest.y + rest.height - h, rest.width, h));
            rest.height -= h;
        }
        if (right != null) {
            int w = Math.min(rightWidth, rest.width / 2);
            right.draw(g, new Rectangle(rest.x + rest.width - w, rest.y, w, rest.height));
            rest.width -= w;
        }
        chart.draw(g, rest);
    }
}
