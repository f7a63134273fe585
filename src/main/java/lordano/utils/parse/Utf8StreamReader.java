package lordano.utils.parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a UTF-8 stream line by line into a buffer, each non-blank line followed by a record end
 * character. The stream is not closed; reset drops it so the reader can take another.
 */
public class Utf8StreamReader
{
    private int bufferSize;
    private InputStream input;

    public Utf8StreamReader(int bufferSize)
    {
        this.bufferSize = (bufferSize > 0) ? bufferSize : 8192;
    }

    public void setInputStream(InputStream in)
    {
        input = in;
    }

    public void read(StringBuffer out, char recordEnd) throws IOException
    {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(input, "UTF-8"), Math.min(bufferSize, 1 << 20));
        String line;
        boolean first = true;
        while ((line = reader.readLine()) != null)
        {
            // a byte order mark at the start is not part of the text
            if (first && line.length() > 0 && line.charAt(0) == '\uFEFF')
                line = line.substring(1);
            first = false;
            if (line.trim().length() > 0)
            {
                out.append(line);
                out.append(recordEnd);
            }
        }
    }

    public void reset()
    {
        input = null;
    }
}
