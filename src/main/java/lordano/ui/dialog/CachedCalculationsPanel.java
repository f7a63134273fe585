/*
 * Shows one cached calculation result: a film-stack panel and a parameter table side by side on
 * the top row, with the MSE value and a read-only comments area below them. setData takes a
 * Cache.ResultsSet, pushes its film stack into both top panels and puts the square root of its chi
 * into the MSE label. Clicks on the film-stack panel's buttons go to LayerAction, which opens a
 * modal editor for the substrate or for the matching layer.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lordano.utils.Cache;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CachedCalculationsPanel extends JPanel {

    /**
     * These fields are package-private, which lets main fill the panels directly without a
     * ResultsSet.
     */
    MainFilmstackPanel   m_flmPanel;
    MainParameterTablePanel       m_prmPanel;
    JLabel              lbl_Mse;
    JTextArea           ta_comment;
    LayerAction         m_action;

    public CachedCalculationsPanel()
    {
        buildLayout();
    }

    private void buildLayout()
    {
        m_action = new LayerAction();
        GridBagLayout gridbag = new GridBagLayout();
        this.setLayout(gridbag);

        // With zero weights no cell grows, so extra space stays outside the grid; fill BOTH makes
        // each component fill its own cell.
        GridBagConstraints cc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                        2, 2, 2, 2), 0, 0);
        m_flmPanel=new MainFilmstackPanel();
        m_prmPanel = new MainParameterTablePanel(true);

        gridbag.setConstraints(m_flmPanel, cc);
        this.add(m_flmPanel);

        cc.gridx = 1;
        gridbag.setConstraints(m_prmPanel, cc);
        this.add(m_prmPanel);

        JPanel outerPanel = new JPanel();
        outerPanel.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "MSE"));
        lbl_Mse = new JLabel();
        lbl_Mse.setPreferredSize(new Dimension(100, 20));
        outerPanel.setLayout(new BorderLayout(5, 5));
        outerPanel.add(lbl_Mse, BorderLayout.CENTER);
        cc.gridx = 0;
        cc.gridy = 1;
        gridbag.setConstraints(outerPanel, cc);
        this.add(outerPanel);

        ta_comment = new JTextArea();
        ta_comment.setEditable(false);

        JScrollPane spanc = Handler.instance().createScrolledComponent(300, 80,
                ta_comment, "Comments");
        cc.gridx = 1;
        cc.gridy = 1;
        cc.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(spanc, cc);
        this.add(spanc);

        // From here on, button clicks in the film-stack panel reach LayerAction.
        m_flmPanel.addListener(m_action);

    }

    /**
     * results must be non-null. For example, a chi of 0.25 becomes an MSE of 0.5 before it is
     * trimmed to 3 by trimDoubleToString.
     */
    public void setData(Cache.ResultsSet results)
    {
        lordano.core.Ellipsometry.FilmStack filmstack = results.getFilmstack();
        m_flmPanel.setCachedFilmstack(filmstack);
        m_prmPanel.setData(filmstack);
        lbl_Mse.setText(UtilsLeo.trimDoubleToString(Math.sqrt(results.getChi()), 3));
    }

    class LayerAction implements ActionListener {

        public void actionPerformed(ActionEvent evt)
        {
            // The cast assumes every event source is a JButton.
            JButton btn = (JButton) evt.getSource();
            // Buttons whose text starts with "Substrate" open the material editor on the
            // substrate, and the return keeps them out of the layer lookup.
            if (btn.getText().startsWith("Substrate"))
            {
                MaterialCreator mcDlg = new MaterialCreator(
                        UtilsLeo.getFrame(), true);
                mcDlg.setMaterial(m_flmPanel.getFilmstack().getSubstrate());
                mcDlg.show();
                return;
            }

            // matchLayer counts layers from 1, so an index of 3 edits getLayer(2), and 0 or a
            // negative result opens nothing.
            int indx = m_flmPanel.matchLayer(btn);
            if (indx > 0)
            {
                LayerCreator lcDlg = new LayerCreator(UtilsLeo.getFrame(),
                        true);
                lcDlg.setLayer(m_flmPanel.getFilmstack().getLayer(indx - 1));
                lcDlg.show();
            }

        }
    }

    /**
     * Test entry point: sets up logging, the look and feel and a user profile, then loads the film
     * stack "nit1100" from DbManager and shows it with a fixed MSE text.
     */
    public static void main(String args[])
    {

        Handler.instance().configureLog();
        Handler.instance().setLookFeel();

        lordano.utils.config.ConfigurationManager cm = lordano.utils.config.ConfigurationManager.instance();
        cm.loadUserProfile("Administrator");

        JDialog dlg = new JDialog(UtilsLeo.getFrame(), true);

        java.awt.Container contentPane = dlg.getContentPane();
        ((JPanel)contentPane).setLayout(new BorderLayout());
        CachedCalculationsPanel ccp = new CachedCalculationsPanel();
        dlg.getContentPane().add(ccp);
        lordano.core.Ellipsometry.FilmStack fs = (lordano.core.Ellipsometry.FilmStack) lordano.core.Store.DbManager.instance().getItem("Filmstack", "nit1100");

        ccp.m_flmPanel.setCachedFilmstack(fs);
        ccp.m_prmPanel.setData(fs);
        ccp.lbl_Mse.setText("1.2345");

        dlg.pack();
        UtilsLeo.centerDialog(dlg);
        dlg.setVisible(true);
    }
}
