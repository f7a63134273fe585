/*
 * Builds the measured spectra on the first wizard page. The user picks the swept variable, its
 * range and number of points, and the fixed value of the other variable, then selects the measured
 * quantities and may edit the errors of one of them. readVariables turns the fields into a swept
 * Variable and a one-point fixed Variable. editErrors and addSpectrum both call it and share
 * m_repMap, the repeatabilities being prepared; addSpectrum hands them to the controller with the
 * spectrum and then empties the map. MeasListAction, handed to the controller by initData, loads a
 * listed spectrum back into the fields on double click and deletes one through the popup.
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Variable;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Wizard page 1: the measured spectra. A spectrum sweeps the wavelength (or the angle) at a
 * fixed angle (or wavelength) and measures the selected quantities; "Errors" sets the error
 * table of the selected quantity, "Add Spectrum" puts the spectrum into the definition.
 */
public class Wizard_MeasDataPanel extends JPanel
{
    static Category logger = Category.getInstance(Wizard_MeasDataPanel.class.getName());
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private Font title_fnt = Constants.title_font;
    private Font list_fnt = Constants.list_font;
    private PseWizardCntl m_control = PseWizardCntl.instance();

    /** spectral variable names; the fixed one is the other */
    private static final String[] VARIABLES = { "Wavelength", "Angle" };
    /** default units, ranges and fixed values of the two variables */
    private static final int[] UNITS = { Wavelength.NM, Angle.DEGREE };
    /**
     * Indexed by the swept variable: row 0 is the wavelength range, row 1 the angle range, in the
     * units of UNITS.
     */
    private static final double[][] RANGES = { { 300.0, 800.0 }, { 45.0, 75.0 } };
    /**
     * Also indexed by the swept variable: sweeping the wavelength fixes the angle at 70, sweeping
     * the angle fixes the wavelength at 633.
     */
    private static final double[] FIXED = { 70.0, 633.0 };
    /** quantities that can be measured (ElliPt formats) */
    private static final int[] QUANTITIES = { ElliPt.PSI, ElliPt.DEL, ElliPt.COS_DEL,
        ElliPt.TAN_PSI, ElliPt.R_TOT, ElliPt.R_P, ElliPt.R_S, ElliPt.T_TOT, ElliPt.T_P,
        ElliPt.T_S };

    /** quantity name -> Repeatability of the spectrum being prepared */
    private HashMap m_repMap = new HashMap();

    private JComboBox cb_variable;
    private JTextField tf_min;
    private JTextField tf_max;
    private JTextField tf_points;
    private JLabel lbl_fixed;
    private JTextField tf_fixed;
    private JList lst_quantities;
    private JButton btn_errors;
    private JButton btn_add;

    public Wizard_MeasDataPanel()
    {
        initComponents();
    }

    /**
     * Registers the spectra-list action with the controller and shows the default spectrum.
     */
    public void initData()
    {
        // A new listener is handed to the controller, then the fields are reset to the
        // wavelength-sweep defaults.
        m_control.setActionClass(new MeasListAction());
        showVariable(0);
    }

    private void initComponents()
    {
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(null, "Definition of Measured Spectra", TitledBorder.CENTER,
            TitledBorder.ABOVE_TOP));
        setMinimumSize(new Dimension(600, 300));
        setPreferredSize(new Dimension(750, 400));

        JPanel p_var = new JPanel(new GridBagLayout());
        p_var.setBorder(new TitledBorder("Spectral Variable"));
        // The combo index equals the VARIABLES index, which UNITS, RANGES and FIXED also use.
        cb_variable = new JComboBox(VARIABLES);
        cb_variable.setFont(list_fnt);
        cb_variable.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Switching the variable resets every field to its defaults and drops the errors
                // entered so far.
                showVariable(cb_variable.getSelectedIndex());
            }
        });
        tf_min = field();
        tf_max = field();
        tf_points = field();
        tf_fixed = field();
        lbl_fixed = label("Angle");
        String[] labels = { "Variable", "Min", "Max", "Points" };
        for (int i = 0; i < labels.length; i++)
            p_var.add(label(labels[i]), gbc(i, 0));
        p_var.add(cb_variable, gbc(0, 1));
        p_var.add(tf_min, gbc(1, 1));
        p_var.add(tf_max, gbc(2, 1));
        p_var.add(tf_points, gbc(3, 1));
        p_var.add(lbl_fixed, gbc(0, 2));
        p_var.add(tf_fixed, gbc(1, 2));
        GridBagConstraints g = gbc(0, 0);
        g.fill = GridBagConstraints.BOTH;
        g.weightx = 1.0;
        add(p_var, g);

        JPanel p_meas = new JPanel(new GridBagLayout());
        p_meas.setBorder(new TitledBorder("Measured Quantities"));
        String[] names = new String[QUANTITIES.length];
        for (int i = 0; i < names.length; i++)
            names[i] = ElliPt.Label[QUANTITIES[i]];
        lst_quantities = new JList(names);
        lst_quantities.setFont(list_fnt);
        lst_quantities.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The first two quantities, PSI and DEL, are selected by default.
        lst_quantities.setSelectedIndices(new int[] { 0, 1 });
        JScrollPane sp = new JScrollPane(lst_quantities);
        sp.setPreferredSize(new Dimension(150, 150));
        g = gbc(0, 0);
        g.gridheight = 2;
        p_meas.add(sp, g);
        btn_errors = button("Errors");
        btn_errors.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editErrors();
            }
        });
        p_meas.add(btn_errors, gbc(1, 0));
        btn_add = button("Add Spectrum");
        btn_add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addSpectrum();
            }
        });
        p_meas.add(btn_add, gbc(1, 1));
        g = gbc(0, 1);
        g.fill = GridBagConstraints.BOTH;
        g.weightx = 1.0;
        g.weighty = 1.0;
        add(p_meas, g);
    }

    private JTextField field()
    {
        JTextField tf = new JTextField();
        tf.setPreferredSize(new Dimension(90, 20));
        tf.setMinimumSize(new Dimension(90, 20));
        return tf;
    }

    private JLabel label(String text)
    {
        JLabel l = new JLabel(text);
        l.setFont(title_fnt);
        return l;
    }

    private JButton button(String text)
    {
        JButton b = new JButton(text);
        b.setBackground(button_clr);
        b.setFont(button_fnt);
        b.setPreferredSize(new Dimension(130, 26));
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

    private void showVariable(int index)
    {
        tf_min.setText(String.valueOf(RANGES[index][0]));
        tf_max.setText(String.valueOf(RANGES[index][1]));
        // Every reset sets 50 points; for index 0 the fixed label reads "Fixed Angle".
        tf_points.setText("50");
        lbl_fixed.setText("Fixed " + VARIABLES[1 - index]);
        tf_fixed.setText(String.valueOf(FIXED[index]));
        // errors were given for the old points
        m_repMap.clear();
    }

    /** Shows the spectrum of the definition. */
    private void showSpectrum(SpecDefinition.SpecSet set)
    {
        Variable var = set.getVariable();
        // Any name other than Wavelength is treated as Angle.
        int index = var.getName().equalsIgnoreCase(VARIABLES[0]) ? 0 : 1;
        // JComboBox fires its action event on setSelectedIndex, so showVariable runs here, writes
        // the defaults and clears m_repMap. The lines below run after it and overwrite those
        // defaults.
        cb_variable.setSelectedIndex(index);
        tf_min.setText(String.valueOf(var.getMinValue()));
        tf_max.setText(String.valueOf(var.getMaxValue()));
        tf_points.setText(String.valueOf(var.numPoints));
        // The fixed variable has one point, so its minimum is its value.
        tf_fixed.setText(String.valueOf(set.getFixedVariable().getMinValue()));
        int[] formats = set.getFormats();
        // names[k] becomes the m_repMap key for the repeatability of formats[k].
        String[] names = m_control.reverseMeasParam(formats);
        int[] sel = new int[formats.length];
        m_repMap.clear();
        for (int k = 0; k < formats.length; k++)
        {
            // This finds the list index of each format; a format not in QUANTITIES leaves sel[k]
            // at 0.
            for (int i = 0; i < QUANTITIES.length; i++)
                if (QUANTITIES[i] == formats[k])
                    sel[k] = i;
            if (set.getRepeatability() != null && set.getRepeatability()[k] != null)
                m_repMap.put(names[k], set.getRepeatability()[k]);
        }
        lst_quantities.setSelectedIndices(sel);
    }

    /**
     * @return {spectral variable, fixed variable}, or null after telling the user what is wrong
     */
    private Variable[] readVariables()
    {
        int index = cb_variable.getSelectedIndex();
        try
        {
            Variable var = new Variable(VARIABLES[index]);
            // The ID is set to the same name as the variable.
            var.setID(VARIABLES[index]);
            var.setMinValue(UtilsLeo.stringToDouble(tf_min.getText()), UNITS[index]);
            var.setMaxValue(UtilsLeo.stringToDouble(tf_max.getText()), UNITS[index]);
            var.setNumPoints(Integer.parseInt(tf_points.getText().trim()));
            Variable fix = new Variable(VARIABLES[1 - index]);
            fix.setID(VARIABLES[1 - index]);
            double f = UtilsLeo.stringToDouble(tf_fixed.getText());
            fix.setMinValue(f, UNITS[1 - index]);
            // Minimum and maximum are both set to the entered value, giving a single point.
            fix.setMaxValue(f, UNITS[1 - index]);
            fix.setNumPoints(1);
            // Fewer than one point or a maximum below the minimum go through the same catch as
            // unparsable text, so a range of 800 to 300 is rejected. A range whose minimum equals
            // its maximum is accepted.
            if (var.numPoints < 1 || var.getMaxValue() < var.getMinValue())
                throw new NumberFormatException();
            return new Variable[] { var, fix };
        }
        catch (NumberFormatException e)
        {
            Handler.instance().popMessage(new String[] { "Some value you entered are invalid",
                "Please correct and try again" }, "Some values are NOT valid", "error");
            return null;
        }
    }

    private void editErrors()
    {
        Object selected = lst_quantities.getSelectedValue();
        Variable[] vars = readVariables();
        // When vars is null, readVariables has already shown its own message, so only a missing
        // selection needs one here.
        if (selected == null || vars == null)
        {
            if (selected == null)
                Handler.instance().popMessage(new String[] { "Please select a measured quantity" },
                    "Quantity NOT selected", "error");
            return;
        }
        String name = (String) selected;
        // With several quantities selected, getSelectedValue returns the one with the lowest
        // index, and only that one is edited.
        ErrorInputTableModel model = new ErrorInputTableModel(vars[0], vars[1],
            UtilsLeo.getUnitMatch("ElliPt", name));
        Repeatability rep = (Repeatability) m_repMap.get(name);
        if (rep == null)
            rep = new PolynomRepeatability();
        double[] old = rep.getSpectralDependence();
        // A spectral dependence whose length differs from the current number of points is dropped;
        // for example, 40 values after the points are changed to 50.
        if (old != null && old.length != vars[0].numPoints)
            rep.addSpectralDependence(null);
        model.setError(rep);
        ErrorInputTable table = new ErrorInputTable(UtilsLeo.getFrame(), true);
        table.setModel(model);
        table.setRepeatability(rep);
        UtilsLeo.centerDialog(table);
        // The dialog is created modal, so show blocks until it closes and the map is updated only
        // afterwards.
        table.show();
        // the model pushes its errors and weights into the same repeatability
        m_repMap.put(name, model.getRepeatability());
    }

    private void addSpectrum()
    {
        Object[] selected = lst_quantities.getSelectedValues();
        Variable[] vars = readVariables();
        if (vars == null)
            return;
        if (selected.length == 0)
        {
            Handler.instance().popMessage(new String[] { "Please select measured quantities" },
                "Quantities NOT selected", "error");
            return;
        }
        String[] measEl = new String[selected.length];
        // A fresh map keyed by the selected names; quantities that are not selected leave their
        // edited errors out of the spectrum.
        HashMap repMap = new HashMap();
        for (int i = 0; i < measEl.length; i++)
        {
            measEl[i] = (String) selected[i];
            Repeatability rep = (Repeatability) m_repMap.get(measEl[i]);
            if (rep == null)
            {
                // standard error 1 for every point
                rep = new PolynomRepeatability();
            }
            double[] old = rep.getSpectralDependence();
            // The same length check as in editErrors, so a stale dependence never reaches the
            // definition.
            if (old != null && old.length != vars[0].numPoints)
                rep.addSpectralDependence(null);
            repMap.put(measEl[i], rep);
        }
        // The generator's point count is set to the swept points before the spectrum is added.
        m_control.getGenerator().setPoints(vars[0].numPoints);
        m_control.addSpecToDefinition(vars[0], vars[1], measEl, repMap);
        // Cleared so the next spectrum starts without the errors of this one.
        m_repMap.clear();
    }

    /**
     * Listener of the spectra list (double click shows a spectrum, right click the popup) and of
     * the popup's "Delete" item (removes the selected spectrum).
     */
    public class MeasListAction implements MouseListener, ActionListener
    {
        /**
         * The list of the last click or popup, kept so the popup's Delete acts on that list.
         */
        private JList m_list;

        public void mouseClicked(MouseEvent e)
        {
            m_list = (JList) e.getSource();
            // Only a double click on a selected name loads a spectrum; getSpecSet returns null for
            // a name that is not in the definition.
            if (e.getClickCount() == 2 && m_list.getSelectedValue() != null)
            {
                SpecDefinition.SpecSet set =
                    m_control.getDefinition().getSpecSet(m_list.getSelectedValue().toString());
                if (set != null)
                    showSpectrum(set);
            }
        }

        public void mousePressed(MouseEvent e)
        {
            // Depending on the platform, the popup trigger comes with the press or with the
            // release, so both are checked.
            popup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            popup(e);
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        private void popup(MouseEvent e)
        {
            if (e.isPopupTrigger() && m_control.getMeasPopup() != null)
            {
                m_list = (JList) e.getSource();
                m_control.getMeasPopup().show(m_list, e.getX(), e.getY());
            }
        }

        public void actionPerformed(ActionEvent e)
        {
            // m_list stays null until a click or popup has set it; without it or without a
            // selection, Delete does nothing.
            if (m_list == null || m_list.getSelectedValue() == null)
                return;
            m_control.getDefinition().removeSpec(m_list.getSelectedValue().toString());
            if (m_control.getMeasListModel() != null)
                m_control.getMeasListModel().addFreshList(m_control.getDefinition().getNamesSet());
        }
    }
}
