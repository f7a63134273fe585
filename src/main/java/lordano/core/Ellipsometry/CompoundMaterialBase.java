package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;

/**
 * Common base of the materials mixed from constituents (EMABase, CompoundBinaryMaterial). Volume
 * fractions are Parameters in percent, addressed by constituent index.
 */
public abstract class CompoundMaterialBase extends ParamMaterialBase implements Cloneable {

	static final long serialVersionUID = 3198245637154020551L;

	public CompoundMaterialBase() {
		super();
	}

	public CompoundMaterialBase(CompoundMaterialBase material) {
		super(material);
	}

	/** Sets the volume fraction (percent) of constituent i; the others follow so the sum is 100. */
	public abstract void setFv(int i, double value);

	/** Volume fraction (percent) of constituent i. */
	public abstract Parameter getFv(int i);

	/** Display text of the fraction in column y. */
	public abstract String getDisplayValue(int x, int y);
}
