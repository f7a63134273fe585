package lordano.core.Store;

import java.io.Serializable;

/**
 * One stored record: the object with its name, comment, time of writing (ms), owner and access.
 */
public class DbRecord implements Serializable {
  static final long serialVersionUID = 3271608821947630511L;

  public String m_name;
  public Object m_object;
  public String m_comment;
  public long m_date;
  public String m_owner;
  public String m_access;

  public DbRecord(String name, Object object, String comment) {
    m_name = name;
    m_object = object;
    m_comment = comment;
    m_date = System.currentTimeMillis();
  }
}
