package lordano.utils.parse;

import java.io.File;
import java.io.LineNumberReader;

/**
 * Reads one data object (a measurement list, material or filmstack) from a file or a reader.
 */
public interface DataFileParser
{
    public Object readData(File file) throws FileReadException;

    public Object readData(LineNumberReader reader, String name) throws FileReadException;
}
