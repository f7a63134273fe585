package lordano.utils.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import lordano.utils.Handler;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * User profiles, kept as one XML document in the user store db/user.db: a &lt;users&gt; root with
 * one &lt;user&gt; element per profile, whose children are the profile properties (name, password,
 * hint, answer, accesslevel, operationtype, featurelevel, capability).
 */
public class UserProperties {
  private static Category logger = Category.getInstance("lordano.utils.config.UserProperties");
  public static final String USER_STORE = System.getProperty("user.dir") + File.separator
      + "db" + File.separator + "user.db";
  private static Document store;

  public UserProperties() {
  }

  private static synchronized Document getStore() {
    if (store == null) {
      File file = new File(USER_STORE);
      try {
        if (file.exists())
          store = new SAXBuilder(false).build(file);
      }
      catch (Exception e) {
        logger.error("Problem reading the user store " + USER_STORE, e);
      }
      if (store == null)
        store = new Document(new Element("users"));
    }
    return store;
  }

  private Element findUser(String name) {
    for (Iterator it = getStore().getRootElement().getChildren("user").iterator(); it.hasNext();) {
      Element user = (Element) it.next();
      if (user.getChildTextTrim(ConfigurationManager.User_Name).equals(name))
        return user;
    }
    return null;
  }

  /** @return the property of the profile, or null when the profile or property is absent */
  public String getProperty(Document doc, String name) {
    if (doc == null)
      return null;
    return doc.getRootElement().getChildTextTrim(name);
  }

  /**
   * The profile's feature level, capped by the registered licence level when registered.
   */
  public int getFeatureLevel(Document doc) {
    int level = ConfigurationManager.ENTRY_LEVEL;
    String value = getProperty(doc, ConfigurationManager.Feature_Name);
    if (value != null) {
      try {
        level = Integer.parseInt(value);
      }
      catch (NumberFormatException e) {
        logger.error("Feature level property error", e);
      }
    }
    if (Handler.instance().isRegisted() && Handler.instance().getRegistry() != null)
      level = Math.min(level, Handler.instance().getRegistry().getVersion());
    return level;
  }

  public Document createUser(String name, String password, String hint, String answer) {
    Element user = new Element("user");
    user.addContent(new Element(ConfigurationManager.User_Name).addContent(name));
    user.addContent(new Element(ConfigurationManager.User_Password_Name).addContent(password));
    user.addContent(new Element(ConfigurationManager.User_Hint_Name).addContent(hint));
    user.addContent(new Element(ConfigurationManager.User_Answer_Name).addContent(answer));
    return new Document(user);
  }

  public void setProperty(Document doc, String name, int value) {
    Element root = doc.getRootElement();
    root.removeChild(name);
    root.addContent(new Element(name).addContent(String.valueOf(value)));
  }

  /** Adds or replaces the profile in the user store and writes the store. */
  public boolean saveUserProfile(Document doc) throws IOException {
    Element profile = (Element) doc.getRootElement().clone();
    synchronized (UserProperties.class) {
      Element old = findUser(profile.getChildTextTrim(ConfigurationManager.User_Name));
      if (old != null)
        getStore().getRootElement().removeContent(old);
      getStore().getRootElement().addContent(profile);
      writeStore();
    }
    return true;
  }

  /** Removes the named profile from the user store and writes the store. @return false when absent */
  public boolean deleteUser(String name) throws IOException {
    synchronized (UserProperties.class) {
      Element user = findUser(name);
      if (user == null)
        return false;
      getStore().getRootElement().removeContent(user);
      writeStore();
    }
    return true;
  }

  private static void writeStore() throws IOException {
    OutputStream out = new FileOutputStream(USER_STORE);
    try {
      new XMLOutputter("  ", true).output(getStore(), out);
    }
    finally {
      out.close();
    }
  }

  /** @return a copy of the named profile, or null */
  public Document getUserProfile(String name) {
    Element user = findUser(name);
    if (user == null)
      return null;
    return new Document((Element) user.clone());
  }

  public String[] getUserNames() {
    List users = getStore().getRootElement().getChildren("user");
    String[] names = new String[users.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = ((Element) users.get(i)).getChildTextTrim(ConfigurationManager.User_Name);
    return names;
  }

  /** Releases the user store; the next use reads it again. */
  public static synchronized void closeDatabase() {
    store = null;
  }
}
