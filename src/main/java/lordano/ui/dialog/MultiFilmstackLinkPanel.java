/*
 * Lists every layer of each added filmstack and links the selected entries to the first one,
 * either as whole layers or through their materials. addFilmstack, removeFilmstack,
 * updateFilmstack and resetAll change the filmstack list and then call refresh. refresh rebuilds
 * the shown list model and m_layers in the same order, so a selected list index finds its
 * {filmstack, layer} pair. actionPerformed reads the selected indices, calls the link or unlink
 * methods of Layer or Material and refreshes so the labels show the new state.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;

/**
 * Links layers or materials between the filmstacks of a multi-sample fit: the first selected
 * layer is the master, the other selected layers share its parameters, so the fit treats them
 * as one.
 */
public class MultiFilmstackLinkPanel extends JPanel implements ActionListener {
    private List m_filmstacks = new ArrayList();
    /**
     * Holds one two-element array per list entry, at the same index as m_model; refresh fills both
     * in one loop, so a selection never points at another layer.
     */
    private List m_layers = new ArrayList(); // {FilmStack, Layer}
    private DefaultListModel m_model = new DefaultListModel();
    private JList lst_layers = new JList(m_model);

    public MultiFilmstackLinkPanel() {
        super(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Each row is {button text, action command}; actionPerformed tells the buttons apart only
        // by these command strings.
        String[][] actions = {{"Link Layers", "link_layers"}, {"Link Materials", "link_materials"},
                {"Unlink", "unlink"}};
        for (int i = 0; i < actions.length; i++) {
            JButton b = new JButton(actions[i][0]);
            b.setActionCommand(actions[i][1]);
            b.addActionListener(this);
            buttons.add(b);
        }
        add(new JScrollPane(lst_layers), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public void addFilmstack(FilmStack fs) {
        if (fs != null) {
            m_filmstacks.add(fs);
            refresh();
        }
    }

    public void removeFilmstack(FilmStack fs) {
        m_filmstacks.remove(fs);
        refresh();
    }

    /** The filmstack of the given match-table row was replaced by an edited one. */
    public void updateFilmstack(int row, FilmStack fs) {
        // A row outside the list appends the filmstack instead of replacing one: with three
        // filmstacks, row 3 or row -1 adds a fourth.
        if (row >= 0 && row < m_filmstacks.size()) {
            m_filmstacks.set(row, fs);
        } else {
            m_filmstacks.add(fs);
        }
        refresh();
    }

    public void resetAll() {
        m_filmstacks.clear();
        refresh();
    }

    private void refresh() {
        m_layers.clear();
        m_model.clear();
        for (int i = 0; i < m_filmstacks.size(); i++) {
            FilmStack fs = (FilmStack) m_filmstacks.get(i);
            // Layers are listed from the last index down, so with 3 layers the entries read layer
            // 3, layer 2, layer 1; a layer's own link state is shown in preference to its
            // material's.
            for (int j = fs.getNumLayers() - 1; j >= 0; j--) {
                Layer layer = fs.getLayer(j);
                m_layers.add(new Object[]{fs, layer});
                Material m = layer.getMaterial();
                m_model.addElement(fs.getName() + ": layer " + (j + 1) + " " + m.getName()
                        + (layer.isLinked() ? (layer.isMaster() ? " (master)" : " (linked)")
                        : m.isLinked() ? (m.isMaster() ? " (material master)" : " (material linked)") : ""));
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        int[] selected = lst_layers.getSelectedIndices();
        String command = e.getActionCommand();
        // Unlink needs one selected entry; linking needs two, the master and at least one other.
        if (selected.length < (command.equals("unlink") ? 1 : 2)) {
            Handler.instance().popMessage(new String[]{"Please select the layers to link, the master first"},
                    "Links", "warning");
            return;
        }
        try {
            // getSelectedIndices returns ascending indices, so the master is the selected entry
            // nearest the top of the list.
            Layer master = (Layer) ((Object[]) m_layers.get(selected[0]))[1];
            if (command.equals("unlink")) {
                for (int i = 0; i < selected.length; i++) {
                    Layer l = (Layer) ((Object[]) m_layers.get(selected[i]))[1];
                    // each layer gets its own parameters back
                    if (l.isLinked()) {
                        l.unlinkLayer();
                    } else {
                        l.getMaterial().unlinkMaterial();
                    }
                }
            } else if (command.equals("link_layers")) {
                // The master is flagged before the others are linked to it.
                master.setLinked(true);
                master.setMaster(true);
                for (int i = 1; i < selected.length; i++) {
                    ((Layer) ((Object[]) m_layers.get(selected[i]))[1]).linkLayers(master);
                }
            } else {
                master.getMaterial().setLinked(true);
                master.getMaterial().setMaster(true);
                for (int i = 1; i < selected.length; i++) {
                    ((Layer) ((Object[]) m_layers.get(selected[i]))[1]).getMaterial().linkMaterials(master.getMaterial());
                }
            }
        } catch (LordaNoException ex) {
            // An exception stops the loop, so entries after the failing one stay as they were
            // while earlier links remain.
            Handler.instance().popMessage(ex.getMessageDescription(), "Links", "error");
        }
        // Runs after success and after an error, so the labels always match the current link
        // state.
        refresh();
    }
}
