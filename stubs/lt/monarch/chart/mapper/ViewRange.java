// Stand-in for the chart library: the visible window of an axis, as fractions 0..1 of its range
// (a scroll bar moves it).
package lt.monarch.chart.mapper;

import lt.monarch.chart.ChangeNotifier;

public class ViewRange extends ChangeNotifier {
    private double start = 0, end = 1;

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public void setView(double start, double end) {
        start = Math.max(0, Math.min(1, start));
        end = Math.max(start + 1e-9, Math.min(1, end));
        if (start == this.start && end == this.end) return;
        this.start = start;
        this.end = end;
        fireChange();
    }
}
