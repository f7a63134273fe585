/*
 * Builds a Swing window where the user pairs measured ellipsometry spectra with film stack models
 * in a "Process table", sets run options and starts a batch run. Measurement names come from a
 * BatchDataSource and film stack names from DbManager. Spectra and stacks that have been loaded or
 * edited are cached in two hashtables keyed by list label, and table assignments reuse those
 * cached objects. Every button, check box and menu item reports to one ButtonAction, which
 * dispatches by source identity or action command. A listener on DataSourceServer feeds incoming
 * data into the list or table and is removed when the window closes.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.core.Math.Statistics;
import lordano.core.Store.DbManager;
import lordano.core.Store.ObjectStore;
import lordano.io.DataSourceServer;
import lordano.ui.controls.BatchDataSource;
import lordano.ui.controls.BatchRunCntl;
import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.Sorter;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.myVector;
import lordano.utils.table.BatchTableModel;
import lordano.utils.table.CheckBoxRenderer;
import lordano.utils.table.ComponentTableCellRenderer;
import lordano.utils.table.HeaderTableCellRenderer;
import lordano.utils.table.ParamTableModel;

/**
 * Main frame of the batch setup. Besides m_hashMes it keeps m_hashFilm, a map from a film stack
 * name to the FilmStack last edited through the film list, which assignFilmstacks and
 * copyFilmstackToAll consult before going back to DbManager. The Copy menu items record list
 * indices, and the Paste menu item later reads them, so the clipboard lives in this object rather
 * than in the system clipboard.
 */
public class BatchPrepareDialog extends JFrame implements DataFileDrop
{
   //Components
   private JButton                  btn_Help, btn_OK, btn_Cancel, btn_loadMeas;
   private JTable                   tbl_param, tbl_match;
   private JScrollPane              sp_tbl_param, sp_meas, sp_films;
   private JPanel                   bp_main, bp_buttons, bp_center, bp_meas_tabl, bp_tabl_flm;
   private JList                    lst_meas, lst_films;
   /**
    * Package-visible list on the "Cached Results" tab; its model is a LordanoListModel that also
    * receives updates from BatchRunCntl through setCacheListModel.
    */
   JList                            lst_cache;
   private JButton                  btn_removeMat, btn_addMat, btn_addFilm, btn_addToAll;
   private JButton                  btn_loadFilm, btn_removeFlm;
   private JPopupMenu mat_pop, flm_pop, tbl_pop;
   private ButtonAction             m_action;
   private JMenuItem                mi_flmCopy, mi_flmReview, mi_tblPaste, mi_tblDelete, 
                              mi_mesCopy, mi_mesReview, mi_tblRemoveRow, mi_tblAddRow,
                                                                        mi_tblInsertRow, mi_tblLinkMes, 
                                                    mi_tblModifyFlm;
                                                          
   //data hashtables
   private Hashtable                m_hashFilm = new Hashtable();
   /**
    * Maps a measurement label to a SpectrumWrapper. A single-list measurement is stored under its
    * plain name; a multi-list one is stored as "1_name", "2_name", and so on. assignMeasurements
    * checks both forms before reading from the data source again.
    */
   private Hashtable                m_hashMes  = new Hashtable();
   
   //cached data source
   private BatchDataSource          m_dataSource = new BatchDataSource();
   //property listener for data server
   private PropertyChangeListener   m_listener;
   
   /**
    * Created in createMatchTablePane around the same BatchTableModel that tbl_match shows, so
    * whatever the user puts in the table is what prepareData later works on.
    */
   private BatchRunCntl             m_control;
   
   //quick renderers
   private Color button_clr = Handler.instance().getButtonBackground();
   private Font  button_fnt = Constants.buttons_font;
   private Font  title_fnt  = Constants.title_font;
     
   private static Category logger = Category.getInstance("lordano.ui.dialog.BatchPrepareDialog");

/***** Define the place to store the temporary selection for ****/
/**** various actions related to the lists and Process table ****/
   private int[]  selected_flm;
   /**
    * Indices captured by the Copy items of the two lists. They stay null until the first Copy, and
    * showTablePopup uses that null state to decide whether Paste is offered.
    */
   private int[]  selected_mes;

   
   /**
    * All UI construction, listener registration and the first data load happen in buildUI, so a
    * new instance is ready to show.
    */
   public BatchPrepareDialog()
   {
      buildUI();
   }
   
   /**
    * Attaches context help to the Help button; a missing help set is logged and the button then
    * has no action, because createButton2 gave it no dispatcher.
    */
   private void initHelp()
   {
      try
      {
         TFPropMgr.instance().getHelpBroker().enableHelpOnButton(
                                  btn_Help, "BatchPrepare_help", null);
      }
      catch (Exception _exc)
      {
         logger.error("Cannot find Help files",_exc );
      }
   }
   
   /**
    * Replaces the film list model with a fresh DefaultListModel before filling it, even when
    * DbManager returns null. openFilmstackStore and other code cast the model to DefaultListModel
    * and depend on this. With a null result the list stays empty.
    */
   private void loadFilmStacks(final String store_name)
   {
      String[] flm_list = DbManager.instance().getItems ("Filmstack", store_name);
      lst_films.setModel(new DefaultListModel());
      if (flm_list != null)
      {
         DefaultListModel model = (DefaultListModel) lst_films.getModel();
         for (int i=0; i < flm_list.length; i++)
         {
            model.addElement(flm_list[i]);
         }
      }
   }
  
   //Build UI:
   private void buildUI()
   {
      //create components:
      bp_main        = new JPanel();
      // buildUI lays out a top row with the Start/Cancel/Help buttons, the option tabs and the
      // parameter table. A centre row below holds, from left to right, the measurement list,
      // Add/Remove buttons, the Process table, the film buttons and the film list.
      bp_buttons = new JPanel();
      btn_OK      = new JButton(); 
      btn_Cancel    = new JButton();
      btn_Help    = new JButton();
      
      bp_center   = new JPanel();
      btn_loadMeas = new JButton();
      lst_meas    = new JList();
      sp_meas     = new JScrollPane();
      
      tbl_match   = new JTable();
      lst_films   = new JList();
      sp_films    = new JScrollPane();
      btn_loadFilm = new JButton();
      
      bp_meas_tabl = new JPanel();
      btn_addMat   = new JButton();
      btn_removeMat = new JButton();
      
      bp_tabl_flm = new JPanel();
      btn_addFilm = new JButton();
      btn_addToAll = new JButton();
      btn_removeFlm = new JButton();
     
      tbl_param = new JTable();
      sp_tbl_param = new JScrollPane();
      
      //init context popup menues
      mat_pop = new JPopupMenu ();
      flm_pop = new JPopupMenu ();
      tbl_pop = new JPopupMenu ();
      
      //init content popup menu items:
      mi_mesCopy   = new JMenuItem("Copy");
      mi_mesReview = new JMenuItem("Review");
      mi_flmCopy   = new JMenuItem("Copy");
      mi_flmReview = new JMenuItem("Review");
      
      mi_tblPaste = new JMenuItem("Paste");
      mi_tblDelete = new JMenuItem("Remove");
      mi_tblRemoveRow = new JMenuItem("RemoveRow");
      mi_tblAddRow = new JMenuItem ("AddRow");
      mi_tblInsertRow = new JMenuItem ("InsertRow");
      mi_tblLinkMes = new JMenuItem ("LinkSpectra");
      mi_tblModifyFlm = new JMenuItem ("ModifyFlmStacks");
      
      // The dispatcher must exist before any createButton2 call and before the menu items are
      // wired, since each of them registers this same instance.
      m_action = new ButtonAction();
      setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
      setTitle("BatchPrepareDialog");
      setName("BatchPrepareDialog");
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            onWindowClosing(e);
         }
      });
      
      //layout build...
      GridBagLayout gridbag = new GridBagLayout();
      bp_main.setLayout(gridbag);
      bp_main.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
      
      //build Button Panel:
      FlowLayout flow = new FlowLayout(FlowLayout.CENTER, 7, 7); 
      bp_buttons.setLayout(flow);
      bp_buttons.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
      
      btn_OK = createButton2("Start", 110, 27, "cache.gif", true);
      bp_buttons.add(btn_OK);
      btn_Cancel = createButton2("Cancel", 110, 27, "Cancel_.gif", true);
      bp_buttons.add(btn_Cancel);
      
      // Help is created without the dispatcher because initHelp hooks it to the help broker
      // instead.
      btn_Help = createButton2("Help", 110, 27, "QuestionDialog.gif", false);
      bp_buttons.add(btn_Help);
      bp_buttons.setPreferredSize(new Dimension(150,110));
      bp_buttons.setMinimumSize(new Dimension(150,110));
      
      //add to main Grid bag
      GridBagConstraints c0 = new GridBagConstraints(0, 0, 1, 1, 0, 0, 
                                 GridBagConstraints.CENTER, 
                                 GridBagConstraints.NONE,
                                 new Insets(5, 5, 5, 5), 0, 0);
      gridbag.setConstraints(bp_buttons, c0);
      bp_main.add(bp_buttons);

      //build Options Panel:
      JScrollPane tbl_scroller = createMatchTablePane();
      
      // createMatchTablePane has already run at this point and created m_control.
      // createOptionsPane reads m_control to set its initial check states and hands it the cache
      // list model, so these two calls cannot swap order.
      JPanel bp_tbl = new JPanel();
      bp_tbl.setLayout(new GridLayout (1, 2, 5, 0));
      bp_tbl.setPreferredSize (new Dimension (745, 115));
      
      // Left half of the one-row, two-column grid: the option tabs. setupParamTable must run
      // before sp_tbl_param is added, because that is where the scroller gets its table view.
      bp_tbl.add(createOptionsPane());
      
      setupParamTable();
      JPanel bp_prm = new JPanel();
      bp_prm.setBorder (Constants.getBorder (Constants.LINE_BORDER, ""));
      bp_prm.setPreferredSize (new Dimension (300, 115));
      bp_prm.setMinimumSize (new Dimension (300, 80));
      bp_prm.setLayout (new BorderLayout());
      bp_prm.add (sp_tbl_param, BorderLayout.CENTER);
      
      sp_tbl_param.validate();
      bp_tbl.add (bp_prm);
      
      //add main Panel:
      c0.gridx = 1; 
      // c0 is reused from the button panel, so this cell keeps its 5-pixel insets and CENTER
      // anchor and only changes column, fill and width.
      c0.fill  = GridBagConstraints.HORIZONTAL;
      // The REMAINDER gridwidth makes the options and parameter row span to the end of the first
      // grid row.
      c0.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(bp_tbl, c0);
      bp_main.add(bp_tbl);

      //main center Panel Layout
      GridBagLayout g_cntr = new GridBagLayout();
      
      GridBagConstraints c_cntr = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER, 
                                  GridBagConstraints.VERTICAL,
                                  new Insets(10, 10, 5, 0), 0, 0);
      bp_center.setLayout(g_cntr);
      bp_center.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
      
      
      //build List of Measurements:
      JPanel lst_pnl = new JPanel();
      lst_pnl.setPreferredSize(new Dimension(150, 347));
      lst_pnl.setMinimumSize(new Dimension(150, 347));
      
      g_cntr.setConstraints(lst_pnl, c_cntr);
      bp_center.add(lst_pnl);

      GridBagLayout g_lst = new GridBagLayout();
      lst_pnl.setLayout(g_lst);
      
      //add button to list Panel      
      btn_loadMeas = createButton2("Load Meas", 150, 27, "Find_.gif", true);

      //add tp the main Grid bag
      GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                 GridBagConstraints.NORTH, 
                                 GridBagConstraints.NONE,
                                 new Insets(0, 0, 5, 0), 0, 0);
      lst_pnl.add(btn_loadMeas);
      g_lst.setConstraints (btn_loadMeas, c1);

      //build lst Measurement
      lst_meas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // A right-button press opens the measurement popup, and a double click loads the chosen
      // measurement for viewing. The release handler does nothing.
      lst_meas.addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            showMeasPopup(e);
         }
         public void mouseReleased(MouseEvent e)
         {
            onMeasReleased (e);
         }
         public void mouseClicked(MouseEvent e)
         {
            onMeasDoubleClick (e);
         }
      });
      // The selection listener only enables the Add button; see onMeasSelectionChanged.
      lst_meas.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent ev)
         {
            onMeasSelectionChanged(ev);
         }
      });
      
      sp_meas.setPreferredSize (new Dimension (150, 290));
      sp_meas.setMinimumSize (new Dimension (150, 290));
      sp_meas.setMaximumSize (new Dimension (150, 290));
      sp_meas.getViewport().add(lst_meas);
      
      // Row 1 of the list panel sits under the Load Meas button placed in row 0.
      c1.gridx = 0; c1.gridy = 1;
      c1.anchor = GridBagConstraints.SOUTH;
      c1.insets = new Insets(5, 0, 0, 0);
      // The REMAINDER gridheight makes the scroll pane take the rest of the column under the Load
      // Meas button.
      c1.gridheight = GridBagConstraints.REMAINDER;
      c1.fill = GridBagConstraints.VERTICAL;
      g_lst.setConstraints(sp_meas, c1);
      lst_pnl.add (sp_meas);
      
      
      //build table/list buttons:
      GridBagLayout g_btn = new GridBagLayout();
      GridBagConstraints c_btn = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.SOUTH, 
                                  GridBagConstraints.VERTICAL,
                                  new Insets(0, 0, 0, 0), 0, 0);
      bp_meas_tabl.setLayout(g_btn);
      
      Component box = Box.createVerticalStrut (120);
      g_btn.setConstraints(box, c_btn);

      //add buttons to TABL panels:
      btn_addMat = createButton2("Add", 100, 27, "2right.gif", true);
      btn_addMat.setHorizontalTextPosition (AbstractButton.LEADING);
      btn_addMat.setHorizontalAlignment (SwingConstants.CENTER);
      // Add stays disabled until the user first selects a measurement.
      btn_addMat.setEnabled (false);

      c_btn.gridy = 1;
      c_btn.anchor = GridBagConstraints.CENTER;
      c_btn.fill  = GridBagConstraints.NONE;
      c_btn.insets = new Insets(10, 10, 10, 10);
      g_btn.setConstraints(btn_addMat, c_btn);
      bp_meas_tabl.add(btn_addMat);
      
      //add buttons to TABL panels:
      btn_removeMat = createButton2("Remove", 100, 27, "2left.gif", true);

      c_btn.gridy = 2;
      g_btn.setConstraints(btn_removeMat, c_btn);
      bp_meas_tabl.add(btn_removeMat);
      
      box = Box.createVerticalStrut (120);
      c_btn.gridy = 3;
      c_btn.insets = new Insets (0, 0, 0, 0);
      c_btn.fill = GridBagConstraints.VERTICAL;
      g_btn.setConstraints(box, c_btn);

      bp_meas_tabl.setPreferredSize (new Dimension (120, 347));
      bp_meas_tabl.setMinimumSize (new Dimension (120, 347));
      
      //add the table panel to the main tab & center Panel
      c_cntr.gridx = 1;
      c_cntr.insets = new Insets (0, 0, 0, 0);
      g_cntr.setConstraints(bp_meas_tabl, c_cntr);
      bp_center.add(bp_meas_tabl);
      
      //Build Process Table:
      JPanel tpl_panel = new JPanel();
      GridBagLayout g_tpl = new GridBagLayout(); 
      GridBagConstraints c_tpl = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.SOUTH, 
                                  GridBagConstraints.VERTICAL,
                                  new Insets(0, 0, 0, 0), 0, 0);
      tpl_panel.setPreferredSize (new Dimension (300, 347));
      tpl_panel.setMinimumSize (new Dimension (300, 347));
      
      //add tp the main Grid bag
      c_cntr.gridx = 2;
      c_cntr.gridwidth = 2;
      g_cntr.setConstraints(tpl_panel, c_cntr);
      bp_center.add(tpl_panel);      
      
      //build table
      JLabel lb_matchTab = new JLabel();
      lb_matchTab.setText("Process Table");
      lb_matchTab.setHorizontalAlignment(SwingConstants.CENTER);
      lb_matchTab.setPreferredSize (new Dimension(300, 27));
      
      g_tpl.setConstraints(lb_matchTab, c_tpl);
      tpl_panel.add(lb_matchTab);

      c_tpl.gridy = 1;
      // The REMAINDER gridheight keeps the table scroller as the last cell of its column,
      // under the label.
      c_tpl.gridheight = GridBagConstraints.REMAINDER;
      c_tpl.fill = GridBagConstraints.NONE;
      g_tpl.setConstraints(tbl_scroller, c_tpl);
      tpl_panel.add(tbl_scroller);
      tbl_scroller.validate();
      
      
      //add panel with buttons
      GridBagLayout g_btn2 = new GridBagLayout();
      bp_tabl_flm.setLayout(g_btn2);
      
      c_cntr.gridx = 4;
      c_cntr.gridwidth = 1;
      g_cntr.setConstraints(bp_tabl_flm, c_cntr);
      
      bp_tabl_flm.setPreferredSize (new Dimension (150, 347));
      bp_tabl_flm.setMinimumSize (new Dimension (150, 347));
      bp_center.add(bp_tabl_flm);
      
      GridBagConstraints c_btn2 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.SOUTH, 
                                  GridBagConstraints.VERTICAL,
                                  new Insets(0, 0, 0, 0), 0, 0);  
      
      Component box2 = Box.createVerticalStrut (100);
      g_btn2.setConstraints(box2, c_btn2);
      
      //add buttons to List of Films panel:
      btn_addFilm = createButton2("Add", 120, 27, "2left.gif", true);
      // Film Add stays disabled until a film stack has been selected once.
      btn_addFilm.setEnabled (false);

      c_btn2.gridy = 1;
      c_btn2.anchor = GridBagConstraints.CENTER;
      c_btn2.fill   = GridBagConstraints.NONE;
      c_btn2.insets = new Insets(0, 10, 10, 10);
      g_btn2.setConstraints(btn_addFilm, c_btn2);
      bp_tabl_flm.add(btn_addFilm);

      btn_addToAll = createButton2("AddForAll", 120, 27, "2left.gif", true);

      c_btn2.gridy = 2;
      c_btn2.insets = new Insets(10, 10, 10, 10);
      g_btn2.setConstraints(btn_addToAll, c_btn2);
      bp_tabl_flm.add(btn_addToAll);
      
      btn_removeFlm = createButton2("Remove", 120, 27, "2right.gif", true);
      btn_removeFlm.setHorizontalTextPosition (AbstractButton.LEADING);
      btn_removeFlm.setHorizontalAlignment (SwingConstants.CENTER);

      c_btn2.gridy = 3;
      c_btn2.insets = new Insets (10, 10, 0, 10);
      g_btn2.setConstraints(btn_removeFlm, c_btn2);
      bp_tabl_flm.add(btn_removeFlm);
    
      c_btn2.gridy = 4;
      c_btn2.anchor = GridBagConstraints.NORTH;
      c_btn2.fill   = GridBagConstraints.VERTICAL;
      c_btn2.insets = new Insets (0, 0, 0, 0);
      
      Component box3 = Box.createVerticalStrut (100);
      g_btn2.setConstraints(box3, c_btn2);
      
      //build panel with list Films:
      JPanel film_panel = new JPanel();
      
      film_panel.setPreferredSize(new Dimension(150, 347));
      film_panel.setMinimumSize(new Dimension(150, 347));
      
      c_cntr.gridx = 5;
      g_cntr.setConstraints(film_panel, c_cntr);
      bp_center.add(film_panel);
      
      //create GridBag layout for Film panel:
      GridBagLayout g_flm = new GridBagLayout();
      film_panel.setLayout(g_flm);
      
      //add button to List of Films panel:
      c1 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                 GridBagConstraints.NORTH, 
                                 GridBagConstraints.NONE,
                                 new Insets(0, 0, 5, 0), 0, 0);
      btn_loadFilm = createButton2("Load FilmStacks", 150, 27, "Find_.gif", true);
      g_flm.setConstraints(btn_loadFilm, c1);
      film_panel.add(btn_loadFilm);
      
      //build lst Films
      lst_films.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // Same mouse scheme as the measurement list: press shows the popup and a double click opens
      // the editor.
      lst_films.addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            showFilmPopup(e);
         }
         public void mouseReleased(MouseEvent e)
         {
            onFilmReleased(e);
         }
         public void mouseClicked(MouseEvent e)
         {
            onFilmDoubleClick (e);
         }
      });
      lst_films.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent ev)
         {
            onFilmSelectionChanged(ev);
         }
      });
      
      sp_films.setPreferredSize (new Dimension (150, 290));
      sp_films.setMinimumSize (new Dimension (150, 290));
      sp_films.setMaximumSize (new Dimension (150, 290));
      sp_films.getViewport().add(lst_films);
      
      c1.gridx = 0; c1.gridy = 1;
      c1.anchor = GridBagConstraints.SOUTH;
      c1.insets = new Insets(5, 0, 0, 0);
      // As with the measurement list, the REMAINDER gridheight lets the list fill the column below
      // the Load FilmStacks button.
      c1.gridheight = GridBagConstraints.REMAINDER;
      c1.fill = GridBagConstraints.VERTICAL;
      g_flm.setConstraints (sp_films, c1);
      film_panel.add (sp_films);     
      
      
      //export configuration to layout
      c0.fill = GridBagConstraints.BOTH;
      // The centre panel takes the second grid row across all columns and fills both directions.
      // The other c0 fields carry over from the earlier uses.
      c0.gridx = 0; c0.gridy = 1;
      c0.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(bp_center, c0);

      bp_center.setPreferredSize(new Dimension(890, 390));
      bp_main.add(bp_center);

      //add main panel to window
      getContentPane().add(bp_main, BorderLayout.CENTER);
      
      //build pop-up menus:
      
      //build List Measurement popup menu
      // Copy spectra menu item
      mi_mesCopy.addActionListener(m_action);
      mat_pop.add (mi_mesCopy);

      //Review  spectra menu item
      mi_mesReview.addActionListener(m_action);
      mat_pop.add (mi_mesReview);
 
      mat_pop.setBorderPainted (true);
      mat_pop.setVisible (false);
      // This static setter changes the default for popups created afterwards across the
      // application, not only for this menu.
      JPopupMenu.setDefaultLightWeightPopupEnabled (true);
      
      //build list Films popup menu
      // Copy filmstack menu item
      mi_flmCopy.addActionListener(m_action);
      flm_pop.add (mi_flmCopy);

      //Review filmstack menu item
      mi_flmReview.addActionListener(m_action);
      flm_pop.add (mi_flmReview);
      
      flm_pop.setBorderPainted (true);
      flm_pop.setVisible (false);
      JPopupMenu.setDefaultLightWeightPopupEnabled (true);
   
      
      //build process Table popup menu
      //paste selected items menu
      mi_tblPaste.addActionListener(m_action);
      tbl_pop.add (mi_tblPaste);

      //delete  item(s) menu items
      mi_tblDelete.addActionListener(m_action);
      tbl_pop.add (mi_tblDelete); 
      
      tbl_pop.addSeparator();

      //Remove selected Row(s)
      mi_tblRemoveRow.addActionListener (m_action);
      tbl_pop.add (mi_tblRemoveRow);

      //Add Row(s)
      mi_tblAddRow.addActionListener (m_action);
      tbl_pop.add (mi_tblAddRow);

      //Insert Row(s)
      mi_tblInsertRow.addActionListener (m_action);
      tbl_pop.add (mi_tblInsertRow);
      
      //Link measured spectra of the table rows
      mi_tblLinkMes.addActionListener (m_action);
      tbl_pop.add (mi_tblLinkMes);
      
      //Modify parameters of the FilmStacks
      mi_tblModifyFlm.addActionListener (m_action);
      tbl_pop.add (mi_tblModifyFlm);
      
      tbl_pop.setBorderPainted (true);
      tbl_pop.setVisible (false);
      JPopupMenu.setDefaultLightWeightPopupEnabled (true);      
      
      // Must come after btn_Help has been created by createButton2 above, since help is bound to
      // that instance.
      initHelp();
      
      //set the drop target:
      new DragAndDropFile (this).addDropTarget (tbl_match);
      
      //add property change listener:
      DataSourceServer.instance().addPropertyChangeListener (m_listener = new PropertyChangeListener()
      {
         //respond to Data Server Events
         public void propertyChange (PropertyChangeEvent e)
         {
            // Events are ignored unless the data source reports the data server as available. Only
            // DATA_RECEIVED is handled, and the view is switched to "Dataserver" first so that the
            // following getNextMeasurement call reads from the server.
            if (m_dataSource.isDataServerAvailable())
            {
                if (e.getPropertyName().equals("DATA_RECEIVED"))
                {
                    //here we'll get the data from Data Server and use it
                    if ( !m_dataSource.getCurrentViewName().equals("Dataserver"))
                    {
                        //we must set the proper view.
                        m_dataSource.setView("Dataserver");
                    }
                    //add name to the list of available measurements
                    if ( DataSourceServer.instance().getAction().equals(DataSourceServer.ACTION_OPTION_STORE) ||
                            DataSourceServer.instance().getAction().equals(DataSourceServer.ACTION_OPTION_NOTIFY))
                    {
                        // With the store or notify option the data stays on the server side. The
                        // list of names is only refreshed (plus a toaster for notify), and the
                        // handler returns before any table change.
                        refreshMeasList();
                        //only if set to notify alert the user with toaster
                        if (DataSourceServer.instance().getAction().equals(DataSourceServer.ACTION_OPTION_NOTIFY))
                        {
                            Handler.instance().showToaster(DataSourceServer.instance().peekLastName());
                        }
                        
                        return;// we added the measurement to the list, now just return
                    }
                    
                    //now get the data from server:
                    if ( DataSourceServer.instance().getAction().equals(DataSourceServer.ACTION_OPTION_LOAD ))
                    {
                        // With the load option the next measurement is pulled straight into the
                        // table. A null name or an empty result is dropped silently.
                        Vector row_data = new Vector(1);
                        String name = m_dataSource.getNextMeasurement(row_data);
                        if (name == null || row_data.isEmpty())
                        {
                            //problem loading data
                            return ;
                        }
                        //if we are here we have the vector of all spectrum lists
                        
                        addMeasurementData (row_data, name);
                    }//end of getting the data
                }
            }
         }
      });
      
      //load data source if any:
      initData();
      
      // pack sizes the frame from the preferred sizes set on the panels above.
      pack();
   }
   
   /**
    * Initial fill: film stacks from the default store (null store name) and the record list of the
    * current data source view.
    */
   private void initData()
   {
      //load filmstacks
      loadFilmStacks ((String) null);
      refreshMeasList();
   }
   
   //create and build tab UI
   private JTabbedPane createOptionsPane()
   {
      // Each check box gets an action command ("advanced_chb", "plot_chb", ...) that ButtonAction
      // matches as text, so renaming one here requires the same change there.
      JTabbedPane jtp = new JTabbedPane();// for the options tab
      
      //create panel with options selections:
      JPanel chk_pnl = new JPanel();
      chk_pnl.setPreferredSize (new Dimension (450, 115));
      
      GridBagLayout grid_bag = new GridBagLayout();
      chk_pnl.setLayout (grid_bag);
      chk_pnl.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
      
      //create first Check Box "Set Calculation Controls"
      String[] tooltip2 = { "Set advanced calculation conditions" };
      // The advanced check box is not initialised from m_control. Checking it opens the options
      // dialog, and unchecking it resets the conditions to defaults (advancedOptions).
      JCheckBox chk_adv = Handler.instance().createCheckBox  
                            ("Set Calculation Controls", 
                                179, 20, tooltip2, m_action, "advanced_chb");
      
      GridBagConstraints g_bag0 = new GridBagConstraints (0, 0, 1,1, 0, 0, 
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.NONE,
                                    new Insets(10, 10, 5, 5), 0, 0);
      grid_bag.setConstraints(chk_adv, g_bag0);
      chk_pnl.add (chk_adv);
      
      //create Plot parameters check Box:
      String[] toolTip = { "Display trend plot of calculation", 
                           "results , during the run" };
      JCheckBox chk_prm = Handler.instance().createCheckBox  
                            ("Plot Parameters", 
                                98, 20, toolTip, m_action, "plot_chb");
      
      g_bag0 = new GridBagConstraints (0,1,1,1,0,0,
                GridBagConstraints.WEST, 
                GridBagConstraints.NONE,
                new Insets(5, 10, 5, 10), 0, 0);
      grid_bag.setConstraints(chk_prm, g_bag0);
      chk_pnl.add (chk_prm);
      
      //create Cache data Check Box:
      String[] tooltip = { "Cache full information on every calculation", 
                           "In the batch. Allows the post mortem to review",
                           "Of the calculation, e.g. calculated vs. measured fit, etc." };
      JCheckBox chk_cache = Handler.instance().createCheckBox  
                            ("Cache Results", 107, 20, tooltip, m_action, "cache_chb");
      
      g_bag0 = new GridBagConstraints (0,2,1,1,0,0,
                GridBagConstraints.WEST, 
                GridBagConstraints.NONE,
                new Insets(5, 10, 10, 10), 0, 0);
      grid_bag.setConstraints(chk_cache, g_bag0);
      chk_pnl.add (chk_cache);

      //create second Panel of checkboxes:
      //create first Check Box "Save Report"
      String[] tooltip5 = { "Not implemented" };
      // Save Report and Show Report are created disabled but still take their states from
      // m_control below.
      JCheckBox chk_report = Handler.instance().createCheckBox  
                            ("Save Report", 94, 20, tooltip5, m_action, "save_report_chb");
      chk_report.setEnabled (false);
      
      g_bag0.gridx = 1;
      g_bag0.gridy = 0;
      g_bag0.insets = new Insets (10, 5, 5, 5);
      grid_bag.setConstraints(chk_report, g_bag0);
      chk_pnl.add (chk_report);
      
      //create second Check Box "Show Report"
      String[] tooltip3 = { "Not implemented" };
      JCheckBox chk_showRep = Handler.instance().createCheckBox  
                            ("Show Report at the End", 157, 20, tooltip3, m_action, "report_chb");
      chk_showRep.setEnabled (false);
      
      g_bag0.gridx = 1;
      g_bag0.gridy = 1;
      g_bag0.insets = new Insets (5, 5, 5, 5);
      grid_bag.setConstraints(chk_showRep, g_bag0);
      chk_pnl.add (chk_showRep);
      
      //create third Check Box "Statistics"
      String[] tooltip4 = { "Calculate statistics during the run" };
      JCheckBox chk_stats = Handler.instance().createCheckBox  
                            ("Show Statistics", 114, 20, tooltip4, m_action, "stat_chb");
      
      g_bag0 = new GridBagConstraints (1,2,1,1,0,0,
                GridBagConstraints.WEST, 
                GridBagConstraints.NONE,
                new Insets(5, 5, 10, 5), 0, 0);
      grid_bag.setConstraints(chk_stats, g_bag0);
      chk_pnl.add (chk_stats);
      
      //set check boxes according to control settings:
      chk_prm.setSelected (m_control.isPlot());
      // All initial check states come from the BatchRunCntl built in createMatchTablePane.
      chk_cache.setSelected (m_control.isCache());
      
      chk_report.setSelected (m_control.isSaveReport());
      chk_showRep.setSelected (m_control.isReport());
      chk_stats.setSelected (m_control.isStats());
      
      jtp.addTab ("Display Options", chk_pnl);
      
      //create second tab to show the list of calculation parameyers recently saved
      String[] cache_tip = { "Select a record and right click fo popup menu",
                             "Use popup menu to display or hide corresponding plot"};
      lst_cache = new JList();
      // The cast below relies on Handler.createList installing a LordanoListModel on lst_cache.
      JScrollPane chk_source = Handler.instance().createList(200, 120, lst_cache, "");
      
      //tab for calculation options:
      jtp.addTab ("Cached Results", chk_source);
      
      //set model to receive updates;
      LordanoListModel model = (LordanoListModel) lst_cache.getModel();
      // The kind here and the kind in showCachedPlot's getRecord call must agree, so that listed
      // records can be fetched again.
      Set set = CacheMgr.instance().getCurrentCache().getList(Cache.STATISTICS);
      // getList may return null when the cache holds nothing of that kind; the list then starts
      // empty.
      if (set != null)
      {
         model.addLabelList (set);
      }
      // After this call the control can add records produced by later runs to the same model the
      // list shows.
      m_control.setCacheListModel (model); //now that I have model I can set it to control to update
      
      //set popup menu for the cache list
      String[] men_tips = { "Show the plot of selected record",
                            "Hide the plot of selected record"};
      // These command strings are what ButtonAction's final branch compares to reach
      // showCachedPlot and hideCachedPlot.
      String[] men_action = { "show_plot", "hide_plot" };
      String[] men_text = { "Show plot", "Hide plot"};
      JPopupMenu menu = Handler.instance().createPopupMenu (men_text, men_tips, men_action, m_action, null);
      
      lst_cache.addMouseListener (new MouseAdapter()
      {
         public void mousePressed (MouseEvent e)
         {
            // The popup is offered only on a right press while a record is selected, because both
            // menu actions work on the selected index.
            if (SwingUtilities.isRightMouseButton(e))
            {
               if (lst_cache.getSelectedIndex() != -1)
               {
                  menu.show (chk_source, e.getX(), e.getY());
               }
            }
         }
      });

      return jtp;
   }
   
   
   //create scroll pane with table to control the matches between the
   // measured spectra and corresponding corresponding film structure model.

   private JScrollPane createMatchTablePane()
   {
      //set peoperties of table and tab
      tbl_match.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));

      //column names
      String[] columnNames = {"", "Use", "Measurement", "Filmstack"};
      // Model with the four named columns and 20 initial rows. The same instance goes to
      // BatchRunCntl below and to the table.
      BatchTableModel model = new BatchTableModel(columnNames, 20);
      
      m_control = new BatchRunCntl (model);

      //set model to the Table
      tbl_match.setModel(model);

      // Columns 0 (row number) and 1 (Use flag) are capped narrow so the Measurement and Filmstack
      // columns get the remaining width.
      tbl_match.getColumnModel().getColumn(1).setPreferredWidth(30);
      tbl_match.getColumnModel().getColumn(1).setMaxWidth(40);
      
      tbl_match.getColumnModel().getColumn(0).setPreferredWidth(25);
      tbl_match.getColumnModel().getColumn(0).setMaxWidth(35);
      
      
      //set rendered for the String type value:
      tbl_match.setDefaultRenderer(String.class, new ComponentTableCellRenderer (false));
      //column 1 is of Boolean type
      JCheckBox chk_match = new JCheckBox();
      chk_match.setBorderPaintedFlat (true);
      chk_match.setHorizontalAlignment(SwingConstants.CENTER);
      
      // Column 1 holds Booleans, edited and drawn as centred check boxes. clearSelectedRows writes
      // false into it when a cell is cleared.
      tbl_match.getColumnModel().getColumn(1).setCellEditor (new DefaultCellEditor (chk_match));
      tbl_match.getColumnModel().getColumn(1).setCellRenderer (new CheckBoxRenderer());

      //at the beginning you want to have 20 rows numbered from 0 to 19
      for (int i=0; i<20; i++)
      {
         // Fills column 0 with 0 to 19, matching the 20 rows the model was built with.
         model.setValueAt(String.valueOf(i), i, 0);
      }
      //=====================================================
          
      //test
      for (int i=0; i<4; i++)
      {
         System.out.println("Column= " + i + " " + model.getColumnName(i));
      }
      
      tbl_match.setBackground(Color.lightGray);
      tbl_match.getTableHeader().setBackground(button_clr);
      tbl_match.getTableHeader().setFont (title_fnt);
      
      HeaderTableCellRenderer hr = new HeaderTableCellRenderer();
      
      tbl_match.getColumnModel().getColumn(0).setHeaderRenderer(hr);
      tbl_match.getColumnModel().getColumn(1).setHeaderRenderer(hr);
      tbl_match.getColumnModel().getColumn(2).setHeaderRenderer(hr);
      tbl_match.getColumnModel().getColumn(3).setHeaderRenderer(hr);
      

      // Cell selection lets a single column be selected across rows. getSelectedCell and the popup
      // logic tell the spectra column (2) from the film column (3) this way.
      tbl_match.setCellSelectionEnabled(true);
      // Press opens the table popup, and a double click opens the spectrum viewer or the film
      // stack editor depending on the column.
      tbl_match.addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            showTablePopup(e);
         }
         public void mouseReleased(MouseEvent e)
         {
            onTableReleased(e);
         }
         public void mouseClicked(MouseEvent e)
         {
            onTableDoubleClick (e);
         }
      });
      
      //create scroller for the table tab:
      JScrollPane scroller = new JScrollPane();
      scroller.setPreferredSize(new Dimension(300, 290));
      scroller.setMinimumSize(new Dimension(30, 29));
      scroller.setOpaque(true);
      scroller.getViewport().setView(tbl_match);
      
      return scroller;  
   }
   
   //this is to display the Filminput parameters, calc. values and plot option mapping
    private void setupParamTable()
    {
      //set peoperties of table and tab
      tbl_param.setBorder(new LineBorder(Color.black));

      tbl_param.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
      
      //column names
      String[] columnNames = {"", "Parameter", "Nom.Value", "Calc.", "Plot"};
      // Parameter table with four rows. applyFilmstackParams clears it and refills it from the
      // film stack in row 0 of the Process table.
      ParamTableModel model = new ParamTableModel(columnNames, 4);

      //set model to the Table
      tbl_param.setModel(model);
      
      //columns 3 and 4 are of Boolean type
      JCheckBox chk_match = new JCheckBox();
      chk_match.setBorderPaintedFlat (true);
      chk_match.setHorizontalAlignment(SwingConstants.CENTER);
      
      // Columns 3 (Calc.) and 4 (Plot) are Boolean check boxes. Clicks on them are also passed to
      // the model through onParamTableClicked.
      tbl_param.getColumnModel().getColumn(3).setCellEditor (new DefaultCellEditor (chk_match));
      tbl_param.getColumnModel().getColumn(3).setCellRenderer (new CheckBoxRenderer());
      
      JCheckBox chk_plot = new JCheckBox();
      chk_plot.setBorderPaintedFlat (true);
      chk_plot.setHorizontalAlignment(SwingConstants.CENTER);
      
      tbl_param.getColumnModel().getColumn(4).setCellEditor (new DefaultCellEditor (chk_plot));
      tbl_param.getColumnModel().getColumn(4).setCellRenderer (new CheckBoxRenderer());
      
      tbl_param.getColumnModel().getColumn(4).setPreferredWidth(25); 
      tbl_param.getColumnModel().getColumn(3).setPreferredWidth(25); 
      
      tbl_param.getColumnModel().getColumn(0).setPreferredWidth(25); 
      tbl_param.getColumnModel().getColumn(0).setMaxWidth(35); 
 
      //set rendered for the String type value:
      tbl_param.setDefaultRenderer(String.class, new ComponentTableCellRenderer (false));

      //at the beginning you want to have 4 rows numbered from 1 to 4
      for (int i=0; i<4; i++)
      {
         // Row labels here are 1-based (1 to 4), unlike the 0-based numbering in the Process
         // table.
         model.setValueAt(String.valueOf(i+1), i, 0);
      }
      //=====================================================
      
      //color
      tbl_param.setBackground(Color.lightGray);
      
      tbl_param.getTableHeader().setBackground(button_clr);
      tbl_param.getTableHeader().setFont (title_fnt);
      tbl_param.getTableHeader().setBorder (BorderFactory.createLineBorder(Color.black,1));
      
      HeaderTableCellRenderer hr = new HeaderTableCellRenderer();
      
      tbl_param.getColumnModel().getColumn(0).setHeaderRenderer(hr);
      tbl_param.getColumnModel().getColumn(1).setHeaderRenderer(hr);
      tbl_param.getColumnModel().getColumn(2).setHeaderRenderer(hr);
      tbl_param.getColumnModel().getColumn(3).setHeaderRenderer(hr);
      tbl_param.getColumnModel().getColumn(4).setHeaderRenderer(hr);
      

      tbl_param.setCellSelectionEnabled(true);
      
      tbl_param.setToolTipText
      ("Parameters of First Filmstack in Process table");
      
      // Only plain clicks are handled; this table has no popup.
      tbl_param.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent ev)
         {
            onParamTableClicked (ev);
         }
      });

      //create scroller for the table tab:
      sp_tbl_param.setPreferredSize(new Dimension(300, 80));
      // Small minimum size so the scroller can shrink inside the 300 by 80 parameter panel.
      sp_tbl_param.setMinimumSize(new Dimension(30, 29));
      sp_tbl_param.setOpaque(true);
      sp_tbl_param.getViewport().setView(tbl_param);   
   }
   
   //popup events   
   private void onFilmReleased(MouseEvent e)
   {
   
   }
    
   /**
    * Right-button press only. The menu is drawn 30 pixels right and 10 down from the pointer so it
    * does not cover the clicked item.
    */
   private void showFilmPopup(MouseEvent e)
   {
      if (SwingUtilities.isRightMouseButton(e))
      {
         flm_pop.show(lst_films, e.getX() + 30, e.getY() + 10);
      }
   }
   
   /**
    * No action on release; popups are triggered on press.
    */
   private void onMeasReleased (MouseEvent e)
   {
   
   }

   /**
    * Mirrors showFilmPopup for the measurement list, with the same offset.
    */
   private void showMeasPopup(MouseEvent e)
   {
      if (SwingUtilities.isRightMouseButton(e))
      {
         mat_pop.show(lst_meas, e.getX() + 30, e.getY() + 10);
      }
   }
   
   /**
    * Enables Add only for events flagged as still adjusting, which mouse selection in a JList
    * produces. Nothing in this class disables the button again.
    */
   private void onMeasSelectionChanged(ListSelectionEvent e)
   {
      if (e.getValueIsAdjusting())
      {
         btn_addMat.setEnabled (true);
      }
   }
   
   /**
    * Same rule as onMeasSelectionChanged, for the film Add button.
    */
   private void onFilmSelectionChanged(ListSelectionEvent e)
   {
      if (e.getValueIsAdjusting())
      {
         btn_addFilm.setEnabled (true);
      }
   }
   
    
   /**
    * Copies the point-selection state of the spectra in the given row to every other row holding
    * the same number of spectra, pairing them by index. Rows with an empty spectra cell are
    * skipped.
    */
   private  void linkSpectra (int row)
   {
      BatchTableModel mod = (BatchTableModel) tbl_match.getModel();
      //Get the row
      SpectrumWrapper spw = (SpectrumWrapper) mod.getElementAt (row, 2);
      if (spw == null)
      {
         return;
      }

      // The source spectra give the flags and templates that are pushed to the other rows.
      ElliSpectrum[] spec = spw.getSpec();
      BatchTableModel tmod = (BatchTableModel) tbl_match.getModel(); 
      int numRows = tmod.getRowCount();
      
      //copy templates
      //create matrix of templates
      ArrayList template_array = new ArrayList (spec.length);
      // Templates are read once up front. Each target spectrum j then receives the object returned
      // by getSelectTemplate of source spectrum j.
      for (int i=0; i<spec.length; i++)
      {
         template_array.add (spec[i].getSelectTemplate());
      }
      
      SpectrumWrapper spw1 = null;
      // Example: the source row holds 2 spectra, row 5 holds 2 and row 6 holds 3. Row 5 is linked
      // element by element and row 6 is left unchanged.
      for (int i=0; i<numRows; i++)
      {
         if (i != row)
         {
            spw1 = (SpectrumWrapper) tmod.getElementAt (i, 2);
            if (spw1 == null)
            {
               continue;
            }
            ElliSpectrum[] spec2 = spw1.getSpec();
            
            if (spec2.length == spec.length)
            {
               //link
               for (int j=0; j<spec2.length; j++)
               {
                  spec2[j].setSelected (spec[j].isSelectedSpectrum());
                  spec2[j].setSelectTemplate ( (Object[][]) template_array.get (j));
               }
            }
         }
      }
      //all rows that have equal size of list of measured spectra in the column 2
      //Also link the:
      // weights
      //selection of points
      
      String[] message = {
         "Linking was COMPLETED SUCCESSFULY",
         "Please note that ONLY spectra of the same size",
         "Are Linked. Other spectra may be independent",
         "All changes in selection or weight of points",
         "In one spectrum is propages to all the linked spectra",
      };
      // The message is shown after the loop whatever number of rows matched, including none.
      Handler.instance().popMessage(message, "Linking Successful", "info");
   }

   /**
    * Asks for confirmation and then lets BatchRunCntl apply the values from a parameter file to
    * the film stacks it holds, reporting success or failure in a dialog.
    */
   private void modifyFilmstacks(ActionEvent e)
   {
      String[] message = { 
         "You Selected the Option that", 
         "That allows to Change Values of Selected",
         "Filmstack Parameters defined in the special",
         "Text file (*.fmf)","Do you want to proceed?"
      };
      
      int er = Handler.instance().popConfirmDialog
       (message, "Confirmation","YES_NO",JOptionPane.QUESTION_MESSAGE);
     
      if (er == JOptionPane.YES_OPTION)
      {
         if (m_control.modifyFilstacks())
         {
            String[] message01 = { "Filmstacks were modified successfully" };
            Handler.instance().popMessage(message01, "Confirmation", "info");
         }
         else
         {
            String[] problem = { 
               "There was a Problem Modifying Filmstack Parameters",
               "Please check *.fmf file you are using",
               "And try again" };
            Handler.instance().popMessage(problem , "Problem", "warning");
         }
      }
   
   }
   
   //***********************************************************
   //  show popup or act on double click for Process table:
   //***********************************************************
   private void onTableDoubleClick (MouseEvent e)
   {
      // Only double clicks act. The column under the pointer picks the viewer: 2 for spectra, 3
      // for film stacks.
      if (e.getClickCount() == 2) 
      {
         System.out.println("Mouse clicked 2");
         Point p = e.getPoint();
         if (tbl_match.columnAtPoint(p) == 2)
         {
            //get row:
            int row = tbl_match.rowAtPoint (p);
            Object el = ((BatchTableModel) tbl_match.getModel()).getElementAt (row, 2);
            if (el != null)
            {
               // Modal viewer on a throw-away Frame, opened for the wrapper's spectra array.
               SpecIndexDialog dialog  = new SpecIndexDialog (new Frame(), true);
               dialog.setSpectra (((SpectrumWrapper) el).getSpec());
               dialog.setVisible (true);
            }
         }
         else if (tbl_match.columnAtPoint(p) == 3)
         {
            // The editor receives a clone, so closing it unchanged or cancelling leaves the table
            // object untouched. The returned stack is then compared with the original through
            // equals.
            FilmStack flm = null;
            FilmstackEditorDialog fse_dialog = null;
            int row = tbl_match.rowAtPoint (p);
            Object el = ((BatchTableModel) tbl_match.getModel()).getElementAt (row, 3);
            try
            {
               if (el != null)
               {
                  fse_dialog = new FilmstackEditorDialog (new Frame (), true);
                  // The stored stack is cloned before editing; the result is compared to the
                  // original to see whether anything changed.
                  fse_dialog.setFilmStack ((FilmStack) ((FilmStack)el).clone());
                  fse_dialog.setVisible(true);

                  flm = fse_dialog.getFilmstack();
                  
                  //check the name
                  if (!flm.equals ((FilmStack) el))
                  {
                     //Filmstack changed. Determine how to proceed:
                     String[] message = {
                        "Filmstack: " + ((FilmStack)el).getName() + " was changed",
                        "Please select the update  option",
                        "'Update single' - updates only one selected filmstack",
                        "'Update All' all instances of this filmstack in the table"};
                        // The code treats JOptionPane.YES_OPTION as the first button, "Update
                        // single". Any other result, including closing the dialog, goes to the
                        // update-all branch.
                        String[] op_text = { "Update single", "Update All" };
                        
                        //default option to update single
                        int ans = Handler.instance().popOptionDialog (message, 
                                "Filmstack update selection", "info",op_text, op_text[0]);
                                
                        //the parameter table follows the first filmstack in the table
                        boolean update_params = (row == 0);
                        // update_params tracks whether row 0's stack was replaced, because the
                        // parameter table always mirrors row 0. Editing row 0 sets it at once.
                        if (ans == JOptionPane.YES_OPTION)// Update single selected Filmstack:
                        {
                           ((BatchTableModel) tbl_match.getModel()).setValueAt (fse_dialog.getFilmstack(),row, 3);
                        }
                        else // Update all instances of Filmstack--> copy everithing
                        {
                           // Update-all matches rows by the original stack name, so every row that
                           // held a stack of that name receives the edited one.
                           String flmName = ((FilmStack) el).getName();
                           //copy everithing to all records in the table
                           //we use simple String filmstack name as a key to check if it had cahnged
                          if (! ((BatchTableModel) tbl_match.getModel()).updateSameFilmstacks (flm, flmName))
                          {
                             String[] prb = {
                               "There was a problem updating some filstacks",
                                "Please check log forn details"
                             };
                             Handler.instance().popMessage (prb, "Problem updating", "warning");
                             return;
                          }//end of updating filmstacks

                          // Example: the user edits row 4, named "oxide", and row 0 also holds
                          // "oxide". After updateSameFilmstacks has run, row 0 carries the new
                          // stack, so the parameters are refreshed too.
                          if (!update_params)// check the first record if changed (NOTE: already changed)
                          {
                             Object el_0 = ((BatchTableModel) tbl_match.getModel()).getElementAt (0, 3);
                             if (el_0 instanceof FilmStack)
                             {
                                if (((FilmStack) el_0).getName().equals (flm.getName()))
                                {
                                   //this was a first record that also updated automatically
                                   //Use this record as a auto-update for Parameter Selection dialog
                                   update_params = true;
                                } 
                             }
                          }
                         }//end of doing update ALL
                         
                      //NOW - if the first Filmstack in the table  was updated
                      // need to repopulate parameter Table
                      // If nothing whas updated do nothing
                      
                      if (update_params)
                      {
                         // Re-reads row 0 after the updates so the parameter table is built from
                         // the stack now stored there.
                         el = ((BatchTableModel) tbl_match.getModel()).getElementAt (0, 3);
                         applyFilmstackParams ((FilmStack) el);
                      }//end of popl parameter table with Data
                  }//end of changing control
                  // Disposes the dialog whether or not the stack changed; the hidden owner Frame
                  // is disposed in the finally block.
                  fse_dialog.dispose();
               }//end of opening Filmstack dialog
            } //end of try
            catch (Exception ex)
            {
               logger.error("Problem updating filmstack", ex);
            }
            finally
            {
               // Each editor was given its own new Frame as owner; disposing it here releases that
               // native window on every exit path, including exceptions.
               if (fse_dialog != null && fse_dialog.getOwner() != null)
               {
                  fse_dialog.getOwner().dispose();
               }
            }
         }//end of double click on the filmstack cell         
      }
   }
   
   //: check what field user clicked:
   private void onParamTableClicked (MouseEvent e)
   {
      // Only the Calc. (3) and Plot (4) check columns are passed to the model, which updates its
      // parameters for that row and column.
      Point p = e.getPoint();
      int col  = tbl_param.columnAtPoint(p); 
      if (col == 3 || col == 4)
      {
         int row = tbl_param.rowAtPoint(p);
         ( (ParamTableModel) tbl_param.getModel()).updateParameters (row, col);
      }
   }
   //...error checking for filmstacks
   private void applyFilmstackParams (FilmStack fs)
   {
      // Refills the parameter table from the stack's calculated parameters and then warns
      // separately if the stack has no calculated or no displayed parameters. The table is cleared
      // and refilled before the checks, so it reflects the stack even when a warning follows.
      ArrayList list = fs.getCalcParameters();
      //update the parameter table: NOTE
      ParamTableModel tmod = (ParamTableModel) tbl_param.getModel();
      //clear the prameter table
      tmod.clear();
      //update the params..
      tmod.setParameters (list);

      //CHECK for all conditions:
      if (list == null || list.isEmpty())
      {
         //no calculated parameters are checked. popup with warning
         String[] me = { "No Calculated parameters are selected in this filmstack", 
                        "Please select calculated parameters before adding filmstack" };
         Handler.instance().popMessage (me, "No Calculation parameters", "warning");
      }
      
      // The displayed-parameter check is separate, so a stack can trigger both warnings in a row.
      list = fs.getDisplayedParameters();
      if (list == null || list.isEmpty())
      {
         //no displayed parameters are selected in this filmstack
         String[] me = { "No Displayed parameters are selected in this filmstack", 
                        "To display calculation results - please mark relevant parameters as 'displayed'" };
         Handler.instance().popMessage (me, "No Displayed parameters", "warning");
      }
      
   }
   
   private void onTableReleased(MouseEvent e)
   {
   }
   
   //======================================
   // Table pop-up menu:
   //======================================
   private void showTablePopup (MouseEvent e)
   {
      // Right press only. Every item that depends on the selection is disabled first and then
      // enabled as the rules below allow. Add Row, Link Spectra and Modify FilmStacks are never
      // disabled here.
      if (SwingUtilities.isRightMouseButton(e))  
      {
         //check if there are selected cells:
         int[] range = getSelectedCell();
         //initially disable all items
         mi_tblPaste.setEnabled (false);
         mi_tblDelete.setEnabled (false);
         mi_tblInsertRow.setEnabled(false);
         mi_tblRemoveRow.setEnabled(false);
         
         // Remove needs a selection in the Measurement (2) or Filmstack (3) column. Paste also
         // needs a prior Copy from the matching list: spectra for column 2, film stacks for column
         // 3.
         if (range != null && (range[0] == 2 || range[0] == 3) )
         {
            //anable 
            mi_tblDelete.setEnabled (true);
            //check if we have some items in the buffer
            if (range[0] == 2 && selected_mes != null)
            {
               //specra
               mi_tblPaste.setEnabled (true);
            }
            else if (range[0] == 3 && selected_flm != null)
            {
               //filmstacks
               mi_tblPaste.setEnabled (true);
            }
         }

         //enable/disable remove/add row items:
         if (range != null)
         {
            // Insert and Remove Row need only a selected cell in any column.
            mi_tblInsertRow.setEnabled(true);
            mi_tblRemoveRow.setEnabled(true);
         }
         
         // The popup is shown whether or not any items were enabled.
         tbl_pop.show (tbl_match, e.getX() + 30, e.getY() + 10);
      }
   }
   
   
   //*************************
   // Action routines
   //*************************
   private void onFilmDoubleClick(MouseEvent e)
   {
      // A double click in the film list opens the editor on the selected stack.
      if (e.getClickCount() == 2)
      {
         editSelectedFilmstack();
      }
   }
   /**
    * A double click shows the first selected measurement; clicks with no selection are ignored.
    */
   private void onMeasDoubleClick (MouseEvent e)
   {
      if (e.getClickCount() == 2)
      {
         int ind = lst_meas.getSelectedIndex();
         if (ind != -1)
         {
            loadMeasurement (ind);
         }
      }
   }
   
   /**
    * Fetches the measurement at list index ind, shows it, and caches its wrappers in m_hashMes.
    * Returns the raw vector of spectrum arrays, which is empty when loading failed.
    */
   private Vector loadMeasurement (int ind )
   {
      String name = null;
      Vector row_data = new Vector();
      //get vector of spectra
      name = m_dataSource.getMeasurement (ind, row_data);
      if ( !row_data.isEmpty())
      {
         row_data.trimToSize();
         // A data set with several spectrum lists is not shown as a whole. The user picks one
         // label, and all labels are cached so the whole batch can be assigned later.
         if (row_data.size() > 1)
         {
            //there is more than 1 spectrum here:
            //display the index dialog and let the user select the one to display:
            String[] sel_name = new String[row_data.size()];
            for (int i=0; i<row_data.size(); i++)
            {
               // Labels are 1-based, for example "1_run.dat" and "2_run.dat". assignMeasurements
               // looks for the "1_" form to recognise a cached batch.
               sel_name[i] = String.valueOf (i+1) + "_"+ name;
            }
            String[] message1 = { "Data Set: " + name, 
                                  "Contains a Batch of Measurements",
                                  "Please Select a Measurement Your Would Like to Review"
                                };
            Object[] ret = SelectionOptionPane.showDialog ("Selecting Plot", message1, sel_name);
            if (ret != null)
            {
               String s = (String) ret[0];
               //construct the object wrapper:
               int ind1 = s.indexOf ("_");
               // Cutting at the first underscore recovers the number even when the name itself
               // contains underscores: "2_a_b.dat" gives "2", which maps to vector index 1.
               s = s.substring (0, ind1);
               //get spec corresponding to the selected entry (labels are 1-based)
               ElliSpectrum[] wrp = (ElliSpectrum[])row_data.get (Integer.parseInt (s) - 1);

               showSpectra (wrp);
               //adjust hashtable:
               for (int i=0; i<sel_name.length; i++)
               {
                  // Caching happens only when the user made a selection; cancelling the choice
                  // leaves m_hashMes unchanged.
                  m_hashMes.put(sel_name[i], new SpectrumWrapper((ElliSpectrum[])row_data.get (i), sel_name[i]));
               }
            }
         }
         else
         {
            // With one list it is shown directly and cached under the plain name, replacing any
            // earlier entry.
            ElliSpectrum[] spec = (ElliSpectrum[])row_data.get (0);
            showSpectra (spec);
            //add to hash table:
            if (m_hashMes.containsKey(name))
            {
               m_hashMes.remove (name);
            }
            m_hashMes.put (name, new SpectrumWrapper (spec, name));               
         }
      }//end of loading data
      return row_data;
   }

   /**
    * Opens the spectrum viewer owned by the application frame returned by UtilsLeo.getFrame.
    */
   private void showSpectra (ElliSpectrum[] spec)
   {
      SpecIndexDialog dialog  = new SpecIndexDialog (UtilsLeo.getFrame());
      dialog.setSpectra (spec);
      dialog.setVisible (true);
   }
   
   /**
    * Opens the editor on the stack named by the first selected list entry, as read from DbManager,
    * and keeps the result in m_hashFilm so later assignments use the edited version.
    */
   private void editSelectedFilmstack()
   {
      if (lst_films.getSelectedValue() == null)
      {
         return;
      }

      // The stack always comes from the database, not from an earlier edit held in m_hashFilm.
      FilmStack fs = (FilmStack) DbManager.instance().getItem ("Filmstack", (String)lst_films.getSelectedValue());
      if (fs != null)
      {
         //create a new window:
         FilmstackEditorDialog fse_dialog = new FilmstackEditorDialog (new Frame (), true);
         fse_dialog.setFilmStack (fs);
         fse_dialog.setVisible(true);

         fs = fse_dialog.getFilmstack();
         fse_dialog.dispose();
         //store the edited filmstack
         if (m_hashFilm.containsKey (fs.getName()))
         {
            m_hashFilm.remove (fs.getName());
         }
         // The key is the name held by the stack the editor returns, which assignFilmstacks and
         // copyFilmstackToAll then find by list label.
         m_hashFilm.put (fs.getName(), fs);
      }
   }
   
   /**
    * Copy for measurements: stores the selected list indices for a later Paste. The indices refer
    * to positions in the list, so reloading the list changes what they point to.
    */
   private void captureMeasSelection (ActionEvent e)
   {
      selected_mes = lst_meas.getSelectedIndices();
   }
   
   /**
    * Review shows the first selected measurement, the same as a double click.
    */
   private void plotSelectedMeasurement (ActionEvent e)
   {
        int ind = lst_meas.getSelectedIndex();
        if (ind != -1)
        {
           loadMeasurement (ind);
        }
   }
   
   
   
   /**
    * Copy for film stacks: stores the selected indices, which Paste resolves through the film
    * list.
    */
   private void captureFilmSelection (ActionEvent e)
   {
      selected_flm = lst_films.getSelectedIndices();
   }
   
   private void editFilmstackAction(ActionEvent e)
   {
      editSelectedFilmstack();
   }
   
   /**
    * Pastes into the first selected row of the selected column. showTablePopup enables Paste only
    * for columns 2 and 3, and any column other than 2 is treated as the film column.
    */
   private void onPasteAction (ActionEvent e)
   {
      //which cells are selected
      int[] sel = getSelectedCell();
      
      if (sel[0] == 2)// spectra colums
      {
         pasteMeasurements (sel[1]);
      }
      else
      {
         //filmstacks
         pasteFilmstacks (sel[1]);
      }   
   }
   
   /**
    * Clears the chosen column for each selected row and unticks Use for those rows. Rows are
    * counted from the first selected row, so example: rows 3 to 5 selected in column 2 clears
    * (3,2), (4,2) and (5,2).
    */
   private void clearSelectedRows (ActionEvent e)
   {
      int[] sel = getSelectedCell();
      if (sel != null && (sel[0] == 2 || sel[0] == 3))
      {
         //get number of rows to remove
         int nums = tbl_match.getSelectedRowCount();
         for (int j=0; j<nums; j++)
         {
            tbl_match.setValueAt(null, sel[1] + j, sel[0]);
            tbl_match.setValueAt (new Boolean (false), sel[1] + j, 1);
         }
      }
   }
   
   /**
    * Does nothing until a film stack Copy has taken place.
    */
   private void pasteFilmstacks(int row)
   {
     if (selected_flm != null)
     {
        assignFilmstacks (selected_flm, row);
     }
   }
   
   /**
    * Does nothing until a measurement Copy has taken place.
    */
   private void pasteMeasurements (int row)
   {
     if (selected_mes != null)
     {
        assignMeasurements (selected_mes, row);
     }
   }
   
   //drag and drop operation
   public void processFile(File _f)
   {
      // Drag-and-drop entry point, called by DragAndDropFile for a file dropped on the table. The
      // file is read through the data source and its wrappers are appended to column 2.
      myVector vec = new myVector (1);
      if (_f != null)
      {
         // Naming follows addSpectrumWrappers, so several lists in the file get 0-based prefixes.
         Vector row_data = m_dataSource.readMesFile (_f);
         String name = _f.getName();
         addSpectrumWrappers (row_data, vec, name);
         ((BatchTableModel) tbl_match.getModel()).addArrayToColumn (vec.getArray(), 2);
         ((BatchTableModel) tbl_match.getModel()).trimRows();
      }
   }
   
   /**
    * Finds the list entry whose text equals name exactly; on a match that measurement is appended
    * to the table and the prepared run data is reset. An unknown name changes nothing.
    */
   public void selectMesFile (String name)
   {
      //check if this file is in the list
      ListModel lm = lst_meas.getModel();
      int size = lm.getSize();
      int ind = -1;
      for (int i=0; i<size; i++)
      {
         String s = (String) lm.getElementAt(i);
         // The list holds Strings, since it is filled with setListData from the data source's
         // String keys.
         if (s.equals (name))
         {
            ind = i;
            break;
         }
      }
      if (ind != -1)
      {
         int[] data = new int[1];
         data[0] = ind;
         assignMeasurements (data, -1);

         //reset prepared control data
         m_control.resetPreparedData();
      }
   }
   
   //wrap each list of spectra; several lists get an index prefix in their name
   private void addSpectrumWrappers (Vector row_data, myVector vec, String name)
   {
      // Example: one list from "a.dat" becomes "a.dat", while three lists become "0_a.dat",
      // "1_a.dat" and "2_a.dat". These prefixes start at 0, unlike the 1-based labels of
      // loadMeasurement.
      if (row_data.size() == 1)
      {
         vec.addElement (new SpectrumWrapper ((ElliSpectrum[]) row_data.elementAt (0), name));
      }
      else
      {
         for (int k = 0; k < row_data.size(); k++)
         {
            vec.addElement (new SpectrumWrapper ((ElliSpectrum[]) row_data.elementAt (k),
                new String (String.valueOf (k) + "_" + name)));
         }
      }
   }
   
   /**
    * Public entry used by the data server listener. It wraps the lists with the same 0-based
    * naming as addSpectrumWrappers, appends them to the spectra column and trims the table.
    */
   public void addMeasurementData (Vector row_data, String name)
   {
      SpectrumWrapper wrp = null;
      myVector vec = null;
      //add to the table
      if (row_data.size() == 1)
      {
         vec = new myVector (1);
         //single
         wrp = new SpectrumWrapper ((ElliSpectrum[]) row_data.elementAt (0), name);
         vec.addElement (wrp);
      }
      else
      {
         int sz = row_data.size();
         vec = new myVector (sz);
         for (int k = 0; k < sz; k++)
         {
            wrp = new SpectrumWrapper ((ElliSpectrum[]) row_data.elementAt (k),
                new String (String.valueOf (k) + "_" + name));
            vec.addElement (wrp);
         }
      }

      ((BatchTableModel) tbl_match.getModel()).addArrayToColumn (vec.getArray(), 2);
      ((BatchTableModel) tbl_match.getModel()).trimRows();
   }
   
   /**
    * Turns selected list indices into spectrum wrappers and writes them to column 2. With row -1
    * they are appended after the filled rows; otherwise they are written starting at row. One
    * selected entry can yield several wrappers when it holds a batch.
    */
   private void assignMeasurements (int[] selection, int row)
   {
      SpectrumWrapper wrp;
      myVector wrappers = new myVector(selection.length);
      for (int i=0; i<selection.length; i++)
      {
          //get the selected value
          String key = (String)lst_meas.getModel().getElementAt(selection [i]);
          // A plain-name hit is a single-list measurement previously viewed through
          // loadMeasurement.
          if (m_hashMes.containsKey (key))
          {
              wrp = (SpectrumWrapper) m_hashMes.get(key);
              wrappers.addElement (wrp);
          }
          else if (m_hashMes.containsKey (new String("1_" + key)))
          {
             //retrieve the Objects by UTILS
             myVector keys = UtilsLeo.getAllSimilarEndKeys (m_hashMes, key);
             // A "1_" hit means loadMeasurement cached a batch. Every key ending in the list label
             // is collected, which brings in "1_name", "2_name" and the rest.
             for (int k=0; k<keys.size(); k++)
             {
                wrp = (SpectrumWrapper) m_hashMes.get ((String)keys.elementAt (k));
                wrappers.addElement (wrp);
             }
          }
          else
          {
             //try to read the object from data source first
             Vector row_data = new Vector();
             // Otherwise the data is read from the source by the same index, which assumes the
             // list order matches the data source's record order. A failure is logged and the
             // entry contributes nothing.
             String name = m_dataSource.getMeasurement (selection [i], row_data);
             if (row_data.isEmpty() || name == null)
             {
               String reason = String.valueOf (selection [i]);
               logger.error("Problem loading data: index=" +  reason);
             }
             else
             {
                addSpectrumWrappers (row_data, wrappers, name);
             }
          }
      }
      // The table is trimmed after either kind of write.
      if (row != -1)
      {
         ((BatchTableModel) tbl_match.getModel()).setArrayToColumn (wrappers.getArray(), 2, row);
      }
      else
      {
          ((BatchTableModel) tbl_match.getModel()).addArrayToColumn (wrappers.getArray(), 2);
      }
      ((BatchTableModel) tbl_match.getModel()).trimRows();
   }
   
   /**
    * Resolves the selected film names to FilmStack objects, preferring edited copies in m_hashFilm
    * over DbManager. The objects go into column 3 as they are, while copyFilmstackToAll stores
    * clones.
    */
   private void assignFilmstacks(int[] selection, int row)
   {
      FilmStack fs[] = new FilmStack[selection.length];
      ListModel list = lst_films.getModel();
      String key = null;
      for (int i=0; i<selection.length; i++)
      {
          //get the selected value
          key = (String)list.getElementAt(selection [i]);
          if (m_hashFilm.containsKey (key))
          {
             fs[i] = (FilmStack) m_hashFilm.get (key);
          }
          else
          {
             fs[i] = (FilmStack)DbManager.instance().getItem ("Filmstack", key);
          }
      }
      //determine the way to assign the filmstacks
      if (row != -1)
      {
         //do not assign any parameters
         ((BatchTableModel) tbl_match.getModel()).setArrayToColumn (fs, 3, row);
      }
      else
      {
         //check if first filmstack had no value. In this case selected one will be assigned
         if (((BatchTableModel) tbl_match.getModel()).getValueAt (0, 3) == null)
         {
            // Appending into an empty table makes the first selected stack the row-0 stack, so the
            // parameter table is filled before the append.
            applyFilmstackParams (fs[0]);
         }       
         
         ((BatchTableModel) tbl_match.getModel()).addArrayToColumn (fs, 3);
      }
      
      // A paste starting at row 0 also replaces the row-0 stack, so the parameters follow it.
      if  (row == 0)
      {
         //apply filmstack parameters
         applyFilmstackParams (fs[0]);
      }
   }
   
   /**
    * Removes as many rows as are selected, starting at the first selected row.
    */
   private void removeRowsAction(ActionEvent e)
   {
      int[] sel = getSelectedCell();
      if (sel != null)
      {
         //get number of rows to remove
         ((BatchTableModel) tbl_match.getModel()).removeRows(sel[1], tbl_match.getSelectedRowCount());
      }
   }
   
   /**
    * Appends one empty row whatever the current selection.
    */
   private void addRowAction(ActionEvent e)
   {
      ((BatchTableModel) tbl_match.getModel()).addNewRows(1);
   } 
   
   /**
    * Inserts one empty row at the first selected row.
    */
   private void insertRowAction(ActionEvent e)
   {
      int[] sel = getSelectedCell();
      if (sel != null)
      {
         ((BatchTableModel) tbl_match.getModel()).insertNewRows (sel[1], 1);         
      }
   }
   
   /**
    * Returns {column, row} of the first selected cell, since JTable reports the lowest selected
    * index, or null when nothing is selected. Callers that handle several rows add
    * getSelectedRowCount to this row and so assume a contiguous block.
    */
   private int[] getSelectedCell()
   {
      int[] res = new int[2];
      res[0] = tbl_match.getSelectedColumn();
      if (res[0] == -1)
      {
         //no column selected: return null
         return null;
      }
      //get the row
      res[1] = tbl_match.getSelectedRow();
    
      return res;
   }   
   
   /**
    * Linking needs the spectra column selected. The first selected row then acts as the template
    * for every other row.
    */
   private void linkAction(ActionEvent ev)
   {
      //check if we have  just one cell selected:
      if (tbl_match.getSelectedColumn() != 2)
      {
         String[] message = {
            "Linking was NOT successful",
            "In order to Link measured Spectra",
            "Please select the cell with the Spectra",
            "You would like to use as a template",
            "And repeat the linking"
         };
         Handler.instance().popMessage (message, "Linkin Failed","error");
         
         return;
      }
      
      int row = tbl_match.getSelectedRow();
      //one selected cell -> link it
      linkSpectra (row);
   }
   
   //*************************
   // MenuSelection
   //*************************
   private void statsCheckAction (ActionEvent e)
   {
      // Each option check box simply forwards its new state to BatchRunCntl.
      m_control.setStats (((JCheckBox) e.getSource()).isSelected());
   }

   private void reportCheckAction (ActionEvent e)
   {
      m_control.setShowReport (((JCheckBox) e.getSource()).isSelected());
   }

   private void saveReportCheckAction (ActionEvent e)
   {
      m_control.setSaveReport (((JCheckBox) e.getSource()).isSelected());
   }

   private void cacheCheckAction (ActionEvent e)
   {
      m_control.setCache (((JCheckBox) e.getSource()).isSelected());
   }

   private void plotCheckAction (ActionEvent e)
   {
      m_control.setPlot (((JCheckBox) e.getSource()).isSelected());
   }
   
   /**
    * Unchecking resets the Marquardt settings to defaults. Checking opens a modal dialog on a
    * hidden, centred Frame and accepts the settings only if the dialog is still displayable after
    * it closes.
    */
   private void advancedOptions(boolean act)
   {
      // setToDefaults returns the settings object, which is stored back in the control.
      if (!act)
      {
         //set the defaults
         m_control.setMarquardtCntl(m_control.getMarquardtCntl().setToDefaults());
         String[] message = { "Calculation conditions are set to default" };
         Handler.instance().popMessage (message, "Conditions are updated","info");
         return;
      }
      
      Frame fr = new Frame();
      UtilsLeo.centerFrame (fr);
      fr.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());

      AdvancedOptDialog dialog = new AdvancedOptDialog(fr, true);
      dialog.setMarqCntl (m_control.getMarquardtCntl());
      dialog.setVisible(true);

      // A dialog that disposed itself on close is no longer displayable, so its settings are not
      // applied. The accepted path disposes it here.
      if (dialog != null && dialog.isDisplayable())
      {
         //here the control settings are acceptable:
         m_control.setMarquardtCntl(dialog.getMarqCntl());
         dialog.dispose();
         
         String[] message = { "Calculation conditions are updated" };
         Handler.instance().popMessage (message, "Conditions are updated","info");
      }
   }
   
   /**
    * The check box state selects between the default reset and the options dialog.
    */
   private void advancedCheckAction (ActionEvent e)
   {
      boolean act = ((JCheckBox) e.getSource()).isSelected();
      advancedOptions (act);
   }
   
   /**
    * Lets the user pick a .db store and lists its film stacks. A null result from DbManager leaves
    * the previous list in place.
    */
   private void openFilmstackStore (ActionEvent e)
   {
      File file = Handler.instance().getFile(
                   ObjectStore.defaultDir,
                   "Open Filmstack Store",
                    "db");
      if (file != null)
      {
         String[] flm_list = DbManager.instance().getItems ("Filmstack", file.getPath());
         if (flm_list != null)
         {
            System.out.println("list NOT NULL");
            
            // The cast relies on loadFilmStacks having installed a DefaultListModel.
            DefaultListModel model = (DefaultListModel) lst_films.getModel();
            model.clear();
            for (int i=0; i < flm_list.length; i++)
            {
               model.addElement(flm_list[i]);
            }
            
         }
      }
   }
   
   /**
    * Clears the film column for the selected rows, only when the selection starts in column 3. The
    * prepared data is reset in every case, even with no selection.
    */
   private void clearFilmstacks (ActionEvent e)
   {
      //which cells are selected
      int[] rows = getSelectedCell();
      if (rows != null)
      {
         if ((rows[0]) == 3)
         {
            //filmstacks: check how many rows are selected
            int s = rows[1];
            // Example: rows 2 to 4 selected in column 3 gives s = 2 and cnt = 3, so rows 2, 3 and
            // 4 are cleared.
            int cnt = tbl_match.getSelectedRowCount();
            for (int i = s; i < (s + cnt); i++)
            {
               ( (BatchTableModel) tbl_match.getModel()).setValueAt
                   (null, i, 3);
            }
         }
      }
   
      //reset prepared control data
      m_control.resetPreparedData();
   }
   
   /**
    * Puts a clone of the first selected film stack (the edited copy if one exists) into every row
    * that already has a measurement, then refreshes the parameter table from it.
    */
   private void copyFilmstackToAll (ActionEvent e)
   {
        //get copy of the selected  Filmstack and return to table.
        String key = (String)lst_films.getSelectedValue();
        if (key == null)
        {
           return;
        }
        FilmStack fs = null;
        if (m_hashFilm.containsKey (key))
        {
           fs = (FilmStack) m_hashFilm.get (key);
        }
        else
        {
           fs = (FilmStack)DbManager.instance().getItem ("Filmstack", key);
        }
        
        BatchTableModel mod = ((BatchTableModel) tbl_match.getModel());
        int cntr = mod.getRowCount();
        //check whats inside the filled rows
        try
        {
           // Example: spectra in rows 0, 1 and 3 give those rows their own clone, while the empty
           // row 2 is skipped.
           for (int i=0; i<cntr; i++)
           {
              if (mod.getValueAt (i, 2) != null)
              {
                 mod.setValueAt (fs.clone(), i, 3);
              }
           }
           
           // The parameter table follows the copied stack, since row 0 gets it whenever row 0
           // holds a measurement.
           applyFilmstackParams (fs);
           //reset prepared control data
           m_control.resetPreparedData();
        }
        
        catch (CloneNotSupportedException ex){}
   }
   
   /**
    * Appends the selected film stacks after the filled rows, then invalidates any data prepared
    * for a run.
    */
   private void addFilmstacksAction (ActionEvent e)
   {
      //get the indices
      int[] sel = lst_films.getSelectedIndices();
      assignFilmstacks (sel, -1);
    
      //reset prepared control data
      m_control.resetPreparedData();
   }

   /**
    * Removes values from one column for all selected rows. The column is chosen from the first
    * selected row, and column 2 is tested before column 3, so a selection that spans both removes
    * spectra.
    */
   private void removeSelectedValues (ActionEvent e)
   {
      int[] rows = tbl_match.getSelectedRows();
      System.out.println("remove action");
      if (rows != null && rows.length > 0)
      {
         System.out.println("some rows are selected= " + rows.length);
         int col = -1;
         if (tbl_match.isCellSelected (rows[0], 2))
         {
            //spectra
            col = 2;
         }
         else if (tbl_match.isCellSelected (rows[0], 3))
         {
            //filmstacks
            col = 3;
         }
         else
         {
            col = -1;
         }
         //set corresponding controls to null
         
         if (col != -1)
         {
            ( (BatchTableModel) tbl_match.getModel()).removeValuesFromColumn (rows, col);
         }
      }
   }

   /**
    * Appends every selected measurement, expanding batches, and resets the prepared run data.
    */
   private void addAllMeasurements(ActionEvent e)
   {
      int[] sel = lst_meas.getSelectedIndices();
      if (sel != null)
      {
         assignMeasurements (sel, -1);
         //reset prepared control data
         m_control.resetPreparedData();
      }
   }
   
   /**
    * An empty or null key list leaves the current list in place rather than clearing it.
    */
   private void refreshMeasList ()
   {
      String[] keys = m_dataSource.listRecords (true, -1);
      if (keys != null && keys.length > 0)
      {
         lst_meas.setListData (keys);
      }
   }
   
   
   /**
    * Lets the user choose a data source view and lists its records. A failed view choice or a
    * cancelled sort choice returns before the list changes.
    */
   private void loadDataSource(ActionEvent e)
   {
      //get data recors based on records source:
      String[] keys = null; 
      if (! m_dataSource.selectView())
      {
         String[] message = { "There was a problem with selected data source", 
                              "Please check the data server configuration and try again" };
         Handler.instance().popMessage (message, "Problem with data source", "warning");
         return;
      }
      
     //if we are here - every thing went fine. now display the list here
      int sort = -1;
      // Only file system views ask for a sort order; all other views pass -1.
      if (m_dataSource.isFileSystemView())
      {
         String name = "File Sorting selection";
         String[] m = { "Please select a sort type for listing data files:",
                        "'File Timestamp' - relates to the time file was last modified",
                        "'Name'  is the full file name; sort is case sensitive",
                        "'Sequence number' - file name is expected to end with the number",
                        null
         };
         // A null return means the user cancelled; otherwise it is the chosen sort index.
         Object ret = SelectionOptionPane.showSingleIndexSelectionDialog(name, m,
                        Sorter.sortOptions, 3);
         if (ret == null)
         {
            return;
         }
         sort = ((Integer)ret).intValue();
      }
      try
      {
         // A null key list keeps the old list; errors are logged and reported in a message.
         keys = m_dataSource.listRecords (false, sort);
         if (keys != null)
         {
            lst_meas.setListData(keys);
         }
         
      } 
      catch (Exception ex)
      {
         logger.error("Problem displaying the list of data in specified location", ex);
         String[] me = {"Problem displaying the list of data in specified location",
                        "Exception : " + ex.getMessage() };
         Handler.instance().popMessage (me, "Problem displaying data records", "warning");
      }     
   }
   
   //=================================
   // Close dialog routine
   //=================================
   private void  closeAction (ActionEvent e)
   {
      // Removing the listener before disposing stops the data server from calling back into a
      // closed window.
      setVisible (false);
      if (m_listener != null)
      {
         DataSourceServer.instance().removePropertyChangeListener (m_listener);
      }
      dispose();
   }
   
   //=========================
   //       RUN action
   //=========================
   private void runBatchAction (ActionEvent e)
   {
      // A run starts only after BatchRunCntl has turned the table pairs into prepared data. This
      // dialog only opens the modal run dialog, which shares the same control.
      if ( ! m_control.prepareData())
      {
         //message
         String[] mes = { "Data preparation is NOT completed", 
                          "Please set matching Filmstack-Measured Data pairs",
                          "In the Table and try again" };
         Handler.instance().popMessage (mes, "Data is NOT set", "error");
         
         return;
      }
      
      //displays main dialog. user should hit start again:
      BatchRunDialog dialog = new BatchRunDialog (UtilsLeo.getFrame(), true, m_control);
      // The run dialog is modal, so this call blocks until it closes.
      dialog.setVisible (true);
   }
   
   
   
   /**
    * Undoes showCachedPlot for the selected record. It does nothing unless that record is marked
    * displayed, then clears the mark and removes the spectra and plots stored under the record
    * key.
    */
   private void hideCachedPlot ()
   {
      int ind = lst_cache.getSelectedIndex();
      if (ind == -1)
      {
         return;
      }
      
      LordanoListModel model = (LordanoListModel) lst_cache.getModel();
      //check if already displayed
      if (!model.isRecordSelected (ind))
      {
         return;
      }
      
      //update list display:
      model.updateLabelState (ind, false);
      
      // The record key is what addCompareSpectra used, so the same entries are removed.
      String key = model.getRecord(ind);
      //remove from the data set  and plot
      CompareDataCntl.instance().removeCompareSpectra(key);
      CompareDataCntl.instance().removeSpecPlots (key);
   }
   
   /**
    * Shows the selected cached Statistics record in the compare plot unless it is already marked
    * displayed. The plot work is queued on the event thread.
    */
   private void showCachedPlot ()
   {
      int ind = lst_cache.getSelectedIndex();
      if (ind == -1)
      {
         return;
      }
      
      // The displayed flag prevents adding the same record to the plot twice.
      LordanoListModel model = (LordanoListModel) lst_cache.getModel();
      //check if already displayed
      if (model.isRecordSelected (ind))
      {
         return;
      }

      //key of the cached record
      final String key = model.getRecord(ind);

      //requst object from Cach manager:
      final Statistics stats = (Statistics) 
              CacheMgr.instance().getCurrentCache().getRecord(Cache.STATISTICS, key);
      //Runable to execute in the GUI thread:
      if(stats != null)
      {
          try
          {
              // invokeLater queues the plot update, so it runs after this method has returned.
              SwingUtilities.invokeLater(new Runnable()
              {
                  public void run()
                  {
                      CompareDataCntl.instance().addCompareSpectra(stats, key, 3);
                      //make data plot visible:
                      CompareDataCntl.instance().plotToFront();
                  }
              });
          }
          catch (Exception ex)
          {
              logger.error("Problem displaying the plot of the cahced batch results", ex);
              return;
          }
      }
      
      //mark the record as displayed
      model.updateLabelState (ind, true);
   }
   
   //=====================
   // Window closing
   //=====================
   private void onWindowClosing(WindowEvent e)
   {
      // Same teardown as closeAction for the window's close box: hide, detach from the data
      // server, dispose.
      setVisible (false);
      
      //remove property change listener:
      if (m_listener != null)
      {
         DataSourceServer.instance().removePropertyChangeListener (m_listener);
      }
      
      dispose();
   }
   
   /**
    * Standalone launch of the window.
    */
   public static void main(String args [])
   {
      BatchPrepareDialog dialog = new BatchPrepareDialog();
      dialog.show();
   }
   
   /**
    * Centres the frame each time it is shown; hiding goes straight to the superclass.
    */
   public void setVisible(boolean t)
   {
      if (t == true)
      {
         UtilsLeo.centerFrame (this);
      }
      super.setVisible(t);
   }
   
   //create button and add listener
   private JButton createButton2(String text, int width, int height, String img_name, boolean listener)
   {
      // The dispatcher is attached only when asked, so buttons with their own handling, such as
      // Help, stay out of ButtonAction.
      JButton btn = Handler.instance().createButton(text, img_name, width, height, null);
      if (listener)
      {
         btn.addActionListener(m_action);
      }
      return btn;
   }
   
   //Check if ActionListener is attached to proper button
   class ButtonAction implements ActionListener
   {
      /**
       * Dispatches by kind of source: JButtons by identity, JCheckBoxes by action command, and any
       * other AbstractButton (the menu items) by identity and then by the cache popup commands.
       */
      public void actionPerformed(ActionEvent e)
      {
         Object source = e.getSource();
         
         // JCheckBox is not a JButton, so check boxes fall through to the next test.
         if (source instanceof JButton)
         {
            //buttons 
            if (source == btn_OK)
            {
               runBatchAction (e);
            }
            else if (source == btn_Cancel)
            {
               closeAction(e);
            }
            else if (source == btn_loadMeas)
            {
               loadDataSource (e);
            }
            else if (source == btn_addMat)
            {
               addAllMeasurements(e);
            }
            else if (source == btn_removeMat)
            {
               removeSelectedValues(e);
            }
            else if (source == btn_addFilm)
            {
               addFilmstacksAction(e);
            }
            else if (source == btn_addToAll)
            {
               copyFilmstackToAll (e);
            }
            else if (source == btn_removeFlm)
            {
               clearFilmstacks (e);
            }
            else if (source == btn_loadFilm)
            {
               openFilmstackStore (e);
            }
         }
         else if (source instanceof JCheckBox)
         {
            // These strings must match the commands given in createOptionsPane.
            String act_name = ((JCheckBox) source).getActionCommand();
            if (act_name.equals("plot_chb"))
            {
               plotCheckAction (e);
            }
            else if (act_name.equals("cache_chb"))
            {
               cacheCheckAction (e);
            }
            else if (act_name.equals("save_report_chb"))
            {
               saveReportCheckAction(e);
            }
            else if (act_name.equals("report_chb"))
            {
               reportCheckAction (e);
            }
            else if (act_name.equals("stat_chb"))
            {
               statsCheckAction (e);
            }
            else if (act_name.equals("advanced_chb"))
            {
               advancedCheckAction (e);
            }
         }
         else
         {
            // Every remaining source is cast to AbstractButton, which covers the JMenuItems of all
            // the popups.
            String act_name = ((AbstractButton)source).getActionCommand();
            if (source == mi_mesCopy)
            {
               captureMeasSelection (e);
            }
            else if (source == mi_mesReview)
            {
               plotSelectedMeasurement (e);
            }
            else if (source  == mi_flmCopy)
            {
               captureFilmSelection (e);
            }
            else if (source  == mi_flmReview)
            {
               editFilmstackAction (e);
            }
            else if (source == mi_tblPaste)
            {
               onPasteAction (e);
            }
            else if (source == mi_tblDelete)
            {
               clearSelectedRows (e);
            }
            else if (source == mi_tblRemoveRow)
            {
               removeRowsAction(e);
            }
            else if (source == mi_tblAddRow)
            {
               addRowAction (e);
            }
            else if (source == mi_tblInsertRow)
            {
               insertRowAction (e);
            }
            else if (source == mi_tblLinkMes)
            {
               linkAction (e);
            }
            else if (source == mi_tblModifyFlm)
            {
               modifyFilmstacks (e);
            }
            else if (act_name.equals("show_plot"))
            {
               showCachedPlot ();
            }
            else if (act_name.equals ("hide_plot"))
            {
               hideCachedPlot();
            }
         }
      }
   }
}
