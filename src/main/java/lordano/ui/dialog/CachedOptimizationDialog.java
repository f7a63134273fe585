/*
 * Lets the user browse optimization results stored under the CALCULATION category of the cache
 * that is current when the dialog is built, and inspect one result at a time. listRecords fills
 * the results list with the record keys. Selecting a key fetches its ResultsSet, which then drives
 * the film stack list, the ChiSq field and the parameter table. View Plot hands the selected
 * record's model and measured data to a Plot run on its own thread, and Cancel hides the modal
 * dialog. Nothing is loaded until a list entry is selected, so m_crs and m_flm stay null until
 * then.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jclass.table.JCScrollEvent;
import jclass.table.JCScrollListener;
import jclass.table.JCTableComponent;
import jclass.util.JCVector;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.Plot;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.layout.LambdaLayout;

public class CachedOptimizationDialog extends JDialog  {
    /**
     * Resolved once at construction; the dialog keeps this Cache object even if CacheMgr later
     * reports a different current one.
     */
    private Cache m_cache = CacheMgr.instance().getCurrentCache();
    /**
     * Record for the selected list entry; it stays null until the first selection, so View Plot
     * does nothing before then.
     */
    private Cache.ResultsSet m_crs;
    /**
     * Film stack of m_crs, held so that the list filler and the table filler read the same stack.
     */
    private FilmStack m_flm;
    /**
     * Look values are read once here, so the buttons keep the colour and fonts in effect at
     * construction.
     */
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private String icons_dir = Constants.icons_directory;
    private Font title_fnt = Constants.title_font;
    private Font list_fnt = Constants.list_font;


    /**
     * Registers the help button with the help broker under the CalculationReview_help topic. Any
     * failure, including a null broker, is only printed, so the dialog still opens.
     */
    private void enableHelpButton() {
	try {
	    TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "CalculationReview_help", null);

	} catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Does nothing when the CALCULATION list is empty, so the list keeps whatever it showed
     * before. getList must yield Strings, and no more of them than getSize reports, because the
     * array is sized from getSize.
     */
    public void listRecords() {
	if (!m_cache.isEmpty(Cache.CALCULATION)) {
	    String[] l_curr = new String[m_cache.getSize(Cache.CALCULATION)];
	    Collection l_record = m_cache.getList(Cache.CALCULATION);
	    int x=0;
	    for (Iterator it = l_record.iterator(); it.hasNext();) {
		l_curr[x] = (String)(it.next());
		x = x + 1;
	    }
	    // setListData replaces the whole model, which clears any current selection; the resulting
	    // selection event reaches loadSelectedResult with no selected value, so it returns without
	    // touching the panels.
	    lst_results.setListData(l_curr);
	}
    }

    /**
     * Fills the results list with twenty placeholder entries, test0 to test19, without reading the
     * cache; selecting one passes that text as a record key to getRecord.
     */
    public void test() {
	Vector v = new Vector(20);

	for(int i=0; i<20; i++) {
	    v.addElement("test" + i);
	}
	lst_results.setListData(v);
    }


    public CachedOptimizationDialog(Frame parent) {
	// Modal, so input to the parent frame is blocked while the dialog is shown; with a null
	// parent, Swing supplies a shared hidden owner.
	super(parent, true);
	setTitle("Review Calculation Results");
	getContentPane().setLayout(new BorderLayout(2,2));
	setBackground(Color.lightGray);

	// Goes through the override below with false, so only super.setVisible runs and there is no
	// pack or resize here.
	setVisible(false);

	//========Main Panel=====================================
	bp_main.setPreferredSize(new Dimension(556, 246));
	bp_main.setMinimumSize(new Dimension(556, 246));
	bp_main.setLayout(new LambdaLayout());
	bp_main.setBackground(Color.lightGray);
	bp_main.setForeground(Color.black);
	bp_main.setFont(new Font("Dialog", Font.PLAIN, 12));
	bp_main.setBounds(0, 0, 786, 514);
	getContentPane().add(bp_main, "Center");
	//========Button panel=====================================
	LambdaLayout bp_button_layout = new LambdaLayout();
	bp_button_layout.setRowHeight(0, 50);
	bp_button_layout.setRowHeight(1, 50);
	bp_button_layout.setRowHeight(2, 50);
	bp_button_layout.setColumnWidth(1, 116);
	bp_button_layout.addLayoutComponent(LambdaLayout.createJStrut(50,200), "0,0,1,2,0,wh,0");
	bp_button_layout.addLayoutComponent(LambdaLayout.createJStrut(50,200), "2,0,1,2,0,wh,0");
	bp_button_layout.addLayoutComponent(LambdaLayout.createJStrut(80,100), "0,3,3,1,0,wh,0");
	bp_button.setLayout(bp_button_layout);
	bp_button.setBackground(Color.lightGray);
	bp_button.setForeground(Color.black);
	bp_button.setFont(list_fnt);
	bp_button.setBounds(8, 42, 116, 186);

	//cancel
	btn_cancel.setText("Cancel");
	btn_cancel.setBackground(button_clr);
	btn_cancel.setForeground(Color.black);
	btn_cancel.setFont(button_fnt);
	btn_cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));

	bp_button.add(btn_cancel, "1,0,1,1,0,w,10");

	//View Plot
	btn_plot.setText("View Plot");
	btn_plot.setActionCommand("View Plot");
	btn_plot.setLabel("View Plot");
	btn_plot.setBackground(button_clr);
	btn_plot.setForeground(Color.black);
	btn_plot.setFont(button_fnt);
	bp_button.add(btn_plot, "1,1,1,1,0,w,10");

	//Help
	btn_Help.setText("Help");
	btn_Help.setBackground(button_clr);
	btn_Help.setFont(button_fnt);
	btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
	bp_button.add(btn_Help, "1,2,1,1,0,w,10");

	bp_button.validate();
	bp_main.add(bp_button, "0,0,1,1,0,wh,2");

	//========FilmStack List Panel and Display=====================
	bp_filmstack.setPreferredSize(new Dimension(216, 198));
	bp_filmstack.setMinimumSize(new Dimension(216, 198));
	LambdaLayout bp_filmstack_layout = new LambdaLayout();
	bp_filmstack_layout.setRowHeight(0, 30);
	bp_filmstack.setLayout(bp_filmstack_layout);
	bp_filmstack.setBackground(Color.lightGray);
	bp_filmstack.setForeground(Color.black);
	bp_filmstack.setFont(list_fnt);
	bp_filmstack.setBounds(396, 228, 288, 246);
	bp_main.add(bp_filmstack, "2,1,1,1,0,wh,2");

	sp_flm.setOpaque(true);
	sp_flm.setMinimumSize(new Dimension(18, 20));
	sp_flm.getViewport().setLayout(new BorderLayout(0, 0));
	sp_flm.getViewport().setBackground(new Color(204, 204, 204));
	sp_flm.getViewport().setFont(list_fnt);
	sp_flm.setBounds(52, 36, 180, 180);
	sp_flm.getViewport().setView(lst_flm);
	bp_filmstack.add(sp_flm, "0,1,1,1,0,wh,20");

	lst_flm.setBackground(Color.white);
	lst_flm.setForeground(Color.black);
	lst_flm.setFont(list_fnt);
	lst_flm.setBounds(0, 0, 180, 180);

	lbl_film.setText("Calculated FilmStack");
	lbl_film.setHorizontalAlignment(SwingConstants.CENTER);
	lbl_film.setForeground(Color.black);
	lbl_film.setFont(title_fnt);
	lbl_film.setBounds(40, 6, 216, 24);
	bp_filmstack.add(lbl_film, "0,0,1,1,0,,5");

	//========List of Results Panel and Display=====================
	bp_list.setPreferredSize(new Dimension(264, 186));
	bp_list.setMinimumSize(new Dimension(264, 186));
	LambdaLayout bp_list_layout = new LambdaLayout();
	bp_list_layout.setRowHeight(0, 30);
	bp_list.setLayout(bp_list_layout);
	bp_list.setBackground(Color.lightGray);
	bp_list.setFont(list_fnt);
	bp_list.setBounds(124, 42, 268, 186);
	bp_main.add(bp_list, "1,0,1,1,0,wh,2");

	spane_results.setOpaque(true);
	spane_results.setMinimumSize(new Dimension(18, 20));
	spane_results.getViewport().setLayout(new BorderLayout(0, 0));
	spane_results.getViewport().setBackground(new Color(204, 204, 204));
	spane_results.getViewport().setForeground(Color.black);
	spane_results.getViewport().setFont(list_fnt);
	spane_results.setBounds(64, 42, 156, 126);
	spane_results.getViewport().setView(lst_results);
	bp_list.add(spane_results, "0,1,1,1,0,wh,20");

	lst_results.setBackground(Color.white);
	lst_results.setForeground(Color.black);
	lst_results.setFont(list_fnt);

	lbl_results.setMaximumSize(new Dimension(133, 15));
	lbl_results.setText("Results Of Optimization");
	lbl_results.setPreferredSize(new Dimension(133, 15));
	lbl_results.setHorizontalAlignment(SwingConstants.CENTER);
	lbl_results.setMinimumSize(new Dimension(133, 15));
	lbl_results.setBackground(new Color(204, 204, 204));
	lbl_results.setForeground(Color.black);
	lbl_results.setFont(title_fnt);

	lbl_results.setBounds(64, 6, 156, 30);
	bp_list.add(lbl_results, "0,0,1,1,0,,5");

	//========Chi Squared Box=====================
	bp_recordInfo.setPreferredSize(new Dimension(288, 186));
	bp_recordInfo.setMinimumSize(new Dimension(288, 186));
	// Null layout: tf_chiSq, lbl_chiSq and btn_corrMtx are placed only by their setBounds
	// rectangles, so moving them means editing those numbers.
	bp_recordInfo.setLayout(null);
	bp_recordInfo.setBackground(Color.lightGray);
	bp_recordInfo.setFont(list_fnt);
	bp_recordInfo.setBounds(392, 42, 292, 186);
	// Added before it is styled; the setters below still apply because they act on the same
	// instance.
	bp_recordInfo.add(tf_chiSq);
	bp_main.add(bp_recordInfo, "2,0,1,1,0,wh,2");

	tf_chiSq.setBackground(Color.white);
	tf_chiSq.setForeground(Color.black);
	tf_chiSq.setFont(new Font("Dialog", Font.PLAIN, 12));
	tf_chiSq.setBounds(108, 24, 60, 30);

	lbl_chiSq.setMaximumSize(new Dimension(33, 15));
	lbl_chiSq.setText("ChiSq");
	lbl_chiSq.setPreferredSize(new Dimension(33, 15));
	lbl_chiSq.setHorizontalAlignment(SwingConstants.CENTER);
	lbl_chiSq.setMinimumSize(new Dimension(33, 15));
	lbl_chiSq.setBackground(new Color(204, 204, 204));
	lbl_chiSq.setForeground(Color.black);
	lbl_chiSq.setFont(title_fnt);
	lbl_chiSq.setBounds(20, 24, 64, 30);
	bp_recordInfo.add(lbl_chiSq);

	//Correlation
	btn_corrMtx.setText("View Correlation");
	btn_corrMtx.setActionCommand("View Correlation");
	btn_corrMtx.setPreferredSize(new Dimension(129, 25));
	btn_corrMtx.setLabel("View Correlation");
	btn_corrMtx.setBackground(button_clr);
	btn_corrMtx.setForeground(Color.black);
	btn_corrMtx.setFont(button_fnt);
	btn_corrMtx.setIcon(Handler.instance().getImage("OpenFile_.gif"));
	btn_corrMtx.setBounds(32, 120, 228, 40);
	bp_recordInfo.add(btn_corrMtx);

	//========Confidence Interval Panel and Display=====================
	bp_Table.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
	LambdaLayout bp_Table_layout = new LambdaLayout();
	bp_Table_layout.setRowHeight(0, 30);
	bp_Table.setLayout(bp_Table_layout);
	bp_main.add(bp_Table, "0,1,2,1,0,wh,2");
	bp_Table.setBackground(Color.lightGray);
	bp_Table.setBounds(8, 228, 388, 255);
	bp_Table.setFont(list_fnt);

	ResultsTable.setForegroundSeries("(all all black)");
	String[] s = new String[3];
	s[0] = "Parameter";
	s[1] = "Value";
	s[2] = "ConfInterval(+-)";

	ResultsTable.setColumnLabelsList(s);
	ResultsTable.setEditable(-997, -997, true);
	ResultsTable.setBackgroundSeries("(all label lightblue)(label all lightblue)");
	// Three columns to match the three labels above; fillParameterTable writes rows of exactly
	// three strings.
	ResultsTable.setNumColumns(3);
	ResultsTable.setNumRows(10);
	for(int k=0; k <= 11; k++) {
	    ResultsTable.setRowLabel(k, String.valueOf(String.valueOf(k+1)));
	}
	ResultsTable.setLayout(null);
	ResultsTable.setBorderTypeSeries("(all all border_out)");
	ResultsTable.setFrameBorderType(5);
	ResultsTable.setFrameShadowThickness(1);
	ResultsTable.setCharWidthSeries("(all 2)(0 8)(1 7)(2 10)");
	ResultsTable.setColumnLabelOffset(1);
	ResultsTable.setAlignmentSeries("(all all middlecenter)");
	ResultsTable.setColumnLabelSort(true);
ResultsTable.setFontSeries("(all label SansSerif-BOLD-12)(label all SansSerif-BOLD-12)");
	ResultsTable.setVertSBOffset(0);
	ResultsTable.setSelectedForeground(new Color(0xff00ff));
	ResultsTable.setPixelHeight(-998, 20);
	ResultsTable.setEditable(-997, -997, false);
	ResultsTable.setBounds(4, 50, 372, 174);
	bp_Table.add(ResultsTable, "0,1,1,1,0,wh,20");

	lbl_paramTable.setText("Calculated Parameters");
	lbl_paramTable.setHorizontalAlignment(SwingConstants.CENTER);
	lbl_paramTable.setForeground(Color.black);
	lbl_paramTable.setFont(title_fnt);
	lbl_paramTable.setBounds(4, 2, 356, 40);
	bp_Table.add(lbl_paramTable, "0,0,1,1,0,,5");

	//========Border Management================================
	bp_filmstack.setBorder(BorderFactory.createLineBorder(Color.black));
	bp_button.setBorder(BorderFactory.createLineBorder(Color.black));
	bp_list.setBorder(BorderFactory.createLineBorder(Color.black));
	bp_recordInfo.setBorder(BorderFactory.createLineBorder(Color.black));
	bp_main.setBorder(BorderFactory.createLineBorder(Color.black));

	enableHelpButton();

	// One SymAction instance serves both Cancel and View Plot and tells them apart by event
	// source.
	SymAction lSymAction = new SymAction();
	btn_cancel.addActionListener(lSymAction);
	SymListSelection lSym = new SymListSelection();
	// Selecting a results entry is the only path that sets m_crs.
	lst_results.addListSelectionListener(lSym);
	btn_plot.addActionListener(lSymAction);
	ResultsTable.addScrollListener(new ScrollAction());
    }

    /**
     * Parentless form used by main and by the title constructor; the cast makes null pick the
     * Frame constructor over the String one.
     */
    public CachedOptimizationDialog() {
	this((Frame)null);
    }

    /**
     * this() runs first, so the title set in the main constructor is replaced here.
     */
    public CachedOptimizationDialog(String title) {
	this();
	setTitle(title);
    }

    public void setVisible(boolean b) {
	// Showing packs first, which creates the native peer and so runs addNotify. It then forces the
	// size to 820 by 514 and centres the dialog. Hiding skips all of this.
	if(b) {
	    pack();
	    int width = 820;
	    int height = 514;
	    setSize(width, height);
	    UtilsLeo.centerDialog(this);
	}
	super.setVisible(b);
    }

    /**
     * Standalone launch with no parent; the results list stays empty because listRecords is not
     * called.
     */
    static public void main(String args[]) {
	(new CachedOptimizationDialog()).setVisible(true);
    }

    public void addNotify() {
	// Size is read before the peer exists, while the insets are still unknown.
	Dimension size = getSize();
	super.addNotify();
	// Ensures the insets are added only once, even if the peer is created again, for example after
	// dispose and a new show.
	if(frameSizeAdjusted)
	    return;
	frameSizeAdjusted = true;
	Insets insets = getInsets();
	// Grows the window by its decorations so the content keeps the earlier size. For example, 820
	// by 514 with insets of 4 left, 4 right, 30 top and 4 bottom becomes 828 by 548. On a show,
	// setVisible sets 820 by 514 after pack, which overrides this.
	setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
    }

    boolean frameSizeAdjusted = false;
    JPanel bp_main = new JPanel();
    JPanel bp_filmstack = new JPanel();
    JScrollPane sp_flm = new JScrollPane();
    JList lst_flm = new JList();
    JLabel lbl_film = new JLabel();
    JPanel bp_list = new JPanel();
    JList lst_results = new JList();
    JScrollPane spane_results = new JScrollPane();
    JLabel lbl_results = new JLabel();
    JPanel bp_recordInfo = new JPanel();
    JTextField tf_chiSq = new JTextField();
    JLabel lbl_chiSq = new JLabel();
    JButton btn_plot = new JButton();
    JButton btn_corrMtx = new JButton();
    JPanel bp_Table = new JPanel();
    /**
     * Table with one row per calculated parameter; its cells are replaced by fillParameterTable.
     */
    JCTableComponent ResultsTable = new JCTableComponent();
    JLabel lbl_paramTable = new JLabel();
    JPanel bp_button = new JPanel();
    JButton btn_cancel = new JButton();
    JButton btn_Help = new JButton();

    class SymAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent event) {
	    Object object = event.getSource();
	    // Compares by identity with the two registered buttons; an event from any other source is
	    // ignored.
	    if (object == btn_cancel)
		setVisible(false);
	    else if(object == btn_plot)
		showPlot(event);
	}
    }

    void showPlot(java.awt.event.ActionEvent event) {
	// Does nothing until a record is selected. The Plot runs on a new thread named plot, so the
	// handler returns at once and each click starts another such thread.
	if(m_crs != null) {
	    Plot plot = new Plot(m_crs.getModelData(), m_crs.getMeasdata());
	    Thread t = new Thread(plot, "plot");
	    t.start();
	}
    }

    class SymListSelection implements ListSelectionListener {
	public void valueChanged(ListSelectionEvent event) {
	    // Runs for every selection event, including those fired while the selection is still
	    // adjusting, so one click may load the same record more than once.
	    if(event.getSource() == lst_results)
		loadSelectedResult(event);
	}
    }

    void loadSelectedResult(ListSelectionEvent event) {
	String selectedResult = (String)lst_results.getSelectedValue();
	// Null when the selection has been cleared, for example by listRecords replacing the list
	// data.
	if(selectedResult == null)
	    return;
	// The selected text is the lookup key. m_crs and m_flm must be set before the calls below
	// because all of them read these fields.
	m_crs = (Cache.ResultsSet)m_cache.getRecord(Cache.CALCULATION, selectedResult);
	m_flm = m_crs.getFilmstack();
	fillFilmStackList();
	tf_chiSq.setText(UtilsLeo.trimDoubleToString(m_crs.getChi(), 2));
	fillParameterTable();
    }

    private void fillParameterTable() {
	// Keeps only the parameters flagged isCalculate, in enumeration order, so row i holds the i-th
	// calculated parameter.
	Vector paramVector = new Vector(10);
	Enumeration params = m_flm.parameters();
	while(params.hasMoreElements()) {
	    Parameter p = (Parameter)params.nextElement();
	    if(p.isCalculate())
		paramVector.addElement(p);
	}
	int paramCnt = paramVector.size();
	String[][] dataTable = new String[paramCnt][3];
	// confInts is indexed by the same position, so getConfInt must list intervals in the order of
	// the calculated parameters and hold at least paramCnt entries. Example: for parameters A, B
	// and C with only A and C calculated, the table gets two rows, A with confInts[0] and C with
	// confInts[1].
	double[] confInts = m_crs.getConfInt();
	for(int i=0; i<paramCnt; i++) {
	    Parameter p = (Parameter)paramVector.elementAt(i);
	    dataTable[i][0] = p.getName();
	    dataTable[i][1] = UtilsLeo.trimDoubleToString(p.getValue(), 3);
	    dataTable[i][2] = UtilsLeo.trimDoubleToString(confInts[i], 4);
	}
	// Each row becomes a JCVector of its three strings inside an outer JCVector, and setCells
	// replaces the table's cells with the result.
	JCVector datav = new JCVector(dataTable.length);
	for(int i=0; i<dataTable.length; i++) {
	    datav.setElementAt(i, new JCVector(dataTable[i]));
	}
	ResultsTable.setCells(datav);
    }

    private void fillFilmStackList() {
	int layers = m_flm.getNumLayers();
	// One slot per layer plus a final slot for the substrate.
	String[] flmStack = new String[layers+1];
	flmStack[layers] = "Substrate: " + m_flm.getSubstrate().getName();
	if(layers != 0) {
	    Layer temp;
	    for(int i=0; i<layers; i++) {
		temp = m_flm.getLayer(i);
		// Layer i lands at index layers-1-i, so the list runs in reverse. With 3 layers, layer 2
		// is at index 0, layer 0 is at index 2 just above the substrate, and the substrate is at
		// index 3. With zero layers only the substrate line is shown.
		flmStack[(layers - (i + 1))]= temp.getMaterial().getName() + "( " + UtilsLeo.trimDoubleToString(temp.getThickness(), 1)+" )";
	    }
	}
	lst_flm.setListData(flmStack);
    }

    class ScrollAction implements JCScrollListener {
	public void scrollBegin(JCScrollEvent event) {
	}

	/**
	 * Repaints the table each time a scroll ends.
	 */
	public void scrollEnd(JCScrollEvent event) {
	    ResultsTable.repaint();
	}
    }
}
