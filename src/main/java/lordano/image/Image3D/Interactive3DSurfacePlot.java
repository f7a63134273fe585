/*
 * Opens a window with a shaded 3D surface of an image's values that the user can rotate and zoom.
 * run builds the window on the Swing event thread. SurfaceView samples the image once, in its
 * constructor, into a coarse grid of heights and colours. Mouse drags change azimuth and elevation
 * and the wheel changes zoom, each followed by a repaint. paintComponent projects every grid cell
 * to a quadrilateral and fills the cells in order of depth.
 */
package lordano.image.Image3D;

import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ColorModel;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import lordano.image.ImagePlusEigen;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: interactive 3D surface of an image: the values form a shaded surface coloured
 * with the image's colour scheme. Dragging the mouse rotates it, the mouse wheel zooms</p>
 */
public class Interactive3DSurfacePlot implements Runnable {
  private static final int MAX_GRID = 96;
  private ImagePlusEigen m_image;

  public Interactive3DSurfacePlot(ImagePlusEigen image) {
    m_image = image;
  }

  public void run() {
    SwingUtilities.invokeLater(new Runnable(){
      public void run() {
        SurfaceView view = new SurfaceView(m_image);
        JFrame f = new JFrame("3D Surface of " + m_image.getTitle());
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.getContentPane().add(view, BorderLayout.CENTER);
        f.getContentPane().add(new JLabel(" Drag: rotate   Wheel: zoom"), BorderLayout.SOUTH);
        f.pack();
        f.setVisible(true);
      }
    });
  }

  /**
   * Surface of the image values on a grid of at most MAX_GRID x MAX_GRID points, painted back to
   * front (painter's algorithm).
   */
  static class SurfaceView extends JComponent {
    private double[][] m_z;
    private int[][] m_rgb;
    private int m_nx, m_ny;
    private double m_azimuth = Math.toRadians(-35);
    private double m_elevation = Math.toRadians(35);
    private double m_zoom = 1.0;
    private int m_lastX, m_lastY;

    SurfaceView(ImagePlusEigen image) {
      setPreferredSize(new Dimension(600, 500));
      ImageProcessor ip = image.getProcessor();
      // Sampling stride that keeps the grid near MAX_GRID points per side; e.g. a 192x100 image
      // gives step 2, and the ceiling divisions give m_nx 96 and m_ny 50, so a partial last row or
      // column is still sampled.
      int step = Math.max(1, Math.max(ip.getWidth(), ip.getHeight()) / MAX_GRID);
      m_nx = (ip.getWidth() + step - 1) / step;
      m_ny = (ip.getHeight() + step - 1) / step;
      m_z = new double[m_ny][m_nx];
      m_rgb = new int[m_ny][m_nx];
      double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
      for (int j = 0; j < m_ny; j++)
        for (int i = 0; i < m_nx; i++) {
          double v = ip.getPixelValue(i * step, j * step);
          m_z[j][i] = v;
          // NaN pixels are left out of min and max so they do not distort the height range.
          if (!Double.isNaN(v)) {
            min = Math.min(min, v);
            max = Math.max(max, v);
          }
        }
      // A flat image gets range 1 to avoid dividing by zero; all its heights then become -0.5.
      double range = max > min ? max - min : 1;
      ColorModel cm = ip.getColorModel();
      for (int j = 0; j < m_ny; j++)
        for (int i = 0; i < m_nx; i++) {
          // A NaN pixel takes the colour of the minimum but keeps a NaN height, so its cells are
          // skipped when painting.
          double v = Double.isNaN(m_z[j][i]) ? min : m_z[j][i];
          // Maps the value to a colour-model index from 0 to 255; a value halfway between min and
          // max gives round(127.5) = 128.
          int index = (int)Math.round(255 * (v - min) / range);
          // For 24-bit images the pixel's own RGB is used instead of the colour model.
          m_rgb[j][i] = ip.getBitDepth() == 24 ? ip.getPixel(i * step, j * step) : cm.getRGB(index);
          // normalized heights: -0.5 .. 0.5, the surface spans -1 .. 1 in x and y
          m_z[j][i] = Double.isNaN(m_z[j][i]) ? Double.NaN : (v - min) / range - 0.5;
        }
      MouseAdapter ma = new MouseAdapter(){
        public void mousePressed(MouseEvent e) {
          m_lastX = e.getX();
          m_lastY = e.getY();
        }
        public void mouseDragged(MouseEvent e) {
          m_azimuth += (e.getX() - m_lastX) * 0.01;
          // 0.01 radian per pixel dragged; elevation is clamped to plus or minus 90 degrees so the
          // surface cannot flip over.
          m_elevation = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, m_elevation + (e.getY() - m_lastY) * 0.01));
          m_lastX = e.getX();
          m_lastY = e.getY();
          repaint();
        }
      };
      addMouseListener(ma);
      addMouseMotionListener(ma);
      addMouseWheelListener(new MouseWheelListener(){
        public void mouseWheelMoved(MouseWheelEvent e) {
          // Each wheel notch scales the zoom by 1.1; rolling away from the user (negative
          // rotation) zooms in.
          m_zoom *= Math.pow(1.1, -e.getWheelRotation());
          repaint();
        }
      });
    }

    /**
     * Rotated coordinates {x, y, depth} of a grid point.
     */
    private double[] project(int i, int j, double z) {
      // Grid indices map to -1..1; the max with 1 avoids dividing by zero for a single column or
      // row.
      double x = 2.0 * i / Math.max(m_nx - 1, 1) - 1;
      double y = 2.0 * j / Math.max(m_ny - 1, 1) - 1;
      double ca = Math.cos(m_azimuth), sa = Math.sin(m_azimuth);
      double xr = x * ca - y * sa;
      double yr = x * sa + y * ca;
      double ce = Math.cos(m_elevation), se = Math.sin(m_elevation);
      // The point is turned about the vertical axis by azimuth and then tilted by elevation.
      // Screen y is negated because Swing's y grows downward, and the third value is the depth
      // used for sorting.
      return new double[]{xr, -(z * ce - yr * se), yr * ce + z * se};
    }

    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setColor(Color.BLACK);
      g2.fillRect(0, 0, getWidth(), getHeight());
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // At least two points in each direction are needed to form a cell.
      if (m_nx < 2 || m_ny < 2) return;
      // 0.35 of the smaller side, so the -1..1 square, even rotated, fits the window at zoom 1.
      double scale = 0.35 * Math.min(getWidth(), getHeight()) * m_zoom;
      int cx = getWidth() / 2, cy = getHeight() / 2;
      int n = (m_nx - 1) * (m_ny - 1);
      final double[] depth = new double[n];
      Polygon[] quads = new Polygon[n];
      Color[] colors = new Color[n];
      Integer[] order = new Integer[n];
      int k = 0;
      for (int j = 0; j < m_ny - 1; j++)
        for (int i = 0; i < m_nx - 1; i++) {
          double z0 = m_z[j][i], z1 = m_z[j][i + 1], z2 = m_z[j + 1][i + 1], z3 = m_z[j + 1][i];
          // Sorting this index array instead of the cells keeps quads, colors and depth aligned by
          // index.
          order[k] = new Integer(k);
          if (Double.isNaN(z0) || Double.isNaN(z1) || Double.isNaN(z2) || Double.isNaN(z3)) {
            // A cell with a NaN corner gets maximum depth and no polygon, so it sorts last and is
            // skipped at paint time.
            depth[k++] = Double.MAX_VALUE;
            continue;
          }
          double[][] p = {project(i, j, z0), project(i + 1, j, z1), project(i + 1, j + 1, z2), project(i, j + 1, z3)};
          Polygon q = new Polygon();
          for (int c = 0; c < 4; c++) q.addPoint(cx + (int)Math.round(p[c][0] * scale), cy + (int)Math.round(p[c][1] * scale));
          quads[k] = q;
          depth[k] = (p[0][2] + p[1][2] + p[2][2] + p[3][2]) / 4;
          // simple shading by the slope of the cell
          double slope = Math.abs(z1 - z0) + Math.abs(z3 - z0);
          // Steeper cells are darker; with a 96-point grid a slope of 0.01 gives 1 - 0.48 = 0.52,
          // and the 0.4 floor keeps steep cells visible.
          double shade = Math.max(0.4, 1.0 - slope * Math.max(m_nx, m_ny) * 0.5);
          Color c = new Color(m_rgb[j][i]);
          colors[k] = new Color((int)(c.getRed() * shade), (int)(c.getGreen() * shade), (int)(c.getBlue() * shade));
          k++;
        }
      // Ascending depth, so cells with larger depth are painted later and cover those with smaller
      // depth.
      Arrays.sort(order, new Comparator(){
        public int compare(Object a, Object b) {
          return Double.compare(depth[((Integer)a).intValue()], depth[((Integer)b).intValue()]);
        }
      });
      for (int o = 0; o < n; o++) {
        int q = order[o].intValue();
        if (quads[q] == null) continue;
        g2.setColor(colors[q]);
        g2.fillPolygon(quads[q]);
      }
    }
  }
}
