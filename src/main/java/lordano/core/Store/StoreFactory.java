package lordano.core.Store;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Category;

/**
 * Binary repositories for export and import: zip files whose entry names are the record names,
 * each entry a serialised DbRecord. Slot 0 is the material repository, slot 1 the filmstack one.
 */
public class StoreFactory {
  private static Category log = Category.getInstance(StoreFactory.class.getName());

  private static final File[] stores = new File[2];

  private StoreFactory() {
  }

  /**
   * True when the file is a readable zip; it then becomes the repository of the slot.
   */
  public static boolean isStoreAvailable(int id, String file) {
    return openStore(id, file);
  }

  /**
   * Writes an empty zip at the location and makes it the repository of the slot.
   */
  public static boolean createStore(int id, String file) {
    if (file == null) {
      return false;
    }
    File zip = new File(file);
    try {
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
      out.close();
      stores[id] = zip;
    }
    catch (IOException ex) {
      log.error("Problem creating repository " + file, ex);
      return false;
    }
    return true;
  }

  public static boolean openStore(int id, String file) {
    if (file == null) {
      return false;
    }
    File zip = new File(file);
    if (!zip.isFile()) {
      return false;
    }
    try {
      new ZipFile(zip).close();
    }
    catch (IOException ex) {
      log.error("Not a repository: " + file, ex);
      return false;
    }
    stores[id] = zip;
    return true;
  }

  /**
   * Adds the record or replaces the one of the same name. 0 on success, -2 when the slot has no
   * repository, -5 when the zip cannot be rewritten.
   */
  public static int saveToStore(int id, Object obj, String name, String comment) {
    File zip = stores[id];
    if (zip == null || name == null) {
      return -2;
    }
    try {
      File temp = File.createTempFile("store", ".zip", zip.getAbsoluteFile().getParentFile());
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
      try {
        ZipFile in = new ZipFile(zip);
        try {
          byte[] buf = new byte[8192];
          Enumeration entries = in.entries();
          while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (entry.getName().equals(name)) {
              continue;
            }
            ZipEntry copy = new ZipEntry(entry.getName());
            copy.setComment(entry.getComment());
            out.putNextEntry(copy);
            InputStream data = in.getInputStream(entry);
            int n;
            while ((n = data.read(buf)) > 0) {
              out.write(buf, 0, n);
            }
            data.close();
            out.closeEntry();
          }
        }
        finally {
          in.close();
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setComment(comment);
        out.putNextEntry(entry);
        ObjectOutputStream objOut = new ObjectOutputStream(out);
        objOut.writeObject(new DbRecord(name, obj, comment));
        objOut.flush();
        out.closeEntry();
      }
      finally {
        out.close();
      }
      Files.move(temp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException ex) {
      log.error("Problem saving " + name + " to repository " + zip.getPath(), ex);
      return -5;
    }
    return 0;
  }

  /**
   * The stored object of the named entry, or null; null too when the entry holds a class that
   * repositories never hold (only the model classes, their collections and arrays are read).
   */
  public static Object getItem(int id, String name) {
    File zip = stores[id];
    Object item = null;
    if (zip == null) {
      return null;
    }
    try {
      ZipFile in = new ZipFile(zip);
      try {
        ZipEntry entry = in.getEntry(name);
        if (entry != null) {
          ObjectInputStream objIn = new ObjectInputStream(new BufferedInputStream(
              in.getInputStream(entry))) {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
              String cls = desc.getName().replaceFirst("^\\[+L", "");
              if (!cls.matches("lordano\\.core\\..*|java\\.util\\.(ArrayList|Vector|TreeSet)"
                  + "|java\\.lang\\.Object;|\\[D")) {
                throw new InvalidClassException(desc.getName(), "not allowed in a repository");
              }
              return super.resolveClass(desc);
            }
          };
          item = objIn.readObject();
          objIn.close();
          if (item instanceof DbRecord) {
            item = ((DbRecord) item).m_object;
          }
        }
      }
      finally {
        in.close();
      }
    }
    catch (Exception ex) {
      log.error("Problem reading " + name + " from repository " + zip.getPath(), ex);
      item = null;
    }
    return item;
  }
}
