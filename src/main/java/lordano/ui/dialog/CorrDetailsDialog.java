/*
 * Shows the absolute parameter correlations of a Marquardt fit as an HTML table in a scrollable
 * text pane inside a dialog. buildLayout creates the pane once at construction, and each setData
 * call rebuilds the whole table from the fit's parameter list and correlation matrix, then resizes
 * the dialog.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

public class CorrDetailsDialog extends JDialog {

	JTextPane textPane;

	/**
	 * Constructor for the CorrDetailsDialog object.
	 * 
	 * @param frame
	 *            The owner frame.
	 * @param modality
	 *            true if the dialog is modal, false otherwise.
	 */
	public CorrDetailsDialog(Frame frame, boolean modality) {
		super(frame, modality);
		buildLayout();
	}

	/**
	 * Creates the layout for the dialog.
	 */
	private void buildLayout() {
		getContentPane().setLayout(new BorderLayout());
		textPane = new JTextPane();
		// The HTML editor kit makes setText render the table markup instead of showing it as text.
		textPane.setEditorKit(new HTMLEditorKit());
		JScrollPane jspane = new JScrollPane(textPane);
		jspane.setMinimumSize(new Dimension(300, 100));
		jspane.setPreferredSize(new Dimension(500, 200));
		getContentPane().add(jspane);
		setTitle("Parameters Correlation Data");
	}

	/**
	 * Displays the parameter correlation table.
	 * 
	 * @param marq
	 *            The fit whose parameter correlations are shown.
	 */
	public void setData(Marquardt marq) {
		List parList = marq.getParameters();
		int pNum = parList.size();
		// The matrix is indexed in the order of parList, and rows and columns are read up to pNum.
		double[][] result = marq.correlation();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.print("<TABLE BORDER=1 cellpadding=\"10%\" >");
		pw.print("<TR><TD align=center WIDTH=\"100\">Parameter</TD>");

		for (int i = 0; i < pNum; i++) {
			pw.print("<TD align=" + "center" + " WIDTH=\"" + "100" + "\">" + ((Parameter) parList.get(i)).getName()
					+ "</TD>");
		}
		pw.print("</TR>");
		for (int curr = 0; curr < pNum; curr++) {
			// next runs from 0 to pNum: cell 0 is the row's parameter name and cells 1..pNum read
			// result[curr][next-1], so with 2 parameters each row has 3 cells.
			for (int next = 0; next <= pNum; next++) {
				if (next == 0) {
					pw.print("<TR><TD align=center WIDTH=\"" + "100" + "\">" + ((Parameter) parList.get(curr)).getName()
							+ "</TD>");
				}
				else {
					// Signs are dropped, so -0.9 and 0.9 show alike; the value is trimmed with 3
					// as the digit argument.
					pw.print("<TD align=" + "center" + " WIDTH=\"" + "100" + "\">"
							+ UtilsLeo.trimDoubleToString(Math.abs(result[curr][next - 1]), 3) + "</TD>");
				}
			}
			pw.print("</TR>");
		}
		pw.println("</TABLE>");
		pw.close();
		textPane.setText(sw.toString());
		// Pack resizes the dialog to fit the new content, starting from the scroll pane's 500x200
		// preferred size.
		pack();
	}
}
