/*
 * Collects a minimum, a maximum and a point count for one parameter in a modal dialog. The caller
 * fills it with setName, setNominalVal and setCalculate, shows it, and after setVisible returns
 * reads back the trimmed strings and the calculate flag. onOK hides the dialog only when all three
 * strings pass the number checks. Cancel and the window close button both hide and dispose it. No
 * accepted flag is kept, so the getters return the field text whichever way the dialog closed.
 */
package lordano.ui.dialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Modal input of the range over which a parameter is varied in the error estimation: minimum,
 * maximum and number of points around the parameter's nominal value, plus its calculate flag.
 * OK hides the dialog, Cancel disposes it; the caller parses the returned strings.
 */
public class InputRangeDialog extends JDialog {

	private JLabel lbl_name = new JLabel();
	private JLabel lbl_nominal = new JLabel();
	private JTextField tf_min = new JTextField(10);
	private JTextField tf_max = new JTextField(10);
	/**
	 * The point count starts at 30 until the user changes it.
	 */
	private JTextField tf_points = new JTextField("30", 10);
	private JCheckBox chb_calc = new JCheckBox("Calculate this parameter");

	public InputRangeDialog(Frame parent) {
		super(parent, true);
		initComponents();
	}

	private void initComponents() {
		setTitle("Parameter Range");
		// The default close action is switched off and replaced by the listener below, which hides
		// and disposes just as Cancel does.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				dispose();
			}
		});
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.anchor = GridBagConstraints.WEST;
		// The name and nominal value headings span both columns; gridwidth drops back to 1 for the
		// field rows.
		gbc.gridwidth = 2;
		lbl_name.setFont(Constants.title_font);
		panel.add(lbl_name, gbc);
		gbc.gridy = 1;
		panel.add(lbl_nominal, gbc);
		gbc.gridwidth = 1;
		addRow(panel, gbc, 2, "Min. Value", tf_min);
		addRow(panel, gbc, 3, "Max. Value", tf_max);
		addRow(panel, gbc, 4, "Number of Points", tf_points);
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.gridwidth = 2;
		panel.add(chb_calc, gbc);

		JPanel buttons = new JPanel();
		JButton ok = new JButton("O.K.");
		JButton cancel = new JButton("Cancel");
		ok.setFont(Constants.buttons_font);
		cancel.setFont(Constants.buttons_font);
		ok.setBackground(Handler.instance().getButtonBackground());
		cancel.setBackground(Handler.instance().getButtonBackground());
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.CENTER;
		panel.add(buttons, gbc);
		getContentPane().add(panel);
		// Pressing Enter in any field triggers OK.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(getParent());
	}

	private void addRow(JPanel panel, GridBagConstraints gbc, int row, String label, JTextField tf) {
		gbc.gridx = 0;
		gbc.gridy = row;
		panel.add(new JLabel(label), gbc);
		gbc.gridx = 1;
		panel.add(tf, gbc);
	}

	/**
	 * The parameter's name, shown as the heading.
	 */
	public void setName(String name) {
		// Also sets the component name through the superclass; pack refits the window to the new
		// heading.
		super.setName(name);
		lbl_name.setText("Parameter: " + name);
		pack();
	}

	/**
	 * Shows the nominal value and proposes a range of +/-10% around it.
	 */
	public void setNominalVal(double value, int digits) {
		lbl_nominal.setText("Nominal Value: " + UtilsLeo.trimDoubleToString(value, digits));
		// Example: value 50 gives a delta of 5, so the fields show 45 and 55. Value -20 gives a
		// delta of 2, so they show -22 and -18, and min stays below max because the delta uses the
		// absolute value. Value 0 would give a delta of 0, so 1 is used instead and the range is
		// -1 to 1.
		double delta = Math.abs(value) * 0.1;
		if (delta == 0)
			delta = 1.0;
		tf_min.setText(UtilsLeo.trimDoubleToString(value - delta, digits));
		tf_max.setText(UtilsLeo.trimDoubleToString(value + delta, digits));
	}

	public void setCalculate(boolean calc) {
		chb_calc.setSelected(calc);
	}

	public boolean isCalculate() {
		return chb_calc.isSelected();
	}

	public String getMinValue() {
		return tf_min.getText().trim();
	}

	public String getMaxValue() {
		return tf_max.getText().trim();
	}

	public String getNumPts() {
		return tf_points.getText().trim();
	}

	private void onOK() {
		// Checks only the format of each string; the caller parses them afterwards.
		String min = getMinValue(), max = getMaxValue(), pts = getNumPts();
		if (!UtilsLeo.isDoubleString(min) || !UtilsLeo.isDoubleString(max)
				|| !UtilsLeo.isIntegerString(pts)) {
			Handler.instance().popMessage(new String[] {"Please enter numbers in all fields"},
				"Invalid Input", "error");
			return;
		}
		// Hides without disposing, so the caller can still read the fields.
		setVisible(false);
	}
}
