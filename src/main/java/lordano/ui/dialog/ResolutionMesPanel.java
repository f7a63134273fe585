/*
 * Edits the measurement resolutions and the surface roughness, and writes the accepted resolutions
 * into a map owned by the caller. The constructor keeps a reference to that map and lays out one
 * row per resolution kind. It wires each check box both to updateEnabled, which greys out that
 * row's fields, and to the caller's listener. validateInput checks every enabled field, then calls
 * update for each row, which puts a new ResolutionMes under the row's name or removes that key;
 * getRoughness reads its own field at any time.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.ResolutionMes;
import lordano.utils.UtilsLeo;

/**
 * "Measurement Conditions" of the simulation: the instrument's resolution in wavelength and in
 * angle (each with its own check box, whose action command is "Wavelength" or "Angle" and goes
 * to the listener given) and the surface roughness. validateInput() puts a ResolutionMes into the
 * map given for every checked resolution, under ResolutionMes.WAVELENGTH or ANGLE, and takes the
 * unchecked ones out.
 */
public class ResolutionMesPanel extends JPanel {

	/**
	 * Shared with the caller: entries put or removed here are seen through the caller's own
	 * reference to the same map.
	 */
	private HashMap m_resMap;

	private JCheckBox chb_wl = new JCheckBox(ResolutionMes.WAVELENGTH);
	private JTextField tf_wlRes = new JTextField("1.0", 6);
	private JComboBox cb_wlUnit = new JComboBox(Wavelength.Label);
	private JTextField tf_wlSteps = new JTextField("10", 4);

	private JCheckBox chb_angle = new JCheckBox(ResolutionMes.ANGLE);
	private JTextField tf_angleRes = new JTextField("0.1", 6);
	private JComboBox cb_angleUnit = new JComboBox(Angle.Label);
	private JTextField tf_angleSteps = new JTextField("10", 4);

	private JTextField tf_roughness = new JTextField("0", 6);

	public ResolutionMesPanel(HashMap resMap, ActionListener listener) {
		super(new GridBagLayout());
		m_resMap = resMap;
		setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 5, 3, 5);
		gbc.anchor = GridBagConstraints.WEST;

		// Column 0 holds the check boxes, so its header is left blank and the first entry is never
		// shown.
		String[] heads = {"Resolution", "Resolution", "Unit", "Steps"};
		for (int i = 0; i < heads.length; i++) {
			JLabel l = new JLabel(i == 0 ? "" : heads[i]);
			l.setFont(Constants.title_font);
			gbc.gridx = i;
			gbc.gridy = 0;
			add(l, gbc);
		}
		// Both unit combos start at index 1. The index, not the label, is what update stores in
		// the ResolutionMes.
		cb_wlUnit.setSelectedIndex(1);
		cb_angleUnit.setSelectedIndex(1);
		addLine(gbc, 1, chb_wl, tf_wlRes, cb_wlUnit, tf_wlSteps);
		addLine(gbc, 2, chb_angle, tf_angleRes, cb_angleUnit, tf_angleSteps);

		JLabel l = new JLabel("Roughness, " + Wavelength.Label[0]);
		l.setFont(Constants.title_font);
		gbc.gridx = 0;
		gbc.gridy = 3;
		add(l, gbc);
		gbc.gridx = 1;
		add(tf_roughness, gbc);

		chb_wl.setActionCommand(ResolutionMes.WAVELENGTH);
		chb_angle.setActionCommand(ResolutionMes.ANGLE);
		ActionListener enabler = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		};
		chb_wl.addActionListener(enabler);
		chb_angle.addActionListener(enabler);
		if (listener != null) {
			chb_wl.addActionListener(listener);
			chb_angle.addActionListener(listener);
		}
		// Both boxes start unchecked, so this first call disables every resolution field until a
		// row is ticked.
		updateEnabled();
	}

	private void addLine(GridBagConstraints gbc, int row, JCheckBox chb, JTextField res,
			JComboBox unit, JTextField steps) {
		gbc.gridy = row;
		gbc.gridx = 0;
		add(chb, gbc);
		gbc.gridx = 1;
		add(res, gbc);
		gbc.gridx = 2;
		add(unit, gbc);
		gbc.gridx = 3;
		add(steps, gbc);
	}

	private void updateEnabled() {
		boolean wl = chb_wl.isSelected();
		tf_wlRes.setEnabled(wl);
		cb_wlUnit.setEnabled(wl);
		tf_wlSteps.setEnabled(wl);
		boolean an = chb_angle.isSelected();
		tf_angleRes.setEnabled(an);
		cb_angleUnit.setEnabled(an);
		tf_angleSteps.setEnabled(an);
	}

	/**
	 * Checks the fields and fills the resolution map. On a bad field a message is shown, the field
	 * is marked and false returned; the map is then left as it was.
	 */
	public boolean validateInput() {
		boolean ok = true;
		// Using &= rather than && makes every check run, so each bad field gets its mark and not
		// only the first.
		if (chb_wl.isSelected()) {
			ok &= Handler.instance().setSpecialBorder(tf_wlRes, isPositive(tf_wlRes));
			ok &= Handler.instance().setSpecialBorder(tf_wlSteps, isCount(tf_wlSteps));
		}
		if (chb_angle.isSelected()) {
			ok &= Handler.instance().setSpecialBorder(tf_angleRes, isPositive(tf_angleRes));
			ok &= Handler.instance().setSpecialBorder(tf_angleSteps, isCount(tf_angleSteps));
		}
		String r = tf_roughness.getText().trim();
		// Roughness is checked whether or not any row is ticked, and an empty field counts as
		// valid.
		ok &= Handler.instance().setSpecialBorder(tf_roughness,
				r.length() == 0 || UtilsLeo.isDoubleString(r));
		if (!ok) {
			Handler.instance().popMessage(new String[] {"Some measurement conditions are not valid",
				"Please correct the marked fields"}, "Invalid Measurement Conditions", "error");
			return false;
		}
		// Reached only when all checks passed, so the parsing in update works on text that
		// isPositive and isCount have already accepted.
		update(chb_wl, ResolutionMes.WAVELENGTH, tf_wlRes, cb_wlUnit, tf_wlSteps);
		update(chb_angle, ResolutionMes.ANGLE, tf_angleRes, cb_angleUnit, tf_angleSteps);
		return true;
	}

	private void update(JCheckBox chb, String name, JTextField res, JComboBox unit, JTextField steps) {
		if (!chb.isSelected()) {
			// Unticking a row drops its earlier entry, so the map holds only the rows ticked at
			// the last successful validation.
			m_resMap.remove(name);
			return;
		}
		ResolutionMes rm = new ResolutionMes(name, UtilsLeo.stringToDouble(res.getText().trim()),
				unit.getSelectedIndex());
		rm.setNumSteps(Integer.parseInt(steps.getText().trim()));
		// put replaces any previous ResolutionMes under the same name.
		m_resMap.put(name, rm);
	}

	private static boolean isPositive(JTextField tf) {
		String s = tf.getText().trim();
		return UtilsLeo.isDoubleString(s) && UtilsLeo.stringToDouble(s) > 0;
	}

	private static boolean isCount(JTextField tf) {
		String s = tf.getText().trim();
		// A count of 0 or less is rejected, as is any text that isIntegerString does not accept.
		return UtilsLeo.isIntegerString(s) && Integer.parseInt(s) > 0;
	}

	/**
	 * @return the roughness entered, 0 when the field is empty
	 */
	public double getRoughness() {
		String s = tf_roughness.getText().trim();
		// Invalid text also yields 0 here, so a caller that skipped validateInput gets 0 rather
		// than an exception.
		if (s.length() == 0 || !UtilsLeo.isDoubleString(s))
			return 0.0;
		return UtilsLeo.stringToDouble(s);
	}
}
