/*
 * Bundles the GUI helpers of the application behind one lazily created shared instance. It
 * persists directory, colour, reminder and template settings between the current Cache and an
 * init/session.data file under the working directory, in both directions. Dialog, file chooser and
 * widget factory methods share one hidden owner frame, and the dialog methods that check the
 * headless flag return fixed defaults instead of showing anything. It also saves and prints chart
 * images, merges repositories with a commit or rollback step, installs the Plastic look and feel
 * and tracks registration and evaluation state.
 */
package lordano.utils;

import com.jgoodies.plaf.FontSizeHints;
import com.jgoodies.plaf.LookUtils;
import com.jgoodies.plaf.Options;
import com.jgoodies.plaf.plastic.Plastic3DLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticLookAndFeel;
import com.nitido.utils.toaster.Toaster;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.zfqjava.swing.event.WizardListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.RepaintManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import lordano.core.Store.RepositoryMerge;
import lordano.ui.dialog.ToolTipWindow;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.config.ApplicationConfig;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.registry.PasswordDialog;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

/**
 * Provides utilities for GUI support
 * This class is a singleton
 *
 */
public class Handler {

	/**
	 * Shared by all instances and also returned to package code through getLogger.
	 */
	private static Category logger = Category.getInstance(Handler.class.getName());
	
	/**
	 * Volatile so that a thread reading a non-null value in instance() outside the lock sees a
	 * fully constructed object.
	 */
	private static volatile Handler singleton;
	/**
	 * String tags passed to the pop methods; toMessageType maps them to JOptionPane constants, and
	 * any other string is shown as an error.
	 */
	public static final String INFO_MSG = "info";
	public static final String WARN_MSG = "warning";
	public static final String ERR_MSG = "error";
 
	/**
	 * Created on first use by getApplicationConfig; configureLog reads the log file name from it.
	 */
	private ApplicationConfig applicationConfig;
	private Registration registration;
	/**
	 * Kept between uses: getWizard creates it once and releaseWizard resets it for reuse instead
	 * of discarding it.
	 */
	private TFCWizard wizard;
	private ToolTipWindow tipWindow;
	/**
	 * Set after the first successful configureLog call so the log configuration is loaded at most
	 * once.
	 */
	private boolean logConfigured = false;
	private boolean evaluationMode;
	private boolean registered;
	private Toaster toaster;
	/**
	 * When true, popMessage, popMessageComponent, popInputSelectDialog, popConfirmDialog,
	 * popConfirmDialogIcon and popOptionDialog return without showing a dialog; the file choosers
	 * and popInputDialog do not check it.
	 */
	private boolean headlessMode;
	
	/**
	 * The constructor is private
	 */
	private Handler() {
		
	}
	/**
	 * Returns singelton instance of this class
	 */
	public static Handler instance() {
		// First check without locking keeps later calls cheap; the second check inside the lock
		// stops two threads that both saw null from creating two instances.
		if (singleton == null) {
			if (handlerClass == null) {
				// The lock is the Class object of this type, looked up by name once and cached in
				// handlerClass.
				handlerClass = loadClass("lordano.utils.Handler");
			}
			synchronized(handlerClass) {
				if (singleton == null) {
					singleton = new Handler();
				}
			}
		}
		return singleton;
	}

	/**
	 * Lazily creates the single wizard; callers get the same object until the program ends, so
	 * state left on it must be cleared with releaseWizard.
	 */
	public TFCWizard getWizard() {
		if (wizard == null) {
			wizard = new TFCWizard();
		}
		return wizard;
	}
	// release wizard
	public void releaseWizard() {
		try {
			if (wizard != null) {
				
				// Resets the shared wizard to its first page, removes every page and clears the
				// selection so the next caller starts from an empty wizard.
				wizard.setSelectedIndex(0);
				wizard.removeAllPage();
				wizard.getSelectionModel().clearSelection();
				wizard.getControlButton(0).setVisible(false);
				// All wizard listeners registered by earlier users are detached so they are not
				// called when the wizard is reused.
				WizardListener[] listener = wizard.getWizardListeners();
				if (listener != null && listener.length > 0) {
					for (int i = 0; i < listener.length; i++) {
						wizard.removeWizardListener(listener[i]);
					}
				}
				ChangeListener[] stepListener = wizard.getChangeListeners();
				
				// Only when exactly two change listeners are registered is the first one removed;
				// with any other count the change listeners are left as they are.
				if (stepListener != null && stepListener.length == 2) {
					wizard.removeChangeListener(stepListener[0]);
				}
			}
		} catch (Exception e) {
			// Any exception during the reset is logged without its stack trace and the method
			// returns normally.
			logger.error("Problem cleaning wizard");
		}
	}
	// show toaster message
	public void showToaster(String msg) {
		// The toaster is created on the first message and reused afterwards; each message carries
		// the large application icon loaded through getImage.
		if (toaster == null) {
			toaster = new Toaster();
		}
		toaster.showToaster(getImage("TFC_Icon_Big.gif"), msg);
	}
	// set headless mode on/off
	public void setHeadlessMode(boolean on) {
		headlessMode = on;
	}
	// check headless
	public boolean isHeadlessMode() {
		return headlessMode;
	}
	/**
	 * Configures log
	 */
	public void configureLog() {
		// Repeat calls return immediately, so the configuration file is read only on the first
		// call.
		if (logConfigured) {
			return;
		}
		String log = getApplicationConfig().getProperty("log");
		
		// The log4j configuration file is taken from the "log" folder under the working directory;
		// for a property value "log4j.properties" the path is user.dir/log/log4j.properties.
		PropertyConfigurator.configure(
			new StringBuffer()
			.append(System.getProperty("user.dir"))
			.append(File.separator)
			.append("log")
			.append(File.separator)
			.append(log).toString()
		);
		logConfigured = true;
	}
	// return application configurator
	public ApplicationConfig getApplicationConfig() {
		if (applicationConfig == null) {
			applicationConfig = new ApplicationConfig();
		}
		return applicationConfig;
	}
	// save latest session info into session.data file 
	public boolean saveSessionData() {
		// Starts false and becomes true as soon as any one record is found; when the cache holds
		// none of the keys, nothing is written and false is returned.
		boolean success = false;
		Properties properties = new Properties();
		// Every value is read from the cache that CacheMgr reports as current at the time of the
		// call.
		Cache cache = CacheMgr.instance().getCurrentCache();
		
		String export_mes_dir = 
			(String)cache.getRecord(Cache.DIRECTORY,"batch_mes_dir");
		// Only keys with a value in the cache are put into the properties, and the file is
		// rewritten from scratch, so a key missing from the cache also disappears from the saved
		// file.
		if (export_mes_dir != null) {
			properties.put("batch_mes_dir", export_mes_dir);
			success = true;
		}
		
		String import_mes_dir = 
			(String)cache.getRecord(Cache.DIRECTORY, "mes_dir");
		if (import_mes_dir != null) {
			properties.put("mes_dir", import_mes_dir);
			success = true;
		}

		String image_dir = 
			(String)cache.getRecord(Cache.DIRECTORY, "image_dir");
		if (image_dir != null) {
			properties.put("image_dir", image_dir);
			success = true;
		}
		
		Color currentColor = (Color)cache.getRecord(
			Cache.COLOR_CODING, "simulation_color");
		if (currentColor != null) {
			// Colours are stored as the decimal form of getRGB, which includes the alpha byte;
			// opaque red is saved as -65536.
			properties.put("simulation_color", String.valueOf(currentColor.getRGB()));
			success = true;
		}
		Color calculatedColor = (Color)cache.getRecord(
			Cache.COLOR_CODING, "calculated_color");
		if (calculatedColor != null) {
			properties.put("calculated_color", String.valueOf(calculatedColor.getRGB()));
			success = true;
		}
		Color measuredColor = (Color)cache.getRecord(
			Cache.COLOR_CODING, "measured_color");
		if (measuredColor != null) {
			properties.put("measured_color", String.valueOf(measuredColor.getRGB()));
			success = true;
		}
		Boolean enableColorCoding = (Boolean)cache.getRecord(
			Cache.COLOR_CODING, "enable_color_coding");
		if (enableColorCoding != null) {
			properties.put("enable_color_coding", Boolean.toString(enableColorCoding.booleanValue()));
			success = true;
		}
		Integer colorCodingLineWeight = (Integer)cache.getRecord(
			Cache.COLOR_CODING, "color_coded_weight" );
		if (colorCodingLineWeight != null) {
			properties.put("color_coded_weight", String.valueOf(colorCodingLineWeight.intValue()));
			success = true;
		}

		String substrate_reminder = 
			(String)cache.getRecord(Cache.REMINDERS, "sub_reminder");
		// Unlike the other records, a substrate reminder that is empty or only whitespace is not
		// saved.
		if (StringUtils.isNotBlank(substrate_reminder)) {
			properties.put("sub_reminder", substrate_reminder);
			success = true;
		}

		Boolean data_range_reminder = 
			(Boolean)cache.getRecord(Cache.REMINDERS, "data_range_reminder");
		if (data_range_reminder != null) {
			properties.put("data_range_reminder", data_range_reminder.toString());
			success = true;
		}
		Boolean meas_template_reminder = 
			(Boolean)cache.getRecord(Cache.REMINDERS, "meas_template_reminder");
		if (meas_template_reminder != null) {
			properties.put("meas_template_reminder", meas_template_reminder.toString());
			success = true;
		}
		// The two range limits are written as text in square brackets separated by a comma, which
		// is the form loadSessionData parses back.
		double [] range = (double[])cache.getRecord(
			Cache.TEMPLATES, "meas_wavelength_range");
		if (range != null) {
			StringBuffer range2 = new StringBuffer();
			range2.append("[")
			.append(UtilsLeo.trimDoubleToString(range[0],2))
			.append(",")
			.append(UtilsLeo.trimDoubleToString(range[1],2))
			.append("]");
			properties.put("meas_wavelength_range", range2.toString());
			success = true;
		}
		double [] angleRange = (double[])cache.getRecord(
			Cache.TEMPLATES, "meas_angle_range");
		if (angleRange != null) {
			StringBuffer range2 = new StringBuffer();
			range2.append("[")
			.append(UtilsLeo.trimDoubleToString(angleRange[0],2))
			.append(",")
			.append(UtilsLeo.trimDoubleToString(angleRange[1],2))
			.append("]");
			properties.put("meas_angle_range", range2.toString());
			success = true;
		}
		
		String sim_results_path = 
			(String)cache.getRecord(Cache.DIRECTORY, "calc_results_dir");
		if (sim_results_path != null) {
			properties.put("calc_results_dir", sim_results_path);
			success = true;
		}
		// The file is written only when at least one value was collected.
		if (success) {
			String path = 
				new StringBuffer()
				.append(System.getProperty("user.dir"))
				.append(File.separator)
				.append("init")
				.append(File.separator)
				.append("session.data")
				.toString();
	
			FileOutputStream fos = null;
			try {
				File f = new File(path);
				// Opening the stream truncates any existing session.data; a missing init folder
				// makes this throw FileNotFoundException, which turns the result into false.
				fos = new FileOutputStream(f);
				properties.store(fos, "TFC latest session data ");
			} catch (FileNotFoundException fne) {
				success = false;
				logger.error("Cannot save session info",fne);
			} catch (Exception ioe) {
				success = false;
				logger.error("Cannot save session info",ioe);
			} finally {
				try {
					if (fos != null) fos.close();
				} catch (Exception cfe) {
				}
			}
		}
		// True means at least one value was found and the file was stored without an exception.
		return success;
	}
	// read latest server configuration to suggest the same 
	public Properties loadDataServerProperties() {
		String path = 
		new StringBuffer()
			.append(System.getProperty("user.dir"))
			.append(File.separator)
			.append("init")
			.append(File.separator)
			.append("session.data")
			.toString();
		File f = new File(path);
		Properties properties = new Properties();
		// Returns an empty Properties object when the file is missing or cannot be read; errors
		// are logged and never thrown to the caller.
		if (f.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(f);
				properties.load(is);
			} catch (IOException ioe) {
				logger.error("Problem reading data server configuration",ioe);
			} catch (Exception e) {
				logger.error("Problem reading data server configuration",e);
			} finally {
				try {
					if (is != null) is.close();
				} catch (Exception e) {
				}
			}
		}
		return properties;
	}
	// load latest session information
	public boolean loadSessionData() {
		// Starts true, so a missing session file counts as success and leaves the cache untouched.
		boolean success = true;
		String path = 
		new StringBuffer()
		.append(System.getProperty("user.dir"))
		.append(File.separator)
		.append("init")
		.append(File.separator)
		.append("session.data")
		.toString();
		
		File f = new File(path);
		
		if (f.exists()) {
			Properties properties = new Properties();
			// Values are written into the currently selected cache and replace whatever records
			// that cache held under the same keys.
			Cache cache = CacheMgr.instance().getCurrentCache();
			
			FileInputStream is = null;
			try {
				is = new FileInputStream(f);
				properties.load(is);
				
				String export_mes_dir = properties.getProperty("batch_mes_dir");
				if (export_mes_dir != null) {
					cache.addCacheRecord(Cache.DIRECTORY, "batch_mes_dir", export_mes_dir);
				}
				
				String import_mes_dir = properties.getProperty("mes_dir");
				if (import_mes_dir != null) {
					cache.addCacheRecord(Cache.DIRECTORY, "mes_dir", import_mes_dir);
				}
				
				String image_dir = properties.getProperty("image_dir");
				if (image_dir != null) {
					cache.addCacheRecord(Cache.DIRECTORY, "image_dir", image_dir);
				}
				
				String currentColor = properties.getProperty("simulation_color");
				if (currentColor != null) {
					// Color(int) uses only the low 24 bits and makes the colour opaque; "-65536"
					// parses to -65536 and yields red 255, green 0, blue 0.
					cache.addCacheRecord(Cache.COLOR_CODING, "simulation_color",
						new Color((int)UtilsLeo.stringToDouble(currentColor)));
				}
				
				String calculatedColor = properties.getProperty("calculated_color");
				if (calculatedColor != null) {
					cache.addCacheRecord(Cache.COLOR_CODING, "calculated_color",
						new Color((int)UtilsLeo.stringToDouble(calculatedColor)));
				}
				
				String measuredColor = properties.getProperty("measured_color");
				if (measuredColor != null) {
					cache.addCacheRecord(Cache.COLOR_CODING, "measured_color",
						new Color((int)UtilsLeo.stringToDouble(measuredColor)));
				}
				String enableColorCoding = properties.getProperty("enable_color_coding");
				if (enableColorCoding != null) 
					cache.addCacheRecord(Cache.COLOR_CODING, "enable_color_coding", 
						Boolean.valueOf(enableColorCoding));
				String colorCodingLineWeight = properties.getProperty("color_coded_weight");
				if (colorCodingLineWeight != null) {
					// A weight that is not an integer is silently skipped and the remaining keys
					// are still loaded.
					try {
						cache.addCacheRecord(Cache.COLOR_CODING, "color_coded_weight",
						Integer.valueOf(colorCodingLineWeight));
					} catch (NumberFormatException nfe) {
					}
				}

				String substrate_reminder = properties.getProperty("sub_reminder");
				if (substrate_reminder != null) {
					cache.addCacheRecord(Cache.REMINDERS, "sub_reminder", substrate_reminder);
				}
			
				String data_range_reminder = properties.getProperty("data_range_reminder");
				if (data_range_reminder != null) {
					cache.addCacheRecord(Cache.REMINDERS, "data_range_reminder", 
						Boolean.valueOf(data_range_reminder));
				}
				String meas_template_reminder = properties.getProperty("meas_template_reminder");
				if (meas_template_reminder != null) {
					cache.addCacheRecord(Cache.REMINDERS, "meas_template_reminder", 
						Boolean.valueOf(meas_template_reminder));
				}
				// For "[400.5,800.25]" the text between the brackets is "400.5,800.25", which
				// splits into two parts parsed as 400.5 and 800.25.
				String range = properties.getProperty("meas_wavelength_range");
				if (range != null) {
					int start = range.indexOf('[');
					int end = range.indexOf(']');
					// Values without both brackets are ignored; a bracketed value with fewer than
					// two parts throws, which ends the loading through the outer catch and skips
					// all keys read after it.
					if (start >= 0 && end >= 0) {
						String[] temp = 
							StringUtils.split(range.substring(start+1, end),',');
						double [] waves = new double[2];
						waves[0] = UtilsLeo.stringToDouble(temp[0].trim());
						waves[1] = UtilsLeo.stringToDouble(temp[1].trim());
						cache.addCacheRecord(Cache.TEMPLATES, "meas_wavelength_range", waves);
					}
				}
				range = properties.getProperty("meas_angle_range");
				if (range != null) {
					int start = range.indexOf('[');
					int end = range.indexOf(']');
					if (start >= 0 && end >= 0) {
						String[] temp = StringUtils.split(range.substring(start+1, end),',');
						double [] angles = new double[2];
						angles[0] = UtilsLeo.stringToDouble(temp[0].trim());
						angles[1] = UtilsLeo.stringToDouble(temp[1].trim());
						cache.addCacheRecord(Cache.TEMPLATES, "meas_angle_range", angles);
					}
				}
			
				String sim_results_path = properties.getProperty("calc_results_dir");
				if (sim_results_path != null) {
					cache.addCacheRecord(Cache.DIRECTORY, "calc_results_dir", sim_results_path);
				}
			} catch (Exception ioe) {
				success = false;
				logger.error("Problem reading session data",ioe);
				
			} finally {
				try {
					if (is != null) is.close();
				} catch (Exception e) {
					// A failure while closing the stream also makes the result false, even when
					// all values were loaded.
					success = false;
				}
			}
		}
		return success;
	}
		
	public void setRegisted(boolean flag) {
		registered = flag;
	}
	/**
	 * Set by checkRegistration; checkRegMessage uses it to decide whether a restricted feature may
	 * run.
	 */
	public boolean isRegisted() {
		return registered;
	}
	public void setEvaluation(boolean flag) {
		evaluationMode = flag;
	}
	public boolean isEvaluation() {
		return evaluationMode;
	}
	/**
	 * Only checkRegistration's matching branch stores a registration here, so this stays null when
	 * the registration check failed or the computer did not match.
	 */
	public void setRegistry(Registration reg) {
		registration = reg;
	}
	public Registration getRegistry() {
		return registration;
	}
	/**
	 * Imports icon image from icons directory by given file name
	 * @param pureName
	 * @return Icon - imported imagel icon
	 */
	public ImageIcon getImage(String pureName) {
		
		// Looks first for the image as a class path resource under "icons/", so it is found inside
		// a jar as well as in an unpacked class folder.
		URL url = 
			getClass().getClassLoader().getResource(
				new StringBuffer().append("icons/").append(pureName).toString());
		
		if (url != null) {
			return new ImageIcon(url);
		} else {
			// When the resource is missing the name is resolved as a file path under
			// Constants.icons_directory; the ImageIcon is created even if that file does not
			// exist.
			System.out.println("Resource not found");
			return new ImageIcon(
			new StringBuffer().append(Constants.icons_directory).append(pureName).toString());
		}
	}
	
	public boolean checkRegMessage() {
		boolean successful = true;
		// Unregistered copies get an information message and false, so callers are expected to
		// stop the feature when this returns false.
		if (!isRegisted()) {
			String[] options = {"You Have Unregisted, Evaluation Copy",
				"Of TFCompanion. Some Function such as",
				"Printing and saving data are Disabled",
				"After Purchase of TFCompanion",
				"You will Receive a Key that Unlocks",
				"Full Functionality. If You have Any Questions",
				"Please Contact Example Vendor at support@vendor.example"
			};
			instance().popMessage(options, "Restricted Feature", Handler.INFO_MSG);
			successful = false;
		}
		return successful;
	}	
	/**
	 * Writes image to a file
	 * @param image - BufferedImage - image, to be written
	 * The image format is selected by the user
	 */
	public boolean writeImage(BufferedImage image) {
		
		boolean successful = false;
		
		Cache cache = CacheMgr.instance().getCurrentCache();
		String image_dir = (String)cache.getRecord(Cache.DIRECTORY, "image_dir");

		// Without a remembered image folder the save dialog starts in the "simulation" folder
		// under the working directory.
		if (image_dir == null) {
			image_dir = 
				new StringBuffer()
				.append(System.getProperty("user.dir"))
				.append(File.separator)
				.append("simulation")
				.toString();
		}
		
		String[] info = {"Please select the image type","From the list"};
		String[] imageTypes = ImageIO.getWriterFormatNames();
		
		// The user picks one of the formats ImageIO can write, with "jpeg" preselected; in
		// headless mode "jpeg" is returned without asking.
		String format = 
			popInputSelectDialog(info, "Image type encoding", imageTypes, "jpeg");
		// Cancelling the format dialog returns null, which ends the method with false before any
		// file dialog appears.
		if (format == null) return false;
		
		File imageFile = saveFile(image_dir, 
			new StringBuffer().append("Saving Image in ").append(format).append(" format").toString(), 
			new StringBuffer().append("image.").append(format).toString());
		
		try {
			if (imageFile != null) {
				// The chosen folder is remembered in the cache before writing, so the next save
				// starts there even if this write fails.
				cache.addCacheRecord(Cache.DIRECTORY, "image_dir", imageFile.getParent());
			
				// ImageIO.write returns false when no writer handles the format; an IOException is
				// swallowed and also leaves the result false.
				successful = ImageIO.write(image,format,imageFile);
			} 
		} catch (IOException e) {
		}
		
		return successful;
	}
	/**
	 * Writes image to a file
	 * @param image - BufferedImage - image, to be written
	 * This image is compressed into jpeg format
	 */
	public void writeImageToFile(BufferedImage image) {
		
		BufferedOutputStream bos = null;
		Cache cache = CacheMgr.instance().getCurrentCache();
		
		// The start folder comes from the same "image_dir" record that writeImage uses, so both
		// methods share the remembered folder.
		String image_dir = (String)cache.getRecord(Cache.DIRECTORY, "image_dir");
		if (image_dir == null) {
			image_dir = 
				new StringBuffer()
				.append(System.getProperty("user.dir"))
				.append(File.separator)
				.append("simulation")
				.toString();
		}
		// The same directory fallback and remembering as in writeImage apply here. Errors while
		// writing are logged and reported to the user.
		File imageFile = saveFile(image_dir,"Saving Image in JPEG Format", "image.jpeg");
		if (imageFile != null) {
			cache.addCacheRecord(Cache.DIRECTORY, "image_dir", imageFile.getParent());
			try {
				FileOutputStream fos = new FileOutputStream(imageFile);
				bos = new BufferedOutputStream(fos);
				// Encodes the image as JPEG with the encoder from the com.sun.image.codec.jpeg
				// package rather than through ImageIO.
				JPEGCodec.createJPEGEncoder(bos).encode(image);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException fnfe) {
				logger.error("Cannot save image", fnfe);
				popMessage(new String[] {"Cannot save image", imageFile.getPath()}, "Saving Image", ERR_MSG);
			} catch (IOException ioe) {
				logger.error("Cannot save image", ioe);
				popMessage(new String[] {"Cannot save image", imageFile.getPath()}, "Saving Image", ERR_MSG);
			} finally {
				try {
					if (bos != null) bos.close();
				} catch (IOException cioe) {
				}
			}
		}
	}
	
	/**
	 * Create file chooser to save file with given directory, title and default name
	 * @param startDir - starting directory, working directory if null
	 * @param dialogTitle - dialog title
	 * @param name - default file name
	 * @return File File to save
	 */
	public File saveFile(String startDir, String dialogTitle, String name) {
		
		// startDir is the starting directory, and null means the working directory. dialogTitle is the
		// dialog title.
		String dirPath = null;
		if (startDir == null) {
			dirPath = System.getProperty("user.dir");
		} else {
			dirPath = startDir;
		}
		
		// The selected file is preset to name inside the start folder, so the dialog opens with
		// the default name already filled in.
		JFileChooser jfc = new JFileChooser(dirPath);
		jfc.setDialogTitle(dialogTitle);
		jfc.setSelectedFile(new File(dirPath, name));
		
		File file = null;
		// The dialog is modal and owned by the shared owner frame; a cancelled or failed dialog
		// leaves the result null.
		int value = jfc.showSaveDialog(createOwnerFrame());
		if (value == JFileChooser.APPROVE_OPTION) {
			file = jfc.getSelectedFile();
		}
		return file;
	}
	/**
	 * Create file chooser for specific file type
	 * @param startDir - starting directory, working directory if null
	 * @param fileType
	 * @return JFileChooser Created File chooser
	 */	
	public JFileChooser createFileChooser(String startDir, String fileType) {

		String dirPath = null;
		if (startDir == null) {
			dirPath = System.getProperty("user.dir");
		}
		else {
			dirPath = startDir;
		}
		JFileChooser jfc = new JFileChooser(dirPath);
		Filter fs = null;
		// With a non-null type the extension filter and the accept-all filter are both offered,
		// the extension filter active; with null the chooser keeps its default filter.
		if (fileType != null) {
			fs = new Filter(fileType);
			jfc.addChoosableFileFilter(fs);
			jfc.addChoosableFileFilter(jfc.getAcceptAllFileFilter());
			jfc.setFileFilter(fs);
		}
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		// The chooser has no approve or cancel buttons, so it is meant to be placed inside another
		// panel and read through its selection.
		jfc.setControlButtonsAreShown(false);
		
		return jfc;
	}
	/**
	 * Create file chooser and return selected file by type and dir
	 * @param dirPath
	 * @param fileType
	 * @return File Selected file 
	 */
	public File getFile(String dirPath, String dialogTitle, String fileType) {

		File file = null;
		if (dirPath == null) {
			dirPath = System.getProperty("user.dir");
		}
		// A null folder falls back to the working directory; the dialog can return either a file
		// or a directory.
		JFileChooser jfc = new JFileChooser(dirPath);
		jfc.setDialogTitle(dialogTitle);
		Filter fs = null;
		if (fileType != null) {
			fs = new Filter(fileType);
			jfc.addChoosableFileFilter(fs);
			jfc.addChoosableFileFilter(jfc.getAcceptAllFileFilter());
			jfc.setFileFilter(fs);
		}
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		
		if (jfc.showOpenDialog(createOwnerFrame()) == JFileChooser.APPROVE_OPTION) {
			file = jfc.getSelectedFile();
		}
		fs = null;
		jfc = null;
		return file;
	}
	/**
	 * Create File Chooser allowing multiple files selection
	 * Choose dir and list selected files
	 * @param dirPath
	 * @param dialogTitle
	 * @param fileType
	 * @return File[] array of selected files 
	 */
	public File[] getSelectedFiles(String dirPath, String dialogTitle, String fileType) {
		
		File[] files = null;
		if (dirPath == null) {
			dirPath = System.getProperty("user.dir");
		}
		JFileChooser jfc = new JFileChooser(dirPath);
		jfc.setDialogTitle(dialogTitle);
		Filter fs = null;
		if (fileType != null) {
			fs = new Filter(fileType);
			jfc.addChoosableFileFilter(fs);
			jfc.addChoosableFileFilter(jfc.getAcceptAllFileFilter());
			jfc.setFileFilter(fs);
		}
		// Only files can be chosen here and several at once; the result is null when the dialog is
		// cancelled.
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setMultiSelectionEnabled(true);
		
		if (jfc.showOpenDialog(createOwnerFrame()) == JFileChooser.APPROVE_OPTION) {
			files = jfc.getSelectedFiles();
		}
		fs = null;
		jfc = null;
		return files;		
	}
	/**
	 * List content of selected directory of given type
	 * @param dirPath
	 * @param dialogTitle
	 * @param fileType
	 * @return File[]
	 */
	public File[] listDirectory(String dirPath, String dialogTitle, String fileType) {

		File[] files = null;
		if (dirPath == null) {
			dirPath = System.getProperty("user.dir");
		}
		JFileChooser jfc = new JFileChooser(dirPath);
		jfc.setDialogTitle(dialogTitle);
		
		Filter fs = null;
		if (fileType != null) {
			fs = new Filter(fileType);
			jfc.addChoosableFileFilter(fs);
			jfc.addChoosableFileFilter(jfc.getAcceptAllFileFilter());
			jfc.setFileFilter(fs);
		}
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		
		// After approval all entries of the chosen folder are listed, ignoring the extension
		// filter that was active in the dialog.
		if (jfc.showOpenDialog(createOwnerFrame()) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			fs = null;
			jfc = null;
			String cd = f.getPath();
			String dir = null;
			if (f.isDirectory()) {
				dir = cd;
			} else {
				// For a selected file the folder is its path minus the trailing name;
				// "/data/a.mat" becomes "/data/".
				dir = cd.substring(0, cd.lastIndexOf(f.getName()));
			}
			// listFiles returns null when the path is not a readable directory, and that null is
			// returned to the caller.
			files = new File(dir).listFiles();
		}
		fs = null;
		jfc = null;
		return files;		
	}
	public String popInputSelectDialog(String[] messages, String title, String[] values, String initial) {
		// In headless mode the initial value is returned as if the user had accepted it; otherwise
		// a cancelled dialog gives null.
		String input = initial;
		if (!headlessMode) {
			input = (String)JOptionPane.showInputDialog(
				createOwnerFrame(), messages, title,
				JOptionPane.INFORMATION_MESSAGE,
				null, values, initial
			);
		}
		return input;
	}
	/**
	 * pop up input dialog
	 * @param messages
	 * @param title
	 * @param messageType - ypes of message as defined in class Handler
	 * @return user input - String
	 */
	public String popInputDialog(String[] messages, String title, String messageType) {
		// Shows a dialog even in headless mode; the type string is mapped through toMessageType.
		int type = toMessageType(messageType);
		return JOptionPane.showInputDialog(createOwnerFrame(), messages, title, type);
	}
	/**
	 * Pop up input dialog simple 
	 * @param messages
	 * @param title
	 * @return String user input
	 */	
	public String popInputDialog(String[] messages, String title) {
		return JOptionPane.showInputDialog(createOwnerFrame(), messages, title);
	}
	// show confirmation dialog
	public int popConfirmDialogIcon(String[] messages, String title, String options, int type, Icon icon) {
		// Returns -1, the value of JOptionPane.CLOSED_OPTION, in headless mode or when options is
		// neither "YES_NO" nor "YES_NO_CANCEL", so callers see the same result as a closed dialog.
		int answer = -1;
		if (!headlessMode) {
			if (options.equals("YES_NO")) {
				answer = JOptionPane.showConfirmDialog(
					createOwnerFrame(), messages, title,
					JOptionPane.YES_NO_OPTION,
					type, icon
				);
			} else if (options.equals("YES_NO_CANCEL")) {
				answer = JOptionPane.showConfirmDialog(
					createOwnerFrame(), messages, title,
					JOptionPane.YES_NO_CANCEL_OPTION,
					type, icon
				);
			}
		}
		return answer;
	}
	// show confirmation dialog
	public int popConfirmDialog(String[] messages, String title, String options, int type) {
		// Same behaviour as popConfirmDialogIcon without a custom icon; the type argument is a
		// JOptionPane message type constant, not one of the string tags.
		int answer = -1;
		if (!headlessMode) {
			if (options.equals("YES_NO")) {
				answer = JOptionPane.showConfirmDialog(
					createOwnerFrame(), messages, title,
					JOptionPane.YES_NO_OPTION, type
				);
			} else if (options.equals("YES_NO_CANCEL")) {
				answer = JOptionPane.showConfirmDialog(
					createOwnerFrame(), messages, title,
					JOptionPane.YES_NO_CANCEL_OPTION, type
				);
			}
		}
		return answer;
	}
	// convert string with message type to real message type from JOptionPane
	private int toMessageType(String type) {
		// Starts with the error type so that any string other than the three tags is shown as an
		// error.
		int typeVal = JOptionPane.ERROR_MESSAGE;
		if (type.equals(ERR_MSG)) {
			typeVal = JOptionPane.ERROR_MESSAGE;
		} else if (type.equals(WARN_MSG)) {
			typeVal = JOptionPane.WARNING_MESSAGE;
		} else if (type.equals(INFO_MSG)) {
			typeVal = JOptionPane.INFORMATION_MESSAGE;
		}
		return typeVal;
	}
	/**
	 * pop up regular message window with scrollable component
	 * The size of the window is recalculated depending on the content to display 
	 * Maximum available size will be based on screesen size
	 * @param messages - array of lines to display as message
	 * @param title - message title
	 * @param messageType - types of message as defined in this class
	 */
	public void popMessage(String[] messages, String title, String messageType) {

		// In headless mode the message is dropped entirely.
		if (headlessMode) return;
		
		int type = toMessageType(messageType);
		
		// Up to 19 lines are passed as an array and shown one per line; 20 or more are joined into
		// an HTML label inside a scroll pane.
		if (messages.length < 20) {
			JOptionPane.showMessageDialog(createOwnerFrame(), messages, title, type);
		} else {
			JLabel ml = new JLabel(assembleHtml(messages));
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension msize = ml.getPreferredSize();
			JScrollPane pane = null;
			// The pane uses the label's preferred size when it fits within the screen minus 150
			// pixels in both directions; otherwise both sides take the cap, so on a 1280 by 1024
			// screen a 600 by 2000 label gets a 1130 by 874 pane.
			if (msize.width <= (size.width - 150) && msize.height <= (size.height-150)) {
				// The empty title is not null, so the pane still receives a titled border with no
				// text.
				pane = createScrolledComponent(msize.width, msize.height, ml, "");
			} else {
				pane = createScrolledComponent(size.width - 150, size.height-150, ml, "");
			}
			JOptionPane.showMessageDialog(createOwnerFrame(), pane, title, type);
		}
	}
	/**
	 * pop up message with given component
	 * @param mc
	 * @param title
	 * @param messageType
	 */
	public void popMessageComponent(JComponent mc, String title, String messageType) {

		if (headlessMode) return;
		
		int type = toMessageType(messageType);
		JOptionPane.showMessageDialog(createOwnerFrame(), mc, title, type);
	}
	/**
	 * pop up option dialog with default selection value
	 * @param messages
	 * @param title
	 * @param messageType
	 * @param decisions
	 * @param defaultValue
	 * @return select option as integer
	 */
	public int popOptionDialog(String[] messages, String title, String messageType, Object[] decisions, Object defaultValue) {

		int selection = 0;
		if (headlessMode) {
			// In headless mode no dialog is shown; decisions must be a String array and
			// defaultValue a String, and UtilsLeo.containString supplies the returned value.
			selection = UtilsLeo.containString((String[])decisions, (String)defaultValue);
		} else {
			int type = toMessageType(messageType);
			// Returns the index of the chosen decision, or JOptionPane.CLOSED_OPTION when the
			// dialog is closed.
			selection = 
				JOptionPane.showOptionDialog(
					createOwnerFrame(), messages, title,
					JOptionPane.DEFAULT_OPTION,
					type, null, decisions, defaultValue
				);
		}
		return selection;
	}
	
	public ToolTipWindow getTipWindow(String tip) {
		// One tip window is shared; later calls only replace its text, so two callers cannot show
		// different tips at the same time.
		if(tipWindow == null) {
			tipWindow = new ToolTipWindow(tip);
		} else {
			tipWindow.setText(tip);
		}
		return tipWindow;
	}
	
	/**
	 * Creates and initializes tool bar button
	 * @param iconName
	 * @param tip
	 * @param disabledIcon
	 * @param listener
	 * @return JButton as defined
	 */
	public JButton createToolBarButton(
		String iconName, String tip, Icon disabledIcon,
		ActionListener listener) {
		
		JButton button = new JButton();

		// A named icon is loaded through getImage; without a name the disabled icon, if any, is
		// used as the normal icon.
		Icon icon = null;
		if (iconName != null) {
			icon = getImage(iconName);
		} else {
			if (disabledIcon != null) icon = disabledIcon;
		}
		if (icon != null) {
			button.setIcon(icon);
		} 
		button.setFocusPainted(false);
		button.setContentAreaFilled(true);

		// Buttons are 18 by 18 pixels unless the disabled icon is wider than 22 pixels, in which
		// case the width becomes the icon width plus 4; a 30 pixel icon gives 34 by 18.
		Dimension size = new Dimension(18, 18);
		if (disabledIcon != null) {
			int width = disabledIcon.getIconWidth();
			if (width > size.width+4) {
				size.width = width+4;
			}
		}

		// Minimum, preferred and maximum sizes are set equal so tool bar layouts cannot stretch or
		// shrink the button.
		button.setMaximumSize(size);
		button.setPreferredSize(size);
		button.setMinimumSize(size);

		button.setToolTipText(tip);
		button.setRolloverEnabled(true);
		button.setMargin(new Insets(1,2,1,2));
		button.addActionListener(listener);
		return button;	
	}
	/**
	 * Creates and initializes tool bar button
	 * @param iconName
	 * @param tip
	 * @param disabledIcon
	 * @param listener
	 * @return JToggleButton as defined
	 */
	public JToggleButton createPalleteBarButton(
		String iconName, String tip, Icon disabledIcon,
		ActionListener listener) {
		
		JToggleButton button = new JToggleButton();

		Icon icon = null;
		if (iconName != null) {
			icon = getImage(iconName);
		} else {
			if (disabledIcon != null) icon = disabledIcon;
		}
		if (icon != null) {
			button.setIcon(icon);
		} 
		button.setFocusPainted(false);
		button.setContentAreaFilled(true);

		// Sizing follows createToolBarButton: only the disabled icon's width can widen the 18
		// pixel square.
		Dimension size = new Dimension(18, 18);
		if (disabledIcon != null) {
			int width = disabledIcon.getIconWidth();
			if (width > size.width+4) {
				size.width = width+4;
			}
		}

		button.setMaximumSize(size);
		button.setPreferredSize(size);
		button.setMinimumSize(size);

		button.setToolTipText(tip);
		button.setRolloverEnabled(true);
		button.setMargin(new Insets(1,2,1,2));
		button.addActionListener(listener);
		return button;	
	}
	/**
	 * Creates button and sets it size and hint
	 * @param text
	 * @param icon
	 * @param width
	 * @param height
	 * @param hint
	 * @return JButton initielized button
	 */
	public JButton createButton(
		String text, String icon, int width, int height, String[] hint) {
		JButton button = new JButton();
		button.setText(text);
		button.setFont(Constants.buttons_font);
		if (icon != null) {
			button.setIcon(instance().getImage(icon));
		}
		// Equal minimum, preferred and maximum sizes fix the button at width by height.
		button.setPreferredSize(new Dimension(width, height));
		button.setMaximumSize(new Dimension(width, height));
		button.setMinimumSize(new Dimension(width, height));
		if (hint != null) {
			// Each hint line becomes its own paragraph of an HTML tool tip through assembleHtml.
			button.setToolTipText(assembleHtml(hint));
		}
		return button;
	}
	/**
	 * Creates button, sets it size and hint and adds listener and action command
	 * @param text
	 * @param icon
	 * @param width
	 * @param height
	 * @param hint
	 * @param al
	 * @param actionCommand
	 * @return button
	 */
	public JButton createFullButton(
		String text, String icon, int width, int height, String[] hint, ActionListener al,
		String actionCommand) {
			
		JButton button = createButton(text, icon, width, height, hint);
		if (al != null) button.addActionListener(al);
		if (actionCommand != null) {
			button.setActionCommand(actionCommand);
		}
		return button;
	}
	/**
	 * Creates check box and sets it size and hint
	 * @param text
	 * @param width
	 * @param height
	 * @param hint
	 * @param al
	 * @param act
	 * @return JCheckBox initielized button
	 */
	public JCheckBox createCheckBox(
		String text, int width, int height, String[] hint, ActionListener al, String act) {
		JCheckBox box = new JCheckBox();
		box.setText(text);
		if (hint != null) {
			box.setToolTipText(assembleHtml(hint));
		}
		// Unlike createButton no maximum size is set, so a layout may still enlarge the check box.
		box.setPreferredSize(new Dimension(width, height));
		box.setMinimumSize(new Dimension(width, height));
		if (al != null) box.addActionListener(al);
		if (act != null) {
			box.setActionCommand(act);
		}
		return box;
	}
	/**
	 * Creates text field
	 * @param text
	 * @param width
	 * @param height
	 * @param hint
	 * @return JtextField initialized object
	 */
	public JTextField createTextField(String text, int width, int height, String[] hint) {
		JTextField tf = new JTextField();
		tf.setPreferredSize(new Dimension(width, height));
		tf.setMinimumSize(new Dimension(width, height));
		tf.setText(text);
		if (hint != null) {
			tf.setToolTipText(assembleHtml(hint));
		}
		return tf;
	}
	public JComboBox createComboBox(int width, int height, String[] hint) {
		JComboBox jcb = new JComboBox();
		jcb.setPreferredSize(new Dimension(width, height));
		jcb.setMinimumSize(new Dimension(width, height));
		if (hint != null) {
			jcb.setToolTipText(assembleHtml(hint));
		}
		return jcb;
	}
	/**
	 * Creates scrollable list
	 * @param width
	 * @param height
	 * @param list
	 * @param brdrTitle
	 * @return JScrollPane
	 */
	public JScrollPane createList(int width, int height, JList list, String brdrTitle) {
		// Replaces whatever model the list had with a new LordanoListModel and installs
		// LabelListCellRenderer, so items added before this call are no longer shown.
		list.setModel(new LordanoListModel());

		list.setCellRenderer(new LabelListCellRenderer());
		JScrollPane scroll = new JScrollPane(list);
		scroll.setMinimumSize(new Dimension(width, height));
		scroll.setPreferredSize(new Dimension(width, height));
		scroll.setBorder(Constants.getBorder(Constants.TITLE_BORDER, brdrTitle));
		return scroll;
	}
	/**
	 * Wrap description text with scroll pane
	 * @param width
	 * @param height
	 * @param list
	 * @param title
	 * @return JScrollPane with component inside
	 */
	public JScrollPane createScrolledComponent(int width, int height, JComponent list, String title) {
		JScrollPane scroll = new JScrollPane(list);
		scroll.setMinimumSize(new Dimension(width, height));
		scroll.setPreferredSize(new Dimension(width, height));
		// A null title leaves the scroll pane's default border; an empty string still installs a
		// titled border.
		if (title != null) {
			scroll.setBorder(Constants.getBorder(Constants.TITLE_BORDER, title));
		}
		return scroll;
	}
	// create non-raised scrollable image
	public JScrollPane createScrolledImage(int width, int height, JComponent image, String title) {
		JScrollPane scroll = new JScrollPane(image);
		// Only the preferred size is set here, so the pane can shrink below it.
		scroll.setPreferredSize(new Dimension(width, height));
		if (title != null) {
			scroll.setBorder(Constants.getBorder(Constants.TITLE_BORDER, title));
		}
		return scroll;
	}
	
	/**
	 * Creates menu item with optional accelerator
	 * @param text
	 * @param key
	 * @param mask
	 * @param toolTip
	 * @return JMenuItem
	 */
	public JMenuItem createMenuItem(String text, int key, int mask, String toolTip) {
		JMenuItem item = new JMenuItem(text);
		item.setToolTipText(toolTip);
		// The accelerator and the accessible description are set only when both key and mask
		// differ from -1; createPopupMenu passes -1 for both.
		if (key != -1 && mask != -1) {
			item.setAccelerator(KeyStroke.getKeyStroke(key, mask));
			item.getAccessibleContext().setAccessibleDescription(toolTip);
		}
		return item;
	}
	/**
	 * Creates popup menu
	 * @param captions
	 * @param tooltips
	 * @param actions
	 * @param al
	 * @param images
	 * @return JPopupMenu
	 */
	public JPopupMenu createPopupMenu(
		String[] captions, String[] tooltips, String[] actions,
		ActionListener al, String[] images) {
		
		// The loop runs over captions, so tooltips and actions must have at least as many entries;
		// images may be null or hold null entries for items without an icon.
		int size = captions.length;
		JPopupMenu pm = new JPopupMenu();
		
		for (int i = 0; i < size; i++) {
			JMenuItem item = 
				createMenuItem(
				captions[i], -1, -1, tooltips[i]);
			item.setActionCommand(actions[i]);
			item.addActionListener(al);
			if (images != null && images[i] != null) {
				item.setIcon(getImage(images[i]));
			}
			pm.add(item);
		}
		return pm;
	}
	public PopupMenu createAWTPopupMenu(String[] captions, String[] actions, ActionListener al) {
		
		// Builds the AWT counterpart without tool tips or icons; actions must be at least as long
		// as captions.
		int size = captions.length;
		PopupMenu popupMenu = new PopupMenu();
		
		for (int i = 0; i < size; i++) {
			MenuItem item = 
				new MenuItem(captions[i]);
			item.setActionCommand(actions[i]);
			item.addActionListener(al);
			popupMenu.add(item);
		}
		return popupMenu;
	}
	/**
	 * Creates one menu element 
	 * @param text
	 * @param mnemonic
	 * @return JMenu
	 */
	public JMenu createMenuElement(String text, int mnemonic) {
		JMenu menu = new JMenu(text);
		menu.setMnemonic(mnemonic);
		menu.setMargin(Constants.MENU_MARGIN);
		return menu;
	}
	/**
	 * Depending on flag set warning or no border to the component
	 * Method returns checking flag
	 * @param component
	 * @param flag
	 */
	public boolean setSpecialBorder(JComponent component, boolean flag) {
		
		// True clears the border and false sets the error border; returning the flag lets
		// validation checks apply the border and use the result in one call.
		if(flag) {
			component.setBorder(Constants.NO_BORDER);
		} else {
			component.setBorder(Constants.ERROR_BORDER);
		}
		return flag;
	}
	/**
	 * Creates html formated string from string array
	 * @param hint
	 * @return text
	 */
	public String assembleHtml(String[] hint) {
		String text = "";
		if (hint == null) {
			return text;
		}
		// Each element becomes one paragraph; {"a", "b"} gives "<html><p>a</p><p>b</p></html>",
		// and a null array gives an empty string.
		StringBuffer buffer = new StringBuffer("<html>");
		int size = hint.length;
		for (int i = 0; i < size ; i++) {
			buffer.append("<p>")
				.append(hint[i])
				.append("</p>");
		}
		buffer.append("</html>");
		return buffer.toString();
	}
	/**
	 * Check existence of file and verify selected file to be of specific type
	 * @param file
	 * @param title
	 * @param type
	 * @return File
	 */
	public File checkFile(File file, String title, String type) {

		// A missing file triggers a warning and an unfiltered open dialog in the working
		// directory; if that dialog is cancelled file becomes null and the type checks are
		// skipped.
		if(!file.exists()) {
			String[] msgs = {
				new StringBuffer().append("File ").append(file.getPath()).append(" is not found at this location").toString(),
				new StringBuffer().append("Please browse to select ").append(type).toString()
			};
			instance().popMessage(msgs, title, WARN_MSG);
			file = instance().getFile(System.getProperty("user.dir"), title, null);
		}
		if (file != null) {
			// For types ending in "Store" the file must end in "zip" or "ZIP"; both the Yes and No
			// answers set the flag, so the loop body runs once.
			if(type.endsWith("Store")) {
				boolean flag = false;
				while(!flag) {
					// The non-short-circuit & evaluates both endsWith calls; a mixed-case
					// extension such as "Zip" fails the check.
					if((!file.getName().endsWith("zip") & !file.getName().endsWith("ZIP"))){
						String[] messages = {
							new StringBuffer().append("File ").append(file.getName()).append(" is not a ").append(type).append(" file").toString(),
							"Qualified File must have extension ZIP",
							new StringBuffer().append("Do you want to find a correct").append(type).append(" file").toString()
						};
						int answer = instance().popConfirmDialog(messages, title, "YES_NO", JOptionPane.WARNING_MESSAGE);
						// A No answer or a closed dialog, which includes the -1 returned in
						// headless mode, ends with a null result.
						if(answer == JOptionPane.NO_OPTION || answer == JOptionPane.CLOSED_OPTION) {
							file = null;
							flag = true;
						} else {
							// The replacement chosen with the zip filter is returned without being
							// checked again.
							file = instance().getFile(System.getProperty("user.dir"),title,"zip");
							flag = true;
						}
					} else {
						flag = true;
					}
				}
			} else {
				// For types ending in "Material" only a lower-case "mat" ending passes; otherwise
				// a warning is shown and an unfiltered chooser picks a replacement that is not
				// checked again.
				if(type.endsWith("Material")) {
					if(!file.getName().endsWith("mat")){
						String[] messages = {
							new StringBuffer().append("File ").append(file.getName()).append(" is not a ").append(type).append(" file").toString(),
							"Qualified File must have extension MAT",
							new StringBuffer().append("Please browse to select correct ").append(type).toString()
						};
						instance().popMessage(messages, title, WARN_MSG);
						file = instance().getFile(System.getProperty("user.dir"),title,null);
					}
				}
			}
		}
		return file;
	}
	/**
	 * Prints chart
	 * @param chartPanel
	 * @param printerJob
	 * @param surface
	 */
	public void printChart(final PrintableChartPanel chartPanel, final PrinterJob printerJob, final Component surface) {
		        
		printerJob.setJobName("Chart Printing ");
		// The print dialog runs on the calling thread; only after the user accepts it do the page
		// dialog and printing move to a new thread.
		if (printerJob.printDialog()) {
			Thread t = new Thread(new Runnable() {
				public void run() {
		        	try {
						PageFormat pf = printerJob.pageDialog(printerJob.defaultPage());
		        		printerJob.setPrintable(chartPanel, pf);
		        		printerJob.print();
		        	} catch(PrinterException pe) {
		        		logger.error("Printing problem", pe);
					}
					// Double buffering on the surface's repaint manager is switched back on after
					// printing, also after a PrinterException has been logged.
					RepaintManager.currentManager(surface).setDoubleBufferingEnabled(true);
				}
			});
			t.start();
		}
	}
	/**
	 * Saves image
	 * @param surface
	 */
	public void saveImage(JComponent surface) {
		
		// The component is rendered into an image by UtilsLeo.Component2Image, which must return a
		// BufferedImage for this cast, and then saved through writeImage's format and file
		// dialogs.
		BufferedImage bi = (BufferedImage)UtilsLeo.Component2Image(surface);
		instance().writeImage(bi);
	}
	// merge repository defined by code  
	public void MergeRep(int mode) {
		
		String name = null;
		String sourcePath = null;
		String sourceName = null;
		String targetDir = null;
		
		TFProperties tfProp =  TFPropMgr.instance().getConfig(null);
		
		// Mode 1 merges filmstacks; any other value merges materials, and the same mode is passed
		// on to RepositoryMerge.
		if (mode == 1) {
			name = "Filmstack";
			sourceName = "update_flm.zip";
			// The default source folder is the configured source location resolved against the
			// working directory, while the target folder is used as configured.
			sourcePath = System.getProperty("user.dir")+
				File.separator+tfProp.getProperty(TFProperties.FILMSTACK_SOURCE_URL,false).getValue();
			targetDir = tfProp.getProperty(TFProperties.FILMSTACK_SOURCE,false).getValue();
		} else {
			name = "Material";
			sourceName = "update_mat.zip";
			sourcePath = System.getProperty("user.dir")+
				File.separator+tfProp.getProperty(TFProperties.MATERIAL_SOURCE_URL,false).getValue();
			targetDir = tfProp.getProperty(TFProperties.MATERIAL_SOURCE,false).getValue();
		}
		
		String[] instructions = {
			new StringBuffer().append("This utility will merge new ").append(name).append("s").toString(),
			new StringBuffer().append("Into current ").append(name).append(" Repository").toString(),	
			new StringBuffer().append("The target repository is ").append(targetDir).toString(),
			new StringBuffer().append("The default source Repository is ").append(sourceName).toString(),
			"Both Target and Source repository are expected",
			"To be in the same directory",
			"If target repository is missing or you would like",
			"To select alternative source, you will be given an option",
			"To make this selection manually",
			"Please select Yes to continue or NO to Quit",
		};
		
		// Anything but Yes, including a closed dialog or headless mode, leaves without changing
		// anything.
		int choice = instance().popConfirmDialog(instructions, "Merge Repository Info", "YES_NO", JOptionPane.QUESTION_MESSAGE);
		if (choice != JOptionPane.YES_OPTION) {
			return;
		}
		
		File fileStore = new File(sourcePath,sourceName);
		String[] imports = {
			new StringBuffer().append("The default source repository is ").append(sourceName).toString(),
			new StringBuffer().append("in ").append(sourcePath).toString(),
			"Select Yes to proceed or No to select another source"
		};
		
		// Declining the default source opens an unfiltered chooser; accepting it runs the file
		// through checkFile, which enforces the zip extension for the "Store" type.
		if (instance().popConfirmDialog(imports, "Source Selection", "YES_NO", JOptionPane.QUESTION_MESSAGE)  != JOptionPane.YES_OPTION) {
			fileStore = instance().getFile(System.getProperty("user.dir"), "Source Selection", null);
		} else {
			fileStore = instance().checkFile(fileStore, "Selecting Source repository", "Store");
		}
		
		// A cancelled chooser or a rejected source file ends the merge before any copying.
		if (fileStore == null) {
			return;
		}
			
			
		RepositoryMerge repMerge = new RepositoryMerge(mode);
		ArrayList actual = new ArrayList();
		// The merge fills actual with the copied items; the changes then wait for commitChanges to
		// keep or undo them.
		repMerge.mergeRepositories(targetDir, fileStore, actual);
		String[] cause = new String[4];
		// Nothing copied means nothing to commit, so only an information message is shown.
		if (actual == null || actual.isEmpty()) {
			cause[0] = "Merge is completed";
			cause[1] = "No items were copied to repository";
			instance().popMessage(cause, "Repository updated", INFO_MSG);
		} else {
			Object[] array = actual.toArray();
			cause[0] = "Repository was updated successfully";
			cause[1] = "Following item were successfully copied";
			cause[2] = "Select YES to commit this update";
			cause[3] = "or NO to rollback this update";
				
			// The user reviews the copied items and chooses between committing and rolling back.
			int choice2 = SelectionOptionPane.showResultsDialog("Successful copy", cause, array);
			if (choice2 == JOptionPane.YES_OPTION) {
				boolean successful = repMerge.commitChanges(true);
				if (successful) {
					cause = new String[1];
					cause[0] = "Update is completed successfully";
				} else {
					cause = new String[2];
					cause[0] = "Problem commiting update";
					cause[1] = "Please check the log for details";
				}
			} else {
				// Any answer other than Yes, including closing the dialog, rolls the update back.
				repMerge.commitChanges(false);
				cause = new String[1];
				cause[0] = "Update is rolled back- not changes commited";
			}
			String messageType = INFO_MSG;
			// only the failed commit produces a two line message
			if (cause.length == 2) {
				messageType = ERR_MSG;	
			}
			instance().popMessage(cause, "Merge Results", messageType);
		}
			
	}
	// create frame - parent window
	private Frame ownerFrame;
	/**
	 * The frame is created on the first dialog and reused as owner by all dialogs and file
	 * choosers; it is not made visible here, and its icon is read as a file under
	 * Constants.icons_directory, not as a class path resource.
	 */
	private Frame createOwnerFrame() {
		// One shared frame gives each dialog the application icon.
		if (ownerFrame == null) {
			Frame frame = new Frame();
			frame.setIconImage(
				Toolkit.getDefaultToolkit().getImage(
					new StringBuffer().append(Constants.icons_directory).append("lordano_ico_frame.gif").toString()));
			ownerFrame = frame;
		}
		return ownerFrame;
	}
	/**
	 * Updates 3d look and feel in the application
	 * 
	 */
	public void setLookFeel() {
		
		// The JGoodies options are set before the look and feel is installed so they are in effect
		// when it initialises its defaults.
		UIManager.put(Options.USE_SYSTEM_FONTS_APP_KEY, Boolean.TRUE);
		Options.setGlobalFontSizeHints(FontSizeHints.MIXED);
		Options.setDefaultIconSize(new Dimension(16,16));
		Options.setPopupDropShadowEnabled(true);
		Plastic3DLookAndFeel lf = 
			new Plastic3DLookAndFeel();
		try {
			UIManager.setLookAndFeel(lf);
			// updateTheme runs after installation so the button background is chosen against the
			// new look and feel; a failure in either step is logged and the previous look and feel
			// stays.
			updateTheme();
		} catch (Exception e) {
			logger.error("Problem setting L&F",e);
		}
	}
	/**
	 * Sets button background depending on whether the current
	 * theme matches the default theme of the look and feel
	 */
	public boolean updateTheme() {
		
		boolean succ = true;
		LookAndFeel lf = UIManager.getLookAndFeel();
		
		// The casts require the current look and feel to be a Plastic look and feel; otherwise a
		// ClassCastException is thrown.
		MetalTheme theme = (MetalTheme)LookUtils.getDefaultTheme(lf);
		String themeName = theme.getName();
		PlasticLookAndFeel plasticLf = (PlasticLookAndFeel)lf;
		String newName = PlasticLookAndFeel.getMyCurrentTheme().getName();
		// The result is false only when both theme names exist and differ; if either name is null
		// the themes count as matching.
		if (themeName != null && newName != null) {
			if (themeName.equals(newName)) {
				succ = true;
			} else {
				succ = false;
			}
		}
		
		Color color = new Color(172, 172, 213);
	
		// With a non-default theme the button background follows the theme's scroll bar thumb
		// colour, falling back to the fixed colour when the theme defines none.
		if (!succ) {
			color = UIManager.getColor("ScrollBar.thumb") != null ?
			UIManager.getColor("ScrollBar.thumb") : new Color(172, 172, 213);
		} 
		
		// Wrapping the colour in ColorUIResource marks it as a look and feel default, so it can be
		// replaced when the look and feel is updated.
		UIManager.put("Button.background", new ColorUIResource(color));
		return succ;
	}
	// set default theme
	public void setDefaultTheme() {
		// The current look and feel must be a MetalLookAndFeel, which Plastic extends; its default
		// theme becomes the current theme.
		MetalLookAndFeel lf = (MetalLookAndFeel)UIManager.getLookAndFeel();
		MetalTheme theme = (MetalTheme)LookUtils.getDefaultTheme(lf);	
		MetalLookAndFeel.setCurrentTheme(theme);
	}
	/**
	 * Return color according to current theme
	 * @return Color
	 */
	public Color getButtonBackground() {	
		// Returns whatever "Button.background" currently holds, which is the colour updateTheme
		// put there after setLookFeel.
		return (Color)UIManager.get("Button.background");
	}
	/**
	 * Return color according to current theme
	 * @return Color
	 */
	public Color getDisabledColor() {
		return UIManager.getColor("Button.disabledText");
	}
	/**
	 * Sets the registered and evaluation flags from RegistryManager; a registration counts only
	 * when its stored computer name equals the user.name system property, and a password-protected
	 * copy exits if the password dialog is left unauthenticated.
	 */
	public void checkRegistration() {

		RegistryManager registryMgr = RegistryManager.instance();
		if (registryMgr.checkRegistration()) {	
			Registration registry = registryMgr.getRegistry();
			setEvaluation(registry.isEvaluation());
			
			// A mismatch leaves the copy unregistered and warns the user, but the registration
			// object is not stored through setRegistry.
			if (!registry.getComputerName().equals(System.getProperty("user.name"))) {
				setRegisted(false);
				String[] msg = {
					"Registration is NOT Valid on this Computer",
					"You Can use TFCompanion only on the Computer",
					"For which the licence key was generated",
					"You need to Register TFCompanion on This",
					"Computer and Receive a Specific Licence Key",
					"From Example Vendor. Please contact us at ",
					"support@vendor.example",
					"Currently, TFCompanion will work in Evaluation",
					"Mode. Saving and printing operation are restricted"};
				instance().popMessage(msg, "Registration is NOT Valid", Handler.WARN_MSG);
				
			} else {
				setRegisted(true);
				setRegistry(registry);
				// The password dialog is owned by a new frame carrying the application icon loaded
				// through getImage.
				if (registry.isPasswordEnabled()) {
					Frame f = new Frame();
					f.setIconImage(instance().getImage("lordano_ico_frame.gif").getImage());
					PasswordDialog pwd = new PasswordDialog(f, true);
					pwd.setRegistration(registry);
					pwd.setVisible(true);
					// The program exits only when the dialog is still displayable and not
					// authenticated after setVisible returns.
					if(pwd != null && pwd.isDisplayable() && !pwd.isAuthenticated()) {
						String[] msg = {
							"This Copy Of TFCompanion is Password Protected",
							"If you Forgotten Password, Please Try Hint",
							"The Program Will Exit Now. Try Again"
						};
						instance().popMessage(msg, "Password Dialog Dismissed", Handler.ERR_MSG);
						pwd.dispose();
						System.exit(0);
					}
				}
			}
			// The evaluation flag is set again from the registration after the password step, so
			// both branches end with the registration's own value.
			setEvaluation(registry.isEvaluation());
		} else {
			// Without a valid registration the copy runs unregistered in evaluation mode and the
			// user is told so.
			setRegisted(false);
			setEvaluation(true);
			String[] msg = {
				"This Copy of TFCompanion is NOT Registered",
				"Program will Work in Evaluation Mode",
				"Please Note that Evaluation is time limited",
				"Also Saving and Printing of the Results/Data",
				"Is disabled. After you Purchase TFCompanion",
				"You be Able Register and Receive a License Key",
				"That will Unlock Full Functionality",
				"For Info Please Contact support@vendor.example"
			};
			instance().popMessage(msg, "Copy is NOT Registered", Handler.WARN_MSG);
		}
	}
	/**
	 * Holds the Class object used as the lock in instance(); it is filled on the first call that
	 * finds no instance.
	 */
	static Class handlerClass;
	// load class by name
	static Class loadClass(String className) {
        try {
			return Class.forName(className);
        } catch (ClassNotFoundException ex) {
			// A missing class is reported as NoClassDefFoundError, so instance() fails with an
			// Error rather than a checked exception.
			throw new NoClassDefFoundError(ex.getMessage());
        } 
	}
	// get logger
	static Category getLogger() {
		return logger;
	}
	// inner class filter understands file type
	class Filter extends FileFilter {
		/**
		 * Compared against the end of file names, so "zip" matches "a.zip" and a value with a
		 * leading dot matches only names ending with that dot and extension.
		 */
		String extension;
		public Filter(String s) {
			extension = s;
		}
		public boolean accept(File f) {
			String cu = extension.toUpperCase();
			String fName = f.getName();
			// Directories are always accepted so the user can navigate; names must end in the
			// extension exactly as given or fully upper-cased, so "a.Zip" is rejected for "zip".
			if (fName.endsWith(extension) | fName.endsWith(cu) | f.isDirectory()) {
				return true;
			} else {
				return false;
			}
		}
		public String getDescription() {
			return new String("Extension: "+extension);
		}
	}
}
