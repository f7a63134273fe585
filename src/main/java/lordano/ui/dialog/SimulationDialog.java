/*
 * Builds a Swing frame where a user sets up an ellipsometry simulation for one film stack and then
 * runs it. The user picks up to two scanned spectral variables and an optional sensitivity
 * variable, chooses the parameters to simulate, enters ranges, fixed values and measurement
 * conditions, and, for system parameters, a hardware configuration. Every inner panel registers
 * the same three listeners, which dispatch by event source or action-command string and call
 * across panels. All handlers read and write m_control, which only setFilmStack assigns, so a film
 * stack must be set before the user interacts. A template chosen from the side panel is remembered
 * in m_latestTemplate and reapplied each time a new film stack is set.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSystemConfig;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Retarder;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Store.DbManager;
import lordano.ui.controls.CompareDataCntl;
import lordano.ui.controls.SimulationCntrl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.LordaNoException;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.FilmstackScriptParser;

/**
 * The child panels are held as frame fields so that the inner listener classes can compare event
 * sources against their widgets and call from one panel into another.
 */
public class SimulationDialog extends JFrame {
	
    SidePanelMain m_sidePanel;
    SpectralVariablePanel m_spVarPanel;
    ParametersPanel m_paramPanel;
    VariablePanel m_specPanel;
    FilmstackPanel m_flmPanel;
    /**
     * Created inside ParametersPanel.buildUI and handed to ResolutionMesPanel there, then passed
     * to each new controller in setFilmStack, so the panel and the controller share one map
     * instance.
     */
    HashMap resMap;
    ResolutionMesPanel mesCondPanel;
    /**
     * Stays null until a parameter of type -7 is selected: updateHardwarePanel creates it and adds
     * it as a tab, and sets it back to null once no system parameters remain, so every use in the
     * handlers checks for null first.
     */
    HardwareConfigPanel m_hdwConfigPanel;

	// Action handlers
	ListClick m_listAction;
	/**
	 * One instance of each listener serves all panels; the handlers tell the panels apart by
	 * source object or action command.
	 */
	ButtonClick m_buttonAction;
	FocusAction m_focusAction;

	/**
	 * Always the film stack held by the current controller, re-read from m_control in setFilmStack
	 * rather than taken from the caller's argument.
	 */
	FilmStack m_flm;
        /**
         * Replaced by a new instance for each film stack in setFilmStack. It holds the selected
         * variables, parameters, fixed values, sensitivity variable and system config that the
         * panels read and update.
         */
        SimulationCntrl m_control;
        /**
         * Created in ParametersPanel; the hardware tab is added, removed and selected by its
         * title, so the title string must match in every place that looks it up.
         */
        JTabbedPane tp_mesConditions;
        /**
         * Name of the template last applied from the side panel; while it is non-null, loading or
         * parsing a new film stack reapplies it instead of resetting the dialog's selections.
         */
        String m_latestTemplate;

	private Category m_cat = Category.getInstance("lordano.ui.dailog.SimulationDialog");
	

    /**
     * Builds the widgets only; no controller exists until setFilmStack is called.
     */
    public SimulationDialog() {
		buildLayout();
    }

	private void buildLayout() {
		
	setTitle("Simulation Dialog");

	// The listeners are created before any panel because every panel's buildUI registers these
	// three fields on its widgets.
	m_listAction = new ListClick();
	m_buttonAction = new ButtonClick();
	m_focusAction = new FocusAction();
	
	// Closing the window hides and disposes the frame, the same as the close command in
	// ButtonClick.
	addWindowListener( new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
			setVisible(false);
			dispose();
	    }
	});
	
	// Apply layout for simulation conditions selection dialog
	JPanel pDialog = new JPanel();
	getContentPane().add(pDialog);
	GridBagLayout gbAllLayout = new GridBagLayout();
	pDialog.setLayout(gbAllLayout);
	
	// Set general layout constraints
	GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0F, 1.0F, GridBagConstraints.CENTER,
		GridBagConstraints.BOTH, new Insets(5, 5, 5, 1), 0, 0);
	
	// Add side panel with options on Filmstack/Simulation/Results
	m_sidePanel = new SidePanelMain(m_buttonAction, 3);
	
	// The side panel spans all four rows of column 0; the other four panels stack in column 1,
	// rows 0 to 3.
	gbc.gridheight = 4;
	gbAllLayout.setConstraints(m_sidePanel, gbc);
	pDialog.add(m_sidePanel);
	
	// Add panel for selection of varying spectral variable
	m_spVarPanel = new SpectralVariablePanel();
	gbc.gridheight = 1;
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.insets = new Insets(5, 1, 2, 5);
	gbAllLayout.setConstraints(m_spVarPanel, gbc);
	pDialog.add(m_spVarPanel);
	
        // Add panel with selecion of simulation parameters
	m_paramPanel = new ParametersPanel();
	gbc.weightx = 1.0F;
	gbc.gridx = 1;
	gbc.gridy = 1;
	gbc.insets = new Insets(2, 1, 2, 5);
	
	gbAllLayout.setConstraints( m_paramPanel, gbc );
	pDialog.add( m_paramPanel );
	
	// add parameters definition panel
	m_specPanel = new VariablePanel();
	gbc.gridx = 1;
	gbc.gridy = 2;
	gbc.insets = new Insets(2, 1, 5, 5);
	
	gbAllLayout.setConstraints( m_specPanel, gbc );
	pDialog.add( m_specPanel );
	
	// add filmstack quick editing panel
	m_flmPanel = new FilmstackPanel();
	gbc.gridx = 1;
	gbc.gridy = 3;
	gbc.insets = new Insets(2, 1, 5, 5);
	
	gbAllLayout.setConstraints( m_flmPanel, gbc );
	pDialog.add( m_flmPanel );
	
	// Sizes the frame to the preferred sizes of the panels laid out above.
	this.pack();
    }
    
    
    /* ------------------------------------------------------------- */
    class ListClick extends MouseAdapter {
        /**
         * Left empty; all selection work is done on mousePressed.
         */
        public void mouseClicked(MouseEvent event) {
        }
        
        /**
         * Dispatches by which list was pressed: a press on a variable list enables the matching
         * Add or Remove button, and a press on the parameter list toggles that parameter and
         * copies the change into the controller's selected-parameter list.
         */
        public void mousePressed(MouseEvent event) {
            Object o = event.getSource();
            
            if(o == m_spVarPanel.varList) {
		m_spVarPanel.btn_Add.setEnabled( true );
            }
            else if(o == m_spVarPanel.selVarList) {
		m_spVarPanel.btn_Remove.setEnabled( true );
            }
            else if(o == m_paramPanel.paramList) {
		int idx = m_paramPanel.paramList.getSelectedIndex();
		LordanoListModel lm = (LordanoListModel)m_paramPanel.paramList.getModel();
		// The toggle comes first so that isRecordSelected below reads the new state; for example,
		// pressing an unmarked parameter marks it and adds its key to the controller.
		lm.toggleLabelState( idx );
		String key = lm.getRecord( idx );
		if ( lm.isRecordSelected( idx ) ) {
		    m_control.getSelectedParameters().add( key );
		    // Parameters of type -7 also drive the hardware configuration tab. The key has already
		    // been added or removed above, so updateHardwarePanel sees the updated selection.
		    if ( ElliDerivConstants.parameterOfType( key, -7 ) ) {
			m_paramPanel.updateHardwarePanel( true, key );
		    }
		}
		else {
		    m_control.getSelectedParameters().remove( key );
		    if ( ElliDerivConstants.parameterOfType( key, -7 ) ) {
			m_paramPanel.updateHardwarePanel( false, key );
		    }
		}
            }
        }
    }
    
    /* ----------------------------------------------------------------------*/

    class ButtonClick implements ActionListener {
        /**
         * Central dispatcher for every action command that the panels register with
         * setActionCommand; a command string renamed in one place must be renamed in the other, or
         * the event falls through to the last branches.
         */
        public void actionPerformed(ActionEvent event) {
            String cmd = event.getActionCommand();
	    // Moves the highlighted available variable into the selected list, which this handler
	    // keeps at two names or fewer, and creates it as controller variable 1 or 2.
	    if ( cmd.equals( "var_button_add" ) ) {
		LordanoListModel lm1 = (LordanoListModel)m_spVarPanel.selVarList.getModel();
		LordanoListModel lm = (LordanoListModel)m_spVarPanel.varList.getModel();
		int idx = m_spVarPanel.varList.getSelectedIndex();
		// A variable that is already marked is ignored, which keeps duplicates out of the selected
		// list.
		if ( lm.isRecordSelected( idx ) )
		    return;
		// When two are already selected, the second slot is replaced. For example, with Wavelength
		// and Angle selected, adding Ns unmarks Angle in the available list, puts Ns in slot 1 and
		// makes it variable 2.
		if ( lm1.size() == 2 ) {
		    lm.updateLabelState( lm.getRecordIndex( lm1.getRecord( 1 ) ), false );
		    lm1.setElementAt( lm.getRecord( idx ), 1 );
		    m_specPanel.showVariable( 2, lm.getRecord( idx ), idx, true );
		}
		else {
		    // With none selected, the new name becomes variable 1; with one selected, the size
		    // after adding is 2 and it becomes variable 2.
		    lm1.addElement( lm.getRecord( idx ) );
		    if ( lm1.size() == 2 )
			m_specPanel.showVariable( 2, lm.getRecord( idx ), idx, true );
		    else
			m_specPanel.showVariable( 1, lm.getRecord( idx ), idx, true );
		}
		// Marks the chosen name in the available list. Add stays disabled until the next press on
		// that list.
		lm.toggleLabelState( idx );
		m_spVarPanel.btn_Add.setEnabled( false );
	    }
	    else if ( cmd.equals( "var_button_remove" ) ) {
		// Removes the highlighted selected variable. Both range rows and both controller variables
		// are reset first, and the remaining name, if any, is then created again as variable 1.
		LordanoListModel lm1 = (LordanoListModel)m_spVarPanel.selVarList.getModel();
		LordanoListModel lm = (LordanoListModel)m_spVarPanel.varList.getModel();
		int idx = m_spVarPanel.selVarList.getSelectedIndex();
		m_specPanel.resetVariable( 1 );
		if ( lm1.size() > 1 )
		    m_specPanel.resetVariable( 2 );

		String name = lm1.getRecord( idx );
		lm1.remove( idx );
		lm.updateLabelState( lm.getRecordIndex( name ), false );
		if ( lm1.size() > 0 ) {
		    // The remaining variable is found as the first marked entry in the available list,
		    // whose marks follow the selected list, and its available-list index is passed to
		    // showVariable just as the add branch passes it.
		    idx = lm.getSelectedIndices()[0];
		    m_specPanel.showVariable( 1, lm.getRecord( idx ), idx, true );
		}

	    }
	    else if ( cmd.equals( "units_var_1" ) ) {
		// Switching the Step/Points combo rewrites the step field from the controller: index 1
		// shows the number of points, and index 0 shows the step trimmed to the variable's
		// significant digits.
		if ( m_specPanel.cb_unit.getSelectedIndex() == 1 )
			m_specPanel.tf_step.setText( String.valueOf( m_control.getVariable( 1 ).getNumPoints() ) );
		else
		    m_specPanel.tf_step.setText( UtilsLeo.trimDoubleToString( m_control.getVariable( 1 ).getVarStep(),
								m_control.getVariable( 1 ).getSignDigit() ) );
	    }
	    else if ( cmd.equals( "units_var_2" ) ) {
		if ( m_specPanel.cb_unit2.getSelectedIndex() == 1 )
		    m_specPanel.tf_step2.setText( String.valueOf( m_control.getVariable( 2 ).getNumPoints() ) );
		else
		    m_specPanel.tf_step2.setText( UtilsLeo.trimDoubleToString( m_control.getVariable( 2 ).getVarStep(),
								m_control.getVariable( 2 ).getSignDigit() ) );
	    }
	    else if ( cmd.equals( "end_1" ) || cmd.equals( "end_2" ) ||
		      cmd.equals( "start_1" ) || cmd.equals( "start_2" ) ||
		      cmd.equals( "step_1" ) || cmd.equals( "step_2" ) ||
		      cmd.equals( "fixed_wavelength" ) || cmd.equals( "fixed_angle" ) )
		m_specPanel.commitByCommand( cmd );
	    else if ( cmd.equals( "simulate" ) ) {
		// Simulate proceeds only when the measurement conditions validate and, if the hardware tab
		// exists, its config applies; applyConfig shows its own warning before returning false.
		if ( mesCondPanel.validateInput() ) {
		    // first make sure the hardware configuratio and simulation coditions panels are ok
		    if ( m_hdwConfigPanel != null && !m_hdwConfigPanel.applyConfig() )
			return;

		    // A positive roughness from the conditions panel enables and shows the film stack's
		    // roughness parameter with that value; zero or a negative value turns it off and hides
		    // it, and leaves its stored value as it was.
		    double val = mesCondPanel.getRoughness();
		    Parameter param = m_flm.getRoughness();
		    if ( val > 0 ) { // set this values
			param.setValue( val );
			param.setCalculate( true );
			param.setDisplayed( true );
		    }
		    else {
			param.setCalculate( false );
			param.setDisplayed( false );
		    }

		    // After evaluation, side list 7 is selected only when refresh returns true.
		    m_control.evaluate();
		    if ( m_sidePanel.refresh( 7 ) )
			m_sidePanel.selectPanel( 7 );
		}
	    }
	    else if ( cmd.equals( "close" ) ) {
		// Same effect as closing the window.
		setVisible(false);
		dispose();
	    }
	    else if ( cmd.equals( "Wavelength" ) ||
		      cmd.equals( "Angle" ) ) {
		// Only unchecking the Wavelength or Angle resolution box removes that resolution parameter
		// here; checking it does nothing in this handler.
		if ( !((JCheckBox)event.getSource()).isSelected() )
		    m_control.removeResolutionParameter( cmd );
	    }
	    else if ( cmd.equals( "cb_sens_action" ) || cmd.equals( "cb_sens_unit" ) ||
 		 cmd.equals( "cbh_disable" ) )
		m_spVarPanel.handleCommand( cmd );
            else if ( cmd.equals( "apply_template" ) )
		applyTemplate( null );
	    else if ( cmd.equals( "edit_layer" ) )
		editLayer();
	    else if ( cmd.equals( "flm_load" ) ) {
		// Loads the film stack named by the side panel's latest record from the database; a null
		// name or a missing item leaves the dialog unchanged.
		String name = m_sidePanel.getLatestRecord();
		if ( name == null )
		    return;
		FilmStack flm = (FilmStack)DbManager.instance().getItem( "Filmstack", name );
		if ( flm != null ) {
		    setFilmStack( flm );
		    if ( m_latestTemplate == null ) // no simulation template -- refresh dialog values
			resetParameters();
		}
	    }
	    else if (cmd.equals( "add_simulations" )) { 
		try {
		    // The plot update is queued on the event thread. The catch covers only the scheduling,
		    // because run executes later, after this handler has already marked the list entry
		    // below.
		    SwingUtilities.invokeLater( 
					       new Runnable(){
						   public void run() {
						       // The record name is read when run executes, not when the command
						       // arrives.
						       String fname = m_sidePanel.getLatestRecord();
						       Cache.SpectraSet spec = (Cache.SpectraSet)CacheMgr.instance().getCurrentCache().getRecord( Cache.SIMULATION, fname );
						       CompareDataCntl.instance().addCompareSpectra( spec, fname, 0 );
						       CompareDataCntl.instance().plotToFront();
						   }
					       });
		}
		catch ( Exception ex ) {
		    m_cat.error( "Problem displaying plot of cached simulated data", ex );
		}
		// Marks the selected entry of side list 7; remove_simulations unmarks it again.
		JList lst = m_sidePanel.getSpecifiedList( 7 );
		((LordanoListModel)lst.getModel()).updateLabelState( lst.getSelectedIndex(), true ); 
	    }
	    else if (cmd.equals( "remove_simulations" )) { 
		// Removes both the comparison spectra and their plots under the same record name, then
		// unmarks the entry in side list 7.
		String fname = m_sidePanel.getLatestRecord();
		CompareDataCntl.instance().removeCompareSpectra( fname );
		CompareDataCntl.instance().removeSpecPlots( fname );
		JList lst = m_sidePanel.getSpecifiedList( 7 );
		((LordanoListModel)lst.getModel()).updateLabelState( lst.getSelectedIndex(), false ); 
	    }
	    else if ( !cmd.equals( "formula" ) ) {
		// Every command other than formula that no earlier branch matched lands here; only the two
		// retarder commands act, and any other command is ignored.
		if ( cmd.equals( "Load_retarder_data" ) ) {
		    if ( m_hdwConfigPanel != null )
			m_hdwConfigPanel.loadRetarderData();
		}
		else if ( cmd.equals( "Reset_data" ) ) {
		    if ( m_hdwConfigPanel != null )
			m_hdwConfigPanel.resetRetarder();
		}
	    }
	    else  // cmd == formula
		m_flmPanel.parseScript();
        }
    }
    /* ----------------------------------------------------------------------*/

    class FocusAction extends FocusAdapter {
        /**
         * Leaving any range, step or fixed-value field commits it, so a value is validated both on
         * Enter and on focus loss. validateField detaches this listener while its warning is
         * shown.
         */
        public void focusLost(FocusEvent event) {
            Object o = event.getSource();
	    if (o == m_specPanel.tf_end || o == m_specPanel.tf_end2 ||
		o == m_specPanel.tf_start || o == m_specPanel.tf_start2 ||
		o == m_specPanel.tf_step || o == m_specPanel.tf_step2 ||
		o == m_specPanel.tf_wl || o == m_specPanel.tf_aoi	)
		m_specPanel.commitField( (JTextField)o );
	}
    }
    /* --------------------------------------------------------------------*/
    class SpectralVariablePanel extends JPanel {
	/**
	 * Available variables: the four fixed names followed by three entries per layer, refilled by
	 * setFilmStack. Its label marks record which names are currently selected.
	 */
	JList varList;
	/**
	 * Names chosen as scanned variables; the add handler limits it to two, with the second slot
	 * tied to variable 2.
	 */
	JList selVarList;
	JButton btn_Add, btn_Remove;
	JComboBox cb_sens;
	JComboBox cb_sensUnit;
	JCheckBox cbox_sens;
	/**
	 * Leading entries of both the available list and the sensitivity combo; setFilmStack trims the
	 * combo back to this length before appending the layer entries.
	 */
	String [] varNames = { 
	    "Wavelength", 
	    "Angle", 
	    "Ns", 
	    "Ks" 
	};
	SpectralVariablePanel() {
	    // Double-buffered panel.
	    super(true);
	    buildUI();
	}

	private void buildUI() {
	    this.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Spectral Variable" ) );
	    GridBagLayout gbl = new GridBagLayout();
	    this.setLayout( gbl );
	    GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
							     GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0 );
	    
	    // Add list with all available spectral variables
	    varList = new JList( (new LordanoListModel()) );
	    varList.setCellRenderer( new LabelListCellRenderer() );
	    varList.addMouseListener( m_listAction );

	    JScrollPane scp = Handler.instance().createScrolledComponent( 150, 150, varList, "Available Variables" );

	    gbl.setConstraints( scp, gbc );
	    this.add( scp );

	    // Add buttons panel with add and remove buttons to 
	    // manipulate variable list
	    JPanel pButtons = new JPanel();
	    GridBagLayout gbl1 = new GridBagLayout();
	    pButtons.setLayout( gbl1 );
	    GridBagConstraints gbc1 = new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
							     GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0 );
	    btn_Add = Handler.instance().createButton( "Add", "2right.gif", 100, 26, 
				       new String[] {"Add variable to selected list", "Up to two variables can be selected" } );
	    // Add and Remove start disabled and are enabled by a press on the matching list.
	    btn_Add.setEnabled( false );
	    btn_Add.setHorizontalTextPosition( AbstractButton.LEADING );
	    btn_Add.setHorizontalAlignment( AbstractButton.CENTER );
	    btn_Add.addActionListener( m_buttonAction );
	    btn_Add.setActionCommand( "var_button_add" );
	    gbl1.setConstraints( btn_Add, gbc1 );
	    pButtons.add(btn_Add);

	    gbc1.gridy = 1;
	    btn_Remove = Handler.instance().createButton( "Remove", "2left.gif", 100, 26, 
				       new String[] {"Remove highlighted variable", "From Selected variables list" } );
	    btn_Remove.setEnabled( false );
	    btn_Remove.addActionListener( m_buttonAction );
	    btn_Remove.setActionCommand( "var_button_remove" );
	    gbl1.setConstraints( btn_Remove, gbc1 );
	    pButtons.add( btn_Remove );
	    
	    gbc.gridx = 1;
	    gbl.setConstraints( pButtons, gbc );
	    this.add( pButtons );
	    
	    // Add list with selected variables
	    selVarList = new JList( new LordanoListModel() );
	    selVarList.addMouseListener( m_listAction );
	    JScrollPane scroller = Handler.instance().createScrolledComponent( 150, 150, selVarList, "Selected Variable" );
	    gbc.gridx = 2;
	    gbl.setConstraints( scroller, gbc );
	    this.add( scroller );

	    // add panel for sensitivity variable
	    JPanel pSens = new JPanel();
	    pSens.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Sensitivity To" ) );
	    GridBagLayout gb2 = new GridBagLayout();
	    pSens.setLayout( gb2 );
	    GridBagConstraints gbc2 = new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
							      GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5), 0, 0 );
	    // The sensitivity combo starts with the four fixed names; setFilmStack appends the layer
	    // entries.
	    cb_sens = new JComboBox( new DefaultComboBoxModel( varNames ) );
	    cb_sens.setPreferredSize( new Dimension( 120, 47 ) );
	    cb_sens.setBorder( Constants.getTitledBorder( "Parameter", Constants.lf_control_font ) );
	    cb_sens.setActionCommand( "cb_sens_action" );
	    cb_sens.addActionListener( m_buttonAction );
	    // The sensitivity combos start disabled to match the Disable box, which starts checked.
	    cb_sens.setEnabled( false );
	    gbc2.anchor = GridBagConstraints.NORTH;
	    gbc2.weighty = 1.0F;
	    gb2.setConstraints( cb_sens, gbc2 );
	    pSens.add( cb_sens );

	    gbc2.gridy = 1;
	    cb_sensUnit = new JComboBox( new DefaultComboBoxModel() );
	    cb_sensUnit.setBorder( Constants.getTitledBorder( "Unit", Constants.lf_control_font ) );
	    cb_sensUnit.setPreferredSize( new Dimension( 120, 47 ) );
	    cb_sensUnit.setActionCommand( "cb_sens_unit" );
	    cb_sensUnit.addActionListener( m_buttonAction );
	    cb_sensUnit.setEnabled( false );
	    gbc2.anchor = GridBagConstraints.CENTER;
	    gb2.setConstraints( cb_sensUnit, gbc2 );
	    pSens.add( cb_sensUnit );

	    cbox_sens = new JCheckBox( "Disable" );
	    cbox_sens.setSelected( true );
	    cbox_sens.setActionCommand( "cbh_disable" );
	    cbox_sens.addActionListener( m_buttonAction );
	    cbox_sens.setPreferredSize( new Dimension( 120, 20 ) );
	    gbc2.gridy = 2;
	    gbc2.anchor = GridBagConstraints.SOUTH;
	    gb2.setConstraints( cbox_sens, gbc2 );
	    pSens.add( cbox_sens );

	    gbc.gridx = 3;
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.weighty = 1.0F;
	    gbl.setConstraints( pSens, gbc );
	    this.add( pSens );
	}
 
	/**
	 * Handles the three sensitivity commands that ButtonClick forwards.
	 */
	void handleCommand( String cmd ) {
	    if ( cmd.equals( "cbh_disable" ) ) {
		// Unchecking Disable enables both combos; checking it again drops the controller's
		// sensitivity variable and disables them.
		if ( !cbox_sens.isSelected() ) {
		    cb_sensUnit.setEnabled( true );
		    cb_sens.setEnabled( true );
		}
		else {
		    m_control.removeSensVariable();
		    cb_sensUnit.setEnabled( false );
		    cb_sens.setEnabled( false );
		}
	    
	    }
	    else if ( cmd.equals( "cb_sens_unit" ) ) {
		// A unit change applies the combo index to the current sensitivity variable and does
		// nothing when none is set. For names starting with OptCnst, any index above 0 is mapped
		// to unit 3, so index 1 and index 2 both become 3.
		Variable v = m_control.getSensVariable();
		if ( v != null ) {
		    int unit_idx = cb_sensUnit.getSelectedIndex();
		    if ( v.getName().startsWith( "OptCnst" ) && unit_idx > 0 )
			unit_idx = 3;
		    v.setUnit( unit_idx );
		}
	    }
	    else if ( cmd.equals( "cb_sens_action" ) ) {
		// Choosing a parameter makes it the controller's sensitivity variable and replaces the
		// unit combo's items with that variable's units.
		Variable v = m_control.setSensVariable( cb_sens.getSelectedIndex(), -1 );
		DefaultComboBoxModel dcm = (DefaultComboBoxModel)cb_sensUnit.getModel();
		dcm.removeAllElements();
		String [] units = v.getUnits();
		for ( int i=0; i<units.length; i++ ) dcm.addElement( units[i] );
	    }
	}
	
	/**
	 * Rebuilds the selected list and the available-list marks from controller variables 1 and 2,
	 * then fills their range rows with toSelect false, so no new controller variables are created
	 * and the index argument is not used.
	 */
	void refreshSelection() {
	    LordanoListModel lm = (LordanoListModel)this.selVarList.getModel();
	    // reset selected variables
	    lm.removeAllElements();
	    // reset selected variables in Available variables list
	    LordanoListModel lm1 = (LordanoListModel)this.varList.getModel();
	    // The null check guards against the model returning no index array.
	    int [] idxs = lm1.getSelectedIndices();
	    if ( idxs != null )
		for ( int i=0; i<idxs.length; i++ ) 
		    lm1.updateLabelState( idxs[i], false );

	    Variable var = m_control.getVariable( 1 );
	    String name;
	    if ( var != null ) {
		name = var.getName();
		lm.addElement( name );
		lm1.updateLabelState( lm1.getRecordIndex( name ), true );
		m_specPanel.showVariable( 1, name, 1, false );
	    }
	    var = m_control.getVariable( 2 );
	    if ( var != null ) {
		name = var.getName();
		lm.addElement( name );
		lm1.updateLabelState( lm1.getRecordIndex( name ), true );
		m_specPanel.showVariable( 2, name, 1, false );
	    }

	}
    }
    /* ---------------------------------------------------------------------*/
    class ParametersPanel extends JPanel {
	
	/**
	 * Its label marks mirror the controller's selected-parameter list; ListClick and
	 * setSelectedParameters keep the two in step.
	 */
	JList paramList;
	ParametersPanel() {
	    super(true);
	    buildUI();
	}

	private void buildUI() {
            // Set border for panel to use solid color and title
	    setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Simulation Conditions"));
	    GridBagLayout gbl = new GridBagLayout();
	    this.setLayout( gbl );
	    GridBagConstraints gbc1 = new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
							      GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0 );

	    gbc1.fill = GridBagConstraints.VERTICAL;
	    gbc1.weightx = 1;
	    LordanoListModel lm = new LordanoListModel();
	    paramList = new JList( lm );
	    paramList.setCellRenderer( new LabelListCellRenderer() );

	    // The entries come from the parameters that the configuration manager reports as
	    // available.
	    lm.addLabelArray( ConfigurationManager.instance().getAvailableParameters() );

	    paramList.addMouseListener( m_listAction );
	    JScrollPane scrollPanel = 
		Handler.instance().createScrolledComponent( 150, 150, paramList, "Simulated Parameters" );
            paramList.setToolTipText( "Click on parameter to select/deselect" );
	    gbl.setConstraints( scrollPanel, gbc1 );
	    this.add( scrollPanel );
	    //add tabbed pane to be able to add machine configuration and parameters panels
	    tp_mesConditions = new JTabbedPane();
	    // add resolution panel
	    mesCondPanel = new ResolutionMesPanel( resMap = new HashMap(3), m_buttonAction );

	    tp_mesConditions.add( "Measurement Conditions", mesCondPanel );

	    gbc1.gridx = 1;
	    gbc1.anchor = GridBagConstraints.EAST;
	    gbl.setConstraints( tp_mesConditions, gbc1 );
	    this.add( tp_mesConditions );
	}

	/**
	 * Adding a parameter creates the hardware tab when first needed and updates it. Removing a
	 * parameter drops the tab, the panel and the controller's system config once the selected list
	 * holds no system parameters; otherwise it only updates the panel.
	 */
	void updateHardwarePanel( boolean toAdd, String key ) {
	    if ( toAdd ) {
		if ( m_hdwConfigPanel == null ) {
		    m_hdwConfigPanel = new HardwareConfigPanel();
		    tp_mesConditions.add( "Hardware configuration", m_hdwConfigPanel );
		}
		m_hdwConfigPanel.updateForParameter( key, true );
	    }
	    else if ( m_hdwConfigPanel != null ) {
		// The caller has already removed the key, so this check sees the selection without it.
		if ( !ElliDerivConstants.hasParameters( m_control.getSelectedParameters(),
							ElliDerivConstants.ELLIPSOMETRY_SYSTEM_PARAMETERS ) ) {
		    tp_mesConditions.remove( tp_mesConditions.indexOfTab( "Hardware configuration" ) );
		    m_hdwConfigPanel = null;
		    m_control.setMesSystemConfig( null );
		}
		else
		    m_hdwConfigPanel.updateForParameter( key, false );
	    }
	}

	/**
	 * Replaces the list marks and the controller's selected-parameter list with the given keys.
	 * Unlike a click, this path does not update the hardware tab.
	 */
	void setSelectedParameters( String [] keys ) {
	    LordanoListModel lmodel = (LordanoListModel)this.paramList.getModel();
	    int [] selIdx = lmodel.getSelectedIndices();
	    if ( selIdx != null )
		for ( int i=0; i<selIdx.length; i++ ) lmodel.updateLabelState( selIdx[i], false );
	    List selParams = m_control.getSelectedParameters();
	    selParams.clear();
	    int idx;
	    for ( int i=0; i<keys.length; i++ ) {
		selParams.add( keys[i] );
		idx = lmodel.getRecordIndex( keys[i] );
		lmodel.updateLabelState( idx, true );
	    }
	}

	/**
	 * Unmarks every entry but leaves the controller's selected-parameter list as it is.
	 */
	void clearSelection() { 
	    LordanoListModel lmodel = (LordanoListModel)this.paramList.getModel();
	    int size = lmodel.size();
	    for ( int i=0; i<size; i++ )
		lmodel.updateLabelState( i, false );
	}
    }
    /* ---------------------------------------------------------------------*/
    class VariablePanel extends JPanel {
	JTextField tf_start, tf_start2;
	JTextField tf_end, tf_end2;
	JTextField tf_step, tf_step2;
	JTextField tf_wl;
	JTextField tf_aoi;
	JLabel lbl_wl, lbl_aoi;
	JLabel lbl_var1, lbl_var2;
	JLabel lbl_step;
	JComboBox cb_unit, cb_unit2;
	/**
	 * Combo index 0 means the step field holds a step size and index 1 means a number of points;
	 * the handlers test these indices directly.
	 */
	final String [] step_options = new String[] { "Step", "Points" };
	JPanel specVarPanel;

	VariablePanel() {
	    super( true );
	    buildUI();
	}

	/**
	 * Resets labels and texts only; the enabled state and the controller's values stay as they
	 * are.
	 */
	void clearInputs() {
	    lbl_var1.setText( "Variable_1" );
	    lbl_var2.setText( "Variable_2" );
	    tf_aoi.setText( "" );
	    tf_end.setText( "" );
	    tf_end2.setText( "" );
	    tf_start.setText( "" );
	    tf_start2.setText( "" );
	    tf_step.setText( "" );
	    tf_step2.setText( "" );
	    tf_wl.setText( "" );
	}
	private void buildUI() {
	    this.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Spectral Variable" ) );
	    GridBagLayout gbl1 = new GridBagLayout();
	    this.setLayout( gbl1 );
	    GridBagConstraints gbc1 = new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 
						GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5), 0, 0 );
	    specVarPanel = new JPanel();
	    specVarPanel.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Range" ) );
	    GridBagLayout gbl1_1 = new GridBagLayout();
	    GridBagConstraints gbc1_1 = new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, 
				                          GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0 );
	    specVarPanel.setLayout( gbl1_1 );

	    lbl_var1 = new JLabel( "Variable_1" );
	    gbc1_1.gridx = 0;
	    gbc1_1.gridy = 1;
	    gbl1_1.setConstraints( lbl_var1, gbc1_1 );
	    specVarPanel.add( lbl_var1 );

	    gbc1_1.gridx = 1;
	    gbc1_1.gridy = 0;
	    gbc1_1.anchor = GridBagConstraints.CENTER;
	    JLabel lbl1 = new JLabel( "Start value" );
	    gbl1_1.setConstraints( lbl1, gbc1_1 );
	    specVarPanel.add( lbl1 );

	    gbc1_1.gridx = 2;
	    JLabel lbl2 = new JLabel( "End value" );
	    gbl1_1.setConstraints( lbl2, gbc1_1 );
	    specVarPanel.add( lbl2 );

	    gbc1_1.gridx = 3;
	    lbl_step = new JLabel( "Step/Pts" );
	    gbl1_1.setConstraints( lbl_step, gbc1_1 );
	    specVarPanel.add( lbl_step );

	    gbc1_1.anchor = GridBagConstraints.NORTH;
	    tf_start = Handler.instance().createTextField( "", 80, 20, 
							   new String [] { "Minimum value of the spectral range" } );
	    tf_start.addFocusListener( m_focusAction );
	    tf_start.setActionCommand( "start_1" );
	    tf_start.addActionListener( m_buttonAction );
	    gbc1_1.gridx = 1;
	    gbc1_1.gridy = 1;
	    gbc1_1.insets = new Insets( 0, 5, 5, 5 );
	    gbl1_1.setConstraints( tf_start, gbc1_1 );
	    specVarPanel.add( tf_start );

	    tf_end = Handler.instance().createTextField( "", 80, 20, 
							   new String [] { "Maximum value of the spectral range" } );
	    tf_end.addFocusListener( m_focusAction );
	    tf_end.setActionCommand( "end_1" );
	    tf_end.addActionListener( m_buttonAction );
	    gbc1_1.gridx = 2;
	    gbc1_1.gridy = 1;
	    gbc1_1.insets = new Insets( 0, 5, 5, 5 );
	    gbl1_1.setConstraints( tf_end, gbc1_1 );
	    specVarPanel.add( tf_end );

	    tf_step = Handler.instance().createTextField( "", 50, 20, 
							   new String [] { "Variable step or number of spectral points", 
									   "Depending on selected options" } );
	    tf_step.addFocusListener( m_focusAction );
	    tf_step.setActionCommand( "step_1" );
	    tf_step.addActionListener( m_buttonAction );
	    gbc1_1.gridx = 3;
	    gbc1_1.gridy = 1;
	    gbc1_1.insets = new Insets( 0, 5, 5, 5 );
	    gbl1_1.setConstraints( tf_step, gbc1_1 );
	    specVarPanel.add( tf_step );

	    cb_unit = new JComboBox( step_options );
	    cb_unit.addActionListener( m_buttonAction );
	    cb_unit.setActionCommand( "units_var_1" );
	    gbc1_1.gridx = 4;
	    gbc1_1.gridy = 1;
	    gbc1_1.insets = new Insets( 0, 5, 5, 5 );
	    gbl1_1.setConstraints( cb_unit, gbc1_1 );
	    specVarPanel.add( cb_unit );

	    gbc1_1.anchor = GridBagConstraints.SOUTH;
	    lbl_var2 = new JLabel( "Variable_2" );
	    gbc1_1.gridx = 0;
	    gbc1_1.gridy = 2;
	    gbl1_1.setConstraints( lbl_var2, gbc1_1 );
	    specVarPanel.add( lbl_var2 );

	    tf_start2 = Handler.instance().createTextField( "", 80, 20, 
							   new String [] { "Minimum value of the spectral range",
									   "Depending on selected options" } );
	    tf_start2.addFocusListener( m_focusAction );
	    tf_start2.setActionCommand( "start_2" );
	    tf_start2.addActionListener( m_buttonAction );
	    gbc1_1.gridx = 1;
	    gbc1_1.gridy = 2;
	    gbc1_1.insets = new Insets( 5, 5, 5, 5 );
	    gbl1_1.setConstraints( tf_start2, gbc1_1 );
	    specVarPanel.add( tf_start2 );
	    tf_end2 = Handler.instance().createTextField( "", 80, 20, 
							   new String [] { "Maximum value of the spectral range",
									   "Depending on selected options" } );
	    tf_end2.addFocusListener( m_focusAction );
	    tf_end2.setActionCommand( "end_2" );
	    tf_end2.addActionListener( m_buttonAction );
	    gbc1_1.gridx = 2;
	    gbc1_1.gridy = 2;
	    gbc1_1.insets = new Insets( 5, 5, 5, 5 );
	    gbl1_1.setConstraints( tf_end2, gbc1_1 );
	    specVarPanel.add( tf_end2 );

	    tf_step2 = Handler.instance().createTextField( "", 50, 20, 
							   new String [] { "Variable step or number of spectral points", 
									   "Depending on selected options" } );
	    tf_step2.addFocusListener( m_focusAction );
	    tf_step2.setActionCommand( "step_2" );
	    tf_step2.addActionListener( m_buttonAction );
	    gbc1_1.gridx = 3;
	    gbc1_1.gridy = 2;
	    gbc1_1.insets = new Insets( 5, 5, 5, 5 );
	    gbl1_1.setConstraints( tf_step2, gbc1_1 );
	    specVarPanel.add( tf_step2 );

	    cb_unit2 = new JComboBox( step_options );
	    cb_unit2.addActionListener( m_buttonAction );
	    cb_unit2.setActionCommand( "units_var_2" );
	    gbc1_1.gridx = 4;
	    gbc1_1.gridy = 2;
	    gbc1_1.insets = new Insets( 5, 5, 5, 5 );
	    gbl1_1.setConstraints( cb_unit2, gbc1_1 );
	    specVarPanel.add( cb_unit2 );
	    gbl1.setConstraints( specVarPanel, gbc1 );
	    this.add( specVarPanel );

	// add a panel for fixed values
	    JPanel fixedValPanel = new JPanel();
	    GridBagLayout gb5 = new GridBagLayout();
	    GridBagConstraints gbc5 = new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
				                          GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0 );
	    fixedValPanel.setLayout( gb5 );
	    fixedValPanel.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Fixed Value" ) );

	    lbl_wl = new JLabel( "Wavelength, nm" );
	    gb5.setConstraints( lbl_wl, gbc5 );
	    fixedValPanel.add( lbl_wl );

	    tf_wl = Handler.instance().createTextField( "", 100, 20, 
					   new String [] { "Fixed value of the Wavelength",
							   "Depending on selected options" } );
	    tf_wl.addFocusListener( m_focusAction );
	    tf_wl.setActionCommand( "fixed_wavelength" );
	    tf_wl.addActionListener( m_buttonAction );
	    gbc5.gridy = 1;
	    gbc5.insets = new Insets( 0, 5, 5, 5 );
	    gb5.setConstraints( tf_wl, gbc5 );
	    fixedValPanel.add( tf_wl );
	    
	    lbl_aoi = new JLabel( "Angle, deg" );
	    gbc5.gridy = 2;
	    gbc5.insets = new Insets( 5, 5, 5, 5 );
	    gb5.setConstraints( lbl_aoi, gbc5 );
	    fixedValPanel.add( lbl_aoi );

	    tf_aoi = Handler.instance().createTextField( "", 100, 20, 
					   new String [] { "Fixed value of Angle-of-incidence",
							   "Depending on selected options" } );
	    tf_aoi.addFocusListener( m_focusAction );
	    tf_aoi.setActionCommand( "fixed_angle" );
	    tf_aoi.addActionListener( m_buttonAction );
	    gbc5.gridy = 3;
	    gbc5.insets = new Insets( 0, 5, 5, 5 );
	    gb5.setConstraints( tf_aoi, gbc5 );
	    fixedValPanel.add( tf_aoi );
		
	    gbc1.gridx = 1;
	    gbc1.anchor = GridBagConstraints.EAST;
	    gbl1.setConstraints( fixedValPanel, gbc1 );
	    this.add( fixedValPanel );
	    // Both range rows start disabled and are enabled by showVariable.
	    setFieldsEnabled( false, 1);
	    setFieldsEnabled( false, 2);
	}

	/**
	 * Codes 1 and 2 toggle a whole range row, code 3 the fixed wavelength field and code 4 the
	 * fixed angle field; any other code changes nothing.
	 */
	void setFieldsEnabled( boolean toSet, int code ) {
	    if ( code == 1 ) {
		tf_start.setEnabled( toSet );
		tf_end.setEnabled( toSet );
		tf_step.setEnabled( toSet );
		cb_unit.setEnabled( toSet );
	    }
	    else if ( code == 2 ) {
		tf_start2.setEnabled( toSet );
		tf_end2.setEnabled( toSet );
		tf_step2.setEnabled( toSet );
		cb_unit2.setEnabled( toSet );
	    }
	    else if ( code == 3 )
		tf_wl.setEnabled( toSet );
	    else if ( code == 4 )
		tf_aoi.setEnabled( toSet );
	}
	
	// refreshes the fixed values, i.e. those not selected
	// as variables for simulations
	private void refreshFixedValues() {
	    // An empty value from the controller disables the field; any other value enables it and is
	    // shown as is.
	    String val = m_control.getFixedVariable( "Wavelength" );
	    tf_wl.setText( val );
	    if ( val.equals( "" ) )
		tf_wl.setEnabled( false );
	    else
		tf_wl.setEnabled( true );
	    val = m_control.getFixedVariable( "Angle" );
	    tf_aoi.setText( val );
	    if ( val.equals( "" ) )
		tf_aoi.setEnabled( false );
	    else
		tf_aoi.setEnabled( true );
	}
	
	/**
	 * With toSelect, the controller creates variable code from available-list index idx; otherwise
	 * the existing variable is read and idx is not used. The fixed fields are then refreshed
	 * before the row is enabled and filled.
	 */
	void showVariable( int code, String name, int idx, boolean toSelect ) {
	    Variable var = null;
	    if ( toSelect ) // need to create a new selected variable in Contorl
		var = m_control.setVariable( idx, code );
	    else  
		var = m_control.getVariable( code );
	    refreshFixedValues();
            // make sure fields are enabled
	    this.setFieldsEnabled( true, code );
	    if ( code == 1 ) {
		lbl_var1.setText( var.getName() + ", " + var.getLabel() );
		tf_start.setText( var.getMinSignValue() );
		tf_end.setText( var.getMaxSignValue() );
		tf_step.setText( String.valueOf( var.getNumPoints() ) );
		// The listener is detached while Points is forced, so the index change does not fire
		// units_var_1 and rewrite the step field, which already shows the point count.
		cb_unit.removeActionListener( m_buttonAction );
		cb_unit.setSelectedIndex( 1 );
		cb_unit.addActionListener( m_buttonAction );
	    }
	    else {
		lbl_var2.setText( var.getName() + ", " + var.getLabel() );
		tf_start2.setText( var.getMinSignValue() );
		tf_end2.setText( var.getMaxSignValue() );
		tf_step2.setText( String.valueOf( var.getNumPoints() ) ); // start with points rather than a step
		cb_unit2.removeActionListener( m_buttonAction );
		cb_unit2.setSelectedIndex( 1 );
		cb_unit2.addActionListener( m_buttonAction );
	    }
	}
	
	// returns the parsed value, -1 for an empty field; throws on invalid input
	private double validateField( JTextField field ) 
	    throws LordaNoException 
	{
	    // Checks run in this order: parse, start/end ordering, then a check specific to the field.
	    // The first failure shows a warning, marks the border and throws. The field's focus
	    // listener is detached around each warning, so the focus change caused by the message does
	    // not start commitField again.
	    String val = StringUtils.strip( field.getText() );
	    double dval = -1;

	    String [] msg = new String[2];
	    if ( !StringUtils.isBlank( val ) ) {
		Variable var = null;
		try {
		    dval = UtilsLeo.stringToDouble( val );
		}
		catch ( NumberFormatException ex ) { // warn that data is  not valid
		    field.removeFocusListener( m_focusAction );
		    Handler.instance().setSpecialBorder( field, false );
		    msg[0] = "Value " + val + " is not a valid number";
		    msg[1] = "Please correct your input and try again";
		    Handler.instance().popMessage( msg, "Invalid input", 
						   "warning" );
		    field.addFocusListener( m_focusAction );
		    throw new LordaNoException( "Input validation", "Incorrect input value", "" );
		}
		// Start above end, or end below start, in the same row fails, and the comparison is
		// skipped while the other field is blank. For example, row 1 with start 800 and end 300
		// fails whichever of the two fields is committed.
		if ( ( (field == tf_start || field == tf_start2) && 
		     ( ( field == tf_start && !StringUtils.isBlank( tf_end.getText() ) && dval > UtilsLeo.stringToDouble( StringUtils.strip( tf_end.getText() ) ) ) || 
		       ( field == tf_start2 && !StringUtils.isBlank( tf_end2.getText() ) && dval > UtilsLeo.stringToDouble( StringUtils.strip( tf_end2.getText() ) ) ) ) ) ||
		     ( field == tf_end && !StringUtils.isBlank( tf_start.getText() ) && dval < UtilsLeo.stringToDouble( StringUtils.strip( tf_start.getText() ) ) ) ||
		     ( field == tf_end2 && !StringUtils.isBlank( tf_start2.getText() ) && dval < UtilsLeo.stringToDouble( StringUtils.strip( tf_start2.getText() ) ) ) ) {
			// minimum value > maximum value -- warn to correct
		    field.removeFocusListener( m_focusAction );
		    msg = new String [3];
		    msg[0] = "Starting value can NOT exceed the end value";
		    msg[1] = "The condition start_value>end_value should be satisfied";
		    msg[2] = "Please correct the input and try again";
		    Handler.instance().popMessage( msg, "Invalid input", "warning" );
		    Handler.instance().setSpecialBorder( field, false );
		    field.addFocusListener( m_focusAction );
		    throw new LordaNoException( "Input validation", "Incorrect input value", "" );
	        }
		else if ( field == tf_wl || field == tf_aoi  ) {
// check that the value falls within the range
		    if ( dval < 0 ) {
			// The fixed wavelength and angle must not be negative.
			Handler.instance().setSpecialBorder( field, false );
			field.removeFocusListener( m_focusAction );
			msg[0] = "Input value can NOT be negative";
			msg[1] = "Please correct the data and try again";
			Handler.instance().popMessage( msg, "Invalid input", 
						   "warning" );
			field.addFocusListener( m_focusAction );
			throw new LordaNoException( "Input validation", "Incorrect input value", "" );
		    }
		    if ( field == tf_wl ) {
			// The value is stored in the controller's fixed parameter, in the unit the controller
			// reports. If the film stack's range check fails, the field is rewritten with the
			// parameter's display value after the check.
			Wavelength wl = (Wavelength)m_control.getFixedVariableParameter( "Wavelength" );
			int unit_idx = m_control.getVariableUnit( "Wavelength" );
			wl.setValue( unit_idx, dval );
			if ( wl != null && !m_flm.rangeCheck( wl ) )
			    field.setText( wl.getDisplayValue( unit_idx ) );
		    }
		    else {
			Angle angl = (Angle)m_control.getFixedVariableParameter( "Angle" );
			int unit_idx = m_control.getVariableUnit( "Angle" );
			angl.setValue( unit_idx, dval );
			if ( angl != null && !Angle.inRange( angl ) )
			    field.setText( angl.getDisplayValue( unit_idx ) );
		    }
		}
		else if ( field == tf_start || field == tf_end ||
			  field == tf_start2 || field == tf_end2 ) {
// check that the value falls within the range
		    var = null;
		    // Fields in row 1 check controller variable 1, and fields in row 2 check variable 2.
		    if ( field == tf_start || field == tf_end )
			var = m_control.getVariable( 1 );
		    else
			var = m_control.getVariable( 2 );
		    // An out-of-range Wavelength or Angle is not rejected: the field is rewritten from the
		    // checked object's value, and dval takes that value.
		    if ( var.getName().equals( "Wavelength" ) ) {
			Wavelength wl = new Wavelength( var.getUnit(), dval );
			if ( !m_flm.rangeCheck( wl ) ) {
			    dval = wl.getValue( var.getUnit() );
			    field.setText( UtilsLeo.trimDoubleToString( dval, var.getSignDigit() ) );
			}
		    }
		    else if ( var.getName().equals( "Angle" ) ) {
			Angle angl = new Angle( var.getUnit(), dval );
			if ( !Angle.inRange( angl ) ) {
			    dval = angl.getValue( var.getUnit() );
			    field.setText( UtilsLeo.trimDoubleToString( dval, var.getSignDigit() ) );
			}
		    }
		    else if ( dval < 0 && 
				 ( !var.getName().startsWith( "OptCnst" ) || 
				   ( var.getUnit() != 2 && var.getUnit() != 0 ) ) ) {
			// Other variables reject negative values, except names starting with OptCnst in unit 0
			// or 2. For example, -0.5 fails for such a variable in unit 1 but passes in unit 0.
			Handler.instance().setSpecialBorder( field, false );
			field.removeFocusListener( m_focusAction );
			msg[0] = "Input value can NOT be negative";
			msg[1] = "Please correct the data and try again";
			Handler.instance().popMessage( msg, "Invalid input", 
						       "warning" );
			field.addFocusListener( m_focusAction );
			throw new LordaNoException( "Input validation", "Incorrect input value", "" );
		    }
		}
		else if ( field == tf_end || field == tf_end2 ) {
		    if ( (field == tf_end && 
			  dval < UtilsLeo.stringToDouble( StringUtils.strip( tf_start.getText() ) ) ) || 
			 (field == tf_end2 && 
			  dval < UtilsLeo.stringToDouble( StringUtils.strip( tf_start2.getText() ) ) ) ) {
			field.removeFocusListener( m_focusAction );
			msg = new String [3];
			msg[0] = "Starting value can NOT exceed the end value";
			msg[1] = "The condition start_value>end_value should be satisfied";
			msg[2] = "Please correct the input and try again";
			Handler.instance().popMessage( msg, "Invalid input", "warning" );
			Handler.instance().setSpecialBorder( field, false );
			field.addFocusListener( m_focusAction );
			throw new LordaNoException( "Input validation", "Incorrect input value", "" );
		    }
		}
		else if ( field == tf_step || field == tf_step2 ) {
		    // In step mode, a step larger than end minus start fails; for example, start 300, end
		    // 800 and step 600 fails because 600 > 500. In points mode no check is made.
		    boolean b1 = (cb_unit.getSelectedIndex() == 0 && field == tf_step && 
				  dval > (UtilsLeo.stringToDouble(StringUtils.strip(tf_end.getText()) ) - 
					  UtilsLeo.stringToDouble( StringUtils.strip(tf_start.getText())) ) );
		    boolean b2 = (cb_unit2.getSelectedIndex() == 0 && field == tf_step2 &&
				  dval > (UtilsLeo.stringToDouble(StringUtils.strip(tf_end2.getText()) ) - 
					  UtilsLeo.stringToDouble( StringUtils.strip(tf_start2.getText())) ) );
			// if step > range -- error message
		    if ( b1 || b2 ) {
			field.removeFocusListener( m_focusAction );
			msg = new String [3];
			msg[0] = "Step can NOT exceed the range";
			msg[1] = "The condition step<(end_value-start_value) should be satisfied";
			msg[2] = "Please correct the input and try again";
			Handler.instance().popMessage( msg, "Invalid input", "warning" );
			Handler.instance().setSpecialBorder( field, false );
			field.addFocusListener( m_focusAction );
			throw new LordaNoException( "Input validation", "Incorrect input value", "" );
		    }
		}
	    }
	    
	    // Returns the parsed value, or the value replaced by a range check.
	    return dval;
	}
	
	// verifies that value on entering is valid
	void commitField( JTextField field ) {
	    // When validation fails, only a log line is written and nothing reaches the controller;
	    // validateField has already shown the warning.
	    double dval;
	    try {
		dval = validateField( field );
	    }
	    catch ( LordaNoException ex ) {
		m_cat.error( "Problem with the Input values" );
		return;
	    }

	    // Marks the border of the accepted field as valid.
	    Handler.instance().setSpecialBorder( field, true );
	    Variable var;
	    if ( field == tf_start || field == tf_end || field == tf_step ) {
		var = null;
		var = m_control.getVariable( 1 );
		// Min and max are re-read from both fields on every commit, whichever field changed; a
		// blank field is skipped.
		if ( !StringUtils.isBlank( tf_start.getText() ) )
		    var.setMinValue( UtilsLeo.stringToDouble( StringUtils.strip( tf_start.getText() ) ), var.getUnit() );
		if ( !StringUtils.isBlank( tf_end.getText() ) )
		    var.setMaxValue( UtilsLeo.stringToDouble( StringUtils.strip( tf_end.getText() ) ), var.getUnit() );
		// Only the step field writes the step or the point count, chosen by the combo index; the
		// point count is truncated to an int, so 100.7 becomes 100.
		if ( field == tf_step ) {
		    if ( cb_unit.getSelectedIndex() == 1 ) 
			var.setNumPoints( (int)dval );
		    else 
			var.setVarStep( dval );
		}
		// In step mode, the step field is rewritten after every commit in the row, so it shows the
		// step as the variable holds it after the update.
		if ( cb_unit.getSelectedIndex() == 0 ) 
		    tf_step.setText( UtilsLeo.trimDoubleToString( var.getVarStep(), var.getSignDigit() ) );
	    }
	    else if ( field == tf_start2 || field == tf_end2 || field == tf_step2 )	    {
		var = null;
		var = m_control.getVariable( 2 );
		if ( !StringUtils.isBlank( tf_start2.getText() ) )
		    var.setMinValue( UtilsLeo.stringToDouble( StringUtils.strip( tf_start2.getText() ) ), var.getUnit() );
		if ( !StringUtils.isBlank( tf_end2.getText() ) )
		    var.setMaxValue( UtilsLeo.stringToDouble( StringUtils.strip( tf_end2.getText() ) ), var.getUnit() );
		if ( field == tf_step2 ) {
		    if ( cb_unit2.getSelectedIndex() == 1 )
			var.setNumPoints( (int)dval );
		    else 
			var.setVarStep( dval );
		}
		if ( cb_unit2.getSelectedIndex() == 0 ) 
		    tf_step2.setText( UtilsLeo.trimDoubleToString( var.getVarStep(), var.getSignDigit() ) );
	    }
	}

	/**
	 * The three if chains are separate, but each of the eight commands matches one branch only, so
	 * exactly one field is committed; an unknown command commits nothing.
	 */
	void commitByCommand( String cmd ) {
	    if ( cmd.equals( "start_1" ) )	    
		commitField( tf_start );
	    else if ( cmd.equals( "start_2" ) )	    
		commitField( tf_start2 );
	    if ( cmd.equals( "end_1" ) )
		commitField( tf_end );
	    else if ( cmd.equals( "end_2" ) )
		commitField( tf_end2 );
	    if ( cmd.equals( "step_1" ) )
		commitField( tf_step );
	    else if ( cmd.equals( "step_2" ) )
		commitField( tf_step2 );
	    else if ( cmd.equals( "fixed_wavelength" ) )
		commitField( tf_wl );
	    else if ( cmd.equals( "fixed_angle" ) )
		commitField( tf_aoi );
	}
	
	/**
	 * Clears the row, forces Points with the listener detached, disables the row, removes the
	 * controller variable and refreshes the fixed fields. Any code other than 1 resets row 2.
	 */
	void resetVariable( int code ) {
	    if ( code == 1 ) {
		tf_start.setText( "" );
		tf_end.setText( "" );
		tf_step.setText( "" );
		if ( cb_unit.getSelectedIndex() != 1 ) {
		    cb_unit.removeActionListener( m_buttonAction );
		    cb_unit.setSelectedIndex( 1 );
		    cb_unit.addActionListener( m_buttonAction );
		}
	    }
	    else {
		tf_start2.setText( "" );
		tf_end2.setText( "" );
		tf_step2.setText( "" );
		if ( cb_unit2.getSelectedIndex() != 1 ) {
		    cb_unit2.removeActionListener( m_buttonAction );
		    cb_unit2.setSelectedIndex( 1 );
		    cb_unit2.addActionListener( m_buttonAction );
		}
	    }
	    this.setFieldsEnabled( false, code );
            m_control.removeVariable( code );
	    refreshFixedValues();
	}
    }
    /* ------------------------------------------------------------*/
    class FilmstackPanel extends JPanel {
	JTextField tf_flm;
	FilmstackScriptParser parser;
	/**
	 * The UI is built before the parser exists; the parser is first used in showFilmstack or
	 * parseScript.
	 */
	FilmstackPanel() {
	    buildUI();
	    parser = new FilmstackScriptParser();
	}

	private void buildUI() {
	    this.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Filmstack Quick Creator" ) );
	    GridBagLayout gbl_2 = new GridBagLayout();
	    this.setLayout( gbl_2 );
	    GridBagConstraints gbc_2 = new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
							     GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0 );
	    JLabel lbl_f = new JLabel( "Filmstack script (e.g. 100Si3N4/Si or 10oxide/Si)" );
	    gbl_2.setConstraints( lbl_f, gbc_2 );
	    this.add( lbl_f );
	    gbc_2.gridy = 1;
	    gbc_2.weightx = 1;
	    gbc_2.fill = GridBagConstraints.HORIZONTAL;
	    gbc_2.insets = new Insets( 0, 5, 5, 5 );
	    tf_flm = Handler.instance().createTextField( "", 300, 25, 
							   new String [] { "Shorthand filmstack script that allows to create temporary filmstack on a fly",
									   "Thicknesses in Angstroms, materials names should match names in material database",
									   "Click ENTER sfter input to activate parsing of the filmstack script"  } );
	    // Pressing Enter sends formula, which ButtonClick routes to parseScript.
	    tf_flm.setActionCommand( "formula" );
	    tf_flm.addActionListener( m_buttonAction );
	    gbl_2.setConstraints( tf_flm, gbc_2 );
	    this.add( tf_flm );
	}

	/**
	 * Passes the controller's film stack to the parser to produce its shorthand text; setFilmStack
	 * calls this after creating the controller.
	 */
	void showFilmstack() {
	    parser.setFilmstack( m_control.getFilmstack() );
	    tf_flm.setText( parser.getDisplayString() );
	}

	/**
	 * Checks only that the script is not blank, and marks the border to match.
	 */
	private boolean isScriptValid() {
	    String val = tf_flm.getText();
	    boolean valid = true;
	    if ( StringUtils.isBlank( val ) ) {
		Handler.instance().setSpecialBorder( tf_flm, false );
		valid = false;
	    }
	    else
		Handler.instance().setSpecialBorder( tf_flm, true );
	    return valid;
	}

	/**
	 * A blank script or any exception from the parser leaves flm null and leads to the error
	 * message. On success setFilmStack replaces the controller, and the selections are reset only
	 * when no template is remembered.
	 */
	void parseScript() {
	    
	    FilmStack flm = null;
	    if ( isScriptValid() ) {
		try {
		    flm = parser.createFilmstack( tf_flm.getText() );
		}
		catch ( Exception ex ) {
		    // a failed parse is reported below
		}
	    }
	    if ( flm != null ) {
		setFilmStack( flm );
		if ( m_latestTemplate == null ) // no simulation template -- refresh dialog values
		    resetParameters();
	    }
	    else {
		String [] msg = { "There was a problem parsing filmstack script",
				  "Operation is aborted",
				  "Please correct the script and trye again" };
		Handler.instance().popMessage( msg, "Problem parsing", "error" );
	    }
	}
    }
    /* --------------------------------------------------------------------------------
     * class HardwareConfigPanel contains elements to configure simulation hardware
     */
    class HardwareConfigPanel extends JPanel {
	JTextField tf_pol, tf_anal, tf_retardation, tf_wavelength;
	JButton btn_load, btn_reset;
	JComboBox cb_type, cb_sysType;
	/**
	 * Null until calibration data is loaded or applyConfig builds one from the zero-order plate
	 * fields; resetRetarder sets it back to null.
	 */
	Retarder retarder;
	JPanel p_comp;
	
	HardwareConfigPanel() {
	    retarder = null;
	    buildUI();
	}

	private void buildUI() {

	    this.setBorder( Constants.getBorder( Constants.LINE_BORDER, "" ) );
	    GridBagLayout gbl1 = new GridBagLayout();
	    this.setLayout( gbl1 );
	    GridBagConstraints gbc1 = new GridBagConstraints( 0, 0, 1, 1, 0, 1, 
						    GridBagConstraints.CENTER, 
						    GridBagConstraints.NONE, 
						    new Insets( 10, 5, 5, 5 ), 0, 0 );
	    // add label for polarizer
	    JLabel lbl_pol = new JLabel( "Polarizer azimuth, deg" );
	    gbl1.setConstraints( lbl_pol, gbc1 );
	    this.add( lbl_pol );
	    // add label for analyzer azimuth
	    gbc1.gridy = 1;
	    JLabel lbl_anal = new JLabel( "Analyzer azimuth, deg" );
	    gbl1.setConstraints( lbl_anal, gbc1 );
	    this.add( lbl_anal );

	    // add fields for azimuths
	    tf_pol = Handler.instance().createTextField( "45", 50, 20,
					    new String [] { "Azimuth of the polarizer relative to the plane of incidence" } );
	    gbc1.gridy = 0;
	    gbc1.gridx = 1;
	    gbl1.setConstraints( tf_pol, gbc1 );
	    this.add( tf_pol );

	    tf_anal = Handler.instance().createTextField( "45", 50, 20,
					    new String [] { "Azimuth of the analyzer relative to the plane of incidence" } );
	    gbc1.gridy = 1;
	    gbc1.gridx = 1;
	    gbl1.setConstraints( tf_anal, gbc1 );
	    this.add( tf_anal );
	    // add selection box for the system type
	    JLabel lbl_type = new JLabel( "System type" );
	    gbc1.gridy = 2;
	    gbc1.gridx = 0;
	    gbl1.setConstraints( lbl_type, gbc1 );
	    this.add( lbl_type );
	    cb_sysType = new JComboBox( new DefaultComboBoxModel( ElliSystemConfig.SYSTEMS ) );
	    cb_sysType.setPreferredSize( new Dimension( 100, 20 ) );
	    gbc1.gridy = 2;
	    gbc1.gridx = 1;
	    gbl1.setConstraints( cb_sysType, gbc1 );
	    this.add( cb_sysType );

	    // add retarder panel for RCE system
	    gbc1.gridwidth = 2;
	    gbc1.gridheight = 3;
	    gbc1.gridx = 2;
	    gbc1.gridy = 0;
	    gbc1.insets = new Insets( 5, 5, 5, 5 );
	    gbc1.weighty = 0;
	    p_comp = new JPanel();
	    p_comp.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Compensator" ) );
	    GridBagLayout gbl_ret = new GridBagLayout();
	    GridBagConstraints gbc_ret = new GridBagConstraints( 0, 0, 2, 2, 0, 0, 
				  GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 
				  0, 0 );
	    p_comp.setLayout( gbl_ret );
	    gbl1.setConstraints( p_comp, gbc1 );
	    this.add( p_comp );
	    // add panel with zero order plate parameters
	    JPanel p_zeroOrder = new JPanel();
	    p_zeroOrder.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Zero order plate" ) );
	    // Three label/field pairs laid out in a 3 by 2 grid.
	    p_zeroOrder.setLayout( new GridLayout( 3, 2 ) );
	    p_zeroOrder.add( new JLabel( "Retardation, deg" ) );
	    tf_retardation = Handler.instance().createTextField( "90", 50, 20,
				  new String [] { "Compensator retadation at specified wavelength" } );
	    p_zeroOrder.add( tf_retardation );
	    p_zeroOrder.add( new JLabel( "Wavelength, nm" ) );
	    tf_wavelength = Handler.instance().createTextField( "633", 50, 20,
				  new String [] { "Wavelength at which retardation is measured" } );
	    p_zeroOrder.add( tf_wavelength );
	    // add combo box to select type of retarder material
	    p_zeroOrder.add( new JLabel( "Material type" ) );
	    cb_type = new JComboBox( Retarder.TYPES );
	    cb_type.setPreferredSize( new Dimension( 100, 20 ) );
	    p_zeroOrder.add( cb_type );

	    gbc_ret.fill = GridBagConstraints.BOTH;
	    gbl_ret.setConstraints( p_zeroOrder, gbc_ret );
	    p_comp.add( p_zeroOrder );
	    // add button to load retardation current calibration data
	    btn_load = Handler.instance().createButton( "Load calibration", "ArrowOn.gif", 150, 25,
				  new String [] { "Load calibration with compesator retardation vs. wavelength",
						  "Text file should have two space serated comlumns: Wavelenth,nm  Retardation, deg",
						  "Empty lines, lines with '#','//' will be ignored" } );
	    btn_load.setActionCommand( "Load_retarder_data" );
	    btn_load.addActionListener( m_buttonAction );
	    gbc_ret.fill = GridBagConstraints.NONE;
	    gbc_ret.gridheight = 1;
	    gbc_ret.gridy = 2;
	    gbc_ret.gridwidth = 1;
	    gbl_ret.setConstraints( btn_load, gbc_ret );
	    p_comp.add( btn_load );
	    // add button to reset retarder data
	    btn_reset = Handler.instance().createButton( "Reset", "redo.gif", 100, 25,
				  new String [] { "Reset retardation data" } );
	    btn_reset.setActionCommand( "Reset_data" );
	    // Reset is enabled only after a calibration file loads.
	    btn_reset.setEnabled( false );
	    btn_reset.addActionListener( m_buttonAction );
	    gbc_ret.gridx = 1;
	    gbl_ret.setConstraints( btn_reset, gbc_ret );
	    p_comp.add( btn_reset );
	    this.validate();
	}

	/**
	 * Reset is not covered here; its state follows loading and resetting.
	 */
	private void setRetarderFieldsEnabled( boolean toSet ) {
	    tf_retardation.setEnabled( toSet );
	    tf_wavelength.setEnabled( toSet );
	    btn_load.setEnabled( toSet );
	    cb_type.setEnabled( toSet );
	}
	
	/**
	 * Acts only when a retarder exists: it drops the retarder, restores the load icon and disables
	 * Reset. The plate fields are then used at the next applyConfig.
	 */
	void resetRetarder() {
	    if ( retarder != null ) {
		retarder = null;
		String [] msg = { "Retarder data is reset", "You can load the new calibration data",
				  "Or input retardation at specified wavelength", "To generate data automatically" };
		Handler.instance().popMessage( msg, "Data reset", "info" );
		btn_load.setIcon( Handler.instance().getImage( "ArrowOn.gif" ) );
		btn_reset.setEnabled( false );
	    }
	}
	
	/**
	 * A null file from the chooser changes nothing; a failed load sets retarder back to null, so
	 * the failed object is not kept.
	 */
	void loadRetarderData() {
	    File file = Handler.instance().getFile( null, "Compensator calibration file", "txt" );
	    if ( file != null ) {
		retarder = new Retarder();
		if ( retarder.loadRetardation( file ) ) {
		    btn_load.setIcon( Handler.instance().getImage( "check.gif" ) );
		    String msg[] = {"Calibration data is loaded successfully" };
		    Handler.instance().popMessage( msg, "Data loaded", "info" );
		    btn_reset.setEnabled( true );
		}
		else {
		    retarder = null;
		    String msg[] = { "There was a problem loading data",
				     "Please check log file for details" };
		    Handler.instance().popMessage( msg, "Data  NOT loaded", "warning" );
		}
	    }
	}

	/**
	 * Switches the system-type combo between the RA list and the full list, and tells which one is
	 * showing by the model size, which relies on the two arrays having different lengths. Adding a
	 * type -8 parameter, or removing a parameter while others of type -8 remain, gives the enabled
	 * RA list and turns the retarder fields off. Otherwise the full list is shown with index 2
	 * selected and locked, and the retarder fields are on.
	 */
	void updateForParameter( String key, boolean toAdd ) {
	    if ( toAdd ) { // parameter is being added
		if ( ElliDerivConstants.parameterOfType( key, -8 ) ) { // add RA fields
		    setRetarderFieldsEnabled( false );
		    if ( cb_sysType.getModel().getSize() == ElliSystemConfig.SYSTEMS.length ) {
			cb_sysType.setModel( new DefaultComboBoxModel(ElliSystemConfig.RA_SYSTEMS ));
			cb_sysType.setEnabled( true );
		    }
		}
		else { // RCE parameters
		    setRetarderFieldsEnabled( true );
		    if ( cb_sysType.getModel().getSize() == ElliSystemConfig.RA_SYSTEMS.length ) {
			cb_sysType.setModel( new DefaultComboBoxModel(ElliSystemConfig.SYSTEMS ) );
			cb_sysType.setSelectedIndex( 2 );
			cb_sysType.setEnabled( false );
		    }
		}
	    }
	    else { // parameter is being removed
		if ( ElliDerivConstants.specHasMatchedParameters( m_control.getSelectedParameters(), 
								  -8 ) ) {
		    if ( cb_sysType.getModel().getSize() == ElliSystemConfig.SYSTEMS.length ) {
			cb_sysType.setModel( new DefaultComboBoxModel(ElliSystemConfig.RA_SYSTEMS ));
			cb_sysType.setEnabled( true );
		    }
		    setRetarderFieldsEnabled( false );
		}
		else { // RCE parameters
		    setRetarderFieldsEnabled( true );
		    if ( cb_sysType.getModel().getSize() == ElliSystemConfig.RA_SYSTEMS.length ) {
			cb_sysType.setModel( new DefaultComboBoxModel(ElliSystemConfig.SYSTEMS ) );
			cb_sysType.setSelectedIndex( 2 );
			cb_sysType.setEnabled( false );
		    }
		}
	    }

	}

	/**
	 * Code 0 checks the polarizer, code 1 the analyzer, and code 2 the retardation and then the
	 * wavelength; any other code leaves valid false. On failure a warning is shown and the
	 * hardware tab is brought to the front.
	 */
	private boolean validateField( int field ) {
	    boolean valid = false;
	    String val = null;
	    switch ( field ) {
	    case 0: // polarizer
		val = tf_pol.getText().trim();
		if ( !StringUtils.isBlank( val ) && UtilsLeo.isDoubleString( val ) )  {
		    valid = true;
		    Handler.instance().setSpecialBorder( tf_pol, true );
		}
		else
		    Handler.instance().setSpecialBorder( tf_pol, false );
		break;
	    case 1: // analyzer
		val = tf_anal.getText().trim();
		if ( !StringUtils.isBlank( val ) && UtilsLeo.isDoubleString( val ) )  {
		    valid = true;
		    Handler.instance().setSpecialBorder( tf_anal, true );
		}
		else
		    Handler.instance().setSpecialBorder( tf_anal, false );
		break;
	    case 2: // retardation and wavelength
		try {
		    val = tf_retardation.getText().trim();
		    if ( !StringUtils.isBlank( val ) && UtilsLeo.isDoubleString( val ) ) {
			double r_val = UtilsLeo.stringToDouble( val );
			// The retardation must be positive; 0 or -90 fails.
			if ( r_val > 0 ) {
			    valid = true;
			    Handler.instance().setSpecialBorder( tf_retardation, true );
			}
			else
			    Handler.instance().setSpecialBorder( tf_retardation, false );
		    }
		    else
			Handler.instance().setSpecialBorder( tf_retardation, false );
		    // check wavelength
		    if ( valid ) {
			// The wavelength is checked only when the retardation passed.
			val = tf_wavelength.getText().trim();
			if ( !StringUtils.isBlank( val ) && UtilsLeo.isDoubleString( val ) ) {
			    double r_val = UtilsLeo.stringToDouble( val );
			    int type_idx = cb_type.getSelectedIndex();
			    // The allowed range is the Retarder.RANGES_NM row chosen by the material combo
			    // index, with both bounds inclusive.
			    if ( r_val < Retarder.RANGES_NM[type_idx][0] || r_val > Retarder.RANGES_NM[type_idx][1] ) {
				String [] msg = { "Wavelength is outside the defined range",
						  "Compensator material you have selected is applicable",
						  "In the following range, nm:[ "+String.valueOf(Retarder.RANGES_NM[type_idx][0])+
						  " , "+ String.valueOf( Retarder.RANGES_NM[type_idx][1])+" ]",
						  "Please correct the wavelength or load calibration file with retardation data" };
				Handler.instance().popMessage( msg, "Wavelength problem", "warning" );
				valid = false;
				Handler.instance().setSpecialBorder( tf_wavelength, false );
			    }
			    else {
				valid = true;
				Handler.instance().setSpecialBorder( tf_wavelength, true );
			    }
			}
			else {
			    valid = false;
			    Handler.instance().setSpecialBorder( tf_wavelength, false );
			}
		    }
		}
		catch ( NumberFormatException ex ) {
		    // A parse error is logged; the warning below depends on the valid flag at that point.
		    m_cat.error( "Problem parsing the input data", ex );
		}
		break;
	    }
	    if ( !valid ) {
		String [] msg = { "System configuration data is invalid",
				  "Please correct the input and try again" };
		Handler.instance().popMessage( msg, "Input data invalid", "warning" );
		tp_mesConditions.setSelectedIndex( tp_mesConditions.indexOfTab( "Hardware configuration" ) );
	    }
	    return valid;
	}

	/**
	 * Chooses the configuration from the selected parameters: alpha/beta labels mean RA, and
	 * a2/a4/b2/b4 labels mean RCE. Selecting both groups is refused with a warning. A config that
	 * is built is stored in the controller.
	 */
	boolean applyConfig() {
			// validate input
	    boolean ok = true;
	    boolean raSet = false, rceSet = false;
	    List selParams = m_control.getSelectedParameters();
	    // check what sort of system config is needed
	    if ( selParams.contains( ElliDerivConstants.ALPHA_LBL ) || 
		 selParams.contains( ElliDerivConstants.ALPHA_T_LBL ) || 
		 selParams.contains( ElliDerivConstants.BETA_LBL ) || 
		 selParams.contains( ElliDerivConstants.BETA_T_LBL ) )
		raSet = true;
	    if ( selParams.contains( ElliDerivConstants.A2_LBL ) || 
		 selParams.contains( ElliDerivConstants.A2_T_LBL ) || 
		 selParams.contains( ElliDerivConstants.A4_LBL ) || 
		 selParams.contains( ElliDerivConstants.A4_T_LBL ) || 
		 selParams.contains( ElliDerivConstants.B2_LBL ) || 
		 selParams.contains( ElliDerivConstants.B2_T_LBL ) || 
		 selParams.contains( ElliDerivConstants.B4_LBL ) || 
		 selParams.contains( ElliDerivConstants.B4_T_LBL ) )
		rceSet = true;

	    // When neither group is selected, the RA branch below still runs and builds a config from
	    // the system-type choice.
	    if ( raSet && rceSet ) { // only one type of parameters will be simulated
		String [] msg = { "Only one set of system specific parameters can be simulated at one time: ",
				  "Either RAE/PRE parameters (alpha,beta, etc) or RCE parameters(a2,b2, etc.)",
				  "Please limit your selection and try again" };
		Handler.instance().popMessage( msg, "Parameter selection", "warning" );
		ok = false;
	    }
	    else { 
		ElliSystemConfig config = null;
		if ( rceSet ) {
		    if ( retarder == null ) {
			if ( validateField( 2 ) ) {
			    // A retarder built from the plate fields takes the wavelength divided by 1000, so
			    // 633 nm is passed as 0.633; a loaded calibration is used unchanged.
			    retarder = new Retarder( cb_type.getSelectedIndex(), UtilsLeo.stringToDouble( tf_retardation.getText().trim() ), 
						     UtilsLeo.stringToDouble( tf_wavelength.getText().trim() )/1000 );
			}
			else
			    ok = false;
		    }
		    // The analyzer is checked before the polarizer, and the check short-circuits, so a bad
		    // analyzer skips the polarizer check and its second warning.
		    if ( ok && validateField( 1 ) && validateField( 0 ) ) {
			config = new ElliSystemConfig( ElliSystemConfig.RCE );
			config.setAnalyzer( UtilsLeo.stringToDouble( tf_anal.getText().trim() ) );
			config.setPolarizer( UtilsLeo.stringToDouble( tf_pol.getText().trim() ) );
			config.setRetarder( retarder );
		    }
		    else
			ok = false;
		}
		else {
		    // Combo index 0 builds an RAE config from the polarizer; any other index builds an RPE
		    // config from the analyzer.
		    if ( cb_sysType.getSelectedIndex() == 0 ) {
			if ( validateField( 0 ) ) {
			    config = new ElliSystemConfig( ElliSystemConfig.RAE );
			    config.setPolarizer( UtilsLeo.stringToDouble( tf_pol.getText().trim() ) );
			}
			else
			    ok = false;
		    }
		    else if ( validateField( 1 ) ) {
			config = new ElliSystemConfig( ElliSystemConfig.RPE );
			config.setAnalyzer( UtilsLeo.stringToDouble( tf_anal.getText().trim() ) );
		    }
		    else
			ok = false;
		}
		// On failure no config is stored, so the controller keeps whatever it held before.
		if ( config != null ) 
		    m_control.setMesSystemConfig( config );
	    } 

	    return ok;
	}
    }
    

    /**
     * Replaces the controller with a new one for flm, which drops earlier variables and
     * sensitivity settings held by the old controller. It then rebuilds the available variables,
     * the sensitivity combo and side list 6 for the stack's layers.
     */
    public void setFilmStack( FilmStack flm ) {
	m_control = new SimulationCntrl( flm );
	
	m_flm =  m_control.getFilmstack();
	m_control.setResolutionMap( resMap );
	
        // Reset spectral variable panel accordingly
	int numLayers = m_flm.getNumLayers();
	
	LordanoListModel lm = (LordanoListModel)this.m_spVarPanel.varList.getModel();
	DefaultComboBoxModel sens_lm = (DefaultComboBoxModel)this.m_spVarPanel.cb_sens.getModel(); // sensitivity parameter list
	// The available list is rebuilt from scratch: the four fixed names first, then the layer
	// entries.
	lm.clear();
	lm.addLabelArray( m_spVarPanel.varNames );

	// The listener is detached while the combo model changes, so that removing and adding items
	// cannot fire cb_sens_action and set a sensitivity variable.
	m_spVarPanel.cb_sens.removeActionListener( m_buttonAction );

	// Trims the entries beyond the fixed names. For example, a previous 2-layer stack left 4 + 6 =
	// 10 entries, and indices 9 down to 4 are removed.
	if ( sens_lm.getSize() >= m_spVarPanel.varNames.length )
	    for ( int i = sens_lm.getSize()-1; i >= m_spVarPanel.varNames.length; i-- ) 
		sens_lm.removeElementAt( i );
	// Side list 6 is ordered ambient first, then layers from the last index down to 0, then the
	// substrate; editLayer depends on this order.
	LordanoListModel lm1 = (LordanoListModel)m_sidePanel.getSpecifiedList( 6 ).getModel();
	lm1.clear();
	lm1.addElement( m_flm.getAmbient().getName() + ": Ambient" );
	String str;

	if ( numLayers > 0 ) {
	    for ( int i=0; i<numLayers; i++ ) {
		// Each layer adds three entries, thickness d, N and K, to both lists; layer index 0 gives
		// "Layer 1:d1", "Layer 1:N1" and "Layer 1:K1".
		str = "Layer " + (i+1) + ":" + "d" + (i+1); 
		lm.addElement( new JLabel( str ) );
		sens_lm.addElement( str );
		str = "Layer " + (i+1) + ":" + "N" + (i+1); 
		lm.addElement( new JLabel( str ) );
		sens_lm.addElement( str );
		str = "Layer " + (i+1) + ":" + "K" + ( i + 1 );
		lm.addElement( new JLabel( str ) );
		sens_lm.addElement( str );
	    }
		// add all layers to layer selection list
	    for ( int i=numLayers-1; i>=0; i-- ) { 
		Layer layer = m_flm.getLayer( i );
		// The thickness is shown with the significant digits for Angstrom and the first unit
		// label.
		lm1.addElement( layer.getMaterial().getName() + "( "+
								       UtilsLeo.trimDoubleToString( layer.getThickness(), Thickness.getSignDigit( Thickness.ANGSTROM ) ) + Thickness.Label[0]+")" );
	    }
	}
	lm1.addElement( this.m_flm.getSubstrate().getName() + ": Substrate" );
	m_spVarPanel.cb_sens.addActionListener( m_buttonAction );
	// The fixed-value labels come from the new controller, so they show its units.
	m_specPanel.lbl_wl.setText( m_control.getFixedVariableLabel( "Wavelength" ) );
	m_specPanel.lbl_aoi.setText( m_control.getFixedVariableLabel( "Angle" ) );
	m_flmPanel.showFilmstack();

	// A remembered template is applied to the new controller.
	if ( m_latestTemplate != null )
	    this.applyTemplate( m_latestTemplate );
   }
	
    /**
     * A null argument means the side panel's choice, which also becomes the remembered template; a
     * name passed in by setFilmStack is applied without changing what is remembered.
     */
    protected void applyTemplate( String tmpl ) {

	if ( tmpl == null ) {
	    tmpl = m_sidePanel.getLatestRecord();
	    m_latestTemplate = tmpl;
	}
	
	TFProperties props = TFPropMgr.instance().getConfig( null );
	Element elem = props.getSimulationTemplate( tmpl );
	
	// A template without parameters only warns, and processing continues with a null array.
	String [] params = props.getNestedProperty( TFProperties.SIMULATION_CALCULATION_PARAMETERS, elem, false ).getValues();
	if ( params == null ) {
	    String [] msg = { "There seems to be a problem with the selected template: " + tmpl, 
			      "NO simulation parameters are selected",
			      "Please check the template" };
	    Handler.instance().popMessage( msg, "Tempalte problem", "warning" );
	}
	// verify that user has permission to  use all parameters
	String [] arr = ConfigurationManager.instance().checkPermittedParameters( params );
	if ( arr == null ) {
	    String [] msg = { "Current user does NOT have a privilege to use this template", 
			      "You need to ask administrator to upgrade the capability level", 
			      "Or may need to upgrade the software version" };
	    Handler.instance().popMessage( msg, "Capability limitation", "warning" );
	    return;
	}
	else if ( arr.length != params.length ) {
	    String [] msg = { "Current user does NOT have a privilege to use some of the parameters in this template", 
			      "You need to ask administrator to upgrade the capability level", 
			      "Or may need to upgrade the software version" };
	    Handler.instance().popMessage( msg, "Capability limitation", "warning" );
	    return;
	}
	    
	// The parameters are set before the controller reads the template, and refreshSelection runs
	// last so that it shows the variables as initTemplate left them.
	m_paramPanel.setSelectedParameters( params );
	m_control.initTemplate( elem );
	m_spVarPanel.refreshSelection();
    }

    protected void editLayer() {
	// The kind of item is chosen from the selected entry's text: text containing Substrate or
	// Ambient edits that material, and anything else edits a layer.
	String name = m_sidePanel.getLatestRecord();
	Material mtl;
	int is_subs = 0, is_amb = 0;
	if ( name.indexOf( "Substrate" ) >=0 )
	    is_subs = 1;
	else if ( name.indexOf( "Ambient" ) >=0 )
	    is_amb = 1;
	if ( is_subs == 0 && is_amb == 0 ) { // a layer
	    JList lst = m_sidePanel.getSpecifiedList( 6 );
	    int idx = lst.getSelectedIndex();
	    // Converts a list row to a layer index using the order built in setFilmStack. With 3
	    // layers, row 1 is layer 2 and row 3 is layer 0.
	    idx = m_flm.getNumLayers()-idx;
 	    // The layer and material dialogs are created modal, so show returns only after the user
 	    // closes them.
 	    LayerCreator dlg = new LayerCreator( UtilsLeo.getFrame(), true );
	    dlg.setLayer( m_flm.getLayer( idx ) );
	    dlg.show();
	    // The edit is applied only if the dialog is still displayable after show returns, and the
	    // wavelength range is then rescaled.
	    if ( dlg != null && dlg.isDisplayable() ) {
		m_flm.changeLayer( idx, dlg.getLayer() );
		m_flm.scaleWavelengthRange();
		dlg.dispose();
	    }
	}
	else { // substrate or ambient
	    mtl = null;
	    if ( is_subs != 0 ) 
		mtl = m_flm.getSubstrate();
	    else if ( is_amb != 0 )
		mtl = m_flm.getAmbient();
	    MaterialCreator dlg = new MaterialCreator( UtilsLeo.getFrame(), true );
	    dlg.setMaterial( mtl );
	    dlg.show();
	    if ( dlg != null && dlg.isDisplayable() ) {
		mtl = dlg.getMaterial();
		if ( is_subs != 0 ) 
		    m_flm.setSubstrate( mtl );
		else 
		    m_flm.setAmbient( mtl );

		m_flm.scaleWavelengthRange();
		dlg.dispose();
	    }
	}
	// Rebuilds the controller and lists from the edited stack, discarding the current variables; a
	// remembered template is reapplied there.
	this.setFilmStack( m_flm );
    }
	
    // update dialog with values for a new filmstack
    protected void resetParameters() {
	// The selection is rebuilt from the new controller's variables, the parameter marks are
	// cleared and the range and fixed texts are emptied.
	m_spVarPanel.refreshSelection();
	m_paramPanel.clearSelection();
	m_specPanel.clearInputs();
    }


    public void setVisible( boolean toView ) {
	// Centering and the frame icon apply only when showing; hiding from the close paths goes
	// straight to the superclass.
	if ( toView ) {
	    UtilsLeo.centerFrame( this );
	    this.setIconImage( Handler.instance().getImage( "lordano_ico_frame.gif" ).getImage() );
	}
	super.setVisible( toView );
    }
    
    static public void main(String argv[]) {
	// Logging and the look and feel are configured, and a user profile is loaded, before any
	// window is built, because the panels read the available parameters from the configuration
	// manager.
	Handler.instance().configureLog();
	Handler.instance().setLookFeel();
	ConfigurationManager.instance().loadUserProfile( "Administrator" );
	SimulationDialog dlg = new SimulationDialog();
	// for testing purposes
	FilmStack flm = (FilmStack)DbManager.instance().getItem( "Filmstack", "oxide2um" );
	// A named film stack is loaded from the database and set before the frame is shown, so a
	// controller exists when the user first interacts.
	dlg.setFilmStack( flm );
	dlg.setVisible(true);
    }
}
