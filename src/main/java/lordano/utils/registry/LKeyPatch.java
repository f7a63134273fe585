/*
 * Turns a four-entry string array (id, password flag, company name, user name) into a record of
 * which registry fields need changing and to what. A company or user given as the literal "null",
 * in any case, is stored as real null, which makes needChange report that field as unchanged.
 * getValue returns the company or user text, and getIdString hex-encodes the id followed by the
 * password flag. main builds one from the command-line arguments and logs that id string.
 */
package lordano.utils.registry;

import java.io.Serializable;

import org.apache.log4j.Category;

import rainbow.HardwareKeyConnector;

import lordano.utils.Handler;

public class LKeyPatch
	implements Serializable{

		private boolean password = false;
		private String companyName = null;
		private String userName = null;
		private String id;

		/**
		 * Used both as indexes into the constructor's array and as field codes for needChange and
		 * getValue.
		 */
		public static final int ID_NAME = 0;
		public static final int PASS 	= 1;
		public static final int COMPANY = 2;
		public static final int USER 	= 3;

		private static Category log = Category.getInstance("lordano.utils.registry.LKeyPatch");
		
		private static final long serialVersionUID = -1061575022419090808L;
		
		/**
		 * param needs at least four entries and a non-null param[PASS]; only the exact string "1"
		 * turns the password flag on, so "true" or "01" leave it false.
		 */
		public LKeyPatch(String[] param){
			
			id = param[ID_NAME];
			
			if (param[PASS].equals("1"))
				password = true;
			
			companyName	= param[COMPANY];
			if (companyName != null && companyName.equalsIgnoreCase("null"))
				companyName = null;
			
			userName	= param[USER];
			if (userName != null && userName.equalsIgnoreCase("null"))
				userName = null;
			
		}

		/**
		 * ID_NAME and any unknown code fall to the default branch and return false.
		 */
		public boolean needChange(int field){
			
			boolean isChanged = false;
			
			switch (field){
				case PASS   	:
					isChanged = password;
					break;
				case COMPANY	:
					isChanged = (companyName != null);
					break;
				case USER		:
					isChanged = (userName != null);
					break;
				default 		:
			}
			return isChanged;
		}

		/**
		 * Only COMPANY and USER carry values; every other code returns null.
		 */
		public String getValue(int field){

			String value = null;

			switch (field){
				case COMPANY	:
					value = companyName;
					break;
				case USER		:
					value = userName;
					break;
				default 		:
			}
			return value;

		}

		public String getIdString(){
			StringBuffer b = new StringBuffer();
			b.append(id);
			// For id "A" with the flag off, the text encoded is "Afalse", turned into bytes with
			// the platform default charset before hex conversion.
			b.append(String.valueOf(password));
			return HardwareKeyConnector.bytesToHex(b.toString().getBytes());
		}

		public static void main(String[] args){
			
			Handler.instance().configureLog();
			
			// args needs at least four entries; these replacements repeat the constructor's own
			// "null" handling.
			if (args[COMPANY].equalsIgnoreCase("null"))
				args[COMPANY] = null;
			
			if (args[USER].equalsIgnoreCase("null"))
				args[USER] = null;

			LKeyPatch patch = new LKeyPatch(args);
			log.info("ID String= "+patch.getIdString());
		}
}
