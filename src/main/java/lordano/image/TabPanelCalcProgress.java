/*
 * Builds the "Calculation Run" tab and runs the pixel-wise fit on a background thread. Start
 * checks that a set is selected and has active ROIs, then launches CalcRunner. For every ROI,
 * CalcRunner fits a clone of the mapped filmstack pixel by pixel with Marquardt from the nominal
 * values, collects parameter values and optional differences into float maps, and finally opens
 * each map as a new image panel. The event thread and the worker share the volatile m_stopped and
 * m_worker. log and progress pass all widget updates back to the event thread.
 */
package lordano.image;

import ij.gui.Roi;
import ij.process.FloatProcessor;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.MarquardtZeroMatrixException;
import lordano.core.Math.Parameter;
import lordano.utils.Handler;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: "Calculation Run" tab. Runs the image calculation of the selected calculation
 * set: for every pixel of every active ROI the calculated parameters of the filmstack mapped to
 * the ROI are fitted to the values of all measurement maps of the set at that pixel. Each
 * calculated (or displayed) parameter gives a parameter map; with the difference option each
 * measurement map gives a map of measured minus best fit values</p>
 */
public class TabPanelCalcProgress extends TabPanel {
  private static Category logger = Category.getInstance(TabPanelCalcProgress.class.getName());
  private JLabel m_setLabel;
  private JButton m_start;
  private JButton m_stop;
  private JProgressBar m_progress;
  private JTextArea m_log;
  /**
   * Set by the Stop button on the event thread and read by the worker between ROIs and rows.
   */
  private volatile boolean m_stopped;
  /**
   * Non-null only while a calculation runs. CalcRunner clears it in its finally block, and
   * startCalculation refuses to start while it is set.
   */
  private volatile Thread m_worker;

  public TabPanelCalcProgress() {
    super(3, "Calculation Run");
    initComponents();
  }

  private void initComponents() {
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
    m_setLabel = new JLabel();
    showSelectedSet(ImageReviewCntl.instance().getSelectedCalculation());
    top.add(m_setLabel);
    m_start = new JButton("Start Calculation");
    m_start.setActionCommand("calc_start");
    m_stop = new JButton("Stop");
    m_stop.setActionCommand("calc_stop");
    m_stop.setEnabled(false);
    // One listener serves both buttons: any command other than calc_start is taken as stop.
    ActionListener al = new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("calc_start")) startCalculation();
        else m_stopped = true;
      }
    };
    m_start.addActionListener(al);
    m_stop.addActionListener(al);
    top.add(m_start);
    top.add(m_stop);
    m_progress = new JProgressBar(0, 100);
    m_progress.setStringPainted(true);
    m_log = new JTextArea(20, 60);
    m_log.setEditable(false);
    addPanel(top);
    addPanel(m_progress);
    addPanel(new JScrollPane(m_log));
    ImageReviewCntl.instance().addPropertyChangeListener(new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("calculation_selected")) showSelectedSet((String)e.getNewValue());
      }
    });
  }

  private void showSelectedSet(String set) {
    m_setLabel.setText("Calculation set: " + (set == null ? "none selected (Calculation Setup: Set Calculation)" : set));
  }

  public void addPanel(JComponent panel) {
    gbc.gridx = 0;
    // Rows stack in the order panels are added, because gridy is the current component count. The
    // order is top bar, progress bar, then log.
    gbc.gridy = getComponentCount();
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 5, 5, 5);
    // Only the log's scroll pane fills both directions and takes the extra vertical space.
    gbc.fill = panel instanceof JScrollPane ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
    gbc.weighty = panel instanceof JScrollPane ? 1.0 : 0.0;
    gbl.setConstraints(panel, gbc);
    add(panel);
  }

  public boolean canEnlarge(int sectionDir, int categoryDir) { return false;}

  public void removeComponent(int index) {}

  public JComponent getPanel(int categoryIndex) {
    // Category indices follow the order of addition: 0 is the top bar, 1 the progress bar, 2 the
    // log pane.
    return (JComponent)getComponent(categoryIndex);
  }

  /**
   * True while a calculation runs.
   */
  public boolean isRunning() {
    return m_worker != null;
  }

  private void startCalculation() {
    if (m_worker != null) return;
    ImageReviewCntl cntl = ImageReviewCntl.instance();
    String set = cntl.getSelectedCalculation();
    String[] msg = null;
    if (set == null)
      msg = new String[]{"No calculation set is selected",
                         "Please use 'Set Calculation' on a set in the Calculation Setup tab"};
    else if (cntl.getActiveROI(set) == null || cntl.getActiveROI(set).length == 0)
      msg = new String[]{"No ROI of calculation set " + set + " is active",
                         "Please map a filmstack to a ROI and toggle it to calculate"};
    if (msg != null) {
      Handler.instance().popMessage(msg, "Calculation not ready", "warning");
      return;
    }
    // The flag is reset before the thread starts; otherwise a stop from an earlier run would end
    // this one at once.
    m_stopped = false;
    m_start.setEnabled(false);
    m_stop.setEnabled(true);
    m_log.setText("");
    m_worker = new Thread(new CalcRunner(set), "ImageCalc_thread");
    m_worker.start();
  }

  /**
   * Called from the worker thread, so the text is appended on the event thread.
   */
  private void log(final String text) {
    logger.info(text);
    SwingUtilities.invokeLater(new Runnable(){
      public void run() { m_log.append(text + "\n");}
    });
  }

  private void progress(final int value) {
    SwingUtilities.invokeLater(new Runnable(){
      public void run() { m_progress.setValue(value);}
    });
  }

  /**
   * Value of a measured map in the stored unit of the ElliPt format: intensities are given in
   * percent and stored as amplitudes.
   */
  static double toPoint(double value, int format) {
    // Percent intensities become amplitudes: 25 gives sqrt(0.25) = 0.5. Negative values are
    // clamped to 0.
    if (isIntensity(format)) return Math.sqrt(Math.max(value, 0) / 100.0);
    return value;
  }

  static double fromPoint(double value, int format) {
    // Inverse of toPoint for intensities: 0.5 gives 25 percent.
    if (isIntensity(format)) return value * value * 100.0;
    return value;
  }

  private static boolean isIntensity(int format) {
    return format == ElliPt.R_TOT || format == ElliPt.R_P || format == ElliPt.R_S ||
           format == ElliPt.T_TOT || format == ElliPt.T_P || format == ElliPt.T_S;
  }

  class CalcRunner implements Runnable {
    private String m_set;

    CalcRunner(String set) { m_set = set;}

    public void run() {
      try {
        calculate();
      } catch (Exception e) {
        logger.error("Problem in image calculation", e);
        log("Calculation failed: " + e.getMessage());
      } finally {
        // Runs after success, failure or stop, so the Start button always comes back.
        m_worker = null;
        SwingUtilities.invokeLater(new Runnable(){
          public void run() {
            m_start.setEnabled(true);
            m_stop.setEnabled(false);
          }
        });
      }
    }

    private void calculate() throws CloneNotSupportedException {
      ImageReviewCntl cntl = ImageReviewCntl.instance();
      ImagePlusEigen[] maps = cntl.getLinkedMeasurement(m_set);
      String[] rois = cntl.getActiveROI(m_set);
      // The first linked map supplies size, ROI bounds, mapped filmstacks, calibration and ROIs
      // for all outputs.
      ImagePlusEigen first = maps[0];
      int width = first.getWidth();
      int height = first.getHeight();
      boolean difference = cntl.calcOptions.difference;
      boolean displayed = cntl.calcOptions.useDisplayParams;
      // Insertion order keeps the parameter maps in order of first appearance, so the result
      // images open in that order.
      LinkedHashMap results = new LinkedHashMap();
      float[][] diff = difference ? new float[maps.length][] : null;
      for (int i = 0; difference && i < maps.length; i++) {
        diff[i] = new float[width * height];
        // Pixels outside the ROIs, or whose fit failed, stay NaN.
        Arrays.fill(diff[i], Float.NaN);
      }
      // total is the sum of bounding-box areas: ROIs of 10x20 and 5x5 give 225. This lets done,
      // which counts every box pixel, reach total.
      int total = 0;
      for (int r = 0; r < rois.length; r++) {
        Rectangle b = first.getRoiBounds(rois[r]);
        if (b != null) total += b.width * b.height;
      }
      int done = 0;
      log("Calculation set " + m_set + ": " + maps.length + " maps, " + rois.length + " active ROIs");
      // Stop is checked per ROI and per row, so the current row always finishes.
      for (int r = 0; r < rois.length && !m_stopped; r++) {
        FilmStack mapped = first.getMappedFilmstack(rois[r]);
        Roi roi = first.getNamedRoi(rois[r]);
        if (mapped == null || roi == null) {
          log("ROI " + rois[r] + " has no mapped filmstack - skipped");
          continue;
        }
        // The fit works on a clone so that the mapped filmstack keeps its values.
        FilmStack flm = (FilmStack)mapped.clone();
        List calc = flm.getCalcParameters();
        if (calc.isEmpty()) {
          log("Filmstack " + flm.getName() + " of ROI " + rois[r] + " has no calculated parameters - skipped");
          continue;
        }
        List shown = displayed ? flm.getDisplayedParameters() : calc;
        double[] nominal = new double[calc.size()];
        // Nominal start values are saved once, so each pixel's fit starts from them and not from
        // the previous pixel's result.
        for (int i = 0; i < nominal.length; i++) nominal[i] = ((Parameter)calc.get(i)).getValue();
        double[] sum = new double[shown.size()];
        int count = 0;
        int failed = 0;
        Rectangle b = first.getRoiBounds(rois[r]);
        for (int y = b.y; y < b.y + b.height && !m_stopped; y++) {
          for (int x = b.x; x < b.x + b.width; x++) {
            done++;
            // done is counted before the shape test, so box pixels outside the ROI still advance
            // the progress.
            if (!roi.contains(x, y)) continue;
            if (!fitPixel(cntl, maps, flm, calc, nominal, x, y)) {
              failed++;
              continue;
            }
            int index = y * width + x;
            for (int p = 0; p < shown.size(); p++) {
              Parameter par = (Parameter)shown.get(p);
              float[] pixels = (float[])results.get(par.getName());
              // A parameter's map is created at its first successful pixel.
              if (pixels == null) {
                pixels = new float[width * height];
                Arrays.fill(pixels, Float.NaN);
                results.put(par.getName(), pixels);
              }
              // A pixel lying in several active ROIs keeps the value from the ROI processed last.
              pixels[index] = (float)par.getDisplayValueNumber();
              sum[p] += par.getDisplayValueNumber();
            }
            count++;
            if (difference) fillDifference(cntl, maps, flm, x, y, diff);
          }
          // Progress updates once per row: 450 of 900 pixels shows 50.
          if (total > 0) progress((int)(100.0 * done / total));
        }
        StringBuffer sb = new StringBuffer("ROI " + rois[r] + " (" + flm.getName() + "): " + count + " pixels");
        // Means cover only the fitted pixels and are skipped when none succeeded, which avoids
        // dividing by zero.
        for (int p = 0; p < shown.size() && count > 0; p++)
          sb.append(", mean ").append(((Parameter)shown.get(p)).getName()).append(" = ").append(sum[p] / count);
        if (failed > 0) sb.append(", ").append(failed).append(" pixels not calculated");
        log(sb.toString());
      }
      // After a stop, the partial maps are still turned into images.
      if (m_stopped) log("Calculation stopped by the user");
      for (Iterator it = results.entrySet().iterator(); it.hasNext();) {
        Map.Entry en = (Map.Entry)it.next();
        addResultMap(first, m_set + "_" + en.getKey(), (float[])en.getValue(), ImagePlusEigen.TYPE_PARAMETER);
      }
      for (int i = 0; difference && i < maps.length; i++)
        addResultMap(first, maps[i].getTitle() + "_difference", diff[i], ImagePlusEigen.TYPE_DIFFERENCE);
      progress(100);
      log("Calculation completed");
    }

    /**
     * Fits the calculated parameters at one pixel, starting from the nominal values.
     */
    private boolean fitPixel(ImageReviewCntl cntl, ImagePlusEigen[] maps, FilmStack flm, List calc,
                             double[] nominal, int x, int y) {
      // Parameters are reset to nominal values before every pixel.
      for (int i = 0; i < nominal.length; i++) ((Parameter)calc.get(i)).setValue(nominal[i]);
      Vector points = new Vector(maps.length);
      Vector fit = new Vector(maps.length);
      for (int m = 0; m < maps.length; m++) {
        double v = maps[m].getProcessor().getPixelValue(x, y);
        // A NaN in any map marks the pixel as not calculated.
        if (Double.isNaN(v)) return false;
        ImageDataAttributes attr = maps[m].getAttributes();
        // The angle is looked up per pixel for the set; the wavelength comes from each map.
        Angle a = new Angle(Angle.DEGREE, cntl.getAngle(m_set, x, y));
        Wavelength w = new Wavelength(Wavelength.NM, attr.getWavelength());
        points.add(new ElliPt(toPoint(v, attr.getFormat()), attr.getFormat(), a, w));
        // Two separate point lists with the same values are handed to ElliFitFunc.
        fit.add(new ElliPt(toPoint(v, attr.getFormat()), attr.getFormat(), a, w));
      }
      ElliFitFunc func = new ElliFitFunc(flm, points, fit, new Vector(calc));
      MarqControl control = new MarqControl();
      // Guarantees at least five function calls per parameter: with 3 parameters, a limit below 15
      // is raised to 15.
      if (control.getMaxFuncCalls() / func.getNumberParam() < 5) control.setMaxFuncCalls(5 * func.getNumberParam());
      Marquardt marquardt = new Marquardt();
      marquardt.setMarqCtrl(control);
      try {
        marquardt.fitTo(func);
      } catch (MarquardtZeroMatrixException e) {
        return false;
      }
      // Only ERR_FUNCTION marks the pixel failed; any other Marquardt result keeps the fitted
      // values.
      return marquardt.error() != Marquardt.ERR_FUNCTION;
    }

    private void fillDifference(ImageReviewCntl cntl, ImagePlusEigen[] maps, FilmStack flm, int x, int y,
                                float[][] diff) {
      FilmStack.Results res = new FilmStack.Results();
      for (int m = 0; m < maps.length; m++) {
        ImageDataAttributes attr = maps[m].getAttributes();
        int format = attr.getFormat();
        Angle a = new Angle(Angle.DEGREE, cntl.getAngle(m_set, x, y));
        Wavelength w = new Wavelength(Wavelength.NM, attr.getWavelength());
        // The fitted stack is evaluated at this map's wavelength and the pixel's angle.
        flm.evaluate(res, w, a);
        double measured = maps[m].getProcessor().getPixelValue(x, y);
        ElliPt mp = new ElliPt(toPoint(measured, format), format, a, w);
        // Formats below T_TOT are modelled from the reflection coefficients, the rest from the
        // transmission ones. The measured point's bidrant is reused.
        ElliPt model = format < ElliPt.T_TOT ? new ElliPt(res.getrp(), res.getrs(), format, a, w, mp.getBidrant())
                                             : new ElliPt(res.gettp(), res.getts(), format, a, w, mp.getBidrant());
        // The difference is in the measured unit: 30 percent measured against a model amplitude of
        // 0.5 (25 percent) gives 5.
        diff[m][y * maps[m].getWidth() + x] = (float)(measured - fromPoint(model.getValue(), format));
      }
    }

    private void addResultMap(ImagePlusEigen source, String title, float[] pixels, int type) {
      // NaN pixels stay NaN in the result map.
      FloatProcessor fp = new FloatProcessor(source.getWidth(), source.getHeight(), pixels, null);
      // The display range is set from the data.
      fp.resetMinAndMax();
      ImagePlusEigen out = new ImagePlusEigen(title, fp);
      out.setDataType(type);
      out.setAttributes(new ImageDataAttributes(title, "Calculation set " + m_set));
      out.setCalibration(source.getCalibration());
      // Calibration and ROIs come from the source map so the result lines up with it.
      out.copyRois(source);
      ImageReviewCntl.instance().addGenericImagePanel(out.getImagePanel(), title, "");
    }
  }
}
