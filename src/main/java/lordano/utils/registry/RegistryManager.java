package lordano.utils.registry;

import java.util.Date;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

import org.apache.log4j.Category;

import rainbow.HardwareKeyConnector;

/**
 * Singleton licence manager. The only licence source is the hardware key: a registration exists
 * only when the key is present and readable, and nothing here creates one. Without the key (or
 * its native driver) the copy is not registered, has no subscription, and every key operation
 * refuses.
 */
public class RegistryManager {
  private static Category logger = Category.getInstance("lordano.utils.registry.RegistryManager");
  // data types of HardwareKeyConnector (RainbowConstants.DATA_TYPES)
  private static final int VERSION = 0;
  private static final int LEVEL = 1;
  private static final int PASSWORD_ENABLED = 2;
  private static final int PASSWORD = 4;
  private static final int HINT = 5;
  private static final int USER_NAME = 6;
  private static final int COMPANY = 7;
  private static final int DATE = 8;
  // write locations of the user cells
  private static final String[] USER_LOCATIONS = {"847C", "F466", "0544"};

  private static RegistryManager instance;
  private Registration registry;
  private HardwareKeyConnector key;

  private RegistryManager() {
  }

  public static synchronized RegistryManager instance() {
    if (instance == null)
      instance = new RegistryManager();
    return instance;
  }

  /**
   * @return true only when the hardware key is found and its registration read
   */
  public boolean checkRegistration() {
    registry = null;
    key = connect();
    if (key == null)
      return false;
    try {
      Registration reg = new Registration();
      reg.setComputerName(System.getProperty("user.name"));
      reg.setUserName(readText(USER_NAME));
      reg.setCompanyName(readText(COMPANY));
      reg.setPassword(readText(PASSWORD));
      reg.setHint(readText(HINT));
      reg.setVersion(readCell(VERSION, reg.getVersion()));
      reg.setLevel(readCell(LEVEL, reg.getLevel()));
      reg.setPasswordEnabled(readCell(PASSWORD_ENABLED, 0) == 1);
      registry = reg;
    }
    catch (Exception e) {
      logger.error("Problem reading the hardware key", e);
      registry = null;
    }
    return registry != null;
  }

  public Registration getRegistry() {
    return registry;
  }

  /** True exactly when the registration came from the hardware key. */
  public boolean isHdwDongle() {
    return key != null && registry != null;
  }

  /** Probes the key again. */
  public boolean pingHdwKey() {
    HardwareKeyConnector probe = connect();
    if (probe == null)
      return false;
    key = probe;
    return true;
  }

  /** Subscription end date stored on the key, or null when none can be read. */
  public Date getSubscriptionDate() {
    if (key == null)
      return null;
    String text = key.decodeIntArray(key.readData(DATE));
    if (text.length() == 0)
      return null;
    return UtilsLeo.convertStringToDate(text);
  }

  public boolean isSubscriptionValid() {
    Date end = getSubscriptionDate();
    return end != null && !new Date().after(end);
  }

  /** The subscription covers this version when it is still running; false without data. */
  public boolean isVersionMatchSubscription() {
    return isSubscriptionValid();
  }

  /** Reminds the user when the subscription ends within 30 days. */
  public boolean needSubscriptionReminder() {
    Date end = getSubscriptionDate();
    if (end == null)
      return false;
    long days = (end.getTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
    if (days > 30)
      return false;
    String[] msg = {"Your maintenance subscription ends on " + end,
                    "Please contact us to renew it"};
    Handler.instance().popMessage(msg, "Subscription reminder", "info");
    return true;
  }

  /** Writes the password, hint and password flag of the registration back to the key. */
  public boolean updateRegistry() {
    if (!isHdwDongle()) {
      logger.warn("No hardware key: registration not updated");
      return false;
    }
    int rc = key.writeData(PASSWORD, registry.getPassword(), USER_LOCATIONS);
    if (rc == 0)
      rc = key.writeData(HINT, registry.getHint(), USER_LOCATIONS);
    if (rc == 0)
      rc = key.writeData(PASSWORD_ENABLED, registry.isPasswordEnabled() ? "1" : "0", USER_LOCATIONS);
    return rc == 0;
  }

  public boolean patchHdwLicenseKey() {
    return refuse("Patch key");
  }

  public boolean activateHdwKey() {
    return refuse("Activate key");
  }

  public boolean upgradeHdwLicense() {
    return refuse("Upgrade license");
  }

  public boolean updateSubscription() {
    return refuse("Update subscription");
  }

  /**
   * Key operations need the key and a licence file issued by the vendor; neither is available
   * to this manager without the key, so the operation is refused.
   */
  private boolean refuse(String operation) {
    String reason = isHdwDongle() ? "No vendor-issued licence file was accepted"
                                  : "No hardware key found";
    logger.warn(operation + " refused: " + reason);
    String[] msg = {operation + " is not possible", reason};
    Handler.instance().popMessage(msg, operation, "warning");
    return false;
  }

  private HardwareKeyConnector connect() {
    try {
      return new HardwareKeyConnector();
    }
    catch (Throwable e) {
      logger.info("Hardware key not available: " + e.getMessage());
      return null;
    }
  }

  private String readText(int type) {
    int[] cells = key.readData(type);
    return cells == null ? null : key.decodeIntArray(cells);
  }

  private int readCell(int type, int defaultValue) {
    String text = readText(type);
    try {
      return Integer.parseInt(text.trim());
    }
    catch (Exception e) {
      return defaultValue;
    }
  }
}
