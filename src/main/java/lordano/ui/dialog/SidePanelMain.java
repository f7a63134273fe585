package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Category;

import lordano.core.Store.DbManager;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.config.ConfigVariable;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * Left side bar of the main window and of the recipe, library, simulation and filmstack editor
 * dialogs. It is a stack of sections (outlook-bar style): a header button per section, and only
 * the selected section shows its list and action buttons. The lists show the records of the
 * stores; the buttons send their action command to the listener given to the constructor, which
 * reads the record with getLatestRecord().
 * Types: 0 main window, 1 recipe, 2 library, 3 simulation, 4 filmstack editor.
 * List numbers (getSpecifiedList, refresh, selectPanel): 0 filmstacks, 1 materials, 2 projects,
 * 3 measurements, 4 measurement recipes, 5 calculation recipes, 6 layers of the simulated stack,
 * 7 cached simulations, 8 simulation templates.
 */
public class SidePanelMain extends JPanel {
  private static Category logger = Category.getInstance(
      "lordano.ui.dialog.SidePanelMain");

  /** Store of each list number; null for lists that are not stores. */
  private static final String[] STORES = {
      DbManager.FILMSTACK, DbManager.MATERIAL, DbManager.PROJECT,
      DbManager.MEASUREMENT, DbManager.MEAS_RECIPE, DbManager.CALC_RECIPE,
      null, null, null};
  private static final String[] TITLES = {
      "Filmstacks", "Materials", "Projects", "Measurements",
      "Meas. Recipes", "Calc. Recipes", "Filmstack Layers",
      "Simulations", "Simulation Templates"};
  private static final int NUM_LISTS = 9;

  private ActionListener m_listener;
  private int m_type;
  private JList[] m_lists = new JList[NUM_LISTS];
  /** sections in display order, with the list number each holds (-1: buttons only) */
  private ArrayList m_sections = new ArrayList();
  private ArrayList m_sectionLists = new ArrayList();
  private ArrayList m_headers = new ArrayList();
  private JPanel m_stack;
  private GridBagLayout m_stackLayout;
  private String m_latestRecord;
  private String m_listType;

  public SidePanelMain(ActionListener listener, int type) {
    super(true);
    m_listener = listener;
    m_type = type;
    buildUi();
  }

  private void buildUi() {
    setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
    setLayout(new BorderLayout(2, 2));
    m_stackLayout = new GridBagLayout();
    m_stack = new JPanel(m_stackLayout);
    add(m_stack, BorderLayout.CENTER);
    JPanel common = new JPanel(new GridLayout(0, 1, 2, 2));
    switch (m_type) {
      case 0:
        addSection(1, new String[] {"Add", "add_layer", "Add a layer of selected material",
                   "Insert", "insert_layer", "Insert a layer of selected material"});
        addSection(0, new String[] {"Load", "flm_load", "Load selected filmstack"});
        addSection(2, new String[] {"Load", "proj_load", "Load selected project"});
        addSection(3, new String[] {"Load", "mes_load", "Load selected measurement"});
        addSection(4, new String[] {"Load", "recipe_load", "Load selected measurement recipe",
                   "Review", "recipe_review", "Review selected measurement recipe"});
        addSection(5, new String[] {"Load", "load_calc_recipe",
                   "Load selected calculation recipe"});
        addActionsSection();
        break;
      case 1:
        addSection(1, new String[] {"Add", "add_layer", "Add a layer of selected material",
                   "Insert", "insert_layer", "Insert a layer of selected material"});
        addSection(0, new String[] {"Load", "flm_load", "Load selected filmstack"});
        addSection(4, new String[] {"Review", "recipe_review",
                   "Review selected measurement recipe"});
        addSection(-1, new String[] {"Add Spectrum", "Add_spectrum", "Add a spectrum to the recipe",
                   "Remove Spectrum", "Remove_spectrum", "Remove selected spectrum"});
        common.add(createButton("Save", "save", "Save the recipe"));
        common.add(createButton("Close", "close", "Close the dialog"));
        break;
      case 2:
        addSection(1, new String[] {"Export", "mat_export", "Export selected material"});
        addSection(0, new String[] {"Export", "flm_export", "Export selected filmstack"});
        addSection(4, new String[] {"Export", "recipe_export", "Export selected recipe"});
        addSection(3, new String[] {"Export", "mes_export", "Export selected measurement"});
        common.add(createButton("Close", "close", "Close the dialog"));
        break;
      case 3:
        addSection(0, new String[] {"Load", "flm_load", "Load selected filmstack"});
        addSection(6, new String[] {"Edit", "edit_layer", "Edit selected layer"});
        addSection(8, new String[] {"Apply", "apply_template", "Apply selected template"});
        addSection(7, new String[] {"Plot", "add_simulations", "Plot selected simulation",
                   "Remove", "remove_simulations", "Remove selected simulation from the plot"});
        common.add(createButton("Simulate", "simulate", "Start simulation"));
        common.add(createButton("Close", "close", "Close the dialog"));
        break;
      default:
        addSection(1, new String[] {"Add", "add_layer", "Add a layer of selected material",
                   "Insert", "insert_layer", "Insert a layer of selected material"});
        addSection(0, new String[] {"Load", "flm_load", "Load selected filmstack"});
        common.add(createButton("Save", "save", "Save the filmstack"));
        common.add(createButton("Close", "close", "Apply changes and close"));
        common.add(createButton("Cancel", "cancel", "Discard changes and close"));
        break;
    }
    if (common.getComponentCount() > 0)
      add(common, BorderLayout.SOUTH);
    showSection(0);
  }

  /**
   * Section of the main window with the actions that need no record. The same feature-level and
   * operation-type rules as the menu apply: direct calculation needs level 1, error estimation
   * level 2, and measuring exists only in operation type 0.
   */
  private void addActionsSection() {
    ArrayList items = new ArrayList(Arrays.asList(new String[] {
        "Calculate", "calculate_direct", "Calculate parameters of the loaded measurement",
        "Simulate", "simulate", "Starts simulation",
        "Estimate", "estimate", "Starts error estimation",
        "Quick Fit", "simulate_fit", "Simulates the loaded measurement"}));
    if (ConfigurationManager.instance().getOperationType() == ConfigurationManager.INTEGRATED) {
      items.addAll(Arrays.asList(new String[] {"Measure", "measure", "Start measurement"}));
    }
    JPanel section = addSection(-1, (String[]) items.toArray(new String[items.size()]));
    int level = ConfigurationManager.instance().getFeatureLevel();
    for (int i = 0; i < section.getComponentCount(); i++) {
      if (!(section.getComponent(i) instanceof JButton))
        continue;
      JButton b = (JButton) section.getComponent(i);
      if (b.getActionCommand().equals("calculate_direct") && level < 1)
        b.setEnabled(false);
      if (b.getActionCommand().equals("estimate") && level < 2)
        b.setEnabled(false);
    }
  }

  /**
   * Adds a section with the list listNo (or none for -1) and buttons given as triples
   * text, command, tip.
   */
  private JPanel addSection(int listNo, String[] buttons) {
    final int index = m_sections.size();
    String title = listNo >= 0 ? TITLES[listNo] : "Actions";
    JButton header = Handler.instance().createButton(title, null, 150, 22, null);
    header.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showSection(index);
      }
    });
    JPanel section = new JPanel(new GridLayout(0, 1, 2, 2));
    JPanel content = new JPanel(new BorderLayout(2, 2));
    if (listNo >= 0) {
      JList list = new JList();
      JScrollPane sp = Handler.instance().createList(150, 200, list, "");
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.addListSelectionListener(new RecordSelection(listNo));
      m_lists[listNo] = list;
      content.add(sp, BorderLayout.CENTER);
    }
    for (int i = 0; i + 2 < buttons.length; i += 3) {
      section.add(createButton(buttons[i], buttons[i + 1], buttons[i + 2]));
    }
    content.add(section, BorderLayout.SOUTH);
    GridBagConstraints gbc = new GridBagConstraints(0, 2 * index, 1, 1, 1.0, 0.0,
        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
    m_stackLayout.setConstraints(header, gbc);
    m_stack.add(header);
    gbc.gridy = 2 * index + 1;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    m_stackLayout.setConstraints(content, gbc);
    m_stack.add(content);
    m_headers.add(header);
    m_sections.add(content);
    m_sectionLists.add(new Integer(listNo));
    return section;
  }

  private JButton createButton(String text, String command, String tip) {
    return Handler.instance().createFullButton(text, null, 150, 24, new String[] {tip},
        m_listener, command);
  }

  /** Shows only the section of the given position and reloads its list. */
  private void showSection(int index) {
    for (int i = 0; i < m_sections.size(); i++) {
      ((JPanel) m_sections.get(i)).setVisible(i == index);
    }
    int listNo = ((Integer) m_sectionLists.get(index)).intValue();
    if (listNo >= 0)
      refresh(listNo);
    m_stack.revalidate();
    m_stack.repaint();
  }

  /**
   * Name of the record last selected in any list, null before the first selection.
   */
  public String getLatestRecord() {
    return m_latestRecord;
  }

  /**
   * Store name of the list the latest record came from; null for lists that are not stores.
   */
  public String getListType() {
    return m_listType;
  }

  /** The list of the given number, null if this side bar does not have it. */
  public JList getSpecifiedList(int listNo) {
    if (listNo < 0 || listNo >= NUM_LISTS)
      return null;
    return m_lists[listNo];
  }

  /**
   * Reloads the list: store records sorted by name, the cached simulations (unchecked labels) or
   * the simulation template names. List 6 is filled by its owner. Returns true when the list
   * has entries afterwards.
   */
  public boolean refresh(int listNo) {
    JList list = getSpecifiedList(listNo);
    if (list == null)
      return false;
    LordanoListModel model = (LordanoListModel) list.getModel();
    if (STORES[listNo] != null) {
      String[] items = DbManager.instance().getItems(STORES[listNo], null);
      if (items != null) {
        items = items.clone();
        Arrays.sort(items);
      }
      model.addFreshArray(items);
    }
    else if (listNo == 7) {
      Cache cache = CacheMgr.instance().getCurrentCache();
      Set keys = cache == null ? null : cache.getList(Cache.SIMULATION);
      ArrayList names = new ArrayList();
      if (keys != null) {
        for (Iterator it = keys.iterator(); it.hasNext();)
          names.add(String.valueOf(it.next()));
      }
      model.addLabelArray((String[]) names.toArray(new String[names.size()]));
    }
    else if (listNo == 8) {
      ArrayList names = new ArrayList();
      try {
        ConfigVariable var = TFPropMgr.instance().getConfig(null).getProperty(
            TFProperties.SIMULATION_TEMPLATE_NAMES, false);
        String[] values = var.getValues();
        for (int i = 0; values != null && i < values.length; i++) {
          if (values[i] != null && values[i].trim().length() > 0)
            names.add(values[i]);
        }
      }
      catch (Exception ex) {
        logger.error("Problem reading simulation templates", ex);
      }
      model.addFreshList(names);
    }
    return model.getSize() > 0;
  }

  /** Shows the section holding the list of the given number. */
  public void selectPanel(int listNo) {
    int index = m_sectionLists.indexOf(new Integer(listNo));
    if (index >= 0)
      showSection(index);
  }

  /** Adds a mouse listener to the materials list. */
  public void addMaterialSelection(MouseListener listener) {
    if (m_lists[1] != null)
      m_lists[1].addMouseListener(listener);
  }

  /**
   * Remembers the selected record and its store and fires "record_selected".
   */
  class RecordSelection implements ListSelectionListener {
    private int m_listNo;

    RecordSelection(int listNo) {
      m_listNo = listNo;
    }

    public void valueChanged(ListSelectionEvent e) {
      if (e.getValueIsAdjusting())
        return;
      JList list = m_lists[m_listNo];
      int idx = list.getSelectedIndex();
      if (idx < 0)
        return;
      m_latestRecord = ((LordanoListModel) list.getModel()).getRecord(idx);
      m_listType = STORES[m_listNo];
      // a null old value makes the event fire also when the same name is selected again
      SidePanelMain.this.firePropertyChange("record_selected", null, m_latestRecord);
    }
  }
}
