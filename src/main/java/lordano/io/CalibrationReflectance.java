/*
 * Supplies the reference of a reflectance calibration. For the wavelengths
 * Calibrator.setCalibration kept, getReferenceFractions evaluates the reflectance of the check
 * sample from getReferenceFilmstack at the recipe's angle. The base class stores the points in
 * calibration_R.ser.
 */
package lordano.io;

import org.jdom.Document;
import org.jdom.Element;

import VisualNumerics.math.Complex;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.utils.UtilsLeo;

/**
 * Reflectance calibration on a check sample: the filmstack named in the recipe,
 * or bare silicon when the recipe has none. Its reflectance at the recipe's
 * angle is the reference.
 */
public class CalibrationReflectance extends Calibrator {

    public CalibrationReflectance(boolean loadStored) {
        super(loadStored);
    }

    protected String getFileName() {
        return "calibration_R.ser";
    }

    /**
     * @return the check sample: the recipe's filmstack, else Si.mat under Void.mat, else null
     */
    protected FilmStack getReferenceFilmstack(Document recipe) {
        FilmStack flm = null;
        Element root = recipe.getRootElement();
        Element attributes = root.getChild("attributes");
        // no_filmstack counts only when its text is "true" in any case; a missing attributes
        // element or text leaves the recipe filmstack in use.
        boolean noFlm = attributes != null
            && Boolean.valueOf(attributes.getChildTextTrim("no_filmstack")).booleanValue();
        if (!noFlm && root.getChild("filmstack") != null) {
            String name = root.getChild("filmstack").getChildTextTrim("name");
            if (name != null && name.length() > 0) {
                flm = (FilmStack) DbManager.instance().getItem("Filmstack", name);
            }
        }
        // Reached when the recipe sets no_filmstack, names no filmstack, or names one the database
        // does not return; if either material is also missing, the result stays null.
        if (flm == null) {
            Material ambient = (Material) DbManager.instance().getItem("Material", "Void.mat");
            Material substrate = (Material) DbManager.instance().getItem("Material", "Si.mat");
            if (ambient != null && substrate != null) {
                flm = new FilmStack(ambient, substrate);
            }
        }
        return flm;
    }

    protected double[] getReferenceFractions(Document recipe, double[] wl) {
        FilmStack flm = getReferenceFilmstack(recipe);
        if (flm == null) {
            logger.error("No reference sample for the reflectance calibration");
            return null;
        }
        // A missing measurement or spec element makes getChild return null and this line throw;
        // setCalibration catches that and returns false.
        Element spec = recipe.getRootElement().getChild("measurement").getChild("spec");
        String param = spec.getChildTextTrim("measurement_param");
        // The angle stays 0, normal incidence, unless the fixed variable is of type Angle; its
        // value is taken in degrees.
        double angle = 0;
        Element fixed = spec.getChild("fixed_variable");
        if (fixed != null && "Angle".equals(fixed.getChildTextTrim("type"))) {
            angle = UtilsLeo.stringToDouble(fixed.getChildTextTrim("value"));
        }
        double[] result = new double[wl.length];
        FilmStack.Results res = new FilmStack.Results();
        Angle theta = new Angle(Angle.DEGREE, angle);
        for (int i = 0; i < wl.length; i++) {
            flm.evaluate(res, new Wavelength(Wavelength.NM, wl[i]), theta);
            double rp = abs2(res.getrp());
            double rs = abs2(res.getrs());
            // The measurement parameter picks the p or s reflectance; any other value, or none,
            // gets their mean, e.g. rp 0.30 and rs 0.40 give 0.35.
            if (ElliDerivConstants.RP_LBL.equalsIgnoreCase(param)) {
                result[i] = rp;
            } else if (ElliDerivConstants.RS_LBL.equalsIgnoreCase(param)) {
                result[i] = rs;
            } else {
                result[i] = 0.5 * (rp + rs);
            }
        }
        return result;
    }

    /**
     * Squared magnitude of a reflection coefficient, which is the reflectance: 0.6 + 0.3i gives
     * 0.36 + 0.09 = 0.45.
     */
    private static double abs2(Complex z) {
        return z.re * z.re + z.im * z.im;
    }
}
