// Stand-in for the chart library: a filled contour map of a normalised matrix on a plane. Each grid
// cell is split into small patches; a patch takes the palette colour of the band (0..1 cut into
// the contour count) its bilinear value falls in.
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.NormalizedMatrix;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.Projector;

public class ContourMap extends ChartObject {
    private final PlaneMapper plane;
    private final NormalizedMatrix m;
    private int count = 10;
    private Color[] palette;

    public ContourMap(PlaneMapper plane, NormalizedMatrix matrix) {
        this.plane = plane;
        this.m = matrix;
    }

    public void setContourCount(int n) {
        count = Math.max(1, n);
    }

    public void setFillPalette(Color[] palette) {
        this.palette = palette;
    }

    /** Blue (low) to red (high) in n steps. */
    public static Color[] createDefaultPalette(int n) {
        Color[] c = new Color[Math.max(n, 0)];
        for (int i = 0; i < c.length; i++) {
            float f = c.length > 1 ? i / (float) (c.length - 1) : 0f;
            c[i] = Color.getHSBColor(0.67f * (1 - f), 0.85f, 0.95f);
        }
        return c;
    }

    static Color colorOf(Color[] palette, int count, double z) {
        int band = (int) Math.floor(z * count);
        if (band >= count) band = count - 1;
        if (band < 0) band = 0;
        if (palette.length != count) band = band * palette.length / count;
        return palette[Math.min(band, palette.length - 1)];
    }

    public void draw(Graphics2D g) {
        Projector p = chart.projector();
        if (p == null || m.resolutionX < 2 || m.resolutionY < 2) return;
        Color[] pal = palette != null && palette.length > 0 ? palette : createDefaultPalette(count);
        int k = Math.max(1, Math.min(8, 120 / Math.max(m.resolutionX, m.resolutionY)));
        int nx = (m.resolutionX - 1) * k, ny = (m.resolutionY - 1) * k;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                double u = (i + 0.5) / nx, v = (j + 0.5) / ny;
                double z = value(u, v);
                if (Double.isNaN(z)) continue;
                g.setColor(colorOf(pal, count, z));
                Polygon poly = new Polygon();
                add(poly, p, i / (double) nx, j / (double) ny);
                add(poly, p, (i + 1) / (double) nx, j / (double) ny);
                add(poly, p, (i + 1) / (double) nx, (j + 1) / (double) ny);
                add(poly, p, i / (double) nx, (j + 1) / (double) ny);
                g.fillPolygon(poly);
                g.drawPolygon(poly);
            }
        }
    }

    private void add(Polygon poly, Projector p, double u, double v) {
        Point2D pt = plane.map(p, u, v);
        poly.addPoint((int) Math.round(pt.getX()), (int) Math.round(pt.getY()));
    }

    /** Bilinear value of the matrix at normalised (u, v). */
    private double value(double u, double v) {
        double fx = u * (m.resolutionX - 1), fy = v * (m.resolutionY - 1);
        int i = Math.min((int) fx, m.resolutionX - 2), j = Math.min((int) fy, m.resolutionY - 2);
        double dx = fx - i, dy = fy - j;
        return m.z[i][j] * (1 - dx) * (1 - dy) + m.z[i + 1][j] * dx * (1 - dy)
            + m.z[i][j + 1] * (1 - dx) * dy + m.z[i + 1][j + 1] * dx * dy;
    }
}
