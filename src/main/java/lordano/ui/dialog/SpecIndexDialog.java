/*
 * Shows the points of several spectra as one table per tab and, in the editable form, keeps a
 * per-point copy of each point's selected flag, weight and S.D. so that table edits can be rolled
 * back. setSpectra must come first: it takes the copy, builds one SpectrumTableModel per non-null
 * spectrum and hooks one shared listener that raises the updated flag on any row update. OK only
 * hides the dialog and leaves the edits in the spectra. Cancel, Close and the window close button
 * all go through cancel, which restores the copy when editable and then disposes.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.SpectrumTableModel;

/**
 * Point table of each spectrum, one tab per spectrum.
 * <p>
 * Made with (Frame) it only shows the points and closes with "Close". Made with (Frame, modal)
 * the selection, weight and S.D. of the points can be edited, directly in the spectra given to
 * setSpectra: OK hides the dialog and isUpdated() tells whether anything was edited; Cancel
 * undoes the edits and disposes it.
 */
public class SpecIndexDialog extends JDialog {

	/**
	 * Fixed by the constructor used; it decides cell editing, the OK button, the button and window
	 * titles, and whether cancel restores.
	 */
	private final boolean m_editable;
	/**
	 * Raised by the table listener on a row update and cleared by setSpectra and restore; restore
	 * does nothing while it is false.
	 */
	private boolean m_updated;
	private ElliSpectrum[] m_spectra;
	/** per spectrum and point: selected flag, weight and S.D. before editing */
	private boolean[][] m_selBackup;
	/**
	 * Indexed by spectrum and then point; each entry is a copy of that point's weight array, or
	 * null when the spectrum returned null.
	 */
	private double[][][] m_weightBackup;
	private double[][][] m_sdBackup;

	private JTabbedPane tp_spectra = new JTabbedPane();

	public SpecIndexDialog(Frame parent) {
		super(parent, false);
		m_editable = false;
		initComponents();
	}

	public SpecIndexDialog(Frame parent, boolean modal) {
		super(parent, modal);
		m_editable = true;
		initComponents();
	}

	private void initComponents() {
		setTitle(m_editable ? "Select Data Points" : "Spectra Data Points");
		// Closing the window must not bypass cancel, so the default action is off and the listener
		// below calls cancel, which undoes edits just like the Cancel button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		tp_spectra.setPreferredSize(new Dimension(600, 400));
		getContentPane().add(tp_spectra, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		if (m_editable) {
			JButton ok = createButton("O.K.");
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only hides the dialog, so the edited values stay in the spectra; the caller
					// reads isUpdated afterwards.
					setVisible(false);
				}
			});
			buttons.add(ok);
		}
		JButton cancel = createButton(m_editable ? "Cancel" : "Close");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getParent());
	}

	private JButton createButton(String text) {
		JButton b = new JButton(text);
		b.setFont(Constants.buttons_font);
		b.setBackground(Handler.instance().getButtonBackground());
		return b;
	}

	public void setSpectra(ElliSpectrum[] spectra) {
		m_spectra = spectra;
		m_updated = false;
		// Tabs from an earlier call are dropped, and the flag restarts at false so it reflects
		// edits to this set only.
		tp_spectra.removeAll();
		if (spectra == null)
			return;
		// The copy is taken before any table exists, so it holds the values as they were handed
		// in.
		backup();
		TableModelListener listener = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Only row updates count as edits; structure changes (HEADER_ROW), inserts and
				// deletes leave the flag alone.
				if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() != TableModelEvent.HEADER_ROW)
					m_updated = true;
			}
		};
		for (int i = 0; i < spectra.length; i++) {
			if (spectra[i] == null)
				continue;
			SpectrumTableModel model = new SpectrumTableModel(spectra[i]);
			model.addTableModelListener(listener);
			// A cell is editable only when the dialog is editable and the model also allows that
			// cell, so in the (Frame) form every cell is read-only.
			JTable table = new JTable(model) {
				public boolean isCellEditable(int row, int col) {
					return m_editable && super.isCellEditable(row, col);
				}
			};
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
			table.getTableHeader().setFont(Constants.title_font);
			String name = spectra[i].getID();
			// A spectrum without an ID is named by its array position; for example, element 2
			// becomes "Spectrum 3" even when earlier elements were skipped as null.
			tp_spectra.addTab((name == null || name.length() == 0) ? "Spectrum " + (i + 1) : name,
					new JScrollPane(table));
		}
	}

	public boolean isUpdated() {
		return m_updated;
	}

	private void backup() {
		int n = m_spectra.length;
		m_selBackup = new boolean[n][];
		m_weightBackup = new double[n][][];
		m_sdBackup = new double[n][][];
		for (int i = 0; i < n; i++) {
			if (m_spectra[i] == null)
				continue;
			int size = m_spectra[i].getSize();
			m_selBackup[i] = new boolean[size];
			m_weightBackup[i] = new double[size][];
			m_sdBackup[i] = new double[size][];
			for (int j = 0; j < size; j++) {
				m_selBackup[i][j] = m_spectra[i].isSelected(j);
				m_weightBackup[i][j] = copy(m_spectra[i].getWeight(j));
				m_sdBackup[i][j] = copy(m_spectra[i].getSD(j));
			}
		}
	}

	private static double[] copy(double[] a) {
		return a == null ? null : a.clone();
	}

	private void restore() {
		if (m_spectra == null || !m_updated)
			return;
		for (int i = 0; i < m_spectra.length; i++) {
			if (m_spectra[i] == null)
				continue;
			// Weight and S.D. are put back as two values, elements 0 and 1 of the saved copy; a
			// point whose copy is null keeps its current value.
			for (int j = 0; j < m_selBackup[i].length; j++) {
				m_spectra[i].setSelect(m_selBackup[i][j], j);
				if (m_weightBackup[i][j] != null)
					m_spectra[i].setWeight(m_weightBackup[i][j][0], m_weightBackup[i][j][1], j);
				if (m_sdBackup[i][j] != null)
					m_spectra[i].setSD(m_sdBackup[i][j][0], m_sdBackup[i][j][1], j);
			}
		}
		m_updated = false;
	}

	private void cancel() {
		if (m_editable)
			restore();
		// The dialog is hidden before dispose; for a modal dialog, hiding returns control to the
		// caller of setVisible(true).
		setVisible(false);
		dispose();
	}
}
