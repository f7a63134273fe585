// Stand-in for the chart library: the Y axis of a 3D chart, along the edge a = 1, c = 0.
package lt.monarch.chart.chart3D;

import lt.monarch.chart.mapper.MathAxisMapper;

public class Axis3DY extends Axis3D {
    public Axis3DY(MathAxisMapper mapper) {
        super(mapper);
    }

    protected double[] at(double t) {
        return new double[] {1, t, 0};
    }
}
