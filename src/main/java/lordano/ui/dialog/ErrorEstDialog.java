package lordano.ui.dialog;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.SpecGeneratorMgr;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.pse.RandomGenCreator;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.LordaNoException;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ErrorPlotSource;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.layout.LambdaLayout;
import lordano.utils.myVector;

/**
 * Modal dialog whose fields carry the whole editing state from one handler call to the next; the
 * Swing controls are fields so that the inner listener classes and VariablePanel can create, read
 * and update them directly.
 */
public class ErrorEstDialog
        extends JDialog
{
    /**
     * Configuration read in initTemplates; loadTemplate uses it to look up template and spectrum
     * elements, so it stays null until setFilmStack has run.
     */
    private TFProperties m_prop;
    /**
     * Labels offered by cb_present in this order; CalcRunner compares render with the first entry
     * to choose the table view, and any other value gives the plot.
     */
    private final String[] presentation = {
            "Table",
            "Plot"};
    /**
     * Items of both cb_selectVar and cb_fxVar in the same order, so equal selected indices in the
     * two boxes mean the same quantity; addSpectrum rejects that case, and updateFixedVarSelection
     * and loadTemplate rely on index 0 being Wavelength and 1 Angle.
     */
    private final String[] variables = {
            "Wavelength",
            "Angle"};
    /**
     * Current presentation choice; it starts as the first cb_present item and SymItem replaces it
     * on every cb_present change.
     */
    private String render = "Table";
    /**
     * Model that stores the spectra, the spectral and fixed variables, the noise settings and the
     * error tables, and performs the estimate; it is created only in setFilmStack, so it stays
     * null when the dialog is opened without a film stack, as main does.
     */
    private SpecGeneratorMgr m_specG;
    /**
     * Film stack read back from m_specG; layer and substrate edits, calculate flags and parameter
     * lookups by name all go through this reference.
     */
    private FilmStack m_flmstk;
    /**
     * While false, onVariableChanged and onFixedVariableChanged return without acting;
     * refreshVariableControls clears it only for the moment it selects the spectral unit.
     */
    private boolean useEvent = true;
    /**
     * The one calculated parameter swept during estimation; setVariableRange sets it from the
     * Range dialog, and startErrorEstimation fills it from the first calculated parameter, with
     * min equal to max at the current value and one point, when it is still null.
     */
    private Variable m_varCalcParam;
    /**
     * Errors entered for the spectrum being prepared, keyed by measured name with the error kept
     * as the typed string; addSpectrum stores a clone in meas_error and replaces this with an
     * empty table, and setFilmStack creates the first one.
     */
    private Hashtable current_meas_error;
    //holds {name,val} errors sets for a selected parameter
    private myVector meas_error = new myVector(5);
    /**
     * True when the user is viewing an existing spectrum (set by showSpectrumDetails and
     * addSpectrum), false after a measured name is added to Selected Data; it decides whether
     * error lookups and edits go to meas_error or to current_meas_error.
     */
    private boolean selection = true;
    private Font title_fnt = Constants.title_font;
    private Category m_cat = Category.getInstance("lordano.ui.dialog.ErrorEstDialog");
    boolean frameSizeAdjusted = false;
    /**
     * Controls shared by the handlers; cb_selectVar, cb_fxVar, both unit boxes, the three range
     * fields, tf_fvValue and lst_currentFilmstack are created inside VariablePanel, the rest in
     * the constructor.
     */
    JButton btn_Help;
    JComboBox cb_present;
    JList lst_specs;
    JComboBox cb_template;
    JTextField tf_minVar;
    JTextField tf_maxVar;
    JTextField tf_numSteps;
    JComboBox cb_selectVar;
    JComboBox cb_fxVar;
    JComboBox cb_fxVarUnit;
    JComboBox cb_VarUnit;
    JTextField tf_fvValue;
    JList lst_currentFilmstack;
    JPanel bp_Data = new JPanel();
    JList lst_measdata;
    JButton btn_addMeas;
    JButton btn_removeMeas;
    JList lst_selectdata;
    JButton btn_error;
    /**
     * Read-only display of the error for the highlighted measured name; it changes only through
     * setRepeatability and showSelectedDataError.
     */
    JTextField tf_error;
    /**
     * Shows the unit that ElliDerivConstants.getMatchingUnit returns for the highlighted measured
     * name; "%" is only its starting text.
     */
    JLabel lbl_percent = new JLabel();
    JPanel bp_Param = new JPanel();
    JList lst_avalParam;
    JList lst_calcParam;
    JButton btn_addParam;
    JButton btn_removeParam;
    JButton btn_range;
    JButton btn_ConfLevel;
    JButton btn_CalcMode;
    /**
     * One instance serves every button; it dispatches on the action command, so each command
     * string set in the constructor must match a string tested in ButtonAction.
     */
    private ButtonAction m_btnAction;
    private MouseAction mouseAction;

    /**
     * Builds all panels and wires the listeners but never touches the model; the dialog can do
     * real work only after setFilmStack supplies a film stack.
     */
    public ErrorEstDialog(Frame frame)
    {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden; the owner frame
        // may be null, as with the no-argument constructor.
        super(frame, true);
        setTitle("Error Estimates");
        m_btnAction = new ButtonAction();
        mouseAction = new MouseAction();
        LambdaLayout lambdalayout = new LambdaLayout();
        lambdalayout.setColumnWidth(0, 180);
        getContentPane().setLayout(lambdalayout);
        JPanel bp_Actions = new JPanel();
        getContentPane().add(bp_Actions, "0,0,1,1,0,wh,10");
        // Shared constraints for the action column; each control below changes only gridy, so the
        // buttons, label and combo stack in one column with horizontal fill.
        GridBagConstraints gbagcons = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
        GridBagLayout gridbaglayout = new GridBagLayout();
        bp_Actions.setLayout(gridbaglayout);
        // One-element tooltip array handed to every Handler factory call; hint[0] is overwritten
        // before each call that needs new text, and a call receives whatever it holds at that
        // moment.
        String[] hint = new String[1];
        hint[0] = "Start calculation";
        // The action command given here is what ButtonAction matches to call startErrorEstimation;
        // the Close button's "Cancel" leads to closeDialog the same way.
        JButton btn_Estimate = Handler.instance().createFullButton("Estimate", "smiley.gif", 106, 25, hint, m_btnAction, "Estimate");
        gridbaglayout.setConstraints(btn_Estimate, gbagcons);
        bp_Actions.add(btn_Estimate);
        hint[0] = "Close Dialog";
        JButton btn_Close = Handler.instance().createFullButton("Close", "Cancel_.gif", 106, 25, hint, m_btnAction, "Cancel");
        gbagcons.gridy = 1;
        gridbaglayout.setConstraints(btn_Close, gbagcons);
        bp_Actions.add(btn_Close);
        // Created without a listener or command; its help action is attached only by
        // enableHelpOnButton2, which setFilmStack calls.
        btn_Help = Handler.instance().createButton("Help", "QuestionDialog.gif", 106, 25, hint);
        gbagcons.gridy = 2;
        gridbaglayout.setConstraints(btn_Help, gbagcons);
        bp_Actions.add(btn_Help);
        JLabel lbl_presentation = new JLabel();
        lbl_presentation.setHorizontalAlignment(SwingConstants.CENTER);
        lbl_presentation.setText("Presentation");
        lbl_presentation.setFont(title_fnt);
        gbagcons.gridy = 3;
        gridbaglayout.setConstraints(lbl_presentation, gbagcons);
        bp_Actions.add(lbl_presentation);
        hint[0] = "Select Results Presentation";
        // Items are added before SymItem is attached near the end of the constructor, so filling
        // the box does not change render.
        cb_present = Handler.instance().createComboBox(106, 20, hint);
        cb_present.addItem(presentation[0]);
        cb_present.addItem(presentation[1]);
        gbagcons.gridy = 4;
        // The extra bottom inset separates the presentation combo from the panel edge; it is the
        // last control placed with these constraints.
        gbagcons.insets = new Insets(0, 5, 10, 5);
        gridbaglayout.setConstraints(cb_present, gbagcons);
        bp_Actions.add(cb_present);
        JPanel bp_Template = new JPanel();
        GridBagLayout gridbaglayout2 = new GridBagLayout();
        bp_Template.setLayout(gridbaglayout2);
        GridBagConstraints gbagcons2 = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
        // Template panel: template combo, add and remove buttons, and the list of added spectra
        // below them.
        getContentPane().add(bp_Template, "0,1,1,2,1,wh,10");
        JLabel lbl_template = new JLabel();
        lbl_template.setText("Measurement Templates");
        lbl_template.setFont(title_fnt);
        gridbaglayout2.setConstraints(lbl_template, gbagcons2);
        bp_Template.add(lbl_template);
        hint[0] = "A list of available measurement templates";
        // initTemplates fills this with template names; every later selection appends all spectra
        // of the chosen template through loadTemplate.
        cb_template = Handler.instance().createComboBox(106, 20, hint);
        gbagcons2.gridy = 1;
        gridbaglayout2.setConstraints(cb_template, gbagcons2);
        bp_Template.add(cb_template);
        hint[0] = "Add new spectrum";
        // "AddSpec" and "removeSpec" are matched case-sensitively in ButtonAction to reach
        // addSpectrum and removeSpectrum.
        JButton btn_addSpec = Handler.instance().createFullButton("Add Spec", "2down.gif", 106, 25, hint, m_btnAction, "AddSpec");
        gbagcons2.gridy = 2;
        gridbaglayout2.setConstraints(btn_addSpec, gbagcons2);
        bp_Template.add(btn_addSpec);
        hint[0] = "Removes currently selected spectrum from the list";
        JButton btn_removeSpec = Handler.instance().createFullButton("Remove Spec", "2up.gif", 106, 25, hint, m_btnAction, "removeSpec");
        gbagcons2.gridy = 3;
        gridbaglayout2.setConstraints(btn_removeSpec, gbagcons2);
        bp_Template.add(btn_removeSpec);
        lst_specs = new JList();
        // The scroll pane from createList is what gets added to the panel; the rest of the class
        // casts this list's model to LordanoListModel, so it relies on createList installing that
        // model.
        JScrollPane jscrollpane = Handler.instance().createList(100, 120, lst_specs, "Specs List");
        // Presses and clicks in the spectra list show that spectrum's stored settings through
        // showSpectrumDetails.
        lst_specs.addMouseListener(mouseAction);
        gbagcons2.gridy = 4;
        gbagcons2.gridheight = 2;
        gbagcons2.fill = GridBagConstraints.BOTH;
        gbagcons2.weightx = 1.0D;
        gbagcons2.weighty = 1.0D;
        gridbaglayout2.setConstraints(jscrollpane, gbagcons2);
        bp_Template.add(jscrollpane);
        LambdaLayout lambdalayout2 = new LambdaLayout();
        lambdalayout2.setColumnWidth(0, 160);
        lambdalayout2.setColumnWidth(1, 120);
        lambdalayout2.setColumnWidth(1, 116);
        lambdalayout2.setColumnWidth(2, 90);
        lambdalayout2.setColumnWidth(3, 90);
        lambdalayout2.setColumnWidth(4, 70);
        lambdalayout2.setColumnWidth(5, 80);
        lambdalayout2.setRowHeight(3, 40);
        // Constructing VariablePanel creates cb_selectVar, cb_fxVar, the unit boxes, the range and
        // value fields and lst_currentFilmstack; it has to run before the listeners are attached
        // below, which dereference those fields.
        VariablePanel bp_Variable = new VariablePanel();
        getContentPane().add(bp_Variable, "1,0,3,1,0,wh,2");
        LambdaLayout lambdalayout1 = new LambdaLayout();
        lambdalayout1.setRowHeight(0, 40);
        lambdalayout1.setColumnWidth(2, 130);
        bp_Data.setLayout(lambdalayout1);
        getContentPane().add(bp_Data, "1,1,3,1,0,wh,2");
        JLabel lblAvailData = new JLabel();
        lblAvailData.setHorizontalAlignment(SwingConstants.CENTER);
        lblAvailData.setText("Available Data");
        lblAvailData.setFont(title_fnt);
        bp_Data.add(lblAvailData, "0,0,1,1,1,,10");
        lst_measdata = new JList();
        JScrollPane jscrollpane1 = Handler.instance().createList(150, 150, lst_measdata, "");
        //Populate the meas. data and params. list with measurable data types
        LordanoListModel measmodel = (LordanoListModel)lst_measdata.getModel();
        lst_measdata.addMouseListener(mouseAction);
        // These five names become the measured parameter names passed to m_specG and the keys of
        // the error tables; addSpectrum tests for the exact text "Normal Reflectance".
        measmodel.addElement("Delta");
        measmodel.addElement("Psi");
        measmodel.addElement("Normal Reflectance");
        measmodel.addElement("Rp");
        measmodel.addElement("Rs");
        bp_Data.add(jscrollpane1, "0,1,1,3,1,wh,10");
        lambdalayout1.addLayoutComponent(LambdaLayout.createStrut(50, 200), "1,0,1,1,5,wh,0");
        hint[0] = "Add measured parameter";
        // createButton gets no listener here; the command set next and the addActionListener call
        // near the end of the constructor connect it to addMeasuredParam.
        btn_addMeas = Handler.instance().createButton("Add", "2right.gif", 100, 25, hint);
        btn_addMeas.setActionCommand("Add_meas");
        btn_addMeas.setHorizontalTextPosition(SwingConstants.LEADING);
        btn_addMeas.setHorizontalAlignment(SwingConstants.CENTER);
        bp_Data.add(btn_addMeas, "2,1,1,1,0,w,10");
        hint[0] = "Remove measured parameter";
        btn_removeMeas = Handler.instance().createButton("Remove", "2left.gif", 100, 25, hint);
        // "Remove" is the command for measured names; spectra use "removeSpec" and calculated
        // parameters "Remove_param", and ButtonAction compares them case-sensitively.
        btn_removeMeas.setActionCommand("Remove");
        bp_Data.add(btn_removeMeas, "2,2,1,1,0,w,10");
        lambdalayout1.addLayoutComponent(LambdaLayout.createStrut(50, 90), "3,0,1,1,0,wh,0");
        JLabel lbl_SelData = new JLabel("Selected Data");
        lbl_SelData.setHorizontalAlignment(SwingConstants.CENTER);
        lbl_SelData.setFont(title_fnt);
        bp_Data.add(lbl_SelData, "4,0,1,1,1,w,10");
        lst_selectdata = new JList();
        JScrollPane jscrollpane2 = Handler.instance().createList(150, 150, lst_selectdata, "");
        lst_selectdata.addMouseListener(mouseAction);
        bp_Data.add(jscrollpane2, "4,1,1,3,1,wh,10");
        hint[0] = "Set Repeatability of selected parameter";
        // Leads to setRepeatability for the highlighted measured name.
        btn_error = Handler.instance().createButton("Error", null, 100, 25, hint);
        btn_error.setActionCommand("Error");
        bp_Data.add(btn_error, "5,1,1,1,5,w,10");
        hint[0] = "repeatability of the selected Data";
        // Not editable; the user sets errors only through the Error button's input prompt.
        tf_error = Handler.instance().createTextField("", 70, 20, hint);
        tf_error.setHorizontalAlignment(SwingConstants.RIGHT);
        tf_error.setEditable(false);
        bp_Data.add(tf_error, "5,2,1,1,1,w,10");
        hint[0] = "Set the random distribution of the errors";
        // Leads to chooseNoiseType; the chosen distribution is stored on m_specG rather than per
        // measured name.
        btn_CalcMode = Handler.instance().createButton("Type", null, 100, 25, hint);
        btn_CalcMode.setActionCommand("CalcMode");
        bp_Data.add(btn_CalcMode, "5,3,1,1,5,w,5");
        lbl_percent.setHorizontalAlignment(SwingConstants.CENTER);
        lbl_percent.setText("%");
        lbl_percent.setFont(title_fnt);
        bp_Data.add(lbl_percent, "6,2,1,1,1,,5");
        bp_Data.validate();
        LambdaLayout lambdalayout3 = new LambdaLayout();
        lambdalayout3.setRowHeight(0, 40);
        lambdalayout3.setColumnWidth(2, 130);
        bp_Param.setLayout(lambdalayout3);
        getContentPane().add(bp_Param, "1,2,3,1,0,wh,2");
        JLabel lblAvalParam = new JLabel("Available Parameters");
        lblAvalParam.setText("Available Parameters");
        lblAvalParam.setFont(title_fnt);
        bp_Param.add(lblAvalParam, "0,0,1,1,1,w,10");
        lst_avalParam = new JList();
        JScrollPane jscrollpane3 = Handler.instance().createList(150, 150, lst_avalParam, "");
        lst_avalParam.addMouseListener(mouseAction);
        bp_Param.add(jscrollpane3, "0,1,1,2,1,wh,10");
        lambdalayout3.addLayoutComponent(LambdaLayout.createStrut(50, 200), "1,0,1,1,5,wh,0");
        hint[0] = "Add calculated parameters";
        btn_addParam = Handler.instance().createButton("Add", "2right.gif", 100, 25, hint);
        btn_addParam.setHorizontalTextPosition(SwingConstants.LEADING);
        btn_addParam.setHorizontalAlignment(SwingConstants.CENTER);
        btn_addParam.setActionCommand("Add_param");
        bp_Param.add(btn_addParam, "2,1,1,1,0,w,10");
        hint[0] = "Remove calculated parameters";
        btn_removeParam = Handler.instance().createButton(" Remove", "2left.gif", 100, 25, hint);
        btn_removeParam.setActionCommand("Remove_param");
        bp_Param.add(btn_removeParam, "2,2,1,1,0,w,10");
        lambdalayout3.addLayoutComponent(LambdaLayout.createStrut(50, 90), "3,0,1,1,0,wh,0");
        JLabel lblCalcParam = new JLabel("Calculated Parameters ");
        lblCalcParam.setHorizontalAlignment(SwingConstants.CENTER);
        lblCalcParam.setFont(title_fnt);
        bp_Param.add(lblCalcParam, "4,0,1,1,1,w,10");
        lst_calcParam = new JList();
        JScrollPane jscrollpane4 = Handler.instance().createList(150, 150, lst_calcParam, "");
        lst_calcParam.addMouseListener(mouseAction);
        bp_Param.add(jscrollpane4, "4,1,1,2,1,wh,10");
        hint[0] = "Set confidence level for calculation results";
        // Leads to chooseConfidenceLevel, which stores an index on m_specG.
        btn_ConfLevel = Handler.instance().createButton("Conf.Level", null, 100, 25, hint);
        btn_ConfLevel.setActionCommand("ConfLevel");
        bp_Param.add(btn_ConfLevel, "5,1,1,1,5,w,5");
        hint[0] = "Set selected variable range";
        // Leads to setVariableRange for the highlighted calculated parameter.
        btn_range = Handler.instance().createButton("Range", null, 100, 25, hint);
        btn_range.setActionCommand("Range");
        bp_Param.add(btn_range, "5,2,1,1,5,w,5");
        bp_Param.validate();
        bp_Actions.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
        bp_Param.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Calculated Parameters"));
        bp_Data.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Measured Data"));
        bp_Template.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
        bp_Variable.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Variable Parameter"));
        // One SymItem serves all five combo boxes and dispatches on the event source.
        SymItem symitem = new SymItem();
        cb_present.addItemListener(symitem);
        cb_selectVar.addItemListener(symitem);
        cb_fxVar.addItemListener(symitem);
        cb_fxVarUnit.addItemListener(symitem);
        cb_VarUnit.addItemListener(symitem);
        btn_addMeas.addActionListener(m_btnAction);
        btn_removeMeas.addActionListener(m_btnAction);
        btn_addParam.addActionListener(m_btnAction);
        btn_removeParam.addActionListener(m_btnAction);
        btn_range.addActionListener(m_btnAction);
        btn_ConfLevel.addActionListener(m_btnAction);
        btn_CalcMode.addActionListener(m_btnAction);
        btn_error.addActionListener(m_btnAction);
        //Make sure measured selection has at least one selction
        cb_selectVar.setSelectedIndex(0);
        // Add and remove buttons start disabled; MouseAction or showSelectedDataError enables them
        // when the user presses in the matching list, and each handler disables its button again
        // after acting.
        btn_removeParam.setEnabled(false);
        btn_addParam.setEnabled(false);
        btn_addMeas.setEnabled(false);
        btn_removeMeas.setEnabled(false);

    }    //No args constructor

    /**
     * Opens with no owner frame.
     */
    public ErrorEstDialog()
    {
        this((Frame)null);
    }    //Constructor with Dialog Title

    /**
     * Same as the no-argument form, with the given title.
     */
    public ErrorEstDialog(String s)
    {
        this();
        setTitle(s);
    }

    /**
     * Prepares the dialog for one film stack; the order below matters because the variable
     * refreshes, the fixed-variable check and template loading all use the m_specG created first.
     */
    public void setFilmStack(FilmStack filmstack)
    {
        // A new manager is created on each call, so spectra held by an earlier manager are no
        // longer reached through this dialog.
        m_specG = new SpecGeneratorMgr(filmstack);
        m_flmstk = m_specG.getFilmstack();
        LordanoListModel dlm =
                (LordanoListModel)lst_currentFilmstack.getModel();
        LordanoListModel dlm2 =
                (LordanoListModel)lst_avalParam.getModel();
        //Populate Current Film Stack Panel
        int numberLayers = m_flmstk.getNumLayers();
        // The substrate entry comes first; addCalcParam recognises it by its "Substrate" prefix
        // and edits the substrate instead of a layer.
        dlm2.addElement("Substrate:Ns,Ks");
        if(numberLayers > 0)
        {
            int queue_pos = 0;
            int parameter_number = 1;
            // Entries are numbered from 1; for example two layers give "Layer 1:N,K,d1" and "Layer
            // 2:N,K,d2", and addCalcParam parses the number back and subtracts 1 to reach the
            // layer index.
            for(int count = 0; count < numberLayers; count++)
            {
                queue_pos = count + 1;
                dlm2.addElement("Layer " + queue_pos + ":" + "N,K,d" + queue_pos);
                parameter_number++;
            }
            // Layer materials are listed from the highest layer index down to 0, and the substrate
            // is appended last.
            for(int count = numberLayers - 1; count >= 0; count--)
                dlm.addElement(m_flmstk.getLayer(count).getMaterial().getName());
        }
        //Add Substrate
        String substrate = m_flmstk.getSubstrate().getName();
        dlm.addElement(substrate + ": Substrate");
        //Refresh controls according to current variable spectral parameters
        refreshVariableControls(false);
        refreshVariableControls(true);
        //Check fix variable selection
        updateFixedVarSelection();
        //Initiate templates
        initTemplates();
        //Initialize Help manager for Estimate Error Dialog
        enableHelpOnButton2();
        //Initialize hashtable that store parameters errors for every selection
        current_meas_error = new Hashtable(5);
    }

    /**
     * Relies on cb_fxVar holding Wavelength at index 0 and Angle at index 1; any fixed variable
     * whose name is not "Angle" selects Wavelength.
     */
    private void updateFixedVarSelection()
    {
        //Select the fixed variable of the spectrum generator in the combo box
        Variable fixvar = m_specG.getFixedVar();
        if (fixvar.getName().equals("Angle"))
        {
            cb_fxVar.setSelectedIndex(1);
        }
        else
        {
            cb_fxVar.setSelectedIndex(0);
        }
    }

    /**
     * Template names are added before the listener exists, so filling the box loads nothing;
     * afterwards every action event from cb_template, including reselecting the same name, calls
     * loadTemplate and appends that template's spectra again.
     */
    private void initTemplates()
    {
        m_prop = TFPropMgr.instance().getConfig(null);
        // The names come from the MES_SPECTRUM_TEMPLATE_NAMES property; each name is later passed
        // to getMesTemplate by loadTemplate.
        String[] templates = m_prop.getProperty(TFProperties.MES_SPECTRUM_TEMPLATE_NAMES, false).getValues();
        for (int i = 0; i < templates.length; i++)
        {
            cb_template.addItem(templates[i]);
        }
        cb_template.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadTemplate(e);
            }
        });
    }

    /**
     * Attaches online help to btn_Help; any failure is only logged, leaving the button without
     * help while the rest of the dialog works.
     */
    private void enableHelpOnButton2()
    {
        try
        {
            TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "ErrorEstimator_helpAll", null);
        }
        catch (Exception hex)
        {
            m_cat.error("Problem with online Help", hex);
        }
    }

    /**
     * Refreshes fixed and spectral variable controls
     * @param fixval - if it is false refresh variable control
     */
    private void refreshVariableControls(boolean fixval)
    {
        // Neither branch clears the unit box it fills; onVariableChanged and
        // onFixedVariableChanged empty it first, and setFilmStack calls this on boxes that are
        // still empty.
        if (fixval == true)
        {
            //THIS is Fixed Variable. Get the index of the Combo Box
            //Correspondingout of ArrayList UNITS
            String name = (String)cb_fxVar.getSelectedItem();
            Variable fix_var = null;
            // Unit labels are looked up by the quantity name shown in cb_fxVar, while the selected
            // unit index below comes from the manager's fixed variable, so that index has to lie
            // within the label count.
            String[] units = UtilsLeo.getArrayField(name, "Label");
            int numUnits = units.length;
            for (int i = 0; i < numUnits; i++)
            {
                cb_fxVarUnit.addItem(units[i]);
            }
            //Set the first combo Box index, and a value in range
            fix_var = m_specG.getFixedVar();
            cb_fxVarUnit.setSelectedIndex(fix_var.getUnit());
            // The fixed value is shown from the variable's minimum, trimmed to one decimal.
            String val = UtilsLeo.trimDoubleToString(fix_var.getMinValue(), 1);
            tf_fvValue.setText(val);
        }
        else
        {
            //THIS is spectral Variable.First get the name of the units and populate
            //Combo boxes with their labels. Then get the spectral variable
            int index = cb_selectVar.getSelectedIndex();
            // Labels come from the selected name and the variable from initVar with the same
            // index, so both follow the order of the variables array.
            String name = (String)cb_selectVar.getItemAt(index);
            String[] units = UtilsLeo.getArrayField(name, "Label");
            int numItems = units.length;
            for (int i = 0; i < numItems; i++)
            {
                cb_VarUnit.addItem(units[i]);
            }
            //Index indicates the type of the selected variable.
            Variable var = m_specG.initVar(index);
            tf_minVar.setText(var.getMinSignValue());
            tf_maxVar.setText(var.getMaxSignValue());
            // useEvent is dropped around this selection so a handler that checks it ignores the
            // change.
            useEvent = false;
            cb_VarUnit.setSelectedIndex(var.getUnit());
            useEvent = true;
            // The point count always comes from the DEFAULT_NUM_POINTS_WL property, whichever
            // quantity is swept.
            String points = TFPropMgr.instance().getConfig(null).getProperty(TFProperties.DEFAULT_NUM_POINTS_WL, false).getValue();
            tf_numSteps.setText(points);
        }
        //Make measurement errors list synchronized with selected film stack
        m_specG.setErrors(meas_error);
    }

    @Override
    public void setVisible(boolean b)
    {
        // Packs to the preferred sizes and centres the dialog each time it is shown; hiding skips
        // both.
        if (b)
        {
            pack();
            UtilsLeo.centerDialog(this);
        }
        super.setVisible(b);
    }

    /**
     * Opens the dialog alone, without a film stack, so m_specG and current_meas_error stay null.
     */
    public static void main(String[] args)
    {
        ErrorEstDialog errorestimationdialog = new ErrorEstDialog();
        errorestimationdialog.setVisible(true);
    }

    /**
     * Appends every spectrum of the selected template: for each one it sets measured names and
     * errors, the fixed and spectral variables and the noise generator on m_specG, then calls
     * addSpec and lists the returned name.
     */
    private void loadTemplate(ActionEvent e)
    {
        String templName = (String)cb_template.getSelectedItem();
        Element templ = m_prop.getMesTemplate(templName);
        String[] specs = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_NAMES, templ, false).getValues();
        //If the first spec name is "", the template has NO data
        if (specs[0].equals(""))
        {
            Handler.instance().popMessage(new String[] {"Measurement template: " + templName,
                                          "You have selected has NO spectra data",
                                          "Please check this template in the PropertiesDialog"},
                    "NO Data in template", "error");
            return;
        }
        String specName = null;
        for (int i = 0; i < specs.length; i++)
        {
            Element spec = m_prop.getMesSpec(templName, specs[i]);
            m_cat.debug("Spectrum# " + i + " " + specs[i] + ": retrieved");
            //Retrieve measured parameters
            String[] parameters = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_PARAMETER_NAME, spec, false).getValues();
            m_cat.debug("Spectrum# " + i + " parameters= " + parameters.toString() + ": retrieved");
            // Measured names are set before addSpec runs at the end of the loop body, so each
            // spectrum takes the names read here.
            m_specG.setParamList(parameters);
            //Retrieve parameter errors
            String[] errors = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_PARAMETER_ERROR, spec, false).getValues();
            m_cat.debug("Spectrum# " + i + " parameter errors= " + errors.toString() + ": retrieved");
            //Make {Parameter,error} pairs in hashtable that holds measured errors
            //and fill corresponding hashtable in meas_error collection
            Hashtable meas_hash = new Hashtable();
            // errors[k] is read for each parameter index, so the template has to list at least as
            // many errors as parameters; values stay strings, as in setRepeatability.
            for(int k = 0; k < parameters.length; k++)
                meas_hash.put(parameters[k], errors[k]);
            // Appended before the spectrum itself is added, the same order addSpectrum uses, so
            // this table sits at the same index as the new lst_specs entry.
            meas_error.addElement(meas_hash);
            String varVal = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_FIXED_VAR_VALUE, spec, false).getValue().trim();
            String varType = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_FIXED_VAR_TYPE, spec, false).getValue().trim();
            String varUnit = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_FIXED_VAR_UNIT, spec, false).getValue().trim();
            //Make sure Variable units are initiated to m_specG
            m_cat.debug("Value= " + varVal + " type= " + varType + " unit= " + varUnit + "class= " + "lordano.core.Ellipsometry." + varType);
            int index = 0;
            // The spectral variable is always the other quantity: a Wavelength fixed variable gets
            // fixed index 0 and an angle sweep from initVar(1), and any other type gets index 1
            // and a wavelength sweep from initVar(0).
            if (varType.equals("Wavelength"))
            {
                index = 0;
                m_specG.initVar(1);
            }
            else
            {
                index = 1;
                m_specG.initVar(0);
            }

            // The unit index comes from matching the stored unit text against the unit labels of
            // varType.
            m_specG.setFixedVariable(index, UtilsLeo.stringToDouble(varVal), UtilsLeo.getUnitMatch(varType, varUnit));
            m_cat.debug("Fixed var Unit_index= " + UtilsLeo.getUnitMatch(varType, varUnit) + " unit= " + varUnit);
            //Retrieve and set Spectral Variable attributes
            Variable var = m_specG.getVariable();
            String max_val = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_VAR_MAX_VALUE, spec, false).getValue();
            String min_val = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_VAR_MIN_VALUE, spec, false).getValue();
            String unit = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_VAR_UNIT, spec, false).getValue();
            String points = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_VAR_NUM_PTS, spec, false).getValue();
            String type = m_prop.getNestedProperty(TFProperties.MES_SPECTRUM_VAR_TYPE, spec, false).getValue();
            // The unit index is matched from the spectrum's own variable type and unit text,
            // separately from the fixed variable's unit.
            int unitNum = UtilsLeo.getUnitMatch(type, unit);
            // A parse failure is only logged; the spectrum is still added with whatever range and
            // point count the variable holds at that moment.
            try
            {
                var.setMaxValue(UtilsLeo.stringToDouble(max_val), unitNum);
                var.setMinValue(UtilsLeo.stringToDouble(min_val), unitNum);
                var.numPoints = Integer.parseInt(points);
            }
            catch (Exception nm)
            {
                m_cat.error("Measurement Template Error", nm);
            }
            //Retrieve and set Variable Noise type
            Element element = m_prop.getNoiseSignature(spec);
            // A missing noise element, or a noise_type not found in RandomGenCreator.Label, falls
            // back to random type 0.
            if (element == null)
            {
                m_cat.debug("noise element is not found");
                m_specG.setRandomType(0);
            }
            else
            {
                Element child = element.getChild("noise_type");
                String speckind = child.getText();
                int generatorType = UtilsLeo.searchString(RandomGenCreator.Label, speckind);
                //This string does not belong to list of recognized noise types
                if (generatorType == -1)
                {
                    m_specG.setRandomType(0);
                }
                else
                {
                    m_cat.debug("Noise type is found");
                    m_specG.setRandomType(generatorType);
                    // Type 4 is the one chooseNoiseType follows with inputCorrelation; its random
                    // component, an optional cut-off and the correlation coefficient are read from
                    // child elements.
                    if (generatorType == 4)
                    {
                        m_cat.debug("Noise type is correlated");
                        child = element.getChild("random_component");
                        String random_component = child.getText();
                        int num = UtilsLeo.searchString(RandomGenCreator.RandomLabel, random_component);
                        //This string does not belong to list of random types
                        if (num == -1)
                        {
                            m_specG.setMixType(0);
                        }
                        else
                        {
                            m_specG.setMixType(num);
                        }
                        // Mix type 2 is the one that also takes a Cauchy cut-off, as in
                        // inputCorrelation; the check uses num, so an unrecognised component (-1)
                        // skips it.
                        if (num == 2)
                        {
                            child = element.getChild("cutof");
                            double cutoff = UtilsLeo.stringToDouble(child.getText());
                            m_specG.getGeneratorCreator().setCauchyCutOf(cutoff);
                        }
                        child = element.getChild("correlation_coeff");
                        double corr_coeff = UtilsLeo.stringToDouble(child.getText());
                        m_specG.getGeneratorCreator().setCorrelation(corr_coeff);
                        // The correlated generator is given the spectral point count, which is why
                        // var.numPoints is set earlier in the loop.
                        m_specG.getGeneratorCreator().setPoints(var.numPoints);
                    }
                }
            }
            //Add this spectrum to template
            specName = m_specG.addSpec();
            LordanoListModel specsModel =
                    (LordanoListModel)lst_specs.getModel();
            specsModel.addElement(specName);
        }
    }

    //*****************ERROR ESTIMATION OPERATIONS**************************
    void startErrorEstimation(ActionEvent e)
    {
        String[] msg = new String[2];
        //Set Variable parameter. Get selected entity
        //Set its min=max with current value. Put number of points
        //Check if we have calculated parameter at all!
        if (lst_calcParam.getModel().getSize() == 0)
        {
            msg[0] = "Please Select Calculated Parameter";
            msg[1] = "Before Proceeding with Error Estimation";
            Handler.instance().popMessage(msg, "Parameter is Not Selected", "warning");
            return;
        }
        //Check if we have spectra generated
        if(((LordanoListModel)lst_specs.getModel()).isEmpty())
        {
            msg[0] = "Please Add Generated Spectra";
            msg[1] = "Before Proceeding with Error Estimation";
            Handler.instance().popMessage(msg, "Spectra are NOT Prepared", "warning");
            return;
        }
        // Without a Range setting, the first calculated parameter is used as a one-point sweep at
        // its current value; for example a current value of 100 gives min 100, max 100, one point,
        // unit 0.
        if (m_varCalcParam == null)
        {
            String entityName = (String) lst_calcParam.getModel().getElementAt(0);
            m_varCalcParam = new Variable(entityName);
            m_varCalcParam.setID(entityName);
            double paramValue = m_flmstk.getParameterByName(entityName, true).getValue();
            m_varCalcParam.setMinValue(paramValue, 0);
            m_varCalcParam.setMaxValue(paramValue, 0);
            m_varCalcParam.numPoints = 1;
        }
        String[] message = new String[6];
        message[0] = "Please Select a number of Trials";
        message[1] = "You would like to use to estimate an error";
        message[2] = "The MAXIMUM and AVERAGE errors calculated in trials will be displayed";
        message[3] = "Please remember that calculation time is increasing with";
        message[4] = "The number of Trials. Ten trials are adequate in most of the cases";
        message[5] = "One trial correspond to one measurement";
        // The trial count is picked from this fixed list with "1" preselected; a null result means
        // the user cancelled and nothing runs.
        String[] allowableValues = {"1", "10", "50", "100", "500", "800", "1000"};
        String value = Handler.instance().popInputSelectDialog(message,
                "Number of Trials Selection", allowableValues, "1");
        int the_trials = 1;
        if(value == null) //The user has canceled operation
            return;
        // Every entry of the list parses as an integer; the catch handles any other text the
        // selection dialog returns.
        try
        {
            the_trials = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
            m_cat.error("Problem parsing number of trials", nfe);
            msg = new String[3];
            msg[0]="Problem parsing number of trials";
            msg[1]="Please try again";
            msg[2]="Ifg the problem persists please contact support@vendor.example";
            Handler.instance().popMessage(msg, "Problem parsing number of trials", "error");
            return;
        }
        // The count is stored on the generator creator and also passed to CalcRunner, which gives
        // it to estimateMaxErrors.
        m_specG.getGeneratorCreator().setTrials(the_trials);
        //Put progress cursor, start thread and perform simulation
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        //Run simulation in new thread to avoid SWING lock
        Runnable runnable = new CalcRunner(the_trials);
        Thread thread = new Thread(runnable);
        // start returns at once, leaving the event thread free; CalcRunner resets the cursor when
        // it reports a failure or when it finishes rebuilding the calculated list.
        thread.start();
    }

    //close dialog pressed
    void closeDialog(ActionEvent e)
    {
        // Hiding releases a caller blocked in the modal setVisible before the dialog's resources
        // are freed.
        setVisible(false);
        dispose();
    }

    //************************ADD_REMOVE SPECTRA********************************
    //"Add Spec" button pressed
    //Creates a spectrum from the selected parameters and variables
    void addSpectrum(ActionEvent e)
    {
        // Copies the Selected Data names in list order; this list is what the new spectrum will
        // measure.
        String[] selectedParameters = new String[lst_selectdata.getModel().getSize()];
        ((LordanoListModel)lst_selectdata.getModel()).copyInto(selectedParameters);
        String[] msg = new String[3];
        // Both boxes list the same quantities in the same order, so equal indices mean the fixed
        // and spectral variables are the same quantity, which is rejected.
        if (cb_fxVar.getSelectedIndex() == cb_selectVar.getSelectedIndex())
        {
            msg[0] = "Fixed and Variable Parameters of the Spectrum";
            msg[1] = "Appears to be the Same--" + (String)cb_fxVar.getSelectedItem();
            msg[2] = "Please Correct your Selection";
            Handler.instance().popMessage(msg, "Incorrect Selection", "error");
            return;
        }
        //Set parameters for a spectrum
        if (selectedParameters != null)
        {
            int number = selectedParameters.length;
            Vector parameters = new Vector(number);
            for (int i = 0; i < number; i++)
            {
                parameters.addElement(selectedParameters[i]);
            }
            // The measured names are set on m_specG here, before the checks below, so a later
            // rejection leaves this list set until the next setParamList.
            m_specG.setParamList(parameters);
        }
        //Check if Normal Reflectance is selected, while fixed variable is wavelength
        if ( ( (String)cb_fxVar.getSelectedItem()).equals("Wavelength")
            && m_specG.getParametersList().contains("Normal Reflectance"))
        {
            msg = new String[3];
            msg[0] = "You Have Selected Normal Reflectance as a Measured Parameter";
            msg[1] = "Fixed Variable Should be an Angle, Not a Wavelength";
            msg[2] = "Please Correct Your Selection";
            Handler.instance().popMessage(msg, "Incorrect Selection", "error");
            return;
        }
        //Set spectral variable data. The fixed variable is always nominal
        final Variable m_var = m_specG.getVariable();
        String fixvalue = tf_fvValue.getText();
        // The fixed variable takes its quantity from the cb_fxVar index, its value from the text
        // field and its unit from the selected unit index.
        m_specG.setFixedVariable(cb_fxVar.getSelectedIndex(), UtilsLeo.stringToDouble(fixvalue), cb_fxVarUnit.getSelectedIndex());
        try
        {
            // Any parse failure in max, min or point count lands in the catch and returns before
            // the errors are stored or the spectrum is added.
            m_var.setMaxValue(UtilsLeo.stringToDouble(tf_maxVar.getText()), cb_VarUnit.getSelectedIndex());
            m_var.setMinValue(UtilsLeo.stringToDouble(tf_minVar.getText()), cb_VarUnit.getSelectedIndex());
            m_var.numPoints = Integer.parseInt(tf_numSteps.getText());
        }
        catch (Exception exc)
        {
            msg = new String[2];
            msg[0] = "Please Check that ALL the Fixed and Variable Parameters";
            msg[1] = "Fields have Valid Values. Correct as Necessary";
            Handler.instance().popMessage(msg, "Input Variables Error", "error");
            return;
        }
        //Generate error spectrum name and add it to GUI and internal
        //list of spectra in model object (SpecGeneratorMgr
        //Create A COPY OF actual Hashtable that stores current errors, once the spectrum is valid
        meas_error.addElement(current_meas_error.clone());
        //After storing the copy the current errors are reset
        current_meas_error = new Hashtable(5);
        // Example: Psi selected with error "0.02" gives current_meas_error {Psi=0.02}; after these
        // steps meas_error ends with a copy of it, the pending table is empty, and the new name
        // lands in lst_specs at the same index.
        String spec_name = m_specG.addSpec();
        ((LordanoListModel)lst_specs.getModel()).addElement(spec_name);
        // Highlighting the new entry and setting selection to true make later Error presses edit
        // this spectrum's stored table when it already holds errors.
        lst_specs.setSelectedIndex(lst_specs.getModel().getSize() - 1);
        selection = true;
    }

    //removeSpec pressed
    void removeSpectrum(ActionEvent e)
    {
        // Removes the highlighted spectrum from the list and from m_specG at the same index and
        // empties Selected Data; with nothing highlighted it only warns.
        int index = lst_specs.getSelectedIndex();
        if (index != -1)
        {
            LordanoListModel datamodel = (LordanoListModel)lst_specs.getModel();
            datamodel.remove(index);
            m_specG.removeSpec(index);
            datamodel = (LordanoListModel)lst_selectdata.getModel();
            datamodel.clear();
        }
        else
        {
            String[] msg = new String[3];
            msg[0] = "No Item is Selected for Removal";
            msg[1] = "Please Select the Spectrum";
            msg[2] = "And Repeat Operation";
            Handler.instance().popMessage(msg, "No Item Selected", "warning");
        }
    }

    //Selection in spectra list changed
    void showSpectrumDetails()
    {
        // Marks that the user is viewing stored spectra; showSelectedDataError still checks for a
        // highlighted spectrum before reading meas_error.
        selection = true;
        int index = lst_specs.getSelectedIndex();
        if (index == -1)
            return;
        // The measured names of the stored spectrum replace the Selected Data contents.
        Vector paramlist = m_specG.getParamList(index);
        LordanoListModel items =
                (LordanoListModel)lst_selectdata.getModel();
        items.clear();
        int size = paramlist.size();
        for (int j = 0; j < size; j++)
        {
            items.addElement( (String)paramlist.elementAt(j));
        }
        //Get Spectral cb_selectVar details
        Variable var = m_specG.getIndexedVariable(index);
        Variable fix_var = m_specG.getIndexedFixedVariable(index);
        //Set parameters list details
        cb_selectVar.setSelectedItem(var.getName());
        cb_fxVar.setSelectedItem(fix_var.getName());
        cb_VarUnit.setSelectedIndex(var.getUnit());
        cb_fxVarUnit.setSelectedIndex(fix_var.getUnit());
        // The text fields are written last, after the combo events above, so they show the stored
        // spectrum's numbers rather than the defaults those handlers wrote; values appear as plain
        // String.valueOf doubles, not trimmed.
        tf_minVar.setText(String.valueOf(var.getMinValue()));
        tf_maxVar.setText(String.valueOf(var.getMaxValue()));
        tf_numSteps.setText(String.valueOf(var.numPoints));
        tf_fvValue.setText(String.valueOf(fix_var.getMinValue()));
    }

    //*****************Spectral and fixed cb_selectVar change*******************************
    //Spectral cb_selectVar changed. react only to event corresponding to choosing a single variable
    // i.e. forst one of the two change events
    void onVariableChanged(ItemEvent e)
    {
        // Runs for every ItemEvent from cb_selectVar, so one change that fires both a deselect and
        // a select event reinitialises the spectral variable twice; the unit box is emptied first
        // because the refresh only appends.
        if (useEvent)
        {
            if (cb_VarUnit.getItemCount() > 0)
            {
                cb_VarUnit.removeAllItems();
            }
            refreshVariableControls(false);
        }
    }

    //Fixed cb_selectVar changed
    //react only to event corresponding to choosing a single variable
    //i.e. second change of variable(fixed)
    void onFixedVariableChanged(ItemEvent e)
    {
        // Runs for every ItemEvent from cb_fxVar while useEvent is true; it rebuilds the unit box,
        // then overwrites tf_fvValue with a nominal value for the chosen quantity.
        if (useEvent)
        {
            if (cb_fxVarUnit.getItemCount() > 0)
            {
                cb_fxVarUnit.removeAllItems();
            }
            refreshVariableControls(true);
            //Retrieve defaults from some nominal entity
            ParameterInter entity = null;
            // Any selection other than Angle takes the Wavelength entity.
            if ( ( (String)cb_fxVar.getSelectedItem()).equals("Angle"))
            {
                entity = new Angle(1, 70.0);
            }
            else
            {
                entity = new Wavelength(1, 632.8);
            }
            //Format value in corresponding units
            int unit = cb_fxVarUnit.getSelectedIndex();
            // The nominal value is converted into the unit now selected and formatted with the
            // digit count the entity gives for that unit, so the field starts in the displayed
            // unit.
            double value = entity.getValue1(unit);
            int sdigit = entity.getSDigit(unit);
            String info = UtilsLeo.trimDoubleToString(value, sdigit);
            tf_fvValue.setText(info);
        }
    }

    //Unit of fixed cb_selectVar changed
    void onFixedUnitChanged(ItemEvent e)
    {}

    //Unit of cb_selectVar Changed
    void onVariableUnitChanged(ItemEvent e)
    {}

    //**********************AVAILABLE DATA MANAGEMENT**********************************
    //Add selected item to the list
    void addMeasuredParam(ActionEvent e)
    {
        // Copies the highlighted measurable name into Selected Data unless it is already there;
        // clearing selection makes the next error lookups and edits use current_meas_error, the
        // table of the spectrum being prepared.
        int index = lst_measdata.getSelectedIndex();
        if (index != -1)
        {
            String item = (String)lst_measdata.getSelectedValue();
            LordanoListModel datamodel = (LordanoListModel)lst_selectdata.getModel();
            if (!datamodel.containsRecord(item))
            {
                datamodel.addElement(item);
            }
            selection = false;
        }

        // The button is disabled even when nothing was highlighted, so the user has to press in
        // the list again to re-enable it.
        btn_addMeas.setEnabled(false);
    }

    //Remove selected item from the list
    void removeMeasuredParam(ActionEvent e)
    {
        int index = -1;
        // Removes the highlighted name from Selected Data only, then disables the button until the
        // next press in that list.
        if ( (index = lst_selectdata.getSelectedIndex()) != -1)
        {
            LordanoListModel datamodel = (LordanoListModel)lst_selectdata.getModel();
            datamodel.remove(index);
        }
        btn_removeMeas.setEnabled(false);
    }

    //********************Selected Params****************************
    void showSelectedDataError()
    {
        //Retrieve the error for the selected spectrum
        btn_removeMeas.setEnabled(true);
        // Called on every press in Selected Data, which is why it also enables the Remove button;
        // a press that highlights nothing returns here.
        String name = (String)lst_selectdata.getSelectedValue();
        if (name == null)
            return;
        String error = null;
        //current selectionTrue when user selects existing spectrum, i.e. its
        //spectra exists and list of its one/two ERROR pairs exists as well
        if (selection && lst_specs.getSelectedIndex() != -1)
        {
            //First get a Hashtable that stores pairs{parameter name,its error}
            //Second retrieve the error that corresponds to the parameter name
            //Third display that value in Error Textfield
            Hashtable table = (Hashtable)
                    meas_error.elementAt(lst_specs.getSelectedIndex());
            // If the stored table has no entry for this name, get returns null and the field is
            // cleared.
            error = (String)table.get(name);
            tf_error.setText(error);
        }
        else //no parameter selected or selected Active but no spectra
        {
            // In the pending-table branch, a missing entry leaves tf_error showing its previous
            // text.
            error = (String) current_meas_error.get(name);
            if(error != null)
                tf_error.setText(error);
            System.out.println("lstSelectdata_ItemStateChanged, current error null");
        }
        //Set % label according to selection
        String percent = ElliDerivConstants.getMatchingUnit(name);
        // The label shows the unit for this measured name, the same unit setRepeatability quotes
        // in its prompt.
        lbl_percent.setText(percent);
    }

    //************************CALCULATED PARAMETER MANAGEMENT*******************************
    //Add calculated param from avalable to calculated
    void addCalcParam(ActionEvent e)
    {
        int index = -1;
        // Opens the editor for the highlighted layer or substrate, then lists every film-stack
        // parameter flagged for calculation, not only those of the edited layer, skipping names
        // already listed.
        if ( (index = lst_avalParam.getSelectedIndex()) != -1)
        {
            //Here we launch film stack's layer or substrate
            //Dilog and allow proper inits
            //If this is substrate, dlg index will indicate that
            //Otherwise it points to index of proper film laSer
            String layerName = (String)lst_avalParam.getModel().getElementAt(index);
            int layerIndex = -1;
            if (layerName.startsWith("Substrate"))
            {
                layerIndex = -1;
            }
            else
            {
                //Parse the layer number out of the "Layer N:..." string
                String layer = layerName.substring(layerName.indexOf("r") + 2,
                        layerName.indexOf(":"));
                // Example: "Layer 12:N,K,d12" has its first r at position 4 and the colon at 8, so
                // substring(6, 8) gives "12" and layerIndex becomes 11.
                layerIndex = Integer.parseInt(layer) - 1;
            }
            editFilmLayer(layerIndex);
            //Add layer's parameters to calculated list
            Enumeration enumer = m_flmstk.parameters();
            LordanoListModel DLM =
                    (LordanoListModel)lst_calcParam.getModel();
            while (enumer.hasMoreElements())
            {
                Parameter parameter = (Parameter)enumer.nextElement();
                if (parameter.isCalculate())
                {
                    if (!DLM.containsRecord(parameter.getName()))
                    {
                        DLM.addElement(parameter.getName());
                    }
                }
            }
        }
        btn_addParam.setEnabled(false);
    }

    /**
     * Opens the substrate editor for a negative index, otherwise the layer editor for that index,
     * under a temporary centred frame that is disposed at the end.
     */
    void editFilmLayer(int indexEdit)
    {
        Frame frame = new Frame();
        frame.setSize(320, 320);
        UtilsLeo.centerFrame(frame);
        if (indexEdit < 0) //Substrate is selected. Edit substrate
        {
            MaterialCreator dialog = new MaterialCreator(frame,true);
            dialog.setMaterial(m_flmstk.getSubstrate());
            dialog.show();
            // The edited material is written back only if the dialog is still displayable after
            // show returns; an editor that disposed itself leaves the substrate unchanged.
            if (dialog != null && dialog.isDisplayable())
            {
                m_flmstk.setSubstrate(dialog.getMaterial());
                dialog.dispose();
            }
        }
        else
        {
            LayerCreator dialog = new LayerCreator(frame, true);
            dialog.setLayer(m_flmstk.getLayer(indexEdit));
            dialog.show();
            // Same rule for layers: changeLayer replaces the layer at indexEdit only while the
            // dialog is still displayable.
            if (dialog != null && dialog.isDisplayable())
            {
                Layer layer = dialog.getLayer();
                m_flmstk.changeLayer(indexEdit, layer);
                dialog.dispose();
            }
        }
        frame.dispose();
    }

    //Remove calculated param from calculated list.ALL the CONCERNED PARAMETERS
    //SHOULD BE closed for calculation
    void removeCalcParam(ActionEvent e)
    {
        int index = -1;
        if ( (index = lst_calcParam.getSelectedIndex()) != -1)
        {
            String param = (String)lst_calcParam.getModel().getElementAt(index);
            Parameter parameter = m_flmstk.getParameterByName(param, true);
            // Clearing the calculate flag keeps addCalcParam from listing the parameter again on
            // its next enumeration; the list entry is removed after that.
            parameter.setCalculate(false);
            ( (LordanoListModel)lst_calcParam.getModel()).remove(index);
        }
        btn_removeParam.setEnabled(false);
    }

    //Action performed upon selection of Range button
    void setVariableRange(ActionEvent e)
    {
        String[] message = null;
        // Takes min, max and point count for the highlighted calculated parameter and stores them
        // as m_varCalcParam; only one swept parameter exists, so an existing one is replaced only
        // after the user confirms.
        if (lst_calcParam.getSelectedIndex() == -1)
        {
            message = new String[3];
            message[0] = "NO Parameter is selected";
            message[1] = "Please select a parameter from the list";
            message[2] = "And repeat range setting";
            Handler.instance().popMessage(message, "Parameter is NOT selected", "error");
            return;
        }

        if (m_varCalcParam != null)
        {
            message = new String[4];
            message[0] = "You have Already Selected Variable Parameter:";
            message[1] = m_varCalcParam.getID();
            message[2] = "Only One Parameter can be Set Variable";
            message[3] = "Do you Want to OverWrite?";
            int resp = Handler.instance().popConfirmDialog(message,
                    "Overwrite Warning", "YES_NO", JOptionPane.ERROR_MESSAGE);
            // Any answer other than Yes, including closing the confirm box, keeps the current
            // swept parameter.
            if (resp != JOptionPane.YES_OPTION)
            {
                return;
            }
        }
        //Modal dialog for the range input
        Frame frame = new Frame();
        UtilsLeo.centerFrame(frame);
        InputRangeDialog dialog = new InputRangeDialog(frame);
        String name = (String)lst_calcParam.getSelectedValue();
        dialog.setName(name);
        //Number of digits used to format the nominal value, 2 by default
        int sDigit = 2;
        int optType = 0;
        // Names containing "@" use four digits and names ending in "Thickness" one; a name
        // matching both gets 1 because the Thickness test runs second.
        if (name.indexOf("@") != -1)
        {
            sDigit = 4;
        }
        if (name.endsWith("Thickness"))
        {
            sDigit = 1;
            optType = 0;
        }
        Parameter parameter = null;
        Enumeration enumer = m_flmstk.parameters();
        // Looks for the parameter with exactly this name; if none matches, no nominal value is
        // passed and parameter is left holding the last enumerated element, which is why the name
        // is compared again before the calculate flag is applied.
        while (enumer.hasMoreElements())
        {
            parameter = (Parameter)enumer.nextElement();
            if (!parameter.getName().equals(name))
            {
                continue;
            }
            //Change the form of nominal if this is N and K
            double value = parameter.getValue();
            // For N and K names the nominal is converted through OptCnst with type 3, and that
            // same type becomes the unit of the stored range; other names keep unit 0.
            if (name.indexOf("N@") != -1)
            {
                OptCnst optCnst = new OptCnst(0, value, 0.);
                optType = 3;
                value = optCnst.getValue1(optType);
            }
            else if (name.indexOf("K@") != -1)
            {
                OptCnst optCnst = new OptCnst(0, 0., value);
                optType = 3;
                value = optCnst.getValue2(optType);
            }
            dialog.setNominalVal(value, sDigit);
            dialog.setCalculate(parameter.isCalculate());
            break;
        }
        dialog.setVisible(true);
        // The range is applied only while the range dialog is still displayable. If parsing fails,
        // a message is shown and m_varCalcParam stays as it was.
        if (dialog != null && dialog.isDisplayable())
        {
            System.out.println("Name= " + name);
            //Inputs Variable data
            double max = 0.0;
            double min = 1.0;
            int points = 30;
            double minU;
            double maxU;
            try
            {
                minU = UtilsLeo.stringToDouble(dialog.getMinValue());
                maxU = UtilsLeo.stringToDouble(dialog.getMaxValue());
                points = Integer.parseInt(dialog.getNumPts());
                // Guarded by the name check so the calculate flag goes only to the parameter that
                // matched.
                if (parameter != null && parameter.getName().equals(name)) parameter.setCalculate(dialog.isCalculate());
            }
            catch (Exception error)
            {
                String[] msg = new String[2];
                msg[0] = "Your Input Data is Invalid";
                msg[1] = "Please Input Correct Values";
                Handler.instance().popMessage(msg, "Invalid Input", "error");
                dialog.dispose();
                frame.dispose();
                return;
            }
            //Create a corresponding parameter for a variable
            m_varCalcParam = new Variable(name);
            m_varCalcParam.setID(name);
            //Depending on variable  type PARTICULAR SET UNIT TYPE
            m_varCalcParam.setMinValue(minU, optType);
            m_varCalcParam.setMaxValue(maxU, optType);
            m_varCalcParam.numPoints = points;
            m_cat.info("Unit= " + optType);
            dialog.dispose();
        }
        // The temporary owner frame is freed whether or not a range was applied.
        dialog = null;
        frame.dispose();
    }

    //Set confidence level for a calculaion
    void chooseConfidenceLevel(ActionEvent e)
    {
        String[] m_info = {
                "Please Select the Confidence Level",
                "Of the Calculated Error",
                "From the Following List:"};
        // The current level index is preselected; cancelling returns null and keeps the stored
        // level.
        Integer Index = (Integer)SelectionOptionPane.showSingleIndexSelectionDialog(
                "Confidence Level Selection", m_info, Constants.Chi_CL_Label, m_specG.getConfIndex());
        if (Index == null)
        {
            return;
        }
        int index = Index.intValue();
        m_cat.debug("Selected index= " + index);
        m_specG.setConfIndex(index);
    }

    //Set noise distribution for random component
    void chooseNoiseType(ActionEvent e)
    {
        String[] msg = new String[4];
        msg[0] = "Please select a type of Noise distribution.";
        msg[1] = "'Mixed' type indicates the combination of random";
        msg[2] = "And systematic errors (you will be prompted to enter";
        msg[3] = "% of systematic error in the mix";
        // The current random type is preselected; cancelling returns null and keeps it.
        Integer Index = (Integer)SelectionOptionPane.showSingleIndexSelectionDialog(
                "Noise Distribution Selection",
                msg, RandomGenCreator.Label, m_specG.getRandomType());
        if (Index == null)
        {
            return;
        }
        int index = Index.intValue();
        m_cat.debug("Selected index= " + index);
        // The type is stored before any follow-up prompt, so cancelling a follow-up keeps the new
        // type with the earlier sub-settings.
        m_specG.setRandomType(index);
        // Types 2, 3 and 4 need extra input: a Cauchy cut-off, a systematic percentage plus its
        // random component, or a correlation plus its random component.
        if (index == 2)
        {
            inputCauchyCutOff();
        }
        if (index == 3)
        {
            inputSystematicPercent();
        }
        if (index == 4)
        {
            inputCorrelation();
        }
    }

    private void inputCorrelation()
    {
        // Asks for the correlation coefficient and then the random component of the correlated
        // noise; blank, cancelled or unparsable input keeps the last coefficient.
        double val = m_specG.getGeneratorCreator().getCorrelation();

        String[] msg = new String[4];
        msg[0] = "Please enter correlation coefficient";
        msg[1] = "Notice that 0.0<corr_coefficient<1.0";
        msg[2] = "Last used value is " + String.valueOf(val);
        msg[3] = "It will be used as default, unless you enter different value";
        String s = Handler.instance().popInputDialog(msg, "Input Correlation", "info");
        if (s != null && !s.equals(""))
        {
            try{
                double if_correlation = UtilsLeo.stringToDouble(s);
                m_specG.getGeneratorCreator().setCorrelation(if_correlation);
            }catch (NumberFormatException ex){
                //Keep the last used coefficient
            }
        }

        String[] m_info = {
                "Please select a type of ",
                "Random noise distribution"};
        // Cancelling this selection keeps the previous mix type; choosing 2 leads on to the Cauchy
        // cut-off prompt.
        Integer Index = (Integer)SelectionOptionPane.showSingleIndexSelectionDialog(
                "Noise Distribution Selection", m_info, RandomGenCreator.RandomLabel, m_specG.getMixType());
        if (Index == null)
        {
            return;
        }

        int num = Index.intValue();
        m_specG.setMixType(num);
        if (num == 2)
        {
            inputCauchyCutOff();
        }
    }

    private void inputCauchyCutOff()
    {
        // The current cut-off is offered as the default; blank, cancelled or unparsable input
        // leaves it unchanged.
        double val = m_specG.getGeneratorCreator().getCauchyCutOf();

        String[] msg = new String[4];
        msg[0] = "You have selected Cauchy Distribution";
        msg[1] = "This distribution has very long tails";
        msg[2] = "Please enter a cut-off value or leave ";
        msg[3] = "The default value of " + String.valueOf(val);
        String s = Handler.instance().popInputDialog(msg, "Input Cut-off value", "info");
        if (s != null && !s.equals(""))
        {
            try{
                double cutOff = UtilsLeo.stringToDouble(s);
                m_specG.setCauchyCutOf(cutOff);
            }catch (NumberFormatException ex){
                //Keep the current cut-off
            }
        }
    }

    private void inputSystematicPercent()
    {
        // Asks for the systematic share as an integer percentage and then for the random component
        // of the mixed noise.
        int val = m_specG.getGeneratorCreator().getSysPercent();

        String[] msg = new String[5];
        msg[0] = "You have selected a Mixed Noise";
        msg[1] = "Please enter % (integer) of the signal attributable to";
        msg[2] = "The systematic, periodic  noise component";
        msg[3] = "Or leave the default value of" + String.valueOf(val);
        msg[4] = "Please enter an INTEGER value";
        String s = Handler.instance().popInputDialog(msg, "Enter % of system noise component", "info");
        // Cancelled, blank or non-integer input takes the warning path and returns, so the random
        // component prompt is skipped.
        if (StringUtils.isNotBlank(s) && UtilsLeo.isIntegerString(s))
        {
            // isIntegerString has already accepted the text; a value that still fails parseInt
            // keeps the previous percentage, which is then stored again. For example, entering 25
            // stores 25.
            try{
                val = Integer.parseInt(s);
            }catch (NumberFormatException ex){
                //Keep the previous value
            }

            m_specG.getGeneratorCreator().setSysPercent(val);
        }
        else
        {
            String[] message = new String[3];
            message[0] = "Seelected value: " + s;
            message[1] = "Is not a valid integer number";
            message[2] = "Please try again";
            Handler.instance().popMessage(message, "Invalid number", "warning");
            return;
        }

        String[] m_info = new String[4];
        m_info[0] = "Please select a type of the random component";
        m_info[1] = "In the Mixed signal";

        // Cancelling keeps the previous mix type; choosing 2 leads on to the Cauchy cut-off
        // prompt.
        Integer Index = (Integer)SelectionOptionPane.showSingleIndexSelectionDialog(
                "Noise Distribution Selection", m_info, RandomGenCreator.RandomLabel, m_specG.getMixType());
        if (Index == null)
        {
            return;
        }
        int num = Index.intValue();
        m_specG.setMixType(num);
        if (num == 2)
        {
            inputCauchyCutOff();
        }
    }

    //Set repetability for a measured parameter
    void setRepeatability(ActionEvent e)
    {
        String[] msg = new String[3];
        //Get selected measured parameter name, determine its unit
        String name = (String)lst_selectdata.getSelectedValue();
        if (null == name)
        {
            msg[0] = "Please Select Measured Parameter First";
            msg[1] = "And Repeat Error Assignment";
            msg[2] = "";
            Handler.instance().popMessage(msg, "No Parameter Selected", "error");
            return;
        }
        // The prompt names the unit from ElliDerivConstants so the user enters the error in that
        // unit; the typed text is stored as is, not as a number.
        String unit = ElliDerivConstants.getMatchingUnit(name);
        msg[0] = "Please Set a Measurement ";
        msg[1] = "Error (Repeatability) for " + name;
        msg[2] = "in " + unit;
        String error = Handler.instance().popInputDialog(msg, "Measurements Repeatability", "info");
        //If error Value is realNum we reset current_measured error in currentHashtable

        if ( (error != null) && UtilsLeo.stringToDouble(error) != -1)
        {
            //current_meas_error is the Hashtable of {name, error} for the spectrum being prepared
            current_meas_error.put(name, error);
            //Make sure that actual errors hashtable is updated as well
            //If this is new spectra Hashtable is empty and should not be updated!
            int specIndex = lst_specs.getSelectedIndex();
            // Input for which stringToDouble gives -1 never reaches here. The viewed spectrum's
            // stored table is updated only while selection is true, a spectrum is highlighted and
            // its table already holds errors; otherwise only the pending table changes. Example:
            // viewing a spectrum with {Psi=0.02} and entering 0.05 for Psi updates both tables.
            Hashtable hashtable = selection && specIndex != -1 ? (Hashtable) meas_error.elementAt(specIndex) : null;
            if ( (hashtable != null) && (!hashtable.isEmpty()))
            {

                hashtable.put(name, error);
            }
            //Finally set successfully set error to tf_error Textfield
            tf_error.setText(error);
        }
    }

    //Action listener for buttons
    class ButtonAction
            implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Events from anything other than a button are ignored; the command is then compared
            // with each known string, and a command not listed does nothing.
            Object src = e.getSource();
            Object btn = null;
            if (! (src instanceof AbstractButton))
            {
                return;
            }
            btn = (AbstractButton)src;
            String action = ( (AbstractButton)btn).getActionCommand();
            if (action.equals("Estimate"))
            {
                startErrorEstimation(e);
            }
            else if (action.equals("Cancel"))
            {
                closeDialog(e);
            }
            else if (action.equals("AddSpec"))
            {
                addSpectrum(e);
            }
            else if (action.equals("removeSpec"))
            {
                removeSpectrum(e);
            }
            else if (action.equals("Add_meas"))
            {
                addMeasuredParam(e);
            }
            else if (action.equals("Remove"))
            {
                removeMeasuredParam(e);
            }
            else if (action.equals("Add_param"))
            {
                addCalcParam(e);
            }
            else if (action.equals("Remove_param"))
            {
                removeCalcParam(e);
            }
            else if (action.equals("Range"))
            {
                setVariableRange(e);
            }
            else if (action.equals("ConfLevel"))
            {
                chooseConfidenceLevel(e);
            }
            else if (action.equals("CalcMode"))
            {
                chooseNoiseType(e);
            }
            else if (action.equals("Error"))
            {
                setRepeatability(e);
            }
        }

    }

    //Combo box change notifier
    class SymItem
            implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            // Routes by source; a cb_present change only records render, which CalcRunner reads
            // when it shows results.
            Object object = e.getSource();
            if (object == cb_present)
            {
                render = (String)cb_present.getSelectedItem();
            }
            else if (object == cb_selectVar)
            {
                onVariableChanged(e);
            }
            else if (object == cb_fxVar)
            {
                onFixedVariableChanged(e);
            }
            else if (object == cb_fxVarUnit)
            {
                onFixedUnitChanged(e);
            }
            else if (object == cb_VarUnit)
            {
                onVariableUnitChanged(e);
            }
        }
    }

    //Mouse listener for GUI lists
    class MouseAction
            extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            // A press enables the Add or Remove button of the list it happened in, shows the error
            // for a Selected Data name, or shows a spectrum's details.
            Object src = e.getSource();
            if (src == lst_measdata)
            {
                btn_addMeas.setEnabled(true);
            }
            else if (src == lst_selectdata)
            {
                showSelectedDataError();
            }
            else if (src == lst_avalParam)
            {
                btn_addParam.setEnabled(true);
            }
            else if (src == lst_calcParam)
            {
                btn_removeParam.setEnabled(true);
            }
            else if (src == lst_specs)
            {
                showSpectrumDetails();
            }
        }

        //Responds only to clicks in spectra list
        public void mouseClicked(MouseEvent e)
        {
            // A click in the spectra list reaches showSpectrumDetails a second time after
            // mousePressed; the repeat performs the same reads and writes.
            Object src = e.getSource();
            if (src == lst_specs)
            {
                showSpectrumDetails();
            }
        }
    }

    //Custom container panel
    class VariablePanel
            extends JPanel
    {
        VariablePanel()
        {
            // Double-buffered panel whose constructor creates the spectral and fixed variable
            // controls; the dialog constructor depends on these fields existing before it attaches
            // listeners.
            super(true);
            layoutControls();
        }

        private void layoutControls()
        {
            // Grid: column 0 holds the film stack list across rows 0 to 3; columns 1 to 5 hold
            // labels in row 0 and spectral controls in row 1; columns 1 to 3 hold fixed-variable
            // labels in row 2 and their controls in row 3.
            GridBagLayout gbag = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            setLayout(gbag);
            //Add list of layers
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = 1;
            gbc.gridheight = 4;
            gbc.insets = new Insets(5, 5, 10, 5);
            // in and in2 differ only in the bottom inset, so labels placed with in2 sit directly
            // above controls placed with in.
            Insets in = new Insets(5, 5, 5, 5);
            Insets in2 = new Insets(5, 5, 0, 5);
            lst_currentFilmstack = new JList();
            JScrollPane treeView =
                    Handler.instance().createList(120, 120, lst_currentFilmstack, "Current Filmstack");
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbag.setConstraints(treeView, gbc);
            add(treeView);
            //Add Spectral cb_selectVar Label
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            JLabel lbl_SVariable = new JLabel("Variable");
            lbl_SVariable.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridheight = 1;
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.insets = in2;
            gbc.fill = GridBagConstraints.NONE;
            gbag.setConstraints(lbl_SVariable, gbc);
            add(lbl_SVariable);
            //Add cb_selectVar Combo Box
            String[] msg = new String[1];
            msg[0] = "Select spectral variable";
            cb_selectVar =
                    Handler.instance().createComboBox(120, 20, msg);
            // Same order as cb_fxVar, which addSpectrum relies on when comparing the two indices.
            cb_selectVar.addItem(variables[0]);
            cb_selectVar.addItem(variables[1]);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.insets = in;
            gbag.setConstraints(cb_selectVar, gbc);
            add(cb_selectVar);
            //Add Min label
            JLabel lbl_MinV = new JLabel("min");
            lbl_MinV.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.insets = in2;
            gbag.setConstraints(lbl_MinV, gbc);
            add(lbl_MinV);
            //Add Textfield
            msg[0] = "Low bound of the variable's range";
            tf_minVar =
                    Handler.instance().createTextField("", 60, 20, msg);
            gbc.gridx = 2;
            gbc.gridy = 1;
            gbc.insets = in;
            gbag.setConstraints(tf_minVar, gbc);
            add(tf_minVar);
            //Add Max Label
            JLabel lbl_MaxV = new JLabel("max");
            lbl_MaxV.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridx = 3;
            gbc.gridy = 0;
            gbc.insets = in2;
            gbag.setConstraints(lbl_MaxV, gbc);
            add(lbl_MaxV);
            //Add Textfield
            msg[0] = "High bound of the variable's range";
            tf_maxVar =
                    Handler.instance().createTextField("", 60, 20, msg);
            gbc.gridx = 3;
            gbc.gridy = 1;
            gbc.insets = in;
            gbag.setConstraints(tf_maxVar, gbc);
            add(tf_maxVar);
            //Add NumSteps Label
            JLabel lbl_steps = new JLabel("NumPoints");
            lbl_steps.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridx = 4;
            gbc.gridy = 0;
            gbc.insets = in2;
            gbag.setConstraints(lbl_steps, gbc);
            add(lbl_steps);
            //Add SteSize Textfield
            msg[0] = "Number of points in the data spectrum";
            tf_numSteps =
                    Handler.instance().createTextField("", 60, 20, msg);
            gbc.gridx = 4;
            gbc.gridy = 1;
            gbc.insets = in;
            gbag.setConstraints(tf_numSteps, gbc);
            add(tf_numSteps);
            //Add cb_selectVar Unit Label
            JLabel lbl_unit = new JLabel("Unit");
            lbl_unit.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridx = 5;
            gbc.gridy = 0;
            gbc.insets = in2;
            gbag.setConstraints(lbl_unit, gbc);
            add(lbl_unit);
            //Add cb_selectVar Unit List;
            msg[0] = "Unit of the spectral variable";
            // Filled with unit labels only by refreshVariableControls.
            cb_VarUnit =
                    Handler.instance().createComboBox(90, 20, msg);
            gbc.gridx = 5;
            gbc.gridy = 1;
            gbc.insets = in;
            gbag.setConstraints(cb_VarUnit, gbc);
            add(cb_VarUnit);
            //Add Fixed cb_selectVar Label
            Insets fixed_in = new Insets(10, 5, 0, 5);
            JLabel lbl_Fixed = new JLabel("Fixed Variable");
            lbl_Fixed.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.insets = fixed_in;
            gbc.anchor = GridBagConstraints.SOUTH;
            // weighty 1.0 and anchor SOUTH push the fixed-variable labels to the bottom of the
            // extra vertical space, just above their controls.
            gbc.weighty = 1.0;
            gbag.setConstraints(lbl_Fixed, gbc);
            add(lbl_Fixed);
            //cb_fxVar fixed cb_selectVar
            msg[0] = "Select fixed spectral parameter";
            cb_fxVar =
                    Handler.instance().createComboBox(120, 20, msg);
            cb_fxVar.addItem(variables[0]);
            cb_fxVar.addItem(variables[1]);
            gbc.gridx = 1;
            gbc.gridy = 3;
            gbc.insets = in;
            gbc.anchor = GridBagConstraints.CENTER;
            gbag.setConstraints(cb_fxVar, gbc);
            add(cb_fxVar);
            //Add value Label
            JLabel lbl_fixVal = new JLabel("Value");
            lbl_fixVal.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridx = 2;
            gbc.gridy = 2;
            gbc.insets = fixed_in;
            gbc.anchor = GridBagConstraints.SOUTH;
            gbag.setConstraints(lbl_fixVal, gbc);
            add(lbl_fixVal);
            //Add fixed cb_selectVar value
            msg[0] = "Value of the fixed spectral parameter";
            tf_fvValue =
                    Handler.instance().createTextField("", 60, 20, msg);
            gbc.gridx = 2;
            gbc.gridy = 3;
            gbc.insets = in;
            gbc.anchor = GridBagConstraints.CENTER;
            gbag.setConstraints(tf_fvValue, gbc);
            add(tf_fvValue);
            //Add Fixed cb_selectVar Unit Label
            JLabel lbl_Funit = new JLabel("Unit");
            lbl_Funit.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            gbc.gridx = 3;
            gbc.gridy = 2;
            gbc.insets = fixed_in;
            gbc.anchor = GridBagConstraints.SOUTH;
            gbag.setConstraints(lbl_Funit, gbc);
            add(lbl_Funit);
            //Add fixedcb_selectVar Unit
            msg[0] = "Select the unit of fixed parameter";
            cb_fxVarUnit =
                    Handler.instance().createComboBox(60, 20, msg);
            gbc.gridx = 3;
            gbc.gridy = 3;
            gbc.insets = in;
            gbc.anchor = GridBagConstraints.CENTER;
            gbag.setConstraints(cb_fxVarUnit, gbc);
            add(cb_fxVarUnit);
        }
    }

    /**
     * Runnable run on the thread started by startErrorEstimation; the trial count it holds is
     * passed to estimateMaxErrors.
     */
    public class CalcRunner
            implements Runnable
    {
        int trials = 1;

        public CalcRunner(int trials)
        {
            this.trials = trials;
        }

        /**
         * Two stages: the estimate, where a LordaNoException ends the run with a message, and the
         * display, where any exception is logged and reported through reportResultsProblem.
         */
        public void run()
        {
            try
            {
                // Uses m_varCalcParam and the spectra and noise settings already stored in
                // m_specG. Any LordaNoException ends the run with a message.
                m_specG.estimateMaxErrors(m_varCalcParam, trials);
            }
            catch (LordaNoException ex)
            {
                m_cat.error("Error estimation problem", ex);
                // Resets the cursor set by startErrorEstimation; this path runs on the worker
                // thread, not the event thread.
                setCursor(Cursor.getDefaultCursor());
                //Report failure
                String[] msg = new String[4];
                msg[0] = "Following Problem occur when calculating errors:";
                // getMsg and getInfo of the exception fill the two middle lines of the message.
                msg[1] = ex.getMsg();
                msg[2] = ex.getInfo();
                msg[3] = "Please correct the problem and try again";
                Handler.instance().popMessage(msg, "Problem calculating errors", "error");
                return;
            }
            try
            {
                //After calculation has finished show results as table or plot
                m_cat.debug("Calculation is completed, getting error spectrum");
                ErrorSpectrum errS = m_specG.getErrSpectrum();
                m_cat.debug("error spectrum isd retrieved");
                m_cat.debug("Rendering= " + render);
                long time = System.currentTimeMillis();
                // A new temporary frame owns the result dialog and is disposed once the dialog's
                // setVisible returns.
                Frame parent = new Frame();
                // render equal to "Table" gives the table dialog with the film stack and
                // wavelength list; any other value gives a plot of the same error spectrum.
                if (render.equals(presentation[0]))
                {
                    parent.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
                    parent.setSize(320, 320);
                    UtilsLeo.centerFrame(parent);
                    ErrorTableDialog dlg = new ErrorTableDialog(parent);
                    dlg.setTable(errS);
                    dlg.setFilmstack(m_flmstk);
                    dlg.setWavelengthsList(m_specG.getWavelengthsList());
                    dlg.setVisible(true);
                    dlg.dispose();
                    parent.dispose();
                }
                else
                {
                    ErrorPlotSource pSource = new ErrorPlotSource(errS);
                    UtilsLeo.centerFrame(parent);
                    PlotDialog pltDlg = new PlotDialog(parent);
                    pltDlg.setPlot(pSource, null);
                    pltDlg.setVisible(true);
                    pltDlg.dispose();
                    parent.dispose();

                    parent = null;
                    pltDlg = null;
                }
                // The calculated list is rebuilt on the Swing event thread from
                // m_specG.createParameters, replacing all previous entries, and the default cursor
                // is restored there; a failure is reported like a display failure.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Vector parameters = m_specG.createParameters();
                            LordanoListModel model =
                                    (LordanoListModel)lst_calcParam.getModel();
                            model.clear();
                            for (int k = 0; k < parameters.size(); k++)
                            {
                                Parameter parameter = (Parameter) parameters.elementAt(k);
                                model.addElement(parameter.getName());
                            }
                            setCursor(Cursor.getDefaultCursor());
                        }
                        catch (Exception ex)
                        {
                            m_cat.error("", ex);
                            reportResultsProblem();
                        }
                    }
                });
            }
            catch (Exception e)
            {
                m_cat.error("", e);
                reportResultsProblem();
            }
        }

        /**
         * Posts the cursor reset and the message to the event thread, so both run there even when
         * called from the worker thread.
         */
        private void reportResultsProblem()
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setCursor(Cursor.getDefaultCursor());
                    Handler.instance().popMessage(new String[] {"Problem showing error estimation results",
                                                  "Please try again"},
                            "Problem showing results", "error");
                }
            });
        }
    }
}
