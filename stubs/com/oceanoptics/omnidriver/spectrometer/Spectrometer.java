/*
 * Stand-in for com.oceanoptics.omnidriver.spectrometer.Spectrometer of the Ocean
 * Optics OmniDriver (a vendor library no registry serves). It is one simulated
 * spectrometer, serial SIM001, firmware 1.0, one channel, 2048 pixels of which
 * the first 20 are masked (dark), 12 bit (counts clip at 4095), integration time
 * 3 ms .. 65 s. Pixel i sees the wavelength 188.46819 + 0.38227454 i - 0.000022 i^2 nm.
 *
 * One scan gives, per pixel, t * (DARK_RATE + GAIN * lamp(wl) * sample(wl)),
 * t the integration time in ms, clipped at 4095:
 *   lamp    a 3000 K tungsten-halogen lamp, Planck's law scaled to 1 at its peak;
 *   sample  what is in the beam:
 *             "reference"  bare silicon, normal incidence (n = 3.45 + 2e5/wl^2);
 *             "sample"     100 nm SiO2 (n = 1.46) on that silicon;
 *             "none"       the empty beam, 1;
 *   light   "off" (light blocked) leaves only the dark counts.
 * The settings are read at every scan, from the system properties simspec.light
 * and simspec.sample, else from the keys light and sample of
 * <user.dir>/init/simulated_spectrometer.properties; defaults light=on,
 * sample=reference.
 * Only the members lordano.io.OmniOOAdapter calls, plus setIntegrationTime for
 * the SpectralProcessor.
 */
package com.oceanoptics.omnidriver.spectrometer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.oceanoptics.omnidriver.spectra.Spectrum;

public class Spectrometer {

    static final int PIXELS = 2048;
    static final int DARK_PIXELS = 20;
    static final int MAX_INTENSITY = 4095;
    static final int MIN_TIME_US = 3000;
    static final int MAX_TIME_US = 65000000;
    /** counts per ms at the lamp peak for a sample that reflects everything */
    static final double GAIN = 150.0;
    /** dark counts per ms */
    static final double DARK_RATE = 2.0;
    static final double LAMP_TEMPERATURE = 3000.0;
    /** true pixel-to-wavelength polynomial of the optics, nm */
    static final double[] OPTICS = {188.46819, 0.38227454, -0.000022};

    /** the spectrometer's memory: kept while the program runs */
    private static Coefficients[] eeprom;

    private SpectrometerChannel[] channels;
    private int integrationTime = MIN_TIME_US;
    private boolean closed;

    Spectrometer() {
        synchronized (Spectrometer.class) {
            if (eeprom == null) {
                Coefficients c = new Coefficients();
                c.setWlIntercept(OPTICS[0]);
                c.setWlFirst(OPTICS[1]);
                c.setWlSecond(OPTICS[2]);
                c.setNlCoef0(1.0);
                eeprom = new Coefficients[] {c};
            }
            channels = new SpectrometerChannel[] {new SpectrometerChannel(this, 0, eeprom[0])};
        }
    }

    boolean isClosed() {
        return closed;
    }

    void storeCoefficients(int channel, Coefficients c) {
        synchronized (Spectrometer.class) {
            eeprom[channel] = new Coefficients(c);
        }
    }

    public SpectrometerChannel[] getChannels() {
        return channels;
    }

    public String getFirmwareVersion() throws IOException {
        return "1.0";
    }

    public String getSerialNumber() throws IOException {
        return "SIM001";
    }

    public void closeSpectrometer() {
        closed = true;
    }

    public int getIntegrationTimeMaximum() {
        return MAX_TIME_US;
    }

    public int getIntegrationTimeMinimum() {
        return MIN_TIME_US;
    }

    public int getNumberOfPixels() {
        return PIXELS;
    }

    public int getNumberOfDarkPixels() {
        return DARK_PIXELS;
    }

    public int getMaxIntensity() {
        return MAX_INTENSITY;
    }

    public int getActualIntegrationTime() {
        return integrationTime;
    }

    /**
     * @param microseconds integration time, held within the spectrometer's limits
     */
    public void setIntegrationTime(int microseconds) {
        integrationTime = Math.max(MIN_TIME_US, Math.min(MAX_TIME_US, microseconds));
    }

    public Spectrum getUnfilledSpectrum() {
        return new Spectrum(PIXELS, DARK_PIXELS);
    }

    /**
     * Takes one scan into the given spectrum.
     */
    public Spectrum getSpectrum(Spectrum spectrum) throws IOException {
        if (closed) {
            throw new IOException("Spectrometer SIM001 is closed");
        }
        Properties settings = readSettings();
        boolean light = !"off".equalsIgnoreCase(settings.getProperty("light", "on").trim());
        String sample = settings.getProperty("sample", "reference").trim();
        double ms = integrationTime / 1000.0;
        double[] counts = spectrum.getSpectrum();
        int n = Math.min(counts.length, PIXELS);
        for (int i = 0; i < n; i++) {
            double signal = DARK_RATE;
            if (light && i >= DARK_PIXELS) {
                double wl = OPTICS[0] + OPTICS[1] * i + OPTICS[2] * i * i;
                signal += GAIN * lamp(wl) * sampleFactor(sample, wl);
            }
            counts[i] = Math.min(MAX_INTENSITY, Math.floor(ms * signal));
        }
        return spectrum;
    }

    /** Planck's law at LAMP_TEMPERATURE, 1 at its peak */
    private static double lamp(double wlNm) {
        double c2 = 1.4388e7; // nm K
        double peak = 2.897771955e6 / LAMP_TEMPERATURE;
        double x = c2 / (wlNm * LAMP_TEMPERATURE);
        double xPeak = c2 / (peak * LAMP_TEMPERATURE);
        return Math.pow(peak / wlNm, 5) * (Math.exp(xPeak) - 1) / (Math.exp(x) - 1);
    }

    private static double sampleFactor(String sample, double wlNm) {
        if ("none".equalsIgnoreCase(sample)) {
            return 1.0;
        }
        double nSi = 3.45 + 2.0e5 / (wlNm * wlNm);
        if ("sample".equalsIgnoreCase(sample)) {
            // one film on a substrate, normal incidence
            double n1 = 1.46;
            double d = 100.0;
            double r01 = (1 - n1) / (1 + n1);
            double r12 = (n1 - nSi) / (n1 + nSi);
            double phase = 4 * Math.PI * n1 * d / wlNm;
            double cos = Math.cos(phase);
            return (r01 * r01 + r12 * r12 + 2 * r01 * r12 * cos)
                / (1 + r01 * r01 * r12 * r12 + 2 * r01 * r12 * cos);
        }
        double r = (1 - nSi) / (1 + nSi);
        return r * r;
    }

    private static Properties readSettings() {
        Properties settings = new Properties();
        File file = new File(System.getProperty("user.dir") + File.separator + "init"
                             + File.separator + "simulated_spectrometer.properties");
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                settings.load(in);
                in.close();
            }
            catch (IOException e) {
                // the defaults stay
            }
        }
        String value = System.getProperty("simspec.light");
        if (value != null) settings.setProperty("light", value);
        value = System.getProperty("simspec.sample");
        if (value != null) settings.setProperty("sample", value);
        return settings;
    }
}
