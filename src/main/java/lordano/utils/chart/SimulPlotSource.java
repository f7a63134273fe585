package lordano.utils.chart;

import java.util.List;

/**
 * Chart source of one kind of simulated spectrum (e.g. "Psi") against wavelength or angle, one
 * series per fixed condition, all sharing row 0 of X values like ElliPlotSource.
 */
public class SimulPlotSource extends ElliPlotSource {

	/**
	 * @param label the ElliPt label of the points to show
	 * @param variable "Wavelength" or "Angle"
	 * @param simulated ElliPt points of the simulation
	 */
	public SimulPlotSource(String label, String variable, List simulated) {
		super(label, variable, new List[] { simulated }, new String[] { "Simulated" });
	}
}
