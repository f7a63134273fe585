package rainbow;

/**
 * Key information filled by the driver's RNBOsproGetKeyInfo (SentinelSuperpro).
 */
public class JKeyInfo {
  public int devId;
  public int serialNumber;
  public int portAddress;
}
