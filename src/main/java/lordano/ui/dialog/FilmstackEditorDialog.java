/*
 * Provides a modal Swing editor for a FilmStack: the user adds, inserts, changes, removes and
 * replicates layers, edits thicknesses, or types a shorthand script, and every edit is applied
 * directly to the shared m_flm object. A clone taken in setFilmStack is kept so that Cancel can
 * copy the starting state back. After each structural change, refreshLayerList rebuilds the layer
 * list, which shows the top layer first and the substrate last, and then re-renders the script
 * field. All button and Enter events go to one SideAction listener, which dispatches on the action
 * command. Saving stores the stack through DbManager and sets isCommitNeeded; closing the dialog
 * then commits the "Filmstack" transaction, while Cancel rolls it back.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.parse.FilmstackScriptParser;

/**
 * Works with a single FilmStack instance supplied by setFilmStack; the nested panels read and
 * write it directly through the outer fields instead of keeping their own copies.
 */
public class FilmstackEditorDialog extends JDialog {
  private static Category log = Category.getInstance(FilmstackEditorDialog.class.getName());


  /**
   * The one listener shared by the side panel, the layer buttons and the script field; it must
   * exist before FilmstackPanel and QuickFilmstackPanel are built, because they register it in
   * their constructors.
   */
  private SideAction m_sideAction;
  private SidePanelMain spm;
  /**
   * Both selection flags start false in buildLayout and are only ever set to true, by mouse
   * presses; updateButtons reads them to decide which layer buttons are enabled.
   */
  private boolean isSelectedLayer;
  private boolean isSelectedMaterial;
  /**
   * Set by saveFilmstack after a store returns status 0, and read by the "close" command to decide
   * whether a commit is needed; nothing shown resets it.
   */
  private boolean isCommitNeeded;

  FilmStack m_flm; // currently edited filmstack 
  FilmStack m_flmCopy; // backup of filmstack at the beginning of editing operation
   
  /**This panel is responsible for manipulating
   * single layers of the filmstack 
   */
  FilmstackPanel p_film;
  /**This panel is responsible for manipulating and parsing
   * formula of the filmstack
   */
  QuickFilmstackPanel p_QuickFlm; 
  /**This panel allows view study conditions for the
   * selected filmstack
   */
  private FilmstackConditionsPanel c_panel;   

  public FilmstackEditorDialog(Frame owner, boolean modal) {
    super(owner, modal);

    buildLayout();
  }

  /**Creates layout of the dialog
   */
  private void buildLayout(){
     setTitle("Filmstack Editor");
     isSelectedMaterial=false;
     isSelectedLayer=false;
     JPanel operationPanel=new JPanel();
     this.getContentPane().setLayout(new BorderLayout());
     this.getContentPane().add(operationPanel);
     GridBagLayout gridbag=new GridBagLayout();
     operationPanel.setLayout(gridbag);
     // Column 0 holds the side panel across three rows, and column 1 stacks the layer panel, the
     // conditions panel and the script panel; one constraints object is mutated between adds, so
     // each later add inherits any field that was not changed.
     operationPanel.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
     GridBagConstraints cnstr=new GridBagConstraints(0,0,1,3,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.VERTICAL,
                                                     new Insets(5,5,5,10),0,0);
     // m_sideAction is assigned inline here, before p_film is created further down, because the
     // buttons of FilmstackPanel attach this same listener while they are being built.
     spm=new SidePanelMain(m_sideAction= new SideAction(),4);
     spm.addMaterialSelection(new MaterialSelectionAction());
     gridbag.setConstraints(spm,cnstr);
     operationPanel.add(spm);
     cnstr.gridx=1;
     cnstr.gridheight=1;
     cnstr.fill=GridBagConstraints.BOTH;
     cnstr.anchor=GridBagConstraints.CENTER;
     cnstr.insets=new Insets(5,10,5,10);
     p_film=new FilmstackPanel();
     p_film.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
     gridbag.setConstraints(p_film,cnstr);
     operationPanel.add(p_film);
     c_panel=new FilmstackConditionsPanel();
     cnstr.gridy=1;
     cnstr.fill=GridBagConstraints.BOTH;
     cnstr.anchor=GridBagConstraints.CENTER;
     // The layer panel keeps weighty 0 and the two lower panels take weight 1.0, so extra vertical
     // space goes to the conditions and script rows.
     cnstr.weighty=1.0;
     cnstr.insets=new Insets(5,10,10,10);
     gridbag.setConstraints(c_panel,cnstr);
     operationPanel.add(c_panel);
     p_QuickFlm= new QuickFilmstackPanel();
     cnstr.gridy=2;
     cnstr.fill=GridBagConstraints.HORIZONTAL;
     cnstr.anchor=GridBagConstraints.SOUTH;
     cnstr.weighty=1.0;
     cnstr.insets=new Insets(5,10,10,10);
     gridbag.setConstraints(p_QuickFlm,cnstr);
     operationPanel.add(p_QuickFlm);
  }

  /* Sets filmstack that can be manupulated with the dialog
   */
  public void setFilmStack(FilmStack flm){
    // The reference is stored before cloning, so m_flm is set even if clone fails; in that case
    // the conditions panel and the list are not updated, but pack still runs.
    m_flm=flm;
    try {
      // The clone is the baseline that applyChanges copies back when the user cancels.
      m_flmCopy=(FilmStack)flm.clone();
      c_panel.setFilmstack(m_flm);
      refreshLayerList();      
    } catch (CloneNotSupportedException cne) {}
    pack();
  }
  
  /**Restores the filmstack from the backup copy
   * made when editing started
   */
  private void applyChanges(){
    // Copies the backup over the live object rather than swapping references, so any holder of
    // m_flm, such as the conditions panel or a caller of getFilmstack, sees the restored content.
    if (!m_flm.equals(m_flmCopy))
      m_flm.copyFilmstack(m_flmCopy);
  }

  /**Retrieves filmstack being manipulated
   * WARNING: method can return null if filmstack object
   * is not initialized
   */
  public FilmStack getFilmstack(){
    return m_flm;
  }

  /**The method refreshes visible elements
   * to be consistent with filmstack object
   */
  private void refreshLayerList(){
     //filling layer list
     LordanoListModel amod=(LordanoListModel)p_film.lst_film.getModel();
     // The list is rebuilt in full from the filmstack each time; clearing it first stops stale
     // rows from surviving a removal or a reload.
     amod.clear();
     int nlr=m_flm.getNumLayers();
     String strLayer="";
     // The loop walks from the highest layer index down, so the top layer is shown first; for
     // example, with three layers the rows are layer 2, layer 1, layer 0 and then the substrate,
     // giving size 4.
     for(int i=nlr-1;i>=0;i--) {
       strLayer=m_flm.getLayer(i).getMaterial().getName();
       amod.addElement(strLayer);
     }
     //filling substrate
     String substrate;
     substrate=m_flm.getSubstrate().getName();
     strLayer=substrate+" : Substrate";
     amod.addElement(strLayer);
     // Clearing the label and both text fields prevents them from still describing a row whose
     // position may have moved.
     p_QuickFlm.showScript();
     p_film.lbl_Layer.setText("Layer");
     p_film.tf_layer.setText("");
     p_film.tf_thick.setText("");
  }

  /**Removes selected layer from the filmstack
   *
   */
  protected void removeLayerAction(){
    int index=p_film.lst_film.getSelectedIndex();
    if (index != -1) {
      // Converts the list row to a filmstack position, where 0 is the substrate; with 3 layers
      // (size 4), row 1 gives 4-1-1=2, which is removed as layer index 1.
      int idx=p_film.lst_film.getModel().getSize()-index-1;
      // Position 0 is the substrate, so selecting it leaves the stack unchanged, and no message is
      // shown.
      if (idx!=0) {
        m_flm.removeLayer(idx-1);
        refreshLayerList();
      };
    } else { // if selected index == -1
      String [] str ={
        "No layer is selected","Please select the layer to remove","And try again"
      };
      Handler.instance().popMessage(str,"No layer selected","warning");
    };
  }

  /**Insert layer at the end or at
   * the position selected by the user
   * @param lmat - material to add
   * @param flm - filmstack to insert
   * @param addToTop - flag to add (not insert) on the top of filmstack
   * @param index - specific position to insert within filmstack
   * @param tk - defauult thickness of the layer
   */
  protected void insertLayer(Material lmat, FilmStack flm, boolean addToTop, int index, double tk){
    //First of all we have to define the thickness of layer to insert
    int k=0;
    // The num count is taken before any dialog opens; it decides both whether there is anything to
    // insert between and how many position choices to offer.
    int num = flm.getNumLayers();
    double thick = tk;
    Homogen newlr = null;
    //Layer absolutely need thickness! and the decission depends if user has already defined it
    if (thick>=0) {
      newlr = new Homogen(lmat,thick);
    } else {
      boolean flg=true;
      String sthick = null;
      // Keeps asking while the input is empty and the user answers YES to "continue"; any
      // non-empty answer, or a NO, ends the loop.
      while (flg)  {
      String [] str={
         "Please Input Thickness for the "+lmat.getName()+" Layer ",
          "Thickness  is IN ANGSTROMS"
          };

      sthick = Handler.instance().popInputDialog(str,"Thickness Input","info");
      // res starts as NO so that a non-empty answer skips the confirmation and leaves the loop
      // after a single pass.
      int res = JOptionPane.NO_OPTION; //if nothing will be entered assume NO
      if ( sthick==null || sthick.equals("") ) {
        String [] inmes={"To Add a Layer Thickness value is Required","Do You Want to Continue"};
        res = Handler.instance().popConfirmDialog(inmes,"Thickness Input Failed","YES_NO",JOptionPane.WARNING_MESSAGE);
      };
      if (res!=JOptionPane.YES_OPTION) flg=false;
      };
      // A number that fails to parse is only logged, so newlr stays null and the method falls
      // through to the "layer not added" message.
      if (sthick!=null) {
        try {
        thick = UtilsLeo.stringToDouble(sthick);
        newlr = new Homogen(lmat,thick);
        } catch (NumberFormatException nfe) {
          log.error("Problem parsing thickness value input",nfe);
        }
      };
    }
    if (newlr!=null) {
      // With an empty stack, or when addToTop is set, the new layer goes at index num, which is
      // above every existing layer.
      if ( num!=0 && !addToTop ) {
        if (index<0) { //Need to obtain the layer index
          String [] str={
            "Select the Position","to Insert "+lmat.getName()+" Layer ","Count Starts from the Substrate"
          };
          //make strings for list
          String [] lst = new String [num];
          // Choice i (starting from 1) means "directly on top of" the substrate for i=1, or of
          // layer i-2 for larger i; with 2 layers the choices are 1 (on the substrate) and 2 (on
          // layer 0).
          for (int i=1;i<=num;i++) {
            String abstr=null;
            if (i==1) abstr="  (on top of "+flm.getSubstrate().getName()+" substrate)";
             else abstr="  (on top of "+((Homogen)flm.getLayer(i-2)).getMaterial().getName()+" layer)";
            lst[i-1]=Integer.toString(i)+abstr;
          };
          String assn=Handler.instance().popInputSelectDialog(str,"Layer Position Selection",lst,lst[0]);
          if (assn!=null) {
          try {
           // Only the first two characters are read as the number, then trimmed; "1  (on top..."
           // gives "1 ", which parses to 1, and "12 (on top..." gives 12.
           int idx = Integer.parseInt(assn.substring(0,2).trim()); 
           k = idx;
          } catch (NumberFormatException nfe) {
            log.error("Problem parsing input value",nfe);
          };
          // The 1-based choice becomes the 0-based insertion index, so choice 1 is passed as
          // position 0, directly above the substrate.
          flm.insertLayer(k-1,newlr);
          }
        } else flm.insertLayer(index,newlr); //insert at defined index
      } else flm.insertLayer(num,newlr);
    } else {  //layer was not created
      String [] str={
        "Failure to Add a layer of "+lmat.getName()+" -- Thickness Not Specified",
        "FilmStack is Left Unchanged"
      };
      Handler.instance().popMessage(str,"Add Layer Is Ignored","error");
    };
  }

  /**
   * Method adds or inserts selected material into
   * the filmstack, or changes specific layer assuming
   * that proper index is provided and user chose
   * to change the layer material
   * @param addop - hint if we dealing with add (arg =1), insert (arg=0) or change (arg=-1)
   */
  private void applyMaterialAction(int addop){
      // Looks up the highlighted entry of the side panel's list number 1 by its name, then loads
      // that Material from the database.
      int idx = spm.getSpecifiedList(1).getSelectedIndex();
      ListModel mod= spm.getSpecifiedList(1).getModel();
      String mname = ((LordanoListModel )mod).getRecord(idx);
      if (mname!=null ) {
        Material lmat= (Material)DbManager.instance().getItem("Material",mname);
        if (lmat!=null) {
          if (addop==1)
          insertLayer(lmat,m_flm,true,-1,10.0);
          else if (addop==0)
          {
           // The selected position is 0 for the substrate, n for layer n-1, and -1 when nothing is
           // selected, so ind-1 is negative in the first and last cases; a negative index makes
           // insertLayer ask the user for the position.
           int ind = p_film.getSelectedLayerIndex();      
           insertLayer(lmat,m_flm,false,ind-1,10.0);
          }
          else if(addop==-1) {
            // Changing position 0 replaces the substrate material; changing any higher position
            // keeps that layer's thickness and wraps the new material in a fresh Homogen, and -1
            // (no selection) does nothing.
            int n=p_film.getSelectedLayerIndex(); //obtain index
            if (n==0) {//then need to change just substrate
              m_flm.setSubstrate(lmat);
            } else if (n>0) {
              double thck = m_flm.getLayer(n-1).getThickness();
              m_flm.changeLayer(n-1,new Homogen(lmat,thck));
            };
          }
          // The list is refreshed even when insertLayer aborted, so the view always matches the
          // stack.
          refreshLayerList();
        } else {
          String [] str={
        "Problem loading selected material", "Currently selected material: "+mname,
        "Please try again","If the problem persist - the record maybe corrupted", "And may need to update the database"
      };
      Handler.instance().popMessage(str,"Problem loading material","warning");
      };
      } else {
          String [] str={
        "It appears tha no valid material is selected", "Please select material from the database and","Try again"
      };
      Handler.instance().popMessage(str,"Problem loading material","warning");
      };
  }



  /**Method is responsible to replicate
   * the group of selected layers
   */
  protected void replicateAction(){
    // The selected indices are list rows in ascending order, so they run from the top of the stack
    // downward.
    int[] sels= p_film.lst_film.getSelectedIndices();
    //1. check if there isemthing selected
    Layer [] lslar = null;
    if (sels.length>0) {
       String [] mes={"Please indicate the number of times ","You would like to replicate selected Group of Layers"};
       String smul = Handler.instance().popInputDialog(mes,"Input Replication Factor","info");
       //check the validity of input
       int mul = 0;
       try {
         // A cancelled prompt gives null, which Integer.parseInt also rejects with
         // NumberFormatException, so the method returns at this point. A factor of 0 or a negative
         // number parses but adds nothing.
         mul=Integer.parseInt(smul);
       } catch (NumberFormatException nfe) {
         String [] str=new String[3];
         str[0]=smul+" is NOT a Valid Number";
         str[1]="Please try again";
         Handler.instance().popMessage(str,"Input Error","error");
         return;
       };
       //find layers and make a clone if applicable
      int nsel = sels.length;
      lslar=new Layer [nsel];
      int num = p_film.lst_film.getModel().getSize(); //num includes substrate
      for (int i=0;i<nsel;i++) {
        // Same row-to-position conversion as in removeLayerAction; position 0 is the substrate.
        int index = num-sels[i]-1;
        if (index!=0){
          try {
           
            // Clones are taken up front so that each copy added below comes from a snapshot and
            // not from layers that have already been appended.
            lslar[i]=(Layer)m_flm.getLayer(index-1).clone();
            
          } catch (CloneNotSupportedException cne) {
            log.error("Cloning problem",cne);
          };
        }
          else { // if any substrate was highlighted - none will be processed
            mes[0]="You Have Selected Substrate-- it CANNOT be Replicated";
            mes[1]="Please make Another Selection";
            Handler.instance().popMessage(mes,"Input Error","error");
          return;    
     };  // end if else     
      }; // end loop on sels
      //then add the group in the same "reverse" order to filmstack
      for (int i=0;i<mul;i++) {
        // Adding from the last selected row back to the first puts the lowest selected layer in
        // first, so each copy keeps the original bottom-to-top order. Example: with layers A, B, C
        // (C on top), selecting B and A twice gives A, B, C, A, B, A, B.
        for (int k=nsel-1;k>=0;k--) {
          try {
           
            m_flm.addLayer((Layer)lslar[k].clone());
           
          } catch (CloneNotSupportedException cne) {
            log.error("Cloning problem",cne);
          };
        };
      };
      refreshLayerList();
    }
    else { // sels.lenght==0
      String[] str={"Please Select Layers to Replicate",
                    "Before Clicking REPLICATOR Button",
                    "You will be Prompted with the Replication Factor",
                    "Replication can not be performed"
                   };
      Handler.instance().popMessage(str,"No layers selected","warning");
    }; // end if
  } //end replicateAction  

    
  //overridden method
  public void setVisible(boolean flg) {
   // The dialog is centred only when it is being shown; hiding it skips the centring.
   if (flg) UtilsLeo.centerDialog(this);
   super.setVisible(flg);
  };

  /**
   * Routes every action command from the side panel, the layer buttons and the script field's
   * Enter key to the matching edit or persistence step.
   */
  class SideAction implements ActionListener {

    public void actionPerformed(ActionEvent ev){
      String cmd=ev.getActionCommand();
      if ( cmd.equals("close")) {
        // A commit happens only after at least one successful saveFilmstack; closing without
        // saving just hides the dialog and keeps the edited object.
        if(isCommitNeeded)
          commitFilmstack();
        setVisible(false);
      }
      else if ( cmd.equals("cancel")) {
        try {
          // applyChanges is inside the same try as the rollback, so the in-memory copy is restored
          // only when the rollback returns normally.
          DbManager.instance().rollback("Filmstack");
         applyChanges();
        } catch (Exception ex) {
          log.error("Problem rolling back filmstack",ex);
        }
        setVisible(false);
        dispose(); 
      }
      else if ( cmd.equals("save")) {
        if (m_flm!=null) {
          saveFilmstackWithOptions();
        }

      }
      else if ( cmd.equals("flm_load")) {
        // Loads the record last chosen in the side panel and makes it the edited stack, which also
        // takes a new backup clone.
        String name=spm.getLatestRecord();
        if (name!=null) {
          FilmStack aflm =(FilmStack)DbManager.instance().getItem("Filmstack",name);
          if (aflm!=null)
            setFilmStack(aflm);
        }
      }
      else if ( cmd.equals("set_thickness")) {
        // Rewrites the script because the thickness change does not pass through refreshLayerList.
        p_film.saveThickness();
        p_QuickFlm.showScript();
      }
      else if (cmd.equals("add_layer")) { //Add layer
        applyMaterialAction(1);
      }
      else if ( cmd.equals("insert_layer")) { //insert layer
        applyMaterialAction(0);
      }
      else if ( cmd.equals("change_layer")) { //change layer material
        applyMaterialAction(-1);
      }
      else if ( cmd.equals("formula")) { //formula from text
        p_QuickFlm.parseScript();
      }
      else if ( cmd.equals("replicate_layer")) {
        replicateAction();
      }
      else if ( cmd.equals("remove_layer")) {
        removeLayerAction();
      }
    } // end of actionPerformed
  } // end of SideAction

  /**
   * Pressing in the material list marks a material as chosen, which enables Add from then on.
   */
  class MaterialSelectionAction extends MouseAdapter {
    public void mousePressed(MouseEvent ev) {
      isSelectedMaterial=true;
      p_film.updateButtons();
    };
   }


/**Inner class represents panel responsible for
 * manipulating single layers of the filmstack
 */
  class FilmstackPanel extends JPanel{
    /**
     * Rows are in display order, top layer first with the substrate last; use
     * getSelectedLayerIndex to turn a row into a filmstack position.
     */
    JList lst_film;
    JTextField tf_layer;
    JTextField tf_thick;
    JButton btn_insert;
    JButton btn_add;
    JButton btn_change;
    JButton btn_remove;
    JButton btn_replicate;
    JButton btn_set;
    JLabel lbl_Layer;


    FilmstackPanel(){
      super(true);
      buildPanel();
    }

    private void buildPanel(){
      GridBagLayout gridbag=new GridBagLayout();
      GridBagConstraints gc= new GridBagConstraints(0,0,1,1,0.0,0.0,
                                                    GridBagConstraints.CENTER,GridBagConstraints.NONE,
                                                    new Insets(10,5,5,5),0,0);
      setLayout(gridbag);
      String [] toolStr ={"Add a layer of selected material","On the top of filmstack"};
      // Buttons sit in column 0 from row 1 down, with Set placed in row 8 beside the thickness
      // field, and the list fills column 1 across rows 0 to 5.
      btn_add = Handler.instance().createButton("Add","2right.gif",110,26,toolStr);

      btn_add.setActionCommand("add_layer");
      btn_add.addActionListener(m_sideAction);
      gc.gridx=0;
      gc.gridy=1;
      gc.insets=new Insets(20,5,5,5);
      gridbag.setConstraints(btn_add,gc);
      add(btn_add);
      toolStr =new String[2];
      toolStr[0]="Insert a layer of selected material";
      toolStr[1]="Above the hi-lighted layer in filmstack list";
      btn_insert = Handler.instance().createButton("Insert","Insert.gif",110,26,toolStr);
      btn_insert.setActionCommand("insert_layer");
      btn_insert.addActionListener(m_sideAction);
      gc.gridx=0;
      gc.gridy=2;
      gc.insets=new Insets(0,5,5,5);
      gridbag.setConstraints(btn_insert,gc);
      add(btn_insert);
      toolStr =new String[2];
      toolStr[0]="Change material of hi-lighted layer in filmstack list ";
      toolStr[1]="With selected material ";
      btn_change = Handler.instance().createButton("Change","Rename.gif",110,26,toolStr);
      btn_change.setActionCommand("change_layer");
      btn_change.addActionListener(m_sideAction);
      gc.gridx=0;
      gc.gridy=3;
      gridbag.setConstraints(btn_change,gc);
      add(btn_change);
      toolStr =new String[1];
      toolStr[0]="Remove hi-lighted layer from filmstack list ";
      btn_remove = Handler.instance().createButton("Remove","2left.gif",110,26,toolStr);
      btn_remove.setActionCommand("remove_layer");
      btn_remove.addActionListener(m_sideAction);
      gc.gridx=0;
      gc.gridy=4;
      gridbag.setConstraints(btn_remove,gc);
      add(btn_remove);
      toolStr =new String[2];
      toolStr[0]="Replicate hi-lighted layers in the filmstack list ";
      toolStr[1]="You will be promted to enter number of repetitions";
      btn_replicate = Handler.instance().createButton("Replicate","ViewHistory_.gif",110,26,toolStr);
      btn_replicate.setActionCommand("replicate_layer");
      btn_replicate.addActionListener(m_sideAction);
      gc.gridx=0;
      gc.gridy=5;
      gridbag.setConstraints(btn_replicate,gc);
      add(btn_replicate);
     lbl_Layer= new JLabel("Layer");
     lbl_Layer.setHorizontalAlignment(SwingConstants.CENTER);
     lbl_Layer.setFont(Constants.title_font);
     lbl_Layer.setPreferredSize(new Dimension(110,26));
     gc.gridx=0;
     gc.gridy=6;
     gc.insets=new Insets(10,5,5,5);
     gridbag.setConstraints(lbl_Layer,gc);
     add(lbl_Layer);
     toolStr =new String[1];
     toolStr[0]="Set thickness of hi-lighted layer ";
     btn_set = Handler.instance().createButton("Set","cache.gif",110,26,toolStr);
     btn_set.setActionCommand("set_thickness");
     btn_set.addActionListener(m_sideAction);
     gc.gridx=0;
     gc.gridy=8;
     gc.insets=new Insets(0,5,5,5);
     gridbag.setConstraints(btn_set,gc);
     add(btn_set);
      lst_film= new JList(new LordanoListModel());
      lst_film.addMouseListener(new MouseAdapter(){
        // updateButtons runs before showSelectedLayer, so the substrate rule in showSelectedLayer,
        // which disables Remove and Set, has the final say.
        public void mousePressed(MouseEvent ev){
          isSelectedLayer=true;
          updateButtons();
          showSelectedLayer();
        };
       public void mouseClicked(MouseEvent ev){
          // A double click opens the editor for the row; any other click count repeats the press
          // handling.
          if (ev.getClickCount()==2) editSelectedLayer();
          else mousePressed(ev);
       }
      });
      JScrollPane js=Handler.instance().createList(120,182,lst_film,"Filmstack List");
      gc.gridx=1;
      gc.gridy=0;
      gc.gridheight=6;
      gridbag.setConstraints(js,gc);
      add(js);
      toolStr =new String[1];
      toolStr[0]="Selected filmstack layer";
      tf_layer=Handler.instance().createTextField("",120,26,toolStr);
      gc.gridx=1;
      gc.gridy=6;
      gc.gridheight=1;
      gc.insets= new Insets(5,5,5,5);
      gridbag.setConstraints(tf_layer,gc);
      add(tf_layer);
      //label for layer thickness
      JLabel lbl_lr = new JLabel("Thickness, A");
      lbl_lr.setPreferredSize(new Dimension(120,26));
      lbl_lr.setHorizontalAlignment(JLabel.CENTER);
      lbl_lr.setFont(Constants.title_font);
      gc.gridx=1;
      gc.gridy=7;
      gc.gridheight=1;
      gc.insets= new Insets(0,5,5,5);
      gridbag.setConstraints(lbl_lr,gc);
      add(lbl_lr);
      //and text feild to enter layer thickness
      toolStr =new String[1];
      toolStr[0]="Thickness of selected layer";
      tf_thick=Handler.instance().createTextField("",120,26,toolStr);
      gc.gridx=1;
      gc.gridy=8;
      gc.insets= new Insets(0,5,5,5);
      gridbag.setConstraints(tf_thick,gc);
      add(tf_thick);
      // Called last because it reads every button field, and all of them must already exist.
      updateButtons();
    }
    
    /**
     * Returns -1 for no selection, 0 for the substrate and n for layer n-1. With 3 layers (size
     * 4), row 0 gives 3, the top layer, at filmstack index 2.
     */
    protected int getSelectedLayerIndex() {
      int index = -1;
      int ind = lst_film.getSelectedIndex();
      if (ind!=-1) {
        index=((LordanoListModel)lst_film.getModel()).getSize()-ind-1;
      }
      return index;
    }


    private void showSelectedLayer(){
      int res,index=-1;
      if ( (res=lst_film.getSelectedIndex())!=-1) {
        LordanoListModel amod = (LordanoListModel) lst_film.getModel();
        String astr =(String)amod.get(res);
        tf_layer.setText(astr);
        // The index uses the same mapping as getSelectedLayerIndex, so a value of 0 means the
        // substrate and any value n above 0 reads layer n-1.
        index=amod.getSize()-res-1; //substrate has index==0;
        // The substrate has no thickness, so the field is emptied and made read-only, and Set and
        // Remove are disabled.
        if (index==0) {
          lbl_Layer.setText("Substrate");
          tf_thick.setText("");
           tf_thick.setEditable(false);
          btn_set.setEnabled(false);
          btn_remove.setEnabled(false);
        }
        else {
          btn_set.setEnabled(true);
          tf_thick.setEditable(true);
          btn_remove.setEnabled(true);
          lbl_Layer.setText("Layer "+String.valueOf(index));
          double th=m_flm.getLayer(index-1).getThickness();
          // Thickness is shown rounded to the number of significant digits the Thickness class
          // defines for angstroms.
          tf_thick.setText(UtilsLeo.trimDoubleToString(th, Thickness.getSignDigit(Thickness.ANGSTROM)));
        };
      };
    }

    protected void saveThickness() {
      String tval =tf_thick.getText().trim();
      // Accepts only a non-blank numeric string that contains no minus sign, so "-5" is rejected
      // with a message; zero passes the check.
      if (!StringUtils.isBlank(tval)&& UtilsLeo.isDoubleString(tval) && !(tval.indexOf("-")!=-1)) {
        int index = getSelectedLayerIndex();
        double thick =UtilsLeo.stringToDouble(tval);
        // A valid number with the substrate or no row selected changes nothing and shows no
        // message.
        if (index>0) m_flm.getLayer(index-1).setThickness(thick);
      }
      else {
        String [] str=new String[3];
        str[0]="The value you entered: "+tval;
        str[1]="Not a valid number for thickness";
        str[2]="Please correct the number and try again";
        Handler.instance().popMessage(str,"Input Error","error");
      }
    }

    protected void updateButtons() {
      //First check if we have selected material
      if ( isSelectedMaterial) {
        btn_add.setEnabled(true);
        if ( isSelectedLayer) {
          btn_insert.setEnabled(true);
          btn_change.setEnabled(true);
          btn_remove.setEnabled(true);
          btn_replicate.setEnabled(true);
        }
        else {
          btn_insert.setEnabled(false);
          btn_change.setEnabled(false);
          btn_remove.setEnabled(false);
          btn_replicate.setEnabled(false);
        }
      } else {
          btn_add.setEnabled(false);
          btn_insert.setEnabled(false);
          btn_change.setEnabled(false);
          btn_remove.setEnabled(false);
          btn_replicate.setEnabled(false);
      };
    }

    private void editSelectedLayer(){
      int n=getSelectedLayerIndex(); //obtain index
      LayerCreator dialog;
      // Position 0 opens the material editor for the substrate, and any other position opens the
      // layer editor on layer n-1.
      if (n==0) {//then need to tinker with substrate
        MaterialCreator dialogSubstr= new MaterialCreator(UtilsLeo.getFrame(),true);
        dialogSubstr.setMaterial(m_flm.getSubstrate());//set the material to be edited
        dialogSubstr.show();
        // After the modal dialog returns, the edits are taken over only while it is still
        // displayable, that is hidden rather than disposed; the dispose call then releases it.
        if (null!=dialogSubstr)
          if (dialogSubstr.isDisplayable()) {
            m_flm.setSubstrate(dialogSubstr.getMaterial());
            dialogSubstr.dispose(); //need to force disposal
          }
      }
     else {
       dialog= new LayerCreator(UtilsLeo.getFrame(),true);
       dialog.setLayer(m_flm.getLayer(n-1));//set the layer to be edited
       dialog.show();
       if (null!=dialog)
        if (dialog.isDisplayable()) {
          Layer nl=dialog.getLayer();
          m_flm.changeLayer(n-1,nl);
          // A layer with a search type other than NO_SEARCH turns on order search for the whole
          // stack.
          if (nl.getSearchType()!=Layer.NO_SEARCH) m_flm.setOrderSearch(true);
          dialog.dispose(); //need to force disposal
        }
     }
     refreshLayerList();
    }
 }    // end of inner class FilmstackPanel

  /**Class extends panel and develops super-shorthand formula to quickly
   * fill in and reflect the content of Filmtstack 
   * It will create "filmstack formula" for filmstack manipulation
   */
  class QuickFilmstackPanel extends JPanel {
    /**
     * Holds the text form of the stack; pressing Enter sends the "formula" command to SideAction,
     * which parses it back into the stack.
     */
    JTextField tf_flm;
    FilmstackScriptParser parser;

    QuickFilmstackPanel(){
      super();
      buildPanel();
      // The parser is created after buildPanel; showScript needs it and is first reached from
      // refreshLayerList, which runs only once setFilmStack is called.
      parser=new FilmstackScriptParser();
    }
    private void buildPanel(){
     String strBorder ="Filmstack Quick Creator";
     setBorder(Constants.getBorder(Constants.TITLE_BORDER,strBorder));
     GridBagLayout gridbag = new GridBagLayout();
     setLayout(gridbag);
     GridBagConstraints gc=new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
     JLabel qfLabel=new JLabel("Filmstack script (e.g. 100Si3N4/Si or 10oxide/Si)");
     gridbag.setConstraints(qfLabel,gc);
     add(qfLabel);
     gc.gridy=1;
     gc.weightx=1.0;
     gc.fill=GridBagConstraints.HORIZONTAL;
     gc.insets=new Insets(0,5,5,5);
     String [] toolStr ={
       "Shorthand filmstack script that allows to create temporary filmstack on a fly",
       "Thicknesses in Angstroms, materials names should match names in material database",
       "Click ENTER sfter input to activate parsing of the filmstack script"
     };
     tf_flm=Handler.instance().createTextField("",300,25,toolStr);
     tf_flm.setActionCommand("formula");
     tf_flm.addActionListener(m_sideAction);
     gridbag.setConstraints(tf_flm,gc);
     add(tf_flm);
    }
   void showScript(){
     // The parser is pointed at the current m_flm each time, so the script follows a stack that
     // was replaced through flm_load.
     parser.setFilmstack(m_flm);
     tf_flm.setText(parser.getDisplayString());
   }
   
   private boolean hasScript(){
     boolean script=false;
     String sin =tf_flm.getText();
     // Marks the field with a special border when it holds text, removes the mark when it is
     // blank, and reports whether there is anything to parse.
     if (StringUtils.isBlank(sin)) {
      Handler.instance().setSpecialBorder(tf_flm,false); } else {
        Handler.instance().setSpecialBorder(tf_flm,true); script=true;};
     return script; 
   }
   
   void parseScript(){
     FilmStack flm=null;
      // A blank field or a parser exception both leave flm null, which leads to the same error
      // message.
      if (hasScript())
      try {
      flm = parser.createFilmstack(tf_flm.getText());
      } catch (Exception e) {
        log.error("Problem parsing filmstack script",e);
      }
    if (flm!=null){
      // The parsed stack is copied into the edited object rather than replacing it.
      m_flm.copyFilmstack(flm); 
      refreshLayerList(); 
    } else {
      String [] mes = {"There was a problem parsing filmstack script","Operation is aborted","Please correct the script and trye again"};
      Handler.instance().popMessage(mes,"Problem parsing","error");      
    }
   }
  };


  boolean commitFilmstack() {
    // The status starts at -2, so an exception thrown by commit counts as a failure; only 0 counts
    // as success.
    int bStatus=-2;//-2 - commit failure
    boolean success = true;
    
    try {
      bStatus=DbManager.instance().commit("Filmstack");
    } catch (Exception ex) {
      log.error("Problem saving filmstack",ex);
    }
    if (bStatus==0) 
    { String [] mes={"Filmstack was saved successfully","And commited to the database"};
      Handler.instance().popMessage(mes,"FilmStack is Saved","info");}
    else { // if transaction cannot be opened or smth else
       String [] mes={"There was a problem saving filmtack","Please check the log- TFCompanion.log-for details","If the problem persist please contact Acme Corp."};
       Handler.instance().popMessage(mes,"Problem Saving Filmstack","error");
    }
    
    if(bStatus!=0)
      success=false;

    return success;
  }
  
  void saveFilmstackWithOptions() {
    String newName = "";
    String comment = "";
    // A stack without a name is offered under the default name "test".
    String poldName = m_flm.getName();
    if (poldName==null) poldName="test";
    SaveOptionsDialog saved = new SaveOptionsDialog(UtilsLeo.getFrame(), true);
    saved.setDialogType(2);
    saved.setOldName(poldName);
    saved.setNewName(poldName);

    saved.setVisible(true);

    // The options dialog counts as confirmed only if it is still displayable after its modal show
    // returns.
    if (saved.isDisplayable()) {
      newName=saved.getNewName();
      comment=saved.getComment();

    if (newName!=null && !newName.equals("")) {
      int bStatus=0;
      boolean ow=false;
      // The earlier name and comment are saved so that a declined overwrite can put them back
      // before returning.
      String prevName=m_flm.getName(), prevComment=m_flm.getComment();
      m_flm.setName(newName);
      m_flm.setComment(comment); //need to set comment here
      // Rename removes the record under the old name, when it exists, and then stores the stack
      // under the new name.
      if ("Rename".equals(saved.getFlag())) { //if rename was selected then rename the fiule
        if (DbManager.instance().containsItem("Filmstack",poldName)) {
          DbManager.instance().removeItem("Filmstack",poldName);
        };
        bStatus = saveFilmstack(m_flm);
      } else { // save filmstack without renaming, so need to check if it could simply update filmstack
        if (DbManager.instance().containsItem("Filmstack", newName)) {
          ow=true; //if overwrite flag is activated
        }
        // When a record with the new name already exists, the user must confirm before it is
        // overwritten; NO puts back the earlier name and comment and stores nothing.
        if (ow) {
          String [] mes={"Store Already has Filmstack "+newName,"Do You want To Overwrite"};
          int conf = Handler.instance().popConfirmDialog(mes,"Saving FilmStack Warning","YES_NO",JOptionPane.WARNING_MESSAGE);
          if (conf==JOptionPane.YES_OPTION) {
            bStatus = saveFilmstack(m_flm);
          } else {
            m_flm.setName(prevName);
            m_flm.setComment(prevComment);
            return;
          };
        }
        else  bStatus = saveFilmstack(m_flm);   
      }
      // This is only the stored step inside the open transaction; the commit happens when the
      // dialog is closed, and Cancel rolls it back.
      if (bStatus==0) {
        String [] mes={"Filmstack was saved successfully- first step","Filmstack will be commited to the database","When you exit dialog using O.K. button","Cahnges will be rolled-back if you use Cancel button"};
        Handler.instance().popMessage(mes,"FilmStack is Saved","info");}
      else { // if transaction cannot be opened or smth else
         String [] mes={"There was a problem saving filmtack","Please check the log- TFCompanion.log-for details","If the problem persist please contact Acme Corp."};
         Handler.instance().popMessage(mes,"Problem Saving Filmstack","error");
      }
    }
    else {
      String [] mes={"Cannot Complete Save","Please Enter FilmStack Name"};
      Handler.instance().popMessage(mes,"Save FilmStack Problem","warning");
    };
    }
  }

  private int saveFilmstack(FilmStack afl)
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    int st=0; //status
    try {
      // A return value of 0 means stored, and only that value marks a commit as needed when the
      // dialog closes.
      st = DbManager.instance().saveItem("Filmstack",afl.getName(),afl,afl.getComment());
      if (st == 0)
        isCommitNeeded = true;
    } catch (Exception ex) {
      log.error("Problem saving filmstack",ex);
      // If saveItem threw before returning, st is still 0, so it is changed to -1 to keep the
      // failure from being reported as a save.
      if (st==0) st=-1;
    };
    // The cursor is reset after the try, so it goes back to normal on both success and failure.
    setCursor(Cursor.getDefaultCursor());
    return st;
  }

  /**
   * Sets up logging, look and feel and the "Administrator" profile, then opens the editor on the
   * stored filmstack "oxide2000".
   */
  public static void main(String [] arg){
    Handler.instance().configureLog();
    Handler.instance().setLookFeel();
    ConfigurationManager.instance().loadUserProfile("Administrator");
    FilmstackEditorDialog dialog = new FilmstackEditorDialog(UtilsLeo.getFrame(), true);
    dialog.setFilmStack((FilmStack)DbManager.instance().getItem("Filmstack","oxide2000"));
    dialog.setVisible(true);
  };
}
