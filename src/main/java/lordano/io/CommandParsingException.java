package lordano.io;

import lordano.utils.LordaNoException;

/**
 * Exception raised when a remote command cannot be parsed.
 */
public class CommandParsingException extends LordaNoException {

   /**
    * Constructor for CommandParsingException
    * @param message
    * @param detail
    */
   public CommandParsingException(String message, String detail) {
      // Every parsing failure is reported under the fixed key Remote_command_parsing.
      super("Remote_command_parsing", message, detail);
   }
}
