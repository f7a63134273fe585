/*
 * Reads measurement data from plain or zipped text files, and from streams, into single strings in
 * which kept lines are joined by '&'; one method reads raw bytes instead. The line-based
 * readFileToString skips header lines and lines containing '['. The readBigFileToString variants
 * hand the bytes to Utf8StreamReader with '&' as separator. Stream paths read a zip's first entry,
 * while readFileToString(File) lets the user pick an entry and leaves its name in the static
 * nameExtension, which all callers share.
 */
package lordano.utils.parse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import lordano.image.ImageReviewDialog;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.Handler;

public class FileReaderHelper {
  /**
   * Set by readZipSelection to the name of the entry just read and not reset elsewhere in this
   * class, so it keeps the last zip entry read by any caller.
   */
  public static String nameExtension;

  /**
   * Decodes with the platform default charset and applies the line rules of
   * readFileToString(BufferedReader). The stream is not closed here.
   */
  public static String readDataFromStream(InputStream input)
      throws FileReadException {
    BufferedReader in1 = new BufferedReader(new InputStreamReader(input));
    return readFileToString(in1);
  }

  /**
   * Returns null for blank input or input without '&'. Otherwise it keeps only the '&' pieces that
   * are non-blank and hold no '[', each followed by '&'; "a&&[h]& &b" gives "a&b&".
   */
  public static String cleanDataString(String s) {
    if (StringUtils.isBlank(s) || s.indexOf('&') == -1) {
      return null;
    }
    String[] sa = StringUtils.split(s, '&');
    StringBuffer sb = new StringBuffer(sa.length);
    for (int i = 0; i < sa.length; i++) {
      if (!StringUtils.isBlank(sa[i]) && !StringUtils.contains(sa[i], '[')) {
        sb.append(sa[i]);
        sb.append('&');
      }
    }
    return sb != null ? sb.toString() : null;
  }

  /**
   * Skips leading blank lines and throws "empty file" if none remains. It then joins the trimmed
   * first line with every later non-blank line, untrimmed and with no separator; "", " 1 2", "3"
   * give "1 23".
   */
  public static String fileToStringNoSeparators(BufferedReader in) throws
      FileReadException {
    String line = "";
    StringBuffer out = new StringBuffer(line);
    try {
      while (StringUtils.isBlank(line)) {
        line = in.readLine();
        if (line == null) {
          throw new FileReadException("fileToStringNoSeparators", "empty file");
        }
        line = line.trim();

      }
      out.append(line);
      while ((line = in.readLine()) != null) {
        if (StringUtils.isNotBlank(line)) {
          out.append(line);
        }
      }
    }
    catch (FileNotFoundException f) {
      throw new FileReadException("fileToStringNoSeparators",
                                  "FileNotFoundException");
    }
    catch (IOException e) {
      throw new FileReadException("fileToStringNoSeparators", "IOException");
    }
    return out.toString();
  }

  /**
   * The first kept line must be non-blank, hold no '[' and not be a lone '.', ',' or ';', and
   * reaching the end first throws. Only that line is trimmed and has its '&' turned into spaces.
   * Later lines are dropped only when blank or holding '['. Each kept line ends with '&', so
   * "[Header]", ";", "1 2", "[x]", "3 4" give "1 2&3 4&".
   */
  public static String readFileToString(BufferedReader in) throws
      FileReadException {
    String line = "";
    StringBuffer out = new StringBuffer(line);
    try {
      while (StringUtils.isBlank(line) ||
             StringUtils.contains(line, '[') || (line.length() == 1 &&
          (line.charAt(0) == '.' || line.charAt(0) == ',' || line.charAt(0) == ';'))) {
        line = in.readLine();
        if (line == null) {
          throw new FileReadException("Unsupported Format or Corrupted File ", "readFileToString: empty file");
        }
        line = line.trim();

      }
      if (line.indexOf('&') != -1) {
        line = line.replaceAll("&", " ");
      }
      out.append(line);
      out.append("&");
      while ((line = in.readLine()) != null) {
        if (!StringUtils.isBlank(line) && !StringUtils.contains(line, '[')) {
          out.append(line);
          out.append("&");
        }
      }
    }
    catch (FileNotFoundException f) {
      throw new FileReadException("readFileToString", "FileNotFoundException");
    }
    catch (IOException e) {
      throw new FileReadException("readFileToString", "IOException");
    }
    return out.toString();
  }

  /**
   * A case-insensitive suffix test on the name only; the content is not checked.
   */
  public static boolean isZipFile(File inFile) {
    if (inFile.getName().toLowerCase().endsWith(".zip"))
      return true;
    else
      return false;
  }

  /**
   * Drops each '&' token holding '[' or ']' and ends each remaining token with '&'. The split also
   * drops empty tokens.
   */
  private static String removeBracketedEntries(String dataString) {
    String[] sa = StringUtils.split(dataString, '&');
    StringBuffer sb = new StringBuffer(dataString.length());
    for (int i = 0; i < sa.length; i++) {
      if (sa[i].indexOf('[') == -1 && sa[i].indexOf(']') == -1) {
        sb.append(sa[i]);
        sb.append('&');
      }
    }
    return sb.toString();
  }

  /**
   * Zip archives go through readZipSelection, which may ask the user to choose an entry, may
   * return null, and skips the first-line rules; bracket tokens are removed afterwards. Other
   * files use the line reader, closed in finally.
   */
  public static String readFileToString(File inFile) throws FileReadException {
    String out = null;
    LineNumberReader in = null;
    try {
      if (isZipFile(inFile)) {
    	  out = readZipSelection(inFile,null);
        if (StringUtils.isNotBlank(out) &&(out.indexOf(']') != -1 || out.indexOf('[') != -1)) {
          out = removeBracketedEntries(out);
        }
      }
      else {
        in = new LineNumberReader(new FileReader(inFile));
        out = readFileToString(in);
      }
    }
    catch (FileNotFoundException f) {
      throw new FileReadException("readFileToString", "FileNotFoundException");
    }
    catch (IOException e) {
      throw new FileReadException("readFileToString", "IOException: " +
                                  e.getMessage());
    }
    finally {
      try {
        if (in != null)
          in.close();
      }
      catch (Exception e) {

      }
    }
    return out;
  }

  //this method extracts the relative name of a file given an absolute path
  public static String getName(String str) {
    String tempVal = str;
    int pos;
    // The backslash is checked first, so "C:\data\run.txt" and "/home/u/run.txt" both give
    // "run.txt". A string with neither separator comes back unchanged.
    if ( (pos = str.lastIndexOf('\\')) != -1) {
      tempVal = str.substring(pos + 1);
    }
    else if ( (pos = str.lastIndexOf('/')) != -1) {
      tempVal = str.substring(pos + 1);
    }
    return tempVal;
  }

  public static String readBigFileToString(File inFile,
                                           MiniProgressPanel meter) throws
      FileReadException {
    InputStream input = null;
    String out = null;
    String msg;
    MiniProgressPanel progressMeter;
    // Progress text goes to the dialog's shared meter; the meter argument is only passed on to the
    // zip path.
    if ( (progressMeter = ImageReviewDialog.getProgressMeter()) != null) {
      progressMeter.updateInfo("Reading data...");
    }
    try {
      if (inFile != null && inFile.exists()) {
        String name = inFile.getName();
        // Unlike isZipFile, this test has no dot and matches only all-lower or all-upper case
        // endings.
        if (name.endsWith("zip") || name.endsWith("ZIP")) {
          out = readZipFile(inFile, meter);
        }
        else {
          // Half the file length is only a starting capacity, and the int cast assumes a file
          // under 4 GB.
          long bufSize = inFile.length() / 2;
          StringBuffer sb = new StringBuffer((int) bufSize);

          Utf8StreamReader reader = new Utf8StreamReader( (int) bufSize);
          input = new FileInputStream(inFile);
          reader.setInputStream(input);
          reader.read(sb, '&');
          reader.reset();
          if (sb != null) {
            out = sb.toString();
          }

        }
      }
      else {
        // A null or missing file is raised as IOException, so it is reported like other I/O
        // failures.
        msg = "No file found";
        throw new IOException(msg);
      }
    }
    catch (IOException i) {
      msg = "Unsupported Format or Corrupted File";
      throw new FileReadException(msg, "I/O Problem");
    }
    catch (Exception e) {
      throw new FileReadException("readBigFileToString",
                                  "Problem reading data from file");
    }
    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch (IOException ee) {}
      }
    }
    return out;
  }

  /**
   * The caller owns the stream; only the zip path closes it, through the ZipInputStream.
   */
  public static String readBigFileToString(InputStream input, boolean isZipFile,
                                           int size, MiniProgressPanel meter) throws
      FileReadException {
    String out = null;
    String msg = null;
    if (meter != null) {
      meter.updateInfo("Reading data...");
    }
    try {
      if (isZipFile) {
        out = readZipStream(input, meter);
      }
      else {
        // A size of -1 means unknown. In that case the bytes available now become the starting
        // capacity, raised to 1024 if smaller.
        if (size == -1) {
          size = input.available();
          if (size < 1024) {
            size = 1024;
          }
        }
        StringBuffer sb = new StringBuffer(size);

        Utf8StreamReader reader = new Utf8StreamReader(size);
        reader.setInputStream(input);
        reader.read(sb, '&');
        reader.reset();
        if (sb != null) {
          out = sb.toString();
          sb = null;
        }

      }
    }
    catch (IOException i) {
      msg = "Unsupported Format or Corrupted File";
      throw new FileReadException(msg, "I/O Problem");
    }
    catch (Exception e) {
      throw new FileReadException("readBigFileToString",
                                  "Problem reading data from file");
    }
    return out;
  }

  private static String readZipFile(File inFile, MiniProgressPanel meter) throws
      IOException {
    InputStream in = new FileInputStream(inFile);
    return readZipStream(in, meter);
  }

  /**
   * Reads only the first entry, and an archive without entries gives null. An unknown entry size
   * (-1) falls back to an 8192 buffer, and any failure is rethrown as IOException with its
   * message.
   */
  private static String readZipStream(InputStream input,
                                      MiniProgressPanel meter) throws IOException {
    StringBuffer sb = null;
    if (meter != null) {
      meter.updateInfo("Reading data...");
    }
    ZipInputStream zis = new ZipInputStream(input);
    ZipEntry entry = null;
    try {
      entry = zis.getNextEntry();
      if (entry != null) {
        long bufSize = entry.getSize();
        if (bufSize == -1) {
          bufSize = 8192;
        }
        Utf8StreamReader reader = new Utf8StreamReader( (int) bufSize);
        sb = new StringBuffer( (int) bufSize);

        reader.setInputStream(zis);
        reader.read(sb, '&');
        reader.reset();
      }
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    finally {
      if (zis != null) {
        zis.close();
      }
    }
    return sb != null ? sb.toString() : null;
  }

  /**
   * Appends the entry's text to the caller's buffer and closes only the entry stream, leaving the
   * ZipFile to the caller.
   */
  private static void readZipEntry(ZipEntry entry, ZipFile zipFile,
                                   StringBuffer sb) throws IOException {
    InputStream is = null;

    try {
      if (entry != null) {
        long bufSize = entry.getSize();
        if (bufSize == -1) {
          bufSize = 8192;
        }
        Utf8StreamReader reader = new Utf8StreamReader( (int) bufSize);
        is = zipFile.getInputStream(entry);
        reader.setInputStream(is);
        reader.read(sb, '&');
        reader.reset();
      }
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    finally {
      if (is != null) {
        is.close();
      }
    }
  }

  /**
   * A single-entry archive is read directly. Otherwise every entry name is offered in a dialog
   * with the first as default, and a blank answer leaves the result null. nameExtension changes
   * only when an entry is read, and empty content is returned as null.
   */
  private static String readZipSelection(File inFile,
                                         MiniProgressPanel meter) throws
      IOException {
    StringBuffer sb = null;
    if (meter != null) {
      meter.updateInfo("Selecting from zip..");
    }
    ZipFile zipFile = null;
    try {
      String entryName = null;
      zipFile = new ZipFile(inFile);
      ZipEntry entry = null;
      if (zipFile.size() == 1) {
        entry = (ZipEntry) zipFile.entries().nextElement();
        entryName = entry.getName();
        sb = new StringBuffer( (int) entry.getSize());
        readZipEntry(entry, zipFile, sb);
        nameExtension = entryName;
      }
      else {
        Enumeration e = zipFile.entries();
        String[] choices = null;
        while (e.hasMoreElements()) {
          entry = (ZipEntry) e.nextElement();
          choices = (String[]) ArrayUtils.add(choices, entry.getName());
        }
        String message1 = "Please select the measurement data";
        String message2 = "From the zip file list";
        String title = "Data selection";
        entryName = Handler.instance().popInputSelectDialog(new String[] {
                                                     message1, message2}, title,
            choices, choices[0]);
        if (StringUtils.isNotBlank(entryName)) {
          entry = zipFile.getEntry(entryName);
          sb = new StringBuffer( (int) entry.getSize());
          readZipEntry(entry, zipFile, sb);
          nameExtension = entryName;
        }
      }
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    finally {
      if (zipFile != null) {
        try {
          zipFile.close();
        }
        catch (IOException ee) {}
      }
    }
    return (sb != null && sb.length() > 0) ? sb.toString() : null;
  }

  /**
   * Allocates bufSize bytes, makes one read and returns the whole backing array, so bytes that
   * read did not fill stay zero. A null stream gives null.
   */
  public static byte[] readDataFromStream(InputStream input, int bufSize) throws
      FileReadException {
    byte[] data = null;
    ReadableByteChannel in = null;
    MiniProgressPanel meter = null;
    ByteBuffer buffer = null;
    if ( (meter = ImageReviewDialog.getProgressMeter()) != null) {
      meter.updateInfo("Reading data...");
    }
    try {
      if (input != null) {
        in = Channels.newChannel(input);
        buffer = ByteBuffer.allocate(bufSize);
        in.read(buffer);
        data = buffer.array();
      }
    }
    catch (IOException e) {
      throw new FileReadException("Problem reading data from the stream",
                                  e.getMessage());
    }
    catch (Exception e) {
      throw new FileReadException("Problem reading data from the stream",
                                  e.getMessage());
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e1) {
        }
      }
    }
    return data;
  }

}
