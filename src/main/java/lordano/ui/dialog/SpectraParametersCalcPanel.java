/*
 * Shows two tables, one for the fixed parameters and one for the offset parameters of the spectra,
 * each backed by a ParamModel holding a Parameter array. setParameters fills a model on the event
 * thread and announces the new array through a property change named by the type. Edits in a table
 * write straight into the Parameter objects and announce the parameter name under the same event
 * name. FIXED and OFFSET index both m_models and EVENTS, so a type must be 0 or 1.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

/**
 * "Calculation Conditions" of the measured spectra: the fixed-value parameter of each spectrum
 * (its angle or wavelength) and its variable offset, each with value, Calculate flag and limits.
 * A change fires "fixed_parameter_changed" or "offset_parameter_changed".
 */
public class SpectraParametersCalcPanel extends JPanel {
  private static Category logger = Category.getInstance(
      "lordano.ui.dialog.SpectraParametersCalcPanel");
  public static final int FIXED = 0;
  public static final int OFFSET = 1;
  /**
   * Indexed by FIXED or OFFSET; this is the property name fired when parameters of that type are
   * replaced or edited.
   */
  private static final String[] EVENTS = {"fixed_parameter_changed", "offset_parameter_changed"};

  private ParamModel[] m_models = new ParamModel[2];

  public SpectraParametersCalcPanel() {
    super(true);
    setLayout(new GridLayout(2, 1, 2, 2));
    String[] titles = {"Fixed Parameters", "Offset Parameters"};
    for (int i = 0; i < 2; i++) {
      m_models[i] = new ParamModel(i);
      JScrollPane sp = new JScrollPane(new JTable(m_models[i]));
      sp.setBorder(Constants.getBorder(Constants.TITLE_BORDER, titles[i]));
      sp.setPreferredSize(new Dimension(280, 60));
      add(sp);
    }
  }

  /**
   * Shows the fixed and offset parameters of the spectra; a parameter shared by linked spectra
   * is shown once.
   */
  public void setParameters(ElliSpectrum[] list) {
    ArrayList fixed = new ArrayList();
    ArrayList offsets = new ArrayList();
    // A null list leaves both lists empty, so both tables are cleared.
    for (int i = 0; list != null && i < list.length; i++) {
      addOnce(fixed, list[i].getFixedParameter());
      addOnce(offsets, list[i].getVarOffsetParameter());
    }
    setParameters((Parameter[]) fixed.toArray(new Parameter[fixed.size()]), FIXED);
    setParameters((Parameter[]) offsets.toArray(new Parameter[offsets.size()]), OFFSET);
  }

  /**
   * Parameters are compared by identity, so two spectra sharing one Parameter object give a single
   * row, while equal but distinct objects each get their own row; null is never added.
   */
  private static void addOnce(ArrayList list, Parameter p) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == p)
        return;
    }
    if (p != null)
      list.add(p);
  }

  /**
   * Shows the parameters as fixed (0) or offset (1) parameters; null shows none. Measurement
   * loading calls this from its worker thread, so the change is made on the event thread.
   */
  public void setParameters(Parameter[] params, final int type) {
    // Null is turned into an empty array, so getRowCount and getParameters never see null.
    final Parameter[] shown = params == null ? new Parameter[0] : params;
    Runnable update = new Runnable() {
      public void run() {
        m_models[type].m_params = shown;
        m_models[type].fireTableDataChanged();
        // With null as the old value, the event fires even when the same array is set again.
        firePropertyChange(EVENTS[type], null, shown);
      }
    };
    // On the event thread the update runs at once, so a getParameters call right afterwards sees
    // the new array. From any other thread the update is queued and applied later.
    if (SwingUtilities.isEventDispatchThread())
      update.run();
    else
      SwingUtilities.invokeLater(update);
  }

  /** All fixed (0) or offset (1) parameters shown, calculated or not. */
  public Parameter[] getParameters(int type) {
    // This is the model's own array, not a copy.
    return m_models[type].m_params;
  }

  class ParamModel extends AbstractTableModel {
    private int m_type;
    Parameter[] m_params = new Parameter[0];

    ParamModel(int type) {
      m_type = type;
    }

    public int getColumnCount() {
      return 5;
    }

    public String getColumnName(int col) {
      String[] names = {"Parameter", "Value", "Calc.", "Min", "Max"};
      return names[col];
    }

    public int getRowCount() {
      return m_params.length;
    }

    public Class getColumnClass(int col) {
      // Reporting Boolean makes the JTable draw the Calc. column as a check box.
      return col == 2 ? Boolean.class : Object.class;
    }

    public Object getValueAt(int row, int col) {
      Parameter p = m_params[row];
      switch (col) {
        case 0:
          return p.getName();
        case 1:
          return p.getDisplayValue();
        case 2:
          return Boolean.valueOf(p.isCalculate());
        case 3:
          return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMin(), p.getSignDigit());
        default:
          return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMax(), p.getSignDigit());
      }
    }

    public boolean isCellEditable(int row, int col) {
      // Every column except the name is editable.
      return col > 0;
    }

    public void setValueAt(Object value, int row, int col) {
      Parameter p = m_params[row];
      if (col == 2) {
        boolean calc = ((Boolean) value).booleanValue();
        p.setCalculate(calc);
        p.setDisplayed(calc);
      }
      else {
        double v;
        try {
          // The text is trimmed and parsed by UtilsLeo; text that is not a number is logged and
          // dropped, with no change to the parameter and no event.
          v = UtilsLeo.stringToDouble(String.valueOf(value).trim());
        }
        catch (NumberFormatException nfe) {
          logger.warn("Not a number: " + value);
          return;
        }
        if (col == 1) {
          // The value column uses the display setter, while a limit is set and then passed through
          // convertConstraints.
          p.setDisplayValueNumber(v);
        }
        else {
          if (col == 3)
            p.setConstraintMin(v);
          else
            p.setConstraintMax(v);
          p.convertConstraints();
        }
      }
      fireTableCellUpdated(row, col);
      // Edits send the parameter name as the new value, whereas setParameters sends the whole
      // array.
      SpectraParametersCalcPanel.this.firePropertyChange(EVENTS[m_type], null, p.getName());
    }
  }
}
