/*
 * Shows spectra charts in a frame, one chart per tab, and drives chart operations from its menus.
 * Every menu item carries a numeric action command string and shares one MenuAction listener,
 * which maps that string to a private method. Those methods read the selected tab's title and use
 * it as the key to fetch the chart from the CompareDataCntl singleton. They gather the user's
 * choices through option dialogs and hand the work back to CompareDataCntl. Closing, whether by
 * the window button or the Close item, goes through a single WINDOW_CLOSING path to the
 * controller.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.FilterWindow;
import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.OptionsCheckBoxSelection;
import lordano.utils.SelectionOptionPane;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ChartProperties;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.table.AbstractSpecDataModel;

public class CompareDataPlotDialog extends JFrame
{
	static private Category logger = Category.getInstance(CompareDataPlotDialog.class.getName());
	
	/**
	 * Top-level menus filled in by initMenus; the Exit menu exists only as a local variable there.
	 */
	private JMenu menu_compare;
	private JMenu menu_control;
	private JMenu menu_analyze;
	
	/**
	 * Holds one chart panel per tab. A tab's title is the name CompareDataCntl.getChart is asked
	 * for, so a title the controller does not know yields the "no chart" warning in the methods
	 * below.
	 */
	private JTabbedPane m_tabPanel;
	/**
	 * One listener is shared by every menu item, and it tells the items apart only by their action
	 * command string.
	 */
	private MenuAction m_action;
	
	/**
	 * Builds an empty tab pane in the centre of a bordered content pane and then the menus; charts
	 * arrive later through addChart.
	 */
	public CompareDataPlotDialog()
	{
		this.getContentPane().setLayout(new BorderLayout());

		m_tabPanel = new JTabbedPane();
		this.getContentPane().add(m_tabPanel, BorderLayout.CENTER);
		((JPanel)this.getContentPane()).setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		this.initMenus();
	}
	
	/**
	 * Puts chartPanel in the content pane and keeps tabPanel as the pane all tab methods work on.
	 * This constructor neither adds tabPanel to the frame nor sets a border, so where the tabs
	 * appear is up to the caller.
	 */
	public CompareDataPlotDialog(JPanel chartPanel, JTabbedPane tabPanel, boolean onlyChart)
	{
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(chartPanel);
		m_tabPanel = tabPanel;

		this.initMenus();
	}
	
	/**
	 * Builds the menus, ties each item to m_action by a command string, then sets the title and
	 * icon and packs the frame. Both constructors call it last, so the content is already in place
	 * when pack runs.
	 */
	private void initMenus()
	{
		m_action = new MenuAction();
		// Sends the window's close button to the controller; the Close item reaches the same
		// listener through requestWindowClose.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				closePlotDialog2();
			}
		});
		
		// SHELL MENU
		JMenu help = Handler.instance().createMenuElement("Exit", KeyEvent.VK_X);
		JMenuItem close = Handler.instance().createMenuItem("Close", KeyEvent.VK_X, InputEvent.SHIFT_MASK,
				"Close and exit dialog");
		// Each command string is matched in MenuAction.actionPerformed. A new item needs a
		// matching branch there, or its clicks do nothing.
		close.setActionCommand("1");
		close.addActionListener(m_action);
		help.add(close);
		
		JMenuItem helpItem = Handler.instance().createMenuItem("Help", KeyEvent.VK_H, InputEvent.SHIFT_MASK,
				"Show online help");
		help.add(helpItem);
		
		//SHELL OPERATE MENU		
		menu_control = Handler.instance().createMenuElement("Control Plot", KeyEvent.VK_C);

		JMenuItem select = Handler.instance().createMenuItem("Select Series", KeyEvent.VK_S, InputEvent.SHIFT_MASK, 
				"Hide/Show selected series");
		select.setActionCommand("2");
		select.addActionListener(m_action);
		menu_control.add(select);
		
		JMenuItem print2 = Handler.instance().createMenuItem("Print Chart", KeyEvent.VK_P, InputEvent.SHIFT_MASK,
						"Print selected chart");
		print2.setActionCommand("3");
		print2.addActionListener(m_action);
		menu_control.add(print2);

		JMenuItem save2 = Handler.instance().createMenuItem("Save Chart", KeyEvent.VK_V, InputEvent.SHIFT_MASK,
						"Save selected chart to file");
		save2.setActionCommand("4");
		save2.addActionListener(m_action);
		menu_control.add(save2);

		//COMPARE DATA MENU		
		menu_compare = Handler.instance().createMenuElement("Compare Data", KeyEvent.VK_C);
		
		JMenuItem sub = Handler.instance().createMenuItem("Difference", KeyEvent.VK_D, InputEvent.SHIFT_MASK,
				"Subtract spectral data and show difference");
		sub.setActionCommand("5");
		sub.addActionListener(m_action);
		menu_compare.add(sub);
			
		JMenuItem avg = Handler.instance().createMenuItem("Average", KeyEvent.VK_A, InputEvent.SHIFT_MASK,
				"Calculate and show the average of two spectra");
		avg.setActionCommand("6");
		avg.addActionListener(m_action);
		menu_compare.add(avg);
		
		JMenuItem combine = Handler.instance().createMenuItem("Combine Plots", KeyEvent.VK_C, InputEvent.SHIFT_MASK,
				"Combine two plot parameters series on one chart");
		// The numbers need not follow menu order, because MenuAction compares whole strings, for
		// example "15" here and "5" for Difference.
		combine.setActionCommand("15");
		combine.addActionListener(m_action);
		menu_compare.add(combine);
		
		JMenuItem split = Handler.instance().createMenuItem("Split Plots", KeyEvent.VK_S, InputEvent.SHIFT_MASK,
				"Split combined plot in two charts");
		split.setActionCommand("16");
		split.addActionListener(m_action);
		menu_compare.add(split);
		//COMPARE DATA MENU END
		
		//SIGNAL ANALYZE MENU
		menu_analyze = Handler.instance().createMenuElement("Analyze Data", KeyEvent.VK_A);
				
		JMenuItem deriv = Handler.instance().createMenuItem("Derivative", KeyEvent.VK_1, InputEvent.SHIFT_MASK,
			"Calculate and show derivative of selected spectrum");
		deriv.setActionCommand("7");
		deriv.addActionListener(m_action);
		menu_analyze.add(deriv);
					
		JMenuItem deriv2 = Handler.instance().createMenuItem("2nd Derivative", KeyEvent.VK_2, InputEvent.SHIFT_MASK,
			"Calculate and show 2nd derivative of selected spectrum");
		deriv2.setActionCommand("8");
		deriv2.addActionListener(m_action);
		menu_analyze.add(deriv2);
					
		JMenuItem deriv3 = Handler.instance().createMenuItem("3d Derivative", KeyEvent.VK_3, InputEvent.SHIFT_MASK,
			"Calculate and show 3d derivative of selected spectrum");
		deriv3.setActionCommand("9");
		deriv3.addActionListener(m_action);
		menu_analyze.add(deriv3);
		
		JMenu c_smooth = Handler.instance().createMenuElement("Smooth", -1);
		menu_analyze.add(c_smooth);
		
		JMenuItem swindow = Handler.instance().createMenuItem("Smooth Window", -1,
				-1,	"Apply smoothing window");
		swindow.setActionCommand("11");
		swindow.addActionListener(m_action);
		c_smooth.add(swindow);
		
		JMenu c_limit = Handler.instance().createMenuElement("Limit", -1);
		menu_analyze.add(c_limit);
		
		JMenuItem c_ylimit = Handler.instance().createMenuItem("Limit Y Range", -1,
				-1,	"Limit Y range of the data ");
		c_ylimit.setActionCommand("12");
		c_ylimit.addActionListener(m_action);
		c_limit.add(c_ylimit);
		
		JMenu c_fft = Handler.instance().createMenuElement("FFT", -1);
		menu_analyze.add(c_fft);

		JMenuItem c_forward_fft = Handler.instance().createMenuItem("Forward FFT",
				-1, -1,
				"Fourier Transform");
		c_forward_fft.setActionCommand("13");
		c_forward_fft.addActionListener(m_action);
		c_fft.add(c_forward_fft);
		
		JMenuItem c_power_spectrum = Handler.instance().createMenuItem("Power Spectrum",
				-1, -1,
				"Power Spectrum");
		c_power_spectrum.setActionCommand("14");
		c_power_spectrum.addActionListener(m_action);
		c_fft.add(c_power_spectrum);
		//SIGNAL ANALYZE MENU END

		// Plot Properties
		JMenuItem c_prop = Handler.instance().createMenuItem("Plot Properties",
				-1, -1,
				"Show plot properties dialog");
		// Plot Properties is added to the Control Plot menu only after the other menus are built,
		// so it shows last there, below Save Chart.
		c_prop.setActionCommand("10");
		c_prop.addActionListener(m_action);
		menu_control.add(c_prop);

		// ASSEMBLE MENU
		JMenuBar menuBar = new JMenuBar(); // create actual menu bar
		// Menus appear on the bar in the order of these add calls: Exit, Control Plot, Compare
		// Data, Analyze Data.
		menuBar.add(help);
		menuBar.add(menu_control);
		menuBar.add(menu_compare);
		menuBar.add(menu_analyze);
		
		this.setJMenuBar(menuBar);
		this.setTitle("Compare Data Dialog");
		this.setIconImage( Handler.instance().getImage("lordano_ico_frame.gif").getImage());
		this.pack();
	}

	/**
	 * Wraps the chart in a printable panel with a fresh hot-spot map and adds it as a new tab
	 * titled name. That title later serves as the lookup key for CompareDataCntl.getChart, and
	 * validate lays the frame out again so the tab shows.
	 */
	public void addChart(String name, LabeledChart chart)
	{
		PrintableChartPanel lcp = new PrintableChartPanel(chart);
		lcp.setHotSpotMap(new SimpleHotSpotMap());
		m_tabPanel.addTab(name, lcp);
		this.validate();
	}
	
	// replace the chart shown in the given tab
	public void replaceChart(LabeledChart chart, int pos)
	{
		// A new panel and hot-spot map are built on each call, as in addChart.
		PrintableChartPanel lcp = new PrintableChartPanel(chart);
		lcp.setHotSpotMap(new SimpleHotSpotMap());
		Component comp = m_tabPanel.getComponentAt(pos);
		
		// The tab keeps its title, so the controller's name for it still matches; only the panel
		// is swapped. pos must be a valid tab index, or setComponentAt throws.
		m_tabPanel.setComponentAt(pos,lcp);
		comp = null;
		this.validate();
	}

	/**
	 * name must match a tab title exactly; otherwise indexOfTab returns -1 and removeTabAt throws
	 * IndexOutOfBoundsException. If two tabs share a title, only the first one is removed.
	 */
	public void removeChart(String name)
	{
		m_tabPanel.removeTabAt(m_tabPanel.indexOfTab(name));
		this.validate();
	}
	
	/**
	 * Lists the series returned by getSeriesNames(ACTIVE), pre-checked, followed by those from
	 * getSeriesNames(HIDDEN), unchecked. Either list may be null. The index of a name in masterRecord
	 * matches the index of its flag in the returned selection. For example, 3 and 2 names give
	 * slots 0-2 checked and 3-4 unchecked.
	 */
	private void showSeriesSelection()
	{
		// The selected tab's title names the chart. If the controller has no chart by that name, a
		// warning is shown and nothing changes.
		String tabName = m_tabPanel.getTitleAt(m_tabPanel.getSelectedIndex());
		Spectra2DChart sp2Chart = CompareDataCntl.instance().getChart(tabName);
		if ( sp2Chart == null)
		{
			String[] msg = new String[2];
			msg[0] = "Please select the Tab with the chart";
			msg[1] = "Selected name: "+tabName+" does NOT correspond to valid chart";
			Handler.instance().popMessage(msg,"NO chart selecvted","warning");
			return;
		}
		
		String[] record20 = sp2Chart.getSeriesNames(Spectra2DChart.ACTIVE);
		String[] record10 = sp2Chart.getSeriesNames(Spectra2DChart.HIDDEN);
		boolean[] values20 = null;
		boolean[] values10 = null;
		// size totals both lists so that one array can hold the active names first and the hidden
		// names after them.
		int size = 0;
		if ( record20 != null)
		{
			size = record20.length;
			values20 = new boolean[size];
			Arrays.fill(values20,true);
		}
		
		if ( record10 != null)
		{
			values10 = new boolean[record10.length];
			Arrays.fill(values10,false);
			size += record10.length;
		}
		
		String[] masterRecord = new String[size];
		boolean[] values = new boolean[size];
		if ( record20 != null)
		{
			System.arraycopy(record20,0, masterRecord,0, record20.length);
			System.arraycopy(values20,0, values,0, values20.length);
		}
		
		if ( record10 != null)
		{
			// Hidden names start right after the active ones when both lists exist, and at slot 0
			// when there are no active names.
			if ( record20 != null)
			{
				System.arraycopy(record10,0, masterRecord,record20.length, record10.length);
				System.arraycopy(values10,0, values,values20.length, values10.length);
			}
			else
			{
				System.arraycopy(record10,0, masterRecord,0, record10.length);
				System.arraycopy(values10,0, values,0, values10.length);
			}
		}
		
		 String[] msg = {"All the plot series of the current chart are listed.",
		 		"Check mark next to the name indicate active series",
		 		"Check mark next to the name indicate active series",
		 		"Other series are hidden. Toggled between active and hidden state by selecting the record"};
		
		 OptionsCheckBoxSelection sel = new OptionsCheckBoxSelection(UtilsLeo.getFrame(), msg,
					 values, masterRecord);
		 sel.setVisible(true);
		 boolean[] sel_values = sel.getSelection();
		 ArrayList not_active = new ArrayList();
		 ArrayList active = new ArrayList();
		 // The flags pair with masterRecord by index, so slot i of the result decides the fate of
		 // masterRecord[i].
		 for ( int i = 0; i<sel_values.length; i++)
		 {
			 if ( sel_values[i] ) active.add(masterRecord[i]);
			 else not_active.add(masterRecord[i]);
		 }
		 
		 // If at least one box stays checked, the checked series are activated and the rest
		 // hidden. If every box is cleared, the whole chart is removed through the controller
		 // instead. Example: 5 names with only slot 1 checked activate one series and hide four.
		 if ( !active.isEmpty())
		 {
			 String[] record = new String[active.size()];
			 active.toArray(record);
			 sp2Chart.activateSeries(record);
			 if ( !not_active.isEmpty() )
			 {
				 record = new String[not_active.size()];
				 not_active.toArray(record);
				 sp2Chart.hideSeries(record);
			 }
		 }
		 else
			 CompareDataCntl.instance().removeChart(tabName);
	}
	
	/**
	 * Opens ChartConfigDialog on the selected chart's properties, then walks every chart the
	 * controller knows, not only the selected one.
	 */
	private void editChartProperties()
	{
		String tabName = m_tabPanel.getTitleAt(m_tabPanel.getSelectedIndex());
		Spectra2DChart sp2Chart = CompareDataCntl.instance().getChart(tabName);
		if ( sp2Chart == null)
		{
			String[] msg = new String[2];
			msg[0] = "Please select the Tab with the chart";
			msg[1] = "Selected name: "+tabName+" does NOT correspond to valid chart";
			Handler.instance().popMessage(msg,"NO chart selecvted","warning");
			return;
		}
		
		ChartProperties chartProp = sp2Chart.getChartProperties();
		ChartConfigDialog dialog = new ChartConfigDialog(UtilsLeo.getFrame(),
				chartProp);
		dialog.setVisible(true);
		// re-do chart if properties have been changed. This refreshes all charts.
		String[] tabNames = CompareDataCntl.instance().getChartNames();
		for (int i = 0; i < tabNames.length; i++) 
		{			
			Spectra2DChart chart = CompareDataCntl.instance().getChart(tabNames[i]);
			chartProp = chart.getChartProperties();
			// A chart whose properties carry the update flag is rebuilt with fullChartUpdate and
			// put into the currently selected tab, and the flag is then cleared so a later pass
			// only refreshes that chart. Charts without the flag just get updateChart.
			if ( !chartProp.isUpdate())
				chart.updateChart();
			else
			{
				this.replaceChart(chart.fullChartUpdate(),
						m_tabPanel.getSelectedIndex());
				chartProp.setUpdate(false);
			}
		}
	}
	
	/**
	 * The controller splits the chart by tab name and reports success; on false, the only action
	 * here is a warning pointing to the log.
	 */
	private void splitChart()
	{
		String tabName = m_tabPanel.getTitleAt(m_tabPanel.getSelectedIndex());
		boolean isOK = CompareDataCntl.instance().splitCharts(tabName);
		if ( !isOK)
		{
			String[] msg = new String[2];
			msg[0] = "There was a problem splitting the chart";
			msg[1] = "Please check the log for details";
			Handler.instance().popMessage(msg,"Problem splitting","warning");			
		}
	}
	
	/**
	 * Offers every chart name the controller knows and passes on the first two chosen indices into
	 * that same array. Extra picks are ignored. Fewer than two picks, or a null result, only shows
	 * a warning.
	 */
	private void combineCharts2()
	{
		String[] tabNames = CompareDataCntl.instance().getChartNames();
		String[] msg = new String[3];
		msg[0] = "Please select TWO charts to combine";
		msg[1] = "Only charts that currently display ONE parameter";
		msg[2] = "Can be combined";
		int[] pos = SelectionOptionPane.showMultipleDialog("Chart Selection",
				msg,tabNames);
		if ( pos == null || pos.length < 2 )
		{
			msg = new String[2];
			msg[0] = "Two charts were NOT selected";
			msg[1] = "Please try again";			
			Handler.instance().popMessage(msg,"No selection","warning");
		}
		else
		{
			boolean isOK = CompareDataCntl.instance().combineCharts(tabNames[pos[0]],
					tabNames[pos[1]]);
			if (!isOK)
			{
				msg = new String[2];
				msg[0] = "There was problem combining two charts";
				msg[1] = "Please check the log for details";			
				Handler.instance().popMessage(msg,"Problem combining charts","warning");					
			}
		}
	}

	/**
	 * Asks which active series to apply cmd to, collects any extra parameters cmd needs, then
	 * hands everything to CompareDataCntl.processPlotData.
	 */
	private void runOperation(int cmd)
	{
		// DIFFERENCE and AVERAGE need two series and every other command needs one. This count
		// only changes the prompt text and the one-record check below.
		int minSelRecords = 1;
		// select number of records for operation
		String[] record_sel = new String[2];
		if (cmd == AbstractSpecDataModel.DIFFERENCE ||
				cmd == AbstractSpecDataModel.AVERAGE)
		{
			minSelRecords = 2;
			record_sel[0] = "Please select TWO plot series for this operation";
		}
		else
			record_sel[0] = "Please select ONE plot series for this operation";
		record_sel[1] = "Note: Selected series have check mark next to the record";

		String tabName = m_tabPanel.getTitleAt(m_tabPanel.getSelectedIndex());
		Spectra2DChart sp2Chart = CompareDataCntl.instance().getChart(tabName);
		if (sp2Chart == null)
		{
			String[] msg = new String[2];
			msg[0] = "Please select the Tab with the chart";
			msg[1] = "Selected name: " + tabName
					+ " does NOT correspond to valid chart";
			Handler.instance().popMessage(msg, "NO chart selecvted", "warning");
			return;
		}

		// Only the active series are offered here, all unchecked at first.
		String[] records = sp2Chart.getSeriesNames(Spectra2DChart.ACTIVE);
		boolean[] values = new boolean[records.length];
		Arrays.fill(values, false);

		OptionsCheckBoxSelection sel = new OptionsCheckBoxSelection(UtilsLeo
				.getFrame(), record_sel, values, records);
		sel.setVisible(true);
		// A null result is treated as nothing chosen and aborts with a warning.
		records = sel.getSelectedRecords();
		if (records == null)
		{
			String[] msg = new String[2];
			msg[0] = "No data is selected, operation is aborted";
			msg[1] = "Please try again";
			Handler.instance()
					.popMessage(msg, "No Parameters Selected", "warning");
			return;
		}
		else if (records.length == 1 && minSelRecords == 2)
		{
			String[] msg = new String[2];
			msg[0] = "Only ONE record is selected. This operation requires TWO records";
			msg[1] = "Please try again";
			Handler.instance().popMessage(msg, "Only one record selected",
					"warning");
			return;
		}
		else
		{
			Element additionalData = null;
			// commands above 9 may need additional parameters
			if ( cmd > 9 )
			{
				if ( cmd == AbstractSpecDataModel.SMOOTH_WINDOW)
					additionalData = this.promptSmoothingWindow(records, sp2Chart);
				else if (cmd == AbstractSpecDataModel.LIMIT_Y_RANGE)
					additionalData = this.promptYRangeLimits(records,sp2Chart);
				// Below 10 the element stays null and is passed on as null. Above 9, a null
				// element stops the run unless cmd is FFT or PSD, which go ahead without one. The
				// element is null after a cancelled prompt and for any command that has no prompt.
				if ( additionalData == null && cmd != AbstractSpecDataModel.FFT
						&& cmd != AbstractSpecDataModel.PSD)
					return;
			}
			CompareDataCntl.instance().processPlotData(records, sp2Chart, cmd, additionalData);
		}
	} 
		
	//Returns Element containing the max and min values for limiting y scale of the chart
	// Element name: YRange
	// Children subelements:
	// 	- min min value
	//  - max max value
	//If the dialog is cancelled Element is null
	private Element promptYRangeLimits(String[] record, Spectra2DChart chart)
	{
		// count works as the loop flag and drops to 0 only once both fields parse as numbers.
		int count = 1;
		Element ele = null;
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(2,2));
		panel.add(new JLabel("Min Y value"));
		JTextField lowY = Handler.instance().createTextField("0", 100, 20,
				new String[]{"Low Y constraint - min allowed value"});
		panel.add(lowY);
		panel.add(new JLabel("Max Y value"));
		JTextField highY = Handler.instance().createTextField("0", 100, 20,
				new String[]{"High Y constraint - max allowed value"});
		panel.add(highY);

		double[] minMax = null;
		// With one series the fields start at that series' Y extremes, and with several they start
		// at the left Y axis range; either way the values pass through
		// UtilsLeo.trimDoubleToString.
		if ( record.length == 1)
		{
			minMax = chart.getSeries(record[0]).getMinMaxY();
			lowY.setText(UtilsLeo.trimDoubleToString(minMax[0],3));
			highY.setText(UtilsLeo.trimDoubleToString(minMax[1],3));
		}
		else
		{
			minMax = chart.getYAxisRange("left");
			lowY.setText(UtilsLeo.trimDoubleToString(minMax[0],3));
			highY.setText(UtilsLeo.trimDoubleToString(minMax[1],3));
		}
		
		String[] options = { "Set Limits","Cancel" };
		String startS,stopS;
		while (count != 0)
		{
			int ret = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), panel,
					"Set Y range limits", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null, options,
					options[0]);
			// Any result other than 0, including closing the dialog, is handled like "Cancel".
			// Invalid values with "Set Limits" show the dialog again.
			if (ret != 0) //Cancel or closed
			{
				ele = null;
				break;
			}
			else // set limits!
			{
				startS = lowY.getText().trim();
				stopS = highY.getText().trim();
				if (UtilsLeo.isDoubleString(startS))
				{
					Handler.instance().setSpecialBorder(lowY, true);
					ele = new Element("YRange");
					ele.addContent(new Element("min").setText(startS));
					if (UtilsLeo.isDoubleString(stopS))
					{
						ele.addContent(new Element("max").setText(stopS));
						count = 0;
					}
					else Handler.instance().setSpecialBorder(highY, false);
				}
				else Handler.instance().setSpecialBorder(lowY, false);
			}
		}
		return ele;
	}

	//Both prompt methods return DOM Element containing the necessary parameters
	private Element promptSmoothingWindow(String[] record, Spectra2DChart chart)
	{
		int count = 1;
		Element ele = null;
		// Lays out a two-column grid: a header spanning both columns in row 0, then labels in
		// column 0 and inputs in column 1 for rows 1 to 4 (filter type, width, start, end).
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
		//headers
		String[] text = {"Please select parameters", "For the smoothing window"};
		JLabel label = new JLabel(Handler.instance().assembleHtml(text));
		label.setPreferredSize(new Dimension(250,80));
		// One GridBagConstraints object is reused for every cell. The header's gridwidth of 2 is
		// set back to 1 before the labels, and anchor switches to WEST for the labels and to
		// CENTER for the inputs.
		gc.gridwidth = 2;
		gb.setConstraints(label, gc);
		panel.add(label);

		//labels
		gc.gridwidth = 1;
		gc.gridx = 0;
		gc.gridy = 1;
		gc.anchor = GridBagConstraints.WEST;
		label = new JLabel("Filter type");
		gb.setConstraints(label, gc);
		panel.add(label);

		gc.gridx = 0;
		gc.gridy = 2;
		label = new JLabel("Window width(pts)");
		gb.setConstraints(label, gc);
		panel.add(label);

		gc.gridx = 0;
		gc.gridy = 3;
		label = new JLabel("Start position(X value)");
		gb.setConstraints(label, gc);
		panel.add(label);

		gc.gridx = 0;
		gc.gridy = 4;
		label = new JLabel("End position(X value)");
		gb.setConstraints(label, gc);
		panel.add(label);

		String[] help = new String[1];
		help[0] = "Please select filter type";
		gc.gridx = 1;
		gc.gridy = 1;
		gc.anchor = GridBagConstraints.CENTER;
		JComboBox jcb = Handler.instance().createComboBox(110, 25, help);
		// The filter choices come from FilterWindow.FILTER_TYPES, and the first one is
		// preselected.
		jcb.setModel(new DefaultComboBoxModel(FilterWindow.FILTER_TYPES));
		jcb.setSelectedIndex(0);
		gb.setConstraints(jcb, gc);
		panel.add(jcb);

		JTextField text_num_pts = null;
		JTextField text_pos_start = null;
		JTextField text_pos_end = null;
		gc.gridx = 1;
		gc.gridy = 2;
		help[0] = "Please set the number of points in the window";
		text_num_pts = Handler.instance().createTextField("5", 110, 25, help);
		gb.setConstraints(text_num_pts, gc);
		panel.add(text_num_pts);

		gc.gridx = 1;
		gc.gridy = 3;
		help[0] = "Please set the starting position";
		text_pos_start = Handler.instance().createTextField("0", 110, 25, help);
		gb.setConstraints(text_pos_start, gc);
		panel.add(text_pos_start);

		gc.gridx = 1;
		gc.gridy = 4;
		help[0] = "Please set the end position";
		text_pos_end = Handler.instance().createTextField("all", 110,25, help);
		gb.setConstraints(text_pos_end, gc);
		panel.add(text_pos_end);

		// Start and end are replaced by the X extremes of the single chosen series, or by the
		// chart's X axis range when several series are chosen. Both branches overwrite the default
		// texts set above for these two fields before the dialog appears.
		double[] minMax = null;
		if ( record.length == 1)
		{
			minMax = chart.getSeries(record[0]).getMinMaxX();
			text_pos_start.setText(UtilsLeo.trimDoubleToString(minMax[0],1));
			text_pos_end.setText(UtilsLeo.trimDoubleToString(minMax[1], 1));
		}
		else
		{
			minMax = chart.getXAxisRange();
			text_pos_start.setText(UtilsLeo.trimDoubleToString(minMax[0], 1));
			text_pos_end.setText(UtilsLeo.trimDoubleToString(minMax[1], 1));
		}
		
		String num_pts,start,end;
		String[] options = { "Set Window","Cancel" };
		while (count != 0)
		{
			int ret = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), panel,
					"Set Smoothing Window", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null, options,
					options[0]);
			// Cancel or closing leaves ele null, because ele is only assigned on the pass that
			// also ends the loop.
			if (ret != 0) break; //Cancel or closed
			//fill element
			num_pts = text_num_pts.getText().trim();
			start = text_pos_start.getText().trim();
			// Only the width and start must parse as numbers, and end is passed on exactly as
			// typed. The width is tested with isDoubleString, so a value such as 5.5 gets through
			// here.
			if (UtilsLeo.isDoubleString(num_pts)
					&& UtilsLeo.isDoubleString(start))
			{
				count = 0;
				// The FilterWindow element carries FilterType, NumberPts, start and end as text
				// children, in that order.
				ele = new Element("FilterWindow");
				ele.addContent(new Element("FilterType").setText((String) jcb
						.getSelectedItem()));
				ele.addContent(new Element("NumberPts").setText(num_pts));
				ele.addContent(new Element("start").setText(start));
				ele.addContent(new Element("end").setText(text_pos_end.getText().
						trim()));
			}
			else
			{
				// Each checked field gets setSpecialBorder with true when it failed and false when
				// it passed. The same panel is shown again on the next pass, so the typed values
				// are kept.
				if (!UtilsLeo.isDoubleString(num_pts))
					Handler.instance().setSpecialBorder((JComponent) text_num_pts,
							true);
				else
					Handler.instance().setSpecialBorder((JComponent) text_num_pts,
							false);
				if (!UtilsLeo.isDoubleString(start))
					Handler.instance().setSpecialBorder(
							(JComponent) text_pos_start, true);
				else
					Handler.instance().setSpecialBorder(
							(JComponent) text_pos_start, false);
			}
		}
		return ele;
	}
	
	/**
	 * The selected tab must hold a PrintableChartPanel, as addChart and replaceChart create, or
	 * the cast fails. Handler.printChart does the printing with the new job and this frame.
	 */
	private void printChart2()
	{
		// print the chart of the selected tab
		PrinterJob pj = PrinterJob.getPrinterJob();
		PrintableChartPanel cont = (PrintableChartPanel) m_tabPanel
				.getComponentAt(m_tabPanel.getSelectedIndex());

		Handler.instance().printChart(cont, pj, this);
	}


	/**
	 * Showing the frame always resizes it to the screen size less 50 pixels each way and centres
	 * it; for example, 1920x1080 gives 1870x1030. Hiding skips this and only calls the superclass.
	 */
	public void setVisible(boolean val)
	{
		if (val)
		{
			Dimension dim = this.getToolkit().getScreenSize();
			this.setSize(new Dimension((int) dim.getWidth() - 50,
					(int) dim.getHeight() - 50));
			UtilsLeo.centerFrame(this);
		}
		super.setVisible(val);
	}
	
	/**
	 * Stand-alone start: sets up logging and the look and feel, then shows the empty tabbed frame
	 * with no charts in it.
	 */
	public static void main(String[] argv)
	{
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		CompareDataPlotDialog dlg = new CompareDataPlotDialog();
		dlg.setVisible(true);
	}

	/**
	 * The closing work is left to the controller; this frame does nothing else here.
	 */
	private void closePlotDialog2()
	{
		CompareDataCntl.instance().closePlotDialog();
	}

	/**
	 * Feeding WINDOW_CLOSING through processWindowEvent reaches the listener set in initMenus, so
	 * the Close item and the title-bar button share one path. JFrame.processWindowEvent also
	 * applies the frame's default close operation.
	 */
	private void requestWindowClose()
	{
		this.processWindowEvent(new WindowEvent(this,
				WindowEvent.WINDOW_CLOSING));
	}


	
	// ------------START OF NESTED CLASS
	// -----------------------------------------------

	class MenuAction implements ActionListener
	{
		MenuAction()
		{
		}

		/**
		 * Dispatches on the item's action command string. The source is cast to JMenuItem, so only
		 * menu items can use this listener, and a string with no branch is ignored.
		 */
		public void actionPerformed(ActionEvent e)
		{
			JMenuItem mi = (JMenuItem) e.getSource();
			String arg = mi.getActionCommand();

			if (arg.equals("1"))
			{
				requestWindowClose();
			}
			else if (arg.equals("2"))
			{
				showSeriesSelection();
			}			
			else if (arg.equals("3"))
			{
				printChart2();
			}
			else if (arg.equals("4"))
			{
				// Save Chart hands the selected tab's component straight to Handler.saveImage,
				// without looking up a chart in the controller.
				Handler.instance().saveImage(
						(JComponent) m_tabPanel.getComponentAt(m_tabPanel
								.getSelectedIndex()));
			}
			else if (arg.equals("10"))
			{
				editChartProperties();
			}
			else if (arg.equals("5"))
			{
				runOperation(AbstractSpecDataModel.DIFFERENCE);
			}
			else if (arg.equals("6"))
			{
				runOperation(AbstractSpecDataModel.AVERAGE);
			}
			else if (arg.equals("15"))
			{
				combineCharts2();
			}
			else if (arg.equals("16"))
			{
				splitChart();
			}
			else if (arg.equals("7"))
			{
				runOperation(AbstractSpecDataModel.DERIVATIVE);
			}
			else if (arg.equals("8"))
			{
				runOperation(AbstractSpecDataModel.SECOND_DERIVATIVE);
			}
			else if (arg.equals("9"))
			{
				runOperation(AbstractSpecDataModel.THIRD_DERIVATIVE);
			}
			else if (arg.equals("11"))
			{
				runOperation(AbstractSpecDataModel.SMOOTH_WINDOW);				
			}
			else if (arg.equals("12"))
			{
				runOperation(AbstractSpecDataModel.LIMIT_Y_RANGE);
			}
			else if (arg.equals("13"))
			{
				runOperation(AbstractSpecDataModel.FFT);
			}
			else if (arg.equals("14"))
			{
				runOperation(AbstractSpecDataModel.PSD);
			}
		}
	}
}
