package lordano.utils.parse;

import lordano.utils.LordaNoException;

/**
 * Passes "LordaNo_prod" as the first argument to the base exception.
 */
public class FileParsingException extends LordaNoException {
  public FileParsingException(String inErrorID, String inMessage) {
    super("LordaNo_prod", inErrorID, inMessage);

  }
}
