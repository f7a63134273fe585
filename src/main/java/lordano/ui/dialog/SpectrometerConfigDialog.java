package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.ui.controls.HdwConfigCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ExcpConfigIOError;
import lordano.utils.table.SpectrometerTableModel;

/**
 * 
 * <p>Title: SpectrometerConfigDialog.java </p>
 * <p>Description:
 * Modal  dialog  that  defines  configuration  for  spectrometer
 * hardware.  For  setting  up  or  selecting  an  existing
 * configuration a spectrometer hardware needs to be selected on a
 * side  panel.  To  create  a  new  configuration  the  user  is
 * asked for a name and type of the configuration.
 * </p>
 */
public class SpectrometerConfigDialog extends JDialog implements UpdatableTargetInt{

	private static Category log = Category.getInstance(SpectrometerConfigDialog.class.getName());
	private SpectrometerTableModel m_model;
	private InfoPanel m_infoPanel;
	private HdwSidePanel m_sidePanel;
	private ActionResult m_action;
	private HdwConfigCntl m_control;
	private ButtonPanel m_btnPanel;
	private Element m_connectedHardwareConfig;
  
  public SpectrometerConfigDialog(HdwConfigCntl control) {
		// The dialog is modal, so setVisible(true) blocks its caller until the dialog is closed.
		super(UtilsLeo.getFrame(), true);
		m_control = control;
		setTitle("Spectrometer Configuration Dialog");
		buildUi();
	}
  
  private void buildUi(){
  	// Must exist before the side panel and button panel are built, because both receive m_action
  	// as their listener.
  	m_action = new ActionResult();
    JPanel mainPanel = new JPanel(true);
    getContentPane().setLayout(new BorderLayout());
  	getContentPane().add(mainPanel);
    
    GridBagLayout layout = new GridBagLayout();
    mainPanel.setLayout(layout);
    
    GridBagConstraints gc = new GridBagConstraints();
    // hardware type panel to left side
		gc.gridheight = 3;
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.weightx = 0.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridx = 0;
		gc.gridy = 0;
		// The side panel spans all three rows with weightx 0, so extra width goes to column 1.
		m_sidePanel = new HdwSidePanel(this, m_action, m_control, 1);
		layout.setConstraints(m_sidePanel, gc);
		mainPanel.add(m_sidePanel);
    
    // The same constraints object is reused, and fill BOTH set for the side panel still applies
    // here and to the table and buttons.
    gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.gridx = 1;
		gc.gridy = 0;
		m_infoPanel = new InfoPanel();
		layout.setConstraints(m_infoPanel, gc);
		mainPanel.add(m_infoPanel);
		
		
		// Only the grid position changes. The table keeps the info panel's weights, so both share
		// extra height.
		gc.gridx = 1;
		gc.gridy = 1;
		JScrollPane  tablePane = createTablePane();
		layout.setConstraints(tablePane, gc);
		mainPanel.add(tablePane);
    
    // button panel
    m_btnPanel = new ButtonPanel();
    gc.gridx = 1;
    gc.gridy = 2;
    layout.setConstraints(m_btnPanel, gc);
    mainPanel.add(m_btnPanel);
    // update hardware tree to show connected hardware
    m_sidePanel.refreshCurrentConnected();
    pack();
  }
  
  public void setVisible(boolean visible) {
		// Centring happens only when showing, so hiding does not move the dialog.
		if (visible)
			UtilsLeo.centerDialog(this);
		super.setVisible(visible);
  }
  
  /**
   * Implementation of UpdatableTargetInt interface.
   *
   */
  public void updateContent(Object o){
  	// The array must hold at least two entries, since arg[1] is read unguarded. arg[2] is read
  	// only after the length check below.
  	String[] arg = (String[])o; 
    // arg[0] -> name of configuration or hardware (tree node name)
    // arg[1] -> configuration section (tree folder) is being selected
    // arg[2] -> name of the hardware model when connected hardware is selected
    
    if (StringUtils.isNotBlank(arg[1]) && arg[1].equals("Configurations")){
    	// retrieve XML element from Hardware data This element provides information 
      // about supported hardware of reflectometer/ellipsometer
      Element configElement = m_control.getNamedElement(null, arg[0]);
      if (configElement != null){
        setSpectrometerConfiguration(arg[0], configElement, false);
      }
    }
    else if (StringUtils.isNotBlank(arg[1]) && arg[1].equals("Connected Hardware") && 
      arg.length > 2){
      // Overwritten on every connected-hardware selection, including with null when no match is
      // found. Picking a configuration afterwards leaves it as it was, so new_config and
      // update_config always act on the last hardware picked here.
      m_connectedHardwareConfig  = m_control.getSelectedHardware(arg[2], arg[0]);
      if (m_connectedHardwareConfig != null){
        setSpectrometerConfiguration(arg[0], m_connectedHardwareConfig, true);
      }
    }
  }
  
  /**
   * Set  new  configuration  and  update  supported hardware display.
   * @param configName - name of the configuration or of the connected hardware
   * @param configElement - XML element holding the data
   * @param hardwareData - true if the element describes connected hardware,
   *        false if it is a configuration
   *
   */
  public void setSpectrometerConfiguration(String configName, Element configElement, 
        boolean hardwareData){
    try{
      if (hardwareData){
        // connected hardware
        // provide information about configuration
        m_model.setHardwareData(configElement);
        // Hardware data fills info fields 1 to 3 and configuration data fills only field 0. Each
        // kind of selection leaves the other kind's labels showing their previous values.
        m_infoPanel.setInfoValue(1, configName);
        m_infoPanel.setInfoValue(2, configElement.getChildTextTrim("firmware"));
        m_infoPanel.setInfoValue(3, configElement.getChildTextTrim("SerialNumber"));
      }
      else {
        // configuration
        m_model.setConfigData(configElement);
        // Only the configuration name is shown for a configuration. Hardware labels keep their
        // last values.
        m_infoPanel.setInfoValue(0, configName);
      }
    }
    catch (Throwable ex){
      log.error("Problem creating a new configuration", ex);
      String[] msg_txt = {"There was a problem creating new configuration: " + configName,  
                  "Please check the log file for details"};
    
      Handler.instance().popMessage(msg_txt, "Problem creating configuration", "error");
    }
  }
  /**
   * Create  and  configure  table component for  displaying  the
   * hardware parameters corresponding to current configuration. 
   * @return JScrollPane component that displays table.
   */
  private JScrollPane createTablePane(){
    // m_model is first assigned here. Until buildUi reaches this call,
    // setSpectrometerConfiguration cannot be used.
    m_model = new SpectrometerTableModel();
    JTable paramsTable = new JTable();
    paramsTable.setModel(m_model);
    // only one row at time can be selected
    paramsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    paramsTable.getTableHeader().setBackground(Handler.instance().getButtonBackground());
    paramsTable.getTableHeader().setFont(lordano.utils.Constants.title_font);
    paramsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    return Handler.instance().createScrolledComponent(350, 500,
        paramsTable, "Spectrometer configuration");
  }


  public static void main(String[] args) {
    
  }
  /**
 *  Inner class ActionResult implements all action listeners
  * 
  */
	class ActionResult implements ActionListener{


		/**
		 * Handles the commands of the dialog buttons.
		 */

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
      if (cmd.equals("new_config")){
        // create a new hardware configuration 
        if (m_connectedHardwareConfig == null){
          String[] msg  = {"No connected hardware selected", 
                        "Please select the spectrometer", "To create a new configuration"};
          Handler.instance().popMessage(msg, "Spectrometer NOT selcted", "warning");
          return;
        }
				HdwConfigPanel hdwConf = new HdwConfigPanel();
				boolean invalid_name = true;
				// The panel is shown again until validateName passes. A blank or whitespace-only
				// name keeps the user in this loop until the prompt is cancelled or closed.
				while(invalid_name){
					int choice = JOptionPane.showConfirmDialog(SpectrometerConfigDialog.this, hdwConf, 
							"Set configuration", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
					if (choice != JOptionPane.OK_OPTION)
						return;
					invalid_name = !hdwConf.validateName();
				}
        Element newConfigElement = null;
        
        // A null result means no configuration was created, so the trees are not reloaded and the
        // display is unchanged.
        if ((newConfigElement = m_control.createNewConfiguration(hdwConf.getType(),        
            hdwConf.getName(), m_connectedHardwareConfig)) != null){
          // new configuration is added. Reload the trees and show the new configuration 
          m_sidePanel.reloadTrees();
          // The name is passed as typed. Validation only trimmed a copy of it.
          setSpectrometerConfiguration(hdwConf.getName(), newConfigElement, false);
          
        }
      }
      else if (cmd.equals("update_config")){
        // update existing hardware configuration
        if (StringUtils.isNotBlank(m_control.getLastName()) && m_connectedHardwareConfig != null){
          //there is  named (active) configuration and current hardware selected
          Element updatedConfg = null;
          try{
            
            updatedConfg = m_control.updateConfiguration(m_connectedHardwareConfig);
            // The active configuration name from the control doubles as the display name of the
            // updated element.
            setSpectrometerConfiguration(m_control.getLastName(), updatedConfg, false);
          }
          catch (Throwable th){
            log.error("Problem updating configuration: " +m_control.getLastName(), th);
            String[] msg_txt = {"Problem updating configuration: " + m_control.getLastName(),  
              "Most likely the configuration file Hardware.xml has a corrupt entry",
              "Please check the log file for details"};
          
            Handler.instance().popMessage(msg_txt, "Problem updating configuration", "error");
            return;
          }
          
        }
        
        else if (m_connectedHardwareConfig == null){
          // user must have not selected hardware to retrieve configuration from
          String[] msg  = {"No connected hardware selected", 
                        "Please select the spectrometer", "To create a new configuration"};
          Handler.instance().popMessage(msg, "Spectrometer NOT selected", "warning");
          return;
        }
        else if (StringUtils.isBlank(m_control.getLastName())){
          // user did not select any configuration from tree
          String[] msg  = {"No existing configuration is selected", 
                        "Please select configuration", "That you would like to update"};
          Handler.instance().popMessage(msg, "Configuration NOT selected", "warning");
          return;
        }
      }
      else if (cmd.equals("save")){
        // save current configuration data
        try{
          // A false result shows nothing. Only a true result gets the confirmation, and only
          // ExcpConfigIOError gets an error popup.
          if(m_control.saveXMLData(null)){
            // successfully saved
            String[] msg  = {"Configuration data was saved successfully"};
            Handler.instance().popMessage(msg, "Configuration Saved", "info");
          }
        }
        catch(ExcpConfigIOError ce){
          // .. a problem when saving configuration XML data
          log.error("Problem saving configuration", ce);
          String[] msg_txt = ce.getMessageDescription();
          Handler.instance().popMessage(msg_txt, "Problem saving configuration", "error");
        }
      }
      else if (cmd.equals("close")){
        // close this modal window
        setVisible(false);
      }
		}
	}// ActionResult
	
	/**
	 *  Panel asking the user for the information about a new configuration:
	 *  - configuration name  
	 *  - configuration type
	 *  It does not check if the corresponding configuration tree element exists already.
	 *
	 */
	class HdwConfigPanel extends JPanel{
		
		private String name;
		private String type;
		private JComboBox cb_type;
		private JTextField tf_name;
		final String[] type_options = {"reflectometers",
                                   "ellipsometers"};
		
		HdwConfigPanel(){
			super(true);
      buildForm();
		}
		
		private void  buildForm(){
      GridBagLayout layout = new GridBagLayout();
      setLayout(layout);
    
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridheight = 1; 
      gc.gridwidth = 1; 
      gc.anchor = GridBagConstraints.WEST;
      gc.weightx = 1.0;
      gc.weighty = 0.0;
      gc.insets = new Insets(5, 5, 5, 5);
      JLabel lb1 = new JLabel("Configuration Name:");
      layout.setConstraints(lb1, gc);
      add(lb1); 
      String[] comment = {"The name of configuration"};
      tf_name = Handler.instance().createTextField("Config", 120, 20, comment);
      gc.gridx = 1;
      layout.setConstraints(tf_name, gc);
      add(tf_name);
      JLabel lb2 = new JLabel("Configuration Type:");
      gc.gridx = 0;
      gc.gridy = 1;
      layout.setConstraints(lb2, gc);
      add(lb2); 
      comment[0] ="Select the type of the configuration";
      cb_type = Handler.instance().createComboBox(120, 20, comment); 
      // The combo items are the type_options array itself. getType relies on the selected index
      // lining up with that array.
      cb_type.setModel(new DefaultComboBoxModel<String>(type_options));
      // Starting at index 0 means getType always has a selection to look up.
      cb_type.setSelectedIndex(0);
      gc.gridx = 1;
      gc.gridy = 1;
      layout.setConstraints(cb_type, gc);
      add(cb_type);
		}

		/**
		 * Validate fields entries for the dialog panel.
		 * @return boolean result of the validation.
		 */

		public boolean validateName(){
			 // Trimming first means whitespace-only input counts as blank.
			 boolean return_result = StringUtils.isNotBlank(tf_name.getText().trim());
			 // The field border reflects the result, so the user sees which entry failed when the
			 // panel reappears.
			 Handler.instance().setSpecialBorder(tf_name, 
			 	return_result);
			 return return_result;
		}
		
		public String getName(){
			return  tf_name.getText();
		}
		
		public String getType(){
			// Returns the plural labels shown in the combo, such as "reflectometers", as the
			// configuration type.
			return type_options[cb_type.getSelectedIndex()];
		}
	}// InnerClass
  
  class ButtonPanel extends JPanel{
    
    ButtonPanel(){
      super(true);
      buildButtons();
    }
    private void buildButtons(){
      setBorder(lordano.utils.Constants.getBorder(Constants.LINE_BORDER, ""));
      GridBagLayout layout = new GridBagLayout();
      setLayout(layout);
    
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridheight = 1; 
      gc.gridwidth = 1;
      gc.gridx = 0;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.CENTER;
      gc.insets = new Insets(10, 10, 10, 10);
      String[] comment = {"Create a new configuration", 
                          "Every measurement channel need", "Need to have a unique configuration"};
      JButton b_new = Handler.instance().createFullButton("Create Configuration",  
              null, 150, 25,  
              comment,
              m_action, "new_config");
      layout.setConstraints(b_new, gc);
      add(b_new);
      gc.gridx = 1;
      gc.gridy = 0;
      comment[0] = "Updates currently selected configuration";
      comment[1] = "Using properties stored in selected hardware";
      comment[2] = "Updated configuration can be manually edited, if needed";
      JButton b_update = Handler.instance().createFullButton("Update Configuration",  
              null, 150, 25,  
              comment,
              m_action, "update_config");
      layout.setConstraints(b_update, gc);
      add(b_update);
    }
  }
  
  
  /*
   * Informational panel to show brief information regarding configuration:
   * name of configuration, hardware name, its firmware version and serial number.
   */
  class InfoPanel extends JPanel{
  	private JLabel lbl_confName;
  	private JLabel lbl_specName;
  	private JLabel lbl_fmrVersion;
  	private JLabel lbl_serNumber;
  	
  	InfoPanel(){
  		super(true);
  		buildLabels();
  	}
  	
  	private void buildLabels(){
      setBorder(lordano.utils.Constants.getBorder(Constants.TITLE_BORDER, "Selected Spectrometer"));
      GridBagLayout layout = new GridBagLayout();
      setLayout(layout);
    
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridheight = 1; 
      gc.gridwidth = 1;
      gc.gridx = 0;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.EAST;
      gc.weightx = 1.0;
      gc.weighty = 0.0;
      JLabel title1 = new JLabel("Configuration: "); 
      title1.setHorizontalTextPosition(SwingConstants.RIGHT);
      gc.insets = new Insets(5,5,5,5);
      layout.setConstraints(title1, gc);
      add(title1);
      JLabel title2 = new JLabel("Spectrometer: "); 
      title2.setHorizontalTextPosition(SwingConstants.RIGHT);
      gc.insets = new Insets(0,5,5,5);
      gc.gridy = 1;
      layout.setConstraints(title2, gc);
      add(title2);
      JLabel title3 = new JLabel("Firmware : "); 
      title3.setHorizontalTextPosition(SwingConstants.RIGHT);
      gc.insets = new Insets(0,5,5,5);
      gc.gridy = 2;
      layout.setConstraints(title3, gc);
      add(title3);
      JLabel title4 = new JLabel("Serial # : "); 
      title4.setHorizontalTextPosition(SwingConstants.RIGHT);
      gc.insets = new Insets(0,5,5,5);
      gc.gridy = 3;
      layout.setConstraints(title4, gc);
      add(title4);
      // initial  value
      gc.anchor = GridBagConstraints.WEST;
      // Five spaces give the value column a nonzero width when the dialog is packed, before any
      // value is set.
      lbl_confName = new JLabel("     "); 
      lbl_confName.setHorizontalTextPosition(SwingConstants.LEFT);
      gc.insets = new Insets(5,0,5,5);
      gc.gridx = 1;
      gc.gridy = 0;
      layout.setConstraints(lbl_confName, gc);
      add(lbl_confName);
      lbl_specName = new JLabel("     "); 
      lbl_specName.setHorizontalTextPosition(SwingConstants.LEFT);
      gc.insets = new Insets(0,0,5,5);
      gc.gridx = 1;
      gc.gridy = 1;
      layout.setConstraints(lbl_specName, gc);
      add(lbl_specName);
      lbl_fmrVersion = new JLabel("     "); 
      lbl_fmrVersion.setHorizontalTextPosition(SwingConstants.LEFT);
      gc.insets = new Insets(0,0,5,5);
      gc.gridx = 1;
      gc.gridy = 2;
      layout.setConstraints(lbl_fmrVersion, gc);
      add(lbl_fmrVersion);
      lbl_serNumber = new JLabel("     "); 
      lbl_serNumber.setHorizontalTextPosition(SwingConstants.LEFT);
      gc.insets = new Insets(0,0,5,5);
      gc.gridx = 1;
      gc.gridy = 3;
      layout.setConstraints(lbl_serNumber, gc);
      add(lbl_serNumber);
  	}
  	
  	/**
  	 * Set value of one of the information labels.
  	 * @param field 0 - configuration name, 1 - hardware name,
  	 *        2 - firmware version, 3 - serial number
  	 * @param value String value of the hardware attribute 
  	 */
  	void setInfoValue(int field, String value){
  		// Values outside 0 to 3 are ignored without error.
  		switch (field){
  			case 0:
  				lbl_confName.setText(value);
  			break;
  			case 1:
  				lbl_specName.setText(value);
  			break;
  			case 2:
  				lbl_fmrVersion.setText(value);
  			break;
  			case 3:
  				lbl_serNumber.setText(value);
  			break;
  			default:
  			break;
  		}
  	}
  }
}
