/*
 * Opens a page in the desktop's default browser from run, so an instance can be handed to a
 * Thread; the page is chosen beforehand through the static setURL. When browsing is unsupported or
 * fails, the error is logged and shown as a warning message.
 */
package lordano.utils;

import java.awt.Desktop;
import java.net.URI;

import org.apache.log4j.Category;

/**
 * Opens the URL set by setURL in the system browser; run on its own thread.
 */
public class BrowserLauncher implements Runnable {

	private static Category log = Category.getInstance("lordano.utils.BrowserLauncher");

	public static String purchaseURL = "http://www.acme.example/html/Purchase.htm";
	public static String downloadURL = "http://www.acme.example/html/Download.htm";
	public static String tutorialURL = "http://www.acme.example/html/FaqTutorials.htm";
	public static String userGuideURL = "http://www.acme.example/html/UserGuide.htm";

	/**
	 * Static, so it is shared by every instance; it must be set before the thread starts.
	 */
	private static String url;

	public BrowserLauncher() {
	}

	public static void setURL(String newUrl) {
		url = newUrl;
	}

	public void run() {
		// Read once so that the error message names the same URL that was tried.
		String target = url;
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				throw new UnsupportedOperationException("No browser available on this system");
			}
			Desktop.getDesktop().browse(new URI(target));
		} catch (Exception e) {
			log.error("Problem opening " + target, e);
			Handler.instance().popMessage(new String[] {
					"The browser could not be opened for",
					target }, "Browser", "warning");
		}
	}
}
