/*
 * Shows and edits the conditions of one FilmStack. The constructor lays out a label and value grid
 * and wires the listeners once. setFilmstack then points the panel at a stack and copies its
 * values into the widgets. Every listener reads m_flm when the event fires and does nothing while
 * it is null. Each edit is written straight into the stack's own objects, not buffered in the
 * panel.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Conditions of the whole filmstack in the filmstack editor: ambient, substrate and wavelength
 * range (shown), surface roughness with its calculate flag and the order search flag (edited in
 * the filmstack given to setFilmstack; the editor restores its copy on Cancel).
 */
public class FilmstackConditionsPanel extends JPanel {

	/**
	 * The stack being edited; null until setFilmstack supplies one, and null again if it is passed
	 * null.
	 */
	private FilmStack m_flm;

	private JLabel lbl_ambient = new JLabel();
	private JLabel lbl_substrate = new JLabel();
	private JLabel lbl_range = new JLabel();
	private JTextField tf_roughness = new JTextField(8);
	private JCheckBox chb_roughCalc = new JCheckBox("Calc.");
	private JCheckBox chb_orderSearch = new JCheckBox("Order Search");

	public FilmstackConditionsPanel() {
		super(new GridBagLayout());
		setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Filmstack Conditions"));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 5, 3, 5);
		gbc.anchor = GridBagConstraints.WEST;
		addRow(gbc, 0, "Ambient:", lbl_ambient);
		addRow(gbc, 1, "Substrate:", lbl_substrate);
		addRow(gbc, 2, "Wavelength Range:", lbl_range);
		addRow(gbc, 3, "Roughness, " + Wavelength.Label[0] + ":", tf_roughness);
		// The calc box goes in column 2 of the roughness row, reusing the gridy of 3 that addRow
		// left behind.
		gbc.gridx = 2;
		add(chb_roughCalc, gbc);
		gbc.gridx = 0;
		gbc.gridy = 4;
		// The order search box gets its own row and spans both the label and the value columns.
		gbc.gridwidth = 2;
		add(chb_orderSearch, gbc);

		// Roughness is committed both on Enter and on focus loss, so a value that is typed and
		// then tabbed away from is still applied.
		tf_roughness.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commitRoughness();
			}
		});
		tf_roughness.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commitRoughness();
			}
		});
		chb_roughCalc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_flm == null)
					return;
				Parameter r = m_flm.getRoughness();
				r.setCalculate(chb_roughCalc.isSelected());
				// a calculated roughness is also shown
				if (chb_roughCalc.isSelected())
					r.setDisplayed(true);
			}
		});
		chb_orderSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_flm != null)
					m_flm.setOrderSearch(chb_orderSearch.isSelected());
			}
		});
	}

	/**
	 * Label in column 0, component in column 1; gridwidth is reset to 1 because the shared
	 * constraints may still hold a wider value.
	 */
	private void addRow(GridBagConstraints gbc, int row, String label, JComponent c) {
		JLabel lbl = new JLabel(label);
		lbl.setFont(Constants.title_font);
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		add(lbl, gbc);
		gbc.gridx = 1;
		add(c, gbc);
	}

	public void setFilmstack(FilmStack flm) {
		m_flm = flm;
		// With null, the widgets keep the previous stack's values; only the reference is cleared,
		// so later edits are ignored.
		if (flm == null)
			return;
		lbl_ambient.setText(flm.getAmbient() == null ? "" : flm.getAmbient().getName());
		lbl_substrate.setText(flm.getSubstrate() == null ? "" : flm.getSubstrate().getName());
		Wavelength min = flm.getMinWavelength();
		Wavelength max = flm.getMaxWavelength();
		// The line stays blank unless both ends exist; each end is converted with Wavelength.NM
		// before it is shown.
		lbl_range.setText((min == null || max == null) ? "" :
				min.getDisplayValue(Wavelength.NM) + " - " + max.getDisplayValue(Wavelength.NM) + " " + Wavelength.Label[1]);
		Parameter r = flm.getRoughness();
		// The field shows getSigValue, while commitRoughness writes back through setValue.
		tf_roughness.setText(String.valueOf(r.getSigValue()));
		// Resets the border to its valid state, clearing any mark left by a bad entry for the
		// previous stack.
		Handler.instance().setSpecialBorder(tf_roughness, true);
		chb_roughCalc.setSelected(r.isCalculate());
		chb_orderSearch.setSelected(flm.getOrderSearch());
	}

	/**
	 * A non-negative number becomes the roughness; anything else is marked and ignored.
	 */
	private void commitRoughness() {
		if (m_flm == null)
			return;
		String s = tf_roughness.getText().trim();
		// Zero is accepted: "0" passes, while "-1" or "abc" fails, and the stored roughness stays
		// as it was.
		boolean ok = UtilsLeo.isDoubleString(s) && UtilsLeo.stringToDouble(s) >= 0;
		Handler.instance().setSpecialBorder(tf_roughness, ok);
		if (!ok)
			return;
		m_flm.getRoughness().setValue(UtilsLeo.stringToDouble(s));
	}
}
