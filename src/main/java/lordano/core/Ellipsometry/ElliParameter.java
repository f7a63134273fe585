/*
 * Contract for an ellipsometric value with a unit code: raw and converted reads, significant
 * digits per unit, ordering comparisons between parameters, and XML export and import.
 */
package lordano.core.Ellipsometry;

import org.jdom.Element;

public interface ElliParameter {

  public void setValue(int unit, double value);

  public int getUnit();

  public boolean isAbsolute();

  public void setAbsolute();

  public double getValue2();
  public double getValue2(int iExternRep);

  public int getSignDigit(int iSpec);

  public boolean lessThanEqual(ElliParameter aPara);

  public boolean lessThanEqualAbsolute(ElliParameter aPara);

  //
  //----- Exportion and importion of xml format ---------
  //
  public boolean importXML(Element root);
  public Element exportXML();

}
