/*
 * Builds borderless JSplitPanes with continuous layout, a 6-pixel divider and extra space shared
 * evenly between both sides.
 */
package lordano.utils;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split panes without borders and with a thin divider.
 */
public class TFCSplitPane {

	private TFCSplitPane() {
	}

	public static JSplitPane createStrippedSplitPane(int orientation, Component left, Component right) {
		JSplitPane split = new JSplitPane(orientation, true, left, right);
		split.setBorder(BorderFactory.createEmptyBorder());
		split.setDividerSize(6);
		// Only a Basic-derived UI exposes the divider; under any other look and feel the divider
		// keeps its own border.
		if (split.getUI() instanceof BasicSplitPaneUI) {
			BasicSplitPaneDivider divider = ((BasicSplitPaneUI) split.getUI()).getDivider();
			if (divider != null) {
				divider.setBorder(BorderFactory.createEmptyBorder());
			}
		}
		split.setResizeWeight(0.5);
		return split;
	}
}
