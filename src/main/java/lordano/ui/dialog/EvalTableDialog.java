/*
 * Shows a results table with a chart of the same data above it in a vertical split pane, beside a
 * left column holding Close, Help, Cache, Print and Save buttons, a combo of cached result names
 * and a film stack list. After construction, a caller must call setEvalData before anything that
 * reads the table model, because it builds that model, the cell editors and the chart.
 * setFilmstack fills the list. A single ButtonAction instance receives the events of the buttons,
 * both combos and the table's check boxes. Before changing a combo from code, the code removes
 * that listener and adds it back afterwards, so the change does not reach loadCachedRecord or
 * onUnitChanged. Printing the table renders paged HTML through TableToHtml, while chart printing
 * runs on its own thread.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.TFCSplitPane;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.Simulation2DChart;
import lordano.utils.config.TFPropMgr;
import lordano.utils.parse.SimulationFileWriter;
import lordano.utils.table.CheckBoxRenderer;
import lordano.utils.table.ComboBoxRenderer;
import lordano.utils.table.EvalSpectraTableModel;
import lordano.utils.table.LordaNoTableCellEditor;
import lordano.utils.table.LordaNoTableCellRenderer;

public class EvalTableDialog extends JDialog {
  private static Category logger = Category.getInstance("lordano.ui.dialog.EvalTableDialog");
  /**
   * Background colour given to the table header in setEvalData.
   */
  private Color button_clr = Handler.instance().getButtonBackground();
  private Font title_fnt = Constants.title_font;

  /**
   * Built in setEvalData and refilled in place by loadCachedRecord; the chart, the HTML export,
   * saving and caching all read it.
   */
  private EvalSpectraTableModel m_tableModel;
  private Simulation2DChart m_simulChart;

  private PrintableChartPanel m_chartPanel;
  private LabeledChart m_topChart;
  private FilmStack m_flm;
  /**
   * Parameter selection passed to setEvalData, stored with each entry written by saveToCache.
   */
  private Vector m_selectParam;

  private JPanel p_topLeft;
  private JPanel bp_leftSide;
  private JPanel p_basePanel;
  private JSplitPane spl_Split;
  private JButton btn_Print;
  private JScrollPane sp_Flm;
  private JComboBox cb_Cache;
  private JLabel lbl_Cache;
  private JPanel bp_Actions;
  private JButton btn_Cancel;
  private JPanel p_PlaceHolder;
  private JTable tbl_Data;
  private JButton btn_Save;
  private JList lst_Flm;
  private JScrollPane sp_table;
  private JButton btn_Help;
  private JButton btn_Cache;
  private JComboBox cb_unitCombo;
  /**
   * Shared listener; must exist before createActionButton, loadCacheList or installTableEditors
   * attach it.
   */
  private ButtonAction m_action;

  /**
   * Lazily filled with Object's class the first time installTableEditors needs it, then reused.
   */
  static Class objectClass;

  public EvalTableDialog(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    this.initComponents();
    this.initHelp();
  }

  /**
   * The help broker attaches to btn_Help itself, which is why that button is created without
   * m_action; any failure here is only logged and the dialog still opens.
   */
  private void initHelp() {
    try {
      TFPropMgr.instance().getHelpBroker().enableHelpOnButton(this.btn_Help, "SimulationTable_help", null);
    }
    catch (Exception ex) {
      logger.error("Problem finding and loading help", ex);
    }
  }

  /**
   * Fills cb_Cache with the names of the simulation records in the current cache.
   */
  private void loadCacheList() {
    CacheMgr mgr = CacheMgr.instance();
    Set ss = mgr.getCurrentCache().getList(Cache.SIMULATION);
    // With no records the combo stays empty and its listener, attached in initComponents, is left
    // untouched.
    if (ss.isEmpty()) {
      return;
    }
    // Detached so that adding names from code cannot set off loadCachedRecord.
    this.cb_Cache.removeActionListener(this.m_action);
    for (Iterator i = ss.iterator(); i.hasNext(); ) {
      this.cb_Cache.addItem( (String) i.next());
    }
    this.cb_Cache.addActionListener(this.m_action);
  }

  /**
   * The cast relies on the LordanoListModel installed in initComponents.
   */
  public void setFilmstack(FilmStack flm) {
    this.m_flm = flm;
    ( (LordanoListModel) this.lst_Flm.getModel()).initFilmstackSettings(flm);
  }

  /**
   * Builds the table model from the data, selection, unit and digit count and installs it. Column
   * widths, the editors and the chart are then set up from that model, which is why the model has
   * to be in place before those steps run.
   */
  public void setEvalData(HashMap data, Vector selectList, int unit, int digit, boolean isSens) {
    this.m_selectParam = selectList;
    this.m_tableModel = new EvalSpectraTableModel(data, selectList, unit, digit);
    this.m_tableModel.setSensitivity(isSens);
    this.tbl_Data.setModel(this.m_tableModel);

    this.tbl_Data.getSelectionModel().setSelectionMode(ListSelectionModel.
        SINGLE_SELECTION);
    this.tbl_Data.getTableHeader().setBackground(this.button_clr);
    this.tbl_Data.getTableHeader().setFont(this.title_fnt);

    TableColumnModel cm = this.tbl_Data.getColumnModel();
    // Keeps column 0 narrow; the HTML export also gives its first column a width of 30.
    cm.getColumn(0).setMaxWidth(30);
    this.installTableEditors();

    int cols = this.m_tableModel.getColumnCount();
    // Past eight columns, auto-resize is switched off so each column keeps its 50 px width and the
    // scroll pane scrolls sideways, e.g. 12 columns need at least 30 + 11 × 50 = 580 px.
    if (cols > 8) { //spread out the table and add horizontal scroll bar
      this.tbl_Data.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    for (int i = 1; i < cols; i++) {
      cm.getColumn(i).setMinWidth(50);
      cm.getColumn(i).setPreferredWidth(50);
    }

    // Runs last because the chart reads the fully configured model.
    this.createChart();
    pack();
  }

  /**
   * The key must contain a comma. The part before the first comma picks a label array from
   * UtilsLeo: "Label_Combo_Unit" when the key starts with "OptCnst", "Label" otherwise. The part
   * after the comma is looked up in that array to choose the selected unit, e.g. for "Abc,u2" the
   * array comes from "Abc" and the entry matching "u2" is selected.
   */
  private void populateUnitCombo(String key) {
    String[] arr = null;
    if (key.startsWith("OptCnst")) {
      arr = UtilsLeo.getArrayField(key.substring(0, key.indexOf(",")), "Label_Combo_Unit");
    }
    else {
      arr = UtilsLeo.getArrayField(key.substring(0, key.indexOf(",")), "Label");
    }

    // The listener is off while items are removed, added and selected, so refilling the combo does
    // not call onUnitChanged.
    this.cb_unitCombo.removeActionListener(this.m_action);
    this.cb_unitCombo.removeAllItems();
    for (int i = 0; i < arr.length; i++) {
      this.cb_unitCombo.addItem(arr[i]);
    }
    this.cb_unitCombo.setSelectedIndex(UtilsLeo.containString(arr, key.substring(key.indexOf(",") + 1)));
    this.cb_unitCombo.addActionListener(this.m_action);
  }

  /**
   * Registers per-cell editors and renderers with the LordaNo editor and renderer, then makes them
   * the table's defaults for Object-class columns.
   */
  private void installTableEditors() {
    LordaNoTableCellEditor edit = new LordaNoTableCellEditor();
    LordaNoTableCellRenderer rend = new LordaNoTableCellRenderer("Tabular");
    //// Sets the COMBOBOX editor and renderer to column 1
    this.populateUnitCombo(this.m_tableModel.getVariableName());
    this.cb_unitCombo.setFont(this.title_fnt);
    edit.add(0, 1, new DefaultCellEditor(this.cb_unitCombo));
    rend.add(0, 1, new ComboBoxRenderer(this.cb_unitCombo));

    ////// sets the CHECK BOX editor and renderer to all additional columns
    int cols = this.m_tableModel.getColumnCount();
    int offset = this.m_tableModel.getColumnOffset();
    JCheckBox[] checks = null;

    // One check box per column from the offset onwards, e.g. offset 3 and 7 columns give check
    // boxes for columns 3 to 6; with cols ≤ offset none are made.
    if (cols > offset) {
      checks = new JCheckBox[cols - offset];
      for (int i = 0; i < checks.length; i++) {
        checks[i] = new JCheckBox();
        // Each check box shares m_action, so toggling one lands in the JCheckBox branch of
        // ButtonAction.
        checks[i].addActionListener(this.m_action);
        edit.add(0, offset + i, new DefaultCellEditor(checks[i]));
        rend.add(0, offset + i, new CheckBoxRenderer());
      }
    }

    // The conditional fills objectClass on first use; classForName turns a lookup failure into an
    // error.
    this.tbl_Data.
        setDefaultEditor( (objectClass == null ? (objectClass = classForName("java.lang.Object")) :
                           objectClass),
                         edit);
    this.tbl_Data.
        setDefaultRenderer( (objectClass == null ? (objectClass = classForName("java.lang.Object")) :
                             objectClass),
                           rend);
  }

  /**
   * Builds a labelled chart from the table model and places it in the upper half of the split
   * pane.
   */
  private void createChart() {
    this.m_simulChart = new Simulation2DChart(this.m_tableModel);
    this.m_topChart = this.m_simulChart.createLabeledChart("Simulation Results");
    this.m_chartPanel = new PrintableChartPanel(this.m_topChart);
    this.m_chartPanel.setHotSpotMap(new SimpleHotSpotMap());

    this.m_chartPanel.setPreferredSize(new Dimension(400, 300));
    // Clearing the placeholder lets a repeated setEvalData replace the old chart instead of adding
    // a second one.
    this.p_PlaceHolder.removeAll();
    this.p_PlaceHolder.add(this.m_chartPanel, BorderLayout.CENTER);
  }

  /**
   * Builds the whole layout: the left column of buttons, cache combo and film list, and the right
   * split pane with the chart above the table.
   */
  private void initComponents() {
    this.setTitle("Simulation Results");
    this.p_basePanel = new JPanel();
    this.bp_leftSide = new JPanel();
    this.p_topLeft = new JPanel();
    this.bp_Actions = new JPanel();
    this.lbl_Cache = new JLabel();
    this.cb_Cache = new JComboBox();
    this.sp_Flm = new JScrollPane();
    this.lst_Flm = new JList();
    this.p_PlaceHolder = new JPanel();
    this.sp_table = new JScrollPane();
    this.tbl_Data = new JTable();
    this.cb_unitCombo = new JComboBox();
    // Created before any button, because createActionButton attaches it.
    this.m_action = new ButtonAction();

    // Closing the window goes through the same hideDialog path as the Close button.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        EvalTableDialog.this.hideDialog(e);
      }
    });

    GridBagLayout gbl = new GridBagLayout();
    this.p_basePanel.setLayout(gbl);
    this.p_basePanel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
    this.getContentPane().add(this.p_basePanel, BorderLayout.CENTER);
    //left panel
    GridBagLayout gbl_1 = new GridBagLayout();
    this.bp_leftSide.setLayout(gbl_1);
    this.bp_leftSide.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
    GridBagLayout gbl_2 = new GridBagLayout();
    this.p_topLeft.setLayout(gbl_2);
    this.p_topLeft.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
    String[] tips = new String[2];
    tips[0] = "Closes current dialog and returns";
    tips[1] = "control back to Simulation dialog";
    // The last argument says whether m_action is attached.
    this.btn_Cancel = this.createActionButton("Close", "Cancel_.gif", 106, 26,
                                              tips, true);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(10, 10, 10, 10);
    gbl_2.setConstraints(this.btn_Cancel, gbc);
    this.p_topLeft.add(this.btn_Cancel);

    tips = new String[1];
    tips[0] = "Displays online help";
    this.btn_Help = this.createActionButton("Help", "QuestionDialog.gif", 106,
                                            26, tips, false);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.insets = new Insets(5, 10, 10, 10);
    gbc.anchor = GridBagConstraints.SOUTH;
    gbl_2.setConstraints(this.btn_Help, gbc);
    this.p_topLeft.add(this.btn_Help);

    GridBagConstraints gbc_1 = new GridBagConstraints();
    gbc_1.gridx = 0;
    gbc_1.gridy = 0;
    gbc_1.anchor = GridBagConstraints.NORTH;
    gbc_1.weighty = 1;
    gbc_1.insets = new Insets(10, 5, 10, 5);
    gbl_1.setConstraints(this.p_topLeft, gbc_1);
    this.bp_leftSide.add(this.p_topLeft);

    GridBagLayout gbl_3 = new GridBagLayout();
    this.bp_Actions.setLayout(gbl_3);
    this.bp_Actions.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Actions"));

    // Reuses the one-element tips array created for the Help button.
    tips[0] = "Saves current data to cache";
    this.btn_Cache = this.createActionButton("Cache", "cache.gif", 106, 26,
                                             tips, true);
    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(20, 10, 10, 10);
    gbl_3.setConstraints(this.btn_Cache, gbc);
    this.bp_Actions.add(this.btn_Cache);

    tips = new String[2];
    tips[0] = "Prints either Chart or data table";
    tips[1] = "User is prompted to select";
    this.btn_Print = this.createActionButton("Print", "Print.gif", 106, 26, tips,
                                             true);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.insets = new Insets(5, 10, 10, 10);
    gbl_3.setConstraints(this.btn_Print, gbc);
    this.bp_Actions.add(this.btn_Print);

    tips = new String[4];
    tips[0] = "Saves either Chart or data table";
    tips[1] = "User is prompted to select";
    tips[2] = "Chart is saved as a JPEG image";
    tips[3] = "Data table is saved as text document (ASCII)";
    this.btn_Save = this.createActionButton("Save", "SaveProject_.gif", 106, 26,
                                             tips, true);
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.insets = new Insets(5, 10, 10, 10);
    gbl_3.setConstraints(this.btn_Save, gbc);
    this.bp_Actions.add(this.btn_Save);

    this.lbl_Cache.setText("Cached Results");
    this.lbl_Cache.setForeground(new Color(0, 51, 51));
    this.lbl_Cache.setHorizontalAlignment(SwingConstants.CENTER);
    this.lbl_Cache.setPreferredSize(new Dimension(106, 26));
    this.lbl_Cache.setMinimumSize(new Dimension(106, 26));
    this.lbl_Cache.setMaximumSize(new Dimension(106, 26));
    gbc.gridx = 0;
    gbc.gridy = 3;
    gbc.insets = new Insets(5, 10, 5, 10);
    gbl_3.setConstraints(this.lbl_Cache, gbc);
    this.bp_Actions.add(this.lbl_Cache);

    this.cb_Cache.setPreferredSize(new Dimension(106, 26));
    this.cb_Cache.setMinimumSize(new Dimension(106, 26));
    this.cb_Cache.setMaximumSize(new Dimension(106, 26));
    // Attached here; loadCacheList detaches and reattaches it while adding names.
    this.cb_Cache.addActionListener(this.m_action);
    gbc.gridx = 0;
    gbc.gridy = 4;
    gbc.insets = new Insets(5, 10, 30, 10);
    gbl_3.setConstraints(this.cb_Cache, gbc);
    this.bp_Actions.add(this.cb_Cache);

    gbc_1.gridx = 0;
    gbc_1.gridy = 1;
    gbc_1.ipady = 0;
    gbc_1.insets = new Insets(5, 10, 5, 10);
    gbl_1.setConstraints(this.bp_Actions, gbc_1);
    this.bp_leftSide.add(this.bp_Actions);

    // setFilmstack depends on this model type.
    this.lst_Flm.setModel(new LordanoListModel());
    this.sp_Flm.setPreferredSize(new Dimension(142, 131));
    this.sp_Flm.setName("null");
    this.sp_Flm.setMinimumSize(new Dimension(132, 131));
    this.sp_Flm.setViewportView(this.lst_Flm);
    gbc_1.gridx = 0;
    gbc_1.gridy = 2;
    gbc_1.weighty = 1;
    gbc_1.anchor = GridBagConstraints.SOUTH;
    gbc_1.insets = new Insets(5, 10, 5, 10);
    gbl_1.setConstraints(this.sp_Flm, gbc_1);
    this.bp_leftSide.add(this.sp_Flm);

    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.insets = new Insets(10, 10, 10, 5);
    gbc.anchor = GridBagConstraints.WEST;
    gbl.setConstraints(this.bp_leftSide, gbc);
    this.p_basePanel.add(this.bp_leftSide);
    //right panel
    this.sp_table.setPreferredSize(new Dimension(400, 300));
    this.sp_table.setMinimumSize(new Dimension(300, 100));
    this.sp_table.setViewportView(this.tbl_Data);
    this.p_PlaceHolder.setPreferredSize(new Dimension(300, 300));
    this.p_PlaceHolder.setMinimumSize(new Dimension(300, 100));
    this.p_PlaceHolder.setLayout(new BorderLayout());
    // Chart panel on top, table scroll pane below.
    this.spl_Split = TFCSplitPane.createStrippedSplitPane(JSplitPane.VERTICAL_SPLIT,
        this.p_PlaceHolder,
        this.sp_table);
    this.spl_Split.setPreferredSize(new Dimension(400, 612));
    this.spl_Split.setOneTouchExpandable(true);
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(10, 5, 10, 10);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbl.setConstraints(this.spl_Split, gbc);
    this.p_basePanel.add(this.spl_Split);
    // Runs last because it needs both cb_Cache and m_action to exist.
    this.loadCacheList();
  }

  /**
   * Makes a button through Handler and attaches m_action only when asked.
   */
  private JButton createActionButton(String txt, String icn, int w, int h,
                                     String[] tips, boolean listener) {
    JButton btn = Handler.instance().createButton(txt, icn, w, h, tips);
    if (listener) {
      btn.addActionListener(this.m_action);
    }
    return btn;
  }

  /**
   * Does nothing unless Handler's registration check passes. A null choice ends the method;
   * "Table" writes ASCII through saveTableToFile and "Plot" hands the chart panel to
   * Handler.saveImage.
   */
  private void showSaveOptions() {
    if (!Handler.instance().checkRegMessage()) {
      return;
    }
    String[] mess = {
        "Please select what to save:", "Table data in ASCII format to file",
        "or Plot as JPEG image to file"};
    String[] sel = { "Table", "Plot"};
    String def = "Table";
    String choice = Handler.instance().popInputSelectDialog(mess, "Select Object", sel,
        def);
    if (choice == null) {
      return;
    }

    if (choice.equals("Table")) {
      this.saveTableToFile();
    }
    else if (choice.equals("Plot")) {
      Handler.instance().saveImage(this.m_chartPanel);
    }
  }

  /**
   * After the same registration check, "Table" opens an HTML preview of the paged table and "Plot"
   * starts chart printing.
   */
  private void showPrintOptions(ActionEvent e) {
    if (!Handler.instance().checkRegMessage()) {
      return;
    }
    String[] mess = {
        "Please select what to print:", "Table data in HTML format",
        "or Plot image"};
    String[] sel = { "Table", "Plot"};
    String def = "Table";
    String choice = Handler.instance().popInputSelectDialog(mess, "Select Printing Object",
                                                   sel, def);
    if (choice == null) {
      return;
    }

    if (choice.equals("Table")) {
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // A throwaway Frame owns the preview dialog; the listener disposes it when the preview
      // closes.
      final Frame frame = new Frame();
      frame.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
      HtmlPreviewDialog dial = new HtmlPreviewDialog(frame);
      dial.addWindowListener(new WindowAdapter() {
        public void windowClosed(WindowEvent we) {
          frame.dispose();
        }
      });
      dial.setTableTitle("Evaluation Results");
      dial.setTableText(this.new TableToHtml().toHtmlPages());
      dial.setVisible(true);
      this.setCursor(Cursor.getDefaultCursor());
    }
    else if (choice.equals("Plot")) {
      this.printChart();
    }
  }

  /**
   * Runs on the printing thread. It asks for a page format, prints the chart panel with it, and
   * logs any printer error. Double buffering is then switched on for the dialog's repaint manager
   * whether or not printing succeeded.
   */
  private void printJob(PrinterJob job) {
    PageFormat pf = null;
    PageFormat pageFormat = job.defaultPage();

    try {
      pf = job.pageDialog(pageFormat);
      job.setPrintable(this.m_chartPanel, pf);
      job.print();
    }
    catch (PrinterException e) {
      logger.error("Printing problem", e);
    }
    RepaintManager currentManager = RepaintManager.currentManager(this);
    currentManager.setDoubleBufferingEnabled(true);
  }

  /**
   * The print dialog is shown on the calling thread; only when the user confirms it does the
   * printing move to a new thread, so the dialog stays responsive while the job runs.
   */
  private void printChart() {
    final PrinterJob printerJob = PrinterJob.getPrinterJob();
    printerJob.setJobName("Chart Printing ");

    if (printerJob.printDialog()) {
      Thread printingThread = new Thread(new Runnable() {
        public void run() {
          EvalTableDialog.this.printJob(printerJob);
        }
      });
      printingThread.start();
    }
  }

  /**
   * Writes the model's spectra through SimulationFileWriter, passing the output parameter names
   * and the selected unit index, then reports success or failure to the user.
   */
  private void saveTableToFile() {
    SimulationFileWriter saveTable = new SimulationFileWriter(this.m_tableModel.
        getSpectra(), this.m_tableModel.isSensitivity());
    boolean isSaved = saveTable.writeData(this.m_tableModel.getOutParamNames(),
                                          this.cb_unitCombo.getSelectedIndex());
    String[] mess = new String[2];
    if (isSaved) {
      mess[0] = "Data is saved successfully";
      Handler.instance().popMessage(mess, "Data Saved", "info");
    }
    else {
      mess[0] = "Problem saving data";
      mess[1] = "Please check log for details";
      Handler.instance().popMessage(mess, "Data NOT Saved", "error");
    }
  }

  /**
   * Asks for a name and stores the current spectra, film stack, unit, selection, digit count,
   * variable name and sensitivity flag under it in the current cache. A null reply cancels; an
   * empty reply becomes "Results#" plus the number of simulation records already cached, e.g.
   * "Results#3" when there are three.
   */
  private void saveToCache(ActionEvent e) {
    CacheMgr mgr = CacheMgr.instance();
    Cache c = mgr.getCurrentCache();
    HashMap map = this.m_tableModel.getSpectra();
    String[] mess = new String[1];
    mess[0] = "Please Give a Name to Cached Data";
    String str = Handler.instance().popInputDialog(mess, "Name Request","info");
    if (str == null) {
      return;
    }

    if (str.equals("")) {
      str = "Results#" +c.getSize(Cache.SIMULATION);
    }

    c.addSpectra(map, this.m_flm, this.cb_unitCombo.getSelectedIndex(),
                 this.m_selectParam, str, this.m_tableModel.getSignDigit(),
                 this.m_tableModel.getVariableName(),
                 this.m_tableModel.isSensitivity());
    // The new name is added with the listener off, so it is not immediately loaded back.
    this.cb_Cache.removeActionListener(this.m_action);
    this.cb_Cache.addItem(str);
    this.cb_Cache.addActionListener(this.m_action);
  }

  /**
   * Looks up the record named by the selected cache entry; a missing record leaves everything
   * unchanged.
   */
  private void loadCachedRecord() {
    CacheMgr mgr = CacheMgr.instance();
    Cache c = mgr.getCurrentCache();
    Object item = this.cb_Cache.getSelectedItem();
    Cache.SpectraSet set = (Cache.SpectraSet) c.getRecord(Cache.SIMULATION,
        (String) item);
    if (set != null) {
      // The model is refilled before the unit combo is rebuilt from the record's variable name.
      // Sensitivity is set before the chart redraws, so the chart sees the record's values.
      this.m_tableModel.resetData(set.getSpectra(), set.getSelected(),
                                  set.getUnit(), set.getDigit());
      this.populateUnitCombo(set.getVarName());
      this.m_tableModel.setSensitivity(set.isSensitivity());
      this.m_simulChart.updateChart(true);
      this.setFilmstack(set.getFilmstack());
    }
  }

  /**
   * A selected index of -1 (empty combo or no selection) is ignored; otherwise the model converts
   * to the new unit and the chart is refreshed.
   */
  private void onUnitChanged(ActionEvent e) {
    int unit = this.cb_unitCombo.getSelectedIndex();
    if (unit == -1) {
      return;
    }
    this.m_tableModel.updateVarUnit(unit);
    this.m_simulChart.updateChart(false);
  }

  /**
   * The event is not used, so the Close button can pass null.
   */
  private void hideDialog(WindowEvent e) {
    this.setVisible(false);
    this.dispose();
  }

  /**
   * Opens the dialog without calling setEvalData, so the table and chart stay empty.
   */
  public static void main(String args[]) {
    new EvalTableDialog(new JFrame(), true).show();
  }

  /**
   * Turns the table model into HTML strings for the preview: element 0 is a header table, and the
   * other elements hold pages of at most 22 data rows.
   */
  private class TableToHtml {
    public TableToHtml() {
    }

    /**
     * Header row: a blank cell, the name of column 1, column 2's name only when the offset is 3,
     * then one heading per output parameter. A second row carries the selected unit under column 1
     * and blanks in every other cell.
     */
    private String buildHeaderHtml() {
      Vector v = EvalTableDialog.this.m_tableModel.getOutParamNames();
      StringWriter writer = new StringWriter();
      PrintWriter pWriter = new PrintWriter(writer);
      pWriter.print("<TABLE BORDER=1 cellpadding=\"10%\"><TR>");
      pWriter.print("<TH> </TH>");
      pWriter.print("<TH>" +
                    EvalTableDialog.this.m_tableModel.getColumnName(1) +
                    "</TH>");
      if (EvalTableDialog.this.m_tableModel.getColumnOffset() == 3) {
        pWriter.print("<TH>" +
                      EvalTableDialog.this.m_tableModel.getColumnName(2) +
                      "</TH>");
      }
      for (Iterator iter = v.iterator(); iter.hasNext(); ) {
        pWriter.print("<TH>" +
                      (String) iter.next() +
                      "</TH>");
      }
      pWriter.println("</TR>");
      pWriter.print(
          "<TR><TD align=center WIDTH=\"30\">  </TD>");
      pWriter.print("<TD align=center WIDTH=\"150\">" +
                    (String) EvalTableDialog.this.cb_unitCombo.getSelectedItem() +
                    "</TD>");
      if (EvalTableDialog.this.m_tableModel.getColumnOffset() == 3) {
        pWriter.print(
            "<TD align=center WIDTH=\"150\">  </TD>");
      }
      for (int j = 0, size2 = v.size(); j < size2; j++) {
        pWriter.print(
            "<TD align=center WIDTH=\"150\">  </TD>");
      }
      pWriter.println("</TR>");
      pWriter.print("</TABLE>");
      return writer.toString();

    }

    /**
     * Maps printed columns to model columns. The first offset columns are kept as they are, and
     * each output parameter is then found by name, e.g. offset 2 and names matched to columns 5
     * and 3 give [0, 1, 5, 3].
     */
    private int[] buildColumnIndexes() {
      int offset = EvalTableDialog.this.m_tableModel.getColumnOffset();
      Vector toConvert = EvalTableDialog.this.m_tableModel.getOutParamNames();
      int size = toConvert.size();
      int intArray[] = new int[offset + size];
      //intArray holds the model columns to display
      for (int i = 0; i < offset; i++) {
        intArray[i] = i;
      }
      for (int i = 0; i < size; i++) {
        String select = (String) toConvert.get(i);
        intArray[i + offset] = EvalTableDialog.this.m_tableModel.matchNameToColumn(
            select);
      }
      return intArray;
    }

    /**
     * Data starts at model row 1, because row 0 is represented by the header's unit row in
     * output[0]. pages is rows / 22 rounded up, and the array holds pages + 2 strings.
     */
    public String[] toHtmlPages() {
      int rows = EvalTableDialog.this.m_tableModel.getRowCount();
      int intArray[] = this.buildColumnIndexes();
      int cols = intArray.length;
      int rowsInPage = 22;
      int pages = (int) Math.ceil(rows / (rowsInPage * 1.d));
      String[] output = new String[pages + 2];
      StringWriter writer = new StringWriter();
      PrintWriter pWriter = new PrintWriter(writer);

      output[0] = this.buildHeaderHtml();
      pWriter.print("<TABLE BORDER=1 cellpadding=\"10%\" >");

      for (int i = 1; i < rows; i++) {
        double ratio = i / (rowsInPage * 1.d);
        // A break happens when i / 22 lies within Constants.DIFF of a whole number. At i = 22 the
        // open table is closed and stored in output[1], at i = 44 in output[2], and so on.
        if ( (ratio - Math.floor(ratio)) <= Constants.DIFF) {
          pWriter.println("</TABLE>");
          output[ (int) ratio] = writer.toString();
          pWriter.close();
          writer = new StringWriter();
          pWriter = new PrintWriter(writer);
          // Following pages start their table with border 2; the first page uses border 1.
          pWriter.print("<TABLE BORDER=2 cellpadding=\"10%\">");
        }

        // Cell values are cast to String, so the model must return strings for the mapped columns.
        // The j == 0 cell opens the row with a 30-wide cell.
        for (int j = 0; j < cols; j++) {
          if (j == 0) {
            pWriter.print(
                "<TR><TD align=center WIDTH=\"30\">" +
                (String) EvalTableDialog.this.m_tableModel.getValueAt(i, intArray[j]) +
                "</TD>");
          }
          else {
            pWriter.print(
                "<TD align=center WIDTH=\"150\">" +
                (String) EvalTableDialog.this.m_tableModel.getValueAt(i, intArray[j]) +
                "</TD>");
          }

        }
        pWriter.print("</TR>");
      }
      pWriter.println("</TABLE>");
      pWriter.close();
      // Rows after the last break go to the final slot, e.g. rows = 22 gives pages = 1, no break
      // before i = 21, and rows 1 to 21 in output[2].
      output[pages + 1] = writer.toString();
      return output;
    }
  }

  /**
   * One listener for all buttons, both combos and every check box, telling them apart by event
   * source.
   */
  class ButtonAction
      implements ActionListener {
    ButtonAction() {
    }

    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      // A separate if rather than part of the else chain; after hiding, none of the later source
      // tests match the Close button.
      if (src == EvalTableDialog.this.btn_Cancel) {
        EvalTableDialog.this.hideDialog( (WindowEvent) null);
      }
      if (src == EvalTableDialog.this.btn_Save) {
        EvalTableDialog.this.showSaveOptions();
      }
      else if (src == EvalTableDialog.this.btn_Print) {
        EvalTableDialog.this.showPrintOptions(e);
      }
      else if (src == EvalTableDialog.this.btn_Cache) {
        EvalTableDialog.this.saveToCache(e);
      }
      else if (src == EvalTableDialog.this.cb_Cache) {
        EvalTableDialog.this.loadCachedRecord();
      }
      else if (src == EvalTableDialog.this.cb_unitCombo) {
        EvalTableDialog.this.onUnitChanged(e);
      }
      else if (src instanceof JCheckBox) {
        boolean isCheck = ( (JCheckBox) src).isSelected();
        if (!isCheck) {
          int size = EvalTableDialog.this.m_tableModel.getOutParamNames().size();
          if (size == 0) {
            String[] mess = new String[3];
            mess[0] = "Cannot uncheck this parameter";
            mess[1] = "At least one parameter has to be displayed";
            mess[2] = "Check another parameter and try again";
            Handler.instance().popMessage(mess, "Last Parameter", "warning");
            EvalTableDialog.this.m_tableModel.restoreLastCheck();
            return;
          }
        }
        //make changes to chart
        EvalTableDialog.this.m_simulChart.updateChart(true);
      }
    }
  }

  /**
   * Wraps the checked ClassNotFoundException in NoClassDefFoundError so the lookup can sit inside
   * the expressions of installTableEditors.
   */
  static Class classForName(String x) {
    try {
      return Class.forName(x);
    }
    catch (java.lang.ClassNotFoundException ex) {
      throw new java.lang.NoClassDefFoundError(ex.getMessage());
    }
  }

}
