// Stand-in for the chart library: an element drawn by a chart (axis, grid, series, map). It repaints
// its chart when a model or mapper it watches changes.
package lt.monarch.chart;

import java.awt.Graphics2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ChartObject {
    public Style style = new Style();
    protected Chart chart;
    private final ChangeListener repainter = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (chart != null) chart.repaint();
        }
    };

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public Chart getChart() {
        return chart;
    }

    protected void watch(ChartDataModel model) {
        if (model != null) model.addChangeListener(repainter);
    }

    protected void watch(ChangeNotifier notifier) {
        if (notifier != null) notifier.addChangeListener(repainter);
    }

    /** Draws with the projector of the chart's current layout. */
    public abstract void draw(Graphics2D g);
}
