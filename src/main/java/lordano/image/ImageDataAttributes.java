package lordano.image;

import lordano.core.Ellipsometry.ElliPt;

/**
 * <p>Title: TFCompanion: Image Data Processing and Review</p>
 * <p>Description: metadata of an image or a measurement map: name, source and, for measurement
 * maps, the measured quantity (ElliPt format) with its measurement conditions</p>
 */
public class ImageDataAttributes {
  /** format value of a plain image, one that holds no measured quantity */
  public static final int NO_FORMAT = -1;

  private String m_name;
  private String m_source;
  private int m_format = NO_FORMAT;
  private double m_wavelength;
  private double m_angle;

  public ImageDataAttributes(String name, String source) {
    m_name = name;
    m_source = source;
  }

  public String getName() { return m_name;}

  public void setName(String name) { m_name = name;}

  public String getSource() { return m_source;}

  /**
   * Measured quantity as an ElliPt format (ElliPt.PSI, ElliPt.DEL, ElliPt.R_TOT ...), or
   * NO_FORMAT for an image without measured data.
   */
  public int getFormat() { return m_format;}

  /** wavelength in nm */
  public double getWavelength() { return m_wavelength;}

  /** angle of incidence in degrees */
  public double getAngle() { return m_angle;}

  public void setMeasurement(int format, double wavelength, double angle) {
    m_format = format;
    m_wavelength = wavelength;
    m_angle = angle;
  }

  public boolean isMeasurement() { return m_format != NO_FORMAT;}

  /**
   * Tip text of the data map lists.
   */
  public String getDisplayHTML() {
    StringBuffer sb = new StringBuffer("<html><b>");
    sb.append(m_name).append("</b>");
    if (m_source != null) sb.append("<br>Source: ").append(m_source);
    if (isMeasurement()) {
      sb.append("<br>Measured: ").append(ElliPt.Label[m_format]);
      sb.append("<br>Wavelength: ").append(m_wavelength).append(" nm");
      sb.append("<br>Angle of incidence: ").append(m_angle).append(" deg");
    } else {
      sb.append("<br>Image data (no measurement conditions)");
    }
    sb.append("</html>");
    return sb.toString();
  }
}
