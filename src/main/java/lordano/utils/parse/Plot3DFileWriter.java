/*
 * Exports a 3D chart's data as a text table, written as UTF-8 to a file obtained from the base
 * class. buildOutput reads the normalized matrix and the X, Y and Z ranges from the
 * ElliChartable3D. From these it rebuilds evenly spaced X and Y values and scales each matrix
 * entry back into the Z range.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.Category;

import lordano.utils.UtilsLeo;
import lordano.utils.chart.ElliChartable3D;
import lt.monarch.chart.NormalizedMatrix;

/**
 * Writes the grid of a 3D plot as text: title lines, then a table whose first row holds the X
 * values and whose other rows hold a Y value followed by the Z values at each X.
 */
public class Plot3DFileWriter extends FileWriterBase
{
    private static Category logger = Category.getInstance(Plot3DFileWriter.class.getName());

    public Plot3DFileWriter()
    {
        defaultName = "plot3D.txt";
    }

    /**
     * Asks for the file; false when none is chosen or writing fails.
     */
    public boolean writeData(ElliChartable3D source)
    {
        File file = getFile(WORKING_DIRECTORY);
        if (file == null)
            return false;
        Writer out = null;
        try
        {
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write(buildOutput(source));
            out.close();
        }
        catch (Exception e)
        {
            logger.error("Problem exporting 3D data to " + file.getPath(), e);
            return false;
        }
        finally
        {
            closeWriter(out);
        }
        return true;
    }

    private String buildOutput(ElliChartable3D source)
    {
        NormalizedMatrix m = source.getMatrix();
        double[] x = source.getXRange();
        double[] y = source.getYRange();
        double[] z = source.getZRange();
        int xR = m.resolutionX;
        int yR = m.resolutionY;
        // The step divides the range so that the first and last grid points land on its ends: X
        // from 0 to 10 at resolution 6 gives 0, 2, ... 10. A resolution of 1 gives a step of 0 and
        // only the range start.
        double xStep = (xR > 1) ? (x[1] - x[0]) / (xR - 1) : 0.0;
        double yStep = (yR > 1) ? (y[1] - y[0]) / (yR - 1) : 0.0;

        StringBuffer v = new StringBuffer();
        v.append("# ").append(source.getChartTitle()).append(SEPARATOR);
        v.append("# Z: ").append(source.getZAxisTitle()).append(SEPARATOR);
        v.append("# Columns: ").append(source.getXAxisTitle()).append(SEPARATOR);
        v.append("# Rows: ").append(source.getYAxisTitle()).append(SEPARATOR);
        // Corner cell naming both axes, with a backslash between them.
        v.append(source.getYAxisTitle()).append('\\').append(source.getXAxisTitle());
        for (int i = 0; i < xR; i++)
            v.append(TOKEN).append(UtilsLeo.trimDoubleToString(x[0] + i * xStep, 6));
        v.append(SEPARATOR);
        // The matrix is indexed [x][y], so the outer loop walks Y to form table rows and the inner
        // loop walks X within each row.
        for (int j = 0; j < yR; j++)
        {
            v.append(UtilsLeo.trimDoubleToString(y[0] + j * yStep, 6));
            for (int i = 0; i < xR; i++)
            {
                // Maps the matrix value linearly back to the Z range: with Z from 2 to 6, a matrix
                // value of 0.25 gives 3.
                double value = m.z[i][j] * (z[1] - z[0]) + z[0];
                v.append(TOKEN).append(UtilsLeo.trimDoubleToString(value, 6));
            }
            v.append(SEPARATOR);
        }
        return v.toString();
    }
}
