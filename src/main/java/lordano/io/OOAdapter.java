package lordano.io;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class OOAdapter implements AdapterIO {

	private static Category logger = Category.getInstance("lordano.io.OOAdapter");

	static boolean dllLoaded = false;

	// pathes for dlls
	public static final String PATH = System.getProperty("user.dir") + File.separator + "library" + File.separator;

	public static String PROPERTY_COEFFICIENTS = "coeff";

	// start with initialization while creating the instance
	{
		initDefaults();
	}

	public OOAdapter() {
		logger.info("OOAdapter is created");
		// The flag is static, so the libraries load at most once per JVM after a successful load;
		// a failed load is retried by the next instance.
		if (!dllLoaded) loadLibraries();
	}

	/**
	 * Loads the native libraries from {@link #PATH}.
	 * 
	 * @return true if both libraries were loaded
	 */
	static boolean loadLibraries() {
		boolean result = true;
		try {
			// The two loads run in this order; if the first throws, the second is not attempted.
			System.load(PATH + "OOIDrv32.dll");
			System.load(PATH + "oo_io.dll");
		} catch (Exception e) {
			logger.error("Problem loading dll library", e);
			result = false;
		} catch (UnsatisfiedLinkError e) {
			logger.error("Problem loading dll library", e);
			result = false;
		}
		dllLoaded = result;
		return result;
	}

	/**
	 * @see lordano.io.AdapterIO#measure(int)
	 */
	public float[] measure(int size) {
		// A negative size throws here, outside the try, so the caller gets the exception.
		float[] result = new float[size];
		Arrays.fill(result, 0);

		try {
			// The native call writes into result in place, and its short return value is ignored.
			// On an exception the caller still gets an array of the requested length, zero
			// wherever nothing was written.
			measure(mesParams, result);
		} catch (Exception e) {
			logger.error("Problem acquiring data", e);
		}

		return result;
	}

	/**
	 * Takes data from the spectrometer using the given measurement parameters.
	 * 
	 * @param params
	 * @param spectrum
	 * @return
	 */
	private native short measure(short[] params, float[] spectrum);

	private native boolean setCoefficients(char[] serial, float[] coeffts);

	private native boolean getCoefficients(char[] serial, float[] coeffts);

	// measurement parameters passed to the native code
	private short[] mesParams;

	private void initDefaults() {
		mesParams = new short[5];
		// opt time
		mesParams[0] = 20;
		// BCDP
		mesParams[1] = 4;
		// number of averages
		mesParams[2] = 2;
		// setMesConditions never changes this slot, so it always stays 1.
		mesParams[3] = 1;
		// channel
		mesParams[4] = 0;
	}

	/**
	 * @see lordano.io.AdapterIO#setMesConditions(org.jdom.Element)
	 */
	public boolean setMesConditions(Element cond) {
		Object params = null;
		boolean result = true;

		try {

			// integration time
			String str = cond.getChildTextTrim("integration_time");
			// If a child element is missing, getChildTextTrim gives null and parseShort throws
			// NumberFormatException, which yields false. Values parsed before the failing one stay
			// changed.
			mesParams[0] = Short.parseShort(str);
			// BCDP (boxcar)
			str = cond.getChildTextTrim("boxcar_pixel_average");
			mesParams[1] = Short.parseShort(str);
			// number of averages
			str = cond.getChildTextTrim("number_averages");
			mesParams[2] = Short.parseShort(str);
			// channel
			str = cond.getChildTextTrim("channel");
			// The channel is optional; when it is blank, the previous channel is kept.
			if (StringUtils.isNotBlank(str)) mesParams[4] = Short.parseShort(str);

		} catch (NumberFormatException e) {
			result = false;
		}

		return result;

	}

	/**
	 * Reads the serial number and coefficients from the spectrometer into an XML element.
	 */
	public Object getProperties(String id) {
		Element props = new Element("hw_properties");

		// A null id throws NullPointerException. Any other id returns an empty hw_properties
		// element.
		if (id.equals(PROPERTY_COEFFICIENTS)) {

			char[] serial = new char[16];
			// Prefilled so any character the native code does not write reads as '0' in serialNum.
			Arrays.fill(serial, '0');
			// for now length is set explicitly (also for setting)
			float[] info = new float[13];
			Arrays.fill(info, 0);
			try {
				if (!getCoefficients(serial, info)) {
					logger.error("Problem getting coefficients from the spectrometer");
					return null;
				}
				StringBuffer buff = new StringBuffer();
				for (int i = 0; i < info.length; i++) {
					buff.append(info[i]).append(Constants.SEPARATOR);
				}
				System.out.println("Properties: ");
				System.out.println(buff.toString());
			} catch (Exception e) {
				logger.error("Problem getting coefficients from the spectrometer", e);
				// A native failure gives null rather than a partial element.
				return null;
			}
			Element coefTag = new Element("serialNum");
			coefTag.setText(String.copyValueOf(serial));
			props.addContent(coefTag);
			// The index-to-tag order here must match setProperties, or coefficients round-trip
			// into the wrong slots.
			coefTag = new Element("WLIntercept");
			coefTag.setText(String.valueOf(info[0]));
			props.addContent(coefTag);
			coefTag = new Element("WLFirst");
			coefTag.setText(String.valueOf(info[1]));
			props.addContent(coefTag);
			coefTag = new Element("WLSecond");
			coefTag.setText(String.valueOf(info[2]));
			props.addContent(coefTag);
			coefTag = new Element("WLThird");
			coefTag.setText(String.valueOf(info[3]));
			props.addContent(coefTag);
			coefTag = new Element("SLCoefficient");
			coefTag.setText(String.valueOf(info[4]));
			props.addContent(coefTag);
			coefTag = new Element("NL0");
			coefTag.setText(String.valueOf(info[5]));
			props.addContent(coefTag);
			coefTag = new Element("NL1");
			coefTag.setText(String.valueOf(info[6]));
			props.addContent(coefTag);
			coefTag = new Element("NL2");
			coefTag.setText(String.valueOf(info[7]));
			props.addContent(coefTag);
			coefTag = new Element("NL3");
			coefTag.setText(String.valueOf(info[8]));
			props.addContent(coefTag);
			coefTag = new Element("NL4");
			coefTag.setText(String.valueOf(info[9]));
			props.addContent(coefTag);
			coefTag = new Element("NL5");
			coefTag.setText(String.valueOf(info[10]));
			props.addContent(coefTag);
			coefTag = new Element("NL6");
			coefTag.setText(String.valueOf(info[11]));
			props.addContent(coefTag);
			coefTag = new Element("NL7");
			coefTag.setText(String.valueOf(info[12]));
			props.addContent(coefTag);
		}
		return props;
	}

	/**
	 * @param id
	 */
	public void setProperties(String id, Object obj) {
		if (id.equals(PROPERTY_COEFFICIENTS)) {
			Element tag = (Element) obj;
			// serialNum must be present, because a null text throws NullPointerException outside
			// the try. The array length follows the text rather than the 16 used when reading.
			char[] serial = tag.getChildTextTrim("serialNum").toCharArray();
			// for now length is set explicitly (also for reading)
			float[] info = new float[13];
			try {
				info[0] = UtilsLeo.stringToFloat(tag.getChildTextTrim("WLIntercept"));
				info[1] = UtilsLeo.stringToFloat(tag.getChildTextTrim("WLFirst"));
				info[2] = UtilsLeo.stringToFloat(tag.getChildTextTrim("WLSecond"));
				info[3] = UtilsLeo.stringToFloat(tag.getChildTextTrim("WLThird"));
				info[4] = UtilsLeo.stringToFloat(tag.getChildTextTrim("SLCoefficient"));
				info[5] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL0"));
				info[6] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL1"));
				info[7] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL2"));
				info[8] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL3"));
				info[9] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL4"));
				info[10] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL5"));
				info[11] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL6"));
				info[12] = UtilsLeo.stringToFloat(tag.getChildTextTrim("NL7"));
				// A false result or any failure is logged and passed to the caller as an unchecked
				// exception.
				if (!setCoefficients(serial, info)) {
					throw new RuntimeException("Coefficients were not written to the spectrometer");
				}
			} catch (NumberFormatException e) {
				logger.error("Problem with the data input", e);
				throw new RuntimeException("Problem with the data input", e);
			} catch (Exception e) {
				logger.error("Problem setting coefficients to spectrometer", e);
				throw new RuntimeException("Problem setting coefficients to spectrometer", e);
			}

		}
	}

	/*
	 * 
	 * @see lordano.io.AdapterIO#initSpecChannel(int, int)
	 */
	public void initSpecChannel(int ppSpec, int ppCh) throws IOException {

	}

	/*
	 * 
	 * @see lordano.io.AdapterIO#initSpecChannel(java.lang.String, int)
	 */
	public void initSpecChannel(String spec, int ch) throws IOException {

	}

	/**
	 * @see lordano.io.AdapterIO#isInteractive()
	 */
	public boolean isInteractive() {
		return false;
	}

	/**
	 * @see lordano.io.AdapterIO#closeSpectrometer()
	 */
	public boolean closeSpectrometer() {
		return false;
	}

	/**
	 * Not supported by this adapter; always returns null.
	 * 
	 * @return Map
	 */
	public Map getSpectrometersAndChannels() {
		return null;
	}

	/**
	 * Not supported by this adapter; always returns null.
	 * 
	 * @return float [][] - measured spectra
	 */
	public float[][] measureChannels() {
		return null;
	}

	/**
	 * Console utility that takes one measurement and logs it.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		Handler.instance().configureLog();

		OOAdapter adapter = new OOAdapter();

		// 2048 points are requested; with no device the log shows the zero-filled array.
		float[] data = adapter.measure(2048);

		if (data != null && data.length > 0) {
			for (int i = 0, length = data.length; i < length; i++) {
				logger.info("Point# " + i + " = " + data[i]);
			}
		}

	}

}
