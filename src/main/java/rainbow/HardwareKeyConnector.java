/*
 * Opens a native hardware-key library, finds the first attached unit, and then reads and writes
 * the key's numbered 16-bit cells for several data types (dataTypeIndex 0 to 8). The constructor
 * must run loadDriver before initUnit, because every later call passes the shared packetBuffer and
 * sentinel to the native methods. On writes, text goes to bytes, then to two-byte cell values
 * (bytesToCellValues), then into the cell numbers that RainbowConstants lists for the data type.
 * On reads, cell values come back as ints, and decodeIntArray turns them back into text while
 * skipping cells holding 65535 ('Nobody'). Failed native calls show a message through Handler and
 * return the non-zero code or null.
 */
package rainbow;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

/**
 * Connector to Hardware Key
 * to help in reading and writing to
 * a connected hardware key and return the values
 * stored in
 * Instantiate this class at the start of the application
 * and it will conduct an up front search of a plugged-in hardware key
 * so separate initialization is not required 
 */
public class HardwareKeyConnector implements RainbowConstants{
	
	private static Category log = Category.getInstance("lordano.utils.registry.rainbow.HardwareKeyConnector");
	/**
	 * Lowercase nibble table used by bytesToHex, indexed by a value from 0 to 15.
	 */
	private static char[] hexDigits = {  '0', '1', '2', '3',   
		'4', '5', '6', '7',   
		'8', '9', 'a', 'b',   
		'c', 'd', 'e', 'f'}; 

	/**
	 * These hex strings are parsed by parseHex: entry 0 is the password for every plain write in
	 * writeCells, initSpecificData and initDataFields, and all three are used for overwrites.
	 */
	private static String[] unitAddresses = {"847C","F466","0544"};
	/**
	 * Sized to API_PACKET_SZ and passed to every native call. It stays null unless loadDriver
	 * succeeds.
	 */
	byte[] packetBuffer;
	private SentinelSuperpro sentinel;
	
	/**
	 * constructor
	 */
	public HardwareKeyConnector() throws LordaNoException{
		// loadDriver must come first: initUnit dereferences sentinel and packetBuffer, which are
		// only set when the library loads.
		boolean isOK = loadDriver();
		if (!isOK){
			throw new LordaNoException("HardwareKeyConnector:Hardware key driver","Problem with driver","");
		}
		 isOK = initUnit();
		if (!isOK){
			throw new LordaNoException("HardwareKeyConnector:Hardware key","No hardware key found","");
		}
		 
	}
	
	/*
	* Load the prepackaged library for Hardware key
	* @return <code>boolean</code> True if library is loaded
	*/ 
	private boolean loadDriver(){
		boolean result = true;
 		try{
			// Returns false without throwing when the OS is not supported or the library file is
			// missing; the buffer and driver object are then left null.
			boolean isLoaded = SentinelSuperpro.loadLibrary();
			if (isLoaded){
				packetBuffer = new byte[SentinelSuperpro.API_PACKET_SZ];
				sentinel = new SentinelSuperpro();
			}
			else result = false;
			
		}
		catch (Exception e){
			log.error("Problem loading and initializing library",e);
			result = false;
		}
		return result;
	}
	
	/*
	* Find and Initialize the unit
	* @return <code>boolean</code> True if found and initialized
	*/
	boolean initUnit(){
		boolean isInit = false;
		try {
			// Each step runs only if the previous one returned 0, so rc keeps the first failing
			// code and the unit search never runs on an unformatted packet.
			int rc = sentinel.RNBOsproFormatPacket(packetBuffer, packetBuffer.length);
			if (rc == 0){ 
			 	rc = sentinel.RNBOsproInitialize(packetBuffer);
			}
			if (rc == 0){ 
				rc = sentinel.RNBOsproFindFirstUnit(packetBuffer, parseHex("00000AE0F"));
			}

			if (rc != 0) {
				isInit = false;
			}
			else isInit = true;
			
		}
		catch(Exception e){
			isInit = false;
			log.error("Problem finding and initializing the unit",e);
		}
		return isInit;
	}
	
	
	/* 
	* parse hex string to int
	* @param s <code>String</code> Hex-like string
	* @return <int> hex value, -1 if not parsable 
	*/ 
	   int parseHex(String s){
	        // -1 signals an unparsable string; for example, "4a42" gives 19010 and "zz" gives -1.
	        int i = -1;
	        try{
	            i = Integer.parseInt(s,16);
	        }
	        catch(NumberFormatException e){
	        }
	        return i;
	    }


	   /* int to hex string
	   */
	   String toHexString(int i){
	        // Output is lowercase with no leading zeros, so 19010 gives "4a42" but 0x0941 gives
	        // "941". hexToString rejects that odd-length result with an IllegalArgumentException.
	        String s = null;
	        try{
	            s = Integer.toHexString(i);
	        }
	        catch(NumberFormatException e){
	        }
	        return s;
	    }
	   
	/**
	 * Turns each pair of hex digits into one byte and builds a String with the platform default
	 * charset; "4a42" becomes the bytes 0x4a, 0x42, giving "JB".
	 */
	String hexToString(String str) {
		int L = str.length();
		// A lone "0" is returned as the text "0" instead of being rejected for odd length.
		if (L == 1 && str.equals("0")) {
			return "0";
		}
		if (L % 2 != 0) {
			throw new IllegalArgumentException("Even length string expected.");
		}
		byte bytes[] = new byte[L / 2];
		try {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
			}
		}
		catch (NumberFormatException e) {
			log.error("Can not convert Hex string to chars", e);
			throw new IllegalArgumentException("ParseError");
		}
		return new String(bytes);
	}

	/** bytes to hex string.  
	* 
	*/  
	public static String bytesToHex( byte[] b ) {  
		// Encodes the whole array as two lowercase hex digits per byte.
		return bytesToHex(b, 0, b.length);  
		}  

	 public static String bytesToHex( byte[] b,  int pos, int length) {  
		char[] c = new char[length*2];  
		for (int i=0; i<length; i++) {  
			// Masking first makes negative bytes work: byte -1 gives nibbles 15 and 15, so "ff".
			c[i*2] = hexDigits[(b[i+pos] & 0xF0) >> 4];  
			c[i*2+1] = hexDigits[b[i+pos] & 0x0F];  
		}  
		return new String(c);  
	} 
	
	/**
	 * Packs bytes big-endian, two per cell, and puts a trailing odd byte alone in the last cell;
	 * "ABC" (0x41 0x42 0x43) gives [0x4142=16706, 0x43=67].
	 */
	int[] bytesToCellValues(byte[] buffer){
		int numberOfIntegers;
		int bytesLength = buffer.length;
		// The two branches give length/2 and (length+1)/2 cells.
		if (UtilsLeo.even(bytesLength)){
			numberOfIntegers = bytesLength/2;
		}
		else {
			numberOfIntegers = 1 + (bytesLength-1)/2;
		}
		int[] values = new int[numberOfIntegers];
		byte[] b = null;
		
		for (int i = 0; i < numberOfIntegers; i++){
			if( 2 * i + 1 < bytesLength){
				 b = new byte[2];
				 b[0] = buffer[2*i];
				 b[1] = buffer[2*i+1];
			}
			else{
				 b = new byte[1];
				 b[0] = buffer[2*i];
			}
			// The hex round trip turns the one or two signed bytes into an unsigned value from 0
			// to 65535.
			values[i] = parseHex(bytesToHex(b));
		}
		return values;
	}
	
	
	/**
	 * Reverses bytesToCellValues for values that print as an even number of hex digits; [16706,
	 * 67, 65535] gives "AB" + "C" = "ABC", with the 65535 cell skipped.
	 */
	public String decodeIntArray(int[] intValues){
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < intValues.length; i++ ){
			
			if (intValues[i] != 65535 && intValues[i] >= 0){
				buffer.append(hexToString(toHexString(intValues[i])));
			}
		}
		return buffer.toString();
	}

	/* Internal method invoked in initDataFields() and initSpecificData(); writes 65535 ('Nobody')
	* to each given cell, with a plain write if isCells, otherwise with an overwrite */
	private int writeCells(int[] cells, boolean isCells){
		int passwordCells[] = cells;
		int nobodyPw[] = new int[passwordCells.length];
		int rc = -1;
		Arrays.fill(nobodyPw,65535);
		for (int i = 0; i < passwordCells.length; i++){
			// Plain writes use only the first password with mode 0; overwrites use all three
			// passwords with mode 1.
			if (isCells){
				rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(unitAddresses[0]), passwordCells[i], nobodyPw[i], (byte)0);
			}
			else
			{
				rc = sentinel.RNBOsproOverwrite(packetBuffer, parseHex(unitAddresses[0]), parseHex(unitAddresses[1]), parseHex(unitAddresses[2]), passwordCells[i], nobodyPw[i],(byte)1);
			}
			if (rc != 0){
				break;
			}
		}
		return rc;
	}

	/* Initialize the data field of one data entry type.
	* This will rewrite its cells with the values of 65535, i.e. 'Nobody'
	* For the password entry cell 10 is also set to 0
	* @return <code>int</code> Error code;  0 is all OK
	*/
	
	public int initSpecificData(int dataTypeIndex){
		// Any index other than 4 to 8 returns -1 without touching the key. For the password type,
		// cell 10 is zeroed only after all its cells were written.
		int rc = -1;
		switch (dataTypeIndex){
			case 4 : { //password
				rc = writeCells(RainbowConstants.PASSWORD_CELL, true);
				if (rc == 0){
					rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(unitAddresses[0]), 10, 0, (byte)0);
				}
				break;
			}
			case 5 : { //hint;
				rc = writeCells(RainbowConstants.HINT_CELL, true);
				break;
			}
			case 6 : { //users name
				rc = writeCells(RainbowConstants.USER_NAME_CELL, false);
				break;
			}
			case 7 : { //company name
				rc = writeCells(RainbowConstants.COMPANY_NAME_CELL, false);
				break;
			}
			case 8 : { //date
				rc = writeCells(RainbowConstants.DATE_CELL, true);
				break;
				}
		}
		return rc;
	}
	/* Initialize all data fields.
	* This will rewrite and initialize
	* all data field values with the values of 65535, i.e. 'Nobody'
	* It will also set cells 10 and 11 to 0
	* @return <code>int</code> Error code;  0 is all OK
	*/
	
	public int initDataFields(){
		// Clears the types in a fixed order, and each step runs only while rc is still 0, so a
		// failure leaves the later types and cells 10 and 11 untouched.
		int rc = -1;
		rc = writeCells(RainbowConstants.PASSWORD_CELL, true);
		if (rc == 0){ //password
			rc = writeCells(RainbowConstants.HINT_CELL, true);
		}
		if (rc == 0){ //hint
			rc = writeCells(RainbowConstants.USER_NAME_CELL, false);
		}
		if (rc == 0){ //users name
			rc = writeCells(RainbowConstants.COMPANY_NAME_CELL, false);
		}
		if (rc == 0){ //company name
			rc = writeCells(RainbowConstants.DATE_CELL, true);
		}
		if (rc == 0){ //date
			rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(unitAddresses[0]), 10, 0, (byte)0);
		}
		if (rc == 0){
		 
			rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(unitAddresses[0]), 11, 0, (byte)0);
		}
		return rc;
	}
	/*
	* Entry point in writing new content
	* @param dataTypeIndex <code>int</code> Data entry type
	* @param newData <code>String</code> entry
	* @return <code>int</code> Error code. 
	*/

	public int writeData(int dataTypeIndex,String newData,String[] userLocations){
		// Null or blank data returns -1 with no message. Only cases 0 to 8 change rc, so any other
		// index also returns -1, but with a popup.
		int rc = -1;
		if (newData== null || StringUtils.isBlank(newData)) return rc;
		// Uses the platform default charset, so the byte count, and with it the length limits
		// below, depends on that charset.
		byte[] inputBuffer = newData.getBytes();
		int[] inputCells = bytesToCellValues(inputBuffer);
		
	
		switch(dataTypeIndex){
			case 0 : {

				// Cases 0 to 3 store only inputCells[0], that is, the first two bytes of newData,
				// in the single cell 8, 9, 10 or 11.
				rc = sentinel.RNBOsproOverwrite(packetBuffer, parseHex(userLocations[0]),parseHex(userLocations[1]),parseHex(userLocations[2]), 8, inputCells[0],(byte)1);
					break;
			}
			case 1 : {
				rc = sentinel.RNBOsproOverwrite(packetBuffer, parseHex(userLocations[0]),parseHex(userLocations[1]),parseHex(userLocations[2]), 9, inputCells[0], (byte)1);
					break;
			}
			case 2 : {
				rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(userLocations[0]), 10, inputCells[0], (byte)0);
					break;
			}
			case 3 : {
				rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(userLocations[0]), 11, inputCells[0], (byte)0);
					break;
			}
			case 4 : {
				// 16 bytes fill the eight password cells; a 17-character string gets code 77 and
				// nothing is written. Shorter data writes only the cells it needs.
				if (inputBuffer.length > 16) {
					rc = 77; //data too long
					break;
				}
				int cellIndex = 0;
				for (cellIndex = 0; cellIndex < inputCells.length; cellIndex++){
					rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(userLocations[0]), RainbowConstants.PASSWORD_CELL[cellIndex], inputCells[cellIndex], (byte)0);
					if (rc != 0){
						break;
					}
				}
				break;
			}
			case 5 : {
				if (inputBuffer.length > 16) {
					rc = 77; //data too long
					break;
				}
				int cellIndex = 0;
				for (cellIndex = 0; cellIndex < inputCells.length; cellIndex++){
					rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(userLocations[0]), RainbowConstants.HINT_CELL[cellIndex], inputCells[cellIndex], (byte)0);
					if (rc != 0){
						break;
					}
				}
				break;
			}
			case 6 : {
				// 32 bytes fill sixteen cells, and name data is written by overwrite with all
				// three caller passwords.
				if (inputBuffer.length > 32) {
					rc = 77; //data too long
					break;
				}
				int cellIndex = 0;
				for (cellIndex = 0; cellIndex < inputCells.length; cellIndex++){
					rc = sentinel.RNBOsproOverwrite(packetBuffer, parseHex(userLocations[0]),parseHex(userLocations[1]),parseHex(userLocations[2]), RainbowConstants.USER_NAME_CELL[cellIndex], inputCells[cellIndex], (byte)1);
					if (rc != 0){
						break;
					}
				}
				break;
			}
			case 7 : {
				if (inputBuffer.length > 32) {
					rc = 77; //data too long
					break;
				}
				int cellIndex = 0;
				for (cellIndex = 0; cellIndex < inputCells.length; cellIndex++){
					rc = sentinel.RNBOsproOverwrite(packetBuffer, parseHex(userLocations[0]),parseHex(userLocations[1]),parseHex(userLocations[2]), RainbowConstants.COMPANY_NAME_CELL[cellIndex], inputCells[cellIndex], (byte)1);
					if (rc != 0){
						break;
					}
				}
				break;
			}
			case 8 : {
				// The limit follows DATE_CELL's length at two bytes per cell.
				if (inputBuffer.length > RainbowConstants.DATE_CELL.length * 2) {
					rc = 77; //data too long
					break;
				}
				int cellIndex = 0;
				for (cellIndex = 0; cellIndex < inputCells.length; cellIndex++){
					rc = sentinel.RNBOsproWrite(packetBuffer, parseHex(userLocations[0]), RainbowConstants.DATE_CELL[cellIndex], inputCells[cellIndex], (byte)0);
					if (rc !=  0){
						break;
					}
				}
				break;
			}
		}
		if (rc != 0){
			String[] sms = new String[5];
			// Code 77 is this method's own too-long marker; any other code indexes ERROR_MESSAGE
			// and DATA_TYPES directly.
			if (rc == 77){
				sms[0] = "Write operation is ABORTED - Data string is too long";
				sms[1] = "Current data is " + String.valueOf(inputBuffer.length) + " bytes long";
				sms[2] = "Please reduce the length of the following data entry: ";
				sms[3] = newData;
				Handler.instance().popMessage(sms,"Data is too Long","error");
			}
			else{
				sms = new String[4];
				sms[0] = "Writing to Hardware key is FAILED";
				sms[1] = "Writing of " + RainbowConstants.DATA_TYPES[dataTypeIndex] + " operation is aborted";
				sms[2] = "With the following error:";
				sms[3] = RainbowConstants.ERROR_MESSAGE[rc];
				Handler.instance().popMessage(sms,"Problem writing HW key","error");
			}
		}
		return rc;
	}
	
	/*
	* Entry point in reading data from the hardware key
	* @param dataTypeIndex <code>int</code> Data entry type
	* @return <code>int[]</code> - data stored in the device. Null if problem with reading
	*/

	public int[] readData(int dataTypeIndex){
		// rc starts at 0, so an unmatched index returns null without a popup.
		int rc = 0;
		int[] readValues = null;
		switch(dataTypeIndex){
			case 0 : {
				//read value from cell 8
				readValues = new int[1];
				// The native call fills the one-element array; the 65535 preset means a value the
				// call leaves unset reads as an empty cell.
				readValues[0] = 65535;
				rc = sentinel.RNBOsproRead(packetBuffer, 8,readValues);
					break;
			}
			case 1 : {
				readValues = new int[1];
				readValues[0] = 65535;
				rc = sentinel.RNBOsproRead(packetBuffer, 9, readValues);
					break;
			}
			case 2 : {
				readValues = new int[1];
				readValues[0] = 65535;
				rc = sentinel.RNBOsproRead(packetBuffer, 10, readValues);
					break;
			}
			case 3 : {
				readValues = new int[1];
				readValues[0] = 65535;
				rc = sentinel.RNBOsproRead(packetBuffer, 11, readValues);
					break;
			}
			case 8 : {
				readValues = new int[4];
				Arrays.fill(readValues, 65535);
				int[] readValueTemp = new int[1];
				readValueTemp[0] = 65535;
				// Reads the first four DATE_CELL entries and stops at the first failure; any
				// failure makes the method return null below.
				for (int i = 0 ; i < 4; i++){
					rc = sentinel.RNBOsproRead(packetBuffer, RainbowConstants.DATE_CELL[i], readValueTemp);
					if (rc != 0){
						break;
					}
					readValues[i] = readValueTemp[0];
					// Resets the scratch value so a stale value from the previous cell cannot
					// carry into the next.
					readValueTemp[0] = 65535;
				}
				break;
			}
			case 4 : {
				readValues = new int[8];
				Arrays.fill(readValues, 65535);
				int[] readValueTemp = new int[1];
				readValueTemp[0] = 65535;
				for (int i = 0 ; i < 8; i++){
					rc = sentinel.RNBOsproRead(packetBuffer, RainbowConstants.PASSWORD_CELL[i], readValueTemp);
					if (rc != 0){
						break;
					}
					readValues[i] = readValueTemp[0];
					readValueTemp[0] = 65535;
				}
				break;
			}
			case 5 : {
				readValues = new int[8];
				Arrays.fill(readValues, 65535);
				int[] readValueTemp = new int[1];
				readValueTemp[0] = 65535;
				for (int i = 0 ; i < 8; i++){
					rc = sentinel.RNBOsproRead(packetBuffer, RainbowConstants.HINT_CELL[i], readValueTemp);
					if (rc != 0){
						break;
					}
					readValues[i] = readValueTemp[0];
					readValueTemp[0] = 65535;
				}
				break;
			}
			case 6 : {
				readValues = new int[16];
				Arrays.fill(readValues, 65535);
				int[] readValueTemp = new int[1];
				readValueTemp[0] = 65535;
				for (int i = 0 ; i < 16; i++){
					rc = sentinel.RNBOsproRead(packetBuffer, RainbowConstants.USER_NAME_CELL[i], readValueTemp);
					if (rc != 0){
						break;
					}
					readValues[i] = readValueTemp[0];
					readValueTemp[0] = 65535;
				}
				break;
			}
			case 7 : {
				readValues = new int[16];
				Arrays.fill(readValues, 65535);
				int[] readValueTemp = new int[1];
				readValueTemp[0] = 65535;
				for (int i = 0 ; i < 16; i++){
					rc = sentinel.RNBOsproRead(packetBuffer, RainbowConstants.COMPANY_NAME_CELL[i], readValueTemp);
					if (rc != 0){
						break;
					}
					readValues[i] = readValueTemp[0];
					readValueTemp[0] = 65535;
				}
				break;
			}

		}
		// On any failure the partly filled array is dropped and null is returned, so callers must
		// check for null before decoding.
		if (rc != 0){
			String [] sms = new String[4];
			sms[0] = "Reading Hardware key is FAILED";
			sms[1] = "Reading of " + RainbowConstants.DATA_TYPES[dataTypeIndex] + " operation is aborted";
			sms[2] = "With following error:";
			sms[3] = RainbowConstants.ERROR_MESSAGE[rc];
			Handler.instance().popMessage(sms,"Problem reading HW key","error");
			readValues = null;
		}
		return readValues;
	}
	
	
	/**
	 * Self-test that writes today's date string to the date cells, reads it back, decodes it and
	 * parses it into a Date. Constructor failures are swallowed, and the test stops if no key was
	 * found.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		HardwareKeyConnector hardKey = null;
		
		log.info("Checking the date conversion");
		String date = UtilsLeo.getDateString(new Date());
		// The logged byte count can be compared with the date cells' capacity, since writeData
		// rejects anything longer with code 77.
		byte[] buff = String.valueOf(date).getBytes();
		log.info("Number of bytes= " + buff.length);
		log.info("Date string= "+date);
		
		try{
			log.info("connecting to hdwrt key...");
			hardKey = new HardwareKeyConnector();
		}
		catch (Exception e){
		}
		
		if (hardKey == null) return;
		String[] userLocations = {"847C", "F466", "0544"};
		log.info("Writing date...");
		hardKey.writeData(8, date, userLocations);
		
		log.info("Reading date back...");
		String dateOut = hardKey.decodeIntArray(hardKey.readData(8));
		log.info("String back= "+dateOut);
		Date dd = UtilsLeo.convertStringToDate(dateOut);
		log.info("Date= "+dd.toLocaleString());
	
		
			
	}
}
