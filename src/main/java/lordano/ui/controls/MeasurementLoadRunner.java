/*
 * Loads measurement data from a file or an in-memory stream on a worker thread and hands it to the
 * GUI. run reads the data through FileReaderUtil, detecting the format itself when fileType is
 * negative, then names the first spectrum and trims spectra to the ranges stored in the template
 * cache. It then either replaces or appends to the table model's spectra on the Swing thread, or
 * opens a batch dialog when the reader returned a Vector. On a FileReadException it shows a
 * message and logs it, and in headless mode also posts an error result to DataSourceServer, then
 * returns early. Callers read getMeasurementData and hasError once run has finished.
 */
package lordano.ui.controls;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.Wavelength;
import lordano.io.DataSourceServer;
import lordano.io.RemoteCommandDefinition;
import lordano.io.ResultsMessageCreator;
import lordano.ui.dialog.BatchPrepareDialog;
import lordano.ui.dialog.MeasTablePanel;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.ui.dialog.SpectraParametersCalcPanel;
import lordano.ui.dialog.TFCompanion;
import lordano.ui.dialog.WaferIDPanel;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderUtil;
import lordano.utils.table.MeasSpectraTableModel;

/**
 * The class to process measurement file reading
 * the option to read the archive is controlled by the
 * fileType. Special value of -1 means that the type
 * is unknown and needs to be identified automatically
 */
public class MeasurementLoadRunner implements Runnable {
	private static Category logger = Category.getInstance("lordano.ui.controls.MeasurementLoadRunner");
	private File file;
	private TFCompanion companion;
	/**
	 * Holds what readMeasurement returned: an ElliSpectrum array, a Vector of batch data, or null.
	 * After "Add Data" it is replaced by the merged array of old and new spectra.
	 */
	private Object measurementData;
	private MiniProgressPanel progressPanel;
	/**
	 * Index into FileReaderUtil.FileType; a negative value selects automatic format detection in
	 * run.
	 */
	private int fileType;
	private String name;
	/**
	 * Set only when a FileReadException is caught; a null read result leaves it false.
	 */
	private boolean error;
	/**
	 * Used only by the stream constructor, where file stays null, so run reads from the stream
	 * instead.
	 */
	private InputStream stream;

	public MeasurementLoadRunner(TFCompanion companion,
															 MiniProgressPanel progressPanel,
															 File file,
															 int fileType) {
		this.file = file;
		this.fileType = fileType;
		this.progressPanel = progressPanel;
		// The file must be non-null here; its short name becomes the spectrum and title name.
		this.name = file.getName();
		this.companion = companion;
	}
	/**
	 * This call is to be used when data needs to be read from IO stream rather
	 * than from a file
	 * @param companion
	 * @param progressPanel
	 * @param stream the data stream
	 * @param name the data name
	 */
	public MeasurementLoadRunner(TFCompanion companion,
															 MiniProgressPanel progressPanel,
															 InputStream stream,
															 String name) {
		this.progressPanel = progressPanel;
		// A stream carries no type, so run always takes the auto-detect branch with
		// readMeasurement(stream).
		this.fileType = -1;
		this.name = name;
		this.stream = stream;
		this.companion = companion;
	}

	public Object getMeasurementData() {
		return measurementData;
	}
	public boolean hasError() {
		return error;
	}
	/**
	 * Evaluates whether there were any loaded measurement
	 * files to be cut according to the reflectance data range
	 * specified in the template.
	 */
	private void applyTemplateLimits(Object measurementData) {
		int pressedOption;
		final String[] staticMessage = { "You have selected to apply following template to the measured data"};
		// Only ElliSpectrum arrays are trimmed; Vector batch data passes through untouched.
		if (measurementData instanceof ElliSpectrum[]) {
			for (int i = 0; i < ((ElliSpectrum[])measurementData).length; i++) {
				if (((ElliSpectrum[])measurementData)[i].m_type.equals("Wavelength")) {
					// The template is read as a two-element range [min, max] in nanometres. Null
					// means no template is set, and the spectrum keeps its full range.
					double[] wavelengths = (double[])CacheMgr.instance().getCurrentCache().getRecord(Cache.TEMPLATES, "meas_wavelength_range");
					if (wavelengths != null) {
						Object visibleReminderFlag = CacheMgr.instance().getCurrentCache().getRecord(Cache.REMINDERS, "meas_template_reminder");
						// If the reminder flag is missing or false, the limit is applied silently
						// in the else branch; only a true flag shows the dialog.
						if ((visibleReminderFlag != null) && ((Boolean)visibleReminderFlag).booleanValue()) {
							String[] detailedMessage = new String[staticMessage.length + 1];
							detailedMessage[0] = staticMessage[0];
							detailedMessage[1] = "Limit wavelength range to: [ " + UtilsLeo.trimDoubleToString(wavelengths[0], 2) +
																	 "," + UtilsLeo.trimDoubleToString(wavelengths[1], 2) +
																	 "] nm";
							String[] handlerOptions = {"Apply", "Don't show again", "Skip"};

							pressedOption = Handler.instance().popOptionDialog(detailedMessage, "Template application reminder",
																								  "warning", handlerOptions, handlerOptions[0]);
							// Option 0 ("Apply") and option 1 ("Don't show again") both trim the
							// spectrum. Any other return value, such as "Skip", leaves it as read.
							if ((pressedOption == 0) || (pressedOption == 1)) {
								//Apply the limit
								((ElliSpectrum[])measurementData)[i].limitVarMinMax(new Wavelength(Wavelength.NM, wavelengths[0]),
																																		new Wavelength(Wavelength.NM, wavelengths[1]));
								if (pressedOption == 1) {
									// Storing false means any later spectrum, in this loop or in
									// later loads, goes through the silent else branch and is
									// trimmed without asking.
									CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.REMINDERS, "meas_template_reminder", new Boolean(false));
								}
							}
						} else {
							((ElliSpectrum[])measurementData)[i].limitVarMinMax(new Wavelength(Wavelength.NM, wavelengths[0]),
							                              											  new Wavelength(Wavelength.NM, wavelengths[1]));
						}
					}
				} else if (((ElliSpectrum[])measurementData)[i].m_type.equals("Angle")) {
					// Angle-typed spectra follow the same dialog and flag logic, with the range
					// taken in degrees from "meas_angle_range".
					double[] angles = (double[])CacheMgr.instance().getCurrentCache().getRecord(Cache.TEMPLATES, "meas_angle_range");
					if (angles != null) {
						Object visibleReminderFlag = CacheMgr.instance().getCurrentCache().getRecord(Cache.REMINDERS, "meas_template_reminder");
						if ((visibleReminderFlag != null) && ((Boolean)visibleReminderFlag).booleanValue()) {
							String[] detailedMessage = new String[staticMessage.length + 1];
							detailedMessage[0] = staticMessage[0];
							detailedMessage[1] = "Limit angle range to: [ " + UtilsLeo.trimDoubleToString(angles[0], 2) +
																	 "," + UtilsLeo.trimDoubleToString(angles[1], 2) +
																	 "] deg";
							String[] handlerOptions = {"Apply", "Don't show again", "Skip"};

							pressedOption = Handler.instance().popOptionDialog(detailedMessage, "Template application reminder",
																								  "warning", handlerOptions, handlerOptions[0]);
							if ((pressedOption == 0) || (pressedOption == 1)) {
								//Apply the limit
								((ElliSpectrum[])measurementData)[i].limitVarMinMax(new Angle(Angle.DEGREE, angles[0]),
																																		new Angle(Angle.DEGREE, angles[1]));
								if (pressedOption == 1) {
									CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.REMINDERS, "meas_template_reminder", new Boolean(false));
								}
							}
						} else {
							((ElliSpectrum[])measurementData)[i].limitVarMinMax(new Angle(Angle.DEGREE, angles[0]),
																						  										new Angle(Angle.DEGREE, angles[1]));
						}
					}
				}
			}
		}
	}

	/**
	 * Only the first spectrum of an array receives the name; Vector data is not named here.
	 */
	private void setSpectrumName() {
		ElliSpectrum elliSpectrum = null;
		if (measurementData instanceof ElliSpectrum[]) {
			elliSpectrum = ((ElliSpectrum[])measurementData)[0];
		}
		if (elliSpectrum != null) {
			elliSpectrum.getAttributes().setValue(name, ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
		}
	}

	/**
	 * The order of steps is read, rename, catch read errors, trim to the template, then update the
	 * GUI. Trimming happens before any merge, so previously loaded spectra are not trimmed again.
	 */
	public void run() {
		boolean success = true;
		FileReaderUtil classifier = new FileReaderUtil();
		try {
			if (progressPanel != null) progressPanel.updateQuick("Reading data", 1);
			//Try to read the file
			if (fileType < 0) {
				if (file != null) {
					measurementData = classifier.readMeasurement(file);
				} else {
					measurementData = classifier.readMeasurement(stream);
				}
			} else {
				// An explicit type is only set by the File constructor, so file is non-null on
				// this path.
				measurementData = classifier.readMeasurement(file, fileType);
			}
			// A null result is not treated as an error: the template step still runs but does
			// nothing, and the GUI update is skipped.
			if (measurementData == null) success = false;
			if (progressPanel != null) progressPanel.updateQuick("Data read successfully", 1);
			// The reader may supply a suffix that is appended to name before it is stored on the
			// spectrum, so both the spectrum and the panel title carry it.
			String appendix = classifier.getLastNameAppendix();
			if (appendix != null) {
				name += appendix;
			}
			setSpectrumName();
		} catch (FileReadException FRE) {
			error = true;
			String[] info = new String[4];
			info[0] = "Following Problem with Reading  " + FRE.getInfo() + " " + name;
			info[1] = FRE.getMsg();
			info[2] = "Cannot Read the File, Please Check that file format is";
			// With a known type, the message names that format from FileReaderUtil.FileType;
			// otherwise it only says "Supported".
			if (fileType >= 0) {
				info[3] = FileReaderUtil.FileType[fileType] + " Type Measurement File ";
			} else {
				info[3] = "Supported";
			}
			Handler.instance().popMessage(info,"Measurement File Error","error");
			String fileName = "";
			if (file != null) {
				fileName = file.getPath();
			} else {
				fileName = this.name;
			}
			logger.error("Problem reading mes file: " + fileName + " : " + FRE.getMsg(), FRE);
			if (progressPanel != null) {
				progressPanel.reset();
			}
			// In headless mode nobody sees the popup, so the error is also queued as a result
			// message for the remote sender.
			if (Handler.instance().isHeadlessMode()) {
				//Clean the data and put the error message
				DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString(name, RemoteCommandDefinition.MEASUREMENT_FORMAT_ERROR, "Problem reading data : " + fileName + " : " + FRE.getMsg()));
			}
			// Returning here skips the template step and the GUI update; the progress panel was
			// already reset above.
			return;
		}
		applyTemplateLimits(measurementData);

		if (success && (companion != null)) {
			final MeasSpectraTableModel measTableModel = companion.getMeasTableModel();
			final WaferIDPanel waferIdPanel = companion.getWaferIdPanel();
			final MeasTablePanel measurementPanel = companion.getMeasurementPanel();
			SpectraParametersCalcPanel fixedCalcParametersPanel = companion.getFixedCalcParametersPanel();

			if (measurementData instanceof ElliSpectrum[]) {
				if (progressPanel != null) progressPanel.updateQuick("Setting and rendering data", 2);
				final ElliSpectrum firstNewSpectrum = ((ElliSpectrum[])measurementData)[0];
				int pressedOption;
				// When spectra are already loaded, the user chooses between overwriting and
				// appending. Option 1 appends: for example, 3 old and 2 new spectra give an array
				// of 5, with the old ones first. Any other answer leaves only the new spectra.
				if (measTableModel.getSpectra() != null) {
					String[] detailedMessage = {"There is already measured data loaded:", "Would you like to add to existing data", "Overwrite with the new data"};
					String[] handlerOptions = {"New Data", "Add Data"};

					pressedOption = Handler.instance().popOptionDialog(detailedMessage, "Data loading option", "info", handlerOptions, handlerOptions[0]);
					if (pressedOption == 1) { //Add spectra
						ElliSpectrum[] oldSpectra = measTableModel.getSpectra();
						int size = oldSpectra.length + ((ElliSpectrum[])measurementData).length;
						ElliSpectrum[] newSpectra = new ElliSpectrum[size];
						System.arraycopy(oldSpectra, 0, newSpectra, 0, oldSpectra.length);
						System.arraycopy((ElliSpectrum[])measurementData, 0, newSpectra, oldSpectra.length, ((ElliSpectrum[])measurementData).length);
						// measurementData now points at a merged copy, while firstNewSpectrum
						// still refers to the first spectrum of this read, not of the merged
						// array.
						measurementData = new ElliSpectrum[size];
						System.arraycopy(newSpectra, 0, measurementData, 0, size);
					}
				}

				// The anonymous Runnable reads the current fields through the static accessors, so
				// it sees the merged array when one was built.
				final MeasurementLoadRunner runner = this;
				try {
					// invokeAndWait blocks this worker until the Swing update ends, so the
					// "completed" progress message and the calculation panel update come after it.
					// Exceptions raised inside are logged there and not rethrown.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							try {
								measTableModel.setSpectra((ElliSpectrum[])runner.getDataOf(runner));
								String spectrumName = runner.getNameOf(runner);
								firstNewSpectrum.getAttributes().setValue(spectrumName, ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
								// The format suffix, e.g. "(" plus the FileType entry plus ")", is
								// added only to the panel title, not to the spectrum attribute set
								// just above.
								if (runner.getFileTypeOf(runner) >= 0) {
									spectrumName += "("+FileReaderUtil.FileType[runner.getFileTypeOf(runner)]+")";
								}
								waferIdPanel.setXMLProperties(firstNewSpectrum.getAttributes().exportXML());
								measurementPanel.updateTitle(spectrumName);

								//Charts
								CompareDataCntl.instance().setMainWindowVersion(true);
								CompareDataCntl.instance().setMesPanel(measurementPanel);
								// The charts are cleared and rebuilt from the whole data set, so
								// after an append both the old and the new spectra are drawn.
								measurementPanel.removeAllCharts();
								CompareDataCntl.instance().addCompareSpectra(runner.getDataOf(runner), runner.getNameOf(runner), 2);
							} catch (Exception e) {
								logger.error("Problem updating GUI with the measured data", e);
							}
						}
					});
				} catch (Exception e) {
					logger.error("Problem in the Gui update thread", e);
				}
				if (progressPanel != null) progressPanel.updateQuick("Data loaded... completed", 2);
				if (fixedCalcParametersPanel != null) {
					fixedCalcParametersPanel.setParameters((ElliSpectrum[])measurementData);
				}
			} else if (measurementData instanceof Vector) {
				// Batch results go to a dialog labelled by the file's short name, or by the stream
				// name including any suffix.
				BatchPrepareDialog batchDialog = new BatchPrepareDialog();
				batchDialog.addMeasurementData((Vector)measurementData, file != null ? file.getName() : name);
				batchDialog.setVisible(true);
			}
			// Runs only when reading succeeded and a companion exists.
			classifier.checkConvention();
		}

		// Every path except the early error return, which already reset the panel, ends here.
		if (progressPanel != null) progressPanel.reset();
	}

	//Convenient Access from Runnable
	static Object getDataOf(MeasurementLoadRunner runner) {
		// These accessors return the field values at call time; the Swing Runnable above uses
		// them.
		return runner.measurementData;
	}
	static String getNameOf(MeasurementLoadRunner runner) {
		return runner.name;
	}
	static int getFileTypeOf(MeasurementLoadRunner runner) {
		return runner.fileType;
	}

  static Category getLogger() {
    return logger;
  }
}
