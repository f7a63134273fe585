package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.DbManager;
import lordano.core.Store.ObjectStore;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.ThreadPool;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

/**
 * The main window started behind the licence check the way main does after it (J1), and its
 * exit (J2). The stores live in a temporary directory seeded with the shipped materials.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
  private static String oldDefaultDir;
  private static String oldUserDir;
  private static File dir;
  private static TFCompanion window;
  private static FilmStack preloaded;

  @BeforeClass
  public static void start() throws Exception {
    // what main does once the licence check has passed
    Handler.instance().setLookFeel();
    ConfigurationManager.instance().loadUserProfile("Administrator");
    Handler.instance().setRegisted(true);
    Handler.instance().setEvaluation(false);
    TFPropMgr.instance().getConfig(null);

    // stores and session data go to a temporary directory holding a copy of the materials seed;
    // user.dir is moved before the stores are first touched
    dir = Files.createTempDirectory("h17main").toFile();
    File seed = new File("db" + File.separator + "seed" + File.separator + "materials");
    File seedCopy = new File(dir, "seed" + File.separator + "materials");
    seedCopy.mkdirs();
    File[] files = seed.listFiles();
    for (int i = 0; i < files.length; i++)
      Files.copy(files[i].toPath(), new File(seedCopy, files[i].getName()).toPath());
    new File(dir, "init").mkdirs();
    oldUserDir = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.getPath());
    oldDefaultDir = ObjectStore.defaultDir;
    ObjectStore.defaultDir = dir.getPath() + File.separator;
    String[] stores = {DbManager.MATERIAL, DbManager.FILMSTACK, DbManager.PROJECT,
        DbManager.MEASUREMENT, DbManager.MEAS_RECIPE, DbManager.CALC_RECIPE};
    for (int i = 0; i < stores.length; i++)
      assertTrue(DbManager.instance().createDB(stores[i], null));

    final TFCMain app = new TFCMain();
    app.doStart();
    // one displayed parameter, so that the parameter table has a row to show
    app.getFilmstack().getRoughness().setDisplayed(true);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        window = new TFCompanion();
        setField(window, "m_regManager", RegistryManager.instance());
        window.init();
        preloaded = app.getFilmstack();
        window.setFilmstack(preloaded);
        window.show();
      }
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    System.setProperty("user.dir", oldUserDir);
    ObjectStore.defaultDir = oldDefaultDir;
    DbManager.instance().closeStores();
    if (window != null && window.isDisplayable())
      window.dispose();
    delete(dir);
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++)
      delete(children[i]);
    f.delete();
  }

  @Test
  public void j1_windowShowsThePreloadedFilmstackAndTheStores() throws Exception {
    assertTrue(window.isShowing());
    assertNotNull(preloaded);
    assertEquals("Si.mat", preloaded.getSubstrate().getName());
    assertSame(preloaded, window.getFilmPanel().getFilmstack());
    assertNotNull(findButton(window, "Substrate: Si.mat"));
    assertNotNull(findButton(window, "Ambient: Void.mat"));
    // parameter table: the calculated and displayed parameters of the stack
    int shown = preloaded.getCalcParameters().size();
    for (int i = 0; i < preloaded.getDisplayedParameters().size(); i++) {
      if (!preloaded.getCalcParameters().contains(preloaded.getDisplayedParameters().get(i)))
        shown++;
    }
    JTable params = (JTable) findAll(window.m_paramPanel, JTable.class).get(0);
    assertEquals(1, shown);
    assertEquals(shown, params.getRowCount());
    assertEquals(preloaded.getRoughness().getName(), params.getValueAt(0, 0));
    // side bar: the materials section lists the material store
    ListModel materials = window.m_spm.getSpecifiedList(1).getModel();
    List names = new ArrayList();
    for (int i = 0; i < materials.getSize(); i++)
      names.add(String.valueOf(((lordano.utils.LordanoListModel) materials).getRecord(i)));
    assertTrue(names.contains("Si.mat"));
    assertTrue(names.contains("Void.mat"));
    // a side-bar command reaches the window: add a Si.mat layer, then solve for its thickness
    final JList list = window.m_spm.getSpecifiedList(1);
    final int si = names.indexOf("Si.mat");
    final AbstractButton add = findButtonByCommand(window.m_spm, "add_layer");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        list.setSelectedIndex(si);
        add.doClick();
      }
    });
    assertEquals(1, window.getFilmstack().getNumLayers());
    assertNotNull(findButton(window, "1: Si.mat  1000.0 \u00C5"));
    final JTable layers = (JTable) findAll(window.m_flmPanel, JTable.class).get(0);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        layers.setValueAt(Boolean.TRUE, 0, 3);
      }
    });
    assertEquals(2, params.getRowCount());
    assertEquals("1_Thickness *", params.getValueAt(0, 0));
    // menus and tool bar are there
    assertTrue(window.getJMenuBar().getMenuCount() > 5);
    assertNotNull(findButtonByCommand(window, "exit"));
  }

  /** The side bar gives no way around the menu's licence gates (standard level, standalone). */
  @Test
  public void j1_sideBarAppliesTheMenuGates() throws Exception {
    Registration standard = new Registration();
    standard.setVersion(ConfigurationManager.STANDARD_LEVEL);
    Handler.instance().setRegistry(standard);
    try {
      SidePanelMain bar = new SidePanelMain(null, 0);
      assertTrue(findButtonByCommand(bar, "calculate_direct").isEnabled());
      assertFalse(findButtonByCommand(bar, "estimate").isEnabled());
      assertTrue(findButtonByCommand(bar, "simulate").isEnabled());
      assertEquals(null, findButtonByCommand(bar, "measure"));
    }
    finally {
      Handler.instance().setRegistry(null);
    }
  }

  @Test
  public void j2_exitConfirmsSavesSessionDataAndEnds() throws Exception {
    CacheMgr.instance().getCurrentCache().addCacheRecord(7, "mes_dir", dir.getPath());
    File session = new File(dir, "init" + File.separator + "session.data");

    // closing the window asks first; Cancel keeps everything
    Answer cancel = answer("Cancel");
    closeWindow();
    cancel.join(10000);
    assertTrue(cancel.seen);
    assertTrue(window.isDisplayable());
    assertFalse(session.exists());

    // Exit saves the session data, closes the pool and ends the program
    SecurityManager old = System.getSecurityManager();
    NoExit noExit = new NoExit();
    System.setSecurityManager(noExit);
    try {
      Answer exit = answer("Exit");
      try {
        closeWindow();
      }
      catch (SecurityException se) {
        // System.exit was called
      }
      exit.join(10000);
      assertTrue(exit.seen);
    }
    finally {
      System.setSecurityManager(old);
    }
    assertEquals(Integer.valueOf(0), noExit.status);
    assertTrue(session.exists());
    assertTrue(new String(Files.readAllBytes(session.toPath())).contains("mes_dir"));
    assertFalse(ThreadPool.isPoolAlive());
    assertFalse(window.isDisplayable());
  }

  /** The window close button, on this thread, as the window system delivers it. */
  private static void closeWindow() {
    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
  }

  /** Answers the "Exit warning" dialog with the named option from another thread. */
  private static Answer answer(String option) {
    Answer a = new Answer(option);
    a.setDaemon(true);
    a.start();
    return a;
  }

  static class Answer extends Thread {
    final String option;
    volatile boolean seen;

    Answer(String option) {
      super("Java answer " + option);
      this.option = option;
    }

    public void run() {
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
          if (windows[i] instanceof JDialog && windows[i].isShowing()
              && "Exit warning".equals(((JDialog) windows[i]).getTitle())) {
            final AbstractButton b = findButton(windows[i], option);
            if (b != null) {
              seen = true;
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  b.doClick();
                }
              });
              return;
            }
          }
        }
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  static class NoExit extends SecurityManager {
    volatile Integer status;

    public void checkPermission(Permission perm) {
    }

    public void checkExit(int s) {
      status = Integer.valueOf(s);
      throw new SecurityException("exit " + s);
    }
  }

  private static AbstractButton findButton(Container c, String text) {
    List all = findAll(c, AbstractButton.class);
    for (int i = 0; i < all.size(); i++) {
      if (text.equals(((AbstractButton) all.get(i)).getText()))
        return (AbstractButton) all.get(i);
    }
    return null;
  }

  private static AbstractButton findButtonByCommand(Container c, String command) {
    List all = findAll(c, AbstractButton.class);
    for (int i = 0; i < all.size(); i++) {
      if (command.equals(((AbstractButton) all.get(i)).getActionCommand()))
        return (AbstractButton) all.get(i);
    }
    return null;
  }

  private static List findAll(Container c, Class type) {
    List found = new ArrayList();
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i]))
        found.add(children[i]);
      if (children[i] instanceof Container)
        found.addAll(findAll((Container) children[i], type));
    }
    return found;
  }

  private static void setField(Object target, String name, Object value) {
    try {
      Field f = TFCompanion.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(target, value);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
