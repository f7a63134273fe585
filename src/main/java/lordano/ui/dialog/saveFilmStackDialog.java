/*
 * A modal save dialog that asks for a new name and records whether the user chose SaveAs, ReName
 * or Cancel, plus a free-text comment. The caller fills the current and new name fields, shows the
 * dialog, then reads getFlag, getNewName and getComment once it is hidden. The button listener
 * sends each press to saveAs, rename or cancel; the first two reject an empty name and otherwise
 * store it before hiding. When setMaterialDialog has been called first, both also pass the name
 * through matchExtension, which rewrites it to carry the current name's extension.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.layout.LambdaLayout;

public class saveFilmStackDialog extends JDialog {

  /**
   * Holds the name accepted by saveAs or rename; it stays null until one of them succeeds, because
   * setNewName only fills the text field.
   */
  private String m_name;
  /**
   * Becomes "SaveAs", "Rename" or "" after cancel; closing the window leaves it as it was, which
   * is null if no button was pressed.
   */
  private String flag;
  /**
   * Set only through setMaterialDialog, so that call must come before the user presses a button
   * for the extension check to apply.
   */
  private boolean MATERIAL_DLG = false;
  private Color button_clr = Handler.instance().getButtonBackground();
  private java.awt.Font button_fnt = Constants.buttons_font;
  private String icons_dir = Constants.icons_directory;
  private java.awt.Font title_fnt = Constants.title_font;
  private java.awt.Font list_fnt = Constants.list_font;

  public void setMaterialDialog() {
    MATERIAL_DLG = true;
  }

  public String getNewName() {
    return m_name;
  }

  public void setNewName(String name) {
    tf_new.setText(name);
  }

  public void setOldName(String name) {
    tf_current.setText(name);
  }

  public String getFlag() {
    return flag;
  }

  /**
   * Reads the live field, which is prefilled with "Comment", so an untouched field returns that
   * word.
   */
  public String getComment() {
    return tf_comment.getText();
  }

  /**
   * The component fields declared further down are initialized before this body runs, so they
   * already exist here.
   */
  public saveFilmStackDialog(Frame parent, boolean modal) {
    super(parent, modal);
    LambdaLayout rl = new LambdaLayout();
    getContentPane().setLayout(rl);
    setBackground(java.awt.Color.lightGray);
    setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    setVisible(false);

    getContentPane().add(bp_left, "0,0,1,1,0,wh,2");
    getContentPane().add(bp_bottom, "0,1,4,1,0,wh,2");
    getContentPane().add(bp_top, "1,0,3,1,0,wh,2");
    bp_top.setBorder(BorderFactory.createLineBorder(java.awt.Color.black, 1));
    bp_left.setBorder(BorderFactory.createLineBorder(java.awt.Color.black, 1));
    bp_bottom.setBorder(BorderFactory.createLineBorder(java.awt.Color.black, 1));

    bp_left.setLayout(new LambdaLayout());
    bp_left.add(btn_SaveAs, "0,0,1,1,0,,10");
    bp_left.add(btn_ReName, "0,1,1,1,0,,10");
    bp_left.add(btn_Cancel, "0,2,1,1,0,,10");


    btn_SaveAs.setLabel("SaveAs");
    btn_SaveAs.setBackground(button_clr);
    btn_SaveAs.setFont(button_fnt);
    btn_SaveAs.setIcon(Handler.instance().getImage("SaveProject_.gif"));
    btn_SaveAs.setBounds(10, 21, 100, 24);
    btn_ReName.setLabel("ReName");
    btn_ReName.setBackground(button_clr);
    btn_ReName.setFont(button_fnt);
    btn_ReName.setIcon(Handler.instance().getImage("Rename.gif"));
    btn_ReName.setBounds(10, 54, 100, 24);
    btn_Cancel.setLabel("Cancel");
    btn_Cancel.setBackground(button_clr);
    btn_Cancel.setFont(button_fnt);
    btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
    btn_Cancel.setBounds(10, 87, 100, 24);

    bp_top.setLayout(new LambdaLayout());

    bp_top.add(tf_current, "1,0,1,1,0,w,20");
    tf_current.setBounds(198, 21, 100, 27);
    bp_top.add(tf_new, "1,1,1,1,0,w,20");
    tf_new.setBounds(198, 75, 100, 27);

    lbl_current.setText("Current Name:");
    lbl_current.setAlignment(java.awt.Label.LEFT);
    lbl_current.setBounds(114, 21, 84, 30);

    lbl_current.setFont(title_fnt);
    bp_top.add(lbl_current, "0,0,1,1,0,,5");

    lbl_newName.setText("New Name:");
    lbl_newName.setAlignment(java.awt.Label.LEFT);
    lbl_newName.setFont(title_fnt);
    lbl_newName.setBounds(114, 75, 84, 30);

    bp_top.add(lbl_newName, "0,1,1,1,0,,10");

    bp_bottom.setLayout(new LambdaLayout());

    tf_comment.setText("Comment");
    bp_bottom.add(tf_comment, "1,0,5,1,0,w,10");
    tf_comment.setBounds(114, 132, 258, 27);

    lbl_comment.setText("Comment");
    lbl_comment.setFont(title_fnt);
    bp_bottom.add(lbl_comment, "0,0,1,1,0,w,10");
    this.validate();

    lbl_comment.setBounds(36, 132, 76, 24);
    setTitle("Save Options");
    // pack creates the native peer, which runs the addNotify override below; the fixed setSize
    // that follows then sets the final size.
    pack();
    setSize(485, 250);

    addWindowListener(new SymWindow());
    SymAction lSymAction = new SymAction();
    btn_SaveAs.addActionListener(lSymAction);
    btn_ReName.addActionListener(lSymAction);
    btn_Cancel.addActionListener(lSymAction);
  }

  public void addNotify() {

    // The size is read before super.addNotify because the insets are only known once the peer
    // exists, and d is the size to wrap in them.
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

  /**
   * This initializer runs before the constructor body, so the flag is false when pack triggers
   * addNotify.
   */
  boolean fComponentsAdjusted = false;

  public saveFilmStackDialog(Frame parent, String title, boolean modal) {
    this(parent, modal);
    setTitle(title);
  }

  /**
   * Integer centering, e.g. a parent at x=100, 800 wide, and a dialog 485 wide give x = 100 +
   * 315/2 = 257.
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

  JButton  btn_SaveAs  = new JButton();
  JButton  btn_ReName  = new JButton();
  JButton  btn_Cancel  = new JButton();
  JPanel  bp_top = new JPanel();
  JPanel  bp_left = new JPanel();
  JPanel  bp_bottom = new JPanel();
  TextField  tf_current  = new TextField();
  TextField  tf_new  = new TextField();
  Label  lbl_current  = new Label();
  JTextField  tf_comment  = new JTextField();
  Label  lbl_comment  = new Label();
  Label  lbl_newName  = new Label();

  /**
   * A window close only hides the dialog; unlike cancel, it neither disposes it nor resets flag.
   */
  class SymWindow extends WindowAdapter {
    private final saveFilmStackDialog owner;

    SymWindow() {
      owner = saveFilmStackDialog.this;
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

  /**
   * Dispatches by identity of the event source, so only these three buttons lead to an action.
   */
  class SymAction implements java.awt.event.ActionListener {
    private final saveFilmStackDialog owner;

    SymAction() {
      owner = saveFilmStackDialog.this;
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

  void saveAs(ActionEvent event) {
    // Only an exactly empty field is rejected; a name of spaces passes. On rejection a warning
    // pops up and the dialog stays open.
    if (!tf_new.getText().equals("")) {
      flag = "SaveAs";
      m_name = tf_new.getText();

      if (MATERIAL_DLG) {
        matchExtension();
      }
      this.setVisible(false);

    }else {

      String [] text = new String [2];

      text [0]="Cannot Complete Save";
      text [1]="Please Enter The Name";
      Handler.instance().popMessage(text,"Save Problem","warning");
    }

  }

  void rename(ActionEvent event) {
    if (!tf_new.getText().equals("")) {
      flag = "Rename";
      m_name = tf_new.getText();

      if (MATERIAL_DLG)
        matchExtension();

      this.setVisible(false);
    }else {

      String [] text = new String [2];

      text [0]="Cannot Complete Save";
      text [1]="Please Enter The Name";
      Handler.instance().popMessage(text,"Save Problem","warning");
    }

  }

  /**
   * The flag "" lets the caller tell an explicit cancel from a window close, which leaves flag
   * unchanged.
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

    // A dot at index 0, as in ".cfg", does not count as an extension; if the old name has none,
    // the new name is kept as typed but still written back below.
    if (nameOld.indexOf('.') > 0) {

      // The extension runs from the first dot to the end, so "a.b.c" gives ".b.c".
      String extensionOld = nameOld.substring(nameOld.indexOf('.'), nameOld.length());

      if (nameNew.indexOf('.') > 0) {

        String extensionNew = nameNew.substring(nameNew.indexOf('.'), nameNew.length());

        if (!extensionOld.equals(extensionNew)) {

          // Keeps the part before the first dot; e.g. old "film.stk" and new "copy.txt" give
          // "copy.stk".
          nameNew = nameNew.substring(0, nameNew.indexOf('.')) + extensionOld;

          String [] text = new String [1];
          text [0]="Extentions Must Match. Problem Fixed";
          Handler.instance().popMessage(text,"Extension Problem","warning");

        }
      }else {

        // E.g. old "film.stk" and new "copy" give "copy.stk".
        nameNew = nameNew + extensionOld;

        String [] text = new String [1];
        text [0]="Extentions is Missing. Problem Fixed";
        Handler.instance().popMessage(text,"Extension Problem","warning");
      }
    }
    // The text field and m_name are updated together so the caller and the dialog show the same
    // final name.
    tf_new.setText(nameNew);
    m_name = nameNew;

  }

}
