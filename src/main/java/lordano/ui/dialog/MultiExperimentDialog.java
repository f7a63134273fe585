/*
 * Builds a Swing window in which the user pairs measured ellipsometry spectra with filmstacks in a
 * match table, chooses where measurements are read from, and starts one combined fit over the
 * ticked pairs. The data source panel creates the shared TFCDataSource that the measurement list
 * reads, and its radio buttons switch that source's view; returning to the first tab rereads the
 * list. One UserAction instance receives every button's action command and routes it to add,
 * remove, clear or calculate. Added or edited filmstacks are also passed to the parameter table
 * and the link panel. The calculation runner, serialized on one lock, fits the match table through
 * MultiExperimentCntl, caches each result under its spectrum name and refreshes the parameter
 * table.
 */
package lordano.ui.dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.core.Math.Marquardt;
import lordano.core.Store.DbManager;
import lordano.io.DataSourceServer;
import lordano.ui.controls.CompareDataCntl;
import lordano.ui.controls.MultiExperimentCntl;
import lordano.ui.controls.TFCDataSource;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.InternalFileChooser;
import lordano.utils.LordaNoException;
import lordano.utils.LordanoListModel;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.BatchTableModel;
import lordano.utils.table.CheckBoxRenderer;
import lordano.utils.table.ComponentTableCellRenderer;
import lordano.utils.table.HeaderTableCellRenderer;
import lordano.utils.table.MultiExperimentParameterTableModel;

public class MultiExperimentDialog extends JFrame  {
    
    /**
     * Column indexes in the match table model: column 0 holds the row number as text, column 1 the
     * Use flag, MEAS_COLUMN the measurement wrapper and FLM_COLUMN the filmstack.
     */
    public final static int      MEAS_COLUMN  = 2;
    public final static int      FLM_COLUMN   = 3;
    
    /**
     * Shared listener for the dialog's buttons and radio buttons. buildLayout creates it before
     * any panel, because each panel registers it on its buttons while building.
     */
    ActionListener                m_action;
    
    MainMatchPanel                m_matchPanel;
    CalculationPanel              m_calcPanel;
    JLabel                        m_resultLabel;
    DataSourcePanel               m_dataSourcePanel;
    MultiFilmstackLinkPanel       m_linkPanel;
    JTabbedPane                   m_mainTabPanel;
    
    JTable                        tbl_param;
    
    /**
     * Assigned inside DataSourcePanel's component setup, so it stays null until that panel has
     * been constructed. loadMeasurementList and the measurement list's double-click both read from
     * it.
     */
    TFCDataSource                 m_dataSource;
    
    /**
     * Created lazily by the first calculation run and then reused by every later run.
     */
    MultiExperimentCntl           m_control;
    
    /**
     * Held for the whole of each calculation run, so two quick Start Calculation clicks run one
     * after the other instead of working on m_control at the same time.
     */
    private final Object          m_calcLock = new Object();
   
    public MultiExperimentDialog(){
        super("Multi-Experiment dialog");
        setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
        buildLayout();
    }
    
    /**
     * Order matters here: m_action must exist before the panels register it, and the data source
     * panel must be built before loadMeasurementList at the end reads m_dataSource.
     */
    private void buildLayout(){
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        m_action = new UserAction();
        m_matchPanel = new MainMatchPanel();
        m_dataSourcePanel = new DataSourcePanel();
        m_linkPanel = new MultiFilmstackLinkPanel();
        m_calcPanel = new CalculationPanel();
        JPanel northPanel = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        northPanel.setLayout(gb);
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(5,5,5,5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gb.setConstraints(m_matchPanel, gbc);
        northPanel.add(m_matchPanel);
        
        gbc.gridy = 1;
        gb.setConstraints(m_calcPanel, gbc);
        northPanel.add(m_calcPanel);
        
        m_mainTabPanel = new JTabbedPane();
        m_mainTabPanel.addTab("Set configuration", northPanel);
        m_mainTabPanel.addTab("Layers & Materials Links", m_linkPanel);
        m_mainTabPanel.addTab("Select Data Source", m_dataSourcePanel);
        m_mainTabPanel.setSelectedIndex(0);
        // The listener dereferences tbl_param, which createParameterPane assigns only further
        // down. It works because tab changes reach it only after construction has finished.
        m_mainTabPanel.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e){
                JTabbedPane tabPane = (JTabbedPane) e.getSource();
                // Coming back to the configuration tab rereads the record list from m_dataSource,
                // whose view the Select Data Source tab may have switched, and refreshes the
                // parameter table.
                if(tabPane.getSelectedIndex() == 0){
                    loadMeasurementList();
                    ((MultiExperimentParameterTableModel)tbl_param.getModel()).update();
                }
            }
        });
       
        JScrollPane parameterPane = createParameterPane();
       
        Container cont = this.getContentPane();
        GridBagLayout gb2 = new GridBagLayout();
        cont.setLayout(gb2);
        
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.insets = new Insets(10,10,5,10);
        gb2.setConstraints(m_mainTabPanel, gbc2);
        cont.add(m_mainTabPanel);
        
        gbc2.gridy = 1;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        gbc2.anchor = GridBagConstraints.CENTER;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.insets = new Insets(5,10,10,10);
        gb2.setConstraints(parameterPane, gbc2);
        cont.add(parameterPane);
        
        // Runs after every panel exists, because it reads m_dataSource, which the DataSourcePanel
        // constructor has already created.
        loadMeasurementList();
        this.pack();
    }
    
    /**
     * Replaces the measurement list contents with the records m_dataSource lists for its current
     * view. When listRecords returns null, the list keeps what it already showed.
     */
    private void loadMeasurementList(){
        LordanoListModel model = (LordanoListModel) m_matchPanel.lst_meas.getModel();
        String[] records = m_dataSource.listRecords(true);
        if(records != null){
            model.addFreshArray(records);
        }
    }
    
    
    /**
     * Measurement list on the left, match table in the middle and filmstack list on the right,
     * with add and remove buttons between them. The add buttons start disabled and are enabled by
     * the first mouse press on their list.
     */
    class MainMatchPanel extends JPanel{
        
        JTable                      tbl_match;
        JList                       lst_meas, lst_flm;
        JButton                     btn_addMeas, btn_addFlm, btn_removeFlm, btn_removeMes;

        /**
         * Filmstacks opened from the filmstack list, keyed by their name. addFilmstack takes the
         * object from here before falling back to the database.
         */
        Map                         map_Flm;
        Map                         map_Meas;
        
        MainMatchPanel(){
            super(true);
            map_Flm = new HashMap();
            map_Meas = new HashMap();
            buildLayout();
        }
        
        private void buildLayout(){
            setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
            
            GridBagLayout gb = new GridBagLayout();
            this.setLayout(gb);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            // A height of four lets the list span the whole button column: strut, add, remove,
            // strut.
            gbc.gridheight = 4;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(10,10,10,10);
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            
            lst_meas = new JList();
            JScrollPane sp1 = Handler.instance().createList(150, 200, lst_meas, "Measurements Data");
            gb.setConstraints(sp1, gbc);
            this.add(sp1);
            
            // The struts at the top and bottom of the button column push the two buttons toward
            // the middle rows.
            Component vs_01 = Box.createVerticalStrut(25);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridheight = 1;
            gb.setConstraints(vs_01, gbc);
            this.add(vs_01);
            
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.gridheight = 1;
            gbc.insets = new Insets(5,5,5,5);
            gbc.fill = GridBagConstraints.NONE;
            btn_addMeas = Handler.instance().createButton("Add Data", "2right.gif", 127, 25, new String[]{"Add selected measurement"});
            btn_addMeas.setHorizontalTextPosition(SwingConstants.LEADING);
            btn_addMeas.setEnabled(false);
            btn_addMeas.setActionCommand("add_mes");
            btn_addMeas.addActionListener(m_action);
            gb.setConstraints(btn_addMeas, gbc);
            this.add(btn_addMeas);
            
            gbc.gridy = 2;
            gbc.fill = GridBagConstraints.NONE;
            btn_removeMes = Handler.instance().createButton("Remove", "2left.gif", 120, 25, new String[]{"Remove selected measurement from the table"});
            btn_removeMes.setActionCommand("remove_mes");
            btn_removeMes.addActionListener(m_action);
            gb.setConstraints(btn_removeMes, gbc);
            this.add(btn_removeMes);
            
            Component vs_02 = Box.createVerticalStrut(25);
            gbc.gridx = 1;
            gbc.gridy = 3;
            gbc.gridheight = 1;
            gb.setConstraints(vs_02, gbc);
            this.add(vs_02);
            
            
            // The match table spans all four rows and two columns, between the two button columns.
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.gridheight = 4;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(10,10,10,10);
            gbc.anchor = GridBagConstraints.CENTER;
            tbl_match = new JTable();
            JScrollPane sp2 = createMatchTablePane();
            sp2.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Calculation Setup"));
            gb.setConstraints(sp2, gbc);
            this.add(sp2);
            
            
            gbc.gridx = 4;
            gbc.gridy = 1;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(5,5,5,5);
            btn_addFlm = Handler.instance().createButton("Add", "2left.gif", 127, 25, new String[]{"Add selected filmstack"});
            btn_addFlm.setEnabled(false);
            btn_addFlm.setActionCommand("add_flm");
            btn_addFlm.addActionListener(m_action);
            gb.setConstraints(btn_addFlm, gbc);
            this.add(btn_addFlm);
            
            gbc.gridy = 2;
            gbc.fill = GridBagConstraints.NONE;
            btn_removeFlm = Handler.instance().createButton("Remove", "2right.gif", 120, 27, new String[]{"Add selected filmstack"});
            btn_removeFlm.setHorizontalTextPosition(SwingConstants.LEADING);
            btn_removeFlm.setActionCommand("remove_flm");
            btn_removeFlm.addActionListener(m_action);
            gb.setConstraints(btn_removeFlm, gbc);
            this.add(btn_removeFlm);
      
            gbc.gridx = 5;
            gbc.gridy = 0;
            gbc.gridheight = 4;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(10,10,10,10);
            lst_flm = new JList();
            JScrollPane sp3 = Handler.instance().createList(150, 200, lst_flm, "Filmstacks");
            gb.setConstraints(sp3, gbc);
            this.add(sp3);
            loadFilmstacks();
            
            lst_meas.addMouseListener(new MouseAdapter(){
               // Any press enables Add Data, even if it leaves no row selected; addMeasurement
               // itself checks for index -1.
               public void mousePressed(MouseEvent me){
                  btn_addMeas.setEnabled(true);
               }
               public void mouseClicked(MouseEvent me){
                  // A double-click shows the selected record's spectra without adding them to the
                  // match table.
                  if(me.getClickCount() == 2){
                  LordanoListModel model = (LordanoListModel) lst_meas.getModel();
                  int index = lst_meas.getSelectedIndex();
                  if(index != -1){
                      String name = model.getRecord(index);
                      Vector spec = new Vector(1);
                      // getMeasurement fills spec and reports success. Only the first element, an
                      // ElliSpectrum array, is shown.
                      boolean ok = MultiExperimentDialog.this.m_dataSource.getMeasurement(name, spec);
                      if (!ok) {
                          Handler.instance().popMessage(
                                  new String[]{
                                          "There was a problem reading selected data",
                                  "Operation is cancelled"
                                  }, "Problem reading data", "warning");
                          return;
                      }
                      ElliSpectrum[] spectra = (ElliSpectrum[]) spec.get(0);
                      showSpectra(spectra);
                  }
                  }
               }
            });
            
            lst_flm.addMouseListener(new MouseAdapter(){
                public void mousePressed(MouseEvent me){
                   btn_addFlm.setEnabled(true);
                }
                // A double-click opens the filmstack from the database in the editor.
                public void mouseClicked(MouseEvent me){
                    if(me.getClickCount() == 2){
                        LordanoListModel model = (LordanoListModel) lst_flm.getModel();
                        int index = lst_flm.getSelectedIndex();
                        if(index != -1){
                            String name = model.getRecord(index);
                            FilmStack fs = (FilmStack)DbManager.instance().getItem("Filmstack", name);
                            // possibly can edit
                            if ( fs != null) {
                                editFilmstack(fs);
                                // Storing the object under its name means a later Add uses this
                                // instance rather than loading a new one from the database.
                                if (map_Flm.containsKey(fs.getName())){
                                    // just removed and replace with updated one
                                    map_Flm.remove(fs.getName());
                                }
                                map_Flm.put(fs.getName(), fs);
                            }
                        }
                    }
                }
            });
            
            
        }

        /**
         * Shows the editor with fs and, once setVisible returns, reads back its filmstack and
         * disposes the dialog. The returned value is whatever getFilmstack gives, and the match
         * table caller treats null as no change.
         */
        private FilmStack editFilmstack(FilmStack fs){
            FilmstackEditorDialog fsDialog = new FilmstackEditorDialog(UtilsLeo.getFrame(), true);
            fsDialog.setFilmStack(fs);
            fsDialog.setVisible(true);
            FilmStack flm_01 = fsDialog.getFilmstack();
            fsDialog.dispose();
            return flm_01;
        }
        
        /**
         * Opens a SpecIndexDialog owned by the application frame to display the spectra.
         */
        private void showSpectra(ElliSpectrum[] spec){
            SpecIndexDialog sdt = new SpecIndexDialog(UtilsLeo.getFrame());
                       
            sdt.setSpectra(spec);
            sdt.setVisible(true);
        }
        
        /**
         * Builds a BatchTableModel with the four named columns and the count 10. Each existing row
         * gets its index as text in column 0 and an unticked Use flag in column 1, so rows are
         * numbered before any pairing. Column 1 edits through a check box, and String cells render
         * through ComponentTableCellRenderer.
         */
        private JScrollPane createMatchTablePane(){
            tbl_match.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
            String[] columnNames = new String[]{"", "Use", "Measurement", "Filmstack"};
            BatchTableModel btm = new BatchTableModel(columnNames, 10);
            tbl_match.setModel(btm);
            tbl_match.getColumnModel().getColumn(1).setPreferredWidth(30);
            tbl_match.getColumnModel().getColumn(1).setMaxWidth(40);
            tbl_match.getColumnModel().getColumn(0).setPreferredWidth(25);
            tbl_match.getColumnModel().getColumn(0).setMaxWidth(35);
            // stringClass is looked up once through classForName and reused on later calls,
            // including by createParameterPane.
            tbl_match.setDefaultRenderer(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, 
                                         new ComponentTableCellRenderer(false));
            // set the Use column to act like check boxes
            JCheckBox but = new JCheckBox();
            but.setBorderPaintedFlat(true);
            but.setHorizontalAlignment(JLabel.CENTER);
            tbl_match.getColumnModel().getColumn(1).setCellEditor(
                    new DefaultCellEditor(but)
            );
            tbl_match.getColumnModel().getColumn(1).setCellRenderer(new CheckBoxRenderer());
            
            // Example: with three rows, column 0 reads "0", "1", "2" and every Use cell starts as
            // false.
            for(int i=0; i<btm.getRowCount(); i++){
                btm.setValueAt(String.valueOf(i), i, 0);
                btm.setValueAt(new Boolean(false), i, 1);
            }
            tbl_match.getTableHeader().setBackground(Handler.instance().getButtonBackground());
            tbl_match.getTableHeader().setFont(Constants.title_font);
            HeaderTableCellRenderer renderer2 = new HeaderTableCellRenderer();
            for(int i=0; i<btm.getColumnCount(); i++){
                tbl_match.getColumnModel().getColumn(i).setHeaderRenderer(renderer2);
            }
            tbl_match.setCellSelectionEnabled(true);
            // A double-click on a filled measurement cell shows its spectra, and one on a filled
            // filmstack cell opens it for editing.
            tbl_match.addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent me){
                   if(me.getClickCount() == 2){
                       // cell holds the column at index 0 and the row at index 1.
                       int[] cell = getSelectedCell();
                       BatchTableModel model = (BatchTableModel) tbl_match.getModel();
                       // A warning appears instead when nothing is selected, when the column is
                       // neither the measurement nor the filmstack column, or when the cell holds
                       // an empty String.
                       if(cell == null ||(cell[0] != MEAS_COLUMN && cell[0] != FLM_COLUMN) ||
                       (model.getValueAt(cell[1], cell[0]) instanceof String &&
                       StringUtils.isEmpty((String)model.getValueAt(cell[1],cell[0])))
                       ){
                           Handler.instance().popMessage(
                               new String[]{
                                  "Selected cell does not appear to have a valid record to display",
                                  " Please select a cell with Filmstack or Measurement record and try again"
                                 }, "No record selected", "warning");
                       }else{
                           Object value = model.getElementAt(cell[1], cell[0]);
                           if(cell[0] == MEAS_COLUMN ){
                               
                               // Measurement cells hold SpectrumWrapper objects placed there by
                               // addMeasurement.
                               showSpectra(((SpectrumWrapper)value).getSpec());
                           }
                           if(cell[0] == FLM_COLUMN){
                               FilmStack fs = (FilmStack) value;
                               // An edited filmstack replaces the cell and is passed on, with its
                               // row, to the link panel and to the parameter table, so all three
                               // agree. A null result from the editor leaves everything unchanged.
                               fs = editFilmstack(fs);
                               if(fs != null){
                                   model.setValueAt(fs, cell[1], cell[0]);
                                   MultiExperimentDialog.this.m_linkPanel.updateFilmstack(cell[1], fs);
                                   ((MultiExperimentParameterTableModel)MultiExperimentDialog.this.tbl_param.getModel()).updateFilmstack(fs);
                               }
                               
                           }
                       }
                   }
                }
            });
            JScrollPane sp2 = new JScrollPane();
            sp2.setPreferredSize(new Dimension(300, 200));
            sp2.setMinimumSize(new Dimension(300, 200));
            sp2.setOpaque(true);
            sp2.getViewport().setView(tbl_match);
            return sp2;
        }
        
        /**
         * Fills the filmstack list with the Filmstack item names from DbManager. A null result
         * leaves the list empty.
         */
        private void loadFilmstacks(){
            LordanoListModel model = (LordanoListModel) lst_flm.getModel();
            String[] items = DbManager.instance().getItems("Filmstack", null);
            if(items != null){
                model.addFreshArray(items);
            }
            
        }

    }
    
    /**
     * Offers three measurement sources side by side: a file chooser, database measurement names
     * and data server names. A group of radio buttons picks one of them, and file system is
     * selected at start.
     */
    class DataSourcePanel extends JPanel {
        
        InternalFileChooser              m_chooser;
        JPanel                           p_chooser;
        JList               lst_measDb, lst_dataServer;
        JScrollPane                      sp_measDb, sp_dataServer;
        JRadioButton        btn_file, btn_db, btn_server;
        

        /**
         * Both name lists are filled once, at construction, and are not reloaded later.
         */
        DataSourcePanel(){
            super(true);
            buildComponents();
            loadDatabaseMeasurements();
            loadDataServerNames();
        }
        private void buildComponents() {
            GridBagLayout layout = new GridBagLayout();
            this.setLayout(layout);
            GridBagConstraints constraints = new GridBagConstraints();
            
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 2;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = new Insets(10,10, 10, 10);
            constraints.weightx = 1.0;
            m_chooser = new InternalFileChooser();
            p_chooser = m_chooser.getFilePanel("File System");
            p_chooser.setPreferredSize(new Dimension(350, 250));
            layout.setConstraints(p_chooser, constraints);
            add(p_chooser);
            
            constraints.gridx = 2;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.fill = GridBagConstraints.NONE;
            lst_measDb = new JList();
            sp_measDb = Handler.instance().createList(150, 250, lst_measDb, "Database");
            layout.setConstraints(sp_measDb, constraints);
            add(sp_measDb);
            
            constraints.gridx = 3;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            lst_dataServer = new JList();
            sp_dataServer = Handler.instance().createList(150, 250, lst_dataServer, "Data Server");
            layout.setConstraints(sp_dataServer, constraints);
            add(sp_dataServer);
            
            // The button group allows one selection at a time. The action commands set here are
            // the strings setSourceView and UserAction compare against.
            ButtonGroup bg = new ButtonGroup();
            btn_file = new JRadioButton("File System");
            btn_db = new JRadioButton("Database");
            btn_server = new JRadioButton("Data Server");
            bg.add(btn_file);
            bg.add(btn_db);
            bg.add(btn_server);
            btn_file.setSelected(true);
            btn_file.setPreferredSize(new Dimension(120, 20));
            btn_db.setPreferredSize(new Dimension(120, 20));
            btn_server.setPreferredSize(new Dimension(120, 20));
            btn_file.addActionListener(m_action);
            btn_db.addActionListener(m_action);
            btn_server.addActionListener(m_action);
            btn_file.setActionCommand("Filesystem");
            btn_db.setActionCommand("Database");
            btn_server.setActionCommand("Dataserver");
            
            JPanel p_sourceSelect = new JPanel();
            p_sourceSelect.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Source Selection"));
            p_sourceSelect.setLayout(new GridLayout(1, 3));
            p_sourceSelect.add(btn_file);
            p_sourceSelect.add(btn_db);
            p_sourceSelect.add(btn_server);
            
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.gridwidth = 4;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            layout.setConstraints(p_sourceSelect, constraints);
            add(p_sourceSelect);
            
            // The dialog-wide data source is created here and given this panel's file chooser, so
            // building this panel is what makes m_dataSource usable.
            m_dataSource = new TFCDataSource(0);
            m_dataSource.setFileChooser(m_chooser);
        }
        
        private void loadDatabaseMeasurements(){
            String[] items = DbManager.instance().getItems("Measurement", null);
            LordanoListModel model = (LordanoListModel) lst_measDb.getModel();
            if(items != null){
                model.addFreshArray(items);
            }
        }
        
        /**
         * The server is queried only when m_dataSource reports it available. Otherwise the Data
         * Server list stays empty.
         */
        private void loadDataServerNames(){
            if(m_dataSource.isDataServerAvailable()){
                String[] items = DataSourceServer.instance().getNamesArray();
                if(items != null){
                    LordanoListModel model = (LordanoListModel) lst_dataServer.getModel();
                    model.addFreshArray(items);
                }
            }
        }
        /**
         * Enables the chosen source's component, gives it focus and a highlighted border, disables
         * and dims the other two, and finally switches m_dataSource to the same view name. It
         * expects all three components to carry a TitledBorder, since the casts fail otherwise.
         * Example: "Database" enables sp_measDb, highlights its border and calls
         * setView("Database"). A string matching none of the three changes nothing.
         */
        void setSourceView(String device){
            if(device.equals("Filesystem")){
                p_chooser.setEnabled(true);
                p_chooser.requestFocusInWindow();
                
                sp_dataServer.setEnabled(false);
                sp_measDb.setEnabled(false);
                
                TitledBorder b1 = (TitledBorder)p_chooser.getBorder();
                p_chooser.setBorder(Constants.highLightBorder(b1));
                
                TitledBorder b2 = (TitledBorder)sp_dataServer.getBorder();
                sp_dataServer.setBorder(Constants.deHighLightBorder(b2));
                
                TitledBorder b3 = (TitledBorder)sp_measDb.getBorder();
                sp_measDb.setBorder(Constants.deHighLightBorder(b3));
                
                m_dataSource.setView("Filesystem");
            } else if(device.equals("Database")){
                p_chooser.setEnabled(false);
                
                
                sp_measDb.setEnabled(true);
                sp_measDb.requestFocusInWindow();
                sp_dataServer.setEnabled(false);
                
                TitledBorder b1 = (TitledBorder)p_chooser.getBorder();
                p_chooser.setBorder(Constants.deHighLightBorder(b1));
                
                TitledBorder b2 = (TitledBorder)sp_dataServer.getBorder();
                sp_dataServer.setBorder(Constants.deHighLightBorder(b2));
                
                TitledBorder b3 = (TitledBorder)sp_measDb.getBorder();
                sp_measDb.setBorder(Constants.highLightBorder(b3));
                m_dataSource.setView("Database");
            } else if(device.equals("Dataserver")){
                p_chooser.setEnabled(false);
                sp_measDb.setEnabled(false);
                sp_dataServer.setEnabled(true);
                sp_dataServer.requestFocusInWindow();
                
                TitledBorder b1 = (TitledBorder)p_chooser.getBorder();
                p_chooser.setBorder(Constants.deHighLightBorder(b1));
                
                TitledBorder b2 = (TitledBorder) sp_dataServer.getBorder();
                sp_dataServer.setBorder(Constants.highLightBorder(b2));
                
                TitledBorder b3 = (TitledBorder) sp_measDb.getBorder();
                sp_measDb.setBorder(Constants.deHighLightBorder(b3));
                
                m_dataSource.setView("Dataserver");
            }
        }
        
    }
    
    /**
     * Holds the Start Calculation and Clear All buttons and also creates m_resultLabel, which
     * runCalculation and resetAll write to.
     */
    class CalculationPanel extends JPanel{
        JButton         btn_calc, btn_clear;

        CalculationPanel(){
            super(true);
            buildButtons();
        }
        
        private void buildButtons(){
            setBorder(Constants.getBorder(Constants.TITLE_BORDER,"Calculation"));
            GridBagLayout gb = new GridBagLayout();
            this.setLayout(gb);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5,5,5,5);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.weightx = 1.0;
            btn_calc = Handler.instance().createButton("Start Calculation", "ArrowOn.gif", 
                                                150, 27, new String[]{"Start calculation using selected", "Filmstack-Measurement pairs"});
            btn_calc.addActionListener(m_action);
            btn_calc.setActionCommand("calculate");
            gb.setConstraints(btn_calc, gbc);
            this.add(btn_calc);
            
            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.CENTER;
            btn_clear = Handler.instance().createButton("Clear All", "Cancel_.gif", 
                                                150, 27, new String[]{"Clear the data from the Match and Parameters tables", 
                                                                      "This action cannot be rolledback"});
            btn_clear.addActionListener(m_action);
            btn_clear.setActionCommand("clear");
            gb.setConstraints(btn_clear, gbc);
            this.add(btn_clear);
            
            m_resultLabel = new JLabel();
            m_resultLabel.setPreferredSize(new Dimension(150, 27));
            m_resultLabel.setMinimumSize(new Dimension(150, 27));
            gbc.gridx = 2;
            gbc.anchor = GridBagConstraints.EAST;
            gb.setConstraints(m_resultLabel, gbc);
            this.add(m_resultLabel);
        }
    }
    
    /**
     * Compares the action command against fixed strings. Each matching branch returns, so one
     * event runs at most one handler, and an unmatched command is ignored.
     */
    class UserAction implements ActionListener{
        
        public void actionPerformed(ActionEvent ae){
            String action = ae.getActionCommand();
            
            if(action.equals("Filesystem") || action.equals("Database") || action.equals("Dataserver")){
                m_dataSourcePanel.setSourceView(action);
                return;
            }
            
            if(action.equals("add_flm")){
                addFilmstack();
                return;
            }
            
            if(action.equals("add_mes")){
                addMeasurement();
                return;
            }
            
            if(action.equals("remove_flm")){
                removeFilmstack();
                return;
            }
            
            if(action.equals("remove_mes")){
                removeMeasurement();
                return;
            }
            
            // The run goes to the thread pool when it is alive, or otherwise to a new thread named
            // Multi-Calc. Either way it leaves the event thread, and m_calcLock orders runs that
            // overlap.
            if(action.equals("calculate")){
                CalculationRunner runner = new CalculationRunner();
                ThreadPool.instance();
                if(ThreadPool.isPoolAlive()){
                    ThreadPool.instance().addRequest(runner);
                }else{
                    Thread thread = new Thread (runner, "Multi-Calc");
                    thread.start();
                }
                return;
            }
            
            
            if(action.equals("clear")){
                int result = Handler.instance().popOptionDialog(new String[]{ "You have selected to remove All Filmstack-Data pairs",
                                                                            "And related data from the tables",
                                                                            "This action cannot be rolled back. Do you want to proceed?"},
                                                        "Reset All Data", 
                                                        "warning", 
                                                        new String[]{"Proceed", "Cancel"},
                                                        "Proceed"
                                 );
                // Only a result of 1, the second option Cancel, aborts. Any other returned value
                // goes on to resetAll.
                if(result == 1){
                    return;
                }
                resetAll();
                return;
            }
        }
    }
    
    class CalculationRunner implements Runnable{
        
        CalculationRunner(){
            
        }
        
        /**
         * Every run takes m_calcLock for its full length, so concurrent runs queue instead of
         * interleaving on m_control and the caches.
         */
        public void run(){
            synchronized(m_calcLock){
                runCalculation();
            }
        }
        
        private void runCalculation(){
            
            if(m_control == null){
                m_control = new MultiExperimentCntl();
            }
            
            // setData reads the pairs from the match table model. A false result ends the run with
            // no message from this method.
            boolean dataOK = m_control.setData((BatchTableModel)m_matchPanel.tbl_match.getModel());
            if(!dataOK){
            	return;
            }
            
            try{
            	Marquardt marq = m_control.calculate();
            	
            	// mesData, fitSpec and getFilmstack(i) are read with the same index, so entry i of
            	// each belongs to the same pair. The correlation, confidence limits and chi-square
            	// come from the one Marquardt fit and are copied into every set.
            	List mesData = m_control.getMesData();
            	List fitSpec = m_control.getBestFit();
            	
            	int setSize = mesData.size();
            	Cache cache = CacheMgr.instance().getCurrentCache();
            	// The compare charts are cleared before the loop, so afterwards they show only
            	// this run's spectra.
            	CompareDataCntl.instance().setMainWindowVersion(false);
            	CompareDataCntl.instance().clearChartsData();
            	
            	for(int i=0; i<setSize; i++){
            		// add to cache
            		Cache.ResultsSet set = new Cache.ResultsSet((ElliSpectrum[])mesData.get(i), (List)fitSpec.get(i), 
            				m_control.getFilmstack(i),
            				marq.correlation(), marq.confLimits(), marq.chiSq());
            		
            		set.setParameters(m_control.getFilmstack(i).getCalcParameters());
            		// The key is the SPECTRUM_NAME of the first spectrum in the pair, the name
            		// addMeasurement wrote there. The same name is used for the cache record and
            		// for the compare spectra.
            		String mesName = (String)((ElliSpectrum[])mesData.get(i))[0].getAttributes().getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
            		cache.addCacheRecord(Cache.CALCULATION, (String)((ElliSpectrum[])mesData.get(i))[0].getAttributes().getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME), set);
            		CompareDataCntl.instance().addCompareSpectra(set, mesName, 1);
            	}
            	
            	((MultiExperimentParameterTableModel)tbl_param.getModel()).update();
            	String[] msg = null;
            	// A Marquardt.OK status gives a completion message with the convergence type. Any
            	// other status builds a stopped message.
            	if(marq.error() == Marquardt.OK){
            		msg = new String[] {"Calculation completed", marq.getConvergenceType(), "Please review the results"};
            		Handler.instance().popMessage(msg, "Calculation completed", "info");
            	} else {
            		ArrayList list = marq.getErrorMessage();
            		if(list != null && !list.isEmpty()){
            			// Example with two error messages: msg has 5 entries. "Calculation
            			// stopped" sits at 0, the messages are copied to 1 and 2, and the closing
            			// lines go to length-2 = 3 and length-1 = 4, just after the copied block.
            			msg = new String[3+list.size()];
            			msg[0] = "Calculation stopped";
            			String[] arr = new String[list.size()];
            			list.toArray(arr);
            			System.arraycopy(arr, 0, msg, 1, arr.length);
            			msg[msg.length-2] = "Please review the results and ";
            			msg[msg.length-1] = "Repeat calculation if necessary";
            		} else {
            			msg = new String[] {"Calculation stopped", "Because one of the calculation criteria was reached", "Please review the results - you may need to repeat calculation"};
            		}
            		Handler.instance().popMessage(msg, "Calculation stopped", "info");
            	}
            	
            	// The MSE label is written only when chi is not negative, trimmed to three through
            	// UtilsLeo. Otherwise the label keeps its previous text.
            	if( marq != null && marq.chi() >= 0){
            		m_resultLabel.setText(new StringBuffer().append("MSE= ").append(UtilsLeo.trimDoubleToString(marq.chi(), 3)).toString());
            	}
            }catch(LordaNoException cex){
            	Handler.instance().popMessage(cex.getMessageDescription(), "Problem during calculation", "error");
            } catch (Exception ex){
            	Handler.instance().popMessage(new String[]{"Program encountered problem during calculation", ex.getMessage(),
            	"Calculation cancelled- please check log for details"}, "Problem dueing calculation", "error");
            	return;
            }
            
        }
    }
    
    /**
     * The frame is centered only when it is being shown. Hiding skips the centering.
     */
    public void setVisible(boolean flag){
        if(flag) UtilsLeo.centerFrame(this);
        super.setVisible(flag);
    }
    
    /**
     * A minimized or maximized window is first restored to normal state and then raised.
     */
    public void toFront(){
        if(getExtendedState() != Frame.NORMAL){
            setExtendedState(Frame.NORMAL);
        }
        super.toFront();
    }
    
    /**
     * Clears the match table, the MSE label, the parameter table and the link panel. map_Flm and
     * both lists keep their contents.
     */
    private void resetAll(){
        ((BatchTableModel)m_matchPanel.tbl_match.getModel()).resetAll();
        m_resultLabel.setText("");
        ((MultiExperimentParameterTableModel)tbl_param.getModel()).resetAll();
        m_linkPanel.resetAll();
    }
    
    /**
     * Adds the filmstack selected in the right-hand list to the next free filmstack cell, then
     * passes the same object to the parameter table and the link panel. Nothing happens when no
     * list row is selected.
     */
    private void addFilmstack(){
       int index = m_matchPanel.lst_flm.getSelectedIndex();
       if(index != -1){
           String name = ((LordanoListModel)m_matchPanel.lst_flm.getModel()).getRecord(index);
           FilmStack fs = null;
           // An instance already opened and stored in map_Flm is preferred, and the database is
           // asked only when there is none.
           if(m_matchPanel.map_Flm.containsKey(name)){
               fs = (FilmStack) m_matchPanel.map_Flm.get(name);
           }
           if(fs == null){
               fs = (FilmStack) DbManager.instance().getItem("Filmstack", name);
           }
           
           BatchTableModel model = ((BatchTableModel)m_matchPanel.tbl_match.getModel());
           // addNextValue puts fs in the filmstack column and returns the row it used.
           int row = model.addNextValue(fs, FLM_COLUMN);
           // Use is ticked only when that row's measurement cell, read through getValueAt, is not
           // empty, so a filmstack alone is not marked for calculation.
           if(!StringUtils.isEmpty((String)model.getValueAt(row, MEAS_COLUMN))){
        	   model.setValueAt(new Boolean(true), row, 1);
           } else {
        	   model.setValueAt(new Boolean(false), row, 1);
           }
           ((MultiExperimentParameterTableModel)tbl_param.getModel()).addFilmstack(fs);
           m_linkPanel.addFilmstack(fs);
       }
    }
    
    /**
     * Reads the selected record through m_dataSource and adds one match-table row for each
     * spectrum array it returns. Nothing happens when no list row is selected.
     */
    private void addMeasurement(){
       int index = m_matchPanel.lst_meas.getSelectedIndex();
       
       try{
           if(index != -1){
               LordanoListModel model = (LordanoListModel)m_matchPanel.lst_meas.getModel();
               String name = model.getRecord(index);
               Vector contain = new Vector(1);
               // On a false return a warning appears and nothing is added. The vector may hold
               // several spectrum arrays, and each one gets its own row.
               if(!m_dataSource.getMeasurement(name, contain)){
                   Handler.instance().popMessage(
                           new String[]{
                                   "There was a problem reading selected data",
                           "Operation is cancelled"
                           }, "Problem reading data", "warning");
                   return;
               }
               int size = contain.size();
               for(int i=0; i<size; i++){
                   ElliSpectrum[] spectra = (ElliSpectrum[]) contain.get(i);
                   // get the internal name if possible
                   String iName = (String)spectra[0].getAttributes().getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
                   // if the spectra name is blank or does not start with the record name, use the record name
                   if(StringUtils.isBlank(iName) || !iName.startsWith(name)){
                       iName = name;
                   }
                   // The name is written back to element 0 because runCalculation reads the cache
                   // key from the first spectrum.
                   spectra[0].getAttributes().setValue(iName, ElliSpectrum.SpecAttribution.SPECTRUM_NAME); // the name the results are cached under
                   SpectrumWrapper wrapper = new SpectrumWrapper(spectra, iName);
                   BatchTableModel btmodel = ((BatchTableModel)m_matchPanel.tbl_match.getModel());
                   int row = btmodel.addNextValue(wrapper, MEAS_COLUMN);
                   // Use is ticked only when that row already holds a FilmStack.
                   if(btmodel.getElementAt(row, FLM_COLUMN) instanceof FilmStack){
                	   btmodel.setValueAt(new Boolean(true), row, 1);
                   } else {
                	   btmodel.setValueAt(new Boolean(false), row, 1);
                   }
               }
           }
       }catch(Exception ex){
           String[] msg = new String[] {"Problem loading measured data", ex.getMessage()};
           Handler.instance().popMessage(msg, "Data Loading Problem", "error");
       }
    }
    
    /**
     * Returns the match table selection as column then row, or null when no column is selected.
     */
    private int[] getSelectedCell(){
       int[] cell = new int[2];
       cell[0] = m_matchPanel.tbl_match.getSelectedColumn();
       if(cell[0] == -1){
           return null;
       }
       cell[1] = m_matchPanel.tbl_match.getSelectedRow();
       return cell;
    }
    
    /**
     * Acts only when the selected cell is in the filmstack column and holds a value. It then
     * unticks Use, empties the cell and drops the filmstack from the link panel. Any other
     * selection shows a warning.
     */
    private void removeFilmstack(){
        int[] cell = getSelectedCell();
        FilmStack fs = null;
        BatchTableModel model = (BatchTableModel)m_matchPanel.tbl_match.getModel();
        if(cell != null && cell[0] == FLM_COLUMN && model.getValueAt(cell[1], cell[0]) != null){
           fs = (FilmStack)model.getElementAt(cell[1], cell[0]);
           model.setValueAt(new Boolean(false), cell[1], 1);
           model.setValueAt(null, cell[1], cell[0]);
           m_linkPanel.removeFilmstack(fs);
           return;
        }
        Handler.instance().popMessage(new String[]{"Please select the table cell with filmstack",
                                                    "That you would like to remove and try again"},
                                      "No filmstack Selection",
                                      "warning"
                     );
    }
    
    /**
     * Acts only when the selected cell is in the measurement column and holds a value. It then
     * unticks Use and empties the cell. Any other selection shows a warning.
     */
    private void removeMeasurement(){
        int[] cell = getSelectedCell();
        FilmStack fs = null;
        BatchTableModel model = (BatchTableModel)m_matchPanel.tbl_match.getModel();
        if(cell != null && cell[0] == MEAS_COLUMN && model.getValueAt(cell[1], cell[0]) != null){
           model.setValueAt(new Boolean(false), cell[1], 1);
           model.setValueAt(null, cell[1], cell[0]);
           return;
        }
        Handler.instance().popMessage(new String[]{"Please select the table cell with Measured Data",
                                                    "That you would like to remove and try again"},
                                      "No Data Selection",
                                      "warning"
                     );
    }
        
    /**
     * Creates the scroll pane holding the parameter table.
     */
    private JScrollPane createParameterPane(){
        // Boolean cells get the check box renderer and editor as table-wide defaults by value
        // class, whereas the match table sets them on column 1 alone.
        tbl_param = new JTable();
        MultiExperimentParameterTableModel model = new MultiExperimentParameterTableModel();
        tbl_param.setModel(model);
        
        tbl_param.setDefaultRenderer(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, 
                                     new ComponentTableCellRenderer(false));
        
        JCheckBox cb = new JCheckBox();
        cb.setBorderPaintedFlat(true);
        cb.setHorizontalAlignment(JLabel.CENTER);
        // booleanClass is looked up on first use and shared by the renderer and editor calls that
        // follow.
        tbl_param.setDefaultRenderer(booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass, 
                                     new CheckBoxRenderer());
        tbl_param.setDefaultEditor(booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass, 
                                   new DefaultCellEditor(cb));
        tbl_param.getTableHeader().setBackground(Handler.instance().getButtonBackground());
        tbl_param.getTableHeader().setFont(Constants.title_font);
        tbl_param.setCellSelectionEnabled(true);
        
        JScrollPane sp2 = new JScrollPane();
        sp2.setPreferredSize(new Dimension(400, 150));
        sp2.setMinimumSize(new Dimension(100, 29));
        sp2.setOpaque(true);
        sp2.getViewport().setView(tbl_param);
        sp2.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Parameters"));
        return sp2;
    }
    
    /**
     * Standalone entry point: it sets the look and feel, logging and the Administrator profile
     * before building the dialog, so the components are created under that look and feel.
     */
    public static void main(String args[]){
        Handler.instance().setLookFeel();
        Handler.instance().configureLog();
        ConfigurationManager.instance().loadUserProfile("Administrator");
        MultiExperimentDialog med = new MultiExperimentDialog();
        med.setVisible(true);
        
    }
    
    /*############################################################################################
      ####                                                                                    ####
      ####                 Reflection stuff for internal uises                                ####
      ####                                                                                    ####
      ############################################################################################*/
    static Class stringClass, booleanClass;
    
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lazy
     * initializers of stringClass and booleanClass can call this inside an expression without a
     * try block.
     */
    private static Class classForName(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException cnf){
            throw (new NoClassDefFoundError(cnf.getMessage()));
        }
    }
}
