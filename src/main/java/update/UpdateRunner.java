/*
 * Decides whether and when to check for updates, then hands the work to SmartUpdate. run takes one
 * of two paths. The background path goes ahead quietly only when the settings file exists, the
 * license check passes and the check period has elapsed. The interactive path first asks the user,
 * reports progress on an optional splash screen, checks the license and loads settings. Settings
 * are a serialized UpdateSettings object at SETTING_LOCATION, and loadSettings, saveSettings and
 * isCheckDue share the settings field, so isCheckDue needs that field filled first. The silent,
 * integrated and backgroundCheck flags come from the constructor and setters and should be set
 * before run.
 */
package update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import lordano.utils.EvaluationManager;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.registry.RegistryManager;

public class UpdateRunner implements Runnable {
    /**
     * Built from the working directory when the class loads, for example user.dir/init/UpdateS; it
     * is public and not final, so every read and write uses whatever value it holds at that
     * moment.
     */
    public static String SETTING_LOCATION = System.getProperty("user.dir") + java.io.File.separator + "init"  + java.io.File.separator + "UpdateS";
    /**
     * Stays null until loadSettings reads or creates it; isCheckDue dereferences it without a null
     * check.
     */
    private UpdateSettings settings = null;
    private boolean integrated;
    private boolean silent;
    private boolean evaluation;
    private boolean registered;
    private UpdaterSplashScreen splashUpdater;
    private boolean backgroundCheck;

    /**
     * The default runner is both silent and integrated.
     */
    public UpdateRunner() {
        this(true, true);
    }

    public UpdateRunner(boolean silent, boolean integrated) {
        this.silent = silent;
        this.integrated = integrated;
        registered = false;
        evaluation = false;
    }

    public void setSplashUpdater(UpdaterSplashScreen splashUpdater) {
        this.splashUpdater = splashUpdater;
    }

    /**
     * Once set, run takes the background path; no method clears this flag.
     */
    public void setBackgroundCheck() {
        this.backgroundCheck = true;
    }

    /**
     * The evaluation flag set here only matters on the integrated path of checkLicense, because
     * the standalone path overwrites it from the registry.
     */
    public void setRegistrationStatus(boolean registered, boolean evaluation) {
        this.registered = registered;
        this.evaluation = evaluation;
    }

    public void setIntegrated(boolean integrated) {
        this.integrated = integrated;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Returns whether an update may proceed. When not integrated, a registered evaluation copy
     * passes only while EvaluationManager reports a valid period, a registered full copy depends
     * on subscription validity, and an unregistered copy falls back to the evaluation check. When
     * integrated, it accepts the evaluation flag set by the caller, else subscription validity
     * decides.
     */
    private boolean checkLicense() {
        boolean go = false;

        if (!integrated) {
            RegistryManager registryManager = RegistryManager.instance();
            if (registryManager.checkRegistration()) {
                // check evaluation first, then check normal subscription
                evaluation = registryManager.getRegistry().isEvaluation();
                if ((evaluation) && (new EvaluationManager().checkIfValid()))
                    go = true;
                else if (evaluation) {
                    // An expired evaluation only shows this warning; go stays false.
                    Handler.instance().popMessage(new String[]{"If appears that evaluation period has expired",
                            "The update can NOT be performed",
                            "Please contact Acme Labs if you would like",
                            "To have additional evaluation or purchase the software"},
                            "Evaluation expired", "warning");
                } else {
                    go = registryManager.isSubscriptionValid();
                }
            } else {
                // not registered --which means that evaluation period may still be on...
                EvaluationManager evaluationManager = new EvaluationManager();
                go = evaluationManager.checkIfValid();
            }
        } else {
            if (evaluation) {
                go = true;
            } else {
                RegistryManager registryManager = RegistryManager.instance();
                go = registryManager.isSubscriptionValid();
            }
        }

        return go;
    }

    /**
     * Returns false only when an exception escapes; every skipped condition still returns true.
     * Because lastCheck is stamped and saved before processUpdate, a failed update still counts as
     * the check for this period.
     */
    private boolean runAutoUpdate() {
        boolean result = true;
        File file = new File(SETTING_LOCATION);
        try {
            if (file.exists()) {  // only run when the settings file exists and the license allows it
                if (checkLicense()) {
                    System.out.println("Solent check 1");
                    // The file was found just above, so loadSettings normally deserializes it
                    // rather than prompting the user.
                    if (loadSettings()) {
                        if (isCheckDue()) {
                            System.out.println("Solent check 2");
                            SmartUpdate smartUpdate = new SmartUpdate(false);
                            smartUpdate.setIntegrated(true);
                            settings.setLastCheck(new Date());
                            saveSettings(settings);
                            if (splashUpdater != null) {
                                smartUpdate.setSplashUpdater(splashUpdater);
                            }
                            System.out.println("Checking and processing update");
                            smartUpdate.processUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public void run() {
        boolean go;

        if (backgroundCheck) {
            runAutoUpdate();
        } else {
            int result = Handler.instance().popOptionDialog(new String[]{"Update utility allows to download and install",
                    "New updates for TFCompanion family of software",
                    "It will automatically check for updates",
                    "If update is not found you will be asked to select the update file or",
                    "Download update from the Web"},
                    "Update", "info", new String[]{"Start Update", "Cancel"}, "Start Update");
            // Only option 0 ('Start Update') goes on; 1 is 'Cancel' and -1 a closed dialog.
            if (result != 0)
                return;

            if (splashUpdater != null) {
                // The splash progress has four steps; this path shows step 1 here and step 2
                // before the update starts.
                splashUpdater.setMaximum(4);
                splashUpdater.setValue(1);
                splashUpdater.setText("Checking Registration & Subscription status... it may take few seconds");
            }
            go = checkLicense();

            if (!go) {
                return;
            }

            if (splashUpdater != null) {
                splashUpdater.setText("Status confirmed...");
            }

            // The constructor argument is the inverse of the integrated flag.
            SmartUpdate smartUpdate = new SmartUpdate(!integrated);
            smartUpdate.setIntegrated(integrated);

            if (splashUpdater != null) {
                splashUpdater.setText("Checking settings...");
            }

            try {
                boolean loaded = loadSettings();
                if (!loaded) {
                    System.out.println("Problem Loading settings");
                }
                // In silent mode a missing settings object or a check that is not yet due ends run
                // without a message; otherwise lastCheck is stamped and saved first. Non-silent
                // runs update regardless of the period.
                if (silent) {
                    if (settings == null || !isCheckDue()) return;
                    settings.setLastCheck(new Date());
                    saveSettings(settings);
                }
                smartUpdate.setSettings(settings);
                if (splashUpdater != null) {
                    splashUpdater.setValue(2);
                    splashUpdater.setText("Preparing to update...");
                    smartUpdate.setSplashUpdater(splashUpdater);
                }
                smartUpdate.processUpdate();
            } catch (LordaNoException tfce) {
                if (silent) return;
                Handler.instance().popMessage(new String[]{tfce.getId(), tfce.getMsg(), tfce.getInfo()},
                        "SmartUpdate Error", "error");
                File file = new File("update.zip");
                if (file.exists()) file.delete();
            }
        }
    }

    /**
     * Returns true when an existing file deserializes into settings; any read failure returns
     * false and leaves the field as it was. If the file is missing, the user is asked, and on Yes
     * a fresh UpdateSettings is edited and saved; the result is true only if the dialog was
     * confirmed and the save succeeded.
     */
    public boolean loadSettings() {
        ObjectInputStream ois = null;
        boolean result = true;
        File file = new File(SETTING_LOCATION);
        if (file.exists()) {
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                settings = (UpdateSettings) ois.readObject();
                ois.close();
            } catch (IOException ioe) {
                result = false;
            } catch (ClassNotFoundException cnfe) {
                result = false;
            } catch (Exception e) {
                result = false;
            } finally {
                if (ois != null) try { ois.close(); } catch (IOException ignored) {}
            }
        } else {
            int res = Handler.instance().popConfirmDialog(new String[]{"Update Preferences Need to Be Set",
                    "In Particular, You need to Set ",
                    "Your Internet Connection Properties:",
                    "Either direct access or proxy parameters",
                    "And optional Frequency of the Updates"},
                    "Update Download Setting",
                    "YES_NO", JOptionPane.QUESTION_MESSAGE);
            if (res != JOptionPane.YES_OPTION) {
                result = false;
            } else {
                // A temporary JFrame owns the modal dialog, so setVisible blocks until the dialog
                // closes; the frame is disposed afterwards.
                JFrame owner = new JFrame();
                UpdateDialog dialog = new UpdateDialog(owner, true);
                // The field is replaced before the dialog opens, so it holds the new, unsaved
                // object even when the user cancels.
                settings = new UpdateSettings();
                dialog.setSettings(settings);
                dialog.setVisible(true);
                boolean confirmed = dialog.isDisplayable(); // OK hides the dialog, Cancel disposes it
                if (confirmed) {
                    dialog.dispose();
                }
                owner.dispose();
                result = confirmed && saveSettings(settings);
                if (result) {
                    Handler.instance().popMessage(new String[]{"Update Settings Were Saved Successfully"}, "Saved Successfully", "info");
                }
            }
        }
        return result;
    }

    /**
     * Overwrites the file with the given object, not the field; on failure it prints the stack
     * trace and returns false.
     */
    public boolean saveSettings(UpdateSettings settings) {
        ObjectOutputStream oos = null;
        boolean result = true;
        File file = new File(SETTING_LOCATION);
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(settings);
            oos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (oos != null) try { oos.close(); } catch (IOException ignored) {}
        }
        return result;
    }

    /**
     * Requires settings to be loaded. For weekly (period 2) with a last check on Tuesday at 15:40,
     * the date is reset to Tuesday 00:00 and one week is added, so the check is due from the next
     * Tuesday at 00:00. Periods outside 0 to 5 add nothing, leaving midnight of the last-check
     * day, which has normally already passed, so they report due.
     */
    private boolean isCheckDue() {
        Date today;
        Date last;

        // With no lastCheck, the current time is stored and saved at once, so the first real check
        // comes one full period later.
        if (settings.getLastCheck() == null) {
            settings.setLastCheck(new Date());
            saveSettings(settings);
            return false; // since we set the lastCheck to NOW, first setup should still not check for update
        }

        int period = settings.getPeriod();
        switch (period) {
            case 0: // always check
                return true;
            case 5: // never check
                return false;
            default:
                break;
        }
        last = settings.getLastCheck();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(last);
        // HOUR is the 12-hour field, so zero only means midnight together with AM_PM set to AM.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (period) {
            case 1: // daily
                // A check on Monday at 23:50 becomes due at Tuesday 00:00, ten minutes later.
                calendar.add(Calendar.DATE, 1);
                break;
            case 2: // weekly
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case 3: // every two weeks
                calendar.add(Calendar.WEEK_OF_YEAR, 2);
                break;
            case 4: // monthly
                // Calendar clamps the day of month, so a check on January 31 becomes due on the
                // last day of February.
                calendar.add(Calendar.MONTH, 1);
                break;
            default:
                break;
        }
        last = calendar.getTime();

        today = new Date();
        
        // due once the next check date has been reached
        return !last.after(today);
    }

}
