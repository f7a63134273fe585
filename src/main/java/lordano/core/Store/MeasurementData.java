package lordano.core.Store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A stored measurement: a list of surveys, each an ElliSpectrum[], and the MeasurementID XML
 * document (waferid, lot, date, operator, comment) as a string.
 */
public class MeasurementData implements Serializable, Cloneable {
  static final long serialVersionUID = -5410238736154902278L;

  private List data;
  private String info;

  public MeasurementData(List surveys, String infoXml) {
    data = surveys;
    info = infoXml;
  }

  public List getData() {
    return data;
  }

  public String getInfo() {
    return info;
  }

  /**
   * A deep copy, so the spectra of the copy can be changed without touching the stored ones.
   */
  public Object clone() throws CloneNotSupportedException {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(this);
      out.close();
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      Object copy = in.readObject();
      in.close();
      return copy;
    }
    catch (Exception ex) {
      throw new CloneNotSupportedException("MeasurementData copy failed: " + ex.getMessage());
    }
  }
}
