/*
 * Stand-in for com.oceanoptics.omnidriver.spectrometer.SpectrometerFactory of the
 * Ocean Optics OmniDriver (a vendor library no registry serves). "Connected" is
 * one simulated spectrometer (see Spectrometer). Only the members
 * lordano.io.OmniOOAdapter calls.
 */
package com.oceanoptics.omnidriver.spectrometer;

import java.io.IOException;

public class SpectrometerFactory {

    private static Spectrometer connected;

    /**
     * @return the connected spectrometers, opened; a closed one is opened again
     */
    public static synchronized Spectrometer[] getAllSpectrometers() throws IOException {
        if (connected == null || connected.isClosed()) {
            connected = new Spectrometer();
        }
        return new Spectrometer[] {connected};
    }
}
