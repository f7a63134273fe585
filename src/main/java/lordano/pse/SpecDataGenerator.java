/*
 * Simulates one noise-free data set from the film stack in its current state. nominal records the
 * calculated parameters at the time of the call, so the stack must be set up beforehand. For each
 * spectrum set, the stack is evaluated once per point and gives one SyntheticPoint per requested
 * format. The points are then added to the SpecData grouped by format, each with its error and
 * weight from the matching Repeatability and with the set's distribution.
 */
package lordano.pse;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;

/**
 * Simulates the noise-free spectra of a SpecDefinition from the film stack as it is now.
 */
public class SpecDataGenerator
{
    private static Category log = Category.getInstance(SpecDataGenerator.class);
    /**
     * The stack is kept, not copied, and is read at each generateDataSet call.
     */
    private FilmStack m_filmStack;

    public SpecDataGenerator(FilmStack filmStack)
    {
        m_filmStack = filmStack;
    }

    public SpecData generateDataSet(SpecDefinition definition)
    {
        ArrayList calc = m_filmStack.getCalcParameters();
        double[] nominal = new double[calc.size()];
        // nominal keeps the order of getCalcParameters.
        for (int j = 0; j < nominal.length; j++)
            nominal[j] = ((Parameter) calc.get(j)).getValue();
        SpecData data = new SpecData(nominal);
        // One Results object is reused by every evaluate call, so its values are read out before
        // the next evaluation overwrites them.
        FilmStack.Results res = new FilmStack.Results();

        for (Iterator it = definition.getNamesSet().iterator(); it.hasNext();)
        {
            SpecDefinition.SpecSet set = definition.getSpecSet((String) it.next());
            int[] formats = set.getFormats();
            Repeatability[] rep = set.getRepeatability();
            int n = set.getVariable().numPoints;
            // simulate every point once, then add the points quantity by quantity, so a noise
            // drawn in sequence (mixed, correlated) runs along the spectrum of each quantity
            SyntheticPoint[][] pts = new SyntheticPoint[formats.length][n];
            for (int i = 0; i < n; i++)
            {
                Wavelength w = set.getWavelength(i);
                Angle a = set.getAngle(i);
                // A single evaluation per point serves all formats of that point.
                m_filmStack.evaluate(res, w, a);
                for (int k = 0; k < formats.length; k++)
                {
                    int f = formats[k];
                    // Formats below T_TOT are built from the reflection coefficients, all others
                    // from the transmission coefficients.
                    ElliPt pt = f < ElliPt.T_TOT
                        ? new ElliPt(res.getrp(), res.getrs(), f, a, w)
                        : new ElliPt(res.gettp(), res.getts(), f, a, w);
                    pts[k][i] = new SyntheticPoint(pt.getValue(), f, a, w);
                }
            }
            for (int k = 0; k < formats.length; k++)
            {
                for (int i = 0; i < n; i++)
                {
                    double error = 0;
                    // a quantity without repeatability gets no noise
                    if (rep != null && k < rep.length && rep[k] != null)
                    {
                        // The error depends on the noise-free simulated value at point i.
                        error = rep[k].getError(i, pts[k][i].getValue());
                        pts[k][i].setWeight(rep[k].getWeight(i));
                    }
                    // A quantity without a repeatability is added with error 0 and the default
                    // weight; every point of a set gets that set's distribution.
                    data.addPoint(pts[k][i], error, set.getDistribution());
                }
            }
        }
        log.debug("Generated " + data.size() + " points");
        return data;
    }
}
