// Stand-in for the chart library: something added to a chart that acts on its container (mouse
// handling); activated while the chart sits in a container.
package lt.monarch.chart;

public interface ChartPlugin {
    void setChart(Chart chart);

    void activate();

    void deactivate();
}
