/*
 * Turns a remote command string into changes on a filmstack and a set of request flags.
 * parseCommandString looks for each section tag in a fixed order (filmstack, parameters,
 * calculation, log, cache, memory) and hands the text between the tag and the next ';' to a
 * section parser. The filmstack section runs first, so parameter names resolve against a stack it
 * may have just loaded from the database. The current filmstack and the flags persist between
 * calls and are read back through the getters. Any failure stops the remaining sections, is
 * logged, and queues an error reply with DataSourceServer.
 */
package lordano.io;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Parses the remote commands. The remote commands
 * are formatted as Strings, concatenating tags, parameters, and values. For
 * example tag=parameter:property=value.
 * The current commands, tags, parameters accepted are defined in the interface
 * RemoteCommandDefinition.
 *
 */

public class RemoteCommandParser implements RemoteCommandDefinition {

	private Category logger;
	private FilmStack filmstack;
	/**
	 * None of these flags is reset when a parse starts, so a value holds until a later command
	 * sets it again; memoryRequest is only ever set to true in this class.
	 */
	private boolean startCalculation;
	private boolean logged;
	private boolean cached;
	private boolean cacheClear;
	private boolean memoryRequest;
	private String resultsName;
	
	/**
	 * The filmstack may be null; the first $Filmstack$Name= then loads one. resultsName labels
	 * every error reply this parser sends.
	 */
	public RemoteCommandParser(FilmStack filmstack, String resultsName) {
		super();
		logger = Category.getInstance("lordano.io.RemoteCommandParser");
		this.filmstack = filmstack;
		this.resultsName = resultsName;
	}

	/** The current filmstack */
	public FilmStack getFilmstack() {
		return filmstack;
	}

	/** Returns true if a Calculate command has been sent */
	public boolean isStartCalculation() {
		return startCalculation;
	}

	public boolean isLogged() {
		return logged;
	}

	public boolean isCached() {
		return cached;
	}

	public boolean isCacheClear() {
		return cacheClear;
	}

	public boolean isMemoryRequest() {
		return memoryRequest;
	}

	/**
	 * The valid commands are definded in the interface RemoteCommandDefinition
	 * RemoteCommand format <Block>; <Block> and each Block is composed by a tag
	 * or command name, and it can contain parameters formatted in the way:
	 * <Parameter><property>=<value>
	 * The parameter by its turn can be formatted in the way 
	 * <databasedId><parameterName> The number is the database id of the
	 * material, and the parameterName is the property within the material
	 * example $Parameter$Name=1_Thickness:Value=10;
	 * 
	 * @param remoteCommandString the command string
	 * @return false if the command could not be parsed
	 */
	public boolean parseCommandString(String remoteCommandString) {
		// Sections applied before a failure stay applied: a filmstack loaded here is kept even
		// when a later parameter block fails and false is returned.
		boolean result = true;
		try {
			//filmstack
			if (containsFilmstackTag(remoteCommandString)) {
				parseFilmstackBlock(remoteCommandString);
			}
			//paramters
			if (containsParameterTag(remoteCommandString)) {
				parseParameterBlocks(remoteCommandString);
			}
			//calculation
			if (containsCalculationTag(remoteCommandString)) {
				int indexStart = remoteCommandString.indexOf(CALCULATION_TAG) ;
				// Only the first occurrence of the tag counts; if no ';' follows it, indexOf
				// returns -1, substring throws, and the Throwable branch below reports it.
				String s = remoteCommandString.substring(indexStart + CALCULATION_TAG.length(), remoteCommandString.indexOf(SEMICOLON, indexStart));
				parseCalculationBlock(s);
			}
			//logging
			if (containsLogTag(remoteCommandString)) {
				int indexStart = remoteCommandString.indexOf(LOG_TAG) ;			
				String s = remoteCommandString.substring(indexStart + LOG_TAG.length(), remoteCommandString.indexOf(SEMICOLON, indexStart));				
				parseLogBlock(s);
			}
			//cache
			if (containsCacheTag(remoteCommandString)) {
				int indexStart = remoteCommandString.indexOf(CACHE_TAG);
				String s = remoteCommandString.substring(indexStart + CACHE_TAG.length(), remoteCommandString.indexOf(SEMICOLON, indexStart));										
				parseCacheBlock(s);
			}
			//memory
			if (containsMemoryTag(remoteCommandString)) {
				memoryRequest = true;
			}
		} catch (CommandParsingException pe) {
			logger.error("Exception parsing transmission command", pe);
			result = false;			
			// Other throwables fall to the next branch, where getMessage may be null;
			// createErrorDataString accepts a null message.
			DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString(resultsName, TRANSMISSION_FORMAT_ERROR, pe.getFlatMessageDesc()));
		}catch (Throwable t) {
			logger.error("Exception parsing transmission command", t);
			result = false;			
			DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString(resultsName, TRANSMISSION_FORMAT_ERROR, t.getMessage()));
		}

		return result;
	}
	
	/**
	 * protocol: $Filmstack$ 
	 * @param remoteCommandString
	 */
	private boolean containsFilmstackTag(String remoteCommandString) {
		// StringUtils.contains is null-safe, so a null command string matches no tag and
		// parseCommandString returns true without changing anything.
		return StringUtils.contains(remoteCommandString, FILMSTACK_TAG);		
	}

	/**
	 * protocol: $Parameter$ 
	 * @param remoteCommandString
	 */
	private boolean containsParameterTag(String remoteCommandString) {
		return StringUtils.contains(remoteCommandString, PARAMETER_TAG);
	}
	
	private boolean containsCalculationTag(String remoteCommandString) {
		return StringUtils.contains(remoteCommandString, CALCULATION_TAG);
	}
	
	private boolean containsLogTag(String remoteCommandString) {
		return StringUtils.contains(remoteCommandString, LOG_TAG);
	}
	
	private boolean containsCacheTag(String remoteCommandString) {
		return StringUtils.contains(remoteCommandString, CACHE_TAG);
	}
	
	private boolean containsMemoryTag(String remoteCommandString) {
		return StringUtils.contains(remoteCommandString, MEMORY_TAG);
	}
		
	/**
	 * Loads the filmstack from the database
	 * @param filmstackName
	 * @return the filmstack, or null if it was not found
	 */
	private FilmStack loadFilmstack(String filmstackName) {
		return (FilmStack) DbManager.instance().getItem("Filmstack", filmstackName);
	}

	/**
	 * the layer string is either a material name or <thickness>_<materialName>;
	 * without a thickness DEFAULT_THICKNESS is used
	 * @param layerString
	 * @return the layer, or null if the material was not found
	 */

	private Layer parseLayer(String layerString) throws CommandParsingException{
		Layer result = null;
		double layerThickness = RemoteCommandDefinition.DEFAULT_THICKNESS;
		String materialString = layerString; 
		try {
			// StringUtils.split drops empty tokens, so "50_MatA" gives thickness 50 and material
			// "MatA", "50_a_b" uses only "a", and "_MatA" leaves one token and ends in a
			// CommandParsingException.
			int indexName = layerString.indexOf(UNDERSCORE);
			if (indexName != -1) {
				String[] thicknessAndMaterial = StringUtils.split(layerString, UNDERSCORE);
				layerThickness = UtilsLeo.stringToDouble(thicknessAndMaterial[0]);
				materialString = thicknessAndMaterial[1];			
			}
			Material mat = (Material) DbManager.instance().getItem("Material",materialString);
			// An unknown material is not an error here; null is returned and the caller decides.
			if (mat != null) {
				result = new Homogen(mat, layerThickness);			
			}
		} catch (Throwable t) {
			throw new CommandParsingException("Cannot get layer: " + layerString, t.getMessage());
		}
		return result;
	}
	
	/**
	 * isLogged=true
	 * @param tagBlock
	 */
	private void parseLogBlock(String tagBlock) {
		try {
			// Expects "isLogged=<bool>"; Boolean.valueOf gives true only for "true" in any letter
			// case, so any other value turns logging off, and a different key is ignored.
			String[] param = StringUtils.split(tagBlock, EQUAL);
			if (param[0].equals(LOG)) {
				logged = Boolean.valueOf(param[1]).booleanValue();
			}
		} catch (Throwable t) {		
			// Thrown without a throws clause, so CommandParsingException is unchecked; an item
			// with no '=' value such as "isLogged" arrives here through an index error.
			throw new CommandParsingException("Cannot parse the log block ", t.getMessage());
		}
	}
	
	private void parseCacheItem(String cacheItem) {
		// Unlike the other section parsers this has no catch, so a malformed item is reported
		// through parseCommandString's Throwable branch.
		String[] param = StringUtils.split(cacheItem, EQUAL);
		if (param[0].equals(CACHE)) {
			cached = Boolean.valueOf(param[1]).booleanValue();
		} else if (param[0].equals(CACHE_CLEAR)) {
			cacheClear = Boolean.valueOf(param[1]).booleanValue();
		}
	}
	
	private void parseCacheBlock(String tagBlock) {
		// "isCached=true:isCacheCleared=false" yields two items and sets both flags; a body with
		// no ':' is one item.
		if (tagBlock.indexOf(COLON) != -1) {
			String[] cacheItems = StringUtils.split(tagBlock, COLON);
			for (int i=0; i<cacheItems.length; i++) {
				parseCacheItem(cacheItems[i]);
			}
		} else {
			parseCacheItem(tagBlock);
		}
	}
	
	/**
	 * def: $Calculation$isCalculated=true
	 * @param calculationBlock
	 */
	private void parseCalculationBlock(String calculationBlock) {
		try {
			String[] param = StringUtils.split(calculationBlock, EQUAL);					
			if (param[0].equals(CALCULATED)) {
				// The value is assigned, so "isCalculated=false" clears a flag set by an earlier
				// command.
				startCalculation = Boolean.valueOf(param[1]).booleanValue();		
			}							
		} catch (Throwable t) {
			throw new CommandParsingException("Cannot parse the Calculate block ", t.getMessage());			
		}
	}
	
	private FilmStack parseFilmstackBlock(String remoteCommandString) {
		int indexFilmstack = remoteCommandString.indexOf(FILMSTACK_TAG);
		FilmStack newFilmstack = filmstack;
		// All whitespace is removed, also inside names. The body runs to the first ';' after the
		// tag, so in the sample in main it swallows "$Parameter$Name=1_Thickness", "Value=15000"
		// and the rest of that block; these match no key here and are skipped.
		String filmstackString = StringUtils.deleteWhitespace(remoteCommandString.substring(indexFilmstack + FILMSTACK_TAG.length(), remoteCommandString.indexOf(SEMICOLON, indexFilmstack)));
		String[] filmstackUninterpreted = StringUtils.split(filmstackString, COLON);
		// Items are applied in order, so Name must precede Reset, addLayer and repeatLayer, or
		// those act on the previously current filmstack.
		for (int i = 0; i <filmstackUninterpreted.length; i++) {
			String[] param = StringUtils.split(filmstackUninterpreted[i], EQUAL);
			if (param[0].equals(NAME)) {
				String filmstackName = param[1];
				// The database is queried only when the name differs from the current stack; an
				// unknown name keeps the current stack and is only logged, with no error reply.
				if (filmstack == null || !filmstack.getName().equals(filmstackName)) {
					newFilmstack = loadFilmstack(filmstackName);
					if (newFilmstack != null) {							
						filmstack = newFilmstack;
					} else {
						newFilmstack = filmstack;
						logger.error(new StringBuffer().append("Filmstack: ").append(param[1]).append(" was not found in the database").toString());
					}					
				}
			} else if (param[0].equals(RESET)) {
				// With no filmstack loaded, newFilmstack is null and this throws, ending the
				// parse.
				if (param[1].equals(Boolean.toString(true))) {
					newFilmstack.resetDisplayCalcParameters();
				}
			} else if (param[0].equals(ADD_LAYER)) {
				Layer layer = parseLayer(param[1]);
				if (layer != null && filmstack != null) {
					newFilmstack.addLayer(layer);
				} else {
					throw new CommandParsingException("Cannot add the layer", param[0] + " " + param[1]);		
				}
			} else if (param[0].equals(ADD_REPEAT_LAYER)) {
				// "repeatLayer=2" gives index 1 and appends a clone of the second layer; the cast
				// truncates fractions, and an index outside the stack is ignored without error.
				int layerIndex = (int) UtilsLeo.stringToDouble(param[1]) -1;
				if (layerIndex >= 0 && layerIndex < newFilmstack.getNumLayers()) {
					Layer repeatedLayer = newFilmstack.getLayer(layerIndex);
					if (repeatedLayer != null) {					
						try {
							newFilmstack.addLayer((Layer) repeatedLayer.clone());
						} catch (CloneNotSupportedException cne) {
							logger.error("This should have never happened", cne);
							throw new CommandParsingException(cne.getMessage(), "Cloning the layer");
						}
					} 				
				}	
			}
		}		
		return newFilmstack;
	}
	
	private void parseParameterBlocks(String remoteCommandString) throws CommandParsingException {		
		//parse the parameters blocks		
		int indexParameter = -1;
		// Each pass cuts the string just past the tag found, so the next search starts after the
		// current block.
		while ((indexParameter = StringUtils.indexOf(remoteCommandString,PARAMETER_TAG)) != -1) {
			remoteCommandString = remoteCommandString.substring(indexParameter + PARAMETER_TAG.length());
			// Outside the try: a block with no closing ';' is reported as a plain exception, not
			// the wrapped one below.
			String param = remoteCommandString.substring(0, remoteCommandString.indexOf(SEMICOLON));			
			try {
				parseParameter(param);
			} catch (Throwable t) {
				logger.error(new StringBuffer().append("Problem parsing parameter block:").append(param).toString());
				throw new  CommandParsingException(t.getMessage(), new StringBuffer().append("Problem parsing parameter block:").append(param).toString());
			}
		}
	}	
	
	private void parseParameter(String parameterString) {
		Parameter parameter = null;
		String[] parameterUninterpreted = StringUtils.split(parameterString, COLON);
		String parameterName = null;
		for (int j = 0; j <parameterUninterpreted.length; j++) {
			String [] param = StringUtils.split(parameterUninterpreted[j], EQUAL);
			//get the parameter from the current filmstack
			if (param[0].equals(NAME)) {
				// Name must come first: before it, Value returns quietly and the other keys fail
				// on a null parameter. An unknown name ends the block silently; a null filmstack
				// throws.
				parameter = filmstack.getParameterByName(param[1], true);
				if (parameter == null) {
					return;
				}
			} else if (param[0].equals(VALUE)) {
				double val = UtilsLeo.stringToDouble(param[1]);
				if (parameter == null) {
					return;
				} else {
					parameter.setValue(val);
				}
			}  else if (param[0].equals(UNIT)) {
				parameter.setUnit((int) UtilsLeo.stringToDouble(param[1]));
			} else if (param[0].equals(MIN_CONSTRAINT)) {				
				parameter.setConstraintMin(UtilsLeo.stringToDouble(param[1]));
			} else if (param[0].equals(MAX_CONSTRAINT)) {
				parameter.setConstraintMax(UtilsLeo.stringToDouble(param[1]));
			} else if (param[0].equals(DISPLAYED)) {
				// The Boolean unboxes for the comparison; only "true" in any case sets the flag,
				// anything else clears it.
				if ( Boolean.valueOf(param[1]) == true) {
					parameter.setDisplayed(true);
				} else {
					parameter.setDisplayed(false);
				} 
			} else if (param[0].equals(CALCULATED)) {
				if (Boolean.valueOf(param[1]) ==true) {
					parameter.setCalculate(true);
				} else {
					parameter.setCalculate(false);
				}
			} 
		}
	}
	
	
	public static void main(String[] args) {
		Handler.instance().configureLog();

		// With no filmstack given, the sample relies on the name being found in the database;
		// otherwise the first parameter block fails on the null filmstack and an error reply is
		// queued.
		RemoteCommandParser parser = new RemoteCommandParser(null, "test");
		parser.parseCommandString("$Filmstack$Name=CIGS_CdS:$Parameter$Name=1_Thickness:Value=15000:isDisplayed=true:isCalculated=true:minConstraint=12000:maxConstraint=20000;$Parameter$Name=1_Composition:Value=40;$Parameter$Name=3_Scale:Value=1.1;");
	}		
}
