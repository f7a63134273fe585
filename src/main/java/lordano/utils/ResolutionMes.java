package lordano.utils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Finite instrument resolution in wavelength or angle: a point is evaluated at numSteps + 1
 * values spread evenly over the resolution width around it.
 */
public class ResolutionMes {

	public static final String WAVELENGTH = "Wavelength";
	public static final String ANGLE = "Angle";

	protected String paramName;
	protected double resolution;
	protected int unit;
	protected int numSteps;

	/**
	 * @param name WAVELENGTH or ANGLE
	 * @param resolution full width, in the given unit of the variable
	 */
	public ResolutionMes(String name, double resolution, int unit) {
		paramName = name;
		this.resolution = resolution;
		this.unit = unit;
		numSteps = 10;
	}

	public void setNumSteps(int n) {
		numSteps = n;
	}

	public boolean isActive() {
		return resolution > 0 && numSteps > 0;
	}

	public FilmStack.Results[] evaluate(FilmStack flm, Wavelength w, Angle a) {
		FilmStack.Results[] res = new FilmStack.Results[numSteps + 1];
		boolean isWl = WAVELENGTH.equals(paramName);
		double centre = isWl ? w.getValue(unit) : a.getValue(unit);
		for (int i = 0; i <= numSteps; i++) {
			double v = centre + resolution * ((double) i / numSteps - 0.5);
			res[i] = new FilmStack.Results();
			if (isWl)
				flm.evaluate(res[i], new Wavelength(unit, v), a);
			else
				flm.evaluate(res[i], w, new Angle(unit, v));
		}
		return res;
	}
}
