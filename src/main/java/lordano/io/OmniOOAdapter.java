/*
 * Drives spectrometers through the OmniDriver library. On construction it enumerates every
 * attached spectrometer, wraps each non-null channel in a SpecChannelEntry with its own
 * SpectralProcessor, selects spectrometer 0 channel 0 and starts a background PingThread. The
 * selected pair spectrometerIndex/channelIndex is shared state read by getCurrentEntry, which
 * every measuring, settings and property method goes through, so a successful initSpecChannel must
 * come first. setMesConditions reads an XML element, may switch channel, and pushes integration
 * and averaging settings to the current processor; measure then returns one processed spectrum as
 * floats. getProperties and setProperties move hardware data and calibration coefficients out of
 * and into JDOM elements, and closeSpectrometer stops the ping loop and closes the devices.
 */
package lordano.io;

import com.oceanoptics.omnidriver.spectra.Spectrum;
import com.oceanoptics.omnidriver.spectrometer.Coefficients;
import com.oceanoptics.omnidriver.spectrometer.Spectrometer;
import com.oceanoptics.omnidriver.spectrometer.SpectrometerChannel;
import com.oceanoptics.omnidriver.spectrometer.SpectrometerFactory;
import com.oceanoptics.spectralprocessing.SpectralProcessor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import lordano.utils.Handler;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;

/**
 * This class implements the hardware measuring procedure specific for the
 *  Ocean Optics spectrometers.
 */
public class OmniOOAdapter
    implements lordano.io.AdapterIO {
    //xml element names
    public static final String PROPERTY_ALL = "all_prop";

    //xml element settings
    private int integrationTime;
    /**
     * Kept in fields, not only pushed to the processor, so applySettings can re-apply them to a
     * newly selected channel's processor after a channel switch.
     */
    private int boxcarPixels;
    private int scansToAverage;
    private boolean correctForElectricalDark;
    private boolean correctForStrayLight;
    private boolean correctForNonlinearity;

    /**
     * Shared by every instance and by the inner classes for all logging.
     */
    private static Category log = Category.getInstance("lordano.io.OmniOOAdapter");

    private boolean discovered;
    /**
     * One SpecChannelEntry[] per spectrometer that reported at least one channel; an array can
     * itself be null if all of that spectrometer's channels were null, which is why callers check
     * list != null.
     */
    private List spectrometerEntries;
    /**
     * Index into spectrometerEntries, not into the factory's spectrometer array; the two differ
     * when a spectrometer with no channels is skipped during discovery.
     */
    private int spectrometerIndex;
    private int channelIndex;

    /**
     * Both the sweep period of PingThread and the idle age after which a channel is refreshed:
     * 30000 ms is 300 ticks of the 100 ms ping sleep.
     */
    private static long staleLimitMs = 30000;
    private Runnable pingTask;
    /**
     * Volatile because closeSpectrometer writes it on the caller's thread while PingThread reads
     * it on a pool thread.
     */
    private volatile boolean running = true;

    public OmniOOAdapter()
        throws IOException {
        // Fields still hold their defaults (0 and false) here, so applySettings pushes those
        // values until setMesConditions supplies real ones; throws IOException when no
        // spectrometer is attached.
        initSpecChannel(0, 0);
    }

    private void discoverSpectrometers() throws IOException {
        // A new list replaces the old one on every call; callers only call this when the list is
        // null or empty.
        spectrometerEntries = Collections.synchronizedList(new ArrayList());
        Spectrometer[] specs = SpectrometerFactory.getAllSpectrometers();
        if (specs != null) {
            for (int index = 0; index < specs.length; index++) {
                log.info(specs[index].getClass().toString());
                SpectrometerChannel[] channels = specs[index].getChannels();
                if (channels != null && channels.length > 0) {
                    SpecChannelEntry[] list = null;
                    for (int count = 0; count < channels.length; count++) {
                        if (channels[count] != null) {
                            // ArrayUtils.add with a null array creates a one-element array typed
                            // after the element, so the array grows one slot per non-null channel
                            // and the cast holds.
                            list = (SpecChannelEntry[])ArrayUtils.add(list, new
                                SpecChannelEntry(channels[count]));
                        }
                    }
                    spectrometerEntries.add(list);
                }
            }
            discovered = true;
            // The ping task is started at most once per adapter, and only when at least one
            // spectrometer with channels was found.
            if (pingTask == null && !spectrometerEntries.isEmpty()) {
                pingTask = new PingThread();
                ThreadPool.instance().addRequest(pingTask);

            }
        }
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#isInteractive()
     */
    public boolean isInteractive() {
        return true;
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#initSpecChannel(int, int)
     */
    public void initSpecChannel(int spectrometer,
                                int channel) throws IOException {
        // Discovery is lazy and retried: an empty list from an earlier attempt triggers a fresh
        // scan, so hot-plugged devices can be picked up.
        if (spectrometerEntries == null || spectrometerEntries.isEmpty()) {
            discoverSpectrometers();
        }

        if (spectrometerEntries.isEmpty()) {
            log.warn("Did not find connected spectrometers");
            throw new IOException("No connected spectrometers found");
        }

        // Indices are only stored after both bounds are checked, so a failed call leaves the
        // previous selection intact.
        if (spectrometerEntries.size() > spectrometer) {
            SpecChannelEntry[] list = (SpecChannelEntry[])spectrometerEntries.get(
                spectrometer);
            if (list != null && list.length > channel) {
                spectrometerIndex = spectrometer;
                channelIndex = channel;
                // Re-applies the stored settings to the processor of the newly selected channel.
                applySettings();
                return;
            } else {
                log.warn("channel  = " + channel + " is not available");
                throw new IOException("channel  = " + channel +
                                      " is not available");
            }
        } else {
            log.warn("spectrometer  = " + spectrometer + " is not available");
            throw new IOException("spectrometer  = " + spectrometer +
                                  " is not available");
        }
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#initSpecChannel(java.lang.String, int)
     */
    public void initSpecChannel(String spectrometer,
                                int channel) throws IOException {
        boolean available = false;
        if (spectrometerEntries == null || spectrometerEntries.isEmpty()) {
            discoverSpectrometers();
        }

        if (spectrometerEntries.isEmpty()) {
            log.warn("Did not find connected spectrometers");
            throw new IOException("No connected spectrometers found");
        }

        // Serial matching compares against the first channel of each spectrometer; the loop does
        // not stop at a match, so when several spectrometers report the same serial the last one
        // wins.
        int size = spectrometerEntries.size();
        for (int count = 0; count < size; count++) {
            SpecChannelEntry[] list = (SpecChannelEntry[])spectrometerEntries.get(
                count);
            // A matching serial with too few channels is treated as no match and ends in the
            // "Spectrometer ... is not available" exception rather than the channel one.
            if (list != null && list.length > 0 &&
                list.length > channel &&
                list[0].getSerialNumber2().equals(spectrometer)) {
                if (list[channel] == null) {
                    log.warn("channel  = " + channel +
                             " is not available");
                    throw new IOException("channel  = " + channel +
                                          " is not available");
                }
                spectrometerIndex = count;
                channelIndex = channel;
                available = true;
            }
        }
        if (!available) {
            log.warn(
                "No connected spectrometers with serial number=" +
                spectrometer + " found ");
            throw new IOException("Spectrometer  = " + spectrometer +
                                  " is not available");
        }

        applySettings();
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#getSpectrometersAndChannels()
     */
    public Map getSpectrometersAndChannels() {
        Map result = new HashMap();
        try {
            // Queries the factory directly rather than the cached entries, so the map reflects the
            // devices present now.
            Spectrometer[] specs = SpectrometerFactory.getAllSpectrometers();
            if (specs != null && specs.length != 0) {
                int length = specs.length;
                for (int count = 0; count < length; count++) {
                    //get firmware
                    String firmware = specs[count].getFirmwareVersion();
                    //get serial number
                    String serial = specs[count].getSerialNumber();
                    //the 0th substring contains only the main firmware
                    String firmwareV = StringUtils.split(firmware, ' ')[0];
                    String specId = serial + "[" + firmwareV + "]";
                    SpectrometerChannel[] channels = specs[count].getChannels();
                    if (channels != null && channels.length > 0) {
                        String[] names = new String[channels.length];
                        for (int idx = 0; idx < channels.length; idx++) {
                            // Names are built from the channel's own index, giving strings such as
                            // "Channel[0]" that selectChannelBySerial can parse back.
                            names[idx] = "Channel[" +
                                String.valueOf(channels[idx].
                                               getChannelIndex()) + "]";
                        }
                        // Spectrometers without channels are left out; because this is a HashMap,
                        // two devices with the same key keep only the later one.
                        result.put(specId, names);
                    }
                }
            }
        }
        catch (IOException io) {
            log.warn("Problem connecting to spectrometer", io);
        }
        catch (Throwable t) {
            log.error("Problem connecting to spectrometer", t);
        }
        // Any exception stops the scan and the entries collected so far are still returned.
        return result;
    }

    /**
     * Sets the channel (and optionally the spectrometer) specified by the user
     * @param channel String which can have the following form:
     *                an integer: channel number of the current spectrometer
     *                text[str1]: channel number str1 of the current spectrometer
     *                str1[...]...:...[str2]: spectrometer serial number str1
     *                and channel number str2
     */
    private void selectChannelBySerial(String channel) {
        try {
            // Plain number form, e.g. "2": switches channel on the current spectrometer, but only
            // when it differs from the channel already selected.
            if (UtilsLeo.isIntegerString(channel)
                && channelIndex != (int)UtilsLeo.stringToDouble(channel)) {
                //just channel is specified
                int oldChannel = channelIndex;
                int newChannel = (int)UtilsLeo.stringToDouble(channel);
                try {
                    initSpecChannel(spectrometerIndex, newChannel);
                } catch (IOException io) {
                    //Keep the old one
                    log.warn(
                        "OmniOOAdapter:setMesConditions:Cannot set specified channel");
                    channelIndex = oldChannel;
                }
            } else {
                // Without ':' the number inside the first bracket pair is taken, so "Channel[1]"
                // selects channel 1 on the current spectrometer.
                if (channel.indexOf(':') == -1) {
                    //channel number in brackets
                    String channelNum = channel.substring(channel.indexOf('[') + 1,
                        channel.indexOf(']'));
                    int oldChannel = channelIndex;
                    int newChannel = (int)UtilsLeo.stringToDouble(channelNum);
                    try {
                        initSpecChannel(spectrometerIndex, newChannel);
                    } catch (IOException io) {
                        //Keep the old one
                        log.warn(
                            "OmniOOAdapter:setMesConditions:Cannot set specified channel: " +
                            channelNum);
                        channelIndex = oldChannel;
                    }
                } else {
                    // With ':' the serial is the text before the first '[' and the channel is
                    // inside the last bracket pair, so "S1[2.0]:Channel[1]" selects channel 1 of
                    // the spectrometer with serial "S1".
                    String spectrometer = channel.substring(0, channel.indexOf('['));
                    String chNum = channel.substring(channel.lastIndexOf('[') + 1,
                        channel.lastIndexOf(']'));
                    int oldChannel = channelIndex;
                    int oldSpectrometer = spectrometerIndex;
                    int newChannel = (int)UtilsLeo.stringToDouble(chNum);
                    try {
                        initSpecChannel(spectrometer, newChannel);
                    } catch (IOException io) {
                        //Keep the old one
                        log.warn(
                            "OmniOOAdapter:setMesConditions:Cannot set specified spectrometer: " +
                            spectrometer + " and channel " + chNum);
                        channelIndex = oldChannel;
                        // Both indices are restored because the serial lookup could in principle
                        // have moved either one before failing.
                        spectrometerIndex = oldSpectrometer;
                    }
                }
            }
        }
        catch (Throwable t) {
            log.warn("Problem setting the measurement channel", t);
        }
    }

    private void applySettings() {

        // Skipped silently when there is no current entry, so a selection must already exist for
        // the settings to reach hardware.
        SpecChannelEntry channelEntry = getCurrentEntry();
        if (channelEntry != null) {
            SpectralProcessor processor = channelEntry.getProcessor();
            // integrationTime is passed through UtilsLeo.MsToMcsec before it reaches the
            // processor, matching the mcsecToms conversion used when min and max times are
            // reported.
            processor.setIntegrationTime((int)UtilsLeo.MsToMcsec(
                integrationTime));
            processor.setScansToAverage(scansToAverage);
            processor.setSmoothingWindowSize(boxcarPixels);
            // Each correction is wrapped separately so a device that rejects dark correction still
            // gets the other two settings.
            try {
                processor.setCorrectForElectricalDark(
                    correctForElectricalDark);
            }
            catch (Exception e) {
                lordano.io.OmniOOAdapter.log.error(
                    "Problem setting dark current correction", e);
            }
            try {
                processor.setCorrectForDetectorNonlinearity(
                    correctForNonlinearity);
                processor.setCorrectForStrayLight(correctForStrayLight);
            }
            catch (Exception e) {
                lordano.io.OmniOOAdapter.log.error("Problem setting correction", e);
            }
        }
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#setMesConditions(org.jdom.Element)
     */
    public boolean setMesConditions(Element e) {
        String buf = null;
        boolean ok = true;

        try {
            //settings
            String channel = e.getChildTextTrim("channel");
            if (channel != null) {
                // The channel is switched before the new values are parsed, so the settings below
                // are pushed to the newly selected processor.
                selectChannelBySerial(channel);
            }
            // A missing child makes getChildTextTrim return null and parseInt throw; fields
            // already assigned keep their new values, later ones keep their old values, and the
            // method returns false.
            integrationTime = Integer.parseInt(e.getChildTextTrim(
                "integration_time"));
            boxcarPixels = Integer.parseInt(e.getChildTextTrim(
                "boxcar_pixel_average"));
            scansToAverage = Integer.parseInt(e.getChildTextTrim(
                "number_averages"));

            // Duplicates applySettings but, unlike it, fails with an exception into the outer
            // catch when no entry is selected.
            SpectralProcessor proc = getCurrentEntry().getProcessor();
            proc.setIntegrationTime( (int)UtilsLeo.MsToMcsec(integrationTime));
            proc.setScansToAverage(scansToAverage);
            proc.setSmoothingWindowSize(boxcarPixels);
            try {
                proc.setCorrectForElectricalDark(correctForElectricalDark);
            }
            catch (Exception ex4) {
                log.error("Problem setting dark current correction",
                          ex4);
            }
            try {
                proc.setCorrectForDetectorNonlinearity(correctForNonlinearity);
                proc.setCorrectForStrayLight(correctForStrayLight);
            }
            catch (Exception ex5) {
                log.error("Problem setting correction", ex5);
            }
        }
        catch (Throwable ex) {
            ok = false;
            log.error("Problem setting measurement conditions to selected channel",
                      ex);
        }

        return ok;
    }

    private SpecChannelEntry getCurrentEntry() {
        // Throws when discovery has not run or the indices are out of range; initSpecChannel is
        // what keeps the indices valid.
        SpecChannelEntry[] list = (SpecChannelEntry[])spectrometerEntries.get(
            spectrometerIndex);
        return list[channelIndex];
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#closeSpectrometer()
     */
    public boolean closeSpectrometer() {
        boolean ok = true;
        try {
            // Cleared first so PingThread leaves its loop after its current sleep and does not
            // refresh a device that is being closed.
            running = false;
            if (spectrometerEntries != null && !spectrometerEntries.isEmpty()) {
                Iterator iter = spectrometerEntries.iterator();
                while (iter.hasNext()) {
                    SpecChannelEntry[] list = (SpecChannelEntry[])iter.next();
                    if (list != null && list.length > 0 && list[0] != null) {
                        try {
                            // Each spectrometer is closed once, through its first channel entry; a
                            // failure on one device is logged and the others are still closed.
                            list[0].getChannel().getSpectrometer().
                                closeSpectrometer();
                        }
                        catch (Exception e) {
                            log.error("Problem closing spectrometer", e);
                        }
                    }
                }
            }
            // The pause is longer than one 100 ms sleep step of the ping loop.
            Thread.sleep(200);
        }

        catch (Throwable ex3) {
            ok = false;
            log.error("Problem closing spectrometer",
                      ex3);
        }

        return ok;
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#measure(int)
     */
    public float[] measure(int numPixels) {
        // The result is sized by the caller, not by the device; if the spectrum is shorter,
        // copying stops at the exception and the remaining slots stay 0, and on any earlier
        // failure the whole array is zeros.
        float[] data = new float[numPixels];

        try {
            double[] dData = null;
            SpecChannelEntry channelEntry = getCurrentEntry();
            dData = channelEntry.readSpectrum();
            log.info("Got the spectrum");
            for (int index = 0; index < numPixels; index++) {
                // Narrowing from double to float loses precision beyond about seven significant
                // digits.
                data[index] = (float) ( (dData[index]));
            }
        }
        catch (Exception e) {
            log.error("Problem measuring..", e);
        }

        return data;
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#measureChannels()
     */
    public float[][] measureChannels() {
        return null;
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#setProperties(java.lang.String, java.lang.Object)
     */
    public void setProperties(String propName, Object property) {
        // Only "coefficient" is handled; any other name is ignored, and a null name throws
        // NullPointerException.
        if (propName.equals("coefficient")) {
            // A failed write surfaces as an unchecked exception because the interface method
            // returns nothing.
            if (!readCoefficients( (Element) property)) {
                throw new RuntimeException("Coefficients were not written to the spectrometer");
            }
        }
    }

    private boolean addMaxTime(Element parent) {
        boolean done = true;
        // -1 from the driver is taken as "value not available" and produces no element and a false
        // result.
        int value = getCurrentEntry().getChannel().getSpectrometer().
            getIntegrationTimeMaximum();
        if (value != -1) {
            parent.addContent(new Element("max_time").setText(String.valueOf(
                UtilsLeo.mcsecToms(value))));
        } else {
            done = false;
        }
        return done;
    }

    private boolean addMinTime(Element parent) {
        boolean done = true;
        int value = getCurrentEntry().getChannel().getSpectrometer().
            getIntegrationTimeMinimum();
        if (value != -1) {
            parent.addContent(new Element("min_time").setText(String.valueOf(
                UtilsLeo.mcsecToms(value))));
        } else {
            done = false;
        }
        return done;
    }

    private boolean addNumPixels(Element parent) {
        boolean done = true;
        int value = getCurrentEntry().getChannel().getSpectrometer().
            getNumberOfPixels();
        if (value != -1) {
            parent.addContent(new Element("num_pixels").setText(String.valueOf(
                value)));
        } else {
            done = false;
        }
        return done;
    }

    private boolean addMaxIntensity(Element parent) {
        boolean done = true;
        int value = getCurrentEntry().getChannel().getSpectrometer().
            getMaxIntensity();
        if (value != -1) {
            // The value is rounded up to a power of two: with a base-2 logarithm, 4095 gives
            // ceil(11.9996) = 12 and 2^12 = 4096, while 4096 stays 4096.
            int limit = (int)Math.pow(2,
                                      (int)Math.ceil(UtilsLeo.log2(value)));
            if (limit != value) {
                value = limit;
            }
            parent.addContent(new Element("max_intensity").setText(String.valueOf(
                value)));
        } else {
            done = false;
        }
        return done;
    }

    private boolean addDarkPixels(Element parent) {
        boolean done = true;
        int value = getCurrentEntry().getChannel().getSpectrometer().
            getNumberOfDarkPixels();
        if (value != -1) {
            parent.addContent(new Element("dark_pixels").setText(String.valueOf(
                value)));
        } else {
            done = false;
        }
        return done;
    }

    private boolean addSerialNumber(Element parent) {
        boolean done = true;
        try {
            String serial = getCurrentEntry().getChannel().getSpectrometer().
                getSerialNumber();
            if (serial != null) {
                parent.addContent(new Element("SerialNumber").setText(serial));
            } else {
                done = false;
            }
        }
        catch (IOException e) {
            log.error("Problem reading serial number");
        }
        return done;
    }

    private boolean addFirmware(Element parent) {
        boolean done = true;
        try {
            String firmware = getCurrentEntry().getChannel().getSpectrometer().
                getFirmwareVersion();
            if (firmware != null) {
                parent.addContent(new Element("firmware").setText(firmware));
            } else {
                done = false;
            }
        }
        catch (IOException e) {
            log.error("Problem reading firmware number", e);
        }
        return done;
    }

    private boolean addActualIntegrationTime(Element parent) {
        boolean done = true;
        try {
            // Written as returned by the driver, with no mcsecToms conversion unlike the min and
            // max times.
            int value = getCurrentEntry().getChannel().getSpectrometer().
                getActualIntegrationTime();
            if (value != -1) {
                parent.addContent(new Element("actual_integration_time").
                                  setText(String.valueOf(value)));
            } else {
                done = false;
            }

        }
        catch (Exception e) {
            log.error("Actual Integration time", e);
        }
        return done;
    }

    private boolean addWavelengthRange(Element parent) {
        boolean done = false;
        SpectrometerChannel channel = getCurrentEntry().getChannel();
        Coefficients coeffs = channel.getCoefficients();

        // The pixel count is read before the null check on coeffs, so a missing channel fails here
        // regardless.
        int numPixels = channel.getSpectrometer().getNumberOfPixels();
        int nPixelsDarkFilt = channel.getSpectrometer().getNumberOfDarkPixels();

        if (coeffs != null) {
            double[] range = new double[2];
            // The wavelength range is the cubic calibration polynomial evaluated at the first
            // pixel after the dark pixels and at numPixels minus the dark count; with 2048 pixels
            // and 18 dark pixels it is evaluated at x = 18 and x = 2030.
            numPixels = numPixels - nPixelsDarkFilt;
            range[0] = coeffs.getWlIntercept() +
                coeffs.getWlFirst() * nPixelsDarkFilt +
                coeffs.getWlSecond() * nPixelsDarkFilt * nPixelsDarkFilt +
                coeffs.getWlThird() * nPixelsDarkFilt * nPixelsDarkFilt *
                nPixelsDarkFilt;
            range[1] = coeffs.getWlIntercept() +
                coeffs.getWlFirst() * numPixels +
                coeffs.getWlSecond() * numPixels * numPixels +
                coeffs.getWlThird() * numPixels * numPixels * numPixels;

            Element subEl = new Element("variable");
            // Both ends are formatted with trimDoubleToString and precision argument 0.
            subEl.addContent(new Element("min_variable").setText(UtilsLeo.
                trimDoubleToString(range[0], 0)));
            subEl.addContent(new Element("max_variable").setText(UtilsLeo.
                trimDoubleToString(range[1], 0)));
            parent.addContent(subEl);

        }
        return done;
    }

    private boolean readCoefficients(Element source) {
        boolean ok = true;

        try {
            SpectrometerChannel channel = getCurrentEntry().getChannel();
            Coefficients coeffs = channel.getCoefficients();
            // Without a wavelength_calibration child this throws, and the method logs the error
            // and returns false. setProperties then throws an unchecked exception.
            Element calibrationEl = source.getChild("wavelength_calibration");
            // Coefficients are positional: the first four <coefficient> children set intercept,
            // first, second and third order in that order; extra children are ignored and missing
            // ones leave the current value unchanged.
            List vals = calibrationEl.getChildren("coefficient");
            String buf = null;
            if (vals != null && !vals.isEmpty()) {
                int size = vals.size();
                //first
                buf = ( (Element) vals.get(0)).getTextTrim();
                if (buf != null) {
                    coeffs.setWlIntercept(UtilsLeo.stringToDouble(buf));
                }
                if (size > 1) {
                    buf = ( (Element) vals.get(1)).getTextTrim();
                    if (buf != null) {
                        coeffs.setWlFirst(UtilsLeo.stringToDouble(buf));
                    }
                }
                if (size > 2) {
                    buf = ( (Element) vals.get(2)).getTextTrim();
                    if (buf != null) {
                        coeffs.setWlSecond(UtilsLeo.stringToDouble(buf));
                    }
                }
                if (size > 3) {
                    buf = ( (Element) vals.get(3)).getTextTrim();
                    if (buf != null) {
                        coeffs.setWlThird(UtilsLeo.stringToDouble(buf));
                    }
                }
            }

            //stray light
            buf = source.getChildTextTrim("SLCoefficient");
            if (buf != null) {
                coeffs.setStrayLight(UtilsLeo.stringToDouble(buf));
            }

            //nonlinearity
            buf = source.getChildTextTrim("NL0");
            if (buf != null) {
                coeffs.setNlCoef0(UtilsLeo.stringToDouble(buf));
            }
            buf = source.getChildTextTrim("NL1");
            if (buf != null) {
                coeffs.setNlCoef1(UtilsLeo.stringToDouble(buf));
            }
            buf = source.getChildTextTrim("NL2");
            if (buf != null) {
                coeffs.setNlCoef2(UtilsLeo.stringToDouble(buf));
            }
            buf = source.getChildTextTrim("NL3");
            if (buf != null) {
                coeffs.setNlCoef3(UtilsLeo.stringToDouble(buf));
            }
            buf = source.getChildTextTrim("NL4");
            if (buf != null) {
                coeffs.setNlCoef4(UtilsLeo.stringToDouble(buf));
            }
            buf = source.getChildTextTrim("NL5");
            if (buf != null) {
                coeffs.setNlCoef5(UtilsLeo.stringToDouble(buf));
            }
            buf = source.getChildTextTrim("NL6");
            if (buf != null) {
                coeffs.setNlCoef6(UtilsLeo.stringToDouble(buf));
            }
            buf = source.getChildTextTrim("NL7");
            if (buf != null) {
                coeffs.setNlCoef7(UtilsLeo.stringToDouble(buf));
            }
            // The coefficients are sent to the device only here, after every value parsed; an
            // exception earlier skips the write.
            channel.setCoefficients();
        }

        catch (Exception ex1) {
            ok = false;
            log.error("Problem setting coefficients to spectrometer", ex1);
        }

        return ok;
    }

    private boolean writeCoefficients(Element parent) {
        boolean ok = true;

        try {
            Coefficients coeffs = getCurrentEntry().getChannel().
                getCoefficients();
            // Uses the same element names readCoefficients reads, so the element returned by
            // getProperties("coefficient") can be passed back to setProperties("coefficient").
            Element subElem = new Element("wavelength_calibration");
            parent.addContent(subElem);
            subElem.addContent(new Element("coefficient").setText(String.
                valueOf(coeffs.
                        getWlIntercept())));
            subElem.addContent(new Element("coefficient").setText(String.
                valueOf(coeffs.getWlFirst())));
            subElem.addContent(new Element("coefficient").setText(String.
                valueOf(coeffs.getWlSecond())));
            subElem.addContent(new Element("coefficient").setText(String.
                valueOf(coeffs.getWlThird())));

            parent.addContent(new Element("SLCoefficient").setText(String.
                valueOf(coeffs.
                        getStrayLight())));

            //nonlinearity coefficients
            parent.addContent(new Element("NL0").setText(String.valueOf(coeffs.
                getNlCoef0())));
            parent.addContent(new Element("NL1").setText(String.valueOf(coeffs.
                getNlCoef1())));
            parent.addContent(new Element("NL2").setText(String.valueOf(coeffs.
                getNlCoef2())));
            parent.addContent(new Element("NL3").setText(String.valueOf(coeffs.
                getNlCoef3())));
            parent.addContent(new Element("NL4").setText(String.valueOf(coeffs.
                getNlCoef4())));
            parent.addContent(new Element("NL5").setText(String.valueOf(coeffs.
                getNlCoef5())));
            parent.addContent(new Element("NL6").setText(String.valueOf(coeffs.
                getNlCoef6())));
            parent.addContent(new Element("NL7").setText(String.valueOf(coeffs.
                getNlCoef7())));
        }

        catch (Exception ex1) {
            ok = false;
            log.error("Problem reading coefficients from spectrometer",
                      ex1);
        }
        return ok;
    }

    /* (non-Javadoc)
     * @see lordano.io.AdapterIO#getProperties(java.lang.String)
     */
    public Object getProperties(String propName) {
        // Always returns this root, even on an unknown name (left empty) or on an exception
        // (holding whatever was added before it).
        Element buf = new Element("hw_properties");

        try {
            // The add/write helpers' boolean results are ignored; an unavailable value simply has
            // no child element.
            if (propName.equals("coefficient")) {
                writeCoefficients(buf);
            } else if (propName.equals("dark_pixels")) {
                addDarkPixels(buf);
            } else if (propName.equals("num_pixels")) {
                addNumPixels(buf);
            } else if (propName.equals("max_intensity")) {
                addMaxIntensity(buf);
            } else if (propName.equals("min_time")) {
                addMinTime(buf);
            } else if (propName.equals("max_time")) {
                addMaxTime(buf);
            } else if (propName.equals(PROPERTY_ALL)) {
                // For the full set, an exception in one helper that escapes it, such as from
                // getCurrentEntry, skips the helpers after it.
                writeCoefficients(buf);
                addDarkPixels(buf);
                addNumPixels(buf);
                addMaxIntensity(buf);
                addMinTime(buf);
                addMaxTime(buf);
                addSerialNumber(buf);
                addFirmware(buf);
                addActualIntegrationTime(buf);
                addWavelengthRange(buf);
            }
        }
        catch (Exception e) {
            log.error("Problem reading properties from spectrometer", e);
        }

        return buf;
    }

    public static void main(String[] args) {

        // Stand-alone check: opens the first channel, reads 1000 pixels, prints one value and the
        // full property XML, then closes the devices.
        lordano.utils.Handler.instance().configureLog();
        lordano.utils.Handler.instance().setLookFeel();

        OmniOOAdapter test = null;
        try {
            test = new OmniOOAdapter();
            float[] data = test.measure(1000);

            // Prints index 499 labelled as pixel 500, a one-based label for the zero-based array.
            log.info("Measured data: pixel[" + 500 + "]= " +
                     data[499]);

            Element prop = (Element)test.getProperties(PROPERTY_ALL);

            // Two-space indent with new lines, and text normalisation so whitespace in values does
            // not disturb the layout.
            XMLOutputter formater = new XMLOutputter("  ", true);
            formater.setTextNormalize(true);
            String result = new String();

            StringWriter buffer = new StringWriter();
            formater.output(prop, buffer);
            System.out.println(buffer.getBuffer().toString());
        }
        catch (Exception e) {
            log.error("Problem running..", e);
        }
        finally {
            if (test != null) {
                // In finally so the devices are closed and the ping loop stopped even when
                // measuring fails.
                test.closeSpectrometer();
            }
        }

    }

    /**
     * Pairs one driver channel with the processor that applies averaging, smoothing and
     * corrections to it, and tracks when it was last read for the ping loop.
     */
    class SpecChannelEntry {
        private SpectrometerChannel channel;
        private SpectralProcessor processor;

        /**
         * Starts at 0, so a new entry counts as stale from the first ping sweep until readSpectrum
         * is called on it.
         */
        private long lastReadTime;

        SpecChannelEntry(SpectrometerChannel channel) throws IOException {
            this.channel = channel;
            processor = new SpectralProcessor(this.channel, false);
        }

        boolean isStale(long idleTime) {
            // True when at least idleTime ms have passed since the last processed read; with
            // idleTime 30000 and a read 31 s ago this is true.
            return (System.currentTimeMillis() - lastReadTime) >=
                idleTime;
        }

        void refresh() throws IOException {
            // Reads a raw spectrum straight from the spectrometer, bypassing the processor, and
            // does not update lastReadTime, so an unused entry stays stale and is refreshed on
            // every sweep.
            channel.getSpectrometer().getSpectrum(channel.getSpectrometer().
                getUnfilledSpectrum());
        }

        double[] readSpectrum() throws IOException {
            double[] data = null;
            int numPixels = channel.getNumberOfPixels();
            int numDarkPixels = channel.getNumberOfDarkPixels();

            // An empty Spectrum sized for the channel's pixel and dark-pixel counts, which the
            // processor fills with averaged and corrected data.
            Spectrum unfilledSp = new Spectrum(numPixels, numDarkPixels);
            Spectrum spectrum = processor.getSpectrum(unfilledSp);
            data = spectrum.getSpectrum();
            // Recorded only after a successful read, so failed reads do not postpone the next
            // ping.
            lastReadTime = System.currentTimeMillis();
            return data;
        }

        SpectrometerChannel getChannel() {
            return channel;
        }

        SpectralProcessor getProcessor() {
            return processor;
        }

        String getSerialNumber2() throws IOException {
            return channel.getSpectrometer().getSerialNumber();
        }
    }

    /**
     * Periodically reads from channels that have been idle for too long.
     */
    class PingThread
        implements Runnable {
        /**
         * Sweeps every staleLimitMs, counted as 100 ms sleeps, and refreshes channels idle for at
         * least that long; the loop ends once running is false.
         */
        public void run() {
            long sleep = 100;
            long totalIdle = 0;

            while (OmniOOAdapter.this.running) {
                try {
                    Thread.sleep(sleep);
                    // Counts only sleep time, so time spent refreshing does not shorten the next
                    // interval.
                    totalIdle += sleep;
                    if (totalIdle >= OmniOOAdapter.staleLimitMs) {
                        if (spectrometerEntries != null &&
                            !spectrometerEntries.isEmpty()) {
                            Iterator iter = spectrometerEntries.iterator();
                            while (iter.hasNext()) {
                                SpecChannelEntry[] list =
                                    (SpecChannelEntry[])iter.next();
                                if (list != null && list.length > 0) {
                                    // Per spectrometer only the first non-null entry is checked:
                                    // the break follows it whether or not it was refreshed, but if
                                    // refresh throws the break is skipped and the next entry is
                                    // tried.
                                    for (int count = 0; count < list.length;
                                           count++) {
                                        try {
                                            if (list[count] != null) {
                                                if (list[count].
                                                    isStale(
                                                        staleLimitMs)) {
                                                    list[count].refresh();
                                                }
                                                break;
                                            }
                                        }
                                        catch (Throwable t) {
                                            log.error(
                                                "Problem refreshing channel ",
                                                t);
                                        }

                                    }

                                }
                            }
                        }
                        // Reset after every sweep, even when nothing was refreshed, so sweeps stay
                        // about 30 s apart.
                        totalIdle = 0;
                    }
                }
                catch (Throwable t) {
                    // Catches everything, including InterruptedException from the sleep, so the
                    // loop keeps running until running is false.
                    log.error("Problem in the Ping thread during polling",
                              t);
                }
            }
        }
    }

}
