package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.MeasSpectraTableModel;

/**
 * Measured spectra of the main window: the points table on the left, the chart tabs (filled by
 * CompareDataCntl through addChart/removeChart/removeAllCharts) on the right, and the data name
 * as title. "Full Screen" moves the panel into its own maximized window; when that window closes
 * the panel fires "fullScreen" so that its owner puts it back.
 */
public class MeasTablePanel extends JPanel {
  private static Category logger = Category.getInstance(
      "lordano.ui.dialog.MeasTablePanel");

  private MeasSpectraTableModel m_model;
  private JTable m_table;
  private JTabbedPane m_charts;
  private JLabel lbl_title;
  private JButton btn_full;
  private JFrame m_fullFrame;

  public MeasTablePanel(MeasSpectraTableModel model) {
    super(true);
    m_model = model;
    buildUi();
  }

  private void buildUi() {
    setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
    setLayout(new BorderLayout(2, 2));
    JPanel top = new JPanel(new BorderLayout());
    lbl_title = new JLabel("Measured data: none");
    top.add(lbl_title, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    btn_full = Handler.instance().createButton("Full Screen", null, 110, 20,
        new String[] {"Shows the data and charts in a separate window"});
    btn_full.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (m_fullFrame == null)
          showFullScreen();
        else
          closeFullScreen();
      }
    });
    buttons.add(btn_full);
    top.add(buttons, BorderLayout.EAST);
    add(top, BorderLayout.NORTH);

    m_table = new JTable(m_model);
    JScrollPane sp = new JScrollPane(m_table);
    sp.setPreferredSize(new Dimension(380, 250));
    m_charts = new JTabbedPane();
    m_charts.setPreferredSize(new Dimension(450, 250));
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp, m_charts);
    split.setResizeWeight(0.4);
    add(split, BorderLayout.CENTER);
  }

  public JTable getTable() {
    return m_table;
  }

  /** Shows the name of the measured data. */
  public void updateTitle(String title) {
    lbl_title.setText("Measured data: " + (title == null ? "" : title));
  }

  /** Adds a chart tab, replacing a chart of the same name, and shows it. */
  public void addChart(String name, Component chart) {
    removeChart(name);
    m_charts.addTab(name, chart);
    m_charts.setSelectedComponent(chart);
  }

  /** Removes the chart tab of this name; false when there is none. */
  public boolean removeChart(String name) {
    int idx = m_charts.indexOfTab(name);
    if (idx < 0)
      return false;
    m_charts.removeTabAt(idx);
    return true;
  }

  public void removeAllCharts() {
    m_charts.removeAll();
    m_charts.repaint();
  }

  private void showFullScreen() {
    Container parent = getParent();
    if (parent != null) {
      parent.remove(this);
      parent.validate();
      parent.repaint();
    }
    m_fullFrame = new JFrame(lbl_title.getText());
    m_fullFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    m_fullFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        closeFullScreen();
      }
    });
    m_fullFrame.getContentPane().add(this, BorderLayout.CENTER);
    btn_full.setText("Restore");
    m_fullFrame.pack();
    m_fullFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    m_fullFrame.setVisible(true);
  }

  private void closeFullScreen() {
    JFrame frame = m_fullFrame;
    m_fullFrame = null;
    frame.getContentPane().remove(this);
    frame.dispose();
    btn_full.setText("Full Screen");
    // the owner puts the panel back in its place
    firePropertyChange("fullScreen", false, true);
  }
}
