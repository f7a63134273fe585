/*
 * Computes sample autocovariances, autocorrelations, partial autocorrelations and their standard
 * errors for one series up to a fixed maximum lag. The constructor copies the series, validates it
 * and stores its mean; every later method recomputes from that copy. getAutoCovariances is the
 * base for the rest: correlations divide it by the lag-0 value, and partial correlations and
 * Bartlett errors are derived from those correlations. A failed validation shows a Handler warning
 * and ends construction with a LordaNoException.
 */
package lordano.core.Math;

import java.io.Serializable;

/**
 * Calculates autocorrelation-related information
 */

public class Autocorrelation  implements Serializable, Cloneable
{
    private static org.apache.log4j.Category log = org.apache.log4j.Category.
        getInstance(Autocorrelation.class);

    static final long serialVersionUID = -8876255994124268413L;
    private double data[];
    private double xmean;              //Mean value of data
    /**
     * Highest lag computed; covariance and correlation arrays hold maxlag+1 values because lag 0
     * is included, while standard errors and partial correlations hold maxlag.
     */
    private int maxlag;                //Number of elements
    private int nobs;                  // Number of observations
    public final static int BARTLETTS_FORMULA = 1;
    public final static int MORANS_FORMULA = 2;


    public Autocorrelation(double[] Series, int lags) throws
        lordano.utils.LordaNoException
    {
        try
        {
            // Keeps a copy so later changes to the caller's array do not alter the results.
            data = Series.clone();
            maxlag = lags;

            nobs = data.length;

            if (!checkData()){
                throw new lordano.utils.LordaNoException(
                    "Autocorrelation class",
                    "src data check failed",
                    "Specific problem was reported separately");
            }

            // Mean uses divisor nobs, so the series {1,2,3} gives 2.
            xmean = BLAS.sum(nobs, Series, 0, 1) / nobs;

        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    /**
     * Checks run in order: at least two elements, lag between 1 and length-1, no NaN, not
     * constant. Each check runs only if the earlier ones passed, so at most one warning is shown
     * and the first failure decides the result.
     */
    private boolean checkData()
    {
        boolean noErrors = true;
        String[] msg = new String[2];
        if (data.length < 2)
        {
            noErrors = false;
            msg[0] = "Autocorrelation cannot be calculated";
            msg[1] = "There are less then 2 elements in the series";
            lordano.utils.Handler.instance().popMessage(msg, "Not enough data",
                "warning");
        }

        if ((maxlag < 1 ||
             maxlag >= data.length) && noErrors)
        {
            noErrors = false;
            msg[1] = "Offset value is larger than numbe of elements in the series";
            lordano.utils.Handler.instance().popMessage(msg, "Invalid offset",
                "warning");
        }

        //check if the series contains invalid elements
        if (noErrors)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (Double.isNaN(data[i]))
                {
                    noErrors = false;
                    msg[1] = "Data series contains some invalid elements";
                    lordano.utils.Handler.instance().popMessage(msg,
                        "Invalid data", "warning");
                    break;
                }
            }
        }

        //check if we have constant series
        if (noErrors && (data.length > 1) &&
            (data[ BLAS.ismin(data.length, data, 0, 1) - 1] ==
             data[ BLAS.ismax(data.length, data, 0, 1) - 1]))
        {
            msg[1] = "Data appears to be a constants series";
            lordano.utils.Handler.instance().popMessage(msg, "Invalid data",
                "warning");
            noErrors = false;
        }

        return noErrors;
    }

    /**
     * Replaces the mean used by later covariance, correlation and variance calls; the stored
     * series is unchanged.
     */
    public void setMean(double newMean)
    {
        xmean = newMean;
    }

    public double getMean()
    {
        return xmean;
    }

    /**
     * This method produces an estimate of the standard erros of the autorrelations
     * @param formula int there are 2 options are possible
     * BARTLETTS_FORMULA = 1 or MORANS_FORMULA
     * @return double[]
     */
    public double[] getStandardErrors(int formula)
    {
        // Any formula other than 1 or 2 shows an error message and returns null instead of an
        // array.
        if (formula != BARTLETTS_FORMULA && formula != MORANS_FORMULA){
            String[] msg = new String[2];
            msg[0] = "The value " + String.valueOf(formula) + " is invalid";
            msg[1] = "The valid numbers are either 1 or 2";
            lordano.utils.Handler.instance().popMessage(msg,"Invalid inout number","error");
            return null;
        }

        double buff[] = new double[maxlag+1];
        //calculate correlationss
        double pw[] = getAutoCorrelations();
        // Entry h-1 holds the error for lag h, so lag 0 has no entry.
        double std_error[] = new double[maxlag];
        if (formula == BARTLETTS_FORMULA)
        {
            BLAS.set(maxlag,0.0,std_error,0);
            // Bartlett's estimate for lag h adds three sums of correlation products, indexing with
            // absolute lag offsets because correlations are symmetric in the lag, then takes
            // sqrt(sum/nobs).
            for (int h = 1; h <= maxlag; h++)
            {
                for (int j = -maxlag; j <= maxlag; j++){
                    std_error[h-1] += pw[Math.abs(j)]*pw[Math.abs(j)]*
                        (1+2*pw[h]*pw[h]);
                }
                for (int j = -(maxlag-h); j <= (maxlag-h); j++){
                    std_error[h-1] += pw[Math.abs(j+h)]*pw[Math.abs(j-h)];
                }
                for (int j = -(maxlag-h); j <= maxlag; j++)
                {
                    std_error[h-1] += -4.0*pw[h]*pw[Math.abs(j)]*pw[Math.abs(j-h)];
                }
                std_error[h-1] = Math.sqrt(1.0/nobs*std_error[h-1]);
            }
        } else if (formula == MORANS_FORMULA){
            // Moran's estimate depends only on nobs and h: with nobs = 10 and h = 1 it is
            // sqrt(9/120), about 0.274.
            for (int h = 1; h <= maxlag; h++){
                std_error[h-1] = Math.sqrt( (double) (nobs-h)/(nobs*(nobs+2)));
            }
        }

        return std_error;
    }

    /**
     * This method calculates the correlations
     * @return double[]
     */
    public double[] getAutoCorrelations()
    {
        double buff[] = new double[maxlag+1];// used to calculate correlations
        double acov[] = new double[maxlag+1]; //autocovariance
        try{
            acov = getAutoCovariances();
        } catch (Exception e){
            ;
        }
        // Scales every autocovariance by 1/acov[0], so the result is 1.0 at lag 0; covariances
        // {2/3, 0} become {1, 0}.
        BLAS.dvcal(maxlag+1,1/acov[0],acov,0,1,buff,0,1);

        return buff;
    }

    /**
     * calculates the autoscovariances
     * @return double[]
     */
    public double[] getAutoCovariances() throws lordano.utils.LordaNoException
    {
        double arr[] = new double[maxlag + 1];
        BLAS.set(maxlag + 1, 0.0, arr, 0);

        // Each lag i sums (x[j]-mean)(x[j+i]-mean) over the nobs-i overlapping pairs but always
        // divides by nobs; for {1,2,3} with mean 2 this gives 2/3 at lag 0 and 0 at lag 1.
        for (int i=0; i<= maxlag; i++){
            for (int j=1; j<= nobs-i; j++){
                arr[i] = arr[i] +
                    (data[j-1]- xmean)*
                    (data[j-1+i]- xmean)/nobs;
            }
        }

        // A lag-0 value below Double.MIN_VALUE, which includes zero, stops the calculation with a
        // LordaNoException.
        if (arr[0]<Double.MIN_VALUE){
            throw new lordano.utils.LordaNoException("Autocorrelation",
                                                   "Variance value is negative",
                                                   "Autocovariance cannot be calculated");
        }

        return arr;
    }

    /**
     * returns the value of the variance
     * @return double
     */
    public double getVariance(){
        double arr[] = new double[maxlag+1];
        try{
            arr = getAutoCovariances();
        }catch(Exception e){;}
        // Returns the lag-0 autocovariance, which uses divisor nobs rather than nobs-1.
        return arr[0];
    }
    /**
     * This method returns the partial autocoreletions
     * @return double[]
     */
    public double[] getPartialAutoCorrelations()
    {
        // work has two halves: the first holds the current coefficients and the second, starting
        // at index maxlag, receives the updated ones so each update reads only old values before
        // they are copied back.
        double pcor[] = new double[maxlag];
        double work[] = new double[2 * maxlag];
        double acor[] = new double[maxlag + 1];
        try{
            acor = getAutoCorrelations();
        } catch (Exception e){;}

        // At lag 1 the partial autocorrelation equals the ordinary autocorrelation.
        work[0] = acor[1];
        pcor[0] = acor[1];
        for (int k = 2; k <= maxlag; k++)
        {
            // New coefficient for lag k: the lag-k correlation minus the dot product of the
            // previous coefficients with the correlations walked with stride -1, divided by one
            // minus their dot product walked with stride 1.
            work[k - 1] = (acor[k] - BLAS.dot(k - 1, work, 0, 1, acor, 1, -1)) /
                (1.0 - BLAS.dot(k - 1, work, 0, 1, acor, 1, 1));
            pcor[k - 1] = work[k - 1];
            for (int j = 1; j <= (k - 1); j++)
            {
                // Coefficient j is rebuilt from old coefficients j and k-j, which is why results
                // go to the second half of work before being copied back.
                work[maxlag + j - 1] = work[j - 1] -
                    pcor[k - 1] * work[k - j - 1];
            }
            for (int j = 1; j <= (k - 1); j++)
            {
                work[j - 1] = work[maxlag + j - 1];
            }
        }

        return pcor;
    }

}
