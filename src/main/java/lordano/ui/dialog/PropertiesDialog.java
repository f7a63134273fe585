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
		private final PropertiesDialog dialog;

		cp_paramTypeItemListener()
		{
			super();
			// Holds the enclosing dialog so item events on the parameter type combo box are
			// handled by the dialog that owns it.
			dialog = PropertiesDialog.this;
		}

		public void itemStateChanged(ItemEvent evt)
		{
			// Every selection change, including ones made in code, reaches the dialog unless
			// listening has been switched off first.
			handleItemStateChange(dialog, evt);
		}
	}
	
	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private String icons_dir = Constants.icons_directory;
	private Font title_fnt = Constants.title_font;
	private Font list_fnt = Constants.list_font;
	private PropertiesCntl m_control;
	private HelpSet m_hs;
	private HelpBroker m_hb;
	private GlobalAction g_action = new GlobalAction();
	private Category m_cat;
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
	private JComboBox cb_fixedValue;
	private JTextField tf_fixedValue;
	private JLabel lbl_fixedUnit;
	private JLabel lbl_fixedValue;
	private JPanel bp_specVar;
	private JComboBox cb_specVar;
	private JLabel lbl_varName;
	private JTextField tf_minValue;
	private JTextField tf_maxValue;
	private JLabel lbl_varUnit;
	private JLabel lbl_minValue;
	private JLabel lbl_maxValue;
	private JTextField tf_numPoints;
	private JLabel lbl_numPts;
	private JPanel bp_error;
	private JComboBox cp_paramType;
	private JLabel lbl_paramType;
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
	private JList lst_specs;
	private JLabel lbl_specs;
	private JList lst_templates;
	private JLabel lbl_templates;
	private JPanel bp_templateBtn;
	private JButton btn_mesTemplateSave;
	private JButton btn_mesTemplateCancel;
	private JButton btn_mesTemplateHelp;
	private JPopupMenu pm_template;
	private JMenuItem mi_template;
	private JPanel bp_specCreate;
	private JButton btn_specCreate;
	private JTextField tf_specCreate;
	private JLabel lbl_specCreate;
	private JPanel bp_matTemplates;
	private JPanel bp_templatesTop;
	private JPanel bp_templatesBtn;
	private JButton btn_matTemplateSave;
	private JButton btn_matTemplateCancel;
	private JButton btn_matTemplateHelp;
	private JList lst_matTemplates;
	private JLabel lbl_matTemplates;
	private JList lst_wInTemplate;
	private JLabel lbl_wInTemplate;
	private JPanel bp_createWlTemplate;
	private JLabel lbl_wlTemplateName;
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
	private JList lst_wlAvailable;
	private JButton btn_addWl;
	private JButton btn_removeWl;
	private JLabel lbl_wlAvailable;
	private JLabel lbl_wlSelected;
	private JList lst_wlSelected;
	private JButton btn_addSelectedWl;
	private JButton btn_removeSelectedWl;
	private JPanel bp_wlRange;
	private JTextField tf_wlRange_min;
	private JTextField tf_wlRange_max;
	private JTextField tf_wlRange_step;
	private JLabel lbl_wlRange_unit;
	private JLabel lbl_or;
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
	private JTextField tf_preload;
	private JButton btn_preload;
	private JButton btn_preloadDef;
	private JPanel bp_matSource;
	private JPanel bp_matDB;
	private JRadioButton rb_matRepository;
	private JRadioButton rb_matDB;	
	private JLabel lbl_matSource;
	private JTextField tf_matSource;
	private JButton btn_matSource;
	private JButton btn_matDef;
	private JPanel bp_flmSource;
	private JPanel bp_flmDB;
	private JRadioButton rb_flmRepository;
	private JRadioButton rb_flmDB;
	private JLabel lbl_flmSource;
	private JTextField tf_flmSource;
	private JButton btn_flmSource;
	private JButton btn_flmDefault;
	private JPanel bp_mesSource;
	private JLabel lbl_mesSource;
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
	private JComboBox cb_wlUnit;
	private JLabel lbl_wlUnit;
	private JComboBox cb_optUnit;
	private JLabel lbl_optUnit;
	private JTextField tf_wlAccuracy;
	private JLabel lbl_wlAccuracy;
	private JLabel lbl_wlAccUnit;
	private JPanel bp_matBtn;
	private JButton btn_defSave;
	private JButton btn_defHelp;
	private JButton btn_matCancel;
	private JPanel bp_parMaterials;
	private JComboBox cb_defRefConvention;
	private JComboBox cb_defDeltaConvention;
	private JLabel lbl_imageConvention;
	private JPanel bp_defSimParam;
	private JLabel lbl_defWlParam;
	private JTextField tf_defWlParam;
	private JLabel lbl_defAoiParam;
	private JTextField tf_defAoiParam;
	private JLabel lbl_defFixedTypeParam;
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
	private JCheckBox chb_defSpecFull;
	private JLabel lbl_defSpecMinAOI;
	private JTextField tf_defSpecMinAOI;
	private JLabel lbl_defSpecMaxAOI;
	private JTextField tf_defSpecMaxAOI;
	private JLabel lbl_defSpecPtsAOI;
	private JTextField tf_defSpecPtsAOI;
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
	private JComboBox cb_simFixedParam;
	private JLabel lbl_simFixedWl;
	private JTextField tf_simFixedWl;
	private JLabel lbl_simFixedAoi;
	private JTextField tf_simFixedAoiWl;
	private JPanel bp_simParam;
	private JList lst_simParamAllList;
	private JList lst_simParamSelList;
	private JButton btn_simParamAdd;
	private JButton btn_simParamRemove;
	private JLabel lbl_simResWl;
	private JTextField tf_simResWl;
	private JLabel lbl_simResAoi;
	private JTextField tf_simResAoi;
	private JPanel bp_simAoiRange;
	private JTextField tf_simAoiMin;
	private JTextField tf_simAoiMax;
	private JTextField tf_simAoiStep;
	private JLabel lbl_simAoiMin;
	private JLabel lbl_simAoiMax;
	private JLabel lbl_simAoiStep;
	private JPanel bp_simWlRange;
	private JTextField tf_simWlMin;
	private JLabel lbl_simWlMin;
	private JTextField tf_simWlMax;
	private JTextField tf_simWlStep;
	private JLabel lbl_simWlMax;
	private JLabel lbl_simWlStep;
	private JCheckBox chb_simWl;
	private JPanel bp_simTemplate;
	private JButton btn_simTemCreate;
	private JButton btn_simTemSave;
	private JButton btn_simTemDelete;
	private JList lst_simTemList;
	private JLabel lbl_semTemList;
	private JLabel lbl_simTemCrnt;
	private JLabel lbl_simTemSelect;
	private JPanel bp_calculation;
	private JPanel bp_calcBtn;
	private JButton btn_calcSave;
	private JButton btn_calcHelp;
	private JButton btn_calcCancel;
	private JPanel bp_calcParam;
	private JLabel lbl_calcSelect;
	private JComboBox cb_calcSelect;
	private JTextField tf_calcIter;
	private JTextField tf_calcFit;
	private JLabel lbl_calcIter;
	private JLabel lbl_calcFit;
	private JPanel bp_calcDisplay;
	private JCheckBox chb_calcDisplayModel;
	private JCheckBox chb_calcDisplayInterval;
	
	private cp_paramTypeItemListener cp_paramTypeListener;
	/**
	 * Constructor of the dialog.
	 *
	 * @param a_frame containing Frame of parent window
	 * @param a_modal specify whether modal
	 */
	public PropertiesDialog(Frame a_frame, boolean a_modal)
	{
		super(a_frame, a_modal);
		// Assigned before anything else in the constructor because loadSimulationTemplate and
		// enableHelpButtons log their failures through this category.
		m_cat = Category.getInstance("lordano.ui.dialog.PropertiesDialog");
		setTitle("Configuration Dialog");
		initComponents();
		
		//fills fields of dialog with current properties
		m_control = new PropertiesCntl();
		populateFromProperties();
		// The argument is ignored; the combo boxes are filled the same way whatever value is
		// passed.
		initComboBoxes(10);
		setSpecButtonsEnabled(false);
		setMaterialTemplateButtonsEnabled(false);
		// Runs last, and a failure here is only logged, so the dialog still opens without working
		// help buttons.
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
		// Entries are used by position, so index 0 is the first item added and index 1 the second.
		cb_fixedValue.addItem("Angle");
		
		//init variable parameter selection part
		cb_specVar.addItem("Wavelength");
		cb_specVar.addItem("Angle");
		
		//init parameter type
		loadParamTypes();
		setSpecVarControlsEnabled(false);
	}
	
	/**
	 * Loads the parameter types from the properties.
	 */
	private void loadParamTypes()
	{
		// Switched off so the events fired while the box is cleared, refilled and preselected are
		// not handled as a user choice.
		setParamTypeListening(false);
		
		// Cleared first so that a repeated load replaces the entries instead of appending
		// duplicates.
		cp_paramType.removeAllItems();
		String[] typeArray=m_control.getProperties().getProperty(63,
																false).getValues();
		int numItems=typeArray.length;
		for(int i=0;i<numItems;i++)
		{
			cp_paramType.addItem(typeArray[i]);
		}
		// At least one type must be configured, because with an empty list index 0 is out of range
		// and JComboBox throws.
		cp_paramType.setSelectedIndex(0);
		// Set here because the listener is still off and would not update the unit for this first
		// selection.
		lbl_parUnit.setText(ElliDerivConstants.
							getMatchingUnit((String)cp_paramType.getSelectedItem()));
		
		// Only turned back on once the box holds its final entries and selection.
		setParamTypeListening(true);
	}
	
	/**
	 * Load the simulation template
	 */
	private void loadSimulationTemplate()
	{
		TFProperties props=m_control.getProperties();
		try
		{
			// A value that is not an integer, or an index outside the combo box range, throws
			// before any field has been cleared.
			int indexFix=Integer.parseInt(props.getProperty(48, false).
										  getValue());
			cb_simFixedParam.setSelectedIndex(indexFix);
			
			// All range fields are cleared and the full-range box is checked first, so the branch
			// not taken leaves empty fields rather than values from an earlier load.
			tf_simAoiMin.setText("");
			tf_simAoiMax.setText("");
			tf_simAoiStep.setText("");
			chb_simWl.setSelected(true);
			tf_simWlMin.setText("");
			tf_simWlMax.setText("");
			tf_simWlStep.setText("");
			
			switch(indexFix)
			{
			// Index 0 fills the fixed value and the angle range, and the wavelength range fields
			// stay empty.
			case 0:
			{
				tf_simFixedAoiWl.setText(props.getProperty(46,
														   false).getValue());
				tf_simAoiMin.setText(props.getProperty(405, false).getValue());
				tf_simAoiMax.setText(props.getProperty(406, false).getValue());
				tf_simAoiStep.setText(props.getProperty(407, false).getValue());
				break;
			}
			// Index 1 fills the fixed value and the wavelength range, and the angle range fields
			// stay empty.
			case 1:
			{
				tf_simFixedAoiWl.setText(props.getProperty(47, false).
										 getValue());
				
				// Boolean.valueOf is true only for the text "true" in any letter case. Any other
				// text, or null, counts as false.
				boolean fullSpec=Boolean.valueOf(props.getProperty(404,
						   												false).getValue()).booleanValue();
				chb_simWl.setSelected(fullSpec);
				// Min and max are loaded only for a partial range; with the full range they stay
				// empty.
				if (!fullSpec)
				{
					tf_simWlMin.setText(props.getProperty(401, false).
							  getValue());
					tf_simWlMax.setText(props.getProperty(402, false).
							  getValue());
				
				}
				// The step is loaded whether or not the full range is chosen.
				tf_simWlStep.setText(props.getProperty(403, false).
						   getValue());
				break;
			}
			// Any other index leaves every range field cleared and the fixed value untouched.
			default:
				break;
			}
			
		}
		catch(Exception ex)
		{
			// The failure is only logged, so the fields may be left partly filled.
			m_cat.error("Simulation template", ex);
		}
	}
	
	/**
	 * Enables buttons with active help button
	 */
	private void enableHelpButtons()
	{
		try
		{   
			// Any exception here, such as a missing broker, skips the remaining buttons. Buttons
			// already wired keep their help.
			m_hb = TFPropMgr.instance().getHelpBroker();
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
}
