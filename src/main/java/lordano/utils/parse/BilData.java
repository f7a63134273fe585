/*
 * Holds one row of BIL data: measured and fitted x and y, wavelength, angle, time, x and y
 * coordinates and a sequence number. Integer constants let callers get and set the double fields
 * by index, and setParameter sends those writes through setters that check ranges for x, y, fitted
 * values, wavelength and time. Copies come from the copy constructor or clone, both taking every
 * field, and equals compares every field exactly.
 */
package lordano.utils.parse;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * This class represents one single row of BIL data
 * Simple constructor with no parameters allows to use it like a struct
 */
public class BilData implements Cloneable, Serializable {
    private static Category logger = Category.getInstance("lordano.utils.parse.BilData");

    /**
     * These are the indexes taken by getParameter and setParameter; BilDataReader also uses the
     * first seven, 0 to 6, as token positions in a data line.
     */
    public static final int X_MEAS = 0;
    public static final int Y_MEAS = 1;
    public static final int X_CALC = 2;
    public static final int Y_CALC = 3;
    public static final int WAVELENGTH = 4;
    public static final int ANGLE = 5;
    public static final int TIME = 6;
    public static final int X_COORDINATE = 7;
    public static final int Y_COORDINATE = 8;

    private double x;//measured ellipsometry x parameter
    private double y;//measured ellipsometry y parameter

    private double xFitted;
    private double yFitted;
    private double wavelength;
    private double angle;
    private double time;
    private double xCoordinate;
    private double yCoordinate;
    private int sequenceNum;

    public BilData() {
        x = y = xFitted = yFitted = wavelength = angle = time = xCoordinate = yCoordinate = 0.0d;
        // The default sequence number is 1, while every double field starts at 0.0.
        sequenceNum = 1;
    }

    /**
     * Copies all ten fields; the argument must not be null.
     */
    public BilData(BilData data) {
        this.x = data.x;
        this.y = data.y;
        this.xFitted = data.xFitted;
        this.yFitted = data.yFitted;
        this.wavelength = data.wavelength;
        this.angle = data.angle;
        this.time = data.time;
        this.xCoordinate = data.xCoordinate;
        this.yCoordinate = data.yCoordinate;
        this.sequenceNum = data.sequenceNum;

    }

    /**
     * The class implements Cloneable and holds only primitive fields, so super.clone gives a full
     * independent copy.
     */
    public Object clone() {
        BilData result = null;

        try {
            result = (BilData) super.clone();

        } catch (CloneNotSupportedException cns) {
            //shouldn't happen
            logger.error("Error cloning BilData object, this should never happen",
                    cns);
        }

        return result;

    }

    /**
     * Each field is compared with !=, so 0.0 and -0.0 count as equal while a NaN field never
     * matches another object.
     */
    public boolean equals(BilData bilData) {

        if (this == bilData) return true;

        if (this.x != bilData.x) return false;
        if (this.y != bilData.y) return false;
        if (this.xFitted != bilData.xFitted) return false;
        if (this.yFitted != bilData.yFitted) return false;
        if (this.wavelength != bilData.wavelength) return false;
        if (this.angle != bilData.angle) return false;
        if (this.time != bilData.time) return false;
        if (this.xCoordinate != bilData.xCoordinate) return false;
        if (this.yCoordinate != bilData.yCoordinate) return false;
        if (this.sequenceNum != bilData.sequenceNum) return false;

        return true;
    }

    public int hashCode() {
        // The hash is the sum of all ten fields, so rows whose fields merely trade values share a
        // hash, e.g. x 0.1 and y 0.2 against x 0.2 and y 0.1.
        return (new Double(this.x + this.y + this.xFitted + this.yFitted + this.wavelength + this.angle +
                this.time + this.xCoordinate + this.yCoordinate + this.sequenceNum)).hashCode();
    }

    /**
     * An unknown id returns 0.0, which looks the same as a stored zero; the sequence number cannot
     * be read this way.
     */
    public double getParameter(int paramID) {
        double value = 0.0;

        switch (paramID) {
            case X_MEAS:
                value = this.x;
                break;
            case Y_MEAS:
                value = this.y;
                break;
            case X_CALC:
                value = this.xFitted;
                break;
            case Y_CALC:
                value = this.yFitted;
                break;
            case WAVELENGTH:
                value = this.wavelength;
                break;
            case ANGLE:
                value = this.angle;
                break;
            case TIME:
                value = this.time;
                break;
            case X_COORDINATE:
                value = this.xCoordinate;
                break;
            case Y_COORDINATE:
                value = this.yCoordinate;
                break;
        }

        return value;
    }

    /**
     * An unknown id is ignored. The range checks of setx, sety, setxFitted, setyFitted,
     * setWavelength and setTime apply here too, while angle and both coordinates are stored
     * without checks.
     */
    public void setParameter(int paramID, double value) {

        switch (paramID) {
            case X_MEAS:
                this.setx(value);
                break;
            case Y_MEAS:
                this.sety(value);
                break;
            case X_CALC:
                this.setxFitted(value);
                break;
            case Y_CALC:
                this.setyFitted(value);
                break;
            case WAVELENGTH:
                this.setWavelength(value);
                break;
            case ANGLE:
                this.setAngle(value);
                break;
            case TIME:
                this.setTime(value);
                break;
            case X_COORDINATE:
                this.xCoordinate = value;
                break;
            case Y_COORDINATE:
                this.yCoordinate = value;
                break;
        }

    }

    public void setSequence(int seq) {
        this.sequenceNum = seq;

    }

    public int getSequence() {

        return this.sequenceNum;
    }

    public double getx() {
        return x;
    }

    /**
     * @param x this should be a real value between -1.0 and 1.0
     * @throws IllegalArgumentException if x is outside the -1.05 to 1.05 range
     */
    public void setx(double x) throws IllegalArgumentException {

        // The check allows a 0.05 margin past the documented range, so 1.03 is stored and 1.06
        // throws; NaN fails both comparisons and is stored.
        if (x < -1.05d || x > 1.05d) {
            throw new IllegalArgumentException("Valid ellipsometry x values are between -1.0 and 1.0, the given" +
                    " argument was " + x);
        }

        this.x = x;
    }

    public double gety() {
        return y;
    }


    public void sety(double y) throws IllegalArgumentException {

        if (y < -1.05d || y > 1.05d) {
            throw new IllegalArgumentException("Valid ellipsometry y values are between -1.0 and 1.0, the given" +
                    " argument was " + y);
        }

        this.y = y;
    }

    public double getxFitted() {
        return xFitted;
    }

    public void setxFitted(double xFitted) throws IllegalArgumentException {

        if (xFitted < -1.05 || xFitted > 1.05) {
            throw new IllegalArgumentException("Valid fitted x values are between -1.0 and 1.0, the given" +
                    " argument was " + xFitted);
        }

        this.xFitted = xFitted;
    }

    public double getyFitted() {
        return yFitted;
    }

    public void setyFitted(double yFitted) throws IllegalArgumentException {

        if (yFitted < -1.05 || yFitted > 1.05) {
            throw new IllegalArgumentException("Valid fitted y values are between -1.0 and 1.0, the given" +
                    " argument was " + yFitted);
        }
        this.yFitted = yFitted;
    }

    public double getWavelength() {
        return wavelength;
    }

    /**
     * @param wavelength if this is negative - exception is thrown
     */
    public void setWavelength(double wavelength) throws IllegalArgumentException {

        // Zero is accepted; only negative values throw.
        if (wavelength < 0) {
            throw new IllegalArgumentException("Valid wavelength values are non-negative, the wavelength argument" +
                    " was " + wavelength);
        }
        this.wavelength = wavelength;
    }

    public double getAngle() {
        return angle;
    }

    /**
     * No range check is made, so any double is stored.
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    public double getTime() {
        return time;
    }

    /**
     * @param time
     * @throws IllegalArgumentException if a negative value is given
     */
    public void setTime(double time) throws IllegalArgumentException {

        // Zero is accepted as the start of the experiment; only negative values throw.
        if (time < 0) {
            throw new IllegalArgumentException("Valid times since the experiment start are non-negative, the time" +
                    " argument was " + time);
        }

        this.time = time;
    }


}
