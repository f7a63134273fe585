/*
 * A Swing dialog that shows error estimates for the n and k optical constants: a table of
 * per-wavelength errors sits under a chart of the same data in a vertical split. A combo box
 * switches the chart between maximum and average errors, and a button writes the table to a
 * comma-separated .dat file. The constructor only builds the layout and help; setTable must be
 * called next, because it installs the model and builds the chart models. onPlotTypeChanged and
 * writeErrorSpectrum both work on the state that setTable leaves in m_model, m_chartModel and
 * topChart.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.table.TableColumn;

import lt.monarch.chart.SimpleHotSpotMap;

import lordano.core.Ellipsometry.OptCnst;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.chart.ErrorChartDataModel2D;
import lordano.utils.chart.Material2DChart;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.config.TFPropMgr;
import lordano.utils.table.ErrorParameterModel;
import lordano.utils.table.MaterialTableCellRenderer;
import lordano.utils.table.MultiLineHeaderRenderer;

/**
 * Class that display  Dialog where Error Estimates of the
 * ParamNK are displayed
 *
 *
 */
public class ErrorParamTableDialog extends javax.swing.JDialog {
	private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private String icons_dir = Constants.icons_directory;
	private Font title_fnt = Constants.title_font;
	private Font list_fnt = Constants.list_font;


    /**
     * Table model shared by the table, both chart models and the file writer; set only through
     * setTable.
     */
    private ErrorParameterModel m_model;

    private Material2DChart m_chart;
    /**
     * Two chart models built from the same table model, index 0 for N and index 1 for K, always
     * switched to the same level together.
     */
    private ErrorChartDataModel2D[] m_chartModel;
    private PrintableChartPanel m_chartPanel;
    /**
     * Index of the plot currently shown, 0 for maximum and 1 for average; it matches both the
     * combo box index and the chartTitles index.
     */
    private int PlotDataType = 0;
    /**
     * Kept so a plot-type change can retitle the existing chart in place instead of rebuilding it.
     */
    private lt.monarch.chart.view.LabeledChart topChart;
    /**
     * Indexed by the plot type, so the order must match the combo box items added in
     * initComponents.
     */
    private static final String[] chartTitles = {"Max N & K  errors Spectrum",
                                                 "Average N & K  errors Spectrum"
                                                  };
    private static org.apache.log4j.Category logger = org.apache.log4j.Category.getInstance("lordano.ui.dialog.ErrorParamTableDialog");

    private javax.swing.JPanel bp_base;
    private javax.swing.JPanel bp_leftSide;
    private javax.swing.JButton btn_Close;
    private javax.swing.JButton btn_Help;
    private javax.swing.JButton btn_Save;
    private javax.swing.JPanel p_filler;
    private javax.swing.JPanel bp_table;
    private javax.swing.JScrollPane sp_table;
    private javax.swing.JTable tbl_errors;
    private javax.swing.JSplitPane spl_main;
    private javax.swing.JPanel bp_Bottom;
    private javax.swing.JComboBox cb_PlotDataType;
    /** Creates new form ErrorParamTableDialog */
    public ErrorParamTableDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        initHelp();
    }

    /**
     * Installs the model and draws the chart for the maximum level, matching the combo box's
     * initial selection of index 0.
     */
    public void setTable(ErrorParameterModel m){
        this.m_model = m;
        tbl_errors.setModel(this.m_model);
        MultiLineHeaderRenderer mRenderer = new MultiLineHeaderRenderer();
        // The header renderer is set after setModel because JTable by default rebuilds its columns
        // when the model changes, which would drop renderers set earlier; one renderer instance
        // serves every column.
        Enumeration enumk = tbl_errors.getColumnModel().getColumns();
        while (enumk.hasMoreElements())
          ((TableColumn) enumk.nextElement()).setHeaderRenderer(mRenderer);
        tbl_errors.setDefaultRenderer(Object.class, new MaterialTableCellRenderer("Error"));
        this.buildCharts(0);
    }

    //method to build Charts
    private void buildCharts(int plotDataType){
         m_chartModel = new ErrorChartDataModel2D[2];
         m_chartModel[0]= new ErrorChartDataModel2D(m_model, OptCnst.N);
         m_chartModel[1]= new ErrorChartDataModel2D(this.m_model, OptCnst.K);
         if(plotDataType==0) {
             m_chartModel[0].setLevel(ErrorChartDataModel2D.MAX);
             m_chartModel[1].setLevel(ErrorChartDataModel2D.MAX);
         } else {
             m_chartModel[0].setLevel(ErrorChartDataModel2D.AVERAGE);
             m_chartModel[1].setLevel(ErrorChartDataModel2D.AVERAGE);
         }
         // Both chart models go into one chart, so the N and K curves share its axes.
         m_chart = new Material2DChart(m_chartModel,0);
         topChart = m_chart.createLabeledChart(this.chartTitles[plotDataType]);
         m_chartPanel = new PrintableChartPanel(topChart);
         m_chartPanel.setHotSpotMap(new SimpleHotSpotMap());
         m_chartPanel.setPreferredSize(new Dimension(380,275));
         m_chartPanel.setMinimumSize(new Dimension(380,275));
         spl_main.setTopComponent(m_chartPanel);
         // Packing after the top component is set lets the dialog grow to the chart panel's
         // preferred 380 by 275 size.
         this.pack();
    }

    /**
     * Any failure while wiring help is ignored, so the dialog still opens, but the Help button
     * then has no action.
     */
    private void initHelp(){
        try {
           TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "NKErrorsDialog_help", null);
        } catch(Exception ex) {
            //DO NOTHING
        }
    }


    /**
     * The dialog is laid out as a bordered grid: a 140-pixel-wide left column and the chart/table
     * split pane to its right.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        bp_base = new javax.swing.JPanel();
        bp_leftSide = new javax.swing.JPanel();
        btn_Close = new javax.swing.JButton();
        btn_Help = new javax.swing.JButton();
        btn_Save = new javax.swing.JButton();
        p_filler = new javax.swing.JPanel();
        bp_table = new javax.swing.JPanel();
        sp_table = new javax.swing.JScrollPane();
        tbl_errors = new javax.swing.JTable();
        spl_main = new javax.swing.JSplitPane();
        bp_Bottom = new javax.swing.JPanel();
        cb_PlotDataType = new javax.swing.JComboBox();

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        bp_base.setBorder(new javax.swing.border.LineBorder(java.awt.Color.black));
        bp_base.setLayout(new java.awt.GridBagLayout());

        // The left column stacks the button panel at the top, the plot-type selector in the middle
        // and an empty filler at the bottom to push the other two upward.
        bp_leftSide.setLayout(new java.awt.BorderLayout(10, 10));

        bp_leftSide.setPreferredSize(new java.awt.Dimension(140, 540));
        bp_leftSide.setBorder(new javax.swing.border.LineBorder(java.awt.Color.black));
        JPanel butonsPanel = new javax.swing.JPanel();
        butonsPanel.setBorder(new javax.swing.border.LineBorder(java.awt.Color.black));
        butonsPanel.setPreferredSize(new java.awt.Dimension(140, 140));
        butonsPanel.setMinimumSize(new java.awt.Dimension(120, 140));
        butonsPanel.setMaximumSize(new java.awt.Dimension(140, 140));
        butonsPanel.setLayout(new java.awt.GridBagLayout());
        bp_leftSide.add(butonsPanel,java.awt.BorderLayout.NORTH);


        cb_PlotDataType.setPreferredSize(new java.awt.Dimension(106, 27));
        cb_PlotDataType.setMinimumSize(new java.awt.Dimension(106, 27));
        cb_PlotDataType.addItem("Max.Value");
        cb_PlotDataType.addItem("Avg.Value");
        // The listener is added after both items, so the automatic selection of the first item
        // raises no plot change during construction.
        cb_PlotDataType.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPlotTypeChanged(evt);
            }
        });
        JLabel lbl_DataType = new javax.swing.JLabel();
        lbl_DataType.setPreferredSize(new java.awt.Dimension(106, 27));
        lbl_DataType.setFont(this.title_fnt);
        JPanel leftPanel = new javax.swing.JPanel();
        leftPanel.setPreferredSize(new java.awt.Dimension(140, 200));
        leftPanel.setLayout(new java.awt.FlowLayout(FlowLayout.CENTER,20,10));
        leftPanel.add(lbl_DataType);
        leftPanel.add(cb_PlotDataType);
        bp_leftSide.add(leftPanel, java.awt.BorderLayout.CENTER);

        p_filler.setPreferredSize(new java.awt.Dimension(140, 200));
        p_filler.setMinimumSize(new java.awt.Dimension(100, 150));
        bp_leftSide.add(p_filler, java.awt.BorderLayout.SOUTH);

        btn_Close.setText("Close");
        btn_Close.setPreferredSize(new java.awt.Dimension(106, 27));
        btn_Close.setMaximumSize(new java.awt.Dimension(106, 27));
        btn_Close.setMinimumSize(new java.awt.Dimension(106, 27));
        btn_Close.setBackground(this.button_clr);
        btn_Close.setFont(this.button_fnt);
        btn_Close.setIcon(Handler.instance().getImage("Cancel_.gif"));
        btn_Close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClose(evt);
            }
        });

        // This one constraints object is reused for all three buttons; only gridy and insets
        // change, so Close, Help and Save stack in rows 0, 1 and 2 of column 0.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 5, 10);
        butonsPanel.add(btn_Close, gridBagConstraints1);

        btn_Help.setText("Help");
        btn_Help.setPreferredSize(new java.awt.Dimension(116, 27));
        btn_Help.setMaximumSize(new java.awt.Dimension(116, 27));
        btn_Help.setMinimumSize(new java.awt.Dimension(116, 27));
        btn_Help.setBackground(this.button_clr);
        btn_Help.setFont(this.button_fnt);
        btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.insets = new java.awt.Insets(5, 10, 5, 10);
        butonsPanel.add(btn_Help, gridBagConstraints1);


        btn_Save.setPreferredSize(new java.awt.Dimension(116, 27));
        btn_Save.setLabel("SaveToFile");
        btn_Save.setMaximumSize(new java.awt.Dimension(116, 27));
        btn_Save.setMinimumSize(new java.awt.Dimension(116, 27));
        btn_Save.setBackground(this.button_clr);
        btn_Save.setFont(this.button_fnt);
        btn_Save.setIcon(Handler.instance().getImage("SaveProject_.gif"));
        btn_Save.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSaveToFile(evt);
            }
        });

        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.insets = new java.awt.Insets(5, 10, 10, 10);
        butonsPanel.add(btn_Save, gridBagConstraints1);

        // The second constraints object places the left column at grid cell 0 with fill BOTH, then
        // is reused for the split pane at column 1.
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.insets = new java.awt.Insets(10, 10, 0, 0);
        bp_base.add(bp_leftSide, gridBagConstraints2);

        bp_table.setBorder(new javax.swing.border.TitledBorder("Propagated Errors in n,k parameters"));
        bp_table.setPreferredSize(new java.awt.Dimension(380, 275));

        sp_table.setPreferredSize(new java.awt.Dimension(380, 275));
        sp_table.setViewportView(tbl_errors);

        bp_table.add(sp_table);

        spl_main.setBorder(new javax.swing.border.LineBorder(java.awt.Color.black));
        spl_main.setOrientation(JSplitPane.VERTICAL_SPLIT);
        spl_main.setPreferredSize(new java.awt.Dimension(400, 540));
        spl_main.setMinimumSize(new java.awt.Dimension(400, 540));
        // Only the table is added here; the top half stays empty until buildCharts supplies the
        // chart.
        spl_main.setBottomComponent(bp_table);
        // A weight of 0.5 gives the chart and the table equal shares of any extra height when the
        // dialog is resized.
        spl_main.setResizeWeight(0.5);

        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.gridwidth = 3;
        gridBagConstraints2.insets = new java.awt.Insets(0, 10, 0, 0);
        bp_base.add(spl_main, gridBagConstraints2);

        getContentPane().add(bp_base, java.awt.BorderLayout.CENTER);

        setTitle("N&K propagated Errors");
    }//GEN-END:initComponents
     /** method to act on combo box selection changes
      *
    */
    private void onPlotTypeChanged(java.awt.event.ActionEvent evt) {
       // Reads the combo index, which counts 0 for maximum and 1 for average.
       int cbType =this.cb_PlotDataType.getSelectedIndex();
       this.logger.info("cb_PlotDataType selected index= " + cbType);
       // Selecting the item already shown returns early, so the chart is not told to redraw with
       // unchanged data.
       if(this.PlotDataType==cbType) return;
       this.PlotDataType = cbType;
       // Instead of rebuilding the chart as buildCharts does, this changes the level on the
       // existing models and retitles topChart; fireChange on each model then makes the chart
       // redraw. For example, picking the second item sets PlotDataType to 1, switches both models
       // to AVERAGE and sets the title to the average spectrum.
       if(this.PlotDataType==0) {
           m_chartModel[0].setLevel(ErrorChartDataModel2D.MAX);
           m_chartModel[1].setLevel(ErrorChartDataModel2D.MAX);
           topChart.setTitle(chartTitles[this.PlotDataType]);
           m_chartModel[0].fireChange();
           m_chartModel[1].fireChange();
       } else {
           m_chartModel[0].setLevel(ErrorChartDataModel2D.AVERAGE);
           m_chartModel[1].setLevel(ErrorChartDataModel2D.AVERAGE);
           topChart.setTitle(chartTitles[this.PlotDataType]);
           m_chartModel[0].fireChange();
           m_chartModel[1].fireChange();
       }

    }

    /**
     * Suggests the name ErrorEstimateNK in a simulation folder under the working directory, lets
     * the user choose the final file, forces a .dat extension and writes the table.
     */
    private void onSaveToFile(java.awt.event.ActionEvent evt) {
        //show FileChooser to allow the user to provide file name
        String dirName = System.getProperty("user.dir") + File.separator +
            "simulation" + File.separator;
        File file3 = new File(dirName);
        // mkdir creates only the last folder level, and the working directory itself already
        // exists, so one call is enough here.
        if (!file3.exists())
          file3.mkdir();
        String nfileName = dirName + "ErrorEstimateNK";
        File nfile = new File(nfileName);
        File file1 = null;
        // A null result from the save dialog ends the save without writing anything.
        file1 = Handler.instance().saveFile(nfile.getParent(),
            "SavingNKErrorResultsToASCII",
            nfile.getName());

        if (file1 == null)
          return;
        //set the correct extension for the file
        String fname1 = file1.getName();
        String fpath1 = file1.getParent();
        // A name already ending in dat or DAT is kept; otherwise everything from the first dot on
        // is dropped and .dat is appended. For example, run.v2.txt becomes run.dat, and results
        // becomes results.dat, in the same folder.
        if (!(fname1.endsWith("dat") || fname1.endsWith("DAT"))) {
          if (fname1.indexOf(".") != -1) {
            fname1 = fname1.substring(0, fname1.indexOf("."));
          }
          fname1 = fname1 + ".dat";
          file1 = new File(fpath1, fname1);
        }
        writeErrorSpectrum(file1);
    }

    /**
     * The Close button and the window's close box both hide and dispose the dialog, so they behave
     * the same.
     */
    private void onClose(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
        this.dispose();
    }

    private void onWindowClosing(java.awt.event.WindowEvent evt) {
        this.setVisible(false);
        this.dispose();
    }
    // Method to write nk data to file
    private void writeErrorSpectrum(File file){
         FileWriter fw = null;
         try {
              logger.debug("writeErrorSpectrum::Start try block");
              fw = new FileWriter(file.getPath(), false);
              logger.debug("create FileWriter");

              StringBuffer sb = new StringBuffer();
              String lineSep = System.getProperty("line.separator");
              sb.append("Wavelength[nm], dN(max),dN(avg), dK(max),dK(avg)");
              sb.append(lineSep);
              // The header goes to the file first; the rows are collected in a second buffer and
              // written in one call after the loop.
              fw.write(sb.toString(), 0, sb.length());

              int size = this.m_model.getRowCount();
              StringBuffer sb1 = new StringBuffer();
              for(int i=0; i<size; i++){
                    //wavelength
                    sb1.append(this.m_model.getValueAt(i,0));
                    sb1.append(" , ");
                    //dN
                    String cur_txt = (String)this.m_model.getValueAt(i,1);
                    sb1.append(cur_txt.substring(0,cur_txt.indexOf("(")));//max
                    sb1.append(" , ");
                    sb1.append(cur_txt.substring(cur_txt.indexOf("(")+1,cur_txt.length()-1));//mean
                    sb1.append(" , ");
                    //dK
                    cur_txt = (String)this.m_model.getValueAt(i,2);
                    sb1.append(cur_txt.substring(0,cur_txt.indexOf("(")));//max
                    sb1.append(" , ");
                    sb1.append(cur_txt.substring(cur_txt.indexOf("(")+1,cur_txt.length()-1));//mean
                    // Each row ends with the platform line separator, the same one used after the
                    // header.
                    sb1.append(lineSep);
              }

              fw.write(sb1.toString(), 0, sb1.length());
              fw.flush();
              fw.close();

          } catch (java.io.FileNotFoundException ex) {
               logger.error("Writing Error Resultsa Data", ex);
               String[] str = new String[3];
               str[0] =
                   "Following problem occur while trying to access the File";
               str[1] = ex.getMessage();

               // Only the first two entries of the message array are filled before it is passed to
               // the popup.
               Handler.instance().popMessage(str, "Problem Accessing the File",
                                             "error");
          } catch (SecurityException ex) {
               logger.error("Security Exception", ex);
               String[] str = new String[3];
               str[0] =
                   "Following problem occur while trying to access the File";
               str[1] = ex.getMessage();

               Handler.instance().popMessage(str, "Problem Accessing the File",
                                             "error");
          } catch (java.io.IOException ex) {
               logger.error("Other Exception", ex);
               String[] str = new String[3];
               str[0] =
                   "Following problem occur while trying to write the File";
               str[1] = ex.getMessage();

               Handler.instance().popMessage(str, "Problem Writing the File",
                                             "error");
          } finally {
               // Whether or not writing succeeded, the writer is closed here when it was opened,
               // and a failure to close is only logged.
               if (fw != null) {
                   try {
                       fw.close();
                   } catch (java.io.IOException ex) {
                       logger.error("Closing File", ex);
                   }
               }
          }
    }

    /**
     * Opens a modal dialog on a new empty frame without calling setTable, so it shows the layout
     * with no data and no chart. Because the dialog is modal, show blocks until it is closed.
     */
    public static void main(String args[]) {
        new ErrorParamTableDialog(new javax.swing.JFrame(), true).show();
    }


}
