package lordano.ui.dialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.apache.log4j.Category;
import org.jdom.Element;
import lordano.ui.controls.PropertiesCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFProperties;

/**
 * Dialog for editing the definition, simulation and calculation settings held in the TFProperties
 * returned by m_control. New simulation templates stay in a local cache until btn_simulSave writes
 * them into the document.
 */
public class PropertiesDialog extends JDialog {
//-------------------------------------------------------------------------
// BUILT-IN PROPERTY COMPONENTS
//-------------------------------------------------------------------------
    private PropertiesCntl    m_control;

    private Category m_cat = Category.getInstance("lordano.ui.dialog.PropertiesDialog");

    // definition panel
    private JTextField        tf_defSpecMinWl;
    private JTextField        tf_defSpecMaxWl;
    private JCheckBox         chb_defSpecFull;


	// simulation panel
    private JButton           btn_simulSave;
    
    private JComboBox         cb_simFixedParam;
    private JLabel            lbl_simFixedAoi;
    private JTextField        tf_simFixedAoiWl;
    private JList             lst_simParamAllList;
    private JList             lst_simParamSelList;
    private JButton  	      btn_simParamAdd;
    private JButton    	      btn_simParamRemove;
    private JTextField        tf_simResWl;
    private JTextField        tf_simResAoi;
    
    private JTextField        tf_simAoiMin;
    private JTextField        tf_simAoiMax;
    private JTextField        tf_simAoiStep;
    private JLabel            lbl_simAoiMin;
    private JLabel            lbl_simAoiMax;
    private JLabel            lbl_simAoiStep;
    
    private JTextField        tf_simWlMin;
    private JLabel            lbl_simWlMin;
    private JTextField        tf_simWlMax;
    private JTextField        tf_simWlStep;
    private JLabel            lbl_simWlMax;
    private JLabel            lbl_simWlStep;
    private JCheckBox		  chb_simWl;
    
    private JButton btn_simTemSave;
    private JList lst_simTemList;
    private JLabel lbl_simTemSelect;


    // calculation panel

    private JComboBox cb_calcSelect;
    private JTextField tf_calcIter;
    private JTextField tf_calcFit;
    private JCheckBox  chb_calcDisplayModel;
    private JCheckBox  chb_calcDisplayInterval;


//*************************************************************************
// ACTION HANDLERS
//*************************************************************************

    // nothing to do
    private void onCalcSelectAction(ActionEvent evt) {}

    // nothing to do
    private void onCalcOptionAction(ActionEvent evt) {}

    private void saveCalculationTemplate(ActionEvent evt) {
        try {
            m_cat.debug("Calculation template is being saved");
            // ok, save in memory
            TFProperties prop = m_control.getProperties();
            Element oldCal = prop.getCalculationElement();
            Element cal = new Element("calculation");
            // The algorithm list is carried over from the old element. It is cloned because a JDOM
            // element that still has a parent cannot be added to another one.
            Element alg = (Element) oldCal.getChild("available_algorithms").clone();
            cal.addContent(alg);
            Element tmp = new Element("algorithm");
            tmp.addContent((String) cb_calcSelect.getSelectedItem()); // get selected
            cal.addContent(tmp);
            tmp = new Element("max_iterations");
            tmp.addContent(tf_calcIter.getText());
            cal.addContent(tmp);
            tmp = new Element("min_fit_error");
            tmp.addContent(tf_calcFit.getText());
            cal.addContent(tmp);
            Element pres = new Element("presentation");
            Element presTmp = new Element("calc_mes_plot");
            presTmp.addContent(String.valueOf(chb_calcDisplayModel.isSelected()));
            pres.addContent(presTmp);
            presTmp = new Element("conf_interval");
            presTmp.addContent(String.valueOf(chb_calcDisplayInterval.isSelected()));
            pres.addContent(presTmp);
            cal.addContent(pres);
            // The whole calculation element is replaced, not edited in place. Every child
            // therefore has to be rebuilt above, or it is lost.
            prop.removeNamedElement(null, oldCal);
            prop.addElement(null, cal);
        }
        catch (Exception e) {
            // Any exception is only logged. If it happens before the remove, the stored
            // calculation element is left as it was.
            m_cat.error("Saving Calculation Template", e);
        }
    }


    /**
     * Enables the range fields of the quantity being swept: 0 is AOI, 1 is wavelength, 2 is both.
     * The fixed-value field is only used in modes 0 and 1.
     */
    private void updateSimFixedParamFields(ActionEvent evt) {
        switch (cb_simFixedParam.getSelectedIndex())
        {
        case 0:         // AOI
          tf_simFixedAoiWl.setEnabled(true);
          tf_simAoiMin.setEnabled(true);
          tf_simAoiMax.setEnabled(true);
          tf_simAoiStep.setEnabled(true);
          tf_simWlMin.setEnabled(false);
          tf_simWlMax.setEnabled(false);
          tf_simWlStep.setEnabled(false);
          break;
        case 1:         // wavelenght
          tf_simFixedAoiWl.setEnabled(true);
          tf_simAoiMin.setEnabled(false);
          tf_simAoiMax.setEnabled(false);
          tf_simAoiStep.setEnabled(false);
          // setSelected fires no ActionEvent, so the wavelength min/max fields are disabled here
          // directly. Only the step stays editable.
          chb_simWl.setSelected(true);
          tf_simWlMin.setEnabled(false);
          tf_simWlMax.setEnabled(false);
          tf_simWlStep.setEnabled(true);
          break;
        case 2:         // theta/wavelength
          tf_simFixedAoiWl.setEnabled(false);
          tf_simAoiMin.setEnabled(true);
          tf_simAoiMax.setEnabled(true);
          tf_simAoiStep.setEnabled(true);
          tf_simWlMin.setEnabled(true);
          tf_simWlMax.setEnabled(true);
          tf_simWlStep.setEnabled(true);
          break;
        default:
          break;
        }

    }


    /**
     * When auto range is checked, min/max are cleared and disabled, and a saved template keeps
     * only the flag. Unchecking does not bring back the earlier text.
     */
    private void updateSimWavelengthFields(ActionEvent evt) {
      if(chb_simWl.isSelected())
      {
        tf_simWlMin.setText("");
        tf_simWlMax.setText("");
        tf_simWlMin.setEnabled(false);
        tf_simWlMax.setEnabled(false);
      }
      else
      {
        tf_simWlMin.setEnabled(true);
        tf_simWlMax.setEnabled(true);
      }
    }

    // nothing to do
    private void onParamAllListPressed(MouseEvent evt) {}

    private void enableParamAddButton(MouseEvent evt) {
        btn_simParamAdd.setEnabled(true);
    }

    // nothing to do
    private void onParamSelListPressed(MouseEvent evt) {}

    private void enableParamRemoveButton(MouseEvent evt) {
        btn_simParamRemove.setEnabled(true);
    }

    // nothing to do
    private void onTemplateListPressed(MouseEvent evt) {}

    private void onTemplateSelected(MouseEvent evt) {
      String simTemSelect = (String) lst_simTemList.getSelectedValue();
      lbl_simTemSelect.setText(simTemSelect);
      btn_simTemSave.setEnabled(true);

     // get template from memory
      TFProperties props = m_control.getProperties();
      // check if data exist in file or just new (and cached) one
      int selInd = lst_simTemList.getSelectedIndex();
      List tempList = props.getContentElement("simulation_templates:").getChildren("template");

      // Template list indices are matched to stored templates by position. An index past the
      // stored count means the template was added this session and exists only in the cache. For
      // example, with 3 stored templates and selInd 3, size 3 < 4, so the lookup goes to the
      // cache.
      if(tempList.isEmpty() || tempList.size() < selInd+1)
      {
    	  Element simTemp = (Element) m_control.getLocalCache(50).get(simTemSelect);
    	  if(simTemp != null)
    	  {
            loadTemplateIntoFields(simTemp);
          }
          else
          {
    	    String[] msg = new String[3];
            msg[0] = "Template " + simTemSelect + " is NOT found";
    	    msg[1] = "In the local Cache- the data was NOT saved"; 
    	    msg[2] = "Please re-enter the data and SAVE template"; 
    	    Handler.instance().popMessage(msg,"Data is NOT Available","error");
    	  }
      }
      else
      {
        // the template is stored in the file, use the stored one
        Element simTemp = props.getNamedElement("simulation_templates:","template","name",simTemSelect);
        if(simTemp != null)
        {
          loadTemplateIntoFields(simTemp);
        }
      }
    }

    private void loadTemplateIntoFields(Element simTemp)
    {
          TFProperties props = m_control.getProperties();
          int fixed;
          try
          {
            // Any exception while reading or parsing the fixed parameter falls back to index 1,
            // the wavelength mode.
            fixed = Integer.parseInt(props.getNestedProperty(50,simTemp,false).getValue());
          }
          catch (Exception e)
          {
            fixed = 1;
          }
          // Valid indices are 0 (AOI), 1 (wavelength) and 2 (both), as in
          // updateSimFixedParamFields.
          cb_simFixedParam.setSelectedIndex(fixed);
          tf_simFixedAoiWl.setText(props.getNestedProperty(51,simTemp,false).getValue());
          String[] retSt = props.getNestedProperty(61,simTemp,false).getValues();

          LordanoListModel tflm = (LordanoListModel) lst_simParamSelList.getModel();
          tflm.addFreshArray(retSt);
          tf_simResWl.setText(props.getNestedProperty(52,simTemp,false).getValue());
          tf_simResAoi.setText(props.getNestedProperty(53,simTemp,false).getValue());

          tf_simAoiMin.setText(props.getNestedProperty(58,simTemp,false).getValue());
          tf_simAoiMax.setText(props.getNestedProperty(59,simTemp,false).getValue());
          tf_simAoiStep.setText(props.getNestedProperty(60,simTemp,false).getValue());

          tf_simWlMin.setText(props.getNestedProperty(54,simTemp,false).getValue());
          tf_simWlMax.setText(props.getNestedProperty(55,simTemp,false).getValue());
          tf_simWlStep.setText(props.getNestedProperty(56,simTemp,false).getValue());
  		  // get flag for auto wavelength range
  		  if(props.getNestedProperty(57,simTemp,false).getValue().equals("true"))
  		  {
  		    chb_simWl.setSelected(true);
  		  }
    }



    /**
     * Validation runs first. The template is then built as name, fixed, calculated_parameters,
     * resolution, range element(s) and filmstack_range, and stored only in the cache under its
     * list name.
     */
    private void saveSimTemplate(ActionEvent evt) {
      // validate
      if(!validateSimulationInputs())
      {
        return;
      }
      // ok, save in memory
      Element simTemp = null;
      // get name
      String selTemp = (String) lst_simTemList.getSelectedValue();
      simTemp = new Element("template");
      Element temp = new Element("name");
      temp.addContent(selTemp);
      simTemp.addContent(temp);
      // fixed
      Element fixed = new Element("fixed");
      temp = new Element("parameter");
      temp.addContent(String.valueOf(cb_simFixedParam.getSelectedIndex()));
      fixed.addContent(temp);
      temp = new Element("value");
      temp.addContent(tf_simFixedAoiWl.getText());
      fixed.addContent(temp);
      simTemp.addContent((Element) fixed.clone());
      // calculated parameters
      Element calc_pars = new Element("calculated_parameters");
      LordanoListModel tfLM = (LordanoListModel) lst_simParamSelList.getModel();
      // An empty selection list writes no calculated_parameters element at all.
      if(!tfLM.isEmpty()) // if list is not empty
      {
        Enumeration ennu = tfLM.elements();
        while(ennu.hasMoreElements())
        {
          temp = new Element("type");
          temp.addContent((String)ennu.nextElement());
          calc_pars.addContent(temp);
        }
        simTemp.addContent((Element)calc_pars.clone());
      }
      // resolution
      Element res = new Element("resolution");
      temp = new Element("wavelength_resolution");
      temp.addContent(tf_simResWl.getText());
      res.addContent(temp);
      temp = new Element("aoi_resolution");
      temp.addContent(tf_simResAoi.getText());
      res.addContent(temp);
      simTemp.addContent((Element) res.clone());
      // range - what fixed parameter was selected 0-AOI, 1-WL, 2-AOI/Wavelength
      // angle
      if(cb_simFixedParam.getSelectedIndex() == 0 )
      {
        Element angle = new Element("angle");
        temp = new Element("min");
        temp.addContent(tf_simAoiMin.getText());
        angle.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simAoiMax.getText());
        angle.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simAoiStep.getText());
        angle.addContent(temp);
        simTemp.addContent((Element) angle.clone());
      }
      else if(cb_simFixedParam.getSelectedIndex() == 1) // wavelength
      {
        Element wavelength = new Element("wavelength");
        temp = new Element("min");
        temp.addContent(tf_simWlMin.getText());
        wavelength.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simWlMax.getText());
        wavelength.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simWlStep.getText());
        wavelength.addContent(temp);
        simTemp.addContent((Element) wavelength.clone()); // add wavelenth
      }
      else // angle and wavelength
      {
        Element angle = new Element("angle");
        temp = new Element("min");
        temp.addContent(tf_simAoiMin.getText());
        angle.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simAoiMax.getText());
        angle.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simAoiStep.getText());
        angle.addContent(temp);
        simTemp.addContent((Element) angle.clone()); // add angle
        Element wavelength = new Element("wavelength");
        temp = new Element("min");
        temp.addContent(tf_simWlMin.getText());
        wavelength.addContent(temp);
        temp = new Element("max");
        temp.addContent(tf_simWlMax.getText());
        wavelength.addContent(temp);
        temp = new Element("step");
        temp.addContent(tf_simWlStep.getText());
        wavelength.addContent(temp);
        simTemp.addContent((Element) wavelength.clone()); // add wavelenth
      }
      // filmstack range
      Element stack = new Element("filmstack_range");
      // Stores the auto wavelength range checkbox as the text "true" or "false".
      if(chb_simWl.isSelected())
      {
        stack.addContent("true");
      }
      else
      {
        stack.addContent("false");
      }
      simTemp.addContent((Element) stack.clone());

      // get cache
      HashMap simCache = m_control.getLocalCache(50);
      // check if already exist
      if(simCache.containsKey(selTemp))
      {
        String[] msg = new String[3];
        msg[0] = "Template " + selTemp + " is already saved";
        msg[1] = "In the local Cache"; 
        msg[2] = "Do you want to overwrite it?"; 
        int answer = Handler.instance().popConfirmDialog(msg,"Template Exists","YES_NO",2);
        if(answer == 0)
        {
          simCache.remove(selTemp);
          // cache
          simCache.put(selTemp,simTemp);
        }
      }
      else
      {
          // cache
          simCache.put(selTemp,simTemp);
      }
      // Enabled on every path that passes validation, including a declined overwrite.
      btn_simulSave.setEnabled(true);
    }


    /**
     * Range fields are checked before the fixed value. On failure one label turns red and a
     * message pops up. Labels are reset to normal only when every check passes.
     */
    private boolean validateSimulationInputs()
    {
        String[] msg = new String[2];

        if(cb_simFixedParam.getSelectedIndex() == 0)// checking angle input data
        {
          if(!validateSimRange(0))
            return false;
              // In mode 0 the fixed field holds the wavelength, in mode 1 the AOI. Mode 2 has no
              // fixed value to check.
              if(tf_simFixedAoiWl.getText().equals(""))
            {
            lbl_simFixedAoi.setForeground(Constants.error_color);
            msg[0] = "Fixed Wavelength value is NOT specified";
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Data is Missing","error");
              return false;
            }

        }
        else if(cb_simFixedParam.getSelectedIndex() == 1)// checkin wavelength
        {
          if(!validateSimRange(1))
            return false;
          if(tf_simFixedAoiWl.getText().equals(""))
          {
            lbl_simFixedAoi.setForeground(Constants.error_color);
            msg[0] = "Fixed AOI value is NOT specified";
              msg[1] = "Please correct the problem and try again";
            Handler.instance().popMessage(msg,"Data is Missing","error");
              return false;
          }

        }

        else // checking both angle and wavelength
        {
          if(!validateSimRange(0))
            return false;
          if(!validateSimRange(1))
            return false;
        }
        // if we are here- all ok- clear all labels
        resetSimLabelColors();
        return true;
    }

    private void resetSimLabelColors()
    {
      lbl_simAoiMin.setForeground(Constants.label_color);
      lbl_simAoiMax.setForeground(Constants.label_color);
      lbl_simAoiStep.setForeground(Constants.label_color);

      lbl_simWlMin.setForeground(Constants.label_color);
      lbl_simWlMax.setForeground(Constants.label_color);
      lbl_simWlStep.setForeground(Constants.label_color);
      lbl_simFixedAoi.setForeground(Constants.label_color);
    }



    /**
     * Checks presence first, stopping at the first empty field, then numeric form. Types other
     * than 0 and 1 always pass.
     */
    private boolean validateSimRange(int type)
    {
      int error = 0;               // no error
      String[] msg = new String[2];
      double ret = 0;

      switch(type)
      {
        case 0:                   // angle
            if(tf_simAoiMin.getText().equals("")) // if min AOI is specified
            {
              lbl_simAoiMin.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Min. AOI is not specified";
            }
            else if(tf_simAoiMax.getText().equals("")) // if max AOI is specified
            {
              lbl_simAoiMax.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Max. AOI is not specified";
            }
            else if(tf_simAoiStep.getText().equals("")) // if AOI step
            {
              lbl_simAoiStep.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Number of AOI is not specified";
            }
            if(error != 0)
            {
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Data is NOT complete","error");
              return false;
            }
            // check if number are correct
            if(!UtilsLeo.isDoubleString(tf_simAoiMin.getText()) || !UtilsLeo.isDoubleString(tf_simAoiMax.getText()) || !UtilsLeo.isDoubleString(tf_simAoiStep.getText()) )
            {
              msg[0] = "AOI field contains INVALID number";
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Invalid data","error");
              return false;
            }
            break;
        case 1:
          // With auto range on, min and max are not required. The step must still be non-empty.
          if(!chb_simWl.isSelected())
          {
            if(tf_simWlMin.getText().equals("")) // if min wavelength range is specified
            {
                lbl_simWlMin.setForeground(Constants.error_color);
                msg[0] = "Min. Wavelength is not specified";
                error = 1;
            }
            else if(tf_simWlMax.getText().equals("")) // if max wavelength range is specified
            {
              lbl_simWlMax.setForeground(Constants.error_color);
              error = 1;
              msg[0] = "Max. Wavelength is not specified";
            }
          }
          if(error == 0 && tf_simWlStep.getText().equals("")) // if wavelength step specified
          {
              lbl_simWlStep.setForeground(Constants.error_color);
              msg[0] = "Number of Wavelength is not specified";
              error = 1;
          }
          if(error != 0)
          {
            msg[1] = "Please correct the problem and try again";
            Handler.instance().popMessage(msg,"Data is NOT complete","error");
            return false;
          }
          // check if number are correct
          if(!chb_simWl.isSelected())
          {
            if(!UtilsLeo.isDoubleString(tf_simWlMin.getText()) || !UtilsLeo.isDoubleString(tf_simWlMax.getText()) || !UtilsLeo.isDoubleString(tf_simWlStep.getText()) )
            {
              msg[0] = "Wavelength" + "field contains INVALID number";
              msg[1] = "Please correct the problem and try again";
              Handler.instance().popMessage(msg,"Invalid data","error");
              return false;
            }
          }
              break;
        default:
          break;
      }
      return true;
    }


    /**
     * Asks for a name and appends it to the template list. Only a null answer aborts; an empty or
     * repeated name is appended as given.
     */
    private void addSimTemplate(ActionEvent evt) {
        String[] msg = new String[2];
        msg[0] = "Please enter the name";
        msg[1] = "Of a new template";
        String title = new String("Template Name");


        String name = Handler.instance().popInputDialog(msg,title,"info");
        if(name == null)
        {
          return;
        }

        LordanoListModel tf = (LordanoListModel) lst_simTemList.getModel();
        tf.addElement(name);
        // report on it
        lst_simTemList.setSelectedIndex(tf.getSize()-1);
        btn_simTemSave.setEnabled(true);
        // load template
        this.loadSimulationTemplate();
    }


    private void deleteSimTemplate(ActionEvent evt) {
        // get selected one
        String selTemp = (String)lst_simTemList.getSelectedValue();
        m_cat.debug("btn_simTemDeleteActionPerformed: selected = "+ selTemp);
        // remove it for user
        // check if data exist in file or just new (and cached) one
        TFProperties props = m_control.getProperties();
        int selInd = lst_simTemList.getSelectedIndex();
        List tempList = props.getContentElement("simulation_templates:").getChildren("template");
        // Same rule as in onTemplateSelected: an index past the stored templates means a
        // cache-only entry. The list row is then removed by index whichever store held it.
        if(tempList.isEmpty() || tempList.size() < selInd+1)
        {
          // if it has been cached //
          m_control.getLocalCache(50).remove(selTemp);
        }
        else
        {
          // Stored templates are removed from the properties by name. Cached ones are removed from
          // the cache by name.
          props.removeNamedElement("simulation_templates:", "template", "name",selTemp);
        }
        LordanoListModel tf = (LordanoListModel) lst_simTemList.getModel();
        tf.removeElementAt(selInd);

    }



  private void removeSimParam(ActionEvent evt)
  {
    String param = (String) lst_simParamSelList.getSelectedValue();
    LordanoListModel tf = (LordanoListModel) lst_simParamSelList.getModel();
    tf.removeElement(param);
  }

  private void addSimParam(ActionEvent evt)
  {
    String param = (String) lst_simParamAllList.getSelectedValue();
    LordanoListModel tf = (LordanoListModel) lst_simParamSelList.getModel();
    // Keeps the selected parameter list free of duplicates.
    if(!tf.contains(param)) // if it is NOT in the list
        tf.addElement(param);
  }


  private void saveCacheToDocument2(ActionEvent evt)
  {
    // Uses the same cache key as getLocalCache in the template methods, so every cached template
    // is written into the document.
    m_control.addCacheToDoc(50);
  }

    // nothing to do
    private void onDefSpecMinWlAction(ActionEvent evt) {}

    // nothing to do
    private void onDefSpecMaxWlAction(ActionEvent evt) {}

    // nothing to do
    private void onDefSpecAction(ActionEvent evt) {}

    /**
     * Checking the full-spectrum box clears and disables the range fields. Unchecking reloads them
     * from the stored definition values rather than from the previous text.
     */
    private void updateDefSpecWavelengthFields(ActionEvent evt) {
      if(chb_defSpecFull.isSelected())
      {
        tf_defSpecMinWl.setText("");
        tf_defSpecMaxWl.setText("");
        tf_defSpecMinWl.setEnabled(false);
        tf_defSpecMaxWl.setEnabled(false);
      }
      else
      {
        tf_defSpecMinWl.setEnabled(true);
        tf_defSpecMaxWl.setEnabled(true);
        // get definition values
        TFProperties props = m_control.getProperties();
        tf_defSpecMinWl.setText(props.getProperty(401,false).getValue());
        tf_defSpecMaxWl.setText(props.getProperty(402,false).getValue());
      }
    }
}
