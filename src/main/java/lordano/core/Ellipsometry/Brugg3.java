/*
 * Three-constituent Bruggeman effective medium whose optical constant comes from Brugg2.bruggeman,
 * so the root finding and root choice are shared with the two-constituent case. Brugg2.solve drops
 * constituents at zero fraction, so a third constituent at 0 percent gives the same result as the
 * two-component mix.
 */
package lordano.core.Ellipsometry;

import javax.swing.ImageIcon;

import lordano.core.Store.DbManager;

/**
 * Three-component Bruggeman effective medium (see Brugg2 for the equation and its solution).
 */
public class Brugg3 extends EMABase {

	static final long serialVersionUID = -4180376265910234613L;

	public Brugg3() {
		super(3, 0);
		setConstituent(0, (Material) DbManager.instance().getItem("Material", "Si.mat"));
		setConstituent(1, (Material) DbManager.instance().getItem("Material", "Void.mat"));
		setConstituent(2, (Material) DbManager.instance().getItem("Material", "Void.mat"));
		// Each Parameter is set directly to exactly 50, 50 and 0 percent, because setFv is
		// documented to rebalance the other fractions.
		getFv(0).setValue(50.0);
		getFv(1).setValue(50.0);
		getFv(2).setValue(0.0);
	}

	/**
	 * Takes over the two constituents and their fractions; the third is Void at fraction 0.
	 */
	public Brugg3(Brugg2 material) {
		super(3, 0);
		setName(material.getName());
		setConstituent(0, material.getConstituent(0));
		setConstituent(1, material.getConstituent(1));
		setConstituent(2, (Material) DbManager.instance().getItem("Material", "Void.mat"));
		getFv(0).setValue(material.getFv(0).getValue());
		getFv(1).setValue(material.getFv(1).getValue());
		getFv(2).setValue(0.0);
		// The host index is copied as is; the reverse conversion in Brugg2 keeps it only when it
		// is below 2.
		setHostIndex(material.getHostIndex());
	}

	public Brugg3(Brugg3 material) {
		super(material);
	}

	public String getMaterialType() {
		return "Bruggeman EMA";
	}

	public ImageIcon getFormulaImage() {
		return null;
	}

	public OptCnst calOC(Wavelength lambda) {
		return Brugg2.bruggeman(this, lambda);
	}
}
