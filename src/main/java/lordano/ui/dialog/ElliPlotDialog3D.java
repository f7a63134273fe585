/*
 * A modal dialog shows 3D data sources, each in its own tab, as a surface plot, as connected 3D
 * lines, or as a 2D contour map with a colour legend. Each setPlotSource call copies the source's
 * units, titles and ranges into dialog fields, adds a tab, and builds the requested view. Building
 * snapshots those fields, a cloned source and the chart objects into a Record, appended to
 * m_plotRecords in tab order. Menu actions use the selected tab index to fetch that Record
 * (restoreRecord) and rebuild its chart, so tab order, m_plotRecords and sourceRef must stay
 * aligned. On surface charts a PointerPlugin turns mouse presses into surface points, marking them
 * or showing their coordinates in a tooltip.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.RepaintManager;

import lt.monarch.chart.AbstractChartPlugin;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.NormalizedMatrix;
import lt.monarch.chart.SimpleChartDataModel3D;
import lt.monarch.chart.View;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ContourMap;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart3D.Axis3D;
import lt.monarch.chart.chart3D.Axis3DX;
import lt.monarch.chart.chart3D.Axis3DY;
import lt.monarch.chart.chart3D.Axis3DZ;
import lt.monarch.chart.chart3D.Chart3D;
import lt.monarch.chart.chart3D.ChartRotator;
import lt.monarch.chart.chart3D.ConnectedSeries3D;
import lt.monarch.chart.chart3D.PlaneMapper3DX;
import lt.monarch.chart.chart3D.PlaneMapper3DY;
import lt.monarch.chart.chart3D.PlaneMapper3DZ;
import lt.monarch.chart.chart3D.Projector3D;
import lt.monarch.chart.chart3D.SurfaceSeries;
import lt.monarch.chart.chart3D.engine.Point3D;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.legend.LegendBoxSymbol;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.mapper.NormalizedMathRange;
import lt.monarch.chart.marker.Dot3DMarker;
import lt.monarch.chart.view.LabeledChart;

import org.apache.commons.lang.ArrayUtils;

import lordano.core.Ellipsometry.ElliVariable;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.PlotToolTipManager;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ElliChartable3D;
import lordano.utils.chart.ElliPlotSource3D;
import lordano.utils.chart.MapPlotSource;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.SensPlotSource3D;
import lordano.utils.parse.Plot3DFileWriter;

public class ElliPlotDialog3D extends JDialog
{

  /**
   * These strings serve as menu action commands and as Record.viewType values; doLineChart stores
   * the literal "line" in Record.viewType, so a Record holds SURFACE_VIEW, CONTOUR_VIEW or "line".
   */
  public static final String SURFACE_VIEW="surface_plot";
  public static final String LINE_VIEW="line_plot";
  public static final String CONTOUR_VIEW="contour_map";

  /**
   * Panel and labeled wrapper of the chart built most recently; each rebuild may replace them, and
   * a tab only changes component where setComponentAt is called.
   */
  private PrintableChartPanel p_chart;
  private LabeledChart ml_chart;

  private Axis3D axisX;
  private Axis3D axisY;
  private Axis3D axisZ;

  /**
   * The 3D chart being built or rebuilt; restoreRecord swaps in the selected Record's chart3D
   * before a rebuild.
   */
  private Chart3D m_chart;
  private ChartRotator m_rotator;
  /**
   * Source of the tab being built or restored; Record.initFromDialog clones whatever this holds at
   * save time.
   */
  private ElliChartable3D m_source;

  /**
   * Kept as fields so the contour view can disable them and the other views can enable them again.
   */
  JMenuItem abs_value,natural_value;
  private PointerPlugin m_pointer;
  private Record m_record;

  private String icons_dir = Constants.icons_directory;

  private String m_xTitle,m_yTitle,m_zTitle;
  private String m_xType,m_yType;
  /**
   * Each holds {min, max}; restoreRecord reloads them from the source, and doLineChart rescales
   * m_zMinMax in place.
   */
  private double[] m_xMinMax,m_yMinMax,m_zMinMax;

 /**
  * Number of contour levels and palette colours, 15 by default; the "number_grades" action changes
  * it.
  */
 private int m_grades=15;
 private int m_xUnit,m_yUnit;
 /**
  * Third element of the source's units array, which Record.initFromDialog turns into a variable
  * type.
  */
 private int m_zType;
 /**
  * One Record per built tab, indexed with pane.getSelectedIndex(); it is created lazily by
  * saveRecord.
  */
 private Vector m_plotRecords;
 JMenuBar mbar =new JMenuBar();
 JTabbedPane pane;
 boolean fComponentsAdjusted = false;
 /**
  * When non-zero, buildSurfaceChart appends " *10^" and its integer part to the Z axis title.
  */
 double m_zCoeff = 0.0;
 /**
  * Grows by one entry per set3DChart; ArrayUtils.add accepts the initial null and returns a new,
  * longer array each time.
  */
 private PlotSourceReference[] sourceRef;
 private Font title_fnt=Constants.title_font;

 /**
  * Pairs a source with its tab title; it keeps the very object given to set3DChart, not the clone
  * held by Record, and getSource reads it for export.
  */
 class PlotSourceReference
 {
   String title;
   ElliChartable3D source;
   PlotSourceReference(ElliChartable3D source,String title)
   {
    this.title=title;
    this.source=source;
   }

 }


  /**
   * The dialog is modal, so showing it blocks input to the parent frame.
   */
  public ElliPlotDialog3D(Frame parent)
  {
    super(parent,true);
    setTitle("PlotDialog3D");
    buildLayout();
  }
  /**
   * The tabbed pane fills the centre of the content pane; every plot added later becomes one tab
   * in it.
   */
  private void buildLayout()
  {
    getContentPane().setLayout(new BorderLayout());
    pane=new JTabbedPane();
    pane.setBorder(Constants.getBorder(Constants.LINE_BORDER,""));
    getContentPane().add("Center", pane);
    pane.setOpaque(true);
    createMenus();

  }

  /**
   * Each menu item carries an action command string that ActionClass dispatches on.
   */
  private void createMenus()
  {
    JMenu file = Handler.instance().createMenuElement("Actions",KeyEvent.VK_A);
    JMenuItem im = Handler.instance().createMenuItem("Save",-1,-1,"Save selected plot image");
    im.setActionCommand("save");
    file.add(im);

	im = Handler.instance().createMenuItem("Export",-1,-1,"Export selected plot data to text file");
     im.setActionCommand("export");
    file.add(im);

    im= Handler.instance().createMenuItem("Print",-1,-1,"Print selected plot image");
    im.setActionCommand("print");
    file.add(im);

    im = Handler.instance().createMenuItem("Close",-1,-1,"Close dialog");
    im.setActionCommand("cancel");
    file.add(im);

    JMenu view = Handler.instance().createMenuElement("PlotView",KeyEvent.VK_P);
   im= Handler.instance().createMenuItem("Surface",-1,-1,"Show surface plot");
    im.setActionCommand(SURFACE_VIEW);
    view.add(im);
    im = Handler.instance().createMenuItem("3D Lines",-1,-1,"Show 3D plot");
    im.setActionCommand(LINE_VIEW);
    view.add(im);
    im = Handler.instance().createMenuItem("ContourMap",-1,-1,"Show contour map plot");
    im.setActionCommand(CONTOUR_VIEW);
    view.add(im);

    JMenu valuesView = Handler.instance().createMenuElement("ValuesView",KeyEvent.VK_V);
  abs_value = Handler.instance().createMenuItem("Absolute",-1,-1,"Show plot with the absolute Z values");
    abs_value.setActionCommand("absolute_value");
    valuesView.add(abs_value);
    natural_value = Handler.instance().createMenuItem("Natural",-1,-1,"Show plot with 'natural' - not absolute values of Z");
    natural_value.setActionCommand("natural_value");
    valuesView.add(natural_value);

    JMenu menuConfigure = Handler.instance().createMenuElement("ChangeView",KeyEvent.VK_C);
    im = Handler.instance().createMenuItem("Number Grades",-1,-1,"Number grades for the plot");
    im.setActionCommand("number_grades");
    menuConfigure.add(im);

    mbar.add(file);
    mbar.add(view);
    mbar.add(valuesView);
    mbar.add(menuConfigure);

    setJMenuBar(mbar);

    addWindowListener(new WindowAction());
    ActionClass alis = new ActionClass();

    // Items are picked by position, so a new menu item must also be listed here or it gets no
    // listener.
    JMenuItem[] all = {file.getItem(0), file.getItem(1),file.getItem(2),file.getItem(3),view.getItem(0),view.getItem(1),view.getItem(2),valuesView.getItem(0),valuesView.getItem(1),menuConfigure.getItem(0)};

    for(int i=0;i<all.length;i++)
			{
				all[i].addActionListener(alis);
			}

  }

  class ActionClass  implements ActionListener
  {

    public void actionPerformed(ActionEvent ae)
    {
      // All listened sources are menu items, which makes the cast to AbstractButton hold.
      String com =((AbstractButton)ae.getSource()).getActionCommand();
      if(com.equals("print"))
			{
        // When checkRegMessage returns false, printing stops before any printer dialog appears.
        if(!Handler.instance().checkRegMessage()) return;
        final PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setJobName("3DChart Printing ");
        if(printerJob.printDialog())
 				{
          // Printing runs on a separate thread so the page setup and print calls do not hold up
          // the dialog's event handling.
          new Thread(
            new Runnable()
            {
              public void run()
              {
                printChart(printerJob);
              }
            }
          ).start();
   			}
      }
      else if(com.equals("cancel"))
      {
        closeDialog(ae);
      }
      else if(com.equals("save"))
      {
        saveImage(ae);
      }
      else if(com.equals("export"))
      {
 	exportData(ae);
      }
      else if(com.equals(LINE_VIEW))
      {
        // Line view rebuilds the selected tab and re-enables both value-mode items.
        doLineChart();
		abs_value.setEnabled(true);
        natural_value.setEnabled(true);
      }
      else if(com.equals(SURFACE_VIEW))
      {

        redrawWithGrades(m_grades);
           abs_value.setEnabled(true);
        natural_value.setEnabled(true);

      }
      else if(com.equals(CONTOUR_VIEW))
      {
        // Grades 0 makes buildContourChart use m_grades; false rebuilds the selected tab; the
        // value-mode items are disabled while a contour map is shown.
        buildContourChart(0,false);
           abs_value.setEnabled(false);
        natural_value.setEnabled(false);
      }
      else if(com.equals("absolute_value"))
      {
        // The flag is changed on the selected Record's cloned source, and only when it differs,
        // then that tab is rebuilt; any viewType other than SURFACE_VIEW goes to doLineChart.
        int idx = pane.getSelectedIndex();
        m_record= (Record)m_plotRecords.elementAt(idx);
        m_source= m_record.source;
        if(!m_source.isAbsolute())
        {
         m_source.setAbsoluteValues(true);
         if(m_record.viewType.equals(SURFACE_VIEW))
          redrawWithGrades(m_grades);
          else doLineChart();
        }
      }
      else if(com.equals("natural_value"))
      {
        // Mirror of the absolute branch: it clears the flag and rebuilds only if the source was
        // absolute.
        int idx = pane.getSelectedIndex();
        m_record= (Record)m_plotRecords.elementAt(idx);
        m_source= m_record.source;
        if(m_source.isAbsolute())
        {
          m_source.setAbsoluteValues(false);
 		  if(m_record.viewType.equals(SURFACE_VIEW))
          	redrawWithGrades(m_grades);
		else doLineChart();
        }
      }
      else if(com.equals("number_grades"))
      {
        // Cancel, a non-integer or a value of zero or less leaves m_grades unchanged; for example
        // "12" sets 12 and rebuilds a contour or surface tab, while a line tab keeps its chart.
        String[] t = {"Please input the number of gradations"};
        String inp = Handler.instance().popInputDialog(t,"Number of Grades","info");
 		if(inp==null) return;
        int res;
 		try {
 			res = Integer.parseInt(inp);
 		}
 		catch(NumberFormatException nex)
 		{
 			nex.printStackTrace();
 			return;
 		}
 		if(res<=0) return;
 		m_grades = res;
        m_record= (Record)m_plotRecords.elementAt(pane.getSelectedIndex());
        if(m_record.viewType.equals(CONTOUR_VIEW))
          buildContourChart(res,false);
        else
        if(m_record.viewType.equals(SURFACE_VIEW))
            redrawWithGrades(m_grades);

      }


    }

  }

  class WindowAction extends WindowAdapter
  {
    public void windowClosing(WindowEvent e)
    {
      // Closing hides the dialog and drops every chart, record and source reference, unlike the
      // "cancel" action, which only hides it.
      if(e.getSource()==ElliPlotDialog3D.this)
      {
        setVisible(false);
        pane.removeAll();
        axisX=null;axisY=null;axisZ=null;
        m_chart=null;m_rotator=null;m_source=null;ml_chart=null;m_pointer=null;
        p_chart=null;
        if(m_plotRecords!=null)
          m_plotRecords.clear();
        m_plotRecords=null;
        sourceRef=null;
      }
    }
  }

   /**
    * Prints whatever component the selected tab holds, which must be a PrintableChartPanel; double
    * buffering is switched back on whether or not printing failed.
    */
   void printChart(PrinterJob printerJob)
  {
		 try
		{
 	 		PageFormat pf = printerJob.defaultPage();
    	     pf=printerJob.pageDialog(pf);
 			printerJob.setPrintable((PrintableChartPanel)pane.getSelectedComponent(),pf);
 			printerJob.print();
 		}
		catch(PrinterException ex) {ex.printStackTrace();}
    // Enable double buffering
    RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
  }

	/**
	 * Only hides the dialog; tabs and records stay for the next time it is shown.
	 */
	void closeDialog(ActionEvent ae)
 	{
 		setVisible(false);
 	}

	 /**
	  * Renders the selected tab's component to an image and hands it to Handler for writing.
	  */
	 void saveImage(ActionEvent ae)
	 {
      if(!Handler.instance().checkRegMessage()) return;
      BufferedImage im=(BufferedImage)UtilsLeo.Component2Image((JComponent)pane.getSelectedComponent());

      Handler.instance().writeImage(im);
 	 }

  /**
   * Exports the original source of the selected tab and reports one of three outcomes: success,
   * writer failure, or no selected tab.
   */
  void exportData(ActionEvent ae)
 {
    if(!Handler.instance().checkRegMessage()) return;
    ElliChartable3D plotSr = getSource();
    if(plotSr!=null)
    {
      Plot3DFileWriter w3fw =new Plot3DFileWriter();
      boolean success =w3fw.writeData(plotSr);
      if(success)
      {
	String[] t = {"Data was exported successfully"};
        Handler.instance().popMessage(t,"Data exported","info");

      }
      else
      {
        String[] t = {"Problem exporting data","Please check log file for details"};
        Handler.instance().popMessage(t,"Problem with data export","warning");
      }
     }
    else
   {
  	String[] t = {"No chart selected for export"};
        Handler.instance().popMessage(t,"Problem with data export","warning");
    }

 }

  /**
   * Units, titles and ranges must be loaded before set3DChart because saveRecord copies them;
   * titles come before ranges since the range error message uses m_zTitle. Any viewType other than
   * SURFACE_VIEW or CONTOUR_VIEW adds the tab but builds nothing and saves no Record.
   */
  public void setPlotSource(ElliChartable3D source, String viewType)
  {
    m_source = source;
    loadUnits();
    loadTitles();
    loadRanges();

    set3DChart(source.getChartTitle(),source.getTabTitle(),viewType);

  }
  /**
   * Same as the two-argument form with SURFACE_VIEW.
   */
  public void setPlotSource(ElliChartable3D source)
  {
    m_source=source;
    loadUnits();
    loadTitles();
    loadRanges();
    set3DChart(source.getChartTitle(),source.getTabTitle(),SURFACE_VIEW);
  }
  /**
   * Returns null when no tab is selected (index -1) or sourceRef has no entry at that index.
   */
  public ElliChartable3D getSource()
  {
    int idx = pane.getSelectedIndex();
    ElliChartable3D plotSr=null;
    if(idx!=-1)
    {
    String title = pane.getTitleAt(idx);
    if(sourceRef!=null && sourceRef.length>idx)
      plotSr = sourceRef[idx].source;
    }
    return plotSr;
  }
  /**
   * X and Y ranges are already assigned when a Z failure is reported; the exception is rethrown
   * with the message "ZAxis Error" after the error popup.
   */
  private void loadRanges()
  {
   m_xMinMax = m_source.getXRange();
   m_yMinMax = m_source.getYRange();
	try {
		m_zMinMax = m_source.getZRange();
	}
	catch(NumberFormatException nfe)
	{
   String[] t = {"Selected Parameter"+" ("+m_zTitle+")"+" Values (Z-Axis)"+" are NOT numbers", "Please Check the Range of Variables and Repeat Plotting"};
		Handler.instance().popMessage(t,"3D Plot Error",
                                      "error");
      throw new NumberFormatException("ZAxis Error");
	}

  }

  /**
   * The units array needs at least three elements; index 2 is the Z variable type, not a unit.
   */
  private void loadUnits()
  {
    int[] tmpUnits = m_source.getUnits();
    m_xUnit = tmpUnits[0];
    m_yUnit = tmpUnits[1];
    m_zType = tmpUnits[2];

  }

  private void loadTitles()
  {
    m_yType = m_source.getYType();
    m_xType = m_source.getXType();

    m_xTitle=m_source.getXAxisTitle();
    m_yTitle=m_source.getYAxisTitle();
    m_zTitle=m_source.getZAxisTitle();
  }
  /**
   * The tab and the sourceRef entry are added before the build, so buildContourChart can find the
   * new tab at getTabCount()-1; a NumberFormatException during the build leaves both in place and
   * is rethrown with a new message.
   */
  public void set3DChart(String chart_title,String pane_title,String viewType)
                                      throws NumberFormatException
  {
    m_chart = new Chart3D();
    ml_chart = new LabeledChart(m_chart);
    ml_chart.setTitle(pane_title);
    p_chart = new PrintableChartPanel(ml_chart);

    pane.addTab(chart_title,p_chart);
    sourceRef = (PlotSourceReference[])ArrayUtils.add(sourceRef,new PlotSourceReference(m_source,chart_title));
    try {
      if(viewType.equals(SURFACE_VIEW))
        buildSurfaceChart(true,m_grades);
      else
      if(viewType.equals(CONTOUR_VIEW))
        buildContourChart(0,true);
    }
    catch(NumberFormatException nfe)
    {
      throw new NumberFormatException("SetPlot NumberFormatException");
    }

  }

 /**
  * Copies the current dialog fields into a new Record; initFromDialog adds a cloned source and the
  * current charts. The Record stored is a further clone, so callers fetch the last element to edit
  * the stored one. A failed clone stores nothing, and the range fields must already be loaded.
  */
 private void saveRecord()
 {
   m_record = new Record();
   m_record.xTitle = m_xTitle;
   m_record.yTitle = m_yTitle;
   m_record.zTitle = m_zTitle;
   m_record.zRange = m_zMinMax.clone();
   m_record.yRange = m_yMinMax.clone();
   m_record.xRange = m_xMinMax.clone();
   m_record.xUnit = m_xUnit;
   m_record.yUnit = m_yUnit;
   m_record.xType = m_xType;
   m_record.yType = m_yType;
   m_record.initFromDialog();
   if(m_plotRecords == null)
      m_plotRecords = new Vector(5);
    try
    {
           Record cl = (Record) m_record.clone();
           m_plotRecords.addElement(cl);
    }
  catch(CloneNotSupportedException e) { }
  }
  /**
   * A rebuild (isNewRecord false) reloads ranges from m_source, which restoreRecord has set to the
   * Record's source, so absolute mode takes effect; a new record uses the ranges just loaded by
   * setPlotSource.
   */
  private void buildSurfaceChart(boolean isNewRecord, int grades)
                                      throws NumberFormatException
  {
        MathAxisMapper mx,my,mz;
        if(!isNewRecord) loadRanges();
        mx = new MathAxisMapper(m_xMinMax[0],m_xMinMax[1]);
        my = new MathAxisMapper(m_yMinMax[0],m_yMinMax[1]);
        NormalizedMathRange x = (NormalizedMathRange)mx.getRange();
        NormalizedMathRange y = (NormalizedMathRange)my.getRange();
        // Only X and Y get at least 10 axis steps; the Z mapper keeps its own step choice.
        x.setMinimumSteps(10);
        x.adjustSteps();
        y.setMinimumSteps(10);
        y.adjustSteps();
        mz = new MathAxisMapper(m_zMinMax[0], m_zMinMax[1]);
        axisX = new Axis3DX(mx);
        axisY = new Axis3DY(my);
        axisZ = new Axis3DZ(mz);
        m_xTitle= m_source.getXAxisTitle();
        axisX.setTitle(m_xTitle);
        axisX.style.setFont("title",title_fnt);
        m_yTitle= m_source.getYAxisTitle();
        axisY.setTitle(m_yTitle);
        axisY.style.setFont("title",title_fnt);
        m_zTitle= m_source.getZAxisTitle();
        if(m_zCoeff!=0)
          m_zTitle+=" *10^"+(int)m_zCoeff;
        axisZ.setTitle(m_zTitle);
        axisZ.style.setFont("title",title_fnt);
        // Each grid lies in the zero plane of one axis and is spanned by the other two mappers.
        Grid gridX = new Grid(new PlaneMapper3DX(0),my,mz);
        Grid gridY = new Grid(new PlaneMapper3DY(0),mx,mz);
        Grid gridZ = new Grid(new PlaneMapper3DZ(0),mx,my);

        NormalizedMatrix m = m_source.getMatrix();
        if(isNewRecord)
        {
          saveRecord();
          // The stored element is a clone of m_record, so it is fetched again to set its view
          // fields.
          int idx = m_plotRecords.size()-1;
          m_record = (Record)m_plotRecords.elementAt(idx);
          m_record.viewType = SURFACE_VIEW;
          m_record.mode="normal";
          m_record.rotator = m_rotator = new ChartRotator();
          m_record.pointer = m_pointer = new PointerPlugin();

       }


	SurfaceSeries series = new SurfaceSeries(m);
	 ContourMap proj = new ContourMap(new PlaneMapper3DZ(0),m);
        // Zero grades falls back to 15, the same default as m_grades.
        if(grades==0)grades = 15;
        proj.setContourCount(grades);
        series.setFillPalette(ContourMap.createDefaultPalette(grades));
        proj.setFillPalette(ContourMap.createDefaultPalette(grades));
        // On a rebuild the old rotator is deactivated and removed before reset, and any exception
        // there is only logged; a fresh rotator then replaces it.
        if(!isNewRecord)
        {
          try{
                if(m_record.rotator!=null)
                {
                  m_record.rotator.deactivate();
                  m_chart.removePlugin(m_record.rotator);
                }
              } catch(Exception ex) {System.out.println("Nothing to deactivate"); }
              m_record.rotator = new ChartRotator();
              m_pointer = m_record.pointer;
        }
        m_chart.reset();
        m_chart.setAxis(axisX,axisY,axisZ);
        m_chart.setObjects(new ChartObject[] {gridX,gridY,gridZ,axisX,axisY,axisZ,series});
        // A pointer is added only for a new record or when none exists; otherwise the Record's
        // existing pointer is reused and just given the new series below.
        if(isNewRecord || m_pointer==null)
        {
          if(m_pointer==null)
           m_record.pointer = m_pointer = new PointerPlugin();
           m_chart.addPlugin(m_pointer);
        }
        m_pointer.setSurface(series);
        if(m_record.rotator==null)
          m_record.rotator = m_rotator = new ChartRotator();
        m_chart.addPlugin(m_record.rotator);

        // A tab coming from a contour map holds a 2D chart panel, so the 3D chart gets a new
        // wrapper and panel placed in the selected tab.
        if(m_record.viewType.equals(CONTOUR_VIEW))
        {
          m_record.labeledChart= ml_chart = new LabeledChart(m_chart);
                p_chart= new PrintableChartPanel(ml_chart);
                p_chart.setBackground(Color.lightGray);
      	          pane.setComponentAt(pane.getSelectedIndex(),p_chart);
        }

        m_record.viewType = SURFACE_VIEW;

  }
 /**
  * Reloads ranges from the Record's source and stores the same array objects in both the Record
  * and the dialog fields, so an in-place change to m_zMinMax, as doLineChart makes, also shows in
  * m_record.zRange.
  */
 private void restoreRecord()
 {
   int idx = pane.getSelectedIndex();
   m_record = (Record)m_plotRecords.elementAt(idx);
   m_source = m_record.source;
   m_record.xRange = m_xMinMax = m_source.getXRange();
   m_record.yRange = m_yMinMax = m_source.getYRange();
   m_record.zRange = m_zMinMax = m_source.getZRange();
   m_chart = m_record.chart3D;
   ml_chart= m_record.labeledChart;
 }
  /**
   * Draws the matrix as a 2D contour map with a legend of grades value bands; zero grades uses
   * m_grades. A new record puts the panel in the last tab, a rebuild in the selected one.
   */
  private void buildContourChart(int grades,boolean isNewRecord)
  {
    if(grades==0)grades= m_grades;
    if(isNewRecord)
    {
      saveRecord();
      int idx = m_plotRecords.size()-1;
      m_record = (Record)m_plotRecords.get(idx);
      m_record.viewType = CONTOUR_VIEW;
      m_record.mode="normal";
    }
    else
    { restoreRecord(); }
    NormalizedMatrix m = m_source.getMatrix();
	int xR = m.resolutionX;
	int yR = m.resolutionY;

    MathAxisMapper mx=new MathAxisMapper();
    MathAxisMapper my=new MathAxisMapper();
    my.setRange(m_yMinMax[0],m_yMinMax[1]);
    mx.setRange(m_xMinMax[0],m_xMinMax[1]);
    NormalizedMathRange x = (NormalizedMathRange)mx.getRange();
    NormalizedMathRange y = (NormalizedMathRange)my.getRange();
    x.setMinimumSteps(10);
    x.adjustSteps();
    y.setMinimumSteps(10);
    y.adjustSteps();
    Axis2DX ax = new Axis2DX(mx);
    Axis2DY ay = new Axis2DY(my);
    m_xTitle = m_source.getXAxisTitle();
    ax.setTitle(m_xTitle);
    ax.style.setFont("title",title_fnt);
    m_yTitle = m_source.getYAxisTitle();
	ay.setTitle(m_yTitle);
    ay.style.setFont("title",title_fnt);
    ay.setTitlePosition(1);
	ContourMap map = new ContourMap(new PlaneMapper2D(),m);
    map.setContourCount(grades);
	 Chart2D mc = new Chart2D();
	 mc.reset();
    mc.setObjects(new ChartObject[]{map,ax,ay});
    mc.setYAxis(ay);
    mc.setXAxis(ax);
    ml_chart = new LabeledChart(mc);
    /* Legend 	*/
    Legend.Entry[] entrys = new Legend.Entry[grades];
    // Bands split |zMax - zMin| evenly: with Z from 0 to 3 and 15 grades each band is 0.2 wide, so
    // entry 0 spans 0 to 0.2 and entry 14 spans 2.8 to 3.
    double range = Math.abs(m_zMinMax[1]-m_zMinMax[0])/grades;
    String num = "";
    // Legend colours come from the same palette call with the same count, one colour per band.
    Color[] palette = ContourMap.createDefaultPalette(grades);
    for(int i=0;i<grades;i++)
    {
       num = UtilsLeo.trimDoubleToString(m_zMinMax[0]+i*range,3);
       num+="-"+UtilsLeo.trimDoubleToString(m_zMinMax[0]+(i+1)*range,3);
       entrys[i] = new Legend.Entry(num,new LegendBoxSymbol(palette[i]));
    }
    Legend legend = new Legend();
    legend.addEntries(entrys);
    legend.setMaxColumns(5);
     legend.style.setFont(Constants.buttons_font);
    ml_chart.setBottomView(legend);
    /* Record */
    if(isNewRecord) m_record.labeledChart= ml_chart;
   p_chart= new PrintableChartPanel(ml_chart);
    p_chart.setBackground(Color.lightGray);
    int selIdx = pane.getSelectedIndex();
    // A new record's tab is the last one, added by set3DChart just before this build.
    if(isNewRecord)
      selIdx = pane.getTabCount()-1;
    pane.setComponentAt(selIdx,p_chart);
    m_record.viewType = CONTOUR_VIEW;
  }
  /**
   * Draws one connected 3D line per X row of the matrix, each running across all Y columns, with a
   * legend keyed by the row's X value.
   */
  public void  doLineChart()
  {
      restoreRecord();

    NormalizedMatrix m = m_source.getMatrix();
	int xR = m.resolutionX;
	int yR = m.resolutionY;
    ConnectedSeries3D[] plot = new ConnectedSeries3D[xR];

    MathAxisMapper mzv = new MathAxisMapper();
    MathAxisMapper myv = new MathAxisMapper();
    MathAxisMapper mxv = new MathAxisMapper();
    Legend.Entry[] entrys = new Legend.Entry[xR];
    // Z values are scaled by a power of ten only when the floor of log10|zMax| exceeds 2 in size,
    // keeping two digits: zMax 25000 gives floor 4, scale 10^2, range max 250; zMax 0.0005 gives
    // floor -4, scale 10^-2, range max 0.05.
    double coeff = UtilsLeo.log10(Math.abs(m_zMinMax[1]));
    double log10_coeff = Math.floor(coeff);
    log10_coeff = (Math.abs(log10_coeff)>2)?
             ((log10_coeff>0)?log10_coeff-2:log10_coeff+2):0;
    if(log10_coeff!=0)
    {
      // Scaling is in place, but restoreRecord at the top reloads the range from the source before
      // each build.
      m_zMinMax[1]/=Math.pow(10,log10_coeff);
      m_zMinMax[0]/=Math.pow(10,log10_coeff);
    }
    myv.setRange(m_yMinMax[0],m_yMinMax[1]);
    mxv.setRange(m_xMinMax[0],m_xMinMax[1]);
    mzv.setRange(m_zMinMax[0],m_zMinMax[1]);
    mzv.setMinimumSteps(10);
    axisX = new Axis3DX(mxv);
    axisY = new Axis3DY(myv);
    axisZ = new Axis3DZ(mzv);
    m_xTitle= m_source.getXAxisTitle();
    axisX.setTitle(m_xTitle);
    axisX.style.setFont("title",title_fnt);
    m_yTitle = m_source.getYAxisTitle();
    axisY.setTitle(m_yTitle);
    axisY.style.setFont("title",title_fnt);
    m_zTitle = m_source.getZAxisTitle();
    if(log10_coeff!=0)
    	m_zTitle+=" *10^"+(int)log10_coeff;
    axisZ.setTitle(m_zTitle);
    axisZ.style.setFont("title",title_fnt);
    Grid gridX = new Grid(new PlaneMapper3DX(0),myv,mzv);
    Grid gridY = new Grid(new PlaneMapper3DY(0),mxv,mzv);
    Grid gridZ = new Grid(new PlaneMapper3DZ(0),mxv,myv);
    // Steps spread the rows evenly over each range: X from 400 to 800 with 5 rows gives xStep 100
    // and rows at 400, 500, ..., 800; a resolution of 1 divides by zero.
    double  yStep = (m_yMinMax[1]-m_yMinMax[0])/(yR-1);
    double xStep = (m_xMinMax[1]-m_xMinMax[0])/(xR-1);
    String num = "";
    Color[] colors = ContourMap.createDefaultPalette(xR);
    for(int i=0;i<xR;i++)
    {
      double val1 = m_xMinMax[0]+i*xStep;
   	  // build series line
      SimpleChartDataModel3D dataModel = new SimpleChartDataModel3D();
      for(int j=0;j<yR;j++)
      {
        double val2 = m_yMinMax[0]+j*yStep;
        // Matrix values lie in 0..1 and map linearly into the scaled Z range: 0.5 with range 0 to
        // 250 gives 125.
        double z = m.z[i][j]*(m_zMinMax[1]-m_zMinMax[0])+m_zMinMax[0];
  		dataModel.add(new Double(val1),new Double(val2),new Double(z));
  	}
   plot[i] = new ConnectedSeries3D(dataModel,mxv,myv,mzv);
   plot[i].setLineColor(colors[i]);
   num =UtilsLeo.trimWithSignDigit(m_record.xType,m_record.xUnit,val1);
   entrys[i] = new Legend.Entry(new String("@"+num),plot[i].createLegendSymbol());
	}
	m_chart.reset();
	m_chart.setAxis(axisX,axisY,axisZ);
    // Slots 0 to 5 hold the three axes and three grids; the series follow from slot 6.
    ChartObject[] mass = new ChartObject[plot.length+6];
    mass[0] = axisX; mass[1] = axisY; mass[2] = axisZ;
    mass[3] = gridX; mass[4] = gridY; mass[5] = gridZ;
    for(int i=6;i<plot.length+6;i++)
      mass[i] = plot[i-6];
    m_chart.setObjects(mass);

    Legend legend = new Legend();
    legend.addEntries(entrys);

    legend.setMaxColumns(2);
    legend.style.setFont(Constants.buttons_font);
    // A tab coming from a contour map needs a new 3D wrapper and panel; otherwise the existing
    // wrapper gets the legend on its right, 100 wide.
    if(m_record.viewType.equals(CONTOUR_VIEW))
    {
      m_record.labeledChart= ml_chart= new LabeledChart(m_chart);
      ml_chart.setRightView(legend,100);
      p_chart= new PrintableChartPanel(ml_chart);
      p_chart.setBackground(Color.lightGray);
      pane.setComponentAt(pane.getSelectedIndex(),p_chart);
    }
    else {
      ml_chart.setRightView(legend,100);
      repaint();
   }
      m_record.viewType = "line";
}
  /**
   * Showing packs the dialog and then sizes and centres it through UtilsLeo; hiding skips both.
   */
  public void setVisible(boolean visible)
  {
    if(visible)
    {
      pack();

    		UtilsLeo.sizeCenterDialog(this,10,20);
    }
    super.setVisible(visible);
  }

  /**
   * Removes the first Legend view from the selected Record's wrapper, the one the line view adds,
   * then rebuilds that tab as a surface with the given grades.
   */
  void redrawWithGrades(int grades)
  {
         restoreRecord();
         Enumeration e = ml_chart.getViews();
         while(e.hasMoreElements())
         {
          View v = (View)e.nextElement();
          if(v instanceof Legend)
          {
           ml_chart.removeView(v);
           break;
          }
         }
         buildSurfaceChart(false,grades);
    }

   /**
    * While active it listens for mouse presses on the chart container and maps them onto the
    * surface series set by setSurface.
    */
   class PointerPlugin extends AbstractChartPlugin implements MouseListener
  {
    SurfaceSeries surface;
    PlotToolTipManager tipManager;


    public PointerPlugin()
    {
      // Tooltips are shown over the tabbed pane, so pane must exist before a pointer is created.
      tipManager = new PlotToolTipManager(pane);

	}
	public void setSurface(SurfaceSeries s)
	{
 		surface = s;
	}

  public void activate()
  {
    chart().container().addMouseListener(this);
  }
  public void deactivate()
  {
    try{chart().container().removeMouseListener(this);}
    catch(Exception e){ System.out.println("Nothing to remove"); }
  }

  public void mouseClicked(MouseEvent e) { }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e)   { e.consume(); }
  public void mousePressed(MouseEvent e)
  {
    // A tab showing a contour map ignores presses.
    m_record = (Record)m_plotRecords.elementAt(pane.getSelectedIndex());
    if(m_record.viewType.equals(CONTOUR_VIEW)) {
     e.consume();
     System.out.println("Contour map - skip");
     return;
    }
    // Modifiers are compared for exact equality, so a button press with any extra modifier key
    // matches neither branch.
    int mode = e.getModifiers();
    Point3D pt = null;
    try {
          Projector3D p = (Projector3D)chart().projector();
          if(p==null) return;
          // No projector, no surface point or any exception returns without consuming the event.
          pt = surface.mapToSurfacePoint(e.getPoint());
          if(pt==null) return;
    }
    catch(Exception ex) { return; }
    e.consume();
    // Right button draws a dot straight onto the container's graphics, not as a chart object.
    if(mode==InputEvent.BUTTON3_MASK)
    {
      Graphics g = chart().container().getUpdateGraphics();
      Dot3DMarker d = new Dot3DMarker();
      d.setLocation(chart().projector(),pt);
      d.prepare(g);
      d.draw(g);
      d.reset();
    }
    else if(mode==InputEvent.BUTTON1_MASK)
    {
      m_record = (Record)m_plotRecords.elementAt(pane.getSelectedIndex());
      // Surface point coordinates lie in 0..1 and scale into the Record's ranges: X from 400 to
      // 800 with pt.a 0.25 gives 500.
      double x = pt.a; x=x*(m_record.xRange[1]-m_record.xRange[0])+m_record.xRange[0];
      double y = pt.b; y=y*(m_record.yRange[1]-m_record.yRange[0])+m_record.yRange[0];
      double z = pt.c; z=z*(m_record.zRange[1]-m_record.zRange[0])+m_record.zRange[0];
      String sx = UtilsLeo.trimWithSignDigit(m_record.xType,m_record.xUnit ,x);
      String sy = UtilsLeo.trimWithSignDigit(m_record.yType,m_record.yUnit ,y);
      String sz = "";
        // Ellipsometric angles are formatted with the Record's valueMode; other Z values are
        // trimmed to two digits.
        if(m_record.variableType.equals("ElliAngle"))
            sz= UtilsLeo.trimWithSignDigit(m_record.variableType,m_record.valueMode,z);
        else{
         String num = UtilsLeo.trimDoubleToString(z,2);
         sz = num;
        }
       String st = new String(
        m_record.xTitle+" = "+
        sx+"; \n"+
        m_record.yTitle+" = "+
        sy+"; \n"+
		m_record.zTitle+" = "+
        sz+";");
      // Wrapping in HTML pre keeps the "\n" breaks as separate tooltip lines.
      tipManager.showTipWindow(e.getPoint(),new String("<html><pre>"+st+"</pre></html>"));

    }
    e.consume();
  }
  /**
   * Releasing the left button alone hides the tooltip opened by a left press.
   */
  public void mouseReleased(MouseEvent e)
  {
    if(e.getModifiers()==InputEvent.BUTTON1_MASK)
      tipManager.hideTipWindow();
    e.consume();
  }
 }
  /**
   * Snapshot of one tab: its charts, plugins, cloned source, titles, units and ranges, and which
   * view it currently shows.
   */
  class Record implements Cloneable
  {
   public LabeledChart labeledChart;
   // 3D chart
   public Chart3D chart3D;
   public ChartRotator rotator;
   public ElliChartable3D source;
    public PointerPlugin pointer;

   public String viewType, mode;
   public String xTitle,yTitle,zTitle,variableType;
   public int xUnit, yUnit,valueMode;
   public String xType,yType;
   public double[] zRange,yRange,xRange;
   Record(){}
   /**
    * Types "1", "2" and "3" get valueMode 20 and "ElliAngle" gets 0; names ending in "Cos" or
    * "Tan" get 2 or 3 and become "ElliAngle"; any other type keeps valueMode 0.
    */
   public void initFromDialog()
   {
           int vt = ElliPlotDialog3D.this.m_zType;
      variableType = ElliVariable.getVariableType(vt);
      if(variableType.equals("1") || variableType.equals("2") || variableType.equals("3"))
        valueMode = 20;
      else
            if(variableType.equals("ElliAngle"))
        valueMode = 0;
      else
            if(variableType.endsWith("Cos"))
            {
        valueMode = 2;variableType = "ElliAngle";
            }
      else
            if(variableType.endsWith("Tan"))
            {
        valueMode = 3;variableType = "ElliAngle";
            }
      // The source is cloned by its concrete class; a source that is neither ElliPlotSource3D nor
      // MapPlotSource must be a SensPlotSource3D or the cast fails.
      try {
     			if(ElliPlotDialog3D.this.m_source instanceof ElliPlotSource3D)
     			{
     					source = (ElliPlotSource3D)((ElliPlotSource3D)ElliPlotDialog3D.this.m_source).clone();
     	}
     			else
     			if(ElliPlotDialog3D.this.m_source instanceof MapPlotSource)
     				             {
     					source = (MapPlotSource)((MapPlotSource)ElliPlotDialog3D.this.m_source).clone();
     			}
     			else
     			{
     					source = (SensPlotSource3D)((SensPlotSource3D)ElliPlotDialog3D.this.m_source).clone();
     			}
     		}
     		catch(CloneNotSupportedException ce)  { ce.printStackTrace();}
     		chart3D = ElliPlotDialog3D.this.m_chart;
      	labeledChart=ElliPlotDialog3D.this.ml_chart;
   }
   /**
    * Ranges and source are copied again; charts, rotator and pointer stay shared with the
    * original. The clone branch follows the dialog's current m_source class, not this Record's
    * source.
    */
   public Object clone() throws CloneNotSupportedException
   {
     Record r = (Record)super.clone();
     r.zRange  = zRange.clone();
     r.xRange = xRange.clone();
     r.yRange = yRange.clone();
     try {
               if(ElliPlotDialog3D.this.m_source instanceof ElliPlotSource3D)
               {
                 	r.source = (ElliPlotSource3D)((ElliPlotSource3D)source).clone();
               }
               else
               if(ElliPlotDialog3D.this.m_source instanceof MapPlotSource)
                           {
                r.source = (MapPlotSource)((MapPlotSource)source).clone();
            }
               else   {
               r.source = (SensPlotSource3D)((SensPlotSource3D)source).clone();
               }
           }
           catch(CloneNotSupportedException ce)  { ce.printStackTrace();}
        r.chart3D = chart3D;
           return r;
   }
  }

}
