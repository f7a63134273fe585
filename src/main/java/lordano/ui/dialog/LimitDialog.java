/*
 * Edits a min and max pair in a dialog that may be modal or not. Callers fill the fields and
 * labels with setMinMax, setVarLabel, setUnits and setNumPoints, then show it. Each
 * setVisible(true) clears the accepted flag, re-packs the window and centres it. OK parses both
 * fields and, only when min is strictly below max, stores them in m_min and m_max and hides the
 * dialog. Cancel only hides it, leaving the stored values from the last accepted use.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Asks for a new range of the plotted variable: a minimum and a maximum, pre-filled by the caller.
 * The values are read after the dialog closes; isAccepted tells whether OK closed it.
 */
public class LimitDialog extends JDialog {

	private static Category logger = Category.getInstance("lordano.ui.dialog.LimitDialog");

	private JLabel lbl_min = new JLabel("Min.");
	private JLabel lbl_max = new JLabel("Max.");
	private JLabel lbl_units = new JLabel("");
	private JLabel lbl_units2 = new JLabel("");
	private JLabel lbl_points = new JLabel("");
	private JTextField tf_min = new JTextField(10);
	private JTextField tf_max = new JTextField(10);
	private JButton btn_ok;
	private JButton btn_cancel;
	/**
	 * Meaningful only while isAccepted is true; before the first accepted OK both are 0.
	 */
	private double m_min;
	private double m_max;
	/**
	 * Reset every time the dialog is shown, so an earlier OK does not carry over to a later use
	 * that is cancelled.
	 */
	private boolean m_accepted = false;

	public LimitDialog(Frame frame, boolean modal) {
		super(frame, modal);
		setTitle("Limit Range");
		getContentPane().setLayout(new BorderLayout());

		JPanel p_fields = new JPanel(new GridBagLayout());
		p_fields.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(5, 5, 5, 5);
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;
		gc.gridy = 0;
		p_fields.add(lbl_min, gc);
		gc.gridx = 1;
		p_fields.add(tf_min, gc);
		gc.gridx = 2;
		p_fields.add(lbl_units, gc);
		gc.gridx = 0;
		gc.gridy = 1;
		p_fields.add(lbl_max, gc);
		gc.gridx = 1;
		p_fields.add(tf_max, gc);
		gc.gridx = 2;
		p_fields.add(lbl_units2, gc);
		gc.gridx = 0;
		gc.gridy = 2;
		gc.gridwidth = 3;
		// The point count line spans all three columns below the fields.
		p_fields.add(lbl_points, gc);
		getContentPane().add(p_fields, BorderLayout.CENTER);

		JPanel p_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		p_buttons.setBackground(Color.lightGray);
		btn_ok = Handler.instance().createButton("OK", null, 100, 25, new String[] { "Apply the new range" });
		btn_cancel = Handler.instance().createButton("Cancel", null, 100, 25, new String[] { "Keep the present range" });
		p_buttons.add(btn_ok);
		p_buttons.add(btn_cancel);
		getContentPane().add(p_buttons, BorderLayout.SOUTH);

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any event that is not from OK comes from Cancel.
				if (e.getSource() == btn_ok) accept();
				else setVisible(false);
			}
		};
		btn_ok.addActionListener(al);
		btn_cancel.addActionListener(al);
		pack();
	}

	public void setVisible(boolean visible) {
		if (visible) {
			m_accepted = false;
			// Re-packing on each show lets the window fit labels and units changed since the last
			// time it was open.
			pack();
			UtilsLeo.centerDialog(this);
		}
		super.setVisible(visible);
	}

	/** Closes with the typed values when both are numbers and min is below max. */
	private void accept() {
		try {
			double min = Double.parseDouble(tf_min.getText().trim());
			double max = Double.parseDouble(tf_max.getText().trim());
			// Equal values are refused: 2 and 2 fail, while 1 and 2 pass. "NaN" parses but also
			// fails here, because any comparison with NaN is false.
			if (min < max) {
				m_min = min;
				m_max = max;
				m_accepted = true;
				// This calls the override above; hiding skips its reset, so m_accepted stays true
				// for the caller.
				setVisible(false);
				return;
			}
		}
		catch (NumberFormatException e) {
			// A parse failure falls through to the same warning as a wrong order.
			logger.debug("not a number: " + e.getMessage());
		}
		// The dialog stays open after the warning so that the values can be corrected.
		Handler.instance().popMessage(new String[] { "Please enter two numbers,", "the minimum below the maximum" },
				"Limit Range", "warning");
	}

	/** Pre-fills the minimum and maximum fields. */
	public void setMinMax(String min, String max) {
		tf_min.setText(min);
		tf_max.setText(max);
	}

	public void setNumPoints(int num) {
		lbl_points.setText("Number of points: " + num);
	}

	public void setVarLabel(String minLabel, String maxLabel) {
		lbl_min.setText(minLabel);
		lbl_max.setText(maxLabel);
	}

	public void setUnits(String units) {
		lbl_units.setText(units);
		lbl_units2.setText(units);
	}

	/** True when the dialog was closed with OK and valid values. */
	public boolean isAccepted() {
		return m_accepted;
	}

	public double getMinVal() {
		return m_min;
	}

	public double getMaxValue() {
		return m_max;
	}
}
