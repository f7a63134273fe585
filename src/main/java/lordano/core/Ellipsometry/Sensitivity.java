package lordano.core.Ellipsometry;

import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Math.Variable;

/**
 * Builds a sensitivity spectrum, d(quantity)/d(parameter), from a nominal spectrum and one
 * computed with the parameter shifted by one step. Both must have the same points.
 */
public class Sensitivity {

	private static Category logger = Category.getInstance(Sensitivity.class.getName());

	public Sensitivity() {
	}

	public ElliSpectrum calcSens(ElliSpectrum nominal, ElliSpectrum perturbed, Variable var,
			Vector params) {
		ElliSpectrum sens = null;
		try {
			sens = (ElliSpectrum) nominal.clone();
		} catch (CloneNotSupportedException e) {
			logger.error("Problem copying spectrum", e);
			return null;
		}
		sens.isSensitivity = true;
		int size = Math.min(nominal.getSize(), perturbed.getSize());
		for (int i = 0; i < size; i++) {
			ElliVariable v1 = (ElliVariable) nominal.getValueObject(i);
			ElliVariable v2 = (ElliVariable) perturbed.getValueObject(i);
			Deriv d = new Deriv(v1, v2, var, params, nominal.getValueType());
			sens.setPoint(nominal.getVarObject(i), d, i);
		}
		return sens;
	}
}
