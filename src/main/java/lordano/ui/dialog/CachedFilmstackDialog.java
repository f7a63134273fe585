/*
 * Modal Swing dialog that lists the names of filmstacks held in the current cache, shows the
 * layers of the chosen one, and lets the user load it, edit a layer or substrate by double-click,
 * or clear all records. The optFlm flag picks whether FILMSTACK or CALC_FILMSTACK records are
 * used, and every lookup, refresh and clear reads it. Selecting a name fills the details list and
 * enables Enter. Enter looks the record up again and hides the dialog, after which the caller,
 * blocked in setVisible, reads getSelectedFilmstack. Cancel and the window close button hide and
 * dispose the dialog without setting a result.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.layout.LambdaLayout;

public class CachedFilmstackDialog extends JDialog {
	/**
	 * Set only by loadSelectedFilmstack: it holds the record found for the selected name, or null
	 * when no record was found.
	 */
	private FilmStack m_selectedFilm;

	// Swing components
	private JPanel bp_dialog; // Main panel
	private JPanel bp_buttons; // Buttons panel
	private JList lst_films;
	private JList lst_details;
	private JPanel bp_main;
	private JButton btn_Help;
	private JScrollPane sp_flm;
	private JScrollPane sp_det;
	/**
	 * False selects FILMSTACK records and true selects CALC_FILMSTACK. It changes only through
	 * setOptFilm, which reloads the name list for the new kind.
	 */
	private boolean optFlm = false;
	// Action commands
	protected final static String CLEAR = "Clear";
	protected final static String CANCEL = "Cancel";
	protected final static String ENTER = "Enter";
	// Local font styles
	private Font list_fnt = Constants.list_font;
	private Font title_fnt = Constants.title_font;

	/**
	 * Binds the help topic to btn_Help. Any exception is only printed, so the dialog still opens
	 * when help cannot be set up.
	 */
	private void setupHelpButton() {
		try {
			TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help,
					"FilmstackHistory_help", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the modal filmstack history dialog.
	 */
	public CachedFilmstackDialog(Frame parent) {
		// Modal, so setVisible(true) blocks the caller until the dialog is hidden.
		super(parent, true);
		setTitle("FilmStack History");
		initComponents();
		// optFlm is still false here, so the first fill uses FILMSTACK records until setOptFilm is
		// called.
		refreshFilmList();
	}

	/**
	 * Set the film or option list
	 */
	public void setOptFilm(boolean opt) {
		optFlm = opt;
		refreshFilmList();
	}

	/** 
	 * Return selected FilmStack from History
	 */
	public FilmStack getSelectedFilmstack() {
		return m_selectedFilm;
	}

	/**
	 * initialize visual components
	 */
	private void initComponents() {
		bp_dialog = new JPanel(); //New Main internal panel
		bp_buttons = new JPanel(); // New buttons panel
		bp_main = new JPanel(); // New main panel 
		lst_films = new JList();
		JLabel lab_flm = new JLabel("Filmstacks History List");
		JLabel lab_det = new JLabel("Selected Filmstack Details");
		lst_details = new JList();

		sp_flm = new JScrollPane();
		sp_det = new JScrollPane();

		SymAction lSymAction = new SymAction();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeFromWindow(CachedFilmstackDialog.this, e);
			}
		});
		getContentPane().add(bp_dialog, BorderLayout.CENTER);
		bp_dialog.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
		LambdaLayout l1 = new LambdaLayout();
		l1.setColumnWidth(0, 150);
		bp_dialog.setLayout(l1);

		// Fill in Buttons panel
		bp_dialog.add(bp_buttons, "0,0,1,1,0,wh,5");
		bp_buttons.setLayout(new FlowLayout(FlowLayout.TRAILING, 15, 10));
		bp_buttons.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
		// Fill in buttons
		String[] tips = { "Loaded selected filmstack form the Cache",
				"And make it the current filmstack" };

		//enter buttons
		JButton enter;
		enter = Handler.instance().createFullButton(
				ENTER,
				"cache.gif",
				106,
				25,
				tips,
				lSymAction,
				ENTER);
		// Enter starts disabled, and only the first selection in the film list enables it. Nothing
		// in this class disables it again.
		enter.setEnabled(false);
		bp_buttons.add(enter);
		//close buttons
		String[] tip = { "Close dialog without action" };
		JButton close;
		close =
			Handler.instance().createFullButton(
				CANCEL,
				"Cancel_.gif",
				106,
				25,
				tip,
				lSymAction,
				CANCEL);
		bp_buttons.add(close);
		//Clear filmstack History Button
		String[] tip2 = { "Remove permanently all the cached filmstacks" };
		JButton clear;
		clear =
			Handler.instance().createFullButton(
				CLEAR,
				"recycle16.gif",
				106,
				25,
				tip2,
				lSymAction,
				CLEAR);
		bp_buttons.add(clear);
		// Help button
		String[] tip3 = { "Display local help" };
		// createButton gets no listener here; the button's action comes from the help binding in
		// setupHelpButton.
		btn_Help = Handler.instance().createButton("Help", "QuestionDialog.gif", 106, 25, tip3);
		bp_buttons.add(btn_Help);

		LambdaLayout l2 = new LambdaLayout();
		bp_main.setLayout(l2);
		bp_main.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));

		//filmstack list Configuration
		lst_films.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
		lst_films.setFont(list_fnt);
		lst_films.setVisibleRowCount(10);
		// refreshFilmList casts this model to DefaultListModel, so it must stay a
		// DefaultListModel.
		lst_films.setModel(new DefaultListModel());
		sp_flm.setPreferredSize(new Dimension(140, 200));
		sp_flm.setViewportView(lst_films);
		sp_flm.getViewport().setFont(list_fnt);
		lst_films.validate();
		bp_main.add(sp_flm, "0,1,1,1,0,wh,10");

		lab_flm.setFont(title_fnt);
		bp_main.add(lab_flm, "0,0,1,1,0,w,10");
		bp_dialog.add(bp_main, "1,0,1,1,0,wh,5");

		//filmstack details Configuration
		lab_det.setFont(title_fnt);
		bp_main.add(lab_det, "1,0,1,1,0,wh,10");

		lst_details.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
		lst_details.setFont(list_fnt);
		lst_details.setVisibleRowCount(10);
		sp_det.setPreferredSize(new Dimension(140, 200));
		sp_det.setViewportView(lst_details);
		sp_det.getViewport().setFont(list_fnt);
		bp_main.add(sp_det, "1,1,1,1,0,wh,10");
		//Init Help Button
		setupHelpButton();
		// Packing after all children are added sizes the dialog from their preferred sizes.
		pack();

		lst_films.addListSelectionListener(new listSelection());
		lst_details.addMouseListener(new DoubleClick());

	}
	/**
	 * Close the dialog window
	 */
	private void closeDialog(WindowEvent evnt) {
		// Used only for the window close button. Like Cancel, it leaves m_selectedFilm as it was.
		setVisible(false);
		dispose();
	}

	public static void main(String args[]) {
		(new CachedFilmstackDialog(new JFrame())).show();
	}

	/**
	 * Centers the dialog before showing it
	 */
	public void setVisible(boolean b) {
		if (b) {
			// Centering must come before super.setVisible. For a modal dialog that call does not
			// return until the dialog is hidden, so centering afterwards would come too late.
			UtilsLeo.centerDialog(this); 
		}
		super.setVisible(b);
	}

	///////////////////////Listeners Classes //////////////////////////////////////

	class SymAction implements ActionListener {
		private final CachedFilmstackDialog filmHistory;
		SymAction() {
			super();
			filmHistory = CachedFilmstackDialog.this;
		}

		public void actionPerformed(ActionEvent event) {
			// The cast assumes every event comes from a button. A command that matches none of the
			// three branches is ignored.
			String command = ((AbstractButton) event.getSource()).getActionCommand();
			if (command.equals(ENTER)) { //ENTER Event
				filmHistory.loadSelectedFilmstack(event);
			} else if (command.equals(CANCEL)) { // Close Event
				filmHistory.cancelDialog(event);
			} else if (command.equals(CLEAR)) { // Clear Event
				filmHistory.clearHistory(event);
			}

		}
	}
	/** 
	 * On List selection
	 */
	class listSelection implements ListSelectionListener {
		private final CachedFilmstackDialog filmHistory;
		listSelection() {
			super();
			filmHistory = CachedFilmstackDialog.this;
		}
		public void valueChanged(ListSelectionEvent event) {
			if (event.getSource() == getFilmList(filmHistory)) {
				// The selected name drives both the details list and, later, the lookups made by
				// Enter and by a double-click.
				String filmName = (String) getFilmList(filmHistory).getSelectedValue();
				filmHistory.showFilmstackByName(filmName);
				// setEnabled true to enter button
				Component[] cmplist = getButtonPanel(filmHistory).getComponents();
				for (int i = 0; i < cmplist.length; i++) {
					if (cmplist[i] instanceof JButton) {
						String s = ((JButton) cmplist[i]).getActionCommand();
						if (s.equals(ENTER))
							if (!((JButton) cmplist[i]).isEnabled())
								((JButton) cmplist[i]).setEnabled(true);

					}
				}
			}
		}
	}

	/*=============================================
	 * 	Listener on double click on a thikness value to edit it
	 *==============================================*/
	class DoubleClick extends MouseAdapter {
		private final CachedFilmstackDialog filmHistory;
		DoubleClick() {
			super();
			filmHistory = CachedFilmstackDialog.this;
		}

		public void mouseClicked(MouseEvent e) {
			FilmStack film = null;
			// Single clicks are ignored; only a click count of exactly 2 edits.
			if( e.getClickCount() ==2){
				// Rows run top layer first, substrate last, so row r maps to layer size-r-2. With
				// 3 layers the size is 4: row 0 gives layer 2, row 2 gives layer 0, and the
				// substrate row 3 gives -1, which editItem treats as the substrate.
				int index = getDetailList(filmHistory).locationToIndex(e.getPoint());
				//Get Filmstack from History Cache
				if (!isOptFilmMode(filmHistory)) {
					film =(FilmStack)CacheMgr.instance().getCurrentCache().getRecord(Cache.FILMSTACK,
							(String) getFilmList(filmHistory).getSelectedValue());
				}	else{	
					film =	(FilmStack)CacheMgr.instance().
							getCurrentCache().getRecord(Cache.CALC_FILMSTACK,
							(String) getFilmList(filmHistory).getSelectedValue());
				}
				//try to edit filmstack; details list is shown top layer first, substrate last
				if (film != null) 
					editItem(film, getDetailList(filmHistory).getModel().getSize() - index - 2);
			}
		} //mouseClicked

		/* ========================================================
		 *  Creator for basic and Layer - edit button actions
		 * =========================================================*/
		void editItem(FilmStack film, int index) {
			// A throwaway Frame owns the creator dialog and is disposed once editing ends.
			Frame parent = new Frame();
			//set icon
			parent.setIconImage(
				Handler.instance().getImage("lordano_ico_frame.gif").getImage());
			//Material creator
			if (index < 0) {
				MaterialCreator creator = new MaterialCreator(parent, true);
				creator.setMaterial(film.getSubstrate());
				creator.show();
				// The result is copied back only if the creator is still displayable after its
				// modal show returns. Otherwise the film is left unchanged.
				if (creator.isDisplayable()) {
					film.setSubstrate(creator.getMaterial());
					creator.dispose();
				}
			} else //layer creator
				{
				LayerCreator creator = new LayerCreator(parent, true);
				creator.setLayer(film.getLayer(index));
				creator.show();
				if (creator.isDisplayable()) {
					Layer newLayer = creator.getLayer();
					film.changeLayer(index, newLayer);
					// A layer whose search type is nonzero marks the film for order search.
					if (newLayer.getSearchType() != 0)
						film.setOrderSearch(true);
					creator.dispose();
				}

			} //else
			parent.dispose();
			// The details are redrawn from the film in every case, edited or not.
			filmHistory.showFilmstackDetails(film);
		}
	} //class DoubleClick

	////////////////////////    UTILS  ///////////////////////////////////

	/**
	 * Refresh the film list from the Cache
	 */
	private void refreshFilmList() {
		Object flm[];
		Cache cache = CacheMgr.instance().getCurrentCache();

		// Record kind FILMSTACK or CALC_FILMSTACK is picked by optFlm. Refresh, show, load,
		// double-click and clear must all use the same kind, or the names listed will not resolve.
		if (!optFlm) {
			flm = (cache.getList(Cache.FILMSTACK)).toArray();

		} else {
			flm = (cache.getList(Cache.CALC_FILMSTACK)).toArray();
		}
		// The old names are cleared first, then the cache's list is appended in the order it is
		// returned.
		DefaultListModel lmdl = (DefaultListModel) lst_films.getModel();
		//clean up model
		if(lmdl.size() !=0 ) lmdl.clear();
		//refresh list
		for (int i = 0; i < flm.length; i++){
			lmdl.addElement( flm[i]);
		}
	}

	/**
	 * Show details of the named filmstack from the Cache
	 * @param filmname
	 */
	void showFilmstackByName(String filmname) {
		FilmStack film;
		// A null record only prints a message, and the details list keeps whatever it showed
		// before.
		if (!optFlm) {
			film =
				(FilmStack) CacheMgr.instance().getCurrentCache().getRecord(
					Cache.FILMSTACK,
					filmname);
		} else {
			film =
				(FilmStack) CacheMgr.instance().getCurrentCache().getRecord(
					Cache.CALC_FILMSTACK,
					filmname);
		}
		//if there is such film, then build thickness str list
		if (film != null) {
			showFilmstackDetails(film);
		} else {
			System.out.println("No Film enry found");
		}

	}

	/**
	 *showFilmstackDetails 
	 * @param film
	 */
	void showFilmstackDetails(FilmStack film) {
		// The array has one slot per layer plus one. The substrate fills the last slot, and layer
		// i goes to slot sze-i-1, so the top layer is shown first. With 2 layers the rows are
		// layer 1, layer 0, then the substrate.
		int sze = film.getNumLayers();
		Object columnNames[] = null;
		String[] thkarr = new String[sze + 1];
		//fill in substrat
		thkarr[sze] = new StringBuffer().append(film.getSubstrate().getName()).append(":Substrate").toString();
		//fill in rest
		for (int i = 0; i < sze; i++) {
			Layer lay = film.getLayer(i);
			StringBuffer layer =
				new StringBuffer().append(lay.getMaterial().getName()).append(
					"( ").append(
					UtilsLeo.trimDoubleToString(lay.getThickness(),1)).
					append("\u00c5 )");
			// Each layer row shows the material name and its thickness, formatted by
			// trimDoubleToString with an Å unit.
			thkarr[sze - (i + 1)] = layer.toString();
		}
		//update thickness list 
		lst_details.setListData(thkarr);

	}

	/**
	 * loadSelectedFilmstack from Cache
	 */
	void loadSelectedFilmstack(ActionEvent event) {

		// The record is resolved again from the selected name, so m_selectedFilm becomes null when
		// nothing is selected or the name is missing.
		if (!optFlm) {
			m_selectedFilm =
				(FilmStack)CacheMgr.instance().getCurrentCache().getRecord(
					Cache.FILMSTACK,
					(String) lst_films.getSelectedValue());

		} else {
			m_selectedFilm =
				(FilmStack)CacheMgr.instance().getCurrentCache().getRecord(
					Cache.CALC_FILMSTACK,
					(String) lst_films.getSelectedValue());

		}
		// On success the dialog is only hidden, not disposed, which returns control to the caller
		// blocked in setVisible. On failure a warning appears and the dialog stays open.
		if (m_selectedFilm != null) {
			setVisible(false);
		} else {
			Handler.instance().popMessage(
				new String[] {
					"You Need to Select FilmStack to Load",
					"Before Clicking Enter" },
				"FilmStack is Not Selected",
				"warning");
		}
	}
	/**
	 * closeDialog:Close the dialog Window 
	 */
	void cancelDialog(ActionEvent e) {
		// cleanup and out
		setVisible(false);
		// Hides and then disposes the dialog. m_selectedFilm keeps its current value.
		dispose();
	}
	/**
	 * Clear History list
	*/
	void clearHistory(ActionEvent e) {
		int answer =
			Handler.instance().popConfirmDialog(
				new String[] {
					"You are about to Delete",
					"All Filmstack History Records",
					"Do you want to Proceed?" },
				"History Clear Warning",
				"YES_NO",
				JOptionPane.WARNING_MESSAGE);
		// Any answer other than Yes, including closing the prompt, leaves the cache untouched.
		if (answer == JOptionPane.YES_OPTION) {
			// Only records of the active kind are cleared; the other kind stays in the cache.
			if (!optFlm)
				CacheMgr.instance().getCurrentCache().clearCache(Cache.FILMSTACK);
			else
				CacheMgr.instance().getCurrentCache().clearCache(Cache.CALC_FILMSTACK);
			refreshFilmList();
			// Two null rows blank the details list, since the film it showed no longer exists.
			lst_details.setListData(new String[] {null, null});
			return;
		}
	}

	/**
	 * These static accessors give the listener classes the dialog's components and mode through an
	 * explicit instance.
	 */
	static void closeFromWindow(CachedFilmstackDialog adaptee, WindowEvent e) {
		adaptee.closeDialog(e);
	}
	static JList getFilmList(CachedFilmstackDialog adaptee) {
		return adaptee.lst_films;
	}
	static JPanel getButtonPanel(CachedFilmstackDialog inst) {
		return inst.bp_buttons;
	}
	static JList getDetailList(CachedFilmstackDialog adaptee) {
		return adaptee.lst_details;
	}
	static boolean isOptFilmMode(CachedFilmstackDialog adaptee) {
		return adaptee.optFlm;
	}
}
