/*
 * Holds the ParameterMap objects measured at one wavelength and angle, and reads across them by
 * line.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.List;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Map data of several parameters measured at one wavelength and angle.
 */
public class ElliDataMap
{
    private List parameters = new ArrayList();
    private Angle angle;
    private Wavelength wavelength;

    public void addParameter(ParameterMap map)
    {
        parameters.add(map);
    }

    public List getParameters()
    {
        // The live list is returned, so changes made by callers change this map.
        return parameters;
    }

    /**
     * One Point[] per parameter, in getParameters order.
     */
    public List getLine(int line)
    {
        // The result has one entry per parameter, in the order they were added.
        List result = new ArrayList();
        for (int i = 0; i < parameters.size(); i++)
            result.add(((ParameterMap) parameters.get(i)).getLine(line));
        return result;
    }

    /**
     * Number of lines of the map.
     */
    public int getNumRows()
    {
        // The row count is that of the longest parameter, so getLine may pass a shorter map a line
        // number past its end.
        int rows = 0;
        for (int i = 0; i < parameters.size(); i++)
            rows = Math.max(rows, ((ParameterMap) parameters.get(i)).getNumLines());
        return rows;
    }

    public void setAngle(Angle angle)
    {
        this.angle = angle;
    }

    public Angle getAngle()
    {
        return angle;
    }

    public void setWavelength(Wavelength wavelength)
    {
        this.wavelength = wavelength;
    }

    public Wavelength getWavelength()
    {
        return wavelength;
    }
}
