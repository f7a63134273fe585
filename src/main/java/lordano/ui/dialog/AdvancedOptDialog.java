/*
 * Builds a grid of five text fields and a confidence-level combo with OK, Defaults and Cancel
 * buttons. The fields show default settings from construction and the caller's settings once
 * setMarqCntl is called. onOK parses and checks every field before writing any of them, so
 * rejected input leaves the MarqControl untouched and the dialog open. Closing the window acts
 * like Cancel.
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import lordano.core.Math.MarqControl;
import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * Modal editor of the Marquardt settings. OK writes the fields into the MarqControl given to
 * setMarqCntl (in place: some callers keep their own reference) and hides the dialog; Cancel
 * disposes it and leaves the settings unchanged. "Defaults" fills the fields with the default
 * settings.
 */
public class AdvancedOptDialog extends JDialog {

	/**
	 * Target of OK; when it is still null at OK time, onOK creates a new MarqControl that the
	 * caller can then fetch with getMarqCntl.
	 */
	private MarqControl m_marq;

	private JTextField tf_maxCalls = new JTextField(8);
	private JTextField tf_lambda = new JTextField(8);
	private JTextField tf_nsig = new JTextField(8);
	private JTextField tf_grad = new JTextField(8);
	private JTextField tf_sumSq = new JTextField(8);
	/**
	 * The selected index is stored as the confidence level, so the label order in
	 * Constants.Chi_CL_Label must match the level numbers.
	 */
	private JComboBox cb_confLevel = new JComboBox(Constants.Chi_CL_Label);

	public AdvancedOptDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		setTitle("Advanced Calculation Options");
		// The default close is disabled so that the listener below handles the window box exactly
		// like Cancel: hide, dispose, nothing written.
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
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Rows 0 to 5 hold the inputs; the button row below uses row 6 and spans both columns.
		addRow(panel, gbc, 0, "Max. Function Calls", tf_maxCalls);
		addRow(panel, gbc, 1, "Start Lambda", tf_lambda);
		addRow(panel, gbc, 2, "Convergence: Significant Digits", tf_nsig);
		addRow(panel, gbc, 3, "Convergence: Gradient (10^x)", tf_grad);
		addRow(panel, gbc, 4, "Convergence: Sum of Squares (10^x)", tf_sumSq);
		addRow(panel, gbc, 5, "Confidence Level", cb_confLevel);

		JPanel buttons = new JPanel();
		JButton ok = createButton("O.K.");
		JButton defaults = createButton("Defaults");
		JButton cancel = createButton("Cancel");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		defaults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only refills the fields; nothing reaches the MarqControl until OK is pressed.
				fillFields(new MarqControl());
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		buttons.add(ok);
		buttons.add(defaults);
		buttons.add(cancel);
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		panel.add(buttons, gbc);
		getContentPane().add(panel);
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(ok);
		// Filled here so the fields show values even if setMarqCntl is never called or is called
		// with null.
		fillFields(new MarqControl());
		pack();
	}

	private JButton createButton(String text) {
		JButton b = new JButton(text);
		b.setFont(Constants.buttons_font);
		b.setBackground(Handler.instance().getButtonBackground());
		return b;
	}

	private void addRow(JPanel panel, GridBagConstraints gbc, int row, String label, JComponent c) {
		gbc.gridx = 0;
		gbc.gridy = row;
		panel.add(new JLabel(label), gbc);
		gbc.gridx = 1;
		panel.add(c, gbc);
	}

	private void fillFields(MarqControl mc) {
		tf_maxCalls.setText(String.valueOf(mc.getMaxFuncCalls()));
		tf_lambda.setText(String.valueOf(mc.getLambdaStart()));
		tf_nsig.setText(String.valueOf(mc.GetConvNSig()));
		tf_grad.setText(String.valueOf(mc.GetConvGrad()));
		tf_sumSq.setText(String.valueOf(mc.GetConvSumSq()));
		int level = mc.getConfLevel();
		// A level outside the combo's range keeps the previous selection, e.g. level 7 with six
		// items leaves whatever was selected before.
		if (level >= 0 && level < cb_confLevel.getItemCount())
			cb_confLevel.setSelectedIndex(level);
	}

	public void setMarqCntl(MarqControl mc) {
		m_marq = mc;
		// With null the fields keep their text, and OK later creates a fresh MarqControl.
		if (mc != null)
			fillFields(mc);
	}

	public MarqControl getMarqCntl() {
		return m_marq;
	}

	private void onOK() {
		int calls, nsig;
		double lambda, grad, sumSq;
		try {
			calls = Integer.parseInt(tf_maxCalls.getText().trim());
			nsig = Integer.parseInt(tf_nsig.getText().trim());
			// Commas are turned into points so "0,01" parses as 0.01; the integer fields get no
			// such treatment, so "1,0" there fails and shows the message.
			lambda = Double.parseDouble(tf_lambda.getText().trim().replace(',', '.'));
			grad = Double.parseDouble(tf_grad.getText().trim().replace(',', '.'));
			sumSq = Double.parseDouble(tf_sumSq.getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			Handler.instance().popMessage(new String[] {"Please enter numbers in all fields"},
				"Invalid Input", "error");
			return;
		}
		// Gradient and sum-of-squares are not range-checked, so negative exponents such as -6
		// pass.
		if (calls < 1 || nsig < 1 || lambda <= 0) {
			Handler.instance().popMessage(new String[] {"Function calls and significant digits must be",
				"at least 1 and the start lambda positive"}, "Invalid Input", "error");
			return;
		}
		if (m_marq == null)
			m_marq = new MarqControl();
		m_marq.setMaxFuncCalls(calls);
		m_marq.SetConvNSig(nsig);
		m_marq.setLambdaStart(lambda);
		m_marq.SetConvGrad(grad);
		m_marq.SetConvSumSq(sumSq);
		m_marq.setConfLevel(cb_confLevel.getSelectedIndex());
		// The dialog is hidden, not disposed, so the caller can still read getMarqCntl after a
		// modal show returns.
		setVisible(false);
	}
}
