/*
 * Swing panel for editing a spectrum definition: which of wavelength and angle is swept, the
 * sweep's min, max and step or point count, the value of the other (fixed) variable, and the
 * measured parameter. loadSpec fills the widgets from a "spec" element, validateInput checks them
 * and marks each field's border, and toXml builds a new element from the current contents. One
 * shared listener does three jobs: it keeps the two variable combos on different choices, locks
 * the fixed-variable fields for some parameters, and converts the third range field when the
 * Step/Pts mode changes. The parameter choices depend on the configured capability type and are
 * added once, at construction.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

class SpectrumPanel extends JPanel {

	/**
	 * Holds a step size or a point count depending on cb_step; updateStep rewrites it when the
	 * mode changes, and toXml converts it so the XML always receives a point count.
	 */
	JTextField tf_pts;
	/**
	 * Starts as "Step" to match cb_step, whose first entry is selected by default; updateStep
	 * keeps it in step with the mode.
	 */
	JLabel lbl_pts;
	JComboBox cb_step;
	String[] STEP_OPTIONS = { "Step", "Pts" };
	JComboBox cb_specVar;
	JComboBox cb_fixVar;

	JComboBox cb_Parameter;
	/**
	 * Index 1 ("Angle") is what validateRange compares against to decide which fields are capped
	 * at 90.
	 */
	String[] VARIABLES = { "Wavelength", "Angle" };

	JTextField tf_min, tf_max, tf_value;

	/**
	 * A single instance is registered on all four combos; toggleSelection and loadSpec remove and
	 * re-add it by identity, so it must stay the same object.
	 */
	cb_Action actionCB;

	/**
	 * Replaced by a freshly built element on every toXml call.
	 */
	Element m_xmlSpec;

	SpectrumPanel() {
		super(true);
		initComponents();
	}

	private void initComponents() {
		this.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Spectrum Definition"));
		// Created before any combo so each can register it as it is built.
		actionCB = new cb_Action();

		JPanel varPanel = new JPanel();
		varPanel.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Variable"));
		GridBagLayout gbl_vp = new GridBagLayout();
		varPanel.setLayout(gbl_vp);

		JLabel lbl = new JLabel("Spectral Variable");
		cb_specVar = new JComboBox(VARIABLES);
		cb_specVar.setPreferredSize(new Dimension(120, 20));
		cb_specVar.setSelectedIndex(0);
		cb_specVar.addActionListener(actionCB);
		// One constraints object is reused for every component in all three layouts;
		// setConstraints stores a clone, so later edits to gbc do not move components already
		// placed.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
						5, 5, 5), 0, 0);
		gbl_vp.setConstraints(lbl, gbc);
		varPanel.add(lbl);

		gbc.gridx = 1;
		gbl_vp.setConstraints(cb_specVar, gbc);
		varPanel.add(cb_specVar);

		lbl = new JLabel("Fixed Variable");
		cb_fixVar = new JComboBox(VARIABLES);
		cb_fixVar.setPreferredSize(new Dimension(120, 20));
		// The spectral combo starts on Wavelength and the fixed one on Angle, so the two differ
		// from the start, which the listener then keeps true.
		cb_fixVar.setSelectedIndex(1);
		cb_fixVar.addActionListener(actionCB);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbl_vp.setConstraints(lbl, gbc);
		varPanel.add(lbl);

		gbc.gridx = 1;
		gbl_vp.setConstraints(cb_fixVar, gbc);
		varPanel.add(cb_fixVar);

		lbl = new JLabel("Value");
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbl_vp.setConstraints(lbl, gbc);
		varPanel.add(lbl);

		String[] tiptext = new String[1];
		tiptext[0] = "Value of the Fixed Variable";
		tf_value = Handler.instance().createTextField("", 50, 20, tiptext);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbl_vp.setConstraints(tf_value, gbc);
		varPanel.add(tf_value);

		JPanel rangePanel = new JPanel();
		rangePanel.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Spectral Range"));
		GridBagLayout gbl = new GridBagLayout();
		rangePanel.setLayout(gbl);

		lbl = new JLabel("Min");
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbl.setConstraints(lbl, gbc);
		rangePanel.add(lbl);
		tiptext[0] = "Spectral range minimum value";
		tf_min = Handler.instance().createTextField("", 50, 20, tiptext);
		gbc.gridy = 1;
		gbl.setConstraints(tf_min, gbc);
		rangePanel.add(tf_min);

		lbl = new JLabel("Max");
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbl.setConstraints(lbl, gbc);
		rangePanel.add(lbl);
		tiptext[0] = "Spectral range maximum value";
		tf_max = Handler.instance().createTextField("", 50, 20, tiptext);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbl.setConstraints(tf_max, gbc);
		rangePanel.add(tf_max);

		lbl_pts = new JLabel("Step");
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbl.setConstraints(lbl_pts, gbc);
		rangePanel.add(lbl_pts);
		tiptext[0] = "Number of points in spectrum";
		tf_pts = Handler.instance().createTextField("", 50, 20, tiptext);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbl.setConstraints(tf_pts, gbc);
		rangePanel.add(tf_pts);

		cb_step = new JComboBox(STEP_OPTIONS);
		cb_step.addActionListener(actionCB);
		cb_step.setPreferredSize(new Dimension(50, 20));
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbl.setConstraints(cb_step, gbc);
		rangePanel.add(cb_step);

		JPanel parameterPanel = new JPanel();
		GridBagLayout gbl_pp = new GridBagLayout();
		parameterPanel.setLayout(gbl_pp);
		gbc.gridx = 0;
		gbc.gridy = 0;
		lbl = new JLabel("Measured Parameter");
		gbl_pp.setConstraints(lbl, gbc);
		parameterPanel.add(lbl);

		cb_Parameter = new JComboBox();
		cb_Parameter.setModel(new DefaultComboBoxModel());
		cb_Parameter.addActionListener(actionCB);
		cb_Parameter.setPreferredSize(new Dimension(120, 20));
		gbc.gridx = 1;
		gbl_pp.setConstraints(cb_Parameter, gbc);
		parameterPanel.add(cb_Parameter);

		gbl = new GridBagLayout();
		this.setLayout(gbl);
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The weights and BOTH fill set here apply only to the three sub-panels, since every
		// earlier setConstraints call used the zero-weight, no-fill values.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(varPanel, gbc);
		this.add(varPanel);
		gbc.gridy = 1;
		gbl.setConstraints(rangePanel, gbc);
		this.add(rangePanel);
		gbc.gridy = 2;
		gbl.setConstraints(parameterPanel, gbc);
		this.add(parameterPanel);

		// actionCB is already on cb_Parameter, so when the model selects the first added label an
		// action event runs updateForParameter, which sets the initial locks and value.
		populateParameters();
	}

	private void populateParameters() {
		// Type 0 gives the nine R/T/A labels, type 1 the six ellipsometric ones, and any other
		// value all fifteen.
		int capabilityType = ConfigurationManager.instance()
				.getCapabilityType();
		DefaultComboBoxModel model = (DefaultComboBoxModel) cb_Parameter
				.getModel();
		if (capabilityType == 0) {
			model.addElement(ElliDerivConstants.R_LBL);
			model.addElement(ElliDerivConstants.RP_LBL);
			model.addElement(ElliDerivConstants.RS_LBL);
			model.addElement(ElliDerivConstants.T_LBL);
			model.addElement(ElliDerivConstants.TP_LBL);
			model.addElement(ElliDerivConstants.TS_LBL);
			model.addElement(ElliDerivConstants.A_LBL);
			model.addElement(ElliDerivConstants.AP_LBL);
			model.addElement(ElliDerivConstants.AS_LBL);
		} else if (capabilityType == 1) {
			model.addElement(ElliDerivConstants.DELTA_LBL);
			model.addElement(ElliDerivConstants.PSI_LBL);
			model.addElement(ElliDerivConstants.COS_LBL);
			model.addElement(ElliDerivConstants.TAN_LBL);
			model.addElement(ElliDerivConstants.X_LBL);
			model.addElement(ElliDerivConstants.Y_LBL);
		} else {
			model.addElement(ElliDerivConstants.R_LBL);
			model.addElement(ElliDerivConstants.RP_LBL);
			model.addElement(ElliDerivConstants.RS_LBL);
			model.addElement(ElliDerivConstants.T_LBL);
			model.addElement(ElliDerivConstants.TP_LBL);
			model.addElement(ElliDerivConstants.TS_LBL);
			model.addElement(ElliDerivConstants.A_LBL);
			model.addElement(ElliDerivConstants.AP_LBL);
			model.addElement(ElliDerivConstants.AS_LBL);
			model.addElement(ElliDerivConstants.DELTA_LBL);
			model.addElement(ElliDerivConstants.PSI_LBL);
			model.addElement(ElliDerivConstants.COS_LBL);
			model.addElement(ElliDerivConstants.TAN_LBL);
			model.addElement(ElliDerivConstants.X_LBL);
			model.addElement(ElliDerivConstants.Y_LBL);
		}
	}

	/**
	 * Expects children "variable" (type, min, max, points), "fixed_variable" (value) and
	 * "measurement_param"; a missing variable or fixed_variable child makes getChild return null
	 * and the next call throw NullPointerException. The fixed type is not read; it follows from
	 * the listener flipping cb_fixVar whenever the spectral type would equal it.
	 */
	public void loadSpec(Element xmlSpec) {
		m_xmlSpec = xmlSpec;
		Element variable = m_xmlSpec.getChild("variable");
		cb_specVar.setSelectedItem(variable.getChildText("type"));
		tf_min.setText(variable.getChildTextTrim("min"));
		tf_max.setText(variable.getChildTextTrim("max"));
		// Stored points are a count, so the mode is forced to Pts; if this changes the selection,
		// updateStep converts the old tf_pts text, which the next line overwrites.
		cb_step.setSelectedItem(STEP_OPTIONS[1]);
		tf_pts.setText(variable.getChildTextTrim("points"));

		Element fixed = m_xmlSpec.getChild("fixed_variable");
		tf_value.setText(fixed.getChildTextTrim("value"));
		// Detached so that selecting the stored parameter does not run updateForParameter, which
		// would replace the loaded value with 0 or 70; the locks are applied by hand below
		// instead.
		cb_Parameter.removeActionListener(actionCB);
		cb_Parameter.setSelectedItem(m_xmlSpec
				.getChildTextTrim("measurement_param"));
		cb_Parameter.addActionListener(actionCB);
		String param = (String) cb_Parameter.getSelectedItem();
		boolean locked = param.equals(ElliDerivConstants.R_LBL)
				|| param.equals(ElliDerivConstants.T_LBL)
				|| param.equals(ElliDerivConstants.A_LBL);
		cb_fixVar.setEnabled(!locked);
		cb_specVar.setEnabled(!locked);
		tf_value.setEditable(!locked);
	}

	/**
	 * In Step mode the step is turned into a count as (int)((max - min) / step) + 1: min 400, max
	 * 800, step 10 gives 41, and step 30 gives (int)13.33 + 1 = 14.
	 */
	public Element toXml() {
		m_xmlSpec = new Element("spec");
		Element variable = new Element("variable");
		variable.addContent(new Element("type")
				.setText((String) cb_specVar.getSelectedItem()));
		variable.addContent(new Element("min").setText(tf_min.getText().trim()));
		variable.addContent(new Element("max").setText(tf_max.getText().trim()));
		String pts = "";
		if (((String) cb_step.getSelectedItem()).equals(STEP_OPTIONS[0])) {
			pts = String.valueOf((int) ((UtilsLeo
					.stringToDouble(tf_max.getText()) - UtilsLeo
					.stringToDouble(tf_min.getText()))
					/ UtilsLeo.stringToDouble(tf_pts.getText())) + 1);
		} else {
			pts = tf_pts.getText().trim();
		}
		variable.addContent(new Element("points").setText(pts));
		m_xmlSpec.addContent(variable);
		Element fixed = new Element("fixed_variable");
		fixed.addContent(new Element("type")
				.setText((String) cb_fixVar.getSelectedItem()));
		fixed.addContent(new Element("value").setText(tf_value.getText().trim()));
		m_xmlSpec.addContent(fixed);

		m_xmlSpec.addContent(new Element("measurement_param")
				.setText((String) cb_Parameter.getSelectedItem()));

		return m_xmlSpec;
	}

	/**
	 * Every field is checked even after one fails, so all bad fields are marked in one pass; a
	 * true flag on setSpecialBorder marks a field as accepted.
	 */
	public boolean validateInput() {
		boolean valid = true;
		if (!UtilsLeo.isPositiveNumber(tf_min.getText().trim())) {
			valid = false;
			Handler.instance().setSpecialBorder(tf_min, false);
		} else {
			Handler.instance().setSpecialBorder(tf_min, true);
		}
		if (!UtilsLeo.isPositiveNumber(tf_max.getText().trim())) {
			valid = false;
			Handler.instance().setSpecialBorder(tf_max, false);
		} else {
			Handler.instance().setSpecialBorder(tf_max, true);
		}
		// In Step mode tf_pts holds a step size rather than a count, so either an integer or a
		// positive number is accepted, as long as it is above zero.
		if (((String) cb_step.getSelectedItem()).equals(STEP_OPTIONS[0])) {
			if ((UtilsLeo.isIntegerString(tf_pts.getText().trim())
					|| UtilsLeo.isPositiveNumber(tf_pts.getText().trim()))
					&& UtilsLeo.stringToDouble(tf_pts.getText().trim()) > 0) {
				Handler.instance().setSpecialBorder(tf_pts, true);
			} else {
				valid = false;
				Handler.instance().setSpecialBorder(tf_pts, false);
			}
		} else {
			if (!UtilsLeo.isPositiveNumber(tf_pts.getText().trim())) {
				valid = false;
				Handler.instance().setSpecialBorder(tf_pts, false);
			} else {
				Handler.instance().setSpecialBorder(tf_pts, true);
			}
		}
		if (!UtilsLeo.isPositiveNumber(tf_value.getText().trim())) {
			valid = false;
			Handler.instance().setSpecialBorder(tf_value, false);
		} else {
			Handler.instance().setSpecialBorder(tf_value, true);
		}
		// The range checks parse the fields as numbers, so they run only once every field has
		// passed the format checks.
		if (valid) {
			valid = validateRange();
		}
		return valid;
	}

	/**
	 * min equal to max is accepted. If Angle is fixed, only its value is capped at 90; otherwise
	 * angle is the swept variable and both min and max are capped, so min 60 and max 95 fail on
	 * tf_max.
	 */
	private boolean validateRange() {
		boolean valid = true;
		if (UtilsLeo.stringToDouble(tf_min.getText().trim()) > UtilsLeo
				.stringToDouble(tf_max.getText().trim())) {
			valid = false;
			Handler.instance().setSpecialBorder(tf_min, false);
		} else {
			Handler.instance().setSpecialBorder(tf_min, true);
		}

		if (((String) cb_fixVar.getSelectedItem()).equals(VARIABLES[1])) {
			if (UtilsLeo.stringToDouble(tf_value.getText().trim()) > 90) {
				valid = false;
				Handler.instance().setSpecialBorder(tf_value, false);
			} else {
				Handler.instance().setSpecialBorder(tf_value, true);
			}
		} else {
			if (UtilsLeo.stringToDouble(tf_min.getText().trim()) > 90) {
				valid = false;
				Handler.instance().setSpecialBorder(tf_min, false);
			} else {
				Handler.instance().setSpecialBorder(tf_min, true);
			}
			if (UtilsLeo.stringToDouble(tf_max.getText().trim()) > 90) {
				valid = false;
				Handler.instance().setSpecialBorder(tf_max, false);
			} else {
				Handler.instance().setSpecialBorder(tf_max, true);
			}

		}
		return valid;
	}

	/**
	 * With two entries, this flips between index 0 and 1; the listener is detached so the flip
	 * does not run the other combo's handler and bounce back.
	 */
	private void toggleSelection(JComboBox cb) {
		int oldSelection = cb.getSelectedIndex();
		cb.removeActionListener(actionCB);
		cb.setSelectedIndex((oldSelection == 0) ? 1 : 0);
		cb.addActionListener(actionCB);
	}

	/**
	 * R, T and A pin the fixed variable to Angle at 0 and disable editing; selecting "Angle" fires
	 * the still-attached listener, which moves the spectral combo to Wavelength if needed. Any
	 * other parameter re-enables editing and resets the value to 70, discarding what was typed.
	 */
	private void updateForParameter(String param) {
		if (param.equals(ElliDerivConstants.R_LBL)
				|| param.equals(ElliDerivConstants.T_LBL)
				|| param.equals(ElliDerivConstants.A_LBL)) {
			cb_fixVar.setSelectedItem("Angle");
			cb_fixVar.setEnabled(false);
			cb_specVar.setEnabled(false);
			tf_value.setText("0");
			tf_value.setEditable(false);
		} else {
			cb_fixVar.setEnabled(true);
			cb_specVar.setEnabled(true);
			tf_value.setText("70");
			tf_value.setEditable(true);
		}
	}

	/**
	 * Runs after cb_step has changed, so option is the new mode while tf_pts still holds a value
	 * in the old one. If any of the three fields is blank, only the label changes.
	 */
	private void updateStep() {
		String option = (String) cb_step.getSelectedItem();
		if (tf_max.getText().trim().equals("")
				|| tf_min.getText().trim().equals("")
				|| tf_pts.getText().trim().equals("")) {
			if (option.equals(STEP_OPTIONS[0])) {
				lbl_pts.setText("Step");
			} else {
				lbl_pts.setText("Pts");
			}
			return;
		}
		if (option.equals(STEP_OPTIONS[0])) {
			// calculate step
			double step = 0;
			try {
				step = (UtilsLeo.stringToDouble(tf_max.getText().trim()) - UtilsLeo
						.stringToDouble(tf_min.getText().trim()))
						/ (UtilsLeo.stringToDouble(tf_pts.getText().trim()) - 1);
				tf_pts.setText(UtilsLeo.trimDoubleToString(step, 2));
			} catch (Exception e) {
				// the text is left as it is
			}
			lbl_pts.setText("Step");
		} else {
			// calculate pts
			double pts = 0;
			try {
				pts = (UtilsLeo.stringToDouble(tf_max.getText().trim()) - UtilsLeo
						.stringToDouble(tf_min.getText().trim()))
						/ UtilsLeo.stringToDouble(tf_pts.getText().trim());
				tf_pts.setText(String.valueOf(((int) pts) + 1));
			} catch (Exception e) {
				// the text is left as it is
			}
			lbl_pts.setText("Pts");
		}
	}

	/**
	 * Dispatches on the event source. Choosing Angle as the spectral variable while Angle is fixed
	 * flips the fixed combo to Wavelength, and the reverse also holds. Parameter changes update
	 * the locks, and Step/Pts changes convert tf_pts.
	 */
	class cb_Action implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			if (source instanceof JComboBox) {
				if (source == cb_specVar) {
					if (cb_specVar.getSelectedIndex() == cb_fixVar
							.getSelectedIndex()) {
						toggleSelection(cb_fixVar);
					}
				} else if (source == cb_fixVar) {
					if (cb_fixVar.getSelectedIndex() == cb_specVar
							.getSelectedIndex()) {
						toggleSelection(cb_specVar);
					}
				} else if (source == cb_Parameter) {
					updateForParameter((String) cb_Parameter.getSelectedItem());
				} else if (source == cb_step) {
					updateStep();
				}
			}
		}
	}
}
