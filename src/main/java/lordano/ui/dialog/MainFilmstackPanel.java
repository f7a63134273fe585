package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.core.Store.DbRecord;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.MeasSpectraTableModel;

/**
 * Filmstack view: name, comment and record info on top; a column of buttons for the ambient, the
 * layers (top first) and the substrate; below it the layer table with its solve panel. Clicking
 * a layer or the substrate button goes to the listeners added with addListener, the ambient
 * button fires "ambient_change". Changes made in the table are fired as
 * FilmstackTableModel.PARAMETER_CHANGE_PROPERTY / FILMSTACK_CHANGE_PROPERTY.
 */
public class MainFilmstackPanel extends JPanel {
  private static Category logger = Category.getInstance(
      "lordano.ui.dialog.MainFilmstackPanel");
  /** Thickness of a layer added from the side bar or the menu, in Angstrom. */
  private static final double NEW_LAYER_THICKNESS = 1000.0;

  private FilmStack m_flm;
  private FilmstackTableModel m_model;
  private FilmTablePanel m_tablePanel;
  private JPanel m_stackPanel;
  private JLabel lbl_name;
  private JLabel lbl_record;
  private JTextField tf_comment;
  private ArrayList m_listeners = new ArrayList();
  /** layer buttons, index 0 is layer 1 (on the substrate) */
  private ArrayList m_layerButtons = new ArrayList();
  private int m_selectedLayer = -1;
  private boolean m_editable = true;

  public MainFilmstackPanel() {
    super(true);
    buildUi();
  }

  private void buildUi() {
    setBorder(Constants.getBorder(Constants.LINE_BORDER, "Filmstack"));
    setLayout(new BorderLayout(2, 2));
    JPanel info = new JPanel(new GridLayout(3, 1, 1, 1));
    lbl_name = new JLabel("Name: ");
    info.add(lbl_name);
    tf_comment = Handler.instance().createTextField("", 200, 20,
        new String[] {"Comment of the filmstack"});
    info.add(tf_comment);
    lbl_record = new JLabel(" ");
    info.add(lbl_record);
    add(info, BorderLayout.NORTH);

    m_stackPanel = new JPanel(new GridLayout(0, 1, 1, 1));
    // the buttons keep their own height at the top of the view
    JPanel stackTop = new JPanel(new BorderLayout());
    stackTop.add(m_stackPanel, BorderLayout.NORTH);
    JScrollPane sp = new JScrollPane(stackTop);
    sp.setPreferredSize(new Dimension(320, 130));
    add(sp, BorderLayout.CENTER);

    m_model = new FilmstackTableModel(null);
    PropertyChangeListener forward = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // the table changed the stack in place: rebuild the buttons, pass the event on
        rebuildButtons();
        MainFilmstackPanel.this.firePropertyChange(e.getPropertyName(), e.getOldValue(),
            e.getNewValue());
      }
    };
    m_model.addPropertyChangeListener(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, forward);
    m_model.addPropertyChangeListener(FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY, forward);
    m_tablePanel = new FilmTablePanel();
    add(m_tablePanel, BorderLayout.SOUTH);
  }

  public void addListener(ActionListener al) {
    m_listeners.add(al);
    for (int i = 0; i < m_layerButtons.size(); i++)
      ((JButton) m_layerButtons.get(i)).addActionListener(al);
    if (m_substrateButton != null)
      m_substrateButton.addActionListener(al);
  }

  private JButton m_substrateButton;

  /**
   * Shows the filmstack; the panel works on this same object. FILMSTACK_CHANGE_PROPERTY is fired
   * so that the owner's parameter table follows.
   */
  public void setFilmstack(FilmStack flm) {
    m_flm = flm;
    m_editable = true;
    m_selectedLayer = -1;
    showFilmstack();
    firePropertyChange(FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY, "0", "1");
  }

  /** Shows a filmstack of the cache: it can be looked at, not changed. */
  public void setCachedFilmstack(FilmStack flm) {
    m_flm = flm;
    m_editable = false;
    m_selectedLayer = -1;
    showFilmstack();
  }

  public FilmStack getFilmstack() {
    return m_flm;
  }

  private void showFilmstack() {
    String name = m_flm == null ? null : m_flm.getName();
    lbl_name.setText("Name: " + (name == null ? "" : name));
    tf_comment.setText(m_flm == null || m_flm.getComment() == null ? "" : m_flm.getComment());
    tf_comment.setEditable(m_editable);
    lbl_record.setText(" ");
    m_model.setFilmstack(m_flm);
    m_tablePanel.setEditable(m_editable);
    m_tablePanel.updateSolvePanel();
    rebuildButtons();
  }

  private void rebuildButtons() {
    m_stackPanel.removeAll();
    m_layerButtons.clear();
    m_substrateButton = null;
    if (m_flm != null) {
      JButton amb = createStackButton("Ambient: " + materialName(m_flm.getAmbient()));
      amb.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          MainFilmstackPanel.this.firePropertyChange("ambient_change", null, "ambient");
        }
      });
      amb.setEnabled(m_editable);
      m_stackPanel.add(amb);
      int n = m_flm.getNumLayers();
      JButton[] buttons = new JButton[n];
      for (int i = 0; i < n; i++) {
        Layer layer = m_flm.getLayer(i);
        Parameter t = layer.getThicknessParam();
        final int layerNo = i + 1;
        buttons[i] = createStackButton(layerNo + ": " + materialName(layer.getMaterial()) + "  "
                                       + t.getDisplayValue() + " " + t.getUnitLabel());
        buttons[i].addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            selectLayer(layerNo - 1);
          }
        });
        if (i == m_selectedLayer)
          buttons[i].setBackground(Color.lightGray);
        m_layerButtons.add(buttons[i]);
      }
      // top layer first
      for (int i = n - 1; i >= 0; i--)
        m_stackPanel.add(buttons[i]);
      m_substrateButton = createStackButton("Substrate: " + materialName(m_flm.getSubstrate()));
      m_stackPanel.add(m_substrateButton);
      for (Iterator it = m_listeners.iterator(); it.hasNext();) {
        ActionListener al = (ActionListener) it.next();
        for (int i = 0; i < n; i++)
          buttons[i].addActionListener(al);
        m_substrateButton.addActionListener(al);
      }
    }
    m_stackPanel.revalidate();
    m_stackPanel.repaint();
  }

  private JButton createStackButton(String text) {
    JButton b = new JButton(text);
    b.setFont(Constants.buttons_font);
    b.setHorizontalAlignment(JButton.LEFT);
    return b;
  }

  private static String materialName(Material m) {
    return m == null ? "none" : m.getName();
  }

  private void selectLayer(int index) {
    m_selectedLayer = index;
    int row = m_flm.getNumLayers() - 1 - index;
    JTable table = m_tablePanel.m_table;
    if (row >= 0 && row < table.getRowCount())
      table.getSelectionModel().setSelectionInterval(row, row);
  }

  /**
   * Number of the layer the button shows, counted from 1 on the substrate; -1 for any other
   * button.
   */
  public int matchLayer(JButton button) {
    int idx = m_layerButtons.indexOf(button);
    return idx < 0 ? -1 : idx + 1;
  }

  /**
   * Adds a layer of the material on top, or inserts it under the selected layer (on the
   * substrate when none is selected). A null material changes nothing.
   */
  public void insertLayer(Material mt, boolean isTop) {
    if (mt == null || m_flm == null || !m_editable)
      return;
    Homogen layer = new Homogen(mt, NEW_LAYER_THICKNESS);
    if (isTop || m_flm.getNumLayers() == 0) {
      m_flm.addLayer(layer);
    }
    else {
      int index = selectedLayerIndex();
      m_flm.insertLayer(index < 0 ? 0 : index, layer);
    }
    m_flm.scaleWavelengthRange();
    m_selectedLayer = -1;
    changed();
  }

  /** Removes the selected layer, or the top layer when none is selected. */
  public void removeLayer() {
    if (m_flm == null || !m_editable)
      return;
    int n = m_flm.getNumLayers();
    if (n == 0) {
      Handler.instance().popMessage(new String[] {"The filmstack has no layers to remove"},
                                    "Remove layer", "warning");
      return;
    }
    int index = selectedLayerIndex();
    m_flm.removeLayer(index < 0 ? n - 1 : index);
    m_flm.scaleWavelengthRange();
    m_selectedLayer = -1;
    changed();
  }

  /** Index (0 on the substrate) of the layer selected in the table or by its button; -1 if none. */
  private int selectedLayerIndex() {
    int row = m_tablePanel.m_table.getSelectedRow();
    if (row >= 0)
      return m_flm.getNumLayers() - 1 - row;
    if (m_selectedLayer >= 0 && m_selectedLayer < m_flm.getNumLayers())
      return m_selectedLayer;
    return -1;
  }

  private void changed() {
    m_model.setFilmstack(m_flm);
    m_tablePanel.updateSolvePanel();
    rebuildButtons();
    firePropertyChange(FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY, "0", "1");
  }

  public void setFilmstackName(String name) {
    if (m_flm != null)
      m_flm.setName(name);
    lbl_name.setText("Name: " + (name == null ? "" : name));
  }

  public String getFilmstackComment() {
    return tf_comment.getText();
  }

  /** Shows when and by whom the stored record was written. */
  public void getRecord(DbRecord rec) {
    if (rec == null) {
      lbl_record.setText(" ");
      return;
    }
    String owner = rec.m_owner == null ? "" : " by " + rec.m_owner;
    lbl_record.setText("Saved " + new Date(rec.m_date) + owner);
  }

  public void setMeasSpectraModel(MeasSpectraTableModel model) {
    m_tablePanel.m_measModel = model;
    m_tablePanel.updateSolvePanel();
  }

  public FilmTablePanel getFilmTablePanel() {
    return m_tablePanel;
  }

  /**
   * The filmstack as a recipe element: its name and the names of the calculated and displayed
   * parameters (calc_parameter / display_parameter are left out when empty).
   */
  public Element getXMLProperties() {
    Element el = new Element("filmstack");
    el.addContent(new Element("name").setText(m_flm == null || m_flm.getName() == null ? ""
                                                : m_flm.getName()));
    if (m_flm == null)
      return el;
    addNames(el, "calc_parameter", m_flm.getCalcParameters());
    addNames(el, "display_parameter", m_flm.getDisplayedParameters());
    return el;
  }

  private static void addNames(Element parent, String tag, List params) {
    if (params == null || params.isEmpty())
      return;
    Element list = new Element(tag);
    for (Iterator it = params.iterator(); it.hasNext();)
      list.addContent(new Element("name").setText(((Parameter) it.next()).getName()));
    parent.addContent(list);
  }

  /**
   * Loads the filmstack named in the element from the store and sets the calculate and display
   * flags it lists. A filmstack that is not in the store leaves the panel unchanged.
   */
  public void setXMLProperties(Element el) {
    if (el == null)
      return;
    String name = el.getChildTextTrim("name");
    FilmStack flm = (FilmStack) DbManager.instance().getItem(DbManager.FILMSTACK, name);
    if (flm == null) {
      logger.warn("Filmstack of the recipe not found: " + name);
      return;
    }
    flm.resetDisplayCalcParameters();
    setFlags(flm, el.getChild("calc_parameter"), true);
    setFlags(flm, el.getChild("display_parameter"), false);
    setFilmstack(flm);
  }

  private static void setFlags(FilmStack flm, Element list, boolean calc) {
    if (list == null)
      return;
    for (Iterator it = list.getChildren("name").iterator(); it.hasNext();) {
      Parameter p = flm.getParameterByName(((Element) it.next()).getTextTrim(), true);
      if (p == null)
        continue;
      if (calc)
        p.setCalculate(true);
      else
        p.setDisplayed(true);
    }
  }

  /**
   * The layer table with an exchangeable solve panel under it.
   */
  public class FilmTablePanel extends JPanel {
    JTable m_table;
    JPanel m_solvePanel;
    MeasSpectraTableModel m_measModel;
    private boolean m_tableEditable = true;
    private boolean m_solveInitialized;

    FilmTablePanel() {
      super(new BorderLayout(2, 2));
      m_table = new JTable(m_model) {
        public boolean isCellEditable(int row, int col) {
          return m_tableEditable && super.isCellEditable(row, col);
        }
      };
      m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      JScrollPane sp = new JScrollPane(m_table);
      sp.setPreferredSize(new Dimension(320, 90));
      add(sp, BorderLayout.CENTER);
      changeSolvePanel(new SolvePanel());
    }

    void setEditable(boolean flag) {
      m_tableEditable = flag;
      if (m_solvePanel != null)
        m_solvePanel.setVisible(flag);
    }

    /**
     * Replaces the panel under the table. A SolvePanel is wired to the layer table and the
     * measured spectra.
     */
    public void changeSolvePanel(JPanel panel) {
      if (m_solvePanel != null)
        remove(m_solvePanel);
      m_solvePanel = panel;
      // a solve panel is built on its first filmstack
      m_solveInitialized = false;
      if (panel != null)
        add(panel, BorderLayout.SOUTH);
      updateSolvePanel();
      revalidate();
    }

    void updateSolvePanel() {
      if (!(m_solvePanel instanceof SolvePanel) || m_model.getFilmstack() == null)
        return;
      SolvePanel sp = (SolvePanel) m_solvePanel;
      try {
        if (!m_solveInitialized) {
          sp.initSolvePanel(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              if (SolvePanel.SOLVE_OC.equals(e.getActionCommand()))
                ((SolvePanel) m_solvePanel).processSolveSelection();
            }
          }, m_model);
          m_solveInitialized = true;
        }
        else {
          sp.updateComponents();
        }
        sp.setMeasModel(m_measModel);
      }
      catch (Exception ex) {
        // a stack without materials has no wavelength range to show
        logger.warn("Solve panel not updated: " + ex);
      }
    }
  }
}
