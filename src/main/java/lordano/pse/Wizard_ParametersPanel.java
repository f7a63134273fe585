/*
 * Shows a two-part Swing panel for choosing and ranging the film-stack parameters that will vary.
 * The upper part lists the current film stack next to the parameters marked as variable. The lower
 * part edits the range of whichever variable parameter is selected. Pressing a film-stack entry
 * enables Add; Add or a double-click opens a layer or substrate editor and writes the result back
 * into the FilmStack. Clicking a variable parameter fills the lower fields, and Set Parameter or
 * Remove changes the controller's result conditions. All shared state lives in the PseWizardCntl
 * singleton, and each change ends with a call to updateFilmstackParameters.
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
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.ui.dialog.LayerCreator;
import lordano.ui.dialog.MaterialCreator;
import lordano.utils.Constants;
import lordano.utils.FilmstackListModel;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.UtilsLeo;

/**
 * Raw JList and DefaultListModel types are used throughout, so raw-type and unchecked warnings are
 * silenced for the whole class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Wizard_ParametersPanel extends JPanel
{
  // Only editSelectedLayer uses this logger, to log the selected index and the layer number worked
  // out from it.
  static Category logger = Category.getInstance(Wizard_ParametersPanel.class.getName());
  // The shared button colour and the font on the next line are read once, at construction, and
  // applied to the Add, Remove and Set Parameter buttons.
  private Color  button_clr = Handler.instance().getButtonBackground();
  private Font   button_fnt = Constants.buttons_font;
  private String icons_dir = Constants.icons_directory;
  private Font title_fnt = Constants.title_font;
  private Font list_fnt  = Constants.list_font;
  // This singleton controller is the single source of the film stack, the film-stack list model
  // and the result conditions that the handlers below read and change.
  private PseWizardCntl m_control = PseWizardCntl.instance();

  public Wizard_ParametersPanel()
  {
    // initComponents must run first because it creates every component field; until then those
    // fields are null.
    initComponents();
  initData();
  

  }
  
  public void initData()
  {  }

  // All component fields are created in initComponents, and the event handlers reach the lists and
  // text fields through them.
  private JPanel p_currentFilmstack;
  private JTextField tf_bottomMax;
  private JScrollPane sp_variableParameters;
  private JTextField tf_bottomMin;
  private JLabel lbl_bottomMin;
  private JLabel lbl_bottomUnit;
  private JPanel p_paramBottomPanel;
  private JButton btn_bottomParameter;
  private JPanel p_paramUpperPanel;
  private JLabel lbl_bottomMax;
  private JButton btn_add;
  private JPanel p_paramButtons;
  private JScrollPane sp_currentFilmstack;
  private JTextField tf_bottomParameter;
  private JLabel lbl_currentFilmstack;
  private JPanel p_variableParameters;
  private JList lst_variableParameters;
  private JLabel lbl_bottomParameter;
  private JLabel lbl_variableParameters;
  private JLabel lbl_bottomNumPts;
  private JButton btn_remove;
  private JList lst_currentFilmstack;
  private JTextField tf_bottomNumPts;
  // Builds the layout with two GridBagLayouts. The upper panel has three columns: film stack at
  // gridx 0, buttons at 1 and variable parameters at 2. The lower panel puts labels in row 0,
  // fields in row 1 and the Set Parameter button in row 2. Listeners are attached here, so the
  // handlers are live as soon as the constructor returns.
  private void initComponents()
  {
    p_paramUpperPanel = new JPanel();
    p_currentFilmstack = new JPanel();
    lbl_currentFilmstack = new JLabel();
    sp_currentFilmstack = new JScrollPane();
    lst_currentFilmstack = new JList();
    p_paramButtons = new JPanel();
    btn_add = new JButton();
    btn_remove = new JButton();
    p_variableParameters = new JPanel();
    lbl_variableParameters = new JLabel();
    sp_variableParameters = new JScrollPane();
    lst_variableParameters = new JList();
    p_paramBottomPanel = new JPanel();
    lbl_bottomParameter = new JLabel();
    lbl_bottomMin = new JLabel();
    lbl_bottomMax = new JLabel();
    lbl_bottomNumPts = new JLabel();
    tf_bottomParameter = new JTextField();
    tf_bottomMin = new JTextField();
    tf_bottomMax = new JTextField();
    tf_bottomNumPts = new JTextField();
    lbl_bottomUnit = new JLabel();
    btn_bottomParameter = new JButton();

    setLayout(new GridBagLayout());

    setBorder(new TitledBorder(null, "Selection and Setting of Parameters", TitledBorder.CENTER, TitledBorder.ABOVE_TOP));
    setMinimumSize(new Dimension(600, 300));
    setPreferredSize(new Dimension(750, 400));
    p_paramUpperPanel.setLayout(new GridBagLayout());

    p_paramUpperPanel.setBorder(new TitledBorder("Parameters Selection"));
    p_paramUpperPanel.setMinimumSize(new Dimension(600, 240));
    p_paramUpperPanel.setPreferredSize(new Dimension(740, 240));
    p_currentFilmstack.setLayout(new GridBagLayout());

    p_currentFilmstack.setMinimumSize(new Dimension(160, 160));
    p_currentFilmstack.setPreferredSize(new Dimension(160, 180));
    lbl_currentFilmstack.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_currentFilmstack.setText("Current Filmstack");
    lbl_currentFilmstack.setMaximumSize(new Dimension(130, 20));
    lbl_currentFilmstack.setMinimumSize(new Dimension(130, 20));
    lbl_currentFilmstack.setPreferredSize(new Dimension(130, 20));
     // One constraints variable is reused for every add; GridBagLayout copies the constraints when
     // a component is added, so changing the object afterwards does not affect components already
     // placed.
     GridBagConstraints gridBagConstraints;
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new Insets(5, 10, 5, 10);
    p_currentFilmstack.add(lbl_currentFilmstack, gridBagConstraints);

    sp_currentFilmstack.setMinimumSize(new Dimension(120, 120));
    sp_currentFilmstack.setPreferredSize(new Dimension(120, 145));
    // The film-stack list shares the controller's model, and editSelectedLayer casts it to
    // DefaultListModel, so the controller must supply a DefaultListModel here.
    lst_currentFilmstack.setModel(m_control.getFilmstackListModel());
    // A press only enables Add, while a double-click (clickCount 2) opens the editor straight
    // away.
    lst_currentFilmstack.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        onCurrentFilmstackClicked(e);
      }
      public void mousePressed(MouseEvent e) {onCurrentFilmstackPressed(e);}
    });
    sp_currentFilmstack.setViewportView(lst_currentFilmstack);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new Insets(0, 10, 5, 10);

    p_currentFilmstack.add(sp_currentFilmstack, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.insets = new Insets(5, 10, 5, 5);
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    p_paramUpperPanel.add(p_currentFilmstack, gridBagConstraints);

    p_paramButtons.setLayout(new GridBagLayout());

    p_paramButtons.setMinimumSize(new Dimension(160, 160));
    p_paramButtons.setPreferredSize(new Dimension(160, 180));
    btn_add.setText("Add>>");
     // Add stays disabled until an entry in the film-stack list is pressed
     // (onCurrentFilmstackPressed).
     btn_add.setEnabled(false);
    btn_add.setBackground(button_clr);
    btn_add.setFont(button_fnt);
    btn_add.setMaximumSize(new Dimension(110, 26));
    btn_add.setMinimumSize(new Dimension(110, 26));
    btn_add.setPreferredSize(new Dimension(110, 26));
    btn_add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onAddClicked(e);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new Insets(40, 50, 5, 40);
    p_paramButtons.add(btn_add, gridBagConstraints);

    btn_remove.setText("<< Remove");
    // Remove stays disabled until a variable parameter is clicked (onVariableParameterClicked).
    btn_remove.setEnabled(false);
    btn_remove.setBackground(button_clr);
    btn_remove.setFont(button_fnt);
    btn_remove.setMaximumSize(new Dimension(110, 26));
    btn_remove.setMinimumSize(new Dimension(110, 26));
    btn_remove.setPreferredSize(new Dimension(110, 26));
    btn_remove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onRemoveClicked(e);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new Insets(20, 50, 54, 40);
    p_paramButtons.add(btn_remove, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.insets = new Insets(2, 30, 5, 5);
    p_paramUpperPanel.add(p_paramButtons, gridBagConstraints);

    p_variableParameters.setLayout(new GridBagLayout());

    p_variableParameters.setMinimumSize(new Dimension(160, 160));
    p_variableParameters.setPreferredSize(new Dimension(160, 180));
    lbl_variableParameters.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_variableParameters.setText("Variable Parameters");
    lbl_variableParameters.setMaximumSize(new Dimension(130, 20));
    lbl_variableParameters.setMinimumSize(new Dimension(130, 20));
    lbl_variableParameters.setPreferredSize(new Dimension(130, 20));
    // This object is not recreated, so its fill of VERTICAL and anchor of CENTER carry over from
    // the buttons-column constraints; only the fields assigned here change.
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.insets = new Insets(5, 10, 5, 10);

    p_variableParameters.add(lbl_variableParameters, gridBagConstraints);

    sp_variableParameters.setMinimumSize(new Dimension(120, 120));
    sp_variableParameters.setPreferredSize(new Dimension(120, 145));
    sp_variableParameters.setMaximumSize(new Dimension(120, 145));
    // The variable-parameter list gets its own FilmstackListModel over the controller's film stack
    // in DISPLAYED mode. It is given the result conditions and is also registered with the
    // controller, so both sides work with this same model instance.
    FilmstackListModel model = new FilmstackListModel(m_control.getFilmstack(),
                                                      FilmstackListModel.DISPLAYED);
    lst_variableParameters.setModel(model);
    model.setResultConditions(m_control.getResultConditions());
    m_control.setDisplayListModel(model);
    // onRemoveClicked casts the selected value to JLabel, so this model's elements are expected to
    // be JLabels, which this renderer then draws.
    lst_variableParameters.setCellRenderer(new LabelListCellRenderer());
    lst_variableParameters.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {onVariableParameterClicked(e);
      }
    });
    sp_variableParameters.setViewportView(lst_variableParameters);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    // The REMAINDER gridheight makes this scroll pane the last cell in its column.
    gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints.insets = new Insets(0, 10, 5, 10);
    p_variableParameters.add(sp_variableParameters, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.insets = new Insets(5, 25, 5, 10);
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    p_paramUpperPanel.add(p_variableParameters, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.gridheight = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints.weightx = 1.0;
    // With weighty 3.0 here and 1.0 on the lower panel, extra vertical space is split 3:1, so the
    // upper panel takes three quarters of it.
    gridBagConstraints.weighty = 3.0;
    add(p_paramUpperPanel, gridBagConstraints);

    p_paramBottomPanel.setLayout(new GridBagLayout());

    p_paramBottomPanel.setBorder(new TitledBorder("Setting Of Filmstack's Variable Parameter"));
    p_paramBottomPanel.setMinimumSize(new Dimension(600, 180));
    p_paramBottomPanel.setPreferredSize(new Dimension(750, 180));
    lbl_bottomParameter.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_bottomParameter.setText("Parameter");
    lbl_bottomParameter.setMaximumSize(new Dimension(90, 20));
    lbl_bottomParameter.setMinimumSize(new Dimension(90, 20));
    lbl_bottomParameter.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(10, 50, 0, 0);
    p_paramBottomPanel.add(lbl_bottomParameter, gridBagConstraints);

    lbl_bottomMin.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_bottomMin.setText("Min. Value");
    lbl_bottomMin.setMaximumSize(new Dimension(90, 20));
    lbl_bottomMin.setMinimumSize(new Dimension(90, 20));
    lbl_bottomMin.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(10, 60, 5, 5);
    p_paramBottomPanel.add(lbl_bottomMin, gridBagConstraints);
    lbl_bottomMax.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_bottomMax.setText("Max. Value");
    lbl_bottomMax.setMaximumSize(new Dimension(90, 20));
    lbl_bottomMax.setMinimumSize(new Dimension(90, 20));
    lbl_bottomMax.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(10, 40, 5, 5);
    p_paramBottomPanel.add(lbl_bottomMax, gridBagConstraints);

    lbl_bottomNumPts.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_bottomNumPts.setText("Num. Points");
    lbl_bottomNumPts.setMaximumSize(new Dimension(90, 20));
    lbl_bottomNumPts.setMinimumSize(new Dimension(90, 20));
    lbl_bottomNumPts.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(10, 40, 5, 5);
    p_paramBottomPanel.add(lbl_bottomNumPts, gridBagConstraints);

    tf_bottomParameter.setMaximumSize(new Dimension(120, 20));
    tf_bottomParameter.setMinimumSize(new Dimension(120, 20));
    tf_bottomParameter.setPreferredSize(new Dimension(120, 20));
    // The parameter name field is read-only and is filled only by onVariableParameterClicked; Set
    // Parameter takes the name from the list selection, not from this field.
    tf_bottomParameter.setEditable(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new Insets(10, 50, 20, 10);
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    p_paramBottomPanel.add(tf_bottomParameter, gridBagConstraints);

    tf_bottomMin.setMaximumSize(new Dimension(90, 20));
    tf_bottomMin.setMinimumSize(new Dimension(90, 20));
    tf_bottomMin.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new Insets(10, 60, 20, 5);
    p_paramBottomPanel.add(tf_bottomMin, gridBagConstraints);

    tf_bottomMax.setMaximumSize(new Dimension(90, 20));
    tf_bottomMax.setMinimumSize(new Dimension(90, 20));
    tf_bottomMax.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new Insets(10, 40, 20, 5);
    p_paramBottomPanel.add(tf_bottomMax, gridBagConstraints);
    tf_bottomNumPts.setMaximumSize(new Dimension(90, 20));
    tf_bottomNumPts.setMinimumSize(new Dimension(90, 20));
    tf_bottomNumPts.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.insets = new Insets(10, 40, 20, 5);
    p_paramBottomPanel.add(tf_bottomNumPts, gridBagConstraints);

    lbl_bottomUnit.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_bottomUnit.setText("Unit");
    lbl_bottomUnit.setMaximumSize(new Dimension(90, 20));
    lbl_bottomUnit.setMinimumSize(new Dimension(90, 20));
    lbl_bottomUnit.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(10, 5, 20, 10);
    p_paramBottomPanel.add(lbl_bottomUnit, gridBagConstraints);

    btn_bottomParameter.setText("Set Parameter");
    btn_bottomParameter.setBackground(button_clr);
    btn_bottomParameter.setFont(button_fnt);
    // The button icon is loaded through Handler by file name.
    btn_bottomParameter.setIcon(Handler.instance().getImage("cache.gif"));
    btn_bottomParameter.setMaximumSize(new Dimension(140, 26));
    btn_bottomParameter.setMinimumSize(new Dimension(140, 26));
    btn_bottomParameter.setPreferredSize(new Dimension(140, 26));
    btn_bottomParameter.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onSetParameterClicked(e);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints.insets = new Insets(10, 50, 10, 10);
    p_paramBottomPanel.add(btn_bottomParameter, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    // The REMAINDER gridheight makes the bottom panel the last row of the panel.
    gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    add(p_paramBottomPanel, gridBagConstraints);

  }
  // Needs a selected variable parameter, otherwise it shows an error and returns. It builds a new
  // Variable named after the parameter and fills its min, max and point count from the text
  // fields. A parse failure shows an error and adds nothing. On success the Variable is added to
  // the result conditions and the film-stack parameters are refreshed.
  private void onSetParameterClicked(ActionEvent e)
  {
    int selectedIndex;
    if ( (selectedIndex = lst_variableParameters.getSelectedIndex()) < 0)
    {
      Handler.instance().popMessage(new String[]
                                    {
                                    "Please select variable parameter",
                                    "You would like to set",
                                    "And repeat parameter  setting again"
      },
                                    "Parameter NOT selected", "error");
      return;
    }
    FilmstackListModel displayModel =
        (FilmstackListModel) lst_variableParameters.getModel();

    Parameter parameter = displayModel.getParameter(selectedIndex);
    String parmName = parameter.getName();
    Variable var = new Variable(parmName);
    try
    {
      double min = UtilsLeo.stringToDouble(tf_bottomMin.getText());
      double max = UtilsLeo.stringToDouble(tf_bottomMax.getText());
      // parseInt throws NumberFormatException on an empty field, so after clicking a parameter
      // that has no Variable yet (max and point count blank), the user must type both before Set
      // Parameter succeeds.
      var.numPoints = Integer.parseInt(tf_bottomNumPts.getText());
      int unit = parameter.getUnit();

      int index = -1;
      // Because && short-circuits, index ends up holding the position of "N@" if present,
      // otherwise the position of "K@"; both -1 means a plain parameter. For example, "K@633"
      // gives N@ -1, then index 0, and takes the else branch.
      if ((index = parmName.indexOf("N@")) == -1 &&
          (index = parmName.indexOf("K@")) == -1)
      {
        // Plain parameters store their bounds in the parameter's own unit, with no paired value.
        var.setMinValue(min, unit);
        var.setMaxValue(max, unit);
      }
      else
      { //n@wavelength, k@wavelength
        //get pairparm and its normvalue
        String pairParmName = null;
        // The two-character marker at index is swapped to build the partner's name, for example
        // "N@633" becomes "K@633" and "K@633" becomes "N@633"; the branch tests N@ first, matching
        // the search order above.
        String normalParmName = new String(parmName);
        StringBuffer buffer = new StringBuffer(normalParmName);

        if (normalParmName.indexOf("N@") != -1) //change to K@
          pairParmName = buffer.replace(index, index + 2, "K@").toString();
        else //change to N@
          pairParmName = buffer.replace(index, index + 2, "N@").toString();
        // The partner parameter is looked up by name in the controller's film stack, and its
        // current value is passed alongside each bound to setMinValue and setMaxValue.
        Parameter normPairParameter = m_control.getFilmstack().
            getParameterByName(pairParmName, true);

        var.setMinValue(min, normPairParameter.getValue(), unit);
        var.setMaxValue(max, normPairParameter.getValue(), unit);
      }
    } catch (NumberFormatException ex)
    {
      Handler.instance().popMessage(new String[]
                                    {
                                    "Some value you entered are invalid",
                                    "Please correct and try again"},
                                    "Some values are NOT valid", "error");
      return;
    }

    // The Variable is only stored after every field has parsed, so a bad entry leaves the result
    // conditions unchanged.
    m_control.getResultConditions().addVariable(var);
    m_control.updateFilmstackParameters();
  }

  // Fills the lower fields for the clicked variable parameter and enables Remove. If the result
  // conditions hold no Variable of that name, min is prefilled with the parameter's current signed
  // value in its unit, and max and point count are cleared. Otherwise all three fields and the
  // unit label come from the stored Variable.
  private void onVariableParameterClicked(MouseEvent e)
  {
    int selectedIndex;
    // A click on empty space in the list can leave no selection (-1), and then nothing changes.
    if ( (selectedIndex = lst_variableParameters.getSelectedIndex()) < 0)
      return;
    btn_remove.setEnabled(true);
    FilmstackListModel displayModel =
        (FilmstackListModel) lst_variableParameters.getModel();
    Parameter parameter = displayModel.getParameter(selectedIndex);
    Variable var = m_control.getResultConditions().getVariable(parameter.
        getName());

    tf_bottomParameter.setText(parameter.getName());
    if (var == null)
    {
      tf_bottomMin.setText(String.valueOf(parameter.getSignValueWithUnit()));
      tf_bottomMax.setText("");
      tf_bottomNumPts.setText("");
      lbl_bottomUnit.setText(parameter.getUnitLabel());
    }
    else
    {
      tf_bottomMin.setText(var.getMinSignValue());
      tf_bottomMax.setText(var.getMaxSignValue());
      tf_bottomNumPts.setText(String.valueOf(var.numPoints));
      lbl_bottomUnit.setText(var.getLabel());
    }
  }

  // Removes the selected parameter's Variable from the result conditions, using the JLabel text of
  // the selected list element as the name. It marks the parameter as not displayed, refreshes
  // through the controller and clears the lower fields. With nothing selected it returns and does
  // nothing.
  private void onRemoveClicked(ActionEvent e)
  {
    int selectedIndex;
    if ( (selectedIndex = lst_variableParameters.getSelectedIndex()) < 0)
      return;

    String parmName = ( (JLabel) lst_variableParameters.getSelectedValue()).
        getText();
    m_control.getResultConditions().removeVariable(parmName);
    FilmstackListModel displayModel =
        (FilmstackListModel) lst_variableParameters.getModel();

    // The parameter is fetched by index before updateFilmstackParameters runs, because the refresh
    // may change what this list shows.
    displayModel.getParameter(selectedIndex).setDisplayed(false);
    m_control.updateFilmstackParameters();
    tf_bottomParameter.setText("");
    tf_bottomMin.setText("");
    lbl_bottomUnit.setText("");
    tf_bottomMax.setText("");
    tf_bottomNumPts.setText("");
  }
   // The Add button and a double-click on the film-stack list both lead to the same editor.
   private void onAddClicked(ActionEvent e) { editSelectedLayer(); }
  private void onCurrentFilmstackClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
       editSelectedLayer();
    }
  }

  // Enabling happens on press, so Add becomes usable as soon as a list entry is pressed;
  // editSelectedLayer still returns early if no entry ends up selected.
  private void onCurrentFilmstackPressed(MouseEvent e) { btn_add.setEnabled(true); }

  /** when user double clicks (or uses Add btn) on a List Item to edit a Layer
      or the substrate (the last item).
   */
  private void editSelectedLayer() {
    // Index -1 means no entry is selected, so neither editor opens and nothing is refreshed.
    int selectedIndex = lst_currentFilmstack.getSelectedIndex();
    if (selectedIndex == -1) return; // no selection
    int size = ( (DefaultListModel) lst_currentFilmstack.getModel()).getSize();
    // The last list entry is treated as the substrate; every entry above it is a layer.
    int substrateIndex = size - 1;
    FilmStack fs = m_control.getFilmstack();

    if (selectedIndex == substrateIndex) {
       //substrate
      JFrame materOwner = new JFrame();
      MaterialCreator materCreator = new MaterialCreator(materOwner, true);
      materCreator.setMaterial(fs.getSubstrate());
      // The material is read right after show() returns, so this relies on show() blocking until
      // the editor closes.
      materCreator.show();
      fs.setSubstrate(materCreator.getMaterial());
      materOwner.dispose();
    }
    else { //a layer
      // The value printed as "size" is actually substrateIndex, that is size minus one.
      logger.debug("size= " + substrateIndex +" selected index= " + selectedIndex +
                   "layer # " + (substrateIndex - (selectedIndex + 1)));
      JFrame layerOwner = new JFrame();
      LayerCreator edit_creator = new LayerCreator(layerOwner, true);
      // The list shows layers in reverse of FilmStack order. Layer number = size - 2 -
      // selectedIndex. With size 4 (three layers plus substrate), entry 0 maps to layer 2 and
      // entry 2 maps to layer 0.
      int layer_number = (size - 1) - (selectedIndex + 1);
      edit_creator.setLayer(fs.getLayer(layer_number));
      edit_creator.show();
      // Whatever the editor returns replaces the layer at the same number.
      fs.changeLayer(layer_number, edit_creator.getLayer());
      layerOwner.dispose();
    }

    // The refresh runs after either branch, so changes to a layer or the substrate reach the
    // controller's parameter views.
    m_control.updateFilmstackParameters();
  }


 }
