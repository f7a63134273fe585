package lordano.utils;

import VisualNumerics.math.Complex;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * A class containing various useful functions.
 */

public class UtilsLeo {
  

      private static ClassLoader classLoader;
  /**
   * One formatter shared by trimDouble and formatDoubleWithPattern. Each call reapplies its
   * pattern, and formatDoubleWithPattern may replace it with another locale's instance. Calls must
   * therefore not run concurrently from different threads.
   */
  private static DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.
      getNumberInstance();
  /**
   * Tracks the locale of decimalFormat, so the formatter is only rebuilt when a different locale
   * is requested.
   */
  private static Locale locale = Locale.getDefault();
  private static Category logger = Category.getInstance(
      "lordano.utils.UtilsLeo");

  public UtilsLeo() {
  }

  public static void setClassLoader(ClassLoader cl) {
    classLoader = cl;
  }

  public static ClassLoader getClassLoader() {
    // Without an explicit loader, the calling thread's context loader is looked up on each call,
    // so the result can differ between threads.
    if (classLoader == null) {
      return Thread.currentThread().getContextClassLoader();
    }
    else {
      return classLoader;
    }
  }

  /**
   * Convert milliseconds to a user-friendly String which shows
   * the number of minutes/hours/seconds elapsed.
   * @param millisecs time to be converted
   * @return String with user-friendly representation of elapsed time
   */
  public static String convertElapsedTime(long millisecs) {
    // For example, 3725000 ms gives "1h:2m:5.0s". Below 60 seconds the minutes field is written as
    // "00m:".
    StringBuffer buffer = new StringBuffer();
    double timeInSecs = (millisecs) / 1000.0;
    double time = timeInSecs;
    if (timeInSecs > 3600.0) {
      time = Math.floor(timeInSecs / 3600.0);
      buffer.append(trimDoubleToString(time, 0));
      buffer.append("h:");
      timeInSecs -= time * 3600.0;
    }
    if (timeInSecs > 60.0) {
      time = Math.floor(timeInSecs / 60.0);
      buffer.append(trimDoubleToString(time, 0));
      buffer.append("m:");
      timeInSecs -= time * 60.0;
    }
    else {
      buffer.append("00m:");

    }
    buffer.append(trimDoubleToString(timeInSecs, 1));
    buffer.append('s');

    return buffer.toString();
  }

  public static String getDateString(Date date) {
    StringBuffer buffer = new StringBuffer();
    int month = date.getMonth();
    if (month < 10) {
      buffer.append(0);
    }
    buffer.append(month);
    int day = date.getDate();
    if (day < 10) {
      buffer.append(0);
    }
    buffer.append(day);
    buffer.append(date.getYear());
    return buffer.toString();
  }

  /**
   * Converts float array into a double array. If input is null, returns null.
   * @param data float[]
   * @return converted data Array
   */
  public static double[] convertFloatToDouble(float[] data) {
    double[] result = null;
    if (data != null) {
      result = new double[data.length];
      for (int i = 0; i < data.length; i++) {
                        // Widening is exact but exposes float rounding. For example, 0.1f becomes
                        // 0.10000000149011612.
                        result[i] = data[i];
      }
    }
    return result;
  }

  public static Double[] wrapDouble(double[] input) {
          int n = input.length;
          Double[] result = new Double[n];
          for(int i=0; i<n; i++) {
                  result[i] = new Double( input[i]);
          }
          return result;
  }

  /** Finds the index of the largest value which is
   *  less than a threshold
   * @param maxThreshold double
   * @param array double[]
   * @return int
   */
  public static int nextMaximum(double maxThreshold, double[] array) {
          // Any element below the threshold can replace index 0 after the first step. When no element
          // lies below the threshold, index 0 is still returned.
          double maxVal = Double.NEGATIVE_INFINITY;
          int maxIndex = 0;
          if (array[0] < maxThreshold) {
                  maxVal = array[0];
          }
          for(int i=0; i<array.length; i++) {
                  if (array[i]<maxThreshold && array[i]>maxVal) {
                                  maxIndex = i;
                                  maxVal = array[i];
                          }
          }
          return maxIndex;
  }

  public static double[] unWrapDouble(Double[] input) {
          // Null input, or any null element, throws NullPointerException.
          int n = input.length;
          double[] result = new double[n];
          for(int i=0; i<n; i++) {
                  result[i] = input[i].doubleValue();
          }
          return result;
  }

  /**
   * Square a double
   * @param value double
   * @return square of double
   */
  public static double square(double value) {
    return value * value;
  }

  /**
   * Square a float
   * @param value float
   * @return square of float
   */
  public static float square(float value) {
    return value * value;
  }

  /**
   * Square an int
   * @param value int
   * @return square of int
   */
  public static int square(int value) {
    // Wraps silently for |value| > 46340, because 46341 squared exceeds Integer.MAX_VALUE.
    return value * value;
  }

  /**
   * Converts a date in String format to java.util.Date. Date String
   * needs to be in the format written by getDateString.
   * @param date String
   * @return Date
   */
  public static Date convertStringToDate(String date) {
    Date result = null;
    try {
       String dayStr = date.substring(0, 2);
       String monthStr = date.substring(2, 4);
       String yearStr = date.substring(4);

       int month = 0;
       int day = 0;
       int year = 0;

       if (monthStr.charAt(0) == '0') {
         monthStr = monthStr.substring(1);
       }
       if (dayStr.charAt(0) == '0') {
         dayStr = dayStr.substring(1);
       }
       month = Integer.parseInt(monthStr);
       day = Integer.parseInt(dayStr);
       year = Integer.parseInt(yearStr);

       if (year < 103) {
         throw new LordaNoException("Invalid date",
                                   "Most likely hardware key is not updated or corrupted",
                                   "Contact Semiconsoft");
       }
       else {
         result = new Date(year, day, month);
       }
    }
    catch (Exception e) {
       logger.error("Problem converting:"+"Invalid date String" ,e);
    }
    return result;
  }

  /**
   * Performs a precise number equality comparison
   * @param d1 double 1
   * @param d2 double 2
   * @param precision double
   * @return boolean
   */
  public static boolean doubleEquals(double d1, double d2, double precision) {
    // The comparison is strict, so a difference equal to precision is not equal, and a precision
    // of 0 never matches.
    return Math.abs(d1 - d2) < precision;
  }

  /**
   * Eliminates problematic characters from char array. Allows only whitespace
   * and letter/digits with default ASCII characters.
   * @param text char[]
   * @return String
   */
  public static String cleanCharArray(char[] text) {
    StringBuffer result = new StringBuffer();
    for (int i = 0, n = text.length; i < n; i++) {
      // Whitespace from any script is kept, but letters and digits only from Basic Latin, and
      // punctuation is always dropped. For example, "a-b é\t1" becomes "ab \t1".
      if (Character.isWhitespace(text[i]) ||
          (Character.isLetterOrDigit(text[i]) &&
           Character.UnicodeBlock.of(text[i]) ==
           Character.UnicodeBlock.BASIC_LATIN)
          ) {
        result.append(text[i]);
      }
    }
    return result.toString();
  }

  /**
   * Adjusts the Re & Im argument values in order to keep their magnitudes
   * within 2*pi
   * @param arg Complex
   */
  public static void adjustArgument(Complex arg) {
    // This value is 2*pi. Each component that exceeds it in magnitude loses whole multiples of it
    // while keeping its sign, and arg is changed in place. For example, re = 13 gives n = 2, so re
    // becomes 0.434. re = -7 becomes -0.717. A magnitude of exactly 2*pi is left as it is.
    double twoPi = 6.283185307179586;
    double n;
    if (Math.abs(arg.re) > twoPi) {
      n = Math.floor(Math.abs(arg.re / twoPi));
      if (arg.re > 0) {
        arg.re -= twoPi * n;
      }
      else {
        arg.re += twoPi * n;
      }
    }
    if (Math.abs(arg.im) > twoPi) {
      n = Math.floor(Math.abs(arg.im / twoPi));
      if (arg.im > 0) {
        arg.im -= twoPi * n;
      }
      else {
        arg.im += twoPi * n;
      }
    }
  }

  /**
   * From a hashtable, return the keys which end with the specified suffix.
   * Note keys are returned in an arbitrary order.
   *
   * @param hash Hashtable
   * @param suffix String
   * @return myVector
   */
  public static myVector getAllSimilarEndKeys(Hashtable hash, String suffix) {
    Enumeration keys = hash.keys();
    myVector result = new myVector(5);
    while (keys.hasMoreElements()) {
      String key;
      if ( (key = (String) keys.nextElement()).endsWith(suffix)) {
        result.addElement(key);
      }
    }
    return result;
  }

  /**
   *  Centers a Frame in the middle of the screen
   *
   * @param frame Frame
   */
  public static void centerFrame(Frame frame) {
    // Get screen size
    Toolkit tk = frame.getToolkit();
    Dimension d = tk.getScreenSize();

    // Get Frame dimensions
    Dimension fd = frame.getSize();

    // Determine initial position
    int x = (d.width / 2) - (fd.width / 2);
    int y = (d.height / 2) - (fd.height / 2);

    // Set location
    frame.setLocation(x, y);
  }

  public static void centerFrameWOffset(Frame frame, int sHeightOffset,
                                        int sWidthOffset) {
    // Get screen size
    Toolkit tk = frame.getToolkit();
    Dimension d = tk.getScreenSize();

    // Get Frame dimensions
    Dimension fd = frame.getSize();

    // Determine initial position
    int x = (d.width / 2) - (fd.width / 2) - sWidthOffset;
    int y = (d.height / 2) - (fd.height / 2) - sHeightOffset ;
    // Set location
    frame.setLocation(x, y);
  }

  /**
   * The offsets are subtracted from the full screen size before centering, so half of each offset
   * is left on either side. For example, a 1280-pixel-wide screen with offset 100 gives width 1180
   * at x = 50.
   */
  public static void sizeAndCenterFrame(Frame frame, int sHeightOffset,
                                        int sWidthOffset) {
    // Get screen size
    Toolkit tk = frame.getToolkit();
    Dimension d = tk.getScreenSize();
    d.height = d.height - sHeightOffset;
    d.width = d.width - sWidthOffset;
    // Set frame size to be width <= screen width & height <= screen height
    // Also leave some pixels on edges
    frame.setSize(d);
    centerFrame(frame);
  }


  public static Frame getFrame() {
    Frame frame = new Frame();
    frame.setIconImage( (Handler.instance().getImage("lordano_ico_frame.gif")).getImage());
    return frame;
  }

  public static JFrame getJFrame() {
    JFrame frame = new JFrame();
    frame.setIconImage( (Handler.instance().getImage("lordano_ico_frame.gif")).getImage());
    return frame;
  }

  /**
   *  Centers a Dialog in the middle of the screen
   *
   * @param dialog Dialog
   */
  public static void centerDialog(Dialog dialog) {
    // Get screen size
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension d = tk.getScreenSize();

    // Get Dialog dimensions
    Dimension fd = dialog.getSize();

    // Determine initial position
    int x = (d.width / 2) - (fd.width / 2);
    int y = (d.height / 2) - (fd.height / 2);

    // Set location
    dialog.setLocation(x, y);
  }

  /**
   * Sizes a Dialog properly
   * @param dialog Dialog
   */
  public static void sizeDialog(Dialog dialog) {
    // pack() makes the dialog displayable. The fixed size set next then replaces the packed size,
    // leaving 100 pixels less than the screen in each direction.
    dialog.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    dialog.setSize( (int) (screenSize.getWidth() - 100.0),
                   (int) (screenSize.getHeight() - 100.0));
  }

  /**
   *  Center & Size Dialog, using screen adjustments
   *
   * @param dialog Dialog
   * @param sWidthOffset int
   * @param sHeightOffset int
   */
  public static void sizeCenterDialog(Dialog dialog, int sWidthOffset,
                                      int sHeightOffset) {
    // The parameters come in width-then-height order, the reverse of sizeAndCenterFrame.
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension d = tk.getScreenSize();
    d.width = d.width - sWidthOffset;
    d.height = d.height - sHeightOffset;
    dialog.setSize(d);
    centerDialog(dialog);
  }

  /**
   *  Returns first position where specified int exists in specified
   *  array. If not found, returns -1
   *
   * @param intAr int[]
   * @param target int
   * @return int
   */
  public static int containsInteger(int[] intAr, int target) {
    int res = -1;
    for (int i = 0; i < intAr.length; i++) {
      if (intAr[i] == target) {
        res = i;
        break;
      }
    }
    return res;
  }

  /**
   *  Returns first position where specified String exists in specified
   *  array of Strings. If not found, returns -1
   *
   * @param stringAr String[]
   * @param target String
   * @return int
   */
  public static int containString(String[] stringAr, String target) {
    // Case-insensitive. A null array gives -1, and a null element throws NullPointerException.
    if (stringAr != null) {
      int n = stringAr.length;
      for (int i = 0; i < n; i++) {
        if (stringAr[i].equalsIgnoreCase(target)) {
          return i;
        }
      }
    }
    return -1;
  }
  
  
  public static boolean containsString(Collection strings, String target) {
      boolean res = false;
      Iterator iter = strings.iterator();
      while(iter.hasNext()){
    	  String value = (String)iter.next();
    	  if(value.equalsIgnoreCase(target)){
    		  res = true;
    		  break;
    	  }
      }
    return res;
  }

  
  /**
   *  Returns first position where specified String exists in specified
   *  list of Strings. If not found, returns -1
   *
   * @param strings List
   * @param target String
   * @return int
   */
  public static int matchString(List strings, String target) {
    int res = -1;
    int counter = 0;
    Iterator iter = strings.iterator();
    while (iter.hasNext()){
       // Case-sensitive, unlike the String[] overload and containsString. A null element throws
       // NullPointerException.
       if (((String)iter.next()).equals(target)){
         res = counter;
         break;
       }
       counter++;
    }
    return res;
  }






  /**
   *  From an array of Strings, determine if string exists in array or not.
   *
   * @param stringAr String[]
   * @param target String
   * @return boolean
   */
  public static boolean matchString(String[] stringAr, String target) {
    boolean res = false;
    for (int i = 0; i < stringAr.length; i++) {
      if (stringAr[i].equalsIgnoreCase(target)) {
        res = true;
        break;
      }
    }
    return res;
  }

  /**
   *  From an array of Strings, determine if any two are the same
   *
   * @param stringAr String[]
   * @return boolean
   */
  public static boolean hasDuplicate(String[] stringAr) {
    boolean res = false;
    if (! (stringAr == null || stringAr.length <= 1)) {
      for (int i = 0; i < stringAr.length; i++) {
        // ArrayUtils.lastIndexOf compares with equals and matches null to null. The check is
        // case-sensitive and takes quadratic time. Arrays that are null or shorter than 2 report
        // false.
        int index = ArrayUtils.lastIndexOf(stringAr, (Object)stringAr[i]);
        if (index != i) {
          res = true;
          break;
        }
      }
    }
    return res;
  }

  /**
   *  Sort an array of Strings which is originally in any arbitrary order.
   *  Returns new sorted array
   *
   * @param stringAr String[]
   * @return String[]
   */
  public static String[] sortStrings(String[] stringAr) {
    // An empty array throws ArrayIndexOutOfBoundsException at the first element. Each string is
    // inserted before the first strictly greater entry, so equal strings keep their input order.
    // compareTo is case-sensitive, so uppercase sorts before lowercase.
    int n = stringAr.length;
    myVector resOne = new myVector(stringAr.length);
    resOne.addElement(stringAr[0]);
    for (int i = 1; i < n; i++) {
      for (int j = 0; j < n; j++) {
        if (null == resOne.elementAt(j)) {
          resOne.addElement(stringAr[i]);
          break;
        }
        if (stringAr[i].compareTo(((String)resOne.elementAt(j))) < 0) {
          resOne.insertElementAt(stringAr[i], j);
          break;
        }
      }
    }
    String[] resTwo = new String[resOne.size()];
    resOne.copyInto(resTwo);
    return resTwo;
  }

  /**
   *  Search a list of strings and return first one that matches prefix,
   *  or at least same number of characters of 'prefix'.
   * @param strings String[]
   * @param beginning String
   * @return int
   */
  public static int searchString(String[] strings, String beginning) {
    int res;
    int n = strings.length;
    int beginningChar = beginning.length();
    res = -1;
    for (int i = 0; i < n; i++) {
      if (strings[i].length() >= beginningChar) {
        // Case-sensitive prefix match. An empty prefix matches the first string.
        if (strings[i].substring(0, beginningChar).compareTo(beginning) == 0) {
          res = i;
          break;
        }
      }
    }
    return res;
  }

  /**
   *  Returns array with specified value added to the end
   *
   * @param array double[]
   * @param value double
   * @return double[]
   */
  public static double[] addToArray(double[] array, double value) {
    double[] temp = null;
    // A null array is treated as empty. A new array is always returned, and the input is left
    // unchanged.
    if (array == null) {
      temp = new double[1];
              temp[0] = value;
    }
    else {
        temp = new double[array.length + 1];
        System.arraycopy(array, 0, temp, 0, array.length);
        temp[array.length] = value;
    }
    return temp;
  }

  /**
   *  Returns array with specified value added to the end
   *
   * @param array String[]
   * @param value String
   * @return String[]
   */
  public static String[] addToArray(String[] array, String value) {
    String[] temp = null;
    if (array == null) {
      temp = new String[1];
        temp[0] = value;
    }
    else {
          temp = new String[array.length + 1];
          System.arraycopy(array, 0, temp, 0, array.length);
          temp[array.length] = value;
    }
    return temp;
  }

  /**
   *  Returns list with specified value added to another. Make sure no duplication
   *
   * @param mat1 List
   * @param mat2 List
   * @return List
   */
  public static List mergeListUnique(List mat1, List mat2) {
    // Duplicates already inside mat1 are kept. Items from mat2 are skipped only when equals finds
    // them already in the result, which includes earlier items from mat2.
    List result = new ArrayList(mat1.size());
    if (!mat1.isEmpty()) {
      result.addAll(mat1);
    }
    if (!mat2.isEmpty()) {
      Iterator iter = mat2.iterator();
      while (iter.hasNext()){
        Object item = iter.next();
        if (!result.contains(item)){
          result.add(item);
        }
      }
    }
    return result;
  }








  /** Same functionality as System.arraycopy, except that this method
   *  copies 2dim array to 2dim array.
   * @param mat1 double[][]
   * @return double[][]
   */
  public static double[][] copyDoubleArray(double[][] mat1) {
          if (mat1 == null) {
                  return (double[][])null;
          }
          // The first row's length is used for every row, so the input must be rectangular and
          // non-empty. Shorter rows throw, and longer rows are truncated.
          double[][] mat2 = new double[mat1.length][mat1[0].length];
          for(int i=0; i<mat1.length; i++) {
                  System.arraycopy(mat1[i], 0, mat2[i], 0, mat1[0].length);
          }
          return mat2;
  }


    /**
   *  Takes log-10 of the absolute value of a number. Returns -9.0 for zero.
   * @param value double
   * @return double
   */
  public static double log10(double value) {
    double result = -9.0;
    if (value != 0.0) {
      // The absolute value is taken, so log10(-100) is 2.0.
      if (value < 0.0) {
        value = Math.abs(value);
      }
      result = Math.log(value) / Math.log(10.0);
    }
    return result;
  }

/** Calculates the log2(x) as ln(x) / ln(2)
 * @param value double
 * @return double
 */
public static double log2(double value) {
          double result = 0.0;
          // Zero gives 0.0 here, not the -9.0 used by log10. Negative input gives NaN.
          if (value != 0.0) {
                  result = Math.log(value) / Math.log(2.0);
          }
          return result;
  }

  /**
   *  Returns the floor of a double number as an int.
   *
   * @param value double
   * @return int
   */
  public static int intValue(double value) {
    int x = 0;
    // Rounds down, so -2.5 gives -3. Values outside the int range saturate at Integer.MIN_VALUE or
    // MAX_VALUE, and NaN gives 0.
    double temp = Math.floor(value);
    Double d = new Double(temp);
    x = d.intValue();
    return x;
  }

  /**
   * Return the index of the minimum value of the array
   *
   * @param data double[]
   * @return int
   */
  public static final int minIndex(double data[]) {
    int index = 0;
    int n = data.length;
    double minVal = data[0];
    for (int i = 1; i < n; i++) {
      if (data[i] < minVal) {
        index = i;
        minVal = data[i];
      }
    }
    return index;
  }

  /**
   * Return the index of the maximum absolute value of the double array.
   *
   * @param data double[]
   * @return int
   */
  public static final int maxIndex(double data[]) {
    int index = 0;
    int n = data.length;
    double maxVal = Math.abs(data[0]);
    for (int i = 1; i < n; i++) {
      // Compares absolute values, so -5 outranks 3. Ties keep the first index.
      if (Math.abs(data[i]) > maxVal) {
        index = i;
        maxVal = Math.abs(data[i]);
      }
    }
    return index;
  }

  /**
   * Return the index of the maximum value of the integer array.
   *
   * @param data int[]
   * @return int
   */
  public static final int maxIntIndex(int data[]) {
     int index = 0;
     int maxVal = data[0];
     int n = data.length;
     for (int i = 0; i < n; i++) {
       if (data[i] > maxVal) {
         index = i;
         maxVal = data[i];
       }
     }
     return index;
  }

  /**
   * Check if number is even
   *
   * @param value int
   * @return boolean
   */
  public static boolean even(int value) {
    return value % 2 == 0;
  }

//  *********
//  ********* The following methods are used for ensuring numeric fidelity of
//  ********* a double when input via a String.
//  *********

  /**
   * From a String representation of float, how many decimal digits did string
   * have? If no decimal point in String, returns 0 as decimal places.
   * Otherwise, counts number of digits after decimal point.
   * @param str String
   * @return int
   */
  public static int getNumDecimalPts(String str) {
    // Every character after the first point counts, so an exponent counts as well. For example,
    // "1.5E-3" gives 4.
    if (str == null) {
      return 0;
    }
    // Make sure ALWAYS the same decimal character is used for all Locales.
    // It is always a Point
    if (str.indexOf(",") !=  -1) {
      str = str.replace(',', '.');
    }

    int res = 0;
    int recordIndex = str.indexOf(".");
    if (recordIndex == -1) {
      res = 0;
    }
    else {
      String str2 = str.substring((recordIndex + 1));
      res = str2.length();
    }
    return res;
  }

  /**
   *  Convert a String to double. Shows an error message and throws
   *  NumberFormatException if the String is not a valid number.
   *
   * @param sdouble String
   * @return double
   */
  public static double stringToDouble(String sdouble) throws NumberFormatException {
    // A comma is mapped to a point first, so "1,5" parses as 1.5. On failure the popup is shown
    // before the NumberFormatException is thrown. Text such as "NaN" or "Infinity" parses without
    // error here, unlike in isDoubleString.
    double dd = -1.0;
    // Make sure ALWAYS a Point character is used
    if (sdouble.indexOf(",") !=  -1) {
      sdouble = sdouble.replace(',', '.');
    }
    try{
      dd = (Double.parseDouble(sdouble) ) ;
      return dd;
    }
    catch (NumberFormatException nfe){
      String[] err = new String[2];
      if (sdouble.equals("")){
        err[0] = "Empty Space is NOT Recognized as a Valid Number";
      }
      else{
        err[0] = sdouble + " is NOT Recognized as a Valid Number";
      }
      err[1] = "Please Correct Your Input" ;
      Handler.instance().popMessage(err,"Invalid Input","error");
      throw new NumberFormatException(sdouble);
    }
  }

  public static float stringToFloat(String sfloat) throws NumberFormatException {
    float dd = (float)-1.0;

    // Make sure ALWAYS a Point character is used
    if (sfloat.indexOf(",") !=  -1) {
      sfloat = sfloat.replace(',', '.');
    }
    try{
      dd = Float.parseFloat(sfloat);
      return dd;
    }
    catch (NumberFormatException nfe){
      String[] err = new String[2];
      if (sfloat.equals("")){
        err[0] = "Empty Space is NOT Recognized as a Valid Number";
      }
      else{
        err[0] = sfloat + " is NOT Recognized as a Valid Number" ;
      }
      err[1] = "Please Correct Your Input" ;
      Handler.instance().popMessage(err,"Invalid Input","error");
      throw new NumberFormatException(sfloat);
    }
  }



  /**
   * Trim a very small number (based on constant) to String, allowing retention of significant
   * digits for very small numbers
   * @param dNum double
   * @param digitsToTrim int
   * @return String
   */
  public static String trimSmallDoubleToString(double dNum, int digitsToTrim){
    // Values below Constants.MIN, including zero, come back as "0.0".
    String res = "0.0";
    if (dNum == 0.0 || Math.abs(dNum) < Constants.MIN){
      return res;
    }
    // The switch to scientific notation happens at |exp| > 3 here, one step earlier than in
    // trimDoubleToString. The mantissa is limited to at most 2 fraction digits.
    if (Math.abs(intValue(UtilsLeo.log10(Math.abs(dNum)))) <= 3){
      res = trimDoubleToString(dNum, digitsToTrim);
    }
    else{
      // For exponents greater than >3 (because of sign), allow only 2 digits
      if (digitsToTrim > 2) {
        digitsToTrim = 2;
      }
      StringBuffer pattern = new StringBuffer("#.");
      if (digitsToTrim == 0){
        pattern.append('#');
      }
      else{
        for (int i=0; i<digitsToTrim; i++){
          pattern.append('#');
        }
      }
      pattern.append('E');
      pattern.append('0'); // only one exponent digit
      DecimalFormat df = new DecimalFormat(pattern.toString());
      res = df.format(dNum);
    }
    return res;
  }

  /**
   *  Trim a double number to specified decimal places
   *
   * @param number double
   * @param numDecimalPlaces int
   * @return double
   */
  public static double trimDouble(double number, int numDecimalPlaces) {
    // Returned unchanged when the round trip fails, after the error popup.
    double res = -100;
    StringBuffer pattern = new StringBuffer("##0.");
    if (numDecimalPlaces >= 1) {
      for (int x = 1; x <= numDecimalPlaces; x++) {
        pattern = pattern.append('#');
      }
    }
    // The number is formatted and then parsed back with the same formatter, so rounding follows
    // DecimalFormat's default HALF_EVEN mode. For example, trimDouble(0.125, 2) uses pattern
    // "##0.##" and yields 0.12.
    decimalFormat.applyPattern(pattern.toString());
    try {
      res = (decimalFormat.parse(decimalFormat.format(number).toString())).
          doubleValue();
    }
    catch (ParseException e) {
      logger.error("Problem parsing following number: " + number ,e);
      String[] err = new String[2];
      err[0] = "Problem parsing following number: ";
      err[1] = String.valueOf(number);
      Handler.instance().popMessage(err, "Number parsing problem", "error");
    }
    return res;
  }


  /**
   *  Trim double to String, in exponential format
   *  For example, 1.23E-5
   * @param number double
   * @param decPlaces int
   * @return String
   */
  public static String trimDoubleToStringExp(double number, int decPlaces) {
    // Always scientific, with exactly decPlaces mantissa digits. For example, 0.000012345 with 2
    // places uses "0.00E0" and gives "1.23E-5". A decPlaces of 0 or less gives "0.#E0".
    DecimalFormat df;
    StringBuffer pattern = new StringBuffer("0.");
    if (decPlaces <= 0){
      pattern.append('#');
    }
    else{
      for (int x = 0; x < decPlaces; x++) {
		pattern = pattern.append('0');
	  }
    }
    pattern.append('E');
    pattern.append("0");
    df = new DecimalFormat(pattern.toString());
    return df.format(number);
  }

  /**
   * Returns double as formatted String for specified locale, using the
   * pattern built by buildNumberPattern.
   * @param number double
   * @param decDigits int
   * @param loc Locale
   * @return String
   */
  public static String formatDoubleLocale(double number , int decDigits ,Locale loc){
    String res = null;
    try {
      res = formatDoubleWithPattern(buildNumberPattern( number ,decDigits) ,number , loc);
    }
    catch (Exception e) {
       logger.error("Problem formatting number" ,e);

    }
    return res;
  }

  /**
   * Returns a String with double number formatted at the specified Locale
   * arguments, at the specified pattern.
   * @param pattern String
   * @param number double
   * @param loc Locale
   * @return String
   */
  private static String formatDoubleWithPattern(String pattern ,double number ,Locale loc){

    // This swaps the shared formatter for the given locale, and the swap persists after the call.
    // Later trimDouble calls then format and parse with that locale's separators. A null locale
    // keeps whatever formatter is current.
    if (loc != null && !loc.equals(locale)){
      // Create a new formatter, to best suit the specified Locale
      locale = loc;
      decimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);
    }

    if (decimalFormat == null){
      decimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);
    }

    decimalFormat.applyPattern(pattern);

    return decimalFormat.format(number);
  }

  /**
   * Determine how number should be formatted for a number, for specified digits.
   * A String is returned containing the formatting
   * pattern that should be applied.
   *
   * @param number double
   * @param digitsToTrim int
   * @return String
   */
  private static String buildNumberPattern(double number, int digitsToTrim){
    // Same pattern rules as trimDoubleToString: the "0.0" pattern below Constants.MIN, scientific
    // notation with two exponent digits when |exp| > 4, and fixed decimals otherwise.
    if (number == 0 || Math.abs(number) <= Constants.MIN){
        return "0.0"; // Zero field
    }
    int exp = intValue(log10(Math.abs(number)));
    StringBuffer pattern;
    if (Math.abs(exp) > 4) {
      pattern = new StringBuffer("0.");
      int numExp = digitsToTrim + exp;
      // Give mantissa no more than 3 decimal places
      if (numExp > 4){
        numExp = 3;
      }
      if (numExp <= 0){
        pattern.append('#');
      }
      else{
        for (int i=0; i<numExp; i++){
          pattern.append('0');
        }
      }
      pattern.append("E0");
      pattern.append('0'); // two exponent digits
    }
    else{
      if (digitsToTrim > 0) {
        pattern = new StringBuffer("##0.");
      }
      else{
        pattern = new StringBuffer("##0");
      }
      if (digitsToTrim >= 1) {
        for (int x = 1; x <= digitsToTrim; x++) {
          pattern.append('0');
        }
      }
    }
    return pattern.toString();
  }


  /**
   *  Returns double as String, at the specified decimal places.
   *  Numbers whose exponent is larger than 4 in magnitude are shown
   *  in exponent format.
   *
   * @param number double
   * @param decPlaces int
   * @return String
   */
  public static String trimDoubleToString(double number, int decPlaces) {

    // The exponent is floor(log10|x|), and magnitudes of 5 or more switch to scientific notation.
    // Mantissa decimals are decPlaces + exp, capped to 3 when above 4, or "#" when not positive.
    // For example, 123456.7 with 2 places gives exp 5, so 7 is capped to 3 and the pattern is
    // "0.000E00", giving "1.235E05". 0.0000123 with 3 places gives exp -5, so -2 becomes "0.#E00",
    // giving "1.2E-05". 3.14159 with 3 places gives "##0.000", giving "3.142". Returns "" if
    // formatting throws.
    String result = "";
    if (number == 0 || Math.abs(number) <= Constants.MIN){
            return "0.0";
    }
    int exp = 0;
    try{
      exp = intValue(log10(Math.abs(number)));
      DecimalFormat df;
      StringBuffer pattern;
      if (Math.abs(exp) > 4) {
              pattern = new StringBuffer("0.");
              int numExp = decPlaces + exp;
              // Give mantissa no more than 3 decimal places
              if (numExp > 4){
                    numExp = 3;
              }
              if (numExp <= 0){
                    pattern.append('#');
              }
              else{
                    for (int i=0; i<numExp; i++){
                          pattern.append('0');
                    }
              }
              pattern.append("E0");
              pattern.append('0'); // two exponent digits
      } else {
              if (decPlaces > 0) {
                      pattern = new StringBuffer("##0.");
              } else {
                      pattern = new StringBuffer("##0");
              }
              if (decPlaces >= 1) {
                      for (int x = 1; x <= decPlaces; x++) {
                              pattern.append('0');
                      }
              }
      }
      // Built without a locale, so the output uses the default locale's decimal separator and may
      // contain a comma. The parsing helpers here accept that by mapping ',' to '.'.
      df = new DecimalFormat(pattern.toString());
      result = df.format(number);
    } catch (Exception e) {
      logger.error("Problem trimming double to String" ,e);
    }
    return result;
  }


  /**
   *  Determine if a String is a valid Integer
   *
   * @param str String
   * @return boolean
   */
  public static boolean isIntegerString(String str) {
    try {
      int i = Integer.parseInt(str);
    }
    catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   *  Determine if a String is a valid Double
   *
   * @param str String
   * @return boolean
   */
  public static boolean isDoubleString(String str) {
    boolean res = true;
    try {
       // Make sure ALWAYS a Point character is used
       if (str.indexOf(",") !=  -1){
         str = str.replace(',', '.');
       }
      double dd = Double.parseDouble(str);
      if (Double.isInfinite(dd) || Double.isNaN(dd)) {
        res = false;
      }
    }
    catch (NumberFormatException e) {
      res = false;
    }
    return res;
  }

  /**
   *  Determine if a String is a valid float
   *
   * @param str String
   * @return boolean
   */
  public static boolean isFloatString(String str) {
    boolean res = true;
    try {
       // Make sure ALWAYS a Point character is used
       if (str.indexOf(",") !=  -1){
         str = str.replace(',', '.');
       }
       float ff = Float.parseFloat(str);
      if (Float.isInfinite(ff) || Float.isNaN(ff)) {
         res = false;
       }
    }
    catch (NumberFormatException e) {
       res = false;
    }
    return res;
  }

  /**
   *  Is a float a valid Number (non-NaN and finite)
   *
   * @param input float
   * @return boolean
   */
  public static boolean isValidFloatNumber(float input) {
    boolean res = true;
    if (Float.isInfinite(input) || Float.isNaN(input)) {
      res = false;
    }
    return res;
  }

  /**
   *  Is a double a valid Number (non-NaN and finite)
   *
   * @param input double
   * @return boolean
   */
  public static boolean isValidDoubleNumber(double input) {
    boolean res = true;
    if (Double.isInfinite(input) || Double.isNaN(input)) {
      res = false;
    }
    return res;
  }


  /**
   * Check a double against bounds. Bounds inclusive. NaN and Infinity are
   * walked to the limits.
   * @param data double
   * @param min double
   * @param max double
   * @return double
   */
  public static final double boundDouble(double data, double min, double max){
    // NaN has to be tested first, because every comparison with NaN is false and it would
    // otherwise pass through unchanged. NaN and -Infinity end up at min, and +Infinity ends up at
    // max.
    if (Double.isNaN(data) || data < min){
        data = min;
    }
    else if (Double.isInfinite(data) || data > max){
      data = max;
    }
    return data;
  }

  /**
   *  Determine if a String is a valid double
   *  within range of specified minimum and maximum values
   *  Comparison is always done at resolution of what was entered
   *
   * @param str String
   * @param min double
   * @param max double
   * @return boolean
   */
  public static boolean isValidDoubleString(String str, double min,
                                            double max) {
    boolean res = true;

    res = isDoubleString(str);
    if (res) {

      // Cannot fail here, since isDoubleString has already accepted the same text after the same
      // comma mapping, so no error popup is shown.
      double value = stringToDouble(str);

      // Trim min and max to same res as str
      int point = str.indexOf('.');
      if (point <0){
        point = str.indexOf(',');
      }
      if (point >= 0) {
        int length = str.length();
        int numPlaces = length - point - 1;
        min = UtilsLeo.trimDouble(min, numPlaces);
        max = UtilsLeo.trimDouble(max, numPlaces);
      }

      // Determine if comparison done at same res as str
      if (value < min || value > max) {
        res = false;
      }
    }
    return res;
  }

  /**
   *  Determine if a String is a valid int
   *  within a range of values
   *
   * @param str String
   * @param min int
   * @param max int
   * @return boolean
   */
  public static boolean isValidIntegerString(String str, int min, int max) {
    boolean res = true;
    res = isIntegerString(str);
    if (res) {
      // Integer.parseInt has already accepted the text, so it holds no comma and this parse
      // succeeds.
      double dd = stringToDouble(str);
      int itest = (int)dd;
      if (itest < min || itest > max) {
        res = false;
      }
    }
    return res;
  }

  /**
   *  Determine if a String is a valid number
   *  greater than or equal to zero.
   *
   * @param num String
   * @return boolean
   */
  public static boolean isPositiveNumber(String num) {
    // Zero counts as positive. A null string throws NullPointerException, because only
    // NumberFormatException is caught.
    boolean res = true;
    try {
      // Make sure ALWAYS a Point character is used
      if (num.indexOf(",") !=  -1){
        num = num.replace(',','.');
      }
      double val = Double.parseDouble(num);
      if (val < 0) {
        res = false;
      }
    }
    catch (NumberFormatException nfe) {
      res = false;
    }
    return res;
  }

/**
 * List of valied material types, and the 3-letter indicator at the end of the
 *  material key.
 * @param key String
 * @return String
 */
  public static String getMaterialType(String key){
    String type = new String("Unknown");
    // The suffixes are case-sensitive, and an unmatched key gives "Unknown".
    if (key.endsWith("mat")){
      type = new String("Tabular");
    }
    else if (key.endsWith("chy")){
      type = new String("Cauchy");
    }
    else if (key.endsWith("khy")){
      type = new String("CauchyK");
    }

    else if (key.endsWith("em2")){
      type = new String("EMA2");
    }
    else if (key.endsWith("em3")){
      type = new String("EMA3");
    }
    else if (key.endsWith("osc")){
      type = new String("HOscillator");
    }
    else if (key.endsWith("tos")){
      type = new String("TOscillator");
    }
    else if (key.endsWith("ndr")){
      type = new String("NoDispRI");
    }
    else if (key.endsWith("ndd")){
      type = new String("NoDispDC");
    }
    return type;
  }

  /**
   * Retrieves the String array held in the named public field of a class.
   * ALL CLASSES MUST be in the package lordano.core.Ellipsometry.
   * @param className String
   * @param arrayVariable String
   * @return String[]
   */
  public static String[] getArrayField(String className, String arrayVariable){
    // Stays null on any reflective failure. A field that is not a String[] throws
    // ClassCastException out of the method.
    String[] result = null;
    try{
      // Create Class
      Class myClass = Class.forName("lordano.core.Ellipsometry." + className);
      // Obtain public field
      java.lang.reflect.Field field = myClass.getField(arrayVariable);  // we assume field has beem created and is accessible.
      // Obtain contents of field
      result = (String[])field.get(myClass);
    }
    catch (ClassNotFoundException ex){
           System.out.println("UtilsLeo::getArrayField::ClassNotFound");
    }
    catch (NoSuchFieldException ex){
           System.out.println("SimulationCntl::setVariable::Angle::NoSuchFieldException");
    }
    catch (SecurityException ex){
           System.out.println("SimulationCntl::setVariable::Angle::SecurityException");
    }
    catch (IllegalArgumentException ex){
           System.out.println("SimulationCntl::setVariable::Angle::IllegalArgumentException");
    }
    catch (IllegalAccessException ex){
           System.out.println("SimulationCntl::setVariable::Angl");
    }
    return result;
  }

  public static int getUnitField(String className, String arrayVariable){
    // Returns 0 on any failure, which cannot be told apart from a field whose value is 0.
    int result = 0;
    try{
      // Create Class
      Class myClass = Class.forName("lordano.core.Ellipsometry." + className);
      // Obtain public field
      java.lang.reflect.Field field = myClass.getField(arrayVariable);  // we assume field has beem created and is accessible.
      // Obtain contents of field
      result = field.getInt(myClass);
    }

    catch (ClassNotFoundException ex) {
      System.out.println("UtilsLeo::getUnitField::ClassNotFound");
    }
    catch (NoSuchFieldException ex) {
      System.out.println("UtilsLeo:getUnitField::NoSuchFieldException"); }
    catch (SecurityException ex) {
      System.out.println("UtilsLeo::getUnitField::SecurityException");
    }
    catch (IllegalArgumentException ex) {
      System.out.println(
          "UtilsLeo::getUnitField::IllegalArgumentException");
    }
    catch (IllegalAccessException ex) {
      System.out.println("UtilsLeo::getUnitField::IllegalAccessException");
    }
    return result;
  }

  public static int getUnitMatch(String className, String ident){
    int result = 0;
    try{
      // Choose the label field
      String variable = "Label";
            // Only these two classes keep their unit names in Label_Descriptor, and all others use
            // Label.
            if (className.equals("Wavelength") || className.equals("Thickness")) {
        variable = "Label_Descriptor";
      }
      String[] units = UtilsLeo.getArrayField(className, variable);
      // A null array from getArrayField throws NullPointerException out of this method, since that
      // exception is not caught. A missing ident returns 0, the same as a match at index 0.
      int n = units.length;
      for(int i=0; i<n; i++) {
              if (units[i].equals(ident)) {
        return i;
      }
      }
    }
    catch (SecurityException ex){
           System.out.println("UtilsLeo::getUnitField::SecurityException");
    }
    catch (IllegalArgumentException ex){
           System.out.println("UtilsLeo::getUnitField::IllegalArgumentException");
    }

    return result;

  }

  public static String getUnitLabel(Class myClass, int index) {
    String result = "";
    try {
      // "Label" must be a static String[]. An index outside the array throws
      // ArrayIndexOutOfBoundsException out of the method.
      String[] units = (String[]) myClass.getField("Label").get(myClass);
      result = units[index];
    }
    catch (NoSuchFieldException ex) {
      System.out.println("UtilsLeo:getUnitLabel::NoSuchFieldException");
    }
    catch (IllegalArgumentException ex) {
      System.out.println("UtilsLeo::getUnitLabel::IllegalArgumentException");
    }
    catch (IllegalAccessException ex) {
      System.out.println("UtilsLeo::getUnitLabel::IllegalAccessException");
    }
    return result;
  }

  public static String getUnitLabel(String className, int index) {
    String result = "";
      // A null array from getArrayField, for example when the class is missing, throws
      // NullPointerException here.
      String[] units = UtilsLeo.getArrayField(className, "Label");
      result = units[index];
    return result;
  }

  /**
   *  Adds the first part of package name to the specified class
   *
   * @param name String
   * @return Object
   */
  public static Object getInstance(String name) {
    Object theInstance = null;
    try {
      // Every failure is swallowed silently and yields null. The class needs a public no-arg
      // constructor.
      theInstance =
          Class.forName("lordano.core.Ellipsometry." + name).newInstance();
    }
    catch (ClassNotFoundException ex) {
    }
    catch (InstantiationException ex) {
    }
    catch (IllegalAccessException ex) {
    }
    return theInstance;
  }

  /**
   *  Obtains an instance of the specified class.
   *  Constructor of class must be no-args, caller knows what to cast
   *  Object to.
   *
   * @param name String
   * @return Object
   */
  public static Object getInstanceFull(String name) {
    Object theInstance = null;
    try{
      // Failures are logged and yield null. An exception thrown by the constructor itself is not
      // caught here.
      theInstance = Class.forName(name).newInstance();
    }
    catch (ClassNotFoundException ex){
      logger.error("ClassNotFoundException:" + "Problem creating class instance: " + name , ex);
    }
    catch (InstantiationException ex){
      logger.error("InstantiationException:" + "Problem creating class instance: " + name , ex);
    }
    catch (IllegalAccessException ex){
      logger.error("IllegalAccessException:" + "Problem creating class instance: " + name , ex);
    }
    return theInstance;
  }

/**
 * Replaces all spaces with % symbol.
 * @param text String
 * @return String
 */
public static String convertStringToProp(String text){
  // The round trip through restoreStringFromProp only works for text without '%', since any '%'
  // already present comes back as a space. StringUtils returns null for null input.
  return  StringUtils.replaceChars(text , ' ' , '%');
}
/**
 * Inverse of convertStringToProp
 * @param text String
 * @return String
 */
public static String restoreStringFromProp(String text){
  return  StringUtils.replaceChars(text , '%' , ' ');
}

public static String trimWithSignDigit(String objClass ,int objUnit , double  value){

  return UtilsLeo.trimDoubleToString(value , getSignDigit(objClass ,objUnit));
}

public static int getSignDigit(String objClass , int objUnit){
  int signCount = 1;
  // Get the method in that object
  try{
    // Create Class
    Class clazz = Class.forName("lordano.core.Ellipsometry." + objClass);
    Object[] obj = new Object[1];
    obj[0] = new Integer(objUnit);
    Method meth = null;
    // Takes the first public method named getSDigit with one parameter and invokes it on a fresh
    // instance, so the class needs a public no-arg constructor. Each failure caught below leaves
    // the count at 1. If no such method exists, meth is null and the invoke throws
    // NullPointerException.
    Method[] methods = clazz.getMethods();
    for (int i=0 ; i<methods.length ; i++){
      if (methods[i].getName().equals("getSDigit")
          && methods[i].getParameterTypes().length == 1){
        meth = methods[i];
        break;
      }
    }
    // Invoke method on a new instance, and pass int
    signCount = ((Integer)meth.invoke(clazz.newInstance(), obj)).intValue();
  }
  catch (ClassNotFoundException ex){
    System.out.println("UtilsLeo::trimWithSignDigit::ClassNotFound");
  }
  catch (SecurityException ex){
    System.out.println("UtilsLeo::trimWithSignDigit::SecurityException");
  }
  catch (IllegalArgumentException ex){
    System.out.println("UtilsLeo::trimWithSignDigit::IllegalArgumentException");
    ex.printStackTrace();
  }
  catch (IllegalAccessException ex){
    System.out.println("UtilsLeo::trimWithSignDigit::IllegalAccessException");
  }
  catch (InvocationTargetException ex){
    System.out.println("UtilsLeo::trimWithSignDigit::InvocationTargetException");
  }
  catch (InstantiationException ex){
    System.out.println("UtilsLeo::trimWithSignDigit::InstantiationException");
  }
  return signCount;
}

public static String trimWithSignDigitVal(String key ,int digits , double value){
  String newkey = null;
  int index = -1;

  // Only the text before the first '@' selects the format, so "Psi@70" is handled as "Psi".
  if ((index = key.indexOf("@")) != -1) {
    newkey = key.substring(0, index);
  }
  else {
          newkey = key;
  }

  if (newkey.equals("Delta")  || newkey.equals("CosDelta") ||
              newkey.equals("Psi")    || newkey.equals("TanPsi")){
                return trimWithSignDigit("ElliAngle" , getUnitField("ElliAngle" , newkey) ,
                            value);
  }
  else if (newkey.equals("NR") || newkey.equals("Rs") ||
                          newkey.equals("Rp") || newkey.equals("Normal Reflectance")){
                  return UtilsLeo.trimDoubleToString(value , 3);
  }
  else if (newkey.equals("NT") || newkey.equals("Ts") ||
                          newkey.equals("Tp") || newkey.equals("Normal Tranmittance")){
                  return UtilsLeo.trimDoubleToString(value , 3);
  }
  else if (newkey.equals("NAbs") || newkey.equals("As") ||
                          newkey.equals("Ap")){
                  return UtilsLeo.trimDoubleToString(value , 4);
  }

  return trimWithSignDigit("OptCnst" , getUnitMatch("OptCnst" , newkey) ,
          value);

}

public static String trimWithSignDigitVar(String key , int digits ,double value){
  String newkey = null;
  String key2 = null;
  int index = -1;
  if ((index = key.indexOf("@")) != -1) {
    newkey = key.substring(0, index);
  }
  else {
    newkey = key;
  }

  // The match is case-sensitive, so only a lowercase "thickness" prefix maps to the Thickness
  // class.
  if (newkey.startsWith("thickness")){
    key2 = "Thickness";
  }
  else if (newkey.startsWith("OptCnst")){
    key2 = "OptCnst";
  }
  else{
    key2 = newkey;
  }
  return trimWithSignDigit(key2 ,digits , value);
}

/**
 * Converts a JComponent to an Image type
 * @param component JComponent
 * @return Image
 */
public static Image Component2Image(JComponent component){
  // createImage returns null for a component that is not displayable, so the component must
  // already be shown and have a non-zero size.
  Image image = component.createImage(component.getWidth() ,
                                component.getHeight() );
  Graphics graphics = image.getGraphics();
  graphics.setClip(new Rectangle(component.getSize()));
  component.paint(graphics);
  graphics.dispose();
  return image;
}

/**
 * Returns a string version of a double 2-dimensional Matrix
 * @param mat double[][]
 * @return String
 */
public static String doubleMatrixToString(double[][] mat){
 int cols = mat[0].length;
 int rows = mat.length;

 String temp = "";
 for (int i=0; i<rows; i++){
   temp += ("\nRow= " + i + "\n");
   for (int j=0; j<cols; j++){
     temp += (" " + mat[i][j] + ", ");
   }
 }
 return temp;
}
public static double[][] copyDoubleMatrix(double[][] mat){
 // Same rectangular, non-empty precondition as copyDoubleArray, but a null matrix throws here
 // instead of returning null.
 int cols = mat[0].length;
 int rows = mat.length;

 double[][] copy = new double[rows][cols];

 for (int i=0; i<rows; i++){
   System.arraycopy( mat[i] , 0 , copy[i] , 0, mat[0].length);
 }

 return copy;
}

public static int[] checkForZeroRows(double[][] mat){
  // Returns the indexes of the first two rows that are all zeros,
  // -1 where no such row was found
  int[] res = new int[2];
  res[0] = -1;
  res[1] = -1;
  int cols = mat[0].length;
  int rows = mat.length;
  int counter = 0;
  int dim = 0;

  for (int i=0; i<rows; i++){
    for (int j=0; j<cols; j++){
      if (mat[i][j] == 0.0 ){
        counter ++;
      }
    }
    if (counter == cols){
      // First check if more than 2 rows found
      if (dim > 1){
        // Must be >2 Zero rows. Do not want that
        break;
      }
      else{
        res[dim] = i;
        dim ++;
      }
    }
    counter = 0;
  }
  return res;
}

  /**
   * Return the smallest value in an array of floats. An IllegalArgumentException
   * is thrown if the the array is null or of zero length.
   *
   * @param values input float array.
   * @return the smallest value in the input array.
   */
  public static float min(float values[])
  {
    // NaN is returned only when it is the first element, since comparisons with NaN are false.
    if (values == null)
      throw new IllegalArgumentException("The Array must not be null");
    if (values.length == 0)
      throw new IllegalArgumentException("Array cannot be empty.");
    float smallest = values[0];
    for(int i=1; i<values.length; i++ ) {
      if (values[i] < smallest)
        smallest = values[i];
    }
    return smallest;
  }

  /**
   * Return the largest value in an array of floats. An IllegalArgumentException
   * is thrown if the the array is null or of zero length.
   *
   * @param values input float array.
   * @return the largest value in the input array.
   */
  public static float max(float values[])
  {
    if (values == null)
      throw new IllegalArgumentException("The Array must not be null");
    if (values.length == 0)
      throw new IllegalArgumentException("Array cannot be empty.");
    float largest = values[0];
    for(int i=1; i<values.length; i++ ) {
      if (values[i] > largest)
        largest = values[i];
    }
    return largest;
  }

  /**
   * Returns an enumeration over the elements of the specified collection.
   * @param vec Collection
   * @return Enumeration
   */
  public static Enumeration getEnumeration(final Collection vec){
        // Wraps one iterator created here, so modifying the collection while enumerating makes the
        // iterator fail.
        return new Enumeration() {
            private final Collection collection = vec;
            int index = 0;
            Iterator iter = collection.iterator();

            public boolean hasMoreElements() {
                  return iter.hasNext();
            }
            public Object nextElement() {
                  if (iter.hasNext()) {
                        return iter.next();
                  }
                  else throw new NoSuchElementException("Enumeration");
            }
        };
      }

/** Returns the name of local computer. If it cannot be fetched, "unknown"
 * is returned instead.
 * @return String
 */
public static String getLocalComputerName(){
  String name = "unknown";
  try{
    // The canonical name may need a reverse lookup, and it can come back as an IP literal. Any
    // exception leaves "unknown".
    name = InetAddress.getLocalHost().getCanonicalHostName();
  }
  catch(Exception e){
    logger.error("Problem accessing computer name" ,e);
  }
  return name;
}

  /**
   *  Checks if character is 0 to 9 or '.'
   *
   * @param next char
   * @return boolean
   */
  public static boolean isDigit(char next) {
    boolean result = false;
    // ASCII only, and '.' also counts.
    if ( (next == '0')
        || (next == '1')
        || (next == '2')
        || (next == '3')
        || (next == '4')
        || (next == '5')
        || (next == '6')
        || (next == '7')
        || (next == '8')
        || (next == '9')
        || (next == '.')) {
      result = true;
    }
    return result;
  }

/**
 * Return arg multiplied by 0.001
 * @param arg double
 * @return double
 */
public static double mcsecToms(double arg){
  return 0.001 * arg;
}
/**
 * Return arg multiplied by 1000
 * @param arg double
 * @return double
 */
public static double MsToMcsec(double arg){
  return 1000.0 * arg;
}


  /**
   * Main for testing
   * @param args String[]
   */
  public static void main(String[] args) {
     Handler.instance().configureLog();
     String next = "64000";
  }
}
