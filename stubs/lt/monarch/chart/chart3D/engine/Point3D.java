// Stand-in for the chart library: a point of a 3D chart in normalised coordinates (0..1 each).
package lt.monarch.chart.chart3D.engine;

public class Point3D {
    public double a, b, c;

    public Point3D(double a, double b, double c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
