/*
 * Builds the side column of a hardware configuration dialog: a stack of action buttons, a tree of
 * available configurations and, depending on the panel type, either a combo box of the connected
 * configuration (type 0) or a tree of connected hardware. Button presses and combo changes go to
 * the shared ActionListener as action-command strings, while leaf selections in either tree become
 * String arrays handed to the UpdatableTargetInt. Tree and combo contents come from HdwConfigCntl
 * lookups and are filled by refreshCurrentConnected or reloadTrees, not by the constructor. The
 * capability type read in buildConfigTree decides which branches exist, so it must run before any
 * populate method.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.ui.controls.HdwConfigCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;

class HdwSidePanel extends JPanel {
    /**
     * Receives the String arrays built from tree selections and from refreshCurrentConnected;
     * element 0 is the selected name and element 1 the tree's root label.
     */
    private final UpdatableTargetInt m_target;
    private static Category logger;
    private JComboBox cb_current;
    private JTree m_configTree;
    private JTree m_hdwTree;
    /**
     * Cached from ConfigurationManager on each buildConfigTree call: 0 gives reflectometers only,
     * 1 ellipsometers only, 2 both, and any other value neither branch.
     */
    private int m_capType;
    JButton btn_help;
    /**
     * Receives the action commands "close", "save", "spectrometer" (type 0 only) and
     * "current_connected" from the combo.
     */
    ActionListener s_listener;
    HdwConfigCntl s_hdwControl;
    /**
     * 0 builds the combo box and Hardware button, 1 the Return button and hardware tree; other
     * values get a Close button plus the hardware tree.
     */
    private int m_type;
    /**
     * One instance serves both trees, so handleTreeSelection tells them apart by the root label.
     */
    TreeListener m_treeListener;
    
    HdwSidePanel(final UpdatableTargetInt target, final ActionListener al, final HdwConfigCntl hc, final int type) {
        // Passing true makes the panel double-buffered.
        super(true);
        this.m_target = target;
        this.s_listener = al;
        this.s_hdwControl = hc;
        this.m_type = type;
        this.buildUi();
    }
    
    private void buildUi() {
        this.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
        this.m_treeListener = new TreeListener();
        final GridBagLayout gbl = new GridBagLayout();
        this.setLayout(gbl);
        // The action panel hugs the top and stretches.
        final GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        final JPanel actionsPanel = new JPanel();
        actionsPanel.setPreferredSize(new Dimension(150, 150));
        actionsPanel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
        final GridBagLayout gbl3 = new GridBagLayout();
        // Buttons keep their 110 by 25 size.
        final GridBagConstraints gbc3 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0);
        actionsPanel.setLayout(gbl3);
        JButton b3;
        // A single shared slot whose value is overwritten before each createButton or
        // createComboBox call.
        final String[] tip = { null };
        if (this.m_type == 1) {
            tip[0] = " Return to hardware configuration dialog";
            b3 = Handler.instance().createButton("Return", "2left.gif", 110, 25, tip);
        }
        else {
            tip[0] = "Closes dialog and commit all the changes";
            b3 = Handler.instance().createButton("Close", "Cancel_.gif", 110, 25, tip);
        }
        b3.addActionListener(this.s_listener);
        b3.setActionCommand("close");
        gbl3.setConstraints(b3, gbc3);
        actionsPanel.add(b3);
        gbc3.gridy = 1;
        gbc3.insets = new Insets(5, 10, 5, 10);
        tip[0] = "Saves the changes to XML in memory";
        final JButton b4 = Handler.instance().createButton("Save", "SaveProject_.gif", 110, 25, tip);
        b4.addActionListener(this.s_listener);
        b4.setActionCommand("save");
        gbl3.setConstraints(b4, gbc3);
        actionsPanel.add(b4);
        // With the Hardware button present the Help button lands in row 3 instead of row 2.
        if (this.m_type == 0) {
            ++gbc3.gridy;
            gbc3.insets = new Insets(5, 10, 5, 10);
            tip[0] = "Spectrometer configuration dialog";
            final JButton b5 = Handler.instance().createButton("Hardware", "ArrowOn.gif", 110, 25, tip);
            b5.addActionListener(this.s_listener);
            b5.setActionCommand("spectrometer");
            gbl3.setConstraints(b5, gbc3);
            actionsPanel.add(b5);
        }
        ++gbc3.gridy;
        gbc3.insets = new Insets(5, 10, 10, 10);
        tip[0] = " On line help";
        this.btn_help = Handler.instance().createButton("Help", "QuestionDialog.gif", 110, 25, tip);
        gbl3.setConstraints(this.btn_help, gbc3);
        actionsPanel.add(this.btn_help);
        gbl.setConstraints(actionsPanel, gbc);
        this.add(actionsPanel);
        // The outer grid stacks three rows: actions at 0, configuration tree at 1, and the
        // connected-hardware view at 2.
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        final JScrollPane sp1 = new JScrollPane();
        sp1.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Available Configurations"));
        sp1.setPreferredSize(new Dimension(150, 200));
        sp1.setMinimumSize(new Dimension(150, 170));
        this.buildConfigTree();
        this.m_configTree.addTreeSelectionListener(this.m_treeListener);
        sp1.setViewportView(this.m_configTree);
        gbc.gridy = 1;
        gbl.setConstraints(sp1, gbc);
        this.add(sp1);
        if (this.m_type == 0) {
            final JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(150, 100));
            panel.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Connected Hardware"));
            final GridBagLayout gbl4 = new GridBagLayout();
            panel.setLayout(gbl4);
            final GridBagConstraints gbc4 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0);
            tip[0] = "Currently connected hardware";
            this.cb_current = Handler.instance().createComboBox(120, 25, tip);
            // The combo starts empty; refreshCurrentConnected fills it.
            this.cb_current.setModel(new DefaultComboBoxModel<Object>());
            this.cb_current.setActionCommand("current_connected");
            this.cb_current.addActionListener(this.s_listener);
            gbl4.setConstraints(this.cb_current, gbc4);
            panel.add(this.cb_current);
            gbc.gridy = 2;
            gbl.setConstraints(panel, gbc);
            this.add(panel);
        }
        else {
            final JScrollPane sp2 = new JScrollPane();
            sp2.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Connected Hardware"));
            sp2.setPreferredSize(new Dimension(150, 200));
            sp2.setMinimumSize(new Dimension(150, 170));
            this.buildHardwareTree();
            this.m_hdwTree.addTreeSelectionListener(this.m_treeListener);
            sp2.setViewportView(this.m_hdwTree);
            gbc.gridy = 2;
            gbl.setConstraints(sp2, gbc);
            this.add(sp2);
        }
        // Runs after the combo is created, because applyAccessLevel skips its check when
        // cb_current is still null.
        this.applyAccessLevel();
        this.enableHelpOnButton();
    }
    
    /**
     * An access level above 1 disables the combo; the method only disables and never re-enables
     * it.
     */
    void applyAccessLevel() {
        // the combo box only exists when m_type == 0
        if (this.cb_current != null && ConfigurationManager.instance().getAccessLevel() > 1) {
            this.cb_current.setEnabled(false);
        }
    }
    
    /**
     * Links the Help button to the help id; any failure is printed and the panel is still usable
     * without help.
     */
    private void enableHelpOnButton() {
        try {
            TFPropMgr.instance().getHelpBroker().enableHelpOnButton(this.btn_help, "HdwPropertiesDialog_Help", null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Keeps the existing JTree on repeat calls but swaps in a fresh model, so selection listeners
     * survive reloadTrees while old branch contents are discarded.
     */
    private void buildConfigTree() {
        if (this.m_configTree == null) {
            this.m_configTree = new JTree();
        }
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Configurations");
        this.m_capType = ConfigurationManager.instance().getCapabilityType();
        if (this.m_capType == 0 || this.m_capType == 2) {
            final DefaultMutableTreeNode reflRoot = new DefaultMutableTreeNode("Reflectometers");
            root.add(reflRoot);
        }
        if (this.m_capType == 1 || this.m_capType == 2) {
            final DefaultMutableTreeNode ellRoot = new DefaultMutableTreeNode("Ellipsometers");
            root.add(ellRoot);
        }
        final DefaultTreeModel tm = new DefaultTreeModel(root);
        this.m_configTree.setModel(tm);
    }
    
    /**
     * Only the empty root is created here; populateHardwareTree adds hardware entries.
     */
    private void buildHardwareTree() {
        this.m_hdwTree = new JTree();
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Connected Hardware");
        final DefaultTreeModel tm = new DefaultTreeModel(root);
        this.m_hdwTree.setModel(tm);
    }
    
    /**
     * Only leaves produce an update, and a branch with no children also counts as a leaf, so an
     * empty "Reflectometers" node sends {"Reflectometers", "Configurations"}. Selecting config "X"
     * under a category sends {"X", "Configurations"}.
     */
    private void handleTreeSelection(final TreeSelectionEvent evt) {
        String[] args = null;
        final TreePath tp = evt.getPath();
        // A path of length 1 means the root itself was selected.
        if (tp.getPathCount() == 1) {
            return;
        }
        final DefaultMutableTreeNode last = (DefaultMutableTreeNode)tp.getLastPathComponent();
        if (!last.isLeaf()) {
            return;
        }
        final Object[] objs = tp.getPath();
        final DefaultMutableTreeNode first = (DefaultMutableTreeNode)objs[0];
        final String str = (String)first.getUserObject();
        final String str2 = (String)last.getUserObject();
        (args = new String[2])[0] = str2;
        args[1] = str;
        // In the hardware tree the parent label is appended, so entry "A" under hardware key "K"
        // gives {"A", "Connected Hardware", "K"}; a key with no entries gives {"K", "Connected
        // Hardware", "Connected Hardware"} because its parent is the root.
        if (this.m_type == 1 && str.equals("Connected Hardware")) {
            final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)objs[objs.length - 2];
            final String str3 = (String)parentNode.getUserObject();
            args = (String[])ArrayUtils.add((Object[])args, (Object)str3);
        }
        this.m_target.updateContent(args);
    }
    
    /**
     * Reads the combo box, which only type 0 panels create.
     */
    String getCurrentSelection() {
        return (String)this.cb_current.getSelectedItem();
    }
    
    /**
     * For type 0 it rebuilds the combo, listing reflectometer names before ellipsometer names,
     * selects the connected configuration and pushes {connected, "Configurations"} to the target,
     * so the content area follows the connected item. The trees are refreshed for every type.
     */
    void refreshCurrentConnected() {
        if (this.m_type == 0) {
            final String currconfig = (String)this.s_hdwControl.getProperty(null, null, HdwConfigCntl.CONNECTED_HDW);
            // Detached while the model is cleared, refilled and reselected, so these programmatic
            // changes send no "current_connected" commands to the listener.
            this.cb_current.removeActionListener(this.s_listener);
            final DefaultComboBoxModel model = (DefaultComboBoxModel)this.cb_current.getModel();
            model.removeAllElements();
            List<String> reflConfigs = null;
            List<String> ellConfigs = null;
            if (this.m_capType == 0 || this.m_capType == 2) {
                reflConfigs = (List<String>)this.s_hdwControl.getProperty("reflectometers", null, HdwConfigCntl.NAMES);
            }
            if (this.m_capType == 1 || this.m_capType == 2) {
                ellConfigs = (List<String>)this.s_hdwControl.getProperty("ellipsometers", null, HdwConfigCntl.NAMES);
            }
            if (reflConfigs != null && !reflConfigs.isEmpty()) {
                for (final String str : reflConfigs) {
                    model.addElement(str);
                }
            }
            if (ellConfigs != null && !ellConfigs.isEmpty()) {
                for (final String str : ellConfigs) {
                    model.addElement(str);
                }
            }
            this.cb_current.setSelectedItem(currconfig);
            this.cb_current.addActionListener(this.s_listener);
            final String[] args = new String[2];
            args[0] = currconfig;
            args[1] = "Configurations";
            this.m_target.updateContent(args);
        }
        this.populateConfigTree();
        if (this.m_type == 1) {
            this.populateHardwareTree();
        }
    }
    
    /**
     * Re-reads the capability type, rebuilds both configuration branches and refills them; the
     * hardware tree is left as is.
     */
    public void reloadTrees() {
        this.buildConfigTree();
        this.populateConfigTree();
        this.m_configTree.updateUI();
    }
    
    /**
     * Clears the existing branches and refills them, so repeated calls give a list
     * without repeats.
     */
    private void populateConfigTree() {
        List<String> reflConfigs = null;
        List<String> ellConfigs = null;
        if (this.m_capType == 0 || this.m_capType == 2) {
            reflConfigs = (List<String>)this.s_hdwControl.getProperty("reflectometers", null, HdwConfigCntl.NAMES);
        }
        if (this.m_capType == 1 || this.m_capType == 2) {
            ellConfigs = (List<String>)this.s_hdwControl.getProperty("ellipsometers", null, HdwConfigCntl.NAMES);
        }
        // Branches are emptied but kept, so the node structure built in buildConfigTree stays in
        // place.
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.m_configTree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); ++i) {
            ((DefaultMutableTreeNode)root.getChildAt(i)).removeAllChildren();
        }
        if (reflConfigs != null && !reflConfigs.isEmpty()) {
            // Index 0 is the reflectometer branch whenever this list is non-null, since a non-null
            // list means capability 0 or 2, both of which add that branch first.
            final DefaultMutableTreeNode refl = (DefaultMutableTreeNode)root.getChildAt(0);
            for (final String str : reflConfigs) {
                refl.add(new DefaultMutableTreeNode(str));
            }
        }
        if (ellConfigs != null && !ellConfigs.isEmpty()) {
            // The ellipsometer branch is always the last child: index 0 with capability 1, index 1
            // with capability 2.
            final DefaultMutableTreeNode ell = (DefaultMutableTreeNode)root.getChildAt(root.getChildCount() - 1);
            for (final String str : ellConfigs) {
                ell.add(new DefaultMutableTreeNode(str));
            }
        }
        ((DefaultTreeModel)this.m_configTree.getModel()).reload();
    }
    
    /**
     * Each map key becomes a child of the root and each string in its array becomes a grandchild;
     * a null array leaves the key as a leaf.
     */
    private void populateHardwareTree() {
        try {
            final DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.m_hdwTree.getModel().getRoot();
            root.removeAllChildren();
            final Map<String, String[]> items = (Map<String, String[]>)this.s_hdwControl.getAvailableHardware("test");
            if (items != null && !items.isEmpty()) {
                final Set<String> keys = items.keySet();
                for (final String key : keys) {
                    final DefaultMutableTreeNode node = new DefaultMutableTreeNode(key);
                    root.add(node);
                    final String[] arr = items.get(key);
                    if (arr != null) {
                        for (int i = 0; i < arr.length; ++i) {
                            node.add(new DefaultMutableTreeNode(arr[i]));
                        }
                    }
                }
            }
            ((DefaultTreeModel)this.m_hdwTree.getModel()).reload();
        }
        catch (Throwable t) {
            // Any failure, including a bad cast of the returned map, is logged rather than thrown,
            // so refreshCurrentConnected finishes.
            HdwSidePanel.logger.error((Object)"Problem updating connected hardware tree", t);
        }
    }
    
    static {
        HdwSidePanel.logger = Category.getInstance("lordano.ui.dialog.HdwSidePanel");
    }
    
    /**
     * Forwards selection events from both trees to the enclosing panel's handleTreeSelection.
     */
    class TreeListener implements TreeSelectionListener
    {
        private final HdwSidePanel owner;
        
        TreeListener() {
            this.owner = HdwSidePanel.this;
        }
        
        public void valueChanged(final TreeSelectionEvent evt) {
            this.owner.handleTreeSelection(evt);
        }
    }
}
