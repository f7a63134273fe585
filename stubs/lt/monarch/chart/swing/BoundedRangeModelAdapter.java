// Stand-in for the chart library: a scroll-bar model over an axis view range; value and extent
// (out of the maximum) are the visible window's start and width.
package lt.monarch.chart.swing;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.monarch.chart.mapper.ViewRange;

public class BoundedRangeModelAdapter extends DefaultBoundedRangeModel {
    private final ViewRange range;
    private boolean syncing;

    public BoundedRangeModelAdapter(ViewRange range) {
        this.range = range;
        pull();
        range.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                pull();
            }
        });
    }

    /** Sets value and extent from the view range. */
    private void pull() {
        if (syncing) return;
        syncing = true;
        int max = getMaximum();
        int ext = (int) Math.round((range.getEnd() - range.getStart()) * max);
        setRangeProperties((int) Math.round(range.getStart() * max), ext, 0, max, false);
        syncing = false;
    }

    public void setMaximum(int n) {
        syncing = true;
        super.setMaximum(n);
        syncing = false;
        pull();
    }

    protected void fireStateChanged() {
        if (!syncing && getMaximum() > 0) {
            syncing = true;
            range.setView(getValue() / (double) getMaximum(), (getValue() + getExtent()) / (double) getMaximum());
            syncing = false;
        }
        super.fireStateChanged();
    }
}
