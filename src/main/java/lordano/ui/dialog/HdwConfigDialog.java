/*
 * A Swing dialog for editing the hardware properties of one reflectometer configuration group,
 * stored in the HdwConfigCntl singleton. updateContent is the UpdatableTargetInt entry point: it
 * receives a group name, has each of six inner panels read its values from the controller, and
 * retitles the right panel. A "save" action runs saveProperties, which asks the panels in a fixed
 * order to validate their fields and write them back to the controller under the current group. A
 * "close" action asks the controller to save its XML data and then disposes the dialog. All panels
 * share the operator level read in the constructor to decide which controls stay editable, and the
 * two variable panels keep their selections apart through the shared UserAction listener.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ParameterInter;
import lordano.ui.controls.HdwConfigCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.ExcpConfigIOError;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

public class HdwConfigDialog extends JDialog implements UpdatableTargetInt
{
	/**
	 * Log4j category used only to record failures caught in updateContent.
	 */
	private static Category logger = Category.getInstance(HdwConfigDialog.class.getName());
	
	/**
	 * Passed as the first key to setProperty when the connected-hardware selection is saved; the
	 * inner panels pass null in that position instead.
	 */
	public static final String REFLECTOMETER = "reflectometers";

	/**
	 * Index order matters: 0 is Wavelength and 1 is Angle. These indices are what both variable
	 * combos store as VARIABLE_TYPE and FIX_VARIABLE_TYPE, and the caption arrays of both variable
	 * panels are indexed the same way.
	 */
	static final String[] spectralVariables = new String[]
	{
		"Wavelength", 
		"Angle"
	};
	
	/**
	 * List for the adapter combo; the selected index, not the text, is what gets saved as
	 * ADAPTER_TYPE.
	 */
	static final String[] hardwareTypes = HdwConfigCntl.HARDWARE;
	
	/**
	 * ADC resolution choices in bits; HdwDetailsPanel saves the chosen entry as 2 raised to that
	 * power, so "12" becomes 4096.
	 */
	static final String[] adcBitOptions = {"10", "12", "14", "16"};

	FixedVariablePanel m_fixVarPanel;
	
	HdwConfigCntl m_control;

	HdwDetailsPanel m_hdwPanel;
	
	MesTimePanel m_timePanel;

	PixelsPanel m_pixPanel;

	HdwSidePanel m_sidePanel;

	SpecVariablePanel m_varPanel;

	/**
	 * One listener shared by the side panel and both variable combos; it dispatches on the action
	 * command string.
	 */
	UserAction m_action;

	WlCalibrationPanel m_calibPanel;

	JPanel rightPanel;
	
	/**
	 * Read once in the constructor and consulted by each panel's applyAccessLevel while that panel
	 * is built. Level 0 can edit everything. Level 1 can edit only the range, the fixed value, the
	 * maximum time and the calibration coefficients. Level 2 and above can edit none of these.
	 */
	int m_operatorLevel; 

	/**
	 * The access level must be set before buildLayout runs, because every panel applies it as soon
	 * as its own layout is finished.
	 */
	public HdwConfigDialog( boolean modal, Frame parent, InputStream stream)
	{
		super( parent, modal);
		
		m_control = HdwConfigCntl.getInstance();

		m_operatorLevel = ConfigurationManager.instance().getAccessLevel();
		
		buildLayout();
	}

	/**
	 * The right panel holds a two-column grid: the spectral variable panel across the top, fixed
	 * variable and pixels in row 1, measurement time and hardware details in row 2, and
	 * calibration across the bottom.
	 */
	private void buildLayout()
	{
		setTitle( "Hardware Configuration Dialog");
		
		// Created before any panel because the two variable panels register this listener on their
		// combos inside their constructors.
		m_action = new UserAction();
		
		// When the controller has no XML loaded, showLoadError attempts a load and warns the user
		// if that fails; the dialog is built either way.
		if( !m_control.isXMLLoaded())
			showLoadError();

		JPanel contetPane = new JPanel();
		setContentPane( contetPane);
		GridBagLayout gridbag = new GridBagLayout();
		contetPane.setLayout( gridbag);
		// Weights of 1 with BOTH fill let the side and right panels share extra space on resize;
		// the side panel takes one column and the right panel the next three.
		GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 1, 1, 
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5), 0, 0);
		
		//	side panel
		m_sidePanel = new HdwSidePanel( this, m_action, m_control, 0);
		m_sidePanel.setPreferredSize( new Dimension(170, 500));
		gridbag.setConstraints( m_sidePanel, gbc);
		contetPane.add( m_sidePanel);
		
		rightPanel = new JPanel();
		rightPanel.setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Hardware:"));
		rightPanel.setPreferredSize( new Dimension(500, 500));
		gbc.gridx = 1;
		gbc.gridwidth = 3;
		gridbag.setConstraints( rightPanel, gbc);
		contetPane.add( rightPanel);
		
		//	build right panel content
		GridBagLayout gb = new GridBagLayout();
		rightPanel.setLayout( gb);
		// A fresh constraints object for the inner grid. Later cells change only gridx, gridy and
		// gridwidth, so every cell inherits the insets and fill set here.
		gbc = new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 
														GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0);
		gbc.gridwidth = 2;
		m_varPanel = new SpecVariablePanel();
		m_varPanel.setPreferredSize( new Dimension(500, 100));
		gb.setConstraints( m_varPanel, gbc);
		rightPanel.add( m_varPanel);
		
		
		// gridx is still 0 from the constraints above, so the fixed variable panel sits to the
		// left of the pixels panel.
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		m_fixVarPanel = new FixedVariablePanel();
		m_fixVarPanel.setPreferredSize( new Dimension( 250, 100));
		gb.setConstraints( m_fixVarPanel, gbc);
		rightPanel.add( m_fixVarPanel);
		
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		m_pixPanel = new PixelsPanel();
		m_pixPanel.setPreferredSize( new Dimension( 250, 100));
		gb.setConstraints( m_pixPanel, gbc);
		rightPanel.add( m_pixPanel);

		
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		m_timePanel = new MesTimePanel();
		m_timePanel.setPreferredSize( new Dimension( 250, 100));
		gb.setConstraints( m_timePanel, gbc);
		rightPanel.add( m_timePanel);
		
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		m_hdwPanel = new HdwDetailsPanel();
		m_hdwPanel.setPreferredSize( new Dimension(250, 100));
		gb.setConstraints( m_hdwPanel, gbc);
		rightPanel.add( m_hdwPanel);
	
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		m_calibPanel = new WlCalibrationPanel();
		m_calibPanel.setPreferredSize( new Dimension( 500, 200));
		gb.setConstraints( m_calibPanel, gbc);
		rightPanel.add( m_calibPanel);

		// The side panel refreshes its connected-hardware display only after all panels exist, and
		// pack() then sizes the dialog from the preferred sizes set above.
		refreshSidePanel();
		pack();
	}
	
	private void refreshSidePanel()
	{
		m_sidePanel.refreshCurrentConnected();
	}
	
	/**
	 * Expects a String array whose element 1 is "Configurations" and whose element 0 is the group
	 * name; any other label is ignored. Panels load with a null group and the name as key, the
	 * same pairing their save methods produce by passing null and the group. Any failure (a wrong
	 * argument type, a missing property, an out-of-range stored index) is caught and logged.
	 * Panels after the failing one keep their old contents, and the title is not changed.
	 */
	public void updateContent( Object obj)
	{
		try{
			String groupName = "";
			String[] msg = (String[])obj;
			if( StringUtils.isNotBlank( msg[1]) && msg[1].equals( "Configurations"))	{
				groupName = msg[0];
				m_varPanel.loadFromProperties( null, groupName);
				m_fixVarPanel.loadFromProperties( null, groupName);
				m_pixPanel.loadFromProperties( null, groupName);
				m_timePanel.loadFromProperties( null, groupName);
				m_hdwPanel.loadFromProperties( null, groupName);
				m_calibPanel.loadFromProperties( null, groupName);
				// The cast relies on Constants.getBorder having returned a TitledBorder for
				// TITLE_BORDER; otherwise the ClassCastException ends in the catch below.
				TitledBorder border = (TitledBorder)rightPanel.getBorder();
				border.setTitle( "Hardware: " + groupName);
				rightPanel.repaint();
			}
		}catch( Throwable th){
			logger.error( "Problem updating content of the dialog panels", th);
		}
	}
	
	/**
	 * Saves panel by panel and stops at the first panel whose validation fails. Panels earlier in
	 * the order have already written their values; later ones are neither validated nor saved. For
	 * example, a bad pixel count leaves the spectral and fixed variable values stored but skips
	 * time, hardware and calibration. The side panel's connected-hardware selection is stored even
	 * when a panel failed.
	 */
	boolean saveProperties( String group)
	{
		boolean ok = m_varPanel.saveToProperties( group);
		if( ok)
			ok = m_fixVarPanel.saveToProperties( group);
		if( ok)
			ok = m_pixPanel.saveToProperties( group);
		if( ok)
			ok = m_timePanel.saveToProperties( group);
		if( ok)
			ok = m_hdwPanel.saveToProperties( group);
		if( ok)
			ok = m_calibPanel.saveToProperties( group);
		m_control.setProperty( REFLECTOMETER, group, HdwConfigCntl.CONNECTED_HDW, m_sidePanel.getCurrentSelection());
		return ok;
	}
	
	/**
	 * Called only when the controller reports no XML loaded; it retries loadProperties and shows
	 * an error popup when that also fails.
	 */
	private void showLoadError()
	{
		if( !m_control.loadProperties())	{
			String[] str = new String[]{ 
				"Can NOT read file Hardware.xml", 
				"This file contains all the information", 
				"About properties of the available hardware", 
				"This file should be located in the /init directory",
				"Of software installation. If you have changed the name or location",
				"Of the file please try again and browse to correct location"
				};
			Handler.instance().popMessage( str, "Can NOT find or read the file", "error");
		}
	}
	
	/**
	 * Centers the dialog each time it is shown; hiding skips the centering.
	 */
	public void setVisible( boolean b)
	{
		if( b)
			UtilsLeo.centerDialog( this);
		super.setVisible( b);
	}
	
	/**
	 * Launcher: sets the look and feel and the logging, then shows a modal dialog with a null
	 * input stream.
	 */
	public final static void main(String ar[])
	{
		Handler.instance().setLookFeel();
		Handler.instance().configureLog();
		
		(new HdwConfigDialog( true, UtilsLeo.getFrame(), null)).setVisible( true);
	}
	
	private void openSpectrometerConfig()
	{
		// Each call builds a new spectrometer dialog over the same shared controller and shows it.
		SpectrometerConfigDialog dlg = new SpectrometerConfigDialog( m_control);
		dlg.setVisible( true);
	}
	
	/**
	 * Static entry that UserAction uses to open the spectrometer dialog for a given dialog
	 * instance.
	 */
	static void openSpectrometerConfig( HdwConfigDialog dialog)
	{
		dialog.openSpectrometerConfig();
	}

	/**
	 * Keeps an explicit reference to the enclosing dialog so the handlers reach its panels and
	 * controller through one field.
	 */
	class UserAction implements ActionListener
	{
		private final HdwConfigDialog dialog;

		UserAction()
		{
			dialog = HdwConfigDialog.this;
		}

		/**
		 * The two variable-selection commands go to both variable panels, and each panel acts only
		 * on the command it handles. Every other command is handled here. An unknown command falls
		 * through with no effect.
		 */
		public void actionPerformed( ActionEvent e)
		{
			String command = e.getActionCommand();
			if( !(command.equals("spec_var_selection") || command.equals("fix_var_selection")))	{
				//	current connected: nothing to do
				if( command.equals( "current_connected"))	{
				}	else	if( command.equals( "save"))	{
					// The controller's last name is the group to save; with no group nothing is
					// saved and no message appears.
					String group = dialog.m_control.getLastName();
					boolean ok = false;
					if( group != null)
						ok = dialog.saveProperties( group);
					if( ok)	{
						String[] msg = new String[2];
						msg[0] = "Properties of " + group + " were updated";
						msg[1] = "All changes will be commited when closing dialog";
						Handler.instance().popMessage( msg, "Properties updated", "info");
					}
				}	else	if( command.equals( "close"))	{
					boolean bSave = false;
					try	{
						// Close always hides and disposes the dialog, whether the save returned
						// false, succeeded or threw. Only success and the exception produce a
						// popup.
						bSave = dialog.m_control.saveXMLData( null);
					}	catch( ExcpConfigIOError ex) 	{
						String[] msg = new String[2];
						msg[0] = "Problem saving properties to XML file";
						msg[1] = ex.getId() + " " + ex.getMsg() + " " + ex.getInfo();
						Handler.instance().popMessage( msg, "Problem saving properties", "warning");
					}
					if( bSave)	{
						String[] msg = new String[2];
						msg[0] = "Data was saved successfully";
						msg[1] = "To configuration file";
						Handler.instance().popMessage( msg, "Saved successfully", "info");
					}
					dialog.setVisible( false);
					dialog.dispose();
				}	else	if( command.equals( "spectrometer"))
					HdwConfigDialog.openSpectrometerConfig( dialog);
			}	//	if command ends
			else	{
				// The spectral panel always runs first. On a spectral pick it relabels and fills
				// its range defaults before the fixed panel resolves any clash. On a fixed pick it
				// resolves the clash before the fixed panel fills its own default.
				dialog.m_varPanel.onVariableSelectionChanged( command, e);
				dialog.m_fixVarPanel.onVariableSelectionChanged( command, e);
			}
		}	
	}


	/**
	 * Editor for five polynomial wavelength calibration coefficients a0 to a4, stored as a Float
	 * array under CURRENT_WL_COEFFICIENTS; a4 is optional and dropped from the array when blank.
	 */
	class WlCalibrationPanel extends JPanel
	{
		JTextField tf_a0, tf_a1, tf_a2, tf_a3, tf_a4;
		/**
		 * Ordered a0 to a4; buildLayout assigns each slot its text field, and applyAccessLevel,
		 * validation, load and save reach the fields only through this array.
		 */
		JTextField[] tf_coeff = {tf_a0, tf_a1, tf_a2, tf_a3, tf_a4};
		private final HdwConfigDialog dialog;

		WlCalibrationPanel()
		{
			super( true);
			dialog = HdwConfigDialog.this;
			buildLayout();
		}

		private void buildLayout()
		{
			setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Wavelength Calibration Coefficients"));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout( gridbag);
			GridBagConstraints gbc = new GridBagConstraints( 0, 0, 
				1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0);
			String[]  toolTip = new String[1];

			JLabel lb = new JLabel( "a0 coeff.");
			lb.setPreferredSize( new Dimension( 80, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 1;

			lb = new JLabel( "a1 coeff.");
			lb.setPreferredSize( new Dimension( 80, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 2;

			lb = new JLabel( "a2 coeff.");
			lb.setPreferredSize( new Dimension( 80, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 3;

			lb = new JLabel( "a3 coeff.");
			lb.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 4;

			lb = new JLabel( "a4 coeff.");
			lb.setPreferredSize( new Dimension( 80, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);

			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			toolTip[0] = "Intercept of the polynomial approximation";
			tf_coeff[0] = Handler.instance().createTextField( "", 80, 20, toolTip);
			gridbag.setConstraints( tf_coeff[0], gbc);
			add( tf_coeff[0]);

			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			toolTip[0] = "a1 coefficient of polynomial approximation";
			tf_coeff[1] = Handler.instance().createTextField( "", 80, 20, toolTip);
			gridbag.setConstraints( tf_coeff[1], gbc);
			add( tf_coeff[1]);

			gbc.gridx = 2;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			toolTip[0] = "a2 coefficient of polynomial approximation";
			tf_coeff[2] = Handler.instance().createTextField( "", 80, 20, toolTip);
			gridbag.setConstraints( tf_coeff[2], gbc);
			add( tf_coeff[2]);

			gbc.gridx = 3;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			toolTip[0] = "a3 coefficient of polynomial approximation";
			tf_coeff[3] = Handler.instance().createTextField( "", 80, 20, toolTip);
			gridbag.setConstraints( tf_coeff[3], gbc);
			add( tf_coeff[3]);

			gbc.gridx = 4;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			toolTip[0] = "a4 coefficient of polynomial approximation";
			tf_coeff[4] = Handler.instance().createTextField( "", 80, 20, toolTip);
			gridbag.setConstraints( tf_coeff[4], gbc);
			add( tf_coeff[4]);
			
			lb = new JLabel( Handler.instance().getImage( "wl_calib.gif"));
			lb.setPreferredSize( new Dimension( 400, 40));
			gbc.gridx = 0;
			gbc.gridy = 2;
			// The formula image spans four of the five coefficient columns, in the row below the
			// fields.
			gbc.gridwidth = 4;
			gridbag.setConstraints( lb, gbc);
			add( lb);
			//	apply access level
			applyAccessLevel();
		}

		/**
		 * Coefficients stay editable for levels 0 and 1; any higher level makes all five
		 * read-only.
		 */
		void applyAccessLevel()
		{
			if( dialog.m_operatorLevel > 1)	{
				int index, length = this.tf_coeff.length;
				for(index = 0; index < length; index++)
					tf_coeff[index].setEditable( false);
			}
		}

		/**
		 * The first four coefficients must parse as a double or a float. Scanning stops at the
		 * first bad one, which leaves the borders of later fields unchanged and skips the a4
		 * check. a4 is checked only when the others passed, and it may also be blank. One warning
		 * popup covers any failure.
		 */
		boolean validateInput()
		{
			boolean bOk = true;
			int index, len = tf_coeff.length;
			String text;
			for( index = 0; index < len-1; index++)	{
				text = tf_coeff[index].getText().trim();
				if( UtilsLeo.isDoubleString( text) || UtilsLeo.isFloatString( text))	{
					Handler.instance().setSpecialBorder( tf_coeff[index], true);
				}	else	{
					bOk = false;
					Handler.instance().setSpecialBorder( tf_coeff[index], false);
					break;
				}
			}
			//	 may be blank
			if( bOk)	{
				text = tf_coeff[len-1].getText().trim();
				if( StringUtils.isBlank( text) || UtilsLeo.isDoubleString( text) || UtilsLeo.isFloatString( text))	{
					Handler.instance().setSpecialBorder( tf_coeff[len-1], true);
				}	else	{
					bOk = false;
					Handler.instance().setSpecialBorder( tf_coeff[len-1], false);
				}
			}
			if( !bOk)	{	//	input is not valid
				String[] msg = new String[3];
				msg[0] = "Some calibration coefficients values";
				msg[1] = "Are not valid numbers.";
				msg[2] = "Please correct the data and try again";
				Handler.instance().popMessage( msg, "Invalid input", "warning");
			}
			return bOk;
		}

		/**
		 * Fills as many fields as the stored array has entries, up to five. Extra entries are
		 * ignored, and fields beyond a shorter array are cleared.
		 */
		void loadFromProperties( String group, String name)
		{
			Float[] cofArr = (Float[])dialog.m_control.getProperty( group, name, HdwConfigCntl.CURRENT_WL_COEFFICIENTS);
			// When no array is stored, the fields keep whatever they showed before.
			if( cofArr != null)	{
				int length = cofArr.length;
				for( int index = 0; index < length; index++)	{
					if( index < tf_coeff.length)	{
						String val = String.valueOf( cofArr[index].floatValue());
						tf_coeff[index].setText( val);
					}
				}
				for( int index = length; index < tf_coeff.length; index++)
					tf_coeff[index].setText( "");
			}
		}

		/**
		 * Validation runs first; on failure nothing is stored, and the false result stops
		 * saveProperties.
		 */
		boolean saveToProperties( String group)
		{
			boolean bOk = validateInput();
			if( bOk)	{
				int arrLen = tf_coeff.length;
				// isBlank also covers whitespace-only text. So the values 1.2, 0.3, 0, 0 with a4
				// blank are saved as a four-element array, and a filled a4 gives five.
				if( StringUtils.isBlank( tf_coeff[arrLen-1].getText()))
					arrLen--;	//	may be blank
				Float[] arr = new Float[arrLen];
				for( int ii = 0; ii < arrLen; ii++)
					arr[ii] = new Float( UtilsLeo.stringToFloat( tf_coeff[ii].getText().trim()));
				dialog.m_control.setProperty( null, group, HdwConfigCntl.CURRENT_WL_COEFFICIENTS, arr);
			}
			return bOk;
		}
	}

	/**
	 * Adapter type and ADC resolution combos, stored as ADAPTER_TYPE and MAX_SIGNAL_ADC.
	 */
	class HdwDetailsPanel extends JPanel
	{
		JComboBox cb_adapter, cb_adc;
		private final HdwConfigDialog dialog;

		HdwDetailsPanel()
		{
			super( true);
			dialog = HdwConfigDialog.this;
			buildLayout();
		}

		private void buildLayout()
		{
			setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Hardware details"));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout( gridbag);
			GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 10, 5, 10), 0, 0);
			String[] toolTip;
			
			JLabel lb = new JLabel( "Hardware ");
			lb.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.CENTER;
			
			lb = new JLabel( "ADC (bits)");
			lb.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			gbc.anchor = GridBagConstraints.WEST;
			toolTip = new String[1];
			toolTip[0] = "Specific type of the hardware";
			cb_adapter = Handler.instance().createComboBox( 100, 25, toolTip);
			cb_adapter.setModel( new DefaultComboBoxModel( hardwareTypes));
			gridbag.setConstraints( cb_adapter, gbc);
			add( cb_adapter);
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 10);
			gbc.anchor = GridBagConstraints.CENTER;
			toolTip = new String[1];
			toolTip[0] = "ADC converter dynamic range";
			cb_adc = Handler.instance().createComboBox( 50, 25, toolTip);
			cb_adc.setModel( new DefaultComboBoxModel( adcBitOptions));
			gridbag.setConstraints( cb_adc, gbc);
			add( cb_adc);
			//	apply access level
			applyAccessLevel();
		}

		/**
		 * Any level other than 0 disables both combos.
		 */
		void applyAccessLevel()
		{
			if( dialog.m_operatorLevel != 0)	{
				cb_adc.setEnabled( false);
				cb_adapter.setEnabled( false);
			}
		}

		/**
		 * Combo selections need no checks, so this panel always passes and never stops
		 * saveProperties.
		 */
		boolean validateInput()
		{
			return true;
		}

		/**
		 * Both properties must be stored as Integers, or the cast and unboxing fail and
		 * updateContent logs the error.
		 */
		void loadFromProperties( String group, String name)
		{
			int int_value = ((Integer)dialog.m_control.getProperty( group, name, HdwConfigCntl.ADAPTER_TYPE)).intValue();
			// The stored adapter type is used directly as a list index, so it must lie within
			// hardwareTypes; JComboBox throws for an index below -1 or past the end.
			cb_adapter.setSelectedIndex( int_value);
			int_value = ((Integer)dialog.m_control.getProperty( group, name, HdwConfigCntl.MAX_SIGNAL_ADC)).intValue();
			// The stored number is matched as decimal text against the adcBitOptions entries.
			cb_adc.setSelectedItem( String.valueOf( int_value));
		}

		boolean saveToProperties( String group)
		{
			boolean bOk = validateInput();
			if( bOk)	{
				dialog.m_control.setProperty( null, group, 
					HdwConfigCntl.ADAPTER_TYPE, new Integer( cb_adapter.getSelectedIndex()));
				// Converts bits to a full-scale count: 14 gives 2^14 = 16384, cast to int before
				// being stored as MAX_SIGNAL_ADC.
				double power = UtilsLeo.stringToDouble( (String)cb_adc.getSelectedItem());
				dialog.m_control.setProperty( null, group, 
					HdwConfigCntl.MAX_SIGNAL_ADC, new Integer( (int)(Math.pow( 2.0, power))));
			}
			return bOk;
		}
	}

	/**
	 * Minimum and maximum measurement times in milliseconds, saved as Doubles under MIN_TIME and
	 * MAX_TIME.
	 */
	class MesTimePanel extends JPanel
	{
		JTextField tf_minTime, tf_maxTime;
		private final HdwConfigDialog dialog;

		MesTimePanel()
		{
			super( true);
			dialog = HdwConfigDialog.this;
			buildLayout();
		}

		private void buildLayout()
		{
			setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Measurement time"));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout( gridbag);
			GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 0, 0, 
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 10, 10, 5, 10), 0, 0);
			String[] toolTip = new String[1];
			
			JLabel lb = new JLabel( "Min.Time(ms)");
			lb.setPreferredSize( new Dimension( 120, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 1;
			
			lb = new JLabel( "Max.Time(ms)");
			lb.setPreferredSize( new Dimension( 120, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			toolTip[0] = "Minimum measurement time supported by hardware";
			tf_minTime = Handler.instance().createTextField( "", 100, 20, toolTip);
			gridbag.setConstraints( tf_minTime, gbc);
			add( tf_minTime);
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			toolTip[0] = "Maximum measurement time supported by hardware";
			tf_maxTime = Handler.instance().createTextField( "", 100, 20, toolTip);
			gridbag.setConstraints( tf_maxTime, gbc);
			add( tf_maxTime);
			//	apply access level
			applyAccessLevel();
		}

		/**
		 * Level 0 edits both times, level 1 only the maximum, any other level neither.
		 */
		void applyAccessLevel()
		{
			if( dialog.m_operatorLevel != 0)	{
				tf_minTime.setEditable( false);
				if( dialog.m_operatorLevel != 1)
					tf_maxTime.setEditable( false);
			}
		}

		/**
		 * Both fields are always checked so each gets its own border marking; a single popup
		 * covers any failure.
		 */
		boolean validateInput()
		{
			boolean bOk = true;

			if( UtilsLeo.isPositiveNumber( tf_minTime.getText().trim()))
				Handler.instance().setSpecialBorder( tf_minTime, true);
			else	{
				bOk = false;
				Handler.instance().setSpecialBorder( tf_minTime, false);
			}

			if( UtilsLeo.isPositiveNumber( tf_maxTime.getText().trim()))
				Handler.instance().setSpecialBorder( tf_maxTime, true);
			else	{
				bOk = false;
				Handler.instance().setSpecialBorder( tf_maxTime, false);
			}

			if( !bOk)	{	//	input is not valid
				String[] msg = new String[3];
				msg[0] = "Measurement time values input is not valid";
				msg[1] = "Time values should be positive integers";
				msg[2] = "Please correct the data and try again";
				Handler.instance().popMessage( msg, "Invalid input", "warning");
			}
			return bOk;
		}

		void loadFromProperties( String group, String name)
		{
			Double db_value = (Double)dialog.m_control.getProperty( group, name, HdwConfigCntl.MIN_TIME);
			// Both loaded times are formatted through trimDoubleToString with the same argument,
			// 3.
			String rounded = UtilsLeo.trimDoubleToString( db_value, 3);
			tf_minTime.setText( rounded);

			db_value = (Double)dialog.m_control.getProperty( group, name, HdwConfigCntl.MAX_TIME);
			rounded = UtilsLeo.trimDoubleToString( db_value, 3);
			tf_maxTime.setText( rounded);
		}

		boolean saveToProperties( String group)
		{
			boolean bOk = validateInput();
			if( bOk)	{
				dialog.m_control.setProperty( null, group, HdwConfigCntl.MIN_TIME, 
					new Double( UtilsLeo.stringToDouble( tf_minTime.getText().trim())));
				dialog.m_control.setProperty( null, group, HdwConfigCntl.MAX_TIME, 
					new Double( UtilsLeo.stringToDouble( tf_maxTime.getText().trim())));
			}
			return bOk;
		}
	}

	/**
	 * Pixel count and first active pixel of the CCD array, saved as Integers under NUM_PIXELS and
	 * FIRST_PIXEL; only level 0 may edit them.
	 */
	class PixelsPanel extends JPanel
	{
		JTextField tf_firstPix, tf_numPix;
		private final HdwConfigDialog dialog;

		PixelsPanel()
		{
			super( true);
			dialog = HdwConfigDialog.this;
			buildLayout();
		}

		private void buildLayout()
		{
			setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Pixels"));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout( gridbag);
			GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 0, 0, 
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 10, 10, 5, 10), 0, 0);
			String[] toolTip = new String[1];
			
			JLabel lb = new JLabel( "Number Pixels");
			lb.setPreferredSize( new Dimension( 150, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 1;
			
			lb = new JLabel( "First Pixel");
			lb.setPreferredSize( new Dimension( 120, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			
			toolTip[0] = "Total number of pixels in the CCD array";
			tf_numPix = Handler.instance().createTextField( "", 100, 20, toolTip);
			gridbag.setConstraints( tf_numPix, gbc);
			add( tf_numPix);
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 10);
			
			toolTip[0] = "First active pixel used in the CCD array";
			tf_firstPix = Handler.instance().createTextField( "", 100, 20, toolTip);
			gridbag.setConstraints( tf_firstPix, gbc);
			add( tf_firstPix);
			//	apply access level
			applyAccessLevel();
		}

		void applyAccessLevel()
		{
			if( dialog.m_operatorLevel != 0)	{
				tf_firstPix.setEditable( false);
				tf_numPix.setEditable( false);
			}
		}

		/**
		 * Both fields must be integer strings; each is marked separately and one popup covers any
		 * failure.
		 */
		boolean validateInput()
		{
			boolean bOk = true;

			if( UtilsLeo.isIntegerString( tf_numPix.getText().trim()))
				Handler.instance().setSpecialBorder( tf_numPix, true);
			else	{
				bOk = false;
				Handler.instance().setSpecialBorder( tf_numPix, false);
			}

			if( UtilsLeo.isIntegerString( tf_firstPix.getText().trim()))
				Handler.instance().setSpecialBorder( tf_firstPix, true);
			else	{
				bOk = false;
				Handler.instance().setSpecialBorder( tf_firstPix, false);
			}

			if( !bOk)	{	//	input is not valid
				String[] msg = new String[2];
				msg[0] = " Pixels parameters input is not valid";
				msg[1] = "Please correct the data and try again";
				Handler.instance().popMessage( msg, "Invalid input", "warning");
			}
			return bOk;
		}

		void loadFromProperties( String group, String name)
		{
			int int_value = ((Integer)dialog.m_control.getProperty( group, name, HdwConfigCntl.NUM_PIXELS)).intValue();
			String val = String.valueOf( int_value);
			tf_numPix.setText( val);

			int_value = ((Integer)dialog.m_control.getProperty( group, name, HdwConfigCntl.FIRST_PIXEL)).intValue();
			val = String.valueOf( int_value);
			tf_firstPix.setText( val);
		}

		boolean saveToProperties( String group)
		{
			boolean bOk = validateInput();
			if( bOk)	{
				// Parsed through stringToDouble and then truncated to int; validation has already
				// required integer text, so "2048" stores 2048.
				dialog.m_control.setProperty( null, group, HdwConfigCntl.NUM_PIXELS, 
					new Integer( (int)UtilsLeo.stringToDouble( tf_numPix.getText().trim())));
				dialog.m_control.setProperty( null, group, HdwConfigCntl.FIRST_PIXEL, 
					new Integer( (int)UtilsLeo.stringToDouble( tf_firstPix.getText().trim())));
			}
			return bOk;
		}
	}
	
	/**
	 * Chooses which variable is held fixed and its value. Switching the choice fills in the
	 * default from TFPropMgr's configuration, and a spectral pick that matches the fixed choice
	 * flips it to the other variable.
	 */
	class FixedVariablePanel extends JPanel
	{
		JComboBox cb_fixVariable;
		
		JLabel lbl_varValue;
		
		JTextField tf_value;
		
		/**
		 * Value captions indexed like spectralVariables: nm for Wavelength, deg for Angle.
		 */
		final String[] VAR_LABEL =
		{
			"Value, nm", 
			"Value,deg"
		};

		private final HdwConfigDialog dialog;

		FixedVariablePanel()
		{
			super( true);
			dialog = HdwConfigDialog.this;
			buildLayout();
		}

		private void buildLayout()
		{
			setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Fixed Variable"));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout( gridbag);
			GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 10, 5, 10), 0, 0);
			String[] toolTips;
			
			JLabel lb = new JLabel( "Type");
			lb.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 1;
			
			lbl_varValue = new JLabel( VAR_LABEL[1]);
			lbl_varValue.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lbl_varValue, gbc);
			add( lbl_varValue);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			gbc.anchor = GridBagConstraints.CENTER;		
			toolTips = new String[3];
			toolTips[0] = "Select fixed variable consistent with the instrument and spectral variable";
			toolTips[1] = "For instrument that measures parameters as a function of wavelength";
			toolTips[2] = "The Spectral variable is Wavelength and fixed variable is Angle";
			cb_fixVariable = Handler.instance().createComboBox( 100, 25, toolTips);
			cb_fixVariable.setModel( new DefaultComboBoxModel( spectralVariables));
			// Starts on Angle to match the initial caption, while the spectral combo starts on
			// Wavelength. The selection is set before the listener is added, so building the panel
			// sends no event.
			cb_fixVariable.setSelectedIndex( 1);
			cb_fixVariable.addActionListener( dialog.m_action);
			cb_fixVariable.setActionCommand( "fix_var_selection");
			gridbag.setConstraints( cb_fixVariable, gbc);
			add( cb_fixVariable);
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 10);
			toolTips = new String[1];
			toolTips[0] = "The value of the fixed variable";
			tf_value = Handler.instance().createTextField( "", 100, 20, toolTips);
			gridbag.setConstraints( tf_value, gbc);
			add( tf_value);
			//	apply access level
			applyAccessLevel();
		}

		/**
		 * Level 0 edits type and value, level 1 only the value, any other level neither.
		 */
		void applyAccessLevel()
		{
			if( dialog.m_operatorLevel != 0)	{
				cb_fixVariable.setEnabled( false);
				if( dialog.m_operatorLevel != 1)
					tf_value.setEditable( false);
			}
		}

		/**
		 * Only text that parses as a double passes; a failure shows the popup and marks the field.
		 */
		boolean validateInput()
		{
			String text = tf_value.getText().trim();
			boolean bOk = false;
			if( UtilsLeo.isDoubleString( text))
				bOk = true;
			if( !bOk)	{
				String[] msg = new String[2];
				msg[0] = "Fixed variable Value: Input is invalid";
				msg[1] = "Please correct the data and try again";
				Handler.instance().popMessage( msg, "Input invalid", "warning");
				Handler.instance().setSpecialBorder( tf_value, false);
			}	else	Handler.instance().setSpecialBorder( tf_value, true);
			return bOk;
		}
		
		/**
		 * A fixed pick relabels the value caption and replaces the value with the configured
		 * default for that variable. A spectral pick equal to the fixed choice flips the fixed
		 * combo to the other of its two entries. For example, spectral Angle (1) with fixed Angle
		 * moves the fixed combo to Wavelength (0).
		 */
		void onVariableSelectionChanged( String command, ActionEvent e)
		{
			if( command.equals( "fix_var_selection"))	{
				if( cb_fixVariable.getSelectedIndex() == 0)	{
					lbl_varValue.setText( VAR_LABEL[0]);
					String defStr = TFPropMgr.instance().getConfig( null).getProperty( TFProperties.DEFAULT_WL, false).getValue();
					tf_value.setText( defStr);
				}	
				else	{
					lbl_varValue.setText( VAR_LABEL[1]);
					String defStr = TFPropMgr.instance().getConfig( null).getProperty( TFProperties.DEFAULT_ANGLE, false).getValue();
					tf_value.setText( defStr);
				}
			}	else	if( command.equals( "spec_var_selection"))	{
				int indx1 = ((JComboBox)e.getSource()).getSelectedIndex();
				int indx2 = cb_fixVariable.getSelectedIndex();
				if( indx1 == indx2)	{
					int newSel = 1;
					if( indx2 == 0)
						newSel = 1;
					else	newSel = 0;
					// The listener is detached around the programmatic change so the flip does not
					// go back through UserAction. The fixed-variable handling is then run
					// directly, and the null event is harmless because that branch never reads it.
					cb_fixVariable.removeActionListener( dialog.m_action);
					cb_fixVariable.setSelectedIndex( newSel);
					cb_fixVariable.addActionListener( dialog.m_action);
					onVariableSelectionChanged( "fix_var_selection", null);
				}
			}
		}
		
		
		//	loads fixed variable type and value
		void loadFromProperties( String group, String name)
		{
			// The type is selected before the value text is written, so the field ends up with the
			// stored value even if the selection change puts a default there.
			Integer inte = (Integer)dialog.m_control.getProperty( group, name, HdwConfigCntl.FIX_VARIABLE_TYPE);
			cb_fixVariable.setSelectedIndex( inte.intValue());

			// Significant digits come from the ParameterInter object that UtilsLeo returns for the
			// selected variable name, and they set how the stored value is trimmed for display.
			ParameterInter var = (ParameterInter)UtilsLeo.getInstance( (String)cb_fixVariable.getSelectedItem());
			int sigDigNum = var.getSDigit( 1);
			Double dble = (Double)dialog.m_control.getProperty( group, name, HdwConfigCntl.FIX_VARIABLE_VALUE);
			String rounded = UtilsLeo.trimDoubleToString( dble, sigDigNum);
			tf_value.setText( rounded);
		}
		
		//	saves fixed variable type and value
		boolean saveToProperties( String group)
		{
			boolean bOk = validateInput();
			if( bOk)	{
				dialog.m_control.setProperty( null, group, 
								HdwConfigCntl.FIX_VARIABLE_TYPE, new Integer( cb_fixVariable.getSelectedIndex()));
				dialog.m_control.setProperty( null, group, HdwConfigCntl.FIX_VARIABLE_VALUE, 
								new Double( UtilsLeo.stringToDouble( tf_value.getText().trim())));
			}
			return bOk;
		}
	}
	
	/**
	 * Chooses the spectral variable and its min/max range, stored under VARIABLE_TYPE,
	 * VARIABLE_MIN and VARIABLE_MAX. It mirrors FixedVariablePanel, so after a user pick in either
	 * combo the two selections differ.
	 */
	class SpecVariablePanel extends JPanel
	{
		JComboBox cb_variable;
		
		JLabel lbl_varMin, lbl_varMax;
		
		JTextField tf_min, tf_max;
		
		int varType;
		
		/**
		 * Range captions for Angle; WL_LABEL holds those for Wavelength, which the panel shows
		 * first.
		 */
		final String[] ANGLE_LABEL =
		{
			"Min. Value (deg)", 
			"Max. Value (deg)"
		};
		
		final String[] WL_LABEL =
		{
			"Min. Value (nm)", 
			"Max. Value (nm)"
		};

		private final HdwConfigDialog dialog;

		SpecVariablePanel()
		{
			super( true);
			dialog = HdwConfigDialog.this;
			buildLayout();
		}

		private void buildLayout()
		{
			setBorder( Constants.getBorder( Constants.TITLE_BORDER, "Spectral Variable"));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout( gridbag);
			GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 10, 5, 10), 0, 0);
			String[] str;
			
			JLabel lb = new JLabel( "Type");
			lb.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lb, gbc);
			add( lb);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.CENTER;
			
			lbl_varMin = new JLabel( WL_LABEL[0]);
			lbl_varMin.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lbl_varMin, gbc);
			add( lbl_varMin);
			
			gbc.gridx = 2;
			lbl_varMax = new JLabel( WL_LABEL[1]);
			lbl_varMax.setPreferredSize( new Dimension( 100, 20));
			gridbag.setConstraints( lbl_varMax, gbc);
			add( lbl_varMax);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets( 5, 10, 10, 5);
			gbc.anchor = GridBagConstraints.WEST;		
			str = new String[3];
			str[0] = "Select spectral variable consistent with the instrument";
			str[1] = "Wavelength if instrument measures parameters as funstion of wavelength";
			str[2] = "Angle if instrument takes measurement as a function of Angle-of-Incidence";
			cb_variable = Handler.instance().createComboBox( 100, 25, str);
			// DefaultComboBoxModel selects its first element, so the panel opens on Wavelength,
			// matching the nm captions set above.
			cb_variable.setModel( new DefaultComboBoxModel( spectralVariables));
			cb_variable.setActionCommand( "spec_var_selection");
			cb_variable.addActionListener( dialog.m_action);
			gridbag.setConstraints( cb_variable, gbc);
			add( cb_variable);
			gbc.gridx = 1;
			gbc.insets = new Insets( 5, 5, 10, 5);
			gbc.anchor = GridBagConstraints.CENTER;
			str = new String[1];
			str[0] = "Low end of the variable (measurement) range";
			tf_min = Handler.instance().createTextField( "", 100, 20, str);
			gridbag.setConstraints( tf_min, gbc);
			add( tf_min);
			gbc.gridx = 2;
			gbc.insets = new Insets( 5, 5, 10, 10);
			gbc.anchor = GridBagConstraints.EAST;
			str[0] = "High end of the variable (measurement) range";
			tf_max = Handler.instance().createTextField( "", 100, 20, str);
			gridbag.setConstraints( tf_max, gbc);
			add( tf_max);
			//	apply access level
			applyAccessLevel();
		}

		/**
		 * Level 0 edits type and range, level 1 only the range, any other level neither.
		 */
		void applyAccessLevel()
		{
			if( dialog.m_operatorLevel != 0)	{
				cb_variable.setEnabled( false);
				if( dialog.m_operatorLevel != 1)	{
					tf_min.setEditable( false);
					tf_max.setEditable( false);
				}
			}
		}
		
		
		/**
		 * A spectral pick swaps the range captions and refills both range fields with the
		 * configured defaults for that variable. A fixed pick equal to the spectral choice flips
		 * this combo to the other entry without going through UserAction. It then reruns the
		 * spectral handling directly, which the null event does not affect.
		 */
		void onVariableSelectionChanged( String command, ActionEvent e)
		{
			if( command.equals( "spec_var_selection"))	{
				if( cb_variable.getSelectedIndex() == 0)	{	//	wavelength
					lbl_varMin.setText( WL_LABEL[0]);
					lbl_varMax.setText( WL_LABEL[1]);
					String defStr = TFPropMgr.instance().getConfig( null).getProperty( TFProperties.DEFAULT_MIN_WAVELENGTH, false).getValue();
					tf_min.setText( defStr);
					defStr = TFPropMgr.instance().getConfig( null).getProperty( TFProperties.DEFAULT_MAX_WAVELENGTH, false).getValue();
					tf_max.setText( defStr);
				}	else	{	//	sel angle
					lbl_varMin.setText( ANGLE_LABEL[0]);
					lbl_varMax.setText( ANGLE_LABEL[1]);
					String defStr = TFPropMgr.instance().getConfig( null).getProperty( TFProperties.DEFAULT_MIN_ANGLE, false).getValue();
					tf_min.setText( defStr);
					defStr = TFPropMgr.instance().getConfig( null).getProperty( TFProperties.DEFAULT_MAX_ANGLE, false).getValue();
					tf_max.setText( defStr);
				}
			}	else	if( command.equals( "fix_var_selection"))	{
				int indx1 = ((JComboBox)e.getSource()).getSelectedIndex();
				int indx2 = cb_variable.getSelectedIndex();
				if( indx1 == indx2)	{
					int newSel = 1;
					if( indx2 == 0)
						newSel = 1;
					else	newSel = 0;
					cb_variable.removeActionListener( dialog.m_action);
					cb_variable.setSelectedIndex( newSel);
					cb_variable.addActionListener( dialog.m_action);
					onVariableSelectionChanged( "spec_var_selection", null);
				}
			}
		}
		
		

		/**
		 * Valid only when both texts are non-empty and parse as doubles. Bad texts are collected
		 * for the popup: min "abc" and max "x" give "abc ,x- not a valid number(s)". If nothing
		 * was collected, a generic line is shown instead.
		 */
		boolean validateInput()
		{
			String str1 = tf_min.getText().trim();
			String str2 = tf_max.getText().trim();
			boolean bOk = false;
			if( StringUtils.isNotEmpty( str1) && StringUtils.isNotEmpty( str2))
				bOk = true;

			String invalid = "";
			if( UtilsLeo.isDoubleString( str1))
				Handler.instance().setSpecialBorder( tf_min, true);
			else	{
				invalid = str1 + " ,";
				bOk = false;
				Handler.instance().setSpecialBorder( tf_min, false);
			}

			if( UtilsLeo.isDoubleString( str2))	{
				Handler.instance().setSpecialBorder( tf_max, true);
			}	else	{
				invalid += str2;
				bOk = false;
				Handler.instance().setSpecialBorder( tf_max, false);
			}

			if( !bOk)	{
				String[] msg = new String[2];
				msg[0] = "Input values for Spectral Variable are not valid";
				if( StringUtils.isNotEmpty( invalid))
					msg[1] = invalid + "- not a valid number(s)";
				else	msg[1] = "Please correct the input and try again";
				Handler.instance().popMessage( msg, "Invalid Input", "warning");
			}
			return bOk;
		}

		//	loads spectral variable type and its range
		void loadFromProperties( String group, String name)
		{
			// The stored type indexes spectralVariables and must lie within it. The range is then
			// trimmed to the significant digits that UtilsLeo's ParameterInter reports for the
			// chosen variable.
			Integer inte = (Integer)dialog.m_control.getProperty( group, name, HdwConfigCntl.VARIABLE_TYPE);
			cb_variable.setSelectedIndex( inte.intValue());

			ParameterInter var = (ParameterInter)UtilsLeo.getInstance( (String)cb_variable.getSelectedItem());
			int sigDigNum = var.getSDigit( 1);
			Double dble = (Double)dialog.m_control.getProperty( group, name, HdwConfigCntl.VARIABLE_MIN);
			String min = UtilsLeo.trimDoubleToString( dble, sigDigNum);
			dble = (Double)dialog.m_control.getProperty( group, name, HdwConfigCntl.VARIABLE_MAX);
			String max = UtilsLeo.trimDoubleToString( dble, sigDigNum);
			// Range fields are written after the type is selected, so they keep the stored values
			// rather than any default set by the selection change.
			tf_min.setText( min);
			tf_max.setText( max);
		}

		//	saves spectral variable type and its range
		boolean saveToProperties( String group)
		{
			// The type is stored as the combo index, and min and max as Doubles parsed from the
			// trimmed field text.
			boolean bOk = validateInput();
			if( bOk)	{
				dialog.m_control.setProperty( null, group, 
							HdwConfigCntl.VARIABLE_TYPE, new Integer( cb_variable.getSelectedIndex()));
				dialog.m_control.setProperty( null, group, HdwConfigCntl.VARIABLE_MIN, 
							new Double( UtilsLeo.stringToDouble( tf_min.getText().trim())));
				dialog.m_control.setProperty( null, group, HdwConfigCntl.VARIABLE_MAX, 
							new Double( UtilsLeo.stringToDouble( tf_max.getText().trim())));
			}
			return bOk;
		}
	}
}
