package lordano.utils;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Shows a tooltip window (HTML allowed) at a point of its owner component on request, and hides it
 * on request; plots use it for the values of a clicked point.
 */
public class PlotToolTipManager {
	private JComponent m_owner;
	private Popup m_tip;

	public PlotToolTipManager(JComponent owner) {
		m_owner = owner;
	}

	/**
	 * Shows the text at the point, given in the owner's coordinates. An open tip is replaced.
	 */
	public void showTipWindow(Point where, String text) {
		hideTipWindow();
		if (!m_owner.isShowing())
			return;
		JToolTip tip = m_owner.createToolTip();
		tip.setTipText(text);
		Point p = new Point(where);
		SwingUtilities.convertPointToScreen(p, m_owner);
		m_tip = PopupFactory.getSharedInstance().getPopup(m_owner, tip, p.x + 10, p.y + 10);
		m_tip.show();
	}

	public void hideTipWindow() {
		if (m_tip != null) {
			m_tip.hide();
			m_tip = null;
		}
	}
}
