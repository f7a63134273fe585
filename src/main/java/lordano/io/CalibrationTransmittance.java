/*
 * Supplies the transmittance reference: each wavelength Calibrator.setCalibration kept gets the
 * fraction 1.0, so the empty-beam light counts stand for 100 %; points are stored in
 * calibration_T.ser.
 */
package lordano.io;

import java.util.Arrays;

import org.jdom.Document;

/**
 * Transmittance calibration on the empty beam: the reference is 100 %.
 */
public class CalibrationTransmittance extends Calibrator {

    public CalibrationTransmittance(boolean loadStored) {
        super(loadStored);
    }

    protected String getFileName() {
        return "calibration_T.ser";
    }

    protected double[] getReferenceFractions(Document recipe, double[] wl) {
        double[] result = new double[wl.length];
        Arrays.fill(result, 1.0);
        return result;
    }
}
