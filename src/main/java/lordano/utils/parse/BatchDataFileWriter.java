/*
 * Builds a plain-text export of batch fit results and writes it to a file the user picks.
 * writeData drives the flow: selectOutputFile gets a path and a delimiter choice through Handler,
 * buildDataText renders each batch as a comment header, a column-title row taken from its first
 * record and one padded row per record, and appendStatisticsSummary adds mean, min, max, S.D. and
 * S.D. percent rows when setStatisticsData was called beforehand. Column widths are shared state:
 * appendColumnHeaders resets them for each batch and appendPadded reads and widens them while rows
 * are written, so a batch's headers must be built before its rows.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class BatchDataFileWriter {
    /**
     * CSV and SPACE_SEPARATED also index DelimiterLabel, so the option index returned by the
     * export-type dialog goes straight into setDelimiterType.
     */
    public static final int CSV = 0;
    public static final int SPACE_SEPARATED = 1;
    public static final String[] DelimiterLabel = new String[]{"CSV", "SPACE_SEPARATED"};

    private static Category logger = Category.getInstance("lordano.utils.BatchDataFileWriter");

    /**
     * Each label is nine characters wide so the summary rows start aligned, and the array index is
     * the statistic type passed to appendStatistic.
     */
    private static String statisticsLabels[] = new String[]{"Average: ", "Min:     ", "Max:     ", "S.D.:    ", "S.D.% :  "};

    private static String padding = "       ";
    /**
     * A comma followed by the same seven spaces as padding, so CSV output keeps the visual
     * alignment of the space-separated form.
     */
    private static String csvPadding = ",       ";
    private String separator;

    /**
     * Each element is a Vector of Statistics.Record forming one batch; the summary reads the first
     * record of the first batch, so that batch must not be empty when statistics are written.
     */
    Vector batches;

//  Maps each parameter name to its statistics
    HashMap statisticsByName;

    /**
     * One width per output column: index 0 for the measurement name, then a value column and a CI
     * column per parameter, so 3 parameters give 7 entries.
     */
    private int[] columnWidths;
    private String fileExtension;
    private int delimiterType;

    private String lineSeparator = System.getProperty("line.separator");
    /**
     * A positive value N inserts two extra blank lines after every N-th data row; -1 or any other
     * value not above zero turns this off.
     */
    private int breakEvery;

    /**
     * Starts in CSV mode with no line breaks; statisticsByName stays null, so no summary is
     * written unless setStatisticsData is called.
     */
    public BatchDataFileWriter(Vector batches) {
        this.batches = batches;
        this.breakEvery = -1;
        this.separator = csvPadding;
        this.delimiterType = CSV;
        this.fileExtension = "csv";
    }

    public void setStatisticsData(Vector stats) {
        Statistics.ParameterStatistics stat = null;
        String paramName;
        this.statisticsByName = new HashMap(stats.size());

        for (Iterator titer = stats.iterator(); titer.hasNext();) {
            stat = (Statistics.ParameterStatistics) titer.next();
            // The key is cut at the last underscore, e.g. "Thickness_2" becomes "Thickness", to
            // match Parameter.getName() in appendStatistic; each name needs an underscore, because
            // with none lastIndexOf gives -1 and substring throws, and two stats with the same
            // base name leave only the later one in the map.
            paramName = stat.paramName.substring(0, stat.paramName.lastIndexOf("_")); //trim off the _parameterNumber

             statisticsByName.put(paramName, stat);

        }


    }

    /**
     * Pass in one of the consts specified in this class
     */
    public void setDelimiterType(int dType) {
        // Any value other than CSV, not only SPACE_SEPARATED, selects the space-separated form
        // with the "dat" extension.
        if (dType == CSV) {
            this.fileExtension = "csv";
            this.separator = csvPadding;
        } else {
            this.fileExtension = "dat";
            this.separator = padding;
        }

        delimiterType = dType;
    }

    public void setBreakLines(int breakEvery) {
        // Zero is stored as -1; negative values are kept as given and are also ignored, since
        // buildDataText only breaks when breakEvery is above zero.
        if (breakEvery == 0)
            this.breakEvery = -1;
        else
            this.breakEvery = breakEvery;


    }

    /**
     * Returns null if the save dialog returns null; otherwise the chosen file, renamed where
     * needed to end with the extension of the delimiter picked afterwards.
     */
    private File selectOutputFile() {

        // check and see if we have results directory, if not, we'll create one.
        String fInName = System.getProperty("user.dir") + File.separator + "results" + File.separator;
        File f = new File(fInName);
        if (!f.exists()) {
            // The result of mkdir is not checked, and only the last "results" level is created
            // under the working directory.
            f.mkdir();
        }


        fInName += "BatchResults";
        f = new File(fInName);

        File fileChange = Handler.instance().saveFile(f.getParent(), "Saving Batch Calculation Results", f.getName());
        if (fileChange == null)
            return null;


        String[] wariningMessage = new String[3];
        wariningMessage[0] = "Please select the type of data file for export";
        wariningMessage[1] = "Consider that CSV - is easily imported in Excel";
        wariningMessage[2] = "While space separated file is more readable";
        // This sets fileExtension, so it must run before the extension check below.
        setDelimiterType(Handler.instance().popOptionDialog(wariningMessage, "Export file type selection", "info", this.DelimiterLabel, this.DelimiterLabel[0]));


        String filePath = fileChange.getParent();
        String fileName = fileChange.getName();

        // The test is a plain suffix match in lower or upper case: "out.CSV" and even "datacsv"
        // stay unchanged, while "out.Csv" is renamed.
        if (!fileName.endsWith(this.fileExtension) && !fileName.endsWith(this.fileExtension.toUpperCase())) {
            String baseName;

            // drop any other extension before adding the chosen one
            if (fileName.indexOf(".") != -1) {
                // The cut is at the first dot, so "run.v2.txt" becomes "run.csv" in CSV mode.
                baseName = fileName.substring(0, fileName.indexOf("."));
            } else baseName = fileName;


            fileChange = new File(filePath, baseName + "." + this.fileExtension);
        }
        return fileChange;

    }

    /**
     * Returns false when no file is chosen or when writing fails (the exception is logged); the
     * whole text is built in memory and written in one call.
     */
    public boolean writeData() {
        File f = selectOutputFile();

        if (f == null)
            return false;

        String data = buildDataText();
        // The summary is added only after setStatisticsData has filled the map.
        if (statisticsByName != null) {
            StringBuffer stats = new StringBuffer();
            data += appendStatisticsSummary(stats);
        }
        FileWriter fw = null;
        try {
            // The false flag overwrites any existing file instead of appending.
            fw = new FileWriter(f.getPath(), false);
            fw.write(data, 0, data.length());
            fw.flush();
            fw.close();

        } catch (FileNotFoundException fnfe) {
            logger.error("Thrown NOtFoundException Exception", fnfe);
            return false;
        } catch (SecurityException fnfe) {
            logger.error("Security Exception", fnfe);
            return false;
        } catch (IOException ioe) {
            logger.error("Other Exception", ioe);
            return false;
        } finally {
            FileWriterBase.closeWriter(fw);
        }


        return true;
    }

    /**
     * Appends a little header about the TFCompanion to this string
     *
     * @param buffer
     */
    private void appendHeader(StringBuffer buffer) {
        //ToDo ver should be a const in TFCompanion
        buffer.append("#  TFCompanion software ver.");
        buffer.append("3.1");
        buffer.append(", Example Thinfilm Software, Inc. http://www.thinfilm-software.example");
        buffer.append(lineSeparator);
        buffer.append("#  File Created by: ");
        buffer.append(System.getProperty("user.name"));
        buffer.append(". Date:  ");
        buffer.append(new Date().toLocaleString() + lineSeparator);
        buffer.append("#  Results of the batch run calculations are displayed below");
        buffer.append(lineSeparator);
        buffer.append("#  Each row corresponds to one measurement. There are two columns ");
        buffer.append(lineSeparator);
        buffer.append("#  For each calculated parameter – one column is calculated value of the parameter, ");
        buffer.append(lineSeparator);
        buffer.append("#  The second column is +-Confidence interval ");
        buffer.append(lineSeparator);
        buffer.append("#  Number of columns = 2*number of calculated parameters + 1");
        buffer.append(lineSeparator);
        buffer.append("#  Column1 – Measurement name (sequenceNumber_batch file name)");
        buffer.append(lineSeparator);
        buffer.append("#  Results statistics – average, min/max range and  s.d. are displayed");
        buffer.append(lineSeparator);
        buffer.append("#  At the bottom for each parameter column ");

        buffer.append(lineSeparator);

    }

    /**
     * Starting widths are the title lengths, e.g. 11 for "Measurement" and 7 for "[+-] CI"; data
     * rows can only widen them.
     */
    private void appendColumnHeaders(StringBuffer data, Statistics.Record r) {
        appendHeader(data);

        //two columns for each parameter, plus the first one which is the measurement label
        columnWidths = new int[1 + (2 * r.m_param.size())];


        String str = "Measurement";
        data.append(str);
        columnWidths[0] = str.length();

        String CIstr = "[+-] CI";
        int titer = 1;
        String temp = "";
        for (Iterator parameters = r.m_param.iterator(); parameters.hasNext();) {
            data.append(this.separator);
            str = ((Parameter) parameters.next()).getName();
            // we need to specify units for the thickness parameter
            if (str.indexOf("Thickness") != -1)
                str += "[A]";


            data.append(str);
            columnWidths[titer] = str.length();
            titer++;

            data.append(this.separator);
            data.append(CIstr);
            columnWidths[titer] = CIstr.length();
            titer++;
        }

        data.append(lineSeparator);
        data.append(lineSeparator);
    }

    private String spaces(int amount) {
        // A zero amount gives an empty string; callers pass Math.abs of a length difference, so
        // the array size is never negative.
        char[] c = new char[amount];
        for (int i = 0; i < amount; i++) {
            c[i] = ' ';
        }
        return new String(c);

    }

    /**
     * The value has already been appended; this adds the blanks that fill its column and then the
     * separator. With width 11 and value "S1" it adds 9 spaces and the full separator. A value 3
     * characters too long, with the 8-character separator, gets only the first 5 separator
     * characters and leaves the width as it is. A value 8 or more too long sets the width to its
     * own length, so later rows in that column pad to the new width.
     */
    private void appendPadded(StringBuffer buffer, int columnIndex, String value) {
        int delta = 0;

        if ((delta = value.length() - columnWidths[columnIndex]) > 0) {
            if (delta < this.separator.length()) {
                buffer.append(this.separator.substring(0, this.separator.length() - delta));
                return;
            } else columnWidths[columnIndex] = value.length();
        } else {
            buffer.append(spaces(Math.abs(value.length() - columnWidths[columnIndex])));
        }

        buffer.append(this.separator);

    }

    /**
     * Each batch gets its own comment header and title row from its first record; records in a
     * batch must have no more parameters than that first record, because columnWidths is sized
     * from it.
     */
    private String buildDataText() {

        StringBuffer data = new StringBuffer();

        //ToDo very simple - works when these are all same measurement type
        Vector currentBatch = null;
        Statistics.Record currentRecord = null;

/*         we use this to keep track of whether we're on the first record in the current batch */
        boolean batchStart = true;

        int j = 0;
        int currentColumn = 0;
        Parameter currentParameter = null;


        for (int i = 0, n = batches.size(); i < n; i++) {
            currentBatch = (Vector) batches.get(i);

            batchStart = true;
            for (Iterator recIter = currentBatch.iterator(); recIter.hasNext();) {
                currentRecord = (Statistics.Record) recIter.next();
                if (batchStart) {
                    appendColumnHeaders(data, currentRecord);
                    batchStart = false;
                }
                currentColumn = 0;

                data.append(currentRecord.m_measName);
                appendPadded(data, currentColumn, currentRecord.m_measName);
                currentColumn++;

                for (Iterator parameters = currentRecord.m_param.iterator(); parameters.hasNext();) {
                    currentParameter = (Parameter) parameters.next();

                    //for the mean
                    data.append(currentParameter.getDisplayValue());
                    appendPadded(data, currentColumn, currentParameter.getDisplayValue());
                    currentColumn++;

                    //and now the CI delta
                    data.append(currentParameter.getDisplayCI());
                    appendPadded(data, currentColumn, currentParameter.getDisplayCI());
                    currentColumn++;
                }

                data.append(lineSeparator);
                // j counts rows across all batches and is never reset, so with breakEvery 3 the
                // extra blank lines come after rows 3, 6, 9 even when a batch boundary falls in
                // between.
                j++;
                if (breakEvery > 0 && j % breakEvery == 0) {
                    data.append(lineSeparator);
                    data.append(lineSeparator);
                }
            }

        }
        // Two trailing blank lines separate the data from the optional statistics summary.
        data.append(lineSeparator);
        data.append(lineSeparator);
        return data.toString();
    }

    private void appendStatistic(StringBuffer data, Vector parameters, int type) {
        // Starts at column 1 because the caller has already padded the label in column 0.
        int currentColumn = 1;

        String value = "";
        Statistics.ParameterStatistics stat = null;

        for (Iterator iter = parameters.iterator(); iter.hasNext();) {
            Parameter parameter = (Parameter) iter.next();
            String paramName = parameter.getName();

            stat = (Statistics.ParameterStatistics) this.statisticsByName.get(paramName);

            //this means there was a parameter in the measurements we didn't do any fitting on
            if (stat == null)
                continue;

            switch (type) {
                case 0: //mean
                    // Every statistic is formatted with UtilsLeo.trimDoubleToString using 3 as its
                    // second argument.
                    value = UtilsLeo.trimDoubleToString(stat.mean, 3);
                    data.append(value);
                    appendPadded(data, currentColumn, value);
                    currentColumn++;
                    break;
                case 1: //min

                    value = UtilsLeo.trimDoubleToString(stat.minValue, 3);
                    data.append(value);
                    appendPadded(data, currentColumn, value);
                    currentColumn++;

                    break;
                case 2: //max

                    value = UtilsLeo.trimDoubleToString(stat.maxValue, 3);
                    data.append(value);
                    appendPadded(data, currentColumn, value);
                    currentColumn++;

                    break;
                case 3: //standard deviation

                    value = UtilsLeo.trimDoubleToString(stat.std, 3);
                    data.append(value);
                    appendPadded(data, currentColumn, value);
                    currentColumn++;

                    break;
                case 4: //standard devation %
                    // A zero mean writes the word instead of dividing. Otherwise the ratio is
                    // written as a percentage, e.g. std 2 and mean 40 give 5.
                    if (stat.mean == 0) value = "infinity";
                    else
                        value = UtilsLeo.trimDoubleToString(100 * stat.std / stat.mean, 3);
                    data.append(value);
                    appendPadded(data, currentColumn, value);
                    currentColumn++;

                    break;
            }

            //we don't care about CI here
            appendPadded(data, currentColumn, "");
            currentColumn++;



        }


    }

    /**
     * Appends a bunch of statistics at the end of the markup shown on screen
     */
    private String appendStatisticsSummary(StringBuffer data) {

//        we know that we'll have parameter information in 1st measurement
        Vector results = (Vector) this.batches.get(0);
        // Parameter order and names come from the first record of the first batch, so that record
        // sets which statistics appear and in what order.
        Statistics.Record r = (Statistics.Record) results.get(0);
        Vector parameters = r.m_param;

        // The label index doubles as the statistic type, so label order must match the switch in
        // appendStatistic: 0 mean, 1 min, 2 max, 3 S.D., 4 S.D. percent.
        for (int i = 0; i < statisticsLabels.length; i++) {
            data.append(statisticsLabels[i]);
            // The label is padded to the current width of column 0, which data rows may already
            // have widened beyond 11.
            appendPadded(data, 0, statisticsLabels[i]);
            appendStatistic(data, parameters, i);
            data.append(this.lineSeparator);
        }

        // The text of the whole buffer is returned, and writeData passes a new empty buffer, so
        // only the summary is appended to the data.
        return data.toString();
    }

}
