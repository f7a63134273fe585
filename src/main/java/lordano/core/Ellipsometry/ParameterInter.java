/*
 * Declares the operations shared by typed physical quantities: reading and setting a value in a
 * chosen integer unit, ordering comparisons, unit labels, copying and XML round-tripping. The
 * string constants name the kinds of quantity.
 */
package lordano.core.Ellipsometry;

import org.jdom.Element;

import lordano.core.Math.Parameter;

/**
 * An interface for setting values on objects that define their own values.
 */
public interface ParameterInter {
	
	public static final  String WAVELENGTH="Wavelength";
	public static final  String ANGLE="Angle";
	public static final  String THICKNESS="Thickness";
	public static final  String OPTICAL_CONSTANT="OptCnst";
	public static final  String COORDINATE="Coordinate";
	public static final  String COEFFICIENT="Coefficient";
	
	/**
	 * Each value is paired with an integer unit code, and the same codes are passed to the label,
	 * digit and value getters below.
	 */
	public void setValue(int newUnit, double value);
	public boolean lessThanEqual(ParameterInter pi);
	public boolean lessThan(ParameterInter pi);
	public String getLabel(int unit);
	public String getLabelDescriptor(int unit);
	public int getLabelDescriptorMatch(String unitDescriptor);
	public double getValue1(int unit);
	public double getValue2(int unit);
	public int getDefaultUnit();
	public String[] getLabels();
	public  int getSDigit(int unit);

	public ParameterInter copy();
	public Parameter createParameter();
	public  Element exportXML();
	public  boolean importXML( Element element);
	
}
