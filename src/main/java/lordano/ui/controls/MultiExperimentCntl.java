package lordano.ui.controls;

import java.util.ArrayList;
import java.util.List;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.MultiFitFunc;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.MarquardtZeroMatrixException;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.table.BatchTableModel;

import org.apache.log4j.Category;

/**
 * Multi-sample fit: the checked rows of the match table pair a measurement with a filmstack, and
 * all pairs are fitted at once by MultiFitFunc. Parameters that filmstacks share through linked
 * layers or materials are fitted once. The filmstacks are fitted in place.
 */
public class MultiExperimentCntl {
    private static Category logger = Category.getInstance("lordano.ui.controls.MultiExperimentCntl");
    private static final int USE_COLUMN = 1;
    private static final int MEAS_COLUMN = 2;
    private static final int FLM_COLUMN = 3;

    private List m_mesData = new ArrayList();
    private List m_filmstacks = new ArrayList();
    private List m_bestFit = new ArrayList();
    private MarqControl m_control = new MarqControl();

    /**
     * Takes the checked rows that hold both a measurement and a filmstack.
     * @return false, after a message, when no such row exists
     */
    public boolean setData(BatchTableModel model) {
        m_mesData.clear();
        m_filmstacks.clear();
        m_bestFit.clear();
        for (int row = 0; row < model.getRowCount(); row++) {
            Object use = model.getValueAt(row, USE_COLUMN);
            Object mes = model.getElementAt(row, MEAS_COLUMN);
            Object flm = model.getElementAt(row, FLM_COLUMN);
            if (Boolean.TRUE.equals(use) && mes instanceof SpectrumWrapper && flm instanceof FilmStack) {
                m_mesData.add(((SpectrumWrapper) mes).getSpec());
                m_filmstacks.add(flm);
            }
        }
        if (m_filmstacks.isEmpty()) {
            Handler.instance().popMessage(new String[]{"No checked row holds both a measurement and a filmstack",
                    "Please match the data and try again"}, "No data", "warning");
            return false;
        }
        return true;
    }

    /**
     * Runs the global fit.
     * @return the Marquardt of the fit
     */
    public Marquardt calculate() throws LordaNoException {
        int size = m_filmstacks.size();
        FilmStack[] stacks = new FilmStack[size];
        List[] points = new List[size];
        boolean calc = false;
        for (int i = 0; i < size; i++) {
            stacks[i] = (FilmStack) m_filmstacks.get(i);
            points[i] = ElliSpectrum.convertSpecToData((ElliSpectrum[]) m_mesData.get(i));
            calc |= stacks[i].hasCalcParameters();
        }
        if (!calc) {
            throw new LordaNoException("No parameters are selected for calculation",
                    "Multi-sample calculation", "Select calculated parameters in the filmstacks");
        }
        MultiFitFunc fitFunc = new MultiFitFunc(stacks, points);
        Marquardt marq = new Marquardt();
        marq.setMarqCtrl(m_control);
        try {
            marq.fitTo(fitFunc);
        } catch (MarquardtZeroMatrixException e) {
            throw new LordaNoException(e.getInfo(), "Problem during calculation",
                    "Try to reduce the number of calculated parameters");
        }
        // the best fit points come stack after stack
        List all = fitFunc.getBestFit();
        m_bestFit.clear();
        int start = 0;
        for (int i = 0; i < size; i++) {
            m_bestFit.add(new ArrayList(all.subList(start, start + points[i].size())));
            start += points[i].size();
        }
        logger.debug("Multi-sample fit chi sq " + marq.chiSq());
        return marq;
    }

    /** @return the measurements (ElliSpectrum[]) of the fit, in row order */
    public List getMesData() {
        return m_mesData;
    }

    /** @return the best-fit points (a List per measurement) */
    public List getBestFit() {
        return m_bestFit;
    }

    public FilmStack getFilmstack(int index) {
        return (FilmStack) m_filmstacks.get(index);
    }
}
