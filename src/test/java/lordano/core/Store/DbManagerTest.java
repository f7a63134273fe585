/*
 * Runs the material and filmstack stores in a temporary directory. setUp first loads ObjectStore
 * with user.dir pointed at that directory, copies the materials seed into it and points
 * ObjectStore.defaultDir there. It then switches Handler to headless and registered mode and
 * creates both stores. tearDown undoes each of these steps and deletes the directory. The tests
 * save, commit, roll back and attempt a refused write through the DbManager singleton, closing the
 * stores between steps so that later reads reopen them.
 */
package lordano.core.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;

/**
 * The stores through DbManager, as the program uses them, in a temporary db directory that holds
 * a copy of the materials seed.
 */
public class DbManagerTest {
  private static String oldDefaultDir;
  private static File dir;

  @BeforeClass
  public static void setUp() throws Exception {
    // getAbsoluteFile resolves against user.dir, so this runs before that property is changed and
    // still names the seed in the working directory.
    File seed = new File("db" + File.separator + "seed" + File.separator + "materials")
        .getAbsoluteFile();
    dir = Files.createTempDirectory("h7db").toFile();
    // the first use of ObjectStore (which fills a missing default materials store from its seed)
    // happens in the empty temporary directory, not in the checkout's db directory
    String userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.getPath());
    try {
      // Class.forName initializes the class, so its static code runs here, once, while user.dir
      // names the temporary directory.
      Class.forName(ObjectStore.class.getName());
    }
    finally {
      // Restored in finally, so a failing class load does not leave user.dir pointing at the
      // temporary directory.
      System.setProperty("user.dir", userDir);
    }
    File seedCopy = new File(dir, "seed" + File.separator + "materials");
    seedCopy.mkdirs();
    // listFiles returns null if the seed directory is missing, which makes setUp fail here with a
    // NullPointerException.
    File[] files = seed.listFiles();
    for (int i = 0; i < files.length; i++) {
      Files.copy(files[i].toPath(), new File(seedCopy, files[i].getName()).toPath());
    }
    // Saved so tearDown can put it back.
    oldDefaultDir = ObjectStore.defaultDir;
    ObjectStore.defaultDir = dir.getPath() + File.separator;
    Handler.instance().setHeadlessMode(true);
    // Registered mode is what lets saveItem write; readOnlyStoreRefusesToSave clears it to get -3.
    Handler.instance().setRegisted(true);
    // Closes any store already open, so createDB and every later access use the new defaultDir.
    DbManager.instance().closeStores();
    assertTrue(DbManager.instance().createDB(DbManager.MATERIAL, null));
    assertTrue(DbManager.instance().createDB(DbManager.FILMSTACK, null));
  }

  @AfterClass
  public static void tearDown() throws Exception {
    DbManager.instance().closeStores();
    ObjectStore.defaultDir = oldDefaultDir;
    Handler.instance().setRegisted(false);
    Handler.instance().setHeadlessMode(false);
    delete(dir.toPath());
  }

  private static void delete(Path p) throws Exception {
    // listFiles returns null for a plain file, so a file falls straight through to the delete.
    // Children are removed before their directory because Files.delete fails on a non-empty
    // directory.
    File[] children = p.toFile().listFiles();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        delete(children[i].toPath());
      }
    }
    Files.delete(p);
  }

  private static Tabular material(String name) {
    Tabular mat = new Tabular();
    mat.add(new Wavelength(1, 400.0), new OptCnst(OptCnst.RI_O, 1.5, 0.01));
    mat.add(new Wavelength(1, 800.0), new OptCnst(OptCnst.RI_O, 1.45, 0.0));
    mat.setName(name);
    mat.setComment("test material");
    return mat;
  }

  @Test
  public void savedRecordsReadBackFromDiskAfterCommit() {
    DbManager db = DbManager.instance();
    Tabular mat = material("Test.mat");
    Material si = (Material) db.getItem(DbManager.MATERIAL, "Si.mat");
    FilmStack flm = new FilmStack(material("Void2.mat"), si);
    flm.addLayer(new Homogen(mat, 1000.0));
    flm.setName("TestStack");

    assertEquals(0, db.saveItem(DbManager.MATERIAL, "Test.mat", mat, "m comment"));
    assertEquals(0, db.saveItem(DbManager.FILMSTACK, "TestStack", flm, "f comment"));
    assertEquals(0, db.commit(DbManager.MATERIAL));
    assertEquals(0, db.commit(DbManager.FILMSTACK));
    // Closing after the commits makes the reads below reopen the stores.
    db.closeStores();

    Material readMat = (Material) db.getItem(DbManager.MATERIAL, "Test.mat");
    assertTrue(mat.equals(readMat));
    // Attribute 1 of a record holds the comment that was passed to saveItem.
    assertEquals("m comment", db.getRecordsAttribute(DbManager.MATERIAL, "Test.mat", 1));
    FilmStack readFlm = (FilmStack) db.getItem(DbManager.FILMSTACK, "TestStack");
    assertEquals("TestStack", readFlm.getName());
    assertEquals(1, readFlm.getNumLayers());
    assertEquals(1000.0, readFlm.getLayer(0).getThickness(), 1e-9);
    assertTrue(mat.equals(readFlm.getLayer(0).getMaterial()));
    // The substrate read back keeps the name of the seeded Si.mat it was built from.
    assertEquals("Si.mat", readFlm.getSubstrate().getName());
    // the seeded materials are there too
    assertTrue(db.getItem(DbManager.MATERIAL, "Void.mat") instanceof Tabular);
    // n = 4.3 at 500 shows that the seeded Si.mat carries its optical data.
    assertEquals(4.3, si.getOC(new Wavelength(1, 500.0)).getValue1(OptCnst.RI_O), 1e-6);
  }

  @Test
  public void rollbackDiscardsUncommittedSave() {
    DbManager db = DbManager.instance();
    assertEquals(0, db.saveItem(DbManager.MATERIAL, "Pending.mat", material("Pending.mat"), ""));
    assertTrue(db.containsItem(DbManager.MATERIAL, "Pending.mat"));
    // Rollback returns 0 and removes the uncommitted record at once. After closing it is still
    // absent, while the seeded Si.mat remains.
    assertEquals(0, db.rollback(DbManager.MATERIAL));
    assertFalse(db.containsItem(DbManager.MATERIAL, "Pending.mat"));
    db.closeStores();
    assertFalse(db.containsItem(DbManager.MATERIAL, "Pending.mat"));
    assertNotNull(db.getRecord(DbManager.MATERIAL, "Si.mat"));
  }

  @Test
  public void readOnlyStoreRefusesToSave() {
    DbManager db = DbManager.instance();
    Handler.instance().setRegisted(false);
    try {
      // saveItem returns -3 while the handler is not registered, and no record is created.
      assertEquals(-3, db.saveItem(DbManager.MATERIAL, "Locked.mat", material("Locked.mat"), ""));
      assertNull(db.getRecord(DbManager.MATERIAL, "Locked.mat"));
    }
    finally {
      // Restored in finally, so the other tests can still save after a failed assertion here.
      Handler.instance().setRegisted(true);
    }
  }
}
