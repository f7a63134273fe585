package lordano.core.Store;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Material;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.parse.MaterialFileReader;

/**
 * A store kept in two files: <name>.db holds the records as one Java-serialised map of name to
 * DbRecord, and <name>.idx lists one record per text line (name, date, owner, access). Both files
 * are read once when the store is opened and rewritten whole on commit; no file stays open.
 * A store created empty is filled from the seed directory seed/<name>/ beside it when there is
 * one (material files, read by MaterialFileReader).
 */
public class ObjectStore implements Store {
  private static Category log = Category.getInstance(ObjectStore.class.getName());

  /**
   * Directory of the default stores; it ends with a separator.
   */
  public static String defaultDir = System.getProperty("user.dir") + File.separator + "db"
      + File.separator;

  public static final String SEED_DIR = "seed";

  private static final String DEFAULT_ACCESS = "R/W";

  private File dbFile;
  private File idxFile;
  /**
   * The committed records, and the working copy that write and remove change.
   */
  private LinkedHashMap committed;
  private LinkedHashMap working;

  static {
    // The materials store must exist with its seed records before the first lookup, because
    // DbManager asks the user for a file when the database is missing.
    try {
      File seed = new File(defaultDir + SEED_DIR, "materials");
      if (seed.isDirectory() && !new File(defaultDir + "materials.db").exists()) {
        new ObjectStore(defaultDir + "materials.db", true, defaultDir + "materials.idx");
      }
    }
    catch (Exception ex) {
      log.error("Problem creating the materials store from its seed", ex);
    }
  }

  /**
   * With create true a new empty store is written to both files (replacing any old ones) and
   * filled from its seed; otherwise both files must exist and are read.
   */
  public ObjectStore(String dbPath, boolean create, String idxPath) throws IOException {
    dbFile = new File(dbPath);
    idxFile = new File(idxPath);
    if (create) {
      File dir = dbFile.getAbsoluteFile().getParentFile();
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }
      committed = new LinkedHashMap();
      working = new LinkedHashMap();
      writeFiles(committed);
      fillFromSeed();
    }
    else {
      if (!dbFile.exists()) {
        throw new FileNotFoundException("Database file not found: " + dbFile.getPath());
      }
      if (!idxFile.exists()) {
        throw new FileNotFoundException("Database index not found: " + idxFile.getPath());
      }
      committed = readDbFile();
      working = new LinkedHashMap(committed);
    }
  }

  private LinkedHashMap readDbFile() throws IOException {
    ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
        new FileInputStream(dbFile)));
    try {
      Object map = in.readObject();
      if (!(map instanceof LinkedHashMap)) {
        throw new IOException("Not a database file: " + dbFile.getPath());
      }
      return (LinkedHashMap) map;
    }
    catch (ClassNotFoundException ex) {
      throw new IOException("Database holds an unknown class: " + ex.getMessage());
    }
    finally {
      in.close();
    }
  }

  /**
   * Writes the map to a temporary file that then replaces the .db, and rewrites the .idx.
   */
  private void writeFiles(LinkedHashMap records) throws IOException {
    File dir = dbFile.getAbsoluteFile().getParentFile();
    File temp = File.createTempFile(dbFile.getName(), ".tmp", dir);
    ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
        new FileOutputStream(temp)));
    try {
      out.writeObject(records);
    }
    finally {
      out.close();
    }
    Files.move(temp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

    PrintWriter idx = new PrintWriter(new OutputStreamWriter(new FileOutputStream(idxFile),
        "UTF-8"));
    Iterator it = records.values().iterator();
    while (it.hasNext()) {
      DbRecord rec = (DbRecord) it.next();
      idx.println(rec.m_name + "\t" + rec.m_date + "\t" + rec.m_owner + "\t" + rec.m_access);
    }
    idx.close();
    if (idx.checkError()) {
      throw new IOException("Problem writing database index " + idxFile.getPath());
    }
  }

  /**
   * Reads every file of seed/<store name>/ beside the database as a material and commits them.
   */
  private void fillFromSeed() throws IOException {
    String base = dbFile.getName();
    if (base.lastIndexOf('.') > 0) {
      base = base.substring(0, base.lastIndexOf('.'));
    }
    File seedDir = new File(dbFile.getAbsoluteFile().getParentFile(), SEED_DIR + File.separator
                            + base);
    File[] files = seedDir.listFiles();
    if (files == null || files.length == 0) {
      return;
    }
    MaterialFileReader reader = new MaterialFileReader();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        try {
          Material mat = reader.readMaterialFile(files[i]);
          put(mat.getName(), mat, mat.getComment());
        }
        catch (Exception ex) {
          log.error("Problem reading seed file " + files[i].getPath(), ex);
        }
      }
    }
    if (commit() != 0) {
      throw new IOException("Problem writing the seeded store " + dbFile.getPath());
    }
  }

  /**
   * A copy of the item goes into the working records, so later changes to the caller's object do
   * not reach the store. Returns -6 when the item cannot be serialised.
   */
  private int put(String name, Object item, String comment) {
    Object copy;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(item);
      out.close();
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      copy = in.readObject();
      in.close();
    }
    catch (Exception ex) {
      log.error("Record " + name + " cannot be stored", ex);
      return -6;
    }
    DbRecord rec = new DbRecord(name, copy, comment);
    rec.m_owner = currentUser();
    rec.m_access = DEFAULT_ACCESS;
    working.put(name, rec);
    return 0;
  }

  private static String currentUser() {
    String user = null;
    try {
      user = ConfigurationManager.instance().getProperty(ConfigurationManager.User_Name);
    }
    catch (RuntimeException ex) {
      // no user profile is loaded
    }
    if (user == null || user.length() == 0) {
      user = System.getProperty("user.name");
    }
    return user;
  }

  public synchronized String[] keys() {
    return (String[]) working.keySet().toArray(new String[working.size()]);
  }

  public synchronized Object getObject(String name) {
    DbRecord rec = (DbRecord) working.get(name);
    return (rec == null) ? null : rec.m_object;
  }

  public synchronized DbRecord getDbRecord(String name) {
    return (DbRecord) working.get(name);
  }

  /**
   * 10 gives the owner and 11 the access of the record; null for other selectors or no record.
   */
  public synchronized Object getRecordAttribute(String name, int attribute) {
    DbRecord rec = (DbRecord) working.get(name);
    Object value = null;
    if (rec != null) {
      if (attribute == DbManager.RECORD_OWNER) {
        value = rec.m_owner;
      }
      else if (attribute == DbManager.RECORD_ACCESS) {
        value = rec.m_access;
      }
    }
    return value;
  }

  public synchronized int write(String name, Object item, String comment) {
    if (name == null || item == null) {
      return -6;
    }
    if (isReadOnly()) {
      return -3;
    }
    return put(name, item, comment);
  }

  public synchronized int remove(String name) {
    if (isReadOnly()) {
      return -3;
    }
    return (working.remove(name) == null) ? -1 : 0;
  }

  public synchronized boolean contains(String name) {
    return working.containsKey(name);
  }

  /**
   * Only a registered copy may add to its stores; a write-protected file is read-only as well.
   */
  public boolean isReadOnly() {
    return !Handler.instance().isRegisted() || (dbFile.exists() && !dbFile.canWrite());
  }

  public synchronized int commit() {
    int status = 0;
    try {
      writeFiles(working);
      committed = new LinkedHashMap(working);
    }
    catch (IOException ex) {
      log.error("Problem committing " + dbFile.getPath(), ex);
      status = -5;
    }
    return status;
  }

  public synchronized int rollback() {
    working = new LinkedHashMap(committed);
    return 0;
  }

  /**
   * Uncommitted changes are dropped.
   */
  public synchronized int close() {
    working = new LinkedHashMap(committed);
    return 0;
  }

  public String getDirectory() {
    return dbFile.getAbsoluteFile().getParent();
  }

  public String getName() {
    return dbFile.getName();
  }

  public synchronized long lastModified(String name) {
    DbRecord rec = (DbRecord) working.get(name);
    return (rec == null) ? 0L : rec.m_date;
  }

  public synchronized String getComment(String name) {
    DbRecord rec = (DbRecord) working.get(name);
    return (rec == null) ? null : rec.m_comment;
  }
}
