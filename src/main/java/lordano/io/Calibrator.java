package lordano.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * Turns spectrometer counts into percent using a calibration taken on a
 * reference of known value: a light measurement, then a dark one with the
 * light blocked, at the wavelength grid of the measurement recipe. The
 * calibration is kept in the init directory between runs.
 */
public abstract class Calibrator {

    protected static Category logger = Category.getInstance("lordano.io.Calibrator");

    /** calibration points (CalibrationPt), ascending wavelength */
    protected List calibrationData = new ArrayList();
    /** detector pixel of each calibration point */
    private int[] pixels;

    /**
     * @param loadStored true loads the stored calibration, false starts a new one
     */
    public Calibrator(boolean loadStored) {
        if (loadStored) {
            loadCalibration();
        }
    }

    /**
     * @return name of the calibration file in the init directory
     */
    protected abstract String getFileName();

    /**
     * @param recipe measurement recipe of the calibration
     * @param wl wavelengths, nm
     * @return value of the reference as a fraction at each wavelength, null if unknown
     */
    protected abstract double[] getReferenceFractions(Document recipe, double[] wl);

    public boolean hasCalibration() {
        return calibrationData != null && !calibrationData.isEmpty();
    }

    public List getCalibrationData() {
        return calibrationData;
    }

    /**
     * First step: the light measurement of the reference, at the recipe's wavelengths.
     * @param recipe measurement recipe; its first measurement gives grid and integration time
     * @param lightCounts counts per pixel
     * @param pixelWavelengths wavelength (nm) of each pixel, ascending
     */
    public boolean setCalibration(Document recipe, float[] lightCounts,
                                  double[] pixelWavelengths) {
        calibrationData = new ArrayList();
        pixels = null;
        try {
            Element measurement = recipe.getRootElement().getChild("measurement");
            Element variable = measurement.getChild("spec").getChild("variable");
            double min = UtilsLeo.stringToDouble(variable.getChildTextTrim("min"));
            double max = UtilsLeo.stringToDouble(variable.getChildTextTrim("max"));
            int points = (int) UtilsLeo.stringToDouble(variable.getChildTextTrim("points"));
            int intTime = (int) UtilsLeo.stringToDouble(measurement.getChild(
                "mes_conditions").getChildTextTrim("integration_time"));
            double increment = (points > 1) ? (max - min) / (double) (points - 1) : 0;

            // the same pixel choice as MeasManager: first pixel at or above the wavelength
            double[] wl = new double[points];
            int[] index = new int[points];
            int count = 0;
            for (int i = 0; i < points; i++) {
                double target = min + increment * i;
                int pixel = Arrays.binarySearch(pixelWavelengths, target);
                if (pixel < 0) pixel = -(pixel + 1);
                if (pixel >= lightCounts.length || pixel >= pixelWavelengths.length) {
                    logger.warn("Wavelength " + target + " is out of the spectrometer range");
                    continue;
                }
                wl[count] = target;
                index[count] = pixel;
                count++;
            }
            if (count == 0) {
                return false;
            }
            wl = Arrays.copyOf(wl, count);
            pixels = Arrays.copyOf(index, count);

            double[] reference = getReferenceFractions(recipe, wl);
            if (reference == null) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                ReflectanceCalibPt pt = new ReflectanceCalibPt(wl[i],
                    lightCounts[pixels[i]], reference[i]);
                pt.setParameter(5, intTime);
                calibrationData.add(pt);
            }
        }
        catch (Exception e) {
            logger.error("Problem setting calibration data", e);
            calibrationData = new ArrayList();
            return false;
        }
        return true;
    }

    /**
     * Second step: the dark measurement, same conditions, light blocked.
     */
    public boolean setDarkCurrent(Document recipe, float[] darkCounts) {
        if (pixels == null || !hasCalibration()) {
            return false;
        }
        for (int i = 0; i < pixels.length; i++) {
            ((CalibrationPt) calibrationData.get(i)).setDarkCount(darkCounts[pixels[i]]);
        }
        return true;
    }

    /**
     * @param targetWl wavelengths (nm) of the counts
     * @param counts counts measured at targetWl
     * @param intTime integration time of the counts, ms
     * @return the measurement in percent
     */
    public double[] getCorrectedData(double[] targetWl, float[] counts, int intTime) {
        double[] result = new double[targetWl.length];
        int size = calibrationData.size();
        if (size == 0) {
            return null;
        }
        for (int i = 0; i < targetWl.length; i++) {
            double wl = targetWl[i];
            CalibrationPt lower = null;
            CalibrationPt upper = null;
            for (int j = 0; j < size; j++) {
                CalibrationPt pt = (CalibrationPt) calibrationData.get(j);
                if (pt.equalsWl(wl)) {
                    lower = pt;
                    upper = pt;
                    break;
                }
                if (pt.getValue(2) < wl) {
                    lower = pt;
                } else if (upper == null) {
                    upper = pt;
                }
            }
            double value;
            if (lower == null) {
                value = upper.getCorrectedMeasurement(counts[i], intTime);
            } else if (upper == null || upper == lower) {
                value = lower.getCorrectedMeasurement(counts[i], intTime);
            } else {
                // between two calibration points: linear in wavelength
                double w1 = lower.getValue(2);
                double w2 = upper.getValue(2);
                double v1 = lower.getCorrectedMeasurement(counts[i], intTime);
                double v2 = upper.getCorrectedMeasurement(counts[i], intTime);
                value = v1 + (v2 - v1) * (wl - w1) / (w2 - w1);
            }
            result[i] = value * 100.0;
        }
        return result;
    }

    private File getFile() {
        return new File(System.getProperty("user.dir") + File.separator + "init"
                        + File.separator + getFileName());
    }

    public boolean saveCalibration() {
        boolean ok = true;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(getFile());
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(new ArrayList(calibrationData));
            out.close();
        }
        catch (Exception e) {
            logger.error("Problem saving calibration to " + getFile().getPath(), e);
            ok = false;
        }
        finally {
            if (fileOut != null) {
                try { fileOut.close(); } catch (Exception ignored) { }
            }
        }
        return ok;
    }

    private void loadCalibration() {
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            calibrationData = (List) in.readObject();
            in.close();
        }
        catch (Exception e) {
            logger.error("Problem loading calibration from " + file.getPath(), e);
            calibrationData = new ArrayList();
        }
        finally {
            if (fileIn != null) {
                try { fileIn.close(); } catch (Exception ignored) { }
            }
        }
    }
}
