/*
 * Shows one material's optical data in a table backed by MaterialTableModel, next to an info box
 * holding the material type, a formula image or description, and an editable comment. When the
 * table fires a "Material" property change, refreshTable reads the model's material, rebuilds the
 * info box and border title, and sets column widths and the resize mode. When there are more than
 * six columns, refreshTable moves the info box into its own "Info" tab, and moves it back when
 * there are fewer. For parametrized materials it also shows a "Displayed OC" sub-tab for managing
 * displayed optical constants. The wavelength popup items and the displayed-OC buttons share one
 * PopupAction, which dispatches on the action command.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.CompoundBinaryMaterial;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.table.MaterialTableModel;

public  class MaterialTablePanel extends JTabbedPane 
{ 
 /**
  * The button background is reused for the table header and for every popup menu item.
  */
 private Color button_clr = Handler.instance().getButtonBackground();
 private Font  button_fnt = Constants.buttons_font;
 private Font       list_fnt = Constants.list_font;
 private Font title_fnt = Constants.title_font;
 
 private JPopupMenu pm_Table;
 private JTable tbl_Material;
 private JLabel lbl_formula, lbl_materialType;
 private JTextArea ta_comment;
 private JScrollPane sp_Table;
 /**
  * A single constraints object is shared by every add to bp_mainPanel, and any field a caller does
  * not set keeps the value left by the previous use.
  */
 private GridBagConstraints gbl_bottom;
 /**
  * Created lazily together with matInfo on the first move of the info box.
  */
 private GridBagConstraints gbc_auxilary;
 /**
  * bp_info is the info box, bp_mainPanel is the content of the "Material" tab, and matInfo is the
  * lazily built host for the "Info" tab.
  */
 private JPanel bp_info, bp_mainPanel, matInfo;
 /**
  * Created on the first refresh that shows a ParamMaterialBase, then reused for later materials.
  */
 private DisplayedOCPanel m_dispPanel;
 /**
  * Tab 0 always holds the table; tab 1, when present, is the displayed optical constants panel.
  */
 private JTabbedPane tp_internal;
 /**
  * Records where bp_info currently sits, so the move and restore steps run only when the column
  * count crosses the threshold.
  */
 private boolean isInfoPanelMoved = false;
 /**
  * The same title is used both to create the Info tab and to look it up by indexOfTab.
  */
 private String infoTitle = "Info";
 
 /**
  * One listener instance serves both the popup menu items and the DisplayedOCPanel buttons.
  */
 private PopupAction m_action;


 /**
  * Construction registers the table with MaterialLayerCtrl, so the panel shows nothing until a
  * material change reaches the table.
  */
 public MaterialTablePanel(){
   super();
   this.initComponents();
 }

 /**
  * Places the given panel in column 0, left of the table pane at gridx 1. With weightx 0.0 it
  * keeps its preferred width while the table absorbs the extra space.
  */
 public void addPanel(JPanel panel){
   gbl_bottom.gridx = 0;
   gbl_bottom.gridy = 0;
   gbl_bottom.gridheight = 1;
   gbl_bottom.gridwidth  = 1;
   gbl_bottom.fill = GridBagConstraints.BOTH;
   gbl_bottom.weighty = 1.0;
   gbl_bottom.weightx = 0.0;
   gbl_bottom.insets = new Insets(10, 5, 5, 5);

   bp_mainPanel.add(panel, gbl_bottom);
   this.validate();
 }
 
  public String getComment() {
   return ta_comment.getText();
 }

 /**
  * Reverses moveInfoPanelToTab by taking bp_info out of matInfo and re-adding it at gridx 3. Here
  * weightx is 0.0, whereas construction used 1.0, so after a restore the info box no longer takes
  * a share of extra width.
  */
 private void restoreInfoPanel(){
   if(matInfo != null) {
     matInfo.remove(bp_info);

     // matInfo is kept for a later move; only the tab is dropped once nothing is left in it.
     if (matInfo.getComponentCount() == 0)
       this.removeTabAt(this.indexOfTab(infoTitle));
   }
   gbl_bottom.gridx = 3;
   gbl_bottom.gridy = 0;
   gbl_bottom.fill = GridBagConstraints.BOTH;
   gbl_bottom.insets = new Insets(5, 5, 5, 5);
   gbl_bottom.weightx = 0.0;

   bp_mainPanel.add(bp_info, gbl_bottom);
   bp_mainPanel.validate();
 }
 
 
 /**
  * Takes bp_info out of the main panel and puts it into matInfo, building matInfo and its
  * constraints on the first call only.
  */
 private void moveInfoPanelToTab(){
   bp_mainPanel.remove(bp_info);

   if(matInfo == null) {
     matInfo          = new JPanel();
     matInfo.setLayout(new GridBagLayout());
     gbc_auxilary = new GridBagConstraints();
   }

   gbc_auxilary.gridx = 0;
   gbc_auxilary.insets = new Insets(5, 10, 5, 10);
   gbc_auxilary.anchor = GridBagConstraints.WEST;
   gbc_auxilary.fill   = GridBagConstraints.VERTICAL;
   gbc_auxilary.weighty = 2.0;
   gbc_auxilary.weightx = 2.0;

   matInfo.add(bp_info, gbc_auxilary);

   if( this.indexOfTab(infoTitle) == -1) // create once
     addTab(infoTitle, matInfo);

   matInfo.validate();
   bp_mainPanel.validate();
 }


 /**
  * With add true, wraps the panel in a new GridBagLayout panel and appends an "Orientation" tab;
  * every such call appends another tab. With add false, it removes the first tab titled
  * "Orientation".
  */
 public void updateOrientationPanel(JPanel panel, boolean add){

  if(add){
    JPanel formulaPanel          = new JPanel();
    formulaPanel.setLayout(new GridBagLayout());

    GridBagConstraints gbc_formulapan = new GridBagConstraints();

    gbc_formulapan.gridx = 0;
    gbc_formulapan.insets = new Insets(5, 10, 5, 10);
    gbc_formulapan.anchor = GridBagConstraints.WEST;
    gbc_formulapan.fill = GridBagConstraints.VERTICAL;
    gbc_formulapan.weighty = 2.0;
    gbc_formulapan.weightx = 2.0;

    formulaPanel.add(panel, gbc_formulapan);

    addTab("Orientation", formulaPanel);
  }
  else  // remove it
   this.removeTabAt(this.indexOfTab("Orientation"));
 }

 /**
  * This method sets up the panel.
  */
 private void initComponents() {
    // Must exist before createMenuItem and the DisplayedOCPanel buttons attach it as their
    // listener.
    m_action = new PopupAction();

    bp_mainPanel          = new JPanel(true);
    bp_mainPanel.setLayout(new GridBagLayout());

    gbl_bottom = new GridBagConstraints();

    sp_Table = new JScrollPane();
    sp_Table.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    sp_Table.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Material"));
    sp_Table.setPreferredSize(new Dimension(500, 250));
    sp_Table.setMinimumSize(new Dimension(300, 50));

    tbl_Material = new JTable();
    // Single selection gives removeWavelength exactly one row to map to a wavelength.
    tbl_Material.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tbl_Material.getTableHeader().setBackground(button_clr);
    tbl_Material.getTableHeader().setFont(title_fnt);

    tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

    // Every press is forwarded; showPopupMenu itself filters for the right button and for Tabular
    // materials.
    tbl_Material.addMouseListener(
          new MouseAdapter(){
            public void mousePressed(MouseEvent e){
              MaterialTablePanel.this.showPopupMenu(e);
            }
          });

    // refreshTable runs whenever a bound property named "Material" changes on the table, and this
    // is the only path that updates the info box, column layout and displayed-OC tab.
    tbl_Material.addPropertyChangeListener(
          "Material", 
          new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){
              MaterialTablePanel.this.refreshTable();
            }
          });

    sp_Table.setViewportView(tbl_Material);

    MaterialLayerCtrl.instance().addTable(tbl_Material);

    // The table's tab pane spans columns 1–2 with weightx 2.0 against the info box's 1.0, so 300
    // extra pixels split roughly 200 to the table and 100 to the info box.
    gbl_bottom.gridx = 1;
    gbl_bottom.gridy = 0;
    gbl_bottom.gridheight = 1;
    gbl_bottom.gridwidth = 2;
    gbl_bottom.fill = GridBagConstraints.BOTH;
    gbl_bottom.insets = new Insets(5, 0, 5, 0);
    gbl_bottom.weightx = 2.0;
    gbl_bottom.weighty = 1.0;

    tp_internal = new JTabbedPane();
    tp_internal.setTabPlacement(JTabbedPane.BOTTOM);

    this.bp_mainPanel.add(tp_internal, gbl_bottom);

    tp_internal.addTab("Material definition", sp_Table);

    // createMenuItem turns these titles into the action commands "Add" and "Remove" that
    // PopupAction checks.
    pm_Table = new JPopupMenu();
    pm_Table.add(createMenuItem("Add Wavelength"));
    pm_Table.add(createMenuItem("Remove Wavelength"));


    // actual Information Panel
    bp_info = new JPanel();
    bp_info.setLayout(new GridBagLayout());
    bp_info.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Material Info"));
    bp_info.setPreferredSize(new Dimension(150, 250));
    bp_info.setMinimumSize(new Dimension(150, 30));

    // gridheight 1, gridwidth 2 and weighty 1.0 carry over from the table pane's settings, because
    // they are not reset here.
    gbl_bottom.gridx   = 3;
    gbl_bottom.gridy   = 0;
    gbl_bottom.fill    = GridBagConstraints.BOTH;
    gbl_bottom.insets  = new Insets(5, 5, 5, 5);
    gbl_bottom.weightx = 1.0;

    bp_mainPanel.add(bp_info, gbl_bottom);

    GridBagConstraints gbl_info = new GridBagConstraints();

    // The info box stacks the type label in row 0, the scrollable formula label in row 1 and the
    // comment pane in row 2.
    lbl_materialType = new JLabel();
    lbl_materialType.setPreferredSize(new Dimension(130, 40));
    lbl_materialType.setMinimumSize(new Dimension(130, 30));
    lbl_materialType.setForeground(Color.black);

    gbl_info.gridx = 0;
    gbl_info.gridy = 0;
    gbl_info.gridheight = 1;
    gbl_info.gridwidth  = 1;
    gbl_info.fill = GridBagConstraints.VERTICAL;
    gbl_info.insets     = new Insets(5, 5, 0, 5);

    bp_info.add(lbl_materialType, gbl_info);

    JScrollPane infoPanes = new JScrollPane();
    infoPanes.setPreferredSize(new Dimension(140, 100));
    infoPanes.setMinimumSize(new Dimension(130, 30));

    lbl_formula = new JLabel();

    infoPanes.setViewportView(lbl_formula);

    lbl_formula.setForeground(Color.black);

    gbl_info.gridy   = 1;
    gbl_info.fill    = GridBagConstraints.BOTH;
    gbl_info.weightx = 1.0;
    // The comment pane added below keeps this weighty of 2.0, so the formula and comment panes
    // share extra height equally.
    gbl_info.weighty = 2.0;
    gbl_info.insets = new Insets(5, 5, 5, 5);

    bp_info.add(infoPanes, gbl_info);

    // The variable is reused for a second, independent scroll pane that holds the comment text
    // area.
    infoPanes = new JScrollPane();
    infoPanes.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Comment"));
    infoPanes.setPreferredSize(new Dimension(140, 100));
    infoPanes.setMinimumSize(new Dimension(130, 30));

    ta_comment = new JTextArea();
    infoPanes.setViewportView(ta_comment);

    gbl_info.gridy      = 2;
    // The REMAINDER gridheight makes the comment pane the last cell in its column.
    gbl_info.gridheight = GridBagConstraints.REMAINDER;
    gbl_info.anchor     = GridBagConstraints.SOUTH;
    gbl_info.insets     = new Insets(5, 5, 5, 5);
    bp_info.add(infoPanes, gbl_info);


    // The main panel becomes the first outer tab, ahead of any later Info or Orientation tabs.
    this.addTab("Material", bp_mainPanel);
}


 /**
  * The text is chosen by concrete type: tabular materials show only a type label, compound binary
  * materials show a fixed HTML description, and everything else shows a formula image. The last
  * branch casts to ParamMaterialBase, so any other material reaching it must be one.
  */
 private void updateInfo(Material smat){
   // The comment is overwritten on each refresh; edits in the text area are only read back through
   // getComment.
   ta_comment.setText(smat.getComment());

   if (smat instanceof Tabular || smat instanceof TabularAnisotropic) {
      lbl_materialType.setText("Tabular Material");
      lbl_formula.setText("");
      lbl_formula.setIcon(null);
    } else if (smat instanceof CompoundBinaryMaterial) {
      lbl_materialType.setText(" Compound Binary Material");
      // The <pre> block keeps the embedded \n line breaks, which HTML in a JLabel would otherwise
      // fold into spaces.
      lbl_formula.setText("<html><pre><font face=system><small><b>" +
                           "This material allows to interpolate\nbetween constituent materials, \n" +
                           "corresponding to composition nodes.\n" + "Optical constants are calculated as\n" +
                           "a function of composition" +
                           "</b></small></font></pre></html>");
      lbl_formula.setIcon(null);
    } else {
      lbl_materialType.setText("<html>" + smat.getMaterialType() + "\n" + "     Material" + "</html>");
      lbl_formula.setText("");
      lbl_formula.setIcon(((ParamMaterialBase) smat).getFormulaImage());
    }
 }

 /**
  * Requires the table model to be a MaterialTableModel holding a non-null material, because its
  * name is read for the border title.
  */
 private void refreshTable() {
  TableColumnModel tcm  = null;
  TableColumn tc = null;
  Material smat = ((MaterialTableModel)tbl_Material.getModel()).getMaterial();

  //update info panel
  updateInfo(smat);

  ((TitledBorder)sp_Table.getBorder()).setTitle("Material: " + smat.getName());

  // Wide layout case: for example, 8 columns give 20 + 7 × 50 = 370 px. Against a 500 px viewport,
  // 370 < 500, so auto-resize is switched back on and the columns stretch. Against a 300 px
  // viewport, resizing stays off and the as-needed horizontal scrollbar appears.
  int nclmn = tbl_Material.getColumnModel().getColumnCount();
  if(nclmn > 6){
   tcm = tbl_Material.getColumnModel();
   tc = tcm.getColumn(0);
   int width = 0;
   // The first column is capped at 20 px; every other column gets a preferred 50 px.
   tc.setMaxWidth(20);
   tc.setPreferredWidth(20);
   width+=20;

   for(int i=1; i<nclmn; i++){
    tc = tcm.getColumn(i);
    tc.setPreferredWidth(50);
    width+=50;
   }

   // The info box moves out of the main panel only on the first refresh past six columns, leaving
   // more width for the table.
   if(!isInfoPanelMoved){
      moveInfoPanelToTab();
      isInfoPanelMoved=true;
    }

    // Resizing is turned off and the pane revalidated before measuring. If the fixed column widths
    // fit in the visible width of the viewport, resizing is turned back on so they stretch to
    // fill it.
    tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.sp_Table.validate();

    System.out.println("Width = "+width+" VeiPort Width= "+sp_Table.getViewport().getViewSize().width);
    
    if(width < sp_Table.getViewport().getExtentSize().width){
      tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
    
   }
   else{
    // With six or fewer columns, the table always fills the viewport and the info box returns
    // beside it.
    tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    
    if(isInfoPanelMoved){
       restoreInfoPanel();
       isInfoPanelMoved=false;
    }
  }

  // updateUI reapplies the current look and feel to the scroll pane after the column and layout
  // changes.
  this.sp_Table.validate();
  this.sp_Table.updateUI();

  // The first parametrized material creates the panel as tab 1 and reselects tab 0 so the table
  // stays in front. Later ones reload the panel's list and re-add the tab if an earlier
  // non-parametrized material removed it. For other materials the tab is dropped, but m_dispPanel
  // is kept for reuse.
  if (smat instanceof ParamMaterialBase) {
    if (m_dispPanel == null) {
        m_dispPanel = new DisplayedOCPanel(smat);
        tp_internal.addTab("Displayed OC", m_dispPanel);
        tp_internal.setSelectedIndex(0);
    }
    else{
      m_dispPanel.setMaterial2(smat);

      if(tp_internal.getTabCount() < 2)
        tp_internal.addTab("Displayed OC", m_dispPanel);
    }
  }
  else {
    if(m_dispPanel != null && tp_internal.getTabCount() > 1)
      tp_internal.removeTabAt(1);
  }

 }

 /**
  * The action command comes from the title prefix. A title starting with neither "Add" nor
  * "Remove" keeps Swing's default command, the item text, which PopupAction ignores.
  */
 private JMenuItem createMenuItem(String title){
  JMenuItem menuItem = new JMenuItem();

      menuItem.setHorizontalAlignment(SwingConstants.LEFT);
      menuItem.setText(title);
      menuItem.setPreferredSize(new Dimension(130, 27));
      menuItem.setBackground(button_clr);
      menuItem.addActionListener(m_action);
      if(title.startsWith("Add")){
        menuItem.setActionCommand("Add");
      }
      else
       if(title.startsWith("Remove")){
        menuItem.setActionCommand("Remove");
      }

  return menuItem;
 }


 /**
  * Only a right-button press on a Tabular material opens the menu, offset 30 px right and 10 px
  * down from the click.
  */
 private void showPopupMenu(MouseEvent ev) {
  if ( SwingUtilities.isRightMouseButton(ev) ) {
    Material smat = ((MaterialTableModel)tbl_Material.getModel()).getMaterial();
    if(! (smat instanceof Tabular))
     return;

    pm_Table.show(tbl_Material, ev.getX()+30, ev.getY()+10);
  }
 }

 /**
  * Asks for a wavelength in the model's current unit, which getUnit("1") returns as an index into
  * Wavelength.Label, and adds a row to the Tabular material. A cancelled dialog returns null and
  * changes nothing.
  */
 private void addWavelength(ActionEvent ev){
  double wl=0;
  String anStr = null;
  MaterialTableModel mtm = (MaterialTableModel)tbl_Material.getModel();
  int units = mtm.getUnit("1");
  String options[] = {"Please Input Wavelength in [" + Wavelength.Label[units] + "]", "You would like to add"};
  anStr = Handler.instance().popInputDialog(options, "Adding Wavelength", "info");

  if(anStr == null)
    return;

  try {
    wl = UtilsLeo.stringToDouble(anStr);    
  }
  catch(Exception e) {
    // The prompt array is reused to carry the error message.
    options[0] = anStr + " is NOT a Valid Number";
    options[1] = "Please try again";
    Handler.instance().popMessage(options, "NOT valid Input", "error");
    return;
  }

  Wavelength wavelen = new Wavelength(units, wl);
  // The cast relies on showPopupMenu opening the menu only for Tabular materials.
  Tabular smat = (Tabular)mtm.getMaterial();

  // Inside the material's range, the new row's optical constants come from calOC at that
  // wavelength. Outside it, a fixed OptCnst built from RI_O, 1.5 and 0.0 is stored instead.
  if(smat.inRange(wavelen)){
   OptCnst opc = smat.calOC(wavelen);
   smat.add(wavelen, opc);
   mtm.fireChange();
  }
  else{
    OptCnst opc = new OptCnst(OptCnst.RI_O, 1.5, 0.0);
    smat.add(wavelen, opc);
  }

  mtm.fireChange();
 }



 /**
  * Table row r maps to wavelength r − 1, so selecting row 3 removes getWavelength(2). Row 0 has no
  * wavelength under this mapping and is rejected, as is an empty selection.
  */
 private void removeWavelength(ActionEvent ev){

  int selRowIndex = tbl_Material.getSelectedRow();

  if(selRowIndex== -1 || selRowIndex == 0){
   String options[] = {"Please select a Row corresponding", "To a Wavelength you want to Remove"};
   Handler.instance().popMessage(options, "Wavelength NOT selected", "error");
   return;
  }

  MaterialTableModel mtm = (MaterialTableModel)tbl_Material.getModel();

  int units = mtm.getUnit("1");

  Tabular         smat = (Tabular)mtm.getMaterial();
  Wavelength  wavelen = smat.getWavelength(selRowIndex-1);

  String options[] = {"You are abouit to Remove", "Following Wavelength: " +
      wavelen.getValue(units)+ ","+Wavelength.Label[units] , "Do you want to proceed(Y/N)?"};

  // The material is changed only on an explicit YES; NO or closing the dialog leaves it untouched.
  if(Handler.instance().popConfirmDialog(options, "Confirm Wavelength", "YES_NO", JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION){
    smat.delete(wavelen);
    mtm.fireChange();
  }
 }


  /**
   * Lists the current material's displayed optical constants as tags made of "N@" or "K@" and a
   * wavelength in Ångström display form. A combo box and wavelength field edit new entries, and
   * the Add and Remove buttons are routed through the outer m_action.
   */
  class DisplayedOCPanel extends JPanel{

    Material        s_mat;
    LordanoListModel s_model;

    JComboBox cb_OC;
    JTextField tf_wl;
    JButton btn_roc;
    JList m_list;

    /**
     * Index 0, "n", maps to the "N@" prefix and index 1, "k", maps to "K@"; selectDisplayedOC
     * relies on this same order.
     */
    final String[] OC_SELECTION = {"n","k"};

    /**
     * buildLayout must run first because it assigns s_model, which setMaterial2 clears and fills.
     */
    DisplayedOCPanel(Material smat){
      super();
      buildLayout();
      setMaterial2(smat);
    }

    private void buildLayout(){
      String tips[] = null;
      this.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));

      GridBagLayout      gridbag = new GridBagLayout();
      this.setLayout(gridbag);
      GridBagConstraints c       = new GridBagConstraints();
      //list on the left
      c.gridheight = 4;
      c.gridwidth = 1;
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(5,  5, 5, 5);
      c.fill = GridBagConstraints.BOTH;
      c.weighty = 1.0;
      c.weightx = 1.0;

      tips = new String[]{"A list of displayed Optical constants", "To envoke popup menu: right click the mouse"};

      m_list = new JList();
      JScrollPane lstScrollPane = Handler.instance().createList(150, 200, m_list, "Displayed OC");
      // The cast requires Handler.createList to install a LordanoListModel on the list.
      s_model = (LordanoListModel)m_list.getModel();

      gridbag.setConstraints(lstScrollPane, c);
      this.add(lstScrollPane);

      m_list.addMouseListener(
          new MouseAdapter(){
            public void mousePressed(MouseEvent e){
              // Pressing on a list entry loads its type and wavelength into the editors and
              // enables the Remove button.
              if(m_list.getSelectedIndex() != -1)
                selectDisplayedOC(m_list.getSelectedIndex());
            }
          });
      
      //right side
      c.gridheight = 1;
      c.gridwidth = 1;
      c.gridx = 1;
      c.gridy = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(5,  5, 5, 5);
      c.fill = GridBagConstraints.BOTH;
      c.weighty = 1.0;
      c.weightx = 1.0;
      JPanel rightSide = new JPanel();
      gridbag.setConstraints(rightSide, c);
      this.add(rightSide);

      GridBagLayout      rightLayout = new GridBagLayout();
      rightSide.setLayout(rightLayout);
      GridBagConstraints rc       = new GridBagConstraints();

      rc.gridheight = 1;
      rc.gridwidth = 1;
      rc.gridx = 0;
      rc.gridy = 0;
      rc.anchor = GridBagConstraints.WEST;
      rc.weightx=1.0;
      rc.weighty=1.0;
      rc.fill = GridBagConstraints.NONE;
      rc.insets = new Insets(5,  5, 5, 5);

      JLabel label = new JLabel("Optical Constant: ");
      rightLayout.setConstraints(label, rc);
      rightSide.add(label);

      rc.gridy = 1;
      label = new JLabel("Wavelength, nm : ");
      rightLayout.setConstraints(label, rc);
      rightSide.add(label);

      rc.gridy = 0;
      rc.gridx = 1;
      tips = new String[]{"Select Optical constant type"};
      cb_OC = Handler.instance().createComboBox(100, 25, tips);
      cb_OC.setModel( new DefaultComboBoxModel(OC_SELECTION));
      cb_OC.setSelectedIndex(0);
      rightLayout.setConstraints(cb_OC, rc);
      rightSide.add(cb_OC);

      rc.gridy = 1;
      rc.gridx = 1;
      tips = new String[]{"Optical constant's Wavelength"};
      // The default text is in nanometres, matching the label and the Wavelength.NM unit used when
      // adding.
      tf_wl = Handler.instance().createTextField("632.8", 100, 25, tips);
      rightLayout.setConstraints(tf_wl, rc);
      rightSide.add(tf_wl);

      tips = new String[]{"Add new displayed Optical Constant"};
      rc.gridy = 2;
      rc.gridx = 0;
      rc.gridwidth  = 2;
      JButton btn = Handler.instance().createFullButton("Add Optical Constant", null, 200, 25, tips, m_action, "add_oc");
      rightLayout.setConstraints(btn, rc);
      rightSide.add(btn);

      tips = new String[]{"Remove selected Optical Constant"};
      rc.gridy = 3;
      rc.gridx = 0;
      rc.gridwidth  = 2;
      btn_roc = Handler.instance().createFullButton("Remove Optical Constant", null, 200, 25, tips, m_action, "rem_oc");
      rightLayout.setConstraints(btn_roc, rc);
      rightSide.add(btn_roc);
      // Stays disabled until selectDisplayedOC enables it, and removeDisplayedOC2 disables it
      // again after a removal.
      btn_roc.setEnabled(false);
    }
    /**
     * Resets the list to the material's display parameters, keeping only names that contain '@'. A
     * material with no parameters leaves the list empty.
     */
    protected void setMaterial2(Material smat){
      List params=null;
      s_mat = smat;
      s_model.clear();

      if( ! (params=s_mat.getDisplayParameters()).isEmpty()){
        Parameter param=null;
        String str = null;

        for(Iterator it=params.iterator(); it.hasNext(); ){
          param = (Parameter)it.next();
          str = param.getName();
          if(str.indexOf("@")!=-1)
            s_model.addElement(str);
        }
      }
    }

    /**
     * The material must be a ParamMaterialBase, the text must be a non-blank number, and the
     * wavelength in nm must be inside the material's range. Each failure shows a message and
     * returns without changes.
     */
    protected void addDisplayedOC2() {
      String wl_str=null;
      Wavelength wl=null;
      String doc;// Displayed Optical Constants

      JTable tbl = MaterialTablePanel.this.tbl_Material;

      Material smat = ( (MaterialTableModel) tbl.getModel()).getMaterial();

      if(!(smat instanceof ParamMaterialBase)){
        String options[] = {"This operation is valid only for Parametrized materials", "No action is taken"};
        Handler.instance().popMessage(options, "Unvalid operation", "warning");
        return;
      }

      wl_str = tf_wl.getText().trim();
      if(StringUtils.isBlank(wl_str) || !UtilsLeo.isDoubleString(wl_str)){
        Handler.instance().setSpecialBorder(tf_wl, false);
        String options[] = {wl_str + " is invalid wavelength", "Please correct it and try again"};
        Handler.instance().popMessage(options, "Invalid input", "error");
        return;
      }

      double wl_val = UtilsLeo.stringToDouble(wl_str);
      wl = new Wavelength(Wavelength.NM, wl_val);
      if(!smat.isInRange(wl)){
        String options[] = {"Wavelength: "+wl_str+" is outside of range for material: "+smat.getName(),
                             "Please update the material or change selected wavelength"};
        Handler.instance().popMessage(options, "Invalid wavelength", "warning");
        return;
      }

      String unit="";
      if(cb_OC.getSelectedIndex() == 0)
        unit="N@";
      else
        unit="K@";

      // The tag stores the wavelength in Ångström display form: 632.8 nm with n selected gives
      // "N@" followed by the display value of 6328 Å.
      wl_str=wl.getDisplayValue(Wavelength.ANGSTROM);
      doc=unit+wl_str;

      ((ParamMaterialBase)smat).addDisplayedOC(doc);

      // There is no duplicate check, so adding the same tag twice lists it twice.
      s_model.addElement(doc);
    }

    /**
     * The inverse of the tag format: any tag without "N@" selects k. The text after '@' is parsed
     * as Ångström and shown back in nm.
     */
    private void selectDisplayedOC(int index){
      String item = s_model.getRecord(index);
      if(item.indexOf("N@") != -1)
        cb_OC.setSelectedIndex(0);
      else
        cb_OC.setSelectedIndex(1);

      double wlen = UtilsLeo.stringToDouble(item.substring(item.indexOf('@')+1));
      Wavelength wlm = new Wavelength(Wavelength.ANGSTROM, wlen);

      tf_wl.setText(wlm.getDisplayValue(Wavelength.NM));
      btn_roc.setEnabled(true);
    }

    /**
     * Does nothing without a list selection. The tag is removed from the material and the list
     * only when the current material is a ParamMaterialBase.
     */
    protected void removeDisplayedOC2() {
    
      int itemInd = m_list.getSelectedIndex();
      if(itemInd != -1){
        JTable tbl = MaterialTablePanel.this.tbl_Material;
        
        String item = s_model.getRecord(itemInd);
        Material smat = ( (MaterialTableModel) tbl.getModel()).getMaterial();
        if (smat != null && smat instanceof ParamMaterialBase) {
          ( (ParamMaterialBase) smat).removeDisplayedOC(item);
          s_model.removeElementAt(itemInd);
          btn_roc.setEnabled(false);
        }
      }//else ignore operation
    }
 }

  /**
   * Dispatches first on the source type, then on the action command. The "add_oc" and "rem_oc"
   * buttons live inside m_dispPanel, so that panel already exists whenever they are clicked.
   */
  protected class PopupAction implements ActionListener {

    protected PopupAction(){ super(); }

    public void actionPerformed(ActionEvent e){
      Object source = e.getSource();

      if(source instanceof JMenuItem){
        JMenuItem mi = (JMenuItem)source;
        String actionCommand = mi.getActionCommand();

        if(actionCommand.equals("Add"))
          MaterialTablePanel.this.addWavelength(e);
        else
          if(actionCommand.equals("Remove"))
            MaterialTablePanel.this.removeWavelength(e);
        return;
      }
      else
       if(source instanceof JButton){
          JButton mi = (JButton)source;
          String actionCommand = mi.getActionCommand();
          if(actionCommand.equals("add_oc"))
           MaterialTablePanel.this.m_dispPanel.addDisplayedOC2();
          else
           if(actionCommand.equals("rem_oc"))
             MaterialTablePanel.this.m_dispPanel.removeDisplayedOC2();
          return;
       }
     
     
    }
  }


  /**
   * Standalone launch: the material is handed to MaterialLayerCtrl only after the panel exists, so
   * its table is already registered when the material is set.
   */
  public static void main(String[] args){

  Handler.instance().configureLog();

  Frame frame = UtilsLeo.getFrame();
  frame.setLayout(new BorderLayout());
  MaterialTablePanel mtp = new MaterialTablePanel();
  
  frame.add(mtp);

  Material mat = (Material)DbManager.instance().getItem("Material", "Si.mat");
  MaterialLayerCtrl.instance().setMaterial(mat);

  frame.pack();

  frame.show();

 }

}
