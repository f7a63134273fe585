/*
 * Reads a PSE results file line by line into a PseDataContainer named after the file. Header lines
 * set the film stack name, the absolute flag, the swept variables, their decimals and the
 * parameter specs. The first other non-empty line names the columns, and every later line is a
 * data row. After reading, the number of variable headers decides how many leading columns of each
 * row are variable values and which column names are parameter names.
 */
package lordano.utils.parse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.pse.PseDataContainer;
import lordano.utils.UtilsLeo;

/**
 * Reads a PSE results file. Header lines start with '#':
 * "# filmstack: name", "# absolute: true|false", "# variable: name,min,max,points" (one per swept
 * variable, in column order), "# decimals: d1,d2,..." (matching digits per variable) and
 * "# spec: s1,s2,..." (one per parameter). Then a column line (variable names, then parameter
 * names) and one comma-separated row per calculation, variable values first.
 */
public class PseDataParser
{
    private static Category logger = Category.getInstance(PseDataParser.class.getName());

    private File file;

    public PseDataParser(File file)
    {
        this.file = file;
    }

    /**
     * Null when the file cannot be read or has no variables.
     */
    public PseDataContainer parseData()
    {
        String label = file.getName();
        // The label stops at the first dot, so "run.v2.txt" becomes "run".
        if (label.indexOf('.') != -1)
            label = label.substring(0, label.indexOf('.'));
        PseDataContainer container = new PseDataContainer(label);
        List variables = new ArrayList();
        int[] decimals = null;
        double[] spec = null;
        String[] columns = null;
        List rows = new ArrayList();
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                // Header lines are recognised anywhere, even after the column line, because this
                // test comes first.
                if (line.startsWith("#"))
                {
                    // A header without ':' gives an empty key, which matches none of the cases
                    // below, so the line is ignored, as are lines with unknown keys.
                    String key = line.substring(1, line.indexOf(':') > 0 ? line.indexOf(':') : 1)
                        .trim().toLowerCase();
                    String value = line.substring(line.indexOf(':') + 1).trim();
                    String[] f = StringUtils.split(value, ',');
                    // Keys are compared exactly after lower-casing. A variable header needs a
                    // name, min, max and point count; fewer fields or a non-integer count throw
                    // into the catch below, and parseData then returns null.
                    if (key.equals("filmstack"))
                        container.setFilmstackName(value);
                    else if (key.equals("absolute"))
                        container.setAbsolute(Boolean.valueOf(value).booleanValue());
                    else if (key.equals("variable"))
                        variables.add(new PseDataContainer.VarParameter(f[0].trim(),
                            UtilsLeo.stringToDouble(f[1]), UtilsLeo.stringToDouble(f[2]),
                            Integer.parseInt(f[3].trim())));
                    else if (key.equals("decimals"))
                    {
                        decimals = new int[f.length];
                        for (int i = 0; i < f.length; i++)
                            decimals[i] = Integer.parseInt(f[i].trim());
                    }
                    else if (key.equals("spec"))
                    {
                        spec = new double[f.length];
                        for (int i = 0; i < f.length; i++)
                            spec[i] = UtilsLeo.stringToDouble(f[i]);
                    }
                }
                else if (columns == null)
                    columns = StringUtils.split(line, ',');
                else
                    rows.add(StringUtils.split(line, ','));
            }
        }
        catch (Exception e)
        {
            // Any failure while reading or while parsing header numbers is logged and gives null;
            // a failure to close the file is only logged as a warning below.
            logger.error("Problem reading PSE data file " + file.getPath(), e);
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    logger.warn("Could not close PSE data file " + file.getPath(), e);
                }
            }
        }
        int nVar = variables.size();
        // Also returns null when no column line was found, even if variables were declared.
        if (nVar == 0 || columns == null)
            return null;
        // Columns after the first nVar are parameter names: with two variables and columns
        // t1,t2,R,T the parameters are R and T, and a row 1,2,0.3,0.4 gives variable values {1,2}
        // and data {0.3,0.4}.
        String[] paramNames = new String[columns.length - nVar];
        for (int p = 0; p < paramNames.length; p++)
            paramNames[p] = columns[nVar + p].trim();
        double[][] varValues = new double[rows.size()][nVar];
        double[][] data = new double[rows.size()][paramNames.length];
        for (int r = 0; r < rows.size(); r++)
        {
            String[] f = (String[]) rows.get(r);
            for (int v = 0; v < nVar; v++)
                varValues[r][v] = UtilsLeo.stringToDouble(f[v]);
            for (int p = 0; p < paramNames.length; p++)
                data[r][p] = UtilsLeo.stringToDouble(f[nVar + p]);
        }
        // Without a decimals header, every variable gets 0 decimals.
        if (decimals == null)
            decimals = new int[nVar];
        container.setVariables((PseDataContainer.VarParameter[]) variables.toArray(
            new PseDataContainer.VarParameter[nVar]));
        container.setDecimalPts(decimals);
        container.setVarValues(varValues);
        container.setData(data);
        container.setParamNames(paramNames);
        if (spec != null)
            container.setParamSpec(spec);
        return container;
    }
}
