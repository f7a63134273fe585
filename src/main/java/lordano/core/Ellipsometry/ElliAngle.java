/*
 * Holds one ellipsometric angle, Delta or Psi, stored as cos(Delta) or tan(Psi) with a unit code
 * and a bidrant flag. The flag records whether Delta lay above 180 degrees, which the cosine alone
 * cannot encode. Values come in from the complex ratio Ep/Es, from a raw cos/tan number, or from
 * an Angle. getValue returns the raw number, while getValue2 turns it back into an angle using the
 * bidrant and the configured Delta convention. calcElliAngle does the same conversion without an
 * object, getSDigit maps unit codes to cached significant-digit settings, and exportXML/importXML
 * round-trip value, unit and bidrant.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * Ellipsometric angle parameter.
 * value = delta or psi, stored as cos(delta) or tan(psi)
 */
public class ElliAngle implements ElliParameter, Serializable, Cloneable {

  static final long serialVersionUID = 6335546460413054940L;

  // units for angle type parameter
  public final static int Delta = 0;  // in degree
  public final static int Psi = 1; // in degree
  public final static int CosDelta = 2;
  public final static int TanPsi = 3;
  public final static String[] Label = {"Delta", "Psi", "CosDelta", "TanPsi"};

  // value of bidrant according to the range of delta:
  // bidrant for delta ranges:
  // [0; pi]: bidrant=1
  // [pi, 2pi]: bidrant=2
  protected int bidrant = 1;

  // type of parameter, set and read by the caller (default: Delta)
  protected int m_type = Delta;
  public final static int REFLECTANCE = 0;
  public final static int TRANSMITTANCE = 1;
  public final static int COS_TAN = 100;

  /**
   * Raw stored number: cos(Delta) when m_unit is CosDelta, tan(Psi) when it is TanPsi.
   */
  protected double m_cosTan;   
  protected int m_unit;


  public ElliAngle() {
	this.setValue(CosDelta, 1.0);
  }

  public ElliAngle(int unit, double value) {
	this.setValue(unit, value);
  }

  public ElliAngle(int unit, Angle value) {
	this.setDPValue(unit, value);
  }

  /**
   * Example for Delta: an atan2 phase of -pi/2 becomes 3pi/2, which exceeds pi, so bidrant = 2 and
   * Delta folds to 2pi - 3pi/2 = pi/2, storing cos = 0. Any type other than Delta or CosDelta
   * takes the Psi path and stores |Ep/Es|, i.e. tan(Psi).
   */
  public ElliAngle(int type, Complex Ep, Complex Es) {

	double delta = 0.0, psi = 0.0;
	m_cosTan = 0.0;

	// calc the value and set it to the Angle's own properties
	Complex EssDivideEps = Complex.divide(Ep, Es);
	if((type == Delta) || (type == CosDelta)){
	  delta = Math.atan2(EssDivideEps.im, EssDivideEps.re);
	  if (delta < 0.0) delta += 2.0 * Math.PI;
	  if (delta > Math.PI) {
		bidrant = 2;
		delta = ( (delta - 2.0 * Math.PI)) * (-1.0);
	  } else
		bidrant = 1;

	  m_cosTan = Math.cos(delta);
	  m_unit = CosDelta;   // even TYPE is Delta.
	} else{
	  psi = Complex.abs(EssDivideEps);
	  m_cosTan = psi;
	  m_unit = TanPsi;
	}
  }

  /**
   * Same folding as the constructor but stateless, so the bidrant is lost. CosDelta and TanPsi
   * come back raw; Delta and Psi come back in degrees, e.g. a folded Delta of pi/2 returns 90.
   */
  public static double calcElliAngle(int type, Complex Ep, Complex Es) {

	double dValue = 0.0;

	// calc the value for the requested type
	Complex EssDivideEps = Complex.divide(Ep, Es);
	if((type == Delta) || (type == CosDelta)){
	  dValue = Math.atan2(EssDivideEps.im, EssDivideEps.re);
	  if (dValue < 0.0) dValue += 2.0 * Math.PI;
	  if (dValue > Math.PI)
		dValue = ( (dValue - 2.0 * Math.PI)) * (-1.0);
  
	  if(type == CosDelta)
		dValue = Math.cos(dValue);
	} else{
	  dValue = Complex.abs(EssDivideEps);
	  if(type == Psi)
		dValue = Math.atan(dValue);
	}

	// radians to degree
	if((type == Delta) || (type == Psi))
  	  dValue /= 0.017453292519943295;

	return dValue;
  }


  /**
   * Copies value, unit and bidrant but not m_type, which stays at its default Delta.
   */
  public ElliAngle(ElliAngle another) {
	m_cosTan = another.m_cosTan;
	m_unit = another.m_unit;
	bidrant = another.bidrant;
  }

  //--------------------- interface ElliParameter----------------------------------
  public void setType(int type) { m_type = type;}

  public int getType() { return m_type;}

  /**
   * Only the raw units CosDelta and TanPsi are accepted; angle units go through setDPValue.
   */
  public void setValue(int unit, double value) {
	if ( ( (unit != CosDelta) && (unit != TanPsi))) {
	  throw new IllegalArgumentException("ElliAngle::Unknown  unit (qualified units =2,3): " +
										 unit);
	}

	m_unit = unit;
	this.m_cosTan = value;
  }

  /**
   * Psi is taken as a magnitude and folded into [0, pi/2]. For example, 120 degrees (about 2.094
   * rad) becomes pi - 2.094 = 1.047 rad, storing tan = 1.732. Exactly pi/2 is lowered by 0.01 rad
   * so tan stays finite.
   */
  public void setDPValue(int unit, Angle value) {

	if (unit == Delta) {
	  // 0: radians, 1: degree
	  m_cosTan = Math.cos(value.getValue(Angle.RADIAN));
	  if (value.getValue(Angle.DEGREE) > 180.0)
		bidrant = 2;
	  else
		bidrant = 1;
	  m_unit = CosDelta;
	} else if(unit == Psi) {
	  double psi = value.getValue(Angle.RADIAN);
	  if(psi < 0) psi *= -1.0;

	  if (psi > (0.5 * Math.PI))
		psi = -1.0 * ((psi - Math.PI));
	  if(psi == 0.5 * Math.PI)
		psi -= 0.01;   // avoid value infinite
	  m_cosTan = Math.tan(psi);
	  m_unit = TanPsi;
	}
	else
	  throw new IllegalArgumentException("ElliAngle::Unknown  unit (qualified units =0,1): " +
										 unit);

  }

  public double getValue() {
	return m_cosTan;
  }

  public double getValue2(){
	return this.getValue2(Psi);
  }

  /**
   * COS_TAN returns the raw number; any other code converts back to radians, and only code 1 (Psi)
   * rescales to degrees, so getValue2() yields degrees and getDPValue's code 0 yields radians.
   * With bidrant 2 and the "full" convention, acos is mirrored: cos = 0 gives 2pi - pi/2 = 3pi/2.
   */
  public double getValue2(int iExternRep) {

	if(iExternRep == COS_TAN)
	  return this.getValue();

	double value = 0.0;
	if (m_unit == CosDelta) {
	  value = Math.acos(m_cosTan);

	  if (bidrant == 2) {
		if(TFProperties.Delta_Convention.equals("full")){
		  value = 2.0 * Math.PI - value;
		}
	  }
	}
	else if(m_unit == TanPsi)
	  value = Math.atan(m_cosTan);

	// external representation 1 is in degree
    if(iExternRep == 1)
	  value /= 0.017453292519943295;

	return value;
  }

  public Angle getDPValue() {
	Angle result = new Angle();
	result.setValue(Angle.RADIAN, this.getValue2(0));
	return result;
  }

  public int getUnit() {
	return m_unit;
  }

  public boolean isAbsolute() {
	return true;
  }

  public void setAbsolute() {
  }

  public int getSignDigit(int unit) {
	return getSDigit(unit);
  }

  /*
   * table for cashing number of significant digits for each unit
   *
   * in order to avoid unnecessary configuration reading
   */
  static int cachedSigDigits502 = 0;
  static int cachedSigDigits503 = 0;
  static int cachedSigDigits504 = 0;
  static int cachedSigDigits505 = 0;

  /**
   * Codes 0 to 3 read configuration entries 502 to 505 once and keep them in the static fields. A
   * stored 0 counts as not yet read, so a configured 0 is fetched again on every call. Codes 6/24,
   * 7/25, 12/27 and 13/28 map onto those four and recurse once; any other code gives 4.
   */
  public static int getSDigit(int type) {

	// by getting significant digit from pref
	final int DELTA = 0;
	final int PSI = 1;
	final int COSDELTA = 2;
	final int TANPSI = 3;

	switch (type) {
	  case DELTA:
		if(cachedSigDigits502 == 0)
		  cachedSigDigits502 = TFPropMgr.instance().getConfig(null).getSignificantDigits(502);
		type = cachedSigDigits502;
		break;
	  case PSI:
		if(cachedSigDigits503 == 0)
		  cachedSigDigits503 = TFPropMgr.instance().getConfig(null).getSignificantDigits(503);
		type = cachedSigDigits503;
		break;
	  case COSDELTA:
		if(cachedSigDigits504 == 0)
		  cachedSigDigits504 = TFPropMgr.instance().getConfig(null).getSignificantDigits(504);
		type = cachedSigDigits504;
		break;
	  case TANPSI:
		if(cachedSigDigits505 == 0)
		  cachedSigDigits505 = TFPropMgr.instance().getConfig(null).getSignificantDigits(505);
		type = cachedSigDigits505;
		break;
	  default:

		int tArt;
		if((type == 6) || (type == 24))
		  tArt = DELTA;
		else if((type == 7) || (type == 25))
		  tArt = PSI;
		else if((type == 12) || (type == 27))
		  tArt = COSDELTA;
		else if((type == 13) || (type == 28))
		  tArt = TANPSI;
		else
		  return 4;

		type = getSDigit(tArt);
	}

	return type;
  }

  // value, unit and bidrant are compared
  public boolean equals(ElliAngle value) {
	if ( (m_cosTan == value.m_cosTan) && (m_unit == value.m_unit) && (bidrant == value.bidrant))
	  return true;
	else
	  return false;
  }

  /**
   * Compares raw stored numbers, so for CosDelta a smaller cosine means a larger Delta; differing
   * units always give false.
   */
  public boolean lessThanEqual(ElliAngle angle) {
	if (m_unit == angle.m_unit)
	  return m_cosTan <= (angle.getValue());
	else
	  return false;
  }

  public boolean lessThanEqualAbsolute(ElliAngle angle) {
	if (m_unit == angle.m_unit)
	  return Math.abs(m_cosTan) <= Math.abs(angle.getValue());
	else
	  return false;
  }

  /**
   * Unlike the ElliAngle overload, this compares converted angles in degrees from getValue2().
   */
  public boolean lessThanEqual(ElliParameter angle) {
	if (m_unit == angle.getUnit())
	//smallerCosDelta = < greaterDelta
	  return this.getValue2() <= ( (angle.getValue2()));
	else
	  return false;
  }

  public boolean lessThanEqualAbsolute(ElliParameter angle) {
	if (m_unit == angle.getUnit())
	//smallerCosDelta = < greaterDelta
	  return Math.abs(this.getValue2()) <= Math.abs( (angle.getValue2()));
	else
	  return false;
  }

  public String toString() {
	return new String(getValue() + " " + Label[m_unit]);
  }

  /**
   * All fields are primitives, so the shallow Object.clone copy is independent; the catch cannot
   * fire because the class is Cloneable.
   */
  public Object clone() {
	ElliAngle newObj = null;
	try{
	  newObj = (ElliAngle) super.clone();
	}catch(CloneNotSupportedException e){
	}
	return newObj;
  }

  public Element exportXML()
  {
	Element root = new Element("ElliParameter");
	root.addContent(new Element("parameter_type").setText("ElliAngle"));    // id for import
	root.addContent(new Element("value").setText(String.valueOf(m_cosTan)));
	root.addContent(new Element("unit").setText(String.valueOf(m_unit)));
	root.addContent(new Element("bidrant").setText(String.valueOf(bidrant)));

	return root;
  }

  /**
   * Reads value, unit and bidrant in that order. On any failure it returns false, but fields
   * assigned before the failing one keep their new values; the unit is not checked against the
   * known codes.
   */
  public boolean importXML(Element root)
  {
	boolean success = true;

	try{
	  m_cosTan = UtilsLeo.stringToDouble(root.getChildTextTrim("value"));
	  String unitStr = root.getChildTextTrim("unit");
	  m_unit = Integer.parseInt(unitStr);
	  String bidrantStr = root.getChildTextTrim("bidrant");
	  bidrant = Integer.parseInt(bidrantStr);
	}catch(Exception e){
	  success = false;
	}
	return success;
  }


  //----------------------------------------------------------------------------------
}
