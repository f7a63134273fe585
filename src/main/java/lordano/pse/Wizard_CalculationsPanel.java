/*
 * Runs the fourth wizard page. It shows a text synopsis of the recipe held by the PseWizardCntl
 * singleton, checks the inputs, and then runs the prepared ErrorCalculation on a background
 * thread. While that thread works, a Swing timer refreshes the results table every 500 ms. When
 * run returns or throws, the thread posts calculationDone to the event thread. calculationDone
 * stops the timer and restores the buttons; only after a run that was neither stopped nor
 * incomplete does it fill the metrics and enable saving. The Stop button reaches the running
 * calculation through m_calculation.
 */
package lordano.pse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Category;

import lordano.core.Math.Variable;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.CalcResultTableCellRenderer;

/**
 * Wizard page 4: the synopsis of the recipe, the run of the calculation on the thread
 * "PSEcalc_thread" (Stop ends it after the current point), the results table filled while the
 * points are calculated and the "% within spec" metrics at the end.
 */
public class Wizard_CalculationsPanel extends JPanel
{
    static Category logger = Category.getInstance(Wizard_CalculationsPanel.class.getName());
    static final String THREAD_NAME = "PSEcalc_thread";
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private Font list_fnt = Constants.list_font;
    /**
     * The singleton that holds the recipe; every value the synopsis and the run use is read from
     * it.
     */
    private PseWizardCntl m_control = PseWizardCntl.instance();

    private JTextArea ta_synopsis;
    private JButton btn_calculate;
    private JButton btn_stop;
    private JLabel lbl_status;
    private JTable tbl_results;
    private JTable tbl_metrics;
    private MetricResultsTableModel m_metricsModel = new MetricResultsTableModel();
    /**
     * The calculation last started. It is null until the first start and is set only after every
     * check has passed, so Stop always targets the running calculation.
     */
    private PseWizardCntl.ErrorCalculation m_calculation;
    /**
     * Created in startCalculation and stopped in calculationDone, so each run has its own timer.
     */
    private Timer m_timer;

    public Wizard_CalculationsPanel()
    {
        initComponents();
        // The metrics model is registered with the controller before the first synopsis is built,
        // so the controller can fill or reset it.
        m_control.setMetricsTableModel(m_metricsModel);
        initSynopsys();
    }

    private void initComponents()
    {
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(null, "Calculation and Results", TitledBorder.CENTER,
            TitledBorder.ABOVE_TOP));
        setMinimumSize(new Dimension(600, 300));
        setPreferredSize(new Dimension(750, 400));

        ta_synopsis = new JTextArea(6, 30);
        ta_synopsis.setEditable(false);
        ta_synopsis.setFont(list_fnt);
        JScrollPane sp = new JScrollPane(ta_synopsis);
        sp.setBorder(new TitledBorder("Synopsis"));
        // The arguments are column, row, horizontal weight and vertical weight; the synopsis takes
        // column 0 and half the vertical weight of row 0.
        add(sp, gbc(0, 0, 1, 0.5));

        JPanel p_buttons = new JPanel(new GridBagLayout());
        btn_calculate = button("Calculate");
        btn_calculate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                startCalculation();
            }
        });
        btn_stop = button("Stop");
        btn_stop.setEnabled(false);
        btn_stop.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                stopCalculation();
            }
        });
        lbl_status = new JLabel(" ");
        // Fill NONE keeps the buttons at their preferred size; the two buttons and the status
        // label are stacked in rows 0 to 2 of one column.
        GridBagConstraints g = gbc(0, 0, 0, 0);
        g.fill = GridBagConstraints.NONE;
        p_buttons.add(btn_calculate, g);
        g = gbc(0, 1, 0, 0);
        g.fill = GridBagConstraints.NONE;
        p_buttons.add(btn_stop, g);
        p_buttons.add(lbl_status, gbc(0, 2, 0, 0));
        add(p_buttons, gbc(1, 0, 0, 0));

        tbl_metrics = new JTable(m_metricsModel);
        sp = new JScrollPane(tbl_metrics);
        sp.setBorder(new TitledBorder("Within Spec Metrics"));
        sp.setPreferredSize(new Dimension(300, 110));
        add(sp, gbc(2, 0, 1, 0.5));

        tbl_results = new JTable();
        sp = new JScrollPane(tbl_results);
        sp.setBorder(new TitledBorder("Results per Point"));
        // The results table spans all three columns of row 1 and has the full vertical weight, so
        // it takes most of the panel's height.
        g = gbc(0, 1, 1, 1);
        g.gridwidth = 3;
        add(sp, g);
    }

    /** The page is shown again: the recipe may have changed. */
    public void addNotify()
    {
        // super.addNotify must run first so the component is set up before the synopsis is redrawn
        // for a recipe that may have changed.
        super.addNotify();
        initSynopsys();
    }

    private JButton button(String text)
    {
        JButton b = new JButton(text);
        b.setBackground(button_clr);
        b.setFont(button_fnt);
        b.setPreferredSize(new Dimension(110, 26));
        return b;
    }

    private static GridBagConstraints gbc(int x, int y, double wx, double wy)
    {
        // Every cell fills its area in both directions, with 5-pixel insets.
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = x;
        g.gridy = y;
        g.weightx = wx;
        g.weighty = wy;
        g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(5, 5, 5, 5);
        return g;
    }

    /**
     * Shows what the calculation will use.
     */
    public void initSynopsys()
    {
        StringBuffer b = new StringBuffer();
        // The filmstack line is written only when a filmstack is loaded; the other lines are
        // always written.
        if (m_control.getFilmstack() != null)
            b.append("Filmstack: ").append(m_control.getFilmstack().getName()).append('\n');
        b.append("Spectra: ");
        for (Iterator it = m_control.getDefinition().getNamesSet().iterator(); it.hasNext();)
            b.append(it.next()).append(it.hasNext() ? ", " : "");
        b.append('\n');
        ResultsConditions cond = m_control.getResultConditions();
        Variable[] vars = cond.getVariables();
        for (int i = 0; i < vars.length; i++)
            b.append("Variable: ").append(vars[i].getName()).append(" ")
                .append(vars[i].getMinSignValue()).append(" - ").append(vars[i].getMaxSignValue())
                .append(", ").append(vars[i].numPoints).append(" points\n");
        for (Iterator it = cond.getCalcParamNames().iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            b.append("Spec: ").append(name).append(" <= ").append(cond.getConstraintValue(name))
                .append(cond.isAbsolute() ? "\n" : " %\n");
        }
        CalcConditions calc = m_control.getCalcConditions();
        // The estimate type is stored as 10, 20, ..., so dividing by 10 and subtracting 1 gives
        // the label index (20 gives 1). The confidence index is clamped to the last label, so an
        // index past the end shows the last label.
        b.append("Trials: ").append(calc.getTrials()).append(", Noise: ")
            .append(CalcConditions.Label[calc.getRandomType()]).append(", Estimate: ")
            .append(CalcConditions.EstTypeLabel[calc.getEstimateType() / 10 - 1]).append(", ")
            .append(Constants.Chi_CL_Label[Math.min(calc.getConfidenceIndex(),
                Constants.Chi_CL_Label.length - 1)]);
        ta_synopsis.setText(b.toString());
        ta_synopsis.setCaretPosition(0);
    }

    private void startCalculation()
    {
        // The synopsis is refreshed first so it shows exactly what is about to be checked and run.
        initSynopsys();
        StringBuffer msg = new StringBuffer();
        // validateBeforeCalculation writes its reasons into msg, which is shown as the second line
        // of the error popup.
        if (!m_control.validateBeforeCalculation(msg))
        {
            Handler.instance().popMessage(new String[] { "Calculation cannot start",
                msg.toString() }, "Incomplete Data", "error");
            return;
        }
        // the results are columns of the specified parameters, fitted as the calculated ones
        java.util.List specNames =
            new java.util.ArrayList(m_control.getResultConditions().getCalcParamNames());
        // List.equals compares the names in order, so the same names in another order also count
        // as a mismatch.
        if (!specNames.equals(m_control.getFilmstack().getCalcNames()))
        {
            Handler.instance().popMessage(new String[] {
                "The specified parameters " + specNames,
                "Differ from the calculated parameters " + m_control.getFilmstack().getCalcNames(),
                "Please set the specs again (previous page)" }, "Specs do not match", "error");
            return;
        }
        m_control.clearResults();
        final PseWizardCntl.ErrorCalculation calc;
        try
        {
            // A RuntimeException from preparation is logged and shown; String.valueOf turns a null
            // message into the text "null" rather than failing.
            calc = m_control.prepareCalculations();
        }
        catch (RuntimeException e)
        {
            logger.error("Problem preparing the calculation", e);
            Handler.instance().popMessage(new String[] { "Calculation cannot start",
                String.valueOf(e.getMessage()) }, "Calculation Problem", "error");
            return;
        }
        // A null result means every n,k variable has a matching wavelength; otherwise each element
        // is a String array of the variable and its wavelength.
        Collection missed = calc.getCalculationCntl().checkOCMatch();
        if (missed != null)
        {
            // The array size is the number of rows plus 2: a heading, one line per row and a
            // closing line. After the loop, i equals missed.size() + 1, the last slot.
            String[] msgs = new String[missed.size() + 2];
            msgs[0] = "Some n,k variables have no matching wavelength in the spectra:";
            int i = 1;
            for (Iterator it = missed.iterator(); it.hasNext(); i++)
            {
                String[] row = (String[]) it.next();
                msgs[i] = row[0] + " at " + row[1];
            }
            msgs[i] = "Please add these wavelengths to the spectra";
            Handler.instance().popMessage(msgs, "Wavelength Mismatch", "error");
            return;
        }
        m_calculation = calc;
        final CalcResultTableModel results = new CalcResultTableModel(calc.getResults());
        tbl_results.setModel(results);
        tbl_results.setDefaultRenderer(Object.class, new CalcResultTableCellRenderer());
        // The controller gets the same results model the table shows.
        m_control.setResultsTableModel(results);
        m_metricsModel.reset();
        // Saving stays disabled until a run finishes completely.
        m_control.enableSave(false);
        btn_calculate.setEnabled(false);
        btn_stop.setEnabled(true);
        lbl_status.setText("Calculating...");

        m_timer = new Timer(500, new ActionListener()
        {
            // The row count seen at the last tick; it persists between ticks of this timer.
            private int rows = 0;

            public void actionPerformed(ActionEvent e)
            {
                // rows appear while the data are generated, then their values get calculated
                if (results.getRowCount() != rows)
                {
                    rows = results.getRowCount();
                    results.fireTableDataChanged();
                }
                else if (rows > 0)
                    results.currentUpdate();
            }
        });
        m_timer.start();
        // calc.run runs off the event dispatch thread so the window stays responsive and Stop can
        // still be pressed.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    calc.run();
                }
                catch (RuntimeException e)
                {
                    // The failure is only logged; the code below still posts calculationDone, so
                    // the buttons are restored.
                    logger.error("PSE calculation failed", e);
                }
                // The Swing components may only be touched on the event dispatch thread, so the
                // end of the run is handed over with invokeLater.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        calculationDone(calc, results);
                    }
                });
            }
        }, THREAD_NAME);
        t.start();
    }

    private void calculationDone(PseWizardCntl.ErrorCalculation calc, CalcResultTableModel results)
    {
        // The timer is stopped before the final refresh so no later tick redraws the table.
        m_timer.stop();
        results.fireTableDataChanged();
        btn_calculate.setEnabled(true);
        btn_stop.setEnabled(false);
        // "Stopped" is shown for a stopped run, an empty table or an incomplete calculation;
        // metrics and saving are set only when none of these applies.
        if (calc.getCalculationCntl().isStopped() || results.getRowCount() == 0
            || !results.isCalcCompleted())
        {
            lbl_status.setText("Stopped");
            return;
        }
        m_metricsModel.setMetrics(calc);
        lbl_status.setText(calc.getTotalNumPoints() + " points");
        m_control.enableSave(true);
    }

    private void stopCalculation()
    {
        // Before the first run m_calculation is null and nothing is asked to stop. The Calculate
        // button comes back only in calculationDone, after the thread has ended.
        if (m_calculation != null)
            m_calculation.stopCalculation();
        btn_stop.setEnabled(false);
    }
}
