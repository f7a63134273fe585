package rainbow;

/**
 * Cell map of the hardware key and the messages of its driver's return codes.
 * Cells 8 to 11 hold the data types 0 to 3 (HardwareKeyConnector.readData/writeData);
 * the text fields follow in the user area, two bytes per cell.
 */
public interface RainbowConstants {
  int[] DATE_CELL = {12, 13, 14, 15};
  int[] PASSWORD_CELL = {16, 17, 18, 19, 20, 21, 22, 23};
  int[] HINT_CELL = {24, 25, 26, 27, 28, 29, 30, 31};
  int[] USER_NAME_CELL = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};
  int[] COMPANY_NAME_CELL = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};

  /** Names of the data types, indexed as in readData/writeData. */
  String[] DATA_TYPES = {"version", "level", "password flag", "reserved", "password", "hint",
      "user name", "company name", "date"};

  /** Driver messages, indexed by the return code. */
  String[] ERROR_MESSAGE = {"Success", "Invalid function code", "Invalid packet",
      "Unit not found", "Access denied", "Invalid memory address", "Invalid access code",
      "Port is busy", "Write not ready", "No port found", "Already zero",
      "Driver open error", "Driver not installed", "I/O communication error"};
}
