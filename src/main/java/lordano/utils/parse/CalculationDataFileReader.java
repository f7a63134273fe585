/*
 * Reads a calculation-results text file back in and stores its contents as a results set in the
 * current cache. readData runs the steps in order: readFile picks the file, checks its first line
 * and walks the rest with the lineState counter, handing lines to the parse methods. Those methods
 * fill the shared fields entryMap, entryCollection, filmstack, parameters and chiSquare.
 * buildResultsSet then turns that state into spectra. The counter relies on the section order that
 * CalculationDataFileWriter produces.
 */
package lordano.utils.parse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CalculationDataFileReader extends CalculationDataExportImport 
{
    private static Category logger = Category.getInstance("lordano.utils.parse.CalculationDataFileReader");
    
    /**
     * Position in the file: -1 before the first comment, 0 in the header, 2 in a spectrum block, 3
     * and 4 after the film stack line, 5 at the parameter column header, 6 in parameter rows and 7
     * after the GOF line.
     */
    private int lineState = -1;
    private String currentLabel;
    /**
     * Index of currentLabel in ElliPt.Label, the table the writer indexes with a point's unit;
     * every point of the block gets it.
     */
    private int labelIndex;
    
    private int wavelengthType;
    private FilmStack filmstack;
    private List parameters;
    private double chiSquare;
    private String fileName;

    public CalculationDataFileReader()
    {
        super();
        entryMap = new HashMap();
        entryCollection = new ArrayList();
        wavelengthType = Wavelength.NM;
        parameters = new ArrayList();
        
    }
    
    public String getName()
    {
        return fileName;
    }
    
    /**
     * For each label, in file order, builds one measured spectrum. Calculated points of all labels
     * are joined into one list. Any exception is logged and rethrown as FileReadException.
     */
    private void buildResultsSet()
    {
        ElliSpectrum[] spectrums = null;
        try {
            List mfavg = new ArrayList(); // stores the calculated points
            Iterator it = entryCollection.iterator();
            while (it.hasNext()){
                String lbl = (String)it.next();
                List spectrum = (List)entryMap.get(lbl+"_mes");            
                mfavg.addAll((List)entryMap.get(lbl+"_calc"));
                
                String allAttr = "Wavelength";
                String selectAttr = "Angle";
                ParameterInter pMinP = new Angle(Angle.DEGREE, 0.0);
                // If the first two points share a wavelength, as (500 nm, 70°) and (500 nm, 75°)
                // do, the spectrum runs over angle at 500 nm. Otherwise, as for (500 nm, 70°) and
                // (510 nm, 70°), it runs over wavelength at 70°. A one-point block counts as a
                // wavelength spectrum.
                if (spectrum.size() > 1) {
                    ElliPt firPt = (ElliPt)spectrum.get(0);
                    ElliPt secPt = (ElliPt)spectrum.get(1);
                    if (firPt.getWavelength().equals(secPt.getWavelength())) {
                        allAttr = selectAttr;
                        selectAttr = "Wavelength";
                        pMinP = firPt.getWavelength();
                    } else
                        pMinP = firPt.getAngle();
                } else {
                    pMinP = ((ElliPt)spectrum.get(0)).getAngle();
                }
                ElliSpectrum deConstructedSpectrum = new ElliSpectrum(spectrum, lbl, allAttr, 
                      selectAttr, pMinP);
                deConstructedSpectrum.setID("mes");
                Vector selected = new Vector(1);
                selected.add(lbl);
                deConstructedSpectrum.setSelectParam(selected);
                       
                spectrums = (ElliSpectrum[])ArrayUtils.add(spectrums, deConstructedSpectrum);
                // The file name becomes the spectrum name, which the writer later proposes as its
                // output name.
                deConstructedSpectrum.getAttributes().setValue(fileName, ElliSpectrum.SpecAttribution.SPECTRUM_NAME);
            }
            Cache cache = CacheMgr.instance().getCurrentCache();
            Cache.ResultsSet resultsSet = new Cache.ResultsSet(spectrums, mfavg, filmstack, null, null, chiSquare);
            resultsSet.setParameters(parameters);
            cache.addCacheRecord(Cache.CALCULATION, fileName, resultsSet);
        }
        catch (Throwable e)
        {
            logger.error("Problwem constructing Results Set from the data", e);
            throw new FileReadException("CalculationDataFileReader:constructResultSet - problem reconstructing the data", e.getMessage());
        }
        return; 
    }
    
    /**
     * The first line must be non-blank and contain both '#' and the vendor name that the writer
     * puts there.
     */
    private boolean isValidHeader(String line)
    {
        return StringUtils.isNotBlank(line) && (line.indexOf('#') != -1)
                && (line.indexOf("Semiconsoft") != -1);
    }
    
    private void parseGof(String line)
    {
        // Example: "GOF(ChiSq)= 0.12" yields 0.0144; a line without '=' leaves chiSquare
        // unchanged.
        String[] tokens = StringUtils.split(line, '=');
        if (tokens != null && tokens.length >= 2){
            // the writer puts the square root of chi square (the MSE) on the GOF line
            chiSquare = Math.pow(UtilsLeo.stringToDouble(tokens[1]), 2);
        }
    }
    
    /**
     * Only rows that split into exactly four tokens are used. A fourth token containing
     * "Calculated" sets the calculated flag. The values are also copied onto the film stack
     * parameter of the same name, so filmstack must already be set by the earlier Filmstack line.
     */
    private void parseParameter(String line)
    {
        String[] tokens = null;
        if (m_delimiterType == CSV)
            tokens = StringUtils.split(line, ',');
        else 
            tokens = StringUtils.split(line);
        if (tokens != null && tokens.length == 4){
            Parameter param = new Parameter(tokens[0]);
            param.setValue(UtilsLeo.stringToDouble(tokens[1]));
            param.setConfLimit(UtilsLeo.stringToDouble(tokens[2]));
            if (tokens[3].indexOf("Calculated") != -1){
                param.setCalculate(true);
            }
            param.setDisplayed(true);
            parameters.add(param);
            Parameter curParam = filmstack.getParameterByName(tokens[0], true);
            if (curParam != null){
                curParam.setValue(param.getValue());
                curParam.setConfLimit(param.getConfLimit());
                curParam.setCalculate(param.isCalculate());
                curParam.setDisplayed(param.isDisplayed());
            }
        }
    }
    
    private void parseFilmstack(String line)
    {
        String fsStr = line.substring(line.indexOf(':')+1).trim();
        filmstack = new FilmstackScriptParser().createFilmstack(fsStr);       
    }

    /**
     * CSV example: the third token "Measured Delta" gives "Delta". In space-separated files the
     * third token is just "Measured", so the fourth token, "Delta", is taken. The increment moves
     * the caller's state 1 straight on to 2, the data-row state.
     */
    private void parseHeaderLine(String line)
    {
        String[] tokens = null;
        if (m_delimiterType == CSV)
            tokens = StringUtils.split(line, ',');
        else 
            tokens = StringUtils.split(line);
        String[] title = StringUtils.split(tokens[2]);
        currentLabel = (title.length > 1 ? title[1] : tokens[3]).trim();
        labelIndex = UtilsLeo.containString(ElliPt.Label, currentLabel);
        lineState++; 
    }
    
    /**
     * Each row gives a measured and a calculated point at the same angle and wavelength; rows with
     * fewer than four tokens are skipped. For labels in REFLTRANS_SPECTRA_TYPE both values become
     * their square roots, e.g. 0.25 gives 0.5.
     */
    private void parseDataLine(String line)
    {
        String[] tokens = null;
        if (m_delimiterType == CSV)
            tokens = StringUtils.split(line, ',');
        else 
            tokens = StringUtils.split(line);
        if (tokens.length >= 4){
            double nm = UtilsLeo.stringToDouble(tokens[0]);
            double angle = UtilsLeo.stringToDouble(tokens[1]);
            double measured = UtilsLeo.stringToDouble(tokens[2]);
            double calculated = UtilsLeo.stringToDouble(tokens[3]);
            if (UtilsLeo.containString(ElliDerivConstants.REFLTRANS_SPECTRA_TYPE, currentLabel) >= 0){
                measured = Math.sqrt(measured);
                calculated = Math.sqrt(calculated);
            }
            ElliPt mPt = new ElliPt(measured, labelIndex,
                    new Angle(Angle.DEGREE, angle),
                    new Wavelength(wavelengthType, nm));
            ElliPt cPt = new ElliPt(calculated, labelIndex,
                    new Angle(Angle.DEGREE, angle),
                    new Wavelength(wavelengthType, nm));
            List mPts = (List)entryMap.get(currentLabel+"_mes");
            List cPts = (List)entryMap.get(currentLabel+"_calc");
            // Both lists are created together, so checking one is enough. A new label is appended
            // to entryCollection, which fixes the spectrum order.
            if (mPts == null){
                mPts = new ArrayList();
                cPts = new ArrayList();
                entryMap.put(currentLabel+"_mes", mPts);
                entryMap.put(currentLabel+"_calc", cPts);
                entryCollection.add(currentLabel);
            }
            mPts.add(mPt);
            cPts.add(cPt);   
        }        
    }

    /**
     * Returns false only when no file is chosen. Read and parse errors are logged and rethrown as
     * FileReadException, and the reader is closed in every case.
     */
    private boolean readFile() throws FileReadException  
    {
        boolean ret = false;
        File curFile = chooseDataFile();
        if (curFile != null){
            String name = curFile.getName();
            if (name.endsWith("csv") || name.endsWith("CSV")){
                m_delimiterType = CSV;
            }
            else{
                m_delimiterType = SPACE_SEPARATED;  
            }
            fileName = name;
            
            BufferedReader br = null;
            try 
            {
                br = new LineNumberReader(new FileReader(curFile));
                String line = br.readLine();
                if (!isValidHeader(line)){
                    throw new FileReadException("FileReaderException", "Invalid data file format");
                }
                line = null;
                while ((line = br.readLine()) != null){
                    if (StringUtils.isBlank(line))
                        continue;
                    
                    // Each comment line advances lineState except in states 0 and 4, so the header
                    // comments stop at 0 and the comments above the parameter table stop at 4.
                    if (line.indexOf('#') != -1){ // skipping all commented lines
                        if ((lineState != 0) && (lineState != 4)){
                            lineState++;
                        }                        
                        continue;
                    }
                    // This check runs before the data-row check, so a column header in state 2
                    // starts the next spectrum instead of being read as data.
                    if ((lineState == 0 || lineState == 2) && (line.indexOf("Wavelength") != -1)){
                        lineState = 1;
                        parseHeaderLine(line);
                        continue;
                    }
                    if ((lineState == 2) && (line.indexOf("Filmstack") != -1)){
                        lineState = 3;
                        parseFilmstack(line);
                        continue;
                    }
                    if ((lineState == 1) || (lineState == 2)){
                        if (lineState == 1){
                            lineState = 2;
                        }
                        parseDataLine(line);
                        continue;
                    }
                    // Checked before parameter rows, so the GOF line is never parsed as a
                    // parameter.
                    if ((lineState == 6) && (line.indexOf("GOF") != -1)){
                        lineState = 7;
                        parseGof(line);
                        continue;
                    }
                    if (lineState == 4){
                        lineState = 5;
                        continue;
                    }
                    if (((lineState == 5) || (lineState == 6))){
                        lineState = 6;
                        parseParameter(line);
                        continue;
                    }
                }    
                ret = true;
            }            
            catch(Throwable e)
            {
                logger.error("Problem reading file", e);
                throw new FileReadException("Problem reading file", e.getMessage());
            }
            finally{
                if (br != null){
                    try {
                        br.close();
                    }
                    catch(IOException e){
                        logger.error("Problem closing file input stream", e);
                    }
                }
            }
        }
        return ret;
    }
   
    
    /**
     * Starts in the "calc_results_dir" directory the writer remembers, else in user.dir/results,
     * and falls back to user.dir if that is missing. Cancelling gives null.
     */
    private File chooseDataFile() 
    {
        File revolvedPath = null;
        
        Cache cache = CacheMgr.instance().getCurrentCache();
        String fileDirName = (String)cache.getRecord(Cache.DIRECTORY, "calc_results_dir");
        if (fileDirName == null){
            fileDirName = System.getProperty("user.dir") + File.separator + "results";
        }
        File dir = new File(fileDirName);
        if (!dir.exists()){
            fileDirName = System.getProperty("user.dir");
        }
        revolvedPath = Handler.instance().getFile(fileDirName, 
                "Please select the file with calculation data", null);
        
        return revolvedPath;
    }

    /**
     * Returns the file name, or null when no file was chosen.
     */
    public String readData()throws FileReadException
    {
        if (!readFile())
            return null;
        buildResultsSet();
        return fileName;
    }

    public static void main(String[] args)
    {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        new CalculationDataFileReader().readData();
    
    }

}
