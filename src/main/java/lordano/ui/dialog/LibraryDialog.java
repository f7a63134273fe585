/*
 * Implements a modal library dialog that imports materials, filmstacks, measurement recipes and
 * measurements into the application database, and exports the record picked in the side panel.
 * Imports can come from a directory of text files, a zip of text files, a binary zip repository or
 * another database file. The Find button asks for a source kind, records it in m_lastSourceType
 * and m_lastSourceFile, and fills the checkable import list. The Add button asks for a data type
 * and starts an Updater thread that reads the checked entries, saves them through DbManager, then
 * commits or rolls back. Imports of more than five records also start an UpdateMonitor thread that
 * polls the Updater's current index to drive a progress bar, and exports write XML files or binary
 * zip stores chosen through Handler dialogs.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.core.Store.DbRecord;
import lordano.core.Store.ExportImportObject;
import lordano.core.Store.MeasurementData;
import lordano.core.Store.ObjectStore;
import lordano.core.Store.StoreFactory;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.parse.DataFileParser;
import lordano.utils.parse.FileReaderUtil;
import lordano.utils.parse.FilmstackParser;
import lordano.utils.parse.MaterialFileReader;

public class LibraryDialog extends JDialog
{
  /**
   * log4j category that records the exception behind each error popup, since those popups tell the
   * user to check the log file for details.
   */
  private static Category log = 
        Category.getInstance("lordano.ui.dialog.LibraryDialog");
  
  /**
   * Data type choices offered on import; their order matters because importSelectedRecords maps
   * the chosen index 0..3 to the DB types Material, Filmstack, Measurement_recipe and Measurement.
   */
  private static final String[] typeNames = { "Materials", "Filmstacks", 
                                "Recipes", "Measurements" };
  
  /**
   * One listener shared by the side panel and the source panel's buttons; it dispatches on the
   * action command.
   */
  ClickAction m_action;
  /**
   * Progress bar created by UpdateMonitor.buildDialog and moved by its polling loop; it stays null
   * until the first import of more than five records.
   */
  JProgressBar m_progress;
  RecordIdPanel m_idPanel;
  SidePanelMain m_sidePanel;
  SourcePanel m_sourcePanel;
  /**
   * Monitor of a running import, created only when more than five records are imported; Updater
   * writes its current index after each record and clears its running flag when done.
   */
  UpdateMonitor m_monitor;
  
  /**
   * Source chosen by the last Find action: a directory, a zip archive or a .db file; Updater
   * derives every path it reads from this value.
   */
  private File m_lastSourceFile;
  /**
   * Non-validating SAX builder, created lazily and reused to parse measurement info, stored recipe
   * XML and recipe files being imported.
   */
  private SAXBuilder m_builder;
  /**
   * Kind of the current source: 0 directory of text files, 1 zip of text files, 2 binary zip
   * repository, 3 database. Updater.run picks its import path from it and importSelectedRecords
   * limits the type choices when it is 2.
   */
  private int m_lastSourceType;
  /**
   * Export format choices; askExportFormat returns an index into this array, so 0 means XML file
   * and 1 the binary store.
   */
  private static final String[] formatNames = { "XML file", "Binary file"};
  

  public LibraryDialog(Frame owner)
  {
    // Passing true makes the dialog modal, so the owner frame is blocked while it is shown.
    super(owner, true);
    buildLayout();
  }
  
  private void buildLayout()
  {
    // The listener must exist before the panels are built, because SidePanelMain and SourcePanel
    // both attach it while being constructed.
    m_action = new ClickAction();
    
    // The side panel fills column 0 over three rows, the source panel takes rows 0-1 of column 1
    // and the record id panel row 2. One constraints object is reused, so fields set for an
    // earlier component, such as weighty, carry over to later ones unless reset.
    GridBagLayout gbag = new GridBagLayout();
    getContentPane().setLayout(gbag);
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1,
      0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 5, 5, 5), 0, 0);
    
    gbc.gridheight = 3;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.weighty = 1.0;
    m_sidePanel = new SidePanelMain(m_action , 2);
    gbag.setConstraints(m_sidePanel, gbc);
    getContentPane().add(m_sidePanel);
    // Each record_selected event from the side panel reloads the id panel with the chosen record's
    // details.
    m_sidePanel.addPropertyChangeListener(
           "record_selected", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent pce)
      {
        showSelectedRecord();
      }
    }); 
    
    gbc.gridx = 1;
    gbc.gridheight = 2;
    gbc.fill = GridBagConstraints.BOTH;
    m_sourcePanel = new SourcePanel();
    gbag.setConstraints(m_sourcePanel, gbc);
    getContentPane().add(m_sourcePanel);
    
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.BOTH;
    m_idPanel = new RecordIdPanel();
    gbag.setConstraints(m_idPanel, gbc);
    getContentPane().add(m_idPanel);
    
    setTitle("Library Dialog");
    pack();
  }
  
  public void setVisible(boolean flag)
  {
     if( flag )
     {
       // Centering is done before super.setVisible so the dialog first appears in its final
       // position; hiding skips it.
       UtilsLeo.centerDialog(this);
     }
     super.setVisible(flag);
   }
   
  /**
   * Looks up the side panel's latest record in the database under its current list type and shows
   * it in m_idPanel; nothing changes when the type is null or the record is not found.
   */
  private void  showSelectedRecord()
  {
      String id = m_sidePanel.getLatestRecord();
      String type = m_sidePanel.getListType();
      if( type != null )
      {
       DbRecord record = DbManager.instance().getRecord(type, id);
       if( record != null )
         m_idPanel.setRecord(record);
       }
   }
   
   
   /**
    * Asks for a directory or a file; when a file is picked, its containing directory becomes the
    * source and every file in it is listed for import.
    */
   private void chooseDirectorySource()
   {
     String greetDirectory      = System.getProperty("user.dir");
     String title               = "Search Import files directory";
     File b_dirFile = Handler.instance().getFile(greetDirectory,
      title, null);
     
     String fileName = null;
     if( b_dirFile != null )
     {
      String b_fullName   = b_dirFile.getPath();
      
      String dirName      = null;
      
      if( b_dirFile.isDirectory() )
      {
      	dirName  = b_fullName;          
      }
      else
      {
      	// Cuts the file name off the end of the full path: /data/in/a.txt with name a.txt gives
      	// /data/in/, the parent directory with its trailing separator.
      	dirName = b_fullName.substring(0,
          b_fullName.lastIndexOf(b_dirFile.getName()));          
      }
      
      if( dirName != null )
      {
      	// load data                                     
      	m_lastSourceType = 0;
      	// Kind 0 tells Updater to read each checked name as a file inside this directory.
      	m_lastSourceFile = new File(dirName);            
      	m_sourcePanel.tf_location.setText(dirName);
      	// Passing "*" disables the suffix filter, so every name in the directory is listed.
      	listDirectoryFiles(m_lastSourceFile, "*");
      		
      }
    }
  }
   
   /**
    * Picks a zip of text files; each entry name becomes an import candidate, and importFromFiles
    * later opens the same archive to read the checked entries.
    */
   private void chooseZipSource()
   {
     String greetDirectory      = System.getProperty("user.dir");
     String title               = "Search Import Text Archive";
     File b_zipFile = Handler.instance().getFile(greetDirectory,
      title, "zip");
      if( b_zipFile != null )
      {
        m_lastSourceType = 1;
        m_lastSourceFile = b_zipFile;
      	loadZipEntries(b_zipFile);    
      }    
   }

   /**
    * A binary repository is listed the same way as a text zip, but kind 2 makes Updater read the
    * checked entries through StoreFactory and limits the data types to materials and filmstacks.
    */
   private void chooseBinaryArchive()
   {
     String greetDirectory      = System.getProperty("user.dir");
     String title               = "Search Import Text Archive";
     File archiveFile = Handler.instance().getFile(greetDirectory,
      title, "zip");
      if( archiveFile != null )
      {
        m_lastSourceType = 2;
        m_lastSourceFile = archiveFile;
      	loadZipEntries(archiveFile);    
      }    
   }
   
   
   /**
    * Accepts a database file only after three checks, each ending with a warning and no change of
    * source on failure: the name ends with .db, an index file with the same base name and .idx
    * exists beside it, and DbManager is not using that database itself. The store is opened only
    * to list its keys and is closed again; importFromDatabase reopens it.
    */
   private void chooseDatabaseSource()
   {
     String greetDirectory      = System.getProperty("user.dir");
     String title               = "Search Import Text Archive";
     File dbFile = Handler.instance().getFile(greetDirectory,
      title, "db");
      if( dbFile != null )
      {
        String dbName = dbFile.getPath();
        if( ! dbName.endsWith(".db") )
        {
          String[] text = new String[3];
          text[0] = "Valid Database file has to have '.db' extension";
          text[1] = "If you are sure that it is a Db file"+
             " - please edit the file name";
          text[2] = "And try again";
          
          Handler.instance().popMessage(text, "NOt valid file extension",
               "warning");
          return;      
        }
        // The index path is the database path with its last extension replaced, e.g. /lib/old.db
        // becomes /lib/old.idx.
        String indexName = dbName.substring(0, dbName.lastIndexOf("."))
                               + ".idx";
        File idx_file = new File(indexName);
        if( ! idx_file.exists() )
        {
          String[] text = new String[6];
          text[0] = "Cannot find database index file:";
          text[1] = dbName;
          text[2] = "Index file should have the same name as database";
          text[3] = "And extension idx. It should be located in the same";
          text[4] = "Directory as the database";
          text[5] = "Please correct the problem and try again";
          
          Handler.instance().popMessage(text, "Cannot fine index file",
           "warning");
          return;      
        }
        
        boolean active_db = DbManager.instance().isDatabaseUsed(dbName);
        if( active_db )
          {
            String[] text = new String[3];
            text[0] = "Selected database is currently being used as an application's DB";
            text[1] = "It cannot be used as a source";
            text[2] = "Please try again and select another source";
          
            Handler.instance().popMessage(text, "Sharing conflict",
                     "warning");
            return;  
          }
        
        
        try
        {
          // The source file and kind are recorded only after the keys were read, so a store that
          // fails to open leaves the previous source in place.
          ObjectStore source = new ObjectStore(dbName, false, indexName);
          ((LordanoListModel)m_sourcePanel.importList.getModel()).clear();
          ((LordanoListModel)m_sourcePanel.importList.getModel())
              .addLabelArray(source.keys());
          m_sourcePanel.btn_add.setEnabled(true);
          m_lastSourceFile = dbFile;
          m_lastSourceType = 3;
          source.close();
        }
        catch(IOException ex)
        {
          log.error("Problem opening database of database index", ex);
          
           String[] text = new String[3];
           text[0] = "There was a problem opening selected database";
           text[1] = "Or database index - most likely one of the files ";
           text[2] = "Is invalid - you will not be able use  them as a source";
          
          Handler.instance().popMessage(text, "Source problem",
                 "warning");
          return;
        }
          
      }
      else
      {
           String[] text = new String[2];
           text[0] = "No source file was selected";
           text[1] = "Opearation is aborted";
          
          Handler.instance().popMessage(text, "No file selected",
                 "warning");
      }
   }
   
   /**
    * Collects the name of every entry, directory entries included, and replaces the import list
    * with them. An archive with no entries leaves the list and the Add button as they were; zip
    * and I/O failures are logged and shown in an error popup.
    */
   private void loadZipEntries(File zipFile)
   {
     try
     {
     	ZipFile medFile            = new ZipFile(zipFile);
       Enumeration z_entries      = medFile.entries();
       
       ArrayList entries          = new ArrayList();
       while(z_entries.hasMoreElements())
       {
           entries.add( ( (ZipEntry) z_entries.nextElement() ).getName());
       }
       
      if( ! entries.isEmpty() )
      {
      	((LordanoListModel)m_sourcePanel.importList.getModel()).clear();
        ((LordanoListModel)m_sourcePanel.importList.getModel()).
                         addLabelList(entries);
        m_sourcePanel.btn_add.setEnabled(true);
      }
        
      medFile.close();
    }
    catch( ZipException ze )
    {
    	log.error("Problem opening zip file", ze);
           
          String[] text = new String[3];
           text[0] = "Problem opening selected ZIP file";
           text[1] = "This file can either invalid or used by another process";
           text[2] = "Please check log file for details";
          
          Handler.instance().popMessage(text, 
                      "Problem opening ZIP file", "error");
    }
    catch( IOException ioe )
    {
      log.error("Problem accessing zip file", ioe);
           
          String[] text = new String[3];
           text[0] = "Problem accessing selected ZIP file";
           text[1] = "This file can either invalid or used by another process";
           text[2] = "Please check log file for details";
          
          Handler.instance().popMessage(text, "Problem accesing ZIP file",
                      "error");
    }            
   }
   
       
  /**
   * Fills the import list with the names in the directory that pass the type filter. A null, "*"
   * or "*.*" type accepts every name; any other value is a plain suffix test, so ".txt" keeps
   * a.txt while "*.txt" keeps only names ending in that literal text. Throws
   * IllegalArgumentException when the path is not a directory.
   */
  private void listDirectoryFiles(File directory, String type)
  {
    String exten               = "";	                        
    if( ! directory.isDirectory() )                       
    {
      throw new IllegalArgumentException(
               "FileLister: No such directory");                    
    }

    String[] names             = directory.list( new FilenameFilter() 
    {
      public boolean accept(File dir, String name)
      {
        if( ( type == null ) || (type.equals("*.*") ) || (type.equals("*")))
        { return true;  }
        if( name.endsWith( type ) )
        { return true; }

         return false;
       }
    }

	);                                                    
                                                          
    ((LordanoListModel)m_sourcePanel.importList.getModel()).clear();
    ((LordanoListModel)m_sourcePanel.importList.getModel()).addLabelArray(names);
    // The Add button is enabled even when the directory is empty, since the list is replaced
    // unconditionally here.
    m_sourcePanel.btn_add.setEnabled(true);
  }

   
   
  /****
    Show dialog to select import source; depending
    on selection prompt files location directory, 
    zip archive or database; read the content list and 
    populate importList with it; enable add button
  ****/

  private void chooseImportType()
  {
    // The chosen label, not an index, selects the branch, so the four option texts must stay
    // distinct; a null answer from a cancelled dialog does nothing.
    String[] text = new String[3];
    text[0] = "Please select the type of the data";
    text[1] = "You would like to import";
    
    String[] options = new String[4];
    options[0] = "Text Files (Directory)";
    options[1] = "Text Files (Zip archive)";
    options[2] = "Binary repository (zip file)";
    options[3] = "Database (db file)";
    
    String answer = Handler.instance().popInputSelectDialog(text,
        "Import type selection", options, options[0]);
        
    if( answer == null )
      return;
            
    if( answer.equals(options[0]) )
    {
    	chooseDirectorySource();
    }
    else if( answer.equals(options[1]) )
    {
    	chooseZipSource();
    }
    else if( answer.equals(options[2]) )
    {
    	chooseBinaryArchive();
    }
    else if( answer.equals(options[3]) )
    {
    	chooseDatabaseSource();
    }
            
  }
  
  
  
  /**
   * Imports the check-marked labels of the list model, not the JList selection. After the user
   * picks a data type, the work runs on a new Updater thread, so this method returns without
   * waiting for the import to finish.
   */
  private void importSelectedRecords()
  { 
    LordanoListModel imp_model = 
          (LordanoListModel)m_sourcePanel.importList.getModel();
    String dataType = null;  
    if( ( imp_model.isEmpty() ) || 
    				(imp_model.getSelectedIndices() == null)  )
    {
       String[] text = new String[2];
       text[0] = "Please select records you would like to add";
       text[1] = "And try again";
       
        Handler.instance().popMessage(text, "No records selected",
                        "warning");
    }
    else // there is selection
    {
       String[] text = new String[2];
       text[0] = "Please select the type of the data";
       text[1] = "You would selected to import";

       String[] options = null;
       // A binary repository holds only materials or filmstacks, so only the first two types are
       // offered; their indices 0 and 1 still map to Material and Filmstack below.
       if( m_lastSourceType == 2 )
       {
       	options = new String[2];
       	options[0] = "Materials";
        options[1] = "Filmstacks";
       }
       else
       {
        options = new String[typeNames.length];                      
        System.arraycopy(typeNames, 0, options,     0, typeNames.length); 
       	}
       // The returned index maps to the DB type name: 0 Material, 1 Filmstack, 2
       // Measurement_recipe, 3 Measurement; -1 means the dialog was closed and aborts the import.
       int type_selection = Handler.instance().popOptionDialog(text,
                              "Selection of data type", 
                              "info", options, options[0] );
       
       String[] records = imp_model.getSelectedRecords();
       if( type_selection == 0 )
       {
       	dataType = "Material";
       }
       else if( type_selection == 1 )
       {
       	dataType = "Filmstack";
       }
       else if( type_selection == 2 )
       {
       	dataType = "Measurement_recipe";
       }
       else if( type_selection == 3 )
       {
       	dataType = "Measurement";
       }
       else
       {
       	String[] msg = null;
        if(type_selection != -1) 
        {
            msg = new String[4];
            msg[0] = "There was a problem identifying";
            msg[1] = "The type of the data you have selected";
            msg[2] = "Selected type is: "+typeNames[type_selection];
            msg[3] =  "Import operation is aborted";
         }
         else
         {
            msg = new String[2];
            msg[0] = "No Data type is selected";
            msg[1] = "Import operation is aborted";
         }       
        
        Handler.instance().popMessage(msg, "Data type problem", 
                               "warning");
                                         
          return;
       }
       // Progress is shown only for more than five records; for six records the monitor's bar runs
       // from 0 to 6 and follows the index Updater writes after each record.
       if( records.length > 5 ) // create
       {  // and run updater monitor
       	m_monitor = new UpdateMonitor(records);
        Thread thread = new Thread(m_monitor);
        thread.setName("Update monitor");
        thread.start();    
       }
       
       // The Updater reads m_lastSourceType and m_lastSourceFile when it runs, so they describe
       // the source that was listed when Add was pressed.
       Updater updater = new Updater(dataType, records);
       Thread updRunner = new Thread(updater);
       updRunner.setName("DataBase import updater");
      
       updRunner.start();
       
         
      }    
  }
  
  
  /**
   * Standalone entry point: configures logging, look and feel, registration and the Admin_hw user
   * profile before opening the dialog over the frame from UtilsLeo.
   */
  public static void main(String[] args)
  {
  	  // init
 Handler.instance().configureLog();
 Handler.instance().setLookFeel();
 Handler.instance().setRegisted(true);
 ConfigurationManager.instance().loadUserProfile("Admin_hw");

   LibraryDialog libdial = new LibraryDialog(UtilsLeo.getFrame());
   libdial.setVisible(true);
  }
  
  /**
   * Builds an XML document for the side panel's latest measurement: a comment, then a
   * Data_Spectrum root with one measurement element per entry of the data list, followed by the
   * root of the stored info XML. Parsing or writing failures are logged and reported; nothing
   * happens when the measurement is not found.
   */
  private void exportMeasurement()
  {
    String id = m_sidePanel.getLatestRecord();
    MeasurementData measData = (MeasurementData)DbManager.instance().
       getItem("Measurement", id); 
    if( measData != null )
    {
      List data = measData.getData();
      Document doc = new Document();
      Element rootElement = new Element("Data_Spectrum");
      doc.addContent(new Comment
              ("This is XML document contains measured data information"));
      doc.setRootElement(rootElement);
      Iterator it = data.iterator();
      while(it.hasNext())
      {
        // Each element of the measurement list is an array of spectra, and each spectrum exports
        // itself as one child element of the measurement element.
        ElliSpectrum[] spectra = (ElliSpectrum[])it.next();
        Element surveyElement = new Element("measurement");
        for(int i=0; i< spectra.length; i++)
        {
          Element specElem = spectra[i].exportXML();
          surveyElement.addContent(specElem);
        }
        
        rootElement.addContent(surveyElement);
      }
      
      // add the info element
      String info = measData.getInfo();
      if( m_builder == null )
      		 m_builder = new SAXBuilder(false);
      try
      {
      	 // detachRootElement removes the info root from its parsed document, which JDOM requires
      	 // before the element can be added under another parent.
      	 Element infoElem = m_builder.build( new StringReader(info)).
               detachRootElement();
         rootElement.addContent(infoElem); 
         String fileName = "measurement.xml";      
         
         // Suggests measurement.xml; a null file means the user cancelled, and then nothing is
         // written or reported.
         File targetFile = Handler.instance().saveFile(null, 
                                     "Select Location to Save", fileName);
         if( targetFile != null )
         {                            
           XMLOutputter outputter = new XMLOutputter();
          outputter.setNewlines(true);
          outputter.setIndent(true);
          FileWriter writer = new FileWriter(targetFile);
          // Closing in finally releases the file even when output fails; the exception still
          // reaches the catch below and is reported.
          try
          {
            outputter.output(doc, writer);
          }
          finally
          {
            writer.close();
          }
        
            String[] text = new String[3];
            text[0] = "Measurement data ";
            text[1] = "Was exported and saved successfully in";
            text[2] = targetFile.getPath();
          
            Handler.instance().popMessage(text, "Measurement Exported",
                        "info");
        }
                   
        
       }
       catch(Exception ex)
       {
       	 log.error("Problem exporting measurement", ex);
           
          String[] text = new String[2];
          text[0] = "There was a problem exporting selected measurement";
          text[1] = "Please check the log file for details";
            
         Handler.instance().popMessage(text, "Problem exporting measurement",
             "warning"); 
       }
    }
  }
 
       
  /**
   * Wraps the material's XML under a TFC_Material_Export root and saves it to a file the user
   * picks, suggested as <name>_material.xml. Returns true only when a file was written; cancelling
   * the save dialog returns false, and I/O errors propagate to exportMaterial.
   */
  private boolean writeMaterialXml(Material mat, String name)
            throws IOException
  {
   Element rootElement = new Element("TFC_Material_Export");
   Document doc = new Document();
   doc.setRootElement(rootElement);
   Element data = mat.exportXML();
   rootElement.addContent(data);
   String fileName = name+"_material.xml";      
         
   File targetFile = Handler.instance().saveFile(null,
                                     "Select Location to Save", fileName);
   boolean saved = false;
   
   if( targetFile != null )
   {                            
     XMLOutputter outputter = new XMLOutputter();
     outputter.setNewlines(true);
     outputter.setIndent(true);
     FileWriter writer = new FileWriter(targetFile);
     try
     {
       outputter.output(doc, writer);
     }
     finally
     {
       writer.close();
     }
        
            String[] text = new String[3];
            text[0] = "Material: "+name;
            text[1] = "Was exported and saved successfully in";
            text[2] = targetFile.getPath();
          
            // On success exportMaterial then shows its own success message as well.
            Handler.instance().popMessage(text, "Material Exported",
                        "info");
            saved = true;
   }
    
   return saved;                   
  }
  
  /**
   * Saves the material into a binary zip store named by the user, store kind 0 being the one used
   * for materials. The store is created first when StoreFactory reports it unavailable, and a
   * saveToStore result of 0 counts as success.
   */
  private boolean saveMaterialToStore(Material mat)
  {
    boolean result = false;
   
    String[] text = new String[3]; 
    text[0] = "Please select the name of the export repository(zip file)";
    text[1] = "If the zip file already exist - you will be able to select it";
    text[2] = "And add a new record" ;
    
    String name = Handler.instance().popInputDialog(text, "exportMat.zip");
    
   if( ! StoreFactory.isStoreAvailable(0, name) )
   {
     StoreFactory.createStore(0, name);
   }
   
   if( StoreFactory.saveToStore(0, mat, 
                mat.getName(), mat.getComment()) == 0 )
         result = true;  
   
   return result; 
  }
  
  
  /**
   * Returns the chosen index into formatNames; callers treat 0 as XML and every other value,
   * including a closed dialog, as the binary store.
   */
  private int askExportFormat(String type)
  {
   String[] text = new String[3];
    text[0] = "Please select export type for selected "+type;
    text[1] = "Binary type is preferrable if you select several items";
    text[2] = "TFCompanion supports import of the both export types";
  
    return Handler.instance().popOptionDialog(text, 
                   "Export options", "info",
                                  formatNames, formatNames[0] );  
  }
  
  
       
  /**
   * Exports the side panel's latest material in the format the user picks. An exception from
   * either path is logged, reported and ends the method; otherwise a false result, including a
   * cancelled save, is reported as a problem.
   */
  private void exportMaterial()
  {
    
    String name = m_sidePanel.getLatestRecord();
    Material mat = (Material)DbManager.instance().getItem("Material", 
            name);
     boolean saved = false;       
    if( mat != null )
    {
     
      try
      {  
        int answer = askExportFormat("material");
        if( answer == 0 )
         {
           saved = writeMaterialXml(mat, name);
         }
        else
        {
           saved = saveMaterialToStore(mat);                               
        }
      }
      catch(Exception ex)
      {
        log.error("Problem exporting and saving material", ex);
           
          String[] text = new String[2];
          text[0] = "There was a problem exporting selected material";
          text[1] = "Please check the log file for details";
            
         Handler.instance().popMessage(text, "Problem exporting material",
             "warning"); 
         
        return;                            
      }
      
      if( saved )
       {
        String[] text = new String[2];
        text[0] = "Material: "+mat.getName();
        text[1] = "Is exported successfully";
              
         Handler.instance().popMessage(text, "Material Exported",
                        "info");
       } 
       else   
      {
        String[] text = new String[2];
        text[0] = "There was a problem exporting selected material";
        text[1] = "Please check the log file for details";
            
        Handler.instance().popMessage(text, "Problem exporting material",
             "warning"); 
       }
             
    } 
    
    
  }
  
  
  // Filmstack ================================================
  
  private boolean writeFilmstackFile(FilmStack filmstack )
  {
    // ExportImportObject serializes the filmstack to XML under the Filmstack type and writes it
    // out, given the filmstack name; a null XML string means nothing is written and false is
    // returned.
    ExportImportObject exporter = new ExportImportObject();
    String xml = exporter.exportXMLObject("Filmstack", filmstack);
    boolean saved = false;
    if( xml != null )                             
    {
    	saved = exporter.exportToFile(xml, filmstack.getName());
    }
    
    return saved; 
  }
  
  /**
   * Same steps as saveMaterialToStore but with store kind 1, the kind importFromArchive also uses
   * when it reads filmstacks back.
   */
  private boolean saveFilmstackToStore(FilmStack flm)
  {
   boolean result = false;
   String[] text = new String[3]; 
    text[0] = "Please select the name of the export repository(zip file)";
    text[1] = "If the zip file already exist - you will be able to select it";
    text[2] = "And add a new record" ;
    
    String name = Handler.instance().popInputDialog(text, "exportFlm.zip");
    
   if( ! StoreFactory.isStoreAvailable(1, name) )
   {
     StoreFactory.createStore(1, name);
   }
   
   if( StoreFactory.saveToStore(1, flm, 
                flm.getName(), flm.getComment()) == 0 )
         result = true;  
   
   return result; 
  }
  
  
  
    
  /**
   * Mirrors exportMaterial for filmstacks: format 0 writes an XML file, any other answer saves to
   * a binary store, and exceptions end in a logged warning.
   */
  private void  exportFilmstack()
  {
     int answer = -1;
     boolean saved = false;
    String name = m_sidePanel.getLatestRecord();
    FilmStack flm = (FilmStack)DbManager.instance().getItem("Filmstack", name);
    if( flm != null )
    {
      try
      {
        answer = askExportFormat(" filmstack ");
        if( answer == 0 )
        { // exporting in xml file
          saved = writeFilmstackFile(flm);
        }
        else
        {  // writing to the store
           saved = saveFilmstackToStore(flm);
                           
        }
      }
      catch(Exception ex)
      { 
        log.error("Problem exporting and saving filmstack", ex);
           
          String[] text = new String[2];
          text[0] = "There was a problem exporting selected filmstack";
          text[1] = "Please check the log file for details";
            
         Handler.instance().popMessage(text, "Problem exporting filmstack",
             "warning"); 
    
         return;                           
      }
      
      if( saved )
       {
        String[] text = new String[2];
        text[0] = "Filmstack: "+flm.getName();
        text[1] = "Is exported successfully";
              
         Handler.instance().popMessage(text, "Filmstack Exported",
                        "info");
       } 
       else   
      {
        String[] text = new String[2];
        text[0] = "There was a problem exporting selected filmstack";
        text[1] = "Please check the log file for details";
            
        Handler.instance().popMessage(text, "Problem exporting filmstack",
             "warning"); 
       }
             
      
      
    }    
  }
  
    
  /**
   * Recipes are kept in the database as XML strings, so the stored text is parsed and written back
   * out indented, to a file suggested as <name>_recipe.xml. A missing recipe or malformed XML ends
   * in the catch, which logs and reports it.
   */
  private void exportRecipe()
  {
    String name = m_sidePanel.getLatestRecord();
    String xml = (String)DbManager.instance().getItem("Measurement_recipe", 
            name);
   if( m_builder == null )
    m_builder = new SAXBuilder(false);
   try
   {    
   	 Document doc = m_builder.build(new StringReader(xml));
   
     String fileName = name+"_recipe.xml";      
     File targetFile = Handler.instance().saveFile(null, 
                                     "Select Location to Save", fileName);
         if( targetFile != null )
     {                            
       XMLOutputter outputter = new XMLOutputter();
       outputter.setNewlines(true);
       outputter.setIndent(true);
       FileWriter writer = new FileWriter(targetFile);
       outputter.output(doc, writer);
       writer.close();
        
            String[] text = new String[3];
            text[0] = "Recipe: "+name;
            text[1] = "Was exported and saved successfully in";
            text[2] = targetFile.getPath();
          
            Handler.instance().popMessage(text, "Recipe Exported",
                        "info");
     }
    }
    catch(Exception ex)
    {
      log.error("Problem exporting and saving recipe", ex);
           
          String[] text = new String[2];
          text[0] = "There was a problem exporting selected recipe";
          text[1] = "Please check the log file for details";
            
         Handler.instance().popMessage(text, "Problem exporting recipe",
             "warning"); 
       return;                            
    }                        
    
  }
   
  
  /** class Updater: 
    1) determine type of the source: directory, zip file, archive or data base;
    2) determine type of the data to import items and call proper reader;
    3) populate DB 
    4) if there were no errors report success; 
    if there were some errors report them and let the user commit or roll back
  ***/
  
  class Updater implements Runnable
  {
  	/**
  	 * Labels checked in the import list; for file sources they are file or entry names, for stores
  	 * they are record keys.
  	 */
  	String[] records;
    String dataType;
    /**
     * Set when the user answers OverwriteAll; from then on duplicates in this run are overwritten
     * without asking. Each import creates a new Updater, so the choice does not carry into the
     * next import.
     */
    boolean overwriteAll = false;
    
    Updater(String dataType, String[] record_names)
    { 
      records     = record_names;
      this.dataType  = dataType;   
    }
    
    /**
     * Chooses the import path from the source kind; a kind outside 0-3 imports nothing. The
     * monitor, if any, is told to stop only after the import method returns, so its dialog stays
     * up through the final commit prompts.
     */
    public void run()
    {
    	
      if( (m_lastSourceType == 0) || 
           (m_lastSourceType == 1) )
      {
  	      importFromFiles();
       }
        else if( m_lastSourceType == 2 )
        {
          importFromArchive();
        }
        else if( m_lastSourceType == 3 )
        {
        	importFromDatabase();
        }
      
      if( m_monitor != null )
      {
        m_monitor.running = false;
      }
    }
    
    /**
     * Commits or rolls back this run's DB type: no failures commits, and a non-zero commit result
     * triggers a rollback; every record failing rolls back; a partial failure lists the failed
     * names and commits only when the user picks Commit, Cancel being the default. Skipped
     * duplicates never reach bad_records, so a run where every record was skipped still commits.
     */
    private void reportImportResult( ArrayList bad_records, int total_records)
    {     
    	int error = 0;
      String action = null;
    	if( bad_records.isEmpty() )
      { // no errors pop up message
      	// popup message 
        if( ( error = DbManager.instance().commit(dataType) ) == 0 )
        {
        	String[] text = new String[2];
          text[0] = "All selected records were copied";
          text[1] = "And saved successfully to the Database";
          
         Handler.instance().popMessage(text, "Successfully saved",
               "info"); 
        }
        else
        {
        	String[] text = new String[3];
          text[0] = "There was a problem saving data to the DB";
          text[1] = "Some or all records may not be saved";
          text[2] = "Please check the log file";
          
          Handler.instance().popMessage(text, "Problem saving to DB",
                "info"); 
          
          DbManager.instance().rollback(dataType);
        }
      }
      else
      { // there were errors
        int sz = bad_records.size();
        // Every record failing means nothing usable was saved, so the run is rolled back without
        // asking the user.
        if( sz  == total_records ) // popup error message
        {
            	String[] text = new String[3];
            	text[0] = "There was a problem reading and saving all of"+
                  " the selected items";
          	text[1] = "Please check that the format was consistent"+
               " with the type of the file:";
         	  text[2] = "Fatal error - import operation is aborted"; 
          
        	 Handler.instance().popMessage(text, "Problem importing",
                 "error"); 
           DbManager.instance().rollback(dataType);
          
          return;
        }
        else // there are some good records ask user how to proceed
        {
        	// Two header lines, one line per failed name and a closing question; with 2 failures
        	// the array holds 5 lines, names at indices 2-3 and the question at 4.
        	String[] text = new String[3+sz];
        	text[0] = "There was a problem reading or saving following items";
          text[1] = "Please check that the format was consistent"+
               " with the type of the file:";
          
          for(int i=0; i<sz; i++)
          {
             text[2+i] = ((String)bad_records.get(i))+",";
          }
          
         text[2+sz] = "Would like to commit data that was imported successfully?";
              
          String[] options = new String[2];
          options[0] = "Commit"; options[1] = "Cancel";
        
          int selection = Handler.instance().popOptionDialog(text,
                        "Partial Import", "warning",
                               options, options[1]);
          
          // Any answer other than Commit, including closing the dialog, rolls back.
          if( selection == 0 ) // commit
          { 
             DbManager.instance().commit(dataType);
          }        
          else
          { 
              DbManager.instance().rollback(dataType);
          }
        }
      }
    }
    
    /**
     * Reopens the source database with its derived index and copies each checked record's stored
     * object and comment into DbManager under the chosen type. A record with a null object keeps
     * op_res at -2 and is counted as failed. Any exception rolls back everything saved so far, and
     * the source is closed in finally.
     */
    private void importFromDatabase()
    {
    	int num_records = records.length;
    	String databaseName = m_lastSourceFile.getPath();
      String idxName = databaseName.substring(0, 
             databaseName.lastIndexOf(".")) + ".idx";
             
    	ObjectStore source = null;
      int op_res = -2;
    	ArrayList bad_records = new ArrayList();
      DbRecord record = null;
    	try
    	{
    	  source = 
             new ObjectStore(databaseName, false, idxName);
       for(int i=0; i<num_records; i++)
       {	
         // Reset for each record so a record whose object is null is not taken as success carried
         // over from the previous record.
         op_res = -2;
         
         // Overwrite proceeds for this record, OverwriteAll also sets overwriteAll, Skip moves to
         // the next record; any other answer, such as a closed dialog, falls through and
         // overwrites.
         if( (! overwriteAll) && DbManager.instance().
                containsItem(dataType, records[i]) )
          {
             String[] text = new String[3];
             text[0] = "Record: "+records[i];
             text[1] = " is already found in the Database";
             text[2] = "Would you like to Ovewrite it or Skip?";
             
             String[] options = new String[3];
             options[0] = "Overwrite"; options[1] = "OverwriteAll";
             options[2] = "Skip";
             
             int selection = Handler.instance().popOptionDialog(text,
                        "Duplicate record", "warning",
                               options, options[2]);
             
             if( selection == 1 )
             { // overwrite all
             	  overwriteAll = true;
             }
             else if( selection == 2 )
             { // skip it
             	   continue;
             }
             // else continue and overwrite it
          } 
          
          record = source.getDbRecord(records[i]);
          Object obj = record.m_object;  
       	  if( obj !=  null )
          {
          	op_res = DbManager.instance().
               saveItem(dataType, records[i], obj,
                    record.m_comment);
          }
          
          if( op_res != 0 )
          {
          	  bad_records.add(records[i]);
          }
          // Progress is written after a record is handled; skipped records do not update it.
          if( m_monitor != null )
       	  { // notify monitor	
       	    m_monitor.currentIndex = i;
       	 	}
       }
    	    
       // report result: popup report or popup error message 
       // and roll back
      reportImportResult(bad_records, num_records);             
    }
    catch(Exception e_general)
    {
    	log.error("Problem reading and importing the data", e_general);

      String[] text = new String[3];
      text[0] = "There was a fatal problem reading the data";
      text[1] = "Import is aborted";
      text[2] = "The source DB maybe corrupted - please check log file";
      // Rollback runs before the popup, so records saved before the failure are discarded.
      DbManager.instance().rollback(dataType);
          
      Handler.instance().popMessage(text, "Fatal problem",
                 "error");

      return;             
    }
    finally
    {
    	if( source != null )
      {                       
       	  source.close();  
      }    
    }                    
    }
    
    /**
     * Reads materials with store kind 0 or filmstacks with store kind 1 from the binary zip
     * through StoreFactory. The store is opened once, on the first record that is not skipped; if
     * it cannot be opened the method warns and returns without committing or rolling back. Other
     * data types leave op_res at -2, so each such record counts as failed.
     */
    private void importFromArchive()
    {
    	int num_records = records.length;
    	String archiveName = m_lastSourceFile.getPath(); 
      int op_res = -2;
    	ArrayList bad_records = new ArrayList();
      boolean storeOpened = false;
      Object item  = null;
    	try
    	{
       for(int i=0; i<num_records; i++)
       {	
         op_res = -2;
         
         if( (! overwriteAll) && DbManager.instance().
                containsItem(dataType, records[i]) )
          {
             String[] text = new String[2];
             text[0] = "Record: "+records[i]+" is already found in the Database";
          
             text[1] = "Would like to Ovewrite it or Skip?";
             
             String[] options = new String[3];
             options[0] = "Overwrite"; options[1] = "OverwriteAll";
             options[2] = "Skip";
             
             int selection = Handler.instance().popOptionDialog(text,
                        "Duplicate record", "warning",
                               options, options[2]);
             
             if( selection == 1 )
             { // overwrite all
             	  overwriteAll = true;
             }
             else if( selection == 2 )
             { // skip it
             	   continue;
             }
             // else continue and overwrite it
          } 
          
          item = null;
          if( dataType.equals("Material") )
          {
            if( ! storeOpened )
            { // must open it           
              // storeOpened makes this open happen only once per run, however many records follow.
              if( ! StoreFactory.openStore(0, archiveName) )         
              {
                String[] text = new String[4];
                text[0] = "Cannot open specified archive: ";
                text[1] = archiveName;
                text[2] = "Please check that archive is present and of specified type";
                text[3] = "Import operation is aborted";
          
                Handler.instance().popMessage(text, "Problem opening archive file",
                 "warning");
                 
                return;                                                     
              }
              storeOpened = true;
            }  
        	  // A null item means the key was not found in the store; op_res stays -2 and the
        	  // record is listed as failed.
        	  item = StoreFactory.getItem(0, records[i]);
            if( item !=  null )
       	    {
          	 op_res = DbManager.instance().
               saveItem(dataType, records[i], (Material)item, ((Material)item).getComment());
            }
          } // if material
            
          else if( dataType.equals("Filmstack") )
          { 
            if( ! storeOpened )
            { // must open it           
              if( ! StoreFactory.openStore(1, archiveName) )         
              {
                String[] text = new String[4];
                text[0] = "Cannot open specified archive: ";
                text[1] = archiveName;
                text[2] = "Please check that archive is present and of specified type";
                text[3] = "Import operation is aborted";
          
                Handler.instance().popMessage(text, "Problem opening archive file",
                 "warning");
                 
                return;                                                     
              }
              storeOpened = true;
            } // if not opened     
           item = StoreFactory.getItem(1, records[i]);                        
           if( item !=  null )
       	   {
          	   op_res = DbManager.instance().
             saveItem(dataType, records[i], (FilmStack)item, ((FilmStack)item).getComment());
           }
         } // if filmstack
       
           
          if( op_res != 0 )
          {
          	  bad_records.add(records[i]);
          }
          if( m_monitor != null )
       	  { // notify monitor	
       	    m_monitor.currentIndex = i;
       	 	}
       }
    	    
       // report result: popup report or popup error message 
       // and roll back
      reportImportResult(bad_records, num_records);             
    }
    catch(Exception e_general)
    {
    	log.error("Problem reading and importing the data", e_general);

      String[] text = new String[3];
      text[0] = "There was a fatal problem reading the data";
      text[1] = "Import is aborted";
      text[2] = "Please check that the archive is consistent with the selected type";
      DbManager.instance().rollback(dataType);
          
      Handler.instance().popMessage(text, "Fatal problem",
                 "error");

      return;             
    }
    }
    
    /**
     * Returns 0 when the name is not in the database yet or overwriteAll is set; otherwise the
     * user's answer: 0 Overwrite, 1 OverwriteAll, which also sets overwriteAll, or 2 Skip. Callers
     * skip the record only on 2, so any other dialog result leads to an overwrite.
     */
    private int askOverwrite(String name)
    {
     int selection = 0;
      if( (! overwriteAll) && DbManager.instance().
                containsItem(dataType, name) )
          {
             String[] text = new String[2];
             text[0] = "Record: "+name+" is already found in the Database";
          
             text[1] = "Would like to Ovewrite it or Skip?";
             
             String[] options = new String[3];
             options[0] = "Overwrite"; options[1] = "OverwriteAll";
             options[2] = "Skip";
             
             selection = Handler.instance().popOptionDialog(text,
                        "Duplicate record", "warning",
                               options, options[2]);
          } 
      if( selection == 1 )
      { // overwrite all
        overwriteAll = true;
      }
       return selection;       
    }
    
    /**
     * Parses each checked text file from the directory (kind 0) or zip entry (kind 1) with a
     * reader chosen by data type, created on the first record and reused for the rest, and saves
     * the result. Null or empty parse results and non-zero save codes mark the record as failed;
     * any exception rolls back the whole run. The current stream and the zip file are closed in
     * finally, ignoring close errors.
     */
    private void importFromFiles()
    {
    	int num_records = records.length;
      DataFileParser reader = null;
      String surveyName = m_lastSourceFile.getPath();
    	
      // For a directory the separator is appended so a record name can be concatenated directly:
      // /data/in plus a.txt gives /data/in/a.txt.
      if( m_lastSourceType == 0 )
         surveyName = surveyName + File.separator;
      
    	ArrayList bad_records = new ArrayList();
      ZipFile zipFile = null;
      BufferedReader buffered = null;
    	try
    	{
        // The archive is opened once for all entries and closed in finally.
        if( m_lastSourceType == 1 )
    	     zipFile = new ZipFile(surveyName);
    	    
      for(int i=0; i<num_records; i++)
      {
          // The previous record's stream is closed at the top of each iteration, including after a
          // skip; the last one is closed in finally.
          if( buffered != null )
          {
            buffered.close();
            buffered = null;
          }
          String fullSurveyName = new String(surveyName);
         
          // This duplicate check uses the file or entry name as the key; recipes are checked again
          // below under the name written inside the file.
          int selection = askOverwrite(records[i]);
          
          if(selection == 2)
             continue;
             
            if( m_lastSourceType == 0 )
            {
            	fullSurveyName  = fullSurveyName+records[i]; 
       	       buffered = new LineNumberReader(new FileReader(fullSurveyName));
            }
    	      else
            {
              // For zip entries the name given to the measurement reader has the form
              // archive$entry, e.g. /x/in.zip$run1.txt, while the data itself comes from the open
              // ZipFile.
              fullSurveyName = fullSurveyName +"$"+records[i];
       	      ZipEntry entry        = 
               zipFile.getEntry(records[i]);
        	    
              if( entry != null )
        	    buffered          = 
                 new LineNumberReader(new InputStreamReader(zipFile.
                               getInputStream(entry)));
           }
              
          	if( dataType.equals("Material") )
            {                             
        	   if( reader == null )
           		 reader = new MaterialFileReader();
              
        		// The material is saved under the name parsed from the file, not the file name, so
        		// the duplicate check above may have looked at a different key.
        		Material mat = (Material)reader.readData((LineNumberReader)buffered, 
                                    records[i]);
              if( mat != null )
              { // save it in the DB 
                int op_res = 0;
                if ( (op_res = DbManager.instance().saveItem(dataType,
               	  mat.getName(), mat, mat.getComment())) != 0 )
                {
        	        bad_records.add(records[i]);
               }
              } // if material good  
             else // add it to bad and continue
             {
        		   bad_records.add(records[i]);
             } // bad material item     	
       	  } // if material file type
       
           else if( dataType.equals("Filmstack") )
           { 
           	 if( reader == null )
              	reader = new FilmstackParser();
              
        		FilmStack flm = 
             (FilmStack)reader.readData((LineNumberReader)buffered, records[i]);
           	    
                   
           	 if( flm != null ) // good
        		{ 
              int op_res = 0;
              	if ( (op_res = DbManager.instance().saveItem(dataType,
               	  flm.getName(), flm, flm.getComment())) != 0 )
                {
        	        bad_records.add(records[i]);
               }
              } // if film stack good  
         	   else // add it to bad and continue
         	   {
        	      bad_records.add(records[i]);
         	   } // bad flmstack item     	
       	  } // if filmstack flie type
           else if( dataType.equals("Measurement") )
           { // create measurement object and save it
        	   if( reader == null )
              	  reader = new FileReaderUtil(); 
              
        	  List  measurement = (List)reader.readData((LineNumberReader)buffered, 
                                       fullSurveyName);
              // An empty list counts as a failed record just like a null one.
              if( (measurement != null) &&  ( ! measurement.isEmpty() ) )
          	 {
          	    // The header comes from the first spectrum of the first list element; its comment
          	    // text becomes the database comment and the whole header is stored as the
          	    // measurement's info XML.
          	    Document infoDoc  = buildMeasurementHeader(
                ((ElliSpectrum[])measurement.get(0))[0]);
        
                String comment = infoDoc.getRootElement().
                     getChildTextTrim("comment");
                
                MeasurementData mesObj = new MeasurementData(measurement, new
                          XMLOutputter().outputString(infoDoc));
        	    
                int op_res = 0;
                if ( (op_res = 
              		 DbManager.instance().saveItem(dataType, records[i],
                            mesObj, comment)) != 0 )
                {
        	       bad_records.add(records[i]);
                }
       	    } // if measurement data
              else // nothing read from the file
                bad_records.add(records[i]);
           }  // if Measurement file type
              else if( dataType.equals("Measurement_recipe") )
              {
                 // recipe file is saved in xml format in the DB
                 // as a strng
              if( m_builder == null )
               m_builder = new SAXBuilder(false);
               
      	        // The recipe file is parsed as XML; its name and comment child elements give the
      	        // database key and comment, and the whole document is stored as an XML string.
      	        Document recDoc = m_builder.build(buffered);
                String name = recDoc.getRootElement()
                           .getChildTextTrim("name");
                String comment = recDoc.getRootElement()
                            .getChildTextTrim("comment");
                
                // must check if this exist in DB yet
                
                
                selection = askOverwrite(name);
                // A second duplicate check uses the recipe's own name; Skip here leaves this
                // record without a progress update.
                if (selection == 2) /// skip this one
                   continue;
                
                String xml = new XMLOutputter().outputString(recDoc);
              	int op_res = DbManager.instance().
                      saveItem(dataType, name, xml, comment);
                       
               if( op_res != 0 )
        	        bad_records.add(records[i]);
               
            }// process Measurement recipe file
            
            if( m_monitor != null )
       	    { // notify monitor	
       	      m_monitor.currentIndex = i;
       	   	} 
     } // iterate all records
    	    
    // report result: popup report or popup error message 
    // and roll back
    reportImportResult(bad_records, num_records);   
            
    }//  try
    catch(Exception e_general)
    {
    	log.error("Problem reading and importing the data", e_general);

      String[] text = new String[3];
      text[0] = "There was a fatal problem reading the data";
      text[1] = "Import is aborted";
      text[2] = "Please check that the file format is consistent with the selected type";
      DbManager.instance().rollback(dataType);
          
      Handler.instance().popMessage(text, "Fatal problem",
                 "error");

      return;             
    }
    finally
    {
    	try
      {
    	if( buffered != null )
        buffered.close();
      if( zipFile != null )
        zipFile.close();
      } 
      catch(Exception ec)
      {
      }                          
    }
    
    } // method
    
    
    /**
     * Builds the MeasurementID document stored with an imported measurement: fixed waferid "wafer"
     * and lot "N/A", then date, operator and comment taken from the spectrum's attributes.
     */
    private Document buildMeasurementHeader(ElliSpectrum spec)
    {
    	ElliSpectrum.SpecAttribution 
          attribs = spec.getAttributes();
        Document headDoc = 
    	  new Document(new Element("MeasurementID"));
        
    	Element rootElem = headDoc.getRootElement(); 
        rootElem.addContent(new Element("waferid")
        				.setText("wafer"));
        rootElem.addContent(new Element("lot").setText("N/A"));
        rootElem.addContent(new Element("date").
        					 setText((String)attribs.getValue(ElliSpectrum.SpecAttribution.DATE)));
        
        
        String operator = (String)(attribs.getValue(ElliSpectrum.SpecAttribution.USER_NAME));
                          
        // An empty user name in the spectrum is replaced by the name property of the loaded
        // configuration profile.
        if( operator.equals("") )
           	operator = ConfigurationManager.instance().
             getProperty("name");
         
        rootElem.addContent(new Element("operator").setText(operator));
              
        String comment = (String)(attribs.getValue(ElliSpectrum.SpecAttribution.COMMENT));
        
        rootElem.addContent(new Element("comment")
            			.setText(comment) );
        return headDoc;	
    }
    
  }//Updater
  
  /**
   * Runs on its own thread: the constructor builds the dialog, and run shows it, then every 50 ms
   * copies currentIndex into the bar and the record name at that index into the label until
   * Updater clears running, and finally hides and disposes the dialog.
   */
  class UpdateMonitor implements Runnable
  { // shows progress dialog and 
  	// monitors import by index changes
    int recordCount;
    JDialog progressDialog;
    private String[] recordNames;
    /**
     * Volatile so the polling loop sees the Updater thread's write of false.
     */
    volatile boolean running;
    /**
     * Index of the last record Updater handled; it starts at 0 and Updater only writes loop
     * indices below recordCount, so it stays valid for recordNames.
     */
    int currentIndex;
    JLabel messageLabel;
    
    UpdateMonitor(String[] records)
    {
    	this.running = true;
      recordCount = records.length;
      recordNames = records;
      currentIndex = 0;
      buildDialog();
      
    }
    
    public void run()
    {
    	progressDialog.setVisible(true);
      progressDialog.toFront();
      while(running)
      {
      	try
        {
        	Thread.sleep(50);
        }
        catch(InterruptedException ei)
        {
        }
         // update display
        m_progress.setValue( currentIndex );
        // With 10 records, once the record at index 3 is handled the bar shows 3 of 10 and the
        // label names records[3].
        messageLabel.setText("Copying... "+recordNames[currentIndex]);
      }
      progressDialog.setVisible(false);
      progressDialog.dispose();
    }
    
    private void buildDialog()
    {
    	// Non-modal, because setVisible(true) on a modal dialog would block run before its polling
    	// loop starts.
    	progressDialog = 
                  new JDialog(UtilsLeo.getFrame(), false);
      JPanel mainPanel = (JPanel)progressDialog.getContentPane();
      GridLayout gr = new GridLayout(2, 1);
      gr.setVgap(10);
      mainPanel.setLayout(gr);
      messageLabel      = new JLabel();
      messageLabel.setPreferredSize(new Dimension(250, 20));
      // The bar's maximum is the record count, and it is stored in the outer m_progress field that
      // run updates.
      m_progress = new JProgressBar(SwingConstants.HORIZONTAL, 0, recordCount);
       
      m_progress.setPreferredSize(new Dimension(200, 20));
      m_progress.setValue(0);
      m_progress.setStringPainted(true);
      // With string painting on, the empty string keeps the bar from showing its percentage text.
      m_progress.setString("");  
       
      m_progress.setStringPainted(true);
      m_progress.setValue(0);
      
      mainPanel.add(messageLabel);
      mainPanel.add(m_progress); 
      progressDialog.pack();     
      UtilsLeo.centerDialog(progressDialog);
    }
  }
   
    
  /**
   * The left column shows the location label and field, the find button and the Add button; the
   * right column holds the scrolled import list. Its components are package-visible fields read
   * and filled by the dialog's source and import methods.
   */
  class SourcePanel extends JPanel
  { 
  	JLabel lbl_location;
    JList importList;
    JTextField tf_location;
    JButton btn_add;
    
    SourcePanel()
    {
      super(true);
      buildPanel();
    }
    
    private void buildPanel()
    {
     setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
     GridBagLayout gbag = new GridBagLayout();
     setLayout(gbag);
      
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1,
      0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 5, 5, 5), 0, 0);
      
      lbl_location = new JLabel("Data Location");
      lbl_location.setPreferredSize(new Dimension(150, 26));
      gbag.setConstraints(lbl_location, gbc);
      add(lbl_location);
      
      String[] tip = new String[1];
      tip[0] = "Location of the data source";
      
      // Only chooseDirectorySource writes the chosen path into this field.
      tf_location = Handler.instance().createTextField(" ", 150, 26 , tip);
      gbc.gridx = 1;
      gbag.setConstraints(tf_location, gbc);
      add(tf_location);
      
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 1.0;
      
      tip = new String[1];
      tip[0] = "Find the source"; 
      
      JButton b_getSource = Handler.instance().createButton("", "Find_.gif", 26, 26, tip);
      b_getSource.setActionCommand("find_action");
      b_getSource.addActionListener(m_action);
       
      
      gbag.setConstraints(b_getSource, gbc);
      add(b_getSource);
      
      tip = new String[1];
      tip[0] = "Add selected data to the library";
      
      btn_add = Handler.instance().createButton("Add To Library", "2left.gif", 150, 26 , tip);
      btn_add.setActionCommand("add_action");
      btn_add.addActionListener(m_action);
      // Disabled until a source listing has filled the import list.
      btn_add.setEnabled(false);
      
      gbc.gridx   = 0;
      gbc.gridy   = 2;
      gbc.weighty = 1.0;
      gbc.anchor   = GridBagConstraints.CENTER;
      
      gbc.weightx = 0.0;
      gbag.setConstraints(btn_add, gbc);
      add(btn_add);
      
      importList = new JList();
      importList.setModel(new LordanoListModel());
      importList.setCellRenderer(new LabelListCellRenderer());
      // A left click toggles the check mark of the clicked row in the model; importSelectedRecords
      // imports the checked rows, not the JList selection.
      importList.addMouseListener(new MouseInputAdapter()
      {
      	public void mouseClicked(MouseEvent e)
        {
          	if( SwingUtilities.isLeftMouseButton(e) )
        	{
           	   LordanoListModel model = 
              (LordanoListModel)importList.getModel();
          
               model.toggleLabelState(importList.getSelectedIndex());
        	}
        }
         
      });
      
      tip = new String[2];
      tip[0] = "Click on record to toggle select/unselect state";
      tip[1] = "Selected records have indicated by check marks";
      
      
      importList.setToolTipText(Handler.instance().assembleHtml(tip));
       
       JScrollPane scrollPane = 
             Handler.instance().createScrolledComponent(150, 250,
                             importList, "Import Data");
    
       gbc.gridx = 1;
       gbc.gridy = 1;
       gbc.gridheight = 3;
       gbc.fill = GridBagConstraints.VERTICAL;
       gbc.weighty = 1.0;
       
       gbag.setConstraints(scrollPane,   gbc);
       add(scrollPane);
       
    } 
  }  // class SourcePanel   
     
  
  
    
  /**
   * Dispatches on the action command read from the source button, so every event source must be an
   * AbstractButton. SourcePanel sends find_action and add_action; the side panel receives this
   * same listener in buildLayout.
   */
  class ClickAction implements ActionListener
  {
  	public void actionPerformed(ActionEvent ae)
    {
       String command = ((AbstractButton)(ae.getSource())).
                   getActionCommand();
       
       // close hides the dialog and then disposes it, releasing its window resources.
       if( command.equals("close") )
       {
       	 setVisible(false);
         dispose();                   
       }
       else if( command.equals("find_action") )
       {
       	 chooseImportType();
       }
       else if( command.equals("add_action") )
       {
       	 importSelectedRecords();
      }
       else if( command.equals("recipe_export") )
       {
       	 exportRecipe();
       }
      else if( command.equals("flm_export") )
       {
       	exportFilmstack();
       }
      else if( command.equals("mat_export") )
       {
       	 exportMaterial();
      }
      else if( command.equals("mes_export") )
       {
       	 exportMeasurement();
       }
            
    }
  }
  
 
}
