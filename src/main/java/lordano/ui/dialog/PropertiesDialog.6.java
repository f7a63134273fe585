package lordano.ui.dialog;
import java.awt.event.ActionEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;

import org.apache.log4j.Category;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.ui.controls.PropertiesCntl;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFProperties;

/**
 * Dialog for editing configuration properties: data sources, material wavelength templates and
 * measurement spectra. Edits go first to local caches held by the control and reach the document
 * only through the save actions.
 */
public class PropertiesDialog extends JDialog  {
    private PropertiesCntl m_control;
    private Category m_cat = Category.getInstance("lordano.ui.dialog.PropertiesDialog");
    private JComboBox cb_fixedValue;
    private JTextField tf_fixedValue;
    private JLabel lbl_fixedUnit;
    private JComboBox cb_specVar;
    private JTextField tf_minValue;
    private JTextField tf_maxValue;
    private JLabel lbl_varUnit;
    private JTextField tf_numPoints;
    private JComboBox cp_paramType;
    private JTextField tf_error;
    private JLabel lbl_parUnit;
    private JButton btn_addSpec;
    private JButton btn_updateSpec;
    private JButton btn_removeSpec;
    private JList lst_specs;
    private JList lst_templates;
    private JPopupMenu pm_template;
    private JMenuItem mi_template;
    private JButton btn_matTemplateSave;
    private JList lst_matTemplates;
    private JList lst_wInTemplate;
    private JTextField tf_wlTemplateName;
    private JRadioButton rb_fixedWl;
    private JRadioButton rb_wlRange;
    private JTextField tf_wlAdd;
    private JList lst_wlAvailable;
    private JButton btn_addWl;
    private JButton btn_removeWl;
    private JList lst_wlSelected;
    private JButton btn_addSelectedWl;
    private JButton btn_removeSelectedWl;
    private JTextField tf_wlRange_min;
    private JTextField tf_wlRange_max;
    private JTextField tf_wlRange_step;
    private JCheckBox chb_allWavelengths;
    private JButton btn_matTemplateUpdate;
    private JRadioButton rb_substrate;
    private JTextField tf_preload;
    private JRadioButton rb_matRepository;
    private JTextField tf_matSource;
    private JRadioButton rb_flmRepository;
    private JTextField tf_flmSource;
    private JTextField tf_mesSource;

	
    private void saveSources(ActionEvent evt){
        Element source_root = m_control.createElement("sources", null,null);
        Element child = new Element("preload");        				
        if(rb_substrate.isSelected()) 
            child.addContent(new Element("source").addContent("material"));
        else
            child.addContent(new Element("source").addContent("filmstack"));
        child.addContent(new Element("name").addContent(tf_preload.getText()));
        source_root.addContent(child);
        Element materials = new Element("materials");
        if(rb_matRepository.isSelected()) {
            String str =tf_matSource.getText();
						
            // The path is split at its last separator, so "dir/sub/mats.xml" gives url "dir/sub"
            // and mat_source "mats.xml". Text without a separator goes whole into mat_source, and
            // no url element is written.
            if(str.indexOf (File.separator)!=-1) {
                String ur_str = str.substring(0, str.lastIndexOf(File.separator));
                String source_name= str.substring(str.lastIndexOf(File.separator)+1, str.length());
                materials.addContent(new Element("mat_source").addContent(source_name));
                materials.addContent(new Element("url").addContent(ur_str));
            }
            else		
                materials.addContent(new Element("mat_source").addContent(str));   
        }
        source_root.addContent(materials);
        Element flmstacks = new Element("filmstacks");
        if(rb_flmRepository.isSelected()) {
            String str =tf_flmSource.getText();
						
            if(str.indexOf (File.separator)!=-1) {
                String ur_str = str.substring(0, str.lastIndexOf(File.separator));
                String source_name= str.substring(str.lastIndexOf(File.separator)+1, str.length());
                flmstacks.addContent(new Element("flm_source").addContent(source_name));
                flmstacks.addContent(new Element("url").addContent(ur_str));
            }
            else
                flmstacks.addContent(new Element("flm_source").addContent(str));   
        }
        source_root.addContent(flmstacks);
        Element measures = new Element("measurements");
        // Measurements always get a url, even an empty one, and an empty mes_source.
        measures.addContent(new Element("url").addContent(tf_mesSource.getText()));
        measures.addContent(new Element("mes_source"));
        source_root.addContent(measures);
						
        TFProperties properties= m_control.getProperties();
        // The old sources element is removed before the new one is added, so the document keeps a
        // single sources entry.
        properties.removeNamedElement (null, properties.getContentElement("sources:"));
        m_control.addLocalToDoc(null);
    }
    private void enableRemoveSelectedWl(MouseEvent e) {
        btn_removeSelectedWl.setEnabled(true);
    }
	
    private void ignoreMouseClick(MouseEvent e) {
		
    }
    private void ignoreMousePress(MouseEvent e) {
		
    }
    private void enableWlAddRemoveButtons(MouseEvent e) {
        btn_addSelectedWl.setEnabled(true);
        btn_removeWl.setEnabled(true);
    }
    private void ignoreActionEvent(ActionEvent e) {
		
    }
    private void ignoreMouseRelease(MouseEvent e) {
		
    }
    private void ignoreMouseEnter(MouseEvent e) {
		
    }
	
    private void loadMaterialTemplate(MouseEvent evt) {
        String selValue = (String)lst_matTemplates.getSelectedValue();
        m_cat.debug("Record selected: "+selValue);   
        Element cachedElement=null;
        String nameText = "name";
        cachedElement = m_control.getElement("material_templates:","template",nameText,selValue); 
        // No template with this name exists yet. All wavelength fields are cleared so a new one
        // can be filled in.
        if(cachedElement == null)  {
            btn_matTemplateUpdate.setEnabled(true);
            ((LordanoListModel )lst_wlSelected.getModel()).clear();
            ((LordanoListModel )lst_wInTemplate.getModel()).clear();
            tf_wlRange_min.setText("");
            tf_wlRange_max.setText("");
            tf_wlRange_step.setText("");  
        }
        else {
            TFProperties properties= m_control.getProperties();
            String[] values=properties.getNestedProperty(101, cachedElement, false).getValues();
            // A first value of "0" marks a range template, whose bounds are read from child
            // elements. Any other value is taken as the list of fixed wavelengths.
            if(!values[0].equals("0")) {
                ((LordanoListModel )lst_wInTemplate.getModel()).addFreshArray(values);
                ((LordanoListModel )lst_wlSelected.getModel()).addFreshArray(values);
                rb_fixedWl.setSelected(true);  
                tf_wlRange_min.setText("");
                tf_wlRange_max.setText("");
                tf_wlRange_step.setText("");
            }
            else {
                Element wl_min=cachedElement.getChild("min_wavelength");
                Element wl_max=cachedElement.getChild("max_wavelength");
                Element wl_step=cachedElement.getChild("step");
                //Put all information into global list			
                ((LordanoListModel )lst_wInTemplate.getModel()).clear();
                ((LordanoListModel )lst_wInTemplate.getModel()).addElement(wl_min.getText()+","+wl_max.getText()+","+wl_step.getText());	
                rb_wlRange.setSelected(true);
                ((LordanoListModel )lst_wlSelected.getModel()).clear();
                tf_wlRange_min.setText(wl_min.getText());
                tf_wlRange_max.setText(wl_max.getText());
                // A step of "0" means all wavelengths in the range. The step field is shown empty
                // and the checkbox ticked, the reverse of what cacheMaterialTemplate writes.
                if(wl_step.getTextTrim().equals("0")) {
                    tf_wlRange_step.setText("");
                    chb_allWavelengths.setSelected(true);
                }
                else {
                    tf_wlRange_step.setText(wl_step.getText());
                    chb_allWavelengths.setSelected(false);
                }
            }    
            btn_matTemplateUpdate.setEnabled(true);
            btn_matTemplateSave.setEnabled(true);
        }
    }
	
    /**
     * Fixed mode and range mode are exclusive. Fixed mode clears and locks the range fields and
     * unlocks the selected list.
     */
    private void setFixedWavelengthMode(ActionEvent evt) {
        tf_wlRange_min.setText("");
        tf_wlRange_max.setText("");
        tf_wlRange_step.setText("");
        lst_wlSelected.setEnabled(true);
        tf_wlRange_min.setEnabled(false);
        tf_wlRange_max.setEnabled(false);
        tf_wlRange_step.setEnabled(false);
						
    }
	
    /**
     * Range mode empties the selected list and locks it, so a template never holds both fixed
     * values and a range.
     */
    private void setWavelengthRangeMode(ActionEvent evt) {
        ((LordanoListModel )lst_wlSelected.getModel()).clear();
        lst_wlSelected.setEnabled(false);
        tf_wlRange_min.setEnabled(true);
        tf_wlRange_max.setEnabled(true);
        tf_wlRange_step.setEnabled(true);
    }
	
    private void enableAddWlButton(InputMethodEvent evt) {
        if(!btn_addWl.isEnabled())
            btn_addWl.setEnabled(true);
    }
	
	
    private void updateAddWlButton(CaretEvent evt) {
        String txt = tf_wlAdd.getText();
        // Any non-empty text, whitespace included, enables the add button.
        if(txt.equals("")) btn_addWl.setEnabled(false);
        else btn_addWl.setEnabled(true);
    }
	
    private void removeSelectedWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlSelected.getModel()).removeElementAt(lst_wlSelected.getSelectedIndex());
						
        btn_removeSelectedWl.setEnabled(false);
        // Changing the wavelength selection marks the template as needing an update.
        btn_matTemplateUpdate.setEnabled(true);
    }
	
    private void addSelectedWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlSelected.getModel()).addElement(lst_wlAvailable.getSelectedValue());
        btn_addSelectedWl.setEnabled(false);
        btn_matTemplateUpdate.setEnabled(true);
						
    }
	
    private void removeAvailableWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlAvailable.getModel()).removeElementAt(lst_wlAvailable.getSelectedIndex());
        btn_removeWl.setEnabled(false);
    }
	
    private void addNewWl(ActionEvent evt) {
        ((LordanoListModel )lst_wlAvailable.getModel()).addElement(tf_wlAdd.getText());
        // The field is cleared and the button disabled, so the same text is not added twice by
        // repeated presses.
        tf_wlAdd.setText("");
        btn_addWl.setEnabled(false);
    }
	
    private void cacheMaterialTemplate(ActionEvent evt) {
        Element cachedElement = null;
        TFProperties properties= m_control.getProperties();
        // If the builder throws or holds no element, a new template element is started under the
        // selected list name.
        try {
            cachedElement= m_control.getBuilder().getElement();
        }
        catch(Exception e) {
            cachedElement= (Element)m_control.createElement("template","name",(String)lst_matTemplates.getSelectedValue());
        }
        if(cachedElement == null)
            cachedElement= (Element)m_control.createElement("template","name",(String)lst_matTemplates.getSelectedValue());
						
        //Put all information in new temporary element
        if(rb_fixedWl.isSelected()) {
            LordanoListModel model = (LordanoListModel )lst_wlSelected.getModel();
            int model_l =model.size();
            cachedElement.addContent(new Element("type").addContent("Fixed"));
            for(int i=0; i< model_l; i++ ) 
                cachedElement.addContent(new Element("wavelength").addContent((String)model.get(i)));
        }
        else {
            cachedElement.addContent(new Element("type").addContent("Range"));
            cachedElement.addContent(new Element("min_wavelength").addContent(tf_wlRange_min.getText()));  
            cachedElement.addContent(new Element("max_wavelength").addContent(tf_wlRange_max.getText()));
            // An empty step or a ticked all-wavelengths box is stored as "0", which
            // loadMaterialTemplate reads back as all wavelengths.
            if(tf_wlRange_step.getText().equals("") || chb_allWavelengths.isSelected()) 
                cachedElement.addContent(new Element("step").addContent("0"));  
            else
                cachedElement.addContent(new Element("step").addContent(tf_wlRange_step.getText()));   
        }
        //Put new template in the cache
        HashMap cache = m_control.getLocalCache(20);
        String k = cachedElement.getChildText("name");
        // A clone is cached, so the later deleteElement and further edits do not change the cached
        // template. It is keyed by the template's name text.
        cache.put(k,(Element)cachedElement.clone());	
        //Add all information to source
        String[] nested= null, withdraw=null;
        withdraw = properties.getProperty(102, false).getValues();
        Element available = properties.getContentElement("material_templates:available_wavelengths");
        LordanoListModel model = (LordanoListModel )lst_wlAvailable.getModel();
        String test=null;
        for(int i=0; i < model.size(); i++) {
            test=(String)model.get(i);
            // Only available wavelengths that do not match the values of property 102 are appended
            // to the document's available list.
            if(!UtilsLeo.matchString(withdraw,test)) {
                //add wavelength i to source
                available.addContent(new Element("wavelength").addContent(test));	   
            }
        }	    
        nested = properties.getNestedProperty(101,cachedElement,false).getValues();
        model = (LordanoListModel )lst_wInTemplate.getModel();
        model.clear();
        if(!nested[0].equals("0")) {
            model.addFreshArray(nested);
        }
        else {
            // Range templates are shown as one "min,max,step" row, for example "400,800,0".
            model.addElement(cachedElement.getChildText("min_wavelength")+","+cachedElement.getChildText("max_wavelength")+","+
            cachedElement.getChildText("step"));
        }
        m_control.deleteElement();
        btn_matTemplateUpdate.setEnabled(false);
        String[] arrstr = new String[] {"Template "+k+" is added to Cache", "Please use Save button to update Configuration"};
        Handler.instance(). popMessage(arrstr, "Template Cached", "info");
        btn_matTemplateSave.setEnabled(true);
    }
	
    private void createMaterialTemplate(ActionEvent evt) {
        // An empty name is rejected before any element is created.
        if(tf_wlTemplateName.getText().equals("")) {
				Handler.instance(). popMessage(new String[] {"Cannot Create Material Template Without Name", 
                                                            "Please Input  Template Name"}, "No Name Specified", "error");				
				return;
        }
		// A template name that already exists in the document is rejected, so names stay unique
		// there.
		if(m_control.getElement("material_templates:","template","name", (String )tf_wlTemplateName.getText()) != null){
				Handler.instance(). popMessage(new String[] {"Material template: " +
				tf_wlTemplateName.getText() + " already exists", 
                                "Please select another name"}, "Name Duplication", "error");				
                
				return;
        }
        m_control.createElement("template","name",(String)tf_wlTemplateName.getText());
        m_cat.debug("Created Element: "+new XMLOutputter().outputString(m_control.getBuilder().getElement()));
        LordanoListModel model = (LordanoListModel)lst_matTemplates.getModel();
        model.addElement(tf_wlTemplateName.getText());
        lst_matTemplates.setSelectedIndex(model.size()-1);		
        // A null event is passed. loadMaterialTemplate never reads its event argument.
        loadMaterialTemplate((MouseEvent)null);
		
    }
	
    private void saveCachedTemplates(ActionEvent evt) {
        // Writes every template held in cache 20 to the document. Save stays disabled until the
        // next caching.
        m_control.addCacheToDoc(20);
        btn_matTemplateSave.setEnabled(false);
    }
	
    private void discardCachedTemplates(ActionEvent evt) {
        int tag = Handler.instance(). popConfirmDialog(new String[]{"All material templates  in the cache will be discarded", 
                                                                    "Templates that are already Saved are not affected",
                                                                    "(To discard saved Templates use CancelAll button",
                                                                    "Do you want to proceed? "}, "Warning Discarding Changes", "YES_NO", 
                                                                    2);
        // Only a return of 0 clears the cache. Templates already saved to the document are
        // untouched.
        if(tag==0)
            m_control.cleanLocalCache(20);
    }
	
    private void showSpectrum(MouseEvent evt) {
        String selValue = (String)lst_specs.getSelectedValue();
        m_cat.debug("Record selected: "+selValue);   
        Element cachedElement=null;
        String nameText = "name";
        TFProperties properties= m_control.getProperties();
        // A template still in cache 10 is searched first. Otherwise the spectrum is read from the
        // document.
        Object obj = m_control.getLocalCache(10).get((String)lst_templates.getSelectedValue());
        String spectrumNameTag="spectrum";
        if(obj != null) 
            cachedElement = properties.getNamedElement((Element)obj,spectrumNameTag,nameText,selValue);
        else
            cachedElement = properties.getMesSpec((String)lst_templates.getSelectedValue(),selValue);
        
        if(cachedElement == null) 
            m_cat.debug("Spectrum "+selValue+" is not found");
        else {
            tf_fixedValue.setText(cachedElement.getChildText("fixed_var_value"));
            lbl_fixedUnit.setText(cachedElement.getChildText("fixed_var_unit"));
            cb_fixedValue.setSelectedItem(cachedElement.getChildText("fixed_var_type"));
            cb_fixedValue.setEnabled(false);
            cb_specVar.setSelectedItem(cachedElement.getChildText("var_type"));
            cb_specVar.setEnabled(false);
            tf_minValue.setText(cachedElement.getChildText("var_range_min"));
            tf_maxValue.setText(cachedElement.getChildText("var_range_max"));
            tf_numPoints.setText(cachedElement.getChildText("var_num_pts"));
            lbl_varUnit.setText(cachedElement.getChildText("var_unit"));
						
            // Listening is switched off while the combo is refilled, so the item removals and
            // additions do not trigger item-change handling such as the save prompt.
            setParamTypeListening ( false);   
            cp_paramType.removeAllItems();
				
            String[] namesArray, unitsArray, valuesArray;
            namesArray = properties.getNestedProperty(70, cachedElement, 
            false).getValues();
            unitsArray = properties.getNestedProperty(71, cachedElement, false).getValues(); 
            valuesArray = properties.getNestedProperty(72, cachedElement, false).getValues();
            for(int i=0, size=namesArray.length; i < size; i++)
                cp_paramType.addItem(namesArray[i]);
            setParamTypeListening(true);           
            // Takes the first unit and value, so the nested arrays must have at least one entry.
            lbl_parUnit.setText(unitsArray[0]);
            tf_error.setText(valuesArray[0]);
            cp_paramType.setSelectedIndex(0);  
            btn_updateSpec.setEnabled(true);
            btn_removeSpec.setEnabled(true);
            // While a stored spectrum is shown it can be updated or removed but not added again.
            btn_addSpec.setEnabled(false);
        }
    }
	
    private void onTemplateListClicked(MouseEvent evt) {
        // Right button     
        if(evt.getModifiers() ==  4) {
            m_cat.info("Right button clicked");
            pm_template.show(lst_templates,evt.getX(), evt.getY());
        }	 	   
        else {
            String selValue = (String)lst_templates.getSelectedValue();
            m_cat.debug("Record selected: "+selValue);   
            TFProperties properties= m_control.getProperties();
            HashMap cache = m_control.getLocalCache(10);
            Object obj = cache.get(selValue); 
            List list = null; 
            String  spectrumNameTag = "spectrum", t_element = "template";		
            if(obj !=null)
                list = properties.getChildrenContentList((Element)obj,spectrumNameTag,"name");
            else 
                list = properties.getNamedChildContentList("measurement_templates:",t_element,"name",selValue,"spectrum:name"); 	

            // On a null list the spectra list keeps its old rows, but the fields are cleared and
            // the buttons disabled anyway.
            if(list !=null) 
                ((LordanoListModel )lst_specs.getModel()).addFreshList(list);
						
            clearSpecFields();
            setSpecButtonsEnabled(false);
        }	
    }
	
    private void removeTemplate(ActionEvent evt) {
        String m_template = (String)lst_templates.getSelectedValue();
        m_cat.info("Record selected: "+m_template);
        TFProperties properties= m_control.getProperties();
        HashMap cache = m_control.getLocalCache(10);
        Object obj = cache.get(m_template); 
        // A template still in the cache is dropped from the cache only. Otherwise it is removed
        // from the document.
        if(obj!=null)
            //remove from Cache
            cache.remove(m_template);
        else {
            //perform removal from doc
            properties.removeMesTemplate(m_template);
            m_cat.info("Measurement templete: "+m_template+" is removed");
        }
        //*****************Update UI********************************************
        ((LordanoListModel )lst_specs.getModel()).removeAllElements();
        ((LordanoListModel )lst_templates.getModel()).removeElement(m_template);
        clearSpecFields();
        setSpecButtonsEnabled(false);
        mi_template.hide();
    }
    
    private void  onParamTypeChanged(ItemEvent evt) {
        // Leaving a parameter that has error text asks whether to keep it under the deselected
        // name. The method returns whether the answer is yes or no.
        if(evt.getStateChange() == ItemEvent.DESELECTED) {
            String deselected_t = (String)evt.getItem();
            if(!tf_error.getText().equals("")) {
                
                if( Handler.instance(). popConfirmDialog(new String[]{"Do you want to Save","The previously selected data",deselected_t+" = "+tf_error.getText()},
                                "Selection Changed", "YES_NO", 2) == 0)                             
				m_control.getSpecVar().put( deselected_t, tf_error.getText());
                return;
            }
        }
        if(evt.getStateChange() == ItemEvent.SELECTED ) {		
            // Selecting a parameter only updates the unit label. The error field keeps its text.
            lbl_parUnit.setText(ElliDerivConstants.getMatchingUnit((String)cp_paramType.getSelectedItem()));
            m_cat.debug("Following Item is selected= "+(String)evt.getItem());
        }
		
    }
	
    private void editSelectedSpectrum(ActionEvent evt) {
        // Acts only when both a template and a spectrum are selected.
        if(lst_templates.getSelectedValue() !=null && lst_specs.getSelectedValue() !=null ) {
            String spt="spectrum";
            Element elem = null;
            TFProperties properties= m_control.getProperties();
            Object obj = m_control.getLocalCache(10).get(lst_templates.getSelectedValue());
            if(obj != null) 
                elem = properties.getNamedElement((Element)obj,spt,"name",(String)lst_specs.getSelectedValue());
            else
                elem = properties.getMesSpec((String)lst_templates.getSelectedValue(),(String)lst_specs.getSelectedValue());
					
            fillParameters(elem);
        }
    }
	
}
