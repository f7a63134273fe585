/*
 * Runs the third wizard page. It shows a table of the filmstack's calculated parameters, in which
 * only the Spec column can be edited, an absolute/relative check box, and four condition combos.
 * Each combo choice is written at once into the controller's CalcConditions. initData runs at
 * construction, every time the page is added and on Refresh; it rebuilds the table and selects the
 * combos from the current conditions. Set Specs parses the whole table, rebuilds the
 * ResultsConditions and then asks the controller to update the filmstack parameters.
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
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Wizard page 3: the specifications of the calculated parameters (the allowed error, absolute
 * or in % of the value) and the calculation conditions (confidence level, noise type, trials,
 * estimate type). The four condition combos are handed to the controller, which selects them
 * when a recipe is loaded.
 */
public class Wizard_ConditionsPanel extends JPanel
{
    static Category logger = Category.getInstance(Wizard_ConditionsPanel.class.getName());
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private Font title_fnt = Constants.title_font;
    private PseWizardCntl m_control = PseWizardCntl.instance();

    /**
     * The trial counts are stored as text; conditionChanged parses the chosen text, and initData
     * selects the entry by the text of the current count.
     */
    static final String[] TRIALS = { "1", "5", "10", "20", "50", "100", "200", "500", "1000" };

    private DefaultTableModel m_specModel;
    private JTable tbl_specs;
    private JCheckBox chk_absolute;
    /**
     * Index 0 is the confidence level, 1 the noise type, 2 the trials and 3 the estimate type;
     * conditionChanged and initData both rely on this order.
     */
    private DefaultComboBoxModel[] m_comboModels = new DefaultComboBoxModel[4];

    public Wizard_ConditionsPanel()
    {
        initComponents();
        initData();
    }

    private void initComponents()
    {
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(null, "Specifications and Calculation Conditions",
            TitledBorder.CENTER, TitledBorder.ABOVE_TOP));
        setMinimumSize(new Dimension(600, 300));
        setPreferredSize(new Dimension(750, 400));

        JPanel p_specs = new JPanel(new GridBagLayout());
        p_specs.setBorder(new TitledBorder("Calculated Parameters Specs"));
        m_specModel = new DefaultTableModel(new String[] { "Parameter", "Value", "Spec" }, 0)
        {
            public boolean isCellEditable(int row, int col)
            {
                // Only column 2, Spec, is editable; the parameter name and its value are
                // read-only.
                return col == 2;
            }
        };
        tbl_specs = new JTable(m_specModel);
        JScrollPane sp = new JScrollPane(tbl_specs);
        sp.setPreferredSize(new Dimension(420, 150));
        GridBagConstraints g = gbc(0, 0);
        g.gridwidth = 3;
        g.fill = GridBagConstraints.BOTH;
        g.weightx = 1.0;
        g.weighty = 1.0;
        p_specs.add(sp, g);
        chk_absolute = new JCheckBox("Absolute specs (otherwise % of value)");
        chk_absolute.setFont(title_fnt);
        p_specs.add(chk_absolute, gbc(0, 1));
        JButton btn_refresh = button("Refresh");
        btn_refresh.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                initData();
            }
        });
        p_specs.add(btn_refresh, gbc(1, 1));
        JButton btn_set = button("Set Specs");
        btn_set.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setSpecs();
            }
        });
        p_specs.add(btn_set, gbc(2, 1));
        g = gbc(0, 0);
        g.fill = GridBagConstraints.BOTH;
        g.weightx = 1.0;
        g.weighty = 1.0;
        add(p_specs, g);

        JPanel p_cond = new JPanel(new GridBagLayout());
        p_cond.setBorder(new TitledBorder("Calculation Conditions"));
        // items and labels are parallel arrays: combo i shows items[i] below labels[i], in column
        // i.
        String[][] items = { Constants.Chi_CL_Label, CalcConditions.Label, TRIALS,
            CalcConditions.EstTypeLabel };
        String[] labels = { "Confidence Level", "Noise Type", "Trials", "Estimate Type" };
        for (int i = 0; i < 4; i++)
        {
            final int index = i;
            m_comboModels[i] = new DefaultComboBoxModel(items[i]);
            JComboBox cb = new JComboBox(m_comboModels[i]);
            // Each listener captures its own index, so conditionChanged knows which condition the
            // combo sets.
            cb.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    conditionChanged(index, (JComboBox) e.getSource());
                }
            });
            JLabel l = new JLabel(labels[i]);
            l.setFont(title_fnt);
            p_cond.add(l, gbc(i, 0));
            p_cond.add(cb, gbc(i, 1));
        }
        m_control.setComboModels(m_comboModels);
        g = gbc(0, 1);
        g.fill = GridBagConstraints.HORIZONTAL;
        add(p_cond, g);
    }

    /** The page is shown again: list the filmstack's calculated parameters anew. */
    public void addNotify()
    {
        super.addNotify();
        // The filmstack or its calculated parameters may have changed on an earlier page, so the
        // table is rebuilt each time the page is shown.
        initData();
    }

    private JButton button(String text)
    {
        JButton b = new JButton(text);
        b.setBackground(button_clr);
        b.setFont(button_fnt);
        b.setPreferredSize(new Dimension(110, 26));
        return b;
    }

    private static GridBagConstraints gbc(int x, int y)
    {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = x;
        g.gridy = y;
        g.insets = new Insets(5, 10, 5, 10);
        g.anchor = GridBagConstraints.WEST;
        return g;
    }

    /**
     * Lists the calculated parameters of the filmstack with their specs (the existing spec, or
     * empty) and shows the current conditions.
     */
    public void initData()
    {
        // All rows are removed first so repeated calls do not duplicate parameters.
        m_specModel.setRowCount(0);
        ResultsConditions cond = m_control.getResultConditions();
        FilmStack flm = m_control.getFilmstack();
        if (flm != null)
        {
            ArrayList calc = flm.getCalcParameters();
            for (int i = 0; i < calc.size(); i++)
            {
                Parameter p = (Parameter) calc.get(i);
                // An infinite constraint value is shown as an empty Spec cell; any other value is
                // shown as a number.
                double c = cond.getConstraintValue(p.getName());
                m_specModel.addRow(new Object[] { p.getName(),
                    UtilsLeo.trimDoubleToString(p.getValue(), p.getSignDigit()),
                    Double.isInfinite(c) ? "" : String.valueOf(c) });
            }
        }
        chk_absolute.setSelected(cond.isAbsolute());
        CalcConditions calcCond = m_control.getCalcConditions();
        // The stored confidence index is clamped to the last item, so an index beyond the list
        // selects the last label.
        m_comboModels[0].setSelectedItem(m_comboModels[0].getElementAt(
            Math.min(calcCond.getConfidenceIndex(), m_comboModels[0].getSize() - 1)));
        m_comboModels[1].setSelectedItem(m_comboModels[1].getElementAt(calcCond.getRandomType()));
        // The trials combo is matched by text, for example 50 selects "50".
        m_comboModels[2].setSelectedItem(String.valueOf(calcCond.getTrials()));
        // Estimate types 10, 20, 30 map to items 0, 1, 2 through dividing by 10 and subtracting 1.
        m_comboModels[3].setSelectedItem(
            m_comboModels[3].getElementAt(calcCond.getEstimateType() / 10 - 1));
    }

    private void conditionChanged(int index, JComboBox cb)
    {
        CalcConditions calcCond = m_control.getCalcConditions();
        int sel = cb.getSelectedIndex();
        // An index of -1 means nothing is selected; that event changes no condition.
        if (sel < 0)
            return;
        switch (index)
        {
            case 0:
                calcCond.setConfidenceIndex(sel);
                break;
            case 1:
                calcCond.setRandom(sel);
                break;
            case 2:
                // The combo item is the text of one of TRIALS, so it parses directly to the trial
                // count.
                calcCond.setTrials(Integer.parseInt((String) cb.getSelectedItem()));
                break;
            case 3:
                // This is the inverse of the mapping in initData: item 1 stores 20.
                calcCond.setEstimateType((sel + 1) * 10);
                break;
        }
    }

    /**
     * Replaces the specs of the result conditions by the table's; every calculated parameter
     * needs a spec.
     */
    private void setSpecs()
    {
        // An open cell edit is ended first so the value being typed reaches the model before the
        // table is read.
        if (tbl_specs.isEditing())
            tbl_specs.getCellEditor().stopCellEditing();
        int rows = m_specModel.getRowCount();
        if (rows == 0)
        {
            Handler.instance().popMessage(new String[] { "The filmstack has NO calculated parameters",
                "Please select them before setting specs" }, "No Calculated Parameters", "error");
            return;
        }
        // All specs are parsed before anything changes, so one bad cell leaves the result
        // conditions exactly as they were.
        double[] specs = new double[rows];
        try
        {
            for (int i = 0; i < rows; i++)
                specs[i] = UtilsLeo.stringToDouble(String.valueOf(m_specModel.getValueAt(i, 2)));
        }
        catch (NumberFormatException e)
        {
            Handler.instance().popMessage(new String[] { "Some specs are missing or invalid",
                "Please correct and try again" }, "Some values are NOT valid", "error");
            return;
        }
        ResultsConditions cond = m_control.getResultConditions();
        // The variables are read before clear and added back, so only the calculated parameters
        // and their specs are replaced.
        Variable[] vars = cond.getVariables();
        // the specs follow the filmstack's calculated parameters, in their order
        cond.clear();
        for (int i = 0; i < vars.length; i++)
            cond.addVariable(vars[i]);
        ArrayList calc = m_control.getFilmstack().getCalcParameters();
        // Row i pairs with calculated parameter i, the order in which initData filled the table.
        for (int i = 0; i < rows; i++)
        {
            Parameter p = (Parameter) calc.get(i);
            cond.addCalcParameter(p.getName(), p.getValue(), specs[i]);
        }
        cond.setAbsolute(chk_absolute.isSelected());
        // The controller is told only after the conditions hold all specs and the absolute flag.
        m_control.updateFilmstackParameters();
    }
}
