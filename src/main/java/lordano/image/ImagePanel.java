/*
 * Shows an ImagePlusEigen scaled by a magnification and turns mouse input into ImageJ selections
 * according to the tool chosen on the ImageJ Toolbar. Mouse positions are mapped to image pixels
 * through image(), and drawing maps back through screen(). The preferred size follows the
 * magnification, so an enclosing scroll pane can scroll an enlarged view. The current selection is
 * kept on the image itself, while polygon and freehand shapes collect vertices in a shared field
 * across mouse events until they are closed. Named ROIs are drawn in yellow, the current selection
 * in cyan on top, and a popup menu stores the selection as a named ROI or clears it.
 */
package lordano.image;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.RoiListener;
import ij.gui.Toolbar;
import ij.gui.Wand;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: Swing viewer of an ImagePlusEigen: zoom, panning and the ROI tools of the
 * imaging tool bar (the tool is the one set on the ImageJ Toolbar)</p>
 */
public class ImagePanel extends JPanel {
  private static Category logger = Category.getInstance(ImagePanel.class.getName());
  /**
   * These are the fixed steps used by zoomIn and zoomOut; magnifications set by zoomFit or
   * zoomToSelection can fall between them.
   */
  private static final double[] ZOOM_LEVELS = {0.0625, 0.125, 0.25, 0.33, 0.5, 0.75, 1, 1.5, 2, 3, 4,
                                               6, 8, 12, 16, 24, 32};
  private ImagePlusEigen m_image;
  private double m_magnification = 1.0;
  /**
   * This is the image pixel of the last mouse press; the hand, rectangle, oval and line tools
   * measure their drags from it.
   */
  private int m_startX, m_startY;
  /**
   * These are the vertices of a polygon, polyline, angle or freehand shape being drawn, or null
   * when no such shape is open.
   */
  private Polygon m_polyline;

  public ImagePanel(ImagePlusEigen image) {
    super(true);
    m_image = image;
    setBackground(Color.DARK_GRAY);
    MouseHandler mh = new MouseHandler();
    addMouseListener(mh);
    addMouseMotionListener(mh);
    // A "lut" property change on this panel triggers a repaint, so a new lookup table shows at
    // once.
    addPropertyChangeListener("lut", new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent e) {
        repaint();
      }
    });
  }

  public ImagePlus getImagePlus() { return m_image;}

  public Dimension getPreferredSize() {
    // Ceil reserves room for a fractional size: 101 pixels at 0.33 is 33.33, so 34 pixels are
    // reserved, never less than the rounded drawing width.
    return new Dimension((int)Math.ceil(m_image.getWidth() * m_magnification),
                         (int)Math.ceil(m_image.getHeight() * m_magnification));
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Image img = m_image.getImage();
    if (img == null) return;
    int w = (int)Math.round(m_image.getWidth() * m_magnification);
    int h = (int)Math.round(m_image.getHeight() * m_magnification);
    g.drawImage(img, 0, 0, w, h, null);
    // named ROIs of the map in yellow, the current selection in cyan
    g.setColor(Color.YELLOW);
    for (Iterator it = m_image.getRoiMap().entrySet().iterator(); it.hasNext();) {
      Map.Entry en = (Map.Entry)it.next();
      Roi r = (Roi)en.getValue();
      drawRoi(g, r);
      Rectangle b = r.getBounds();
      // The ROI name is written just inside the top-left corner of its bounds, 2 pixels right and
      // 12 down, so the text sits below the corner.
      g.drawString((String)en.getKey(), screen(b.x) + 2, screen(b.y) + 12);
    }
    Roi roi = m_image.getRoi();
    if (roi != null) {
      g.setColor(Color.CYAN);
      drawRoi(g, roi);
    }
  }

  private void drawRoi(Graphics g, Roi roi) {
    Polygon p = roi.getPolygon();
    if (p == null) return;
    int[] x = new int[p.npoints];
    int[] y = new int[p.npoints];
    for (int i = 0; i < p.npoints; i++) {
      x[i] = screen(p.xpoints[i]);
      y[i] = screen(p.ypoints[i]);
    }
    // Lines are drawn open, point ROIs as 4 by 4 squares around each point, and all other types as
    // closed polygons.
    if (roi.isLine()) g.drawPolyline(x, y, p.npoints);
    else if (roi.getType() == Roi.POINT) {
      for (int i = 0; i < p.npoints; i++) g.drawRect(x[i] - 2, y[i] - 2, 4, 4);
    } else g.drawPolygon(x, y, p.npoints);
  }

  /**
   * This converts image to screen coordinates: at magnification 2, pixel 3 maps to screen 6.
   */
  private int screen(int v) { return (int)Math.round(v * m_magnification);}

  /**
   * This converts screen to image coordinates, rounding down so each screen pixel falls in the
   * image pixel it covers: at magnification 2, screen 7 gives 3.5 and maps to pixel 3.
   */
  private int image(int v) { return (int)Math.floor(v / m_magnification);}

  public void setMagnification(double mag) {
    // Zero or negative magnifications are ignored; revalidate lets the parent pick up the new
    // preferred size.
    if (mag <= 0) return;
    m_magnification = mag;
    revalidate();
    repaint();
  }

  public void zoomIn() {
    // This picks the first step above the current value. The 1e-6 margin keeps a value equal to a
    // step from matching itself, so 1.0 goes to 1.5 and 0.8 goes to 1. At 32 nothing is larger and
    // the zoom stays.
    for (int i = 0; i < ZOOM_LEVELS.length; i++)
      if (ZOOM_LEVELS[i] > m_magnification + 1e-6) {
        setMagnification(ZOOM_LEVELS[i]);
        return;
      }
  }

  public void zoomOut() {
    // This mirrors zoomIn from the top: 1.0 goes to 0.75, and at 0.0625 nothing changes.
    for (int i = ZOOM_LEVELS.length - 1; i >= 0; i--)
      if (ZOOM_LEVELS[i] < m_magnification - 1e-6) {
        setMagnification(ZOOM_LEVELS[i]);
        return;
      }
  }

  public void zoomOriginal() { setMagnification(1.0);}

  /**
   * Largest magnification that shows the whole image in the visible area.
   */
  public void zoomFit() {
    // Inside a scroll pane the visible area is the viewport's size, not the panel's. For example,
    // a 400 by 300 view and an 800 by 400 image give min(0.5, 0.75) = 0.5.
    Dimension d = getParent() instanceof JViewport ? getParent().getSize() : getSize();
    if (d.width <= 0 || d.height <= 0) return;
    setMagnification(Math.min((double)d.width / m_image.getWidth(), (double)d.height / m_image.getHeight()));
  }

  public void zoomToSelection() {
    Roi roi = m_image.getRoi();
    if (roi == null) return;
    Rectangle b = roi.getBounds();
    Dimension d = getParent() instanceof JViewport ? getParent().getSize() : getSize();
    if (b.width <= 0 || b.height <= 0 || d.width <= 0) return;
    // A 100 by 50 selection in a 400 by 300 view gives min(4, 6) = 4, and the scroll then brings
    // the scaled bounds into view.
    setMagnification(Math.min((double)d.width / b.width, (double)d.height / b.height));
    scrollRectToVisible(new Rectangle(screen(b.x), screen(b.y), screen(b.width), screen(b.height)));
  }

  /**
   * Asks a name and adds the current selection to the named ROIs of the map.
   */
  void addSelectionAsRoi() {
    Roi roi = m_image.getRoi();
    if (roi == null || !roi.isArea()) {
      String[] msg = {"Please select an area (rectangle, oval, polygon, wand) first"};
      Handler.instance().popMessage(msg, "No area selected", "warning");
      return;
    }
    String[] msg = {"Name of the new ROI"};
    String name = Handler.instance().popInputDialog(msg, "Add ROI", "info");
    // Empty names, the reserved ALL_MAP name and names containing the LINK string are refused
    // without a message.
    if (StringUtils.isEmpty(name) || ImagePlusEigen.ALL_MAP.equals(name) ||
        name.indexOf(ImagePlusEigen.LINK) != -1) return;
    // A clone is stored, so the selection deleted next does not share its object with the named
    // ROI.
    m_image.addROI(name, (Roi)roi.clone());
    m_image.deleteRoi();
    repaint();
  }

  private void setSelection(Roi roi) {
    m_image.setRoi(roi);
    // Listeners are told only about finished selections; drag previews call setRoi directly and
    // are announced once on release.
    if (roi != null) roi.notifyListeners(RoiListener.MODIFIED);
    repaint();
  }

  class MouseHandler extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      // The right button or the platform popup trigger opens the context menu and starts no
      // selection.
      if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
        showPopup(e);
        return;
      }
      m_startX = image(e.getX());
      m_startY = image(e.getY());
      int tool = Toolbar.getToolId();
      if (tool == Toolbar.MAGNIFIER) {
        if (e.isAltDown() || e.isControlDown()) zoomOut();
        else zoomIn();
      } else if (tool == Toolbar.POINT) {
        setSelection(new PointRoi(m_startX, m_startY));
      } else if (tool == Toolbar.WAND) {
        // The wand traces the outline around the clicked pixel; a trace with no points leaves the
        // selection unchanged.
        Wand w = new Wand(m_image.getProcessor());
        w.autoOutline(m_startX, m_startY);
        if (w.npoints > 0)
          setSelection(new PolygonRoi(w.xpoints, w.ypoints, w.npoints, Roi.TRACED_ROI));
      } else if (tool == Toolbar.POLYGON || tool == Toolbar.POLYLINE || tool == Toolbar.ANGLE) {
        // clicks add vertices, a double click closes the shape
        if (m_polyline == null) m_polyline = new Polygon();
        m_polyline.addPoint(m_startX, m_startY);
        int type = tool == Toolbar.POLYGON ? Roi.POLYGON : (tool == Toolbar.ANGLE ? Roi.ANGLE : Roi.POLYLINE);
        // An angle closes on its third click and the other shapes on a double click; the press of
        // a double click adds its vertex before the shape closes.
        if (e.getClickCount() > 1 || (tool == Toolbar.ANGLE && m_polyline.npoints == 3)) {
          setSelection(new PolygonRoi(m_polyline, type));
          m_polyline = null;
        } else if (m_polyline.npoints > 1) {
          // While a shape is open, it is previewed as a polyline once it has two vertices.
          m_image.setRoi(new PolygonRoi(m_polyline, Roi.POLYLINE));
          repaint();
        }
      } else if (tool == Toolbar.FREEROI || tool == Toolbar.FREELINE) {
        m_polyline = new Polygon();
        m_polyline.addPoint(m_startX, m_startY);
      }
    }

    public void mouseDragged(MouseEvent e) {
      if (SwingUtilities.isRightMouseButton(e)) return;
      int x = image(e.getX());
      int y = image(e.getY());
      int tool = Toolbar.getToolId();
      if (tool == Toolbar.HAND) {
        if (getParent() instanceof JViewport) {
          Rectangle r = ((JViewport)getParent()).getViewRect();
          // Dragging right moves the view left: the view rectangle shifts by the drag distance
          // from the press point, converted back to screen pixels.
          r.translate(screen(m_startX - x), screen(m_startY - y));
          scrollRectToVisible(r);
        }
      } else if (tool == Toolbar.RECTANGLE || tool == Toolbar.OVAL) {
        int x0 = Math.min(x, m_startX), y0 = Math.min(y, m_startY);
        int w = Math.abs(x - m_startX), h = Math.abs(y - m_startY);
        // A drag with zero width or height keeps the previous selection.
        if (w == 0 || h == 0) return;
        m_image.setRoi(tool == Toolbar.OVAL ? new OvalRoi(x0, y0, w, h) : new Roi(x0, y0, w, h));
        repaint();
      } else if (tool == Toolbar.LINE) {
        m_image.setRoi(new Line(m_startX, m_startY, x, y));
        repaint();
      } else if ((tool == Toolbar.FREEROI || tool == Toolbar.FREELINE) && m_polyline != null) {
        m_polyline.addPoint(x, y);
        m_image.setRoi(new PolygonRoi(m_polyline, Roi.FREELINE));
        repaint();
      }
    }

    public void mouseReleased(MouseEvent e) {
      int tool = Toolbar.getToolId();
      if ((tool == Toolbar.FREEROI || tool == Toolbar.FREELINE) && m_polyline != null) {
        // A freehand stroke with two points or fewer is discarded, and the open polygon is cleared
        // either way.
        if (m_polyline.npoints > 2)
          setSelection(new PolygonRoi(m_polyline, tool == Toolbar.FREEROI ? Roi.FREEROI : Roi.FREELINE));
        m_polyline = null;
      } else if (tool == Toolbar.RECTANGLE || tool == Toolbar.OVAL || tool == Toolbar.LINE) {
        Roi roi = m_image.getRoi();
        if (roi != null) roi.notifyListeners(RoiListener.MODIFIED);
      }
    }
  }

  private void showPopup(MouseEvent e) {
    JPopupMenu menu = new JPopupMenu();
    JMenuItem add = new JMenuItem("Add selection as ROI");
    add.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ev) { addSelectionAsRoi();}
    });
    // Adding a ROI is offered only when the image can process data; clearing the selection is
    // always offered.
    add.setEnabled(m_image.canProcessData());
    menu.add(add);
    JMenuItem clear = new JMenuItem("Clear selection");
    clear.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ev) {
        m_image.deleteRoi();
        repaint();
      }
    });
    menu.add(clear);
    menu.show(this, e.getX(), e.getY());
  }
}
