/*
 * Runs a batch of curve fits, one per measurement, on a background thread and shows the progress
 * and results in a dialog: per-fit text, a statistics table, and one chart tab per fitted
 * parameter. setVisible(true) starts a Calculation thread, which steps m_sequenceNum through the
 * control's measurement set and posts each table, status and chart update to the event thread.
 * Stop, Continue and Restart share the volatile m_stop flag and m_worker. stopWorker() joins the
 * old thread before a new one starts, so only one worker advances the shared sequence counter at a
 * time. Review and Cache read and write results through the CacheMgr's current cache and reuse the
 * same display path.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.mapper.NormalizedMathRange;
import lt.monarch.chart.swing.BoundedRangeModelAdapter;
import lt.monarch.chart.swing.JChartPanel;
import lt.monarch.chart.view.ViewGrid;

import org.apache.log4j.Category;

import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;
import lordano.ui.controls.BatchRunCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.OptionsCheckBoxSelection;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.BatchChartDataModel;
import lordano.utils.chart.IntegerAxisMapper;
import lordano.utils.chart.ScienceSeries;
import lordano.utils.config.TFPropMgr;
import lordano.utils.table.ComponentTableCellRenderer;
import lordano.utils.table.HeaderTableCellRenderer;

public class BatchRunDialog extends JDialog{
	private static Category log = Category.getInstance(BatchRunDialog.class.getName()); 

	/**
	 * Source of everything batch-specific: measurement count and names, initial parameters, the
	 * per-index fit, statistics, export and the plot/stats/cache display flags.
	 */
	private BatchRunCntl  m_control;

	private Color button_clr = Handler.instance().getButtonBackground();
	private Font  button_fnt = Constants.buttons_font, 
	              list_fnt = Constants.list_font, 
	              title_fnt = Constants.title_font;
	private ButtonAction m_action;
	private JPanel  bp_main, bp_buttons, bp_controlBtn, bp_Display, bp_currentStatus, bp_Statistics;
	private JTextArea ta_Results;
	private JTable  tbl_ResultsTable;
	private JTabbedPane tp_plotTabPane;
	private JScrollPane sp_Results, sp_Table;
	private JButton btn_Help,  btn_Cancel, btn_Review, btn_Stop, btn_Continue, btn_Restart, 
					btn_Publish, btn_Print, btn_Cache, btn_Export;
	private JLabel lbl_results;
	private JLabel lbl_Status;
	private JLabel lbl_Completed;
	private JProgressBar pbar_Status;
	private String     icons_dir = Constants.icons_directory;
	/**
	 * Holds one entry per fitted parameter, indexed in the same order as the plot tabs and
	 * par_axis_map; it stays null when plotting is off at construction.
	 */
	private BatchChartDataModel [] m_chartModel; // the model for each chart  
	/**
	 * Holds the y-axis mapper of each chart, at the same index as m_chartModel; adjustAxisRange
	 * and updateChart rescale these in place.
	 */
	MathAxisMapper   []     par_axis_map ; // value axes for charts


	/**
	 * m_stop is written on the event thread and polled by the worker before each fit, so it is
	 * volatile. Setting it true makes the worker finish its current fit and exit the loop.
	 */
	private volatile boolean continue_calc = true, m_stop = false;
	/**
	 * Read by stopWorker to join the previous thread; volatile because the worker and the event
	 * thread both see it.
	 */
	private volatile Thread m_worker; // the most recently started calculation thread

	/**
	 * Index of the next measurement to fit, so it also equals the count already done. Only the
	 * worker increments it. onRestart resets it to 0, while Continue keeps it so a stopped batch
	 * resumes where it left off.
	 */
	private int m_sequenceNum = 0;
	
	/**
	 * Set only while an enlarged chart is open, so the Close button's listener can reach the
	 * dialog.
	 */
	private JDialog m_zoomedPlot;  // dialog to show enlarged plot
	
	/**
	 * m_control is assigned before initComponents because the layout code reads its size, initial
	 * parameters and plot flag.
	 */
	public BatchRunDialog(Frame parent, boolean modal, BatchRunCntl control) {
		super(parent, modal);
		m_control = control;
		initComponents();
	}

	/**
	 * Replaces only the reference. The table row count, chart tabs and axes built from the
	 * previous control are not rebuilt.
	 */
	public void setControl(BatchRunCntl  control){
		m_control = control;
	}
	/**
	 * Connects the Help button to the "BatchRun_help" topic; any failure is logged and the dialog
	 * still opens without help.
	 */
	private void enableHelp(){      
		try{
			TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "BatchRun_help", null );
		}catch(Exception x){
			log.error("Cannot find help", x); 
		}
	}
	/**
	 * Builds three button groups on the left, the result text, the statistics table, the status
	 * panel and the plot tabs, all placed in bp_main through one shared GridBagLayout. Charts and
	 * the zoom menu exist only when the control's plot flag is on.
	 */
	private void initComponents(){

		bp_main = new JPanel();      
		bp_buttons = new JPanel();

		bp_controlBtn = new JPanel();
		btn_Help = new JButton();
		bp_Display = new JPanel();
		sp_Results = new JScrollPane();
		ta_Results = new JTextArea();
		lbl_results = new JLabel();
		bp_Statistics = new JPanel();
		tbl_ResultsTable = new JTable();
		sp_Table = new JScrollPane();
		bp_currentStatus = new JPanel();
		pbar_Status = new JProgressBar();
		lbl_Status = new JLabel();
		lbl_Completed = new JLabel();
		m_action = new ButtonAction();
		// Closing from the title bar goes through onWindowClosing, which signals the worker to
		// stop.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e1) {
				onWindowClosing(e1);
			}
		});

		gb_main = new GridBagLayout();
		bp_main.setLayout(gb_main);
		bp_main.setBorder(Constants.getBorder(Constants.LINE_BORDER, null));

		bp_buttons.setLayout(new BorderLayout());        
		bp_controlBtn.setBorder(Constants.getBorder(Constants.LINE_BORDER, null));      

		JPanel bp_buttonPane = new JPanel();
		GridBagLayout gb_buttonPane = new GridBagLayout();
		bp_buttonPane.setLayout(gb_buttonPane); 
		bp_buttonPane.setBorder(Constants.getBorder(Constants.LINE_BORDER, null));
		bp_buttonPane.setPreferredSize(new Dimension(150, 120));


		GridBagConstraints gbc;


		// One constraints object is reused for every button; only gridy and insets change between
		// buttons, and the layouts copy it on setConstraints.
		gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 5, 5),
				0, 0);


		String [] tipText = new String[2];
		tipText[0] = "Closes this dialog and returns back to PrepareBatchDialog";
		tipText[1] = "Calculation and statistics data that was not cached is discarded";
		btn_Cancel = createButton("Cancel", "Cancel_.gif",
				116, 27, tipText);
		gb_buttonPane.setConstraints(btn_Cancel, gbc);
		bp_buttonPane.add(btn_Cancel);

		tipText = new String [6];
		tipText[0] = "Review previously cached calculation results and statistics";
		tipText[1] = "If automatic caching was enabled in PrepareBatchDialog";
		tipText[2] = "Detailed fit data will be available for review";
		tipText[3] = "Using Cache button to cache calculation data";
		tipText[4] = "Enables review of only calculation results and statistics without fit data";
		tipText[5] = "If both datasets are available - user is prompted to select";
		btn_Review = createButton("Review", "GetData.gif",
				116, 27, tipText);

		gbc.gridy=1;
		gbc.insets = new Insets(5,5,5,5);
		gb_buttonPane.setConstraints(btn_Review, gbc);
		bp_buttonPane.add(btn_Review);
		// Review starts disabled. The worker's final update enables it only when automatic caching
		// is on, and onCache enables it after a manual cache succeeds.
		btn_Review.setEnabled(false);

		btn_Help.setText("Help");
		btn_Help.setBackground(button_clr);
		btn_Help.setFont(button_fnt);
		btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
		btn_Help.setPreferredSize(new Dimension(116, 27));
		btn_Help.setMaximumSize(new Dimension(116, 27));
		btn_Help.setMinimumSize(new Dimension(116, 27));
		gbc.gridy=2;
		gb_buttonPane.setConstraints(btn_Help, gbc);
		bp_buttonPane.add(btn_Help);
		String [] helpText = new String[1];
		helpText[0] = "Displays detailed online help topics";
		btn_Help.setToolTipText(Handler.instance().assembleHtml(helpText));
		bp_buttons.add(bp_buttonPane, BorderLayout.NORTH);

		// control panel
		GridBagLayout gb_control = new GridBagLayout();
		bp_controlBtn.setLayout(gb_control); 


		tipText = new String[1];
		tipText[0] = "Stop calculations";
		btn_Stop = createButton("Stop", "Stop.png", 
				116, 27, tipText);
		gbc.gridy = 0;
		gb_control.setConstraints(btn_Stop, gbc);
		bp_controlBtn.add(btn_Stop);

		tipText = new String[5];
		tipText[0] = "Restarts calculations from the beginning";
		tipText[1] = "All the previous calculation results and statistics";
		tipText[2] = "are discarded. If the calculations were stopped ";
		tipText[3] = "Continue button may be used instead to keep previously";
		tipText[4] = "Calculated data and continue from where calculations were stopped";

		btn_Restart = createButton("Re-Start", "GreenFlag.gif",
				116, 27, tipText);
		// Restart and Continue stay disabled until onStop, or a failed calculation, enables them.
		btn_Restart.setEnabled(false);
		gbc.gridy=1;
		gb_control.setConstraints(btn_Restart, gbc);
		bp_controlBtn.add(btn_Restart);

		tipText = new String[2];
		tipText[0] = "Continue calculations from the point where they were stopped";
		tipText[1] = "Previously calculated data remains available";

		btn_Continue = createButton("Continue", "GreenFlag.gif",
				116, 27, tipText);
		btn_Continue.setEnabled(false);
		gbc.gridy=2;
		gb_control.setConstraints(btn_Continue, gbc);
		bp_controlBtn.add(btn_Continue);

		bp_buttons.add(bp_controlBtn, BorderLayout.CENTER);

		//buttons for displaying results    
		GridBagLayout gb_Display =  new GridBagLayout();
		bp_Display.setLayout(gb_Display);
		bp_Display.setBorder(Constants.getBorder(Constants.LINE_BORDER, null));

		tipText = new String[2];
		tipText[0] = "Publishes report with the result of  calculations";
		tipText[1] = "Feature is not implemented in current version release";
		btn_Publish = createButton("Publish", "DisplayMessage.gif", 
				116, 27, tipText);

		btn_Publish.setEnabled(false);
		gbc.gridy=0;
		gb_Display.setConstraints(btn_Publish, gbc);
		bp_Display.add(btn_Publish);

		tipText = new String[4];
		tipText[0] = "Cache results of the calculation";
		tipText[1] = "Results will be available during current session";
		tipText[2] = "Cached results can also be saved with the project;";
		tipText[3] = "To a persistent storage";
		btn_Cache = createButton("Cache", "cache.gif",
				116, 27, tipText);
		btn_Cache.setEnabled(false);
		gbc.gridy=1;
		gb_Display.setConstraints(btn_Cache, gbc);
		bp_Display.add(btn_Cache);

		tipText = new String[2];
		tipText[0] = "Printing report with the result of  calculations";
		tipText[1] = "Feature is not implemented in current version release";
		btn_Print = createButton("Print", "Print.gif", 
				116, 27, tipText);
		btn_Print.setEnabled(false);
		gbc.gridy=2;
		gb_Display.setConstraints(btn_Print, gbc);
		bp_Display.add(btn_Print);

		tipText = new String[3];
		tipText[0] = "Exports results of the calculation in the text file (ASCII)";
		tipText[1] = "Both cvs (Excel compatible) format and space separated format";
		tipText[2] = "Are available. User is prompted to select desired format and file location";
		btn_Export = createButton("Export", "Print.gif",
				116, 27, tipText);
		btn_Export.setEnabled(false);
		gbc.gridy=3;
		gbc.insets = new Insets(5,5,10,5);
		gb_Display.setConstraints(btn_Export, gbc);
		bp_Display.add(btn_Export);
		
		bp_Display.setPreferredSize(new Dimension(150, 170));
		bp_Display.setMaximumSize(new Dimension(150, 150));         

		bp_buttons.add(bp_Display, BorderLayout.SOUTH);
		bp_buttons.setPreferredSize(new Dimension(150, 400));
		bp_buttons.setMaximumSize(new Dimension(150, 400));

		bp_main.add(bp_buttons);
		// gbc_main is mutated step by step to place the panels: buttons at (0,0), result text at
		// (1,0), statistics at (0,1) spanning two columns, status at (2,1) and plot tabs at (2,0).
		gbc_main = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(2, 2, 2, 2),
				0, 0);        
		gb_main.setConstraints(bp_buttons, gbc_main); 

		// add panel to hold text of calculation

		JPanel calc_results = new JPanel();
		calc_results.setPreferredSize(new Dimension(320, 400));
		gbc_main.gridx=1;
		gb_main.setConstraints(calc_results, gbc_main);
		bp_main.add(calc_results);
		calc_results.setLayout(new BorderLayout());

		lbl_results.setText("Calculation Results");
		lbl_results.setHorizontalAlignment(JLabel.CENTER);
		calc_results.add(lbl_results, BorderLayout.NORTH);
		lbl_results.setPreferredSize(new Dimension(320, 30));

		sp_Results.setViewportBorder(new LineBorder(Color.black));      
		sp_Results.getViewport().setView(ta_Results);
		sp_Results.setPreferredSize(new Dimension(320, 370));
		sp_Results.setMinimumSize(new Dimension(320, 370));
		sp_Results.setOpaque(true);

		calc_results.add(sp_Results, BorderLayout.SOUTH);

		// panel to hold statistics data        

		bp_Statistics.setLayout(new BorderLayout());
		bp_Statistics.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Results Statistics"));

		tbl_ResultsTable.setBorder(Constants.getBorder(Constants.LINE_BORDER, null));
		String [] header = new String[]{
				"Parameter", "Average", "Abs. S.D.", "S.D.(%)", "Min/Max"};

		// Pre-allocates empty rows for all measurements plus five, so the table appears full
		// before any statistics arrive; updateTableStatistics adds rows only beyond this count.
		DefaultTableModel dm = new DefaultTableModel(header, m_control.getSize()+5);  
		tbl_ResultsTable.setModel(dm);                    
		tbl_ResultsTable.getColumnModel().getColumn(0).setPreferredWidth(25);
		// Registers the cell renderer for String-typed columns, looking the class up once and
		// keeping it in classCache.
		tbl_ResultsTable.setDefaultRenderer(classCache == null ? (classCache = loadClass("java.lang.String")) : classCache, new ComponentTableCellRenderer(false));
		tbl_ResultsTable.setBackground(Color.lightGray);        
		tbl_ResultsTable.getTableHeader().setBorder(BorderFactory.createLineBorder(Color.black, 1));        
		tbl_ResultsTable.getTableHeader().setBackground(button_clr );
		tbl_ResultsTable.getTableHeader().setFont(title_fnt);
		tbl_ResultsTable.getTableHeader().setBorder(BorderFactory.createLineBorder(Color.black, 1));      

		HeaderTableCellRenderer headerRenderer = new HeaderTableCellRenderer();
		headerRenderer.setBorder(BorderFactory.createRaisedBevelBorder());
		int numColumn = tbl_ResultsTable.getModel().getColumnCount();
		TableColumnModel model = tbl_ResultsTable.getColumnModel();
		// Each column gets the same bevelled header renderer instance.
		for (int j = 0; j < numColumn; j++) {
			TableColumn col = model.getColumn(j);
			col.setHeaderRenderer(headerRenderer);
		}     

		sp_Table.getViewport().setView(tbl_ResultsTable);        
		sp_Table.setPreferredSize(new java.awt.Dimension(480, 240));
		sp_Table.setMinimumSize(new java.awt.Dimension(480, 240));
		sp_Table.setOpaque(true);
		bp_Statistics.add(sp_Table, BorderLayout.CENTER);        

		bp_Statistics.setPreferredSize(new java.awt.Dimension(480, 240));
		gbc_main.gridx=0;
		gbc_main.gridy=1;
		gbc_main.gridwidth=2;
		gbc_main.anchor = GridBagConstraints.CENTER;
		gb_main.setConstraints(bp_Statistics, gbc_main);
		bp_main.add(bp_Statistics);

		// currentStatus
		bp_currentStatus.setLayout(null);
		bp_currentStatus.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Current Status"));



		bp_currentStatus.add(pbar_Status);      
		pbar_Status.setBounds(10, 30, 310, 20);

		lbl_Status.setText("Not Started");
		bp_currentStatus.add(lbl_Status);
		lbl_Status.setBounds(10, 60, 310, 17);

		bp_currentStatus.add(lbl_Completed);
		lbl_Completed.setBounds(190, 90, 130, 17);




		bp_currentStatus.setPreferredSize(new Dimension(330, 240));
		bp_currentStatus.setMinimumSize(new Dimension(200, 240));

		gbc_main.gridx=2;
		gbc_main.gridy=1;
		gbc_main.gridwidth=1;
		gb_main.setConstraints(bp_currentStatus, gbc_main);
		bp_main.add(bp_currentStatus);

		// plot tab panel

		tp_plotTabPane = new JTabbedPane();
		tp_plotTabPane.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Fit Plot"));

		tp_plotTabPane.setPreferredSize(new Dimension(320, 400));
		tp_plotTabPane.setMinimumSize(new Dimension(320, 400));


		gbc_main.gridx=2;
		gbc_main.gridy=0;
		gb_main.setConstraints(tp_plotTabPane, gbc_main);
		bp_main.add(tp_plotTabPane);

		 
		// The parameters of measurement 0 define how many chart tabs exist and their titles, and
		// every later chart update relies on that order.
		Vector parVector = m_control.getInitParameters(0);
		if(m_control.isPlot()){
			createCharts(parVector);
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item = Handler.instance().createMenuItem("Zoom Plot", -1, -1, "Displays the plot in a separate window");
			
			menu.add(item);
			// Right-clicking anywhere on the tab pane opens the single-item zoom menu.
			tp_plotTabPane.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e))
						menu.show(tp_plotTabPane, e.getX(), e.getY());
				}
			});	
			// Enlarges the chart of the selected tab by moving its JChartPanel into a new modal
			// dialog and moving it back when that dialog closes.
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Container tab = 
						(Container)tp_plotTabPane.getComponentAt(
								tp_plotTabPane.getSelectedIndex());
					int cntNum = tab.getComponentCount();
					JChartPanel zooming = null;
					for(int kk=0; kk< cntNum; kk++){
						Component cnt = tab.getComponent(kk);
						if(cnt instanceof JChartPanel){
							zooming = (JChartPanel)cnt;
							break;
						}
					}
					// A tab without a JChartPanel leaves the menu action with nothing to do.
					if(zooming == null)
						return;
					m_zoomedPlot = new JDialog(UtilsLeo.getFrame(), true);
					m_zoomedPlot.setTitle("Enlarged chart plot for parameter "+tp_plotTabPane.getTitleAt(tp_plotTabPane.getSelectedIndex()));
					JPanel mainPanel = new JPanel(new BorderLayout());
					mainPanel.setBorder(Constants.getBorder(Constants.LINE_BORDER, null));

					JButton closeButton = createButton("Close", "not_done.PNG",
							116, 27, new String[]{"Closes this dialog"});
					closeButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							m_zoomedPlot.setVisible(false);
							m_zoomedPlot.dispose();
						}
					});	
					// A Swing component has only one parent, so adding the chart here removes it
					// from its tab for as long as the zoom dialog is open.
					mainPanel.add(zooming, BorderLayout.CENTER);
					mainPanel.add(closeButton, BorderLayout.SOUTH);
					m_zoomedPlot.getContentPane().add(mainPanel);
					UtilsLeo.centerDialog(m_zoomedPlot);
					m_zoomedPlot.setSize(585, 400);
					// The dialog is modal, so this call blocks until Close hides it. Only then is
					// the field cleared and the chart returned.
					m_zoomedPlot.setVisible(true);
					m_zoomedPlot = null;
					// Puts the chart back in the centre of the tab's BorderLayout, then
					// re-validates and repaints so the tab shows it again.
					tab.add(zooming, BorderLayout.CENTER);
					tab.validate();
					tab.repaint();
				}
			});
		}
		getContentPane().add(bp_main, BorderLayout.CENTER);
		setTitle("BatchRunDialog- Run calculations and review results");
		// pack sizes the dialog from the preferred sizes set above; help is connected last, once
		// the button exists in the tree.
		pack();
		enableHelp();
	}
	/**
	 * Creates a chart tab for each parameter
	 */
	private void createCharts(Vector parVector){

		// Sizes the model and axis arrays to the parameter count and rebuilds every tab, so
		// earlier chart data is lost. displayStatistics calls this again when it shows a cached
		// record.
		int parNumber = parVector.size();

		m_chartModel = new BatchChartDataModel[parNumber];
		par_axis_map = new MathAxisMapper[parNumber]; 
		ChartCreator creator = new ChartCreator();
		// Old tabs are cleared so tab index ii always matches array index ii.
		if (tp_plotTabPane.getTabCount()>0) 
			tp_plotTabPane.removeAll();            

		for(int ii = 0; ii< parNumber; ii++){
			Parameter par = (Parameter)parVector.get(ii);            
			tp_plotTabPane.addTab(par.getName(), 
					creator.createChartPanel(ii, par));
		}
	}

	/**
	 * Gives every button the same colour, font, fixed size and the shared ButtonAction listener;
	 * the tooltip lines are joined by assembleHtml.
	 */
	private JButton createButton(String name, String imgPath, int width, int height,
			String [] toolTips) {
		JButton btn = new JButton();
		btn.setText(name);
		btn.setBackground(button_clr);
		btn.setFont(button_fnt);
		btn.setIcon(Handler.instance().getImage(imgPath));
		btn.setPreferredSize(new Dimension(width, height));
		btn.setMaximumSize(new Dimension(width, height));
		btn.setMinimumSize(new Dimension(width, height));
		btn.addActionListener(m_action);
		btn.setToolTipText(Handler.instance().assembleHtml(toolTips));
		return btn;
	}

	private void onPrint(ActionEvent e){

	}
	/**
	 * Export runs only when checkRegMessage returns true; otherwise the click is ignored.
	 */
	private void onExport(ActionEvent e){

		if(Handler.instance().checkRegMessage() == false)
			return;
		m_control.exportResults();
	}

	/**
	 * Keeps asking until the name is neither null nor empty, then stores the current results under
	 * that name.
	 */
	private void onCache(ActionEvent e){
		String text = "";
		while(text==null || text.equals("")){
			String [] options = new String[1];
			options[0] = "Please give a name to this data";
			text = Handler.instance().popInputDialog(options, "Cached data name", "info");
		}
		boolean result =  m_control.cacheResults(text);
		// Review follows the outcome of the cache call, so a failed cache leaves it disabled.
		btn_Review.setEnabled(result);
	}

	private void onPublish(ActionEvent e){

	}
	/**
	 * Resumes without resetting m_sequenceNum or statistics. The previous worker is joined first,
	 * because otherwise two threads could advance the same counter.
	 */
	private void onContinue(ActionEvent e){
		stopWorker();
		m_stop = false;
		Calculation myCalc = new Calculation();
		Thread thread = new Thread(myCalc);
		// Minimum priority keeps the event thread responsive while fits run.
		thread.setPriority(Thread.MIN_PRIORITY);
		m_worker = thread;
		thread.start();        
	}

	/**
	 * Like onContinue, but it resets the sequence and purges statistics after the old worker has
	 * stopped, so no stale fit is added after the purge.
	 */
	private void onRestart(ActionEvent e){
		stopWorker();
		m_stop = false;
		m_sequenceNum =0;

		m_control.purgeStatistics();
		Calculation myCalc = new Calculation();
		Thread thread = new Thread(myCalc);
		thread.setPriority(Thread.MIN_PRIORITY);
		m_worker = thread;
		thread.start();
		btn_Restart.setEnabled(false);
		btn_Continue.setEnabled(false);
	}  

	/**
	 * Only signals the worker; the fit in progress completes, and the worker then posts the
	 * "Calculation Stopped" update.
	 */
	private void onStop(ActionEvent e){
		m_stop = true;
		btn_Restart.setEnabled(true);
		btn_Continue.setEnabled(true);
	}

	/**
	 * Asks the running calculation thread, if any, to stop and waits until it has finished.
	 */
	private void stopWorker(){
		// A local copy is used because m_worker may be replaced while this method runs.
		Thread worker = m_worker;
		// Joining the current thread would never return, so that case, and the case of no worker,
		// returns at once.
		if(worker == null || worker == Thread.currentThread())
			return;
		m_stop = true;
		try{
			// Blocks the caller, normally the event thread, until the current fit ends. Any
			// invokeLater tasks the worker posts run after this handler returns.
			worker.join();
		}catch(InterruptedException x){
			// Re-sets the interrupt flag so callers up the stack can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Hides first, then waits for the worker, and only then purges statistics, so the worker
	 * cannot add results after the purge.
	 */
	private void onCancel(ActionEvent e){
		setVisible(false);
		stopWorker();

		m_control.purgeStatistics();
		dispose();
	}

	/**
	 * Returns "Statistics" or "Detailed" when both kinds exist, a cached statistics record name
	 * when only statistics exist, and null otherwise.
	 */
	private String chooseDataSet(boolean found_det, boolean found_stat){
		String [] options;
		if(found_det == true && found_stat == true){

			options = new String[9];
			options[0] = "There two sets of cached data available:";            
			options[1] = "Detailed fit results('Detailed') and calculated results with statistics (Statistics)";
			options[2] = " 'Detailed' allow detailed analysis of the measured";
			options[3] = "To calculated data fit for individual calculations";
			options[4] = "'Statitics' will display calculation results of the batch run";
			options[5] = "In the current Window and in the same format as recently calculated results";
			options[6] = "Please notice that 'Detailed' and 'Statitics' maybe related to different datasets";
			options[7] = "You will be prompted to select the data set ";
			options[8] = "Please select either 'Statistics or 'Detailed'";
			String [] choices = new String[]{"Statistics", "Detailed"};

			int choice = Handler.instance().popOptionDialog(options, "Select Data Type", 
					"info", choices, choices[0] );
			// The returned index picks the choice label; onReview then asks again for the record
			// name when this is "Statistics".
			return choices[choice];
		}else if(found_stat){
			// Record names come from the set's iteration order; the first one is offered as the
			// default selection.
			Set records = CacheMgr.instance().getCurrentCache().getList(Cache.STATISTICS);
			String [] recordNames = new String[records.size()];
			int ii =0;
			for(Iterator it = records.iterator(); it.hasNext(); ){
				recordNames[ii++] = (String)it.next();
			}
			options = new String[4];
			options[0] = "Following is the list of cached results";
			options[1] = "Please select the record you would like to review";
			options[2] = "Note that selected data will be displayed in place";
			options[3] = "Current data";            

			return Handler.instance().popInputSelectDialog(options, "Select cached Record",  recordNames, recordNames[0]);
		}
		return null;
	}
	/**
	 * Replays a Statistics object: it appends every record's text in order, numbering them with
	 * one running counter across all groups. Only the group with the most records is plotted. The
	 * table is then cleared and refilled when stats are enabled.
	 */
	private void displayStatistics(Statistics stat){

		Vector allRecords = stat.getRecords();
		int parentNumber = allRecords.size();
		int[] recordNumbers = new int[parentNumber];
		Vector rec = null;
		int xx = 0;

		// Counts the records of each group so that maxIntIndex can pick the largest; for counts
		// {3, 5, 2}, group 1 is the one plotted.
		for(int ii=0; ii< parentNumber; ii++){
			rec = (Vector)allRecords.get(ii);
			recordNumbers[ii] = rec.size();
		}            


		// max size select
		int indexMaxData = UtilsLeo.maxIntIndex(recordNumbers);

		Statistics.Record record = null;

		for(int ii=0; ii< parentNumber; ii++){
			rec = (Vector)allRecords.get(ii);
			for(int kk=0; kk<recordNumbers[ii]; kk++){
				record = (Statistics.Record)rec.get(kk);
				displayData(xx++, record.m_chiSq, record.m_measName, record.m_param);
				if(!m_control.isPlot())
					continue;

				// Only one group feeds the charts, so points from groups of different sizes are
				// never mixed on one x axis.
				if(ii == indexMaxData){
					// The charts are rebuilt from the first record of that group, so the tabs
					// match the cached parameter names rather than the current batch.
					if(kk==0)
						createCharts(record.m_param);
					// now update the chart
					for(int mm=0; mm< m_chartModel.length; mm++){
						Parameter par = (Parameter)record.m_param.get(mm);
						// A parameter updates a chart only when its name equals that tab's title;
						// any mismatch is skipped.
						if(par.getName().equals(tp_plotTabPane.getTitleAt(mm))){        
							// kk+1 makes the first point count as sequence 1, which resets the
							// axis range around that value.
							updateChart(par, mm, kk + 1);
						}
					}
				}
			}

		}

		// Rows are removed from last to first, so each remaining index stays valid.
		DefaultTableModel dm = (DefaultTableModel)tbl_ResultsTable.getModel();        
		for(int ii= dm.getRowCount()-1; ii >=0; ii--){
			dm.removeRow(ii);
		}
		if(m_control.isStats())
			updateTableStatistics(stat);

		// When plotting has been turned off, tabs left from earlier runs are removed so no old
		// charts stay visible.
		if(!m_control.isPlot() && tp_plotTabPane.getTabCount()>0){
			// remove previous records if any
			tp_plotTabPane.removeAll();
		}
	}
	/**
	 * Loads the named statistics record, clears the text area, and lets the user switch plotting
	 * and statistics before displayStatistics uses those flags.
	 */
	private void showCachedRecord(Cache cache, String choice){
		Statistics stat = 
			(Statistics)cache.getRecord(Cache.STATISTICS,choice);        
		ta_Results.setText("");       
		String [] mess = new String[2];
		mess[0] = "Please review display conditions below";
		mess[1] = "And correct them if desired";
		boolean [] mess_stat = new boolean[2];
		mess_stat[0] = m_control.isPlot();
		mess_stat[1] = m_control.isStats();
		String [] sel_text = new String[]{"Plot calculated parameters", "Display parameters statistics"};
		OptionsCheckBoxSelection dlg_sel = new OptionsCheckBoxSelection(UtilsLeo.getFrame(), mess, mess_stat, sel_text); 
		dlg_sel.setVisible(true);
		mess_stat = dlg_sel.getSelection();
		log.info("Plotting = "+mess_stat[0]+"  Statistics= "+mess_stat[1]);
		m_control.setPlot(mess_stat[0]);
		m_control.setStats(mess_stat[1]);
		dlg_sel.dispose();
		displayStatistics(stat);
	}
	/**
	 * Looks for detailed fit entries whose names contain "batch" and for any statistics, asks
	 * which to review, and opens the matching view, or a message when nothing is cached.
	 */
	private void onReview(ActionEvent e){
		Cache cache = CacheMgr.instance().getCurrentCache();
		Set currentMeasurementList;

		ArrayList batchNames=  new  ArrayList();

		boolean found_det = false, found_stat = false;

		if (!cache.isEmpty(Cache.CALCULATION)){
			// have detail fit results cached. Search those
			currentMeasurementList = cache.getList(Cache.CALCULATION);
			String str_name;
			for(Iterator it = currentMeasurementList.iterator(); it.hasNext(); ){
				str_name = (String)it.next();
				// Only names containing "batch" count as detailed batch results; other calculation
				// entries do not make found_det true.
				if(str_name.indexOf("batch")!= -1)// must only be batch results                        
					batchNames.add(str_name);
			}
			if(!batchNames.isEmpty()) // have some 
				found_det = true;
		}
		if (!cache.isEmpty(Cache.STATISTICS))
			found_stat = true;

		// With both kinds and "Detailed" chosen, the first branch fails and the found_det branch
		// opens the detailed viewer. With both kinds and "Statistics", a second prompt picks the
		// record. With statistics only, this call has already returned a record name.
		String choice = chooseDataSet(found_det, found_stat);
		if(found_det && found_stat && choice.equals("Statistics")){            
			choice = chooseDataSet(false, true);
			showCachedRecord(cache,choice);
		}else if(found_stat && !found_det){            
			showCachedRecord(cache,choice);
		}else if(found_det){            
			CachedOptimizationDialog dlg = 
				new CachedOptimizationDialog(new Frame());
			dlg.listRecords();
			dlg.setVisible(true);
		}else{
			String [] options = new String[2];
			options[0] = "NO cached results are currently available";
			options[1] = "To cache current calculated results please use Cache button ";
			Handler.instance().popMessage(options, "No Results cached", "info");
		}
	}
	/**
	 * Sets the stop flag but does not wait for the worker, so a fit in progress may still post
	 * updates to the disposed dialog's components.
	 */
	private void onWindowClosing(WindowEvent e){
		m_stop = true;
		setVisible(false);
		dispose();
	}

	/**
	 * Starts a fresh worker from the current m_sequenceNum and enables Export and Cache once a run
	 * exists.
	 */
	private void startCalculation(){
		stopWorker();
		m_stop = false;
		Calculation myCalc = new Calculation();
		Thread thread = new Thread(myCalc);
		thread.setPriority(Thread.MIN_PRIORITY);
		m_worker = thread;
		thread.start();
		btn_Export.setEnabled(true);    
		btn_Cache.setEnabled(true);
	}
	/**
	 * The worker is started before super.setVisible because, for a modal dialog, that call blocks
	 * until the dialog is hidden. A hidden call passes straight through.
	 */
	public void setVisible(boolean visible){
		if(visible== true){
			UtilsLeo.centerDialog(this);
			startCalculation();
		}
		super.setVisible(visible);
	}

	/**
	 * Widens [min, max] by 1% of each bound's magnitude and applies it to chart ii's y axis. For
	 * min = max = 10 this gives 9.9 to 10.1; for -10 it gives -10.1 to -9.9; for 0 it gives -0.01
	 * to 0.01, so equal bounds never give an empty range.
	 */
	private void adjustAxisRange(double min, double max, int ii ){   

		double value = min;
		if(value < 0.0)
			value += min*0.01;	// reduce by 1%
		else if(value >0.0)
			value -= min*0.01;	// reduce by 1%
		else
			value -= 0.01;

		double value2 = max;
		if(value2 < 0.0)
			value2 -= max*0.01;	// increase by 1%
		else if (value2>0.0)
			value2 += max*0.01;	// increase by 1%
		else
			value2 += 0.01;	// increase by 0.01

		par_axis_map[ii].setRange(value, value2);
	}
	/**
	 * Appends one numbered block, with session 0 shown as "1.", listing each displayed parameter
	 * as value +- confidence interval, then the chi-square and a blank line.
	 */
	protected void displayData( int session, double chiSq, String measName, Vector parvector){

		int vecSize = parvector.size();

		ta_Results.append(""+(session+1)+".");
		ta_Results.append(" Calculation Results of "+measName+"\n");        
		for (int jj=0; jj<vecSize; jj++){
			Parameter parameter = (Parameter)parvector.elementAt(jj);
			if(parameter.isDisplayed()){
				ta_Results.append(parameter.getName()+" : ");
				ta_Results.append(parameter.getDisplayValue()+"+-"+parameter.getDisplayCI()+"\n");
			}

		}
		ta_Results.append("ChiSq= "+chiSq+"\n\n");

	}

	/**
	 * Writes one row per flat parameter statistic, growing the model when there are more
	 * statistics than rows. Mean and min/max use the parameter's significant digits; the absolute
	 * and relative deviations use three more.
	 */
	protected void updateTableStatistics(Statistics stat){
		DefaultTableModel dm = (DefaultTableModel)tbl_ResultsTable.getModel();        

		Vector parRres = stat.getFlatStatRecords();
		int vectSize = parRres.size();

		Statistics.ParameterStatistics statpar;

		int cnt = 2;
		for(int ii=0; ii< vectSize; ii++){
			statpar = (Statistics.ParameterStatistics)parRres.elementAt(ii);
			// Appends a row of empty strings so the setValueAt calls below stay in range.
			if(dm.getRowCount() <= ii){ // add row
				String [] header = new String[dm.getColumnCount()];
				for(int mm=0; mm< dm.getColumnCount(); mm++)
					header[mm] = "";
				dm.addRow(header);
			}

			dm.setValueAt(statpar.paramName, ii,0);
			int significantDigit = statpar.signDigit;
			dm.setValueAt( UtilsLeo.trimDoubleToString(statpar.mean, significantDigit),ii, 1);
			dm.setValueAt( UtilsLeo.trimDoubleToString(statpar.std, significantDigit+3),ii, 2);
			// A zero mean would divide by zero, so "N/A" is shown; otherwise, for example, std 0.1
			// and mean 2.0 give 5.
			if(statpar.mean== 0.0)
				dm.setValueAt( "N/A",ii, 3);
			else
				dm.setValueAt( UtilsLeo.trimDoubleToString(statpar.std*100.0/statpar.mean, significantDigit+3),ii, 3);	        
			dm.setValueAt( UtilsLeo.trimDoubleToString(statpar.minValue, significantDigit)+"/"+
					UtilsLeo.trimDoubleToString(statpar.maxValue, significantDigit),ii, 4);
		}
	}
	/**
	 * Shows text such as "3  of  10  completed" and moves the bar, whose maximum was set to the
	 * measurement count by the worker.
	 */
	protected void updateStatus(int seqNum, int mesFileNum){
		lbl_Status.setText(String.valueOf(seqNum)+"  of  "+String.valueOf(mesFileNum)+"  completed");
		pbar_Status.setValue(seqNum);
	}
	/**
	 * Adds the parameter as a new point. On the first point the axis is centred on its value;
	 * later points extend the range when they fall outside it, and the steps and mapping are
	 * always recomputed.
	 */
	protected void updateChart(Parameter par, int index, int sequence ){
		double value = par.getValue();

		m_chartModel[index].addElement(par, "name");		
		// Sequence 1 means the chart is empty, so the range is set tightly around the first value
		// instead of being extended.
		if(sequence == 1){
			adjustAxisRange(value, value, index);
		}else{    		
			NormalizedMathRange currentRange = (NormalizedMathRange)par_axis_map[index].getRange();
			// The range is extended only by out-of-range values, so it never shrinks during a run.
			if(!currentRange.inRange(value)){                
				currentRange.updateRange(value);
				par_axis_map[index].getRange();
			}
			// Steps and mapping are recomputed even when the range is unchanged, so the new point
			// is mapped with current scales.
			currentRange.adjustSteps();
			currentRange.adjustRange();
			par_axis_map[index].updateMapping();        	
		} 
	}

	/**
	 *
	 *  Creates chart panels for the plot of calculated parameters
	 *  against the measurements
	 *
	 */

	class ChartCreator{

		protected ChartCreator( ){

		}

		/**
		 * Holds the x mapper of the chart built most recently; each call replaces it, and the
		 * chart keeps its own reference through the axis and series.
		 */
		private IntegerAxisMapper axisMapper; // x axis

		/**
		 * Builds the chart for parameter ii: a y mapper stored in par_axis_map[ii], a data model
		 * stored in m_chartModel[ii], an integer x axis over measurement names, grid, two series
		 * and a horizontal scroll bar. Both arrays must already be sized by createCharts.
		 */
		protected JPanel createChartPanel(int ii, Parameter par){

			JPanel chartPanel = new javax.swing.JPanel();
			ViewGrid viewGrid = new ViewGrid(1, 1);
			chartPanel.setLayout(new java.awt.BorderLayout());
			JChartPanel chartComponent = new JChartPanel(viewGrid);
			chartPanel.add(chartComponent);
			MathAxisMapper mapper2 = new MathAxisMapper(); // y axis  
			// Stored before adjustAxisRange, which reads this array slot.
			par_axis_map[ii] = mapper2;			

			double value = par.getDisplayValueNumber();

			// Starts the y range around the initial display value, for example 9.9 to 10.1 for 10.
			adjustAxisRange(value, value, ii);

			m_chartModel[ii] = new BatchChartDataModel();

			// The x axis spans 0 to size with measurement names as labels, while only indices 0 to
			// size-1 are visible at first.
			axisMapper = new IntegerAxisMapper(m_control.getSpecNames(), 0.0, m_control.getSize());                                    
			int sizeek = m_control.getSize();
			axisMapper.setVisibleRange(0, sizeek-1);

			// Aims for about four x tick intervals: 10 measurements give a step of 2.5, and four
			// or fewer use a step of 1.
			double step = 1;
			if(sizeek > 4)
				step = sizeek/4.0;   
			((NormalizedMathRange)axisMapper.getRange()).setStep(step);           
			m_chartModel[ii].setMapper(mapper2); // sets values       

			MathAxisMapper m1 = (MathAxisMapper)axisMapper; // x
			MathAxisMapper m2 = (MathAxisMapper)mapper2; // y            

			ScrollableAxis2DX xAxis = new  ScrollableAxis2DX(m1);
			Axis2DY   yAxis = new Axis2DY(m2);
			Grid     grid  = new Grid(new PlaneMapper2D(), m1, m2);
			String unit = par.getName();    	    
			// The y title is the parameter name, with the unit in brackets when the unit label is
			// not empty.
			if(!par.getUnitLabel().equals("")){
				unit += "["+par.getUnitLabel()+"]";
			}        	
			yAxis.setTitle(unit);        
			String nameX = "Mes file";
			// A one-file batch labels the x axis as a sequence within that file's name.
			if(m_control.isOneFile()){
				nameX = m_control.getSpecName(0)+" sequence";
			}
			xAxis.setTitle(nameX);

			yAxis.setTitlePosition(1);
			xAxis.setTitlePosition(1);

			// Two series read the same model: draw mode 1 draws red candles and draw mode 2 a blue
			// line, so one data set is drawn both ways.
			ScienceSeries candleStick = new ScienceSeries(m_chartModel[ii], m1, m2);
			candleStick.setCandleColor(Color.red);
			candleStick.setDrawMode(1);

			ScienceSeries  line =  new ScienceSeries(m_chartModel[ii], m1, m2);
			line.setDrawMode(2);
			line.setLineColor(Color.blue);

			Chart2D chart2D = new Chart2D();

			chart2D.setObjects(new  ChartObject[] {grid, xAxis, yAxis, candleStick, line});
			chart2D.setYAxis(yAxis);
			chart2D.setXAxis(xAxis);           

			viewGrid.addView(chart2D);

			// The scroll bar is bound to the x axis view range with a maximum of 800 and pans the
			// visible measurements.
			BoundedRangeModelAdapter model = new BoundedRangeModelAdapter(axisMapper.getViewRange());
			model.setMaximum(800);            

			JScrollBar rangeBar = new JScrollBar(JScrollBar.HORIZONTAL);
			rangeBar.setModel(model);            
			chartPanel.add(BorderLayout.SOUTH, rangeBar);
			return chartPanel;
		}

	}
	/**
	 *   Runnable calculations
	 */
	class Calculation implements Runnable{
		/**
		 * Fits measurements from m_sequenceNum until all are done or m_stop is set. Each finished
		 * fit posts a table, status and chart update to the event thread, and the end of the loop
		 * posts one final axis and label update.
		 */
		public void run(){
			try{
				// The bar's minimum is the resume point, so a continued run fills only the
				// remaining part.
				pbar_Status.setMinimum(m_sequenceNum);
				int setSize = m_control.getSize();
				pbar_Status.setMaximum(setSize);
				Marquardt marq;
				// m_stop is checked only between fits, so a stop takes effect after the current
				// fit returns.
				while(!m_stop && m_sequenceNum < setSize){
					marq = m_control.calculate(m_sequenceNum);
					// Confidence limits are computed before displayData so the text shows each
					// parameter's interval.
					marq.confLimits(); // calculate and set CI
					Vector parvector = m_control.getParamVector();
					displayData(m_sequenceNum, marq.chiSq(), m_control.getSpecName(m_sequenceNum), parvector);
					// Incremented before saveResults and before the update is posted, so seq is
					// the number of completed fits: the first fit posts seq = 1.
					m_sequenceNum ++;
					m_control.saveResults();             

					// Each posted task gets these values as finals, so later iterations cannot
					// change what it shows.
					final Statistics statistics = m_control.getStatistics();
					final int size = setSize;
					final int seq = m_sequenceNum;
					// Statistics, size and the sequence number are captured as finals for the
					// posted task.
					SwingUtilities.invokeLater(new Runnable() {
						// Runs on the event thread. Each chart takes element ii of the last
						// parameter record for the current film stack, so the record's order must
						// match the tab order.
						public void run() {
							Parameter par;
							if(m_control.isStats())
								updateTableStatistics(statistics);
							updateStatus(seq, size);
							if(m_control.isPlot()){
								for(int ii=0; ii< m_chartModel.length; ii++){

									Vector lastParameters = 
										statistics.getLastParameterRecord(m_control.getFilmstack().getName());
									par = (Parameter)lastParameters.elementAt(ii);
									// With seq = 1 on the first fit of a full run, updateChart
									// resets each axis around the first value.
									updateChart(par, ii, seq);
								}
							}
						}
					});  
				}

				// Values read here are captured as finals, so the posted task reflects the state
				// at loop exit.
				final Statistics finalStats = m_control.getStatistics();
				// True only when every measurement was fitted; false when m_stop ended the loop
				// early.
				final boolean completed = m_sequenceNum >= setSize;
				final boolean cached = m_control.isCache();
				// Chart axes and status components are updated on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
				// fix axis range and char axis range
				if(m_control.isPlot()){
					// Each y axis is set from that parameter's overall min and max plus the 1%
					// margin. Failures are logged per chart so the other charts and the labels are
					// still updated.
					for(int ii=0; ii< m_chartModel.length; ii++){

						Vector flatStat = finalStats.getFlatStatRecords();
						Statistics.ParameterStatistics par =(Statistics.ParameterStatistics)
						flatStat.get(ii);
						adjustAxisRange(par.minValue, par.maxValue, ii);                        
						try{
							NormalizedMathRange range = 
								(NormalizedMathRange)par_axis_map[ii].getRange();                
							range.adjustSteps();                
							range.adjustRange();
							par_axis_map[ii].updateMapping();
						}catch(Exception x){
							log.error("Problem adjusting the plot", x);
						}
					}
				}
				// Shows whether the batch finished or was stopped; Review is enabled only when the
				// control caches automatically.
				lbl_Completed.setText(completed ? "Calculation Completed" : "Calculation Stopped");
				if(cached)
					btn_Review.setEnabled(true); // allow review button                
				btn_Cache.setEnabled(true);

					}
				});
			}catch(LordaNoException x){
				// A failed fit ends the run. The error is logged, shown to the user, and Restart
				// and Continue are enabled so the batch can be retried or resumed from
				// m_sequenceNum.
				log.error("Exception in calculation thread", x);
				final String msg = x.getMessage();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Handler.instance().popMessage(new String[]{"Calculation failed: "+msg}, "Calculation Error", "info");
						btn_Restart.setEnabled(true);
						btn_Continue.setEnabled(true);
					}
				});
			}


		}
	}

	/**
	 *  Action listener 
	 */


	class ButtonAction implements ActionListener{
		/**
		 * Routes each click by button identity; the Help button does not pass through here, since
		 * the help broker handles it.
		 */
		public void actionPerformed(ActionEvent e){

			JButton src = (JButton)e.getSource();
			if(src == btn_Cancel){
				onCancel(e);
			}else if(src == btn_Review ){
				onReview(e);
			}else if(src == btn_Stop){
				onStop(e);
			}else if(src == btn_Restart ){
				onRestart(e);
			}else if(src == btn_Continue){
				onContinue(e);
			}else if(src == btn_Publish){
				onPublish(e);
			}else if(src == btn_Cache ){
				onCache(e);
			}else if(src == btn_Print){
				onPrint(e);
			}else if(src == btn_Export ){
				onExport(e);
			}

		}

	}

	/**
	 * Layout of bp_main; stored in a field and set up in initComponents.
	 */
	private GridBagLayout gb_main;

	/**
	 * Constraints reused and mutated for each top-level panel in initComponents.
	 */
	private GridBagConstraints gbc_main;

	/**
	 * Caches the String class after its first lookup through loadClass.
	 */
	static Class classCache;

	/**
	 * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError so
	 * callers need no checked-exception handling.
	 */
	static Class loadClass(String s){
		try{
			return Class.forName(s);
		}catch(ClassNotFoundException classnotfoundexception){
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}





}
