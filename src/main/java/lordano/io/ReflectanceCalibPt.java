package lordano.io;

import java.io.Serializable;

/**
 * Reflectance calibration point at one wavelength: reference reflectance fraction,
 * measured count, dark count and the resulting correction factor
 *
 */
public class ReflectanceCalibPt implements CalibrationPt,  Cloneable, Comparable, Serializable  
{
	private static final long serialVersionUID = 4475486952448164618L;
	/**
	 * Shared by every instance and not final, so changing it changes the wavelength tolerance of
	 * compareTo and equalsWl for all points at once.
	 */
	public static double RESOLUTION_LIMIT = 0.4;
	
	double wl_nm;
	/** the measured count */
	float p_count;
	/** dark count */
	float darkCount;
	double correction;
	/** reference reflectance fraction */
	double r_fraction;
	/** integration time */
	int i_time;
	int resolution;
	
	public ReflectanceCalibPt(double wl, float count, double r_fraction) {
		super();
		this.wl_nm= wl;
		p_count = count;
		this.r_fraction = r_fraction;
		// i_time stays 0 until setParameter(5, ...) is called, and correction stays 0 until
		// setDarkCount is called.
		resolution = 1;
	}
	
	public double getCorrectedMeasurement(float count, int integrationTime) {
		// Ratio of the new integration time to the calibration one, in float division. For
		// example, 40 against 20 gives 2, so a count of 1000 is scaled to 500 before the dark
		// count is subtracted.
		float timeRatio = (float) integrationTime/i_time;
		double corrected =  correction* ((count/timeRatio) - darkCount);
		if (corrected < 0) {
			corrected = 0;
		}
		return corrected;
	}
	
	public float getCount(int index) {
		float count = 0;
		if (index == 0) {
			count = darkCount;
		} else if (index == 1) {
			count = p_count;
		}
		return count;
	}
	
	public double getValue(int i) {
		double val = 0;
		if (i == 2) {
			val = wl_nm;
		} else if (i == 3) {
			val = r_fraction;
		} else if (i == 4) {
			val = correction;
		} else if ( i== 5) {
			val = i_time;
		}		
		return val;
	}

	public void setDarkCount(float darkCount) {
		this.darkCount = darkCount;		
		float corrected = p_count - this.darkCount;
		// With no signal above dark, correction is 0 and every corrected measurement is 0.
		// Example: r_fraction 0.5, p_count 1100 and dark 100 give 0.5/1000 = 0.0005.
		if (corrected <= 0) {
			this.correction = 0;	
		} else {
			this.correction = r_fraction/corrected;			
		}
	}

	public void setParameter(int index, int value) {
		if(index == 5) {
			this.i_time = value;
		} else if (index == 6) {
			resolution = value;
		}
	}
	
	public boolean equals(ReflectanceCalibPt point) {
		if (this.compareTo(point) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param wl_nm
	 * 
	 * @return true, if wl_nm is within the number of nm defined by RESOLUTION_LIMIT
	 */
	public boolean equalsWl(double wl_nm) {
		if (Math.abs(wl_nm - this.wl_nm) < RESOLUTION_LIMIT) {
			return true;
		}
		return false;
	}

	/**
	 * @param obj of type ReflectanceCalibPt
	 * @return 0 if wl is equal, -1 if wl of "this" is less than wl of object, 1 if bigger
	 */
	public int compareTo(Object obj) {		
		int result = 1;
		double comparison = wl_nm - ((ReflectanceCalibPt) obj).wl_nm;
		// Wavelengths closer than RESOLUTION_LIMIT compare as equal: 500.0 and 500.3 give 0, while
		// 500.0 and 500.5 give -1.
		if (Math.abs(comparison) < RESOLUTION_LIMIT) {
			result = 0;			
		}  else if (comparison <0) {
			result = -1;
		}
		return result;
	}

	public Object clone() {
		ReflectanceCalibPt clonedObject = null;
		try {
			clonedObject = (ReflectanceCalibPt) super.clone();
		} catch (CloneNotSupportedException e) {
			
		}
		return clonedObject;
	}
}
