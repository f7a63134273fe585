/*
 * Builds the Swing panel where image calculations are prepared. The top row has four columns: the
 * measurement maps, a tree of calculation sets with their maps, the ROI labels of the selected
 * set's first map, and the filmstacks stored in the database. The bottom row shows one filmstack
 * for editing, with its parameter table and tabs for measurement and calculation conditions. Every
 * popup item and checkbox is routed by its action command through one shared ClickAction, which
 * calls TopPanel or BottomPanel methods that work on the shared ImageReviewCntl singleton.
 * Property changes from that controller rebuild the map list and the set tree. An ROI label
 * containing "-->" marks an ROI with a mapped filmstack, and the ROI name is the text before that
 * marker.
 */
package lordano.image;

import java.awt.Component;
import java.awt.Dimension;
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
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.LinkHelper;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.ui.dialog.FilmstackEditorDialog;
import lordano.ui.dialog.LayerCreator;
import lordano.ui.dialog.MainFilmstackPanel;
import lordano.ui.dialog.MainParameterTablePanel;
import lordano.ui.dialog.MaterialCreator;
import lordano.ui.dialog.SpectraParametersCalcPanel;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.PlotToolTipManager;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.FilmstackTableModel;

/**
 * The calculation preparation panel is entry point for image analysis.
 * It consist of two main parts. The top one controls the calculation
 * sets, setting ROI's and mapping ROI to their corresponding
 * filmstacks.<br>
 * The bottom part displays mapped/default filmstack--Ambient,
 * Substrate info and layers with the corresponding material and
 * nominal thickness. The panel also includes the filmstack parameter
 * panel and the measurement/calculation conditions. <br>
 * The fixed parameters panel represents only one parameter set
 * of the selected calculation set.
 */
public class ImageCalcPrepPanel extends TabPanel
{
    /**
     * Class logger
     */
    private static Category logger =
        Category.getInstance("lordano.image.ImageCalcPrepPanel");

    /**
     * Bottom panel of the calculation prep view.
     * Displays mapped/selected filmstack  and parameters for
     * this filmstack, allow to edit filmstack materials and
     * parameters.
     */
    private BottomPanel m_bottomPanel;

    /**
     * Generic Action listener for the prep panel.
     * Handles action events from all panel's buttons and menu items.
     */
    private ClickAction m_action;
    /**
     * Shared controller from ImageReviewCntl.instance(). It is the source for map names,
     * calculation sets, links and the calcOptions flags that the checkboxes change, and it is the
     * target of every add, remove and select action in this panel.
     */
    private ImageReviewCntl m_control;

    /**
     * The Top panel of the calculation prep view.
     * Displays lists of created measurement maps, calculation sets,
     * roi linking area and list of filmstacks to map to a selected roi.
     */
    private TopPanel m_topPanel;

    /**
     * Creates instance of calculation preparation panel
     * consisting of two main sub-panels.
     */
    public ImageCalcPrepPanel()
    {
        super(4, "Calculation Preparation");
        initComponents();
    }

    public void addPanel(JComponent panel)
    {
    }

    /**
     * Reports that enlarging is allowed for any pair of directions; neither argument is read.
     */
    public boolean canEnlarge(int sectionDir, int categoryDir)
    {
        return true;
    }

    public void removeComponent(int index)
    {
    }

    public JComponent getPanel(int categoryIndex)
    {
        return null;
    }

    /**
     * Utility method for testing/debug purpose.
     * @param args
     */
    public static void main(String[] args)
    {
        // Sets up logging, the look and feel and evaluation mode, then loads the Administrator
        // profile before the panel is built, because the constructor already queries the
        // controller and the filmstack database to fill its lists.
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        Handler.instance().setEvaluation(true);
        ConfigurationManager mgr = ConfigurationManager.instance();
        mgr.loadUserProfile("Administrator");
        ImageCalcPrepPanel test = new ImageCalcPrepPanel();
        // Fetches one stored filmstack by name and hands it to the bottom panel, so the harness
        // starts with a filled filmstack view.
        FilmStack r = (FilmStack)DbManager.instance().getItem(
                                        "Filmstack",
                                        "oxide2000");
        test.setFilmStack(r);
        JDialog d = new JDialog(UtilsLeo.getFrame(), true);
        d.getContentPane().add(test);
        d.setSize(new Dimension(500, 400));
        // pack() runs after setSize and resizes the dialog to its preferred size, so the 500 by
        // 400 size set just before does not last.
        d.pack();
        UtilsLeo.centerDialog(d);
        // The dialog was created modal, so this call blocks until the user closes it.
        d.setVisible(true);

    }

    /**
     * Displays the filmstack and its parameters in the bottom panel.
     * @param filmstack FilmStack Object to set
     */
    public void setFilmStack(FilmStack filmstack)
    {
        // The bottom panel keeps this filmstack as its current one. Later ROI mappings read it
        // back through getFilmstackFromPanel, and layer edits change it in place.
        m_bottomPanel.setFilmstackData(filmstack);
    }

    final void editFilmstack()
    {
        // Uses the name selected in the filmstack list. Nothing happens when no name is selected
        // or when the database returns no filmstack for it.
        String flm_name = (String) m_topPanel.
                            s_flmList.getSelectedValue();
        if(flm_name == null)
            return;
        FilmStack flm =
            (FilmStack) DbManager.instance().getItem("Filmstack",
                flm_name);
        if(flm == null)
            return;
        FilmstackEditorDialog editor = new FilmstackEditorDialog(
                UtilsLeo.getFrame(), true);
        editor.setFilmStack(flm);
        editor.setVisible(true);
        // After the editor returns, the edited filmstack is shown only while the editor is still
        // displayable. If the editor was already disposed, the bottom panel keeps its previous
        // filmstack.
        if(editor != null && editor.isDisplayable())
        {
            setFilmStack(editor.getFilmstack());
            editor.dispose();
        }

    }

    final boolean loadFilmstack()
    {
        // Returns true only when a non-empty name is selected and the database returns a filmstack
        // for it. loadAndMapFilmstack depends on this result so that it never maps a filmstack
        // that failed to load.
        boolean done = false;
        String flm_name = (String) m_topPanel.
                                        s_flmList.getSelectedValue();
        if(!StringUtils.isEmpty(flm_name))
        {
            FilmStack flm =
                (FilmStack) DbManager.instance().getItem("Filmstack",
                    flm_name);
            if(flm != null)
            {
                setFilmStack(flm);
                done = true;
            }
        }
        return done;
    }

    /**
     * Initialize all GUI components
     */
    private void initComponents()
    {
        // m_action must exist before TopPanel is constructed, because TopPanel builds all its
        // popup menus with this listener during its own construction.
        m_control = ImageReviewCntl.instance();
        m_action = new ClickAction();
        // top panel having list of measurements and calculation parts
		m_topPanel = new TopPanel();

		// The top panel fills its cell in both directions and gets all the spare width and height.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(m_topPanel, gbc);

		add(m_topPanel);

		// bottom panel having filmstack's materials, layers and
        // calculation parameters
		m_bottomPanel = new BottomPanel();
		// Only the row changes, so the bottom panel takes the same fill and weights as the top one
		// and sits in the row beneath it, sharing the extra height equally.
		gbc.gridy = 1;
		gbl.setConstraints(m_bottomPanel, gbc);
		add(m_bottomPanel);

		// register property listener for controller
		m_control.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
			    String prop = e.getPropertyName();
                // Only two controller properties are handled. A change in the measurement map list
                // refills the data map list, and a change in the links rebuilds the calculation
                // set tree. Any other property is ignored.
                if (prop.equals("mes_map_list_changed"))
                    m_topPanel.populateDataMaps();
                else
                if (prop.equals("link_map_list_changed"))
                    m_topPanel.refreshCalcTree();
			}
		});

	}

	/**
	 * Generic listener for buttons actions of this panel
	 */
	class ClickAction implements ActionListener{
	    public void actionPerformed(ActionEvent ev)
	    {
	        // The source is cast to AbstractButton, so this listener handles events from buttons,
	        // checkboxes and menu items only. The action command then selects exactly one branch,
	        // and a command with no branch does nothing.
	        AbstractButton b = (AbstractButton)ev.getSource();
	        String ac_command = b.getActionCommand();
	        if(ac_command.equals("data_map_add"))
	        {
	            // Passing null means no set is named, so addMeasurementToCalcSet falls back to the
	            // only set, the tree selection or a selection dialog.
	            m_topPanel.addMeasurementToCalcSet(null);
	        }else
	        if(ac_command.equals("data_map_create"))
	        {
	            m_topPanel.createCalcSet();
	        }
	        else
	        if(ac_command.equals("calc_remove"))
	        {
	            m_topPanel.removeSelectedCalc();
	        }
	        else
            if(ac_command.equals("calc_current"))
            {
                m_topPanel.selectCalculation2();
            }else
            if(ac_command.equals("roi_remove"))
            {
                 m_topPanel.removeRoi();
            }else
            if(ac_command.equals("roi_remove_flm"))
            {
                 m_topPanel.unmapFilmstack();
            }else
            if(ac_command.equals("roi_set_flm"))
            {
                 m_topPanel.mapCurrentFilmstackToRoi();
            }else
            if(ac_command.equals("roi_view_mapped_flm"))
            {
                 m_topPanel.reviewMappedFilmstack();
            }else
            if(ac_command.equals("roi_toggle_calculate"))
            {
                 m_topPanel.toggleRoiCalculate();
            }else
            if(ac_command.equals("flm_edit"))
            {
                editFilmstack();
            }else
            if(ac_command.equals("flm_load"))
            {
                loadFilmstack();
            }else
            if(ac_command.equals("flm_map"))
            {
                m_topPanel.loadAndMapFilmstack();
            }else
            if(ac_command.equals("flm_refresh"))
            {
                m_topPanel.populateFilmstackList();
            }else
            if(ac_command.equals("aoi_correction"))
            {
                // The check runs only when the box is being ticked and no AOI calibration exists.
                // In that case a warning is shown, the box is unticked, and the method returns
                // without telling the controller. Unticking is always passed on.
                if(((JCheckBox)ev.getSource()).isSelected() &&
                   !ImageReviewCntl.instance().hasAOICalibration())
                {
                    String[] c = {"AOI calibration data is not available",
                                  "Please use the test wafer to set AOI calibration",
                                  "Or import and set existing calibration data",
                                  "Before enabling AOI correction in calculations"
                                  };
                    Handler.instance().popMessage(c,
                        "No Calibration data",
                        "warning");
                    ((JCheckBox)ev.getSource()).setSelected(false);
                    return;
                 }
                // Passes the current tick state to the controller, so calculations use AOI
                // correction exactly when the box is ticked.
                ImageReviewCntl.instance().setUseAOICalibration(((JCheckBox)ev.getSource()).isSelected());
            }else
            if(ac_command.equals("difference")) //toggle button
            {
                // The source may be a JCheckBox, which extends JToggleButton, so this cast holds
                // for the checkboxes in CalculationConditions. The flag is written straight into
                // the controller's shared calcOptions.
                m_control.calcOptions.difference = ((JToggleButton)ev.getSource()).isSelected();
            }else
            if(ac_command.equals("display")) //toggle button
            {
                m_control.calcOptions.useDisplayParams = ((JToggleButton)ev.getSource()).isSelected();
            }
 	    }

	}

	/**
	 * This inner class contains the lists for measurement maps,
	 * calculation sets, ROIs and filmstacks used for mapping
	 * ROI to filmstacks
	 *
	 */
	class TopPanel extends JPanel
	{
	    /**
	     * List of filmstacks from the database
	     */
	    private JList s_flmList;

	    /**
	     * List of roi links
	     */
	    private JList s_roiList;

        /**
         * The popup menus for the lists of this panel
         */
        private JPopupMenu m_calcPopup;
        private JPopupMenu m_flmPopup;
        private JPopupMenu m_mapPopup;
        private JPopupMenu m_roiPopup;
        /**
         * Tree of calculation sets
         */
        private JTree s_calcTree;

        /**
         * The list of measurement map that were either loaded or
         * created from loaded maps in preparation
         */
        private JList s_dataMapList;

        private PlotToolTipManager m_tipManager;

	    /**
	     * Creates new instance of the tp sub-panel
	     */
	    TopPanel()
	    {
	        // Passing true makes the panel double buffered.
	        super(true);
	        initLayout();
	    }

	    /**
	     * Build all gui components for the tp panel.
	     */
	    private void initLayout()
        {
            GridBagLayout g = new GridBagLayout();
            setLayout(g);

            // The tip manager draws the HTML tip windows shown while a data map is held down with
            // the left button.
            m_tipManager = new PlotToolTipManager(this);

            // panel for material sets
            GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1,
                    1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0);
            // A left press shows the pressed map's attribute HTML in a tip window at the pointer,
            // but only when the map and its attributes exist. Any other button opens the map popup
            // 10 pixels to the right of the pointer. The tip is hidden again on left release.
            s_dataMapList = new JList();
            s_dataMapList.addMouseListener(new MouseAdapter()
            {
                 public void mousePressed(MouseEvent me)
                 {
                     if(SwingUtilities.isLeftMouseButton(me))
                     {
                         String map_name =
                             (String)s_dataMapList.getSelectedValue();
                         if(map_name != null)
                         {
                             ImagePlusEigen map = m_control.getMap(map_name);
                             if((map != null) &&
                                (map.getAttributes() != null)
                               ) m_tipManager.showTipWindow(
                                                    me.getPoint(),
                                                    map.getAttributes().
                                                                getDisplayHTML());
                       }
                     }
                     else
                          m_mapPopup.show(s_dataMapList,
                                                 me.getX() + 10,
                                                 me.getY());
                 }
                 public void mouseReleased(MouseEvent me)
                 {
                     if(SwingUtilities.isLeftMouseButton(me))
                        m_tipManager.hideTipWindow();
                 }
                });
            // Builds all four popup menus at once. Each menu holds only labels, tips and commands
            // and does not refer to the lists, so it can be built before the other lists exist.
            createPopupMenus();
            JScrollPane sp = Handler.instance().
                                createList(200, 200, s_dataMapList, "Data Maps");
            // Fills the list with the controller's current map names. Later refills come from the
            // controller's mes_map_list_changed event.
            populateDataMaps();
            g.setConstraints(sp, con);
            add(sp);

            //calculation sets' tree

            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Calculation");
            // The root is named "Calculation". Its children are calculation set nodes, and their
            // children are map names.
            DefaultTreeModel model = new DefaultTreeModel(rootNode);
            s_calcTree = new JTree(model);
            s_calcTree.setEditable(false);
            // Single selection keeps getLastSelectedPathComponent meaning the one node that every
            // tree action works on.
            s_calcTree.getSelectionModel().
                setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            s_calcTree.setShowsRootHandles(true);
            // The tree is filled once here. After that, the controller's link_map_list_changed
            // event and removeSelectedCalc rebuild it.
            refreshCalcTree();
            // Tree selection drives the ROI list and the measurement conditions tab. Selecting the
            // root empties the ROI list. A leaf is a map name, and belongToMesSet gives its set.
            // Any other non-root node is itself a set name. In both cases the ROI labels of the
            // set's first linked measurement are listed, and its fixed parameter goes to the
            // measurement conditions tab.
            s_calcTree.addTreeSelectionListener(new TreeSelectionListener()
                        {
                            public void valueChanged(TreeSelectionEvent ev)
                            {
                                DefaultMutableTreeNode node =
                                        (DefaultMutableTreeNode)
                                        s_calcTree.
                                        getLastSelectedPathComponent();
                                // Null occurs when the selection is cleared. The root is tested
                                // before isLeaf because an empty root is also a leaf. Set nodes
                                // built by refreshCalcTree always have at least one child, so a
                                // leaf below the root is always a map node.
                                if (node == null) return;
                                //
                                // Else, update the actual values for
                                //    the selected node
                                //
                                if(node.isRoot())
                                {
                                    ((LordanoListModel)s_roiList.getModel()).clear();
                                    s_roiList.repaint();
                                }else
                                if (node.isLeaf())
                                {
                                    String userObj = (String)node.getUserObject();
                                    String set_name =
                                        m_control.belongToMesSet(userObj);
                                    if(set_name != null)
                                    {
                                        ImagePlusEigen[] maps = m_control.
                                                        getLinkedMeasurement(set_name);
                                        if((maps != null) && (maps.length != 0))
                                        {
                                            showRoiLinks(maps[0]);
                                            // The parameter panel takes an array. A missing fixed
                                            // parameter is passed as a null array, not as an array
                                            // holding null.
                                            Parameter[] par = new Parameter[1];
                                            par[0] = m_control.
                                                        getCalcSetFixedParameter(set_name);
                                            if(par[0] == null) par = null;
                                            m_bottomPanel.
                                                m_fixedCalcPanel.setParameters(par, 0);
                                        }
                                    }
                                }else
                                if(!node.isRoot())
                                {
                                    String set_name = (String)node.getUserObject();
                                    ImagePlusEigen[] maps = m_control.
                                                getLinkedMeasurement(set_name);
                                    if((maps != null) && (maps.length != 0))
                                    {
                                        showRoiLinks(maps[0]);
                                        Parameter[] par = new Parameter[1];
                                        par[0] = m_control.
                                                    getCalcSetFixedParameter(set_name);
                                        if(par[0] == null) par = null;
                                        m_bottomPanel.
                                            m_fixedCalcPanel.setParameters(par, 0);
                                    }
                                }
                           }//end of method def
                    }//end of class definition
                    );

          //also need menu entries

          s_calcTree.addMouseListener(new MouseAdapter()
                  {
                      // Right presses open the set popup for the node that is already selected;
                      // the root never gets the popup. The remove and select actions in that popup
                      // read this same selection.
                      public void mousePressed(MouseEvent me)
                      {
                          DefaultMutableTreeNode node =
                              (DefaultMutableTreeNode)
                              s_calcTree.getLastSelectedPathComponent();

                          if(node != null)
                          {
                              if(!node.isRoot() &&
                                  SwingUtilities.isRightMouseButton(me))
                                  m_calcPopup.
                                              show(s_calcTree,
                                                   me.getX() + 10, me.getY() + 5);
                          }
                      }
                  });

            JScrollPane sp_a = Handler.instance().
                                createScrolledComponent(200, 200,
                                     s_calcTree,
                                     "Calculation Sets");
            // The data maps, sets, ROIs and filmstacks occupy grid columns 0 to 3 in that order,
            // each with equal weight, so they share the width evenly.
            con.gridx = 1;
            g.setConstraints(sp_a, con);
            add(sp_a);
            //
            s_roiList = new JList();
            JScrollPane sp_b = Handler.instance().
                                     createList(200, 200,
                                                s_roiList,
                                                "Roi List");

            // Only right presses on a selected ROI open the menu. The two filmstack items are
            // found by their action commands and are enabled only when the label contains "-->",
            // meaning a filmstack is mapped. An unmapped ROI therefore offers no unmap or review.
            s_roiList.addMouseListener(new MouseAdapter()
            {
                 public void mousePressed(MouseEvent me)
                 {
                     if(s_roiList.getSelectedIndex() == -1)
                         return;
                     String roi_name =
                         ((LordanoListModel)s_roiList.getModel()).
                                                getRecord(s_roiList.getSelectedIndex());
                     if(roi_name != null)
                        if(SwingUtilities.isRightMouseButton(me))
                        {
                           // Slot 0 holds the unmap item and slot 1 the review item. Both are
                           // found by command, not by position, so reordering the menu does not
                           // break the lookup.
                           JMenuItem[] mi = new JMenuItem[2]; //filmstack
                           Component[] c = m_roiPopup.getComponents();
                           //remove filmstack, view filmstack
                            for(int i = 0; i < c.length; i++)
                            {
                               if(c[i] instanceof JMenuItem)
                               {
                                   if(((JMenuItem)c[i]).getActionCommand().
                                        equals("roi_remove_flm"))
                                        mi[0] = (JMenuItem)c[i];
                                   else
                                   if(((JMenuItem)c[i]).getActionCommand().
                                        equals("roi_view_mapped_flm"))
                                        mi[1] = (JMenuItem)c[i];
                               }
                            }
                            if(roi_name.indexOf("-->") != -1)
                            {
                                mi[0].setEnabled(true);
                                mi[1].setEnabled(true);
                            }
                            else
                            {
                                mi[0].setEnabled(false);
                                mi[1].setEnabled(false);
                            }

                            m_roiPopup.show(s_roiList,
                                                   me.getX() + 10, me.getY() + 5);
                        }
                 }
                });

            con.gridx = 2;
            g.setConstraints(sp_b, con);
            add(sp_b);
            //
            s_flmList = new JList();
            // A right press on a selected filmstack opens its popup. "Map to ROI" is enabled only
            // while an ROI is selected, because mapping needs a target ROI.
            s_flmList.addMouseListener(new MouseAdapter()
            {
                 public void mousePressed(MouseEvent me)
                 {
                     String flm_name =
                         (String)s_flmList.getSelectedValue();
                     if(flm_name != null)
                        if(SwingUtilities.isRightMouseButton(me))
                        {
                           //
                           Component[] c = m_flmPopup.getComponents();
                           for(int i = 0; i < c.length; i++)
                               if((c[i] instanceof JMenuItem) &&
                                  ((JMenuItem)c[i]).getActionCommand().equals("flm_map"))
                               {
                                   if(s_roiList.getSelectedIndex() != -1)
                                        ((JMenuItem)c[i]).setEnabled(true);
                                   else ((JMenuItem)c[i]).setEnabled(false);
                                   break;
                               }

                            m_flmPopup.show(s_flmList,
                                           me.getX() + 10, me.getY() + 5);
                        }
                 }
                });
            JScrollPane sp_c = Handler.instance().
                                    createList(200, 200, s_flmList,
                                               "Filmstacks List");

            //
            populateFilmstackList();
            con.gridx = 3;
            g.setConstraints(sp_c, con);
            add(sp_c);
            //

        }

        /**
         * Builds popup menu for each of the lists of this panel
         */
        private void createPopupMenus()
        {
            //Popup menu for measurement map
            //name & command then tooltip
            String[] item =
            {
                "Add to Calculation",
                "Create Calculation & Add"
            };
            //
            String[] info = {"Add selected measurement map", "To selected calculation set",
                    "All data in calculation set is processed together"};
            // item, tips and commands are parallel arrays: index i in each describes one menu
            // item. The arrays for every menu must keep the same length and order.
            String[] info_2 = {"Create new calculation set and", "Add selected measurement map"};
            //
            String tip1 = Handler.instance().assembleHtml(info);
            String tip2 = Handler.instance().assembleHtml(info_2);
            //
            String[] tips ={tip1, tip2};
            String[] commands = {"data_map_add", "data_map_create"};
            m_mapPopup = Handler.instance().createPopupMenu(item, tips, commands,
                                                   m_action,
                                                   null);
            //Popup menu for Calculation Sets
            //name & command then tooltip
            item = new String[]{"Remove", "Set Calculation"};
            //
            info = new String[2];
            // info is replaced by a two-line array. info_2 is overwritten in place, which is
            // harmless because assembleHtml has already turned the earlier contents into the tip
            // strings.
            info[0] = "Remove selected Calculation Set";
            info[1] = "Or a map from the calculation set";
            //
            info_2[0] = "Set selected Calculation Set for calculation";
            info_2[1] = "Only one Calculation set can used";
            //
            tips = new String[2];
            tips[0] = Handler.instance().assembleHtml(info);
            tips[1] = Handler.instance().assembleHtml(info_2);
            commands = new String[2];
            commands[0] = "calc_remove";
            commands[1] = "calc_current";

            m_calcPopup = Handler.instance().createPopupMenu(item, tips, commands,
                                                   m_action,
                                                   null);
            //roi popup
            //name, command and tooltip
            String[] rm_roi = {"Unmap filmstack","Set Current Filmstack", "Review Mapped Filmstack",
                               "Toggle Calculate"};
            // The ROI menu has five items in the order remove, unmap, set current filmstack,
            // review, toggle, matching commands roi_remove to roi_toggle_calculate. The ROI list's
            // mouse handler looks up two of them by command.
            item = new String[5];
            item[0] = "Remove ROI";
            item[1] = rm_roi[0];
            item[2] = rm_roi[1];
            item[3] = rm_roi[2];
            item[4] = rm_roi[3];
            //
            info[0] = "Remove selected ROI";
            info[1] = "Note. All_Map is special and cannot be removed";
            info_2[0] = "Remove mapping of selected ROI to a filmstack";
            info_2[1] = "Note. All_Map and default ROI are mapped to the same filmstack";
            //
            tips = new String[5];
            tips[0] = Handler.instance().assembleHtml(info);
            tips[1] =  Handler.instance().assembleHtml(info_2);
            // Single-line tips are plain strings; only multi-line tips go through assembleHtml.
            tips[2] = "Map current filmstack to selected ROI";
            tips[3] = "Review currently mapped filmstack";
            tips[4] = "Toggle the calculation status of the ROI";
            commands = new String[5];
            commands[0] = "roi_remove";
            commands[1] = "roi_remove_flm";
            commands[2] = "roi_set_flm";
            commands[3] = "roi_view_mapped_flm";
            commands[4] = "roi_toggle_calculate";
            m_roiPopup = Handler.instance().createPopupMenu(item, tips, commands,
                                                   m_action,
                                                   null);
            //Filmstack popup
            //name, tip & command

            String[] edit_flm = {"Load Film", "Map to ROI", "Refresh List"};
            // The filmstack menu runs editor, load, map, refresh. The filmstack list's mouse
            // handler finds the map item by its "flm_map" command to enable or disable it.
            item = new String[4];
            item[0] = "Film Editor";
            item[1] = edit_flm[0];
            item[2] = edit_flm[1];
            item[3] = edit_flm[2];
            //
            info[0] = "Start the Film Editor";
            info[1] = "and review/modify filmstack";
            info_2[0] = "Load filmstack";
            info_2[1] = "and display in the bottom Panel";
            //
            tips = new String[4];
            tips[0] = Handler.instance().assembleHtml(info);
            tips[1] = Handler.instance().assembleHtml(info_2);
            tips[2] = "Map filmstack to selected ROI";

            tips[3] = "Update filmstack list from the database";
            commands = new String[4];
            commands[0] = "flm_edit";
            commands[1] = "flm_load";
            commands[2] = "flm_map";
            commands[3] = "flm_refresh";
            m_flmPopup = Handler.instance().createPopupMenu(item, tips, commands,
                                                   m_action,
                                                   null);
            //end of popup menus built
        }

        /**
         * Fills the filmstack list with filmstacks from the database.
         */
        protected void populateFilmstackList()
        {
       // The cast requires the list's model to be a LordanoListModel, as in every list here.
       LordanoListModel model_f = (LordanoListModel)s_flmList.
                                                      getModel();
       String[] names = DbManager.instance().
                            getItems("Filmstack", null);
       // The list is replaced only when the database returns at least one name. An empty or null
       // result leaves the old entries showing.
       if((names != null) && (names.length != 0))
           model_f.addFreshArray(names);

        }

        /**
         * Fills the details list with prepared maps(linked-measured
         * maps) having associations to corresponding ROIs and mapped
         * filmstacks
         * @param map measurement map whose ROI links are displayed
         */
        protected void showRoiLinks(ImagePlusEigen map)
        {
             // The list is emptied first, so a map without ROI links leaves it empty.
             String[] names = map.getDisplayedRoiLinks();
             ((LordanoListModel)s_roiList.getModel()).clear();
             // The labels are added with addLabelArray, which gives each entry the on/off state
             // that toggleRoiCalculate reads and flips.
             if(names == null ||
                names.length == 0) return;
           ((LordanoListModel)s_roiList.getModel()).addLabelArray(names);
        }

        /**
         * Fills the data maps list with measurement maps resulted from
         * the measurement or other operations such as merging, math.
         */
        protected void populateDataMaps()
        {
            // build list of the measurement maps
            LordanoListModel model = (LordanoListModel)s_dataMapList.getModel();
            String[] names = m_control.getAllMeasMapNames();
            // A null result leaves the previous names in the list.
            if(names != null) model.addFreshArray(names);
        }

        /**
         * Builds/refresh the list/tree of the calculation sets
         */
        protected boolean refreshCalcTree()
        {
            //
            boolean done = false;
            // Rebuilds the tree from the controller's link map, which maps each set name to an
            // array of map names. For example, {"CalcSet_1": ["mapA","mapB"]} gives Calculation,
            // then CalcSet_1, then mapA and mapB. Returns true when old nodes were removed or new
            // ones added, and false only when the tree was already empty and there are no links.
            DefaultTreeModel model = (DefaultTreeModel)s_calcTree.getModel();
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
            // All old nodes are dropped first, so a set removed in the controller disappears from
            // the tree.
            if(rootNode.getChildCount() != 0)
            {
               rootNode.removeAllChildren();
               done = true;
            }
            //
            Map links = m_control.getLinkMap();

            // Sets appear in the map's key iteration order.
            if((links != null) && !links.isEmpty())
           {
               DefaultMutableTreeNode calcset, map;
               Iterator iter = links.keySet().iterator();

               while(iter.hasNext())
               {
                  String name = (String)iter.next();
                  String[] set = (String[])links.get(name);
                  // A set with a null or empty map array gets no node. This keeps every set node a
                  // non-leaf, which the selection logic and getSelectedMap rely on.
                  if((set != null) && (set.length != 0))
                  {
                      calcset = new DefaultMutableTreeNode(name);
                      rootNode.add(calcset);
                      //
                      for(int i = 0; i < set.length; i++)
                      {
                          map = new DefaultMutableTreeNode(set[i]);
                          calcset.add(map);
                      }
                      //
                  }
               }
               done = true;
           }
            //

           if(done)
           {
               // The nodes were changed directly, without model events, so the tree must be
               // revalidated and its UI refreshed before the new structure shows.
               s_calcTree.validate();
               s_calcTree.updateUI();
           }
            return done;
        }

        /**
         * General method to add selected measurement to the selected Calculation set.
         * @param calcName Name of the CalculationSet(not null when called from menu item).
         */
        void addMeasurementToCalcSet(String calcName)
        {
            // A null set list means no sets exist, so the user is pointed to Create and Add
            // instead. Nothing happens if no data map is selected.
            boolean done = false;
            String[] list = m_control.getAllCalculationSets();
            if(list == null)
            {
                String[] c = {"There are NO calculation sets available",
                                      "Please select Create_And_Add option",
                                      "This will allow you to create the new Set",
                                      "And add selected measurement map to this  new Set"};
                Handler.instance().popMessage(c, "No Calculation Set",
                                    "warning");
                return;
            }

            String map_name = (String)s_dataMapList.getSelectedValue();
            if(map_name == null) return;
            DefaultMutableTreeNode calcNode = null;

            // With exactly one set, that set is used even when calcName names another. With
            // several sets, calcName is used when given. For example, list {"CalcSet_1"} and
            // calcName "X" adds to CalcSet_1. This path returns whether or not the add succeeded.
            if((list.length == 1) || (calcName != null))
            {
                String set_name = list.length == 1? list[0] : calcName;
                 done = m_control.addMesMap(set_name, map_name);
                if(!done)
                {
                    // The controller's own error lines take priority, and the two generic lines
                    // are used only when it has none.
                    String[] c = null;
                    if (m_control.hasErrorMessage())
                        c = m_control.getErrorMessage();
                    else
                    {
                        c = new String[2];
                        c[0] ="There was problem adding selected measurement";
                        c[1] ="To Calculation Set";
                    }
                    Handler.instance().popMessage(c,
                    "Adding Measurement Failed",
                          "warning");
            }
                return;
        }

          // With several sets and no calcName, the target is the set of the selected tree node. If
          // none is selected, the user picks from the list with list[0] preselected, and an empty
          // choice cancels.
          if (list.length != 1)
          {
            calcNode = getSelectedCalcNode();
            //
            String calc = null;
            if(calcNode != null)
                calc = (String)calcNode.getUserObject();
            if (calc == null)
            {
                String[] comms = {"No Calculation set is currently selected",
                                  "Please select the Calculation set to add this measurement"
                                 };
                calc = Handler.instance().
                            popInputSelectDialog(comms, "Select Calculation Set", list, list[0]);
                if(StringUtils.isEmpty(calc)) return;
            }

            // An empty tree means no set can be shown as the target, so the add is refused even
            // though the controller listed sets.
            DefaultTreeModel model = (DefaultTreeModel)s_calcTree.getModel();
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
            //
            if(rootNode.getChildCount() == 0)
            {
                String[] c = {"There no calculation sets available",
                                "Please select Create and Add option instead"};
                        Handler.instance().popMessage(c, "No calculation set",
                                    "warning");
                return;
            }

            // On failure, a message is shown only when the controller supplies one. On success,
            // nothing is refreshed here.
            done = ImageReviewCntl.instance().addMesMap(calc, map_name);
            if(!done)
            {
                if(ImageReviewCntl.instance().hasErrorMessage())
                    Handler.instance().popMessage(ImageReviewCntl.instance().getErrorMessage(),
                            "Problem adding Map",
                            "warning");
                return;
            }
          }
           }

        /**
         * Creates new calculation set from the selected Measurement Map.
         */
        void createCalcSet()
        {
            // ask to add selected measurement to selected/current or new Calculation
            String map_name = (String)s_dataMapList.getSelectedValue();
            // A new set always starts from a selected measurement map, because the controller
            // creates the set together with that map.
            if(map_name == null)
             {
                String[] c = {"Please select a measurement first",
                              "And try again"
                            };
                Handler.instance().popMessage(c, "No measurement selected",
                                    "warning");
                return;
            }
            //
            String [] names = m_control.getAllCalculationSets();
            // The suggested name counts the existing sets plus one. For example, two existing sets
            // suggest "CalcSet_3"; with no sets it is "CalcSet_1".
            int number = 1;
            if(names == null)
                number = 1;
            else number = names.length + 1;
            //

            String name = "CalcSet_" + number;
            boolean done = false;
            String set_name = name;
            //
            while(!done)
            {
                String[] c = {"Please input the name for new Calculation set",
                              "The name should be unique "
                           };
                // The dialog repeats until the name is non-empty and not already used.
                // containString returns something other than -1 when the name is taken. Cancelling
                // returns null and ends the method without creating anything.
                set_name = Handler.instance().
                                popInputDialog(c, name);
                if(set_name == null) return;
                 if(( set_name == null) || (StringUtils.isEmpty(set_name)) ||
                   (UtilsLeo.containString(names, set_name) != -1) )
                 {
                   String[] c2 = {"Selected name: " + set_name + "  is invalid",
                               "Please select new name"
                                };
                   Handler.instance().popMessage(c2, "Invalid name",
                                    "warning");
                 }else done = true;
            }

            // Creates the set with the selected map. A failure shows the controller's message, or
            // two generic lines when it has none.
            done = m_control.createCalculationSet(set_name, map_name);
            if(!done)
            {
                String[] c = null;
                if (m_control.hasErrorMessage())
                    c = m_control.getErrorMessage();
                else
                {
                    c = new String[2];
                    c[0] ="There was problem adding selected measurement";
                    c[1] ="To Calculation Set";
                }
                Handler.instance().popMessage(c,
                "Adding Measurement Failed",
                      "warning");
        }

        }

        /**
         * Removes measurement map from the Calculation set
         * OR removes the whole Calculation set.
         */
        void removeSelectedCalc()
        {
            // The action depends on the selected node. A leaf removes that map from its parent
            // set. Another non-root node removes the whole set. The root does nothing. The tree is
            // rebuilt unless the root was selected or the map removal failed.
            DefaultMutableTreeNode node =
                                      (DefaultMutableTreeNode)s_calcTree.getLastSelectedPathComponent();
             boolean calc_tree_changed = true;
             String calcsetname = null;

              if(node.isLeaf())
              {
                //remove the map in this calc set
                calcsetname = (String)((DefaultMutableTreeNode)node.getParent()).
                                                getUserObject();
                // The set name comes from the parent node, because a leaf's own user object is the
                // map name.
                String mapname = (String)node.getUserObject();
                boolean done = m_control.
                            removeMesMap(calcsetname, mapname);
                if(!done)
                {
                    String[] c = null;
                   if (m_control.hasErrorMessage())
                        c = m_control.getErrorMessage();
                    // The fallback message is used only when the controller gives no message of
                    // its own.
                    if (c == null)
                    {
                        c = new String[2];
                        c[0] = "Problem removing map: " + mapname;
                        c[1] = "From the " + calcsetname + "  Calculation set";
                    }
                    Handler.instance().popMessage(c,
                    "Remove Map failed",
                          "warning");
                    calc_tree_changed = false;
                }
              }else
              if(!node.isRoot())
              {
                  String name = (String)node.getUserObject();
                  // The result of removing the set is not checked, so the tree is rebuilt
                  // afterwards regardless.
                  m_control.
                            removeCalculationSet(name);
              } else
                calc_tree_changed = false;
              //
        if(calc_tree_changed) refreshCalcTree();
        }

        /**
         * Loads and maps filmstack. Does nothing if fails to load.
         *
         */
        void loadAndMapFilmstack()
        {
            // Mapping follows only a successful load, so the ROI receives the filmstack just
            // selected in the filmstack list rather than whatever the bottom panel showed before.
            boolean done = ImageCalcPrepPanel.this.loadFilmstack();
            if(done) mapCurrentFilmstackToRoi();
        }

        /**
         * Maps currently loaded/displayed filmsatck to the currently
         * selected ROI(roi_list). The selected ROI contains linked
         * measured map. Otherwise shows a warning.
         */
        void mapCurrentFilmstackToRoi()
        {
             // The ROI name is the label text before any "-->" marker. For example, "R1-->F" gives
             // "R1", so remapping an already mapped ROI works on the same name.
             if(s_roiList.getSelectedIndex() != -1)
            {
                String roiname = ((LordanoListModel)s_roiList.getModel()).
                                                getRecord(s_roiList.getSelectedIndex());
                if(roiname.indexOf("-->") != -1) roiname = roiname.substring(0, roiname.indexOf("-->"));
                // The target map is the first map of the selected set. Without a selected set node
                // there is no map, and a warning is shown.
                ImagePlusEigen map = getSelectedMap();
                 if(map != null)
                 {
                    // The filmstack is read back from the bottom panel, so any edits made there
                    // are included. The ROI list is then reloaded to show the new mapping label.
                    map.mapFilmstack(roiname,
                                           m_bottomPanel.getFilmstackFromPanel());
                    showRoiLinks(map);
                 }else
                 {
                      String[] c = new String[4];
                     c[0] = "Cannot find the measurement map";
                     c[1] = "Corresponding to ROI: " + roiname;
                     c[2] = "Please select the measurement map or Calculation set";
                     c[3] ="And try again";
                     Handler.instance().popMessage(c, "No Map",
                                    "warning");
                 }
            }else
            {
                 String[] c = {"Please select the target ROI first",
                              "And try this opearation again"};
                 Handler.instance().popMessage(c, "No ROI", "warning");
            }
        }

        /**
         * Informs the controller on the currently selected calculation
         * set/measurement map
         */
        void selectCalculation2()
        {
            // Resolves the set name from a leaf's parent or from a set node itself. The root is
            // ignored, and only a non-empty name is sent to the controller as the current
            // calculation.
            String calcsetname = null;
        DefaultMutableTreeNode node =
                              (DefaultMutableTreeNode)s_calcTree.getLastSelectedPathComponent();
        DefaultMutableTreeNode calc_root = null;
        if(node.isRoot())return;
        if(node.isLeaf())
        {
          calc_root = (DefaultMutableTreeNode)node.getParent();
          calcsetname = (String)calc_root.getUserObject();
        }
        else
        {
            calcsetname = (String)node.getUserObject();
        }
        if(!StringUtils.isEmpty(calcsetname))
                m_control.selectCalculation(calcsetname);
         }

        /**
         * Returns the first measurement map of the selected
         * calculation set.
         * @return selected map or null
         */
        private ImagePlusEigen getSelectedMap()
        {
         // Only the first map of the selected set is returned, so every ROI action here works on
         // that map. getChildAt(0) relies on set nodes having at least one child, which
         // refreshCalcTree ensures.
         ImagePlusEigen calc_map = null;
         DefaultMutableTreeNode calc_node = getSelectedCalcNode();

         if(calc_node != null)
         {
             TreeNode node = calc_node.getChildAt(0);
                String map_name = (String)((DefaultMutableTreeNode)node).getUserObject();
             if(map_name != null)
                calc_map = m_control.
                                getMap(map_name);
         }
         return calc_map;
        }

        private DefaultMutableTreeNode getSelectedCalcNode()
        {
          // Returns the set node for either a selected set or a selected map. It returns null when
          // nothing or only the root is selected.
          DefaultMutableTreeNode calc_node = null;
          DefaultMutableTreeNode node =
                        (DefaultMutableTreeNode)s_calcTree.getLastSelectedPathComponent();
            if((node == null) ||
                 node.isRoot()) return null;
          else
          {
            if(node.isLeaf())
            {
                calc_node = (DefaultMutableTreeNode)node.getParent();
            }
            else
            {
                calc_node = node;
            }
          }
         return calc_node;
        }

        /**
         * Removes the selected ROI from the ROI list,
         * also removes ROI from the corresponding measurement map..
         */
        void removeRoi()
        {
            // Strips any "-->" suffix to get the ROI name, removes that ROI from the selected
            // set's first map and reloads the labels. Nothing happens when no ROI is selected or
            // no map is found.
            if(s_roiList.getSelectedIndex() != -1)
            {
                String roi_name = ((LordanoListModel)s_roiList.getModel()).
                                    getRecord(s_roiList.getSelectedIndex());
                if(roi_name.indexOf("-->") != -1)
                     {
                     roi_name = roi_name.substring(0, roi_name.indexOf("-->"));
                 }
                ImagePlusEigen map = getSelectedMap();
                 if(map != null)
                 {
                    map.removeROI(roi_name);
                    showRoiLinks(map);
                 }
            }
        }

        /**
         * Removes filmstack from the measurement map ROI.
         */
        void unmapFilmstack()
        {
            if(s_roiList.getSelectedIndex() != -1)
            {
                String roiname = ((LordanoListModel)s_roiList.getModel()).
                            getRecord(s_roiList.getSelectedIndex());
                // Only a label carrying "-->" has a mapping to remove. Any other label produces a
                // warning naming the ROI.
                if(!StringUtils.isEmpty(roiname) &&
                   (roiname.indexOf("-->") != -1))
                {
                     roiname = roiname.substring(0, roiname.indexOf("-->"));
                 ImagePlusEigen map = getSelectedMap();
                 if(map != null)
                 {
                    map.unMapFilmstack(roiname);
                    showRoiLinks(map);
                 }
              }else
                {
                    String[] c = {"Cannot find filmstack mapping for selected ROI: " + roiname,
                                  "Please check your selection and try again"
                                 };
                    Handler.instance().popMessage(c, "No filmstack mapping",
                                    "warning");
                }
            }else
            {
                 String[] c = {"Found NO selected ROI for this operation",
                                      "Please check your selection and try again"
                                     };
                 Handler.instance().popMessage(c, "No ROI selected",
                                    "warning");
            }
        }

        /**
         * Displays the corresponding mapped filmstack.
         */
        void reviewMappedFilmstack()
        {
            // m_topPanel is this same TopPanel instance, so this reads the same ROI list. Only a
            // mapped ROI is handled, and its filmstack replaces the one in the bottom panel when
            // the map returns one.
            int index = m_topPanel.
                                    s_roiList.getSelectedIndex();
            if(index != -1)
            {
                String roiname =
                ((LordanoListModel)m_topPanel.
                    s_roiList.getModel()).getRecord(index);
                if(roiname.indexOf("-->") != -1)
               {
                  String name = roiname.substring(0, roiname.indexOf("-->"));
                  ImagePlusEigen map = getSelectedMap();
                  if(map != null)
                  {
                      FilmStack flm = map.getMappedFilmstack(name);
                      if(flm != null) setFilmStack(flm);
                  }
               }
            }
        }

        /**
         * Toggles(turn on/off) the ROI calculation status
         */
        void toggleRoiCalculate()
        {
            // An ROI may be switched on only if it has a mapped filmstack, but an ROI that is
            // already on may always be switched off. For example, an unmapped ROI that is off
            // gives a warning, while a mapped ROI that is off is switched on.
            int index = m_topPanel.
                            s_roiList.getSelectedIndex();
            String roi_name = null;
            if(index != -1)
            {
                LordanoListModel model = (LordanoListModel)m_topPanel.
                                            s_roiList.getModel();
                roi_name = model.getRecord(index);
                //check if filmstack associated with selected roi name
                if((!model.isRecordSelected(index)) &&
                    (roi_name.indexOf("-->") == -1))
                {
                    String[] c = new String[3];
                    c[0] = "Activation required ROI with mapped filmstack";
                    c[1] = "Please map filmstack to selected ROI first";
                    c[2] = "And activation again";
                    Handler.instance().popMessage(c, "No filmstack found",
                                    "warning");
                    return;
                }
                DefaultMutableTreeNode calc_node = getSelectedCalcNode();
                if(calc_node != null)
                {
                    String calc_name = (String)calc_node.getUserObject();
                    // The label state flips only when a set is selected. The controller then
                    // receives the complete list of switched-on labels for that set, not just the
                    // changed one.
                    model.toggleLabelState(index);
                    m_control.
                                        setActiveROI(calc_name,
                                                     model.getSelectedRecords());
                }

            }
        }

    }

	/**
	 * The bottom panel is filmstack specific, its purpose is to
	 * display the loaded/mapped to current filmstack and
	 * corresponding parameters. The bottom contains two main
	 * parts: left one displays the filmstack materials and layers.
	 * The right part gives access to the filmstack's parameters
	 * and calculation parameters.
	 *
	 */
	class BottomPanel extends JPanel
	{
        /**
         * Left part of the bottom panel, showing the ambient, layers and substrate of m_flm, with
         * buttons that lead to editLayer.
         */
        MainFilmstackPanel m_flmPanel;

	    MainParameterTablePanel m_paramPanel;
	    /**
	     * The filmstack being edited. editLayer changes this object in place, and setFilmstackData
	     * and getFilmstackFromPanel replace it.
	     */
	    FilmStack m_flm;
	    CalculationConditions m_calcCond;
	    /**
	     * Measurement conditions tab. The calculation set tree fills it with the selected set's
	     * fixed parameter.
	     */
	    SpectraParametersCalcPanel m_fixedCalcPanel;

		/**
		 * Creates new bottom panel
		 */
		BottomPanel()
		{
			super(true);
			initComponents();
		}

		/**
		 * Displays the given filmstack's materials and associated
		 * calculation parameters
		 * @param flm FilmStack Object
		 */
		void setFilmstackData(FilmStack flm)
		{
		    // The same object goes to both panels, and a new ImageFlmSolvePanel replaces the film
		    // table's solve panel on every call.
		    m_flm = flm;
		    m_flmPanel.setFilmstack(m_flm);
		    m_paramPanel.setData(m_flm);
		    m_flmPanel.getFilmTablePanel().changeSolvePanel(
		        new ImageFlmSolvePanel());
		}

		FilmStack getFilmstackFromPanel()
		{
		    // Reads the filmstack back from the filmstack panel and makes it the current one, so
		    // later edits and mappings use what the panel holds.
		    m_flm = m_flmPanel.getFilmstack();
		    return m_flm;
		}

		/**
		 * Initialize the panel
		 */
		private void initComponents()
		{
		    GridBagLayout g = new GridBagLayout();
		    setLayout(g);

		    // The left part keeps its preferred size without stretching, anchored to the west;
		    // only the column gets extra width.
		    GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1,
                    1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0);

		    m_flmPanel = new MainFilmstackPanel();
		    // Layer and substrate buttons go through layerAction to editLayer.
		    m_flmPanel.addListener(new layerAction());
		    m_flmPanel.addPropertyChangeListener(
		                FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,
		                new PropertyChangeListener(){
		                    public void propertyChange(PropertyChangeEvent e)
		                    {
		                        // A parameter or filmstack change in the filmstack panel reloads
		                        // the parameter table from m_flm, keeping the two views in step.
		                        m_paramPanel.setData(m_flm);
		                    }
		                });
		    m_flmPanel.addPropertyChangeListener(
		    			FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY,
                        new PropertyChangeListener(){
                            public void propertyChange(PropertyChangeEvent e)
                            {
                                m_paramPanel.setData(m_flm);
                            }
                        });
		    m_flmPanel.addPropertyChangeListener("ambient_change",
                new PropertyChangeListener(){
                    public void propertyChange(PropertyChangeEvent e)
                    {
                        // 20000 is the index that editLayer treats as the ambient.
                        editLayer(20000);
                    }
                });
            g.setConstraints(m_flmPanel, con);
		    add(m_flmPanel);
		    // The right part is a nested panel. It stacks the parameter table above the condition
		    // tabs, and both fill their cells.
		    JPanel panel = new JPanel();
		    con.gridx = 1;
		    con.anchor = GridBagConstraints.CENTER;
		    g.setConstraints(panel, con);
		    add(panel);

		    GridBagLayout g2 = new GridBagLayout();
		    panel.setLayout(g2);

		    GridBagConstraints con2 = new GridBagConstraints(0, 0, 1, 1,
                    1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0);

		    m_paramPanel = new MainParameterTablePanel(true);
		    m_paramPanel.setDimensionChange(300, 120);

		    g2.setConstraints(m_paramPanel, con2);
		    panel.add(m_paramPanel);

		    m_paramPanel.addPropertyChangeListener(
		            "param_changed",
		            new PropertyChangeListener()
		            {
                        public void propertyChange(PropertyChangeEvent e)
                        {
                            // A change made in the parameter table refreshes both views from
                            // m_flm, so the filmstack panel shows the changed values.
                            m_flmPanel.setFilmstack(m_flm);
                            m_paramPanel.setData(m_flm);
                        }
                    });

            JTabbedPane mTab = new JTabbedPane();
            con2.gridy = 1;
            g2.setConstraints(mTab, con2);
            panel.add(mTab);
            //tab for fixed parameters' panel
            m_calcCond = new CalculationConditions();
            // The measurement conditions tab is selected first.
            m_fixedCalcPanel = new SpectraParametersCalcPanel();
            mTab.addTab("Measurement Conditions", m_fixedCalcPanel);
            mTab.addTab("Calculation Conditions", m_calcCond);
            mTab.setSelectedIndex(0);
        }

        /**
         *
         * Creates and show the layer editor dialog for specified layer index
         * @param indexLayer index of layer to edit where actual layers index
         * from 1; -1 is the substrate and 20000 the ambient
         */
		private void editLayer(int indexLayer)
	    {
	    	// The substrate and ambient branches open a material dialog. The layer branch opens a
	    	// layer dialog. A result is applied only while the dialog is still displayable after
	    	// show() returns, followed by rescaling the wavelength range and redrawing the
	    	// filmstack. Whatever the outcome, the material layer control is killed and the
	    	// parameter table reloaded.
	    	if (indexLayer == -1)//substrate
	    	{
		    	MaterialCreator matCreator = new MaterialCreator(UtilsLeo.getFrame(), true);
		    	matCreator.setMaterial(m_flm.getSubstrate());
		    	matCreator.show();
		    	if (matCreator!=null && matCreator.isDisplayable())
				{
		    		m_flm.setSubstrate(matCreator.getMaterial());
		    		m_flm.scaleWavelengthRange();
		    		m_flmPanel.setFilmstack(m_flm);
					matCreator.dispose();
				}
	    		
	    	}
	    	else if (indexLayer == 20000)
	    	{//ambient
	    		MaterialCreator matCreator = new MaterialCreator(UtilsLeo.getFrame(), true);
		    	matCreator.setMaterial(m_flm.getAmbient());
		    	matCreator.show();
		    	if (matCreator!=null && matCreator.isDisplayable())
				{
		    		m_flm.setAmbient(matCreator.getMaterial());
		    		m_flm.scaleWavelengthRange();
		    		m_flmPanel.setFilmstack(m_flm);
					matCreator.dispose();
				}
		    	
	    	}
	    	else
	    	{
	    		LayerCreator layerCreator = new LayerCreator(UtilsLeo.getFrame(), true);
				// Layer indexes start at 1 here and at 0 in the filmstack. For example, index 2
				// edits getLayer(1).
				layerCreator.setLayer(m_flm.getLayer(indexLayer - 1));
				layerCreator.show();
				if (layerCreator!=null && layerCreator.isDisplayable())
				{
					// changeLayer runs only when LinkHelper.restoreLinks returns false for the
					// edited layer.
					if(!LinkHelper.restoreLinks(m_flm, layerCreator.getLayer(), indexLayer - 1))
			    		m_flm.changeLayer(indexLayer - 1, layerCreator.getLayer());
					m_flm.scaleWavelengthRange();
		    		m_flmPanel.setFilmstack(m_flm);
					layerCreator.dispose();
				}
	    	}
    		MaterialLayerCtrl.kill();
    		m_paramPanel.setData(m_flm);
	    }

		class layerAction implements ActionListener
	    {
	    	public void actionPerformed(ActionEvent ev)
	    	{
	    		// The source is cast to JButton. Text beginning with "Substrate" selects the
	    		// substrate. Any other button is matched to a layer index by the filmstack panel,
	    		// and a negative match is ignored.
	    		JButton source = (JButton) ev.getSource();
	    		if (source.getText().startsWith("Substrate"))
				{
	    			logger.info("this is substrate");
					editLayer(-1);
				}
	    		else
	    		{
		    		int index = m_flmPanel.matchLayer(source);
		    		if (index >= 0)
		    			editLayer(index);
	    		}
	    	}
	    }

	/**
	 * Provides the calculation condition options.
	 *
	 */
	class CalculationConditions extends JPanel
	{
	    /**
	     * Creates new calculation panel with checkboxes containing
	     * corresponding parameters.
	     */
	    CalculationConditions()
	    {
	        // The checkboxes use m_action, so their commands "display", "difference" and
	        // "aoi_correction" reach the ClickAction branches. "interpolation" has no branch
	        // there.
	        buildControls();
	    }

	    /**
	     * Build the calculation parameters panel
	     *
	     */
	    private void buildControls()
	    {
	        setBorder(Constants.getBorder(Constants.TITLE_BORDER,
	                                      "Calculation conditions"));
	        GridBagLayout g = new GridBagLayout();
	        setLayout(g);

	        // Constraints start at column 0, row 0, anchored west with no fill, and only gridx and
	        // gridy change for later boxes.
	        GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1,
	                1.0, 0.0, GridBagConstraints.WEST,
	                GridBagConstraints.NONE,
	                new Insets(5, 5, 5, 5), 0, 0);

            String[] tips = {"Use interpolation for fast calculation",
                             "Applicable only within one thickness cycle"};
            JCheckBox interpolionCheck = Handler.instance().
                createCheckBox("Interpolation calculation", 150, 20, tips,
                               m_action,
                               "interpolation");
            g.setConstraints(interpolionCheck, con);
            add(interpolionCheck);
            //
            tips  = new String[]{"Use display parameters convention - consistent with the standard calculations",
                                 "Onle parameters marked 'displayed' will be displayed"
                                 };
            JCheckBox disparCheck = Handler.instance().
                                createCheckBox("Use Display Parameters", 150, 20, tips,
                                m_action,
                                "display");
            // Display parameters is in row 1 and fit difference in row 2 of the first column.
            con.gridy = 1;
            g.setConstraints(disparCheck, con);
            add(disparCheck);

            tips  = new String[]{"Display difference map between measured and 'best fit' calculated data",
                    "For all measured maps used in calculation"};
            JCheckBox diffCheck = Handler.instance().
                                createCheckBox("Display Fit Difference", 150, 20, tips,
                                m_action,
                                "difference");
            con.gridy = 2;
            g.setConstraints(diffCheck, con);
            add(diffCheck);

            // The interpolation box is shown but cannot be ticked.
            interpolionCheck.setEnabled(false);

            //button for aoi calibration
            tips  = new String[]{"Allows to use AOI calibration data to correct the measurement condition",
                    "Before using this option, one need to set AOI calibration using test wafer measurement"};
            JCheckBox aoiCheck = Handler.instance().
                                createCheckBox("Use AOI correction", 150, 20, tips,
                                m_action,
                                "aoi_correction");
            // The AOI correction box sits in the second column on the first row, next to
            // interpolation.
            con.gridx = 1;
            con.gridy = 0;
            g.setConstraints(aoiCheck, con);
            add(aoiCheck);

        }
	}

	}

}
