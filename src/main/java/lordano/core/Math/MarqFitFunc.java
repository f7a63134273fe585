package lordano.core.Math;

import java.util.List;

/**
 * The model side of a Marquardt fit: a set of parameters and the residuals they give.
 * calcResiduals returns true on an error; the Jacobian argument may be left unfilled, Marquardt
 * differentiates numerically. updateParameters receives the confidence limits at the end of a fit.
 */
public interface MarqFitFunc {

	int getNumberObserved();

	int getNumberParam();

	void getParams(double[] params);

	void setParam(int index, double value);

	boolean calcResiduals(double[] residuals, double[][] jacobian);

	void copyConstraints(double[][] constraints);

	boolean toDoAfterIteration(Marquardt marquardt);

	double getAverageWeight();

	void updateParameters(double[] confLimits);

	List getParameters();

	List getBestFit();

	void stopIteration();

	boolean isStopIteration();
}
