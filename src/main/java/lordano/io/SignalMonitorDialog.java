/*
 * Shows an array of signal values as one line chart in a window, with a popup menu for editing
 * measurement conditions. The constructor builds the chart model and panel first and then lays out
 * the frame that holds the panel. The chart model and a suspension flag are exposed to other code.
 * The flag is volatile, so a write from the menu action on the event thread is visible to another
 * thread reading it through isRunnerSuspended.
 */
package lordano.io;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.view.LabeledChart;

import org.jdom.Element;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.SignalMonitorChartDataModel;

/**
 * Displays the absolute intensity spectrum
 * 
 *
 */
public class SignalMonitorDialog extends JFrame 
{
		private PrintableChartPanel m_chartPanel; 
		SignalMonitorChartDataModel m_chartModel;
	    Element xmlProperties;
	    /**
	     * True only from just before the conditions dialog is shown until 100 ms after its
	     * setVisible call returns.
	     */
	    volatile boolean m_isSuspendedRunner;
		
	    
		public SignalMonitorDialog(Frame parent, boolean modal,  double[] signals) {
			setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
			setTitle("Signal Monitor");		
			//init components
			initChart(signals);
			// Must follow initChart, which creates m_chartPanel; in the other order, layout would
			// dereference a null panel.
			initLayout();
		}
		
		private void initLayout() {
			// The default close action is turned off so the listener below can hide and then
			// dispose the window.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			//hide and dispose the frame on closing it
				addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						setVisible(false);
						dispose();	
					}
				});
			((JPanel)getContentPane()).setLayout(new BorderLayout());
			m_chartPanel.setPreferredSize(new Dimension(300, 300));
			getContentPane().add(m_chartPanel);
			pack();
		}
		
		private void initChart(double[] signals) {

			 m_chartModel = new SignalMonitorChartDataModel(signals);
	
			Chart2D chartL = new Chart2D();
			//prepare axes and axes mappers
			double[] axisXExt = m_chartModel.getMinMaxX();      
	        MathAxisMapper mapperX = new MathAxisMapper(axisXExt[0], axisXExt[1]); 
	        MathAxisMapper mapperYLeft = new MathAxisMapper(0, 0.1 );  //initial range, the mapper is handed to the ChartDataModel       
	        m_chartModel.setYAxisMapper(mapperYLeft);
	        Axis2DX axisX = new Axis2DX(mapperX); 
	        Axis2DY axisYLeft = new Axis2DY(mapperYLeft);
	        mapperYLeft.setMinimumSteps(10);
	      //set axis names  
	        axisX.setTitle(m_chartModel.getLabelX());
	        axisYLeft.setTitle(m_chartModel.getLabelYL());
	        axisX.setTitlePosition(1);
	        axisYLeft.setTitlePosition(1);
	        //chart series of the signal
	        ConnectedSeries signalSeries = new ConnectedSeries(m_chartModel, axisX, axisYLeft); 
	        //object added as chart layer
	        Grid grid = new Grid(new PlaneMapper2D(), mapperX, mapperYLeft); 

	        // The grid uses the same X and Y mappers as the axes, so its lines follow the same
	        // ranges.
	        chartL.setObjects(new ChartObject[]{grid, signalSeries, axisX, axisYLeft});
	        chartL.setXAxis(axisX);
	        chartL.setLeftYAxis(axisYLeft);
	        
	        LabeledChart labeledResultsChart = new LabeledChart(chartL);
	        labeledResultsChart.setTitle("Signal Spectrum");
			labeledResultsChart.style.setFont("chart.title", new  java.awt.Font("dialog", Font.PLAIN, 12));
			//popup menu for the chart
			m_chartPanel = new PrintableChartPanel(labeledResultsChart);
			
			JPopupMenu popupChartMenu = new JPopupMenu();
			JMenu menu = Handler.instance().createMenuElement("Properties", KeyEvent.VK_P);
			popupChartMenu.add(menu);
			JMenuItem menuItem = Handler.instance().createMenuItem("Measurement conditions", -1, -1,"Signal Aquisition conditions");
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					MesConditionsDialog mesConditionsDialog = new MesConditionsDialog(UtilsLeo.getFrame(), false);
						// Defaults are built only when none were set through
						// setMeasurementProperties: integration time 20, one-pixel boxcar and one
						// average. Once built, they are reused on later openings.
						if (xmlProperties == null) {
							xmlProperties = new Element("mes_conditions");
							xmlProperties.addContent(new Element("integration_time").setText("20"));		
							xmlProperties.addContent(new Element("boxcar_pixel_average").setText("1"));							
							xmlProperties.addContent(new Element("number_averages").setText("1"));							
						}						
						mesConditionsDialog.setConditions(xmlProperties);
						//suspend the runner while the settings are being changed
						m_isSuspendedRunner =true; 
						mesConditionsDialog.setVisible(true);
						//wait 1/10 second before resuming the runner
						try {
							Thread.sleep(100);
						} catch (Throwable t) {
							
						}						
						// How long the runner stays suspended depends on whether showing that
						// dialog blocks; an interrupted sleep is ignored.
						m_isSuspendedRunner = false;
				}			
			});
		
		
			
			m_chartPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {    			
					// Any mouse press opens the menu, not only a popup trigger, offset 10 pixels
					// right and down from the pointer.
					popupChartMenu.show(m_chartPanel, e.getX()+10, e.getY() +10);
				}			
			});
		}
		
		public void setMeasurementProperties(Element mesProps) {
			// Takes effect the next time the menu item is used; passing null brings back the
			// defaults at that point.
			xmlProperties = mesProps;
			
		}
		
		public void setVisible(boolean visible) {
			if (visible==true) {
				// The frame is sized and centred every time it is shown, not only the first time.
				UtilsLeo.sizeAndCenterFrame(this, 20, 10);
			}
			super.setVisible(visible);
		}
		
		public boolean isRunnerSuspended(){ 
			return m_isSuspendedRunner;
		}
		
		public SignalMonitorChartDataModel getChartModel() {
			return m_chartModel;
		}
		
		public static void main(String arg[]) {
			double[] signals = new double[10];
			for (int i=0; i<signals.length;++i) {
				// Sample values 0, 2, 8, 18 up to 162 for i = 0 to 9.
				signals[i] = 2*i*i;
			}
			new SignalMonitorDialog(UtilsLeo.getFrame(), true, signals).setVisible(true);
		}

}
