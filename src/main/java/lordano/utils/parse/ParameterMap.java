package lordano.utils.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Values of one parameter over a map, stored line by line; each line holds rowLength points.
 */
public class ParameterMap
{
    private int rowLength;
    private String paramName;
    private String paramUnit;
    private List lines = new ArrayList();

    public ParameterMap(int rowLength)
    {
        this.rowLength = rowLength;
    }

    public void setParamName(String name)
    {
        paramName = name;
    }

    public String getParamName()
    {
        return paramName;
    }

    public void setParamUnit(String unit)
    {
        paramUnit = unit;
    }

    public void addPoint(double value, double x, double y, int row, int line)
    {
        while (lines.size() <= line)
            lines.add(new Point[rowLength]);
        ((Point[]) lines.get(line))[row] = new Point(value, x, y);
    }

    /**
     * The points of a line; unfilled positions are null.
     */
    Point[] getLine(int line)
    {
        return (line < lines.size()) ? (Point[]) lines.get(line) : new Point[rowLength];
    }

    int getNumLines()
    {
        return lines.size();
    }

    /**
     * One map point: value 0 is the parameter value, 1 the x and 2 the y location.
     */
    public static class Point
    {
        private double[] values;

        public Point(double value, double x, double y)
        {
            values = new double[] {value, x, y};
        }

        public double getValue(int index)
        {
            return values[index];
        }
    }
}
