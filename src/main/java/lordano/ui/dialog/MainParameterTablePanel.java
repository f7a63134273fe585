package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

/**
 * Table of the parameters that are calculated or displayed: those of the filmstack and those of
 * the measured spectra (fixed values, offsets). The value can be edited, which fires
 * "param_changed". With offsets, a column holds an offset per parameter that is subtracted from
 * calculated results (getOffsets/setOffsets).
 */
public class MainParameterTablePanel extends JPanel {
  private static Category logger = Category.getInstance(
      "lordano.ui.dialog.MainParameterTablePanel");

  private boolean m_withOffsets;
  private FilmStack m_flm;
  /** parameters of the measured spectra: fixed values and offsets */
  private Parameter[] m_fixedParams = new Parameter[0];
  private Parameter[] m_offsetParams = new Parameter[0];
  /** offset text by parameter name */
  private Map m_offsets = new HashMap();
  private List m_rows = new ArrayList();
  private ParamModel m_model;
  private JScrollPane m_scroll;
  private JTable m_table;

  public MainParameterTablePanel(boolean withOffsets) {
    super(true);
    m_withOffsets = withOffsets;
    setLayout(new BorderLayout());
    m_model = new ParamModel();
    m_table = new JTable(m_model);
    m_scroll = new JScrollPane(m_table);
    m_scroll.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Parameters"));
    add(m_scroll, BorderLayout.CENTER);
  }

  public void setDimensionChange(int width, int height) {
    Dimension d = new Dimension(width, height);
    m_scroll.setPreferredSize(d);
    m_scroll.setMinimumSize(d);
    revalidate();
  }

  /** Shows the calculated and displayed parameters of the filmstack. */
  public void setData(FilmStack flm) {
    m_flm = flm;
    rebuild();
  }

  /**
   * Takes all fixed-value parameters or all offset parameters of the measured spectra (as
   * SpectraParametersCalcPanel.getParameters gives them) in place of the previous ones of that
   * kind; offsets are told by their "-offset" names. Those that are neither calculated nor
   * displayed are not shown. An empty array changes nothing.
   */
  public void setData(Parameter[] params) {
    if (params != null && params.length > 0 && params[0] != null) {
      if (params[0].getName().endsWith("-offset"))
        m_offsetParams = params;
      else
        m_fixedParams = params;
    }
    rebuild();
  }

  private void rebuild() {
    m_rows.clear();
    if (m_flm != null) {
      for (java.util.Enumeration e = m_flm.parameters(); e.hasMoreElements();) {
        Parameter p = (Parameter) e.nextElement();
        if (p.isCalculate() || p.isDisplayed())
          m_rows.add(p);
      }
    }
    addShown(m_fixedParams);
    addShown(m_offsetParams);
    m_model.fireTableDataChanged();
  }

  private void addShown(Parameter[] params) {
    for (int i = 0; i < params.length; i++) {
      if (params[i] != null && (params[i].isCalculate() || params[i].isDisplayed()))
        m_rows.add(params[i]);
    }
  }

  /**
   * The offsets as &lt;offsets&gt; with one &lt;parameter&gt;&lt;name/&gt;&lt;offset/&gt; per
   * parameter shown.
   */
  public Element getOffsets() {
    Element el = new Element("offsets");
    for (Iterator it = m_rows.iterator(); it.hasNext();) {
      String name = ((Parameter) it.next()).getName();
      Element p = new Element("parameter");
      p.addContent(new Element("name").setText(name));
      p.addContent(new Element("offset").setText(getOffset(name)));
      el.addContent(p);
    }
    return el;
  }

  /** Takes the offsets of an element made by getOffsets; null changes nothing. */
  public void setOffsets(Element offsets) {
    if (offsets == null)
      return;
    for (Iterator it = offsets.getChildren("parameter").iterator(); it.hasNext();) {
      Element p = (Element) it.next();
      String name = p.getChildTextTrim("name");
      if (name != null)
        m_offsets.put(name, p.getChildTextTrim("offset"));
    }
    m_model.fireTableDataChanged();
  }

  private String getOffset(String name) {
    String v = (String) m_offsets.get(name);
    return v == null || v.length() == 0 ? "0" : v;
  }

  class ParamModel extends AbstractTableModel {
    public int getColumnCount() {
      return m_withOffsets ? 4 : 3;
    }

    public String getColumnName(int col) {
      String[] names = {"Parameter", "Value", "Unit", "Offset"};
      return names[col];
    }

    public int getRowCount() {
      return m_rows.size();
    }

    public Object getValueAt(int row, int col) {
      Parameter p = (Parameter) m_rows.get(row);
      switch (col) {
        case 0:
          return p.getName() + (p.isCalculate() ? " *" : "");
        case 1:
          return p.getDisplayValue();
        case 2:
          return p.getUnitLabel();
        default:
          return getOffset(p.getName());
      }
    }

    public boolean isCellEditable(int row, int col) {
      return col == 1 || col == 3;
    }

    public void setValueAt(Object value, int row, int col) {
      Parameter p = (Parameter) m_rows.get(row);
      String text = String.valueOf(value).trim();
      double v;
      try {
        v = UtilsLeo.stringToDouble(text);
      }
      catch (NumberFormatException nfe) {
        logger.warn("Not a number: " + text);
        return;
      }
      if (col == 1) {
        p.setDisplayValueNumber(v);
        fireTableCellUpdated(row, col);
        MainParameterTablePanel.this.firePropertyChange("param_changed", null, p.getName());
      }
      else {
        m_offsets.put(p.getName(), String.valueOf(v));
        fireTableCellUpdated(row, col);
      }
    }
  }
}
