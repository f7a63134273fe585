/*
 * Builds and runs a Swing window where the user fits a filmstack to a set of spectra, then
 * reviews, caches or exports the fit. setData copies the spectra, builds an OptimizationCntl from
 * the stack and the copy, and fills the parameter table. Every button, the checkbox, the radio
 * buttons and the confidence combo share one ButtonAction. It picks a handler by comparing the
 * action command with buttonLabels. Calculate starts a CalculationRunner on a thread named
 * "Calc_thread"; that runner stores the solver result in m_marquardt, refreshes the table and
 * result labels, and enables the result buttons. Most actions use m_control, so setData or
 * selectFilmstack must run first.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.ui.controls.OptimizationCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.parse.BilFileExport;
import lordano.utils.parse.CalculationDataFileWriter;
import lordano.utils.table.CalcParamTableModel;

/**
 * The class extends JFrame
 * and provides main calculation functionality
 * User can select data points and filmstack to use
 * With filmstack structure and spectral data user
 * has full control of calculation process: from
 * the selection of calculation parameters, knowing
 * which of them are actually calculated, to the fine-tuning
 * of the mathematics. Actual data minimization is delegated to the
 * OptimizationCntl object.
 * If there is a need Calculation details can be found out
 * by observing Calculation Details dialog for fit error, iterations,
 * and correlation matrix
 * Results can be added to the local cache or exported
 *
 */
public class CalculationDialog extends JFrame {

	/**
	 * Shared log4j category; the runner, closeDialog, stopThreads and help setup log their errors
	 * here.
	 */
	protected static Category m_cat = Category
			.getInstance("lordano.ui.dialog.CalculationDialog");

	// *********************************************
	// INTERNAL OBJECTS
	// *********************************************
	ButtonAction action_;

	/**
	 * Table of the control's parameters; every step that changes parameters refreshes it through
	 * getModel().setData(m_control.getParameters()).
	 */
	CalcParamTablePanel m_calcPanel;

	/**
	 * Holds the controls and result labels; other code reaches them through the id constants given
	 * to getButton and getLabel.
	 */
	TopPanel m_topPanel;

	/**
	 * Set by readPlotOption and true only for the third plot option; runCalculation passes it to
	 * the control with setAfterIter.
	 */
	boolean m_afterIter = false;

	/**
	 * Returned by isConfidence; no code in this class changes it from true.
	 */
	boolean m_confInt = true;

	/**
	 * True only when the first plot option is selected; its starting value also decides whether
	 * that radio button is preselected.
	 */
	boolean m_plotNone = true;

	/**
	 * Created while the top panel is built, where it supplies the combo's starting index; it is
	 * then handed to each new OptimizationCntl in setData and selectFilmstack.
	 */
	private MarqControl m_marqControl;

	/**
	 * Result of the last optimize call that did not throw; null until then. Details, correlation,
	 * cache, close and getConfidence read it.
	 */
	private Marquardt m_marquardt;

	/**
	 * Built by setData or selectFilmstack and replaced on each call; it is null before the first
	 * one.
	 */
	private OptimizationCntl m_control;

	/**
	 * Receives the final filmstack and results in closeDialog, so it must be set through
	 * setTFHandler before Return is pressed.
	 */
	private TFCompanion m_lordanoHandler;

	/**
	 * Copy of the array given to setData. The same array is passed to SpecIndexDialog and back to
	 * the control, and export checks the ID of its first element.
	 */
	private ElliSpectrum[] m_spec;

	// Names of buttons and fonts, etc
	static final String[] buttonLabels = { "Select Data", "Advance Control",
			"Meas. Conditions", "Surface Roughness", "Details", "Correlation",
			"Filmstack", "Calculate", "Return", "Cache", "Export", "Help" };

	/**
	 * Text and action command of the three radio buttons; readPlotOption checks entries 0 and 2
	 * and treats anything else as entry 1.
	 */
	static final String[] plotOptionLabels = { "None", "AtTheEnd",
			"Continuosly" };

	/**
	 * Background for every button made by prepareButton.
	 */
	private Color button_clr = Handler.instance().getButtonBackground();

	private Font button_fnt = Constants.buttons_font;

	// *****************************************************
	// Constructor
	// *****************************************************
	public CalculationDialog() {
		// The listener must exist before initLayout, because the buttons register action_ as their
		// listener while they are built.
		action_ = new ButtonAction();
		initLayout();
	}

	/**
	 * Centering and the frame icon are applied only when showing, so hiding skips them.
	 */
	public void setVisible(boolean value) {
		if (value) {
			UtilsLeo.centerFrame(this);
			setIconImage(Handler.instance().getImage("lordano_ico_frame.gif")
					.getImage());
		}
		super.setVisible(value);
	}

	public void setTFHandler(TFCompanion handler) {
		m_lordanoHandler = handler;
	}

	public boolean isConfidence() {
		return m_confInt;
	}

	/**
	 * Null before the first successful calculation; after that, the confidence limits of the
	 * latest solver result.
	 */
	public double[] getConfidence() {
		if (m_marquardt == null)
			return null;
		return m_marquardt.confLimits();
	}

	/**
	 * Delegates to the control, so it needs setData or selectFilmstack to have run.
	 */
	public FilmStack getFilmstack() {
		return m_control.getFilmstack();
	}

	// copies the spectra and enables roughness only if any spectrum supports it
	private void updateRoughnessOption(ElliSpectrum[] data) {
		// System.arraycopy copies references, so m_spec holds the same spectrum objects as the
		// caller's array but in a new array. With an empty array the loop never runs and the
		// checkbox is disabled.
		int len = data.length;
		m_spec = new ElliSpectrum[len];
		System.arraycopy(data, 0, m_spec, 0, len);

		boolean enRough = false;
		for (int i = 0; i < len; i++) {
			// Each spectrum's value type is checked against type -2; the first match enables the
			// roughness checkbox and ends the loop.
			if (ElliDerivConstants.parameterOfType(m_spec[i].m_valueType, -2)) {
				enRough = true;
				break;
			}
		}
		((JCheckBox) m_topPanel.getButton(TopPanel.SURFACE_ROUGHNESS))
				.setEnabled(enRough);
	}

	// ************************************************************
	/**
	 * main function setting calculation
	 * 
	 * @param stack
	 *            or composite filmstack
	 * @param data
	 *            or set of spectral data
	 */
	// **********************************************
	public void setData(FilmStack stack, ElliSpectrum[] data)
			throws LordaNoException {
		// Must run first: it fills m_spec, and the control constructor below receives that copy.
		updateRoughnessOption(data);
		// If the constructor throws LordaNoException, the exception leaves this method and the
		// previous control stays in place.
		m_control = new OptimizationCntl(stack, m_spec);
		// Also called after selectSpectra and selectFilmstack, each time the control gets new
		// spectra or a new stack.
		m_control.checkOrderSearch();
		m_calcPanel.getModel().setData(m_control.getParameters());
		// m_marqControl is set while the top panel is built in the constructor, so this branch
		// runs and the new control gets the dialog's MarqControl.
		if (m_marqControl != null)
			m_control.setMarqControls(m_marqControl);
	}

	/**
	 * Calls makePrepRun on a thread named "dry_run" and returns at once. stopThreads matches only
	 * "solve" and "Calc_thread", so closing the dialog does not stop this thread.
	 */
	public void dryRun() {
		// make dry run in the background
		new Thread(new Runnable() {
			public void run() {
				m_control.makePrepRun();
			}
		}, "dry_run").start();
	}

	public Vector getParametersVector() {
		return m_control.getParameters();
	}

	/**
	 * The top panel is built, and its own pack call made, before it is added here; the frame is
	 * packed again once both panels are in place.
	 */
	private void initLayout() {

		// initialize important components
		CalcParamTableModel model = new CalcParamTableModel();
		m_calcPanel = new CalcParamTablePanel(model);
		m_topPanel = new TopPanel();
		m_topPanel.initComponents_topPanel();

		GridBagLayout layout = new GridBagLayout();
		getContentPane().setLayout(layout);

		// One constraints object is changed and reused for both rows; setConstraints stores a
		// copy, so each later change affects only the components placed after it.
		GridBagConstraints constr = new GridBagConstraints(0, 0, // x , y
				1, 1, // width, height
				0, 0, // weight x , y
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, // fill
				new Insets(5, 5, 2, 5), // insets
				0, 0);

		// Resize top panel while growing the dialog
		constr.weightx = 1.0;
		constr.weighty = 1.0;
		// REMAINDER makes the top panel take the whole first row.
		constr.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(m_topPanel, constr);
		getContentPane().add(m_topPanel);

		// add calculation params panel
		constr.gridy = 1;
		// The parameter table starts on row 1, fills the rest of the grid and shares the extra
		// space through the weights set above.
		constr.gridheight = GridBagConstraints.REMAINDER;
		layout.setConstraints(m_calcPanel, constr);
		getContentPane().add(m_calcPanel);

		setTitle("Calculation Dialog");
		pack();
	}

	// ********************************************************
	// common button preparation
	// ********************************************************
	protected JButton prepareButton(String tit, int width, int height) {
		// The action command is set to the title, and buttons get their titles from buttonLabels,
		// which is how ButtonAction recognises them. Setting preferred, minimum and maximum to one
		// size keeps GridBagLayout from resizing the button.
		JButton b = new JButton();
		b.setText(tit);
		b.setBackground(button_clr);
		b.setFont(button_fnt);
		b.setPreferredSize(new Dimension(width, height));
		b.setMinimumSize(new Dimension(width, height));
		b.setMaximumSize(new Dimension(width, height));
		b.addActionListener(action_);
		b.setActionCommand(tit);
		return b;
	}

	// ********************************************************
	// Create and display Advanced Options dialog
	// ********************************************************
	void showAdvancedOptions() {
		// The dialog gets the current control's MarqControls, so it needs m_control. After
		// setVisible returns, the dialog is disposed only if it is still displayable.
		AdvancedOptDialog aoDialog = new AdvancedOptDialog(UtilsLeo.getFrame(),
				true);
		UtilsLeo.centerDialog(aoDialog);
		aoDialog.setMarqCntl(m_control.getMarqControls());
		aoDialog.setVisible(true);
		if (aoDialog != null)
			if (aoDialog.isDisplayable())
				aoDialog.dispose();
	}

	// ********************************************************
	// Select Data points
	// ********************************************************
	void selectSpectra() {
		// The dialog gets m_spec itself. When it reports an update, the control is given that same
		// array again; no new array comes back from the dialog.
		SpecIndexDialog siDialog = new SpecIndexDialog(this, true);
		siDialog.setSpectra(m_spec);
		siDialog.setVisible(true);
		if (siDialog != null)
			if (siDialog.isDisplayable())
				if (siDialog.isUpdated()) {
					// set new data changes
					m_control.setSpectra(m_spec);
					m_control.checkOrderSearch();
				}
		// Called in every case, whether or not the dialog was already disposed or made an update.
		siDialog.dispose();
	}

	// ********************************************************
	// Switch surface roughness calculation on or off
	// ********************************************************
	void toggleRoughness() {
		// The checkbox state has already changed when its action fires, so selected means the user
		// has just turned roughness on.
		if (((JCheckBox) m_topPanel.getButton(TopPanel.SURFACE_ROUGHNESS))
				.isSelected()) {
			String sug[] = new String[4];
			sug[0] = "Please Enter Starting Value for";
			sug[1] = "Surface Roughness in Angstroms";
			sug[2] = "Please Notice that Roughness Will";
			sug[3] = "Effect only Reflectance";
			// If the input returns null, the roughness parameter is left as it was, even though
			// the checkbox stays selected.
			String res = Handler.instance().popInputDialog(sug,
					"Roughness Input", "info");

			if (res != null) {
				double value = UtilsLeo.stringToDouble(res);
				// Roughness becomes a calculated, displayed parameter starting from the entered
				// value.
				Parameter pr = m_control.getFilmstack().getRoughness();
				pr.setValue(value);
				pr.setCalculate(true);
				pr.setDisplayed(true);
			}
		} else {
			// Turning roughness off removes it from both the calculated and the displayed
			// parameters.
			Parameter pr = m_control.getFilmstack().getRoughness();
			pr.setCalculate(false);
			pr.setDisplayed(false);
		}
		// Refreshed in both branches so the table shows or hides the roughness row.
		m_calcPanel.getModel().setData(m_control.getParameters());
	}

	void showCalcDetails() {
		CalcDetailsDialog cdDialog = new CalcDetailsDialog(UtilsLeo
				.getFrame(), true);
		// The Details button is enabled only after a run that returned a result, so m_marquardt is
		// set whenever this is reached through the button.
		cdDialog.setData(m_marquardt);
		UtilsLeo.centerDialog(cdDialog);
		cdDialog.setVisible(true);
		if (cdDialog != null)
			cdDialog.dispose();
	}

	void showCorrelation() {

		// Same rule the runner uses to enable this button: correlation needs at least two fitted
		// parameters.
		if (m_marquardt.param().length > 1) {
			CorrDetailsDialog cdDialog = new CorrDetailsDialog(UtilsLeo
					.getFrame(), true);
			cdDialog.setData(m_marquardt);
			UtilsLeo.centerDialog(cdDialog);
			cdDialog.setVisible(true);
			if (cdDialog != null)
				cdDialog.dispose();
		} else {
			String sugg[] = new String[3];
			sugg[0] = "Correlation is NOT Available";
			sugg[1] = "Need at least two calculated";
			sugg[2] = "Parameters to have Correlation";
			Handler.instance().popMessage(sugg, "No Correlation Data Available",
					"info");
		}
	}

	// ********************************************************
	// Shows cached filmstacks dialog and loads the selected one
	// ********************************************************
	void selectFilmstack() {
		CachedFilmstackDialog dialog = new CachedFilmstackDialog(this);
		dialog.setOptFilm(true);
		dialog.setVisible(true);

		// retrieve selected filmstack if any
		if (dialog != null)
			if (dialog.isDisplayable()) {
				// Only a dialog that is still displayable is read for a selection; otherwise
				// nothing changes.
				FilmStack stack = dialog.getSelectedFilmstack();
				// load in the control
				// reset data to the calculation table
				try {
					// The new control replaces the old one only if construction succeeds;
					// m_marquardt still holds the previous run's result.
					m_control = new OptimizationCntl(stack, m_spec);
					m_control.checkOrderSearch();
					if (m_marqControl != null)
						m_control.setMarqControls(m_marqControl);
				} catch (LordaNoException e) {
					// On failure the previous control is kept, the problem is shown, and the
					// dialog is disposed before returning.
					String s[] = new String[4];
					s[0] = "Following problem was encounted when using selected filmstack";
					s[1] = e.getMsg();
					s[2] = e.getInfo();
					s[3] = "Please select another filmstack and try again";
					Handler.instance().popMessage(s,
							"Problem using filmstack in calculation", "error");
					dialog.dispose();
					return;
				}
				m_calcPanel.getModel().setData(m_control.getParameters());
				dialog.dispose();
			}
	}

	// ****************************************************
	// Add current results to the results cache
	// ****************************************************
	void cacheResults() {
		// The same three-line array is refilled for the name prompt, then for the confirmation, or
		// for the warning.
		String strArray[] = new String[3];
		if (m_control.isOptimDone()) {// filmstack already optimized
			Cache cache = CacheMgr.instance().getCurrentCache();
			// Combines the control's adjusted data, best fit and filmstack with the latest solver
			// statistics; closeDialog builds the same set.
			Cache.ResultsSet result = new Cache.ResultsSet(m_control
					.getAdjustedMeasData(), m_control.getBestFit(), m_control
					.getFilmstack(), m_marquardt.correlation(), m_marquardt
					.confLimits(), m_marquardt.chiSq());
			result.setParameters(m_control.getParameters());

			// Counting and adding use the same cache kind, CALCULATION; the default name numbers on from the
			// count, e.g. 3 stored records give "Results#4".
			int num = cache.getSize(Cache.CALCULATION);
			String name = "Results#" + String.valueOf(num + 1);
			strArray[0] = "Please Give a Name to Current Results";
			strArray[1] = "Default Name is " + name;
			strArray[2] = "";
			String userRes = Handler.instance().popInputDialog(strArray,
					"Setting Results Name", "info");
			// A null or empty answer falls back to the default numbered name.
			if (userRes == null || userRes.length() == 0) {
				cache.addCacheRecord(Cache.CALCULATION, name, result);
			} else {
				cache.addCacheRecord(Cache.CALCULATION, userRes, result);
			}
			strArray[0] = "Results Were Cached Successfully";
			strArray[1] = "";
			strArray[2] = "";
			Handler.instance().popMessage(strArray, "Results Cached", "info");
		} else {
			strArray[0] = "Please Do Calculation First";
			strArray[1] = "There are NO Results for Caching";
			strArray[2] = "Currently Available";
			Handler.instance().popMessage(strArray, "No Data Warning",
					"warning");
		}
	}

	// ***************************************************
	// Reads the selected plot option into m_plotNone and m_afterIter
	// ***************************************************
	void readPlotOption() {
		// getActionCommand gives the radio label set by createPlotOptionButton. For example,
		// "AtTheEnd" matches neither entry checked, so both flags become false.
		String label = m_topPanel.getButtonGroup().getSelection()
				.getActionCommand();
		if (label.equals(plotOptionLabels[0])) {
			m_plotNone = true;
			m_afterIter = false;
		} else if (label.equals(plotOptionLabels[2])) {
			m_plotNone = false;
			m_afterIter = true;
		} else {
			m_plotNone = false;
			m_afterIter = false;
		}
	}

	/**
	 * The combo index goes straight to the current control's MarqControls; that control must
	 * already exist.
	 */
	void setConfidenceLevel(int index) {
		m_control.getMarqControls().setConfLevel(index);
	}

	/**
	 * Plot flags are read only here, at Calculate, so choosing a radio button does nothing until
	 * the next calculation.
	 */
	void runCalculation() {

		// start optimization routine
		readPlotOption();
		// pass the current plot selection to the control
		m_control.setAfterIter(m_afterIter);
		m_control.setPlotNone(m_plotNone);

		CalculationRunner mCalculationRunner = new CalculationRunner();
		// The thread name is what stopThreads looks for when the dialog closes. This method
		// returns at once; the outcome is handled in CalculationRunner.
		Thread mCalc_thread = new Thread(mCalculationRunner, "Calc_thread");
		try {
			mCalc_thread.start();
		} catch (Exception e) {
			m_cat.error(e);
		}
	}

	/**
	 * Order on close: clear the cached plotting filmstacks, send the filmstack to the handler,
	 * send results if a fit was done, stop worker threads, then hide and dispose. An exception in
	 * the try block is logged and the window still closes.
	 */
	void closeDialog() {
		// remove results for fast plotting from cache
		CacheMgr.instance().getCurrentCache().clearCache(Cache.CALC_FILMSTACK);
		// pass last filmstack to the handler
		m_lordanoHandler.updateCalculatedFilmstack(getFilmstack());
		try {
			// Call back to the handler with calculation results
			if (m_control.isOptimDone()) {
				Cache.ResultsSet mResultsSet = new Cache.ResultsSet(m_control
						.getAdjustedMeasData(), m_control.getBestFit(),
						m_control.getFilmstack(),
						m_marquardt.correlation(), m_marquardt.confLimits(),
						m_marquardt.chiSq());
				mResultsSet.setParameters(m_control.getParameters());
				m_lordanoHandler.updateCalculationCallBack(mResultsSet);
			}
			// stop all threads that may be running
			stopThreads();
		} catch (Exception e) {
			m_cat.error("Problem closing Calculation Dialog");
		}
		setVisible(false);
		dispose();
	}

	private void stopThreads() {

		try {
			// activeCount is only an estimate, so the loop uses the count that enumerate actually
			// copied. enumerate covers the current thread's group and its subgroups.
			int numThreads = Thread.activeCount();
			Thread[] threads = new Thread[numThreads];
			numThreads = Thread.enumerate(threads);
			for (int i = 0; i < numThreads; i++) {
				// Thread names are compared ignoring case; only live threads are stopped, and a
				// failure on one thread is logged while the loop goes on.
				if (threads[i] != null)
					if (threads[i].getName().equalsIgnoreCase("solve")
							|| threads[i].getName().equalsIgnoreCase(
									"Calc_thread")) {
						try {
							if (threads[i].isAlive())
								threads[i].stop();

						} catch (Exception exc) {
							m_cat.error("Problem stopping thread", exc);
						}
					}
			}
			// The shared ThreadPool is closed only if it is still alive.
			if (ThreadPool.isPoolAlive())
				ThreadPool.closePool();
		} catch (Exception e) {

			m_cat.error("Closing threads", e);
		}

	}

	/**
	 * Spectrum data lists are joined in spectrum order into one list. Chi-square comes from the
	 * control's own Marquardt object, not m_marquardt. writeData returns whether writing
	 * succeeded, which picks the message shown.
	 */
	private void saveData() {
		ElliSpectrum[] data = m_control.getAdjustedMeasData();
		ArrayList coll = new ArrayList();
		for (int i = 0; i < data.length; i++)
			coll.addAll(data[i].getData());
		CalculationDataFileWriter writer = new CalculationDataFileWriter(coll,
				m_control.getBestFit(), m_control.getParameters(), m_control
						.getMarquardt().chiSq(), m_control.getFilmstack());

		String s[] = new String[1];
		if (writer.writeData()) {
			s[0] = "All Calculation data is saved successfully";
			Handler.instance().popMessage(s, "Data Saved", "info");
		} else {
			s[0] = "There was a problem saving data- check the log";
			Handler.instance().popMessage(s, "Data NOT Saved", "warning");
		}
	}

	void exportResults() {
		List bestFit = m_control.getBestFit();
		// Export needs a finished fit and a non-null best fit; otherwise an info message is shown.
		if (m_control.isOptimDone() && (bestFit != null)) {
			// perform registration check
			if (!Handler.instance().checkRegMessage())
				return;
			// Only the first spectrum's ID decides whether the BIL options are offered.
			if (m_spec[0].getID().equals("bil")) {
				String sugg[] = new String[5];
				sugg[0] = "Would like to update original BIL measurement file";
				sugg[1] = "With calculated data. No calculated parameters will be saved,";
				sugg[2] = "But you will be able import dataset back in the BIL software";
				sugg[3] = "Alternatively, you can save data and calculated parameters in a";
				sugg[4] = "Separate text file";
				String options[] = { "Update BIL file", "New File" };
				int ans = Handler.instance().popOptionDialog(sugg,
						"BIL Data Save Options", "info", options, options[0]);
				// Answer 0 updates the BIL file and answer 1 saves a separate file; any other
				// answer leaves without saving.
				if (ans == 0) {
					// If the BIL update fails, the user may choose to save a separate file
					// instead; choosing anything other than Save saves nothing.
					if (!BilFileExport.ExportBilFile(bestFit)) {
						sugg = new String[3];
						sugg[0] = "Unable to update original BIL data";
						sugg[1] = "Would you like to save to a separate data file?";
						String opts[] = { "Save", "Cancel" };
						int val = Handler.instance().popOptionDialog(sugg,
								"Save option", "warning", opts, opts[0]);
						if (val == 0)
							saveData();
					}
				} else if (ans == 1) {
					saveData();
				}
			} else
				saveData();
		} else {
			String sugg[] = new String[2];
			sugg[0] = "No results are available for export";
			sugg[1] = "Please do calculations first and try again";
			Handler.instance().popMessage(sugg, "No Results Available", "info");
		}
	}

	// *****************************************************
	// Runs the optimization and reports its outcome
	// *****************************************************
	class CalculationRunner implements Runnable {

		/**
		 * Runs on "Calc_thread". The wait cursor is reset in finally, so it clears on both success
		 * and failure.
		 */
		public void run() {
			// set waiting cursor
			CalculationDialog.this.setCursor(Cursor.getPredefinedCursor(
					Cursor.WAIT_CURSOR));
			Marquardt result = null;
			try {
				// If optimize throws, neither variable is assigned: result stays null and
				// m_marquardt keeps the previous run's result. Exceptions other than
				// LordaNoException leave run after the cursor is reset.
				m_marquardt = result = m_control.optimize();
			} catch (LordaNoException e) {
				m_cat.error("Calculation problem");
			} finally {
				// end waiting cursor
				CalculationDialog.this.setCursor(Cursor.getDefaultCursor());
			}
			String sugg[];
			// Zero error means normal completion; a non-zero error lists the solver's messages if
			// it has any; a null result means this run failed and the previous result is kept.
			if (result != null && m_marquardt.error() == 0) {
				// display results
				sugg = new String[3];
				sugg[0] = "Calculation completed";
				sugg[1] = m_marquardt.getConvergenceType();
				sugg[2] = "Please review the results";
				Handler.instance().popMessage(sugg, "Calculation completed",
						"info");
			} else if (result != null){
				// With solver messages, the array holds a title, the messages, and two closing
				// lines; for example, two messages give five lines with the messages at index 1
				// and 2.
				ArrayList err = m_marquardt.getErrorMessage();
				if( err != null && !err.isEmpty()){
					sugg = new String[3 + err.size()];
					sugg[0] = "Calculation stopped";
					String[] ers= new String[err.size()];
					err.toArray(ers);
					System.arraycopy(ers, 0, sugg, 1, ers.length);
					sugg[sugg.length - 2] = "Please review the results and repeat calculation as necessary";
					sugg[sugg.length - 1] = "You can use Calculation dialog for full control of conditions";
				} else {
				sugg = new String[4];
				sugg[0] = "Calculation stopped";
				sugg[1] = "Because one of the calculation criteria was reached";
				sugg[2] = "Please review the results - you may need to repeat calculation";
				sugg[3] = "You can use Calculation dialog for full control of conditions";
				}
				Handler.instance().popMessage(sugg, "Calculation stopped",
						"info");
			} else {
				sugg = new String[2];
				sugg[0] = "Calculation encounter problem and was aborted";
				sugg[1] = "Please review the data and filmstack and try again";
				Handler.instance().popMessage(sugg, "Calculation stopped",
						"warning");
			}

			// update params in the table after a run
			if (result != null) {
				m_calcPanel.getModel().setData(m_control.getParameters());

				// Fit error shows chi trimmed by trimDoubleToString with argument 3; the iteration
				// count is shown as a plain number.
				m_topPanel.getLabel(TopPanel.FIT_ERROR).setText(
						UtilsLeo.trimDoubleToString(m_marquardt.chi(), 3));
				m_topPanel.getLabel(TopPanel.NUM_ITERATIONS).setText(
						String.valueOf(m_marquardt.numIterations()));
				CacheMgr.instance().getCurrentCache()
						.addOptFilmstackToHistory(m_control.getFilmstack());

				// Activate Export button
				m_topPanel.getButton(TopPanel.EXPORT).setEnabled(true);
				// Activate Details button
				m_topPanel.getButton(TopPanel.CALC_DETAILS).setEnabled(true);

				// Activate correlation button if applicable
				if (m_marquardt.param() != null) {
					if (m_marquardt.param().length > 1) {
						m_topPanel.getButton(TopPanel.CORRELATION).setEnabled(
								true);
					}
				}

			}
		}
	}

	// *****************************************************
	// Listens and looks for particular buttons being pressed
	// *****************************************************
	class ButtonAction implements ActionListener {

		/**
		 * The only combo event source is the confidence combo. Every other source is an
		 * AbstractButton. Radio button commands match no branch, and neither does "Meas.
		 * Conditions", so those clicks do nothing here.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof JComboBox) {
				JComboBox cb = (JComboBox) e.getSource();
				setConfidenceLevel(cb.getSelectedIndex());
				return;
			}
			// The help button never arrives here, because its listener is removed when it is
			// built.
			AbstractButton b = (AbstractButton) e.getSource();
			String label = b.getActionCommand();
			// #1 Select Data Points
			if (label.equals(buttonLabels[0])) {
				selectSpectra();
			}
			// #2 Advanced Options
			else if (label.equals(buttonLabels[1])) {
				showAdvancedOptions();
			}
			// #3 Measurement condition has no action

			// #4 Surface Roughness
			else if (label.equals(buttonLabels[3])) {
				toggleRoughness();
			}
			// #5 Calculation details
			else if (label.equals(buttonLabels[4])) {
				showCalcDetails();
			}
			// #6 Correlation details
			else if (label.equals(buttonLabels[5])) {
				showCorrelation();
			}
			// #7 Filmstack History
			else if (label.equals(buttonLabels[6])) {
				selectFilmstack();
			}
			// #8 Calculate
			else if (label.equals(buttonLabels[7])) {
				runCalculation();
			}
			// #9 Return button
			else if (label.equals(buttonLabels[8])) {
				closeDialog();
			}
			// #10 Cache results
			else if (label.equals(buttonLabels[9])) {
				cacheResults();
			}
			// #11 Export results
			else if (label.equals(buttonLabels[10])) {
				exportResults();
			}
		}
	}

	// *****************************************************
	// Panel with control elements
	// *****************************************************
	public class TopPanel extends JPanel {

		/**
		 * Ids 0 to 11 equal the buttonLabels indexes, so a label can be found as buttonLabels[id].
		 * Label ids and plot ids lie outside that range.
		 */
		public static final int SELECT_DATA = 0;

		public static final int ADVANCE_CONTROL = 1;

		public static final int MEAS_CONDITIONS = 2;

		public static final int SURFACE_ROUGHNESS = 3;

		public static final int CALC_DETAILS = 4;

		public static final int CORRELATION = 5;

		public static final int FLM_HISTORY = 6;

		public static final int CALCULATE = 7;

		public static final int CANCEL = 8;

		public static final int CACHE = 9;

		public static final int EXPORT = 10;

		public static final int HELP = 11;

		public static final int FIT_ERROR = 20;

		public static final int NUM_ITERATIONS = 21;

		public static final int NONE = 100;

		public static final int AT_THE_END = 101;

		public static final int CONTINIOUS = 102;

		protected JComboBox cb_CI;

		protected JButton btn_selectData;

		protected JButton btn_advanceCntl;

		protected JButton btn_measConditions;

		protected JCheckBox ch_rough;

		protected JButton btn_calcDetails;

		protected JButton btn_correlation;

		protected JButton btn_flmHistory;

		protected JButton btn_calculate;

		protected JButton btn_return;

		protected JButton btn_cache;

		protected JButton btn_export;

		protected JButton btn_help;

		protected JLabel lbl_fit;

		protected JLabel lbl_numIter;

		/**
		 * Makes the three plot radio buttons mutually exclusive; readPlotOption reads its current
		 * selection.
		 */
		ButtonGroup s_buttonGroup;

		JPanel bp_buttonsPanel;

		JPanel bp_calcCondPanel;

		JPanel bp_displayCondPanel;

		JPanel bp_resultsPanel;

		/**
		 * Must run once before getButton, getLabel or getButtonGroup can return components.
		 * Besides the layout, it creates m_marqControl and packs the enclosing frame.
		 */
		public void initComponents_topPanel() {

			GridBagLayout layout = new GridBagLayout();
			this.setLayout(layout);
			GridBagConstraints gridConst;

			// ****************************************
			// Panel with calculation conditions
			// ****************************************
			bp_calcCondPanel = new JPanel();
			Border br;
			br = Constants.getBorder(Constants.TITLE_BORDER,
					"Calculation Conditions");
			bp_calcCondPanel.setBorder(br);
			GridBagLayout layout0 = new GridBagLayout();
			bp_calcCondPanel.setLayout(layout0);
			gridConst = new GridBagConstraints(0, 0, // x , y
					1, 1, // width, height
					0, 0, // weight x , y
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE, // fill
					new Insets(10, 10, 5, 10), // insets
					0, 0);
			// Spreads spare vertical space across the condition buttons; it is reset to zero after
			// the last one.
			gridConst.weighty = 1.0;
			// *****************************************************************
			btn_selectData = prepareButton(buttonLabels[SELECT_DATA], 120, 26);
			btn_selectData
					.setToolTipText(Handler
							.instance()
							.assembleHtml(
									new String[] {
											"Enables selection of the data subset",
											"From available measured data",
											"Data spectra can be selected and deselected",
											"As needed - unlimited number of times" }));
			btn_selectData.setIcon(Handler.instance().getImage("check.gif"));
			layout0.setConstraints(btn_selectData, gridConst);
			bp_calcCondPanel.add(btn_selectData);

			// *****************************************************************
			btn_advanceCntl = prepareButton(buttonLabels[ADVANCE_CONTROL], 130,
					26);
			btn_advanceCntl.setToolTipText(Handler.instance().assembleHtml(
					new String[] { "Sets Advanced Control Parameters ",
							"Of minimization process",
							"Default values are adequate in most cases" }));
			gridConst.gridy = 1;
			gridConst.insets = new Insets(5, 10, 5, 10);
			layout0.setConstraints(btn_advanceCntl, gridConst);
			bp_calcCondPanel.add(btn_advanceCntl);

			// *****************************************************************
			ch_rough = new JCheckBox(buttonLabels[SURFACE_ROUGHNESS]);
			ch_rough.setPreferredSize(new Dimension(130, 26));
			ch_rough.setMinimumSize(new Dimension(130, 26));
			ch_rough.setMaximumSize(new Dimension(130, 26));
			ch_rough.addActionListener(action_);
			ch_rough.setToolTipText(Handler.instance().assembleHtml(
					new String[] { "Sets Surface Roughness Details ",
							"Normally used for Reflectance measurements" }));
			gridConst.gridy = 2;
			layout0.setConstraints(ch_rough, gridConst);
			bp_calcCondPanel.add(ch_rough);

			// *****************************************************************
			btn_measConditions = prepareButton(
					buttonLabels[MEAS_CONDITIONS], 130, 26);
			btn_measConditions
					.setToolTipText(Handler
							.instance()
							.assembleHtml(
									new String[] { "Sets details of Measurement Condition",
											"Wavelength/Angle resolution, etc." }));
			gridConst.gridy = 3;
			gridConst.insets = new Insets(5, 10, 10, 10);
			layout0.setConstraints(btn_measConditions, gridConst);
			bp_calcCondPanel.add(btn_measConditions);

			gridConst.weighty = 0.0;
			// ****************************************
			// Panel with the Display options
			// ****************************************
			bp_displayCondPanel = new JPanel();
			br = Constants.getBorder(Constants.TITLE_BORDER,
					"Display Options");
			bp_displayCondPanel.setBorder(br);
			GridBagLayout layout1 = new GridBagLayout();
			bp_displayCondPanel.setLayout(layout1);
			// A fresh constraints object starts the display panel so settings from the conditions
			// panel do not carry over.
			gridConst = new GridBagConstraints(0, 0, // x , y
					1, 1, // width, height
					0, 0, // weight x , y
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE, // fill
					new Insets(10, 10, 5, 10), // insets
					0, 0);

			// panel with plot options
			s_buttonGroup = new ButtonGroup();

			JPanel panel = new JPanel();
			br = Constants.getBorder(Constants.TITLE_BORDER, "Plot Options");
			panel.setBorder(br);
			panel.setPreferredSize(new Dimension(130, 120));
			panel.setMaximumSize(new Dimension(130, 120));

			JRadioButton b = createPlotOptionButton(plotOptionLabels[0]);
			// m_plotNone is still true at this point, so "None" starts selected and getSelection
			// is not null when readPlotOption runs.
			b.setSelected(m_plotNone);
			panel.add(b);
			panel.add(createPlotOptionButton(plotOptionLabels[1]));
			panel.add(createPlotOptionButton(plotOptionLabels[2]));
			layout1.setConstraints(panel, gridConst);
			bp_displayCondPanel.add(panel);

			// panel with CI limit
			JPanel panel1 = new JPanel();
			br = Constants.getBorder(Constants.TITLE_BORDER,
					"Confidence Level");
			panel1.setBorder(br);
			GridBagLayout layout2 = new GridBagLayout();
			panel1.setLayout(layout2);

			cb_CI = new JComboBox(Constants.Chi_CL_Label);
			// The selection is set before the listener is added, so this first selection does not
			// call setConfidenceLevel while no control exists yet.
			m_marqControl = new MarqControl();
			cb_CI.setSelectedIndex(m_marqControl.getConfLevel());
			cb_CI.addActionListener(action_);
			gridConst.gridx = 0;
			gridConst.gridy = 0;
			gridConst.insets = new Insets(10, 10, 10, 10);
			layout2.setConstraints(cb_CI, gridConst);
			panel1.add(cb_CI);

			gridConst.gridy = 1;
			gridConst.anchor = GridBagConstraints.NORTH;
			layout1.setConstraints(panel1, gridConst);
			bp_displayCondPanel.add(panel1);

			// Row and anchor are reset because the same constraints object is reused for the
			// results panel.
			gridConst.gridy = 0;
			gridConst.anchor = GridBagConstraints.CENTER;

			// ****************************************
			// Panel with results
			// ****************************************
			bp_resultsPanel = new JPanel();
			br = Constants.getBorder(Constants.TITLE_BORDER, "Fit Results");
			bp_resultsPanel.setBorder(br);
			GridBagLayout layout3 = new GridBagLayout();
			bp_resultsPanel.setLayout(layout3);

			// panel with numeric components
			JPanel p_numeric = new JPanel();
			br = Constants.getBorder(Constants.LINE_BORDER, "");
			p_numeric.setBorder(br);
			p_numeric.setPreferredSize(new Dimension(130, 50));
			p_numeric.setBackground(Color.white);

			GridBagLayout layout4 = new GridBagLayout();
			p_numeric.setLayout(layout4);

			JLabel ll = new JLabel("Fit error: ");
			gridConst.gridy = 0;
			gridConst.gridx = 0;
			gridConst.insets = new Insets(5, 5, 5, 5);
			layout4.setConstraints(ll, gridConst);
			p_numeric.add(ll);

			lbl_fit = new JLabel();
			lbl_fit.setPreferredSize(new Dimension(50, 20));
			lbl_fit.setMinimumSize(new Dimension(50, 20));
			lbl_fit.setFont(button_fnt);
			gridConst.gridx = 1;
			layout4.setConstraints(lbl_fit, gridConst);
			p_numeric.add(lbl_fit);

			ll = new JLabel("Iterations: ");
			gridConst.gridy = 1;
			gridConst.gridx = 0;
			layout4.setConstraints(ll, gridConst);
			p_numeric.add(ll);

			lbl_numIter = new JLabel();
			lbl_numIter.setPreferredSize(new Dimension(50, 20));
			lbl_numIter.setMinimumSize(new Dimension(50, 20));
			lbl_numIter.setFont(button_fnt);
			gridConst.gridy = 1;
			gridConst.gridx = 1;
			layout4.setConstraints(lbl_numIter, gridConst);
			p_numeric.add(lbl_numIter);

			gridConst.gridy = 0;
			gridConst.gridx = 0;
			// The numeric panel spans rows 0 and 1; gridheight goes back to 1 for the buttons from
			// row 2 down.
			gridConst.gridheight = 2;
			gridConst.insets = new Insets(10, 10, 5, 10);
			layout3.setConstraints(p_numeric, gridConst);
			bp_resultsPanel.add(p_numeric);

			btn_calcDetails = prepareButton(buttonLabels[4], 120, 26);
			// Details, Correlation and Export start disabled; only the runner enables them. Cache
			// stays enabled and checks for results itself.
			btn_calcDetails.setEnabled(false);
			btn_calcDetails.setToolTipText(Handler.instance().assembleHtml(
					new String[] { "Detailed Results of the Fit",
							"Updated after each calculation" }));
			gridConst.gridy = 2;
			gridConst.gridheight = 1;
			gridConst.insets = new Insets(5, 10, 5, 10);
			layout3.setConstraints(btn_calcDetails, gridConst);
			bp_resultsPanel.add(btn_calcDetails);

			btn_correlation = prepareButton(buttonLabels[5], 120, 26);
			btn_correlation.setEnabled(false);
			btn_correlation.setToolTipText(Handler.instance().assembleHtml(
					new String[] { "Parameters Correlation coefficients",
							"Updated after each calculation" }));
			gridConst.gridy = 3;
			gridConst.insets = new Insets(5, 10, 5, 10);
			layout3.setConstraints(btn_correlation, gridConst);
			bp_resultsPanel.add(btn_correlation);

			btn_flmHistory = prepareButton(buttonLabels[6], 120, 26);
			btn_flmHistory.setToolTipText(Handler.instance().assembleHtml(
					new String[] { " Filmstack History ",
							"Updated after each Calculation" }));
			gridConst.gridy = 4;
			gridConst.insets = new Insets(5, 10, 10, 10);
			layout3.setConstraints(btn_flmHistory, gridConst);
			bp_resultsPanel.add(btn_flmHistory);

			// ****************************************
			// Panel with control buttons
			// ****************************************
			bp_buttonsPanel = new JPanel();
			GridBagLayout layout5 = new GridBagLayout();
			bp_buttonsPanel.setLayout(layout5);

			br = Constants.getBorder(Constants.LINE_BORDER, "");
			bp_buttonsPanel.setBorder(br);

			gridConst.gridy = 0;
			gridConst.gridx = 0;
			gridConst.weighty = 1.0;
			gridConst.insets = new Insets(10, 10, 5, 10);
			btn_calculate = prepareButton(buttonLabels[CALCULATE], 120, 26);
			btn_calculate.setIcon(Handler.instance().getImage("smiley.gif"));
			layout5.setConstraints(btn_calculate, gridConst);
			bp_buttonsPanel.add(btn_calculate);

			gridConst.gridy = 1;
			gridConst.insets = new Insets(5, 10, 5, 10);
			btn_return = prepareButton(buttonLabels[CANCEL], 120, 26);
			btn_return.setIcon(Handler.instance().getImage("Cancel_.gif"));
			layout5.setConstraints(btn_return, gridConst);
			bp_buttonsPanel.add(btn_return);

			gridConst.gridy = 2;
			btn_cache = prepareButton(buttonLabels[CACHE], 120, 26);
			btn_cache.setIcon(Handler.instance().getImage("cache.gif"));
			layout5.setConstraints(btn_cache, gridConst);
			bp_buttonsPanel.add(btn_cache);

			gridConst.gridy = 3;
			btn_export = prepareButton(buttonLabels[EXPORT], 120, 26);
			btn_export.setEnabled(false);
			btn_export.setIcon(Handler.instance()
					.getImage("SaveProject_.gif"));
			layout5.setConstraints(btn_export, gridConst);
			bp_buttonsPanel.add(btn_export);

			gridConst.gridy = 4;

			btn_help = prepareButton(buttonLabels[HELP], 120, 26);
			// The help button is taken off ButtonAction; enableHelp gives its clicks to the help
			// broker instead.
			btn_help.removeActionListener(action_);
			btn_help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
			layout5.setConstraints(btn_help, gridConst);
			bp_buttonsPanel.add(btn_help);
			enableHelp();
			// set constraints back to normal
			gridConst.weighty = 0.0;

			// ****************************************
			// Assemble conditions and results panels
			// ****************************************
			JPanel mainPanel = new JPanel();
			GridBagLayout layout6 = new GridBagLayout();
			mainPanel.setLayout(layout6);
			br = Constants.getBorder(Constants.TITLE_BORDER,
					"Calculation Parameters");
			mainPanel.setBorder(br);

			gridConst.gridx = 0;
			gridConst.gridy = 0;
			// Resize this panel while growing the dialog
			gridConst.weightx = 1.0;
			gridConst.weighty = 1.0;
			gridConst.fill = GridBagConstraints.BOTH;
			gridConst.insets = new Insets(5, 5, 5, 5);
			layout6.setConstraints(bp_resultsPanel, gridConst);
			mainPanel.add(bp_resultsPanel);

			gridConst.gridx = 1;
			layout6.setConstraints(bp_displayCondPanel, gridConst);
			mainPanel.add(bp_displayCondPanel);

			gridConst.gridx = 2;
			layout6.setConstraints(bp_calcCondPanel, gridConst);
			mainPanel.add(bp_calcCondPanel);

			// place buttons panel
			gridConst.gridx = 0;
			gridConst.gridy = 0;
			gridConst.gridwidth = 1;
			gridConst.weightx = 0.0;
			gridConst.weighty = 0.0;
			layout.setConstraints(bp_buttonsPanel, gridConst);
			this.add(bp_buttonsPanel);

			// place main panel
			gridConst.gridx = 1;
			gridConst.gridy = 0;
			// Resize this panel while growing the dialog
			gridConst.weightx = 1.0;
			gridConst.weighty = 1.0;
			gridConst.gridwidth = GridBagConstraints.REMAINDER;
			layout.setConstraints(mainPanel, gridConst);
			this.add(mainPanel);

			CalculationDialog.this.pack();
		}

		// *****************************************************
		// set help context for the button
		// *****************************************************
		private void enableHelp() {
			// If the help set cannot be loaded, the error is logged and the help button has no
			// action.
			try {
				TFPropMgr
						.instance()
						.getHelpBroker()
						.enableHelpOnButton(btn_help, "Calculation_helpAll",
								null);
			} catch (Exception e) {
				m_cat.error("Cannot find helpSet", e);
			}
		}

		/**
		 * Label and action command are the same text, so readPlotOption can match the selection
		 * against plotOptionLabels.
		 */
		private JRadioButton createPlotOptionButton(String label) {
			JRadioButton b = new JRadioButton(label);
			b.setPreferredSize(new Dimension(120, 26));
			b.setMinimumSize(new Dimension(120, 26));
			b.setMaximumSize(new Dimension(120, 26));
			b.addActionListener(action_);
			b.setActionCommand(label);
			s_buttonGroup.add(b);
			return b;
		}

		/**
		 * Unknown ids return null; for example, FIT_ERROR (20) gives null here and must be read
		 * with getLabel.
		 */
		protected AbstractButton getButton(int id) {
			AbstractButton button = null;
			switch (id) {
			case SELECT_DATA: {
				button = btn_selectData;
				break;
			}
			case ADVANCE_CONTROL: {
				button = btn_advanceCntl;
				break;
			}
			case MEAS_CONDITIONS: {
				button = btn_measConditions;
				break;
			}
			case SURFACE_ROUGHNESS: {
				button = ch_rough;
				break;
			}
			case CALC_DETAILS: {
				button = btn_calcDetails;
				break;
			}
			case CORRELATION: {
				button = btn_correlation;
				break;
			}
			case FLM_HISTORY: {
				button = btn_flmHistory;
				break;
			}
			case CALCULATE: {
				button = btn_calculate;
				break;
			}
			case CANCEL: {
				button = btn_return;
				break;
			}
			case CACHE: {
				button = btn_cache;
				break;
			}
			case EXPORT: {
				button = btn_export;
				break;
			}
			case HELP: {
				button = btn_help;
				break;
			}
			default:
				break;
			}
			return button;
		}

		protected JLabel getLabel(int id) {
			JLabel label = null;
			switch (id) {
			case FIT_ERROR: {
				label = lbl_fit;
				break;
			}
			case NUM_ITERATIONS: {
				label = lbl_numIter;
				break;
			}
			default:
				break;
			}
			return label;
		}

		protected ButtonGroup getButtonGroup() {
			return s_buttonGroup;
		}
	}

	/**
	 * Builds and shows the dialog without calling setData or setTFHandler.
	 */
	public static void main(String[] args) {

		Handler.instance().setLookFeel();
		Handler.instance().configureLog();
		// prepare dialog
		CalculationDialog dg = new CalculationDialog();
		dg.setVisible(true);
	}
}
