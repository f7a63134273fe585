package lordano.ui.dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PropertiesDialog extends JDialog {
    private JButton btn_SaveAll;
    private JButton btn_CancelAll;
    private JButton btn_CloseAll;
    private JComboBox cb_fixedValue;
    private JComboBox cb_specVar;
    private JTextField tf_minValue;
    private JComboBox cp_paramType;
    private JButton btn_addSpec;
    private JButton btn_updateSpec;
    private JButton btn_removeSpec;
    private JButton btn_create;
    private JButton btn_mesTemplateSave;
    private JButton btn_mesTemplateCancel;
    private JMenuItem mi_template;
    private JButton btn_specCreate;
    private JButton btn_matTemplateSave;
    private JButton btn_matTemplateCancel;
    private JButton btn_createWlTemplate;
    private JRadioButton rb_fixedWl;
    private JRadioButton rb_wlRange;
    private JButton btn_addWl;
    private JButton btn_removeWl;
    private JButton btn_addSelectedWl;
    private JButton btn_removeSelectedWl;
    private JCheckBox chb_allWavelengths;
    private JButton btn_matTemplateUpdate;
    private JButton btn_sourceSave;
    private JButton btn_preload;
    private JButton btn_preloadDef;
    private JButton btn_matSource;
    private JButton btn_matDef;
    private JButton btn_flmSource;
    private JButton btn_flmDefault;
    private JButton btn_mesSource;
    private JButton btn_mesDef;
    private JComboBox cb_wlUnit;
    private JComboBox cb_optUnit;
    private JButton btn_defSave;
    private JComboBox cb_defRefConvention;
    private JCheckBox chb_defSpecFull;
    private JButton btn_simulSave;
    private JButton btn_Cancel;
    private JComboBox cb_simFixedParam;
    private JButton btn_simParamAdd;
    private JButton btn_simParamRemove;
    private JCheckBox chb_simWl;
    private JButton btn_simTemCreate;
    private JButton btn_simTemSave;
    private JButton btn_simTemDelete;
    private JButton btn_calcSave;
    private JCheckBox chb_calcDisplayModel;
    private JCheckBox chb_calcDisplayInterval;
    /**
     * One listener shared by every control in the dialog. It tells them apart by comparing the
     * event source against the fields with ==, so each field must still hold the same instance the
     * listener was registered on. If a field is reassigned after registration, that control's
     * events match no branch and are silently dropped.
     */
    public class GlobalAction
        implements ActionListener {
        
        public GlobalAction() {
            super();
        }
        
        /**
         * Each source maps to exactly one handler. A source that matches no field does nothing, so
         * a new control needs both a field and a branch here.
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if ( source == mi_template ) {
                onMiTemplateAction(e);
            }
            else if ( source == btn_SaveAll ) {
                onSaveAllAction(e);
            }
            else if ( source == btn_CancelAll ) {
                onCancelAllAction(e);
            }
            else if ( source == btn_CloseAll ) {
                onCloseAllAction(e);
            }
            else if ( source == cb_fixedValue ) {
                // JComboBox also fires an ActionEvent when its selection is set from code, so
                // programmatic updates to this combo run its handler too.
                onFixedValueAction(e);
            }
            else if ( source == btn_addSpec ) {
                onAddSpecAction(e);
            }
            else if ( source == btn_updateSpec ) {
                onUpdateSpecAction(e);
            }
            else if ( source == btn_removeSpec ) {
                onRemoveSpecAction(e);
            }
            else if ( source == btn_specCreate ) {
                onSpecCreateAction(e);
            }
            else if ( source == cb_specVar ) {
                onSpecVarAction(e);
            }
            else if ( source == tf_minValue ) {
                // A JTextField fires an ActionEvent only when Enter is pressed. Text typed and
                // then left by moving focus never reaches this handler.
                onMinValueAction(e);
            }
            else if ( source == cp_paramType ) {
                // The same combo is also observed by cp_paramTypeItemListener. One selection
                // change therefore reaches both onParamTypeAction and onParamTypeChanged.
                onParamTypeAction(e);
            }
            else if ( source == btn_mesTemplateSave ) {
                onMesTemplateSaveAction(e);
            }
            else if ( source == btn_mesTemplateCancel ) {
                onMesTemplateCancelAction(e);
            }
            else if ( source == btn_create ) {
                onCreateAction(e);
            }
            else if ( source == btn_matTemplateSave ) {
                onMatTemplateSaveAction(e);
            }
            else if ( source == btn_matTemplateCancel ) {
                onMatTemplateCancelAction(e);
            }
            else if ( source == btn_createWlTemplate ) {
                onCreateWlTemplateAction(e);
            }
            else if ( source == btn_matTemplateUpdate ) {
                onMatTemplateUpdateAction(e);
            }
            else if ( source == rb_fixedWl ) {
                // Toggle buttons fire an ActionEvent on user clicks but not on setSelected, so
                // state set from code bypasses these handlers.
                onFixedWlAction(e);
            }
            else if ( source == rb_wlRange ) {
                onWlRangeAction(e);
            }
            else if ( source == btn_addWl ) {
                onAddWlAction(e);
            }
            else if ( source == btn_removeWl ) {
                onRemoveWlAction(e);
            }
            else if ( source == btn_addSelectedWl ) {
                onAddSelectedWlAction(e);
            }
            else if ( source == btn_removeSelectedWl ) {
                onRemoveSelectedWlAction(e);
            }
            else if ( source == chb_allWavelengths ) {
                // The ActionEvent arrives after the box has already toggled, so the handler sees
                // the new checked state.
                onAllWavelengthsAction(e);
            }
            else if ( source == btn_sourceSave ) {
                onSourceSaveAction(e);
            }
            else if ( source == btn_preload ) {
                onPreloadAction(e);
            }
            else if ( source == btn_preloadDef ) {
                onPreloadDefAction(e);
            }
            else if ( source == btn_matSource ) {
                onMatSourceAction(e);
            }
            else if ( source == btn_matDef ) {
                onMatDefAction(e);
            }
            else if ( source == btn_flmSource ) {
                onFlmSourceAction(e);
            }
            else if ( source == btn_flmDefault ) {
                onFlmDefaultAction(e);
            }
            else if ( source == btn_mesSource ) {
                onMesSourceAction(e);
            }
            else if ( source == btn_mesDef ) {
                onMesDefAction(e);
            }
            else if ( source == btn_defSave ) {
                onDefSaveAction(e);
            }
            else if ( source == cb_wlUnit ) {
                onWlUnitAction(e);
            }
            else if ( source == cb_optUnit ) {
                onOptUnitAction(e);
            }
            else if ( source == chb_defSpecFull ) {
                onDefSpecFullAction(e);
            }
            else if ( source == btn_simulSave ) {
                onSimulSaveAction(e);
            }
            else if ( source == btn_Cancel ) {
                onCancelAction(e);
            }
            else if ( source == cb_simFixedParam ) {
                onSimFixedParamAction(e);
            }
            else if ( source == btn_simParamAdd ) {
                onSimParamAddAction(e);
            }
            else if ( source == btn_simParamRemove ) {
                onSimParamRemoveAction(e);
            }
            else if ( source == chb_simWl ) {
                onSimWlAction(e);
            }
            else if ( source == btn_simTemCreate ) {
                onSimTemCreateAction(e);
            }
            else if ( source == btn_simTemSave ) {
                onSimTemSaveAction(e);
            }
            else if ( source == btn_simTemDelete ) {
                onSimTemDeleteAction(e);
            }
            else if ( source == btn_calcSave ) {
                onCalcSaveAction(e);
            }
            else if ( source == chb_calcDisplayModel ) {
                onCalcDisplayModelAction(e);
            }
            else if ( source == chb_calcDisplayInterval ) {
                onCalcDisplayIntervalAction(e);
            }
            else if ( source == cb_defRefConvention ) {
                onDefRefConventionAction(e);
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // item listener
    ////////////////////////////////////////////////////////////////////////////////
    
    class cp_paramTypeItemListener
        implements ItemListener {
        /**
         * This is a non-static inner class, so it needs an enclosing dialog instance to be
         * created.
         */
        cp_paramTypeItemListener() {
            super();
        }
        
        /**
         * JComboBox fires one ItemEvent for the deselected item and one for the newly selected
         * item. This handler therefore runs twice per change, unless it checks e.getStateChange().
         * Deselecting without a new selection produces only the DESELECTED event.
         */
        public void itemStateChanged(ItemEvent e) {
            onParamTypeChanged(e);
        }
    }
}
