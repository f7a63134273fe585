// Stand-in for the chart library: base of chart plugins; chart() is the chart it was added to.
package lt.monarch.chart;

public abstract class AbstractChartPlugin implements ChartPlugin {
    private Chart chart;

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public Chart chart() {
        return chart;
    }

    public void activate() {
    }

    public void deactivate() {
    }
}
