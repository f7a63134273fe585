package lordano.core.Ellipsometry;

import java.util.Enumeration;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;

/**
 * Keeps parameter links of a filmstack's layers after a layer was edited on a copy
 * (the layer editors work on an unlinked clone).
 */
public class LinkHelper
{
	private static Category logger = Category.getInstance("lordano.core.Ellipsometry.LinkHelper");

	/**
	 * If the layer at index is linked, the edited values go into the shared parameters, the
	 * edited layer takes them over and replaces the old one in the stack.
	 * @param flm the filmstack
	 * @param edited the edited copy of layer index
	 * @param index position of the layer
	 * @return true if the layer was linked and edited is already in flm; false if it was not
	 *         linked and the caller has to put it in place
	 */
	public static boolean restoreLinks(FilmStack flm, Layer edited, int index)
	{
		Layer old = flm.getLayer(index);
		if (!old.isLinked())
			return false;
		boolean master = old.isMaster();
		try {
			if (edited.getLayerType().equals(old.getLayerType())
					&& edited.getMaterial().isConsistent(old.getMaterial())) {
				copyValues(edited.parameters(), old.parameters());
				copyValues(edited.getMaterial().parameters(), old.getMaterial().parameters());
				if (edited.restoreLinkLayer(old))
					edited.setMaster(master);
			}
		} catch (Exception e) {
			logger.error("Problem restoring links of layer " + (index + 1), e);
		}
		flm.changeLayer(index, edited);
		return true;
	}

	/** Value and flags of each from-parameter go into the to-parameter at the same position. */
	private static void copyValues(Enumeration from, Enumeration to)
	{
		while (from.hasMoreElements() && to.hasMoreElements()) {
			Parameter f = (Parameter) from.nextElement();
			Parameter t = (Parameter) to.nextElement();
			if (f == t)
				continue;
			t.setValue(f.getValue());
			t.setValue2(f.getValue2());
			t.setCalculate(f.isCalculate());
			t.setDisplayed(f.isDisplayed());
		}
	}
}
