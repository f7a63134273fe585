/*
 * Modal Swing dialog for editing a table of per-point error values and weights, choosing the noise
 * distribution of the shared random generator held by PseWizardCntl, and switching between
 * standard and value-dependent errors. One ActionImpl instance listens to every button, combo box
 * and popup item and dispatches by event source to private handlers. The constructor builds the
 * widgets, then hooks up help and syncs the distribution box with the generator. Callers must call
 * setModel with an ErrorInputTableModel before the "Set All" popup actions run, because
 * setAllValues casts the table model to that type. OK only hides the dialog, while Cancel and
 * closing the window also dispose it.
 */
package lordano.pse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableColumn;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.table.MaterialTableCellRenderer;

/**
 * This dialog will be used to input coefficients in
 * models of errors
 */
public class ErrorInputTable extends JDialog
{
	/**
	 * The log4j category is shared by all instances; it records the generator type at startup and
	 * failures while loading help.
	 */
	private static Category logger=Category.getInstance("lordano.pse.ErrorInputTable");

	/**
	 * These match the indexes of cb_Type's two entries, "Standard" (0) and "Value Dependent" (1);
	 * cb_TypeActionPerformed compares the selected index against VALUE_ERROR.
	 */
	public static final int STANDARD_ERROR=0;
	public static final int VALUE_ERROR=1;

	/**
	 * Fetched once from the Handler singleton when the dialog is built, and used for the buttons,
	 * the menu items and the table header.
	 */
	private Color button_clr = Handler.instance().getButtonBackground();

	// Button font
	private  Font button_fnt =Constants.buttons_font;

	private String icons_dir =Constants.icons_directory;

	// Title font
	private  Font title_fnt = Constants.title_font;

	// list font
	private Font list_fnt = Constants.list_font;

	/**
	 * Stays null until setModel is called; cb_TypeActionPerformed checks for null before flagging
	 * the model as holding coefficients.
	 */
	private  ErrorInputTableModel m_model;
	/**
	 * Created lazily by btn_TypeActionPerformed when still null, so getRepeatability can return
	 * null before the Value Error button has been used.
	 */
	private  Repeatability  m_repeatability;
	private JPanel p_spacer;
	private JScrollPane sp_table;
	private JButton btn_OK;
	private JButton btn_Cancel;
	private JButton btn_Help;
	private JLabel lbl_Distribution;
	private JComboBox cb_Distribution;
	private JButton btn_Type;
	private JLabel lbl_Type;
	private JComboBox cb_Type;
	private JTable tbl_table;
	private JPanel p_twoButtons;
	private JPanel bp_buttons;
	private JPanel bp_main;
	private JPanel p_setAll;
	/**
	 * A single dispatcher shared by all controls. setType and initGeneratorBox must detach this
	 * exact instance to stop their programmatic changes from reaching the handlers.
	 */
	private ActionListener m_listener;
	/**
	 * Shown only on a plain right-button press over the table; it offers the two fill-all actions.
	 */
	private JPopupMenu m_popUp;
	private JMenuItem[]  m_menuItem;

	/** Creates new form ErrorInputTable */
	public ErrorInputTable(Frame parent, boolean modal)
	{
		super(parent, modal);
		initComponents ();
		enableHelp();
		// Runs after initComponents because it needs cb_Distribution and m_listener to exist.
		initGeneratorBox();
	}
	private void  enableHelp() {
		try{
			// If this call throws, the error is only logged and the dialog still opens. ActionImpl
			// has no branch for btn_Help, so the help broker is the button's only action.
			TFPropMgr.instance().getHelpBroker().
				enableHelpOnButton(btn_Help, "PSE_Wizard_Meas_Table_help",null);
		} catch(Exception exc){
			logger.error("Problem loading help bundle",exc);
		}
	}
	/**
	 * The combo index and RandomGenCreator.Label both use the generator's random type as their
	 * index. This is public so a caller can resync the box after the generator changes elsewhere.
	 */
	public void initGeneratorBox(){
		RandomGenCreator generator=PseWizardCntl.instance().getGenerator();

		// Detaching the listener keeps setSelectedIndex from firing
		// cb_DistributionActionPerformed, which would reset the type and pop the Cauchy, mixed or
		// correlation prompts during setup.
		cb_Distribution.removeActionListener(m_listener);
		cb_Distribution.setSelectedIndex(generator.getRandomType());
		logger.info("Generator Type= "+RandomGenCreator.Label[generator.getRandomType()]);
		cb_Distribution.addActionListener(m_listener);
	}


	/**
	 * k must be STANDARD_ERROR or VALUE_ERROR. Because the listener is detached, btn_Type is not
	 * enabled and the model's coefficient flag is not changed, so the caller has to keep those in
	 * step itself.
	 */
	public void setType(int k){
		cb_Type.removeActionListener(m_listener);
		cb_Type.setSelectedIndex(k);
		cb_Type.addActionListener(m_listener);
	}
	/**
	 * Set repeatability instance;
	 */
	public void setRepeatability (Repeatability  r) {
		m_repeatability= r;
	}
	public Repeatability getRepeatability() {
		return m_repeatability;
	}
	/**
	 * Replaces the placeholder model built in initComponents; after this call setAllValues and the
	 * type switch can reach the model.
	 */
	public void  setModel(ErrorInputTableModel m){
		m_model = m;
		tbl_table.setModel(m);

		tbl_table.getTableHeader().setPreferredSize(new Dimension(530, 20));

		// Every column whose class resolves to Object is drawn by this renderer.
		tbl_table.setDefaultRenderer(Object.class, new MaterialTableCellRenderer("Error"));

		// Column 0 is kept narrow: at most 30 pixels and preferably 20.
		TableColumn column = tbl_table.getColumnModel().getColumn(0);
		column.setMaxWidth(30);
		column.setPreferredWidth(20);
		// pack resizes the dialog to fit the new header width and column sizes.
		pack();
	}
		/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void  initComponents()
	{
		bp_main = new JPanel ();
		bp_buttons = new JPanel ();
		p_twoButtons = new JPanel ();
		btn_OK = new JButton ();
		btn_Cancel = new JButton ();
		btn_Help = new JButton ();
		p_setAll = new JPanel ();
		p_spacer = new JPanel ();
		sp_table = new JScrollPane ();
		tbl_table = new JTable ();
		lbl_Distribution = new JLabel ();
		// The distribution entries are RandomGenCreator.Label in order, so a selected index equals
		// the generator's random type.
		cb_Distribution = new JComboBox(RandomGenCreator.Label);
		lbl_Type = new JLabel ();
		String [] message={"Standard","Value Dependent"};
		cb_Type = new JComboBox(message);
		// Starts disabled to match cb_Type's default "Standard" selection; only
		// cb_TypeActionPerformed enables it.
		btn_Type = new JButton ();
		btn_Type.setEnabled(false);
		m_listener=new ActionImpl();
		m_popUp =new JPopupMenu();
		// Element 0 fills errors and element 1 fills weights; ActionImpl maps them to
		// setAllValues(0) and setAllValues(1).
		m_menuItem= new JMenuItem[2];
		m_menuItem[0] = new JMenuItem("Set All Errors");
		m_menuItem[1] = new JMenuItem("Set All Weights");
		// Listeners and popUp menu
		m_menuItem[0].addActionListener(m_listener);
		m_menuItem[1].addActionListener(m_listener);
		m_popUp.add(m_menuItem[0]);
		m_popUp.add(m_menuItem[1]);
		m_menuItem[0].setBackground(button_clr);
		m_menuItem[0].setFont(button_fnt);
		m_menuItem[0].setMaximumSize(new Dimension(120, 26));
		m_menuItem[0].setMinimumSize(new Dimension(120, 26));
		m_menuItem[0].setPreferredSize(new Dimension(120, 26));
		m_menuItem[1].setBackground(button_clr);
		m_menuItem[1].setFont(button_fnt);
		m_menuItem[1].setMaximumSize(new Dimension(120, 26));
		m_menuItem[1].setMinimumSize(new Dimension(120, 26));
		m_menuItem[1].setPreferredSize(new Dimension(120, 26));

		// Closing the window through the frame control is treated like Cancel.
		addWindowListener(new java.awt.event.WindowAdapter()
			{
				public void windowClosing(java.awt.event.WindowEvent evt)
				{
					onWindowClose(evt);
				}
			});
		bp_main.setLayout(new java.awt.GridBagLayout());

		bp_main.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0,0,0)));
		bp_buttons.setLayout(new java.awt.GridBagLayout());

		bp_buttons.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0,0,0)));
		bp_buttons.setMaximumSize(new java.awt.Dimension(150, 32767));
		bp_buttons.setMinimumSize(new java.awt.Dimension(150, 300));
		bp_buttons.setPreferredSize(new java.awt.Dimension(150, 440));
		p_twoButtons.setLayout(new java.awt.GridBagLayout());

		p_twoButtons.setMaximumSize(new java.awt.Dimension(150, 120));
		p_twoButtons.setMinimumSize(new java.awt.Dimension(145, 120));
		btn_Cancel.setText("Cancel");
		btn_Cancel.setBackground(button_clr);
		btn_Cancel.setFont(button_fnt);
	

		btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
		btn_Cancel.setMaximumSize(new java.awt.Dimension(116, 26));
		btn_Cancel.setMinimumSize(new java.awt.Dimension(116, 26));
		btn_Cancel.setPreferredSize(new java.awt.Dimension(116, 26));
		btn_Cancel.addActionListener(m_listener);

		// Cancel, OK and Help are stacked in grid rows 0, 1 and 2 of p_twoButtons, so Cancel
		// appears above OK.
		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.insets = new java.awt.Insets(30, 15, 5, 15);
		p_twoButtons.add(btn_Cancel, gridBagConstraints1);

		btn_OK.setText("O.K.");
		btn_OK.setBackground(button_clr);
		btn_OK.setFont(button_fnt);
 
		btn_OK.setIcon(Handler.instance().getImage("cache.gif"));
		btn_OK.setMaximumSize(new java.awt.Dimension(116, 26));
		btn_OK.setMinimumSize(new java.awt.Dimension(116, 26));
		btn_OK.setPreferredSize(new java.awt.Dimension(116, 26));
		btn_OK.addActionListener(m_listener);
		java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.insets = new java.awt.Insets(5, 15, 5, 15);
		p_twoButtons.add(btn_OK, gridBagConstraints2);

		btn_Help.setText("Help");
		btn_Help.setBackground(button_clr);
		btn_Help.setFont(button_fnt);
 
		btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
		btn_Help.setMaximumSize(new java.awt.Dimension(116, 26));
		btn_Help.setMinimumSize(new java.awt.Dimension(116, 26));
		btn_Help.setPreferredSize(new java.awt.Dimension(116, 26));
		btn_Help.addActionListener(m_listener);
		java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.insets = new java.awt.Insets(5, 15, 10, 15);
		p_twoButtons.add(btn_Help, gridBagConstraints3);

		// Inside the button column the three-button panel takes row 0, and p_setAll goes below it
		// in row 1.
		java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints4.insets = new java.awt.Insets(5, 5, 5, 5);
		bp_buttons.add(p_twoButtons, gridBagConstraints4);

		p_setAll.setLayout(new java.awt.GridBagLayout());

		p_setAll.setMaximumSize(new java.awt.Dimension(145, 300));
		p_setAll.setMinimumSize(new java.awt.Dimension(145, 200));
		p_setAll.setPreferredSize(new java.awt.Dimension(145, 200));
		lbl_Distribution.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_Distribution.setText("Error Distribution");
		lbl_Distribution.setMaximumSize(new java.awt.Dimension(120, 16));
		lbl_Distribution.setMinimumSize(new java.awt.Dimension(120, 16));
		lbl_Distribution.setPreferredSize(new java.awt.Dimension(120, 16));
		java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.insets = new java.awt.Insets(10, 5, 5, 10);
		p_setAll.add(lbl_Distribution, gridBagConstraints5);

		cb_Distribution.setMaximumSize(new java.awt.Dimension(120, 26));
		cb_Distribution.setMinimumSize(new java.awt.Dimension(120, 26));
		cb_Distribution.setPreferredSize(new java.awt.Dimension(120, 26));
		cb_Distribution.addActionListener(m_listener);
		java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 10);
		p_setAll.add(cb_Distribution, gridBagConstraints6);

		lbl_Type.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_Type.setText("Error Type");
		lbl_Type.setMaximumSize(new java.awt.Dimension(120, 16));
		lbl_Type.setMinimumSize(new java.awt.Dimension(120, 16));
		lbl_Type.setPreferredSize(new java.awt.Dimension(120, 16));
		java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 2;
		gridBagConstraints7.insets = new java.awt.Insets(10, 5, 5, 10);
		p_setAll.add(lbl_Type, gridBagConstraints7);

		cb_Type.setMaximumSize(new java.awt.Dimension(120, 26));
		cb_Type.setMinimumSize(new java.awt.Dimension(120, 26));
		cb_Type.setPreferredSize(new java.awt.Dimension(120, 26));
		cb_Type.addActionListener(m_listener);
		java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 3;
		gridBagConstraints8.insets = new java.awt.Insets(5, 5, 5, 10);
		p_setAll.add(cb_Type, gridBagConstraints8);

		btn_Type.setText("Value Error");
		btn_Type.setBackground(button_clr);
		btn_Type.setFont(button_fnt);
 

		btn_Type.setMaximumSize(new java.awt.Dimension(116, 26));
		btn_Type.setMinimumSize(new java.awt.Dimension(116, 26));
		btn_Type.setPreferredSize(new java.awt.Dimension(116, 26));
		btn_Type.addActionListener(m_listener);
		java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 4;
		gridBagConstraints9.insets = new java.awt.Insets(5, 5, 5, 10);
		p_setAll.add(btn_Type, gridBagConstraints9);

		java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 1;
		gridBagConstraints10.fill = java.awt.GridBagConstraints.BOTH;
		// weighty 1.0 gives p_setAll all spare vertical space in the button column, so the three
		// top buttons keep their size.
		gridBagConstraints10.weighty = 1.0;
		gridBagConstraints10.insets = new java.awt.Insets(10, 5, 5, 5);
		bp_buttons.add(p_setAll, gridBagConstraints10);

		// The button column is stretched only vertically, so its width stays near 150 pixels while
		// the table absorbs width changes.
		java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 0;
		gridBagConstraints11.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints11.weighty = 1.0;
		gridBagConstraints11.insets = new java.awt.Insets(10, 5, 5, 5);
		bp_main.add(bp_buttons, gridBagConstraints11);

		sp_table.setMinimumSize(new java.awt.Dimension(400, 200));
		sp_table.setPreferredSize(new java.awt.Dimension(530, 300));
		// SINGLE_SELECTION allows only one row to be selected at a time.
		tbl_table.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		tbl_table.getTableHeader().setBackground(button_clr);
		tbl_table.getTableHeader().setFont(title_fnt);  
		// The popup is checked on mouse press.
		tbl_table.addMouseListener(new MouseInputAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				showPopupMenu(e);
			}
		});
		// This DefaultTableModel is only a placeholder shown until setModel installs an
		// ErrorInputTableModel.
		tbl_table.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][]
		{
			{null, null,  null, null},
			{null, null,  null, null},
			{null, null,  null, null},
			{null, null, null, null}
		},
			new String []
		{
			"Wavelength","Angle","Delta"
		}
		));
		sp_table.setViewportView(tbl_table);

		java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.gridy = 0;
		// The REMAINDER gridwidth makes the table take the rest of its
		// row. With weightx 1.0 it also gets all extra width. The button column only stretches
		// vertically.
		gridBagConstraints12.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints12.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints12.weightx = 1.0;
		gridBagConstraints12.weighty = 1.0;
		gridBagConstraints12.insets = new java.awt.Insets(10, 5, 5, 5);
		bp_main.add(sp_table, gridBagConstraints12);

		getContentPane().add(bp_main, java.awt.BorderLayout.CENTER);

		setTitle("Error Input Table");
	}
	/**
	 *Values will be set from one error value
	 */
	private  void  setAllValues(int erType){
		String [] message= new String[2];
		String title;
		// Form Message
		if (erType==0){
			message[0]="Please input error value/coefficient";
			message[1]="You would like to set for all points";
			title="Setting error values";
		}
		else {
			message[0]="Please input the Weight value";
			message[1]="You would like to set for all points";
			title="Setting weight values";
		}
		// Get the vale;
		String input_s=Handler.instance().popInputDialog(message,title,"info");
		// A cancelled dialog (null) or an empty entry leaves the table untouched.
		if(input_s ==null || input_s.equals("")) return;
		// Convert to double
		double DX=0;
		// Text that cannot be parsed makes the method return silently, with no message and no
		// change.
		try {
			DX=UtilsLeo.stringToDouble(input_s);
		} catch(NumberFormatException nfex){
			return;
		}
		ErrorInputTableModel  model=(ErrorInputTableModel)tbl_table.getModel();
		// Every row gets the same value. For example, with 3 rows and input "0.5", setError
		// receives {0.5, 0.5, 0.5}, or setWeight receives it when erType is 1.
		int n=model.getRowCount();
		double[] values=new  double[n];
		for (int i=0;i<n; i++) values[i]=DX;
		if (erType==0) model.setError(values);
		else model.setWeight(values);
		tbl_table.repaint();
	}
	/**
	 * Cancel hides and disposes the dialog. Values already written into the model or the generator
	 * stay there.
	 */
	private void  cancel(ActionEvent evt)
	{
		setVisible(false);
		dispose();
	}
	/**
	 * OK only hides the dialog, so the owner can still read the model and getRepeatability
	 * afterwards.
	 */
	private void  confirm(ActionEvent evt)
	{
		setVisible(false);
	}
	private void cb_DistributionActionPerformed(ActionEvent evt)
	{
		int t=cb_Distribution.getSelectedIndex();
		RandomGenCreator generator=PseWizardCntl.instance().getGenerator();
		// The generator type is stored before any prompt, so cancelling a follow-up prompt still
		// leaves the new type set. Indexes 0 and 1 need nothing more; 2, 3 and 4 each open their
		// own prompts.
		generator.setRandomType(t);
		if (t==0)   return;
		else if (t==2) askCauchyCutOff(generator);
		else if (t==3) askMixedNoise(generator);
		else if (t==4) askCorrelation(generator);
	}
	private void  askCauchyCutOff(RandomGenCreator generator){
		// Default value
		double D=generator.getCauchyCutOf();
		// The current cut-off is shown as the default. A cancelled, empty or unparseable entry
		// keeps it, because setCauchyCutOf is only called after parsing succeeds.
		String [] message     =  new String[4];
		message[0]="You have selected Cauchy Distribution" ;
		message[1]="This distribution has very long tails";
		message[2]="Please enter a cut-off value or leave ";
		message[3]="The default value of "+String.valueOf(D);
		String input_s=Handler.instance().popInputDialog(message,
			"Input Cut-off value","info");
		// Pressed CANCEL
		if (input_s==null || input_s.equals("")) return;
		double DX;
		try {
			DX=UtilsLeo.stringToDouble(input_s);
		} catch(NumberFormatException nfex){
			return;
		}
		generator.setCauchyCutOf(DX);
	}
	/**
	 * Used for index 4. It asks first for the correlation, then for the noise type, and asks for
	 * the Cauchy cut-off too when that type is 2.
	 */
	private void askCorrelation(RandomGenCreator generator){
		// Default value
		double cor=generator.getCorrelation();
		String [] message     =  new String[4];
		message[0]="Please enter correlation coefficient" ;
		message[1]="Notice that 0.0<corr_coefficient<1.0";
		message[2]="Last used value is "+String.valueOf(cor);
		message[3]="It will be used as default, unless you enter different value" ;
		String input_s=Handler.instance().popInputDialog(message,
			"Input Correlation","info");
		// Empty input means that the last used value is kept
		if (input_s!=null && !input_s.equals("")) {
			// The parsed number is passed on without a range check.
			try {
				double DX=UtilsLeo.stringToDouble(input_s);
				generator.setCorrelation(DX);
			} catch(NumberFormatException nfex){
				/** Means that the last used value will be kept */
			}
		}

		String [] message1    =  new String[2];
		message1[0]="Please select a type of ";
		message1[1]="Random noise distribution";
		// The selection dialog opens on the generator's current mix type, and cancelling it (null)
		// keeps that type.
		Object obj=SelectionOptionPane.showSingleIndexSelectionDialog(
			"Noise Distribution Selection" ,
			message1,RandomGenCreator.RandomLabel,
			generator.getMixType());
		// Pressed Cancel
		if (obj==null) return;
		int t=((Integer)obj).intValue();
		generator.setMixType(t);
		// Mix type 2 is the same index that cb_DistributionActionPerformed routes to the Cauchy
		// prompt.
		if (t==2) askCauchyCutOff(generator);
	}
	/**
	 * Used for index 3. It asks for the systematic noise percentage, then for the random component
	 * type, with the same Cauchy follow-up as askCorrelation.
	 */
	private void askMixedNoise(RandomGenCreator generator){
		int sysPercent=generator.getSysPercent();
		String [] message     =  new String[5];
		message[0]="You have selected a Mixed Noise" ;
		message[1]="Please enter % of the signal attributable to" ;
		message[2]="The systematic, periodic  noise component";
		message[3]="Or leave the default value of"+String.valueOf(sysPercent);
		message[4]="Please enter an INTEGER value";
		String input_s=Handler.instance().popInputDialog(message,
			"Enter % of system noise component","info");
		// Only if the input_s is not EMPTY
		if (input_s!=null && !(input_s.equals("")))  {
			// If parsing fails, sysPercent keeps the value read from the generator, so
			// setSysPercent below writes back the unchanged value. For example, a current value of
			// 20 and input "abc" leads to setSysPercent(20).
			try {
				sysPercent=Integer.parseInt(input_s);
			} catch(NumberFormatException exc) {
				/** Means that the current percentage will be kept */
			}
			generator.setSysPercent(sysPercent);
		}

		String [] message1    =  new String[4];
		message1[0]="Please select a type of the random component";
		message1[1]="In the Mixed signal";
		Object obj=  SelectionOptionPane.showSingleIndexSelectionDialog(
			"Noise Distribution Selection" ,
			message1,RandomGenCreator.RandomLabel,
			generator.getMixType());
		// A cancelled selection leaves the mix type unchanged.
		if (obj==null) return;
		int t=((Integer)obj).intValue();
		generator.setMixType(t);
		if (t==2) askCauchyCutOff(generator);
	}
	//***********************************************************
	// Switches between standard and value dependent error type
	private void cb_TypeActionPerformed(ActionEvent evt)
	{
		// btn_Type is enabled only in value-dependent mode. The model's coefficient flag is set
		// only when a model is installed, while the warning message is always shown.
		String [] str =new String[4];
		// Value dependent error approach, coefficients
		if (cb_Type.getSelectedIndex()==VALUE_ERROR){
			btn_Type.setEnabled(true);
			if (m_model!=null) m_model.setCoefficient(true);
			str[0]="Error is changed to Value Dependent Type";
			str[1]="Use ValueError to define error for different value ranges";
			str[2]="IMPORTANT! Error values in the current table may need to be changed";
			str[3]="They  are now coefficients for Value Dependent error";
		}
		// Standard type;
		else {
			btn_Type.setEnabled(false);
			if (m_model!=null) m_model.setCoefficient(false);
			str[0]="Error is changed to Standard Type";
			str[1]="All value dependent information is removed";
			str[2]="IMPORTANT! Error values in the current table may need to be changed";
			str[3]="Please consult help";
		}
		Handler.instance().popMessage(str,"Changed Type","warning");
	}
	// Opens the repeatability dialog for value dependent errors
	private void btn_TypeActionPerformed(java.awt.event.ActionEvent evt)
	{
		// A modal RepeatabilityDialog, centred on the application frame, receives this dialog's
		// repeatability object. If none exists yet, a PolynomRepeatability is created first and
		// kept for later calls. show blocks until the dialog closes.
		RepeatabilityDialog repDiag=new  RepeatabilityDialog(UtilsLeo.getFrame(),true);
		UtilsLeo.centerDialog(repDiag);
		if (m_repeatability==null)
			m_repeatability=new PolynomRepeatability();
		repDiag.setRepeatability(m_repeatability);
		repDiag.initChart();
		repDiag.show();
	}
	/** Closes the dialog */

	private void  onWindowClose(WindowEvent evt)
	{
		// Same steps as cancel: hide, then dispose.
		setVisible(false);
		dispose();
	}

	private  void  showPopupMenu(MouseEvent e){
		// Modifiers must equal BUTTON3_MASK exactly, so a right press while holding Shift or Ctrl
		// does not open the menu.
		if (e.getModifiers()==MouseEvent.BUTTON3_MASK)
			m_popUp.show(tbl_table,e.getX(),e.getY());
	}
	/**
	 * @param args the command line arguments
	 */
	public static void  main (String args[])
	{
		// Standalone launcher using an unshown owner frame. Since the dialog is modal, show blocks
		// here and no model is set.
		new ErrorInputTable(new JFrame (), true).show();
	}

	/**
	 * Events are matched by object identity against the dialog's own fields. A source with no
	 * branch, such as btn_Help, is ignored.
	 */
	public  class  ActionImpl implements ActionListener{
		public void  actionPerformed(ActionEvent evt){
			Object src=evt.getSource();
			if (src==btn_Cancel) cancel(evt);
			else if (src==btn_OK) confirm(evt);
			else if (src==cb_Distribution) cb_DistributionActionPerformed(evt);
			else if (src==cb_Type) cb_TypeActionPerformed(evt);
			else if (src==btn_Type) btn_TypeActionPerformed(evt);
			else if (src==m_menuItem[0]) setAllValues(0);
			else if (src==m_menuItem[1]) setAllValues(1);
		}
	}

}
