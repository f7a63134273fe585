package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.BehindTheCheck.findAll;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.core.Store.StoreFactory;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.LordanoListModel;
import lordano.utils.registry.Registration;
import lordano.utils.table.MaterialTableModel;

/**
 * The filmstack and material jobs fired as menu and side-bar commands of the main window
 * started behind the licence check; modal dialogs are answered from the test thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilmstackJobsTest {
  private static File dir;
  private static TFCompanion window;

  @BeforeClass
  public static void start() throws Exception {
    BehindTheCheck.passCheck("Administrator", new Registration());
    dir = BehindTheCheck.openStores("j18jobs", true, BehindTheCheck.ALL_STORES, null);

    final TFCMain app = new TFCMain();
    app.doStart();
    window = BehindTheCheck.showWindow(app.getFilmstack());
  }

  @AfterClass
  public static void stop() throws Exception {
    BehindTheCheck.closeStores();
    Handler.instance().setRegistry(null);
    if (window != null)
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          window.dispose();
        }
      });
    BehindTheCheck.delete(dir);
  }

  /**
   * The editor adds a layer from its side bar, takes a script for the whole stack, saves the
   * stack under a new name and hands it back to the window.
   */
  @Test
  public void a_editFilmstack() throws Exception {
    assertEquals(0, window.getFilmstack().getNumLayers());
    fire("editfilmstack");
    JDialog editor = await("Filmstack Editor");
    SidePanelMain bar = (SidePanelMain) findAll(editor, SidePanelMain.class).get(0);
    pick(bar, "Void.mat");
    click(bar, "add_layer");
    idle();
    // the script field shows the stack
    JTextField field = null;
    List fields = findAll(editor, JTextField.class);
    for (int i = 0; i < fields.size(); i++)
      if ("10.0Void.mat/Si.mat".equals(((JTextField) fields.get(i)).getText()))
        field = (JTextField) fields.get(i);
    assertNotNull(field);
    final JTextField script = field;
    // a script naming a material not in the store keeps the stack as it was
    enter(script, "30Nope.mat/20Void.mat/Si.mat");
    assertTrue(message("No material found").contains("Nope.mat"));
    message("Problem parsing");
    assertEquals(10.0, ((FilmstackEditorDialog) editor).getFilmstack().getLayer(0).getThickness(), 1e-9);
    // a substrate with a thickness is refused
    enter(script, "10Void.mat/5Si.mat");
    assertTrue(message("Invalid input").contains("5Si.mat"));
    message("Problem parsing");
    edt(new Runnable() {
      public void run() {
        script.setText("300Si.mat/10Void.mat/Si.mat");
        script.postActionEvent();
      }
    });
    click(bar, "save");
    JDialog save = await("Save Filmstack");
    type(save, 1, "Edited");
    click(save, "Rename");
    assertTrue(message("FilmStack is Saved").contains("Filmstack was saved successfully- first step"));
    // Close commits the save
    click(bar, "close");
    assertTrue(message("FilmStack is Saved").contains("And commited to the database"));
    idle();
    FilmStack flm = window.getFilmstack();
    assertEquals("Edited", flm.getName());
    assertEquals(2, flm.getNumLayers());
    assertEquals("Void.mat", flm.getLayer(0).getMaterial().getName());
    assertEquals(300.0, flm.getLayer(1).getThickness(), 1e-9);
    assertNotNull(button(window, "2: Si.mat  300.0 \u00C5"));
    assertTrue(DbManager.instance().containsItem("Filmstack", "Edited"));
  }

  /** Add, insert, remove layers; save under a new name (an empty name is refused); load. */
  @Test
  public void b_layersThenSaveAndLoadTheFilmstack() throws Exception {
    int n0 = window.getFilmstack().getNumLayers();
    // Filmstack > Add Layer: the material comes from the library
    fire("addlayer");
    JDialog load = await("Load Material");
    pick(load, "Si.mat");
    click(load, "O.K.");
    idle();
    assertEquals(n0 + 1, window.getFilmstack().getNumLayers());
    assertEquals("Si.mat", window.getFilmstack().getLayer(n0).getMaterial().getName());
    // side bar: insert a Void.mat layer on the substrate
    sideBar(1, "Void.mat", "insert_layer");
    assertEquals(n0 + 2, window.getFilmstack().getNumLayers());
    assertEquals("Void.mat", window.getFilmstack().getLayer(0).getMaterial().getName());

    // Save: an empty name gives its message and keeps the dialog open
    fire("savefilmstack");
    JDialog save = await("Save Filmstack");
    type(save, 1, "");
    click(save, "Save As");
    assertTrue(message("Save Problem").contains("Please Enter The Name"));
    type(save, 1, "TwoLayers");
    click(save, "Save As");
    assertTrue(message("FilmStack is Saved").contains("saved successfully"));
    assertTrue(DbManager.instance().containsItem("Filmstack", "TwoLayers"));
    // Save As onto an existing name, not overwritten: nothing is saved and the name stays
    fire("savefilmstack");
    save = await("Save Filmstack");
    type(save, 1, "Edited");
    click(save, "Save As");
    press(await("Saving FilmStack Warning"), "No");
    assertEquals("TwoLayers", window.getFilmstack().getName());
    assertEquals(2, ((FilmStack) DbManager.instance().getItem("Filmstack", "Edited")).getNumLayers());
    // a selected record that is no material adds nothing
    sideBar(0, "TwoLayers", "add_layer");
    assertTrue(message("Record was NOT found").contains("TwoLayers"));
    idle();
    assertEquals(n0 + 2, window.getFilmstack().getNumLayers());

    // remove the top layer, then load the saved stack back
    fire("removelayer");
    idle();
    assertEquals(n0 + 1, window.getFilmstack().getNumLayers());
    fire("loadfilmstack");
    load = await("Load Filmstack");
    pick(load, "TwoLayers");
    click(load, "O.K.");
    idle();
    FilmStack back = window.getFilmstack();
    assertEquals("TwoLayers", back.getName());
    assertEquals(n0 + 2, back.getNumLayers());
    assertEquals("Si.mat", back.getLayer(n0 + 1).getMaterial().getName());
    // the side bar loads it as well
    fire("removelayer");
    idle();
    sideBar(0, "TwoLayers", "flm_load");
    assertEquals(n0 + 2, window.getFilmstack().getNumLayers());
    // Filmstack > Insert Layer with no layer selected: on the substrate
    fire("insertlayer");
    load = await("Load Material");
    pick(load, "Si.mat");
    click(load, "O.K.");
    idle();
    assertEquals(n0 + 3, window.getFilmstack().getNumLayers());
    assertEquals("Si.mat", window.getFilmstack().getLayer(0).getMaterial().getName());
    assertEquals("Void.mat", window.getFilmstack().getLayer(1).getMaterial().getName());
  }

  /** Cache the stack, rename it, and take the cached copy back from the history. */
  @Test
  public void c_cacheRenameAndHistory() throws Exception {
    FilmStack flm = window.getFilmstack();
    String name = flm.getName();
    int layers = flm.getNumLayers();
    fire("cachefilmstack");
    idle();
    fire("renamefilmstack");
    JDialog rename = await("Filmstack Renaming");
    type(rename, 0, "Renamed");
    click(rename, "OK");
    idle();
    assertEquals("Renamed", window.getFilmstack().getName());
    fire("addlayer");
    JDialog load = await("Load Material");
    pick(load, "Si.mat");
    click(load, "O.K.");
    idle();
    assertEquals(layers + 1, window.getFilmstack().getNumLayers());

    fire("filmstackhistory");
    JDialog history = await("FilmStack History");
    String cached = CacheMgr.instance().getCurrentCache().getList(4).size() + "_" + name;
    pick(history, cached);
    click(history, "Enter");
    idle();
    assertEquals(cached, window.getFilmstack().getName());
    assertEquals(layers, window.getFilmstack().getNumLayers());
  }

  /**
   * The material editor makes a Cauchy material and saves it, fits a second one to it,
   * exports the fit to a file and imports it back; O.K. commits the saved material.
   */
  @Test
  public void d_materialEditor() throws Exception {
    fire("materialseditor");
    JDialog choose = await("Material Target");
    pick(choose, "Si.mat");
    click(choose, "OK");
    JDialog editor = await("Materials Dialog");
    JTree tree = (JTree) findAll(editor, JTree.class).get(0);

    // a Cauchy material with n0 = 1.7 saved to the library
    select(tree, new String[] {"Create Material", "Cauchy", "Cauchy"});
    answer("Material Name", "Target");
    MaterialTableModel model = table();
    assertTrue(model.getMaterial() instanceof Cauchy);
    edt(new Runnable() {
      public void run() {
        table().setValueAt("1.7", row(table(), "N0"), 1);
      }
    });
    assertEquals(1.7, ((Cauchy) model.getMaterial()).getParameter(Cauchy.N0).getValue(), 1e-9);
    click(editor, "Save");
    answer("Material Name", "Target");
    assertTrue(message("Material Saved- First step").contains("saved successfully"));

    // a new Cauchy fitted to it: n0 is set to be calculated, then the fit runs
    select(tree, new String[] {"Create Material", "Cauchy", "Cauchy"});
    answer("Material Name", "Fitted");
    select(tree, new String[] {"Calculation", "Show Parameters"});
    edt(new Runnable() {
      public void run() {
        table().setValueAt(Boolean.TRUE, row(table(), "N0"), 2);
      }
    });
    select(tree, new String[] {"Calculation", "Fit To Material"});
    choose = await("Material Target");
    pick(choose, "Target");
    click(choose, "OK");
    assertTrue(message("Calculation results").contains("Calculation is completed"));
    model = table();
    assertEquals("Fitted", model.getMaterial().getName());
    assertEquals(1.7, ((Cauchy) model.getMaterial()).getParameter(Cauchy.N0).getValue(), 1e-3);

    // export in the program's own format as the parametric material, then import the file
    File file = new File(dir, "Fitted.mat");
    select(tree, new String[] {"Export", "Export Material"});
    click(await("Material export"), "TFCompanion");
    JDialog option = await("Select export option");
    final javax.swing.JComboBox combo = (javax.swing.JComboBox) findAll(option,
        javax.swing.JComboBox.class).get(0);
    edt(new Runnable() {
      public void run() {
        combo.setSelectedIndex(0);
      }
    });
    click(option, "OK");
    chooseFile("Saving Material", file);
    assertTrue(message("Saved Successfully").contains("Was saved successfully to text file"));
    assertTrue(file.length() > 0);
    select(tree, new String[] {"Import", "Import Material"});
    chooseFile("Selecting Material File", file);
    assertTrue(message("Loaded Successfully").contains("Was read and loaded successfully"));
    Material imported = table().getMaterial();
    assertTrue(imported instanceof Cauchy);
    assertEquals(1.7, ((Cauchy) imported).getParameter(Cauchy.N0).getValue(), 1e-3);

    // O.K. commits the saved material: it is in the library
    click(editor, "O.K.");
    idle();
    assertFalse(editor.isShowing());
    DbManager.instance().rollback(DbManager.MATERIAL);
    assertTrue(DbManager.instance().containsItem(DbManager.MATERIAL, "Target"));

    // a second editor: Save acts on its material, not on the one closed with O.K.
    fire("materialseditor");
    choose = await("Material Target");
    pick(choose, "Si.mat");
    click(choose, "OK");
    editor = await("Materials Dialog");
    select((JTree) findAll(editor, JTree.class).get(0), new String[] {"Create Material", "Cauchy", "Cauchy"});
    answer("Material Name", "Second");
    edt(new Runnable() {
      public void run() {
        table().setValueAt("1.5", row(table(), "N0"), 1);
      }
    });
    click(editor, "Save");
    JDialog prompt = await("Material Name");
    Object[] asked = (Object[]) ((JOptionPane) findAll(prompt, JOptionPane.class).get(0)).getMessage();
    assertEquals("You are saving Material Second", asked[0]);
    type(prompt, 0, "Second");
    press(prompt, "OK");
    assertTrue(message("Material Saved- First step").contains("saved successfully"));
    click(editor, "O.K.");
    idle();
    DbManager.instance().rollback(DbManager.MATERIAL);
    assertEquals(1.7, ((Cauchy) DbManager.instance().getItem(DbManager.MATERIAL, "Target"))
        .getParameter(Cauchy.N0).getValue(), 1e-3);
    assertEquals(1.5, ((Cauchy) DbManager.instance().getItem(DbManager.MATERIAL, "Second"))
        .getParameter(Cauchy.N0).getValue(), 1e-9);
  }

  /**
   * The library lists the material made in the editor; it is exported to a binary
   * repository, deleted, imported back from the repository, deleted again and merged back; then
   * exported to XML, deleted and imported beside a file that holds no material.
   */
  @Test
  public void e_materialsLibrary() throws Exception {
    File zip = new File(dir, "exportMat.zip");
    fire("materialslibrary");
    JDialog lib = await("Library Dialog");
    pick(lib, "Target");
    click(lib, "mat_export");
    press(await("Export options"), "Binary file");
    // the repository name is asked with exportMat.zip offered
    answer("Input", zip.getPath());
    assertTrue(message("Material Exported").contains("Is exported successfully"));
    assertTrue(zip.length() > 0);
    press(lib, "close");
    delete(DbManager.MATERIAL, "Target");

    // import: binary repository, the record checked in the list, type Materials
    fire("materialslibrary");
    lib = await("Library Dialog");
    importFrom(lib, "Binary repository (zip file)", "Search Import Text Archive", zip,
        new String[] {"Target"}, "Materials");
    assertTrue(message("Successfully saved").contains("All selected records were copied"));
    DbManager.instance().rollback(DbManager.MATERIAL);
    assertTrue(DbManager.instance().containsItem(DbManager.MATERIAL, "Target"));
    press(lib, "close");
    delete(DbManager.MATERIAL, "Target");

    // a filmstack exported to an XML file, deleted, and imported from the file's directory
    File xmlDir = new File(dir, "xml");
    xmlDir.mkdirs();
    fire("materialslibrary");
    lib = await("Library Dialog");
    click(lib, "Filmstacks");
    idle();
    pick(lib, "Edited");
    click(lib, "flm_export");
    press(await("Export options"), "XML file");
    chooseFile("Select Location to Save", new File(xmlDir, "Edited.xml"));
    assertTrue(message("Filmstack Exported").contains("Is exported successfully"));
    press(lib, "close");
    delete(DbManager.FILMSTACK, "Edited");
    fire("materialslibrary");
    lib = await("Library Dialog");
    importFrom(lib, "Text Files (Directory)", "Search Import files directory", xmlDir,
        new String[] {"Edited.xml"}, "Filmstacks");
    assertTrue(message("Successfully saved").contains("All selected records were copied"));
    // a file that holds no measurement is reported
    Files.write(new File(xmlDir, "empty.txt").toPath(), "no data\n".getBytes());
    importFrom(lib, "Text Files (Directory)", "Search Import files directory", xmlDir,
        new String[] {"empty.txt"}, "Measurements");
    assertTrue(message("Fatal problem").contains("Import is aborted"));
    press(lib, "close");
    DbManager.instance().rollback(DbManager.FILMSTACK);
    FilmStack edited = (FilmStack) DbManager.instance().getItem(DbManager.FILMSTACK, "Edited");
    assertEquals(2, edited.getNumLayers());
    assertEquals(300.0, edited.getLayer(1).getThickness(), 1e-9);

    // Tools > Merge Materials: the repository is merged into the material store
    fire("mergematerials");
    press(await("Merge Repository Info"), "Yes");
    press(await("Source Selection"), "No");
    chooseFile("Source Selection", zip);
    press(await("Successful copy"), "Yes");
    assertTrue(message("Merge Results").contains("Update is completed successfully"));
    DbManager.instance().rollback(DbManager.MATERIAL);
    assertTrue(DbManager.instance().containsItem(DbManager.MATERIAL, "Target"));

    // the Cauchy material exported to XML keeps its coefficients when imported; a file that is
    // no material is listed as bad while the material is imported
    File matDir = new File(dir, "matxml");
    matDir.mkdirs();
    fire("materialslibrary");
    lib = await("Library Dialog");
    pick(lib, "Target");
    click(lib, "mat_export");
    press(await("Export options"), "XML file");
    chooseFile("Select Location to Save", new File(matDir, "Target.xml"));
    assertTrue(message("Material Exported").contains("Was exported and saved successfully in"));
    assertTrue(message("Material Exported").contains("Is exported successfully"));
    press(lib, "close");
    delete(DbManager.MATERIAL, "Target");
    Files.write(new File(matDir, "notes.txt").toPath(), "no material\n".getBytes());
    fire("materialslibrary");
    lib = await("Library Dialog");
    importFrom(lib, "Text Files (Directory)", "Search Import files directory", matDir,
        new String[] {"notes.txt", "Target.xml"}, "Materials");
    assertTrue(message("Partial Import").contains("notes.txt,"));
    press(lib, "close");
    DbManager.instance().rollback(DbManager.MATERIAL);
    assertEquals(1.7, ((Cauchy) DbManager.instance().getItem(DbManager.MATERIAL, "Target"))
        .getParameter(Cauchy.N0).getValue(), 1e-3);
  }

  /** A repository entry holding a class that repositories never hold is not read. */
  @Test
  public void f_foreignRepository() throws Exception {
    File zip = new File(dir, "foreign.zip");
    assertTrue(StoreFactory.createStore(0, zip.getPath()));
    assertEquals(0, StoreFactory.saveToStore(0, new SimpleDateFormat(), "Odd", ""));
    assertNull(StoreFactory.getItem(0, "Odd"));
  }

  /** Removes a record with the Remove button of the load dialog (Add Layer, Load Filmstack). */
  private static void delete(String store, String record) throws Exception {
    fire(DbManager.MATERIAL.equals(store) ? "addlayer" : "loadfilmstack");
    JDialog load = await("Load " + store);
    pick(load, record);
    click(load, "Remove");
    press(await("Delete Confirmation"), "Yes");
    press(load, "Cancel");
    DbManager.instance().rollback(store);
    assertFalse(DbManager.instance().containsItem(store, record));
  }

  // ---------------------------------------------------------------------------------------------

  /** Library import: source type, source file, the records checked, their data type. */
  private static void importFrom(JDialog lib, final String sourceType, String chooser, File source,
      String[] records, String dataType) throws Exception {
    click(lib, "find_action");
    JDialog type = await("Import type selection");
    final javax.swing.JComboBox combo = (javax.swing.JComboBox) findAll(type,
        javax.swing.JComboBox.class).get(0);
    edt(new Runnable() {
      public void run() {
        combo.setSelectedItem(sourceType);
      }
    });
    press(type, "OK");
    chooseFile(chooser, source);
    for (int i = 0; i < records.length; i++)
      pick(importList(lib), records[i]);
    click(lib, "add_action");
    press(await("Selection of data type"), dataType);
  }

  /** The viewport of the library's list of records to import (the list with check marks). */
  private static Container importList(JDialog lib) {
    List lists = findAll(lib, JList.class);
    for (int i = 0; i < lists.size(); i++) {
      JList l = (JList) lists.get(i);
      if (l.getCellRenderer() instanceof LabelListCellRenderer
          && SwingUtilities.getAncestorOfClass(SidePanelMain.class, l) == null)
        return l.getParent();
    }
    throw new AssertionError("no import list");
  }

  /** Types the script and presses Enter, later on the event thread (a message may follow). */
  private static void enter(final JTextField script, final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        script.setText(text);
        script.postActionEvent();
      }
    });
  }

  /** Presses the button and waits until the dialog is gone. */
  static void press(JDialog d, String text) throws Exception {
    click(d, text);
    gone(d);
    idle();
  }

  private static MaterialTableModel table() {
    return (MaterialTableModel) MaterialLayerCtrl.instance().getTable().getModel();
  }

  private static int row(MaterialTableModel model, String parameter) {
    for (int i = 0; i < model.getRowCount(); i++) {
      if (String.valueOf(model.getValueAt(i, 0)).startsWith(parameter))
        return i;
    }
    throw new AssertionError("no row " + parameter);
  }

  /** Selects the tree node under the root (after the root, so the same node fires again). */
  private static void select(final JTree tree, final String[] path) throws Exception {
    edt(new Runnable() {
      public void run() {
        tree.setSelectionRow(0);
      }
    });
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        javax.swing.tree.TreeNode node = (javax.swing.tree.TreeNode) tree.getModel().getRoot();
        for (int i = 0; i < path.length; i++) {
          javax.swing.tree.TreeNode next = null;
          for (int k = 0; k < node.getChildCount(); k++) {
            if (path[i].equals(String.valueOf(node.getChildAt(k))))
              next = node.getChildAt(k);
          }
          assertNotNull(path[i], next);
          node = next;
        }
        tree.setSelectionPath(new javax.swing.tree.TreePath(
            ((javax.swing.tree.DefaultMutableTreeNode) node).getPath()));
      }
    });
  }

  /** Types the text into the input dialog with the title and presses OK. */
  static void answer(String title, String text) throws Exception {
    JDialog d = await(title);
    type(d, 0, text);
    press(d, "OK");
  }

  /** Picks the file in the file chooser dialog with the title. */
  static void chooseFile(String title, final File file) throws Exception {
    JDialog d = await(title);
    final JFileChooser chooser = (JFileChooser) findAll(d, JFileChooser.class).get(0);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    gone(d);
  }

  static void gone(JDialog d) throws Exception {
    for (int i = 0; i < 200 && d.isShowing(); i++)
      Thread.sleep(25);
  }

  /** Fires the main window's menu item with the command, later on the event thread. */
  private static void fire(String command) throws Exception {
    final JMenuItem item = menuItem(command);
    assertNotNull(command, item);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        item.doClick();
      }
    });
  }

  private static JMenuItem menuItem(String command) {
    for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
      JMenuItem found = menuItem(window.getJMenuBar().getMenu(i), command);
      if (found != null)
        return found;
    }
    return null;
  }

  private static JMenuItem menuItem(JMenu menu, String command) {
    for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
      JMenuItem item = menu.getItem(i);
      if (item instanceof JMenu) {
        JMenuItem found = menuItem((JMenu) item, command);
        if (found != null)
          return found;
      }
      else if (item != null && command.equals(item.getActionCommand()))
        return item;
    }
    return null;
  }

  /** Selects a record in a side-bar list and presses a button of the side bar. */
  private static void sideBar(final int list, final String record, final String command)
      throws Exception {
    final SidePanelMain bar = window.m_spm;
    edt(new Runnable() {
      public void run() {
        JList l = bar.getSpecifiedList(list);
        bar.refresh(list);
        l.clearSelection();
        for (int i = 0; i < l.getModel().getSize(); i++) {
          if (record.equals(((LordanoListModel) l.getModel()).getRecord(i)))
            l.setSelectedIndex(i);
        }
        assertEquals(record, bar.getLatestRecord());
      }
    });
    click(bar, command);
    idle();
  }

  /** Waits for a showing dialog with the title. */
  static JDialog await(String title) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length; i++) {
        if (windows[i] instanceof JDialog && windows[i].isShowing()
            && title.equals(((Dialog) windows[i]).getTitle()))
          return (JDialog) windows[i];
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  /** Text of the option pane with the title, closed with its first button. */
  static String message(String title) throws Exception {
    final JDialog d = await(title);
    final JOptionPane pane = (JOptionPane) findAll(d, JOptionPane.class).get(0);
    Object m = pane.getMessage();
    String text = m instanceof Object[] ? Arrays.asList((Object[]) m).toString() : String.valueOf(m);
    click(d, ((AbstractButton) findAll(pane, javax.swing.JButton.class).get(0)).getText());
    gone(d);
    return text;
  }

  /** Clicks the entry in the list of the container that holds it, as the mouse does. */
  static void pick(final Container c, final String entry) throws Exception {
    edt(new Runnable() {
      public void run() {
        List lists = findAll(c, JList.class);
        for (int k = 0; k < lists.size(); k++) {
          JList l = (JList) lists.get(k);
          int index = -1;
          for (int i = 0; i < l.getModel().getSize(); i++) {
            Object e = l.getModel() instanceof LordanoListModel
                ? ((LordanoListModel) l.getModel()).getRecord(i) : l.getModel().getElementAt(i);
            if (entry.equals(e))
              index = i;
          }
          if (index < 0)
            continue;
          l.setSelectedIndex(index);
          l.ensureIndexIsVisible(index);
          java.awt.Point p = l.indexToLocation(index);
          int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
          for (int i = 0; i < ids.length; i++)
            l.dispatchEvent(new MouseEvent(l, ids[i], System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, p.x + 1, p.y + 1, 1, false, MouseEvent.BUTTON1));
          return;
        }
        throw new AssertionError("no list holds " + entry);
      }
    });
  }

  static void type(final Container c, final int field, final String text) throws Exception {
    edt(new Runnable() {
      public void run() {
        ((JTextField) findAll(c, JTextField.class).get(field)).setText(text);
      }
    });
  }

  /** Presses the button with the text (or command) later on the event thread. */
  static void click(Container c, String text) throws Exception {
    final AbstractButton b = button(c, text);
    assertNotNull(text, b);
    assertTrue(text, b.isEnabled());
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  static AbstractButton button(Container c, String text) {
    List all = findAll(c, AbstractButton.class);
    for (int i = 0; i < all.size(); i++) {
      AbstractButton b = (AbstractButton) all.get(i);
      if (text.equals(b.getText()) || text.equals(b.getActionCommand()))
        return b;
    }
    return null;
  }

  static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** Lets the event thread finish what is queued. */
  static void idle() throws Exception {
    Thread.sleep(100);
    edt(new Runnable() {
      public void run() {
      }
    });
  }
}
