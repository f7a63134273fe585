package lordano.core.Math;

import java.util.List;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.utils.Cache;

/**
 * Simulates the current film stack at the conditions of the measured points, without fitting,
 * and packs measured and simulated data for comparison.
 */
public class QuickFitSimulation {

	private ElliSpectrum[] spectra;
	private FilmStack flm;

	public QuickFitSimulation(ElliSpectrum[] spectra, FilmStack flm) {
		this.spectra = spectra;
		this.flm = flm;
	}

	public Cache.ResultsSet simulateData() {
		List points = ElliSpectrum.convertSpecToData(spectra);
		ElliFitFunc func = new ElliFitFunc(flm, points);
		double[] r = new double[func.getNumberObserved()];
		func.calcResiduals(r, null);
		double sum = 0;
		for (int i = 0; i < r.length; i++)
			sum += r[i] * r[i];
		double chiSq = r.length == 0 ? 0 : sum / r.length / func.getAverageWeight();
		Cache.ResultsSet set = new Cache.ResultsSet(spectra, func.getBestFit(), flm, null, null,
				chiSq);
		set.setParameters(func.getParameters());
		return set;
	}
}
