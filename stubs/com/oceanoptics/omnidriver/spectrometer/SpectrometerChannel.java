/*
 * Stand-in for com.oceanoptics.omnidriver.spectrometer.SpectrometerChannel of the
 * Ocean Optics OmniDriver (a vendor library no registry serves): one channel of
 * the simulated spectrometer. Only the members lordano.io.OmniOOAdapter calls.
 */
package com.oceanoptics.omnidriver.spectrometer;

public class SpectrometerChannel {

    private Spectrometer spectrometer;
    private int channelIndex;
    private Coefficients coefficients;

    SpectrometerChannel(Spectrometer spectrometer, int channelIndex, Coefficients stored) {
        this.spectrometer = spectrometer;
        this.channelIndex = channelIndex;
        coefficients = new Coefficients(stored);
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public Spectrometer getSpectrometer() {
        return spectrometer;
    }

    /**
     * @return the working coefficients; setCoefficients() writes them to the spectrometer
     */
    public Coefficients getCoefficients() {
        return coefficients;
    }

    public void setCoefficients() {
        spectrometer.storeCoefficients(channelIndex, coefficients);
    }

    public int getNumberOfPixels() {
        return spectrometer.getNumberOfPixels();
    }

    public int getNumberOfDarkPixels() {
        return spectrometer.getNumberOfDarkPixels();
    }
}
