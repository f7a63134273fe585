/*
 * Builds a Swing panel for measurement settings and converts them to and from a JDOM
 * "mes_conditions" element. The settings are the channel, a fixed or variable integration time
 * with an optional maximum, average and repeat counts, resolution, boxcar width and calibration
 * type. The constructor runs buildLayout once, which creates every field the other methods read.
 * validateInput marks each numeric field valid or invalid; getProperties writes the field texts to
 * child elements named by the public constants; setProperties reads them back. The Fixed/Variable
 * radio buttons share state with the max-integration field: its editability follows the selected
 * button, and validation and serialization both depend on that choice.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class MesConditionsPanel
  extends JPanel
{
  /**
   * Element names shared by getProperties and setProperties; renaming one means previously written
   * elements are no longer read back into the panel.
   */
  public static final String INTEGRATION_TIME = "integration_time";
  public static final String MAX_INTEGRATION_TIME = "max_integration_time";
  public static final String IS_INTEGRATION_VARIABLE = "variable_integration";
  public static final String NUMBER_INTERNAL_AVERAGES = "number_averages";
  public static final String NUMBER_REPEAT_MES = "repeat_measurement";
  public static final String NUMBER_REPEAT_RECIPE = "recipe_repeat";
  public static final String PIXEL_BINNING = "pixel_group";
  public static final String BOXCAR_PIXEL_AVERAGE = "boxcar_pixel_average";
  public static final String CALIBRATION_STRATEGY = "calibration_strategy";
  /**
   * Items of the calibration combo box; setProperties selects by exact string, so a stored
   * strategy must equal one of these entries to be restored.
   */
  public static final String [] Calibration_Options = {"Static", "Dynamic"};
  public static final String CHANNEL_NUMBER="channel";
  /**
   * Input components are created in buildLayout and then read or written by the validation and
   * property methods, so those methods need the constructor to have run first.
   */
  JTextField tf_integTime;
  JTextField tf_maxIntegTime;
  JComboBox cb_channel;
  ButtonGroup btnGroup;
  JTextField tf_numAverages;
  JTextField tf_numMeas;
  JTextField tf_numRepeat;
  JTextField tf_resolution;
  JTextField tf_boxcarPixels;
  JComboBox cb_calibration;

  private Category m_cat = Category.getInstance(
    "lordano.ui.dialog.MesConditionsPanel");
  /**
   * Constructs the measurement conditions panel.
   */
  public MesConditionsPanel()
  {
    // JPanel(true) makes the panel double-buffered.
    super(true);

    buildLayout();
  }

  /**
   * Creates and lays out all input components of the panel.
   */
  private void buildLayout()
  {
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = null;
    setLayout(gbl);

    // One constraints object is reused for every component; GridBagLayout.setConstraints stores a
    // copy, so changing gbc afterwards does not move components already added.
    gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                 GridBagConstraints.WEST,
                                 GridBagConstraints.BOTH,
                                 new Insets(5, 5, 5, 5),
                                 0, 0);

    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    JLabel lbChannel=new JLabel("Measurement Channel:");
    lbChannel.setPreferredSize(new Dimension(150,20));
    gbl.setConstraints(lbChannel, gbc);
    add(lbChannel);
    
    gbc.gridwidth = 1;
    gbc.gridx = 1;
    // The combo box built by Handler is given a new model at once: the eight channel numbers "0"
    // to "7".
    cb_channel=Handler.instance().createComboBox(50, 25, new String[]{"Selected Measurement Channel"});
    String [] items=new String[]{"0","1","2","3","4","5","6","7"};
    cb_channel.setModel(new DefaultComboBoxModel(items));
    // Selecting index 0 means a channel is selected from the start.
    cb_channel.setSelectedIndex(0);
    gbl.setConstraints(cb_channel, gbc);
    add(cb_channel);
    
    // The integration sub-panel spans three columns and rows 1 and 2, so the single-row entries
    // below start at gridy 3.
    gbc.gridx = 0;
    gbc.gridwidth = 3;

    gbc.gridy = 1;
    gbc.gridheight = 2;
    JPanel intergrationPanel = new JPanel();
    intergrationPanel.setBorder(Constants.getBorder(Constants.TITLE_BORDER,
      "Integration Time"));
    GridBagLayout gbl_inte = new GridBagLayout();
    intergrationPanel.setLayout(gbl_inte);

    tf_integTime = Handler.instance().createTextField("", 50, 20,
      new String[] {"Integration time for one measurement"});
    tf_maxIntegTime = Handler.instance().createTextField("", 50, 20,
      new String[] {"Max Integration time for one measurement"});

    JRadioButton rbFixed = new JRadioButton("Fixed");
    rbFixed.setPreferredSize(new Dimension(50, 20));
    rbFixed.setActionCommand("fixed");
    // Choosing Fixed clears and locks the max field, so a previous maximum is discarded and, while
    // locked, is neither validated nor written out.
    rbFixed.addActionListener(new ActionListener()
    {

      public void actionPerformed(ActionEvent ae)
      {
         tf_maxIntegTime.setText("");
         tf_maxIntegTime.setEditable(false);
      }

    });
    JRadioButton rbVariable = new JRadioButton("Variable");
    rbVariable.setActionCommand("variable");
    rbVariable.setPreferredSize(new Dimension(60, 20));
    rbVariable.addActionListener(new ActionListener()
    {

      // Choosing Variable only unlocks the max field; it does not restore any earlier text.
      public void actionPerformed(ActionEvent ae)
      {
        tf_maxIntegTime.setEditable(true);
      }

    });
    // setSelected does not fire action listeners, so the Fixed default is matched by locking the
    // max field explicitly.
    rbFixed.setSelected(true);
    tf_maxIntegTime.setEditable(false); //default

    /* Add the button into a group */
    btnGroup = new ButtonGroup();
    // The group keeps exactly one of the two buttons selected; getProperties and setProperties
    // find them again through it by action command, because the buttons are local to this method.
    btnGroup.add(rbFixed);
    btnGroup.add(rbVariable);

    // Inner grid: column 0 holds the radio buttons, column 1 the "Max" label (row 1 only), column
    // 2 the text fields and column 3 the "msec" units.
    GridBagConstraints gbc_1 = new GridBagConstraints(0, 0, 1, 1, 0, 0,
      GridBagConstraints.WEST,
      GridBagConstraints.BOTH,
      new Insets(5, 5, 5, 5),
      0, 0);
    gbc_1.anchor = GridBagConstraints.WEST;
    gbc_1.weightx = 2;

    gbl_inte.setConstraints(rbFixed, gbc_1);
    intergrationPanel.add(rbFixed);
    gbc_1.gridx = 2;
    gbl_inte.setConstraints(tf_integTime, gbc_1);
    intergrationPanel.add(tf_integTime);
    JLabel lb = new JLabel("msec");
    lb.setPreferredSize(new Dimension(30, 20));
    gbc_1.gridx = 3;
    gbl_inte.setConstraints(lb, gbc_1);
    intergrationPanel.add(lb);

    gbc_1.gridx = 0;
    gbc_1.gridy = 1;
    gbc_1.anchor = GridBagConstraints.WEST;
    gbl_inte.setConstraints(rbVariable, gbc_1);
    intergrationPanel.add(rbVariable);

    lb = new JLabel("Max");
    lb.setPreferredSize(new Dimension(20, 20));
    gbc_1.gridx = 1;
    gbc_1.gridy = 1;
    gbl_inte.setConstraints(lb, gbc_1);
    intergrationPanel.add(lb);

    gbc_1.gridx = 2;
    gbc_1.gridy = 1;
    gbl_inte.setConstraints(tf_maxIntegTime, gbc_1);
    intergrationPanel.add(tf_maxIntegTime);

    lb = new JLabel("msec");
    lb.setPreferredSize(new Dimension(30, 20));
    gbc_1.gridx = 3;
    gbc_1.gridy = 1;
    gbl_inte.setConstraints(lb, gbc_1);
    intergrationPanel.add(lb);

    // The sub-panel stretches only horizontally; fill is set back to BOTH before the next rows are
    // added.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbl.setConstraints(intergrationPanel, gbc);
    add(intergrationPanel);

    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridy = 3;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.weightx = 1;
    JLabel lbAverage = new JLabel("Average");
    lbAverage.setPreferredSize(new Dimension(150, 20));
    lbAverage.setHorizontalAlignment(SwingConstants.LEFT);
    gbl.setConstraints(lbAverage, gbc);
    add(lbAverage);

    // Each following row uses the same pattern: label in column 0, text field in column 1 with no
    // horizontal insets, unit label in column 2.
    gbc.gridy = 3;
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(5, 0, 5, 0);
    tf_numAverages = Handler.instance().createTextField("", 50, 20,
      new String[] {"Number of internal data averages"});
    gbl.setConstraints(tf_numAverages, gbc);
    add(tf_numAverages);

    gbc.gridy = 3;
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(5, 5, 5, 5);
    JLabel label = new JLabel("times");
    label.setPreferredSize(new Dimension(30, 20));
    label.setHorizontalAlignment(SwingConstants.LEFT);
    gbl.setConstraints(label, gbc);
    add(label);

    gbc.gridy = 4;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(5, 5, 5, 5);
    JLabel lbRepeaMes = new JLabel("Repeat measurement");
    lbRepeaMes.setPreferredSize(new Dimension(150, 20));
    lbRepeaMes.setHorizontalAlignment(SwingConstants.LEFT);
    gbl.setConstraints(lbRepeaMes, gbc);
    add(lbRepeaMes);

    gbc.gridy = 4;
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(5, 0, 5, 0);
    tf_numMeas = Handler.instance().createTextField("", 50, 20,
      new String[] {"Number of repeat measurements"});
    gbl.setConstraints(tf_numMeas, gbc);
    add(tf_numMeas);

    gbc.gridy = 4;
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(5, 5, 5, 5);
    label = new JLabel("times");
    label.setPreferredSize(new Dimension(30, 20));
    label.setHorizontalAlignment(SwingConstants.LEFT);
    gbl.setConstraints(label, gbc);
    add(label);

    gbc.gridy = 5;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(5, 5, 5, 5);
    JLabel lbRepeatRecipe = new JLabel("Repeat recipe");
    lbRepeatRecipe.setPreferredSize(new Dimension(150, 20));
    lbRepeaMes.setHorizontalAlignment(SwingConstants.LEFT);
    gbl.setConstraints(lbRepeatRecipe, gbc);
    add(lbRepeatRecipe);

    gbc.gridy = 5;
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(5, 0, 5, 0);
    tf_numRepeat = Handler.instance().createTextField("", 50, 20,
      new String[] {"Number of repeat execution fo the recipe"});
    gbl.setConstraints(tf_numRepeat, gbc);
    add(tf_numRepeat);

    gbc.gridy = 5;
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(5, 5, 5, 5);
    JLabel lbunits2 = new JLabel("times");
    lbunits2.setHorizontalAlignment(SwingConstants.LEFT);
    gbl.setConstraints(lbunits2, gbc);
    add(lbunits2);

    JLabel lbResolution = new JLabel("Resolution");
    lbResolution.setPreferredSize(new Dimension(150, 20));
    lbResolution.setHorizontalAlignment(SwingConstants.LEFT);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy = 6;
    gbc.gridx = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbl.setConstraints(lbResolution, gbc);
    add(lbResolution);

    tf_resolution = Handler.instance().createTextField("", 50, 20,
      new String[] {"Measurement resolution value"});
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridy = 6;
    gbc.gridx = 1;
    gbc.insets = new Insets(5, 0, 5, 0);
    gbl.setConstraints(tf_resolution, gbc);
    add(tf_resolution);

    JLabel lbunits1 = new JLabel("pixels");
    lbunits1.setPreferredSize(new Dimension(30, 20));
    lbunits1.setHorizontalAlignment(SwingConstants.LEFT);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridy = 6;
    gbc.gridx = 2;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbl.setConstraints(lbunits1, gbc);
    add(lbunits1);

    JLabel lbBoxcar = new JLabel("Boxcar smoothing");
    lbBoxcar.setPreferredSize(new Dimension(150, 20));
    lbBoxcar.setHorizontalAlignment(SwingConstants.LEFT);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    gbc.gridy = 7;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbl.setConstraints(lbBoxcar, gbc);
    add(lbBoxcar);

    tf_boxcarPixels = Handler.instance().createTextField("", 50, 20,
      new String[] {"Boxcar resolution value"});
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx = 1;
    gbc.gridy = 7;
    gbc.insets = new Insets(5, 0, 5, 0);
    gbl.setConstraints(tf_boxcarPixels, gbc);
    add(tf_boxcarPixels);

    JLabel lb_boxcarPixels = new JLabel("pixels");
    lb_boxcarPixels.setPreferredSize(new Dimension(30, 20));
    lb_boxcarPixels.setHorizontalAlignment(SwingConstants.LEFT);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx = 2;
    gbc.gridy = 7;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbl.setConstraints(lb_boxcarPixels, gbc);
    add(lb_boxcarPixels);

    JLabel lb_calibrationStrategy = new JLabel("Calibration type");
    lb_calibrationStrategy.setPreferredSize(new Dimension(150, 20));
    lb_calibrationStrategy.setHorizontalAlignment(SwingConstants.LEFT);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    gbc.gridy = 8;
    gbl.setConstraints(lb_calibrationStrategy, gbc);
    add(lb_calibrationStrategy);

    cb_calibration = new JComboBox(Calibration_Options);
    cb_calibration.setPreferredSize(new Dimension(120, 20));
    gbc.anchor = GridBagConstraints.EAST;
    // The calibration combo has no unit label, so it spans columns 1 and 2; gridwidth is not reset
    // afterwards because it is the last component.
    gbc.gridwidth = 2;
    gbc.gridx = 1;
    gbc.gridy = 8;
    gbl.setConstraints(cb_calibration, gbc);
    add(cb_calibration);

  }

  /**
   * Trims the text, tests it with UtilsLeo.isIntegerString, and marks the field through
   * Handler.setSpecialBorder: true when it passes, false when it fails. Returns the same outcome,
   * so callers can both show and collect errors.
   */
  private boolean validateIntegerField(JTextField tf)
  {
    boolean allOK = true;
    if (UtilsLeo.isIntegerString(tf.getText().trim()))
    {
      Handler.instance().setSpecialBorder(tf, true);
    }
    else
    {
      Handler.instance().setSpecialBorder(tf, false);
      allOK = false;
    }
    return allOK;

  }

  /**
   * Each check runs on its own rather than stopping at the first failure, so every invalid field
   * gets its border marked in one pass. The max field is checked only while it is editable, that
   * is in Variable mode. The two combo boxes are not checked.
   */
  public boolean validateInput()
  {
    boolean allOK = true;

    if (!validateIntegerField(tf_integTime))
    {
      allOK = false;
    }
    if (tf_maxIntegTime.isEditable() && !validateIntegerField(tf_maxIntegTime))
    {
      allOK = false;
    }
    if (!validateIntegerField(tf_numAverages))
    {
      allOK = false;
    }
    if (!validateIntegerField(tf_numMeas))
    {
      allOK = false;
    }
    if (!validateIntegerField(tf_numRepeat))
    {
      allOK = false;
    }
    if (!validateIntegerField(tf_resolution))
    {
      allOK = false;
    }
    if (!validateIntegerField(tf_boxcarPixels))
    {
      allOK = false;
    }
   
    return allOK;
  }

  /**
   * Serializes the current state into a new element, writing field text untrimmed and unvalidated.
   * For example, Fixed mode with integration "100" produces integration_time "100" and
   * variable_integration "false", with no max_integration_time child.
   */
  public Element getProperties()
  {
    Element el_root = new Element("mes_conditions");
    el_root.addContent(new Element(INTEGRATION_TIME).setText(tf_integTime.
      getText()));
    // getSelection is non-null here because Fixed is selected at construction and the group keeps
    // one button selected from then on.
    if (this.btnGroup.getSelection().getActionCommand().equals("variable"))
    {
      // The maximum is written only in Variable mode, so a stale value in the locked field never
      // reaches the output.
      el_root.addContent(new Element(IS_INTEGRATION_VARIABLE).setText("true"));
      el_root.addContent(new Element(MAX_INTEGRATION_TIME).setText(
        tf_maxIntegTime.getText()));
    }
    else
    {
      el_root.addContent(new Element(IS_INTEGRATION_VARIABLE).setText("false"));
    }
    el_root.addContent(new Element(NUMBER_INTERNAL_AVERAGES).setText(
      tf_numAverages.getText()));
    el_root.addContent(new Element(NUMBER_REPEAT_MES).setText(tf_numMeas.
      getText()));
    el_root.addContent(new Element(NUMBER_REPEAT_RECIPE).setText(tf_numRepeat.
      getText()));
    el_root.addContent(new Element(PIXEL_BINNING).setText(tf_resolution.
      getText()));
    el_root.addContent(new Element(BOXCAR_PIXEL_AVERAGE).setText(
      this.tf_boxcarPixels.getText()));
    // The selected calibration item is always one of Calibration_Options, since that combo is
    // built from the array and setProperties can only select existing items.
    el_root.addContent(new Element(CALIBRATION_STRATEGY).setText((String)this.
      cb_calibration.getSelectedItem()));
    // If no channel text is selected or it is blank, the first item ("0") is written, so the
    // channel element always has a value.
    String channel=(String) cb_channel.getSelectedItem();
    if (StringUtils.isBlank(channel)) {
        channel=(String) cb_channel.getItemAt(0);
    }
    el_root.addContent(new Element(CHANNEL_NUMBER).setText(channel));
    return el_root;
  }

  /**
   * Loads values from an element shaped like getProperties output. getChildTextTrim returns null
   * for a missing child, so absent elements leave their field unchanged, while a present but empty
   * element clears it. Values are trimmed here but are not validated.
   */
  public void setProperties(Element root)
  {
    String s = "";

    if ( (s = root.getChildTextTrim(INTEGRATION_TIME)) != null)
    {
      tf_integTime.setText(s);
    }
   
    if ( (s = root.getChildTextTrim(NUMBER_INTERNAL_AVERAGES)) != null)
    {
      tf_numAverages.setText(s);
    }
    // Only the exact text "true" selects Variable; any other present value, such as "TRUE" or
    // "yes", selects Fixed.
    if ( (s = root.getChildTextTrim(IS_INTEGRATION_VARIABLE)) != null)
    {
      if (s.equals("true"))
      {
        Enumeration enu=btnGroup.getElements();
        while(enu.hasMoreElements())  {
            JRadioButton rbutton=(JRadioButton)enu.nextElement();
            if (rbutton.getActionCommand().equals("variable")) {
                // Selecting a button through the group deselects the other one but does not run
                // its action listener, so field editability is handled by hand in each branch.
                rbutton.setSelected(true);
            }
        }
        // In Variable mode the max field is unlocked together with loading its value, which only
        // happens when a max_integration_time child is present.
        if ( (s = root.getChildTextTrim(MAX_INTEGRATION_TIME)) != null)
        {
          tf_maxIntegTime.setText(s);
          tf_maxIntegTime.setEditable(true);
        }
      }
      else
      {
        // The max field is locked but its text is kept; getProperties ignores that text in Fixed
        // mode.
        tf_maxIntegTime.setEditable(false);
        Enumeration enu=btnGroup.getElements();
        while(enu.hasMoreElements())  {
            JRadioButton rbutton=(JRadioButton)enu.nextElement();
            if (rbutton.getActionCommand().equals("fixed")) {
                rbutton.setSelected(true);
            }
        }
      }
    }
    if ( (s = root.getChildTextTrim(PIXEL_BINNING)) != null)
    {
      tf_resolution.setText(s);
    }
    if ( (s = root.getChildTextTrim(NUMBER_REPEAT_MES)) != null)
    {
      tf_numMeas.setText(s);
    }
    if ( (s = root.getChildTextTrim(NUMBER_REPEAT_RECIPE)) != null)
    {
      tf_numRepeat.setText(s);
    }
    if ( (s = root.getChildTextTrim(BOXCAR_PIXEL_AVERAGE)) != null)
    {
      this.tf_boxcarPixels.setText(s);
    }
    if ( (s = root.getChildTextTrim(CALIBRATION_STRATEGY)) != null)
    {
      // A non-editable JComboBox ignores setSelectedItem for values not in its list, so an unknown
      // strategy keeps the current selection.
      this.cb_calibration.setSelectedItem(s);
    }
    // The same applies to the channel: only "0" to "7" change the selection, and any other text
    // leaves the previous channel selected.
    if ((s=root.getChildTextTrim(this.CHANNEL_NUMBER))!=null) {
        this.cb_channel.setSelectedItem(s);
    }

  }

  /**
   * Shows the panel on its own in a modal dialog for manual viewing; setVisible blocks until the
   * dialog is closed.
   */
  public static void main(String[] args)
  {
    Handler.instance().setLookFeel();
    MesConditionsPanel panel = new MesConditionsPanel();
    panel.setPreferredSize(new Dimension(230, 300));
    JDialog dialog = new JDialog(UtilsLeo.getFrame(), true);
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(panel);
    dialog.pack();
    UtilsLeo.centerDialog(dialog);
    dialog.setVisible(true);
  }
}
