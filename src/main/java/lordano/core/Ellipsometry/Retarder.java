package lordano.core.Ellipsometry;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.UtilsLeo;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderHelper;

/**

    The {@code Retarder} defines a wave plate retarder and the retardation
	it introduces at each wavelength.
	<small>Chemical formula of quartz is SiO<sub>2</sub>, MgF<sub>2</sub> is
	magnesium fluoride.</small>

 */

public class Retarder implements Serializable, Cloneable {

/*
##
##======================= CLASS INITIALIZATION ================================
##
*/
	static final long serialVersionUID = 4882855795546512418L;    /* serial version uid */

	/** Enable logging for this class. */
	private static Category logger = Category.getInstance(Retarder.class.getName());

/*
##
##============================ CLASS FIELDS =================================
##
*/


    /** XML format name used to save and load Retarder - <code>"Retarder"</code>. */
    public static final String XML_ELEMENT_NAME = "Retarder";


    /** Retarder id for quartz; <code>Retarder.QUARTZ</code> */
    public static final int QUARTZ = 0;

    /** Retarder id for Magnesium Fluoride; <code>Retarder.MGF2</code> */
    public static final int MGF2 = 1;

	/** Retarder string representations. Use TYPES[Retarder.QUARTZ] to lookup. */
	public static final String[] TYPES = {"Quartz", "MgF2"};

	/** The wavelength ranges for each type of Retarder. */
	public static final double[][] RANGES_NM = {{193, 1528}, {121, 6060}};

	/** Data table for MgF2: wavelength and the two refractive indices. */
	static final double[][] mgf2Table =  {
    		{0.121, 1.6275, 1.632},
    		{0.130, 1.5560, 1.568},
    		{0.140, 1.5095, 1.523},
    		{0.150, 1.4800, 1.494},
    		{0.160, 1.4610, 1.475},
    		{0.170, 1.4475, 1.4615},
    		{0.180, 1.4390, 1.453},
    		{0.190, 1.4305, 1.444},
    		{0.200, 1.42309, 1.43657},
    		{0.220, 1.41291, 1.42608},
    		{0.248, 1.40334, 1.41618},
    		{0.257, 1.40094, 1.41370},
    		{0.266, 1.39896, 1.41164},
    		{0.280, 1.39620, 1.40877},
    		{0.300, 1.39298 , 1.40543},
    		{0.330, 1.38930 , 1.40160},
    		{0.337, 1.38858 , 1.40085},
    		{0.350, 1.38739 , 1.39961},
    		{0.355, 1.38699 , 1.39920},
    		{0.400, 1.38387 , 1.39594},
    		{0.546, 1.37860 , 1.39040},
    		{0.700, 1.37608 , 1.38782},
    		{1.087, 1.37306 , 1.38464},
    		{1.5152, 1.37071, 1.38214},
    		{2.000, 1.36784 , 1.37907},
    		{2.500, 1.36426 , 1.37525},
    		{3.0303, 1.35966 , 1.37033},
    		{3.5714, 1.35402 , 1.36429},
			{4.000, 1.34883 , 1.35873},
			{4.5455, 1.34125 , 1.35060},
			{5.000, 1.33404 , 1.34288},
			{5.5556, 1.32406 , 1.33217},
			{6.060, 1.31378 , 1.32114}};

	/** Data table for quartz: wavelength and the two refractive indices. */
	static final double[][] quartzTable = {
			{0.193, 1.66091, 1.67455},
			{0.213, 1.63224, 1.64452},
			{0.222, 1.62238, 1.63427},
			{0.226, 1.61859, 1.63033},
			{0.244, 1.60439, 1.61562},
			{0.248, 1.60175, 1.61289},
			{0.257, 1.59620, 1.60714},
			{0.266, 1.59164, 1.60242},
			{0.280, 1.58533, 1.59589},
			{0.308, 1.57556, 1.58577},
			{0.325, 1.57097, 1.58102},
			{0.337, 1.56817, 1.57812},
			{0.351, 1.56533, 1.57518},
			{0.355, 1.56463, 1.57446},
			{0.400, 1.55772, 1.56730},
			{0.442, 1.55324, 1.56266},
			{0.458, 1.55181, 1.56119},
			{0.488, 1.54955, 1.55885},
			{0.515, 1.54787, 1.55711},
			{0.532, 1.54690, 1.55610},
			{0.590, 1.54421, 1.55333},
			{0.633, 1.54264, 1.55171},
			{0.670, 1.54148, 1.55051},
			{0.694, 1.54080, 1.54981},
			{0.755, 1.53932, 1.54827},
			{0.780, 1.53878, 1.54771},
			{0.800, 1.53837, 1.54729},
			{0.820, 1.53798, 1.54688},
			{0.860, 1.53724, 1.54612},
			{0.980, 1.53531, 1.54409},
			{1.064, 1.53410, 1.54282},
			{1.320, 1.53068, 1.53922},
			{1.550, 1.52761, 1.53596},
			{2.010, 1.52073, 1.52863}};


/*
##
##============================ CLASS PROPERTIES =================================
##
*/



/*
##
##=========================== INSTANCE FIELDS ===============================
##
*/

	/** An array of wavelengths. */
	private double[] m_lamList;

	 /** The list of data points. */
    private ArrayList m_data;



/*
##
##============================= CONSTRUCTORS ================================
##
*/

	/** Creates a retarder of the given type with the given retardation at the given wavelength.
		@param typeID type of retarder to create (<code>Retarder.MGF2</code> or <code>Retarder.QUARTZ</code>)
		@param angle retardation (deg) at the given wavelength, used to derive the plate thickness
		@param wavelength wavelength of the incident signal
	*/
	public Retarder(int typeID, double angle, double wavelength) {
		initialize(typeID, angle, wavelength);
	}

	/** Default constructor. */
	public Retarder() {
	}

/*
##
##============================= ABSTRACT METHODS =============================
##
*/

/*
##
##=========================== INSTANCE METHODS =================================
##
*/


	private void initialize(int type, double angle, double wavelength) {
	    double d = 0.0, n1 = 0.0, n2 = 0.0;

		// intiailize data arrays and wavelength list
        if (type == QUARTZ) {
            int len = quartzTable.length;
            m_data = new ArrayList<>(len);
            m_lamList = new double[len];
            for (int i = 0; i < len; i++) {
            	m_lamList[i] = quartzTable[i][0];
            }
        }
        else if (type == MGF2) {
            int len = mgf2Table.length;
            m_data = new ArrayList<>(len);
            m_lamList = new double[len];
            for (int i = 0; i < len; i++) {
            	m_lamList[i] = mgf2Table[i][0];
            }
        }

        int index = findIndex(wavelength);

        // calculate retardation for incident wavelength
        if (index < 0) {
        	// interpolate
        	index = Math.abs(index+1);
        	if (type == QUARTZ){
        		n1 = (wavelength - quartzTable[index-1][0]) * (quartzTable[index][1] - quartzTable[index-1][1]) /
        			(quartzTable[index][0] - quartzTable[index-1][0]) + quartzTable[index-1][1];
        		n2 = (wavelength - quartzTable[index-1][0]) * (quartzTable[index][2] - quartzTable[index-1][2]) /
        			(quartzTable[index][0] - quartzTable[index-1][0]) + quartzTable[index-1][2];
        	} else {
        		n1 = (wavelength - mgf2Table[index-1][0]) * (mgf2Table[index][1] - mgf2Table[index-1][1]) /
        			(mgf2Table[index][0] - mgf2Table[index-1][0]) + mgf2Table[index-1][1];
        		n2 = (wavelength - mgf2Table[index-1][0]) * (mgf2Table[index][2] - mgf2Table[index-1][2]) /
        			(mgf2Table[index][0] - mgf2Table[index-1][0]) + mgf2Table[index-1][2];
        	}
        } else {
	        if (type == QUARTZ){
	        	n1 = quartzTable[index][1];
	        	n2 = quartzTable[index][2];
	        } else {
	        	n1 = mgf2Table[index][1];
	        	n2 = mgf2Table[index][2];
	        }
        }
        // Plate thickness chosen so that the phase |n1 - n2|·2π·d/λ equals the requested angle; d
        // comes out in the wavelength's unit. For quartz at 90° and 0.632 the interpolated indices
        // are about 1.54268 and 1.55175, so d ≈ 0.632 / (4 × 0.00907) ≈ 17.4.
        d = (Math.toRadians(angle) * wavelength) / (2 * Math.PI * Math.abs(n1 - n2));

        // d is reused for every table wavelength, so each point gets the retardation of the same
        // physical plate.
        populateData(type, d);

	}

	/** Returns the index of the wavelength, its negative insertion point, or the nearest end index if out of range. */
	private int findIndex(double wavelength) {
		int index = 0;

		// Wavelengths outside the list map to the first or last entry, so callers get that end
		// point's values instead of an extrapolation.
		if (wavelength < m_lamList[0]) {
			index = 0;
		} else if (wavelength > m_lamList[m_lamList.length - 1]) {
			index = m_lamList.length - 1;
		} else {
			// Requires m_lamList to be in ascending order; both tables and every insertion in
			// getRetardation keep it that way.
			index = Arrays.binarySearch(m_lamList, wavelength);
		}

		return index;
	}

	/** Convenience method - populates arraylist with datapoints for all wavelengths. */
	private void populateData(int type, double d) {
		double retardation = 0.0;

    	//  loop through list of wavelengths and calculate retardation
    	for (int i = 0; i < m_lamList.length; i++) {
    		if (type == QUARTZ){
    			// Row i of the table matches m_lamList[i] only while the list is still the freshly
    			// built table copy, as it is right after initialize.
    			retardation = computeRetardation(d, quartzTable[i][1], quartzTable[i][2], m_lamList[i]);
    		} else {
    			retardation = computeRetardation(d, mgf2Table[i][1], mgf2Table[i][2], m_lamList[i]);
    		}
    		m_data.add(new DataPoint(m_lamList[i], retardation));
    	}

	}


	/** Computes the retardation (deg). */
    private double computeRetardation(double d, double n1, double n2, double lam) {
        double retardation = 0;
        retardation = (2*Math.PI)/(lam) * (Math.abs(n1 - n2) * d);
        // Whole turns are removed, and exactly 2π becomes 0.
        if( retardation == 2*Math.PI ) retardation = 0;
        if( retardation > 2*Math.PI ) retardation = retardation % (2*Math.PI);
        return retardation * (180 / Math.PI);
    }


    /**
     * Returns retardation in degrees. A wavelength outside the stored range gets the nearest end
     * point's value. An exact match is read directly.
     */
    public double getRetardation(double wavelength) {
    	int index = 0;
    	double retardation = 0.0;

    	// find index of wavelength closest to input wavelength
		index = findIndex(wavelength);

    	if (index >= 0) {
    		// if we have retardation data for that index, get the retardation
    		retardation = ((DataPoint)m_data.get(index)).getRetardation2();
    	} else {
    		// if we dont have retardation data at that index
    		index = Math.abs(index+1);
    		// get datapoints on either side of the wavelength of interest
    		double point2Ret = ((DataPoint)m_data.get(index)).getRetardation2();
    		double point1Ret = ((DataPoint)m_data.get(index-1)).getRetardation2();
    		double point2Wl = ((DataPoint)m_data.get(index)).getWl();
    		double point1Wl = ((DataPoint)m_data.get(index-1)).getWl();

            // Linear interpolation between the two stored neighbours, the short way round the
            // 360 degree wrap: 350 and 10 give 360 (that is 0) halfway, not 180.
            double step = point2Ret - point1Ret;
            if (step > 180) step -= 360;
            else if (step < -180) step += 360;
            retardation =  point1Ret + (wavelength-point1Wl) * step / (point2Wl - point1Wl);
            // add a new datapoint for future reference
        	m_data.add(index, new DataPoint(wavelength, retardation));
        	// add the new wavelength to the wavelength list
        	int len = m_lamList.length+1;
        	double[] lamListTemp = new double[len];
        	System.arraycopy(m_lamList, 0, lamListTemp, 0, index);	// any wavelengths prior to index
        	lamListTemp[index] = wavelength;						// the new wavelength itself
        	// Copies the old length minus index entries, which are the ones from index onward,
        	// shifted up by one.
        	System.arraycopy(m_lamList, index, lamListTemp, index+1, len-index-1);	// any wavelengths after index
        	// assign a new wavelength array holding the extended list
        	m_lamList = new double[len];
        	System.arraycopy(lamListTemp, 0, m_lamList, 0, len);
    	}

        return retardation;
    }

    /** Loads up retardation data from a specified array of wavelengths and retardation values.
     	Populates the m_data with new DataPoints created from the 2 arrays.
     	Stores a list of the wavelengths. */
    public void setRetardation(double[] lamArray, double[] retardationList) {

    	// create new array list and wavelength list sized to match input arrays
    	int len = lamArray.length;
    	m_data = new ArrayList<>(len);
    	m_lamList = new double[len];

    	// iterate through lamArray and create new data points using both array and add to arraylist
    	for (int i = 0; i < len; i ++) {
    		m_data.add(new DataPoint(lamArray[i], retardationList[i]));
    		m_lamList[i] = lamArray[i];
    	}
    }

	/** Loads the retardation data from a file of '&amp;'-separated wavelength/retardation pairs. */
	public boolean loadRetardation(File dataFile) {
		boolean success = true;

	    double[] wlList=null, retardationList=null;

    	try {
    		// use string util's split method
    		String[] dataPoints = StringUtils.split(FileReaderHelper.readFileToString(dataFile), '&');
    		int numDataPoints = dataPoints.length;

    		wlList = new double[numDataPoints];
    		retardationList = new double[numDataPoints];

    		for(int i = 0; i < dataPoints.length; i++){
    			String[] wlAndRet = StringUtils.split(dataPoints[i]);
    			wlList[i] = UtilsLeo.stringToDouble(wlAndRet[0]);	// wl
    			retardationList[i] = UtilsLeo.stringToDouble(wlAndRet[1]);	// retardation
    		}

    		// pass arrays to setter method
    		this.setRetardation(wlList, retardationList);

    	}
    	catch (FileReadException e) {
    		logger.error("Problem reading file", e);
    		success = false;
    	}
    	catch (NumberFormatException e) {
    		logger.error("Problem parsing file data", e);
    		success = false;
    	}
    	catch (Exception e) {
    		logger.error("Problem reading or parsing compensator data file");
    		success = false;
    	}
	    return success;
	}


	/** Writes this <code>Retarder</code> to an XML element. */
    public Element exportXML() {
        Element temp    = null;
        Element root = new Element(XML_ELEMENT_NAME);

        StringBuffer wlList = new StringBuffer();


        temp = new Element("wavelengthList");
		// Comma-separated with no trailing comma, matching the split in importXML.
		for (int i=0; i<m_lamList.length; i++) {
			wlList.append(String.valueOf(m_lamList[i]));
			if (i != m_lamList.length - 1){
				wlList.append(",");
			}
		}
		temp.setText(wlList.toString());
		root.addContent(temp);

        // Points
        int size = m_data.size();
        temp = new Element("data");

        // Points are written in list order, the same order as the wavelength list.
        for (int i = 0; i < size; i++){
        	temp.addContent(((DataPoint) m_data.get(i)).toXMLElement());
		}
        root.addContent(temp);
        return root;
    }


    /** Populates this Retarder based on data in an XML Element. */
    public boolean importXML(Element e) {

		boolean success =true;

		try {

			// The wavelength list and the DataPoint children are read independently. Lookups
			// assume they match in count and order, as exportXML writes them.
			String temp = e.getChild("wavelengthList").getTextTrim();
			String[] wlStringList = StringUtils.split( temp, ',');
			int length = wlStringList.length;
			double[] lamList = new double[length];
			for(int i = 0; i < length; i++){
				lamList[i]= UtilsLeo.stringToDouble(wlStringList[i]);

			}

			// Data points.
			List l = e.getChild("data").getChildren("DataPoint");

			ArrayList data = new ArrayList<>(l.size());
			for (Iterator ii = l.iterator(); ii.hasNext(); ) {
				DataPoint p = new DataPoint();
				if (p.loadFromXML((Element) ii.next())) {
					data.add(p);
				} else {
			// A DataPoint that fails to parse ends the import with false. The stored wavelength
			// list and points are left as they were.
			return false;
			}
		}
			m_lamList = lamList;
			m_data = data;

	} catch (Exception ex) {
		logger.error("Problem parsing import XML", ex);
		success = false;
	}

	return success;
	}

/*
##
##===========================  CLASS METHODS ====================================
##
*/



/*
##
##=============================== MAIN ======================================
##
*/

	/** Convenience main method. */
	public static void main(String args[]) {
		// Wavelengths here are in the tables' unit, so .632 lies between the 0.590 and 0.633
		// quartz rows.
		Retarder r = new Retarder(Retarder.QUARTZ, 90, .632);

		double ret700 = r.getRetardation(.700);
		System.out.print("Retardation at 700= " + ret700);
		double ret600 = r.getRetardation(.600);
		System.out.print("Retardation at 600= " + ret600);
		double ret500 = r.getRetardation(.500);
		System.out.print("Retardation at 500= " + ret500);
		double ret400 = r.getRetardation(.400);
		System.out.print("Retardation at 400= " + ret400);
	}



/*
##
##==============================  ACCESSOR METHODS ===========================
##
*/

static Category getLogger() { return logger; }


/*
##
##======================= INTERNAL CLASS DEFINITIONS ==========================
##
*/

    /** Represents a single data point, contains wavelength and retardation value. */
class DataPoint implements Serializable, Cloneable {

    static final long serialVersionUID = 7441985876152084219L;

    private double wl;
    private double retardation;


    DataPoint(double wavelength, double retardation) {
        this.wl = wavelength;
        this.retardation = retardation;
    }

    DataPoint() {
    }

    double getWl() {
    	return wl;
    }

    double getRetardation2() {
    	return retardation;
    }

    /** Exports this data point to an XML element. */
    Element toXMLElement() {
        Element e = new Element("DataPoint");

        e.addContent(new Element("wavelength").setText( String.valueOf( wl ) ));
        e.addContent(new Element("retardation").setText( String.valueOf( retardation) ));

		return e;
    }

    /** Initializes this object from data in argument element. */
    boolean loadFromXML(Element e) {
		boolean success = true;
        try {
            this.wl  = UtilsLeo.stringToDouble(e.getChildTextTrim("wavelength"));
            this.retardation  = UtilsLeo.stringToDouble(e.getChildTextTrim("retardation"));

        } catch (Exception ex) {
			getLogger().error("Problem importing XML data", ex);
			success = false;
		}

        return success;
    }

}

/** -------------class DataPoint -------------  */

}
