/*
 * Wraps the given CalcParamTableModel in a JTable inside a scroll pane titled "Parameters" with a
 * preferred size of 500 by 150, and keeps the model for getModel so callers change the table
 * through the model. Only one row can be selected at a time, and columns cannot be dragged into a
 * new order, so view columns keep the model's column order.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.CalcParamTableModel;

/**
 * Scrolled table of the calculated parameters of the calculation dialog.
 */
public class CalcParamTablePanel extends JPanel {

	private JTable tbl_params;
	private CalcParamTableModel m_model;

	public CalcParamTablePanel(CalcParamTableModel model) {
		super(new BorderLayout());
		m_model = model;
		tbl_params = new JTable(model);
		tbl_params.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tbl_params.getTableHeader().setBackground(Handler.instance().getButtonBackground());
		tbl_params.getTableHeader().setFont(Constants.title_font);
		tbl_params.getTableHeader().setReorderingAllowed(false);
		JScrollPane sp = new JScrollPane(tbl_params);
		sp.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Parameters"));
		sp.setPreferredSize(new Dimension(500, 150));
		add(sp, BorderLayout.CENTER);
	}

	public CalcParamTableModel getModel() {
		return m_model;
	}
}
