/*
 * Adds a side panel to the material/layer dialog that switches the shared material table between a
 * parametric material and a sampled n,k table, and keeps materials in the current cache. The base
 * constructor builds the window first; this class then adds a button panel and a list of cached
 * material names to the base's table panel. Buttons and popup items all report to one
 * ButtonAction, which dispatches on the action command. List double clicks and popup items look
 * materials up in the cache by their listed name and hand them to the MaterialLayerCtrl singleton.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import lordano.core.Ellipsometry.AnisotropicMaterial;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.table.MaterialTableModel;

public class MaterialCreator extends MaterialLayerBaseDialog {

	private JButton btn_Cache, btn_NKTable;
	private JList lst_Cache;
	JPopupMenu pm_Mat;
	private ButtonAction m_action;
	/**
	 * Non-null only while the table shows a tabular copy built from a parametric material; it
	 * holds that parametric material so the next toggle can restore it.
	 */
	private ParamMaterialBase m_paramMaterial;

	public MaterialCreator(Frame parent, boolean modal) {
		super(parent, modal);
		// Runs after the base constructor has finished, so m_materialTablePanel already exists
		// when the side panel is added to it.
		initComponents();
	}

	private void initComponents() {
		// Must be created before createButton and createMenuItem, which register it on each button
		// and menu item.
		m_action = new ButtonAction();
		JPanel cPanel = new JPanel(), bPanel;
		cPanel.setLayout(new GridBagLayout());
		cPanel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));

		GridBagConstraints gbc = new GridBagConstraints();
		bPanel = new JPanel();
		bPanel.setLayout(new GridBagLayout());
		bPanel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		bPanel.setPreferredSize(new Dimension(130, 75));
		bPanel.setMinimumSize(new Dimension(115, 75));

		btn_NKTable = createButton("NKTable", "table16.gif");
		gbc.fill = gbc.BOTH;
		gbc.insets = new Insets(10, 10, 5, 10);
		bPanel.add(btn_NKTable, gbc);

		btn_Cache = createButton("Cache", "cache.gif");
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = gbc.BOTH;
		gbc.insets = new Insets(5, 10, 10, 10);
		bPanel.add(btn_Cache, gbc);

		// Resets the constraints reused from the buttons, so the button panel sits in the top cell
		// of cPanel and the list below takes the remaining height.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		cPanel.add(bPanel, gbc);

		lst_Cache = new JList();
		JScrollPane scrollPane_Forms = new JScrollPane();
		scrollPane_Forms.setBorder(Constants.getBorder(Constants.TITLE_BORDER,
				"Cached Materials"));
		scrollPane_Forms.setPreferredSize(new Dimension(130, 110));
		scrollPane_Forms.setMinimumSize(new Dimension(130, 100));

		lst_Cache.setModel(new LordanoListModel());
		// A press opens the popup menu; a full click is passed on and acts only if it is a double
		// click.
		lst_Cache.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent evt) {
				showPopup(evt);
			}

			public void mouseClicked(MouseEvent evt) {
				handleListClick(evt);
			}
		});
		scrollPane_Forms.setViewportView(lst_Cache);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = gbc.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(5, 5, 5, 5);
		cPanel.add(scrollPane_Forms, gbc);

		m_materialTablePanel.addPanel(cPanel);

		// The list is filled once, from the cache that is current at construction; later entries
		// arrive through addToCache.
		loadCachedList();
		createPopupMenu();
		setTitle("Materials Dialog");
	}

	private void loadCachedList() {
		Collection c = CacheMgr.instance().getCurrentCache().getList(Cache.MATERIAL);
		// An empty cache leaves the list model untouched; otherwise every cached name must be a
		// String, or toArray into a String[] throws ArrayStoreException.
		if (c.isEmpty())
			return;
		((LordanoListModel) lst_Cache.getModel()).addFreshArray((String[]) c
				.toArray(new String[c.size()]));
	}

	private void createPopupMenu() {
		pm_Mat = new JPopupMenu();
		JMenuItem item1, item2;
		item1 = createMenuItem("SetToTable");
		item2 = createMenuItem("AddToPlot");
		pm_Mat.add(item1);
		pm_Mat.add(item2);

	}

	private JMenuItem createMenuItem(String title) {
		JMenuItem button = new JMenuItem(title);
		button.setPreferredSize(new Dimension(102, 27));
		button.setBackground(button_clr);
		button.setFont(button_fnt);
		button.setHorizontalTextPosition(SwingConstants.LEADING);
		button.setBorderPainted(true);
		button.addActionListener(m_action);
		button.setActionCommand(title);
		return button;
	}

	private JButton createButton(String title, String icon) {
		JButton button = new JButton(title);
		button.setBackground(button_clr);
		button.setFont(button_fnt);
		button.setPreferredSize(new Dimension(110, 27));
		button.setMinimumSize(new Dimension(110, 27));
		button.setMaximumSize(new Dimension(110, 27));
		if (icon != null)
			button.setIcon(Handler.instance().getImage(icon));
		button.setActionCommand(title);
		button.addActionListener(m_action);
		return button;
	}

	public void OK_ActionPerformed() {
		super.OK_ActionPerformed();
	}

	private void showPopup(MouseEvent evt) {
		pm_Mat.show(lst_Cache, evt.getX() + 30, evt.getY() + 10);
	}

	private void handleListClick(MouseEvent evt) {
		// Only a double click acts: the selected name is looked up in the current cache and that
		// material is made the controller's current material.
		if (evt.getClickCount() != 2)
			return;
		String name = (String) lst_Cache.getSelectedValue();
		Material mat = (Material) CacheMgr.instance().getCurrentCache()
				.getRecord(Cache.MATERIAL, name);
		MaterialLayerCtrl.instance().setMaterial(mat);

	}

	/**
	 * From the parametric state it samples the table's material at each of its wavelengths into a
	 * tabular copy with the same name and shows it. From the tabular state it shows a clone of the
	 * saved material rather than the saved object itself.
	 */
	private void toggleParamTable() {
		if (m_paramMaterial != null) {// turn from tabular to param
			try {
				MaterialLayerCtrl.instance().initParamTable(
						(ParamMaterialBase) m_paramMaterial.clone());
			} catch (CloneNotSupportedException ex) {
			}
			m_paramMaterial = null;
			// setText changes only the label; the action command stays "NKTable", so ButtonAction
			// routes this button here in both states.
			btn_NKTable.setText("NKTable");
		} else {// turn tabular
			Material mat = ((MaterialTableModel) MaterialLayerCtrl.instance()
					.getTable().getModel()).getMaterial();
			// A material that is already tabular has no parametric form to keep, so the toggle
			// does nothing and the state stays null.
			if (mat instanceof Tabular || mat instanceof TabularAnisotropic )
				return;
			Wavelength[] w = mat.getWavelengths();
			int count = w.length;
			// Anisotropic materials are sampled with calcAnisOC, others with calOC. For example,
			// three wavelengths give three entries, each pairing a wavelength with the value
			// computed at it.
			if (mat instanceof AnisotropicMaterial) {//TABULAR ANISOTROPIC
				TabularAnisotropic tbBase = new TabularAnisotropic();
				tbBase.setName(mat.getName());

				for (int i = 0; i < count; i++)
					tbBase.add(w[i], ((AnisotropicMaterial)mat).calcAnisOC(w[i]));
				MaterialLayerCtrl.instance().initTabularTable(tbBase, false);
			} else {//SIMPLE TABULAR
				Tabular tbBase = new Tabular();
				tbBase.setName(mat.getName());
				for (int i = 0; i < count; i++)
					tbBase.add(w[i], mat.calOC(w[i]));
				MaterialLayerCtrl.instance().initTabularTable(tbBase, false);	
			}
			
			// Any material reaching here must be a ParamMaterialBase, or this cast throws
			// ClassCastException before the state and label change.
			m_paramMaterial = (ParamMaterialBase) mat;
			btn_NKTable.setText("Param.Material");
		}
	}

	/**
	 * The material's own name is both the cache key and the list entry, which is why the list
	 * lookups can find it again by name.
	 */
	private void addToCache() {
		Material mat = ((MaterialTableModel) MaterialLayerCtrl.instance()
				.getTable().getModel()).getMaterial();
		CacheMgr.instance().getCurrentCache().addCacheRecord(
				Cache.MATERIAL, mat.getName(), mat);
		((LordanoListModel) lst_Cache.getModel()).addElement(mat.getName());
	}

	class ButtonAction implements ActionListener {
		/**
		 * Buttons are matched on "Cache" and "NKTable"; menu items on "SetToTable" and
		 * "AddToPlot", both acting on the material selected in the cached list.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object src = evt.getSource();
			String title;
			if (src instanceof JButton) {
				title = ((JButton) src).getActionCommand();
				if (title.equals("Cache")) {
					addToCache();
				} else if (title.equals("NKTable")) {
					toggleParamTable();

				}
			} else if (src instanceof JMenuItem) {
				title = ((JMenuItem) evt.getSource()).getActionCommand();
				String name = (String) lst_Cache.getSelectedValue();
				Material mat = (Material) CacheMgr.instance().getCurrentCache()
						.getRecord(Cache.MATERIAL, name);
				if (title.equals("SetToTable")) {
					MaterialLayerCtrl.instance().setMaterial(mat);
				} else if (title.equals("AddToPlot")) {
					MaterialLayerCtrl.instance().addPlotToChart(mat);
				}
			}
		}
	}

	/**
	 * Configures logging, then opens the dialog modally with the stored Si.mat material.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		MaterialCreator m = new MaterialCreator(UtilsLeo.getFrame(), true);
		m
				.setMaterial((Material) DbManager.instance().getItem(
						"Material", "Si.mat"));
		m.setVisible(true);
	}
}
