/*
 * Builds a modal, multi-tab Swing dialog for editing the configuration held by a PropertiesCntl:
 * measurement and material templates, data sources, defaults, simulation templates and calculation
 * options. The constructor lays out every widget in initComponents and then copies the
 * controller's TFProperties into them. Almost every widget reports to one GlobalAction listener,
 * which picks a private handler by event source. Edits become JDOM Elements. Template edits are
 * kept first in controller caches 10, 20 and 50 (measurement, material and simulation), while
 * other tabs write straight into a document section. Per-tab Save buttons move caches into the
 * document, SaveAll writes the document to its file, and CancelAll reloads it and refills every
 * tab.
 */
package lordano.ui.dialog;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.ui.controls.PropertiesCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigVariable;
import lordano.utils.config.ExcpConfigIOError;
import org.jdom.Comment;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class composes the global dialog for editing the LordaNo configuration.
 * It draws the dialog, handles the GUI and connects controling GlobalAction events to 
 * the PropertiesCntl class.
 *
 * @see PropertiesCntl
 */

public class PropertiesDialog extends JDialog
{
	/**
	 * Itemlistener to parameter type combo box.
	 */
	class cp_paramTypeItemListener implements ItemListener
	{
		/**
		 * Reference to the enclosing dialog, captured at construction so that itemStateChanged can
		 * reach the private onParamTypeChanged handler.
		 */
		private final PropertiesDialog dialog;

		/**
		 * Can only be created from instance code of the dialog, because it reads
		 * PropertiesDialog.this; setParamTypeListening(true) builds a fresh instance each time
		 * listening is switched on.
		 */
		cp_paramTypeItemListener()
		{
			super();
			dialog = PropertiesDialog.this;
		}

		/**
		 * Receives both DESELECTED and SELECTED events from cp_paramType. When the choice changes,
		 * Swing delivers the event for the old item before the one for the new item, so
		 * onParamTypeChanged can offer to keep the old error before the unit label changes.
		 */
		public void itemStateChanged(ItemEvent evt)
		{
			dialog.onParamTypeChanged(evt);
		}
	}
	
	/**
	 * Background for every styled button and for the Delete popup item. It is fetched from the
	 * Handler singleton while the field initializers run, which is before the constructor body and
	 * so before initComponents reads it.
	 */
	private Color button_clr = Handler.instance().getButtonBackground();
	/**
	 * Shared button font from Constants, applied together with button_clr to each button that
	 * initComponents styles.
	 */
	private Font button_fnt = Constants.buttons_font;
	private String icons_dir = Constants.icons_directory;
	private Font title_fnt = Constants.title_font;
	private Font list_fnt = Constants.list_font;
	/**
	 * Controller that holds the TFProperties document, the numbered local caches, the element
	 * builder and the spectral-variable map. It is assigned only after initComponents returns, so
	 * code that runs during layout must not use it; handlers reach it later through user events.
	 */
	private PropertiesCntl m_control;
	private HelpSet m_hs;
	/**
	 * Help broker from TFPropMgr, assigned in enableHelpButtons. The Help buttons get no listener
	 * from g_action, so whatever they do comes only from the enableHelpOnButton calls made with
	 * this broker.
	 */
	private HelpBroker m_hb;
	/**
	 * One listener shared by nearly every button, combo box, radio button and check box. It is
	 * built in a field initializer so that it already exists when initComponents registers it, and
	 * it tells the sources apart by identity.
	 */
	private GlobalAction g_action = new GlobalAction();
	/**
	 * log4j category, assigned at the very start of the constructor so that initComponents, the
	 * population code and every handler can log through it.
	 */
	private Category m_cat;
	/**
	 * Five groups make each radio pair exclusive: fixed wavelengths versus a range, substrate
	 * versus filmstack preload, and repository or directory versus database for materials,
	 * filmstacks and measurements.
	 */
	private ButtonGroup bg_wlRange;
	private ButtonGroup bg_preload;
	private ButtonGroup bg_matSource;
	private ButtonGroup bg_flmSource;
	private ButtonGroup bg_mesSource;
	private JPanel bp_main;
	private JPanel bp_buttons;
	private JButton btn_SaveAll;
	private JButton btn_CancelAll;
	private JButton btn_CloseAll;
	private JButton btn_HelpAll;
	private JTabbedPane tp_main;
	private JPanel bp_meas;
	private JPanel bp_specParam;
	private JPanel bp_fixedVar;
	private JLabel lbl_fixedName;
	/**
	 * Lists Wavelength and Angle, which initComboBoxes adds after the properties are loaded. Each
	 * action from this combo reaches updateFixedUnit, which derives lbl_fixedUnit from the
	 * selected text.
	 */
	private JComboBox cb_fixedValue;
	private JTextField tf_fixedValue;
	private JLabel lbl_fixedUnit;
	private JLabel lbl_fixedValue;
	private JPanel bp_specVar;
	/**
	 * Holds the same two items, in the same order, as cb_fixedValue; validateInputs rejects a
	 * spectrum when both combos have the same index.
	 */
	private JComboBox cb_specVar;
	private JLabel lbl_varName;
	private JTextField tf_minValue;
	private JTextField tf_maxValue;
	private JLabel lbl_varUnit;
	private JLabel lbl_minValue;
	private JLabel lbl_maxValue;
	/**
	 * Number of points of the spectral variable. It is parsed as a double, so a fractional count
	 * still passes validateInputs.
	 */
	private JTextField tf_numPoints;
	private JLabel lbl_numPts;
	private JPanel bp_error;
	/**
	 * Measured-parameter combo, filled from SIMULATION_AVAILABLE_PARAMETERS or, in showSpectrum,
	 * from the parameter names of the shown spectrum. Its contents are always rebuilt with the
	 * item listener switched off.
	 */
	private JComboBox cp_paramType;
	private JLabel lbl_paramType;
	/**
	 * Average repeatability of the parameter selected in cp_paramType; its text becomes the error
	 * child of that parameter when the spectrum is built.
	 */
	private JTextField tf_error;
	private JLabel lbl_parUnit;
	private JLabel lbl_error;
	private JButton btn_error;
	private JPanel bp_specBtns;
	private JButton btn_addSpec;
	private JButton btn_updateSpec;
	private JButton btn_removeSpec;
	private JPanel bp_template;
	private JPanel bp_create;
	private JLabel lbl_templateName;
	private JTextField tf_templateName;
	private JButton btn_create;
	/**
	 * Names of the spectra in the selected measurement template. onTemplateListClicked fills it,
	 * and showSpectrum, update and remove read its selection.
	 */
	private JList lst_specs;
	private JLabel lbl_specs;
	/**
	 * Names of measurement templates, stored ones first and newly created ones appended; a right
	 * click on it opens pm_template.
	 */
	private JList lst_templates;
	private JLabel lbl_templates;
	private JPanel bp_templateBtn;
	private JButton btn_mesTemplateSave;
	private JButton btn_mesTemplateCancel;
	private JButton btn_mesTemplateHelp;
	/**
	 * Context menu for lst_templates; its only item, Delete, is dispatched by GlobalAction to
	 * removeTemplate.
	 */
	private JPopupMenu pm_template;
	private JMenuItem mi_template;
	private JPanel bp_specCreate;
	private JButton btn_specCreate;
	/**
	 * Name for a new spectrum; createSpectrum refuses an empty text.
	 */
	private JTextField tf_specCreate;
	private JLabel lbl_specCreate;
	private JPanel bp_matTemplates;
	private JPanel bp_templatesTop;
	private JPanel bp_templatesBtn;
	private JButton btn_matTemplateSave;
	private JButton btn_matTemplateCancel;
	private JButton btn_matTemplateHelp;
	/**
	 * Material template names; a click loads the chosen template into the wavelength widgets
	 * through loadMaterialTemplate.
	 */
	private JList lst_matTemplates;
	private JLabel lbl_matTemplates;
	/**
	 * Summary of the loaded material template: one entry per fixed wavelength, or a single text
	 * entry of the form min,max,step for a range template.
	 */
	private JList lst_wInTemplate;
	private JLabel lbl_wInTemplate;
	private JPanel bp_createWlTemplate;
	private JLabel lbl_wlTemplateName;
	/**
	 * Name for a new material template; createMaterialTemplate refuses an empty name or one that
	 * is already stored.
	 */
	private JTextField tf_wlTemplateName;
	private JButton btn_createWlTemplate;
	private JPanel bp_wlInTemplate;
	private JPanel bp_wlRb;
	private JRadioButton rb_fixedWl;
	private JRadioButton rb_wlRange;
	private JPanel bp_wlFixed;
	private JTextField tf_wlAdd;
	private JLabel lbl_wlAdd_unit;
	private JLabel lbl_wlAdd;
	/**
	 * Pool of wavelengths offered for fixed templates, seeded from MATERIAL_AVAILABLE_WAVELENGTHS.
	 * Entries typed in here reach the document only when cacheMaterialTemplate runs.
	 */
	private JList lst_wlAvailable;
	private JButton btn_addWl;
	private JButton btn_removeWl;
	private JLabel lbl_wlAvailable;
	private JLabel lbl_wlSelected;
	/**
	 * Wavelengths picked for a fixed-wavelength template. cacheMaterialTemplate writes one
	 * wavelength element per entry, in list order.
	 */
	private JList lst_wlSelected;
	private JButton btn_addSelectedWl;
	private JButton btn_removeSelectedWl;
	private JPanel bp_wlRange;
	private JTextField tf_wlRange_min;
	private JTextField tf_wlRange_max;
	private JTextField tf_wlRange_step;
	private JLabel lbl_wlRange_unit;
	private JLabel lbl_or;
	/**
	 * Checked by default. When it is set, or when the step field is empty, a range template is
	 * stored with step 0, which loadMaterialTemplate reads back as all wavelengths.
	 */
	private JCheckBox chb_allWavelengths;
	private JLabel lbl_wlRange_min;
	private JLabel lbl_wlRange_max;
	private JLabel lbl_wlRange_step;
	private JPanel bp_wlButton;
	private JButton btn_matTemplateUpdate;
	private JPanel bp_source;
	private JPanel bp_sourceBtn;
	private JButton btn_sourceSave;
	private JButton btn_sourceHelp;
	private JButton btn_sourceCancel;
	private JPanel bp_preload;
	private JPanel bp_preloadRb;
	private JRadioButton rb_substrate;
	private JRadioButton rb_filmstack;
	private JLabel lbl_preload;
	/**
	 * Name of the preloaded substrate or filmstack. The field is disabled, so only selectPreload
	 * and loadPreloadSettings change it.
	 */
	private JTextField tf_preload;
	private JButton btn_preload;
	private JButton btn_preloadDef;
	private JPanel bp_matSource;
	private JPanel bp_matDB;
	private JRadioButton rb_matRepository;
	private JRadioButton rb_matDB;	
	private JLabel lbl_matSource;
	/**
	 * Materials repository path relative to the working directory, for example data/mat.db;
	 * saveSources splits it again at the last separator.
	 */
	private JTextField tf_matSource;
	private JButton btn_matSource;
	private JButton btn_matDef;
	private JPanel bp_flmSource;
	private JPanel bp_flmDB;
	private JRadioButton rb_flmRepository;
	private JRadioButton rb_flmDB;
	private JLabel lbl_flmSource;
	/**
	 * Filmstack repository path, using the same relative form and splitting rule as tf_matSource.
	 */
	private JTextField tf_flmSource;
	private JButton btn_flmSource;
	private JButton btn_flmDefault;
	private JPanel bp_mesSource;
	private JLabel lbl_mesSource;
	/**
	 * Measurements folder relative to the working directory, saved as the url of the measurements
	 * section.
	 */
	private JTextField tf_mesSource;
	private JButton btn_mesSource;
	private JPanel bp_mesDB;
	private JRadioButton rb_mesDir;
	private JRadioButton rb_mesDB;
	private JButton btn_mesDef;
	private JPanel bp_Database;
	private JTextField tf_dbUrl;
	private JTextField tf_dbName;
	private JTextField tf_dbPass;
	private JLabel lbl_dbUrl;
	private JLabel lbl_name;
	private JLabel lbl_dbPass;
	private JTextField tf_driver;
	private JLabel lbl_driver;
	private JPanel bp_materials;
	private JPanel bp_matUnit;
	/**
	 * Its model is set from Wavelength.Label in populateFromProperties. saveProperties2 stores the
	 * selected index, not the label, as wavelength_unit.
	 */
	private JComboBox cb_wlUnit;
	private JLabel lbl_wlUnit;
	/**
	 * Its model is set from OptCnst.Label_Combo_Unit; the index is saved as optical_const_unit.
	 */
	private JComboBox cb_optUnit;
	private JLabel lbl_optUnit;
	/**
	 * Wavelength resolution in nm, written as wavelength_resolution in the unit section without
	 * validation.
	 */
	private JTextField tf_wlAccuracy;
	private JLabel lbl_wlAccuracy;
	private JLabel lbl_wlAccUnit;
	private JPanel bp_matBtn;
	private JButton btn_defSave;
	private JButton btn_defHelp;
	private JButton btn_matCancel;
	private JPanel bp_parMaterials;
	/**
	 * Items Azzam then BIL. saveProperties2 turns index 0 into Azzam and any other index into BIL,
	 * and every action from this combo swaps the Details image.
	 */
	private JComboBox cb_defRefConvention;
	/**
	 * Items half then full. Index 0 is saved as half, and populateFromProperties selects index 0
	 * only when the stored text is exactly half.
	 */
	private JComboBox cb_defDeltaConvention;
	/**
	 * Assigned twice inside initComponents. The second label is the one placed in the Details
	 * panel, and updateImageConvention changes its icon.
	 */
	private JLabel lbl_imageConvention;
	private JPanel bp_defSimParam;
	private JLabel lbl_defWlParam;
	/**
	 * Default fixed wavelength in nm; validateInput requires it to parse as a double.
	 */
	private JTextField tf_defWlParam;
	private JLabel lbl_defAoiParam;
	/**
	 * Default fixed angle of incidence in degrees, under the same parsing rule as the wavelength.
	 */
	private JTextField tf_defAoiParam;
	private JLabel lbl_defFixedTypeParam;
	/**
	 * Items Wavelength then Angle. The index is saved as fixed_variable, and validateInput rejects
	 * it when it equals the spectral variable index.
	 */
	private JComboBox cb_defFixedTypeParam;
	private JLabel lbl_defVarTypeParam;
	private JComboBox cb_defVarTypeParam;
	private JPanel bp_defSpecRange;
	private JLabel lbl_defSpecMinWl;
	private JTextField tf_defSpecMinWl;
	private JLabel lbl_defSpecMaxWl;
	private JTextField tf_defSpecMaxWl;
	private JLabel lbl_defSpecPtsWl;
	private JTextField tf_defSpecPtsWl;
	/**
	 * Full-range flag for the default spectral range. When it is checked, validateInput neither
	 * requires nor parses the min and max wavelength fields.
	 */
	private JCheckBox chb_defSpecFull;
	private JLabel lbl_defSpecMinAOI;
	private JTextField tf_defSpecMinAOI;
	private JLabel lbl_defSpecMaxAOI;
	private JTextField tf_defSpecMaxAOI;
	private JLabel lbl_defSpecPtsAOI;
	private JTextField tf_defSpecPtsAOI;
	/**
	 * Parametrized-material limits. The minimum and maximum must parse as doubles and the point
	 * count as an integer before the Defaults tab is saved.
	 */
	private JTextField tf_parMat_min;
	private JLabel lbl_parMat_min;
	private JTextField tf_parMat_max;
	private JTextField tf_parMat_pts;
	private JLabel lbl_parMat_max;
	private JLabel lbl_parMat_pts;
	private JPanel bp_simulation;
	private JPanel bp_simulBtn;
	private JButton btn_simulSave;
	private JButton btn_simulHelp;
	private JButton btn_Cancel;
	private JPanel bp_simFixedParam;
	/**
	 * Index 0 fixes the wavelength, 1 fixes the angle of incidence and 2 fixes neither. This index
	 * is saved as the template's fixed parameter and decides which range fields are enabled and
	 * written.
	 */
	private JComboBox cb_simFixedParam;
	private JLabel lbl_simFixedWl;
	private JTextField tf_simFixedWl;
	private JLabel lbl_simFixedAoi;
	/**
	 * Value of whichever quantity cb_simFixedParam fixes; validation requires it only for indices
	 * 0 and 1.
	 */
	private JTextField tf_simFixedAoiWl;
	private JPanel bp_simParam;
	private JList lst_simParamAllList;
	private JList lst_simParamSelList;
	private JButton btn_simParamAdd;
	private JButton btn_simParamRemove;
	private JLabel lbl_simResWl;
	/**
	 * Disabled display of the wavelength resolution. It is filled only when a template is loaded
	 * and is written back unchanged on save.
	 */
	private JTextField tf_simResWl;
	private JLabel lbl_simResAoi;
	private JTextField tf_simResAoi;
	private JPanel bp_simAoiRange;
	/**
	 * Angle range fields. They are written for templates that fix the wavelength or fix nothing,
	 * and they must pass UtilsLeo.isDoubleString.
	 */
	private JTextField tf_simAoiMin;
	private JTextField tf_simAoiMax;
	private JTextField tf_simAoiStep;
	private JLabel lbl_simAoiMin;
	private JLabel lbl_simAoiMax;
	private JLabel lbl_simAoiStep;
	private JPanel bp_simWlRange;
	/**
	 * Wavelength range fields. Min and max are cleared and locked while chb_simWl is checked; the
	 * step is required in every case.
	 */
	private JTextField tf_simWlMin;
	private JLabel lbl_simWlMin;
	private JTextField tf_simWlMax;
	private JTextField tf_simWlStep;
	private JLabel lbl_simWlMax;
	private JLabel lbl_simWlStep;
	/**
	 * When checked, the wavelength range comes from the film stack, so min and max are cleared,
	 * disabled and no longer required. The state is saved as filmstack_range true or false.
	 */
	private JCheckBox chb_simWl;
	private JPanel bp_simTemplate;
	private JButton btn_simTemCreate;
	private JButton btn_simTemSave;
	private JButton btn_simTemDelete;
	/**
	 * Simulation template names, with stored ones first and templates created in this session
	 * appended. The index test in onTemplateSelected and deleteSimTemplate depends on that order.
	 */
	private JList lst_simTemList;
	private JLabel lbl_semTemList;
	private JLabel lbl_simTemCrnt;
	/**
	 * Shows the name of the selected simulation template in red. onTemplateSelected updates it;
	 * creating a new template does not.
	 */
	private JLabel lbl_simTemSelect;
	private JPanel bp_calculation;
	private JPanel bp_calcBtn;
	private JButton btn_calcSave;
	private JButton btn_calcHelp;
	private JButton btn_calcCancel;
	private JPanel bp_calcParam;
	private JLabel lbl_calcSelect;
	/**
	 * Minimization algorithms from CALC_AVAILABLE_ALGORITHMS; the selected text is written as the
	 * algorithm element.
	 */
	private JComboBox cb_calcSelect;
	private JTextField tf_calcIter;
	private JTextField tf_calcFit;
	private JLabel lbl_calcIter;
	private JLabel lbl_calcFit;
	private JPanel bp_calcDisplay;
	private JCheckBox chb_calcDisplayModel;
	private JCheckBox chb_calcDisplayInterval;
	
	/**
	 * Listener currently attached to cp_paramType. setParamTypeListening(false) removes only this
	 * instance, so each switch-on must follow a switch-off, or an earlier listener stays attached.
	 */
	private cp_paramTypeItemListener cp_paramTypeListener;
	/**
	 * Constructor of the dialog.
	 *
	 * @param a_frame containing Frame of parent window
	 * @param a_modal specify whether modal
	 */
	public PropertiesDialog(Frame a_frame, boolean a_modal)
	{
		// The owner frame and the modal flag go to JDialog; with modality set, setVisible(true)
		// blocks the caller until the dialog is hidden.
		super(a_frame, a_modal);
		m_cat = Category.getInstance("lordano.ui.dialog.PropertiesDialog");
		// The title is fixed; the tab labels added in initComponents name the sections.
		setTitle("Configuration Dialog");
		// Widgets must exist before populateFromProperties writes into them and before
		// initComboBoxes adds items, so layout runs first.
		initComponents();
		
		//fills fields of dialog with current properties
		m_control = new PropertiesCntl();
		// Runs before initComboBoxes, so cb_fixedValue and cb_specVar are still empty while the
		// properties are loaded; they receive their two items right after.
		populateFromProperties();
		initComboBoxes(10);
		// Editing buttons start disabled. createSpectrum, showSpectrum and loadMaterialTemplate
		// enable them once there is something to edit.
		setSpecButtonsEnabled(false);
		setMaterialTemplateButtonsEnabled(false);
		// Runs last, after every Help button exists and the controller is ready.
		enableHelpButtons();
	}

	/**
	 * Creates wavelength and angle of incident combo box entries
	 * and loads the parameter types.
	 *
	 * @param a_activeEntry not used
	 */
	private void initComboBoxes(int a_activeEntry)
	{
		//init fixed parameter selection part
		cb_fixedValue.addItem("Wavelength");
		// The item order sets the indices that validateInputs compares with cb_specVar, so both
		// combos must keep the same order.
		cb_fixedValue.addItem("Angle");
		
		//init variable parameter selection part
		cb_specVar.addItem("Wavelength");
		cb_specVar.addItem("Angle");
		
		//init parameter type
		loadParamTypes();
		// The variable combos stay disabled until addSpectrum enables them, so variable types are
		// chosen only for a spectrum that has a name; showSpectrum disables them again for stored
		// spectra.
		setSpecVarControlsEnabled(false);
	}
	
	/**
	 * Loads the parameter types from the properties.
	 */
	private void loadParamTypes()
	{
		// Adding and removing items changes the selection and would send item events into
		// onParamTypeChanged, which may pop a save prompt. The listener is therefore detached for
		// the rebuild and attached again at the end.
		setParamTypeListening(false);
		
		cp_paramType.removeAllItems();
		// The available parameter names arrive as a string array; an empty array leaves the combo
		// with no items.
		String[] typeArray=m_control.getProperties().getProperty(TFProperties.SIMULATION_AVAILABLE_PARAMETERS,
																false).getValues();
		int numItems=typeArray.length;
		// One combo item per configured name, in stored order.
		for(int i=0;i<numItems;i++)
		{
			cp_paramType.addItem(typeArray[i]);
		}
		// On an empty combo this call throws IllegalArgumentException, so at least one available
		// parameter must be configured.
		cp_paramType.setSelectedIndex(0);
		// The unit label follows the first parameter; later choices update it through
		// onParamTypeChanged.
		lbl_parUnit.setText(ElliDerivConstants.
							getMatchingUnit((String)cp_paramType.getSelectedItem()));
		
		// Creates a new listener instance; the one removed above is not reused.
		setParamTypeListening(true);
	}
	
	/**
	 * Load the simulation template
	 */
	private void loadSimulationTemplate()
	{
		// Fills the simulation tab from the default variables in the properties. addSimTemplate
		// calls it right after a new template is named.
		TFProperties props=m_control.getProperties();
		try
		{
			// A stored value that is not an integer jumps straight to the catch and leaves every
			// field as it was. A value outside 0 to 2 makes setSelectedIndex throw, which is
			// caught the same way.
			int indexFix=Integer.parseInt(props.getProperty(TFProperties.DEFAULT_FIXED_VARIABLE, false).
										  getValue());
			// Selecting the entry fires an action event, so updateSimFixedParamFields runs here
			// and sets which fields are enabled before their texts are filled.
			cb_simFixedParam.setSelectedIndex(indexFix);
			
			// All range fields are blanked first, so values from a template shown earlier cannot
			// carry over into the new one.
			tf_simAoiMin.setText("");
			tf_simAoiMax.setText("");
			tf_simAoiStep.setText("");
			// Checking the box from code fires no ActionEvent, so updateSimWavelengthFields does
			// not run and the enabled state stays as the combo set it.
			chb_simWl.setSelected(true);
			tf_simWlMin.setText("");
			tf_simWlMax.setText("");
			tf_simWlStep.setText("");
			
			switch(indexFix)
			{
			// Fixed wavelength: the fixed value is the default wavelength, and the angle range
			// comes from the default angle limits and point count.
			case 0:
			{
				tf_simFixedAoiWl.setText(props.getProperty(TFProperties.DEFAULT_WL,
														   false).getValue());
				tf_simAoiMin.setText(props.getProperty(TFProperties.DEFAULT_MIN_ANGLE, false).getValue());
				tf_simAoiMax.setText(props.getProperty(TFProperties.DEFAULT_MAX_ANGLE, false).getValue());
				tf_simAoiStep.setText(props.getProperty(TFProperties.DEFAULT_NUM_POINTS_ANGLE, false).getValue());
				break;
			}
			// Fixed angle: the fixed value is the default angle, and the wavelength range is
			// either the full spectrum or the stored default limits.
			case 1:
			{
				tf_simFixedAoiWl.setText(props.getProperty(TFProperties.DEFAULT_ANGLE, false).
										 getValue());
				
				// Boolean.valueOf gives true only for the text true in any letter case; any other
				// value, including an empty one, means a limited range.
				boolean fullSpec=Boolean.valueOf(props.getProperty(TFProperties.DEFAULT_FULL_SPECTRUM,
						   												false).getValue()).booleanValue();
				chb_simWl.setSelected(fullSpec);
				if (!fullSpec)
				{
					tf_simWlMin.setText(props.getProperty(TFProperties.DEFAULT_MIN_WAVELENGTH, false).
							  getValue());
					tf_simWlMax.setText(props.getProperty(TFProperties.DEFAULT_MAX_WAVELENGTH, false).
							  getValue());
				
				}
				// The point count is copied in both the full and the limited case, since
				// validateSimRange always requires it.
				tf_simWlStep.setText(props.getProperty(TFProperties.DEFAULT_NUM_POINTS_WL, false).
						   getValue());
				break;
			}
			// Index 2 (nothing fixed) leaves every range field and the fixed value blank.
			default:
				break;
			}
			
		}
		catch(Exception ex)
		{
			// Failures such as a missing property or a bad index are only logged; the tab stays
			// usable with whatever was filled before the failure.
			m_cat.error("Simulation template", ex);
		}
	}
	
	/**
	 * Enables buttons with active help button
	 */
	private void enableHelpButtons()
	{
		// One try covers the broker lookup and all registrations, so the first failure leaves that
		// Help button and every later one without help.
		try
		{   
			m_hb = TFPropMgr.instance().getHelpBroker();
			// Each string is a map ID that the help set resolves when the button is pressed.
			m_hb.enableHelpOnButton(btn_HelpAll, "PropertiesDialog_helpAll", null);
			m_hb.enableHelpOnButton(btn_mesTemplateHelp, "PropertiesDialog_mesHelp", null);
			m_hb.enableHelpOnButton(btn_matTemplateHelp, "PropertiesDialog_matHelp", null);
			m_hb.enableHelpOnButton(btn_simulHelp, "PropertiesDialog_simHelp", null);
			m_hb.enableHelpOnButton(btn_sourceHelp, "PropertiesDialog_sourceHelp", null);
			m_hb.enableHelpOnButton(btn_calcHelp, "PropertiesDialog_calcHelp", null);
			m_hb.enableHelpOnButton(btn_defHelp, "PropertiesDialog_defHelp", null);
		}
		catch(Exception e)
		{
			m_cat.error("ActiveHelp", e);
		}
	}

    /**
     * Writes the current properties into every tab. The constructor calls it once, and
     * resetAllConfiguration calls it again after a reload, so each list either gets a new model or
     * is refilled rather than appended to.
     */
    private void populateFromProperties() {
        // One TFProperties instance serves every read below.
        TFProperties properties= m_control.getProperties();

        //Measurement Templates
        loadMeasurementTemplates();

        //Material Templates
        loadMaterialTemplates();

        //wavelength in material template
        ConfigVariable probe= properties.getProperty(TFProperties.MATERIAL_AVAILABLE_WAVELENGTHS, false);
        // Array of wavelengths offered in the material tab, copied into a fresh model for
        // lst_wlAvailable.
        String[] probe_data= probe.getValues();

        //reset content
        lst_wlAvailable.setModel(new LordanoListModel());
        ((LordanoListModel) lst_wlAvailable.getModel()).addFreshArray(probe_data);

        // The template wavelength lists start empty until a material template is clicked.
        lst_wInTemplate.setModel(new LordanoListModel());
        lst_wlSelected.setModel(new LordanoListModel());

        // Default Settings
        probe= properties.getProperty(TFProperties.PRELOAD_SOURCE, false);
        // Any stored source other than material, including an empty one, selects the filmstack
        // radio.
        if(probe.getValue().equals("material")) {
            rb_substrate.setSelected(true);
        } else {
            rb_filmstack.setSelected(true);
        }
        // The preload name is shown as stored, whether it names a material or a filmstack.
        tf_preload.setText(properties.getProperty(TFProperties.PRELOAD_NAME, false).getValue());

        // source
        probe= properties.getProperty(TFProperties.MATERIAL_SOURCE_URL, false);
        // A non-empty URL means the repository lives in a subfolder. The field then shows folder,
        // separator and file: for example data and mat.db give data/mat.db on Unix, which
        // saveSources later splits again at the last separator.
        if(!probe.getValue().equals("")) {
            // path to the material repo
            tf_matSource.setText(probe.getValue() + File.separator + properties.getProperty(TFProperties.MATERIAL_SOURCE, false).getValue());
            rb_matRepository.setSelected(true);
        } else {
            // Without a URL, the stored source name alone is shown.
            tf_matSource.setText(properties.getProperty(TFProperties.MATERIAL_SOURCE, false).getValue());
            rb_matRepository.setSelected(false);
        }
        // The filmstack source follows the same joining rule as the materials source.
        probe= properties.getProperty(TFProperties.FILMSTACK_SOURCE_URL, false);
        if(!probe.getValue().equals("")) {
            // path to the filmstack repo
            tf_flmSource.setText(probe.getValue() + File.separator + properties.getProperty(TFProperties.FILMSTACK_SOURCE, false).getValue());
            rb_flmRepository.setSelected(true);
        } else {
            tf_flmSource.setText(properties.getProperty(TFProperties.FILMSTACK_SOURCE, false).getValue());
            rb_flmRepository.setSelected(false);
        }
        // An empty MEASUREMENT_SOURCE is read as a file directory, and the field is filled from
        // MEASUREMENT_SOURCE_URL. For any other value neither the field nor the radio is set here.
        probe= properties.getProperty(TFProperties.MEASUREMENT_SOURCE, false);
        if(probe.getValue().equals("")) { // directory
            tf_mesSource.setText(properties.getProperty(TFProperties.MEASUREMENT_SOURCE_URL, false).getValue());
            rb_mesDir.setSelected(true);
        }

        // Runs after filling, since setText still works on disabled fields. Users change these
        // paths only through the Browse and Set Default buttons.
        disableSourceFields();

        // Reference Values
        cb_defRefConvention.setSelectedItem(properties.getProperty(TFProperties.DEFAULT_REFLECTANCE_CONVENTION, false).getValue());
        System.out.println("Convention= "+properties.getProperty(TFProperties.DEFAULT_REFLECTANCE_CONVENTION, false).getValue());
        // Delta convention text: only the exact value half picks index 0, and everything else
        // selects the full range.
        String dc= properties.getProperty(TFProperties.DEFAULT_DELTA_CONVENTION, false).getValue();
        System.out.println("Delta convention= "+dc);
        if(dc.equals("half")) {
            cb_defDeltaConvention.setSelectedIndex(0);
        } else {
            cb_defDeltaConvention.setSelectedIndex(1);
        }


        cb_wlUnit.setModel(new DefaultComboBoxModel<String>(Wavelength.Label));
        // div starts at 0, so an unparsable wavelength unit selects the first label after the
        // error is logged.
        int div=0;
        try {
            div= Integer.parseInt(properties.getProperty(TFProperties.WAVELENGTH_UNIT, false).getValue());
        } catch (NumberFormatException e) {
            m_cat.error("Wavelength Unit error",e);
        }
        // An index outside the label array makes setSelectedIndex throw IllegalArgumentException,
        // which is not caught here.
        cb_wlUnit.setSelectedIndex(div);

        cb_optUnit.setModel(new DefaultComboBoxModel<String>(OptCnst.Label_Combo_Unit));
        try {
            div= Integer.parseInt(properties.getProperty(TFProperties.OPTICAL_CONSTANTS_UNIT, false).getValue());
        } catch (NumberFormatException e) {
            m_cat.error("Optical Unit Error",e);
        }
        cb_optUnit.setSelectedIndex(div);
        // The wavelength resolution and the parametrized-material limits are shown as stored text.
        tf_wlAccuracy.setText(properties.getProperty(TFProperties.WAVELENGTH_RESOLUTION, false).getValue());
        tf_parMat_min.setText(properties.getProperty(TFProperties.MIN_WAVELENGTH, false).getValue());
        tf_parMat_max.setText(properties.getProperty(TFProperties.MAX_WAVELENGTH, false).getValue());
        tf_parMat_pts.setText(properties.getProperty(TFProperties.NUM_POINTS, false).getValue());

        // Fixed values
        tf_defWlParam.setText(properties.getProperty(TFProperties.DEFAULT_WL, false).getValue());
        // The default fixed angle, the same value loadSimulationTemplate copies into a new
        // simulation template that fixes the angle.
        tf_defAoiParam.setText(properties.getProperty(TFProperties.DEFAULT_ANGLE, false).getValue());
        // Both combo indices are parsed in one try, so a bad fixed-variable value also skips
        // setting the spectral one.
        try {
            int fvt=Integer.parseInt(properties.getProperty(TFProperties.DEFAULT_FIXED_VARIABLE, false).getValue());
            cb_defFixedTypeParam.setSelectedIndex(fvt);
            fvt=Integer.parseInt(properties.getProperty(TFProperties.DEFAULT_SPECTRAL_VARIABLE, false).getValue());
            cb_defVarTypeParam.setSelectedIndex(fvt);
        } catch (NumberFormatException e) {
            m_cat.error("Reading Variable Error", e);
        }

        // Spectroscopic values
        boolean defVal= Boolean.valueOf(properties.getProperty(TFProperties.DEFAULT_FULL_SPECTRUM, false).getValue()).booleanValue();
        // Full spectrum disables min and max without filling them; otherwise the stored limits are
        // shown.
        if(defVal) {
            tf_defSpecMinWl.setEnabled(false);
            tf_defSpecMaxWl.setEnabled(false);
        } else {
            tf_defSpecMinWl.setText(properties.getProperty(TFProperties.DEFAULT_MIN_WAVELENGTH, false).getValue());
            tf_defSpecMaxWl.setText(properties.getProperty(TFProperties.DEFAULT_MAX_WAVELENGTH, false).getValue());
        }

        tf_defSpecPtsWl.setText(properties.getProperty(TFProperties.DEFAULT_NUM_POINTS_WL, false).getValue());
        // setSelected fires no ActionEvent, so updateDefSpecWavelengthFields is not triggered and
        // the enabled states set above remain.
        chb_defSpecFull.setSelected(defVal);

        // The angle defaults are always shown, whatever the full-spectrum flag says.
        tf_defSpecMinAOI.setText(properties.getProperty(TFProperties.DEFAULT_MIN_ANGLE, false).getValue());
        tf_defSpecMaxAOI.setText(properties.getProperty(TFProperties.DEFAULT_MAX_ANGLE, false).getValue());
        tf_defSpecPtsAOI.setText(properties.getProperty(TFProperties.DEFAULT_NUM_POINTS_ANGLE, false).getValue());
        //simulations templates
       String[] el= properties.getProperty(TFProperties.SIMULATION_TEMPLATE_NAMES, false).getValues();
        ((LordanoListModel)lst_simTemList.getModel()).addFreshArray(el);
        // New, empty models: the selected-parameter list is filled later from a template, and the
        // all-parameter list is filled just below.
        lst_simParamSelList.setModel(new LordanoListModel());
        lst_simParamAllList.setModel(new LordanoListModel());
        // available parameters for simulations
       el= properties.getProperty(TFProperties.SIMULATION_AVAILABLE_PARAMETERS, false).getValues();
        ((LordanoListModel)lst_simParamAllList.getModel()).addFreshArray(el);
        // buttons active / inactive
        btn_simParamAdd.setEnabled(false);
        // Simulation buttons start disabled and are enabled by use: Add and Remove by a click in
        // their lists, Save Template by selecting or creating a template, and Save once
        // saveSimTemplate has cached one.
        btn_simParamRemove.setEnabled(false);
        btn_simTemSave.setEnabled(false);
        btn_simulSave.setEnabled(false);
        //calculation options
        el= properties.getProperty(TFProperties.CALC_AVAILABLE_ALGORITHMS,false).getValues();
        // Cleared first, so running this again (Reset all) does not list each entry twice.
        cb_calcSelect.removeAllItems();
        // Each available algorithm name becomes one combo item in stored order; the first item
        // added becomes the selection.
        for (int i = 0; i < el.length; i++) {
			cb_calcSelect.addItem(el[i]);
		}
        // The numeric calculation limits are shown as stored text and are not validated when
        // saved.
        tf_calcIter.setText(properties.getProperty(TFProperties.CALC_MAX_ITERATIONS, false).getValue());
        tf_calcFit.setText(properties.getProperty(TFProperties.CALC_MIN_FIT_ERROR, false).getValue());
        // Boolean.valueOf returns a Boolean that is unboxed for setSelected; any text other than
        // true leaves the box unchecked.
        String calcSt = properties.getProperty(TFProperties.CALC_MES_PLOT, false).getValue();
        chb_calcDisplayModel.setSelected(Boolean.valueOf(calcSt));
        calcSt = properties.getProperty(TFProperties.CALC_CONF_INTERVAL, false).getValue();
        chb_calcDisplayInterval.setSelected(Boolean.valueOf(calcSt));
    }

    /**
     * Replaces the template list with the stored names, so templates held only in cache 10 drop
     * out of the list. It also disables Save and empties the spectrum list.
     */
    private void loadMeasurementTemplates() {
        String[] templates= m_control.getProperties().getProperty(TFProperties.MES_SPECTRUM_TEMPLATE_NAMES, false).getValues();
        lst_templates.setModel(new LordanoListModel());
        ((LordanoListModel) lst_templates.getModel()).addFreshArray(templates);
        // Nothing is pending right after a reload, so Save stays disabled until a spectrum is
        // committed or removed.
        btn_mesTemplateSave.setEnabled(false);
        lst_specs.setModel(new LordanoListModel());
    }

    /**
     * Rebuilds the material template list from MATERIAL_TEMPLATE_NAMES with a fresh model.
     */
    private void loadMaterialTemplates() {
        String[] mat_templates= m_control.getProperties().getProperty(TFProperties.MATERIAL_TEMPLATE_NAMES, false).getValues();
        lst_matTemplates.setModel(new LordanoListModel());
        ((LordanoListModel) lst_matTemplates.getModel()).addFreshArray(mat_templates);
    }

    /**
     * Toggles Add, Remove and Update Spec together; used when the dialog opens and when the
     * template selection changes.
     */
    private void setSpecButtonsEnabled(boolean enabled) {
        btn_addSpec.setEnabled(enabled);
        btn_removeSpec.setEnabled(enabled);
        btn_updateSpec.setEnabled(enabled);
    }

    /**
     * Locks or unlocks only the two variable-type combos, cb_fixedValue and cb_specVar.
     */
    private void setSpecVarControlsEnabled(boolean enabled) {
        cb_fixedValue.setEnabled(enabled);
        cb_specVar.setEnabled(enabled);
    }

    /**
     * Empties the five spectrum text fields but keeps the unit labels, the combo selections and
     * the spectral-variable map.
     */
    private void clearSpecFields() {
        tf_fixedValue.setText("");
        tf_minValue.setText("");
        tf_maxValue.setText("");
        tf_numPoints.setText("");
        tf_error.setText("");
    }

    /**
     * Switches all material template editing buttons together. The dialog starts with them off,
     * and loadMaterialTemplate turns Update and Save back on.
     */
    private void setMaterialTemplateButtonsEnabled(boolean enabled) {
        btn_matTemplateSave.setEnabled(enabled);
        btn_addWl.setEnabled(enabled);
        btn_removeWl.setEnabled(enabled);
        btn_addSelectedWl.setEnabled(enabled);
        btn_removeSelectedWl.setEnabled(enabled);
        btn_matTemplateUpdate.setEnabled(enabled);
    }

    /**
     * Nothing in this class enables these fields or radios again, so the repository and directory
     * choices remain the only selectable source types.
     */
    private void disableSourceFields() {
        // disable the source and database fields
        tf_preload.setEnabled(false);
        tf_matSource.setEnabled(false);
        tf_flmSource.setEnabled(false);
        tf_mesSource.setEnabled(false);
        tf_driver.setEnabled(false);
        tf_dbUrl.setEnabled(false);
        tf_dbName.setEnabled(false);
        tf_dbPass.setEnabled(false);
        rb_matDB.setEnabled(false);
        rb_flmDB.setEnabled(false);
        rb_mesDB.setEnabled(false);

    }

	/**
	 * Creates every widget, then builds the tabs in order (Measurement Templates, Material
	 * Template, Sources, Defaults, Simulation, Calculation) next to the global button column, and
	 * ends with pack(). The gridBagConstraints object is reused across blocks, so each block
	 * changes only some fields and inherits the rest from the block before it.
	 */
	@SuppressWarnings("rawtypes")
	private void initComponents()
	{
		// The groups exist before the radio buttons are created, so each radio can be added to its
		// group as it is built.
		bg_wlRange = new ButtonGroup();
		bg_preload = new ButtonGroup();
		bg_matSource = new ButtonGroup();
		bg_flmSource = new ButtonGroup();
		bg_mesSource = new ButtonGroup();
		bp_main = new JPanel();
		bp_buttons = new JPanel();
		btn_SaveAll = new JButton();
		btn_CancelAll = new JButton();
		btn_CloseAll = new JButton();
		btn_HelpAll = new JButton();
		tp_main = new JTabbedPane();
		bp_meas = new JPanel();
		bp_specParam = new JPanel();
		bp_fixedVar = new JPanel();
		lbl_fixedName = new JLabel();
		cb_fixedValue = new JComboBox();
		tf_fixedValue = new JTextField();
		lbl_fixedUnit = new JLabel();
		lbl_fixedValue = new JLabel();
		bp_specVar = new JPanel();
		cb_specVar = new JComboBox();
		lbl_varName = new JLabel();
		tf_minValue = new JTextField();
		tf_maxValue = new JTextField();
		lbl_varUnit = new JLabel();
		lbl_minValue = new JLabel();
		lbl_maxValue = new JLabel();
		tf_numPoints = new JTextField();
		lbl_numPts = new JLabel();
		bp_error = new JPanel();
		cp_paramType = new JComboBox();
		lbl_paramType = new JLabel();
		tf_error = new JTextField();
		lbl_parUnit = new JLabel();
		lbl_error = new JLabel();
		btn_error = new JButton();
		bp_specBtns = new JPanel();
		btn_addSpec = new JButton();
		btn_updateSpec = new JButton();
		btn_removeSpec = new JButton();
		bp_template = new JPanel();
		bp_create = new JPanel();
		lbl_templateName = new JLabel();
		tf_templateName = new JTextField();
		btn_create = new JButton();
		lst_specs = new JList();
		lbl_specs = new JLabel();
		lst_templates = new JList();
		lbl_templates = new JLabel();
		bp_templateBtn = new JPanel();
		btn_mesTemplateSave = new JButton();
		btn_mesTemplateCancel = new JButton();
		btn_mesTemplateHelp = new JButton();
		bp_specCreate = new JPanel();
		btn_specCreate = new JButton();
		tf_specCreate = new JTextField();
		lbl_specCreate = new JLabel();
		pm_template = new JPopupMenu();
		// The popup item is styled like the buttons and reports to g_action, which maps it to
		// removeTemplate.
		mi_template = new JMenuItem("Delete");
		mi_template.setBackground(this.button_clr);
		mi_template.setFont(this.button_fnt);
		mi_template.setPreferredSize(new Dimension(120,27));
		mi_template.addActionListener(g_action);
		pm_template.add(mi_template);
		bp_matTemplates = new JPanel();
		bp_templatesTop = new JPanel();
		bp_templatesBtn = new JPanel();
		btn_matTemplateSave = new JButton();
		btn_matTemplateCancel = new JButton();
		btn_matTemplateHelp = new JButton();
		lst_matTemplates = new JList();
		lbl_matTemplates = new JLabel();
		lst_wInTemplate = new JList();
		lbl_wInTemplate = new JLabel();
		bp_createWlTemplate = new JPanel();
		lbl_wlTemplateName = new JLabel();
		tf_wlTemplateName = new JTextField();
		btn_createWlTemplate = new JButton();
		bp_wlInTemplate = new JPanel();
		bp_wlRb = new JPanel();
		rb_fixedWl = new JRadioButton();
		rb_wlRange = new JRadioButton();
		bp_wlFixed = new JPanel();
		
		tf_wlAdd = new JTextField();
		lbl_wlAdd_unit = new JLabel();
		lbl_wlAdd = new JLabel();
		lst_wlAvailable = new JList();
		btn_addWl = new JButton();
		btn_removeWl = new JButton();
		lbl_wlAvailable = new JLabel();
		lbl_wlSelected = new JLabel();
		lst_wlSelected = new JList();
		btn_addSelectedWl = new JButton();
		btn_removeSelectedWl = new JButton();
		bp_wlRange = new JPanel();
		tf_wlRange_min = new JTextField();
		tf_wlRange_max = new JTextField();
		tf_wlRange_step = new JTextField();
		lbl_wlRange_unit = new JLabel();
		lbl_or = new JLabel();
		chb_allWavelengths = new JCheckBox();
		lbl_wlRange_min = new JLabel();
		lbl_wlRange_max = new JLabel();
		lbl_wlRange_step = new JLabel();
		bp_wlButton = new JPanel();
		btn_matTemplateUpdate = new JButton();
		bp_source = new JPanel();
		bp_sourceBtn = new JPanel();
		btn_sourceSave = new JButton();
		btn_sourceHelp = new JButton();
		btn_sourceCancel = new JButton();
		bp_preload = new JPanel();
		bp_preloadRb = new JPanel();
		rb_substrate = new JRadioButton();
		rb_filmstack = new JRadioButton();
		lbl_preload = new JLabel();
		tf_preload = new JTextField();
		btn_preload = new JButton();
		btn_preloadDef = new JButton();
		bp_matSource = new JPanel();
		bp_matDB = new JPanel();
		rb_matRepository = new JRadioButton();
		rb_matDB = new JRadioButton();
		lbl_matSource = new JLabel();
		tf_matSource = new JTextField();
		btn_matSource = new JButton();
		btn_matDef = new JButton();
		bp_flmSource = new JPanel();
		bp_flmDB = new JPanel();
		rb_flmRepository = new JRadioButton();
		rb_flmDB = new JRadioButton();
		lbl_flmSource = new JLabel();
		tf_flmSource = new JTextField();
		btn_flmSource = new JButton();
		btn_flmDefault = new JButton();
		bp_mesSource = new JPanel();
		lbl_mesSource = new JLabel();
		tf_mesSource = new JTextField();
		btn_mesSource = new JButton();
		bp_mesDB = new JPanel();
		rb_mesDir = new JRadioButton();
		rb_mesDB = new JRadioButton();
		btn_mesDef = new JButton();
		bp_Database = new JPanel();
		tf_dbUrl = new JTextField();
		tf_dbName = new JTextField();
		tf_dbPass = new JTextField();
		lbl_dbUrl = new JLabel();
		lbl_name = new JLabel();
		lbl_dbPass = new JLabel();
		tf_driver = new JTextField();
		lbl_driver = new JLabel();
		bp_materials = new JPanel();
		bp_matUnit = new JPanel();
		cb_wlUnit = new JComboBox();
		lbl_wlUnit = new JLabel();
		cb_optUnit = new JComboBox();
		lbl_optUnit = new JLabel();
		tf_wlAccuracy = new JTextField();
		lbl_wlAccuracy = new JLabel();
		lbl_wlAccUnit = new JLabel();
		bp_matBtn = new JPanel();
		btn_defSave = new JButton();
		btn_defHelp = new JButton();
		btn_matCancel = new JButton();
		bp_parMaterials = new JPanel();

		// The order fixes what each index means: 0 is Azzam, both for the saved convention and for
		// the azzam.gif image.
		String[] ry = {"Azzam","BIL"};
		
		cb_defRefConvention = new JComboBox(ry);
		
		// Index 0 is the half 0-180 range and index 1 the full 0-360 range, matching how
		// saveProperties2 stores the index.
		String[] dy = {"half(0-180)","full(0-360)"};
		cb_defDeltaConvention = new JComboBox(dy);
		
		lbl_imageConvention = new JLabel();
		
		tf_parMat_min = new JTextField();
		lbl_parMat_min = new JLabel();
		tf_parMat_max = new JTextField();
		tf_parMat_pts = new JTextField();
		lbl_parMat_max = new JLabel();
		lbl_parMat_pts = new JLabel();
		bp_defSimParam = new JPanel();
		lbl_defWlParam = new JLabel();
		tf_defWlParam = new JTextField();
		lbl_defAoiParam = new JLabel();
		tf_defAoiParam = new JTextField();
		lbl_defFixedTypeParam = new JLabel();
		cb_defFixedTypeParam = new JComboBox();
		lbl_defVarTypeParam = new JLabel();
		cb_defVarTypeParam = new JComboBox();
		bp_defSpecRange = new JPanel();
		lbl_defSpecMinWl = new JLabel();
		tf_defSpecMinWl = new JTextField();
		lbl_defSpecMaxWl = new JLabel();
		tf_defSpecMaxWl = new JTextField();
		lbl_defSpecPtsWl = new JLabel();
		tf_defSpecPtsWl = new JTextField();
		chb_defSpecFull = new JCheckBox();
		lbl_defSpecMinAOI = new JLabel();
		tf_defSpecMinAOI = new JTextField();
		lbl_defSpecMaxAOI = new JLabel();
		tf_defSpecMaxAOI = new JTextField();
		lbl_defSpecPtsAOI = new JLabel();
		tf_defSpecPtsAOI = new JTextField();
		bp_simulation = new JPanel();
		bp_simulBtn = new JPanel();
		btn_simulSave = new JButton();
		btn_simulHelp = new JButton();
		btn_Cancel = new JButton();
		bp_simFixedParam = new JPanel();
		cb_simFixedParam = new JComboBox();
		lbl_simFixedWl = new JLabel();
		tf_simFixedWl = new JTextField();
		lbl_simFixedAoi = new JLabel();
		tf_simFixedAoiWl = new JTextField();
		bp_simParam = new JPanel();
		lst_simParamAllList = new JList();
		lst_simParamSelList = new JList();
		btn_simParamAdd = new JButton();
		btn_simParamRemove = new JButton();
		lbl_simResWl = new JLabel();
		tf_simResWl = new JTextField();
		lbl_simResAoi = new JLabel();
		tf_simResAoi = new JTextField();
		bp_simAoiRange = new JPanel();
		tf_simAoiMin = new JTextField();
		tf_simAoiMax = new JTextField();
		tf_simAoiStep = new JTextField();
		lbl_simAoiMin = new JLabel();
		lbl_simAoiMax = new JLabel();
		lbl_simAoiStep = new JLabel();
		bp_simWlRange = new JPanel();
		tf_simWlMin = new JTextField();
		lbl_simWlMin = new JLabel();
		tf_simWlMax = new JTextField();
		tf_simWlStep = new JTextField();
		lbl_simWlMax = new JLabel();
		lbl_simWlStep = new JLabel();
		chb_simWl = new JCheckBox();
		bp_simTemplate = new JPanel();
		btn_simTemCreate = new JButton();
		btn_simTemSave = new JButton();
		btn_simTemDelete = new JButton();
		lst_simTemList = new JList();
		lbl_semTemList = new JLabel();
		lbl_simTemCrnt = new JLabel();
		lbl_simTemSelect = new JLabel();
		bp_calculation = new JPanel();
		bp_calcBtn = new JPanel();
		btn_calcSave = new JButton();
		btn_calcHelp = new JButton();
		btn_calcCancel = new JButton();
		bp_calcParam = new JPanel();
		lbl_calcSelect = new JLabel();
		cb_calcSelect = new JComboBox();
		tf_calcIter = new JTextField();
		tf_calcFit = new JTextField();
		lbl_calcIter = new JLabel();
		lbl_calcFit = new JLabel();
		bp_calcDisplay = new JPanel();
		chb_calcDisplayModel = new JCheckBox();
		chb_calcDisplayInterval = new JCheckBox();
		
		// Closing from the title bar goes through forwardWindowClosing to closeWindow, which hides
		// and disposes the dialog without saving anything.
		addWindowListener(new WindowAdapter() 
		{
		    public void windowClosing(WindowEvent e) 
		    {
		       PropertiesDialog.forwardWindowClosing(PropertiesDialog.this, e);
		    }
		 });
		
		GridBagConstraints gridBagConstraints;

		// bp_main holds two cells: the global button column at x 0 and the tab pane at x 1,
		// spanning three columns.
		GridBagLayout mainLayout = new GridBagLayout();
		bp_main.setLayout(mainLayout);
		bp_main.setBorder(new LineBorder(Color.black));
		
		// Tab positions
		tp_main.setPreferredSize(new Dimension(750,640));
		 
		// This constraint object is reused for the button panel below, where only x, width and
		// anchor change.
		gridBagConstraints = new GridBagConstraints(1,0,3,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,
																		new Insets(5,5,5,5),0,0);

		mainLayout.setConstraints(tp_main,gridBagConstraints);

		bp_main.add(tp_main);

		//buttons-panel
		
		FlowLayout buttonLayout = new FlowLayout(FlowLayout.CENTER,20,20);
			bp_buttons.setLayout(buttonLayout);
			bp_buttons.setBorder(new LineBorder(Color.black));

	        
			btn_SaveAll.setText("SaveAll");
			// SaveAll writes the whole document through saveConfiguration, CancelAll reloads it
			// through resetAllConfiguration, and Close hides the dialog without saving.
			btn_SaveAll.addActionListener(g_action);
			btn_SaveAll.setBackground(this.button_clr);
			btn_SaveAll.setFont(this.button_fnt);
			btn_SaveAll.setIcon(Handler.instance().getImage("cache.gif"));
			btn_SaveAll.setPreferredSize(new Dimension(120,27));
			btn_SaveAll.setMaximumSize(new Dimension(120,27));
			btn_SaveAll.setMinimumSize(new Dimension(120,27));
			bp_buttons.add(btn_SaveAll);
			
			btn_CancelAll.setText("CancelAll");
			btn_CancelAll.addActionListener(g_action);
			btn_CancelAll.setBackground(this.button_clr);
			btn_CancelAll.setFont(this.button_fnt);
			btn_CancelAll.setIcon(Handler.instance().getImage("Cancel_.gif"));
			btn_CancelAll.setPreferredSize(new Dimension(120,27));
			btn_CancelAll.setMaximumSize(new Dimension(120,27));
			btn_CancelAll.setMinimumSize(new Dimension(120,27));
			bp_buttons.add(btn_CancelAll);
		

			btn_CloseAll.setText("Close");
			btn_CloseAll.addActionListener(g_action);
			btn_CloseAll.setBackground(this.button_clr);
			btn_CloseAll.setFont(this.button_fnt);
			btn_CloseAll.setPreferredSize(new Dimension(120,27));
			btn_CloseAll.setMaximumSize(new Dimension(120,27));
			btn_CloseAll.setMinimumSize(new Dimension(120,27));
			bp_buttons.add(btn_CloseAll);

			// This button gets no ActionListener; it acts only through enableHelpButtons.
			btn_HelpAll.setText("Help");
			btn_HelpAll.setBackground(this.button_clr);
			btn_HelpAll.setFont(this.button_fnt);
			btn_HelpAll.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
			btn_HelpAll.setPreferredSize(new Dimension(120,27));
			btn_HelpAll.setMaximumSize(new Dimension(120,27));
			btn_HelpAll.setMinimumSize(new Dimension(120,27));
			bp_buttons.add(btn_HelpAll);
			
		// FlowLayout with gaps of 20 stacks the four 120-wide buttons inside this 140-wide column.
		bp_buttons.setPreferredSize(new Dimension(140,200));
		bp_buttons.setMaximumSize(new Dimension(140,200));
		bp_buttons.setMinimumSize(new Dimension(140,180));
		// Reuses the tab constraints, so y 0 and insets of 5 carry over, and the buttons sit at
		// the top of column 0.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		mainLayout.setConstraints(bp_buttons, gridBagConstraints);
        bp_main.add(bp_buttons);
        
        //Measurement Template Panel
        	GridBagLayout measLayout = new GridBagLayout();
		bp_meas.setLayout(measLayout);
		
		bp_meas.setBorder(LineBorder.createGrayLineBorder());

	 		//Measurement Parameters
	 		GridBagLayout specLayout = new GridBagLayout();
			bp_specParam.setLayout(specLayout);
			bp_specParam.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Spectrum Parameters",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.TOP,new Font("Dialog",Font.PLAIN,11),Color.black));

		//Fixed Variables-Panel
			GridBagLayout fixedVarLayout = new GridBagLayout();
			bp_fixedVar.setLayout(fixedVarLayout);
			bp_fixedVar.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Fixed Variable ",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
		
			//lable fixed Variable
			lbl_fixedName.setText("Variable Type");
			lbl_fixedName.setForeground(Color.black);
			lbl_fixedName.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_fixedName.setPreferredSize(new Dimension(130,20));
			// Fixed-variable grid: the label in row 0 spans two columns, the combo is in row 1,
			// the value label in row 2, and the value field and unit share row 3 in columns 0 and
			// 1.
			gridBagConstraints = new GridBagConstraints(0,0,2,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			fixedVarLayout.setConstraints(lbl_fixedName,gridBagConstraints);
			bp_fixedVar.add(lbl_fixedName);
		
			//combobox fixed Variable
			cb_fixedValue.addActionListener(g_action);
			cb_fixedValue.setPreferredSize(new Dimension(160,26));
			// Only the row and insets change; x 0, width 2 and the centered anchor carry over from
			// the label.
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,20,5,20);
			fixedVarLayout.setConstraints(cb_fixedValue,gridBagConstraints);
			bp_fixedVar.add(cb_fixedValue);

			//lable fixed Variable Value
			lbl_fixedValue.setText("Value");
			lbl_fixedValue.setForeground(Color.black);
			lbl_fixedValue.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_fixedValue.setPreferredSize(new Dimension(70,17));
			gridBagConstraints.gridy = 2;
			gridBagConstraints.gridwidth = 1;
			fixedVarLayout.setConstraints(lbl_fixedValue,gridBagConstraints);
			bp_fixedVar.add(lbl_fixedValue);

			//textfield fixed Variable Value
			tf_fixedValue.setPreferredSize(new Dimension(90,21));
			tf_fixedValue.setMinimumSize(new Dimension(90,21));
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5,20,5,5);
			fixedVarLayout.setConstraints(tf_fixedValue,gridBagConstraints);
			bp_fixedVar.add(tf_fixedValue);

			//lable fixed Variable Unit
			lbl_fixedUnit.setText("unit");
			lbl_fixedUnit.setForeground(Color.black);
			lbl_fixedUnit.setBackground(Color.lightGray);
			lbl_fixedUnit.setPreferredSize(new Dimension(50,17));
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5,5,5,20);
			fixedVarLayout.setConstraints(lbl_fixedUnit,gridBagConstraints);
			bp_fixedVar.add(lbl_fixedUnit);

			bp_fixedVar.setPreferredSize(new Dimension(250,160));
		    // Inside the spectrum panel: buttons at (0,0), the new-spectrum box at (0,1), the
		    // spectrum variable at (1,0) spanning two columns, the fixed variable at (1,1) and the
		    // measured parameter at (2,1).
		    gridBagConstraints = new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
		    	specLayout.setConstraints(bp_fixedVar, gridBagConstraints);

			bp_specParam.add(bp_fixedVar);

		//Spectrum Button-Panel
			GridBagLayout spectrumBtnsLayout = new GridBagLayout();
			bp_specBtns.setLayout(spectrumBtnsLayout);
			bp_specBtns.setBorder(LineBorder.createGrayLineBorder());
			
			//button add spectrum
			btn_addSpec.setText("Add Spec");
			btn_addSpec.addActionListener(g_action);
			btn_addSpec.setBackground(this.button_clr);
			btn_addSpec.setFont(this.button_fnt);
			btn_addSpec.setIcon(Handler.instance().getImage("2up.gif"));
			btn_addSpec.setPreferredSize(new Dimension(130,27));
			btn_addSpec.setMinimumSize(new Dimension(130,27));
			btn_addSpec.setMaximumSize(new Dimension(130,27));
			// Button column: Add, Update and Remove stacked in rows 0 to 2, with larger insets at
			// the top and bottom ends.
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(15,20,5,20),0,0);
			spectrumBtnsLayout.setConstraints(btn_addSpec,gridBagConstraints);
			bp_specBtns.add(btn_addSpec);

			//button update spectrum
			btn_updateSpec.setText("Update Spec");
			btn_updateSpec.addActionListener(g_action);
			btn_updateSpec.setBackground(this.button_clr);
			btn_updateSpec.setFont(this.button_fnt);
			btn_updateSpec.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
			btn_updateSpec.setIcon(Handler.instance().getImage("2right.gif"));
			btn_updateSpec.setPreferredSize(new Dimension(130,27));
			btn_updateSpec.setMinimumSize(new Dimension(130,27));
			btn_updateSpec.setMaximumSize(new Dimension(130,27));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,20,5,20);
			spectrumBtnsLayout.setConstraints(btn_updateSpec,gridBagConstraints);
			bp_specBtns.add(btn_updateSpec);

			//button remove spectrum			
			btn_removeSpec.setText("Remove Spec");
			btn_removeSpec.addActionListener(g_action);
			btn_removeSpec.setBackground(this.button_clr);
			btn_removeSpec.setFont(this.button_fnt);
			btn_removeSpec.setIcon(Handler.instance().getImage("2left.gif"));
			btn_removeSpec.setPreferredSize(new Dimension(130,27));
			btn_removeSpec.setMinimumSize(new Dimension(130,27));
			btn_removeSpec.setMaximumSize(new Dimension(130,27));
			gridBagConstraints.gridy = 2;
			gridBagConstraints.insets = new Insets(5,20,20,20);
			spectrumBtnsLayout.setConstraints(btn_removeSpec,gridBagConstraints);
			bp_specBtns.add(btn_removeSpec);

			// Same preferred size as the new-spectrum box below it, so the two boxes line up in
			// column 0.
			bp_specBtns.setPreferredSize(new Dimension(160,180));
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.insets = new Insets(5,5,5,5);
			specLayout.setConstraints(bp_specBtns, gridBagConstraints);

			bp_specParam.add(bp_specBtns);

		//Create Spectrum-Panel
			GridBagLayout insLayout = new GridBagLayout();
			bp_specCreate.setLayout(insLayout);
			bp_specCreate.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"New Spectrum",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.TOP,new Font("Dialog",Font.PLAIN,11),Color.black));
			bp_specCreate.setPreferredSize(new Dimension(160,180));
			
			//lable create Spectrum
			lbl_specCreate.setText("Spectrum Name");
			lbl_specCreate.setForeground(Color.black);
			lbl_specCreate.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_specCreate.setPreferredSize(new Dimension(140,17));
			// New-spectrum box: name label, text field and Create button in rows 0 to 2; Create
			// runs createSpectrum.
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(20,10,5,10),0,0);
			insLayout.setConstraints(lbl_specCreate,gridBagConstraints);
			bp_specCreate.add(lbl_specCreate);
			
			//textfield create Spectrum
			tf_specCreate.setPreferredSize(new Dimension(120,21));
			tf_specCreate.setMinimumSize(new Dimension(120,21));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.NORTH;
			gridBagConstraints.insets = new Insets(0,10,5,10);
			insLayout.setConstraints(tf_specCreate,gridBagConstraints);
			bp_specCreate.add(tf_specCreate);

			//button create Spectrum
			btn_specCreate.setText("Create");
			btn_specCreate.addActionListener(g_action);
			btn_specCreate.setPreferredSize(new Dimension(120,27));
			btn_specCreate.setMinimumSize(new Dimension(120,27));
			btn_specCreate.setBackground(this.button_clr);
			btn_specCreate.setFont(this.button_fnt);
			btn_specCreate.setIcon(Handler.instance().getImage("new3.gif"));
			gridBagConstraints.insets = new Insets(5,10,20,10);
			gridBagConstraints.gridy = 2;
			insLayout.setConstraints(btn_specCreate,gridBagConstraints);
			bp_specCreate.add(btn_specCreate);

			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.insets = new Insets(5,5,5,5);
			specLayout.setConstraints(bp_specCreate, gridBagConstraints);
			bp_specParam.add(bp_specCreate);
			
		//Spectral Variables-Panel
			GridBagLayout specVarLayout = new GridBagLayout();
			bp_specVar.setLayout(specVarLayout);
			bp_specVar.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Spectrum Variable",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			// Spectrum-variable grid: combo and labels in rows 0 and 1, and the number of points
			// below the minimum in column 1.
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			
			//lable Spectral Variable
			lbl_varName.setText("Variable Type");
			lbl_varName.setForeground(Color.black);
			lbl_varName.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_varName.setPreferredSize(new Dimension(110,17));
			specVarLayout.setConstraints(lbl_varName,gridBagConstraints);
			bp_specVar.add(lbl_varName);
		
			//combobox Spectral Variable
			cb_specVar.addActionListener(g_action);
			cb_specVar.setPreferredSize(new Dimension(140,26));
			gridBagConstraints.gridy = 1;
			specVarLayout.setConstraints(cb_specVar,gridBagConstraints);
			bp_specVar.add(cb_specVar);
			
			//lable Spectral Variable Minimum Value
			lbl_minValue.setText("Min. Value");
			lbl_minValue.setForeground(Color.black);
			lbl_minValue.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_minValue.setPreferredSize(new Dimension(80,17));
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 1;
			specVarLayout.setConstraints(lbl_minValue,gridBagConstraints);
			bp_specVar.add(lbl_minValue);
		
			//textfield Spectral Variable Minimum Value
			tf_minValue.addActionListener(g_action);
			tf_minValue.setPreferredSize(new Dimension(140,26));
			tf_minValue.setMinimumSize(new Dimension(140,26));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridx = 1;
			specVarLayout.setConstraints(tf_minValue,gridBagConstraints);
			bp_specVar.add(tf_minValue);

			//lable Spectral Variable Maximun Value
			lbl_maxValue.setText("Max. Value");
			lbl_maxValue.setForeground(Color.black);
			lbl_maxValue.setPreferredSize(new Dimension(80,17));
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 2;
			specVarLayout.setConstraints(lbl_maxValue,gridBagConstraints);
			bp_specVar.add(lbl_maxValue);

			//textfield Spectral Variable Maximum Value
			tf_maxValue.setPreferredSize(new Dimension(80,26));
			tf_maxValue.setMinimumSize(new Dimension(80,26));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridx = 2;
			specVarLayout.setConstraints(tf_maxValue,gridBagConstraints);
			bp_specVar.add(tf_maxValue);
		
			//lable Spectral Variable Unit
			lbl_varUnit.setText("unit");
			lbl_varUnit.setForeground(Color.black);
			lbl_varUnit.setPreferredSize(new Dimension(40,17));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridx = 3;
			specVarLayout.setConstraints(lbl_varUnit,gridBagConstraints);
			bp_specVar.add(lbl_varUnit);
			
			//lable Spectral Variable Number Points
			lbl_numPts.setText("Num. Points");
			lbl_numPts.setForeground(Color.black);
			lbl_numPts.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			lbl_numPts.setPreferredSize(new Dimension(80,17));
			gridBagConstraints.gridy = 2;
			gridBagConstraints.gridx = 1;
			specVarLayout.setConstraints(lbl_numPts,gridBagConstraints);
			bp_specVar.add(lbl_numPts);
		
			//textfield Spectral Variable Number Points
			tf_numPoints.setPreferredSize(new Dimension(80,26));
			tf_numPoints.setMinimumSize(new Dimension(80,26));
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridx = 1;
			specVarLayout.setConstraints(tf_numPoints,gridBagConstraints);
			bp_specVar.add(tf_numPoints);

			bp_specVar.setPreferredSize(new Dimension(480,140));
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = 2;
			specLayout.setConstraints(bp_specVar, gridBagConstraints);
			bp_specParam.add(bp_specVar);

		//Measured Parameters-Panel		
			GridBagLayout errorLayout = new GridBagLayout();
			bp_error.setLayout(errorLayout);
			bp_error.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Measured Parameter",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			// Measured-parameter grid, shaped like the fixed-variable panel: label and combo span
			// two columns, and the error field and unit share row 3.
			gridBagConstraints = new GridBagConstraints(0,0,2,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,
														new Insets(5,5,5,5),0,0);
			
			//lable Measured Parameter Type
			lbl_paramType.setText("Parameter Type");
			lbl_paramType.setForeground(Color.black);
			lbl_paramType.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_paramType.setPreferredSize(new Dimension(120,17));
			errorLayout.setConstraints(lbl_paramType,gridBagConstraints);
			bp_error.add(lbl_paramType);

			//Paramtype Active			
			setParamTypeListening(true);

 			//combobox Measured Parameter Type
			cp_paramType.addActionListener(g_action);
			cp_paramType.setPreferredSize(new Dimension(130,26));
			cp_paramType.setMinimumSize(new Dimension(130,26));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,20,5,20);
			errorLayout.setConstraints(cp_paramType,gridBagConstraints);
			bp_error.add(cp_paramType);
		  
			//label avg repeatability
			lbl_error.setText("Avg. Repeatability");
			lbl_error.setForeground(Color.black);
			lbl_error.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_error.setPreferredSize(new Dimension(130,17));
			gridBagConstraints.gridy = 2;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5,20,5,20);
			errorLayout.setConstraints(lbl_error,gridBagConstraints);
			bp_error.add(lbl_error);

			//texfield avg repeatability
			tf_error.setPreferredSize(new Dimension(90,21));
			tf_error.setMinimumSize(new Dimension(90,21));
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5,20,10,5);
			errorLayout.setConstraints(tf_error,gridBagConstraints);
			bp_error.add(tf_error);
		
			//lable paramater unit
			lbl_parUnit.setText("unit");
			lbl_parUnit.setForeground(Color.black);
			lbl_parUnit.setPreferredSize(new Dimension(30,17));
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.insets = new Insets(5,5,10,20);
			errorLayout.setConstraints(lbl_parUnit,gridBagConstraints);
			bp_error.add(lbl_parUnit);

			// Anchored east in column 2 of the spectrum panel, beside the fixed-variable box.
			bp_error.setPreferredSize(new Dimension(230,160));
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(5,5,5,5);
			specLayout.setConstraints(bp_error, gridBagConstraints);

			bp_specParam.add(bp_error);

			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			bp_specParam.setPreferredSize(new Dimension(710,340));
			// bp_meas stacks the template panel in row 0 and the spectrum parameters in row 1.
			gridBagConstraints = new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			measLayout.setConstraints(bp_specParam, gridBagConstraints);

		bp_meas.add(bp_specParam);
			
	    //Templates-Panel
	 	GridBagLayout tempLayout = new GridBagLayout();
		bp_template.setLayout(tempLayout);
		bp_template.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Templates",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.TOP,new Font("Dialog",Font.PLAIN,11),Color.black));

			//Template-Button Panel
			GridBagLayout tempBtnsLayout = new GridBagLayout();
			bp_templateBtn.setLayout(tempBtnsLayout);
			bp_templateBtn.setBorder(LineBorder.createGrayLineBorder());
			
			//Button save Template
			btn_mesTemplateSave.setText("Save");
			btn_mesTemplateSave.addActionListener(g_action);
			btn_mesTemplateSave.setBackground(this.button_clr);
			btn_mesTemplateSave.setFont(this.button_fnt);
			btn_mesTemplateSave.setIcon(Handler.instance().getImage("cache.gif"));
			btn_mesTemplateSave.setPreferredSize(new Dimension(120,27));
			btn_mesTemplateSave.setMinimumSize(new Dimension(120,27));
			btn_mesTemplateSave.setMaximumSize(new Dimension(120,27));
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.insets = new Insets(10,20,5,20);
			tempBtnsLayout.setConstraints(btn_mesTemplateSave,gridBagConstraints);
			bp_templateBtn.add(btn_mesTemplateSave);

			//Button cancel
			btn_mesTemplateCancel.setText("Cancel");	
			btn_mesTemplateCancel.addActionListener(g_action);
			btn_mesTemplateCancel.setBackground(this.button_clr);
			btn_mesTemplateCancel.setFont(this.button_fnt);
			btn_mesTemplateCancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
			btn_mesTemplateCancel.setPreferredSize(new Dimension(120,27));
			btn_mesTemplateCancel.setMinimumSize(new Dimension(120,27));
			btn_mesTemplateCancel.setMaximumSize(new Dimension(120,27));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,20,5,20);
			tempBtnsLayout.setConstraints(btn_mesTemplateCancel,gridBagConstraints);
			bp_templateBtn.add(btn_mesTemplateCancel);
		
			//button help
			btn_mesTemplateHelp.setText("Help");
			btn_mesTemplateHelp.setBackground(this.button_clr);
			btn_mesTemplateHelp.setFont(this.button_fnt);
			btn_mesTemplateHelp.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
			btn_mesTemplateHelp.setPreferredSize(new Dimension(120,27));
			btn_mesTemplateHelp.setMinimumSize(new Dimension(120,27));
			btn_mesTemplateHelp.setMaximumSize(new Dimension(120,27));
			gridBagConstraints.gridy = 2;
			gridBagConstraints.insets = new Insets(5,20,10,20);
			tempBtnsLayout.setConstraints(btn_mesTemplateHelp,gridBagConstraints);
			bp_templateBtn.add(btn_mesTemplateHelp);
		
			bp_templateBtn.setPreferredSize(new Dimension(150,160));
			bp_templateBtn.setMinimumSize(new Dimension(150,140));
			// Template panel columns: buttons at 0, template list at 1, spectra list at 2 and the
			// new-template box at 3, with headings in row 0.
			gridBagConstraints = new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			tempLayout.setConstraints(bp_templateBtn, gridBagConstraints);

			bp_template.add(bp_templateBtn);
		
			//Templates-Panel
			lbl_templates.setText("Measurement Templates");
			lbl_templates.setForeground(Color.black);
			lbl_templates.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_templates.setHorizontalTextPosition(SwingConstants.CENTER);
			lbl_templates.setPreferredSize(new Dimension(150,30));
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 0;
			tempLayout.setConstraints(lbl_templates,gridBagConstraints);
			bp_template.add(lbl_templates);
			
			lst_templates.setBorder(new LineBorder(Color.black));
			
			// A press loads the spectra or opens the popup through forwardTemplateSelected; a
			// release hides the popup unless it counts as a right-button release.
			lst_templates.addMouseListener(new MouseAdapter() 
			{
				public void mousePressed(MouseEvent evt) 
				{
					PropertiesDialog.forwardTemplateSelected(PropertiesDialog.this, evt);
				}
				
				public void mouseReleased(MouseEvent evt)
				{
					// getModifiers must equal BUTTON3_MASK exactly, so a right-button release with
					// Shift or Ctrl held also hides the popup.
					if (evt.getModifiers() != InputEvent.BUTTON3_MASK)
						PropertiesDialog.getTemplatePopupMenu(PropertiesDialog.this).setVisible(false);
				}
			});
			
			JScrollPane scroller = new JScrollPane();
			scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			scroller.setPreferredSize(new Dimension(140,160));
			// The list scroller keeps a fixed 140-wide box, so long template names scroll
			// horizontally instead of widening the panel.
			scroller.setMinimumSize(new Dimension(140,140));
			scroller.setMaximumSize(new Dimension(140,160));
			
			scroller.setViewportView(lst_templates);
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			tempLayout.setConstraints(scroller,gridBagConstraints);

			bp_template.add(scroller);

			//Spectra in Template-Panel 
			lbl_specs.setText("Spectra in Template");
			lbl_specs.setForeground(Color.black);
			lbl_specs.setPreferredSize(new Dimension(130,30));
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 0;
			tempLayout.setConstraints(lbl_specs,gridBagConstraints);
			bp_template.add(lbl_specs);

			// A press on a spectrum name shows that spectrum through forwardShowSpectrum.
			lst_specs.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent evt)
				{
					PropertiesDialog.forwardShowSpectrum(PropertiesDialog.this, evt);
				}
			});

			JScrollPane scroller1 = new JScrollPane();
			scroller1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			scroller1.setPreferredSize(new Dimension(140,160));
			scroller1.setMinimumSize(new Dimension(140,140));
			scroller1.setMaximumSize(new Dimension(140,160));

		    scroller1.setViewportView(lst_specs);
		    scroller1.setViewportBorder(new LineBorder(Color.black));

			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 1;
			tempLayout.setConstraints(scroller1,gridBagConstraints);
		
			bp_template.add(scroller1);

			GridBagLayout crTemLayout = new GridBagLayout();
			bp_create.setLayout(crTemLayout);
			bp_create.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"New Template",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			//create Template-Panel
			lbl_templateName.setText("Template Name");
			lbl_templateName.setForeground(Color.black);
			lbl_templateName.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_templateName.setPreferredSize(new Dimension(140,17));
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.insets = new Insets(5,5,5,5);
			crTemLayout.setConstraints(lbl_templateName,gridBagConstraints);
			bp_create.add(lbl_templateName);
		
			tf_templateName.setPreferredSize(new Dimension(120,21));
			tf_templateName.setMinimumSize(new Dimension(120,21));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.NORTH;
			crTemLayout.setConstraints(tf_templateName,gridBagConstraints);
			bp_create.add(tf_templateName);

			//button create
			btn_create.setText("Create");
			btn_create.addActionListener(g_action);
			btn_create.setPreferredSize(new Dimension(120,27));
			btn_create.setMinimumSize(new Dimension(120,27));
			btn_create.setBackground(this.button_clr);	
			btn_create.setFont(this.button_fnt);
			btn_create.setIcon(Handler.instance().getImage("new3.gif"));
			gridBagConstraints.gridy = 2;
			crTemLayout.setConstraints(btn_create,gridBagConstraints);
			bp_create.add(btn_create);
			
			bp_create.setPreferredSize(new Dimension(140,160));
			bp_create.setMinimumSize(new Dimension(140,140));
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.gridx = 3;
			gridBagConstraints.gridy = 1;
			tempLayout.setConstraints(bp_create,gridBagConstraints);
			bp_template.add(bp_create);
		
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			measLayout.setConstraints(bp_template, gridBagConstraints);
			bp_template.setPreferredSize(new Dimension(700,220));
			
		bp_meas.add(bp_template);
    	
        // The order of addTab sets the tab index: Measurement Templates is tab 0.
        tp_main.addTab("Measurement Templates",bp_meas);
        
        //Material Template
        gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
	    GridBagLayout matTempLayout = new GridBagLayout();
	    
		bp_matTemplates.setLayout(matTempLayout);
		bp_matTemplates.setBorder(new LineBorder(Color.black));

			//Template-Panel
			GridBagLayout tempLayout1 = new GridBagLayout();
			bp_templatesTop.setLayout(tempLayout1);
			bp_templatesTop.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Templates",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
			
				//Template-Button Panel
				GridBagLayout tempBtnsLayout1 = new GridBagLayout();
				bp_templatesBtn.setLayout(tempBtnsLayout1);
				bp_templatesBtn.setBorder(LineBorder.createGrayLineBorder());

				//Button save Template
				btn_matTemplateSave.setText("Save");
				btn_matTemplateSave.addActionListener(g_action);
				btn_matTemplateSave.setBackground(this.button_clr);	
				btn_matTemplateSave.setFont(this.button_fnt);
				btn_matTemplateSave.setIcon(Handler.instance().getImage("cache.gif"));
				btn_matTemplateSave.setPreferredSize(new Dimension(120,27));
				btn_matTemplateSave.setMinimumSize(new Dimension(120,27));
				btn_matTemplateSave.setMaximumSize(new Dimension(120,27));
				// Material template buttons: Save moves cache 20 into the document, and Cancel
				// discards that cache.
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,20,5,20),0,0);
				tempBtnsLayout1.setConstraints(btn_matTemplateSave,gridBagConstraints);
				bp_templatesBtn.add(btn_matTemplateSave);

				//Button cancel
				btn_matTemplateCancel.setText("Cancel");	
				btn_matTemplateCancel.addActionListener(g_action);
				btn_matTemplateCancel.setBackground(this.button_clr);	
				btn_matTemplateCancel.setFont(this.button_fnt);
				btn_matTemplateCancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
				btn_matTemplateCancel.setPreferredSize(new Dimension(120,27));
				btn_matTemplateCancel.setMinimumSize(new Dimension(120,27));
				btn_matTemplateCancel.setMaximumSize(new Dimension(120,27));
				gridBagConstraints.gridy = 1;
				gridBagConstraints.insets = new Insets(5,20,5,20);
				tempBtnsLayout1.setConstraints(btn_matTemplateCancel,gridBagConstraints);
				bp_templatesBtn.add(btn_matTemplateCancel);
			
				//Button help
				btn_matTemplateHelp.setText("Help");
				btn_matTemplateHelp.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
				btn_matTemplateHelp.setBackground(this.button_clr);	
				btn_matTemplateHelp.setFont(this.button_fnt);
				btn_matTemplateHelp.setPreferredSize(new Dimension(120,27));
				btn_matTemplateHelp.setMinimumSize(new Dimension(120,27));
				btn_matTemplateHelp.setMaximumSize(new Dimension(120,27));
				gridBagConstraints.gridy = 2;
				gridBagConstraints.insets = new Insets(5,20,10,20);
				tempBtnsLayout1.setConstraints(btn_matTemplateHelp,gridBagConstraints);
				bp_templatesBtn.add(btn_matTemplateHelp);
			
				bp_templatesBtn.setPreferredSize(new Dimension(150,160));
				bp_templatesBtn.setMinimumSize(new Dimension(150,140));
				gridBagConstraints = new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
				tempLayout1.setConstraints(bp_templatesBtn, gridBagConstraints);

				bp_templatesTop.add(bp_templatesBtn);

			// templates
			lbl_matTemplates.setText("Templates");
			lbl_matTemplates.setForeground(Color.black);
			lbl_matTemplates.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_matTemplates.setPreferredSize(new Dimension(150,30));
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 0;
			tempLayout1.setConstraints(lbl_matTemplates,gridBagConstraints);
			bp_templatesTop.add(lbl_matTemplates);
			
			// Presses are ignored; a full click is delivered after the release, so the list
			// selection has already changed when the template loads.
			lst_matTemplates.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent evt)
				{
					ignoreMousePress(evt);
				}
				
				public void mouseClicked(MouseEvent evt)
				{
					PropertiesDialog.forwardLoadMaterialTemplate(PropertiesDialog.this, evt);
				}
			});

			JScrollPane scroller2 = new JScrollPane();
			scroller2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			scroller2.setPreferredSize(new Dimension(140,160));
			scroller2.setMinimumSize(new Dimension(140,140));
			scroller2.setMaximumSize(new Dimension(140,160));
			
		    scroller2.setViewportView(lst_matTemplates);

			scroller2.setViewportBorder(new LineBorder(Color.black));
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			tempLayout1.setConstraints(scroller2,gridBagConstraints);
			bp_templatesTop.add(scroller2);
			
		    lbl_wInTemplate.setText("Wavelengths In Template");
			lbl_wInTemplate.setForeground(Color.black);
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 0;
		    tempLayout1.setConstraints(lbl_wInTemplate,gridBagConstraints);
		    bp_templatesTop.add(lbl_wInTemplate);

		    // Clicks on the template summary do nothing; only code fills this list.
		    lst_wInTemplate.addMouseListener(new MouseAdapter()
			{
		    	public void mouseClicked(java.awt.event.MouseEvent evt) 
				{
		    		ignoreMouseClick(evt);
				}
			});
		    
		    JScrollPane scroller3 = new JScrollPane();
			scroller3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller3.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			scroller3.setPreferredSize(new Dimension(140,160));
			scroller3.setMinimumSize(new Dimension(140,140));
			scroller3.setMaximumSize(new Dimension(140,160));

		    scroller3.setViewportView(lst_wInTemplate);
		   	scroller3.setViewportBorder(new LineBorder(Color.black));
		   	gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 1;
		    tempLayout1.setConstraints(scroller3,gridBagConstraints);
		    bp_templatesTop.add(scroller3);
		    
			GridBagLayout crTemLayout1 = new GridBagLayout();
			bp_createWlTemplate.setLayout(crTemLayout1);
			bp_createWlTemplate.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"New Template",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			// create template
			lbl_wlTemplateName.setText("Template Name");
			lbl_wlTemplateName.setForeground(Color.black);
			lbl_wlTemplateName.setPreferredSize(new Dimension(140,17));
		    gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
		    crTemLayout1.setConstraints(lbl_wlTemplateName,gridBagConstraints);
			bp_createWlTemplate.add(lbl_wlTemplateName);
		
			tf_wlTemplateName.setPreferredSize(new Dimension(120,21));
			tf_wlTemplateName.setMinimumSize(new Dimension(120,21));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.NORTH;
			crTemLayout1.setConstraints(tf_wlTemplateName,gridBagConstraints);
			bp_createWlTemplate.add(tf_wlTemplateName);
			
			
			btn_createWlTemplate.setText("Create ");
			btn_createWlTemplate.addActionListener(g_action);
			btn_createWlTemplate.setPreferredSize(new Dimension(120,27));
			btn_createWlTemplate.setMinimumSize(new Dimension(120,27));
			btn_createWlTemplate.setBackground(this.button_clr);	
			btn_createWlTemplate.setFont(this.button_fnt);
			btn_createWlTemplate.setIcon(Handler.instance().getImage("new3.gif"));
			gridBagConstraints.gridy = 2;
			crTemLayout1.setConstraints(btn_createWlTemplate,gridBagConstraints);
			bp_createWlTemplate.add(btn_createWlTemplate);
			
			bp_createWlTemplate.setPreferredSize(new Dimension(140,160));
			bp_createWlTemplate.setMinimumSize(new Dimension(140,140));
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.gridx = 3;
			gridBagConstraints.gridy = 1;
			tempLayout1.setConstraints(bp_createWlTemplate,gridBagConstraints);
			bp_templatesTop.add(bp_createWlTemplate);
			
			
		    bp_templatesTop.setPreferredSize(new Dimension(700,220));
		    gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
		    matTempLayout.setConstraints(bp_templatesTop, gridBagConstraints);
		    bp_matTemplates.add(bp_templatesTop);

		    GridBagLayout matTempLayout1 = new GridBagLayout();
			// Wavelength panel grid: the Update button at (0,0), the fixed-wavelength box at (0,1)
			// two rows high, the radio pair at (1,1) and the range box at (1,2).
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			bp_wlInTemplate.setLayout(matTempLayout1);
			bp_wlInTemplate.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Wavelengths In Template",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

				//button-Panel
		    GridBagLayout wlBtnLayout = new GridBagLayout();
		    bp_wlButton.setLayout(wlBtnLayout);
		    bp_wlButton.setBorder(LineBorder.createGrayLineBorder());
						
			//button aktualisieren
	    	btn_matTemplateUpdate.setText("Update Template");
			btn_matTemplateUpdate.addActionListener(g_action);
			btn_matTemplateUpdate.setPreferredSize(new Dimension(150,27));
			btn_matTemplateUpdate.setMaximumSize(new Dimension(150,27));
	    	btn_matTemplateUpdate.setBackground(this.button_clr);
			btn_matTemplateUpdate.setFont(this.button_fnt);
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,10,10),0,0);
	    	wlBtnLayout.setConstraints(btn_matTemplateUpdate,gridBagConstraints);
	    	bp_wlButton.add(btn_matTemplateUpdate);
	    	
	    	bp_wlButton.setPreferredSize(new Dimension(210,70));
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(5,5,5,5);
			matTempLayout1.setConstraints(bp_wlButton,gridBagConstraints);
			bp_wlInTemplate.add(bp_wlButton);

			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			//radio-button Fixed Wavelengths oder Lamda Range
		    GridBagLayout rbLayout = new GridBagLayout();
		    bp_wlRb.setLayout(rbLayout);
		    bp_wlRb.setBorder(LineBorder.createGrayLineBorder());

			// Fixed mode is the default, matching the enabled selected-wavelength list.
			rb_fixedWl.setSelected(true);
	    	rb_fixedWl.setText("Fixed Wavelengths");
	    	bg_wlRange.add(rb_fixedWl);
	    	rb_fixedWl.addActionListener(g_action);
	    	gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,5,10,5),0,0);
	    	rbLayout.setConstraints(rb_fixedWl,gridBagConstraints);
			bp_wlRb.add(rb_fixedWl);
			
			rb_wlRange.setText("Wavelength Range");
	    	rb_wlRange.addActionListener(g_action);
	    	bg_wlRange.add(rb_wlRange);
	    	gridBagConstraints.gridx = 1;
			gridBagConstraints.insets = new Insets(10,5,10,5);
	    	rbLayout.setConstraints(rb_wlRange, gridBagConstraints);
			bp_wlRb.add(rb_wlRange);
			
			bp_wlRb.setPreferredSize(new Dimension(300,70));
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(15,5,5,5);
			matTempLayout1.setConstraints(bp_wlRb,gridBagConstraints);
			bp_wlInTemplate.add(bp_wlRb);
			gridBagConstraints.insets = new Insets(5,5,5,5);
			// Panel Fixed Wavelengths
			GridBagLayout fwlLayout = new GridBagLayout();
			bp_wlFixed.setLayout(fwlLayout);
			bp_wlFixed.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Fixed Wavelengths",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
			
			    JPanel fixedPanelLeft = new JPanel();
			   		fixedPanelLeft.setPreferredSize(new Dimension(140,100));
			   		GridBagLayout fixedLayoutLeft = new GridBagLayout();
			   		fixedPanelLeft.setLayout(fixedLayoutLeft);
			   		// Two constraint objects: gridBagConstraints1 places items inside the left
			   		// sub-panel, and gridBagConstraints2 places the sub-panels in bp_wlFixed.
			   		GridBagConstraints gridBagConstraints1 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			   		GridBagConstraints gridBagConstraints2 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			   		
			   		//lable add_wavelength
			   		lbl_wlAdd.setText("New Wavelength");
			   		lbl_wlAdd.setForeground(Color.black);
			   		lbl_wlAdd.setHorizontalAlignment(SwingConstants.CENTER);
			   		lbl_wlAdd.setPreferredSize(new Dimension(120,17));
			   		gridBagConstraints1.gridx = 0;
			   		gridBagConstraints1.gridy = 0;
			   		gridBagConstraints1.gridwidth = 2;
			   		fixedLayoutLeft.setConstraints(lbl_wlAdd,gridBagConstraints1);
			   		fixedPanelLeft.add(lbl_wlAdd);
			   	
			   		tf_wlAdd.setPreferredSize(new Dimension(120,21));
	        		tf_wlAdd.setMinimumSize(new Dimension(120,21));
			   		// Input method events arrive only for text composed through an input method;
			   		// ordinary typing is handled by the caret listener below.
			   		tf_wlAdd.addInputMethodListener(new InputMethodListener()
			   		{
			   			public void inputMethodTextChanged (InputMethodEvent evt)
			   			{
			   				enableAddWlButton(evt);
			   			}
    					public void caretPositionChanged (InputMethodEvent evt) {}
			   		});
			   		// The caret moves on every insert or delete, so the add button follows whether
			   		// the field is empty.
			   		tf_wlAdd.addCaretListener(new CaretListener() 
			   		{
	        			public void caretUpdate(CaretEvent evt) 
	        			{
	        				updateAddWlButton(evt);
	        			}
	    			});
			   		gridBagConstraints1.gridx = 0;
			   		gridBagConstraints1.gridy = 1;
			   		gridBagConstraints1.gridwidth = 2;
			   		fixedLayoutLeft.setConstraints(tf_wlAdd,gridBagConstraints1);
			   		fixedPanelLeft.add(tf_wlAdd);
			   		
			   		//lable add_wavelength Unit
			   		lbl_wlAdd_unit.setText("nm");
			   		lbl_wlAdd_unit.setForeground(Color.black);
			   		lbl_wlAdd_unit.setPreferredSize(new Dimension(21,21));
			   		gridBagConstraints1.gridx = 2;
			   		gridBagConstraints1.gridy = 1;
			   		gridBagConstraints1.gridwidth = 1;
			   		fixedLayoutLeft.setConstraints(lbl_wlAdd_unit,gridBagConstraints1);
			   		fixedPanelLeft.add(lbl_wlAdd_unit);
			   		
			   		// Button add_wavelength
			   		btn_addWl.addActionListener(g_action);
			   		btn_addWl.setPreferredSize(new Dimension(30,27));
			   		btn_addWl.setMaximumSize(new Dimension(30,27));
			   		btn_addWl.setMinimumSize(new Dimension(30,27));
			   		btn_addWl.setBackground(this.button_clr);
			   		btn_addWl.setFont(this.button_fnt);
			   		// Add pushes the typed wavelength into the available list, and remove drops
			   		// the selected available entry.
			   		btn_addWl.setIcon(Handler.instance().getImage("2down.gif"));
			   		gridBagConstraints1.gridx = 0;
			   		gridBagConstraints1.gridy = 2;
			   		gridBagConstraints1.gridwidth = 1;
			   		gridBagConstraints1.anchor = GridBagConstraints.EAST;
			   		gridBagConstraints1.insets = new Insets(5,30,5,5);
			   		fixedLayoutLeft.setConstraints(btn_addWl,gridBagConstraints1);
			   		fixedPanelLeft.add(btn_addWl);
			   		
				    //Button remove_wavelength
			   		btn_removeWl.addActionListener(g_action);
			   		btn_removeWl.setPreferredSize(new Dimension(30,27));
			   		btn_removeWl.setMaximumSize(new Dimension(30,27));
			   		btn_removeWl.setMinimumSize(new Dimension(30,27));
			   		btn_removeWl.setBackground(this.button_clr);
			   		btn_removeWl.setFont(this.button_fnt);
			   		btn_removeWl.setIcon(Handler.instance().getImage("2up.gif"));
			   		gridBagConstraints1.gridx = 1;
			   		gridBagConstraints1.gridy = 2;
			   		gridBagConstraints1.gridwidth = 1;
			   		gridBagConstraints1.anchor = GridBagConstraints.WEST;
			   		gridBagConstraints1.insets = new Insets(5,5,5,20);
			   		fixedLayoutLeft.setConstraints(btn_removeWl,gridBagConstraints1);
			   		fixedPanelLeft.add(btn_removeWl);
			   						
			   	
			   gridBagConstraints2.insets = new Insets(0,0,0,0);
			   fwlLayout.setConstraints(fixedPanelLeft,gridBagConstraints2);
				bp_wlFixed.add(fixedPanelLeft);
				
				JPanel fixedPanelRight = new JPanel();
				GridBagLayout fixedLayoutRight = new GridBagLayout();
				// Right sub-panel: the available list at (0,1) two rows high, Add and Remove at
				// (1,1) and (1,2), and the selected list at (2,1) two rows high.
				GridBagConstraints gridBagConstraintRight = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,0,5,5),0,0);
				fixedPanelRight.setLayout(fixedLayoutRight);
		   		fixedPanelRight.setPreferredSize(new Dimension(400,200));
		   		
			   // (available) Wavelength list
			   lbl_wlAvailable.setText("Available Wavelengths");
			   lbl_wlAvailable.setForeground(Color.black);
			   lbl_wlAvailable.setPreferredSize(new Dimension(130,17));
			   fixedLayoutRight.setConstraints(lbl_wlAvailable, gridBagConstraintRight);
			   fixedPanelRight.add(lbl_wlAvailable);
			   
			   lst_wlAvailable.setToolTipText("Available Wl");
		   		// A click on an available wavelength enables both moving it into the selection and
		   		// deleting it from the pool.
		   		lst_wlAvailable.addMouseListener(new java.awt.event.MouseAdapter() 
		   		{
		   			public void mouseClicked(java.awt.event.MouseEvent evt) 
		   			{
		   				enableWlAddRemoveButtons(evt);
		   			 }
		   			
		   			public void mousePressed(MouseEvent evt)
		   			{
		   				ignoreMousePress(evt);
		   			}
        		});
            	
				JScrollPane scroller4 = new JScrollPane();
		   		scroller4.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		   		scroller4.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		   		scroller4.setPreferredSize(new Dimension(100,100));
		   		scroller4.setMinimumSize(new Dimension(100,100));
		   		scroller4.setMaximumSize(new Dimension(100,100));
		   		scroller4.setViewportView(lst_wlAvailable);
		   		scroller4.setViewportBorder(new LineBorder(Color.black));
		   		gridBagConstraintRight.gridx = 0;
		   		gridBagConstraintRight.gridy = 1;
		   		gridBagConstraintRight.gridheight = 2;
		   		gridBagConstraintRight.insets = new Insets(5,5,5,5);
		   		fixedLayoutRight.setConstraints(scroller4,gridBagConstraintRight);
		   		fixedPanelRight.add(scroller4);
		   		

		   		
		   	//Button add_selectedWl
	        btn_addSelectedWl.setLabel("Add");
			btn_addSelectedWl.addActionListener(g_action);
			btn_addSelectedWl.setPreferredSize(new Dimension(100,27));
			btn_addSelectedWl.setMaximumSize(new Dimension(100,27));
		    btn_addSelectedWl.setMinimumSize(new Dimension(100,27));
		    btn_addSelectedWl.setBackground(this.button_clr);
			btn_addSelectedWl.setFont(this.button_fnt);
			btn_addSelectedWl.setIcon(Handler.instance().getImage("2right.gif"));
			gridBagConstraintRight.gridx = 1;
		   	gridBagConstraintRight.gridy = 1;
		   	gridBagConstraintRight.gridheight = 1;
		   	fixedLayoutRight.setConstraints(btn_addSelectedWl,gridBagConstraintRight);
		   	fixedPanelRight.add(btn_addSelectedWl);
	        
	        //Button remove_selectedWl
	        btn_removeSelectedWl.setLabel("Remove");
			btn_removeSelectedWl.addActionListener(g_action);
			btn_removeSelectedWl.setPreferredSize(new Dimension(100,27));
			btn_removeSelectedWl.setMaximumSize(new Dimension(100,27));
		    btn_removeSelectedWl.setMinimumSize(new Dimension(100,27));
		    btn_removeSelectedWl.setBackground(this.button_clr);
			btn_removeSelectedWl.setFont(this.button_fnt);
			btn_removeSelectedWl.setIcon(Handler.instance().getImage("2left.gif"));

		   	gridBagConstraintRight.gridx = 1;
		   	gridBagConstraintRight.gridy = 2;
		   	gridBagConstraintRight.gridheight = 1;
		   	gridBagConstraintRight.insets = new Insets(5,5,10,5);
		   	fixedLayoutRight.setConstraints(btn_removeSelectedWl,gridBagConstraintRight);
		   	fixedPanelRight.add(btn_removeSelectedWl);
		   	
			// (selected) Wavelength list
		   	lbl_wlSelected.setText("Selected Wavelengths");
		   	lbl_wlSelected.setForeground(Color.black);
		   	lbl_wlSelected.setHorizontalAlignment(SwingConstants.CENTER);
		   	lbl_wlSelected.setPreferredSize(new Dimension(130,17));
		   	gridBagConstraintRight.gridx = 2;
		   	gridBagConstraintRight.gridy = 0;
		   	gridBagConstraintRight.gridheight = 1;
		   	gridBagConstraintRight.insets = new Insets(5,5,5,5);
			fixedLayoutRight.setConstraints(lbl_wlSelected, gridBagConstraintRight);
			fixedPanelRight.add(lbl_wlSelected);
        
			lst_wlSelected.setToolTipText("Selected Wl");
			// A click on a selected wavelength enables its removal.
			lst_wlSelected.addMouseListener(new java.awt.event.MouseAdapter() 
		   	{
		   		public void mouseClicked(java.awt.event.MouseEvent evt) 
		   		{
		   			enableRemoveSelectedWl(evt);
		   		}
		   		
		   		public void mousePressed(java.awt.event.MouseEvent evt) 
		   		{
		   			ignoreMousePress(evt);
		   		}
		    });
			
			JScrollPane scroller5 = new JScrollPane();
		    scroller5.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		    scroller5.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		    scroller5.setPreferredSize(new Dimension(100,100));
		    scroller5.setMinimumSize(new Dimension(100,100));
		    scroller5.setMaximumSize(new Dimension(100,100));
		    scroller5.setViewportView(lst_wlSelected);
		    scroller5.setViewportBorder(new LineBorder(Color.black));
			gridBagConstraintRight.gridx = 2;
		    gridBagConstraintRight.gridy = 1;
		    gridBagConstraintRight.gridheight = 2;
		    fixedLayoutRight.setConstraints(scroller5,gridBagConstraintRight);
		    fixedPanelRight.add(scroller5);
		   	
		    // The right sub-panel sits below the left one, spanning three columns and two rows.
		    gridBagConstraints2.gridx = 0;
			gridBagConstraints2.gridy = 1;
			gridBagConstraints2.gridwidth = 3;
			gridBagConstraints2.gridheight = 2;
			gridBagConstraints2.insets = new Insets(0,0,0,0);
			fwlLayout.setConstraints(fixedPanelRight,gridBagConstraints2);
		    bp_wlFixed.add(fixedPanelRight);
			
			
			bp_wlFixed.setPreferredSize(new Dimension(400,350));
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.gridheight = 2;
			matTempLayout1.setConstraints(bp_wlFixed,gridBagConstraints);
			bp_wlInTemplate.add(bp_wlFixed);

			//Panel Wavelength Range
	        GridBagLayout WlRangeLayout = new GridBagLayout();
	        
		    bp_wlRange.setLayout(WlRangeLayout);
		    bp_wlRange.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Wavelength Range",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.gray));
		    
		    JPanel wavePanel = new JPanel();
		    	GridBagLayout waveLayout = new GridBagLayout();
		    	wavePanel.setLayout(waveLayout);
		    	// Range grid: min and max labels over their fields in columns 0 and 2, the unit in
		    	// column 3, the step in column 0 rows 2 and 3, and the all-wavelengths box beside
		    	// it.
		    	gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
		    
		    //Lable Minimum Wavelength
		    lbl_wlRange_min.setText("Min. Wavelength");
		    lbl_wlRange_min.setForeground(Color.black);
		    lbl_wlRange_min.setHorizontalAlignment(SwingConstants.CENTER);
		    lbl_wlRange_min.setPreferredSize(new Dimension(100,17));
			waveLayout.setConstraints(lbl_wlRange_min,gridBagConstraints);
			wavePanel.add(lbl_wlRange_min);
		    
			//Textfield Minimum Wavelength
		    tf_wlRange_min.setPreferredSize(new Dimension(80,21));
		    tf_wlRange_min.setMinimumSize(new Dimension(80,21));
		    gridBagConstraints.gridy = 1;
			waveLayout.setConstraints(tf_wlRange_min,gridBagConstraints);
			wavePanel.add(tf_wlRange_min);

			//Lable Maximum Wavelength
			lbl_wlRange_max.setText("Max. Wavelength");
			lbl_wlRange_max.setForeground(Color.black);
			lbl_wlRange_max.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_wlRange_max.setPreferredSize(new Dimension(100,17));
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 2;
			waveLayout.setConstraints(lbl_wlRange_max,gridBagConstraints);
			wavePanel.add(lbl_wlRange_max);
		
			//Textfield Maximum Wavelength
			tf_wlRange_max.setPreferredSize(new Dimension(80,21));
			tf_wlRange_max.setMinimumSize(new Dimension(80,21));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridx = 2;
			waveLayout.setConstraints(tf_wlRange_max,gridBagConstraints);
			wavePanel.add(tf_wlRange_max);
		    
			//Lable Wavelength Unit
			lbl_wlRange_unit.setText("nm");
			lbl_wlRange_unit.setForeground(Color.black);
			lbl_wlRange_unit.setPreferredSize(new Dimension(18,17));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridx = 3;
			waveLayout.setConstraints(lbl_wlRange_unit,gridBagConstraints);
			wavePanel.add(lbl_wlRange_unit);
		
			//Lable Step Wavelength 
			lbl_wlRange_step.setText("Step");
			lbl_wlRange_step.setForeground(Color.black);
			lbl_wlRange_step.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			lbl_wlRange_step.setPreferredSize(new Dimension(80,17));
			gridBagConstraints.gridy = 2;
			gridBagConstraints.gridx = 0;
			waveLayout.setConstraints(lbl_wlRange_step,gridBagConstraints);
			wavePanel.add(lbl_wlRange_step);
			
			//Textfield Step Wavelength
			tf_wlRange_step.setPreferredSize(new Dimension(80,21));
			tf_wlRange_step.setMinimumSize(new Dimension(80,21));
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.insets = new Insets(5,5,20,5);
			waveLayout.setConstraints(tf_wlRange_step,gridBagConstraints);
			wavePanel.add(tf_wlRange_step);
		    
			//Lable or
			lbl_or.setText("or");
		    lbl_or.setForeground(Color.black);
		    lbl_or.setPreferredSize(new Dimension(20,17));
		    gridBagConstraints.gridy = 3;
			gridBagConstraints.gridx = 1;
			waveLayout.setConstraints(lbl_or,gridBagConstraints);
			wavePanel.add(lbl_or);
		
			// Checkbox all Wavelength
            chb_allWavelengths.setSelected(true);
			chb_allWavelengths.setText("All  Wavelengths");
            // Its action is ignored by GlobalAction; only cacheMaterialTemplate reads its state.
            chb_allWavelengths.addActionListener(g_action);
            chb_allWavelengths.setPreferredSize(new Dimension(120,25));
            gridBagConstraints.gridy = 3;
            gridBagConstraints.gridx = 2;
            gridBagConstraints.gridwidth = 2;
            waveLayout.setConstraints(chb_allWavelengths,gridBagConstraints);
            wavePanel.add(chb_allWavelengths);
			
            wavePanel.setPreferredSize(new Dimension(300,100));
			WlRangeLayout.setConstraints(wavePanel,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
			bp_wlRange.add(wavePanel);

		    bp_wlRange.setPreferredSize(new Dimension(300,250));
		    gridBagConstraints.gridx = 1;
		    gridBagConstraints.gridy = 2;
		    gridBagConstraints.gridwidth = 1;
		    gridBagConstraints.gridheight = 1;
		    gridBagConstraints.insets = new Insets(5,5,5,5);
		    matTempLayout1.setConstraints(bp_wlRange,gridBagConstraints);
		    bp_wlInTemplate.add(bp_wlRange);

		   	 	bp_wlInTemplate.setPreferredSize(new Dimension(700,350));
		   	    gridBagConstraints.gridx = 0;
		   	    gridBagConstraints.gridy = 1;
		    	matTempLayout.setConstraints(bp_wlInTemplate, gridBagConstraints);

		   	bp_matTemplates.add(bp_wlInTemplate);
			
		// Material Template is tab 1.
		tp_main.addTab("Material Template",bp_matTemplates);

		//Source-Tab
        
        GridBagLayout sourceLayout = new GridBagLayout();
		bp_source.setLayout(sourceLayout);
		bp_source.setBorder(new LineBorder(Color.black));
			//Btn-Panel
			GridBagLayout sourceBtnLayout = new GridBagLayout();
			bp_sourceBtn.setLayout(sourceBtnLayout);
			bp_sourceBtn.setBorder(LineBorder.createGrayLineBorder());

			//button save
			btn_sourceSave.setText("Save");
			btn_sourceSave.addActionListener(g_action);
		    btn_sourceSave.setBackground(this.button_clr);
			btn_sourceSave.setFont(this.button_fnt);
			btn_sourceSave.setIcon(Handler.instance().getImage("cache.gif"));
			btn_sourceSave.setPreferredSize(new Dimension(120,27));
			btn_sourceSave.setMinimumSize(new Dimension(120,27));
			btn_sourceSave.setMaximumSize(new Dimension(120,27));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,20,5,20),0,0);
			sourceBtnLayout.setConstraints(btn_sourceSave,gridBagConstraints);
			bp_sourceBtn.add(btn_sourceSave);

			//button help
			btn_sourceHelp.setText("Help");
			btn_sourceHelp.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
		    btn_sourceHelp.setBackground(this.button_clr);
			btn_sourceHelp.setFont(this.button_fnt);
			btn_sourceHelp.setPreferredSize(new Dimension(120,27));
			btn_sourceHelp.setMinimumSize(new Dimension(120,27));
			btn_sourceHelp.setMaximumSize(new Dimension(120,27));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,20,10,20);
			sourceBtnLayout.setConstraints(btn_sourceHelp,gridBagConstraints);
			bp_sourceBtn.add(btn_sourceHelp);

			bp_sourceBtn.setPreferredSize(new Dimension(170,110));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			// Sources tab grid: buttons at (0,0), the database box at (0,1) two rows high, and
			// preload, materials, filmstacks and measurements at x 1 in rows 0 to 3, each three
			// columns wide.
			sourceLayout.setConstraints(bp_sourceBtn, gridBagConstraints);

			
		bp_source.add(bp_sourceBtn);

			GridBagLayout lay = new GridBagLayout();
			bp_preload.setLayout(lay);
			bp_preload.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Preloaded Filmstack",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			//Radiobutton substrate and filmstack
				GridBagLayout rbLay = new GridBagLayout();
				bp_preloadRb.setLayout(rbLay);
				bp_preloadRb.setPreferredSize(new Dimension(140,70));
				bp_preloadRb.setBorder(LineBorder.createGrayLineBorder());
				// Substrate is the initial preload choice; populateFromProperties then selects the
				// stored one.
				rb_substrate.setSelected(true);
				rb_substrate.setText("Substrate");
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
				rbLay.setConstraints(rb_substrate,gridBagConstraints);
				bg_preload.add(rb_substrate);
				bp_preloadRb.add(rb_substrate);

				rb_filmstack.setText("Filmstack");
				gridBagConstraints.gridy = 1;
				gridBagConstraints.insets = new Insets(5,10,10,10);
				rbLay.setConstraints(rb_filmstack,gridBagConstraints);
				bg_preload.add(rb_filmstack);
				bp_preloadRb.add(rb_filmstack);

			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			gridBagConstraints.gridheight = 2;
			lay.setConstraints(bp_preloadRb,gridBagConstraints);
			bp_preload.add(bp_preloadRb);
	
			//Lable Filmstack
			lbl_preload.setText("Filmstack");
			lbl_preload.setForeground(Color.black);
			lbl_preload.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_preload.setPreferredSize(new Dimension(100,17));
			gridBagConstraints.gridheight = 1;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 1;
			lay.setConstraints(lbl_preload,gridBagConstraints);
			bp_preload.add(lbl_preload);
			
			//Textfield Filmstack
			tf_preload.setPreferredSize(new Dimension(130,21));
			tf_preload.setMinimumSize(new Dimension(130,21));
			gridBagConstraints.gridheight = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridx = 1;
			lay.setConstraints(tf_preload,gridBagConstraints);
			bp_preload.add(tf_preload);

			//Button Browse Filmstack
			btn_preload.setText("Browse");
			// Browse runs selectPreload, which asks first for a repository file and then for an
			// element from it.
			btn_preload.addActionListener(g_action);
			btn_preload.setBackground(this.button_clr);			
			btn_preload.setFont(this.button_fnt);
			btn_preload.setIcon(Handler.instance().getImage("Browse_.gif"));
			btn_preload.setPreferredSize(new Dimension(110,20));
			btn_preload.setMinimumSize(new Dimension(110,20));
			btn_preload.setMaximumSize(new Dimension(110,20));
			gridBagConstraints.gridheight = 1;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 2;
			lay.setConstraints(btn_preload,gridBagConstraints);
			bp_preload.add(btn_preload);
			
			// Butto Set default Filmstack
			btn_preloadDef.setText("Set Default");
			// Set Default brings back the stored preload choice and name.
			btn_preloadDef.addActionListener(g_action);
			btn_preloadDef.setPreferredSize(new Dimension(110,20));
			btn_preloadDef.setMinimumSize(new Dimension(110,20));
			btn_preloadDef.setMaximumSize(new Dimension(110,20));
			btn_preloadDef.setBackground(this.button_clr);			
			btn_preloadDef.setFont(this.button_fnt);
			gridBagConstraints.gridheight = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridx = 2;
			lay.setConstraints(btn_preloadDef,gridBagConstraints);
			bp_preload.add(btn_preloadDef);

			bp_preload.setPreferredSize(new Dimension(540,120));
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = 3;
			sourceLayout.setConstraints(bp_preload, gridBagConstraints);
			bp_source.add(bp_preload);
		
			GridBagLayout materialsourceLayout = new GridBagLayout();
			bp_matSource.setLayout(materialsourceLayout);
			bp_matSource.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Materials Source",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
				// Materials Source-Panel
                GridBagLayout matDbLayout = new GridBagLayout();
				bp_matDB.setLayout(matDbLayout);
				bp_matDB.setBorder(LineBorder.createGrayLineBorder());
				
				//radio-button Repository or Database
				rb_matRepository.setSelected(true);
				rb_matRepository.setText("Repository");
				bg_matSource.add(rb_matRepository);
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
				matDbLayout.setConstraints(rb_matRepository,gridBagConstraints);
				bp_matDB.add(rb_matRepository);
				
				rb_matDB.setText("Database");
				gridBagConstraints.gridy = 1;
				gridBagConstraints.insets = new Insets(5,10,10,10);
				matDbLayout.setConstraints(rb_matDB,gridBagConstraints);
				bg_matSource.add(rb_matDB);
				bp_matDB.add(rb_matDB);
				
				bp_matDB.setPreferredSize(new Dimension(140,80));
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
				gridBagConstraints.gridheight = 2;
				materialsourceLayout.setConstraints(bp_matDB, gridBagConstraints);
				bp_matSource.add(bp_matDB);
				
			    //lable materials-source
				lbl_matSource.setText("Source");
				lbl_matSource.setForeground(Color.black);
				lbl_matSource.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_matSource.setPreferredSize(new Dimension(130,17));
				gridBagConstraints.gridheight= 1;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.gridx = 1;
				materialsourceLayout.setConstraints(lbl_matSource,gridBagConstraints);
				bp_matSource.add(lbl_matSource);
		
			    //textfield materials-source
				tf_matSource.setPreferredSize(new Dimension(130,21));
				tf_matSource.setMinimumSize(new Dimension(130,21));
				gridBagConstraints.gridheight= 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 1;
				materialsourceLayout.setConstraints(tf_matSource,gridBagConstraints);
				bp_matSource.add(tf_matSource);
				
				// button Browse materials-source
				btn_matSource.setText("Browse");
				// Browse acts only while Repository is selected, and it accepts only files under
				// the working directory.
				btn_matSource.addActionListener(g_action);
				btn_matSource.setBackground(this.button_clr);			
				btn_matSource.setFont(this.button_fnt);
				btn_matSource.setIcon(Handler.instance().getImage("Browse_.gif"));
				btn_matSource.setPreferredSize(new Dimension(110,20));
				btn_matSource.setMinimumSize(new Dimension(110,20));
			    btn_matSource.setMaximumSize(new Dimension(110,20));
			    gridBagConstraints.gridheight= 1;
			    gridBagConstraints.gridy = 0;
			    gridBagConstraints.gridx = 2;
				materialsourceLayout.setConstraints(btn_matSource,gridBagConstraints);
				bp_matSource.add(btn_matSource);
				
				//button Set default materials-source 
				btn_matDef.setText("Set Default");
				btn_matDef.addActionListener(g_action);
				btn_matDef.setPreferredSize(new Dimension(110,20));
				btn_matDef.setMinimumSize(new Dimension(110,20));
				btn_matDef.setMaximumSize(new Dimension(110,20));
				btn_matDef.setBackground(this.button_clr);			
				btn_matDef.setFont(this.button_fnt);
				gridBagConstraints.gridheight= 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 2;
				materialsourceLayout.setConstraints(btn_matDef,gridBagConstraints);
				bp_matSource.add(btn_matDef);
				
				bp_matSource.setPreferredSize(new Dimension(540,130));
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridwidth =3;
				sourceLayout.setConstraints(bp_matSource, gridBagConstraints);
				bp_source.add(bp_matSource);

			GridBagLayout flmSourceLayout = new GridBagLayout();
			bp_flmSource.setLayout(flmSourceLayout);
			bp_flmSource.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Filmstack Source",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
				// Filmstack Source Panel
				GridBagLayout dbLayou = new GridBagLayout();
				bp_flmDB.setLayout(dbLayou);
				bp_flmDB.setBorder(LineBorder.createGrayLineBorder());
				
				//Radio-button Repository or DB
				rb_flmRepository.setText("Repository");
                rb_flmRepository.setSelected(true);
				bg_flmSource.add(rb_flmRepository);
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
				dbLayou.setConstraints(rb_flmRepository,gridBagConstraints);
				bp_flmDB.add(rb_flmRepository);
				
				rb_flmDB.setText("Database");
				bg_flmSource.add(rb_flmDB);
			    gridBagConstraints.gridy = 1;
			    gridBagConstraints.insets = new Insets(5,10,10,10);
			    dbLayou.setConstraints(rb_flmDB,gridBagConstraints);
				bp_flmDB.add(rb_flmDB);
				
				bp_flmDB.setPreferredSize(new Dimension(140,80));
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
				gridBagConstraints.gridheight = 2;
				flmSourceLayout.setConstraints(bp_flmDB, gridBagConstraints);
				bp_flmSource.add(bp_flmDB);
			    
				//lable Filmstack-Source
				lbl_flmSource.setText("Source");
				lbl_flmSource.setForeground(Color.black);
				lbl_flmSource.setHorizontalAlignment(SwingConstants.CENTER);
			    lbl_flmSource.setPreferredSize(new Dimension(130,17));
			    gridBagConstraints.gridheight = 1;
			    gridBagConstraints.gridy = 0;
			    gridBagConstraints.gridx = 1;
				flmSourceLayout.setConstraints(lbl_flmSource,gridBagConstraints);
				bp_flmSource.add(lbl_flmSource);
				
				//textfield Filmstack-Source
				tf_flmSource.setPreferredSize(new Dimension(130,21));
				tf_flmSource.setMinimumSize(new Dimension(130,21));
				gridBagConstraints.gridheight = 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 1;
				flmSourceLayout.setConstraints(tf_flmSource,gridBagConstraints);
				bp_flmSource.add(tf_flmSource);

				//button Browse Filmstack-Source
				btn_flmSource.setText("Browse");
				btn_flmSource.addActionListener(g_action);
				btn_flmSource.setBackground(this.button_clr);	
				btn_flmSource.setFont(this.button_fnt);
				btn_flmSource.setIcon(Handler.instance().getImage("Browse_.gif"));
				btn_flmSource.setPreferredSize(new Dimension(110,20));
			    btn_flmSource.setMinimumSize(new Dimension(110,20));
				btn_flmSource.setMaximumSize(new Dimension(110,20));
				gridBagConstraints.gridheight = 1;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.gridx = 2;
				flmSourceLayout.setConstraints(btn_flmSource,gridBagConstraints);
				bp_flmSource.add(btn_flmSource);
				
				// button set default-Filmstack-Source
				btn_flmDefault.setText("Set Default");
				btn_flmDefault.addActionListener(g_action);
				btn_flmDefault.setBackground(this.button_clr);	
				btn_flmDefault.setFont(this.button_fnt);
				btn_flmDefault.setPreferredSize(new Dimension(110,20));
				btn_flmDefault.setMinimumSize(new Dimension(110,20));
				btn_flmDefault.setMaximumSize(new Dimension(110,20));
				gridBagConstraints.gridheight = 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 2;
				flmSourceLayout.setConstraints(btn_flmDefault,gridBagConstraints);
				bp_flmSource.add(btn_flmDefault);
				
				bp_flmSource.setPreferredSize(new Dimension(540,130));
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 2;
				gridBagConstraints.gridwidth = 3;
				sourceLayout.setConstraints(bp_flmSource, gridBagConstraints);
				bp_source.add(bp_flmSource);

			GridBagLayout measurementsourceLayout = new GridBagLayout();
			bp_mesSource.setLayout(measurementsourceLayout);
			bp_mesSource.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Measurements Source",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
				// Measurement-Source Panel
                GridBagLayout measDbLayout = new GridBagLayout();
			    bp_mesDB.setLayout(measDbLayout);
			    bp_mesDB.setBorder(LineBorder.createGrayLineBorder());

				//radio-button file directory or database
				rb_mesDir.setText("File Directory");
				// File directory starts selected; browseMeasurementsDir returns at once when it is
				// not.
				rb_mesDir.setSelected(true);
				bg_mesSource.add(rb_mesDir);
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
				measDbLayout.setConstraints(rb_mesDir,gridBagConstraints);
				bp_mesDB.add(rb_mesDir);
				
				rb_mesDB.setText("Database");
				bg_mesSource.add(rb_mesDB);
				gridBagConstraints.gridy = 1;
				gridBagConstraints.insets = new Insets(5,10,10,10);
				measDbLayout.setConstraints(rb_mesDB,gridBagConstraints);
				bp_mesDB.add(rb_mesDB);
			    
				bp_mesDB.setPreferredSize(new Dimension(140,80));
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
				gridBagConstraints.gridheight = 2;
				measurementsourceLayout.setConstraints(bp_mesDB, gridBagConstraints);
				bp_mesSource.add(bp_mesDB);
				
				//lable Measurements-Source
				lbl_mesSource.setText("Source");
				lbl_mesSource.setForeground(Color.black);
				lbl_mesSource.setHorizontalAlignment(SwingConstants.CENTER);
				gridBagConstraints.gridheight = 1;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.gridx = 1;
				measurementsourceLayout.setConstraints(lbl_mesSource,gridBagConstraints);
				bp_mesSource.add(lbl_mesSource);
				
				//textfield Measurements-Source
				tf_mesSource.setPreferredSize(new Dimension(130,21));
				tf_mesSource.setMinimumSize(new Dimension(130,21));
				gridBagConstraints.gridheight = 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 1;
				measurementsourceLayout.setConstraints(tf_mesSource,gridBagConstraints);
				bp_mesSource.add(tf_mesSource);

				//button brose Measurements-Source
				btn_mesSource.setText("Browse");
				btn_mesSource.addActionListener(g_action);
				btn_mesSource.setBackground(this.button_clr);	
				btn_mesSource.setFont(this.button_fnt);
				btn_mesSource.setIcon(Handler.instance().getImage("Browse_.gif"));
				btn_mesSource.setPreferredSize(new Dimension(110,20));
				btn_mesSource.setMinimumSize(new Dimension(110,20));
				btn_mesSource.setMaximumSize(new Dimension(110,20));
				gridBagConstraints.gridheight = 1;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.gridx = 2;
				measurementsourceLayout.setConstraints(btn_mesSource,gridBagConstraints);
				bp_mesSource.add(btn_mesSource);
		
				//button set default Measurements-Source
				btn_mesDef.setText("Set Default");
				btn_mesDef.addActionListener(g_action);
				btn_mesDef.setBackground(this.button_clr);	
				btn_mesDef.setFont(this.button_fnt);
				btn_mesDef.setPreferredSize(new Dimension(110,20));
				btn_mesDef.setMinimumSize(new Dimension(110,20));
				btn_mesDef.setMaximumSize(new Dimension(110,20));
				gridBagConstraints.gridheight = 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 2;
				measurementsourceLayout.setConstraints(btn_mesDef,gridBagConstraints);
				bp_mesSource.add(btn_mesDef);
		
				bp_mesSource.setPreferredSize(new Dimension(540,130));
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 3;
				gridBagConstraints.gridwidth = 3;
				sourceLayout.setConstraints(bp_mesSource, gridBagConstraints);
				bp_source.add(bp_mesSource);


			GridBagLayout DatabaseLayout = new GridBagLayout();
			bp_Database.setLayout(DatabaseLayout);
			bp_Database.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Database",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
			
				//lable driver Database-Panel
				lbl_driver.setText("JDBC Driver");
				lbl_driver.setForeground(Color.black);
				lbl_driver.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				lbl_driver.setPreferredSize(new Dimension(130,21));
				// Database box: the driver, URL, name and password fields sit in rows 1, 3, 5 and
				// 7 under their labels, and disableSourceFields disables all of them.
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,0,10),0,0);
				DatabaseLayout.setConstraints(lbl_driver, gridBagConstraints);
				bp_Database.add(lbl_driver);
			
				//textfield driver Database-Panel
				tf_driver.setPreferredSize(new Dimension(130,21));
				tf_driver.setMinimumSize(new Dimension(130,21));
				gridBagConstraints.gridy = 1;
				gridBagConstraints.insets = new Insets(5,10,2,10);
				DatabaseLayout.setConstraints(tf_driver, gridBagConstraints);
				bp_Database.add(tf_driver);
				
				//lable Url Database-Panel
				lbl_dbUrl.setText("URL");
				lbl_dbUrl.setForeground(Color.black);
				lbl_dbUrl.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				lbl_dbUrl.setPreferredSize(new Dimension(130,21));
				gridBagConstraints.gridy = 2;
				gridBagConstraints.insets = new Insets(5,10,0,10);
				DatabaseLayout.setConstraints(lbl_dbUrl,gridBagConstraints);
				bp_Database.add(lbl_dbUrl);
			
				//textfield Url Database-Panel
				tf_dbUrl.setPreferredSize(new Dimension(130,21));
				tf_dbUrl.setMinimumSize(new Dimension(130,21));
				gridBagConstraints.gridy = 3;
				gridBagConstraints.insets = new Insets(5,10,5,10);
				DatabaseLayout.setConstraints(tf_dbUrl, gridBagConstraints);
				bp_Database.add(tf_dbUrl);

				//lable name Database-Panel
				lbl_name.setText("Name");
				lbl_name.setForeground(Color.black);
				lbl_name.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				lbl_name.setPreferredSize(new Dimension(130,21));
				gridBagConstraints.gridy = 4;
				gridBagConstraints.insets = new Insets(5,10,0,10);
				DatabaseLayout.setConstraints(lbl_name,gridBagConstraints);
				bp_Database.add(lbl_name);
			
				//textfield name Database-Panel
				tf_dbName.setPreferredSize(new Dimension(130,21));
				tf_dbName.setMinimumSize(new Dimension(130,21));
				gridBagConstraints.gridy = 5;
				gridBagConstraints.insets = new Insets(5,10,5,10);
				DatabaseLayout.setConstraints(tf_dbName, gridBagConstraints);
				bp_Database.add(tf_dbName);

				//lable password Database-Panel
				lbl_dbPass.setText("Password");
				lbl_dbPass.setForeground(Color.black);
				lbl_dbPass.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				lbl_dbPass.setPreferredSize(new Dimension(130,21));
				gridBagConstraints.gridy = 6;
				gridBagConstraints.insets = new Insets(5,10,0,10);
				DatabaseLayout.setConstraints(lbl_dbPass,gridBagConstraints);
				bp_Database.add(lbl_dbPass);
			 
				//textfield password Database-Panel
				tf_dbPass.setPreferredSize(new Dimension(130,21));
				tf_dbPass.setMinimumSize(new Dimension(130,21));
				gridBagConstraints.gridy = 7;
				gridBagConstraints.insets = new Insets(5,10,10,10);
				DatabaseLayout.setConstraints(tf_dbPass, gridBagConstraints);
				bp_Database.add(tf_dbPass);
		
				bp_Database.setPreferredSize(new Dimension(170,250));
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridwidth = 1;
				gridBagConstraints.gridheight = 2;
				gridBagConstraints.insets = new Insets(5,5,5,5);
		        sourceLayout.setConstraints(bp_Database, gridBagConstraints);

		    bp_source.add(bp_Database);
        // Sources is tab 2.
        tp_main.addTab("Sources",bp_source);
    			
		//Defaults Tab
        GridBagLayout materialLayout = new GridBagLayout();
		bp_materials.setLayout(materialLayout);
		bp_materials.setBorder(new LineBorder(Color.black));
	   		
	        //Materials Button-Panel left
	        GridBagLayout buttonLayout1 = new GridBagLayout();
	    	bp_matBtn.setLayout(buttonLayout1);
	    	bp_matBtn.setBorder(LineBorder.createGrayLineBorder());
				
	        //button save
			btn_defSave.setText("Save");
			btn_defSave.addActionListener(g_action);
			btn_defSave.setBackground(this.button_clr);
			btn_defSave.setFont(this.button_fnt);
			btn_defSave.setIcon(Handler.instance().getImage("cache.gif"));
			btn_defSave.setPreferredSize(new Dimension(120,27));
			btn_defSave.setMinimumSize(new Dimension(120,27));
			btn_defSave.setMaximumSize(new Dimension(120,27));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,20,5,20),0,0);
			buttonLayout1.setConstraints(btn_defSave,gridBagConstraints);
			bp_matBtn.add(btn_defSave);

			// button help
			btn_defHelp.setText("Help");
			btn_defHelp.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
			btn_defHelp.setBackground(this.button_clr);
			btn_defHelp.setFont(this.button_fnt);
			btn_defHelp.setPreferredSize(new Dimension(120,27));
			btn_defHelp.setMinimumSize(new Dimension(120,27));
			btn_defHelp.setMaximumSize(new Dimension(120,27));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,20,10,20);
			buttonLayout1.setConstraints(btn_defHelp,gridBagConstraints);
			bp_matBtn.add(btn_defHelp);

			bp_matBtn.setPreferredSize(new Dimension(170,100));
			bp_matBtn.setMinimumSize(new Dimension(170,100));
			// Defaults tab grid: buttons at (0,0) anchored north, conventions at (0,1) two rows
			// high, and units, parametrized materials, default variables and default ranges at x 1
			// in rows 0 to 3.
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(10,5,5,5),0,0);
			materialLayout.setConstraints(bp_matBtn, gridBagConstraints);
			bp_materials.add(bp_matBtn);

			JPanel defaultspandParam = new JPanel();
				defaultspandParam.setPreferredSize(new Dimension(170,300));
				defaultspandParam.setMinimumSize(new Dimension(170,200));
				defaultspandParam.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Conventions",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
				GridBagLayout spParamLayout = new GridBagLayout();
			 		defaultspandParam.setLayout(spParamLayout);
			 		// Reassigns the constraint object first created for the fixed-wavelength
			 		// panel.
			 		gridBagConstraints2 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(10,10,10,5),0,0);
			 		JLabel lbl_defSpan = new JLabel("General Convention");
			 			  lbl_defSpan.setPreferredSize(new Dimension(120,17));
			 			  lbl_defSpan.setForeground(Color.black);
			 			  lbl_defSpan.setHorizontalAlignment(SwingConstants.CENTER);
                     spParamLayout.setConstraints(lbl_defSpan,gridBagConstraints2);
                     defaultspandParam.add(lbl_defSpan);
                     
			     cb_defRefConvention.setPreferredSize(new Dimension(150,26));
			     cb_defRefConvention.setMinimumSize(new Dimension(150,26));
			     // Only the reflectance combo reports to g_action; the delta convention combo is
			     // read only when saving.
			     cb_defRefConvention.addActionListener(g_action);
			     gridBagConstraints2.gridy = 1;
		         gridBagConstraints2.insets = new Insets(0,10,10,10);
			     spParamLayout.setConstraints(cb_defRefConvention,gridBagConstraints2);
			      defaultspandParam.add(cb_defRefConvention);
			      
                 JLabel lbl_defSpand = new JLabel("Delta Convention");
                       lbl_defSpand.setPreferredSize(new Dimension(120,17));
                       lbl_defSpand.setForeground(Color.black);
                       lbl_defSpand.setHorizontalAlignment(SwingConstants.CENTER);
                       gridBagConstraints2.gridy = 2;
                       gridBagConstraints2.insets = new Insets(0,10,5,10);
                     spParamLayout.setConstraints(lbl_defSpand,gridBagConstraints2);
                     defaultspandParam.add(lbl_defSpand);
			
                 cb_defDeltaConvention.setPreferredSize(new Dimension(150,26));
			     cb_defDeltaConvention.setMinimumSize(new Dimension(150,26));
			     gridBagConstraints2.gridy = 3;
		         gridBagConstraints2.insets = new Insets(0,10,10,10);
			     spParamLayout.setConstraints(cb_defDeltaConvention,gridBagConstraints2);
			     defaultspandParam.add(cb_defDeltaConvention);
			     
			     JPanel imageConvention = new JPanel();
			      		     imageConvention.setPreferredSize(new Dimension(150,150));
			      		     imageConvention.setMinimumSize(new Dimension(150,100));
				      imageConvention.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Details",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
				      gridBagConstraints2.gridy = 4;
				      gridBagConstraints2.insets = new Insets(5,10,10,10);
				      spParamLayout.setConstraints(imageConvention,gridBagConstraints2);
				      defaultspandParam.add(imageConvention);
				
			imageConvention.setLayout(new BorderLayout());
			
       		// Replaces the label created earlier in this method; this instance is the one added to
       		// the Details panel.
       		lbl_imageConvention = new JLabel();
            lbl_imageConvention.setPreferredSize(new Dimension(130,100));
			// Starts with the image for index 0, matching the initial selection of the reflectance
			// combo.
			lbl_imageConvention.setIcon(Handler.instance().getImage("azzam.gif"));
			imageConvention.add(lbl_imageConvention);

			// Keeps x 0 and the NORTH anchor from the button constraints, and moves to row 1 with
			// height 2.
			gridBagConstraints.gridheight = 2;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,5,5,5);
			materialLayout.setConstraints(defaultspandParam, gridBagConstraints);
			bp_materials.add(defaultspandParam);

			//Materials Units-Panel
			GridBagLayout unitLayout_mat = new GridBagLayout();
		 	bp_matUnit.setLayout(unitLayout_mat);
		 	bp_matUnit.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Materials Units",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
		 	
		 		// lable wavelength unit
		 		lbl_wlUnit.setText("Wavelength Units");
		 		lbl_wlUnit.setForeground(Color.black);
		 		lbl_wlUnit.setHorizontalAlignment(SwingConstants.CENTER);
		 		lbl_wlUnit.setPreferredSize(new Dimension(120,17));
		 		gridBagConstraints2 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
		 		unitLayout_mat.setConstraints(lbl_wlUnit,gridBagConstraints2);
		 		bp_matUnit.add(lbl_wlUnit);
		 		
		 		// combo box wavelength unit
		 		cb_wlUnit.addActionListener(g_action);
		 		cb_wlUnit.setPreferredSize(new Dimension(130,26));
		 		gridBagConstraints2.gridy = 1;
		 		gridBagConstraints2.insets = new Insets(0,10,10,10);
		 		unitLayout_mat.setConstraints(cb_wlUnit,gridBagConstraints2);
		 		bp_matUnit.add(cb_wlUnit);
		 		
		 		//lable opt const unit
		 		lbl_optUnit.setText("Opt. Constant Units");
		 		lbl_optUnit.setForeground(Color.black);
		 	    lbl_optUnit.setHorizontalAlignment(SwingConstants.CENTER);
		 	    lbl_optUnit.setPreferredSize(new Dimension(130,30));
		 	    gridBagConstraints2.gridx = 1;
		 	    gridBagConstraints2.gridy = 0;
		 	    gridBagConstraints2.insets = new Insets(10,10,5,10);
		 	    unitLayout_mat.setConstraints(lbl_optUnit,gridBagConstraints2);
		 	    bp_matUnit.add(lbl_optUnit);
		 	    
		 	    //combobox opt const unit
		 	    cb_optUnit.addActionListener(g_action);
		 	    cb_optUnit.setPreferredSize(new Dimension(130,26));
		 	    gridBagConstraints2.gridy = 1;
		 	    gridBagConstraints2.gridx = 1;
		 	    gridBagConstraints2.insets = new Insets(0,10,10,10);
		 	    unitLayout_mat.setConstraints(cb_optUnit,gridBagConstraints2);
		 		bp_matUnit.add(cb_optUnit);
		 		
			    //label wavelength resolution
    			lbl_wlAccuracy.setText("Wavelength Resolution");
    			lbl_wlAccuracy.setForeground(Color.black);
    			lbl_wlAccuracy.setHorizontalAlignment(SwingConstants.CENTER);
                lbl_wlAccuracy.setPreferredSize(new Dimension(130,26));
    			gridBagConstraints2.gridy = 0;
    			gridBagConstraints2.gridx = 2;
    			gridBagConstraints2.gridwidth = 2;
    			gridBagConstraints2.insets = new Insets(10,10,5,10);
    			unitLayout_mat.setConstraints(lbl_wlAccuracy,gridBagConstraints2);
    			bp_matUnit.add(lbl_wlAccuracy);
		 			
    			// textfield wavelength resolution
    			tf_wlAccuracy.setPreferredSize(new Dimension(90,20));
    			tf_wlAccuracy.setMinimumSize(new Dimension(90,20));
    			gridBagConstraints2.gridy = 1;
    			gridBagConstraints2.gridx = 2;
    			gridBagConstraints2.gridwidth =1;
    			gridBagConstraints2.insets = new Insets(0,10,10,5);
    			unitLayout_mat.setConstraints(tf_wlAccuracy,gridBagConstraints2);
    			bp_matUnit.add(tf_wlAccuracy);
	
    			//lable wavelength resolution unit
    			lbl_wlAccUnit.setText("nm");
    			lbl_wlAccUnit.setForeground(Color.black);
    			lbl_wlAccUnit.setPreferredSize(new Dimension(18,17));
    			gridBagConstraints2.gridy = 1;
    			gridBagConstraints2.gridx = 3;
    			gridBagConstraints2.gridwidth = 1;
    			gridBagConstraints2.insets = new Insets(0,0,10,10);
    			unitLayout_mat.setConstraints(lbl_wlAccUnit,gridBagConstraints2);
    			bp_matUnit.add(lbl_wlAccUnit);
		 		
		 		bp_matUnit.setPreferredSize(new Dimension(540,110));
		 		gridBagConstraints.gridy = 0;
		 		gridBagConstraints.gridx = 1;
		 		gridBagConstraints.gridheight =1;
		 		gridBagConstraints.gridwidth = 3;
			    gridBagConstraints.insets = new Insets(5,5,5,5);
		 		materialLayout.setConstraints(bp_matUnit, gridBagConstraints);
		 		
			bp_materials.add(bp_matUnit);

			//Parametrized Materials-Panel
    			GridBagLayout parMat = new GridBagLayout();
			bp_parMaterials.setLayout(parMat);
			bp_parMaterials.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Parametrized Materials",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
                             
				//lable parametrized materials minimum wavelength
			    lbl_parMat_min.setText("Min. Wavelength");
			    lbl_parMat_min.setForeground(Color.black);
			    lbl_parMat_min.setHorizontalAlignment(SwingConstants.CENTER);
			    lbl_parMat_min.setPreferredSize(new Dimension(100,17));
			    gridBagConstraints2 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
			    parMat.setConstraints(lbl_parMat_min,gridBagConstraints2);
			    bp_parMaterials.add(lbl_parMat_min);
		 		
			    //textfield parametrized materials minimum wavelength 
			    tf_parMat_min.setPreferredSize(new Dimension(90,20));
			    tf_parMat_min.setMinimumSize(new Dimension(90,20));
			    gridBagConstraints2.gridy = 1;
			    gridBagConstraints2.insets = new Insets(0,40,10,10);
			    parMat.setConstraints(tf_parMat_min,gridBagConstraints2);
			    bp_parMaterials.add(tf_parMat_min);
                
			    //lable parametrized materials maximum wavelength
			    lbl_parMat_max.setText("Max. Wavelength");
			    lbl_parMat_max.setForeground(Color.black);
			    lbl_parMat_max.setHorizontalAlignment(SwingConstants.CENTER);
			    lbl_parMat_max.setPreferredSize(new Dimension(130,17));
			    gridBagConstraints2.gridx = 1;
			    gridBagConstraints2.gridy = 0;
			    gridBagConstraints2.insets = new Insets(10,10,5,10);
			    parMat.setConstraints(lbl_parMat_max,gridBagConstraints2);
			    bp_parMaterials.add(lbl_parMat_max);
		 			     
			    //textfield
			    tf_parMat_max.setPreferredSize(new Dimension(90,20));
			    tf_parMat_max.setMinimumSize(new Dimension(90,20));
			    gridBagConstraints2.gridx = 1;
			    gridBagConstraints2.gridy = 1;
			    gridBagConstraints2.insets = new Insets(0,10,10,10);
			    parMat.setConstraints(tf_parMat_max,gridBagConstraints2);
			    bp_parMaterials.add(tf_parMat_max);
		 			     
			    //lable
			    lbl_parMat_pts.setText("Number Points");
			    lbl_parMat_pts.setForeground(Color.black);
			    lbl_parMat_pts.setHorizontalAlignment(SwingConstants.CENTER);
			    lbl_parMat_pts.setPreferredSize(new Dimension(120,17));
			    gridBagConstraints2.gridx = 2;
			    gridBagConstraints2.gridy = 0;
			    gridBagConstraints2.insets = new Insets(10,10,5,10);
			    parMat.setConstraints(lbl_parMat_pts,gridBagConstraints2);
			    bp_parMaterials.add(lbl_parMat_pts);
              
			    //textfield
			    tf_parMat_pts.setPreferredSize(new Dimension(90,20));
			    tf_parMat_pts.setMinimumSize(new Dimension(90,20));
			    gridBagConstraints2.gridx = 2;
			    gridBagConstraints2.gridy = 1;
			    gridBagConstraints2.insets = new Insets(0,10,10,40);
			    parMat.setConstraints(tf_parMat_pts,gridBagConstraints2);
			    bp_parMaterials.add(tf_parMat_pts);
		 		
			    bp_parMaterials.setPreferredSize(new Dimension(540,140));
			    gridBagConstraints.gridx = 1;
			    gridBagConstraints.gridy = 1;
			    gridBagConstraints.gridwidth =3;
			    gridBagConstraints.gridheight = 1;
			    materialLayout.setConstraints(bp_parMaterials, gridBagConstraints);
		 		
			bp_materials.add(bp_parMaterials);
		 		
            //Default Simulationmaterials
                GridBagLayout defSimMat = new GridBagLayout();
		 		bp_defSimParam.setLayout(defSimMat);
		 		bp_defSimParam.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Default Spectrum Variables",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
		 		    
		 		//label 
		 		lbl_defWlParam.setText("Fixed Wavelength (nm)");
		 		lbl_defWlParam.setForeground(Color.black);
		 		lbl_defWlParam.setHorizontalAlignment(SwingConstants.CENTER);
            	lbl_defWlParam.setPreferredSize(new Dimension(140,17));
            	gridBagConstraints2 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
            	defSimMat.setConstraints(lbl_defWlParam,gridBagConstraints2);
            	bp_defSimParam.add(lbl_defWlParam);
            	
            	//textfield
            	tf_defWlParam.setPreferredSize(new Dimension(90,20));
            	tf_defWlParam.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(0,40,10,10);
            	defSimMat.setConstraints(tf_defWlParam,gridBagConstraints2);
            	bp_defSimParam.add(tf_defWlParam);
            	
            	//label
            	lbl_defAoiParam.setText("Fixed AOI (deg)");
            	lbl_defAoiParam.setForeground(Color.black);
            	lbl_defAoiParam.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            	lbl_defAoiParam.setPreferredSize(new Dimension(130,17));
            	gridBagConstraints2.gridx = 1;
            	gridBagConstraints2.gridy = 0;
            	gridBagConstraints2.insets = new Insets(10,10,5,10);
            	defSimMat.setConstraints(lbl_defAoiParam,gridBagConstraints2);
            	bp_defSimParam.add(lbl_defAoiParam);
            
                //textfield
            	tf_defAoiParam.setPreferredSize(new Dimension(90,20));
            	tf_defAoiParam.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridx = 1;
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(0,10,10,10);
            	defSimMat.setConstraints(tf_defAoiParam,gridBagConstraints2);
            	bp_defSimParam.add(tf_defAoiParam);
            	
            	//label
            	lbl_defFixedTypeParam.setText("Fixed Variable");
            	lbl_defFixedTypeParam.setForeground(Color.black);
            	lbl_defFixedTypeParam.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            	lbl_defFixedTypeParam.setPreferredSize(new Dimension(130,17));
            	gridBagConstraints2.gridx = 2;
            	gridBagConstraints2.gridy = 0;
            	gridBagConstraints2.insets = new Insets(10,10,5,10);
            	defSimMat.setConstraints(lbl_defFixedTypeParam,gridBagConstraints2);
            	bp_defSimParam.add(lbl_defFixedTypeParam);
            
                //combobox
            	cb_defFixedTypeParam.setPreferredSize(new Dimension(110,20));
            	cb_defFixedTypeParam.setMinimumSize(new Dimension(110,20));
            	// Wavelength then Angle, the same order as in cb_defVarTypeParam, so equal indices
            	// mean equal types.
            	cb_defFixedTypeParam.addItem("Wavelength");
            	cb_defFixedTypeParam.addItem("Angle");
            	gridBagConstraints2.gridx = 2;
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(0,10,10,10);
            	defSimMat.setConstraints(cb_defFixedTypeParam,gridBagConstraints2);
            	bp_defSimParam.add(cb_defFixedTypeParam);
            
                //label
            	lbl_defVarTypeParam.setText("Spectral Variable");
            	lbl_defVarTypeParam.setForeground(Color.black);
            	lbl_defVarTypeParam.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            	lbl_defVarTypeParam.setPreferredSize(new Dimension(130,17));
            	gridBagConstraints2.gridx = 3;
            	gridBagConstraints2.gridy = 0;
            	gridBagConstraints2.insets = new Insets(10,10,5,10);
            	defSimMat.setConstraints(lbl_defVarTypeParam,gridBagConstraints2);
            	bp_defSimParam.add(lbl_defVarTypeParam);
            
                //combobox
            	cb_defVarTypeParam.setPreferredSize(new Dimension(110,20));
            	cb_defVarTypeParam.setMinimumSize(new Dimension(110,20));
            	cb_defVarTypeParam.addItem("Wavelength");
            	cb_defVarTypeParam.addItem("Angle");
            	gridBagConstraints2.gridx = 3;
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(0,10,10,10);
            	defSimMat.setConstraints(cb_defVarTypeParam,gridBagConstraints2);
            	bp_defSimParam.add(cb_defVarTypeParam);

            	bp_defSimParam.setPreferredSize(new Dimension(540,140));
            	gridBagConstraints.gridx = 1;
            	gridBagConstraints.gridy = 2;
            	gridBagConstraints.gridwidth =3;
            	gridBagConstraints.gridheight = 1;
            	materialLayout.setConstraints(bp_defSimParam, gridBagConstraints);
            	
            bp_materials.add(bp_defSimParam);

            //Spectral Range by default
            	GridBagLayout spSpecRangeLayout = new GridBagLayout();
            	
            	bp_defSpecRange.setLayout(spSpecRangeLayout);
            	bp_defSpecRange.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Default Spectral Ranges",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));
		 			
				//label
		 		lbl_defSpecMinWl.setText("Min.Wavelength (nm)");
		 		lbl_defSpecMinWl.setForeground(Color.black);
		 		lbl_defSpecMinWl.setHorizontalAlignment(SwingConstants.CENTER);
            	lbl_defSpecMinWl.setPreferredSize(new Dimension(140,17));
            	gridBagConstraints2 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
            	spSpecRangeLayout.setConstraints(lbl_defSpecMinWl,gridBagConstraints2);
            	bp_defSpecRange.add(lbl_defSpecMinWl);
           	
            	//textfield
            	tf_defSpecMinWl.setPreferredSize(new Dimension(90,20));
            	tf_defSpecMinWl.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(0,40,5,10);
            	spSpecRangeLayout.setConstraints(tf_defSpecMinWl,gridBagConstraints2);
            	bp_defSpecRange.add(tf_defSpecMinWl);
            	
            	//label
            	lbl_defSpecMaxWl.setText("Max. Wavelength (nm)");
            	lbl_defSpecMaxWl.setForeground(Color.black);
            	lbl_defSpecMaxWl.setHorizontalAlignment(SwingConstants.CENTER);
            	lbl_defSpecMaxWl.setPreferredSize(new Dimension(130,17));
            	gridBagConstraints2.gridx = 1;
            	gridBagConstraints2.gridy = 0;
            	gridBagConstraints2.insets = new Insets(10,10,5,10);
            	spSpecRangeLayout.setConstraints(lbl_defSpecMaxWl,gridBagConstraints2);
            	bp_defSpecRange.add(lbl_defSpecMaxWl);
            	
            	//textfield
            	tf_defSpecMaxWl.setPreferredSize(new Dimension(90,20));
            	tf_defSpecMaxWl.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridx = 1;
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(0,10,5,10);
            	spSpecRangeLayout.setConstraints(tf_defSpecMaxWl,gridBagConstraints2);
            	bp_defSpecRange.add(tf_defSpecMaxWl);
            	
            	//label
            	lbl_defSpecPtsWl.setText("Num.Points");
            	lbl_defSpecPtsWl.setForeground(Color.black);
            	lbl_defSpecPtsWl.setHorizontalAlignment(SwingConstants.CENTER);
            	lbl_defSpecPtsWl.setPreferredSize(new Dimension(130,17));
            	gridBagConstraints2.gridx = 2;
            	gridBagConstraints2.gridy = 0;
            	gridBagConstraints2.insets = new Insets(10,10,5,10);
            	spSpecRangeLayout.setConstraints(lbl_defSpecPtsWl,gridBagConstraints2);
            	bp_defSpecRange.add(lbl_defSpecPtsWl);
            	
            	//textfield
            	tf_defSpecPtsWl.setPreferredSize(new Dimension(90,20));
            	tf_defSpecPtsWl.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridx = 2;
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(0,10,5,10);
            	spSpecRangeLayout.setConstraints(tf_defSpecPtsWl,gridBagConstraints2);
            	bp_defSpecRange.add(tf_defSpecPtsWl);
            	
            	//checkbox
            	chb_defSpecFull.setPreferredSize(new Dimension(90,20));
            	chb_defSpecFull.setText("Full Range");
            	// Toggling full range runs updateDefSpecWavelengthFields.
            	chb_defSpecFull.addActionListener(g_action);
            	gridBagConstraints2.gridx = 3;
            	gridBagConstraints2.gridy = 1;
            	gridBagConstraints2.insets = new Insets(10,10,5,10);
            	spSpecRangeLayout.setConstraints(chb_defSpecFull,gridBagConstraints2);
            	bp_defSpecRange.add(chb_defSpecFull);
            	
            	//label
            	lbl_defSpecMinAOI.setText("Min.Angle (deg)");
            	lbl_defSpecMinAOI.setForeground(Color.black);
            	lbl_defSpecMinAOI.setHorizontalAlignment(SwingConstants.CENTER);
            	lbl_defSpecMinAOI.setPreferredSize(new Dimension(140,17));
            	gridBagConstraints2.gridx = 0;
            	gridBagConstraints2.gridy = 2;
            	gridBagConstraints2.insets = new Insets(0,10,5,10);
            	spSpecRangeLayout.setConstraints(lbl_defSpecMinAOI,gridBagConstraints2);
            	bp_defSpecRange.add(lbl_defSpecMinAOI);
            	
            	//textfield
            	tf_defSpecMinAOI.setPreferredSize(new Dimension(90,20));
            	tf_defSpecMinAOI.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridy = 3;
            	gridBagConstraints2.insets = new Insets(0,40,10,10);
            	spSpecRangeLayout.setConstraints(tf_defSpecMinAOI,gridBagConstraints2);
            	bp_defSpecRange.add(tf_defSpecMinAOI);
            	
            	//label
            	lbl_defSpecMaxAOI.setText("Max.Angle (deg)");
            	lbl_defSpecMaxAOI.setForeground(Color.black);
            	lbl_defSpecMaxAOI.setHorizontalAlignment(SwingConstants.CENTER);
          		lbl_defSpecMaxAOI.setPreferredSize(new Dimension(130,17));
            	gridBagConstraints2.gridx = 1;
            	gridBagConstraints2.gridy = 2;
            	gridBagConstraints2.insets = new Insets(0,10,5,10);
            	spSpecRangeLayout.setConstraints(lbl_defSpecMaxAOI,gridBagConstraints2);
            	bp_defSpecRange.add(lbl_defSpecMaxAOI);
            	
            	//textfield
            	tf_defSpecMaxAOI.setPreferredSize(new Dimension(90,20));
            	tf_defSpecMaxAOI.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridx = 1;
            	gridBagConstraints2.gridy = 3;
            	gridBagConstraints2.insets = new Insets(0,10,10,10);
            	spSpecRangeLayout.setConstraints(tf_defSpecMaxAOI,gridBagConstraints2);
            	bp_defSpecRange.add(tf_defSpecMaxAOI);
            	
            	//label
            	lbl_defSpecPtsAOI.setText("Num.Points");
            	lbl_defSpecPtsAOI.setForeground(Color.black);
            	lbl_defSpecPtsAOI.setHorizontalAlignment(SwingConstants.CENTER);
            	lbl_defSpecPtsAOI.setPreferredSize(new Dimension(130,17));
            	gridBagConstraints2.gridx = 2;
            	gridBagConstraints2.gridy = 2;
            	gridBagConstraints2.insets = new Insets(0,10,5,10);
            	spSpecRangeLayout.setConstraints(lbl_defSpecPtsAOI,gridBagConstraints2);
            	bp_defSpecRange.add(lbl_defSpecPtsAOI);

            	//textfield
            	tf_defSpecPtsAOI.setPreferredSize(new Dimension(90,20));
            	tf_defSpecPtsAOI.setMinimumSize(new Dimension(90,20));
            	gridBagConstraints2.gridx = 2;
            	gridBagConstraints2.gridy = 3;
            	gridBagConstraints2.insets = new Insets(0,10,10,10);
            	spSpecRangeLayout.setConstraints(tf_defSpecPtsAOI,gridBagConstraints2);
            	bp_defSpecRange.add(tf_defSpecPtsAOI);
            	
                bp_defSpecRange.setPreferredSize(new Dimension(540,140));
            	gridBagConstraints.gridx = 1;
            	gridBagConstraints.gridy = 3;
            	gridBagConstraints.gridwidth =3;
            	gridBagConstraints.gridheight = 1;
            	materialLayout.setConstraints(bp_defSpecRange, gridBagConstraints);
            	
            bp_materials.add(bp_defSpecRange);
    	        		
		 
		 // Defaults is tab 3.
		 tp_main.addTab("Defaults",bp_materials);
		
		//Simulation Tab

		GridBagLayout simulationLayout = new GridBagLayout();
		bp_simulation.setLayout(simulationLayout);
		bp_simulation.setBorder(new LineBorder(Color.black));
		
			//Button
			GridBagLayout simBtnLayout = new GridBagLayout();
			bp_simulBtn.setLayout(simBtnLayout);
			bp_simulBtn.setBorder(LineBorder.createGrayLineBorder());
			
			// button save simulation
			btn_simulSave.setText("Save");
			btn_simulSave.addActionListener(g_action);
			btn_simulSave.setBackground(this.button_clr);	
			btn_simulSave.setFont(this.button_fnt);
			btn_simulSave.setIcon(Handler.instance().getImage("cache.gif"));
			btn_simulSave.setPreferredSize(new Dimension(120,27));
			btn_simulSave.setMinimumSize(new Dimension(120,27));
			btn_simulSave.setMaximumSize(new Dimension(120,27));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,20,5,20),0,0);
			simBtnLayout.setConstraints(btn_simulSave,gridBagConstraints);
			bp_simulBtn.add(btn_simulSave);
			
			// button cancel
			btn_Cancel.setText("Cancel");
			btn_Cancel.addActionListener(g_action);
			btn_Cancel.setBackground(this.button_clr);			
			btn_Cancel.setFont(this.button_fnt);
			btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
			btn_Cancel.setPreferredSize(new Dimension(120,27));
			btn_Cancel.setMinimumSize(new Dimension(120,27));
			btn_Cancel.setMaximumSize(new Dimension(120,27));
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,20,5,20);
			simBtnLayout.setConstraints(btn_Cancel,gridBagConstraints);
			bp_simulBtn.add(btn_Cancel);
			
			// button help simulation
			btn_simulHelp.setText("Help");
			btn_simulHelp.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
			btn_simulHelp.setBackground(this.button_clr);			
			btn_simulHelp.setFont(this.button_fnt);
			btn_simulHelp.setPreferredSize(new Dimension(120,27));
			btn_simulHelp.setMinimumSize(new Dimension(120,27));
			btn_simulHelp.setMaximumSize(new Dimension(120,27));
			gridBagConstraints.gridy = 2;
			gridBagConstraints.insets = new Insets(5,20,10,20);
			simBtnLayout.setConstraints(btn_simulHelp,gridBagConstraints);
			bp_simulBtn.add(btn_simulHelp);
			
			bp_simulBtn.setPreferredSize(new Dimension(170,130));
			
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			// Simulation tab grid: buttons at (0,0), templates at (0,1) three rows high, and the
			// fixed parameter, calculated parameters, angle range and wavelength range at x 1 in
			// rows 0 to 3.
			simulationLayout.setConstraints(bp_simulBtn, gridBagConstraints);

		bp_simulation.add(bp_simulBtn);

		//Simulationparameter
		
			//Fixed Parameter-Panel
			GridBagLayout simFixedPalyoout = new GridBagLayout();
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
			bp_simFixedParam.setLayout(simFixedPalyoout);
			bp_simFixedParam.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Fixed Parameters",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			// lable
			lbl_simFixedWl.setText("Fixed Parameter");
			lbl_simFixedWl.setForeground(Color.black);
			lbl_simFixedWl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_simFixedWl.setPreferredSize(new Dimension(140,17));
			simFixedPalyoout.setConstraints(lbl_simFixedWl,gridBagConstraints);
			bp_simFixedParam.add(lbl_simFixedWl);
		
			// ComboBox for Fixed Parameter Selection
			cb_simFixedParam.setPreferredSize(new Dimension(160,20));
			// The entry order defines the index stored in templates: 0 fixed wavelength, 1 fixed
			// angle, 2 none.
			cb_simFixedParam.setModel(new DefaultComboBoxModel<String>(new String[] { "Fixed Wavelength (nm)", "Fixed AOI(deg)", "None" }));
			// Each change runs updateSimFixedParamFields, including changes made from code with
			// setSelectedIndex.
			cb_simFixedParam.addActionListener(g_action);
			gridBagConstraints.gridy = 1;
			gridBagConstraints.insets = new Insets(5,10,5,10);
			simFixedPalyoout.setConstraints(cb_simFixedParam,gridBagConstraints);
			bp_simFixedParam.add(cb_simFixedParam);

			//label fixed AOI
			lbl_simFixedAoi.setText("Value");
			lbl_simFixedAoi.setForeground(Color.black);
			lbl_simFixedAoi.setPreferredSize(new Dimension(150,17));
			gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.insets = new Insets(10,80,5,10);
            simFixedPalyoout.setConstraints(lbl_simFixedAoi,gridBagConstraints);
		    bp_simFixedParam.add(lbl_simFixedAoi);
		
		    // textfield fixed aoi
		    tf_simFixedAoiWl.setPreferredSize(new Dimension(110,21));
		    tf_simFixedAoiWl.setMinimumSize(new Dimension(110,21));
		    gridBagConstraints.gridy = 1;
		    gridBagConstraints.gridx = 1;
		    gridBagConstraints.insets = new Insets(5,10,10,10) ;
		    simFixedPalyoout.setConstraints(tf_simFixedAoiWl,gridBagConstraints);
		    bp_simFixedParam.add(tf_simFixedAoiWl);
		
		    bp_simFixedParam.setPreferredSize(new Dimension(460,130));
		    gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
		    gridBagConstraints.gridx = 1;
		    gridBagConstraints.gridwidth = 3;
		    simulationLayout.setConstraints(bp_simFixedParam, gridBagConstraints);

		bp_simulation.add(bp_simFixedParam);
		
			//Calculated - Panel
		    gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,10,5,10),0,0);
			GridBagLayout simParamLayout = new GridBagLayout();
			bp_simParam.setLayout(simParamLayout);
			bp_simParam.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Calculated Parameters",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			bp_simParam.setPreferredSize(new Dimension(460,120));
			
			//list all Parametere
			JScrollPane scroller6 = new JScrollPane();
			scroller6.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller6.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			scroller6.setPreferredSize(new Dimension(130,100));
			scroller6.setMinimumSize(new Dimension(130,90));
			scroller6.setMaximumSize(new Dimension(130,110));

			scroller6.setViewportView(lst_simParamAllList);
			scroller6.setViewportBorder(new LineBorder(Color.black));
			// A click enables Add; presses go to an empty handler.
			lst_simParamAllList.addMouseListener(new java.awt.event.MouseAdapter() 
			{
				public void mouseClicked(java.awt.event.MouseEvent evt) 
				{
					enableParamAddButton(evt);
				}
				
				public void mousePressed(java.awt.event.MouseEvent evt) 
				{
					onParamAllListPressed(evt);
				}
			});

			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridheight = 1;
			simParamLayout.setConstraints(scroller6, gridBagConstraints);
			bp_simParam.add(scroller6);

			JPanel simParamPanel = new JPanel();
			simParamPanel.setPreferredSize(new Dimension(130,100));
			simParamPanel.setMinimumSize(new Dimension(130,90));
			simParamPanel.setMaximumSize(new Dimension(130,120));
			
			// the layout is only used for its constraints; the panel keeps its default layout
			GridBagLayout simParamPanelLayout = new GridBagLayout();

			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(20,5,0,5),0,0);
			
				//Add selected Parameter
			    btn_simParamAdd.setText("Add");
			    // Add copies the selected available parameter into the selected list unless it is
			    // already there.
			    btn_simParamAdd.addActionListener(g_action);
		    	btn_simParamAdd.setBackground(this.button_clr);			
		    	btn_simParamAdd.setFont(this.button_fnt);
		    	btn_simParamAdd.setPreferredSize(new Dimension(120,27));
				btn_simParamAdd.setMinimumSize(new Dimension(120,27));
			    btn_simParamAdd.setMaximumSize(new Dimension(120,27));
			    btn_simParamAdd.setIcon(Handler.instance().getImage("2right.gif"));
			    btn_simParamRemove.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
			    gridBagConstraints.gridy = 1;
			    simParamPanelLayout.setConstraints(btn_simParamAdd,gridBagConstraints);
				simParamPanel.add(btn_simParamAdd);
			
				// Panel leer
			    JPanel spaceSimPanel =new JPanel();
			    // Empty 120 by 8 panel that spaces Add and Remove apart inside the FlowLayout of
			    // simParamPanel.
			    spaceSimPanel.setPreferredSize(new Dimension(120,8));
			    spaceSimPanel.setMinimumSize(new Dimension(120,5));
				spaceSimPanel.setMaximumSize(new Dimension(120,8));
				gridBagConstraints.gridy = 2;
				simParamPanelLayout.setConstraints(spaceSimPanel,gridBagConstraints);
			    simParamPanel.add(spaceSimPanel);
			
		    	// Remov selected Parameter
			    btn_simParamRemove.setText("Remove");
			    btn_simParamRemove.addActionListener(g_action);
			    btn_simParamRemove.setBackground(this.button_clr);			
			    btn_simParamRemove.setFont(this.button_fnt);
			    btn_simParamRemove.setPreferredSize(new Dimension(120,27));
			    btn_simParamRemove.setMinimumSize(new Dimension(120,27));
			    btn_simParamRemove.setMaximumSize(new Dimension(120,27));
			    btn_simParamRemove.setIcon(Handler.instance().getImage("2left.gif"));
			    gridBagConstraints.gridy = 3;
			    gridBagConstraints.insets = new Insets(0,5,10,5);
			    simParamPanelLayout.setConstraints(btn_simParamRemove,gridBagConstraints);
			    simParamPanel.add(btn_simParamRemove);

			    gridBagConstraints.gridy = 0;
				gridBagConstraints.gridx = 1;
				gridBagConstraints.insets = new Insets(5,10,5,10);
			    simParamLayout.setConstraints(simParamPanel,gridBagConstraints);
				bp_simParam.add(simParamPanel);
			
				//List of selected calculated Parameters
			    JScrollPane scroller7 = new JScrollPane();
				scroller7.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
				scroller7.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

				scroller7.setPreferredSize(new Dimension(130,100));
				scroller7.setMinimumSize(new Dimension(130,90));
				scroller7.setMaximumSize(new Dimension(130,110));

				scroller7.setViewportView(lst_simParamSelList);
				scroller7.setViewportBorder(new LineBorder(Color.black));
				// A click enables Remove.
				lst_simParamSelList.addMouseListener(new java.awt.event.MouseAdapter() 
				{
					public void mouseClicked(java.awt.event.MouseEvent evt) 
				   	{
						enableParamRemoveButton(evt);
			        }
			
			   		public void mousePressed(java.awt.event.MouseEvent evt) 
			   		{
			   			onParamSelListPressed(evt);
					}
			
				});
				gridBagConstraints.gridy = 0;
				gridBagConstraints.gridx = 2;
				simParamLayout.setConstraints(scroller7,gridBagConstraints);
				bp_simParam.add(scroller7);

				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridwidth = 3;
				gridBagConstraints.insets = new Insets(5,5,5,5);
				simulationLayout.setConstraints(bp_simParam, gridBagConstraints);
			
			bp_simulation.add(bp_simParam);
		
			//Angle Range -Panel
            GridBagLayout simAoiLayout = new GridBagLayout();
            gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
			bp_simAoiRange.setLayout(simAoiLayout);
			bp_simAoiRange.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Angle Range (Deg)",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

				//Lable Angle minimum
				lbl_simAoiMin.setText("Min. AOI");
				lbl_simAoiMin.setForeground(Color.black);
				lbl_simAoiMin.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_simAoiMin.setPreferredSize(new Dimension(70,17));
				simAoiLayout.setConstraints(lbl_simAoiMin,gridBagConstraints);
				bp_simAoiRange.add(lbl_simAoiMin);
			
		        //Textfield Angle minimum
                tf_simAoiMin.setPreferredSize(new Dimension(80,20));
				tf_simAoiMin.setMinimumSize(new Dimension(80,20));
				gridBagConstraints.gridy = 1;
				gridBagConstraints.insets = new Insets(0,10,10,10);
				simAoiLayout.setConstraints(tf_simAoiMin,gridBagConstraints);
		        bp_simAoiRange.add(tf_simAoiMin);
			
			    //Lable Angle Maximum
			    lbl_simAoiMax.setText("Max. AOI");
				lbl_simAoiMax.setForeground(Color.black);
			    lbl_simAoiMax.setHorizontalAlignment(SwingConstants.CENTER);
			    lbl_simAoiMax.setPreferredSize(new Dimension(60,20));
		        gridBagConstraints.gridx = 1;
		        gridBagConstraints.gridy = 0;
		        gridBagConstraints.insets = new Insets(10,10,5,10);
		        simAoiLayout.setConstraints(lbl_simAoiMax,gridBagConstraints);
			    bp_simAoiRange.add(lbl_simAoiMax);
			
			    //Textfield Angle Maximum
			    tf_simAoiMax.setPreferredSize(new Dimension(70,20));
				tf_simAoiMax.setMinimumSize(new Dimension(70,20));
			    gridBagConstraints.gridy = 1;
		        gridBagConstraints.gridx = 1;
			    gridBagConstraints.insets = new Insets(0,10,10,10);
			    simAoiLayout.setConstraints(tf_simAoiMax,gridBagConstraints);
			    bp_simAoiRange.add(tf_simAoiMax);
			
		        //Lable Angle step
			    lbl_simAoiStep.setText("Step");
				lbl_simAoiStep.setForeground(Color.black);
				lbl_simAoiStep.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_simAoiStep.setPreferredSize(new Dimension(60,17));
				gridBagConstraints.gridx = 2;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(10,10,5,10);
				simAoiLayout.setConstraints(lbl_simAoiStep,gridBagConstraints);
				bp_simAoiRange.add(lbl_simAoiStep);
				
			    //Textfield Angle step
			    tf_simAoiStep.setPreferredSize(new Dimension(70,20));
				tf_simAoiStep.setMinimumSize(new Dimension(70,20));
			    gridBagConstraints.gridy = 1;
			    gridBagConstraints.gridx = 2;
			    gridBagConstraints.insets = new Insets(0,10,10,10);
			    simAoiLayout.setConstraints(tf_simAoiStep,gridBagConstraints);
			    bp_simAoiRange.add(tf_simAoiStep);
			
			    // Lable resultat
			    lbl_simResAoi.setText("Resolution");
				lbl_simResAoi.setForeground(Color.black);
			    lbl_simResAoi.setHorizontalAlignment(SwingConstants.CENTER);
		        lbl_simResAoi.setPreferredSize(new Dimension(60,17));
				gridBagConstraints.gridx = 3;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(10,10,5,10);
				simAoiLayout.setConstraints(lbl_simResAoi,gridBagConstraints);
				bp_simAoiRange.add(lbl_simResAoi);

				// Textfield resultat
			    tf_simResAoi.setPreferredSize(new Dimension(70,20));
			    tf_simResAoi.setMinimumSize(new Dimension(70,20));
                // Disabled, so the resolution is shown but cannot be typed; it changes only when a
                // template is loaded.
                tf_simResAoi.setEnabled(false);
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 3;
				gridBagConstraints.insets = new Insets(0,10,10,10);
				simAoiLayout.setConstraints(tf_simResAoi,gridBagConstraints);
				bp_simAoiRange.add(tf_simResAoi);
		
				bp_simAoiRange.setPreferredSize(new Dimension(460,100));
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 2;
				gridBagConstraints.gridwidth = 3;
				simulationLayout.setConstraints(bp_simAoiRange, gridBagConstraints);

			bp_simulation.add(bp_simAoiRange);

			//Wavelength Range-Panel
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
		    GridBagLayout simWlLayout = new GridBagLayout();
		    bp_simWlRange.setLayout(simWlLayout);
		    bp_simWlRange.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Wavelength Range (nm)",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

				//Lable Wavelength minimum
				lbl_simWlMin.setText("Min. Wl");
				lbl_simWlMin.setForeground(Color.black);
				lbl_simWlMin.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_simWlMin.setPreferredSize(new Dimension(70,17));
				simWlLayout.setConstraints(lbl_simWlMin,gridBagConstraints);
				bp_simWlRange.add(lbl_simWlMin);
		 		
		        //Textfield Wavelength minimum
			    tf_simWlMin.setPreferredSize(new Dimension(70,20));
			    tf_simWlMin.setMinimumSize(new Dimension(70,20));
			    gridBagConstraints.gridy = 1;
			    gridBagConstraints.insets = new Insets(0,10,10,10);
			    simWlLayout.setConstraints(tf_simWlMin,gridBagConstraints);
       		    bp_simWlRange.add(tf_simWlMin);
			
		        //Lable Wavelength maximum
			    lbl_simWlMax.setText("Max.Wl");
			    lbl_simWlMax.setForeground(Color.black);
			    lbl_simWlMax.setHorizontalAlignment(SwingConstants.CENTER);
			    lbl_simWlMax.setPreferredSize(new Dimension(80,17));
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(10,10,5,10);
				simWlLayout.setConstraints(lbl_simWlMax,gridBagConstraints);
				bp_simWlRange.add(lbl_simWlMax);
	 		
				//Textfield Wavelength maximum
		        tf_simWlMax.setPreferredSize(new Dimension(70,20));
				tf_simWlMax.setMinimumSize(new Dimension(70,20));
			    gridBagConstraints.gridy = 1;
		        gridBagConstraints.gridx = 1;
			    gridBagConstraints.insets = new Insets(0,10,10,10);
			    simWlLayout.setConstraints(tf_simWlMax,gridBagConstraints);
			    bp_simWlRange.add(tf_simWlMax);
			
				//Lable Wavelength step
			    lbl_simWlStep.setText("Step");
				lbl_simWlStep.setForeground(Color.black);
			    lbl_simWlStep.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_simWlStep.setPreferredSize(new  Dimension(60,17));
				gridBagConstraints.gridx = 2;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(10,10,5,10);
				simWlLayout.setConstraints(lbl_simWlStep,gridBagConstraints);
				bp_simWlRange.add(lbl_simWlStep);

				//Textfield Wavelength step
			    tf_simWlStep.setPreferredSize(new Dimension(70,20));
			    tf_simWlStep.setMinimumSize(new Dimension(70,20));
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 2;
				gridBagConstraints.insets = new Insets(0,10,10,10);
				simWlLayout.setConstraints(tf_simWlStep,gridBagConstraints);
				bp_simWlRange.add(tf_simWlStep);

			    // Lable resultat
				lbl_simResWl.setText("Resolution");
				lbl_simResWl.setForeground(Color.black);
				lbl_simResWl.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_simResWl.setPreferredSize(new Dimension(60,17));
				gridBagConstraints.gridx = 3;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(10,10,5,10);
				simWlLayout.setConstraints(lbl_simResWl,gridBagConstraints);
				bp_simWlRange.add(lbl_simResWl);

				// Tf resultat
			    tf_simResWl.setPreferredSize(new Dimension(70,20));
			    tf_simResWl.setMinimumSize(new Dimension(70,20));
				tf_simResWl.setEnabled(false);
				gridBagConstraints.gridx = 3;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.insets = new Insets(0,10,10,10);
				simWlLayout.setConstraints(tf_simResWl,gridBagConstraints);
				bp_simWlRange.add(tf_simResWl);

				// max range checkbox
			    JPanel fullWlPanel = new JPanel();
				
			    GridBagLayout fullWLayout = new GridBagLayout();
				gridBagConstraints = new GridBagConstraints(0,0,2,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
				fullWlPanel.setLayout(fullWLayout);
				fullWlPanel.setPreferredSize(new Dimension(460,40));
				gridBagConstraints.gridy = 2;
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridwidth = 3;
				gridBagConstraints.insets = new Insets(20,10,10,10);
				simWlLayout.setConstraints(fullWlPanel,gridBagConstraints);
				bp_simWlRange.add(fullWlPanel);
				
				chb_simWl.setText("Maximum range available for Filmstack");
				// Toggling runs updateSimWavelengthFields.
				chb_simWl.addActionListener(g_action);
				chb_simWl.setPreferredSize(new Dimension(340,25));
				gridBagConstraints = new GridBagConstraints(0,0,2,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
				fullWLayout.setConstraints(chb_simWl,gridBagConstraints);
				fullWlPanel.add(chb_simWl);

				JPanel spPanel = new JPanel();
				spPanel.setPreferredSize(new Dimension(100,25));
				gridBagConstraints.gridx = 2;
				gridBagConstraints.gridwidth = 1;
				fullWLayout.setConstraints(spPanel, gridBagConstraints);
				fullWlPanel.add(spPanel);

			    bp_simWlRange.setPreferredSize(new Dimension(460,150));
			    gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			    gridBagConstraints.gridx = 1;
			    gridBagConstraints.gridy = 3;
			    gridBagConstraints.gridwidth = 3;
			    simulationLayout.setConstraints(bp_simWlRange, gridBagConstraints);

		bp_simulation.add(bp_simWlRange);
		
		//Template
			GridBagLayout simTempLayout = new GridBagLayout();
			bp_simTemplate.setLayout(simTempLayout);
			bp_simTemplate.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Templates",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

			JPanel temBtnPanel = new JPanel();
			GridBagLayout tempBtnLayout = new GridBagLayout();
			temBtnPanel.setLayout(tempBtnLayout);
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);

				// button new template
				btn_simTemCreate.setText("Template");
				// Template asks for a name and appends it, Save Template caches the field values,
				// and Delete removes the selected template.
				btn_simTemCreate.addActionListener(g_action);
				btn_simTemCreate.setBackground(this.button_clr);
				btn_simTemCreate.setFont(this.button_fnt);
				btn_simTemCreate.setIcon(Handler.instance().getImage("new3.gif"));
				btn_simTemCreate.setPreferredSize(new Dimension(140,27));
				btn_simTemCreate.setMinimumSize(new Dimension(140,27));
				btn_simTemCreate.setMaximumSize(new Dimension(140,27));
				tempBtnLayout.setConstraints(btn_simTemCreate,gridBagConstraints);
				temBtnPanel.add(btn_simTemCreate);

				// button save template
			    btn_simTemSave.setText("Save Template");
			    btn_simTemSave.addActionListener(g_action);
			    btn_simTemSave.setBackground(this.button_clr);
			    btn_simTemSave.setFont(this.button_fnt);
			    btn_simTemSave.setIcon(Handler.instance().getImage("SaveProject_.gif"));
			    btn_simTemSave.setPreferredSize(new Dimension(140,27));
			    btn_simTemSave.setMinimumSize(new Dimension(140,27));
			    btn_simTemSave.setMaximumSize(new Dimension(140,27));
			    gridBagConstraints.gridy = 1;
			    gridBagConstraints.insets = new Insets(5,10,5,10);
			    tempBtnLayout.setConstraints(btn_simTemSave,gridBagConstraints);
			    temBtnPanel.add(btn_simTemSave);

				// button delete template
			    btn_simTemDelete.setText("Delete ");
			    btn_simTemDelete.addActionListener(g_action);
				btn_simTemDelete.setBackground(this.button_clr);
				btn_simTemDelete.setFont(this.button_fnt);
				btn_simTemDelete.setIcon(Handler.instance().getImage("recycle16.gif"));
				btn_simTemDelete.setPreferredSize(new Dimension(140,27));
				btn_simTemDelete.setMinimumSize(new Dimension(140,27));
				btn_simTemDelete.setMaximumSize(new Dimension(140,27));
				gridBagConstraints.gridy = 2;
				gridBagConstraints.insets = new Insets(5,10,5,10);
				tempBtnLayout.setConstraints(btn_simTemDelete, gridBagConstraints);
				temBtnPanel.add(btn_simTemDelete);

				lbl_simTemCrnt.setText("Current Template:");
				lbl_simTemCrnt.setForeground(Color.black);
				lbl_simTemCrnt.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_simTemCrnt.setPreferredSize(new Dimension(140,17));
				gridBagConstraints.gridy = 3;
				tempBtnLayout.setConstraints(lbl_simTemCrnt,gridBagConstraints);
				temBtnPanel.add(lbl_simTemCrnt);

				lbl_simTemSelect.setText("Template");
				lbl_simTemSelect.setForeground(Color.red);
				lbl_simTemSelect.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_simTemSelect.setPreferredSize(new Dimension(140,17));
				gridBagConstraints.gridy = 4;
				tempBtnLayout.setConstraints(lbl_simTemSelect,gridBagConstraints);
				temBtnPanel.add(lbl_simTemSelect);

				temBtnPanel.setPreferredSize(new Dimension(150,170));
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);
				simTempLayout.setConstraints(temBtnPanel,gridBagConstraints);
			bp_simTemplate.add(temBtnPanel);
		    	
	    	// Liste aller moeglichen Templatenamen
	    	GridBagLayout panel_template_Layout = new GridBagLayout();
	    	JPanel panel_template = new JPanel();
	    	panel_template.setLayout(panel_template_Layout);
	    	lbl_semTemList.setText("Template");
			lbl_semTemList.setForeground(Color.black);
			lbl_semTemList.setHorizontalAlignment(SwingConstants.CENTER);
			lbl_semTemList.setPreferredSize(new Dimension(130,20));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,10,5,10),0,0);
			panel_template_Layout.setConstraints(lbl_semTemList,gridBagConstraints);
			panel_template.add(lbl_semTemList);

			JScrollPane scroller8 = new JScrollPane();
			scroller8.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scroller8.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			scroller8.setPreferredSize(new Dimension(130,170));
			scroller8.setMinimumSize(new Dimension(130,140));
			scroller8.setMaximumSize(new Dimension(130,170));

			scroller8.setViewportView(lst_simTemList);
			scroller8.setViewportBorder(new LineBorder(Color.black));
			// A click selects and loads a template; the press handler is empty.
			lst_simTemList.addMouseListener(new java.awt.event.MouseAdapter() 
			{
				public void mouseClicked(java.awt.event.MouseEvent evt) 
				{
					onTemplateSelected(evt);
				}
				
				public void mousePressed(MouseEvent evt)
				{
				    onTemplateListPressed(evt);
				}
			});
			
			// Only this list gets a LordanoListModel here. The other JLists were built with the
			// no-argument constructor, which gives an empty read-only model, until setModel is
			// called on them.
			lst_simTemList.setModel(new LordanoListModel());
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridheight = 5;
			panel_template_Layout.setConstraints(scroller8,gridBagConstraints);
			panel_template.add(scroller8);
	       
			panel_template.setPreferredSize(new Dimension(150,190));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);
			gridBagConstraints.gridy = 1;
			simTempLayout.setConstraints(panel_template,gridBagConstraints);
			bp_simTemplate.add(panel_template);

			bp_simTemplate.setPreferredSize(new Dimension(170,400));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.gridheight = 3;
			simulationLayout.setConstraints(bp_simTemplate, gridBagConstraints);
		
		bp_simulation.add(bp_simTemplate);

		// Simulation is tab 4; Calculation follows as tab 5.
		tp_main.addTab("Simulation",bp_simulation);

		//Calculation-Tab
		
		GridBagLayout calculationLayout = new GridBagLayout();
		bp_calculation.setLayout(calculationLayout);
        bp_calculation.setBorder(new LineBorder(Color.black));
        
        	//Button
        	GridBagLayout calBtnLayout = new GridBagLayout();
        	bp_calcBtn.setLayout(calBtnLayout);
        	bp_calcBtn.setBorder(LineBorder.createGrayLineBorder());

        	//button save calculation
        	btn_calcSave.setText("Save");
        	btn_calcSave.addActionListener(g_action);
        	btn_calcSave.setBackground(this.button_clr);
        	btn_calcSave.setFont(this.button_fnt);
        	btn_calcSave.setIcon(Handler.instance().getImage("cache.gif"));
        	btn_calcSave.setPreferredSize(new Dimension(120,27));
        	btn_calcSave.setMinimumSize(new Dimension(120,27));
        	btn_calcSave.setMaximumSize(new Dimension(120,27));
        	gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,20,5,20),0,0);
        	calBtnLayout.setConstraints(btn_calcSave,gridBagConstraints);
        	bp_calcBtn.add(btn_calcSave);
        
        	//button calculation help
        	btn_calcHelp.setText("Help");
        	btn_calcHelp.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
        	btn_calcHelp.setBackground(this.button_clr);
        	btn_calcHelp.setFont(this.button_fnt);
        	btn_calcHelp.setPreferredSize(new Dimension(120,27));
        	btn_calcHelp.setMinimumSize(new Dimension(120,27));
        	btn_calcHelp.setMaximumSize(new Dimension(120,27));
        	gridBagConstraints.gridy = 1;
        	gridBagConstraints.insets = new Insets(5,20,10,20);
        	calBtnLayout.setConstraints(btn_calcHelp,gridBagConstraints);
        	bp_calcBtn.add(btn_calcHelp);
        
        	bp_calcBtn.setPreferredSize(new Dimension(170,170));
        	gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
        	calculationLayout.setConstraints(bp_calcBtn, gridBagConstraints);
		bp_calculation.add(bp_calcBtn);
		
		//Calculation parameter
        	GridBagLayout calParamLayout = new GridBagLayout();
        	bp_calcParam.setLayout(calParamLayout);
        	bp_calcParam.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Calculation Parameters",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

        	JPanel panel_combo = new JPanel();
				panel_combo.setPreferredSize(new Dimension(400,50));
				GridBagLayout panel_combo_Layout = new GridBagLayout();
				GridBagConstraints gridBagConstraints3 = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,20,5,20),0,0);
				panel_combo.setLayout(panel_combo_Layout);

				// label minimierungsverfahren
				lbl_calcSelect.setText("Minimization Algorithm");
           		lbl_calcSelect.setForeground(Color.black);
				lbl_calcSelect.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_calcSelect.setPreferredSize(new Dimension(320,17));
				lbl_calcSelect.setMinimumSize(new Dimension(320,17));
				panel_combo_Layout.setConstraints(lbl_calcSelect,gridBagConstraints3);
				panel_combo.add(lbl_calcSelect);

				//combobox minimierungsverfahren
				cb_calcSelect.setPreferredSize(new Dimension(320,26));
				cb_calcSelect.setMinimumSize(new Dimension(320,26));
				gridBagConstraints3.gridx = 0;
				gridBagConstraints3.gridy = 1;
				gridBagConstraints3.insets = new Insets(0,20,10,20);
				panel_combo_Layout.setConstraints(cb_calcSelect,gridBagConstraints3);
				panel_combo.add(cb_calcSelect);

			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);
			calParamLayout.setConstraints(panel_combo,gridBagConstraints);
			bp_calcParam.add(panel_combo);

			GridBagLayout panel_input_Layout = new GridBagLayout();
			JPanel panel_input = new JPanel();
			panel_input.setPreferredSize(new Dimension(400,50));
			panel_input.setLayout(panel_input_Layout);
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);

				//lable
				lbl_calcIter.setText("Max.  Iterations");
				lbl_calcIter.setForeground(Color.black);
				lbl_calcIter.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_calcIter.setPreferredSize(new Dimension(120,17));
				gridBagConstraints.insets = new Insets(5,10,10,5);
				panel_input_Layout.setConstraints(lbl_calcIter,gridBagConstraints);
				panel_input.add(lbl_calcIter);

				//textfield
				tf_calcIter.setPreferredSize(new Dimension(40,21));
				tf_calcIter.setMinimumSize(new Dimension(40,21));
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(5,5,10,10);
				panel_input_Layout.setConstraints(tf_calcIter,gridBagConstraints);
				panel_input.add(tf_calcIter);

				//lable
				lbl_calcFit.setText("Fit Error");
				lbl_calcFit.setForeground(Color.black);
				lbl_calcFit.setHorizontalAlignment(SwingConstants.CENTER);
				lbl_calcFit.setPreferredSize(new Dimension(120,17));
				gridBagConstraints.gridx = 2;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(5,10,10,5);
				panel_input_Layout.setConstraints(lbl_calcFit,gridBagConstraints);
				panel_input.add(lbl_calcFit);

				//textfield
			    tf_calcFit.setPreferredSize(new Dimension(40,21));
				tf_calcFit.setMinimumSize(new Dimension(40,21));
			    gridBagConstraints.gridx = 3;
			    gridBagConstraints.gridy = 0;
			    gridBagConstraints.insets = new Insets(5,5,10,10);
			    panel_input_Layout.setConstraints(tf_calcFit,gridBagConstraints);
			    panel_input.add(tf_calcFit);

			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);
			gridBagConstraints.gridy = 1;
			calParamLayout.setConstraints(panel_input,gridBagConstraints);
			bp_calcParam.add(panel_input);

			bp_calcParam.setPreferredSize(new Dimension(480,180));
			gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridwidth = 2;
			calculationLayout.setConstraints(bp_calcParam, gridBagConstraints);
		bp_calculation.add(bp_calcParam);
		
			//Display Options
			GridBagLayout calDispLayout = new GridBagLayout();
			bp_calcDisplay.setLayout(calDispLayout);
			bp_calcDisplay.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),"Display Options",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,new Font("Dialog",Font.PLAIN,11),Color.black));

				//checkbox
				chb_calcDisplayModel.setText("Show model vs. measured Plot");
				// Both display boxes report to an empty handler; only saveCalculationTemplate
				// reads their state.
				chb_calcDisplayModel.addActionListener(g_action);
				chb_calcDisplayModel.setPreferredSize(new Dimension(350,25));
				gridBagConstraints = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,20,5,20),0,0);
				calDispLayout.setConstraints(chb_calcDisplayModel,gridBagConstraints);
				bp_calcDisplay.add(chb_calcDisplayModel);

				//checkbox
				chb_calcDisplayInterval.setText("Show Confidence Interval");
				chb_calcDisplayInterval.addActionListener(g_action);
				chb_calcDisplayInterval.setPreferredSize(new Dimension(350,25));
				gridBagConstraints.gridy = 1;
				calDispLayout.setConstraints(chb_calcDisplayInterval,gridBagConstraints);
				bp_calcDisplay.add(chb_calcDisplayInterval);

			bp_calcDisplay.setPreferredSize(new Dimension(480,160));
			gridBagConstraints = new GridBagConstraints(1,0,2,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
			gridBagConstraints.gridy = 1;
			calculationLayout.setConstraints(bp_calcDisplay, gridBagConstraints);
		bp_calculation.add(bp_calcDisplay);
		
		tp_main.addTab("Calculation",bp_calculation);

		// bp_main fills the center of the content pane.
		getContentPane().add(bp_main, BorderLayout.CENTER);

		// pack sizes the dialog from the preferred sizes set above, mainly the 750 by 640 tab pane
		// plus the 140-wide button column and the insets.
		pack();

	}

//*************************************************************************
// ACTION HANDLERS
//*************************************************************************

    // nothing to do
    private void onCalcSelectAction(ActionEvent evt) {}

    // nothing to do
    private void onCalcOptionAction(ActionEvent evt) {}

    /**
     * Rebuilds the calculation section from the tab. It copies available_algorithms from the
     * current element, then writes algorithm, max_iterations, min_fit_error and a presentation
     * block holding both check boxes as true or false, and finally swaps the old element for the
     * new one in the document. Any exception is only logged.
     */
    private void saveCalculationTemplate(ActionEvent evt) {
        try {
            m_cat.debug("Calculation template is being saved");
            // ok, save in memory
            TFProperties prop = m_control.getProperties();
            Element oldCal = prop.getCalculationElement();
            Element cal = new Element("calculation");
            // Cloned because a JDOM element can have only one parent; the original is still
            // attached to oldCal, and adding it directly would throw.
            Element alg = (Element) oldCal.getChild("available_algorithms").clone();
            cal.addContent(alg);
            Element tmp = new Element("algorithm");
            tmp.addContent((String) cb_calcSelect.getSelectedItem()); // get selected
            cal.addContent(tmp);
            tmp = new Element("max_iterations");
            tmp.addContent(tf_calcIter.getText());
            cal.addContent(tmp);
            tmp = new Element("min_fit_error");
            tmp.addContent(tf_calcFit.getText());
            cal.addContent(tmp);
            Element pres = new Element("presentation");
            Element presTmp = new Element("calc_mes_plot");
            // String.valueOf gives true or false, which populateFromProperties reads back with
            // Boolean.valueOf.
            presTmp.addContent(String.valueOf(chb_calcDisplayModel.isSelected()));
            pres.addContent(presTmp);
            presTmp = new Element("conf_interval");
            presTmp.addContent(String.valueOf(chb_calcDisplayInterval.isSelected()));
            pres.addContent(presTmp);
            cal.addContent(pres);
            // The old element is removed before the new one is added, so the document keeps a
            // single calculation section.
            prop.removeNamedElement(null, oldCal);
            prop.addElement(null, cal);
        }
        catch (Exception e) {
            m_cat.error("Saving Calculation Template", e);
        }
    }


    /**
     * Maps the three entries of cb_simFixedParam to field states. Index 0 fixes the wavelength, so
     * the angle range varies; index 1 fixes the angle, so the wavelength varies; index 2 fixes
     * nothing, so both ranges vary and no fixed value is entered.
     */
    private void updateSimFixedParamFields(ActionEvent evt) {
        switch (cb_simFixedParam.getSelectedIndex())
        {
        case 0:         // AOI
          tf_simFixedAoiWl.setEnabled(true);
          tf_simAoiMin.setEnabled(true);
          tf_simAoiMax.setEnabled(true);
          tf_simAoiStep.setEnabled(true);
          tf_simWlMin.setEnabled(false);
          tf_simWlMax.setEnabled(false);
          tf_simWlStep.setEnabled(false);
          break;
        // Fixing the angle forces the film-stack range on, so only the wavelength count stays
        // editable.
        case 1:         // wavelenght
          tf_simFixedAoiWl.setEnabled(true);
          tf_simAoiMin.setEnabled(false);
          tf_simAoiMax.setEnabled(false);
          tf_simAoiStep.setEnabled(false);
          // setSelected fires no ActionEvent, so updateSimWavelengthFields does not clear the min
          // and max texts here.
          chb_simWl.setSelected(true);
          tf_simWlMin.setEnabled(false);
          tf_simWlMax.setEnabled(false);
          tf_simWlStep.setEnabled(true);
          break;
        case 2:         // theta/wavelength
          tf_simFixedAoiWl.setEnabled(false);
          tf_simAoiMin.setEnabled(true);
          tf_simAoiMax.setEnabled(true);
          tf_simAoiStep.setEnabled(true);
          tf_simWlMin.setEnabled(true);
          tf_simWlMax.setEnabled(true);
          tf_simWlStep.setEnabled(true);
          break;
        // Any other index, such as -1 when nothing is selected, leaves the fields as they are.
        default:
          break;
        }

    }


    /**
     * Checked means the film stack supplies the wavelength limits, so the limits are blanked and
     * locked, and validateSimRange no longer requires them.
     */
    private void updateSimWavelengthFields(ActionEvent evt) {
      if(chb_simWl.isSelected())
      {
        tf_simWlMin.setText("");
        tf_simWlMax.setText("");
        tf_simWlMin.setEnabled(false);
        tf_simWlMax.setEnabled(false);
      }
      else
      {
        // Unchecking unlocks the fields but does not refill them.
        tf_simWlMin.setEnabled(true);
        tf_simWlMax.setEnabled(true);
      }
    }

    // nothing to do
    private void onParamAllListPressed(MouseEvent evt) {}

    /**
     * The Add button stays enabled after use; addSimParam ignores a parameter that is already
     * selected.
     */
    private void enableParamAddButton(MouseEvent evt) {
        btn_simParamAdd.setEnabled(true);
    }

    // nothing to do
    private void onParamSelListPressed(MouseEvent evt) {}

    private void enableParamRemoveButton(MouseEvent evt) {
        btn_simParamRemove.setEnabled(true);
    }

    // nothing to do
    private void onTemplateListPressed(MouseEvent evt) {}

    /**
     * Shows the template named by the selection. Templates beyond the stored ones come from cache
     * 50 and the others from the document; either way loadTemplateIntoFields fills the tab.
     */
    private void onTemplateSelected(MouseEvent evt) {
      String simTemSelect = (String) lst_simTemList.getSelectedValue();
      lbl_simTemSelect.setText(simTemSelect);
      // Saving becomes possible as soon as a template is selected, even before any field is
      // edited.
      btn_simTemSave.setEnabled(true);

     // get template from memory
      TFProperties props = m_control.getProperties();
      // check if data exist in file or just new (and cached) one
      int selInd = lst_simTemList.getSelectedIndex();
      // Stored templates fill the first list positions and new ones are appended, so the index
      // decides the source. With 3 stored templates, index 3 (the fourth entry) gives 3 < 4 and is
      // looked up in the cache.
      List tempList = props.getContentElement("simulation_templates:").getChildren("template");

      if(tempList.isEmpty() || tempList.size() < selInd+1)
      {
    	  // The cache is keyed by template name, the same key saveSimTemplate uses.
    	  Element simTemp = (Element) m_control.getLocalCache(50).get(simTemSelect);
    	  if(simTemp != null)
    	  {
            loadTemplateIntoFields(simTemp);
          }
          else
          {
    	    // A template that was added to the list but never saved with Save Template has no data
    	    // anywhere, so the user is told to enter it again.
    	    String[] msg = new String[3];
            msg[0] = "Template " + simTemSelect + " is NOT found";
    	    msg[1] = "In the local Cache- the data was NOT saved"; 
    	    msg[2] = "Please re-enter the data and SAVE template"; 
    	    Handler.instance().popMessage(msg,"Data is NOT Available","error");
    	  }
      }
      else
      {
        // the template is stored in the file, use the stored one
        Element simTemp = props.getNamedElement("simulation_templates:","template","name",simTemSelect);
        // A stored template whose name is not found leaves the fields unchanged and shows no
        // message.
        if(simTemp != null)
        {
          loadTemplateIntoFields(simTemp);
        }
      }
    }

    /**
     * Copies one template element into the simulation widgets; every value is read through
     * getNestedProperty relative to this element.
     */
    private void loadTemplateIntoFields(Element simTemp)
    {
          TFProperties props = m_control.getProperties();
          int fixed;
          try
          {
            // A missing or non-numeric fixed parameter falls back to 1, the fixed angle.
            fixed = Integer.parseInt(props.getNestedProperty(TFProperties.SIMULATION_FIXED_PARAMETER,simTemp,false).getValue());
          }
          catch (Exception e)
          {
            fixed = 1;
          }
          // Fires an action event, so updateSimFixedParamFields adjusts which fields are enabled
          // before the values are written.
          cb_simFixedParam.setSelectedIndex(fixed);
          tf_simFixedAoiWl.setText(props.getNestedProperty(TFProperties.SIMULATION_FIXED_PARAMETER_VALUE,simTemp,false).getValue());
          String[] retSt = props.getNestedProperty(TFProperties.SIMULATION_CALCULATION_PARAMETERS,simTemp,false).getValues();

          LordanoListModel tflm = (LordanoListModel) lst_simParamSelList.getModel();
          // Fills the existing model of the selected-parameter list from the template's calculated
          // parameters.
          tflm.addFreshArray(retSt);
          tf_simResWl.setText(props.getNestedProperty(TFProperties.SIMULATION_WAVELENGTH_RESOLUTION,simTemp,false).getValue());
          tf_simResAoi.setText(props.getNestedProperty(TFProperties.SIMULATION_AOI_RESOLUTION,simTemp,false).getValue());

          tf_simAoiMin.setText(props.getNestedProperty(TFProperties.SIMULATION_MIN_ANGLE,simTemp,false).getValue());
          tf_simAoiMax.setText(props.getNestedProperty(TFProperties.SIMULATION_MAX_ANGLE,simTemp,false).getValue());
          tf_simAoiStep.setText(props.getNestedProperty(TFProperties.SIMULATION_ANGLE_STEP,simTemp,false).getValue());

          tf_simWlMin.setText(props.getNestedProperty(TFProperties.SIMULATION_MIN_WAVELENGTH,simTemp,false).getValue());
          tf_simWlMax.setText(props.getNestedProperty(TFProperties.SIMULATION_MAX_WAVELENGTH,simTemp,false).getValue());
          tf_simWlStep.setText(props.getNestedProperty(TFProperties.SIMULATION_WAVELENGTH_STEP,simTemp,false).getValue());
  		  // get flag for auto wavelength range
  		  chb_simWl.setSelected(props.getNestedProperty(TFProperties.SIMULATION_WAVELENGTH_RANGE,simTemp,false).getValue().equals("true"));
    }



    /**
     * Builds a template element from the tab and stores it in cache 50 under the selected name.
     * Nothing reaches the document until Save moves the cache across.
     */
    private void saveSimTemplate(ActionEvent evt) {
      // validate
      if(!validateSimulationInputs())
      {
        return;
      }
      // ok, save in memory
      Element simTemp = null;
      // get name
      String selTemp = (String) lst_simTemList.getSelectedValue();
      // The element holds, in order, name, fixed, an optional calculated_parameters, resolution,
      // then angle, wavelength or both, and finally filmstack_range.
      simTemp = new Element("template");
      Element temp = new Element("name");
      temp.addContent(selTemp);
      simTemp.addContent(temp);
      // fixed
      Element fixed = new Element("fixed");
      temp = new Element("parameter");
      // The combo index is stored as text, for example 1 for a fixed angle, and
      // loadTemplateIntoFields parses it back.
      temp.addContent(String.valueOf(cb_simFixedParam.getSelectedIndex()));
      fixed.addContent(temp);
      temp = new Element("value");
      temp.addContent(tf_simFixedAoiWl.getText());
      fixed.addContent(temp);
      simTemp.addContent((Element) fixed.clone());
      // calculated parameters
      Element calc_pars = new Element("calculated_parameters");
      LordanoListModel tfLM = (LordanoListModel) lst_simParamSelList.getModel();
      // calculated_parameters is written only when at least one parameter is selected.
      if(!tfLM.isEmpty()) // if list is not empty
      {
        Enumeration ennu = tfLM.elements();
        while(ennu.hasMoreElements())
        {
          // Each selected parameter becomes one type child, in list order.
          temp = new Element("type");
          temp.addContent((String)ennu.nextElement());
          calc_pars.addContent(temp);
        }
        simTemp.addContent((Element)calc_pars.clone());
      }
      // resolution
      Element res = new Element("resolution");
      temp = new Element("wavelength_resolution");
      temp.addContent(tf_simResWl.getText());
      res.addContent(temp);
      temp = new Element("aoi_resolution");
      temp.addContent(tf_simResAoi.getText());
      res.addContent(temp);
      simTemp.addContent((Element) res.clone());
      // range - what fixed parameter was selected 0-AOI, 1-WL, 2-AOI/Wavelength
      // angle
      if(cb_simFixedParam.getSelectedIndex() == 0 )
      {
        // Fixed wavelength (index 0) varies the angle, so only the angle range is written.
        Element angle = new Element("angle");
        temp = new Element("min");
        temp.addContent(tf_simAoiMin.getText());
        angle.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simAoiMax.getText());
        angle.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simAoiStep.getText());
        angle.addContent(temp);
        simTemp.addContent((Element) angle.clone());
      }
      else if(cb_simFixedParam.getSelectedIndex() == 1) // wavelength
      {
        // Fixed angle (index 1) varies the wavelength; min and max are empty text while the
        // film-stack range is on.
        Element wavelength = new Element("wavelength");
        temp = new Element("min");
        temp.addContent(tf_simWlMin.getText());
        wavelength.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simWlMax.getText());
        wavelength.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simWlStep.getText());
        wavelength.addContent(temp);
        simTemp.addContent((Element) wavelength.clone()); // add wavelenth
      }
      else // angle and wavelength
      {
        // Nothing fixed: both ranges are written, the angle first.
        Element angle = new Element("angle");
        temp = new Element("min");
        temp.addContent(tf_simAoiMin.getText());
        angle.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simAoiMax.getText());
        angle.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simAoiStep.getText());
        angle.addContent(temp);
        simTemp.addContent((Element) angle.clone()); // add angle
        Element wavelength = new Element("wavelength");
        temp = new Element("min");
        temp.addContent(tf_simWlMin.getText());
        wavelength.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simWlMax.getText());
        wavelength.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simWlStep.getText());
        wavelength.addContent(temp);
        simTemp.addContent((Element) wavelength.clone()); // add wavelenth
      }
      // filmstack range
      Element stack = new Element("filmstack_range");
      // Stored as the text true or false, which loadTemplateIntoFields compares with true.
      if(chb_simWl.isSelected())
      {
        stack.addContent("true");
      }
      else
      {
        stack.addContent("false");
      }
      simTemp.addContent((Element) stack.clone());

      // get cache
      HashMap simCache = m_control.getLocalCache(50);
      // check if already exist
      if(simCache.containsKey(selTemp))
      {
        // Overwriting needs confirmation. Answering No keeps the earlier cached element and drops
        // the new one.
        String[] msg = new String[3];
        msg[0] = "Template " + selTemp + " is already saved";
        msg[1] = "In the local Cache"; 
        msg[2] = "Do you want to overwrite it?"; 
        int answer = Handler.instance().popConfirmDialog(msg,"Template Exists","YES_NO",JOptionPane.WARNING_MESSAGE);
        if(answer == JOptionPane.YES_OPTION)
        {
          simCache.remove(selTemp);
          // cache
          simCache.put(selTemp,simTemp);
        }
      }
      else
      {
          // cache
          simCache.put(selTemp,simTemp);
      }
      // Enables Save so the cached templates can be moved into the document.
      btn_simulSave.setEnabled(true);
    }


    /**
     * Checks the fields needed for the chosen fixed parameter and shows at most one message. On
     * failure the offending label turns to the error color.
     */
    private boolean validateSimulationInputs()
    {
        String[] msg = new String[2];

        // Fixed wavelength: the angle range must be complete and numeric, and a fixed value must
        // be present.
        if(cb_simFixedParam.getSelectedIndex() == 0)// checking angle input data
        {
          if(!validateSimRange(0))
            return false;
              // Only emptiness of the fixed value is checked here, not whether it is a number.
              if(tf_simFixedAoiWl.getText().equals(""))
            {
            lbl_simFixedAoi.setForeground(Constants.error_color);
            msg[0] = "Fixed Wavelength value is NOT specified";
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Data is Missing","error");
              return false;
            }

        }
        else if(cb_simFixedParam.getSelectedIndex() == 1)// checkin wavelength
        {
          // Fixed angle: the wavelength range must pass validateSimRange, and a fixed value must
          // be present.
          if(!validateSimRange(1))
            return false;
          if(tf_simFixedAoiWl.getText().equals(""))
          {
            lbl_simFixedAoi.setForeground(Constants.error_color);
            msg[0] = "Fixed AOI value is NOT specified";
              msg[1] = "Please correct the problem and try again";
            Handler.instance().popMessage(msg,"Data is Missing","error");
              return false;
          }

        }

        else // checking both angle and wavelength
        {
          // Nothing fixed: both ranges are checked, the angle first, and no fixed value is needed.
          if(!validateSimRange(0))
            return false;
          if(!validateSimRange(1))
            return false;
        }
        // if we are here- all ok- clear all labels
        resetSimLabelColors();
        // Labels are reset only when every check passes, so a label marked in a failed pass stays
        // red until then.
        return true;
    }

    /**
     * Restores the normal color on the seven simulation labels that validation may mark.
     */
    private void resetSimLabelColors()
    {
      lbl_simAoiMin.setForeground(Constants.label_color);
      lbl_simAoiMax.setForeground(Constants.label_color);
      lbl_simAoiStep.setForeground(Constants.label_color);

      lbl_simWlMin.setForeground(Constants.label_color);
      lbl_simWlMax.setForeground(Constants.label_color);
      lbl_simWlStep.setForeground(Constants.label_color);
      lbl_simFixedAoi.setForeground(Constants.label_color);
    }



    /**
     * Validates one range, 0 for angle and 1 for wavelength, in two stages. First it checks for
     * emptiness, stopping at the first empty field in the order min, max, step; then it checks
     * numeric form with UtilsLeo.isDoubleString.
     */
    private boolean validateSimRange(int type)
    {
      int error = 0;               // no error
      String[] msg = new String[2];
      double ret = 0;

      switch(type)
      {
        case 0:                   // angle
            // Only the first empty field is reported and marked; for example, with both min and
            // max empty only Min. AOI turns red.
            if(tf_simAoiMin.getText().equals("")) // if min AOI is specified
            {
              lbl_simAoiMin.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Min. AOI is not specified";
            }
            else if(tf_simAoiMax.getText().equals("")) // if max AOI is specified
            {
              lbl_simAoiMax.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Max. AOI is not specified";
            }
            else if(tf_simAoiStep.getText().equals("")) // if AOI step
            {
              lbl_simAoiStep.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Number of AOI is not specified";
            }
            if(error != 0)
            {
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Data is NOT complete","error");
              return false;
            }
            // check if number are correct
            if(!UtilsLeo.isDoubleString(tf_simAoiMin.getText()) || !UtilsLeo.isDoubleString(tf_simAoiMax.getText()) || !UtilsLeo.isDoubleString(tf_simAoiStep.getText()) )
            {
              msg[0] = "AOI field contains INVALID number";
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Invalid data","error");
              return false;
            }
            break;
        case 1:
          // With the film-stack range on, min and max are not required; the step is required in
          // both cases.
          if(!chb_simWl.isSelected())
          {
            if(tf_simWlMin.getText().equals("")) // if min wavelength range is specified
            {
                lbl_simWlMin.setForeground(Constants.error_color);
                msg[0] = "Min. Wavelength is not specified";
                error = 1;
            }
            else if(tf_simWlMax.getText().equals("")) // if max wavelength range is specified
            {
              lbl_simWlMax.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Max. Wavelength is not specified";
            }
          }
          // The step is tested only if min and max passed, keeping one message per call.
          if(error == 0 && tf_simWlStep.getText().equals("")) // if wavelength step specified
          {
              lbl_simWlStep.setForeground(Constants.error_color);
              msg[0] = "Number of Wavelength is not specified";
              error = 1;
          }
          if(error != 0)
          {
            msg[1] = "Please correct the problem and try again";
            Handler.instance().popMessage(msg,"Data is NOT complete","error");
            return false;
          }
          // check if number are correct
          if(!chb_simWl.isSelected())
          {
            // Numbers are checked only while the film-stack range is off, so with it on the step
            // text is accepted without a numeric test.
            if(!UtilsLeo.isDoubleString(tf_simWlMin.getText()) || !UtilsLeo.isDoubleString(tf_simWlMax.getText()) || !UtilsLeo.isDoubleString(tf_simWlStep.getText()) )
            {
              msg[0] = "Wavelength" + "field contains INVALID number";
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Invalid data","error");
              return false;
            }
          }
              break;
        default:
          break;
      }
      return true;
    }


    /**
     * Asks for a name, appends it to the simulation list, selects it and fills the tab with
     * default values. The template is not cached until Save Template is pressed.
     */
    private void addSimTemplate(ActionEvent evt) {
        String[] msg = new String[2];
        msg[0] = "Please enter the name";
        msg[1] = "Of a new template";
        String title = new String("Template Name");


        String name = Handler.instance().popInputDialog(msg,title,"info");
        // A cancelled input dialog gives null and nothing changes; any other returned name is
        // added exactly as typed.
        if(name == null)
        {
          return;
        }

        LordanoListModel tf = (LordanoListModel) lst_simTemList.getModel();
        // Appended at the end, after the stored templates, which keeps the index rule that
        // onTemplateSelected uses.
        tf.addElement(name);
        // report on it
        lst_simTemList.setSelectedIndex(tf.getSize()-1);
        // Selecting from code fires no mouse click, so onTemplateSelected does not run and
        // lbl_simTemSelect keeps its old text; Save Template is enabled here instead.
        btn_simTemSave.setEnabled(true);
        // load template
        this.loadSimulationTemplate();
    }


    /**
     * Removes the selected simulation template from cache 50 or from the document, using the same
     * index rule as onTemplateSelected, and then drops it from the list.
     */
    private void deleteSimTemplate(ActionEvent evt) {
        // get selected one
        String selTemp = (String)lst_simTemList.getSelectedValue();
        m_cat.debug("btn_simTemDeleteActionPerformed: selected = "+ selTemp);
        // With nothing selected there is nothing to delete.
        if (selTemp == null) return;
        // remove it for user
        // check if data exist in file or just new (and cached) one
        TFProperties props = m_control.getProperties();
        int selInd = lst_simTemList.getSelectedIndex();
        List tempList = props.getContentElement("simulation_templates:").getChildren("template");
        // For example, with 2 stored templates, deleting index 2 removes the cached entry, while
        // deleting index 0 or 1 removes the stored element by name.
        if(tempList.isEmpty() || tempList.size() < selInd+1)
        {
          // if it has been cached //
          m_control.getLocalCache(50).remove(selTemp);
        }
        else
        {
          props.removeNamedElement("simulation_templates:", "template", "name",selTemp);
        }
        LordanoListModel tf = (LordanoListModel) lst_simTemList.getModel();
        // Removed by index after the data is gone; later entries shift down by one.
        tf.removeElementAt(selInd);

    }



  /**
   * Drops the highlighted entry from the selected-parameter list.
   */
  private void removeSimParam(ActionEvent evt)
  {
    String param = (String) lst_simParamSelList.getSelectedValue();
    LordanoListModel tf = (LordanoListModel) lst_simParamSelList.getModel();
    tf.removeElement(param);
  }

  /**
   * Copies the highlighted available parameter into the selected list once; a parameter already
   * listed is not added again.
   */
  private void addSimParam(ActionEvent evt)
  {
    String param = (String) lst_simParamAllList.getSelectedValue();
    LordanoListModel tf = (LordanoListModel) lst_simParamSelList.getModel();
    if(!tf.contains(param)) // if it is NOT in the list
        tf.addElement(param);
  }


  /**
   * Moves every simulation template in cache 50 into the document; the file is written only by
   * SaveAll.
   */
  private void saveCacheToDocument2(ActionEvent evt)
  {
    m_control.addCacheToDoc(50);
  }

  /**
   * Only confirmation 0 proceeds. Drops the simulation templates held in cache 50 and lists the
   * stored ones again.
   */
  private void discardSimTemplates(ActionEvent evt)
  {
    // After confirmation, clears cache 50 and relists only the stored template names, so templates
    // created in this session disappear.
    int tag = Handler.instance().popConfirmDialog(new String[]{"All simulation templates in the cache will be discarded",
                                                               "Templates that are already Saved are not affected",
                                                               "Do you want to proceed? "}, "Warning Discarding Changes", "YES_NO", JOptionPane.WARNING_MESSAGE);
    if(tag==JOptionPane.YES_OPTION)
    {
      m_control.cleanLocalCache(50);
      ((LordanoListModel)lst_simTemList.getModel()).addFreshArray(m_control.getProperties().getProperty(TFProperties.SIMULATION_TEMPLATE_NAMES, false).getValues());
      // With the cache empty there is nothing left to move, so Save is disabled.
      btn_simulSave.setEnabled(false);
    }
  }

    // nothing to do
    private void onDefSpecMinWlAction(ActionEvent evt) {}

    // nothing to do
    private void onDefSpecMaxWlAction(ActionEvent evt) {}

    // nothing to do
    private void onDefSpecAction(ActionEvent evt) {}

    /**
     * Checked: the limits are blanked and locked because the full spectrum is used. Unchecked:
     * they are unlocked and refilled from the stored defaults rather than left empty.
     */
    private void updateDefSpecWavelengthFields(ActionEvent evt) {
      if(chb_defSpecFull.isSelected())
      {
        tf_defSpecMinWl.setText("");
        tf_defSpecMaxWl.setText("");
        tf_defSpecMinWl.setEnabled(false);
        tf_defSpecMaxWl.setEnabled(false);
      }
      else
      {
        tf_defSpecMinWl.setEnabled(true);
        tf_defSpecMaxWl.setEnabled(true);
        // get definition values
        TFProperties props = m_control.getProperties();
        tf_defSpecMinWl.setText(props.getProperty(TFProperties.DEFAULT_MIN_WAVELENGTH,false).getValue());
        tf_defSpecMaxWl.setText(props.getProperty(TFProperties.DEFAULT_MAX_WAVELENGTH,false).getValue());
      }
    }

    
        /**
         * Saves the Defaults tab. After validateInput passes, it builds a unit element holding
         * units, parametrized-material limits, default variables, default ranges and conventions,
         * updates the static conventions on TFProperties, and then replaces the unit section of
         * the document.
         */
        private void saveProperties2(ActionEvent event) {
               
    
        if (!validateInput()) return;
        
        // The unit element is created through the controller, unlike the nested elements, which
        // are plain JDOM elements.
        Element unitElement=m_control.createElement("unit",null,null);        
        // Combo indices are stored as text, for example 0 for the first wavelength unit.
        unitElement.addContent(new Element("wavelength_unit").addContent(String.valueOf(cb_wlUnit.getSelectedIndex())));
        unitElement.addContent(new Element("optical_const_unit").addContent(String.valueOf(cb_optUnit.getSelectedIndex())));
        unitElement.addContent(new Element("wavelength_resolution").addContent(tf_wlAccuracy.getText()));
        unitElement.addContent(new Element("min_wavelength").addContent(tf_parMat_min.getText()));
        unitElement.addContent(new Element("max_wavelength").addContent(tf_parMat_max.getText()));
        unitElement.addContent(new Element("num_points").addContent(tf_parMat_pts.getText()));   
        
        Element def_variables=new Element("default_spectrum_variables");
        def_variables.addContent(new Element("default_wl").addContent(tf_defWlParam.getText()));
        def_variables.addContent(new Element("default_angle").addContent(tf_defAoiParam.getText()));
        def_variables.addContent(new Element("fixed_variable").addContent(String.valueOf(cb_defFixedTypeParam.getSelectedIndex())));
        def_variables.addContent(new Element("spectral_variable").addContent(String.valueOf(cb_defVarTypeParam.getSelectedIndex())));        
        unitElement.addContent((Element)def_variables.clone());
       
        Element def_spec_ranges=new Element("default_spectral_ranges");        
        // Full spectrum is written as true or false; min and max are written even when empty,
        // which happens when the full range is on.
        def_spec_ranges.addContent(new Element("full_spectrum").addContent(String.valueOf(chb_defSpecFull.isSelected())));        
        def_spec_ranges.addContent(new Element("min_wavelength").addContent(tf_defSpecMinWl.getText()));
        def_spec_ranges.addContent(new Element("max_wavelength").addContent(tf_defSpecMaxWl.getText()));
        def_spec_ranges.addContent(new Element("num_points_wl").addContent(tf_defSpecPtsWl.getText()));
        def_spec_ranges.addContent(new Element("min_angle").addContent(tf_defSpecMinAOI.getText()));
        def_spec_ranges.addContent(new Element("max_angle").addContent(tf_defSpecMaxAOI.getText()));
        def_spec_ranges.addContent(new Element("num_points_angle").addContent(tf_defSpecPtsAOI.getText()));
        unitElement.addContent((Element)def_spec_ranges.clone());
        
        Element convElement=new Element("convention");
        String refl_convention=null;
        // Index 0 becomes Azzam and any other index BIL, following the order of the combo items.
        if (cb_defRefConvention.getSelectedIndex()==0)
            refl_convention="Azzam";
        else
            refl_convention="BIL";
        
        convElement.addContent(new Element("reflectance_convention").addContent(refl_convention));
        
        String delta_convention=null;
        if (cb_defDeltaConvention.getSelectedIndex()==0)
            delta_convention="half";
        else
            delta_convention="full";
        convElement.addContent(new Element("delta_convention").addContent(delta_convention));
        
        // The comments are written into the saved XML to document the allowed values.
        convElement.addContent(new Comment("reflectance_convention can be Azzam or BIL; Azzam Rp=-Rs at AOI=0; BIL:Rp=Rs"));
        convElement.addContent(new Comment("delta_convention can be full or half;full: 0-360 deg and half 0-180deg range"));
        unitElement.addContent((Element)convElement.clone());
        
        TFProperties properties=m_control.getProperties(); 
        // The static conventions change at once, before anything is written to file, so code that
        // reads them sees the new values immediately.
        TFProperties.General_Convention=refl_convention;
        TFProperties.Delta_Convention=delta_convention;
        
        //removing old version of unit section
        properties.removeNamedElement(null,properties.getContentElement("unit:"));
        //adding new version
        m_control.addLocalToDoc(null);
        
    }
    
    /**
     * Validates the Defaults tab in three passes: the fixed and spectral variables must differ, no
     * required field may be empty (every empty one is marked together), and every value must
     * parse. Each failing pass shows one message and stops.
     */
    private boolean validateInput(){
                
        
        int pb=0;
        // Both combos list Wavelength then Angle, so equal indices mean the same variable type was
        // chosen twice.
        if (cb_defFixedTypeParam.getSelectedIndex()==cb_defVarTypeParam.getSelectedIndex()){
            Handler.instance().popMessage(new String[]{"Fixed and Spectral Variables should be of Different Type",
                                          "Please correct the problem and save again"},
                                          "Parameters do NOT match","error");
            return false;
        }
        
        
        
        //checking for empty fields       
        if (tf_parMat_min.getText().equals("")){
            lbl_parMat_min.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_parMat_max.getText().equals("")){
            lbl_parMat_max.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_parMat_pts.getText().equals("")){
            lbl_parMat_pts.setForeground(Constants.error_color);
            pb=1;
        }
        // Min and max wavelengths are required only while the full range is off.
        if (!chb_defSpecFull.isSelected()){
            if (tf_defSpecMinWl.getText().equals("")){
                lbl_defSpecMinWl.setForeground(Constants.error_color);
                pb=1;
            }
            if (tf_defSpecMaxWl.getText().equals("")){
                lbl_defSpecMaxWl.setForeground(Constants.error_color);
                pb=1;
            }
        }
        if (tf_defSpecPtsWl.getText().equals("")){
            lbl_defSpecPtsWl.setForeground(Constants.error_color);
            pb=1;
        }
        
        if (tf_defSpecMinAOI.getText().equals("")){
            lbl_defSpecMinAOI.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_defSpecMaxAOI.getText().equals("")){
            lbl_defSpecMaxAOI.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_defSpecPtsAOI.getText().equals("")){
            lbl_defSpecPtsAOI.setForeground(Constants.error_color);
            pb=1;
        }
        
        
        
        
        if (tf_defWlParam.getText().equals("")){
            lbl_defWlParam.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_defAoiParam.getText().equals("")){
            lbl_defAoiParam.setForeground(Constants.error_color);
            pb=1;
        }
        
        
        
        
        
        
        // Every empty field has already been marked before this single message, unlike the
        // simulation checks, which stop at the first.
        if (pb==1){
            Handler.instance().popMessage(new String[]{"Some textfields are EMPTY",
                                          "Please correct the problem and try again"},
                                          "Empty textfield","error");
            return false;
        }
        
        // Colors are reset before the numeric pass, so a field that fails parsing is not marked.
        resetLabelColors2();                
        try{
            //checking for correct values
            Double mm=null;
            // Values are parsed only to test them. Double.valueOf accepts forms such as 1e3 and
            // surrounding spaces, while point counts must be integers: 400 passes and 400.0 fails.
            int i=0;
            mm=Double.valueOf(tf_parMat_min.getText());
            mm=Double.valueOf(tf_parMat_max.getText());
            i=Integer.parseInt(tf_parMat_pts.getText());
            if (!chb_defSpecFull.isSelected()){
                mm=Double.valueOf(tf_defSpecMinWl.getText());
                mm=Double.valueOf(tf_defSpecMaxWl.getText());
            }                
            i=Integer.parseInt(tf_defSpecPtsWl.getText()); 
            mm=Double.valueOf(tf_defSpecMinAOI.getText());
            mm=Double.valueOf(tf_defSpecMaxAOI.getText());
            i=Integer.parseInt(tf_defSpecPtsAOI.getText());  
            mm=Double.valueOf(tf_defWlParam.getText());
            mm=Double.valueOf(tf_defAoiParam.getText());
            
                       
        }
        catch (Exception ex){ 
            Handler.instance().popMessage(new String[]{"Some textfields have INVALID data",
                                          "Please correct the problem and try again"},
                                          "Invalid input data","error");
            return false;            
        }
        
        return true;
        
    }
    
    /**
     * Restores the normal color on the eleven Defaults labels that validateInput may mark.
     */
    private void resetLabelColors2(){
        lbl_defSpecMinWl.setForeground(Constants.label_color);
        lbl_defSpecMaxWl.setForeground(Constants.label_color);
        lbl_defSpecPtsWl.setForeground(Constants.label_color);        
        lbl_defWlParam.setForeground(Constants.label_color);
        lbl_defAoiParam.setForeground(Constants.label_color);
        lbl_parMat_min.setForeground(Constants.label_color);
        lbl_parMat_max.setForeground(Constants.label_color);
        lbl_parMat_pts.setForeground(Constants.label_color);
        lbl_defSpecMinAOI.setForeground(Constants.label_color);
        lbl_defSpecMaxAOI.setForeground(Constants.label_color);
        lbl_defSpecPtsAOI.setForeground(Constants.label_color);                
    }
    
        /**
         * Lets the user pick a file inside the measurements directory and stores that file's
         * folder, relative to the working directory, in tf_mesSource.
         */
        private void browseMeasurementsDir(ActionEvent event) {
    
        // Only the file-directory source can be browsed.
        if (!rb_mesDir.isSelected()) return;
                
        String currentDir=System.getProperty("user.dir");
        // The chooser starts in the stored measurements folder under the working directory.
        String defPath=currentDir+File.separator+m_control.getProperties().getProperty(TFProperties.MEASUREMENT_SOURCE_URL,false).getValue();
        
        File file=Handler.instance().getFile(defPath,"Selecting Measurements directory","");
        // A null file, as when the chooser is closed without a choice, ends the method.
        if (file==null) return;
        
        String filePath=file.getPath();
        // The path must start with the install directory for the check to pass.
        if (!filePath.startsWith(System.getProperty("user.dir")+File.separator)){            
            Handler.instance().popMessage(new String[]{"The File Directory you have selected:",filePath,
                                            "Is NOT located inside the TFCompanion installation directory",
                                            "Please move measurement files or select another another directory"},
                                            "Incorrect Location","error");
            return;
        }            
        
        // Strips the working directory and one separator, and the file name is cut off next. For
        // example, with working directory /opt/app and file /opt/app/meas/run1/a.txt, this gives
        // meas/run1/a.txt, and the field shows meas/run1.
        filePath=filePath.substring(System.getProperty("user.dir").length()+1,filePath.length());
        m_cat.debug("Loacation>>>>>>>>== "+filePath);
        
        //cutting the file name part
        if (filePath.lastIndexOf(File.separator)!=-1)
            filePath=filePath.substring(0,filePath.lastIndexOf(File.separator));
        // A file lying directly in the working directory has no separator left, so its own name is
        // shown.
        tf_mesSource.setText(filePath);  

    }
    
    

    
    
     
    /**
     * Restores the default measurements folder if it exists under the working directory, and sets
     * the radio from MEASUREMENT_SOURCE, where an empty value means a file directory.
     */
    private void checkDefaultMeasurementsDir(ActionEvent event) {
        
        String currentDir=System.getProperty("user.dir");
        String defPath=m_control.getProperties().getProperty(TFProperties.MEASUREMENT_SOURCE_URL,true).getValue();
        // The default is a path relative to the working directory.
        String checkPath=currentDir+File.separator+defPath;
        
        File file=new File(checkPath);
        if (!file.exists()){
            Handler.instance().popMessage(new String[]{"The default measurements directory: "+defPath,
                                          "Is not found. Please select another directory",
                                          "Or create /measurement directory in your TFCompanion installation"},
                                          "Problem with Measurements directory","warning");
            // A missing folder leaves both the field and the radio unchanged.
            return;
        }
        
        
        tf_mesSource.setText(defPath);
        if (m_control.getProperties().getProperty(TFProperties.MEASUREMENT_SOURCE,true).getValue().equals(""))
                rb_mesDir.setSelected(true);     
            
        else
            rb_mesDB.setSelected(true);
        
    }
    
    
    
  
      
    /**
     * Picks a filmstack repository file and stores its path relative to the working directory,
     * with the file name kept.
     */
    private void browseFilmstackRepository(ActionEvent event) {
        
        if (!rb_flmRepository.isSelected()) return;
            
        String currentDir=System.getProperty("user.dir");
        String defPath=currentDir+File.separator+m_control.getProperties().getProperty(TFProperties.FILMSTACK_SOURCE_URL,false).getValue();
        
        File file=Handler.instance().getFile(defPath,"Selecting Filstacks Repository","db");
        if (file==null) return;
        
        String filePath=file.getPath();
        // Accepts any path in which the working directory text appears.
        if (filePath.indexOf(System.getProperty("user.dir")) ==-1){
            Handler.instance().popMessage(new String[]{"The Detabase you have selected:",defPath,
                                            "Is NOT located inside the TFCompanion installation directory",
                                            "Please move this repository or select another one"},
                                            "Incorrect Location","error");
            return;
        }            
        
        // For example, working directory /opt/app and file /opt/app/stacks/f.db give stacks/f.db,
        // which saveSources later splits into url stacks and source f.db.
        filePath=filePath.substring(System.getProperty("user.dir").length()+1,filePath.length());
        m_cat.debug("Loacation>>>>>>>>== "+filePath);
        
        tf_flmSource.setText(filePath);             
    }
    
    
    
    
    /**
     * Restores the default filmstack repository after three checks, each of which ends the method
     * with a message on failure: the file exists, DbManager recognises it as a Filmstack store,
     * and the store is valid.
     */
    private void checkDefaultFilmstackRepository(ActionEvent event) {
        
        TFProperties properties=m_control.getProperties();
        String currentDir=System.getProperty("user.dir");
        String defRep=properties.getProperty(TFProperties.FILMSTACK_SOURCE,true).getValue();
        String prjPath=properties.getProperty(TFProperties.FILMSTACK_SOURCE_URL,true).getValue()+File.separator+defRep;       
        // The check path is absolute (working directory, url and file), while the field later
        // shows only the relative url and file.
        String checkPath=currentDir+File.separator+prjPath;
        
        //checking that the default filmstack repository exists
        File file=new File(checkPath);
        if (!file.exists()){
            Handler.instance().popMessage(new String[]{"The default filmstacks repository: "+checkPath,
                                          "Is not found. Your installation may be not complete",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default materials Database Problem","error");
            return;
        }
        
        if (!DbManager.instance().isStoreExist("Filmstack",checkPath)) {
            Handler.instance().popMessage(new String[]{"The default filmstacks repository: "+checkPath,
                                          "Is not VALID.",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default filmstacks Repository Problem","error");
            return;
        }
        
        
        //checking validity of the database----------------------------------------
        boolean dbValid=DbManager.instance().isStoreValid("Filmstack",checkPath);        
        if (!dbValid) {
            Handler.instance().popMessage(new String[]{"The Filmstacks Database Cannot be Opened",
                                          "It may be Corrupted or it is an old version",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Problem Opening Default Filmstack Database","error");
            return;
        }
        
        
        
        // A name ending in db or DB selects Repository; any other name selects the Database radio.
        if (!defRep.endsWith("db") && !defRep.endsWith("DB"))
                rb_flmDB.setSelected(true); 
            else
                rb_flmRepository.setSelected(true);
        tf_flmSource.setText(prjPath);
    }

    
    /**
     * Same flow as browseFilmstackRepository, for the materials repository.
     */
    private void browseMaterialRepository(ActionEvent event) {
        
        if (!rb_matRepository.isSelected()) return;
            
        String currentDir=System.getProperty("user.dir");
        String defPath=currentDir+File.separator+m_control.getProperties().getProperty(TFProperties.MATERIAL_SOURCE_URL,false).getValue();
        
        File file=Handler.instance().getFile(defPath,"Selecting Materials Repository","db");
        if (file==null) return;
        
        String filePath=file.getPath();
        // Accepts any path in which the working directory text appears.
        if (filePath.indexOf(System.getProperty("user.dir")) ==-1){
            Handler.instance().popMessage(new String[]{"The Repositorty you have selected:",defPath,
                                            "Is NOT located inside the TFCompanion installation directory",
                                            "Please move this repository or select another one"},
                                            "Incorrect Location","error");
            return;
        }            
        
        filePath=filePath.substring(System.getProperty("user.dir").length()+1,filePath.length());
        m_cat.debug("Location>>>>>>>>== "+filePath);
        
        tf_matSource.setText(filePath);             
    }
    
    /**
     * Restores the default materials repository, using the same three checks as the filmstack
     * version.
     */
    private void checkDefaultMaterialRepository(ActionEvent event) {
         TFProperties properties=m_control.getProperties();
        String defRep=properties.getProperty(TFProperties.MATERIAL_SOURCE,true).getValue();
        String prjPath=properties.getProperty(TFProperties.MATERIAL_SOURCE_URL,true).getValue()+File.separator+defRep;       
        
        //checking that the default material repository exists
        File file=new File(prjPath);
        // java.io.File resolves the relative prjPath against user.dir, so this tests the same
        // place that the filmstack check builds explicitly.
        if (!file.exists()){
            Handler.instance().popMessage(new String[]{"The default materials repository: "+prjPath,
                                          "Is not found. Your installation may be not complete",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default materials Repository Problem","error");
            return;
        }
        
        if (!DbManager.instance().isStoreExist("Material",prjPath)) {
            Handler.instance().popMessage(new String[]{"The default materials repository: "+prjPath,
                                          "Is not a valid repository.",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default materials Database Problem","error");
            return;
        }
        
        
        //checking validity of the database----------------------------------------
        boolean dbValid=DbManager.instance().isStoreValid("Material",prjPath);        
        if (!dbValid) {
            Handler.instance().popMessage(new String[]{"The Default Material Repository Cannot be Opened",
                                          "It may be Corrupted or it is an old version",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Problem Opening Default Material Repository","error");
            return;
        }                
                
        
              
      // Same suffix rule as for filmstacks.
      if (!defRep.endsWith("db") && !defRep.endsWith("DB"))
        rb_matDB.setSelected(true); 
        else
            rb_matRepository.setSelected(true);
        tf_matSource.setText(prjPath);
    }
    
    
    
    /**
     * Picks the preload element in two steps: a repository file chosen in a file dialog, then one
     * filmstack or material chosen from it in a modal LoadDialog. The chosen element's name goes
     * into tf_preload.
     */
    private void selectPreload(ActionEvent event) {
       
        String currentDir=System.getProperty("user.dir");   
        String defPath;
        
        // The radio decides both the folder the chooser starts in and the element type that
        // LoadDialog lists.
        if (rb_filmstack.isSelected()){
            defPath=currentDir+
                        File.separator+
                        m_control.getProperties().getProperty(TFProperties.FILMSTACK_SOURCE_URL,false).getValue();
        
            File file=Handler.instance().getFile(defPath,"Selecting Preload Filmstack","db");
            if (file==null) return;            
           

            // A throwaway Frame, centered on screen, owns the modal LoadDialog and is disposed
            // afterwards.
            Frame frm = new Frame();        
            UtilsLeo.centerFrame(frm);
            LoadDialog dialog=new LoadDialog(frm, true); 
            // Only the file name is passed, not the full path.
            dialog.initList("Filmstack",file.getName());
            // The dialog is modal, so this call returns only after it is closed.
            dialog.setVisible(true);            
            if (dialog==null) return;
            // Cancel disposes the dialog and OK only hides it, so a disposed dialog means no
            // selection was made and the preload field stays unchanged.
            if (!dialog.isDisplayable()) { frm.dispose(); return; }

            //Selecting filmstack
            FilmStack filmstack=(FilmStack)dialog.getSelectedElement();
            // The selection is read before the dialog is disposed.
            dialog.dispose();
            frm.dispose();

            // With nothing chosen, the field keeps its value.
            if (filmstack==null) return;
            tf_preload.setText(filmstack.getName());
        }
        else                    
            {
//selecting substrate from repository or DB
                defPath=currentDir+
                        File.separator+
                        m_control.getProperties().getProperty(TFProperties.MATERIAL_SOURCE_URL,false).getValue();
        
            File file=Handler.instance().getFile(defPath,"Selecting Preload Substrate","db");
            if (file==null) return;            
           

            Frame frm = new Frame();        
            UtilsLeo.centerFrame(frm);
            LoadDialog dialog=new LoadDialog(frm, true); 
            dialog.initList("Material",file.getName());
            dialog.setVisible(true);            
            if (dialog==null) return;
            if (!dialog.isDisplayable()) { frm.dispose(); return; }

            //Selecting substrate
            Material substrate=(Material)dialog.getSelectedElement();
            dialog.dispose();
            frm.dispose();

            if (substrate==null) return;
            tf_preload.setText(substrate.getName());
            
            }
    }
    /**
     * Set Default for the preload: the radio and the name come back from the stored properties,
     * and any source other than material selects filmstack.
     */
    private void loadPreloadSettings(ActionEvent event) {
      
        TFProperties props=m_control.getProperties();
        if (props.getProperty(TFProperties.PRELOAD_SOURCE,true).getValue().equals("material"))
            rb_substrate.setSelected(true);
        else
            rb_filmstack.setSelected(true);
        tf_preload.setText(props.getProperty(TFProperties.PRELOAD_NAME,true).getValue());        
    }

	
    /**
     * Saves the Sources tab: builds a sources element with preload, materials, filmstacks and
     * measurements children, then replaces the stored sources section.
     */
    private void saveSources(ActionEvent evt){
        Element source_root = m_control.createElement("sources", null,null);
        Element child = new Element("preload");        				
        // The source is written as material or filmstack, the same words populateFromProperties
        // compares against.
        if(rb_substrate.isSelected()) 
            child.addContent(new Element("source").addContent("material"));
        else
            child.addContent(new Element("source").addContent("filmstack"));
        child.addContent(new Element("name").addContent(tf_preload.getText()));
        source_root.addContent(child);
        Element materials = new Element("materials");
        // With the database radio selected, the materials element is written with no children.
        if(rb_matRepository.isSelected()) {
            String str =tf_matSource.getText();
						
            // The field is split at its last separator, the reverse of how populateFromProperties
            // joins it: data/mat.db gives url data and mat_source mat.db, and a bare name gives
            // only mat_source.
            if(str.indexOf (File.separator)!=-1) {
                String ur_str = str.substring(0, str.lastIndexOf(File.separator));
                String source_name= str.substring(str.lastIndexOf(File.separator)+1, str.length());
                materials.addContent(new Element("mat_source").addContent(source_name));
                materials.addContent(new Element("url").addContent(ur_str));
            }
            else		
                materials.addContent(new Element("mat_source").addContent(str));   
        }
        source_root.addContent(materials);
        Element flmstacks = new Element("filmstacks");
        if(rb_flmRepository.isSelected()) {
            String str =tf_flmSource.getText();
						
            if(str.indexOf (File.separator)!=-1) {
                String ur_str = str.substring(0, str.lastIndexOf(File.separator));
                String source_name= str.substring(str.lastIndexOf(File.separator)+1, str.length());
                flmstacks.addContent(new Element("flm_source").addContent(source_name));
                flmstacks.addContent(new Element("url").addContent(ur_str));
            }
            else
                flmstacks.addContent(new Element("flm_source").addContent(str));   
        }
        source_root.addContent(flmstacks);
        Element measures = new Element("measurements");
        // Measurements are always stored as a directory: the field text becomes url and mes_source
        // stays empty, which populateFromProperties reads as the directory case.
        measures.addContent(new Element("url").addContent(tf_mesSource.getText()));
        measures.addContent(new Element("mes_source"));
        source_root.addContent(measures);
						
        TFProperties properties= m_control.getProperties();
        // The old section is removed first, so the document keeps a single sources section.
        properties.removeNamedElement (null, properties.getContentElement("sources:"));
        m_control.addLocalToDoc(null);
    }
    /**
     * A click on a selected wavelength enables this button; removeSelectedWl disables it again
     * after one removal.
     */
    private void enableRemoveSelectedWl(MouseEvent e) {
        btn_removeSelectedWl.setEnabled(true);
    }
	
    /**
     * Click handler for the template summary list; it does nothing.
     */
    private void ignoreMouseClick(MouseEvent e) {
		
    }
    /**
     * Press handler shared by the material lists, which act on clicks instead.
     */
    private void ignoreMousePress(MouseEvent e) {
		
    }
    /**
     * A click in the available list enables both adding that wavelength to the selection and
     * deleting it from the pool.
     */
    private void enableWlAddRemoveButtons(MouseEvent e) {
        btn_addSelectedWl.setEnabled(true);
        btn_removeWl.setEnabled(true);
    }
    private void ignoreActionEvent(ActionEvent e) {
		
    }
    private void ignoreMouseRelease(MouseEvent e) {
		
    }
    private void ignoreMouseEnter(MouseEvent e) {
		
    }
	
    /**
     * Shows the clicked material template. A template that cannot be found clears the lists and
     * range fields; a stored one fills either the fixed wavelength lists or the range fields.
     * Update is enabled in both cases.
     */
    private void loadMaterialTemplate(MouseEvent evt) {
        String selValue = (String)lst_matTemplates.getSelectedValue();
        m_cat.debug("Record selected: "+selValue);   
        Element cachedElement=null;
        String nameText = "name";
        // The template is looked up by name among the material templates through the controller.
        cachedElement = m_control.getElement("material_templates:","template",nameText,selValue); 
        if(cachedElement == null)  {
            // An unknown template, such as one just created, starts empty and can then be filled
            // and cached with Update.
            btn_matTemplateUpdate.setEnabled(true);
            ((LordanoListModel )lst_wlSelected.getModel()).clear();
            ((LordanoListModel )lst_wInTemplate.getModel()).clear();
            tf_wlRange_min.setText("");
            tf_wlRange_max.setText("");
            tf_wlRange_step.setText("");  
        }
        else {
            TFProperties properties= m_control.getProperties();
            String[] values=properties.getNestedProperty(TFProperties.MATERIAL_FIXED_WAVELENGTHS, cachedElement, false).getValues();
            // A first value of 0 marks a range template. Any other first value means the values
            // are fixed wavelengths, which are shown in both the summary and the editable
            // selection.
            if(!values[0].equals("0")) {
                ((LordanoListModel )lst_wInTemplate.getModel()).addFreshArray(values);
                ((LordanoListModel )lst_wlSelected.getModel()).addFreshArray(values);
                rb_fixedWl.setSelected(true);  
                tf_wlRange_min.setText("");
                tf_wlRange_max.setText("");
                tf_wlRange_step.setText("");
            }
            else {
                Element wl_min=cachedElement.getChild("min_wavelength");
                Element wl_max=cachedElement.getChild("max_wavelength");
                Element wl_step=cachedElement.getChild("step");
                //Put all information into global list			
                ((LordanoListModel )lst_wInTemplate.getModel()).clear();
                ((LordanoListModel )lst_wInTemplate.getModel()).addElement(wl_min.getText()+","+wl_max.getText()+","+wl_step.getText());	
                // setSelected fires no ActionEvent, so setWavelengthRangeMode does not run and the
                // enabled states of the range fields are not changed here.
                rb_wlRange.setSelected(true);
                ((LordanoListModel )lst_wlSelected.getModel()).clear();
                tf_wlRange_min.setText(wl_min.getText());
                tf_wlRange_max.setText(wl_max.getText());
                // Step 0 means every wavelength in the range: the step field is blanked and the
                // all-wavelengths box is checked.
                if(wl_step.getTextTrim().equals("0")) {
                    tf_wlRange_step.setText("");
                    chb_allWavelengths.setSelected(true);
                }
                else {
                    tf_wlRange_step.setText(wl_step.getText());
                    chb_allWavelengths.setSelected(false);
                }
            }    
            btn_matTemplateUpdate.setEnabled(true);
            btn_matTemplateSave.setEnabled(true);
        }
    }
	
    /**
     * Switching to fixed mode clears and locks the range fields and unlocks the selected list.
     */
    private void setFixedWavelengthMode(ActionEvent evt) {
        tf_wlRange_min.setText("");
        tf_wlRange_max.setText("");
        tf_wlRange_step.setText("");
        lst_wlSelected.setEnabled(true);
        tf_wlRange_min.setEnabled(false);
        tf_wlRange_max.setEnabled(false);
        tf_wlRange_step.setEnabled(false);
						
    }
	
    /**
     * Switching to range mode empties and locks the selected list and unlocks the range fields.
     */
    private void setWavelengthRangeMode(ActionEvent evt) {
        ((LordanoListModel )lst_wlSelected.getModel()).clear();
        lst_wlSelected.setEnabled(false);
        tf_wlRange_min.setEnabled(true);
        tf_wlRange_max.setEnabled(true);
        tf_wlRange_step.setEnabled(true);
    }
	
    /**
     * Enables Add on input-method text; updateAddWlButton makes the same decision on every caret
     * move.
     */
    private void enableAddWlButton(InputMethodEvent evt) {
        if(!btn_addWl.isEnabled())
            btn_addWl.setEnabled(true);
    }
	
	
    /**
     * Any non-empty text enables Add; the text is not checked to be a number.
     */
    private void updateAddWlButton(CaretEvent evt) {
        String txt = tf_wlAdd.getText();
        if(txt.equals("")) btn_addWl.setEnabled(false);
        else btn_addWl.setEnabled(true);
    }
	
    /**
     * Removes the highlighted selected wavelength. The button is then disabled, so a second
     * removal needs a new click, and Update is enabled because the template has changed.
     */
    private void removeSelectedWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlSelected.getModel()).removeElementAt(lst_wlSelected.getSelectedIndex());
						
        btn_removeSelectedWl.setEnabled(false);
        btn_matTemplateUpdate.setEnabled(true);
    }
	
    /**
     * Appends the highlighted available wavelength to the selection and marks the template as
     * changed.
     */
    private void addSelectedWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlSelected.getModel()).addElement(lst_wlAvailable.getSelectedValue());
        btn_addSelectedWl.setEnabled(false);
        btn_matTemplateUpdate.setEnabled(true);
						
    }
	
    /**
     * Removes the highlighted entry from the pool; only cacheMaterialTemplate writes the pool to
     * the document.
     */
    private void removeAvailableWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlAvailable.getModel()).removeElementAt(lst_wlAvailable.getSelectedIndex());
        btn_removeWl.setEnabled(false);
    }
	
    /**
     * Adds the typed text to the pool as it is and clears the field; Add stays disabled until new
     * text is typed.
     */
    private void addNewWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlAvailable.getModel()).addElement(tf_wlAdd.getText());
        tf_wlAdd.setText("");
        btn_addWl.setEnabled(false);
    }
	
    /**
     * Stores the edited material template in cache 20 and shows its summary. It also adds any new
     * pool wavelengths to the document's available list.
     */
    private void cacheMaterialTemplate(ActionEvent evt) {
        Element cachedElement = null;
        TFProperties properties= m_control.getProperties();
        try {
            // Uses the element the builder holds, normally the one created by
            // createMaterialTemplate. If that lookup throws or returns null, a fresh template
            // named after the list selection is used instead.
            cachedElement= m_control.getBuilder().getElement();
        }
        catch(Exception e) {
            cachedElement= m_control.createElement("template","name",(String)lst_matTemplates.getSelectedValue());
        }
        if(cachedElement == null)
            cachedElement= m_control.createElement("template","name",(String)lst_matTemplates.getSelectedValue());
						
        //Put all information in new temporary element
        if(rb_fixedWl.isSelected()) {
            // Fixed mode writes type Fixed plus one wavelength element per selected entry, in list
            // order.
            LordanoListModel model = (LordanoListModel )lst_wlSelected.getModel();
            int model_l =model.size();
            cachedElement.addContent(new Element("type").addContent("Fixed"));
            for(int i=0; i< model_l; i++ ) 
                cachedElement.addContent(new Element("wavelength").addContent((String)model.get(i)));
        }
        else {
            // Range mode writes type Range, min, max and step.
            cachedElement.addContent(new Element("type").addContent("Range"));
            cachedElement.addContent(new Element("min_wavelength").addContent(tf_wlRange_min.getText()));  
            cachedElement.addContent(new Element("max_wavelength").addContent(tf_wlRange_max.getText()));
            // An empty step, or the all-wavelengths box checked, stores step 0, the marker
            // loadMaterialTemplate reads as all wavelengths.
            if(tf_wlRange_step.getText().equals("") || chb_allWavelengths.isSelected()) 
                cachedElement.addContent(new Element("step").addContent("0"));  
            else
                cachedElement.addContent(new Element("step").addContent(tf_wlRange_step.getText()));   
        }
        //Put new template in the cache
        HashMap cache = m_control.getLocalCache(20);
        // The cache key is the template's name child, so a later update under the same name
        // replaces the entry.
        String k = cachedElement.getChildText("name");
        // A clone goes into the cache, so the cached element and the one still used below are
        // separate objects.
        cache.put(k,(Element)cachedElement.clone());	
        //Add all information to source
        String[] nested= null, withdraw=null;
        // These wavelengths are already stored. Only pool entries missing from this array are
        // appended to available_wavelengths, so a stored 500, for example, is not added twice.
        withdraw = properties.getProperty(TFProperties.MATERIAL_AVAILABLE_WAVELENGTHS, false).getValues();
        Element available = properties.getContentElement("material_templates:available_wavelengths");
        LordanoListModel model = (LordanoListModel )lst_wlAvailable.getModel();
        String test=null;
        for(int i=0; i < model.size(); i++) {
            test=(String)model.get(i);
            if(!UtilsLeo.matchString(withdraw,test)) {
                //add wavelength i to source
                available.addContent(new Element("wavelength").addContent(test));	   
            }
        }	    
        // The fixed wavelengths are read back from the element to refresh the summary, using the
        // same 0 test as loadMaterialTemplate.
        nested = properties.getNestedProperty(TFProperties.MATERIAL_FIXED_WAVELENGTHS,cachedElement,false).getValues();
        model = (LordanoListModel )lst_wInTemplate.getModel();
        model.clear();
        if(!nested[0].equals("0")) {
            model.addFreshArray(nested);
        }
        else {
            model.addElement(cachedElement.getChildText("min_wavelength")+","+cachedElement.getChildText("max_wavelength")+","+
            cachedElement.getChildText("step"));
        }
        m_control.deleteElement();
        // Update stays disabled until the wavelengths change again, and Save is enabled because
        // the cache now holds an entry.
        btn_matTemplateUpdate.setEnabled(false);
        String[] arrstr = new String[] {"Template "+k+" is added to Cache", "Please use Save button to update Configuration"};
        Handler.instance(). popMessage(arrstr, "Template Cached", "info");
        btn_matTemplateSave.setEnabled(true);
    }
	
    /**
     * Creates a material template with a new name. An empty or already stored name is refused with
     * a message; otherwise the controller gets a template element with that name, and the list
     * gains and selects it.
     */
    private void createMaterialTemplate(ActionEvent evt) {
        if(tf_wlTemplateName.getText().equals("")) {
				Handler.instance(). popMessage(new String[] {"Cannot Create Material Template Without Name", 
                                                            "Please Input  Template Name"}, "No Name Specified", "error");				
				return;
        }
		if(m_control.getElement("material_templates:","template","name", tf_wlTemplateName.getText()) != null){
				Handler.instance(). popMessage(new String[] {"Material template: " +
				tf_wlTemplateName.getText() + " already exists", 
                                "Please select another name"}, "Name Duplication", "error");				
                
				return;
        }
        // The element is created through the controller's builder, which is where
        // cacheMaterialTemplate looks for it first.
        m_control.createElement("template","name",tf_wlTemplateName.getText());
        m_cat.debug("Created Element: "+new XMLOutputter().outputString(m_control.getBuilder().getElement()));
        LordanoListModel model = (LordanoListModel)lst_matTemplates.getModel();
        model.addElement(tf_wlTemplateName.getText());
        lst_matTemplates.setSelectedIndex(model.size()-1);		
        // Called with a null event, which loadMaterialTemplate never reads.
        loadMaterialTemplate((MouseEvent)null);
		
    }
	
    /**
     * Moves cache 20 into the document; writing the file still needs SaveAll.
     */
    private void saveCachedTemplates(ActionEvent evt) {
        m_control.addCacheToDoc(20);
        btn_matTemplateSave.setEnabled(false);
    }
	
    /**
     * Clears cache 20 after confirmation; the template lists are not refreshed here.
     */
    private void discardCachedTemplates(ActionEvent evt) {
        int tag = Handler.instance(). popConfirmDialog(new String[]{"All material templates  in the cache will be discarded", 
                                                                    "Templates that are already Saved are not affected",
                                                                    "(To discard saved Templates use CancelAll button",
                                                                    "Do you want to proceed? "}, "Warning Discarding Changes", "YES_NO", 
                                                                    JOptionPane.WARNING_MESSAGE);
        if(tag==JOptionPane.YES_OPTION)
            m_control.cleanLocalCache(20);
    }
	
    /**
     * Shows one spectrum of the selected template, taken from the cached copy of the template if
     * there is one and otherwise from the document. It fills the variable fields, units and
     * parameter combo, and switches the buttons to update and remove mode.
     */
    private void showSpectrum(MouseEvent evt) {
        String selValue = (String)lst_specs.getSelectedValue();
        m_cat.debug("Record selected: "+selValue);   
        Element cachedElement=null;
        String nameText = "name";
        TFProperties properties= m_control.getProperties();
        // A cache entry takes precedence, so unsaved edits are what is shown.
        Object obj = m_control.getLocalCache(10).get((String)lst_templates.getSelectedValue());
        String spectrumNameTag="spectrum";
        if(obj != null) 
            cachedElement = properties.getNamedElement((Element)obj,spectrumNameTag,nameText,selValue);
        else
            cachedElement = properties.getMesSpec((String)lst_templates.getSelectedValue(),selValue);
        
        if(cachedElement == null) 
            m_cat.debug("Spectrum "+selValue+" is not found");
        else {
            tf_fixedValue.setText(cachedElement.getChildText("fixed_var_value"));
            lbl_fixedUnit.setText(cachedElement.getChildText("fixed_var_unit"));
            // Selecting fires updateFixedUnit through g_action, which sets lbl_fixedUnit again
            // from the selection after it was set from the stored unit.
            cb_fixedValue.setSelectedItem(cachedElement.getChildText("fixed_var_type"));
            cb_fixedValue.setEnabled(false);
            cb_specVar.setSelectedItem(cachedElement.getChildText("var_type"));
            cb_specVar.setEnabled(false);
            tf_minValue.setText(cachedElement.getChildText("var_range_min"));
            tf_maxValue.setText(cachedElement.getChildText("var_range_max"));
            tf_numPoints.setText(cachedElement.getChildText("var_num_pts"));
            // Set after the combo change, so the stored unit stays shown for the spectral
            // variable.
            lbl_varUnit.setText(cachedElement.getChildText("var_unit"));
						
            // The combo is rebuilt with the item listener off, so onParamTypeChanged raises no
            // save prompt.
            setParamTypeListening ( false);   
            cp_paramType.removeAllItems();
				
            String[] namesArray, unitsArray, valuesArray;
            namesArray = properties.getNestedProperty(TFProperties.MES_SPECTRUM_PARAMETER_NAME, cachedElement, 
            false).getValues();
            unitsArray = properties.getNestedProperty(TFProperties.MES_SPECTRUM_PARAMETER_UNIT, cachedElement, false).getValues(); 
            valuesArray = properties.getNestedProperty(TFProperties.MES_SPECTRUM_PARAMETER_ERROR, cachedElement, false).getValues();
            // The combo now lists only the parameters stored in this spectrum.
            for(int i=0, size=namesArray.length; i < size; i++)
                cp_paramType.addItem(namesArray[i]);
            setParamTypeListening(true);           
            // The unit and error of the first stored parameter are shown, matching the selected
            // index 0.
            lbl_parUnit.setText(unitsArray[0]);
            tf_error.setText(valuesArray[0]);
            // Listening is already back on, and the action event from this call also reaches
            // editSelectedSpectrum.
            cp_paramType.setSelectedIndex(0);  
            btn_updateSpec.setEnabled(true);
            btn_removeSpec.setEnabled(true);
            // A shown spectrum is changed through Update rather than added again.
            btn_addSpec.setEnabled(false);
        }
    }
	
    /**
     * A press whose modifiers equal BUTTON3_MASK exactly opens the popup at the mouse. Any other
     * press, or a null event, lists the spectra of the selected template from its cached copy, or
     * from the document when there is none.
     */
    private void onTemplateListClicked(MouseEvent evt) {
        // Right button     
        if(evt != null && evt.getModifiers() ==  InputEvent.BUTTON3_MASK) {
            m_cat.info("Right button clicked");
            pm_template.show(lst_templates,evt.getX(), evt.getY());
        }	 	   
        else {
            String selValue = (String)lst_templates.getSelectedValue();
            m_cat.debug("Record selected: "+selValue);   
            TFProperties properties= m_control.getProperties();
            HashMap cache = m_control.getLocalCache(10);
            Object obj = cache.get(selValue); 
            List list = null; 
            String  spectrumNameTag = "spectrum", t_element = "template";		
            if(obj !=null)
                list = properties.getChildrenContentList((Element)obj,spectrumNameTag,"name");
            else 
                list = properties.getNamedChildContentList("measurement_templates:",t_element,"name",selValue,"spectrum:name"); 	

            // A null list leaves the spectra list unchanged.
            if(list !=null) 
                ((LordanoListModel )lst_specs.getModel()).addFreshList(list);
						
            // The spectrum fields are cleared and the editing buttons disabled until a spectrum is
            // picked or created.
            clearSpecFields();
            setSpecButtonsEnabled(false);
        }	
    }
	
    /**
     * Deletes the selected measurement template. A cached copy is removed from cache 10 only;
     * otherwise the stored template is removed from the document. Both lists are updated and the
     * popup is hidden.
     */
    private void removeTemplate(ActionEvent evt) {
        String m_template = (String)lst_templates.getSelectedValue();
        m_cat.info("Record selected: "+m_template);
        TFProperties properties= m_control.getProperties();
        HashMap cache = m_control.getLocalCache(10);
        // When a cached copy exists, only that entry is removed, and a stored template of the same
        // name stays in the document.
        Object obj = cache.get(m_template); 
        if(obj!=null)
            //remove from Cache
            cache.remove(m_template);
        else {
            //perform removal from doc
            properties.removeMesTemplate(m_template);
            m_cat.info("Measurement templete: "+m_template+" is removed");
        }
        //*****************Update UI********************************************
        ((LordanoListModel )lst_specs.getModel()).removeAllElements();
        ((LordanoListModel )lst_templates.getModel()).removeElement(m_template);
        clearSpecFields();
        setSpecButtonsEnabled(false);
        pm_template.setVisible(false);
    }
    
    /**
     * On DESELECTED with a non-empty error, offers to keep that error under the old parameter name
     * in the controller's spectral-variable map, which buildSpectrumElement writes out as extra
     * parameters. On SELECTED, updates the unit label for the new choice.
     */
    private void  onParamTypeChanged(ItemEvent evt) {
        if(evt.getStateChange() == ItemEvent.DESELECTED) {
            String deselected_t = (String)evt.getItem();
            if(!tf_error.getText().equals("")) {
                
                // For example, changing away from parameter A with error 0.02 asks about A = 0.02,
                // and Yes stores key A with the text 0.02. tf_error is left as it is either way.
                if( Handler.instance(). popConfirmDialog(new String[]{"Do you want to Save","The previously selected data",deselected_t+" = "+tf_error.getText()},
                                "Selection Changed", "YES_NO", JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)                             
				m_control.getSpecVar().put( deselected_t, tf_error.getText());
                return;
            }
        }
        if(evt.getStateChange() == ItemEvent.SELECTED ) {		
            // The unit is derived from the parameter name by ElliDerivConstants.
            lbl_parUnit.setText(ElliDerivConstants.getMatchingUnit((String)cp_paramType.getSelectedItem()));
            m_cat.debug("Following Item is selected= "+(String)evt.getItem());
        }
		
    }
	
    /**
     * Acts only when both a template and a spectrum are selected. It looks up that spectrum in the
     * cache or the document and fills the error for the current parameter.
     */
    private void editSelectedSpectrum(ActionEvent evt) {
        if(lst_templates.getSelectedValue() !=null && lst_specs.getSelectedValue() !=null ) {
            String spt="spectrum";
            Element elem = null;
            TFProperties properties= m_control.getProperties();
            Object obj = m_control.getLocalCache(10).get(lst_templates.getSelectedValue());
            if(obj != null) 
                elem = properties.getNamedElement((Element)obj,spt,"name",(String)lst_specs.getSelectedValue());
            else
                elem = properties.getMesSpec((String)lst_templates.getSelectedValue(),(String)lst_specs.getSelectedValue());
					
            fillParameters(elem);
        }
    }
	

    /**
     * For each stored parameter, tf_error takes that parameter's error only when its name equals
     * the combo selection, so switching parameters shows each one's stored error. A null element
     * does nothing.
     */
    void fillParameters(Element element) {
        if (element == null) return;
        List paramList = element.getChildren("parameter");
        int numParams = paramList.size();
        for (int i = 0; i < numParams; i++) {
            Element param = (Element) paramList.get(i);
            String unitText = param.getChildText("unit");
            if (unitText == null || unitText.equals("")) {
                lbl_parUnit.setText(ElliDerivConstants.getMatchingUnit((String) cp_paramType.getSelectedItem()));
            } else {
                lbl_parUnit.setText(param.getChildText("unit"));
            }
            if (cp_paramType.getSelectedItem() != null && ((String) cp_paramType.getSelectedItem()).equals(param.getChildText("name"))) {
                tf_error.setText(param.getChildText("error"));
            }
        }
    }

    /**
     * The unit shown is element 1 of the array that UtilsLeo.getArrayField returns for the
     * selected text and the key Label.
     */
    private void updateFixedUnit(ActionEvent event) {
        if (cb_fixedValue.getSelectedItem() != null) {
            String selected = (String) cb_fixedValue.getSelectedItem();
            String varString = UtilsLeo.getArrayField(selected, "Label")[1];
            lbl_fixedUnit.setText(varString);
        }
    }

    /**
     * Same lookup as updateFixedUnit, for the spectral variable.
     */
    private void updateVarUnit(ActionEvent event) {
        if (cb_specVar.getSelectedItem() != null) {
            String selected = (String) cb_specVar.getSelectedItem();
            String varString = UtilsLeo.getArrayField(selected, "Label")[1];
            lbl_varUnit.setText(varString);
        }
    }

    /**
     * Creates a measurement template in cache 10 that holds only its name. It refuses an empty
     * name and asks for confirmation before replacing a cached or stored template of the same
     * name; the new name is appended to the template list.
     */
    private void createTemplate(ActionEvent event) {
        String[] messages = null;
        String newTemplate = tf_templateName.getText();
        TFProperties properties = m_control.getProperties();
        if (newTemplate.equals("")) {
            messages = new String[]{"Cannot Create Template Without Name", "Please Input  Template Name"};
            Handler.instance().popMessage(messages, "No Name Specified", "error");
            return;
        }
        HashMap localCache = m_control.getLocalCache(10);
        Object cachedTemplate;
        if ((cachedTemplate = localCache.get(newTemplate)) != null) {
            messages = new String[2];
            messages[0] = "Template named " + newTemplate + " already exist in local cache";
            messages[1] = "Do you want to substitute it with the new template";
            int result = Handler.instance().popConfirmDialog(messages, "Template already in cache", "YES_NO", JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.YES_OPTION) return;
            localCache.remove(cachedTemplate);
        }
        Element mesTemplate;
        // When the user agrees, a stored template with this name is removed from the document at
        // once, before the new one is saved.
        if ((mesTemplate = properties.getMesTemplate(newTemplate)) != null) {
            if (messages == null) {
                messages = new String[2];
            }
            messages[0] = "Template named " + newTemplate + " already exist in configuration document";
            messages[1] = "Do you want to substitute it with the new template";
            int result = Handler.instance().popConfirmDialog(messages, "Template already exist", "YES_NO", JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.YES_OPTION) return;
            properties.removeNamedElement("measurement_templates:", "template", "name", newTemplate);
        }
        // The new template holds only a name child; createSpectrum and commitSpectrum add spectra
        // later.
        Element newTemplateElement = new Element("template");
        newTemplateElement.addContent(new Element("name").addContent(tf_templateName.getText()));
        localCache.put(newTemplate, newTemplateElement);
        ((LordanoListModel) lst_templates.getModel()).addElement(tf_templateName.getText());
    }

    /**
     * Starts a new spectrum in the selected template. It requires a name and a template, makes
     * sure the template has a cached copy, offers to replace a spectrum of the same name, and then
     * calls addSpectrum.
     */
    private void createSpectrum(ActionEvent event) {
        Element localTemplate = null;
        String specname = tf_specCreate.getText();
        String templateName = (String) lst_templates.getSelectedValue();
        if (specname.equals("")) {
            String[] messages = {"Cannot Create Spectrum Without Name", "Please Input Spectrum Name"};
            Handler.instance().popMessage(messages, "No Name Specified", "error");
            return;
        }
        if (templateName == null) {
            String[] messages = {"Please select/create a Template", "To which Spectrum will be assigned"};
            Handler.instance().popMessage(messages, "No Template Specified", "error");
            return;
        }
        TFProperties properties = m_control.getProperties();
        HashMap localCache = m_control.getLocalCache(10);
        // The first edit of a stored template copies it into cache 10, so later changes touch the
        // copy and not the document.
        if ((localTemplate = (Element) localCache.get(templateName)) == null) {
            localCache.put(templateName, properties.getMesTemplate(templateName).clone());
            localTemplate = (Element) localCache.get(templateName);
        }
        Element existingSpectrum = properties.getNamedElement(localTemplate, "spectrum", "name", specname);
        if (existingSpectrum != null) {
            String[] messages = new String[3];
            messages[0] = "Spectrum named " + specname + " already exists ";
            messages[1] = "in the template: " + templateName;
            messages[2] = "Do you want to remove and add the new spectrum instead?";
            int result = Handler.instance().popConfirmDialog(messages, "Spectrum already exist", "YES_NO", JOptionPane.WARNING_MESSAGE);
            // Yes removes the old spectrum from the cached copy; either answer then continues to
            // addSpectrum.
            if (result == JOptionPane.YES_OPTION) {
                localTemplate.removeContent(existingSpectrum);
            }
        }
        addSpectrum(specname);
    }

    /**
     * Prepares the editor for a new spectrum: a builder element named after it, the variable
     * combos unlocked, only Add enabled, the parameter types reloaded, and the fields and
     * spectral-variable map cleared.
     */
    private void addSpectrum(String specname) {
        m_control.createElement("spectrum", "name", specname);
        setSpecVarControlsEnabled(true);
        btn_addSpec.setEnabled(true);
        btn_updateSpec.setEnabled(false);
        btn_removeSpec.setEnabled(false);
        // Clearing the list selection keeps Update and Remove from acting on a spectrum shown
        // earlier.
        lst_specs.clearSelection();
        loadParamTypes();
        clearSpecFields();
        // The map is cleared so that errors kept for an earlier spectrum are not written into this
        // one.
        m_control.getSpecVar().clear();
    }

    /**
     * On success, the spectra list is reloaded through onTemplateListClicked with a null event,
     * which takes its listing branch, and Save is enabled.
     */
    private void removeSpectrum(ActionEvent event) {
        boolean result = removeSpectrumEntries();
        if (result) {
            onTemplateListClicked((MouseEvent) null);
            btn_mesTemplateSave.setEnabled(true);
        }
    }

    /**
     * Removes the selected spectrum from the cached template and from the document, and reports
     * where it was found. Returns true if either removal succeeded.
     */
    private boolean removeSpectrumEntries() {
        TFProperties properties = m_control.getProperties();
        boolean removeCache = false;
        HashMap localCache = m_control.getLocalCache(10);
        String templateName = (String) lst_templates.getSelectedValue();
        String specname = (String) lst_specs.getSelectedValue();
        Element templateElement = (Element) localCache.get(templateName);
        if (templateElement != null) {
            // Attempted only when the template has a cached copy.
            removeCache = properties.removeNamedElement(templateElement, "spectrum", "name", specname);
        }
        boolean removeMesSpec = properties.removeMesSpec(templateName, specname);
        String[] messages = new String[3];
        if (removeCache && removeMesSpec) {
            messages[0] = "Spectrum: " + specname + " is REMOVED";
            messages[1] = "From the template " + templateName;
            messages[2] = "Both in local cache and temporary document";
            Handler.instance().popMessage(messages, "Spectrum is removed", "info");
        } else if (removeCache) {
            messages[0] = "Spectrum: " + specname + " is REMOVED";
            messages[1] = "From the template " + templateName;
            messages[2] = "In local cache";
            Handler.instance().popMessage(messages, "Spectrum is removed", "info");
        } else if (removeMesSpec) {
            messages[0] = "Spectrum: " + specname + " is REMOVED";
            messages[1] = "From the template " + templateName;
            messages[2] = "In the temporary document";
            Handler.instance().popMessage(messages, "Spectrum is removed", "info");
        } else if (!removeCache && !removeMesSpec) {
            messages[0] = "Spectrum: " + specname + "is NOT found";
            messages[1] = "In template: " + templateName + "neither in cache or temporary document";
            messages[2] = "Most likely is was  previously removed";
            Handler.instance().popMessage(messages, "Spectrum NOT found", "warning");
        }
        // For example, a spectrum present only in the cache gives removeCache true and
        // removeMesSpec false, the In local cache message, and a result of true.
        if (removeMesSpec || removeCache) return true;
        else return false;
    }

    /**
     * Replaces the selected spectrum. After validation it makes a new builder element with the
     * same name, removes the old copies, and lets commitSpectrum rebuild the spectrum from the
     * fields.
     */
    private void updateSelectedSpectrum(ActionEvent event) {
        if (!validateInputs()) return;
        m_control.createElement("spectrum", "name", (String) lst_specs.getSelectedValue());
        // Removal shows its own message before the rebuilt spectrum is stored.
        removeSpectrumEntries();
        // A null event is passed, since commitSpectrum never reads it.
        commitSpectrum((ActionEvent) null);
        btn_updateSpec.setEnabled(false);
    }

    /**
     * Validates, then adds the spectrum built from the fields to the cached template and enables
     * Save.
     */
    private void commitSpectrum(ActionEvent event) {
        if (!validateInputs()) return;
        buildSpectrumElement();
        btn_mesTemplateSave.setEnabled(true);
    }

    /**
     * Fills the builder's spectrum element from the fields: the variable and fixed-variable data,
     * one parameter element per entry of the spectral-variable map, and one more for the parameter
     * currently in the combo. The result is cloned into the cached template, and its name is added
     * to the list.
     */
    private void buildSpectrumElement() {
        Element spectrumElement = m_control.getBuilder().getElement();
        spectrumElement.addContent(new Element("var_type").addContent((String) cb_specVar.getSelectedItem()));
        spectrumElement.addContent(new Element("var_range_min").addContent(tf_minValue.getText()));
        spectrumElement.addContent(new Element("var_range_max").addContent(tf_maxValue.getText()));
        spectrumElement.addContent(new Element("var_num_pts").addContent(tf_numPoints.getText()));
        spectrumElement.addContent(new Element("var_unit").addContent(lbl_varUnit.getText()));
        spectrumElement.addContent(new Element("fixed_var_type").addContent((String) cb_fixedValue.getSelectedItem()));
        spectrumElement.addContent(new Element("fixed_var_value").addContent(tf_fixedValue.getText()));
        spectrumElement.addContent(new Element("fixed_var_unit").addContent(lbl_fixedUnit.getText()));
        // These entries come from onParamTypeChanged, when the user chose to keep an earlier
        // parameter's error.
        Set paramSet = m_control.getSpecVar().keySet();
        String varName = "";
        String varError = "";
        String varUnit = "";
        for (Iterator iterator = paramSet.iterator(); iterator.hasNext(); ) {
            varName = (String) iterator.next();
            Element varElement = new Element("parameter");
            varElement.addContent(new Element("name").addContent(new String(varName)));
            varError = (String) m_control.getSpecVar().get(varName);
            // Each parameter's unit is derived from its name, not read from a field.
            varUnit = ElliDerivConstants.getMatchingUnit(varName);
            varElement.addContent(new Element("unit").addContent(varUnit));
            varElement.addContent(new Element("error").addContent(new String(varError)));
            spectrumElement.addContent(varElement);
        }
        // clearing the key set empties the spectral variable map
        paramSet.clear();
        Element paramElement = new Element("parameter");
        String paramName = (String) cp_paramType.getSelectedItem();
        paramElement.addContent(new Element("name").addContent(paramName));
        varUnit = ElliDerivConstants.getMatchingUnit(paramName);
        paramElement.addContent(new Element("unit").addContent(varUnit));
        paramElement.addContent(new Element("error").addContent(tf_error.getText()));
        spectrumElement.addContent(paramElement);
        String specname = spectrumElement.getChildText("name");
        HashMap localCache = m_control.getLocalCache(10);
        TFProperties properties = m_control.getProperties();
        Element genElement = null;
        Element newElement = null;
        String templateName = (String) lst_templates.getSelectedValue();
        // A template without a cached copy is first copied from the document, and the spectrum is
        // added to that copy; if the document has no such template, the spectrum is not stored.
        if ((genElement = (Element) localCache.get(templateName)) == null) {
            if ((newElement = properties.getMesTemplate(templateName)) != null) {
                localCache.put(templateName, newElement.clone());
                ((Element) localCache.get(templateName)).addContent((Element) spectrumElement.clone());
            }
        } else {
            ((Element) localCache.get(templateName)).addContent((Element) spectrumElement.clone());
        }
        LordanoListModel model = (LordanoListModel) lst_specs.getModel();
        // The name is added only once, so updating an existing spectrum does not list it twice.
        if (!model.contains(specname)) {
            model.addElement(specname);
            lst_specs.setSelectedIndex(model.size() - 1);
        }
        btn_addSpec.setEnabled(false);
        m_control.deleteElement();
    }

    /**
     * Validates the spectrum editor in four stages, each ending with one message: the first empty
     * field in the order fixed, min, max, points, error; numeric entries in the spectral-variable
     * map; the parameter rules; and finally every field parsing as a number that is not NaN.
     */
    private boolean validateInputs() {
        String[] messages = new String[2];
        boolean error = false;
        if (tf_fixedValue.getText().equals("")) {
            messages[0] = "Fixed Variable Value Is Not Specified";
            lbl_fixedValue.setForeground(Constants.error_color);
            error = true;
        } else if (tf_minValue.getText().equals("")) {
            messages[0] = "Min.Value of SpecVar Is Not Specified";
            lbl_minValue.setForeground(Constants.error_color);
            error = true;
        } else if (tf_maxValue.getText().equals("")) {
            messages[0] = "Max.Value of SpecVar Is Not Specified";
            lbl_maxValue.setForeground(Constants.error_color);
            error = true;
        } else if (tf_numPoints.getText().equals("")) {
            messages[0] = "Num.Step is not specified ";
            lbl_numPts.setForeground(Constants.error_color);
            error = true;
        } else if (tf_error.getText().equals("")) {
            messages[0] = "Measurement error is not specified";
            lbl_error.setForeground(Constants.error_color);
            error = true;
        }
        if (error) {
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Data is Missing", "error");
            return false;
        }
        // Colors are reset once every field is filled, before the value checks below.
        resetLabelColors();
        HashMap paramMap = m_control.getSpecVar();
        // Errors kept from earlier parameter choices are checked too; the message names the last
        // bad value.
        if (!paramMap.isEmpty()) {
            String valStr = null;
            for (Iterator iterator = paramMap.values().iterator(); iterator.hasNext(); ) {
                try {
                    valStr = (String) iterator.next();
                    Double.valueOf(valStr);
                } catch (Exception e) {
                    error = true;
                    messages[0] = "Measurement error= " + valStr + "  is not a valid number";
                }
            }
        }
        if (error) {
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Invalid error value", "error");
            return false;
        }
        String curParam = (String) cp_paramType.getSelectedItem();
        // Normal reflectance or transmission, whether kept in the map or currently selected, needs
        // the angle fixed at exactly 0. Wavelength as the fixed type is refused, and so is the
        // text 0.0, since the comparison is on text.
        boolean normalReflectance = paramMap.containsKey("Normal Reflectance") || paramMap.containsKey("Normal Transmission") || curParam.equals("Normal Reflectance") || curParam.equals("Normal Transmission");
        if (normalReflectance) {
            if (((String) cb_fixedValue.getSelectedItem()).equals("Wavelength")) {
                messages[0] = "Fixed Variable should be AOI - not a Wavelength";
                error = true;
            }
        }
        if (normalReflectance) {
            if (!tf_fixedValue.getText().equals("0")) {
                messages[0] = "Fixed AOI should be 0 for selected parameter";
                error = true;
            }
        }
        // Both combos list Wavelength then Angle, so equal indices mean the same type was chosen
        // twice.
        if (cb_fixedValue.getSelectedIndex() == cb_specVar.getSelectedIndex()) {
            messages[0] = "Fixed and Spectral cannot be the same";
            error = true;
        }
        if (error) {
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Invalid parameter", "error");
            return false;
        }
        String value = null;
        Double d;
        // value tracks the field being parsed, so the message names the failing text, as in abc is
        // an invalid number. Points are parsed as a double, so 10.5 passes, while the text NaN
        // parses but is rejected.
        try {
            value = tf_fixedValue.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_minValue.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_maxValue.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_numPoints.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_error.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
        } catch (Exception ex) {
            messages[0] = value + " is an invalid number";
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Invalid parameter value", "error");
            return false;
        }
        return true;
    }

    /**
     * Restores the normal color on the spectrum labels that validateInputs may mark.
     */
    private void resetLabelColors() {
        lbl_fixedValue.setForeground(Constants.label_color);
        lbl_minValue.setForeground(Constants.label_color);
        lbl_maxValue.setForeground(Constants.label_color);
        lbl_maxValue.setForeground(Constants.label_color);
        lbl_numPts.setForeground(Constants.label_color);
        lbl_error.setForeground(Constants.label_color);
    }

    /**
     * Moves cache 10 into the document; writing the file still needs SaveAll.
     */
    private void saveCacheToDocument(ActionEvent event) {
        m_control.addCacheToDoc(10);
    }

    /**
     * After confirmation, empties cache 10, clears the spectrum and name fields, and relists the
     * stored templates, so new unsaved templates vanish from the list.
     */
    private void discardChanges(ActionEvent event) {
        String[] messages = new String[2];
        messages[0] = "All changes that were NOT saved will be discarded";
        messages[1] = "Do you want to proceed? ";
        int result = Handler.instance().popConfirmDialog(messages, "Warning Discarding Changes", "YES_NO", JOptionPane.WARNING_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            m_control.cleanLocalCache(10);
            clearSpecFields();
            tf_templateName.setText("");
            tf_specCreate.setText("");
            ((LordanoListModel) lst_specs.getModel()).clear();
            loadMeasurementTemplates();
        }
    }

    /**
     * Writes the whole properties document to its file. Only ExcpConfigIOError is caught, and its
     * info is shown to the user.
     */
    private void saveConfiguration(ActionEvent event) {
        try {
            TFProperties properties = m_control.getProperties();
            properties.saveProperties((String) null);
            String[] messageString = new String[]{"Configuration File is Saved Successfully"};
            Handler.instance().popMessage(messageString, "Success saving Configuration", "info");
        } catch (ExcpConfigIOError excp) {
            String[] messageString = {"Error Saving Configuration File", "Following error is reported:", excp.getInfo()};
            Handler.instance().popMessage(messageString, "Error saving Configuration", "error");
        }
    }

    /**
     * After confirmation, drops the builder element and every cache, reloads the properties from
     * file and refills all tabs; document changes not written with SaveAll are lost.
     */
    private void resetAllConfiguration(ActionEvent event) {
        String[] messages = new String[4];
        messages[0] = "All cached and saved  will be discarded";
        messages[1] = "(Data saved to file using SaveAll button is NOT affected";
        messages[2] = "Configuration from LordaNo_config.xml will be reloaded";
        messages[3] = "Do you want to proceed?";
        int result = Handler.instance().popConfirmDialog(messages, "Data Delete Warning", "YES_NO", JOptionPane.WARNING_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            m_control.deleteElement();
            m_control.cleanAllCache();
            // The reload comes before populateFromProperties, so the tabs show the reloaded
            // values.
            m_control.reloadProp();
            populateFromProperties();
        }
    }

    /**
     * Hides and disposes the dialog; cached or document changes that were not written with SaveAll
     * are not saved by closing.
     */
    private void closeDialog(ActionEvent event) {
        setVisible(false);
        dispose();
    }

    private void handleNoOp(ActionEvent event) {
    }

    /**
     * Same as closeDialog, for the window's close box.
     */
    private void closeWindow(WindowEvent event) {
        setVisible(false);
        dispose();
    }

    /**
     * true always registers a new listener and remembers it, and false removes the remembered one.
     * Calls must alternate off and on, as loadParamTypes and showSpectrum do, or an older listener
     * stays attached.
     */
    private void setParamTypeListening(boolean action) {
        if (action) {
            cp_paramTypeListener = new cp_paramTypeItemListener();
            cp_paramType.addItemListener(cp_paramTypeListener);
        } else {
            if (cp_paramTypeListener != null) {
                cp_paramType.removeItemListener(cp_paramTypeListener);
            }
        }
    }

    /**
     * Index 0 of the reflectance combo shows azzam.gif and any other index bil.gif;
     * cb_defRefConvention is the only source routed here.
     */
    private void updateImageConvention(ActionEvent event) {
        JComboBox tmp = (JComboBox) event.getSource();
        if (tmp.getSelectedIndex() == 0) {
            lbl_imageConvention.setIcon(Handler.instance().getImage("azzam.gif"));
        } else {
            lbl_imageConvention.setIcon(Handler.instance().getImage("bil.gif"));
        }
    }

    /**
     * Standalone launcher whose owner frame is never shown. show() is the deprecated form of
     * setVisible(true), and it blocks here because the dialog is modal.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        PropertiesDialog propertiesDialog = new PropertiesDialog(frame, true);
        propertiesDialog.show();
    }

    /**
     * These static bridges let the anonymous listeners reach the dialog's private handlers through
     * an explicit dialog argument.
     */
    static void forwardWindowClosing(PropertiesDialog dialog, WindowEvent event) {
        dialog.closeWindow(event);
    }

    static void forwardTemplateSelected(PropertiesDialog dialog, MouseEvent event) {
        dialog.onTemplateListClicked(event);
    }

    /**
     * Gives the release handler of lst_templates access to the popup so it can hide it.
     */
    static JPopupMenu getTemplatePopupMenu(PropertiesDialog dialog) {
        return dialog.pm_template;
    }

    static void forwardShowSpectrum(PropertiesDialog dialog, MouseEvent event) {
        dialog.showSpectrum(event);
    }

    static void forwardMouseEnter(PropertiesDialog dialog, MouseEvent event) {
        dialog.ignoreMouseEnter(event);
    }

    static void forwardLoadMaterialTemplate(PropertiesDialog dialog, MouseEvent event) {
        dialog.loadMaterialTemplate(event);
    }

    /**
     * Central action dispatcher: compares the event source by identity with each widget and calls
     * that widget's handler. Sources that are not listed, such as the Help buttons, are ignored.
     */
    public class GlobalAction
        implements ActionListener {
        
        public GlobalAction() {
            super();
        }
        
        /**
         * The sources are distinct objects, so at most one branch runs for each event.
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if ( source == mi_template ) {
                removeTemplate(e);
            }
            else if ( source == btn_SaveAll ) {
                saveConfiguration(e);
            }
            else if ( source == btn_CancelAll ) {
                resetAllConfiguration(e);
            }
            else if ( source == btn_CloseAll ) {
                closeDialog(e);
            }
            else if ( source == cb_fixedValue ) {
                // Changing the fixed-variable type refreshes its unit label.
                updateFixedUnit(e);
            }
            else if ( source == btn_addSpec ) {
                // Add Spec commits the spectrum being edited into the cached template.
                commitSpectrum(e);
            }
            else if ( source == btn_updateSpec ) {
                updateSelectedSpectrum(e);
            }
            else if ( source == btn_removeSpec ) {
                removeSpectrum(e);
            }
            else if ( source == btn_specCreate ) {
                createSpectrum(e);
            }
            else if ( source == cb_specVar ) {
                updateVarUnit(e);
            }
            else if ( source == tf_minValue ) {
                // Pressing Enter in the minimum field fires an action that handleNoOp ignores.
                handleNoOp(e);
            }
            else if ( source == cp_paramType ) {
                // The same combo is also observed by cp_paramTypeItemListener. One selection
                // change therefore reaches both editSelectedSpectrum and onParamTypeChanged.
                editSelectedSpectrum(e);
            }
            else if ( source == btn_mesTemplateSave ) {
                // Measurement template Save moves cache 10 into the document, and Cancel discards
                // that cache after confirmation.
                saveCacheToDocument(e);
            }
            else if ( source == btn_mesTemplateCancel ) {
                discardChanges(e);
            }
            else if ( source == btn_create ) {
                createTemplate(e);
            }
            else if ( source == btn_matTemplateSave ) {
                saveCachedTemplates(e);
            }
            else if ( source == btn_matTemplateCancel ) {
                discardCachedTemplates(e);
            }
            else if ( source == btn_createWlTemplate ) {
                createMaterialTemplate(e);
            }
            else if ( source == btn_matTemplateUpdate ) {
                // Update Template caches the material template and adds new pool wavelengths to
                // the document.
                cacheMaterialTemplate(e);
            }
            else if ( source == rb_fixedWl ) {
                setFixedWavelengthMode(e);
            }
            else if ( source == rb_wlRange ) {
                setWavelengthRangeMode(e);
            }
            else if ( source == btn_addWl ) {
                addNewWl(e);
            }
            else if ( source == btn_removeWl ) {
                removeAvailableWl(e);
            }
            else if ( source == btn_addSelectedWl ) {
                addSelectedWl(e);
            }
            else if ( source == btn_removeSelectedWl ) {
                removeSelectedWl(e);
            }
            else if ( source == chb_allWavelengths ) {
                // The all-wavelengths box needs no action; cacheMaterialTemplate reads its state.
                ignoreActionEvent(e);
            }
            else if ( source == btn_sourceSave ) {
                saveSources(e);
            }
            else if ( source == btn_preload ) {
                selectPreload(e);
            }
            else if ( source == btn_preloadDef ) {
                loadPreloadSettings(e);
            }
            else if ( source == btn_matSource ) {
                browseMaterialRepository(e);
            }
            else if ( source == btn_matDef ) {
                checkDefaultMaterialRepository(e);
            }
            else if ( source == btn_flmSource ) {
                browseFilmstackRepository(e);
            }
            else if ( source == btn_flmDefault ) {
                checkDefaultFilmstackRepository(e);
            }
            else if ( source == btn_mesSource ) {
                browseMeasurementsDir(e);
            }
            else if ( source == btn_mesDef ) {
                checkDefaultMeasurementsDir(e);
            }
            else if ( source == btn_defSave ) {
                // Defaults Save validates before building the unit section.
                saveProperties2(e);
            }
            else if ( source == cb_wlUnit ) {
                // Unit combos need no action; saveProperties2 reads their indices.
                handleNoOp(e);
            }
            else if ( source == cb_optUnit ) {
                handleNoOp(e);
            }
            else if ( source == chb_defSpecFull ) {
                updateDefSpecWavelengthFields(e);
            }
            else if ( source == btn_simulSave ) {
                // Simulation Save moves cache 50 into the document, and Cancel on that tab
                // discards it.
                saveCacheToDocument2(e);
            }
            else if ( source == btn_Cancel ) {
                discardSimTemplates(e);
            }
            else if ( source == cb_simFixedParam ) {
                updateSimFixedParamFields(e);
            }
            else if ( source == btn_simParamAdd ) {
                addSimParam(e);
            }
            else if ( source == btn_simParamRemove ) {
                removeSimParam(e);
            }
            else if ( source == chb_simWl ) {
                updateSimWavelengthFields(e);
            }
            else if ( source == btn_simTemCreate ) {
                addSimTemplate(e);
            }
            else if ( source == btn_simTemSave ) {
                saveSimTemplate(e);
            }
            else if ( source == btn_simTemDelete ) {
                deleteSimTemplate(e);
            }
            else if ( source == btn_calcSave ) {
                // Calculation Save rebuilds the calculation section directly in the document.
                saveCalculationTemplate(e);
            }
            else if ( source == chb_calcDisplayModel ) {
                onCalcOptionAction(e);
            }
            else if ( source == chb_calcDisplayInterval ) {
                onCalcOptionAction(e);
            }
            else if ( source == cb_defRefConvention ) {
                // The reflectance convention swaps the Details image as soon as it changes.
                updateImageConvention(e);
            }
        }
    }
}
