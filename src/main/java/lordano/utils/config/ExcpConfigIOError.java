package lordano.utils.config;

import lordano.utils.LordaNoException;

/**
 * Raised when reading the properties stream fails; info names the failing operation.
 */
public class ExcpConfigIOError extends LordaNoException {
    /**
     * Creates new ExcpConfigIOError
     *
     * <p>
     *
     * @param  info detailed information about exception,
     *
     *         that is config file and/or path name
     */

    public ExcpConfigIOError(String info) {
        super("LordaNo", "Could not save or load config file", info);
    }
}
