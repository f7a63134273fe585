// Stand-in for the chart library: a numeric range [min, max] with a tick step chosen from the
// "nice" numbers 1, 2, 2.5, 5 times a power of ten, and the normalisation of values to 0..1.
package lt.monarch.chart.mapper;

public class NormalizedMathRange {
    private double min, max, step;
    private int minimumSteps = 5;

    public NormalizedMathRange(double min, double max) {
        set(min, max);
    }

    void set(double a, double b) {
        if (a > b) {
            double t = a;
            a = b;
            b = t;
        }
        if (a == b) {
            double d = a == 0 ? 0.5 : Math.abs(a) * 0.01;
            a -= d;
            b += d;
        }
        min = a;
        max = b;
        adjustSteps();
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getStep() {
        return step;
    }

    public void setMinimumSteps(int n) {
        minimumSteps = Math.max(1, n);
    }

    public void setStep(double s) {
        if (s > 0) step = s;
    }

    /** Largest nice step that still gives at least the minimum number of steps. */
    public void adjustSteps() {
        double raw = (max - min) / minimumSteps;
        if (!(raw > 0) || Double.isInfinite(raw)) {
            step = 1;
            return;
        }
        double pow = Math.pow(10, Math.floor(Math.log10(raw)));
        double[] nice = {5, 2.5, 2, 1};
        step = pow;
        for (int i = 0; i < nice.length; i++)
            if (nice[i] * pow <= raw * (1 + 1e-9)) {
                step = nice[i] * pow;
                break;
            }
    }

    /** Widens the range to whole steps. */
    public void adjustRange() {
        if (step <= 0) return;
        min = Math.floor(min / step + 1e-9) * step;
        max = Math.ceil(max / step - 1e-9) * step;
        if (min == max) max = min + step;
    }

    public boolean inRange(double v) {
        return v >= min && v <= max;
    }

    /** Widens the range so that it holds the value. */
    public void updateRange(double v) {
        if (v < min) min = v;
        if (v > max) max = v;
    }

    public double normalize(double v) {
        return (v - min) / (max - min);
    }

    public double[] ticks() {
        if (!(step > 0)) return new double[0];
        double first = Math.ceil(min / step - 1e-9) * step;
        int n = (int) Math.floor((max - first) / step + 1e-9) + 1;
        if (n < 0) n = 0;
        if (n > 500) n = 500;
        double[] t = new double[n];
        for (int i = 0; i < n; i++) {
            t[i] = first + i * step;
            if (Math.abs(t[i]) < step * 1e-9) t[i] = 0;
        }
        return t;
    }
}
