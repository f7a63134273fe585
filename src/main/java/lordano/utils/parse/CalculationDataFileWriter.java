/*
 * Writes measured and calculated points, the film stack, fitted parameters and the goodness of fit
 * to a comma- or space-separated text file that CalculationDataFileReader can read back. A
 * constructor groups the points by label into entryMap and entryCollection. writeData then asks
 * for the file and format, optionally for precision, builds the whole text in buildOutput through
 * the write helpers and saves it in one write. The precision lives in two public static fields, so
 * every writer shares it and it persists between exports.
 */
package lordano.utils.parse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CalculationDataFileWriter extends CalculationDataExportImport
{
    private static Category logger = Category.getInstance("lordano.utils.CalculationDataFileWriter");

    private static String blankSeparator = "       "; 
    private static String commaSeparator = ",   "; 
 
    /**
     * Digits for measured and calculated values, passed unchanged to ElliPt.getDisplayString; -1
     * until askPrecision sets it.
     */
    public static int m_signData = -1;
    /**
     * Digits for parameter values; applied only when zero or more, otherwise each parameter keeps
     * its own setting.
     */
    public static int m_signParam = -1;

    
    Collection parameters;
    /**
     * Holds the square root of the chi square passed in; the GOF line prints this value and the
     * reader squares it back.
     */
    double chiSquare;
    String filmstackText;
    

    private String separator;
    private String fileExtension;
    /**
     * Padding widths of the four columns. A padded text must not be longer than its width, since
     * spaces allocates an array of the difference.
     */
    private int[] columnWidths = new int[]{20,20,25,25};
    private int breakLines;
    private String resultsName;

    /**
     * Measured points alone register labels, so calculated points whose label has no measured
     * points are grouped but never written. The writer starts in CSV format.
     */
    public CalculationDataFileWriter(Collection mFAvg, Collection fFAvg, Collection params,  
            double chiSq, FilmStack fs)
    {
        super();
        parameters = params;  
        breakLines=-1;
        separator = commaSeparator;
        m_delimiterType = CSV;
        fileExtension = "csv";
        entryCollection = new ArrayList();
        entryMap = new HashMap();
        groupByLabel(mFAvg, "_mes");
        groupByLabel(fFAvg, "_calc");
        chiSquare = Math.sqrt(chiSq);
        setFilmstackText(fs);

    }
    
    /**
     * Measured points of all spectra are pooled and regrouped by label. The first spectrum's name
     * becomes the default file name, so a set read from a file is proposed under that file's name.
     * The set must hold at least one measured spectrum.
     */
    public CalculationDataFileWriter(Cache.ResultsSet resultsSet)
    {
       ElliSpectrum[] mes = resultsSet.getMeasdata();
       resultsName = (String)mes[0].getAttributes().getValue(ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
       List mfAvg = new ArrayList();
       for (int i = 0; i < mes.length; i++){
           mfAvg.addAll(mes[i].getData());        
       }
       breakLines=-1;
       separator = commaSeparator;
       m_delimiterType = CSV;
       fileExtension = "csv";
        entryCollection = new ArrayList();
        entryMap = new HashMap();
        groupByLabel(mfAvg, "_mes");
        groupByLabel(resultsSet.getModelData(), "_calc");
        parameters = resultsSet.getParameters();
        chiSquare = Math.sqrt(resultsSet.getChi());
        setFilmstackText(resultsSet.getFilmstack());
    }
    
    private void setFilmstackText(FilmStack filmstack)
    {
        FilmstackScriptParser filmstackParser = new FilmstackScriptParser();
        filmstackParser.setFilmstack(filmstack);
        filmstackText = filmstackParser.getDisplayString();
    }

    /**
     * Files each point under ElliPt.Label of its unit plus the suffix, keeping input order. Only
     * the "_mes" pass appends labels to entryCollection, in order of first appearance.
     */
    private void groupByLabel(Collection exps, String str){
        List fTL = null;
        Iterator iter = exps.iterator();
        while (iter.hasNext()){
            ElliPt tExp = (ElliPt)iter.next();
            String curLabel = ElliPt.Label[tExp.getUnit()];
            fTL = (List)entryMap.get(curLabel+str);
            if (fTL == null){
                fTL = new ArrayList();
                entryMap.put(curLabel+str, fTL);
                if (str.equals("_mes")) {                
                    entryCollection.add(curLabel);
                }
            }
            fTL.add(tExp);
        }
        return;
    }


    /**
     * Any type other than CSV selects the space-separated format with a "dat" extension.
     */
    public void setDelimiterType(int type)
    {
        if (type == CSV){
            fileExtension = "csv";
            separator = commaSeparator;
        }
        else {
            fileExtension = "dat";
            separator = blankSeparator;
        }
        m_delimiterType = type;
    }
    
    /**
     * Zero is stored as -1, the value both constructors start with.
     */
    public void setBreakLines(int nLines)
    {
        if (nLines == 0){
            breakLines = -1;
        } else {
            breakLines=nLines;
        }
    }

    /**
     * Proposes resultsName or "CalcResults" in the remembered directory or user.dir/results,
     * creating it if missing. Outside headless mode the user picks the file, and cancelling
     * returns null, then picks the format. In headless mode CSV stays. The chosen directory is
     * remembered for later exports and for the reader's dialog.
     */
    private File chooseOutputFile() {
        File fPath = null;
        
        Cache cache = CacheMgr.instance().getCurrentCache();
        String resultsDirName = (String)cache.getRecord(Cache.DIRECTORY, "calc_results_dir");
        if (resultsDirName == null){
            resultsDirName = System.getProperty("user.dir") + File.separator + "results";
        }
        File resultsDir = new File(resultsDirName); 
        if (!resultsDir.exists()){
            resultsDir.mkdir();
        }
        
        String fileName;
        if (StringUtils.isNotBlank(resultsName)){
            fileName = resultsDirName + File.separator + resultsName;
        } else{
            fileName = resultsDirName + File.separator + "CalcResults";            
        }

        File curFile = new File(fileName);
        if (!Handler.instance().isHeadlessMode()){
            curFile = Handler.instance().saveFile(curFile.getParent(), "Saving Calculation Results", 
                                            curFile.getName());
            if (curFile == null) {
                return fPath;
            }
            String msg[] = new String[3];
            msg[0] = "Please select the type of data file for export";
            msg[1] = "Consider that CSV - is easily imported in Excel";
            msg[2] = "While space separated file is more readable";
            String title = "Export file type selection";
            String id = "info";
            // The button index goes straight to setDelimiterType, so the order of DelimiterLabel
            // decides which index means CSV.
            int delim = Handler.instance().popOptionDialog(msg, title, id, DelimiterLabel, DelimiterLabel[0]);
            setDelimiterType(delim);
        }
        String outFileName = curFile.getName();
        String outFilePath = curFile.getParent();
        
        // Forces the format's extension by cutting the name at its first dot: "run.v2.txt" becomes
        // "run.csv", while "Run.CSV" is kept.
        if (!outFileName.endsWith(fileExtension) && !outFileName.endsWith(fileExtension.toUpperCase())){
            String justFileName;
            if (outFileName.indexOf(".") != -1){
                justFileName = outFileName.substring(0, outFileName.indexOf("."));
            } else {
                justFileName = outFileName;
            }
            curFile = new File(outFilePath, justFileName+"."+fileExtension);
        }
        if (curFile != null){
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "calc_results_dir", curFile.getParentFile().getPath());
        }
        return curFile;
    }

    /**
     * The order is header comments, then one column header plus rows per label, then the film
     * stack, parameter table and GOF line; the reader's state counter depends on this order.
     */
    private String buildOutput() {
        
        StringBuffer strB = new StringBuffer();
        writeHeader(strB);   
    
        Iterator iter = entryCollection.iterator();
        while (iter.hasNext()) {
            String lbl = (String)iter.next();
            writeSpectrumHeader(strB, lbl);
            List mList = (ArrayList)entryMap.get(lbl+"_mes");     
            List fList = (ArrayList)entryMap.get(lbl+"_calc");
            // Rows are paired by index, so a label's measured and calculated lists must match in
            // length and order.
            writeSpectrumRows((ArrayList)mList, (ArrayList)fList, strB);
        }
        writeParameters(strB);
        return strB.toString(); 
    }

    /**
     * Continue leaves both precision fields as they are, including values from an earlier export.
     * Otherwise a two-field form, both fields starting at -1, repeats until both fields hold
     * integers. Cancel returns with nothing changed.
     */
    private void askPrecision()
    {
        String com[] = new String[2];
        com[0] = "Would you like to change the precision of the output data";
        com[1] = "To use default precision - select 'Continue' option";
        String id = "info";
        String[] responses = {"Continue", "Change Precision" };
        
        int selectedButton = Handler.instance().popOptionDialog(com, "Precision option", id, responses, responses[0] );
        if (selectedButton == 0){ // Continue option is selected
            return;
        }
        JPanel msgPane = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        msgPane.setLayout(gridBag);
        GridBagConstraints lableConstr = new GridBagConstraints(0,0,2,1,0,0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,5),0,0);

        String msgStr[] = new String[2];
        msgStr[0] = "Please select the Number of Significant Digits in data output";
        msgStr[1] = "Negative value, e.g. -1, means that default value will be used";
        JLabel msgLabel = new JLabel(Handler.instance().assembleHtml(msgStr));
        gridBag.setConstraints(msgLabel, lableConstr);
        msgPane.add(msgLabel);


        lableConstr.gridwidth=1;
        lableConstr.gridy = 1;
        lableConstr.gridx = 0;
        lableConstr.anchor = GridBagConstraints.WEST;    
        JLabel dataLabel = new JLabel("Measured & Calculated Data:");
        gridBag.setConstraints(dataLabel, lableConstr);
        msgPane.add(dataLabel);
        
        lableConstr.gridy = 2;
        lableConstr.gridx = 0;
        lableConstr.anchor = GridBagConstraints.WEST;    
        JLabel paramLabel = new JLabel("Calculated Parameters:");
        gridBag.setConstraints(paramLabel, lableConstr);
        msgPane.add(paramLabel);
        
        lableConstr.gridwidth=1;
        lableConstr.gridy = 1;
        lableConstr.gridx = 1;
        lableConstr.anchor = GridBagConstraints.CENTER;    
        String tipInfo[] = new String[2];
        tipInfo[0] = "Data precision formating- number of digits after decimal point";
        tipInfo[1] = "That is used in the output. Applied to measured and calculated data";
        JTextField dataField = Handler.instance().createTextField("-1", 100, 20, tipInfo);
        gridBag.setConstraints(dataField, lableConstr);
        msgPane.add(dataField);
        
        lableConstr.gridwidth=1;
        lableConstr.gridy = 2;
        lableConstr.gridx = 1;
        lableConstr.anchor = GridBagConstraints.CENTER;        
        String tipInfo1[] = new String[2];
        tipInfo1[0] = "Data precision formating- number of digits after decimal point";
        tipInfo1[1] = "Applied to all calculated parameters";
        JTextField paramField = Handler.instance().createTextField("-1",  100, 20, tipInfo1);
        gridBag.setConstraints(paramField, lableConstr);
        msgPane.add(paramField);
        
        boolean isValid = false;
        responses[0] = "Set Precision"; responses[1] = "Cancel";
        while (!isValid) {
            String title = "Custom Output Precision";
            
            selectedButton = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), msgPane, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.INFORMATION_MESSAGE, null, responses, responses[0]);
            
            if (selectedButton == 1) {// if click Cancel, 
                isValid=false;
                return;
            }
            boolean canStart = false;
            
            // The parameter field is checked first; while it is invalid, the data field is not
            // re-marked in that round.
            if (!UtilsLeo.isIntegerString(paramField.getText().trim())){
               Handler.instance().setSpecialBorder(paramField, false);
               isValid = false;
            } else {
               Handler.instance().setSpecialBorder(paramField, true);
               canStart = true;
            }
            if (!canStart) 
               continue;       
            else canStart = false;
            if (!UtilsLeo.isIntegerString(dataField.getText().trim())){
               Handler.instance().setSpecialBorder(dataField, false);
               isValid = false;
            }
            else {
               Handler.instance().setSpecialBorder(dataField, true);
               isValid = true;
            }
        }  
        // Each text is parsed as a double and truncated to int, e.g. "3" gives 3.
        m_signData = (int)UtilsLeo.stringToDouble(dataField.getText().trim()); 
        m_signParam = (int)UtilsLeo.stringToDouble(paramField.getText().trim());        
    }

    
    /**
     * Returns false if no file is chosen or writing fails; errors are logged, not thrown.
     * Precision is asked after the file choice, and the full text is built before the file is
     * opened and overwritten.
     */
    public boolean writeData() {
        boolean isSucceed = false;
        File curFile = chooseOutputFile();
        if (curFile == null) {
            return isSucceed;  // if has not chosen file;
        }
        askPrecision();
        
        String data = buildOutput();    
        FileWriter outputStream=null;         
        try {
            outputStream = new FileWriter(curFile.getPath(), false);
            outputStream.write(data, 0, data.length());
            outputStream.flush();
            outputStream.close();
            isSucceed = true;
       }
        catch (FileNotFoundException ex) { 
            logger.error("Thrown NOtFoundException Exception", ex);
        }
        catch (SecurityException ex) { 
            logger.error("Security Exception", ex);
        } catch (IOException ex) {
            logger.error("Other Exception",ex);
        } finally {
            FileWriterBase.closeWriter(outputStream);
        }
        return isSucceed;
    }

    /**************************** private methods********************/
    
    private void writeHeader(StringBuffer strB)
    {
        // Every header line starts with '#'. This first one carries the vendor name that the
        // reader's isValidHeader requires, and the reader counts the rest to advance its state.
        strB.append("#  TFCompanion software ver.");
        strB.append("3.1");
        strB.append(", Semiconsoft, Inc. http://www.vendor.example");
        strB.append(m_separator);
        strB.append("#  File Created by: " );
        strB.append(System.getProperty("user.name"));
        strB.append(". Date:  ");
        strB.append((new Date()).toLocaleString());
        strB.append(m_separator);
        strB.append("#  Measured and Calculated data is displayed below");
        strB.append(m_separator);
        strB.append("#  The data is sorted by measured value types, e.g. Delta,Psi, Reflectance");
        strB.append(m_separator);
        strB.append("#  Each row corresponds to one measurement point. There are four columns: ");
        strB.append(m_separator);
        strB.append("# Wavelength[nm],Angle[deg],Measured Value, Calculated Value ");
        strB.append(m_separator);
        strB.append("# Calculation results: calculated filmstack parameters are listed at the bottom");
        strB.append(m_separator);
        strB.append(m_separator);
        
        return;
    }

    private String spaces(int width){
        char[] strs = new char[width];
        for (int loopv=0; loopv<width; loopv++){
           strs[loopv]  = ' ';
        }
        return new String(strs);
    }
    
    /**
     * The third column reads "Measured <label>", e.g. "Measured Psi" padded to 25 characters, and
     * the reader takes the label from its second word. The "Wavelength" text is how the reader
     * spots a new spectrum.
     */
    private void writeSpectrumHeader(StringBuffer strB, String label){
        strB.append(m_separator);
        strB.append("Wavelength[nm]");
        strB.append(separator);
        strB.append(spaces(columnWidths[0] - "Wavelength[nm]".length()));
        strB.append("Angle[deg]");
        strB.append(separator);
        strB.append(spaces(columnWidths[1] - "Angle[deg]".length()));
        strB.append("Measured ");
        strB.append(label);
        strB.append(separator);
        strB.append(spaces(columnWidths[2] - "Measured ".length() - label.length()));
        strB.append("Calculated ");
        strB.append(label);
        strB.append(separator);
        strB.append(spaces(columnWidths[3] - "Calculated ".length() - label.length()));
        strB.append(m_separator);
    }
    
    /**
     * Writes one row per measured point: wavelength in nm, angle in degrees, then the measured and
     * matching calculated value, both formatted with m_signData.
     */
    private void writeSpectrumRows(ArrayList mAvg, ArrayList fAvg, StringBuffer strB) {
        int size = mAvg.size();
        for (int valueIndex = 0; valueIndex < size; valueIndex++) {
            // build a row
            ElliPt pt = (ElliPt)mAvg.get(valueIndex);
            String str = pt.getWavelength().getDisplayValue(Wavelength.NM);
            strB.append(str); 
            strB.append(separator);        
            strB.append(spaces(columnWidths[0] - str.length()));
            str = pt.getAngle().getDisplayValue(Angle.DEGREE);
            strB.append(str);
            strB.append(separator);        
            strB.append(spaces(columnWidths[1] - str.length()));

            str = pt.getDisplayString(m_signData);
            strB.append(str);
            strB.append(separator);
            strB.append(spaces(columnWidths[2] - str.length()));
            
            str = ((ElliPt)fAvg.get(valueIndex)).getDisplayString(m_signData);
            strB.append(str);
            strB.append(separator);
            strB.append(spaces(columnWidths[3] - str.length()));
            strB.append(m_separator);
       }
       return;        
    }
    
    /**
     * The reader finds the film stack line by the word "Filmstack" and takes everything after its
     * colon as the script. The comment lines move the reader into the parameter-table state, and
     * it skips the column header line.
     */
    private void writeParameterHeader(StringBuffer strB)
    {
        strB.append(m_separator);
        strB.append("Measured Filmstack: ");
        strB.append(filmstackText);
        strB.append(m_separator);
        strB.append("# Following are the values and Confidence intervals of calculated");
        strB.append(" and/or displayed parameters");
        strB.append(m_separator);
        strB.append("# The data is displayed in four columns");
        strB.append(m_separator);
        strB.append("# Parameter Name: Parameter Value: Confidence Interval: Calculated");
        strB.append(m_separator);
        strB.append("Parameter Name");
        strB.append(separator);
        strB.append(spaces(columnWidths[0] - "Parameter Name".length()));
        strB.append("Parameter Value");
        strB.append(separator);
        strB.append(spaces(columnWidths[0] - "Parameter Value".length()));
        strB.append("+-CI");
        strB.append(separator);
        strB.append(spaces(columnWidths[0] - "+-CI".length()));
        strB.append("Parameter type");
        strB.append(m_separator);
        return;
    }
  
    /**
     * setSignDigit changes the caller's Parameter objects themselves, so the precision stays on
     * them after the export. "Calculated Directly" holds the word the reader tests to restore the
     * calculated flag.
     */
    private void writeParameters(StringBuffer strB) {
        writeParameterHeader(strB);
        strB.append(m_separator);

        Iterator iter = parameters.iterator();
        while (iter.hasNext()){
            Parameter param = (Parameter)iter.next();
            String str = param.getName();
            strB.append(str); 
            strB.append(separator);        
            strB.append(spaces(columnWidths[0] - str.length()));
            if (m_signParam >= 0){
                param.setSignDigit(m_signParam);
            }
            str = param.getDisplayValue();
            strB.append(str);
            strB.append(separator);
            strB.append(spaces(columnWidths[1] - str.length()));
            
            str = param.getDisplayCI();
            strB.append(str);
            strB.append(separator);
            strB.append(spaces(columnWidths[1] - str.length()));
            
            if (param.isCalculate()){
                strB.append("Calculated Directly");            
            } else {
                strB.append("Displayed");                            
            }
            strB.append(spaces(columnWidths[1] - str.length()));
            strB.append(m_separator);
        }
        strB.append(m_separator);
        // Example: a chi square of 0.0144 is stored and printed as 0.12, and the reader squares it
        // back to 0.0144.
        strB.append("GOF(ChiSq)= ");
        strB.append(UtilsLeo.trimDoubleToString(chiSquare, 2));
        strB.append(m_separator);
   }
}
