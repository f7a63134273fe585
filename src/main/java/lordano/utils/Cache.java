/*
 * Keeps a serializable store of records for one project, split into eleven maps chosen by an
 * integer type code that indexes KEY_STRING. Every public accessor resolves its map through
 * getTypedMap; on an invalid type it logs the error and returns a neutral value instead of
 * throwing. Film stack history goes into two TreeMaps whose keys get a running-number prefix, and
 * stringComp orders those keys by that number. SpectraSet and ResultsSet are the value objects
 * stored in these maps, and they copy their inputs when they are built. The whole object graph is
 * written to disk and read back by CacheMgr.
 */
package lordano.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;

public class Cache implements Serializable {

	protected static Category m_cat = Category
					.getInstance("lordano.utils.Cache");

	private static final long serialVersionUID = -6615041040119312363L;
	public static final String	MES_DIR	                 = "mes_dir";
	public static final String	RES_DIR                  = "res_dir";






	public static final String	IMAGE_DIR                = "image_dir";
	public static final String	IMAGE_EXPORT             = "image_export";
	public static final String	BIL_PATH                 = "bil_path";
	public static final String	BATCH_MES_DIR            = "batch_mes_dir";
	public static final String	CALC_RES_DIR             = "calc_results_dir";
	public static final String	SIMULATED_SERIES_COLOR   = "simulation_color";
	public static final String	CALCULATED_SERIES_COLOR  = "calculated_color";
	public static final String	MEASURED_SERIES_COLOR    = "measured_color";
	public static final String ENABLE_COLOR_CODING = "enable_color_coding";
	public static final String COLOR_CODED_WEIGHT = "color_coded_weight";

	public static final String SUBSCRIPTION_REMINDER = "sub_reminder";
	public static final String DATA_WAVELENGTH_REMINDER = "data_range_reminder";

	public static final String MEAS_TEMPLATE_REMINDER = "meas_template_reminder";

	public static final String MEAS_WAVELENGTH_RANGE = "meas_wavelength_range";
	public static final String MEAS_ANGLE_RANGE = "meas_angle_range";


	/**
	 * Each type code is an index into KEY_STRING, so the codes must stay 0 to 10 in the same order
	 * as that array; getTypedMap rejects any value outside it.
	 */
	public static final int		SIMULATION		=	0;
	public static final int		CALCULATION		=	1;
	public static final int		ERROR			=	2;
	public static final int		STATISTICS		=	3;
	public static final int		FILMSTACK		=	4;
	public static final int		MATERIAL		=	5;
	public static final int		CALC_FILMSTACK	=	6;
	public static final int		DIRECTORY		=	7;
	public static final int		COLOR_CODING	=	8;
	public static final int		REMINDERS		=	9;
	public static final int		TEMPLATES		=	10;

	public static final String[] KEY_STRING = {"SIMULATION","CALCULATION","ERROR","STATISTICS","FILMSTACK","MATERIAL","CALC_FILMSTACK","DIRECTORY",
												"COLOR_CODING", "REMINDERS", "TEMPLATES"};

	private String m_Projname;
	/**
	 * Maps each KEY_STRING name to that type's record map; the constructor puts in one map per
	 * name, so a lookup by a valid type finds a map.
	 */
	private HashMap m_cacheMap = new HashMap(KEY_STRING.length);

	/**
	 * FILMSTACK and CALC_FILMSTACK use TreeMaps ordered by stringComp so that history entries sort
	 * by their numeric prefix; the other types use HashMaps, where the numbers are only initial
	 * capacities.
	 */
	Cache() {
		m_cacheMap.put (KEY_STRING[SIMULATION], new HashMap(10));
		m_cacheMap.put (KEY_STRING[ERROR], new HashMap(10));
		m_cacheMap.put (KEY_STRING[CALCULATION], new HashMap(10));
		m_cacheMap.put (KEY_STRING[FILMSTACK], new TreeMap(new stringComp()));
		m_cacheMap.put (KEY_STRING[CALC_FILMSTACK], new TreeMap(new stringComp()));
		m_cacheMap.put (KEY_STRING[MATERIAL], new HashMap(10));
		m_cacheMap.put (KEY_STRING[STATISTICS], new HashMap(10));
		m_cacheMap.put (KEY_STRING[DIRECTORY],new HashMap(4));
		m_cacheMap.put(KEY_STRING[COLOR_CODING],new HashMap(4));
		m_cacheMap.put(KEY_STRING[REMINDERS],new HashMap(2));
		m_cacheMap.put(KEY_STRING[TEMPLATES],new HashMap(2));
	}


	/** Method returns the internal map with allocated type */
	private  Map getTypedMap (int type) throws NoSuchElementException {
		Map map;
		// A negative type or one of 11 or more would index past KEY_STRING, so it is rejected here
		// before the array access.
		if ((type < 0) || (type >= KEY_STRING.length)) {
			throw new NoSuchElementException ("Selected type= "
							+ type + " is Invalid");
		}
		map=(Map)m_cacheMap.get(KEY_STRING[type]);
		if (map == null) {
			throw new NoSuchElementException ("Selected type= "
							+ type + " is not initialized -Internal problem");
		}
		return map;
	}


	/** Method returns true if the internal map is empty */
	public boolean isEmpty (int type) {
		Map map = null;
		try {
			map = getTypedMap(type);
		} catch (NoSuchElementException e) {
			m_cat.error("Wrong type "+type + "is selected",e);
			// An invalid type reports false, so callers cannot tell it apart from a non-empty map
			// except through the log.
			return false;
		}
		return map.isEmpty();
	}

	/** Method returns Set of al the keys in the selected type */
	public Set getList (int type) {
		Map map = null;
		try {
			map = getTypedMap(type);
		} catch (NoSuchElementException e) {
			m_cat.error("Wrong type "+type + "is selected",e);
			return null;
		}
		// Returns the map's live key view rather than a copy, so removing a key through this set
		// also removes the record from the cache.
		return map.keySet();
	}


	/** Return size of the internal map
	 * @param type	Type
	 * @return number of record the type.
	 */
	public int getSize  (int type) {
		Map map = null;
		try {
			map = getTypedMap(type);
		} catch (NoSuchElementException e) {
			m_cat.error("Wrong type "+type + "is selected",e);
			return 0;
		}
		return map.size();
	}


	/** Get record from cache - null if the record wasn't found
	 * @param type	Type of the Map
	 * @param key	Key of the Map
	 * @return		The Object which is stored there
	 */
	public Object getRecord (int type, String key) {
		Map map = null;
		try {
			map = getTypedMap(type);
		} catch (NoSuchElementException e) {
			m_cat.error("Wrong type "+type + "is selected",e);
			return null;
		}
		// Yields null both for an invalid type and for a key that has no record.
		return map.get(key);
	}

	/** Remove record from cache.
	 * @param type Type of Map
	 * @param key Key of object
	 * @return The object if the record was found
	 */
	public Object removeRecord (int type, String key) {
		Object obj=null;
		Map map;
		try {
			map = getTypedMap(type);
		} catch (NoSuchElementException e) {
			m_cat.error("Wrong type "+type + "is selected",e);
			return null;
		}
		if (map != null) {
			// Yields null when the key has no record; an invalid type has already returned null
			// above.
			obj=map.remove(key);
		}
		return obj;
	}

	/**
	 * Add item to the map- if there already is such information it will be overriden
	 * @param type	Type of the map
	 * @param key	Key of the object
	 * @param oData	Object to be added
	 */
	public void addCacheRecord (int type, String key, Object oData) {
		Map map=null;
		try {
			map = getTypedMap(type);
		} catch (NoSuchElementException e) {
			m_cat.error("Wrong type "+type + "is selected",e);
		}
		// With an invalid type the map stays null and the record is dropped after logging; with a
		// valid type, put replaces any earlier record under the same key.
		if (map != null) {
			map.put(key, oData);
		}
	}


	/**
	 * Saves project name
	 * @param name Set the Project Name
	 */
	public void setName(String name) {
		m_Projname = name;
	}

	/**
	 * Returns a project name as String
	 * @return Project name
	 */
	public String getName() {
		return m_Projname;
	}

	/** Add FilmStack to the History - the number of records is
	 *  added as prefix
	 */
	public void addFilmstackToHistory (FilmStack flms) {
		Map map = null;
		try {
			map = getTypedMap (FILMSTACK);
			// If cloning fails, the catch below only logs, and nothing is added.
			FilmStack temp = (FilmStack )flms.clone();
			String name =new String (map.size()+1+"_"+flms.getName());
			temp.setName(name);
			map.put(name, temp);
		} catch (CloneNotSupportedException e) {
			m_cat.error("Problem clonning FilmStack", e);
		} catch (NoSuchElementException e) {
			m_cat.error("This should never happened..",e);
		}
	}


	/**
	 * Does the same as addFilmstackToHistory but for the CALC_FILMSTACK history, which has its own
	 * numbering, so both histories start at "1_".
	 */
	public void addOptFilmstackToHistory (FilmStack flms) {
		Map map = null;
		try {
			map = getTypedMap (CALC_FILMSTACK);
			FilmStack temp = (FilmStack )flms.clone();
			String name =new String (map.size()+1+"_"+temp.getName());
			temp.setName(name);
			map.put(name, temp);
		} catch (CloneNotSupportedException e) {
			m_cat.error("Problem cloning FilmStack", e);
		} catch (NoSuchElementException e) {
			m_cat.error("This should never happened",e);
		}
	}


	/**
	 * Orders history keys by the integer before the first underscore. "9_b" therefore sorts before
	 * "10_a", although plain string order would reverse them. As a non-static inner class, each
	 * instance refers to its Cache, and both are Serializable so the TreeMaps can be written with
	 * it.
	 */
	public class stringComp implements Comparator, Serializable {
		static final long serialVersionUID = 2611019490948555210L;

		public int compare(Object o1, Object o2) {
			int index1 = ((String)o1).indexOf("_");
			int index2 = ((String)o2).indexOf("_");
			try {
				if (((String)o1).equals((String)o2)){
						return 0;
				} else {
					// A key with no digits before an underscore makes the parse throw, and the
					// catch returns 0, so TreeMap treats the two keys as the same entry.
					int num1 = Integer.parseInt(((String)o1).substring(0,index1));
					int num2 = Integer.parseInt(((String)o2).substring(0,index2));
					if (num1 > num2) {
						return 1;
					} else if (num1 < num2) {
						return -1;
					} else {
						// Equal prefixes, for example "3_a" and "3_b", fall back to full string
						// order so that distinct names stay distinct keys.
						return ((String)o1).compareTo((String)o2);
					}
				}
			} catch (Exception e) {
				return 0;
			}
		}

		public boolean equals(Object o) {
			return false;
		}

	}

	/**
	 * Wraps the simulation inputs in a SpectraSet and files it under SIMULATION by name, replacing
	 * any earlier set with that name.
	 */
	public void addSpectra (HashMap hsp, FilmStack flm, int unit, Vector selected, String name, int sign, String varName, boolean sens) {
		SpectraSet spt = new SpectraSet(hsp, flm, unit, selected, name, sign, varName, sens);
		addCacheRecord(SIMULATION, name, spt);
	}

	public void clearCache(int type)	{
	   Map map= null;
	   try {
		  // A type outside 0 to 10 is not an error here: the catch clears every map, so for
		  // example clearCache(-1) empties the whole cache.
		  map = getTypedMap(type);
	   } catch (NoSuchElementException e) {
		  // clear whole cache
		  for (Iterator it = m_cacheMap.values().iterator(); it.hasNext();) {
			  ((Map)it.next()).clear();
		  }
		  return;
	   }
	   map.clear();
	}


	/**
	 * Holds one simulation result with its inputs. The spectra map and the selection vector are
	 * cloned, and HashMap and Vector clones are shallow, so the stored values are shared with the
	 * caller's collections while the containers are not.
	 */
	public static final class SpectraSet implements Serializable {

		static final long serialVersionUID = -3387228832055759935L;

		private FilmStack m_flm=null;
		private HashMap m_spec=null;
		private String m_name;
		private String m_varName;
		private Vector m_selectParam=null;
		private boolean m_sens;
		private int m_signD;
		private int m_varUnit=0;
		protected SpectraSet(HashMap spc, FilmStack flm, int unit, Vector selectParam, String name, int sgnDigits, String varName, boolean sens) {
			m_sens = sens;
			m_spec = (HashMap) spc.clone();
			m_varName = varName;
			m_name = name;
			m_varUnit = unit;
			m_signD = sgnDigits;
			// The spectra, names, unit and digit count are set before this block, so if the film
			// stack clone fails they stay set and only the film stack and selection may be left
			// null.
			try {
				if (flm != null) {
					m_flm =  (FilmStack) flm.clone();
				}
				m_selectParam = (Vector) selectParam.clone();
			} catch (CloneNotSupportedException e) {
				m_cat.error("Problem cloning filmstack",e);
			}
		}

		public String getVarName(){
			return m_varName;
		}

		public boolean isSensitivity(){
			return m_sens;
		}

		public HashMap getSpectra()  {
			return m_spec;
		}

		public FilmStack getFilmstack() {
			return m_flm;
		}

		public int getUnit()  {
			return m_varUnit;
		}

		public Vector getSelected()  {
			return m_selectParam;
		}

		public String getName()  {
			return m_name;
		}
		public int getDigit(){
			return m_signD;
		}
	}
	
	/**
	 * Holds one fit result: the measured spectra, the model points and the film stack are cloned
	 * element by element, and parameters are attached afterwards through setParameters without
	 * copying.
	 */
	public static final class ResultsSet implements Serializable{
		
	private static final long serialVersionUID = 734889332194479857L;

	private FilmStack m_flm;
	private List m_modelData;
	private List m_parameters;
	private double[] m_confInt;
	private double[][] m_corr;
	private ElliSpectrum[] m_measData;
	private double m_chiSq;
	
	public ResultsSet(ElliSpectrum[] measData, List modelData, FilmStack
					filmstack, double[][] corr, double[] confInt, double chiSq){
		try{
			int measLength = measData.length;
			m_measData= new ElliSpectrum[measLength];
			m_modelData= new Vector(modelData.size());
			m_flm = (FilmStack)filmstack.clone();
			if (corr!=null){
				// clone on a double[][] copies only the outer array, so the rows remain shared
				// with the caller's matrix.
				m_corr	= corr.clone();
			}
			if (confInt!=null){
				m_confInt	= confInt.clone();
			}
			
			for (int i=0; i<measLength;i++){			
				m_measData[i] = (ElliSpectrum)measData[i].clone();
			}
			int modelSize=modelData.size();
			for(int i=0;i<modelSize;i++){
				// Model points are collected into a Vector sized in advance; each point is cloned
				// as an ElliPt, so the list must hold only ElliPt objects.
				m_modelData.add(((ElliPt)modelData.get(i)).clone());
			}
			m_chiSq	 = chiSq; 
		}catch(CloneNotSupportedException e){
			m_cat.error("Problem creating the ResultsSet",e);
		}
		
	}
	
	public ElliSpectrum [] getMeasdata(){
		return m_measData;
	}
	
	public List getModelData(){
		return m_modelData;
	};
	
	/**
	 * Keeps only spectra whose ID is "calc". It returns null rather than an empty array when there
	 * are none, so callers must check for null.
	 */
	public ElliSpectrum[] getCalculatedSpectra(){
		ElliSpectrum[] calculatedData = null;
		ElliSpectrum[] spectra= getAllSpectra();
		
		ArrayList calculatedData2 = new ArrayList();
		for (int i = 0; i < spectra.length; i++){
			if (spectra[i].getID().equals("calc")) {
				calculatedData2.add(spectra[i]);
			}
		}
		if (!calculatedData2.isEmpty()){
			calculatedData = new ElliSpectrum[calculatedData2.size()];
			calculatedData2.toArray(calculatedData);
		}
		return calculatedData;
	}
	
	public ElliSpectrum[] getAllSpectra(){
		ElliSpectrum[]	refData;	// reflectance data from resuls
		ElliSpectrum[]	transData;	// transmittance data	-"-
		ElliSpectrum[]	ellipsData;	// ellipsometric data	-"-
		ElliSpectrum[]	data		= null;

		// The model and measured data are split into ellipsometric, reflectance and transmittance
		// groups; any group may be null.
		ResultsData results = new ResultsData (m_modelData, m_measData);
		ellipsData = results.getElliData();
		refData = results.getRefData();
		transData = results.getTransData();
		
		int size=0;
		if (ellipsData != null)
			size += ellipsData.length;
		if (refData != null)
			size += refData.length;
		if (transData != null)
			size += transData.length;
		
		// The output concatenates the groups in the order ellipsometric, reflectance,
		// transmittance, skipping null groups. With 2 ellipsometric, no reflectance and 3
		// transmittance spectra, size is 5 and the transmittance spectra start at index 2.
		data=new ElliSpectrum[size];
		if (ellipsData != null) {
			System.arraycopy(ellipsData, 0, data, 0, ellipsData.length);
			int cnt=ellipsData.length;
			if (refData != null) {
				System.arraycopy(refData, 0, data, cnt, refData.length);
				cnt +=refData.length;
			}
			if (transData != null) {
				System.arraycopy(transData, 0, data, cnt, transData.length);
			}
		}
		else {
			//ellipsData is null
			if (refData != null) {
				System.arraycopy(refData, 0, data, 0, refData.length);
				if (transData != null) {
					System.arraycopy(transData, 0, data, refData.length, transData.length);
				}
			}
			else {
				// ellipsData and refData are null
				if (transData != null) {
					System.arraycopy(transData, 0, data, 0, transData.length);
				}
			}
		}
		return data;
	}
	
	
	/**
	 * Returns a fresh clone on each call so the stored stack is not handed out; if cloning throws,
	 * the error is logged and null is returned.
	 */
	public FilmStack getFilmstack(){
		FilmStack copyOfFlm=null;
		try{
			copyOfFlm=(FilmStack) m_flm.clone();
		}catch(Exception e){
			m_cat.error("Problem cloning filmstack - this should have never happened",e);
		}
		return copyOfFlm;
	}
	public double[][] getCorelation(){
		return m_corr;
	}
	
	public double[] getConfInt(){
		return m_confInt;
	}
	
	public double getChi(){
		return m_chiSq;
	}
	
	public void setParameters(List parameters){
		m_parameters = parameters;
	}
	
	public List getParameters(){
		return m_parameters;
	}
	}
}
