package lordano.core.Math;

import java.util.ArrayList;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.SpectraDataProcessModel;

/**
 * Start values for a fit from an FFT of the measured spectrum: the layers whose thickness is
 * calculated get the thicknesses at the strongest peaks of the thickness power spectrum.
 */
public class FilmstackUtils {

	private static Category logger = Category.getInstance(FilmstackUtils.class.getName());

	private FilmStack filmStack;

	public FilmstackUtils(FilmStack flm) {
		filmStack = flm;
	}

	/** Layers with a calculated thickness, from the substrate up. */
	private ArrayList calcThicknessLayers() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < filmStack.getNumLayers(); i++) {
			Layer l = filmStack.getLayer(i);
			if (l.getThicknessParam() != null && l.getThicknessParam().isCalculate())
				list.add(l);
		}
		return list;
	}

	/**
	 * The material of the first layer whose thickness is calculated, or null if there is none.
	 * The thickness spectrum is computed with its optical constants.
	 */
	public Material getMaterialWithCalcLayerT() {
		ArrayList layers = calcThicknessLayers();
		if (layers.isEmpty())
			return null;
		return ((Layer) layers.get(0)).getMaterial();
	}

	/**
	 * The model holds thickness (x, internal unit) against power (y). Its local maxima, strongest
	 * first, are given to the calculated-thickness layers of that material. False if there are
	 * fewer peaks than layers.
	 */
	public boolean assignThicknessesFFT(SpectraDataProcessModel model) {
		AbstractSpecDataModel data = model;
		Material mat = getMaterialWithCalcLayerT();
		ArrayList layers = calcThicknessLayers();
		for (int i = layers.size() - 1; i >= 0; i--)
			if (((Layer) layers.get(i)).getMaterial() != mat)
				layers.remove(i);
		int size = data.getSize();
		ArrayList peaks = new ArrayList();
		for (int i = 1; i < size - 1; i++) {
			double y = data.getYValueAt(i).doubleValue();
			if (data.getXValueAt(i).doubleValue() > 0 && y > data.getYValueAt(i - 1).doubleValue()
					&& y >= data.getYValueAt(i + 1).doubleValue())
				peaks.add(new Integer(i));
		}
		if (layers.isEmpty() || peaks.size() < layers.size()) {
			logger.info("FFT: " + peaks.size() + " peaks for " + layers.size() + " layers");
			return false;
		}
		for (int k = 0; k < layers.size(); k++) {
			int best = k;
			for (int j = k + 1; j < peaks.size(); j++)
				if (data.getYValueAt(((Integer) peaks.get(j)).intValue()).doubleValue() > data
						.getYValueAt(((Integer) peaks.get(best)).intValue()).doubleValue())
					best = j;
			Object t = peaks.get(k);
			peaks.set(k, peaks.get(best));
			peaks.set(best, t);
			int idx = ((Integer) peaks.get(k)).intValue();
			((Layer) layers.get(k)).setThickness(data.getXValueAt(idx).doubleValue());
		}
		return true;
	}
}
