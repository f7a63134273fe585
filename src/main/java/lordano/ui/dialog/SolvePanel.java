/*
 * Provides the "Solve For" panel that marks optical constants (N, K) of one film-stack layer or
 * the substrate for calculation or display at chosen wavelengths. initSolvePanel must run first:
 * it stores the listener and table model and builds the widgets, and setMeasModel must be called
 * before any "all" or range request, since those read the measured spectra. processSolveSelection
 * validates the text field with isInputValid, maps the combo index back to a material, then
 * dispatches by input form to the all, constraint, range, reset or single-wavelength path. Each
 * path edits the material's Parameter flags and constraints, and a successful pass ends by firing
 * a parameter-change event on the shared model.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.VariableUtil;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.MeasSpectraTableModel;

public class SolvePanel extends JPanel
{
  /**
   * Action command the Solve checkbox sends to m_action, so the receiver can tell this event apart
   * from others it handles.
   */
  public static final String SOLVE_OC = "SolveOC";
  /**
   * Receives the Solve checkbox events; it is detached and reattached in processSolveSelection
   * when input is rejected.
   */
  protected ActionListener m_action;
  /**
   * Source of the film stack for the wavelength limits, the layer list and the chosen material; it
   * is also the target of the final change event.
   */
  protected FilmstackTableModel m_model;

  protected JTextField tf_Wavelength;
  protected JLabel lbl_wlRange;
  protected JComboBox cb_Layer;
  protected JCheckBox solve_oc;
  protected JCheckBox chb_n;
  protected JCheckBox chb_k;

  /**
   * Measured spectra whose wavelengths feed the "all" and range paths; it stays null until
   * setMeasModel is called.
   */
  private MeasSpectraTableModel m_measModel;

  public SolvePanel()
  {
    super(true);
  }

  /**
   * Must be called once before the panel is shown, because buildUi reads m_model through
   * updateComponents and wires m_action to the Solve box.
   */
  public void initSolvePanel(ActionListener action, FilmstackTableModel model)
  {
    m_action = action;
    m_model = model;

    buildUi();
  }

  void setMeasModel(MeasSpectraTableModel model)
  {
    m_measModel = model;
  }

  /**
   * Lays the widgets on a 3-column GridBag: N and K boxes in column 0, the wavelength label, field
   * and range hint in column 1, and the layer label, combo and Solve box in column 2. One
   * constraints object is reused, so each widget's gridx and gridy must be set before
   * setConstraints copies them.
   */
  private void buildUi()
  {
    String[] tips;

    setBorder(Constants.getBorder(Constants.TITLE_BORDER, "Solve For"));
    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);

    Insets insets = new Insets(5, 5, 5, 5);
    int i_fill = GridBagConstraints.NONE;
    GridBagConstraints gbc = new GridBagConstraints
    (GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, i_fill, insets, 0, 0);

    gbc.gridx = 0;
    gbc.gridy = 0;
    chb_n = new JCheckBox("N");
    chb_n.setPreferredSize(new Dimension(50, 20));
    layout.setConstraints(chb_n, gbc);
    this.add(chb_n);

    gbc.gridx = 0;
    gbc.gridy = 1;
    chb_k = new JCheckBox("K");
    chb_k.setPreferredSize(new Dimension(50, 20));
    layout.setConstraints(chb_k, gbc);
    this.add(chb_k);

    gbc.gridx = 1;
    gbc.gridy = 0;
    JLabel lbl = new JLabel("Wavelength,nm");
    lbl.setPreferredSize(new Dimension(120, 20));
    layout.setConstraints(lbl, gbc);
    this.add(lbl);

    gbc.gridx = 1;
    gbc.gridy = 1;
    
    // Tooltip lines list the five accepted field formats, and isInputValid enforces the same
    // formats.
    tips = new String[] {"Use the following input options:",
    	"To calculate optical constant at specific wavelength: Wavelength in nm ",
    	"To calculate all optical constants: all",
    	"To calculate optical constants in specified range: min-max",
    	"To reset currently calculated optical constants: reset",
    	"To set constraints to calculated optical constants: -a,b",
    	"Canstraints are calculated as [value-a, value+b]"
    };
    tf_Wavelength = Handler.instance().createTextField("", 100, 20, tips);
    layout.setConstraints(tf_Wavelength, gbc);
    this.add(tf_Wavelength);
    
    gbc.gridx = 1;
    gbc.gridy = 2;
    lbl_wlRange = new JLabel();
    lbl_wlRange.setPreferredSize(new Dimension(120, 20));
    layout.setConstraints(lbl_wlRange, gbc);
    this.add(lbl_wlRange);
    
    gbc.gridx = 2;
    gbc.gridy = 0;
    JLabel llbl = new JLabel("Layer");
    llbl.setPreferredSize(new Dimension(100, 20));
    layout.setConstraints(llbl, gbc);
    this.add(llbl);

    gbc.gridx = 2;
    gbc.gridy = 1;
    cb_Layer = new JComboBox();
    cb_Layer.setPreferredSize(new Dimension(120, 20));
    layout.setConstraints(cb_Layer, gbc);
    this.add(cb_Layer);

    gbc.gridx = 2;
    gbc.gridy = 2;
    tips = new String[] {"Set selected optical parameter",
    	"for calculation or display"};
    
    solve_oc = new JCheckBox("Solve");
    solve_oc.setPreferredSize(new Dimension(100, 20));
    // Only the Solve box carries an action command and listener, so ticking or unticking it is
    // what starts processing on the receiver's side.
    solve_oc.setToolTipText(Handler.instance().assembleHtml(tips));
    solve_oc.setActionCommand(SOLVE_OC);
    solve_oc.addActionListener(m_action);
    layout.setConstraints(solve_oc, gbc);
    this.add(solve_oc);
    
    // Fills the range hint and the layer list from the current film stack right after
    // construction.
    updateComponents();
  }

  /**
   * Refreshes the hint and layer list from the film stack and clears all three checkboxes, so any
   * earlier selection has to be made again after a stack change.
   */
  public void updateComponents()
  {
    FilmStack fstack = m_model.getFilmstack();
    
    if(tf_Wavelength != null)
    {
      // Shows the allowed range, for example "[ 300 - 900 ] nm", which is the same limit
      // isWavelengthInRange applies.
      String s = "[ "
        + fstack.getMinWavelength().getDisplayValue(Wavelength.NM)
        + " - " 
        + fstack.getMaxWavelength().getDisplayValue(Wavelength.NM)
        + " ] nm";
      lbl_wlRange.setText(s);
    }

    int numLayers = fstack.getNumLayers();
    String[] labels = new String[numLayers+1];
    // Lists layers from top to bottom. With 3 layers, labels[0] is "Layer:3(...)" from
    // getLayer(2), labels[2] is "Layer:1(...)" from getLayer(0), and labels[3] is "Substrate";
    // processSolveSelection reverses this with nm_layers-sel_idx-1.
    for(int i = numLayers; i > 0; i--)
    {
      Material mat = fstack.getLayer(i - 1).getMaterial();
      String mat_name = mat.getName();
      labels[numLayers-i] = "Layer:"
        + String.valueOf(i)
        + "("
        + mat_name
        + ")";
    }

    labels[numLayers] = "Substrate";

    cb_Layer.setModel(new DefaultComboBoxModel(labels));
    
    chb_k.setSelected(false);
    chb_n.setSelected(false);
    solve_oc.setSelected(false);
  }

  /**
   * Accepts only positive wavelengths that also lie inclusively between the stack's minimum and
   * maximum, both taken in nm.
   */
  private boolean isWavelengthInRange(double wl)
  {
    return (wl > 0.0) && (wl >= m_model.getFilmstack().getMinWavelength().getValue(Wavelength.NM)) && (wl <= m_model.getFilmstack().getMaxWavelength().getValue(Wavelength.NM));
  }

  /**
   * Joins the wavelengths of every measured spectrum into one list, keeping repeats. It returns
   * null after warning the user when no spectra are loaded, and callers treat null as a stop.
   */
  protected List getAllWavelengths()
  {
  	ElliSpectrum[] ellispectra = m_measModel.getSpectra();
  	if(ellispectra == null)
  	{
  	  String[] str = new String[] {"NO measurement data is available", 
  	  					           "Please load measured data and try again"};
  	  Handler.instance().popMessage(str, "NO measured data", "warning");
  	  return null;
  	}
  	List wavelist = new ArrayList();
  	for(int i = 0; i < ellispectra.length; i++)
  	  wavelist.addAll(ellispectra[i].getAllWavelengths());
  	
  	return wavelist;
  }

  /**
   * Checks the field text in a fixed order and sets a red or normal border to match. Blank fails;
   * "all" and "reset" pass; a comma means constraints; a dash means a range; anything else must be
   * a single wavelength in range.
   */
  protected boolean isInputValid()
  {
    boolean isOk = true;
    String srange = tf_Wavelength.getText().trim();
    if(StringUtils.isBlank(srange))
    {
      Handler.instance().setSpecialBorder(tf_Wavelength, false);
      return false;
    }
    if(srange.equalsIgnoreCase("all") || srange.equalsIgnoreCase("reset"))
    {
  	  Handler.instance().setSpecialBorder(tf_Wavelength, true);
	    return true;
    }
    // The comma test comes before the dash test because constraint input such as "-0.1,0.2" also
    // contains '-'. The first margin must be <= 0 and the second >= 0, so "-0.1,0.2" passes and
    // "0.1,0.2" fails. A missing second part throws and is caught as invalid.
    if(srange.indexOf(',') != -1)
    {
      try
      {
        String[] ss1 = StringUtils.split(srange, ',');
        boolean v00 = UtilsLeo.stringToDouble(ss1[0]) <= 0.0;
        boolean v01 = UtilsLeo.stringToDouble(ss1[1]) >= 0.0;
        isOk = v00 && v01;
      } catch(Exception e) {
      	isOk = false;
      }
      
      Handler.instance().setSpecialBorder(tf_Wavelength, isOk);
      return isOk;
    }
    // For "400-700" both ends must pass isWavelengthInRange; a parse failure or a missing end is
    // caught and treated as invalid.
    if(srange.indexOf('-') != -1)
    {
      String[] s2 = null;
      try
      {
        s2 = StringUtils.split(srange, '-');
        boolean v0 = isWavelengthInRange(UtilsLeo.stringToDouble(s2[0]));
        boolean v1 = isWavelengthInRange(UtilsLeo.stringToDouble(s2[1]));
        isOk = v0 && v1;
        Handler.instance().setSpecialBorder(tf_Wavelength, isOk);
      }
      catch(Exception eee)
      {
        isOk = false;
      }
      Handler.instance().setSpecialBorder(tf_Wavelength, isOk);
    }
    else
    {
      // Starts at -1 so that text which fails to parse also fails the range check below.
      double d0 = -1.0D;
      try
      {
        d0 = UtilsLeo.stringToDouble(srange);
      } catch(NumberFormatException nfe) {
        isOk = false;
      }
      if(isWavelengthInRange(d0) && isOk)
        Handler.instance().setSpecialBorder(tf_Wavelength, true);
      else {
        Handler.instance().setSpecialBorder(tf_Wavelength, false);
        isOk = false;
      }
    }

    return isOk;
  }
  
  /**
   * Handles "reset". Per-wavelength parameters, recognised by '@' in the name, lose their
   * calculate and display flags: all of them when both boxes are ticked, otherwise only the "N@"
   * or "K@" ones matching the ticked box. The result is true whenever any '@' parameter exists,
   * even if none changed. With no parameters it returns false, and the caller then skips the
   * change event.
   */
  private boolean deselectOpticalParams(Material mat)
  {
  	boolean proceed = false;
  	ArrayList parmlist = mat.getCalcParameters();
    
  	if(parmlist == null || parmlist.isEmpty())
  	  return false;
    
    for(Iterator iter = parmlist.iterator(); iter.hasNext(); ) 
    {
      Parameter parameter = (Parameter)iter.next();
  	  if(parameter.getName().indexOf('@') != -1)
  	  {
  	    if((chb_n.isSelected() && chb_k.isSelected())
  	    || (chb_n.isSelected() && parameter.getName().indexOf("N@") != -1)
  	    || (chb_k.isSelected() && parameter.getName().indexOf("K@") != -1))
  	    {
  	      parameter.setCalculate(false);
  	      parameter.setDisplayed(false);
  	    }
  	    proceed = true;
  	  }
  	}
  	return proceed;
  }
  
  /**
   * Applies "a,b" margins to every '@' parameter, relative to its value in unit 3. With a value of
   * 2.0 and input "-0.1,0.2", the minimum becomes 1.9 and the maximum 2.2, after which
   * convertConstraints is called. Parameters without '@' keep their constraints.
   */
  private boolean setParameterConstraints(Material mat, String str)
  {
  	boolean proceed = false;
  	ArrayList parmlist = mat.getCalcParameters();
  	if(parmlist == null || parmlist.isEmpty())
  	  return false;
	  String[] coeffs = StringUtils.split(str, ',');
	  double[] margins = new double[]{UtilsLeo.stringToDouble(coeffs[0]),  UtilsLeo.stringToDouble(coeffs[1])};
  	for(Iterator iter = parmlist.iterator(); iter.hasNext(); ) 
  	{
    	Parameter parameter = (Parameter)iter.next();
  	  if(parameter.getName().indexOf('@') != -1)
  	  {
  	  	double val = parameter.getValueForUnit(3);
  	  	parameter.setConstraintMin(val + margins[0]);
  	  	parameter.setConstraintMax(val + margins[1]);
  	  	parameter.convertConstraints();
  	  	proceed = true;
  	  }
  	}
  	return proceed;
  }
  
  /**
   * Handles "min-max" for Tabular materials only; other types get a warning and false. Only
   * measured wavelengths inside the inclusive [min, max] that the material also accepts through
   * inRange are touched, so the range picks existing data points rather than creating a grid.
   */
  private boolean solveWavelengthRange(Material mat, FilmStack fstack, String srange)
  {
  	boolean proceed = true;
  	if(!(mat instanceof Tabular))
  	{
 	  String str[] = new String[] {"Wavelength Range option can be used only to Tabular material", 
 	  						       "Material: " + mat.getName() + " is " + mat.getMaterialType() + " type",
 	  						       "You can use specific wavelength to calculate n,k"};
 	  Handler.instance().popMessage(str, "Wavelength Range can NOT be applied", "warning");
  	  return false;
  	}
  	List wavelist = getAllWavelengths();
  	if(wavelist == null)
  	  return false;
  	Wavelength wlmin = null;
  	Wavelength wlmax = null;
  	try
  	{
  	  // Each end is trimmed before parsing, so "400 - 700" is also accepted here.
  	  String[] ss1 = StringUtils.split(srange, '-');
  	  wlmin = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(ss1[0].trim()));
  	  wlmax = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(ss1[1].trim()));
  	}
  	catch(Exception e)
  	{ 
  	  String str[] = new String[] {"Invalid range data: " + srange,
    	                                "Wavelengths should be in NM units",
    	                                "In the foillowing format: min-max",
    	                                "Please correct the input and try again"};
  	  Handler.instance().popMessage(str, "Invalid wavelength range", "warning");
  	  return false;
  	}

  	Wavelength wlength;
    Parameter[] pms;
    
    Iterator iter = wavelist.iterator();
    while(iter.hasNext())
    {
      wlength = (Wavelength)iter.next();
  	  if(wlength.lessThanEqual(wlmax) && wlmin.lessThanEqual(wlength) && ((Tabular)mat).inRange(wlength))
  	  {
        // A wavelength already in the table reuses its N and K parameters; otherwise addWavelength
        // creates them. This keeps repeated wavelengths from several spectra from being added
        // twice.
        if(!((Tabular)mat).hasWavelength(wlength))
          pms = ((Tabular)mat).addWavelength(wlength);
        else
        {
          int idx = ((Tabular)mat).getWavelengthIndex(wlength);
          pms = new Parameter[2];
          pms[0] = ((Tabular)mat).getParameter(idx, Tabular.N);
          pms[1] = ((Tabular)mat).getParameter(idx, Tabular.K);
        }
          
        // With Solve ticked, each of N and K is calculated and shown only if its box is ticked,
        // within wide fixed bounds of -100 to 100. With Solve unticked, both are switched off at
        // that wavelength.
        if(solve_oc.isSelected())
        {
          pms[0].setCalculate(chb_n.isSelected());
          pms[1].setCalculate(chb_k.isSelected());
          pms[0].setDisplayed(chb_n.isSelected());
          pms[1].setDisplayed(chb_k.isSelected());
          pms[0].setConstraintMin(-100.0);
          pms[1].setConstraintMin(-100.0);
          pms[0].setConstraintMax(100.0);
          pms[1].setConstraintMax(100.0);
        }
        else
        {
  	      pms[0].setCalculate(false);
          pms[1].setCalculate(false);
          pms[0].setDisplayed(false);
          pms[1].setDisplayed(false);    	
  	    }
      }     	
  	}

  	return proceed;
  }

  /**
   * Like the range path, but covers every measured wavelength the Tabular material accepts through
   * inRange, with no user bounds.
   */
  private boolean solveAllWavelengths(Material mat, FilmStack fstack)
  {
  	boolean proceed = true;
  	if(!(mat instanceof Tabular))
  	{
 	  String str[] = new String[] {"Keyword ALL can be used only to Tabular material", 
 	  						       "Material: " + mat.getName() + " is " + mat.getMaterialType() + " type",
 	  						       "You can use specific wavelength to calculate n,k"};
 	  Handler.instance().popMessage(str, "ALL can NOT be applied", "warning");
  	  return false;
  	}
  	List wavelist = getAllWavelengths();
  	
  	if(wavelist == null)
  	  return false;

  	Wavelength wlength;
    Parameter[] pms;
  	Iterator iter = wavelist.iterator();
    while(iter.hasNext())
    {
      wlength = (Wavelength)iter.next();
  	  if(((Tabular)mat).inRange(wlength))
  	  {
        if(!((Tabular)mat).hasWavelength(wlength))
          pms = ((Tabular)mat).addWavelength(wlength);
        else
        {
          int idx = ((Tabular)mat).getWavelengthIndex(wlength);
          pms = new Parameter[2];
          pms[0] = ((Tabular)mat).getParameter(idx, Tabular.N);
          pms[1] = ((Tabular)mat).getParameter(idx, Tabular.K);
        }
          
        if(solve_oc.isSelected())
        {
          pms[0].setCalculate(chb_n.isSelected());
          pms[1].setCalculate(chb_k.isSelected());
          pms[0].setDisplayed(chb_n.isSelected());
          pms[1].setDisplayed(chb_k.isSelected());
          pms[0].setConstraintMin(-100.0);
          pms[1].setConstraintMin(-100.0);
          pms[0].setConstraintMax(100.0);
          pms[1].setConstraintMax(100.0);
        }
        else
        {
  	      pms[0].setCalculate(false);
          pms[1].setCalculate(false);
          pms[0].setDisplayed(false);
          pms[1].setDisplayed(false);    	
  	    }
      }     	
  	}
  	
  	// After marking points to solve, table points left without a calculate flag are dropped and
  	// the stack's wavelength range is rescaled. This happens only when Solve is ticked.
  	if(solve_oc.isSelected())
  	{
  	  ((Tabular)mat).removeNoCalcPoints();
  	  fstack.scaleWavelengthRange();
  	}

  	return proceed;
  }


  /**
   * Runs when the Solve box changes. Input must be valid and at least one of N or K ticked;
   * otherwise the user is warned and the Solve box is unticked.
   */
  public void processSolveSelection()
  {
    boolean proceed = true;
    Material mat;
    String msg0 = "";
    String msg1 = "";
    String title = "";
    if(!isInputValid())
    {
      msg0 = "Wavelength value is invalid";
      msg1 = "Please correct and try again";
      title = "Input invalid";
      proceed = false;
    }
    else if(!chb_n.isSelected() && !chb_k.isSelected())
    {
      msg0 = "No optical parameter is selected";
      msg1 = "Please selected either N or K";
      title = "Missing data";
      proceed = false;
    }

    if(!proceed)
    {
      Handler.instance().popMessage(new String[]{msg0, msg1}, title, "warning");
      // The box is cleared with m_action detached and then reattached, so the listener stays
      // registered exactly once.
      solve_oc.removeActionListener(m_action);
      solve_oc.setSelected(false);
      solve_oc.addActionListener(m_action);
      return;
    }
    
    int sel_idx = cb_Layer.getSelectedIndex();
    FilmStack fstack = m_model.getFilmstack();
    int nm_layers = fstack.getNumLayers();
    mat = null;
    // The last combo entry is the substrate; other indices count from the top layer, so with 3
    // layers index 0 maps to getLayer(2).
    if(sel_idx == nm_layers)
      mat = fstack.getSubstrate();
    else
      mat = fstack.getLayer(nm_layers-sel_idx-1).getMaterial();
      
    String srange = tf_Wavelength.getText().trim();
    // Dispatch mirrors the order used in isInputValid: "all", then comma, then dash, then "reset",
    // then a single number. A helper returning false stops the method before the change event is
    // fired.
    if(srange.equalsIgnoreCase("all"))
    {
      if(!solveAllWavelengths(mat, fstack)) return;
    }
    else
    if(srange.indexOf(',') != -1)
    {
      if(!setParameterConstraints(mat, srange)) return;
    }
    else
    if(srange.indexOf('-') != -1)
    {
      if(!solveWavelengthRange(mat, fstack, srange)) return;
    }
    else
    if(srange.equalsIgnoreCase("reset"))
    {
      if(!deselectOpticalParams(mat)) return;
    }
    else
    { 
      // A single wavelength has already passed the range check in isInputValid, so this parse is
      // expected to succeed.
      Wavelength wlength = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(srange));
      if(mat instanceof Tabular)
      {
        int idx = -1;
        Parameter[] pms = null;
 
        if(!((Tabular)mat).hasWavelength(wlength))
          pms = ((Tabular)mat).addWavelength(wlength);

        // A null pms means the wavelength was already in the table, so the existing N and K
        // parameters are looked up by index.
        if(pms == null)
        {
          pms = new Parameter[2];
          idx = ((Tabular)mat).getWavelengthIndex(wlength);
          pms[0] = ((Tabular)mat).getParameter(idx, Tabular.N);
          pms[1] = ((Tabular)mat).getParameter(idx, Tabular.K);
        }
          
        if(solve_oc.isSelected())
        {
          pms[0].setCalculate(chb_n.isSelected());
          pms[1].setCalculate(chb_k.isSelected());
          pms[0].setDisplayed(chb_n.isSelected());
          pms[1].setDisplayed(chb_k.isSelected());
          pms[0].setConstraintMin(-100.0);
          pms[1].setConstraintMin(-100.0);
          pms[0].setConstraintMax(100.0);
          pms[1].setConstraintMax(100.0);
        }
        else
        {
  	      pms[0].setCalculate(false);
          pms[1].setCalculate(false);
          pms[0].setDisplayed(false);
          pms[1].setDisplayed(false);    	
  	    }
      }
      else
      {
        // Non-Tabular materials are cast to ParamMaterialBase and handled through display tags
        // such as "N@" plus the wavelength shown in angstroms. Tagged constants can only be
        // displayed, so ticking Solve opens the model-parameter dialog and unticking removes the
        // tags.
        String[] ntagk = new String[]{"N@" + wlength.getDisplayValue(Wavelength.ANGSTROM), "K@" + wlength.getDisplayValue(Wavelength.ANGSTROM)};
        if(chb_n.isSelected() && chb_k.isSelected())
        {
          if(solve_oc.isSelected())
            setParametricOC(ntagk, 2, (ParamMaterialBase)mat);
          else
          {
            ((ParamMaterialBase)mat).removeDisplayedOC(ntagk[0]);
            ((ParamMaterialBase)mat).removeDisplayedOC(ntagk[1]);
          }
        }
        else
        if(chb_n.isSelected())
          if(solve_oc.isSelected())
            setParametricOC(ntagk, 0, (ParamMaterialBase)mat);
          else
            ((ParamMaterialBase)mat).removeDisplayedOC(ntagk[0]);            
        else
        if(chb_k.isSelected())
          if(solve_oc.isSelected())
            setParametricOC(ntagk, 1, (ParamMaterialBase)mat);
          else
            ((ParamMaterialBase)mat).removeDisplayedOC(ntagk[1]);
      }
    }

    // Reached only when the chosen path finished without an early return, so listeners refresh
    // once per applied change.
    m_model.firePropertyChange(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, "0", "1");
  }

  /**
   * ntak selects the tags to add: 0 adds the N tag, 1 the K tag, and 2 both. A tag is added only
   * if it is not already displayed. The method then shows every model parameter in a toggle list
   * so the user can choose which ones the fit calculates directly.
   */
  protected void setParametricOC(String[] ntagk, int ntak, ParamMaterialBase mat)
  {
    if(ntak == 2)
    {
      if(!mat.hasDisplayedOC(ntagk[0])) mat.addDisplayedOC(ntagk[0]);
      if(!mat.hasDisplayedOC(ntagk[1])) mat.addDisplayedOC(ntagk[1]);
    }
    else
    {
      if(!mat.hasDisplayedOC(ntagk[ntak])) mat.addDisplayedOC(ntagk[ntak]);
    }

    JList list = new JList();
    LordanoListModel model = new LordanoListModel();
    list.setModel(model);
    list.setCellRenderer(new LabelListCellRenderer());

    List plist = Collections.list(mat.parameters());
    List pnames = VariableUtil.getParametersNamesList(plist);
    model.addLabelList(pnames);

    // Pre-selects the non-tagged parameters already marked for calculation, so the dialog opens
    // showing the current state.
    for(int i = 0; i < plist.size(); i++)
    {
      Parameter p = (Parameter)plist.get(i);
      if(p.getName().indexOf("@") == -1 && p.isCalculate())
        model.toggleLabelState(i);
    }

    JScrollPane spane = Handler.instance().createScrolledComponent(150, 100, list, "Parameters");
    list.addMouseListener(new MouseInputAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // Items are JLabels, as the cast requires. Presses on '@' entries are ignored, so only
        // model parameters can be toggled.
        if(((JLabel)list.getSelectedValue()).getText().indexOf("@") == -1)
          model.toggleLabelState(list.getSelectedIndex());
      }
    } );
    
    String[] tips = new String[] {"Optical constants for this material", 
    		                      "Can be only displayed - NOT DIRECTLY calculated", 
    		                      "Please select the model parameters for DIRECT calculation"};
    JPanel panel = new JPanel(true);
    panel.setLayout(new GridLayout(2, 1));
    JLabel lbl1 = new JLabel();
    lbl1.setPreferredSize(new Dimension(200, 50));
    lbl1.setText(Handler.instance().assembleHtml(tips));

    panel.add(lbl1);
    panel.add(spane);
    
    String[] options = {"Select", "Cancel"};
    int answerYN = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), 
                                                panel,
                                                "Parameters Selection", 
                                                JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.INFORMATION_MESSAGE,
                                                null,
                                                options,
                                                options[0]);
    // "Select" is option index 0, which equals OK_OPTION; "Cancel" or closing the dialog leaves
    // every flag unchanged. On Select, each listed parameter's calculate flag is set from its
    // selection state in the list.
    if(answerYN == JOptionPane.OK_OPTION)
    {
      int size = pnames.size();
      for(int i = 0; i < size; i++)
        mat.getParameterByName(model.getRecord(i)).setCalculate(model.isRecordSelected(i));
    }
  }
}
