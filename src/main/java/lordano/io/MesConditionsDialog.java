/*
 * Modal-capable Swing form that edits a JDOM measurement-conditions element: integration time,
 * boxcar smoothing, number of averages and channel. Call setConditions to bind an element and fill
 * the three text fields. Until one is bound, the Set Conditions button does nothing. Pressing it
 * validates that each field holds only digits, writes the trimmed values into the element's
 * children, sets or creates its channel child from the combo box, and passes the element to the
 * measurement adapter. The channel list defaults to "0" to "7" and is replaced from the adapter's
 * spectrometer map when the adapter is interactive.
 */
package lordano.io;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Dialog for editing the data collection conditions of the measurement
 * adapter.
 */
public class MesConditionsDialog extends JDialog {

   /**
    * Field tf_intTime
    */
   private JTextField tf_intTime;

   /**
    * Field tf_boxcar
    */
   private JTextField tf_boxcar;

   /**
    * Field tf_average
    */
   private JTextField tf_average;

   /**
    * Field cb_channel
    */
   private JComboBox cb_channel;

   /**
    * The conditions element being edited; it is set by setConditions and changed in place by
    * applyConditions.
    */
   private Element m_conditions;

   /**
    * Fallback channel list, used when the adapter is not interactive or reports no channels.
    */
   private String[] channels = {"0","1","2","3","4","5","6","7"};


   /**
    * Constructor for MesConditionsDialog
    * @param owner
    * @param b
    */
   public MesConditionsDialog (Frame owner, boolean b) {
      super(owner, b);
      buildUi();
   }

   /**
    * Method buildUi
    */
   private void buildUi() {
      // The close button is routed through the listener below, which hides and then disposes the
      // dialog.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent we) {
            setVisible(false);
            dispose();
         }
      });

      setTitle("Data collection conditions");

      JPanel p_form = new JPanel();
      p_form.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
      GridBagLayout gbl =
         new GridBagLayout();
      p_form.setLayout(gbl);
      this.getContentPane().add(p_form);

      // One constraints object is reused for every cell: labels go in column 0, inputs in column
      // 1, and gridy advances once per row.
      GridBagConstraints gbc =
         new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
                                 GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                 new Insets(5, 5, 5, 5), 0, 0);
      // A one-element tip array is reused for each widget, with its text replaced before each
      // create call.
      String[] tip = new String[1];
      JLabel label = new JLabel("Integration time [ms]");
      label.setPreferredSize(new Dimension (150, 20));
      gbl.setConstraints(label, gbc);
      p_form.add(label);

      gbc.gridx++;
      tip[0] = "Measurement integration time in msec";
      tf_intTime =
         Handler.instance().createTextField(
            "",80, 20,
            tip);
      gbl.setConstraints(tf_intTime, gbc);
      p_form.add(tf_intTime);

      gbc.gridy++; gbc.gridx = 0;
      label = new JLabel("Boxcar smoothing [pixels]");
      label.setPreferredSize(new Dimension (150, 20));
      gbl.setConstraints(label, gbc);
      p_form.add(label);

      gbc.gridx++;
      tip[0] = "Boxcar smoothing of the signal";
      tf_boxcar =
         Handler.instance().createTextField(
            "",80, 20,
            tip);
      gbl.setConstraints(tf_boxcar, gbc);
      p_form.add(tf_boxcar);

      gbc.gridy++; gbc.gridx = 0;
      label = new JLabel("Signal averaging [time]");
      label.setPreferredSize(new Dimension (150, 20));
      gbl.setConstraints(label, gbc);
      p_form.add(label);

      gbc.gridx++;
      tip[0] = "Boxcar smoothing of the signal";
      tf_average =
         Handler.instance().createTextField(
            "",80, 20,
            tip);
      gbl.setConstraints(tf_average, gbc);
      p_form.add(tf_average);

      gbc.gridy++; gbc.gridx = 0;
      label = new JLabel("Measurement channel: ");
      label.setPreferredSize(new Dimension (150, 20));
      gbl.setConstraints(label, gbc);
      p_form.add(label);
     
      // Channel labels are taken from the adapter's map of device name to channel array, and only
      // when it reports itself interactive.
      AdapterIO ioAdapter=MeasManager.instance().getAdapter();
      if( ioAdapter.isInteractive() ) {
        Map exmap=ioAdapter.getSpectrometersAndChannels();
        if( exmap!=null && !exmap.isEmpty() ) {
          // With one device, its channel array is used when not empty, and the row label shows the
          // device name.
          if(exmap.size()==1) {
            // With a single device its channel array is used as is when not empty, and the label
            // shows the device name.
            String[] devChans = (String[])exmap.values().iterator().next();
            if(devChans!=null && devChans.length>0) {
              channels = devChans;
            }
            String devName=(String)exmap.keySet().iterator().next();
            label.setText(devName+" channels:");
          }
          else {
          // multy device case
            String[] chnls=null;
            for(Iterator it=exmap.keySet().iterator();it.hasNext();){
                String dname=(String)it.next();
                String[] chans=(String[])exmap.get(dname);
                if(chans!=null && chans.length>0){
                    for(int ind=0;ind<chans.length;ind++){
                        // ArrayUtils.add returns a new array one longer, creating a one-element
                        // array on the first call when chnls is null.
                        chnls=(String[])ArrayUtils.add(chnls,dname+":"+chans[ind]);
                    }
                }
            }
            // Devices with empty or null channel arrays add nothing; if none added anything, the
            // default list stays.
            if(chnls!=null) {
              channels = chnls;
            }
          }
        }
      }
      
        // Moves to column 1 on the same row as the channel label.
        gbc.gridx=1;

      tip[0] = "Selected measurement channel";
      cb_channel = Handler.instance().createComboBox(
         100, 20, tip);
      cb_channel.setModel(new DefaultComboBoxModel(channels));
      // Safe because channels is only ever replaced by a non-empty array.
      cb_channel.setSelectedIndex(0);
      gbl.setConstraints(cb_channel, gbc);
      p_form.add(cb_channel);

      gbc.gridy++; gbc.gridx=1;
      // Wider vertical insets separate the action button from the form rows above.
      gbc.insets = new Insets(10, 5, 10, 5);
      tip[0] = "Set measurement conditions";
      JButton btn =
         Handler.instance().createButton(
            "Set Conditions", "cache.gif", 150, 26,
            tip);
      btn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            applyConditions();
         }
      });
      gbl.setConstraints(btn, gbc);
      p_form.add(btn);
      pack();
   }

   /**
    * Method setVisible
    * @param b
    */
   public void setVisible(boolean b) {
      // Centers the dialog each time before it is shown.
      if (b) UtilsLeo.centerDialog(this);
      super.setVisible(b);
   }

   /**
    * Method applyConditions
    */
   private void applyConditions() {
      // Without a bound element there is nowhere to write, so the click is ignored.
      if (m_conditions != null) {
         // Nothing is written unless all three fields pass; otherwise the invalid fields are
         // already marked and a warning is shown.
         if (!validateInputs() ) {
            showInvalidInputMessage();
            return;
         }
         // Writes trimmed text into existing children; these three children are expected to be
         // present already.
         m_conditions.getChild(
            "integration_time").setText(tf_intTime.getText().trim());
         m_conditions.getChild(
            "boxcar_pixel_average").setText(tf_boxcar.getText().trim());
         m_conditions.getChild(
            "number_averages").setText(tf_average.getText().trim());
         Element channelElem = m_conditions.getChild("channel");
         // Unlike the other values, the channel child is created when the element lacks it.
         if (channelElem == null) {
            channelElem = new Element("channel");
            m_conditions.addContent(channelElem);
         }
         channelElem.setText((String)cb_channel.getSelectedItem());
         // The whole updated element is handed to the current adapter.
         MeasManager.instance().getAdapter().setMesConditions(m_conditions);
      }
   }

   private void showInvalidInputMessage() {
      String[] messages =
         {"Some input values are invalid",
          "Please corrent the data", "And try again"};
      Handler.instance().popMessage(messages, "Incalid Input", "warning");
   }

   private boolean validateInputs() {
      // All three fields are checked, even after one fails, so every field's border shows its own
      // result.
      boolean result = true;
      String text = tf_intTime.getText().trim();
      // Accepts only non-blank text made of digits. For example, "100" passes, while "1.5", "-3"
      // and "" fail.
      if (StringUtils.isBlank(text) ||
          !StringUtils.isNumeric(text) ||
          text.indexOf(".") != -1 ||
          text.indexOf(",") != -1) {
            result = false;
            Handler.instance().setSpecialBorder(tf_intTime, false);
      }
      else Handler.instance().setSpecialBorder(tf_intTime, true);

      text = tf_boxcar.getText().trim();
      if (StringUtils.isBlank(text) ||
          !StringUtils.isNumeric(text) ||
          text.indexOf(".") != -1 ||
          text.indexOf(",") != -1) {
            result = false;
            Handler.instance().setSpecialBorder(tf_boxcar, false);
      }
      else Handler.instance().setSpecialBorder(tf_boxcar, true);

      text = tf_average.getText().trim();
      if (StringUtils.isBlank(text) ||
          !StringUtils.isNumeric(text) ||
          text.indexOf(".") != -1 ||
          text.indexOf(",") != -1) {
            result = false;
            Handler.instance().setSpecialBorder(tf_average, false);
      }
      else Handler.instance().setSpecialBorder(tf_average, true);
    return result;
   }
   /**
    * Method setConditions
    * @param element
    */
   public void setConditions(Element element) {
      m_conditions = element;
      // Only the three text fields are filled from the element; the channel combo keeps its
      // current selection.
      tf_intTime.setText(m_conditions.getChildTextTrim(
                            "integration_time"));
      tf_boxcar.setText(m_conditions.getChildTextTrim(
                            "boxcar_pixel_average"));
      tf_average.setText(m_conditions.getChildTextTrim(
                         "number_averages"));
   }

   /**
    * Standalone launch of the dialog with no element bound, so Set Conditions has no effect.
    */
   public static void main (String args[]) {
      Handler.instance().setLookFeel();
      MesConditionsDialog dialog =
         new MesConditionsDialog(UtilsLeo.getFrame(), true);
      dialog.setVisible(true);
   }
}
