// Stand-in for the chart library: a growing list of (x, y, z) points.
package lt.monarch.chart;

import java.util.ArrayList;

public class SimpleChartDataModel3D extends AbstractChartDataModel {
    private final ArrayList points = new ArrayList();

    public void add(Double x, Double y, Double z) {
        points.add(new double[] {x.doubleValue(), y.doubleValue(), z.doubleValue()});
        fireChange();
    }

    public int getPointCount() {
        return points.size();
    }

    public double getValue(int dimension, int index) {
        return ((double[]) points.get(index))[dimension];
    }
}
