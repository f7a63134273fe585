// Stand-in for the chart library: a chart object showing a data set, with a name and a line colour
// for the legend.
package lt.monarch.chart;

import java.awt.Color;

import lt.monarch.chart.legend.LegendLineSymbol;
import lt.monarch.chart.legend.LegendSymbol;

public abstract class Series extends ChartObject {
    protected String name;
    protected Color lineColor = Color.blue;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLineColor(Color c) {
        lineColor = c;
        if (chart != null) chart.repaint();
    }

    public Color getLineColor() {
        return lineColor;
    }

    public LegendSymbol createLegendSymbol() {
        return new LegendLineSymbol(lineColor);
    }
}
