package lordano.image;

import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.IndexColorModel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: tab holding one image panel. The tab toggles between the expanded view (the
 * image alone) and the information view (image with its attributes). Parameter and difference maps
 * carry a calibration bar beside the image: image and bar form the composite panel</p>
 */
public class TabPanelImaging extends TabPanel {
  private ImagePanel m_imagePanel;
  private JScrollPane m_scroll;
  private JLabel m_info;
  private JPanel m_composite;
  private boolean m_infoView = true;

  public TabPanelImaging(ImagePanel panel, String name) {
    super(2, name);
    m_info = new JLabel();
    m_info.setVerticalAlignment(JLabel.TOP);
    addPanel(panel);
  }

  public void addPanel(JComponent panel) {
    m_imagePanel = (ImagePanel)panel;
    ImagePlusEigen image = (ImagePlusEigen)m_imagePanel.getImagePlus();
    JComponent view = m_imagePanel;
    if (image.isDataType(ImagePlusEigen.TYPE_PARAMETER) || image.isDataType(ImagePlusEigen.TYPE_DIFFERENCE)) {
      m_composite = new JPanel(new java.awt.BorderLayout(5, 5));
      m_composite.add(m_imagePanel, java.awt.BorderLayout.CENTER);
      m_composite.add(new CalibrationBar(image), java.awt.BorderLayout.EAST);
      view = m_composite;
    }
    m_scroll = new JScrollPane(view);
    layoutView();
  }

  private void layoutView() {
    removeAll();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(2, 2, 2, 2);
    gbl.setConstraints(m_scroll, gbc);
    add(m_scroll);
    if (m_infoView) {
      ImageDataAttributes attr = ((ImagePlusEigen)m_imagePanel.getImagePlus()).getAttributes();
      m_info.setText(attr == null ? "<html><b>" + getTabName() + "</b></html>" : attr.getDisplayHTML());
      gbc.gridx = 1;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.VERTICAL;
      gbl.setConstraints(m_info, gbc);
      add(m_info);
    }
    revalidate();
    repaint();
  }

  public boolean canEnlarge(int sectionDir, int categoryDir) { return false;}

  public void removeComponent(int index) {}

  public JComponent getPanel(int categoryIndex) {
    return categoryIndex == 0 ? (JComponent)m_imagePanel : m_info;
  }

  public ImagePanel getImagePanel() { return m_imagePanel;}

  public ImagePlusEigen getImage() { return (ImagePlusEigen)m_imagePanel.getImagePlus();}

  /**
   * Switches between the expanded and the information view.
   */
  public void toggleView() {
    m_infoView = !m_infoView;
    layoutView();
  }

  /**
   * Image with calibration bar, null for images without a bar.
   */
  public JComponent getCompositePanel() { return m_composite;}

  /**
   * Colour scale of the image's LUT from its display minimum to maximum.
   */
  static class CalibrationBar extends JComponent {
    private ImagePlusEigen m_image;

    CalibrationBar(ImagePlusEigen image) {
      m_image = image;
      setPreferredSize(new Dimension(90, 256));
      setOpaque(true);
      setBackground(Color.WHITE);
    }

    protected void paintComponent(Graphics g) {
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, getWidth(), getHeight());
      ImageProcessor ip = m_image.getProcessor();
      int h = Math.max(getHeight() - 30, 10);
      java.awt.image.ColorModel m = ip.getColorModel();
      IndexColorModel cm = m instanceof IndexColorModel ? (IndexColorModel)m : null;
      for (int y = 0; y < h; y++) {
        int index = 255 - (int)(255.0 * y / (h - 1));
        g.setColor(cm == null ? new Color(index, index, index) : new Color(cm.getRGB(index)));
        g.drawLine(5, y + 15, 25, y + 15);
      }
      g.setColor(Color.BLACK);
      g.drawRect(5, 15, 20, h);
      g.drawString(format(ip.getMax()), 30, 20);
      g.drawString(format(ip.getMin()), 30, h + 15);
    }

    private static String format(double v) {
      return String.valueOf(Math.round(v * 1000.0) / 1000.0);
    }
  }
}
