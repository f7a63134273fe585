// Stand-in for the chart library: the vertical Z axis of a 3D chart, along the edge a = 0, b = 0.
package lt.monarch.chart.chart3D;

import lt.monarch.chart.mapper.MathAxisMapper;

public class Axis3DZ extends Axis3D {
    public Axis3DZ(MathAxisMapper mapper) {
        super(mapper);
    }

    protected double[] at(double t) {
        return new double[] {0, 0, t};
    }
}
