package lordano.utils.parse;

import java.util.Vector;

/**
 * A measurement-file parser: each element of the result is one measurement, an ElliSpectrum[].
 */
public interface ParseMesFile
{
    public Vector parseMesFile() throws FileParsingException;
}
