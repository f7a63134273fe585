/*
 * Keeps an in-memory JDOM tree of instrument configuration records, loaded from an XML file and
 * written back on request, and offers typed reads and writes of each instrument's settings. Each
 * instrument is an "instrument" element under a "reflectometers" or "ellipsometers" child of the
 * root, found by the trimmed text of its "name" child. getProperty and setProperty share a cached
 * selectedElement, so repeated calls for the same name skip the search. The mutators set an
 * updated flag, and saveXMLData writes only when it is set. loadProperties or readXMLdata must
 * succeed first, since the tree methods dereference rootElement.
 */
package lordano.ui.controls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.io.AdapterIO;
import lordano.io.AdaptersFactory;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.ExcpConfigIOError;

public class HdwConfigCntl
{
  private static Category logger = Category.getInstance("lordano.ui.controls.HdwConfigCntl");
  public static final String REFLECTOMETER = "reflectometers";
  public static final String ELLIPSOMETER = "ellipsometers";
  // Properties Ids
  public static final int NAMES = 1;
  /**
   * Each id picks one branch in getProperty and setProperty; NAMES, CONNECTED_HDW and
   * CURRENT_WL_COEFFICIENTS are read without first re-selecting the instrument by name.
   */
  public static final int VARIABLE_TYPE = 2;
  public static final int VARIABLE_MIN = 3;
  public static final int VARIABLE_MAX = 4;
  public static final int FIX_VARIABLE_TYPE = 5;
  public static final int FIX_VARIABLE_VALUE = 6;
  public static final int NUM_PIXELS = 7;
  public static final int FIRST_PIXEL = 8;
  public static final int MAX_SIGNAL_ADC = 9;
  public static final int MIN_TIME = 10;
  public static final int MAX_TIME = 11;
  public static final int ADAPTER_TYPE = 12;
  public static final int CONNECTED_HDW = 13;
  public static final int CURRENT_WL_COEFFICIENTS = 14;
  public static final String VARIABLE_TAG = "variable";
  public static final String MIN_TAG = "min_variable";
  public static final String MAX_TAG = "max_variable";
  public static final String NUM_PIXELS_TAG = "num_pixels";
  public static final String FIRST_PIXEL_TAG = "dark_pixels";
  public static final String MAX_SIGNAL_ADC_TAG = "max_intensity";
  public static final String MIN_TIME_TAG = "min_time";
  public static final String MAX_TIME_TAG = "max_time";
  public static final String WL_CALIBRATION_TAG = "wavelength_calibration";
  public static final String WL_COEFFICIENT_TAG = "coefficient";
  /**
   * Positions in VARIABLE_LABEL; setProperty writes VARIABLE_LABEL[index] as the type text, so
   * index 1 stores "Angle".
   */
  public static final int WAVELENGTH_INDEX = 0;
  public static final int ANGLE_INDEX = 1;
  public static final String[] VARIABLE_LABEL = {"Wavelength", "Angle"};
  /**
   * ADAPTER_TYPE is read and written as an index into this array, and createNewHardware,
   * createNewConfiguration and updateConfiguration all store entry 0.
   */
  public static final String[] ADAPTERS = {"lordano.io.OmniOOAdapter", "lordano.io.OOAdapter", "lordano.io.AvantesAdapter"};
  public static final String[] HARDWARE = {"Ocean Optics Omni", "Ocean Optics OOI", "Avantes"};
  /**
   * Default target of saveXMLData when it is given no file name; only readXMLdata sets it, and
   * only for a file stream with a non-null name.
   */
  File configFile;
  Document document;
  Element rootElement;
  /**
   * Instrument element cached by the last lookup in getProperty or setProperty; getLastName and
   * updateConfiguration act on it, so they depend on which name was accessed last.
   */
  Element selectedElement;
  /**
   * Set by the methods that change the tree and cleared by saveXMLData; while false, saveXMLData
   * writes nothing and returns false.
   */
  private boolean updated = false;
  private int capabilityType = ConfigurationManager.instance().getCapabilityType();
  /**
   * Result of the last getAvailableHardware call, possibly null: keys are spectrometer ids
   * containing '[', values are String arrays of channel labels, read by getSelectedHardware.
   */
  private Map availableHardware;
  /**
   * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
   * object published by another thread.
   */
  private static volatile HdwConfigCntl instance;
  /**
   * Set only by loadProperties after a successful parse; calling readXMLdata directly does not
   * change it.
   */
  private boolean xmlLoaded = false; 

  private HdwConfigCntl ()
  {
  }

  public static HdwConfigCntl getInstance ()
  {
    if (instance == null)
    {
      // The lock is taken only while the instance is still null, and the second check stops two
      // threads that both passed the first test from creating two instances.
      synchronized (HdwConfigCntl.class)
      {
        if (instance == null)
          instance = new HdwConfigCntl ();
      }
    }
    return instance;
   }
   
   public boolean isUpdated ()
   {
   	return updated;
   }
   
   public boolean isXMLLoaded ()
   {
   	return xmlLoaded;
   }

  /**
   * Looks for Hardware.xml in the init folder under the working directory, falls back to asking
   * the user through Handler, then parses the chosen file. Returns false when no file is chosen,
   * the XML does not parse, or anything is thrown while opening, reading or closing it.
   */
  public boolean loadProperties ()
  {
    boolean res = true;
    String init_file = new StringBuffer(System.getProperty("user.dir")).append(File.separator).append("init").append(File.separator).toString();
    String fname = new StringBuffer(init_file).append("Hardware.xml").toString();
    File file;

    // ask the user for the file when it is not at the default location
    if (!(file = new File (fname)).exists())
   	  file = Handler.instance().getFile(init_file, "Please select location of file Hardware.xml", "xml");
    		
    if (file != null)
    {
      try
      {
        InputStream is = new FileInputStream(file);
        try
        {
          // Passing the file path makes readXMLdata record configFile, so a later
          // saveXMLData(null) writes back to the same file.
          if (readXMLdata (is, file.getPath()))
            xmlLoaded = true;
          else
            res = false;
        }
        finally
        {
          is.close();
        }
      }
      catch (Throwable e)
      {
        // Catching Throwable keeps any failure, including one from close, inside this method as a
        // logged error and a false result.
        logger.error("Problem reading Hardware configuration data from file: " +
                                              file.getPath(), e);
        res = false;
      }
    }
    else
      res = false;

    return res;
  }

  /**
   * Reads XML file which contains hardware configuration data.
   * @param stream InputStream
   * @param fname String file name (pass null if don't want to save default fname)
   */
  public boolean readXMLdata (InputStream stream, String fname)
  {
    // Builds a non-validating parser; no DTD or schema checking is done.
    SAXBuilder builder = new SAXBuilder(false);
    boolean result = true;
    try
    {
      // Turning off external general and parameter entities keeps the parser from fetching or
      // including outside content referenced by the document.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // If build throws, document and rootElement keep whatever tree was loaded before, and the
      // method only reports false.
      document = builder.build(stream);
      rootElement = document.getRootElement ();

      // A stream of any other type, or a null name, leaves configFile as it was.
      if (stream instanceof FileInputStream && fname != null)
        configFile = new File(fname);
    }
    catch (JDOMException e)
    {
      result = false;
    }
    catch (IOException e)
    {
      result = false;
    }

    return result;
  }
  
  
  /**
   * Writes the whole document to fileName, or to configFile when fileName is null. Returns false
   * without writing if nothing has changed since the last save; write failures are logged and
   * rethrown as ExcpConfigIOError.
   */
  public boolean saveXMLData (String fileName) throws ExcpConfigIOError
  {
  	boolean status = true;
  	OutputStream os;
  	
  	if (!updated)
		{
			status = false;
		}
    else
    {
    	if (fileName == null)
    	{
      	if (configFile == null)
      	{
        	throw new ExcpConfigIOError("File location is not specified");
        }
        else
        	fileName = configFile.getPath();  
      }
       
      // write an xml file from Document
      try 
      {
	      // Two-space indentation with new lines between elements; text normalization collapses
	      // runs of whitespace inside element text on output.
	      XMLOutputter out = new XMLOutputter("  ",true);
	      out.setTextNormalize(true);
	      os = new FileOutputStream(new File(fileName));
	      try
	      {
	        out.output(document, os);
	      }
	      finally
	      {
	        os.close();
	      }
	      // Cleared only after the stream has been closed without error, so a failed write leaves
	      // the tree marked as changed.
	      updated = false;
	    }
	    catch (FileNotFoundException e) 
	    {
	      status = false;
	     logger.error("saveXMLData:Hardware properties", e);
	      throw new ExcpConfigIOError ("Cannot find Properties File "+e.getMessage());
	    } 
	    catch (IOException e) 
	    {
	      status = false;
	      logger.error("saveXMLData:Hardware properties", e);
	      throw new ExcpConfigIOError ("Cannot save Properties File "+e.getMessage());
	    } 
    }
  
    // Reached on the not-updated and successful paths; thrown errors skip it.
    updated = false;
    return status;
  }
  
  
  /**
   * Queries the adapter for spectrometers and their channels, but only when hardwareDetected is
   * not blank and the adapter reports itself interactive; otherwise the result is null.
   */
  public Map getAvailableHardware (String hardwareDetected)
  	throws IOException
  {
  	Map map = null;
  	
  	if (StringUtils.isNotBlank(hardwareDetected))
  	{
  		AdapterIO adapter = AdaptersFactory.getFactory().getAdapter((String) null);
  		
  		if (adapter != null && adapter.isInteractive())
  			map = adapter.getSpectrometersAndChannels();
   	}
   	
   	// Overwritten even with null, so a failed detection also empties what getSelectedHardware can
   	// find.
   	availableHardware = map;
   	  
  	return map;
  }
  
  
  /**
   * Finds the channel whose label equals label among the channels listed for key, initialises the
   * adapter on that channel, and returns its full property element. Returns null when nothing was
   * detected, key is unknown, no label matches, or any error is thrown, which is only logged.
   */
  public Element getSelectedHardware (String key, String label)
  {
  	Element result = null;
  	
  	try
    {
  		if (availableHardware != null && !availableHardware.isEmpty())
  		{   
	      String[] currentSpecChannels = (String[])availableHardware.get(key);
        
        if (currentSpecChannels != null)
        {
    	 	   	  AdapterIO adapter = AdaptersFactory.getFactory().getAdapter((String) null);
        	
	        // Every channel is checked; if several share the label, the last match decides the
	        // result.
	        for (int j = 0; j < currentSpecChannels.length; j++)
	        {
            if (currentSpecChannels[j].equals(label))
            {
            	// The spectrometer id is the part of key before the first '[', and j is the
            	// channel's position in the array; for key "A[1]" and a match at index 2 the call
            	// is initSpecChannel("A", 2). A key without '[' makes substring throw, which the
            	// catch below logs.
            	adapter.initSpecChannel(key.substring(0, key.indexOf('[')), j);
            	result = (Element)adapter.getProperties("all_prop");
             }
          }
        }
      }
    }
  	 catch(Throwable e2)
     {
       	logger.error("Problem connecting to spectrometer", e2);
     }

     return result;
  }
  	
  	
  /**
   * Returns the name of the instrument cached by the last getProperty or setProperty lookup, or
   * null if none has been selected.
   */
  public String getLastName ()
  {
    String name = null;

    if (selectedElement != null)
      name = selectedElement.getChildTextTrim("name");

    return name;
  }

  
  /**
   * Returns the first instrument of the given type whose trimmed name equals name, or null. A null
   * type searches reflectometers first, then ellipsometers.
   */
  public Element getNamedElement (String instrumentType, String name)
  {
  	Element res = null;
    List instrumentElements = null;
    Element selectedTypeHdwElement = null;

    if (instrumentType == null)
    {
      res = getNamedElement(REFLECTOMETER, name);
      if (res == null)
        res = getNamedElement(ELLIPSOMETER, name);
    }
    else
    {
      // Any type string other than REFLECTOMETER selects the ellipsometers group.
      if (instrumentType.equals(REFLECTOMETER))
        selectedTypeHdwElement = rootElement.getChild("reflectometers");
      else
        selectedTypeHdwElement = rootElement.getChild("ellipsometers");

      // select all hardware configuration with given type
      instrumentElements = selectedTypeHdwElement.getChildren("instrument");

      if (instrumentElements != null && !instrumentElements.isEmpty())
      {
        Element element = null;

        for (Iterator iterator = instrumentElements.iterator(); iterator.hasNext(); )
        {
          element = (Element)iterator.next();

          if (element.getChildTextTrim("name").equals(name))
          {
            res = element;
            break;
          }
        }
      }
    }

    return res;
  }


  /**
   * Returns the setting for id as an Integer, Double, List of names, String or Float[], or null
   * when the instrument is not found, the id is unknown or the data is missing. Numbers are parsed
   * from element text through UtilsLeo.
   */
  public Object getProperty (String instrumentType, String name, int id)
  {
  	Object result = null;
  	
  	// Only per-instrument ids re-select by name, and only when the cached element has a different
  	// name, so a run of calls for one instrument searches the tree once.
  	if (id != NAMES && id != CONNECTED_HDW && id != CURRENT_WL_COEFFICIENTS)
    {
      if (selectedElement == null ||
          !selectedElement.getChildTextTrim("name").equals(name))
        selectedElement = getNamedElement(instrumentType, name);
    }
    
    switch (id)
    {
      // Lists the names of every instrument of the given type in document order; an empty group
      // gives null rather than an empty list.
      case NAMES:
        {
          List instrumentElements = null;
          Element selectedTypeHdwElement = null;

          if (instrumentType.equals(REFLECTOMETER))
            selectedTypeHdwElement = rootElement.getChild("reflectometers");
          else
            selectedTypeHdwElement = rootElement.getChild("ellipsometers");

          // select all hardware configuration with given type
          instrumentElements = selectedTypeHdwElement.getChildren("instrument");

          if (instrumentElements != null && !instrumentElements.isEmpty())
          {
            result = new ArrayList();
            Element element = null;

            for (Iterator iterator = instrumentElements.iterator(); iterator.hasNext(); )
            {
              element = (Element)iterator.next();
              ((ArrayList)result).add(element.getChildTextTrim("name"));
            }
          }
        }
        break;
      case VARIABLE_TYPE:
      	// Returns the position that UtilsLeo.containString reports for the stored type text within
      	// VARIABLE_LABEL.
      	if (selectedElement != null)
          result = new Integer(UtilsLeo.containString(VARIABLE_LABEL,
             selectedElement.getChild(VARIABLE_TAG).getChildTextTrim("type")));
        break;
      case VARIABLE_MIN:
      	if (selectedElement != null)
          result = new Double(UtilsLeo.stringToDouble(selectedElement.getChild(VARIABLE_TAG).getChildTextTrim(MIN_TAG)));
        break;
      case VARIABLE_MAX:
        if (selectedElement == null ||
              !selectedElement.getChildTextTrim("name").equals(name))
          selectedElement = getNamedElement(instrumentType, name);

        if (selectedElement != null)
          result = new Double(UtilsLeo.stringToDouble (selectedElement.getChild(VARIABLE_TAG).getChildTextTrim(MAX_TAG)));
        break;
      case FIX_VARIABLE_TYPE:
        if (selectedElement != null)
          result = new Integer(UtilsLeo.containString(VARIABLE_LABEL, selectedElement.getChild("fixed_variable").getChildTextTrim("type")));
        break;
      case FIX_VARIABLE_VALUE:
      	if (selectedElement != null)
          result = new Double(UtilsLeo.stringToDouble (selectedElement.getChild("fixed_variable").getChildTextTrim("value")));
        break;
      case NUM_PIXELS:
      	// The parsed double is cast to int, which drops any fractional part.
      	if (selectedElement != null)
          result = new Integer((int)UtilsLeo.stringToDouble(selectedElement.getChildTextTrim(NUM_PIXELS_TAG)));
        break;
      case FIRST_PIXEL:
      	if (selectedElement != null)
          result = new Integer((int)UtilsLeo.stringToDouble(selectedElement.getChildTextTrim(FIRST_PIXEL_TAG)));
        break;
      case MAX_SIGNAL_ADC:
      	// The stored number goes through UtilsLeo.log2 and is truncated to int, while setProperty
      	// writes its Integer argument unchanged, so the value read back is not the value written.
      	if (selectedElement != null)
          result = new Integer((int)UtilsLeo.log2(UtilsLeo.stringToDouble(selectedElement.getChildTextTrim(MAX_SIGNAL_ADC_TAG))));
        break;
      case MIN_TIME:
      	if (selectedElement != null)
          result = new Double(UtilsLeo.stringToDouble(selectedElement.getChildTextTrim(MIN_TIME_TAG)));
        break;
      case MAX_TIME:
      	if (selectedElement != null)
          result = new Double(UtilsLeo.stringToDouble(selectedElement.getChildTextTrim(MAX_TIME_TAG)));
        break;
      case ADAPTER_TYPE:
      	if (selectedElement != null)
          result = new Integer(UtilsLeo.containString(ADAPTERS, selectedElement.getChildTextTrim("adapter")));
        break;
      case CONNECTED_HDW:
        // Read from the root, independent of instrumentType and name.
        result = rootElement.getChildTextTrim("connected");
        break;
      case CURRENT_WL_COEFFICIENTS:
      	// Uses whatever instrument is already cached, because this id skips re-selection; the name
      	// argument is not checked here.
      	List<Element> childList = null;
        
        if (selectedElement != null)
          childList = selectedElement.getChild(WL_CALIBRATION_TAG).getChildren(WL_COEFFICIENT_TAG);

        if (childList != null && !childList.isEmpty())
        {
        		int childListSize = childList.size();
            Float[] array = new Float[childListSize];

            for (int i = 0; i < childListSize; i++)
              array[i] = new Float (UtilsLeo.stringToFloat (childList.get(i).getTextTrim()));

            result = array;
        }
        break;
    }

    return result;
  }


  /**
   * Writes argument as text into the matching child of the named instrument; the cast of argument
   * must match the id (Integer for type, pixel, ADC and adapter ids, Double for range, value and
   * time ids, String for CONNECTED_HDW, Float[] for coefficients).
   */
  public void setProperty (String instrumentType, String name, int id, Object argument)
  {
    if (selectedElement == null ||
          !selectedElement.getChildTextTrim("name").equals(name))
      selectedElement = getNamedElement(instrumentType, name);

    switch (id)
    {
      case VARIABLE_TYPE:
        // Argument is an index into VARIABLE_LABEL; 0 writes "Wavelength" and 1 writes "Angle".
        selectedElement.getChild(VARIABLE_TAG).getChild("type").setText(VARIABLE_LABEL[((Integer)argument).intValue()]);
        break;
      case VARIABLE_MIN:
        selectedElement.getChild(VARIABLE_TAG).getChild(MIN_TAG).setText(String.valueOf(((Double)argument).doubleValue()));
        break;
      case VARIABLE_MAX:
        selectedElement.getChild(VARIABLE_TAG).getChild(MAX_TAG).setText(String.valueOf(((Double)argument).doubleValue()));
        break;
      case FIX_VARIABLE_TYPE:
      	if (selectedElement != null)
          selectedElement.getChild("fixed_variable").getChild("type").setText(VARIABLE_LABEL[((Integer)argument).intValue()]);
        break;
      case FIX_VARIABLE_VALUE:
      	if (selectedElement != null)
          selectedElement.getChild("fixed_variable").getChild("value").setText(String.valueOf(((Double)argument).doubleValue()));
        break;
      case NUM_PIXELS:
      	if (selectedElement != null)
          selectedElement.getChild(NUM_PIXELS_TAG).setText(String.valueOf(((Integer)argument).intValue()));
        break;
      case FIRST_PIXEL:
      	if (selectedElement != null)
        selectedElement.getChild(FIRST_PIXEL_TAG).setText(String.valueOf(((Integer)argument).intValue()));
        break;
      case MAX_SIGNAL_ADC:
      	if (selectedElement != null)
        selectedElement.getChild(MAX_SIGNAL_ADC_TAG).setText(String.valueOf(((Integer)argument).intValue()));
        break;
      case MIN_TIME:
      	if (selectedElement != null)
        selectedElement.getChild(MIN_TIME_TAG).setText(String.valueOf(((Double)argument).doubleValue()));
        break;
      case MAX_TIME:
      	if (selectedElement != null)
        selectedElement.getChild(MAX_TIME_TAG).setText(String.valueOf(((Double)argument).doubleValue()));
        break;
      case ADAPTER_TYPE:
      	if (selectedElement != null)
          selectedElement.getChild("adapter").setText(ADAPTERS[((Integer)argument).intValue()]);
        break;
      case CONNECTED_HDW:
        // Written on the root, independent of the selected instrument.
        rootElement.getChild("connected").setText((String)argument);
        break;
      case CURRENT_WL_COEFFICIENTS:
      	Element nextElement = null;
        List<Element> childList = null;
						// The number of coefficient elements is made equal to the array length
						// before the values are written in order.
						Float[] floatArray = (Float[])argument;
						
      	if (selectedElement != null)
          childList = selectedElement.getChild(WL_CALIBRATION_TAG).getChildren(WL_COEFFICIENT_TAG);

        // With no existing coefficient elements nothing is written at all, whatever the array
        // holds; createNewHardware therefore seeds one empty coefficient.
        if (childList != null && !childList.isEmpty())
        {
        	int childListSize = childList.size();
        	int floatArraySize = floatArray.length;
        	
        	// Shrinks from the end; with 5 existing coefficients and 3 values, the last two are
        	// removed and the first three rewritten.
        	while (floatArraySize < childListSize)
        	{
        		// JDOM's getChildren list is live, so removing from it also removes the element
        		// from the document.
        		childList.remove(childList.size() - 1);
        		childListSize = childList.size();
        	}
        	
        	if (floatArraySize > childListSize)
        	{
        		Element parent = selectedElement.getChild(WL_CALIBRATION_TAG);
        		         		
        		while (floatArraySize > childListSize)
        		{
        			// Grows the list; with 2 existing coefficients and 4 values, two empty
        			// elements are appended, the list is fetched again, and all four get values.
        			parent.addContent(new Element("coefficient"));
        			childListSize += 1;
          	}
          	
          	childList = parent.getChildren(WL_COEFFICIENT_TAG);
        	}
        	
          for (int i = 0; i < floatArraySize; i++)
          {
          	nextElement = childList.get(i);
          	nextElement.setText(String.valueOf(floatArray[i].floatValue()));
          }
        }
        break;
    }

    // Marks the tree as changed for every id, including NAMES, which has no case here and writes
    // nothing.
    updated = true;
  }


  /**
   * Builds a new instrument named name from a property element such as getSelectedHardware returns
   * and appends it to the group for hardwareType. Children are moved with detach, so
   * selectedInstrument loses them; if any expected child is missing, the error is logged, the tree
   * is left unchanged and null is returned.
   */
  public Element createNewConfiguration (String hardwareType, String name, Element selectedInstrument)
  {
  	Element instrument = null;
  	
  	try
  	{
  		instrument = new Element("instrument");
  		instrument.addContent( new Element("name").setText(name));
  		
    	Element variableElement = selectedInstrument.getChild(VARIABLE_TAG);
    	 	
    	Element variable = new Element(VARIABLE_TAG);
			variable.addContent(new Element("type").setText("Wavelength"));
			variable.addContent(variableElement.getChild("min_variable").detach());
			variable.addContent(variableElement.getChild("max_variable").detach());
    	instrument.addContent(variable);
			
			Element fixVariable = new Element("fixed_variable");
			fixVariable.addContent(new Element("type").setText("Angle"));
			fixVariable.addContent(new Element("value").setText("0"));   
			instrument.addContent(fixVariable);
			  		
    	instrument.addContent(selectedInstrument.getChild(NUM_PIXELS_TAG).detach());
    	instrument.addContent(selectedInstrument.getChild(FIRST_PIXEL_TAG).detach());
    	instrument.addContent(selectedInstrument.getChild(MAX_SIGNAL_ADC_TAG).detach());
    	instrument.addContent(selectedInstrument.getChild(MIN_TIME_TAG).detach());
    	instrument.addContent(selectedInstrument.getChild(MAX_TIME_TAG).detach());  
    	instrument.addContent(new Element("adapter").setText(ADAPTERS[0]));
    	instrument.addContent(new Element("stray_light_correction").setText("false"));
    	instrument.addContent(new Element("detector_nl_correction").setText("false"));
  		instrument.addContent(selectedInstrument.getChild(WL_CALIBRATION_TAG).detach());

    	// Added only after all children were copied, so a failure earlier leaves the document
    	// untouched; any type other than REFLECTOMETER goes to ellipsometers.
    	if (hardwareType.equals(REFLECTOMETER))
				rootElement.getChild("reflectometers").addContent(instrument);
			else
				rootElement.getChild("ellipsometers").addContent(instrument);
      
      updated = true;
    }
    catch (Exception ex)
    {
    	instrument = null;
      logger.error("Problem creating new configuration", ex);
    }
    
    return instrument;
  }
  
  
  /**
   * Overwrites the cached instrument's range, pixel, ADC and time values and its calibration
   * coefficients with those from selectedInstrument, and resets its adapter to ADAPTERS[0].
   * Requires a prior lookup that set selectedElement; selectedInstrument itself is not altered.
   */
  public Element updateConfiguration(Element selectedInstrument)
  {  	
    Element nextJDOMElement;
    Element childElement; 
    Element parentElement;
    List childList;

  	childElement = selectedElement.getChild(VARIABLE_TAG);
  	nextJDOMElement = selectedInstrument.getChild(VARIABLE_TAG);
  	childElement.getChild(MIN_TAG).setText(nextJDOMElement.getChildTextTrim(MIN_TAG));
		childElement.getChild(MAX_TAG).setText(nextJDOMElement.getChildTextTrim(MAX_TAG));

    selectedElement.getChild(NUM_PIXELS_TAG).setText(selectedInstrument.getChildTextTrim(NUM_PIXELS_TAG));
    selectedElement.getChild(FIRST_PIXEL_TAG).setText(selectedInstrument.getChildTextTrim(FIRST_PIXEL_TAG));
    selectedElement.getChild(MAX_SIGNAL_ADC_TAG).setText(selectedInstrument.getChildTextTrim(MAX_SIGNAL_ADC_TAG));  
    selectedElement.getChild(MIN_TIME_TAG).setText(selectedInstrument.getChildTextTrim(MIN_TIME_TAG));
    selectedElement.getChild(MAX_TIME_TAG).setText(selectedInstrument.getChildTextTrim(MAX_TIME_TAG));  
    selectedElement.getChild("adapter").setText(ADAPTERS[0]);

  	parentElement = selectedElement.getChild(WL_CALIBRATION_TAG);
    // All existing calibration children are dropped first, so the result holds exactly the
    // source's children, even if their count differs.
    parentElement.removeChildren();	
  	childList = selectedInstrument.getChild(WL_CALIBRATION_TAG).getChildren();

		for (int i = 0, listSize = childList.size(); i < listSize; i++)
		{
    	// Copies are added rather than the source elements, so selectedInstrument keeps its own
    	// children.
    	childElement = (Element) ((Element) childList.get(i)).clone();
    	childElement.detach();
    	parentElement.addContent(childElement);
    }
    	
		updated = true;
    
    return selectedElement;
  }
  
  
  /**
   * Appends an instrument named name with fixed default settings to the group for hardwareType;
   * another instrument with the same name is not checked for, and getNamedElement would then
   * return the earlier one.
   */
  public void createNewHardware (String hardwareType, String name)
  {
    Element instrument = new Element("instrument");
    instrument.addContent( new Element("name").setText(name));
    Element variable = new Element(VARIABLE_TAG);
    variable.addContent(new Element("type").setText("Wavelength"));
    variable.addContent(new Element(MIN_TAG).setText("200"));
    variable.addContent(new Element(MAX_TAG).setText("800")); 
    instrument.addContent(variable);
    Element fixVariable = new Element("fixed_variable");
    fixVariable.addContent(new Element("type").setText("Angle"));
    fixVariable.addContent(new Element("value").setText("0"));
    instrument.addContent(fixVariable);
    instrument.addContent(new Element(NUM_PIXELS_TAG).setText("2048"));
    instrument.addContent(new Element(FIRST_PIXEL_TAG).setText("25"));
    instrument.addContent(new Element(MAX_SIGNAL_ADC_TAG).setText("4096"));
    instrument.addContent(new Element(MIN_TIME_TAG).setText("3"));
    instrument.addContent(new Element(MAX_TIME_TAG).setText("65000"));    
    instrument.addContent(new Element("adapter").setText(ADAPTERS[0]));
    instrument.addContent(new Element("stray_light_correction").setText("false"));
    instrument.addContent(new Element("detector_nl_correction").setText("false"));
    Element coefficient = new Element(WL_CALIBRATION_TAG);
    // One empty coefficient element gives setProperty an existing list to resize when coefficients
    // are first written.
    coefficient.addContent(new Element(WL_COEFFICIENT_TAG));
    instrument.addContent(coefficient);
    
    if (hardwareType.equals(REFLECTOMETER))
				rootElement.getChild("reflectometers").addContent(instrument);
		else
				rootElement.getChild("ellipsometers").addContent(instrument);

    updated = true;
  }
  
  
  /**
   * Does nothing and leaves the updated flag alone when no instrument of that type and name
   * exists.
   */
  public void removeHardware (String hardwareType, String name)
  {
    Element element = getNamedElement(hardwareType, name);
    // instruments are children of the type element, not of the root
    if (element != null)
    {
      element.detach();
      updated = true;
    }
  }
}
