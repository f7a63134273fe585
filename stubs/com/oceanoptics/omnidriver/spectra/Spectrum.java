/*
 * Stand-in for com.oceanoptics.omnidriver.spectra.Spectrum of the Ocean Optics
 * OmniDriver (a vendor library no registry serves): the counts of one spectrum.
 * Only the members lordano.io.OmniOOAdapter calls.
 */
package com.oceanoptics.omnidriver.spectra;

public class Spectrum {

    private double[] spectrum;
    private int numberOfDarkPixels;

    public Spectrum(int numberOfPixels, int numberOfDarkPixels) {
        spectrum = new double[numberOfPixels];
        this.numberOfDarkPixels = numberOfDarkPixels;
    }

    /**
     * @return the counts per pixel; the driver fills this array in place
     */
    public double[] getSpectrum() {
        return spectrum;
    }
}
