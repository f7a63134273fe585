/*
 * Builds the image review window: a menu bar, a toolbar of drawing tools and a tab control that
 * ImageReviewCntl also knows, so that image, measurement and calculation tabs share one container.
 * Every menu item and toolbar button reports to the one ActionMenu listener, which picks the work
 * by the item's action command string. Images come from the file chooser, from files dropped on
 * the tabs, or from records on the data server. Each route builds an ImageOpener, runs it off the
 * event thread, and hands the parsed panels to a TabCreator that adds the tabs. Most image
 * commands get the current image from ImageReviewCntl and, when they change pixels or geometry,
 * first record an undo step in ImageActionsHistory.
 */
package lordano.image;

import com.jgoodies.plaf.HeaderStyle;

import ij.gui.Toolbar;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.DbManager;
import lordano.image.Image3D.Interactive3DSurfacePlot;
import lordano.io.DataSourceServer;
import lordano.io.TransmissionData;
import lordano.ui.dialog.DataFileDrop;
import lordano.ui.dialog.DragAndDropFile;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.TFCTabcontrol;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.parse.FileReadException;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: main dialog for Viewing images and all Image related functions</p>
 *
 */
public class ImageReviewDialog extends JFrame implements DataFileDrop{
  private static Category logger = Category.getInstance(ImageReviewDialog.class.getName());
  /**
   * Action commands for the Rotate and Zoom menus. ActionMenu passes the rotate ones unchanged to
   * ImageReviewCntl.rotateImage and the zoom ones to ZoomExecuter, so their values must agree with
   * what those classes expect.
   */
  public final static String ROTATE_FLIP_HORIZONTALLY = "flip_horizontally";
  public final static String ROTATE_FLIP_VERTIALLY = "flip_vertically";
  public final static String ROTATE_90_RIGHT = "90_right";
  public final static String ROTATE_90_LEFT = "90_left";
  public final static String ROTATE_ARBIT = "rot_arbit";
  public final static String ZOOM_IN = "zoom_in";
  public final static String ZOOM_OUT = "zoom_out";
  public final static String ZOOM_ORIGINAL = "zoom_original";
  public final static String ZOOM_FIT = "zoom_fit";
  public final static String ZOOM_TO_SELECTION = "zoom_to_selection";

  /**
   * Tool ids. ActionMenu passes them straight to ImageJ's Toolbar.setTool, and they are also
   * indexes into toolCommands. The gaps at 10 and 13 have no tool here, and CROSSHAIR is just
   * another name for POINT.
   */
  public static final int 	RECTANGLE = 0;
  public static final int 	OVAL = 1;
  public static final int 	POLYGON = 2;
  public static final int 	FREEROI = 3;
  public static final int 	LINE = 4;
  public static final int 	POLYLINE = 5;
  public static final int 	FREELINE = 6;
  public static final int 	POINT = 7;
  public static final int 	CROSSHAIR = POINT;
  public static final int 	WAND = 8;
  public static final int 	TEXT = 9;
  public static final int 	MAGNIFIER = 11;
  public static final int 	HAND = 12;
  public static final int 	ANGLE = 14;
  public static final int 	MAGNIFIER_MINUS = 15;

  /**
   * Indexed by tool id, so each button's command can be turned back into its id. For example,
   * toolCommands[HAND] is toolCommands[12], which is "hand". The empty strings at 10 and 13 keep
   * the later entries at the right index.
   */
  private static final String[] toolCommands = {"rectangle","oval","polygon",
                                                "freeform","line","polyline",
                                                "freeline","crosshair","wand",
                                                "text","","magnifier_plus","hand",
                                                "","angle","magnifier_minus"};

  /**
   * Static and replaced each time a dialog builds its menu bar. The worker-thread runners and
   * other classes, through getProgressMeter, report through whichever meter was created last.
   */
  private static MiniProgressPanel progressMeter;

  /**
   * Shared by all menu items and toolbar buttons. createMenuBar creates it, and that must happen
   * before createToolBar runs.
   */
  private ActionMenu action_;
  /**
   * May be null if setFilmstack is never called. It is handed to the setup panel only at the
   * moment that panel is created.
   */
  private FilmStack m_currFlm;
  /**
   * Null whenever the "Calculation Setup" tab is absent. The close handler resets it to null, and
   * ensureCalcTabs rebuilds the panel when it finds it null.
   */
  private ImageCalcPrepPanel m_calcPrep;
  /**
   * The close handler matches the two calculation tabs by their exact titles, so a title changed
   * in ensureCalcTabs must also be changed there.
   */
  private TFCTabcontrol tb_main;
  /**
   * Null whenever the "Calculation Run" tab is absent. It follows the same rebuild rule as
   * m_calcPrep.
   */
  private TabPanelCalcProgress m_calcProgress;
  /**
   * Starts at 0, which is RECTANGLE. After each toolbar toggle event it holds the chosen tool, or
   * HAND after a deselect, and ActionMenu pushes it to the ImageJ Toolbar.
   */
  private int m_toolID;
  /**
   * Non-null once registered. This guards against registering a second listener, and it lets
   * closeDialog remove exactly this instance.
   */
  private PropertyChangeListener m_serverListener;


  /**
   * The order of calls matters. initFrame calls createMenuBar, which creates action_.
   * createToolBar then attaches action_ to every button, so swapping the two calls would give the
   * buttons a null listener.
   */
  public ImageReviewDialog() {
    initFrame();
    createToolBar();
  }


  /**
   * Returns the meter of the most recently built dialog, or null if no dialog has been constructed
   * yet.
   */
  public static MiniProgressPanel getProgressMeter(){ return progressMeter;}

  /**
   * If the calculation tabs already exist they are not rebuilt, so the existing setup panel keeps
   * the film stack it was created with.
   */
  public void setFilmstack(FilmStack filmstack) {
    m_currFlm = filmstack;
    ensureCalcTabs();
  }

  /**
   * Builds the menu bar, then the tab control, then its close rules, drop target and server
   * listener. pack() only gives a first size; show() later replaces it with a near full-screen
   * size.
   */
  private void initFrame(){
    getContentPane().setLayout(new BorderLayout());
    this.setTitle("Image Analysis");
    // Closing from the window frame hides the frame, detaches the data-server listener, shuts the
    // controller down and disposes the frame, in that order.
    addWindowListener(new WindowAdapter(){
                            public void windowClosing(WindowEvent e) {
                              closeDialog();
                            }
                        });
    // The frame icon is loaded through Handler's image lookup by file name.
    this.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
    createMenuBar();
    tb_main = new TFCTabcontrol();
    getContentPane().add(tb_main);
    // Registering the tab control lets the controller add, look up and remove image tabs in the
    // same container this frame shows.
    ImageReviewCntl.instance().registerTabPanel(tb_main);
    // Decides whether a tab may close. Consuming the TabActionEvent stops the close. Measurement
    // tabs close only if the controller agrees to unregister them. The two calculation tabs close
    // only after the user confirms. Any other tab closes without a check.
    tb_main.addActionListener(new ActionListener(){
                                    public void actionPerformed(ActionEvent ev) {
                                      if (ev.getActionCommand().equals("close")){
                                        // An index of -1 means the action did not target a real
                                        // tab, so nothing is checked.
                                        int index = ((org.netbeans.swing.tabcontrol.event.TabActionEvent)ev).getTabIndex();
                                        if (index != -1) {
                                          String name = tb_main.getTitleAt(index);
                                          if (ImageReviewCntl.instance().isRegisteredMeasurement(name)){
                                            // unregisterMap returning false means the controller
                                            // refused, so the event is consumed and the tab stays
                                            // open.
                                            if (!ImageReviewCntl.instance().unregisterMap(name)) {
                                              ((org.netbeans.swing.tabcontrol.event.TabActionEvent)ev).consume();
                                            }
                                          } else {
                                            // closing default - setup & progress
                                            if (name.equals("Calculation Setup") ||
                                                name.equals("Calculation Run")){
                                              logger.info("Closing default tab");
                                              String[] msg = {
                                                  "Do you want to close one of default Calculation Tabs?",
                                                  "This tab will be automatically restored ",
                                                  "When you load new data "
                                              };
                                              String[] but = {"Close Tab", "Cancel"};
                                              // The buttons are {"Close Tab", "Cancel"}, so a
                                              // result of 1 means Cancel was chosen and the close
                                              // is vetoed. Cancel is also the default button.
                                              if (Handler.instance().popOptionDialog(msg, "Calculation Tab Closing", "warning", but, but[1]) == 1) {

                                                ((org.netbeans.swing.tabcontrol.event.TabActionEvent)ev).consume();
                                              } else {
                                                // Clearing the field lets ensureCalcTabs, reached
                                                // through setFilmstack or a later image load, create
                                                // a fresh panel and tab.
                                                if (name.equals("Calculation Setup")){
                                                  m_calcPrep = null;
                                                } else {
                                                  m_calcProgress = null;
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                  );
    // Files dropped on the tab area reach this frame, which implements DataFileDrop.
    new DragAndDropFile(this).addDropTarget(tb_main);
    // Registered once per dialog. closeDialog removes it again.
    registerDataServerListener();
    pack();
  }

  private void registerDataServerListener(){
    // The early return keeps repeated calls from stacking listeners on the server.
    if (m_serverListener != null) return;
    DataSourceServer.instance().addPropertyChangeListener(
        m_serverListener = new PropertyChangeListener(){

          public void propertyChange(PropertyChangeEvent evt){
            // Events are ignored unless the server is set to deliver to the image destination, so
            // records meant for other destinations are left alone.
            if (!DataSourceServer.instance().getDestination().equals(DataSourceServer.DESTINATION_OPTION_IMAGE)) return;
            if (!evt.getPropertyName().equals("DATA_RECEIVED")) return;
            // Only the event name and the server's state are checked. The payload is always read
            // from the server itself, not from the event's values.
            if (DataSourceServer.instance().hasData()){
              Object o = DataSourceServer.instance().getData();
              if (o == null) return;
              // The queue holds TransmissionData records; the payload is their bytes.
              byte[] ba = ((TransmissionData)o).getData();
              ByteArrayInputStream in = new ByteArrayInputStream(ba);
              // Parsing is handed to the ThreadPool, so the listener's thread returns at once.
              processDataServerStream(in);
            }
          }
        });
  }

  /**
   * Only passes the reference through to the controller; this frame does not keep it.
   */
  public void setTFCReference(TFCompanion frame){
    ImageReviewCntl.instance().setReference(frame);
  }

  /**
   * Fills the screen less a small margin before centring. For example, a 1280x1024 screen gives a
   * 1270x1004 frame.
   */
  public void show() {
    Dimension dim = this.getToolkit().getScreenSize();
    dim.height -= 20;
    dim.width -= 10;
    this.setSize(dim);
    UtilsLeo.centerFrame(this);
    super.show();
  }

  /**
   * Every item goes through createMenuItem2, so each one reports to action_ with the command given
   * as its last argument. The visible title plays no part in dispatch. Several items share a
   * command: "Save" and "TIFF" both send "tiff", and "Export calculations" and "Text Image" both
   * reach exportCalculation. The three Adjust commands double as frame keys for
   * TaskFramesRegistry.
   */
  private void createMenuBar(){
    action_ = new ActionMenu();
    JMenuBar mb = new JMenuBar();
    JMenu tmp = Handler.instance().createMenuElement("File",KeyEvent.VK_L);
    mb.add(tmp);
    tmp.add(createMenuItem2("Import Data", KeyEvent.VK_O, Event.CTRL_MASK, "Open Image File", "open_file")); // Open generic image file


    tmp.addSeparator();
    tmp.add(createMenuItem2("Save", KeyEvent.VK_S, Event.CTRL_MASK, "Save file", "tiff"));
    JMenu m = Handler.instance().createMenuElement("SaveAs", -1);
    tmp.add(m);
    m.add(createMenuItem2("JPEG", -1, -1, "Save in jpeg format","jpeg"));
    m.add(createMenuItem2("GIF", -1, -1, "Save in gif format","gif"));
    m.add(createMenuItem2("PNG", -1, -1, "Save in gif format","png"));
    m.add(createMenuItem2("TIFF", -1, -1, "Save in tiff format","tiff"));
    m.add(createMenuItem2("TIFF Compressed", -1, -1, "Save in tiff format zipped","tiff_zip"));
    m.add(createMenuItem2("Text Image", -1, -1, "Save as text image","text_image"));
    m.add(createMenuItem2("Raw Data", -1, -1, "Save in Raw data format","raw"));
    m.add(createMenuItem2("BMP", -1, -1, "Save in bmp data format","bmp"));
    tmp.add(createMenuItem2("Export calculations", -1, -1, "Export calculation data", "export_calculation"));

    tmp.addSeparator();
    JMenuItem tmp0 = createMenuItem2("Print", -1 ,-1, "Print image", "print");
    tmp.add(tmp0);
    // Print is added but disabled, so its "print" command is never sent.
    tmp0.setEnabled(false);
    tmp.addSeparator();
    tmp.add(createMenuItem2("Close", -1, -1, "Close this dialog", "exit"));

    tmp = Handler.instance().createMenuElement("Image",KeyEvent.VK_I);
    mb.add(tmp);
    tmp.add(createMenuItem2("Undo", KeyEvent.VK_Z, Event.CTRL_MASK, "Undo previous action", "undo"));
    tmp.addSeparator();
    m = Handler.instance().createMenuElement("Adjust", -1);
    tmp.add(m);
    m.add(createMenuItem2("Brightness-Contrast", -1, -1, "Adjust brightness", "Contrast Adjuster"));
    m.add(createMenuItem2("Window Level-Background", -1, -1, "Adjust background","Window Level"));
    m.add(createMenuItem2("Color Balance", -1, -1, "Adjust Color Balance","Color Balance"));
    m.add(createMenuItem2("Threshold", -1, -1, "Adjust threshold", "adjust_threshold"));
    tmp.addSeparator();
    tmp0 = createMenuItem2("Duplicate", KeyEvent.VK_D, Event.CTRL_MASK, "Copy selection", "copy");
    tmp.add(tmp0);
    tmp.add(createMenuItem2("Shrink (Average)", -1, -1, "Shrink Image","shrink"));
    tmp.add(createMenuItem2("Scale Image", -1, -1, "Scale image","scale"));
    m = Handler.instance().createMenuElement("Rotate", -1);
    tmp.add(m);
    m.add(createMenuItem2("Flip Horizontally", -1, -1, "Flip Horizontally", ROTATE_FLIP_HORIZONTALLY));
    m.add(createMenuItem2("Flip Vertically", -1, -1, "Flip Vertically", ROTATE_FLIP_VERTIALLY));
    m.add(createMenuItem2("Rotate 90 deg right", -1, -1, "Rotate 90 deg right", ROTATE_90_RIGHT));
    m.add(createMenuItem2("Rotate 90 deg left", -1, -1, "Rotate 90 deg left", ROTATE_90_LEFT));
    m.add(createMenuItem2("Rotate at arbitrary angle", -1, -1, "Rotate arbitrarily", ROTATE_ARBIT));
    m = Handler.instance().createMenuElement("Zoom", -1);
    tmp.add(m);
    m.add(createMenuItem2("Zoom In", KeyEvent.VK_ADD, Event.CTRL_MASK, "Zoom In", ZOOM_IN));
    m.add(createMenuItem2("Zoom Out", KeyEvent.VK_SUBTRACT, Event.CTRL_MASK, "Zoom Out", ZOOM_OUT));
    m.add(createMenuItem2("Original Zoom", KeyEvent.VK_O, Event.ALT_MASK, "Original Zoom", ZOOM_ORIGINAL));
    m.add(createMenuItem2("Zoom to Fit", KeyEvent.VK_F, Event.ALT_MASK, "Fit to view Zoom", ZOOM_FIT));
    m.add(createMenuItem2("Zoom Selection", KeyEvent.VK_S, Event.ALT_MASK, "Zoom Selection", ZOOM_TO_SELECTION));
    m = Handler.instance().createMenuElement("Color scheme(LUT)", -1);
    tmp.add(m);
    m.add(createMenuItem2("Invert LUT",-1,-1,"Invert LUT","invert"));
    m.add(createMenuItem2("Fire",-1,-1,"Fire color scheme","fire"));
    m.add(createMenuItem2("Grays",-1,-1,"Grays color scheme","grays"));
    m.add(createMenuItem2("Ice",-1,-1,"Ice color scheme","ice"));
    m.add(createMenuItem2("Spectrum",-1,-1,"Spectrum color scheme","spectrum"));
    m.add(createMenuItem2("RGB-322",-1,-1,"RGB-322 color scheme","rgb322"));
    m.add(createMenuItem2("Red",-1,-1,"Red color scheme","red"));
    m.add(createMenuItem2("Green",-1,-1,"Green color scheme","green"));
    m.add(createMenuItem2("Blue",-1,-1,"Blue color scheme","blue"));
    m.add(createMenuItem2("Cyan",-1,-1,"Cyan color scheme","cyan"));
    m.add(createMenuItem2("Magenta",-1,-1,"Magenta color scheme","magenta"));
    m.add(createMenuItem2("Yellow",-1,-1,"Yellow color scheme","yellow"));
    m.add(createMenuItem2("Red-Green",-1,-1,"Red-Green color scheme","redgreen"));

    tmp = Handler.instance().createMenuElement("Process Image", KeyEvent.VK_P);
    mb.add(tmp);
    tmp.add(createMenuItem2("Smooth",-1,-1,"Smooth using 3x3 pixels","smooth"));
    tmp.add(createMenuItem2("Sharpen",-1,-1,"Sharpen","sharpen"));
    m = Handler.instance().createMenuElement("Images Math ...", -1);
    tmp.add(m);
    m.add(createMenuItem2("Math Operations on Images", -1, -1, "Math operation on the images", "image_math_op"));
    m.add(createMenuItem2("Advanced Math Operations", -1, -1, "Math operation on the images","image_adv_math_op"));
    tmp.add(createMenuItem2("Enhance Contrast", -1, -1, "Contrast","contrast"));

    tmp = Handler.instance().createMenuElement("Analyze Image", KeyEvent.VK_A);
    mb.add(tmp);
    tmp.add(createMenuItem2("Profile", -1, -1, "Profile","dynamic_profile"));
    tmp.add(createMenuItem2("Simple 3D plot", -1, -1, "Simple 3D plot","plot_3d_simple"));
    tmp.add(createMenuItem2("Interactive 3D plot", -1, -1, "Fancy 3D plot","plot_3d_fancy"));
    tmp.add(createMenuItem2("Histogram",-1,-1,"Histogram","histogram"));
    tmp.add(createMenuItem2("Add Scale Bar",-1,-1,"ScaleBar","scale_bar"));
    tmp.add(createMenuItem2("Set Calibration",-1,-1,"Calibration","calibration"));
    tmp = Handler.instance().createMenuElement("Windows", KeyEvent.VK_W);
    mb.add(tmp);
    tmp.add(createMenuItem2("Toggle Image View", KeyEvent.VK_V, Event.CTRL_MASK,
                            "Toggle between expanded view and information view", "toggle_view"));

    // Client properties read by the JGoodies look and feel for the menu bar's header style and
    // flat (non-3D) rendering.
    mb.putClientProperty("jgoodies.headerStyle",HeaderStyle.BOTH);
    mb.putClientProperty("Plastic.is3D",Boolean.FALSE);
    this.setJMenuBar(mb);
    // progress meter on the right side of the menu bar
    progressMeter = new MiniProgressPanel();
    // Preferred, maximum and minimum sizes are all fixed at 200x10, so the layout cannot stretch
    // the meter when the glue takes up spare space.
    progressMeter.setPreferredSize(new Dimension(200,10));
    progressMeter.setMaximumSize(new Dimension(200,10));
    progressMeter.setMinimumSize(new Dimension(200,10));
    // last is the number of menus before the glue goes in. The glue lands at index last and the
    // meter at last+1, after it. With 5 menus, the glue is at 5 and the meter at 6, right-aligned.
    int last = mb.getComponentCount();
    mb.add(Box.createHorizontalGlue());
    mb.add(progressMeter, last+1);

  }

  /**
   * Cheap check run after each load. The creation work is left to ensureCalcTabs.
   */
  private void initCalcPanels() {
    if (m_calcPrep == null || m_calcProgress == null) ensureCalcTabs();
  }

  /**
   * Creates only the calculation tabs that are missing, so it is safe to call repeatedly. Creating
   * the setup tab also selects it. The run tab is added without changing the selection.
   */
  private void ensureCalcTabs() {
    if (m_calcPrep == null) {
      m_calcPrep = new ImageCalcPrepPanel();
      m_calcPrep.setFilmStack(m_currFlm);
      int index = tb_main.addTab("Calculation Setup",m_calcPrep);
      tb_main.setSelectedIndex(index);
    }
    if (m_calcProgress == null) {
      m_calcProgress = new TabPanelCalcProgress();
      tb_main.addTab("Calculation Run", m_calcProgress);
    }
  }

  /**
   * Wraps Handler's item factory: it attaches the shared listener and sets the action command
   * ActionMenu matches on.
   */
  private JMenuItem createMenuItem2(String title, int cut, int flag, String text, String action){
    JMenuItem m = Handler.instance().createMenuItem(title,cut,flag,text);
    m.addActionListener(action_);
    m.setActionCommand(action);
    return m;
  }

  /**
   * All buttons share one ButtonGroup, so at most one tool is pressed at a time. Each button's
   * command comes from toolCommands by tool id, which ActionMenu maps back to the id. Magnifier
   * and hand use icon images found by file name. The other buttons use the shapes painted by
   * IconFactory.
   */
  private void createToolBar(){
    JToolBar tb = new JToolBar();
    tb.setName("Imaging Toolbar");
    tb.setFloatable(false);
    tb.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
    tb.putClientProperty("jgoodies.headerStyle",HeaderStyle.BOTH);
    JToggleButton b = null;
    ButtonGroup bg = new ButtonGroup();
    // A 4x4 separator goes before each button to space them evenly.
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Rectangular ROI selection", IconFactory.rectangleIcon, action_);
    b.setActionCommand(toolCommands[RECTANGLE]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Oval ROI selection", IconFactory.ovalIcon, action_);
    b.setActionCommand(toolCommands[OVAL]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Polygon ROI selection", IconFactory.polygonIcon, action_);
    b.setActionCommand(toolCommands[POLYGON]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Free ROI selection", IconFactory.freeROIIcon, action_);
    b.setActionCommand(toolCommands[FREEROI]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Line selection", IconFactory.lineIcon, action_);
    b.setActionCommand(toolCommands[LINE]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Poly-Line selection", IconFactory.polyLineIcon, action_);
    b.setActionCommand(toolCommands[POLYLINE]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Freehand Line selection", IconFactory.freeLineIcon, action_);
    b.setActionCommand(toolCommands[FREELINE]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Point tracing tool selection", IconFactory.pointIcon, action_);
    b.setActionCommand(toolCommands[POINT]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Wand tool selection", IconFactory.wandIcon, action_);
    b.setActionCommand(toolCommands[WAND]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton("palette_zoom.gif", "Image ZoomIn selection (hold Alt or Ctrl to ZoomOut) ", null, action_);
    b.setActionCommand(toolCommands[MAGNIFIER]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton("palette_hand.gif", "Hand tool selection: image panning and ROI adjustments", null, action_);
    b.setActionCommand(toolCommands[HAND]);
    tb.add(b);
    bg.add(b);
    tb.addSeparator(new Dimension(4,4));
    b = Handler.instance().createPalleteBarButton(null, "Angle tool selection", IconFactory.angleIcon, action_);
    b.setActionCommand(toolCommands[ANGLE]);
    tb.add(b);
    bg.add(b);

    // Placed NORTH in the content pane, above the tab control added in initFrame.
    getContentPane().add(tb, BorderLayout.NORTH);
  }

  /**
   * A single dispatcher for menu items and toolbar buttons. Exactly one branch of the if/else
   * chain runs per command. For tool buttons, being selected sets that tool and being deselected
   * falls back to HAND.
   */
  class ActionMenu implements ActionListener{

    public void actionPerformed(ActionEvent e) {
      // Both JMenuItem and JToggleButton are AbstractButtons, so one cast reads the command from
      // either kind of source.
      String command =((AbstractButton) e.getSource()).getActionCommand();
      if (command.equals("exit")) closeDialog();
      else if (command.equals(toolCommands[RECTANGLE])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = RECTANGLE;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[OVAL])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = OVAL;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[POLYGON])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = POLYGON;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[FREEROI])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = FREEROI;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[LINE])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = LINE;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[POLYLINE])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = POLYLINE;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[FREELINE])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = FREELINE;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[POINT])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = POINT;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[POINT])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = POINT;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[WAND])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = WAND;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[TEXT])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = TEXT;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[MAGNIFIER])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = MAGNIFIER;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[HAND])) {
        // HAND has no deselect branch, so m_toolID stays HAND either way.
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = HAND;
      } else if (command.equals(toolCommands[ANGLE])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = ANGLE;
        else m_toolID = HAND;
      } else if (command.equals(toolCommands[MAGNIFIER_MINUS])) {
        if (((JToggleButton)e.getSource()).isSelected()) m_toolID = MAGNIFIER_MINUS;
        else m_toolID = HAND;
      } else if (command.equals("import_file_text_image")) {
        openImageFile();
      } else if (command.equals("import_file_text")) {
        // measurement importer
        MeasurementOpenerRunner el = new MeasurementOpenerRunner();
        // The opener thread starts only when the opener reports itself valid. Otherwise the
        // command ends without further action.
        if (el.isOpenerValid()) {
          Thread th = new Thread(el, "Measurement Opener thread");
          th.start();
          th = null;
        }

      } else if (command.equals("open_file")) {
        // import image from various formats
        ImageOpener el = new ImageOpener();
        // hasSource is false when the user cancels the chooser or the server selection, and then
        // no thread is started.
        if (el.hasSource()) {
          Thread th = new Thread(el, "Image Opener thread");
          th.start();
          th = null;
        }
      } else if (command.equals("jpeg") ||
                 command.equals("gif") ||
                 command.equals("png") ||
                 command.equals("tiff") ||
                 command.equals("tiff_zip") ||
                 command.equals("bmp") ||
                 command.equals("raw")) {
        // The command string doubles as the format name handed to ImageFileSaver.
        exportImage(command);
      } else if (command.equals("plot_3d_fancy")) {
        plotSurface3D();
      } else if (command.equals("plot_3d_simple")) {
        addSurfacePlot();
      } else if (command.equals("dynamic_profile")){
        showDynamicProfile();
      } else if (command.equals("invert") ||
                 command.equals("fire") ||
                 command.equals("grays") ||
                 command.equals("ice") ||
                 command.equals("spectrum") ||
                 command.equals("rgb322") ||
                 command.equals("red") ||
                 command.equals("green") ||
                 command.equals("blue") ||
                 command.equals("cyan") ||
                 command.equals("magenta") ||
                 command.equals("yellow") ||
                 command.equals("redgreen")) {
        // LUT commands need a current image. The command string is the LUT name passed to
        // LutLoaderEigen.
        if (ImageReviewCntl.instance().getCurrentImage() != null)
          applyLut(command);
        else showNoImageMessage();
      } else if (command.equals("export_calculation") ||
                 command.equals("text_image")){
        ImageReviewCntl.instance().exportCalculation(tb_main);
      } else if (command.equals("shrink")){
        ImageReviewCntl.instance().shrinkImage();
      } else if (command.equals("scale")){
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null) {
          ImageScaler sc = new ImageScaler(image);
          // Scaling runs on the ThreadPool, so the event thread is not held while ImageScaler
          // works.
          ThreadPool.instance().addRequest(sc);
        } else {
          showNoImageMessage();
        }

      } else if (command.equals(ROTATE_FLIP_HORIZONTALLY) ||
                 command.equals(ROTATE_FLIP_VERTIALLY) ||
                 command.equals(ROTATE_90_RIGHT) ||
                 command.equals(ROTATE_90_LEFT) ||
                 command.equals(ROTATE_ARBIT)){
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null) {
          // The history entry is taken before the rotation so that undo can restore the earlier
          // geometry.
          ImageActionsHistory.instance().addAction(image, image.getTitle(), ImageActionsHistory.GEOMETRY);
          ImageReviewCntl.instance().rotateImage(command);
        } else {
          showNoImageMessage();
        }
      } else if (command.equals("smooth")) {
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null) {
          // The pixel snapshot is taken before smooth() changes the processor's pixels.
          // updateAndDraw then redraws the image from the changed pixels.
          ImageActionsHistory.instance().addAction(image, image.getTitle(), ImageActionsHistory.PIXELS);
          ImageProcessor p = image.getProcessor();
          p.smooth();
          image.updateAndDraw();
        } else showNoImageMessage();
      } else if (command.equals("sharpen")) {
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null) {
          ImageActionsHistory.instance().addAction(image, image.getTitle(), ImageActionsHistory.PIXELS);
          ImageProcessor p = image.getProcessor();
          p.sharpen();
          image.updateAndDraw();
        } else showNoImageMessage();
      } else if (command.equals("contrast")) {
        if (ImageReviewCntl.instance().getCurrentImage() != null) {
          ContrastEnhancer cn = new ContrastEnhancer();
          ThreadPool.instance().addRequest(cn);
        } else showNoImageMessage();
      } else if (command.equals("image_math_op")){
        // The calculators combine images, so any loaded image is enough. No current selection is
        // required.
        if (!ImageReviewCntl.instance().hasImages()) {
          showNoImageMessage();
        } else {
          ImageCalculator m = new ImageCalculator();
          ThreadPool.instance().addRequest(m);
        }
      } else if (command.equals("image_adv_math_op")){
        if (!ImageReviewCntl.instance().hasImages()) {
          showNoImageMessage();
        } else {
          ImageCalculatorPlus m = new ImageCalculatorPlus();
          ThreadPool.instance().addRequest(m);
        }
      } else if ( command.equals(ZOOM_IN) ||
                 command.equals(ZOOM_OUT) ||
                 command.equals(ZOOM_ORIGINAL) ||
                 command.equals(ZOOM_FIT) ||
                 command.equals(ZOOM_TO_SELECTION)) {
        ImagePanel ip = ImageReviewCntl.instance().getCurrentImagePanel();
        if (ip == null) {
          showNoImageMessage();
        } else {
          try {
            // Zooming runs on the ThreadPool. Any failure in building or queuing it is only
            // logged.
            ZoomExecuter ze = new ZoomExecuter(ip, command);
            ThreadPool.instance().addRequest(ze);
            ze= null;
          }catch(Exception ee){logger.error("Problem with zoom execution", ee);}
        }
      } else if (command.equals("copy")) {
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null) {
          ImageReviewCntl.instance().addDuplicateImage(image);
        } else showNoImageMessage();
      } else if (command.equals("scale_bar")) {
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        // If there is no image, or the image cannot process data, the command does nothing and
        // shows no message.
        if (image != null && image.canProcessData()) {
          ImageActionsHistory.instance().addAction(image,image.getTitle(),ImageActionsHistory.PIXELS);
          new ScaleBar(image).processScale();
        }
      } else if (command.equals("calibration")) {
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null) {
          ImageActionsHistory.instance().addAction(image, image.getTitle(), ImageActionsHistory.PIXELS);
          new CalibrationPanel(image).showDialog();
        }
      } else if (command.equals("histogram")) {
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null) {
          // Histograms are not opened for plot or chart images. Those cases end without a message.
          if (!image.isDataType(ImagePlusEigen.TYPE_PLOT) && !image.isDataType(ImagePlusEigen.TYPE_CHART) ) {
            try{TaskFramesRegistry.activateFrame("histogram_frame", image);
            } catch (Exception ee){logger.error("Problem in Histogram thread",ee);}
          }
        }
      } else if (command.equals("adjust_threshold")){
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null && !image.isDataType(ImagePlusEigen.TYPE_PLOT) && !image.isDataType(ImagePlusEigen.TYPE_CHART) ) {
          try{
            TaskFramesRegistry.activateFrame("Threshold_frame", image);
          } catch (Exception ee){logger.error("Problem in threshold thread");}
        } else {
          String[] msg = {"Threashold cannot be applied to the current image",
                          "Select another image an try again"};
          Handler.instance().popMessage(msg, "Invalid image", "warning");
        }

      } else if (command.equals("undo")){
        // Reverts the latest step recorded through ImageActionsHistory.addAction.
        ImageActionsHistory.instance().undoStep();
      } else if (command.equals("Contrast Adjuster") ||
                 command.equals("Window Level") ||
                 command.equals("Color Balance")){
        ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
        if (image != null && !image.isDataType(ImagePlusEigen.TYPE_PLOT) && !image.isDataType(ImagePlusEigen.TYPE_CHART) ) {
          try{
            // The menu command string is the key under which TaskFramesRegistry finds the
            // adjustment frame.
            TaskFramesRegistry.activateFrame(command, image);
          } catch (Exception ee){logger.error("Problem in" + command + "   thread execution");}
        } else {
           String[] msg = {"Selected adjustment:"+ command + " cannot be applied to the current image",
                           "Select another image an try again"};
           Handler.instance().popMessage(msg, "Invalid image", "warning");
        }
      } else if (command.equals("toggle_view") &&
                 0 == ImageReviewCntl.instance().getCurrentPanelType()){
        ImageReviewCntl.instance().toogleImagePanelView();
      }
      // Only toggle-button events change ImageJ's global tool. Menu commands leave it alone, and
      // nothing happens if no ImageJ Toolbar exists.
      if (e.getSource() instanceof JToggleButton && Toolbar.getInstance() != null) Toolbar.getInstance().setTool(m_toolID);
    }
  }

  /**
   * Shared by the "exit" command and the window-close handler. It detaches the data-server listener
   * before shutting the controller down.
   */
  private void closeDialog() {
    // The frame is hidden first, so it disappears before the controller is shut down and the frame
    // disposed.
    this.setVisible(false);
    if (m_serverListener != null)
      DataSourceServer.instance().removePropertyChangeListener(m_serverListener);
    ImageReviewCntl.instance().kill();
    dispose();
  }

  /**
   * Returns the horizontal middle of the tab area and a point 150 pixels above its bottom edge.
   * For a 1000x800 tab area that is {500, 650}.
   */
  private int[] getDialogCenter() {
    int[] out = new int[2];
    Dimension dim = tb_main.getSize();
    out[0] = dim.width / 2;
    out[1] = dim.height - 150;
    return out;
  }


  /**
   * Picks a tab title in this order: the attributes' name, which is also saved as the "image_name"
   * property; then the existing "image_name" property; then "Image Data". For example, attributes
   * named "scan1" give the tab "scan1" and the property "scan1". A canceled import, or a null
   * image, adds nothing.
   */
  private void openImageFile() {
    ImageDataImporter ip = new ImageDataImporter(0);
    ImagePlusEigen image = ip.getImage();
    if (ip.isCanceled())  return;
    if (image != null) {
      String path = ip.getFilePath();
      logger.info("Path= " + path);
      ImageDataAttributes attr = image.getAttributes();
      String name = "Image Data";
      if (attr == null || StringUtils.isEmpty(attr.getName())){
        String tmp = (String)image.getProperty("image_name");
        if (!StringUtils.isEmpty(tmp)) name = tmp;
      } else {
        name = attr.getName();
        image.setProperty("image_name", name);
      }
      image.setTitle(name);
      ImagePanel ipl = image.getImagePanel();
      image.setTitle(name);
      // A single-panel TabCreator started on a new thread here, instead of being posted with
      // invokeLater as the openers do.
      TabCreator tc = new TabCreator();
      tc.addPanel(ipl, name, path);
      Thread th = new Thread(tc, "TabCreator");
      th.start();
      th = null;
      tc = null;
    }
  }

  /**
   * Collects panels, titles and paths in three arrays that grow together, so index i of each
   * belongs to the same tab. ArrayUtils.add returns a new array one longer and accepts null, so
   * the first addPanel starts each array.
   */
  class TabCreator implements Runnable{
    ImagePanel[] panels;
    String[] titles;
    String[] paths;

    void addPanel(ImagePanel panel, String title, String path){
      panels = (ImagePanel[])ArrayUtils.add(panels, panel);
      titles = (String[])ArrayUtils.add(titles, title);
      paths = (String[])ArrayUtils.add(paths, path);
    }

    /**
     * Adds the tabs in insertion order and then selects the last tab. initCalcPanels runs after
     * that, and if it has to create the setup tab it selects that tab instead. The progress meter
     * is reset last, ending the 3-step count the opener started.
     */
    public void run() {
      // A TabCreator with no panels added does nothing, not even a meter reset.
      if (panels == null) return;
      if (panels.length == 1){
        ImageReviewCntl.instance().addGenericImagePanel(panels[0], titles[0], paths[0]);
      } else {
        for (int i = 0; i< panels.length; i++){
          ImageReviewCntl.instance().addGenericImagePanel(panels[i], titles[i], paths[i]);
        }
      }
      int count = tb_main.getTabCount();
      if (count > 0) tb_main.setSelectedIndex(count-1);
      initCalcPanels();
      progressMeter.reset();
    }
  }

  /**
   * The constructor runs on the calling thread, normally the event thread, and sets up a 3-step
   * meter. run() does the reading off that thread, then posts a TabCreator to the event thread.
   */
  class MeasurementOpenerRunner implements Runnable{
    ImageMeasurementOpener opener;

    MeasurementOpenerRunner() {
      // The argument 0 is passed as it stands to ImageMeasurementOpener. setProgress lets the
      // opener report through the same meter.
      opener = new ImageMeasurementOpener(0);
      progressMeter.reset();
      progressMeter.setMax(3);
      opener.setProgress(progressMeter);
    }

    boolean isOpenerValid(){ return opener.isValid();}

    public void run() {
      try{
        progressMeter.updateQuick("Preparing Reading", 1);
        ImagePlusEigen[] field = (ImagePlusEigen[])opener.getFileData();
        progressMeter.updateQuick("Ready to display", 2);
        // A null result returns here without adding tabs, so the TabCreator that would reset the
        // meter never runs.
        if (field == null) return;
        TabCreator ss = new TabCreator();
        for (int i = 0; i<field.length; i++){
          ImagePanel panel = field[i].getImagePanel();
          ss.addPanel(panel, field[i].getTitle(), "");
        }
        progressMeter.updateQuick("Adding Tab", 3);
        // Tabs are added on the event thread. checkConvention then runs on this worker thread
        // without waiting for them to appear.
        SwingUtilities.invokeLater(ss);
        opener.checkConvention();
        field = null;
        ss = null;
        System.gc();
      } catch (FileReadException fe){
        logger.error("Problem importing measurement image data",fe);
        Handler.instance().popMessage(fe.getMessageDescription(), "Problem importing data", "warning");
      } catch (Exception e){
        logger.error("Problem importing/displaying measurement image data",e);
        String[] msg = {"There is a problem importing or displaying selected data",
                        "Please check the data format, review log file for details"};
        Handler.instance().popMessage(msg, "Problem importing data", "warning");
      }
    }
  }


  /**
   * Holds one source, either a file or a stream. hasSource reports whether either is set. Without
   * an argument, the constructor asks the user where to load from; the File and InputStream
   * constructors take the source directly. Every constructor sets the progress meter to 3 steps,
   * which run() then advances.
   */
  class ImageOpener implements Runnable{

    File file;
    InputStream stream;
    int serverRecordIndex = -1;
    ImageOpener() {
      // The user is offered the data server only when all three hold: the server is alive, it is
      // set to the image destination, and it has data. Otherwise the file chooser opens straight
      // away.
      if (DataSourceServer.instance().isAlive() &&
          DataSourceServer.instance().getDestination().equals(DataSourceServer.DESTINATION_OPTION_IMAGE) &&
          DataSourceServer.instance().hasData()) {
        String[] msg = {"There is measured data available on the Data Server",
                        "You can load the data from the File system or Data Server",
                        "Please select the data source you would like to use:"};
        String[] sel = {"FileSystem", "DataServer"};
        // The choices are {"FileSystem", "DataServer"}, with DataServer as the default. Only a
        // result of 1 loads from the server; any other value opens the file chooser.
        int i = Handler.instance().popOptionDialog(msg, "Data Source selection", "info", sel, sel[1]);
        if (i == 1) chooseServerData();
        else chooseFile();
      } else chooseFile();
      progressMeter.reset();
      progressMeter.setMax(3);
    }

    private void chooseFile(){
      // Starts the chooser in the cached "image_dir" directory, or in the working directory if
      // none is cached. file stays null if the chooser returns nothing, which makes hasSource
      // false.
      String tmp = (String)CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_dir");
      if (tmp == null)
        tmp = System.getProperty("user.dir");
      file = Handler.instance().getFile(tmp, "Please select image file", null);
    }

    /**
     * On success this leaves stream holding the chosen record's bytes and serverRecordIndex
     * pointing to that record. Every early return leaves stream null, so the opener has no source.
     */
    private void chooseServerData(){
      if (!DataSourceServer.instance().isAlive() || !DataSourceServer.instance().hasData()) return;
      String[] names = DataSourceServer.instance().getNamesArray();
      String[] msg = {"Please select the data","From the records available on the server","Selected data will be loaded and removed from the server"};
      // Offers the server's record names, with the first as the default. A null answer means the
      // user canceled.
      String tmp = Handler.instance().popInputSelectDialog(msg, "Data server records selection", names, names[0]);
      if (tmp == null) return;
      // Turns the chosen name back into its position in names. -1 means no match, and loading
      // stops.
      serverRecordIndex = UtilsLeo.containString(names, tmp);
      if (serverRecordIndex == -1) return;
      Object o = DataSourceServer.instance().getData(serverRecordIndex);
      if (o != null){
        stream = new ByteArrayInputStream(((TransmissionData)o).getData());
      }
    }

    /**
     * Used for dropped files. serverRecordIndex stays -1.
     */
    ImageOpener(File file) {
      this.file = file;
      progressMeter.reset();
      progressMeter.setMax(3);
    }
    /**
     * Used for records pushed by the server listener. serverRecordIndex stays -1, so run() passes
     * no record name to the reader.
     */
    ImageOpener(InputStream in) {
      stream = in;
      progressMeter.reset();
      progressMeter.setMax(3);
    }

    boolean hasSource(){
      return (file != null || stream != null);
    }

    /**
     * Advances the meter through 1 (parsing) and 2 (parsed), and reaches 3 only once the tabs are
     * about to be posted. Failures show a message at the point they happen: a bad parse result, an
     * exception, or another throwable.
     */
    public void run() {
      if (!hasSource()) return;
      try{
        ImagePlusEigen[] total = null;
        ImageReaderRouter router = new ImageReaderRouter(progressMeter);
        progressMeter.updateQuick("Parsing data", 1);
        if (file != null)
          total = router.openImage(file.getParent()+File.separator, file.getName());
        else if (stream != null){
          // A pushed record (no index) is read without a name: the reader tells the format by the content.
          total = router.getImageFromStream(stream, "DataServer:", serverRecordIndex == -1 ? null : DataSourceServer.instance().peekName(serverRecordIndex), false);
        }
        progressMeter.updateQuick("Parsing completed", 2);
        // If any element of the result is null, the whole batch is rejected, so a partly failed
        // multi-image file adds no tabs at all.
        if (total == null || ArrayUtils.contains(total, null)){
          logger.warn("Problem importing image file");
          String[] msg = {"Problem importing image file",
                          "Please check log file for details"};
          Handler.instance().popMessage(msg, "Problem importing image file", "warn");
          total = null;
          return;
        }

        TabCreator ss = new TabCreator();
        int[] centers = getDialogCenter();
        for (int i = 0; i<total.length; i++){
          ImagePanel panel = total[i].getImagePanel();
          // A file source records its full path for each tab. A server source records only the
          // "DataServer:" label.
          if (file != null) ss.addPanel(panel, total[i].getTitle(), file.getPath());
          else ss.addPanel(panel, total[i].getTitle(), "DataServer:");
        }
        progressMeter.updateQuick("Adding Tab", 3);
        try{
          // Tabs are built on the event thread. This try block covers only the posting of the
          // task, not the later run of TabCreator.
          SwingUtilities.invokeLater(ss);
        } catch (FileReadException fe){
          logger.error("Problem importing measurement image data",fe);
          Handler.instance().popMessage(fe.getMessageDescription(), "Problem importing data", "warning");
        } catch (Exception e){
          logger.error("Problem importing/displaying  image file",e);
          String[] msg = {"There is a problem importing or displaying selected data",
                          "Please check the data format, review log file for details"};
          Handler.instance().popMessage(msg, "Problem importing data", "warning");
        }
        total = null;
        ss = null;
        router = null;
      } catch (Exception ex){
        String[] msg = {"There was a problem loading selected file",
                        "Please check that the file is valid",
                        "And you have enough memory allocated to application",
                        "You can use the memory monitor: Help/memory monitor from the main menu"};
        Handler.instance().popMessage(msg, "Problem inporting data", "warning");
      } catch (Throwable e) {
        Runtime.getRuntime().gc();
        String[] msg = {"There was an unrecoverable error during the import of data",
        "Please try to increase the amount of memory allocated to the process",
        "You can do this in the main window: Help/Configure Launcher",
        "If you are importing large images, perhaps ~1000x1000pixels",
        "It is recomended to allocate at least 300-400MB",
        "If you have 1GB RAM, please consider allocating 500-600MB to improve performance",
        "After changing memory allocation - you will need to restart the application"};
        Handler.instance().popMessage(msg, "Memory Error", "error");
      }
    }
  }

  /**
   * The shared warning for commands that need a current image.
   */
  private void showNoImageMessage(){
    String[] msg = {"No Image is selected",
                    "Please select an image and try again"};
    Handler.instance().popMessage(msg,"No Image", "warning");
  }

  /**
   * Applies the named LUT through LutLoaderEigen. Only if that succeeds, a helper thread waits 500
   * ms and then fires a "lut" change from false to true on the panel. Old and new differ, so the
   * change is not dropped as a no-op. An interrupted wait skips the event.
   */
  private void applyLut(final String command){
    final ImagePanel ip = ImageReviewCntl.instance().getCurrentImagePanel();
    if (ip == null) return;
    ImagePlusEigen image = (ImagePlusEigen)ip.getImagePlus();
    LutLoaderEigen p = new LutLoaderEigen(image);
    boolean result = p.processLUT(command);
    Thread th = new Thread(new Runnable(){
                               public void run(){
                                 try{
                                   Thread.currentThread().sleep(500);
                                   ip.firePropertyChange("lut", false, true);
                                 } catch(InterruptedException ee){}
                               }
                            }
    );
    if (result) th.start();

  }

  /**
   * allows to save image, depending on the command to choose avail formats
   *
   * @param command
   */
  private void exportImage(final String command){
    // The export is stopped before any file choice if there is no current image.
    final ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
    if (image == null) {
      String[] msg = {"There is no image found to export",
                      "Please select a tab with the image and try again"};
      Handler.instance().popMessage(msg, "No Image to Export", "warning");
      return;
    }
    final ImageFileSaver s = new ImageFileSaver();
    // Only standard image formats, and only when a composite panel exists, ask whether to save the
    // bare image (choice 0, the default) or the composite panel with its calibration bar.
    if (s.isStandardImage(command) && ImageReviewCntl.instance().hasCompositePanel()) {
      String[] msg = {"Would you like to save Image only","Or Image with Calibration bar(Composite Panel)"};
      String[] sel = {"Image", "Composite Panel"};
      int i = Handler.instance().popOptionDialog(msg, "Image selection", "info", sel, sel[0]);
      if (i == 0)
        s.setTarget(image);
      else s.setTarget(ImageReviewCntl.instance().getCompositePanel());
    }
    // Every other case saves the current image.
    if (!s.hasTarget()) s.setTarget(image);
    if (!s.isValid(command)) return;
    // File preparation stays on the calling thread. The write is queued on the ThreadPool, and a
    // false result from saveImage shows a warning from the worker.
    if (s.prepareFile(command)) {
      Runnable saver = new Runnable(){
        public void run(){
          if (!s.saveImage()){
            String[] msg = {"There was a problem saving image file",
                            "Please check log file for details"};
            Handler.instance().popMessage(msg, "Problem saving Image to File", "warning");
          }
        }
      };
      try{
        ThreadPool.instance().addRequest(saver);
        saver = null;
      } catch (Exception pe) {
        logger.error("Problem saving file", pe);
        String[] msg = {"There was a problem saving image to file",
                        "Operation aborted - please check log for details"};
        Handler.instance().popMessage(msg, "Problem saving image", "warning");
      }

    }
  }

  /**
   * Called for dropped files. The opener is queued only if the file is non-null, and parsing runs
   * on the ThreadPool.
   */
  public void processFile(File f) {
    ImageOpener ip = new ImageOpener(f);
    if (ip.hasSource()) ThreadPool.instance().addRequest(ip);
  }

  /**
   * Delegate processing into a threadpool
   * @param in InputStream
   */
  public void processDataServerStream(InputStream in){
    ImageOpener ip = new ImageOpener(in);
    if (ip.hasSource()) ThreadPool.instance().addRequest(ip);
  }


  /**
   * Works only when the selected tab is a TabPanelImaging with a current image. The interactive
   * plot is built on the ThreadPool.
   */
  private void plotSurface3D() {
    if (tb_main.getSelectedIndex() == -1 || !(tb_main.getSelectedComponent() instanceof TabPanelImaging)) {
      String[] msg = {"No image is selected - action is ignored",
                      "Please select a tab with a valid image",
                      "And try again"};
      Handler.instance().popMessage(msg, "No Image Selected", "warning");
      return;
    }
    ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
    if (image == null) return;
    Interactive3DSurfacePlot sp = new Interactive3DSurfacePlot(image);
    ThreadPool.instance().addRequest(sp);
  }

  /**
   * Builds the plot on the calling thread and adds it as a non-data tab. The tab name is the image
   * title plus "_3DPlot", so "wafer" becomes "wafer_3DPlot", or "SurfacePlot" when the title is
   * empty.
   */
  private void addSurfacePlot(){
    if (tb_main.getSelectedIndex() == -1 || !(tb_main.getSelectedComponent() instanceof TabPanelImaging)) {
      String[] msg = {"No image is selected - action is ignored",
                      "Please select a tab with a valid image",
                      "And try again"};
      Handler.instance().popMessage(msg, "No Image Selected", "warning");
      return;
    }
    ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
    if (image == null) return;
    SurfaceImagePlotter sp = new SurfaceImagePlotter(image);
    // Nothing is added if validation fails or if no plot image is produced.
    if (sp.ValidateAndPrepare()) {
      ImagePlusEigen out = sp.getPlot();
      if (out != null) {
        ImagePanel pnl = out.getImagePanel();
        String name = image.getTitle();
        if (StringUtils.isEmpty(name)) name = "SurfacePlot";
        else name += "_3DPlot";
        ImageReviewCntl.instance().addNonDataImagePanel(pnl, name);
      }
    }
  }

  /**
   * Same selection check as the 3D plots. The profiler's run() is called directly here, not on a
   * separate thread.
   */
  private void showDynamicProfile(){
    if (tb_main.getSelectedIndex() == -1 || !(tb_main.getSelectedComponent() instanceof TabPanelImaging)) {
      String[] msg = {"No image is selected - action is ignored",
                      "Please select a tab with a valid image",
                      "And try again"};
      Handler.instance().popMessage(msg, "No Image Selected", "warning");
      return;
    }
   ImagePlusEigen image = ImageReviewCntl.instance().getCurrentImage();
    if (image == null) return;
    DynamicProfiler dp = new DynamicProfiler();
    if (dp.setup(image)) {
      dp.run();
    }
  }

  /**
   * Standalone start-up: configures logging and look and feel, sets the evaluation flag, loads the
   * "Administrator" profile and the "oxide2000" film stack from the store, then shows the dialog.
   */
  public static void main (String[] args){
    Handler.instance().configureLog();
    Handler.instance().setLookFeel();
    Handler.instance().setEvaluation(true);
    ConfigurationManager.instance().loadUserProfile("Administrator");
    FilmStack currFlm = (FilmStack) DbManager.instance().getItem("Filmstack", "oxide2000");
    ImageReviewDialog rev = new ImageReviewDialog();
    rev.setFilmstack(currFlm);
    rev.show();
  }




  /**
   * Paints the toolbar icons with a small pen. Each paintIcon first sets originX/originY to the
   * icon's position plus an offset, then draws with moveTo and lineTo using coordinates relative
   * to that origin. The pen and origin are static and shared by every icon, so a painter must set
   * the origin before drawing.
   */
  static class IconFactory {
    protected static int penX = 0, penY = 0;
    protected static int originX = 0, originY = 0;
    /**
     * Moves the pen relative to the origin without drawing anything.
     */
    private static void moveTo(int x, int y) {
       penX = originX+x;
       penY = originY+y;
    }

    /**
     * Draws from the pen to the new point, which then becomes the pen position. A lineTo to the
     * pen's own position draws a single pixel, as the dots in pointIcon, wandIcon and angleIcon
     * do.
     */
    private static void lineTo(int x, int y, Graphics g2d) {
       int x2 = originX+x;
       int y2 = originY+y;
       g2d.drawLine(penX, penY, x2, y2);
       penX = x2;
       penY = y2;
    }

    /**
     * Every icon here reports an 18x16 size, so the toolbar buttons line up.
     */
    static Icon rectangleIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        // drawRect outlines width+1 by height+1 pixels, so this box covers 15x12 pixels starting
        // one pixel in from the left and two down.
        g.drawRect(x+1,y+2,14,11);
      }
    };

    static Icon ovalIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        g.drawOval(x+1,y+3,14,11);
      }
    };
    static Icon polygonIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        // With the origin at (x+1, y+3), moveTo(4,0) puts the pen at (x+5, y+3). The last
        // lineTo(4,0) returns to that point and closes the outline.
        originX = x+1;
        originY = y+3;
        moveTo(4,0);
        lineTo(14,0,g);
        lineTo(14,1,g);
        lineTo(10,5,g);
        lineTo(10,6,g);
        lineTo(13,9,g);
        lineTo(13,10,g);
        lineTo(0,10,g);
        lineTo(0,4,g);
        lineTo(4,0,g);

      }
    };
    static Icon freeROIIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        originX = x+1;
        originY = y+3;
        // Traces a wavy, blob-like outline point by point, mostly one-pixel steps, drawn from an
        // origin offset one pixel right and three down.
        moveTo(3,0);
        lineTo(5,0,g);
        lineTo(7,2,g);
        lineTo(9,2,g);
        lineTo(11,0,g);
        lineTo(13,0,g);
        lineTo(14,1,g);
        lineTo(15,2,g);
        lineTo(15,4,g);
        lineTo(14,5,g);
        lineTo(14,6,g);
        lineTo(12,8,g);
        lineTo(11,8,g);
        lineTo(10,9,g);
        lineTo(9,9,g);
        lineTo(8,10,g);
        lineTo(5,10,g);
        lineTo(3,8,g);
        lineTo(2,8,g);
        lineTo(1,7,g);
        lineTo(1,6,g);
        lineTo(0,5,g);
        lineTo(0,2,g);
        lineTo(1,1,g);
        lineTo(2,1,g);
      }
    };
    static Icon lineIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        // A single diagonal from (x, y+5) to (x+16, y+11).
        originX = x;
        originY = y+5;
        moveTo(0,0);
        lineTo(16,6,g);
      }
    };
    static Icon polyLineIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        originX = x+1;
        originY = y+3;
        moveTo(0,3);
        lineTo(3,0,g);
        lineTo(13,0,g);
        lineTo(13,1,g);
        lineTo(8,6,g);
        lineTo(12,10,g);
      }
    };
    static Icon freeLineIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        originX = x+1;
        originY = y+4;
        moveTo(0,1);
        lineTo(2,3,g);
        lineTo(4,3,g);
        lineTo(7,0,g);
        lineTo(8,0,g);
        lineTo(10,4,g);
        lineTo(14,8,g);
        lineTo(15,8,g);
      }
    };
    static Icon pointIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        originX = x;
        originY = y;
        // A square from (6,6) to (10,10) with a lead-in from the left, three arms pointing up,
        // right and down, and a one-pixel dot at the centre (8,8).
        moveTo(1,8);
        lineTo(6,8,g);
        lineTo(6,6,g);
        lineTo(10,6,g);
        lineTo(10,10,g);
        lineTo(6,10,g);
        lineTo(6,9,g);
        moveTo(8,1);
        lineTo(8,5,g);
        moveTo(11,8);
        lineTo(15,8,g);
        moveTo(8,11);
        lineTo(8,15,g);
        moveTo(8,8);
        lineTo(8,8,g);
      }
    };
    static Icon wandIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        originX = x+2;
        originY = y+2;
        // Short strokes and dots near the top-left corner, then a long diagonal from (3,3) to
        // (12,12) forming the wand's stick. The origin is offset two pixels in each direction.
        moveTo(4,0);
        lineTo(4,0,g);
        moveTo(2,0);
        lineTo(3,1,g);
        lineTo(4,2,g);
        moveTo(0,0);
        lineTo(1,1,g);
        moveTo(0,2);
        lineTo(1,3,g);
        lineTo(2,4,g);
        moveTo(0,4);
        lineTo(0,4,g);
        moveTo(3,3);
        lineTo(12,12,g);
      }
    };
    static Icon angleIcon = new Icon(){
      public int getIconWidth(){
        return 18;
      }
      public int getIconHeight(){
        return 16;
      }
      public void paintIcon(Component c, Graphics g, int x, int y){
        g.setColor(Color.BLACK);
        originX = x+1;
        originY = y+2;
        // Two rays meeting at (0,11): one rising to (11,0) and one running flat to (15,11). The
        // three short marks near (8..10, 5..11) hint at the arc between them.
        moveTo(0,11);
        lineTo(11,0,g);
        moveTo(0,11);
        lineTo(15,11,g);
        moveTo(10,11);
        lineTo(10,8,g);
        moveTo(9,7);
        lineTo(9,6,g);
        moveTo(8,5);
        lineTo(8,5,g);
      }
    };
  }


}
