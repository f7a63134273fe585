package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;
import lordano.utils.LordaNoException;

/**
 * A material whose optical constants depend on direction. Type 0 isotropic, 1 uniaxial
 * (ordinary, extraordinary), 2 biaxial (x, y, z). Parameters are addressed by (parameter,
 * index, axis) in the order each implementation documents.
 */
public interface AnisotropicMaterial {

	/** Display names of the types, by type code. */
	public static final String[] TYPE_LABEL = {"Isotropic", "Uniaxial", "Biaxial"};

	public int getType();

	public void setType(int type) throws LordaNoException;

	/** One optical constant per principal axis of the type (1, 2 or 3). */
	public OptCnst[] calcAnisOC(Wavelength lambda);

	public String getDisplayValue(int i, int j, int k);

	public String getParameterName(int i, int j, int k);

	public Parameter getParameter(int i, int j, int k);
}
