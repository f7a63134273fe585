package lordano.core.Store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;

/**
 * Copies the records of a binary repository (zip) that the application's store does not hold yet
 * into that store, uncommitted; commitChanges then keeps or drops them.
 */
public class RepositoryMerge {
  private static Category log = Category.getInstance(RepositoryMerge.class.getName());

  private String storeName;
  private int storeId;

  /**
   * Mode 1 merges filmstacks, any other mode materials.
   */
  public RepositoryMerge(int mode) {
    if (mode == 1) {
      storeName = DbManager.FILMSTACK;
      storeId = 1;
    }
    else {
      storeName = DbManager.MATERIAL;
      storeId = 0;
    }
  }

  /**
   * Names of the copied records are added to copiedOut. Records already in the store are left as
   * they are.
   */
  public void mergeRepositories(String targetName, File sourceZip, ArrayList copiedOut) {
    log.info("Merging " + sourceZip.getPath() + " into the " + storeName + " store "
             + targetName);
    if (!StoreFactory.openStore(storeId, sourceZip.getPath())) {
      log.error("Cannot open repository " + sourceZip.getPath());
      return;
    }
    ArrayList names = new ArrayList();
    try {
      ZipFile zip = new ZipFile(sourceZip);
      Enumeration entries = zip.entries();
      while (entries.hasMoreElements()) {
        names.add(((ZipEntry) entries.nextElement()).getName());
      }
      zip.close();
    }
    catch (IOException ex) {
      log.error("Problem listing repository " + sourceZip.getPath(), ex);
      return;
    }
    DbManager db = DbManager.instance();
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.get(i);
      if (db.containsItem(storeName, name)) {
        continue;
      }
      Object item = StoreFactory.getItem(storeId, name);
      String comment = null;
      if (item instanceof Material) {
        comment = ((Material) item).getComment();
      }
      else if (item instanceof FilmStack) {
        comment = ((FilmStack) item).getComment();
      }
      if (item != null && db.saveItem(storeName, name, item, comment) == 0) {
        copiedOut.add(name);
      }
    }
  }

  /**
   * Commits (true) or rolls back (false) the copied records; false when the commit fails.
   */
  public boolean commitChanges(boolean commit) {
    if (commit) {
      return DbManager.instance().commit(storeName) == 0;
    }
    DbManager.instance().rollback(storeName);
    return true;
  }
}
