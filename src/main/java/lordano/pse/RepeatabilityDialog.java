/*
 * Builds, for a Repeatability, four polynomial coefficients that scale its error with the measured
 * value, and previews the resulting factor as a curve. setRepeatability loads the coefficients
 * into the table. Plot and OK both first go through readTable, which parses the table and the
 * value range into m_coeff, m_min and m_max. Plot then samples the factor at 101 values into
 * ChartPanel, while OK writes m_coeff back only when the repeatability is a PolynomRepeatability.
 * Cancel closes without writing anything back.
 */
package lordano.pse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Edits the value dependence of a repeatability: the coefficients c0..c3 of the polynomial that
 * scales the error coefficients with the measured value, shown as a curve over a value range.
 */
public class RepeatabilityDialog extends JDialog
{
    /**
     * Number of table rows, for powers 0 to 3. setRepeatability drops longer coefficient arrays to
     * this length and pads shorter ones with 0.
     */
    private static final int ORDER = 4;

    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;

    private Repeatability m_repeatability;
    private DefaultTableModel m_model;
    private JTable tbl_coeff;
    private JTextField tf_min;
    private JTextField tf_max;
    private ChartPanel p_chart;
    /**
     * A constant factor of 1 is kept when the repeatability is not polynomial; setRepeatability
     * shows it as the rows 1, 0, 0, 0.
     */
    private double[] m_coeff = { 1.0 };
    /**
     * The range only changes through readTable, so the chart axes always show the range of the
     * last accepted read.
     */
    private double m_min = 0;
    private double m_max = 90;

    public RepeatabilityDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        setTitle("Value Dependent Error");
        initComponents();
    }

    private void initComponents()
    {
        m_model = new DefaultTableModel(new String[] { "Power", "Coefficient" }, 0)
        {
            public boolean isCellEditable(int row, int col)
            {
                // Only the coefficient column is editable; the power column is just a label for
                // its row.
                return col == 1;
            }
        };
        tbl_coeff = new JTable(m_model);
        JScrollPane sp = new JScrollPane(tbl_coeff);
        sp.setPreferredSize(new Dimension(200, 100));
        JPanel p_left = new JPanel(new BorderLayout());
        p_left.add(sp, BorderLayout.CENTER);
        JPanel p_range = new JPanel(new FlowLayout());
        tf_min = new JTextField(String.valueOf(m_min), 5);
        tf_max = new JTextField(String.valueOf(m_max), 5);
        p_range.add(new JLabel("Values"));
        p_range.add(tf_min);
        p_range.add(tf_max);
        p_left.add(p_range, BorderLayout.SOUTH);
        p_chart = new ChartPanel();
        p_chart.setPreferredSize(new Dimension(320, 220));

        JPanel p_buttons = new JPanel(new FlowLayout());
        JButton btn_plot = button("Plot");
        JButton btn_ok = button("OK");
        JButton btn_cancel = button("Cancel");
        p_buttons.add(btn_plot);
        p_buttons.add(btn_ok);
        p_buttons.add(btn_cancel);
        btn_plot.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The chart is redrawn only after a valid read, so it never shows values that
                // failed to parse.
                if (readTable())
                    initChart();
            }
        });
        btn_ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // On invalid input the dialog stays open, so the user can correct the values.
                if (!readTable())
                    return;
                // Any other Repeatability gets no coefficients, but the dialog still closes.
                if (m_repeatability instanceof PolynomRepeatability)
                    ((PolynomRepeatability) m_repeatability).setCoefficients(m_coeff);
                setVisible(false);
                dispose();
            }
        });
        btn_cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
                dispose();
            }
        });
        getContentPane().add(p_left, BorderLayout.WEST);
        getContentPane().add(p_chart, BorderLayout.CENTER);
        getContentPane().add(p_buttons, BorderLayout.SOUTH);
        pack();
    }

    private JButton button(String text)
    {
        JButton b = new JButton(text);
        b.setBackground(button_clr);
        b.setFont(button_fnt);
        return b;
    }

    public void setRepeatability(Repeatability r)
    {
        // Before this call the table has no rows, so readTable would produce an empty coefficient
        // array.
        m_repeatability = r;
        // The array from getCoefficients is never written into here, because readTable always
        // assigns a newly built array.
        if (r instanceof PolynomRepeatability)
            m_coeff = ((PolynomRepeatability) r).getCoefficients();
        // Clearing first keeps repeated calls from appending a second set of rows.
        m_model.setRowCount(0);
        for (int k = 0; k < ORDER; k++)
            m_model.addRow(new Object[] { String.valueOf(k),
                String.valueOf(k < m_coeff.length ? m_coeff[k] : 0.0) });
    }

    /**
     * Reads the coefficients and the value range; false (after a message) if one is invalid.
     */
    private boolean readTable()
    {
        // Commits a cell that is still being typed in; without this the old cell value would be
        // parsed.
        if (tbl_coeff.isEditing())
            tbl_coeff.getCellEditor().stopCellEditing();
        try
        {
            int n = m_model.getRowCount();
            double[] c = new double[n];
            for (int k = 0; k < n; k++)
                c[k] = UtilsLeo.stringToDouble(String.valueOf(m_model.getValueAt(k, 1)));
            double min = UtilsLeo.stringToDouble(tf_min.getText());
            double max = UtilsLeo.stringToDouble(tf_max.getText());
            // An empty or reversed range is reported by the same message as an unparsable number.
            if (max <= min)
                throw new NumberFormatException();
            // The fields are assigned only after everything has parsed, so a failed read keeps the
            // previous coefficients and range.
            m_coeff = c;
            m_min = min;
            m_max = max;
            return true;
        }
        catch (NumberFormatException e)
        {
            Handler.instance().popMessage(new String[] { "Some values are invalid",
                "Please correct and try again" }, "Invalid values", "error");
            return false;
        }
    }

    /** Draws the error factor over the value range. */
    public void initChart()
    {
        // A temporary instance uses the same getFactor as the edited repeatability without
        // changing it before OK.
        PolynomRepeatability p = new PolynomRepeatability();
        p.setCoefficients(m_coeff);
        double[] y = new double[101];
        for (int i = 0; i < y.length; i++)
            y[i] = p.getFactor(m_min + (m_max - m_min) * i / (y.length - 1));
        p_chart.setData(y);
    }

    /** The curve of the factor, with its range written on the axes. */
    private class ChartPanel extends JPanel
    {
        private double[] m_y;

        void setData(double[] y)
        {
            m_y = y;
            repaint();
        }

        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            int w = getWidth(), h = getHeight(), left = 50, bottom = 30, top = 10, right = 10;
            g.setColor(Color.black);
            g.drawLine(left, h - bottom, w - right, h - bottom);
            g.drawLine(left, top, left, h - bottom);
            // Before the first plot, only the axes are drawn.
            if (m_y == null)
                return;
            double lo = m_y[0], hi = m_y[0];
            for (int i = 1; i < m_y.length; i++)
            {
                lo = Math.min(lo, m_y[i]);
                hi = Math.max(hi, m_y[i]);
            }
            if (hi == lo)
            {
                // For a flat curve, widening by 0.5 each way makes hi - lo equal to 1, which
                // avoids a division by zero below; a constant factor of 1 is then drawn at half
                // height.
                hi += 0.5;
                lo -= 0.5;
            }
            g.drawString(UtilsLeo.trimDoubleToString(hi, 3), 2, top + 10);
            g.drawString(UtilsLeo.trimDoubleToString(lo, 3), 2, h - bottom);
            // m_min and m_max belong to the enclosing dialog and are the range the data was
            // sampled over.
            g.drawString(UtilsLeo.trimDoubleToString(m_min, 2), left, h - 10);
            g.drawString(UtilsLeo.trimDoubleToString(m_max, 2), w - right - 40, h - 10);
            g.setColor(Color.blue);
            int pw = w - left - right, ph = h - top - bottom;
            for (int i = 1; i < m_y.length; i++)
            {
                // Sample indices map linearly onto the plot width, from left to w - right.
                int x0 = left + pw * (i - 1) / (m_y.length - 1);
                int x1 = left + pw * i / (m_y.length - 1);
                // Screen y grows downward, so hi maps to top and lo to top + ph; with ph 180, hi 2
                // and lo 1, the value 1.5 is drawn at top + 90.
                int y0 = top + (int) (ph * (hi - m_y[i - 1]) / (hi - lo));
                int y1 = top + (int) (ph * (hi - m_y[i]) / (hi - lo));
                g.drawLine(x0, y0, x1, y1);
            }
        }
    }
}
