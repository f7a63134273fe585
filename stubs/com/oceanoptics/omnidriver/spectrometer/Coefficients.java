/*
 * Stand-in for com.oceanoptics.omnidriver.spectrometer.Coefficients of the Ocean
 * Optics OmniDriver (a vendor library no registry serves): the calibration
 * coefficients kept in a spectrometer's memory. Only the members
 * lordano.io.OmniOOAdapter calls.
 */
package com.oceanoptics.omnidriver.spectrometer;

public class Coefficients {

    private double wlIntercept;
    private double wlFirst;
    private double wlSecond;
    private double wlThird;
    private double strayLight;
    private double[] nl = new double[8];

    Coefficients() {
    }

    Coefficients(Coefficients c) {
        wlIntercept = c.wlIntercept;
        wlFirst = c.wlFirst;
        wlSecond = c.wlSecond;
        wlThird = c.wlThird;
        strayLight = c.strayLight;
        nl = c.nl.clone();
    }

    /** nonlinearity correction: count divided by the polynomial nl0 + nl1*c + ... + nl7*c^7 */
    double[] getNl() {
        return nl;
    }

    public double getWlIntercept() { return wlIntercept; }
    public void setWlIntercept(double v) { wlIntercept = v; }
    public double getWlFirst() { return wlFirst; }
    public void setWlFirst(double v) { wlFirst = v; }
    public double getWlSecond() { return wlSecond; }
    public void setWlSecond(double v) { wlSecond = v; }
    public double getWlThird() { return wlThird; }
    public void setWlThird(double v) { wlThird = v; }
    public double getStrayLight() { return strayLight; }
    public void setStrayLight(double v) { strayLight = v; }
    public double getNlCoef0() { return nl[0]; }
    public void setNlCoef0(double v) { nl[0] = v; }
    public double getNlCoef1() { return nl[1]; }
    public void setNlCoef1(double v) { nl[1] = v; }
    public double getNlCoef2() { return nl[2]; }
    public void setNlCoef2(double v) { nl[2] = v; }
    public double getNlCoef3() { return nl[3]; }
    public void setNlCoef3(double v) { nl[3] = v; }
    public double getNlCoef4() { return nl[4]; }
    public void setNlCoef4(double v) { nl[4] = v; }
    public double getNlCoef5() { return nl[5]; }
    public void setNlCoef5(double v) { nl[5] = v; }
    public double getNlCoef6() { return nl[6]; }
    public void setNlCoef6(double v) { nl[6] = v; }
    public double getNlCoef7() { return nl[7]; }
    public void setNlCoef7(double v) { nl[7] = v; }
}
