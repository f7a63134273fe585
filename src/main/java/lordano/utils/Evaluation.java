/*
 * Records a fixed expiry day and a last-use date and compares both with the date taken when the
 * class loads. The fixed fields follow java.util.Date conventions, with years counted from 1900
 * and months from zero.
 */
package lordano.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * A class to keep track of how long the program has been in use.
 * TFCompanion will expire at the end of a specified date.
 */
public class Evaluation implements Serializable {
    static final long serialVersionUID = -6186902256408730160L;

    // End date 25 August 2007
    private static Date currentDate = new Date();
    private Date lastUsed;
    private int fix_date = 25;
    private int fix_month= 7;
    private int fix_year = 107;
    
    /**
     * Compares year, then month, then day of month; it returns true while the load-time date is on
     * or before the fixed day.
     */
    public boolean checkTheEnd(){
        boolean good = true;
        if(currentDate.getYear() > fix_year){
            good = false;
        } else if (currentDate.getYear() == fix_year && currentDate.getMonth() > fix_month){
            good = false;
        } else if (currentDate.getYear() == fix_year && currentDate.getMonth() == fix_month){
           if(currentDate.getDate() > fix_date){
               good = false;
           }
        }
        return good;
    }

    /**
     * setLastDate must have been called first, since a null lastUsed makes after() throw.
     */
    public boolean checkConsistency(){
        boolean good = true;
        if(lastUsed.after(currentDate)){
            good = false;
        }
        return good;
    }

    public void setLastDate(){
        lastUsed = new Date();
    }
    
    public String getDisplayDate(){
        Date eval = new Date(fix_year, fix_month, fix_date);
        return eval.toLocaleString();
    }
    
    /**
     * Adds 1900 to the year and 1 to the month to give calendar numbers.
     */
    public String toString(){
    	return "Year= " + String.valueOf(1900+this.fix_year) +
    	" Month= " + String.valueOf(1+this.fix_month) +
    	"Date= " + String.valueOf(this.fix_date);
    }
}
