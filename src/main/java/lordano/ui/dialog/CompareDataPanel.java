/*
 * Builds a Swing panel where the user picks records from four source lists (simulations,
 * calculations, measurements and batch results) on a bottom-tabbed pane and moves them to a
 * "Compare Data" list, handing the matching spectra to the CompareDataCntl singleton. buildLayout
 * lays out a button column, the tabs, the Add/Remove buttons and the selected list, then fills the
 * source lists from the current cache and the measurement database. Adding a record flags it in
 * its source list model, and the Add button is enabled only for unflagged records; removing it
 * clears the flag through returnRecord. Measurement files loaded with Load are parsed and kept in
 * m_measH, which is checked before the database whenever spectra are needed. Pressing a source
 * record with a non-left button shows a spectra summary until the mouse is released.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Store.DbManager;
import lordano.core.Store.MeasurementData;
import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderUtil;

/**
 * Tab index, TYPE_LABEL index and the type code passed to addCompareSpectra agree throughout: 0
 * simulation, 1 calculation, 2 measurement, 3 batch results.
 */
public class CompareDataPanel extends JPanel {
	private static Category logger = Category.getInstance(CompareDataPanel.class.getName());

	protected JButton btn_Add;

	protected JButton btn_Cancel;

	protected JButton btn_Help;

	protected JButton btn_Load;

	protected JButton btn_Remove;

	protected JList lst_FitCalculations;

	protected JList lst_Measurements;

	protected JList lst_Selected;

	protected JList lst_Simulation;

	protected JList lst_BatchResults;

	protected JTabbedPane tbp_Source;

	/**
	 * One listener instance serves every button and dispatches on the event source.
	 */
	private ButtonAction m_action;

	private Color button_clr = Handler.instance().getButtonBackground();

	private Font button_fnt = Constants.buttons_font;

	private Font list_fnt = Constants.list_font;

	private Font title_fnt = Constants.title_font;

	/**
	 * Maps a loaded measurement file name to its parsed spectra; null until the first successful
	 * load, and loading a second file with the same name replaces the entry.
	 */
	private HashMap m_measH;

	/**
	 * Shared mouse listener for all five lists; it also holds the tooltip window between press and
	 * release.
	 */
	private ListAction m_listAction;

	private String icons_dir = Constants.icons_directory;

	public CompareDataPanel() {
		super(true);
		buildLayout();
	}

	private void buildLayout() {
		setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Data Selection Control"));
		m_action = new ButtonAction();
		m_listAction = new ListAction();

		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);

		// This single constraints object is reused for every component, so each later component
		// inherits the previous settings unless a field is reassigned, which is why weighty is
		// reset to 0 after the button panel.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0);

		JPanel btnPanel = createButtonPanel();
		// Giving the button column the vertical weight, anchored NORTH, keeps its buttons at the
		// top when the panel grows taller.
		gbc.weighty = 1;
		gbl.setConstraints(btnPanel, gbc);
		add(btnPanel);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weighty = 0;
		// The tabs must exist before they are placed here and before the populate calls below,
		// which set icons by tab index.
		createSourceTabs();
		gbc.weightx = 1;
		gbc.gridx = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(tbp_Source, gbc);
		add(tbp_Source);

		JPanel tp = createTransferPanel();
		gbc.gridx = 2;
		gbl.setConstraints(tp, gbc);
		add(tp);

		// The later casts to LordanoListModel rely on the list created through Handler.createList
		// having that model.
		lst_Selected = new JList();
		JScrollPane jspaneSelected = Handler.instance().createList(150, 150, lst_Selected, "Compare Data");
		lst_Selected.addMouseListener(m_listAction);
		gbc.gridx = 3;
		gbc.insets = new Insets(5, 5, 5, 10);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(jspaneSelected, gbc);
		add(jspaneSelected);

		// Each populate call switches its tab icon to "Initialized" only when data was added,
		// except measurements, which always switch.
		populateSimulationList();
		populateFitCalculations();
		populateMeasurements();
		populateBatchResults();

		validate();
	}

	private JPanel createButtonPanel() {
		GridBagLayout gbl = new GridBagLayout();
		JPanel fileBtnPanel = new JPanel();
		fileBtnPanel.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0);

		String[] cnclTips = { "Closes this dialog. User is prompted ", "to close or leave the charts",
				"initiated from this dialog" };
		btn_Cancel = Handler.instance().createButton("Close", "Cancel_.gif", 110, 26, cnclTips);
		btn_Cancel.addActionListener(m_action);
		gbl.setConstraints(btn_Cancel, gbc);
		fileBtnPanel.add(btn_Cancel);

		String[] tips = { "Select measurement file, parse and load the data",
				"Button is active when Measurement tab is selected " };
		btn_Load = Handler.instance().createButton("Load", "ChooseFile_.gif", 110, 26, tips);
		btn_Load.addActionListener(m_action);
		// Starts disabled because tab 0 is selected first; onTabChanged enables it only on the
		// Measurements tab.
		btn_Load.setEnabled(false);
		gbc.gridy = 1;
		gbl.setConstraints(btn_Load, gbc);
		fileBtnPanel.add(btn_Load);

		String[] hlpTips = { "Shows context-sensitive help" };
		btn_Help = Handler.instance().createButton("Help", "QuestionDialog.gif", 110, 26, hlpTips);
		gbc.gridy = 2;
		gbc.insets = new Insets(5, 5, 10, 5);
		gbl.setConstraints(btn_Help, gbc);
		fileBtnPanel.add(btn_Help);

		fileBtnPanel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));

		return fileBtnPanel;
	}

	private JPanel createTransferPanel() {
		GridBagLayout gbl = new GridBagLayout();
		JPanel tp = new JPanel();
		tp.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0);

		String[] tips = { "Add selected record", "To compared data list" };
		btn_Add = Handler.instance().createButton("Add", "2right.gif", 120, 26, tips);
		btn_Add.addActionListener(m_action);
		// Stays disabled until a source record that has not yet been added is selected, as decided
		// by onTabChanged and ListAction.mousePressed.
		btn_Add.setEnabled(false);
		btn_Add.setHorizontalTextPosition(SwingConstants.LEADING);
		btn_Add.setHorizontalAlignment(SwingConstants.CENTER);
		gbl.setConstraints(btn_Add, gbc);
		tp.add(btn_Add);

		String[] addTips = { "Removes selected record", "From compared data list" };
		btn_Remove = Handler.instance().createButton("Remove", "2left.gif", 120, 26, addTips);
		btn_Remove.addActionListener(m_action);
		// Enabled as soon as the selected-records list is pressed.
		btn_Remove.setEnabled(false);
		gbc.gridy = 1;
		gbl.setConstraints(btn_Remove, gbc);
		tp.add(btn_Remove);

		return tp;
	}

	private void createSourceTabs() {
		/* left tabs */
		tbp_Source = new JTabbedPane(JTabbedPane.BOTTOM);
		tbp_Source.setMinimumSize(new Dimension(200, 150));
		tbp_Source.setPreferredSize(new Dimension(250, 150));

		lst_Simulation = new JList();
		JScrollPane jspaneSimul = Handler.instance().createList(120, 100, lst_Simulation,
				CompareDataCntl.TYPE_LABEL[0]);
		lst_Simulation.addMouseListener(m_listAction);
		String[] simTips = { "Cached simulation data", "For current project" };
		tbp_Source.addTab("Simulation", Handler.instance().getImage("NeedInit.gif"), jspaneSimul,
				Handler.instance().assembleHtml(simTips));

		lst_FitCalculations = new JList();
		JScrollPane jspaneCalcs = Handler.instance().createList(120, 100, lst_FitCalculations,
				CompareDataCntl.TYPE_LABEL[1]);
		lst_FitCalculations.addMouseListener(m_listAction);
		String[] calcsTips = { "Cached calculation/fit data", "For current project" };
		tbp_Source.addTab("Calculations", Handler.instance().getImage("NeedInit.gif"), jspaneCalcs,
				Handler.instance().assembleHtml(calcsTips));

		lst_Measurements = new JList();
		JScrollPane jspaneMeas = Handler.instance().createList(120, 100, lst_Measurements,
				CompareDataCntl.TYPE_LABEL[2]);
		lst_Measurements.addMouseListener(m_listAction);
		String[] measTips = { "Selected measurement data files", "The data is parsed and loaded" };
		tbp_Source.addTab("Measurements", Handler.instance().getImage("NeedInit.gif"), jspaneMeas,
				Handler.instance().assembleHtml(measTips));
		
		lst_BatchResults = new JList();
		JScrollPane jspaneBatch = Handler.instance().createList(120, 100, lst_BatchResults,
				CompareDataCntl.TYPE_LABEL[3]);
		lst_BatchResults.addMouseListener(m_listAction);
		String[] batchResTips= { "Cached batch calculation results", "For current project" };
		tbp_Source.addTab("Batch results", Handler.instance().getImage("NeedInit.gif"), jspaneBatch,
				Handler.instance().assembleHtml(batchResTips));

		tbp_Source.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onTabChanged(e);
			}
		});
	}

	/**
	 * Fills tab 0 from the SIMULATION category of the current cache; an empty category leaves the
	 * list and icon unchanged.
	 */
	private void populateSimulationList() {
		Cache cach = CacheMgr.instance().getCurrentCache();
		if (!cach.isEmpty(Cache.SIMULATION)) {
			((LordanoListModel) lst_Simulation.getModel()).addLabelList(cach
					.getList(Cache.SIMULATION));
			tbp_Source.setIconAt(0, Handler.instance().getImage("Initialized.gif"));
		}
	}
	
	/**
	 * Batch results come from the cache's STATISTICS category and fill tab 3.
	 */
	private void populateBatchResults() {
		Cache cach = CacheMgr.instance().getCurrentCache();
		if (!cach.isEmpty(Cache.STATISTICS)) {
			((LordanoListModel) lst_BatchResults.getModel()).addLabelList(cach
					.getList(Cache.STATISTICS));
			tbp_Source.setIconAt(3, Handler.instance().getImage("Initialized.gif"));
		}
	}

	private void populateFitCalculations() {
		Cache cach = CacheMgr.instance().getCurrentCache();
		if (!cach.isEmpty(Cache.CALCULATION)) {
			((LordanoListModel) lst_FitCalculations.getModel()).addLabelList(cach
					.getList(Cache.CALCULATION));
			tbp_Source.setIconAt(1, Handler.instance().getImage("Initialized.gif"));
		}
	}

	/**
	 * The database item names fill tab 2, and its icon is set even when no names come back.
	 */
	private void populateMeasurements() {
		String[] measurements = DbManager.instance().getItems("Measurement", null);
		((LordanoListModel) lst_Measurements.getModel()).addLabelArray(measurements);
		tbp_Source.setIconAt(2, Handler.instance().getImage("Initialized.gif"));
	}

	public static void main(String[] args) {
		Handler.instance().setLookFeel();
		Handler.instance().configureLog();
		CompareDataCntl.instance().startCompareDataCenter();
	}

	/**
	 * The start directory joins user.dir and the configured measurement source, e.g. "work" and
	 * "meas" give "work/meas" with a "/" separator.
	 */
	private void loadMeasurementFile(ActionEvent e) {
		TFProperties tfprop = TFPropMgr.instance().getConfig(null);
		String user_dir = System.getProperty("user.dir");
		String measDir = user_dir + File.separator
				+ tfprop.getProperty(TFProperties.MEASUREMENT_SOURCE_URL, false).getValue();
		File fToLoad = Handler.instance().getFile(measDir, "Select Measurement File", null);
		// A null file ends the load with nothing changed.
		if (fToLoad == null)
			return;
		FileReaderUtil fru = new FileReaderUtil();
		String mName = fToLoad.getName();
		try {
			Object obj = fru.readMeasurement(fToLoad);
			ElliSpectrum[] measData = (ElliSpectrum[]) obj;
			if (m_measH == null)
				m_measH = new HashMap(10);
			// The file name is the key both here and in the list label, so addMeasurementSpectra
			// and the tooltip can find the parsed spectra by label text.
			m_measH.put(mName, measData);

			((LordanoListModel) lst_Measurements.getModel()).addElement(new JLabel(fToLoad.getName()));
			tbp_Source.setIconAt(2, Handler.instance().getImage("Initialized.gif"));
		}
		catch (FileReadException fre) {
			// A parse failure is only logged; neither the map nor the list is touched.
			logger.error("Problem reading file", fre);
		}
	}

	/**
	 * Uses spectra loaded in this session first; otherwise it fetches the stored measurement and
	 * converts its data list with processMeasurements, then registers the result under type code
	 * 2.
	 */
	private void addMeasurementSpectra(String mName) {
		ElliSpectrum[] spectra = null;
		if (m_measH != null && m_measH.containsKey(mName)) {
			spectra = (ElliSpectrum[]) m_measH.get(mName);
		}
		else {
			MeasurementData mData = (MeasurementData) DbManager.instance().getItem("Measurement", mName);
			List sSet = mData.getData();
			FileReaderUtil fru = new FileReaderUtil();
			spectra = fru.processMeasurements(sSet);
		}
		if (spectra != null) {
			CompareDataCntl.instance().addCompareSpectra(spectra, mName, 2);
		}
	}

	/**
	 * Adds the selected record of the current tab: flags it as added in its source model, appends
	 * its name to the selected list, disables Add, and passes the spectra to the controller with
	 * the type code of its source list.
	 */
	private void addSelectedRecord() {
		int s_tab = tbp_Source.getSelectedIndex();
		if (s_tab == -1)
			return;
		// Null here means the tab's list has no selection, so nothing is added.
		JList source = getListForTab(s_tab);
		int selIndex = -1;
		if (source != null)
			selIndex = source.getSelectedIndex();
		if (selIndex != -1) {
			String record = ((LordanoListModel) source.getModel()).getRecord(selIndex);

			((LordanoListModel) source.getModel()).updateLabelState(selIndex, true);
			((LordanoListModel) lst_Selected.getModel()).addElement(record);
			btn_Add.setEnabled(false);
			if (source == lst_Measurements) {
				addMeasurementSpectra(record);
			}
			else {
				// Cache records are passed on as stored, keyed by the record name.
				Cache cach = CacheMgr.instance().getCurrentCache();
				if (source == lst_FitCalculations) {
					CompareDataCntl.instance().addCompareSpectra(cach.getRecord(Cache.CALCULATION, record), record, 1);
				}
				else if (source == lst_Simulation) {
					CompareDataCntl.instance().addCompareSpectra(cach.getRecord(Cache.SIMULATION, record), record, 0);
				}
				else if (source == lst_BatchResults) {
					CompareDataCntl.instance().addCompareSpectra(cach.getRecord(Cache.STATISTICS, record), record, 3);
				}
			}
		}
	}

	/**
	 * Returns true only when the record name is found in the model, after clearing its added flag.
	 */
	private boolean clearRecordSelection(LordanoListModel tlm, String rec) {
		boolean returned = false;

		int recInd = -1;
		if ((recInd = tlm.getRecordIndex(rec)) != -1) {
			tlm.updateLabelState(recInd, false);
			returned = true;
		}

		return returned;
	}

	/**
	 * Searches measurements, simulations, calculations, then batch results and stops at the first
	 * match, so a name present in two lists is unflagged only in the first.
	 */
	public void returnRecord(String rec) {
		if (clearRecordSelection((LordanoListModel) lst_Measurements.getModel(), rec))
			return;
		if (clearRecordSelection((LordanoListModel) lst_Simulation.getModel(), rec))
			return;
		if (clearRecordSelection((LordanoListModel) lst_FitCalculations.getModel(), rec))
			return;
		if (clearRecordSelection((LordanoListModel) lst_BatchResults.getModel(), rec))
			return;
	}

	public void removeAllSelected() {
		LordanoListModel tlm = (LordanoListModel) lst_Selected.getModel();
		int size = tlm.size();
		// The size is read once and removal happens after the loop, so every index stays valid
		// while records are returned.
		for (int i = 0; i < size; i++) {
			String record = tlm.getRecord(i);
			returnRecord(record);
		}
		((LordanoListModel) lst_Selected.getModel()).removeAllElements();
	}

	/**
	 * Order: drop the row, tell the controller to discard the spectra, unflag the source record so
	 * it can be added again, then remove its plots.
	 */
	private void removeSelectedRecord() {
		int selIndex = lst_Selected.getSelectedIndex();
		if (selIndex == -1)
			return;

		// The selected list holds plain record strings, added by addSelectedRecord.
		String rec = (String) lst_Selected.getSelectedValue();

		((LordanoListModel) lst_Selected.getModel()).remove(selIndex);
		CompareDataCntl.instance().removeCompareSpectra(rec);

		returnRecord(rec);
		// remove corresponding spectra and plot
		CompareDataCntl.instance().removeSpecPlots(rec);
	}

	/**
	 * Hides this panel before asking the controller to close the compare center.
	 */
	private void closeCompareDialog() {
		setVisible(false);
		CompareDataCntl.instance().closeCompareDataCenter();
	}

	/**
	 * Returns the tab's list only when it has a selected row; an unselected list or an index
	 * outside 0–3 gives null, which callers treat as nothing to act on.
	 */
	private JList getListForTab(int ind) {
		int source = -1;
		JList jlst = null;
		switch (ind) {
		case 0:
			source = lst_Simulation.getSelectedIndex();
			if (source != -1)
				jlst = lst_Simulation;
			break;
		case 1:
			source = lst_FitCalculations.getSelectedIndex();
			if (source != -1)
				jlst = lst_FitCalculations;
			break;
		case 2:
			source = lst_Measurements.getSelectedIndex();
			if (source != -1)
				jlst = lst_Measurements;
			break;
		case 3:
			source = lst_BatchResults.getSelectedIndex();
			if (source != -1)
				jlst = lst_BatchResults;
			break;
		}
		return jlst;
	}

	/**
	 * Takes care of the tabs in the left panel. Rules:<br>
	 * 1) Load button is enabled only when the 3-rd tab "Measurements" is selected.<br>
	 * 2) Add button is on when a not yet added list record of the selected tab is selected. <br>
	 * 
	 * @param ce
	 */
	void onTabChanged(ChangeEvent ce) {
		int tabInd = tbp_Source.getSelectedIndex();
		if (tabInd == -1)
			return;
		if (tabInd == 2) {
			btn_Load.setEnabled(true);
		}
		else
			btn_Load.setEnabled(false);

		// Leaving the Calculations tab removes the calculation panel that a left click on a
		// calculation record opens.
		if (tabInd != 1)
			CompareDataCntl.instance().removeCalculationPanel();

		boolean onOff = false;

		JList source = getListForTab(tabInd);
		int selIndex = -1;
		if (source != null)
			selIndex = source.getSelectedIndex();
		if (selIndex != -1) {
			LordanoListModel tlm = (LordanoListModel) source.getModel();
			// Add is enabled only for a selected record not yet flagged as added; with no
			// selection it stays off.
			onOff = !tlm.isRecordSelected(selIndex);
		}
		btn_Add.setEnabled(onOff);
	}

	class ButtonAction implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent ae) {
			Object ob = ae.getSource();
			if (ob == btn_Load)
				loadMeasurementFile(ae);
			else if (ob == btn_Add)
				addSelectedRecord();
			else if (ob == btn_Remove)
				removeSelectedRecord();
			else if (ob == btn_Cancel)
				closeCompareDialog();
		}
	}
	
	/**
	 * Wraps the text in an HTML pre block so the "\n" breaks survive; a null fsName omits the
	 * filmstack line, and an empty array yields only the header with a count of 0. Each spectrum
	 * line gives its index and value type, the fixed variable and its value, then the variable
	 * range and the point count; the range maximum reuses the minimum's digit count and unit
	 * label.
	 */
	private String buildSpectraTooltip(ElliSpectrum[] ellis, String recordName, String fsName) {
		StringBuffer buf = new StringBuffer();
		buf.append("<html><pre>");
		int specsAmo = ellis.length;
		if (fsName != null)
			buf.append("Filmstack name: " + fsName + "\n");
		buf.append(recordName + " contains " + specsAmo + " Spectra: \n");
		for (int s = 0; s < specsAmo; s++) {
			buf.append("Spec " + s + " " + ellis[s].m_valueType +  ":");
			
			ParameterInter vp = ellis[s].getFixedVarValue();
			String xUnits = UtilsLeo.getUnitLabel(vp.getClass(), 1);
			buf.append(ellis[s].getFixedVarType() + ": " 
					+ UtilsLeo.trimDoubleToString(vp.getValue1(1), vp.getSDigit(1)) + xUnits );
			buf.append(" ");
			
			vp = ellis[s].getAvailableMinVarValue();
			xUnits = UtilsLeo.getUnitLabel(vp.getClass(), 1);
			buf.append(ellis[s].m_type + " [ " 
					+ UtilsLeo.trimDoubleToString(vp.getValue1(1), vp.getSDigit(1)) + "," 
					+ UtilsLeo.trimDoubleToString(ellis[s].getAvailableMaxVarValue().getValue1(1), vp.getSDigit(1)) + "]" 
					+ xUnits );
			
			buf.append(" Points: " + String.valueOf(ellis[s].getSize()) + "\n");
		}
		buf.append("</pre></html>");
		return buf.toString();
	}

	/**
	 * Enables Add or Remove on press, shows a spectra tooltip on a non-left press, and hides it on
	 * release.
	 */
	class ListAction extends MouseInputAdapter {

		ToolTipWindow tipWindow;

		public void mousePressed(MouseEvent me) {
			JComponent source = (JComponent) me.getSource();
			if (source instanceof JList) {
				// Remove is enabled on any press in the selected list, even when no row ends up
				// selected.
				if (source == lst_Selected) {
					btn_Remove.setEnabled(true);
				}
				else {
					int selInd = ((JList) source).getSelectedIndex();
					boolean onOff = false;
					if (selInd != -1) {
						LordanoListModel tlm = (LordanoListModel) ((JList) source).getModel();
						onOff = !tlm.isRecordSelected(selInd);
					}
					btn_Add.setEnabled(onOff);
					// Batch results never get a tooltip; a left press on a calculation record
					// instead asks the controller to show its data.
					if (!SwingUtilities.isLeftMouseButton(me) && selInd != -1 && source != lst_BatchResults) {
						ElliSpectrum[] ell_s = null;
						String recordName = null;
						String fsName = null;
						if (source == lst_Measurements) {
							recordName = ((JLabel) lst_Measurements.getSelectedValue()).getText();
							// A measurement loaded this session comes from m_measH; otherwise the
							// first element of the stored data list is taken as the spectra array.
							ell_s = m_measH != null && m_measH.containsKey(recordName) ? (ElliSpectrum[]) m_measH.get(recordName)
									: (ElliSpectrum[]) ((MeasurementData) DbManager.instance().getItem("Measurement", recordName)).getData().get(0);
						}
						else {
							Cache cach = CacheMgr.instance().getCurrentCache();
							if (source == lst_Simulation) {
								recordName = ((JLabel) lst_Simulation.getSelectedValue()).getText();
								
								HashMap spectra = ((Cache.SpectraSet) cach.getRecord(Cache.SIMULATION,
								recordName)).getSpectra();
								if (((Cache.SpectraSet) cach.getRecord(Cache.SIMULATION, recordName)).getFilmstack() != null)
									fsName = ((Cache.SpectraSet) cach.getRecord(Cache.SIMULATION,
										recordName)).getFilmstack().getName();
								// the map holds single spectra and arrays of spectra
								ArrayList all = new ArrayList();
								// The simulation map mixes single spectra and arrays, so both are
								// flattened into one list; the order follows HashMap iteration.
								for (Iterator it = spectra.values().iterator(); it.hasNext();) {
									Object v = it.next();
									if (v instanceof ElliSpectrum[])
										all.addAll(Arrays.asList((ElliSpectrum[]) v));
									else if (v instanceof ElliSpectrum)
										all.add(v);
								}
								ell_s = (ElliSpectrum[]) all.toArray(new ElliSpectrum[all.size()]);
							}
							else {							
								// Only the calculations list reaches this branch, since batch
								// results were excluded above.
								recordName = ((JLabel) lst_FitCalculations.getSelectedValue()).getText();
								ell_s = ((Cache.ResultsSet) cach.getRecord(Cache.CALCULATION, recordName)).getMeasdata();
								fsName = ((Cache.ResultsSet) cach.getRecord(Cache.CALCULATION,
										recordName)).getFilmstack().getName();
							}
						}
						String mess = buildSpectraTooltip(ell_s, recordName, fsName);
						tipWindow = Handler.instance().getTipWindow(mess);
						tipWindow.setCenterVisible(true);
					}
					else {
						if (source == lst_FitCalculations) {
							int fcInd = lst_FitCalculations.getSelectedIndex();
							if (fcInd >= 0) {
								String srec = ((JLabel) lst_FitCalculations.getSelectedValue()).getText();
								CompareDataCntl.instance().showCalculationData(srec);
							}
						}
					}
				}
			}
		}

		/**
		 * Only hides the window; the reference is kept and replaced on the next tooltip.
		 */
		public void mouseReleased(MouseEvent me) {
			if (tipWindow != null) {
				tipWindow.setVisible(false);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}
	}

}
