package lordano.ui.dialog;
import java.io.File;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.log4j.Category;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;
import lordano.ui.controls.PropertiesCntl;
import lordano.utils.LordanoListModel;
import lordano.utils.config.ConfigVariable;
import lordano.utils.config.TFProperties;

public class PropertiesDialog extends JDialog {
    private PropertiesCntl m_control;
    private Category m_cat= Category.getInstance("lordano.ui.dialog.PropertiesDialog");
    private JComboBox cb_fixedValue;
    private JTextField tf_fixedValue;
    private JComboBox cb_specVar;
    private JTextField tf_minValue;
    private JTextField tf_maxValue;
    private JTextField tf_numPoints;
    private JTextField tf_error;
    private JButton btn_addSpec;
    private JButton btn_updateSpec;
    private JButton btn_removeSpec;
    private JList lst_specs;
    private JList lst_templates;
    private JButton btn_mesTemplateSave;
    private JButton btn_matTemplateSave;
    private JList lst_matTemplates;
    private JList lst_wInTemplate;
    private JList lst_wlAvailable;
    private JButton btn_addWl;
    private JButton btn_removeWl;
    private JList lst_wlSelected;
    private JButton btn_addSelectedWl;
    private JButton btn_removeSelectedWl;
    private JButton btn_matTemplateUpdate;
    private JRadioButton rb_substrate;
    private JRadioButton rb_filmstack;
    private JTextField tf_preload;
    private JRadioButton rb_matRepository;
    private JRadioButton rb_matDB;
    private JTextField tf_matSource;
    private JRadioButton rb_flmRepository;
    private JRadioButton rb_flmDB;
    private JTextField tf_flmSource;
    private JTextField tf_mesSource;
    private JRadioButton rb_mesDir;
    private JRadioButton rb_mesDB;
    private JTextField tf_dbUrl;
    private JTextField tf_dbName;
    private JTextField tf_dbPass;
    private JTextField tf_driver;
    private JComboBox cb_wlUnit;
    private JComboBox cb_optUnit;
    private JTextField tf_wlAccuracy;
    private JComboBox cb_defRefConvention;
    private JComboBox cb_defDeltaConvention;
    private JTextField tf_defWlParam;
    private JTextField tf_defAoiParam;
    private JComboBox cb_defFixedTypeParam;
    private JComboBox cb_defVarTypeParam;
    private JTextField tf_defSpecMinWl;
    private JTextField tf_defSpecMaxWl;
    private JTextField tf_defSpecPtsWl;
    private JCheckBox chb_defSpecFull;
    private JTextField tf_defSpecMinAOI;
    private JTextField tf_defSpecMaxAOI;
    private JTextField tf_defSpecPtsAOI;
    private JTextField tf_parMat_min;
    private JTextField tf_parMat_max;
    private JTextField tf_parMat_pts;
    private JButton btn_simulSave;
    private JList lst_simParamAllList;
    private JList lst_simParamSelList;
    private JButton btn_simParamAdd;
    private JButton btn_simParamRemove;
    private JButton btn_simTemSave;
    private JList lst_simTemList;
    private JComboBox cb_calcSelect;
    private JTextField tf_calcIter;
    private JTextField tf_calcFit;
    private JCheckBox chb_calcDisplayModel;
    private JCheckBox chb_calcDisplayInterval;
    /**
     * Fills every control of the dialog from the stored properties. It reads each setting by its
     * numeric key and resets the list models it replaces.
     */
    private void populateFromProperties() {
        TFProperties properties= m_control.getProperties();

        //Measurement Templates
        loadMeasurementTemplates();

        //Material Templates
        loadMaterialTemplates();

        //wavelength in material template
        ConfigVariable probe= properties.getProperty(102, false);
        String[] probe_data= probe.getValues();

        //reset content
        lst_wlAvailable.setModel(new LordanoListModel());
        ((LordanoListModel) lst_wlAvailable.getModel()).addFreshArray(probe_data);

        // The template and selected wavelength lists start empty, while the available list is
        // filled above.
        lst_wInTemplate.setModel(new LordanoListModel());
        lst_wlSelected.setModel(new LordanoListModel());

        // Default Settings
        probe= properties.getProperty(27, false);
        // Only the exact string "material" selects substrate. Any other value, including empty,
        // selects filmstack.
        if(probe.getValue().equals("material")) {
            rb_substrate.setSelected(true);
        } else {
            rb_filmstack.setSelected(true);
        }
        tf_preload.setText(properties.getProperty(26, false).getValue());

        // source
        probe= properties.getProperty(20, false);
        // A non-empty repository path is joined to the file name. For example, "data" and
        // "mat.xml" give "data/mat.xml" on Unix. Otherwise the file name alone is shown.
        if(!probe.getValue().equals("")) {
            // path to the material repo
            tf_matSource.setText(probe.getValue() + File.separator + properties.getProperty(21, false).getValue());
            rb_matRepository.setSelected(true);
        } else {
            tf_matSource.setText(properties.getProperty(21, false).getValue());
            rb_matRepository.setSelected(false);
        }
        probe= properties.getProperty(22, false);
        if(!probe.getValue().equals("")) {
            // path to the filmstack repo
            tf_flmSource.setText(probe.getValue() + File.separator + properties.getProperty(23, false).getValue());
            rb_flmRepository.setSelected(true);
        } else {
            tf_flmSource.setText(properties.getProperty(23, false).getValue());
            rb_flmRepository.setSelected(false);
        }
        probe= properties.getProperty(25, false);
        // Only an empty value fills the measurement source. Any other value leaves the field and
        // radio button as they were.
        if(probe.getValue().equals("")) { // directory
            tf_mesSource.setText(properties.getProperty(24, false).getValue());
            rb_mesDir.setSelected(true);
        }

        // This runs after the source fields are filled, so their values remain visible but cannot
        // be edited.
        disableSourceFields();

        // Reference Values
        cb_defRefConvention.setSelectedItem(properties.getProperty(409, false).getValue());
        System.out.println("Convention= "+properties.getProperty(409, false).getValue());
        String dc= properties.getProperty(410, false).getValue();
        System.out.println("Delta convention= "+dc);
        // Only the exact string "half" selects the first delta convention. Anything else selects
        // the second.
        if(dc.equals("half")) {
            cb_defDeltaConvention.setSelectedIndex(0);
        } else {
            cb_defDeltaConvention.setSelectedIndex(1);
        }


        // The model is replaced before selecting, so the stored index refers to positions in
        // Wavelength.Label.
        cb_wlUnit.setModel(new DefaultComboBoxModel<String>(Wavelength.Label));
        // div starts at 0 so that a non-numeric unit setting still selects the first unit instead
        // of leaving the combo box unset.
        int div=0;
        try {
            div= Integer.parseInt(properties.getProperty(40, false).getValue());
        } catch (NumberFormatException e) {
            m_cat.error("Wavelength Unit error",e);
        }
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index past the end, so
        // the stored unit number must fall within Wavelength.Label.
        cb_wlUnit.setSelectedIndex(div);

        // The stored index refers to positions in OptCnst.Label_Combo_Unit.
        cb_optUnit.setModel(new DefaultComboBoxModel<String>(OptCnst.Label_Combo_Unit));
        try {
            div= Integer.parseInt(properties.getProperty(41, false).getValue());
        } catch (NumberFormatException e) {
            m_cat.error("Optical Unit Error",e);
        }
        cb_optUnit.setSelectedIndex(div);
        tf_wlAccuracy.setText(properties.getProperty(42, false).getValue());
        tf_parMat_min.setText(properties.getProperty(43, false).getValue());
        tf_parMat_max.setText(properties.getProperty(44, false).getValue());
        tf_parMat_pts.setText(properties.getProperty(45, false).getValue());

        // Fixed values
        tf_defWlParam.setText(properties.getProperty(46, false).getValue());
        tf_defAoiParam.setText(properties.getProperty(47, false).getValue());
        // One try block covers both parses, so if the fixed-type value fails to parse, the
        // variable-type value is never applied either.
        try {
            int fvt=Integer.parseInt(properties.getProperty(48, false).getValue());
            cb_defFixedTypeParam.setSelectedIndex(fvt);
            fvt=Integer.parseInt(properties.getProperty(49, false).getValue());
            cb_defVarTypeParam.setSelectedIndex(fvt);
        } catch (NumberFormatException e) {
            m_cat.error("Reading Variable Error", e);
        }

        // Spectroscopic values
        boolean defVal= Boolean.valueOf(properties.getProperty(404, false).getValue()).booleanValue();
        if(defVal) {
            tf_defSpecMinWl.setEnabled(false);
            tf_defSpecMaxWl.setEnabled(false);
        } else {
            tf_defSpecMinWl.setText(properties.getProperty(401, false).getValue());
            tf_defSpecMaxWl.setText(properties.getProperty(402, false).getValue());
        }

        tf_defSpecPtsWl.setText(properties.getProperty(403, false).getValue());
        chb_defSpecFull.setSelected(defVal);

        tf_defSpecMinAOI.setText(properties.getProperty(405, false).getValue());
        tf_defSpecMaxAOI.setText(properties.getProperty(406, false).getValue());
        tf_defSpecPtsAOI.setText(properties.getProperty(407, false).getValue());
        //simulations templates
       String[] el= properties.getProperty(62, false).getValues();
        ((LordanoListModel)lst_simTemList.getModel()).addFreshArray(el);
        // New empty models replace the current ones, so earlier selections are dropped before the
        // available parameters are added.
        lst_simParamSelList.setModel(new LordanoListModel());
        lst_simParamAllList.setModel(new LordanoListModel());
        // available parameters for simulations
       el= properties.getProperty(63, false).getValues();
        ((LordanoListModel)lst_simParamAllList.getModel()).addFreshArray(el);
        // buttons active / inactive
        btn_simParamAdd.setEnabled(false);
        // All simulation buttons start disabled whatever the loaded data is.
        btn_simParamRemove.setEnabled(false);
        btn_simTemSave.setEnabled(false);
        btn_simulSave.setEnabled(false);
        //calculation options
        el= properties.getProperty(95,false).getValues();
        // Items are appended to whatever the combo box already holds, so running this again lists
        // each entry twice.
        for (int i = 0; i < el.length; i++) {
			cb_calcSelect.addItem(el[i]);
		}
        tf_calcIter.setText(properties.getProperty(91, false).getValue());
        tf_calcFit.setText(properties.getProperty(92, false).getValue());
        String calcSt = properties.getProperty(93, false).getValue();
        // Boolean.valueOf gives false for null or any text other than "true".
        chb_calcDisplayModel.setSelected(Boolean.valueOf(calcSt));
        calcSt = properties.getProperty(94, false).getValue();
        chb_calcDisplayInterval.setSelected(Boolean.valueOf(calcSt));
    }

    /**
     * Replaces the measurement template list, clears the specification list and disables saving.
     */
    private void loadMeasurementTemplates() {
        String[] templates= m_control.getProperties().getProperty(73, false).getValues();
        lst_templates.setModel(new LordanoListModel());
        ((LordanoListModel) lst_templates.getModel()).addFreshArray(templates);
        btn_mesTemplateSave.setEnabled(false);
        lst_specs.setModel(new LordanoListModel());
    }

    /**
     * Replaces the material template list with a fresh model holding the stored templates.
     */
    private void loadMaterialTemplates() {
        String[] mat_templates= m_control.getProperties().getProperty(100, false).getValues();
        lst_matTemplates.setModel(new LordanoListModel());
        ((LordanoListModel) lst_matTemplates.getModel()).addFreshArray(mat_templates);
    }

    private void setSpecButtonsEnabled(boolean enabled) {
        btn_addSpec.setEnabled(enabled);
        btn_removeSpec.setEnabled(enabled);
        btn_updateSpec.setEnabled(enabled);
    }

    private void setSpecVarControlsEnabled(boolean enabled) {
        cb_fixedValue.setEnabled(enabled);
        cb_specVar.setEnabled(enabled);
    }

    private void clearSpecFields() {
        tf_fixedValue.setText("");
        tf_minValue.setText("");
        tf_maxValue.setText("");
        tf_numPoints.setText("");
        tf_error.setText("");
    }

    private void setMaterialTemplateButtonsEnabled(boolean enabled) {
        btn_matTemplateSave.setEnabled(enabled);
        btn_addWl.setEnabled(enabled);
        btn_removeWl.setEnabled(enabled);
        btn_addSelectedWl.setEnabled(enabled);
        btn_removeSelectedWl.setEnabled(enabled);
        btn_matTemplateUpdate.setEnabled(enabled);
    }

    /**
     * The source and database fields are read-only in this dialog. The repository radio buttons
     * stay enabled.
     */
    private void disableSourceFields() {
        // disable the source and database fields
        tf_preload.setEnabled(false);
        tf_matSource.setEnabled(false);
        tf_flmSource.setEnabled(false);
        tf_mesSource.setEnabled(false);
        tf_driver.setEnabled(false);
        tf_dbUrl.setEnabled(false);
        tf_dbName.setEnabled(false);
        tf_dbPass.setEnabled(false);
        rb_matDB.setEnabled(false);
        rb_flmDB.setEnabled(false);
        rb_mesDB.setEnabled(false);

    }
}
