/*
 * Builds the reply strings sent back over the socket, with the same delimiters as incoming
 * commands. Result and error replies start with "$Results$$Name$<fileName>;" followed by
 * Constants.SEPARATOR. Memory and info replies start with the $StatusInfo$ tag and carry no file
 * name. All four methods are static and only concatenate, appending values as given.
 */
package lordano.io;

import java.util.Collection;
import java.util.Iterator;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.parse.FilmstackScriptParser;

/**
 * extracts the data to be sent to the socket as a string, it is written
 * in a tag separated format similar to the RemoteCommands
 * 
 *
 */

public class ResultsMessageCreator { 
	
	/**
	 * Concatenate a string from the filmstack
	 * Format: $Results$$Name$fileName;<separator>$GOF$gof;$Filmstack$Name=name:
	 * $Parameter$Name=n1:Value=v1;$Parameter$Name=n2:Value=v2;$QuickFilm$script;
	 */
	public static String createDataString(String fileName, FilmStack filmstack, Collection calculatedParameters, String sgof) {
		StringBuffer buff = new StringBuffer();	
		buff.append(RemoteCommandDefinition.RESULTS);
		buff.append(RemoteCommandDefinition.NAME_TAG);
		buff.append(fileName);
		buff.append(RemoteCommandDefinition.SEMICOLON);
		buff.append(Constants.SEPARATOR);
		buff.append(RemoteCommandDefinition.GOF_TAG);
		buff.append(sgof);
		buff.append(RemoteCommandDefinition.SEMICOLON);		
		buff.append(RemoteCommandDefinition.FILMSTACK_TAG);
		buff.append(RemoteCommandDefinition.NAME);
		buff.append(RemoteCommandDefinition.EQUAL);
		// filmstack must not be null. Its Name item ends with ':' rather than ';', so the first
		// ';' after $Filmstack$ closes either the first parameter or the script.
		buff.append(filmstack.getName());
		buff.append(RemoteCommandDefinition.COLON);

		// Example: a parameter "1_Thickness" displaying 120 adds
		// "$Parameter$Name=1_Thickness:Value=120;"; a null or empty collection adds nothing, and
		// each element must be a Parameter or the cast fails.
		if (calculatedParameters != null && !calculatedParameters.isEmpty()) {
			//write list
			
			Iterator iterator = calculatedParameters.iterator();
			while (iterator.hasNext()) {
				Parameter currentParam = (Parameter) iterator.next();
				buff.append(RemoteCommandDefinition.PARAMETER_TAG);
				buff.append(RemoteCommandDefinition.NAME);
				buff.append(RemoteCommandDefinition.EQUAL);
				buff.append(currentParam.getName());
				buff.append(RemoteCommandDefinition.COLON);
				buff.append(RemoteCommandDefinition.VALUE);
				buff.append(RemoteCommandDefinition.EQUAL);
				buff.append(currentParam.getDisplayValue());
				buff.append(RemoteCommandDefinition.SEMICOLON);
			}			
		}
		buff.append(RemoteCommandDefinition.FILMSTACK_SIGNATURE);
		//store filmstack in a small script
		FilmstackScriptParser scriptParser = new FilmstackScriptParser();
		scriptParser.setFilmstack(filmstack);
		buff.append(scriptParser.getDisplayString());
		buff.append(RemoteCommandDefinition.SEMICOLON);
		return buff.toString();
	}	
	
	/**
	 * creates the error message for the socket
	 * @param fileName
	 * @param errorCode
	 * @param message
	 */
	public static  String createErrorDataString(String fileName, int errorCode, String message) {
		StringBuffer buff = new StringBuffer();
		buff.append(RemoteCommandDefinition.RESULTS);		
		buff.append(RemoteCommandDefinition.NAME_TAG);
		buff.append(fileName);
		buff.append(RemoteCommandDefinition.SEMICOLON);
		buff.append(Constants.SEPARATOR);
		buff.append(RemoteCommandDefinition.ERROR_TAG);
		buff.append(RemoteCommandDefinition.ERROR_CODE);
		buff.append(RemoteCommandDefinition.EQUAL);
		buff.append(errorCode);
		//message can be null
		if (message ==  null) {
			buff.append(RemoteCommandDefinition.SEMICOLON);
		} else { 
		 	buff.append(RemoteCommandDefinition.COLON);
			buff.append(RemoteCommandDefinition.ERROR_MESSAGE);
			buff.append(RemoteCommandDefinition.EQUAL);
			buff.append(message);
			buff.append(RemoteCommandDefinition.SEMICOLON);			
		}	
		return buff.toString();
	}
	
	/**
	 * creates the string with the memory information
	 */
	public static String createMemoryMessage() {
		// A garbage collection is requested first, so free memory is read after unreachable
		// objects may have been reclaimed; totalMemory is the heap currently reserved by the JVM,
		// not its maximum.
		Runtime.getRuntime().gc();
		StringBuffer buff = new StringBuffer();				
		buff.append(RemoteCommandDefinition.INFO_TAG);
		buff.append(RemoteCommandDefinition.MEMORY_TAG);		
		//		return the string in the format $StatusInfo$$Memory$FreeMemory=1024:AllocatedMemory=2048;
		buff.append(RemoteCommandDefinition.FREE_MEMORY);		
		buff.append(RemoteCommandDefinition.EQUAL);
		buff.append(String.valueOf(Runtime.getRuntime().freeMemory()));
		buff.append(RemoteCommandDefinition.COLON);		
		buff.append(RemoteCommandDefinition.ALLOCATED_MEMORY);
		buff.append(RemoteCommandDefinition.EQUAL);
		buff.append(String.valueOf(Runtime.getRuntime().totalMemory()));
		buff.append(RemoteCommandDefinition.SEMICOLON);
		return buff.toString();
	}
	
	public static String createInfoMessage(String message) {
		StringBuffer buff = new StringBuffer();				
		buff.append(RemoteCommandDefinition.INFO_TAG);
		buff.append(RemoteCommandDefinition.MESSAGE);
		buff.append(RemoteCommandDefinition.EQUAL);
		// Example: "ready" gives "$StatusInfo$StatusMessage=ready;".
		buff.append(message);
		buff.append(RemoteCommandDefinition.SEMICOLON);
		return buff.toString();		
	}
}
