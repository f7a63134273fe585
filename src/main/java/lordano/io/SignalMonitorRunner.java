/*
 * Samples measurements in a loop on a worker thread and passes each float array to the dialog's
 * chart model through the Swing event queue, stopping once the dialog is no longer displayable.
 */
package lordano.io;

import javax.swing.SwingUtilities;

import lordano.utils.chart.SignalMonitorChartDataModel;

public class SignalMonitorRunner implements Runnable {
    SignalMonitorDialog dialog;
    SignalMonitorChartDataModel chartModel;
    public SignalMonitorRunner(SignalMonitorDialog dialog){
        this.dialog=dialog;
        chartModel=dialog.getChartModel();
    }

    private void dispatchSignal(final  float signal[]){
        SwingUtilities.invokeLater(new Runnable (){
            public void run() {
                chartModel.updateSignal(signal);
            }
        });

    }
    public void run() {
        while (dialog.isDisplayable()){
            try{
                // While suspended, it checks again every 500 ms; an interrupt during any sleep is
                // swallowed and the loop goes on to the next measurement.
                while   (dialog.isRunnerSuspended()){
                    Thread.currentThread().sleep(500);
                    System.out.println("Runner suspended");
                }
                Thread.currentThread().sleep(100);
            }catch(Exception ex){
                // do nothing
            }
            dispatchSignal(MeasManager.instance().measure());
        }

    }
}
