package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.core.Store.DbRecord;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Identity of a stored record: editable name and comment, and the date and owner the store
 * gave it.
 */
public class RecordIdPanel extends JPanel {

	private JTextField tf_name = new JTextField(20);
	private JTextField tf_comment = new JTextField(20);
	private JLabel lbl_date = new JLabel();
	private JLabel lbl_owner = new JLabel();

	public RecordIdPanel() {
		super(new GridBagLayout());
		setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Record"));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 5, 3, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		addRow(gbc, 0, "Name:", tf_name);
		addRow(gbc, 1, "Comment:", tf_comment);
		addRow(gbc, 2, "Date:", lbl_date);
		addRow(gbc, 3, "Owner:", lbl_owner);
	}

	private void addRow(GridBagConstraints gbc, int row, String label, JComponent c) {
		JLabel lbl = new JLabel(label);
		lbl.setFont(Constants.title_font);
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.weightx = 0;
		add(lbl, gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		add(c, gbc);
	}

	/**
	 * Shows the record's name, comment, date and owner.
	 */
	public void setRecord(DbRecord record) {
		if (record == null)
			return;
		tf_name.setText(record.m_name == null ? "" : record.m_name);
		tf_comment.setText(record.m_comment == null ? "" : record.m_comment);
		lbl_date.setText(record.m_date == 0 ? "" : UtilsLeo.getDateString(new Date(record.m_date)));
		lbl_owner.setText(record.m_owner == null ? "" : record.m_owner);
		Handler.instance().setSpecialBorder(tf_name, true);
	}

	/**
	 * Refreshes the panel from the record as the store now holds it, after a save.
	 */
	public void getRecord(DbRecord record) {
		setRecord(record);
	}

	public String getRecordName() {
		return tf_name.getText().trim();
	}

	public String getRecordComment() {
		return tf_comment.getText();
	}

	/**
	 * @return false, and the name field marked, when the name is empty
	 */
	public boolean validateInput() {
		return Handler.instance().setSpecialBorder(tf_name, getRecordName().length() > 0);
	}
}
