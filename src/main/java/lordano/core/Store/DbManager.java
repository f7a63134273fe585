/*
 * Keeps one shared registry of named object stores, each backed by a .db data file and a matching
 * .idx index file, and opens them lazily on first use. Every public data operation first calls
 * ensureStoreOpen, which checks the requested path against the path recorded in storePaths and,
 * when needed, reopens the store through openStore. openStore uses Handler dialogs to let the user
 * locate or create a missing database, and it stops on a missing index or read-only files. The
 * stores and storePaths maps share the same name keys and are filled and cleared together.
 * Operations report int statuses: 0 for success and negative codes for failures.
 */
package lordano.core.Store;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;

public class DbManager  {
  /**
   * Shared log4j category used for failures when creating, opening, loading and cloning.
   */
  private static Category log = Category.getInstance(DbManager. class.getName());

  /**
   * Store name keys, used as map keys and matched in resolveFilePaths to pick each store's default
   * file names.
   */
  public static final String FILMSTACK = "Filmstack";
  public static final String MEAS_RECIPE = "Measurement_recipe";
  public static final String USER_CONFIG = "User_config";
  public static final String MEASUREMENT = "Measurement";
  public static final String MATERIAL = "Material";
  public static final String PROJECT = "Project";
  public static final String USERS = "User";
  public static final String CALC_RECIPE = "Calc_recipe";

  public static final String CALC_RECIPE_NAME = "crecipe";

  /**
   * Selectors for getStoreAttribute.
   */
  public static final int STORE_DIRECTORY = 0;
  public static final int STORE_NAME = 1;
  public static final int STORE_STATUS = 2;

  /**
   * Selectors for getRecordsAttribute; RECORD_OWNER and RECORD_ACCESS are passed unchanged to
   * ObjectStore.getRecordAttribute.
   */
  public static final int RECORD_DATE = 0;
  public static final int RECORD_COMMENT = 1;
  public static final int RECORD_OWNER = 10;
  public static final int RECORD_ACCESS = 11;

  /**
   * Volatile so that the unlocked first null check in instance() sees a fully constructed object
   * once another thread has published it.
   */
  private static volatile DbManager sharedInstance;

  /**
   * Both maps are keyed by store name; stores holds the open store objects and storePaths holds
   * the data file path each one was opened from.
   */
  private Map stores = new HashMap();
  private Map storePaths = new HashMap();

  private DbManager() {
  }

  /**
   * Double-checked lazy initialisation, locking on the Class object that loadClass returns for
   * this class.
   */
  public static DbManager instance() {
    if (sharedInstance == null) {
      if (dbManagerClass == null) {
        dbManagerClass = loadClass("lordano.core.Store.DbManager");
      }

      synchronized (dbManagerClass) {
        if (sharedInstance == null) {
          sharedInstance = new DbManager();
        }
      }

    }
    return sharedInstance;

  }

  /**
   * Compares the argument with the values of storePaths, which are data file paths recorded by
   * openStore, so a match needs the full path string of an open store.
   */
  public boolean isDatabaseUsed(String storeName) {
    boolean used = false;
    if (storePaths.isEmpty()) {
      return false;
    }
    Iterator it = storePaths.values().iterator();
    while (it.hasNext()) {
      String curName = (String) it.next();
      if (curName.equals(storeName)) {
        used = true;
        break;
      }
    }
    return used;
  }

  /**
   * Returns true only when a store and a path are both recorded under storeName and, if newPath is
   * given, it equals the recorded path; a null newPath accepts whatever path is currently open.
   */
  private boolean isStoreOpen(String storeName, String newPath) {
    boolean storeOpened = true;
    if (stores.isEmpty() || (stores.get(storeName) == null)
        || (storePaths.get(storeName) == null)
        || ( (newPath != null) && (!((String) storePaths.get(storeName)).equals
                                   (newPath)))) {
      storeOpened = false;
    }
    else if ( (newPath != null) &&
             !((String) storePaths.get(storeName)).equals(newPath)) {
      storeOpened = false;
    }

    return storeOpened;
  }

  /**
   * Removes the entry from both maps before closing; returns 0 when nothing was open, otherwise
   * the result of ObjectStore.close().
   */
  public int closeStore(String storeName) {

    int status = 0;
    Object store = stores.remove(storeName);
    storePaths.remove(storeName);

    if (store != null) {
      status = ( (ObjectStore) store).close();
    }
    return status;
  }

  /**
   * Asks before overwriting an existing data file, then constructs an ObjectStore with the flag
   * true (openStore passes false). The new object is not put into stores, so later access opens
   * the store through ensureStoreOpen.
   */
  public boolean createDB(String storeName, String localPath) {
    boolean result = true;
    String[] paths = resolveFilePaths(storeName, localPath);

    if (new File(paths[0]).exists()) {
      String[] temp = {
          "DB you are trying to create - already exists:",
          new File(paths[0]).getPath(),
          "If you proceed - current DB will be deleted",
          "And all data will be unrecoverable",
          "Do you want to proceed?"};
      int action = Handler.instance().popConfirmDialog(temp, "DB exists",
          "YES_NO", JOptionPane.WARNING_MESSAGE);
      if (action != JOptionPane.YES_OPTION) {
        result = false;
      }
    }
    if (result) {
      try {
        new ObjectStore(paths[0], true, paths[1]);
      }
      catch (IOException ex) {
        DbManager.log.error("Problem creating DB", ex);
        result = false;
      }
    }
    return result;
  }

  /**
   * A store counts as existing only when both its data file and its index file are present.
   */
  public boolean isStoreExist(String storeName, String localPath) {
    boolean result = false;
    String[] paths = resolveFilePaths(storeName, localPath);

    if (new File(paths[0]).exists() && new File(paths[1]).exists()) {
      result = true;
    }

    return result;
  }

  /**
   * With an explicit localPath, the index path replaces the last extension, e.g. "/d/flm.db" gives
   * "/d/flm.idx"; a path with no dot makes substring throw StringIndexOutOfBoundsException. With
   * no localPath, fixed names are appended directly to ObjectStore.defaultDir, e.g. MATERIAL gives
   * defaultDir + "materials.db" and defaultDir + "materials.idx". An unknown name leaves both
   * paths equal to defaultDir.
   */
  private String[] resolveFilePaths(String storeName, String localPath) {
    String newPath;
    String idxPath;
    String[] paths = new String[2];
    String defPath = ObjectStore.defaultDir;

    if (localPath != null) {
      localPath = new String(localPath);
      newPath = localPath;
      idxPath = localPath.substring(0, localPath.lastIndexOf("."));
      idxPath += ".idx";

    }
    else {

      newPath = ObjectStore.defaultDir;
      idxPath = ObjectStore.defaultDir;

      if (storeName.equals(FILMSTACK)) {
        newPath += "flm.db";
        idxPath += "flm.idx";

      }
      else if (storeName.equals(MEAS_RECIPE)) {
        newPath += "mrecipe.db";
        idxPath += "mrecipe.idx";
      }
      else if (storeName.equals(USER_CONFIG)) {
        newPath += "uconfig.db";
        idxPath += "uconfig.idx";
      }
      else if (storeName.equals(MEASUREMENT)) {
        newPath += "mes.db";
        idxPath += "mes.idx";
      }
      else if (storeName.equals(MATERIAL)) {
        newPath += "materials.db";
        idxPath += "materials.idx";
      }
      else if (storeName.equals(PROJECT)) {
        newPath += "project.db";
        idxPath += "project.idx";
      }
      else if (storeName.equals(USERS)) {
        newPath += "users.db";
        idxPath += "users.idx";
      }
      else if (storeName.equals(CALC_RECIPE)) {
        newPath += CALC_RECIPE_NAME + ".db";
        idxPath += CALC_RECIPE_NAME + ".idx";
      }
    }
    paths[0] = newPath;
    paths[1] = idxPath;

    return paths;
  }

 /**
  * If the data file is missing, the user can pick another file or create a new database, and a
  * nested openStore call opens and registers it. fileMovedManually then skips the checks below,
  * because the nested call has already run them.
  */
 private int openStore(String storeName, String newPath) {
   int status = 0;

   boolean fileMovedManually = false;
   boolean fileWritable = true;
   String[] paths = resolveFilePaths(storeName, newPath);

   if (!new File(paths[0]).exists()) {
     String[] temp = {"Cannot find the database in the following location:",
         newPath, "You will be prompted to select database file"};
     Handler.instance().popMessage(temp, "Selection of database location",
                                   "warning");
     File file = Handler.instance().getFile(ObjectStore.defaultDir,
                                            "Selecting database", "db");
     if (file != null) {
       openStore(storeName, file.getPath());
       fileMovedManually = true;
     }
     else {
       String[] temp2 = {
           "Database was not found. Would you like to create new database?",
           "The DB location will be " + paths[0]};
       String[] options = {"Create new DB",
                          "Cancel"};
       int result = Handler.instance().popOptionDialog(temp2, "Create New DB",
                                                       "info", options, options[0]);
       if (result == JOptionPane.YES_OPTION) {
         if (createDB(storeName, paths[0])) {
           openStore(storeName, paths[0]);
           fileMovedManually = true;
         }
       }
     }
   }

   // The index must sit beside the data file under the name derived in resolveFilePaths; if it is
   // missing, status -4 blocks the remaining steps.
   if (!fileMovedManually) {
     File fileCheck = new File(paths[1]);
     if (!fileCheck.exists()) {
       String temp[] = {"Cannot find the database index at the following location:",
           newPath, "Index is expected in the same directory as the database",
           "Please copy index file manually in the database directory",
           "Index file has the same name as respective DB and has .idx extesion"};
       Handler.instance().popMessage(temp, "Problem locating DB index file", "error");
       status = -4;
     }
   }

   // Both files must be writable; if either is read-only, fileWritable stays false and the store
   // is not opened.
   if ((status == 0) && !fileMovedManually) {
     File dbFile = new File(paths[0]);
     File indexFile = new File(paths[1]);

     if (!dbFile.canWrite() || !indexFile.canWrite()) {
       fileWritable = false;
       String[] temp = {
           "It appears that files: " + dbFile.getName() +
           " or-and " + indexFile.getName(),
           "Are READ-ONLY, database file cannot be used with this attribute",
           "Please close the application and change files attributes to READ-WRITE"};
       Handler.instance().popMessage(temp, "READ-ONLY files", "warning");
     }
   }

   // The store is registered in both maps only on this direct path; a connection IOException gives
   // status -2.
   if ( (status == 0)  && !fileMovedManually && fileWritable) {
     try {
       ObjectStore store = new ObjectStore(paths[0], false, paths[1]);
       stores.put(storeName, store);
       storePaths.put(storeName, paths[0]);
     }
     catch (IOException ex) {
       DbManager.log.error("Problem connecting to database", ex);
       status = -2;
     }
   }
   return status;
 }

  /**
   * Reopens when the store is not open at the requested path, or always when fileRename is true,
   * in which case a new database is created instead of opened. Closing first means a store that
   * was open at another path is released before the maps are overwritten.
   */
  private int ensureStoreOpen(String storeName, String newPath, boolean fileRename) {
    int status = 0;
    if (!isStoreOpen(storeName, newPath) || fileRename) {
      closeStore(storeName);
      // paths[0] is passed on as an explicit path, so openStore resolves it again and derives the
      // index by swapping the extension; for default MATERIAL both rounds give defaultDir +
      // "materials.db" and defaultDir + "materials.idx".
      String[] paths = resolveFilePaths(storeName, newPath);
      try {
        if (fileRename) {
          boolean result = createDB(storeName, paths[0]);
          if (!result) {
            status = -2;
          }
        }
        else {
          status = openStore(storeName, paths[0]);
        }
      }
      catch (Exception ex) {
        DbManager.log.error("Problem loading db", ex);
        status = -2;
      }
    }
    return status;
  }

  /**
   * On an open failure this offers to create a new database, with Cancel as the default button. It
   * returns true after a successful creation, even though the new store has not been opened yet.
   */
  public boolean isStoreValid(String storeName, String newPath) {
    boolean isValid = true;
    if (ensureStoreOpen(storeName, newPath, false) != 0) {
      isValid = false;
      String temp[] = {"The " + storeName + " at " + newPath,
          "Can NOT be Opened, ",
          "It may be Corrupted or it is an old version",
          "You can create a new, empty database",
          "Do you want to create new database?"};
      String[] options = {"Create DB",
                         "Cancel"};
      int result = Handler.instance().popOptionDialog(temp, "Database problem",
          "warning", options, options[1]);
      if (result == JOptionPane.YES_OPTION) {
        if (createDB(storeName, newPath)) {
          isValid = true;
        }
      }
    }

    return isValid;
  }

  /**
   * Returns null when the store cannot be opened or is not registered.
   */
  public String[] getItems(String storeName, String newPath) {
    String[] items = null;
    if (ensureStoreOpen(storeName, newPath, false) == 0) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        items = store.keys();
      }
    }
    return items;
  }

  /**
   * FilmStack, Material and MeasurementData results are cloned so the caller gets a separate
   * object; other types are returned as they are. A null item makes the clone call throw
   * NullPointerException, which the generic catch logs, and null is returned.
   */
  private Object copyReturnValue(String storeName, Object item) {
    Object copy = null;
    try {
      if (storeName.equals(FILMSTACK)) {
        copy = ( (FilmStack) item).clone();

      }
      else if (storeName.equals(MATERIAL)) {
        copy = ( (Material) item).clone();
      }
      else if (storeName.equals(MEASUREMENT)) {
        copy = ( (MeasurementData) item).clone();
      }
      else {
        copy = item;
      }
    }
    catch (CloneNotSupportedException ex) {
      DbManager.log.error("Problem cloning return object", ex);
    }
    catch (Exception ex) {
      DbManager.log.error("Problem clonning return object", ex);
    }
    return copy;
  }

  /**
   * A null path reuses whatever location is already open, or the default location when none is.
   * Both a missing record and a failed clone end with null and the warning dialog.
   */
  public Object getItem(String storeName, String name) {
    Object item = null;
    if (ensureStoreOpen(storeName, null, false) == 0) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        item = store.getObject(name);
        item = copyReturnValue(storeName, item);
        if (item == null) {
          String[] temp = {"Can NOT find Record: " + name,
              "In the " + storeName + " Database", null};
          Handler.instance().popMessage(temp, "Record was NOT found", "warning");
        }
      }
    }
    return item;
  }

  /**
   * Returns null unless the registered store is an ObjectStore, since only that type supplies
   * DbRecord entries.
   */
  public DbRecord getRecord(String storeName, String name) {
    DbRecord rec = null;
    if (ensureStoreOpen(storeName, null, false) == 0) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        if (store instanceof ObjectStore) {
          rec = ((ObjectStore)store).getDbRecord(name);
        }
      }
    }
    return rec;
  }

  /**
   * Starts at -2 so that an unopened or unregistered store reports failure; otherwise it returns
   * the result of store.remove.
   */
  public int removeItem(String storeName, String name) {
    int status = -2;
    if (ensureStoreOpen(storeName, null, false) == 0) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        status = store.remove(name);
      }
    }
    return status;
  }

  public boolean containsItem(String storeName, String name) {
    boolean contains = false;
    if (ensureStoreOpen(storeName, null, false) == 0) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        contains = store.contains(name);
      }
    }
    return contains;
  }

  /**
   * Assigning inside the condition lets a failure code from ensureStoreOpen pass straight to the
   * caller. A read-only store gives -3 and shows the restriction notice instead of writing.
   */
  public int saveItem(String storeName, String name, Object item, String comment) {
    int status = -4;
    if ( (status = ensureStoreOpen(storeName, null, false)) == 0) {
      Store store = (Store) stores.get(storeName);

      if ((store != null) && (!store.isReadOnly())) {
        status = store.write(name, item, comment);
      }
      else if ((store != null) && (store.isReadOnly())) {
        status = -3;
        showReadOnlyNotice();
      }
      else {
        status = -2;
      }
    }
    return status;
  }

  /**
   * Any failure code from opening is returned unchanged; otherwise the store's own commit status
   * is returned.
   */
  public int commit(String storeName) {
    int status = -4;
    if ( ( (status = ensureStoreOpen(storeName, null, false)) == 0)) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        status = store.commit();
      }
    }
    return status;
  }

  /**
   * Same flow as commit, returning the store's rollback status.
   */
  public int rollback(String storeName) {
    int status = -4;
    if ( ( (status = ensureStoreOpen(storeName, null, false)) == 0)) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        status = store.rollback();
      }
    }
    return status;
  }

  /**
   * Closes every open store, ignoring each close status, then empties both maps so the next access
   * reopens from scratch.
   */
  public void closeStores() {
    if ((stores != null) && !stores.isEmpty()) {
      Iterator it = stores.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry ent = (Map.Entry) it.next();
        ( (Store) ent.getValue()).close();
      }
      stores.clear();
      storePaths.clear();
    }
  }

  /**
   * STORE_STATUS depends on the Handler registration flag, not on the store itself; an unknown
   * attribute or an unopened store gives "".
   */
  public String getStoreAttribute(String storeName, int attribute) {
    String value = "";
    if (ensureStoreOpen(storeName, null, false) == 0) {
      Store store = (Store) stores.get(storeName);
      if (store != null) {
        switch (attribute) {
          case STORE_DIRECTORY:
            value = store.getDirectory();
            break;
          case STORE_NAME:
            value = store.getName();
            break;
          case STORE_STATUS:
            if (Handler.instance().isRegisted()) {
              value = "R/W";
            }
            else {
              value = "Read-only";
            }
            break;
        }
      }
    }
    return value;
  }

  /**
   * Returns "" when the record is absent, the attribute is unknown, or, for owner and access, the
   * store is not an ObjectStore. RECORD_DATE wraps lastModified milliseconds in a java.util.Date.
   */
  public Object getRecordsAttribute(String storeName, String name,
                             int attribute) {
    Object value = "";
    if (ensureStoreOpen(storeName, null, false) == 0) {
      Store store = (Store) stores.get(storeName);
      if ((store != null) && (store.contains(name))) {
        switch (attribute) {
          case RECORD_DATE:
            value = new Date(store.lastModified(name));
            break;
          case RECORD_COMMENT:
            value = store.getComment(name);
            break;
          case RECORD_ACCESS:
            if (store instanceof ObjectStore) {
              value = ( (ObjectStore) store).getRecordAttribute(name, RECORD_ACCESS);
            }
            break;
          case RECORD_OWNER:
            if (store instanceof ObjectStore) {
              value = ( (ObjectStore) store).getRecordAttribute(name, RECORD_OWNER);
            }
            break;
        }
      }
    }
    return value;
  }

  /**
   * Error dialog shown by saveItem when the store reports read-only, explaining the evaluation
   * restrictions and how to register.
   */
  private void showReadOnlyNotice() {
    String[] temp = {"The database is READ-ONLY, adding of new records is not allowed",
                    "You are Using a Copy of TFCompanion with restrictions",
                    "If You have Purchased a copy of TFCompanion",
                    "Please Select Help/Registration in the Main Menu",
                    "After Registration you will Receive the License Key",
                    "To Unlock Full Functionality of TFCompanion",
                    "For info please contact: info@vendor.example"};
    Handler.instance().popMessage(temp,
          "Restricted Functionality, Evaluation", "error");
  }

  /**
   * Configures logging, loads a user profile, then creates the measurement recipe database at its
   * default location, asking first if the file already exists.
   */
  public static void main(String[] args) {
    Handler.instance().configureLog();
    ConfigurationManager.instance().loadUserProfile("Admin_hw");

    DbManager db = DbManager.instance();

    DbManager.log.info("Creating Mes. recipe DB");
    db.createDB(DbManager.MEAS_RECIPE, null);
  }

  /**
   * Class object cached as the lock for instance(); it is filled without synchronisation, but
   * loadClass always returns the same Class.
   */
  static Class dbManagerClass;
  /**
   * Turns a checked ClassNotFoundException into NoClassDefFoundError so that instance() does not
   * have to declare it.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

}
