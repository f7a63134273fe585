/*
 * Resolves numbered configuration keys into ConfigVariable values, reading text from a
 * configuration tree through the inherited getContent, getChildrenContentList, getNamedElement and
 * getContentElement helpers, and falling back to built-in values when a path is missing.
 * getProperty handles global settings addressed by colon-separated paths. getNestedProperty
 * handles settings stored under a template or spectrum Element that the caller supplies, and
 * getUnit and getSignificantDigits turn selected getProperty strings into ints. Every lookup takes
 * a flag that, when true, skips the configuration and returns the built-in value directly, while
 * the static convention fields are overwritten as a side effect of fetching the two convention
 * keys. The remaining methods look up, return or detach measurement, material, simulation and
 * calculation elements of the same tree, and main loads the configuration with loadProperties
 * before its first query.
 */
package lordano.utils.config;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;

/**
 * Contains constants and methods required for library properties and reading,writing
 * functionalities.
 *
 */
public class TFProperties extends TFProp {

    // ****************
    // LIBRARY PATHS
    // ****************
    public static final int MATERIAL_SOURCE_URL = 20;
    /**
     * Keys 20 to 29 select library locations in getProperty. For materials and filmstacks the _URL
     * key names a directory relative to the working directory and the _SOURCE key names a file
     * inside it. The two *_REPOSITORY_LOCATION keys join the two into one full path, so changing
     * how either part is resolved also changes the joined location.
     */
    public static final int MATERIAL_SOURCE = 21;
    public static final int FILMSTACK_SOURCE_URL = 22;
    public static final int FILMSTACK_SOURCE = 23;
    public static final int MEASUREMENT_SOURCE_URL = 24;
    public static final int MEASUREMENT_SOURCE = 25;
    public static final int PRELOAD_NAME = 26;
    public static final int PRELOAD_SOURCE = 27;
    public static final int MATERIAL_REPOSITORY_LOCATION = 28;
    public static final int FILMSTACK_REPOSITORY_LOCATION = 29;

    // ****************
    // LIBRARY UNITS
    // ****************
    public static final int WAVELENGTH_UNIT = 40;
    /**
     * WAVELENGTH_UNIT and OPTICAL_CONSTANTS_UNIT, together with ANGLE_UNIT further down, are the
     * only keys getUnit parses into an int; any other key passed to getUnit yields 1. The unit
     * values are kept as numeric codes in string form, for example "1" and "2" as built-in values.
     */
    public static final int OPTICAL_CONSTANTS_UNIT = 41;
    public static final int WAVELENGTH_RESOLUTION = 42;
    public static final int MIN_WAVELENGTH = 43;
    public static final int MAX_WAVELENGTH = 44;
    public static final int NUM_POINTS = 45;
    public static final int DEFAULT_WL = 46;
    public static final int DEFAULT_ANGLE = 47;
    public static final int DEFAULT_FIXED_VARIABLE = 48;
    public static final int DEFAULT_SPECTRAL_VARIABLE = 49;
    /**
     * Keys 401 to 410 belong to the same unit group as 40 to 49 but are numbered separately. All
     * of these share the single switch in getProperty with every other group, so each key needs a
     * value not used by any other constant in this class, or the switch would not compile.
     */
    public static final int DEFAULT_MIN_WAVELENGTH = 401;
    public static final int DEFAULT_MAX_WAVELENGTH = 402;
    public static final int DEFAULT_NUM_POINTS_WL = 403;
    public static final int DEFAULT_FULL_SPECTRUM = 404;
    public static final int DEFAULT_MIN_ANGLE = 405;
    public static final int DEFAULT_MAX_ANGLE = 406;
    public static final int DEFAULT_NUM_POINTS_ANGLE = 407;
    public static final int ANGLE_UNIT = 408;
    public static final int DEFAULT_REFLECTANCE_CONVENTION = 409;
    public static final int DEFAULT_DELTA_CONVENTION = 410;
    /**
     * Keys 500 to 507 are the only keys getSignificantDigits reads; each maps to one child under
     * unit:significant_digits in the configuration, named after the measured quantity.
     */
    public static final int DEFAULT_REFLECTANCE_DIGITS = 500;
    public static final int DEFAULT_TRANSMITTANCE_DIGITS = 501;
    public static final int DEFAULT_DELTA_DIGITS = 502;
    public static final int DEFAULT_PSI_DIGITS = 503;
    public static final int DEFAULT_COSDELTA_DIGITS = 504;
    public static final int DEFAULT_TANPSI_DIGITS = 505;
    public static final int DEFAULT_X_DIGITS = 506;
    public static final int DEFAULT_Y_DIGITS = 507;

    // ****************
    // SIMULATION FORM
    // ****************
    public static final int SIMULATION_FIXED_PARAMETER = 50;
    /**
     * SIMULATION_FIXED_PARAMETER through SIMULATION_CALCULATION_PARAMETERS are resolved by
     * getNestedProperty against a simulation template element, while SIMULATION_TEMPLATE_NAMES and
     * SIMULATION_AVAILABLE_PARAMETERS are global lists resolved by getProperty. Neither switch has
     * a default case, so sending a key to the method that does not handle it returns null rather
     * than a built-in value.
     */
    public static final int SIMULATION_FIXED_PARAMETER_VALUE = 51;
    public static final int SIMULATION_WAVELENGTH_RESOLUTION = 52;
    public static final int SIMULATION_AOI_RESOLUTION = 53;
    public static final int SIMULATION_MIN_WAVELENGTH = 54;
    public static final int SIMULATION_MAX_WAVELENGTH = 55;
    public static final int SIMULATION_WAVELENGTH_STEP = 56;
    public static final int SIMULATION_WAVELENGTH_RANGE = 57;
    public static final int SIMULATION_MIN_ANGLE = 58;
    public static final int SIMULATION_MAX_ANGLE = 59;
    public static final int SIMULATION_ANGLE_STEP = 60;
    public static final int SIMULATION_CALCULATION_PARAMETERS = 61;
    public static final int SIMULATION_TEMPLATE_NAMES = 62;
    public static final int SIMULATION_AVAILABLE_PARAMETERS = 63;

    // ***************************
    // MEASUREMENT SPECTRUM FORM
    // ***************************
    public static final int MES_SPECTRUM_PARAMETER_NAME = 70;
    /**
     * These three keys read the parameter children of a spectrum element given to
     * getNestedProperty, producing one array entry per parameter in document order, so the name,
     * unit and error arrays line up by index when all three succeed.
     */
    public static final int MES_SPECTRUM_PARAMETER_UNIT = 71;
    public static final int MES_SPECTRUM_PARAMETER_ERROR = 72;

    // SPECTRA
    public static final int MES_SPECTRUM_TEMPLATE_NAMES = 73;
    /**
     * MES_SPECTRUM_TEMPLATE_NAMES is answered by getProperty from the whole configuration, whereas
     * MES_SPECTRUM_NAMES is answered by getNestedProperty from the spectrum children of one
     * template element.
     */
    public static final int MES_SPECTRUM_NAMES = 74;

    // FIXED VARIABLE
    public static final int MES_SPECTRUM_FIXED_VAR_TYPE = 75;
    /**
     * The fixed-variable keys read direct children fixed_var_type, fixed_var_value and
     * fixed_var_unit of the element passed to getNestedProperty.
     */
    public static final int MES_SPECTRUM_FIXED_VAR_VALUE = 76;
    public static final int MES_SPECTRUM_FIXED_VAR_UNIT = 77;

    // SPECTRAL VARIABLE
    public static final int MES_SPECTRUM_VAR_TYPE = 78;
    /**
     * The spectral-variable keys read the direct children var_type, var_range_min, var_range_max,
     * var_num_pts and var_unit of the element passed to getNestedProperty, each falling back
     * independently.
     */
    public static final int MES_SPECTRUM_VAR_MIN_VALUE = 79;
    public static final int MES_SPECTRUM_VAR_MAX_VALUE = 80;
    public static final int MES_SPECTRUM_VAR_NUM_PTS = 81;
    public static final int MES_SPECTRUM_VAR_UNIT = 82;

    // *************************
    // CALCULATION / OPTIMIZER
    // *************************
    public static final int CALC_ALGORITHM_TYPE = 90;
    /**
     * Optimizer keys are read under the calculation: path; CALC_AVAILABLE_ALGORITHMS is the only
     * one of them resolved as a list of values rather than a single string.
     */
    public static final int CALC_MAX_ITERATIONS = 91;
    public static final int CALC_MIN_FIT_ERROR = 92;
    public static final int CALC_MES_PLOT = 93;
    public static final int CALC_CONF_INTERVAL = 94;
    public static final int CALC_AVAILABLE_ALGORITHMS = 95;

    // ************************
    // MATERIAL / TEMPLATE
    // ************************
    public static final int MATERIAL_TEMPLATE_NAMES = 100;
    /**
     * MATERIAL_TEMPLATE_NAMES and MATERIAL_AVAILABLE_WAVELENGTHS are global lists handled by
     * getProperty, while MATERIAL_FIXED_WAVELENGTHS, MATERIAL_TEMPLATE_TYPE and
     * MATERIAL_RANGE_WAVELENGTHS are read from one material template element by getNestedProperty.
     */
    public static final int MATERIAL_FIXED_WAVELENGTHS = 101;
    public static final int MATERIAL_AVAILABLE_WAVELENGTHS = 102;
    public static final int MATERIAL_TEMPLATE_TYPE = 103;
    public static final int MATERIAL_RANGE_WAVELENGTHS = 104;

    //**********************
    // END of CONSTANTS
    //**********************
    // loggger
    private Category logger = Category.getInstance("lordano.utils.config.TFProperties");
    // default values
    public static String General_Convention = "Azzam";
    /**
     * General_Convention and Delta_Convention are static, so every instance shares them.
     * getProperty overwrites General_Convention whenever DEFAULT_REFLECTANCE_CONVENTION is fetched
     * and Delta_Convention whenever DEFAULT_DELTA_CONVENTION is fetched, so they hold the most
     * recently fetched value and keep the initial values shown until the first such call.
     */
    public static String Delta_Convention = "half";

    /**
     * Main method to get user data
     * data key for the value
     * boolean indicator to fetch default value (true) or configuration file value (false) 
     *
     */
    public ConfigVariable getProperty(int key, boolean flag) {
        // getProperty resolves one global key. With flag true it returns the built-in value
        // without touching the configuration. With flag false it reads the configured text and
        // falls back to the built-in value when the path is absent. In this method the third
        // ConfigVariable argument is true on the built-in branches and false when the value came
        // from the configuration. Keys this switch does not handle fall through to a null result.
        ConfigVariable value = null;
        String s = null;
        // list holds the raw return of getChildrenContentList, declared as Object and cast to List
        // at each use before its elements are copied into a String array.
        Object list = null;

        // Most cases assign value and break to the shared return at the end; ANGLE_UNIT and the
        // repository-location fallbacks return from inside the switch instead.
        switch (key) {

            // *****************************
            // USER LIBRARY PATHS
            // *****************************
            case MATERIAL_SOURCE_URL: {
                // With flag true the directory name is the built-in "db" and no existence check is
                // made, so the caller gets this name even when no such directory exists.
                if (flag) {
                    value = new ConfigVariable("material_source_url", new String("db"), true);
                } else {
                    // getContent is given a colon-separated path through the configuration tree; a
                    // null return is treated as the setting being absent, which selects the
                    // built-in value.
                    s = getContent("sources:materials:url");
                    if (s == null)
                        value = new ConfigVariable("material_source_url", new String("db"), true);
                    else {// check if the source exists!!
                        // The configured directory is resolved against the JVM working directory
                        // from the user.dir system property, not against the configuration file.
                        // For example, text lib/mat is checked as the working directory plus
                        // separator plus lib/mat, and if nothing exists there the value falls back
                        // to "db" and is marked as built-in.
                        File inputFile = new File(
                            System.getProperty("user.dir") + File.separator + s);
                        if (inputFile.exists()) {
                            value = new ConfigVariable("material_source_url", new String(s), false);
                        } else { // the specified library does not exist
                            value = new ConfigVariable(
                                "material_source_url", new String("db"), true);
                        }
                    }
                }
                break;
            }
            case MATERIAL_SOURCE: {
                if (flag)
                    value = new ConfigVariable("material_source", new String("materials.db"), true);
                else {
                    // Unlike the URL key, the material file name is taken from the configuration
                    // without any existence check here; the joined directory and file are only
                    // checked in MATERIAL_REPOSITORY_LOCATION.
                    s = getContent("sources:materials:mat_source");
                    if (s == null)
                        value = new ConfigVariable("material_source", new String("mat.db"), true);
                    else {
                        value = new ConfigVariable("material_source", new String(s), false);
                    }
                }
                break;
            }
            case FILMSTACK_SOURCE_URL: {
                if (flag) {
                    value = new ConfigVariable("filmstack_source_url", new String("db"), true);
                } else {
                    // Filmstack directories follow the same rules as material directories:
                    // configured text under sources:filmstacks:url is kept only if that path
                    // exists under the working directory, otherwise "db" is used.
                    s = getContent("sources:filmstacks:url");
                    if (s == null)
                        value = new ConfigVariable("filmstack_source_url", new String("db"), true);
                    else {// check if the source exists
                        File inputFile = new File(
                            System.getProperty("user.dir") + File.separator + s);
                        if (inputFile.exists()) {
                            value = new ConfigVariable("filmstack_source_url", new String(s), false);
                        } else {
                            value = new ConfigVariable(
                                "filmstack_source_url", new String("db"), true);
                        }
                    }
                }
                break;
            }
            case FILMSTACK_SOURCE: {
                if (flag)
                    value = new ConfigVariable("filmstack_source", new String("flm.db"), true);
                else {
                    // The filmstack file name is taken as configured, with "flm.db" as the
                    // built-in value in both fallback branches; existence is checked only once it
                    // is joined in FILMSTACK_REPOSITORY_LOCATION.
                    s = getContent("sources:filmstacks:flm_source");
                    if (s == null)
                        value = new ConfigVariable("filmstack_source", new String("flm.db"), true);
                    else {
                        value = new ConfigVariable("filmstack_source", new String(s), false);
                    }
                }
                break;
            }
            case MEASUREMENT_SOURCE_URL: {
                value = null;
                String unitValue = null;
                // The measurement directory uses "measurement" as its built-in name and, like the
                // material and filmstack directories, keeps a configured name only when that path
                // exists under the working directory.
                if (flag) {
                    value = new ConfigVariable("measurement_source_url", new String("measurement"), true);
                } else { // check if the source exists
                    String lib = getContent("sources:measurements:url");
                    if (lib == null)
                        value = new ConfigVariable("measurement_source_url", new String("measurement"), true);
                    else {
                        File inputFile = new File(System.getProperty("user.dir") + File.separator + lib);
                        if (inputFile.exists()) {
                            value = new ConfigVariable("measurement_source_url", new String(lib), false);
                        } else {
                            value = new ConfigVariable("measurement_source_url", new String("measurement"), true);
                        }
                    }
                }
                break;
            }
            case MEASUREMENT_SOURCE: {
                // The measurement source has an empty string as its built-in value, so callers
                // receive "" rather than null when nothing is configured.
                if (flag)
                    value = new ConfigVariable("measurement_source", new String(""), true);
                else {
                    s = getContent("sources:measurements:mes_source");
                    if (s == null)
                        value = new ConfigVariable("measurement_source", new String(""), true);
                    else {
                        value = new ConfigVariable("measurement_source", new String(s), false);
                    }
                }
                break;
            }
            case PRELOAD_NAME: {
                // The preload name and preload source are plain lookups with no existence check,
                // defaulting to "Si.mat" and "db" respectively.
                if (flag)
                    value = new ConfigVariable("preload_name", new String("Si.mat"), true);
                else {
                    s = getContent("sources:preload:name");
                    if (s == null)
                        value = new ConfigVariable("preload_name", new String("Si.mat"), true);
                    else {
                        value = new ConfigVariable("preload_name", new String(s), false);
                    }
                }
                break;
            }
            case PRELOAD_SOURCE: {
                if (flag)
                    value = new ConfigVariable("preload_source", new String("db"), true);
                else {
                    s = getContent("sources:preload:source");
                    if (s == null)
                        value = new ConfigVariable("preload_source", new String("db"), true);
                    else {
                        value = new ConfigVariable("preload_source", new String(s), false);
                    }
                }
                break;
            }
            case MATERIAL_REPOSITORY_LOCATION: {
                // The repository location is built rather than read: working directory, separator,
                // resolved source URL, separator, resolved file name. It calls getProperty
                // recursively for its two parts, so it inherits their fallbacks.
                String dir = System.getProperty("user.dir");
                String url = "";
                if (flag) {
                    // With flag true only built-in parts are used, giving the working directory
                    // followed by db and materials.db; this value is returned without checking
                    // that the file exists.
                    url = dir + File.separator + getProperty(MATERIAL_SOURCE_URL, true).getValue() + File.separator
                        + getProperty(MATERIAL_SOURCE, true).getValue();
                    value = new ConfigVariable("material_repository_location", new String(url), true);
                } else {
                    // With flag false each part has already been through its own fallback, so a
                    // configured directory that does not exist has become "db" before the join,
                    // while the file name is used exactly as configured.
                    url = dir + File.separator + getProperty(MATERIAL_SOURCE_URL, false).getValue() + File.separator
                        + getProperty(MATERIAL_SOURCE, false).getValue();
                    File inputFile = new File(url);
                    if (inputFile.exists()) {
                        value = new ConfigVariable("material_repository_location", new String(url), false);
                    } else {
                        // When the joined path does not exist, the method answers with the
                        // flag-true result. That branch only calls the source keys and never this
                        // key again, so the recursion stops after one level and the result is
                        // marked as built-in.
                        return getProperty(MATERIAL_REPOSITORY_LOCATION, true);
                    }
                }
                break;
            }
            case FILMSTACK_REPOSITORY_LOCATION: {
                // Filmstack locations are derived the same way; with built-in parts the path is
                // the working directory followed by db and flm.db.
                String dir = System.getProperty("user.dir");
                String url = "";
                if (flag) {
                    url = dir + File.separator + getProperty(FILMSTACK_SOURCE_URL, true).getValue() + File.separator
                        + getProperty(FILMSTACK_SOURCE, true).getValue();
                    value = new ConfigVariable("filmstack_repository_location", new String(url), true);
                } else {
                    url = dir + File.separator + getProperty(FILMSTACK_SOURCE_URL, false).getValue() + File.separator
                        + getProperty(FILMSTACK_SOURCE, false).getValue();
                    File inputFile = new File(url);
                    if (inputFile.exists()) {
                        value = new ConfigVariable("filmstack_repository_location", new String(url), false);
                    } else {
                        // As for materials, a missing file falls back to the flag-true location,
                        // which is returned without any existence check and marked as built-in.
                        return getProperty(FILMSTACK_REPOSITORY_LOCATION, true);
                    }
                }
                break;
            }

            // *******************************
            // UNITS
            // *******************************
            case WAVELENGTH_UNIT: {
                // Unit codes are returned as text; getUnit is the caller in this class that turns
                // them into ints, and it falls back to 1 when the text is not a whole number.
                if (flag)
                    value = new ConfigVariable("wavelength_unit", new String("1"), true);
                else {
                    s = getContent("unit:wavelength_unit");
                    if (s == null)
                        value = new ConfigVariable("wavelength_unit", new String("1"), true);
                    else {
                        value = new ConfigVariable("wavelength_unit", new String(s), false);
                    }
                }
                break;
            }
            case OPTICAL_CONSTANTS_UNIT: {
                if (flag)
                    value = new ConfigVariable("optical_contants_unit", new String("2"), true);
                else {
                    s = getContent("unit:optical_const_unit");
                    if (s == null)
                        value = new ConfigVariable("optical_contants_unit", new String("2"), true);
                    else {
                        value = new ConfigVariable("optical_contants_unit", new String(s), false);
                    }
                }
                break;
            }
            case WAVELENGTH_RESOLUTION: {
                if (flag)
                    value = new ConfigVariable("wavelength_resolution", new String("1"), true);
                else {
                    s = getContent("unit:wavelength_resolution");
                    if (s == null)
                        value = new ConfigVariable("wavelength_resolution", new String("1"), true);
                    else {
                        value = new ConfigVariable("wavelength_resolution", new String(s), false);
                    }
                }
                break;
            }
            // Wavelength limits and point counts are returned as strings and nothing here checks
            // that the minimum lies below the maximum or that the count is positive; built-in
            // values are 300, 800 and 30.
            case MIN_WAVELENGTH: {
                if (flag)
                    value = new ConfigVariable("min_wavelength", new String("300"), true);
                else {
                    s = getContent("unit:min_wavelength");
                    if (s == null)
                        value = new ConfigVariable("min_wavelength", new String("300"), true);
                    else {
                        value = new ConfigVariable("min_wavelength", new String(s), false);
                    }
                }
                break;
            }
            case MAX_WAVELENGTH: {
                if (flag)
                    value = new ConfigVariable("max_wavelength", new String("800"), true);
                else {
                    s = getContent("unit:max_wavelength");
                    if (s == null)
                        value = new ConfigVariable("max_wavelength", new String("800"), true);
                    else {
                        value = new ConfigVariable("max_wavelength", new String(s), false);
                    }
                }
                break;
            }
            case NUM_POINTS: {
                if (flag)
                    value = new ConfigVariable("num_points", new String("30"), true);
                else {
                    s = getContent("unit:num_points");
                    if (s == null)
                        value = new ConfigVariable("num_points", new String("30"), true);
                    else {
                        value = new ConfigVariable("num_points", new String(s), false);
                    }
                }
                break;
            }
            // These four keys read under unit:default_spectrum_variables; the built-in wavelength
            // is "632.8" and the built-in angle "70", both kept as text for the caller to parse.
            case DEFAULT_WL: {
                if (flag)
                    value = new ConfigVariable("default_wl", new String("632.8"), true);
                else {
                    s = getContent("unit:default_spectrum_variables:default_wl");
                    if (s == null)
                        value = new ConfigVariable("default_wl", new String("632.8"), true);
                    else {
                        value = new ConfigVariable("default_wl", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_ANGLE: {
                if (flag)
                    value = new ConfigVariable("default_angle", new String("70"), true);
                else {
                    s = getContent("unit:default_spectrum_variables:default_angle");
                    if (s == null)
                        value = new ConfigVariable("default_angle", new String("70"), true);
                    else {
                        value = new ConfigVariable("default_angle", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_FIXED_VARIABLE: {
                if (flag)
                    value = new ConfigVariable("default_fixed_variable", new String("1"), true);
                else {
                    s = getContent("unit:default_spectrum_variables:fixed_variable");
                    if (s == null)
                        value = new ConfigVariable("default_fixed_variable", new String("1"), true);
                    else {
                        value = new ConfigVariable("default_fixed_variable", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_SPECTRAL_VARIABLE: {
                if (flag)
                    value = new ConfigVariable("default_spectral_variable", new String("0"), true);
                else {
                    s = getContent("unit:default_spectrum_variables:spectral_variable");
                    if (s == null)
                        value = new ConfigVariable("default_spectral_variable", new String("0"), true);
                    else {
                        value = new ConfigVariable("default_spectral_variable", new String(s), false);
                    }
                }
                break;
            }
            // The default spectral range keys read under unit:default_spectral_ranges. Each is
            // resolved on its own, so a configuration that sets only one bound is combined with
            // the built-in value of the other, for example a configured minimum of 400 paired with
            // the built-in maximum of 800.
            case DEFAULT_MIN_WAVELENGTH: {
                if (flag)
                    value = new ConfigVariable("default_min_wavelength", new String("300"), true);
                else {
                    s = getContent("unit:default_spectral_ranges:min_wavelength");
                    if (s == null)
                        value = new ConfigVariable("default_min_wavelength", new String("300"), true);
                    else {
                        value = new ConfigVariable("default_min_wavelength", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_MAX_WAVELENGTH: {
                if (flag)
                    value = new ConfigVariable("default_max_wavelength", new String("800"), true);
                else {
                    s = getContent("unit:default_spectral_ranges:max_wavelength");
                    if (s == null)
                        value = new ConfigVariable("default_max_wavelength", new String("800"), true);
                    else {
                        value = new ConfigVariable("default_max_wavelength", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_NUM_POINTS_WL: {
                if (flag)
                    value = new ConfigVariable("default_num_points", new String("30"), true);
                else {
                    s = getContent("unit:default_spectral_ranges:num_points_wl");
                    if (s == null)
                        value = new ConfigVariable("default_num_points", new String("30"), true);
                    else {
                        value = new ConfigVariable("default_num_points", new String(s), false);
                    }
                }
                break;
            }
            // The full-spectrum switch is kept as the text "true" or whatever string is
            // configured; nothing here restricts it to true or false.
            case DEFAULT_FULL_SPECTRUM: {
                if (flag)
                    value = new ConfigVariable("default_full_spectrum", new String("true"), true);
                else {
                    s = getContent("unit:default_spectral_ranges:full_spectrum");
                    if (s == null)
                        value = new ConfigVariable("default_full_spectrum", new String("true"), true);
                    else {
                        value = new ConfigVariable("default_full_spectrum", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_MIN_ANGLE: {
                if (flag)
                    value = new ConfigVariable("default_min_angle", new String("45"), true);
                else {
                    s = getContent("unit:default_spectral_ranges:min_angle");
                    if (s == null)
                        value = new ConfigVariable("default_min_angle", new String("45"), true);
                    else {
                        value = new ConfigVariable("default_min_angle", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_MAX_ANGLE: {
                if (flag)
                    value = new ConfigVariable("default_max_angle", new String("70"), true);
                else {
                    s = getContent("unit:default_spectral_ranges:max_angle");
                    if (s == null)
                        value = new ConfigVariable("default_max_angle", new String("70"), true);
                    else {
                        value = new ConfigVariable("default_max_angle", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_NUM_POINTS_ANGLE: {
                if (flag)
                    value = new ConfigVariable("default_num_points_angle", new String("10"), true);
                else {
                    s = getContent("unit:default_spectral_ranges:num_points_angle");
                    if (s == null)
                        value = new ConfigVariable("default_num_points_angle", new String("10"), true);
                    else {
                        value = new ConfigVariable("default_num_points_angle", new String(s), false);
                    }
                }
                break;
            }
            case ANGLE_UNIT: {
                // ANGLE_UNIT ignores both the flag and the configuration and always returns "1"
                // marked as built-in, so getUnit(ANGLE_UNIT) always yields 1.
                return new ConfigVariable("angle_unit", new String("1"), true);
            }
            case DEFAULT_REFLECTANCE_CONVENTION: {
                // Besides building the result, every branch of this case writes the chosen
                // convention into the static General_Convention, so merely reading this key
                // changes shared state.
                if (flag) {
                    value = new ConfigVariable("default_reflectance_convention", new String("Azzam"), true);
                    TFProperties.General_Convention = "Azzam";
                } else {
                    s = getContent("unit:convention:reflectance_convention");
                    if (s == null) {
                        value = new ConfigVariable("default_reflectance_convention", new String("Azzam"), true);
                        TFProperties.General_Convention = "Azzam";
                    } else {
                        value = new ConfigVariable("default_reflectance_convention", new String(s), false);
                        // The configured text is copied into the static field unchanged; no check
                        // against a set of known convention names is made here.
                        TFProperties.General_Convention = s;
                    }
                }
                break;
            }
            case DEFAULT_DELTA_CONVENTION: {
                // Delta_Convention is updated in every branch just as General_Convention is above,
                // with "half" as the built-in value.
                if (flag) {
                    value = new ConfigVariable("default_delta_convention", new String("half"), true);
                    TFProperties.Delta_Convention = "half";
                } else {
                    s = getContent("unit:convention:delta_convention");
                    if (s == null) {
                        value = new ConfigVariable("default_delta_convention", new String("half"), true);
                        TFProperties.Delta_Convention = "half";
                    } else {
                        value = new ConfigVariable("default_delta_convention", new String(s), false);
                        TFProperties.Delta_Convention = s;
                    }
                }
                break;
            }

            // Significant-digit counts are read under unit:significant_digits followed by the
            // quantity name. Built-in counts are 4 for reflectance and transmittance, 3 for Delta
            // and Psi, and 5 for CosDelta, TanPsi, X and Y.
            case DEFAULT_REFLECTANCE_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_reflectnace_digits", new String("4"), true);
                else {
                    s = getContent("unit:significant_digits:Reflectance");
                    if (s == null)
                        value = new ConfigVariable("default_reflectnace_digits", new String("4"), true);
                    else {
                        value = new ConfigVariable("default_reflectnace_digits", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_TRANSMITTANCE_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_transmittance_digits", new String("4"), true);
                else {
                    s = getContent("unit:significant_digits:Transmittance");
                    if (s == null)
                        value = new ConfigVariable("default_transmittance_digits", new String("4"), true);
                    else {
                        value = new ConfigVariable("default_transmittance_digits", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_DELTA_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_delta_digits", new String("3"), true);
                else {
                    s = getContent("unit:significant_digits:Delta");
                    if (s == null)
                        value = new ConfigVariable("default_delta_digits", new String("3"), true);
                    else {
                        value = new ConfigVariable("default_delta_digits", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_PSI_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_psi_digits", new String("3"), true);
                else {
                    s = getContent("unit:significant_digits:Psi");
                    if (s == null)
                        value = new ConfigVariable("default_psi_digits", new String("3"), true);
                    else {
                        value = new ConfigVariable("default_psi_digits", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_COSDELTA_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_cosdelta_digits", new String("5"), true);
                else {
                    s = getContent("unit:significant_digits:CosDelta");
                    if (s == null)
                        value = new ConfigVariable("default_cosdelta_digits", new String("5"), true);
                    else {
                        value = new ConfigVariable("default_cosdelta_digits", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_TANPSI_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_tanpsi_digits", new String("5"), true);
                else {
                    s = getContent("unit:significant_digits:TanPsi");
                    if (s == null)
                        value = new ConfigVariable("default_tanpsi_digits", new String("5"), true);
                    else {
                        value = new ConfigVariable("default_tanpsi_digits", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_X_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_x_digits", new String("5"), true);
                else {
                    s = getContent("unit:significant_digits:X");
                    if (s == null)
                        value = new ConfigVariable("default_x_digits", new String("5"), true);
                    else {
                        value = new ConfigVariable("default_x_digits", new String(s), false);
                    }
                }
                break;
            }
            case DEFAULT_Y_DIGITS: {
                if (flag)
                    value = new ConfigVariable("default_y_digits", new String("5"), true);
                else {
                    s = getContent("unit:significant_digits:Y");
                    if (s == null)
                        value = new ConfigVariable("default_y_digits", new String("5"), true);
                    else {
                        value = new ConfigVariable("default_y_digits", new String(s), false);
                    }
                }
                break;
            }
            // *******************************
            // SIMULATION TEMPLATES
            // *******************************

            case SIMULATION_TEMPLATE_NAMES: {
                // For template names the built-in result is a single empty string, while a
                // configured result is a String array, so callers receive a different value shape
                // depending on whether any template names were found.
                if (flag) {
                    value = new ConfigVariable("simulation_template_names", new String(""), true);
                } else {
                    // The three arguments give a parent path, a child element name and a field
                    // name; the result is treated as a List whose elements must all be strings,
                    // because it is copied into a String array below.
                    list = getChildrenContentList("simulation_templates:", "template", "name");
                    if (list == null || ((List) list).isEmpty()) {
                        value = new ConfigVariable("simulation_template_names", new String(""), true);
                    } else {
                        // toArray is given an array already sized to the list, so it fills and
                        // returns that same array, which is why the cast to String[] holds.
                        String[] st = new String[((List) list).size()];
                        value = new ConfigVariable("simulation_template_names", (String[]) ((List) list).toArray(st), false);
                    }
                }
                break;
            }
            case SIMULATION_AVAILABLE_PARAMETERS: {
                // The fallback list of eight parameter names is rebuilt on each call and used both
                // when flag is true and when the configuration yields no entries.
                String[] def = { "Delta", "Psi", "Reflectance", "Rp", "Rs", "Transmittance", "Tp", "Ts" };
                if (flag) {
                    value = new ConfigVariable("simulation_available_parameters", def, true);
                } else {
                    // Available parameters are read from the type field of available_parameters
                    // elements under simulation_templates:, and an empty result falls back to the
                    // eight built-in names.
                    list = getChildrenContentList("simulation_templates:", "available_parameters", "type");
                    if (list == null || ((List) list).isEmpty()) {
                        value = new ConfigVariable("simulation_available_parameters", def, true);
                    } else {
                        String[] st = new String[((List) list).size()];
                        value = new ConfigVariable("simulation_available_parameters", (String[]) ((List) list).toArray(st),
                            false);
                    }
                }
                break;
            }

            // *******************************
            // MEASUREMENT TEMPLATES
            // *******************************
            case MES_SPECTRUM_TEMPLATE_NAMES:
                if (flag) {
                    value = new ConfigVariable("mes_spectrum_template_name", new String(""), true);
                } else {
                    // Measurement template names are gathered like simulation template names; an
                    // empty or missing list yields a single empty string marked as built-in.
                    list = getChildrenContentList("measurement_templates", "template", "name");
                    if (list == null || ((List) list).isEmpty()) {
                        value = new ConfigVariable("mes_spectrum_template_name", new String(""), true);
                    } else {
                        String[] st = new String[((List) list).size()];
                        value = new ConfigVariable("mes_spectrum_template_name", (String[]) ((List) list).toArray(st), false);
                    }
                }
                break;

            // *************************************
            // OPTIMIZER
            // *************************************

            case CALC_ALGORITHM_TYPE: {
                // The algorithm name is returned as text with "Marquardt-Levenberg" as the
                // built-in choice; nothing here checks it against CALC_AVAILABLE_ALGORITHMS.
                if (flag)
                    value = new ConfigVariable("calc_algorithm_type", new String("Marquardt-Levenberg"), true);
                else {
                    s = getContent("calculation:algorithm");
                    if (s == null)
                        value = new ConfigVariable("calc_algorithm_type", new String("Marquardt-Levenberg"), true);
                    else {
                        value = new ConfigVariable("calc_algorithm_type", new String(s), false);
                    }
                }
                break;
            }
            case CALC_MAX_ITERATIONS: {
                // Iteration limit and minimum fit error are returned as strings, "10" and "0.1"
                // when not configured, and are left to the caller to parse.
                if (flag)
                    value = new ConfigVariable("calc_max_iterations", new String("10"), true);
                else {
                    s = getContent("calculation:max_iterations");
                    if (s == null)
                        value = new ConfigVariable("calc_max_iterations", new String("10"), true);
                    else {
                        value = new ConfigVariable("calc_max_iterations", new String(s), false);
                    }
                }
                break;
            }
            case CALC_MIN_FIT_ERROR: {
                if (flag)
                    value = new ConfigVariable("calc_min_fit_error", new String("0.1"), true);
                else {
                    s = getContent("calculation:min_fit_error");
                    if (s == null)
                        value = new ConfigVariable("calc_min_fit_error", new String("0.1"), true);
                    else {
                        value = new ConfigVariable("calc_min_fit_error", new String(s), false);
                    }
                }
                break;
            }
            case CALC_MES_PLOT: {
                // The two presentation switches under calculation:presentation default to "true"
                // for the measurement plot and "false" for the confidence interval, both as text.
                if (flag)
                    value = new ConfigVariable("calc_mes_plot", new String("true"), true);
                else {
                    s = getContent("calculation:presentation:calc_mes_plot");
                    if (s == null)
                        value = new ConfigVariable("calc_mes_plot", new String("true"), true);
                    else {
                        value = new ConfigVariable("calc_mes_plot", new String(s), false);
                    }
                }
                break;
            }
            case CALC_CONF_INTERVAL: {
                if (flag)
                    value = new ConfigVariable("calc_conf_interval", new String("false"), true);
                else {
                    s = getContent("calculation:presentation:conf_interval");
                    if (s == null)
                        value = new ConfigVariable("calc_conf_interval", new String("false"), true);
                    else {
                        value = new ConfigVariable("calc_conf_interval", new String(s), false);
                    }
                }
                break;
            }
            case CALC_AVAILABLE_ALGORITHMS: {
                // The built-in algorithm list is a single string, while a configured list becomes
                // a String array, so as with the template names the value shape depends on the
                // source.
                if (flag)
                    value = new ConfigVariable("available_algorithms", new String("Marquardt-Levenberg"), true);
                else {
                    list = getChildrenContentList("calculation:", "available_algorithms", "algorithm");
                    if (list == null || ((List) list).isEmpty()) {
                        value = new ConfigVariable("available_algorithms", new String("Marquardt-Levenberg"), true);
                    } else {
                        String[] st = new String[((List) list).size()];
                        value = new ConfigVariable("available_algorithms", (String[]) ((List) list).toArray(st), false);
                    }
                }
                break;
            }
            // *************************************
            // MATERIAL TEMPLATE
            // *************************************

            case MATERIAL_TEMPLATE_NAMES: {
                // Material template names are gathered from name fields of template elements under
                // material_templates; an empty result yields a single empty string marked as
                // built-in.
                if (flag) {
                    value = new ConfigVariable("material_template_names", new String(""), true);
                } else {
                    list = getChildrenContentList("material_templates", "template", "name");
                    if (list == null || ((List) list).isEmpty()) {
                        value = new ConfigVariable("material_template_names", new String(""), true);
                    } else {
                        String[] st = new String[((List) list).size()];
                        value = new ConfigVariable("material_template_names", (String[]) ((List) list).toArray(st), false);
                    }
                }
                break;
            }
            case MATERIAL_AVAILABLE_WAVELENGTHS: {
                // Available material wavelengths fall back to the two values "632.8" and "780"
                // both when flag is true and when the configuration lists none.
                String[] def = { "632.8", "780" };
                if (flag) {
                    value = new ConfigVariable("material_available_wavelengths", def, true);
                } else {
                    list = getChildrenContentList("material_templates:", "available_wavelengths", "wavelength");
                    if (list == null || ((List) list).isEmpty()) {
                        value = new ConfigVariable("material_available_wavelengths", def, true);
                    } else {
                        String[] st = new String[((List) list).size()];
                        value = new ConfigVariable("material_available_wavelengths", (String[]) ((List) list).toArray(st),
                            false);
                    }
                }
                break;
            }
        }

        // Keys without a case here, including the ones handled only by getNestedProperty, reach
        // this point with value still null.
        return value;
    }

    /**
     * Returns unit of the given type. (e.g. wavelength unit or optical const. unit)
     * @param key
     * @return
     */
    public int getUnit(int key) {
        // getUnit always asks getProperty with flag false, so it sees the configured value or its
        // fallback; keys other than the three unit keys skip the lookup and use "1".
        String s = "";
        int defaultValue = 1;

        switch (key) {
            case WAVELENGTH_UNIT: {
                s = getProperty(WAVELENGTH_UNIT, false).getValue();
                break;
            }
            case OPTICAL_CONSTANTS_UNIT: {
                s = getProperty(OPTICAL_CONSTANTS_UNIT, false).getValue();
                break;
            }
            case ANGLE_UNIT: {
                s = getProperty(ANGLE_UNIT, false).getValue();
                break;
            }
            default: {
                s = "1";
            }
        }
        // defaultValue is only overwritten after parseInt succeeds, so on a parse failure the
        // result stays 1. For example a configured wavelength unit of "nm" is logged and returns
        // 1, while "2" returns 2.
        int val = 1;
        try {
            val = Integer.parseInt(s);
            defaultValue = val;
        }
        catch (NumberFormatException exception) {
            logger.error("Problem parsing unit value:" + " configuration file", exception);
            val = defaultValue;
        }
        return val;
    }

    /**
     * Returns significant digits of the value.
     * @param key
     * @return
     */
    public int getSignificantDigits(int key) {
        // getSignificantDigits reads one of the eight digit keys through getProperty with flag
        // false; any other key is given the text "1", which parses, so an unknown key returns 1
        // rather than 3.
        String s = "";
        int defaultValue = 3;

        switch (key) {
            case DEFAULT_REFLECTANCE_DIGITS: {
                s = getProperty(DEFAULT_REFLECTANCE_DIGITS, false).getValue();
                break;
            }
            case DEFAULT_TRANSMITTANCE_DIGITS: {
                s = getProperty(DEFAULT_TRANSMITTANCE_DIGITS, false).getValue();
                break;
            }
            case DEFAULT_DELTA_DIGITS: {
                s = getProperty(DEFAULT_DELTA_DIGITS, false).getValue();
                break;
            }
            case DEFAULT_PSI_DIGITS: {
                s = getProperty(DEFAULT_PSI_DIGITS, false).getValue();
                break;
            }
            case DEFAULT_COSDELTA_DIGITS: {
                s = getProperty(DEFAULT_COSDELTA_DIGITS, false).getValue();
                break;
            }
            case DEFAULT_TANPSI_DIGITS: {
                s = getProperty(DEFAULT_TANPSI_DIGITS, false).getValue();
                break;
            }
            case DEFAULT_X_DIGITS: {
                s = getProperty(DEFAULT_X_DIGITS, false).getValue();
                break;
            }
            case DEFAULT_Y_DIGITS: {
                s = getProperty(DEFAULT_Y_DIGITS, false).getValue();
                break;
            }
            default: {
                s = "1";
            }
        }
        // On a parse failure the result is 3, because defaultValue is only replaced after a
        // successful parse. For example a configured Psi digit count of "five" is logged and
        // returns 3, while "4" returns 4.
        int val = defaultValue;
        try {
            val = Integer.parseInt(s);
            defaultValue = val;
        }
        catch (NumberFormatException exception) {
            logger.error("Problem parsing sign digit:" + " configuration file", exception);
            val = defaultValue;
        }
        return val;
    }

    /**
     * Main method for nested(children, grand children, etc) properties.
     * If the value is not in the configuration file, default value
     * is fetched.
     *
     * @param key - main tag
     * @param node - a sub element of main element
     * @return
     */
    public ConfigVariable getNestedProperty(int key, Element node, boolean flag) {
        // getNestedProperty reads settings relative to the given element, usually a template or
        // spectrum. With flag true it returns built-in values and ignores node. Most branches run
        // inside a try that catches any Exception, so a missing child, which makes a chained call
        // fail on null, yields the built-in value marked true. MATERIAL_TEMPLATE_TYPE and
        // MATERIAL_RANGE_WAVELENGTHS have no such try, so with flag false they need a non-null
        // node.
        ConfigVariable value = null;
        Element el = null;
        Object list = null;
        switch (key) {
            case SIMULATION_FIXED_PARAMETER: {
                if (flag)
                    value = new ConfigVariable("simulation_fixed_parameter", new String("0"), true);
                else {
                    try {
                        // JDOM getChild returns null when the child is absent, so a template
                        // without a fixed element fails on the second getChild and the catch
                        // substitutes "0"; a null node fails the same way.
                        el = node.getChild("fixed").getChild("parameter");
                        value = new ConfigVariable("simulation_fixed_parameter", new String(el.getText()), false);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_fixed_parameter", new String("0"), true);
                    }
                }
                break;
            }
            case SIMULATION_FIXED_PARAMETER_VALUE: {
                if (flag)
                    value = new ConfigVariable("simulation_fixed_parameter_value", new String(""), true);
                else {
                    try {
                        // The fixed parameter value follows the same fixed then value path, with
                        // an empty string as its fallback.
                        el = node.getChild("fixed").getChild("value");
                        value = new ConfigVariable("simulation_fixed_parameter_value", new String(el.getText()), false);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_fixed_parameter_value", new String(""), true);
                    }
                }
                break;
            }
            case SIMULATION_WAVELENGTH_RESOLUTION: {
                if (flag)
                    value = new ConfigVariable("simulation_wavelength_resolution", new String(""), true);
                else {
                    try {
                        // Both resolution keys read children of a resolution element and fall back
                        // to an empty string when it or the inner child is missing.
                        el = node.getChild("resolution").getChild("wavelength_resolution");
                        value = new ConfigVariable("simulation_wavelength_resolution", new String(el.getText()), false);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_wavelength_resolution", new String(""), true);
                    }
                }
                break;
            }
            case SIMULATION_AOI_RESOLUTION: {
                if (flag)
                    value = new ConfigVariable("simulation_aoi_resolution", new String(""), true);
                else {
                    try {
                        el = node.getChild("resolution").getChild("aoi_resolution");
                        value = new ConfigVariable("simulation_aoi_resolution", new String(el.getText()), false);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_aoi_resolution", new String(""), true);
                    }
                }
                break;
            }
            case SIMULATION_MIN_WAVELENGTH: {
                if (flag)
                    value = new ConfigVariable("simulation_min_wavelength", new String("300"), true);
                else {
                    try {
                        // The wavelength block is checked first. If it is absent the result is an
                        // empty string marked as built-in; if it is present but has no min child,
                        // getText on null throws and the catch gives the same empty string.
                        if (node.getChild("wavelength") != null) {
                            el = node.getChild("wavelength").getChild("min");
                            value = new ConfigVariable("simulation_min_wavelength", new String(el.getText()), false);
                        } else
                            value = new ConfigVariable("simulation_min_wavelength", new String(""), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_min_wavelength", new String(""), true);
                    }
                }
                break;
            }
            case SIMULATION_MAX_WAVELENGTH: {
                if (flag)
                    value = new ConfigVariable("simulation_max_wavelength", new String("800"), true);
                else {
                    try {
                        // The maximum wavelength repeats the minimum's pattern, reading the max
                        // child of the wavelength block.
                        if (node.getChild("wavelength") != null) {
                            el = node.getChild("wavelength").getChild("max");
                            value = new ConfigVariable("simulation_max_wavelength", new String(el.getText()), false);
                        } else
                            value = new ConfigVariable("simulation_max_wavelength", new String(""), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_max_wavelength", new String(""), true);
                    }
                }
                break;
            }
            case SIMULATION_WAVELENGTH_STEP: {
                if (flag)
                    value = new ConfigVariable("simulation_wavelength_step", new String("10"), true);
                else {
                    try {
                        // The wavelength step reads the step child of the same block, with an
                        // empty string when it is missing, although the flag-true value is "10".
                        if (node.getChild("wavelength") != null) {
                            el = node.getChild("wavelength").getChild("step");
                            value = new ConfigVariable("simulation_wavelength_step", new String(el.getText()), false);
                        } else
                            value = new ConfigVariable("simulation_wavelength_step", new String(""), true);

                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_wavelength_step", new String(""), true);
                    }
                }
                break;
            }
            case SIMULATION_WAVELENGTH_RANGE: {
                if (flag)
                    value = new ConfigVariable("simulation_wavelength_range", new String("true"), true);
                else {
                    try {
                        if (node.getChild("wavelength") != null) {
                            el = node.getChild("filmstack_range");
                            value = new ConfigVariable("simulation_wavelength_range", new String(el.getText()), false);
                        } else
                            value = new ConfigVariable("simulation_wavelength_range", new String("true"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_wavelength_range", new String("true"), true);
                    }
                }
                break;
            }
            case SIMULATION_MIN_ANGLE: {
                if (flag)
                    value = new ConfigVariable("simulation_min_angle", new String("50"), true);
                else {
                    try {
                        // The angle limits read the min, max and step children of an angle
                        // element; the minimum and step fall back to "50" and "10" when the block
                        // or child is missing.
                        if (node.getChild("angle") != null) {
                            el = node.getChild("angle").getChild("min");
                            value = new ConfigVariable("simulation_min_angle", new String(el.getText()), false);
                        } else
                            value = new ConfigVariable("simulation_min_angle", new String("50"), true);

                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_min_angle", new String("50"), true);
                    }
                }
                break;
            }
            case SIMULATION_MAX_ANGLE: {
                if (flag)
                    value = new ConfigVariable("simulation_max_angle", new String("70"), true);
                else {
                    try {
                        if (node.getChild("angle") != null) {
                            el = node.getChild("angle").getChild("max");
                            value = new ConfigVariable("simulation_max_angle", new String(el.getText()), false);
                        } else
                            value = new ConfigVariable("simulation_max_angle", new String(""), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_max_angle", new String("70"), true);
                    }
                }
                break;
            }
            case SIMULATION_ANGLE_STEP: {
                if (flag)
                    value = new ConfigVariable("simulation_angle_step", new String("10"), true);
                else {
                    try {
                        if (node.getChild("angle") != null) {
                            el = node.getChild("angle").getChild("step");
                            value = new ConfigVariable("simulation_angle_step", new String(el.getText()), false);
                        } else
                            value = new ConfigVariable("simulation_angle_step", new String("10"), true);

                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_angle_step", new String("10"), true);
                    }
                }
                break;
            }
            case SIMULATION_CALCULATION_PARAMETERS: {
                String[] def = { "Delta", "Psi" };
                if (flag)
                    value = new ConfigVariable("simulation_calculation_parameters", def, true);
                else {
                    try {
                        // Calculated parameters are the texts of every type child of
                        // calculated_parameters. A missing element or no type children gives the
                        // two built-in names Delta and Psi.
                        el = node.getChild("calculated_parameters");
                        if (el == null)
                            value = new ConfigVariable("simulation_calculation_parameters", def, true);
                        else {
                            List children = el.getChildren("type");
                            if (children == null || children.isEmpty()) {
                                value = new ConfigVariable("simulation_calculation_parameters", def, true);
                            } else {
                                String[] defs = new String[children.size()];
                                int index = 0;
                                // index advances in the loop header together with the iterator, so
                                // each child fills the next slot of an array sized to the child
                                // count, for example three type children fill slots 0 to 2.
                                for (Iterator iter = children.iterator(); iter.hasNext(); index++) {
                                    Element stub = (Element) iter.next();
                                    defs[index] = stub.getText();
                                }
                                value = new ConfigVariable("simulation_calculation_parameters", defs, false);
                            }
                        }
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("simulation_calculation_parameters", def, true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_PARAMETER_NAME: {
                String[] s = { "Delta", "Psi" };
                if (flag)
                    value = new ConfigVariable("mes_spectrum_parameter_name", s, true);
                else {
                    try {
                        // Only a null list selects the built-in names here; an empty parameter
                        // list produces an empty array marked as configured.
                        list = node.getChildren("parameter");
                        if (list == null) {
                            value = new ConfigVariable("mes_spectrum_parameter_name", s, true);
                        } else {
                            String[] st = new String[((List) list).size()];
                            int index = 0;
                            for (Iterator iter = ((List) list).iterator(); iter.hasNext(); index++) {
                                Element stub = (Element) iter.next();
                                // Every parameter must have a name child. One missing name makes
                                // getChild return null, the call on it throws, and the whole
                                // result becomes the two built-in names rather than a partial
                                // array.
                                st[index] = stub.getChild("name").getText();
                            }
                            value = new ConfigVariable("mes_spectrum_parameter_name", st, false);
                        }
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_parameter_name", s, true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_PARAMETER_UNIT: {
                // The built-in units are two empty strings, one for each of the two built-in
                // parameter names.
                String[] st = new String[2];
                st[0] = "";
                st[1] = "";
                if (flag)
                    value = new ConfigVariable("mes_spectrum_parameter_unit", st, true);
                else {
                    try {
                        list = node.getChildren("parameter");
                        if (list == null) {
                            value = new ConfigVariable("mes_spectrum_parameter_unit", st, true);
                        } else {
                            String[] units = new String[((List) list).size()];
                            int index = 0;
                            for (Iterator iter = ((List) list).iterator(); iter.hasNext(); index++) {
                                Element stub = (Element) iter.next();
                                // The unit child must exist or the catch returns the built-in
                                // pair; only an existing but empty unit text triggers derivation
                                // from the parameter name.
                                String unit = stub.getChild("unit").getText();
                                if (!unit.equals("")) {
                                    units[index] = unit;
                                } else {
                                    // no unit given: derive it from the parameter name
                                    String paramName = stub.getChild("name").getText();
                                    // The derived unit is whatever
                                    // ElliDerivConstants.getMatchingUnit returns for the
                                    // parameter's name text; a parameter without a name child
                                    // throws here and sends the whole key to its fallback.
                                    units[index] = ElliDerivConstants.getMatchingUnit(paramName);
                                }
                            }
                            value = new ConfigVariable("mes_spectrum_parameter_unit", units, false);
                        }
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_parameter_unit", st, true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_PARAMETER_ERROR: {
                // The built-in error values are "1" and "1", again one per built-in parameter
                // name.
                String[] st = new String[2];
                st[0] = "1";
                st[1] = "1";
                if (flag)
                    value = new ConfigVariable("mes_spectrum_parameter_error", st, true);
                else {
                    try {
                        list = node.getChildren("parameter");
                        if (list == null) {
                            value = new ConfigVariable("mes_spectrum_parameter_error", st, true);
                        } else {
                            String[] defs = new String[((List) list).size()];
                            int index = 0;
                            for (Iterator iter = ((List) list).iterator(); iter.hasNext(); index++) {
                                Element stub = (Element) iter.next();
                                // Each parameter needs an error child; one missing child throws
                                // and the whole array falls back to the built-in pair.
                                defs[index] = stub.getChild("error").getText();
                            }
                            value = new ConfigVariable("mes_spectrum_parameter_error", defs, false);
                        }
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_parameter_error", st, true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_NAMES: {
                if (flag)
                    value = new ConfigVariable("mes_spectrum_names", new String(""), true);
                else {
                    try {
                        // Spectrum names use getChildText, which returns null rather than throwing
                        // when a spectrum has no name child, so the array can contain null entries
                        // instead of falling back.
                        list = node.getChildren("spectrum");
                        if (list == null) {
                            value = new ConfigVariable("mes_spectrum_names", new String(""), true);
                        } else {
                            String[] st = new String[((List) list).size()];
                            int index = 0;
                            for (Iterator iter = ((List) list).iterator(); iter.hasNext(); index++) {
                                Element stub = (Element) iter.next();
                                st[index] = stub.getChildText("name");
                            }
                            value = new ConfigVariable("mes_spectrum_names", st, false);
                        }
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_names", new String(""), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_FIXED_VAR_TYPE: {
                if (flag)
                    value = new ConfigVariable("mes_spectrum_fixed_var_type", new String("Wavelength"), true);
                else {
                    try {
                        // stub is only used to test that the child exists; the text itself is read
                        // through getChildText, and an absent child gives "Wavelength" marked as
                        // built-in.
                        Element stub = node.getChild("fixed_var_type");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_fixed_var_type", new String(node.getChildText("fixed_var_type")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_fixed_var_type", new String("Wavelength"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_fixed_var_type", new String("Wavelength"), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_FIXED_VAR_VALUE: {
                // The fixed variable value falls back to "633" when fixed_var_value is absent; the
                // text is taken as written without parsing.
                if (flag)
                    value = new ConfigVariable("mes_spectrum_fixed_var_value", new String("633"), true);
                else {
                    try {
                        Element stub = node.getChild("fixed_var_value");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_fixed_var_value", new String(node.getChildText("fixed_var_value")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_fixed_var_value", new String("633"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_fixed_var_value", new String("633"), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_FIXED_VAR_UNIT: {
                // The fixed variable unit falls back to "nm" when fixed_var_unit is absent.
                if (flag)
                    value = new ConfigVariable("mes_spectrum_fixed_var_unit", new String("nm"), true);
                else {
                    try {
                        Element stub = node.getChild("fixed_var_unit");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_fixed_var_unit", new String(node.getChildText("fixed_var_unit")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_fixed_var_unit", new String("nm"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_fixed_var_unit", new String("nm"), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_VAR_TYPE: {
                // The spectral variable type, minimum, maximum and point count each test for their
                // own child, with built-in values "Wavelength", "633", "633" and "10".
                if (flag)
                    value = new ConfigVariable("mes_spectrum_var_type", new String("Wavelength"), true);
                else {
                    try {
                        Element stub = node.getChild("var_type");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_var_type", new String(node.getChildText("var_type")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_var_type", new String("Wavelength"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_var_type", new String("Wavelength"), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_VAR_MIN_VALUE: {
                if (flag)
                    value = new ConfigVariable("mes_spectrum_min_value", new String("633"), true);
                else {
                    try {
                        Element stub = node.getChild("var_range_min");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_min_value", new String(node.getChildText("var_range_min")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_min_value", new String("633"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_min_value", new String("633"), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_VAR_MAX_VALUE: {
                if (flag)
                    value = new ConfigVariable("mes_spectrum_max_value", new String("633"), true);
                else {
                    try {
                        Element stub = node.getChild("var_range_max");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_max_value", new String(node.getChildText("var_range_max")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_max_value", new String("633"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_max_value", new String("633"), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_VAR_NUM_PTS: {
                if (flag)
                    value = new ConfigVariable("mes_spectrum_var_num_pts", new String("10"), true);
                else {
                    try {
                        Element stub = node.getChild("var_num_pts");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_var_num_pts", new String(node.getChildText("var_num_pts")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_var_num_pts", new String("10"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_var_num_pts", new String("10"), true);
                    }
                }
                break;
            }
            case MES_SPECTRUM_VAR_UNIT: {
                // The spectral variable unit falls back to "nm" when var_unit is absent.
                if (flag)
                    value = new ConfigVariable("mes_spectrum_var_unit", new String("nm"), true);
                else {
                    try {
                        Element stub = node.getChild("var_unit");
                        if (stub != null)
                            value = new ConfigVariable("mes_spectrum_var_unit", new String(node.getChildText("var_unit")), false);
                        else
                            value = new ConfigVariable("mes_spectrum_var_unit", new String("nm"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("mes_spectrum_var_unit", new String("nm"), true);
                    }
                }
                break;
            }
            // *******************************************
            // MATERIAL TEMPLATES (e.g. si.mat template)
            // *******************************************
            case MATERIAL_FIXED_WAVELENGTHS: {
                if (flag)
                    value = new ConfigVariable("material_fixed_wavelengths", new String("632.8"), true);
                else {
                    try {
                        // A template without a type child gives null here, and calling equals on
                        // it throws, so the catch returns "0" marked as built-in.
                        String type = node.getChildText("type");
                        // The comparison is exact and case-sensitive, so only the text Fixed
                        // collects wavelengths; any other type returns "0" marked as built-in.
                        if (type.equals("Fixed")) {
                            list = node.getChildren("wavelength");

                            // A Fixed template with no wavelength children gets the single
                            // built-in wavelength "632.8" instead of an empty array.
                            if (list == null || ((List) list).isEmpty()) {
                                value = new ConfigVariable("material_fixed_wavelengths", new String("632.8"), true);
                            } else {
                                String[] def = new String[((List) list).size()];
                                int index = 0;
                                for (Iterator iter = ((List) list).iterator(); iter.hasNext(); index++) {
                                    Element stub = (Element) iter.next();
                                    // Each wavelength child's text is copied as written, in
                                    // document order; a template listing 632.8 and 780 yields that
                                    // two-entry array marked as configured.
                                    def[index] = stub.getText();
                                }
                                value = new ConfigVariable("material_fixed_wavelengths", def, false);
                            }
                        } else
                            value = new ConfigVariable("material_fixed_wavelengths", new String("0"), true);
                    }
                    catch (Exception e) {
                        value = new ConfigVariable("material_fixed_wavelengths", new String("0"), true);
                    }
                }
                break;
            }
            case MATERIAL_TEMPLATE_TYPE: {
                if (flag)
                    value = new ConfigVariable("material_template_type", new String("Fixed"), true);
                else {
                    // Outside any try block, so a null node throws to the caller; a missing or
                    // empty type child selects "Fixed".
                    String s = node.getChildText("type");
                    if (s == null || s.equals(""))
                        value = new ConfigVariable("material_template_type", new String("Fixed"), true);
                    else
                        value = new ConfigVariable("material_template_type", new String(s), false);
                }
                break;
            }
            case MATERIAL_RANGE_WAVELENGTHS:
            {
                // The three slots hold minimum wavelength, maximum wavelength and step, starting
                // at 300, 800 and 0. Each slot is replaced only by a non-empty child text, so a
                // template with min_wavelength 400 and nothing else gives 400, 800 and 0.
                String[] def = new String[3];
                def[0] = "300";
                def[1] = "800";
                def[2] = "0";
                if (flag)
                    value = new ConfigVariable("material_range_wavelengths", def, true);
                else {
                    String str = node.getChildText("min_wavelength");
                    String str2 = node.getChildText("max_wavelength");
                    String str3 = node.getChildText("step");
                    if (str == null || str.equals("")) {}
                    else
                        def[0] = str;
                    if (str2 == null || str2.equals("")) {}
                    else
                        def[1] = str2;
                    if (str3 == null || str3.equals("")) {}
                    else
                        def[2] = str3;
                    // This result is marked false, as configured, even when no child overrode any
                    // slot and all three values are the built-in ones.
                    value = new ConfigVariable("material_range_wavelengths", def, false);
                }
                break;
            }
        }
        // Keys without a case here, including those handled only by getProperty, return null.
        return value;
    }

    /**
     * Returns measurement spectrum
     * @param name - name of the template.
     * @param mes - measurement spectrum name
     * @return
     */
    public Element getMesSpec(String name, String mes) {
        // getMesSpec finds a measurement template by name and then the spectrum child whose name
        // field equals mes; any exception on either step is logged and turns into a null return.
        Element value = null;
        Element stub = null;
        try {
            // getMesTemplate already catches its own errors and may return null, and that null is
            // passed on to getNamedElement; any exception it raises is caught below.
            stub = getMesTemplate(name);
            value = getNamedElement(stub, "spectrum", "name", mes);
        }
        catch (Exception e) {
            logger.error("Measurement Spec", e);
            value = null;
        }
        return value;
    }

    public Element getNoiseSignature(Element template) {
        // No null check is made, so a null template throws to the caller; an absent
        // noise_signature child gives null.
        return template.getChild("noise_signature");
    }

    /**
     * Returns true if the user deletes the intended measurement spectrum; otherwise
     * returns false.
     * @param name
     * @param mes
     * @return
     */
    public boolean removeMesSpec(String name, String mes) {
        // The template lookup sits outside the try, but getMesTemplate handles its own exceptions
        // and returns null on failure.
        Element stub = getMesTemplate(name);
        Element spec = null;
        try {
            spec = getNamedElement(stub, "spectrum", "name", mes);
            if (spec == null)
                return false;
        }
        catch (Exception e) {
            return false;
        }
        // JDOM removeContent reports whether the spectrum was detached from this template. Only
        // the in-memory tree changes; nothing in this method writes the configuration back out.
        return stub.removeContent(spec);
    }

    /**
     * Returns user specified material template.
     * @param material - template name (e.g. si.mat)
     * @return
     */
    public Element getMaterialTemplate(String material) {
        Element temp = null;
        try {
            // The lookup path ends in a colon like the other template paths here; a failure is
            // logged and reported as null rather than thrown.
            temp = getNamedElement("material_templates:", "template", "name", material);
        }
        catch (Exception e) {
            logger.error("Material Template", e);
            temp = null;
        }
        return temp;
    }

    /**
     * Returns user's measurement template.
     * @param temp
     * @return
     */
    public Element getMesTemplate(String temp) {
        Element mes = null;
        try {
            // Measurement templates are matched on their name field under measurement_templates:,
            // and lookup errors are logged and reported as null.
            mes = getNamedElement("measurement_templates:", "template", "name", temp);
        }
        catch (Exception e) {
            logger.error("Measurement Template", e);
            mes = null;
        }
        return mes;
    }

    /**
     * Returns true if the user deletes the measurement template; otherwise returns false
     * @param temp
     * @return
     */
    public boolean removeMesTemplate(String temp) {
        // The parent element is fetched outside the try, and the template is removed from it
        // below, so removal only succeeds when the template is a direct child of that parent.
        Element el = getContentElement("measurement_templates:");
        Element stub = null;
        try {
            stub = getMesTemplate(temp);
            if (stub == null)
                return false;
        }
        catch (Exception e) {
            return false;
        }
        // As with removeMesSpec, the template is only detached in memory, and the boolean from
        // removeContent says whether it was actually removed.
        return el.removeContent(stub);
    }

    public Element getSimulationTemplate(String st) {
        Element value = null;
        try {
            // Simulation templates are matched on their name field under simulation_templates:,
            // with errors logged and reported as null.
            value = getNamedElement("simulation_templates:", "template", "name", st);
        }
        catch (Exception e) {
            logger.error("Simulation Template", e);
            value = null;
        }
        return value;
    }

    /**
     * Returns Calculation element containing optimizer data.
     * @return
     */
    public Element getCalculationElement() {
        Element value = null;
        try {
            // The calculation element is the parent of the optimizer settings that getProperty
            // reads under calculation:; a lookup failure is logged and gives null.
            value = getContentElement("calculation:");
        }
        catch (Exception e) {
            logger.error("Calculation Element", e);
            value = null;
        }
        return value;
    }

    /**
     * main is a small manual check. It loads the configuration, then prints the resolved filmstack
     * repository location, and any exception is swallowed without output.
     */
    public static void main(String[] args) {
        try {
            TFProperties pro = new TFProperties();
            // Properties are loaded before the query because the flag-false lookup below reads the
            // configuration; the argument passed here is null.
            pro.loadProperties(null);

            // With flag false this prints the configured filmstack directory and file if that file
            // exists, otherwise the built-in location of db and flm.db under the working
            // directory.
            ConfigVariable v1 = pro.getProperty(FILMSTACK_REPOSITORY_LOCATION, false);
            System.out.println("Location : " + v1.getValue());
        }
        catch (Exception ex) {
        }
    }
}
