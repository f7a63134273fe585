/*
 * Collects a thickness range and a number of trial points for a custom order search in a modal
 * dialog. Callers seed the fields with setThickness or the explicit setters, show the dialog, and
 * read the values through the getters once it returns. The getters parse the current field text on
 * each call. OK goes through onOK, which validates all three fields and hides the dialog only when
 * they pass; Cancel and the close box hide and dispose it instead.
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import lordano.core.Ellipsometry.Thickness;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Modal input of a custom order search: the thickness range and the number of trial
 * thicknesses, in Angstrom. OK hides the dialog, Cancel disposes it. The getters parse the
 * fields and throw NumberFormatException on bad input.
 */
public class OrderSearchDialog extends JDialog {

	private JLabel lbl_thickness = new JLabel();
	private JTextField tf_min = new JTextField(10);
	private JTextField tf_max = new JTextField(10);
	/**
	 * Starts at 10 points, while the min and max fields start empty so that setThickness can tell
	 * whether a range was already given.
	 */
	private JTextField tf_points = new JTextField("10", 10);

	public OrderSearchDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		setTitle("Custom Order Search");
		// The close box is routed through the listener below so it behaves like Cancel: the dialog
		// is hidden and disposed, and nothing is validated.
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

		lbl_thickness.setFont(Constants.title_font);
		// The thickness title spans both columns of row 0. gridwidth goes back to 1 before addRow,
		// which shares this constraints object and sets only gridx and gridy.
		gbc.gridwidth = 2;
		panel.add(lbl_thickness, gbc);
		gbc.gridwidth = 1;
		String unit = ", " + Thickness.Label[Thickness.ANGSTROM];
		addRow(panel, gbc, 1, "Min. Thickness" + unit, tf_min);
		addRow(panel, gbc, 2, "Max. Thickness" + unit, tf_max);
		addRow(panel, gbc, 3, "Number of Points", tf_points);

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
		gbc.gridx = 0;
		gbc.gridy = 4;
		// The button row sits under the three input rows, spans both columns and is centred.
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		panel.add(buttons, gbc);
		getContentPane().add(panel);
		// Enter triggers OK, and so runs the same validation as a click.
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
	 * Shows the layer's thickness and, unless a range was set, proposes half to one and a half
	 * times it.
	 */
	public void setThickness(Thickness th) {
		double t = th.getValue(Thickness.ANGSTROM);
		lbl_thickness.setText("Layer Thickness: " + UtilsLeo.trimDoubleToString(t, 1) + " "
				+ Thickness.Label[Thickness.ANGSTROM]);
		// A field is filled only when it is blank, so a range set earlier with setMinThickness or
		// setMaxThickness survives; for t = 200 the defaults are 0.5·200 = 100 and 1.5·200 = 300.
		if (tf_min.getText().trim().length() == 0)
			tf_min.setText(UtilsLeo.trimDoubleToString(0.5 * t, 1));
		if (tf_max.getText().trim().length() == 0)
			tf_max.setText(UtilsLeo.trimDoubleToString(1.5 * t, 1));
	}

	public void setMinThickness(Thickness th) {
		tf_min.setText(UtilsLeo.trimDoubleToString(th.getValue(Thickness.ANGSTROM), 1));
	}

	public void setMaxThickness(Thickness th) {
		tf_max.setText(UtilsLeo.trimDoubleToString(th.getValue(Thickness.ANGSTROM), 1));
	}

	public void setNumPoints(int n) {
		tf_points.setText(String.valueOf(n));
	}

	public double getMinThickness() throws NumberFormatException {
		// A comma is read as the decimal point, so "12,5" gives 12.5; blank or other text throws
		// NumberFormatException.
		return Double.parseDouble(tf_min.getText().trim().replace(',', '.'));
	}

	public double getMaxThickness() throws NumberFormatException {
		return Double.parseDouble(tf_max.getText().trim().replace(',', '.'));
	}

	public int getNumPoints() throws NumberFormatException {
		// Unlike the thickness getters, this replaces no comma, so only a plain integer parses.
		return Integer.parseInt(tf_points.getText().trim());
	}

	/**
	 * The range must hold at least two points between two non-negative thicknesses in rising
	 * order; otherwise the dialog stays open.
	 */
	private void onOK() {
		try {
			double min = getMinThickness();
			double max = getMaxThickness();
			int n = getNumPoints();
			// The checks run in order: min 0 with max 50 and 5 points passes, while min 100 with
			// max 100 fails because max must exceed min strictly.
			if (min < 0 || max <= min || n < 2) {
				Handler.instance().popMessage(new String[] {"Min. thickness must be positive and less than Max.",
					"and at least 2 points are needed"}, "Invalid Range", "error");
				return;
			}
		} catch (NumberFormatException e) {
			Handler.instance().popMessage(new String[] {"Please enter numbers in all fields"},
				"Invalid Input", "error");
			return;
		}
		// Hiding ends the caller's modal wait. The dialog is not disposed, which lets the caller
		// tell OK apart from Cancel and the close box.
		setVisible(false);
	}
}
