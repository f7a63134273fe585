/*
 * Lets the user tick labelled options in a modal dialog and reports the result only when OK was
 * pressed. The constructor builds the message lines, one check box per label and two buttons that
 * both just hide the dialog. Because the dialog is modal, setVisible(true) blocks until a button
 * hides it. The getters then use the m_accepted flag set by OK to choose between the current ticks
 * and the copied initial states.
 */
package lordano.utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog with one check box per option.
 * OK keeps the ticks; Cancel or closing the window restores the states passed in.
 */
public class OptionsCheckBoxSelection extends JDialog {

	private JCheckBox[] m_boxes;
	private boolean[] m_initial;
	private String[] m_labels;
	private boolean m_accepted = false;

	public OptionsCheckBoxSelection(Frame parent, String[] message, boolean[] states, String[] labels) {
		super(parent, true);
		setTitle("Selection");
		m_labels = labels;
		// The states are copied so later changes to the caller's array cannot alter what Cancel
		// returns.
		m_initial = states.clone();

		JPanel main = new JPanel(new BorderLayout(5, 5));
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (message != null) {
			JPanel lines = new JPanel(new GridLayout(0, 1));
			for (int i = 0; i < message.length; i++) {
				if (message[i] != null) {
					lines.add(new JLabel(message[i]));
				}
			}
			main.add(lines, BorderLayout.NORTH);
		}

		JPanel boxes = new JPanel(new GridLayout(0, 1));
		m_boxes = new JCheckBox[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// The labels fix the number of boxes; a label with no matching state starts unticked,
			// so three labels with two states leave the third box clear.
			m_boxes[i] = new JCheckBox(labels[i], i < states.length && states[i]);
			boxes.add(m_boxes[i]);
		}
		main.add(new JScrollPane(boxes), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_accepted = true;
				setVisible(false);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		main.add(buttons, BorderLayout.SOUTH);

		getContentPane().add(main);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * States of the options: the ticks after OK, the initial states otherwise.
	 */
	public boolean[] getSelection() {
		if (!m_accepted) {
			// A copy is returned so the caller cannot change the stored states; its length is that
			// of the states passed in, which may differ from the number of boxes.
			return m_initial.clone();
		}
		boolean[] res = new boolean[m_boxes.length];
		for (int i = 0; i < m_boxes.length; i++) {
			res[i] = m_boxes[i].isSelected();
		}
		return res;
	}

	/**
	 * Labels of the ticked options after OK; null after Cancel or when none is ticked.
	 */
	public String[] getSelectedRecords() {
		if (!m_accepted) {
			return null;
		}
		ArrayList sel = new ArrayList();
		for (int i = 0; i < m_boxes.length; i++) {
			if (m_boxes[i].isSelected()) {
				sel.add(m_labels[i]);
			}
		}
		if (sel.isEmpty()) {
			return null;
		}
		return (String[]) sel.toArray(new String[sel.size()]);
	}
}
