/*
 * Estimates layer thicknesses from a spectral density of measured data and/or fits a film stack to
 * measured ellipsometry spectra, then reports, caches and optionally exports the result. run()
 * drives it in two phases: an optional FFT phase through runFftCalculation(), then a Marquardt
 * optimization through OptimizationCntl. The fitted ResultsSet is stored in the current cache
 * under the first spectrum's name; the chart refresh, the export and saveCalculationData() all use
 * that set. With a companion, inputs and options come from it; without one (batch mode) setData()
 * must be called before run(), because the optimization phase uses the filmStack and spectra
 * fields as they stand.
 */
package lordano.ui.controls;

import java.awt.Cursor;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.FilmstackUtils;
import lordano.core.Math.Marquardt;
import lordano.io.DataSourceServer;
import lordano.io.RemoteCommandDefinition;
import lordano.io.ResultsMessageCreator;
import lordano.ui.dialog.CalcOptionsPanel;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.SimulationChartableModel2D;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.chart.SpectraChartDataModel2D;
import lordano.utils.parse.CalculationDataFileWriter;
import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.SpectraDataModel;
import lordano.utils.table.SpectraDataProcessModel;

/**
 * This class implements the direct call to optimization routine with default
 * settings for optimization conditions.
 */
public class DirectCalculationRunner
        implements Runnable {

    /**
     * Shared by all instances; receives FFT failures, calculation failures and export problems.
     */
    private static Category logger =
            Category.getInstance("lordano.ui.controls.DirectCalculationRunner");


    /**
     * When true, a results string is queued on DataSourceServer after the fit, and the results are
     * exported through the companion or, in batch mode, written to a file.
     */
    private boolean exportOnFinish = false;
    private FilmStack filmStack;
    /**
     * Element 0 supplies SPECTRUM_NAME, which serves as the cache key and the label of every
     * queued result; an empty array makes those lookups throw.
     */
    private lordano.core.Ellipsometry.ElliSpectrum[] spectra;
    /**
     * A null companion means batch mode: the FFT phase is skipped, and no cursor, chart or label
     * updates happen.
     */
    private TFCompanion companion;
    /**
     * When false, the cached calculation record is removed at the end of run(), after any export
     * has used it.
     */
    private boolean keepRecord = false;

    /**
     * Film stack and spectra are not set here; run() reads them from the companion or from a prior
     * setData() call.
     */
    public DirectCalculationRunner(TFCompanion companion, boolean exportOnFinish,
                                   boolean keepRecord) {
        this.exportOnFinish = exportOnFinish;
        this.companion = companion;
        this.keepRecord = keepRecord;
    }

    /**
     * Returns true only when a material needs layer thicknesses, a PSD model is produced and
     * assignThicknessesFFT() reports success. The user is asked to pick a chart or series only
     * when there is more than one to choose from.
     */
    private boolean runFftCalculation() {
        SpectraDataProcessModel previewFFT = null;
        boolean FFT_processed = false;
        FilmstackUtils ut = new FilmstackUtils(filmStack);

        // First check for material to which to assign thicknesses
        Material materialToAssignT = ut.getMaterialWithCalcLayerT();
        if (materialToAssignT != null) {
            // we have material to assign layers to
            // select the chart with measured data
            String[] names = CompareDataCntl.instance().getChartNames();
            // Assumes at least one chart exists. An empty list throws here, which run() logs
            // before going on to optimization, unless only estimation was selected.
            String nameStored = names[0];
            // make sure there is more than one choice
            if (names.length > 1) {
                nameStored = Handler.instance().popInputSelectDialog(
                        new String[]{
                        "Please select the measured data you would like to use"},
                        "Please select the data", names, names[0]);

            }

            // get the user preference
            Spectra2DChart chart =
                    CompareDataCntl.instance().getChart(nameStored);
            SimulationChartableModel2D series = null;
            // Only active series are offered; as with the chart names, an empty result makes
            // dataNames[0] throw.
            String[] dataNames = chart.getSeriesNames(Spectra2DChart.ACTIVE);
            String serName = dataNames[0];
            if (dataNames.length > 1) {
                serName = Handler.instance().popInputSelectDialog(
                        new String[]{
                        "Please select the data you would like to use"},
                        "Please select the data", dataNames, dataNames[0]);


            }
            // get the data from plot series
            // try to get wavelength data
            boolean dataForWL = false;
            ArrayList wls = null;
            Object[] params = null;

            series = chart.getSeries(serName);
            if (series instanceof SpectraChartDataModel2D) {
                AbstractSpecDataModel dm = ((SpectraChartDataModel2D) series).getModel();
                if (dm instanceof SpectraDataModel) {
                    wls = ( (SpectraDataModel) dm).getAllWavelengths();
                    // At least two wavelengths are needed to pass wavelength data; with exactly
                    // one, the series is processed as if it had none, with null params.
                    if (!wls.isEmpty() && wls.size() > 1) {
                        // wavelength data present
                        dataForWL = true;
                        Wavelength[] wlData = new Wavelength[wls.size()];
                        wls.toArray(wlData);
                        // Pairs the material that receives thicknesses with the wavelength array,
                        // for use by processPlotData().
                        params = new Object[] {
                                materialToAssignT, wlData};
                    }
                }
            }
            String[] pltNames = new String[] {
                                   serName};
            if (!dataForWL) {
                previewFFT = CompareDataCntl.instance().processPlotData(pltNames,
                        chart, AbstractSpecDataModel.T_PSD,
                        null);
            }
            else {
                previewFFT = CompareDataCntl.instance().processPlotData(pltNames,
                        chart, AbstractSpecDataModel.T_PSD,
                        params);
            }

            // A null preview counts as a failed estimation, so run() stops before optimization.
            if (previewFFT != null) {
                FFT_processed = ut.assignThicknessesFFT(previewFFT);
            }
            else {
                FFT_processed = false;
            }

        }
        return FFT_processed;
    }

    /**
     * Needed in batch mode; with a companion, both values are replaced from it when the
     * optimization phase starts.
     */
    public void setData(FilmStack filmStack, ElliSpectrum[] spectra) {
        this.filmStack = filmStack;
        this.spectra = spectra;

    }

    /**
     * Runs in two phases. Any exception in the FFT phase is logged, and the optimization
     * phase still runs unless only thickness estimation was selected. If the FFT phase returns
     * false, including when no material needs layer
     * thicknesses assigned, run() returns and no optimization is done.
     */
    public void run() {

        try {

            if (companion != null) {
                CalcOptionsPanel options = companion.getCalcOptions();
                // Either option starts the FFT phase; isFFT() then stops after estimation, while
                // isFFT_ML() alone continues to optimization.
                boolean runFFT = (options.isFFT() || options.isFFT_ML());
                if (runFFT) {
                    boolean FFTsuccess = runFftCalculation();
                    if (FFTsuccess) {
                        // Pushes the stack with estimated thicknesses to the companion, and the
                        // optimization phase reads its film stack back from the companion, so the
                        // estimate becomes the fit's starting point.
                        companion.updateCalculatedFilmstack(filmStack);

                        if (options.isFFT()) {
                            // only thicknesses estimation - don't start any optimization or SG
                            return;
                        }
                    }
                    else {
                        return;

                    }
                }

            }
        }
        catch (Exception ex) {
            logger.error("Problem with FFT calculation: calculation runner", ex);
            if (companion != null && companion.getCalcOptions().isFFT()) {
                // only thicknesses estimation was requested - don't start any optimization
                return;
            }
        }

        try {

            // Companion data overrides anything given through setData(), so edits made in the
            // dialogs after construction are used.
            if (companion != null) {
                // Update from companion
                spectra = companion.getMeasTableModel().getSpectra();
                filmStack = companion.getFilmstack();
            }

            OptimizationCntl contr = new OptimizationCntl(filmStack, spectra);
            contr.checkOrderSearch();
            contr.setPlotNone(true);
            if (companion != null) {
                // set wait cursor
                companion.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            // Runs the fit and returns the Marquardt instance, whose error state, convergence
            // type, correlation, confidence limits and chi-square are read below.
            Marquardt algorithm = contr.optimize();
            // update interface
            if (companion != null) {
                companion.updateCalculatedFilmstack(contr.getFilmstack());
            }
            Cache cache = CacheMgr.instance().getCurrentCache();
            Cache.ResultsSet set = new Cache.ResultsSet(contr.getAdjustedMeasData(),
                                                  contr.getBestFit(), contr.getFilmstack(),
                                                  algorithm.correlation(), algorithm.confLimits(),
                                                  algorithm.chiSq());
            set.setParameters(contr.getParameters());
            // The key is the first spectrum's SPECTRUM_NAME; saveCalculationData() and the removal
            // at the end look the record up with the same key, so all three must stay in step.
            cache.addCacheRecord(Cache.CALCULATION, (String)this.
                                 spectra[0].getAttributes().
                                 getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME),
                                 set);
            if (companion != null) {
                // Chart updates are posted to the Swing event thread; the Runnable keeps its own
                // reference to set, so it still shows results if the cache record is removed
                // before it runs.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        CompareDataCntl.instance().setMainWindowVersion(true);
                        CompareDataCntl.instance().clearChartsData();
                        CompareDataCntl.instance().setMesPanel(companion.
                                getMeasurementPanel());
                        companion.getMeasurementPanel().removeAllCharts();
                        // pass results to pop up window
                        CompareDataCntl.instance().addCompareSpectra(set, "",
                                1);
                    }
                });
            }

            // Any code other than OK is reported as a stop, with the algorithm's own messages when
            // it has them.
            if (algorithm.error() == Marquardt.OK) {
                Handler.instance().
                        popMessage(
                                new String[] {
                                "Calculation completed",
                                algorithm.getConvergenceType(),
                                "Please review the results"},
                                "Calculation completed", "info");
            }
            else {
                String[] msg = null;
                ArrayList errList = algorithm.getErrorMessage();
                if (errList != null && !errList.isEmpty()) {
                    // Room for a header, one line per error and two closing hints; for example,
                    // two errors give five lines: header, errors at 1 and 2, hints at 3 and 4.
                    msg = new String[3 + errList.size()];
                    msg[0] = "Calculation stopped";
                    String[] tmpMsg = new String[errList.size()];
                    errList.toArray(tmpMsg);
                    System.arraycopy(tmpMsg, 0, msg, 1, tmpMsg.length);
                    msg[msg.length - 2] =
                            "Please review the results and repeat calculation as necessary";
                    msg[msg.length - 1] =
                            "You can use Calculation dialog for full control of conditions";

                }
                else {
                    msg = new String[] {
                            "Calculation stopped",
                            "Because one of the calculation criteria was reached",
                            "Please review the results - you may need to repeat calculation",
                            "You can use Calculation dialog for full control of conditions"};

                }

                Handler.instance().popMessage(msg, "Calculation stopped", "info");
            }

            if (set != null) {
                double chi = set.getChi();
                // A negative chi leaves the label untouched; otherwise the label shows the square
                // root of chi, so chi 0.0004 is displayed as MSE 0.02.
                if (chi >= 0 && companion != null) {
                    companion.getMseLabel().
                            setText("MSE= " +
                                    UtilsLeo.trimDoubleToString(Math.sqrt(set.
                            getChi()), 3));
                }
            }

            if (exportOnFinish) {
                try {
                    if (companion != null) {
                        companion.exportResults();
                    }
                    else {
                        // batch mode: save calculation data to file
                        saveCalculationData(spectra);
                    }
                }
                catch (Throwable t) {
                    // A failed save is queued as an error result, but the normal results string is
                    // still built and queued afterwards.
                    logger.error("Problem saving data to file", t);
                    String[] msgs = new String[2];
                    msgs[0] = "Problem saving data to a text file";
                    msgs[1] = t.getMessage();
                    DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString( (String)
                            spectra[0].getAttributes().
                            getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME),
                            RemoteCommandDefinition.LOGGING__RESULTS_ERROR,
                            msgs[0] + ":" + msgs[1]));

                }
                // Uses the same square root of chi as the MSE label, so both show the same figure.
                String dataString = ResultsMessageCreator.
                        createDataString(
                        (String) spectra[0].getAttributes().getValue(
                        ElliSpectrum.SpecAttribution.SPECTRUM_NAME),
                        set.getFilmstack(),
                        set.getParameters(),
                        UtilsLeo.trimDoubleToString(Math.sqrt(set.getChi()), 3));
                logger.info("Following results are added the queue:");
                logger.info(dataString);
                DataSourceServer.instance().addResults(dataString);

            } // end of if exportOnFinish

            // Placed after the export so that saveCalculationData() can still find the record.
            if (!keepRecord) {
                cache.removeRecord(Cache.CALCULATION,
                                   (String) this.spectra[0].getAttributes().
                                   getValue(
                        ElliSpectrum.SpecAttribution.SPECTRUM_NAME));

            }

        }
        catch (LordaNoException ex) {
            // A LordaNoException reports its id, info and message on separate lines. Other
            // throwables fall to the next catch with only their message.
            logger.error("Exception during Calculation", ex);
            // Four lines: a header, then the exception's id, info and message.
            String[] msgs = new String[4];
            msgs[0] = "Calculation was aborted with following problem:";
            msgs[1] = ex.getId();
            msgs[2] = ex.getInfo();
            msgs[3] = ex.getMsg();
            Handler.instance().popMessage(msgs, "Calculation exception", "error");
            // Failures are queued as results only when exporting, so a remote caller still
            // receives an answer for this spectrum name.
            if (exportOnFinish) {
                DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString( (String)
                        spectra[0].
                        getAttributes().
                        getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME),
                        RemoteCommandDefinition.CALCULATION_ERROR,
                        msgs[0] + msgs[1] + ":" + msgs[2] + ":" + msgs[3]));
            }

        }
        catch (Throwable ex) {
            logger.error("Exception during Calculation", ex);
            // Two lines: a header and the throwable's message, which may be null.
            String[] msgs = new String[2];
            msgs[0] = "Calculation was aborted with a following problem:";
            msgs[1] = ex.getMessage();
            Handler.instance().popMessage(msgs, "Calculation exception", "error");
            if (exportOnFinish) {
                DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString( (String)
                        spectra[0].
                        getAttributes().
                        getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME),
                        RemoteCommandDefinition.CALCULATION_ERROR,
                        msgs[0] + ":" + msgs[1]));
            }

        }
        finally {
            // Restores the cursor set to WAIT before optimization; placed in finally so it is
            // reset on every outcome of the optimization phase.
            if (companion != null) {
                companion.setCursor(Cursor.getDefaultCursor());

            }
        }
    }

    /**
     * Saves calculation data to text file.
     *
     * @param meas ElliSpectrum[]
     */
    private void saveCalculationData(ElliSpectrum[] meas) {
        // Same key that run() used to store the record, so this finds the set just computed.
        String key = (String) meas[0].getAttributes().getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
        Cache cache = CacheMgr.instance().getCurrentCache();

        Cache.ResultsSet set = (Cache.ResultsSet) cache.getRecord(Cache.CALCULATION,
                key);
        // make writer
        CalculationDataFileWriter writer = new CalculationDataFileWriter(set);
        String[] message = new String[1];
        // writeData() reports success as a boolean; on false the user is warned and a warning is
        // logged instead of an exception being thrown.
        if (writer.writeData()) {

            message[0] = "All Calculation data is saved successfully";
            Handler.instance().popMessage(message, "Data Saved", "info");
        }
        else {
            message[0] = "There was a problem saving data- check the log";
            Handler.instance().popMessage(message, "Data NOT Saved", "warning");
            logger.warn("Calculation data was not saved");
        }
    }
}
