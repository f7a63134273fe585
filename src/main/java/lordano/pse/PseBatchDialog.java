/*
 * A dialog lists the recipes of the PseWizardCntl's recipe file and runs the chosen ones on a
 * background thread against the controller's current filmstack. For each recipe, runRecipes clears
 * the controller and loads the full recipe. It then marks the recipe's specified parameters for
 * calculation, validates, calculates, builds the results and metrics table models, saves the batch
 * result and appends the metrics through one shared BatchMetricsWriter. The volatile m_running
 * flag is set before the thread starts and cleared in the thread's finally block. While it is set,
 * close refuses to dispose the dialog and the Run button stays disabled. When the loop ends, the
 * filmstack's calculate flags are put back as they were before the batch.
 */
package lordano.pse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.parse.FileReadException;

/**
 * Runs several PSE recipes of the recipe file, one after the other, on the filmstack of the
 * PseWizardCntl. Each recipe's results go to simulation/batch/&lt;recipe&gt;.csv and its metrics
 * to the batch metrics file.
 */
public class PseBatchDialog extends JDialog
{
    static Category logger = Category.getInstance(PseBatchDialog.class.getName());
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private Font list_fnt = Constants.list_font;
    private PseWizardCntl m_control = PseWizardCntl.instance();

    private JList lst_recipes;
    private JTextArea ta_log;
    private JButton btn_run;
    private JButton btn_load;
    private JButton btn_close;
    /**
     * Written by the batch thread and read on the event thread in close, so it is volatile.
     */
    private volatile boolean m_running = false;

    public PseBatchDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
        loadNames();
    }

    private void initComponents()
    {
        setTitle("Performance Spec Estimator Batch");
        JPanel p_main = new JPanel(new GridBagLayout());
        lst_recipes = new JList();
        lst_recipes.setFont(list_fnt);
        JScrollPane sp = new JScrollPane(lst_recipes);
        sp.setBorder(new TitledBorder("Recipes"));
        sp.setPreferredSize(new Dimension(220, 260));
        GridBagConstraints g = new GridBagConstraints();
        g.fill = GridBagConstraints.BOTH;
        g.weighty = 1.0;
        g.insets = new Insets(5, 5, 5, 5);
        p_main.add(sp, g);
        ta_log = new JTextArea(14, 40);
        ta_log.setEditable(false);
        sp = new JScrollPane(ta_log);
        sp.setBorder(new TitledBorder("Progress"));
        g.gridx = 1;
        g.weightx = 1.0;
        p_main.add(sp, g);

        JPanel p_buttons = new JPanel(new FlowLayout());
        btn_load = button("LoadXML");
        btn_run = button("Run");
        btn_close = button("Close");
        p_buttons.add(btn_load);
        p_buttons.add(btn_run);
        p_buttons.add(btn_close);
        ActionListener l = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // One listener serves all three buttons and dispatches on the event source; any
                // source that is not Run or LoadXML is handled as Close.
                if (e.getSource() == btn_run)
                    runBatch();
                else if (e.getSource() == btn_load)
                    loadXmlFile();
                else
                    close();
            }
        };
        btn_load.addActionListener(l);
        btn_run.addActionListener(l);
        btn_close.addActionListener(l);
        getContentPane().add(p_main, BorderLayout.CENTER);
        getContentPane().add(p_buttons, BorderLayout.SOUTH);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                close();
            }
        });
        pack();
    }

    private JButton button(String text)
    {
        JButton b = new JButton(text);
        b.setBackground(button_clr);
        b.setFont(button_fnt);
        return b;
    }

    private void loadNames()
    {
        try
        {
            // Names come from PseProperties.getNames, so a recipe with a filmstack attribute
            // appears as "name_filmstack". On any exception the list keeps its previous contents.
            lst_recipes.setListData(m_control.getProperties().getNames(PseProperties.RECIPE_NAMES));
        }
        catch (Exception e)
        {
            logger.error("Problem reading recipe_names in pse.xml", e);
        }
    }

    private void loadXmlFile()
    {
        // The file chooser starts in the init folder under the working directory. The list is
        // reloaded only when the chosen file exists and loadProperties reports a root element.
        String path = System.getProperty("user.dir") + File.separator + "init" + File.separator;
        File file = Handler.instance().getFile(path, "Pse XML file ", "xml");
        if (file != null && m_control.getProperties().loadProperties(file.getPath()))
            loadNames();
    }

    private void close()
    {
        // While a batch is running, close only shows a warning and leaves the dialog open.
        if (m_running)
        {
            Handler.instance().popMessage(new String[] { "The batch is running",
                "Please wait until it ends" }, "Batch in progress", "warning");
            return;
        }
        setVisible(false);
        dispose();
    }

    private void log(final String text)
    {
        // log is called from the batch thread, so the text area is appended through invokeLater,
        // while the logger line is written at once.
        logger.info(text);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                ta_log.append(text + "\n");
            }
        });
    }

    private void runBatch()
    {
        Object[] selected = lst_recipes.getSelectedValues();
        if (selected.length == 0)
        {
            Handler.instance().popMessage(new String[] { "Please select the recipes to run" },
                "NO Recipes selected", "error");
            return;
        }
        if (m_control.getFilmstack() == null)
        {
            Handler.instance().popMessage(new String[] { "There is NO current filmstack" },
                "NO Filmstack", "error");
            return;
        }
        final String[] names = new String[selected.length];
        for (int i = 0; i < names.length; i++)
        {
            String s = (String) selected[i];
            // The recipe name is the part before the first underscore, e.g. "Oxide_W1" gives
            // "Oxide", which is the recipe element's name attribute. A name without an underscore
            // is used whole.
            names[i] = s.indexOf("_") != -1 ? s.substring(0, s.indexOf("_")) : s;
        }
        // The flag and the button are set on the event thread before the worker starts, so a
        // second click on Run cannot start another batch.
        m_running = true;
        btn_run.setEnabled(false);
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    runRecipes(names);
                }
                finally
                {
                    // Runs even if runRecipes throws. The button is re-enabled on the event
                    // thread.
                    m_running = false;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            btn_run.setEnabled(true);
                        }
                    });
                }
            }
        }, "PSEbatch_thread").start();
    }

    /**
     * Runs the recipes and writes their files.
     * @return the number of recipes whose results were written
     */
    int runRecipes(String[] names)
    {
        // The filmstack's calculation parameters before the batch are kept so the finally block
        // can restore the flags with setCalcFlags.
        FilmStack flm = m_control.getFilmstack();
        ArrayList calcBefore = flm.getCalcParameters();
        // the writer makes only the last folder level
        new File(System.getProperty("user.dir"), "simulation" + File.separator + "batch").mkdirs();
        // One writer serves the whole batch, so the metrics of every recipe go to the same file.
        // It is closed in the finally block.
        BatchMetricsWriter metricsWriter = new BatchMetricsWriter();
        int done = 0;
        try
        {
            for (int i = 0; i < names.length; i++)
            {
                log("Recipe " + names[i] + ": started");
                // The loaders in PseProperties add spectra, variables and calc parameters to what
                // the controller already holds, so the controller is cleared first to keep the
                // previous recipe's data out.
                m_control.clearAll();
                // The || short-circuits, so the parameter flags are set only when the recipe was
                // found and loaded. A recipe failing either check is logged and skipped and is not
                // counted.
                if (m_control.getProperties().getRecipeObject(names[i],
                    PseProperties.FULL_RECIPE) == null || !setCalcParameters(flm))
                {
                    log("Recipe " + names[i] + ": cannot be used with this filmstack");
                    continue;
                }
                StringBuffer msg = new StringBuffer();
                if (!m_control.validateBeforeCalculation(msg))
                {
                    log("Recipe " + names[i] + ": " + msg);
                    continue;
                }
                // The results and metrics are read from the object returned here, after
                // calculateErrors has run.
                PseWizardCntl.ErrorCalculation calc = m_control.prepareCalculations();
                m_control.calculateErrors();
                CalcResultTableModel results = new CalcResultTableModel(calc.getResults());
                MetricResultsTableModel metrics = new MetricResultsTableModel();
                metrics.setMetrics(calc);
                m_control.setResultsTableModel(results);
                m_control.setMetricsTableModel(metrics);
                // When the result file is not written, the recipe is skipped with no log line
                // here, and its metrics are not appended.
                if (!m_control.saveBatchResult(names[i]))
                    continue;
                try
                {
                    metricsWriter.appendToFile(names[i], metrics);
                }
                catch (FileReadException e)
                {
                    log("Recipe " + names[i] + ": " + e.getMsg());
                    continue;
                }
                // done counts only recipes whose results and metrics were both written, and this
                // count is what runRecipes returns.
                done++;
                log("Recipe " + names[i] + ": " + calc.getTotalNumPoints() + " points, "
                    + metrics.getValueAt(0, 1) + " % within spec");
            }
        }
        finally
        {
            metricsWriter.closeFile();
            // Each parameter is marked again exactly when it was in calcBefore. This undoes
            // setCalcParameters whether the loop finished or threw.
            setCalcFlags(flm, calcBefore);
        }
        log("Batch finished: " + done + " of " + names.length + " recipes");
        return done;
    }

    /**
     * Marks the recipe's specified parameters, and only them, for calculation.
     * @return false if one is not in the filmstack
     */
    private boolean setCalcParameters(FilmStack flm)
    {
        // Each spec name is looked up in the filmstack. The first name that is missing returns
        // false before any flag is changed.
        ArrayList list = new ArrayList();
        for (Iterator it = m_control.getResultConditions().getCalcParamNames().iterator();
             it.hasNext();)
        {
            Parameter p = flm.getParameterByName((String) it.next(), true);
            if (p == null)
                return false;
            list.add(p);
        }
        // The flags are already set when the order check runs. For example, specs [T1, T2] against
        // a filmstack order [T2, T1] give false, and the recipe is skipped with its flags left
        // until the final restore.
        setCalcFlags(flm, list);
        // result columns follow the specs, the fit follows the filmstack: same order needed
        return new ArrayList(m_control.getResultConditions().getCalcParamNames())
            .equals(flm.getCalcNames());
    }

    private static void setCalcFlags(FilmStack flm, ArrayList calc)
    {
        for (java.util.Enumeration en = flm.parameters(); en.hasMoreElements();)
        {
            Parameter p = (Parameter) en.nextElement();
            // The result depends on Parameter.equals through contains. Parameters not in the list
            // are cleared, so only the listed ones stay marked.
            p.setCalculate(calc.contains(p));
        }
    }
}
