package lordano.ui.dialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Element;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.ui.controls.PropertiesCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFProperties;

/**
 * Dialog for editing TFProperties settings: units, default spectrum variables and ranges,
 * conventions, source locations, and the preload item.
 */
public class PropertiesDialog extends JDialog {
    
    private PropertiesCntl m_control;
    private Category m_cat = Category.getInstance("lordano.ui.dialog.PropertiesDialog");
    
    private JTextField tf_preload;
    private JRadioButton rb_substrate;
    private JRadioButton rb_filmstack;
    private JRadioButton rb_matRepository;
    private JRadioButton rb_matDB;
    private JTextField tf_matSource;
    private JRadioButton rb_flmRepository;
    private JRadioButton rb_flmDB;
    private JTextField tf_flmSource;
    private JTextField tf_mesSource;
    private JRadioButton rb_mesDir;
    private JRadioButton rb_mesDB;
    private JComboBox cb_wlUnit;
    private JComboBox cb_optUnit;
    private JTextField tf_wlAccuracy;
    private JComboBox cb_defRefConvention;
    private JComboBox cb_defDeltaConvention;
    private JLabel lbl_defWlParam;
    private JTextField tf_defWlParam;
    private JLabel lbl_defAoiParam;
    private JTextField tf_defAoiParam;
    private JComboBox cb_defFixedTypeParam;
    private JComboBox cb_defVarTypeParam;
    private JLabel lbl_defSpecMinWl;
    private JTextField tf_defSpecMinWl;
    private JLabel lbl_defSpecMaxWl;
    private JTextField tf_defSpecMaxWl;
    private JLabel lbl_defSpecPtsWl;
    private JTextField tf_defSpecPtsWl;
    private JCheckBox chb_defSpecFull;
    private JLabel lbl_defSpecMinAOI;
    private JTextField tf_defSpecMinAOI;
    private JLabel lbl_defSpecMaxAOI;
    private JTextField tf_defSpecMaxAOI;
    private JLabel lbl_defSpecPtsAOI;
    private JTextField tf_defSpecPtsAOI;
    private JTextField tf_parMat_min;
    private JLabel lbl_parMat_min;
    private JTextField tf_parMat_max;
    private JTextField tf_parMat_pts;
    private JLabel lbl_parMat_max;
    private JLabel lbl_parMat_pts;
    
    
        /**
         * Validates the form, then rebuilds the "unit" section from the controls and replaces the
         * old one in the properties document.
         */
        private void saveProperties2(ActionEvent event) {
               
    
        // Nothing is written to the unit element or the static conventions unless every field
        // passes validation.
        if (!validateInput()) return;
        
        Element unitElement=m_control.createElement("unit",null,null);        
        // Combo boxes are stored by selected index, not by their text, so reordering their items
        // changes what saved files mean.
        unitElement.addContent(new Element("wavelength_unit").addContent(String.valueOf(cb_wlUnit.getSelectedIndex())));
        unitElement.addContent(new Element("optical_const_unit").addContent(String.valueOf(cb_optUnit.getSelectedIndex())));
        unitElement.addContent(new Element("wavelength_resolution").addContent(tf_wlAccuracy.getText()));
        unitElement.addContent(new Element("min_wavelength").addContent(tf_parMat_min.getText()));
        unitElement.addContent(new Element("max_wavelength").addContent(tf_parMat_max.getText()));
        unitElement.addContent(new Element("num_points").addContent(tf_parMat_pts.getText()));   
        
        Element def_variables=new Element("default_spectrum_variables");
        def_variables.addContent(new Element("default_wl").addContent(tf_defWlParam.getText()));
        def_variables.addContent(new Element("default_angle").addContent(tf_defAoiParam.getText()));
        def_variables.addContent(new Element("fixed_variable").addContent(String.valueOf(cb_defFixedTypeParam.getSelectedIndex())));
        def_variables.addContent(new Element("spectral_variable").addContent(String.valueOf(cb_defVarTypeParam.getSelectedIndex())));        
        // A clone is added rather than the element itself. The local builders are not reused after
        // this.
        unitElement.addContent((Element)def_variables.clone());
       
        Element def_spec_ranges=new Element("default_spectral_ranges");        
        def_spec_ranges.addContent(new Element("full_spectrum").addContent(String.valueOf(chb_defSpecFull.isSelected())));        
        def_spec_ranges.addContent(new Element("min_wavelength").addContent(tf_defSpecMinWl.getText()));
        def_spec_ranges.addContent(new Element("max_wavelength").addContent(tf_defSpecMaxWl.getText()));
        def_spec_ranges.addContent(new Element("num_points_wl").addContent(tf_defSpecPtsWl.getText()));
        def_spec_ranges.addContent(new Element("min_angle").addContent(tf_defSpecMinAOI.getText()));
        def_spec_ranges.addContent(new Element("max_angle").addContent(tf_defSpecMaxAOI.getText()));
        def_spec_ranges.addContent(new Element("num_points_angle").addContent(tf_defSpecPtsAOI.getText()));
        unitElement.addContent((Element)def_spec_ranges.clone());
        
        Element convElement=new Element("convention");
        String refl_convention=null;
        // Index 0 maps to "Azzam"; every other index maps to "BIL". The inserted comment below
        // spells out what each name means.
        if (cb_defRefConvention.getSelectedIndex()==0)
            refl_convention="Azzam";
        else
            refl_convention="BIL";
        
        convElement.addContent(new Element("reflectance_convention").addContent(refl_convention));
        
        String delta_convention=null;
        // Index 0 maps to "half" (0-180 deg); every other index maps to "full" (0-360 deg).
        if (cb_defDeltaConvention.getSelectedIndex()==0)
            delta_convention="half";
        else
            delta_convention="full";
        convElement.addContent(new Element("delta_convention").addContent(delta_convention));
        
        convElement.addContent(new Comment("reflectance_convention can be Azzam or BIL; Azzam Rp=-Rs at AOI=0; BIL:Rp=Rs"));
        convElement.addContent(new Comment("delta_convention can be full or half;full: 0-360 deg and half 0-180deg range"));
        unitElement.addContent((Element)convElement.clone());
        
        TFProperties properties=m_control.getProperties(); 
        // The static convention fields are set here as well as written into the unit element, so
        // code reading TFProperties.General_Convention or Delta_Convention sees the new values
        // without reloading the document.
        TFProperties.General_Convention=refl_convention;
        TFProperties.Delta_Convention=delta_convention;
        
        //removing old version of unit section
        properties.removeNamedElement(null,properties.getContentElement("unit:"));
        //adding new version
        m_control.addLocalToDoc(null);
        
    }
    
    /**
     * Returns false after showing one error message. Empty fields are marked with the error color
     * before any parsing is tried.
     */
    private boolean validateInput(){
                
        
        // Set to 1 by any empty field. Every empty field is marked before the single message, so
        // the user sees all of them at once.
        int pb=0;
        // This is checked before the empty fields, so a type clash is reported alone even when
        // fields are also empty.
        if (cb_defFixedTypeParam.getSelectedIndex()==cb_defVarTypeParam.getSelectedIndex()){
            Handler.instance().popMessage(new String[]{"Fixed and Spectral Variables should be of Different Type",
                                          "Please correct the problem and save again"},
                                          "Parameters do NOT match","error");
            return false;
        }
        
        
        
        //checking for empty fields       
        if (tf_parMat_min.getText().equals("")){
            lbl_parMat_min.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_parMat_max.getText().equals("")){
            lbl_parMat_max.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_parMat_pts.getText().equals("")){
            lbl_parMat_pts.setForeground(Constants.error_color);
            pb=1;
        }
        // Min and max wavelength are needed only when full spectrum is off. The point counts are
        // always required.
        if (!chb_defSpecFull.isSelected()){
            if (tf_defSpecMinWl.getText().equals("")){
                lbl_defSpecMinWl.setForeground(Constants.error_color);
                pb=1;
            }
            if (tf_defSpecMaxWl.getText().equals("")){
                lbl_defSpecMaxWl.setForeground(Constants.error_color);
                pb=1;
            }
        }
        if (tf_defSpecPtsWl.getText().equals("")){
            lbl_defSpecPtsWl.setForeground(Constants.error_color);
            pb=1;
        }
        
        if (tf_defSpecMinAOI.getText().equals("")){
            lbl_defSpecMinAOI.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_defSpecMaxAOI.getText().equals("")){
            lbl_defSpecMaxAOI.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_defSpecPtsAOI.getText().equals("")){
            lbl_defSpecPtsAOI.setForeground(Constants.error_color);
            pb=1;
        }
        
        
        
        
        if (tf_defWlParam.getText().equals("")){
            lbl_defWlParam.setForeground(Constants.error_color);
            pb=1;
        }
        if (tf_defAoiParam.getText().equals("")){
            lbl_defAoiParam.setForeground(Constants.error_color);
            pb=1;
        }
        
        
        
        
        
        
        if (pb==1){
            Handler.instance().popMessage(new String[]{"Some textfields are EMPTY",
                                          "Please correct the problem and try again"},
                                          "Empty textfield","error");
            return false;
        }
        
        // Labels are reset only after every field is filled, so red labels from an earlier attempt
        // stay red until a save gets past the empty-field check.
        resetLabelColors2();                
        // Parsed values are thrown away. Only whether each text parses matters, and the order of
        // the parses decides nothing because any failure lands in the same catch.
        try{
            //checking for correct values
            Double mm=null;
            int i=0;
            mm=Double.valueOf(tf_parMat_min.getText());
            mm=Double.valueOf(tf_parMat_max.getText());
            // Point counts must be whole numbers: "10.0" fails here, while Double.valueOf in the
            // other fields accepts forms like "1e3".
            i=Integer.parseInt(tf_parMat_pts.getText());
            if (!chb_defSpecFull.isSelected()){
                mm=Double.valueOf(tf_defSpecMinWl.getText());
                mm=Double.valueOf(tf_defSpecMaxWl.getText());
            }                
            i=Integer.parseInt(tf_defSpecPtsWl.getText()); 
            mm=Double.valueOf(tf_defSpecMinAOI.getText());
            mm=Double.valueOf(tf_defSpecMaxAOI.getText());
            i=Integer.parseInt(tf_defSpecPtsAOI.getText());  
            mm=Double.valueOf(tf_defWlParam.getText());
            mm=Double.valueOf(tf_defAoiParam.getText());
            
                       
        }
        catch (Exception ex){ 
            Handler.instance().popMessage(new String[]{"Some textfields have INVALID data",
                                          "Please correct the problem and try again"},
                                          "Invalid input data","error");
            return false;            
        }
        
        return true;
        
    }
    
    /**
     * Restores every label that validateInput can mark with the error color.
     */
    private void resetLabelColors2(){
        lbl_defSpecMinWl.setForeground(Constants.label_color);
        lbl_defSpecMaxWl.setForeground(Constants.label_color);
        lbl_defSpecPtsWl.setForeground(Constants.label_color);        
        lbl_defWlParam.setForeground(Constants.label_color);
        lbl_defAoiParam.setForeground(Constants.label_color);
        lbl_parMat_min.setForeground(Constants.label_color);
        lbl_parMat_max.setForeground(Constants.label_color);
        lbl_parMat_pts.setForeground(Constants.label_color);
        lbl_defSpecMinAOI.setForeground(Constants.label_color);
        lbl_defSpecMaxAOI.setForeground(Constants.label_color);
        lbl_defSpecPtsAOI.setForeground(Constants.label_color);                
    }
    
        private void browseMeasurementsDir(ActionEvent event) {
    
        // Browsing applies only to the directory source; with the database button selected the
        // click does nothing.
        if (!rb_mesDir.isSelected()) return;
                
        String currentDir=System.getProperty("user.dir");
        String defPath=currentDir+File.separator+m_control.getProperties().getProperty(24,false).getValue();
        
        File file=Handler.instance().getFile(defPath,"Selecting Measurements directory","");
        if (file==null) return;
        
        String filePath=file.getPath();
        // This is a substring test on the whole path, so the install directory may appear anywhere
        // in it for the check to pass.
        if (filePath.indexOf(System.getProperty("user.dir")) ==-1){            
            Handler.instance().popMessage(new String[]{"The File Directory you have selected:",defPath,
                                            "Is NOT located inside the TFCompanion installation directory",
                                            "Please move measurement files or select another another directory"},
                                            "Incorrect Location","error");
            return;
        }            
        
        // Drops the install directory and its separator to get a relative path, e.g. user.dir
        // "/opt/tf" and "/opt/tf/meas/run1.dat" give "meas/run1.dat", then "meas" once the file
        // name is cut below.
        filePath=filePath.substring(System.getProperty("user.dir").length()+1,filePath.length());
        m_cat.debug("Loacation>>>>>>>>== "+filePath);
        
        //cutting the file name part
        filePath=filePath.substring(0,filePath.lastIndexOf(File.separator));
        tf_mesSource.setText(filePath);  

    }
    
    

    
    
     
    private void checkDefaultMeasurementsDir(ActionEvent event) {
        
        String currentDir=System.getProperty("user.dir");
        String defPath=m_control.getProperties().getProperty(24,true).getValue();
        String checkPath=currentDir+File.separator+defPath;
        
        File file=new File(checkPath);
        // When the directory is missing, only a warning is shown and the field and radio buttons
        // keep their current values.
        if (!file.exists()){
            Handler.instance().popMessage(new String[]{"The default measurements directory: "+defPath,
                                          "Is not found. Please select another directory",
                                          "Or create /measurement directory in your TFCompanion installation"},
                                          "Problem with Measurements directory","warning");
            return;
        }
        
        
        tf_mesSource.setText(defPath);
        // An empty property 25 selects the directory source; any other value selects the database
        // source.
        if (m_control.getProperties().getProperty(25,true).getValue().equals(""))
                rb_mesDir.setSelected(true);     
            
        else
            rb_mesDB.setSelected(true);
        
    }
    
    
    
  
      
    private void browseFilmstackRepository(ActionEvent event) {
        
        // Browsing applies only when the repository button is selected.
        if (!rb_flmRepository.isSelected()) return;
            
        String currentDir=System.getProperty("user.dir");
        String defPath=currentDir+File.separator+m_control.getProperties().getProperty(22,false).getValue();
        
        File file=Handler.instance().getFile(defPath,"Selecting Filstacks Repository","db");
        if (file==null) return;
        
        String filePath=file.getPath();
        if (filePath.indexOf(System.getProperty("user.dir")) ==-1){
            Handler.instance().popMessage(new String[]{"The Detabase you have selected:",defPath,
                                            "Is NOT located inside the TFCompanion installation directory",
                                            "Please move this repository or select another one"},
                                            "Incorrect Location","error");
            return;
        }            
        
        // Stores the repository path relative to the install directory, file name included, e.g.
        // "/opt/tf/flm/a.db" with user.dir "/opt/tf" gives "flm/a.db".
        filePath=filePath.substring(System.getProperty("user.dir").length()+1,filePath.length());
        m_cat.debug("Loacation>>>>>>>>== "+filePath);
        
        tf_flmSource.setText(filePath);             
    }
    
    
    
    
    /**
     * Fills the filmstack source from the default repository only after it passes the existence
     * and validity checks.
     */
    private void checkDefaultFilmstackRepository(ActionEvent event) {
        
        TFProperties properties=m_control.getProperties();
        String currentDir=System.getProperty("user.dir");
        String defRep=properties.getProperty(23,true).getValue();
        String prjPath=properties.getProperty(22,true).getValue()+File.separator+defRep;       
        String checkPath=currentDir+File.separator+prjPath;
        
        //checking that the default filmstack repository exists
        File file=new File(checkPath);
        // The three checks run in order: file present, store present, store valid. Any failure
        // returns before the radio buttons or the text field are touched.
        if (!file.exists()){
            Handler.instance().popMessage(new String[]{"The default filmstacks repository: "+checkPath,
                                          "Is not found. Your installation may be not complete",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default materials Database Problem","error");
            return;
        }
        
        if (!DbManager.instance().isStoreExist("Filmstack",checkPath)) {
            Handler.instance().popMessage(new String[]{"The default filmstacks repository: "+checkPath,
                                          "Is not VALID.",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default filmstacks Repository Problem","error");
            return;
        }
        
        
        //checking validity of the database----------------------------------------
        boolean dbValid=DbManager.instance().isStoreValid("Filmstack",checkPath);        
        if (!dbValid) {
            Handler.instance().popMessage(new String[]{"The Filmstacks Database Cannot be Opened",
                                          "It may be Corrupted or it is an old version",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Problem Opening Default Filmstack Database","error");
            return;
        }
        
        
        
        // The name suffix picks the radio button: ending in "db" or "DB" selects the repository
        // button, and anything else, including "Db", selects the database button.
        if (!defRep.endsWith("db") && !defRep.endsWith("DB"))
                rb_flmDB.setSelected(true); 
            else
                rb_flmRepository.setSelected(true);
        // The field gets the path relative to the install directory, though the checks above used
        // the absolute checkPath.
        tf_flmSource.setText(prjPath);
    }

    
    private void browseMaterialRepository(ActionEvent event) {
        
        // Browsing applies only when the repository button is selected.
        if (!rb_matRepository.isSelected()) return;
            
        String currentDir=System.getProperty("user.dir");
        String defPath=currentDir+File.separator+m_control.getProperties().getProperty(20,false).getValue();
        
        File file=Handler.instance().getFile(defPath,"Selecting Materials Repository","db");
        if (file==null) return;
        
        String filePath=file.getPath();
        if (filePath.indexOf(System.getProperty("user.dir")) ==-1){
            Handler.instance().popMessage(new String[]{"The Repositorty you have selected:",defPath,
                                            "Is NOT located inside the TFCompanion installation directory",
                                            "Please move this repository or select another one"},
                                            "Incorrect Location","error");
            return;
        }            
        
        // Same relative-path rule as the filmstack browse: the install directory prefix and one
        // separator are removed, and the file name is kept.
        filePath=filePath.substring(System.getProperty("user.dir").length()+1,filePath.length());
        m_cat.debug("Location>>>>>>>>== "+filePath);
        
        tf_matSource.setText(filePath);             
    }
    
    private void checkDefaultMaterialRepository(ActionEvent event) {
         TFProperties properties=m_control.getProperties();
        String defRep=properties.getProperty(21,true).getValue();
        String prjPath=properties.getProperty(20,true).getValue()+File.separator+defRep;       
        
        //checking that the default material repository exists
        File file=new File(prjPath);
        if (!file.exists()){
            Handler.instance().popMessage(new String[]{"The default materials repository: "+prjPath,
                                          "Is not found. Your installation may be not complete",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default materials Repository Problem","error");
            return;
        }
        
        if (!DbManager.instance().isStoreExist("Material",prjPath)) {
            Handler.instance().popMessage(new String[]{"The default materials repository: "+prjPath,
                                          "Is not a valid repository.",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Default materials Database Problem","error");
            return;
        }
        
        
        //checking validity of the database----------------------------------------
        boolean dbValid=DbManager.instance().isStoreValid("Material",prjPath);        
        if (!dbValid) {
            Handler.instance().popMessage(new String[]{"The Default Material Repository Cannot be Opened",
                                          "It may be Corrupted or it is an old version",
                                          "Please contact Acme Labs at support@acmelabs.example"},
                                          "Problem Opening Default Material Repository","error");
            return;
        }                
                
        
              
      // Same suffix rule as for filmstacks: a "db" or "DB" ending selects the repository button.
      if (!defRep.endsWith("db") && !defRep.endsWith("DB"))
        rb_matDB.setSelected(true); 
        else
            rb_matRepository.setSelected(true);
        tf_matSource.setText(prjPath);
    }
    
    
    
    /**
     * Lets the user pick a preload filmstack or substrate through a file chooser and then a list
     * dialog.
     */
    private void selectPreload(ActionEvent event) {
       
        String currentDir=System.getProperty("user.dir");   
        String defPath;
        
        // Filmstack preloads start browsing from property 22; every other case is a substrate
        // taken from property 20.
        if (rb_filmstack.isSelected()){
            defPath=currentDir+
                        File.separator+
                        m_control.getProperties().getProperty(22,false).getValue();
        
            File file=Handler.instance().getFile(defPath,"Selecting Preload Filmstack","db");
            if (file==null) return;            
           

            Frame frm = new Frame();        
            UtilsLeo.centerFrame(frm);
            LoadDialog dialog=new LoadDialog(frm, true); 
            // Only the file name goes to the list, not the chosen path.
            dialog.initList("Filmstack",file.getName());
            dialog.setVisible(true);            
            if (dialog==null) return;
            // A dialog still showing at this point means no selection was made, so the preload
            // field stays unchanged.
            if (dialog.isVisible()) return;

            //Selecting filmstack
            FilmStack filmstack=(FilmStack)dialog.getSelectedElement();

            if (filmstack==null) return;
            // Only the name is kept; the preload field never holds a path.
            tf_preload.setText(filmstack.getName());
        }
        else                    
            {
//selecting substrate from repository or DB
                defPath=currentDir+
                        File.separator+
                        m_control.getProperties().getProperty(20,false).getValue();
        
            File file=Handler.instance().getFile(defPath,"Selecting Preload Substrate","db");
            if (file==null) return;            
           

            Frame frm = new Frame();        
            UtilsLeo.centerFrame(frm);
            LoadDialog dialog=new LoadDialog(frm, true); 
            dialog.initList("Material",file.getName());
            dialog.setVisible(true);            
            if (dialog==null) return;
            if (dialog.isVisible()) return;

            //Selecting substrate
            Material substrate=(Material)dialog.getSelectedElement();

            if (substrate==null) return;
            tf_preload.setText(substrate.getName());
            
            }
    }
    private void loadPreloadSettings(ActionEvent event) {
      
        TFProperties props=m_control.getProperties();
        // Only the exact value "material" selects the substrate button; any other value, including
        // empty, selects filmstack.
        if (props.getProperty(27,true).getValue().equals("material"))
            rb_substrate.setSelected(true);
        else
            rb_filmstack.setSelected(true);
        tf_preload.setText(props.getProperty(26,true).getValue());        
    }
}
