/*
 * Swing side panel that stacks a button column, an "Actions" tree and a material library list for
 * a material dialog or layer editor. The constructor builds the whole layout, and setType must be
 * called afterwards to attach context help to the Help button. handleTreeSelection dispatches each
 * selected tree leaf by its parent's label and its own label, and most actions work on the
 * material held by the table model of the shared MaterialLayerCtrl. Clicking the library list
 * opens a popup whose items load or plot the chosen database material through MenuItemAction. A
 * fit runs on a FitCalculator thread and posts its results back to the event thread, while an
 * "Anisotropy" property change from the controller makes updateTree add or remove the ToIsotropic
 * leaf.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.AnisotropicMaterial;
import lordano.core.Ellipsometry.Brugg2;
import lordano.core.Ellipsometry.Brugg3;
import lordano.core.Ellipsometry.CPExciton;
import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.CauchyK;
import lordano.core.Ellipsometry.CauchyKExp;
import lordano.core.Ellipsometry.CodyLorentz;
import lordano.core.Ellipsometry.CodyLorentzUrbach;
import lordano.core.Ellipsometry.CompoundBinaryMaterial;
import lordano.core.Ellipsometry.DrudeLorentz;
import lordano.core.Ellipsometry.EMABase;
import lordano.core.Ellipsometry.FormBirMaterial;
import lordano.core.Ellipsometry.HOscillator;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Sellmeier;
import lordano.core.Ellipsometry.Sellmeier2;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.TaucLorentz;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.MarquardtZeroMatrixException;
import lordano.core.Math.MaterialFitFunc;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.LordaNoException;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.MaterialFileReader;
import lordano.utils.parse.MaterialFileWriter;
import lordano.utils.table.LayerTableModel;
import lordano.utils.table.MaterialTableModel;

/**
 * Side bar for material and layer control
 */
public class MaterialLayerSideBar extends JPanel {

    /**
     * Shared by the panel and its inner classes: help setup errors and the fit diagnostics in
     * FitCalculator are written here.
     */
    static Category log = Category.getInstance(MaterialLayerSideBar.class.getName());

    /**
     * Read once per instance and applied by createButton, so every button and menu item gets the
     * same look.
     */
    private Color button_clr        = Handler.instance().getButtonBackground();
    private Font  button_fnt        = Constants.buttons_font;
    private Font  list_fnt          = Constants.list_font;
    private Font  title_fnt         = Constants.title_font;
    /**
     * Kept as a field because configureHelp attaches a help topic to it later, when setType is
     * called.
     */
    private JButton   btn_Help;
    private JList lst_MatLibrary;
    private JPopupMenu pm_Mat;
    private JTree m_tree;
    private MaterialLayerCtrl m_control;
    private MenuItemAction m_action;
    private String icons_dir = Constants.icons_directory;

    /**
     * Stays false until setType is called; it only decides which help topic configureHelp
     * attaches.
     */
    private boolean isMaterial;

    /**
     * Default constructor
     */
	public MaterialLayerSideBar() {
        // Passing true requests a double-buffered panel.
        super(true);
        m_control = MaterialLayerCtrl.instance();
		// Must exist before buildLayout runs, because buildPopupMenu (through createButton)
		// registers this listener on the popup items; created later, the items would be given a
		// null listener.
		m_action = new MenuItemAction();
		buildLayout();
	}

	/**
	 * Sets MaterialLayerSideBar to be part of MaterialDialog or Layer Editor
	 * @param isMaterial if true SideBar for MaterialDialog otherwise it is for Layer Editor
	 */
	public void setType(boolean isMaterial){
		this.isMaterial = isMaterial;
		configureHelp();
	}

	/**
	 * Chooses the help topic from isMaterial; any exception, including one from obtaining the
	 * broker, is logged rather than thrown, so the panel keeps working without help.
	 */
	private void configureHelp(){
		try{
			HelpBroker hBroker = TFPropMgr.instance().getHelpBroker();
			if (isMaterial)
				hBroker.enableHelpOnButton(btn_Help, "MaterialsDialog_help", null);
			else
				hBroker.enableHelpOnButton(btn_Help, "LayerCreator_help", null);
		}catch(Exception e) {
			log.error("Problem with online Help",e);
		}
	}

    /**
     * Lays out three rows in the outer GridBag: buttons in row 0, the action tree in row 1, and
     * the library list in row 2, which takes the remaining height and has weighty 2. Relies on
     * m_control and m_action already being set, because createButton registers listeners with
     * both.
     */
    private void buildLayout(){
        AbstractButton button;
        JScrollPane scroll;
		GridBagConstraints gbc;
		setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		setMinimumSize(new Dimension(154, 300));
        setPreferredSize(new Dimension(154, 540));
        setLayout(new GridBagLayout());
		//Build panel with buttons
        JPanel buttons_pnl = new JPanel ();
		buttons_pnl.setLayout(new GridBagLayout());
		buttons_pnl.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		buttons_pnl.setPreferredSize(new Dimension(132, 200));
		buttons_pnl.setMinimumSize(new Dimension(132, 150));
		// O.K., Cancel and Save are created with action support, so createButton registers them
		// with the controller using their label as the action command; Help gets none because the
		// help broker handles its clicks.
		button = createButton("O.K.", "cache.gif", true, false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(10, 10, 5, 10);
		buttons_pnl.add(button, gbc);

		button = createButton("Cancel", "Cancel_.gif", true, false);
        // The same constraints object is reused, so only the fields reset here change; weightx 1.0
        // and fill BOTH carry over from the first button.
        gbc.gridx = 0;
        gbc.gridy = 1;
		gbc.insets = new Insets(5, 10, 5, 10);
		buttons_pnl.add(button, gbc);

        button = createButton("Save", "cache.gif", true, false);
        gbc.gridx = 0;
        gbc.gridy = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 10, 5, 10);
		buttons_pnl.add(button, gbc);

		btn_Help = (JButton)createButton("Help", "QuestionDialog.gif", false, false);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 10, 10, 10);
		buttons_pnl.add(btn_Help, gbc);

        // Fresh constraints for placing the button panel in the outer layout, so the button insets
        // do not leak into it.
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(10, 5, 5, 5);
		gbc.anchor=GridBagConstraints.NORTH;
		gbc.weightx=1;
        add(buttons_pnl, gbc);

        //Build Actions tree
        scroll = new JScrollPane();
		scroll.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Actions"));
		scroll.setPreferredSize(new Dimension(130, 200));
		scroll.setMinimumSize(new Dimension(130, 170));

		// buildTree assigns m_tree as a side effect, which is why the listener can be added to
		// m_tree on the next line.
		buildTree();
		m_tree.addTreeSelectionListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e){
				handleTreeSelection(e);
			}
		});

		scroll.setViewportView(m_tree);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(10, 5, 5, 5);
        add(scroll, gbc);

        //Build Material library list
        scroll = new JScrollPane();
        lst_MatLibrary = new JList();
		scroll.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Material Library"));
		scroll.setPreferredSize(new Dimension(30, 180));
		scroll.setMinimumSize(new Dimension(20, 130));

        // The model must be set before loadMaterialLibrary, which casts the list model to
        // LordanoListModel.
        lst_MatLibrary.setModel(new LordanoListModel());

        lst_MatLibrary.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent evt){
                showPopup(evt);
            }
        });

        loadMaterialLibrary();

		scroll.setViewportView(lst_MatLibrary);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(10, 5, 5, 5);
		gbc.anchor=GridBagConstraints.SOUTH;
		gbc.weighty=2;
        add(scroll, gbc);

		//create the popup menu
        buildPopupMenu();

		// Each "Anisotropy" property change fired by the controller re-checks the tree against the
		// material now in the table.
		m_control.addPropertyChangeListener("Anisotropy", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt){
				updateTree();
			}
		});
    }

    /**
     * Node labels are matched literally in handleTreeSelection and updateTree, so renaming a node
     * here requires the same string change there. Each optional group (Sellmeier, Cauchy, EMA,
     * Oscillator) is gated by one representative type (Sellmeier, Cauchy, Brugg2, HOscillator), so
     * a single permission check shows or hides the whole group.
     */
    private JTree buildTree(){
		m_tree = new JTree();

		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Actions");

		DefaultMutableTreeNode category = new DefaultMutableTreeNode("Create Material");
		category.add(new DefaultMutableTreeNode("Tabular"));
		category.add(new DefaultMutableTreeNode("Compound Material"));
		if (ConfigurationManager.instance().isPermittedMaterialType(new Sellmeier())){
			DefaultMutableTreeNode parent = new DefaultMutableTreeNode("Sellmeier");
			parent.add(new DefaultMutableTreeNode("Sellmeier"));
			parent.add(new DefaultMutableTreeNode("Sellmeier2"));
			category.add(parent);
		}

		if (ConfigurationManager.instance().isPermittedMaterialType(new Cauchy())){
			DefaultMutableTreeNode parent = new DefaultMutableTreeNode("Cauchy");
			parent.add(new DefaultMutableTreeNode("Cauchy"));
			parent.add(new DefaultMutableTreeNode("CauchyK"));
			parent.add(new DefaultMutableTreeNode("CauchyK_Exp"));
			category.add(parent);
		}
		if (ConfigurationManager.instance().isPermittedMaterialType(new Brugg2())){
			DefaultMutableTreeNode parent = new DefaultMutableTreeNode("EMA");
			parent.add(new DefaultMutableTreeNode("Brugg2"));
			parent.add(new DefaultMutableTreeNode("Brugg3"));
			parent.add(new DefaultMutableTreeNode("Form_Birefrigent_Mat"));
			category.add(parent);
		}
		if (ConfigurationManager.instance().isPermittedMaterialType(new HOscillator())){
			DefaultMutableTreeNode parent = new DefaultMutableTreeNode("Oscillator");
			parent.add(new DefaultMutableTreeNode("Harmonic Oscillator"));
			parent.add(new DefaultMutableTreeNode("Drude-Lorentz Oscillator"));
			parent.add(new DefaultMutableTreeNode("Tauc-Lorentz Oscillator"));
			parent.add(new DefaultMutableTreeNode("CP-Exciton"));
			parent.add(new DefaultMutableTreeNode("Cody-Lorentz Oscillator"));
			parent.add(new DefaultMutableTreeNode("Cody_Lorentz-Urbach"));
			category.add(parent);
		}

		root.add(category);

		category = new DefaultMutableTreeNode("Calculation");
		category.add(new DefaultMutableTreeNode("Show Parameters"));
		category.add(new DefaultMutableTreeNode("Fit To Material"));

		root.add(category);

		category = new DefaultMutableTreeNode("Apply Template");
		// Each configured template name becomes a leaf, and that label is later the key passed to
		// getMaterialTemplate when the leaf is selected.
		TFProperties props = TFPropMgr.instance().getConfig(null);
        String[] templates = props.getProperty(TFProperties.MATERIAL_TEMPLATE_NAMES, false).getValues();
		for (int i=0; i<templates.length; i++){
			category.add(new DefaultMutableTreeNode(templates[i]));
		}

		root.add(category);

		category = new DefaultMutableTreeNode("Export");
		category.add(new DefaultMutableTreeNode("Export Material"));

		root.add(category);

		category = new DefaultMutableTreeNode("Import");
		category.add(new DefaultMutableTreeNode("Import Material"));

		root.add(category);

		// All three conversions are present at first; updateTree later removes or restores only
		// the ToIsotropic leaf.
		category = new DefaultMutableTreeNode("Anisotropy");
        category.add(new DefaultMutableTreeNode("ToIsotropic"));
		category.add(new DefaultMutableTreeNode("ToUniaxial"));
		category.add(new DefaultMutableTreeNode("ToBiaxial"));

		root.add(category);

		m_tree.setModel(new DefaultTreeModel(root));

		return m_tree;
	}

    private void loadMaterialLibrary(){
        // Names are sorted alphabetically before being shown; a null result leaves the list empty.
        String[] materials = DbManager.instance().getItems("Material", null);
        if (materials != null){
            Arrays.sort(materials);
            ((LordanoListModel)lst_MatLibrary.getModel()).addFreshArray(materials);
        }
    }

    private void showPopup(MouseEvent evt){
        // Only a left-button press opens the menu, placed 30 pixels right of and 10 pixels below
        // the click point inside the list.
        if (SwingUtilities.isLeftMouseButton(evt)){
            pm_Mat.show(this.lst_MatLibrary, evt.getX()+30, evt.getY()+10);
        }
    }

	protected boolean isMaterialAllowed(Material m){
		// Callers return without acting when this is false; the user is first shown a warning
		// naming the material type.
		if (!ConfigurationManager.instance().isPermittedMaterialType(m)){
			String msg[] = {"Material type - "+m.getMaterialType(),
							"Is not supported in this version of the program",
							"You need to upgrade to Advanced version",
							"To use this material type"};
			Handler.instance().popMessage(msg, "Version needs upgrade", "warning");
			return false;
		}else
			return true;
	}

    /**
     * An inner class to serve for responding to click events in the popup menu
     */
	protected class MenuItemAction implements ActionListener {

		/**
		 * Both popup items share this listener and are told apart by their action command, which
		 * createButton sets to the item label ("SetToTable" or "AddToPlot").
		 */
		protected MenuItemAction(){}

		public void actionPerformed(ActionEvent evt){
			// The material is looked up by the name selected in the library list, so the list
			// selection at click time decides which material is used.
			Object obj = lst_MatLibrary.getSelectedValue();
			Material m = (Material)DbManager.instance().getItem("Material", (String)obj);
			if (!isMaterialAllowed(m))
				return;

			String action = ((JMenuItem)evt.getSource()).getActionCommand();
			if (action.equals("SetToTable")){
				m_control.setMaterial(m);
			}else if (action.equals("AddToPlot")){
				m_control.addPlotToChart(m);
			}
		}
	}

	/**
	 * A leaf's parent label is the category and its own label is the action; for example,
	 * selecting "CauchyK" gives category "Cauchy" and action "CauchyK", so grouped material leaves
	 * reach the second branch rather than "Create Material". A listener only hears about selection
	 * changes, so selecting the same leaf twice in a row does not run its action again.
	 */
	private void handleTreeSelection(TreeSelectionEvent e){

		TreePath path = e.getPath();
		if (path.getPathCount() == 1) //Root was clicked - not handled
			return;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		// Category and group nodes carry no action; only their leaves do. A group leaf such as
		// "Sellmeier" under "Sellmeier" still counts as a leaf because it has no children.
		if (!node.isLeaf()) //not a leaf (action)
			return;

		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
		String category = (String)parentNode.getUserObject();
		String action = (String)node.getUserObject();

		if (category.equals("Create Material")){
			if (action.equals("Tabular")){
				String msg[] = {"Please Give a name",
								"For new Tabular material"};
				// A null name means the dialog was cancelled, and nothing is created.
				String name = Handler.instance().popInputDialog(msg, "Material Name", "info");

				if (name == null)
					return;
				Tabular t = new Tabular();
				t.setName(name);
				m_control.initDefaultTabular(t);
				m_control.initTabularTable(t, false);
			} else if (action.startsWith("Compound")){
				String msg[] = {"Please Give a name",
								"For new CompoundBinary material"};
				String name = Handler.instance().popInputDialog(msg, "Material Name", "info");

				if (name == null)
					return;

				CompoundBinaryMaterial m = new CompoundBinaryMaterial();
				m.setName(name);
				m_control.initParamTable(m);
			}
		} else if (category.equals("Sellmeier") || category.equals("EMA") || category.equals("Cauchy") ||
		  category.equals("Oscillator")){
			// m stays null until one of the action labels below matches, and it is named and shown
			// only after that.
			ParamMaterialBase m = null;
			if (category.equals("Sellmeier")){
				if (action.equals("Sellmeier"))
					m = new Sellmeier();
				else if (action.equals("Sellmeier2"))
					m = new Sellmeier2();
			} else	if (category.equals("EMA")) {
				if (action.equals("Brugg2"))
					m = new Brugg2();
				else if (action.equals("Brugg3"))
					m = new Brugg3();
				else if (action.equals("Form_Birefrigent_Mat"))
					m = new FormBirMaterial();
			} else	if (category.equals("Cauchy")) {
				if (action.equals("Cauchy")){
					m = new Cauchy();
					// Plain Cauchy sets its general unit to microns, while both K variants set the
					// unit of their K term to microns through the CauchyK cast.
					m.setUnit(Wavelength.MICRON);
				}else if (action.equals("CauchyK")){
					m = new CauchyK();
					((CauchyK)m).setUnitK(Wavelength.MICRON);
				}else if (action.equals("CauchyK_Exp")){
					m = new CauchyKExp();
	  				((CauchyK)m).setUnitK(Wavelength.MICRON);
				}
			}  else	if (category.equals("Oscillator")) {
	   			// Prefixes keep the two Cody labels apart: "Cody-Lorentz Oscillator" uses a hyphen
	   			// and "Cody_Lorentz-Urbach" uses an underscore.
	   			if (action.startsWith("Tauc-Lorentz"))
					m = new TaucLorentz();
				else if (action.startsWith("Cody-Lorentz"))
					m = new CodyLorentz();
				else if (action.startsWith("Cody_Lorentz"))
					m = new CodyLorentzUrbach();
				else if (action.startsWith("Harmonic"))
					m = new HOscillator();
				else if (action.startsWith("Drude-Lorentz"))
					m = new DrudeLorentz();
			   else if (action.equals("CP-Exciton"))
					m = new CPExciton();
			}
			String msg[] = {"Please Give a name",
							"To the new "+m.getMaterialType()+" Material"};
			String name = Handler.instance().popInputDialog(msg, "Material Name", "info");

			if (name == null)
				return;
			m.setName(name);
			// EMA materials are shown in their own table layout; every other parametric type goes
			// to the generic parameter table.
			if (m instanceof EMABase)
				m_control.initEMATable((EMABase)m, false);
			else
				m_control.initParamTable(m);

		} else if (category.equals("Calculation")){
			// Calculation actions always work on the material currently held by the controller's
			// table model.
			JTable mt = m_control.getTable();
			MaterialTableModel mdl = (MaterialTableModel)mt.getModel();
			Material m =  mdl.getMaterial();
			// Show and Hide form a toggle: the leaf's label is swapped, so the next selection of
			// the same leaf runs the opposite branch, for example "Show Parameters" becomes "Hide
			// Parameters".
			if (action.equals("Show Parameters")){
 				if (m instanceof EMABase)
					m_control.initEMATable((EMABase)mdl.getMaterial(), true);
			   else{
					mdl.setLayerType(true);
					// Old and new values differ so the property change is actually delivered;
					// JComponent does not fire a change whose values are equal.
					mt.firePropertyChange("Material", 0, 1);
				}
				JTable pt = m_control.getProfileTable();
				// On show, the profile table is recalculated only for a non-uniform profile; on
				// hide, calculation is switched off whenever a profile table exists.
				if (pt != null && !((LayerTableModel)pt.getModel()).isUniformProfile()){
					((LayerTableModel)pt.getModel()).setCalculate(true);
					((LayerTableModel)pt.getModel()).fireChange();
				}
				node.setUserObject("Hide Parameters");
			}else if (action.equals("Hide Parameters")){
				if (m instanceof EMABase)
					m_control.initEMATable((EMABase)mdl.getMaterial(), false);
				else{
					mdl.setLayerType(false);
					mt.firePropertyChange("Material", 0, 1);
				}
				JTable pt = m_control.getProfileTable();
				if (pt != null){
					((LayerTableModel)pt.getModel()).setCalculate(false);
					((LayerTableModel)pt.getModel()).fireChange();
				}
				node.setUserObject("Show Parameters");
			}else if (action.startsWith("Fit")){
				// A fit needs a parametric source with at least one parameter checked for
				// calculation; both checks abort with a message before any target is requested.
				if (m instanceof Tabular){
					String msg[] = {"Current material - "+m.getName()+" selected in Table",
									"Is Tabular and can NOT be fit to an other material",
									"Please select Parametric material, check parameter",
									"Selected to Fit and try again"};
					Handler.instance().popMessage(msg, "Tabular Material Type", "error");
					return;
				}
				if (!m.hasCalcParameters()){
					String msg[] = {"NO calculation parameters is selected",
									"Please use Calculation/Show Parameters",
									"In the Action tree to show material's parameter",
									"That can be calculated. Select parameters",
									"You would like to calculate/fit by checking ",
									"CheckBox - next to the parameter",
									"Try fitting again"};
					Handler.instance().popMessage(msg, "NO Calculation parameters", "error");
					return;
				}
				String[] pMats = DbManager.instance().getItems("Material", null);
				if (pMats != null)
					Arrays.sort(pMats);

				String msg[] = {"Please select a Target Material",
								"To Fit To"};
				// Any material in the database may be picked as the target; a null result means
				// the selection was cancelled.
				String name = (String)SelectionOptionPane.showSingleDialog("Material Target", msg, pMats);
				if (name == null)
					return;
				Material mat = (Material)DbManager.instance().getItem("Material", name);
				Material.scaleMaterials(m, mat);
				// The fit runs on its own thread named "MaterialFit", so the dialog stays
				// responsive while Marquardt iterates.
				Thread t = new FitCalculator(mat, (ParamMaterialBase)m, mdl);
				t.setName("MaterialFit");
				t.start();
			}
		} else if (category.equals("Apply Template")){
			JTable mt = m_control.getTable();
			MaterialTableModel mdl = (MaterialTableModel)mt.getModel();
			Material m = mdl.getMaterial();
			TFProperties props = TFPropMgr.instance().getConfig(null);
			// The template is looked up by the leaf label; null means the configuration has no
			// usable entry under that name.
			Element template = props.getMaterialTemplate(action);
			if (template == null){
				String msg[] = {"The Selected Template is NOT Valid",
								 "There seems to be a Problem with Configuration file",
								 "Please Check Customization Dialog"};
				Handler.instance().popMessage(msg, "Problem with Configuration File", "error");
				return;
			}
			String type = props.getNestedProperty(TFProperties.MATERIAL_TEMPLATE_TYPE, template, false).getValue();
			// "Range" templates give two bounds in nm, range[0] as minimum and range[1] as
			// maximum; for example "400" and "800" limit the material to 400 nm through 800 nm.
			if (type.equals("Range")){
				String[] range = props.getNestedProperty(TFProperties.MATERIAL_RANGE_WAVELENGTHS, template, false).getValues();
				Wavelength start = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(range[0]));
				Wavelength end = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(range[1]));
				// Only tabular data offers a choice: "Regular" calls the two-argument limitRange,
				// while "Exact" calls the Tabular overload with true, which the dialog text
				// describes as interpolating the end points.
				if (m instanceof Tabular){
					String msg[] = {"Please select the Type of the limit",
									"'Regular'  will limit the existing material",
									"'Exact' will limit and interpolate, if necessary,",
									"The end points of the selected range",
									"Min. Wavelength= "+range[0]+" nm",
									"Max. Wavelength= "+range[1]+" nm"};
					String[] options = {"Regular Limit", "Exact Limit"};
					String selOption = Handler.instance().popInputSelectDialog(msg, "Select Range Type", options,
							options[0]);
					if (selOption == null)
						return;
					if (selOption.startsWith("Regular"))
						m.limitRange(start, end);
					else
						((Tabular)m).limitRange(start, end, true);
				}else
					m.limitRange(start, end);
				((MaterialTableModel)mt.getModel()).fireChange();
			}else if (type.equals("Fixed")){
				// "Fixed" templates need tabular input because inRange is called on Tabular.
				if (!(m instanceof Tabular)){
					String msg[] = {"This Template can only be applied",
									 "A Tabular type material",
									 "Please select another template or change material"};
					Handler.instance().popMessage(msg, "Template Cannot be Applied", "warning");
					return;
				}
				String[] pts = props.getNestedProperty(TFProperties.MATERIAL_FIXED_WAVELENGTHS, template, false).getValues();
				Tabular tab = null;
				tab = new Tabular();
				// The name counts the template points, not the points kept. For example, points
				// 300, 500 and 700 nm against a material covering 400 to 800 nm add only 500 and
				// 700, but the name is still "3_Wavelength_Mat".
				tab.setName("" + pts.length + "_Wavelength_Mat");
				for (int i = 0; i < pts.length; i++){
					Wavelength wl = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(pts[i]));
					if (((Tabular)m).inRange(wl))
						tab.add(wl, m.calOC(wl));
				}
				((MaterialTableModel)mt.getModel()).setData(tab);
			}
		} else if (category.equals("Export")){
			if (action.equals("Export Material")){
				JTable mt = m_control.getTable();
				Material m = ((MaterialTableModel)mt.getModel()).getMaterial();
				String msg[] = {"Please select the export format of the Material"};
				int format = Handler.instance().popOptionDialog(msg, "Material export", "info",
					MaterialFileWriter.OUTPUT_OPTIONS,
					MaterialFileWriter.OUTPUT_OPTIONS[0]);
				Material newMat = null;
				// Tabular and anisotropic tabular data are exported unchanged, and other
				// anisotropic materials are converted to TabularAnisotropic. For the
				// MIKROPAK_OUTPUT format, any non-Cauchy material is converted to Tabular without
				// asking; only the remaining cases prompt the user.
				if ((m instanceof Tabular) || (m instanceof TabularAnisotropic))
					newMat = m;
				else if (m instanceof AnisotropicMaterial)
					newMat = new TabularAnisotropic(m);
				else if ((format == MaterialFileWriter.MIKROPAK_OUTPUT) && !(m instanceof Cauchy))
					newMat = new Tabular(m);
				else{
					msg = new String[2];
					msg[0] = "Would you like to export original material type or";
					msg[1] = "Convert it to a tabular material for data export";
					String[] options = {"Original-Parameterized material", "Convert to Tabular"};
					// "Convert to Tabular" is preselected, and a cancelled choice exports nothing.
					String selOption = Handler.instance().popInputSelectDialog(msg, "Select export option", options, options[1]);
					if (selOption == null)
						return;
					if (selOption.equals(options[1]))
						newMat = new Tabular(m);
					else
						newMat = m;
				}
				MaterialFileWriter mw = new MaterialFileWriter(newMat);
				msg = new String[2];
				boolean status = true;
				try{
					// A false status is reported as a cancelled export rather than an error; only
					// a FileReadException produces the error dialog.
					status = mw.writeToFile(format);
					if (status){
						msg[0] = "Material "+newMat.getName();
						msg[1] = "Was saved successfully to text file";
						Handler.instance().popMessage(msg, "Saved Successfully", "info");
					}else{
						msg[0] = "Material "+newMat.getName();
						msg[1] = "Was NOT Exported to file";
						Handler.instance().popMessage(msg, "Action Cancelled", "warning");
					}
				}catch (FileReadException ex){
					String[] errMsg = new String[6];
					errMsg[0] = "There was a problem exporting material";
					errMsg[1] = ex.getMsg();
					errMsg[2] = "That resulted in following exception:";
					errMsg[3] = ex.getInfo();
					errMsg[4] = "Please check that you have write permission";
					errMsg[5] = "If problem persist, please contact support@vendor.example";
					Handler.instance().popMessage(errMsg, "Problem Writing File", "error");
				}
			}
		} else if (category.equals("Import")){
			String[] msg = new String[3];
			if (action.equals("Import Material")){
				MaterialFileReader mReader = new MaterialFileReader();
				//show file selection
				File file = Handler.instance().getFile(null, "Selecting Material File", "mat");
				if (file == null)
					return;
				Material m = null;
				try{
					m = mReader.readMaterialFile(file);
					// A null result is reported as a read problem and returns before the table is
					// touched, so setMaterial only receives a successfully read material.
					if (m != null){
						msg[0] = "Material "+m.getName();
						msg[1] = "Was read and loaded successfully ";
						Handler.instance().popMessage(msg, "Loaded Successfully", "info");
					}else{
						msg[0] = "There was a problem";
						msg[1] = "Reading material file";
						Handler.instance().popMessage(msg, "Problem Reading Material", "error");
						return;
					}
				}catch (FileReadException ex){
					String[] errMsg = new String[6];
					errMsg[0] = "There was a problem reading material";
					errMsg[1] = ex.getMsg();
					errMsg[2] = "That resulted in following exception:";
					errMsg[3] = ex.getInfo();
					errMsg[4] = "Please check the format of the text file";
					errMsg[5] = "If problem persist, please contact support@vendor.example";
					Handler.instance().popMessage(errMsg, "Problem Reading File", "error");
					return;
				}
				m_control.setMaterial(m);
			}
		} else if (category.equals("Anisotropy")){
			AnisotropicMaterial newMat = null;
			JTable mt = m_control.getTable();
			MaterialTableModel mdl = (MaterialTableModel)mt.getModel();
			Material m = mdl.getMaterial();
			// A type of -1 marks a non-anisotropic material; 0, 1 and 2 are the types used for the
			// ToIsotropic, ToUniaxial and ToBiaxial leaves.
			int type = -1;
			if (m instanceof AnisotropicMaterial)
				type = ((AnisotropicMaterial)m).getType();
			if (action.startsWith("ToIsotropic")){
				// A non-anisotropic material is converted into a new object that replaces it in
				// the controller, while an anisotropic one has its type changed in place.
				if (type < 0)
					newMat = m.toAnisotropic(0);
				else
					((AnisotropicMaterial)m).setType(0);
			}
			if (action.startsWith("ToUniaxial")){
				if (type < 0)
					newMat = m.toAnisotropic(1);
				else
					((AnisotropicMaterial)m).setType(1);
			}else if (action.startsWith("ToBiaxial")){
				if (type < 0)
					newMat = m.toAnisotropic(2);
				else
					((AnisotropicMaterial)m).setType(2);
			}
			// A newly built material goes through setMaterial; an in-place type change only needs
			// the table's data and structure refreshed and its "Material" change fired.
			if (newMat != null)
				m_control.setMaterial((Material)newMat);
			else {
    			((MaterialTableModel)m_control.getTable().getModel()).fireDataAndStructure();
				m_control.getTable().firePropertyChange("Material", 0, 1);
			}
		}
	}

	public void updateTree(){
		// Searches the tree breadth-first for the "Anisotropy" node. If the table's material is
		// not anisotropic, the ToIsotropic leaf is removed; otherwise it is appended again if
		// missing. reload(root) is needed because nodes are changed directly, bypassing the
		// model's insert and remove events.
		Material m = ((MaterialTableModel)m_control.getTable().getModel()).getMaterial();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)m_tree.getModel().getRoot();

		Enumeration enums = root.breadthFirstEnumeration();
		boolean remove = false;

		DefaultMutableTreeNode node = null;

		while (enums.hasMoreElements()){
			node = (DefaultMutableTreeNode)enums.nextElement();
			if (!((String)node.getUserObject()).equals("Anisotropy"))
				continue;
			if (!(m instanceof AnisotropicMaterial)){
				remove = true;
				// Breaking here leaves node pointing at the "Anisotropy" category, which the
				// removal loop below relies on.
				break;
			}
			boolean found = false;
			Enumeration children = node.children();
			while (children.hasMoreElements()){
				if (((DefaultMutableTreeNode)children.nextElement()).getUserObject().equals("ToIsotropic")){
					found = true;
					break;
				}
			}
			if (!found){
				node.add(new DefaultMutableTreeNode("ToIsotropic"));
				((DefaultTreeModel)m_tree.getModel()).reload(root);
			}
		}
		if (remove){
			// Starts at -1 so the first child examined has index 0, the position remove expects.
			int count = -1;
			Enumeration children = node.children();
			while (children.hasMoreElements()){
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
				count++;
				if (child.getUserObject().equals("ToIsotropic")){
					node.remove(count);
					((DefaultTreeModel)m_tree.getModel()).reload(root);
					break;
				}
			}
		}
	}

	/**
	 * Fits the parameters of mSource against the target m off the event thread. mq is kept in a
	 * field so the result dialog, built later on the event thread, can read the iteration count
	 * and chi-square.
	 */
	class FitCalculator extends Thread{
		Marquardt mq;
		Material m;
		MaterialTableModel mdl;
		ParamMaterialBase mSource;

		FitCalculator(Material m, ParamMaterialBase source, MaterialTableModel mdl){
			this.m = m;
			mSource = source;
			this.mdl = mdl;
		}
		/**
		 * run executes on the worker thread, so dialogs are handed to the event thread through
		 * invokeLater.
		 */
		private void popError(final String[] msg){
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					Handler.instance().popMessage(msg, "Minimization Error", "error");
				}
			});
		}
		public void run(){
			// The optical constant unit comes from the table model's unit for column "0".
			MaterialFitFunc func = new MaterialFitFunc(m, mSource);
			func.setOCunit(mdl.getUnit("0"));
			mq = new Marquardt();

		MarqControl ctrl = new MarqControl();

		// Caps the fit at 100 function calls.
		ctrl.setMaxFuncCalls(100);

		mq.setMarqCtrl (ctrl);
			log.debug("Starting Calculation");
			int er = 0;
		  	try{
				er = mq.fitTo(func);
	  		}catch (MarquardtZeroMatrixException e){
				int[] zero = e.getZeroRows();
				String[] msg = new String[5];
				msg[0] = "Following error occur during minimization:";
				msg[1] = e.getInfo();
				msg[2] = "Minimization cannot be completed";
				msg[4] = "And repeat minimization again";

				// The zero rows are indices into the source's calculated-parameter list; if either
				// is negative, no pair is named and the message falls back to reducing the number
				// of parameters.
				if (zero[0] >= 0 && zero[1] >= 0){
					ArrayList params = mSource.getCalcParameters();
					String[] zeroGrads = new String[2];
					zeroGrads[0] = ((Parameter)params.get(zero[0])).getName();
					zeroGrads[1] = ((Parameter)params.get(zero[1])).getName();
					msg[3] = "Try to fix Parameters: "+zeroGrads[0]+", "+zeroGrads[1];
				}else
					msg[3] = "Try to reduce the number of calculated parameters";
				popError(msg);
				return;
			}catch (LordaNoException e){
				String[] msg = new String[5];
				msg[0] = "Following error occur during minimization:";
				msg[1] = e.getInfo();
				msg[2] = "Minimization cannot be completed";
				msg[3] = "Try to reduce the number of calculated parameters";
				msg[4] = "And repeat again";
				popError(msg);
				return;
			}

            // These diagnostics appear only when the log is set to debug level; the fitted values
            // and confidence limits are logged but not shown to the user.
            int np = mq.numParam();
			log.debug("err status = " + er);
			log.debug("num param = " + np);
			log.debug("num obs = " + mq.numObserved());
			log.debug("function calls = " + mq.funcCalls());
			log.debug("itterations = " + mq.numIterations());
			log.debug("|grad| = " + mq.normGrad());
			log.debug("lambda = " + mq.lambda());
			log.debug("sum resid sq = " + mq.sumResidSq());
			log.debug("ChiSq = " + mq.chiSq());
			log.debug("Chi = " + mq.chi());
			log.debug("SigDig = " + mq.sigDig());
			log.debug("convergence = " + mq.convergence());

			double [] parms = mq.param();
			double [] limits = mq.confLimits();

			log.debug("Parameters: ");
			for (int i=0; i<np; i++) {
 				 log.debug("P" + (i+1) + " " + parms[i] + " +/- " +
					   limits[i]);
			}

			// Table refresh, plotting of the target m and the result dialog all run on the event
			// thread, after the fit has finished.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					mdl.fireChange();
					m_control.addPlotToChart(m);
					String msg[] = {"Calculation is completed. The results are",
									"Are presented on the plot",
									"Number of Iterations= "+mq.numIterations(),
									"ChiSquare(GOF)= "+mq.chiSq()};
					Handler.instance().popMessage(msg, "Calculation results", "info");
				}
			});
		}
	}

    /**
     * Creates button and gives it the same font and color
     */
    private AbstractButton createButton(String lbl, String icon, boolean actionSupport, boolean menuItem){
        // menuItem picks JMenuItem or JButton, and every result gets the same color, font and 112
        // by 27 size. With actionSupport, the label becomes the action command; menu items report
        // to m_action and buttons to the controller.
        AbstractButton button;
		if (menuItem)
	  		button = new JMenuItem(lbl);
		else
	  		button = new JButton(lbl);
        button.setBackground(button_clr);
        button.setFont(button_fnt);
        button.setPreferredSize(new Dimension(112, 27));
        if (icon != null)
            button.setIcon(Handler.instance().getImage(icon));
        if (actionSupport){
            button.setActionCommand(lbl);
			if (menuItem) //menuItem is part of popupMenu
				button.addActionListener(m_action);
			else
            	m_control.addActionListener(button);
		}
        return button;
    }

    /**
     * Builds popup menu for selecting material from library.
     * The menu contains items called <code>SetToTable</code> and <code>AddToPlot</code>.
     */
    private void buildPopupMenu(){
        // The item labels double as action commands, which MenuItemAction compares against
        // "SetToTable" and "AddToPlot".
        pm_Mat = new JPopupMenu();
        JMenuItem mi1 = (JMenuItem)createButton("SetToTable", null, true, true);
		JMenuItem mi2 = (JMenuItem)createButton("AddToPlot", null, true, true);
        pm_Mat.add(mi1);
		pm_Mat.add(mi2);
    }
    public static void main(String[] argv){
		// Standalone preview: the panel is shown in a bare frame, and because setType is never
		// called, no help topic is attached.
		Handler.instance().configureLog();
        Frame w = UtilsLeo.getFrame();
        w.setLayout(new BorderLayout());
        w.add(new MaterialLayerSideBar());
        w.pack();
        w.show();
    }

}
