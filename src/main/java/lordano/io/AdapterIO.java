package lordano.io;

import java.io.IOException;
import java.util.Map;

import org.jdom.Element;

/**
 * Common interface of the spectrometer adapters. MeasManager, the measurement
 * conditions dialog and the hardware configuration talk to the hardware only
 * through it; AdaptersFactory creates the implementation named in Hardware.xml.
 */
public interface AdapterIO {

    /**
     * Takes one spectrum with the conditions set last.
     * @param numPixels number of pixels to return
     * @return counts per pixel, numPixels values
     */
    public float[] measure(int numPixels);

    /**
     * Sets the measurement conditions: integration_time (ms), boxcar_pixel_average,
     * number_averages and an optional channel.
     * @param conditions mes_conditions element
     * @return false if the conditions could not be applied
     */
    public boolean setMesConditions(Element conditions);

    /**
     * @param id name of the property, e.g. "all_prop"
     * @return the property, an hw_properties element for the Ocean Optics adapters
     */
    public Object getProperties(String id);

    public void setProperties(String id, Object value);

    /**
     * Selects spectrometer and channel by position.
     */
    public void initSpecChannel(int spectrometer, int channel) throws IOException;

    /**
     * Selects spectrometer by serial number and channel by position.
     */
    public void initSpecChannel(String serial, int channel) throws IOException;

    /**
     * @return true if the adapter can list the connected spectrometers and channels
     */
    public boolean isInteractive();

    public boolean closeSpectrometer();

    /**
     * @return spectrometer id (serial[firmware]) mapped to an array of channel names
     */
    public Map getSpectrometersAndChannels();

    /**
     * @return one spectrum per channel, or null if not supported
     */
    public float[][] measureChannels();
}
