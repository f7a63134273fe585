/*
 * A modal dialog that shows an ErrorSpectrum as a table, with the first table column holding the
 * variable and each later column one nominal parameter. Callers hand it the data through
 * setFilmstack, setWavelengthsList and setTable. Buttons plot the spectrum, store it in or reload
 * it from the current Cache, and export it to a .dat text file, while the combo box switches
 * between absolute and relative errors. Right-clicking a parameter column opens a popup that shows
 * that parameter, or all of its material's parameters, in an ErrorParamTableDialog. The popup
 * reads state that setFilmstack, setWavelengthsList and setTable have set, and it stores its own
 * click position in fields that the menu actions read later.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.List;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ErrorPlotSource;
import lordano.utils.config.TFPropMgr;
import lordano.utils.layout.LambdaLayout;
import lordano.utils.table.ErrorParameterModel;
import lordano.utils.table.ErrorTableModel;
import lordano.utils.table.MultiLineCellRenderer;
import lordano.utils.table.MultiLineHeaderRenderer;

/**
 * Besides building the widgets, this class keeps the displayed spectrum, the film stack and the
 * last right-click target as shared state for its action handlers.
 */
public class ErrorTableDialog extends JDialog
{
  /**
   * Spectrum currently shown; setTable and a cache reload replace it, and plotting, caching,
   * export and the popups all read it.
   */
  private ErrorSpectrum m_errSpec;
  private String[] rowLabel_;
  private FilmStack m_flm;
  private Color button_clr = Handler.instance().getButtonBackground();
  private Font button_fnt = Constants.buttons_font;
  private Font title_fnt = Constants.title_font;
  private Font list_fnt = Constants.list_font;
  private Category m_cat = Category.getInstance("lordano.ui.dialog.ErrorTableDialog");
  /**
   * Holds ErrorSpectrum.Absolute or Relative; onValueTypeChanged stores the combo index here
   * directly, so the item order in cb_type stands for the value type.
   */
  private int abs_values = ErrorSpectrum.Absolute;
  /**
   * Calculated parameters of the film stack minus any whose name ends in "Thickness"; the
   * right-click popup is offered only while this list is non-empty.
   */
  private java.util.List m_list;
  /**
   * m_mat, m_param, m_row and m_col are filled by showParamPopup at the time of the right-click
   * and only read by the popup menu actions afterwards.
   */
  private Material m_mat;
  private Parameter m_param;
  private java.util.List m_wl;
  private int m_row;
  private int m_col;

  /**
   * Makes addNotify add the window insets to the size only on the first call.
   */
  boolean frameSizeAdjusted = false;
  /**
   * The table's original row height, cached on the first setTable so that later calls double this
   * base value instead of the already doubled one.
   */
  private int baseRowHeight = -1;

  JPanel bp_buttons = new JPanel();
  JPanel bp_main = new JPanel();
  JPanel bp_table = new JPanel();
  JButton btn_cancel = new JButton();
  JButton btn_plot = new JButton();
  JButton btn_Help = new JButton();
  JButton btn_print = new JButton();
  JButton btn_cache = new JButton();
  JButton btn_Save = new JButton();
  JComboBox cb_type = new JComboBox();
  List lst_cache = new List(4);
  JLabel lbl_cache = new JLabel();
  JLabel lbl_title = new JLabel();
  JTable errorTable = new JTable();
  JScrollPane sp_errorTable = new JScrollPane();
  JPopupMenu pm_paramTrans = new JPopupMenu();
  JMenuItem mi_paramTrans = new JMenuItem("ParameterToNK");
	JMenuItem mi_allParamTrans = new JMenuItem("AllParametersToNK");

  public ErrorTableDialog(Frame parent)
  {
    // The dialog is modal, so showing it blocks the caller until it is hidden.
    super(parent, true);
    
    if(parent != null)
      parent.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
 
    // Content Pane
    getContentPane().setLayout(new BorderLayout(2, 2));
    // Goes through the overridden setVisible, which with false just hides the dialog.
    this.setVisible(false);

    getContentPane().add(bp_main, BorderLayout.CENTER);
    bp_main.setBorder(BorderFactory.createLineBorder(Color.black, 1));

    LambdaLayout bp_main_lay = new LambdaLayout();
    bp_main_lay.setColumnWidth(0, 150);
    bp_main.setLayout(bp_main_lay);
    bp_main.add(bp_buttons, "0,0,1,3,0,wh,2");


    // Button Panel
    LambdaLayout bp_buttons_lay = new LambdaLayout();
    bp_buttons.setLayout(bp_buttons_lay);

    btn_plot.setBackground(button_clr);
    btn_plot.setFont(button_fnt);
    btn_plot.setIcon(Handler.instance().getImage("small_chart.gif"));
    btn_plot.setBounds(22, 66, 106, 25);
    btn_plot.setText("Plot");
    btn_plot.setActionCommand("Plot");
    bp_buttons.add(btn_plot, "0,0,1,1,0,w,10");
    btn_cancel.setText("Cancel");
    btn_cancel.setActionCommand("Cancel");
    btn_cancel.setBackground(button_clr);
    btn_cancel.setFont(button_fnt);
    btn_cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
    btn_cancel.setBounds(22, 6, 106, 25);
    bp_buttons.add(btn_cancel, "0,1,1,1,0,w,10");
    btn_Help.setText("Help");
    btn_Help.setBackground(button_clr);
    btn_Help.setFont(button_fnt);
    btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
    btn_Help.setSize(new Dimension(106, 25));
    bp_buttons.add(btn_Help, "0,2,1,1,0,w,10");
    btn_cache.setBackground(button_clr);
    btn_cache.setFont(button_fnt);
    btn_cache.setIcon(Handler.instance().getImage("cache.gif"));
    btn_cache.setBounds(20, 186, 106, 25);
    btn_cache.setText("Cache");
    btn_cache.setActionCommand("Cache");
    bp_buttons.add(btn_cache, "0,3,1,1,0,w,10");
    btn_print.setBackground(button_clr);
    btn_print.setFont(button_fnt);
    btn_print.setIcon(Handler.instance().getImage("Print.gif"));
    btn_print.setBounds(20, 126, 106, 25);
    btn_print.setText("Print");
    btn_print.setActionCommand("Print");
    bp_buttons.add(btn_print, "0,4,1,1,0,w,10");

    btn_Save.setBackground(button_clr);
    btn_Save.setFont(button_fnt);
    btn_Save.setIcon(Handler.instance().getImage("SaveProject_.gif"));
    btn_Save.setBounds(20, 126, 106, 25);
    btn_Save.setText("SaveASCII");
    btn_Save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        saveAsciiFile(ae);
      }
    });
    bp_buttons.add(btn_Save, "0,5,1,1,0,w,10");

    // Items are added before the listener is attached, and index 0 must stay "Absolute" because
    // onValueTypeChanged tests the index against 0.
    cb_type.setFont(button_fnt);
    cb_type.setBounds(20, 126, 106, 25);
    cb_type.addItem("Absolute");
    cb_type.addItem("Relative");
    cb_type.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        onValueTypeChanged(ae);
      }
    });
    bp_buttons.add(cb_type, "0,6,1,1,5,w,10");

    // cache label and list
    lbl_cache.setHorizontalAlignment(SwingConstants.CENTER);
    lbl_cache.setFont(title_fnt);
    lbl_cache.setText("Cached Data");
    lbl_cache.setBackground(new Color(204, 204, 204));
    lbl_cache.setForeground(Color.black);
    lbl_cache.setBounds(4, 234, 128, 28);
    bp_buttons.add(lbl_cache, "0,7,1,1,5,w,10");
    lst_cache.setBackground(new Color(204, 204, 204));
    lst_cache.setFont(list_fnt);
    lst_cache.setBounds(10, 264, 92, 96);
    bp_buttons.add(lst_cache, "0,8,1,2,1,w,10");

    bp_buttons.setBorder(BorderFactory.createLineBorder(Color.black, 1));
    bp_buttons.validate();

    // Main Panel
    bp_table.setBorder(BorderFactory.createLineBorder(Color.black, 1));

    LambdaLayout bp_table_lay = new LambdaLayout();
    bp_table.setLayout(bp_table_lay);

    bp_main.add(bp_table, "1,0,1,3,0,wh,2");

    bp_table_lay.setRowHeight(0, 50);
    bp_table_lay.setRowHeight(1, 350);

    // Title
    lbl_title.setRequestFocusEnabled(false);
    lbl_title.setText("Estimated Absolute Errors");
    lbl_title.setFont(new Font("SansSerif", Font.BOLD, 16));
    lbl_title.setBounds(152, 12, 452, 36);
    bp_table.add(lbl_title, "0,0,1,1,0,,10");

    setupErrorTable();
    bp_table.add(sp_errorTable, "0,1,1,1,0,wh,10");

    // Both popup items act on the material and parameter recorded by the most recent
    // showParamPopup.
    pm_paramTrans.add(mi_paramTrans);
		mi_paramTrans.setPreferredSize(new Dimension(120, 27));
    mi_paramTrans.setBackground(button_clr);
    mi_paramTrans.setFont(button_fnt);
    mi_paramTrans.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        showParamTable(ae);
      }
		});
		pm_paramTrans.add(mi_allParamTrans);
		mi_allParamTrans.setPreferredSize(new Dimension(140, 27));
    mi_allParamTrans.setBackground(button_clr);
    mi_allParamTrans.setFont(button_fnt);
    mi_allParamTrans.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        showAllParamTable(ae);
      }
		});    

    setTitle("Error Estimates Table");

    enableHelp();

    // One listener serves Cancel, Plot, Cache and the cache list and tells them apart by event
    // source; the Save button and combo box have their own listeners.
    SymAction lSymAction = new SymAction();
    btn_cancel.addActionListener(lSymAction);
    btn_plot.addActionListener(lSymAction);
    // An AWT List fires an action event when an item is double-clicked or Enter is pressed, which
    // reloads that cached spectrum.
    lst_cache.addActionListener(lSymAction);
    btn_cache.addActionListener(lSymAction);
  }

  public ErrorTableDialog()
  {
    this((Frame)null);
  }

  public ErrorTableDialog(String title)
  {
    this();
    setTitle(title);
  }

  /**
   * Any failure while attaching help is printed and ignored, so the dialog still opens without
   * working help.
   */
  private void enableHelp()
  {
    try
    {
      TFPropMgr tmp = TFPropMgr.instance();
      tmp.getHelpBroker().enableHelpOnButton(btn_Help, "ErrorEstimatesTable_help" , null);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setWavelengthsList(java.util.List wl)
  {
    m_wl = wl;
  }

  /**
   * Collects the parameters right away, so the stack must be set before this call, and before any
   * right-click, since the popup looks up layers in it.
   */
  public void setFilmstack(FilmStack flm)
  {
    m_flm = flm;
    m_cat.debug(">>>>>>Set the filmstack");
    collectParameters();
  }

  // Sets to absolute values or percents
  public void setValueType(int type)
  {
    if(type == ErrorSpectrum.Absolute || type == ErrorSpectrum.Relative)
      abs_values = type;
  }

  /**
   * Only right-clicks are handled, and none at all when the film stack has no non-thickness
   * calculated parameters.
   */
  private void setupErrorTable()
  {
		sp_errorTable.setBorder(new TitledBorder(new LineBorder(Color.black), "Estimated Errors of Meeasured Parameters", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", Font.PLAIN, 11), java.awt.Color.black));
		sp_errorTable.setPreferredSize(new Dimension(300, 210));
    sp_errorTable.setMinimumSize(new Dimension(250, 150));
    errorTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    errorTable.getTableHeader().setBackground(button_clr);
    errorTable.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        if(!SwingUtilities.isRightMouseButton(e))
          return;

        if(getParameterList(ErrorTableDialog.this).isEmpty())
          return;

        showParamPopup(e);
      }
    });
    sp_errorTable.setViewportView(errorTable);
  }

  /**
   * Builds a fresh ErrorTableModel each time, so the current abs_values applies to every newly
   * shown spectrum.
   */
  public void setTable(ErrorSpectrum errSpec)
  {
    m_errSpec = errSpec;
    ErrorTableModel etm = new ErrorTableModel(errSpec);
    etm.setValueType(abs_values);
    errorTable.setModel(etm);
    TableColumn tcol;
    MultiLineHeaderRenderer mlhr = new MultiLineHeaderRenderer();
    Enumeration enu = errorTable.getColumnModel().getColumns();

    while(enu.hasMoreElements())
    {
      tcol = (TableColumn)enu.nextElement();
      tcol.setHeaderRenderer(mlhr);
    }
    // objectClass is loaded lazily and resolves to Object, making the multi-line renderer the
    // default for every cell.
    errorTable.setDefaultRenderer(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, new MultiLineCellRenderer());

    // For example, with a base height of 16 the rows become 32 on every call rather than growing
    // to 64, 128 and so on.
    int rowHeight = baseRowHeight > 0 ? baseRowHeight : (baseRowHeight = errorTable.getRowHeight());
    errorTable.setRowHeight(rowHeight * 2);

    // pack is followed by a fixed 550 by 550 size, which overrides the packed size.
    pack();
    setSize(550, 550);
  }

  /**
   * The list is cleared and refilled only when the cache holds error records; an empty cache
   * leaves the list as it was.
   */
  private void loadCacheList()
  {
    CacheMgr cacheMgr = CacheMgr.instance();
    Cache cache = cacheMgr.getCurrentCache();

    if(!cache.isEmpty(Cache.ERROR))
    {
      lst_cache.removeAll();
      Iterator iter = cache.getList(Cache.ERROR).iterator();
      while (iter.hasNext()) 
      {
        lst_cache.addItem((String)iter.next());
      }
    }
  }

  /**
   * The substrate comes first, then the layers in index order; only ParamMaterialBase materials
   * add parameters.
   */
  private java.util.List collectParameters()
  {
    java.util.List ll = new ArrayList();
    Material mat;
    mat = m_flm.getSubstrate();
    if (mat instanceof ParamMaterialBase)
      ll.addAll(((ParamMaterialBase)mat).getCalcParameters());

    int num = m_flm.getNumLayers();
    for (int ix = 0; ix < num; ix++)
    {
      mat = m_flm.getLayer(ix).getMaterial();
      if (mat instanceof ParamMaterialBase)
        ll.addAll(((ParamMaterialBase)mat).getCalcParameters());
    }
 		if(!ll.isEmpty())
 		{
 			int n_param = ll.size();
 			String pname = "";
 			// Walking backwards lets remove(i) run without shifting entries not yet visited, e.g.
 			// [a, bThickness, c] keeps c, drops bThickness, keeps a.
 			for(int i=n_param-1; i>=0; i--)
 			{
 				pname = ((Parameter)ll.get(i)).getName();
 				if(pname.endsWith("Thickness"))
 				{
 					ll.remove(i);
 					m_cat.info("Paraneter name= "+pname+" is Removed");
 				}
 				// Logged for every name, including the ones just removed.
 				m_cat.info("Paraneter name= "+pname);
 			}
 		}
 		else
 		{
 			m_cat.info("List is Empty");
 		}
    m_list = ll;
    return ll;
  }

  /**
   * Whenever it is shown, the dialog is placed at 50,50 on screen, whatever its earlier position.
   */
  public void setVisible(boolean b)
  {
    if(b)
    {
      setLocation(50, 50);
    }
    super.setVisible(b);
  }

  static public void main(String args[])
  {
    (new ErrorTableDialog()).setVisible(true);
  }

  /**
   * The size is read before the native peer exists, so the insets known afterwards can be added
   * once, e.g. 550 wide with 4-pixel side insets becomes 558.
   */
  public void addNotify()
  {
    // Record the size of the window prior to calling parents addNotify.
    Dimension size = getSize();

    super.addNotify();

    if(frameSizeAdjusted)
      return;
    
    frameSizeAdjusted = true;

    // Adjust size of frame according to the insets
    Insets insets = getInsets();
    setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
  }

  void hideDialog(ActionEvent event)
  {
    this.setVisible(false);
  }

  /**
   * A new hidden Frame serves as the plot dialog's owner, and the wait cursor is restored once
   * setVisible returns.
   */
  void plotErrors(ActionEvent event)
  {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    
  	ErrorPlotSource errPlotSource = new ErrorPlotSource(m_errSpec);
    Frame frm = new Frame();
    UtilsLeo.centerFrame(frm);
  	PlotDialog plotDialog = new PlotDialog(frm);
  	plotDialog.setPlot(errPlotSource, null);
  	plotDialog.setVisible(true);
    
    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * The selected item's text is the cache key, and the record it maps to is shown through setTable
   * with the current value type.
   */
  void loadCachedSpectrum(ActionEvent event)
  {
    String key = lst_cache.getSelectedItem();
    ErrorSpectrum repSpc = (ErrorSpectrum)CacheMgr.instance().getCurrentCache().getRecord(Cache.ERROR, key);
    setTable(repSpc);
  }

  /**
   * The default name counts the existing error records, so with two stored the suggestion is
   * "ErrorSpec 2"; a cancelled or empty input keeps that default.
   */
  void saveToCache(ActionEvent event)
  {
    CacheMgr cacheMgr = CacheMgr.instance();
    Cache cache = cacheMgr.getCurrentCache();

    String inValue = "ErrorSpec " + cache.getSize(Cache.ERROR);
    String [] inMsg =
    {
      "Please Input a Name for this Spectrum",
      "A Default Name is " + inValue,
      null
    };
    String input = Handler.instance().popInputDialog(inMsg, "Input Name", "info");
    if((input != null) && !input.equals(""))
      inValue = input;
    try
    {
      // A clone is stored, not the live object; if cloning is refused nothing is added, but the
      // list is still reloaded.
      cache.addCacheRecord(Cache.ERROR, inValue, m_errSpec.clone());
    }
    catch(CloneNotSupportedException ex)
    {
      ;
    }
    loadCacheList();
  }

  /**
   * The output has two header lines, then one line per variable value; with 2 parameters and 3
   * variable values it has 5 lines, each with 1 + 2*2 fields separated by commas.
   */
  private void writeErrorSpectrum(File file)
  {
    FileWriter filewriter = null;
    try
    {
			m_cat.debug("writeErrorSpectrum::Start try block");
	    filewriter = new FileWriter(file.getPath(), false);
	    m_cat.debug("create FileWriter");
			String linesep = System.getProperty("line.separator");
	    StringBuffer buf = new StringBuffer();

	    // description
	    buf.append("Variable");
 			// Spectrum rows are parameters and spectrum columns are variable values, which is why
 			// getError takes (j, i) below.
 			int n_params = m_errSpec.getNumRows();
	    for(int i=0; i<n_params; i++)
	    {
	      buf.append("  ,  ");
        buf.append("ParameterError(Max)");
        buf.append("  ,  ");
        buf.append("ParameterError(Avg)");
	    }
      buf.append(linesep);

      // The second header line names the variable, then each parameter twice, once for its max and
      // once for its average error.
      buf.append(m_errSpec.getVarName());
      for(int i=0; i<n_params; i++)
      {
        buf.append("   ,   ");
        buf.append(m_errSpec.getNominal(i).getName());
        buf.append("   ,   ");
        buf.append(m_errSpec.getNominal(i).getName());
      }
      buf.append(linesep);

	    filewriter.write(buf.toString(), 0, buf.length());

	    buf = new StringBuffer();
 			int n_var = m_errSpec.getNumColumns();
  		m_cat.debug("num_var= " + n_var);
    	m_cat.debug("num= " + n_params);
	    for(int i=0; i<n_var; i++)
	    {
	      buf.append(UtilsLeo.trimDoubleToString(m_errSpec.getVarValue(i), 4));
	      for(int j=0; j<n_params; j++)
	      {
        	m_cat.debug("i= " + i +" j= " + j);
          buf.append("  ,  ");
          // Errors are written in whichever mode, absolute or relative, is currently selected, so
          // the file matches what the table shows.
          buf.append(UtilsLeo.trimDoubleToString(m_errSpec.getError(j, i, abs_values), 4));
          buf.append("  ,  ");
          buf.append(UtilsLeo.trimDoubleToString(m_errSpec.getAvgError(j, i, abs_values), 4));
	      }
	      buf.append(linesep);
	    }
	    filewriter.write(buf.toString(), 0, buf.length());
	    filewriter.flush();
	    filewriter.close();
    }
    catch(FileNotFoundException fnfe)
    {
      m_cat.error(("Writing Error Resultsa Data"), fnfe);
    }
    catch(SecurityException se)
    {
      m_cat.error(("Security Exception"), se);
    }
    catch(IOException ioe)
    {
      m_cat.error(("Other Exception"), ioe);
    }
    finally
    {
      if(filewriter != null)
      {
        try
        {
          filewriter.close();
        }
        catch(IOException cioe)
        {
          m_cat.error(("Other Exception"), cioe);
        }
      }
    }
  }

  /**
   * The chooser opens in user.dir/simulation, created if missing; mkdir makes only that last
   * directory level.
   */
  void saveAsciiFile(ActionEvent event)
  {
    String _path_ = System.getProperty("user.dir") + File.separator + "simulation" + File.separator;
    File topPath = new File(_path_);
    if(!topPath.exists())
      topPath.mkdir();

    String dflFile = _path_ + "ErrorEstimate";
    File dfl = new File(dflFile);
    File dest = Handler.instance().saveFile(dfl.getParent(), "SavingErrorEstimationResultsToASCII", dfl.getName());
    if(dest == null)
    {
      return;
    }
    String fileName = dest.getName();
    String filePath = dest.getParent();
    // If does't have dat suffix, add it
		if(!(fileName.endsWith("dat") || fileName.endsWith("DAT")))
    {
	    String baseName;
			if(fileName.indexOf(".") != -1)
        baseName = fileName.substring(0, fileName.indexOf("."));
	    else
      	baseName = fileName;
      dest = new File(filePath, baseName+".dat");
    }
    writeErrorSpectrum(dest);
  }
  
  /**
   * Updates the model already installed instead of rebuilding it, so it expects setTable to have
   * put an ErrorTableModel in the table first.
   */
  void onValueTypeChanged(ActionEvent event)
  {
    abs_values = cb_type.getSelectedIndex();
    ((ErrorTableModel)errorTable.getModel()).setValueType(abs_values);
    if(abs_values == 0)
      lbl_title.setText("Estimated Absolute Errors");
    else
      lbl_title.setText("Estimated Relative Errors");
  }

	void showParamPopup(MouseEvent e)
	{
		Point pnt = e.getPoint();
		m_col = errorTable.columnAtPoint(pnt);
		// Column 0 holds the variable, and -1 means the click was outside any column; neither has
		// a parameter to show.
		if(m_col == 0 || m_col < 0)
			return;
            
	  // Table column c shows spectrum row c-1, hence the offset.
	  String sParamName = m_errSpec.getNominal(m_col-1).getName();
		m_cat.debug("Selected name= " + sParamName + " Column= " + m_col);
		if(sParamName.endsWith("Thickness"))
			return;
                
		if(sParamName.startsWith("substrate") )
		{
			m_mat = m_flm.getSubstrate();
			if(!(m_mat instanceof ParamMaterialBase))
				return;                       
		}
		else
		{
      // Names not starting with "substrate" carry a 1-based layer number before the first
      // underscore, e.g. a name "2_X" selects getLayer(1).
      int id_layer = Integer.parseInt(sParamName.substring(0, sParamName.indexOf("_")));                            
      m_mat = m_flm.getLayer(id_layer - 1).getMaterial();
 			if(!(m_mat instanceof ParamMaterialBase))
				return;                       
                
		}
		m_param = m_mat.getParameterByName(sParamName);
		m_row = errorTable.rowAtPoint(pnt);      
		// "All parameters" is disabled when the material has only one calculated parameter, since
		// it would show the same thing as the single item.
		if(((ParamMaterialBase)m_mat).getCalcParameters().size() == 1)
			mi_allParamTrans.setEnabled(false);
		else
			mi_allParamTrans.setEnabled(true);
                
    pm_paramTrans.show(errorTable, e.getX() + 30, e.getY() + 10);                        
  }         

	/**
	 * Shows one parameter: the row and column recorded at the right-click are passed to the model
	 * as a single-element column array.
	 */
	void showParamTable(ActionEvent event)
	{
		m_cat.info("PopUp menu is selected");
		int numRows = m_wl.size();
		java.util.List calcParams = new ArrayList(1);
		calcParams.add(m_param);
		int[] columns = new int[1];
		columns[0] = m_col;    

		ErrorParameterModel tm = new ErrorParameterModel(m_errSpec, (ParamMaterialBase)m_mat, m_wl, calcParams, m_row, columns);    

    // A throwaway JFrame owns the modal dialog; show blocks until the dialog closes, after which
    // the frame is disposed.
    JFrame frame = new JFrame();
    frame.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());

    UtilsLeo.centerFrame(frame);
		ErrorParamTableDialog ptd = new ErrorParamTableDialog(frame,true);
		ptd.setTable(tm);
		ptd.show();
		frame.dispose();
  }    

	/**
	 * Shows every calculated parameter of the clicked material, with getRowsMatchNames mapping
	 * their names to the spectrum rows passed as columns.
	 */
	void showAllParamTable(ActionEvent event)
	{
		java.util.List calcParams = ((ParamMaterialBase)m_mat).getCalcParameters();
		int n_params = calcParams.size();
		String[] names;
		names = new String[n_params];
		for(int i=0; i<n_params; i++)
		{
			names[i] = ((Parameter)calcParams.get(i)).getName();
		}
		int[] columns = m_errSpec.getRowsMatchNames(names);

		ErrorParameterModel tm = new ErrorParameterModel(m_errSpec, (ParamMaterialBase)m_mat, m_wl, calcParams, m_row, columns);                    

    JFrame frame = new JFrame();
    frame.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());

    UtilsLeo.centerFrame(frame);
		ErrorParamTableDialog ptd = new ErrorParamTableDialog(frame, true);
		ptd.setTable(tm);
		ptd.show();
		frame.dispose();
	}

  /**
   * Static accessor used by the anonymous mouse listener to read m_list.
   */
  static java.util.List getParameterList(ErrorTableDialog _this)
	{
		return _this.m_list;
	}

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError, so a missing class surfaces as an
   * Error rather than a checked exception.
   */
  static Class loadClass(String s)
	{
	  try
	  {
	    return Class.forName(s);
	  }
  	catch(ClassNotFoundException _ex)
	  {
	    throw new NoClassDefFoundError(_ex.getMessage());
	  }
	}
  
  static Class objectClass;


  /**
   * Dispatches by event source; an event from any other component is ignored.
   */
  class SymAction implements java.awt.event.ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Object object = event.getSource();
      if(object == btn_cancel)
      {
        hideDialog(event);
      }
      else if(object == btn_plot)
      {
        plotErrors(event);
      }
      else if(object == lst_cache)
      {
        loadCachedSpectrum(event);
      }
      else if(object == btn_cache)
      {
        saveToCache(event);
      }
    }
  }
}
