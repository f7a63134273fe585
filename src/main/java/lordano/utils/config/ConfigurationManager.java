/*
 * Provides one shared object that answers questions about the current user profile and the
 * licensed capability: operation mode, access level, feature level, and which capability levels,
 * parameters, spectra types and material models are allowed. Profile values live in a JDOM
 * document from UserProperties, which becomes current through createUser or loadUserProfile. Each
 * getter reads that document by property key and parses the integer codes defined here.
 * getCapabilityType combines the profile value with the registration level from Handler, and the
 * level, parameter and spectra-type checks all build on its result. main seeds a set of sample
 * profiles.
 */
package lordano.utils.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Category;
import org.jdom.Document;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.EMABase;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Sellmeier;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.registry.Registration;

/**
 * <p>Title: ConfigurationManager</p>
 * <p>Description: configuration system for LORDANO </p>
 *
 */

public class ConfigurationManager{
 private static Category logger = Category.getInstance("lordano.utils.ConfigurationManager");

 //defines for user dialog
 public static final String User_Name = "name";
 public static final String User_Password_Name = "password";
 public static final String User_Hint_Name = "hint";
 public static final String User_Answer_Name = "answer";
 public static final String Group_Name = "group";

 /**
  * Key under which the profile stores INTEGRATED or STANDALONE; Operation_Type holds the display
  * labels indexed by those same codes, so the array order must match the constants.
  */
 public static final String Operation_Name = "operationtype";
 public static final int INTEGRATED = 0;
 public static final int STANDALONE = 1;
 public static final String[] Operation_Type = {"Integrated", "Standalone"};

 /**
  * The capability codes double as indexes into Capability_Type, and getAvaialbleLevels copies a
  * prefix of that array by code, so order and numbering must stay aligned.
  */
 public static final String Capability_Name = "capability";
 public static final int REFLECTANCE = 0;
 public static final int ELLIPSOMETRY = 1;
 public static final int REFLECTANCE_ELLIPSOMETRY = 2;
 public static final String[] Capability_Type = {"Reflectance", "Ellipsometry", "RE"};

 /**
  * Feature levels rise with their numbers, and isPermittedMaterialType compares them with <=, so
  * the numeric order carries meaning; the labels are shared with Registration.
  */
 public static final String Feature_Name = "featurelevel";
 public static final int ENTRY_LEVEL = 0;
 public static final int STANDARD_LEVEL = 1;
 public static final int ADVANCED_LEVEL = 2;
 public static final int IMAGING_LEVEL = 3;
 public static final int ADVANCED_IMAGING_LEVEL = 4;
 public static final int ENTERPRISE_LEVEL = 5;
 public static final String[] Feature_Level = Registration.Feature_Level;

 /**
  * Access codes, with Administrator lowest; getAccessLevel falls back to OPERATOR when the key is
  * absent or unparsable.
  */
 public static final String Access_Name = "accesslevel";
 public static final int ADMINISTRATOR = 0;
 public static final int ENGINEER = 1;
 public static final int OPERATOR = 2;
 public static final String[] Access_Level = {"Administrator", "Engineer", "Operator"};

 /**
  * Resolved once at class load from the working directory, so a working directory w gives
  * w/db/user.db.
  */
 private static final String userDbPath = System.getProperty("user.dir")+File.separator
         + "db"+File.separator+"user.db";
 private static final String userIndexPath = System.getProperty("user.dir")+File.separator
         + "db"+File.separator+"user.idx";
 /**
  * Volatile so the unsynchronized first check in instance() sees a fully constructed object.
  */
 private static volatile ConfigurationManager instance;
 /**
  * Null until createUser or loadUserProfile succeeds; every getter passes it as it stands to
  * UserProperties.
  */
 private Document userDocument;
 private UserProperties userProperties;
 // default capability level
 private int defaultCapability = REFLECTANCE;

 private ConfigurationManager(){
         userDocument = null;
         userProperties = new UserProperties();

      }

  /**
   * Double-checked locking: the outer test skips the lock once the object exists, and the inner
   * test stops two threads that both passed the outer test from each building one. The lock is
   * this class's Class object, looked up by name and cached in cachedClass.
   */
  public static ConfigurationManager instance(){
     if (instance == null)
        synchronized(cachedClass != null ? cachedClass : (cachedClass = classForName("lordano.utils.config.ConfigurationManager"))){
                if(instance == null)
                        instance = new ConfigurationManager();
        }
      return instance;
  }

  public int getOperationType(){
        int type = STANDALONE;
        // A missing key keeps STANDALONE; an unparsable value is logged and also leaves
        // STANDALONE.
        String operationType = userProperties.getProperty(userDocument, Operation_Name);
        if(operationType != null){
                try{
                        type = Integer.parseInt(operationType);
                }
                catch(NumberFormatException e){
                        logger.error("Operation Type property error", e);
                }
        }
    return type;
  }

  public int getCapabilityType(){
        int maxCapab = REFLECTANCE_ELLIPSOMETRY;
        if(userProperties != null){
                String maxCapability = userProperties.getProperty(userDocument, Capability_Name);
                // Starts from defaultCapability, so a profile without a capability key gets
                // reflectance only.
                maxCapab = defaultCapability;
        logger.debug("Capability in UserProperties: " + maxCapability);
                if(maxCapability != null){
                        try{
                                maxCapab = Integer.parseInt(maxCapability);
                        logger.debug("Capability level parsed: " + String.valueOf(maxCapab));
                        }
                        catch(NumberFormatException e){
                                logger.error("Capability Type property error", e);
                        }
                }
        }
        // Registration can only lower the result. For example, profile 2 with registry level 1
        // gives 1, while profile 0 with level 2 stays 0.
        if(Handler.instance().isRegisted()){ // we are registed
                int level = Handler.instance().getRegistry().getLevel();
        logger.debug("Registration checked- Capability Level: " + String.valueOf(level));
                maxCapab = maxCapab > level ? level : maxCapab;
        }
    logger.debug("Return capability level: " + String.valueOf(maxCapab));
    return maxCapab;
  }

  /**
   * Returns the labels for every level up to the current one, so a capability of 1 gives
   * {"Reflectance", "Ellipsometry"}.
   */
  public String[] getAvaialbleLevels(){
        int max = getCapabilityType();
        String[] levels = new String[max+1];
        for(int i=0; i<=max; i++)
                levels[i] = Capability_Type[i];
        return levels;
  }

  public String[] getAvailableParameters(){
        int max = getCapabilityType();
        String[] parameters = null;
        // Any capability other than REFLECTANCE or ELLIPSOMETRY selects ALL_PARAMETERS.
        if(max == REFLECTANCE)
                parameters = ElliDerivConstants.REFLTRANS_PARAMETERS;
        else if(max == ELLIPSOMETRY)
                parameters = ElliDerivConstants.ELLIPSOMETRY_PARAMETERS;
        else
                parameters = ElliDerivConstants.ALL_PARAMETERS;
        return parameters;
  }

  public String[] checkPermittedParameters(String[] names)
  {
          int capability = getCapabilityType();
          // Full capability returns the caller's array itself, unfiltered, including null.
          if(capability == REFLECTANCE_ELLIPSOMETRY)
                  return names;
          String[] finalNames = null;
          String[] permittedNames = getAvailableParameters();
          if(names != null){
                  ArrayList list = new ArrayList();
                  for(int i=0; i<names.length; i++){
                          // A name is kept when containString finds it in the permitted set (-1
                          // means absent). For example, {A, B} against permitted {A} gives {A}.
                          if(UtilsLeo.containString(permittedNames, names[i]) != -1){ // permitted
                                  list.add(names[i]);
                          }
                  }
                  // An empty result is returned as null, not as an empty array, so callers get
                  // null both for null input and for nothing permitted.
                  if(!list.isEmpty()){
                          finalNames = new String[list.size()];
                          list.toArray(finalNames);
                  }
          }
          return finalNames;
  }

  public boolean isPermittedSpectraType(String type)
  {
          int capability = getCapabilityType();
          // convert to normalized label
          String label = type;
          // Unknown types (index -1) are matched by their raw text instead of a normalized label.
          int index = ElliDerivConstants.convertType(type);
          if(index != -1)
                  label = ElliDerivConstants.Label[index];
          // Only REFLECTANCE and ELLIPSOMETRY restrict the type list; any other capability value
          // accepts every type.
          if(capability == REFLECTANCE){
                  if(UtilsLeo.containString(ElliDerivConstants.REFLTRANS_SPECTRA_TYPE, label) != -1)
                          return true;
          }
          else if(capability == ELLIPSOMETRY){
                  if(UtilsLeo.containString(ElliDerivConstants.ELLIPSOMETRY_SPECTRA_TYPE, label) != -1)
                          return true;
          }
          else
                  return true;
          return false;
  }

  public boolean isPermittedMaterialType(Material material)
  {
          boolean isPermitted = false;
          int featurelevel = getFeatureLevel();
          // At entry or standard level, Cauchy, Sellmeier and EMA models pass, as does any
          // material that is not a ParamMaterialBase; other parametric models are rejected. Levels
          // above standard accept everything.
          if(featurelevel <= ConfigurationManager.STANDARD_LEVEL){
                  if(material instanceof Cauchy || material instanceof Sellmeier || material instanceof EMABase)
                          isPermitted = true;
                  else if(!(material instanceof ParamMaterialBase)) // grid
                          isPermitted = true;
          }
          else
                  isPermitted = true;
          return isPermitted;
  }

  public int getFeatureLevel(){
  return userProperties.getFeatureLevel(userDocument);
  }

  public int getAccessLevel(){
        // A missing key keeps OPERATOR; an unparsable value is logged and also leaves OPERATOR.
        int level = OPERATOR;
        String accessLevel = userProperties.getProperty(userDocument, Access_Name);
        if(accessLevel != null){
                try{
                        level = Integer.parseInt(accessLevel);
                }
                catch(NumberFormatException e){
                        logger.error("Access level property error", e);
                }
        }
    return level;
  }

  void createUser(String name, String password, String hint, String answer){
        // Replaces the current document, so later setProperty and saveUserProfile calls act on the
        // new profile and the previous one is no longer reachable here.
        userDocument = userProperties.createUser(name, password, hint, answer);
  }

  void setProperty(String name, int value){
        userProperties.setProperty(userDocument, name, value);
  }

  public String getProperty(String name){
        return userProperties.getProperty(userDocument, name);
  }

  boolean saveUserProfile() throws IOException{
        return userProperties.saveUserProfile(userDocument);
  }

  public boolean loadUserProfile(String name){
        boolean result = true;
        // When no profile is found the current document becomes null, dropping any profile loaded
        // before.
        userDocument = userProperties.getUserProfile(name);
        if(userDocument == null)
                result = false;
        return result;
  }

  public String[] getUserNames(){
        return userProperties.getUserNames();
  }

  /**
   * Seeds four profiles in turn, with the passwords given as the four arguments, in the order
   * Admin_st, Admin_hw, Eng_hw, Operator. Each createUser switches the target document, so its
   * properties must be set before the next createUser. Save failures are ignored.
   */
  public static void main(String[] args)
  {

          // Logging is configured before the manager is created, so later log calls have a
          // destination.
          Handler.instance().configureLog();
          ConfigurationManager mgr = ConfigurationManager.instance();
          mgr.createUser("Admin_st", args[0], "dog", "poodle");
          mgr.setProperty(Access_Name, ADMINISTRATOR);
          mgr.setProperty(Operation_Name, STANDALONE);
          try {
                  if(mgr.saveUserProfile())
                          logger.info("Saved successfully");
          }
          catch (IOException evt) {
          }
          mgr.createUser("Admin_hw", args[1], "dog", "poodle");
          mgr.setProperty(Access_Name, ADMINISTRATOR);
          mgr.setProperty(Operation_Name, INTEGRATED);
          try {
                  if(mgr.saveUserProfile())
                          logger.info("Saved successfully");
          }
          catch (IOException evt) {
          }
          mgr.createUser("Eng_hw", args[2], "dog", "poodle");
          mgr.setProperty(Access_Name, ENGINEER);
          mgr.setProperty(Operation_Name, INTEGRATED);
          try {
                  if(mgr.saveUserProfile())
                          logger.info("Saved successfully");
          }
          catch (IOException evt) {
          }
          mgr.createUser("Operator", args[3], "dog", "poodle");
          mgr.setProperty(Access_Name, OPERATOR);
          mgr.setProperty(Operation_Name, INTEGRATED);
          try {
                  if(mgr.saveUserProfile())
                          logger.info("Saved successfully");
          }
          catch (IOException evt) {
          }
          // Reads back the names UserProperties now knows, to show what the seeding produced.
          String[] names = mgr.getUserNames();
          if(names != null){
       for(int i=0; i<names.length; i++)
               logger.info(" User= "+names[i]);
          }
  }

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers can use it inline inside
     * a synchronized expression without a try block.
     */
    static Class classForName(String name)
    {
        try{
                return Class.forName(name);
        }
        catch(ClassNotFoundException classnotfoundexception){
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Null until the first instance() call; afterwards it holds the lock object.
     */
    static Class cachedClass;
}
