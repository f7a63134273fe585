package lordano.image;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: base of the content of the imaging dialog's tabs. The content is laid out
 * with the grid bag layout gbl and its constraints gbc</p>
 */
public abstract class TabPanel extends JPanel {
  protected GridBagLayout gbl = new GridBagLayout();
  protected GridBagConstraints gbc = new GridBagConstraints();
  private String m_tabName;

  /**
   * @param categories number of component sections the tab holds (sub-classes lay them out)
   * @param name name of the tab content
   */
  public TabPanel(int categories, String name) {
    super(true);
    m_tabName = name;
    setLayout(gbl);
  }

  public String getTabName() { return m_tabName;}

  public abstract void addPanel(JComponent panel);

  public abstract boolean canEnlarge(int sectionDir, int categoryDir);

  public abstract void removeComponent(int index);

  public abstract JComponent getPanel(int categoryIndex);
}
