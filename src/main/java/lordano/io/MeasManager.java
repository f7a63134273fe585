/*
 * Loads an XML hardware descriptor from the init folder under the working directory, picks the
 * connected instrument, and builds the adapter that talks to it. All measurement and calibration
 * requests go through the cached instance, which shares the parsed document, adapter, calibrator
 * and a lazily built pixel-to-wavelength table among its methods. measureSpectrum and
 * doCalibration follow the same path: choose or check the calibrator, optionally tune integration
 * time, then measure raw pixel counts. measureSpectrum then samples those counts at evenly spaced
 * wavelengths and corrects them, while doCalibration adds a dark-current step and can save the
 * result. Both write the status monitor's fields directly, so setStatusMonitor must be called
 * before either of them.
 */
package lordano.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

/**
 * This is singleton class for managing measurements.
 * It acts as proxy for real drivers, adapters, etc.
 * Classes that need to perform measurements should
 * only access this class.
 * public AdapterIO getAdapter();
 * other public methods
 * Adapters for the connected hardware
 * are created by AdapterLoader class.
 */
public class MeasManager {

    private static Category logger = Category.getInstance("lordano.io.MeasManager");
    /**
     * Volatile so the unlocked first check in instance() sees a fully built manager once another
     * thread has published it.
     */
    private static volatile MeasManager sharedInstance = null;

    //options
    private static String hardwareFileName = "Hardware.xml"; 
    private int pixelOffset = 0;
    /**
     * Default 2048, replaced by num_pixels of the connected instrument when that text parses as an
     * int. It sets the length of the wavelength table and the count requested from the adapter.
     */
    private int pixelCount = 2048;
    
    // pixel to wavelength conversion coefficients 
    private static float [] defaultCoefficients= {188.46819f, 0.38227454f, -0.000022f};
   
    /**
     * Indexed by pixel and filled from the calibration polynomial. measureSpectrum runs
     * Arrays.binarySearch on it, which requires the values in ascending order.
     */
    private double [] wavelengths;
    /**
     * Polynomial terms, constant term first, taken from the instrument's wavelength_calibration
     * element or copied from the defaults.
     */
    private float [] coefficients;
    /**
     * Instrument element chosen by AdapterLoader.loadAdapter. It is read by loadPixelCount and
     * stays null until a selection is made.
     */
    private Element connectedElement;
    /**
     * Parsed hardware file. AdapterLoader reads it, and selectHardwareModel edits it and writes it
     * back to disk.
     */
    private Document document;
    AdapterLoader adapterLoader;
    /**
     * Set by createAdapter. It stays null when no adapter could be built, and instance() relies on
     * that to decide whether to cache the manager.
     */
    private AdapterIO adapter;
    /**
     * Replaced by checkCalibration according to the measurement parameter, so a reflectance and a
     * transmittance calibration are never held at the same time.
     */
    private Calibrator calibrator;
    /**
     * Static although it is set through an instance method, so every MeasManager object, cached or
     * not, writes to the same monitor.
     */
    static StatusMonitor statusMonitor;
      
    private MeasManager() {
       // Parsing the file, selecting the instrument and creating the adapter all happen here. A
       // false result means one of those steps failed, and the error dialog below is shown after
       // any dialog those steps showed themselves.
       boolean ret_v=loadHardwareFile();
       if(!ret_v) {
           sharedInstance=null;
           String str[]=new String[3];
           str[0]="Problem connecting to spectrometer or parsing XML resource file";
           str[1]= "Please check log for details";
           str[2]= "Measurement can not be performed";
           Handler.instance().popMessage(str,"Problem loading xml file","error");               
        }
    }   
    /*
     * This method finds and loads resource file.
     * The name of the file is specified in the options
     */
    private boolean loadHardwareFile() { 
        // Returns false after a dialog if the file is missing or cannot be parsed, and after only
        // a log entry on an I/O error. Otherwise it returns the result of adapter loading.
        boolean ret_v=true;       
        // build path to hardware file             
        String path = 
            System.getProperty("user.dir") + File.separator +
            "init" + File.separator + hardwareFileName;
        // The same path is rebuilt in saveConfiguration, so a hardware selection is written back
        // to the file that was read.
        File hardwareFile = new File(path);
        // check that file exists
        if(!hardwareFile.exists()){
            // inform user and exit
            String s[]=new String[4];                    
            s[0]="XML resource file is not found";
            s[1]="File "+ hardwareFileName + " should be located";
            s[2]="In the /init directory of your installation";
            s[3]="Please fix this problem and try again";
            Handler.instance().popMessage( s,
                "Problem locating XML file","error");                       
            ret_v = false;
            return ret_v; 
        } //if                    
        try {
            // The false argument turns off DTD validation, so only well-formedness is checked when
            // parsing.
            SAXBuilder builder = new SAXBuilder(false);
            logger.info("builder is created");
            InputStream inputStream = new FileInputStream(hardwareFile);
            // The finally block closes the stream even when build throws, and the exception still
            // reaches the catches below.
            try {
                document = builder.build(inputStream);
            } finally {
                inputStream.close();
            }
            logger.info("Hardware file is loaded");
        }catch(JDOMException e){
            logger.error("Problem building "+ hardwareFileName +" file", e);
            String[] msgArray = new String[3];
            msgArray[0] = "Problem parsing XML document " + hardwareFileName;                                
            msgArray[1] = e.getMessage();
            msgArray[2] = "Please correct the problem and try again";
            Handler.instance().popMessage(msgArray,"Problem parsing xml","error");               
            ret_v = false;
            return ret_v; 
        } catch (IOException e){
            logger.error("Problem loading "+ hardwareFileName +" file", e);
            ret_v = false;
            return ret_v; 
        }//try        
        // Runs only after document is set, because the loader reads the document root.
        return initAdapterLoader();
    }// loadHardwareFile
    /*
     * This method finds correct device driver 
     */
    private boolean initAdapterLoader(){                 
        // A new loader is made per manager, and its selectedElement is later read by
        // adjustIntegrationTime.
        adapterLoader= new AdapterLoader();
        return adapterLoader.loadAdapter();
    }//initAdapterLoader
    /**
     * Accessor for the singleton instance
     * @return the shared instance
     */
    public static MeasManager instance() {
        // The outer check skips locking once an instance is cached, and the inner check under the
        // lock stops two threads from both building and caching a manager. The lock is the Class
        // object, which is loaded into managerClass on first use.
        if (sharedInstance == null) {
           synchronized(managerClass == null ?
                    managerClass = loadClass("lordano.io.MeasManager") : managerClass) {
                if (sharedInstance == null) {
                    // Each construction reads the file and may show dialogs, so an uncached
                    // failure is retried with fresh dialogs on the next call.
                    MeasManager manager = new MeasManager();
                    // A manager whose hardware failed to load is not kept: the next call loads again.
                    if (manager.adapter == null) return manager;
                    sharedInstance = manager;
                }
            }
        }//if
        return sharedInstance;         
    }   
    /**
     * Setter to connect status monitor
     */
    public void setStatusMonitor(StatusMonitor statusMonitor) {
        // Assigning through this instance still sets the static field shared by every manager.
        this.statusMonitor = statusMonitor;
    }
    public AdapterIO getAdapter(){
        // Null when no adapter could be created for the selected instrument.
        return adapter;
    }
    /**
     * Instructs adapter to perform measurement
     * described by the measurement element
     * and converts the result to a spectrum.
     * @param measurement measurement element with spec and
     * mes_conditions (integration time, number of averages, etc)
     * @return ElliSpectrum - measured spectrum, null if calibration is missing
     */    
    public ElliSpectrum measureSpectrum(Element measurement){
        // Created before any check so that a user cancel or a conversion failure still returns an
        // object, empty or partly filled.
        ElliSpectrum spectrum=new ElliSpectrum();

         // Builds the wavelength table before the pixel lookup below needs it.
         ensureInitialized();               
 
        // check for calibration
        String measParam=measurement.getChild("spec" ).getChildTextTrim("measurement_param");                
        // The false flag selects measuring mode, in which a missing calibration aborts the
        // measurement and null is returned.
        boolean ret_v=this.checkCalibration(measParam, false);
        if(!ret_v)return null;
        // adjust integration time
        Element mesConditions= measurement.getChild("mes_conditions");
        // Only the exact text "true" turns on automatic adjustment.
        boolean int_auto= (mesConditions.getChildTextTrim("variable_integration").equals("true"))? true:false;
        if(int_auto){
            // if adjustment fails- prompt user
            ret_v=this.adjustIntegrationTime(mesConditions);
            if(!ret_v){
                String str[]=new String[3];
                str[0]="There was a problem adjusting integration time";
                str[1]="Measurement results may NOT be sufficiently accurate";
                str[2]="Do you want to proceed with measurement anyway ?";
                String options[]={"Continue","Cancel"};
                // Option 0 is Continue. Any other result resets the monitor and returns the
                // still-empty spectrum.
                int selected=Handler.instance().popOptionDialog(str,"Signal level problem","warning", options,options[0]);                    
                if(selected!=0){
                    statusMonitor.holding=false;
                    statusMonitor.animating=false;
                    return spectrum; //user canceled
                }
            }// if
        }// if
           
        
            // ask station to interrupt and pause in status of waiting
           statusMonitor.animating=false;
           // holding stays true for the whole acquisition and is cleared again after conversion,
           // whether it succeeded or failed.
           statusMonitor.holding=true;
           statusMonitor.state="Measuring data";

        
        //perform measurement
        float []data=this.measureWithConditions(mesConditions);
       
        Element specMeasurement= measurement.getChild("spec");
        Element varElement=specMeasurement.getChild("variable");
        
        
        // convert to wavelength and intensity
        try{
            String s=mesConditions.getChildTextTrim("integration_time");
            String integrationTime=s;
            s=mesConditions.getChildTextTrim("pixel_group");
            String pixelGroup=s;            
            // The time is passed to the calibrator. After automatic adjustment the text is an
            // integer string, so it parses here.
            int time=Integer.parseInt(integrationTime);
            // A pixel_group that is not an integer also sends control to the catch below, skipping
            // conversion.
            int groups=Integer.parseInt(pixelGroup);

             String min=varElement.getChildTextTrim("min");
             String max=varElement.getChildTextTrim("max");
             String nu=varElement.getChildTextTrim("points");

            double minD=UtilsLeo.stringToDouble(min);
            double maxD=UtilsLeo.stringToDouble(max);
            double numD=UtilsLeo.stringToDouble(nu);

            // The point count is truncated, so "5.0" gives 5 targets.
            int points=(int)numD;
            // This spaces the target points evenly, including both ends. For example, min 400, max
            // 800 and 5 points give an increment of 100 and targets 400, 500, 600, 700 and 800.
            // With 1 point the increment is zero and the single target is min.
            double increment=(points>1)?(maxD-minD)/(double)(points-1):0.0;
            
            double [] targetWl=new double[points];
            float counts[]=new float[points];
            int [] indexes=new int[points];
            int index;

            
            for(int i=0; i<points; i++){

                targetWl[i]=minD+increment*(double)i;
               
                //find index of pixel  for the wavelength
                index = Arrays.binarySearch(wavelengths, targetWl[i]); 
                if (index < 0) index = -(index + 1);
                
                // Pixel indexes are kept so that repeat measurements reuse the same pixels without
                // searching again.
                indexes[i]=index;                

                counts[i]=data[index];                              
            }
            // The calibrator turns the sampled raw counts into corrected values at the target
            // wavelengths, using the integration time.
            double []corrected= calibrator.getCorrectedData(targetWl,counts, time);

            // With a repeat count of 1 a single row is stored. With 3, row 0 comes from the first
            // measurement and rows 1 and 2 from two further measure() calls.
            int repeatMeasurement=Integer.parseInt(measurement.getChild("mes_conditions" ).getChildTextTrim("repeat_measurement"));
            if(repeatMeasurement==1)spectrum.setMeasurementToSpec(targetWl,corrected,measurement.getChild("spec"));
            else{
                double [] repeatCorrected;
                double [][] multiData=new double[repeatMeasurement][points];
                multiData[0]=new double[points];
                System.arraycopy(corrected, 0, multiData[0], 0, points);


                    for(int k=1; k<repeatMeasurement; k++){
                        statusMonitor.state="Measuring data "+ String.valueOf(k+1);
                        // measure() does not pass conditions again, so the repeats rely on the
                        // conditions set by the first measureWithConditions call.
                        data=measure();
                        for(int i=0; i<points; i++){
                           // The counts buffer is reused for each repeat, and the corrected values
                           // are copied into that repeat's own row.
                           counts[i]=data[indexes[i]];
                        }

                        repeatCorrected=calibrator.getCorrectedData(targetWl,counts, time);

                       System.arraycopy(repeatCorrected, 0, multiData[k], 0, points);
                    }//for
                spectrum.setRepeatMeasurementToSpec(targetWl, multiData, measurement.getChild("spec"));
            } // else
            
        }catch(Exception e){
            // Any failure, such as bad numbers or a missing element, is logged and the spectrum is
            // returned as far as it was filled.
            statusMonitor.holding=false;
            logger.error("Problem measuring or converting the data",e);
        }// catch

            statusMonitor.holding=false;
            // Reached on both the success and failure paths, so the monitor always leaves the
            // measuring state.
            statusMonitor.state="Measurement completed";

        return spectrum;           
    }//measureSpectrum
    /**
     * Method attempts to adjust the integration time to use 
     * maximum (85 - 98 %) of A/D range 
     * minimum integration time is read from hardware
     * desecriptor file
     */
    private boolean adjustIntegrationTime(Element mesParam){
        // Returns true when the peak settles between 85 and 98 percent of max_intensity, or when
        // time runs out with at least 20 percent. The recipe's number_averages is restored before
        // any return that follows a measurement.
        boolean ret_v=true;
        statusMonitor.animating=true;
        statusMonitor.state="Adjusting signal... preparing data";

        // max_intensity is the full-scale detector count, and min_time is the lowest allowed
        // integration time, both read from the selected instrument element.
        String maxInten=adapterLoader.selectedElement.getChildTextTrim("max_intensity");
        int max_k=0, min_k; 
        String min=adapterLoader.selectedElement.getChildTextTrim("min_time");
        double tempD;
        try{
            // A missing or unparsable min_time falls back to 3, and the value is truncated to an
            // int.
            min_k=(min==null)?3:(int)Double.parseDouble(min);
        }catch(NumberFormatException e){min_k=3;}

        try{
            tempD=Double.parseDouble(maxInten);
            max_k=(int)tempD;
            logger.info("ADC maximum= "+ max_k);
        }catch(NumberFormatException e){
            logger.error("Problem parsing max signal",e);
            // The user is asked to type the maximum. The method gives up only if that input does
            // not parse either.
            ret_v=true; // try to recover, input max signal
            max_k=0;
            String str[]=new String[3];
            str[0]="Problem parsing hardware descriptor file";
            str[1]="Cannot determine maximum allowable signal";
            str[2]="Please check input number manually, e.g. 4096 for 12 bit ADC, etc.";
            String inputS=Handler.instance().popInputDialog(str,"Input Maximum signal","info");
            try{
                tempD=Double.parseDouble(inputS);
                max_k=(int)tempD;
                ret_v=true;
            }catch(NumberFormatException e1){
                logger.error("Problem with the input data",e1);
                ret_v=false;
                String str1[]=new String[3];
                str1[0]="There was a problem with the input data";
                str1[1]=inputS + " is not a valid integer";
                str1[2]="intensity adjustment is aborted";
                Handler.instance().popMessage( str1,"Problem with input","warning");
             }//catch
        }//catch
        // Stops before any measurement when no usable maximum is known.
        if(!ret_v){
            statusMonitor.animating=false;
            return ret_v;
        }


        logger.info("Getting integration time, etc.");
        String integrationTime=mesParam.getChildTextTrim("integration_time"); 
        logger.info(integrationTime);
        String max_int_time=mesParam.getChildTextTrim("max_integration_time"); 
        logger.info(max_int_time);
        String numberAverages= mesParam.getChildTextTrim("number_averages"); 
        logger.info(numberAverages);
        // Averaging is forced to 1 while adjusting. The original text is restored on the failure
        // return and after the loop, so the recipe keeps its own value.
        mesParam.getChild("number_averages").setText("1");

        int max_int, int_k;
        try{
            // Values are truncated, so "12.7" becomes 12.
            int_k=(int)Double.parseDouble(integrationTime);
            max_int=(int)Double.parseDouble(max_int_time);
        }catch(NumberFormatException e){
            String str1[]=new String[3];
            str1[0]="Problem with the measurement recipe data";
            str1[1]="Integration time or/and maximum integration are invalid";
            str1[2]="Can NOT adjust the signal... aborting"; 
            Handler.instance().popMessage( str1,"Aborting signal adjustment..","warning");
            statusMonitor.animating=false;
            mesParam.getChild("number_averages").setText(numberAverages);

            return false;
        }// catch
        // The monitor's delay tracks the integration time being tried.
        statusMonitor.delay=int_k;
        // Starting below the window makes the loop condition true, so at least one measurement is
        // made.
        float signal=0.2f; // start assuming that its too small
        boolean notCompleted=true; 
        
        logger.info("Preparing to measure");

        // Repeats until the peak ratio lands in the 0.85 to 0.98 window, or a branch below clears
        // notCompleted at an integration limit.
        while(signal>0.98f || signal<0.85f){
            if(!notCompleted)break; // no more increments possible

            statusMonitor.state="Adjusting signal... measuring";
            logger.info(statusMonitor.state);
             float [] spectrum=measureWithConditions(mesParam);
             int number=spectrum.length;
             float max=spectrum[0];
             for(int i=1; i<number; i++){
                if(spectrum[i]>max)max=spectrum[i];
             }
            logger.info("max signal= " + max);
            // The ratio is peak over full scale. For example, a peak of 3500 with max_k 4096 gives
            // 0.854, which is inside the window and ends the loop.
            signal=max/max_k;

            statusMonitor.detail= "Signal level: " + String.valueOf(signal*100.f) + " %";
            logger.info(statusMonitor.detail);
            if(signal<0.85){ // signal is too low
                 // if max_int  then stop 
                if(int_k>=max_int){
                     notCompleted=false;
                     ret_v= (signal>=0.2) ? true: false;
                     if(!ret_v){
                         String str[]=new String[6];
                         str[0]=statusMonitor.detail;                     
                         str[1]="At maximum integration time: "+ int_k + " ms";
                         str[2]="Current measurement may be NOT sufficiently accurate";
                         str[3]="You may want to increase light intensity or increase maximum integration time"; 
                         str[4]="(in current recipe) and repeat the measurement another time";
                         str[5]="Please notice that intensity change may require recalibration";
                         Handler.instance().popMessage(str,"Low intensity","warning");
                      }// if
                }else{
                    // scale integration time towards 95 % of the range
                    int_k=Math.max(int_k+1,(int)(int_k*0.95f/signal));
                    // The cap means the next pass measures at the maximum time and, if still low,
                    // ends through the time-limit branch.
                    if(int_k>max_int){
                        int_k=max_int;
                    }
                }
            }else if(signal>0.98f){ // signal too high
                    // Already at or below the minimum with a saturated peak means nothing more can
                    // be done, so the loop stops with false.
                    if(int_k<=min_k){
                        ret_v=false;
                        notCompleted=false;
                        String str[]=new String[5];
                        str[0]=statusMonitor.detail + "... detector saturated";
                        str[1]="For minimum integration time= "+ int_k + " msec";
                        str[2]="You may want to reduce light intensity and ";
                        str[3]="Repeat measurement another time";
                        str[4]="Please notice that intensity change may require recalibration";
                        Handler.instance().popMessage(str,"Detector saturated","warning");
                    }else{
                        // signal too high- halve integration time
                        int_k=int_k/2;
                        if(int_k<=min_k)int_k=min_k;
                    }
             }// else if
             // Writing the time back means the next loop measurement, and the caller's later
             // measurement, use it.
             mesParam.getChild("integration_time").setText(String.valueOf(int_k));
             statusMonitor.delay=int_k;
            }//while
        logger.info("while loop completedret_v= "+ret_v);
        logger.info("Integration time = "+ int_k + " signal level= " + statusMonitor.detail);
        mesParam.getChild("number_averages").setText(numberAverages);        
        statusMonitor.animating=false;

        return ret_v;         
    }//adjustIntegrationTime  
    /**
     * Checks if calibration has been done and available
     * if calibration is required- returning false
     */
    private boolean checkCalibration(String measParam, boolean calibrationState){
        // calibrationState is false when called for a measurement and true when called for a
        // calibration. The result is false when the measurement must not proceed or the user
        // declined to recalibrate.
        String str[];
        boolean ret_v=true;
        // Reflectance names are matched ignoring case.
        if(measParam.equalsIgnoreCase("Reflectance") || measParam.equalsIgnoreCase("Rp") ||
                measParam.equalsIgnoreCase("Rs")) {
            // A reflectance calibrator already present is reused unchanged when measuring. When
            // calibrating and it already holds data, the user chooses between keeping it (false is
            // returned) and a fresh calibrator.
            if(calibrator!=null && (calibrator instanceof CalibrationReflectance)){
                if(calibrationState){
                       if(calibrator.hasCalibration()){
                           str=new String[2];
                            str[0]="Existing reflectnace calibration data found";
                            str[1]="Do you want to repeat calibration anyway";
                            String options[]={"Calibrate","Cancel"};
                            int selected=Handler.instance().popOptionDialog(str,"Calibration","warning", options,options[0]);
                            if(selected !=0)ret_v=false;
                            else calibrator=new CalibrationReflectance(false); // create new object, gen. calibr
                          }
                    } // if calibration state
             }else {//set buffer calibration
                // Any other calibrator, or none, is replaced. The constructor flag follows the
                // mode: true when measuring, false when calibrating.
                if(!calibrationState)calibrator=new CalibrationReflectance(true); // set buffer
                else calibrator=new CalibrationReflectance(false); // genereate calibration

                        // Only in measuring mode does missing calibration data abort the
                        // measurement.
                        if(!calibrationState  && (!calibrator.hasCalibration()) ){
                           str=new String[3];
                           str[0]="No Reflectance Calibration data found available";
                           str[1]="Please do the calibration and repeat the measurement";
                           str[2]="Measurement is aborted";
                           Handler.instance().popMessage(str,"NO calibration found","warning");
                          ret_v=false;
                        } // if   
          } //else
         }// if reflectance

         // T_LBL and TP_LBL are compared exactly, while TS_LBL ignores case. The branch mirrors
         // the reflectance branch with the transmittance calibrator.
         if(measParam.equals(ElliDerivConstants.T_LBL) || measParam.equals(ElliDerivConstants.TP_LBL)
                 || measParam.equalsIgnoreCase(ElliDerivConstants.TS_LBL)){ //transmittance
           if(calibrator!=null && (calibrator instanceof CalibrationTransmittance)){
                    if(calibrationState){
                        if(calibrator.hasCalibration()){
                             str=new String[2];
                             str[0]="Existing transmittance calibration data found";
                             str[1]="Do you want to repeat calibration anyway";
                             String options[]={"Calibrate","Cancel"};
                             int selected=Handler.instance().popOptionDialog(str,"Calibration","warning", options,options[0]);
                             if(selected !=0)ret_v=false;
                             else calibrator=new CalibrationTransmittance(false);
                        }
                    }// if calibration
            }else{// set buffer calibration
                        if(!calibrationState)calibrator=new CalibrationTransmittance(true);
                        else calibrator=new CalibrationTransmittance(false);

                        if(! calibrationState && (!calibrator.hasCalibration()) ) {
                        str=new String[3];
                        str[0]="No transmittance Calibration data found available";
                        str[1]="Please do the calibration and repeat the measurement";
                        str[2]="Measurement is aborted";
                        Handler.instance().popMessage( str,"NO calibration found","warning");                      

                        ret_v=false;
                        }//if
            } // else 
         }//if transmittance        
         // A parameter matching neither group returns true and keeps the current calibrator.
         return ret_v;
    }// checkCalibration
       
    /**
     * Expects a root with measurement/spec/measurement_param and measurement/mes_conditions.
     * Returns null if the calibration check or integration adjustment is cancelled. Otherwise it
     * returns the calibrator's data, which may be null or empty.
     */
    public List doCalibration(Document doc){
       
        List calibrationData = null;
        
        // Builds the wavelength table that setCalibration receives below.
        ensureInitialized();
        
          // check for calibration
        String measParam=doc.getRootElement().
        getChild("measurement").
        getChild("spec" ).
        getChildTextTrim("measurement_param");
        
              
        // The true flag selects calibration mode, which installs a fresh calibrator of the
        // matching type unless the user keeps existing data.
        boolean ret_v=this.checkCalibration(measParam, true);
        if(!ret_v)return null;

        // adjust integration time
        Element mesConditions= doc.getRootElement().
         getChild("measurement").getChild("mes_conditions");
        boolean int_auto= (mesConditions.getChildTextTrim("variable_integration").equals("true"))? true:false;
        if(int_auto){
            // if adjustment fails- prompt user
            ret_v=this.adjustIntegrationTime(mesConditions);
            if(!ret_v){
                String str[]=new String[3];
                str[0]="There was a problem adjusting integration time";
                str[1]="Measurement results may NOT be sufficiently accurate";
                str[2]="Do you want to proceed with measurement anyway ?";
                String options[]={"Continue","Cancel"};
                int selected=Handler.instance().popOptionDialog(str,
                        "Signal level problem","warning", options,options[0]);                    
                if(selected!=0){
                    statusMonitor.holding=false;
                    statusMonitor.animating=false;
                    return calibrationData; //user canceled
                }
            }// if
        }// if
           
        
            // Unlike measureSpectrum, animating is not cleared here. Only holding and the state
            // text change.
            statusMonitor.holding=true;
            statusMonitor.state="Measuring data";

        //perform measurement
          float []data=measureWithConditions(mesConditions);

        if(wavelengths==null) {
            computeWavelengths();
        } // if wavelengths

         // The whole pixel-indexed table is passed here, not sampled targets as in
         // measureSpectrum. The dark step runs only if this first step succeeds.
         if (calibrator.setCalibration(doc, data,wavelengths)) {

            String[] dialogMsg = new String[4];
            dialogMsg[0] = "First step of the calibration is completed";
            dialogMsg[1] = "Please block the light coming to detector";
            dialogMsg[2] = "Close this dialog only after instrument is ready";
            dialogMsg[3] = "For dark current measurement";
            Handler.instance().popMessage(dialogMsg,"Dark Current measurement", "info");
            // Runs once popMessage returns, which the message ties to the light being blocked.
            float [] dark = measureWithConditions(mesConditions);

            logger.info("Dard current measuremnt");
            boolean status =calibrator.setDarkCurrent(doc, dark);
            logger.info("Dard current set");
             if(status) {
                // Fetched only after both the reference and dark steps succeed, otherwise
                // calibrationData stays null.
                calibrationData=calibrator.getCalibrationData();

                logger.info("calibration data recieved");
                 if(calibrationData==null) {
                    logger.info("NO calibration data");
                 }else if(calibrationData.isEmpty() ) {
                     logger.info("Empty calibration data");
                 }
            } 
        } // if set calibration        

         // ask user if they want to use data
         if(calibrationData==null || calibrationData.isEmpty()) { // do nothing
         }else{
            String [] messages=new String[4];
            messages[0]="Calibration is completed";
            messages[1]="Do you want to save it to file?";
            messages[2]="If you choose NOT to save data-";
            messages[3]="It will NOT not available next time you start application";
           String[] rbuttons={"Save","Cancel"};              
           int value=Handler.instance().popOptionDialog(messages,"Saving Calibration","info",rbuttons,rbuttons[0]);

             // Option 0 is Save. A failed save shows no message here.
             if(value==0) { 
                  ret_v=this.calibrator.saveCalibration();
                  if(ret_v) {
                      String recommendation[]=new String[1];
                          recommendation[0] ="Calibration is saved successfully";
                        Handler.instance().popMessage(recommendation,"Calibration saved","info");
                 }
            }  // if save
         } // if
        // The data is returned whether or not it was saved to file.
        statusMonitor.holding=false;
        return calibrationData;

    }//doCalibration   
    
    /**
     * Instructs adapter to perform measurement
     * with the given measurement conditions.
     * @param mesCondition parameters of the measurement:
     * integration time, number of averages, etc
     * @return float[] - array of intenisty values
     */    
    private float [] measureWithConditions(Element mesCondition){      
        // Conditions must be set before measure so the adapter uses this recipe's time and
        // averages.
        adapter.setMesConditions(mesCondition);
        return adapter.measure(this.pixelCount);                    
    }//measureWithConditions
    /**
     * Instructs adapter to perform measurement
     * The use calls this method when configuration
     * has already been read and set.
     * @return float[] - array of intenisty values
     */ 
    public float [] measure(){                
        // Does not send conditions, so it measures with whatever the adapter last received.
        return adapter.measure(this.pixelCount);                    
    }//measure   
   public void setCalibrationCoeff(Element coefficients){
       // Builds the wavelength table on the first call. Later calls keep the existing table.
       if(wavelengths==null) computeWavelengths(); 
   } //setCalibrationCoeff

    
    public double [] getWavelengths(){
        ensureInitialized();        
        // Returns the field itself, so changes made by a caller affect later pixel lookups.
        return wavelengths;
    }
    
    /**
     * The result is always true. Coefficients are loaded before the wavelengths are computed, and
     * computeWavelengths calls loadCoefficients again, which does nothing once coefficients is
     * set.
     */
    private boolean ensureInitialized(){
        boolean ret_v=true;
        
        if(coefficients==null) loadCoefficients();              
        if(wavelengths==null) computeWavelengths();             
       
        return ret_v;
    }
    
    private boolean loadCoefficients(){
        // Returns false when the defaults had to be used. After the first success or fallback,
        // coefficients is non-null and later calls return true without reading anything.
        boolean ret_v=true; 
        
        if(coefficients==null) {        
            try {
                // The connected name is read again from the document, so a name written by
                // selectHardwareModel is picked up here.
                String connectedID =document.
                getRootElement().getChildTextTrim("connected");
                //connected instrument could be either reflectometer or ellipsometer
                Element connectedElement = adapterLoader.findInstrument(connectedID, "reflectometers");

                if(connectedElement==null) {
                     connectedElement = adapterLoader.findInstrument(connectedID, "ellipsometers");
                }
                Element coeffElement = connectedElement.getChild("wavelength_calibration");
                if(coeffElement!=null) {
                // Coefficients are taken in document order as the polynomial terms: the constant
                // term, then pixel, pixel squared, and so on.
                List clist = coeffElement.getChildren("coefficient");
                int size= clist.size();
                coefficients = new float [size];
                for(int i=0; i<size; i++) {
                    Element el=(Element)clist.get(i);
                    coefficients[i]=UtilsLeo.stringToFloat(el.getTextTrim());
                }//for                
            } else {
                ret_v=false;
                logger.error("Problem loading calibration coefficients- using defaults");
                int size=defaultCoefficients.length;
                coefficients= new float[size];
                // The defaults are copied so the static array is never shared with the field.
                System.arraycopy(defaultCoefficients, 0, coefficients, 0, size);
            }// else
            } catch(NumberFormatException e) {
                // A NumberFormatException from any coefficient text replaces every coefficient
                // with the defaults, including those already parsed.
                logger.error("Problem loading calibration coefficients- using defaults", e);
                ret_v=false;
                int size=defaultCoefficients.length;
                coefficients= new float[size];
                System.arraycopy(defaultCoefficients, 0, coefficients, 0, size);
                return ret_v;
            }          
        } // if null   
        return ret_v;
        
    }// loadCoefficients
 
    private void loadPixelCount(){
        if(connectedElement!=null){
            try{
                // Integer.parseInt(null) throws NumberFormatException, so a missing num_pixels,
                // like a bad value, keeps the previous count (2048 by default).
                pixelCount=Integer.parseInt(connectedElement.getChildTextTrim("num_pixels"));
            }catch (NumberFormatException e) {
                this.logger.error("Problem parsing pixel number",e); 
            }
        }//connected   
    }
    /** 
     * Calculates wavelengths array 
     * using polynomial of the pixel index
     */
    private void computeWavelengths(){
          // The pixel count is loaded first, so the table length matches the count later requested
          // from the adapter.
          this.loadPixelCount();
          this.wavelengths= new double[pixelCount];
          this.loadCoefficients();                
          // Only the first five terms are used, because the switch ignores any index above 4.
          int order=coefficients.length;

        // With the default coefficients, pixel 0 maps to 188.46819 and pixel 1000 to 188.46819 +
        // 382.27454 − 22 = 548.74273. The products are evaluated left to right starting from a
        // float coefficient, so powers of i are taken in float and cannot overflow int.
        for(int i=0; i<pixelCount; i++){
          for(int n=0; n<order; n++){
             switch(n) {
                 // Term 0 assigns rather than adds, which clears any value left from an earlier
                 // computation.
                 case 0: { wavelengths[i]=coefficients[0]; break;}
                 case 1: { wavelengths[i]+=coefficients[1]*i; break;}
                 case 2: { wavelengths[i]+=coefficients[2]*i*i; break;}
                 case 3: { wavelengths[i]+=coefficients[3]*i*i*i; break;}
                 case 4: { wavelengths[i]+=coefficients[4]*i*i*i*i; break;}
                default:
             }                   
          }//for n        
        }// for i    
    } // computeWavelengths   
    
    static public void main(String []args){
        // Sets up logging and a user profile, then starts only the monitor thread. No MeasManager
        // is created here.
        lordano.utils.Handler.instance().configureLog();
        ConfigurationManager.instance().loadUserProfile("Admin_hw");
        StatusMonitor animator = new StatusMonitor();
        Thread thread = new Thread(animator);
        thread.setName("monitor");
        animator.animating= true;
        thread.start();
    }
 
    /**
     * Inner class, so it reads the outer document and sets the outer adapter and connectedElement.
     */
    class AdapterLoader {
        /**
         * Instrument element chosen by loadAdapter. adjustIntegrationTime reads max_intensity and
         * min_time from it.
         */
        Element selectedElement;
        
        AdapterLoader(){            
        }// constructor
        /**
         * This method creates adapter by checking
         * connected devices, if hardware is not selected
         * prompts user to do it.
         */
        boolean loadAdapter(){
            // Capability 0 searches reflectometers, 1 searches ellipsometers, and 2 searches
            // reflectometers then ellipsometers. Any other value finds nothing. On a fault, each
            // Yes answer leads to a new selection and another attempt, until an instrument is
            // found or the user answers No.
            boolean ret_v=true;                
            // get the name of connected hardware
               // get the target element 
            Element connected = 
               document.getRootElement().getChild("connected");
            String faultMsg=null;
            
            int capabilityType=ConfigurationManager.instance().getCapabilityType();
            logger.info("capability_type= "+ capabilityType);
                        
                       
            if(connected!=null) { // if there is connected hardware field
                String name=connected.getTextTrim();
                if(name.equals("")){// connected tag is empty
                    faultMsg="Connected hardware is not defined";
                } else{ //connected tag is NOT empty
                   // look for matching element,
                   
                   selectedElement = null;

                    if(capabilityType==0){ // reflectometry only
                        selectedElement = findInstrument(name, "reflectometers");
                        logger.info("Connected element= "+ selectedElement);
                    }else if(capabilityType==1){// ellipsometry  only
                        selectedElement = findInstrument(name, "ellipsometers");
                    } else if(capabilityType==2){ // could be either reflectometry or ellipsometry
                        selectedElement = findInstrument(name, "reflectometers");
                        if(selectedElement==null){
                            selectedElement = findInstrument(name, "ellipsometers");
                        } //
                    }// if

                   if(selectedElement !=null) {
                        ret_v=createAdapter(selectedElement);
                        // Recorded even when adapter creation failed, so the pixel count and
                        // coefficients can still come from this instrument.
                        connectedElement=selectedElement;
                   } else faultMsg="Connected hardware is not defined";
                }//else   
            } else faultMsg="Connected hardware is not defined";
            if(faultMsg!=null) {
                String str[]=new String[3];
                str[0]="Problem selecting hardware:";
                str[1]=faultMsg;
                str[2]="Would you like to select hardware?";
                int selection=Handler.instance().popConfirmDialog(str,"Hardware selection","YES_NO",JOptionPane.WARNING_MESSAGE);
                if(selection==JOptionPane.YES_OPTION){
                    selectHardwareModel(capabilityType);
                    // The new selection has already been written into the document, so this pass
                    // reads it from the connected element.
                    ret_v=loadAdapter(); // recurse
                }else { ret_v=false;}
            }
            return ret_v;
        } // loadAdapter 
        
        /**
         * Builds the choice list for the capability. Type 2 lists reflectometer names first, then
         * ellipsometer names. The first entry is the default, and the choice is stored in the
         * connected element, which is created if missing, before the file is saved.
         */
        String selectHardwareModel(int capabilityType){
                String [] list=null;
                String str[];
                if(capabilityType==0) {
                   list=listInstrumentNames("reflectometers");
                } else if(capabilityType==1) {
                   list=listInstrumentNames("ellipsometers");
                }else if(capabilityType==2){
                    String [] reflist = listInstrumentNames("reflectometers");
                    String [] ellipslist = listInstrumentNames("ellipsometers");
                    if(reflist!=null && ellipslist!=null) {
                        list= new String[reflist.length+ellipslist.length];
                        System.arraycopy(reflist, 0, list, 0, reflist.length);
                        System.arraycopy(ellipslist, 0, list, reflist.length, ellipslist.length);
                    } else if( reflist!=null ){
                        list= new String[reflist.length];
                        System.arraycopy(reflist, 0, list, 0, reflist.length);
                     }else if(ellipslist!=null){
                        list= new String[ellipslist.length];
                        System.arraycopy(ellipslist, 0, list, 0, ellipslist.length);
                     }
                }// if  
                str=new String[5];
                str[0]="Please select hardware model from the following list";
                str[1]="Selected model should match the hardware that is currently";
                str[2]="Connected to the computer and used for measurement";
                str[3]="Your selection will be saved in the " + hardwareFileName;
                str[4]="And used for all the measurements";
                String selection=Handler.instance().popInputSelectDialog(str,"Hardware selection",list,list[0]);
            
                Element connected = 
                document.getRootElement().getChild("connected");
                if(connected==null) {
                   Element connectedE = new Element("connected").setText(selection);
                   document.getRootElement().addContent(connectedE);
                } else{ connected.setText(selection);} 
                  boolean ret_v=saveConfiguration();
                    if(ret_v){
                            str=new String[3];
                            str[0]="Selected model - "+ selection + " is saved successfully";
                            str[1]="To hardware configuration  file "+ hardwareFileName;
                            str[2]="It will be used by default in all future measurements";
                            Handler.instance().popMessage(str,"Saved successfully","info");
                    }else{
                            str=new String[3];
                            str[0]="There was a problem saving updated configuration";
                            str[1]="Please check log for details";
                            Handler.instance().popMessage(str,"Problem saving","warning");
                    }
            // loadAdapter ignores this value and reads the selection back from the document.
            return selection;
        }// selectHardwareModel
        
        boolean saveConfiguration(){
            boolean ret_v= true;
            // Same path as loadHardwareFile, so the saved file replaces the one that was read.
            String path = 
            System.getProperty("user.dir") + File.separator +
            "init" + File.separator + hardwareFileName;
            File hardwareFile = new File(path);
            try {
              // Two-space indentation with newlines. Text normalization collapses runs of
              // whitespace inside element text.
              XMLOutputter outputter = new XMLOutputter("  ", true);
              outputter.setTextNormalize(true);                    
              OutputStream out=new FileOutputStream(hardwareFile);
              try {
                  // The finally block closes the stream even when output fails, and that failure
                  // is logged as an IOException below.
                  outputter.output(document, out);
              } finally {
                  out.close();
              }
              }catch(FileNotFoundException e){
                logger.error("File location does not exist- this should never happen", e);
                ret_v=false;
              }catch(IOException e){
                    logger.error("Problem saving updated "+ hardwareFileName + " file", e);
                    ret_v=false;
              }
            return ret_v;
        }
        
        boolean createAdapter(Element selected){
             boolean ret_v = true;

                        // The field is assigned even when the factory returns null, which is how
                        // instance() detects failure.
                        adapter = AdaptersFactory.getFactory().getAdapter(selected);
                        if(adapter == null) {
                            ret_v = false;
                        }//if
             return ret_v;
        } // createAdapter 
        
        /**
         * Returns the name text of every instrument in the section, in document order, or null
         * when the section has no instruments.
         */
        String [] listInstrumentNames(String section){
            String [] list=null;
            Element instrument;
            List instruments = 
               document.getRootElement().getChild(section)
               .getChildren("instrument");
            
            if(instruments !=null && ! instruments.isEmpty()) {
                list= new String[instruments.size()];
                for(int i=0; i<instruments.size(); i++){

                    instrument=(Element)instruments.get(i);                                                             
                    list[i]=instrument.getChildTextTrim("name");
                }
            }// if not null
            return list;            
        }
            
        /**
         * Returns the first instrument whose trimmed name equals the given name exactly, or null
         * when none matches.
         */
        Element findInstrument(String name, String section){
            Element selected=null;
            Element instrument;
            List instruments = 
               document.getRootElement().getChild(section)
               .getChildren("instrument");
            
            if(instruments !=null && ! instruments.isEmpty()) {
                
                for(Iterator t=instruments.iterator(); t.hasNext();){

                    instrument=(Element)t.next();                                                             
                    if( instrument.getChildTextTrim("name").equals(name)){
                        selected=instrument;                                               
                        break;
                    }/// if          
                }//for in
            }// if not null
            return selected;            
        }//findInstrument 
        
    } // AdapterLoader inner class 
    
    /**
    * Loads a class by name, reporting a missing class
    * as NoClassDefFoundError.
    * @param className name of class to be loaded
    * @return Class that is loaded
    */
    static Class loadClass(String className) {
       try {
          // Turns the checked exception into an Error so the call can appear inside the
          // synchronized expression in instance() without a try block.
          return Class.forName(className);
       } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
       }// try
    } // loadClass
    /**
     * Lock object for instance(), filled on the first call to it.
     */
    static Class managerClass;
    

} //MeasManager
