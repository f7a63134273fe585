/*
 * Builds an About dialog as a tabbed pane with up to three tabs. The About tab shows the splash
 * image named by the application config's Splash property. The Info tab lists product,
 * registration and Java runtime details. A Registration tab, added only when Handler reports a
 * registration, shows the registry's user, company, level, version, evaluation, password and
 * subscription fields. The constructor builds everything once and caps the other tabs at the
 * splash image's size, so the image sets the dialog's size. Both inner panels read global state
 * through Handler.instance() while being built, so they show values from construction time, not
 * from when the dialog is shown.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.registry.Registration;

public class AboutTFDialog extends JDialog {

    /**
     * Holds the Info tab so buildUi can read its preferred size after it is built.
     */
    InfoPanel           m_infoPanel;
    private Color       button_clr = Handler.instance().getButtonBackground();
    /**
     * title_fnt styles every left-hand caption label in both inner panels.
     */
    private Font        button_fnt = Constants.buttons_font, list_fnt = Constants.list_font, title_fnt = Constants.title_font;

    private JTabbedPane tp_picture;
    private String      icons_dir = Constants.icons_directory;

    /**
     * parent owns the dialog, and modal decides whether setVisible(true) blocks the caller until
     * the dialog closes; the whole UI is built here, before the first show.
     */
    public AboutTFDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        buildUi();
    }

    private void buildUi()
    {
        // Closing from the title bar goes through hideAndDispose, so the window is released as
        // well as hidden.
        this.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt)
            {
                hideAndDispose(evt);
            }
        });

        tp_picture = new JTabbedPane();
        JPanel impnl2 = new JPanel();
        // The splash file name comes from the application configuration's Splash property, and
        // Handler resolves it to an image.
        String fileName = Handler.instance().getApplicationConfig().getProperty(
                "Splash");
        JLabel label = new JLabel(Handler.instance().getImage(fileName));
        tp_picture.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
        // d1, the image label's natural size, becomes the upper bound for the other tabs below.
        Dimension d1 = label.getPreferredSize();
        label.setPreferredSize(d1);
        impnl2.setLayout(new BorderLayout());
        impnl2.add(label);
        tp_picture.addTab("About", impnl2);
        // validate lays out the Info panel's fixed-size labels before its preferred size is read.
        m_infoPanel = new InfoPanel();
        tp_picture.addTab("Info", m_infoPanel);
        m_infoPanel.validate();
        Dimension d2 = m_infoPanel.getPreferredSize();
        // Each dimension is clipped on its own; for example, an Info preference of 520x400 against
        // a 450x300 image becomes 450x300, while 400x250 stays unchanged.
        if (d2.width > d1.width)
            d2.width = d1.width;
        if (d2.height > d1.height)
            d2.height = d1.height;
        m_infoPanel.setPreferredSize(d2);

        // Only registered installations get a third tab, and it takes the same clipped size d2 as
        // the Info tab.
        if (Handler.instance().isRegisted())
        {
            RegistrationPanel rp = new RegistrationPanel();
            rp.setPreferredSize(d2);
            tp_picture.addTab("Registration", rp);
        }

        this.getContentPane().add(tp_picture, BorderLayout.CENTER);
        setTitle("About");
        // The tabbed pane's preferred size follows its largest tab, so after the clipping above,
        // pack sizes the dialog around the splash image.
        pack();
    }

    /**
     * Hides first, then releases the window's native resources.
     */
    private void hideAndDispose(WindowEvent evt)
    {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Puts the dialog's centre on the screen's centre; for example, a 1920x1080 screen and a
     * 600x400 dialog give location (660, 340).
     */
    private void centerOnScreen()
    {
        Dimension d = this.getToolkit().getScreenSize();
        Dimension dlg = this.getSize();
        this.setLocation(d.width / 2 - dlg.width / 2, d.height / 2
                - dlg.height / 2);
    }

    /**
     * Showing repacks before centring because centerOnScreen reads the current size; hiding skips
     * both steps and just delegates.
     */
    public void setVisible(boolean b)
    {
        if (b)
        {
            pack();
            centerOnScreen();
        }
        super.setVisible(b);
    }

    /**
     * Standalone entry point: applies the look and feel, then shows a modal dialog owned by a new,
     * never-shown frame.
     */
    public static void main(String args[])
    {
        Handler.instance().setLookFeel();
        (new AboutTFDialog(new JFrame(), true)).setVisible(true);
    }

    /**
     * Registration tab: a two-column grid of captions and registry values, rows 1 to 7 under a
     * header that spans both columns.
     */
    class RegistrationPanel extends JPanel {

        RegistrationPanel()
        {
            // true requests a double-buffered panel.
            super(true);
            buildLayout();
        }

        private void buildLayout()
        {
            this.setBorder(Constants.getBorder(2, ""));

            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            // The numeric anchor 17 and fill 0 are GridBagConstraints.WEST and NONE. One
            // constraints object is reused for every row; setConstraints stores a copy, so later
            // edits don't move components already placed, but fields such as insets and gridwidth
            // carry over until they are changed again.
            GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0D,
                    1.0D, 17, 0, new Insets(5, 5, 5, 5), 0, 0);

            Registration rsr = Handler.instance().getRegistry();
            JLabel lbl;

            lbl = new JLabel("Registration Information");
            lbl.setForeground(Color.black);
            lbl.setFont(new Font("Arial", Font.PLAIN, 18));
            // The header spans both columns; the next row resets gridwidth to 1.
            gc.gridwidth = 2;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("User Name:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            gc.gridwidth = 1;
            gc.gridx = 0;
            gc.gridy = 1;
            // The first data row gets a 10-pixel top inset to separate it from the header; from
            // the Company row on, the top inset drops to 0.
            gc.insets = new Insets(10, 5, 5, 5);
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            lbl = new JLabel(rsr.getUserName(), JLabel.LEADING);
            gc.gridx = 1;
            gc.gridy = 1;
            gc.insets = new Insets(10, 5, 5, 5);
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Company:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            gc.gridx = 0;
            gc.gridy = 2;
            gc.insets = new Insets(0, 5, 5, 5);
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            lbl = new JLabel(rsr.getCompanyName(), JLabel.LEADING);
            gc.gridx = 1;
            gc.gridy = 2;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Capability Level:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            gc.gridx = 0;
            gc.gridy = 3;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // getLevel() indexes ConfigurationManager.Capability_Type directly, so it must be a
            // valid index into that array; getVersion() and Feature_Level in the next row have the
            // same requirement.
            lbl = new JLabel(
                    lordano.utils.config.ConfigurationManager.Capability_Type[rsr
                            .getLevel()], JLabel.LEADING);
            gc.gridx = 1;
            gc.gridy = 3;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Version:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            gc.gridx = 0;
            gc.gridy = 4;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            lbl = new JLabel(
                    lordano.utils.config.ConfigurationManager.Feature_Level[rsr
                            .getVersion()], JLabel.LEADING);
            gc.gridx = 1;
            gc.gridy = 4;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Registration Type:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            gc.gridx = 0;
            gc.gridy = 5;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // Shows "Full" unless the registry marks an evaluation. In that case it shows "Time
            // limited: " followed by the evaluation's display date, or nothing after the colon
            // when EvaluationManager returns no evaluation.
            String str = "Full";
            if (rsr.isEvaluation())
            {
                str = "Time limited: ";
                lordano.utils.Evaluation ev = null;
                lordano.utils.EvaluationManager em = new lordano.utils.EvaluationManager();
                ev = em.getEvaluation();
                if (ev != null)
                    str += ev.getDisplayDate();
            }
            lbl = new JLabel(str, JLabel.LEADING);
            gc.gridx = 1;
            gc.gridy = 5;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Password enabled:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            gc.gridx = 0;
            gc.gridy = 6;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            str = "No";
            if (rsr.isPasswordEnabled())
                str = "Yes";
            // Shows "Yes" or "No" depending on whether the registry has passwords enabled.
            lbl = new JLabel(str);
            gc.gridx = 1;
            gc.gridy = 6;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            // subscription info
            lbl = new JLabel("Annual Subscription:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            gc.gridx = 0;
            gc.gridy = 7;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // The value label is added while still empty and gets its text only at the end, after
            // the status and date range have been built.
            str = "";
            boolean bValid = lordano.utils.registry.RegistryManager
                    .instance().isSubscriptionValid();
            java.util.Date subDate = lordano.utils.registry.RegistryManager
                    .instance().getSubscriptionDate();
            lbl = new JLabel();
            gc.gridx = 1;
            gc.gridy = 7;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // An expired subscription's value is drawn in the caption font, so it looks different
            // from the plain value labels.
            if (bValid)
                str += "Valid: ";
            else
            {
                str += "Expired: ";
                lbl.setFont(title_fnt);
            }
            // With no subscription date, the row reads "Valid: N/A" or "Expired: N/A".
            if (subDate == null)
                str += "N/A";
            else
            {
                // The end date is a copy of the start date moved forward one calendar year, so a
                // start in year Y gives the same month and day in year Y+1; the label reads "start
                // - end".
                java.util.Date endDate = new java.util.Date(subDate.getTime());
                endDate.setYear(subDate.getYear() + 1);
                // Both dates are formatted with the default locale's default date style.
                java.text.DateFormat df = java.text.DateFormat
                        .getDateInstance();
                str += df.format(subDate) + " - " + df.format(endDate);

            }
            lbl.setText(str);
        }
    }

    /**
     * Info tab: the product header, followed by caption and value rows for version, registration
     * level, operating system, Java and JVM, home and working directories, and an optional note
     * row.
     */
    class InfoPanel extends JPanel {

        InfoPanel()
        {
            super(true);
            buildLayout();
        }

        private void buildLayout()
        {
            // Gives the Info tab the same line border as the tabbed pane.
            this.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));

            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            // Anchor WEST with fill NONE keeps each label at the fixed preferred size set below,
            // aligned to the left of its cell.
            GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0D,
                    1.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            JLabel lbl;

            // The product name, read from the config's Name property, is used in the header and
            // decides whether the closing note row appears.
            String productName = Handler.instance().getApplicationConfig()
                    .getProperty("Name");

            // The header combines the product name, the release version and a frame icon, and
            // spans both columns.
            lbl = new JLabel(
                    productName
                            + " release "
                            + lordano.utils.Version.getVersion()
                            + " Product Information",
                    Handler.instance().getImage("lordano_ico_frame.gif"),
                    JLabel.LEADING);
            lbl.setForeground(Color.black);
            lbl.setFont(new Font("Arial", Font.PLAIN, 18));
            gc.gridwidth = 2;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Product Version:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            // Captions are 110 or 120 pixels wide and values between 200 and 360, all 30 high;
            // together they make up the panel's preferred size, which buildUi then clips to the
            // splash image.
            lbl.setPreferredSize(new Dimension(120, 30));
            gc.gridwidth = 1;
            gc.gridx = 0;
            gc.gridy = 1;
            gc.insets = new Insets(10, 5, 5, 5);
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // There is no space before "(build"; for example, version 3.1 and build 42 give
            // "3.1(build 42)".
            lbl = new JLabel(lordano.utils.Version.getVersion() + "(build "
                    + lordano.utils.Version.getBuildString() + ")");
            lbl.setPreferredSize(new Dimension(230, 30));
            gc.gridx = 1;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Version Level:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            lbl.setPreferredSize(new Dimension(120, 30));
            gc.gridx = 0;
            gc.gridy = 2;
            gc.insets = new Insets(0, 5, 5, 5);
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // Builds strings such as "Registered <feature level> version", "Unregistered version"
            // or "Unregistered, Time Limited Evaluation version". Registration and evaluation are
            // checked independently, so both parts can appear together.
            String strComm = "";
            if (Handler.instance().isRegisted())
                strComm = "Registered "
                        + lordano.utils.config.ConfigurationManager.Feature_Level[Handler
                                .instance().getRegistry().getVersion()];
            else
                strComm = "Unregistered";
            if (Handler.instance().isEvaluation())
                strComm += ", Time Limited Evaluation";
            strComm += " version";
            lbl = new JLabel(strComm);
            lbl.setPreferredSize(new Dimension(230, 30));
            gc.gridx = 1;
            gc.gridy = 2;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Operating System:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            lbl.setPreferredSize(new Dimension(120, 30));
            gc.gridx = 0;
            gc.gridy = 3;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // OS name and version are joined by a comma with no space.
            lbl = new JLabel(System.getProperty("os.name") + ","
                    + System.getProperty("os.version"));
            lbl.setPreferredSize(new Dimension(300, 30));
            gc.gridx = 1;
            gc.gridy = 3;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Java Version:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            lbl.setPreferredSize(new Dimension(120, 30));
            gc.gridx = 0;
            gc.gridy = 4;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            lbl = new JLabel(System.getProperty("java.version"));
            lbl.setPreferredSize(new Dimension(300, 30));
            gc.gridx = 1;
            gc.gridy = 4;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("JVM:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            lbl.setPreferredSize(new Dimension(120, 30));
            gc.gridx = 0;
            gc.gridy = 5;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            // JVM name and version are joined the same way.
            lbl = new JLabel(System.getProperty("java.vm.name") + ","
                    + System.getProperty("java.vm.version"));
            lbl.setPreferredSize(new Dimension(300, 30));
            gc.gridx = 1;
            gc.gridy = 5;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("JVM Vendor:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            lbl.setPreferredSize(new Dimension(120, 30));
            gc.gridx = 0;
            gc.gridy = 6;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            lbl = new JLabel(System.getProperty("java.vm.vendor"));
            lbl.setPreferredSize(new Dimension(200, 30));
            gc.gridx = 1;
            gc.gridy = 6;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("Home Directory:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            lbl.setPreferredSize(new Dimension(110, 30));
            gc.gridx = 0;
            gc.gridy = 7;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            lbl = new JLabel(System.getProperty("user.home"));
            lbl.setPreferredSize(new Dimension(200, 30));
            gc.gridx = 1;
            gc.gridy = 7;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            lbl = new JLabel("User Directory:");
            lbl.setForeground(Color.black);
            lbl.setFont(title_fnt);
            lbl.setPreferredSize(new Dimension(110, 30));
            gc.gridx = 0;
            gc.gridy = 8;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);
            lbl = new JLabel(System.getProperty("user.dir"));
            lbl.setPreferredSize(new Dimension(360, 30));
            gc.gridx = 1;
            gc.gridy = 8;
            gbl.setConstraints(lbl, gc);
            this.add(lbl);

            // output note for TFProbe only
            if (productName.indexOf("TFProbe") != -1)
            {
                String[] lines = new String[4];
                lines[0] = "TFProbe is a part of TFCompanion family of thin-film analysis software";
                lines[1] = "Developed by and licensed from Filmware Labs, Inc.: http://www.filmware.example";
                lines[2] = "If you have any questions please contact: info@filmware.example";
                lines[3] = "TFCompanion is a trademark of Filmware Labs, Inc., TFProbe is a trademark of Northwind Optics, Corp.";
                String str = Handler.instance().assembleHtml(lines);
                gc.gridx = 0;
                gc.gridy = 9;
                gc.gridwidth = 2;
                lbl = new JLabel(str);
                lbl.setPreferredSize(new Dimension(500, 70));
                gbl.setConstraints(lbl, gc);
                this.add(lbl);
            }
        }
    }
}
