package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.delete;
import static lordano.ui.dialog.BehindTheCheck.findAll;
import static lordano.ui.dialog.BehindTheCheck.findButton;
import static lordano.ui.dialog.BehindTheCheck.findButtonByCommand;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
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
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.ThreadPool;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.registry.Registration;
import lordano.ui.dialog.BehindTheCheck.Answer;

/**
 * The main window started behind the licence check the way main does after it, and its
 * exit. The stores live in a temporary directory seeded with the shipped materials.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
  private static File dir;
  private static TFCompanion window;
  private static FilmStack preloaded;

  @BeforeClass
  public static void start() throws Exception {
    // what main does once the licence check has passed
    BehindTheCheck.passCheck("Administrator", null);

    // stores and session data go to a temporary directory holding a copy of the materials seed;
    // user.dir is moved before the stores are first touched
    dir = BehindTheCheck.openStores("h17main", true, BehindTheCheck.ALL_STORES, null);

    final TFCMain app = new TFCMain();
    app.doStart();
    // one displayed parameter, so that the parameter table has a row to show
    app.getFilmstack().getRoughness().setDisplayed(true);
    preloaded = app.getFilmstack();
    window = BehindTheCheck.showWindow(preloaded);
  }

  @AfterClass
  public static void stop() throws Exception {
    BehindTheCheck.closeStores();
    if (window != null && window.isDisplayable())
      window.dispose();
    delete(dir);
  }

  @Test
  public void b_windowShowsThePreloadedFilmstackAndTheStores() throws Exception {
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
  public void a_sideBarAppliesTheMenuGates() throws Exception {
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
  public void c_exitConfirmsSavesSessionDataAndEnds() throws Exception {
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
    return BehindTheCheck.answer("Exit warning", option);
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
}
