// Stand-in for the chart library: maps axis values linearly onto 0..1 (through the visible window),
// gives the tick values and their labels, and tells the charts when its range changes.
package lt.monarch.chart.mapper;

import java.math.BigDecimal;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.monarch.chart.ChangeNotifier;

public class MathAxisMapper extends ChangeNotifier {
    protected NormalizedMathRange range;
    private final ViewRange viewRange = new ViewRange();

    public MathAxisMapper() {
        this(0, 1);
    }

    public MathAxisMapper(double min, double max) {
        range = new NormalizedMathRange(min, max);
        viewRange.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });
    }

    public void setRange(double min, double max) {
        range.set(min, max);
        fireChange();
    }

    public NormalizedMathRange getRange() {
        return range;
    }

    public ViewRange getViewRange() {
        return viewRange;
    }

    public void setMinimumSteps(int n) {
        range.setMinimumSteps(n);
        range.adjustSteps();
        fireChange();
    }

    /** Call after changing the range object directly. */
    public void updateMapping() {
        fireChange();
    }

    /** Normalised position of a value in the visible window: 0 at its start, 1 at its end. */
    public double map(double v) {
        double n = range.normalize(v);
        return (n - viewRange.getStart()) / (viewRange.getEnd() - viewRange.getStart());
    }

    public double[] getTicks() {
        return range.ticks();
    }

    public String getLabel(double v) {
        double step = range.getStep();
        double big = Math.max(Math.abs(range.getMin()), Math.abs(range.getMax()));
        if (big >= 1e6 || (big > 0 && big < 1e-3)) return String.format("%.3g", v);
        int dec = step > 0 ? (int) Math.max(0, Math.ceil(-Math.log10(step) - 1e-9)) : 0;
        if (step > 0 && Math.abs(step * Math.pow(10, dec) - Math.rint(step * Math.pow(10, dec))) > 1e-6) dec++;
        return new BigDecimal(v).setScale(Math.min(dec, 10), BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
