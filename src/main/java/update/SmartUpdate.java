/*
 * Checks an update source for a newer version and, if one is there, installs it into the working
 * directory. processUpdate drives the run: it needs settings set beforehand, applies the proxy,
 * reads the offered version through getAvailableVersion and compares it with the running version
 * in isNewer. It then downloads update.zip with open and copy and extracts it with unpack. The
 * optional splash updater gets progress text along the way, and the integrated flag decides
 * whether a "no update" popup is shown.
 */
package update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.Version;

/**
 * Looks for an update at the source of the settings (a folder or an http address holding
 * "version.txt" and "update.zip"). When the version there is newer than this one, it downloads
 * update.zip into the working directory and unpacks it there; the update takes effect at the
 * next start.
 */
public class SmartUpdate {
    public static final String VERSION_FILE = "version.txt";
    public static final String UPDATE_FILE = "update.zip";

    /**
     * When true, a popup reports that no update was found; otherwise that outcome only shows as
     * splash text.
     */
    private boolean integrated;
    private UpdateSettings settings;
    private UpdaterSplashScreen splashUpdater;

    /**
     * @param standalone true when started outside the application; the update runs the same way
     */
    public SmartUpdate(boolean standalone) {
    }

    public void setIntegrated(boolean integrated) {
        this.integrated = integrated;
    }

    public void setSettings(UpdateSettings settings) {
        this.settings = settings;
    }

    public void setSplashUpdater(UpdaterSplashScreen splashUpdater) {
        this.splashUpdater = splashUpdater;
    }

    /**
     * @return the version offered by the update source
     */
    public String getAvailableVersion() throws LordaNoException {
        try {
            // Only the first line of version.txt counts; an empty file yields an empty string,
            // which processUpdate then rejects as an invalid version.
            BufferedReader in = new BufferedReader(new InputStreamReader(open(VERSION_FILE)));
            try {
                String version = in.readLine();
                return version == null ? "" : version.trim();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any read or connection failure, a missing file included, is reported as a problem
            // with the update source.
            throw new LordaNoException("SmartUpdate:Update source", e.getMessage(),
                    "Check the update source in the update settings");
        }
    }

    /** True when version a is newer than version b (dotted numbers). */
    static boolean isNewer(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing trailing parts count as zero and the first differing part decides: "2.10"
        // against "2.9" compares 10 with 9 and returns true, while "1.2" against "1.2.0" is equal
        // and returns false. A non-numeric or empty part throws NumberFormatException.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (va != vb)
                return va > vb;
        }
        return false;
    }

    /**
     * @return true when an update was installed
     */
    public boolean processUpdate() throws LordaNoException {
        if (settings == null || settings.getSource() == null || settings.getSource().length() == 0)
            throw new LordaNoException("SmartUpdate:Settings", "No update source is set",
                    "Set the update source in the update settings");
        if (settings.isProxy()) {
            // These are JVM-wide system properties, so later http connections in the process use
            // them too; this method does not clear them when the proxy is off.
            System.setProperty("http.proxyHost", settings.getProxyHost());
            System.setProperty("http.proxyPort", String.valueOf(settings.getProxyPort()));
        }
        progress(3, "Checking the available version...");
        String available = getAvailableVersion();
        boolean newer;
        try {
            newer = isNewer(available, Version.getVersion());
        } catch (NumberFormatException e) {
            throw new LordaNoException("SmartUpdate:Update source", "Invalid version: " + available,
                    "Check the update source in the update settings");
        }
        if (!newer) {
            progress(4, "No update found");
            if (integrated)
                Handler.instance().popMessage(new String[]{"No update found",
                        "The installed version " + Version.getVersion() + " is the latest"},
                        "Update", "info");
            return false;
        }
        progress(3, "Downloading version " + available + "...");
        File zip = new File(UPDATE_FILE);
        try {
            InputStream in = open(UPDATE_FILE);
            OutputStream out;
            // If the local file cannot be created, the source stream is closed here, because copy
            // only closes streams it has been handed.
            try {
                out = new FileOutputStream(zip);
            } catch (IOException ex) {
                in.close();
                throw ex;
            }
            copy(in, out);
            // Extracts into the current working directory, where the zip itself was written since
            // its path is relative.
            unpack(zip, new File(System.getProperty("user.dir")));
        } catch (IOException e) {
            throw new LordaNoException("SmartUpdate:Download", e.getMessage(),
                    "The update could not be installed");
        } finally {
            // The downloaded zip is removed whether or not installing worked; files unpacked
            // before a failure stay in place.
            zip.delete();
        }
        progress(4, "Update installed");
        Handler.instance().popMessage(new String[]{"Version " + available + " was installed",
                "Please restart the application"}, "Update", "info");
        return true;
    }

    private void progress(int value, String text) {
        if (splashUpdater != null) {
            splashUpdater.setValue(value);
            splashUpdater.setText(text);
        }
    }

    private InputStream open(String name) throws IOException {
        String source = settings.getSource();
        // A source without "://" is read as a local folder; otherwise it is a URL and a slash is
        // inserted when missing, so a source ending in "upd" fetches "upd/version.txt".
        if (source.indexOf("://") < 0)
            return new java.io.FileInputStream(new File(source, name));
        return new URL(source.endsWith("/") ? source + name : source + "/" + name).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        try {
            // Reads to end of stream; the nested finally closes the output even when closing the
            // input throws.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    private static void unpack(File zip, File dir) throws IOException {
        ZipFile zf = new ZipFile(zip);
        try {
            for (Enumeration e = zf.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                File target = new File(dir, entry.getName());
                // Each entry's canonical path must lie under the target directory; an entry such
                // as "../x" stops unpacking with an IOException, leaving earlier entries written.
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    throw new IOException("Entry outside the working directory: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Creates missing parent folders, since a zip may list a file before its
                    // directory or have no directory entry at all.
                    target.getParentFile().mkdirs();
                    copy(zf.getInputStream(entry), new FileOutputStream(target));
                }
            }
        } finally {
            zf.close();
        }
    }
}
