// Stand-in for the chart library: a surface over a normalised matrix, drawn as filled quads (palette
// colour by mean height) far to near, with a wireframe; mapToSurfacePoint finds the grid point under
// a pixel.
package lt.monarch.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Comparator;

import lt.monarch.chart.NormalizedMatrix;
import lt.monarch.chart.Series;
import lt.monarch.chart.chart2D.ContourMap;
import lt.monarch.chart.chart3D.engine.Point3D;

public class SurfaceSeries extends Series {
    private final NormalizedMatrix m;
    private Color[] palette = ContourMap.createDefaultPalette(15);

    public SurfaceSeries(NormalizedMatrix matrix) {
        this.m = matrix;
    }

    public void setFillPalette(Color[] palette) {
        this.palette = palette;
    }

    private double a(int i) {
        return NormalizedMatrix.position(i, m.resolutionX);
    }

    private double b(int j) {
        return NormalizedMatrix.position(j, m.resolutionY);
    }

    /** Cells {i, j} ordered far to near. */
    private int[][] cells(final Projector3D p) {
        int n = Math.max(0, (m.resolutionX - 1) * (m.resolutionY - 1));
        int[][] c = new int[n][];
        int k = 0;
        for (int i = 0; i < m.resolutionX - 1; i++)
            for (int j = 0; j < m.resolutionY - 1; j++) c[k++] = new int[] {i, j};
        Arrays.sort(c, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(depth(p, (int[]) o2), depth(p, (int[]) o1));
            }
        });
        return c;
    }

    private double depth(Projector3D p, int[] c) {
        int i = c[0], j = c[1];
        double z = (m.z[i][j] + m.z[i + 1][j] + m.z[i][j + 1] + m.z[i + 1][j + 1]) / 4;
        return p.depth((a(i) + a(i + 1)) / 2, (b(j) + b(j + 1)) / 2, z);
    }

    private Polygon quad(Projector3D p, int i, int j) {
        Polygon q = new Polygon();
        int[][] v = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
        for (int k = 0; k < 4; k++) {
            Point2D pt = p.project(a(v[k][0]), b(v[k][1]), clamp(m.z[v[k][0]][v[k][1]]));
            q.addPoint((int) Math.round(pt.getX()), (int) Math.round(pt.getY()));
        }
        return q;
    }

    private static double clamp(double z) {
        return Double.isNaN(z) ? 0 : Math.max(0, Math.min(1, z));
    }

    public void draw(Graphics2D g) {
        Projector3D p = (Projector3D) chart.projector();
        int[][] c = cells(p);
        for (int k = 0; k < c.length; k++) {
            int i = c[k][0], j = c[k][1];
            double z = (m.z[i][j] + m.z[i + 1][j] + m.z[i][j + 1] + m.z[i + 1][j + 1]) / 4;
            if (Double.isNaN(z)) continue;
            Polygon q = quad(p, i, j);
            g.setColor(palette != null && palette.length > 0 ? pick(z) : lineColor);
            g.fillPolygon(q);
            g.setColor(Color.darkGray);
            g.drawPolygon(q);
        }
    }

    private Color pick(double z) {
        int band = (int) Math.floor(clamp(z) * palette.length);
        return palette[Math.min(band, palette.length - 1)];
    }

    /** The grid point (normalised) nearest the pixel within the front-most quad under it, or null. */
    public Point3D mapToSurfacePoint(Point pixel) {
        if (chart == null || !(chart.projector() instanceof Projector3D)) return null;
        Projector3D p = (Projector3D) chart.projector();
        int[][] c = cells(p);
        for (int k = c.length - 1; k >= 0; k--) {
            int i = c[k][0], j = c[k][1];
            if (!quad(p, i, j).contains(pixel)) continue;
            Point3D best = null;
            double bd = Double.MAX_VALUE;
            for (int di = 0; di <= 1; di++)
                for (int dj = 0; dj <= 1; dj++) {
                    double z = m.z[i + di][j + dj];
                    Point2D pt = p.project(a(i + di), b(j + dj), clamp(z));
                    double d = pt.distance(pixel);
                    if (d < bd) {
                        bd = d;
                        best = new Point3D(a(i + di), b(j + dj), z);
                    }
                }
            return best;
        }
        return null;
    }
}
