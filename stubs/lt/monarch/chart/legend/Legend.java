// Stand-in for the chart library: a legend view, entries (symbol and text) in rows of at most
// maxColumns columns. Built from given entries or from the named series of a chart.
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Series;
import lt.monarch.chart.View;

public class Legend extends View {
    public static class Entry {
        final String text;
        final LegendSymbol symbol;

        public Entry(String text, LegendSymbol symbol) {
            this.text = text;
            this.symbol = symbol;
        }
    }

    private static final Font FONT = new Font("dialog", Font.PLAIN, 10);
    private final ArrayList entries = new ArrayList();
    private int maxColumns = 1;

    public Legend() {
    }

    public Legend(Chart chart) {
        ChartObject[] objs = chart.getObjects();
        for (int i = 0; i < objs.length; i++)
            if (objs[i] instanceof Series && ((Series) objs[i]).getName() != null)
                entries.add(new Entry(((Series) objs[i]).getName(), ((Series) objs[i]).createLegendSymbol()));
    }

    public void addEntries(Entry[] e) {
        for (int i = 0; i < e.length; i++)
            if (e[i] != null) entries.add(e[i]);
        repaint();
    }

    public void setMaxColumns(int n) {
        maxColumns = Math.max(1, n);
    }

    private int cellWidth(FontMetrics fm) {
        int w = 0;
        for (int i = 0; i < entries.size(); i++) w = Math.max(w, fm.stringWidth(((Entry) entries.get(i)).text));
        return w + 30;
    }

    private int columns(FontMetrics fm, int width) {
        return Math.max(1, Math.min(maxColumns, Math.min(entries.size(), width / Math.max(1, cellWidth(fm)))));
    }

    public int getPreferredHeight(Graphics2D g, int width) {
        FontMetrics fm = g.getFontMetrics(style.getFont("text", FONT));
        int cols = columns(fm, width);
        int rows = (entries.size() + cols - 1) / cols;
        return rows * (fm.getHeight() + 2) + 8;
    }

    public void draw(Graphics2D g, Rectangle r) {
        g.setFont(style.getFont("text", FONT));
        FontMetrics fm = g.getFontMetrics();
        int cols = columns(fm, r.width);
        int cw = Math.max(cellWidth(fm), r.width / cols);
        int lh = fm.getHeight() + 2;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            int x = r.x + 4 + (i % cols) * cw, y = r.y + 4 + (i / cols) * lh;
            if (y + lh > r.y + r.height + 2) break;
            if (e.symbol != null) e.symbol.draw(g, new Rectangle(x, y + 2, 18, lh - 6));
            g.setColor(Color.black);
            g.drawString(e.text, x + 24, y + fm.getAscent());
        }
    }
}
