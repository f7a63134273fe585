/*
 * Stand-in for com.oceanoptics.spectralprocessing.SpectralProcessor of the Ocean
 * Optics OmniDriver (a vendor library no registry serves): takes spectra from one
 * channel with integration time, scans to average, boxcar smoothing and the
 * optional electrical dark, nonlinearity and stray light corrections. Only the
 * members lordano.io.OmniOOAdapter calls.
 */
package com.oceanoptics.spectralprocessing;

import java.io.IOException;

import com.oceanoptics.omnidriver.spectra.Spectrum;
import com.oceanoptics.omnidriver.spectrometer.Coefficients;
import com.oceanoptics.omnidriver.spectrometer.Spectrometer;
import com.oceanoptics.omnidriver.spectrometer.SpectrometerChannel;

/**
 * Each getSpectrum call sets this object's integration time on the spectrometer and averages at
 * least one raw scan. It then applies the enabled corrections in a fixed order: subtract the
 * dark-pixel mean, divide by the nonlinearity polynomial unless that is zero, and subtract stray
 * light. Last comes a boxcar of w pixels per side, narrowed at the ends. The constructor's boolean
 * is ignored.
 */
public class SpectralProcessor {

    private SpectrometerChannel channel;
    private int integrationTime;
    private int scansToAverage = 1;
    private int smoothingWindowSize;
    private boolean correctForElectricalDark;
    private boolean correctForDetectorNonlinearity;
    private boolean correctForStrayLight;

    public SpectralProcessor(SpectrometerChannel channel, boolean unused) throws IOException {
        this.channel = channel;
        integrationTime = channel.getSpectrometer().getIntegrationTimeMinimum();
    }

    /** @param microseconds integration time */
    public void setIntegrationTime(int microseconds) {
        integrationTime = microseconds;
    }

    public void setScansToAverage(int scans) {
        scansToAverage = scans;
    }

    /** @param pixels pixels on each side averaged with each pixel */
    public void setSmoothingWindowSize(int pixels) {
        smoothingWindowSize = pixels;
    }

    public void setCorrectForElectricalDark(boolean on) {
        correctForElectricalDark = on;
    }

    public void setCorrectForDetectorNonlinearity(boolean on) {
        correctForDetectorNonlinearity = on;
    }

    public void setCorrectForStrayLight(boolean on) {
        correctForStrayLight = on;
    }

    /**
     * Takes the averaged, smoothed and corrected spectrum into the given one.
     */
    public Spectrum getSpectrum(Spectrum spectrum) throws IOException {
        Spectrometer spectrometer = channel.getSpectrometer();
        spectrometer.setIntegrationTime(integrationTime);
        double[] out = spectrum.getSpectrum();
        int n = out.length;
        double[] sum = new double[n];
        int scans = Math.max(1, scansToAverage);
        for (int s = 0; s < scans; s++) {
            double[] scan = spectrometer.getSpectrum(spectrometer.getUnfilledSpectrum()).getSpectrum();
            for (int i = 0; i < n && i < scan.length; i++) {
                sum[i] += scan[i];
            }
        }
        for (int i = 0; i < n; i++) {
            sum[i] /= scans;
        }
        Coefficients coeffs = channel.getCoefficients();
        if (correctForElectricalDark) {
            int dark = Math.min(channel.getNumberOfDarkPixels(), n);
            double mean = 0;
            for (int i = 0; i < dark; i++) {
                mean += sum[i] / dark;
            }
            for (int i = 0; i < n; i++) {
                sum[i] -= mean;
            }
        }
        if (correctForDetectorNonlinearity) {
            double[] nl = {coeffs.getNlCoef0(), coeffs.getNlCoef1(), coeffs.getNlCoef2(),
                coeffs.getNlCoef3(), coeffs.getNlCoef4(), coeffs.getNlCoef5(),
                coeffs.getNlCoef6(), coeffs.getNlCoef7()};
            for (int i = 0; i < n; i++) {
                double poly = 0;
                for (int k = nl.length - 1; k >= 0; k--) {
                    poly = poly * sum[i] + nl[k];
                }
                if (poly != 0) {
                    sum[i] /= poly;
                }
            }
        }
        if (correctForStrayLight) {
            for (int i = 0; i < n; i++) {
                sum[i] -= coeffs.getStrayLight();
            }
        }
        int w = Math.max(0, smoothingWindowSize);
        for (int i = 0; i < n; i++) {
            int from = Math.max(0, i - w);
            int to = Math.min(n - 1, i + w);
            double value = 0;
            for (int k = from; k <= to; k++) {
                value += sum[k];
            }
            out[i] = value / (to - from + 1);
        }
        return spectrum;
    }
}
