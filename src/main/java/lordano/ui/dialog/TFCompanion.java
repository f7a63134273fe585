/*
 * Main window of a filmstack modelling and measured-spectra program. It lays out a side panel, a
 * filmstack panel, a parameter table with option tabs and a table of measured spectra, and sends
 * every menu item and toolbar button through one action-command dispatcher, menuAction; the side
 * panel and the layer buttons have their own listeners. Most handlers change the shared current
 * filmstack m_flm and then push it into the filmstack panel and the parameter table. Calculation
 * results live in the cache manager's current cache, keyed by the spectrum name that setSpectrum
 * writes on the first spectrum. main() runs the start-up checks, sets the registry manager, and
 * only then calls init() and show(); closing goes only through WindowCloser and
 * confirmAndCloseSession.
 */
package lordano.ui.dialog;

import com.jgoodies.plaf.HeaderStyle;
import com.jgoodies.plaf.LookUtils;
import com.jgoodies.plaf.plastic.PlasticLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalTheme;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.LinkHelper;
import lordano.core.Ellipsometry.Material;
import lordano.core.Math.Parameter;
import lordano.core.Math.QuickFitSimulation;
import lordano.core.Store.CalcRecipeData;
import lordano.core.Store.DbManager;
import lordano.core.Store.MeasurementData;
import lordano.image.ImageReviewDialog;
import lordano.io.AdaptersFactory;
import lordano.io.CalibrationReflectance;
import lordano.io.CalibrationTransmittance;
import lordano.io.Calibrator;
import lordano.io.DataSourceServer;
import lordano.io.MeasManager;
import lordano.io.SignalMonitorDialog;
import lordano.io.SignalMonitorRunner;
import lordano.io.StatusMonitor;
import lordano.pse.PseBatchDialog;
import lordano.pse.PseWizardCntl;
import lordano.pse.PseWizardDialog;
import lordano.ui.controls.CompareDataCntl;
import lordano.ui.controls.DirectCalculationRunner;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.ui.controls.MeasurementLoadRunner;
import lordano.ui.controls.ServerDataHandler;
import lordano.utils.BrowserLauncher;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.EvaluationManager;
import lordano.utils.Handler;
import lordano.utils.MemoryMonitor;
import lordano.utils.MemoryMonitorWindow;
import lordano.utils.Project;
import lordano.utils.SelectionOptionPane;
import lordano.utils.LordaNoException;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.config.UserProperties;
import lordano.utils.parse.BilFileExport;
import lordano.utils.parse.CalculationDataFileReader;
import lordano.utils.parse.CalculationDataFileWriter;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderUtil;
import lordano.utils.parse.LauncherConfigurator;
import lordano.utils.parse.MeasExportFileWriter;
import lordano.utils.registry.ModifyPasswordDialog;
import lordano.utils.registry.PasswordEnterDialog;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.MeasSpectraTableModel;

import update.UpdateDialog;
import update.UpdateRunner;

/**
 * Implementing DataFileDrop lets the DragAndDropFile helper created in buildMainPanel hand dropped
 * files to processFile. The fields are declared at the end of the class, and every panel field
 * stays null until init() has run buildMainPanel, so the accessors below return null before that.
 */
public class TFCompanion
extends JFrame
implements DataFileDrop {

  /**
   * The constructor only sets the title from the application config "Name" property. No component
   * exists yet, because the panels, menus and toolbar are built later by init(), which main calls
   * after assigning m_regManager.
   */
  public TFCompanion() {
    super();
    // set title
    this.setTitle(Handler.instance().getApplicationConfig().getProperty("Name"));
  }

  /**
   * Both the WindowCloser and the "exit" command end up here. When the user cancels in
   * confirmAndCloseSession, the method returns and the frame stays open. Otherwise the frame is
   * hidden and disposed, and the JVM ends with status 0, which also ends any thread that survived
   * the shutdown steps.
   */
  private void exitApplication() {
    if ( confirmAndCloseSession() == false)
      return;
    setVisible(false);
    dispose();
    System.exit(0);
  }

  //  Accessors
  public MiniProgressPanel getProgress() {
    return m_progress;
  }

  public MainFilmstackPanel getFilmPanel() {
    return m_flmPanel;
  }

  public FilmStack getFilmstack() {
    return m_flm;
  }

  /**
   * Keeps the field and the filmstack panel in step. Many handlers in this class assign m_flm
   * directly and then call m_flmPanel.setFilmstack themselves instead of using this setter.
   */
  public void setFilmstack(FilmStack f) {
    m_flm = f;
    m_flmPanel.setFilmstack(m_flm);
  }

  public MeasTablePanel getMeasurementPanel() {
    return m_measPanel;
  }

  public MeasSpectraTableModel getMeasTableModel() {
    return m_model;
  }

  public SpectraParametersCalcPanel getFixedCalcParametersPanel() {
    return m_fixedParamCalcPanel;
  }

  public WaferIDPanel getWaferIdPanel() {
    return id_panel;
  }

  public JLabel getMseLabel() {
    return lbl_mse;
  }

  public CalcOptionsPanel getCalcOptions() {
    return m_calOptions;
  }

  /**
   * Asks how to leave, then shuts down in order: session data, spectrometers, stores, user
   * database, thread pool, leftover threads. The result is read as an index into options: 0 exits,
   * 1 saves and exits; Cancel or closing the dialog returns false.
   */
  private boolean confirmAndCloseSession() {
    String[] msg = {
        "Do you really want to close application?",
        "Would you like to Save changes to the project",
        null}
        ;
    String[] options = {"Exit", "Save and Exit", "Cancel"};
    boolean status = false;
    // The default button is "Exit". The returned index is matched against the options array, so
    // reordering the options changes which branch saves the project.
    int val = Handler.instance().popOptionDialog(msg,
                                                 "Exit warning",
                                                 "warning",
                                                 options,
                                                 options[0]);
    if (val == 0 || val == 1) { /* 2 is Cancel, -1 a closed dialog */
      if (val == 1)
        saveProject();
      try {
        // Session data is saved first, while the stores are still open. Spectrometer connections
        // are closed only for the INTEGRATED operation type, which is also the only type whose
        // menus offer the hardware actions.
        Handler.instance().saveSessionData();
        if ( ConfigurationManager.instance().getOperationType() == ConfigurationManager.INTEGRATED) {
          AdaptersFactory.getFactory().closeSpectrometers();
          logger.info("Closed spectrometer connections");
        }
        DbManager.instance().closeStores();
        UserProperties.closeDatabase();
        if (ThreadPool.isPoolAlive())
          ThreadPool.closePool();
        // More than two active threads means something beyond the current thread and one other is
        // still alive. Thread.enumerate fills the array only up to the number it finds, so the
        // remaining slots stay null and are skipped by the null check in the loop.
        int nThreads = Thread.activeCount();
        if ( nThreads > 2 ){
          Thread[] tarray = new Thread[nThreads];
          nThreads = Thread.enumerate(tarray);
          Thread me = Thread.currentThread();
          for ( int i=0; i<tarray.length; i++ ){
            if ( tarray[i] == null ){
              continue;
            }
            String name = tarray[i].getName();
            logger.info("Thread# "+ i +" : " + name);
          try {
            // A thread is stopped only when it is not the current thread, is not a daemon, and its
            // name contains none of "AWT", "Java" or "Swing". For example, the "Data Loader
            // thread" or the "measurement" thread would be stopped, while the daemon memory
            // monitor started in main would not.
            if ( tarray[i] != me && !tarray[i].isDaemon() && name.indexOf("AWT")==-1 &&
              name.indexOf("Java") == -1 && name.indexOf("Swing")==-1 ){
              logger.info("Stopping thread# "+i);
              tarray[i].stop();
            }
          } catch( Throwable t ){
            logger.error("Problrm terminatinf thread: "+i, t);
          }
          }
        }
      }
      catch (Exception e) {
        logger.error("Threads termination exception", e);
      }

      status = true;
    }
    return status;
  }

  /**
   * initialize
   */
  protected void init() {

    buildMainPanel();
    enableHelpButtons();
  }

  private void enableHelpButtons() {
    // A failure to get the help broker or to bind a topic is only logged, so the application runs
    // on without context help.
    try {
      HelpBroker hb = TFPropMgr.instance().getHelpBroker();
      hb.enableHelpOnButton(btn_help, "Introduction_help", null);
      hb.enableHelpOnButton(mi_Help, "Introduction_help", null);
    }
    catch (Exception e) {
      logger.error("ActivateHelp problem", e);
    }
  }

  /**
   * Grid layout of main_panel: the side panel sits in column 0 across two rows, the filmstack
   * panel at (1,0), the parameter panel with tabs at (2,0), and the measurement table at (1,1)
   * across two columns. One GridBagConstraints object is reused and changed in place, so a value
   * set for one component carries over to the next unless it is reset.
   */
  private void buildMainPanel() {
    // build main panel
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowCloser());
    setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
    gbl = new GridBagLayout();
    getContentPane().setLayout(new BorderLayout(2, 2));
    main_panel = new JPanel();
    main_panel.setLayout(gbl);
    gbc = new GridBagConstraints();
    // The side-bar listener must exist before SidePanelMain is built, because the panel receives
    // it in its constructor.
    m_sideBarAction = new sideBarAction();
    // add upper sidePanel
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 2;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.anchor = GridBagConstraints.CENTER;
    m_spm = new SidePanelMain(m_sideBarAction, 0);
    gbl.setConstraints(m_spm, gbc);
    main_panel.add(m_spm);
    // add main parameters and filmstack panel
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.NORTH;
    // 1 add filmstack panel
    m_flmPanel = new MainFilmstackPanel();
    // layerAction receives clicks on the layer buttons of the filmstack panel and opens the
    // matching layer, substrate or ambient editor through editLayer.
    m_flmPanel.addListener(new layerAction());
    // A change to a parameter or to the filmstack reloads the parameter table from m_flm. Both
    // listeners read the shared field rather than the event, so m_flm must already hold the
    // changed stack.
    m_flmPanel.addPropertyChangeListener(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,
                                         new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        m_paramPanel.setData(m_flm);
      }
    });
    m_flmPanel.addPropertyChangeListener(FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY,
                                         new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        m_paramPanel.setData(m_flm);
      }
    });
    // An "ambient_change" event opens the ambient material editor; editLayer treats 20000 as the
    // ambient selector.
    m_flmPanel.addPropertyChangeListener("ambient_change",
                                         new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        editLayer(20000);
      }
    }
    );
    gbl.setConstraints(m_flmPanel, gbc);
    main_panel.add(m_flmPanel);
    // add spectra  panel
    gbc.gridx = 2;
    // 2.1 parameters
    JPanel paramPanel = new JPanel();
    paramPanel.setPreferredSize( new Dimension ( 300, 300 ));
    GridBagLayout paramLayout = new GridBagLayout();
    paramPanel.setLayout(paramLayout);
    m_paramPanel = new MainParameterTablePanel(true);
    m_paramPanel.setDimensionChange(300, 120);
    // The constraints start with zero weights and are then given weight 1 in both directions. The
    // same object is reused for the tabbed pane in row 1, so the table and the tabs share the
    // vertical space.
    GridBagConstraints grc =  new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 );
    grc.weighty = 1.0;
    grc.weightx = 1.0;
    paramLayout.setConstraints( m_paramPanel,grc);
    paramPanel.add( m_paramPanel );
    // "param_changed" pushes m_flm back into the filmstack panel first and then refreshes the
    // table, so both views show the same stack.
    m_paramPanel.addPropertyChangeListener("param_changed",
                                           new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        m_flmPanel.setFilmstack(m_flm);
        m_paramPanel.setData(m_flm);
      }
    });
    JTabbedPane tPane = new JTabbedPane();
    grc.gridy = 1;
    grc.fill = GridBagConstraints.BOTH;
    paramLayout.setConstraints(tPane, grc);
    paramPanel.add(tPane);
    //2.2 waferID panel
    id_panel = new WaferIDPanel();
    tPane.addTab("Wafer ID", id_panel);
    // providing higher level of functionality
    if (ConfigurationManager.instance().getFeatureLevel() >= 2) {
      m_fixedParamCalcPanel = new SpectraParametersCalcPanel();
      tPane.addTab("Calculation Conditions", m_fixedParamCalcPanel);
      // Fixed and offset events load the matching parameter set from the conditions panel into the
      // shared parameter table, replacing the filmstack parameters shown there.
      m_fixedParamCalcPanel.addPropertyChangeListener("fixed_parameter_changed",
          new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          m_paramPanel.setData(m_fixedParamCalcPanel.
                               getParameters(SpectraParametersCalcPanel.FIXED));
        }
      });
      m_fixedParamCalcPanel.addPropertyChangeListener("offset_parameter_changed",
          new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          m_paramPanel.setData(m_fixedParamCalcPanel.
                               getParameters(SpectraParametersCalcPanel.OFFSET));
        }
      });
    } // end of feature level check
    // add calculation options panel
    m_calOptions = new CalcOptionsPanel();
    tPane.addTab("Calculation Options", m_calOptions);
    // add it to main
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    gbl.setConstraints(paramPanel, gbc);
    main_panel.add(paramPanel);

    // 3. add table
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.gridheight = GridBagConstraints.REMAINDER;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    m_model = new MeasSpectraTableModel();
    m_measPanel = new MeasTablePanel(m_model);
    // Reacts only to "fullScreen". It resets every constraint it relies on, because the shared gbc
    // may have been changed since, and then adds the measurement panel back into main_panel.
    // Swing's add first removes a component from any other parent. Finally the grid is
    // revalidated.
    m_measPanel.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("fullScreen")) {
          gbc.gridx = 1;
          gbc.gridy = 1;
          gbc.gridwidth = 2;
          gbc.gridheight = GridBagConstraints.REMAINDER;
          gbc.weighty = 1.0;
          gbc.weightx = 1.0;
          gbl.setConstraints(m_measPanel, gbc);
          main_panel.add(m_measPanel);
          main_panel.validate();
        }
      }
    });
    gbl.setConstraints(m_measPanel, gbc);
    main_panel.add(m_measPanel);
    // The filmstack panel gets a reference to the same spectra model that the measurement table
    // shows.
    m_flmPanel.setMeasSpectraModel(m_model);
    getContentPane().add(main_panel, BorderLayout.CENTER);
    // build menu
    createMenuBar();
    createToolBar();
    // Files dropped on the measurement panel or on its table reach processFile through the
    // DataFileDrop interface this frame implements.
    DragAndDropFile dadf = new DragAndDropFile(this);
    dadf.addDropTarget(m_measPanel);
    dadf.addDropTarget(m_measPanel.getTable());
    // pack gives a first size only. show() later resizes the frame to almost the full screen.
    pack();
  }

  /**
   * The walk begins with this frame, which is itself a Window, so the first iteration returns
   * this.
   */
  private Window findWindowAncestor() {
    Container parent;
    for (parent = this; parent != null; parent = parent.getParent()) {
      if (null != parent && parent instanceof Window) {
        return (Window) parent;
      }
    }
    return null;
  }

  /**
   * create menu
   */
  private void createMenuBar() {
    // One menuAction instance serves every menu item and toolbar button. Each command string set
    // below must match a branch in menuAction.actionPerformed, or the click does nothing.
    action_ = new menuAction();
    // add menu bar
    JMenuBar menuBar = new JMenuBar();
    // add menu entries to menuBar
    // 1. File menu
    JMenu file_menu = Handler.instance().createMenuElement("File", KeyEvent.VK_L);
    // add menu items to file menu
    // file->Load Project
    JMenuItem mi_loadproj = createMenuItem3("Load Project", -1, -1,
                                            "Loads Selected Project");
    mi_loadproj.setActionCommand("loadproject");
    file_menu.add(mi_loadproj);
    // file->Save Project
    JMenuItem mi_saveproj = createMenuItem3("Save Project", -1, -1,
                                            "Saves Current Project");
    mi_saveproj.setActionCommand("saveproject");
    file_menu.add(mi_saveproj);
    file_menu.addSeparator();
    // file->Save CalculationRecipe
    JMenuItem mi_save_calc = createMenuItem3("Save CalculationRecipe", -1, -1,
        "Save CalculationRecipe");
    mi_save_calc.setActionCommand("save_calc_recipe");
    file_menu.add(mi_save_calc);
    file_menu.addSeparator();
    JMenuItem mi_import_data = createMenuItem3("Import Measured Data", KeyEvent.VK_M,
        InputEvent.ALT_MASK, "Load Measured Data from file");
    mi_import_data.setActionCommand("importdata");
    file_menu.add(mi_import_data);
    JMenuItem mi_export_data = createMenuItem3("Export Measured Data", KeyEvent.VK_X,
                                               InputEvent.ALT_MASK,
                                               "Export Measurement Data");
    mi_export_data.setActionCommand("exportdata");
    file_menu.add(mi_export_data);
    JMenuItem mi_save_data = createMenuItem3("Save Measured Data", KeyEvent.VK_F6, 0,
                                             "Save Measurement Data");
    mi_save_data.setActionCommand("savedata");
    file_menu.add(mi_save_data);
    file_menu.addSeparator();
    JMenuItem mi_exportres = createMenuItem3("Export Calculation Results",
                                             KeyEvent.VK_R, InputEvent.ALT_MASK,
                                             "Export Calculation Results");
    mi_exportres.setActionCommand("exportresults");
    file_menu.add(mi_exportres);
    JMenuItem mi_importres = createMenuItem3("Import Calculation Results",
                                             KeyEvent.VK_I, InputEvent.ALT_MASK,
                                             "Import Calculation Results");
    mi_importres.setActionCommand("importresults");
    file_menu.add(mi_importres);
    file_menu.addSeparator();
    JMenuItem mi_Exit = createMenuItem3("Exit", KeyEvent.VK_X, InputEvent.CTRL_MASK,
                                        "Exit Application");
    mi_Exit.setActionCommand("exit");
    file_menu.add(mi_Exit);
    menuBar.add(file_menu);

    // 2. Filmstack menu
    JMenu menuFlm = Handler.instance().createMenuElement("Filmstack", KeyEvent.VK_F);
    //add menu items to filmstack menu
    // filmstack->Edit Filmstack
    JMenuItem mi_filmstackEdit = createMenuItem3("Edit Filmstack", KeyEvent.VK_E,
                                                 InputEvent.CTRL_MASK,
                                                 "Opens Filmstack Editor Dialog");
    mi_filmstackEdit.setActionCommand("editfilmstack");
    menuFlm.add(mi_filmstackEdit);
    // filmstack->Load Filmstack
    JMenuItem mi_flmload = createMenuItem3("Load Filmstack", KeyEvent.VK_L,
                                           InputEvent.CTRL_MASK,
                                           "Allows to Selects and Loads Filmstack");
    mi_flmload.setIcon(Handler.instance().getImage("ChooseFile_.gif"));
    mi_flmload.setActionCommand("loadfilmstack");
    menuFlm.add(mi_flmload);
    // filmstack->Save Filmstack
    JMenuItem mi_flmsave = createMenuItem3("Save Filmstack", KeyEvent.VK_S,
                                           InputEvent.CTRL_MASK,
                                           "Saves Current Filmstack");
    mi_flmsave.setActionCommand("savefilmstack");
    menuFlm.add(mi_flmsave);
    // filmstack->Cache Filmstack
    JMenuItem mi_flmCache = createMenuItem3("Cache Filmstack", KeyEvent.VK_F,
                                            InputEvent.CTRL_MASK,
                                            "Caches Current Filmstack");
    mi_flmCache.setIcon(Handler.instance().getImage("cache.gif"));
    mi_flmCache.setActionCommand("cachefilmstack");
    menuFlm.add(mi_flmCache);
    // filmstack->Rename Filmstack
    JMenuItem mi_flmRename = createMenuItem3("Rename Filmstack", KeyEvent.VK_N,
                                             InputEvent.CTRL_MASK,
                                             "Renames Current Filmstack");
    mi_flmRename.setIcon(Handler.instance().getImage("Rename.gif"));
    mi_flmRename.setActionCommand("renamefilmstack");
    menuFlm.add(mi_flmRename);
    menuFlm.addSeparator();
    // filmstack->Add Layer
    JMenuItem mi_filmstackAddLayer = createMenuItem3("Add Layer", KeyEvent.VK_F2, 0,
        "Adds Layer at the Top of Filmstack");
    mi_filmstackAddLayer.setIcon(Handler.instance().getImage("2down.gif"));
    mi_filmstackAddLayer.setActionCommand("addlayer");
    menuFlm.add(mi_filmstackAddLayer);
    // filmstack->Insert Layer
    JMenuItem mi_filmstackInsertLayer = createMenuItem3("Insert Layer", KeyEvent.VK_F3,
        0,
        "Insert Layer in the Filmstack");
    mi_filmstackInsertLayer.setActionCommand("insertlayer");
    menuFlm.add(mi_filmstackInsertLayer);
    // filmstack->Remove Layer
    JMenuItem mi_filmstackRemoveLayer = createMenuItem3("Remove Layer", KeyEvent.VK_F4,
        0,
        "Remove Layer from the Filmstack");
    mi_filmstackRemoveLayer.setIcon(Handler.instance().getImage("2up.gif"));
    mi_filmstackRemoveLayer.setActionCommand("removelayer");
    menuFlm.add(mi_filmstackRemoveLayer);
    menuBar.add(menuFlm);

    // 3. Actions menu
    JMenu menuActions = Handler.instance().createMenuElement("Actions", KeyEvent.VK_A);
    // add calculate action
    JMenuItem mi_calulate = createMenuItem3("Calculate", KeyEvent.VK_C,
                                            InputEvent.ALT_MASK,
                                            "Starts Parameters Calculation");
    mi_calulate.setActionCommand("calculate");
    menuActions.add(mi_calulate);
    // feature level control
    if (ConfigurationManager.instance().getFeatureLevel() < 1) {
      mi_calulate.setEnabled(false);
    }

    JMenuItem mi_simulate = createMenuItem3("Simulate", KeyEvent.VK_F10, 0,
                                            "Starts Simulation");
    mi_simulate.setActionCommand("simulate");
    menuActions.add(mi_simulate);

    JMenuItem mi_estimate = createMenuItem3("Estimate Errors", KeyEvent.VK_E,
                                            InputEvent.ALT_MASK,
                                            "Starts Repetability Estimator");
    mi_estimate.setActionCommand("estimate");
    menuActions.add(mi_estimate);
    // feature level control
    if (ConfigurationManager.instance().getFeatureLevel() < 2) {
      mi_estimate.setEnabled(false);
    }
    // add batch mode item
    JMenuItem mi_batch = createMenuItem3("Production Batch", KeyEvent.VK_P,
                                         InputEvent.ALT_MASK,
                                         "Starts Production Batch");
    mi_batch.setActionCommand("batch");
    menuActions.add(mi_batch);
    // At level 1 or below, Estimate is disabled a second time here, together with Production
    // Batch.
    if ( ConfigurationManager.instance().getFeatureLevel() <= 1 ){
      mi_estimate.setEnabled( false );
      mi_batch.setEnabled( false );
    }

    // add Image calculation Dialog
    JMenuItem mi_image_calc = createMenuItem3("Image Calculation Dialog",
                                              -1, -1,
                                              "Starts Image Calculation Dialog");
    mi_image_calc.setActionCommand("image_calc");
    menuActions.add(mi_image_calc);

    // add Multisample Calculation Dialog
    JMenuItem mi_multi_calc = createMenuItem3("MultiSample Calculation ",
                                              KeyEvent.VK_U, InputEvent.ALT_MASK,
                                              "Starts multi experiment Dialog");
    mi_multi_calc.setActionCommand("multi_calc");
    menuActions.add(mi_multi_calc);
    if( ConfigurationManager.instance().getFeatureLevel() < 2 ){
        mi_multi_calc.setEnabled( false );
    }

    // feature level handling
    if (ConfigurationManager.instance().getFeatureLevel() < 3) {
      mi_image_calc.setEnabled(false);
    }
    menuBar.add(menuActions);

    //  Measure menu
    JMenu menuMeas = Handler.instance().createMenuElement("Measure", KeyEvent.VK_M);
    // create recipe
    JMenuItem mi_recipe = createMenuItem3("Create Recipe", -1, -1,
                                          "Starts Recipe Dialog");
    mi_recipe.setActionCommand("createrecipe");
    menuMeas.add(mi_recipe);
    // load recipe menu
    if ( ConfigurationManager.instance().getOperationType() == ConfigurationManager.INTEGRATED ){
      JMenuItem mi_load_recipe = createMenuItem3("Load Recipe", -1, -1,
                                                 "Select and load recipe");
      mi_load_recipe.setActionCommand("loadrecipe");
      menuMeas.add(mi_load_recipe);
    }

    // calibration menu
    JMenu calibMenu = new JMenu("Review Calibration");
    menuMeas.add(calibMenu);
    JMenuItem mi_calibReflect = createMenuItem3("Reflectance", -1, -1,
                                                "Review Reflectance Calibration");
    mi_calibReflect.setActionCommand("calibration_reflectance");
    calibMenu.add(mi_calibReflect);
    JMenuItem mi_calibTrans = createMenuItem3("Transmittance", -1, -1,
                                              "Review Transmittance Calibration");
    mi_calibTrans.setActionCommand("calibration_transmittance");
    calibMenu.add(mi_calibTrans);
    if ( ConfigurationManager.instance().getOperationType() == ConfigurationManager.INTEGRATED ){
      JMenuItem mi_scope = createMenuItem3("Intensity Monitor", -1, -1,
                                           "Monitor intensity from the hardware");
      mi_scope.setActionCommand("scope");
      menuMeas.add(mi_scope);

      JMenuItem mi_meas = createMenuItem3("Measure", -1, -1,
                                          "Start measurement");
      mi_meas.setActionCommand("measure");
      menuMeas.add(mi_meas);
    }
    // add menu to menuBar
    menuBar.add(menuMeas);

    // add menu Data
    JMenu menuData = Handler.instance().createMenuElement("Data", KeyEvent.VK_D);
    JMenuItem mi_compare = createMenuItem3("Review/Compare Data", -1, -1,
                                           "Compares different data");
    mi_compare.setActionCommand("reviewsimulations");
    menuData.add(mi_compare);
    menuData.addSeparator();

    //Add menuData to menuBar
    menuBar.add(menuData);

    // 4. Tools
    JMenu menuTools = Handler.instance().createMenuElement("Tools", KeyEvent.VK_T);
    // add library manager
    JMenuItem mi_lib = createMenuItem3("Library Manager", KeyEvent.VK_M,
        InputEvent.CTRL_MASK, "Displays Library and enables editing, updating, etc.");
    mi_lib.setActionCommand("materialslibrary");
    menuTools.add(mi_lib);
    // merge update_mat.zip / update_flm.zip into the repositories
    JMenuItem mi_mergeMat = createMenuItem3("Merge Materials", -1, -1,
        "Merges new materials into the material repository");
    mi_mergeMat.setActionCommand("mergematerials");
    menuTools.add(mi_mergeMat);
    JMenuItem mi_mergeFlm = createMenuItem3("Merge Filmstacks", -1, -1,
        "Merges new filmstacks into the filmstack repository");
    mi_mergeFlm.setActionCommand("mergefilmstacks");
    menuTools.add(mi_mergeFlm);
    // add material editor
    JMenuItem mi_editor = createMenuItem3("Material Editor", KeyEvent.VK_F7,
                                          0, "Review and Edit Materials");
    mi_editor.setActionCommand("materialseditor");
    menuTools.add(mi_editor);
    menuTools.addSeparator();
    // create History
    JMenuItem mi_history = createMenuItem3("History", KeyEvent.VK_Y,
                                           InputEvent.CTRL_MASK,
                                           "Displays Filmstack Modification History");
    mi_history.setActionCommand("filmstackhistory");
    menuTools.add(mi_history);
    menuTools.addSeparator();

    // add PSE Wizard menu element
    JMenuItem mi_pseWiz = createMenuItem3("PSE Wizard", KeyEvent.VK_W,
                                          InputEvent.CTRL_MASK,
                                          "Starts Performance Esimator Wizard");
    mi_pseWiz.setActionCommand("psewizard");
    menuTools.add(mi_pseWiz);
    JMenuItem mi_psebatch = createMenuItem3("PSE Batch", KeyEvent.VK_P,
                                            InputEvent.CTRL_MASK,
                                            "Starts Performance Esimator Batch");
    mi_psebatch.setActionCommand("psebatch");
    menuTools.add(mi_psebatch);
    // Both PSE entries need feature level 5 or higher.
    if( ConfigurationManager.instance().getFeatureLevel() < 5 ){
        mi_pseWiz.setEnabled(false);
        mi_psebatch.setEnabled(false);
    }

    // add menu tools to menu bar
    menuBar.add(menuTools);

    //
    // 5. Configure menu
    JMenu menuConfigure = Handler.instance().
        createMenuElement("Configure", KeyEvent.VK_O);
    JMenuItem mi_conf_software = createMenuItem3("Configure Software", -1,
                                                 -1,
                                                 "Displays Configuration Dialog");
    mi_conf_software.setActionCommand("configuresoftware");
    menuConfigure.add(mi_conf_software);

    // Hardware config menu
    if ( ConfigurationManager.instance().getOperationType() == ConfigurationManager.INTEGRATED ){
      JMenuItem mi_conf_hardware = createMenuItem3("Configure Hardware", KeyEvent.VK_H,
                                                   InputEvent.CTRL_MASK,
                                                   "Displays Hardware Configuration Dialog");
      mi_conf_hardware.setActionCommand("configurehardware");
      menuConfigure.add(mi_conf_hardware);
    }
    JMenuItem mi_conf_launcher = createMenuItem3("Configure Launcher", -1, -1,
                                                 "Configures Application launcher conditions");
    mi_conf_launcher.setActionCommand("launcher");
    menuConfigure.add(mi_conf_launcher);
    menuConfigure.addSeparator();

    // user administration menu
    JMenuItem mi_user_admin = createMenuItem3("User Administration", KeyEvent.VK_U,
                                              InputEvent.CTRL_MASK,
                                              "Displays user Administration Dialog");
    mi_user_admin.setActionCommand("useradmin");
    menuConfigure.add(mi_user_admin);
    menuConfigure.addSeparator();
    // data server config
    JMenuItem mi_data_server_config = createMenuItem3("Configure DataServer",
        -1, -1, "Start Data Server to receive data over network");
    mi_data_server_config.setActionCommand("data_server");
    menuConfigure.add(mi_data_server_config);
    // limit the functionality to Feature Level >=2
    if( !Handler.instance().isEvaluation() && ConfigurationManager.instance().getFeatureLevel() < 2 ){
        mi_data_server_config.setEnabled( false );
    }

    // network update
    JMenuItem mi_update = createMenuItem3("Configure Update", -1, -1,
                                          "Configure update connection and frequency");
    mi_update.setActionCommand("setupdate");
    menuConfigure.add(mi_update);

    // add menu to menuBar
    menuBar.add(menuConfigure);

    // 6. Help menu
    JMenu menuHelp = Handler.instance().createMenuElement("Help", KeyEvent.VK_H);
    JMenuItem mi_about = createMenuItem3("About", -1, -1,
                                         "Displays About Dialog");
    mi_about.setActionCommand("about");
    menuHelp.add(mi_about);
    // No action command is set, so menuAction gets the item text "Help", which matches no branch.
    // The help topic is opened by the HelpBroker binding added in enableHelpButtons.
    mi_Help = createMenuItem3("Help", KeyEvent.VK_F1, 0,
                              "Displays Help");
    menuHelp.add(mi_Help);
    // memory monitor
    JMenuItem mi_mm = createMenuItem3("Memory Monitor", -1, -1,
                                      "Displays memory Monitor");
    mi_mm.setActionCommand("memory_monitor");
    menuHelp.add(mi_mm);
    // network update check
    JMenuItem mi_updateCheck = createMenuItem3("Check Update", -1, -1,
                                               "Check Available Updates");
    mi_updateCheck.setActionCommand("checkupdate");
    menuHelp.add(mi_updateCheck);
    // registration
    JMenuItem mi_register = createMenuItem3("Register", -1, -1,
                                            "Displays Register Dialog");
    mi_register.setActionCommand("register");
    menuHelp.add(mi_register);
    // registration password
    JMenuItem mi_regPassword = createMenuItem3("Registry Password", -1, -1,
                                               "Change Registration password");
    mi_regPassword.setActionCommand("registration_password");
    menuHelp.add(mi_regPassword);
    // activate hardware key
    JMenuItem mi_activateHdwKey = createMenuItem3("Activate Hdw Key", -1, -1,
                                                  "Activate Hdw key");
    mi_activateHdwKey.setActionCommand("activate_hdw_key");
    menuHelp.add(mi_activateHdwKey);
    // update subscription
    JMenuItem mi_updateSubscription = createMenuItem3("Update subscription", -1,
        -1, "Update subscription");
    mi_updateSubscription.setActionCommand("update_subscription");
    menuHelp.add(mi_updateSubscription);
    // disabled unless a hardware dongle is present
    mi_updateSubscription.setEnabled(false);
    // upgrade level
    JMenuItem mi_upgrade = createMenuItem3("Upgrade version", -1, -1,
                                           "Upgrade version");
    mi_upgrade.setActionCommand("upgrade_license");
    menuHelp.add(mi_upgrade);
    // enable/disable menu items
    if (Handler.instance().isRegisted() && !this.m_regManager.isHdwDongle()) {
      mi_upgrade.setEnabled(true);
    }
    else {
      mi_upgrade.setEnabled(false);
    }
    if (Handler.instance().isRegisted() == false) {
      mi_regPassword.setEnabled(false);
      mi_activateHdwKey.setEnabled(false);
    }
    if (this.m_regManager.isHdwDongle()) {
      mi_updateSubscription.setEnabled(true);
    }
    // change theme
    JMenuItem mi_ChangeTheme = createMenuItem3("Change theme", -1, -1,
                                               "Change color theme");
    mi_ChangeTheme.setActionCommand("lf_theme");
    menuHelp.add(mi_ChangeTheme);
    // on-line info
    JMenu onlineInfo = Handler.instance().createMenuElement("Online info", -1);
    menuHelp.add(onlineInfo);
    // purchase info
    JMenuItem mi_purchaseInfo = createMenuItem3("Purchase Info", -1, -1,
                                                "Information about purchase");
    mi_purchaseInfo.setActionCommand("puchase");
    onlineInfo.add(mi_purchaseInfo);
    // download
    JMenuItem mi_download = createMenuItem3("Downloads", -1, -1,
                                            "Information about the downloads");
    mi_download.setActionCommand("download");
    onlineInfo.add(mi_download);
    // tutorials
    JMenuItem mi_tutorials = createMenuItem3("Tutorials", -1, -1,
                                             "Information about tutorials");
    mi_tutorials.setActionCommand("tutorials");
    onlineInfo.add(mi_tutorials);
    // user guide
    JMenuItem mi_userGuide = createMenuItem3("User Guide", -1, -1,
                                             "User Guide");
    mi_userGuide.setActionCommand("guide");
    onlineInfo.add(mi_userGuide);
    // add menu to menuBar
    menuBar.add(menuHelp);
    // These client properties are read by the JGoodies Plastic look and feel. They select the
    // header style and turn off the 3D look for the menu bar.
    menuBar.putClientProperty( "jgoodies.headerStyle", HeaderStyle.BOTH);
    menuBar.putClientProperty( "Plastic.is3D", Boolean.FALSE);
    setJMenuBar(menuBar);

    // push the progress panel to the right
    menuBar.add( Box.createHorizontalGlue());
    m_progress = new MiniProgressPanel();
    m_progress.setPreferredSize( new Dimension( 200, 10));
    m_progress.setMaximumSize(new Dimension( 200, 10));
    m_progress.setMinimumSize( new Dimension(200, 10));
    menuBar.add( m_progress );
  }

  /**
   * Create toolbar
   */
  private void createToolBar() {
    JToolBar tb = new JToolBar();
    tb.setName("TFCompanion ToolBar");
    tb.setFloatable(false);
    tb.putClientProperty( "jgoodies.headerStyle", HeaderStyle.BOTH);
    tb.putClientProperty( "JToolBar.isRollover", Boolean.TRUE);

    // The toolbar buttons reuse the menu command strings, so a button and its menu twin run the
    // same branch of menuAction.
    JButton bt_save_project = createToolButton("SaveProject_.gif", "Save Project");
    bt_save_project.setActionCommand("saveproject");
    tb.add(bt_save_project);
    tb.addSeparator( new Dimension( 4, 4));

    JButton bt_open_project = createToolButton("OpenProject_.gif", "Open Project");
    bt_open_project.setActionCommand("loadproject");
    tb.add(bt_open_project);
    tb.addSeparator();

    JButton bt_open_filmstack = createToolButton("ChooseFile_.gif", "Load Filmstack");
    bt_open_filmstack.setActionCommand("loadfilmstack");
    tb.add(bt_open_filmstack);
    tb.addSeparator( new Dimension( 4, 4));

    JButton bt_cache_filmstack = createToolButton("cache.gif", "Cache Filmstack");
    bt_cache_filmstack.setActionCommand("cachefilmstack");
    tb.add(bt_cache_filmstack);
    tb.addSeparator( new Dimension( 4, 4));

    JButton bt_rename_filmstack = createToolButton("Rename.gif", "Rename Filmstack");
    bt_rename_filmstack.setActionCommand("renamefilmstack");
    tb.add(bt_rename_filmstack);
    tb.addSeparator();

    JButton bt_load_meas = createToolButton("meas.gif", "Load Measurement File");
    bt_load_meas.setActionCommand("importdata");
    tb.add(bt_load_meas);
    tb.addSeparator();

    JButton bt_filmstack_open = createToolButton("Project_.gif",
                                                 "Filmstack Editor");
    bt_filmstack_open.setActionCommand("editfilmstack");
    tb.add(bt_filmstack_open);
    tb.addSeparator( new Dimension( 4, 4));

    JButton bt_add_layer = createToolButton("2down.gif", "Add Layer");
    bt_add_layer.setActionCommand("addlayer");
    tb.add(bt_add_layer);
    tb.addSeparator( new Dimension( 4, 4));

    JButton bt_remove_layer = createToolButton("2up.gif", "Remove Layer");
    bt_remove_layer.setActionCommand("removelayer");
    tb.add(bt_remove_layer);
    tb.addSeparator( new Dimension( 4, 4));

    JButton bt_insert_layer = createToolButton("Insert.gif", "Insert Layer");
    bt_insert_layer.setActionCommand("insertlayer");
    tb.add(bt_insert_layer);
    tb.addSeparator();

    JButton bt_calc_params = createToolButton("drum.gif", "Calculate");
    bt_calc_params.setActionCommand("calculate");
    tb.add(bt_calc_params);
    // The toolbar applies the same feature-level limits as the menus for Calculate (below 1) and
    // Error Estimation (below 2).
    if (ConfigurationManager.instance().getFeatureLevel() < 1) {
      bt_calc_params.setEnabled(false);
    }
    tb.addSeparator( new Dimension( 4, 4));

    JButton bt_simulate = createToolButton("smiley.gif", "Simulate");
    bt_simulate.setActionCommand("simulate");
    tb.add(bt_simulate);
    tb.addSeparator();

    JButton bt_errors = createToolButton("meas_err.gif", "Error Estimation");
    bt_errors.setActionCommand("estimate");
    tb.add(bt_errors);
    if (ConfigurationManager.instance().getFeatureLevel() < 2) {
      bt_errors.setEnabled(false);
    }

    tb.addSeparator();
    JButton bt_compare = createToolButton("check_list.gif", "Compare Simulation Results");
    bt_compare.setActionCommand("reviewsimulations");
    tb.add(bt_compare);

    tb.addSeparator( new Dimension( 4, 4));
    JButton bt_library = createToolButton("GetData.gif", "Material Library");
    bt_library.setActionCommand("materialslibrary");
    tb.add(bt_library);

    tb.addSeparator( new Dimension( 4, 4));
    // add ViewHistory
    JButton bt_history = createToolButton("ViewHistory_.gif", "Filmstack History");
    bt_history.setActionCommand("filmstackhistory");
    tb.add(bt_history);
    tb.addSeparator();

    // add for Help
    btn_help = createToolButton("question_.gif", "Help");
    tb.add(btn_help);
    tb.add( Box.createHorizontalGlue());
    // add MSE label
    lbl_mse = new JLabel( "                 ");
    lbl_mse.setForeground( Color.RED );
    tb.add(lbl_mse);
    tb.add(Box.createHorizontalGlue() );
    // exit
    JButton bt_exit = createToolButton("exit.gif", "Exit");
    bt_exit.setActionCommand("exit");
    tb.add(bt_exit);
    getContentPane().add(tb, BorderLayout.NORTH);

  }

  /**
   * Builds an icon button with its image loaded through Handler and a maximum size of 18 by 18. It
   * also attaches action_, which must already exist, so this runs only after createMenuBar.
   */
  private JButton createToolButton(String s, String t) {
    JButton b = new JButton(Handler.instance().getImage(s));
    b.setFocusPainted(false);
    b.setContentAreaFilled(true);
    b.setMaximumSize(new Dimension(18, 18));
    b.setToolTipText(t);
    b.setRolloverEnabled(true);

    b.setMargin(Constants.TOOLBAR_BUTTON_MARGIN);
    b.addActionListener(action_);
    return b;
  }

  /**
   * Wraps Handler's item factory and adds the shared menuAction listener.
   */
  private JMenuItem createMenuItem3(String b, int ke, int me, String ttip) {
    JMenuItem mi = Handler.instance().createMenuItem(b, ke, me, ttip);
    mi.addActionListener(action_);
    return mi;
  }

  /**
   * 3. Show
   */
  public void show() {
    Dimension screenSize = this.getToolkit().getScreenSize();
    screenSize.height -= 20;
    screenSize.width -= 10;
    this.setSize(screenSize);
    UtilsLeo.centerFrame(this);
    super.show();

  }

  /**
   * Lists the themes installed for the current look and feel, casting each to MetalTheme to get
   * its name. The user picks one by name, and containString maps the choice back to an index, with
   * -1 meaning not found. The chosen theme is then installed, and the main panels and this window
   * are refreshed so the new colours show without a restart.
   */
  private void changeTheme() {
    try {
      java.util.List themes = LookUtils.getInstalledThemes(UIManager.
          getLookAndFeel());
      int m = themes.size();
      if ( m <=0 )
         return;
      String[] lines = new String[m];
      for ( int i=0; i<lines.length; i++ ){
        MetalTheme theme = (MetalTheme)themes.get( i );
        lines[i] = theme.getName();
      }
      // get current theme
      String curTheme = PlasticLookAndFeel.getMyCurrentTheme().getName();
      // prepare message and list
      String[] msg = new String[4];
      msg[0] = "Below ids the list of currently available themes";
      msg[1] = "selection of the new theme will change the appearance of the GUI";
      msg[2] = "Each theme defines colors, hues, font sizes, etc. ";
      msg[3] = "Current theme is " + curTheme;
      String selTheme = Handler.instance().popInputSelectDialog(msg,
        "Theme selection",
        lines,
        curTheme);
      // A null selection means the dialog was dismissed, so nothing is changed and no message is
      // shown.
      if ( selTheme != null ){
        int ii = UtilsLeo.containString( lines, selTheme );
        if ( ii != -1 ){
          LookUtils.setLookAndTheme( UIManager.getLookAndFeel(),
                                     themes.get(ii));
          Handler.instance().updateTheme();
          SwingUtilities.updateComponentTreeUI(m_flmPanel);
          SwingUtilities.updateComponentTreeUI(m_measPanel);
          m_spm.updateUI();
          SwingUtilities.updateComponentTreeUI( this.id_panel );
          SwingUtilities.updateComponentTreeUI( this.findWindowAncestor() );
        }
        msg = new String[2];
        msg[0] = "The new theme was installed successfully";
        msg[1] = "You can change the theme any time";
        Handler.instance().popMessage( msg, "Theme changed","info");
      }
    }catch ( Exception exc ){
       logger.error("Problem listing or installing L&F themes", exc );
       String[] msg = new String[2];
       msg[0] = "There was a problem installing new theme";
       msg[1] = "Please check log file for details";
       Handler.instance().popMessage( msg, "Problem installing theme", "warning");
    }
  }

  /**
   * loadProject
   */
  private void loadProject() {
    LoadDialog dlg = new LoadDialog(this, true);
    dlg.initList("Project", null);
    dlg.setVisible(true);
    if (dlg == null || dlg.isDisplayable() == false)
      return;
    Project proj = (Project) dlg.getSelectedElement();
    if (proj != null) {
      m_project = proj;
      // set cache project
      CacheMgr.instance().setCache(m_project.getCache());
      // get filmstack
      FilmStack flm = m_project.getFilmStack();
      // A project without a filmstack keeps the current m_flm, but still switches the cache and
      // the title.
      if (flm != null) {
        m_flm = flm;
        m_flmPanel.setFilmstack(m_flm);
      }
      setTitle("TFCompanion::" + m_project.getName());
    }
    dlg.dispose();
    return;
  }

  /**
   * saveProject
   */
  private void saveProject() {
    String oldName = "";
    String newName = "";
    if (m_project == null)
      m_project = new Project(m_flm, CacheMgr.instance().getCurrentCache(),
                              "myProject");
    else {
      m_project.setFilmStack(m_flm);
      m_project.setCache(CacheMgr.instance().getCurrentCache());
    }

    String pn = m_project.getName();
    if (pn == null)
      pn = "myProject";
    // get New Name
    SaveOptionsDialog dlg = new SaveOptionsDialog(this, true);
    dlg.setDialogType(3);

    dlg.setOldName(pn);
    dlg.setNewName(pn);
    dlg.setComment(m_project.getComment());
    dlg.setVisible(true);

    if (dlg == null || dlg.isDisplayable() == false)
      return;
    newName = dlg.getNewName();
    String comment = dlg.getComment();
    // An empty name shows a warning and saves nothing, and the project keeps its old name.
    if (newName.equals("") == false) {
      m_project.setName(newName);
      m_project.setComment(comment);
      // For "Rename", the record under the old name is removed first, so the store does not keep
      // the project under both names. Each save is followed by a commit.
      if ("Rename".equals(dlg.getFlag())) {
        if (DbManager.instance().containsItem("Project", pn))
          DbManager.instance().removeItem("Project", pn);
      }

      DbManager.instance().saveItem("Project", m_project.getName(),
                                    m_project, m_project.getComment());
      DbManager.instance().commit("Project");
      dlg.dispose();
    }

    else {
      String[] msg = {
          "Cannot Complete Save",
          "Please Enter Project Name"};
      Handler.instance().popMessage(msg, "Save Project Problem", "warning");
    }
  }

  /**
   * saveCalcRecipe
   */
  private void saveCalcRecipe() {
    String oldName = "";
    String newName = "";
    try {
      Element offsets = this.m_paramPanel.getOffsets();
      CalcRecipeData recipe = new CalcRecipeData(m_flm, offsets);

      SaveOptionsDialog dlg = new SaveOptionsDialog(this, true);
      dlg.setDialogType(3);
      String pn = recipe.getName();
      dlg.setOldName(pn);
      dlg.setNewName(pn);
      dlg.setVisible(true);
      if (dlg == null || dlg.isDisplayable() == false)
        return;
      newName = dlg.getNewName();
      String comment = dlg.getComment();
      if (newName.equals("") == false) {
        recipe.setName(newName);
        recipe.setComment(comment);
        // A rename removes the old "Calc_recipe" entry before the new one is saved and committed,
        // just as for projects.
        if ("Rename".equals(dlg.getFlag())) {
          if (DbManager.instance().containsItem("Calc_recipe", pn))
            DbManager.instance().removeItem("Calc_recipe", pn);
        }

        DbManager.instance().saveItem("Calc_recipe", recipe.getName(),
                                      recipe, recipe.getComment());
        DbManager.instance().commit("Calc_recipe");
        dlg.dispose();
      }

      else {
        String[] msg = {
            "Cannot Complete Save",
            "Please Enter Calculation Recipe Name"};
        Handler.instance().popMessage(msg, "Save Recipe Problem", "warning");
      }
    }
    catch (Exception ex) {
      logger.error("Problem saving calculation recipe", ex);
    }
  }

  /**
   * loadFilmstack
   */
  private void loadFilmstack() {
    LoadDialog dlg = new LoadDialog(this, true);
    dlg.initList("Filmstack", null);
    dlg.setVisible(true);
    if (dlg == null || dlg.isDisplayable() == false)
      return;
    FilmStack flm = (FilmStack) dlg.getSelectedElement();
    if (flm != null) {
      m_flm = flm;
      m_flmPanel.setFilmstack(m_flm);
    }
    dlg.dispose();
    return;
  }

  /**
   * saveFilmstack
   */
  private void saveFilmstack() {
    String oldName = "";
    String newName = "";
    if (m_flm == null)
      return;
    String fs = m_flm.getName();
    if (fs == null)
      fs = "test";

    m_flm.setComment(m_flmPanel.getFilmstackComment());

    // get New Name
    SaveOptionsDialog dlg = new SaveOptionsDialog(this, true);
    dlg.setDialogType(2);
    dlg.setComment(m_flm.getComment());
    dlg.setOldName(fs);
    dlg.setNewName(fs);

    dlg.setVisible(true);
    if (dlg == null || dlg.isDisplayable() == false)
      return;
    newName = dlg.getNewName();
    String comment = dlg.getComment();
    if (newName.equals("") == false) {
      int result = 0;
      // set new name
      oldName = m_flm.getName();
      m_flm.setName(newName);
      m_flmPanel.setFilmstackName(newName);
      m_flm.setComment(comment);
      // There are three paths. "Rename" removes the old record and saves. A "Save As" onto a name
      // that already exists asks before overwriting. A name not yet in the store is saved
      // directly. Example: stack "A" saved as an existing "B" with the answer No gets the name "A"
      // back on both stack and panel, and no message is shown.
      if ("Rename".equals(dlg.getFlag())) {
        if (DbManager.instance().containsItem("Filmstack", fs))
          DbManager.instance().removeItem("Filmstack", fs);
        result = saveFilmstackToStore(m_flm);
      } /* Save As */
      else if (DbManager.instance().containsItem("Filmstack", newName)) {
        String[] confMsg = {"Store Already has Filmstack " + newName,
            "Do You want To Overwrite"};
        if (Handler.instance().popConfirmDialog(confMsg,
                                                "Saving FilmStack Warning",
                                                "YES_NO", JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
          result = saveFilmstackToStore(m_flm);
        }
        else { // not overwritten: nothing is saved and the filmstack keeps its name
          m_flmPanel.setFilmstackName(oldName);
          m_flm.setName(oldName);
          return;
        }
      }
      else /* Does Not Contain, add new Filmstack */ {
        result = saveFilmstackToStore(m_flm);
      }
      // Zero from saveFilmstackToStore means saved; any other value, including -1 from an
      // exception, shows the error message.
      if (result == 0) {
        String[] msg = {
            "Filmstack was saved successfully"};
        Handler.instance().popMessage(msg, "FilmStack is Saved", "info");
      }
      else {
        String[] msg = {
            "There was a problem saving filmtack",
            "Please check the log- TFCompanion.log-for details",
            "If the problem persiste please contact Acme Software,Inc."};
        Handler.instance().popMessage(msg, "Problem Saving Filmstack", "error");
      }
    }
    else {
      String[] msg = {
          "Cannot Complete Save",
          "Please Enter FilmStack Name"};
      Handler.instance().popMessage(msg, "Save FilmStack Problem", "warning");
    }
  }

  /**
   * The wait cursor covers the save, the refresh of the panel's record from the store, and the
   * commit. The commit's return value becomes the status; an exception gives -1. The catch does
   * not rethrow, so the default cursor is always restored.
   */
  private int saveFilmstackToStore(FilmStack f) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    int status = 0;
    try {
      DbManager.instance().saveItem("Filmstack", f.getName(),
                                    f, f.getComment());
      m_flmPanel.getRecord(DbManager.instance().
                           getRecord("Filmstack",
          f.getName()));
      status = DbManager.instance().commit("Filmstack");
    }
    catch (Exception ex) {
      logger.error("Problem saving filmstack", ex);
      status = -1;
    }
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    return status;
  }

  /**
   * renameFilmstack
   */
  private void renameFilmstack() {
    String[] msgs = {
        "Current Filmstack Name:",
        m_flm.getName(),
        "Please Input the New Name"};
    String tmp = Handler.instance().popInputDialog(msgs, "Filmstack Renaming",
                                                   "info");
    if (tmp != null && !tmp.equals(""))
      m_flm.setName(tmp);
  }

  /**
   * exports a set of measured spectra as XML
   */
  private void exportSpectraXml(ElliSpectrum[] spectra) {
    Document doc = new Document();
    Element root = new Element("Data_Spectrum");
    Comment comment = new Comment(
        "This is XML document contains measured data information");
    doc.addContent(comment);
    doc.setRootElement(root);
    for (int i = 0; i < spectra.length; i++)
      root.addContent(spectra[i].exportXML());
    File selectedFile = Handler.instance().saveFile(null,
        "Select Location to Save", "measurement.xml");
    FileWriter writer = null;
    try {
      if (selectedFile != null) {
        XMLOutputter outputter = new XMLOutputter();
        outputter.setNewlines(true);
        outputter.setIndent(true);
        writer = new FileWriter(selectedFile);
        outputter.output(doc, writer);
        writer.close();

        String[] msgs = {
            "Measurement data ",
            "Was exported and saved successfully in",
            selectedFile.getPath()};
        Handler.instance().popMessage(msgs,
            "Measurement Exported", "info");
      }
    }
    catch (Exception ioe) {
      logger.error("Problem exporting measurement", ioe);
      String[] msgs = {
          "There was a problem exporting selected measurement",
          "Please check the log file for details"};
      Handler.instance().popMessage(msgs,
                                    "Problem exporting measurement", "warning");
    }
    finally {
      // The writer may already be closed in the try block; Writer.close on a closed stream has no
      // effect, so closing it again here is harmless.
      if (writer != null) {
        try {
          writer.close();
        }
        catch (Exception ce) {
          logger.error("Problem closing export file", ce);
        }
      }
    }
  }

  /**
   * exportMeasurements:
   */
  private void exportMeasurements() {

    // call measurements table manager
    ElliSpectrum[] spectra = m_model.getSpectra();
    if (spectra == null) {
      String[] msg = {
          "NO data found- connot export",
          "Operation is aborted",
          null};
      Handler.instance().popMessage(msg, "NO export data", "warning");
      return;
    }
    String[] options = {
        " Text(CVS format)",
        "Text (tabbed)", "XML format",
        "Cancel"};
    String[] msg = {
        "Please select export format"};
    int option = Handler.instance().popOptionDialog(msg,
        "Export format", "info", options, options[0]);

    if (option == 2) {
      exportSpectraXml(spectra);
    }
    else if (option == 0 || option == 1) {
      MeasExportFileWriter writer = new MeasExportFileWriter();
      if (option == 0)
        writer.setToken(",  ");
      boolean status = writer.writeSpectra(spectra);
      if (status) {
        String[] msgs = {
            "Measurement data was exported successfully"};
        Handler.instance().popMessage(msgs, "Data Exported", "info");
      }
      else {
        String[] msgs = {
            "There was a problem exporting measurement data",
            "Export operation was aborted"};
        Handler.instance().popMessage(msgs, "Data Export Problem",
                                      "warning");
      }
    }
  }

  /**
   * Entry point for dropped files. -1 means no preset file type, the same value the "importdata"
   * command passes.
   */
  public void processFile(File datafile) {
    loadMeasurementFile(datafile, -1);
  }

  /**
   * The file's parent directory is stored in the cache as "mes_dir", so the next file chooser in
   * openMeasurementFile opens there. Parsing runs on its own thread so the event thread is not
   * blocked. The runner receives this frame and the progress panel, whose maximum is set to 2
   * first.
   */
  private void loadMeasurementFile(File datafile, int fileType) {
    CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY,
        "mes_dir",
        datafile.getParent());
    // fire up thread
    m_progress.setMax(2);
    MeasurementLoadRunner mlr = new MeasurementLoadRunner(this, m_progress,
        datafile, fileType);
    Thread dl = new Thread(mlr);
    dl.setName("Data Loader thread");
    dl.start();
  }

  /**
   * Stream variant used for data-server records. No directory is cached, because there is no file.
   */
  private void loadMeasurementStream(InputStream in, String name) {
    // fire up thread
    m_progress.setMax(2);
    MeasurementLoadRunner mlr = new MeasurementLoadRunner(this, m_progress,
        in, name);
    Thread dl = new Thread(mlr);
    dl.setName("Data Loader thread");
    dl.start();
  }

  /**
   * Returns silently when the server is not running or holds no data. Otherwise the user picks a
   * record by name, with the first one preselected. The name is mapped back to its index, and the
   * record's bytes are fed to the stream loader under the server's name for that record.
   */
  private void loadMeasurementFromDataServer() {
    // if no data found on server - exit
    if (DataSourceServer.instance().isAlive() == false ||
        DataSourceServer.instance().hasData() == false) {
      return;
    }
    // check what is on the server
    String[] datanames = DataSourceServer.instance().getNamesArray();
    String[] msgs = {
        "Please select the data",
        "From the records available on the server",
        "Selected data will be loaded from the server"};
    String q = Handler.instance().popInputSelectDialog(msgs,
        "Data server records selection",
        datanames, datanames[0]);
    int ii = -1;
    if (q != null) {
      ii = UtilsLeo.containString(datanames, q);
      if (ii != -1) {
        Object data = DataSourceServer.instance().getData(ii);
        if (data != null) {
          String name = DataSourceServer.instance().peekName(ii);
          loadMeasurementStream(new ByteArrayInputStream( ( (lordano.io.TransmissionData) data).getData()), name);
        }
      }
    }
  }

  /**
   * openMeasurementFile
   * Opens and loads a measurement file
   * 1. ask the user to select a measurement file of a given format
   * 2. starts a loader thread that parses the file and displays the spectra
   */
  private void openMeasurementFile(int fileType) {
    int selectedFormat = 1;
    String mesDirJ = "";
    File dataFile = null;
    // get directory from cache
    mesDirJ = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "mes_dir");
    if (mesDirJ == null) { /* set to default position: i_data directory */
      TFProperties config = TFPropMgr.instance().getConfig(null);
      mesDirJ = System.getProperty("user.dir") + File.separator +
          config.getProperty(TFProperties.MEASUREMENT_SOURCE_URL, false).getValue();
    }
    String dialogMessage = "Load Measurement File";
    if (fileType >= 0) {
      dialogMessage = "Load " + FileReaderUtil.FileType[fileType] + " Mes File";
    }

    // get name of file to load
    dataFile = Handler.instance().getFile(mesDirJ, dialogMessage, null);
    if (dataFile == null)
      return;
    // fire button to load data
    loadMeasurementFile(dataFile, fileType);
  }

  /**
   * saveCalculationData
   */
  private void saveCalculationData(ElliSpectrum[] spectra) {
    Cache.ResultsSet set = (Cache.ResultsSet)CacheMgr.instance().getCurrentCache().getRecord(Cache.CALCULATION,
        ( String)spectra[0].getAttributes().getValue( ElliSpectrum.SpecAttribution.SPECTRUM_NAME ));
    CalculationDataFileWriter writer = new CalculationDataFileWriter(set);
    String[] msg = new String[1];
    if ( writer.writeData()){
        msg[0] = "All Calculation data is saved successfully";
        Handler.instance().popMessage( msg, "Data Saved", "info");
    } else {
        msg[0] = "There was a problem saving data- check the log";
        Handler.instance().popMessage( msg, "Data NOT Saved", "warning");
        logger.warn("Calculation data was not saved");
    }
  }

  /**
   * exportResults:
   */
  public void exportResults() {

    // retrieve data for curent measurement
    Cache cache = CacheMgr.instance().getCurrentCache();
    ElliSpectrum[] spectra = m_model.getSpectra();
    if (spectra == null || cache.getRecord(Cache.CALCULATION,
      ( String)spectra[0].getAttributes().getValue( ElliSpectrum.SpecAttribution.SPECTRUM_NAME ) )== null ){
      // no data to save
      String[] msg = new String[2];
      msg[0] = "No Calculated results that corresponding to current measured data is available";
      msg[1] = "Please do calculations first or re-load the measured data that was used in calculations ";
      Handler.instance().popMessage(msg, "No data", "warning");
      return;
    }
    if( Handler.instance().checkRegMessage() == false )
        return;
    // check if spectra are bil type - need to save original BIL file
    if ( spectra[0].getID().equals("bil") ){
       String[] msg = new String[5];
       msg[0] = "Would like to update original BIL measurement file";
       msg[1] = "With calculated data. No calculated parameters will be saved,";
       msg[2] = "But you will be able import dataset back in the BIL software";
       msg[3] = "Alternatively, you can save data and calculated parameters in a";
       msg[4] = "Separate text file";
       String[] options = { "Update BIL file", "New File" };
       int option = Handler.instance().popOptionDialog(msg, "BIL Data Save Options",
         "info", options, options[0] );
       if ( option == 0 ){
           boolean status = BilFileExport.ExportBilFile( ((Cache.ResultsSet)cache.getRecord(Cache.CALCULATION,
         ( String)spectra[0].getAttributes().getValue( ElliSpectrum.SpecAttribution.SPECTRUM_NAME ) )).getModelData());
           if ( !status ){
               msg = new String[3];
               msg[0] = "Unable to update original BIL data";
               msg[1] = "Would you like to save to a separate data file?";
               options = new String[2];
               options[0] = "Save";
               options[1] = "Cancel";
               option = Handler.instance().popOptionDialog(msg,"Save option", "warning", options, options[0] );
               if ( option == 0 )
                   this.saveCalculationData(spectra);
           }
           return;
       }
    }

    // store data to a file
    this.saveCalculationData( spectra );

  }

  /**
   *  loadCalcResults
   */
  private void loadCalcResults() {
    CalculationDataFileReader reader = new
        CalculationDataFileReader();
    String name = null;
    try {
      name = reader.readData();
      if (StringUtils.isNotBlank(name)) {
        Cache.ResultsSet set = (Cache.ResultsSet) CacheMgr.instance().
            getCurrentCache().getRecord(Cache.CALCULATION, name);
        this.m_model.setSpectra(set.getMeasdata());
        this.m_paramPanel.setData(set.getFilmstack());
        this.setFilmstack(set.getFilmstack());
        getMseLabel().setText("MSE= " + UtilsLeo.trimDoubleToString(Math.sqrt(set.getChi()), 3));
        // display comparison data
        CompareDataCntl.instance().setMainWindowVersion(true);
        CompareDataCntl.instance().clearChartsData();
        CompareDataCntl.instance().setMesPanel(getMeasurementPanel());
        getMeasurementPanel( ).removeAllCharts();
        CompareDataCntl.instance().addCompareSpectra(set, "",
            1);
      }
    }
    catch (FileReadException fe) {
      logger.error("Problem reading calculation results data", fe);
      String[] msgs = fe.getMessageDescription();
      String[] outMsg = new String[ 1+msgs.length];
      outMsg[0] = "There was a problem reading calculation data results";
      System.arraycopy( msgs, 0, outMsg, 1, msgs.length );
      Handler.instance().popMessage(outMsg, "Problem reading calculation data", "error");
    }
    catch (Throwable e) {
      logger.error("Problem reading and dispaying calculation results", e);
      String[] msgs = new String[2];
      msgs[0] = "There was a problem reading calculation results data";
      msgs[1] = e.getMessage();
      Handler.instance().popMessage(msgs, "Problem reeading the message", "error");
    }

  }

  /**
   *  saveMeasurement
   *  a. check if there is data to save
   *  b. check if all ID data input
   *  c. prepare parameter and save to store
   */
  private void saveMeasurement() {
    // a.
    ElliSpectrum[] list = m_model.getSpectra();
    if (list == null) {
      String[] msg = {
          "No measurement data is available",
          "Save operation can not be completed"};
      Handler.instance().popMessage(msg, "No Measured data", "warning");
      return;
    }
    // b.
    if (id_panel.validateInput() == false) {
      String[] msg = {
          "Measurement ID info is missing",
          "Please review and correct data in MeasurementID panel",
          "And try saving again"};
      Handler.instance().popMessage(msg, "Measurement ID missing", "warning");
      return;
    }
    String info = id_panel.getXMLProperties();
    ArrayList al = new ArrayList();
    al.add(list);
    // create Data record
    MeasurementData data = new MeasurementData(al, info);
    int status = DbManager.instance().saveItem("Measurement", id_panel.getID(),
                                               data, id_panel.getComment());
    // The commit runs only when the save returned 0, and only a 0 after both steps counts as
    // success.
    if (status == 0)
      status = DbManager.instance().commit("Measurement");
    if (status == 0) {
      String[] msg = {
          "Measurement was saved successfully"};
      Handler.instance().popMessage(msg, "Saved successfully", "info");
    }
    else {
      String[] msg = {
          "There was a problem during saving the measurement",
          "Saving operation was aborted",
          "Please check log for details"};
      Handler.instance().popMessage(msg, "Problem saving measurement", "error");

    }

  }

  /**
   * editLayer
   * -1 edits the substrate, 20000 the ambient, other values a layer
   */
  private void editLayer(int layerN) {

    if (layerN == -1) {
      MaterialCreator dlg = new MaterialCreator(this, true);
      dlg.setMaterial(this.m_flm.getSubstrate());
      dlg.setVisible(true);
      if (dlg != null && dlg.isDisplayable()) {
        Material mt = dlg.getMaterial();
        m_flm.setSubstrate(mt);
        m_flm.scaleWavelengthRange();
        m_flmPanel.setFilmstack(m_flm);
        dlg.dispose();
      }
    }
    else if (layerN == 20000) {
      MaterialCreator dlg = new MaterialCreator(this, true);
      dlg.setMaterial(this.m_flm.getAmbient());
      dlg.setVisible(true);
      if (dlg != null && dlg.isDisplayable()) {
        Material amb = dlg.getMaterial();
        m_flm.setAmbient(amb);
        m_flm.scaleWavelengthRange();
        m_flmPanel.setFilmstack(m_flm);
        dlg.dispose();
      }
    }
    else {
      LayerCreator dlg = new LayerCreator(this, true);
      dlg.setLayer(m_flm.getLayer(layerN - 1));
      dlg.show();
      if (dlg != null && dlg.isDisplayable()) {
        // check for link parameters- if yes. make sure they are ok after edit
        if ( LinkHelper.restoreLinks( m_flm, dlg.getLayer(), layerN - 1 ) == false ){
            m_flm.changeLayer(layerN - 1, dlg.getLayer());
        }
        m_flm.scaleWavelengthRange();
        m_flmPanel.setFilmstack(m_flm);
        dlg.dispose();
      }
    }
    // remove cache panels
    MaterialLayerCtrl.kill();
    m_paramPanel.setData(m_flm);
  }

  /**
   *  editFilmstack
   */
  private void editFilmstack() {
    if (m_flm == null)
      return;
    FilmstackEditorDialog dialog = new FilmstackEditorDialog(this, true);
    dialog.setFilmStack(m_flm);
    dialog.setVisible(true);
    if (dialog == null || dialog.isDisplayable() == false)
      return;
    m_flm = dialog.getFilmstack();
    m_flmPanel.setFilmstack(m_flm);
    dialog.dispose();
    return;
  }

  /**
   * insertLayerFromLibrary
   * 1. call filterd LoadDialog to load a Material from library
   * 2. add the layer at the top if the flag isTop is true, otherwise- insert it
   */
  private void insertLayerFromLibrary(boolean isTop) {
    LoadDialog dlg = new LoadDialog(this, true);
    dlg.initList("Material", null);
    dlg.setVisible(true);
    if (dlg == null || dlg.isDisplayable() == false)
      return;
    Material mt = (Material) dlg.getSelectedElement(); /* from library */
    if (mt != null && isMaterialAllowed(mt))
      insertLayer(mt, isTop);
    dlg.dispose();
    return;
  }

  /**
   * insertLayer
   * 1. propagates the call to a MainFilmstackPanel class
   * 2. if the flag isTop true - add at top
   */
  private void insertLayer(Material mt, boolean isTop) {
    m_flmPanel.insertLayer(mt, isTop);
    m_flm = m_flmPanel.getFilmstack();
    return;
  }

  /**
   * removeLayer
   */
  private void removeLayer() {
    m_flmPanel.removeLayer();
    m_flm = m_flmPanel.getFilmstack();
    return;
  }

  /**
   * Only the two calibration commands create a calibrator; any other string returns at once. The
   * charts are cleared before the data check, so an empty or null calibration list leaves the
   * measurement panel blank.
   */
  private void openCalibrationReview(String action) {
    Calibrator calibrator = null;
    String lbl = "";
    if (action.equals("calibration_reflectance")) {
      calibrator = new CalibrationReflectance(true);
      lbl = ElliDerivConstants.R_LBL;
    }
    else if (action.equals("calibration_transmittance")) {
      calibrator = new CalibrationTransmittance(true);
      lbl = ElliDerivConstants.T_LBL;
    }
    if (calibrator == null)
      return;
    java.util.List list = calibrator.getCalibrationData();
    m_measPanel.removeAllCharts();
    if (list == null || list.isEmpty()) {
      return;
    }
    CompareDataCntl.instance().setMainWindowVersion(true);
    CompareDataCntl.instance().setMesPanel(m_measPanel);
    CompareDataCntl.instance().addCompareSpectra(list,
                                                 lbl,
                                                 9);
  }

  /**
   * calculate
   * 1. check if data available. IF NO- exit
   * 2. prepare the calculation dialog and show it
   */
  private void calculate() {
    ElliSpectrum[] list = m_model.getSpectra();
    if (list == null) {
      String[] msg = new String[2];
      msg[0] = "No Data -- Cannot Start Optimization";
      msg[1] = "Please Load Measured data";
      Handler.instance().popMessage(msg, "", "warning");
      return;
    }
    try {
      // single instance for calculation dialog
      if (m_calcDialog == null) {
        m_calcDialog = new CalculationDialog();
      }
      m_calcDialog.setData(m_flm, list);
    }
    catch (LordaNoException tfce) {
      Handler.instance().popMessage(new String[] {tfce.getMsg(), tfce.getInfo()},
                                    "Cannot Start Optimization", "warning");
      return;
    }
    try {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      m_calcDialog.dryRun();
      setCursor(Cursor.getDefaultCursor());
    }
    catch (Exception ace) {
      setCursor(Cursor.getDefaultCursor());
      logger.error("Exception preparing Calculation", ace);
    }
    m_calcDialog.setTFHandler(this);
    m_calcDialog.setVisible(true);
    return;
  }

  /**
   * called by class that did the calculation
   * displays the results and the MSE
   */
  public void updateCalculationCallBack(Cache.ResultsSet set) {

    if (set != null) {
      // update display
      CompareDataCntl.instance().setMainWindowVersion(true);
      CompareDataCntl.instance().clearChartsData();
      CompareDataCntl.instance().setMesPanel(this.m_measPanel);
      m_measPanel.removeAllCharts();
      CompareDataCntl.instance().addCompareSpectra(set, "",
          1);
      if (m_model != null) {
        m_model.fireTableDataChanged();
      }
      if (set.getChi() >= 0)
        lbl_mse.setText("MSE= " +
                        UtilsLeo.trimDoubleToString(Math.sqrt(set.getChi()), 3));
    }
  }

  /**
   * applyParameterOffsets
   */
  private void applyParameterOffsets(Element offsets) {
    List params = offsets.getChildren("parameter");
    try {
      if (params.isEmpty() == false) {
        Iterator it = params.iterator();
        while (it.hasNext()) {
          Parameter param = null;
          Element pinfo = (Element) it.next();
          String pName = pinfo.getChildTextTrim("name");
          if ( (param = this.m_flm.getParameterByName(pName, true)) != null) {
            double v = param.getDisplayValueNumber();
            double offset = 0.0;
            offset = UtilsLeo.stringToDouble(pinfo.getChildTextTrim("offset"));
            if (offset != 0)
              param.setValue(v - offset);
          }
        }
      }
    }
    catch (Exception nfe) {
      String[] msgs = {
          "There was a problem with one of parameter offset",
          "It was not recognized as a number ",
          "Invalid offset was ignored",
          "Please correct the offset values"};
      Handler.instance().popMessage(msgs, "Parameters Offset invalid", "warning");
    }
  }

  /**
   * updateCalculatedFilmstack
   * 1. get Offset values
   * 2. apply offsets to the filmstack and update filmstack internally and on th GUI
   * 3. set offsets to m_paramPanel to display
   */
  public void updateCalculatedFilmstack(FilmStack flm) {
    this.m_flm = flm;
    // offsets
    Element offsets = m_paramPanel.getOffsets();
    // apply before updating GUI
    applyParameterOffsets(offsets);
    m_flmPanel.setFilmstack(m_flm);
    m_paramPanel.setData(this.m_flm);
    m_paramPanel.setOffsets(offsets);
    return;
  }

  /**
   * True when at least one spectrum has a calculation parameter or a variable offset parameter. An
   * empty array gives false.
   */
  private boolean needsCalculation(ElliSpectrum[] list) {
    boolean needs = false;
    for (int i = 0; i < list.length; i++) {
      if ( list[i].hasCalculationParameter() || list[i].hasVariableOffsetParameter() ) {
        needs = true;
        break;
      }
    }
    return needs;
  }

  /**
   * 2.1 calculate
   * Controls calculation progress
   */
  private void startDirectCalculation() {
    String[] msg = new String[2];
    ElliSpectrum[] list = m_model.getSpectra();
    if (list == null) {
      msg[0] = "No Data -- Cannot Start Calculation";
      msg[1] = "Please Load Measured data";
      Handler.instance().popMessage(msg, "NO Data", "warning");
      return;
    }
    // check if calculation or variable offset parameters present
    if (m_flm.hasCalcParameters() == false && needsCalculation(list) == false) {
      msg[0] = "No Calculation Parameters Selected";
      msg[1] = "Please Select Parameters and try again";
      Handler.instance().popMessage(msg, "No calculation parameters ", "warning");
      return;
    }
    // start Thread
    try {
      Thread dc = new Thread(new DirectCalculationRunner(this, false, true),
                             "direct_calc_thread");
      dc.start();
    }
    catch (Exception e) {
      logger.error("Problem in direct calculation thread", e);
    }
  }

  /**
   * 2. open Simulation dialog
   */
  private void openSimulation() {
    if (this.m_simDialog != null && m_simDialog.isDisplayable()) {
      this.m_simDialog.toFront();
      return;
    }
    m_simDialog = new SimulationDialog();
    m_simDialog.setFilmStack(this.m_flm);
    m_simDialog.setVisible(true);
  }

  /**
   * 3. open ErrorEstimation Dialog
   */
  private void openErrorEstimation() {
    ErrorEstDialog dialog = new ErrorEstDialog(this);
    dialog.setFilmStack(this.m_flm);
    dialog.setVisible(true);
    return;
  }

  /**
   * Runs the quick-fit simulation on the calling thread. Its results set is shown through
   * CompareDataCntl in the same way as calculation results.
   */
  private void runSimulation() {
    ElliSpectrum[] spectra = this.m_model.getSpectra();
    if (spectra == null) {
      String[] msg = new String[2];
      msg[0] = "No measured data is available";
      msg[1] = "Please load the data and try again";
      Handler.instance().popMessage(msg, "No measured data", "warning");
      return;
    }
    QuickFitSimulation qfs = new QuickFitSimulation(spectra, this.m_flm);
    Cache.ResultsSet set = qfs.simulateData();
    // dispaly data
    CompareDataCntl.instance().setMainWindowVersion(true);
    CompareDataCntl.instance().clearChartsData();
    CompareDataCntl.instance().setMesPanel(m_measPanel);
    m_measPanel.removeAllCharts();
    CompareDataCntl.instance().addCompareSpectra(set, "",
        1);
  }

  /**
   * 4. runSignalMonitor
   * 1. get Wavelength vector from MeasManager
   * 2. open a dialog
   * 3. run thread to monitor data
   */
  private void runSignalMonitor() {
    // 1.
    double[] wl = MeasManager.instance().getWavelengths();
    // 2.
    SignalMonitorDialog dialog = new SignalMonitorDialog(UtilsLeo.getFrame(),
        false, wl);
    dialog.setVisible(true);
    // 3.
    SignalMonitorRunner runner = new SignalMonitorRunner(dialog);
    Thread tt = new Thread(runner, "Signal monitor thread");
    tt.start();
  }

  /*
   *  measurement runner class
   *  mode options: 0 - calibration only;
   *                1 - measurement only;
   *                3 - measurement and calculate
   */
  class MeasurementRunner
      implements Runnable {
    /**
     * Indexed by mode. Mode 0 shows "Calibration", mode 1 shows "Measurement", and mode 3 shows
     * "MeasurementRecipe"; index 2 is never selected by startMeasurement.
     */
    final String[] stageNames = {
        "Calibration", "Measurement", "Calculation", "MeasurementRecipe"};
    int mode;
    MeasurementRunner(int mode) {
      this.mode = mode;
    }

    /**
     * The status monitor is created once and then shared with MeasManager. Each run sets alive to
     * true and starts a new monitor thread, and sets alive to false when the run ends, which is
     * how that thread learns the run is over.
     */
    public void run() {
      // create/initialize status monitor
      if (m_statusMonitor == null) {
        m_statusMonitor = new StatusMonitor();
        MeasManager.instance().setStatusMonitor(m_statusMonitor);
      }
      // start monitor thread
      m_statusMonitor.alive = true;
      m_statusMonitor.state = stageNames[mode] + " started...";
      Thread st = new Thread(m_statusMonitor);
      st.setName("mes_monitor");
      st.start();
      boolean status = true;

      // Calibration uses the whole recipe document. A null or empty result list, or an exception,
      // counts as failure, and the user is told that calibration was aborted.
      if (mode == 0) {
        try {
          java.util.List list = MeasManager.instance().doCalibration(m_measRecipe);
          // check output- list should not be empty
          if (list == null || list.isEmpty()) {
            status = false;
          }
        }
        catch (Exception exc) {
          status = false;
          logger.error("Problem during calibration", exc);
        }
        if (status == false) {
          String[] msgs = {
              "Problem was encounted during calibration",
              "Calibration was aborted",
              "Please check log file for details"};
          Handler.instance().popMessage(msgs, "Calibration aborted", "warning");
        }
      }
      else if (mode == 1 || mode == 3) {
        runMeasurement(mode);
      }
      m_statusMonitor.alive = false;
    }

    /**
     * Measures with the recipe's <measurement> element. A null or empty spectrum, or an exception,
     * is only logged, and nothing on screen changes. On success, the table is replaced by a
     * one-spectrum array and charted. Mode 3 then starts the direct calculation, which runs on a
     * thread of its own.
     */
    void runMeasurement(int mode) {
      ElliSpectrum spectrum = null;
      boolean status = true;
      // call for measurement passing measurement recipe
      try {
        spectrum = MeasManager.instance().measureSpectrum(m_measRecipe.
            getRootElement().getChild("measurement"));
        if (spectrum == null || spectrum.getSize() == 0) {
          status = false;
        }
      }
      catch (Exception exc) {
        status = false;
        logger.error("Problem during measurement", exc);
      }
      if (status) {
        // include the spectrum into table
        ElliSpectrum[] list = new ElliSpectrum[1];
        list[0] = spectrum;
        // add spectra to model
        m_model.setSpectra(list);
        // dispaly data
        CompareDataCntl.instance().setMainWindowVersion(true);
        CompareDataCntl.instance().setMesPanel(m_measPanel);
        m_measPanel.removeAllCharts();
        CompareDataCntl.instance().addCompareSpectra(list, "measurement",
            2);

        if (mode == 3) { /* starts Calculation */
          m_statusMonitor.state = "Fitting data...";
          TFCompanion.this.startDirectCalculation();
        }
      }
    }
  }

  /**
   *  startMeasurement
   */
  private void startMeasurement() {
    if (this.m_measRecipe == null) {
      String[] msgs = {
          "Can NOT measure without recipe",
          "Please select and load Measurement recipe",
          "Before starting measurement",
          null};
      Handler.instance().popMessage(msgs, "No Measurement recipe", "warning");
      return;
    }
    // check if filmstack is the same as defined in the recipe
    Element mes_attribs = m_measRecipe.getRootElement().getChild("attributes");
    boolean checkCalibration = Boolean.valueOf(mes_attribs.getChildTextTrim(
        "calibration")).booleanValue();
    boolean noFlm = Boolean.valueOf(mes_attribs.getChildTextTrim("no_filmstack")).
        booleanValue();
    // For recipes that name a filmstack, a mismatch with the filmstack on screen needs a Yes to go
    // on; any other answer cancels.
    if (noFlm == false) {
      String flm_name = m_measRecipe.getRootElement().getChild("filmstack").
          getChildTextTrim("name");
      if (flm_name.equals(this.m_flmPanel.getFilmstack().getName()) == false) {
        String[] msgs = {
            "Current filmstack: " + m_flmPanel.getFilmstack().getName(),
            "Does NOT match the filmstack defined in the recipe:",
            "Expected filmstack is: " + flm_name,
            "Do you want to proceed?"};
        int res = Handler.instance().popConfirmDialog(msgs,
            "Filmstack mismatch", "YES_NO", JOptionPane.WARNING_MESSAGE);
        if (res != JOptionPane.YES_OPTION)
          return;
      }
    }
    if (checkCalibration) {
      String[] msgs = {
          "You have selected a calibration recipe",
          "Please place a calibration check sample",
          "On the measurement table before proceeding",
          "The check sample must match the filmstack defined in the recipe",
          "You will be guided through the calibration process"};
      Handler.instance().popMessage(msgs, "Calibration info", "info");
      // run calibration

      // creates runner for modal dialog
      // A new runner object is made for each thread, so a running thread keeps its own mode.
      mesRunner = new MeasurementRunner(0);
      Thread control_thread = new Thread(mesRunner);
      control_thread.setName("calibration");

      // start running
      control_thread.start();
    }
    else {
      int mode = 1;
      if (noFlm == false)
        mode = 3;
      // creates runner for modal dialog
      mesRunner = new MeasurementRunner(mode);
      Thread control_thread = new Thread(mesRunner);
      control_thread.setName("measurement");

      // start running
      control_thread.start();
    }
  }

  /**
   * Takes the recipe's filmstack as the current one and then sets its offsets on the parameter
   * panel. The offsets go in after setData, so the offsets the panel shows are the ones from the
   * recipe.
   */
  private void applyCalcRecipe(CalcRecipeData recipe) {
    this.m_flm = recipe.getFilmstack();
    m_flmPanel.setFilmstack(m_flm);
    m_paramPanel.setData(m_flm);
    Element offsetsList = recipe.getOffsetsData();
    m_paramPanel.setOffsets(offsetsList);
  }

  /**
   *  loadMeasurementRecipe
   */
  private void loadMeasurementRecipe() {
    ArrayList msg = null;
    // 1. get measurement recipe
    String recipeName = this.m_spm.getLatestRecord();
    String recipeXml = (String)DbManager.instance().getItem(
       "Measurement_recipe", recipeName );
    // build recipe tree
    SAXBuilder builder = new SAXBuilder(false);
    try {
      m_measRecipe = builder.build(new StringReader(recipeXml));
    }
    catch (Exception e) {
      logger.error("Problem loading or parsing measurement recipe", e);
      String[] msgs = {
          "There is a problem loading and parsing measurement recipe",
          "The recipe record maybe corrupted- please check the log file",
          "You may need to create a new recipe"};
      Handler.instance().popMessage(msgs, "Problem loading recipe", "warning");
      return;
    }
    // check if no-filmstack is true
    try {
      Element mes_attribs = m_measRecipe.getRootElement().getChild("attributes");
      boolean noFlm = Boolean.valueOf(mes_attribs.getChildTextTrim(
          "no_filmstack")).booleanValue();
      // A recipe flagged no_filmstack leaves the current filmstack and the display untouched.
      if ( noFlm )
        return;
      Material sub = null;
      Element flmElement = m_measRecipe.getRootElement().getChild("filmstack");
      String flm_name = flmElement.getChildTextTrim("name");
      FilmStack flm = (FilmStack) DbManager.instance().getItem("Filmstack",
          flm_name);
      // The filmstack is looked up by the name in the recipe. A missing one stops the load with a
      // warning, and the current filmstack is kept.
      if (flm == null) {
        String[] msgs = {
            "Filmstack defined in selected recipe is invalide",
            "Please check the recipe and verify the filmstack"};
        Handler.instance().popMessage(msgs, "Problem loading filmstack", "warning");
        return;
      }
      m_flm = flm;
       // modify parameter properties
       Element calc = flmElement.getChild( "calc_parameter");
       if ( calc != null ){
           List pList = calc.getChildren( "name");
           if ( pList != null && pList.isEmpty() == false ){
              Iterator it = pList.iterator();
              while ( it.hasNext()){
                Element p_element = (Element)it.next();
                String tmp = p_element.getTextTrim();
                Parameter param = m_flm.getParameterByName( tmp, true );
                if ( param != null )
                   param.setCalculate( true );
              }
           }
       }
       // display
         Element disp = flmElement.getChild( "display_parameter");
         if ( disp != null ){
             List pList = disp.getChildren( "name");
             if ( pList != null && pList.isEmpty() == false ){
                Iterator it = pList.iterator();
                while ( it.hasNext()){
                  Element p_element = (Element)it.next();
                  String tmp = p_element.getTextTrim();
                  Parameter param = m_flm.getParameterByName( tmp, true );
                  if ( param != null )
                    param.setDisplayed( true );
                }
             }
         }
    }
    catch (Exception e) {
      logger.error("Problem parsing measurement recipe", e);
      String[] msgs = {
          "Problem parsing measurement recipe",
          "The problem appears to be related to the filmstack",
          "Please check thye log file for details"};
      Handler.instance().popMessage(msgs, "Problem parsing Recipe", "error");
      return;
    }
    // set it to display
    m_flmPanel.setFilmstack(m_flm);
    m_paramPanel.setData(m_flm);
  }

  /**
   *  openBatchPrepare
   */
  private void openBatchPrepare() {
    if (this.m_batchPrepDialog != null &&
        m_batchPrepDialog.isDisplayable()) {
      this.m_batchPrepDialog.toFront();
      return;
    }
    m_batchPrepDialog = new BatchPrepareDialog();
    m_batchPrepDialog.setVisible(true);
  }

  /**
   * display compare data page
   */
  private void startCompareDataCenter2() {
    CompareDataCntl.instance().startCompareDataCenter();
  }

  /**
   * openProperties
   */
  private void openProperties() {
    PropertiesDialog dlg = new PropertiesDialog(this, true);
    dlg.setVisible(true);
    if (null != dlg)
      dlg.dispose();
  }

  /**
   * openLibrary
   */
  private void openLibrary() {
    LibraryDialog ldlg = new LibraryDialog(this);
    ldlg.setVisible(true);

  }

  /**
   * Returns false for a material type that ConfigurationManager does not permit, and shows the
   * upgrade warning itself, so callers just return.
   */
  protected boolean isMaterialAllowed( Material m ){
      boolean status = true;
      // check if the material type is permitted in this version of software
      if ( ConfigurationManager.instance().isPermittedMaterialType(m) == false ){
        String[] msgs = { "Material type - " + m.getMaterialType(),
            "Is not supported in this version of the program",
            "You need to upgrade to Advanced version",
            "To use this material type"};
        status = false;
        Handler.instance().popMessage( msgs, "Version needs upgrade", "warning");
      }
      return status;
  }

  /**
   *  openMaterialCreator
   */
  private void openMaterialCreator() {
    MaterialCreator dlg = new MaterialCreator(this, true);
    String[] keys = DbManager.instance().getItems("Material", null);
    if (keys != null)
      Arrays.sort(keys);
    String dlgMsg = "Please select the Material";
    String mName = (String) SelectionOptionPane.showSingleDialog(
        "Material Target", new String[] {
        dlgMsg}, keys);
    if (mName == null)
      return;
    Material mTarget = (Material) DbManager.instance().getItem(
        "Material", mName);
    if ( isMaterialAllowed( mTarget ) == false )
        return;
    dlg.setMaterial(mTarget);
    dlg.setVisible(true);
    if (dlg == null || dlg.isDisplayable() == false)
      return;
    dlg.dispose();
    return;
  }

  /**
   * Uses a clone of the selected history entry, so later edits to m_flm work on that copy rather
   * than on the entry itself.
   */
  private void loadCachedFilmstack() {
    CachedFilmstackDialog dlg = new CachedFilmstackDialog(this);
    dlg.setVisible(true);
    if (dlg == null || dlg.isDisplayable() == false) {
      return;
    }
    try {
      m_flm = (FilmStack) dlg.getSelectedFilmstack().clone();
    }
    catch (CloneNotSupportedException ex) {
      logger.error("This should never happen", ex);
    }
    m_flmPanel.setFilmstack(m_flm);
    m_paramPanel.setData(m_flm);
    dlg = null;
  }

  /**
   * The wizard gets the current filmstack and opens on page 1, centred.
   */
  private void openPseWizard() {
    PseWizardDialog dlg = new PseWizardDialog(this, true);
    dlg.setFilmstack(this.m_flm);
    dlg.initPage(1);
    UtilsLeo.centerDialog(dlg);
    dlg.setVisible(true);

  }

  /**
   * openPseBatch:
   */
  private void openPseBatch() {
    PseWizardCntl.instance().setFilmstack(m_flm);
    PseBatchDialog bdlg = new PseBatchDialog(this, true);
    UtilsLeo.centerDialog(bdlg);
    bdlg.setVisible(true);
  }

  /**
   * openImageReview
   */
  private void openImageReview() {
    if (this.m_imageDialog != null &&
        this.m_imageDialog.isDisplayable()) {
      m_imageDialog.toFront();
      return;
    }
    m_imageDialog = new ImageReviewDialog();
    m_imageDialog.setFilmstack(this.m_flm);
    m_imageDialog.setTFCReference(this);
    m_imageDialog.show();
  }

  /**
   * start multi experiment
   */
  private void openMultiExperiment() {
    if (this.m_multiDialog != null &&
        m_multiDialog.isDisplayable()) {
      this.m_multiDialog.toFront();
      return;
    }
    m_multiDialog = new MultiExperimentDialog();
    m_multiDialog.setVisible(true);
  }

  private void showAboutDialog() {
    AboutTFDialog dlg = new AboutTFDialog( this, true );
    dlg.setVisible(true);
    dlg.dispose();
    dlg = null;
  }

  /**
   * A non-silent update check runs on its own thread with the current registration and evaluation
   * flags. The start-up check in main runs in background mode through the thread pool instead.
   */
  private void checkUpdatesNow() {
    UpdateRunner rr = new UpdateRunner();
    rr.setSilent( false );
    rr.setRegistrationStatus( Handler.instance().isRegisted(),
                              Handler.instance().isEvaluation() );
    Thread tr = new Thread( rr );
    logger.info("Start Update");
    tr.start();
  }

  private void openUpdateDialog() {
    UpdateDialog dlg = new UpdateDialog( UtilsLeo.getJFrame(), true );
    dlg.envokeSettingsSetup();
    dlg.setVisible( true );
    // Settings are saved only when the modal dialog was hidden by OK; Cancel disposes it.
    if ( dlg.isDisplayable() ){
      dlg.saveSettings();
      dlg.dispose();
    }
    dlg = null;
  }

  /**
   * openRegistration
   */
  private void openRegistration() {
    RegistrationDialog dlg = new RegistrationDialog(this, true);
    dlg.setVisible(true);

  }

  /**
   * Uses the registry manager that main assigned to m_regManager.
   */
  private void openModifyPassword() {
    ModifyPasswordDialog dlg = new ModifyPasswordDialog(this, true);
    dlg.setRegistration(this.m_regManager);
    dlg.setVisible(true);
  }

  /**
   * A success message is shown only when activation succeeds; a failure shows nothing here.
   */
  private void activateHardwareKey() {
    if (m_regManager.activateHdwKey()) {
      String[] msg = {
          "Activation was successful",
          "Please close and restart the application",
          "For changes to take effect"};
      Handler.instance().popMessage(msg, "Activation completed",
                                    "info");
    }
  }

  /**
   * Runs only when the user picks "Upgrade License" (index 0). It calls
   * RegistryManager.instance(), the same object main stores in m_regManager.
   */
  private void upgradeLicense() {
    String[] msg = {
        "You have selected the Hardware key license upgrade option",
        "In order complete upgrade - you need to have:",
        "1. Hardware key installed ",
        "2. Software License key provided by Acme Software",
        "Do you want to proceed ?"};
    String[] options = {
        "Upgrade License", "Cancel"};
    int option = Handler.instance().popOptionDialog(msg,
        "License Upgrade", "info", options, options[0]);
    if (option == 0) {
      if (RegistryManager.instance().upgradeHdwLicense()) {
        String[] m = {
            "Upgrade is successfully completed",
            "Please restart the software"};
        Handler.instance().popMessage(m, "Upgrade completed",
                                      "info");
      }
      else {
        String[] m = {
            "There was problem during upgrade",
            "Please check the Hardware key installed",
            "And the license file is located in init directory"};
        Handler.instance().popMessage(m, "Upgrade failed",
                                      "warning");
      }
    }
  }

  /**
   * On success, the subscription date is read back and formatted with the default locale's date
   * format. A missing date gets its own warning, apart from the failure message.
   */
  private void updateSubscription() {
    Date out = null;
    if (m_regManager.updateSubscription()) {
      out = m_regManager.getSubscriptionDate();
      if (out != null) {
        String[] m = {
            "Subscription is updated successfully",
            "Annual subscription starting date is",
            DateFormat.getDateInstance().format(out)};
        Handler.instance().popMessage(m, "Update completed",
                                      "info");
      }
      else {
        String[] m = {
            "Problem reading back substription information",
            "Please try to restart the program",
            "If the problem persist- please contact Acme Software"};
        Handler.instance().popMessage(m, "Read back problem",
                                      "warning");
      }
    }
    else {
      String[] msg = {
          "Subsription update failed",
          "Please fix the problem indicated in the messages",
          "And try again",
          "If the problem persist- please contact Acme Software"};
      Handler.instance().popMessage(msg, "Update failed",
                                    "error");
    }

  }

  /**
   * openRecipeDialog:
   */
  private void openRecipeDialog() {
    RecipeDialog dialog = new RecipeDialog(this, true);
    dialog.m_flmPanel.setFilmstack(m_flm);
    dialog.setVisible(true);
  }

  /**
   * The URL is set statically on BrowserLauncher before the launcher thread starts. A failure is
   * only logged.
   */
  private void openUrl(String url) {
    BrowserLauncher bl = new BrowserLauncher();
    try {
      BrowserLauncher.setURL(url);
      Thread launchTr = new Thread(bl, "BrowserOpener");
      launchTr.start();
    }
    catch (Exception ex) {
      logger.error("Problem launching browser", ex);
    }
  }

  /**
   * main:
   */
  public static void main(String[] arg) {

    // set Look and Feel
    Handler.instance().setLookFeel();
    // configure log file
    Handler.instance().configureLog();
    // create splash screen
    SplashScreen splash = new SplashScreen(new Frame());
    // show window
    SwingUtilities.invokeLater(new Runnable() {
      // The splash reference is copied into a final field by an instance initializer, and the
      // splash is shown on the event thread.
      private final SplashScreen splash_;
      {
        splash_ = splash;
      }

      public void run() {
        splash_.setVisible(true);
      }
    });

    //check for main application
    TFCMain app = new TFCMain(); splash.setText("Checking java version");
    splash.setMaximum(5);
    boolean onLinux = SystemUtils.IS_OS_LINUX;
    // An unsupported Java version shows an error and exits with status 0. On Linux the splash is
    // sent back first so the message is not hidden behind it.
    if (app.isJavaVersionValid() == false) {
      if (onLinux)
        splash.toBack();
      String[] msg = {
          "The Java version that is used to start this application: " +
          SystemUtils.JAVA_VERSION,
          "Is NOT supported - software may not function properly",
          "Please update java version to 1.4.2 or 1.5",
          "After the java version is updated - please check ",
          "FAQ at http://www.acme.example/html/FaqTutorials.htm",
          "For instruction on how to change the java version used in application",
          "Without re-installing of software",
          "Software will now exit"};
      Handler.instance().popMessage(msg, "Old Java version", "error");
      System.exit(0);
    }

    splash.setValue(1);
    boolean reg_pass = false;
    boolean passed_n_pass = false;
    RegistryManager manager = RegistryManager.instance();
    splash.setText("Checking registration... it may take few seconds");
    // A registration that is found marks the copy as registered. When the registration has a
    // password, the modal password dialog must authenticate; an unauthenticated answer from a
    // dialog that is still displayable ends the program.
    if (manager.checkRegistration()) {
      Registration reg = manager.getRegistry();
      boolean eval = reg.isEvaluation();
      Handler.instance().setRegisted(true);
      Handler.instance().setRegistry(reg);
      splash.setText("Registration is found...");
      splash.setValue(2);
      if (reg.isPasswordEnabled()) {
        PasswordEnterDialog dlg = new
            PasswordEnterDialog(UtilsLeo.getFrame(), true, manager);
        dlg.setVisible(true);
        splash.setText("Waiting for password...");
        if (dlg != null && dlg.isDisplayable()) {
          if (dlg.isAuthenticated())
            passed_n_pass = true;
          else {
            if (onLinux)
              splash.toBack();
            String[] msg = {
                "This software is password protected",
                "If you forgotten the Password, please try 'Recover password'",
                "The program will exit now. Try Again"};
            Handler.instance().popMessage(msg, "Password Dialog Dismissed",
                                          "error");
            dlg.dispose();
            System.exit(0);
          }
        }
      }

      /*
       * Checks if subscription matches the software version
       */

      splash.setText("Checking subscription...");
      splash.setValue(3);
      // A subscription that does not match this version downgrades the run to an unregistered
      // evaluation. Otherwise the evaluation flag is taken from the registration.
      if (manager.isVersionMatchSubscription() == false) {
        if (onLinux)
          splash.toBack();
        String[] msgs = {
            "We are sorry - there is a problem",
            "Maintainance subscription is missing or does not match",
            "The currently used software version - please contact Acme Software",
            "Temporarily, software will work in Evaluation mode"
        };
        Handler.instance().popMessage(msgs, "Subscription problem", "warning");
        if (onLinux)
          splash.toFront();
        Handler.instance().setRegisted(false);
        Handler.instance().setEvaluation(true);
      }
      else {
        Handler.instance().setEvaluation(eval);
      }
    }
    else {
      logger.info("This is evaluation copy: show a message");
      Handler.instance().setRegisted(false);
      Handler.instance().setEvaluation(true);
      if (onLinux)
        splash.toBack();
      String[] mes = {
          "This Copy of TFCompanion is NOT Registered",
          "Program will Work in Evaluation Mode",
          "Please Note that Evaluation is time limited",
          "Also Saving and Printing of the Results/Data",
          "Is disabled. After you Purchase TFCompanion",
          "You be Able Register and Receive a License Key",
          "That will Unlock Full Functionality",
          "For Info Please Contact info@acme.example"};
      Handler.instance().popMessage(mes, "Copy is NOT Registered", "warning");
      if (onLinux)
        splash.toFront();

    }
    // Only evaluation runs check the evaluation key. Registered runs count as valid.
    boolean validStatus = false;
    if (Handler.instance().isEvaluation()) {
      splash.setValue(3);
      splash.setText("Checking evaluation key...");
      validStatus = new EvaluationManager().checkIfValid();
    }
    else {
      validStatus = true;
    }

    if (validStatus) {
      // create main window
      logger.info("Entering TFCompanion");
      splash.setText("Waiting for application login...");
      // login
      LoginDialog loginPage = new LoginDialog();
      if (onLinux)
        splash.toBack();
      // A failed or cancelled login ends the program.
      boolean passLogin = loginPage.login();
      if (passLogin)
        logger.info("Login successfully");
      else {
        logger.info("Problem Logging");
        if (onLinux)
          splash.toBack();
        String[] msgs = {
            "Login was canceled or failed",
            "Application will be aborted"};
        Handler.instance().popMessage(msgs, "Failed Login", "warning");
        System.exit(0);
      }
      if (onLinux)
        splash.toFront();
      if ( ConfigurationManager.instance().getOperationType() == ConfigurationManager.INTEGRATED ){
	      // check launcher configuration
	      splash.setText("Checking configuration...");
	      LauncherConfigurator lc = new LauncherConfigurator( true );
	      // When runProcessing returns true, the configuration was changed, and the user may exit
	      // (index 0) or go on.
	      if (lc.runProcessing()) {
	        String[] msg = {
	            "Your application configuration was updated",
	            "You need to restart the application for changes to take effect",
	            "If you choose to continue without restart-" +
	            " it will be updated the next time you start application",
	            "Software may not be able to communicate with spectrometer and/or other hardware before restart"};
	        String[] options = {
	            "Exit Application", "Continue"
	        };
	        int option = Handler.instance().popOptionDialog(msg,
	            "Configuration Update", "warning", options, options[0]);
	        if (option == 0) {
	          System.exit(0);
	        }
	      }
      }
      splash.setText("Loading application...");
      splash.setValue(4);
      // app.doStart runs before the window is built, and the app then supplies the initial
      // filmstack.
      app.doStart();

      // start main
      TFCompanion tfcompanion = new TFCompanion();
      // Must come before init(), because createMenuBar calls m_regManager.isHdwDongle().
      tfcompanion.m_regManager = manager;
      tfcompanion.init();
      splash.setText("Opening main window...");
      splash.setValue(5);
      tfcompanion.m_flm = app.getFilmstack();
      tfcompanion.m_flmPanel.setFilmstack(tfcompanion.m_flm);
      // load session data
      splash.setText("Loading session data..");
      // Session data is loaded after the window exists and is saved again in
      // confirmAndCloseSession.
      Handler.instance().loadSessionData();
      // start memory monitor in Thread
      Thread mm = new MemoryMonitor(1 * 60 * 1000, manager);
      mm.setDaemon(true);
      mm.setPriority(Thread.MIN_PRIORITY);
      mm.start();
      // start main
      splash.setVisible(false);
      splash.dispose();
      tfcompanion.show();

      // check if reminder needed
      if ( Handler.instance().isRegisted() ){
	      logger.info("Checking subscription reminder");
	      // run reminder as a thread from the queue
	      ThreadPool.instance().addRequest( new Runnable(){
	      	private final RegistryManager regManager;
	      	{
	      		regManager = manager;
	      	}
	      	public void run(){
	      		 try {
	      		       Thread.currentThread();
	      		       Thread.sleep(2000);
	      		       regManager.needSubscriptionReminder();
	      		   }
	      		   catch (Exception ex) {
	      		       logger.error("Problem displaying reminder dialog", ex);
	      		   }
	      	}
	      });
        }
	  // The background update check is queued on the same thread pool that confirmAndCloseSession
	  // closes at exit.
	  try {
	      logger.info("Checking updates");
	      UpdateRunner upd_sub = new UpdateRunner();
	      upd_sub.setRegistrationStatus(Handler.instance().isRegisted(),
	                                    Handler.instance().isEvaluation());
	      upd_sub.setBackgroundCheck( );
	      ThreadPool.instance().addRequest(upd_sub);
	  }catch( Exception exc ){
		  logger.error("Problem searching for update",exc);
	  }

    }
    else {
      // not valid
      System.exit(0);
    }
  }

  /**
   * 17. class WindowCloser
   */
  class WindowCloser
      extends WindowAdapter {
    public void windowClosing(WindowEvent we) {
      logger.info("Window closing event");
      exitApplication();
    }
  }

  /**
   * 18. class menuAction
   */
  class menuAction
      implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      // The cast holds because only AbstractButton subclasses are given this listener, through
      // createMenuItem3 and createToolButton.
      String option = ( (AbstractButton) ev.getSource()).getActionCommand();

      // file
      if (option.equals("loadproject")) {
        loadProject();
      }
      else if (option.equals("saveproject")) {
        saveProject();
      }
      // save calculation recipe
      else if (option.equals("save_calc_recipe")) {
        saveCalcRecipe();
      }
      // filmstack
      else if (option.equals("loadfilmstack")) {
        loadFilmstack();
      }
      else if (option.equals("savefilmstack")) {
        saveFilmstack();
      }
      else if (option.equals("cachefilmstack")) { /* cache filmstack */
        // Adds the current filmstack to the cache history; the "filmstackhistory" command opens
        // the dialog that restores filmstacks from there.
        CacheMgr.instance().getCurrentCache().addFilmstackToHistory(m_flm);
      }
      else if (option.equals("renamefilmstack")) {
        renameFilmstack();
      }
      else if (option.equals("importdata")) { /* load meas file */
        // check if there is data from Data Server
        if ( DataSourceServer.instance().isAlive() &&
          DataSourceServer.instance().hasData()){
           String[] msgs = new String[3];
           msgs[0] = "There is measured data available on the Data Server";
           msgs[1] = "You can load the data from the File system or Data Server";
           msgs[2] = "Please select the data source you would like to use:";
           String[] options = new String[2];
           options[0] = "FileSystem";
           options[1] = "DataServer";
           int opt = Handler.instance().popOptionDialog(msgs,"Data Source selection",
             "info", options, options[1] );
           if ( opt == 1 ) /* from data server */{
              loadMeasurementFromDataServer();
           }
           else
              openMeasurementFile( -1 );
        }
        else
          openMeasurementFile( -1 );
      }
      else if (option.equals("exportdata")) {
        exportMeasurements();
      }
      else if (option.equals("savedata")) {
        saveMeasurement();
      }
      else if (option.equals("exportresults")) {
        exportResults();
      }
      else if (option.equals("importresults")) {
        TFCompanion.this.loadCalcResults();
      }
      else if (option.equals("exit")) {
        TFCompanion.this.exitApplication();
      }
      // filmstack
      else if (option.equals("editfilmstack")) {
        editFilmstack();
      }
      else if (option.equals("addlayer")) {
        insertLayerFromLibrary(true);
      }

      else if (option.equals("removelayer")) {
        removeLayer();
      }
      else if (option.equals("insertlayer")) {
        insertLayerFromLibrary(false);
      }
      // calculate
      else if (option.equals("calculate")) {
        calculate();
      }

      else if (option.equals("simulate")) {
        openSimulation();
      }
      else if (option.equals("estimate")) {
        openErrorEstimation();
      }
      else if (option.equals("createrecipe")) {
        openRecipeDialog();
      }
      else if (option.equals("loadrecipe")) {
        loadMeasurementRecipe();
      }
      else if (option.equals("calibration_reflectance") ||
               option.equals("calibration_transmittance")) {
        openCalibrationReview( option );
      }
      else if (option.equals("scope")) {
        runSignalMonitor();
      }
      else if (option.equals("measure")) {
        startMeasurement();
      }
      // run batch preparation
      else if (option.equals("batch")) {
        openBatchPrepare();
      }
      else if (option.equals("image_calc")) {
        openImageReview();
      }
      else if (option.equals("multi_calc")) {
        openMultiExperiment();
      }
      else if (option.equals("reviewsimulations")) {
        startCompareDataCenter2();
      }
      else if (option.equals("configuresoftware")) {
        openProperties();
      }
      else if (option.equals("configurehardware")) {
        HdwConfigDialog dlg = new HdwConfigDialog(true, UtilsLeo.getFrame(), null);
        dlg.setVisible( true );
      }
      else if (option.equals("data_server")) {
        openDataServerConfig();
      }
      // material library
      else if (option.equals("materialslibrary")) {
        openLibrary();
      }
      else if (option.equals("mergematerials")) {
        // 0 is passed for the Merge Materials entry and 1 for Merge Filmstacks.
        Handler.instance().MergeRep(0);
      }
      else if (option.equals("mergefilmstacks")) {
        Handler.instance().MergeRep(1);
      }
      // material editor
      else if (option.equals("materialseditor")) {
        openMaterialCreator();
      }
      else if (option.equals("filmstackhistory")) {
        loadCachedFilmstack();
      }

      else if (option.equals("psewizard")) {
        openPseWizard();
      }
      // pse batch
      else if (option.equals("psebatch")) {
        openPseBatch();
      }

      // change theme
      else if (option.equals("lf_theme")) {
        changeTheme();
      }
      else if (option.equals("puchase")) {
        TFCompanion.this.openUrl( BrowserLauncher.purchaseURL );
      }
      else if (option.equals("download")) {
        TFCompanion.this.openUrl( BrowserLauncher.downloadURL );
      }
      else if (option.equals("tutorials")) {
        TFCompanion.this.openUrl( BrowserLauncher.tutorialURL );
      }
      else if (option.equals("guide")) {
        TFCompanion.this.openUrl( BrowserLauncher.userGuideURL );
      }
      else if (option.equals("about")) {
        showAboutDialog( );
      }
      else if (option.equals("memory_monitor")) {
        // The memory window runs on its own thread at minimum priority, and any error in starting
        // it is ignored.
        MemoryMonitorWindow mm = new MemoryMonitorWindow();
        try {
          Thread tr = new Thread( mm, "Memory Window Monitor");
          tr.setPriority( Thread.MIN_PRIORITY );
          tr.start();
        }
        catch ( Exception exc ){}
      }
      else if ( option.equals("checkupdate")){
          checkUpdatesNow();
      }
      else if ( option.equals("setupdate")) {
          openUpdateDialog();
      }
      else if (option.equals("register")) {
        openRegistration();
      }
      else if (option.equals("registration_password")) {
        openModifyPassword();
      }
      else if (option.equals("activate_hdw_key")) {
        activateHardwareKey();
      }
      else if (option.equals("update_subscription")) {
        updateSubscription();
      }
      else if (option.equals("upgrade_license")) {
        upgradeLicense();
      }
      // user administration
      else if (option.equals("useradmin")) {
        UserAdminDialog udlg = new UserAdminDialog(UtilsLeo.getFrame());
        udlg.setVisible(true);
      }
      // adjust application launch configuration
      else if (option.equals("launcher")) {
        // A success message asks for a restart. A false result or an exception is reported as a
        // warning or in the log.
        try {
          LauncherConfigurator lc = new LauncherConfigurator();
          boolean status = lc.runProcessing();
          if (status) {
            String[] msgs = {
                "Launch configuration was updated successfully",
                "Please restart the application for changes to take effect",
                "Original configuration file is saved with *.org or *.org_1 extension",
                "If you have problems starting application please revert back to original"};
            Handler.instance().popMessage(msgs, "Update completed",
                                          "info");
          }
          else {
            String[] msgs = {
                "There was a problem updating launcher configuration file",
                "Please check log file for details and contact Acme Software,Inc.",
                "To report this problem"};
            Handler.instance().popMessage(msgs, "Problem updating Launcher",
                                          "warning");
          }
        }
        catch (Exception exc) {
          logger.error("Problem updating launcher", exc);
        }
      }

    }
  }

  /**
   * 16.1
   * layerAction class
   */
  public class layerAction
      implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      JButton sel_button = (JButton) ev.getSource();
      int layerN = -1;
      if (sel_button.getText().startsWith("Substrate")) {
        logger.info("this is substrate");
        TFCompanion.this.editLayer(-1);
        return;
      }
      layerN = m_flmPanel.matchLayer(sel_button);
      if (layerN >= 0) {
        TFCompanion.this.editLayer(layerN);
      }
    }
  }

  /**
   * 21. class sideBarAction
   */
  class sideBarAction
      implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      String option = ( (AbstractButton) ev.getSource()).getActionCommand();
      String selected;
      // filmstack
      if (option.equals("add_layer")) {
        selected = m_spm.getLatestRecord();
        if (selected != null) {
          Material mt = (Material) DbManager.instance().getItem(
               "Material", selected);
          // A missing material or a type that is not permitted stops the add; isMaterialAllowed
          // has already warned in the second case.
          if ( mt == null || TFCompanion.this.isMaterialAllowed( mt ) == false )
              return;
          insertLayer(mt, true);
        }
      }
      else if (option.equals("insert_layer")) {
        selected = m_spm.getLatestRecord();
        if (selected != null) {
          Material mt = (Material) DbManager.instance().getItem(
               "Material", selected);
          if ( TFCompanion.this.isMaterialAllowed( mt ) == false )
              return;
          if (mt != null)
            insertLayer(mt, false);
        }
      }
      else if (option.equals("flm_load")) {
        selected = m_spm.getLatestRecord();
        if (selected != null) {
          FilmStack flm = (FilmStack) DbManager.instance().getItem("Filmstack",
              selected);
          if (flm != null) {
            m_flm = flm;
            m_flmPanel.setFilmstack(m_flm);
            m_paramPanel.setData(m_flm);
          }
        }
      }
      // project
      else if (option.equals("proj_load")) {
        selected = m_spm.getLatestRecord();
        if (selected != null) {
          Project proj = (Project) DbManager.instance().getItem("Project",
              selected);
          if (proj != null) {
            m_project = proj;
            // set cache project
            CacheMgr.instance().setCache(m_project.getCache());
            // get filmstack
            FilmStack flm = m_project.getFilmStack();
            if (flm != null) {
              m_flm = flm;
              m_flmPanel.setFilmstack(m_flm);
            }
            setTitle("TFCompanion::" + m_project.getName());
          }

        }
      }
      else if (option.equals("calculate_direct") ) {
        startDirectCalculation();
      }
      else if (option.equals("simulate")) {
        openSimulation();
      }
      else if (option.equals("estimate")) {
        openErrorEstimation();
      }
      else if (option.equals("simulate_fit")) {
        runSimulation();
      }
      else if (option.equals("measure")) {
        startMeasurement();
      }
      else if (option.equals("recipe_load")) {
        loadMeasurementRecipe();
      }
      else if (option.equals("recipe_review")) {
        // The dialog is shown only when the stored recipe text is accepted by setXMLProperties.
        // Reviewing does not change m_measRecipe; that happens through "recipe_load".
        RecipeDialog dialog = new RecipeDialog(UtilsLeo.getFrame(), true);
        selected = m_spm.getLatestRecord();
        String recipe = null;
        if (selected != null) {
          recipe = (String) DbManager.instance().getItem("Measurement_recipe",
              selected);
          logger.info("Retrieved measurement recipe: " + recipe);
          if (dialog.setXMLProperties(recipe) == false) {
            String[] msgs = {
                "Problem loading and setting selected measurement recipe",
                "Please review log file for details"};
            Handler.instance().popMessage(msgs,
                                          "Problem with measurement recipe",
                                          "error");
            recipe = null;
          }
          else {
            dialog.setVisible(true);
          }
        }
      }
      // measurement
      else if (option.equals("mes_load")) {
        selected = m_spm.getLatestRecord();
        if (selected != null) {
          MeasurementData data = (MeasurementData)DbManager.instance().getItem(
               "Measurement", selected);
          if (data == null)
            return; // not found: DbManager has told the user
          // set measurement
          ElliSpectrum[] arr = (ElliSpectrum[]) data.getData().get(0);
          m_model.setSpectra(arr);
          String title = (String)arr[0].getAttributes().getValue( ElliSpectrum.SpecAttribution.SPECTRUM_NAME );
          if ( title == null )
            title = "Unknown";
          m_measPanel.updateTitle( title );
          CompareDataCntl.instance().setMainWindowVersion(true);
          CompareDataCntl.instance().setMesPanel(m_measPanel);
          m_measPanel.removeAllCharts();
          CompareDataCntl.instance().addCompareSpectra(arr, "Measurement",
              2);

          // set measurement ID info
          id_panel.setXMLProperties(data.getInfo());
        }
      }
      else if ( option.equals("load_calc_recipe")) {
          selected = m_spm.getLatestRecord();
          CalcRecipeData recipe = (CalcRecipeData)DbManager.instance().getItem(
          "Calc_recipe", selected);
          // A recipe that is not found, including when no record is selected, gives a warning and
          // changes nothing.
          if ( recipe != null )
              applyCalcRecipe( recipe );
          else{
              String[] msg = new String[1];
              msg[0] = "Problem loading recipe from the Database";
              Handler.instance().popMessage( msg, "Problem loading", "warning");
          }
      }
    }
  }

  /**
   * Public entry for newly loaded spectra. The type string is stored as the first spectrum's name.
   * That name is the key under which calculation results are later cached and looked up by
   * exportResults and saveCalculationData; for example, data loaded as "run1" finds its results
   * under "run1". Any exception shows an error and is logged.
   */
  public void setSpectrum(ElliSpectrum[] list, String type) {
    try {
        // tag the first spectrum with the data name
        list[0].getAttributes().setValue(type, ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
        m_model.setSpectra(list);
        id_panel.setXMLProperties( list[0].getAttributes().exportXML() );
        // dispaly spectra
        m_measPanel.updateTitle( type );
        CompareDataCntl.instance().setMainWindowVersion(true);
        CompareDataCntl.instance().setMesPanel(m_measPanel);
        m_measPanel.removeAllCharts();
        CompareDataCntl.instance().addCompareSpectra(list, type,
                                                     2);
        // The fixed-parameter panel exists only at feature level 2 or higher. Linking runs before
        // the panel takes the spectra, so the panel sees the linked parameters.
        if ( m_fixedParamCalcPanel != null ){
            this.linkFixedParameters( list );
            m_fixedParamCalcPanel.setParameters(list);
        }
    } catch ( Exception exc ){
        logger.error("Problem setting spectrum data", exc);
        String[] msgs = {"Problem setting spectrum data",
                         "Please check the log file",
                         "And report to bug_report@acme.example"};
        Handler.instance().popMessage( msgs, "Bug report", "error" );
    }

  }

  // link fixed parameters of the second spectrum to the first one when they match
  private void linkFixedParameters(ElliSpectrum[] list) {
    if ( list.length != 2)
      return;
    if ( list[0].getFixedParameter().equals(list[1].getFixedParameter()) )
        list[1].linkToFixedParameter( list[0].getFixedParameter() );
  }

  /**
   * After the configuration dialog closes, this frame is registered with the data server once,
   * through a new ServerDataHandler. The start message appears only when the server is running,
   * but registration happens in either case.
   */
  private void openDataServerConfig(){
    DataServerConfigDialog dlg = new DataServerConfigDialog();
    dlg.setVisible( true );
    if ( dlg != null && dlg.isDisplayable() )
      dlg.dispose();
    if ( DataSourceServer.instance().isTFCRegistered() == false ){
        m_serverHandler = new ServerDataHandler( this );
        if ( DataSourceServer.instance().isAlive() ){
          String[] lines = new String[2];
          lines[0] = "Data Server is started  and registered successfully";
          lines[1] = "On port: "+String.valueOf( DataSourceServer.instance().getPort());
          Handler.instance().popMessage(lines, "Server started", "info");
        }
        DataSourceServer.instance().registerTFC( );
    }
  }

  /**
   * log4j Category logger shared by this class and its inner classes, including the anonymous task
   * queued in main.
   */
  private static Category logger = Category.getInstance(
      "lordano.ui.dialog.TFCompanion");
  // 1. menu/toolbar
  menuAction action_;
  // left side bar action
  sideBarAction m_sideBarAction;
  /**
   * btn_help and mi_Help are kept as fields so enableHelpButtons can bind the help broker to them
   * after they are built.
   */
  JButton btn_help;
  JMenuItem mi_Help;
  // 2. main panels
  JPanel main_panel;
  SidePanelMain m_spm;
  MainFilmstackPanel m_flmPanel;
  MainParameterTablePanel m_paramPanel;
  WaferIDPanel id_panel;
  MeasTablePanel m_measPanel;
  MeasSpectraTableModel m_model;
  // calculation options panel
  CalcOptionsPanel m_calOptions;
  // fixed and offset parameters panel
  SpectraParametersCalcPanel m_fixedParamCalcPanel;

  // layouts and constraints
  GridBagLayout gbl;
  /**
   * gbl and gbc are fields because the "fullScreen" listener reuses them after buildMainPanel has
   * returned.
   */
  GridBagConstraints gbc;
  // c. data
  // current filmstack
  private FilmStack m_flm;
  // current project
  private Project m_project;
  // calculation dialog
  private CalculationDialog m_calcDialog;

  // measure recipe
  private org.jdom.Document m_measRecipe;
  // status
  StatusMonitor m_statusMonitor;
  /**
   * Holds the latest MeasurementRunner, created by startMeasurement.
   */
  Runnable mesRunner;
  // license handling
  private RegistryManager m_regManager;
  // simulation dialog
  private SimulationDialog m_simDialog;
  // batch prepare dialog
  private BatchPrepareDialog m_batchPrepDialog;
  // review dialog
  private ImageReviewDialog m_imageDialog;
  // multi experiment dialog
  private MultiExperimentDialog m_multiDialog;
  // mse
  private JLabel lbl_mse;

  private MiniProgressPanel m_progress;
  // data handler
  private ServerDataHandler m_serverHandler;
}
