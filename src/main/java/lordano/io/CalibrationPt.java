package lordano.io;

/**
 * One calibration point at one wavelength: the counts of the light and dark
 * measurement and the correction that turns counts into a fraction.
 */
public interface CalibrationPt {

    /**
     * @param index 2 wavelength (nm), 3 reference fraction, 4 correction, 5 integration time
     */
    public double getValue(int index);

    /**
     * @param index 0 dark count, 1 light count
     */
    public float getCount(int index);

    /**
     * @return the fraction measured with count at the given integration time
     */
    public double getCorrectedMeasurement(float count, int integrationTime);

    public void setDarkCount(float darkCount);

    /**
     * @param index 5 integration time, 6 resolution
     */
    public void setParameter(int index, int value);

    /**
     * @return true if wl (nm) is the wavelength of this point within the resolution
     */
    public boolean equalsWl(double wl);
}
