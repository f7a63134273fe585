/*
 * Computes the maximum, minimum, average and standard deviation of each column of a matrix of
 * sampled values once, at construction, and keeps them as serializable arrays. Each input row is
 * one sample and each column one quantity, so every getter returns one entry per column.
 */
package lordano.pse;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.Statistics;

import java.io.Serializable;

public class ErrorPointStats implements Serializable {
	private static final long serialVersionUID = 5486458240994780718L;
	
	private double[] m_max = null;
	private double[] m_min = null;
	private double[] m_avg = null;
	private double[] m_sd = null;
	private int row;

	public ErrorPointStats(double[][] values, int numRows, int numColumns){
		m_max = new double[numColumns];
		m_min = new double[numColumns];
		m_avg = new double[numColumns];
		m_sd = new double[numColumns];
		computeStats(values, numRows, numColumns);
	}
	
	private void computeStats(double[][] values, int numRows, int numColumns){
		// Transposing turns each column into a row, so each Statistics call sees all samples of
		// one quantity. For example, values {{1,4},{3,8}} give the rows {1,3} and {4,8}, with
		// maxima 3 and 8.
		double[][] transpSaved = DoubleMatrix.transpose(values);
		for (int i = 0; i < numColumns; i++){
			m_max[i] = Statistics.maximum(transpSaved[i]);
			m_min[i] = Statistics.minimum(transpSaved[i]);
			
			m_sd[i] = Statistics.standardDeviation(transpSaved[i]);
			m_avg[i] = Statistics.average(transpSaved[i]);
		}
	}
	
	/**
	 * The getters return the stored arrays themselves, so a caller's changes alter these stats.
	 */
	public double[] getMin(){
		return m_min;
	}
	
	public double[] getMax(){
		return m_max;
	}

	public double[] getAvg(){
		return m_avg;
	}

	public double[] getSD(){
		return m_sd;
	}
}
