package lordano.image;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lordano.core.Ellipsometry.FilmStack;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: image or measurement map of the imaging dialog. Besides the ImageJ image it
 * keeps its attributes, its Swing panel, the named regions of interest (ROI) and the filmstack
 * mapped to each ROI for the image calculation</p>
 */
public class ImagePlusEigen extends ImagePlus {
  /** plain image */
  public static final int TYPE_IMAGE = 0;
  /** measurement map */
  public static final int TYPE_MEASUREMENT = 1;
  /** calculated parameter map */
  public static final int TYPE_PARAMETER = 2;
  /** difference between measured and best fit map */
  public static final int TYPE_DIFFERENCE = 3;
  /** plot rendered as an image (3D plot, profile), no data */
  public static final int TYPE_PLOT = 6;
  /** histogram or other chart, no data */
  public static final int TYPE_CHART = 7;

  /** the ROI covering the whole map, always present */
  public static final String ALL_MAP = "All_Map";
  /** separator between ROI name and mapped filmstack in the displayed links */
  public static final String LINK = "-->";

  private ImageDataAttributes m_attributes;
  private int m_dataType = TYPE_IMAGE;
  private ImagePanel m_panel;
  private LinkedHashMap m_rois = new LinkedHashMap();
  private HashMap m_flmMap = new HashMap();

  public ImagePlusEigen(String title, ImageProcessor ip) {
    super(title, ip);
    setProperty("image_name", title);
  }

  public ImagePanel getImagePanel() {
    if (m_panel == null) m_panel = new ImagePanel(this);
    return m_panel;
  }

  public ImageDataAttributes getAttributes() { return m_attributes;}

  public void setAttributes(ImageDataAttributes attr) {
    m_attributes = attr;
    if (attr != null && attr.isMeasurement()) m_dataType = TYPE_MEASUREMENT;
  }

  public void setDataType(int type) { m_dataType = type;}

  public boolean isDataType(int type) { return m_dataType == type;}

  /**
   * Plots and charts are pictures of data, not data: they are not processed further.
   */
  public boolean canProcessData() {
    return m_dataType != TYPE_PLOT && m_dataType != TYPE_CHART;
  }

  /**
   * The panel stands in for the ImageJ window: drawing repaints it.
   */
  public void draw() {
    if (m_panel != null) m_panel.repaint();
  }

  public void updateAndDraw() {
    super.updateAndDraw();
    draw();
  }

  /**
   * Adds (or replaces) a named ROI of this map.
   */
  public void addROI(String name, Roi roi) {
    m_rois.put(name, roi);
  }

  /**
   * The ROI of that name; ALL_MAP is the whole map.
   */
  public Roi getNamedRoi(String name) {
    if (ALL_MAP.equals(name)) return new Roi(0, 0, getWidth(), getHeight());
    return (Roi)m_rois.get(name);
  }

  public void removeROI(String name) {
    if (ALL_MAP.equals(name)) return;
    m_rois.remove(name);
    m_flmMap.remove(name);
  }

  public void mapFilmstack(String roi, FilmStack flm) {
    if (flm == null || (!ALL_MAP.equals(roi) && !m_rois.containsKey(roi))) return;
    m_flmMap.put(roi, flm);
  }

  public void unMapFilmstack(String roi) {
    m_flmMap.remove(roi);
  }

  public FilmStack getMappedFilmstack(String roi) {
    return (FilmStack)m_flmMap.get(roi);
  }

  /**
   * Names of ALL_MAP and the named ROIs; a mapped ROI shows as "roi-->filmstack".
   */
  public String[] getDisplayedRoiLinks() {
    ArrayList out = new ArrayList();
    out.add(displayLink(ALL_MAP));
    for (Iterator it = m_rois.keySet().iterator(); it.hasNext();)
      out.add(displayLink((String)it.next()));
    return (String[])out.toArray(new String[out.size()]);
  }

  private String displayLink(String roi) {
    FilmStack flm = getMappedFilmstack(roi);
    return flm == null ? roi : roi + LINK + flm.getName();
  }

  /**
   * Copies the ROIs and their filmstack mapping from another map of the same size.
   */
  public void copyRois(ImagePlusEigen source) {
    m_rois = new LinkedHashMap(source.m_rois);
    m_flmMap = new HashMap(source.m_flmMap);
  }

  /**
   * Bounds of a ROI clipped to the image, null for an unknown ROI.
   */
  public Rectangle getRoiBounds(String name) {
    Roi roi = getNamedRoi(name);
    if (roi == null) return null;
    return roi.getBounds().intersection(new Rectangle(0, 0, getWidth(), getHeight()));
  }

  Map getRoiMap() { return m_rois;}
}
