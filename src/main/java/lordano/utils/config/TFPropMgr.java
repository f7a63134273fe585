package lordano.utils.config;

import java.io.File;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JOptionPane;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/** This class manages TFProperties class, which reads and writes properties.
*   Use this clas to get access to the properties
*/

public class TFPropMgr{
 private static volatile TFPropMgr instance = null;
 
 /** A private constructor ensures that a new instance 
  *  can only be created through the instance() method
  */
        private TFPropMgr() {
        }

        /** Returns an instance of the class at hand.  This method
 	 *  always returns the same instance.
     	*/
     	
        
 	public static TFPropMgr  instance() {
	  	
		if (instance == null) {
  			// The lock is the Class object for TFPropMgr, loaded once and cached in classCache.
  			// The second null check stops two threads that passed the outer check from each
  			// creating an instance.
  			synchronized((classCache == null) ? (classCache = loadClass("lordano.utils.config.TFPropMgr"))
		 	   : (classCache)) {
    		   	  //a safetify check to insure that no other thread
    		   	  //created the instance while this thread was waiting.
    				
				if (instance == null)
	 		   		instance = new TFPropMgr();
						 
   			}//end synchronized
		}//end if instance==null
    
		return instance;
 	}

        /**Resets the instance, so that a new instance of this
         * class is created.
 	*/
 	public void kill(){
           // Clearing config as well as instance means the next getConfig on a new instance reads
           // the file again.
           instance = null;
           config=null;
        }
     
      public void resetConfig(TFProperties tfProp){
         config=tfProp;
      }
   

     private TFProperties config=null;
     private HelpBroker helpBroker;
     
     public TFProperties getConfig(String configFileLocation){
         // The file is read only on the first call. Later calls return the cached config, even if
         // they pass another location.
         if (config==null){
              //reads properties from the file
              config= new TFProperties();
              try{
                   config.loadProperties(configFileLocation);
              }//end try Config File IO
              catch(ExcpConfigIOError e){
                  e.printStackTrace();
                  final String[] errorMessage={"Error Reading Configuration File "+configFileLocation,"Configuration file may be empty,corrupted or missing","New configuration file will be created and ","Default values will be used to initialize the program","Please use Customization dialog to set configuration file"};
                  JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errorMessage, "Configuration File Error", JOptionPane.WARNING_MESSAGE);
                  // After an ExcpConfigIOError the user is warned and an empty document is used,
                  // with no second attempt.
                  config.createEmptyDoc();
               }//catch Config File
               catch(Exception e){
                   e.printStackTrace();
                   // Any other failure gets one more attempt through tryLoadConfig. An empty
                   // document is used only if that attempt reports failure.
                   boolean goodfile=tryLoadConfig(configFileLocation);
                   if (!goodfile){
                      final String[] errorMessage={"Error Reading Configuration File "+configFileLocation,"Configuration file may be empty or corrupted","Default values will be used to initialize the program","Please use Customization dialog to set configuration file"};
                      JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errorMessage, "Configuration File Warning", JOptionPane.WARNING_MESSAGE);
                      config.createEmptyDoc(); 
                   } 
               }//catch Config File
        }//config==null
       
        return config;
     }
     
     /**
      * Unlike getConfig, this always replaces the cached config with a fresh one read from the
      * file.
      */
     public TFProperties getReloadConfig(String configFileLocation){
            config= new TFProperties();
            try{
                     config.refreshProp(configFileLocation);
                
            }//end try Config File IO
            catch(Exception e){
                   e.printStackTrace();
                   boolean goodfile=tryLoadConfig(configFileLocation);
                   if (!goodfile){
                      final String[] errorMessage={"Error Reading Configuration File "+configFileLocation,"Configuration file may be empty or corrupted","Default values will be used to initialize the program","Please use Customization dialog to set configuration file"};
                      JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errorMessage, "Configuration File Warning", JOptionPane.WARNING_MESSAGE);
                      config.createEmptyDoc(); 
                   } 
                   
             }//end catch Config File IO
        return config;
        
     }
     
     private boolean tryLoadConfig(String fileName){
        boolean goodFile=true;
        
        File file=null;
         // With no name given, the init directory under the working directory is checked instead
         // of a file.
         if (fileName!=null)
             file= new File(fileName);
         else
             file= new File(System.getProperty("user.dir")+File.separator+"init");
             
          if (!file.exists()) {
             //display Message about wrong file and ask to
             //open FileDialog
             System.out.println("getting directory from the FileDialog");
             final String[] errorMessage={"Configuration File "+fileName+" is not found ","Configuration file should be in the \\init subdirectory of the installation home","Browse to select Configuration file LordaNo_config.xml"};
             JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errorMessage, "Configuration File Warning", JOptionPane.WARNING_MESSAGE);
                 
             // When the path does not exist, the user is asked to choose an xml file, and that
             // choice replaces the original path.
             file=Handler.instance().getFile(fileName,"Initialization File Load","xml");
          }
          if (file.canRead()){
             
             String location=file.getPath();
             try {
              config.loadProperties(location);
              System.out.println("properties are loaded");
             }
              catch(ExcpConfigIOError e1){
                   // goodFile becomes false only when loading throws ExcpConfigIOError.
                   goodFile=false;
              }
         }//if can read
         else {//reading is not available
            final String[] errorMessage={"Error reading Configuration file " +fileName , "You don't have a permission to read this File or it may be corrupted","Default values will be used to initialize the program"};
            JOptionPane.showMessageDialog(UtilsLeo.getFrame(), errorMessage, "Configuration File Warning", JOptionPane.WARNING_MESSAGE);
            goodFile=false;
           }
          
          return goodFile;
     }
     
     /** Returns instance of the LordaNo HelpBroker() class
     */
     public HelpBroker   getHelpBroker() {
      if (  helpBroker==null)  {
           String helpSetFileName="file:///"+System.getProperty("user.dir")+File.separator+"doc"+File.separator+"LordaNoHelp.jar!/help/LordaNo.hs";
           try {
             URL helpSetURL = new URL("jar:"+helpSetFileName);
             HelpSet helpSet = new HelpSet(null, helpSetURL);
             helpBroker = helpSet.createHelpBroker();
           }
           catch (Exception ee) {
               // If setup fails, helpBroker stays null, so the next call tries again.
               ee.printStackTrace();
             }
       }
      return helpBroker;       
    }
 
      static Class classCache;

     static Class loadClass(String name) {

          try {

            return Class.forName(name);

          }

          catch (ClassNotFoundException e) {

            // The exception is rethrown as an unchecked error, so loadClass can be used inside the
            // synchronized expression without a try block.
            throw new NoClassDefFoundError(e.getMessage());

          }

    }


}
