package lordano.utils.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.RepaintManager;

import lt.monarch.chart.view.LabeledChart;
import lt.monarch.chart.swing.JChartPanel;

/**
 * Chart panel that prints its chart on one page, scaled to the page's printable area with its
 * proportions kept. Double buffering is switched off for printing; the callers switch it back on
 * when the print job is done.
 */
public class PrintableChartPanel extends JChartPanel implements Printable {

	public PrintableChartPanel(LabeledChart chart) {
		super(chart);
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		if (pageIndex > 0)
			return NO_SUCH_PAGE;
		RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
		Graphics2D g2 = (Graphics2D) g;
		int w = getWidth() > 0 ? getWidth() : getPreferredSize().width;
		int h = getHeight() > 0 ? getHeight() : getPreferredSize().height;
		double scale = Math.min(pf.getImageableWidth() / w, pf.getImageableHeight() / h);
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.scale(scale, scale);
		g2.clipRect(0, 0, w, h);
		g2.setColor(Color.white);
		g2.fillRect(0, 0, w, h);
		// The chart is drawn at the panel's size, or at its preferred size before it is shown.
		getView().draw(g2, new Rectangle(0, 0, w, h));
		return PAGE_EXISTS;
	}
}
