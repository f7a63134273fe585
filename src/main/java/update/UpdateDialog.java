/*
 * Edits the update settings in a small form. setSettings copies a settings object into the fields,
 * envokeSettingsSetup replaces it with the one saved in the settings file, and OK copies the
 * fields back into that same object and hides the dialog; Cancel or closing disposes it with the
 * object unchanged. Writing to disk is separate: saveSettings hands the object to UpdateRunner.
 */
package update;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Handler;

/**
 * Update preferences: the update source, direct or proxy access and the check period.
 * OK writes the fields into the settings and hides the dialog; Cancel disposes it.
 */
public class UpdateDialog extends JDialog implements ActionListener {
    private UpdateSettings settings;
    private JTextField tf_source = new JTextField(30);
    private JCheckBox cb_proxy = new JCheckBox("Use proxy");
    private JTextField tf_proxyHost = new JTextField(20);
    private JTextField tf_proxyPort = new JTextField(6);
    /**
     * Lists the PERIODS labels, so the selected index is stored directly as the settings' period.
     */
    private JComboBox cb_period = new JComboBox(UpdateSettings.PERIODS);

    public UpdateDialog(JFrame owner, boolean modal) {
        super(owner, "Update Settings", modal);
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Update source (folder or http address)"));
        fields.add(tf_source);
        fields.add(cb_proxy);
        fields.add(new JLabel(""));
        fields.add(new JLabel("Proxy host"));
        fields.add(tf_proxyHost);
        fields.add(new JLabel("Proxy port"));
        fields.add(tf_proxyPort);
        fields.add(new JLabel("Check for updates"));
        fields.add(cb_period);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btn_ok = new JButton("OK");
        btn_ok.setActionCommand("ok");
        btn_ok.addActionListener(this);
        JButton btn_cancel = new JButton("Cancel");
        btn_cancel.setActionCommand("cancel");
        btn_cancel.addActionListener(this);
        buttons.add(btn_ok);
        buttons.add(btn_cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        // Starts from default settings so the fields are filled and actionPerformed has an object
        // to write into before anything is loaded.
        setSettings(new UpdateSettings());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE); // closing is Cancel
    }

    /** Loads the saved settings, or starts from new ones. */
    public void envokeSettingsSetup() {
        File file = new File(UpdateRunner.SETTING_LOCATION);
        // Without a saved file the current settings, the defaults after construction, stay in
        // place.
        if (!file.exists())
            return;
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream in = new ObjectInputStream(fis);
                // Any failure, a file holding another type included, leads to the warning below
                // and keeps the previous settings.
                setSettings((UpdateSettings) in.readObject());
            } finally {
                // Closing the file stream also ends the object stream reading from it.
                fis.close();
            }
        } catch (Exception e) {
            Handler.instance().popMessage(new String[]{"Problem loading the update settings",
                    e.toString()}, "Update Settings", "warning");
        }
    }

    public void setSettings(UpdateSettings settings) {
        this.settings = settings;
        tf_source.setText(settings.getSource());
        cb_proxy.setSelected(settings.isProxy());
        tf_proxyHost.setText(settings.getProxyHost());
        tf_proxyPort.setText(String.valueOf(settings.getProxyPort()));
        // The period must be an index of PERIODS (0 to 5); JComboBox rejects any other value with
        // an IllegalArgumentException.
        cb_period.setSelectedIndex(settings.getPeriod());
    }

    public boolean saveSettings() {
        // Saves whatever the settings object holds now, including changes applied by OK.
        return new UpdateRunner().saveSettings(settings);
    }

    public void actionPerformed(ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            try {
                // The port is parsed first so that, when it is not a number, no field is stored
                // and the dialog stays open for correction.
                settings.setProxyPort(Integer.parseInt(tf_proxyPort.getText().trim()));
            } catch (NumberFormatException ex) {
                Handler.instance().popMessage(new String[]{"The proxy port must be a number"},
                        "Update Settings", "warning");
                return;
            }
            settings.setSource(tf_source.getText().trim());
            settings.setProxy(cb_proxy.isSelected());
            settings.setProxyHost(tf_proxyHost.getText().trim());
            settings.setPeriod(cb_period.getSelectedIndex());
            // Only hides the dialog; the changes live in memory until saveSettings is called.
            setVisible(false);
        } else {
            dispose();
        }
    }
}
