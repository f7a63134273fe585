/*
 * Manages a stack of material and layer dialogs, each matched by position to a JTable and to a
 * list of chart entries keyed by the dialog's stack index; the most recently added dialog and
 * table are the active ones. setMaterial chooses a table builder from the material's type. Each
 * builder installs a MaterialTableModel and editors and renderers tied to specific cells,
 * refreshes the dialog, then rebuilds the first chart tab. One shared MaterialAction routes button
 * and combo events by action command to the handlers and to Save, O.K. and Cancel, which save to,
 * commit or roll back the "Material" store through DbManager. addDialog and addTable must both be
 * called before any init method.
 */
package lordano.ui.controls;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Brugg2;
import lordano.core.Ellipsometry.Brugg3;
import lordano.core.Ellipsometry.CPExciton;
import lordano.core.Ellipsometry.CompoundBinaryMaterial;
import lordano.core.Ellipsometry.CompoundMaterialBase;
import lordano.core.Ellipsometry.EMABase;
import lordano.core.Ellipsometry.FormBirMaterial;
import lordano.core.Ellipsometry.HOscillator;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Sellmeier;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.core.Store.Store;
import lordano.ui.dialog.LoadDialog;
import lordano.ui.dialog.MaterialCreator;
import lordano.ui.dialog.MaterialLayerBaseDialog;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.Material2DChart;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.table.ButtonEditor;
import lordano.utils.table.ButtonRenderer;
import lordano.utils.table.CheckBoxRenderer;
import lordano.utils.table.ComboBoxRenderer;
import lordano.utils.table.MaterialTableModel;
import lordano.utils.table.LordaNoTableCellEditor;
import lordano.utils.table.LordaNoTableCellRenderer;

/**
 * MaterialLayer control class takes care of
 * Editing Tabular, EMA and Parametric material Profile in a Table
 * and corresponding chart display.
 * Handles the Material and Layer dialogs and
 * saving Materials to the Repository(Database).
 */

public class MaterialLayerCtrl {

	/**
	 * Records constituent-number parse failures and save exceptions from editConstituent,
	 * chooseMaterial and saveMaterial.
	 */
	static Category logger = Category.getInstance(MaterialLayerCtrl.class.getName());

	/**
	 * One listener serves every button and combo built by the init methods. It dispatches on the
	 * type of the event source and then on its action command, so the command strings set in those
	 * methods are the routing keys.
	 */
	protected class MaterialAction implements ActionListener
	{
		protected MaterialAction()
		{
		}

		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			String command;
			if (source instanceof JButton) {
				command = ((JButton) source).getActionCommand();
				// Cancel discards uncommitted "Material" store changes and hides the top dialog,
				// then closeDialog pops it and its table off the stacks.
				if (command.equals("Cancel")) {
					DbManager.instance().rollback("Material");
          ((JDialog) dialogs.get(dialogs.size() - 1)).setVisible(false);
					closeDialog();
				}
				else if (command.equals("O.K.")) {
					// The commit runs first. updateDialogList then drops every dialog that is no
					// longer visible, so OK_ActionPerformed is called on the topmost dialog that
					// is still showing.
					DbManager.instance().commit("Material");
					updateDialogList();
					((MaterialLayerBaseDialog) dialogs.get(dialogs.size() - 1)).OK_ActionPerformed();
				} else if (command.equals("Save")) {
					saveMaterial();
				} else if (UtilsLeo.isIntegerString(command)) {
					handleButtonClick(e);
				}
			} else if (source instanceof JComboBox) {
				// Combo commands pick the handler. "dim_<n>" carries an oscillator index after the
				// underscore, which handleDimensionChange parses.
				command = ((JComboBox) source).getActionCommand();
				if (command.equals("wlUnitCombo")) {
					handleWavelengthUnit(e);
				} else if (command.equals("ocUnitCombo")) {
					handleOpticalUnit(e);
				} else if (command.equals("numCombo")) {
					handleCountChange(e);
				} else if (command.startsWith("dim_")) {
					handleDimensionChange(e);
				}
			}
		}
	}

	/**
	 * Created lazily in instance(). It is volatile so the double-checked null test never sees a
	 * partly constructed object, and kill() resets it.
	 */
	private static volatile MaterialLayerCtrl singleton;
	//Constants Begin
	public static final String MATERIAL_PROPERTY = "Material";

	// Table Names
	public static final String MATERIAL_TABLE = "material";
	public static final String PROFILE_TABLE = "profile";

	//Property Change Support
	private PropertyChangeSupport changeSupport;

  /**
   * dialogs, tables and chartEntries are parallel by position: dialogs.get(i) owns tables.get(i),
   * and the key String.valueOf(i) maps to that dialog's list of Entry objects, one per chart tab.
   */
  private ArrayList dialogs;
	private ArrayList tables;
	private HashMap chartEntries;

	/**
	 * Kept apart from the dialog and table stacks; it is only stored and returned.
	 */
	private JTable profileTable; // Maintain Profile Table Reference

	/**
	 * Every combo and button created here shares this one instance, so dispatch relies on action
	 * commands alone.
	 */
	private MaterialAction materialAction = new MaterialAction();

	/**
	 * Pairs a chart view with its Material2DChart model so addSeries and changeChartType can reach
	 * both for a single tab.
	 */
	class Entry
	{
		protected LabeledChart labeledChart;
		protected Material2DChart chartModel;

		protected Entry(LabeledChart labeledChart, Material2DChart chartModel)
		{
			this.labeledChart = labeledChart;
			this.chartModel = chartModel;
		}
	}

	//singleton constructor
	private MaterialLayerCtrl()
	{
    dialogs = new ArrayList();
		tables = new ArrayList();
		chartEntries = new HashMap();
	}

	/**
	 * Singleton class
	 * @return MaterialLayerCtrl
	 */
	public static MaterialLayerCtrl instance()
	{
		// Double-checked locking on the Class object, which is resolved through classForName on
		// first use and cached in ownClass.
		if (singleton == null) synchronized (
				ownClass == null ?
				(ownClass = classForName("lordano.ui.controls.MaterialLayerCtrl")) :
				ownClass)
			{
				if (singleton == null) {
					singleton = new MaterialLayerCtrl();
				}
			}
		return singleton;
	}	//------------------------------------------------------------------------------------------------------------------------

	/**
	 * After kill, the next instance() call builds a fresh controller with empty stacks; references
	 * obtained earlier still point to the old one.
	 */
	public static void kill()
	{
		singleton = null;
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Adds the specified property-listener to the array of change listeners.
	 * The object registered by doing so will get notified if a property
	 * is changed.
	 *
	 * @param propertyName name of the property on which to register
	 * @param listener to be notified of a property-change
	 */
	public synchronized void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener)

	{
		// A null listener is ignored. The support object is created on the first real
		// registration, so before that no event can be fired.
		if (listener == null) return;
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Removes the specified property-listener from
	 * the array of change listeners if it was registered.
	 *
	 * @param propertyName name of the property for which the listener was
	 *      removed
	 * @param listener change listener to be removed
	 */
	public synchronized void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener)

	{
		// Nothing to remove if no listener was ever added.
		if (listener == null) return;
		if (changeSupport == null) return;
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Sends an outgoing notification in the case that a change has been made
	 * to a property whose changes must be propagated to all listeners.
	 *
	 * @param propertyName name of the property that has been changed
	 * @param oldVal if a boolean quantity, its value prior to the change;
	 *      otherwise, false
	 * @param newVal if a boolean quantity, its new value after the change;
	 *      otherwise, true
	 */
	protected void firePropertyChange(String propertyName,
			boolean oldVal, boolean newVal)
	{
		// Returns silently until a listener has been added. PropertyChangeSupport skips events
		// whose old and new values are equal, so callers pass false and true to make sure the
		// event is delivered.
		if (changeSupport == null) return;
		changeSupport.firePropertyChange(propertyName, oldVal, newVal);
	}

	//------------------------------------------------------------------------------------------------------------------------
	//Public Methods
	public void addDialog(MaterialLayerBaseDialog dialog)
	{
		// Pushes the dialog on top of the stack. A matching addTable call must follow so that the
		// two lists stay aligned by index.
		dialogs.add(dialog);
	}

	/**
	 * Keeps a reference to the Material Profile table.
	 *
	 * @param profileTable JTable
	 */
	public void setProfileTable(JTable profileTable)
	{
		this.profileTable = profileTable;
	}

	/**
	 * Returns whatever setProfileTable last stored, or null if it was never called.
	 */
	public JTable getProfileTable()
	{
		return profileTable;
	}

	/**
	 * The table added last is the one every init and handler method edits.
	 */
	public void addTable(JTable table)
	{
		tables.add(table);
	}

	//Removes dialogs that have been closed or hidden
	public void updateDialogList()
	{
		// Walks from the end so that removing index i does not shift indexes still to be checked.
		// Visible dialogs stay. A hidden or null entry is disposed and removed together with the
		// table and chart list at the same position.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			JDialog current = (JDialog) dialogs.get(i);
			if (current != null && current.isVisible())
				continue;
			if (current != null)
				current.dispose();
			dialogs.remove(i);
			tables.remove(i);
			chartEntries.remove(String.valueOf(i));
		}
	}

	//Returns Current Active Table
	//Really, Just last Entry in list
	public JTable getTable()
	{
		// Throws IndexOutOfBoundsException when no table has been added.
		return (JTable)tables.get(tables.size() - 1);
	}

	/**
	 * Same top-of-stack lookup as getTable, for the dialog list.
	 */
	private MaterialLayerBaseDialog currentDialog()
	{
		return (MaterialLayerBaseDialog) dialogs.get(dialogs.size() - 1);
	}

	/**
	 * addPlotToChart
	 * Adds current Material to Chart
	 */
	public void addPlotToChart(Material material) {
		// The chart tab selected in the top dialog picks the entry index. addSeries does nothing
		// if that tab has no stored entry.
		MaterialLayerBaseDialog dialog = (MaterialLayerBaseDialog) dialogs.get(dialogs.size() - 1);
		addSeries(material, dialog.getChartPane().getSelectedIndex());
	}	//------------------------------------------------------------------------------------------------------------------------

	/**
	 * setChartForTable
	 * change chart model for the last table updated
	 * It should be in sync with material table
	 * once user is done editing.
	 */
	public void setChartForTable() {
		// Builds a fresh chart from the top table's model and stores it as entry 0 of the top
		// dialog, replacing any earlier one. Tab 0 is added if the pane is empty and replaced in
		// place otherwise, so later tabs and their entries are kept. The tab title is the material
		// name from the chart's first model.
		int i = dialogs.size() - 1;
		MaterialLayerBaseDialog dialog = (MaterialLayerBaseDialog) dialogs.get(i);
		JTabbedPane tabbed = dialog.getChartPane();
		MaterialTableModel tbl = (MaterialTableModel) ((JTable) tables.get(i)).getModel();
		Material2DChart chartModel = new Material2DChart(tbl, 0);
		LabeledChart labeledChart = chartModel.createLabeledChart("Dispersion Spectrum");
		PrintableChartPanel cPanel = new PrintableChartPanel(labeledChart);
		cPanel.setHotSpotMap(new SimpleHotSpotMap());

		setEntry(labeledChart, chartModel, 0);
		String name = chartModel.getChartModel()[0].getMaterialName();
		if (tabbed.getTabCount() == 0) {
			tabbed.addTab(name, cPanel);
		}
		else {
			tabbed.setComponentAt(0, cPanel);
			tabbed.setTitleAt(0, name);
		}
	}	//------------------------------------------------------------------------------------------------------------------------

	/**
	 * This is the Main Material Function to Call
	 * to initialize the table for a material.
	 * @param material Material
	 */
  public void setMaterial(Material material) {
		// Tabular types are tested first, and EMABase before ParamMaterialBase, so each material
		// gets the most specific layout. Materials set up here are always treated as non-layer. A
		// type that matches no branch leaves the table unchanged but still fires the event.
		if (material instanceof Tabular || material instanceof TabularAnisotropic) {
			initTabularTable(material, false);
		}
		else if (material instanceof EMABase) {
			initEMATable((EMABase) material, false);
		}
		else if (material instanceof ParamMaterialBase) {
			initParamTable((ParamMaterialBase) material);
		}
		// Fired for every material with distinct old and new values, so Anisotropy listeners
		// always get a notification.
		firePropertyChange("Anisotropy", false, true);
	}

	public void initDefaultTabular(Tabular lastMat) {
		lastMat.initDefaultMaterial();
	}	//------------------------------------------------------------------------------------------------------------------------

	/**
	 * Replaces the top table's model, then puts unit combos in header row 0, columns 1 and 2. The
	 * editor and renderer are keyed by (row, column) and installed as defaults for Object, so they
	 * cover every column. The model must be set before setChartForTable, which reads it back from
	 * the table.
	 */
	public void initTabularTable(Material material, boolean isLayer) {
		JTable table = (JTable) tables.get(tables.size() - 1);
		table.setModel(new MaterialTableModel(material));
		((MaterialTableModel) table.getModel()).setLayerType(isLayer);

		// Narrows the first column.
		table.getColumnModel().getColumn(0).setPreferredWidth(20);

		LordaNoTableCellEditor cellEditor = new LordaNoTableCellEditor();
		// The combo's action command "wlUnitCombo" routes it to handleWavelengthUnit, and
		// "ocUnitCombo" on the second combo routes to handleOpticalUnit.
		JComboBox combo = new JComboBox(Wavelength.Label);
		combo.setFont(Constants.title_font);
		combo.setActionCommand("wlUnitCombo");
		combo.addActionListener(materialAction);

		JComboBox combo2 = new JComboBox(OptCnst.Label_Combo_Unit);
		combo2.setFont(Constants.title_font);
		combo2.setActionCommand("ocUnitCombo");
		combo2.addActionListener(materialAction);
		cellEditor.add(0, 1, new DefaultCellEditor(combo));
		cellEditor.add(0, 2, new DefaultCellEditor(combo2));
		// objectClass is resolved once through classForName and reused by later calls.
		table.setDefaultEditor(objectClass == null ?
			(objectClass = classForName("java.lang.Object")) :
			objectClass, cellEditor);

		LordaNoTableCellRenderer cellRenderer = new LordaNoTableCellRenderer("Tabular");
		cellRenderer.add(0, 1, new ComboBoxRenderer(combo));
		cellRenderer.add(0, 2, new ComboBoxRenderer(combo2));
		table.setDefaultRenderer(objectClass == null ?
			(objectClass = classForName("java.lang.Object")) :
			objectClass, cellRenderer);

		// The values 0 and 1 differ, so table listeners always receive the "Material" notification
		// before the dialog and chart are refreshed.
		table.firePropertyChange("Material", 0, 1);
		currentDialog().updateMaterial(material);
		setChartForTable();
	}	//------------------------------------------------------------------------------------------------------------------------

	/**
	 * Lays out two constituents: unit combos at rows 3 and 4, and constituent buttons at rows 6
	 * and 7 with commands "0" and "1". The editor is set on column 1 through the column model
	 * rather than as a default. For layers, the same editor gains check boxes at rows 8 and 9 in
	 * column 2 and is installed on that column as well.
	 */
	public void initFormBirTable(FormBirMaterial material, boolean layerType) {
		// The returned count is not used; the layout always has two constituent buttons.
		material.getNumConstituents();

		JTable table = (JTable) tables.get(tables.size() - 1);
		MaterialTableModel matModel = new MaterialTableModel(material);
		matModel.setLayerType(layerType);
		table.setModel(matModel);

		LordaNoTableCellEditor cellEditor = new LordaNoTableCellEditor();
		LordaNoTableCellRenderer cellRenderer = new LordaNoTableCellRenderer("Parameter");

		JComboBox combo = new JComboBox(Wavelength.Label);
		combo.setFont(Constants.title_font);
		combo.setActionCommand("wlUnitCombo");
		combo.addActionListener(materialAction);

		JComboBox combo2 = new JComboBox(OptCnst.Label_Combo_Unit);
		combo2.setFont(Constants.title_font);
		combo2.setActionCommand("ocUnitCombo");
		combo2.addActionListener(materialAction);

		JButton button = new JButton();
		button.setFont(Constants.title_font);
		button.setActionCommand("0");
		button.addActionListener(materialAction);

		JButton button2 = new JButton();
		button2.setFont(Constants.title_font);
		button2.setActionCommand("1");
		button2.addActionListener(materialAction);

		cellEditor.add(3, 1, new DefaultCellEditor(combo));
		cellEditor.add(4, 1, new DefaultCellEditor(combo2));
		cellEditor.add(6, 1, new ButtonEditor(button));
		cellEditor.add(7, 1, new ButtonEditor(button2));
		table.getColumnModel().getColumn(1).setCellEditor(cellEditor);

		cellRenderer.add(3, 1, new ComboBoxRenderer(combo));
		cellRenderer.add(4, 1, new ComboBoxRenderer(combo2));
		cellRenderer.add(6, 1, new ButtonRenderer(button));
		cellRenderer.add(7, 1, new ButtonRenderer(button2));
		if (layerType) {
			JCheckBox chk1 = new JCheckBox();
			JCheckBox chk2 = new JCheckBox();
			chk1.setBorderPaintedFlat(true);
			chk1.setHorizontalAlignment(SwingConstants.CENTER);
			chk2.setBorderPaintedFlat(true);
			chk2.setHorizontalAlignment(SwingConstants.CENTER);

			cellEditor.add(8, 2, new DefaultCellEditor(chk1));
			cellEditor.add(9, 2, new DefaultCellEditor(chk2));
			cellRenderer.add(8, 2, new CheckBoxRenderer());
			cellRenderer.add(9, 2, new CheckBoxRenderer());
			table.getColumnModel().getColumn(2).setCellEditor(cellEditor);
		}
		table.setDefaultRenderer(objectClass == null ?
			(objectClass = classForName("java.lang.Object")) :
			objectClass, cellRenderer);

		table.firePropertyChange("Material", 0, 1);
		currentDialog().updateMaterial(material);
		setChartForTable();
	}

	//------------------------------------------------------------------------------------------------------------------------

	//Main Routine for Creating a EMA Table
	public void initEMATable(EMABase material, final boolean layerType) {
		// Form-birefringent materials have their own layout and skip everything below.
		if (material instanceof FormBirMaterial) {
			initFormBirTable( (FormBirMaterial) material, layerType);
			return;
		}
		// A value of 3 adds a third constituent button at row 9.
		int n = material.getNumConstituents();

		JTable table = (JTable) tables.get(tables.size() - 1);
		MaterialTableModel matModel = new MaterialTableModel(material);
		matModel.setLayerType(layerType);
		table.setModel(matModel);
		LordaNoTableCellEditor cellEditor = new LordaNoTableCellEditor();
		LordaNoTableCellRenderer cellRenderer = new LordaNoTableCellRenderer("Parameter");

		JComboBox combo = new JComboBox(Wavelength.Label);
		combo.setFont(Constants.title_font);
		// This combo has no action command. Its own listener calls handleWavelengthUnit through
		// forwardWavelengthUnit instead of going through MaterialAction.
		combo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				forwardWavelengthUnit(MaterialLayerCtrl.this, e);
			}
		});

		JComboBox combo2 = new JComboBox(OptCnst.Label_Combo_Unit);
		combo2.setFont(Constants.title_font);
		combo2.setActionCommand("ocUnitCombo");
		combo2.addActionListener(materialAction);

		// Index 0 means two constituents and index 1 means three; handleCountChange reads the
		// selected index.
		String[] numLabels = new String[]{"2", "3"};
		JComboBox combo3 = new JComboBox(numLabels);
		combo3.setFont(Constants.title_font);
		combo2.setActionCommand("ocUnitCombo");
		combo3.addActionListener(materialAction);
		// The command is read when an event occurs, so setting it after the listener is added
		// still routes to handleCountChange.
		combo3.setActionCommand("numCombo");

		JButton button = new JButton();
		button.setFont(Constants.title_font);
		button.setActionCommand("0");
		button.addActionListener(materialAction);

		JButton button2 = new JButton();
		button2.setFont(Constants.title_font);
		button2.setActionCommand("1");
		button2.addActionListener(materialAction);

		// Constituent buttons carry their zero-based constituent index as the command, which
		// editConstituent and chooseMaterial parse.
		if (n == 3) {
			JButton button3 = new JButton();
			button3.setFont(Constants.title_font);
			button3.setActionCommand("2");
			button3.addActionListener(materialAction);

			cellEditor.add(9, 1, new ButtonEditor(button3));
			cellRenderer.add(9, 1, new ButtonRenderer(button3));
		}

		// EMA row layout in column 1: wavelength unit at 3, optical unit at 4, constituent count
		// at 6, constituent buttons at 7, 8 and optionally 9.
		cellEditor.add(3, 1, new DefaultCellEditor(combo));
		cellEditor.add(4, 1, new DefaultCellEditor(combo2));
		cellEditor.add(6, 1, new DefaultCellEditor(combo3));
		cellEditor.add(7, 1, new ButtonEditor(button));
		cellEditor.add(8, 1, new ButtonEditor(button2));

		cellRenderer.add(3, 1, new ComboBoxRenderer(combo));
		cellRenderer.add(4, 1, new ComboBoxRenderer(combo2));
		cellRenderer.add(6, 1, new ComboBoxRenderer(combo3));
		cellRenderer.add(7, 1, new ButtonRenderer(button));
		cellRenderer.add(8, 1, new ButtonRenderer(button2));

		table.setDefaultRenderer(objectClass == null ?
			(objectClass = classForName("java.lang.Object")) :
			objectClass, cellRenderer);
		table.setDefaultEditor(objectClass == null ?
			(objectClass = classForName("java.lang.Object")) :
			objectClass, cellEditor);
		table.firePropertyChange("Material", 0, 1);
		currentDialog().updateMaterial(material);
		setChartForTable();
	}	//------------------------------------------------------------------------------------------------------------------------

	/**
	 * Layer type is not set here. HOscillator and Sellmeier get an oscillator-count combo at row
	 * 5: 1 to 9 for HOscillator and 1 to 5 for Sellmeier.
	 */
	public void initParamTable(ParamMaterialBase material) {
		JTable table = (JTable) tables.get(tables.size() - 1);
		table.setModel(new MaterialTableModel(material));

		LordaNoTableCellEditor cellEditor = new LordaNoTableCellEditor();
		LordaNoTableCellRenderer cellRenderer = new LordaNoTableCellRenderer("Parameter");

		JComboBox combo = new JComboBox(Wavelength.Label);
		combo.setFont(Constants.title_font);
		combo.setActionCommand("wlUnitCombo");
		combo.addActionListener(materialAction);
		JComboBox combo2 = new JComboBox(OptCnst.Label_Combo_Unit);
		combo2.setFont(Constants.title_font);

		combo2.setActionCommand("ocUnitCombo");
		combo2.addActionListener(materialAction);
		if ( (material instanceof HOscillator) ||
				(material instanceof Sellmeier)) {
			JComboBox combo3 = new JComboBox();
			combo3.setModel(new DefaultComboBoxModel());
			if (material instanceof HOscillator) {
				DefaultComboBoxModel model = (DefaultComboBoxModel) combo3.getModel();
				for (int i = 1; i < 10; i++)
					model.addElement(String.valueOf(i));
				// getNumOsc must lie within the combo's range, or setSelectedIndex throws
				// IllegalArgumentException. The listener is attached later, so this preselection
				// fires no count change.
				combo3.setSelectedIndex( ( (HOscillator) material).getNumOsc() - 1);

				if (material instanceof CPExciton) {
					int count = ( (HOscillator) material).getNumOsc();
					JComboBox combo4;
					// Each oscillator's dimension combo sits 5 rows after the previous one,
					// starting at row 11. With 2 oscillators, rows 11 and 16 get commands "dim_0"
					// and "dim_1".
					int index = 6;
					for (int i = 0; i < count; i++) {
						index += 5;
						combo4 = new JComboBox(CPExciton.DimOrderNames);
						// Each combo starts on the first dimension-order entry. This is set before
						// the listener is attached, so it triggers no handler.
						combo4.setSelectedIndex(0);
						combo4.setActionCommand("dim_" + String.valueOf(i));
						combo4.addActionListener(materialAction);
						cellEditor.add(index, 1, new DefaultCellEditor(combo4));
						cellRenderer.add(index, 1, new ComboBoxRenderer(combo4));
					}

				}
			}
			else {
				DefaultComboBoxModel model = (DefaultComboBoxModel) combo3.getModel();
				for (int i = 1; i < 6; i++)
					model.addElement(String.valueOf(i));
				combo3.setSelectedIndex( ( (Sellmeier) material).getNumOsc() - 1);
			}
			combo3.setFont(Constants.title_font);
			combo3.setActionCommand("numCombo");
			combo3.addActionListener(materialAction);
			cellEditor.add(5, 1, new DefaultCellEditor(combo3));
			cellRenderer.add(5, 1, new ComboBoxRenderer(combo3));
		}
		else {
			// Component buttons fill rows 7 onward, labelled with their material names and
			// numbered from "0". The Add Component button (command "100") goes right after them.
			// With 2 components: rows 7 and 8 are components and row 9 is Add.
			if (material instanceof CompoundBinaryMaterial) {
				int index = 7;
				int count = ( (CompoundBinaryMaterial) material).getNumComp();
				JButton btn;
				if (count > 0) {
					CompoundBinaryMaterial.Row variables[] =
							( (CompoundBinaryMaterial) material).createArray();
					for (int i = 0; i < count; i++) {
						btn = new JButton(variables[i].getMaterial().getName());
						btn.setFont(Constants.title_font);
						btn.setActionCommand(String.valueOf(i));
						btn.addActionListener(materialAction);
						cellEditor.add(index+i, 1, new ButtonEditor(btn));
						cellRenderer.add(index+i, 1, new ButtonRenderer(btn));
					}
				}
				btn = new JButton("Add Component");
				btn.setFont(Constants.title_font);
				btn.setActionCommand("100");
				btn.addActionListener(materialAction);
				cellEditor.add(index+count, 1, new ButtonEditor(btn));
				cellRenderer.add(index+count, 1, new ButtonRenderer(btn));
			}
		}

		// Every parameter material gets the two unit combos at rows 3 and 4, whatever its subtype.
		cellEditor.add(3, 1, new DefaultCellEditor(combo));
		cellEditor.add(4, 1, new DefaultCellEditor(combo2));
		cellRenderer.add(3, 1, new ComboBoxRenderer(combo));
		cellRenderer.add(4, 1, new ComboBoxRenderer(combo2));

		table.setDefaultRenderer(objectClass == null ?
			(objectClass = classForName("java.lang.Object")) :
			objectClass, cellRenderer);
		table.setDefaultEditor(objectClass == null ?
			(objectClass = classForName("java.lang.Object")) :
			objectClass, cellEditor);
		// Resizes all columns, not just the last, to fit the table width.
		table.sizeColumnsToFit(false);
		table.firePropertyChange("Material", 0, 1);
		currentDialog().updateMaterial(material);
		setChartForTable();
	}	//------------------------------------------------------------------------------------------------------------------------

	/**
	 * Model key "1" selects the wavelength unit; the selected combo index is passed as the unit
	 * index.
	 */
	private void handleWavelengthUnit(ActionEvent e) {
		JComboBox source = (JComboBox) e.getSource();
		((MaterialTableModel) ( ( (JTable) tables.get(tables.size() - 1)).getModel())).
				setUnit("1", source.getSelectedIndex());
	}

	/**
	 * Model key "0" selects the optical-constant unit, applied to the top table's model.
	 */
	private void handleOpticalUnit(ActionEvent e) {
		JComboBox source = (JComboBox) e.getSource();
		( (MaterialTableModel) ( ( (JTable) tables.get(tables.size() - 1)).getModel())).
				setUnit("0", source.getSelectedIndex());
	}

	/**
	 * Main Routine for handling InitEMA,HOscillator
	 * Parameter value change on mouse click
	 * Function will swap from Brgg2 and Brgg3
	 * for EMA or
	 * recreate Param table based on number of
	 * Oscillator choosen for HOscilator
	 * @param e ActionEvent
	 */
	private void handleCountChange(ActionEvent e) {
		// For EMA, switching from 2 to 3 constituents wraps the Brugg2 in a Brugg3, loads
		// "Void.mat" from the store as the third constituent with fraction 0.0, and rebuilds the
		// table as a non-layer. Switching from 3 to 2 builds a Brugg2 from the Brugg3. Choosing
		// the current count changes nothing.
		ParamMaterialBase material = (ParamMaterialBase) ( (MaterialTableModel)
				 ( (JTable) tables.get(tables.size() - 1)).getModel()).getMaterial();
		int k;

		JComboBox source = (JComboBox) e.getSource();
		if (material instanceof EMABase) {
			k = ( (EMABase) material).getNumConstituents();
			if ( (k == 2) && (source.getSelectedIndex() == 1)) {
				Brugg3 tmpMat = new Brugg3( ( (Brugg2) material));
				Material mat = (Material) DbManager.instance().getItem("Material", "Void.mat");
				tmpMat.setConstituent(2, mat);
				tmpMat.setFv(2, 0.0);
				initEMATable(tmpMat, false);
			}
			else if ( (k == 3) && (source.getSelectedIndex() == 0)) {
				Brugg2 tmpMat = new Brugg2( ( (Brugg3) material));
				initEMATable(tmpMat, false);
			}
		}
		else if (material instanceof HOscillator) {
			int index = source.getSelectedIndex();
			// -1 means nothing is selected and is ignored. Otherwise index + 1 is the oscillator
			// count, e.g. index 2 gives 3 oscillators, and the table is rebuilt to show the new
			// parameter rows.
			if (index == -1)
				return;
			( (HOscillator) material).setNumOsc(index + 1);
			initParamTable( (HOscillator) material);
		}
		else if (material instanceof Sellmeier) {
			int index = source.getSelectedIndex();
			if (index == -1)
				return;
			( (Sellmeier) material).setNumOsc(index + 1);
			initParamTable( (Sellmeier) material);
		}
	}

	// Assign CompoundParametric Dimension Component
	private void handleDimensionChange(ActionEvent e) {
		// The oscillator index is the text after "_" in the command: "dim_1" gives 1. Parameter 5
		// of that oscillator is set to the DimOrder value at the chosen index, then the model
		// notifies its views.
		JTable table = (JTable) tables.get(tables.size() - 1);
		CPExciton material = (CPExciton) ( (MaterialTableModel) table.getModel()).getMaterial();
		JComboBox source = (JComboBox) e.getSource();
		double dimOrder = CPExciton.DimOrder[source.getSelectedIndex()];
		String s = source.getActionCommand();
		material.setParameter(5, (int) UtilsLeo.stringToDouble(s.substring(s.indexOf("_") + 1)), dimOrder);
		( (MaterialTableModel) table.getModel()).fireChange();
	}

	/**
	 * Button clicked
	 * 0 table button clicked if it is EMA
	 * 'Create New' for Compound Binary Material
	 * @param e
	 */
	private void handleButtonClick(ActionEvent e) {
		// Only compound materials respond. A non-EMA Add Component click goes straight to
		// chooseMaterial. Every other button shows an Add/Edit/Cancel prompt: 0 replaces the
		// constituent, 1 edits it, and any other result, including a negative value from closing
		// the prompt, does nothing.
		JButton button = (JButton) e.getSource();
		JTable table = (JTable) tables.get(tables.size() - 1);

		Material tmpMat = ( (MaterialTableModel) table.getModel()).getMaterial();
		if (tmpMat instanceof CompoundMaterialBase) {
			if ( (! (tmpMat instanceof EMABase)) && (button.getActionCommand().equals("100"))) {
				chooseMaterial(button, table);
			}
			else {
				String msg[] = new String[4];
				msg[0] = "You Can Add another Material "
						+ "instead of current Material";
				msg[1] = " Or Edit the Current Material";
				msg[2] = "Please Select Proper Options";
				String[] options = {
						"Add", "Edit", "Cancel"};
				int n = Handler.instance().popOptionDialog(msg, "Edit or Add material", "info", options, options[0]);
				if (n < 0 || n > 1) {
					return;
				}
				if (n == 0) {
					chooseMaterial(button, table);
				}
				else {
					editConstituent(button, table);
				}
			}
		}
	}

	/**
	 * Acts only on EMA materials. The constituent index comes from the button command and falls
	 * back to 0 after logging if parsing fails. A temporary JFrame owns the MaterialCreator and is
	 * disposed once show returns; the creator's material replaces the constituent only if the
	 * creator is still displayable.
	 */
	private void editConstituent(JButton button, JTable table)
	{
		Material parent = ((MaterialTableModel)table.getModel()).getMaterial();
		if (parent instanceof EMABase) {
			int idx = 0;
			try {
				idx = Integer.parseInt(button.getActionCommand());
			}
			catch (NumberFormatException e) {
				logger.error("Internal error: cannot parse contituent number", e);
			}

			Material constituent = ((EMABase)parent).getConstituent(idx);

			JFrame owner = new JFrame();
			MaterialCreator mCreator = new MaterialCreator(owner, true);
			mCreator.setMaterial(constituent);
			mCreator.show();
			if (mCreator != null && mCreator.isDisplayable()) {
				((EMABase)parent).setConstituent(idx, mCreator.getMaterial());
				mCreator.dispose();
			}
			owner.dispose();
		}

	}

	private void chooseMaterial(JButton button, JTable table)
	{
		// A centered temporary Frame owns the material list dialog. If the dialog is no longer
		// displayable once setVisible returns, or nothing was selected, the method returns without
		// changing anything. The row comes from the button command and falls back to 0 after
		// logging if parsing fails.
		Frame f = new Frame();
		UtilsLeo.centerFrame(f);
		LoadDialog loadMaterialDialog = new LoadDialog(f, true);
		loadMaterialDialog.initList("Material", null);
		loadMaterialDialog.setVisible(true);
		if (loadMaterialDialog == null ||
				!loadMaterialDialog.isDisplayable()) {
			f.dispose();
			return;
		}
		Material tmpMaterial = (Material) loadMaterialDialog.getSelectedElement();
		loadMaterialDialog.dispose();
		f.dispose();
		if (tmpMaterial == null)
			return;
		Material mat=((MaterialTableModel)table.getModel()).getMaterial();
		int row=0;
		try
		{
			row=Integer.parseInt(button.getActionCommand());
		}
		catch(NumberFormatException e)
		{
			logger.error("EMA button internal error",e);
		}

		// For EMA the chosen material replaces the constituent at that row, and the button label
		// is updated to match.
		if (mat instanceof EMABase) {   // for EMA Bruggeman
			button.setText(tmpMaterial.getName());
			((EMABase) mat).setConstituent(row, tmpMaterial);
		}
		else if (mat instanceof CompoundBinaryMaterial) { //compound binary
			// Adding a component needs a composition value; cancelling the prompt aborts before
			// anything is added. Because a row is added, the whole table is rebuilt, and the final
			// fireChange then reaches the new model on the same table.
			if(row==100)
			{
				String msg[] = new String[2];
				msg[0] = "Please Enter Composition(VF)";
				msg[1] = "Corresponding to this Component";
				String s = Handler.instance().popInputDialog(msg, "Composition Input", "info");
				if (s == null)
					return;
				double v = UtilsLeo.stringToDouble(s);
				( (CompoundBinaryMaterial) mat).addPoint(tmpMaterial, v);
				initParamTable( (ParamMaterialBase) mat);
			}
			else {

				( (CompoundBinaryMaterial) mat).createArray();
				( (CompoundBinaryMaterial) mat).setPoint(row, tmpMaterial, -1.0);
				// Replacing an existing component passes -1.0 as its composition to setPoint,
				// relabels the button and refreshes rows 0 and 1.
				button.setText(tmpMaterial.getName());
				( (MaterialTableModel) table.getModel()).fireRowsChanged(0, 1);
			}
		}
		( (MaterialTableModel) table.getModel()).fireChange();
	}

	/**
	 * Save Material to repository.
	 * But commit happens only when
	 * MaterialDialog 'O.K.' is Clicked.
	 * Displays a message on success or failure.
	 */
	private void saveMaterial() {
		// Saving uses the table and the dialog currently on top.
		Material mat = ((MaterialTableModel) ((JTable)tables.get(tables.size() - 1)).getModel()).getMaterial();
		// A cancelled or empty name aborts. Name and comment are written into the material before
		// saving, so they stay changed even if the save fails. A return of 0 means success and -3
		// shows nothing. Other codes show the label at the negated code, e.g. -2 shows
		// ERROR_LABEL[2]. The data is only committed later, by O.K.
		String msg[] = new String[2];
		msg[0] = "You are saving Material " + mat.getName();
		msg[1] = "Please confirm or change the name";
		String s = Handler.instance().popInputDialog(msg, "Material Name", "info");
		if (s == null || s.equals(""))
			return;
		mat.setName(s);
		mat.setComment(((MaterialLayerBaseDialog) dialogs.get(dialogs.size() - 1)).getMaterialComments());
		int retVal = 0;
		try {
			retVal = DbManager.instance().saveItem("Material", s, mat, mat.getComment());
			if (retVal != 0 && retVal != -3) {
				String msg1[] = new String[3];
				msg1[0] = "There was a following "
						+ " problem saving material";
				msg1[1] = Store.ERROR_LABEL[retVal * -1];
				msg1[2] = "Please check the log file for details";
				Handler.instance().popMessage(msg1, "Problem saving material", "warning");
			}
		}
		catch (Exception e) {
			logger.error("Saving material Exception", e);
			String msg1[] = new String[2];
			msg1[0] = "Problem saving material";
			msg1[1] = e.getMessage();
			Handler.instance().popMessage(msg1, "Problem saving material", "error");
			return;
		}
		if (retVal == 0) {
			String msg1[] = new String[4];
			msg1[0] = "Material was saved successfully in repository";
			msg1[1] = "It will be committed to the database";
			msg1[2] = "If you close Material or Layer dialog with 'OK'";
			msg1[3] = "If you select 'Cancel' changes will be rolled back";
			Handler.instance().popMessage(msg1, "Material Saved- First step", "info");
		}	}

	//------------------------------------------------------------------------------------------------------------------------

	//Stores the chart entry at the given index for the current dialog
	public void setEntry(LabeledChart labeledChart, Material2DChart chartModel, int index) {
		// Entries are stored under the top dialog's index. The first entry creates the list and
		// ignores index. An index at or past the list size appends: index 5 on a one-entry list
		// lands at position 1. A smaller index replaces the entry there.
		int i = dialogs.size() - 1;
		ArrayList entries = null;
		if (chartEntries.isEmpty() || chartEntries.get(String.valueOf(i)) == null) {
			entries = new ArrayList();
			entries.add(new Entry(labeledChart, chartModel));
			chartEntries.put(String.valueOf(i), entries);
		}
		else {
			entries = (ArrayList) chartEntries.get(String.valueOf(i));
			if (index >= entries.size()) {
				entries.add(new Entry(labeledChart, chartModel));
			}
			else {
				entries.set(index, new Entry(labeledChart, chartModel));
			}
		}
	}

	/**
	 * Builds a fresh table model for the material as the new series, then replaces the bottom
	 * legend, allowing up to 10 columns. Missing entries are ignored.
	 */
	public void addSeries(Material mat, int index) {
	int i = dialogs.size() - 1;
		ArrayList entries = (ArrayList) chartEntries.get(String.valueOf(i));
		if (entries == null || index >= entries.size())
			return;
		Entry entry = (Entry) entries.get(index);
		entry.chartModel.addSeries(new MaterialTableModel(mat));
		Legend legend = new Legend(entry.chartModel.getChart());
		legend.setMaxColumns(10);
		entry.labeledChart.setBottomView(legend);
	}

	/**
	 * Does nothing when the tab has no entry or already uses the requested type.
	 */
	public void changeChartType(int dispIndex, int chartType) {
    int i = dialogs.size() - 1;
		ArrayList entries = (ArrayList) chartEntries.get(String.valueOf(i));
		if (entries == null || dispIndex >= entries.size())
			return;
		Entry entry = (Entry) entries.get(dispIndex);

		if (entry.chartModel.getType() == chartType)
			return;
		entry.chartModel.setType(chartType);
	}

	//------------------------------------------------------------------------------------------------------------------------
	public void closeDialog()
	{
    // Pops and disposes the top dialog, and removes its table only if one exists at that index.
    // Its chart list stays in chartEntries until setEntry overwrites it for the next dialog at the
    // same index. trimToSize only shrinks capacity.
    if(dialogs.isEmpty()) return;
		int k=dialogs.size() - 1;
   	((JDialog)dialogs.remove(k)).dispose();
		tables.trimToSize();
		// The table list may be shorter than the dialog list
		if(tables.size()>k)
			tables.remove(k);

	}
	/**
	 * Lets dialogs attach their own buttons to the shared dispatcher; their commands must be
	 * exactly "Save", "O.K." or "Cancel" to be handled.
	 */
	public void addActionListener(AbstractButton btn)
  {
    btn.addActionListener(materialAction);
  }

	static Class ownClass,objectClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be used inside
	 * the lazy field expressions above without a try block.
	 */
	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/**
	 * Gives the anonymous wavelength listener in initEMATable a way to reach the private handler.
	 */
	static void forwardWavelengthUnit(MaterialLayerCtrl materiallayerctrl, ActionEvent actionevent)
	{
		materiallayerctrl.handleWavelengthUnit(actionevent);
	}


	/**
	 * Returns the controller's own list, not a copy, so changes the caller makes alter the dialog
	 * stack.
	 */
	static ArrayList getDialogs(MaterialLayerCtrl materiallayerctrl)
	{
		return materiallayerctrl.dialogs;
	}

	/**
	 * Static pass-throughs like this one call the private handlers on the given controller without
	 * going through action-command dispatch.
	 */
	static void forwardSave(MaterialLayerCtrl materiallayerctrl)
	{
		materiallayerctrl.saveMaterial();
	}

	static void forwardButtonClick(MaterialLayerCtrl materiallayerctrl, ActionEvent actionevent)
	{
		materiallayerctrl.handleButtonClick(actionevent);
	}

	static void forwardOpticalUnit(MaterialLayerCtrl materiallayerctrl, ActionEvent actionevent)
	{
		materiallayerctrl.handleOpticalUnit(actionevent);
	}

	static void forwardCountChange(MaterialLayerCtrl materiallayerctrl, ActionEvent actionevent)
	{
		materiallayerctrl.handleCountChange(actionevent);
	}

	static void forwardDimensionChange(MaterialLayerCtrl materiallayerctrl, ActionEvent actionevent)
	{
		materiallayerctrl.handleDimensionChange(actionevent);
	}

}
