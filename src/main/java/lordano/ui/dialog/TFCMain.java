package lordano.ui.dialog;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;

/**
 * Check for the main application: the Java version, and the filmstack the main window starts
 * with (the preload of the configuration: a filmstack, or a substrate material under the
 * ambient "Void.mat").
 */
public class TFCMain {
  private static Category logger = Category.getInstance("lordano.ui.dialog.TFCMain");
  private FilmStack m_flm;

  /** The program is built for Java 1.4.2 language features and runs on 1.4.2 and later. */
  public boolean isJavaVersionValid() {
    return SystemUtils.isJavaVersionAtLeast(1.42f);
  }

  public void doStart() {
    TFProperties props = TFPropMgr.instance().getConfig(null);
    String name = props.getProperty(TFProperties.PRELOAD_NAME, false).getValue();
    String source = props.getProperty(TFProperties.PRELOAD_SOURCE, false).getValue();
    DbManager db = DbManager.instance();
    if ("filmstack".equals(source)) {
      Object item = db.getItem(DbManager.FILMSTACK, name);
      if (item instanceof FilmStack) {
        m_flm = (FilmStack) item;
        return;
      }
      logger.warn("Preload filmstack not found: " + name);
      name = props.getProperty(TFProperties.PRELOAD_NAME, true).getValue();
    }
    Material substrate = (Material) db.getItem(DbManager.MATERIAL, name);
    Material ambient = (Material) db.getItem(DbManager.MATERIAL, "Void.mat");
    if (substrate == null)
      logger.warn("Preload substrate not found: " + name);
    m_flm = new FilmStack(ambient, substrate);
  }

  public FilmStack getFilmstack() {
    return m_flm;
  }
}
