package lordano.utils.parse;

import lordano.utils.LordaNoException;

/**
 * Passes "LordaNo" as the first argument to the base exception.
 */
public class FileReadException extends LordaNoException {
  public FileReadException(String inErrorID, String inMessage) {
    super("LordaNo", inErrorID, inMessage);
  }
}
