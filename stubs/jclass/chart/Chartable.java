/*
 * Stand-in for the JClass chart library's data-source interface jclass.chart.Chartable (commercial,
 * not served by any registry). Only the members the project calls or the stand-in chart reads.
 */
package jclass.chart;

import java.util.Vector;

/**
 * A table of data rows that a chart draws. With ARRAY interpretation row 0 holds the X values
 * shared by all series and row i+1 holds the Y values of series i. With GENERAL interpretation
 * series i has its X values in row 2i and its Y values in row 2i+1. Items are Numbers; null or
 * NaN items are not drawn.
 */
public interface Chartable {

	public static final int ARRAY = 0;
	public static final int GENERAL = 1;

	public int getDataInterpretation();

	public Object getDataItem(int row, int column);

	public Vector getRow(int row);

	public int getNumRows();

	/** Name of series index (not row). */
	public String getSeriesName(int series);

	/** Legend label of series index (not row). */
	public String getSeriesLabel(int series);

	public String getName();
}
