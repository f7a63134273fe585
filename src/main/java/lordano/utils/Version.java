package lordano.utils;

/**
 * Release and build of the program, shown in the About dialog.
 */
public class Version {

	private static final String VERSION = "1.0";
	private static final String BUILD = "1";

	private Version() {
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getBuildString() {
		return BUILD;
	}
}
