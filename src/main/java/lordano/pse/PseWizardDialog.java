/*
 * Builds and drives a four-page Swing wizard whose central area is swapped between page panels
 * kept by the PseWizardCntl singleton. The constructor lays out fixed side, bottom and navigation
 * panels, then takes the properties and help broker from the controller. initPage replaces the
 * central panel and sets the navigation and save buttons, the help topic and the combo-box names
 * for the chosen page. The controller shares the list models, popup menu and current filmstack
 * with this dialog, and edits made through the filmstack list are written back into that
 * filmstack. main shows the order the calls need: setFilmstack, then initPage(1), then show.
 */
package lordano.pse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.File;

import javax.help.HelpBroker;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.ui.dialog.LayerCreator;
import lordano.ui.dialog.MaterialCreator;
import lordano.utils.Constants;
import lordano.utils.FilmstackListModel;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;

/**
 * Page panels are cached in the controller, not here, so the dialog only holds the one currently
 * shown in p_mainPlaceHolder.
 */
public class PseWizardDialog extends JDialog
{
	//logger
	static Category log = Category.getInstance("lordano.pse.PseWizardDialog");
	/**
	* following objects are used for  widgets 
	* font, cursors, cobors etc.
	*/
	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private String icons_dir =  Constants.icons_directory;
	private Font title_fnt = Constants.title_font;
	private Font list_fnt = Constants.list_font;
	/**
	* PseWizardCntl object have access to most of the properties, data, 
	* models, listeners , classes ,dialogs, database  etc to perform
	* needed actions
	*/
	private PseWizardCntl m_control;
	private GridBagLayout m_mainLayout;
	/**
	 * Number of the page shown, from 1 to 4. nextPage and previousPage step it by one and rely on
	 * initPage disabling Previous on page 1 and Next on page 4 to stay in that range.
	 */
	private int m_page = 1;
	//this counter is used to allow adding of listeners
	// only once
	private int mouseCounter = 0;
	/**
	 * initPage binds btn_Help to a different help topic on each page.
	 */
	private HelpBroker m_hb;
	//PseProperties is used to read settings and stored properties form pse.xml file
	PseProperties m_prop;
	
	
	//VARIABLES
   private JScrollPane sp_FilmstackList;
	private javax.swing.JPanel bp_bottomSelect;
   private JList lst_FilmstackList;
   private javax.swing.JPanel bp_Base;
   private javax.swing.JPanel p_mainPlaceHolder;
   private javax.swing.JButton btn_Help;
   private javax.swing.JPanel bp_leftPanel;
   private javax.swing.JLabel lbl_leftBottom_Filmstack;
   private javax.swing.JLabel lbl_calcParam;
   private javax.swing.JButton btn_Cancel;
   private javax.swing.JButton btn_Save;
   private javax.swing.JButton btn_LoadXML;
   private javax.swing.JPanel bp_pageSwitch;
   private javax.swing.JScrollPane sp_specList;
   private javax.swing.JList lst_specList;
   private javax.swing.JLabel lbl_specList;
   private javax.swing.JLabel lbl_bottomSelect;
   private javax.swing.JComboBox cb_bottomSelect;
   private javax.swing.JButton btn_saveXML;
   private javax.swing.JPanel bp_leftBottom;
   private JScrollPane sp_measSpec;
   private javax.swing.JButton btn_previous;
   private javax.swing.JList lst_measSpec;
   private javax.swing.JPanel p_leftButton;
   private javax.swing.JButton btn_next;
   private javax.swing.JPopupMenu pm_MeasSpec;
   private javax.swing.JMenuItem mi_MeasSpecDelete;
   /**
    * One listener shared by the combo box, LoadXML and the save-XML button. ActionImp tells them
    * apart by event source, and initPage detaches and reattaches this same instance while it
    * refills the combo box.
    */
   private ActionImp action_listener;
	
	/** Creates new form PseWizardDialog */
	public PseWizardDialog(java.awt.Frame parent, boolean modal)
	{
		super(parent,modal);
      // The controller is fetched before initComponents because the widget setup hands list
      // models, the popup and the save button to it.
      m_control = PseWizardCntl.instance();
		//initialize GUI parts
		initComponents();
      // Properties and help broker are read after the widgets exist. A failure here is only
      // logged, and construction still completes.
      try
      {
			m_prop = m_control.getProperties();
			m_hb = lordano.utils.config.TFPropMgr.instance().getHelpBroker();
      }
      catch(Exception e)
      {
			log.error("Error loading resources",e);
		}
	}
	
   /**
    * Shows page pageMark (1 to 4). It takes the page panel from the controller, or creates and
    * caches it on first use. It then sets the button states, help topic and save-button text,
    * reloads the combo box with that page's names from the properties, and puts the panel into the
    * central grid cell. For example, pageMark 4 disables Next, labels the combo "Select Full
    * Recipe" and fills it from RECIPE_NAMES.
    */
   public void initPage(int pageMark)
   {
		// These are the same constraints initComponents uses for the central placeholder, so each
		// page lands in the cell at column 1, row 0, spans the remaining columns and takes the
		// extra height.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth =GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(10,5,10,5);
		gbc.weighty = 1.0;
		
		// The old page leaves the grid before the new one is added to the same cell. The pack that
		// follows resizes the dialog without it, so the next pack measures only the new panel.
		bp_Base.remove(p_mainPlaceHolder);
		log.debug("Page= "+ pageMark +" Panel is removed");
		pack();
		String[] guideSource = null;
		JPanel componentToLoad = null;
		p_mainPlaceHolder = null;
		boolean enabled = true;
		//false if the names could not be read from pse.xml
		boolean namesLoaded = true;
		// Set before the switch because savePage stores a newly created panel under m_page.
		m_page = pageMark;
		
		switch (pageMark)
		{
			case 1:
			{
				//get page panel from PseWizardCntl
				componentToLoad = m_control.getPage(1);
				// check if it is already created or create new
				if(componentToLoad == null)
				{
					componentToLoad = new Wizard_MeasDataPanel();
					((Wizard_MeasDataPanel) componentToLoad).initData();
					m_control.savePage(m_page,componentToLoad);
				}
				// First page, so Previous is disabled and previousPage cannot go below 1.
				btn_previous.setEnabled(false);
				btn_next.setEnabled(true);
				lbl_bottomSelect.setText("Set Predefined Spectrum");
				if(mouseCounter == 0)
				{
					lst_specList.addMouseListener( m_control.getActionClass());
					mi_MeasSpecDelete.addActionListener(m_control.getActionClass());
					mouseCounter++;
				}
				
				//get names
				try
				{
					guideSource = m_prop.getNames(PseProperties.SPEC_NAMES);
				}
				catch(Exception e)
				{
					log.error("Problem reading spec_definiton_names in pse.xml",e);
					namesLoaded = false;
				}
				
				// Pages 1 to 3 turn Save Results off; the page 4 branch leaves its enabled state
				// as it was.
				enabled = false;
				//disable save button, set help
				btn_Save.setEnabled(enabled);
				m_hb.enableHelpOnButton(btn_Help,"PSE_Wizard_Meas_help",null);
				//set save Button
				btn_saveXML.setText("Save SpecDef");
			}
			break;
			case 2:
			{
				//get page panel from PseWizardCntl
				componentToLoad = m_control.getPage(2);
				// check if it is already created or create new
				if(componentToLoad == null)
				{
					componentToLoad = new Wizard_ParametersPanel();
					m_control.savePage(m_page,componentToLoad);
				}
				btn_previous.setEnabled(true);
				btn_next.setEnabled(true);
				lbl_bottomSelect.setText("Set Predefined Variables");
				//get names
				try
				{
					guideSource = m_prop.getNames(PseProperties.PARAM_NAMES);
				}
				catch(Exception e)
				{
					log.error("Problem reading param_conditions_names in pse.xml",e);
					namesLoaded = false;
				}
				enabled = false;
				//disable save button, set help
				btn_Save.setEnabled(enabled);
				m_hb.enableHelpOnButton(btn_Help,"PSE_Wizard_Param_help",null);
				//set save Button
				btn_saveXML.setText("Save Parameters");
			}
			break;
			case 3:
			{
				//get page panel from PseWizardCntl
				componentToLoad = m_control.getPage(3);
				// check if it is already created or create new
				if(componentToLoad == null)
				{
					componentToLoad = new Wizard_ConditionsPanel();
					m_control.savePage(m_page,componentToLoad);
				}
				btn_previous.setEnabled(true);
				btn_next.setEnabled(true);
				lbl_bottomSelect.setText("Select Specification");
				//get names
				try
				{
					guideSource = m_prop.getNames(PseProperties.CALC_NAMES);
				}
				catch(Exception e)
				{
					log.error("Problem reading calc_conditions_names in pse.xml",e);
					namesLoaded = false;
				}
				enabled = false;
				//disable save button, set help
				btn_Save.setEnabled(enabled);
				m_hb.enableHelpOnButton(btn_Help,"PSE_Wizard_Calc_help",null);
				//set save Button
				btn_saveXML.setText("Save CalcCond");
			}
			break;
			case 4:
			{
				//get page panel from PseWizardCntl
				componentToLoad = m_control.getPage(4);
				// check if it is already created or create new
				if(componentToLoad == null)
				{
					componentToLoad = new Wizard_CalculationsPanel();
					m_control.savePage(m_page,componentToLoad);
				}
				btn_previous.setEnabled(true);
				// Last page, so Next is disabled and nextPage cannot move past 4.
				btn_next.setEnabled(false);
				lbl_bottomSelect.setText("Select Full Recipe");
				//get names
				try
				{
					guideSource = m_prop.getNames(PseProperties.RECIPE_NAMES);
				}
				catch(Exception e)
				{
					log.error("Problem reading recipe_names in pse.xml",e);
					namesLoaded = false;
				}
				
				//set help
				
				m_hb.enableHelpOnButton(btn_Help,"PSE_Wizard_Results_help",null);
				//set save Button
				btn_saveXML.setText("Save Recipe");
				
			}
			break;
			
			
			default:
			break;
		}
		//update items in bottom select box
		// only if the names were read
		if (namesLoaded)
		{
			// The listener is detached while the items change because adding the first item to an
			// empty combo box selects it and fires an action event. Without this, selectXml would
			// run for a selection the user never made. If the names could not be read, the combo
			// box keeps the previous page's items.
			cb_bottomSelect.removeActionListener(action_listener);
			cb_bottomSelect.removeAllItems();
			for(int i = 0; i < guideSource.length; i++)
			{
				cb_bottomSelect.addItem(guideSource[i]);
			}
			// Reattached only after the refill, so the next choice the user makes reaches
			// ActionImp.
			cb_bottomSelect.addActionListener(action_listener);
		}
		m_page = pageMark;
		// The controller keeps its own copy of the current page number, updated on every page
		// change.
		m_control.setCurrentPage(m_page);
		p_mainPlaceHolder = componentToLoad;
		//update main panel
		bp_Base.add(p_mainPlaceHolder, gbc);
		// The second pack sizes the dialog to the new page panel.
		pack();
		return;
	}
	
	/**
	* invokes PseWizardCntl.setFilmstack(FilmStack) method
	* @param filmstack
	*/
	
	public void setFilmstack(FilmStack filmstack)
	{
		// The controller takes the filmstack first. The left-side list model is then refilled
		// through the controller, and the calculated-parameters model is given the same filmstack
		// directly.
		m_control.setFilmstack(filmstack);
		//update filmstack side list model
		m_control.initFilmstackSettings( (LordanoListModel)lst_FilmstackList.getModel());
		//update calc. spec. side list model
		FilmstackListModel fsm =(FilmstackListModel) lst_measSpec.getModel();
		fsm.setFilmstack(filmstack);
		return;
	}
	// <editor-fold defaultstate="expanded" desc=" Generated Code ">
	private void initComponents()
	{
		// Creates every widget and lays out the base panel as a grid: the left column at column 0
		// across all rows, the page panel at column 1 row 0, the name selector at column 1 row 1
		// and navigation at column 2 row 1. It also hands the list models, popup menu and Save
		// Results button to the controller.
		bp_Base = new javax.swing.JPanel();
		bp_leftPanel = new javax.swing.JPanel();
		p_leftButton = new javax.swing.JPanel();
		btn_Cancel = new javax.swing.JButton();
		btn_Save = new javax.swing.JButton();
		btn_LoadXML = new javax.swing.JButton();
		btn_Help = new javax.swing.JButton();
		bp_leftBottom = new javax.swing.JPanel();
		lbl_leftBottom_Filmstack = new javax.swing.JLabel();
		sp_FilmstackList = new javax.swing.JScrollPane();
		lst_FilmstackList = new javax.swing.JList();
		sp_measSpec = new javax.swing.JScrollPane();
		lst_measSpec = new javax.swing.JList();
		lbl_calcParam = new javax.swing.JLabel();
		bp_bottomSelect = new javax.swing.JPanel();
		lbl_bottomSelect = new javax.swing.JLabel();
		cb_bottomSelect = new javax.swing.JComboBox();
		btn_saveXML = new javax.swing.JButton();
		bp_pageSwitch = new javax.swing.JPanel();
		btn_previous = new javax.swing.JButton();
		btn_next = new javax.swing.JButton();
		p_mainPlaceHolder = new javax.swing.JPanel();
		
		sp_specList = new javax.swing.JScrollPane();
		lst_specList = new javax.swing.JList();
		lbl_specList = new javax.swing.JLabel();
		pm_MeasSpec = new javax.swing.JPopupMenu();
		mi_MeasSpecDelete = new javax.swing.JMenuItem();
		action_listener = new ActionImp();
		// Attached here once; initPage removes and re-adds this same object, so it must not be
		// replaced by a new instance.
		cb_bottomSelect.addActionListener(action_listener);
		// Closing the window hides and disposes the dialog without the running-calculation check
		// that Cancel performs.
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				hideAndDispose(evt);
			}
		});
		
		mi_MeasSpecDelete.setPreferredSize(new Dimension(120,27));
		mi_MeasSpecDelete.setBackground(button_clr);
		mi_MeasSpecDelete.setFont(button_fnt);
		mi_MeasSpecDelete.setText("Delete");
		mi_MeasSpecDelete.setEnabled(true);
		
		pm_MeasSpec.add(mi_MeasSpecDelete);
		// The controller receives the popup; its Delete item gets the controller's listener only
		// when page 1 is first shown.
		m_control.setMeasPopup(pm_MeasSpec);
		m_mainLayout = new GridBagLayout();
		bp_Base.setLayout(m_mainLayout);
		bp_Base.setBorder(new LineBorder(new Color(0,0,0)));
		bp_leftPanel.setLayout (new GridBagLayout  ());
		bp_leftPanel.setBorder(new LineBorder(new Color(0,0,0)));
		// The left column is held at 180 pixels wide; only its height may grow.
		bp_leftPanel.setMaximumSize(new java.awt.Dimension(180, Integer.MAX_VALUE));
		bp_leftPanel.setMinimumSize(new java.awt.Dimension(180, 460));
		bp_leftPanel.setPreferredSize(new java.awt.Dimension(180, 560));
		p_leftButton.setLayout (new GridBagLayout  ());
		btn_Cancel.setText("Cancel");
		btn_Cancel.setBackground(button_clr);
		btn_Cancel.setFont(button_fnt);
		btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
		btn_Cancel.setMaximumSize(new java.awt.Dimension(116, 26));
		btn_Cancel.setMinimumSize(new java.awt.Dimension(116, 26));
		btn_Cancel.setPreferredSize(new java.awt.Dimension(116, 26));
		btn_Cancel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				confirmCancel(evt);
			}
		});
		
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(10,5,8,5);
		p_leftButton.add(btn_Cancel,g );
		btn_LoadXML.setText("LoadXML");
		btn_LoadXML.setBackground(button_clr);
		btn_LoadXML.setFont(button_fnt);
		btn_LoadXML.setIcon( Handler.instance().getImage("ChooseFile_.gif"));
		btn_LoadXML.setMaximumSize(new java.awt.Dimension(116, 26));
		btn_LoadXML.setMinimumSize(new java.awt.Dimension(116, 26));
		btn_LoadXML.setPreferredSize(new java.awt.Dimension(116, 26));
		btn_LoadXML.addActionListener(action_listener);
		
		g.insets = new Insets(8,5,10,5);
		g.gridx = 0;g.gridy = 1;
		p_leftButton.add(btn_LoadXML, g);
		
		btn_Save.setText("Save Results");
		btn_Save.setBackground(button_clr);
		btn_Save.setFont(button_fnt);
		btn_Save.setIcon(Handler.instance().getImage("SaveProject_.gif"));
		btn_Save.setMaximumSize(new java.awt.Dimension(126, 26));
		btn_Save.setMinimumSize(new java.awt.Dimension(126, 26));
		btn_Save.setPreferredSize(new java.awt.Dimension(126, 26));
		// Save Results gets no listener in this class; the button is passed to the controller
		// instead.
		m_control.armSaveButton(btn_Save);
		
		g.gridx = 0; g.gridy = 2;g.insets = new Insets(8,5,10,5);
		p_leftButton.add(btn_Save, g);
		
		btn_Help.setText("Help");
		btn_Help.setFont(button_fnt);
		btn_Help.setBackground(button_clr);
		btn_Help.setIcon( Handler.instance().getImage("QuestionDialog.gif"));
		btn_Help.setMaximumSize(new java.awt.Dimension(116, 26));
		btn_Help.setMinimumSize(new java.awt.Dimension(116, 26));
		btn_Help.setPreferredSize(new java.awt.Dimension(116, 26));
		
		g.gridx = 0; g.gridy = 3;g.insets = new Insets(8,5,10,5);
		p_leftButton.add(btn_Help, g);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (10,5,10,10);
		gbc.anchor = GridBagConstraints.NORTH;
		bp_leftPanel.add(p_leftButton,gbc );
		
		bp_leftBottom.setLayout (new GridBagLayout ());
		bp_leftBottom.setBorder(new LineBorder(new Color(0,0,0)));
		lbl_leftBottom_Filmstack.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_leftBottom_Filmstack.setText("Current Filmstack");
		lbl_leftBottom_Filmstack.setFont(Constants.title_font);
		lbl_leftBottom_Filmstack.setForeground(java.awt.Color.black);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.ipadx = 19;gbc.ipady = 4;
		gbc.insets = new Insets (10,10,5,10);
		bp_leftBottom.add(lbl_leftBottom_Filmstack, gbc);
		sp_FilmstackList.setMinimumSize(new java.awt.Dimension(106, 120));
		sp_FilmstackList.setPreferredSize(new java.awt.Dimension(120, 150));
		LordanoListModel listModel = new LordanoListModel();
		lst_FilmstackList.setModel(listModel);
		// The controller keeps this model, and setFilmstack later passes it back to
		// initFilmstackSettings to be refilled.
		m_control.setFilmstackListModel(listModel);
		// Only double-clicks act; editFilmstackLayer ignores single clicks.
		lst_FilmstackList.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				editFilmstackLayer(evt);
			}
		});
		
		sp_FilmstackList.setViewportView(lst_FilmstackList);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (5,10,5,10);
		bp_leftBottom.add(sp_FilmstackList, gbc);
		sp_measSpec.setMinimumSize(new java.awt.Dimension(106, 120));
		sp_measSpec.setPreferredSize(new java.awt.Dimension(120, 150));
		// Calculated-parameters list, given the controller's result conditions here and the
		// filmstack in setFilmstack, and drawn with LabelListCellRenderer.
		FilmstackListModel fsm = new FilmstackListModel(FilmstackListModel.CALCULATED);
		lst_measSpec.setModel(fsm);
		fsm.setResultConditions(m_control.getResultConditions());
		lst_measSpec.setCellRenderer(new LabelListCellRenderer());
		m_control.setCalcListModel(fsm);
		lst_measSpec.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				onMeasSpecClick(evt);
			}
		});
		sp_measSpec.setViewportView(lst_measSpec);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 3;
		gbc.gridheight = GridBagConstraints.REMAINDER ;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (10,10,10,10);
		bp_leftBottom.add(sp_measSpec, gbc);
		lbl_calcParam.setText("Calculated  Parameters");
		lbl_calcParam.setFont(Constants.title_font);
		lbl_calcParam.setForeground (java.awt.Color.black);
		lbl_calcParam.setMaximumSize(new java.awt.Dimension(145, 16));
		lbl_calcParam.setMinimumSize(new java.awt.Dimension(145, 16));
		lbl_calcParam.setPreferredSize(new java.awt.Dimension(145, 16));
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 2;
		gbc.insets = new Insets (10,5,5,0);
		bp_leftBottom.add(lbl_calcParam, gbc);
		// The lower left panel sits below the buttons at row 1 and takes all spare height (weighty
		// 1), so the two lists grow with the dialog.
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 1;
		gbc.gridheight = GridBagConstraints.REMAINDER ;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (5,5,5,5);
		gbc.weighty = 1.0;
		bp_leftPanel.add(bp_leftBottom, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER ;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets (10,5,10,10);
		gbc.weighty = 1.0;
		bp_Base.add(bp_leftPanel, gbc);
		bp_bottomSelect.setLayout (new GridBagLayout  ());
		bp_bottomSelect.setBorder(new LineBorder(new Color(0,0,0)));
		bp_bottomSelect.setMinimumSize(new java.awt.Dimension(300, 100));
		bp_bottomSelect.setPreferredSize(new java.awt.Dimension(340, 140));
		lbl_bottomSelect.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_bottomSelect.setText("Set Predefined Spectrum");
		lbl_bottomSelect.setFont(Constants.title_font);
		lbl_bottomSelect.setForeground(java.awt.Color.black);
		lbl_bottomSelect.setMaximumSize(new java.awt.Dimension(145, 26));
		lbl_bottomSelect.setMinimumSize(new java.awt.Dimension(145, 26));
		lbl_bottomSelect.setPreferredSize(new java.awt.Dimension(145, 26));
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTH ;
		bp_bottomSelect.add(lbl_bottomSelect, gbc);
		cb_bottomSelect.setMinimumSize(new java.awt.Dimension(135, 26));
		cb_bottomSelect.setPreferredSize(new java.awt.Dimension(135, 26));
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 5;
		gbc.insets = new Insets (5,5,10,10);
		bp_bottomSelect.add(cb_bottomSelect, gbc);
		btn_saveXML.setText("Save Recipe");
		btn_saveXML.setBackground(button_clr);
		btn_saveXML.setFont(button_fnt);
		btn_saveXML.setIcon(Handler.instance().getImage("SaveProject_.gif"));
		btn_saveXML.setMaximumSize(new java.awt.Dimension(160, 26));
		btn_saveXML.setMinimumSize(new java.awt.Dimension(160, 26));
		btn_saveXML.setPreferredSize(new java.awt.Dimension(160, 26));
		btn_saveXML.addActionListener(action_listener);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.CENTER ;
		gbc.insets = new Insets (10,5,10,5);
		
		bp_bottomSelect.add(btn_saveXML, gbc);
		lbl_specList.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_specList.setText("Meas. Spectra");
		lbl_specList.setFont(Constants.title_font);
		lbl_specList.setForeground(java.awt.Color.black);
		lbl_specList.setMaximumSize(new java.awt.Dimension(130, 26));
		lbl_specList.setMinimumSize(new java.awt.Dimension(130, 26));
		lbl_specList.setPreferredSize(new java.awt.Dimension(130, 26));
		
		// gbc is not renewed here, so only position, anchor and insets change and the other fields
		// carry over. The same object is reused again below for the spectrum list, adding
		// gridheight 2.
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTH ;
		gbc.insets = new Insets (5,5,5,10);
		bp_bottomSelect.add(lbl_specList, gbc);
		sp_specList.setMinimumSize(new java.awt.Dimension(120, 120));
		sp_specList.setMaximumSize(new java.awt.Dimension(120, 140));
		LordanoListModel listModel2 = new LordanoListModel();
		lst_specList.setModel(listModel2);
		// The measured-spectra model also goes to the controller; its mouse listener is added in
		// initPage when page 1 is first shown.
		m_control.setMeasListModel(listModel2);
		
		sp_specList.setViewportView(lst_specList);
		gbc.gridx = 1; gbc.gridy = 1;
		gbc.gridheight = 2 ;
		gbc.anchor = GridBagConstraints.SOUTH;
		bp_bottomSelect.add(sp_specList, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 1; gbc.gridy = 1;
		gbc.gridheight = GridBagConstraints.REMAINDER ;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (10,5,10,5);
		bp_Base.add(bp_bottomSelect, gbc);
		bp_pageSwitch.setLayout (new GridBagLayout  ());
		bp_pageSwitch.setBorder(new LineBorder(new Color(0,0,0)));
		bp_pageSwitch.setMinimumSize(new java.awt.Dimension(350, 100));
		bp_pageSwitch.setPreferredSize(new java.awt.Dimension(424, 140));
		btn_previous.setText("<< Previous");
		btn_previous.setBackground(button_clr);
		btn_previous.setFont(button_fnt);
		btn_previous.setMaximumSize(new java.awt.Dimension(101, 36));
		btn_previous.setPreferredSize(new java.awt.Dimension(101, 36));
		
		btn_previous.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				previousPage(evt);
			}
		});
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.insets = new Insets (80,50,20,60);
		bp_pageSwitch.add(btn_previous,gbc);
		btn_next.setText("Next >>");
		btn_next.setMaximumSize(new java.awt.Dimension(101, 36));
		btn_next.setMinimumSize(new java.awt.Dimension(101, 26));
		btn_next.setPreferredSize(new java.awt.Dimension(101, 36));
		btn_next.setBackground(button_clr);
		btn_next.setFont(button_fnt);
		btn_next.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				nextPage(evt);
			}
		});
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.insets = new Insets (80,60,20,50);
		bp_pageSwitch.add(btn_next, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 2; gbc.gridy = 1;
		gbc.gridwidth =  GridBagConstraints.REMAINDER ;
		gbc.gridheight = GridBagConstraints.REMAINDER ;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (10,5,10,5);
		bp_Base.add(bp_pageSwitch, gbc);
		// A blank placeholder until the first initPage call replaces it with a page panel; its
		// constraints match those used in initPage.
		p_mainPlaceHolder.setLayout (new GridBagLayout  ());
		p_mainPlaceHolder.setBorder(new LineBorder(new Color(0,0,0)));
		p_mainPlaceHolder.setMinimumSize(new java.awt.Dimension(600, 300));
		p_mainPlaceHolder.setPreferredSize(new java.awt.Dimension(750, 400));
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER ;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (10,5,10,5);
		gbc.weighty = 1.0;
		bp_Base.add(p_mainPlaceHolder, gbc);
		getContentPane().add(bp_Base, java.awt.BorderLayout.CENTER);
		setTitle("Performance Spec Estimator Wizard");
		
	}//</editor-fold>
	private void nextPage(java.awt.event.ActionEvent evt)
	{
		// Moves one page forward, for example from 2 to 3; initPage recomputes all buttons for the
		// new page.
		initPage(m_page+1);
		return;
	}
	private void previousPage(java.awt.event.ActionEvent evt)
	{
		initPage(m_page-1);
		return;
	}
	private void onMeasSpecClick(java.awt.event.MouseEvent evt)
	{
		
		return;
	}
	/**
	 * Opens a modal editor for the double-clicked row and writes the result back into the
	 * controller's filmstack. The list shows layers in reverse order with the substrate last. With
	 * 3 layers (4 rows, size 3), row 3 is the substrate, row 0 maps to layer 3-(0+1)=2 and row 2
	 * maps to layer 0.
	 */
	private void editFilmstackLayer(java.awt.event.MouseEvent evt)
	{
		if(evt.getClickCount() != 2) return;
		int id = lst_FilmstackList.getSelectedIndex();
		int size = ((DefaultListModel)lst_FilmstackList.getModel()).getSize()-1; //size-1(to avoid substrate)
		FilmStack fs = m_control.getFilmstack();
		
		// The last row is the substrate, so it is edited as a material rather than as a layer.
		if(id == size)
		{//need to open substrate in Creator
			// A throwaway frame owns the modal creator. show blocks until the creator closes, so
			// getMaterial reads the edited value, and the frame is disposed afterwards.
			JFrame owner = new JFrame();
			MaterialCreator mc = new MaterialCreator(owner, true);
			mc.setMaterial(fs.getSubstrate());
			mc.show();

			fs.setSubstrate(mc.getMaterial());
			owner.dispose();
		}
		else
		{//need to open Layer in Creator
			JFrame owner = new JFrame();
			LayerCreator lc = new LayerCreator(owner,true);
			//proper conversion layer id
			lc.setLayer(fs.getLayer(size-(id+1)));
			// As with the substrate, show blocks; changeLayer then replaces the layer at the same
			// converted index.
			lc.show();
			fs.changeLayer(size-(id+1), lc.getLayer());
			owner.dispose();
		}
		// Runs after either branch, so the controller picks up the changed filmstack.
		m_control.updateFilmstackParameters();
		return;
	}
	/**
	 * Closes the dialog. If any thread named PSEcalc_thread is alive in the current thread group,
	 * it asks for confirmation first. Closing does not stop that thread.
	 */
	private void confirmCancel(java.awt.event.ActionEvent evt)
	{
		
		//check if calculation is in progress
		//if is ask to return
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		
		// activeCount is only an estimate, so the array is sized from it, and the loop is bounded
		// by enumerate's return value, the number of threads actually stored.
		int count = tg.activeCount();
		Thread[] t = new Thread[count];
		count = tg.enumerate(t);
		boolean running = false;
		for(int i = 0; i < count; i++)
		{
			if(t[i].getName().equals("PSEcalc_thread")) running = true;
			// Setting i to count ends the loop at the first match.
			if(running) i = count;
		}
		if(running)
		{
			//ask user
			
			String message[] = {
				"Calculations are in progress...",
				"Closing this dialog will NOT stop the calculation",
				"If you have more then one CPU, you may proceed with closing",
				"This dialog and using other features of TFCompanion",
				"You can return later to this dialog to check on calculations",
				"However if you have only ONE CPU, it is recommended that you",
				"Stop the calculations (Sop button) before proceeding with closing",
			"Do you still want to close dialog?"};
			
			int res = Handler.instance().popConfirmDialog(message,
			"Calculation in progress", "YES_NO", JOptionPane.WARNING_MESSAGE);
			// The dialog closes only when the answer is YES (0); any other value keeps it
			// open.
			if(res != JOptionPane.YES_OPTION) return;
			
		}
		setVisible(false);
		dispose();
		return;
	}
	
	//load XMl file
	private void loadXmlFile()
	{
		// The file chooser starts in the init folder under the working directory.
		String myPath =System.getProperty("user.dir");
		myPath += File.separator+"init"+ File.separator;
		File myFile =  Handler.instance().getFile(myPath,"Pse XML file ","xml");
		if(myFile == null) return;
		else
		{
			// Only a successful load re-runs initPage for the current page, which refills the
			// combo box from the new properties. On failure the page is left as it was.
			if(m_control.getProperties().loadProperties(myFile.getPath()) )
				initPage(m_page);
		}
		
		return;
	}
	private void selectXml(java.awt.event.ActionEvent evt)
	{
		// Combo selections are handled entirely by the controller, which receives the raw event.
		m_control.selectXMLEvent(evt);
		return;
	}
	
	private void hideAndDispose(java.awt.event.WindowEvent evt)
	{
		setVisible(false);
		dispose();
	}
	
	/**
	* Main method
	*/
	public static void main(String args[])
	{
		//configure logger
		Handler.instance().configureLog();
		// Created after configureLog so that constructor errors are logged.
		PseWizardDialog dialog = new PseWizardDialog(new javax.swing.JFrame(), true);
		log.info("instance created");
		//load FilmStack directly from DB
		FilmStack nit = (FilmStack)
		lordano.core.Store.DbManager.instance().getItem("Filmstack","nit1100");
		log.info("class loaded");
		// The filmstack is set before initPage(1) and show. Because the dialog is modal, show
		// blocks until it closes.
		dialog.setFilmstack(nit);
		dialog.initPage(1);
		UtilsLeo.centerDialog(dialog);
		dialog.show();
	}
	
	/**
	 * Routes the shared action events by source identity. A combo selection goes to selectXml, the
	 * save-XML button goes to the controller with the current page number, and LoadXML goes to
	 * loadXmlFile; other sources are ignored.
	 */
	class ActionImp implements ActionListener{
		
		public void actionPerformed(ActionEvent evt)
		{
			Object src = evt.getSource();
			if( src == cb_bottomSelect)
				selectXml(evt);
			else if( src == btn_saveXML)
				m_control.saveXML(m_page);
			else if( src == btn_LoadXML) loadXmlFile();
		}
	}
	
}
