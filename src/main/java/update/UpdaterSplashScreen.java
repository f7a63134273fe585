/*
 * Shows a borderless 400 by 60 window, centred on the screen, with a status label above a progress
 * bar. Each setter passes its value straight to one of those components, so bar values are
 * measured against whatever maximum was set last.
 */
package update;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 * Progress window of an update run.
 */
public class UpdaterSplashScreen extends JWindow {
    private JLabel lbl_text = new JLabel(" ");
    private JProgressBar progress = new JProgressBar();

    public UpdaterSplashScreen() {
        getContentPane().add(lbl_text, BorderLayout.CENTER);
        getContentPane().add(progress, BorderLayout.SOUTH);
        setSize(400, 60);
        setLocationRelativeTo(null);
    }

    public void setText(String text) {
        lbl_text.setText(text);
    }

    public void setMaximum(int max) {
        progress.setMaximum(max);
    }

    public void setValue(int value) {
        progress.setValue(value);
    }
}
