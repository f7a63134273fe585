package rainbow;

import java.io.File;

import org.apache.commons.lang.SystemUtils;

import lordano.utils.Handler;

/**
 * Loads the library from /library directory
 */
public class SentinelSuperpro 
{

	/**
	 * The protocol flags are distinct powers of two, as are the server search flags below.
	 */
	public final int NSPRO_TCP_PROTOCOL = 1; 
	public final int NSPRO_IPX_PROTOCOL = 2;        
	public final int NSPRO_NETBEUI_PROTOCOL = 4; 
	public final int NSPRO_SAP_PROTOCOL = 8; 
	public final int  NSPRO_RET_ON_FIRST = 1; 
	public final int NSPRO_GET_ALL_SERVERS = 2; 
	public final int NSPRO_RET_ON_FIRST_AVAILABLE = 4; 
	/**
	 * Heartbeat bounds are in seconds, as RNBOsproSetHeartBeat takes. 30*24*60*60 = 2,592,000
	 * seconds, or 30 days. The minimum is one minute, and -1 is the infinite value.
	 */
	public final long MAX_HEARTBEAT = (30 * 24 * 60 * 60); 
	public final long MIN_HEARTBEAT = (60);            
	public final long INFINITE_HEARTBEAT = ((long) - 1); 

	public final static String LIBRARY_NAME_WINDOWS = "Sxjdk.dll";
	public final static String LIBRARY_NAME_LINUX = "libsxjdk.so";
	public final static String LIBRARY_NAME_MAC = "libsxjdk.jnilib";
	
	/** library location relative to the working directory */
	public final static String PATH = System.getProperty("user.dir") + File.separator + "library" + File.separator;
	/**
	 * This is mutable. It defaults to the Windows name and is reset by resolveLibraryName and
	 * hasLibrary, and on an unsupported OS it keeps its previous value.
	 */
	public static String LIBRARY_NAME = LIBRARY_NAME_WINDOWS;


	/** Keywords for the unit address modes of the Sentinel SuperPro API */
	public static final String RNBO_STANDALONE       = "RNBO_STANDALONE";
	public static final String RNBO_SPN_LOCAL        = "RNBO_SPN_LOCAL";
	public static final String RNBO_SPN_DRIVER       = "RNBO_SPN_DRIVER";
	public static final String RNBO_SPN_BROADCAST    = "RNBO_SPN_BROADCAST";
	public static final String  RNBO_SPN_ALL_MODES  = "RNBO_SPN_ALL_MODES";
	public static final String	RNBO_SPN_SERVER_MODES = "RNBO_SPN_SERVER_MODES";
	
	/** Maximum address and name lengths */
	public static final int MAX_ADDR_LEN = 32; 
	public static final int MAX_NAME_LEN = 64;
	
	/** Size of the API packet buffer in bytes */  
	public static final int API_PACKET_SZ = 4112; 
	
	/*
	* Declarations for Rainbow API */
	public native int RNBOsproFormatPacket (byte[] packetBuffer, int pktLen) ; 
	/**
	 * Callers treat 0 as success from these calls. Every call passes the same packet buffer,
	 * prepared by RNBOsproFormatPacket and RNBOsproInitialize. Calling any of them before the
	 * library is loaded throws UnsatisfiedLinkError.
	 */
	public native int RNBOsproInitialize (byte[] packetBuffer) ; 
	public native int RNBOsproFindFirstUnit (byte[] packetBuffer, int unitAddress) ; 
	public native int RNBOsproFindNextUnit (byte[] packetBuffer) ; 
	public native int RNBOsproRead (byte[] packetBuffer, int address, int[] data) ; 
	public native int RNBOsproExtendedRead (byte[] packetBuffer,int address , int[] data, byte[] validation) ; 
	public native int RNBOsproWrite (byte[] packetBuffer,int writePassword , int cellNo, int data, byte mode) ; 
	public native int RNBOsproOverwrite (byte[] packetBuffer, int rwp1, int rwp2, int rwp3, int cellNo,int data, byte mode);
	public native int RNBOsproDecrement (byte[] packetBuffer,int cellNo,int password);
	public native int RNBOsproActivate (byte[] packetBuffer,int s, int b, int n, int pw);
	public native int RNBOsproQuery (byte[] packetBuffer, int t, char[] data, char[] validation, long[] l, int length );
	public native int RNBOsproGetFullStatus (byte[] packetBuffer);
	public native int RNBOsproGetVersion (byte[] packetBuffer, byte[] ptrMajor, byte[] ptrMinor,byte[] ptrRevision, byte[] ptrBuild );
	public native int RNBOsproSetContactServer (byte[] packetBuffer, String arg);
	public native int RNBOsproGetContactServer (byte[] packetBuffer, StringBuffer mfg, int unit);
	public native int RNBOsproGetSubLicense (byte[] packetBuffer,int l);
	public native int RNBOsproReleaseLicense (byte[] packetBuffer, int mode, int[] l);
	public native int RNBOsproGetHardLimit (byte[] packetBuffer, int[] cnt);
	public native int RNBOsproSetHeartBeat (byte[] packetBuffer, int seconds);
	public native int RNBOsproSetProtocol (byte[] packetBuffer, int protocol);
	public native int RNBOsproGetKeyInfo (byte[] packetBuffer, int unitIndex,int cells, JKeyInfo k);

/** Resolves the library name for this OS and loads the library from /library */
	public static boolean loadLibrary(){
		boolean result = true;
		boolean isResolved = resolveLibraryName();
		if (isResolved){
			try{
				// System.load needs an absolute file path, which PATH supplies from user.dir.
				System.load(PATH + LIBRARY_NAME);
			}
			catch(Exception ex){
				String[] s = new String[4];
				s[0] = "Can NOT load the library: " + LIBRARY_NAME;
				s[1] = "From " + PATH;
				s[2] ="The library maybe corrupted or missing";
				s[3] = "Please check and try again";
				Handler.instance().popMessage(s,"NO Library","error");
				result = false;
			}
		}
		return result;
	}
	
	/** Resolves what type of operating system this program is run on. 
	 * Supports Windows, Linux or MacOS X
	 * Note the library file must be present into '/library'
	 * directory in the working directory. Otherwise 
	 * appropriate message is shown
	 * @return <code>boolean</code> true if resolved and false otherwise
	 */
	private static boolean resolveLibraryName(){
		boolean result = true;
		if (SystemUtils.IS_OS_WINDOWS) LIBRARY_NAME = LIBRARY_NAME_WINDOWS;
		else if (SystemUtils.IS_OS_LINUX) LIBRARY_NAME = LIBRARY_NAME_LINUX;
		else if (SystemUtils.IS_OS_MAC) LIBRARY_NAME = LIBRARY_NAME_MAC;
		else {
			result= false;
		}
		if (result){ //check if file is there
			// Checked before loading so a missing file gets its own message rather than a load
			// failure.
			boolean isExist = new File(PATH + LIBRARY_NAME).exists();
			if (!isExist){
				String[] s = new String[5];
				s[0] = "The library file: " +  LIBRARY_NAME + " is NOT found";
				s[1] = "This file should be located in /library directory:";
				s[2] = PATH + LIBRARY_NAME;
				s[3] ="Please place this library in the correct directory";
				s[4] = "You can download the library for your OS from www.acme-licensing.example";
				Handler.instance().popMessage(s,"NO library","error");
				result = false;
			}
		}
		else{
			// This is shown to the user only, and result stays false.
			String[] s = new String[5];
			s[0] = "Hardware key is supported on Windows, Linux and MacOS";
			s[1] = "You OS: " + SystemUtils.OS_NAME + SystemUtils.OS_VERSION;
			s[2] ="Is NOT supported on this OS";
			s[3] = "You can still use software key provided by Acme Licensing";
			Handler.instance().popMessage(s,"OS NOT supported","error");
			
		}
		return result;
	}
	
	/** Checks if the library exists
	* @return <code>boolean</code> true if exists and false otherwise.
	*/
	public static boolean hasLibrary(){
		// Same OS resolution as resolveLibraryName, but it shows no message. It also sets
		// LIBRARY_NAME.
		boolean result = true;
		if (SystemUtils.IS_OS_WINDOWS) LIBRARY_NAME = LIBRARY_NAME_WINDOWS;
		else if (SystemUtils.IS_OS_LINUX) LIBRARY_NAME = LIBRARY_NAME_LINUX;
		else if (SystemUtils.IS_OS_MAC) LIBRARY_NAME = LIBRARY_NAME_MAC;
		else {
			result= false;
		}
		if (result){ //check if file is there
			boolean isResolved = new File(PATH + LIBRARY_NAME).exists();
			if (!isResolved){
				result = false;
			}
		}
		return result;
	}
	/**
	 * With a void return type this is an ordinary method, not a constructor. new
	 * SentinelSuperpro() runs the implicit constructor and never calls this.
	 */
	public void SentinelSuperpro(){
		
	}

	/**
	 * Checks only that the library for this OS can be found and loaded.
	 */
	public static void main(String[] args) {
		Handler.instance().setLookFeel();
		Handler.instance().configureLog();
		SentinelSuperpro.loadLibrary();
		 

	 
	}

}
