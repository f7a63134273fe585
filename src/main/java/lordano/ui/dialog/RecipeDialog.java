/*
 * Builds a modal Swing dialog for composing ellipsometry/reflectance measurement recipes as a JDOM
 * document and storing them as XML text in the "Measurement_recipe" database table. All action
 * commands from the side panel and the measurement list go through one ButtonAction listener,
 * which delegates to a lazily created RecipeCreator. RecipeCreator appends one "measurement"
 * element per Add click to the shared document m_xmlRecipe, and on save adds the attributes,
 * filmstack and name elements. Loading a stored recipe runs the other way: the XML is parsed and
 * each panel is filled from its element. The measurement list matches the document's "measurement"
 * children by position, so the two must be changed together.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.core.Store.DbRecord;
import lordano.ui.controls.HdwConfigCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

/**
 * Holds the panels that edit the parts of a recipe, plus the recipe document they are read from
 * and written into.
 */
public  class RecipeDialog extends JDialog {
    private static Category logger =
        Category.getInstance("lordano.ui.dialog.RecipeDialog");

    AttributesPanel m_hardPanel;
    ButtonAction m_btnAction;
    /**
     * The recipe being edited; it stays null until the first measurement is added or a recipe is
     * loaded, and is shared by the creator, the list's mouse listener and the save path.
     */
    Document m_xmlRecipe;
    MainFilmstackPanel m_flmPanel;
    MainParameterTablePanel m_paramPanel;
    MesConditionsPanel m_mesCondPanel;
    MesList m_mesPanel;
    SidePanelMain m_sidePanel;
    SpectrumPanel m_specDefPanel;
    RecordIdPanel m_idPanel;
    // recipe creator class
    RecipeCreator m_creator;

    /**
     * Created on first parse and then reused, so the entity features are set only once.
     */
    SAXBuilder m_builder;


    public RecipeDialog(Frame parent,boolean modal) {
        super(parent, modal);
        buildLayout();
    }

     /**
      * Lays out a three-column GridBag: column 0 holds the side panel and attributes, column 1 the
      * tabs and measurement list, column 2 the filmstack, parameter table and record id. One
      * constraints object is changed between adds, so each component inherits every field not
      * reset before it; GridBagLayout.setConstraints stores a copy, so later changes do not move
      * components already added.
      */
     private void buildLayout () {
         m_btnAction = new ButtonAction();

        ((JPanel)this.getContentPane()).setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
        GridBagConstraints c;
        GridBagLayout  gbd = new GridBagLayout();
        this.getContentPane().setLayout(gbd);
        // Arguments are gridx, gridy, gridwidth, gridheight, so the side panel starts two rows
        // tall (rows 0 and 1).
        c = new GridBagConstraints(0,0,1,2,0.0,0.0,
                                   GridBagConstraints.CENTER,GridBagConstraints.BOTH,
                                   new Insets(5,5,5,5),0,0);

        m_sidePanel = new SidePanelMain(m_btnAction,1);
        c.anchor = GridBagConstraints.WEST;
        // weightx stays 1.0 for every later component, since nothing resets it.
        c.weightx = 1.0;
        gbd.setConstraints(m_sidePanel,c);
        this.getContentPane().add(m_sidePanel);

        m_hardPanel = new AttributesPanel();
        // gridheight is still 2 here, so the attributes panel spans rows 2 and 3.
        c.gridy=2;
        gbd.setConstraints(m_hardPanel,c);
        this.getContentPane().add(m_hardPanel);
        //----- tabed panel contains spectral definition and mes conditions
        JTabbedPane tPane = new JTabbedPane();
        m_specDefPanel = new SpectrumPanel();
        m_mesCondPanel = new MesConditionsPanel();
        tPane.addTab("Spectrum Definition",m_specDefPanel);
        tPane.addTab("Measurement Conditions",m_mesCondPanel);
        c.gridx=1;
        c.gridy=0;
        // Tabs and everything after them take a single row again.
        c.gridheight=1;
        c.weighty=0.0;
        gbd.setConstraints(tPane,c);
        this.getContentPane().add(tPane);

        //-------- filmstack panel --------------
        m_flmPanel = new MainFilmstackPanel();
        // Filmstack buttons open an editor: a button whose text starts with "Substrate" edits the
        // substrate (index -1), and any other button is mapped to its layer index. Unmatched
        // buttons (negative index) are ignored.
        m_flmPanel.addListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                JButton source = (JButton)e.getSource();
                if(source.getText().startsWith("Substrate")) { // special case
                    editLayer(-1);
                } else {
                    int button_ix = m_flmPanel.matchLayer(source);
                    if(button_ix>= 0) {
                        editLayer(button_ix);
                    }
                }
            }
        });
        // From here on, components anchor to the east, because anchor is not reset again.
        c.anchor= GridBagConstraints.EAST;
        c.gridx=2;
        c.gridy=0;
        gbd.setConstraints(m_flmPanel,c);
        this.getContentPane().add(m_flmPanel);
        //------- paramter table panel
        m_paramPanel = new MainParameterTablePanel(false);
        m_paramPanel.setDimensionChange(200,100);
        c.gridx=2;
        c.gridy=1;
        gbd.setConstraints(m_paramPanel,c);
        this.getContentPane().add(m_paramPanel);
        // measurement list
        m_mesPanel = new MesList();
        c.gridx=1;
        c.gridy=2;
        // Only the measurement list gets vertical weight, so it takes spare height; weighty goes
        // back to 0.0 for the id panel.
        c.weighty=2.0;
        gbd.setConstraints(m_mesPanel,c);
        this.getContentPane().add(m_mesPanel);
        c.gridx=2;
        c.gridy=2;
        c.weighty=0.0;
        m_idPanel = new RecordIdPanel();
        gbd.setConstraints(m_idPanel,c);
        this.getContentPane().add(m_idPanel);
        setTitle("Measurement Recipes");
        pack();
     }



    /**
     * Shows the stack in the filmstack panel and feeds the same object to the parameter table, so
     * both views start from one FilmStack.
     */
    public void setFilmstack(FilmStack fs) {
        m_flmPanel.setFilmstack(fs);
        m_paramPanel.setData(fs);
    }

    /**
     * Dispatches on the button's action command, not its text. Layer commands take the material or
     * filmstack named by the side panel's latest record; "save", "close" and "recipe_review" act
     * on the whole dialog; the spectrum commands go to the shared RecipeCreator.
     */
    class ButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            AbstractButton btn = (AbstractButton)e.getSource();
            String btn_name = btn.getActionCommand();
            if(btn_name.equals("add_layer")) {
               // The two layer commands differ only in the boolean passed to insertLayer;
               // "insert_layer" also skips a null material.
               String flm_name = m_sidePanel.getLatestRecord();
               if(flm_name != null) {
                   Material mat = (Material)DbManager.instance().getItem("Material",flm_name);
                    m_flmPanel.insertLayer(mat,true);
               }
            } else if(btn_name.equals("insert_layer")) {
               String flm_name = m_sidePanel.getLatestRecord();
               if(flm_name != null) {
                   Material mat = (Material)DbManager.instance().getItem("Material",flm_name);
                   if(mat != null) {
                        m_flmPanel.insertLayer(mat,false);
                   }
               }
            } else if(btn_name.equals("flm_load")) {
               String flm_name = m_sidePanel.getLatestRecord();
               if(flm_name != null) {
                    FilmStack fs = (FilmStack)DbManager.instance().getItem("Filmstack",flm_name);
                    if(fs != null) {
                        m_flmPanel.setFilmstack(fs);
                    }
               }
            } else if(btn_name.equals("save")) {
                saveRecipe();
            } else if(btn_name.equals("close")) {
                // Hides the dialog and then releases its native resources.
                RecipeDialog.this.setVisible(false);
                RecipeDialog.this.dispose();
            } else if(btn_name.equals("recipe_review")) {
                String record_name = m_sidePanel.getLatestRecord();
                if(record_name != null) {
                    // The stored item is the recipe's XML text, which the string overload of
                    // setXMLProperties parses; a parse or apply failure returns false and triggers
                    // the popup below.
                    String xml = (String)DbManager.instance().getItem("Measurement_recipe",record_name);
                    logger.info("Retrieved measurement recipe: "+xml);
                    if(!setXMLProperties(xml)) { // notify user
                        String[] sMsg = new String[] {
                          "Problem loading and setting selected measurement recipe",
                          "Please review log file for details"
                        };
                        Handler.instance().popMessage(sMsg,
                                                      "Problem with measurement recipe",
                                                      "error");
                    }
                }
            } else if(btn_name.equals("Add_spectrum")) {
                // The creator is created on first use here and in saveRecipe, so the add, remove
                // and save commands all work on the same instance.
                if(m_creator == null) {
                    m_creator = new RecipeCreator();
                }
                m_creator.addMeasurement();      
            } else if(btn_name.equals("Remove_spectrum")) {
                if(m_creator == null) {
                    m_creator = new RecipeCreator();
                }
                m_creator.removeMeasurement();

            }
        }
    }

    // edits the substrate (-1) or the layer selected in the filmstack panel
    private void editLayer(int ix) {
        // The FilmStack is changed in place, redisplayed and then passed to the parameter table. A
        // layer index ix from the panel is addressed as ix-1 in the stack, e.g. ix 1 edits stack
        // layer 0.
        FilmStack fs = m_flmPanel.getFilmstack();
        if(ix == -1) { // edit substrate
            MaterialCreator pl = new MaterialCreator(UtilsLeo.getFrame(),true);
            pl.setMaterial(fs.getSubstrate());
            // show() on a modal dialog blocks until the editor closes. The edit is applied only if
            // the editor is still displayable afterwards, i.e. it was hidden rather than disposed,
            // and the dialog is disposed here after its result is read.
            pl.show();
            if(pl != null && pl.isDisplayable()) {
                fs.setSubstrate(pl.getMaterial());
                fs.scaleWavelengthRange();
                m_flmPanel.setFilmstack(fs);
                pl.dispose();
            }
        } else { // editing real layer
            LayerCreator layerCreator = new LayerCreator(UtilsLeo.getFrame(),true);
            layerCreator.setLayer(fs.getLayer(ix-1));
            layerCreator.show();
            if(layerCreator != null &&layerCreator.isDisplayable()) {
                // save changes and update filmstack panel
                fs.changeLayer(ix-1,layerCreator.getLayer());
                fs.scaleWavelengthRange();
                m_flmPanel.setFilmstack(fs);
                layerCreator.dispose();
            }
        } // else
        // update the layer control
        m_paramPanel.setData(fs);
    }

    /**
     * Centers the dialog each time it is shown, then defers to JDialog.
     */
    public void setVisible(boolean flag) {
        if(flag) {
            UtilsLeo.centerDialog(this);
        }
        super.setVisible(flag);
    }

    /**
     * Fills every panel from a parsed recipe and keeps the document as the one later adds, removes
     * and saves change.
     */
    public void setXMLProperties(Document doc) {
        this.m_xmlRecipe = doc;
        Element rootElement = doc.getRootElement();
        // set measurement panel
        List mesurementList = rootElement.getChildren("measurement");
        // do we have measurements?
        if(!mesurementList.isEmpty()) {
            int list_size = mesurementList.size();
            // The list is rebuilt only when the recipe has measurements; labels are numbered by
            // position, e.g. three measurement elements give Spectrum_1 to Spectrum_3. For a
            // recipe with none, the old entries stay.
            LordanoListModel mesList = (LordanoListModel)m_mesPanel.lst_spec.getModel();
            mesList.clear();
            for(int i=0; i< list_size; i++)  {
                mesList.addElement("Spectrum_"+String.valueOf(i+1));
            }
        }
        // set filmstack component
        Element flmElement = rootElement.getChild("filmstack");
        if(flmElement != null) {  // set filmstack and that is it
            // The filmstack panel parses its own element; the table is then fed the resulting
            // stack, if any.
            m_flmPanel.setXMLProperties(flmElement);
            FilmStack fs = m_flmPanel.getFilmstack();
            if(fs != null) {// set it into table
                m_paramPanel.setData(fs);
            }     
        }
        // get hardware properties
        Element attElement = rootElement.getChild("attributes");
        m_hardPanel.setFromXML(attElement);
        // get name
        String recName = doc.getRootElement().getChildTextTrim("name");
        // Looks up the stored record by the recipe's name element to show its id details; when no
        // record is found the id panel keeps what it had.
        DbRecord xmlRec = DbManager.instance().getRecord("Measurement_recipe",recName);
        if(xmlRec != null) {
            m_idPanel.setRecord(xmlRec);
        }
    }

    /**
     * Parses recipe XML text and applies it through the Document overload. It returns true only
     * when both parsing and applying succeed; any exception, including the NullPointerException
     * StringReader throws for null text, is logged and gives false.
     */
    public boolean setXMLProperties(String xml) {
        boolean flag = false;
        Document doc = null;
        logger.info("started setXMLProperties(String)");
        if(m_builder == null) {
            // false makes the builder non-validating.
            m_builder = new SAXBuilder(false);
            // do not resolve external entities
            m_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            m_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        try {
            doc = m_builder.build(new StringReader(xml));
            if(doc != null) {
                setXMLProperties(doc);
                flag = true;
            }
        } catch(Exception ex) {
            logger.error("Problem loading and setting measurement recipe",ex);
        }

        return flag;
    }

    // method called from save action  does complete validation
    // of all the panel
    private void saveRecipe() {
        if(m_creator == null) { // create new
            m_creator = new RecipeCreator();
        }
        // check the recipe name
        boolean flag = m_idPanel.validateInput();
        if(!flag) { // missing recipe name?
            String[] sMsg = new String[] {
                "Recipe name is missing",
                "Please correct the problem and try again"
            };
            Handler.instance().popMessage(sMsg,"Recipe has NO Name","error");
            return;
        }
        // for now we are not checking  if recipe uses calibrated filmstack
        // spelled out in attributes panel
        flag = m_creator.completeRecipe();
        // Returns when completeRecipe reports a missing measurement or the user chose Cancel;
        // nothing has been stored at this point.
        if(!flag) return; // user canceled
        XMLOutputter out = new XMLOutputter();
        String filmXML = out.outputString(m_xmlRecipe);
        logger.debug(filmXML);
        // check if a recipe with this name already exists
        if(DbManager.instance().containsItem("Measurement_recipe",m_idPanel.getRecordName())) {
            String[] sMsg = new String[] {
                "Database already has Recipe named: "+m_idPanel.getRecordName(),
                "If you proceed - this record will be overwritten",
                "Do you want to proceed with transaction?"
            };
            int answer = Handler.instance().popConfirmDialog(sMsg,
                                                            "Duplicate record","YES_NO",
                                                            JOptionPane.WARNING_MESSAGE);
            // Declining here leaves the document already updated by completeRecipe, but nothing is
            // written.
            if(answer != JOptionPane.YES_OPTION) return; // no action  cancel the save
        }
        // save as new or overwrite existing
        DbManager.instance().saveItem("Measurement_recipe",
                                       m_idPanel.getRecordName(),filmXML,
                                       m_idPanel.getRecordComment());
         // retrieve record to get it's record ID
        DbRecord xmlRec = DbManager.instance().getRecord("Measurement_recipe",m_idPanel.getRecordName());
        m_idPanel.getRecord(xmlRec);
        // commit transaction to database
        int status = DbManager.instance().commit("Measurement_recipe");
        String[] sMsg = new String[3];
        if(status == 0) { // successfully committed
            sMsg[0] = "Measurement recipe:";
            sMsg[1] = m_idPanel.getRecordName();
            sMsg[2] = "Was saved successfully";
            Handler.instance().popMessage(sMsg,"Saved successfully","info");
        } else {
            sMsg[0] = "There was a problem saving recipe";
            sMsg[1] = m_idPanel.getRecordName();
            sMsg[2] = "Please check log file for details";
            Handler.instance().popMessage(sMsg,"Problem saving recipe","error");
        }
    }




    /**
     * Standalone launcher: sets up logging, look and feel and the "Admin_hw" user profile, then
     * opens the dialog with a filmstack loaded from the database by name.
     */
    public static  void main(String[] args) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        Handler.instance().checkRegistration();

        ConfigurationManager.instance().loadUserProfile("Admin_hw");

        RecipeDialog dlg = new RecipeDialog(UtilsLeo.getFrame(),true);
        FilmStack fs = (FilmStack)DbManager.instance().getItem("Filmstack", "nit1100");
        dlg.m_flmPanel.setFilmstack(fs);
        UtilsLeo.centerDialog(dlg);
        dlg.setVisible(true);
    }

    /**
     * Edits the recipe's "attributes" element: the target hardware name and the calibration and
     * no-filmstack flags.
     */
    class AttributesPanel  extends JPanel {
        JCheckBox chb_calibration;
        JCheckBox chb_hasNoFilmstack;
        JComboBox  cb_hardware;
        /**
         * Fallback names, used only when the hardware configuration cannot be loaded.
         */
        String[] ELLIPSOMETRY_HDW = new String[]{
                "TFProbe_SE100",
                "TFProbe_SE200",
                "TFProbe_SE300"
        };

        String[] REFLECTANCE_HDW = new String[] {
                "TFProbe_SP200",
                "TFProbe_SP300"
        };



        AttributesPanel() {
            super(true);
            buildPanel();
        }

        /**
         * Hardware label and combo span both columns of rows 0 and 1; the two check boxes share
         * row 2, one column each.
         */
        private void buildPanel() {
            this.setBorder(Constants.getBorder(Constants.TITLE_BORDER,"Attributes"));
            GridBagLayout gbLayout = new GridBagLayout();
            setLayout(gbLayout);
            GridBagConstraints c = new GridBagConstraints(0,0,1,1,0.0,0.0,
                                                          GridBagConstraints.WEST,GridBagConstraints.BOTH,
                                                          new Insets(5,5,5,5),0,0);
            c.gridwidth = 2;
            JLabel lable = new JLabel("Target Hardware");
            gbLayout.setConstraints(lable,c);
            add(lable);
            cb_hardware = new JComboBox();
            cb_hardware.setModel( new DefaultComboBoxModel());
            cb_hardware.setPreferredSize(new Dimension(150,25));
            cb_hardware.setMinimumSize(new Dimension(150,25));
            c.gridy=1;
            c.fill = GridBagConstraints.HORIZONTAL;
            gbLayout.setConstraints(cb_hardware,c);
            add(cb_hardware);

            chb_calibration = new JCheckBox("Calibration");
            c.gridy=2;
            c.gridwidth=1;
            gbLayout.setConstraints(chb_calibration,c);
            add(chb_calibration);

            chb_hasNoFilmstack = new JCheckBox("No Filmstack");
            c.gridy=2;
            c.gridx=1;
            gbLayout.setConstraints(chb_hasNoFilmstack,c);
            add(chb_hasNoFilmstack);

            loadHardwareList();
        }
        /**
         *  Loads target hardware names based on type of the
         * system
         */
        private void loadHardwareList() {
            // Capability type selects the names: 0 gives reflectometers, 1 gives ellipsometers,
            // any other value gives both, reflectometers first.
            int type = ConfigurationManager.instance().getCapabilityType();
            // make sure the hardware configuration is loaded
            HdwConfigCntl hdwCntl = HdwConfigCntl.getInstance();
            boolean fromXML = true;
            // The short-circuit calls loadProperties only when the XML is not already loaded; if
            // both fail, a warning is shown and the hardcoded arrays are used instead.
            if(!( hdwCntl.isXMLLoaded() ||
                  hdwCntl.loadProperties() )) {
                String[] sMsg = new String[] {
                        "There was a problem loading and reading XML",
                        "Configuration file Hardware.xml",
                        "Please check log filoe for details"
                    };
                Handler.instance().popMessage(sMsg,
                                              "Problem reading configuration",
                                              "warning");
                fromXML = false;
            }

            String[] hdw_arr = null;

            // For types 0 and 1, an empty or null list from XML leaves hdw_arr null, so the combo
            // then holds only "any".
            if(type == 0) { // reflectance
               // get array from  array or XML if available
                if(fromXML) {
                    List sp_ls = (List)hdwCntl.getProperty("reflectometers",null,HdwConfigCntl.NAMES);
                    // check
                    if(sp_ls != null &&  !sp_ls.isEmpty()) {
                        hdw_arr = new String[sp_ls.size()];
                        sp_ls.toArray(hdw_arr);
                    }
                } else { // from hardcoded array
                    hdw_arr = REFLECTANCE_HDW;
                }
            } else if(type == 1) { // ellipsometry
                if(fromXML) {
                    List sp_ls = (List)hdwCntl.getProperty("ellipsometers",null,HdwConfigCntl.NAMES);
                    // check
                    if(sp_ls != null && !sp_ls.isEmpty()) {
                        hdw_arr = new String[sp_ls.size()];
                        sp_ls.toArray(hdw_arr);
                    }
                } else { // from hardcoded array
                    hdw_arr = ELLIPSOMETRY_HDW;
                }
            } else { // get both
            // first get reflectance properties
                String[] reflectance_arr = null;
                String[] ellipsometer_arr = null;
                if(fromXML) {
                    List sp_ls = (List)hdwCntl.getProperty("reflectometers",null,HdwConfigCntl.NAMES);
                    // check
                    if(sp_ls != null &&  !sp_ls.isEmpty()) {
                        reflectance_arr = new String[sp_ls.size()];
                        sp_ls.toArray(reflectance_arr);
                    } else {
                        // For the combined case, an empty list becomes a zero-length array so the
                        // lengths below can be added.
                        reflectance_arr = new String[0];
                    }
                } else { // from hardcoded array
                    reflectance_arr = REFLECTANCE_HDW;
                }

                if(fromXML) {
                    List sp_ls = (List)hdwCntl.getProperty("ellipsometers",null,HdwConfigCntl.NAMES);
                    // check
                    if(sp_ls != null &&  !sp_ls.isEmpty()) {
                        ellipsometer_arr = new String[sp_ls.size()];
                        sp_ls.toArray(ellipsometer_arr);
                    } else {
                        ellipsometer_arr = new String[0];
                    }
                } else { // from hardcoded array
                    ellipsometer_arr = ELLIPSOMETRY_HDW;
                }
                // copy both arrays into one
                hdw_arr = new String[reflectance_arr.length + ellipsometer_arr.length];
                System.arraycopy(reflectance_arr,0,hdw_arr,0,reflectance_arr.length);
                System.arraycopy(ellipsometer_arr,0,hdw_arr,reflectance_arr.length,ellipsometer_arr.length);
            }
            DefaultComboBoxModel model = (DefaultComboBoxModel)cb_hardware.getModel();
            // put the name of "any" so one can run recipe on any system
            model.addElement("any");
            if(hdw_arr != null) {
                for(int i=0; i< hdw_arr.length; i++) {
                    model.addElement(hdw_arr[i]);
                }
            }

        }

        /**
         * Builds the attributes element with hardware, calibration and no_filmstack children; the
         * flags are written as "true"/"false", and no selection or empty text is stored as "any".
         */
        Element toXML() {
            Element top = new Element("attributes");
            // then hardware control
            String hdw_name = (String)cb_hardware.getSelectedItem();
            if(hdw_name == null || hdw_name.equals("")) {
                hdw_name = "any";
            }
            Element ch = new Element("hardware").setText(hdw_name);
            top.addContent(ch);
            // add calibration flag
            ch = new Element("calibration").setText(
                              String.valueOf(chb_calibration.isSelected()));
            top.addContent(ch);

            ch = new Element("no_filmstack").setText(
                             String.valueOf(chb_hasNoFilmstack.isSelected()));
            top.addContent(ch);

            return top;
        }
        /**
         *  Sets the panel controls from the attributes xml element
         * @param attElement - xml element
         */
        void setFromXML(Element attElement) {
            // For a non-editable JComboBox, a name not in the list leaves the current selection as
            // it was.
            cb_hardware.setSelectedItem(attElement.getChildTextTrim("hardware"));
            // calibration cb
            chb_calibration.setSelected(new Boolean(attElement.getChildTextTrim("calibration")).booleanValue());
            // no filmstack check box
            chb_hasNoFilmstack.setSelected(new Boolean(attElement.getChildTextTrim("no_filmstack")).booleanValue());
        }
    }

    /**
     * Panel with Add and Remove buttons and the list of measurement labels; its buttons send
     * "Add_spectrum" and "Remove_spectrum" to the dialog's shared ButtonAction.
     */
    class MesList  extends JPanel {
        JList lst_spec;
        JButton btn_Add;
        JButton btn_Remove;

        MesList() {
            buildPanel();
        }

     private void buildPanel() {
            this.setBorder(Constants.getBorder(Constants.TITLE_BORDER,"List of Measurements"));
            GridBagLayout gbLayout = new GridBagLayout();
            setLayout(gbLayout);
            GridBagConstraints c = new GridBagConstraints(0,0,1,1,0.0,0.0,
                                                          GridBagConstraints.SOUTH,GridBagConstraints.NONE,
                                                          new Insets(5,5,5,5),0,0);
            btn_Add = Handler.instance().createButton("Add ","2right.gif",115,20,
                                                      new String[] { "Adds currently defined measured spectrum",
                                                                     "To the list. Recipe can have several spectra"});
            btn_Add.setActionCommand("Add_spectrum");
            btn_Add.addActionListener(m_btnAction);
            c.weighty = 1.0;
            gbLayout.setConstraints(btn_Add,c);
            add(btn_Add);
            // remove button
            btn_Remove = Handler.instance().createButton("Remove","2left.gif",115,20,
                                                      new String[] { "Removes currently selected spectrum"});
            btn_Remove.setActionCommand("Remove_spectrum");
            btn_Remove.addActionListener(m_btnAction);
            // Remove starts disabled and is enabled only after a list entry is pressed.
            btn_Remove.setEnabled(false);
            c.gridy=1;
            c.anchor = GridBagConstraints.CENTER;
            gbLayout.setConstraints(btn_Remove,c);
            add(btn_Remove);
            // measurement list
            lst_spec = new JList();
            lst_spec.setModel(new LordanoListModel());
            JScrollPane scp = Handler.instance().createList(120,120,lst_spec,"Measurements");
            c.gridx=1;
            c.gridy=0;
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1.0;
            c.gridheight=2;
            gbLayout.setConstraints(scp,c);
            add(scp);
            // adding mouse listener
            lst_spec.addMouseListener(new MouseInputAdapter(){
                // mouse adapter
                public void mousePressed(MouseEvent mouseEvent) { // get selected index
                    // List index ix is used directly as the position among the document's
                    // "measurement" children, which holds only while list entries and elements are
                    // added and removed in step.
                    int ix = lst_spec.getSelectedIndex();
                    // nothing selected
                    if( ix == -1) return;
                    // get measurement
                    Element root = m_xmlRecipe.getRootElement();
                    List list = root.getChildren("measurement");
                    Element mes_element = (Element)list.get(ix);
                    // get spec and measured components xml elements
                    m_specDefPanel.loadSpec(mes_element.getChild("spec"));
                    m_mesCondPanel.setProperties(mes_element.getChild("mes_conditions"));
                    btn_Remove.setEnabled(true);    // remove button is active
                }
                public void mouseClicked(MouseEvent mouseEvent) {
                    // A click repeats the press handling, so the same load runs again.
                    mousePressed(mouseEvent);
                }
            });
     }
    } // mes list class

    /**
     * Changes m_xmlRecipe on behalf of the dialog: adds and removes measurement elements and, on
     * save, adds the remaining top-level elements.
     */
    class RecipeCreator {
        RecipeCreator() {

        }
        /**
         * Returns false without changing anything when either tab panel fails validation.
         * Otherwise it creates the document if needed, appends a measurement built from the
         * current spec and conditions, and adds the label Spectrum_(size+1), e.g. Spectrum_3 when
         * the list already holds two.
         */
        boolean addMeasurement() {
            if(!validateAll()) return false;  // check if all is properlly in place
            if(m_xmlRecipe == null) { // create new document
               createDocument(); // create document
            }
            Element meas_element = new Element("measurement");
            //-- spec  definition
            meas_element.addContent(m_specDefPanel.toXml());
            // measument conditions
            meas_element.addContent(m_mesCondPanel.getProperties());
            // add them to main tree
            m_xmlRecipe.getRootElement().addContent(meas_element);
            // update list
            LordanoListModel mlist = (LordanoListModel)m_mesPanel.lst_spec.getModel();
            int siz = mlist.getSize();
            mlist.addElement("Spectrum_"+ String.valueOf(siz+1));

            return true;
        }

        /**
         * Removes the selected measurement from both the document and the list at the same index.
         * JDOM's getChildren returns a live list, so removing from it detaches the element from
         * the document. Labels are not renumbered, and Remove is disabled once the list is empty.
         */
        boolean removeMeasurement() {
            boolean flag = false;
            // get selected ix
            int ix = m_mesPanel.lst_spec.getSelectedIndex();
            // nothing selected
            if(ix == -1) return flag;
            // get measurement elemente
            Object meas_element = m_xmlRecipe.getRootElement().getChildren("measurement").remove(ix);
            if(meas_element != null) {
                flag = true;
            }
            LordanoListModel mlist = (LordanoListModel)m_mesPanel.lst_spec.getModel();
            mlist.remove(ix);
            if(mlist.getSize() == 0) {
                m_mesPanel.btn_Remove.setEnabled(false);
            }

            return flag;
        }

        /**
         * Requires a document with at least one measurement. It replaces the attributes element
         * and, unless "No Filmstack" is ticked, the filmstack element, then sets the name. Returns
         * false when there is no measurement or the user cancels, so the caller stops saving.
         */
        boolean completeRecipe() { // add the last parts to the document
            if(m_xmlRecipe == null || m_xmlRecipe.getRootElement().getChild("measurement") == null) {
                // need to notify user
               String[] sMsg = new String[] {
                  "Problem creating measurement recipe",
                  "Recipe has to contain at least one *measurement*",
                  "Please  add a Spectrum Definition and try again"
                };
                Handler.instance().popMessage(sMsg,
                                               "No spectrum defined","warning");

                return false;
            }
            // get document and add attributes to recepe_set
            if(m_xmlRecipe.getRootElement().getChild("attributes") != null) {
                // removeChild drops the first child with this name; since each save removes before
                // adding, only one copy is kept.
                m_xmlRecipe.getRootElement().removeChild("attributes");
            }
            m_xmlRecipe.getRootElement().addContent(m_hardPanel.toXML());
            // add filmstack property out of filmstack panel if filmstack has been created
            if(!m_hardPanel.chb_hasNoFilmstack.isSelected()) {
                if(m_xmlRecipe.getRootElement().getChild("filmstack") != null) {
                    m_xmlRecipe.getRootElement().removeChild("filmstack");
                }
                // add filmstack properties
                Element flamElement = m_flmPanel.getXMLProperties();
                // check if we have a calculated parameters as a part of filmstack
                if(flamElement.getChild("calc_parameter") == null) {
                    String[] opt_caption = new String[] { "Cancel","Continue"};
                    String[] sMsg = new String[] {
                        "NO calculated parameters selected in the current filmstack",
                        "This recipe will only measure WITHOUT calculation",
                        "Do you want to cancel or proceed anyway?"
                    };
                    int answer = Handler.instance().popOptionDialog(sMsg,"Select Option",
                                                              "warning",
                                                              opt_caption,
                                                              opt_caption[0]);
                    // Index 0 is "Cancel" in opt_caption, so that choice stops the save.
                    if(answer == 0) return false;
                }
                m_xmlRecipe.getRootElement().addContent(flamElement);
            }
            // add name element at the end
            Element nm_el = m_xmlRecipe.getRootElement().getChild("name");
            // The name comes from the id panel each time, so renaming a loaded recipe updates the
            // existing name element.
            if(nm_el == null) {
               nm_el = new Element("name");
               m_idPanel.getName();
               nm_el.setText(m_idPanel.getRecordName());
               m_xmlRecipe.getRootElement().addContent(nm_el);
            } else {
               nm_el.setText(m_idPanel.getRecordName());
            }

            return true;
        }

        // returns false if at least one panel has problem with data input
        private boolean validateAll() {
            // setup flag and string
            String caller ="";
            // Both panels are always validated, so every failing panel is named in one message,
            // e.g. "Measurement Conditions Panel,Spec Definition Panel,".
            boolean flag = true;
            // check each panel by it's name
            if(!m_mesCondPanel.validateInput()) {
                caller +="Measurement Conditions Panel,";
                flag = false;
            }
            if(!m_specDefPanel.validateInput()) { //  fail
                caller += "Spec Definition Panel,";
                flag = false;
            }
            if(!flag) {  // show error messae
                showInputError(caller);
            }
            return flag;
        }

        private void showInputError(String caller) {
            String[] sMsg = new String[] {
                        "There is a problem with the data in ",
                        caller,
                        "Please correct fields marked by RED border",
                        "After data is corrected - try  Saving again"
                    };
            Handler.instance().popMessage(sMsg,
                                          "Problem with the input data","error");
        }

        /**
         * New recipes get a root "measurement_recipe" holding a comment and a version element;
         * measurements and the later elements are appended after them.
         */
        private void createDocument() {
            // create root doc
            m_xmlRecipe = new Document(new Element("measurement_recipe"));
            Comment c = new Comment("This is XML properties document contaits setting for a specific measurement recipe");
            m_xmlRecipe.getRootElement().addContent(c);
            m_xmlRecipe.getRootElement().addContent(new Element("version").addContent("1.0"));
        }
    } // recipe creator

}
