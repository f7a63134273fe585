/*
 * Builds the shared material/layer window: a side bar on the left and, on the right, a vertical
 * split with chart tabs above and the material table panel below, plus View and Print/Save menus.
 * The dialog stores no material itself. setMaterial and getMaterial go through the
 * MaterialLayerCtrl singleton, with which each dialog registers on construction and which is told
 * to update its dialog list on close. Every menu item reports to one MenuAction. It dispatches on
 * short commands derived from the item titles and either changes the chart type of the selected
 * tab or prints or saves that tab's chart.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.Material2DChart;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.table.MaterialTableModel;

public class MaterialLayerBaseDialog extends JDialog {

	static Category logger = Category
			.getInstance(MaterialLayerBaseDialog.class.getName());

	/**
	 * Field initializers run before the constructor body, so the colour and fonts are ready when
	 * initComponents, and any subclass's setup afterwards, builds buttons.
	 */
	protected Color button_clr = Handler.instance().getButtonBackground();

	protected Font button_fnt = Constants.buttons_font;

	protected Font list_fnt = Constants.list_font;

	protected Font title_fnt = Constants.title_font;

	protected JSplitPane m_splitPane;

	protected JTabbedPane tp_bottom;

	protected JTabbedPane tp_topPlot;

	protected MaterialLayerSideBar m_sideBar;

	protected MaterialTablePanel m_materialTablePanel;

	protected String icons_dir = lordano.utils.Constants.icons_directory;

	private JMenu mn_plotOptions;

	private MenuAction m_action;

	public MaterialLayerBaseDialog(Frame parent, boolean modal) {
		super(parent, modal);
		MaterialLayerCtrl.instance().addDialog(this);
		m_action = new MenuAction();
		// initComponents is private, so this runs the base version even for subclasses, whose own
		// setup runs after this constructor returns.
		initComponents();
		
	}

	public JTabbedPane getChartPane() {
		return tp_topPlot;
	}

	public void setMaterial(Material mat) {
		MaterialLayerCtrl.instance().setMaterial(mat);
		// pack resizes the window to its components' preferred sizes once the controller has
		// loaded the material.
		this.pack();
	}

	public Material getMaterial() {
		// The material is read from the controller's table model, not kept in this dialog.
		return ((MaterialTableModel) MaterialLayerCtrl.instance().getTable()
				.getModel()).getMaterial();
	}

	public void OK_ActionPerformed() {
		this.setVisible(false);
	}

	public String getMaterialComments() {
		return m_materialTablePanel.getComment();
	}

	public void updateMaterial(Material mat) {

	}

	private void initComponents() {
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});

		setTitle("Layer View Dialog");
		JPanel panel;
		panel = new JPanel();
		panel.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		panel.setLayout(new GridBagLayout());

		this.getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);

		GridBagConstraints gbc = new GridBagConstraints();
		// The side bar takes the first column and stretches only vertically; the split pane later
		// reuses these constraints with gridx 1 and both weights, so it takes all extra width and
		// height.
		gbc.fill = gbc.VERTICAL;
		gbc.weighty = 1.0;
		m_sideBar = new MaterialLayerSideBar();
		panel.add(m_sideBar, gbc);

		m_splitPane = new JSplitPane();
		m_splitPane.setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
		m_splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		m_splitPane.setPreferredSize(new java.awt.Dimension(690, 540));
		m_splitPane.setMinimumSize(new java.awt.Dimension(500, 400));

		m_materialTablePanel = new MaterialTablePanel();

		m_materialTablePanel.setPreferredSize(new Dimension(690, 260));
		m_splitPane.setBottomComponent(m_materialTablePanel);

		tp_topPlot = new JTabbedPane();
		tp_topPlot.setPreferredSize(new java.awt.Dimension(690, 260));
		tp_topPlot.setMinimumSize(new java.awt.Dimension(300, 50));
		m_splitPane.setTopComponent(tp_topPlot);

		gbc.fill = gbc.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(m_splitPane, gbc);
		JMenuBar menuBar = new JMenuBar();

		// updateCheckIcons scans only this menu for the check mark.
		mn_plotOptions = new JMenu("View");
		mn_plotOptions.setBackground(button_clr);
		mn_plotOptions.setBorderPainted(true);
		mn_plotOptions.add(createMenuItem("Show N Plot"));
		mn_plotOptions.add(createMenuItem("Show K Plot"));
		mn_plotOptions.add(createMenuItem("Show NK Plot"));
		menuBar.add(mn_plotOptions);
		
		JMenu mn_printSave = new JMenu("Print/Save");
		mn_printSave.setBackground(button_clr);
		mn_printSave.setBorderPainted(true);
		mn_printSave.add(createMenuItem("Print Plot"));
		mn_printSave.add(createMenuItem("Save Plot"));
		menuBar.add(mn_printSave);
		
		menuBar.setBorderPainted(true);
		this.setJMenuBar(menuBar);
	}

	private JMenuItem createMenuItem(String title) {
		JMenuItem button = new JMenuItem(title);
		button.setPreferredSize(new Dimension(102, 27));
		button.setBackground(button_clr);
		button.setFont(button_fnt);
		button.setHorizontalTextPosition(SwingConstants.LEADING);
		button.setBorderPainted(true);
		button.addActionListener(m_action);
		// Maps each title to a short command. "Show NK" is tested before "Show N" because "Show NK
		// Plot" also starts with "Show N". Example: "Show K Plot" gives "K" and "Save Plot" gives
		// "Save"; an unmatched title keeps the empty command, which MenuAction ignores.
		String str = "";
		if (title.startsWith("Show NK"))
			str = "NK";
		else if (title.startsWith("Show K"))
			str = "K";
		else if (title.startsWith("Show N"))
			str = "N";
		else if (title.startsWith("Print"))
			str = "Print";
		else if (title.startsWith("Save"))
			str = "Save";
		button.setActionCommand(str);
		return button;
	}

	private void closeDialog() {
		// The controller is asked to update its dialog list after the window is hidden and before
		// dispose releases it.
		this.setVisible(false);
		MaterialLayerCtrl.instance().updateDialogList();
		dispose();
	}

	private void updateCheckIcons(String cmd) {
		// Makes the plot-type items behave like a radio group: the item whose command equals cmd
		// gets the check icon and every other menu item loses its icon; components that are not
		// menu items are skipped.
		Component[] jj = mn_plotOptions.getMenuComponents();
		for (int i = 0; i < jj.length; i++) {

			if (jj[i] instanceof JMenuItem) {
				if (((JMenuItem) jj[i]).getActionCommand().equals(cmd)) {
					((JMenuItem) jj[i]).setIcon(Handler.instance().getImage(
							"check.gif"));
				} else {
					((JMenuItem) jj[i]).setIcon(null);
				}
			}
		}

	}
	private void printChart() {
		// Printing and saving both return at once when the registration check fails.
		if (!Handler.instance().checkRegMessage())
			return;
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setJobName("Chart Printing ");

		// printDialog returns false on cancel, so no thread starts; otherwise the page dialog and
		// the print job run on a separate thread instead of the event thread.
		if (printerJob.printDialog())
			(new Thread(new Runnable() {
				public void run() {
					doPrint(printerJob);
				}
			})).start();
	}

	void doPrint(PrinterJob myPrinterJob) {
		try {

			// If the page dialog is cancelled, pageDialog returns the default page it was given,
			// so printing still goes ahead. The selected tab must be a PrintableChartPanel, or the
			// cast throws ClassCastException, which this catch does not handle.
			PageFormat pf = myPrinterJob.pageDialog(myPrinterJob.defaultPage());
			myPrinterJob
					.setPrintable((PrintableChartPanel) tp_topPlot
							.getSelectedComponent(), pf);
			myPrinterJob.print();
		} catch (PrinterException e) {
			logger.error("Printing Problem", e);
		}

		// Double buffering is switched back on after the print attempt, whether it succeeded or a
		// PrinterException was logged.
		RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
	}
	
	private void saveImage(){
		if (!Handler.instance().checkRegMessage())
			return;
		// As with printing, the selected tab must be a PrintableChartPanel; its rendered image is
		// handed to Handler to be written.
		BufferedImage img = (BufferedImage)
			UtilsLeo.Component2Image((PrintableChartPanel)tp_topPlot
				.getSelectedComponent());
		Handler.instance().writeImageToFile(img);
		
	}

	protected class MenuAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			// Only menu items are registered with this listener, and the cast relies on that.
			JMenuItem src = (JMenuItem) evt.getSource();
			String title = src.getActionCommand();
			// an already checked plot type is left as it is
			if ((title.equals("N") || title.equals("K") || title.equals("NK"))
					&& src.getIcon() != null)
				return;
			// Chart type changes apply to the chart at the selected tab index, and the check mark
			// moves only after the change; Save and Print leave the check marks as they are.
			if (title.equals("N")) {
				MaterialLayerCtrl.instance().changeChartType(
						tp_topPlot.getSelectedIndex(),
						Material2DChart.N);
				updateCheckIcons(title);
			} else if (title.equals("K")) {
				MaterialLayerCtrl.instance().changeChartType(
						tp_topPlot.getSelectedIndex(),
						Material2DChart.K);
				updateCheckIcons(title);
			} else if (title.equals("NK")) {
				MaterialLayerCtrl.instance().changeChartType(
						tp_topPlot.getSelectedIndex(),
						Material2DChart.NK);
				updateCheckIcons(title);
			} else if (title.equals("Save")) {
				saveImage();
			} else if (title.equals("Print")) {
				printChart();
			}

		}
	}

	/**
	 * Configures logging, then opens the base dialog modally with the stored Si.mat material.
	 */
	public static void main(String args[]) {
		Handler.instance().configureLog();
		MaterialLayerBaseDialog m = new MaterialLayerBaseDialog(
				UtilsLeo.getFrame(), true);
		m.setMaterial((Material) DbManager.instance().getItem("Material",
				"Si.mat"));
		m.setVisible(true);
	}

}
