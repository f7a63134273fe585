/*
 * Shows a modal dialog with up to two charts, each in its own internal frame on a desktop pane,
 * beside a column of Print, Return, Save and Help buttons. setPlot takes the two chart data
 * sources, and updateCharts binds each non-null one to data view 0 of its chart and styles its
 * legend and axes. The sources are then kept in m_source1 and m_source2, which the menu handlers,
 * the pick listener and the unit toggle read or change before calling updateCharts again. Picking
 * a point on a maximized chart shows its X and Y values in a tooltip window. Print and Save act on
 * the selected internal frame, checking frame 1 first, and printing scales the frame to the page
 * width.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.RepaintManager;

import jclass.chart.AppearanceWrapper;
import jclass.chart.AxisAnnoWrapper;
import jclass.chart.AxisGridWrapper;
import jclass.chart.AxisTimeLabelWrapper;
import jclass.chart.AxisTitleWrapper;
import jclass.chart.EventTrigger;
import jclass.chart.JCAxis;
import jclass.chart.JCAxisTitle;
import jclass.chart.JCChartArea;
import jclass.chart.JCChartStyle;
import jclass.chart.JCDataIndex;
import jclass.chart.JCLegend;
import jclass.chart.JCPickEvent;
import jclass.chart.JCPickListener;
import jclass.chart.MultiChart;
import jclass.chart.MultiDataChartWrapper;
import jclass.chart.MultiDataSourceWrapper;
import jclass.chart.TitleWrapper;
import jclass.chart.TriggerWrapper;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.ImageSelection;
import lordano.utils.PlotToolTipManager;
import lordano.utils.SelectionOptionPane;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ElliChartable;
import lordano.utils.chart.ElliPlotSource;
import lordano.utils.chart.ErrorPlotSource;
import lordano.utils.chart.MatChartable;
import lordano.utils.chart.SimulPlotSource;
import lordano.utils.config.TFPropMgr;
import lordano.utils.layout.LambdaLayout;

/**
 * Implements ClipboardOwner only to log when clipboard ownership is lost. The dialog is modal, so
 * a caller's setVisible(true) does not return until the dialog is disposed.
 */
public class PlotDialog extends JDialog implements ClipboardOwner {

	/**
	 * Values are read once, when the dialog is built. button_clr colours both legends, title_fnt
	 * sets the axis fonts, and button_fnt sets the y-axis titles.
	 */
	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private String icons_dir = Constants.icons_directory;
	private Font title_fnt = Constants.title_font;
	private Font list_fnt = Constants.list_font;
	private LambdaLayout ll_main = null;
	private JDesktopPane desktop;
	/**
	 * Both tooltip managers are created in the PickView constructor, so they stay null until the
	 * constructor reaches that point; MouseAction checks them for null.
	 */
	private PlotToolTipManager manager1;
	private PlotToolTipManager manager2;
	private Clipboard clipboard;
	private ImageSelection contents;
	/**
	 * The chart sources are null until setPlot stores them at its end. The menu handlers and the
	 * pick listener dereference them without a null check.
	 */
	private ElliChartable m_source1 = null;
	private ElliChartable m_source2 = null;

	/**
	 * Set on the first addNotify so that the inset correction is applied only once.
	 */
	boolean frameSizeAdjusted = false;
	JButton btn_print;
	JButton btn_cancel;
	JButton btn_save;
	JButton btn_Help;
	/**
	 * Frame 1 holds multiChart1 and sits at the top of the desktop; frame 2 holds multiChart2 and
	 * sits below it.
	 */
	PrintableInternalFrame framePlot1 = new PrintableInternalFrame();
	MultiChart multiChart1 = new MultiChart();
	PrintableInternalFrame framePlot2 = new PrintableInternalFrame();
	MultiChart multiChart2 = new MultiChart();
	JPanel bp_buttons = new JPanel();
	JPanel p_leftSide = new JPanel();
	ImageIcon imageIcon1 = new ImageIcon(icons_dir + "chart27.gif", "Plot 1");
	ImageIcon imageIcon2 = new ImageIcon(icons_dir + "chart27.gif", "Plot2");

	/**
	 * Menu bar of frame 1: Actions (Limit Range, plus the Relative item when the first source is
	 * an ErrorPlotSource), Series and Line Symbols.
	 */
	JMenuBar menuBar = new JMenuBar();
	JMenuItem limitItem = new JMenuItem("Limit Range");
	JMenu menu1 = new JMenu("Actions");

	/**
	 * Menu bar of frame 2 has the same menus, and its Actions menu also holds LogScale.
	 */
	JMenuBar menuBar2 = new JMenuBar();
	JMenuItem limitItem2 = new JMenuItem("Limit Range");
	JMenuItem logItem = new JMenuItem("LogScale");
	JMenu menu2 = new JMenu("Actions");

	JMenu series_menu1 = new JMenu("Series");
	JMenu series_menu2 = new JMenu("Series");
	JMenuItem hide_ser1 = new JMenuItem("Hide Series");
	JMenuItem hide_ser2 = new JMenuItem("Hide Series");

	JMenu symbols1_menu = new JMenu("Line Symbols");
	JMenuItem hide_symbol1 = new JMenuItem("Hide Symbols");
	JMenuItem restore_symbol1 = new JMenuItem("Restore Symbols");

	JMenu symbols2_menu = new JMenu("Line Symbols");
	JMenuItem hide_symbol2 = new JMenuItem("Hide Symbols");
	JMenuItem restore_symbol2 = new JMenuItem("Restore Symbols");

	/**
	 * The label names the unit type that the next click selects. It starts as "Relative", so the
	 * first click switches the error source to relative units.
	 */
	JMenuItem mi_abs = new JMenuItem("Relative");

	public PlotDialog() {
		// Passes a null owner, so the owner-icon step in the main constructor is skipped.
		this((Frame) null);
	}

	public PlotDialog(String title) {
		this();
		setTitle(title);
	}

	/**
	 * Sizes and centres the dialog each time it is shown, and does so before the super call.
	 * Because the dialog is modal, that call blocks, so it has to be positioned first.
	 */
	public void setVisible(boolean isVisible) {
		if (isVisible) {
			UtilsLeo.sizeDialog(this);
			UtilsLeo.centerDialog(this);
		}
		super.setVisible(isVisible);
	}

	/**
	 * Builds the button column, configures both charts, lays out the left panel and the desktop,
	 * and builds the menus. It then registers all listeners; the Relative item is the one
	 * exception, and setPlot adds its listener.
	 */
	public PlotDialog(Frame aFrame) {
		super(aFrame, true);
		// The icon is set on the frame only when a frame is given.
		if (aFrame != null) aFrame.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
		getContentPane().setLayout(new BorderLayout(0, 0));

		bp_buttons.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		GridBagLayout bagLayout = new GridBagLayout();
		bp_buttons.setLayout(bagLayout);
		// The same constraints object serves all four buttons. Only gridy and the insets change
		// between them, so the first button gets a top inset of 10 and the others get 5.
		GridBagConstraints gcons = new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0);

		String[] tips = new String[1];
		tips[0] = "Print selected chart";
		btn_print = Handler.instance().createButton("Print", "Print.gif", 120, 25, tips);
		// These action commands are never read. SymAction picks its action by comparing the event
		// source with each button field.
		btn_print.setActionCommand("print");
		bagLayout.setConstraints(btn_print, gcons);
		bp_buttons.add(btn_print);

		tips[0] = "Return to previous screen";
		btn_cancel = Handler.instance().createButton("Return", "Cancel_.gif", 120, 25, tips);
		btn_cancel.setActionCommand("Cancel");
		gcons.gridy = 1;
		gcons.insets = new Insets(5, 5, 5, 5);
		bagLayout.setConstraints(btn_cancel, gcons);
		bp_buttons.add(btn_cancel);

		tips[0] = "Save selected chart to File";
		btn_save = Handler.instance().createButton("Save", "SaveProject_.gif", 120, 25, tips);
		btn_save.setActionCommand("Save");
		gcons.gridy = 2;
		bagLayout.setConstraints(btn_save, gcons);
		bp_buttons.add(btn_save);

		tips[0] = "Help information";
		btn_Help = Handler.instance().createButton("Help", "QuestionDialog.gif", 120, 25, tips);
		gcons.gridy = 3;
		bagLayout.setConstraints(btn_Help, gcons);
		// No action listener is added here. setupHelp hooks this button to the help broker.
		bp_buttons.add(btn_Help);

		framePlot1.setIconifiable(false);
		framePlot1.setMaximizable(true);
		framePlot1.setTitle("Plot1");
		framePlot1.setResizable(true);
		framePlot1.setOpaque(true);
		framePlot1.setClosable(false);
		framePlot1.getContentPane().setLayout(new BorderLayout());
		framePlot1.getContentPane().add(multiChart1);
		// Each wrapper sets one group of chart properties from a string that gives one value per
		// axis (x1, y1, x2, y2).
		this.multiChart1.setChartAreaAppearance(new AppearanceWrapper("lightGray", "black", true, "Frame_In", 0, false));
		this.multiChart1.setAxisGrid(new AxisGridWrapper("(x1 false)(y1 false)(x2 false)(y2 false)", "",
				"(x1 Solid)(y1 Solid)(x2 Solid)(y2 Solid)", "(x1 1)(y1 1)(x2 1)(y2 1)",
				"(x1 black)(y1 black)(x2 black)(y2 black)"));
		this.multiChart1.setAxisTitle(new AxisTitleWrapper("(x1 )(y1 )(x2 )(y2 )", "(x1 0)(y1 0)(x2 0)(y2 0)",
				"(y1 East)", "(x1 Dialog-PLAIN-12)(y1 helvetica-PLAIN-12)(x2 helvetica-PLAIN-12)(y2 helvetica-PLAIN-12)"));
		this.multiChart1.setFooterAppearance(new AppearanceWrapper("204-204-204", "black", true, "Frame_In", 0, false));
		this.multiChart1.setPlotAreaAppearance(new AppearanceWrapper("white", "black", true, "Frame_In", 0, true));
		this.multiChart1.setFooterText(new TitleWrapper("Dialog-PLAIN-12", "", "Center"));
		this.multiChart1.setChartAppearance(new AppearanceWrapper("lightGray", "black", false, "Frame_In", 0, false));
		this.multiChart1.setAxisTimeLabels(new AxisTimeLabelWrapper(
				"(x1 Fri Sep 01 20:48:14 EDT 2000)(y1 Fri Sep 01 20:48:14 EDT 2000)(x2 Fri Sep 01 20:48:14 EDT 2000)"
						+ "(y2 Fri Sep 01 20:48:14 EDT 2000)", "",
				"(x1 Seconds)(y1 Seconds)(x2 Seconds)(y2 Seconds)"));
		// Both data views are drawn as plots on the x1 and y1 axes.
		this.multiChart1.setDataChart(new MultiDataChartWrapper("(data1 PLOT)(data2 PLOT)", "(data1 x1)(data2 x1)",
				"(data1 y1)(data2 y1)"));
		this.multiChart1
				.setLegendAppearance(new AppearanceWrapper("204-204-204", "black", false, "Frame_In", 0, false));
		this.multiChart1
				.setHeaderAppearance(new AppearanceWrapper("204-204-204", "black", false, "Frame_In", 0, false));
		this.multiChart1.setTriggerList(new TriggerWrapper("Customize", "Customize", "None", "None", "None", false));
		this.multiChart1.setAxisAnnotations(new AxisAnnoWrapper(
				"(x1 Value)(y1 Value)(x2 Value)(y2 Value)",
				"(x1 None)(y1 None)(x2 None)(y2 None)", 
				"(x1 Dialog-PLAIN-12)(y1 helvetica-PLAIN-12)(x2 helvetica-PLAIN-12)(y2 helvetica-PLAIN-12)", 
				"(x1 3)(y1 3)(x2 3)(y2 3)"));
		this.multiChart1.setHeaderText(new TitleWrapper("Dialog-PLAIN-12", "", "Center"));
		// The inline array is what the chart shows until updateCharts sets a real source on data
		// view 0.
		this.multiChart1.setDataSource(new MultiDataSourceWrapper(
				"(ARRAY 'Sample JCChart' 4 5 \n"
						+ "'Point Label0' 'Point Label1' 'Point Label2' 'Point Label3' 'Point Label4' \n"
						+ "'X Series' 0.0 1.0 2.0 3.0 4.0 \n'Series1' 20.0 22.0 19.0 24.0 25.0 )"));

		framePlot2.setIconifiable(false);
		framePlot2.setMaximizable(true);
		framePlot2.setTitle("Plot2");
		framePlot2.setResizable(true);
		framePlot2.setOpaque(true);
		framePlot2.setClosable(false);
		framePlot2.getContentPane().setLayout(new BorderLayout());
		// Chart 2 uses the same set-up as chart 1, except for the chart-area frame style, the y1
		// title font and a white header background.
		this.multiChart2.setChartAreaAppearance(new AppearanceWrapper("lightGray", "black", true, "Frame_Out", 0, false));
		this.multiChart2.setAxisGrid(new AxisGridWrapper("(x1 false)(y1 false)(x2 false)(y2 false)", "",
				"(x1 Solid)(y1 Solid)(x2 Solid)(y2 Solid)", "(x1 1)(y1 1)(x2 1)(y2 1)",
				"(x1 black)(y1 black)(x2 black)(y2 black)"));
		this.multiChart2.setAxisTitle(new AxisTitleWrapper("(x1 )(y1 )(x2 )(y2 )", "(x1 0)(y1 0)(x2 0)(y2 0)", "",
				"(x1 Dialog-PLAIN-12)(y1 Dialog-PLAIN-12)(x2 Dialog-PLAIN-12)(y2 Dialog-PLAIN-12)"));
		this.multiChart2.setFooterAppearance(new AppearanceWrapper("lightGray", "black", true, "Frame_In", 0, false));
		this.multiChart2.setPlotAreaAppearance(new AppearanceWrapper("white", "black", true, "Frame_In", 0, true));
		this.multiChart2.setFooterText(new TitleWrapper("Dialog-PLAIN-12", "", "Center"));
		this.multiChart2.setChartAppearance(new AppearanceWrapper("lightGray", "black", false, "Frame_In", 0, false));
		this.multiChart2.setAxisTimeLabels(new AxisTimeLabelWrapper(
				"(x1 Mon Sep 04 21:11:00 EDT 2000)(y1 Mon Sep 04 21:11:00 EDT 2000)(x2 Mon Sep 04 21:11:00 EDT 2000)"
						+ "(y2 Mon Sep 04 21:11:00 EDT 2000)", "",
				"(x1 Seconds)(y1 Seconds)(x2 Seconds)(y2 Seconds)"));
		this.multiChart2.setDataChart(new MultiDataChartWrapper("(data1 PLOT)(data2 PLOT)", "(data1 x1)(data2 x1)",
				"(data1 y1)(data2 y1)"));
		this.multiChart2
				.setLegendAppearance(new AppearanceWrapper("204-204-204", "black", false, "Frame_In", 0, false));
		this.multiChart2.setHeaderAppearance(new AppearanceWrapper("white", "black", false, "Frame_In", 0, false));
		this.multiChart2.setAxisAnnotations(new AxisAnnoWrapper(
				"(x1 Value)(y1 Value)(x2 Value)(y2 Value)",
				"(x1 None)(y1 None)(x2 None)(y2 None)",
				"(x1 Dialog-PLAIN-12)(y1 Dialog-PLAIN-12)(x2 Dialog-PLAIN-12)(y2 Dialog-PLAIN-12)", 
				"(x1 3)(y1 3)(x2 3)(y2 3)"));
		this.multiChart2.setHeaderText(new TitleWrapper("Dialog-PLAIN-12", "", "Center"));
		this.multiChart2.setDataSource(new MultiDataSourceWrapper(
				"(ARRAY 'Sample JCChart' 4 5 \n"
						+ "'Point Label0' 'Point Label1' 'Point Label2' 'Point Label3' 'Point Label4' \n"
						+ "'X Series' 0.0 1.0 2.0 3.0 4.0 \n'Series1' 20.0 22.0 19.0 24.0 25.0)"));
		// Chart 2 is added to its frame only after it is configured; chart 1 was added before.
		framePlot2.getContentPane().add(this.multiChart2);
		framePlot1.setVisible(true);
		framePlot2.setVisible(true);

		// The left side holds the button panel in row 0, which is 200 high, with a 100 by 100
		// strut below it.
		LambdaLayout leftLayout = new LambdaLayout();
		leftLayout.setRowHeight(0, 200);
		p_leftSide.setLayout(leftLayout);
		p_leftSide.add(bp_buttons, "0,0,1,1,0,wh,5");
		p_leftSide.add(LambdaLayout.createStrut(100, 100), "0,1,1,1,0,wh,0");
		p_leftSide.setBackground(Color.lightGray);
		desktop = new JDesktopPane();
		JPanel panel = new JPanel();
		panel.setBackground(Color.lightGray);
		ll_main = new LambdaLayout();
		// Column 0, 140 wide, holds the left side; the desktop is added after it and gets the
		// remaining space.
		ll_main.setColumnWidth(0, 140);
		panel.setLayout(ll_main);
		desktop.setBackground(Color.lightGray);
		desktop.setPreferredSize(new Dimension(500, 600));
		desktop.setMinimumSize(new Dimension(500, 500));
		// The frames stack with no gap: plot 1 at y 0 and plot 2 at y 300, each 800 by 300. That
		// is wider than the desktop's preferred width of 500.
		framePlot1.setSize(800, 300);
		framePlot2.setSize(800, 300);
		framePlot1.setLocation(0, 0);
		framePlot2.setLocation(0, 300);
		desktop.add(framePlot1);
		desktop.add(framePlot2);
		// While a frame is being dragged, only its outline is drawn.
		desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		panel.add(p_leftSide, "0,0,1,1,0,wh,2");
		panel.add(desktop, "1,0,2,2,0,wh,5");
		setContentPane(panel);

		this.setTitle("Plot");
		setupHelp();

		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		menu1.add(limitItem);
		menuBar.add(menu1);
		framePlot1.setMenuBar(menuBar);

		menu2.add(limitItem2);
		menu2.add(logItem);
		menuBar2.add(menu2);
		framePlot2.setMenuBar(menuBar2);

		series_menu1.add(hide_ser1);
		series_menu2.add(hide_ser2);
		menuBar.add(series_menu1);
		menuBar2.add(series_menu2);

		symbols2_menu.add(hide_symbol2);
		symbols2_menu.add(restore_symbol2);
		menuBar2.add(symbols2_menu);
		symbols1_menu.add(hide_symbol1);
		symbols1_menu.add(restore_symbol1);
		menuBar.add(symbols1_menu);

		// event handler registration
		SymAction buttonHandler = new SymAction();
		btn_cancel.addActionListener(buttonHandler);
		btn_print.addActionListener(buttonHandler);
		btn_save.addActionListener(buttonHandler);

		ItemLis itemHandler = new ItemLis();
		framePlot2.setFrameIcon(imageIcon2);
		framePlot1.setFrameIcon(imageIcon1);
		limitItem.addActionListener(itemHandler);
		limitItem2.addActionListener(itemHandler);
		logItem.addActionListener(itemHandler);
		hide_ser1.addActionListener(itemHandler);
		hide_ser2.addActionListener(itemHandler);
		hide_symbol1.addActionListener(itemHandler);
		hide_symbol2.addActionListener(itemHandler);
		restore_symbol1.addActionListener(itemHandler);
		restore_symbol2.addActionListener(itemHandler);

		// Trigger 0 on each chart is set to the same EventTrigger before the shared pick listener
		// is attached.
		this.multiChart1.setTrigger(0, new EventTrigger(0, 4));
		this.multiChart2.setTrigger(0, new EventTrigger(0, 4));
		// One PickView serves both charts. Its constructor creates manager1 and manager2, so the
		// tooltip managers exist from this point on.
		PickView pv = new PickView();
		this.multiChart1.addPickListener(pv);
		this.multiChart2.addPickListener(pv);
		MouseAction ma = new MouseAction();
		this.multiChart1.addMouseListener(ma);
		this.multiChart2.addMouseListener(ma);
	}

	/**
	 * Any exception from the help system is printed and swallowed. The dialog still opens, but the
	 * Help button then does nothing.
	 */
	private void setupHelp() {
	        try {
	                TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "PlotDialog_help", null);
	        }
	        catch (Exception e) {
	                e.printStackTrace();
	        }
	}

	public void lostOwnership(Clipboard clipboard, Transferable transferable) {
		System.out.println("Lost ownership");
	}

	/**
	 * A null argument means that chart is not shown. If elli2 is null, frame 2 is removed and
	 * frame 1 is maximized and selected. If only elli1 is null, the same happens the other way
	 * round. If both are given, both frames are selected, frame 2 last. If both are null, no chart
	 * is updated and no frame is removed.
	 */
	public void setPlot(ElliChartable elli1, ElliChartable elli2) {
		boolean elli1_null = false;
		boolean elli2_null = false;
		if (elli1 == null) elli1_null = true;
		if (elli2 == null) elli2_null = true;
		
		// Only an error source gets the Relative item. A listener is added only when the item has
		// none, so later calls do not stack listeners; the log-scale toggle is one such later
		// call.
		if (elli1 instanceof ErrorPlotSource) {
			menu1.add(mi_abs);
			if (mi_abs.getActionListeners().length == 0) mi_abs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					toggleUnitType(e);
				}
			});
	   }		
	   // updateCharts works from the arguments, so it can run before the fields are assigned.
	   this.updateCharts(elli1, elli2);
	   if (elli2_null) {
	   	desktop.remove(framePlot2);
	   	// If a veto blocks maximizing or selecting, it is ignored and the frame keeps its current
	   	// state.
	   	try {
	   		framePlot1.setMaximum(true);
	   		framePlot1.setSelected(true);
	   	}
	   	catch (java.beans.PropertyVetoException e) {
	   		
	   	}
	   }
	   else if (elli1_null) {
	   	desktop.remove(framePlot1);
	   	try {
	   		framePlot2.setMaximum(true);
	   		framePlot2.setSelected(true);
	   	}
	   	catch (java.beans.PropertyVetoException e) {
	   		
	   	}
	   }
	   else if (!elli1_null && !elli2_null) {
	   	try {
	   		framePlot1.setSelected(true);
				framePlot2.setSelected(true);
	   	}
			catch (java.beans.PropertyVetoException e) {
				
			}
	   }
	   // Stored last, so the menu handlers and the pick listener see these sources from now on.
	   this.m_source1 = elli1;
	   this.m_source2 = elli2;
	}	

   public static void main(String args[]) {
		(new PlotDialog()).setVisible(true);
	}

	/**
	 * The size is read before super.addNotify creates the native peer, because the insets are only
	 * known once the peer exists. The window is then grown by the insets so the content keeps the
	 * recorded size. For example, 400 by 300 with a top inset of 30 and other insets of 5 becomes
	 * 410 by 340.
	 */
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize();
		super.addNotify();
		if (frameSizeAdjusted) {
			return;
		}
		frameSizeAdjusted = true;
		// Adjust size of frame according to the insets
		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
	}

	/**
	 * A null source leaves its chart untouched, so that chart keeps whatever it showed before. For
	 * each non-null source, the chart shows the source's data, axis titles and name, with a fresh
	 * title object on each axis.
	 */
	private void updateCharts(ElliChartable elli1, ElliChartable elli2) {
		boolean elli1_null = false;
		boolean elli2_null = false;
		if (elli1 == null) elli1_null = true;
		if (elli2 == null) elli2_null = true;
		if (elli1_null != true) {
			this.multiChart1.getDataView(0).setDataSource(elli1);
			JCLegend legend1 = this.multiChart1.getLegend();
			legend1.setIsShowing(true);
			legend1.setBackground(button_clr);
			legend1.setBorderType(5);
			legend1.setBorderWidth(1);
			legend1.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
			JCChartArea chartArea1 = multiChart1.getChartArea();
			chartArea1.setBorderType(5);
			chartArea1.setBorderWidth(1);
			JCAxis xaxis = chartArea1.getXAxis(0);
			xaxis.setFont(title_fnt);
			xaxis.setTitle(new JCAxisTitle(elli1.getXAxisTitle()));
			xaxis.getTitle().setFont(title_fnt);
			// A font and background are set on the existing y title, but that title is then
			// replaced. The new title carries only button_fnt.
			JCAxis yaxis = multiChart1.getChartArea().getYAxis(0);
			yaxis.setFont(title_fnt);
			yaxis.getTitle().setFont(button_fnt);
			yaxis.getTitle().setBackground(Color.white);
			JCAxisTitle title = new JCAxisTitle(elli1.getYAxisTitle());
			title.setRotation(1);
			title.setPlacement(2);
			title.setFont(button_fnt);
			yaxis.setTitle(title);
			framePlot1.setTitle(elli1.getName());
		} 
		if (elli2_null != true) {
			// LogScale stays enabled only for a MatChartable whose getOCUnit() returns 4. In every
			// other case it is disabled, and nothing in this class enables it again.
			if (elli2 instanceof MatChartable) {
				if (((MatChartable) elli2).getOCUnit() != 4) this.logItem.setEnabled(false);
			}
			else this.logItem.setEnabled(false);
			this.multiChart2.getDataView(0).setDataSource(elli2);
			JCLegend legend1 = this.multiChart2.getLegend();
			legend1.setIsShowing(true);
			legend1.setBackground(button_clr);
			legend1.setBorderType(5);
			legend1.setBorderWidth(1);
			legend1.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
			JCChartArea chartArea1 = multiChart2.getChartArea();
			chartArea1.setBorderType(5);
			chartArea1.setBorderWidth(1);
			JCAxis xaxis = chartArea1.getXAxis(0);
			xaxis.setFont(title_fnt);
			xaxis.setTitle(new JCAxisTitle(elli2.getXAxisTitle()));
			xaxis.getTitle().setFont(title_fnt);
			JCAxis yaxis = this.multiChart2.getChartArea().getYAxis(0);
			JCAxisTitle title = new JCAxisTitle(elli2.getYAxisTitle());
			title.setRotation(1);
			title.setPlacement(2);
			yaxis.setTitle(title);
			yaxis.getTitle().setFont(button_fnt);
			framePlot2.setTitle(elli2.getName());
		} 
	}

	/**
	 * Disposing ends the modal show, so the caller's setVisible call returns.
	 */
	void closeDialog(ActionEvent event) {
		this.dispose();
	}

	/**
	 * The cast is sound only while m_source1 is an ErrorPlotSource; the item is added to the menu
	 * only in that case. Example: with the label "Relative", the else branch sets Relative units
	 * and relabels the item "Absolute". The charts are then rebuilt from both sources.
	 */
	private void toggleUnitType(ActionEvent e) {
		if (mi_abs.getText().equals("Absolute")) {
			((ErrorPlotSource) m_source1).setUnitType(ErrorSpectrum.Absolute);
			mi_abs.setText("Relative");
		}
		else {
			((ErrorPlotSource) m_source1).setUnitType(ErrorSpectrum.Relative);
			mi_abs.setText("Absolute");
		}
		this.updateCharts(m_source1, m_source2);
	}

	/**
	 * Unregistered copies only get a notice. Otherwise the frame to print is frame 1 if it is
	 * selected, else frame 2 if it is selected; if neither is selected, a warning is shown and
	 * nothing prints.
	 */
	void printSelected(ActionEvent event) {
		if (!Handler.instance().isRegisted()) {
			String[] errormsg = {
					"You Have Unregisted, Evaluation Copy", 
					"Of TFCompanion. Some Function, in particular", 
					"Printing, are Disabled",
					"After Purchase of TFCompanion",
					"You will Receive a Key that Unlocks",
					"Full Functionality. If You have Any Questions",
					"Please Contact Acme Labs at info@acme.example"
			};
			Handler.instance().popMessage(errormsg, "Restricted Feature", "info");
			return;
		}
		PrintableInternalFrame frame = framePlot1;
		if (framePlot1.isSelected()) frame = framePlot1;
		else if (framePlot2.isSelected()) frame = framePlot2;
		else {
			String[] str = {
		        "No Selection is Made", 
		        "Please Select the Plot to Print"
			};
			Handler.instance().popMessage(str, "No Plot Selected", "warning");
			return;
		}
		frame.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

		PrinterJob printJob = PrinterJob.getPrinterJob();
		// The page dialog runs first, and the format it returns is used. If that dialog is
		// cancelled, PrinterJob returns the default page unchanged. Cancelling the print dialog
		// skips printing.
		printJob.setPrintable(frame, printJob.pageDialog(printJob.defaultPage()));
		if (printJob.printDialog()) {
			try {
				printJob.print();
			}
			catch (Exception ex) {
				System.out.println(ex);
				Handler.instance().popMessage(new String[] { "The Plot Could Not be Printed" }, "Printing Failed", "warning");
			}
		}
		// Restores the cursor and turns double buffering back on, because
		// PrintableInternalFrame.print turns it off.
		frame.setCursor(Cursor.getDefaultCursor());
		RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
	}

	/**
	 * Uses the same registration check and the same selection order as printing, then writes a
	 * snapshot of the chosen chart through the shared handler.
	 */
	void saveChartToFile(ActionEvent event) {
		if (!Handler.instance().isRegisted()) {
			String[] errormsg = {
					"You Have Unregisted, Evaluation Copy", 
					"Of TFCompanion. Some Function, in particular", 
					"Saving to File, are Disabled",
					"After Purchase of TFCompanion",
					"You will Receive a Key that Unlocks",
					"Full Functionality. If You have Any Questions",
					"Please Contact Acme Labs at info@acme.example"
			};
			Handler.instance().popMessage(errormsg, "Restricted Feature", "info");
			return;
		}
		MultiChart mc = multiChart1;
		if (this.framePlot1.isSelected()) mc = multiChart1;
		else if (this.framePlot2.isSelected()) mc = multiChart2;
		else {
			String[] str = {
		        "No Selection is Made", 
		        "Please Select the Chart to Save"
			};
			Handler.instance().popMessage(str, "No Plot Selected", "warning");
			return;
		}

		// The snapshot is cast to BufferedImage, so this depends on the chart returning that type.
		BufferedImage bi = (BufferedImage) mc.snapshot();
		Handler.instance().writeImageToFile(bi);
	}

	/**
	 * Routes each click by its source button. Events from any other source are ignored.
	 */
	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			if (object == btn_cancel) closeDialog(event);
			else if (object == btn_print) printSelected(event);
			else if (object == btn_save) saveChartToFile(event);
		}
	}

	/**
	 * Only a left-button release with no other modifier, on a chart, hides both tooltips. The
	 * modifier check compares for equality, so Shift plus left click does not hide them. Every
	 * release is consumed.
	 */
	class MouseAction extends MouseAdapter {
		public void mouseReleased(MouseEvent e) {
			if (e.getModifiers() == InputEvent.BUTTON1_MASK
					&& (e.getSource() instanceof MultiChart)) {
				if (manager1 != null) manager1.hideTipWindow();
				if (manager2 != null) manager2.hideTipWindow();
			}
			e.consume();
		}
	}

	class PickView implements JCPickListener {
		public PickView() {
			manager1 = new PlotToolTipManager(multiChart1);
			manager2 = new PlotToolTipManager(multiChart2);
		}

		/**
		 * Ignores picks that miss or hit anything other than a chart area. The chart is found by
		 * comparing the picked object with chart 1's area; anything else counts as chart 2.
		 */
		public void pick(JCPickEvent pevent) {
			String s = "";
			JCDataIndex didx = pevent.getPickResult();
			if (didx != null) {
				if (!(didx.getObject() instanceof JCChartArea)) return;
				int series_idx = didx.getSeriesIndex();
				int point_idx = didx.getPoint();
				int num = 1;

				if (!(multiChart1.getChartArea() == didx.getObject())) {
					num = 2;
				}
				String var = "";
				String ser = "";
				double var_val = 0;
				double ser_val = 0;
				// Values come from source 1 only when the pick was on chart 1 and frame 1 is
				// maximized. Every other case goes to the else branch, which uses frame 2's state
				// and source 2.
				if (num == 1 && framePlot1.isMaximum()) {
					var = m_source1.getVariable();
					ser = m_source1.getSeriesName(series_idx);
					// Elli and Simul sources share one X row (row 0), and series i has its Y
					// values in row i+1. Other sources store each series as an X/Y row pair, so
					// series 2 reads rows 4 and 5.
					if ((m_source1 instanceof ElliPlotSource) || (m_source1 instanceof SimulPlotSource)) {
						var_val = (Double) m_source1.getDataItem(0, point_idx);
						ser_val = (Double) m_source1.getDataItem(series_idx + 1, point_idx);
					}
					else {
						var_val = (Double) m_source1.getDataItem(2 * series_idx, point_idx);
						ser_val = (Double) m_source1.getDataItem(2 * series_idx + 1, point_idx);
					}
				}
				else {
					// If frame 2 is not maximized, a hint is shown near the screen centre instead,
					// and the method returns. On a 1920 by 1080 screen it appears at (760, 440).
					if (!framePlot2.isMaximum()) {
						Dimension rec = Toolkit.getDefaultToolkit().getScreenSize();
						Point where = new Point((int) (rec.getWidth() / 2) - 200, (int) (rec.getHeight() / 2) - 100);
						String s_image = " To use data Introspection\n Please maximize plot's frame first\n And click left mouse button at the point\n You would like to Introspect";
						if (num == 1) {
							manager1.showTipWindow(where, "<html><pre><font face=system><small>" + s_image + "</small></font></pre></html>");
						}
						else {
							manager2.showTipWindow(where, "<html><pre><font face=system><small>" + s_image + "</small></font></pre></html>");
						}
						return;
					}
					var = m_source2.getVariable();
					ser = m_source2.getSeriesName(series_idx);
					if ((m_source2 instanceof ElliPlotSource) || (m_source2 instanceof SimulPlotSource)) {
						var_val = (Double) m_source2.getDataItem(0, point_idx);
						ser_val = (Double) m_source2.getDataItem(series_idx + 1, point_idx);
					}
					else {
						var_val = (Double) m_source2.getDataItem(2 * series_idx, point_idx);
						ser_val = (Double) m_source2.getDataItem(2 * series_idx + 1, point_idx);
					}
				}

				int index;
				// Keeps only the text after the first underscore, so "a_b" becomes "b". Names
				// without an underscore are kept whole.
				if ((index = var.indexOf("_")) != -1) var = var.substring(index + 1, var.length());
				if ((index = ser.indexOf("_")) != -1) ser = ser.substring(index + 1, ser.length());

				String ser_val_str = UtilsLeo.trimWithSignDigitVal(ser, 1, ser_val);
				if (num == 1) {
					// unpick gives the point's position on the chart, and the tip is shifted 80
					// pixels left of it. The X value is formatted using that source's variable
					// unit.
					Point where = multiChart1.unpick(multiChart1.getDataView(0), point_idx, series_idx);
					where.x = where.x - 80;
					String var_val_str = UtilsLeo.trimWithSignDigitVar(var, m_source1.getVarUnit(), var_val);
					s = var + "(X) = " + var_val_str + ";\n" + ser + "(Y) = " + ser_val_str + ";";
					manager1.showTipWindow(where, "<html><pre>" + s + "</pre></html>");
				}
				else {
					Point where = multiChart2.unpick(multiChart2.getDataView(0), point_idx, series_idx);
					where.x = where.x - 80;
					String var_val_str = UtilsLeo.trimWithSignDigitVar(var, m_source2.getVarUnit(), var_val);
					s = var + "(X) = " + var_val_str + ";\n" + ser + "(Y) = " + ser_val_str + ";";
					manager2.showTipWindow(where, "<html><pre>" + s + "</pre></html>");
				}
			}
		}
	}

	/**
	 * Each menu item is matched by identity. The log toggle flips the scale on source 2, which
	 * must be a MatChartable, and then re-runs setPlot so the frames and charts refresh.
	 */
	class ItemLis implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object object = e.getSource();
			if (object == limitItem) this.limitRange(1);
			else if (object == limitItem2) this.limitRange(2);
			else if (object == logItem) {
				((MatChartable) m_source2).setLogScale(((MatChartable)m_source2).isLogScale() ? false : true);
				setPlot(m_source1, m_source2);
			}
			else if (object == hide_ser1) this.hideSeries(1);
			else if (object == hide_ser2) this.hideSeries(2);
			else if (object == hide_symbol1) this.setSymbolsVisible(1, true);
			else if (object == restore_symbol1) this.setSymbolsVisible(1, false);
			else if (object == hide_symbol2) this.setSymbolsVisible(2, true);
			else if (object == restore_symbol2) this.setSymbolsVisible(2, false);
		}

		/**
		 * When status is true, every symbol is sized to the line width of style 0; when false,
		 * every symbol is sized 6. So "Hide Symbols" with a 1-pixel line shrinks the symbols to 1.
		 * The chart must have at least one style.
		 */
		void setSymbolsVisible(int mcno, boolean status) {
			MultiChart mc = multiChart1;
			if (mcno == 1) mc = multiChart1;
			else mc = multiChart2;
			JCChartStyle styles[] = mc.getDataView(0).getChartStyle();
			int w = styles[0].getLineStyle().getWidth();
			for (int ii = 0; ii < styles.length; ii++) {
				if (status) {
					styles[ii].getSymbolStyle().setSize(w);
				}
				else {
					styles[ii].getSymbolStyle().setSize(6);
				}
			}
		}

		/**
		 * The series count follows the same row layouts as the pick listener: interpretation 0
		 * gives rows minus 1, and any other gives rows halved. So 5 rows gives 4 series or 2
		 * series. A cancelled selection returns null and changes nothing.
		 */
		void hideSeries(int flag) {
			String[] items = null;
			int k = 0;
			int count = 0;
			if (flag == 1) {
				k = m_source1.getNumRows();
				if (m_source1.getDataInterpretation() == 0) count = k - 1;
				else count = k / 2;
				items = new String[count];
				for (int ll = 0; ll < count; ll++)
					items[ll] = m_source1.getSeriesLabel(ll);
			}
			else {
				k = m_source2.getNumRows();
				if (m_source2.getDataInterpretation() == 0) count = k - 1;
				else count = k / 2;
				items = new String[count];
				for (int ll = 0; ll < count; ll++)
					items[ll] = m_source2.getSeriesLabel(ll);
			}
			Object[] selectedLabels = 
				SelectionOptionPane.showDialog
					(
						"Selecting Plot", 
						new String[] {
							"Please Select the Plots", 
							"You Would Like to Hide"
						}, 
						items
					);
			if (selectedLabels != null) {
				k = items.length;
				int len = selectedLabels.length;
				// Each removal also drops the label from items, so later indices match the series
				// that remain. Example: with [A, B, C], selecting A and C removes index 0, leaving
				// [B, C], and then removes index 1 for C. When labels repeat, each selection
				// removes only the first match.
				for (int ll3 = 0; ll3 < len; ll3++) {
					for (int ll2 = 0; ll2 < k; ll2++) {
						if (selectedLabels[ll3].equals(items[ll2])) {
							if (flag == 1) {
								m_source1.removeSeries(ll2);
							}
							else {
								m_source2.removeSeries(ll2);
							}
							String[] items2 = new String[k - 1];
							if (ll2 == 0) System.arraycopy(items, 1, items2, 0, k - 1);
							else {
								System.arraycopy(items, 0, items2, 0, ll2);
								System.arraycopy(items, ll2 + 1, items2, ll2, k - ll2 - 1);
							}
							items = items2;
							k = k - 1;
							break;
						}
					}
				}
				updateCharts(m_source1, m_source2);
			}
		}

		/**
		 * A throwaway Frame parents the limit dialog and is disposed at the end. The proposed
		 * range is the first and last value of row 0, each shown to 2 decimals.
		 */
		void limitRange(int flag) {
			int numpoints;
			double min;
			double max;
			Frame parentFrm = new Frame();
			LimitDialog ld = new LimitDialog(parentFrm, true);
			if (flag == 1) {
				numpoints = m_source1.getRow(0).size();
				min = (Double) m_source1.getDataItem(0, 0);
				max = (Double) m_source1.getDataItem(0, numpoints - 1);
				ld.setMinMax(UtilsLeo.trimDoubleToString(min, 2), UtilsLeo.trimDoubleToString(max, 2));
			}
			else {
				numpoints = m_source2.getRow(0).size();
				min = (Double) m_source2.getDataItem(0, 0);
				max = (Double) m_source2.getDataItem(0, numpoints - 1);
				ld.setMinMax(UtilsLeo.trimDoubleToString(min, 2), UtilsLeo.trimDoubleToString(max, 2));
			}
			ld.setNumPoints(numpoints);
			String var_txt = "";
			if (flag == 1) var_txt = m_source1.getVariable();
			else var_txt = m_source2.getVariable();
			ld.setVarLabel("Min. " + var_txt, "Max " + var_txt);
			// The unit labels are looked up by the variable name after its prefix; N and K share
			// the "OptCnst" entry. The label shown is the one at the source's variable unit index.
			int index = var_txt.indexOf("_");
			if (index != -1) var_txt = var_txt.substring(index + 1, var_txt.length());
			if (var_txt.equals("N") || var_txt.equals("K")) var_txt = "OptCnst";
			String[] units = null;
			if (flag == 1) units = UtilsLeo.getArrayField(var_txt, "Label");
			else units = UtilsLeo.getArrayField(var_txt, "Label");
			int varunit = 0;
			if (flag == 1) varunit = m_source1.getVarUnit();
			else varunit = m_source2.getVarUnit();
			ld.setUnits(units[varunit]);
			ld.setVisible(true);
			// After the dialog closes, an accepted range is applied to the chosen source, and the
			// charts are rebuilt.
			if (ld.isAccepted()) {
				min = ld.getMinVal();
				max = ld.getMaxValue();
				if (flag == 1) m_source1.limitVarRange(min, max);
				else m_source2.limitVarRange(min, max);
				updateCharts(m_source1, m_source2);
			}
			parentFrm.dispose();
		}
	}

	class PrintableInternalFrame extends JInternalFrame implements Printable {
		/**
		 * Prints a single page; any later page index is refused. The frame is scaled uniformly so
		 * its width fills the imageable width: an 800-pixel frame on a 468-point width gives a
		 * scale of 0.585. Its height shrinks by the same factor and is not fitted to the page.
		 * Double buffering is turned off before painting, and printSelected turns it back on.
		 */
		public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
			if (pageIndex >= 1) return Printable.NO_SUCH_PAGE;
			Graphics2D g2d = (Graphics2D) g;
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
			Dimension d = this.getSize();
			double panelWidth = d.width;
			double panelHeight = d.height;
			double pageWidth = pf.getImageableWidth();
			double scale = pageWidth / panelWidth;
			double pageHeight = pf.getImageableHeight();
			g2d.translate(pf.getImageableX(), pf.getImageableY());
			// scale the frame to the printable page width
			g2d.scale(scale, scale);
			this.paint(g2d);
			return Printable.PAGE_EXISTS;
		}
	}
}
