/*
 * Edits a ChartProperties object in place through a modal form. The constructor builds a six-row
 * grid and a button bar, then fill copies the properties into the fields before the window is
 * packed and centred. One listener serves OK, Cancel and both fit checkboxes. OK goes through
 * accept, which checks both ranges with range before any setter runs, so rejected input leaves the
 * properties untouched. Cancel only hides the dialog. Blank title fields become null and null
 * titles show as blank, so a missing title survives the round trip.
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ChartProperties;

/**
 * Modal editor of the properties of a spectra chart: chart and axis titles (empty means the title
 * the data gives), legend, grid, and fixed or fitted X and Y ranges. OK writes the properties and
 * raises their update flag when the title or the legend changed, so that the chart is rebuilt.
 */
public class ChartConfigDialog extends JDialog {

	private static Category logger = Category.getInstance("lordano.ui.dialog.ChartConfigDialog");

	/**
	 * The properties object being edited; accept writes into this same object, so the caller sees
	 * the changes once the modal dialog has been hidden.
	 */
	private final ChartProperties m_prop;
	private JTextField tf_title = new JTextField(20);
	private JTextField tf_titleX = new JTextField(20);
	private JTextField tf_titleY = new JTextField(20);
	private JCheckBox cb_legend = new JCheckBox("Show legend");
	private JCheckBox cb_grid = new JCheckBox("Show grid");
	private JCheckBox cb_autoX = new JCheckBox("Fit X to data");
	private JCheckBox cb_autoY = new JCheckBox("Fit Y to data");
	private JTextField tf_minX = new JTextField(8);
	private JTextField tf_maxX = new JTextField(8);
	private JTextField tf_minY = new JTextField(8);
	private JTextField tf_maxY = new JTextField(8);
	private JButton btn_ok;
	private JButton btn_cancel;

	public ChartConfigDialog(Frame frame, ChartProperties prop) {
		// Modal, so the caller's setVisible(true) returns only after OK or Cancel has hidden the
		// dialog.
		super(frame, true);
		m_prop = prop;
		setTitle("Plot Properties");
		getContentPane().setLayout(new BorderLayout());

		JPanel p_fields = new JPanel(new GridBagLayout());
		p_fields.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(4, 5, 4, 5);
		gc.anchor = GridBagConstraints.WEST;
		addRow(p_fields, gc, 0, "Chart title", tf_title, null, null);
		addRow(p_fields, gc, 1, "X axis title", tf_titleX, null, null);
		addRow(p_fields, gc, 2, "Y axis title", tf_titleY, null, null);
		// This row has empty label text; because c3 is null, the legend box takes column 1 alone
		// and the grid box spans columns 2 and 3.
		addRow(p_fields, gc, 3, "", cb_legend, cb_grid, null);
		// The range rows fill all four columns: the fit checkbox, then the min and max fields,
		// each one cell wide.
		addRow(p_fields, gc, 4, "X range", cb_autoX, tf_minX, tf_maxX);
		addRow(p_fields, gc, 5, "Y range", cb_autoY, tf_minY, tf_maxY);
		getContentPane().add(p_fields, BorderLayout.CENTER);

		JPanel p_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		p_buttons.setBackground(Color.lightGray);
		btn_ok = Handler.instance().createButton("OK", null, 100, 25, new String[] { "Apply the properties" });
		btn_cancel = Handler.instance().createButton("Cancel", null, 100, 25, new String[] { "Keep the chart as it is" });
		p_buttons.add(btn_ok);
		p_buttons.add(btn_cancel);
		getContentPane().add(p_buttons, BorderLayout.SOUTH);

		// Any event that comes from neither button must come from a fit checkbox, so the else
		// branch only refreshes which range fields are editable.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == btn_ok)
					accept();
				else if (e.getSource() == btn_cancel)
					setVisible(false);
				else
					enableRanges();
			}
		};
		btn_ok.addActionListener(al);
		btn_cancel.addActionListener(al);
		cb_autoX.addActionListener(al);
		cb_autoY.addActionListener(al);
		fill();
		pack();
		UtilsLeo.centerDialog(this);
	}

	/**
	 * Puts a label in column 0 and up to three components in columns 1 to 3. A missing trailing
	 * component lets the one before it widen to column 3, so c1 alone gets width 3. The
	 * constraints object is shared between calls, which is why gridx and gridwidth are set every
	 * time.
	 */
	private void addRow(JPanel p, GridBagConstraints gc, int row, String label, java.awt.Component c1,
			java.awt.Component c2, java.awt.Component c3) {
		gc.gridy = row;
		gc.gridx = 0;
		gc.gridwidth = 1;
		p.add(new JLabel(label), gc);
		gc.gridx = 1;
		gc.gridwidth = c2 == null ? 3 : 1;
		p.add(c1, gc);
		if (c2 != null) {
			gc.gridx = 2;
			gc.gridwidth = c3 == null ? 2 : 1;
			p.add(c2, gc);
		}
		if (c3 != null) {
			gc.gridx = 3;
			gc.gridwidth = 1;
			p.add(c3, gc);
		}
	}

	/** Shows the present properties. */
	private void fill() {
		tf_title.setText(text(m_prop.getTitle()));
		tf_titleX.setText(text(m_prop.getTitleX()));
		tf_titleY.setText(text(m_prop.getTitleY()));
		cb_legend.setSelected(m_prop.isLegend());
		cb_grid.setSelected(m_prop.isGrid());
		cb_autoX.setSelected(m_prop.isAutoScaleX());
		cb_autoY.setSelected(m_prop.isAutoScaleY());
		// The range is shown even while fitting is on, so unticking a fit box starts from these
		// values.
		tf_minX.setText(UtilsLeo.trimDoubleToString(m_prop.getRangeX()[0], 4));
		tf_maxX.setText(UtilsLeo.trimDoubleToString(m_prop.getRangeX()[1], 4));
		tf_minY.setText(UtilsLeo.trimDoubleToString(m_prop.getRangeY()[0], 4));
		tf_maxY.setText(UtilsLeo.trimDoubleToString(m_prop.getRangeY()[1], 4));
		// Must come after the checkboxes are set, because the enabled state is read from them.
		enableRanges();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	/**
	 * A blank or whitespace-only field gives null, so "" and "  " are treated alike.
	 */
	private static String title(JTextField tf) {
		String s = tf.getText().trim();
		return s.length() == 0 ? null : s;
	}

	/**
	 * A range field is editable only while its axis is not fitted to the data.
	 */
	private void enableRanges() {
		tf_minX.setEnabled(!cb_autoX.isSelected());
		tf_maxX.setEnabled(!cb_autoX.isSelected());
		tf_minY.setEnabled(!cb_autoY.isSelected());
		tf_maxY.setEnabled(!cb_autoY.isSelected());
	}

	/** Writes the properties and closes, unless a fixed range is not two different numbers. */
	private void accept() {
		// Both ranges are checked before anything is written, so a bad Y range cannot leave an X
		// change half applied.
		double[] rx = range(tf_minX, tf_maxX, cb_autoX.isSelected());
		double[] ry = range(tf_minY, tf_maxY, cb_autoY.isSelected());
		if (rx == null || ry == null) {
			Handler.instance().popMessage(new String[] { "Please enter two different numbers",
				"for each fixed range" }, "Plot Properties", "warning");
			return;
		}
		String title = title(tf_title);
		// Only a change to the legend or the chart title sets the update flag; axis titles, grid
		// and ranges are written without it. The title test is null-aware: a blank field against a
		// stored null is no change, while a blank field against a stored "Spectra" is a change.
		boolean rebuild = cb_legend.isSelected() != m_prop.isLegend()
			|| (title == null ? m_prop.getTitle() != null : !title.equals(m_prop.getTitle()));
		m_prop.setTitle(title);
		m_prop.setTitleX(title(tf_titleX));
		m_prop.setTitleY(title(tf_titleY));
		m_prop.setLegend(cb_legend.isSelected());
		m_prop.setGrid(cb_grid.isSelected());
		// The values go along with the fit flag in every case; when fitting is on, they are the
		// typed numbers or {0, 1}.
		m_prop.setRangeX(cb_autoX.isSelected(), rx[0], rx[1]);
		m_prop.setRangeY(cb_autoY.isSelected(), ry[0], ry[1]);
		// The flag is only ever raised here and never cleared, so a flag that is already set stays
		// set.
		if (rebuild)
			m_prop.setUpdate(true);
		logger.debug("Chart properties set, rebuild " + rebuild);
		setVisible(false);
	}

	/** The typed range; a fitted range keeps the shown values. Null when not valid. */
	private static double[] range(JTextField min, JTextField max, boolean auto) {
		// Traces: fixed with "a" and "5" gives null; fitted with "a" and "5" gives {0, 1}; fixed
		// with "2" and "7" gives {2, 7}.
		String s1 = min.getText().trim(), s2 = max.getText().trim();
		if (!UtilsLeo.isDoubleString(s1) || !UtilsLeo.isDoubleString(s2))
			return auto ? new double[] {0, 1} : null;
		double v1 = UtilsLeo.stringToDouble(s1), v2 = UtilsLeo.stringToDouble(s2);
		// Equal ends are rejected only for a fixed range. A fitted range keeps them: 3 and 3 with
		// fitting on gives {3, 3}.
		if (v1 == v2 && !auto)
			return null;
		return new double[] {v1, v2};
	}
}
