/*
 * Holds shared constants and small helpers for the Swing interface: paths under the working
 * directory, delimiter characters, borders, colors, fonts, numeric tolerances and Greek-letter
 * strings. checkString uses the index-aligned unicode_char and unicode_char_map arrays to spell
 * non-ASCII characters as ASCII names. The border helpers build gray or black line borders, and
 * the titled ones draw their title in title_font or in a font the caller passes. Each directory
 * getter first asks the current cache from CacheMgr for a stored path, and only when none exists
 * builds a folder path under user.dir and creates it.
 */
package lordano.utils;

import com.jgoodies.plaf.FontSizeHints;
import com.jgoodies.plaf.FontUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

public class Constants {
	public final static String SEPARATOR = System
			.getProperty("line.separator");

	public final static String USER_DIR = System.getProperty("user.dir");

	/**
	 * Resolved once at class load from user.dir, so a later change to that property does not
	 * affect this path.
	 */
	public final static String LAUCHER_CONFIGURATION_PATH = System
			.getProperty("user.dir")
			+ File.separator + "TFCompanion.lax";

	public final static String PLUGIN_DIR = System.getProperty("user.dir")
			+ File.separator + "plugin";

	/**
	 * Snapshot of every installed locale, taken when the class loads.
	 */
	public final static Locale[] LOCALES = Locale.getAvailableLocales();

	public static final String PLUS_MINUS = "+-";

	public static final char SEMICOLON = ';';

	public static final char COLON = ':';

	public static final char EQ = '=';

	public static final char COMMENT_TAG = '#';
	
	public static final char COMMA = ',';

	public static final String XML_DATA_TYPE = "Xml_data_type";

	public final static int TITLE_BORDER = 1;

	public final static int LINE_BORDER = 2;

	public static Border defaultBorder = null;

	/**
	 * defaultBorder is still null when this initializer runs, so a JTextField is created at class
	 * load and its border is stored in both fields.
	 */
	public final static Border NO_BORDER = defaultBorder == null ? (defaultBorder = new JTextField().getBorder())
			: defaultBorder;

	public final static Border ERROR_BORDER = BorderFactory
			.createLineBorder(Color.red);

	/**
	 * 24 * 3600 * 1000 = 86,400,000 is computed in int arithmetic; it is below Integer.MAX_VALUE,
	 * so it widens to long without overflow.
	 */
	public final static long ONE_DAY_MS = 24 * 3600 * 1000;

	public static Color panel_color = Color.lightGray;

	public static Color error_color = Color.red;

	public static Color label_color = Color.black;

	public static Color HilightBackground = Color.yellow;

	public static Font buttons_font = new Font("SansSerif", Font.BOLD, 11);

	public static String icons_directory = "icons" + File.separator;

	public static Font title_font = new Font("SansSerif", Font.BOLD, 12);

	public static Font list_font = new Font("SansSerif", Font.PLAIN, 12);

	public static Font true_font = new Font("Lucida Sans Unicode", Font.BOLD | Font.ITALIC,
			12);

	/**
	 * Read from the look-and-feel defaults at class load; a later look-and-feel change does not
	 * update it.
	 */
	public static Font lf_control_font = FontUtils.getControlFont(UIManager
			.getLookAndFeelDefaults(), FontSizeHints.DEFAULT);

	public static final int prec = 15;

	public static final double MIN_VALUE = 1.0E-14;

	/**
	 * 10^-7.5 is about 3.16e-8; it is the reciprocal of MAX_CONSTRAINT, about 3.16e7.
	 */
	public static final double DIFF = Math.pow(10.0d, -7.5d);

	public static final double MIN = Math.pow(10.0d, -15.0d);

	public static final double MAX_CONSTRAINT = Math.pow(10.0d, +7.5d);

	public static final String Delta = "\u0394"; //(916)
	
	public static final String Psi = "\u03A8"; //(936)

	public static final String psi = "\u03C8";

	public static final String lambda = "\u03bb"; //(955)

	public static final String sigma = "\u03c3";
	
	public static final String phi = "\u03C6";
	
	public static final String theta = "\u03B8"; //(952)
	
	public static final String pi = "\u03C0"; //(960)
	
	public static final String alpha = "\u03B1"; //(945)
	
	public static final String beta = "\u03B2"; //(946)
	
	public static final String gamma = "\u03B3"; //(947)
	
	public static final String part_deriv = "\u2202"; //(8706)
	
	/**
	 * Must stay index-aligned with unicode_char_map: the name at position i replaces the character
	 * at position i.
	 */
	public static final String[] unicode_char = { Delta, Psi, psi, lambda,
			sigma, phi, theta, pi, alpha, beta, gamma, part_deriv };
	
	public static final String[] unicode_char_map = { "Delta", "Psi", "Psi",
			"lambda", "sigma", "phi", "theta", "Pi", "alpha", "beta", "gamma", "d" };
	
	/**
	 * Linear search over unicode_char; a character missing from the table is returned unchanged.
	 */
	static private String mapUnicodeToName(String unic) {
		String name = null;
		for (int i = 0; i < unicode_char.length; i++){
			if (unicode_char[i].equals(unic)){
				name = unicode_char_map[i];				
				break;
			}		
		}
		if (name == null){
			name = unic;
		}
			return name;		
	}
	
	/**
	 * Copies line one char at a time, replacing each char outside the Basic Latin block with its
	 * table name, so "Δn" becomes "Deltan" and an unlisted "é" stays as is; line must not be null.
	 */
	public static String checkString(String line) {
		StringBuffer buf = new StringBuffer(line.length());
		for (int i = 0; i < line.length(); i++) {
			if (Character.UnicodeBlock.of(line.charAt(i)) != Character.UnicodeBlock.BASIC_LATIN) {
				buf.append(mapUnicodeToName(String.valueOf(line.charAt(i))));
			} else {
				buf.append(line.charAt(i));
			}
		}
		return buf.toString();
	}
	
	public static final int UNIFORM = 0;
	
	public static final int NORMAL = 1;

	public static final Insets TOOLBAR_BUTTON_MARGIN = new Insets(1, 1, 1, 1);

	public static final Insets MENU_MARGIN = new Insets(1, 1, 1, 1);

	/**
	 * Five rows, each paired with the Chi_CL_Label entry of the same index, six values per row.
	 */
	public static final double[][] Chi_CL = { { 1.000, 1.516, 1.878, 2.172,
			2.427, 2.650 }, { 1.645, 2.147, 2.500, 2.789, 3.039, 3.255 },
			{ 2.000, 2.484, 2.832, 3.114, 3.361, 3.5770 },
			{ 2.575, 3.035, 3.360, 3.647, 3.886, 4.0987 },
			{ 3.000, 3.435, 3.768, 4.037, 4.266, 4.483 } };

	public static final String[] Chi_CL_Label = { "\u03c3 (68.3%) level",
			"90% level", "2 \u03c3 (95.4% level)", "99% level",
			"3 \u03c3 (99.73% level)" };

	/**
	 * Only TITLE_BORDER gives a titled border; LINE_BORDER or any other value gives a plain gray
	 * line border.
	 */
	public static Border getBorder(int t, String name) {
		if (t == Constants.TITLE_BORDER) {
			return new TitledBorder(BorderFactory.createLineBorder(Color.gray),
					name, TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, Constants.title_font,
					Color.black);
		} else
			return BorderFactory.createLineBorder(Color.gray);
	}

	/**
	 * Rebuilds the titled border with the same title, color, justification, position and font but
	 * a black line; the caller must install the returned border.
	 */
	public static Border highLightBorder(TitledBorder border) {
		String title = border.getTitle();
		Color tcolor = border.getTitleColor();
		int tJustify = border.getTitleJustification();
		int tPos = border.getTitlePosition();
		Font tFont = border.getTitleFont();
		return new TitledBorder(BorderFactory
				.createLineBorder(Color.black), title, tJustify, tPos,
				tFont, tcolor);
	}

	/**
	 * Counterpart of highLightBorder that restores the gray line while keeping every title
	 * attribute.
	 */
	public static Border deHighLightBorder(TitledBorder border) {
		String title = border.getTitle();
		Color tcolor = border.getTitleColor();
		int tJustify = border.getTitleJustification();
		int tPos = border.getTitlePosition();
		Font tFont = border.getTitleFont();
		return new TitledBorder(BorderFactory
				.createLineBorder(Color.gray), title, tJustify, tPos,
				tFont, tcolor);
	}

	public static Border getTitledBorder(String name, Font font) {
		return new TitledBorder(BorderFactory.createLineBorder(Color.gray),
				name, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, font, Color.black);
	}

	/**
	 * When the cache has no "batch_mes_dir" record, builds user.dir plus the measurement source
	 * property and creates that folder if missing; the path is not written back to the cache, and
	 * the mkdir result is ignored.
	 */
	public static String getBatchMesDirectory() {
		String mesDir = (String) CacheMgr.instance().getCurrentCache()
				.getRecord(Cache.DIRECTORY, "batch_mes_dir");
		if (mesDir == null) {
			TFProperties props = TFPropMgr.instance().getConfig(null);
			mesDir = System.getProperty("user.dir") + File.separator
					+ props.getProperty(TFProperties.MEASUREMENT_SOURCE_URL, false).getValue();
			File file = null;
			if (!(file = new File(mesDir)).exists()) {
				file.mkdir();
			}

		}
		return mesDir;
	}

	/**
	 * Same lookup as getBatchMesDirectory under the "mes_dir" key, but the path is cached only
	 * when this call creates the folder, so an already existing folder is rebuilt from properties
	 * on every call.
	 */
	public static String getMesDirectory() {
		String mesDir = (String) CacheMgr.instance().getCurrentCache()
				.getRecord(Cache.DIRECTORY, "mes_dir");
		if (mesDir == null) {
			TFProperties props = TFPropMgr.instance().getConfig(null);
			mesDir = System.getProperty("user.dir") + File.separator
					+ props.getProperty(TFProperties.MEASUREMENT_SOURCE_URL, false).getValue();
			File file = null;
			if (!(file = new File(mesDir)).exists()) {
				if (file.mkdir()) {
					CacheMgr.instance().getCurrentCache().addCacheRecord(
							Cache.DIRECTORY, "mes_dir", file.getPath());
				}
			}
		}
		return mesDir;
	}

	/**
	 * Uses an "ImageData" folder under user.dir and caches it once created; if mkdir fails it
	 * returns user.dir itself, uncached.
	 */
	public static String getImageDataExportDir() {
		String imageExportDir = (String) CacheMgr.instance().getCurrentCache()
				.getRecord(Cache.DIRECTORY, "image_export");
		if (imageExportDir == null) {
			imageExportDir = System.getProperty("user.dir") + File.separator
					+ "ImageData";
			File file = null;
			if (!(file = new File(imageExportDir)).exists()) {
				if (file.mkdir()) {
					CacheMgr.instance().getCurrentCache().addCacheRecord(
							Cache.DIRECTORY, "image_export",
							file.getPath());
				} else {
					imageExportDir = System.getProperty("user.dir");
				}
			}
		}

		return imageExportDir;
	}
}
