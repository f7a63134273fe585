package lordano.utils.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <p>Title: TFConfig</p>
 * <p>Description: Configuration properties for LordaNo </p>
 *
 */

public class TFConfig extends Properties
{
        /**
         * Working directory with a trailing separator, the base for default directory paths.
         */
        private String m_dir;

        TFConfig()
        {
                setDefault ();
        }


        public void setDefault()
        {
         // Replaces the whole defaults table. Loaded keys take precedence, and getProperty falls
         // back to these entries.
         defaults = new Properties();
         m_dir = System.getProperty("user.dir")+File.separator; // set current directory as initial one
         defaults.put("measDir_Prime", m_dir+"measurements");
         defaults.put("measDir_Second", m_dir+"measurements");
         defaults.put("matDir_Prime", m_dir+"materials");
         defaults.put("matDir_Second", m_dir+"materials");
         defaults.put("fskDir_Prime", m_dir+"filmstacks");
         defaults.put("fskDir_Second", m_dir+"filmstacks");
         defaults.put("fskLink", "false");
   defaults.put("preload", "Substrate");
         defaults.put("name", "Si.mat");
         defaults.put("ellips_spectrum", "lim_spec");
       defaults.put("e_min_lam","300");
         defaults.put("e_max_lam","800");
   defaults.put("refl_spectrum", "lim_spec");
       defaults.put("r_min_lam","300");
       defaults.put("r_max_lam","800");
         // init file config
         defaults.put("initDir", m_dir+"init") ;
   // default init file name is "LordaNo.ini" in init directory of the installation
   defaults.put("initFile", "LordaNo.ini");
   // default name for mat and flm directories for archiver
   defaults.put("Material_Store", "mat.zip");
   defaults.put("FilmStack_Store", "flm.zip");
        }


    public void loadProperties(InputStream input) throws ExcpConfigIOError
    {
            try
            {
             // Loaded entries override defaults without removing them; the stream is closed
             // whether or not the load succeeds.
             this.load(input);
             input.close();
            }catch(IOException ioe)
            {
                    try { input.close(); } catch(IOException ce) {}
                    System.out.println("LeoConfig::loadProperties::IOException");
                    throw new ExcpConfigIOError("TFConfig::loadProperties:IOException");
            }
    } // loadProperties

        /**
         * This method is method to retrieve value for a given key
         * throws ExcpConfigVariableNotFound if non found
         */
    public String getValue(String key)
    {
      // getProperty also searches defaults, so only keys absent from both throw.
      String value = this.getProperty(key);
          if(value == null)
              throw new ExcpConfigVariableNotFound(key);
          return value;
    }

        /**
         * this method is to retrieve default value for a given key
         */
        public String getDefaultValue(String key)
        {
           return defaults.getProperty(key);
        }

        public Enumeration getKeys()
        {
           // keys() lists only explicitly set entries, not defaults.
           return this.keys();
        }
}
