package lordano.image;

import ij.ImagePlus;
import ij.gui.Toolbar;
import ij.plugin.Binner;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Math.Parameter;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.TFCTabcontrol;
import lordano.utils.UtilsLeo;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: controller of the imaging dialog. Keeps the image tabs and the data maps shown
 * in them, the calculation sets (set name to the names of its measurement maps), the active ROIs
 * of each set, the selected set and the calculation options. Fires "mes_map_list_changed" when
 * maps come or go and "link_map_list_changed" when calculation sets change.</p>
 */
public class ImageReviewCntl {
  private static Category logger = Category.getInstance(ImageReviewCntl.class.getName());
  private static ImageReviewCntl instance;

  /**
   * Options of the image calculation.
   */
  public static class CalcOptions {
    /** also make difference maps between measured and best fit data */
    public boolean difference;
    /** show the parameters marked displayed instead of the calculated ones */
    public boolean useDisplayParams;
  }

  public CalcOptions calcOptions = new CalcOptions();

  private PropertyChangeSupport m_pcs = new PropertyChangeSupport(this);
  private TFCTabcontrol m_tabs;
  private TFCompanion m_reference;
  private LinkedHashMap m_maps = new LinkedHashMap();
  private LinkedHashMap m_linkMap = new LinkedHashMap();
  private HashMap m_fixedParams = new HashMap();
  private HashMap m_activeRois = new HashMap();
  private String m_selectedCalc;
  private String[] m_errorMessage;
  private ImagePlusEigen m_aoiCalibration;
  private boolean m_useAOICalibration;

  private ImageReviewCntl() {
  }

  public static synchronized ImageReviewCntl instance() {
    if (instance == null) instance = new ImageReviewCntl();
    return instance;
  }

  /**
   * Drops the controller with all maps and calculation sets (dialog closed).
   */
  public static synchronized void kill() {
    instance = null;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    m_pcs.addPropertyChangeListener(l);
  }

  /**
   * Tab control of the dialog; the ImageJ tool bar that keeps the current ROI tool is created here.
   */
  public void registerTabPanel(TFCTabcontrol tabs) {
    m_tabs = tabs;
    if (Toolbar.getInstance() == null) new Toolbar();
  }

  public void setReference(TFCompanion frame) {
    m_reference = frame;
  }

  // ------------------------------------------------------------------ tabs and maps

  public boolean isRegisteredMeasurement(String name) {
    return m_maps.containsKey(name);
  }

  /**
   * Removes a map whose tab is closed, also from its calculation set.
   * @return false keeps the tab open
   */
  public boolean unregisterMap(String name) {
    if (!m_maps.containsKey(name)) return false;
    String set = belongToMesSet(name);
    if (set != null) {
      String[] msg = {"Map " + name + " belongs to the calculation set " + set,
                      "Closing it removes it from the set"};
      String[] but = {"Close Map", "Cancel"};
      if (Handler.instance().popOptionDialog(msg, "Closing Map", "warning", but, but[0]) != 0) return false;
      removeMesMap(set, name);
    }
    m_maps.remove(name);
    m_pcs.firePropertyChange("mes_map_list_changed", null, name);
    return true;
  }

  private TabPanelImaging getCurrentTab() {
    if (m_tabs == null) return null;
    Component c = m_tabs.getSelectedComponent();
    return c instanceof TabPanelImaging ? (TabPanelImaging)c : null;
  }

  public ImagePlusEigen getCurrentImage() {
    TabPanelImaging tab = getCurrentTab();
    return tab == null ? null : tab.getImage();
  }

  public ImagePanel getCurrentImagePanel() {
    TabPanelImaging tab = getCurrentTab();
    return tab == null ? null : tab.getImagePanel();
  }

  /**
   * 0 image tab, 1 calculation setup, 2 calculation run, -1 none or other.
   */
  public int getCurrentPanelType() {
    if (m_tabs == null) return -1;
    Component c = m_tabs.getSelectedComponent();
    if (c instanceof TabPanelImaging) return 0;
    if (c instanceof ImageCalcPrepPanel) return 1;
    if (c instanceof TabPanelCalcProgress) return 2;
    return -1;
  }

  public void toogleImagePanelView() {
    TabPanelImaging tab = getCurrentTab();
    if (tab != null) tab.toggleView();
  }

  public boolean hasImages() {
    if (m_tabs == null) return false;
    for (int i = 0; i < m_tabs.getTabCount(); i++)
      if (m_tabs.getModel().getTab(i).getComponent() instanceof TabPanelImaging) return true;
    return false;
  }

  /**
   * Images of all image tabs, in tab order.
   */
  public ImagePlusEigen[] getAllImages() {
    ArrayList out = new ArrayList();
    if (m_tabs != null)
      for (int i = 0; i < m_tabs.getTabCount(); i++) {
        Component c = m_tabs.getModel().getTab(i).getComponent();
        if (c instanceof TabPanelImaging) out.add(((TabPanelImaging)c).getImage());
      }
    return (ImagePlusEigen[])out.toArray(new ImagePlusEigen[out.size()]);
  }

  public boolean hasCompositePanel() {
    return getCompositePanel() != null;
  }

  public JComponent getCompositePanel() {
    TabPanelImaging tab = getCurrentTab();
    return tab == null ? null : tab.getCompositePanel();
  }

  /**
   * Adds a tab for a data image (measurement, parameter or any processed map).
   */
  public void addGenericImagePanel(ImagePanel panel, String title, String path) {
    addImageTab(panel, title, true);
  }

  /**
   * Adds a tab for a picture (plot) that is not registered as a data map.
   */
  public void addNonDataImagePanel(ImagePanel panel, String title) {
    addImageTab(panel, title, false);
  }

  private void addImageTab(final ImagePanel panel, String title, boolean data) {
    if (m_tabs == null || panel == null) return;
    ImagePlusEigen image = (ImagePlusEigen)panel.getImagePlus();
    if (StringUtils.isEmpty(title)) title = "Image";
    final String name = uniqueName(title);
    image.setTitle(name);
    image.setProperty("image_name", name);
    if (image.getAttributes() != null) image.getAttributes().setName(name);
    final boolean map = data && image.canProcessData();
    if (map) m_maps.put(name, image);
    // tabs and the listeners' lists change on the event thread
    runOnEventThread(new Runnable(){
      public void run() {
        int index = m_tabs.addTab(name, new TabPanelImaging(panel, name));
        m_tabs.setSelectedIndex(index);
        if (map) m_pcs.firePropertyChange("mes_map_list_changed", null, name);
      }
    });
  }

  private String uniqueName(String title) {
    String name = title;
    int i = 1;
    while (m_maps.containsKey(name) || hasTab(name)) name = title + "_" + (i++);
    return name;
  }

  private boolean hasTab(String name) {
    for (int i = 0; i < m_tabs.getTabCount(); i++)
      if (name.equals(m_tabs.getTitleAt(i))) return true;
    return false;
  }

  static void runOnEventThread(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) r.run();
    else {
      try {
        SwingUtilities.invokeAndWait(r);
      } catch (Exception e) {
        logger.error("Problem updating the tabs", e);
      }
    }
  }

  /**
   * Adds a data image made from the given processor, with the attributes of its source.
   */
  ImagePlusEigen addDerivedImage(ImagePlusEigen source, ImageProcessor ip, String title) {
    ImagePlusEigen out = new ImagePlusEigen(title, ip);
    out.setCalibration(source.getCalibration());
    ImageDataAttributes attr = source.getAttributes();
    ImageDataAttributes copy = new ImageDataAttributes(title, attr == null ? source.getTitle() : attr.getSource());
    if (attr != null && attr.isMeasurement()) copy.setMeasurement(attr.getFormat(), attr.getWavelength(), attr.getAngle());
    out.setAttributes(copy);
    addGenericImagePanel(out.getImagePanel(), title, "");
    return out;
  }

  /**
   * Copy of the current selection (or whole image) in a new tab.
   */
  public void addDuplicateImage(ImagePlusEigen image) {
    ImagePlus dup = image.getRoi() != null && image.getRoi().isArea() ? image.crop() : image.duplicate();
    ImagePlusEigen out = addDerivedImage(image, dup.getProcessor(), image.getTitle() + "_copy");
    if (image.getRoi() == null) out.copyRois(image);
  }

  /**
   * Halves the current image by averaging 2x2 pixels, in a new tab.
   */
  public void shrinkImage() {
    ImagePlusEigen image = getCurrentImage();
    if (image == null) return;
    ImageProcessor small = new Binner().shrink(image.getProcessor(), 2, 2, Binner.AVERAGE);
    addDerivedImage(image, small, image.getTitle() + "_shrink");
  }

  public void rotateImage(String command) {
    ImagePlusEigen image = getCurrentImage();
    if (image == null) return;
    ImageProcessor ip = image.getProcessor();
    if (command.equals(ImageReviewDialog.ROTATE_FLIP_HORIZONTALLY)) ip.flipHorizontal();
    else if (command.equals(ImageReviewDialog.ROTATE_FLIP_VERTIALLY)) ip.flipVertical();
    else if (command.equals(ImageReviewDialog.ROTATE_90_RIGHT)) image.setProcessor(ip.rotateRight());
    else if (command.equals(ImageReviewDialog.ROTATE_90_LEFT)) image.setProcessor(ip.rotateLeft());
    else if (command.equals(ImageReviewDialog.ROTATE_ARBIT)) {
      String[] msg = {"Rotation angle in degrees (clockwise)"};
      String val = Handler.instance().popInputDialog(msg, "Rotate Image");
      if (StringUtils.isEmpty(val)) return;
      try {
        ip.setInterpolationMethod(ImageProcessor.BILINEAR);
        ip.setBackgroundValue(0);
        ip.rotate(UtilsLeo.stringToDouble(val));
      } catch (NumberFormatException e) {
        String[] err = {"Invalid angle: " + val};
        Handler.instance().popMessage(err, "Rotate Image", "warning");
        return;
      }
    }
    image.updateAndDraw();
    ImagePanel panel = image.getImagePanel();
    panel.revalidate();
    panel.repaint();
  }

  /**
   * Writes the data of the current image as a text image (with the map header for measurement
   * and parameter maps), which the import reads back.
   */
  public void exportCalculation(TFCTabcontrol tabs) {
    ImagePlusEigen image = getCurrentImage();
    if (image == null) {
      String[] msg = {"There is no image or calculated map selected",
                      "Please select a tab with the map and try again"};
      Handler.instance().popMessage(msg, "No data to export", "warning");
      return;
    }
    String dir = (String)CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_dir");
    File file = Handler.instance().saveFile(dir, "Export map data", image.getTitle() + ".txt");
    if (file == null) return;
    try {
      writeTextImage(image, file);
    } catch (IOException e) {
      logger.error("Problem exporting calculation", e);
      String[] msg = {"There was a problem writing file " + file.getName(), e.getMessage()};
      Handler.instance().popMessage(msg, "Export failed", "warning");
    }
  }

  static void writeTextImage(ImagePlusEigen image, File file) throws IOException {
    PrintWriter out = new PrintWriter(new FileWriter(file));
    try {
      out.println("# name=" + image.getTitle());
      ImageDataAttributes attr = image.getAttributes();
      if (attr != null && attr.isMeasurement()) {
        out.println("# quantity=" + ElliPt.Label[attr.getFormat()]);
        out.println("# wavelength=" + attr.getWavelength());
        out.println("# angle=" + attr.getAngle());
      }
      ImageProcessor ip = image.getProcessor();
      for (int y = 0; y < ip.getHeight(); y++) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < ip.getWidth(); x++) {
          if (x > 0) sb.append('\t');
          sb.append(ip.getPixelValue(x, y));
        }
        out.println(sb.toString());
      }
    } finally {
      out.close();
    }
  }

  // ------------------------------------------------------------------ calculation sets

  public ImagePlusEigen getMap(String name) {
    return (ImagePlusEigen)m_maps.get(name);
  }

  public String[] getAllMeasMapNames() {
    return (String[])m_maps.keySet().toArray(new String[m_maps.size()]);
  }

  /**
   * Calculation set name to the names of its maps.
   */
  public Map getLinkMap() {
    return new LinkedHashMap(m_linkMap);
  }

  /**
   * Names of the calculation sets, null when there is none.
   */
  public String[] getAllCalculationSets() {
    if (m_linkMap.isEmpty()) return null;
    return (String[])m_linkMap.keySet().toArray(new String[m_linkMap.size()]);
  }

  /**
   * The calculation set holding that map (or the set of that name), null if none.
   */
  public String belongToMesSet(String name) {
    if (m_linkMap.containsKey(name)) return name;
    for (Iterator it = m_linkMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry en = (Map.Entry)it.next();
      if (ArrayUtils.contains((String[])en.getValue(), name)) return (String)en.getKey();
    }
    return null;
  }

  public ImagePlusEigen[] getLinkedMeasurement(String set) {
    String[] names = (String[])m_linkMap.get(set);
    if (names == null) return null;
    ImagePlusEigen[] out = new ImagePlusEigen[names.length];
    for (int i = 0; i < names.length; i++) out[i] = getMap(names[i]);
    return out;
  }

  /**
   * Fixed measurement condition of the set: the angle of incidence of its maps, in degrees.
   * The calculation uses its (editable) value.
   */
  public Parameter getCalcSetFixedParameter(String set) {
    return (Parameter)m_fixedParams.get(set);
  }

  public boolean createCalculationSet(String set, String map) {
    m_errorMessage = null;
    if (StringUtils.isEmpty(set) || m_linkMap.containsKey(set)) {
      m_errorMessage = new String[]{"Calculation set name " + set + " is empty or used already"};
      return false;
    }
    m_linkMap.put(set, new String[0]);
    if (!addMesMap(set, map)) {
      m_linkMap.remove(set);
      return false;
    }
    return true;
  }

  public boolean addMesMap(String set, String map) {
    m_errorMessage = null;
    String[] names = (String[])m_linkMap.get(set);
    ImagePlusEigen image = getMap(map);
    if (names == null || image == null) {
      m_errorMessage = new String[]{"Cannot find calculation set " + set + " or map " + map};
      return false;
    }
    String owner = belongToMesSet(map);
    if (owner != null) {
      m_errorMessage = new String[]{"Map " + map + " belongs already to calculation set " + owner,
                                    "A map can be used in one calculation set only"};
      return false;
    }
    ImageDataAttributes attr = image.getAttributes();
    if (attr == null || !attr.isMeasurement()) {
      m_errorMessage = new String[]{"Map " + map + " holds no measured quantity",
                                    "Only measurement maps (quantity, wavelength, angle) can be calculated"};
      return false;
    }
    if (image.getBitDepth() == 24) {
      m_errorMessage = new String[]{"Map " + map + " is a colour image and holds no measured values"};
      return false;
    }
    if (names.length != 0) {
      ImagePlusEigen first = getMap(names[0]);
      if (first.getWidth() != image.getWidth() || first.getHeight() != image.getHeight()) {
        m_errorMessage = new String[]{"Map " + map + " has another size than the maps of " + set,
                                      "All maps of a calculation set must have the same size"};
        return false;
      }
      if (Math.abs(first.getAttributes().getAngle() - attr.getAngle()) > 1e-6) {
        m_errorMessage = new String[]{"Map " + map + " was measured at another angle of incidence",
                                      "All maps of a calculation set share one angle"};
        return false;
      }
    } else {
      m_fixedParams.put(set, new Parameter("Angle of incidence", attr.getAngle()));
    }
    m_linkMap.put(set, (String[])ArrayUtils.add(names, map));
    m_pcs.firePropertyChange("link_map_list_changed", null, set);
    return true;
  }

  public boolean removeMesMap(String set, String map) {
    m_errorMessage = null;
    String[] names = (String[])m_linkMap.get(set);
    if (names == null || !ArrayUtils.contains(names, map)) {
      m_errorMessage = new String[]{"Map " + map + " is not part of calculation set " + set};
      return false;
    }
    names = (String[])ArrayUtils.removeElement(names, map);
    if (names.length == 0) removeCalculationSet(set);
    else {
      m_linkMap.put(set, names);
      m_pcs.firePropertyChange("link_map_list_changed", null, set);
    }
    return true;
  }

  public void removeCalculationSet(String set) {
    m_linkMap.remove(set);
    m_fixedParams.remove(set);
    m_activeRois.remove(set);
    if (set != null && set.equals(m_selectedCalc)) m_selectedCalc = null;
    m_pcs.firePropertyChange("link_map_list_changed", null, set);
  }

  /**
   * Sets the calculation set the next calculation runs on.
   */
  public void selectCalculation(String set) {
    if (!m_linkMap.containsKey(set)) return;
    String old = m_selectedCalc;
    m_selectedCalc = set;
    m_pcs.firePropertyChange("calculation_selected", old, set);
  }

  public String getSelectedCalculation() {
    return m_selectedCalc;
  }

  /**
   * The ROIs calculated in the set; records may carry the mapped filmstack ("roi-->filmstack").
   */
  public void setActiveROI(String set, String[] records) {
    if (records == null) records = new String[0];
    String[] rois = new String[records.length];
    for (int i = 0; i < records.length; i++) {
      int k = records[i].indexOf(ImagePlusEigen.LINK);
      rois[i] = k == -1 ? records[i] : records[i].substring(0, k);
    }
    m_activeRois.put(set, rois);
  }

  public String[] getActiveROI(String set) {
    return (String[])m_activeRois.get(set);
  }

  public boolean hasErrorMessage() {
    return m_errorMessage != null;
  }

  public String[] getErrorMessage() {
    String[] msg = m_errorMessage;
    m_errorMessage = null;
    return msg;
  }

  // ------------------------------------------------------------------ AOI calibration

  /**
   * AOI calibration: a map of the deviation (degrees) of the angle of incidence per pixel.
   */
  public boolean hasAOICalibration() {
    return m_aoiCalibration != null;
  }

  public void setUseAOICalibration(boolean use) {
    m_useAOICalibration = use;
  }

  /**
   * Angle of incidence at the pixel: the set's angle, corrected by the calibration if used.
   */
  double getAngle(String set, int x, int y) {
    Parameter p = getCalcSetFixedParameter(set);
    double angle = p == null ? 0 : p.getValue();
    if (m_useAOICalibration && m_aoiCalibration != null &&
        x < m_aoiCalibration.getWidth() && y < m_aoiCalibration.getHeight())
      angle += m_aoiCalibration.getProcessor().getPixelValue(x, y);
    return angle;
  }

}
