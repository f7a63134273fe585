/*
 * Modal Swing dialog for starting or restarting the shared DataSourceServer on a port, showing its
 * status, choosing the target and action for received data, and switching headless mode. Each of
 * the four inner panels builds its layout in its constructor and then pulls its state from the
 * server through its own refreshFromServer. One ButtonAction listener handles every button and
 * checkbox by action command, then refreshes the panels that an action can affect. A property
 * change listener on the server refreshes the data list on each DATA_RECEIVED event, and it is
 * removed on hide and on dispose.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.io.DataSourceServer;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;

public class DataServerConfigDialog extends JDialog {
    private static Category logger = Category.getInstance("lordano.ui.dialog.DataServerConfigDialog");
    /**
     * Kept as a field so that the same instance added to the server can later be passed to
     * removePropertyChangeListener.
     */
    private PropertyChangeListener m_listener;
    /**
     * Shared by every button and checkbox in the inner panels; they wire it in during their
     * constructors, so it must exist before any panel is created.
     */
    ButtonAction m_action;
    /**
     * The four panel references let ButtonAction refresh panels other than the one that fired the
     * event.
     */
    LocationPanel m_locPanel;
    StatusPanel m_statusPanel;
    LeftPanel m_leftPanel;
    ActionConfigurationPanel m_actionConfig;

    public DataServerConfigDialog() {
        // Modal and owned by the frame from UtilsLeo, so setVisible(true) blocks its caller until
        // the dialog is hidden.
        super(UtilsLeo.getFrame(), true);
        buildDialog();
    }

    private void buildDialog() {
        setTitle("Data Server Configuration");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        GridBagConstraints gbc;
        // Created before the panels below, because their buildLayout methods pass m_action to the
        // buttons and checkbox.
        m_action = new ButtonAction();
        JPanel contentPane = (JPanel) this.getContentPane();
        GridBagLayout gridBag = new GridBagLayout();
        contentPane.setLayout(gridBag);
        // One constraints object is reused for every panel; setConstraints stores a copy, so later
        // changes to gbc do not affect panels already placed. Weights of 1 let every cell share
        // the extra space when the dialog is resized.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER
                , GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
        //LEFT PANEL
        m_leftPanel = new LeftPanel();
        // The left panel fills column 0 across rows 0 and 1, beside both rows of panels on the
        // right.
        gbc.gridheight = 2;
        gridBag.setConstraints(m_leftPanel, gbc);
        contentPane.add(m_leftPanel);
        //Location Panel
        m_locPanel = new LocationPanel();
        // Reset to 1; otherwise the location panel would also span two rows.
        gbc.gridheight = 1;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gridBag.setConstraints(m_locPanel, gbc);
        contentPane.add(m_locPanel);
        //Status Panel
        m_statusPanel = new StatusPanel();
        gbc.gridx = 2;
        gridBag.setConstraints(m_statusPanel, gbc);
        contentPane.add(m_statusPanel);
        //Action Configuration Panel
        m_actionConfig = new ActionConfigurationPanel();
        // The action panel spans columns 1 and 2 in row 1, under the location and status panels.
        gbc.gridwidth = 2;
        gbc.gridx = 1;
        gbc.gridy = 1;
        gridBag.setConstraints(m_actionConfig, gbc);
        contentPane.add(m_actionConfig);
        // LISTENERS
        DataSourceServer.instance().addPropertyChangeListener(m_listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                // Only DATA_RECEIVED events are handled, and they refresh only the data list; the
                // other panels do not change.
                if (propertyChangeEvent.getPropertyName().equals("DATA_RECEIVED")) {
                    m_leftPanel.refreshFromServer();
                }
            }
        });
        // Sizes the dialog from the preferred sizes of the panels, including the space-filled
        // placeholder labels.
        pack();
    }

    /**
     * Showing centres the dialog first; hiding logs and detaches the server listener before the
     * window goes away.
     */
    public void setVisible(boolean b) {
        if (b) {
            UtilsLeo.centerDialog(this);
        } else {
            logger.info("Dialog closed");
            DataSourceServer.instance().removePropertyChangeListener(m_listener);
        }
        super.setVisible(b);
    }

    public void dispose() {
        // Closing the window disposes it without going through setVisible(false), so the
        // listener is detached here as well.
        DataSourceServer.instance().removePropertyChangeListener(m_listener);
        super.dispose();
    }


    /**
     * Standalone launcher: logging and the look and feel are set before any component is created.
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        new DataServerConfigDialog().setVisible(true);
    }


    /**
     * Port field plus Start and Re-Start buttons; which button is enabled follows whether the
     * server is running.
     */
    class LocationPanel extends JPanel {
        JTextField tf_port;
        JButton btn_start;
        JButton btn_reStart;

        LocationPanel() {
            super(true);
            buildLayout();
            refreshFromServer();
        }

        private void buildLayout() {
            setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Server Location"));
            JLabel lbl_port;
            GridBagConstraints gbc;
            GridBagLayout gridBag = new GridBagLayout();
            setLayout(gridBag);
            gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0d, GridBagConstraints.CENTER
                    , GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            lbl_port = new JLabel("Port: ");
            gridBag.setConstraints(lbl_port, gbc);
            add(lbl_port);
            tf_port = Handler.instance().createTextField("", 100, 20, new String[]{"Local port where server is deployed"});
            gbc.gridx = 1;
            gridBag.setConstraints(tf_port, gbc);
            add(tf_port);
            btn_start = Handler.instance().createFullButton("Start", null, 110, 25, new String[]{"Deploy the server on specified port"},
                    m_action, "start_action");
            gbc.gridx = 0;
            gbc.gridy = 1;
            gridBag.setConstraints(btn_start, gbc);
            add(btn_start);
            btn_reStart = Handler.instance().createFullButton("Re-Start", null, 110, 25, new String[]{"Stop server and re-start it on specified port"},
                    m_action, "restart_action");
            gbc.gridx = 1;
            gbc.gridy = 1;
            gridBag.setConstraints(btn_reStart, gbc);
            add(btn_reStart);
        }

        /**
         * While running, the field shows the live port and only Re-Start is enabled; otherwise it
         * shows the default DataSourceServer.PORT and only Start is enabled.
         */
        void refreshFromServer() {
            if (DataSourceServer.instance().isAlive()) {
                tf_port.setText(String.valueOf(DataSourceServer.instance().getPort()));
                btn_start.setEnabled(false);
                btn_reStart.setEnabled(true);
            } else {
                tf_port.setText(String.valueOf(DataSourceServer.PORT));
                btn_start.setEnabled(true);
                btn_reStart.setEnabled(false);
            }
        }
    }

    /**
     * Read-only status: running state, port and local host name.
     */
    class StatusPanel extends JPanel {
        JLabel lbl_active;
        JLabel lbl_portNumber;
        JLabel lbl_hostName;

        StatusPanel() {
            super(true);
            buildLayout();
            refreshFromServer();
        }

        private void buildLayout() {
            setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Server Status"));
            JLabel lbl_port;
            GridBagConstraints gbc;
            GridBagLayout gridBag = new GridBagLayout();
            setLayout(gridBag);
            gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0d, GridBagConstraints.CENTER
                    , GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            JLabel lbl_status = new JLabel("Server: ");
            gridBag.setConstraints(lbl_status, gbc);
            add(lbl_status);
            lbl_active = new JLabel("Inactive");
            gbc.gridx = 1;
            gridBag.setConstraints(lbl_active, gbc);
            add(lbl_active);
            lbl_port = new JLabel("Port : ");
            gbc.gridy = 1;
            gbc.gridx = 0;
            gridBag.setConstraints(lbl_port, gbc);
            add(lbl_port);
            // Blank text reserves some label width before pack, since the real port and host are
            // filled in later.
            lbl_portNumber = new JLabel("    ");
            gbc.gridx = 1;
            gridBag.setConstraints(lbl_portNumber, gbc);
            add(lbl_portNumber);
            JLabel lbl_host = new JLabel("Local Host : ");
            gbc.gridy = 2;
            gbc.gridx = 0;
            gridBag.setConstraints(lbl_host, gbc);
            add(lbl_host);
            lbl_hostName = new JLabel("         ");
            gbc.gridx = 1;
            gridBag.setConstraints(lbl_hostName, gbc);
            add(lbl_hostName);
        }

        /**
         * The host name is looked up only while the server runs; an exception from the lookup
         * leaves the host label with its previous text.
         */
        void refreshFromServer() {
            if (DataSourceServer.instance().isAlive()) {
                lbl_active.setText("Active");
                lbl_portNumber.setText(String.valueOf(DataSourceServer.instance().getPort()));
                try {
                    lbl_hostName.setText(InetAddress.getLocalHost().getHostName());
                } catch (Exception ex) {
                }
            } else {
                lbl_active.setText("Inactive");
                // Clears with spaces, matching the initial placeholders built in buildLayout.
                lbl_portNumber.setText("       ");
                lbl_hostName.setText("       ");
            }
        }
    }

    /**
     * Combo boxes for the data target and the post-receive action, a Set button that applies both,
     * and the headless checkbox.
     */
    class ActionConfigurationPanel extends JPanel {
        JComboBox cb_actions;
        JComboBox cb_target;
        JButton btn_set;

        ActionConfigurationPanel() {
            super(true);
            buildLayout();
            refreshFromServer();
        }

        private void buildLayout() {
            setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Data Action Configuration"));
            GridBagConstraints gbc;
            GridBagLayout gridBag = new GridBagLayout();
            setLayout(gridBag);
            gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0d, GridBagConstraints.CENTER
                    , GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            JLabel lbl_destination = new JLabel("Data Target: ");
            lbl_destination.setHorizontalAlignment(SwingConstants.RIGHT);
            // The anchor stays EAST for every later component in this panel, because gbc is reused
            // and never reset.
            gbc.anchor = GridBagConstraints.EAST;
            gridBag.setConstraints(lbl_destination, gbc);
            add(lbl_destination);
            cb_target = Handler.instance().createComboBox(110, 20, new String[]{"Target location for data import in TFCompanion"});
            // Both models are filled from the server's option arrays. A non-editable JComboBox
            // ignores setSelectedItem for a value not in its list, so refreshFromServer can only
            // select values from these arrays.
            DefaultComboBoxModel targetModel = new DefaultComboBoxModel(DataSourceServer.DESTINATION_OPTIONS);
            cb_target.setModel(targetModel);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gridBag.setConstraints(cb_target, gbc);
            add(cb_target);
            JLabel lbl_action = new JLabel("Action after Data received:");
            lbl_action.setHorizontalAlignment(SwingConstants.RIGHT);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gridBag.setConstraints(lbl_action, gbc);
            add(lbl_action);
            cb_actions = Handler.instance().createComboBox(110, 20, new String[]{"Software Action after data received"});
            DefaultComboBoxModel actionsModel = new DefaultComboBoxModel(DataSourceServer.ACTION_OPTIONS);
            cb_actions.setModel(actionsModel);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gridBag.setConstraints(cb_actions, gbc);
            add(cb_actions);
            btn_set = Handler.instance().createFullButton("Set", null, 110, 25, new String[]{"Set current action"}, m_action, "set_action");
            gbc.gridx = 1;
            // Both components in row 2 carry weightx 1, so columns 0 and 1 share the extra
            // horizontal space equally.
            gbc.weightx = 1;
            gbc.gridy = 2;
            gridBag.setConstraints(btn_set, gbc);
            add(btn_set);
            // The checkbox sits in column 0, row 2, left of Set, and inherits the EAST anchor and
            // weightx 1.
            gbc.gridx = 0;
            gbc.weightx = 1;
            gbc.gridy = 2;
            JCheckBox cb_headless;
            cb_headless = Handler.instance().createCheckBox("Headless operation", 200, 20,
                    new String[]{"Supresses popup messages", "During receiving and processing of data"},
                    m_action, "headless_status");
            gridBag.setConstraints(cb_headless, gbc);
            add(cb_headless);
            // Taken from Handler rather than the server. A programmatic setSelected fires no
            // ActionEvent, so the headless check in ButtonAction does not run for this initial
            // value.
            cb_headless.setSelected(Handler.instance().isHeadlessMode());
        }

        /**
         * While running, the combos show the server's current destination and action; otherwise
         * they fall back to DESTINATION_OPTION_MAIN and ACTION_OPTION_NOTIFY.
         */
        void refreshFromServer() {
            if (DataSourceServer.instance().isAlive()) {
                cb_target.setSelectedItem(DataSourceServer.instance().getDestination());
                cb_actions.setSelectedItem(DataSourceServer.instance().getAction());
            } else {
                cb_target.setSelectedItem(DataSourceServer.DESTINATION_OPTION_MAIN);
                cb_actions.setSelectedItem(DataSourceServer.ACTION_OPTION_NOTIFY);
            }
        }

    }

    /**
     * OK button above a scrolling list of the names received by the server.
     */
    class LeftPanel extends JPanel {
        JList lst_data;

        LeftPanel() {
            super(true);
            buildLayout();
            refreshFromServer();
        }

        private void buildLayout() {
            setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
            GridBagConstraints gbc;
            GridBagLayout gridBag = new GridBagLayout();
            setLayout(gridBag);
            gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0d, GridBagConstraints.CENTER
                    , GridBagConstraints.NONE, new Insets(5, 5, 10, 5), 0, 0);
            JButton btn_close = Handler.instance().createFullButton("O.K.", null, 110, 25,
                    new String[]{"Closes Dialog"}, m_action, "close_dialog");
            gridBag.setConstraints(btn_close, gbc);
            add(btn_close);
            lst_data = new JList();
            // refreshFromServer casts lst_data's model to LordanoListModel, and the default model
            // of new JList() is not one, so the model must be replaced before that first refresh
            // in the constructor.
            JScrollPane scroll = Handler.instance().createList(120, 200, lst_data, "Data");
            // The list spans two rows with weighty 1 and BOTH fill, so it takes all vertical slack
            // under the OK button, which keeps its size.
            gbc.gridheight = 2;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridy = 1;
            gridBag.setConstraints(scroll, gbc);
            add(scroll);
        }

        /**
         * Called from the constructor, the DATA_RECEIVED listener, start or restart, and Set. When
         * the server is down or returns null names, the list keeps its previous contents and is
         * not cleared.
         */
        void refreshFromServer() {
            if (DataSourceServer.instance().isAlive()) {
                String[] itemArray = DataSourceServer.instance().getNamesArray();
                if (itemArray != null) {
                    ((LordanoListModel) lst_data.getModel()).addFreshArray(itemArray);
                }
            }
        }
    }

    /**
     * Dispatches on the action command strings given to createFullButton and createCheckBox in the
     * panels; an unknown command does nothing.
     */
    class ButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String buttonKey = e.getActionCommand();
            // Start and Re-Start take the same path: both call startServer with the port from the
            // field.
            if ((buttonKey.equals("start_action")) || (buttonKey.equals("restart_action"))) {
                String portString = m_locPanel.tf_port.getText();
                // A blank port field does nothing at all: no message is shown and no panel is
                // refreshed.
                if (!(StringUtils.isBlank(portString))) {
                    // The int cast truncates toward zero, so text parsed as 8080.9 becomes port
                    // 8080.
                    int p = (int) UtilsLeo.stringToDouble(portString);
                    // On failure a warning is shown, but all four panels are still refreshed so
                    // they show the server's actual state.
                    if (!DataSourceServer.instance().startServer(p)) {
                        Handler.instance().popMessage(new String[]{"Problem starting the server", "Please check the log for details"}, "Problem starting Server", "warning");
                    }
                    m_locPanel.refreshFromServer();
                    m_statusPanel.refreshFromServer();
                    m_actionConfig.refreshFromServer();
                    m_leftPanel.refreshFromServer();
                }
            } else if (buttonKey.equals("set_action")) {
                // An index of -1 means nothing is selected; each combo is applied on its own, so
                // one empty combo does not block the other.
                if (m_actionConfig.cb_actions.getSelectedIndex() != -1) {
                    DataSourceServer.instance().setAction((String) m_actionConfig.cb_actions.getSelectedItem());
                }
                if (m_actionConfig.cb_target.getSelectedIndex() != -1) {
                    DataSourceServer.instance().setDestination((String) m_actionConfig.cb_target.getSelectedItem());
                }
                // Only the data list is refreshed here; the combos already show the values just
                // applied.
                m_leftPanel.refreshFromServer();
            } else if (buttonKey.equals("close_dialog")) {
                // Hiding first logs and detaches the listener through setVisible; dispose then
                // releases the window and runs its own removal of the same listener.
                DataServerConfigDialog.this.setVisible(false);
                DataServerConfigDialog.this.dispose();
            } else if (buttonKey.equals("headless_status")) {
                // The event source is the headless checkbox, and JCheckBox is a JToggleButton.
                JToggleButton tb = (JToggleButton) e.getSource();
                // Turning headless on is allowed only when the action combo's current selection is
                // its first entry, even if that choice has not yet been applied with Set. Example:
                // with index 2 selected, ticking the box shows the warning, unticks it, and leaves
                // Handler's mode unchanged. Unticking always goes to the else branch.
                if (tb.isSelected() && (m_actionConfig.cb_actions.getSelectedIndex() != 0)) {
                    Handler.instance().popMessage(new String[]{"You have selected Headless operation", "This mode requires Data options -->Load Data", "Please change Data option setting before proceeding"}, "Inconsistency in setting", "warning");
                    tb.setSelected(false);
                } else {
                    Handler.instance().setHeadlessMode(tb.isSelected());
                }
            }
        }
    }
}
