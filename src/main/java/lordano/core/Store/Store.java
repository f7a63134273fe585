package lordano.core.Store;

/**
 * A named, transactional collection of records. write and remove change a working copy only;
 * commit makes it permanent and rollback returns to the last committed state. Methods returning
 * int give 0 on success and a negative status otherwise; ERROR_LABEL[-status] describes it.
 */
public interface Store {

  /**
   * Indexed by the negated status: -1 record not found, -2 store cannot be opened, -3 read-only,
   * -4 index missing, -5 file write failed, -6 record cannot be stored.
   */
  public static final String[] ERROR_LABEL = {
      "No error",
      "Record was not found",
      "Database cannot be opened",
      "Database is read-only",
      "Database index file is missing",
      "Problem writing the database file",
      "Record cannot be stored in the database"};

  public String[] keys();

  public Object getObject(String name);

  public int write(String name, Object item, String comment);

  public int remove(String name);

  public boolean contains(String name);

  public boolean isReadOnly();

  public int commit();

  public int rollback();

  public int close();

  public String getDirectory();

  public String getName();

  /**
   * Time of the last write of the record, in milliseconds.
   */
  public long lastModified(String name);

  public String getComment(String name);
}
