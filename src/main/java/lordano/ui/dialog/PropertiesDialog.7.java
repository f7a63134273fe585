package lordano.ui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.ui.controls.PropertiesCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ExcpConfigIOError;
import lordano.utils.config.TFProperties;

// This file is part of the PropertiesDialog class and covers spectrum and template editing,
// input checking, saving and the dialog's event handlers. Members declared elsewhere in the
// class and used here:
//   public PropertiesDialog(Frame frame, boolean flag)
//   private void loadParamTypes()
//   private void populateFromProperties()
//   private void loadMeasurementTemplates()
//   private void setSpecVarControlsEnabled(boolean enabled)
//   private void clearSpecFields()
//   private void onTemplateSelected2(MouseEvent event)
//   private void showSpectrum(MouseEvent event)
//   private void ignoreMouseEnter(MouseEvent event)
//   private void loadMaterialTemplate(MouseEvent event)
//   static void handleItemStateChange(PropertiesDialog dialog, ItemEvent event)
public class PropertiesDialog extends JDialog {
    private PropertiesCntl m_control;
    private JComboBox cb_fixedValue;
    private JTextField tf_fixedValue;
    private JLabel lbl_fixedUnit;
    private JLabel lbl_fixedValue;
    private JComboBox cb_specVar;
    private JTextField tf_minValue;
    private JTextField tf_maxValue;
    private JLabel lbl_varUnit;
    private JLabel lbl_minValue;
    private JLabel lbl_maxValue;
    private JTextField tf_numPoints;
    private JLabel lbl_numPts;
    private JComboBox cp_paramType;
    private JTextField tf_error;
    private JLabel lbl_parUnit;
    private JLabel lbl_error;
    private JButton btn_addSpec;
    private JButton btn_updateSpec;
    private JButton btn_removeSpec;
    private JTextField tf_templateName;
    private JList lst_specs;
    private JList lst_templates;
    private JButton btn_mesTemplateSave;
    private JPopupMenu pm_template;
    private JTextField tf_specCreate;
    private JLabel lbl_imageConvention;
    private cp_paramTypeItemListener cp_paramTypeListener;

    /**
     * Forwards combo changes to the static handler together with the enclosing dialog.
     */
    class cp_paramTypeItemListener implements ItemListener {
        private final PropertiesDialog dialog;
        cp_paramTypeItemListener() {
            dialog = PropertiesDialog.this;
        }
        public void itemStateChanged(ItemEvent event) {
            PropertiesDialog.handleItemStateChange(dialog, event);
        }
    }

    /**
     * Does nothing for a null element. The unit label is set once per parameter, so the last
     * parameter's unit remains. A missing or empty unit falls back to the unit matched to the
     * selected parameter type. The error field is filled only from the parameter whose name equals
     * the selected type.
     */
    void fillParameters(Element element) {
        if (element == null) return;
        List paramList = element.getChildren("parameter");
        int numParams = paramList.size();
        for (int i = 0; i < numParams; i++) {
            Element param = (Element) paramList.get(i);
            String unitText = param.getChildText("unit");
            if (unitText == null || unitText.equals("")) {
                lbl_parUnit.setText(ElliDerivConstants.getMatchingUnit((String) cp_paramType.getSelectedItem()));
            } else {
                lbl_parUnit.setText(param.getChildText("unit"));
            }
            if (cp_paramType.getSelectedItem() != null && ((String) cp_paramType.getSelectedItem()).equals(param.getChildText("name"))) {
                tf_error.setText(param.getChildText("error"));
            }
        }
    }

    /**
     * Shows the second field returned for the selected item's "Label" as the unit. Nothing changes
     * when no item is selected.
     */
    private void updateFixedUnit(ActionEvent event) {
        if (cb_fixedValue.getSelectedItem() != null) {
            String selected = (String) cb_fixedValue.getSelectedItem();
            String varString = UtilsLeo.getArrayField(selected, "Label")[1];
            lbl_fixedUnit.setText(varString);
        }
    }

    private void updateVarUnit(ActionEvent event) {
        if (cb_specVar.getSelectedItem() != null) {
            String selected = (String) cb_specVar.getSelectedItem();
            String varString = UtilsLeo.getArrayField(selected, "Label")[1];
            lbl_varUnit.setText(varString);
        }
    }

    /**
     * Two separate checks run in turn: first the local cache, then the configuration document.
     * Each existing copy needs its own confirmation, and any answer other than 0 cancels. The new
     * template holds only a name element and goes into the local cache only. A confirmed
     * replacement removes the document copy at once, not when the cache is saved.
     */
    private void createTemplate(ActionEvent event) {
        String[] messages = null;
        String newTemplate = tf_templateName.getText();
        TFProperties properties = m_control.getProperties();
        if (newTemplate.equals("")) {
            messages = new String[]{"Cannot Create Template Without Name", "Please Input  Template Name"};
            Handler.instance().popMessage(messages, "No Name Specified", "error");
            return;
        }
        HashMap localCache = m_control.getLocalCache(10);
        Object cachedTemplate;
        if ((cachedTemplate = localCache.get(newTemplate)) != null) {
            messages = new String[2];
            messages[0] = "Template named " + newTemplate + " already exist in local cache";
            messages[1] = "Do you want to substitute it with the new template";
            int result = Handler.instance().popConfirmDialog(messages, "Template already in cache", "YES_NO", 2);
            if (result != 0) return;
            localCache.remove(cachedTemplate);
        }
        Element mesTemplate;
        if ((mesTemplate = properties.getMesTemplate(newTemplate)) != null) {
            if (messages == null) {
                messages = new String[2];
            }
            messages[0] = "Template named " + newTemplate + " already exist in configuration document";
            messages[1] = "Do you want to substitute it with the new template";
            int result = Handler.instance().popConfirmDialog(messages, "Template already exist", "YES_NO", 2);
            if (result != 0) return;
            properties.removeNamedElement("measurement_templates:", "template", "name", newTemplate);
        }
        Element newTemplateElement = new Element("template");
        newTemplateElement.addContent(new Element("name").addContent(tf_templateName.getText()));
        localCache.put(newTemplate, newTemplateElement);
        ((LordanoListModel) lst_templates.getModel()).addElement(tf_templateName.getText());
    }

    /**
     * Needs both a spectrum name and a selected template. Edits go to a clone of the document
     * template held in the local cache. Declining the replacement keeps the existing spectrum
     * there, but a new builder element is started either way.
     */
    private void createSpectrum(ActionEvent event) {
        Element localTemplate = null;
        String specname = tf_specCreate.getText();
        String templateName = (String) lst_templates.getSelectedValue();
        if (specname.equals("")) {
            String[] messages = {"Cannot Create Spectrum Without Name", "Please Input Spectrum Name"};
            Handler.instance().popMessage(messages, "No Name Specified", "error");
            return;
        }
        if (templateName == null) {
            String[] messages = {"Please select/create a Template", "To which Spectrum will be assigned"};
            Handler.instance().popMessage(messages, "No Template Specified", "error");
            return;
        }
        TFProperties properties = m_control.getProperties();
        HashMap localCache = m_control.getLocalCache(10);
        if ((localTemplate = (Element) localCache.get(templateName)) == null) {
            localCache.put(templateName, properties.getMesTemplate(templateName).clone());
            localTemplate = (Element) localCache.get(templateName);
        }
        Element existingSpectrum = properties.getNamedElement(localTemplate, "spectrum", "name", specname);
        if (existingSpectrum != null) {
            String[] messages = new String[3];
            messages[0] = "Spectrum named " + specname + " already exists ";
            messages[1] = "in the template: " + templateName;
            messages[2] = "Do you want to remove and add the new spectrum instead?";
            int result = Handler.instance().popConfirmDialog(messages, "Spectrum already exist", "YES_NO", 2);
            if (result == 0) {
                localTemplate.removeContent(existingSpectrum);
            }
        }
        addSpectrum(specname);
    }

    /**
     * Starts a new builder element named after the spectrum and puts the controls into add mode.
     * Also empties the stored parameter map so nothing from the previous spectrum carries over.
     */
    private void addSpectrum(String specname) {
        m_control.createElement("spectrum", "name", specname);
        setSpecVarControlsEnabled(true);
        btn_addSpec.setEnabled(true);
        btn_updateSpec.setEnabled(false);
        btn_removeSpec.setEnabled(false);
        lst_specs.clearSelection();
        loadParamTypes();
        clearSpecFields();
        m_control.getSpecVar().clear();
    }

    private void removeSpectrum(ActionEvent event) {
        boolean result = removeSpectrumEntries();
        // Only a real removal refreshes the spectrum list and enables saving.
        if (result) {
            onTemplateSelected2((MouseEvent) null);
            btn_mesTemplateSave.setEnabled(true);
        }
    }

    /**
     * Tries removal from the cached template, if one exists, and from the document's template.
     * Reports which of the two succeeded. Returns true if either did.
     */
    private boolean removeSpectrumEntries() {
        TFProperties properties = m_control.getProperties();
        boolean removeCache = false;
        HashMap localCache = m_control.getLocalCache(10);
        String templateName = (String) lst_templates.getSelectedValue();
        String specname = (String) lst_specs.getSelectedValue();
        Element templateElement = (Element) localCache.get(templateName);
        if (templateElement != null) {
            removeCache = properties.removeNamedElement(templateElement, "spectrum", "name", specname);
        }
        boolean removeMesSpec = properties.removeMesSpec(templateName, specname);
        String[] messages = new String[3];
        if (removeCache && removeMesSpec) {
            messages[0] = "Spectrum: " + specname + " is REMOVED";
            messages[1] = "From the template " + templateName;
            messages[2] = "Both in local cache and temporary document";
            Handler.instance().popMessage(messages, "Spectrum is removed", "info");
        } else if (removeCache) {
            messages[0] = "Spectrum: " + specname + " is REMOVED";
            messages[1] = "From the template " + templateName;
            messages[2] = "In local cache";
            Handler.instance().popMessage(messages, "Spectrum is removed", "info");
        } else if (removeMesSpec) {
            messages[0] = "Spectrum: " + specname + " is REMOVED";
            messages[1] = "From the template " + templateName;
            messages[2] = "In the temporary document";
            Handler.instance().popMessage(messages, "Spectrum is removed", "info");
        } else if (!removeCache && !removeMesSpec) {
            messages[0] = "Spectrum: " + specname + "is NOT found";
            messages[1] = "In template: " + templateName + "neither in cache or temporary document";
            messages[2] = "Most likely is was  previously removed";
            Handler.instance().popMessage(messages, "Spectrum NOT found", "warning");
        }
        if (removeMesSpec || removeCache) return true;
        else return false;
    }

    /**
     * The new builder element is created, named after the selected spectrum, before the old
     * entries are removed. The rebuilt spectrum then goes through the same validation and build as
     * a fresh one.
     */
    private void updateSelectedSpectrum(ActionEvent event) {
        m_control.createElement("spectrum", "name", (String) lst_specs.getSelectedValue());
        removeSpectrumEntries();
        commitSpectrum((ActionEvent) null);
        btn_updateSpec.setEnabled(false);
    }

    private void commitSpectrum(ActionEvent event) {
        if (!validateInputs()) return;
        buildSpectrumElement();
        btn_mesTemplateSave.setEnabled(true);
    }

    /**
     * Completes the builder's current spectrum element and stores a clone of it in the cached copy
     * of the selected template. If the template is not cached yet, the document copy is cloned
     * into the cache first. The document itself is left alone until the cache is written out. Ends
     * by deleting the builder element, so a new one must be created before the next commit.
     */
    private void buildSpectrumElement() {
        Element spectrumElement = m_control.getBuilder().getElement();
        spectrumElement.addContent(new Element("var_type").addContent((String) cb_specVar.getSelectedItem()));
        spectrumElement.addContent(new Element("var_range_min").addContent(tf_minValue.getText()));
        spectrumElement.addContent(new Element("var_range_max").addContent(tf_maxValue.getText()));
        spectrumElement.addContent(new Element("var_num_pts").addContent(tf_numPoints.getText()));
        spectrumElement.addContent(new Element("var_unit").addContent(lbl_varUnit.getText()));
        spectrumElement.addContent(new Element("fixed_var_type").addContent((String) cb_fixedValue.getSelectedItem()));
        spectrumElement.addContent(new Element("fixed_var_value").addContent(tf_fixedValue.getText()));
        spectrumElement.addContent(new Element("fixed_var_unit").addContent(lbl_fixedUnit.getText()));
        Set paramSet = m_control.getSpecVar().keySet();
        String varName = "";
        String varError = "";
        String varUnit = "";
        // One parameter element is written per stored name/error pair, with the unit looked up
        // from the name.
        for (Iterator iterator = paramSet.iterator(); iterator.hasNext(); ) {
            varName = (String) iterator.next();
            Element varElement = new Element("parameter");
            varElement.addContent(new Element("name").addContent(new String(varName)));
            varError = (String) m_control.getSpecVar().get(varName);
            varUnit = ElliDerivConstants.getMatchingUnit(varName);
            varElement.addContent(new Element("unit").addContent(varUnit));
            varElement.addContent(new Element("error").addContent(new String(varError)));
            spectrumElement.addContent(varElement);
        }
        // clearing the key set empties the spectral variable map
        paramSet.clear();
        // The parameter selected in the combo box is always written last, as its own element,
        // after the stored ones.
        Element paramElement = new Element("parameter");
        String paramName = (String) cp_paramType.getSelectedItem();
        paramElement.addContent(new Element("name").addContent(paramName));
        varUnit = ElliDerivConstants.getMatchingUnit(paramName);
        paramElement.addContent(new Element("unit").addContent(varUnit));
        paramElement.addContent(new Element("error").addContent(tf_error.getText()));
        spectrumElement.addContent(paramElement);
        String specname = spectrumElement.getChildText("name");
        HashMap localCache = m_control.getLocalCache(10);
        TFProperties properties = m_control.getProperties();
        Element genElement = null;
        Element newElement = null;
        String templateName = (String) lst_templates.getSelectedValue();
        if ((genElement = (Element) localCache.get(templateName)) == null) {
            if ((newElement = properties.getMesTemplate(templateName)) != null) {
                localCache.put(templateName, newElement.clone());
                ((Element) localCache.get(templateName)).addContent((Element) spectrumElement.clone());
            }
        } else {
            ((Element) localCache.get(templateName)).addContent((Element) spectrumElement.clone());
        }
        LordanoListModel model = (LordanoListModel) lst_specs.getModel();
        // An updated spectrum keeps its existing list row. A new one is appended and selected; for
        // example, with 3 rows after adding, index 2 is selected.
        if (!model.contains(specname)) {
            model.addElement(specname);
            lst_specs.setSelectedIndex(model.size() - 1);
        }
        btn_addSpec.setEnabled(false);
        m_control.deleteElement();
    }

    /**
     * Runs in stages, and each stage reports one message. Within a stage, later failures overwrite
     * messages[0], so only one problem is shown. The stages are: empty fields, stored parameter
     * errors, variable rules, then numeric parsing. Returns false at the first failing stage.
     */
    private boolean validateInputs() {
        String[] messages = new String[2];
        boolean error = false;
        // Only the first empty field in this chain is flagged and coloured, since it is an else-if
        // chain.
        if (tf_fixedValue.getText().equals("")) {
            messages[0] = "Fixed Variable Value Is Not Specified";
            lbl_fixedValue.setForeground(Constants.error_color);
            error = true;
        } else if (tf_minValue.getText().equals("")) {
            messages[0] = "Min.Value of SpecVar Is Not Specified";
            lbl_minValue.setForeground(Constants.error_color);
            error = true;
        } else if (tf_maxValue.getText().equals("")) {
            messages[0] = "Max.Value of SpecVar Is Not Specified";
            lbl_maxValue.setForeground(Constants.error_color);
            error = true;
        } else if (tf_numPoints.getText().equals("")) {
            messages[0] = "Num.Step is not specified ";
            lbl_numPts.setForeground(Constants.error_color);
            error = true;
        } else if (tf_error.getText().equals("")) {
            messages[0] = "Measurement error is not specified";
            lbl_error.setForeground(Constants.error_color);
            error = true;
        }
        if (error) {
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Data is Missing", "error");
            return false;
        }
        // Labels turned red by an earlier attempt go back to normal only once every field is
        // filled.
        resetLabelColors();
        HashMap paramMap = m_control.getSpecVar();
        if (!paramMap.isEmpty()) {
            String valStr = null;
            for (Iterator iterator = paramMap.values().iterator(); iterator.hasNext(); ) {
                try {
                    valStr = (String) iterator.next();
                    // Only parseability is checked here; the parsed value is discarded.
                    Double.valueOf(valStr);
                } catch (Exception e) {
                    error = true;
                    messages[0] = "Measurement error= " + valStr + "  is not a valid number";
                }
            }
        }
        if (error) {
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Invalid error value", "error");
            return false;
        }
        String curParam = (String) cp_paramType.getSelectedItem();
        // Normal Reflectance or Normal Transmission, whether among the stored parameters or
        // currently selected, forces the fixed variable to be an angle of exactly "0". The check
        // compares text, so "0.0" or " 0" is rejected.
        boolean normalReflectance = paramMap.containsKey("Normal Reflectance") || paramMap.containsKey("Normal Transmission") || curParam.equals("Normal Reflectance") || curParam.equals("Normal Transmission");
        if (normalReflectance) {
            if (((String) cb_fixedValue.getSelectedItem()).equals("Wavelength")) {
                messages[0] = "Fixed Variable should be AOI - not a Wavelength";
                error = true;
            }
        }
        if (normalReflectance) {
            if (!tf_fixedValue.getText().equals("0")) {
                messages[0] = "Fixed AOI should be 0 for selected parameter";
                error = true;
            }
        }
        // Indexes are compared, not item text. This only means "same variable" while both boxes
        // list the same variables in the same order.
        if (cb_fixedValue.getSelectedIndex() == cb_specVar.getSelectedIndex()) {
            messages[0] = "Fixed and Spectral cannot be the same";
            error = true;
        }
        if (error) {
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Invalid parameter", "error");
            return false;
        }
        // "value" always holds the field currently being parsed, so the message names the
        // offending text.
        String value = null;
        Double d;
        try {
            value = tf_fixedValue.getText();
            d = Double.valueOf(value);
            // Double.valueOf accepts the text "NaN", so it is rejected explicitly. "Infinity"
            // still passes. The point count is parsed as a double, so "2.5" is accepted.
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_minValue.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_maxValue.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_numPoints.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
            value = tf_error.getText();
            d = Double.valueOf(value);
            if (d.isNaN()) throw new NumberFormatException("error");
        } catch (Exception ex) {
            messages[0] = value + " is an invalid number";
            messages[1] = "Please Correct the Problem";
            Handler.instance().popMessage(messages, "Invalid parameter value", "error");
            return false;
        }
        return true;
    }

    private void resetLabelColors() {
        lbl_fixedValue.setForeground(Constants.label_color);
        lbl_minValue.setForeground(Constants.label_color);
        lbl_maxValue.setForeground(Constants.label_color);
        lbl_maxValue.setForeground(Constants.label_color);
        lbl_numPts.setForeground(Constants.label_color);
        lbl_error.setForeground(Constants.label_color);
    }

    /**
     * Writes the cached templates into the configuration document; saving to file is a separate
     * step.
     */
    private void saveCacheToDocument(ActionEvent event) {
        m_control.addCacheToDoc(10);
    }

    /**
     * Only confirmation 0 proceeds. Clears the template cache slot and the edit fields, then
     * rebuilds the template list from the configuration.
     */
    private void discardChanges(ActionEvent event) {
        String[] messages = new String[2];
        messages[0] = "All changes that were NOT saved will be discarded";
        messages[1] = "Do you want to proceed? ";
        int result = Handler.instance().popConfirmDialog(messages, "Warning Discarding Changes", "YES_NO", 2);
        if (result == 0) {
            m_control.cleanLocalCache(10);
            clearSpecFields();
            tf_templateName.setText("");
            tf_specCreate.setText("");
            ((LordanoListModel) lst_specs.getModel()).clear();
            loadMeasurementTemplates();
        }
    }

    /**
     * A failed save is reported with the exception's info text; nothing is retried.
     */
    private void saveConfiguration(ActionEvent event) {
        try {
            TFProperties properties = m_control.getProperties();
            properties.saveProperties((String) null);
            String[] messageString = new String[]{"Configuration File is Saved Successfully"};
            Handler.instance().popMessage(messageString, "Success saving Configuration", "info");
        } catch (ExcpConfigIOError excp) {
            String[] messageString = {"Error Saving Configuration File", "Following error is reported:", excp.getInfo()};
            Handler.instance().popMessage(messageString, "Error saving Configuration", "error");
        }
    }

    /**
     * Order matters: the builder element is dropped, every cache is cleared, the configuration is
     * reloaded, and only then are the controls refilled from it.
     */
    private void resetAllConfiguration(ActionEvent event) {
        String[] messages = new String[3];
        messages[0] = "All cached and saved  will be discarded";
        messages[1] = "(Data saved to file using SaveAll button is NOT affected";
        messages[1] = "Configuration from LordaNo_config.xml will be reloaded";
        messages[2] = "Do you want to proceed?";
        int result = Handler.instance().popConfirmDialog(messages, "Data Delete Warning", "YES_NO", 2);
        if (result == 0) {
            m_control.deleteElement();
            m_control.cleanAllCache();
            m_control.reloadProp();
            populateFromProperties();
        }
    }

    /**
     * Hides before disposing, as the window-closing path also does.
     */
    private void closeDialog(ActionEvent event) {
        setVisible(false);
        dispose();
    }

    private void handleNoOp(ActionEvent event) {
    }

    private void closeWindow(WindowEvent event) {
        setVisible(false);
        dispose();
    }

    /**
     * Each true call registers a new listener, but only the latest can be removed. Calls should
     * alternate between true and false.
     */
    private void setParamTypeListening(boolean action) {
        if (action) {
            cp_paramTypeListener = new cp_paramTypeItemListener();
            cp_paramType.addItemListener(cp_paramTypeListener);
        } else {
            if (cp_paramTypeListener != null) {
                cp_paramType.removeItemListener(cp_paramTypeListener);
            }
        }
    }

    /**
     * Index 0 shows one convention image; any other index shows the other.
     */
    private void updateImageConvention(ActionEvent event) {
        JComboBox tmp = (JComboBox) event.getSource();
        if (tmp.getSelectedIndex() == 0) {
            lbl_imageConvention.setIcon(Handler.instance().getImage("azzam.gif"));
        } else {
            lbl_imageConvention.setIcon(Handler.instance().getImage("bil.gif"));
        }
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        PropertiesDialog propertiesDialog = new PropertiesDialog(frame, true);
        propertiesDialog.show();
    }

    /**
     * These static forwarders let listener classes reach the dialog's private members.
     */
    static void forwardWindowClosing(PropertiesDialog dialog, WindowEvent event) {
        dialog.closeWindow(event);
    }

    static void forwardTemplateSelected(PropertiesDialog dialog, MouseEvent event) {
        dialog.onTemplateSelected2(event);
    }

    static JPopupMenu getTemplatePopupMenu(PropertiesDialog dialog) {
        return dialog.pm_template;
    }

    static void forwardShowSpectrum(PropertiesDialog dialog, MouseEvent event) {
        dialog.showSpectrum(event);
    }

    static void forwardMouseEnter(PropertiesDialog dialog, MouseEvent event) {
        dialog.ignoreMouseEnter(event);
    }

    static void forwardLoadMaterialTemplate(PropertiesDialog dialog, MouseEvent event) {
        dialog.loadMaterialTemplate(event);
    }
}
