package lordano.utils;

import java.awt.Component;

import org.netbeans.swing.tabcontrol.TabData;
import org.netbeans.swing.tabcontrol.TabbedContainer;

/**
 * Tab control with a close button on each tab (NetBeans tabbed container) and the
 * JTabbedPane-like calls the program uses. A "close" action that listeners do not consume
 * removes the tab.
 */
public class TFCTabcontrol extends TabbedContainer {

	public TFCTabcontrol() {
		super(TabbedContainer.TYPE_EDITOR);
		setShowCloseButton(true);
	}

	/**
	 * Appends a tab.
	 * @return index of the new tab
	 */
	public int addTab(String title, Component comp) {
		int index = getModel().size();
		getModel().addTab(index, new TabData(comp, null, title, title));
		if (getSelectionModel().getSelectedIndex() == -1) {
			getSelectionModel().setSelectedIndex(index);
		}
		return index;
	}

	public String getTitleAt(int index) {
		return getModel().getTab(index).getText();
	}

	public void setSelectedIndex(int index) {
		getSelectionModel().setSelectedIndex(index);
	}

	public int getSelectedIndex() {
		return getSelectionModel().getSelectedIndex();
	}

	/**
	 * Component of the selected tab, null when none is selected.
	 */
	public Component getSelectedComponent() {
		int index = getSelectedIndex();
		if (index < 0 || index >= getModel().size()) {
			return null;
		}
		return getModel().getTab(index).getComponent();
	}
}
