/*
 * Shows the statistics of a finished Marquardt fit as HTML in a scrolling text pane. The
 * constructor builds the pane once. setData reads the fitter's counters, gradient, lambda,
 * residual and chi values, stop condition and parameters, renders them as a single HTML string and
 * packs the dialog to fit. Each call to setData replaces the previous text.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;

/**
 * Shows the fit details of a Marquardt calculation.
 */
public class CalcDetailsDialog extends JDialog {
    public static int signDig = 5;
	/**
	 * Created by buildLayout from the constructor, so setData can rely on it being present.
	 */
	JTextPane ta;
    public CalcDetailsDialog(Frame frame, boolean isModal) {
	super(frame, isModal);
	buildLayout();
    }

	private void buildLayout() {
		getContentPane().setLayout(new BorderLayout());
		ta = new JTextPane();
		// HTML editor kit, so the markup built in setData is rendered rather than shown as raw
		// text.
		ta.setEditorKit(new HTMLEditorKit());
		JScrollPane scroll = new JScrollPane(ta);
		scroll.setMinimumSize(new Dimension(300, 100));
		scroll.setPreferredSize(new Dimension(500, 200));
		getContentPane().add(scroll);
		setTitle("Calculation Results Details");
	}

	public void setData(Marquardt marquardt) {
	StringBuffer sb = new StringBuffer();
	// Shared ending for each metric line: it closes the bold value and starts a new line.
	String te = "</strong><BR>";
	sb.append("<html>");
	sb.append("Number of Calculated Parameters: ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.numParam()));
	sb.append(te);

	sb.append("Number of Function Calls: ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.funcCalls()));
	sb.append(te);

	sb.append("Number of Iterations: ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.numIterations()));
	sb.append(te);

	sb.append("Value of Gradient(|grad|): ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.normGrad()));
	sb.append(te);

	sb.append("Value of Lambda: ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.lambda()));
	sb.append(te);

	sb.append("Value of Residual Sum Squared: ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.sumResidSq()));
	// The residual sum and the chi squared lines each show the fitter's standard value in
	// parentheses after the main value.
	sb.append(" (");
	sb.append(String.valueOf(marquardt.getStandardSumResSq()));
	sb.append(" )");
	sb.append(te);

	sb.append("Value of Chi Squared: ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.chiSq()));
	sb.append(" (");
	sb.append(String.valueOf(marquardt.getStandardChiSq()));
	sb.append(" )");
	sb.append(te);

	sb.append("Value of Chi : ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.chi()));
	sb.append(te);

	sb.append("Number of Significant Digits : ");
	sb.append("<strong>");
	sb.append(String.valueOf(marquardt.getDisplaySignDigit()));
	sb.append(te);

	sb.append("Stop Condition : ");
	sb.append("<strong>");
	sb.append(marquardt.getConvergenceType());
	sb.append("</strong>");sb.append("<BR>");

	sb.append("<BR>");
	sb.append("<strong>");
	sb.append("Calculated parameters: ");
	sb.append("</strong>");sb.append("<BR>");
	sb.append("<font face=\"Arial\" size=\"2\">");
	sb.append("(parameters and CI are in the original unit that are used in calculation)");
	sb.append("</font>");
	sb.append("<BR>");

	// One line per parameter: the name, the value formatted with the fitter's display significant
	// digits, then the confidence limit as unrounded String.valueOf output.
	List params = marquardt.getParameters();
	Parameter param;
	for (int p = 0; p < params.size(); p++) {
	    param = (Parameter)params.get(p);
	    sb.append(param.getName());
	    sb.append(":  ");
	    sb.append("<strong>");
	    sb.append(param.getDisplayValue(marquardt.getDisplaySignDigit()));
	    sb.append("  +/-  ");
	    sb.append(String.valueOf(param.getConfLimit()));
	    sb.append("</strong>");
	    sb.append("<BR>");
	}
	sb.append("</html>");
	// setText replaces any earlier content, and pack resizes the dialog to the 500 by 200
	// preferred scroll pane plus decorations.
	ta.setText(sb.toString());
	pack();
    }
}
