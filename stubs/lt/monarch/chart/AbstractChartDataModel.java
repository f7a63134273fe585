// Stand-in for the chart library: base of data models; fireChange() repaints the charts showing it.
package lt.monarch.chart;

public abstract class AbstractChartDataModel extends ChangeNotifier implements ChartDataModel {
}
