package lordano.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Product properties (Name, log, Splash). They are read before log4j is configured, so they come
 * from a resource beside this class and problems go to the standard error.
 */
public class ApplicationConfig {
  public static final String RESOURCE = "application.properties";
  private Properties props = new Properties();

  public ApplicationConfig() {
    InputStream in = ApplicationConfig.class.getResourceAsStream(RESOURCE);
    if (in == null) {
      System.err.println("Resource not found: " + RESOURCE);
      return;
    }
    try {
      props.load(in);
    }
    catch (IOException e) {
      System.err.println("Problem reading " + RESOURCE + ": " + e.getMessage());
    }
    finally {
      try { in.close(); } catch (IOException e) { }
    }
  }

  public String getProperty(String key) {
    return props.getProperty(key);
  }
}
