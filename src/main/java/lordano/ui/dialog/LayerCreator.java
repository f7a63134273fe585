/*
 * Edits a working copy of a layer. setLayer clones the given layer, fills the thickness and
 * order-search controls, and, when the profile tab was built, binds a profile table and chart to
 * that copy. ButtonAction sends control events into the layer's thickness parameter, search
 * settings and orientation. The profile-type combo inside the table swaps the layer's profile, and
 * it may replace m_layer with a new GradedLayer; the table and chart models are then pointed at
 * the new object. OK_ActionPerformed writes the thickness field and Euler angles back before the
 * base class runs, and getLayer returns the edited copy.
 */
package lordano.ui.dialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.AnisotropicLayer;
import lordano.core.Ellipsometry.AnisotropicMaterial;
import lordano.core.Ellipsometry.EMABase;
import lordano.core.Ellipsometry.GaussianProfile;
import lordano.core.Ellipsometry.GradedLayer;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.LinearProfile;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.PolynomProfile;
import lordano.core.Ellipsometry.Profile;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.UniformProfile;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.DielectricTensor;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ProfileChartModel;
import lordano.utils.table.ComboBoxRenderer;
import lordano.utils.table.LayerTableModel;
import lordano.utils.table.MaterialTableModel;
import lordano.utils.table.LordaNoTableCellEditor;
import lordano.utils.table.LordaNoTableCellRenderer;

/**
 * This dialog is called to create and/or edit a layer belonging to a given material
 *
 */
public class LayerCreator extends MaterialLayerBaseDialog {
	/**
	 * Euler-angle input panel; it exists only while toggleOrientationPanel(true) is in effect and
	 * is null otherwise. OK_ActionPerformed reads it only for the arbitrary entry or a type 2
	 * material.
	 */
	private ArbitraryOrientationPanel   bp_orientation;

	/**
	 * A single listener shared by every checkbox and combo in LeftPanel; it dispatches on the
	 * event source. refreshThicknessControls detaches it around programmatic selection so that
	 * restoring a stored value does not act like a user choice.
	 */
	private ButtonAction m_action;
	private Category     m_cat  = Category.getInstance("lordano.ui.dialog.LayerCreator");
	/** profile diagram*/
	private JLabel       lbl_profile;
	/**
	 * Shows the profile type name; like the other profile widgets it is created only when the
	 * profile tab is built.
	 */
	private JLabel       lbl_profileType;
	/**
	 * Stays null when the registry check in initComponents skips the profile tab, which is why
	 * setLayer tests it before use.
	 */
	private JTable       tbl_Profile;

	/**
	 * Working layer. updateMaterial and onProfileTypeChanged can replace it with a different
	 * object, so read the result through getLayer after the dialog closes rather than keeping an
	 * earlier reference.
	 */
	private Layer        m_layer;

	/** Left panel to hold layer property */
	private  LeftPanel   bp_left;

	/**
	 * Created by updateProfileChart and replaced on every refresh; it stays null until the profile
	 * table has been set up, and updateMaterial tests for that.
	 */
	private ProfileChartModel m_profileModel;
	
  	/**
  	 * setLayer must follow construction, since nearly every handler dereferences m_layer.
  	 */
  	public LayerCreator(Frame parent, boolean modal ) {
		super(parent, modal);
		initComponents();
	}


	/**
	 * Adds the layer property panel and, under the registry condition, a "Profile" tab: the
	 * profile table in columns 0–1 and a layer info panel in column 2.
	 */
	private void initComponents() {
		m_action = new ButtonAction();
				
		bp_left = new LeftPanel();
		
		bp_left.setPreferredSize(new Dimension(130, 250));
		bp_left.setMinimumSize(new Dimension(130, 180));
		
		m_materialTablePanel.addPanel(bp_left);
	
		// no profile panel for low version
		if ( ! Handler.instance().isRegisted() || Handler.instance().getRegistry().getVersion() > 1 ) {
		    JPanel profilePanel = new JPanel();
		    profilePanel.setLayout(new GridBagLayout());
		    GridBagConstraints gbc = new GridBagConstraints();

		    // profile table panel.
		    JScrollPane scrollpane = new JScrollPane();
		    scrollpane.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Profile"));
		    scrollpane.setPreferredSize(new Dimension(300, 250));
		    scrollpane.setMinimumSize(new Dimension(300, 50));
		    tbl_Profile = new JTable();
		    tbl_Profile.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		    tbl_Profile.getTableHeader().setBackground(button_clr);
		    tbl_Profile.getTableHeader().setFont(title_fnt);
		    scrollpane.setViewportView(tbl_Profile);
		    	
		    // The table spans two columns and gets weights of 1 in both directions, so it takes up
		    // extra space when the dialog is resized.
		    gbc.gridx=0;
		    gbc.gridy=0;
		    gbc.gridwidth=2;
		    gbc.fill = GridBagConstraints.BOTH;
		    gbc.anchor = GridBagConstraints.WEST;
		    gbc.weighty=1.0;
		    gbc.weightx=1.0;
		    gbc.insets =  new Insets(5,10,5,5);

		    profilePanel.add(scrollpane , gbc);
		    	
		    // layer info panel with profile type and formula
		    JPanel layerInfo = new JPanel();
		    layerInfo.setPreferredSize(new Dimension(250, 250));
		    layerInfo.setLayout(new GridBagLayout());
		    layerInfo.setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Layer Info"));

		    GridBagConstraints gbcInfo = new GridBagConstraints();
		    lbl_profileType = new JLabel();
		    lbl_profileType.setPreferredSize(new Dimension(250, 30));
		    lbl_profileType.setMinimumSize(new Dimension(100, 30));

		    lbl_profileType.setForeground(java.awt.Color.black);

		    gbcInfo.gridx=0;
		    gbcInfo.gridy=0;
		    gbcInfo.gridheight=1;
		    gbcInfo.gridwidth=1;
		    gbcInfo.fill=GridBagConstraints.BOTH;
		    gbcInfo.insets=new Insets(10,10,0,10);

		    layerInfo.add(lbl_profileType , gbcInfo);

		    // The variable is reused for the formula view; the first scroll pane is already added
		    // to profilePanel, so reassigning the variable leaves it in place.
		    scrollpane = new JScrollPane();
		    scrollpane.setPreferredSize(new Dimension(200, 100));
		    scrollpane.setMinimumSize(new Dimension(180, 80));
		    lbl_profile = new JLabel();
		    lbl_profile.setForeground(java.awt.Color.black);
		    scrollpane.setViewportView(lbl_profile);

		    // Only gridy and insets change, so the formula view sits below the type label in the
		    // same column with the same fill.
		    gbcInfo.gridy=1;
		    gbcInfo.insets=new Insets(5,10,5,10);
		    layerInfo.add(scrollpane , gbcInfo);

		    // gbc is reused from the table, so weighty 1.0 still applies to the info panel;
		    // gridwidth and anchor are reset here.
		    gbc.gridx=2;
		    gbc.gridy=0;
		    gbc.gridwidth=1;
		    gbc.fill = GridBagConstraints.BOTH;
		    gbc.anchor = GridBagConstraints.CENTER;
		    gbc.weightx=1.0;
		    gbc.insets =  new Insets(5,5,5,10);

		    profilePanel.add(layerInfo , gbc);

		    m_materialTablePanel.addTab("Profile", profilePanel);		    		    
		}
	}

	/**
	 * Edits act on the object returned by layer.clone(). If cloning fails, the error is logged and
	 * m_layer keeps its previous value, which is null on a first call.
	 */
	public void setLayer( Layer layer ) {
		try {
			m_layer = (Layer)layer.clone();
		}catch ( CloneNotSupportedException ce) {
			m_cat.error("Problem Cloning Layer object", ce);
		}
		
		// The material view from the base class is filled before the profile table, which reads
		// the same m_layer.
		Material material = m_layer.getMaterial();
		setMaterial(material);
		
		// This is the same condition initComponents used to create tbl_Profile, so the table
		// exists whenever this branch runs.
		if ( !Handler.instance().isRegisted() || Handler.instance().getRegistry().getVersion() > 1 )
		    setupProfileTable();

		refreshThicknessControls();
		  
		// The test is on the argument, but the material is read from the clone; the orientation
		// controls are rebuilt for that material's type.
		if ( layer instanceof AnisotropicLayer ) {
		    
		    bp_left.setOrientationMode( ( (AnisotropicMaterial)m_layer.getMaterial()).getType());
		}
		
		// EMA materials get their own table. For other materials the shared table is switched to
		// layer mode and a property change is fired; 0 and 1 differ, so listeners actually receive
		// it.
		if ( material instanceof EMABase ) {
		    MaterialLayerCtrl.instance().initEMATable( (EMABase)material, true);
		}else {
		    JTable table = MaterialLayerCtrl.instance().getTable();
		    ((MaterialTableModel)table.getModel()).setLayerType(true);
		    table.firePropertyChange("Material", 0, 1);
		}
		
		// Only non-uniform profiles need the table model set to calculate and refreshed after
		// loading.
		if ( tbl_Profile != null && !((LayerTableModel)tbl_Profile.getModel()).isUniformProfile() ) {
		    ((LayerTableModel)tbl_Profile.getModel()).setCalculate(true);
			((LayerTableModel)tbl_Profile.getModel()).fireChange();
		}
	}
	
	public Layer getLayer() {		
		return m_layer;
	}
	
	/**
	 * Thickness is written and coherence determined first. For anisotropic layers, an unparsable
	 * Euler angle shows a message and returns before super.OK_ActionPerformed, which leaves the
	 * dialog open for correction.
	 */
	public void OK_ActionPerformed() {
    	double th = UtilsLeo.stringToDouble(bp_left.tf_thickness.getText());
		
    	m_layer.setThickness(th);
    	
    	m_layer.determineCoherence();
		
    	if ( m_layer instanceof AnisotropicLayer ) { 
    		
    		// determine the angle from the orientation panel
    		double[] angles = null;
			// Index 3, or the only entry offered for type 2, is the arbitrary orientation; only
			// then are Euler angles read from the orientation panel.
			if ( bp_left.cb_orientation.getSelectedIndex() == 3 || ( m_layer.getMaterial() instanceof AnisotropicMaterial && ((AnisotropicMaterial)m_layer.getMaterial()).getType() == 2 ) ) {
	    		try {
	    			angles = bp_orientation.getAnglesData();
	    		}catch (NumberFormatException ne) {
	    			m_cat.error("Euler angle is not correct", ne);
	    			Handler.instance().popMessage(new String[] {"Orientation Euler angle is not valid", "Please correct value in the Orientation panel", "And try OK button again"}, "Incorrect Orientation angle Input", "error");
	    			return;
	    		}
				((AnisotropicLayer)m_layer).setOrientation(angles[0], angles[1], angles[2]);
			}
    	}
		super.OK_ActionPerformed();
	}
    
	/**
	 * Copies the layer's thickness parameter and search type into LeftPanel.
	 */
	private void refreshThicknessControls() {
		Parameter thickness = m_layer.getThicknessParam();
		bp_left.tf_thickness.setText(String.valueOf(thickness.getSigValue()));
		
		bp_left.chb_thShow.setSelected(thickness.isDisplayed());
		bp_left.chb_thCalc.setSelected(thickness.isCalculate());
		
		// Without detaching m_action, selecting index 2 here would run handleOrderSearch and open
		// the custom search dialog while the layer is only being loaded.
		bp_left.cb_orderSearch.removeActionListener(m_action);
		bp_left.cb_orderSearch.setSelectedIndex(m_layer.getSearchType());
		bp_left.cb_orderSearch.addActionListener(m_action);
	}
	
	/**
	 * Binds a new LayerTableModel to m_layer, puts a profile-type combo into one cell as both
	 * editor and renderer, draws the labels and chart, and registers the table with
	 * MaterialLayerCtrl.
	 */
	private void setupProfileTable() {
	    tbl_Profile.setModel( new LayerTableModel(m_layer) );
	    // A thickness typed into the table shows in the thickness field, which OK reads.
	    tbl_Profile.getModel().addTableModelListener(new javax.swing.event.TableModelListener() {
		    public void tableChanged(javax.swing.event.TableModelEvent e) {
			// Only a single-cell update at row 1, column 1 matches. A whole-table change reports
			// column -1 and does not refresh the field.
			if ( e.getFirstRow() == 1 && e.getColumn() == 1 )
			    bp_left.tf_thickness.setText(String.valueOf(m_layer.getThicknessParam().getSigValue()));
		    }
		});
		
		LordaNoTableCellEditor tce = new LordaNoTableCellEditor();
		
		// The combo's index order must line up with cases 0–3 in onProfileTypeChanged, which
		// switches on the selected index.
		JComboBox comboBox = new JComboBox(Profile.ProfileTypes);
		comboBox.setFont(title_fnt);
		comboBox.addActionListener(
				new java.awt.event.ActionListener() {
				    public void actionPerformed(ActionEvent event) {
							onProfileTypeChanged(event);						
				    }
				});
		
		
		// The same combo instance backs both the editor and the renderer, so the drawn cell shows
		// the value being edited.
		tce.add(3, 1, new DefaultCellEditor(comboBox));			
		tbl_Profile.setDefaultEditor( Object.class, tce);

		LordaNoTableCellRenderer tcr = new LordaNoTableCellRenderer("Parametric");
		tcr.add(3,1, new ComboBoxRenderer(comboBox));

		tbl_Profile.setDefaultRenderer(Object.class, tcr);

		updateProfileLabels();				
		updateProfileChart();
		
		MaterialLayerCtrl.instance().setProfileTable(tbl_Profile);
	}
	
	/**
	 * The flag is not used; both views are always rebuilt.
	 */
	private void refreshProfileViews(boolean isProfileTable) {
		updateProfileLabels();
		updateProfileChart();
	}

	/**
	 * The formula is shown as an icon, not text, so lbl_profile carries no string.
	 */
	private void updateProfileLabels() {
		Profile profile = m_layer.getProfile();
		
	    lbl_profile.setIcon(profile.getFormulae());
	    
	    lbl_profileType.setText(profile.getProfileType());		
	}

	
	/**
	 * Each call builds a new chart model and puts its chart into the "Profile" plot tab. The title
	 * search runs only when there are at least two tabs. For example, with tabs [X, Profile] it
	 * finds index 1 and replaces that tab; with one tab or none, a new "Profile" tab is added.
	 */
	private void updateProfileChart() {
	    m_profileModel = new ProfileChartModel((LayerTableModel)tbl_Profile.getModel(), m_layer);

	    int compIndex = -1;

	    if ( tp_topPlot.getTabCount() > 1 ) {
		for ( int i = 0; i < tp_topPlot.getTabCount(); i++ ) {
		    if ( tp_topPlot.getTitleAt(i).equals("Profile") ) {
			compIndex = i;
			break;
		    }
		}
	    }
	    if ( compIndex == -1 ) 
		tp_topPlot.addTab("Profile", m_profileModel.createProfileChart());	
	    else 
		tp_topPlot.setComponentAt(compIndex, m_profileModel.createProfileChart());	
	}
	
	/**
	 * Only the isotropic-to-anisotropic direction changes the layer class. The layer is cloned,
	 * wrapped in an AnisoHomogenLayer, and the table and chart are re-pointed at it if the chart
	 * exists. The orientation controls are then rebuilt, and type 0 removes them.
	 */
	public void updateMaterial(Material material) {
	    // turn the layer into an AnisoHomogenLayer if the material is anisotropic
	    // and the layer is not yet anisotropic

	    if ( (material instanceof AnisotropicMaterial) && !(m_layer instanceof AnisotropicLayer) ) {
		Layer temp = null;

		try {
		    temp = (Layer)m_layer.clone();
		}catch (CloneNotSupportedException ce) {

		    m_cat.error("Problem Cloning the layer", ce);
		}

		m_layer = new lordano.core.Ellipsometry.AnisoHomogenLayer(temp);
		m_layer.setMaterial(material);
		if ( m_profileModel != null ) {
		    ((LayerTableModel)tbl_Profile.getModel()).setLayer(m_layer);
		    m_profileModel.resetLayer(m_layer);
		}

	    }

	    // This runs for both paths, so a converted layer also ends up holding the new material.
	    m_layer.setMaterial(material);

	    // to initialize the orientation
	    if ( material instanceof AnisotropicMaterial ) {
		bp_left.setOrientationMode(((AnisotropicMaterial)material).getType());
	    } else
		bp_left.setOrientationMode(0);

	}

	/**
	 * Switches the layer's profile to the selected type. It does nothing when nothing is selected
	 * or the name already matches the current profile type.
	 */
	void onProfileTypeChanged( ActionEvent event) {
		int indexNew = ((JComboBox)event.getSource()).getSelectedIndex();
		
		if ( indexNew == -1 ) {
		    return;
		}

		// Type has not changed, we'll do nothing.
		if ( (((String)((JComboBox)event.getSource()).getSelectedItem()).equals(m_layer.getProfile().getProfileType())) ) {
		    return;
		}
		Profile oldProfile = m_layer.getProfile();
		Profile newProfile = null;
			
		boolean isNewLayer = false;
			
		m_layer.getMaterial().getName();
			
		// Uniform keeps only the first old parameter, while the other profiles get all of them. A
		// layer that is not graded is wrapped in a new GradedLayer, which requires it to be a
		// Homogen.
		switch ( indexNew ) {
		case 0:
			newProfile = new UniformProfile(m_layer.getThicknessParam(), oldProfile.getParameters()[0] );
				
			if ( m_layer instanceof GradedLayer ) {
				((GradedLayer)m_layer).setProfile(newProfile);
			} //else layer is uniform, nothing to do.
				
			break;
		case 1:
			newProfile = new LinearProfile(m_layer.getThicknessParam(), oldProfile.getParameters());
				
			if ( m_layer instanceof GradedLayer ) {
				((GradedLayer)m_layer).setProfile(newProfile);
			}else { // Build up new Layer
				m_layer =  new GradedLayer( (Homogen)m_layer, 1, newProfile );
				isNewLayer = true;
			}
			break;
		case 2:
			newProfile = new GaussianProfile(m_layer.getThicknessParam(), oldProfile.getParameters());
	
			if ( m_layer instanceof GradedLayer ) {
				((GradedLayer)m_layer).setProfile(newProfile);
			}else { // Build up new Layer
				m_layer =  new GradedLayer( (Homogen)m_layer, 1, newProfile );
				isNewLayer = true;
			}
			break;
		case 3:
			newProfile = new PolynomProfile(m_layer.getThicknessParam(), oldProfile.getParameters());
	
			if ( m_layer instanceof GradedLayer ) {
				((GradedLayer)m_layer).setProfile(newProfile);
			}else { // Build up new Layer
				m_layer =  new GradedLayer( (Homogen)m_layer, 1, newProfile );
				isNewLayer = true;
			}
			break;

		}
		
		// A new layer object means the table and chart must be re-pointed; otherwise the existing
		// models are simply told to refresh.
		if ( isNewLayer ) {
			((LayerTableModel)tbl_Profile.getModel()).setLayer(m_layer);
			m_profileModel.resetLayer(m_layer);
		}else {
			((LayerTableModel)tbl_Profile.getModel()).fireChange();
			m_profileModel.fireChange();
		}

		// This rebuilds the chart model again, so m_profileModel ends up as a fresh instance
		// either way.
		refreshProfileViews(false);
	}
	
	/**
	 * Indices 0 and 1 are stored directly. Index 2 opens a modal dialog preset with the current
	 * thickness and, when a custom search already exists, with its stored range.
	 */
	private void handleOrderSearch() {
	    if ( m_layer == null ) { // return if layer object is not initialized
		return;
	    }
		
	    int selection = bp_left.cb_orderSearch.getSelectedIndex();
		
	    if ( selection == 0 || selection == 1 ) {
		m_layer.setSearchType(selection);
	    } else {
		    
		Frame frame = UtilsLeo.getFrame();
		UtilsLeo.centerFrame(frame);
		OrderSearchDialog dlg = new OrderSearchDialog(frame, true);

		dlg.setThickness(new Thickness(Thickness.ANGSTROM, m_layer.getThickness()));
		if ( m_layer.getSearchType() == Layer.CUSTOM_SEARCH ) {
			// The range is read as first, last and count. For example, five stored thicknesses
			// from 100 to 500 give min 100, max 500 and 5 points.
			Thickness[] range = m_layer.getSearchThicknesses();

			dlg.setMinThickness(range[0]);
			dlg.setMaxThickness(range[range.length - 1]);
			dlg.setNumPoints(range.length);
		}
		
		dlg.setVisible(true);

		// Values are read only if the dialog is still displayable after it closes. Otherwise the
		// combo stays on "Custom" and the layer's search type is left unchanged.
		if ( dlg.isDisplayable() ) {
			try {
				Thickness thLow = new Thickness(Thickness.ANGSTROM, dlg.getMinThickness());
				Thickness thHigh = new Thickness(Thickness.ANGSTROM, dlg.getMaxThickness());
				int numPoints = dlg.getNumPoints();
						    
				m_layer.setOrderSearch(Layer.CUSTOM_SEARCH,
						       thLow,
						       thHigh,
						       numPoints);
						    
				m_layer.getSearchType();
						    
				m_layer.setSearchType(Layer.CUSTOM_SEARCH);
			}catch (NumberFormatException ne) {
				Handler.instance().popMessage(new String[] {"Input in the OrderSearchDialog", "Contains Invalid Numbers or Empty Spaces", "Please Correct Your Input", "OrderSearch Setting was Ignored"}, "Wrong Input in OrderSearchDialog", "error");						
			}finally {
				dlg.dispose();
				dlg = null;
			}
		}		    
	    }
	}
	/**
	 * At most one panel is created while on. Switching off removes it and drops the reference, so
	 * any angles typed into it are lost.
	 */
	private void toggleOrientationPanel(boolean on) {
	    if ( on ) {
		if ( bp_orientation == null ) {
		    bp_orientation = new ArbitraryOrientationPanel();
		    m_materialTablePanel.updateOrientationPanel(bp_orientation, true);
		}
	    }else {
		if ( bp_orientation != null ) {
		    m_materialTablePanel.updateOrientationPanel(bp_orientation, false);
		    bp_orientation = null;
		}
	    }
	}
	
	/**
	 * Only type 1 materials react: a fixed orientation is stored on the layer and the Euler panel
	 * is hidden, while the arbitrary entry shows the panel.
	 */
	private void updateOrientationSelection() {
	    if ( ( (AnisotropicMaterial)m_layer.getMaterial()).getType() == 1 ) {
		int selectedIndex = bp_left.cb_orientation.getSelectedIndex();				
		// index 3 is the arbitrary orientation
		if ( selectedIndex != 3 ) {
		    ( (AnisotropicLayer)m_layer ).setSpecialOrientation(selectedIndex);

		    toggleOrientationPanel(false);
		}else {
		    toggleOrientationPanel(true);
		}
	    }
	}
	
	/**
	 * Standalone demo: it loads "Si.mat" as a Tabular material, wraps it in a Homogen of thickness
	 * 100.0 and shows the dialog.
	 */
	public static void main(String args[]) {
	    Handler.instance().configureLog();
		LayerCreator pane = new LayerCreator(new JFrame(), true);
			
		Tabular material = (Tabular)DbManager.instance().getItem("Material", "Si.mat");
			
		System.out.println("Start initializing the table with material " + material.getName());

		pane.setLayer(new Homogen(material, 100.0));
			
		pane.show();
	}
	

	
	/**
	 * The control fields are package-private because LayerCreator reads them directly. The shared
	 * gbc places fixed rows 0–4 here and adds orientation rows 5–6 later.
	 */
	class LeftPanel extends JPanel {
		/* panel to hold layer properties.
		*/
		JCheckBox chb_thCalc;
		JCheckBox chb_thShow;
		JComboBox cb_orderSearch;
		
		JComboBox cb_orientation;
		JLabel    lbl_orientation;
		
		JTextField  tf_thickness;
		private GridBagConstraints gbc;
		
		LeftPanel() {
			super(true);
			initLayout();
		}
		
		private void initLayout() {
			setLayout(new GridBagLayout());
		    setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Layer"));
		    gbc = new GridBagConstraints();

		    
		    JLabel lbl_thickness =  new JLabel();
		    lbl_thickness.setFont(title_fnt);
		    // The unit text is the first entry of Wavelength.Label.
		    lbl_thickness.setText("Thickness, " + Wavelength.Label[0] );
		    lbl_thickness.setPreferredSize(new Dimension(110, 20));
		    lbl_thickness.setForeground(java.awt.Color.black);
		    gbc.gridx=0;
		    gbc.gridy=0;
		    gbc.gridwidth = 2;
		    gbc.fill=GridBagConstraints.BOTH;
			gbc.insets =  new Insets(5,10,5,10);
		    add(lbl_thickness, gbc);
		    
		    
		    tf_thickness = new JTextField();
		    tf_thickness.setPreferredSize(new Dimension(110, 20));
		    tf_thickness.setMinimumSize(new Dimension(110, 20));

		    gbc.gridy=1;
		    add(tf_thickness, gbc);
		   
		    // checkboxes for thickness Show and Calc.
		    chb_thShow = new JCheckBox("Show");
		    chb_thShow.setFont(title_fnt);
		    chb_thShow.addActionListener(m_action);
		    gbc.gridx=0;
		    gbc.gridy=2;
		    gbc.gridwidth=1;
		    gbc.insets =  new Insets(5,10,5,2);
		    add(chb_thShow, gbc);			
		    
		    chb_thCalc = new JCheckBox("Calc.");
		    chb_thCalc.setFont(title_fnt);
		    chb_thCalc.addActionListener(m_action);
		    gbc.gridx=1;
		    gbc.gridy=2;
		    gbc.gridwidth=1;
		    gbc.insets =  new Insets(5,2,5,10);
		    add(chb_thCalc, gbc);			
		    
		    JLabel lbl_orderSearch =  new JLabel();
		    lbl_orderSearch.setFont(title_fnt);
		    lbl_orderSearch.setText("Order Search");
		    lbl_orderSearch.setPreferredSize(new Dimension(110, 20));
		    lbl_orderSearch.setForeground(java.awt.Color.black);
		    gbc.gridx=0;
		    gbc.gridy=3;
		    gbc.gridwidth=2;
		    gbc.insets =  new Insets(5,10,5,10);
		    add(lbl_orderSearch, gbc);

		    // refreshThicknessControls selects the entry whose index equals the layer's stored
		    // search type, so this order must follow that numbering; handleOrderSearch treats
		    // index 2 as custom.
		    String selections[] = new String[] {"None", "Standard", "Custom"};

		    cb_orderSearch = new JComboBox(selections);		    
		    cb_orderSearch.setPreferredSize(new Dimension(110, 20));
		    cb_orderSearch.addActionListener(m_action);
		    gbc.gridx=0;
		    gbc.gridy=4;
		    gbc.gridwidth=2;
		    gbc.insets =  new Insets(5,10,5,10);
		    add(cb_orderSearch, gbc);
		}

	    /**
	     * Type 1 gets one short label for each entry of DielectricTensor.Label, so Label_short
	     * must be at least as long. The layer's stored special orientation is preselected unless
	     * it is -1. Other types get the single entry Label[3].
	     */
	    private void updateOrientationChoices(int type) {
		DefaultComboBoxModel model = (DefaultComboBoxModel)cb_orientation.getModel();
		    
		if ( type == 1 ) {
		    model.removeAllElements();
		    for (int i = 0; i < DielectricTensor.Label.length; i++ ) {
			model.addElement(DielectricTensor.Label_short[i]);
		    }
		    int orientation = ((AnisotropicLayer)m_layer).getSpecialOrientation();
		    if ( orientation != -1 ) {
			
			cb_orientation.setSelectedIndex(orientation);
		    }
		}else {
		    model.removeAllElements();
		    model.addElement(DielectricTensor.Label[3]);
		}
	    }
	    
	    /**
	     * Existing orientation controls are always removed first, so repeated calls do not stack
	     * them; type 0 leaves none. m_action is attached only after the list is filled, so filling
	     * and preselection do not trigger updateOrientationSelection.
	     */
	    public void setOrientationMode(int type) {
		removeOrientationControls();
		if ( type == 0 ) {

		    return;
		}
			
		lbl_orientation = new JLabel("Orientation");
		lbl_orientation.setFont(title_fnt);
		lbl_orientation.setPreferredSize(new Dimension(120, 20));
		
		gbc.gridx=0;
		gbc.gridy=5;
		gbc.gridwidth=2;
		gbc.insets =  new Insets(5,10,5,5);
		add(lbl_orientation, gbc);
				
		cb_orientation = new JComboBox();
		cb_orientation.setModel(new DefaultComboBoxModel());
		
		updateOrientationChoices(type);
		toggleOrientationPanel(type != 1);
		
		cb_orientation.addActionListener(m_action);
		
		cb_orientation.setPreferredSize(new Dimension(120, 20));
		
		gbc.gridx=0;
		gbc.gridy=6;
		gbc.gridwidth=2;
		gbc.insets =  new Insets(5,5,5,5);
		add(cb_orientation, gbc);
		
		validate();
	    }
	    
	    /**
	     * A membership check guards removal because cb_orientation may be null or not yet added.
	     * Detaching m_action stops a removed combo from still driving the layer, and pack resizes
	     * the dialog to the smaller panel.
	     */
	    public void removeOrientationControls() {
		Component comps[] = getComponents();
		boolean found = false;
		
		for ( int i = 0; i < comps.length; i++ ) {
		    if ( comps[i] == cb_orientation) {
			found = true;
			
			break;
		    }
		}
		    
		if ( found ) {
		    cb_orientation.removeActionListener(m_action);
		
		    remove(cb_orientation);
		    remove(lbl_orientation);
		    LayerCreator.this.pack();
		}
	    }
	}

	
	/**
	 * Collects three Euler angles in degrees. getAnglesData parses them into one reused array, so
	 * each call overwrites the array returned by the previous call.
	 */
	protected class ArbitraryOrientationPanel extends JPanel {
	    	private JTextField tf_xAxis, tf_yAxis, tf_zAxis;
	    	private double angleData[] = new double[3];
	    	
	    	ArbitraryOrientationPanel() {
	    		super(true);

	    		initLayout();
	    	}
	    	
	    	/**
	    	 * Parse errors surface as NumberFormatException; OK_ActionPerformed catches it and
	    	 * keeps the dialog open.
	    	 */
	    	protected double[] getAnglesData() throws NumberFormatException {
	    		angleData[0] = UtilsLeo.stringToDouble(tf_xAxis.getText());
	    		angleData[1] = UtilsLeo.stringToDouble(tf_yAxis.getText());
	    		angleData[2] = UtilsLeo.stringToDouble(tf_zAxis.getText());
	    		
	    		return angleData;
	    	}
	    	
	    	private void initLayout() {
	    		setLayout(new GridBagLayout());

			    setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Orientation (Euler Angles)"));
			    
			    GridBagConstraints gbc = new GridBagConstraints();
			    
			    gbc.gridy=0;
			    gbc.gridx=0;
				gbc.insets =  new Insets(10,10,5,5);
				gbc.anchor = GridBagConstraints.EAST;
				// Rows 0, 1 and 2 (θ, ψ, φ) fill indices 0, 1 and 2 of the returned array, in that
				// order.
				add(createAngleLabel("Rotation about X-axis( \u03b8 )[deg]"), gbc);
				
				tf_xAxis = createAngleField();
			    gbc.gridy=0;
			    gbc.gridx=1;
				gbc.insets =  new Insets(5,10,5,10);
				gbc.anchor = GridBagConstraints.WEST;			    
				add(tf_xAxis , gbc);			    
		
				// Y-axis
			    gbc.gridy=1;
			    gbc.gridx=0;
				gbc.insets =  new Insets(10,10,5,5);
				JLabel lb = createAngleLabel("Rotation about Y_Axis ( \u03c8 )[deg]");
				
				gbc.anchor = GridBagConstraints.EAST;

				add(lb, gbc);
				
				tf_yAxis = createAngleField();
			    gbc.gridy=1;
			    gbc.gridx=1;
				gbc.insets =  new Insets(5,10,5,10);
				gbc.anchor = GridBagConstraints.WEST;			    
				add(tf_yAxis , gbc);
				// Z-axis
			    gbc.gridy=2;
			    gbc.gridx=0;
				gbc.insets =  new Insets(10,10,5,5);
				gbc.anchor = GridBagConstraints.EAST;
				
				add(createAngleLabel("Rotation about Z_Axis ( \u03c6 )[deg]"), gbc);
				
				tf_zAxis = createAngleField();
			    gbc.gridy=2;
			    gbc.gridx=1;
				gbc.insets =  new Insets(5,10,5,10);
				gbc.anchor = GridBagConstraints.WEST;			    
				add(tf_zAxis , gbc);			    

	    	}
	    	
	    	/**
	    	 * Equal minimum, preferred and maximum sizes keep GridBagLayout from shrinking or
	    	 * stretching the fields.
	    	 */
	    	private JTextField createAngleField() {
    			JTextField tf = new JTextField();
    			    
			    tf.setPreferredSize(new Dimension(116, 26));
			    tf.setMinimumSize(new Dimension(116, 26));
			    tf.setMaximumSize(new Dimension(116, 26));

			    return tf;
	    	}
	    	
	    	private JLabel createAngleLabel(String text) {
	    		JLabel lb = new JLabel(text);
	    		
	    		lb.setPreferredSize(new Dimension(220, 26));
	    		lb.setFont(title_fnt);
	    		lb.setHorizontalAlignment(SwingConstants.CENTER);
	    		
	    		return lb;
	    	}
	    	
	}
	    
	/**
	 * Checkbox events write straight into the layer's thickness parameter, without waiting for OK.
	 * Combo events run order-search handling or orientation selection, depending on which combo
	 * fired.
	 */
	class ButtonAction implements ActionListener { 
		public  void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();

					
			if ( obj instanceof JCheckBox ) {
				if ( m_layer == null )  // return if layer object is not initialized
					return;
				
				Parameter param = m_layer.getThicknessParam();
				if ( obj == bp_left.chb_thCalc ) {
					param.setCalculate(bp_left.chb_thCalc.isSelected());
				}else if ( obj == bp_left.chb_thShow )
					param.setDisplayed(bp_left.chb_thShow.isSelected());
			}else if ( obj instanceof JComboBox ) {
				if ( obj == bp_left.cb_orderSearch ) {
				    handleOrderSearch();
				}else if ( obj == bp_left.cb_orientation ) {
				    updateOrientationSelection();
				
				}
			}						
		}
					
	}
	}
