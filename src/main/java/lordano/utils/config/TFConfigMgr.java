/*
 * Keeps a single TFConfig for the process, built on the first getConfig call from defaults plus an
 * ini file in the init directory. When the file is missing, loadConfigFile warns and asks the user
 * to browse for one. When reading fails, warnings are shown and the default values remain in
 * effect. kill discards both the manager and the cached config, so the next call reloads
 * everything.
 */
package lordano.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import lordano.utils.Handler;

/**
 * <p>Title: TFConfigMgr</p>
 * <p>Description: Configuration Manager for LordaNo </p>
 *
 */

public class TFConfigMgr
{
    private  static volatile TFConfigMgr instance;
    /**
     * Null until the first getConfig call; kill resets it.
     */
    private  TFConfig  config = null;

    private TFConfigMgr() {
    }

    /**
     * Uses the same double-checked locking on the class object as ConfigurationManager.instance.
     */
    public  static TFConfigMgr instance()
    {
       if(instance == null)
               synchronized(cachedClass != null ? cachedClass : (cachedClass = classForName("lordano.utils.config.TFConfigMgr")))
               {
                   if(instance == null)
                      instance = new TFConfigMgr();
               }
       return instance;
    }

    /**
     * References already handed out keep the old TFConfig; only later instance() and getConfig
     * calls see fresh objects.
     */
    public void kill()
    {
       config = null;
           instance = null;
    }

    public TFConfig getConfig(String file)
    {
         // The file argument matters only on the first call; later calls return the cached config
         // whatever name is passed.
         if(config == null)
         {
              config = new TFConfig();
          String dirURL = "";
              try{
                      // At this point only the defaults exist, so initDir is the working directory
                      // plus init; a lookup failure is printed and leaves dirURL empty.
                      dirURL = config.getValue("initDir"); // default init file directory
          }catch(Throwable e)
          {
                  System.out.println(e.toString());
          }
              File inifile = new File(dirURL, file);
          // Even after a failed load the config is returned and cached, holding defaults plus
          // anything already loaded.
          if(!loadConfigFile(inifile))
          {
             String []messages = new String[] {"Error Reading Configuration File " + inifile.getPath(),
                     "Configuration file may be empty or corrupted",
                         "Default values will be used to initialize the program",
                     "Please use Customization dialog to set configuration file"};
             Handler.instance().popMessage(messages, "Configuration File Warning", "warning");
          }
         } // if config is null
         return config;
    } // getConfig

    private boolean loadConfigFile(File inifile)
    {
       boolean success = true;
          // A missing file triggers a warning and a browse dialog; the chosen file replaces
          // inifile for the rest of the method.
          if(!inifile.exists())
          {
                 System.out.println("getting directory from the FileDialog");
                  String []messages = new String[] {"Configuration File " + inifile.getPath() + " is not found ",
                                     "Configuration file should be in the \\init subdirectory of the installation home",
                                         "Browse to select Configuration file LordaNo.ini"};
                Handler.instance().popMessage(messages, "Configuration File Warning", "warning");
                // find out the configuration directory from the user
                inifile = Handler.instance().getFile(inifile.getPath(), "Initialization File Load", "ini");
          } // if file not exist
          if(inifile.canRead())
          {
              try {
               FileInputStream iniStream = new FileInputStream(inifile);
               // loadProperties closes the stream itself, whether the load succeeds or fails.
               config.loadProperties(iniStream);
               System.out.println("properties are loaded");
               String url = inifile.getPath();
               // Records the directory of the file actually read, including the trailing
               // separator, so a browsed location sticks. Example: a/init/LordaNo.ini gives
               // a/init/.
               config.put("initDir", url.substring(0, url.lastIndexOf(inifile.getName())));
              }catch(ExcpConfigIOError e)
              {
                    // Either failure makes getConfig show its own warning about defaults being
                    // used.
                    success = false;
              }catch(FileNotFoundException e)
              {
                    success = false;
              }
          }// if can read
          else
          {
          // An unreadable file gets its warning here and leaves success true, so getConfig shows
          // no second message.
          String []messages = new String[] {"Error reading Configuration file " + inifile.getPath(),
                              "You don't have a permission to read this File or it may be corrupted",
                          "Default values will be used to initialize the program"};
          Handler.instance().popMessage(messages, "Configuration File Warning", "warning");
       }
       return success;
    }

    static Class classForName(String name)
    {
        try{
                return Class.forName(name);
        }
        catch(ClassNotFoundException classnotfoundexception){
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static Class cachedClass;
}
