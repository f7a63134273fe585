/*
 * Builds spectra from the rows that readLog collects. parseMesFile groups the rows by ROI,
 * createMeasurement turns each ROI into one ElliSpectrum[] measurement, and createSpectrum builds
 * each spectrum from a list of rows. A ROI whose rows share one wavelength becomes a single
 * spectrum versus angle; otherwise its rows are split by angle of incidence, giving one spectrum
 * versus wavelength per angle. The log's wavelength unit, and its date and comment when present,
 * go into every spectrum.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Variable angle spectroscopic reading of the Nanofilm log: each ROI is one measurement; within
 * it the rows of one angle of incidence make one Delta/Psi spectrum versus wavelength, and a ROI
 * measured at a single wavelength makes one spectrum versus angle.
 */
public class NanoFilmMesLogVaseParser extends NanoFilmMesLogParser
{
    public NanoFilmMesLogVaseParser(String content)
    {
        super(content);
    }

    public Vector parseMesFile() throws FileParsingException
    {
        // readLog throws FileParsingException when the log has no header or no rows, so the
        // grouping below never sees an empty list.
        readLog();
        // rows grouped by ROI, in order of first appearance
        Map rois = new LinkedHashMap();
        for (Iterator i = rows.iterator(); i.hasNext(); )
        {
            double[] row = (double[]) i.next();
            // ROI values are rounded to the nearest integer to form the key; without an ROI column
            // every row holds 0, so the whole log becomes one measurement named Nanofilm_ROI0.
            Long key = new Long(Math.round(row[2]));
            List l = (List) rois.get(key);
            if (l == null)
            {
                l = new ArrayList();
                rois.put(key, l);
            }
            l.add(row);
        }
        Vector result = new Vector(rois.size());
        for (Iterator i = rois.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry e = (Map.Entry) i.next();
            result.add(createMeasurement((List) e.getValue(), "Nanofilm_ROI" + e.getKey()));
        }
        return result;
    }

    private ElliSpectrum[] createMeasurement(List roiRows, String id)
    {
        boolean oneWavelength = true;
        double wl0 = ((double[]) roiRows.get(0))[0];
        for (Iterator i = roiRows.iterator(); i.hasNext(); )
            if (Math.abs(((double[]) i.next())[0] - wl0) > 1e-6)
                oneWavelength = false;
        // A single row counts as one wavelength but is not treated as an angle scan; it falls
        // through and becomes a one-point wavelength spectrum.
        if (oneWavelength && roiRows.size() > 1)
            return new ElliSpectrum[] {createSpectrum(roiRows, id, true)};

        // one spectrum per angle of incidence
        Map angles = new LinkedHashMap();
        for (Iterator i = roiRows.iterator(); i.hasNext(); )
        {
            double[] row = (double[]) i.next();
            // Angles are keyed in hundredths of a degree, so 64.996 and 65.004 both give 6500 and
            // share a spectrum, while 65.006 gives 6501.
            Long key = new Long(Math.round(row[1] * 100.0));
            List l = (List) angles.get(key);
            if (l == null)
            {
                l = new ArrayList();
                angles.put(key, l);
            }
            l.add(row);
        }
        ElliSpectrum[] spectra = new ElliSpectrum[angles.size()];
        int n = 0;
        for (Iterator i = angles.values().iterator(); i.hasNext(); )
            spectra[n++] = createSpectrum((List) i.next(), id, false);
        return spectra;
    }

    private ElliSpectrum createSpectrum(List points, String id, boolean byAngle)
    {
        ElliSpectrum spec = new ElliSpectrum(points.size());
        double[] first = (double[]) points.get(0);
        for (Iterator i = points.iterator(); i.hasNext(); )
        {
            double[] row = (double[]) i.next();
            ElliVariable ev = new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEGREE, row[3])),
                                               new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEGREE, row[4])));
            if (byAngle)
                spec.addPoint(new Angle(Angle.DEGREE, row[1]), ev);
            else
                spec.addPoint(new Wavelength(wavelengthUnit, row[0]), ev);
        }
        if (byAngle)
        {
            // MeasExportFileWriter checks this type, ignoring case, to decide whether the point or
            // the fixed value is the angle.
            spec.m_type = "Angle";
            spec.setFixedVarType("Wavelength");
            spec.setFixedVarValue(new Wavelength(wavelengthUnit, first[0]));
        }
        else
        {
            spec.m_type = "Wavelength";
            spec.setFixedVarType("Angle");
            // The fixed angle comes from the first row of the group; other rows in the same group
            // may differ from it by up to 0.005 deg because of the key rounding.
            spec.setFixedVarValue(new Angle(Angle.DEGREE, first[1]));
        }
        Vector selectedParams = new Vector(2);
        // Delta and Psi are the only values each point carries, so they are the only selected
        // parameters.
        selectedParams.add(ElliDerivConstants.DELTA_LBL);
        selectedParams.add(ElliDerivConstants.PSI_LBL);
        spec.setSelectParam(selectedParams);
        spec.setValueType(ElliSpectrum.ELLIPSOMETRY);
        spec.setID(id);
        if (date != null)
            spec.getAttributes().setValue(date, ElliSpectrum.SpecAttribution.DATE);
        if (comment != null)
            spec.getAttributes().setValue(comment, ElliSpectrum.SpecAttribution.COMMENT);
        return spec;
    }
}
