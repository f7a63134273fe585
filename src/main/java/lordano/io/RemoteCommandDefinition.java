/*
 * Defines the delimiters, tag names, attribute keys and numeric error codes of a text protocol
 * where blocks end with ';', items within a block are split by ':', and each item is key=value.
 * RemoteCommandParser implements it to read incoming commands, and ResultsMessageCreator uses the
 * same constants to write replies, so changing a value here changes both directions at once.
 */
package lordano.io;

public interface RemoteCommandDefinition {

	/** terminates a block */
	public final static char SEMICOLON =';';
	/** separates the items within a block */
	public final static char COLON = ':';
	/** separates the variable from the value of the parameter */	
	public final static char EQUAL = '=';		
	/** delimits the tag names, e.g. $Name$ */
	public final static char TAG_LIMIT = '$';
	/** Used for dividing the thickness and the material name in a layer */
	public final static char UNDERSCORE = '_';
	
	/**
	 * Declared as a byte, unlike the char delimiters above, as are the HEADER_TAG and END arrays
	 * below.
	 */
	public static final byte END_TAG = '#';
	
	public static final char LINE_END = '\n';
	
	public static final byte[] HEADER_TAG = {'@','T','F','C','@'};
	public static final byte[] END =  {'e','o','f'};
	/**
	 * Thickness given to a layer whose layer string has no "<thickness>_" prefix.
	 */
	public final static double DEFAULT_THICKNESS = 10;
	
	/** TAG that contains the status information */
	public final static String INFO_TAG = TAG_LIMIT + "StatusInfo" + TAG_LIMIT;
	public final static String MESSAGE = "StatusMessage";
	
	public final static String NAME_TAG = TAG_LIMIT + "Name" + TAG_LIMIT ;
	public final static String COMMAND_TAG = TAG_LIMIT + "Command"+ TAG_LIMIT;
	public final static String PARAMETER_TAG = TAG_LIMIT + "Parameter" + TAG_LIMIT;
	public final static String VALUE = "Value";

	//attributes to follow $Parameter$
	public final static String DISPLAYED = "isDisplayed";
	/**
	 * Shared by two blocks: it is an attribute of $Parameter$ and also the only key read inside
	 * $Calculation$.
	 */
	public final static String CALCULATED = "isCalculated";
	public final static String MIN_CONSTRAINT = "minConstraint";
	public final static String MAX_CONSTRAINT = "maxConstraint";
	public final static String UNIT = "unit";
	
	public final static String NAME = "Name";	
	/**
	 * Only the exact value "true" makes the filmstack reset its displayed and calculated
	 * parameters.
	 */
	public final static String RESET = "Reset";		
	public final static String ADD_LAYER = "addLayer";
	/**
	 * Its value is a 1-based index of an existing layer, whose clone is appended to the stack.
	 */
	public final static String ADD_REPEAT_LAYER = "repeatLayer";
	public final static String FILMSTACK_TAG = TAG_LIMIT + "Filmstack"+ TAG_LIMIT;
	public final static String CALCULATION_TAG = TAG_LIMIT + "Calculation"+ TAG_LIMIT;
	public final static String LOG_TAG = TAG_LIMIT + "Log" + TAG_LIMIT;
	public final static String LOG = "isLogged";
	
	public final static String CACHE_TAG = TAG_LIMIT + "Cache" + TAG_LIMIT;
	public final static String CACHE = "isCached";
	public final static String CACHE_CLEAR = "isCacheCleared";
	
	public final static String MEMORY_TAG = TAG_LIMIT + "Memory" + TAG_LIMIT;
	public final static String FREE_MEMORY = "FreeMemory";
	public final static String ALLOCATED_MEMORY = "AllocatedMemory";
	
	public final static String READ_TAG = "$read";
	
	
	//=========================== RESULTS PROTOCOL
	
	public final static String FILMSTACK_SIGNATURE = TAG_LIMIT + "QuickFilm"+ TAG_LIMIT;
	public final static String GOF_TAG = TAG_LIMIT + "GOF"+ TAG_LIMIT;
	public final static String RESULTS ="$Results$";
	public final static String ERROR_TAG = TAG_LIMIT + "Error"+ TAG_LIMIT;
	public final static String ERROR_CODE = "Code";
	public final static String ERROR_MESSAGE = "Message";
	/**
	 * The parser reports every failure to read an incoming command with TRANSMISSION_FORMAT_ERROR.
	 */
	public final static int TRANSMISSION_FORMAT_ERROR = 1;
	public final static int MEASUREMENT_FORMAT_ERROR = 2;
	public final static int FILMSTACK_NOT_FOUND_ERROR = 3;
	public final static int CALCULATION_ERROR = 4;
	public final static int MEMORY_ERROR = 5;
	public final static int LOGGING__RESULTS_ERROR = 6;
	public final static int IO_RESPONSE_ERROR = 8;
	public final static int IO_READING_DATA_ERROR = 9;
	public final static int UNKNOWN_ERROR = 10;
}
