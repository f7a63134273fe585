package lordano.ui.controls;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.OptimizationManager;
import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.FilmstackParamModifier;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.LordanoListModel;
import lordano.utils.parse.BatchDataFileWriter;
import lordano.utils.table.BatchTableModel;

/**
 * Drives a batch fit. It collects the checked table rows as filmstack and spectrum pairs, fits
 * each pair by sequence number and accumulates statistics across the run.
 */
public class BatchRunCntl {


    // log4j logging
    private static Category log = Category.getInstance(BatchRunCntl.class.getName());

    private BatchTableModel tableModel;
    private FilmStack filmStack;
    private MarqControl marqControl;
    private Marquardt marquardt;
    private OptimizationManager optimizationManager;
    private Statistics statistics;
    private String measurementName;
    private LordanoListModel cacheListModel;  // linked to cache
    private Vector filmStacks;
    private Vector spectra;
    private ElliSpectrum[] spec;

//    booleans and caches
    private boolean cache = false;
    private boolean dataPrepared = false;
    private boolean oneFile = false;
    private boolean saveReport = false;  // export results
    private boolean plot = true; // plot spectrum to graph
    private boolean showReport = true; // show report in the pop-up
    private boolean ready = true; // table selection ready
    private boolean stats = true;

    private int sequence = 0;  //keep track of which measurement in series is being processed
    

    public BatchRunCntl(BatchTableModel tbMdl) {
        tableModel = tbMdl;
    }


    /**
     * Returns at once while dataPrepared is set. Only modifyFilstacks sets it and only
     * resetPreparedData clears it. Returns false when no pairs are found or only one is found.
     */
    public boolean prepareData() {
        boolean status = true;
        // check if run already prepared
        // nothing being cleared between run
        if (dataPrepared) return status;
        oneFile = false;
        int noRecords = tableModel.getRowCount();
        filmStacks = new Vector(noRecords);
        spectra = new Vector(noRecords);
        try {
            for (int i = 0; i < noRecords; i++) {
                // Column 1 holds the check box, column 2 the spectrum and column 3 the filmstack.
                // A non-Boolean or null cell throws, which the catch below turns into false.
                Boolean isReady = (Boolean) tableModel.getElementAt(i, 1);   // check box
                if (isReady.booleanValue()) {
                    // retrieve selected rows
                    Object fs = tableModel.getElementAt(i, 3);
                    // Pairs are matched by position in the two vectors, so a row is taken only
                    // when it holds both a filmstack and a spectrum.
                    Object sp = tableModel.getElementAt(i, 2);
                    if (fs instanceof FilmStack && sp instanceof SpectrumWrapper) {
                        filmStacks.addElement(fs);
                        spectra.addElement(sp);
                    }
                }

            }
            filmStacks.trimToSize();
            spectra.trimToSize();
            if (filmStacks.isEmpty() || spectra.isEmpty()) {
                status = false;
            }
            // check if size of filmstacks and spectra  are 1
            // they can be simply loaded in single mode
            else if (filmStacks.size() == 1 || spectra.size() == 1) {
                String[] msg = new String[]{"At least two measurement -filmstack pairs", "Are required for batch processing", "Please use regular calculation option", "To analyze single measurement"};
                Handler.instance().popMessage(msg, "Number of measurements problem", "warning");
                status = false;
            } else {
                // check if one file and last characters after underscore are all the same
                oneFile = hasCommonSuffix();
            }
        } catch (Exception ex) {
            log.error("Problem preparing data", ex);
            status = false;
        }

        return status;
    }

    /**
     * reset previously prepared data flag
     *
     */

    public void   resetPreparedData() {
        dataPrepared = false;
    }

    /**
     * Marks the data as prepared, so later prepareData calls reuse these vectors until
     * resetPreparedData. The modifier works on the collected filmstacks.
     */
    public boolean modifyFilstacks() {
        boolean status = true;
        if (!prepareData()) {
            return false;
        }
        if (filmStacks == null) return false;
        dataPrepared = true;
        FilmstackParamModifier fm = new FilmstackParamModifier(filmStacks);
        status = fm.doModification();

        return status;
    }

    public Vector getInitParameters(int seq) {
        // Returns null for an out-of-range sequence. Only parameters flagged for calculation are
        // returned.
        if (seq >= filmStacks.size()) return null;
        Vector paramVector = new Vector(5);
        Enumeration emn = ((FilmStack) filmStacks.elementAt(seq)).parameters();
        while (emn.hasMoreElements()) {
            Parameter param = (Parameter) emn.nextElement();
            if (param.isCalculate())  // add only calculated parameters
                paramVector.addElement(param);
        }
        return paramVector;
    }

    /**
     * When oneFile is set, the names are just indices ("0", "1", ...). The count is the smaller of
     * the two vectors.
     */
    public String[] getSpecNames() {
        int size = getSize();
        String[] names = new String[size];
        if (oneFile) {
            for (int i = 0; i < size; i++) {
                names[i] = String.valueOf(i);
            }

        } else {
            for (int i = 0; i < size; i++) {
                names[i] = ((SpectrumWrapper) spectra.elementAt(i)).getName();
            }

        }
        return names;
    }


    /**
     * Check if common strings falls after first underscore (seq number in series)
     * and use only names obtain earlier from wrapped spectra
     *
     * @return boolean
     */
    private boolean hasCommonSuffix() {
        boolean hasSuffix = true;
        if (oneFile) return oneFile;
        // Called while oneFile is false, so getSpecNames returns the real spectrum names.
        String[] names = getSpecNames(); // must set names
        int first = names[0].indexOf('_');
        if (first != -1) {

            // Compares everything from the first underscore onward. For example, "a_run1" and
            // "b_run1" share "_run1", which gives true. "a_run1" and "b_run2" give false, and any
            // name without an underscore gives false.
            String commonPart = names[0].substring(first);
            for (int i = 0; i < names.length; i++) {
                int indx = names[i].indexOf('_');
                if (indx != -1 && commonPart.equals(names[i].substring(indx))) {
                    continue;
                }
                hasSuffix = false;
                break;

            }

        } else {
            hasSuffix = false;
        }

        return hasSuffix;
    }

    public boolean isOneFile() {
        return oneFile;
    }

    public int getSize() {
        // Valid only after prepareData has created both vectors.
        return Math.min(filmStacks.size(), spectra.size());
    }

    /**
     * Set current sequence of data to be processed
     *
     * @param seqNum sequence number input by the calling code
     */
    public void  setSequence(int seqNum) {
        sequence = seqNum;

    }

    public int  getSequence() {
        return sequence;
    }

    /**
     * Switch between calculating just statistic and
     * keeping already calculated parameters
     * @param stats boolean
     */
    public void setStats(boolean stats) {
        this.stats = stats;
    }

    public boolean isStats() {
        return stats;
    }

    /**
     * Whether show finished report in the pop-up
     * @param showRep boolean
     */
    public void setShowReport(boolean showRep) {
        showReport = showRep;
    }

    public boolean isReport() {
        return showReport;
    }

    public void setSaveReport(boolean flag) {
        saveReport = flag;
    }

    public boolean isSaveReport() {
        return saveReport;
    }

    public void setCache(boolean flag) {
        cache = flag;
    }

    public boolean isCache() {

        return cache;
    }

    /**
     * Whether plot spectrum to graph
     * @param flag boolean
     */
    public void setPlot(boolean flag) {
        plot = flag;
    }

    public boolean isPlot() {
        return plot;
    }

    public FilmStack getFilmstack() {
        return filmStack;
    }

    public Vector getParamVector() {
        return optimizationManager.getParameters();
    }

    public String getSpecName(int index) {
        return ((SpectrumWrapper) spectra.elementAt(index)).getName();

    }



    public void setCacheListModel(LordanoListModel model) {
        cacheListModel = model;
    }

    /**
     * Stores stats.clone() under record type 3 with the given title. A missing statistics object
     * throws, which is caught and gives false. The list model is updated only on success.
     */
    public boolean cacheResults(String title) {
        boolean status = true;
        Cache cache = CacheMgr.instance().getCurrentCache();

        // cache statistics
        try {
        Statistics stats = getStatistics();
        stats.setName(title);
        cache.addCacheRecord(Cache.STATISTICS, title, stats.clone());

        }
        catch (Exception ex) {
            log.error("Problem caching results of batch calculation", ex);
            status = false;
        }
          if (status && cacheListModel != null) {
            cacheListModel.addElement(new JLabel(title));
        }

        return status;
    }

    /**
     * Uses marquardt, filmStack, spec and optimizationManager left by the last calculate call, so
     * it must follow calculate. statistics is created on first use.
     */
    public void saveResults() {
        if (statistics == null) statistics = new Statistics();

        //first cache regular mode results
        if (cache) {
            Cache cache = CacheMgr.instance().getCurrentCache();
            Cache.ResultsSet ret = new Cache.ResultsSet(spec,
                    optimizationManager.getBestFit(),
                    filmStack,
                    marquardt.correlation(),
                    marquardt.confLimits(),
                    marquardt.chiSq());
            ret.setParameters(marquardt.getParameters());

            // Cached as a regular results record (type 1) named after the measurement plus
            // "_batch".
            String name = measurementName + "_batch";
            cache.getSize(Cache.CALCULATION);
            cache.addCacheRecord(Cache.CALCULATION, name, ret);
        }
        // With stats set, calculate is called on the statistics. Otherwise the fit is only
        // appended with addRecord.
        if (stats) {

            statistics.calculate(getParamVector(),
                    filmStack.getName(),
                    measurementName,
                    marquardt.confLimits(),
                    marquardt.chiSq());
        } else {
            statistics.addRecord(getParamVector(),
                    filmStack.getName(),
                    measurementName,
                    marquardt.confLimits(), marquardt.chiSq());

        }

    }

    public Statistics getStatistics() {

        return statistics;
    }

    public void purgeStatistics() {
        if (statistics != null)
            statistics.purgeData();
    }


    /**
     * Set reference to marquardt control
     *
     * @param mc MarqControl
     */
    public void  setMarquardtCntl(MarqControl mc) {
        marqControl = mc;

    }

    public MarqControl getMarquardtCntl() {
        if (marqControl == null)
            marqControl = new MarqControl();
        return marqControl;
    }


    public Marquardt calculate(int seqNo) throws LordaNoException {
        sequence = seqNo;
        // Returns null when seqNo equals the size of either vector. A larger seqNo throws from
        // elementAt.
        if (sequence == filmStacks.size() || sequence == spectra.size())
            return null;
        Marquardt ret = null;
        // one two step process
        // first initialize with arguments for current measurement
        filmStack = (FilmStack) filmStacks.elementAt(sequence);
        SpectrumWrapper tmpSpec = (SpectrumWrapper) spectra.elementAt(sequence);
        spec = tmpSpec.getSpec(); //convert spectrum to expected input
        measurementName = tmpSpec.getName();
        if (optimizationManager == null) {
            // marqControl is passed only when the manager is first created. Later runs reuse it
            // through reInitManager, which receives only the filmstack and spectrum.
            optimizationManager = new OptimizationManager(filmStack, spec, marqControl);
        }
        // reinit the  previously created manager with the new arguments for next iteration of processing
        else {
            optimizationManager.reInitManager(filmStack, spec);
        }

        ret = optimizationManager.optimize();
        // From here on filmStack is the best-fit stack, which saveResults records.
        filmStack = optimizationManager.getFilmstack(); //override filstack with values from best fit
        marquardt = ret;
        return ret;

    }

    public void exportResults() {
        // Requires statistics, so it must follow at least one saveResults call.
        BatchDataFileWriter writer = new BatchDataFileWriter(statistics.getRecords());
        Object file = null;
        writer.setStatisticsData(statistics.getFlatStatRecords());
        boolean status = writer.writeData();
        String[] message = new String[2];
        if (status) {
            message[0] = "Data is Saved Successfully";
            message[1] = "";
            Handler.instance().popMessage(message, "Exported Successfully", "info");
        } else {
            message[0] = "There was a Problem Saving Data";
            message[1] = "Please check log file for details";
            Handler.instance().popMessage(message, "Export Failed", "error");

        }

    }
}
