/*
 * A modal Swing dialog that lists the records of one type held by DbManager, shows details of the
 * picked record, and lets the user load, remove or edit it. The caller constructs the dialog,
 * calls initList to set the record type and store and fill the sorted list, then shows it. Because
 * the dialog is modal, the caller reads getSelectedElement once setVisible returns. A mouse press
 * on the list fills the detail fields and enables OK, Remove and View/Edit. Typing in the name
 * field selects a matching list entry, and every database call uses the type that initList stored.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;

/**
 * <b>LoadDialog</b> create a list of records available from the Database
 *
 *
 */
public class LoadDialog extends JDialog {
	/**
	 * Records help setup failures and traces item saves from the edit flow.
	 */
	private static Category logger=Category.getInstance(LoadDialog.class.getName());
	private JPanel bp_Buttons;
	private JButton btn_Cancel;
	private JButton btn_OK;
	private JButton btn_Help;
	private JLabel lbl_Info;
	private JLabel lbl_Elements;
	private JLabel lbl_Name;
	private JPanel bp_Main;
	private JLabel lbl_Comment;
	private JLabel lbl_Date;
	private JLabel lbl_owner;
	private JLabel lbl_Attribute;
	private JList lst_Elements;
	private JTextField tf_Name;
	private JScrollPane sp_Comment;
	private JScrollPane sp_Elements;
	private JTextArea ta_Comment;
	private JButton btn_Remove;
	private JButton btn_View;
	private JLabel lbl_access;
	private JLabel lbl_libName;
	/**
	 * Store name given to initList, kept so the list can be reloaded with the same arguments after
	 * a removal.
	 */
	private String m_storeName;
	/**
	 * Record type given to initList and passed to every DbManager call, so initList must run
	 * before any button or list handler fires.
	 */
	private String m_type;

	/** LoadDialog constructor with specified parent and modality */
	public LoadDialog(Frame parent, boolean modality) {
		// initComponents must run before initHelp, because initHelp attaches help to btn_Help,
		// which is only created during layout.
		super(parent, modality);
		initComponents();
		initHelp();
	}

	/**
	 * A help failure is logged and swallowed, so the dialog still opens, just without working
	 * online help.
	 */
	private void initHelp(){
		try{
			TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "MaterialsLoad_help", null);
		}catch (Exception ex){
			logger.error("Cannot find help", ex);
		}
	}

	/**
	 * Lays out three areas in the content pane: a button column at grid column 0, the record panel
	 * to its right, and an info strip across grid row 3.
	 */
	private void initComponents() {
		bp_Buttons = new JPanel();
		bp_Main = new JPanel();
		sp_Elements = new JScrollPane();
		lst_Elements = new JList();
		tf_Name = new JTextField();
		sp_Comment = new JScrollPane();
		ta_Comment = new JTextArea();

		getContentPane().setLayout(new GridBagLayout());

		// Closing the window by its frame control hides and disposes the dialog, the same as
		// Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				LoadDialog.handleWindowClosing(LoadDialog.this, evt);
			}
		});

		bp_Buttons.setLayout(new GridBagLayout());
		bp_Buttons.setBorder(LineBorder.createGrayLineBorder());
		bp_Buttons.setPreferredSize(new Dimension(130, 270));
		// One listener serves every action button and tells them apart by event source.
		Actions_ ah = new Actions_();
		btn_OK = createActionButton("O.K.", "cache.gif",
			new String[] { "Load selected item and close dialog" });
		btn_OK.addActionListener(ah);
		// OK, Remove and View/Edit stay disabled until showRecordDetails runs for a mouse-selected
		// record.
		btn_OK.setEnabled(false);
		// This constraints object is reused for every component in both panels and keeps earlier
		// settings, so each add must reset the fields it depends on.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(10, 5, 5, 5);
		bp_Buttons.add(btn_OK, gridBagConstraints);
		btn_Cancel = createActionButton("Cancel", "Cancel_.gif",
			new String[] { "Close dialog without any action" });
		btn_Cancel.addActionListener(ah);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(10, 5, 5, 5);
		bp_Buttons.add(btn_Cancel, gridBagConstraints);
		btn_Remove = createActionButton("Remove", "2left.gif",
			new String[] { "Remove selected item from the Database" });
		btn_Remove.addActionListener(ah);
		btn_Remove.setEnabled(false);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		bp_Buttons.add(btn_Remove, gridBagConstraints);
		btn_View = createActionButton("View/Edit", "Pencil_.gif",
			new String[] { "Review selected item" });
		btn_View.addActionListener(ah);
		btn_View.setEnabled(false);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		bp_Buttons.add(btn_View, gridBagConstraints);
		// Help gets no action listener here; initHelp wires it to the help system instead.
		btn_Help = createActionButton("Help", "QuestionDialog.gif", new String[] { "Online help" });
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;

		bp_Buttons.add(btn_Help, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		// The trailing strut takes the remaining rows and all extra height, so the buttons stay
		// packed at the top of the column.
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		bp_Buttons.add(Box.createVerticalStrut(20), gridBagConstraints);
		// Weights go back to zero so later components placed with this object do not take extra
		// space.
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.gridheight = 3;
		gridBagConstraints1.gridwidth = 1;
		gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
		getContentPane().add(bp_Buttons, gridBagConstraints1);

		bp_Main.setLayout(new GridBagLayout());
		bp_Main.setBorder(LineBorder.createGrayLineBorder());
		lbl_Elements = new JLabel("Records");
		lbl_Elements.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_Elements.setMinimumSize(new Dimension(130, 26));
		lbl_Elements.setMaximumSize(new Dimension(130, 26));
		lbl_Elements.setPreferredSize(new Dimension(130, 26));
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(10, 20, 5, 10);
		bp_Main.add(lbl_Elements, gridBagConstraints);
		// selectMatchingItem casts this model to DefaultListModel, so any replacement model must
		// stay compatible with that cast.
		lst_Elements.setModel(new LordanoListModel());
		// Details refresh on mouse press only; selection changes made from the keyboard or by the
		// name field do not update the labels or enable the buttons.
		lst_Elements.addMouseListener(new MouseInputAdapter() {
			public void mousePressed(MouseEvent evt) {
				LoadDialog.handleListMousePressed(LoadDialog.this, evt);
			}
		});

		sp_Elements.setMinimumSize(new Dimension(130, 200));
		sp_Elements.setPreferredSize(new Dimension(130, 200));
		sp_Elements.setViewportView(lst_Elements);

		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(0, 20, 10, 20);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		bp_Main.add(sp_Elements, gridBagConstraints);
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		lbl_Name = new JLabel("Name");
		lbl_Name.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_Name.setMinimumSize(new Dimension(120, 26));
		lbl_Name.setMaximumSize(new Dimension(120, 26));
		lbl_Name.setPreferredSize(new Dimension(130, 26));
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(10, 10, 5, 20);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		bp_Main.add(lbl_Name, gridBagConstraints);
		tf_Name.setMinimumSize(new Dimension(120, 26));
		tf_Name.setPreferredSize(new Dimension(120, 26));
		// Fires on every caret move, including each typed character, and drives the prefix search
		// in selectMatchingItem.
		tf_Name.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent evt) {
				LoadDialog.handleCaretUpdate(LoadDialog.this, evt);
			}
		});

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(0, 20, 5, 20);
		bp_Main.add(tf_Name, gridBagConstraints);
		lbl_Comment = new JLabel("Comments:");
		lbl_Comment.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_Comment.setMinimumSize(new Dimension(120, 26));
		lbl_Comment.setMaximumSize(new Dimension(120, 26));
		lbl_Comment.setPreferredSize(new Dimension(130, 26));
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(5, 10, 5, 20);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		bp_Main.add(lbl_Comment, gridBagConstraints);
		sp_Comment.setBorder(new LineBorder(new java.awt.Color(0, 0, 0)));
		sp_Comment.setMinimumSize(new Dimension(120, 120));
		sp_Comment.setPreferredSize(new Dimension(120, 200));
		sp_Comment.setViewportView(ta_Comment);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 20, 10, 20);
		bp_Main.add(sp_Comment, gridBagConstraints);

		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.gridheight = 3;
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weighty = 10.0;
		gridBagConstraints1.anchor = GridBagConstraints.CENTER;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		// The record panel gets both weights of 1.0, so it takes all spare space when the dialog
		// is resized.
		getContentPane().add(bp_Main, gridBagConstraints1);
		// Zero weights keep the info strip at its preferred height under the panels.
		gridBagConstraints1.weightx = 0.0;
		gridBagConstraints1.weighty = 0.0;
		Box box1 = Box.createHorizontalBox();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.gridheight = 1;
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
		getContentPane().add(box1, gridBagConstraints1);
		lbl_libName = new JLabel("Name  ");
		setupInfoLabel(lbl_libName, 100, 40, "Library");
		box1.add(lbl_libName);
		lbl_owner = new JLabel(" ");
		setupInfoLabel(lbl_owner, 100, 40, "Record Owner");
		box1.add(lbl_owner);
		lbl_Date = new JLabel(" ");
		setupInfoLabel(lbl_Date, 100, 40, "Date");
		box1.add(lbl_Date);
		lbl_Attribute = new JLabel(" ");
		setupInfoLabel(lbl_Attribute, 100, 40, "Attribute");
		box1.add(lbl_Attribute);
		lbl_access = new JLabel(" ");
		setupInfoLabel(lbl_access, 100, 40, "Access");
		box1.add(lbl_access);
		// The glue pushes the Info label to the right end of the strip, apart from the record
		// attribute labels.
		box1.add(Box.createHorizontalGlue ());
		lbl_Info = new JLabel("  ");
		setupInfoLabel(lbl_Info, 100, 40, "Info");
		box1.add(lbl_Info);
		// Sizes the dialog from the preferred sizes set above.
		pack();
	}



	/**
	 * Replaces the list content with the record names of the given type, sorted by UtilsLeo. It
	 * also fills the library name and status labels and derives the titles from the type. For
	 * example, "filmstack" becomes "Filmstack", giving "Filmstack List" and the title "Load
	 * Filmstack". p_type must be non-empty, since its first character is read. A null or empty
	 * result from the store becomes an empty array, so the model is never given null. It also runs
	 * again after a confirmed removal to refresh the list.
	 */
	public void initList(String p_type, String p_storeName) {
		m_storeName=p_storeName;
		m_type=p_type;
		String[] elements = DbManager.instance().getItems(p_type, p_storeName);
		elements = (elements == null || elements.length == 0) ? new String[0] : UtilsLeo.sortStrings(elements);
		((LordanoListModel)lst_Elements.getModel()).addFreshArray(elements);
		lbl_libName.setText(DbManager.instance().getStoreAttribute(p_type, DbManager.STORE_NAME));
		lbl_Attribute.setText(DbManager.instance().getStoreAttribute(p_type, DbManager.STORE_STATUS));
		String str=(Character.toUpperCase(m_type.charAt(0)))+m_type.substring(1, m_type.length());
		lbl_Elements.setText(str+" List");
		setTitle("Load "+str);
	}

	/**
	 * Loads the whole stored object for the selected name from the database on each call, or
	 * returns null when nothing is selected. Callers cast the result to the type matching m_type.
	 */
	public Object getSelectedElement() {
		Object selected = lst_Elements.getSelectedValue();
		return (selected == null) ? null : DbManager.instance().getItem(m_type, (String) selected);
	}

	private void setupInfoLabel(JLabel lbl, int width, int height, String title) {
		lbl.setPreferredSize(new Dimension(width, height));
		lbl.setMinimumSize(new Dimension(width, height));
		lbl.setBorder(new TitledBorder(BorderFactory.createLoweredBevelBorder(), title));
	}

	/**
	 * Every button is made 116 by 26 pixels so it fits inside the 130-pixel-wide button column.
	 */
	private JButton createActionButton(String text, String icon, String[] helpText) {
		return Handler.instance().createButton(text, icon, 116, 26, helpText);
	}

	/**
	 * Hides first, then disposes, releasing the dialog's window resources.
	 */
	private void closeDialog(WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	/**
	 * With no selection, a warning pops up and nothing reaches the database. Otherwise the item is
	 * removed in the database before the user confirms. The user's answer then decides between
	 * commit plus list reload and rollback.
	 */
	private void removeSelectedItem() {
		Object selectedObj = null;
		selectedObj = lst_Elements.getSelectedValue();
		String[] fulldesc = new String[3];
		int answer = 1;
		if (selectedObj == null) {
			fulldesc[0]="Please Select the Item to remove";
			fulldesc[1]="";
			fulldesc[2]="";
			Handler.instance().popMessage(fulldesc, "Item is Not Selected", "warning");
			return;
		} else {
			// removal is made permanent by commit, or undone by rollback if not confirmed
			DbManager.instance().removeItem(m_type, (String) selectedObj);
			fulldesc[0]= new String("You are About to Remove ");
			fulldesc[1]=m_type+" : "+(String)selectedObj;
			fulldesc[2]= new String(" Do You Want to Proceed");
			answer = Handler.instance().popConfirmDialog(fulldesc, "Delete Confirmation", "YES_NO", JOptionPane.WARNING_MESSAGE);
			// On yes, initList reloads the list with the stored type and store name, so the
			// removed name no longer appears.
			if (answer == JOptionPane.YES_OPTION) {
				DbManager.instance().commit(m_type);
				initList(m_type, m_storeName);
			} else {
				DbManager.instance().rollback(m_type);
				DbManager.instance().commit(m_type);
			}
		}
	}

	/**
	 * Opens a modal editor for the selected record and, after confirmation, saves the result under
	 * the same name, overwriting the stored record. Only the types "Material" and "Filmstack" are
	 * handled; for any other type, or with no selection, nothing happens.
	 */
	private void editSelectedItem() {
		String selectedObj = (String) lst_Elements.getSelectedValue();
		if (selectedObj == null) {
			return;
		} else {
			String[] fulldesc = new String[4];
			fulldesc[0]=new String ("Do you want to save changes");
			fulldesc[3]=new String ("Change will be permanent");
			if( "Material".equals(m_type) ) {
				MaterialCreator mcreate = new MaterialCreator(UtilsLeo.getFrame(), true);
				UtilsLeo.centerDialog(mcreate);
				// The editor is loaded with a fresh copy fetched through getSelectedElement, not
				// with the list entry string.
				mcreate.setMaterial((Material) getSelectedElement());
				mcreate.setVisible(true);
				// Confirmation and saving happen only if the editor is still displayable once its
				// modal loop ends, which means it was hidden rather than disposed. This dialog
				// then disposes it.
				if( mcreate != null && mcreate.isDisplayable() ) {
					Material retmat = mcreate.getMaterial();
					fulldesc[1] = new String ("Updated material will overwrite");
					fulldesc[2] = new String ("Selected material in the library");
					int ret=Handler.instance().popConfirmDialog(fulldesc, "Material Update", "YES_NO", JOptionPane.WARNING_MESSAGE);
					if( ret == JOptionPane.YES_OPTION ){
						logger.info("start saving");
						int errmsg = DbManager.instance().saveItem(m_type, selectedObj, retmat,retmat.getComment());
						// The change is committed only when saveItem returns 0 (saved); any other
						// return leaves it uncommitted.
						if( errmsg == 0)
							DbManager.instance().commit(m_type);
						logger.info("Saved sucessfully");
					}
					mcreate.dispose();
				}
			} else if( "Filmstack".equals(m_type) ) {
				FilmstackEditorDialog fcreate = new FilmstackEditorDialog(UtilsLeo.getFrame(), true);
				UtilsLeo.centerDialog(fcreate);
				// Same flow as the material branch, using the film stack editor and its
				// getFilmstack result.
				fcreate.setFilmStack((FilmStack) getSelectedElement());
				fcreate.setVisible(true);
				if( fcreate != null && fcreate.isDisplayable() ) {
					FilmStack retfil = fcreate.getFilmstack();
					fulldesc[1] = new String ("Updated Filmstack will overwrite");
					fulldesc[2] = new String ("Selected Filmstack in the library");
					int ret=Handler.instance().popConfirmDialog(fulldesc, "Filmstack Update", "YES_NO", JOptionPane.WARNING_MESSAGE);
					if( ret == JOptionPane.YES_OPTION ){
						logger.info("start saving");
						int errmsg = DbManager.instance().saveItem(m_type, selectedObj, retfil,retfil.getComment());
						if( errmsg == 0)
							DbManager.instance().commit(m_type);
						logger.info("Saved sucessfully");
					}
					fcreate.dispose();
				}
			}
		}
	}

	/**
	 * Fills the info strip, name field and comment area from the record attributes of the selected
	 * name, then enables the three record buttons. The Info label shows the material type for
	 * materials, and the record name for every other type.
	 */
	private void showRecordDetails(MouseEvent evt) {
		String selected = (String) lst_Elements.getSelectedValue();
		if (selected == null) {
			return;
		} else {
			Date date = (Date) DbManager.instance().getRecordsAttribute(m_type, selected, DbManager.RECORD_DATE);
			// Formats the date in the default locale's date style, without the time.
			String dtstr = DateFormat.getDateInstance().format(date);
			lbl_Date.setText(dtstr);
			String powner = (String) DbManager.instance().getRecordsAttribute(m_type, selected, DbManager.RECORD_OWNER);
			lbl_owner.setText(powner);
			powner = (String) DbManager.instance().getRecordsAttribute(m_type, selected, DbManager.RECORD_ACCESS);
			lbl_access.setText(powner);
			if( "Material".equals(m_type)){
				Material selectedm=(Material)DbManager.instance().getItem(m_type,selected);
				if(selectedm!=null){
					lbl_Info.setText(selectedm.getMaterialType());
				}
			} else {
				lbl_Info.setText(selected);
			}
			tf_Name.setText(selected);
			String comment = (String) DbManager.instance().getRecordsAttribute(m_type, selected, DbManager.RECORD_COMMENT);
			ta_Comment.setText(comment);
			btn_OK.setEnabled(true);
			btn_Remove.setEnabled(true);
			btn_View.setEnabled(true);
		}
	}

	/**
	 * Selects the list entry found for the text before the caret mark. For example, with text
	 * "SiO2" and the mark at 2, the prefix "Si" is searched in a copy of the current list
	 * contents. A mark of 0 means there is no prefix, and the method returns without changing the
	 * selection.
	 */
	private void selectMatchingItem(CaretEvent evt) {
		int mark = evt.getMark();
		if (mark <= 0) {return;}
		String markStr = tf_Name.getText().substring(0, mark);
		DefaultListModel model = (DefaultListModel) lst_Elements.getModel();
		String[] arr = new String[model.getSize()];
		model.copyInto(arr);
		int insind = UtilsLeo.searchString(arr, markStr);
		lst_Elements.setSelectedIndex(insind);
		lst_Elements.ensureIndexIsVisible(insind);
	}

	/**
	 * Centers the dialog each time it is shown, then shows it.
	 */
	public void setVisible(boolean bl) {
		if (bl) {UtilsLeo.centerDialog(this);}
		super.setVisible(bl);
	}

	/**
	 * Standalone launch that sets up logging, look and feel and a user profile, then lists film
	 * stacks with a null store name.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		Handler.instance().setRegisted(true);
		ConfigurationManager.instance().loadUserProfile("Admin_hw");
		LoadDialog dlg = new LoadDialog(new JFrame(), true);
		dlg.initList("Filmstack", null);
		dlg.setVisible(true);
	}

	// HANDLING
	class Actions_ implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			if (source == LoadDialog.getCancelButton(LoadDialog.this)) {
				setVisible(false);
				dispose();
			} else if (source == LoadDialog.getOkButton(LoadDialog.this)) {
				setVisible(false);
			} else if (source == LoadDialog.getRemoveButton(LoadDialog.this)) {
				removeSelectedItem();
			} else if (source == LoadDialog.getViewButton(LoadDialog.this)) {
				editSelectedItem();
			}
		}
	}


	/**
	 * Static helpers that forward events from the anonymous listeners and Actions_ to the dialog's
	 * private methods and button fields.
	 */
	static void handleWindowClosing(LoadDialog adaptee, WindowEvent evt) {
		adaptee.closeDialog(evt);
	}

	static void handleListMousePressed(LoadDialog adaptee, MouseEvent evt) {
		adaptee.showRecordDetails(evt);
	}

	static void handleCaretUpdate(LoadDialog adaptee, CaretEvent evt) {
		adaptee.selectMatchingItem(evt);
	}

	static JButton getCancelButton(LoadDialog adaptee) {
		return adaptee.btn_Cancel;
	}

	static JButton getOkButton(LoadDialog adaptee) {
		return adaptee.btn_OK;
	}

	static JButton getRemoveButton(LoadDialog adaptee) {
		return adaptee.btn_Remove;
	}

	static void removeSelectedItem(LoadDialog adaptee) {
		adaptee.removeSelectedItem();
	}

	static JButton getViewButton(LoadDialog adaptee) {
		return adaptee.btn_View;
	}

	static void editSelectedItem(LoadDialog adaptee) {
		adaptee.editSelectedItem();
	}
}
