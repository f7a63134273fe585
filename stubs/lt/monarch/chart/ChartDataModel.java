// Stand-in for the chart library: the data a series draws, a list of points with one value per
// dimension (X = 0, Y = 1, Z = 2). NaN values are not drawn.
package lt.monarch.chart;

import javax.swing.event.ChangeListener;

public interface ChartDataModel {
    int X = 0;
    int Y = 1;
    int Z = 2;

    int getPointCount();

    double getValue(int dimension, int index);

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
