/*
 * Shared base for exporting and importing calculation data, holding delimiter codes with their
 * labels, postfixes for measured and calculated entries, and the entry collections and separator
 * used by subclasses.
 */
package lordano.utils.parse;

import java.util.Collection;
import java.util.Map;

/**
 * <p>Description: Base class for exporting and importing calculation data.</p>
 */
public abstract class CalculationDataExportImport {

    public static final int CSV = 0;
    public static final int SPACE_SEPARATED = 1;

    /**
     * Indexed by the delimiter codes: CSV is 0, SPACE_SEPARATED is 1.
     */
    public static final String[] DelimiterLabel = { "CSV",
                                                    "SPACE_SEPARATED"};

    public static final String mesPostfix = "_mes";
    public static final String calcPostfix = "_calc";

    public static final int MES = 0;
    public static final int CALC = 1;

    Collection entryCollection;
    Map entryMap;
    /**
     * Defaults to the platform line separator.
     */
    public String m_separator = System.getProperty ("line.separator");
    // not used now
    public int m_delimiterType;

}
