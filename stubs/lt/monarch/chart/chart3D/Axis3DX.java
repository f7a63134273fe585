// Stand-in for the chart library: the X axis of a 3D chart, along the edge b = 0, c = 0.
package lt.monarch.chart.chart3D;

import lt.monarch.chart.mapper.MathAxisMapper;

public class Axis3DX extends Axis3D {
    public Axis3DX(MathAxisMapper mapper) {
        super(mapper);
    }

    protected double[] at(double t) {
        return new double[] {t, 0, 0};
    }
}
