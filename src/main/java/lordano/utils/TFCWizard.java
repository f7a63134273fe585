package lordano.utils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.zfqjava.swing.event.WizardListener;

/**
 * Wizard shared through Handler.getWizard: pages shown one at a time, with Back, Next,
 * Finish and Cancel control buttons (indices 0..3). The selection model holds the shown page;
 * the wizard's own listener on it updates the buttons on every step and is not among the
 * change listeners it reports.
 */
public class TFCWizard extends JPanel {

	public static final int BACK = 0;
	public static final int NEXT = 1;
	public static final int FINISH = 2;
	public static final int CANCEL = 3;

	private CardLayout m_cards = new CardLayout();
	private JPanel m_pages = new JPanel(m_cards);
	private int m_pageCount = 0;
	private SingleSelectionModel m_selection = new DefaultSingleSelectionModel();
	private JButton[] m_buttons;

	public TFCWizard() {
		super(new BorderLayout());
		add(m_pages, BorderLayout.CENTER);
		m_buttons = new JButton[] { new JButton("< Back"), new JButton("Next >"),
				new JButton("Finish"), new JButton("Cancel") };
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < m_buttons.length; i++) {
			bar.add(m_buttons[i]);
		}
		add(bar, BorderLayout.SOUTH);
		m_buttons[BACK].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectedIndex(m_selection.getSelectedIndex() - 1);
			}
		});
		m_buttons[NEXT].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectedIndex(m_selection.getSelectedIndex() + 1);
			}
		});
		// the wizard's own step listener: shows the selected page and updates the buttons
		ChangeListener stepper = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				showSelectedPage();
			}
		};
		m_selection.addChangeListener(stepper);
		showSelectedPage();
	}

	/**
	 * Shows page index; an index outside the pages is ignored.
	 */
	public void setSelectedIndex(int index) {
		if (index < 0 || index >= m_pageCount) {
			return;
		}
		m_selection.setSelectedIndex(index);
	}

	public SingleSelectionModel getSelectionModel() {
		return m_selection;
	}

	public void removeAllPage() {
		m_pages.removeAll();
		m_pageCount = 0;
		m_selection.clearSelection();
		showSelectedPage();
	}

	public JButton getControlButton(int index) {
		return m_buttons[index];
	}

	public WizardListener[] getWizardListeners() {
		return listenerList.getListeners(WizardListener.class);
	}

	public void removeWizardListener(WizardListener l) {
		listenerList.remove(WizardListener.class, l);
	}

	public ChangeListener[] getChangeListeners() {
		return listenerList.getListeners(ChangeListener.class);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
		m_selection.removeChangeListener(l);
	}

	private void showSelectedPage() {
		int index = m_selection.getSelectedIndex();
		if (index >= 0 && index < m_pageCount) {
			m_cards.show(m_pages, String.valueOf(index));
		}
		m_buttons[BACK].setEnabled(index > 0);
		m_buttons[NEXT].setEnabled(index >= 0 && index < m_pageCount - 1);
		m_buttons[FINISH].setEnabled(index == m_pageCount - 1 && m_pageCount > 0);
	}
}
