package lordano.core.Math;

/**
 * Thrown by Marquardt when the normal matrix is singular: a parameter has no influence on the
 * residuals, or two parameters act the same way. The zero rows are indexes into the fitted
 * parameter list; an index of -1 means no such row.
 */
public class MarquardtZeroMatrixException extends RuntimeException {

	private int[] zeroRows;

	public MarquardtZeroMatrixException(int[] zeroRows, String info) {
		super(info);
		this.zeroRows = zeroRows;
	}

	public int[] getZeroRows() {
		return zeroRows;
	}

	public String getInfo() {
		return getMessage();
	}
}
