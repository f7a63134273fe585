package lordano.utils.parse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.utils.Handler;

/**
 * Reads BIL data points either from a file or from a string
 * holding the entire contents of a BIL file with '&amp;'-separated lines
 */
public class BilDataReader {
    private static Category logger = Category.getInstance("lordano.utils.parse.BilDataReader");

    private String problems[];

    //ToDo used by parsing for skipping comment lines
    private char commentCharacter = '#';

    public static String new_line = "\n";

    //    used to collect comment lines
    private StringBuffer header = new StringBuffer();

    private String filePath;

    private int numberFields;
    public static final int minimumExpectedFields = 7;

    private boolean headerParsed;

    public BilDataReader() {
        numberFields = minimumExpectedFields;
        headerParsed = false;

    }

    public char getCommentCharacter() {
        return this.commentCharacter;
    }

    public void setCommentCharacter(char chr) {
        this.commentCharacter = chr;
    }

    /**
     * As a side effect, a comment line is appended to header, so each line should be tested once.
     * readLines passes only non-comment lines on to parseLine, whose repeat test then stores
     * nothing. null and blank lines count as comments but are not stored.
     */
    public boolean isCommentLine(String line) {
        // blank lines count as comment lines too
        boolean result = true;

        if (line == null) {
            result = true;
        } else {
            int len = line.length();
            for (int i = 0; i < len; i++) {
                //first non-whitespace character
                if (!Character.isWhitespace(line.charAt(i))) {
                    if (line.charAt(i) == this.commentCharacter) {
                        this.header.append(line);
                        this.header.append(BilDataReader.new_line);
                        result = true;
                        break;
                    } else {
//                                non-trivial line encountered
                        result = false;
                        break;
                    }
                }
            }

        }

        return result;
    }

    public String getHeader() {
        return this.header.toString();
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * @param line
     * @return BilData object containing the data that is interpreted from the data String or null if we couldn't
     *         make sense out of this, note that since we are not interested in comment line with this - and
     *         the header would correctly precede the column header (in csv files, we don't interpret that
     */
    private BilData parseLine(String line) {
        if (isCommentLine(line))
            return null;


        BilData tempData = new BilData();

        double proposed = 0.0d;

        // The data use a decimal point, whatever the default locale. parse reads only a leading
        // number, so trailing text in a field is ignored, e.g. "0.5abc" gives 0.5.
        NumberFormat f = NumberFormat.getNumberInstance(Locale.US);

//      note that we are ignoring whitespace altogether here
        try {
            // Only whitespace separates fields, so commas stay inside tokens. A line with fewer
            // than seven fields returns null without being recorded as a problem. readLines then
            // throws, while read(String) silently drops it.
            String[] tokens = split(line.trim());

            //we should know length of the header AT LEAST
            if (tokens.length < minimumExpectedFields)
                return null;

            //we'll adjust this number if more fields are present
            if (!headerParsed) {
                // The field count comes from the first data line with at least seven fields; later
                // lines are not checked against it.
                this.numberFields = tokens.length;
                this.headerParsed = true;
            }

            proposed = f.parse(tokens[BilData.X_MEAS]).doubleValue();
            // Out-of-range values make the setters throw IllegalArgumentException, caught below
            // like a parse failure.
            tempData.setParameter(BilData.X_MEAS, proposed);

            proposed = f.parse(tokens[BilData.Y_MEAS]).doubleValue();
            tempData.setParameter(BilData.Y_MEAS, proposed);

            proposed = f.parse(tokens[BilData.X_CALC]).doubleValue();
            tempData.setParameter(BilData.X_CALC, proposed);

            proposed = f.parse(tokens[BilData.Y_CALC]).doubleValue();
            tempData.setParameter(BilData.Y_CALC, proposed);

            proposed = f.parse(tokens[BilData.WAVELENGTH]).doubleValue();
            tempData.setParameter(BilData.WAVELENGTH, proposed);

            proposed = f.parse(tokens[BilData.ANGLE]).doubleValue();
            tempData.setParameter(BilData.ANGLE, proposed);

            proposed = f.parse(tokens[BilData.TIME]).doubleValue();
            tempData.setParameter(BilData.TIME, proposed);

            // Field 7 is the sequence number, truncated by intValue, e.g. 3.7 gives 3. The
            // coordinates need fields 8 and 9 together: a line of exactly 9 fields throws on
            // tokens[9] and is rejected as a problem line.
            if (tokens.length > 7) {
                tempData.setSequence(f.parse(tokens[7]).intValue());
                if (tokens.length > 8) {
//  we would have set sequence at #7 in this case
                    tempData.setParameter(BilData.X_COORDINATE, f.parse(tokens[8]).doubleValue());
                    tempData.setParameter(BilData.Y_COORDINATE, f.parse(tokens[9]).doubleValue());
                }
            }
        } catch (Exception pe) {
            logger.error("Following problem: " + pe.getMessage() + "parsing this line: " + line);

            // ArrayUtils.add creates the array on the first problem, and each failed line adds two
            // entries. The array is only ever appended to.
            problems = (String[]) ArrayUtils.add(problems, "Problem: " + pe.getMessage());
            problems = (String[]) ArrayUtils.add(problems, "Invalid line: " + line);
            return null;

        }


        return tempData;
    }

    /**
     * @throws IOException if a non-comment line can't be parsed
     */
    private List readLines(Reader reader) throws IOException {
        // The first non-comment line that fails stops reading with an IOException, and rows parsed
        // before it are not returned.
        List result = new ArrayList();

        if (reader == null) {
            return result;
        }

        LineNumberReader lineReader = new LineNumberReader(reader);
        String line = null;
        BilData temp = null;

        boolean eof = false;

        while (eof == false) {
            line = lineReader.readLine();

            if (line == null) {
                eof = true;
            } else if (!isCommentLine(line)) {
                temp = parseLine(line);
                if (temp != null) {
                    result.add(temp);
//                 we got a valid bil data object out of this line
                } else {
//                    ToDo this will tell me where the stream stopped making sense
                    throw new IOException("An error occurred when parsing, problem was on line " + lineReader.getLineNumber());
                }
            }
        }
        return result;
    }

    /**
     * Parses the content of the result String
     * containing the entire contents of BIL file
     */
    public List read(String data, String sourcePath) throws IOException {
        // Lines are separated by '&', and empty pieces such as "&&" are skipped. Bad lines are
        // dropped and reported together in one warning dialog instead of throwing.
        if (data == null)
            throw new IOException("File content is empty");


        this.filePath = sourcePath;
        this.problems = null;

        BilData currentBIL = null;
        List parsedPoints = new ArrayList();

        StringTokenizer stringTokenizer = new StringTokenizer(data, "&");

        String line = null;


        while (stringTokenizer.hasMoreTokens()) {
            line = stringTokenizer.nextToken();

            currentBIL = parseLine(line);

            if (currentBIL != null)
                parsedPoints.add(currentBIL);
        }

        if (problems != null) {
            // Two fixed message lines come first, then the two entries per failed line.
            String[] errors = new String[2 + problems.length];
            errors[0] = "There were problems  during parsing of BIL data";
            errors[1] = "Problem data points were not imported- please check the log file";
            System.arraycopy(problems, 0, errors, 2, problems.length);
            Handler.instance().popMessage(errors, "Problems parsing BIL data", "warning");
        }

        return parsedPoints;

    }

    /**
     * @param dataFile
     * @throws IOException
     * @return list of data values read from file
     */
    public List read(File dataFile) throws IOException {

        // A null file gives an empty list rather than an error.
        if (dataFile == null)
            return new ArrayList();

        this.filePath = dataFile.getPath();

        // FileReader decodes with the platform default charset.
        FileReader in = new FileReader(dataFile);
        List parsedData;
        try {
            parsedData = readLines(in);
        } finally {
            in.close();
        }

        return parsedData;
    }

    /**
     * @param line to be tokenized
     * @return array of String instances (none of them empty spanning the line passed in
     */
    public String[] split(String line) {
        // Runs of whitespace separate fields, and leading or trailing whitespace yields nothing,
        // e.g. "  1.0\t2  3 " gives "1.0", "2", "3".
        if (line == null) return new String[0];

        List result = new ArrayList();
        int len = line.length();

        boolean previousWhitespace = true;
        boolean currentWhitespace = true;
        boolean inWord = false;
        int wordStart = 0;

        for (int i = 0; i < len; i++) {
            currentWhitespace = Character.isWhitespace(line.charAt(i));
            if (inWord) {
                if (currentWhitespace && inWord) {
                    inWord = false;
                    result.add(line.substring(wordStart, i));
                }
                // A word that reaches the end of the line has no whitespace after it to close it,
                // so it is added here.
                if (i >= len - 1 && inWord) {
                    //we got to end of the line
                    inWord = false;
                    result.add(line.substring(wordStart, i + 1));
                }
            } else {
                if (!currentWhitespace) {
                    inWord = true;
                    wordStart = i;

                    // one last character
                    if (i >= len - 1) {
                        // A one-character word at the very end is closed here, since the inWord
                        // branch is not reached again.
                        inWord = false;
                        result.add(line.substring(i, i + 1));
                    }
                }
            }

            previousWhitespace = currentWhitespace;
        }

        return (String[]) result.toArray(new String[0]);
    }

    public int getNumberFields() {
        return this.numberFields;
    }

}
