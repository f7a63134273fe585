/*
 * A plain AWT modal dialog that collects a new name and records whether the user chose SaveAs,
 * ReName or Cancel. The caller sets the current and new names, shows the dialog, then reads
 * getFlag and getNewName after it hides. Each accepted name always goes through matchExtension,
 * which forces it to carry the current name's extension, and an empty name triggers a warning
 * while the dialog stays open.
 */
package lordano.ui.dialog;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import lordano.utils.Handler;

public class saveMaterialDialog extends java.awt.Dialog {

  /**
   * Null until saveAs or rename succeeds, since setNewName only fills the text field.
   */
  private String materialName;
  /**
   * "SaveAs", "Rename", or "" after cancel; closing the window leaves it unchanged.
   */
  private String flag;

  public String getNewName() {
    return materialName;
  }

  public void setOldName(String name) {

    tf_current.setText(name);
  }

  public void setNewName(String name) {

    tf_new.setText(name);
  }

  public String getFlag() {
    return flag;
  }

  public saveMaterialDialog(Frame parent, boolean modal) {
    super(parent, modal);
    // With no layout manager, every component is placed by the absolute setBounds calls below.
    setLayout(null);
    setBackground(java.awt.Color.lightGray);
    setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    setVisible(false);
    btn_SaveAs.setLabel("SaveAs");

    add(btn_SaveAs);
    btn_SaveAs.setBackground(java.awt.Color.green);
    btn_SaveAs.setBounds(30, 21, 72, 24);
    btn_ReName.setLabel("ReName");

    add(btn_ReName);
    btn_ReName.setBackground(java.awt.Color.green);
    btn_ReName.setBounds(30, 54, 72, 24);
    btn_Cancel.setLabel("Cancel");

    add(btn_Cancel);
    btn_Cancel.setBackground(java.awt.Color.red);
    btn_Cancel.setBounds(30, 87, 72, 24);

    add(tf_current);
    tf_current.setBounds(198, 21, 100, 27);

    add(tf_new);
    tf_new.setBounds(198, 75, 100, 27);
    label1.setText("Current Name:");
    label1.setAlignment(java.awt.Label.CENTER);
    add(label1);
    label1.setBounds(114, 21, 84, 30);
    label2.setText("New Name:");
    label2.setAlignment(java.awt.Label.CENTER);
    add(label2);
    label2.setBounds(114, 75, 84, 30);

    setTitle("Save Options");
    // pack creates the peer and so runs addNotify once; setSize then fixes the final size.
    pack();
    setSize(385, 185);

    addWindowListener(new SymWindow());
    SymAction lSymAction = new SymAction();
    btn_SaveAs.addActionListener(lSymAction);
    btn_ReName.addActionListener(lSymAction);
    btn_Cancel.addActionListener(lSymAction);
  }

  public void addNotify() {

    // Captured before the peer exists, because only then are the insets known that addNotify adds
    // around this size.
    java.awt.Dimension d = getSize();
    super.addNotify();

    if (fComponentsAdjusted)
      return;

    // Once the peer exists, grow the window by its insets and shift the components accordingly (only once).
    setSize(insets().left + insets().right + d.width, insets().top + insets().bottom + d.height);

    java.awt.Component components[] = getComponents();
    for (int i = 0; i < components.length; i++) {
      java.awt.Point p = components[i].getLocation();
      p.translate(insets().left, insets().top);
      components[i].setLocation(p);
    }
    fComponentsAdjusted = true;
  }

  boolean fComponentsAdjusted = false;

  public saveMaterialDialog(Frame parent, String title, boolean modal) {
    this(parent, modal);
    setTitle(title);
  }

  /**
   * Centres on the parent with integer division, e.g. a parent 800 wide at x=0 and a dialog 385
   * wide give x = 207.
   */
  public void setVisible(boolean b) {
    if (b) {
      // Center the dialog over its parent.
      java.awt.Rectangle bounds = getParent().getBounds();
      java.awt.Rectangle abounds = getBounds();

      setLocation(bounds.x + (bounds.width - abounds.width) / 2, bounds.y + (bounds.height - abounds.height) / 2);
    }
    super.setVisible(b);
  }

  Button  btn_SaveAs  = new Button();
  Button  btn_ReName  = new Button();
  Button  btn_Cancel  = new Button();
  TextField  tf_current  = new TextField();
  TextField  tf_new  = new TextField();
  Label  label1  = new Label();
  Label  label2  = new Label();

  /**
   * Closing the window hides the dialog without disposing it or changing flag.
   */
  class SymWindow extends WindowAdapter {
    private final saveMaterialDialog owner;

    SymWindow() {
      owner = saveMaterialDialog.this;
    }

    public void windowClosing(WindowEvent e) {
      Object object = e.getSource();
      if (object == owner) {
        owner.onWindowClosing(e);
      }
    }
  }

  void onWindowClosing(WindowEvent e) {
    this.setVisible(false);
  }

  class SymAction implements java.awt.event.ActionListener {
    private final saveMaterialDialog owner;

    SymAction() {
      owner = saveMaterialDialog.this;
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      Object object = e.getSource();
      if (object == owner.btn_SaveAs)
        owner.saveAs(e);
      else if (object == owner.btn_ReName)
        owner.rename(e);
      else if (object == owner.btn_Cancel)
        owner.cancel(e);
    }
  }

  /**
   * Unlike the other dialog, every accepted name is passed through matchExtension here.
   */
  void saveAs(ActionEvent event) {

    if (!tf_new.getText().equals("")) {
      flag = "SaveAs";
      materialName = tf_new.getText();
      matchExtension();

      this.setVisible(false);
    }else {

      String [] text = new String [2];

      text [0]="Cannot Save, No File Name";
      text [1]="Please Enter the File Name";

      Handler.instance().popMessage(text,"No File Name","warning");
    }

  }

  void rename(ActionEvent event) {

    if (!tf_new.getText().equals("")) {

      flag = "Rename";
      materialName = tf_new.getText();
      matchExtension();
      this.setVisible(false);
    }else {

      String [] text = new String [2];

      text [0]="Cannot Save. The New Name is missing";
      text [1]="Please Enter the File Name";

      Handler.instance().popMessage(text,"No File Name","warning");
    }

  }

  /**
   * Disposes the dialog and sets flag to "", which separates a cancel from a window close.
   */
  void cancel(ActionEvent event) {

    this.setVisible(false);
    this.dispose();
    flag = "";
  }

  // Forces the new name to carry the same extension as the current name.
  private void matchExtension() {

    final String nameOld = tf_current.getText();
    String nameNew = tf_new.getText();

    // An old name without a dot after the first character leaves the new name as typed.
    if (nameOld.indexOf('.') > 0) {

      // Taken from the first dot, so "m.x.y" yields ".x.y".
      String extensionOld = nameOld.substring(nameOld.indexOf('.'), nameOld.length());

      if (nameNew.indexOf('.') > 0) {

        String extensionNew = nameNew.substring(nameNew.indexOf('.'), nameNew.length());

        if (!extensionOld.equals(extensionNew)) {
          // E.g. old "base.mat" and new "alt.txt" become "alt.mat".
          nameNew = nameNew.substring(0, nameNew.indexOf('.')) + extensionOld;

          String [] text = new String [1];
          text [0]="Extentions Must Match. Problem Fixed";
          Handler.instance().popMessage(text,"Extension Problem","warning");
        }
      }else {

        // E.g. old "base.mat" and new "alt" become "alt.mat".
        nameNew = nameNew + extensionOld;
        String [] text = new String [1];

        text [0]="Extentions is Missing. Problem Fixed";
        Handler.instance().popMessage(text,"Extension Problem","warning");
      }
    }
    // The field and materialName both receive the final name, so getNewName matches what the user
    // now sees.
    tf_new.setText(nameNew);
    materialName = nameNew;

  }

}
