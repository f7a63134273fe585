/*
 * Non-modal viewer for a list of HTML page strings. setTableText stores the pages and shows the
 * first one. Previous and Next call showPage with the current index minus or plus one, and
 * showPage clamps that index and updates the page label and the button states. Print sends the
 * page currently in the editor pane to the printer after a check through Handler.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * Preview of a table rendered as HTML pages, with page navigation and printing of the page
 * shown.
 */
public class HtmlPreviewDialog extends JDialog {

	static Category logger = Category.getInstance(HtmlPreviewDialog.class.getName());

	/**
	 * Never null: setTableText turns a null argument into an empty array.
	 */
	private String[] m_pages = new String[0];
	/**
	 * Index of the page on screen, kept in range by showPage.
	 */
	private int m_page;

	private JEditorPane ep_page = new JEditorPane();
	private JLabel lbl_page = new JLabel();
	private JButton btn_prev;
	private JButton btn_next;

	public HtmlPreviewDialog(Frame parent) {
		super(parent, false);
		initComponents();
	}

	private void initComponents() {
		setTitle("Print Preview");
		// Closing the window through its frame disposes it, the same as the Close button does.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		// The content type must be set before any setText so that the page strings are read as
		// HTML.
		ep_page.setContentType("text/html");
		ep_page.setEditable(false);
		JScrollPane sp = new JScrollPane(ep_page);
		sp.setPreferredSize(new Dimension(650, 500));
		getContentPane().add(sp, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		btn_prev = createButton("< Previous");
		btn_next = createButton("Next >");
		JButton print = createButton("Print");
		JButton close = createButton("Close");
		btn_prev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPage(m_page - 1);
			}
		});
		btn_next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPage(m_page + 1);
			}
		});
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printPage();
			}
		});
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(btn_prev);
		buttons.add(lbl_page);
		buttons.add(btn_next);
		buttons.add(print);
		buttons.add(close);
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

	public void setTableTitle(String title) {
		setTitle(title);
	}

	/**
	 * @param pages one HTML document per page
	 */
	public void setTableText(String[] pages) {
		m_pages = pages == null ? new String[0] : pages;
		showPage(0);
	}

	private void showPage(int page) {
		if (m_pages.length == 0) {
			ep_page.setText("");
			lbl_page.setText("");
			btn_prev.setEnabled(false);
			btn_next.setEnabled(false);
			return;
		}
		// Clamping example: with 3 pages, a request for 5 becomes 2 and a request for -1 becomes
		// 0, so an out-of-range request shows the nearest end page.
		m_page = Math.max(0, Math.min(page, m_pages.length - 1));
		ep_page.setText(m_pages[m_page]);
		// Puts the view back at the start of the new page.
		ep_page.setCaretPosition(0);
		lbl_page.setText("Page " + (m_page + 1) + " of " + m_pages.length);
		btn_prev.setEnabled(m_page > 0);
		btn_next.setEnabled(m_page < m_pages.length - 1);
	}

	private void printPage() {
		// Printing stops without any message when checkRegMessage returns false.
		if (!Handler.instance().checkRegMessage())
			return;
		try {
			// Prints only the page shown in the pane, not all of m_pages.
			ep_page.print();
		} catch (PrinterException e) {
			logger.error("Printing problem", e);
			Handler.instance().popMessage(new String[] {"The page could not be printed", e.getMessage()},
				"Printing Problem", "error");
		}
	}
}
