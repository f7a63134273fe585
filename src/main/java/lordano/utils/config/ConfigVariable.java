package lordano.utils.config;

/**
 * One configuration value read by TFProperties: a named text value or list of text values, and
 * whether it is the built-in default (true) or was read from the configuration file (false).
 */
public class ConfigVariable {

    private String m_name;
    private String[] m_values;
    private boolean m_default;

    public ConfigVariable(String name, String value, boolean isDefault) {
        this(name, new String[] { value }, isDefault);
    }

    public ConfigVariable(String name, String[] values, boolean isDefault) {
        m_name = name;
        m_values = values;
        m_default = isDefault;
    }

    /**
     * @return the value; for a list, its first entry ("" for an empty list)
     */
    public String getValue() {
        if (m_values == null || m_values.length == 0)
            return "";
        return m_values[0];
    }

    /**
     * @return all values
     */
    public String[] getValues() {
        return m_values;
    }

    public String toString() {
        return m_name + "=" + getValue() + (m_default ? " (default)" : "");
    }
}
