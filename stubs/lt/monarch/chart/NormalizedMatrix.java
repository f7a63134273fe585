// Stand-in for the chart library: a regular grid of values normalised to 0..1, z[ix][iy], with the
// grid points evenly spread over 0..1 on both axes.
package lt.monarch.chart;

public class NormalizedMatrix {
    public int resolutionX;
    public int resolutionY;
    public double[][] z;

    public NormalizedMatrix(int resolutionX, int resolutionY) {
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        z = new double[resolutionX][resolutionY];
    }

    /** Normalised position of grid column i (or row j) on its axis. */
    public static double position(int i, int resolution) {
        return resolution > 1 ? i / (double) (resolution - 1) : 0.5;
    }
}
