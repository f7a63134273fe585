package lordano.core.Math;

/**
 * Settings of a Marquardt fit. The gradient and sum of squares criteria are decimal exponents:
 * -6 stops when the scaled gradient, or the relative decrease of the sum of squares, falls below
 * 1e-6. NSig stops when every parameter keeps that many significant digits between two steps.
 * The confidence level indexes Constants.Chi_CL_Label.
 */
public class MarqControl implements Cloneable {

	private int maxFuncCalls;
	private double lambdaStart;
	private int confLevel;
	private int convNSig;
	private double convGrad;
	private double convSumSq;

	public MarqControl() {
		setToDefaults();
	}

	public MarqControl setToDefaults() {
		maxFuncCalls = 200;
		lambdaStart = 0.001;
		confLevel = 1;
		convNSig = 3;
		convGrad = -6.0;
		convSumSq = -6.0;
		return this;
	}

	public int getMaxFuncCalls() {
		return maxFuncCalls;
	}

	public void setMaxFuncCalls(int n) {
		maxFuncCalls = n;
	}

	public double getLambdaStart() {
		return lambdaStart;
	}

	public void setLambdaStart(double l) {
		lambdaStart = l;
	}

	public int getConfLevel() {
		return confLevel;
	}

	public void setConfLevel(int level) {
		confLevel = level;
	}

	public int GetConvNSig() {
		return convNSig;
	}

	public void SetConvNSig(int n) {
		convNSig = n;
	}

	public double GetConvGrad() {
		return convGrad;
	}

	public void SetConvGrad(double g) {
		convGrad = g;
	}

	public double GetConvSumSq() {
		return convSumSq;
	}

	public void SetConvSumSq(double s) {
		convSumSq = s;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
