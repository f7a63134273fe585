package lordano.utils.parse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.apache.log4j.Category;

/**
 * <p>File Format description:</p>
 * In general the data are right-aligned values in columns of 15 characters with the following fields:
 * 1. x
 * 2. y
 * 3. x-fitted
 * 4. y-fitted
 * 5. Wavelength (nm)
 * 6. Angle (deg)
 * 7. Time (sec)
 * 8. Additional index (copy of line number) - Optional
 * 9. Additional value 1 - Optional
 * 10. Additional value 2 - Optional
 * Line starting with the "#" sign indicate comments -- not part of the data.
 *
 */
public class BilDataWriter {

  // logging tool
  private static Category log = Category.getInstance (BilDataWriter.class.getName());

  /**
   * Character used to separate the lines in the file;
   * Use '\n' as the default value;
   */
  private String newLine = "\n";

  /**
   * Character that starts each comment line written to the file.
   */

  private char commentCharacter = '#';

  /**
   * Number of columns written
   */
  private int numberFields = 7;

  /**
   * Default Constructor
   */
  public BilDataWriter () {
  }

  /**
   * Values above 7 add the sequence column, and values above 8 also add the two additional values.
   * So 7 gives seven columns, 8 gives eight, and 9 or more give ten.
   */
  public void setNumberFields (int number) {
    numberFields = number;
  }

  public char getCommentCharacter () {
    return commentCharacter;
  }

  public void setCommentCharacter (char c) {
    commentCharacter = c;
  }

  /**
   * Appends to the buffer the line of text designated to be comments
   * @param buffer - buffer to contain text
   */
  private void appendComments (StringBuffer buffer, Object comments) {
    // A String is appended exactly as given, so it must already carry its own comment marks and
    // line breaks. Any other value must be a String[], and each of its elements becomes one line
    // prefixed with the comment character and a space.
    if (comments instanceof String) {
      buffer.append ( (String) comments);
    } else {
      String[] cmts = (String[]) comments;
      int sz = cmts.length;
      for (int i = 0; i < sz; i++) {
        buffer.append (getCommentCharacter()).
            append (" ").append (cmts[i]).append (newLine);
      }
    }
  }

  /**
   * Appends to the buffer the data from set saved as lines of right-aligned columns
   * @param buffer - buffer to contain text
   */
  private void appendData (StringBuffer buffer, List data) {

    NumberFormat nf;
    DecimalFormat df = null;
    // This is the default-locale instance, so the decimal separator in the output follows the
    // platform locale.
    nf = NumberFormat.getNumberInstance();
    if (nf instanceof DecimalFormat) {
      df = (DecimalFormat) nf;
    }

    // X and Y
    String pattern1 =  "0.000000";
    String pattern2 =  "0.000000";
    // X and Y fitted
    String pattern3 =  "0.000000";
    String pattern4 =  "0.000000";
    // Wavelength / Angle
    String pattern5 =  "0.000";
    String pattern6 =  "0.000";

    String pattern7 =  "0.000000";
    // Pads the sequence number to at least four digits, for example 7 becomes "0007".
    String pattern8 =  "0000";

    String pattern9 =  "0.00000";
    String pattern10 =  "0.00000";

    // make blanc line
    char[] blank = new char[15];
    // Each value is right-aligned by prepending 15 minus its length blanks. A formatted value must
    // therefore be at most 15 characters, or the pad length turns negative and append throws.
    for (int i = 0; i < 15; i++) blank[i] = ' ';

    String st = null;
    BilData point;
    int np = 0;
    // When data is null, no data lines are written.
    if (data != null) np = data.size();
    for (int i = 0; i < np; ++i) {
      point = (BilData) data.get (i);

      // Write X
      df.applyPattern (pattern1);
      // For example, x = 1.5 formats as "1.500000" (8 characters) and gets 7 leading blanks.
      st = df.format (point.getx());
      buffer.append (blank, 0, 15 - st.length());
      buffer.append (st);
      // Write Y
      df.applyPattern (pattern2);
      st = df.format (point.gety());
      buffer.append (blank, 0, 15 - st.length());
      buffer.append (st);

      // Write X-fitted
      df.applyPattern (pattern3);
      st = df.format (point.getxFitted());
      buffer.append (blank, 0, 15 - st.length());
      buffer.append (st);
      // Write Y-fitted
      df.applyPattern (pattern4);
      st = df.format (point.getyFitted());
      buffer.append (blank, 0, 15 - st.length());
      buffer.append (st);

      // Write Wavelength
      df.applyPattern (pattern5);
      st = df.format (point.getWavelength());
      buffer.append (blank, 0, 15 - st.length());
      buffer.append (st);
      // Write Angle
      df.applyPattern (pattern6);
      st = df.format (point.getAngle());
      buffer.append (blank, 0, 15 - st.length());
      buffer.append (st);

      // Write Time
      df.applyPattern (pattern7);
      st = df.format (point.getTime());
      buffer.append (blank, 0, 15 - st.length());
      buffer.append (st);

      // Write sequence index (optional)
      if (numberFields > 7) {
        df.applyPattern (pattern8);
        st = df.format (point.getSequence());
        buffer.append (blank, 0, 15 - st.length());
        buffer.append (st);

        if (numberFields > 8) {
          // Write additional value 1
          df.applyPattern (pattern9);
          // The two additional values are taken from parameter slots 7 and 8 of the point.
          st = df.format (point.getParameter (BilData.X_COORDINATE));
          buffer.append (blank, 0, 15 - st.length());
          buffer.append (st);
          // Write additional value 2
          df.applyPattern (pattern10);
          st = df.format (point.getParameter (BilData.Y_COORDINATE));
          buffer.append (blank, 0, 15 - st.length());
          buffer.append (st);
        }
      }

      //end this line
      buffer.append (newLine);
    }

  }

  /**
   * It writes the header comments and the data to the writer specified by first argument.
   * The writer is closed afterwards.
   *
   * @param out      Writer to write data to
   * @param header   array of comment lines to appear in the beginning of the file
   * @param data     list of BilData points to write
   *
   * @throws IOException   in case of any IO error
   * @throws IllegalArgumentException   if illegal arguments passed to the method
   */
  public void write (Writer out, String[] header, List data)
      throws IllegalArgumentException, IOException {

    if (out == null) throw new IllegalArgumentException (
            "The output stream to write to should not be null");
    BufferedWriter bw = new BufferedWriter (out);
    try {

    // When header is null, only data lines are written.
    if (header != null) {
      StringBuffer sb = new StringBuffer();
      appendComments (sb, header);
      bw.write (sb.toString(), 0, sb.length());
    }
    StringBuffer sb = new StringBuffer();
    appendData (sb, data);
    bw.write (sb.toString(), 0, sb.length());
    } finally {
    // Closing the BufferedWriter also closes out, so the caller cannot use that writer afterwards.
    bw.close();
    }
  }

  /**
   * It writes the header comments and the data to the file specified by first argument.
   *
   * @param file     File object to write to
   * @param header   array of comment lines to appear in the beginning of the file
   * @param data     list of BilData points to write
   *
   * @throws IOException   in case of any IO error
   * @throws IllegalArgumentException   if illegal arguments passed to the method
   */
  public void write (File file, String[] header, List data)
      throws IllegalArgumentException, IOException {

    if (file == null) throw new IllegalArgumentException (
            "The File object to write to should not be null");
    FileWriter fw = new FileWriter (file);

    // the writer is already flushed and closed by write (Writer, ...)
    try {
    write (fw, header, data);
    } finally {
    // Closing a FileWriter that is already closed has no effect.
    fw.close();
    }
  }

  /**
   * Writes the header text followed by the data to the given file.
   *
   * @param file     File object to write to
   * @param header     String to be placed at the very beginning of file
   *                   it may includes '\n' to separate the contents
   *                   and mark comments sign
   *
   * @param data     list of data values to be saved
   *
   * @throws IOException   in case of any IO error or if the file is null
   */
  public void writeFull (File file, String header, List data) throws IOException {
    // Unlike write(File, ...), a null file here is reported as an IOException.
    if (file == null) throw new IOException (
            "The File object to write to should not be null");
    FileWriter fw = new FileWriter (file);
    BufferedWriter bw = new BufferedWriter (fw);
    try {
    StringBuffer sb = new StringBuffer();
    // The header String is written verbatim ahead of the data.
    appendComments (sb, header);
    appendData (sb, data);
    bw.write (sb.toString(), 0, sb.length());
    // Only the FileWriter is closed, so the buffered text must be flushed first or it would be
    // lost.
    bw.flush();
    } finally {
    fw.close();
    }
  }

}
